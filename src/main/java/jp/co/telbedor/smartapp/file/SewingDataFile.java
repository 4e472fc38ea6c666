/*
 * Loads a file whose header ID is "ERDT" into one shared instance. The inherited parseHeader
 * checks the header, then load reads a serial number, ring indices and 20-byte pattern records
 * from the data block, filling the static entries list in the order the indices give. Counter
 * getters read the array on each call, so they and getEntries follow the last load, and a failed
 * load empties the list.
 */
package jp.co.telbedor.smartapp.file;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;

public class SewingDataFile extends FileHeader {
    private static final String TAG = SewingDataFile.class.getSimpleName();
    private static SewingDataFile instance = null;
    /**
     * Shared list of PatternRecord objects, created in getInstance; reset clears it, and since the
     * constructor is private every instance comes from getInstance with the list present.
     */
    private static ArrayList entries = null;
    private Context context;
    private String serialNumber;

    private SewingDataFile() {

    }

    /**
     * Record i starts at data offset + 44 + 20 * i, so i = 2 starts 84 bytes in. Fields: index at
     * 0, pattern number at 2, stitches at 4, date at 8 (first byte 0xFF when unset), start
     * stitches at 14, time at 16. A record past the array end gives false; a negative index adds
     * nothing.
     */
    private boolean readEntry(int section_index) {
        int offset = 0;
        boolean result = false;
        if (section_index >= 0) {
            // 20 byte records starting 44 byte after the data offset
            offset = getDataOffset() + 44 + (20 * section_index);
            if (offset + 20 > data.length) {
                Logger.warn(TAG, "Entry out of range:" + section_index);
                return result;
            }

            short index = readShort(offset + 0);
            short pattern_no = readShort(offset + 2);
            int accumulated_stitches = readInt(offset + 4);
            // Covers the same four bytes that are read as accumulated_stitches.
            byte[] stitch_bytes = Arrays.copyOfRange(data, offset + 4, offset + 8);
            short start_stitches = readShort(offset + 14);
            int accumulated_time = readInt(offset + 16);

            //YYYY.MM.DD hh:mm
            String date_text = "";
            if (data[offset + 8] == (byte) 0xFF) {
                date_text = "----.--.--" + " " + "--:--";
            }
            else {
                date_text = formatDate(offset + 8);
            }

            PatternRecord rec = new PatternRecord(index,
                    pattern_no,
                    accumulated_stitches,
                    stitch_bytes,
                    date_text,
                    start_stitches,
                    accumulated_time
            );

            entries.add(rec);

            Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "%02d:%02d %02d %d %s %d %d",
                    section_index, index, pattern_no, accumulated_stitches,
                    date_text, start_stitches, accumulated_time));
            result = true;
        }

        return result;
    }

    public static synchronized SewingDataFile getInstance() {
        if (null == instance) {
            instance = new SewingDataFile();
        }
        if (entries == null) {
            entries = new ArrayList();
        }
        return instance;
    }

    /**
     * Also runs when parseHeader rejects data, so a failed load never keeps entries from an
     * earlier file.
     */
    @Override
    protected void reset() {
        super.reset();
        entries.clear();
    }

    /**
     * Any other accepted header ID logs a warning and returns false without reading the block. The
     * 44-byte check covers the serial number, counters and indices read below; readEntry checks
     * each record itself.
     */
    public boolean load(Context context, byte[] data) {
        boolean result = false;

        reset();

        if (!parseHeader(data)) {
            return result;
        }


        if (getHeaderId().compareTo("ERDT") != 0) {
            //違うファイルの場合
            Logger.warn(TAG, String.format("Different file type:%s", getHeaderId()));
        }
        else {
            this.context = context;

            if (getDataOffset() + 44 > this.data.length) {
                Logger.warn(TAG, "Data offset out of range:" + getDataOffset());
                return result;
            }

            // Slots 0 to 98 form a ring. Both indices 0 read slot 0 only; a first index above the
            // last reads downward, so 5 and 2 read 5, 4, 3, 2; otherwise it reads down to 0 and
            // wraps from 98, so 1 and 97 read 1, 0, 98, 97. A negative index reads no records, yet
            // load still succeeds.
            int firstIndex = getFirstIndex();
            int lastIndex = getLastIndex();
            if ((firstIndex >= 0) && (lastIndex >= 0)) {

                if ((firstIndex == 0) && (lastIndex == 0)) {
                    readEntry(0);
                }
                else {
                    if (firstIndex > lastIndex) {
                        //firstIndex...lastIndex
                        int cii = lastIndex;
                        while (cii <= firstIndex) {
                            readEntry(firstIndex + lastIndex - cii);
                            cii++;
                        }
                    }
                    else {
                        int cii = 0;
                        while (cii <= firstIndex) {
                            //firstIndex...0
                            readEntry(firstIndex - cii);
                            cii++;
                        }
                        //98...lastIndex
                        cii = lastIndex;
                        while (cii <= 98) {
                            readEntry(98 + lastIndex - cii);
                            cii++;
                        }
                    }
                }
            }

            // The first 16 bytes of the data block, cleaned and trimmed like the model info.
            int offset = getDataOffset() + 0;
            byte[] temp = Arrays.copyOfRange(this.data, offset, offset + 16);
            for (int i = 0; i < temp.length; i++) {
                int bd = temp[i] & 0xFF;
                if ((bd < 0x20) || (bd > 0x7F)) {
                    temp[i] = 0x20;
                }
            }

            serialNumber = new String(temp).trim();
            Logger.info(TAG, "SERIAL_NO:" + serialNumber);
            result = true;
        }
        return result;
    }

    public byte[] getData() {
        return this.data;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Counters are little-endian ints at data offset 16, 20, 24 and 28; they need a successful
     * load, since a failed one leaves data null.
     */
    public int getNeedleCount() {
        return readInt(getDataOffset() + 16);
    }

    public int getThreadCuttingCount() {
        return readInt(getDataOffset() + 20);
    }

    public int getEvolutionTime() {
        return readInt(getDataOffset() + 24);
    }

    public int getEnergizationTime() {
        return readInt(getDataOffset() + 28);
    }

    /**
     * Ring indices at data offset 40 and 42 that set which records load reads.
     */
    public short getFirstIndex() {
        return readShort(getDataOffset() + 40);
    }

    public short getLastIndex() {
        return readShort(getDataOffset() + 42);
    }

    /**
     * Returns the shared list itself, whose contents the next load replaces.
     */
    public final ArrayList getEntries() {
        return entries;
    }
}
