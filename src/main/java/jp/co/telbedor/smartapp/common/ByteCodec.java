/*
 * Static helpers for byte and index conversions that keep a flag bit and skip index slot 2.
 */
package jp.co.telbedor.smartapp.common;

import java.util.Locale;

public class ByteCodec {
  public static final Locale US_LOCALE = Locale.US;

  /**
   * Shifts value left one bit and puts flag in bit 0, e.g. packBit(5, true) is 11; the cast keeps
   * only the low byte.
   */
  public static byte packBit(byte value, boolean flag) {
    return (byte) (flag ? 1 + (value * 2) : value * 2);
  }

  public static int toUnsigned(byte value) {
    return value & 0xff;
  }

  public static int subtractFour(int value) {
    return value - 4;
  }

  public static byte halve(byte value) {
    return (byte) (value / 2);
  }

  public static int addFour(int value) {
    return value + 4;
  }

  /**
   * Closes the gap at slot 2: 3 gives 2 and 4 gives 3, while 2 stays 2; expandIndex maps 2 back to
   * 3, so it never returns 2.
   */
  public static int compactIndex(int index) {
    return index >= 3 ? index - 1 : index;
  }

  public static int expandIndex(int index) {
    return index >= 2 ? index + 1 : index;
  }
}
