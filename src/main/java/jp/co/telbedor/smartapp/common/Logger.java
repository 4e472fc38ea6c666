/*
 * Each method ignores its arguments, so nothing is logged, but callers still build their message
 * strings.
 */
package jp.co.telbedor.smartapp.common;

/**
 * Logging facade; all output is disabled.
 */
public class Logger {

  public static void info(String tag, String msg) {
  }
  public static void verbose(String tag, String msg) {
  }
  public static void debug(String tag, String msg) {
  }
  public static void warn(String tag, String msg) {
  }
  public static void logException(String tag, Throwable e) {
  }
}
