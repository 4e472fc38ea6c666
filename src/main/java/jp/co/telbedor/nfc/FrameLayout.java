/*
 * Holds two kinds of constants. One kind is the sizes and offsets of the application frame: an
 * 8-byte header with the sub-primitive at 4, the handshake at 5 and a 2-byte body length at 6. The
 * other kind is the limits used when data is split over NfcF blocks. getLength() returns the raw
 * number for every entry, including the 1 to 99 range for pattern numbers.
 */
package jp.co.telbedor.nfc;

/**
 * NFCコマンドのフレーム構成に関する定数宣言。
 * 本Enumのインスタンスは以下の目的で使用されている。
 * ・NFCコマンド送信時に付加したり除去するフレームデータ
 * ・コマンドで使用されるデータのサイズ
 */
public enum FrameLayout {

    // SPR：縫製パターンデータのサイズ
    sewingPatternData(548),
    // MSR：メモリスイッチデータのサイズ
    memorySwitchData(1096),
    // MTR：整備データのサイズ
    maintenanceData(2120),
    // アプリレイヤーのヘッダーの大きさ
    APP_HEADER_LENGTH(8),
    // アプリレイヤーのサブプリミティブのoffset
    APP_HEADER_SUBPRIM_OFFSET(4),
    // アプリレイヤーのRESのoffset
    APP_HEADER_RES_OFFSET(5),
    // アプリレイヤーのデータ部サイズ領域のoffset
    APP_HEADER_DATALENGTH_OFFSET(6),
    // MacAddressの大きさ
    MACADDRESS_LENGTH(6),
    // DeviceIdの大きさ
    DEVICEID_LENGTH(15),
    // 日付時刻の大きさ
    DATETIME_LENGTH(6),
    // モデル名の大きさ
    MODELNAME_LENGTH(24),
    // パターン番号の大きさ
    APP_PATTERNNUM_LENGTH(2),
    // パターン番号 最小値
    APP_PATTERNNUM_MIN(1),
    // パターン番号 最大値
    APP_PATTERNNUM_MAX(99),
    // データ部に付加するヘッダー($P....$)の大きさ
    PRE_HEADER_LENGTH(7),
    // データ送信開始コマンド($B$M......$N....)の大きさ
    PRE_STARTCMD_LENGTH(16),
    // 1データ送信単位あたりのデータの大きさ
    NFC_DATALENGTH_MAX(185),
    // NFC データ受信時のレスポンスヘッダーの大きさ 1(総データ長)+1(レスポンスコード)+8(IDm)+2(ステータスフラグ1,2)+1(受信ブロック数)=13
    NFC_RESHEADER_LENGTH(13);

    /**
     * Not always a length: for the MIN and MAX entries it is a bound, and for the *_OFFSET entries
     * it is an index into the frame.
     */
    private final int length;

    private FrameLayout(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

}
