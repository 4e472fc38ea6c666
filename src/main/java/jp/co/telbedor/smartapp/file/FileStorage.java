/*
 * Keeps one shared instance that builds the app's folder tree under external storage and moves
 * whole byte buffers through the content resolver. initDirectories has to run first: it sets the
 * root path used by the directory helpers and the context that writeFile passes to the media
 * scanner. readFile and writeFile report through lastError, which callers check after each call.
 * The static helpers use only their arguments and need no instance.
 */
package jp.co.telbedor.smartapp.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;

/**
 * Creates the app's storage directories and reads and writes files through content URIs.
 */
public class FileStorage {
    private static final String TAG = FileStorage.class.getSimpleName();
    private static FileStorage instance = null;
    private String directory;
    private Context appContext = null;

    /**
     * 0 after a successful readFile or writeFile, 4097 after a failed one; overwritten by each
     * call on the single instance.
     */
    public int lastError = 0;

    /**
     * Takes what follows the last '/' of the last path segment, so "primary:X/a.dat" gives
     * "a.dat"; a segment with no '/' gives an empty string.
     */
    public static final String getFileName(Uri file_uri) {
        StringBuffer tmp = new StringBuffer();
        String path = file_uri.getLastPathSegment();

        int idx = path.lastIndexOf('/');
        tmp.setLength(0);
        if (idx == -1) {
            //subdirがない直下ファイル
            tmp.append("");
        }
        else {
            //直下のフォルダと階層フォルダ
            tmp.append(path.substring(idx + 1));
        }

        return tmp.toString();
    }

    /**
     * Returns the instance of this singleton class.
     */
    public static synchronized FileStorage getInstance() {
        if (null == instance) {
            instance = new FileStorage();
        }
        return instance;
    }

    /**
     * Returns true when nothing was read: a null stream, a missing file or an empty file, as
     * readsize then stays or becomes 0. Returns false once the first read of up to 10 bytes yields
     * any byte; other IOExceptions are logged and rethrown.
     */
    public static boolean isReadable(Context context, Uri fileuri) throws IOException {

        InputStream inputStream = null;
        final int ERROR_NONE = 0;
        int readsize = 0;
        try {
            inputStream = context.getContentResolver().openInputStream(fileuri);

            if (null == inputStream) {
                Logger.warn(TAG, "ERROR_FILE_ACCESS");
                return true;
            }

            byte[] buffer = new byte[10];

            readsize = inputStream.read(buffer, 0, buffer.length);

            if (readsize == -1) {
                //EOF
                readsize = 0;
            }

            Logger.warn(TAG, "ERROR_NONE");

        } catch (FileNotFoundException e) {
            Logger.logException(TAG, e);
        } catch (IOException e) {
            Logger.logException(TAG, e);
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logException(TAG, e);
                }
            }
        }
        if (readsize == ERROR_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Makes one folder level below directory with mkdir, which is why initDirectories creates the
     * root first. New folders are opened to all users; a failed permission change is only logged
     * and does not alter the result. An existing folder gives true; a plain file of that name
     * makes mkdir fail.
     */
    private boolean ensureDirectory(String juki_dirname) {
        boolean resultCode = true;

        File target_dir = new File(directory, juki_dirname);

        if (!target_dir.exists() || !target_dir.isDirectory()) {
            // let's create one
            try {
                resultCode = target_dir.mkdir();
                if (!target_dir.setReadable(true, false)) {
                    Logger.verbose(TAG, "setReadable");
                }
                if (!target_dir.setWritable(true, false)) {
                    Logger.verbose(TAG, "setWritable");
                }
                if (!target_dir.setExecutable(true, false)) {
                    Logger.verbose(TAG, "setExecutable");
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
                resultCode = false;
            }
            Logger.info(appContext.getString(R.string.app_name), "result:" + resultCode);
        }
        return resultCode;
    }

    /**
     * Same steps for the root itself but without a catch, so an exception from File reaches
     * initDirectories.
     */
    private boolean ensureRootDirectory() {
        boolean resultCode = true;

        File target_dir = new File(directory);

        if (!target_dir.exists() || !target_dir.isDirectory()) {
            // let's create one
            resultCode = target_dir.mkdir();
            if (!target_dir.setReadable(true, false)) {
                Logger.verbose(TAG, "setReadable");
            }
            if (!target_dir.setWritable(true, false)) {
                Logger.verbose(TAG, "setWritable");
            }
            if (!target_dir.setExecutable(true, false)) {
                Logger.verbose(TAG, "setExecutable");
            }
            Logger.info(appContext.getString(R.string.app_name), "result:" + resultCode);
        }
        return resultCode;
    }

    /**
     * Makes a single read into buffer and returns its count, which can be below the file size, or
     * -1 for an empty file; the caller sizes buffer. On failure it returns 0 with lastError 4097.
     */
    public int readFile(Context context, Uri read_file_uri, byte[] buffer) {

        int readsize = 0;
        InputStream inputStream = null;

        try {
            inputStream = context.getContentResolver().openInputStream(read_file_uri);

            if (null != inputStream) {
                readsize = inputStream.read(buffer);
                lastError = 0;
            }
            else {
                lastError = 4097;
            }
        } catch (FileNotFoundException e) {
            Logger.logException(TAG, e);
            lastError = 4097;
        } catch (IOException e) {
            Logger.logException(TAG, e);
            lastError = 4097;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logException(TAG, e);
                }
            }
        }

        return readsize;
    }

    /**
     * The root is external storage plus the folder name from resources; if it cannot be made
     * nothing else is tried. Each subfolder is attempted even after an earlier one fails, and any
     * failure makes the result false.
     */
    public boolean initDirectories(Context context) {
        directory = Environment.getExternalStorageDirectory().getPath() +
                "/" +
                context.getString(R.string.dir_juki);

        // Used for logging in the directory helpers and as the context of the media scan in
        // writeFile.
        appContext = context;

        if (!ensureRootDirectory()) {
            Logger.warn(TAG, "FAILED create directory:" + context.getString(R.string.dir_maintenance));
            return false;
        }

        boolean result = true;

        if (!ensureDirectory(context.getString(R.string.dir_maintenance))) {
            Logger.warn(TAG, "FAILED create directory:" + context.getString(R.string.dir_maintenance));
            result = false;
        }

        if (!ensureDirectory(context.getString(R.string.dir_memory_switch))) {
            Logger.warn(TAG, "FAILED create directory:" + context.getString(R.string.dir_memory_switch));
            result = false;
        }

        if (!ensureDirectory(context.getString(R.string.dir_sewing_pattern))) {
            Logger.warn(TAG, "FAILED create directory:" + context.getString(R.string.dir_sewing_pattern));
            result = false;
        }

        return result;
    }

    /**
     * Opens with mode "wt". FileNotFoundException and close failures give false with lastError
     * 4097, and an IOException from the write is rethrown.
     */
    public boolean writeFile(Context context, Uri output_file_uri, byte[] buffer) throws IOException {
        boolean resultCode = true;
        OutputStream outputStream = null;
        String output_path = null;
        File output_file = null;

        // Cleared first so the final check sees only failures from this call.
        lastError = 0;
        try {
            // Mode "wt" truncates, so a shorter buffer leaves no old bytes behind.
            outputStream = context.getContentResolver().openOutputStream(output_file_uri, "wt");
            if (null != outputStream) {
                outputStream.write(buffer);
                Logger.info(TAG, String.format("%s", output_file_uri.getLastPathSegment()));

                // The scan path joins the external storage root with the URI's last path segment,
                // less a leading volume prefix such as "primary:".
                output_path = Environment.getExternalStorageDirectory().getPath() +
                        "/" +
                        output_file_uri.getLastPathSegment().replaceFirst("^[^/]*:", "");
                // For a last segment "primary:X/a.dat" this is the external storage path plus
                // "/X/a.dat".
                output_file = new File(output_path);

                // Asks the media scanner to index the file; with no callback the scan is not
                // awaited.
                MediaScannerConnection.scanFile(appContext,
                        new String[]{output_file.getPath()},
                        null,
                        null);

            }
            else {
                lastError = 4097;
            }
        } catch (FileNotFoundException e) {
            Logger.logException(TAG, e);
            lastError = 4097;
        } catch (IOException e) {
            Logger.logException(TAG, e);
            lastError = 4097;
            throw e;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.logException(TAG, e);
                    lastError = 4097;
                }
            }
        }

        // A failed close makes the result false even when the write went through.
        if (lastError != 0) {
            resultCode = false;
        }

        return resultCode;
    }
}
