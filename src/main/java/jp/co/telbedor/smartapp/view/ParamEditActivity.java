/*
 * Edits one parameter of the shared ElpdFile instance, chosen by the shape, group and param names
 * passed in the launching Intent. onCreate looks up the parameter's SwitchParameter definition.
 * refreshView then builds either a picture-and-radio panel or a numeric entry panel, and fills it
 * from formatParamValue, which turns the stored raw value into display text. The plus and minus
 * buttons step the text once per click. A press held on them also starts a Timer that drives
 * repeatStep through callRepeatStep. Pressing back is the save path: onBackPressed validates the
 * entry, writes it back through applyParamValue, or through applySimpleValue when the COMMON
 * button is active, stamps the file date, resets other shape parameters when SP001 changed, and
 * returns the value with setResult. All of this shares editParam, currentValue,
 * commonButtonActive, selectChecked, initialSelectState and the repeat fields, so the order
 * onCreate, refreshView, then user events matters.
 */
package jp.co.telbedor.smartapp.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Timer;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPattern;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

/**
 * パラメータ編集画面
 */
public class ParamEditActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String logTag = ParamEditActivity.class.getSimpleName();

    /**
     * Pattern name from the "shape" extra; together with groupId and paramName it locates
     * editParam in onCreate.
     */
    private String shapeId;
    private String groupId;
    private String paramName;
    /**
     * Definition of the parameter being edited. onCreate sets it before refreshView, and nearly
     * every method here reads it without a null check, so it must be in place before any other
     * method runs.
     */
    private SwitchParameter editParam = null;

    /**
     * 編集前の値
     */
    private String currentValue = null;

    /**
     * 押下間隔
     */
    private static final int REPEAT_INTERVAL = 150;

    /**
     * 押下インターバル より大きい int値
     */
    private static final int LARGER_THAN_REPEAT = 1000;

    /**
     * Repeatable Timer
     */
    private Timer repeatTimer = null;

    /**
     * タイマー再生している最後に押されたBtn
     */
    private int pressedButtonId = 0;

    /**
     * Created on each ACTION_DOWN in onTouch and cleared in stopRepeat together with repeatTimer.
     */
    Handler handler = null;

    /**
     * CheckBox の初期状態
     */
    private boolean initialSelectState = false;

    /**
     * COMMON ボタンアクティベーション
     */
    private boolean commonButtonActive = false;

    /**
     * CheckBox の ON OFF
     */
    private boolean selectChecked = false;

    /**
     * 表示中のダイアログ
     */
    private AlertDialog alertDialog;

    /**
     * 画像選択用ビューID(ラジオボタン、画像、テキスト)
     */
    private static final int[][] IMG_CHECKBTN_RES_IDS = {
            {R.id.rbPictSelect1, R.id.ivPictSelect1, R.id.tvPictSelect1},
            {R.id.rbPictSelect2, R.id.ivPictSelect2, R.id.tvPictSelect2},
            {R.id.rbPictSelect3, R.id.ivPictSelect3, R.id.tvPictSelect3},
            {R.id.rbPictSelect4, R.id.ivPictSelect4, R.id.tvPictSelect4},
            {R.id.rbPictSelect5, R.id.ivPictSelect5, R.id.tvPictSelect5},
            {R.id.rbPictSelect6, R.id.ivPictSelect6, R.id.tvPictSelect6},
    };

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout must be set before refreshView, because refreshView reaches every widget
        // through findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_edit);

        Intent intent = getIntent();
        // Each extra is a plain string name; a missing extra yields null and the lookup chain
        // below gets that null.
        shapeId = intent.getStringExtra("shape");
        groupId = intent.getStringExtra("group");
        paramName = intent.getStringExtra("param");

        // Walks pattern, then group, then parameter by name; the result drives every range, step,
        // cut and display choice on this screen.
        editParam = SewingPatternManager.getInstance()
                .getPatternByName(shapeId).getGroup(groupId).getParameter(paramName);

        // 画面更新
        refreshView();

        setBackTitle(getString(R.string.L0034));

        // [－]、[＋]ボタンにリスナを設定
        Button button = null;
        // Each step button gets both listeners: a click steps once, and a touch starts or stops
        // the repeat timer; onTouch returns false so the click still fires.
        button = (Button) findViewById(R.id.btnMinus4);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);

        button = (Button) findViewById(R.id.btnPlus4);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);

        // Clears the repeat state so no press is considered active when the screen opens.
        repeatTimer = null;
        pressedButtonId = 0;
        handler = null;
    }

    /**
     * 現在のパラメータ値を表示用文字列で取得します。
     * @param paramNo 項目No
     * @return 変換した値
     */
    private final String formatParamValue(final String paramNo) {
        // Reads the stored value for item number paramNo and renders it as display text. Scaled
        // items (3, 23, 28, 51, 62) show stored integer × cut with as many decimals as cut has;
        // the others show the raw number or a ByteCodec conversion. Unknown numbers return "".
        String value = "";
        // "001" parses to 1 and "062" to 62; this parse and the cut parse below sit outside the
        // try, so a bad number or cut text propagates to the caller.
        int no = Integer.parseInt(paramNo);
        ElpdFile eif = ElpdFile.getInstance();
        double cut = Double.parseDouble(editParam.getCut());
        // Decimal places of cut as written by String.valueOf: 0.1 gives 1, 0.05 gives 2, and 1.0
        // also gives 1 because the text is "1.0".
        int decimalScale = decimalScale(cut);

        try {
            switch (no) {
            case 1: // 刺しゅう形状
                // Shown one lower than stored, so the value lines up with 0-based radio indexes;
                // onBackPressed adds 1 back to currentValue for item 001 before comparing.
                value = String.valueOf(eif.getShape() - 1);
                break;
            case 2: // 直線ステッチ数
                value = String.valueOf(eif.getStitches());
                break;
            case 3: // 刺しゅう幅
                // Stored width × cut, rounded and formatted with the US locale so the decimal mark
                // is always a dot, e.g. 25 × 0.1 → "2.5".
                value = String.format(ByteCodec.US_LOCALE, "%." + decimalScale + "f",
                                        roundToScale(eif.getWidth() * cut));
                break;
            case 4: // 刺しゅう片側ピース
                value = String.valueOf(eif.getPieces());
                break;
            case 5: // 刺しゅう高さ
                value = String.valueOf(eif.getHeight());
                break;
            case 11: // スレッドピッチ
                // The stored byte goes through ByteCodec.halve; applyParamValue writes this item
                // back with ByteCodec.packBit together with the checkbox state.
                value = String.valueOf(ByteCodec.halve(eif.getThread()));
                break;
            case 12: // 針落ち幅
                // Same codec pair as item 11: halve here, packBit with selectChecked on save.
                value = String.valueOf(ByteCodec.halve(eif.getPly()));
                break;
            case 13: // 太糸位置
                value = String.valueOf(eif.getNeedle());
                break;
            case 14: // ピーコウエイト
                value = String.valueOf(eif.getWeight());
                break;
            case 21: // 同一高さ段数
                value = String.valueOf(eif.getRows());
                break;
            case 22: // 同一幅段数
                value = String.valueOf(eif.getColumns());
                break;
            case 23: // 行幅
                value = String.format(
                                    ByteCodec.US_LOCALE, "%." + decimalScale + "f",
                                    roundToScale(eif.getGap() * cut));
                break;
            case 24: // ブラピ
                value = String.valueOf(eif.getBias());
                break;
            case 25: // 角度
                value = String.valueOf(eif.getAngle());
                break;
            case 26: // 半径
                value = String.valueOf(eif.getRadius());
                break;
            case 27: // 繰り返し間隔
                value = String.valueOf(eif.getSpacing());
                break;
            case 28: // 刺しゅう速度
                value = String.format(
                                    ByteCodec.US_LOCALE, "%." + decimalScale + "f",
                                    roundToScale(eif.getSpeed() * cut));
                break;
            case 29: // パッド速度
                value = String.valueOf(eif.getPad());
                break;
            case 30: // 押え
                value = String.valueOf(eif.getPitch());
                break;
            case 41: // 角止め方法
                value = String.valueOf(eif.getDirection());
                break;
            case 42: // 見えやすさ
                value = String.valueOf(eif.getHook());
                break;
            case 43: // 見えにくさ
                value = String.valueOf(eif.getLoop());
                break;
            case 44: // 予備
                value = String.valueOf(eif.getRidge());
                break;
            case 45: // ビーズつけ
                value = String.valueOf(eif.getBead());
                break;
            case 46: // ワイパ
                value = String.valueOf(eif.getNotch());
                break;
            case 47: // 角止め長さ
                value =  String.valueOf(eif.getLength());
                break;
            case 48: // ウェッジ
                value = String.valueOf(eif.getWedge());
                break;
            case 49: // 渡り返し
                value = String.valueOf(eif.getTuck());
                break;
            case 50: // ひだ再現度
                // Displayed through ByteCodec.subtractFour; applyParamValue stores the entry back
                // through ByteCodec.addFour.
                value = String.valueOf(ByteCodec.subtractFour(eif.getPleat()));
                break;
            case 51: // 中割り間隔
                value = String.format(
                                    ByteCodec.US_LOCALE, "%." + decimalScale + "f",
                                    roundToScale(eif.getInset() * cut));
                break;
            case 52: // 押え高さ
                value = String.valueOf(eif.getTension());
                break;
            case 53: // 布端渡し
                value = String.valueOf(eif.getFold());
                break;
            case 61: // 工業糸送り
                value = String.valueOf(eif.getFeed());
                break;
            case 62: // 釜内糸引き量
                short lift = eif.getLift();
                // A stored lift of 1000 or more is shown as the C0023 text
                // instead of a number. refreshView then disables the step buttons, and
                // applyParamValue skips that text.
                if (lift >= 1000) { // C0023 表示
                    value =   getString(R.string.C0023);
                } else {
                    // Below the limit the lift is scaled like the width, e.g. 12 × 0.5 → "6.0"
                    // when cut is 0.5.
                    value = String.format(ByteCodec.US_LOCALE, "%." + decimalScale + "f",
                                            roundToScale(lift * cut));
                }
                break;
            case 63: // 上糸切り
                value = String.valueOf(eif.getTrim());
                break;
            case 64: // 上糸押さえ
                value = String.valueOf(eif.getMode());
                break;
            case 65: //縫い始め・終わり共通
                // Same subtractFour/addFour pairing as item 50; convertDisplayValue applies the
                // same conversion to this item's range and default texts.
                value = String.valueOf(ByteCodec.subtractFour(eif.getKind()));
                break;
            case 66: //縫い始め・終わり共通
                // Displayed through ByteCodec.compactIndex and stored back through
                // ByteCodec.expandIndex; convertDisplayValue converts this item's range texts the
                // same way.
                value = String.valueOf(ByteCodec.compactIndex(eif.getFlags()));
                break;
            // Unlisted item numbers keep value as "", which refreshView puts in the edit box.
            default:
                break;
            }
        } catch (NumberFormatException e) {
            // Only format-time failures land here; value then stays at whatever was set before the
            // throw, normally "".
            Logger.logException(logTag, e);
        }

        return value;
    }

    /**
     * パラメータ定義タイプ(INT / DOUBLE)ごとにshortのデフォルト値を取得します。
     * @param spRec SwitchParameterクラスオブジェクト
     * @return shortの数値
     * @throws NumberFormatException 数値変換に失敗したとき
     */
    private short readShortValue(final SwitchParameter spRec) throws NumberFormatException {
        // Turns the definition's default text into a stored short. For data type 0 the text is
        // parsed directly, and a parse failure is logged and yields 0. Otherwise the text is
        // divided by the definition's cut and rounded.
        try {
            short result = 0; // 結果

            // IntTypeの場合
            if (spRec.getDataType() == 0) {
                try {
                    result = Short.parseShort(spRec.getDefaultValue());
                } catch (NumberFormatException e) {
                    Logger.logException(logTag, e);
                }

            } else {
                double cut = Double.parseDouble(spRec.getCut());
                // roundToScale rounds to the decimal places of editParam's cut, not spRec's,
                // before the cast drops the fraction: with one decimal place, 24.96 → 25.0 → 25
                // and 24.94 → 24.9 → 24.
                result = (short) roundToScale(
                        Double.parseDouble(spRec.getDefaultValue()) / cut);
            }

            return result;
        } catch (NumberFormatException e) {
            Logger.logException(logTag, e);
            throw e;
        }
    }

    /**
     * パラメータ定義タイプ(INT / DOUBLE)ごとにbyteのデフォルト値を取得します。
     * @param spRec SwitchParameterクラスオブジェクト
     * @return byte数
     * @throws NumberFormatException 数値変換に失敗したとき
     */
    private byte readByteValue(final SwitchParameter spRec) throws NumberFormatException {
        // Byte counterpart of readShortValue with the same branches and error handling.
        try {
            byte result = 0; // 結果

            // IntTypeの場合
            if (spRec.getDataType() == 0) {
                try {
                    result = Byte.parseByte(spRec.getDefaultValue());
                } catch (NumberFormatException e) {
                    Logger.logException(logTag, e);
                }

            } else {
                double cut = Double.parseDouble(spRec.getCut());
                // A double cast to byte narrows through int and wraps, so a quotient of 200.0
                // becomes -56.
                result = (byte) roundToScale(
                        Double.parseDouble(spRec.getDefaultValue()) / cut);
            }

            return result;
        } catch (NumberFormatException e) {
            Logger.logException(logTag, e);
            throw e;
        }
    }

    /**
     * 刻みの小数桁数で四捨五入します。
     * @param value 対象値
     * @return 丸めた値
     */
    private double roundToScale(final double value) {
        // Builds the BigDecimal from the decimal text, not the binary double, then rounds half-up
        // to the places of editParam's cut: 2.4999999999999996 at one place gives 2.5, and 0.25
        // gives 0.3. The cut is reparsed on every call.
        return new BigDecimal(String.valueOf(value))
                .setScale(decimalScale(Double.parseDouble(editParam.getCut())), RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * 誤差なしで加算します。
     * @param value1 値1
     * @param value2 値2
     * @return 加算結果
     */
    private double addValues(final double value1, final double value2) {
        // Adding through decimal text avoids binary drift: 0.1 + 0.2 returns 0.3 instead of
        // 0.30000000000000004, which keeps repeated plus steps on the cut grid.
        return Double.parseDouble(new BigDecimal(Double.toString(value1))
                .add(new BigDecimal(Double.toString(value2))).toString());
    }

    /**
     * 誤差なしで減算します。
     * @param value1 値1
     * @param value2 値2
     * @return 減算結果
     */
    private double subtractValues(final double value1, final double value2) {
        // Same idea for subtraction: 0.3 − 0.1 returns 0.2 instead of 0.19999999999999998.
        return Double.parseDouble(new BigDecimal(Double.toString(value1))
                .subtract(new BigDecimal(Double.toString(value2))).toString());
    }

    /**
     * 小数桁数を取得します。
     * @param value 対象値
     * @return 小数桁数
     */
    private int decimalScale(final double value) {
        // Counts fraction digits in the shortest decimal text of value: 2.5 → 1, 3.0 → 1, 0.05 →
        // 2, and 1.0E-4 → 5 because BigDecimal reads the exponent.
        return new BigDecimal(String.valueOf(value)).scale();
    }

    /**
     * 編集文字列セット
     * @param enabled 編集可
     */
    private void setEditEnabled(final boolean enabled) {
        // Toggles only the text box; the plus and minus buttons are enabled separately by their
        // callers.
        EditText editText = (EditText) findViewById(R.id.etEditValue);
        editText.setEnabled(enabled);
    }

    /**
     * 編集内容をシステムデータへセットします
     * <p>入力文字列をシステム上の値に変換してシステムデータへセットします。</p>
     * @param paramNo 項目No.
     * @param value 入力文字列
     * @return セットできたか
     */
    private boolean applyParamValue(final String paramNo, final String value) {
        // Parses the display string into each item's stored type and hands it to the matching
        // ElpdFile setter, returning that setter's result. Scaled items divide by cut first, and
        // unknown item numbers return false. Any NumberFormatException from a parse here
        // propagates to the caller, because onBackPressed calls this outside its try.
        boolean result = true;
        int no = Integer.parseInt(paramNo);
        ElpdFile eif = ElpdFile.getInstance();
        double cut = Double.parseDouble(editParam.getCut());

        switch (no) {
        case 1: // 刺しゅう形状
            result = eif.setShape(Short.parseShort(value));
            break;
        case 2: // 直線ステッチ数
            result = eif.setStitches(Short.parseShort(value));
            break;
        case 3: // 刺しゅう幅
            // Display to stored: "2.5" / 0.1 → 25.0 after rounding → 25.
            result = eif.setWidth((short) roundToScale(
                                                Double.parseDouble(value) / cut));
            break;
        case 4: // 刺しゅう片側ピース
            result = eif.setPieces(Byte.parseByte(value));
            break;
        case 5: // 刺しゅう高さ
            result = eif.setHeight(Short.parseShort(value));
            break;
        case 11: // スレッドピッチ
            // The checkbox state is packed into the stored thread value with the entered number,
            // so a checkbox change alone changes what is saved.
            result = eif.setThread(ByteCodec.packBit(Byte.parseByte(value), selectChecked));
            break;
        case 12: // 針落ち幅
            result = eif.setPly(ByteCodec.packBit(Byte.parseByte(value), selectChecked));
            break;
        case 13: // 太糸位置
            result = eif.setNeedle(Byte.parseByte(value));
            break;
        case 14: // ピーコウエイト
            result = eif.setWeight(Byte.parseByte(value));
            break;
        case 21: // 同一高さ段数
            result = eif.setRows(Short.parseShort(value));
            break;
        case 22: // 同一幅段数
            result = eif.setColumns(Short.parseShort(value));
            break;
        case 23: // 行幅
            // Only data type 1 is scaled by cut; any other type is taken as the stored integer
            // itself.
            if (editParam.getDataType() != 1) {
                result = eif.setGap(Short.parseShort(value));
            } else {
                result = eif.setGap((short) roundToScale(
                                                    Double.parseDouble(value) / cut));
            }
            break;
        case 24: // ブラピ
            // Parsed as int then narrowed, so "200" wraps to -56 instead of failing as
            // Byte.parseByte would.
            result = eif.setBias((byte) Integer.parseInt(value));
            break;
        case 25: // 角度
            result = eif.setAngle(Short.parseShort(value));
            break;
        case 26: // 半径
            result = eif.setRadius(Short.parseShort(value));
            break;
        case 27: // 繰り返し間隔
            result = eif.setSpacing(Short.parseShort(value));
            break;
        case 28: // 刺しゅう速度
            if (editParam.getDataType() != 1) {
                result = eif.setSpeed(Short.parseShort(value));
            } else {
                result = eif.setSpeed((short) roundToScale(
                                                    Double.parseDouble(value) / cut));
            }
            break;
        case 29: // パッド速度
            result = eif.setPad((byte) Integer.parseInt(value));
            break;
        case 30: // 押え
            result = eif.setPitch(Short.parseShort(value));
            break;
        case 41: // 角止め方法
            result = eif.setDirection(Byte.parseByte(value));
            break;
        case 42: // 見えやすさ
            result = eif.setHook(Byte.parseByte(value));
            break;
        case 43: // 見えにくさ
            result = eif.setLoop(Byte.parseByte(value));
            break;
        case 44: // 予備
            result = eif.setRidge(Byte.parseByte(value));
            break;
        case 45: // ビーズつけ
            result = eif.setBead(Byte.parseByte(value));
            break;
        case 46: // ワイパ
            result = eif.setNotch(Byte.parseByte(value));
            break;
        case 47: // 角止め長さ
            result = eif.setLength(Short.parseShort(value));
            break;
        case 48: // ウェッジ
            result = eif.setWedge(Byte.parseByte(value));
            break;
        case 49: // 渡り返し
            result = eif.setTuck(Byte.parseByte(value));
            break;
        case 50: // ひだ再現度
            result = eif.setPleat((byte) ByteCodec.addFour(Byte.parseByte(value)));
            break;
        case 51: // 中割り間隔
            if (editParam.getDataType() != 1) {
                result = eif.setInset(Short.parseShort(value));
            } else {
                result = eif.setInset((short) roundToScale(
                                                    Double.parseDouble(value) / cut));
            }
            break;
        case 52: // 押え高さ
            result = eif.setTension(Short.parseShort(value));
            break;
        case 53: // 布端渡し
            result = eif.setFold((byte) Integer.parseInt(value));
            break;
        case 61: // 工業糸送り
            result = eif.setFeed(Short.parseShort(value));
            break;
        case 62: // 碗内糸引き量
            // When the box still shows the C0023 text, nothing is written and result stays true,
            // so onBackPressed still stamps the date and returns OK.
            if (!value.equals(getString(R.string.C0023))) { // C0023 表示の場合はセットしない
                if (editParam.getDataType() != 1) {
                    result = eif.setLift(Short.parseShort(value));
                } else {
                    result = eif.setLift((short) roundToScale(Double.parseDouble(value) / cut));
                }
            }
            break;
        case 63: // 上糸切り
            result = eif.setTrim(Short.parseShort(value));
            break;
        case 64: // 上糸押さえ
            result = eif.setMode(Short.parseShort(value));
            break;
        case 65: //縫い始め・終わり共通
            result = eif.setKind((short) ByteCodec.addFour(Short.parseShort(value)));
            break;
        case 66: //縫い始め・終わり共通
            result = eif.setFlags((short) ByteCodec.expandIndex(Short.parseShort(value)));
            break;
        default:
            // Reported as failure so onBackPressed shows the invalid-input dialog instead of
            // closing.
            result = false;
            break;
        }

        return result;
    }

    /**
     * シンプル行Applyする
     * @param paramNumber 項目No.
     * @param paramValue param値
     * @return 適用するか
     */
    private boolean applySimpleValue(final String paramNumber, final String paramValue) {
        // Writes the COMMON value, which is already in stored form (isValueEqual compares it to
        // the raw file value), straight to the setter with no cut scaling and no ByteCodec
        // conversion. Items without a case return false, which makes onBackPressed show the
        // invalid dialog.
        boolean result = false;
        int no = Integer.parseInt(paramNumber);
        ElpdFile eif = ElpdFile.getInstance();

        switch (no) {
        case 23: // 行幅
            result = eif.setGap(Short.parseShort(paramValue));
            break;
        case 24: // ブラピ
            result = eif.setBias((byte) Integer.parseInt(paramValue));
            break;
        case 25: // 角度
            result = eif.setAngle(Short.parseShort(paramValue));
            break;
        case 28: // 刺しゅう速度
            result = eif.setSpeed(Short.parseShort(paramValue));
            break;
        case 29: // パッド速度
            result = eif.setPad((byte) Integer.parseInt(paramValue));
            break;
        case 30: // 押え
            result = eif.setPitch(Short.parseShort(paramValue));
            break;
        case 52: // 押え高さ
            result = eif.setTension(Short.parseShort(paramValue));
            break;
        case 61: // 工業糸送り
            result = eif.setFeed(Short.parseShort(paramValue));
            break;
        case 62: // 碗内糸引き量
            result = eif.setLift(Short.parseShort(paramValue));
            break;
        case 63: // 上糸切り
            result = eif.setTrim(Short.parseShort(paramValue));
            break;
        case 64: // 上糸押さえ
            result = eif.setMode(Short.parseShort(paramValue));
            break;
        case 65: //縫い始め・終わり共通
            // Unlike applyParamValue, no addFour here, because the common text is the stored value
            // itself.
            result = eif.setKind(Short.parseShort(paramValue));
            break;
        case 66: //縫い始め・終わり共通
            result = eif.setFlags(Short.parseShort(paramValue));
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * 形状変更時、形状ごとの既定値で範囲外の値を置き換えます。
     * @param shapeNo 形状No.
     */
    private void storeShapeParams(final String shapeNo) {
        // Called after the shape (SP001) changes. The new pattern's definitions supply defaults,
        // and each group of fields is replaced only when the file's validator rejects the current
        // value. Stitches are reset for every shape except "1", whatever their current value.
        SewingPattern pattern = SewingPatternManager.getInstance().getPatternByName(shapeNo);
        // shapeNo doubles as the pattern name, e.g. "2" selects the pattern registered as "2".
        if (pattern == null) {
            Logger.warn(logTag, "no shape No:" + shapeNo);
        } else if (!shapeNo.equals("1") && pattern.findParam("SP002") == null) {
            Logger.warn(logTag, "no ParaInfo stitches:SP002");
        } else {
            ElpdFile eif = ElpdFile.getInstance();
            // Groups by shape, traced from the branches: "1" gets everything but the width group,
            // ridge, bead and stitches; "2" gets every group; "3" gets only the width group and
            // stitches; "4" gets the gap group, bead and stitches.
            if (!shapeNo.equals("4")) {
                SwitchParameter widthParam = pattern.findParam("SP003");
                short width = eif.getWidth();
                // For shape 3, a width of 1000 or more is replaced even when
                // the validator accepts it.
                if (!eif.validateWidth(width) || shapeNo.equals("3") && width >= 1000) {
                    // Defaults go through readShortValue, whose rounding uses the decimal places
                    // of editParam's cut (SP001's), not the width definition's.
                    eif.setWidth(readShortValue(widthParam));
                }
                SwitchParameter piecesParam = pattern.findParam("SP004");
                if (!eif.validatePieces(eif.getPieces())) {
                    eif.setPieces(readByteValue(piecesParam));
                }
                SwitchParameter heightParam = pattern.findParam("SP005");
                if (!eif.validateHeight(eif.getHeight())) {
                    eif.setHeight(readShortValue(heightParam));
                }
                SwitchParameter pleatParam = pattern.findParam("SP050");
                if (!eif.validatePleat(eif.getPleat())) {
                    eif.setPleat(readByteValue(pleatParam));
                }
            }
            if (!shapeNo.equals("3")) {
                SwitchParameter gapParam = pattern.findParam("SP023");
                if (!eif.validateGap(eif.getGap())) {
                    eif.setGap(readShortValue(gapParam));
                }
                SwitchParameter biasParam = pattern.findParam("SP024");
                if (!eif.validateBias(eif.getBias())) {
                    eif.setBias(readByteValue(biasParam));
                }
                SwitchParameter angleParam = pattern.findParam("SP025");
                if (!eif.validateAngle(eif.getAngle())) {
                    eif.setAngle(readShortValue(angleParam));
                }
                SwitchParameter threadParam = pattern.findParam("SP011");
                if (!eif.validateThread(eif.getThread())) {
                    eif.setThread(readByteValue(threadParam));
                }
                SwitchParameter needleParam = pattern.findParam("SP013");
                if (!eif.validateNeedle(eif.getNeedle())) {
                    eif.setNeedle(readByteValue(needleParam));
                }
                SwitchParameter spacingParam = pattern.findParam("SP027");
                if (!eif.validateSpacing(eif.getSpacing())) {
                    eif.setSpacing(readShortValue(spacingParam));
                }
                SwitchParameter speedParam = pattern.findParam("SP028");
                if (!eif.validateSpeed(eif.getSpeed())) {
                    eif.setSpeed(readShortValue(speedParam));
                }
                SwitchParameter padParam = pattern.findParam("SP029");
                if (!eif.validatePad(eif.getPad())) {
                    eif.setPad(readByteValue(padParam));
                }
                SwitchParameter pitchParam = pattern.findParam("SP030");
                if (!eif.validatePitch(eif.getPitch())) {
                    eif.setPitch(readShortValue(pitchParam));
                }
                SwitchParameter plyParam = pattern.findParam("SP012");
                if (!eif.validatePly(eif.getPly())) {
                    eif.setPly(readByteValue(plyParam));
                }
                SwitchParameter weightParam = pattern.findParam("SP014");
                if (!eif.validateWeight(eif.getWeight())) {
                    eif.setWeight(readByteValue(weightParam));
                }
            }
            if (shapeNo.equals("1") || shapeNo.equals("2")) {
                SwitchParameter directionParam = pattern.findParam("SP041");
                if (!eif.validateDirection(eif.getDirection())) {
                    eif.setDirection(readByteValue(directionParam));
                }
                SwitchParameter lengthParam = pattern.findParam("SP047");
                if (!eif.validateLength(eif.getLength())) {
                    eif.setLength(readShortValue(lengthParam));
                }
            }
            if (shapeNo.equals("2")) {
                SwitchParameter ridgeParam = pattern.findParam("SP044");
                if (!eif.validateRidge(eif.getRidge())) {
                    eif.setRidge(readByteValue(ridgeParam));
                }
            }
            if (shapeNo.equals("2") || shapeNo.equals("4")) {
                SwitchParameter beadParam = pattern.findParam("SP045");
                if (!eif.validateBead(eif.getBead())) {
                    eif.setBead(readByteValue(beadParam));
                }
            }
            // An unparsable stitches default is logged and skipped, so the other replacements made
            // above stay in place.
            if (!shapeNo.equals("1")) {
                SwitchParameter stitchesParam = pattern.findParam("SP002");
                try {
                    eif.setStitches(readShortValue(stitchesParam));
                } catch (NumberFormatException e) {
                    Logger.logException(logTag, e);
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back is the confirm action. It picks the value to save (common, checked radio, or typed
        // text), validates it, cancels when nothing changed, otherwise writes it to ElpdFile and
        // finishes with RESULT_OK. Every rejection shows a dialog and keeps the screen open.
        String paramValue = null;
        boolean isCommon = false;
        String commonStr = editParam.getCommon();
        // The common text wins only while the COMMON button is active; a definition without common
        // always takes the normal path.
        if ((commonStr != null) && commonButtonActive) {
            isCommon = true;
            paramValue = commonStr;
        }

        if (!isCommon) {
            // Picture mode saves the checked radio's label, which refreshView built as rangeLow +
            // cut × index, so the label is the value itself.
            if (editParam.getSelect() > 1) { // 画像選択システム
                RadioGroup rbGroup = (RadioGroup) findViewById(R.id.rgPictSelect);
                int selected = rbGroup.getCheckedRadioButtonId();
                if (selected != -1) {
                    RadioButton radioButton = (RadioButton) findViewById(selected);
                    // getText returns a CharSequence; the cast relies on the label having been set
                    // from a String in refreshView.
                    paramValue = (String) radioButton.getText();
                } else {
                    showInvalidDialog();
                    return;
                }
            } else {

                EditText editText = (EditText) findViewById(R.id.etEditValue);
                // The C0023 text is passed through unvalidated; applyParamValue later skips
                // writing it for item 62.
                if (editText.getText().toString().equals(getString(R.string.C0023))) { // C0023 表示の場合
                    paramValue = editText.getText().toString();
                } else { // C0023 表示以外
                    try {
                        double tmp = 0;
                        String str = "";


                        // Select 0 is validated as whole numbers; select 1, the only other value
                        // reaching here, is validated as a decimal.
                        if (editParam.getSelect() == 0) { // 整数項目
                            // 数値範囲チェック(IntType系)

                            // パラメータ定義から刻み
                            int scale = Integer.parseInt(editParam.getCut());
                            // 下限値取得
                            str = getMinValue(editParam.getNo());
                            int minValue = Integer.parseInt(str);
                            // 上限値取得
                            str = getMaxValue(editParam.getNo());
                            int maxValue = Integer.parseInt(str);
                            // 入力値
                            int inputValue = Integer.parseInt(editText.getText().toString());

                            // The entry must be a multiple of the cut: 7 with cut 5 leaves 2 and
                            // shows the precision dialog, while 10 passes.
                            if ((inputValue % scale) != 0) { // 整数項目で入力値に刻み以下の値がある場合
                                showPrecisionDialog();
                                return;
                            }

                            // Validate
                            if (TextUtils.isEmpty(editText.getText().toString())) {
                                showInvalidDialog();
                                return;
                            }

                            // Both bounds are inclusive: with range 0..100, 100 is accepted and
                            // 101 shows the invalid dialog.
                            if ((inputValue <= maxValue) && (minValue <= inputValue)) {
                                paramValue = String.valueOf(inputValue);
                            } else {
                                // 値上下を超える場合 Dialog出力
                                showInvalidDialog();
                                return;
                            }

                        } else { // 小数点を含む浮動小数点項目
                            // 数値範囲チェック(DoubleType系)
                            // Validate
                            if (TextUtils.isEmpty(editText.getText().toString())) {
                                showInvalidDialog();
                                return;
                            }

                            // パラメータ定義から刻み
                            double scaledData = Double.parseDouble(editParam.getCut());
                            // 下限値取得
                            str = getMinValue(editParam.getNo());
                            double minValue = Double.parseDouble(str);
                            // 上限値取得
                            str = getMaxValue(editParam.getNo());
                            double maxValue = Double.parseDouble(str);
                            // 入力値
                            double inputValue = Double.parseDouble(editText.getText().toString());

                            // Rejects entries with more fraction digits than the cut: 2.55 (2
                            // places) against cut 0.1 (1 place) shows the precision dialog.
                            if (decimalScale(inputValue) > decimalScale(scaledData)) {
                                // 小数桁数が刻みを超える場合 Dialog出力
                                showPrecisionDialog();
                                return;
                            }

                            if ((inputValue <= maxValue) && (minValue <= inputValue)) {
                                tmp = inputValue;
                                // -0.0 == 0.0 is true, so an entry of "-0" is normalised and saved
                                // as "0.0" rather than "-0.0".
                                if (tmp == -0.0) {
                                    tmp = 0.0;
                                }
                                // paramValue takes Double's text form, e.g. "3.0" for an entry of
                                // "3".
                                paramValue = String.valueOf(tmp);
                            } else {
                                // 値上下を超える場合 Dialog出力
                                showInvalidDialog();
                                return;
                            }
                        }
                    } catch (NumberFormatException e) {
                        Logger.logException(logTag, e);
                        showInvalidDialog();
                        return;
                    }
                }
            }
        }

        // Reached with an empty value only when the chosen text is empty, e.g. an empty common
        // string.
        if (TextUtils.isEmpty(paramValue)) {
            Logger.warn(logTag, "no value");
            showInvalidDialog();
        } else {
            // 項目No.001 は表示値が1小さいため補正
            if (editParam.getNo().equals("001")) {
                // Undoes the minus one applied in formatParamValue, so stored shape 3 → displayed
                // "2" → compared as "3" with the chosen label.
                currentValue = String.valueOf(Integer.parseInt(currentValue) + 1);
            }

            // 事前の選択値と等しい場合Cancelとする
            Intent intent = new Intent();
            // Cancels only when both the value and the checkbox are unchanged; toggling the
            // checkbox alone still saves.
            if ((currentValue != null) && currentValue.equals(paramValue)
                        && (initialSelectState == selectChecked)) {

                // A cancelled exit leaves ElpdFile untouched and does not stamp the date.
                setResult(RESULT_CANCELED, intent);

            } else { // 値を更新する場合
                // パラメータセット
                boolean applied;
                // applyParamValue converts display text to stored form; applySimpleValue takes the
                // common text as stored form.
                if (!isCommon) { // 通常時
                    applied = applyParamValue(editParam.getNo(), paramValue);
                } else { // COMMON 時
                    applied = applySimpleValue(editParam.getNo(), paramValue);
                }
                // A value the file refuses is shown as invalid, like the other rejections.
                if (!applied) {
                    showInvalidDialog();
                    return;
                }

                // ElpdFileのDate更新
                ElpdFile eif = ElpdFile.getInstance();
                // Stamped on every exit that is not cancelled.
                eif.setDate(Calendar.getInstance());

                // SP001 の場合、形状ごとの既定値をセットする
                if (paramName.equals("SP001")) {
                    // Runs after the shape itself is written, so defaults come from the new
                    // shape's pattern; paramValue is the shape number chosen above.
                    storeShapeParams(paramValue);
                }

                // Intentにparams保持して終了
                intent.putExtra("result", paramValue);
                intent.putExtra("param", paramName);
                setResult(RESULT_OK, intent);
            }

            // Reached for both OK and cancel; the empty-value branch above stays open with the
            // dialog instead.
            finish();
        }
    }

    /**
     * 誤入力ダイヤログ出力
     */
    private void showInvalidDialog() {
        // Each call replaces the alertDialog field. The negative button runs
        // ParamEditCancelListener; the positive button has no listener, so it only closes the
        // dialog and leaves the entry for correction.
        alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        .setMessage(R.string.M0008)
        .setNegativeButton(R.string.C0019, new ParamEditCancelListener(this))
        .setPositiveButton(R.string.C0020, null)
        .create();
        // Cancel
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Precision Mistake Dialog
     */
    private void showPrecisionDialog() {
        // Joins two message strings with a newline. This dialog differs from the invalid one in
        // its negative listener, ParamEditBackListener.
        StringBuffer msg = new StringBuffer(getString(R.string.M0020))
                                .append('\n')
                                .append(getString(R.string.M0029));
        alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
            .setMessage(new String(msg))
            .setNegativeButton(R.string.C0019, new ParamEditBackListener(this))
            .setPositiveButton(R.string.C0020, null)
            .create();
        // Cancel
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /* (非 Javadoc)
     * @see jp.co.telbedor.smartapp.view.BaseActivity#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        // The base class handles its own views first; only the ids below are handled here.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.btnPlus4: // Plus
        case R.id.btnMinus4: // Minus
            // A repeat still marked active is stopped first, so a click never overlaps a running
            // timer.
            if (pressedButtonId != 0) {
                stopRepeat();
            }
            // repeatStep acts on pressedButtonId, so it is set just for this one step and cleared
            // afterwards; a later timer tick then finds 0 and does nothing.
            pressedButtonId = v.getId();
            // A period of 1 moves the value by exactly one step.
            repeatStep(1);
            pressedButtonId = 0;
            break;
        case R.id.btnCmn: // Common
        case R.id.btnSelectCmn: // Select Common
            toggleCommonButton();
            break;
        case R.id.cbSelect: // CheckBox
            // Keeps selectChecked and the option images in step with the checkbox.
            updateImageSelection();
            break;
        default:
            break;
        }
    }

    /**
     * 画面更新
     */
    private void refreshView() {
        // Layout
        RelativeLayout rlParamEdit = (RelativeLayout) findViewById(R.id.rlParamEdit);
        // Exactly one of the two panels is shown: the picture panel when select > 1, otherwise the
        // numeric entry panel.
        RelativeLayout rlpictSelect = (RelativeLayout) findViewById(R.id.rlPictSelect);

        // param Edit Disp check
        if (editParam.getSelect() > 1) { // 画像選択タイプ
            rlParamEdit.setVisibility(View.INVISIBLE);
            rlpictSelect.setVisibility(View.VISIBLE);

            TextView tvEditDescription2;

            // 画像タイトル設定
            tvEditDescription2 = (TextView) findViewById(R.id.tvEditDescription2);
            tvEditDescription2.setText(getResources().getIdentifier(editParam.getDescription(),
                                                                    "string", getPackageName()));

            // 選択値セット(Radio先頭が0)
            currentValue = formatParamValue(editParam.getNo());

            int selected = -1;
            try {
                // Non-numeric text leaves selected at -1, so no radio starts checked.
                selected = Integer.parseInt(currentValue);
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
            }

            // ソート
            boolean order = TextUtils.isEmpty(editParam.getSortOrder())
                                ? false
                                : editParam.getSortOrder().equals("1");


            // 表示テキスト設定
            for (int i = 0; i < IMG_CHECKBTN_RES_IDS.length; i++) {
                RadioButton rBtn = (RadioButton) findViewById(IMG_CHECKBTN_RES_IDS[i][0]);
                ImageView ivBorder = (ImageView) findViewById(IMG_CHECKBTN_RES_IDS[i][1]);
                TextView tvListData = (TextView) findViewById(IMG_CHECKBTN_RES_IDS[i][2]);

                // order false:NormalOrder,true:ReverseOrder
                int area = order
                             ? editParam.getSelectStringCount() - 1 - i
                             : i;

                // 表示
                if (i < editParam.getSelectStringCount() && i >= 0) {
                    rBtn.setVisibility(View.VISIBLE);
                    tvListData.setVisibility(View.VISIBLE);

                    // Select 2 shows a per-option image when the definition names one; other
                    // picture types hide the image.
                    if (editParam.getSelect() == 2) {
                        if (TextUtils.isEmpty(editParam.getSelectImage(area))) {
                            ivBorder.setVisibility(View.INVISIBLE);
                        } else {
                            ivBorder.setVisibility(View.VISIBLE);
                            ivBorder.setImageResource(
                                    getResources().getIdentifier(editParam.getSelectImage(area),
                                            "mipmap",
                                            getPackageName()));
                        }
                    } else {
                        ivBorder.setVisibility(View.INVISIBLE);
                    }
                    tvListData.setText(
                            getResources().getIdentifier(editParam.getSelectString(area),
                                                            "string",
                                                            getPackageName()));
                    // The tag keeps the definition index the row shows, independent of its screen
                    // position.
                    tvListData.setTag(Integer.valueOf(area));

                    // 項目（整数は最小からcut毎の値　小数は値を丸めるのみ）
                    if (editParam.getDataType() == 0) {
                        try {
                            rBtn.setText(String.valueOf( // 項目
                                (Integer.parseInt(editParam.getRangeLow())
                                     + Integer.parseInt(editParam.getCut()) * area)));
                        } catch (NumberFormatException e) {
                            Logger.logException(logTag, e);
                        }
                    } else {
                        // Decimal labels are rounded to the cut's places: low 0.5, cut 0.5, option
                        // 3 → 2.0 → "2.0".
                        double tmp = Double.parseDouble(editParam.getRangeLow())
                                        + area * Double.parseDouble(editParam.getCut());
                        rBtn.setText(String.valueOf(roundToScale(tmp)));
                    }
                } else {
                    rBtn.setVisibility(View.INVISIBLE);
                    ivBorder.setVisibility(View.INVISIBLE);
                    tvListData.setVisibility(View.INVISIBLE);
                }

                if (area == selected) {
                    rBtn.setChecked(true);
                }
            }

            // CheckBox Check
            if (editParam.getCheckBoxStr() != null) {
                CheckBox cbSelect = (CheckBox) findViewById(R.id.cbSelect);
                cbSelect.setVisibility(View.VISIBLE);
                cbSelect.setText(
                        getResources().getIdentifier(editParam.getCheckBoxStr(),
                                                        "string",
                                                        getPackageName()));
                // CheckBox setValue
                initialSelectState = hasSelectFlag(editParam.getNo());
                if (initialSelectState) {
                    cbSelect.setChecked(true);
                } else {
                    cbSelect.setChecked(false);
                }
                // イメージ画像をセット
                updateImageSelection();
            }

            // Common Check
            if (editParam.getCommon() != null) {
                // Shown only for definitions that have a common value; its label may carry a note
                // from getValueNote in brackets.
                Button btnCmn = (Button) findViewById(R.id.btnSelectCmn);
                btnCmn.setVisibility(View.VISIBLE);

                // ラベル設定
                String commonStr = editParam.getCommonStr();
                if (commonStr != null) {
                    String value = getValueNote(editParam.getNo());
                    if (TextUtils.isEmpty(value)) {
                        btnCmn.setText(commonStr);
                    } else {
                        btnCmn.setText(commonStr + " [" + value +  "]");
                    }
                } else {
                    btnCmn.setText("Enable");
                }

                // 有効値判定
                if (isValueEqual(editParam.getNo())) {
                    commonButtonActive = true;
                    btnCmn.setBackgroundColor(resolveColor(R.color.C07));
                    // Touch無効
                    for (int i = 0; i < IMG_CHECKBTN_RES_IDS.length; i++) {
                        RadioButton rdBtn = (RadioButton) findViewById(IMG_CHECKBTN_RES_IDS[i][0]);
                        rdBtn.setEnabled(false);
                    }
                }
            }
        } else { // 数値入力タイプ
            rlParamEdit.setVisibility(View.VISIBLE);
            rlpictSelect.setVisibility(View.INVISIBLE);
            TextView tvEditDescription = (TextView) findViewById(R.id.tvEditDescription);
            tvEditDescription.setText(
                    getResources().getIdentifier(editParam.getDescription(),
                                                    "string",
                                                    getPackageName()));

            // Range and default labels go through convertDisplayValue, so items 65 and 66 show in
            // the same form as the edit box.
            TextView tvMinData = (TextView) findViewById(R.id.tvEditRangeL);
            tvMinData.setText(getMinValue(editParam.getNo()));
            TextView tvMaxData = (TextView) findViewById(R.id.tvEditRangeH);
            tvMaxData.setText(getMaxValue(editParam.getNo()));
            // Default値
            TextView tvDefault = (TextView) findViewById(R.id.tvEditInitialData);
            tvDefault.setText(getDefaultValue(editParam.getNo()));

            EditText etParam = (EditText) findViewById(R.id.etEditValue);
            etParam.setMaxLines(1);
            Button btnPlus4 = (Button) findViewById(R.id.btnPlus4);
            Button btnMinus4 = (Button) findViewById(R.id.btnMinus4);
            // With a step defined, only the plus and minus buttons change the value and the box is
            // read-only; without one, the box is typed into.
            if (editParam.getStep() != null) {
                btnPlus4.setVisibility(View.VISIBLE);
                btnMinus4.setVisibility(View.VISIBLE);
                setEditEnabled(false);

            } else {
                setEditEnabled(true);
                // setInputType in each branch below replaces this raw input type.
                etParam.setRawInputType(InputType.TYPE_CLASS_PHONE);

                // Any select other than 1 gets an integer keyboard, signed only when the displayed
                // minimum is negative; an unparsable minimum falls back to signed.
                if (editParam.getSelect() != 1) { // int項目
                    try {
                        if (Integer.parseInt(getMinValue(editParam.getNo())) < 0) {
                            etParam.setInputType(InputType.TYPE_CLASS_NUMBER
                                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        } else {
                            etParam.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    } catch (NumberFormatException e) {
                        Logger.logException(logTag, e);
                        etParam.setInputType(InputType.TYPE_CLASS_NUMBER
                                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                } else { // double項目
                    try {
                        if (Double.parseDouble(getMinValue(editParam.getNo())) < 0) {
                            etParam.setInputType(InputType.TYPE_CLASS_NUMBER
                                            | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        } else {
                            etParam.setInputType(InputType.TYPE_CLASS_NUMBER
                                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }
                    } catch (NumberFormatException e) {
                        Logger.logException(logTag, e);
                        etParam.setInputType(InputType.TYPE_CLASS_NUMBER
                                            | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            }

            // Current
            currentValue = formatParamValue(editParam.getNo());
            etParam.setText(currentValue);
            // Cursor設定
            etParam.setSelection(currentValue.length());

            // C0023 表示の場合、ボタン無効化
            if (currentValue.equals(getString(R.string.C0023))) {
                btnPlus4.setEnabled(false);
                btnMinus4.setEnabled(false);
            } else { // それ以外の場合、COMMON ボタンを設定
                if (editParam.getCommon() != null) {
                    Button btnCmn = (Button) findViewById(R.id.btnCmn);
                    btnCmn.setVisibility(View.VISIBLE);

                    // ラベル設定
                    String commonStr = editParam.getCommonStr();
                    if (commonStr != null) {
                        String value = getValueNote(editParam.getNo());
                        if (TextUtils.isEmpty(value)) {
                            btnCmn.setText(commonStr);
                        } else {
                            btnCmn.setText(commonStr + " [" + value +  "]");
                        }
                    } else {
                        btnCmn.setText("Enable");
                    }

                    // 有効値置換
                    if (isValueEqual(editParam.getNo())) {
                        commonButtonActive = true;
                        btnCmn.setBackgroundColor(resolveColor(R.color.C07));
                        btnPlus4.setEnabled(false);
                        btnMinus4.setEnabled(false);
                        setEditEnabled(false);
                        // 編集Text無効
                        etParam.setText("");
                    }
                }
            }
        }

        // NO
        TextView tvEditNo = (TextView) findViewById(R.id.tvEditNo);
        tvEditNo.setText(editParam.getKey());
        // Name Set
        TextView tvEditTitle = (TextView) findViewById(R.id.tvEditTitle);
        // Names, descriptions and option texts are resolved by resource name at run time, so each
        // definition string must match a string resource name.
        tvEditTitle.setText(getResources().getIdentifier(editParam.getName(),
                                                            "string",
                                                            getPackageName()));
    }


    /**
     * Define Max Value
     *
     * @param keyNo 項目No
     * @return String
     */
    private String getMaxValue(final String keyNo) {
        // Range texts come from the definition in stored form and are converted only for items 65
        // and 66.
        return convertDisplayValue(keyNo, editParam.getRangeHigh());
    }

    /**
     * Define Min Value
     *
     * @param keyNo 項目No
     * @return String
     */
    private String getMinValue(final String keyNo) {
        return convertDisplayValue(keyNo, editParam.getRangeLow());
    }

    /**
     * Default Value
     * @param keyNo Key
     * @return 変換した文字列
     */
    private String getDefaultValue(final String keyNo) {
        return convertDisplayValue(keyNo, editParam.getDefaultValue());
    }

    /**
     * 表示文字列へ変更する
     * @param keyNo 項目No
     * @param value 変換対象文字列
     * @return 変換後文字列
     */
    private String convertDisplayValue(final String keyNo, final String value) {
        // Only items 65 and 66 differ between stored and display form; every other text is
        // returned as given, and a parse failure also returns it unchanged.
        String result = value;
        int no = Integer.parseInt(keyNo);

        try {
            switch (no) {
            case 65: //縫い始め・終わり共通
                result = String.valueOf(ByteCodec.subtractFour(Short.parseShort(value)));
                break;
            case 66: //縫い始め・終わり共通
                result = String.valueOf(ByteCodec.compactIndex(Short.parseShort(value)));
                break;
            default:
                break;
            }
        } catch (NumberFormatException e) {
            Logger.logException(logTag, e);
        }
        return result;
    }
    /**
     * 有効値判定
     *
     * @param no 項目No
     * @return 有効値判定結果
     */
    private boolean isValueEqual(final String no) {
        // Compares the raw stored value with the common text as a number, with no cut scaling.
        // Unlisted items, a missing common or non-numeric common text all give false, so COMMON
        // never starts active for them.
        int intNo = Integer.parseInt(no);
        ElpdFile eif = ElpdFile.getInstance();
        double cut = Double.parseDouble(editParam.getCut());
        int decimalScale = decimalScale(cut);
        switch (intNo) {
        case 23: // 行幅
            try {
                if (eif.getGap() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 24: // ブラピ
            try {
                // Bias is a byte compared against the int parse, so common "-56" matches a stored
                // byte of -56.
                if (eif.getBias() == Integer.parseInt(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 25: // 角度
            try {
                if (eif.getAngle() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 28: // 刺しゅう速度
            try {
                if (eif.getSpeed() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 29: // パッド速度
            try {
                if (eif.getPad() == Integer.parseInt(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 30: // 押え
            try {
                if (eif.getPitch() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 52: // 押え高さ
            try {
                if (eif.getTension() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 61: // 工業糸送り
            try {
                if (eif.getFeed() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 62: // 釜内糸引き量
            try {
                if (eif.getLift() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 63: // 上糸切り
            try {
                if (eif.getTrim() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 64: // 上糸押さえ
            try {
                if (eif.getMode() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 65: //縫い始め・終わり共通
            try {
                if (eif.getKind() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        case 66: //縫い始め・終わり共通
            try {
                if (eif.getFlags() == Short.parseShort(editParam.getCommon())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                Logger.logException(logTag, e);
                return false;
            }
        default:
            return false;
        }
    }

    /**
     * COMMON ボタンに表示する値を取得
     *
     * @param no 項目No
     * @return String
     */
    private String getValueNote(final String no) {
        // Builds the bracketed note for the COMMON button label. Each group shows a related file
        // value (scaled width, pieces, height, length, pleat or the default) unless commonStr is
        // the group's own string key, in which case the note is empty and the label stays bare.
        String value = "";
        int intNo = Integer.parseInt(no);
        ElpdFile eif = ElpdFile.getInstance();

        try {
            switch (intNo) {
            case 23: // 行幅
            case 28: // 刺しゅう速度
            case 62: // 釜内糸引き量
                // getCommonStr is called only after refreshView has checked it is non-null.
                if (editParam.getCommonStr().equals("S072")) {
                    value = "";
                } else {
                    value = formatScaledValue();
                }
                break;
            case 24: // ブラピ
            case 29: // パッド速度
            case 63: // 上糸切り
                if (editParam.getCommonStr().equals("S073")) {
                    value = "";
                } else {
                    value = String.valueOf(eif.getPieces());
                }
                break;
            case 25: // 角度
            case 30: // 押え
            case 64: // 上糸押さえ
                if (editParam.getCommonStr().equals("S074")) {
                    value = "";
                } else {
                    value = String.valueOf(eif.getHeight());
                }
                break;
            case 52: // 押え高さ
                value = editParam.getDefaultValue();
                break;
            case 61: // 工業糸送り
                value = String.valueOf(eif.getLength());
                break;
            case 65: //縫い始め・終わり共通
                if (editParam.getCommonStr().equals("S075")) {
                    value = "";
                } else {
                    value = String.valueOf(ByteCodec.subtractFour(eif.getPleat()));
                }
                break;
            case 66: //縫い始め・終わり共通
                // Item 66 never has a note.
                break;
            default:
                break;
            }
        } catch (NumberFormatException e) {
            Logger.logException(logTag, e);
        }

        return value;
    }

    /**
     * 刺しゅう幅を表示用文字列で取得
     *
     * @return String
     */
    private String formatScaledValue() {
        // A width of 1000 or more shows C0023. Otherwise the text is width ×
        // cut, e.g. 25 × 0.1 gives "2.5".
        short width = ElpdFile.getInstance().getWidth();
        // Uses the cut of the parameter being edited to scale the width.
        double cut = Double.parseDouble(editParam.getCut());
        int decimalScale = decimalScale(cut);
        String value;
        if (width >= 1000) {
            value = getString(R.string.C0023);
        } else {
            value = String.format(ByteCodec.US_LOCALE, "%." + decimalScale + "f",
                                    roundToScale(cut * width));
        }
        return value;
    }

    /**
     * 繰り返し処理
     *
     * @param period 周期
     */
    private void repeatStep(final int period) {

        // Dispatches on the button last pressed; with no button recorded it returns, so a timer
        // tick after stopRepeat does nothing.
        switch (pressedButtonId) {
        case R.id.btnPlus4: //Plus
            incrementValue(period);
            break;
        case R.id.btnMinus4: // Minus
            decrementValue(period);
            break;
        default:
             return;
        }
    }

    /**
     * タイマーからの繰り返し処理呼び出し
     *
     * @param activity 対象画面
     * @param period 周期
     */
    static void callRepeatStep(final ParamEditActivity activity, final int period) {
        // Static entry point so code outside this class, holding only the activity reference, can
        // run repeatStep on it.
        activity.repeatStep(period);
    }

    /**
     * インクリメント
     * @param period 押下周期
     */
    private void incrementValue(final int period) {
        // Adds period × step to the text in the box and clamps at the maximum. Decimal items use
        // addValues and format to the cut's places; integer items use plain int arithmetic.
        EditText beforeEt = (EditText) findViewById(R.id.etEditValue);
        String beforeText = beforeEt.getText().toString();
        String value = "";

        // Here select 1 alone means a decimal item; every other select is stepped as an integer.
        if (editParam.getSelect() == 1) { // 先頭が少数以下
            double beforeData = Double.parseDouble(beforeText);
            double plus4Data = Double.parseDouble(editParam.getStep());
            // 上限値取得
            String str = getMaxValue(editParam.getNo());
            double maxValue = Double.parseDouble(str);

            double changeData = addValues(beforeData, plus4Data * period);
            int scaleCount = decimalScale(Double.parseDouble(editParam.getCut()));
            // Example: "2.4" plus step 0.2 with max 2.5 → 2.6 exceeds it → "2.5" at one place.
            value = (changeData > maxValue)
                        ? String.format(ByteCodec.US_LOCALE, "%." + scaleCount + "f", maxValue)
                        : String.format(ByteCodec.US_LOCALE, "%." + scaleCount + "f", changeData);
        } else { // 整数項目
            int beforeIntData = Integer.parseInt(beforeText);
            // パラメータ定義から刻み
            int plus4Data = Integer.parseInt(editParam.getStep());

            // 上限値取得
            String str = getMaxValue(editParam.getNo());
            int maxValue = Integer.parseInt(str);
            int changeData = beforeIntData + plus4Data * period;
            // Example: 98 + 5 with max 100 → 103 → "100".
            value = (changeData <= maxValue)
                        ? String.valueOf(changeData)
                        : String.valueOf(maxValue);
        }

        // 結果表示
        beforeEt.setText(value);
    }

    /**
     * デクリメント
     * @param period 押下周期
     */
    private void decrementValue(final int period) {
        // Mirror of incrementValue: subtracts period × step and clamps at the minimum.
        EditText beforeEt = (EditText) findViewById(R.id.etEditValue);
        String beforeText = beforeEt.getText().toString();
        String value = "";

        if (editParam.getSelect() == 1) { // 先頭が少数以下
            double beforeData = Double.parseDouble(beforeText);
            double minus4Data = Double.parseDouble(editParam.getStep());
            // 下限値取得
            String str = getMinValue(editParam.getNo());
            double minValue = Double.parseDouble(str);

            double changeData = subtractValues(beforeData, minus4Data * period);
            int scaleCount = decimalScale(Double.parseDouble(editParam.getCut()));
            // Example: "0.3" minus step 0.1 → subtractValues gives 0.2 → "0.2"; below the minimum
            // the minimum itself is shown.
            value = (changeData < minValue)
                        ? String.format(ByteCodec.US_LOCALE, "%." + scaleCount + "f", minValue)
                        : String.format(ByteCodec.US_LOCALE, "%." + scaleCount + "f", changeData);
        } else { // 整数項目
            int beforeIntData = Integer.parseInt(beforeText);
            // パラメータ定義から刻み
            int minus4Data = Integer.parseInt(editParam.getStep());

            // 下限値取得
            String str = getMinValue(editParam.getNo());
            int minValue = Integer.parseInt(str);
            int changeData = beforeIntData - minus4Data * period;
            // Example: 1 − 5 with min 0 → -4 → "0".
            value = (changeData >= minValue)
                        ? String.valueOf(changeData)
                        : String.valueOf(minValue);
        }

        // 結果表示
        beforeEt.setText(value);
    }

    /**
     * Timer stop
     */
    private void stopRepeat() {
        // Cancelling removes every future run of the timer; clearing pressedButtonId makes any
        // tick already running fall through repeatStep without a change.
        if (repeatTimer != null) {
            repeatTimer.cancel();
        }
        repeatTimer = null; // Timer
        handler = null; // thread
        pressedButtonId = 0;
    }

    /**
     * 色リソースを取得
     * @param colorId 色リソースID
     * @return 色
     */
    private int resolveColor(final int colorId) {
        // ContextCompat resolves the colour the same way on every supported API level.
        return ContextCompat.getColor(this, colorId);
    }

    /**
     * Touchイベント
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Each press replaces any running repeat with a fresh Timer: the first repeat comes after
        // 1000 ms, then one every 150 ms, until release. Release then still fires onClick, which
        // adds one more step.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (pressedButtonId != 0) {
                stopRepeat();
            }
            this.repeatTimer = new Timer();
            handler = new Handler();
            repeatTimer.schedule(new ParamEditTimerTask(this), LARGER_THAN_REPEAT,
                                 REPEAT_INTERVAL);

            // Recorded after scheduling; the first tick waits 1000 ms, so the id is set before any
            // tick reads it.
            pressedButtonId = v.getId();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled press (a parent takes the gesture, the screen closes) stops it as well.
            if (pressedButtonId == v.getId()) {
                stopRepeat();
            }
        }
        // false lets the button go on handling the gesture, so its click listener still fires on
        // release.
        return false;
    }

    /**
     * COMMON ボタン切替
     */
    private void toggleCommonButton() {
        // Flips COMMON on or off. On: the control is highlighted and editing is locked. Off: the
        // normal colour returns, the definition's default is restored as the shown value, and
        // editing is unlocked.
        if (editParam.getSelect() > 1) { // 画像タイプ
            View btnSelectCmn = findViewById(R.id.btnSelectCmn);
            if (!commonButtonActive) { // 状態をオンに変更
                commonButtonActive = true;
                btnSelectCmn.setBackgroundColor(resolveColor(R.color.C07));
                // Touch無効-Image
                for (int i = 0; i < IMG_CHECKBTN_RES_IDS.length; i++) {
                    RadioButton rdBtn = (RadioButton) findViewById(IMG_CHECKBTN_RES_IDS[i][0]);
                    rdBtn.setEnabled(false);
                }
            } else { // オンをオフ
                commonButtonActive = false;
                btnSelectCmn.setBackgroundColor(resolveColor(R.color.C08));
                // 選択値復帰
                String value = getDefaultValue(editParam.getNo());
                // The default is read as an option index; a non-numeric default leaves every radio
                // unchecked by this loop.
                int selected = -1;
                try {
                    selected = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Logger.logException(logTag, e);
                }

                // ソート
                boolean order = TextUtils.isEmpty(editParam.getSortOrder())
                                ? false
                                : editParam.getSortOrder().equals("1");

                // 表示テキスト設定
                for (int i = 0; i < IMG_CHECKBTN_RES_IDS.length; i++) {
                    RadioButton rdBtn = (RadioButton) findViewById(IMG_CHECKBTN_RES_IDS[i][0]);
                    rdBtn.setEnabled(true);
                    // Uses the same row-to-index mapping as refreshView, so the restored check
                    // lands on the same option.
                    int area = order
                            ? editParam.getSelectStringCount() - 1 - i
                            : i;

                    if (area == selected) {
                        rdBtn.setChecked(true);
                    }
                }
            }
        } else { // Text BOX
            View btnCmn = findViewById(R.id.btnCmn);
            EditText editText = (EditText) findViewById(R.id.etEditValue);
            Button btnPlus4 = (Button) findViewById(R.id.btnPlus4);
            Button btnMinus4 = (Button) findViewById(R.id.btnMinus4);
            if (!commonButtonActive) {
                commonButtonActive = true;
                btnCmn.setBackgroundColor(resolveColor(R.color.C07));
                // 初期値設定
                editText.setText("");
                // 無効
                setEditEnabled(false);
                btnPlus4.setEnabled(false);
                btnMinus4.setEnabled(false);

            } else {
                commonButtonActive = false;
                btnCmn.setBackgroundColor(resolveColor(R.color.C08));
                // 初期値設定
                String value = getDefaultValue(editParam.getNo());
                editText.setText(value);
                editText.setSelection(value.length());

                // Edit有効
                if (editParam.getStep() == null) {
                    setEditEnabled(true);
                } else {
                    btnPlus4.setEnabled(true);
                    btnMinus4.setEnabled(true);
                }
            }
        }
    }


    /**
     * CheckBox の初期状態を取得
     * @param key 項目No
     * @return チェック状態
     */
    private boolean hasSelectFlag(final String key) {
        // Reports the checkbox as set when the stored thread or ply value is 1, 3, 5 or 7; any
        // other value, or any other item, gives false.
        int intNo = Integer.parseInt(key);
        ElpdFile eif = ElpdFile.getInstance();

        try {
            switch (intNo) {
            case 11: // スレッドピッチ
                byte thread = eif.getThread();
                if (thread == 1 || thread == 3 || thread == 5 || thread == 7) {
                    return true;
                }
                break;
            case 12: // 針落ち幅
                byte ply = eif.getPly();
                if (ply == 1 || ply == 3 || ply == 5 || ply == 7) {
                    return true;
                }
                break;
            default:
                break;
            }
        } catch (NumberFormatException e) {
            Logger.logException(logTag, e);
        }

        return false;
    }

    /**
     * 選択画像の更新
     */
    private void updateImageSelection() {
        // Records the current check state for onBackPressed and applyParamValue, then refreshes
        // images.
        selectChecked = ((CheckBox) findViewById(R.id.cbSelect)).isChecked();

        int paramId = Integer.parseInt(editParam.getNo());
        switch (paramId) {
        case 11: // スレッドピッチ
        case 12: // 針落ち幅
            boolean order = TextUtils.isEmpty(editParam.getSortOrder())
                    ? false
                    : editParam.getSortOrder().equals("1");

            // Walks all six rows with the same reverse mapping as refreshView, so each image
            // matches its radio.
            for (int i = 0; i < IMG_CHECKBTN_RES_IDS.length; i++) { // 文字列
                int inc = i;
                if (order) { // ソート
                    inc = editParam.getSelectStringCount() - 1 - i;
                }

                ImageView ivPictSelect = (ImageView) findViewById(IMG_CHECKBTN_RES_IDS[i][1]);
                String imgPictSelect = editParam.getSelectImage(inc);
                if (selectChecked) {
                    // A checked box swaps every "_01_" in the image name for "_02_", e.g. "a_01_b"
                    // → "a_02_b"; an unchecked box uses the name as defined.
                    imgPictSelect = imgPictSelect.replace("_01_", "_02_");
                }
                ivPictSelect.setImageResource(getResources().getIdentifier(imgPictSelect,
                                                                            "mipmap",
                                                                            getPackageName()));
            }

            break;
        default:
            break;
        }
    }
}
