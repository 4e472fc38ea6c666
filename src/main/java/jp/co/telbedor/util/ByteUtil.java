/*
 * Converts between shorts, hex strings and byte arrays; the three static helpers keep no state and
 * each returns a new array or string.
 */
package jp.co.telbedor.util;

/**
 * バイト配列の変換ユーティリティ。
 */
public class ByteUtil {

    /**
     * shortをビッグエンディアンの2バイトに変換する。
     */
    public static byte[] toBytes(short value) {
        // The high byte comes first: 0x1234 gives {0x12, 0x34}, and each cast keeps only the low
        // eight bits.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    /**
     * 16進文字列("25"など)を2桁ずつバイトに変換する。
     */
    public static byte[] hexToBytes(String hex) {
        // Integer division halves the length, so an odd-length string drops its last character; a
        // non-hex pair makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * バイト配列を16進文字列に変換する。
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so (byte) -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
