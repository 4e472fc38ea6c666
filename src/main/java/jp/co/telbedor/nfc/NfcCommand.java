/*
 * Two-byte command codes for the panel protocol, written by NfcCommander at frame offsets 2 and 3.
 */
package jp.co.telbedor.nfc;

import jp.co.telbedor.util.ByteUtil;

/**
 * NFCコマンドを個別に設定したEnumクラス。
 */
public enum NfcCommand {
    /**
     * 縫製データを読み取る。
     */
    SPR(0xF300),
    /**
     * 縫製データを書き込む。
     */
    SPW(0xF301),
    /**
     * メモリスイッチを読み取る。
     */
    MSR(0xF302),
    /**
     * メモリスイッチを書き込む。
     */
    MSW(0xF303),
    /**
     * メンテナンスデータを読み取る。
     */
    MTR(0xF304),
    SPN(0xF310),
    /**
     * デバイス情報を送信する。
     */
    DIF(0xF311);

    private final int code;

    private NfcCommand(int code) {
        this.code = code;
    }

    /**
     * コマンドコードをbyte[]で取得する。
     *
     * @return コマンドコードを表すbyte[]
     */
    public byte[] getCodeBytes() {
        // The cast keeps the low 16 bits, so 0xF300 becomes the short -3328. ByteUtil.toBytes then
        // supplies the two bytes placed in the frame.
        return ByteUtil.toBytes((short)code);
    }
}
