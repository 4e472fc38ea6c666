package jp.co.telbedor.nfc;

import android.nfc.Tag;

/**
 * タブレットとパネル間の通信を抽象化したインターフェイス。
 *
 */
public interface NfcTransceiver {

    /**
     * タブレットパネル間の通信を行う。
     *
     * @param idm
     *            パネルID
     * @param tag
     *            NFC Tag
     * @param writeData
     *            パネルに送るデータ
     * @return パネルから受け取ったの値を返す
     */
    public byte[] transceive(byte[] idm, Tag tag, byte[] writeData);
}
