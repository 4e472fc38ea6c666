/*
 * Screen that adjusts three values of the shared ElpdFile for one group of a sewing pattern: pleat
 * sized by parameter SP050, tuck sized by SP049, and wedge chosen from a list built from SP048.
 * onCreate reads the shape and group names from the intent, sizes the two progress bars from each
 * parameter's range and cut, and records the starting values. Plus and minus buttons step a bar
 * once per click, or repeatedly while held, and write each new value to ElpdFile. onBackPressed
 * writes the shown values back and returns them as extras with RESULT_OK only when one of them
 * differs from its starting value.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class AdjustmentActivity extends BaseActivity implements View.OnTouchListener, AdapterView.OnItemClickListener {
    private static final String TAG = AdjustmentActivity.class.getSimpleName();

    /**
     * Set from the intent in onCreate and used to fetch the shape's group from
     * SewingPatternManager.
     */
    private String shapeName, groupName, paramName;
    private SwitchGroup shapeGroup;

    /**
     * Starting values in the form onBackPressed compares against; they stay -1 until onCreate
     * records them.
     */
    private byte initialHeight = -1;
    private byte initialTiming = -1;
    private byte initialTrajectory = -1;

    private ListView paramList;
    private TrajectoryAdapter adapter;
    private static final int[][] heightBarIds = {
        {R.id.vFeedHeightBarBox1,
        R.id.vFeedHeightBarBox2,
        R.id.vFeedHeightBarBox3,
        R.id.vFeedHeightBarBox4,
        R.id.vFeedHeightBarBox5},
        {R.id.tvFeedHeightBarBox1,
        R.id.tvFeedHeightBarBox2,
        R.id.tvFeedHeightBarBox3,
        R.id.tvFeedHeightBarBox4,
        R.id.tvFeedHeightBarBox5}
    };
    private static final int[][] timingBarIds = {
        {R.id.vFeedTimingBarBox1,
        R.id.vFeedTimingBarBox2,
        R.id.vFeedTimingBarBox3,
        R.id.vFeedTimingBarBox4,
        R.id.vFeedTimingBarBox5},
        {R.id.tvFeedTimingBarBox1,
        R.id.tvFeedTimingBarBox2,
        R.id.tvFeedTimingBarBox3,
        R.id.tvFeedTimingBarBox4,
        R.id.tvFeedTimingBarBox5}
    };

    /**
     * Rounds the double's decimal text rather than its binary value, so roundTo(2.675, 2) gives
     * 2.68 with HALF_UP.
     */
    private double roundTo(double value, int digits) {
        return (new BigDecimal(String.valueOf(value))).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Counts the digits after the point in the double's text form, so 0.25 gives 2 and 1.0 gives
     * 1; it is used to round results to the precision of a parameter's cut.
     */
    private int decimalScale(double value) {
        BigDecimal decimal = new BigDecimal(String.valueOf(value));
        return decimal.scale();
    }

    private int heightHint = -1;
    private int timingHint = -1;

    /**
     * Acts on the button held in pressedId and does nothing when it is 0. It moves the matching
     * bar by cut times step, clamps the result to 0..max, shows bar plus base and writes that to
     * ElpdFile. For example, with base 10, max 20, cut 3 and the bar at 19, plus gives 22, which
     * is clamped to 20, then shown and stored as 30. A bar already at its limit only logs. onClick
     * passes step 1.
     */
    final void applyStep(int step){

        ElpdFile elpd = ElpdFile.getInstance();
        switch(pressedId){
        case R.id.btnPlus5:
            try {
                TextView tvFeedTimingValue = (TextView)findViewById(R.id.tvFeedTimingValue);
                ProgressBar pTiming = (ProgressBar)findViewById(R.id.pbarFeedTiming);
                int cur = pTiming.getProgress();

                if(cur < maxTiming){
                    cur += timingStep * step;
                    if(cur > maxTiming)cur = maxTiming;
                    pTiming.setProgress(cur);

                    cur += baseTiming;
                    tvFeedTimingValue.setText(String.valueOf(cur));
                    elpd.setTuck((byte)cur);
                }else{
                    Logger.info(TAG, "presser MAX");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;
        case R.id.btnMinus5:
            try {
                TextView tvFeedTimingValue = (TextView)findViewById(R.id.tvFeedTimingValue);
                ProgressBar pTiming = (ProgressBar)findViewById(R.id.pbarFeedTiming);
                int cur = pTiming.getProgress();

                if(cur > 0){
                    cur -= timingStep * step;
                    if(cur < 0)cur = 0;
                    pTiming.setProgress(cur);

                    cur += baseTiming;
                    tvFeedTimingValue.setText(String.valueOf(cur));
                    elpd.setTuck((byte)cur);
                }else{
                    Logger.info(TAG, "presser MIN");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;
        case R.id.btnPlus6:
            try {
                TextView tvFeedHeightValue = (TextView)findViewById(R.id.tvFeedHeightValue);
                ProgressBar pHeight = (ProgressBar)findViewById(R.id.pbarFeedHeight);
                int cur = pHeight.getProgress();

                if(cur < maxHeight){
                    cur += heightStep * step;
                    if(cur > maxHeight)cur = maxHeight;
                    pHeight.setProgress(cur);

                    cur += baseHeight;
                    tvFeedHeightValue.setText(String.valueOf(cur));
                    // The height goes through ByteCodec.addFour before it is stored, while
                    // updateHeightView reads it back through ByteCodec.subtractFour.
                    elpd.setPleat((byte)ByteCodec.addFour(cur));
                }else{
                    Logger.info(TAG, "presser MAX");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;
        case R.id.btnMinus6:
            try {
                TextView tvFeedHeightValue = (TextView)findViewById(R.id.tvFeedHeightValue);
                ProgressBar pHeight = (ProgressBar)findViewById(R.id.pbarFeedHeight);
                int cur = pHeight.getProgress();

                if(cur > 0){
                    cur -= heightStep * step;
                    if(cur < 0)cur = 0;
                    pHeight.setProgress(cur);

                    cur += baseHeight;
                    tvFeedHeightValue.setText(String.valueOf(cur));
                    elpd.setPleat((byte)ByteCodec.addFour(cur));
                }else{
                    Logger.info(TAG, "presser MIN");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;
        }
    }

    private int maxHeight;
    private int baseHeight;
    private int heightStep;

    /**
     * Sizes the height bar from SP050. The cut is the step, and the range low and high, each
     * passed through ByteCodec.subtractFour, give base = low and max = high - low. For example, if
     * those yield 5 and 25, the bar spans 0..20, and a stored pleat whose subtractFour value is 12
     * shows progress 7. A non-integer cut or range, such as a cut of "0.5", falls back to max 200,
     * step 1 and base 0.
     */
    private void updateHeightView(){
        SwitchParameter wsPleat = shapeGroup.getParameter("SP050");

        TextView tvFeedHeightStd = (TextView)findViewById(R.id.tvFeedHeightStd);
        tvFeedHeightStd.setText(getString(R.string.L0015) + "(" + ByteCodec.subtractFour(Integer.parseInt(wsPleat.getDefaultValue())) + ")");

        ProgressBar pHeight = (ProgressBar)findViewById(R.id.pbarFeedHeight);
        try {
            heightStep = Integer.parseInt(wsPleat.getCut());
            int min = Integer.parseInt(wsPleat.getRangeLow());
            min = ByteCodec.subtractFour(min);
            baseHeight = min;

            int max = Integer.parseInt(wsPleat.getRangeHigh());
            max = ByteCodec.subtractFour(max);
            max -= min;
            maxHeight = max;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            maxHeight = 200;
            heightStep = 1;
            baseHeight = 0;
        }
        pHeight.setMax(maxHeight);

        int curHeight = ElpdFile.getInstance().getPleat();
        curHeight = ByteCodec.subtractFour(curHeight);
        curHeight = curHeight - baseHeight;
        pHeight.setProgress(curHeight);

        TextView tvFeedHeightValue = (TextView)findViewById(R.id.tvFeedHeightValue);
        // Data type 0 shows the value through subtractFour; other types show it times the cut, the
        // form onBackPressed divides back.
        if(wsPleat.getDataType() ==  0){
            tvFeedHeightValue.setText(String.valueOf(ByteCodec.subtractFour(ElpdFile.getInstance().getPleat())));
        }else{
            double cut = Double.parseDouble(wsPleat.getCut());
            tvFeedHeightValue.setText(String.valueOf(roundTo(ElpdFile.getInstance().getPleat() * cut, decimalScale(cut))));
        }
    }

    private int maxTiming;
    private int timingStep;
    private int baseTiming;

    /**
     * Sizes the timing bar from SP049 in the same way but without ByteCodec: a range of 0..10 with
     * tuck 4 gives max 10 and progress 4. The value text is set only for data type 0; other types
     * keep whatever the view already shows.
     */
    private void updateTimingView(){
        SwitchParameter wsTuck = shapeGroup.getParameter("SP049");

        TextView tvFeedTimingStd = (TextView)findViewById(R.id.tvFeedTimingStd);
        tvFeedTimingStd.setText(getString(R.string.L0015) + "(" + wsTuck.getDefaultValue() + ")");

        ProgressBar pTuck = (ProgressBar)findViewById(R.id.pbarFeedTiming);
        try {
            timingStep = Integer.parseInt(wsTuck.getCut());
            baseTiming = Integer.parseInt(wsTuck.getRangeLow());
            maxTiming = Integer.parseInt(wsTuck.getRangeHigh());
            maxTiming -= baseTiming;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            maxTiming = 200;
            timingStep = 1;
            baseTiming = 0;
        }
        pTuck.setMax(maxTiming);

        pTuck.setProgress(ElpdFile.getInstance().getTuck() - baseTiming);

        TextView tvFeedTimingValue = (TextView)findViewById(R.id.tvFeedTimingValue);
        if(wsTuck.getDataType() ==  0){
            tvFeedTimingValue.setText(String.valueOf(ElpdFile.getInstance().getTuck()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjustment);

        Intent intent = getIntent();
        shapeName = intent.getStringExtra("shape");
        groupName = intent.getStringExtra("group");
        paramName = intent.getStringExtra("param");

        // The shape must already be loaded in SewingPatternManager and must contain this group, as
        // neither lookup is checked; both update methods below read shapeGroup.
        shapeGroup = SewingPatternManager.getInstance().getPatternByName(shapeName).getGroup(groupName);

        setTitleIcon(R.mipmap.img102_04);
        setTitleIconVisibility(View.VISIBLE);
        setBackTitle(getString(R.string.L0016));

        // Each button gets both listeners: a click applies one step, and the touch listener starts
        // and stops the hold-to-repeat timer.
        Button btn = (Button) this.findViewById(R.id.btnMinus6);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);

        btn = (Button) this.findViewById(R.id.btnPlus6);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);

        btn = (Button) this.findViewById(R.id.btnMinus5);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);

        btn = (Button) this.findViewById(R.id.btnPlus5);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);

        updateHeightView();
        updateTimingView();

        paramList = (ListView)findViewById(R.id.lvFeedSelect);

        adapter = new TrajectoryAdapter(this);
        // SP048 supplies the list of choices shown by the adapter.
        trajectoryParams = SewingPatternManager.getInstance().getPatternByName(shapeName).getGroup(groupName).getParameter("SP048");
        adapter.setPattern(trajectoryParams);
        paramList.setAdapter(adapter);
        paramList.setOnItemClickListener(this);

        // Records the values in the form onBackPressed compares, so it can tell whether they changed.
        selectedIndex = ByteCodec.compactIndex(ElpdFile.getInstance().getWedge());
        initialTrajectory = (byte) selectedIndex;
        initialHeight = (byte) (shapeGroup.getParameter("SP050").getDataType() == 0
                ? ByteCodec.subtractFour(ElpdFile.getInstance().getPleat()) : ElpdFile.getInstance().getPleat());
        initialTiming = ElpdFile.getInstance().getTuck();

        // Checks the row for the current choice so it shows as selected.
        paramList.setItemChecked(selectedIndex, true);

    }

    private SwitchParameter trajectoryParams;
    private int selectedIndex = -1;

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Logger.info(TAG, "position:" + position);
        adapter.notifyDataSetChanged();

        selectedIndex = position;

        shapeGroup = SewingPatternManager.getInstance().getPatternByName(shapeName).getGroup(groupName);
        SwitchParameter p = shapeGroup.getParameter("SP050");
        if(p.getDataType() == 0){
            int heightValue = Integer.parseInt(p.getDefaultValue()) / Integer.parseInt(p.getCut());
            ElpdFile.getInstance().setPleat((byte)heightValue);
        }else{
            double cut = Double.parseDouble(p.getCut());
            double dval = Double.parseDouble(p.getDefaultValue());
            dval = dval * cut;
            int scale = decimalScale(cut);
            int heightValue = (int)roundTo(dval, scale);
            ElpdFile.getInstance().setPleat((byte) heightValue);
        }

        updateHeightView();
    }

    /**
     * Repeat state: pressedId is the view id of the button being acted on, or 0 when there is
     * none.
     */
    private Timer repeatTimer = null;
    private int pressedId = 0;


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            // A new press while another is repeating cancels the old timer first, so only one
            // timer runs.
            if(pressedId != 0){
                stopRepeat();
            }
            // The first repeat fires after 1000 ms and then every 150 ms on the Timer's own
            // thread. The Handler is created on the thread that delivers touch events, so it is
            // bound to that thread's looper, and pressedId is set well before that first run.
            repeatTimer = new Timer();
            repeatHandler = new Handler();
            repeatTimer.schedule(new AdjustmentRepeatTask(this), 1000, 150);
            pressedId = v.getId();
        }else if(event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL){
            // Releasing, or a cancel of the press (a parent takes the gesture, the screen closes),
            // stops the repeat only for the button that started it.
            if(pressedId == v.getId()) stopRepeat();
        }
        // Returning false lets the button's own handling continue, so its click listener still
        // fires on release.
        return false;
    }

    Handler repeatHandler = null;

    /**
     * Resetting pressedId to 0 makes any later applyStep call a no-op until a button is pressed
     * again.
     */
    private void stopRepeat(){
        if(repeatTimer != null) repeatTimer.cancel();
        repeatTimer = null;
        repeatHandler = null;
        pressedId = 0;

    }

    @Override
    public void onBackPressed(){
        boolean modified = false;

        Intent ret = new Intent();

        String val = ((TextView)findViewById(R.id.tvFeedHeightValue)).getText().toString();
        SwitchParameter wsPleat = shapeGroup.getParameter("SP050");
        // Data type 0: the text is parsed as a byte and stored through ByteCodec.addFour, while
        // the comparison uses the shown form that initialHeight was recorded in.
        if(wsPleat.getDataType() ==  0){
            ElpdFile.getInstance().setPleat((byte)ByteCodec.addFour(Byte.parseByte(val)));
            if(initialHeight != Byte.parseByte(val)){
                modified |=true;
            }
        }else{
            try {
                // Other types: the text is divided by the cut and rounded to the cut's scale
                // before the byte cast. For example, text 3.5 with a cut of 0.5 gives 7.0, stored
                // as 7; the cast keeps only the integer part.
                double fVal = Double.parseDouble(wsPleat.getCut());
                int scale = decimalScale(fVal);

                fVal = Double.parseDouble(val);
                fVal = fVal / Double.parseDouble(wsPleat.getCut());
                fVal = roundTo(fVal, scale);

                byte newHeight = (byte) fVal;
                ElpdFile.getInstance().setPleat(newHeight);
                if(newHeight != initialHeight){
                    modified |=true;
                }
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }
        ret.putExtra("height", val);

        val = ((TextView)findViewById(R.id.tvFeedTimingValue)).getText().toString();
        ElpdFile.getInstance().setTuck(Byte.parseByte(val));
        ret.putExtra("timing", val);
        if(initialTiming != Byte.parseByte(val)) modified |= true;

        // The selected row goes through ByteCodec.expandIndex when stored, while initialTrajectory
        // holds the compactIndex value, so both sides of the comparison are row indexes.
        ElpdFile.getInstance().setWedge((byte)ByteCodec.expandIndex(selectedIndex));
        val = String.valueOf(selectedIndex);
        ret.putExtra("trajectory", val);
        if(initialTrajectory != Byte.parseByte(val)) modified |= true;

        // Unchanged values return RESULT_CANCELED with no extras; any change stamps ElpdFile with
        // the current time and returns the extras with RESULT_OK.
        if(!modified){
            setResult(RESULT_CANCELED);
            finish();
        }else{
            Calendar c = Calendar.getInstance();
            ElpdFile.getInstance().setDate(c);
            setResult(RESULT_OK, ret);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if(pressedId != 0){
            stopRepeat();
        }
        pressedId = v.getId();
        applyStep(1);
        pressedId = 0;
    }
}
