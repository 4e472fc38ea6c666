/*
 * Builds byte images of .EPD, .MSW and .ERD files for the tests. image() lays out the 80-byte
 * header and a zeroed data area, and epd(), msw() and erd() then fill that area from DATA. Every
 * multi-byte value goes through putShort and putInt, which write little-endian. SaveFilesTest
 * reads the saved date back from bytes 64 to 66, where image() leaves 0xFF.
 */
package jp.co.telbedor.smartapp.file;

/**
 * Test helper: builds .EPD, .MSW and .ERD file images as FileHeader and the loaders read them. An
 * 80-byte header (model struct at 16) is followed by the data area at DATA.
 */
public final class TestFiles {
    public static final int DATA = 80;

    private TestFiles() {
    }

    /** Header with the given ID, model "TEST" and an unset date, then a zeroed data area. */
    public static byte[] image(String id, int dataSize) {
        // The header comes before the data, so for dataSize 510 the image is 590 bytes.
        byte[] f = new byte[DATA + dataSize];
        // Exactly four bytes of id are copied, so an id shorter than four bytes throws.
        System.arraycopy(id.getBytes(), 0, f, 0, 4);
        // Byte 6 holds 16, where the model struct starts, byte 8 holds DATA, and bytes 12 to 15
        // hold the data size.
        f[6] = 16;
        f[8] = DATA;
        putInt(f, 12, dataSize);
        System.arraycopy("TEST".getBytes(), 0, f, 16, 4);
        // Offset 64 is 48 bytes into the model struct, and 0xFF there leaves the date unset.
        f[16 + 48] = (byte) 0xFF;
        return f;
    }

    /**
     * A pattern of the given shape (1-4) that passes every range in raw/sewing_pattern_group.xml.
     * Width 25, rows 3, columns 3, speed 20, tension 50. The first steps slots hold steps of
     * 10, 11, ... stitches; the rest are empty (0xFF).
     */
    public static byte[] epd(int shape, int stitches, int steps) {
        byte[] f = image("ELPD", 510);
        putShort(f, DATA, shape);
        putShort(f, DATA + 2, stitches);
        putShort(f, DATA + 4, 25);
        putShort(f, DATA + 10, 3);
        putShort(f, DATA + 12, 3);
        putShort(f, DATA + 26, 20);
        putShort(f, DATA + 48, 50);
        // Twenty 16-byte step slots from offset 190 fill the data area exactly, since 190 + 20 *
        // 16 = 510.
        for (int i = 0; i < 20; i++) {
            int s = DATA + 190 + i * 16;
            if (i >= steps) {
                java.util.Arrays.fill(f, s, s + 16, (byte) 0xFF);
                continue;
            }
            // With steps 2, slot 0 holds 10 stitches and slot 1 holds 11, while slots 2 to 19 are
            // all 0xFF.
            putShort(f, s, 10 + i);
            putShort(f, s + 2, 25);
            f[s + 8] = 4;
            putShort(f, s + 12, 2000);
        }
        return f;
    }

    /** A memory switch file whose switches 1, 2, ... hold the given values. */
    public static byte[] msw(int... values) {
        byte[] f = image("MSWD", 1000);
        // The data area holds 500 shorts, so more than 500 values runs past the end of the array.
        for (int i = 0; i < values.length; i++) {
            putShort(f, DATA + i * 2, values[i]);
        }
        return f;
    }

    /** A maintenance file with the serial, counters 16..28 = 1..4 and record n holding index n. */
    public static byte[] erd(String serial, int firstIndex, int lastIndex) {
        byte[] f = image("ERDT", 44 + 99 * 20);
        // The serial is written from DATA, and one longer than 16 bytes runs into the counters at
        // DATA + 16.
        System.arraycopy(serial.getBytes(), 0, f, DATA, serial.length());
        for (int i = 0; i < 4; i++) {
            putInt(f, DATA + 16 + i * 4, i + 1);
        }
        putShort(f, DATA + 40, firstIndex);
        putShort(f, DATA + 42, lastIndex);
        // Each record's first short is its own index and its byte 8 is 0xFF, so no record starts
        // with a date.
        for (int n = 0; n < 99; n++) {
            int r = DATA + 44 + n * 20;
            putShort(f, r, n);
            f[r + 8] = (byte) 0xFF;
        }
        return f;
    }

    /**
     * The low byte goes first, and bits above 16 are dropped.
     */
    public static void putShort(byte[] f, int pos, int v) {
        f[pos] = (byte) v;
        f[pos + 1] = (byte) (v >> 8);
    }

    public static void putInt(byte[] f, int pos, int v) {
        // The low half goes at pos and the high half at pos + 2.
        putShort(f, pos, v);
        putShort(f, pos + 2, v >> 16);
    }
}
