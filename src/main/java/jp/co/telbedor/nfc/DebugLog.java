/*
 * Collects debug messages and errors in two static buffers that all callers share, each entry
 * ending with a newline.
 */
package jp.co.telbedor.nfc;

// エラーログ管理用クラス
public class DebugLog {
	private static StringBuffer errors = new StringBuffer();
	private static StringBuffer messages = new StringBuffer();

	public static void addMessage(String string) {
		messages.append(string);
		messages.append("\n");
	}
	public static void addError(String string) {
		errors.append(string);
		errors.append("\n");
	}
	
}
