/*
 * Byte at frame offset 5. Requests carry REQ, and parseResponse treats ACK as success and any
 * other value as NAK.
 */
package jp.co.telbedor.nfc;

/**
 * リクエストに対するハンドシェイク
 * タブレット->REQ
 * パネル->ACK or NAK
 * 
 */
public enum Handshake{

	REQ(0), ACK(4), NAK(8);

	private final byte code;

	private Handshake(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	
}
