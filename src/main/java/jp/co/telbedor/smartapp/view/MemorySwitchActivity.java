/*
 * Shows the memory switch groups held by SwitchManager and lets the user send the parameters over
 * NFC or save them to a document chosen in the system file picker. A save click asks for storage
 * permission if needed and always opens the create-document picker with request code 41. The
 * picker's result goes through handleCreatedDocument, which settles the final document URI and
 * then calls saveToUri. That step can instead stop at a confirmation dialog, leaving the target
 * URI in the fileUri field. All message dialogs share the statusDialog field, and the progress
 * dialog is created and dropped in show/hide pairs.
 */
package jp.co.telbedor.smartapp.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.FileStorage;
import jp.co.telbedor.smartapp.file.ParamFile;
import jp.co.telbedor.smartapp.file.info.SwitchGroup;
import jp.co.telbedor.smartapp.file.info.SwitchManager;

/**
 * メモリスイッチ画面クラスです。
 */
public class MemorySwitchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = MemorySwitchActivity.class.getSimpleName();

    /**
     * The one dialog slot shared by every message, confirmation and back-key dialog; the error,
     * status and NFC message methods dismiss whatever is here before storing the new one.
     */
    AlertDialog statusDialog;
    /**
     * The document URI that the save flow settled on, stored before each confirmation dialog and
     * before saving; package-private, so other classes in this package can read it.
     */
    Uri fileUri;

    /**
     * Non-null only between showProgress(true) and showProgress(false).
     */
    private Dialog progressDialog;

    private ListView groupListView = null;
    private MswGroupAdapter groupAdapter = null;

    /**
     * メモリスイッチファイルをストレージに保存します。
     * 
     * @param fileUri - 保存先URI
     */
    void saveToUri(Uri fileUri) throws FileNotFoundException {
        // Both the success path and the IOException path end with showProgress(false), so the
        // spinner shown here is closed whichever way the write goes.
        showProgress(true);
        // The date is written into the parameter data before getData, so the saved bytes carry
        // this save's time and showFileInfo later shows that same date.
        ParamFile.getInstance().writeDate(Calendar.getInstance());
        byte[] data = ParamFile.getInstance().getData();

        try {
            // A false return from writeFile is turned into an IOException so it takes the same
            // cleanup and error path as a thrown write error.
            if (!FileStorage.getInstance().writeFile(getApplicationContext(), fileUri, data)) {
                throw new IOException("not written: " + fileUri);
            }
            // On success the header shows the name taken from the URI path and the date just
            // written.
            showFileInfo(ParamFile.getFileName(fileUri.getPath()));
            showProgress(false);

        } catch (IOException e) {
            Logger.logException(TAG, e);
            // A failed write deletes the document the picker created, so no unwritten file is left
            // behind. A delete the provider refuses (a missing file, revoked access) leaves it, and
            // the error is still shown.
            try {
                DocumentsContract.deleteDocument(getContentResolver(), fileUri);
            } catch (Exception ignored) {
            }
            showProgress(false);
            // Code 2 is shown in the dialog as "0002" before the message text.
            showErrorMessage(2);
        }
    }

    /**
     * ファイル情報文字列を表示します。
     * 
     * @param newfile - 新規ファイル名
     */
    private void showFileInfo(String newfile) {
        // Any failure while updating the header is only logged, so a save that succeeded never
        // reports an error from here.
        try {
            View v = getWindow().getDecorView();
            showTopMessage(v, newfile);
            String updateDate = ParamFile.getInstance().getFormattedDate();
            showUpdateMessage(v, updateDate);

        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * プログレスダイアログを表示又は非表示化します。
     * 
     * @param isShow - true:表示, false:非表示
     */
    private void showProgress(boolean isShow) {
        // Each show creates a new dialog and replaces the reference, so calls must alternate with
        // a hide or the earlier dialog can no longer be dismissed.
        if (isShow) {
            this.progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            this.progressDialog.setContentView(R.layout.progress_custom);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();

        } else {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }
    }

    /**
     * 選択ファイルをストレージに保存します。
     */
    private void handleCreatedDocument(Intent data) {
        // FileNotFoundException, thrown by saveToUri, deleteDocument or createDocument, is caught
        // once at the end and rethrown unchanged without a throws clause.
        try {
            Uri fileUri = data.getData();
            // A null result means the picked document could not be prepared; otherwise the
            // returned URI, which may differ from the picked one, is used from here on.
            Uri paramUri = ParamFile.recreateFile(getApplicationContext(), fileUri);

            // The picked document is removed so no empty file is left, and the flow stops after
            // the status dialog.
            if (paramUri == null) {
                Logger.info(TAG, "path:" + fileUri.getPath());
                try {
                    DocumentsContract.deleteDocument(getContentResolver(), fileUri);
                } catch (Exception ignored) {
                    // recreateFile may have deleted it already.
                }
                // 4097 is 0x1001, so the dialog text begins "1001".
                showStatusMessage(4097);
                return;
            }

            // This is a reference comparison, so any URI object returned by recreateFile other
            // than the picked one is adopted.
            if (fileUri != paramUri) {
                String parentPath = ParamFile.getParentPath(paramUri.getPath());                        // DocPath
                String f_name = ParamFile.getFileName(paramUri.getPath());            // ファイル名

                this.fileUri = paramUri;
                if (this.fileUri == null) {
                    StringBuffer str = new StringBuffer(parentPath).append('/').append(f_name);
                    this.fileUri = new Uri.Builder().path(str.toString()).build();

                    // 確認ダイアログを表示
                    this.statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setMessage(R.string.M0045)
                            .setNegativeButton(R.string.C0019, new MemorySwitchFileResetListener(this))
                            .setPositiveButton(R.string.C0020, null)
                            .show();
                    return;
                }

                fileUri = this.fileUri;
                Logger.info(TAG, "=> path:" + fileUri.getPath());
            }

            // The last path segment is what the extension check looks at.
            String u = fileUri.getLastPathSegment();
            Logger.info(TAG, String.format("URI:%s", u));
            // When the name does not end in the expected ".MSW" extension, the picked document is
            // deleted and a new one is created beside it with the extension replaced.
            if (ParamFile.isDifferentExtension(getApplicationContext(), u, ".MSW")) {
                Logger.info(TAG, "path:" + fileUri.getPath());
                DocumentsContract.deleteDocument(getContentResolver(), fileUri);

                // The parent part of the renamed path becomes the folder URI for createDocument,
                // and the file part becomes the display name.
                String path = ParamFile.replaceExtension(fileUri.getPath(), ".MSW");
                Uri.Builder builder = new Uri.Builder();
                String doc = ParamFile.getParentPath(path);
                String name = ParamFile.getFileName(path);

                // Scheme, authority and fragment are copied from the picked URI, so the new
                // document is requested from the same provider.
                builder.scheme(fileUri.getScheme());
                builder.authority(fileUri.getAuthority());
                builder.path(doc);
                builder.fragment(fileUri.getFragment());
                paramUri = builder.build();
                try {
                    this.fileUri = DocumentsContract.createDocument(getApplicationContext().getContentResolver(), paramUri, "application/octet-stream", name);
                } catch (RuntimeException e) {
                    // From targetSdk 26 the platform throws the provider's refusal (the name exists).
                    this.fileUri = null;
                }

                // If creation fails, the existing document (the picked id with ".MSW") is kept on
                // the activity and the user is asked to confirm; saving does not continue here.
                if (this.fileUri == null) {
                    // The same builder is reused, so only the path changes: it becomes the picked
                    // URI's encoded path with ".MSW" put in place of the extension.
                    this.fileUri = builder.encodedPath(ParamFile.replaceExtension(fileUri.getEncodedPath(), ".MSW")).build();

                    // 確認ダイアログを表示
                    this.statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setMessage(R.string.M0045)
                            .setNegativeButton(R.string.C0019, new MemorySwitchFileRecreateListener(this))
                            .setPositiveButton(R.string.C0020, null)
                            .show();
                    return;
                }

                fileUri = this.fileUri;
                Logger.info(TAG, "=> path:" + fileUri.getPath());
            }

            // This starts as true, so an IOException from isReadable counts as writable and the
            // save proceeds.
            boolean checked = true;

            try {
                // A false result means the target exists but cannot be read, which leads to the
                // confirmation dialog below instead of a save.
                checked = FileStorage.isReadable(getApplicationContext(), fileUri);
            } catch (IOException ignored) {
            }

            // Stored before the check so that a confirmation dialog shown below has the final URI
            // available on the activity.
            this.fileUri = fileUri;
            // As in the other confirmation dialogs, only the negative button carries a listener;
            // the positive button just closes the dialog and nothing is saved.
            if (!checked) {
                // 確認ダイアログを表示
                this.statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setMessage(R.string.M0045)
                        .setNegativeButton(R.string.C0019, new MemorySwitchFileRebuildListener(this))
                        .setPositiveButton(R.string.C0020, null)
                        .show();
                return;
            }

            // Reached only when no confirmation dialog was shown.
            saveToUri(fileUri);
        } catch (FileNotFoundException e) {
            // 検査例外をそのまま呼び出し元へ送出
            throw MemorySwitchActivity.<RuntimeException>rethrowUnchecked(e);
        }
    }

    /**
     * エラーメッセージを表示します。
     * 
     * @param errcode - エラーコード
     */
    void showErrorMessage(int errcode) {
        String msg;
        // Zero shows the bare message; any other code is prefixed as four upper-case hex digits,
        // so 2 gives "0002" and 4097 gives "1001".
        if (errcode == 0) {
            msg = getString(R.string.M0020);

        } else {
            msg = String.format("%04X %s", errcode, getString(R.string.M0020));
        }

        if (this.statusDialog != null) {
            this.statusDialog.dismiss();
            this.statusDialog = null;
        }

        // Its button's listener is given this activity, unlike the status dialog, which uses a
        // different listener.
        this.statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(msg)
                .setPositiveButton(R.string.C0021, new MemorySwitchDismissListener(this))
                .show();
    }

    /**
     * メッセージを表示します。
     * 
     * @param errcode - エラーコード
     */
    private void showStatusMessage(int errcode) {
        String msg;

        // Formats the code the same way as showErrorMessage, but with a different message and
        // button listener.
        if (errcode == 0) {
            msg = getString(R.string.M0022);

        } else {
            msg = String.format("%04X %s", errcode, getString(R.string.M0022));
        }

        if (this.statusDialog != null) {
            this.statusDialog.dismiss();
            this.statusDialog = null;
        }

        this.statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(msg)
                .setPositiveButton(R.string.C0021, new MemorySwitchHideDialogListener(this))
                .show();
    }

    /**
     * NFCの有効性をチェックします。
     */
    private boolean checkNfcEnabled() {
        boolean enable = false;

        // No adapter, meaning the device has no NFC hardware, is treated the same as NFC being
        // turned off.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (nfcAdapter == null) {
            enable = false;

        } else {
            enable = nfcAdapter.isEnabled();
            Logger.info(getString(R.string.app_name), "NFC enabled:" + enable);
        }

        // The caller only gets false back; the explanation to the user comes from this dialog.
        if (!enable) {
            if (this.statusDialog != null) {
                this.statusDialog.dismiss();
                this.statusDialog = null;
            }

            this.statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(R.string.M0046)
                    .setPositiveButton(R.string.C0021, new MemorySwitchResetDialogListener(this))
                    .show();
        }

        return enable;
    }

    /**
     * OSから戻された際のコールバック関数です。
     *
     * @param requestCode - リクエストコード
     * @param resultCode - 結果コード
     * @param data - 結果データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns a result other than RESULT_OK, so nothing happens; of the
        // request codes this activity starts (0, 21, 41), only 41 is handled here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 41:
                    handleCreatedDocument(data);
                    break;
            }
        }
    }

    /**
     * 戻るボタンが押された場合に呼び出されるイベントを処理します。
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly; this prompt shows
        // instead, and only the negative button's listener gets this activity.
        this.statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(R.string.M0004)
                .setNegativeButton(R.string.C0019, new MemorySwitchCloseListener(this))
                .setPositiveButton(R.string.C0020, null)
                .create();

        // A tap outside does not close the prompt, so a stray touch cannot dismiss it.
        this.statusDialog.setCanceledOnTouchOutside(false);
        this.statusDialog.show();
    }

    /**
     * ビューがクリックされた際のコールバック関数です。
     *
     * @param v - クリックされたビュー
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNFCsend: {
                //    実機へ送信
                if (checkNfcEnabled()) {
                    final Intent intent = new Intent(this, NfcActivity.class);
                    // The "request" extra tells NfcActivity what to do; the result comes back
                    // under request code 21.
                    intent.putExtra("request", 23);
                    startActivityForResult(intent, 21);    // NFC画面へ遷移
                }
            }
            break;

            case R.id.btnFileSave: {
                //    ファイル保存
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission　が許可されていない場合は、Permission許可ダイアログを表示
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    // When permission is already granted, directories are set up at once;
                    // otherwise onRequestPermissionsResult does it once the user allows it.
                    FileStorage.getInstance().initDirectories(getApplicationContext());
                }

                // The picker opens right after the permission request without waiting for the
                // answer, because requestPermissions returns at once.
                final Intent intentFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intentFile.setType("application/octet-stream");
                intentFile.addCategory(Intent.CATEGORY_OPENABLE);
                // The chosen document comes back to onActivityResult under code 41.
                startActivityForResult(intentFile, 41);  // インテントで、onActivityResult待ち

            }
            break;

            default:
            break;
        }
    }

    /**
     * 画面生成時のコールバック処理です。
     *
     * @param savedInstanceState state information.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_switch);

        //    タイトル部アイコン処理を行う。
        setTitleIcon(R.mipmap.img201_01);
        setTitleIconVisibility(View.VISIBLE);
        String name = getString(R.string.L0052);
        setBackTitle(name);
        setSaveButtonVisibility(View.VISIBLE);

        // With no memo, null is passed so the header gets no memo text.
        if (ParamFile.getInstance().hasMemo()) {
            name = ParamFile.getInstance().getMemo();
            View v = getWindow().getDecorView();
            showTopMessage(v, name);
        } else {
            View v = getWindow().getDecorView();
            showTopMessage(v, null);
        }

        String id = ParamFile.getInstance().getModelInfo();
        View v = getWindow().getDecorView();
        showModelMessage(v, id);

        String updateDate = ParamFile.getInstance().getFormattedDate();
        showUpdateMessage(v, updateDate);

        this.groupListView = (ListView) this.findViewById(R.id.lvMswGroup);
        // Copied into a new list so that the extra row below can be added without touching the
        // manager's map.
        List<SwitchGroup> groups = new ArrayList<>(SwitchManager.getInstance().getGroups().values());

        // A group named "L0061" is always appended as the last row, after the manager's groups in
        // the order values() returns them.
        SwitchGroup group = new SwitchGroup();
        group.setName("L0061");
        groups.add(group);

        // Items are clicked through onItemClick because this activity is set as the list's
        // listener.
        this.groupAdapter = new MswGroupAdapter(this, R.layout.row_msw_group, groups);
        this.groupListView.setAdapter(this.groupAdapter);
        this.groupListView.setOnItemClickListener(this);    //    リストビュー内のアイテムがクリックされたときのイベント
    }

    /**
     * リストビューでクリックされたアイテムの名前を保持してパラメータDetail画面へ移動します。
     *
     * @param parent A view that displays data.
     * @param view A view displaying the item that is selected.
     * @param position Position of the item that is selected.
     * @param id Row ID of the item that is selected.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row's SwitchGroup is read straight from the list, so the extra last row passes
        // "L0061" like any other group name.
        SwitchGroup group = (SwitchGroup) groupListView.getItemAtPosition(position);
        Intent intent = new Intent(this, MswParametersActivity.class);
        // The parameters screen gets only the group's name, under the "group" key.
        intent.putExtra("group", group.getName());
        startActivityForResult(intent, 0);
    }

    /**
     * Permission要求結果のコールバック関数です。
     *
     * @param requestCode リクエストコード
     * @param permissions 　許可の配列
     * @param grantResults 許可された結果の配列
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 is the code used by the save button's permission request.
        if (requestCode == 10) {
            //    Permission許可された時
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // An empty result array, which comes back when the request is interrupted, falls
                // to the else branch and closes the screen.
                FileStorage.getInstance().initDirectories(getApplicationContext());
            } else {
                //    Permission許可されなかった時は、アプリを終了させる。
                finish();
            }
        }
    }

    /**
     * 検査例外を宣言なしで送出します。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts a checked
        // exception being thrown; the cast is erased at run time, and the original
        // FileNotFoundException propagates unchanged. The method never returns, so the caller's
        // throw is never reached.
        throw (T) thrown;
    }
}
