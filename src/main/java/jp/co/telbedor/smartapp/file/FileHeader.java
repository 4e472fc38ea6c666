/*
 * Checks and reads the fixed binary header at the start of the app's data files, and provides
 * static helpers for file names and document URIs. parseHeader checks a byte array in order and
 * fills the fields. The getters, writeDate and getFormattedDate then work on that same array
 * through modelOffset, so they need a successful parse first. A failed parse calls reset, which
 * subclasses override, and leaves the cause in errorCode. Multi-byte numbers are little-endian,
 * handled by readShort, readInt and writeShort.
 */
package jp.co.telbedor.smartapp.file;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;

public class FileHeader {
    private static final String TAG = FileHeader.class.getSimpleName();
    /**
     * Holds the array passed to parseHeader itself, not a copy, so writeDate and writeShort change
     * the caller's bytes; null after reset.
     */
    protected byte[] data = null;
    private String headerId = null;
    /**
     * Both offsets stay -1 until parseHeader succeeds; they are read as signed shorts, and a
     * negative value fails the range check there.
     */
    private short modelOffset = -1;
    private short dataOffset = -1;
    private int dataSize = -1;
    private String memo = null;
    private byte version = 0;
    private String modelInfo = null;
    private String panelInfo = null;
    private String mainVersion = null;
    private String panelVersion = null;

    /**
     * Set to 0 at the start of parseHeader; each rejection sets its own nonzero code, and reset
     * leaves it in place.
     */
    public int errorCode = 0;

    //get URI to file by recreate named file
    public static Uri recreateFile(Context context, Uri fileUri) throws FileNotFoundException {
        Uri resultUri = null;

        // The searches below run on the last path segment, which holds the whole document path,
        // and the trailing '/' means the folder name must be followed by a separator. Example with
        // the name X: in "primary:X/sub/a/b.dat" the name is at 8, the subfolder ends at the '/'
        // at 13, and the next '/' at 15 shows a nested folder.
        String juki_dir_name = context.getString(R.string.dir_juki) + "/";

        /** JUKIフォルダのパスを確認 */
        int juki_offset = fileUri.getLastPathSegment().indexOf(juki_dir_name);
        if (juki_offset == -1) {
            //JUKIフォルダなし
            return resultUri;
        }

        /** サブフォルダのパスを確認 */
        int subdir_offset = fileUri.getLastPathSegment().indexOf('/', juki_offset + juki_dir_name.length());
        if (subdir_offset == -1) {
            //JUKIサブフォルなし
            return resultUri;
        }

        int filename_offset = fileUri.getLastPathSegment().indexOf('/', subdir_offset + 1);

        String fileName;
        if (filename_offset == -1) {
            //ファイル名検索
            fileName = fileUri.getLastPathSegment().substring(subdir_offset + 1);
            // Rejects a name holding any of < > : * ? | / " or a backslash, returning null before
            // anything is deleted.
            boolean er = fileName.matches("^.*[<>:\\*\\?\\|/\"\\\\]+.*$");
            Logger.info(TAG, "filename check:" + er);
            if (er) {
                return resultUri;
            }

            // file directly in the sub folder: the URI is returned unchanged
            return fileUri;
        }
        else {
            //subdir_offsetだけではサブフォルダの階層構造にファイルがある可能性がある
            //(JUKIサブフォルダ) + "/" + (サブフォルダ階層保存file名対路)

            //最後のパスから検索
            int tmp_offset = filename_offset;
            // Moves to each later '/' and keeps the last one found, so the name is only the final
            // segment; in the example above the loop ends at 15 and the name is "b.dat".
            while (tmp_offset != -1) {
                tmp_offset = fileUri.getLastPathSegment().indexOf('/', tmp_offset + 1);
                if (tmp_offset != -1) {
                    filename_offset = tmp_offset;
                }
            }

            fileName = fileUri.getLastPathSegment().substring(filename_offset + 1);
            boolean er = fileName.matches("^.*[<>:\\*\\?\\|/\"\\\\]+.*$");
            Logger.info(TAG, "filename check:" + er);
            if (er) {
                return resultUri;
            }
        }

        // Deletion happens before the checks below, so after a null return from this point the
        // file is already gone, and the callers' delete of it fails.
        Logger.info(TAG, "path:" + fileUri.getPath());
        //ファイルを削除
        DocumentsContract.deleteDocument(context.getContentResolver(), fileUri);

        //URIを生成
        Uri.Builder b = new Uri.Builder();

        /** JUKIフォルダのパスを確認 */
        juki_offset = fileUri.getPath().indexOf(juki_dir_name);
        // The offsets are found again in the decoded path of the whole URI, because the parent URI
        // is rebuilt from that path, not from the last segment.
        if (juki_offset == -1) {
            //JUKIフォルダなし
            return resultUri;
        }

        /** サブフォルダのパスを確認 */
        subdir_offset = fileUri.getPath().indexOf('/', juki_offset + juki_dir_name.length());
        if (subdir_offset == -1) {
            //JUKIサブフォルダなし
            return resultUri;
        }

        /** JUKIフォルダ/サブフォルダのpath をURIに再設定 */
        String path = fileUri.getPath().substring(0, subdir_offset);

        // The parent keeps scheme, authority and fragment, and its path ends at the first
        // subfolder, so a file from a nested folder is created again directly in that subfolder.
        b.scheme(fileUri.getScheme());
        b.authority(fileUri.getAuthority());
        b.path(path);
        b.fragment(fileUri.getFragment());
        Uri parentUri = b.build();

        // The new document starts empty. When the provider refuses it (the name exists), which the
        // platform throws from targetSdk 26, null is returned.
        try {
            resultUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, "application/octet-stream", fileName);
        } catch (RuntimeException e) {
            Logger.logException(TAG, e);
        }
        return resultUri;
    }

    /**
     * Any name holding neither the folder name plus '/' nor "root:" gives true. Otherwise
     * everything from the last '.' is compared ignoring case, so extension must include the dot:
     * "X/a.DAT" with ".dat" gives false, a name with no '.' gives true.
     */
    public static boolean isDifferentExtension(Context context, String filename, String extension) {
        if ((filename.indexOf(context.getString(R.string.dir_juki) + "/") == -1) &&
                (filename.indexOf("root:") == -1)) {
            //JUKIフォルダにないファイル
            return true;
        }
        int idx = filename.lastIndexOf('.');
        if ((idx == -1) || (filename.substring(idx).compareToIgnoreCase(extension) != 0)) {
            //拡張子が違う
            return true;
        }

        //JUKIフォルダにある同じ拡張子のファイル
        return false;
    }

    /**
     * Cuts at the last '/': "a/b/c.dat" gives "a/b", while input with no '/' comes back whole, not
     * empty.
     */
    public static String getParentPath(String input) {
        int idx = input.lastIndexOf('/');
        StringBuffer tmp = new StringBuffer();
        if (idx == -1) {
            tmp.append(input);
        }
        else {
            tmp.append(input.substring(0, idx));
        }
        return tmp.toString();
    }

    /**
     * The extension is appended as given, dot included: ("a.b.txt", ".dat") gives "a.b.dat", and
     * "name" becomes "name.dat".
     */
    public static String replaceExtension(String input, String extension) {
        int idx = input.lastIndexOf('.');
        StringBuffer tmp = new StringBuffer();
        if (idx == -1) {
            tmp.append(input).append(extension);
        }
        else {
            tmp.append(input.substring(0, idx)).append(extension);
        }
        return tmp.toString();
    }

    /**
     * Keeps what follows the last '/': "a/b/c.dat" gives "c.dat". With no '/' the whole input
     * returns, where FileStorage.getFileName gives an empty string.
     */
    public static String getFileName(String input) {
        int idx = input.lastIndexOf('/');
        StringBuffer tmp = new StringBuffer();
        if (idx == -1) {
            tmp.append(input);
        }
        else {
            tmp.append(input.substring(idx + 1));
        }
        return tmp.toString();
    }

    protected String removeMatches(String data, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(data);
        return m.replaceAll("");
    }

    /**
     * Low byte first: 0x34 then 0x12 give 0x1234. Both bytes are masked to 0..255 before the OR,
     * so sign extension of the low byte cannot set the high bits.
     */
    protected short readShort(int offset) {
        //32768以上はオーバーフローする
        short ires = 0x0000;
        byte byte_a = data[offset];
        byte byte_b = data[offset + 1];

        ires = (short) ((ires | (byte_a & 0xFF)) | ((byte_b & 0xFF) << 8));
        return ires;
    }

    /**
     * Subclasses extend this to clear their own state; version and errorCode are not touched.
     */
    protected void reset() {
        data = null;
        headerId = null;
        modelOffset = -1;
        dataOffset = -1;
        dataSize = -1;
        modelInfo = null;
        panelInfo = null;
        mainVersion = null;
        panelVersion = null;
        memo = null;
    }

    protected void writeShort(int offset, short value) {
        data[offset] = (byte) (value & 0x00FF);
        data[offset + 1] = (byte) ((value >> 8) & 0x00FF);
    }

    /**
     * Writes six bytes at modelOffset + 48, after the 48 bytes of model info, panel info and
     * versions, where getFormattedDate reads them back. The year is stored as its distance from
     * 2000, the month shifted from Calendar's zero-based value.
     */
    public void writeDate(Calendar cal) {
        int offset = modelOffset + 48;

        //unitYear
        data[offset++] = (byte) (cal.get(Calendar.YEAR) - 2000);

        //unitMonth
        data[offset++] = (byte) (cal.get(Calendar.MONTH) + 1);

        //unitDay
        data[offset++] = (byte) (cal.get(Calendar.DAY_OF_MONTH));

        //unitHour
        data[offset++] = (byte) (cal.get(Calendar.HOUR_OF_DAY));

        //unitMin
        data[offset++] = (byte) (cal.get(Calendar.MINUTE));

        //unitSec
        data[offset++] = (byte) (cal.get(Calendar.SECOND));
    }

    /**
     * Keeps the memo in memory only, never in data; always returns true.
     */
    public boolean setMemo(String memo) {
        this.memo = memo;
        return true;
    }

    /**
     * The first failing check logs, calls reset and returns false with its own errorCode. Order:
     * length above 16, an accepted four-byte ID, byte 4 zero, version byte 5 at most 1, length at
     * least 80, then room for 80 plus the size in bytes 12..15. Each check guards the reads after
     * it.
     */
    protected boolean parseHeader(byte[] data) {
        boolean result = false;

        errorCode = 0;

        if (data.length <= 16) {
            // エラーコード warn
            Logger.warn(TAG, "Header length:" + data.length);
            reset();

            errorCode = 0x1102;
            return result;
        }

        this.data = data;

        byte[] temp = Arrays.copyOfRange(this.data, 0, 4);
        headerId = new String(temp);
        if ((headerId.compareTo("ELPD") != 0) && (headerId.compareTo("MSWD") != 0) && (headerId.compareTo("ERDT") != 0)) {
            // エラーコード warn
            Logger.warn(TAG, "Header ID:" + headerId);
            reset();

            errorCode = 0x1100;
            return result;
        }
        Logger.info(TAG, "ID:" + headerId);

        if (this.data[4] != 0) {
            // エラーコード warn
            Logger.warn(TAG, "Compatibility:" + this.data[4]);
            reset();

            errorCode = 0x1104;
            return result;
        }

        version = this.data[5];
        if (version > 0x01) {
            // エラーコード warn
            Logger.warn(TAG, "Compatibility:" + this.data[5]);
            reset();

            errorCode = 0x1105;
            return result;
        }
        Logger.info(TAG, "Compatibility:" + this.data[4] + " " + this.data[5]);

        // minimum size 80 byte
        if (this.data.length < 80) {
            // エラーコード warn
            Logger.warn(TAG, "DataSize:" + this.data.length);
            reset();

            errorCode = 0x1103;
            return result;
        }

        Logger.info(TAG, "DataSize:" + dataSize);

        dataSize = readInt(12);
        Logger.info(TAG, "file size:" + this.data.length);

        // 80 byte + データサイズ
        if (this.data.length < (80 + dataSize)) {
            // エラーコード warn
            Logger.warn(TAG, "DataSize:" + this.data.length);
            reset();

            errorCode = 0x1101;
            return result;
        }
        Logger.info(TAG, "DataSize:" + dataSize);

        // Offsets come from bytes 6..7 and 8..9; the check below keeps the 54-byte model struct,
        // and with it writeDate and getFormattedDate, inside the array.
        modelOffset = readShort(6);
        dataOffset = readShort(8);

        Logger.info(TAG, "OFFSET MODEL:" + modelOffset + "\n" + "OFFSET DATA:" + dataOffset);

        // model struct: info(16) + panel(16) + versions(16) + date(6)
        if ((modelOffset < 0) || (modelOffset + 54 > this.data.length) ||
                (dataOffset < 0) || (dataOffset > this.data.length)) {
            // エラーコード warn
            Logger.warn(TAG, "OFFSET:" + modelOffset + " " + dataOffset + " " + this.data.length);
            reset();

            errorCode = 0x1101;
            return result;
        }

        int struct_offset = modelOffset;

        int offset = struct_offset;
        // Each byte below 0x20 or above 0x7F becomes a space, so trim strips padding and control
        // bytes at both ends; panel info below is cleaned the same way.
        temp = Arrays.copyOfRange(this.data, offset, offset + 16);
        for (int i = 0; i < temp.length; i++) {
            int bd = temp[i] & 0xFF;
            if ((bd < 0x20) || (bd > 0x7F)) {
                temp[i] = 0x20;
            }
        }

        modelInfo = new String(temp).trim();
        Logger.info(TAG, "MODEL INFO:" + modelInfo);

        offset = struct_offset + 16;
        temp = Arrays.copyOfRange(this.data, offset, offset + 16);
        for (int i = 0; i < temp.length; i++) {
            int bd = temp[i] & 0xFF;
            if ((bd < 0x20) || (bd > 0x7F)) {
                temp[i] = 0x20;
            }
        }

        panelInfo = new String(temp).trim();
        Logger.info(TAG, "PANEL INFO:" + panelInfo);

        // Byte 0 of the eight at struct offset 32 is skipped and bytes 1..7 are each cast to one
        // char, so "?1234567" gives "RVL 1.23.45-67"; the panel version uses the same layout at
        // offset 40.
        StringBuffer sb = new StringBuffer();
        sb.append("RVL ");
        offset = struct_offset + 32;
        sb.append((char) this.data[offset + 1]);
        sb.append('.');
        sb.append((char) this.data[offset + 2]);
        sb.append((char) this.data[offset + 3]);
        sb.append('.');
        sb.append((char) this.data[offset + 4]);
        sb.append((char) this.data[offset + 5]);
        sb.append('-');
        sb.append((char) this.data[offset + 6]);
        sb.append((char) this.data[offset + 7]);
        mainVersion = sb.toString();
        Logger.info(TAG, "MAIN Ver:" + mainVersion);

        sb = new StringBuffer();
        sb.append("RVL ");
        offset = struct_offset + 40;
        sb.append((char) this.data[offset + 1]);
        sb.append('.');
        sb.append((char) this.data[offset + 2]);
        sb.append((char) this.data[offset + 3]);
        sb.append('.');
        sb.append((char) this.data[offset + 4]);
        sb.append((char) this.data[offset + 5]);
        sb.append('-');
        sb.append((char) this.data[offset + 6]);
        sb.append((char) this.data[offset + 7]);
        panelVersion = sb.toString();
        Logger.info(TAG, "PANEL Ver:" + panelVersion);

        result = true;
        return result;
    }

    /**
     * Four bytes, low to high: 0x10, 0x27, 0x00, 0x00 give 10000; a top byte of 0x80 or more makes
     * the result negative.
     */
    protected int readInt(int offset) {
        int ires = 0x0000000;

        byte byte_a = data[offset];
        byte byte_b = data[offset + 1];
        byte byte_c = data[offset + 2];
        byte byte_d = data[offset + 3];

        // little endian, each byte masked to 0..255
        ires |= (byte_a & 0xFF);
        ires |= ((byte_b & 0xFF) << 8);
        ires |= ((byte_c & 0xFF) << 16);
        ires |= ((byte_d & 0xFF) << 24);

        return ires;
    }

    public final String getHeaderId() {
        return headerId;
    }

    /**
     * Uses five signed bytes from offset: the first plus 2000 is the year, the next four give
     * month, day, hour and minute; the sixth byte writeDate stores is not used.
     */
    public final String formatDate(int offset) {
        // YYYY.MM.DD hh:mm
        return String.format(ByteCodec.US_LOCALE, "%04d.%02d.%02d %02d:%02d",
                (data[offset] + 2000), data[offset + 1], data[offset + 2],
                data[offset + 3], data[offset + 4]);
    }

    public short getDataOffset() {
        return dataOffset;
    }

    public final byte getVersion() {
        return version;
    }

    public final String getModelInfo() {
        return modelInfo;
    }

    public final String getMainVersion() {
        return mainVersion;
    }

    public final String getPanelVersion() {
        return panelVersion;
    }

    /**
     * A year byte of 0xFF marks a date never set and gives the dash placeholder; needs a
     * successful parse, as data is null otherwise.
     */
    public final String getFormattedDate() {
        int offset = modelOffset + 48;

        if (data[offset] == (byte) 0xFF) {
            return "----.--.-- --:--";
        }
        else {
            return formatDate(offset);
        }
    }

    public boolean hasMemo() {
        if (TextUtils.isEmpty(memo)) {
            return false;
        }
        else {
            return true;
        }
    }

    public final String getMemo() {
        return memo;
    }
}
