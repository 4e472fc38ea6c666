/*
 * Numeric codes that NfcCommander writes as the first two frame bytes to mark the sender and the
 * receiver.
 */
package jp.co.telbedor.nfc;

/**
 * パネルと通信を行う端末の種類
 * 通信パケット内で送信側、受信側を表すのに使用する
 * Tablet   15
 * Panel    5
 */
public enum Endpoint {

    Panel(5), Tablet(15);

    private final int code;

    private Endpoint(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
