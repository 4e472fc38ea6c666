/*
 * Single-byte error codes carried in the second byte of every result array. Codes 0x01 to 0x32
 * come back from the panel; NfcCommander maps the panel's own sub-primitive numbers onto 0x10 to
 * 0x32. Codes 0xF0 and above are set on the tablet side.
 */
package jp.co.telbedor.nfc;

/**
 * 実行結果が失敗だった場合に付加する。
 * エラー種別を判別することができる。
 */
public enum ErrorCode {

    // エラーなし
    NON(0x00),

    /*
     * レスポンスに付加して来るエラーコード
     */
    // 端末.NFCからのエラー
    NFC_ERROR(0x01),
    // パラメータ・不正な値
    PARAM_FAILURE(0x02),
    // タブレットの状態異常、もしくは内部処理エラー
    TABLET_FAILURE(0x10),
    // 縫製パターン番号エラー
    SEWINGPATTERNNUM_FAILURE(0x20),
    // 異型点縫いデータ不正
    POLYGONALSEWING_FAILURE(0x21),
    // 不正な通信状態
    COMMUNICATION_DISABLE(0x22),
    // パネルとタイプが不一致
    MODEL_FAILURE(0x23),
    // バージョンが未対応
    VERSION_FAILURE(0x24),
    // パネルにカスタムピッチが登録されていない場合
    CUSTOMPICH_UNREGISTERD(0x25),
    // パネルにカスタムコンデンスが登録されていない場合
    CONDENSEDCUSTOM_UNREGISTERD(0x26),
    // タブレット登録済み
    DEVICEREGIST_ALREADY(0x30),
    // タブレット登録成功
    DEVICEREGIST_SUCCESS(0x31),
    // タブレット登録失敗
    DEVICEREGIST_FAILURE(0x32),
    /*
     * タブレット側で独自に付加することがあるエラーコード
     */
    // データサイズ不正
    DATASIZE_FAILURE(0xF0),
    // データ書き込み失敗
    WRITE_FAILURE(0xF1),
    // 実行結果未定義
    UNKNOWN(0xFF);

    private final byte code;

    /**
     * Values are narrowed to a byte, so 0xF0 and 0xFF are stored as -16 and -1; compare against
     * getCode() rather than int literals.
     */
    private ErrorCode(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
