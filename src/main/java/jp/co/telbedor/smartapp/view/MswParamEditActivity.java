/*
 * Edits one switch parameter, found by the name in the launching intent, either as a number in a
 * text field or as a choice among up to six radio buttons, and writes the result through ParamFile
 * when the user goes back. onCreate resolves the parameter into the static param field and then
 * calls refreshView, which picks the layout from the parameter's select value and shows the stored
 * value as formatValue renders it. The + and - buttons move the field by one step per click, and a
 * Timer started on touch-down schedules MswParamEditRefreshTask while the button is held;
 * pressedButtonId, timer and handler hold that repeat state and stopRepeat clears it.
 * onBackPressed validates the entry, stores it scaled by cut, and returns the value, group and
 * parameter name as the result, or cancels when nothing changed.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ParamFile;
import jp.co.telbedor.smartapp.file.info.SwitchManager;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

public class MswParamEditActivity extends BaseActivity implements View.OnTouchListener {

    private static final String TAG = MswParamEditActivity.class.getSimpleName();

    /**
     * Each row holds the radio button, image and label ids of one choice slot. refreshView fills
     * the first getSelectStringCount() rows and hides the rest, so this table caps a choice
     * parameter at six options.
     */
    private static final int[][] pictSelectIds = new int[][] {
            { R.id.rbPictSelect1, R.id.ivPictSelect1, R.id.tvPictSelect1 },
            { R.id.rbPictSelect2, R.id.ivPictSelect2, R.id.tvPictSelect2 },
            { R.id.rbPictSelect3, R.id.ivPictSelect3, R.id.tvPictSelect3 },
            { R.id.rbPictSelect4, R.id.ivPictSelect4, R.id.tvPictSelect4 },
            { R.id.rbPictSelect5, R.id.ivPictSelect5, R.id.tvPictSelect5 },
            { R.id.rbPictSelect6, R.id.ivPictSelect6, R.id.tvPictSelect6 },
                                         };

    /**
     * Static, so it is shared by every instance of this activity. It is set in onCreate and read
     * by nearly every method, so those methods must only run after onCreate.
     */
    private static SwitchParameter param = null;
    private AlertDialog dialog;
    private String group;
    private String paramName;
    private Timer timer = null;
    /**
     * Id of the + or - button whose repeat is running, or 0 when none is; repeatStep acts only on
     * those two ids.
     */
    private int pressedButtonId = 0;

    Handler handler = null;
    /**
     * Set by refreshView to the stored value as formatValue renders it; onBackPressed compares the
     * new value with it as strings to decide whether anything must be saved.
     */
    private String initialValue = null;

    // cutの小数点桁数で四捨五入する
    private double roundValue(double value) {
        // String.valueOf keeps the value's printed decimal digits, e.g. 1.005 stays 1.005 rather
        // than its longer binary expansion, so HALF_UP with cut 0.01 (scale 2) gives 1.01. A cut
        // of 1 passes through a double as 1.0 and so gives scale 1.
        BigDecimal v = new BigDecimal(String.valueOf(value));
        double cutNum = Double.parseDouble(param.getCut());
        BigDecimal rounded = v.setScale(getScale(cutNum), RoundingMode.HALF_UP);
        return rounded.doubleValue();
    }

    // Adds v1 and v2 and returns the exact result.
    private double addPrecise(double v1, double v2) {
        // Double.toString gives the shortest decimal form of each operand, so 0.1 + 0.2 comes out
        // as 0.3 rather than 0.30000000000000004.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        BigDecimal bg = b1.add(b2);
        return Double.parseDouble(bg.toString());
    }

    /**
     * index is the 1-based parameter number and the value goes to slot index-1 in ParamFile; an
     * index below 1 saves nothing and returns false, and otherwise the result is what setParam
     * reports.
     */
    private boolean saveValue(String index, String value) {
        boolean result = false;
        int i = Integer.parseInt(index);
        if (i-1>=0) {
            ParamFile paramFile = ParamFile.getInstance();
            double cutNum = Double.parseDouble(param.getCut());
            short fData = 0;
            try {
                // For data type 1 the value is divided by cut before storing, e.g. "2.5" with cut
                // 0.1 gives 25.0, rounded to cut's scale and cast to the short 25.
                if (param.getDataType() == 1) {
                    // 小数の場合、cutで割った値を丸めて保存する
                    fData = (short) (roundValue(Double.parseDouble(value) / cutNum));
                } else {
                    // Any other data type parses the string directly as a short, so a decimal
                    // string such as "2.0" throws NumberFormatException, which is logged and
                    // leaves the result false.
                    fData = Short.parseShort(value);
                }
                result = paramFile.setParam(i - 1, fData);
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }
        return result;
    }

    // Subtracts v2 from v1 and returns the exact result.
    private double subtractPrecise(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        BigDecimal bg = b1.subtract(b2);
        return Double.parseDouble(bg.toString());
    }

    /**
     * Counts the digits after the decimal point in the value's printed form, e.g. 0.01 gives 2 and
     * 1.0 gives 1; the result sets both the rounding scale and the number of digits shown.
     */
    private int getScale(double value) {
        BigDecimal v = new BigDecimal(String.valueOf(value));
        return v.scale();
    }

    /**
     * Does the reverse of saveValue: data type 0 shows the raw stored number, and any other type
     * shows stored * cut, e.g. a stored 25 with cut 0.1 becomes "2.5". An index below 1 returns an
     * empty string.
     */
    private final String formatValue(final String index) {
        String prmStr = "";
        String aFormat = "";

        int i = Integer.parseInt(index);
        if (i - 1 >= 0) {
            ParamFile paramFile = ParamFile.getInstance();
            if (param.getDataType() == 0) {
                // タイプが整数の場合
                prmStr = String.valueOf(paramFile.getParam(i - 1));
            } else {
                // タイプが小数の場合、cut倍して文字列に変換する
                double cutNum = Double.parseDouble(param.getCut());
                double data = (roundValue(paramFile.getParam(i - 1) * cutNum));
                int DecimalDigits = getScale(cutNum);
                // 表示する時のフォマット
                aFormat = "%." + DecimalDigits + "f";
                // US locale keeps '.' as the decimal separator, which Double.parseDouble in
                // stepUp, stepDown and onBackPressed can read back.
                prmStr = String.format(ByteCodec.US_LOCALE, aFormat, data);
            }
        }

        return prmStr;
    }

    /**
     *インデックスと表示データをチェックする
     */
    private String checkIndexValue(final String paramIndex, String word) {
        // Returns word unchanged, but paramIndex must still parse as an int or
        // NumberFormatException reaches the caller.
        int idx = Integer.parseInt(paramIndex);

        return word;
    }

    private String getInitialData(final String paramIndex) {
        String value = param.getDefaultValue();

        value = checkIndexValue(paramIndex, value);

        return value;
    }

    /**
     * Like getInitialData and getRangeHigh, this passes the parameter's raw range string through
     * checkIndexValue.
     */
    private String getRangeLow(final String paramIndex) {
        String value = param.getRangeLow();
        value = checkIndexValue(paramIndex, value);

        return value;
    }

    private String getRangeHigh(final String paramIndex) {
        String value = param.getRangeHigh();

        value = checkIndexValue(paramIndex, value);

        return value;
    }

    /**
     * Moves the field by amount steps in the direction of pressedButtonId; with no button recorded
     * (0) nothing changes.
     */
    final void repeatStep(int amount) {
        switch (pressedButtonId) {
            case R.id.btnPlus4:
                // 加算する。amount：変更単位
                stepUp(amount);
                break;
            case R.id.btnMinus4:
                // 減算する。amount：変更単位
                stepDown(amount);
                break;
            default:
                break;
        }
    }

    private void stepUp(int amount) {
        EditText etEditValue = (EditText) findViewById(R.id.etEditValue);
        String curValue = etEditValue.getText().toString();

        String aValue;
        // A select value of 1 takes the decimal path; every other value parses the field as an
        // int, which throws on text such as "2.5".
        if (param.getSelect() == 1) {
            // タイプが小数
            double nValue = Double.parseDouble(curValue);
            // 加算する
            nValue = addPrecise(nValue, amount * Double.parseDouble(param.getStep()));
            double rangeHigh = Double.parseDouble(getRangeHigh(param.getNo()));
            // 表示する時のフォマット
            String aFormat;
            int DecimalDigits = getScale(Double.parseDouble(param.getCut()));
            // Worked case: field 9.8, step 0.5 and high 10 give 10.3, which is clamped to 10.0.
            // Only the upper bound is applied, so a value below the low limit stays there.
            if (nValue > rangeHigh) {
                // 上限を超えた場合
                nValue = rangeHigh;
            }

            // The value is printed with as many digits as cut has, e.g. cut 0.1 gives "%.1f" and
            // "10.0".
            aFormat = "%." + DecimalDigits + "f";
            aValue = String.format(ByteCodec.US_LOCALE, aFormat, nValue);
        } else {
            // 現在値
            // タイプが整数
            int nValue = Integer.parseInt(curValue);
            // 加算する
            nValue = nValue + (amount * Integer.parseInt(param.getStep()));
            int rangeHigh = Integer.parseInt(getRangeHigh(param.getNo()));

            // Worked case: field 8, step 5 and high 10 give 13, which is clamped to 10.
            if (nValue > rangeHigh) {
                // 上限を超えた場合
                nValue = rangeHigh;
            }
            aValue = String.valueOf(nValue);
        }
        etEditValue.setText(aValue);
    }

    /**
     * Mirrors stepUp but subtracts and clamps at the range low instead of the high.
     */
    private void stepDown(int amount) {
        EditText etEditValue = (EditText) findViewById(R.id.etEditValue);
        String curValue = etEditValue.getText().toString();

        String aValue;
        if (param.getSelect() == 1) {
            // タイプが小数
            double nValue = Double.parseDouble(curValue);
            // 減算する
            nValue = subtractPrecise(nValue, amount * Double.parseDouble(param.getStep()));

            double low = Double.parseDouble(getRangeLow(param.getNo()));
            // 表示する時のフォマット
            String aFormat;
            int DecimalDigits = getScale(Double.parseDouble(param.getCut()));

            // Worked case: field 0.3, step 0.5 and low 0 give -0.2, which is clamped to 0.0.
            if (nValue < low) {
                // 下限値より小さい場合
                nValue = low;
            }

            aFormat = "%." + DecimalDigits + "f";
            aValue = String.format(ByteCodec.US_LOCALE, aFormat, nValue);
        } else {
            // 現在値
            // タイプが整数
            int nValue = Integer.parseInt(curValue);
            // 減算する
            nValue = nValue - (amount * Integer.parseInt(param.getStep()));
            int nRange = Integer.parseInt(getRangeLow(param.getNo()));
            // Worked case: field 3, step 5 and low 0 give -2, which is clamped to 0.
            if (nValue < nRange) {
                nValue = nRange;
            }
            aValue = String.valueOf(nValue);
        }
        etEditValue.setText(aValue);
    }

    /**
     * Cancels the timer if there is one, then clears all three repeat fields in any case, so the
     * next touch-down starts from an idle state.
     */
    private void stopRepeat() {
        if (timer != null) {
            timer.cancel();
        }
            timer = null;
            handler = null;
            pressedButtonId = 0;
    }

    private void refreshView() {
        RelativeLayout rlParamEdit = (RelativeLayout) findViewById(R.id.rlParamEdit);
        RelativeLayout rlPictSelect = (RelativeLayout) findViewById(R.id.rlPictSelect);

        // A select value above 1 shows the radio choice layout; 0 and 1 show the numeric editor
        // with range and default labels.
        if (param.getSelect() > 1) {
            rlParamEdit.setVisibility(View.INVISIBLE);
            rlPictSelect.setVisibility(View.VISIBLE);

            TextView tvEditDescription2 = (TextView) findViewById(R.id.tvEditDescription2);
            tvEditDescription2.setText(getResources().getIdentifier(
                    param.getDescription(), "string", getPackageName()));

            // Button i stands for the value rangeLow + cut * i (see below), so the stored value
            // checks the button (value - rangeLow) / cut. For example, low 1, cut 1 and a stored 2
            // check the second button. A value off those steps leaves -1, so nothing is checked.
            initialValue = formatValue(param.getNo());
            int initialData = -1;
            try {
                // divide has no MathContext, so a quotient with no finite decimal form also throws
                // ArithmeticException; an empty string from formatValue throws
                // NumberFormatException.
                initialData = new BigDecimal(initialValue).subtract(new BigDecimal(param.getRangeLow()))
                        .divide(new BigDecimal(param.getCut())).intValueExact();
            } catch (NumberFormatException | ArithmeticException e) {
                Logger.logException(TAG, e);
            }

            int i = 0;
            // All six rows are visited on every call, so rows beyond the choice count are hidden
            // rather than left as the layout had them.
            while (i < pictSelectIds.length) {
                RadioButton rbPictSelect = (RadioButton) findViewById(pictSelectIds[i][0]);
                ImageView ivPictSelect = (ImageView) findViewById(pictSelectIds[i][1]);
                TextView tvPictSelect = (TextView) findViewById(pictSelectIds[i][2]);

                if (i < param.getSelectStringCount()) {
                    rbPictSelect.setVisibility(View.VISIBLE);
                    tvPictSelect.setVisibility(View.VISIBLE);

                    // 画像を表示する
                    if (param.getSelect() == 2) {
                        if (TextUtils.isEmpty(param.getSelectImage(i))) {
                            ivPictSelect.setVisibility(View.INVISIBLE);
                        } else {
                            ivPictSelect.setVisibility(View.VISIBLE);
                            ivPictSelect.setImageResource(
                                    getResources().getIdentifier(param.getSelectImage(i),
                                                                 "mipmap", getPackageName()));
                        }
                    } else {
                        // 画像を隠す
                        ivPictSelect.setVisibility(View.INVISIBLE);
                    }
                    tvPictSelect.setText(getResources().getIdentifier(
                            param.getSelectString(i), "string", getPackageName()));

                    // Data type 0 labels button i with low + cut * i, e.g. low 0 and cut 2 give
                    // "0", "2", "4". A low or cut that is not an int is logged and leaves that
                    // label as the layout set it.
                    if (param.getDataType() == 0) {
                        // 整数
                        try {
                            String aText = String.valueOf(Integer.parseInt(param.getRangeLow())
                                    + (Integer.parseInt(param.getCut()) * i));
                            rbPictSelect.setText(aText);
                        } catch (NumberFormatException e) {
                            Logger.logException(TAG, e);
                        }
                    } else {
                        // 小数
                        double value = (Double.parseDouble(param.getRangeLow()) + i * (Double.parseDouble(param.getCut())));
                        value = roundValue(value);
                        rbPictSelect.setText(String.valueOf(value));
                    }
                } else {
                    rbPictSelect.setVisibility(View.INVISIBLE);
                    ivPictSelect.setVisibility(View.INVISIBLE);
                    tvPictSelect.setVisibility(View.INVISIBLE);
                }

                if (i == initialData) {
                    rbPictSelect.setChecked(true);
                }

                i++;
            }
        } else {
            rlParamEdit.setVisibility(View.VISIBLE);
            rlPictSelect.setVisibility(View.INVISIBLE);

            TextView tvEditDescription = (TextView) findViewById(R.id.tvEditDescription);
            tvEditDescription.setText(getResources().getIdentifier(
                    param.getDescription(), "string", getPackageName()));

            TextView tvEditRangeL = (TextView) findViewById(R.id.tvEditRangeL);
            tvEditRangeL.setText(getRangeLow(param.getNo()));

            TextView tvEditRangeH = (TextView) findViewById(R.id.tvEditRangeH);
            tvEditRangeH.setText(getRangeHigh(param.getNo()));

            TextView tvEditInitialData = (TextView) findViewById(R.id.tvEditInitialData);
            tvEditInitialData.setText(getInitialData(param.getNo()));

            EditText etEditValue = (EditText) findViewById(R.id.etEditValue);
            etEditValue.setMaxLines(1);

            Button btnPlus = (Button) findViewById(R.id.btnPlus4);
            Button btnMinus = (Button) findViewById(R.id.btnMinus4);

            // 入力方法をチェックする
            if (param.getStep() != null) {
                // With a step defined, the value is changed only through the two buttons, and
                // stepUp and stepDown parse that step.
                btnPlus.setVisibility(View.VISIBLE);
                btnMinus.setVisibility(View.VISIBLE);

                // ＋－で入力し、直接入力しない
                etEditValue.setEnabled(false);
            } else {
                // With no step the user types the value. The keyboard follows the type, and a sign
                // key is offered only when the range low is negative; a low that does not parse
                // falls back to the signed keyboard.
                etEditValue.setRawInputType(Configuration.KEYBOARD_12KEY);

                // タイプによりキーボードの形式を設定する
                if (param.getSelect() == 1) {
                    // タイプが小数の場合
                    try {
                        if (Double.parseDouble(getRangeLow(param.getNo())) < 0) {
                            etEditValue.setInputType(
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        } else {
                            etEditValue.setInputType(
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }

                    } catch (NumberFormatException e) {
                        Logger.logException(TAG, e);
                        etEditValue.setInputType(
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

                    }
                } else {
                    try {
                        if (Integer.parseInt(getRangeLow(param.getNo())) < 0) {
                            etEditValue.setInputType(
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        } else {
                            etEditValue.setInputType(
                                    InputType.TYPE_CLASS_NUMBER);
                        }
                    } catch (NumberFormatException e) {
                        Logger.logException(TAG, e);
                        etEditValue.setInputType(
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            }

            // The field starts at the stored value with the cursor at its end.
            initialValue = formatValue(param.getNo());
            etEditValue.setText(initialValue);
            etEditValue.setSelection(initialValue.length());
        }

        TextView tvEditNo = (TextView) findViewById(R.id.tvEditNo);
        // The key and title are set for both layouts.
        tvEditNo.setText(param.getKey());

        TextView tvEditTitle = (TextView) findViewById(R.id.tvEditTitle);
        tvEditTitle.setText(getResources().getIdentifier(param.getName(), "string", getPackageName()));
    }

    /**
     * The negative button runs MswParamEditCancelListener; the positive button only closes the
     * dialog, so the user stays in the editor to correct the value.
     */
    private void showInvalidValueDialog() {
        dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(R.string.M0008)
                .setNegativeButton(R.string.C0019, new MswParamEditCancelListener(this))
                .setPositiveButton(R.string.C0020, null)
                .create();
        // A tap outside does not close the dialog; only one of its buttons does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shown when the entry is not on cut's grid. The two message strings are joined by a newline,
     * and the negative button runs MswParamEditDiscardListener instead of the cancel listener.
     */
    private void showStepErrorDialog() {
        StringBuffer buf = new StringBuffer(getString(R.string.M0020))
                               .append('\n');
        buf.append(getString(R.string.M0029));

        dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(new String(buf))
                .setNegativeButton(R.string.C0019, new MswParamEditDiscardListener(this))
                .setPositiveButton(R.string.C0020, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * super.onBackPressed is not called, so back leaves only through finish() after a valid value;
     * any invalid entry shows a dialog and keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        String newValue = "";

        if (param.getSelect() > 1) {
            RadioGroup rgPictSelect = (RadioGroup) findViewById(R.id.rgPictSelect);
            int checkedId = rgPictSelect.getCheckedRadioButtonId();
            if (checkedId == -1) {
                showInvalidValueDialog();
                return;
            }
            RadioButton rbPictSelect = (RadioButton) findViewById(checkedId);
            newValue = (String) rbPictSelect.getText();
        } else {
            EditText etEditValue = (EditText) findViewById(R.id.etEditValue);

            try {
                // 整数の場合
                if (param.getSelect() == 0) {
                    // The integer value must be a multiple of cut, e.g. with cut 5, 12 % 5 = 2
                    // opens the step error dialog and 15 passes.
                    int nCut = Integer.parseInt(param.getCut());
                    int nRangeLow = Integer.parseInt(getRangeLow(param.getNo()));
                    int nRangeHigh = Integer.parseInt(getRangeHigh(param.getNo()));
                    // An empty field already throws NumberFormatException here; that is caught
                    // below and shown as an invalid value.
                    int nNewItem = Integer.parseInt(etEditValue.getText().toString());

                    // ステップの倍数かどうかをチェックする
                    if (nNewItem % nCut != 0) {
                        showStepErrorDialog();
                        return;
                    }

                    if (TextUtils.isEmpty(etEditValue.getText().toString())) {
                        showInvalidValueDialog();
                        return;
                    } else {
                        // Both range ends are inclusive.
                        if (nNewItem > nRangeHigh || nNewItem < nRangeLow) {
                            showInvalidValueDialog();
                            return;
                        } else {
                            // 内部に保存する時のフォマット
                            newValue = String.valueOf(nNewItem);
                        }
                    }
                } else {
                    // 小数の場合
                    if (TextUtils.isEmpty(etEditValue.getText().toString())) {
                        showInvalidValueDialog();
                        return;
                    } else {
                        // Any select value other than 0 takes this decimal check.
                        double cutNum = Double.parseDouble(param.getCut());
                        double lowNum = Double.parseDouble(getRangeLow(param.getNo()));
                        double highNum = Double.parseDouble(getRangeHigh(param.getNo()));
                        double newItem = Double.parseDouble(etEditValue.getText().toString());

                        // 小数点桁数がcutを超えるかどうかをチェックする
                        if (getScale(newItem) > getScale(cutNum)) {
                            showStepErrorDialog();
                            return;
                        }

                        if (newItem > highNum || newItem < lowNum) {
                            showInvalidValueDialog();
                            return;
                        } else {
                            // 内部に保存する時のフォマット
                            newValue = String.valueOf(newItem == -0.0 ? 0.0 : newItem);       /*-0.00を0.00に戻す*/
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
                showInvalidValueDialog();
                return;
            }
        }

        // With the editor this cannot be empty here, so this catches a checked radio button with
        // no label text.
        if (TextUtils.isEmpty(newValue)) {
            Logger.warn(TAG, "no value");
            showInvalidValueDialog();
        } else {
            Intent intent = new Intent();
            // 変更がなかった場合、保存しない
            if (initialValue != null && initialValue.equals(newValue)) {
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            } else {
                saveValue(param.getNo(), newValue);

                // MswParametersActivity refreshes its list when it receives RESULT_OK for its
                // request 10.
                intent.putExtra("result", newValue);
                intent.putExtra("group", group);
                intent.putExtra("param", paramName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * A single tap applies one step. A repeat still recorded is stopped first, and pressedButtonId
     * is set only for the repeatStep call because repeatStep takes the direction from it.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btnPlus4:  /* ＋クリック */
            case R.id.btnMinus4: /* －クリック */
                if (pressedButtonId != 0) {
                    stopRepeat();
                }

                pressedButtonId = v.getId();
                repeatStep(1);
                pressedButtonId = 0;
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_edit);

        Intent intent = getIntent();
        group = intent.getStringExtra("group");
        paramName = intent.getStringExtra("param");

        // 戻るタイトル
        setBackTitle(getString(R.string.L0063));

        Button btnMinus = (Button) findViewById(R.id.btnMinus4);
        btnMinus.setOnClickListener(this);
        btnMinus.setOnTouchListener(this);

        Button btnPlus = (Button) findViewById(R.id.btnPlus4);
        btnPlus.setOnClickListener(this);
        btnPlus.setOnTouchListener(this);

        // The repeat state is cleared before the parameter is looked up and the view is filled.
        timer = null;
        pressedButtonId = 0;
        handler = null;
        // The parameter is found by the name passed in the "param" extra, and refreshView reads it
        // at once.
        param = SwitchManager.getInstance().findParameter(paramName);

        refreshView();
    }

    /**
     * On touch-down any running repeat is stopped and a new Timer is started, which first fires
     * after 1000 ms and then every 150 ms. The Handler is created on the UI thread that runs this
     * callback.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (pressedButtonId != 0) {
                // stop
                stopRepeat();
            }

            // new (press +/-)
            timer = new Timer();
            handler = new Handler();

            timer.schedule(new MswParamEditRefreshTask(this), 1000, 150);
            pressedButtonId = v.getId();

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            // Only releasing the same button that started the repeat, or a cancelled touch of it,
            // stops it.
            if (pressedButtonId == v.getId()) {
                stopRepeat();
            }
        }

        // Returning false lets the button go on handling the touch, so the click still fires on
        // release and gives the single step in onClick.
        return false;
    }
}
