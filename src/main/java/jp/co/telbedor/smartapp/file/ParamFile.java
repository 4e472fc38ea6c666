/*
 * Keeps one shared instance that parses a parameter file through the inherited header code and
 * rejects any header id other than MSWD. A successful load stores the context and loads a switch
 * table named after the model info. It then logs each table parameter's stored value. Parameters
 * are up to 500 shorts, placed two bytes apart from the data offset, and index i matches table key
 * MP followed by i+1 in three digits. setParam depends on the context and table that load sets up,
 * so a successful load must come first. Every value is range-checked either as a raw integer or
 * after scaling by a cut factor and rounding to one decimal.
 */
package jp.co.telbedor.smartapp.file;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.info.SwitchManager;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

/**
 * 設定アプライMSWDファイルクラス
 */
public class ParamFile extends FileHeader {

    private static final String TAG = ParamFile.class.getSimpleName();
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still produce a
     * single instance.
     */
    private static ParamFile mInstance = null;

    /**
     * Set only after the header type check passes, and used to look up string resources by
     * parameter name.
     */
    private Context context ;

    private ParamFile() {
        super();
    }

    /**
     * singletonオブジェクトを返します。
     *
     * @return singletonオブジェクト
     */
    public static synchronized ParamFile getInstance() {
        if (mInstance == null) {
            mInstance = new ParamFile();
        }
        return mInstance;
    }

    /**
     * 内部リソースを初期化する。
     */
    @Override
    protected void reset() {
        super.reset();
    }

    /**
     * 指定のバイナリーデータを設定のファイルから読み込みます。
     *
     * @param data 設定のファイルのバイナリーデータ を指定します。
     * @return 読み込みに成功した場合は true、それ以外の場合は false を返します。
     */
    public boolean load(Context context, byte[] data) {

        // Resets the inherited state so that each call parses the new buffer from scratch.
        reset();

        if (parseHeader(data)) {

            // ファイル種別
            if (getHeaderId().compareTo("MSWD") != 0) {
                Logger.warn(TAG, String.format("Different file type:%s", getHeaderId()));
                // Records the file-type mismatch and returns before the context or switch table
                // are touched.
                errorCode = 0x1100;
                return false;
            }

            // context保存
            this.context = context;
            // テーブルファイル名
            String table_file = getModelInfo().toLowerCase().replace(' ', '_');
            // The model info is lower-cased and its spaces become underscores, so "Model A1"
            // becomes "model_a1", before removeMatches is applied with "-".
            table_file = removeMatches(table_file, "-");

            // The table loaded here supplies both the parameter index walked below and the lookups
            // that setParam makes.
            SwitchManager.getInstance().loadNamed(context, table_file);

            Map<String, SwitchParameter> map_val = SwitchManager.getInstance().getParameterIndex();
            // An out-of-range value is only logged as a warning and does not make load return
            // false.
            for (Map.Entry<String, SwitchParameter> entry : map_val.entrySet()) {
                String key = entry.getKey();
                SwitchParameter si = entry.getValue();

                int resId = getStringResId(si);
                // As in setParam, the log falls back to the bare key when no string resource has
                // the parameter's name.
                String label = (resId == 0) ? "" : " " + this.context.getString(resId);
                // Table numbers start at 1 and getParam indexes start at 0. A number that is not
                // an integer, or lies outside 1 to 500, throws NumberFormatException out of load.
                short pval = this.getParam(Integer.parseInt(si.getNo()) - 1);
                if (!isWithinRange(si, pval)) {
                    // Both branches use the same format, so MP001 with value 12 and no label logs
                    // "MP001:0012(x000C)". A value of -1 prints as FFFF because %X formats a Short
                    // as unsigned 16-bit.
                    Logger.warn(TAG, String.format(ByteCodec.US_LOCALE,
                            "%s%s:%04d(x%04X)", key, label, pval, pval));
                } else {
                    Logger.info(TAG, String.format(ByteCodec.US_LOCALE,
                            "%s%s:%04d(x%04X)", key, label, pval, pval));
                }
            }

            return true;
        }

        return false;
    }

    /**
     * 指定のindexのパラメーターデータをセットします。
     *
     * @param index パラメーターデータ index を指定します。
     * @param value パラメーターデータ の値を指定します。
     * @return 成功した場合は true、それ以外の場合は false を返します。
     */
    public boolean setParam(int index, short value) {

        // Uses the same 0 to 499 bound as getParam, so the key built next runs from MP001 to
        // MP500.
        if ((index >= 500) || (index < 0)) {
            throw new NumberFormatException("Invalid index: \"" + index + "\"");
        }

        // チェックする
        String key = String.format(ByteCodec.US_LOCALE, "MP%03d", index+1);

        SwitchParameter si = SwitchManager.getInstance().findParameter(key);

        // A parameter missing from the loaded table throws, whereas an out-of-range value only
        // returns false.
        if (si == null) {
            throw new NumberFormatException("Invalid Param No: \"" + key + "\"");
        }

        // A rejected value is logged, with its resource label when one exists, and the buffer is
        // left unchanged.
        if (!isWithinRange(si, value)) {
            int resId = context.getResources().getIdentifier(
                    si.getName() , "string", context.getPackageName());
            if (resId == 0) {
                Logger.warn(TAG, String.format(ByteCodec.US_LOCALE,
                        "SET %s:%d", key , value));
            } else {
                Logger.warn(TAG, String.format(ByteCodec.US_LOCALE,
                        "SET %s %s:%d", key , context.getString(resId), value));
            }
            return false;
        }

        // Each parameter takes two bytes, so index 3 is written at data offset + 6.
        writeShort(getDataOffset() + (index * 2), value);
        return true;
    }

    /**
     * 指定したindexのパラメータデータを返します。
     *
     * @param index パラメーターデータ index を指定します。
     * @return 指定するindexに対応する値
     */
    public short getParam(int index) {
        if ((index >= 500) || (index < 0)) {
            throw new NumberFormatException("Invalid index: \"" + index + "\"");
        }

        return readShort(getDataOffset() + (index * 2));
    }

    /**
     * Returns the inherited buffer itself, so values written by setParam show up in it.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * getIdentifier returns 0 when no string resource carries the parameter's name.
     */
    private int getStringResId(SwitchParameter pinfo) {
        return context.getResources().getIdentifier(
                pinfo.getName() , "string", context.getPackageName());
    }

    /**
     * Rounds half-up to one decimal through the value's decimal string, so 2.25 becomes 2.3
     * without binary-double error.
     */
    private double roundAt(double target) {
        return new BigDecimal(String.valueOf(target))
                .setScale(1, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * With data type 0, the raw short is compared with short bounds. Any other type multiplies by
     * the cut and rounds; for example, cut 0.1 and value 25 give 2.5, which passes for a range of
     * 0.0 to 5.0.
     */
    private boolean isWithinRange(SwitchParameter pinfo, short value) {

        try {
            if (pinfo.getDataType() == 0) {
                // A bound that is not a valid short makes parseShort throw, which the catch below
                // turns into false.
                short rangeLow = Short.parseShort(pinfo.getRangeLow());
                short rangeHigh = Short.parseShort(pinfo.getRangeHigh());
                if (rangeLow <= value && value <= rangeHigh) {
                    return true;
                } else {
                    Logger.warn(TAG, "Range " + rangeLow + " ~ " + rangeHigh + " value " + value);
                    return false;
                }
            } else {
                double cut = Double.parseDouble(pinfo.getCut());
                double target = roundAt(cut * value);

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
            // An unparsable bound or cut counts as out of range instead of being propagated.
            Logger.logException(TAG, e);
            Logger.warn(TAG, "number parse:" + e.getMessage());
            return false;
        }
    }
}
