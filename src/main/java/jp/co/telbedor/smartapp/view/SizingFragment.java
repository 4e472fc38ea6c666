/*
 * Builds the sewing sizing screen from the shared ElpdFile and the pattern named after the
 * activity's shape. It lets the user change thread tension and presser with four +/- buttons.
 * onCreateView fills the fields and must run first, because showThreadTension and showPresser set
 * the step, offset, maximum and parameter that adjustValue later reads. A tap applies one step
 * through onClick. Holding a button starts a Timer whose ticks post to a Handler, which calls
 * adjustValue(5) until release. The seven section buttons forward their clicks to SewingActivity.
 * Each tap and each release stores the new value in ElpdFile and stamps its date.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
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
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;
import jp.co.telbedor.smartapp.file.info.SwitchGroup;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;

public class SizingFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = SizingFragment.class.getSimpleName();

    private String mParam1;
    private String mParam2;
    /**
     * Host activity, set in onAttach and cleared in onDetach; the interface has no methods, so
     * nothing is called on it here.
     */
    private SizingFragmentListener listener;
    /**
     * Limits for the thread tension bar, taken from SP004: the maximum is rangeHigh minus
     * rangeLow, the offset is rangeLow and the step is the cut.
     */
    private int maxTension;
    private int tensionOffset;
    private int tensionStep;
    /**
     * The same three limits for the presser bar, taken from SP005.
     */
    private int maxPresser;
    private int presserOffset;
    private int presserStep;
    /**
     * Kept so adjustValue can format new values with each parameter's data type and cut.
     */
    private SwitchParameter tensionParam;
    private SwitchParameter presserParam;
    /**
     * Timer for a held button; a new one is made on each press and cancelled in stopRepeat.
     */
    private Timer repeatTimer = null;
    /**
     * Id of the button being adjusted, 0 for none; onTouch sets it for a hold and onClick for its
     * single step.
     */
    private int pressedButtonId = 0;
    /**
     * Package-private so SizingRepeatTask can post through it; while it is null, timer ticks post
     * nothing.
     */
    Handler repeatHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sewing_sizing, container, false);
        // The host is cast to SewingActivity, so this fragment works only inside that activity.
        SewingActivity activity = (SewingActivity) getActivity();

        // トップメッセージ
        if (ElpdFile.getInstance().hasMemo()) {
            activity.showTopMessage(view, ElpdFile.getInstance().getMemo());
        } else {
            activity.showTopMessage(view, null);
        }

        // モデルメッセージ
        activity.showModelMessage(view, ElpdFile.getInstance().getModelInfo());

        // 更新日メッセージ
        activity.showUpdateMessage(view, ElpdFile.getInstance().getDateText());

        // パートNo.
        String partNumber = ElpdFile.getInstance().getPartNumber();
        ((EditText) view.findViewById(R.id.etPartNumber)).setText(partNumber);

        // 工程
        String process = ElpdFile.getInstance().getProcess();
        ((EditText) view.findViewById(R.id.etProcess)).setText(process);

        // パートコメント
        String comment = ElpdFile.getInstance().getComment();
        ((EditText) view.findViewById(R.id.etPartComment)).setText(comment);

        ((EditText) view.findViewById(R.id.etPartNumber)).setInputType(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS + InputType.TYPE_CLASS_TEXT);
        ((EditText) view.findViewById(R.id.etProcess)).setInputType(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS + InputType.TYPE_CLASS_TEXT);
        ((EditText) view.findViewById(R.id.etPartComment)).setInputType(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS + InputType.TYPE_CLASS_TEXT);

        // 調整
        RelativeLayout btnAdjustment = (RelativeLayout) view.findViewById(R.id.rlBtnAdjustment);
        // The section buttons send their clicks to the activity; only the four +/- buttons below
        // are handled by this fragment.
        btnAdjustment.setOnClickListener(activity);

        // ピッチ
        RelativeLayout btnPitch = (RelativeLayout) view.findViewById(R.id.rlBtnPitch);
        btnPitch.setOnClickListener(activity);

        // パターン選択
        RelativeLayout btnPattern = (RelativeLayout) view.findViewById(R.id.rlBtnPattern);
        btnPattern.setOnClickListener(activity);

        // 送り始め
        RelativeLayout btnFeedBegin = (RelativeLayout) view.findViewById(R.id.rlBtnFeedBegin);
        btnFeedBegin.setOnClickListener(activity);

        // 送り終わり
        RelativeLayout btnFeedEnd = (RelativeLayout) view.findViewById(R.id.rlBtnFeedEnd);
        btnFeedEnd.setOnClickListener(activity);

        // その他
        RelativeLayout btnOther = (RelativeLayout) view.findViewById(R.id.rlBtnOther);
        btnOther.setOnClickListener(activity);

        // 針数
        RelativeLayout btnStitches = (RelativeLayout) view.findViewById(R.id.rlBtnStitches);
        btnStitches.setOnClickListener(activity);

        // -(縫い糸緊張表示部)
        Button btnMinus1 = (Button) view.findViewById(R.id.btnMinus1);
        // Each +/- button gets both listeners: onTouch starts and stops the repeat, and onClick
        // applies the single step. Because onTouch returns false, the button still handles the
        // touch and delivers its click after release.
        btnMinus1.setOnClickListener(this);
        btnMinus1.setOnTouchListener(this);

        // +(縫い糸緊張表示部)
        Button btnPlus1 = (Button) view.findViewById(R.id.btnPlus1);
        btnPlus1.setOnClickListener(this);
        btnPlus1.setOnTouchListener(this);

        // -(HL長表示部)
        Button btnMinus2 = (Button) view.findViewById(R.id.btnMinus2);
        btnMinus2.setOnClickListener(this);
        btnMinus2.setOnTouchListener(this);

        // +(HL長表示部)
        Button btnPlus2 = (Button) view.findViewById(R.id.btnPlus2);
        btnPlus2.setOnClickListener(this);
        btnPlus2.setOnTouchListener(this);

        //長押しでボタンを連続で押下する為、必要な変数の初期化
        repeatTimer = null;
        // Starts with no button held; with repeatHandler null, any tick from an earlier timer
        // posts nothing.
        pressedButtonId = 0;
        repeatHandler = null;

        //縫い糸緊張の表示
        showThreadTension(view);

        //押え圧(HL長)の表示
        showPresser(view);

        //ピッチの表示
        showPitch(view);

        //調整の表示
        showAdjustments(view);

        //針数の表示
        showStitches(view);

        return view;
    }

    //針数の表示
    private void showStitches(View view) {

        //アクティビティ取得
        SewingActivity activity = (SewingActivity) getActivity();
        //パターンファイル取得
        SwitchParameter stitchesParam = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).findParam("SP002");

        //表示項目の取得
        TextView tvStitchesValue = (TextView) view.findViewById(R.id.tvStitchesValue);
        Configuration config = getActivity().getApplicationContext().getResources().getConfiguration();
        Locale locale = config.locale;

        TextView tvStitches = (TextView) view.findViewById(R.id.tvStitchesTitle);
        //設定パケットの針数を針数設定として表示
        if( stitchesParam.getDataType() == 0) {
            // Data type 0 shows the stored count as is. Otherwise the count is multiplied by the
            // cut and shown with as many decimals as the cut has. Example: 12 with cut "0.1" gives
            // 1.2000000000000002, which is rounded to 1 place and shown as "1.2".
            tvStitchesValue.setText(String.valueOf(ElpdFile.getInstance().getStitches()));
        } else {
            double cutValue = Double.parseDouble(stitchesParam.getCut());
            double stitches = ElpdFile.getInstance().getStitches()*cutValue;
            int scale = scaleOf(cutValue);
            double decimalValue = roundTo(stitches, scale);
            tvStitchesValue.setText(String.format(ByteCodec.US_LOCALE, "%." + scale + "f", decimalValue));

        }
    }


    //指定桁数で四捨五入
    private double roundTo(double value, int scale) {
        // String.valueOf gives BigDecimal the double's short printed form, not its exact binary
        // value, so half-up rounding acts on the printed digits: 0.25 to 1 place gives 0.3.
        BigDecimal decimal = new BigDecimal(String.valueOf(value));
        decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
        double decimalValue = decimal.doubleValue();
        return decimalValue;
    }

    //小数点以下の桁数を取得
    private int scaleOf(double cutValue) {
        // Decimal places of the cut as printed: 0.1 gives 1 and 0.05 gives 2, while a whole cut
        // such as 1.0 still gives 1 because String.valueOf prints "1.0".
        BigDecimal decimal = new BigDecimal(String.valueOf(cutValue));
        int scale = decimal.scale();
        return scale;
    }

    //小数点位置を考慮して文字列化
    private String formatValue(SwitchParameter switchParameter, int value) {
        String msg;
        try {
            if (switchParameter.getDataType() == 0) {
                msg = String.valueOf(value);//このままの値
            } else {
                // Unlike the show methods, the scaled value is printed by String.valueOf with no
                // fixed decimals: 20 with cut 0.05 shows "1.0", not "1.00".
                double dcut = Double.parseDouble(switchParameter.getCut());
                double value2 = roundTo(value * dcut, scaleOf(dcut));
                msg = String.valueOf(value2);
            }
        } catch( NumberFormatException e ) {
            Logger.logException(TAG, e);
            // The exception is logged, then rethrown to the caller; adjustValue catches it, but
            // showAdjustments does not, so it leaves onCreateView.
            throw e;
        }
        return msg;
    }

    //最終更新日の更新
    private void updateDate()
    {
        //ELPDに現在のデータを設定
        ElpdFile.getInstance().setDate(Calendar.getInstance());
        //最終更新日メッセージを最新に更新
        SewingActivity activity = (SewingActivity) getActivity();
        String dateText = ElpdFile.getInstance().getDateText();
        // Uses getView(), so this must run while the fragment's view exists.
        activity.showUpdateMessage(getView(), dateText);
    }

    //縫い糸緊張/押え圧(HL長)の値を設定する
    void adjustValue(int setCount) {
        //ボタンが押されたID毎に処理
        ElpdFile elpdFile = ElpdFile.getInstance();
        // pressedButtonId selects the value; 0 or any other id changes nothing. setCount is 1 for
        // a click and 5 for each repeat tick. The bar holds value minus offset in 0..max, and
        // progress + offset is what gets saved, and shown through formatValue. Example: range
        // 10..50 with cut 2 gives max 40; from progress 38, one tick adds 10, clamps to 40 and
        // saves 50.
        switch (pressedButtonId) {
            case R.id.btnMinus1: { //-押され
                try {
                    //縫い糸緊張の表示を更新する
                    TextView tvThreadTensionValue = (TextView) getView().findViewById(R.id.tvThreadTensionValue);
                    ProgressBar progTension = (ProgressBar) getView().findViewById(R.id.pbarThreadTension);
                    int nProgress = progTension.getProgress();
                    // At 0 the minus button only logs, so nothing is redrawn or saved. Otherwise
                    // the step times setCount is subtracted and the result floored at 0.
                    if( nProgress > 0 ) {
                        nProgress -= tensionStep*setCount;
                        if( nProgress < 0 ) nProgress = 0;
                        // The bar keeps the offset-free value; the offset is added back only for
                        // the text and the saved pieces.
                        progTension.setProgress(nProgress);
                        nProgress += tensionOffset;
                        tvThreadTensionValue.setText(formatValue(tensionParam, nProgress));
                        //縫い糸緊張設定値を保存する
                        elpdFile.setPieces((byte) nProgress);
                    } else {
                        Logger.info(TAG, "tension MIN");
                    }
                } catch( Exception e ) {
                    Logger.logException(TAG, e);
                }
            }
            break;

            case R.id.btnPlus1: {  //+押され

                try {
                    //縫い糸緊張の表示を更新する
                    TextView tvThreadTensionValue = (TextView) getView().findViewById(R.id.tvThreadTensionValue);
                    ProgressBar progTension = (ProgressBar) getView().findViewById(R.id.pbarThreadTension);
                    int nProgress = progTension.getProgress();
                    // Mirrors the minus case: at maxTension nothing changes, otherwise the sum is
                    // capped at maxTension.
                    if( nProgress < maxTension ) {
                        nProgress += tensionStep * setCount;
                        if( nProgress > maxTension ) nProgress = maxTension;
                        progTension.setProgress(nProgress);
                        nProgress += tensionOffset;
                        tvThreadTensionValue.setText(formatValue(tensionParam, nProgress));
                        //縫い糸緊張設定値を保存する
                        elpdFile.setPieces((byte) nProgress);
                    } else {
                        Logger.info(TAG, "tension MAX");
                    }
                } catch( Exception e ) {
                    Logger.logException(TAG, e);
                }
            }
            break;
            case R.id.btnMinus2: { //-押され
                try {
                    //押え圧(HL長)の表示を更新する
                    TextView tvPresserValue = (TextView) getView().findViewById(R.id.tvPresserValue);
                    ProgressBar progPresser = (ProgressBar) getView().findViewById(R.id.pbarPresser);
                    int nProgress = progPresser.getProgress();
                    // Presser works like tension, using presserStep, presserOffset and maxPresser,
                    // and saves into height.
                    if( nProgress > 0 ) {
                        nProgress -= presserStep*setCount;
                        if (nProgress < 0) nProgress = 0;
                        progPresser.setProgress(nProgress);
                        nProgress += presserOffset;
                        tvPresserValue.setText(formatValue(presserParam, nProgress));
                        //押え圧(HL長)設定値を保存する
                        elpdFile.setHeight((short) nProgress);
                    } else {
                        Logger.info(TAG, "presser MIN");
                    }
                } catch( Exception e ) {
                    Logger.logException(TAG, e);
                }
            }
            break;

            case R.id.btnPlus2: {  //+押され
                try {
                    //押え圧(HL長)の表示を更新する
                    TextView tvPresserValue = (TextView) getView().findViewById(R.id.tvPresserValue);
                    ProgressBar progPresser = (ProgressBar) getView().findViewById(R.id.pbarPresser);
                    int nProgress = progPresser.getProgress();
                    if( nProgress < maxPresser ) {
                        nProgress += presserStep*setCount;
                        if( nProgress > maxPresser ) nProgress = maxPresser;
                        progPresser.setProgress(nProgress);
                        nProgress += presserOffset;
                        tvPresserValue.setText(formatValue(presserParam, nProgress));
                        //押え圧(HL長)設定値を保存する
                        elpdFile.setHeight((short) nProgress);
                    } else {
                        Logger.info(TAG, "presser MAX");
                    }
                } catch( Exception e ) {
                    Logger.logException(TAG, e);
                }
            }
            break;

            default:
                break;
        }
    }

    //ボタンを一定幅押しでの連続動作処理(Repeatのタイマーを止める)
    private void stopRepeat() {
        // Cancelling stops further ticks. With repeatHandler cleared, a tick already running posts
        // nothing. A runnable already posted still runs, but with the id at 0 adjustValue changes
        // nothing.
        if (repeatTimer != null) {
            repeatTimer.cancel();
        }
        repeatTimer = null;
        repeatHandler = null;
        pressedButtonId = 0;
    }

    @Override
    public void onClick(View v) {
        //ボタンを一定幅押しでの連続動作処理(Repeatのタイマーを止める)
        if (pressedButtonId != 0) {
            stopRepeat();
        }
        // The id is set only for this single adjustValue call and cleared at once, so no later
        // tick can act on it.
        pressedButtonId = v.getId();
        adjustValue(1);
        pressedButtonId = 0;

        //最終更新日の更新
        updateDate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // On press, any earlier repeat is stopped and a new Timer and Handler are made. The
        // Handler is created on the thread handling the touch, so runnables posted from the
        // timer's thread run there, where views may be changed.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            //ボタンを一定幅押しでの連続動作処理(Repeatのタイマーを止める)
            if (pressedButtonId != 0) {
                stopRepeat();
            }
            repeatTimer = new Timer();
            repeatHandler = new Handler();

            TimerTask task = new SizingRepeatTask(this);

            //タイマーを起動する(1秒後から150ms間隔)
            repeatTimer.schedule(task, 1000, 150);
            // Ticks start 1000 ms after the press and repeat every 150 ms, each moving 5 steps.
            // Holding for 2 s gives ticks at 1.0, 1.15 … 1.9 s: 7 ticks, 35 steps. Setting the id
            // after scheduling is harmless, since the first tick comes a second later.
            pressedButtonId = v.getId();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Only the button that started the hold ends it, on release or when its press is
            // cancelled (a parent takes the gesture, the view goes).
            if( pressedButtonId == v.getId() ) {
                //ボタンを一定幅押しでの連続動作処理(Repeatのタイマーを止める)
                stopRepeat();
                //最終更新日の更新
                updateDate();
            }
        }
        // Returning false lets the button go on handling the touch, so its pressed state and click
        // still work.
        return false;
    }

    //縫い糸緊張の表示
    private void showThreadTension(View view)
    {
        //縫い糸緊張の内容を取得
        SewingActivity activity = (SewingActivity) getActivity();
        //パターンファイル取得
        SwitchGroup switchGroup = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");
        SwitchParameter switchParameter = switchGroup.getParameter("SP004");
        tensionParam = switchParameter;

        //縫い糸緊張の開始値を表示
        TextView tvThreadTensionStd = view.findViewById(R.id.tvThreadTensionStd);
        // The parameter's default value is shown beside the L0015 label text.
        tvThreadTensionStd.setText(getString(R.string.L0015)+"("+switchParameter.getDefaultValue()+")");

        //SB縫い糸緊張値を表示
        ProgressBar progTension = view.findViewById(R.id.pbarThreadTension);
        // Integer.parseInt means a fractional cut such as "0.1" fails here. All three values then
        // fall back to 0..200 with step 1, even if the range itself was whole.
        try {
            tensionStep = Integer.parseInt(switchParameter.getCut());
            tensionOffset = Integer.parseInt(switchParameter.getRangeLow());
            maxTension = Integer.parseInt(switchParameter.getRangeHigh())- tensionOffset;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            maxTension = 200;
            tensionStep = 1;
            tensionOffset = 0;
        }
        progTension.setMax(maxTension);
        // The bar shows pieces minus the offset: stored 30 with rangeLow 10 sits at progress 20.
        progTension.setProgress(ElpdFile.getInstance().getPieces()-tensionOffset);

        //表示項目の取得
        TextView tvThreadTensionValue = view.findViewById(R.id.tvThreadTensionValue);

        //縫い糸緊張値を表示
        if( switchParameter.getDataType() == 0) {
            // Data type 0 prints pieces as stored; otherwise pieces times the cut with the cut's
            // decimals, so 30 with cut "0.5" shows "15.0".
            tvThreadTensionValue.setText(String.valueOf(ElpdFile.getInstance().getPieces()));
        } else {
            double cutValue = Double.parseDouble(switchParameter.getCut());
            double pieces = ElpdFile.getInstance().getPieces()*cutValue;
            int scale = scaleOf(cutValue);
            double decimalValue = roundTo(pieces, scale);
            tvThreadTensionValue.setText(String.format(ByteCodec.US_LOCALE, "%." + scale + "f", decimalValue));
        }
    }

    //押え圧(HL長)の表示
    private void showPresser(View view) {

        //アクティビティ取得
        SewingActivity activity = (SewingActivity) getActivity();
        //パターンファイル取得
        SwitchGroup switchGroup = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");
        // Same steps as showThreadTension, using SP005 and the stored height.
        SwitchParameter switchParameter = switchGroup.getParameter("SP005");
        presserParam = switchParameter;

        //押え圧(HL長)の開始値を表示
        TextView tvPresserStd = view.findViewById(R.id.tvPresserStd);
        tvPresserStd.setText(getString(R.string.L0015) + "(" + switchParameter.getDefaultValue() + ")");

        //押え圧(HL長)値を表示
        ProgressBar progPresser = view.findViewById(R.id.pbarPresser);
        try {
            presserStep = Integer.parseInt(switchParameter.getCut());
            presserOffset = Integer.parseInt(switchParameter.getRangeLow());
            maxPresser = Integer.parseInt(switchParameter.getRangeHigh())- presserOffset;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            maxPresser = 200;
            presserStep = 1;
            presserOffset = 0;
        }
        progPresser.setMax(maxPresser);
        // Height minus presserOffset gives the bar position, on the same scale that adjustValue
        // moves.
        progPresser.setProgress(ElpdFile.getInstance().getHeight()-presserOffset);

        //表示項目の取得
        TextView tvPresserValue = (TextView) view.findViewById(R.id.tvPresserValue);

        //押え圧(HL長)値を表示
        if( switchParameter.getDataType() == 0) {
            tvPresserValue.setText(String.valueOf(ElpdFile.getInstance().getHeight()));
        } else {
            double cutValue = Double.parseDouble(switchParameter.getCut());
            double height = ElpdFile.getInstance().getHeight()*cutValue;
            int scale = scaleOf(cutValue);
            double decimalValue = roundTo(height, scale);

            tvPresserValue.setText(String.format(ByteCodec.US_LOCALE, "%." + scale + "f", decimalValue));
        }

    }

    //ピッチの表示
    private void showPitch(View view) {
        //アクティビティ取得
        SewingActivity activity = (SewingActivity) getActivity();
        //パターンファイル取得
        SwitchGroup switchGroup = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");
        SwitchParameter switchParameter = switchGroup.getParameter("SP003");

        //表示項目の取得
        TextView tvPitchValue = view.findViewById(R.id.tvPitchValue);
        TextView tvPitchCustom = view.findViewById(R.id.tvPitchCustom);

        //1000以上の場合はカスタム表示とし、押下無効にする
        int nWidth = ElpdFile.getInstance().getWidth();
        // A width of 1000 or more hides the number, shows the custom label and disables the pitch
        // button, so pitch can't be opened from here.
        if( nWidth >= 1000 ) {
            tvPitchValue.setVisibility(View.INVISIBLE);
            tvPitchCustom.setVisibility(View.VISIBLE);
            RelativeLayout rlBtnPitch = (RelativeLayout) view.findViewById(R.id.rlBtnPitch);
            rlBtnPitch.setEnabled(false);
        } else {
            // Otherwise shows width times the cut with the cut's decimals: width 25 and cut "0.1"
            // show "2.5".
            double cutValue = Double.parseDouble(switchParameter.getCut());
            double wValueD = ElpdFile.getInstance().getWidth() * cutValue;

            //小数点位置対策
            int scale = scaleOf(cutValue);
            double decimalValue = roundTo(wValueD, scale);
            String wValueS = String.format(ByteCodec.US_LOCALE, "%." + scale + "f", decimalValue);
            tvPitchValue.setText(wValueS);
            tvPitchValue.setVisibility(View.VISIBLE);
        }
    }

    //調整の表示
    private void showAdjustments(View view)
    {
        //調整項目の取得
        SewingActivity activity = (SewingActivity) getActivity();
        //パターンファイル取得
        SwitchGroup switchGroup = SewingPatternManager.getInstance().getPatternByName(String.valueOf(activity.shape)).getGroup("SG999");
        // All three rows use group SG999: SP048 picks a text and an image by index, while SP050
        // and SP049 format numbers.
        SwitchParameter switchParameter;

        //調整1
        switchParameter = switchGroup.getParameter("SP048");
        {
            ImageView ivAjustment1 = (ImageView) view.findViewById(R.id.ivAjustment1);
            TextView tvAdjustment1 = (TextView) view.findViewById(R.id.tvAdjustment1);

            // compactIndex turns the stored wedge into the single index used to choose both the
            // string and the image below.
            int wedge = ByteCodec.compactIndex(ElpdFile.getInstance().getWedge());

            //対画面文字列 調整1
            String strAdjustment = "";
            String selectString = switchParameter.getSelectString(wedge);
            int resId = activity.getResources().getIdentifier(
                    selectString, "string", activity.getPackageName());

            // A missing string resource (id 0) leaves the row text empty.
            if (resId != 0) {
                strAdjustment = activity.getString(resId);
                int posCR = strAdjustment.indexOf("\n");
                if (posCR != -1) {//改行コードがある場合改行より前まで表示
                    strAdjustment = strAdjustment.substring(0, posCR);
                }
            }
            tvAdjustment1.setText(strAdjustment);

            //画像の取得
            String selectImage = switchParameter.getSelectImage(wedge);
            // The image name is looked up among mipmap resources using the same index as the text.
            int resImage = activity.getResources().getIdentifier(
                    selectImage, "mipmap", activity.getPackageName());
            ivAjustment1.setImageResource(resImage);


        }

        //表示項目の取得
        TextView tvAdjustment2 = view.findViewById(R.id.tvAdjustment2);
        switchParameter = switchGroup.getParameter("SP050");
        //調整2
        {
            // Pleat passes through ByteCodec.subtractFour before formatting with SP050.
            int pleat = ElpdFile.getInstance().getPleat();
            //対画面文字列 調整2
            pleat = ByteCodec.subtractFour(pleat);
            String item;
            item = formatValue(switchParameter, pleat);//小数点位置修正

            tvAdjustment2.setText(item);
        }

        //調整3
        switchParameter = switchGroup.getParameter("SP049");
        TextView tvAdjustment3 = view.findViewById(R.id.tvAdjustment3);
        {
            // Tuck is formatted with SP049 as it is, and shown with a degree sign.
            int tuck = ElpdFile.getInstance().getTuck();
            String item;
            item = formatValue(switchParameter, tuck);//小数点位置修正

            tvAdjustment3.setText(item + "°");
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SizingFragmentListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof SizingFragmentListener) {
            listener = (SizingFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are optional; without a Bundle they stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment leaves its activity.
        listener = null;
    }

}
