/*
 * Holds nine setting values and checks each one on set against a range parameter from group SG999
 * of the pattern named "4", SP071 to SP079 in field order. A setter returns false and leaves its
 * field unchanged when the parameter is missing or the value fails the check. Stitches also
 * accepts 0, and pitch accepts 1000 and above. Thread tension and feed height are stored as bytes
 * but checked and read as unsigned 0 to 255. The copy constructor and equalsValues both work
 * through the getters.
 */
package jp.co.telbedor.smartapp.file;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

/**
 * 基本設定データの各項目の値を保持します。
 */
public class SettingValues implements Serializable {

    private static final String TAG = SettingValues.class.getSimpleName();

    /**
     * The thread tension and feed height are stored as bytes but their getters return them as 0 to
     * 255.
     */
    private short stitches;
    private short pitch;
    private byte threadTension;
    private short presser;
    private byte feedHeight;
    private byte stopPosition;
    private byte pressHeight;
    private byte oneshot;
    private short speed;

    /**
     * SettingValuesオブジェクトを初期化します。
     */
    public SettingValues() {
    }

    /**
     * SettingValuesオブジェクトを初期化します。
     *
     * @param values 初期化に使う別のSettingValuesオブジェクト
     */
    public SettingValues(SettingValues values) {
        // Copies straight into the fields without the setter checks, so copying never consults the
        // pattern manager.
        stitches = values.getStitches();
        pitch = values.getPitch();
        // Casting the unsigned getter result back to byte restores the stored bits: 200 becomes
        // byte -56 and reads as 200 again.
        threadTension = (byte) values.getThreadTension();
        presser = values.getPresser();
        feedHeight = (byte) values.getFeedHeight();
        stopPosition = values.getStopPosition();
        pressHeight = values.getPressHeight();
        oneshot = values.getOneshot();
        speed = values.getSpeed();
    }

    /**
     * Rounds half-up at the given number of decimals using the decimal string, so roundAt(0.15, 1)
     * gives 0.2.
     */
    private static double roundAt(double target, int digit) {

        BigDecimal bigDecimal = new BigDecimal(String.valueOf(target));

        return bigDecimal.setScale(digit, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Counts the decimals in the value's string form: 0.25 gives 2, and 2.0 gives 1 because the
     * string is "2.0".
     */
    private static int digits(double target) {

        BigDecimal bigDecimal = new BigDecimal(String.valueOf(target));

        return bigDecimal.scale();
    }

    /**
     * Integer bounds parse as int, while scaled values are rounded to as many decimals as the cut
     * has. For example, cut 0.05 and v 7 give 0.35000000000000003, which rounds at two digits to
     * 0.35.
     */
    private static boolean isWithinRange(SwitchParameter pinfo, int v) {
        try {
            if (pinfo.getDataType() == 0) {
                int rangeLow = Integer.parseInt(pinfo.getRangeLow());
                int rangeHigh = Integer.parseInt(pinfo.getRangeHigh());
                if (rangeLow <= v && v <= rangeHigh) {
                    return true;
                } else {
                    Logger.warn(TAG, "Range " + rangeLow + " ~ " + rangeHigh + " value " + v);
                    return false;
                }
            } else {
                double cut = Double.parseDouble(pinfo.getCut());
                double target = roundAt(cut * v, digits(cut));

                double rangeLow = Double.parseDouble(pinfo.getRangeLow());
                double rangeHigh = Double.parseDouble(pinfo.getRangeHigh());
                if (rangeLow <= target && target <= rangeHigh) {
                    return true;
                } else {
                    Logger.warn(TAG, "Range " + rangeLow + " ~ " + rangeHigh + " value " + target);
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            // An unparsable bound or cut counts as out of range and blocks the set.
            Logger.logException(TAG, e);
            Logger.warn(TAG, "number parse:" + e.getMessage());
            return false;
        }
    }

    private boolean isInvalidSp072(int value) {
        // Each call looks the definition up again in the shared pattern manager, so every set uses
        // whatever pattern data is currently loaded.
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP072");
        // Without the definition, every value is refused, including 1000 and above.
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP072");
            return true;
        }
        // isWithinRange runs first, so an out-of-range value of 1000 or more still logs a range
        // warning before being accepted.
        if (isWithinRange(pinfo, value) || value >= 1000) {
            return false;
        }
        Logger.warn(TAG, "S72 SET:" + value);
        return true;
    }

    private boolean isInvalidSp073(int value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP073");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP073");
            return true;
        }
        if (isWithinRange(pinfo, value)) {
            return false;
        }
        Logger.warn(TAG, "S73 SET:" + value);
        return true;
    }

    private boolean isInvalidSp071(short value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP071");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP071");
            return true;
        }
        // A zero outside the range logs a range warning and is still accepted.
        if (isWithinRange(pinfo, value) || value == 0) {
            return false;
        }
        Logger.warn(TAG, "S71 SET:" + value);
        return true;
    }

    /**
     * The byte is checked with its signed value, so (byte) 200 is tested as -56.
     */
    private boolean isInvalidSp076(byte value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP076");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP076");
            return true;
        }
        if (isWithinRange(pinfo, value)) {
            return false;
        }
        Logger.warn(TAG, "S76 SET:" + value);
        return true;
    }

    private boolean isInvalidSp075(int value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP075");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP075");
            return true;
        }
        if (isWithinRange(pinfo, value)) {
            return false;
        }
        Logger.warn(TAG, "S75 SET:" + value);
        return true;
    }

    private boolean isInvalidSp074(short value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP074");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP074");
            return true;
        }
        if (isWithinRange(pinfo, value)) {
            return false;
        }
        Logger.warn(TAG, "S74 SET:" + value);
        return true;
    }

    /**
     * Like SP076, the byte is checked with its signed value.
     */
    private boolean isInvalidSp078(byte value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP078");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP078");
            return true;
        }
        if (isWithinRange(pinfo, value)) {
            return false;
        }
        Logger.warn(TAG, "S78 SET:" + value);
        return true;
    }

    private boolean isInvalidSp077(int value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP077");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP077");
            return true;
        }
        if (isWithinRange(pinfo, value)) {
            return false;
        }
        Logger.warn(TAG, "S77 SET:" + value);
        return true;
    }

    private boolean isInvalidSp079(short value) {
        SwitchParameter pinfo = SewingPatternManager.getInstance().getPatternByName("4")
                .getGroup("SG999").getParameter("SP079");
        if (pinfo == null) {
            Logger.warn(TAG, "no ParaInfo STEP:SP079");
            return true;
        }
        if (isWithinRange(pinfo, value)) {
            return false;
        }
        Logger.warn(TAG, "S79 SET:" + value);
        return true;
    }

    /**
     * 1つ目の値を返します。
     *
     * @return 1つ目の値
     */
    public short getStitches() {
        return stitches;
    }

    /**
     * 3つ目の値をセットします（SP073で範囲チェック）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setThreadTension(byte value) {

        // Checked as unsigned, so byte -1 is tested as 255 against SP073.
        if (isInvalidSp073(ByteCodec.toUnsigned(value))) {
            return false;
        }
        threadTension = value;
        return true;
    }

    /**
     * 2つ目の値をセットします（SP072で範囲チェック、1000以上は許可）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setPitch(int value) {

        if (isInvalidSp072(value)) {
            return false;
        }
        // Since values of 1000 and above skip the range check, the narrowing cast decides what is
        // stored, and 70000 becomes 4464.
        pitch = (short) value;
        return true;
    }

    /**
     * 1つ目の値をセットします（SP071で範囲チェック、0は許可）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setStitches(short value) {

        if (isInvalidSp071(value)) {
            return false;
        }
        stitches = value;
        return true;
    }

    /**
     * 指定したSettingValuesオブジェクトの値と、自分の値を比較します。
     *
     * @param values 比較対象のSettingValuesオブジェクト
     * @return 同一の場合は true、それ以外の場合は false が返ります。
     */
    public boolean equalsValues(SettingValues values) {

        // The thread tension and feed height are cast back to byte, so this compares the stored
        // bits.
        return stitches == values.getStitches()
                && pitch == values.getPitch()
                && threadTension == (byte) values.getThreadTension()
                && presser == values.getPresser()
                && feedHeight == (byte) values.getFeedHeight()
                && stopPosition == values.getStopPosition()
                && pressHeight == values.getPressHeight()
                && oneshot == values.getOneshot()
                && speed == values.getSpeed();
    }

    /**
     * 2つ目の値を返します。
     *
     * @return 2つ目の値
     */
    public short getPitch() {
        return pitch;
    }

    /**
     * 5つ目の値をセットします（SP075で範囲チェック）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setFeedHeight(byte value) {

        // The byte is checked as unsigned, as in setThreadTension.
        if (isInvalidSp075(ByteCodec.toUnsigned(value))) {
            return false;
        }
        feedHeight = value;
        return true;
    }

    /**
     * 7つ目の値をセットします（SP077で範囲チェック）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setPressHeight(int value) {

        if (isInvalidSp077(value)) {
            return false;
        }
        // Only the low byte of the accepted int is kept.
        pressHeight = (byte) value;
        return true;
    }

    /**
     * 4つ目の値をセットします（SP074で範囲チェック）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setPresser(short value) {

        if (isInvalidSp074(value)) {
            return false;
        }
        presser = value;
        return true;
    }

    /**
     * 3つ目の値を符号なしで返します。
     *
     * @return 3つ目の値 (0～255)
     */
    public int getThreadTension() {
        // Masking with 0xff yields 0 to 255 instead of the signed byte value.
        return threadTension & 0x000000ff;
    }

    /**
     * 6つ目の値をセットします（SP076で範囲チェック）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setStopPosition(byte value) {

        if (isInvalidSp076(value)) {
            return false;
        }
        stopPosition = value;
        return true;
    }

    /**
     * 9つ目の値をセットします（SP079で範囲チェック）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setSpeed(short value) {

        if (isInvalidSp079(value)) {
            return false;
        }
        speed = value;
        return true;
    }

    /**
     * 4つ目の値を返します。
     *
     * @return 4つ目の値
     */
    public short getPresser() {
        return presser;
    }

    /**
     * 8つ目の値をセットします（SP078で範囲チェック）。
     *
     * @return 範囲内でセットした場合は true、それ以外の場合は false
     */
    public boolean setOneshot(byte value) {

        if (isInvalidSp078(value)) {
            return false;
        }
        oneshot = value;
        return true;
    }

    /**
     * 5つ目の値を符号なしで返します。
     *
     * @return 5つ目の値 (0～255)
     */
    public int getFeedHeight() {
        // Masking with 0xff yields 0 to 255, as getThreadTension does.
        return feedHeight & 0x000000ff;
    }

    /**
     * 6つ目の値を返します。
     *
     * @return 6つ目の値
     */
    public byte getStopPosition() {
        return stopPosition;
    }

    /**
     * 7つ目の値を返します。
     *
     * @return 7つ目の値
     */
    public byte getPressHeight() {
        return pressHeight;
    }

    /**
     * 8つ目の値を返します。
     *
     * @return 8つ目の値
     */
    public byte getOneshot() {
        return oneshot;
    }

    /**
     * 9つ目の値を返します。
     *
     * @return 9つ目の値
     */
    public short getSpeed() {
        return speed;
    }
}
