/*
 * First byte of every result array: SUCCESS 0 or FAILURE 1, followed by an ErrorCode byte.
 */
package jp.co.telbedor.nfc;

/**
 * 成功・失敗を表すコード
 */
public enum ResultCode {

    /**
     * コマンドが成功したことを表す
     */
    SUCCESS(0x00), FAILURE(0x01);

    private final byte code;

    private ResultCode(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
