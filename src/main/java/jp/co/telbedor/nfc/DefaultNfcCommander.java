/*
 * Gives NfcCommander an NfcFTransceiver, set in the constructor so it exists before any command is
 * sent.
 */
package jp.co.telbedor.nfc;

/**
 * タブレットとパネル間の通信をF型NFCで行う{@link NfcFTransceiver}をdelegateした
 * {@link NfcCommander}
 */
public class DefaultNfcCommander extends NfcCommander {

	public DefaultNfcCommander() {
		transceiver = new NfcFTransceiver();
	}

}
