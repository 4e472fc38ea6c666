/*
 * Edits one sewing step: onCreate fills text fields, radio groups and progress bars from the
 * SettingValues passed in the intent, +/- buttons change pitch, speed, thread tension, presser and
 * feed height, and onBackPressed validates every entry, writes it back into the step and returns
 * it as the result. Ranges, units (cut), increments and data types come from parameters SP071 to
 * SP079 of group SG999 in pattern "4". Stored values become shown ones by multiplying by the cut
 * (speed is divided), and each read method inverts that. The set methods for tension, presser and
 * feed height also fill the min, max and step fields that the button and read methods depend on,
 * so they must run first. A held button repeats through a Timer and the pressedButtonId field
 * shared by onTouch, onClick and the two apply methods.
 */
package jp.co.telbedor.smartapp.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.SettingValues;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPattern;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

/**
 * Screen for editing the settings of one step.
 */
public class StepActivity extends BaseActivity implements View.OnTouchListener {

    private static final String TAG = StepActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance and loaded only once, in the first onCreate that
     * finds it null; every set and read method looks up its SG999 parameter here.
     */
    private static SewingPattern pattern = null;

    /**
     * Edited in place: validateInputs passes each read value to its setters, and this same object
     * is put into the result intent.
     */
    private SettingValues step = null;
    /**
     * Snapshot made in onCreate before any edit, compared in onBackPressed to decide whether
     * request 302 ends with RESULT_CANCELED.
     */
    private SettingValues originalStep = null;

    /**
     * 301 (the default) lets the user type the step number; 302 shows it fixed and read-only.
     */
    private int request;
    /**
     * Zero-based index of the step and shown plus one; for request 301 validateInputs replaces it
     * with readStepNo's result, which may be -1.
     */
    private int position;

    /**
     * Non-null only between a touch down and stopRepeat.
     */
    private Timer timer = null;
    /**
     * Id of the button being applied, 0 when none; adjustTensionOrPresser and applyPitchOrSpeed
     * switch on it, so it must be set before they are called.
     */
    private int pressedButtonId = 0;
    /**
     * Package-private and created on the thread that handles the touch down.
     */
    Handler handler = null;

    /**
     * The tension bar runs from 0 to tensionMax = high - low, and its progress is the value minus
     * tensionMin; tensionStep is the cut. All three are set by setThreadTension.
     */
    private int tensionMax;
    private int tensionMin;
    private int tensionStep;

    /**
     * Same layout as the tension fields, filled by setPresser.
     */
    private int presserMax;
    private int presserMin;
    private int presserStep;

    private int pendingId = -1;
    /**
     * Last validation dialog shown by onBackPressed.
     */
    private AlertDialog dialog;

    /**
     * Same layout as the tension fields but in shown units (stored minus 4), filled by
     * setFeedHeight.
     */
    private int feedHeightMax;
    private int feedHeightMin;
    private int feedHeightStep;

    /**
     * Feed height bar boxes: views in the first row, their labels in the second.
     */
    private static final int[][] feedHeightBarBoxIds = {
            {
                    R.id.vFeedHeightBarBox1,
                    R.id.vFeedHeightBarBox2,
                    R.id.vFeedHeightBarBox3,
                    R.id.vFeedHeightBarBox4,
                    R.id.vFeedHeightBarBox5,
            },
            {
                    R.id.tvFeedHeightBarBox1,
                    R.id.tvFeedHeightBarBox2,
                    R.id.tvFeedHeightBarBox3,
                    R.id.tvFeedHeightBarBox4,
                    R.id.tvFeedHeightBarBox5,
            }
    };

    /**
     * Each double goes through its shortest decimal string, so the sum is exact in decimal: 0.1 +
     * 0.2 gives 0.3 instead of 0.30000000000000004.
     */
    private double addValues(final double value1, final double value2) {

        final BigDecimal bv1 = new BigDecimal(Double.toString(value1));
        final BigDecimal bv2 = new BigDecimal(Double.toString(value2));
        return Double.parseDouble(bv1.add(bv2).toString());
    }

    /**
     * Rounds the decimal string form half up, so round(2.25, 1) gives 2.3 where rounding the
     * binary value could go either way.
     */
    private double round(double value, int scale) {

        return new BigDecimal(String.valueOf(value))
                .setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Counts the digits after the point in the double's string form. Whole numbers still give 1
     * because 10.0 prints as "10.0", and 0.05 gives 2. Values printed in exponent form differ:
     * 0.0001 prints as "1.0E-4" and gives 5.
     */
    private int scaleOf(double value) {

        return new BigDecimal(String.valueOf(value)).scale();
    }

    /**
     * Checks the radio button of the stop position.
     * 
     * @param stopPosition
     *            0: up, 1: down, 2: trimming, 3: continue
     */
    private void selectStopPosition(byte stopPosition) {

        // Codes outside 0 to 3 leave the group's check as it was.
        final RadioGroup rgStopPosition = (RadioGroup) findViewById(R.id.rgStopPosition);
        switch (stopPosition) {
        case 0:
            rgStopPosition.check(R.id.rbStopUp);
            break;

        case 1:
            rgStopPosition.check(R.id.rbStopDown);
            break;

        case 2:
            rgStopPosition.check(R.id.rbStopTrimming);
            break;

        case 3:
            rgStopPosition.check(R.id.rbStopContinue);
            break;
        }
    }

    /**
     * Raises the value of the field by the parameter's step, limited to its upper bound.
     * 
     * @param view
     * @param switchParam
     * @param count
     *            number of steps
     */
    private void increaseValue(final EditText view, final SwitchParameter switchParam,
            final int count) {

        // The text must parse as a number in the branch taken.
        final String value = view.getText().toString();
        String newValue = "";
        // Select 1 means decimal arithmetic through addValues. Otherwise the field text, step and
        // upper bound must be integer strings, or NumberFormatException reaches the caller.
        if (switchParam.getSelect() == 1) {
            // Example: field "1.2", step "0.1", count 3 gives about 1.5. The product
            // 0.30000000000000004 is added exactly and then formatted to the cut's scale below. In
            // this branch the field is compared with rangeHigh as it stands, not divided by the
            // cut.
            double dValue = addValues(Double.parseDouble(value),
                    Double.parseDouble(switchParam.getStep()) * count);
            double dUpper = Double.parseDouble(switchParam.getRangeHigh());
            // The number of decimals shown follows the cut: "0.1" gives "%.1f", and so does "1",
            // as scaleOf explains.
            int scale = scaleOf(Double.parseDouble(switchParam.getCut()));

            dValue = dValue > dUpper ? dUpper : dValue;
            // The locale is fixed, so the text does not follow the device's number format and
            // parses back here on the next press.
            newValue = String.format(ByteCodec.US_LOCALE, "%." + scale + "f", dValue);
        } else {
            // Example: field "40", step "5", count 2 gives 50 before the clamp.
            int iValue = Integer.parseInt(value) + Integer.parseInt(switchParam.getStep()) * count;
            // The range is in stored units, the field in shown ones (divided by the cut, as in
            // setSpeed): range "4000" with cut "100" holds the field at 40.
            int iUpper = Integer.parseInt(switchParam.getRangeHigh())
                    / Integer.parseInt(switchParam.getCut());
            // Integer division truncates, so a range "4050" with cut "100" also caps at 40.
            newValue = iValue <= iUpper ? String.valueOf(iValue) : String.valueOf(iUpper);
        }
        view.setText(newValue);
    }

    /**
     * Shows the number of stitches.
     */
    private void setStitches(short stitches) {

        // A missing SP071 only logs a warning and leaves the field as laid out; the read side
        // reports it again through readStitches.
        final EditText etStitches = (EditText) findViewById(R.id.etStitches);
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP071");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP071");
            return;
        }

        // The field length is the longer range string, e.g. high "999" and low "1" allow 3
        // characters.
        int maxDigit = Math.max(switchParam.getRangeHigh().length(), switchParam.getRangeLow()
                .length());
        int maxLength = maxDigit;
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        etStitches.setFilters(filters);

        // Data type 0 shows the stored count as is; otherwise it shows count times cut at the
        // cut's scale, e.g. 25 with cut 0.1 shows "2.5".
        if (switchParam.getDataType() == 0) {
            final String value = String.valueOf(stitches);
            etStitches.setText(value);
            etStitches.setSelection(value.length());
        } else {
            double dCut = Double.parseDouble(switchParam.getCut());
            final String value = String.valueOf(round(stitches * dCut, scaleOf(dCut)));
            etStitches.setText(value);
            etStitches.setSelection(value.length());
        }
    }

    /**
     * Subtraction counterpart of addValues, for the same reason: 0.3 - 0.1 gives 0.2 here, not
     * 0.19999999999999998.
     */
    private double subtractValues(final double value1, final double value2) {

        final BigDecimal bv1 = new BigDecimal(Double.toString(value1));
        final BigDecimal bv2 = new BigDecimal(Double.toString(value2));
        return Double.parseDouble(bv1.subtract(bv2).toString());
    }

    /**
     * Shows the presser height.
     */
    private void setPressHeight(byte pressHeight) {

        // Same pattern as setStitches, for SP077.
        final EditText etPressHeight = (EditText) findViewById(R.id.etPressHeight);
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP077");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP077");
            return;
        }

        int maxDigit = Math.max(switchParam.getRangeHigh().length(), switchParam.getRangeLow()
                .length());
        // Data type 0 shows the byte as Java reads it, signed, so the range is -128 to 127.
        if (switchParam.getDataType() == 0) {
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxDigit);
            etPressHeight.setFilters(filters);

            final String value = String.valueOf(pressHeight);
            etPressHeight.setText(value);
            etPressHeight.setSelection(value.length());
        } else {
            // Two characters more than the integer branch, for the decimal part.
            int maxLength = maxDigit + 2;
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            etPressHeight.setFilters(filters);

            double dCut = Double.parseDouble(switchParam.getCut());
            int scale = scaleOf(dCut);
            // The byte goes through ByteCodec.toUnsigned before being scaled by the cut and
            // rounded to its scale.
            final String value = String
                    .valueOf(round(ByteCodec.toUnsigned(pressHeight) * dCut, scale));
            etPressHeight.setText(value);
            etPressHeight.setSelection(value.length());
        }
    }

    /**
     * Lowers the value of the field by the parameter's step, limited to its lower bound.
     * 
     * @param view
     * @param switchParam
     * @param count
     *            number of steps
     */
    private void decreaseValue(final EditText view, final SwitchParameter switchParam,
            final int count) {

        final String value = view.getText().toString();
        String newValue = "";
        // Mirror of increaseValue: the decimal branch clamps to rangeLow as it stands, and the
        // integer branch to rangeLow / cut, truncated, so low "150" with cut "100" gives 1.
        if (switchParam.getSelect() == 1) {
            double dValue = subtractValues(Double.parseDouble(value),
                    Double.parseDouble(switchParam.getStep()) * count);
            double dLower = Double.parseDouble(switchParam.getRangeLow());
            int scale = scaleOf(Double.parseDouble(switchParam.getCut()));

            dValue = dValue < dLower ? dLower : dValue;
            newValue = String.format(ByteCodec.US_LOCALE, "%." + scale + "f", dValue);
        } else {
            int iValue = Integer.parseInt(value) - Integer.parseInt(switchParam.getStep()) * count;
            int iLower = Integer.parseInt(switchParam.getRangeLow())
                    / Integer.parseInt(switchParam.getCut());

            newValue = iValue >= iLower ? String.valueOf(iValue) : String.valueOf(iLower);
        }
        view.setText(newValue);
    }

    /**
     * Shows the pitch; values of 1000 and above cannot be edited.
     */
    private void setPitch(short pitch) {

        final EditText etPitch = (EditText) findViewById(R.id.etPitch);
        // A pitch of 1000 or more shows the fixed text C0023 and disables both pitch buttons;
        // validateInputs skips such a pitch, so the stored value is kept.
        if (pitch >= 1000) {
            etPitch.setText(getString(R.string.C0023));

            final Button btnMinus8 = (Button) findViewById(R.id.btnMinus8);
            btnMinus8.setEnabled(false);
            final Button btnPlus8 = (Button) findViewById(R.id.btnPlus8);
            btnPlus8.setEnabled(false);
            return;
        }

        // Reached only for pitches below 1000.
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP072");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP072");
            return;
        }

        int maxDigit = Math.max(switchParam.getRangeHigh().length(), switchParam.getRangeLow()
                .length());
        if (switchParam.getDataType() == 0) {
            int maxLength = maxDigit;
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            etPitch.setFilters(filters);

            final String value = String.valueOf(pitch);
            etPitch.setText(value);
            etPitch.setSelection(value.length());
        } else {
            int maxLength = maxDigit + 2;
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            etPitch.setFilters(filters);

            double dCut = Double.parseDouble(switchParam.getCut());
            int scale = scaleOf(dCut);

            // Formatting pads to exactly scale digits, so with a cut of 0.01 a pitch of 310 shows
            // "3.10", not "3.1".
            double round = round(pitch * dCut, scale);
            final String value = String.format(ByteCodec.US_LOCALE, "%." + scale + "f", round);
            etPitch.setText(value);
            etPitch.setSelection(value.length());
        }
    }

    /**
     * Checks the radio button of the one-shot setting.
     * 
     * @param oneshot
     *            0: off, 1: on
     */
    private void selectOneshot(byte oneshot) {

        // Codes other than 0 and 1 leave both unchecked, so readOneshot returns -1 unless the user
        // picks one.
        final RadioGroup rgOneshot = (RadioGroup) findViewById(R.id.rgOneshot);
        switch (oneshot) {
        case 0:
            rgOneshot.check(R.id.rbOneshotOff);
            break;

        case 1:
            rgOneshot.check(R.id.rbOneshotOn);
            break;
        }
    }

    /**
     * Shows the speed, divided by the parameter's unit.
     */
    private void setSpeed(short speed) {

        final EditText etSpeed = (EditText) findViewById(R.id.etSpeed);
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP079");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP079");
            return;
        }

        // Falls back to 10 when the cut is not a valid short.
        short inc = 10;
        try {
            inc = Short.parseShort(switchParam.getCut());
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
        }
        // Integer division drops the remainder: 3550 with cut "100" shows 35, and reading back
        // gives 3500.
        short showSpeed = (short) (speed / inc);

        // Only the digits left after the division are allowed: range "4000" with cut "100" gives 4
        // - 2 = 2 characters.
        int maxDigit = Math.max(switchParam.getRangeHigh().length(), switchParam.getRangeLow()
                .length()) - (switchParam.getCut().length() - 1);
        if (switchParam.getDataType() == 0) {
            int maxLength = maxDigit;
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            etSpeed.setFilters(filters);

            final String value = String.valueOf(showSpeed);
            etSpeed.setText(value);
            etSpeed.setSelection(value.length());
        } else {
            int maxLength = maxDigit + 2;
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            etSpeed.setFilters(filters);

            double dCut = Double.parseDouble(switchParam.getCut());
            int scale = scaleOf(dCut);
            final String value = String.valueOf(round(showSpeed * dCut, scale));
            etSpeed.setText(value);
            etSpeed.setSelection(value.length());
        }
    }

    /**
     * Shows the thread tension on its bar and label.
     * 
     * @param value
     */
    private void setThreadTension(int value) {

        // No null check here, unlike the text fields. The label shows the parameter's default in
        // parentheses after L0015.
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP073");
        final TextView tvThreadTensionStd = (TextView) findViewById(R.id.tvThreadTensionStd);
        tvThreadTensionStd.setText(getString(R.string.L0015) + "(" + switchParam.getDefaultValue()
                + ")");
        final ProgressBar pbarThreadTension = (ProgressBar) findViewById(R.id.pbarThreadTension);

        // Example: low "20", high "200", value 80 gives a bar max of 180 and a progress of 60. If
        // any of the three fails to parse, the bar falls back to 0 to 200 with step 1.
        try {
            tensionStep = Integer.parseInt(switchParam.getCut());
            tensionMin = Integer.parseInt(switchParam.getRangeLow());
            tensionMax = Integer.parseInt(switchParam.getRangeHigh()) - tensionMin;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            tensionMax = 200;
            tensionStep = 1;
            tensionMin = 0;
        }
        pbarThreadTension.setMax(tensionMax);
        pbarThreadTension.setProgress(value - tensionMin);

        final TextView tvThreadTension = (TextView) findViewById(R.id.tvThreadTensionValue);
        // Data type 0 shows the stored value; otherwise value times cut at the cut's scale.
        if (switchParam.getDataType() == 0) {
            tvThreadTension.setText(String.valueOf(value));
        } else {
            double dCut = Double.parseDouble(switchParam.getCut());
            int scale = scaleOf(dCut);
            tvThreadTension.setText(String.valueOf(round(value * dCut, scale)));
        }
    }

    /**
     * Shows the presser pressure on its bar and label.
     */
    private void setPresser(int value) {

        // Same layout as setThreadTension; the fallback here is 0 to 10 with step 1.
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP074");
        final TextView tvPresserStd = (TextView) findViewById(R.id.tvPresserStd);
        tvPresserStd.setText(getString(R.string.L0015) + "(" + switchParam.getDefaultValue() + ")");
        final ProgressBar pbarPresser = (ProgressBar) findViewById(R.id.pbarPresser);

        try {
            presserStep = Integer.parseInt(switchParam.getCut());
            presserMin = Integer.parseInt(switchParam.getRangeLow());
            presserMax = Integer.parseInt(switchParam.getRangeHigh()) - presserMin;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            presserMax = 10;
            presserStep = 1;
            presserMin = 0;
        }
        pbarPresser.setMax(presserMax);
        pbarPresser.setProgress(value - presserMin);

        final TextView tvPresser = (TextView) findViewById(R.id.tvPresserValue);

        if (switchParam.getDataType() == 0) {
            tvPresser.setText(String.valueOf(value));
        } else {
            double dCut = Double.parseDouble(switchParam.getCut());
            int scale = scaleOf(dCut);
            tvPresser.setText(String.valueOf(round(value * dCut, scale)));
        }
    }

    /**
     * Shows the feed height on its bar and label.
     */
    private void setFeedHeight(final int value) {

        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP075");
        final TextView tvFeedHeightStd2 = (TextView) findViewById(R.id.tvFeedHeightStd2);
        // The default is shown in shown units: a default of "6" appears as 2.
        tvFeedHeightStd2.setText(getString(R.string.L0015)
                + "("
                + feedHeightToDisplay(Integer.parseInt(switchParam.getDefaultValue()))
                + ")");
        final ProgressBar pbarFeedHeight2 = (ProgressBar) findViewById(R.id.pbarFeedHeight2);

        // Min and max are in shown units: low "4", high "12" give min 0 and a bar max of 8.
        try {
            feedHeightStep = Integer.parseInt(switchParam.getCut());
            feedHeightMin = feedHeightToDisplay(Integer.parseInt(switchParam.getRangeLow()));
            feedHeightMax = feedHeightToDisplay(Integer.parseInt(switchParam.getRangeHigh()))
                    - feedHeightMin;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            feedHeightMax = 200;
            feedHeightStep = 1;
            feedHeightMin = 0;
        }
        pbarFeedHeight2.setMax(feedHeightMax);
        // The bar offset uses shown units, so a stored 10 with min 0 sets progress 6.
        final int feedHeight2 = feedHeightToDisplay(value) - feedHeightMin;
        pbarFeedHeight2.setProgress(feedHeight2);

        final TextView tvFeedHeight = (TextView) findViewById(R.id.tvFeedHeightValue2);

        // Data type 0 shows stored minus 4; the other branch scales the stored value by the cut.
        if (switchParam.getDataType() == 0) {
            tvFeedHeight.setText(String.valueOf(feedHeightToDisplay(value)));
        } else {
            double dCut = Double.parseDouble(switchParam.getCut());
            tvFeedHeight.setText(String.valueOf(round(value * dCut, scaleOf(dCut))));
        }
    }

    /**
     * Stored to shown: 10 becomes 6. Used by setFeedHeight for the value, default and range.
     */
    private int feedHeightToDisplay(int value) {

        return value - 4;
    }

    /**
     * Inverse of feedHeightToDisplay, used by readFeedHeight: shown 6 becomes stored 10.
     */
    private int feedHeightFromDisplay(int value) {

        return value + 4;
    }

    /**
     * Shows the step number; it cannot be edited when the request is 302.
     */
    private void showStepNo() {

        // Request 302 shows a three-digit, zero-padded, unfocusable number (position 4 shows
        // "005"). Any other request shows up to two editable digits, read back by readStepNo.
        final EditText etStepNo = (EditText) findViewById(R.id.etStepNo);
        if (request == 302) {
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(3);
            etStepNo.setFilters(filters);

            etStepNo.setText(String.format(ByteCodec.US_LOCALE, "%03d", position + 1));
            etStepNo.setFocusable(false);
        } else {
            final InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(2);
            etStepNo.setFilters(filters);

            final String value = String.valueOf(position + 1);
            etStepNo.setText(value);
            etStepNo.setSelection(value.length());
        }
    }

    /**
     * Changes pitch or speed according to the pressed button.
     * 
     * @param repeatMode
     *            number of steps
     */
    final void applyPitchOrSpeed(int repeatMode) {

        // Only the four pitch and speed buttons act; an id of 0 or any other id does nothing. The
        // parameter is fetched again from pattern "4" on each call. Any exception is logged and
        // leaves the field unchanged, because the increase and decrease methods parse everything
        // before setText.
        switch (pressedButtonId) {
        case R.id.btnPlus8:
            try {
                final EditText etPitch = (EditText) findViewById(R.id.etPitch);
                final SewingPattern format = SewingPatternManager.getInstance().getPatternByName(
                        "4");
                final SwitchParameter switchParam = format.getGroup("SG999").getParameter("SP072");
                increaseValue(etPitch, switchParam, repeatMode);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        case R.id.btnMinus8:
            try {
                final EditText etPitch = (EditText) findViewById(R.id.etPitch);
                final SewingPattern format = SewingPatternManager.getInstance().getPatternByName(
                        "4");
                final SwitchParameter switchParam = format.getGroup("SG999").getParameter("SP072");
                decreaseValue(etPitch, switchParam, repeatMode);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        case R.id.btnPlus9:
            try {
                final EditText etSpeed = (EditText) findViewById(R.id.etSpeed);
                final SewingPattern format = SewingPatternManager.getInstance().getPatternByName(
                        "4");
                final SwitchParameter switchParam = format.getGroup("SG999").getParameter("SP079");

                increaseValue(etSpeed, switchParam, repeatMode);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        case R.id.btnMinus9:
            try {
                final EditText etSpeed = (EditText) findViewById(R.id.etSpeed);
                final SewingPattern format = SewingPatternManager.getInstance().getPatternByName(
                        "4");
                final SwitchParameter switchParam = format.getGroup("SG999").getParameter("SP079");

                decreaseValue(etSpeed, switchParam, repeatMode);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;
        }
    }

    /**
     * Reads the entered step number as a zero-based index; -1 if it is missing or out of range.
     */
    private int readStepNo() {

        // Reads back the number shown by showStepNo; validateInputs calls it only for request 301.
        final EditText etStepNo = (EditText) findViewById(R.id.etStepNo);
        final String strStepNo = etStepNo.getText().toString();
        if (TextUtils.isEmpty(strStepNo)) {
            return -1;
        }

        // A non-numeric entry throws NumberFormatException out of this method.
        int no = Integer.parseInt(strStepNo) - 1;
        // The typed number must be 1 to 20: "21" gives index 20 and is rejected, and "1" gives 0.
        if (no < 0 || no >= 20) {
            return -1;
        }

        // An index equal to the current number of steps is accepted, one past the last entry. With
        // 3 steps, "4" gives 3 and passes, and "5" gives 4 and is rejected.
        if (no > ElpdFile.getInstance().getSteps().size()) {
            return -1;
        }

        return no;
    }

    /**
     * Moves the thread tension, presser or feed height bar according to the pressed button.
     */
    final void adjustTensionOrPresser(int repeatMode) {

        // Called with the count 1 from onClick; any other count is multiplied by the bar's step.
        switch (pressedButtonId) {
        case R.id.btnMinus1:
            try {
                final ProgressBar pbarThreadTension = (ProgressBar) findViewById(R.id.pbarThreadTension);
                int progress = pbarThreadTension.getProgress();
                // Progress is clamped to 0..tensionMax, and at a bound only a debug line is
                // written. With tensionStep 5 and count 3, progress 12 goes to 0 rather than -3.
                // The label shows tensionMin + progress, the stored value, through setThreadTension.
                if (progress > 0) {
                    progress = progress - tensionStep * repeatMode;
                    progress = progress < 0 ? 0 : progress;
                    pbarThreadTension.setProgress(progress);
                    setThreadTension(tensionMin + progress);
                } else {
                    Logger.debug(TAG, "tension MIN");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        // Mirror of the minus case: with tensionStep 5, count 2, progress 175 and max 180,
        // progress becomes 185 and is clamped to 180.
        case R.id.btnPlus1:
            try {
                final ProgressBar pbarThreadTension = (ProgressBar) findViewById(R.id.pbarThreadTension);
                int progress = pbarThreadTension.getProgress();
                if (progress < tensionMax) {
                    progress = progress + tensionStep * repeatMode;
                    progress = progress > tensionMax ? tensionMax : progress;
                    pbarThreadTension.setProgress(progress);
                    setThreadTension(tensionMin + progress);
                } else {
                    Logger.debug(TAG, "tension MAX");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        // Same as the tension buttons, but with the presser fields and bar. setPresser refreshes
        // the label and parses the range again.
        case R.id.btnMinus2:
            try {
                final ProgressBar pbarPresser = (ProgressBar) findViewById(R.id.pbarPresser);
                int progress = pbarPresser.getProgress();
                if (progress > 0) {
                    progress = progress - presserStep * repeatMode;
                    progress = progress < 0 ? 0 : progress;
                    pbarPresser.setProgress(progress);
                    setPresser(presserMin + progress);
                } else {
                    Logger.debug(TAG, "presser MIN");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        case R.id.btnPlus2:
            try {
                final ProgressBar pbarPresser = (ProgressBar) findViewById(R.id.pbarPresser);
                int progress = pbarPresser.getProgress();
                if (progress < presserMax) {
                    progress = progress + presserStep * repeatMode;
                    progress = progress > presserMax ? presserMax : progress;
                    pbarPresser.setProgress(progress);
                    setPresser(presserMin + progress);
                } else {
                    Logger.debug(TAG, "presser MAX");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        // The feed height label is written directly as feedHeightMin + progress in shown units,
        // without setFeedHeight. readFeedHeight later parses this text, not the bar.
        case R.id.btnMinus7:
            try {
                final TextView tvFeedHeight = (TextView) findViewById(R.id.tvFeedHeightValue2);
                final ProgressBar pbarFeedHeight2 = (ProgressBar) findViewById(R.id.pbarFeedHeight2);
                int progress = pbarFeedHeight2.getProgress();
                if (progress > 0) {
                    progress = progress - feedHeightStep * repeatMode;
                    progress = progress < 0 ? 0 : progress;
                    pbarFeedHeight2.setProgress(progress);
                    tvFeedHeight.setText(String.valueOf(feedHeightMin + progress));
                } else {
                    Logger.debug(TAG, "presser MIN");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;

        case R.id.btnPlus7:
            try {
                final TextView tvFeedHeight = (TextView) findViewById(R.id.tvFeedHeightValue2);
                final ProgressBar pbarFeedHeight2 = (ProgressBar) findViewById(R.id.pbarFeedHeight2);
                int progress = pbarFeedHeight2.getProgress();
                if (progress < feedHeightMax) {
                    progress = progress + feedHeightStep * repeatMode;
                    progress = progress > feedHeightMax ? feedHeightMax : progress;
                    pbarFeedHeight2.setProgress(progress);
                    tvFeedHeight.setText(String.valueOf(feedHeightMin + progress));
                } else {
                    Logger.debug(TAG, "presser MAX");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            break;
        }

    }

    /**
     * Reads the entered number of stitches.
     * 
     * @return number of stitches, -1 if missing or invalid
     */
    private short readStitches() {

        // Returns -1 when SP071 is missing, the text is empty or the decimal parse fails;
        // validateInputs reports M0016 when setStitches rejects the result.
        final EditText etStitches = (EditText) findViewById(R.id.etStitches);
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP071");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP071");
            return -1;
        }

        short stitches = -1;
        final String value = etStitches.getText().toString();
        if (TextUtils.isEmpty(value)) {
            Logger.warn(TAG, "no input STEP STITCHES");
        } else if (switchParam.getDataType() == 0) {
            // A non-numeric or out-of-range entry for a short throws NumberFormatException out of
            // this method.
            stitches = Short.parseShort(value);
        } else {
            try {
                double dCut = Double.parseDouble(switchParam.getCut());
                double dValue = Double.parseDouble(value);
                int scale = scaleOf(dCut);
                // Shown value back to stored: "2.5" with cut 0.1 gives 25.0, and the cast below
                // drops any fraction left after rounding to the cut's scale.
                double round = round(dValue / dCut, scale);

                stitches = (short) round;

            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }
        return stitches;
    }

    /**
     * Reads the entered pitch.
     * 
     * @return pitch, Integer.MIN_VALUE if invalid
     */
    private int readPitch() {

        final EditText etPitch = (EditText) findViewById(R.id.etPitch);
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP072");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP072");
            return Integer.MIN_VALUE;
        }

        // Integer.MIN_VALUE stays when the decimal parse fails; validateInputs treats it as
        // invalid.
        int pitch = Integer.MIN_VALUE;
        if (switchParam.getDataType() == 0) {
            final String value = etPitch.getText().toString();
            // Not caught, so a non-numeric entry throws out of this method.
            pitch = Integer.parseInt(value);
        } else {
            try {
                double dCut = Double.parseDouble(switchParam.getCut());
                double dValue = Double.parseDouble(etPitch.getText().toString());

                // An entry with more decimals than the cut is rejected: with cut 0.1, "2.35"
                // returns MIN_VALUE and "2.3" returns 23.
                if (scaleOf(dValue) <= scaleOf(dCut)) {
                    pitch = (int) round(dValue / dCut, scaleOf(dCut));
                } else {
                    return Integer.MIN_VALUE;
                }
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }

        return pitch;
    }

    /**
     * Reads the checked stop position.
     * 
     * @return 0: up, 1: down, 2: trimming, 3: continue, -1: none
     */
    private byte readStopPosition() {

        // getCheckedRadioButtonId is -1 when nothing is checked, which falls through and returns
        // -1.
        int checkedId = ((RadioGroup) findViewById(R.id.rgStopPosition)).getCheckedRadioButtonId();
        byte stopPosition = -1;
        switch (checkedId) {
        case R.id.rbStopUp:
            stopPosition = 0;
            break;

        case R.id.rbStopDown:
            stopPosition = 1;
            break;

        case R.id.rbStopTrimming:
            stopPosition = 2;
            break;

        case R.id.rbStopContinue:
            stopPosition = 3;
            break;
        }
        return stopPosition;
    }

    /**
     * Reads the entered presser height.
     * 
     * @return presser height, Integer.MIN_VALUE if missing or invalid
     */
    private int readPressHeight() {

        // Returns Integer.MIN_VALUE when SP077 is missing, the text is empty, a decimal entry has
        // more than one decimal, or the decimal parse fails.
        final EditText etPressHeight = (EditText) findViewById(R.id.etPressHeight);
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP077");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP077");
            return Integer.MIN_VALUE;
        }

        String value = etPressHeight.getText().toString();
        if (TextUtils.isEmpty(value)) {
            return Integer.MIN_VALUE;
        }

        int pressHeight = Integer.MIN_VALUE;
        if (switchParam.getDataType() == 0) {
            // Not caught, so a non-numeric entry throws out of this method.
            pressHeight = Integer.parseInt(value);
        } else {
            try {
                double dCut = Double.parseDouble(switchParam.getCut());
                double dValue = Double.parseDouble(value);

                // At most one decimal is accepted whatever the cut: "1.25" leaves MIN_VALUE, and
                // "1.5" with cut 0.5 gives 3.
                if (scaleOf(dValue) <= 1) {
                    pressHeight = (int) round(dValue / dCut, scaleOf(dCut));
                }
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }

        return pressHeight;
    }

    /**
     * Reads the checked one-shot setting.
     * 
     * @return 0: off, 1: on, -1: none
     */
    private byte readOneshot() {

        // Returns -1 when neither button is checked.
        int checkedId = ((RadioGroup) findViewById(R.id.rgOneshot)).getCheckedRadioButtonId();
        byte oneshot = -1;
        switch (checkedId) {
        case R.id.rbOneshotOn:
            oneshot = 1;
            break;

        case R.id.rbOneshotOff:
            oneshot = 0;
            break;
        }
        return oneshot;
    }

    /**
     * Reads the entered speed, multiplied back by the parameter's unit.
     * 
     * @return speed, -1 if missing
     */
    private short readSpeed() {

        final EditText etSpeed = (EditText) findViewById(R.id.etSpeed);
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP079");
        if (switchParam == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP079");
            return -1;
        }

        // Stays -1 for empty text; validateInputs reports M0018 when setSpeed rejects the result.
        short speed = -1;
        final String value = etSpeed.getText().toString();
        if (TextUtils.isEmpty(value)) {
            // nothing entered: keep -1
        } else if (switchParam.getDataType() == 0) {
            // Inverse of setSpeed: shown "35" with cut "100" gives 3500.
            short inc = 10;
            try {
                inc = Short.parseShort(switchParam.getCut());
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
            short showSpeed = -1;
            try {
                showSpeed = Short.parseShort(value);
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
            // An unparseable entry leaves showSpeed at -1, giving -1 times inc, e.g. -100. The
            // short cast wraps, so 400 times 100 gives -25536.
            speed = (short) (showSpeed * inc);
        } else {
            try {
                double dCut = Double.parseDouble(switchParam.getCut());
                double dValue = Double.parseDouble(value);
                // The decimal branch divides by the cut and rounds to the cut's scale.
                double round = round(dValue / dCut, scaleOf(dCut));

                speed = (short) round;
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }
        return speed;
    }

    private byte readThreadTension() {

        final ProgressBar pbarThreadTension = (ProgressBar) findViewById(R.id.pbarThreadTension);
        // The bar offset plus min is cast to byte, so totals above 127 wrap: 200 becomes -56.
        byte threadTension = (byte) (pbarThreadTension.getProgress() + tensionMin);
        return threadTension;
    }

    private short readPresser() {

        final ProgressBar pbarPresser = (ProgressBar) findViewById(R.id.pbarPresser);
        // Progress plus min, the inverse of setPresser's offset.
        short presser = (short) (pbarPresser.getProgress() + presserMin);
        return presser;

    }

    /**
     * Reads the shown feed height and converts it back to the stored value.
     */
    private byte readFeedHeight() {

        // Reads the label's text, which setFeedHeight and the feed height buttons keep in step
        // with the bar.
        final String strFeedHeight = ((TextView) findViewById(R.id.tvFeedHeightValue2)).getText()
                .toString();
        final SwitchParameter switchParam = pattern.getGroup("SG999").getParameter("SP075");
        // 127 is kept only when the decimal parse fails.
        byte feedHeight = 127;
        if (switchParam.getDataType() == 0) {
            // Example: label "6" gives stored 10; a label outside the byte range throws.
            feedHeight = (byte) feedHeightFromDisplay(Byte.parseByte(strFeedHeight));
        } else {
            try {
                double cut = Double.parseDouble(switchParam.getCut());
                int scale = scaleOf(cut);
                double dValue = Double.parseDouble(strFeedHeight);

                // The decimal branch divides by the cut without the shift of 4.
                feedHeight = (byte) round(dValue / cut, scale);
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }

        return feedHeight;
    }

    /**
     * Ends an auto-repeat; with no timer running it only resets the handler and the button id.
     */
    private void stopRepeat() {

        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        handler = null;
        pressedButtonId = 0;
    }

    @Override
    public void onBackPressed() {

        // validateInputs writes every valid entry into step even when it also returns errors.
        final String message = validateInputs();
        if (!TextUtils.isEmpty(message)) {
            final StringBuffer sb = new StringBuffer(getString(R.string.M0019));
            sb.append("\n\n").append(message);
            // Lists every error under M0019. The negative button (C0019) goes to
            // StepCancelListener; the positive one (C0020) has no listener and only closes the
            // dialog, leaving the screen open.
            dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage(sb.toString())
                    .setNegativeButton(R.string.C0019, new StepCancelListener(this))
                    .setPositiveButton(R.string.C0020, null).show();
            return;
        }
        
        // Only an unchanged step under request 302 ends as cancelled; request 301 always returns
        // RESULT_OK with the position and step.
        if (step.equalsValues(originalStep) && request == 302) {
            setResult(RESULT_CANCELED);
            finish();
        }else{
            final Intent intent = new Intent();
            intent.putExtra("position", position);
            intent.putExtra("step", step);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Checks the entered values and stores them in the step.
     * 
     * @return error messages separated by new lines, empty if all values are valid
     */
    private String validateInputs() {

        // Every check runs even after an earlier one fails, so the message lists all bad fields,
        // one per line.
        final StringBuffer sb = new StringBuffer();

        // For request 301 the typed number replaces position, even when it is -1.
        if (request == 301) {
            position = readStepNo();
            if (position < 0) {
                sb.append(getString(R.string.M0015));
            }
        }

        if (!step.setStitches(readStitches())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.M0016));
        }

        // A pitch of 1000 or more is shown as fixed text and kept as stored.
        if (step.getPitch() < 1000) {
            int pitch = readPitch();
            // Fails when readPitch returns MIN_VALUE or when setPitch rejects the value.
            if (pitch == Integer.MIN_VALUE || !step.setPitch(pitch)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(getString(R.string.M0044));
            }
        }

        if (!step.setStopPosition(readStopPosition())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.SP076));
        }

        int pressHeight = readPressHeight();
        // Same rule as the pitch check: the MIN_VALUE marker or a rejecting setter adds M0017.
        if (pressHeight == Integer.MIN_VALUE || !step.setPressHeight(pressHeight)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.M0017));
        }

        if (!step.setOneshot(readOneshot())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.SP078));
        }

        if (!step.setSpeed(readSpeed())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.M0018));
        }

        if (!step.setThreadTension(readThreadTension())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.SP073));
        }

        if (!step.setPresser(readPresser())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.SP074));
        }

        if (!step.setFeedHeight(readFeedHeight())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.SP075));
        }

        return sb.toString();
    }

    @Override
    public void onClick(View v) {

        // The base class handles its own views first.
        super.onClick(v);

        switch (v.getId()) {
        case R.id.btnMinus1:
        case R.id.btnPlus1:
        case R.id.btnMinus2:
        case R.id.btnPlus2:
        case R.id.btnMinus7:
        case R.id.btnPlus7:
            // A click on any +/- button first cancels a repeat still running.
            if (pressedButtonId != 0) {
                stopRepeat();
            }
            // The id is set only for this one call and then cleared to 0. A release after a touch
            // has already stopped the repeat in onTouch, so the click adds one step.
            pressedButtonId = v.getId();

            adjustTensionOrPresser(1);
            pressedButtonId = 0;
            break;

        case R.id.btnPlus8:
        case R.id.btnMinus8:
        case R.id.btnPlus9:
        case R.id.btnMinus9:
            if (pressedButtonId != 0) {
                stopRepeat();
            }
            pressedButtonId = v.getId();

            applyPitchOrSpeed(1);
            pressedButtonId = 0;
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step);

        // Loaded once per process; later screens reuse it.
        if (pattern == null) {
            pattern = SewingPatternManager.getInstance().getPatternByName("4");
        }

        final Intent intent = getIntent();
        // A missing request extra means 301.
        request = intent.getIntExtra("request", 301);
        // The step comes from the intent's Serializable extra; originalStep is built from it
        // before any change, as the comparison base for onBackPressed.
        step = (SettingValues) intent.getSerializableExtra("step");
        originalStep = new SettingValues(step);
        // With no position extra, the default is the current number of steps, the index after the
        // last one.
        position = intent.getIntExtra("position", ElpdFile.getInstance().getSteps().size());

        // Version 0 hides the continue option; INVISIBLE keeps its space in the layout.
        if (ElpdFile.getInstance().getVersion() == 0) {
            RadioButton rbStopContinue = (RadioButton) findViewById(R.id.rbStopContinue);
            rbStopContinue.setVisibility(RadioButton.INVISIBLE);
        }

        setBackTitle(getString(R.string.L0048));

        // pitch and speed are changed only with the +/- buttons
        final EditText etPitch = (EditText) findViewById(R.id.etPitch);
        etPitch.setEnabled(false);

        final Button btnMinus8 = (Button) findViewById(R.id.btnMinus8);
        // Each +/- button gets both listeners: the touch listener for auto-repeat and the click
        // listener for a single step.
        btnMinus8.setOnClickListener(this);
        btnMinus8.setOnTouchListener(this);

        final Button btnPlus8 = (Button) findViewById(R.id.btnPlus8);
        btnPlus8.setOnClickListener(this);
        btnPlus8.setOnTouchListener(this);

        final EditText etSpeed = (EditText) findViewById(R.id.etSpeed);
        etSpeed.setEnabled(false);

        final Button btnMinus9 = (Button) findViewById(R.id.btnMinus9);
        btnMinus9.setOnClickListener(this);
        btnMinus9.setOnTouchListener(this);

        final Button btnPlus9 = (Button) findViewById(R.id.btnPlus9);
        btnPlus9.setOnClickListener(this);
        btnPlus9.setOnTouchListener(this);

        final Button btnMinus1 = (Button) findViewById(R.id.btnMinus1);
        btnMinus1.setOnClickListener(this);
        btnMinus1.setOnTouchListener(this);

        final Button btnPlus1 = (Button) findViewById(R.id.btnPlus1);
        btnPlus1.setOnClickListener(this);
        btnPlus1.setOnTouchListener(this);

        final Button btnMinus2 = (Button) findViewById(R.id.btnMinus2);
        btnMinus2.setOnClickListener(this);
        btnMinus2.setOnTouchListener(this);

        final Button btnPlus2 = (Button) findViewById(R.id.btnPlus2);
        btnPlus2.setOnClickListener(this);
        btnPlus2.setOnTouchListener(this);

        final Button btnMinus7 = (Button) findViewById(R.id.btnMinus7);
        btnMinus7.setOnClickListener(this);
        btnMinus7.setOnTouchListener(this);

        final Button btnPlus7 = (Button) findViewById(R.id.btnPlus7);
        btnPlus7.setOnClickListener(this);
        btnPlus7.setOnTouchListener(this);

        // Clears the repeat state before the first touch.
        timer = null;
        pressedButtonId = 0;
        handler = null;

        // The tension, presser and feed height setters also fill the bar ranges used by the button
        // and read methods, so they must run before any press or back key.
        showStepNo();
        setStitches(step.getStitches());
        setPitch(step.getPitch());
        selectStopPosition(step.getStopPosition());
        setPressHeight(step.getPressHeight());
        selectOneshot(step.getOneshot());
        setSpeed(step.getSpeed());
        setThreadTension(step.getThreadTension());
        setPresser(step.getPresser());
        setFeedHeight(step.getFeedHeight());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A new press cancels any running repeat and starts a new one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (pressedButtonId != 0) {
                stopRepeat();
            }
            // auto repeat while the button is held down
            timer = new Timer();
            handler = new Handler();
            // A StepRepeatTask gets this activity and runs on the Timer's own thread, first after
            // 1000 ms and then every 150 ms, so a short tap ends before it ever runs.
            timer.schedule(new StepRepeatTask(this), 1000L, 150L);
            // Set after scheduling, well before the first run 1000 ms later.
            pressedButtonId = v.getId();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Only the button that started the repeat stops it, on release or when its press is
            // cancelled (a parent takes the gesture, the screen closes).
            if (pressedButtonId == v.getId()) {
                stopRepeat();
            }
        }
        // Returning false lets the button go on handling the event, so its pressed state and
        // onClick still happen.
        return false;
    }
}
