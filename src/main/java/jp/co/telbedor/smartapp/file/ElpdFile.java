/*
 * Reads, checks and edits one binary sewing settings image held in the inherited data array.
 * load() parses the header, requires the id ELPD, and loads the pattern set for the header's
 * model. It then reads each setting at a fixed offset from getDataOffset() and checks it against
 * the SewingPattern parameters for the stored shape; most failures reset all state and return
 * false. After a load, the setters check one value against the current shape's pattern, write it
 * into data, and update a cached field for short values, relying on the context and shape that
 * load() stored. The static steps list mirrors up to twenty 16-byte step slots, and setStep,
 * insertStep and removeStep keep list indices and slot indices matching.
 */
package jp.co.telbedor.smartapp.file;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.info.SwitchGroup;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPattern;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

/**
 * Settings sit at fixed offsets past getDataOffset(). Shorts are at 0, 2, 4, 8, 10, 12, 14, 18,
 * 22, 24, 26, 30, 40 and every even offset from 46 to 60. Single bytes are at 6, 16, 20, 21, 28,
 * 32 to 39 and 42 to 45. Text fields are at 82 (24 bytes), 106 (24 bytes) and 130 (50 bytes),
 * followed by a six-byte date at 180. Twenty step slots of 16 bytes start at 190 and end at 510.
 * data, readShort, writeShort, parseHeader and errorCode are not declared here and come from
 * FileHeader.
 */
public class ElpdFile extends FileHeader {

    private static final String TAG = ElpdFile.class.getSimpleName();

    /**
     * The one shared object, created on first use by getInstance(); the constructor is private, so
     * getInstance() is the only way to obtain it.
     */
    private static ElpdFile instance = null;

    /**
     * Assigned by load() only after the header id matches, and cleared by reset(). The validators
     * and setters use it to turn a parameter name into a string resource id for their warning
     * messages, so they depend on a prior load().
     */
    private Context context;

    /** 縫い目種類パターン */
    private SewingPattern pattern;

    /** 縫い目Node */
    private SwitchParameter param;

    /**
     * 縫い目の種類
     */
    private short shape = -1;
    /**
     * 工程の針数
     */
    private short stitches = -1;

    /** 指定幅 */
    private short width = -1;

    /** 指定長さ */
    private short height = -1;

    /** 指定列数 */
    private short rows = -1;

    /** 列間 */
    private short columns = -1;

    /** 指定妻寸法 */
    private short gap = -1;

    /** 箱押さえのずれ角度 */
    private short angle = -1;

    /** ひだ半径 */
    private short radius = -1;

    /** ひだ間隔 */
    private short spacing = -1;

    /** 縫製速度 */
    private short speed = -1;

    /** ピッチ */
    private short pitch = -1;

    /** ベルマーク長さ */
    private short length = -1;

    /** 片側広がり */
    private short inset = -1;

    /** 縫い糸の張り */
    private short tension = -1;

    /** ベルマーク送り寸法 */
    private short feed = -1;

    /** ベルマーク上昇寸法 */
    private short lift = -1;

    /** ベルマークトリム寸法 */
    private short trim = -1;

    /** ベルマークモード */
    private short mode = -1;

    /** オープニング種類 */
    private short kind = -1;

    /** フラグ  */
    private short flags = -1;

    /** 型番 */
    private String partNumber = null;

    /** 工程 */
    private String process = null;

    /** コメント  */
    private String comment = null;

    /**
     * 入力値
     */
    private SettingValues settingValues = null;

    /** 工程のデータ */
    private static ArrayList steps = null;

    /**
     * Going through String.valueOf lets BigDecimal round the shortest decimal text of f, not its
     * binary expansion. For example, 2.675 rounded to 2 places becomes 2.68, because "2.675" is
     * exactly half-way, while the binary value lies slightly below it.
     */
    private double roundHalfUp(double f, int n) {
        BigDecimal b = new BigDecimal(String.valueOf(f));
        BigDecimal result = b.setScale(n, RoundingMode.HALF_UP);
        return result.doubleValue();
    }

    /**
     * Returns the number of digits after the point in the shortest decimal text of f. A cut of 0.1
     * gives 1, 0.25 gives 2, and 1.0 gives 1, since its text is "1.0". Used as the rounding scale
     * for values scaled by a cut.
     */
    private int decimalScale(double f) {
        BigDecimal b = new BigDecimal(String.valueOf(f));
        return b.scale();
    }

    /**
     * Each step slot is 16 bytes, and slot n starts 190 + 16n bytes past the data offset. Its
     * layout is: stitches (short) at 0, pitch (short) at 2, thread tension at 4, presser (short)
     * at 6, feed height at 8, stop position at 9, press height at 10, oneshot at 11 and speed
     * (short) at 12. Bytes 5, 14 and 15 are not written by these helpers. For step 2, the tension
     * byte is at offset + 190 + 32 + 4 = offset + 226.
     */
    private void writeStepThreadTension(int aStepNum, byte aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 4;
        data[aStepPos] = aValue;
    }

    /**
     * Data type 0 compares the raw value with integer bounds, both ends inclusive. Any other type
     * multiplies the raw value by the cut, rounds the product to the cut's decimal places and
     * compares it with decimal bounds. For example, with cut "0.1" and bounds "0.5" to "5.0", raw
     * 25 becomes 2.5 and passes, while raw 60 becomes 6.0 and fails.
     */
    private boolean checkRange(SwitchParameter aParam, int aValue) {
        double aCut, aRLow, aRHigh, aDValue;

        try {
            if (aParam.getDataType() == 0) {
                int rLow = Integer.parseInt(aParam.getRangeLow());
                int rHigh = Integer.parseInt(aParam.getRangeHigh());

                // range
                if (aValue < rLow || aValue > rHigh) {
                    Logger.warn(TAG, "Range " + rLow + " ~ " + rHigh + " value " + aValue);
                    return false;
                }
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                // The rounding removes floating noise before comparing. With cut 0.1 and raw 3,
                // the product is 0.30000000000000004, which becomes 0.3, so a bound of exactly 0.3
                // still matches.
                aDValue = roundHalfUp((aCut * aValue), decimalScale(aCut));
                aRLow = Double.parseDouble(aParam.getRangeLow());
                aRHigh = Double.parseDouble(aParam.getRangeHigh());
                if (aDValue < aRLow || aDValue > aRHigh) {
                    Logger.warn(TAG, "Range " + aRLow + " ~ " + aRHigh + " value " + aDValue);
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            Logger.warn(TAG, "number parse:" + e.getMessage());
        }
        // A cut or bound that does not parse as a number counts as out of range, so the caller
        // rejects the value just as it would an out-of-range one.
        return false;
    }

    /**
     * Writes the feed height byte at slot offset 8; for step 0 that is offset + 198.
     */
    private void writeStepFeedHeight(int aStepNum, byte aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 8;
        data[aStepPos] = aValue;
    }

    /**
     * Writes the stitch count as a short at the start of the slot, so step 1 goes to offset + 206
     * and offset + 207.
     */
    private void writeStepStitches(int aStepNum, short aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 0;
        writeShort(aStepPos, aValue);
    }

    /**
     * Writes the stop position byte at slot offset 9.
     */
    private void writeStepStopPosition(int aStepNum, byte aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 9;
        data[aStepPos] = aValue;
    }

    /**
     * Writes the pitch as a short at slot offset 2, directly after the stitch count.
     */
    private void writeStepPitch(int aStepNum, short aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 2;
        writeShort(aStepPos, aValue);
    }

    /**
     * Writes the press height byte at slot offset 10.
     */
    private void writeStepPressHeight(int aStepNum, byte aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 10;
        data[aStepPos] = aValue;
    }

    /**
     * Writes the presser as a short at slot offset 6, which covers slot bytes 6 and 7.
     */
    private void writeStepPresser(int aStepNum, short aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 6;
        writeShort(aStepPos, aValue);
    }

    /**
     * Writes the oneshot byte at slot offset 11.
     */
    private void writeStepOneshot(int aStepNum, byte aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 11;
        data[aStepPos] = aValue;
    }

    /**
     * Writes the speed as a short at slot offset 12, the last written bytes of a slot.
     */
    private void writeStepSpeed(int aStepNum, short aValue) {
        // step pos = end file header
        int aStepPos = getDataOffset() + 190;
        aStepPos += aStepNum * 16;
        aStepPos += 12;
        writeShort(aStepPos, aValue);
    }

    /**
     * コンストラクタ
     *
     */
    private ElpdFile() {

    }

    /**
     * Synchronized, so concurrent first calls share one object. It also recreates the static steps
     * list whenever that list is null, so callers can rely on getSteps() returning a list after
     * calling this.
     */
    public static synchronized ElpdFile getInstance() {
        if (instance == null) {
            instance = new ElpdFile();
        }
        if (steps == null) {
            steps = new ArrayList();
        }

        return instance;
    }


    /**
     * Cached value from load() or setAngle(); it is -1 after reset().
     */
    public short getAngle() {
        return angle;
    }

    /**
     * Only checks the value against SP051 of the current shape's pattern; setInset() calls this
     * and then does the write. Like the other validators, it overwrites the shared param field.
     */
    public boolean validateInset(short aInset) {

        // check S51 range
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP051");

        if (!checkRange(param, aInset)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S51 " + context.getString(resid) + ":" + aInset);
            return false;
        }
        return true;
    }

    public short getRadius() {
        return radius;
    }

    /**
     * A value equal to SP052's common value skips the range check. Any other value must be in
     * range. The value is then written at 48. Returns false with nothing changed when the check
     * fails.
     */
    public boolean setTension(short aTension) {

        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP052");

        // 参照値
        if (aTension == Integer.parseInt(param.getCommon())) {
            writeShort(getDataOffset() + 48, aTension);
            tension = aTension;
        } else {
            if (!checkRange(param, aTension)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S52 " + context.getString(resid) + ":" + aTension);
                return false;
            }
            writeShort(getDataOffset() + 48, aTension);
            tension = aTension;
        }
        return true;
    }

    public short getSpacing() {
        return spacing;
    }

    /**
     * Same flow as setTension() for SP061. The short goes to offset 50 and the feed field is
     * updated; on failure nothing is written.
     */
    public boolean setFeed(short aFeed) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP061");
        // 参照値
        if (aFeed == Integer.parseInt(param.getCommon())) {
            writeShort(getDataOffset() + 50, aFeed);
            feed = aFeed;
        } else {
            if (!checkRange(param, aFeed)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S61 " + context.getString(resid) + ":" + aFeed);
                return false;
            }
            writeShort(getDataOffset() + 50, aFeed);
            feed = aFeed;
        }
        return true;
    }

    public short getSpeed() {
        return speed;
    }

    /**
     * Uses SP062. An out-of-range value is still written when it is 1000 or more, matching load().
     * With bounds 0 to 200, 1500 is stored, while 300 is logged and rejected.
     */
    public boolean setLift(short aLift) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP062");
        // 参照値
        if (aLift == Integer.parseInt(param.getCommon())) {
            writeShort(getDataOffset() + 52, aLift);
            lift = aLift;
        } else {
            if (!checkRange(param, aLift)) {
                if (aLift < 1000) {
                    int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                    Logger.warn(TAG, "S62 " + context.getString(resid) + ":" + aLift);
                    return false;
                }
            }
            writeShort(getDataOffset() + 52, aLift);
            lift = aLift;
        }
        return true;
    }

    /**
     * Reads byte 28 as unsigned, so a stored 0xC8 comes back as 200, not -56. There is no cached
     * field; the value lives only in data.
     */
    public int getPad() {
        int aPos = getDataOffset() + 28;
        return ByteCodec.toUnsigned(data[aPos]);
    }

    /**
     * Same flow as setTension() for SP063, writing offset 54 and updating trim.
     */
    public boolean setTrim(short aTrim) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP063");

        // 参照値
        if (aTrim == Integer.parseInt(param.getCommon())) {
            writeShort(getDataOffset() + 54, aTrim);
            trim = aTrim;
        } else {
            if (!checkRange(param, aTrim)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S63 " + context.getString(resid) + ":" + aTrim);
                return false;
            }
            writeShort(getDataOffset() + 54, aTrim);
            trim = aTrim;
        }
        return true;
    }

    public short getPitch() {
        return pitch;
    }

    /**
     * Same flow as setTension() for SP064, writing offset 56 and updating mode.
     */
    public boolean setMode(short aMode) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP064");

        // 参照値
        if (aMode == Integer.parseInt(param.getCommon())) {
            writeShort(getDataOffset() + 56, aMode);
            mode = aMode;
        } else {
            if (!checkRange(param, aMode)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S64 " + context.getString(resid) + ":" + aMode);
                return false;
            }
            writeShort(getDataOffset() + 56, aMode);
            mode = aMode;
        }
        return true;


    }

    /**
     * Returns byte 34 as a signed byte, so stored values of 0x80 and above come back negative.
     */
    public byte getDirection() {
        int aPos = getDataOffset() + 34;
        return data[aPos];
    }

    /**
     * Same flow as setTension() for SP065, writing offset 58 and updating kind.
     */
    public boolean setKind(short aKind) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP065");

        // 参照値
        if (aKind == Integer.parseInt(param.getCommon())) {
            writeShort(getDataOffset() + 58, aKind);
            kind = aKind;
        } else {
            if (!checkRange(param, aKind)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S65 " + context.getString(resid) + ":" + aKind);
                return false;
            }
            writeShort(getDataOffset() + 58, aKind);
            kind = aKind;
        }
        return true;

    }

    /**
     * Returns byte 35, signed.
     */
    public byte getHook() {
        int aPos = getDataOffset() + 35;
        return data[aPos];
    }

    /**
     * Same flow as setTension() for SP066, writing offset 60 and updating flags.
     */
    public boolean setFlags(short aFlags) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP066");

        // 参照値
        if (aFlags == Integer.parseInt(param.getCommon())) {
            writeShort(getDataOffset() + 60, aFlags);
            flags = aFlags;
        } else {
            if (!checkRange(param, aFlags)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S66 " + context.getString(resid) + ":" + aFlags);
                return false;
            }
            writeShort(getDataOffset() + 60, aFlags);
            flags = aFlags;
        }
        return true;
    }

    /**
     * Returns byte 36, signed.
     */
    public byte getLoop() {
        int aPos = getDataOffset() + 36;
        return data[aPos];
    }

    /**
     * Returns byte 37, signed.
     */
    public byte getRidge() {
        int aPos = getDataOffset() + 37;
        return data[aPos];
    }

    /**
     * Returns byte 38, signed.
     */
    public byte getBead() {
        int aPos = getDataOffset() + 38;
        return data[aPos];
    }

    /**
     * Returns byte 39, signed.
     */
    public byte getNotch() {
        int aPos = getDataOffset() + 39;
        return data[aPos];
    }

    public short getLength() {
        return length;
    }

    /**
     * Returns byte 42, signed.
     */
    public byte getWedge() {
        int aPos = getDataOffset() + 42;
        return data[aPos];
    }

    /**
     * Returns byte 43, signed.
     */
    public byte getTuck() {
        int aPos = getDataOffset() + 43;
        return data[aPos];
    }

    /**
     * Returns byte 44, signed.
     */
    public byte getPleat() {
        int aPos = getDataOffset() + 44;
        return data[aPos];
    }

    public short getInset() {
        return inset;
    }

    public short getTension() {
        return tension;
    }

    /**
     * Returns byte 45 as unsigned (0 to 255), the same reading that load() and setFold() use for
     * the SP053 check.
     */
    public int getFold() {
        int aPos = getDataOffset() + 45;
        return ByteCodec.toUnsigned(data[aPos]);
    }


    public short getFeed() {
        return feed;
    }


    public short getLift() {
        return lift;
    }


    public short getTrim() {
        return trim;
    }


    public short getMode() {
        return mode;
    }


    public short getKind() {
        return kind;
    }


    public short getFlags() {
        return flags;
    }


    /**
     * 型番の取得
     *
     * @return 型番
     */
    public String getPartNumber() {
        return this.partNumber;
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.co.telbedor.smartapp.file.FileHeader#reset()
     */
    @Override
    protected void reset() {
        // The superclass state is cleared first. Clearing context and pattern here means a setter
        // called after reset() or clear() has no context for its messages until load() runs again.
        // The steps list is emptied in place, so references obtained from getSteps() see the empty
        // list.
        super.reset();

        pattern = null;
        context = null;
        shape = -1;
        stitches = -1;
        width = -1;
        height = -1;
        rows = -1;
        columns = -1;
        gap = -1;
        angle = -1;
        radius = -1;
        spacing = -1;
        speed = -1;
        pitch = -1;
        length = -1;
        inset = -1;
        tension = -1;
        feed = -1;
        lift = -1;
        trim = -1;
        mode = -1;
        kind = -1;
        flags = -1;
        partNumber = null;
        process = null;
        comment = null;
        settingValues = null;
        if (steps != null) {
            steps.clear();
        }
    }

    /**
     * The byte is checked as unsigned, so 0xC8 is validated as 200. Only the byte at offset 6
     * changes; getPieces() reads it back from data.
     */
    public boolean setPieces(byte aPieces) {
        if (!validatePieces(ByteCodec.toUnsigned(aPieces))) {
            return false;
        }

        int aPos = getDataOffset() + 6;
        data[aPos] = aPieces;

        return true;
    }

    /**
     * Replaces an existing step only. The index must lie in 0 to size - 1, so with three steps,
     * index 3 returns false and insertStep() must be used instead. All nine fields go into the
     * slot before the list entry is replaced, which keeps slot and list in agreement.
     */
    public boolean setStep(int aStepPos, SettingValues aSettingValues) {

        if ((aStepPos < steps.size()) && (aStepPos >= 0)) {
            writeStepStitches(aStepPos, aSettingValues.getStitches());
            writeStepPitch(aStepPos, aSettingValues.getPitch());
            writeStepThreadTension(aStepPos, (byte) aSettingValues.getThreadTension());
            writeStepPresser(aStepPos, aSettingValues.getPresser());
            writeStepFeedHeight(aStepPos, (byte) aSettingValues.getFeedHeight());
            writeStepStopPosition(aStepPos, aSettingValues.getStopPosition());
            writeStepPressHeight(aStepPos, aSettingValues.getPressHeight());
            writeStepOneshot(aStepPos, aSettingValues.getOneshot());
            writeStepSpeed(aStepPos, aSettingValues.getSpeed());
            steps.set(aStepPos, aSettingValues);
            return true;
        }
        return false;
    }

    /**
     * ファイルの読み込みと各設定値のチェック
     *
     * @param aContext コンテキスト
     * @param aBytes ファイルデータ
     * @return 正常：true 異常：false
     */
    public boolean load(Context aContext, byte[] aBytes) {
        // Clearing first means a load that fails at any later point leaves no values from an
        // earlier file behind.
        reset();

        if (!parseHeader(aBytes)) {
            return false;
        }
        // Only files whose header id is exactly "ELPD" are accepted. Any other id sets errorCode
        // 0x1100 and fails before context is stored.
        if (getHeaderId().compareTo("ELPD") != 0) {
            Logger.warn(TAG, String.format("Different file type:%s", getHeaderId()));
            errorCode = 0x1100;
            return false;
        }

        this.context = aContext;
        // The pattern set comes from the header's model name: lower-cased, spaces turned into
        // underscores, with every "-" removed. It must be loaded before any
        // getPattern call below.
        String model = removeMatches(getModelInfo().toLowerCase().replace(' ', '_'), "-");
        // Loads the pattern set for this model; the getPatternByName calls below read from it.
        SewingPatternManager.getInstance().loadGroup(aContext, model);

        SwitchParameter aParam;
        int resid;
        int aPos;
        int aValue;

        /*
         * S01 縫い目の種類
         */
        aParam = SewingPatternManager.getInstance().getPatternByName("1").findParam("SP001");
        // The shape is checked against SP001 of pattern "1" because the shape's own pattern cannot
        // be chosen until the shape is known. The pattern is then looked up by the shape's decimal
        // text, so shape 3 selects pattern "3".
        shape = readShort(getDataOffset() + 0);
        if (!checkRange(aParam, shape)) {
            Logger.warn(TAG, "S01 Shape:" + shape);
            reset();
            return false;
        }
        Logger.info(TAG, "S01 Shape:" + shape);
        pattern = SewingPatternManager.getInstance().getPatternByName(String.valueOf(shape));
        // SG999 holds the parameters that the S02 to S05 checks read directly by group.
        SwitchGroup commonGroup = pattern.getGroup("SG999");

        /*
         * S02 針数
         */
        if (shape != 1) {
            // Shape 3 checks the stitch count against its own SP002 through findParam, while the
            // other shapes use the SG999 copy. Shape 1 skips the check entirely and only reads the
            // value.
            if (shape == 3) {
                aParam = pattern.findParam("SP002");
            } else {
                aParam = commonGroup.getParameter("SP002");
            }
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            stitches = readShort(getDataOffset() + 2);
            // For shape 4, a stored -1 (0xFFFF) is accepted without a range check and only logged
            // at debug level.
            if (shape == 4 && stitches == -1) {
                Logger.debug(TAG, "S02 Shape(POLIGON) stitches:" + stitches);
            } else if (!checkRange(aParam, stitches)) {
                Logger.warn(TAG, "S02 " + context.getString(resid) + ":" + stitches);
                reset();
                return false;
            }
            Logger.info(TAG, "S02 " + context.getString(resid) + ":" + stitches);
        } else {
            stitches = readShort(getDataOffset() + 2);
        }

        /*
         * S03 - S05
         */
        if (shape != 4) {
            aParam = commonGroup.getParameter("SP003");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            width = readShort(getDataOffset() + 4);
            // A width of 1000 or more passes without a range check, the same rule that
            // validateWidth() applies.
            if (width < 1000 && !checkRange(aParam, width)) {
                Logger.warn(TAG, "S03 " + context.getString(resid) + ":" + width);
                reset();
                return false;
            }
            Logger.info(TAG, "S03 " + context.getString(resid) + ":" + width);

            aParam = commonGroup.getParameter("SP004");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 6;
            // The piece count is one byte read unsigned, so 0xC8 is checked as 200.
            aValue = ByteCodec.toUnsigned(data[aPos]);
            if (!checkRange(aParam, aValue)) {
                Logger.warn(TAG, "S04 " + context.getString(resid) + ":" + aValue);
                reset();
                return false;
            }
            Logger.info(TAG, "S04 " + context.getString(resid) + ":" + aValue);

            aParam = commonGroup.getParameter("SP005");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            height = readShort(getDataOffset() + 8);
            if (!checkRange(aParam, height)) {
                Logger.warn(TAG, "S05 " + context.getString(resid) + ":" + height);
                reset();
                return false;
            }
            Logger.info(TAG, "S05 " + context.getString(resid) + ":" + height);
        } else {
            // For shape 4 the height is read unchecked, and width is not read at all, so it stays
            // -1.
            height = readShort(getDataOffset() + 8);
            Logger.info(TAG, "S05:" + height);
        }

        /*
         * S11 - S14
         */
        if (shape != 3) {
            aParam = pattern.findParam("SP011");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 20;
            // S11 to S14 occupy bytes 20, 32, 21 and 33 and are checked in that order. The byte is
            // passed signed, so 0xFF is checked as -1. Shape 3 skips all four.
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S11 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S11 " + context.getString(resid) + ":" + data[aPos]);

            aParam = pattern.findParam("SP012");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 32;
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S12 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S12 " + context.getString(resid) + ":" + data[aPos]);

            aParam = pattern.findParam("SP013");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 21;
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S13 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S13 " + context.getString(resid) + ":" + data[aPos]);

            aParam = pattern.findParam("SP014");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 33;
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S14 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S14 " + context.getString(resid) + ":" + data[aPos]);
        }

        /*
         * S21 - S22
         */
        aParam = pattern.findParam("SP021");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        // Rows (offset 10) and columns (offset 12) are checked for every shape, with no exemption
        // for a common value.
        rows = readShort(getDataOffset() + 10);
        if (!checkRange(aParam, rows)) {
            Logger.warn(TAG, "S21 " + context.getString(resid) + ":" + rows);
            reset();
            return false;
        }
        Logger.info(TAG, "S21 " + context.getString(resid) + ":" + rows);

        aParam = pattern.findParam("SP022");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        columns = readShort(getDataOffset() + 12);
        if (!checkRange(aParam, columns)) {
            Logger.warn(TAG, "S22 " + context.getString(resid) + ":" + columns);
            reset();
            return false;
        }
        Logger.info(TAG, "S22 " + context.getString(resid) + ":" + columns);

        /*
         * S23 - S25
         */
        if (shape != 3) {
            aParam = pattern.findParam("SP023");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            gap = readShort(getDataOffset() + 14);
            // A gap equal to SP023's common value passes without a range check. The same exemption
            // covers bias (offset 16, unsigned) and angle (offset 18).
            if (gap != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, gap)) {
                Logger.warn(TAG, "S23 " + context.getString(resid) + ":" + gap);
                reset();
                return false;
            }
            Logger.info(TAG, "S23 " + context.getString(resid) + ":" + gap);

            aParam = pattern.findParam("SP024");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 16;
            aValue = ByteCodec.toUnsigned(data[aPos]);
            if (aValue != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, aValue)) {
                Logger.warn(TAG, "S24 " + context.getString(resid) + ":" + aValue);
                reset();
                return false;
            }
            Logger.info(TAG, "S24 " + context.getString(resid) + ":" + aValue);

            aParam = pattern.findParam("SP025");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            angle = readShort(getDataOffset() + 18);
            if (angle != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, angle)) {
                Logger.warn(TAG, "S25 " + context.getString(resid) + ":" + angle);
                reset();
                return false;
            }
            Logger.info(TAG, "S25 " + context.getString(resid) + ":" + angle);
        } else {
            // Shape 3 reads the angle without checking it and never reads gap or bias, so gap
            // stays -1.
            angle = readShort(getDataOffset() + 18);
        }

        /*
         * S26
         */
        aParam = pattern.findParam("SP026");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        // The radius at offset 22 is checked for every shape.
        radius = readShort(getDataOffset() + 22);
        if (!checkRange(aParam, radius)) {
            Logger.warn(TAG, "S26 " + context.getString(resid) + ":" + radius);
            reset();
            return false;
        }
        Logger.info(TAG, "S26 " + context.getString(resid) + ":" + radius);

        /*
         * S27 - S30
         */
        if (shape != 3) {
            aParam = pattern.findParam("SP027");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            // For shapes other than 3, spacing (offset 24) has a plain range check. Speed (26),
            // pad (28, unsigned) and pitch (30) pass when they equal their common value.
            spacing = readShort(getDataOffset() + 24);
            if (!checkRange(aParam, spacing)) {
                Logger.warn(TAG, "S27 " + context.getString(resid) + ":" + spacing);
                reset();
                return false;
            }
            Logger.info(TAG, "S27 " + context.getString(resid) + ":" + spacing);

            aParam = pattern.findParam("SP028");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            speed = readShort(getDataOffset() + 26);
            if (speed != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, speed)) {
                Logger.warn(TAG, "S28 " + context.getString(resid) + ":" + speed);
                reset();
                return false;
            }
            Logger.info(TAG, "S28 " + context.getString(resid) + ":" + speed);

            aParam = pattern.findParam("SP029");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 28;
            aValue = ByteCodec.toUnsigned(data[aPos]);
            if (aValue != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, aValue)) {
                Logger.warn(TAG, "S29 " + context.getString(resid) + ":" + aValue);
                reset();
                return false;
            }
            Logger.info(TAG, "S29 " + context.getString(resid) + ":" + aValue);

            aParam = pattern.findParam("SP030");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            pitch = readShort(getDataOffset() + 30);
            if (pitch != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, pitch)) {
                Logger.warn(TAG, "S30 " + context.getString(resid) + ":" + pitch);
                reset();
                return false;
            }
            Logger.info(TAG, "S30 " + context.getString(resid) + ":" + pitch);
        } else {
            // Shape 3 reads spacing and pitch unchecked; speed is not read, so it stays -1.
            spacing = readShort(getDataOffset() + 24);
            pitch = readShort(getDataOffset() + 30);
        }

        /*
         * S41 - S46
         */
        if (shape == 1 || shape == 2) {
            // Which of S41 to S46 are checked depends on the shape. S41 applies to shapes 1 and 2,
            // S42, S43 and S46 to every shape, S44 only to shape 2, and S45 to shapes 2 and 4. All
            // six are single signed bytes at offsets 34 to 39.
            aParam = pattern.findParam("SP041");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 34;
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S41 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S41 " + context.getString(resid) + ":" + data[aPos]);
        }

        aParam = pattern.findParam("SP042");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        aPos = getDataOffset() + 35;
        if (!checkRange(aParam, data[aPos])) {
            Logger.warn(TAG, "S42 " + context.getString(resid) + ":" + data[aPos]);
            reset();
            return false;
        }
        Logger.info(TAG, "S42 " + context.getString(resid) + ":" + data[aPos]);

        aParam = pattern.findParam("SP043");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        aPos = getDataOffset() + 36;
        if (!checkRange(aParam, data[aPos])) {
            Logger.warn(TAG, "S43 " + context.getString(resid) + ":" + data[aPos]);
            reset();
            return false;
        }
        Logger.info(TAG, "S43 " + context.getString(resid) + ":" + data[aPos]);

        if (shape == 2) {
            aParam = pattern.findParam("SP044");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 37;
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S44 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S44 " + context.getString(resid) + ":" + data[aPos]);
        }

        if (shape == 2 || shape == 4) {
            aParam = pattern.findParam("SP045");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 38;
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S45 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S45 " + context.getString(resid) + ":" + data[aPos]);
        }

        aParam = pattern.findParam("SP046");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        aPos = getDataOffset() + 39;
        if (!checkRange(aParam, data[aPos])) {
            Logger.warn(TAG, "S46 " + context.getString(resid) + ":" + data[aPos]);
            reset();
            return false;
        }
        Logger.info(TAG, "S46 " + context.getString(resid) + ":" + data[aPos]);

        /*
         * S47
         */
        if (shape != 1 && shape != 2) {
            // Only shapes 1 and 2 range-check the length at offset 40; the other shapes read it
            // unchecked.
            length = readShort(getDataOffset() + 40);
        } else {
            aParam = pattern.findParam("SP047");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            length = readShort(getDataOffset() + 40);
            if (!checkRange(aParam, length)) {
                Logger.warn(TAG, "S47 " + context.getString(resid) + ":" + length);
                reset();
                return false;
            }
            Logger.info(TAG, "S47 " + context.getString(resid) + ":" + length);
        }

        /*
         * S48 - S50
         */
        aParam = pattern.findParam("SP048");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        aPos = getDataOffset() + 42;
        // S48 (byte 42) and S49 (byte 43) are checked for every shape, and S50 (byte 44) for every
        // shape except 4.
        if (!checkRange(aParam, data[aPos])) {
            Logger.warn(TAG, "S48 " + context.getString(resid) + ":" + data[aPos]);
            reset();
            return false;
        }
        Logger.info(TAG, "S48 " + context.getString(resid) + ":" + data[aPos]);

        aParam = pattern.findParam("SP049");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        aPos = getDataOffset() + 43;
        if (!checkRange(aParam, data[aPos])) {
            Logger.warn(TAG, "S49 " + context.getString(resid) + ":" + data[aPos]);
            reset();
            return false;
        }
        Logger.info(TAG, "S49 " + context.getString(resid) + ":" + data[aPos]);

        if (shape != 4) {
            aParam = pattern.findParam("SP050");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            aPos = getDataOffset() + 44;
            if (!checkRange(aParam, data[aPos])) {
                Logger.warn(TAG, "S50 " + context.getString(resid) + ":" + data[aPos]);
                reset();
                return false;
            }
            Logger.info(TAG, "S50 " + context.getString(resid) + ":" + data[aPos]);
        }

        /*
         * S53, S51, S52
         */
        aParam = pattern.findParam("SP053");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        aPos = getDataOffset() + 45;
        // S53 is checked before S51 and S52 although its byte (45) comes before their shorts (46
        // and 48). It is read unsigned, as in getFold().
        aValue = ByteCodec.toUnsigned(data[aPos]);
        if (!checkRange(aParam, aValue)) {
            Logger.warn(TAG, "S53 " + context.getString(resid) + ":" + aValue);
            reset();
            return false;
        }
        Logger.info(TAG, "S53 " + context.getString(resid) + ":" + aValue);

        aParam = pattern.findParam("SP051");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        inset = readShort(getDataOffset() + 46);
        // The inset has no common-value exemption. The tension below does have one, matching
        // setTension().
        if (!checkRange(aParam, inset)) {
            Logger.warn(TAG, "S51 " + context.getString(resid) + ":" + inset);
            reset();
            return false;
        }
        Logger.info(TAG, "S51 " + context.getString(resid) + ":" + inset);

        aParam = pattern.findParam("SP052");
        resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
        tension = readShort(getDataOffset() + 48);
        if (tension != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, tension)) {
            Logger.warn(TAG, "S52 " + context.getString(resid) + ":" + tension);
            reset();
            return false;
        }
        Logger.info(TAG, "S52 " + context.getString(resid) + ":" + tension);

        /*
         * S61 - S66
         */
        if (shape != 3) {
            aParam = pattern.findParam("SP061");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            feed = readShort(getDataOffset() + 50);
            if (feed != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, feed)) {
                Logger.warn(TAG, "S61 " + context.getString(resid) + ":" + feed);
                reset();
                return false;
            }
            Logger.info(TAG, "S61 " + context.getString(resid) + ":" + feed);

            aParam = pattern.findParam("SP062");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            lift = readShort(getDataOffset() + 52);
            // The lift fails only when all three conditions hold: it differs from the common
            // value, it is out of range, and it is below 1000. This matches setLift(), so 1500
            // loads even when the upper bound is 200.
            if (lift != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, lift) && lift < 1000) {
                Logger.warn(TAG, "S62 " + context.getString(resid) + ":" + lift);
                reset();
                return false;
            }
            Logger.info(TAG, "S62 " + context.getString(resid) + ":" + lift);

            aParam = pattern.findParam("SP063");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            trim = readShort(getDataOffset() + 54);
            if (trim != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, trim)) {
                Logger.warn(TAG, "S63 " + context.getString(resid) + ":" + trim);
                reset();
                return false;
            }
            Logger.info(TAG, "S63 " + context.getString(resid) + ":" + trim);

            aParam = pattern.findParam("SP064");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            mode = readShort(getDataOffset() + 56);
            if (mode != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, mode)) {
                Logger.warn(TAG, "S64 " + context.getString(resid) + ":" + mode);
                reset();
                return false;
            }
            Logger.info(TAG, "S64 " + context.getString(resid) + ":" + mode);

            aParam = pattern.findParam("SP065");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            kind = readShort(getDataOffset() + 58);
            if (kind != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, kind)) {
                Logger.warn(TAG, "S65 " + context.getString(resid) + ":" + kind);
                reset();
                return false;
            }
            Logger.info(TAG, "S65 " + context.getString(resid) + ":" + kind);

            aParam = pattern.findParam("SP066");
            resid = context.getResources().getIdentifier(aParam.getName(), "string", context.getPackageName());
            flags = readShort(getDataOffset() + 60);
            if (flags != Integer.parseInt(aParam.getCommon()) && !checkRange(aParam, flags)) {
                Logger.warn(TAG, "S66 " + context.getString(resid) + ":" + flags);
                reset();
                return false;
            }
            Logger.info(TAG, "S66 " + context.getString(resid) + ":" + flags);
        }

        /*
         * 型番
         */
        aPos = getDataOffset() + 82;
        // The part number is a fixed 24-byte field ending at the first zero byte. If no zero is
        // present, all 24 bytes are used. The bytes decode with the platform default charset, the
        // same one setPartNumber() encodes with.
        byte[] buf = Arrays.copyOfRange(data, aPos, aPos + 24);
        int end = 24;
        for (int i = 0; i < 24; i++) {
            if (buf[i] == 0) {
                end = i;
                break;
            }
        }
        partNumber = new String(buf, 0, end);
        Logger.info(TAG, "Part Number:" + partNumber);

        /*
         * 工程
         */
        aPos = getDataOffset() + 106;
        // The process field follows directly at 106 (82 + 24), with the same 24-byte
        // zero-terminated rule.
        buf = Arrays.copyOfRange(data, aPos, aPos + 24);
        end = 24;
        for (int i = 0; i < 24; i++) {
            if (buf[i] == 0) {
                end = i;
                break;
            }
        }
        process = new String(buf, 0, end);
        Logger.info(TAG, "Process:" + process);

        /*
         * コメント
         */
        aPos = getDataOffset() + 130;
        // The comment field at 130 (106 + 24) is 50 bytes long and ends at 180, where the date
        // begins.
        buf = Arrays.copyOfRange(data, aPos, aPos + 50);
        end = 50;
        for (int i = 0; i < 50; i++) {
            if (buf[i] == 0) {
                end = i;
                break;
            }
        }
        comment = new String(buf, 0, end);
        Logger.info(TAG, "Comment:" + comment);

        /*
         * STEP (shape 4)
         */
        if (shape == 4) {
            // Index 0 to 8 of this list maps to SP071 to SP079 in slot order: stitches, pitch,
            // thread tension, presser, feed height, stop position, press height, oneshot, speed.
            ArrayList<SwitchParameter> stepParams = new ArrayList<>();
            stepParams.add(pattern.getGroup("SG999").getParameter("SP071"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP072"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP073"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP074"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP075"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP076"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP077"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP078"));
            stepParams.add(pattern.getGroup("SG999").getParameter("SP079"));

            // Up to twenty slots are read. Slot i starts at offset + 190 + 16i, so the last slot
            // starts at offset + 494.
            for (int i = 0; i < 20; i++) {
                int stepPos = i * 16 + (getDataOffset() + 190);
                Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "--- STEP %d ---", i + 1));

                resid = context.getResources().getIdentifier(stepParams.get(0).getName(), "string",
                        context.getPackageName());
                short stepStitches = readShort(stepPos + 0);
                // an out-of-range step ends the step list without failing the load
                if (!checkRange(stepParams.get(0), stepStitches) && stepStitches != 0) {
                    Logger.warn(TAG, String.format(ByteCodec.US_LOCALE, "S71 %s:%d",
                            context.getString(resid), stepStitches));
                    return true;
                }
                Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "S71 %s:%d",
                        context.getString(resid), stepStitches));
                // A new SettingValues is built for each slot and added to the list only after all
                // nine fields pass. The field keeps a reference to the last one built.
                settingValues = new SettingValues();
                settingValues.setStitches(stepStitches);

                resid = context.getResources().getIdentifier(stepParams.get(1).getName(), "string",
                        context.getPackageName());
                short stepPitch = readShort(stepPos + 2);
                // A step pitch of 1000 or more passes without a range check. Unlike the stitch
                // count, a failure here or in any later field resets everything and fails the
                // whole load.
                if (!checkRange(stepParams.get(1), stepPitch) && stepPitch < 1000) {
                    Logger.warn(TAG, String.format(ByteCodec.US_LOCALE, "S72 %s:%d",
                            context.getString(resid), stepPitch));
                    reset();
                    return false;
                }
                Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "S72 %s:%d",
                        context.getString(resid), stepPitch));
                settingValues.setPitch(stepPitch);

                resid = context.getResources().getIdentifier(stepParams.get(2).getName(), "string",
                        context.getPackageName());
                aPos = stepPos + 4;
                // The bytes at slot offsets 4, 8 and 10 are checked unsigned (0xC8 is 200). Those
                // at 9 and 11 are checked as signed bytes (0xC8 is -56).
                aValue = ByteCodec.toUnsigned(data[aPos]);
                if (!checkRange(stepParams.get(2), aValue)) {
                    Logger.warn(TAG, "S73 " + context.getString(resid) + ":" + aValue);
                    reset();
                    return false;
                }
                Logger.info(TAG, "S73 " + context.getString(resid) + ":" + aValue);
                // The stored tension is the raw signed byte, although the check above used its
                // unsigned value.
                settingValues.setThreadTension(data[aPos]);

                resid = context.getResources().getIdentifier(stepParams.get(3).getName(), "string",
                        context.getPackageName());
                short stepPresser = readShort(stepPos + 6);
                if (!checkRange(stepParams.get(3), stepPresser)) {
                    Logger.warn(TAG, "S74 " + context.getString(resid) + ":" + stepPresser);
                    reset();
                    return false;
                }
                Logger.info(TAG, "S74 " + context.getString(resid) + ":" + stepPresser);
                settingValues.setPresser(stepPresser);

                resid = context.getResources().getIdentifier(stepParams.get(4).getName(), "string",
                        context.getPackageName());
                aPos = stepPos + 8;
                aValue = ByteCodec.toUnsigned(data[aPos]);
                if (!checkRange(stepParams.get(4), aValue)) {
                    Logger.warn(TAG, "S75 " + context.getString(resid) + ":" + aValue);
                    reset();
                    return false;
                }
                Logger.info(TAG, "S75 " + context.getString(resid) + ":" + data[aPos]);
                settingValues.setFeedHeight(data[aPos]);

                resid = context.getResources().getIdentifier(stepParams.get(5).getName(), "string",
                        context.getPackageName());
                aPos = stepPos + 9;
                // The stop position and oneshot bytes (slot offsets 9 and 11) are passed as signed
                // bytes.
                if (!checkRange(stepParams.get(5), data[aPos])) {
                    Logger.warn(TAG, "S76 " + context.getString(resid) + ":" + data[aPos]);
                    reset();
                    return false;
                }
                Logger.info(TAG, "S76 " + context.getString(resid) + ":" + data[aPos]);
                settingValues.setStopPosition(data[aPos]);

                resid = context.getResources().getIdentifier(stepParams.get(6).getName(), "string",
                        context.getPackageName());
                aPos = stepPos + 10;
                aValue = ByteCodec.toUnsigned(data[aPos]);
                if (!checkRange(stepParams.get(6), aValue)) {
                    Logger.warn(TAG, "S77 " + context.getString(resid) + ":" + aValue);
                    reset();
                    return false;
                }
                Logger.info(TAG, "S77 " + context.getString(resid) + ":" + data[aPos]);
                settingValues.setPressHeight(data[aPos]);

                resid = context.getResources().getIdentifier(stepParams.get(7).getName(), "string",
                        context.getPackageName());
                aPos = stepPos + 11;
                if (!checkRange(stepParams.get(7), data[aPos])) {
                    Logger.warn(TAG, "S78 " + context.getString(resid) + ":" + data[aPos]);
                    reset();
                    return false;
                }
                Logger.info(TAG, "S78 " + context.getString(resid) + ":" + data[aPos]);
                settingValues.setOneshot(data[aPos]);

                resid = context.getResources().getIdentifier(stepParams.get(8).getName(), "string",
                        context.getPackageName());
                short stepSpeed = readShort(stepPos + 12);
                if (!checkRange(stepParams.get(8), stepSpeed)) {
                    Logger.warn(TAG, "S79 " + context.getString(resid) + ":" + stepSpeed);
                    reset();
                    return false;
                }
                Logger.info(TAG, "S79 " + context.getString(resid) + ":" + stepSpeed);
                settingValues.setSpeed(stepSpeed);
                // Appending in slot order gives list index i to slot i, which setStep, insertStep
                // and removeStep depend on.
                steps.add(settingValues);
            }
            return true;
        }
        return true;
    }

    /**
     * 縫い目種類の出力
     *
     * @param aShape 種類
     */
    public boolean setShape(short aShape) {
        // The check uses pattern "1", as load() does. The pattern then switches to the one named
        // after the new shape. Values already stored are not re-checked against the new shape.
        param = SewingPatternManager.getInstance().getPatternByName("1").getGroup("SG999").getParameter("SP001");
        if (!checkRange(param, aShape)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S01 " + context.getString(resid) + ":" + aShape);
            return false;
        }
        // Only offset 0 and the cached shape change here. The setters look up the pattern through
        // getPatternById(shape), so they use the new shape from this point on.
        writeShort(getDataOffset() + 0, aShape);
        this.shape = aShape;
        pattern = SewingPatternManager.getInstance().getPatternByName(String.valueOf(shape));
        return true;
    }

    /**
     * 工程
     *
     * @return
     */
    public String getProcess() {
        return this.process;
    }

    /**
     * コメントの取得
     *
     * @return コメント
     */
    public String getComment() {
        return this.comment;
    }

    /**
     * The date is six bytes at 180: year minus 2000, month, day, hour, minute and second. The text
     * shows year + 2000, then month, day, hour and minute padded to two digits; the seconds byte
     * is not shown. A year byte of 0xFF means no date and gives a placeholder of dashes.
     */
    public final String getDateText() {
        String dateText = "";
        final int pos = getDataOffset() + 180;

        if (data[pos] == (byte) 0xff) {
            dateText = "----.--.-- --:--";
        } else {
            dateText = String.format(ByteCodec.US_LOCALE, "%04d.%02d.%02d %02d:%02d",
                    2000 + data[pos], data[pos + 1], data[pos + 2], data[pos + 3], data[pos + 4]);
        }
        return dateText;
    }

    /**
     * Returns the shared static list itself, not a copy. Changes made through it bypass the step
     * slots in data, so slot edits belong in setStep, insertStep and removeStep.
     */
    public final ArrayList getSteps() {
        return steps;
    }

    /**
     * Builds a step from the default values of SP071 to SP079 in the current pattern. Type 0
     * defaults parse as integers. Other types hold display units: the default is divided by the
     * cut and rounded to the cut's decimal places before the narrowing cast. With default "0.3"
     * and cut "0.1", the quotient 2.9999999999999996 rounds to 3.0 and is stored as 3; a bare cast
     * would give 2.
     */
    public SettingValues loadStepDefaults() {
        SettingValues sValues = new SettingValues();
        SwitchParameter aParam;
        double aCut;

        try {
            /*
             * STITCHES
             */
            aParam = pattern.getGroup("SG999").getParameter("SP071");

            // Only SP071 is tested for absence; finding it missing returns null before any other
            // field is read.
            if (aParam == null) {
                Logger.warn(TAG, "Group COMMON/Parameter STEP STITCHES");
                return null;
            }
            if (aParam.getDataType() == 0) {
                sValues.setStitches(Short.parseShort(aParam.getDefaultValue()));
            } else {
                // Casting to short or byte keeps the low bits, so a quotient above the target
                // type's range wraps instead of failing.
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setStitches((short) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP072");

            if (aParam.getDataType() == 0) {
                sValues.setPitch(Short.parseShort(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setPitch((short) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP073");

            if (aParam.getDataType() == 0) {
                sValues.setThreadTension(Byte.parseByte(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setThreadTension((byte) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP074");

            if (aParam.getDataType() == 0) {
                sValues.setPresser(Short.parseShort(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setPresser((short) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP075");

            if (aParam.getDataType() == 0) {
                sValues.setFeedHeight(Byte.parseByte(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setFeedHeight((byte) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP076");

            if (aParam.getDataType() == 0) {
                sValues.setStopPosition(Byte.parseByte(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setStopPosition((byte) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP077");

            if (aParam.getDataType() == 0) {
                sValues.setPressHeight(Byte.parseByte(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setPressHeight((byte) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP078");

            if (aParam.getDataType() == 0) {
                sValues.setOneshot(Byte.parseByte(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setOneshot((byte) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

            aParam = pattern.getGroup("SG999").getParameter("SP079");

            if (aParam.getDataType() == 0) {
                sValues.setSpeed(Short.parseShort(aParam.getDefaultValue()));
            } else {
                aCut = Double.parseDouble(aParam.getCut());
                sValues.setSpeed((short) roundHalfUp(
                        (Double.parseDouble(aParam.getDefaultValue()) / aCut), decimalScale(aCut)));
            }

        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            // Any default or cut that does not parse makes the whole result null, not a partly
            // filled step.
            sValues = null;
        }

        return sValues;
    }

    public void setDate(Calendar aCalendar) {

        final int pos = getDataOffset() + 180;
        // Writes the same six-byte layout that getDateText() reads. The year is stored minus 2000,
        // so it fits a byte only for years 1872 to 2127 when read signed, and getDateText() adds
        // 2000 back.
        data[pos] = (byte) (aCalendar.get(Calendar.YEAR) - 2000);
        // Calendar months count from 0, so January is stored as 1.
        data[pos + 1] = (byte) (aCalendar.get(Calendar.MONTH) + 1);
        data[pos + 2] = (byte) aCalendar.get(Calendar.DAY_OF_MONTH);
        data[pos + 3] = (byte) aCalendar.get(Calendar.HOUR_OF_DAY);
        data[pos + 4] = (byte) aCalendar.get(Calendar.MINUTE);
        data[pos + 5] = (byte) aCalendar.get(Calendar.SECOND);
    }

    /**
     * 糸調子の出力
     *
     * @param aThread 糸調子
     */
    public boolean setThread(byte aThread) {

        // Checks against SP011 and then writes byte 20. No cached field exists; getThread() reads
        // data.
        if (!validateThread(aThread)) {
            return false;
        }

        int aPos = getDataOffset() + 20;
        data[aPos] = aThread;

        return true;
    }

    /**
     * aStepPos may equal steps.size(), which appends; with all twenty slots in use nothing is
     * inserted and false is returned. Slots from the last one down to aStepPos are
     * each copied 16 bytes higher. The walk goes backward so no slot is overwritten before it has
     * been copied. The new values then fill the freed slot, and the list gets the same insert so
     * list and slots keep matching indices.
     */
    public boolean insertStep(int aStepPos, SettingValues aSettingValues) {

        if ((aStepPos > steps.size()) || (aStepPos < 0) || (steps.size() >= 20)) {
            return false;
        }

        int startPos = getDataOffset() + 190;
        for (int i = (steps.size() - 1); i >= aStepPos; i--) {
            int step = startPos + i * 16;
            for (int j = 0; j < 16; j++) {
                // insertStep() requires fewer than 20 steps, so the highest source slot is 18 and
                // the highest target slot is 19, still inside the twenty-slot area.
                data[16 + step + j] = data[step + j];
            }
        }

        writeStepStitches(aStepPos, aSettingValues.getStitches());
        writeStepPitch(aStepPos, aSettingValues.getPitch());
        writeStepThreadTension(aStepPos, (byte) aSettingValues.getThreadTension());
        writeStepPresser(aStepPos, aSettingValues.getPresser());
        writeStepFeedHeight(aStepPos, (byte) aSettingValues.getFeedHeight());
        writeStepStopPosition(aStepPos, aSettingValues.getStopPosition());
        writeStepPressHeight(aStepPos, aSettingValues.getPressHeight());
        writeStepOneshot(aStepPos, aSettingValues.getOneshot());
        writeStepSpeed(aStepPos, aSettingValues.getSpeed());

        // The list insert shifts later entries up by one, matching the byte shift done above.
        steps.add(aStepPos, aSettingValues);
        return true;
    }

    /**
     * 針数の出力
     *
     * @param aStitches 針数
     */
    public boolean setStitches(short aStitches) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP002");

        // For shape 4 only, a value equal to SP002's default is written without a range check.
        // Every other value, and every value for other shapes, must be in range.
        if (!(((shape == 4) && (aStitches == Integer.parseInt(param.getDefaultValue()))))) {
            if (!checkRange(param, aStitches)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S02 " + context.getString(resid) + ":" + aStitches);
                return false;
            }
        }

        writeShort(getDataOffset() + 2, aStitches);
        this.stitches = aStitches;

        return true;
    }

    /**
     * Checks SP011 for the current shape. When the name has no string resource (id 0), the warning
     * is logged without a name instead of looking one up.
     */
    public boolean validateThread(byte aThread) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP011");
        if (!checkRange(param, aThread)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            if (resid == 0) {
                Logger.warn(TAG, "S11:" + aThread);
            } else {
                Logger.warn(TAG, "S11 " + context.getString(resid) + ":" + aThread);
            }
            return false;
        }
        return true;

    }

    /**
     * Plain SP002 range check with no shape-4 default exemption; setStitches() applies its own
     * rule and does not call this.
     */
    public boolean validateStitches(short aStitches) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP002");
        if (!checkRange(param, aStitches)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S02 " + context.getString(resid) + ":" + aStitches);
            return false;
        }
        return true;
    }

    /**
     * 型番の設定
     *
     * @param aPartNumber 型番
     */
    public void setPartNumber(String aPartNumber) {

        // Writes at most 24 bytes of the encoded text and pads the rest with zeros. A string of
        // exactly 24 bytes or more leaves no terminator, and load() then takes all 24 bytes.
        // Longer text is cut at 24 bytes, which may split a multi-byte character.
        int pos = getDataOffset() + 82;

        if (TextUtils.isEmpty(aPartNumber)) {
            for (int i = 0; i < 24; ++i) {
                data[pos + i] = '\0';
            }
        } else {

            byte[] buf = aPartNumber.getBytes();

            for (int i = 0; i < 24; ++i) {
                if (i < buf.length) {
                    data[pos + i] = buf[i];
                } else {
                    data[pos + i] = '\0';
                }
            }
        }
        // The field keeps the full string, so getPartNumber() can return more text than the 24
        // bytes stored in data.
        partNumber = aPartNumber;
    }

    /**
     * 厚さ（一般）の出力
     *
     * @param aPly 厚さ（一般）
     */
    public boolean setPly(byte aPly) {

        // Checks against SP012 (signed) and then writes byte 32.
        if (!validatePly(aPly)) {
            return false;
        }

        int aPos = getDataOffset() + 32;
        data[aPos] = aPly;

        return true;
    }

    /**
     * Reads SP004 from the SG999 group by name rather than through findParam, as load() does for
     * S04. It takes an int so callers can pass the unsigned byte value.
     */
    public boolean validatePieces(int aPieces) {
        param = SewingPatternManager.getInstance().getPatternById(shape).getGroup("SG999")
            .getParameter("SP004");
        if (!checkRange(param, aPieces)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S04 " + context.getString(resid) + ":" + aPieces);
            return false;
        }
        return true;
    }

    /**
     * 指定幅の出力
     *
     * @param aWidth 指定幅
     */
    public boolean setWidth(short aWidth) {

        // validateWidth() lets values of 1000 or more through unchecked. Offset 4 and the cached
        // width are updated only when it passes.
        if (!validateWidth(aWidth)) {
            return false;
        }

        int aPos = getDataOffset() + 4;
        writeShort(aPos, aWidth);
        this.width = aWidth;

        return true;
    }

    public void setProcess(String aProcess) {
        // Same fill rule as setPartNumber(), for the 24-byte process field at 106.
        int pos = getDataOffset() + 106;
        if (TextUtils.isEmpty(aProcess)) {
            for (int i = 0; i < 24; ++i) {
                data[pos + i] = '\0';
            }
        } else {

            byte[] buf = aProcess.getBytes();

            for (int i = 0; i < 24; ++i) {
                if (i < buf.length) {
                    data[pos + i] = buf[i];
                } else {
                    data[pos + i] = '\0';
                }
            }
        }
        process = aProcess;
    }

    /**
     * Checks the signed byte against SP012; called by setPly().
     */
    public boolean validatePly(byte aPly) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP012");
        if (!checkRange(param, aPly)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S12 " + context.getString(resid) + ":" + aPly);
            return false;
        }
        return true;

    }

    /**
     * Accepts SP024's common value or any in-range value. setBias() passes the unsigned form of
     * its byte.
     */
    public boolean validateBias(int aBias) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP024");

        // 参照値か範囲内？
        if ((aBias != Integer.parseInt(param.getCommon())) && (!checkRange(param, aBias))) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S24 " + context.getString(resid) + ":" + aBias);
            return false;
        }
        return true;

    }

    /**
     * 指定幅のチェック
     *
     * @param aWidth 指定幅
     * @return
     */
    public boolean validateWidth(short aWidth) {

        // Only values below 1000 are range-checked, so 1200 passes while 5 is checked against
        // SP003. This matches the rule load() applies.
        if (aWidth < 1000) {
            param = SewingPatternManager.getInstance().getPatternById(shape).getGroup("SG999")
                .getParameter("SP003");
            if (!checkRange(param, aWidth)) {
                int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
                Logger.warn(TAG, "S03 " + context.getString(resid) + ":" + aWidth);
                return false;
            }
        }

        return true;

    }

    /**
     * コメントの設定
     *
     * @param aComment コメント
     */
    public void setComment(String aComment) {

        // Same fill rule as setPartNumber(), but 50 bytes at 130. A 50-byte or longer comment
        // leaves no terminator before the date at 180.
        int pos = getDataOffset() + 130;

        if (TextUtils.isEmpty(aComment)) {
            for (int i = 0; i < 50; ++i) {
                data[pos + i] = '\0';
            }
        } else {

            byte[] buf = aComment.getBytes();
            for (int i = 0; i < 50; ++i) {
                if (i < buf.length) {
                    data[pos + i] = buf[i];
                } else {
                    data[pos + i] = '\0';
                }
            }
        }

        comment = aComment;
    }

    /**
     * 標準針号の出力
     *
     * @param aNeedle 標準針号
     */
    public boolean setNeedle(byte aNeedle) {

        // Checks against SP013 and then writes byte 21.
        if (!validateNeedle(aNeedle)) {
            return false;
        }

        int aPos = getDataOffset() + 21;
        data[aPos] = aNeedle;

        return true;
    }

    /**
     * Accepts SP029's common value or any in-range value; setPad() passes its byte as unsigned.
     */
    public boolean validatePad(int aPad) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP029");

        // 参照値か範囲内？
        if ((aPad != Integer.parseInt(param.getCommon())) && (!checkRange(param, aPad))) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S29 " + context.getString(resid) + ":" + aPad);
            return false;
        }
        return true;

    }

    public boolean setHeight(short aHeight) {

        // Checks SP005 from SG999, then updates offset 8 and the cached height.
        if (!validateHeight(aHeight)) {
            return false;
        }

        int aPos = getDataOffset() + 8;
        writeShort(aPos, aHeight);
        this.height = aHeight;

        return true;
    }

    /**
     * Only indices at or past the list size are rejected, so an empty list refuses every
     * non-negative index. Later slots move down one slot, and the forward walk reads each higher
     * slot before it is overwritten. With three steps, removing 0 copies slot 1 to 0 and slot 2 to
     * 1, fills slot 2 with 0xFF bytes, and leaves a list of two.
     */
    public boolean removeStep(int aStepPos) {

        if (aStepPos >= steps.size()) {
            return false;
        }

        int startPos = getDataOffset() + 190;
        for (int i = aStepPos; i < (steps.size() - 1); i++) {
            int step = startPos + i * 16;
            for (int j = 0; j < 16; j++) {
                data[step + j] = data[16 + step + j];
            }
        }

        int step = startPos + (steps.size() - 1) * 16;
        for (int k = 0; k < 16; k++) {
            // The freed slot is filled with 0xFF bytes, so its stitch count reads as -1.
            data[step + k] = -1;
        }
        steps.remove(aStepPos);

        return true;
    }

    /**
     * Checks SP013 for the current shape. A missing string resource (id 0) makes the warning omit
     * the name.
     */
    public boolean validateNeedle(byte aNeedle) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP013");
        if (!checkRange(param, aNeedle)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            if (resid == 0) {
                Logger.warn(TAG, "S13:" + aNeedle);
            } else {
                Logger.warn(TAG, "S13 " + context.getString(resid) + ":" + aNeedle);
            }
            return false;
        }
        return true;

    }

    /**
     * 長さのチェック
     *
     * @param aHeight 長さ
     * @return 範囲内：true 範囲外：false
     */
    public boolean validateHeight(short aHeight) {
        // Reads SP005 from the SG999 group, as load() does for S05.
        param = SewingPatternManager.getInstance().getPatternById(shape).getGroup("SG999")
            .getParameter("SP005");

        if (!checkRange(param, aHeight)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S05 " + context.getString(resid) + ":" + aHeight);
            return false;
        }
        return true;

    }

    /**
     * 熟練度の出力
     *
     * @param aWeight 熟練度
     */
    public boolean setWeight(byte aWeight) {

        // Checks against SP014 and then writes byte 33.
        if (!validateWeight(aWeight)) {
            return false;
        }

        int aPos = getDataOffset() + 33;
        data[aPos] = aWeight;

        return true;
    }

    public boolean setRows(short aRows) {

        // Checks SP021, then updates offset 10 and the cached rows.
        if (!validateRows(aRows)) {
            return false;
        }

        int aPos = getDataOffset() + 10;
        writeShort(aPos, aRows);
        this.rows = aRows;

        return true;
    }

    /**
     * 熟練度のチェック
     *
     * @param aWeight 熟練度
     * @return 範囲内：true 範囲外：false
     */
    public boolean validateWeight(byte aWeight) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP014");

        // check S14 range
        if (!checkRange(param, aWeight)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S14 " + context.getString(resid) + ":" + aWeight);
            return false;
        }
        return true;
    }

    /**
     * 列数のチェック
     *
     * @param aRows 列数
     * @return 範囲内：true 範囲外：false
     */
    public boolean validateRows(short aRows) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP021");

        // check S21 range
        if (!checkRange(param, aRows)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S21 " + context.getString(resid) + ":" + aRows);
            return false;
        }
        return true;
    }

    public boolean setBias(byte aBias) {

        // The bias byte is validated as unsigned (0xC8 as 200) and stored at offset 16 unchanged;
        // there is no cached field.
        if (!validateBias(ByteCodec.toUnsigned(aBias))) {
            return false;
        }

        int aPos = getDataOffset() + 16;
        data[aPos] = aBias;

        return true;
    }

    public boolean setColumns(short aColumns) {

        // Checks SP022, then updates offset 12 and the cached columns.
        if (!validateColumns(aColumns)) {
            return false;
        }

        int aPos = getDataOffset() + 12;
        writeShort(aPos, aColumns);
        this.columns = aColumns;

        return true;
    }

    public boolean setPad(byte aPad) {

        // Like setBias(), the byte is checked unsigned and written raw at offset 28.
        if (!validatePad(ByteCodec.toUnsigned(aPad))) {
            return false;
        }

        int aPos = getDataOffset() + 28;
        data[aPos] = aPad;

        return true;
    }

    /**
     * 列数のチェック
     *
     * @param aColumns 列数
     * @return 範囲内：true 範囲外：false
     */
    public boolean validateColumns(short aColumns) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP022");

        // check S22 range
        if (!checkRange(param, aColumns)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S22 " + context.getString(resid) + ":" + aColumns);
            return false;
        }
        return true;
    }

    /**
     * Public entry to the protected reset(); afterwards, setters need another load() before they
     * have a context.
     */
    public void clear() {
        reset();
    }

    public boolean setDirection(byte aDirection) {
        // Checks SP041 and writes byte 34. load() checks this byte only for shapes 1 and 2, while
        // this setter checks it for any shape.
        if (!validateDirection(aDirection)) {
            return false;
        }

        int aPos = getDataOffset() + 34;
        data[aPos] = aDirection;

        return true;
    }

    public boolean setGap(short aGap) {

        // validateGap() lets SP023's common value through; otherwise the value must be in range
        // before offset 14 and the cached gap change.
        if (!validateGap(aGap)) {
            return false;
        }

        int aPos = getDataOffset() + 14;
        writeShort(aPos, aGap);
        this.gap = aGap;

        return true;
    }

    /**
     * Returns the backing array itself, so the caller sees every later setter write, and the
     * caller's changes to it reach this object.
     */
    public byte[] getData() {
        return data;
    }

    public short getShape() {
        return shape;
    }

    public boolean validateDirection(byte aDirection) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP041");
        if (!checkRange(param, aDirection)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S41 " + context.getString(resid) + ":" + aDirection);
            return false;
        }
        return true;
    }

    public boolean validateGap(short aGap) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP023");

        // 参照値か範囲内？
        if ((aGap != Integer.parseInt(param.getCommon())) && (!checkRange(param, aGap))) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S23 " + context.getString(resid) + ":" + aGap);
            return false;
        }
        return true;

    }

    /**
     * Checks against SP042 inline and then writes byte 35, with no separate validator.
     */
    public boolean setHook(byte aHook) {

        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP042");
        if (!checkRange(param, aHook)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S42 " + context.getString(resid) + ":" + aHook);
            return false;
        }
        int aPos = getDataOffset() + 35;
        data[aPos] = aHook;

        return true;
    }

    public boolean setAngle(short aAngle) {

        // validateAngle() lets SP025's common value through before offset 18 and the cached angle
        // are updated.
        if (!validateAngle(aAngle)) {
            return false;
        }

        int aPos = getDataOffset() + 18;
        writeShort(aPos, aAngle);
        this.angle = aAngle;

        return true;
    }

    public short getStitches() {
        return stitches;
    }

    /**
     * Checks against SP043 inline and then writes byte 36.
     */
    public boolean setLoop(byte aLoop) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP043");
        if (!checkRange(param, aLoop)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S43 " + context.getString(resid) + ":" + aLoop);
            return false;
        }
        int aPos = getDataOffset() + 36;
        data[aPos] = aLoop;

        return true;
    }

    public boolean validateAngle(short aAngle) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP025");

        // 参照値か範囲内？
        if ((aAngle != Integer.parseInt(param.getCommon())) && (!checkRange(param, aAngle))) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S25 " + context.getString(resid) + ":" + aAngle);
            return false;
        }
        return true;
    }

    public short getWidth() {
        return width;
    }

    public boolean setRidge(byte aRidge) {

        // Checks SP044 and then writes byte 37.
        if (!validateRidge(aRidge)) {
            return false;
        }

        int aPos = getDataOffset() + 37;
        data[aPos] = aRidge;

        return true;
    }

    public boolean setRadius(short aRadius) {

        // Checks SP026, then updates offset 22 and the cached radius.
        if (!validateRadius(aRadius)) {
            return false;
        }

        int aPos = getDataOffset() + 22;
        writeShort(aPos, aRadius);
        this.radius = aRadius;

        return true;
    }

    /**
     * Reads byte 6 as unsigned, the same reading used by load() and setPieces().
     */
    public int getPieces() {
        int aPos = getDataOffset() + 6;
        return ByteCodec.toUnsigned(data[aPos]);
    }

    public boolean validateRidge(byte aRidge) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP044");
        if (!checkRange(param, aRidge)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S44 " + context.getString(resid) + ":" + aRidge);
            return false;
        }
        return true;

    }

    public boolean validateRadius(short aRadius) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP026");
        if (!checkRange(param, aRadius)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S26 " + context.getString(resid) + ":" + aRadius);
            return false;
        }
        return true;

    }

    public short getHeight() {
        return height;
    }

    public boolean setBead(byte aBead) {

        // Checks SP045 and then writes byte 38.
        if (!validateBead(aBead)) {
            return false;
        }

        int aPos = getDataOffset() + 38;
        data[aPos] = aBead;

        return true;
    }

    public boolean setSpacing(short aSpacing) {

        // Checks SP027, then updates offset 24 and the cached spacing.
        if (!validateSpacing(aSpacing)) {
            return false;
        }

        int aPos = getDataOffset() + 24;
        writeShort(aPos, aSpacing);
        this.spacing = aSpacing;

        return true;
    }

    /**
     * Returns byte 20 signed, as setThread() stored it.
     */
    public byte getThread() {
        int aPos = getDataOffset() + 20;
        return data[aPos];
    }

    public boolean validateBead(byte aBead) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP045");
        if (!checkRange(param, aBead)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S45 " + context.getString(resid) + ":" + aBead);
            return false;
        }
        return true;

    }

    public boolean validateSpacing(short aSpacing) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP027");
        if (!checkRange(param, aSpacing)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S27 " + context.getString(resid) + ":" + aSpacing);
            return false;
        }
        return true;
    }

    public byte getPly() {
        int aPos = getDataOffset() + 32;
        return data[aPos];
    }

    /**
     * Checks against SP046 inline and then writes byte 39.
     */
    public boolean setNotch(byte aNotch) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP046");
        if (!checkRange(param, aNotch)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S46 " + context.getString(resid) + ":" + aNotch);
            return false;
        }
        int aPos = getDataOffset() + 39;
        data[aPos] = aNotch;

        return true;
    }

    public boolean setSpeed(short aSpeed) {

        // validateSpeed() lets SP028's common value through before offset 26 and the cached speed
        // are updated.
        if (!validateSpeed(aSpeed)) {
            return false;
        }

        int aPos = getDataOffset() + 26;
        writeShort(aPos, aSpeed);
        this.speed = aSpeed;

        return true;
    }

    public byte getNeedle() {
        int aPos = getDataOffset() + 21;
        return data[aPos];
    }

    /**
     * Checks against SP048 inline and then writes byte 42.
     */
    public boolean setWedge(byte aWedge) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP048");
        if (!checkRange(param, aWedge)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S48 " + context.getString(resid) + ":" + aWedge);
            return false;
        }
        int aPos = getDataOffset() + 42;
        data[aPos] = aWedge;

        return true;
    }

    public boolean validateSpeed(short aSpeed) {

        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP028");

        // 参照値か範囲内？
        if ((aSpeed != Integer.parseInt(param.getCommon()))
                && (!checkRange(param, aSpeed))) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S28 " + context.getString(resid) + ":" + aSpeed);
            return false;
        }
        return true;
    }

    public byte getWeight() {
        int aPos = getDataOffset() + 33;
        return data[aPos];
    }

    /**
     * Checks against SP049 inline and then writes byte 43.
     */
    public boolean setTuck(byte aTuck) {

        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP049");
        if (!checkRange(param, aTuck)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S49 " + context.getString(resid) + ":" + aTuck);
            return false;
        }

        int aPos = getDataOffset() + 43;
        data[aPos] = aTuck;

        return true;
    }

    public boolean setPitch(short aPitch) {

        // validatePitch() lets SP030's common value through before offset 30 and the cached pitch
        // are updated.
        if (!validatePitch(aPitch)) {
            return false;
        }

        int aPos = getDataOffset() + 30;
        writeShort(aPos, aPitch);
        this.pitch = aPitch;

        return true;
    }

    public short getRows() {
        return rows;
    }

    public boolean setPleat(byte aPleat) {

        // Checks SP050 and then writes byte 44.
        if (!validatePleat(aPleat)) {
            return false;
        }

        int aPos = getDataOffset() + 44;
        data[aPos] = aPleat;

        return true;
    }

    public boolean validatePitch(short aPitch) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP030");

        // 参照値か範囲内？
        if ((aPitch != Integer.parseInt(param.getCommon()))
                && (!checkRange(param, aPitch))) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S30 " + context.getString(resid) + ":" + aPitch);
            return false;
        }
        return true;
    }

    public short getColumns() {
        return columns;
    }

    public boolean validatePleat(byte aPleat) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP050");
        if (!checkRange(param, aPleat)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S50 " + context.getString(resid) + ":" + aPleat);
            return false;
        }
        return true;
    }

    public boolean setLength(short aLength) {

        // validateLength() applies a plain SP047 check for any shape, although load() checks this
        // offset only for shapes 1 and 2.
        if (!validateLength(aLength)) {
            return false;
        }

        int aPos = getDataOffset() + 40;
        writeShort(aPos, aLength);
        this.length = aLength;

        return true;
    }

    public short getGap() {
        return gap;
    }

    public boolean setFold(byte aFold) {
        // The byte is converted to unsigned for the SP053 check, so 0xC8 is validated as 200, then
        // stored raw at offset 45.
        int fold = ByteCodec.toUnsigned(aFold);

        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP053");

        if (!checkRange(param, fold)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S53 " + context.getString(resid) + ":" + fold);
            return false;
        }

        int aPos = getDataOffset() + 45;
        data[aPos] = aFold;

        return true;
    }

    public boolean validateLength(short aLength) {
        param = SewingPatternManager.getInstance().getPatternById(shape).findParam("SP047");
        if (!checkRange(param, aLength)) {
            int resid = context.getResources().getIdentifier(param.getName(), "string", context.getPackageName());
            Logger.warn(TAG, "S47 " + context.getString(resid) + ":" + aLength);
            return false;
        }
        return true;
    }

    /**
     * Reads byte 16 as unsigned, the same form that setBias() validates.
     */
    public int getBias() {
        int aPos = getDataOffset() + 16;
        return ByteCodec.toUnsigned(data[aPos]);
    }

    public boolean setInset(short aInset) {

        // validateInset() checks SP051 with no common-value exemption; on success, offset 46 and
        // the cached inset are updated.
        if (!validateInset(aInset)) {
            return false;
        }

        int aPos = getDataOffset() + 46;
        writeShort(aPos, aInset);
        this.inset = aInset;

        return true;
    }


}
