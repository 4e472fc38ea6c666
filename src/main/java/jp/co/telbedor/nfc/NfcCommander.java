/*
 * Turns panel operations into application frames, sends them through the transceiver and reduces
 * every outcome to a byte array. Its first byte is a ResultCode, its second an ErrorCode, and body
 * data follows on success. Each public read or write stores the caller's Context and calls
 * sendCommand. sendCommand builds the frame with buildRequest, hands it to transceive, strips the
 * two transport status bytes and decodes the rest with parseResponse. When the panel answers with
 * sub-primitive 0xFF, sendCommand registers the device through exchange and, if registration
 * succeeds, resends the same frame once. Exceptions never leave sendCommand or exchange.
 */
package jp.co.telbedor.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jp.co.telbedor.util.ByteUtil;

/**
 * NFCコマンド操作のための抽象クラス。 {@link NfcTransceiver}を使用して、
 * タブレット-パネル間でNFCコマンド送受信を行う。
 */
public abstract class NfcCommander {
	/**
	 * Every public read and write method overwrites this with its caller's context. Only
	 * getDeviceId reads it, for the telephony fallback.
	 */
	private Context context;
	/**
	 * Must be assigned by the subclass constructor; every frame is sent through it.
	 */
	protected NfcTransceiver transceiver;

	/**
	 * パネルからのエラーコードを受け取り、 {@link ErrorCode}に変換する。
	 * 該当しないコードはそのまま返す。
	 * 
	 * @param panelData
	 *            パネルから受け取ったエラーコード
	 * @return 変換後の{@link ErrorCode}のコード
	 */
	private byte translateError(byte panelData) {
		// Panel codes 1 to 8 map to 0x10 and 0x20 to 0x26, and codes 13 to 15 map to 0x30 to 0x32;
		// for example, 5 becomes MODEL_FAILURE 0x23. Any other value passes through unchanged, so
		// 0xFF arrives as UNKNOWN, which sendCommand checks for.
		byte rtn = panelData;
		switch (panelData) {
		case 1:
			rtn = ErrorCode.TABLET_FAILURE.getCode();
			break;
		case 2:
			rtn = ErrorCode.SEWINGPATTERNNUM_FAILURE.getCode();
			break;
		case 3:
			rtn = ErrorCode.POLYGONALSEWING_FAILURE.getCode();
			break;
		case 4:
			rtn = ErrorCode.COMMUNICATION_DISABLE.getCode();
			break;
		case 5:
			rtn = ErrorCode.MODEL_FAILURE.getCode();
			break;
		case 6:
			rtn = ErrorCode.VERSION_FAILURE.getCode();
			break;
		case 7:
			rtn = ErrorCode.CUSTOMPICH_UNREGISTERD.getCode();
			break;
		case 8:
			rtn = ErrorCode.CONDENSEDCUSTOM_UNREGISTERD.getCode();
			break;
		case 13:
			rtn = ErrorCode.DEVICEREGIST_ALREADY.getCode();
			break;
		case 14:
			rtn = ErrorCode.DEVICEREGIST_SUCCESS.getCode();
			break;
		case 15:
			rtn = ErrorCode.DEVICEREGIST_FAILURE.getCode();
			break;
		}

		return rtn;
	}

	/**
	 * ヘッダーとボディを結合したリクエストを生成する。 本メソッドで実際のボディの長さを計算しているので、
	 * payloadにはpaddingを追加し、ボディサイズを一致させる必要がない。
	 * 
	 * @param nfcCommand
	 * @param subPrim
	 * @param payload
	 * @return ヘッダー、ボディをすべて結合したコマンド
	 */
	private byte[] buildRequest(NfcCommand nfcCommand, byte subPrim,
			byte[] payload) {
		// The body is the 6-byte MAC field, the 6-byte timestamp and the payload. A 550-byte SPW
		// payload (2-byte number plus 548-byte pattern) gives 562, so the frame is 8 + 562 = 570
		// bytes.
		int bodySize = FrameLayout.MACADDRESS_LENGTH.getLength()
				+ FrameLayout.DATETIME_LENGTH.getLength();
		if (payload != null) {
			bodySize += payload.length;
		}

		ByteBuffer frame = ByteBuffer
				.allocate(FrameLayout.APP_HEADER_LENGTH.getLength() + bodySize);

		// The write order must match the FrameLayout offsets: sender, receiver, 2-byte command,
		// sub-primitive at 4, handshake at 5, body length at 6 and 7. A fixed six-byte value then
		// fills the MAC field.
		frame.put((byte) Endpoint.Tablet.getCode()); // 送信者
		frame.put((byte) Endpoint.Panel.getCode()); // 受信者
		frame.put(nfcCommand.getCodeBytes()); // コマンドコード
		frame.put(subPrim);
		frame.put(Handshake.REQ.getCode()); // ハンドシェイク
		frame.put(ByteUtil.toBytes((short)bodySize)); // ボディ部サイズ
		
		// MACアドレス
		frame.put(new byte[] { (byte) 0xb4, (byte) 0xce, (byte) 0xf6, (byte) 0x9,
				(byte) 0x2b, (byte) 0xb4 });

		frame.put(buildDateTime()); // 日付時刻
		if (payload != null) {
			frame.put(payload); // 付加コマンドデータ
		}
		// Every byte of the buffer is written, so the backing array is the complete frame with no
		// trailing space.
		return frame.array();
	}

	/**
	 * パネルから送られてくるデータをパースする。
	 * 
	 * @param frame
	 * @return 先頭のbyteは処理結果のフラグ、2byte目はエラーコード。<br>
	 *         成功の場合、以降はbody 部分のデータ
	 */
	private byte[] parseResponse(byte[] frame) {
		byte[] rtnBytes;
		
		// The input is the transceiver payload with its two status bytes already removed. A frame
		// shorter than the 8-byte header is reported as DATASIZE_FAILURE before any field is read.
		if (frame.length < FrameLayout.APP_HEADER_LENGTH.getLength()) {
			// データサイズが既定値よりも少ない場合はデータが欠損している可能性がある
			// データサイズが不正だったため、処理が失敗した
			rtnBytes = new byte[] { ResultCode.FAILURE.getCode(),
					ErrorCode.DATASIZE_FAILURE.getCode() };
		} else {
			// The sub-primitive is kept because a non-ACK reply carries its error code there.
			byte subPrim = frame[FrameLayout.APP_HEADER_SUBPRIM_OFFSET
					.getLength()];
			byte[] dataLength = new byte[2];
			System.arraycopy(frame,
					FrameLayout.APP_HEADER_DATALENGTH_OFFSET.getLength(),
					dataLength, 0, 2);
			
			// ByteBuffer reads big-endian by default and the value is signed, so declared lengths
			// of 0x8000 or more come out negative and are rejected below.
			short data_len = ByteBuffer.wrap(dataLength).getShort();

			
			// Only an ACK frame's length is checked. A negative length, or one larger than the
			// bytes after the header (for example 100 declared but only 8 + 60 received), gives
			// DATASIZE_FAILURE. Trailing bytes beyond the declared length are accepted and
			// dropped.
			if (frame[FrameLayout.APP_HEADER_RES_OFFSET.getLength()] == Handshake.ACK
					.getCode()
					&& (data_len < 0 || data_len > frame.length
							- FrameLayout.APP_HEADER_LENGTH.getLength())) {
				// データ部サイズが受信データに収まらない場合はデータサイズ不正とする
				rtnBytes = new byte[] { ResultCode.FAILURE.getCode(),
						ErrorCode.DATASIZE_FAILURE.getCode() };
			} else if (frame[FrameLayout.APP_HEADER_RES_OFFSET.getLength()] == Handshake.ACK
					.getCode()) {
				//ACKが返ってきているとき
				rtnBytes = new byte[data_len + 2];
				// The result is [SUCCESS, NON, body...], where the body is exactly data_len bytes
				// taken from just after the header.
				rtnBytes[0] = ResultCode.SUCCESS.getCode();
				rtnBytes[1] = ErrorCode.NON.getCode();
				System.arraycopy(frame, FrameLayout.APP_HEADER_LENGTH.getLength(),
						rtnBytes, 2, data_len);
			} else {
				//NAKが返ってきているとき
				// サブプリミティブのエラーコードを変換して返す
				rtnBytes = new byte[] {
						ResultCode.FAILURE.getCode(),
						translateError(subPrim) };
			}
		}
		return rtnBytes;
	}

	/**
	 * 端末とパネル間でデバイス情報の交換を行う。
	 * 
	 * @param idm
	 * @param tag
	 * @return
	 */
	private byte[] exchange(byte[] idm, Tag tag) {
		// Sends the DIF device-info frame instead of a command frame. Its reply is decoded like
		// any other, so a panel sub-primitive of 14 comes back as DEVICEREGIST_SUCCESS 0x31.
		byte[] responseBytes = buildDeviceInfo();
		try {
			responseBytes = transceiver.transceive(idm, tag, responseBytes);
			if (responseBytes[0] == ResultCode.SUCCESS.getCode()) {
				byte[] responseFrame = new byte[responseBytes.length - 2];
				System.arraycopy(responseBytes, 2, responseFrame, 0,
						responseBytes.length - 2);
				responseBytes = parseResponse(responseFrame);
			}
		} catch (Exception e) {
			// Any exception, such as an index error on a short reply, becomes [FAILURE, UNKNOWN],
			// so the caller still gets two bytes.
			DebugLog.addMessage(String.valueOf(e.getMessage()));
			e.printStackTrace();
			responseBytes = new byte[] { ResultCode.FAILURE.getCode(),
					ErrorCode.UNKNOWN.getCode() };
		}
		return responseBytes;
	}

	/**
	 * NFCコマンドを送受信する。 受け取ったコマンドを解析し、結果を表すレスポンスを返す。
	 * 
	 * @param idm
	 *            パネルID
	 * @param tag
	 *            接触したNFCデバイスを表すオブジェクト
	 * @param nfcCommand
	 *            送信コマンド
	 * @param subPrim
	 *            サブプリミティブ
	 * @param payload
	 *            コマンド付加情報
	 * @return 送信コマンドに対するレスポンス
	 */
	private byte[] sendCommand(byte[] idm, Tag tag, NfcCommand nfcCommand,
			byte subPrim, byte[] payload) {
		// The frame is built once and reused for the retry, so the retry carries the first
		// attempt's timestamp.
		byte[] requestFrame = buildRequest(nfcCommand, subPrim, payload);
		byte[] responseBytes;

		try {
			responseBytes = transceiver.transceive(idm, tag, requestFrame);
			// On success transceive returns [result, error, frame...], and the first two bytes are
			// dropped before parsing. A transport failure is passed back unchanged.
			if (responseBytes[0] == ResultCode.SUCCESS.getCode()) {
				byte[] responseFrame = new byte[responseBytes.length - 2];
				System.arraycopy(responseBytes, 2, responseFrame, 0,
						responseBytes.length - 2);
				responseBytes = parseResponse(responseFrame);
				if (responseBytes[0] == ResultCode.FAILURE.getCode()) {
					// Only a reply whose untranslated sub-primitive equals UNKNOWN (0xFF) starts
					// device registration; every other failure is returned directly.
					if(responseBytes[1] == ErrorCode.UNKNOWN.getCode()){
						// デバイス情報を送信する
						responseBytes = exchange(idm, tag);
						// Only 0x31 resends the original frame, and only once. "Already
						// registered", registration failure or a transport error returns the
						// exchange result itself, and a failing retry is not followed by another
						// registration.
						switch (responseBytes[1]) {
						case 0x31:
							// 登録成功: 再実行
							responseBytes = transceiver.transceive(idm,
									tag, requestFrame);
							if (responseBytes[0] == ResultCode.SUCCESS
									.getCode()) {
								responseFrame = new byte[responseBytes.length - 2];
								System.arraycopy(responseBytes, 2,
										responseFrame, 0,
										responseBytes.length - 2);
								responseBytes = parseResponse(responseFrame);
							}
							break;
						default:
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// This also covers exceptions thrown during registration and the retry.
			DebugLog.addMessage(String.valueOf(e.getMessage()));
			e.printStackTrace();
			responseBytes = new byte[] { ResultCode.FAILURE.getCode(),
					ErrorCode.UNKNOWN.getCode() };
		}
		return responseBytes;
	}

	/**
	 * Builds the DIF frame directly rather than through buildRequest, so it has no MAC or
	 * timestamp. It is a header with sub-primitive 0, then a 39-byte body of a 15-byte device ID
	 * and a 24-byte model name: 47 bytes in all.
	 */
	private byte[] buildDeviceInfo() {
		ByteBuffer body;
		int bodySize = FrameLayout.DEVICEID_LENGTH.getLength()
				+ FrameLayout.MODELNAME_LENGTH.getLength();
		ByteBuffer frame = ByteBuffer
				.allocate(FrameLayout.APP_HEADER_LENGTH.getLength() + bodySize);

		body = ByteBuffer.allocate(bodySize);
		frame.put((byte) Endpoint.Tablet.getCode()); // 送信者
		frame.put((byte) Endpoint.Panel.getCode()); // 受信者
		frame.put(NfcCommand.DIF.getCodeBytes()); // コマンドコード
		frame.put((byte) 0x0);
		frame.put(Handshake.REQ.getCode()); // ハンドシェイク
		frame.put(ByteUtil.toBytes((short)bodySize)); // ボディ部サイズ

		// getDeviceId and getModelName each return exactly their fixed field size, which this body
		// buffer depends on to be filled without overflow.
		body.put(getDeviceId()); // デバイスID(IMEI)
		body.put(getModelName()); // モデル名
		frame.put(body.array());
		return frame.array();

	}

	/**
	 * Formats the current time as yyyyMMddHHmmss and cuts it into six two-digit fields. Each field
	 * goes to ByteUtil.hexToBytes and only the first byte is kept, giving one byte each for year,
	 * month, day, hour, minute and second, in that order.
	 */
	private byte[] buildDateTime() {
		ByteBuffer datetime = ByteBuffer
				.allocate(FrameLayout.DATETIME_LENGTH.getLength());
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateform = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = dateform.format(date);

		// Year keeps only its last two digits.
		String yearStr = dateStr.substring(2, 4);
		String monthStr = dateStr.substring(4, 6);
		String dayStr = dateStr.substring(6, 8);
		String hourStr = dateStr.substring(8, 10);
		String minuteStr = dateStr.substring(10, 12);
		String secondStr = dateStr.substring(12, 14);
		datetime.put(ByteUtil.hexToBytes(yearStr)[0]);
		datetime.put(ByteUtil.hexToBytes(monthStr)[0]);
		datetime.put(ByteUtil.hexToBytes(dayStr)[0]);
		datetime.put(ByteUtil.hexToBytes(hourStr)[0]);
		datetime.put(ByteUtil.hexToBytes(minuteStr)[0]);
		datetime.put(ByteUtil.hexToBytes(secondStr)[0]);

		return datetime.array();
	}

	/**
	 * 端末のシリアル番号を返す。取得できない場合はデバイスID(IMEI)を返す。
	 * 
	 * @return
	 */
	public byte[] getDeviceId() {
		// Always returns 15 bytes: the ID's bytes cut or zero-padded by Arrays.copyOf, or all
		// zeros when the ID is null or empty.
		ByteBuffer deviceId = ByteBuffer
				.allocate(FrameLayout.DEVICEID_LENGTH.getLength());
		// When Build.SERIAL reports "unknown", the telephony lookup is tried. That lookup needs
		// context set by an earlier public call. Any exception, including a null context, is
		// swallowed and leaves did as "unknown", whose bytes are then stored.
		String did = Build.SERIAL;
		if (did.equals("unknown")) {
			try {
				TelephonyManager mng = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				did = mng.getDeviceId();
			} catch (Exception e) {
			}
		}
		if (did != null && !did.equals("")) {
			deviceId.put(Arrays.copyOf(did.getBytes(), deviceId.capacity()));
		}

		return deviceId.array();
	}


	/**
	 * 縫製パターンデータを読み出す。
	 * 成功時は先頭2byteの結果の後ろの2byteを除いて返す。
	 * 
	 * @return
	 */
	public byte[] readSewingPatternData(byte[] idm, Tag tag, Context context) {
		// On success the two bytes right after the result pair are removed: [0, 0, a, b, d1,
		// d2...] becomes [0, 0, d1, d2...], so a 552-byte reply yields 550 bytes. Failures are
		// returned unchanged.
		this.context = context;
		byte[] responseBytes = sendCommand(idm, tag, NfcCommand.SPR,
				(byte) 0x00, null);
		if (responseBytes[0] == ResultCode.SUCCESS.getCode()) {
			byte[] rt = new byte[responseBytes.length-2];
			System.arraycopy(responseBytes, 0, rt, 0, 2);
			System.arraycopy(responseBytes, 4, rt, 2, responseBytes.length-2-2);
			responseBytes = rt;
		}
		return responseBytes;
	}

	public byte[] writeSewingPatternData(byte[] idm, Tag tag, Context context,
			int number, byte[] sewingPattern, boolean isOverwrite) {
		this.context = context;
		byte[] responseBytes = null;
		// A pattern number outside 1 to 99, such as 0 or 100, fails here with PARAM_FAILURE before
		// any NFC traffic.
		if (number < FrameLayout.APP_PATTERNNUM_MIN.getLength()
				|| FrameLayout.APP_PATTERNNUM_MAX.getLength() < number) {
			responseBytes = new byte[] { ResultCode.FAILURE.getCode(),
					ErrorCode.PARAM_FAILURE.getCode() };
			return responseBytes;
		}

		// Sub-primitive 1 requests overwrite, 0 otherwise.
		int subPrim = 0;
		if (isOverwrite) {
			subPrim = 1;
		}
		// The body is the 2-byte pattern number followed by the pattern. sewingPattern must not be
		// null, and its length is used as given.
		byte[] body = new byte[sewingPattern.length
				+ FrameLayout.APP_PATTERNNUM_LENGTH.getLength()];
		byte[] num = ByteUtil.toBytes((short)number);
		body[0] = num[0];
		body[1] = num[1];

		System.arraycopy(sewingPattern, 0,
				body, FrameLayout.APP_PATTERNNUM_LENGTH.getLength(),
				sewingPattern.length);

		responseBytes = sendCommand(idm, tag,
				NfcCommand.SPW, (byte) subPrim, body);

		return responseBytes;
	}

	public byte[] writeMemorySwitchData(byte[] idm, Tag tag, Context context,
			byte[] memorySwitchData) {
		// The payload is sent as given; with null, the frame carries only the MAC and the
		// timestamp.
		this.context = context;
		byte[] responseBytes = sendCommand(idm, tag,
				NfcCommand.MSW, (byte) 0x0, memorySwitchData);
		return responseBytes;
	}

	public byte[] getModelName() {
		ByteBuffer modelName = ByteBuffer
				.allocate(FrameLayout.MODELNAME_LENGTH.getLength());
		String model = Build.MODEL;
		// Build.MODEL bytes are cut or zero-padded to exactly 24.
		modelName.put(Arrays.copyOf(model.getBytes(), modelName.capacity()));
		return modelName.array();
	}

	public byte[] readMemorySwitchData(byte[] idm, Tag tag, Context context) {
		this.context = context;
		// Unlike readSewingPatternData, the parsed result is returned without removing any bytes.
		byte[] responseBytes = sendCommand(idm, tag, NfcCommand.MSR,
				(byte) 0x0, null);
		return responseBytes;
	}

	public byte[] readMaintenanceData(byte[] idm, Tag tag, Context context) {
		this.context = context;
		byte[] responseBytes = sendCommand(idm, tag, NfcCommand.MTR,
				(byte) 0x0, null);
		return responseBytes;
	}

}
