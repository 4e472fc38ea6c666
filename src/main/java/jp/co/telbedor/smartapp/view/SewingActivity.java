/*
 * Runs the sewing screen: it puts one of four shape fragments (tags "1" to "4") into the fragment
 * container according to the shape held in the ElpdFile singleton, and routes button clicks to
 * editor activities, NFC sending and saving to a file. Each editor comes back through
 * onActivityResult by request code, and the result refreshes views of the fragment whose tag
 * equals ElpdFile's current shape. ElpdFile is the shared state: savePartInfo copies the part
 * number, process and comment fields into it before sending, saving or changing the pattern.
 * Saving goes from input validation and the permission request to a document picker, then
 * handleFileSelected (extension repair and confirmation dialogs), and finally saveFile, which
 * writes ElpdFile's bytes through FileStorage.
 */
package jp.co.telbedor.smartapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.FileStorage;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

/**
 * 「縫製する」画面クラス.</br>
 * 各縫製形状の画面を表示するFragmentを持ちます。
 *
 */
public class SewingActivity extends BaseActivity implements SewingFreeFragmentListener,
        SewingMultilayerFragmentListener, SewingPolygonFragmentListener,
        SizingFragmentListener {
    /**
     * ログ出力用タグ.
     */
    private static final String LOG_TAG = SewingActivity.class.getSimpleName();

    /**
     * 処理中ダイアログ.
     */
    private Dialog progressDialog;

    /**
     * その他メッセージダイアログ用.
     */
    AlertDialog messageDialog;

    /**
     * ユーザが選択したファイル.
     */
    Uri currentUri;

    /**
     * 縫製形状.
     */
    protected short shape = 1;

    /**
     * 縫製パラメータファイルを保存します.
     *
     * @param uri 保存先URI
     * @throws FileNotFoundException not thrown: a failed delete after a failed write is logged
     */
    void saveFile(Uri uri) throws FileNotFoundException {
        // The progress dialog opens before any work; both the success path and the IOException
        // path below close it again.
        showProgress(true);

        // Edited text is pushed into ElpdFile first so the bytes taken below contain the fields as
        // currently typed, not just as last saved.
        savePartInfo();
        // The timestamp is written before getData so the saved bytes carry the time of this save.
        ElpdFile.getInstance().writeDate(Calendar.getInstance());

        // Taken only after both updates above, so the byte array reflects them.
        byte[] fileData = ElpdFile.getInstance().getData();

        try {
            // A false return from writeFile is turned into an IOException so it shares the cleanup
            // and error path with real I/O failures.
            if (!FileStorage.getInstance().writeFile(getApplicationContext(), uri, fileData)) {
                throw new IOException("not written: " + uri);
            }
            // 新しいファイル名を反映
            setFragmentValue(ElpdFile.getFileName(uri.getPath()));

            // Reached only after a successful write and after the file name has been shown in the
            // current fragment.
            showProgress(false);

        } catch (IOException e) {
            Logger.logException(LOG_TAG, e);
            // On a write failure the target document is deleted so no partial file remains. A
            // failed delete is only logged, so the progress still closes and the error shows.
            // The error code shown comes from FileStorage.lastError.
            try {
                // Deletion uses the same Uri that was just written, so it removes the document the
                // picker or handleFileSelected prepared.
                DocumentsContract.deleteDocument(getContentResolver(), uri);
            } catch (Exception deleteError) {
                Logger.logException(LOG_TAG, deleteError);
            }
            showProgress(false);
            // With lastError 0 only the generic M0022 text appears; any other value is prefixed as
            // four hex digits by showErrorDialog.
            showErrorDialog(FileStorage.getInstance().lastError);
        }
    }

    /**
     * 糸調子設定の表示を更新します.
     *
     * @param code 糸調子コード
     * @param height 押さえ上がり量
     * @param timing タイミング
     */
    private void updateAdjustmentView(String code, String height, String timing) {
        // The SP048 parameter of group SG999 for the current shape maps a numeric code to image
        // and string resource names.
        SwitchParameter parameter = SewingPatternManager.getInstance().getPatternById(shape)
                .getGroup("SG999").getParameter("SP048");

        try {
            // The code must be decimal text; a null or non-numeric code throws
            // NumberFormatException, which is caught below and leaves every view unchanged.
            int index = Integer.parseInt(code);

            // イメージ
            int resId = getResources().getIdentifier(
                    parameter.getSelectImage(index), "mipmap", getPackageName());

            // 文字列
            int id = getResources().getIdentifier(
                    parameter.getSelectString(index), "string", getPackageName());

            String str;
            // An id of 0 means no string resource matched, so the label is cleared rather than
            // failing.
            if (id == 0) {
                str = "";
            } else {
                String rawStr = getString(id);
                // Only the first line of the resource is shown; a resource "AB\nCD" displays as
                // "AB".
                int pos = rawStr.indexOf("\n");
                if (pos != -1) {
                    str = rawStr.substring(0, pos);
                } else {
                    str = rawStr;
                }
            }

            // The fragment is found by the tag equal to ElpdFile's shape; a missing fragment or
            // view causes a NullPointerException, which the catch below logs.
            View view = getFragmentManager()
                    .findFragmentByTag(String.valueOf(ElpdFile.getInstance().getShape()))
                    .getView();

            // タイミング
            TextView txt = (TextView) view.findViewById(R.id.tvAdjustment3);
            // The degree sign is appended to the raw timing text, so "30" shows as "30°".
            txt.setText(timing + '°');

            // 押さえ上がり量
            txt = (TextView) view.findViewById(R.id.tvAdjustment2);
            txt.setText(height);

            // 糸調子
            txt = (TextView) view.findViewById(R.id.tvAdjustment1);
            // Set after timing and height, so if an earlier lookup fails those earlier labels may
            // already be updated.
            txt.setText(str);

            // 糸調子イメージ
            ImageView image = (ImageView) view.findViewById(R.id.ivAjustment1);
            image.setImageResource(resId);

            // The update message shows the file's date text after the new values are displayed.
            showUpdateMessage(view, ElpdFile.getInstance().getDateText());

        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal and views may be partly updated.
            Logger.logException(LOG_TAG, e);
        }
    }

    /**
     * 縫製形状に合わせてフラグメントを表示します.
     *
     * @param shape 縫製形状種別
     */
    private void showFragmentForShape(short shape) {
        // Shapes 1 to 4 each replace the container with their fragment under the matching tag; any
        // other value leaves the container as it is.
        switch (shape) {
            case 1:
                showSewingFreeFragment();
                break;
            case 2:
                showSizingFragment();
                break;
            case 3:
                showSewingMultilayerFragment();
                break;
            case 4:
                showSewingPolygonFragment();
                break;
            default:
                break;
        }
    }

    /**
     * 表示中のフラグメントにファイル名を表示します.
     *
     * @param path ファイル名
     */
    private void setFragmentValue(String path) {
        try {
            View view;
            // The switch uses ElpdFile's shape, which matches the tag given in
            // showFragmentForShape, so each cast matches the fragment type stored under that tag.
            switch (ElpdFile.getInstance().getShape()) {
                case 1:
                    view = ((SewingFreeFragment) getFragmentManager()
                            .findFragmentByTag("1")).getView();
                    // The top message of the fragment shows the given name, for example the file
                    // name after a save.
                    showTopMessage(view, path);
                    break;
                case 2:
                    view = ((SizingFragment) getFragmentManager()
                            .findFragmentByTag("2")).getView();
                    showTopMessage(view, path);
                    break;
                case 3:
                    view = ((SewingMultilayerFragment) getFragmentManager()
                            .findFragmentByTag("3")).getView();
                    showTopMessage(view, path);
                    break;
                case 4:
                    view = ((SewingPolygonFragment) getFragmentManager()
                            .findFragmentByTag("4")).getView();
                    showTopMessage(view, path);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A missing fragment, a null view or a failed cast is only logged, so the save result
            // is not affected.
            Logger.logException(LOG_TAG, e);
        }
    }

    /**
     * 処理中ダイアログを表示／非表示にします.
     *
     * @param visible 表示する場合はtrue、非表示にする場合はfalse
     */
    private void showProgress(boolean visible) {
        // true builds a fresh non-cancelable-by-outside-touch dialog from the custom layout and
        // style.
        if (visible) {
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_custom);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            // The null check makes hiding repeatable: extra calls with false do nothing.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * NFC送信結果処理.
     *
     * @param data {@link Intent}
     */
    private void onNfcResult(Intent data) {
        // The Intent is not read; the fields are copied into ElpdFile again after the NFC screen
        // returns.
        savePartInfo();
    }

    /**
     * 縫製パターン編集結果処理.
     *
     * @param data {@link Intent}
     */
    private void handlePatternResult(Intent data) {
        // The "result" extra carries the shape as decimal text, e.g. "3" selects shape 3 and the
        // multilayer fragment.
        String shapeCode = data.getStringExtra("result");
        try {
            // The field and ElpdFile are set together so later tag lookups that use ElpdFile's
            // shape look for the newly shown fragment.
            shape = Short.parseShort(shapeCode);
            ElpdFile.getInstance().setShape(shape);
            showFragmentForShape(shape);

        } catch (NumberFormatException e) {
            // Short.parseShort throws NumberFormatException for null or non-numeric text, so the
            // shape and fragment stay unchanged.
            Logger.logException(LOG_TAG, e);
        }
    }

    /**
     * 保存先ファイル選択結果処理.
     *
     * @param data {@link Intent}
     */
    private void handleFileSelected(Intent data) {
        try {
            // The picker's Uri points to a document it has already created.
            Uri uri = data.getData();

            // recreateFile may return a replacement Uri; null means no usable document could be
            // prepared.
            uri = ElpdFile.recreateFile(getApplicationContext(), uri);
            if (uri == null) {
                // data.getData() is read again here because uri now holds the null result.
                Logger.info(LOG_TAG, "path:" + data.getData().getPath());
                try {
                    DocumentsContract.deleteDocument(getContentResolver(), data.getData());
                } catch (Exception deleteError) {
                    // recreateFile may have deleted it already.
                    Logger.logException(LOG_TAG, deleteError);
                }
                // Error 0x1001 is shown as "1001" followed by the M0022 text.
                showErrorDialog(0x1001);
                return;
            }

            // This compares object references, so any Uri instance other than the one from getData
            // enters the block, even one equal in content.
            if (data.getData() != uri) {
                String path = ElpdFile.getParentPath(uri.getPath());
                String fileName = ElpdFile.getFileName(uri.getPath());
                // The recreated document becomes the save target.
                currentUri = uri;

                if (currentUri == null) {
                    StringBuffer buff = new StringBuffer(path);
                    buff.append('/').append(fileName);
                    currentUri = new Uri.Builder().path(buff.toString()).build();
                    messageDialog = new AlertDialog.Builder(this,
                            R.style.MyAlertDialogStyle)
                            .setMessage(R.string.M0045)
                            .setNegativeButton(R.string.C0019,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            try {
                                                saveFile(currentUri);
                                            } catch (FileNotFoundException e) {
                                                Logger.logException(LOG_TAG, e);
                                            }
                                        }
                                    }).setPositiveButton(R.string.C0020, null).show();
                    return;
                }

                // From here on the recreated document is used for the extension check and the
                // write.
                uri = currentUri;
                Logger.info(LOG_TAG, "=> path:" + uri.getPath());
            }

            // Path, fragment and last segment are logged to show which document the save will use.
            Logger.info(LOG_TAG, String.format("URI:%s", uri.getPath()));
            Logger.info(LOG_TAG, String.format("URI:%s", uri.getFragment()));
            Logger.info(LOG_TAG, String.format("URI:%s", uri.getLastPathSegment()));

            // When the last path segment has an extension other than ".EPD", the picked document
            // is replaced by one named with ".EPD".
            if (ElpdFile.isDifferentExtension(getApplicationContext(),
                    uri.getLastPathSegment(), ".EPD")) {
                Logger.info(LOG_TAG, "path:" + uri.getPath());
                // The old document is removed before the renamed one is created; a failure throws
                // FileNotFoundException, which reaches the sneakyThrow catch at the end.
                DocumentsContract.deleteDocument(getContentResolver(), uri);
                // 拡張子を修正
                String path = ElpdFile.replaceExtension(uri.getPath(), ".EPD");
                Uri.Builder builder = new Uri.Builder();
                String parent = ElpdFile.getParentPath(path);
                String fileName = ElpdFile.getFileName(path);

                // Scheme, authority and fragment are copied from the picked Uri so the parent Uri
                // addresses the same provider.
                builder.scheme(uri.getScheme());
                builder.authority(uri.getAuthority());
                builder.path(parent);
                builder.fragment(uri.getFragment());
                try {
                    currentUri = DocumentsContract.createDocument(
                            getApplicationContext().getContentResolver(),
                            builder.build(), "application/octet-stream", fileName);
                } catch (RuntimeException e) {
                    // From targetSdk 26 the platform throws the provider's refusal (the name exists).
                    currentUri = null;
                }

                // When the provider cannot create the renamed document, the existing one (the
                // picked id with ".EPD") is kept, and the user is asked through M0045. Only the
                // C0019 button writes the file; C0020 closes the dialog without saving.
                if (currentUri == null) {
                    // encodedPath overrides the parent path set earlier, so the target is the
                    // picked document's encoded path with ".EPD" as extension.
                    currentUri = builder.encodedPath(ElpdFile.replaceExtension(uri.getEncodedPath(), ".EPD")).build();
                    messageDialog = new AlertDialog.Builder(this,
                            R.style.MyAlertDialogStyle)
                            .setMessage(R.string.M0045)
                            .setNegativeButton(R.string.C0019,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            try {
                                                saveFile(currentUri);
                                            } catch (FileNotFoundException e) {
                                                Logger.logException(LOG_TAG, e);
                                            }
                                        }
                                    }).setPositiveButton(R.string.C0020, null).show();
                    // Nothing is written here; only the dialog's C0019 button calls saveFile.
                    return;
                }

                // The newly created ".EPD" document becomes the target.
                uri = currentUri;
                Logger.info(LOG_TAG, "=> path:" + uri.getPath());
            }

            // The flag defaults to true, so an IOException from the check leads straight to saving
            // without asking.
            boolean isReadable = true;
            try {
                isReadable = FileStorage.isReadable(getApplicationContext(), uri);
            } catch (IOException e) {
            }
            // The target is stored in the field before either branch so it is available after this
            // method returns.
            currentUri = uri;

            // An unreadable target needs the user's confirmation through M0045 before it is
            // rewritten; a readable one is written at once.
            if (!isReadable) {
                messageDialog = new AlertDialog.Builder(this,
                        R.style.MyAlertDialogStyle)
                        .setMessage(R.string.M0045)
                        .setNegativeButton(R.string.C0019, new DocumentRewriteListener(this))
                        .setPositiveButton(R.string.C0020, null).show();
            } else {
                saveFile(uri);
            }
        } catch (Throwable t) {
            // Rethrows everything, including FileNotFoundException from deleteDocument, without
            // declaring it. A failed delete here therefore propagates out of
            // onActivityResult instead of being logged here.
            throw sneakyThrow(t);
        }
    }

    /**
     * 糸調子編集結果処理.
     *
     * @param data {@link Intent}
     */
    private void handleAdjustmentResult(Intent data) {
        // Missing extras give null; a null code then fails to parse inside updateAdjustmentView
        // and is only logged.
        String height = data.getStringExtra("height");
        String timing = data.getStringExtra("timing");
        // The thread-tension code arrives in the "trajectory" extra.
        String code = data.getStringExtra("trajectory");

        updateAdjustmentView(code, height, timing);
    }

    /**
     * ダイアログにエラーメッセージを表示します.
     *
     * @param errorCode エラーコード
     */
    private void showErrorDialog(int errorCode) {
        String errorText;

        // Code 0 shows only M0022; others get four uppercase hex digits first, e.g. 26 gives
        // "001A" and 0x1001 gives "1001".
        if (errorCode == 0) {
            // ステータス
            errorText = getString(R.string.M0022);
        } else {
            // エラーコード
            errorText =
                    String.format("%04X %s",
                            errorCode, getString(R.string.M0022));
        }

        // The previous message dialog is dismissed first so only one stays on screen and in the
        // field.
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        messageDialog = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle)
                .setMessage(errorText)
                .setPositiveButton(R.string.C0021, new DialogInterface.OnClickListener() {
                    // The empty listener means the button only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * ピッチ設定結果処理.
     *
     * @param data {@link Intent}
     */
    private void handlePitchResult(Intent data) {
        // The pitch arrives as text in the "result" extra and is parsed by updatePitchValue.
        String pitch = data.getStringExtra("result");

        updatePitchValue(pitch);
    }

    /**
     * 縫製形状別フラグメント表示.
     */
    private void showSewingFreeFragment() {
        // replace removes whatever fragment is in the container and adds the new one under tag
        // "1"; commit is asynchronous, so the fragment and its view are not found by tag
        // immediately.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.rlFragmentContainer, new SewingFreeFragment(), "1");
        transaction.commit();
    }

    /**
     * Same as above for tag "2".
     */
    private void showSizingFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.rlFragmentContainer, new SizingFragment(), "2");
        transaction.commit();
    }

    /**
     * Same as above for tag "3".
     */
    private void showSewingMultilayerFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.rlFragmentContainer, new SewingMultilayerFragment(), "3");
        transaction.commit();
    }

    /**
     * Same as above for tag "4".
     */
    private void showSewingPolygonFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.rlFragmentContainer, new SewingPolygonFragment(), "4");
        transaction.commit();
    }

    /**
     * ピッチ編集画面を表示します.
     */
    private void openPitchEditor() {
        Intent intent = new Intent(this, ParamEditActivity.class);
        intent.putExtra("shape", String.valueOf(shape));
        intent.putExtra("group", "SG999");
        intent.putExtra("param", "SP003");
        // Request code 27 routes the result to handlePitchResult.
        startActivityForResult(intent, 27);
    }

    /**
     * パターン編集画面を表示します.
     */
    private void openPatternEditor() {

        // The fields are copied into ElpdFile first because handlePatternResult replaces the
        // fragment, which discards its typed text.
        savePartInfo();

        Intent intent = new Intent(this, ParamEditActivity.class);
        intent.putExtra("shape", String.valueOf(shape));
        intent.putExtra("group", "SG999");
        intent.putExtra("param", "SP001");
        // Request code 28 routes the result to handlePatternResult.
        startActivityForResult(intent, 28);
    }

    /**
     * 「糸調子」設定画面を表示します.
     */
    private void openAdjustmentEditor() {
        Intent intent = new Intent(this, AdjustmentActivity.class);
        intent.putExtra("shape", String.valueOf(shape));
        intent.putExtra("group", "SG999");
        intent.putExtra("param", "SP048");
        // Request code 26 routes the result to handleAdjustmentResult.
        startActivityForResult(intent, 26);
    }

    /**
     * 画面のステッチ数表示を更新します.
     */
    private void updateStitchesValue() {
        // No catch surrounds this lookup, so a missing fragment throws out of onActivityResult.
        View view = getFragmentManager()
                .findFragmentByTag(String.valueOf(ElpdFile.getInstance().getShape())).getView();

        // A fragment without a view yet leaves the display unchanged.
        if (view != null) {
            TextView txt = (TextView) view.findViewById(R.id.tvStitchesValue);
            // The stitch count is read from ElpdFile, which the stitches editor is expected to
            // have updated.
            txt.setText(String.valueOf(ElpdFile.getInstance().getStitches()));
        }
    }

    /**
     * 画面のピッチ値表示を更新します.
     *
     * @param value ピッチ値
     */
    private void updatePitchValue(String value) {
        try {
            View view = getFragmentManager()
                    .findFragmentByTag(String.valueOf(ElpdFile.getInstance().getShape()))
                    .getView();

            TextView txt = (TextView) view.findViewById(R.id.tvPitchValue);
            // The value must be decimal text; "2.5" is shown as "2.50" using the
            // ByteCodec.US_LOCALE format.
            double data = Double.parseDouble(value);
            String text = String.format(ByteCodec.US_LOCALE,
                    "%.2f", data);
            txt.setText(text);

            showUpdateMessage(view, ElpdFile.getInstance().getDateText());

        } catch (Exception e) {
            // Null or non-numeric text, or a missing fragment, is only logged and the old value
            // stays on screen.
            Logger.logException(LOG_TAG, e);
        }
    }

    /**
     * 表示を更新します.
     */
    private void refreshCurrentView() {
        View view = getFragmentManager()
                .findFragmentByTag(String.valueOf(ElpdFile.getInstance().getShape())).getView();

        // Only the update message is refreshed here, with ElpdFile's date text; no fragment lookup
        // failure is caught.
        showUpdateMessage(view, ElpdFile.getInstance().getDateText());
    }

    /**
     * 縫製パラメータの編集内容をファイル情報に反映します.
     */
    private void savePartInfo() {
        try {
            boolean isUpdate = false;
            EditText edit;
            String text;

            // Each shape case reads the same three fields from that shape's fragment and copies a
            // field only when its text differs from ElpdFile's value.
            switch (ElpdFile.getInstance().getShape()) {
                case 1:
                    // 自由曲線
                    SewingFreeFragment fragment1 =
                            (SewingFreeFragment) getFragmentManager().findFragmentByTag("1");

                    // 品番
                    edit = (EditText) fragment1.getView().findViewById(R.id.etPartNumber);
                    text = edit.getText().toString();
                    // compareTo returns 0 for equal text; if ElpdFile returns null, compareTo
                    // throws, the catch below runs and the remaining fields are not copied.
                    if (text.compareTo(ElpdFile.getInstance().getPartNumber()) != 0) {
                        ElpdFile.getInstance().setPartNumber(text);
                        isUpdate = true;
                    }

                    // 工程名
                    edit = (EditText) fragment1.getView().findViewById(R.id.etProcess);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getProcess()) != 0) {
                        ElpdFile.getInstance().setProcess(text);
                        isUpdate = true;
                    }

                    // コメント
                    edit = (EditText) fragment1.getView().findViewById(R.id.etPartComment);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getComment()) != 0) {
                        ElpdFile.getInstance().setComment(text);
                        isUpdate = true;
                    }
                    break;

                case 2:
                    SizingFragment fragment2 =
                            (SizingFragment) getFragmentManager().findFragmentByTag("2");

                    // 品番
                    edit = (EditText) fragment2.getView().findViewById(R.id.etPartNumber);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getPartNumber()) != 0) {
                        ElpdFile.getInstance().setPartNumber(text);
                        isUpdate = true;
                    }

                    // 工程名
                    edit = (EditText) fragment2.getView().findViewById(R.id.etProcess);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getProcess()) != 0) {
                        ElpdFile.getInstance().setProcess(text);
                        isUpdate = true;
                    }

                    // コメント
                    edit = (EditText) fragment2.getView().findViewById(R.id.etPartComment);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getComment()) != 0) {
                        ElpdFile.getInstance().setComment(text);
                        isUpdate = true;
                    }

                    break;

                case 3:
                    // 中厚物縫製
                    SewingMultilayerFragment fragment3 =
                            (SewingMultilayerFragment) getFragmentManager().findFragmentByTag("3");

                    // 品番
                    edit = (EditText) fragment3.getView().findViewById(R.id.etPartNumber);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getPartNumber()) != 0) {
                        ElpdFile.getInstance().setPartNumber(text);
                        isUpdate = true;
                    }

                    // 工程名
                    edit = (EditText) fragment3.getView().findViewById(R.id.etProcess);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getProcess()) != 0) {
                        ElpdFile.getInstance().setProcess(text);
                        isUpdate = true;
                    }

                    // コメント
                    edit = (EditText) fragment3.getView().findViewById(R.id.etPartComment);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getComment()) != 0) {
                        ElpdFile.getInstance().setComment(text);
                        isUpdate = true;
                    }

                    break;

                case 4:
                    // 正多角形縫い
                    SewingPolygonFragment fragment4 =
                            (SewingPolygonFragment) getFragmentManager().findFragmentByTag("4");

                    // 品番
                    edit = (EditText) fragment4.getView().findViewById(R.id.etPartNumber);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getPartNumber()) != 0) {
                        ElpdFile.getInstance().setPartNumber(text);
                        isUpdate = true;
                    }

                    // 工程名
                    edit = (EditText) fragment4.getView().findViewById(R.id.etProcess);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getProcess()) != 0) {
                        ElpdFile.getInstance().setProcess(text);
                        isUpdate = true;
                    }

                    // コメント
                    edit = (EditText) fragment4.getView().findViewById(R.id.etPartComment);
                    text = edit.getText().toString();
                    if (text.compareTo(ElpdFile.getInstance().getComment()) != 0) {
                        ElpdFile.getInstance().setComment(text);
                        isUpdate = true;
                    }

                    break;

                default:
                    break;
            }

            // The date changes only when at least one field changed; unchanged text keeps the old
            // timestamp.
            if (isUpdate) {
                // 日時更新
                ElpdFile.getInstance().setDate(Calendar.getInstance());
            }

        } catch (Exception e) {
            // Fields copied before a failure stay in ElpdFile and the date is not updated.
            Logger.logException(LOG_TAG, e);
        }
    }

    /**
     * 品番、工程、コメントの入力内容をチェックします.
     *
     * @return エラーが無ければtrue、エラーがあればfalse
     */
    private boolean validateInputs() {
        boolean isValid = true;
        StringBuffer buff = new StringBuffer();

        // Looked up from the activity, so the fields come from whichever fragment is currently in
        // the container.
        EditText edit = (EditText) findViewById(R.id.etPartNumber);
        String value = edit.getText().toString();
        // The class allows letters, digits and the ranges space to '/', ':' to '@', '[' to '`' and
        // '{' to '~', i.e. printable ASCII, 0 to 24 characters; empty text passes and non-ASCII
        // text fails.
        if (!value.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{0,24}$")) {
            // Messages are gathered so one dialog lists every failing field.
            buff.append(getString(R.string.M0024)).append('\n');
            isValid = false;
        }

        edit = (EditText) findViewById(R.id.etProcess);
        value = edit.getText().toString();
        if (!value.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]{0,24}$")) {
            buff.append(getString(R.string.M0025)).append('\n');
            isValid = false;
        }

        edit = (EditText) findViewById(R.id.etPartComment);
        value = edit.getText().toString();
        // The comment also accepts a newline and up to 50 characters.
        if (!value.matches("^[a-zA-Z0-9 -/:-@\\\n\\[-\\`\\{-\\~]{0,50}$")) {
            buff.append(getString(R.string.M0026)).append('\n');
            isValid = false;
        }

        // An earlier message dialog is closed before the new one, matching showErrorDialog.
        if (!isValid) {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new AlertDialog.Builder(this,
                    R.style.MyAlertDialogStyle)
                    .setMessage(new String(buff))
                    .setPositiveButton(R.string.C0021, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        return isValid;
    }

    /**
     * NFC利用可能かどうかをチェックします.
     *
     * @return
     * 利用可能(端末がNFCをサポートしていて、設定がONになっている)な場合はtrue、<br/>
     * それ以外はfalse
     */
    private boolean checkNfcEnabled() {
        // getDefaultAdapter returns null on devices without NFC hardware.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        boolean enabled = false;
        if (adapter == null) {
            // 端末がNFCサポートなし
            enabled = false;
        } else {
            // Only a present adapter is asked whether NFC is switched on.
            enabled = adapter.isEnabled();
            Logger.info(getString(R.string.app_name), "NFC enabled:" + enabled);
        }

        // Both no hardware and NFC switched off show the same M0046 message.
        if (!enabled) {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new AlertDialog.Builder(this,
                    R.style.MyAlertDialogStyle)
                    .setMessage(R.string.M0046)
                    .setPositiveButton(R.string.C0021, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        return enabled;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     *  android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled results return without refreshing any view.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 26, 27, 28, 21, 32 and 41 have handlers; the other requests started here (29, 30, 31,
        // 33) fall to the default, which only refreshes the update message.
        switch (requestCode) {
            case 26:
                handleAdjustmentResult(data);
                break;

            case 27:
                handlePitchResult(data);
                break;

            case 32:
                updateStitchesValue();
                refreshCurrentView();
                break;

            // NFC results copy the fields again and then refresh the date text.
            case 21:
                onNfcResult(data);
                refreshCurrentView();
                break;

            case 28:
                handlePatternResult(data);
                break;

            // If handleFileSelected throws through sneakyThrow, the refresh after it is skipped.
            case 41:
                handleFileSelected(data);
                refreshCurrentView();
                break;

            default:
                refreshCurrentView();
                break;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Leaving asks for confirmation first; the negative C0019 button finishes the activity and
        // the positive C0020 button only closes the dialog.
        messageDialog = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle)
                .setMessage(R.string.M0004)
                .setNegativeButton(R.string.C0019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setPositiveButton(R.string.C0020, null)
                .create();
        // Touching outside does not close this dialog, so one of the buttons must be chosen.
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.show();
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.btnNFCsend:
                // NFC availability is checked before validation; each check shows its own dialog
                // when it fails, and sending starts only if both pass.
                if (checkNfcEnabled()) {
                    if (validateInputs()) {
                        // NFC送信
                        savePartInfo();
                        Intent nfcIntent = new Intent(this, NfcPutActivity.class);
                        startActivityForResult(nfcIntent, 21);
                    }
                }
                break;

            case R.id.btnFileSave:
                if (validateInputs()) {
                    int permission =
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // The permission request is asynchronous; the document picker below still
                    // starts, and a denial later finishes the activity in
                    // onRequestPermissionsResult.
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // パーミッションを取得
                        String[] permissions =
                                { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        ActivityCompat.requestPermissions(this, permissions, 10);
                    } else {
                        // 要求なくディレクトリ準備
                        FileStorage.getInstance().initDirectories(getApplicationContext());
                    }

                    // ファイル保存
                    savePartInfo();
                    // The picker creates an empty octet-stream document; its Uri comes back under
                    // request 41 to handleFileSelected.
                    Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    createIntent.setType("application/octet-stream");
                    createIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(createIntent, 41);
                }
                break;

            case R.id.rlBtnPitch:
                // ピッチ設定
                openPitchEditor();
                break;

            case R.id.rlBtnAdjustment:
                // 糸調子設定
                openAdjustmentEditor();
                break;

            case R.id.rlBtnPattern:
                // パターン編集
                openPatternEditor();
                break;

            case R.id.rlBtnFeedBegin:
                // 始点送り
                intent = new Intent(this, ParametersActivity.class);
                // The "request" extras 101, 102 and 103 go with groups SG001, SG002 and SG003;
                // their results (29, 30, 31) only trigger a refresh.
                intent.putExtra("request", 101);
                intent.putExtra("shape", String.valueOf(shape));
                intent.putExtra("group", "SG001");
                startActivityForResult(intent, 29);
                break;

            case R.id.rlBtnFeedEnd:
                // 終点送り
                intent = new Intent(this, ParametersActivity.class);
                intent.putExtra("request", 102);
                intent.putExtra("shape", String.valueOf(shape));
                intent.putExtra("group", "SG002");
                startActivityForResult(intent, 30);
                break;

            case R.id.rlBtnOther:
                // その他
                intent = new Intent(this, ParametersActivity.class);
                intent.putExtra("request", 103);
                intent.putExtra("shape", String.valueOf(shape));
                intent.putExtra("group", "SG003");
                startActivityForResult(intent, 31);
                break;

            case R.id.rlBtnStitchesMultilayer:
                // ステッチ数
                intent = new Intent(this, StitchesMutltilayerActivity.class);
                intent.putExtra("shape", String.valueOf(shape));
                // Request 33 has no handler of its own and ends in the default refresh.
                startActivityForResult(intent, 33);
                break;

            case R.id.rlBtnStitches:
                // ステッチ数
                intent = new Intent(this, ParamEditActivity.class);
                intent.putExtra("shape", String.valueOf(shape));
                intent.putExtra("group", "SG999");
                intent.putExtra("param", "SP002");
                // Request 32 updates the stitch count and the date text.
                startActivityForResult(intent, 32);
                break;

            default:
                break;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sewing);

        // The shape comes from ElpdFile, so ElpdFile must already hold the file's data when this
        // screen starts.
        shape = ElpdFile.getInstance().getShape();
        // The fragment for that shape is shown; an unknown shape leaves the container empty.
        showFragmentForShape(shape);

        setTitleIcon(R.mipmap.img101_01);
        setTitleIconVisibility(View.VISIBLE);
        setBackTitle(getString(R.string.L0004));
        setSaveButtonVisibility(View.VISIBLE);
    }

    /*
     * (非 Javadoc)
     * @see
     * android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#
     * onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 matches the code passed to requestPermissions in onClick.
        if (requestCode == 10) {
            // An empty result array, from an interrupted request, is treated as a denial and
            // finishes the screen.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // ディレクトリを初期化
                FileStorage.getInstance().initDirectories(getApplicationContext());
            } else {
                // パーミッション不足のため終了
                finish();
            }
        }
    }

    /**
     * 検査例外を宣言せずにそのまま再送出します.
     *
     * @param thrown 送出する例外
     * @return 戻ることはありません
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is, while
        // the compiler infers T as RuntimeException; the return type lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }
}
