/*
 * Shows the machine data held by the SewingDataFile singleton and exports it to a document the
 * user picks. The save button asks for storage permission, then opens the system create-document
 * picker, and onActivityResult passes the result to handleCreatedDocument. When
 * isDifferentExtension reports the name as not .ERD, that method deletes the picked document and
 * creates one from the replaced path. It then either writes the data through writeExportFile or
 * asks for confirmation first. The dialog and savedUri fields are shared between these steps and
 * the confirmation listeners, and each new dialog is stored in the same field.
 */
package jp.co.telbedor.smartapp.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.FileStorage;
import jp.co.telbedor.smartapp.file.SewingDataFile;
import lombok.SneakyThrows;

/**
 * メンテナンスメイン画面
 */
public class MaintenanceActivity extends BaseActivity {
    private final static String TAG = MaintenanceActivity.class.getSimpleName();

    /**
     * Holds the most recent alert so showErrorDialog can dismiss it before showing another.
     */
    AlertDialog dialog;
    /**
     * The target document carried from handleCreatedDocument to the confirmation dialogs, whose
     * listeners receive this activity.
     */
    Uri savedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        // ヘッダのタイトル
        setTitleIcon(R.mipmap.img301_01);
        // The title icon, back title and button visibility all rely on the action bar set up in
        // BaseActivity.onCreate.
        setTitleIconVisibility(View.VISIBLE);
        setBackTitle(getString(R.string.L0006));
        setSaveButtonVisibility(View.VISIBLE);
        // Must follow setSaveButtonVisibility, which otherwise leaves the NFC button visible along
        // with the save button.
        setNfcSendVisibility(View.INVISIBLE);

        // 上部メッセージ
        View rootView = getWindow().getDecorView();
        // The decor view covers the whole window, so the message helpers can find their ids
        // anywhere in it.
        showTopMessage(rootView, SewingDataFile.getInstance().getMemo());
        // 型式
        showModelMessage(rootView, SewingDataFile.getInstance().getModelInfo());

        // 更新日時
        showUpdateMessage(rootView, SewingDataFile.getInstance().getFormattedDate());

        // バージョン
        String mainVersion = SewingDataFile.getInstance().getMainVersion();
        TextView tvVersion = (TextView) findViewById(R.id.tvMainVersion);
        tvVersion.setText(mainVersion);

        String panelVersion = SewingDataFile.getInstance().getPanelVersion();
        tvVersion = (TextView) findViewById(R.id.tvPanelVersion);
        tvVersion.setText(panelVersion);

        // 本体番号
        String serialNumber = SewingDataFile.getInstance().getSerialNumber();
        TextView tvSerialNo = (TextView) findViewById(R.id.tvSerialNo);
        tvSerialNo.setText(serialNumber);

        // 針数
        int number = SewingDataFile.getInstance().getNeedleCount();
        TextView tvNumberNeedleValue = (TextView) findViewById(R.id.tvNumberNeedleValue);
        // Counts are shown as plain decimals through String.valueOf, with no units or grouping.
        tvNumberNeedleValue.setText(String.valueOf(number));

        // 糸切回数
        number = SewingDataFile.getInstance().getThreadCuttingCount();
        TextView tvThreadCuttingCountValue = (TextView) findViewById(R.id.tvThreadCuttingCountValue);
        tvThreadCuttingCountValue.setText(String.valueOf(number));

        // メイン経過時間
        number = SewingDataFile.getInstance().getEvolutionTime();
        TextView tvEvolutionTimeValue = (TextView) findViewById(R.id.tvEvolutionTimeValue);
        tvEvolutionTimeValue.setText(String.valueOf(number));

        // メイン通電時間
        number = SewingDataFile.getInstance().getEnergizationTime();
        TextView tvEnergizationTimeValue = (TextView) findViewById(R.id.tvEnergizationTimeValue);
        tvEnergizationTimeValue.setText(String.valueOf(number));

        // エラー履歴ボタン押下
        ((RelativeLayout) findViewById(R.id.rlBtnErrorHist)).setOnClickListener(this);
    }

    /**
     * エラーダイアログの表示
     *
     * @param messageId エラーコード（0以外のときは先頭に16進で表示）
     */
    void showErrorDialog(int messageId) {
        // メッセージ
	String message;
	// Code 0 shows the plain message. Any other code is prefixed as four-digit uppercase hex, so
	// writeExportFile's code 2 gives "0002 " before the text, and 300 would give "012C ".
	if (messageId == 0) {
            message = getString(R.string.M0020);
	} else {
            message = String.format("%04X %s", messageId, getString(R.string.M0020));
	}

	if (dialog != null) {
	    dialog.dismiss(); // 蓄積させない
	    dialog = null;
	}

	// show() builds and displays the dialog, and the returned instance is kept so the next call
	// can dismiss it.
	dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
	    .setMessage(message)
	    .setPositiveButton(R.string.C0021, new MaintenanceDismissListener(this))
	    .show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
        // エラー履歴画面表示
        case R.id.rlBtnErrorHist:
            // 移行先の画面
            Intent newIntent = new Intent(this, ErrorHistryActivity.class);
            // 新しい画面を起動する
            startActivityForResult(newIntent, 301);  // onActivityResultが受け取る
            break;

        // 保存ボタン
        case R.id.btnFileSave:
	    // The picker below is launched in both cases. initDirectories runs here only when
	    // permission already exists; otherwise it runs from onRequestPermissionsResult, which
	    // receives the same code 10.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 10);
            } else {
                // 権限があるときは初期化
                FileStorage.getInstance().initDirectories(getApplicationContext());
            }
            // The user picks where to create the file. The result comes back with request code 4,
            // which onActivityResult passes to handleCreatedDocument.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            // A generic binary type with CATEGORY_OPENABLE asks the picker for a document that can
            // be opened as a stream.
            intent.setType("application/octet-stream");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 4);
            break;

        default:
            // 無視
            break;
        }
    }

    // ファイルの書き込み
    void writeExportFile(Uri uri) throws FileNotFoundException {
        showProgress(true);

        // 日付を更新
        SewingDataFile.getInstance().writeDate(Calendar.getInstance());
        // The date is stamped into the singleton before the bytes are taken, and showMessages
        // later displays that date through getFormattedDate.
        byte[] buf = SewingDataFile.getInstance().getData();
        try {
            // A false return is turned into an IOException so both kinds of failure share one
            // cleanup path: delete the partial document, hide the progress dialog, and show error
            // code 2.
            if (!FileStorage.getInstance().writeFile(getApplicationContext(), uri, buf)) {
                throw new IOException("not written: " + uri);
            }

            showMessages(SewingDataFile.getFileName(uri.getPath()));
            showProgress(false);
        } catch (IOException e) {
            Logger.logException(TAG, e);

            // 書き込みに失敗したファイルを削除
            try {
                DocumentsContract.deleteDocument(getContentResolver(), uri);
            } catch (Exception ignored) {
                // 削除できない場合もエラーを表示する
            }
            showProgress(false);
            showErrorDialog(2);
        }
    }

    // 上部メッセージと更新日の表示を更新
    private void showMessages(String fileName) {
        // An exception while updating the labels is only logged, so a display failure after a
        // successful write never turns into an error dialog.
        try {
            View v = getWindow().getDecorView();
            // ファイル名
            showTopMessage(v, fileName);

            // 更新日
            showUpdateMessage(v, SewingDataFile.getInstance().getFormattedDate());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    //プログレスダイアログ
    private Dialog progressDialog;

    private void showProgress(boolean act) {
        if (act) {
            // Each call with true creates a new dialog. The false branch checks for null and
            // clears the field, so hiding twice does nothing.
            progressDialog = new Dialog(this, R.style.CustomProgressDialog);
            progressDialog.setContentView(R.layout.progress_custom);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 終了確認のメッセージ表示
        dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
            .setMessage(R.string.M0004)
            .setNegativeButton(R.string.C0019, new MaintenanceCloseListener(this))
            .setPositiveButton(R.string.C0020, null)
            .create();
        // Outside taps can't dismiss it, so the user must pick a button: the negative one goes to
        // MaintenanceCloseListener, and the positive one has no listener and only closes the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // 何らかのインテントが戻った場合の処理
        switch (resultCode) {
        // Only RESULT_OK is handled. A cancelled picker, and any other request code including 301
        // from the error history, returns without action.
        case Activity.RESULT_OK:
            switch (requestCode) {
            case 4:
                handleCreatedDocument(resultIntent);
                break;

            default:
            }
        }
    }

    @SneakyThrows
    private void handleCreatedDocument(Intent intent) {
        // intent.getData() is read again for the fallback path, so the originally picked URI stays
        // available after uri is rebuilt.
        Uri uri = intent.getData();
        Logger.info(TAG, String.format("URI:%s", uri.getLastPathSegment()));
        // 拡張子が.ERDと異なる場合は.ERDのファイルを作り直す
        if (SewingDataFile.isDifferentExtension(getApplicationContext(), uri.getLastPathSegment(), ".ERD")) {
            Logger.info(TAG, "path:" + uri.getPath());

            // The picked document is deleted first, so a name that fails the extension check does
            // not remain beside the new one.
            DocumentsContract.deleteDocument(getContentResolver(), uri);

            //ファイルの切替
            String path = SewingDataFile.replaceExtension(uri.getPath(), ".ERD");

            // Scheme, authority and fragment come from the picked URI, and the path is the parent
            // of the replaced path. createDocument therefore receives a parent URI and the new
            // file name separately.
            Uri.Builder builder = new Uri.Builder();
            String parentPath = SewingDataFile.getParentPath(path);
            String fileName = SewingDataFile.getFileName(path);
            builder.scheme(uri.getScheme());
            builder.authority(uri.getAuthority());
            builder.path(parentPath);
            builder.fragment(uri.getFragment());

            uri = builder.build();

            try {
                this.savedUri = DocumentsContract.createDocument(getApplicationContext().getContentResolver(),
                    uri,
                    "application/octet-stream",
                    fileName);
            } catch (RuntimeException e) {
                // From targetSdk 26 the platform throws the provider's refusal (the name exists).
                this.savedUri = null;
            }

            // If creation failed, the existing document (the picked id with ".ERD") is stored for
            // the dialog's listener, and nothing is written.
            if (this.savedUri == null) {
                // 作成できなかった場合は確認ダイアログを表示
                this.savedUri = builder.encodedPath(SewingDataFile.replaceExtension(intent.getData().getEncodedPath(), ".ERD")).build();
                // The fallback URI above reuses the same builder, so encodedPath swaps only the
                // path and keeps the picked scheme, authority and fragment.
                dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(R.string.M0045)
                    .setNegativeButton(R.string.C0019, new MaintenanceFileResetListener(this))
                    .setPositiveButton(R.string.C0020, null)
                    .show();
                return;
            }
            // On success, the newly created document becomes the target for the readability check
            // and the write below.
            uri = this.savedUri;
            Logger.info(TAG, "=> path:" + uri.getPath());
        }
        boolean isReadable = true;
        try {
            isReadable = FileStorage.isReadable(getApplicationContext(), uri);
        } catch (IOException e) {
            // 判定できない場合はそのまま書き込む
        }
        // savedUri is set before branching, so the recreate listener and writeExportFile both see
        // the same target.
        this.savedUri = uri;
        if (isReadable == false) {
            dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(R.string.M0045)
                .setNegativeButton(R.string.C0019, new MaintenanceFileRecreateListener(this))
                .setPositiveButton(R.string.C0020, null)
                .show();
        } else {
            // @SneakyThrows lets writeExportFile's FileNotFoundException, and any from
            // deleteDocument above, propagate without being declared.
            writeExportFile(uri);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
        // Code 10 is the one passed to requestPermissions in onClick.
        case 10:
            // 結果判定
            // grantResultsが空でないこと、および最初の結果が許可であること
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // パーミッション許可時の処理
                FileStorage.getInstance().initDirectories(getApplicationContext());
            } else {
                // パーミッションが許可されていない場合は画面を閉じる
                finish();
            }
            break;
        default:
        }
    }
}
