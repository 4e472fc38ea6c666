/*
 * Edits the multilayer sewing settings held in the ElpdFile singleton: onCreateView fills the
 * texts, wires four minus and plus buttons and runs setup methods that read SG999 parameters of
 * the current pattern. Tension and presser height each show as a ProgressBar whose position is the
 * stored value minus the range low. A tap calls adjustByButton with multiplier 1 through onClick.
 * A touch-down also starts a Timer that reaches the main thread through the handler field after
 * 1000 ms, then every 150 ms. Release or cancel of that button, or a new press, stops it, and
 * pressedButton, where 0 means none, ties these paths together.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import jp.co.telbedor.smartapp.file.info.SwitchGroup;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

public class SewingMultilayerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG         = SewingMultilayerFragment.class.getSimpleName();

    // Fragment Class でよく使うお作法
    private SewingMultilayerFragmentListener listener;

    /**
     * Reads SP004 of the current pattern into tensionParam and derives the tension bar fields from
     * it; adjustByButton depends on these fields, so this runs in onCreateView before the view is
     * returned.
     */
    private void setupTensionControls(View view) {

        // スイッチパラメータの取得
        SewingActivity activity = (SewingActivity) getActivity();
        // The pattern is found by the text form of the activity's shape, and every setup method
        // here reads its parameters from the SG999 group of that pattern.
        SwitchGroup parent = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");
        SwitchParameter tension = parent.getParameter("SP004");
        tensionParam = tension;

        // 標準値の単位表示
        TextView tvThreadTensionStd = (TextView) view.findViewById(R.id.tvThreadTensionStd);
        // The standard label is the L0015 string followed by the default in parentheses, so a
        // default of 50 gives that text plus "(50)".
        tvThreadTensionStd.setText(getString(R.string.L0015) + "(" + tension.getDefaultValue() + ")");

        // SG999SP004保持：縫製テンション
        // ProgressBar:縫製テンションの調整値
        ProgressBar pbarTension = (ProgressBar) view.findViewById(R.id.pbarThreadTension);
        // The bar counts offsets from the range low: step "2", low "10" and high "60" give
        // tensionStep 2, baseTension 10 and maxTension 50, so positions 0 to 50 stand for stored
        // values 10 to 60.
        try {
            tensionStep = Integer.parseInt(tension.getStep());
            baseTension = Integer.parseInt(tension.getRangeLow());
            maxTension  = Integer.parseInt(tension.getRangeHigh()) - baseTension;
        } catch (NumberFormatException exception) {
            // パースに失敗した場合は既定値を使用
            Logger.logException(TAG, exception);
            // Any non-integer among step, low and high lands here, including a step such as "0.5".
            // All three are then reset together to a 0 to 200 range with step 1, overwriting any
            // value already parsed.
            maxTension  = 200;
            tensionStep = 1;
            baseTension = 0;
        }

        pbarTension.setMax(maxTension);
        // With base 10 and stored pieces 25 the bar starts at 15; ProgressBar itself keeps a
        // result below 0 or above its max within that range.
        int pb_num = ElpdFile.getInstance().getPieces() - baseTension;
        pbarTension.setProgress(pb_num);

        // TextView:縫製テンションの数値
        TextView tvTension = (TextView) view.findViewById(R.id.tvThreadTensionValue);

        // 値種別が0の場合は値をそのまま表示、それ以外は刻み幅を掛けて表示
        if(tension.getDataType() == 0){
            tvTension.setText(String.valueOf(ElpdFile.getInstance().getPieces()));
        } else {
            // 刻み幅の小数点以下の桁数で表示する
            double step = Double.parseDouble(tension.getStep());
            // Example: step "0.5" and stored 25 give 12.5, decimalScale gives 1, and the label
            // reads "12.5"; the fixed ByteCodec.US_LOCALE is used instead of the device locale.
            double value = ElpdFile.getInstance().getPieces() * step;
            int scale = decimalScale(step);
            double result = roundHalfUp(value, scale);
            tvTension.setText(String.format(ByteCodec.US_LOCALE, "%." + scale + "f", result));
        }
    }
    /**
     * 有効小数点以下桁数を求める
     * @param value 対象値
     * @return 小数点以下の有効な桁数
     */
    private int decimalScale(double value) {
        // String.valueOf gives the shortest text of the double, so 0.5 has scale 1 and 0.05 has
        // scale 2, while a whole step such as 1.0 prints as "1.0" and still gives scale 1.
        BigDecimal valueStr = new BigDecimal(String.valueOf(value));

        return valueStr.scale();
    }

    /**
     * 小数点以下指定桁に四捨五入の丸め
     * @param value 丸め対象値
     * @param scale 指定小数点桁数
     * @return  丸めた値
     */
    private double roundHalfUp(double value, int scale) {
        // Building from the text rather than from the double itself rounds the value as it prints:
        // 1.005 is stored as slightly less than 1.005, yet "1.005" rounds half up to 1.01 at scale
        // 2.
        BigDecimal valueStr = new BigDecimal(String.valueOf(value));

        // Converting back to double drops trailing zeros, so 2.50 comes back as 2.5.
        return valueStr.setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * パラメータの値種別に応じて表示用文字列を作成する
     * @param parameter スイッチパラメータ
     * @param value 値
     * @return 表示用文字列
     */
    private String formatParameterValue(SwitchParameter parameter, int value) {
        // Unlike the setup labels, the result is printed with String.valueOf, not a fixed digit
        // count: step 0.5 and value 25 give "12.5", but step 0.25 and value 4 give "1.0", not
        // "1.00".
        try {
            String text;
            if (parameter.getDataType() == 0) {
                text = String.valueOf(value);
            } else {
                double step = Double.parseDouble(parameter.getStep());
                text = String.valueOf(roundHalfUp(step * value, decimalScale(step)));
            }
            return text;
        } catch (NumberFormatException exception) {
            Logger.logException(TAG, exception);
            // The exception is logged and rethrown: inside adjustByButton the case's own catch
            // logs it again, while from setupAdjustmentDisplays it leaves onCreateView.
            throw exception;
        }
    }

    // 長押し時の繰り返し用タイマー
    private Timer repeatTimer = null;
    // 押下中のボタンのID（0は未押下）
    private int pressedButton = 0;
    // タイマースレッドから画面表示スレッドへ更新を依頼するためのハンドラ
    Handler handler = null;

    /**
     * 押されたボタンの種類に応じて各コントロールの数値を変化させる
     * @param addNumber	刻み幅に掛ける倍率（通常１だが長押し時は５）
     */
    void adjustByButton(int addNumber) {

        // Runs on the main thread, called from onClick with 1 and from RepeatTimerRunnable with 5.
        // If pressedButton is 0 or an unknown id, nothing changes.
        ElpdFile elpdFile = ElpdFile.getInstance();

        // 押されたボタンで分岐
        switch (pressedButton) {

            // 2 縫製テンションを減算する
            case R.id.btnMinus1:

                // All reads of getView() and the whole update sit inside the try, so any exception
                // is only logged, and a running repeat timer keeps ticking.
                try {
                    // 2.1 ラベルを取得
                    TextView label = (TextView) getView().findViewById(R.id.tvThreadTensionValue);

                    // 2.2 プログレス値を取得
                    ProgressBar pbar = (ProgressBar) getView().findViewById(R.id.pbarThreadTension);
                    // プログレスバーの表示値（0をMINとする）
                    int now = pbar.getProgress();

                    // プログレス値が0より大きい場合には減算を許可
                    if (now > 0) {
                        // Example: step 2 with the repeat multiplier 5 moves 10 per tick, so a bar
                        // at 7 would reach -3 and is clamped to 0 by the check below.
                        now -= tensionStep*addNumber;
                        // 2.2.1 now が 0 未満ならば、 now をMIN値に設定
                        if (now < 0) {
                            now = 0;
                        }
                        // 2.3 レイアウトの 縫製テンション値要素：ProgressBar を同値へ設定
                        pbar.setProgress(now);

                        // 表示値は調整値＋基準値
                        int calcValue = now+baseTension;
                        // The bar position plus the base is stored, and the label shows it as
                        // formatParameterValue does.
                        label.setText(formatParameterValue(tensionParam, calcValue));

                        // 2.4 ElpdFile 型:縫製テンション へ 同値を設定
                        elpdFile.setPieces((byte) calcValue);
                    } else {
                        // At 0 nothing is stored, so holding the button here only logs on each
                        // tick.
                        Logger.debug(TAG, "tension MIN");
                    }

                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
                break;

            // 3 縫製テンションを加算する
            case R.id.btnPlus1:

                try {
                    // 3.1 ラベルを取得
                    TextView label = (TextView) getView().findViewById(R.id.tvThreadTensionValue);

                    // 3.2 プログレス値を取得
                    ProgressBar pbar = (ProgressBar) getView().findViewById(R.id.pbarThreadTension);
                    int now = pbar.getProgress();
                    // プログレス値が最大値未満の場合には加算を許可
                    if (now < maxTension) {
                        // Example: maxTension 50, step 1 and multiplier 5 from 48 give 53, clamped
                        // to 50; the next tick sees now equal to the max and only logs.
                        now += tensionStep*addNumber;
                        // プログレスバーがMAXより大きい場合は位置をMAXとする
                        if (now > maxTension) {
                            now = maxTension;
                        }
                        // 3.3 レイアウトの 縫製テンション値要素：ProgressBar を同値へ設定
                        pbar.setProgress(now);
                        // 表示値は調整値＋基準値
                        int calcValue = now+baseTension;
                        // The label and the stored value come from the clamped position plus the
                        // base, e.g. 50 + 10 = 60, which is the range high.
                        label.setText(formatParameterValue(tensionParam, calcValue));

                        // 3.4 ElpdFile 型:縫製テンション へ 同値を設定
                        elpdFile.setPieces((byte) calcValue);

                    }  else {
                        Logger.debug(TAG, "tension MAX");
                    }
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
                break;

            // 4 ベース押さえ高さを減算する
            case R.id.btnMinus2:

                // Same steps as the tension cases, but using the presser fields and SP005, and the
                // result is stored as height through a short cast.
                try {
                    // 4.1 ラベルを取得
                    TextView label = (TextView) getView().findViewById(R.id.tvPresserValue);

                    // 4.2 プログレス値を取得
                    ProgressBar pbar = (ProgressBar) getView().findViewById(R.id.pbarPresser);
                    // プログレスバーの表示値（0をMINとする）
                    int now = pbar.getProgress();

                    // プログレス値が0より大きい場合には減算を許可
                    if (now > 0) {
                        // Example: presserStep 5 and multiplier 1 from 3 give -2, clamped to 0, so
                        // the stored height becomes basePresser.
                        now -= presserStep*addNumber;
                        // 4.2.1 now が 0 未満ならば、 now をMIN値に設定
                        if (now < 0) {
                            now = 0;
                        }
                        // 4.3 レイアウトの ベース押さえ高さ値要素：ProgressBar を同値へ設定
                        pbar.setProgress(now);
                        // 表示値は調整値＋基準値
                        int calcValue = now+basePresser;
                        label.setText(formatParameterValue(presserParam, calcValue));
                        // 4.4 ElpdFile 型:ベース押さえ高さ へ 同値を設定
                        elpdFile.setHeight((short) calcValue);
                    } else {
                        Logger.debug(TAG, "presser MIN");
                    }

                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
                break;

            // 5 ベース押さえ高さを加算する
            case R.id.btnPlus2:

                try {
                    // 5.1 ラベルを取得
                    TextView label = (TextView) getView().findViewById(R.id.tvPresserValue);

                    // 5.2 プログレス値を取得
                    ProgressBar pbar = (ProgressBar) getView().findViewById(R.id.pbarPresser);
                    int now = pbar.getProgress();
                    // プログレス値が最大値未満の場合には加算を許可
                    if (now < maxPresser) {
                        // Example: maxPresser 100, step 5 and multiplier 5 from 90 give 115,
                        // clamped to 100 and stored as 100 + basePresser.
                        now += presserStep*addNumber;
                        // プログレスバーがMAXより大きい場合は位置をMAXとする
                        if (now > maxPresser) {
                            now = maxPresser;
                        }
                        // 5.3 レイアウトの ベース押さえ高さ値要素：ProgressBar を同値へ設定
                        pbar.setProgress(now);
                        // 表示値は調整値＋基準値
                        int calcValue = now+basePresser;
                        label.setText(formatParameterValue(presserParam, calcValue));

                        // 5.4 ElpdFile 型:ベース押さえ高さ へ 同値を設定
                        elpdFile.setHeight((short) calcValue);

                    }  else {
                        Logger.debug(TAG, "presser MAX");
                    }
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Bar limits set by setupTensionControls and setupPresserControls: max is the range width,
     * step is the change per press before the multiplier, and base is the range low added back
     * when storing.
     */
    private int maxTension;
    private int tensionStep;
    private int baseTension;
    private int maxPresser;
    private int presserStep;
    private int basePresser;
    /**
     * Kept so adjustByButton can format the labels with the same parameter that set up the bar.
     */
    private SwitchParameter tensionParam;
    private SwitchParameter presserParam;

    /**
     * ベース押さえ高さコントロールの設定
     * @param view Fragmentとして表示されるView
     */
    private void setupPresserControls(View view) {
        // スイッチパラメータの取得
        SewingActivity activity = (SewingActivity) getActivity();
        SwitchGroup parent = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");
        // Same flow as setupTensionControls, using SP005 and the stored height; on a parse failure
        // the presser fields also fall back to 0 to 200 with step 1.
        SwitchParameter presser = parent.getParameter("SP005");
        presserParam = presser;

        // 標準値の単位表示
        TextView tvPresserStd = (TextView) view.findViewById(R.id.tvPresserStd);
        tvPresserStd.setText(getString(R.string.L0015) + "(" + presser.getDefaultValue() + ")");

        // SG999SP005保持：ベース押さえ高さ
        // ProgressBar:ベース押さえ高さの調整値
        ProgressBar pbarPresser = (ProgressBar) view.findViewById(R.id.pbarPresser);
        try {
            presserStep = Integer.parseInt(presser.getStep());
            basePresser = Integer.parseInt(presser.getRangeLow());
            maxPresser  = Integer.parseInt(presser.getRangeHigh()) - basePresser;
        } catch (NumberFormatException exception) {
            // パースに失敗した場合は既定値を使用
            Logger.logException(TAG, exception);
            maxPresser  = 200;
            presserStep = 1;
            basePresser = 0;
        }

        pbarPresser.setMax(maxPresser);
        // With basePresser 10 and stored height 40 the bar starts at 30.
        int pb_num = ElpdFile.getInstance().getHeight() - basePresser;
        pbarPresser.setProgress(pb_num);

        // TextView:ベース押さえ高さの数値
        TextView tvPresser = (TextView) view.findViewById(R.id.tvPresserValue);

        // 値種別が0の場合は値をそのまま表示、それ以外は刻み幅を掛けて表示
        if(presser.getDataType() == 0){
            tvPresser.setText(String.valueOf(ElpdFile.getInstance().getHeight()));
        } else {
            // 刻み幅の小数点以下の桁数で表示する
            double step = Double.parseDouble(presser.getStep());
            // Example: step "0.1" and height 25 give 2.5, shown with one decimal as "2.5".
            double value = ElpdFile.getInstance().getHeight() * step;
            int scale = decimalScale(step);
            double result = roundHalfUp(value, scale);
            tvPresser.setText(String.format(ByteCodec.US_LOCALE, "%." + scale + "f", result));
        }


    }

    /**
     * 送り量コントロールの設定
     * @param view Fragmentとして表示されるView
     */
    private void setupPitchDisplay(View view) {
        // スイッチパラメータの取得
        SewingActivity activity = (SewingActivity) getActivity();
        // Pitch (SP003) is only displayed here; it is not kept in a field, and adjustByButton has
        // no case for it.
        SwitchGroup parent = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");
        SwitchParameter pitch = parent.getParameter("SP003");


        TextView tvPitchValue = (TextView) view.findViewById(R.id.tvPitchValue);
        TextView tvPitchCustom = (TextView) view.findViewById(R.id.tvPitchCustom);

        // A stored width of 1000 or more hides the number, shows the custom text and disables the
        // pitch layout, so taps on it no longer trigger its click listener.
        if (ElpdFile.getInstance().getWidth() >= 1000) {
            tvPitchValue.setVisibility(View.INVISIBLE);
            tvPitchCustom.setVisibility(View.VISIBLE);

            RelativeLayout rlBtnPitch = (RelativeLayout) view.findViewById(R.id.rlBtnPitch);
            rlBtnPitch.setEnabled(false);
        } else {
            // 送り量表示箇所
            // 刻み幅の小数点以下の桁数で表示する
            double step = Double.parseDouble(pitch.getStep());
            // Unlike tension and presser, no data type is checked here: the width is always scaled
            // by the step, so step 0.1 and width 25 give "2.5".
            double value = ElpdFile.getInstance().getWidth() * step;
            int scale = decimalScale(step);
            double result = roundHalfUp(value, scale);
            tvPitchValue.setText(String.format(ByteCodec.US_LOCALE, "%." + scale + "f", result));
            tvPitchValue.setVisibility(View.VISIBLE);

        }
     }

    // 調整項目の設定
    private void setupAdjustmentDisplays(View view) {
        // Fills three read-only summaries from the SG999 group: the left uses SP048 text and
        // image, the middle uses SP050 and the right uses SP049.
        SewingActivity activity = (SewingActivity) getActivity();
        SwitchGroup parent = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");

        // 最初のタブ（左）の設定
        SwitchParameter switch48 = parent.getParameter("SP048");

        ImageView iv = (ImageView)view.findViewById(R.id.ivAjustment1);
        TextView tv = (TextView)view.findViewById(R.id.tvAdjustment1);

        // 改行以降の文字列を削除
        String name = "";

        // The wedge value becomes one index through ByteCodec.compactIndex, and that index picks
        // both the string name and the image name from SP048.
        int indexId = ByteCodec.compactIndex(ElpdFile.getInstance().getWedge());
        int id = activity.getResources().getIdentifier(switch48.getSelectString(indexId), "string", activity.getPackageName());
        // getIdentifier returns 0 when no string resource has that name, and the label then stays
        // empty.
        if (id != 0) {
            name = activity.getString(id);
            int index = name.indexOf("\n");
            if (index != -1)	name = name.substring(0, index);
        }
        tv.setText(name);

        int resId = activity.getResources().getIdentifier((switch48.getSelectImage(indexId)), "mipmap", activity.getPackageName());
        iv.setImageResource(resId);

        // 中央の設定
        SwitchParameter sp50 = parent.getParameter("SP050");
        TextView tv1 = (TextView) view.findViewById(R.id.tvAdjustment2);
        // The pleat value passes through ByteCodec.subtractFour before SP050's formatting rule is
        // applied.
        tv1.setText(formatParameterValue(sp50, ByteCodec.subtractFour(ElpdFile.getInstance().getPleat())));

        // 最後のタブ（右）の設定
        SwitchParameter sp49 = parent.getParameter("SP049");
        TextView tv2 = (TextView) view.findViewById(R.id.tvAdjustment3);
        // The tuck is formatted by SP049's rule, then a degree sign is appended.
        tv2.setText(formatParameterValue(sp49, ElpdFile.getInstance().getTuck()) + "°");


    }

    public SewingMultilayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SewingMultilayerFragmentListener, or attaching throws.
        if (context instanceof SewingMultilayerFragmentListener) {
            listener = (SewingMultilayerFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Filled from the "param1" and "param2" arguments in onCreate when arguments exist.
     */
    private String firstParam;
    private String secondParam;

    /**
     * A Button is not long-clickable by default, so Android still delivers this click on release,
     * even after a held repeat and after onTouch's ACTION_UP has stopped the timer. Each release
     * therefore adds one more single step and stamps the date a second time.
     */
    @Override
    public void onClick(View v) {
        // 前のボタンが押されていれば処理を止める
        if (pressedButton != 0) {
            stopRepeat();
        }
        pressedButton = v.getId();
        adjustByButton(1);
        // Cleared right after the single step, so the click leaves no button marked as held.
        pressedButton = 0;

        updateDateAndSewingInfo();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // ボタンを押した時の処理
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // 前のボタンが押されていれば処理を止める
            if (pressedButton != 0) {
                // Only one Timer runs at a time: a new press first cancels the previous one.
                stopRepeat();
            }

            // 押しっぱなしの場合、1秒後から150ミリ秒間隔で繰り返す
            int delay = 1000;
            int period = 150;
            repeatTimer = new Timer();
            // new Handler() binds to the looper of the calling thread, here the main thread that
            // delivers touch events, so posted runnables run where views may be changed.
            handler = new Handler();
            // Each press gets a fresh Timer with its own thread, since a cancelled Timer cannot be
            // scheduled again.
            repeatTimer.schedule(new RepeatTimerTask(this), delay, period);

            // Set after scheduling; the first tick is a second away, so the id is in place before
            // any tick can use it.
            pressedButton = v.getId();

            // ボタンを離した時の処理
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {

            // Only releasing the same button that started the repeat, or a cancel of its press (a
            // parent takes the gesture, the view goes), stops it and stamps the date.
            if (pressedButton == v.getId()) {
                // Stopping also resets pressedButton to 0, so the onClick that follows this UP
                // finds nothing to stop.
                stopRepeat();
                updateDateAndSewingInfo();
            }
        }

        // trueにするとONCLICKイベントが起こらないようにすることが出来る
        // caution:falseを返さないとonClickが呼ばれない
        return false;
    }

    private void stopRepeat() {
        // Cancelling the Timer stops further ticks, and clearing handler makes a tick already
        // inside RepeatTimerTask.run skip its post. pressedButton 0 makes any later adjustByButton
        // call a no-op.
        if (repeatTimer != null) {
            repeatTimer.cancel();
        }
        repeatTimer = null;
        handler = null;
        pressedButton = 0;
    }

    private void updateDateAndSewingInfo() {
        // Stamps the file with the current time and shows its date text through the activity;
        // called after each button change.
        ElpdFile.getInstance().setDate(Calendar.getInstance());
        SewingActivity activity = (SewingActivity) getActivity();
        String msg = ElpdFile.getInstance().getDateText();
        activity.showUpdateMessage(getView(), msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sewing_multilayer, container, false);

        SewingActivity activity = (SewingActivity) getActivity();

        // The memo is shown only when the file has one. Otherwise null is passed.
        if (ElpdFile.getInstance().hasMemo()) {
            activity.showTopMessage(view, ElpdFile.getInstance().getMemo());
        } else {
            activity.showTopMessage(view, null);
        }
        activity.showModelMessage(view, ElpdFile.getInstance().getModelInfo());
        activity.showUpdateMessage(view, ElpdFile.getInstance().getDateText());

        String text;
        // The three edit fields start with the file's part number, process and comment.
        text = ElpdFile.getInstance().getPartNumber();
        ((EditText) view.findViewById(R.id.etPartNumber)).setText(text);
        text = ElpdFile.getInstance().getProcess();
        ((EditText) view.findViewById(R.id.etProcess)).setText(text);
        text = ElpdFile.getInstance().getComment();
        ((EditText) view.findViewById(R.id.etPartComment)).setText(text);

        // メールアドレス入力用の文字盤を使用
        ((EditText) view.findViewById(R.id.etPartNumber)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ((EditText) view.findViewById(R.id.etProcess)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ((EditText) view.findViewById(R.id.etPartComment)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        ((RelativeLayout)view.findViewById(R.id.rlBtnAdjustment)).setOnClickListener(activity);
        ((RelativeLayout)view.findViewById(R.id.rlBtnPitch)).setOnClickListener(activity);
        ((RelativeLayout)view.findViewById(R.id.rlBtnPattern)).setOnClickListener(activity);
        ((RelativeLayout)view.findViewById(R.id.rlBtnStitchesMultilayer)).setOnClickListener(activity);
        ((RelativeLayout)view.findViewById(R.id.rlBtnOther)).setOnClickListener(activity);


        // 0.1 - ボタンにクリックイベントをセット
        Button minus1Btn = ((Button)view.findViewById(R.id.btnMinus1));
        // Each button gets both listeners: onTouch handles holding and returns false, so the click
        // still follows for the single step.
        minus1Btn.setOnClickListener(this);
        minus1Btn.setOnTouchListener(this);

        // 0.2 + ボタンにクリックイベントをセット
        Button plus1Btn = ((Button)view.findViewById(R.id.btnPlus1));
        plus1Btn.setOnClickListener(this);
        plus1Btn.setOnTouchListener(this);

        // 0.3 - ボタンにクリックイベントをセット
        Button minus2Btn = ((Button)view.findViewById(R.id.btnMinus2));
        minus2Btn.setOnClickListener(this);
        minus2Btn.setOnTouchListener(this);

        // 0.4 + ボタンにクリックイベントをセット
        Button plus2Btn = ((Button)view.findViewById(R.id.btnPlus2));
        plus2Btn.setOnClickListener(this);
        plus2Btn.setOnTouchListener(this);


        // Press state is reset so the freshly inflated view starts with no button held and no
        // timer or handler.
        repeatTimer = null;
        pressedButton = 0;
        handler = null;

        // The setup methods fill the bar and parameter fields that adjustByButton reads, so they
        // must run before the view is shown.
        setupTensionControls(view);

        setupPresserControls(view);

        setupPitchDisplay(view);

        setupAdjustmentDisplays(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference set in onAttach once the fragment is detached.
        listener = null;
    }

}
