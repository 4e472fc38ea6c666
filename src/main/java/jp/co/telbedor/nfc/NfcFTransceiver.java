/*
 * Carries an application frame over NfcF by writing it to the panel's 16-byte blocks and reading a
 * reply from them. A write first sends a start block announcing "$B$M", a 6-hex-digit length, "$N"
 * and a 4-hex-digit chunk count. Each chunk of up to 185 bytes then follows, prefixed with "$P", a
 * 4-hex-digit index and "$". After a 5 ms pause the reply is read the same way: its start block
 * gives length and chunk count, then each chunk is read. blockCounter is shared by every build
 * call and advances per block. It is reset before each start block and again before the chunk
 * loop, so chunk blocks number upward from 0.
 */
package jp.co.telbedor.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcF;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import jp.co.telbedor.util.ByteUtil;

/**
 * NfcF(FeliCa)でパネルとの送受信を行う{@link NfcTransceiver}の実装
 */
public class NfcFTransceiver implements NfcTransceiver {

    /**
     * 読み書きするブロック番号のカウンター
     */
    private int blockCounter = 0;

    /**
     * データ読み出し用のコマンドを組み立てる
     * 
     * @param command
     *            コマンドコード
     * @param idm
     *            パネルID
     * @param length
     *            読み出すデータの大きさ
     * @return 組み立てたコマンド
     */
    private byte[] buildReadCommand(byte command, byte[] idm, int length) {
        // Command layout: byte 0 is the total length, 1 the command code, 2 to 9 the 8-byte IDm,
        // 10 a service count of 1, 11 and 12 the service code, 13 the block count, then 3 bytes
        // per block. For example, length 192 (185 + 7) needs 12 blocks, giving a size of 14 + 36 =
        // 50.
        byte[] serviceCode = new byte[] { 0x09, 0x00 };// SC
        // 1ブロック16byte
        int blockLength = (length / 16);
        if (length % 16 != 0) {
            blockLength++;
        }
        int size = 14 + blockLength * 3;

        byte[] tmp = new byte[size];
        tmp[0] = (byte) tmp.length;
        tmp[1] = command;
        for (int i = 0; i < idm.length; i++) {
            tmp[i + 2] = idm[i];
        }

        tmp[10] = 0x01;
        tmp[11] = serviceCode[0];
        tmp[12] = serviceCode[1];
        tmp[13] = (byte) blockLength;

        // Each entry takes the current blockCounter as its block number (cast to a byte) and
        // advances it. Calls made between resets therefore address consecutive blocks.
        for (int i = 0; i < blockLength; i++) {
            tmp[14 + i * 3] = 0x00;
            tmp[14 + i * 3 + 1] = (byte) blockCounter;
            tmp[14 + i * 3 + 2] = 0x04;
            blockCounter++;
            Log.d("juki",
                    "ReadAddress=" + String.format("%02x", tmp[14 + i * 3 + 1]));
        }

        return tmp;
    }

    /**
     * データ書き込み用のコマンドを組み立てる
     * 
     * @param command
     *            コマンドコード
     * @param idm
     * @param writeData
     * @return
     */
    private byte[] buildWriteCommand(byte command, byte[] idm, byte[] writeData) {
        byte[] serviceCode = new byte[] { 0x09, 0x00 };// SC
        // 1ブロック16byte
        int blockLength = (writeData.length / 16);
        if (writeData.length % 16 != 0) {
            blockLength++;
        }
        // Same header and block list as a read, followed by the data zero-padded to whole 16-byte
        // blocks. The 16-byte start command gives 14 + 3 + 16 = 33 bytes; a full 192-byte chunk
        // gives 14 + 36 + 192 = 242.
        int size = 14 + blockLength * 3 + 16 * blockLength;
        byte[] tmp = new byte[size];

        tmp[0] = (byte) tmp.length;
        tmp[1] = command;
        for (int i = 0; i < idm.length; i++) {
            tmp[i + 2] = idm[i];
        }

        tmp[10] = 0x01;
        tmp[11] = serviceCode[0];
        tmp[12] = serviceCode[1];
        tmp[13] = (byte) blockLength;
        for (int i = 0; i < blockLength; i++) {
            tmp[14 + i * 3] = 0x00;
            tmp[14 + i * 3 + 1] = (byte) blockCounter;
            tmp[14 + i * 3 + 2] = 0x04;
            blockCounter++;
            Log.d("juki",
                    "WriteAddress=" + String.format("%02x", tmp[14 + i * 3 + 1]));
        }

        for (int i = 0; i < blockLength * 16; i++) {
            if (i < writeData.length) {
                tmp[14 + blockLength * 3 + i] = writeData[i];
            } else {
                tmp[14 + blockLength * 3 + i] = 0x00;
            }
        }

        return tmp;
    }

    /**
     * NFCから情報を取得して返す
     * 
     * @param idm
     *            IDm
     * @param nfcf
     *            NfcTypeF
     * @return 読み取ったデータ
     */
    private byte[] readData(byte[] idm, NfcF nfcf) {
        // Starts as [0, 0]. Any non-zero status flag is returned as [status flag 1, status flag 2]
        // from the failing reply.
        byte[] rtnBytes = new byte[2];
        ByteBuffer readData = ByteBuffer.allocate(1);
        // 読み込むデータのブロック(Block)の位置
        blockCounter = 0;

        // First reads one block holding the panel's start command. In every reply, byte 10 is
        // status flag 1 and byte 11 is status flag 2, with 0 in flag 1 meaning success.
        byte[] data = transceiveFrame(
                idm,
                nfcf,
                buildReadCommand((byte) 0x06,
                        idm,
                        FrameLayout.PRE_STARTCMD_LENGTH.getLength()));
        if (data[10] == 0) {
            // The reply must hold the 13-byte response header plus the 16-byte start command. A
            // shorter reply skips parsing and yields [0, 0, 0] from the initial one-byte buffer.
            if (data[0] >= FrameLayout.NFC_RESHEADER_LENGTH.getLength()
                    + FrameLayout.PRE_STARTCMD_LENGTH.getLength()) {
                // 開始コマンドからデータ長とブロック数(16進文字列)を取り出す
                byte[] tmp = new byte[4];
                // In the layout writeData sends, the start command begins at 13. Offsets 19 to 22
                // are then the last four length digits, and 27 and 28 the last two chunk-count
                // digits.
                System.arraycopy(data, 19, tmp, 0, 4);
                byte[] tmp2 = new byte[2];
                System.arraycopy(data, 27, tmp2, 0, 2);
                String hexStr = "0";
                String blockStr = "0";
                try {
                    hexStr = new String(tmp, "US-ASCII");
                    blockStr = new String(tmp2, "US-ASCII");
                } catch (Exception e) {
                }
                // Parsed as hex and cast to short, so the text "0232" gives 562, and values of
                // 0x8000 or more turn negative and are rejected below. Text that is not hex throws
                // NumberFormatException, which leaves transceive uncaught.
                short dataLength = (short) Integer.parseInt(hexStr, 16);
                short blockLength = (short) Integer.parseInt(blockStr, 16);

                if (dataLength < 0) {
                    // データ長が不正な場合はデータサイズエラーとして返す
                    rtnBytes[0] = ResultCode.FAILURE.getCode();
                    rtnBytes[1] = ErrorCode.DATASIZE_FAILURE.getCode();
                    return rtnBytes;
                }
                readData = ByteBuffer.allocate(dataLength);
                blockCounter = 0;
                // Each chunk asks for the smaller of the remaining bytes and 185, plus the 7-byte
                // "$P....$" prefix. For example, 562 bytes over 4 chunks reads 185, 185, 185 and
                // 7.
                for (int i = 0; i < blockLength; i++) {
                    int tmpSize = dataLength
                            - FrameLayout.NFC_DATALENGTH_MAX.getLength()
                            * i;
                    if (tmpSize > FrameLayout.NFC_DATALENGTH_MAX.getLength()) {
                        tmpSize = FrameLayout.NFC_DATALENGTH_MAX
                                .getLength();
                    }
                    data = transceiveFrame(
                            idm,
                            nfcf,
                            buildReadCommand(
                                    (byte) 0x06,
                                    idm,
                                    tmpSize
                                            + FrameLayout.PRE_HEADER_LENGTH
                                                    .getLength()));

                    if (data[10] != 0) {
                        // ステータスフラグをエラーとして返す
                        rtnBytes[0] = data[10];
                        rtnBytes[1] = data[11];
                        break;
                    } else {
                        try {
                            // Copies from offset 13 + 7 to the end of the reply, skipping the
                            // response header and the chunk prefix. Zero padding up to the block
                            // boundary is copied too. Once readData is full, the overflow ends
                            // that chunk's copy and is only logged.
                            for (int j = FrameLayout.NFC_RESHEADER_LENGTH
                                    .getLength()
                                    + FrameLayout.PRE_HEADER_LENGTH
                                            .getLength(); j < data.length; j++) {
                                readData.put(data[j]);
                            }
                        } catch (Exception e) {
                            DebugLog.addMessage(e.getMessage());
                        }
                    }
                }
            }
        } else {
            // ステータスフラグをエラーとして返す
            rtnBytes[0] = data[10];
            rtnBytes[1] = data[11];
        }

        // On success returns [0, 0, data...]; the two leading zeros stand for success.
        if (rtnBytes[0] == 0) {
            byte[] rtnTmp = readData.array();
            byte[] rt = new byte[rtnTmp.length + 2];
            System.arraycopy(rtnTmp, 0, rt, 2, rtnTmp.length);
            rtnBytes = rt;
        }
        return rtnBytes;
    }

    /**
     * NFCにデータを書き込む
     * 
     * @param idm
     *            IDm
     * @param nfcf
     *            NfcTypeF
     * @param writeData
     *            書き込むデータ
     * @return 書き込み終了に関する情報を返す
     */
    private byte[] writeData(byte[] idm, NfcF nfcf, byte[] writeData) {
        // Returns [0, 0] when every write succeeds, otherwise [status flag 1, WRITE_FAILURE].
        byte[] rtnBytes = new byte[2];
        int nfcDataMax = FrameLayout.NFC_DATALENGTH_MAX.getLength();

        // 読み込むデータのブロック(Block)の位置
        blockCounter = 0;

        // The chunk count rounds up. A 570-byte frame makes 4 chunks (185, 185, 185 and 15) and is
        // announced as "$B$M00023a$N0004".
        int blockLength = (writeData.length / nfcDataMax);
        if (writeData.length % nfcDataMax != 0) {
            blockLength++;
        }
        String strWriteData = "$B$M"
                + String.format("%06x", writeData.length) + "$N"
                + String.format("%04x", blockLength);

        byte[] strWriteDataByte = new byte[strWriteData.length()];
        try {
            strWriteDataByte = strWriteData.getBytes("US-ASCII");
        } catch (Exception e1) {
        }
        byte[] data = transceiveFrame(
                idm,
                nfcf,
                buildWriteCommand((byte) 0x08, idm, strWriteDataByte));
        if (data[10] == 0) {
            blockCounter = 0;
            for (int i = 0; i < blockLength; i++) {
                byte[] dataTmp;
                int writeLength = writeData.length - nfcDataMax * i;
                if (writeLength < nfcDataMax) {
                    dataTmp = new byte[writeLength];
                    System.arraycopy(writeData, nfcDataMax * i, dataTmp, 0,
                            writeLength);
                } else {
                    dataTmp = new byte[nfcDataMax];
                    System.arraycopy(writeData, nfcDataMax * i, dataTmp, 0,
                            nfcDataMax);
                }

                // The chunk index is 1-based, so the first chunk is prefixed "$P0001$".
                String strTmp = "$P"
                        + String.format("%04x", i + 1) + "$";
                byte[] strTmpByte = new byte[strTmp.length()];
                try {
                    strTmpByte = strTmp.getBytes("US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }

                byte[] writeTmp = new byte[strTmpByte.length + dataTmp.length];
                System.arraycopy(strTmpByte, 0, writeTmp, 0, strTmpByte.length);
                System.arraycopy(dataTmp, 0, writeTmp, strTmpByte.length,
                        dataTmp.length);

                // A full chunk is 7 + 185 = 192 bytes, exactly 12 blocks; buildWriteCommand
                // zero-pads a shorter last chunk.
                data = transceiveFrame(
                        idm,
                        nfcf,
                        buildWriteCommand((byte) 0x08, idm, writeTmp));
                // The first failing chunk stops the loop; chunks already written stay written.
                if (data[10] != 0) {
                    rtnBytes[0] = data[10];
                    rtnBytes[1] = ErrorCode.WRITE_FAILURE.getCode();
                    break;
                }
            }
        } else {
            rtnBytes[0] = data[10];
            rtnBytes[1] = ErrorCode.WRITE_FAILURE.getCode();
            // Logs bytes 0 and 1 of the failed start-command reply, the length and response code,
            // as hex.
            String errMsg = ByteUtil.toHexString(new byte[] { data[0], data[1] });
            DebugLog.addError(errMsg);
        }
        return rtnBytes;
    }

    private boolean isValidTag(byte[] idm, NfcF nfcf) {
        // The IDm must be 8 bytes to fill the fixed IDm slot at offsets 2 to 9 of every built
        // command. NfcF.get returns null for a tag without NfcF.
        return ((idm.length == 8) && (nfcf != null));
    }

    /**
     * NFCとの接続処理と切断処理
     * 
     * @param idm
     *            IDm
     * @param nfcf
     *            NfcTypeF
     * @param frame
     *            タブレット出力フレーム(NFC形式)
     * @return NFCが返したコマンドに対する返信
     */
    private byte[] transceiveFrame(byte[] idm, NfcF nfcf, byte[] frame) {
        // Every frame opens and closes its own connection. If the exchange throws, a zeroed
        // 100-byte buffer is returned with byte 10 set to 1 for TagLostException or 2 for other
        // IOException. Callers therefore see a non-zero status flag, as they would for a panel
        // error.
        byte[] rtnFrame = new byte[100];
        try {
            nfcf.connect();
            try {
                // 先頭14byteと末尾1byteを除いた部分をログに出す
                byte[] tmp = new byte[frame.length - 15];
                System.arraycopy(frame, 14, tmp, 0, frame.length - 15);
                Log.d("juki", "transceiveNfcF=" + ByteUtil.toHexString(tmp));
                rtnFrame = nfcf.transceive(frame);
            } finally {
                nfcf.close();
            }
        } catch (TagLostException e) {
            rtnFrame[10] = 1;
        } catch (IOException e) {
            rtnFrame[10] = 2;
        }
        return rtnFrame;
    }

    /**
     * データを書き込み、続けてパネルからの返信を読み出す
     * 
     * @param idm
     *            IDm
     * @param tag
     *            Tag
     * @param data
     *            送信データ
     * @return 返ってきたコマンドに対する返信
     */
    @Override
    public byte[] transceive(byte[] idm, Tag tag, byte[] data) {
        // The write must fully succeed before anything is read. The result is [SUCCESS, NON, reply
        // frame...] or [FAILURE, code]. The code is WRITE_FAILURE from a failed write or status
        // flag 2 from a failed read, or PARAM_FAILURE for a rejected tag.
        byte[] rtnBytes = new byte[2];

        NfcF nfcf = NfcF.get(tag);
        if (!isValidTag(idm, nfcf)) {
            rtnBytes[0] = ResultCode.FAILURE.getCode();
            rtnBytes[1] = ErrorCode.PARAM_FAILURE.getCode();

        } else {
            byte[] writeData = writeData(idm, nfcf, data);
            if (writeData[0] == 0) {
                try {
                    // A short pause separates writing the request from reading the reply. An
                    // interrupt is printed and the read still goes ahead.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                byte[] readData = readData(idm, nfcf);
                if (readData[0] == 0) {
                    // Keeps readData's length and overwrites its two leading zeros with SUCCESS
                    // and NON.
                    rtnBytes = new byte[readData.length];
                    rtnBytes[0] = ResultCode.SUCCESS.getCode();
                    rtnBytes[1] = ErrorCode.NON.getCode();
                    System.arraycopy(readData, 2, rtnBytes, 2,
                            readData.length - 2);
                } else {
                    rtnBytes[0] = ResultCode.FAILURE.getCode();
                    rtnBytes[1] = readData[1];
                }
            } else {
                rtnBytes[0] = ResultCode.FAILURE.getCode();
                rtnBytes[1] = writeData[1];
            }
        }

        return rtnBytes;
    }

}
