/*
 * Shows and edits sewing values held in the ElpdFile singleton, within the limits of the SG999
 * parameters of the pattern named by the host's shape. onCreateView fills the fields and runs the
 * bind methods, which set the tension and presser base, step, max and parameter fields that
 * adjustValue later reads. A click on a minus or plus button moves one bar by one step. A held
 * button starts a Timer whose RepeatTask posts RepeatRunnable to handler, calling adjustValue(5)
 * while pressedButtonId names the held button, and release stops it and stamps the update date.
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

public class SewingFreeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = SewingFreeFragment.class.getSimpleName();

    /**
     * Host activity as its listener, held from onAttach until onDetach.
     */
    private SewingFreeFragmentListener mListener;
    private String mParam1;
    private String mParam2;

    /**
     * Non-null only between a press and stopRepeat; its RepeatTask drives the hold repeat.
     */
    private Timer timer=null;//タイマー
    /**
     * The tension bar works in offsets: base is the range low, max is high minus low, and step is
     * the parsed step. Example: low 10, high 60, step 2 gives base 10 and max 50, and a stored
     * value of 30 shows as progress 20.
     */
    private int tensionBase = 0;
    private int tensionMax;
    private int tensionStep;
    /**
     * Same offset scheme as the tension fields, for the presser bar and the value stored through
     * setHeight.
     */
    private int presserBase = 0;
    private int presserMax;
    private int presserStep;
    /**
     * Kept from the bind methods so adjustValue formats new values with the same data type and
     * step.
     */
    private SwitchParameter tensionParam;
    private SwitchParameter presserParam;
    /**
     * Id of the button adjustValue acts on; 0 means none, and adjustValue then does nothing.
     */
    private int pressedButtonId=0;
    /**
     * Package-private so RepeatTask can read it. It is null whenever no hold is running, and
     * RepeatTask then skips posting.
     */
    Handler handler=null;

    /**
     * 小数点 第xx位での 丸め
     *
     * @param val
     *            対象値
     * @param lPos
     *            有効桁(digit). 0 は 整数. +2 は 小数点第二位.
     */

    private double roundTo(double val, int lPos) {
        // Parsing String.valueOf(val) keeps the short decimal form: 2.675 rounded to 2 places
        // HALF_UP gives 2.68, where new BigDecimal(2.675) would hold 2.67499... and give 2.67.
        BigDecimal bigd = new BigDecimal(String.valueOf(val));
        bigd = bigd.setScale(lPos, RoundingMode.HALF_UP);
        return bigd.doubleValue();
    }

    private int decimalPlaces(double val) {
        // Counts the digits after the point of the short decimal form: 0.05 gives 2 and 0.1 gives
        // 1, while a whole double such as 2.0 prints as "2.0" and gives 1.
        BigDecimal bigd = new BigDecimal(String.valueOf(val));
        return bigd.scale();
    }

    private String formatValue(SwitchParameter swp, int num) {
        String value;
        try {
            // Data type 0 shows the raw integer; other types show num times the step, rounded to
            // the step's places. Example: step "0.05" and num 50 give 2.5 and the text "2.5", with
            // no padding zero, unlike the %.nf text of the bind methods ("2.50").
            if (swp.getDataType() != 0) {
                double pitch = Double.parseDouble(swp.getStep());
                double fval = num;
                fval = fval * pitch;
                int ndp = decimalPlaces(pitch);
                value = String.valueOf(roundTo(fval, ndp));
            } else {
                value = String.valueOf(num);
            }
        }  catch (NumberFormatException nfe) {
            Logger.logException(TAG, nfe);
            throw nfe;
        }
        return value;
    }

    private void refreshDisplay() {
        // Stamps the current time into ElpdFile and shows its date text through the host, which
        // must be a SewingActivity.
        Calendar cal = Calendar.getInstance();
        ElpdFile.getInstance().setDate(cal);
        SewingActivity a = (SewingActivity) getActivity();
        String date = ElpdFile.getInstance().getDateText();
        a.showUpdateMessage(this.getView(), date);
    }

    public SewingFreeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View view) {
        // A repeat still running is stopped first, so its timer does not keep firing after the
        // click.
        if (pressedButtonId != 0) {
            stopRepeat();
        }
        // Set only for this call so adjustValue picks the clicked button, then cleared. onTouch
        // returns false, so the button still reports clicks, and this single step is what a tap
        // adds.
        pressedButtonId=view.getId();
        adjustValue(1);
        pressedButtonId=0;
        refreshDisplay();
    }

    /**
     * Moves the bar of the recorded button by repeat steps. The bar holds the offset from the
     * parameter minimum, clamped to 0..max. ElpdFile gets offset plus base, and the text shows it
     * as formatValue does. Example:
     * base 10, step 2, progress 4, repeat 5 on minus gives progress 0 and value 10. With
     * pressedButtonId 0 nothing changes. Any exception is logged and not rethrown.
     */
    void adjustValue(int repeat)
    {
        // This is null before the view exists or after it is gone; findViewById then throws, and
        // the catch below only logs it.
        View parent = this.getView();
        ElpdFile e = ElpdFile.getInstance();

        try {
            switch (pressedButtonId) {
                case R.id.btnMinus1: {
                    TextView tvThread = (TextView) parent.findViewById(R.id
                            .tvThreadTensionValue);
                    ProgressBar pb = (ProgressBar) parent.findViewById(R.id.pbarThreadTension);
                    int nTmp = pb.getProgress();
                    // At offset 0 nothing moves and ElpdFile is not written; otherwise the bar
                    // drops by step times repeat, clamped at 0.
                    if (nTmp > 0) {
                        nTmp -= (tensionStep * repeat);
                        if (nTmp < 0) {
                            nTmp = 0;
                        }
                        pb.setProgress(nTmp);
                        nTmp += tensionBase;
                        // The text uses formatValue, not the %.nf form of bindTension, so its
                        // decimals can differ from the first display.
                        tvThread.setText(formatValue(tensionParam, nTmp));
                        e.setPieces((byte) nTmp);
                    } else {
                        Logger.info(TAG, "tension MIN");
                    }
                    break;
                }
                case R.id.btnPlus1: {
                    TextView tvThread = (TextView) parent.findViewById(R.id
                            .tvThreadTensionValue);
                    ProgressBar pb = (ProgressBar) parent.findViewById(R.id.pbarThreadTension);
                    int nTmp = pb.getProgress();
                    // Example: max 200, step 1, progress 198 and repeat 5 give 203, which is
                    // clamped to 200, and the stored value becomes base plus 200.
                    if (nTmp < tensionMax) {
                        nTmp += (tensionStep * repeat);
                        if(nTmp > tensionMax){
                            nTmp = tensionMax;
                        }
                        pb.setProgress(nTmp);
                        nTmp += tensionBase;
                        tvThread.setText(formatValue(tensionParam, nTmp));
                        e.setPieces((byte) nTmp);
                    } else {
                        Logger.info(TAG, "tension MAX");
                    }
                    break;
                }
                case R.id.btnMinus2: {
                    TextView tvPresser = (TextView) parent.findViewById(R.id
                            .tvPresserValue);
                    ProgressBar pb = (ProgressBar) parent.findViewById(R.id.pbarPresser);
                    int nTmp = pb.getProgress();
                    // The presser cases mirror the tension ones, writing through setHeight as a
                    // short instead of setPieces as a byte.
                    if (nTmp > 0) {
                        nTmp -= (presserStep * repeat);
                        if (nTmp < 0) {
                            nTmp = 0;
                        }
                        pb.setProgress(nTmp);
                        nTmp += presserBase;
                        tvPresser.setText(formatValue(presserParam, nTmp));
                        e.setHeight((short) nTmp);
                    } else {
                        Logger.info(TAG, "presser MIN");
                    }
                    break;
                }
                case R.id.btnPlus2: {
                    TextView tvPresser = (TextView) parent.findViewById(R.id
                            .tvPresserValue);
                    ProgressBar pb = (ProgressBar) parent.findViewById(R.id.pbarPresser);
                    int nTmp = pb.getProgress();
                    if (nTmp < presserMax) {
                        nTmp += (presserStep * repeat);
                        if(nTmp > presserMax){
                            nTmp = presserMax;
                        }
                        pb.setProgress(nTmp);
                        nTmp += presserBase;
                        tvPresser.setText(formatValue(presserParam, nTmp));
                        e.setHeight((short) nTmp);
                    } else {
                        Logger.info(TAG, "presser MAX");
                    }
                    break;
                }
                default:
                    break;
            }
        }catch(Exception e1){
            Logger.logException(TAG, e1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sewing_free,
                container, false);

        // The host must be a SewingActivity; the cast fails otherwise.
        SewingActivity a = (SewingActivity) getActivity();

        // Passes the memo only when ElpdFile has one, and null otherwise.
        if (ElpdFile.getInstance().hasMemo()) {
            a.showTopMessage(rootView, ElpdFile.getInstance().getMemo());
        } else {
            a.showTopMessage(rootView, null);
        }
        a.showModelMessage(rootView, ElpdFile.getInstance().getModelInfo());
        a.showUpdateMessage(rootView, ElpdFile.getInstance().getDateText());

        String pn = ElpdFile.getInstance().getPartNumber();
        EditText text = (EditText) rootView.findViewById(R.id.etPartNumber);
        text.setText(pn);

        String proces = ElpdFile.getInstance().getProcess();
        text = (EditText) rootView.findViewById(R.id.etProcess);
        text.setText(proces);

        String pc = ElpdFile.getInstance().getComment();
        text = (EditText) rootView.findViewById(R.id.etPartComment);
        text.setText(pc);

        ((EditText) rootView.findViewById(R.id.etPartNumber)).setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ((EditText) rootView.findViewById(R.id.etProcess)).setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ((EditText) rootView.findViewById(R.id.etPartComment)).setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // These areas report clicks to the host activity's onClick, not to this fragment.
        RelativeLayout baseLayout = (RelativeLayout) rootView.findViewById(R.id.rlBtnAdjustment);
        baseLayout.setOnClickListener(a);

        baseLayout = (RelativeLayout) rootView.findViewById(R.id.rlBtnPitch);
        baseLayout.setOnClickListener(a);

        // 縫い形状
        baseLayout = (RelativeLayout) rootView.findViewById(R.id.rlBtnPattern);
        baseLayout.setOnClickListener(a);

        // 部品送り/部品下降
        baseLayout = (RelativeLayout) rootView.findViewById(R.id.rlBtnFeedBegin);
        baseLayout.setOnClickListener(a);

        baseLayout = (RelativeLayout) rootView.findViewById(R.id.rlBtnFeedEnd);
        baseLayout.setOnClickListener(a);

        // OTHERS
        baseLayout = (RelativeLayout) rootView.findViewById(R.id.rlBtnOther);
        baseLayout.setOnClickListener(a);

        // Each button gets both listeners: clicks give one step, and touches drive the hold
        // repeat.
        Button btn1 = (Button) rootView.findViewById(R.id.btnMinus1);
        btn1.setOnClickListener(this);
        btn1.setOnTouchListener(this);

        btn1 = (Button) rootView.findViewById(R.id.btnPlus1);
        btn1.setOnClickListener(this);
        btn1.setOnTouchListener(this);

        btn1 = (Button) rootView.findViewById(R.id.btnMinus2);
        btn1.setOnClickListener(this);
        btn1.setOnTouchListener(this);

        btn1 = (Button) rootView.findViewById(R.id.btnPlus2);
        btn1.setOnClickListener(this);
        btn1.setOnTouchListener(this);

        // Clears hold state left from any earlier view of this fragment.
        timer = null;
        pressedButtonId = 0;
        handler = null;

        // bindTension and bindPresser must run here, before any click, because they set the base,
        // step, max and parameter fields that adjustValue reads.
        bindTension(rootView);
        bindPresser(rootView);
        bindPitch(rootView);
        bindAdjustments(rootView);

        return rootView;
    }

    private void bindTension(View rootView) {
        TextView tv;
        ProgressBar pb;
        SewingActivity a = (SewingActivity)getActivity();
        // Each bind looks up the pattern named by the host's shape, then group SG999; tension uses
        // parameter SP004.
        SwitchParameter param = SewingPatternManager.getInstance()
                .getPatternByName(String.valueOf(a.shape))
                .getGroup("SG999" )
                .getParameter("SP004");
        tensionParam = param;

        tv = (TextView) rootView.findViewById(R.id.tvThreadTensionStd);
        // The label is string L0015 followed by the default value in parentheses.
        String s = getString(R.string.L0015) + "(" + param.getDefaultValue() + ")";
        tv.setText(s);

        pb = (ProgressBar) rootView.findViewById(R.id.pbarThreadTension);
        try {
            // A step such as "0.1" fails Integer.parseInt, and all three then take the fallback of
            // step 1, base 0 and max 200, so the bar counts raw stored units.
            tensionStep = Integer.parseInt(param.getStep());
            tensionBase = Integer.parseInt(param.getRangeLow());
            tensionMax = Integer.parseInt(param.getRangeHigh()) - tensionBase;
        }catch(NumberFormatException nfe){
            Logger.logException(TAG, nfe);
            tensionStep = 1;
            tensionBase = 0;
            tensionMax = 200;
        }
        pb.setMax(tensionMax);
        // The stored value minus base gives the offset; ProgressBar clamps it into 0..max.
        pb.setProgress(ElpdFile.getInstance().getPieces() - tensionBase);

        TextView tvThread = (TextView)rootView.findViewById(R.id.tvThreadTensionValue);
        // Example for other data types: stored 50 with step "0.05" gives 2.5 at two places, and
        // the text "2.50".
        if (param.getDataType() == 0) {
            tvThread.setText(String.valueOf(ElpdFile.getInstance().getPieces()));
        } else {
            double pitch = Double.parseDouble(param.getStep());
            double fval = ElpdFile.getInstance().getPieces();
            fval = fval * pitch;
            int ndp = decimalPlaces(pitch);
            double dval = roundTo(fval, ndp);
            // Builds a format such as "%.2f", so the text always carries exactly the step's number
            // of decimals.
            s = "%." + ndp + "f" ;
            String szval = String.format(ByteCodec.US_LOCALE,s, dval);
            tvThread.setText(szval);
        }
    }

    /**
     * Same steps as bindTension, for parameter SP005 and the value from getHeight.
     */
    private void bindPresser(View rootView) {
        TextView tv;
        ProgressBar pb;
        SewingActivity a = (SewingActivity)getActivity();
        SwitchParameter param = SewingPatternManager.getInstance()
                .getPatternByName(String.valueOf(a.shape))
                .getGroup("SG999" )
                .getParameter("SP005");
        presserParam = param;

        tv = (TextView) rootView.findViewById(R.id.tvPresserStd);
        String s = getString(R.string.L0015) + "(" + param.getDefaultValue() + ")";
        tv.setText(s);

        pb = (ProgressBar) rootView.findViewById(R.id.pbarPresser);
        try {
            presserStep = Integer.parseInt(param.getStep());
            presserBase = Integer.parseInt(param.getRangeLow());
            presserMax = Integer.parseInt(param.getRangeHigh()) - presserBase;
        }catch(NumberFormatException nfe){
            Logger.logException(TAG, nfe);
            presserStep = 1;
            presserBase = 0;
            presserMax = 200;
        }
        pb.setMax(presserMax);
        pb.setProgress(ElpdFile.getInstance().getHeight() - presserBase);

        TextView tvPresser = (TextView)rootView.findViewById(R.id.tvPresserValue);
        if (param.getDataType() == 0) {
            tvPresser.setText(String.valueOf(ElpdFile.getInstance().getHeight()));
        } else {
            double pitch = Double.parseDouble(param.getStep());
            double fval = ElpdFile.getInstance().getHeight();
            fval = fval * pitch;
            int ndp = decimalPlaces(pitch);
            double dval = roundTo(fval, ndp);
            String szval = String.format(ByteCodec.US_LOCALE,"%." + ndp + "f" , dval);
            tvPresser.setText(szval);
        }
    }

    /**
     * Reads parameter SP003 of the same group for the stored width.
     */
    private void bindPitch(View rootView) {
        SewingActivity a = (SewingActivity)getActivity();
        SwitchParameter param = SewingPatternManager.getInstance()
                .getPatternByName(String.valueOf(a.shape))
                .getGroup("SG999" )
                .getParameter("SP003");
        TextView tvPitch = (TextView)rootView.findViewById(R.id.tvPitchValue);
        TextView tvCustomPitch = (TextView)rootView.findViewById(R.id.tvPitchCustom);

        // A width of 1000 or more shows the custom label and disables the pitch area; below that,
        // the text is width times the step, shown with the step's decimal places.
        if (ElpdFile.getInstance().getWidth() >= 1000) {
            tvPitch.setVisibility(View.INVISIBLE);
            tvCustomPitch.setVisibility(View.VISIBLE);
            RelativeLayout btLayout = (RelativeLayout) rootView.findViewById(R.id.rlBtnPitch);
            btLayout.setEnabled(false);
        } else {
            double pitch = Double.parseDouble(param.getStep());
            double fval = ElpdFile.getInstance().getWidth();
            fval = fval * pitch;
            int ndp = decimalPlaces(pitch);
            double dval = roundTo(fval, ndp);
            String szval = String.format(ByteCodec.US_LOCALE,"%." + ndp + "f" , dval);
            tvPitch.setText(szval);
            tvPitch.setVisibility(View.VISIBLE);
        }
    }

    private void bindAdjustments(View rootView) {
        SewingActivity a = (SewingActivity)getActivity();
        // All three adjustments come from group SG999 of the current pattern.
        SwitchGroup sg = SewingPatternManager.getInstance()
                .getPatternByName(String.valueOf(a.shape))
                .getGroup("SG999" );
        SwitchParameter param = sg.getParameter("SP048");
        ImageView iv = (ImageView)rootView.findViewById(R.id.ivAjustment1);
        TextView tv = (TextView)rootView.findViewById(R.id.tvAdjustment1);
        // The SP048 select string name for this index is looked up as a string resource. Id 0
        // means no such resource and an empty label; otherwise only the first line of the text is
        // shown.
        int wedge = ByteCodec.compactIndex(ElpdFile.getInstance().getWedge());
        int rid = a.getResources().getIdentifier(param.getSelectString(wedge)
                , "string", a.getPackageName());
        String value;
        if (rid == 0) {
            value = "";
        } else {
            value = a.getString(rid);
            int ps = value.indexOf("\n");
            if (ps != -1) {
                value = value.substring(0, ps);
            }
        }
        tv.setText(value);
        // The image name for the same index is looked up as a mipmap.
        String resname = param.getSelectImage(wedge);
        int drawableId = a.getResources().getIdentifier(resname, "mipmap", a.getPackageName());
        iv.setImageResource(drawableId);

        param = sg.getParameter("SP050");
        tv = (TextView)rootView.findViewById(R.id.tvAdjustment2);
        // SP050 formats the pleat value after ByteCodec.subtractFour; SP049 below formats the tuck
        // value and appends a degree sign.
        value = formatValue(
                param,
                ByteCodec.subtractFour(ElpdFile.getInstance().getPleat())
        );

        tv.setText(value);

        param = sg.getParameter("SP049");
        tv = (TextView)rootView.findViewById(R.id.tvAdjustment3);
        value = formatValue(param, ElpdFile.getInstance().getTuck()) + "\u00B0" ;

        tv.setText(value);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SewingFreeFragmentListener; other hosts fail at attach.
        if (context instanceof SewingFreeFragmentListener) {
            mListener = (SewingFreeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once detached.
        mListener = null;
    }

    private void stopRepeat() {
        // Cancel stops further RepeatTask runs. A RepeatRunnable already posted still runs, but
        // with pressedButtonId 0 adjustValue falls to its default case and changes nothing.
        if ( timer != null )
            timer.cancel();
        timer=null;
        handler=null;
        pressedButtonId=0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //ボタンを押した
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press while another hold is live stops the old one first, so only one timer runs.
            if ( pressedButtonId != 0 ) {
                stopRepeat();
            }
            // The handler is made on the touch thread, so posted ticks run there. The first tick
            // comes after 1000 ms, then one every 150 ms: a hold released just after 2.5 s gives
            // 11 ticks of five steps each, 55 steps.
            timer = new Timer();
            handler=new Handler();
            timer.schedule(new RepeatTask(this), 1000, 150);
            pressedButtonId=view.getId();
        }
        //ボタンを離した
        else if(event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Only the button that started the repeat ends it, and the date is refreshed once on
            // release, or when the press is cancelled (a parent takes the gesture, the view goes).
            if(pressedButtonId==view.getId()){
                stopRepeat();
                refreshDisplay();
            }
        }
        // Returning false leaves the button's own touch handling running, including its click.
        return false;
    }

}
