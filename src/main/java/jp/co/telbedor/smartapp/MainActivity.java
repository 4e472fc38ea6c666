/*
 * Home screen that gets sewing, memory-switch or maintenance data either over NFC or from a file
 * picked by the user, then opens the matching editor screen. Each button starts NfcActivity or the
 * system document picker with its own request code, and onActivityResult routes a RESULT_OK back
 * by that code. An NFC result opens the editor directly. A file result is checked by extension,
 * read into a buffer and loaded into a shared loader singleton before the editor starts. All
 * dialogs share one field, which is dismissed before a new dialog is shown and cleared by the
 * listener classes. Storage directories are set up only once the write-storage permission is held,
 * and a refusal closes the screen.
 */
package jp.co.telbedor.smartapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Arrays;

import jp.co.telbedor.smartapp.common.EulaDialog;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.FileStorage;
import jp.co.telbedor.smartapp.file.ParamFile;
import jp.co.telbedor.smartapp.file.SewingDataFile;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;
import jp.co.telbedor.smartapp.view.AppInfoActivity;
import jp.co.telbedor.smartapp.view.MaintenanceActivity;
import jp.co.telbedor.smartapp.view.MemorySwitchActivity;
import jp.co.telbedor.smartapp.view.NfcActivity;
import jp.co.telbedor.smartapp.view.SewingActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Request codes for NfcActivity. Each one is also sent to it as the "request" extra, and on
     * RESULT_OK it selects which editor onActivityResult opens.
     */
    private static final int REQUEST_NFC_FOR_SEWING = 20;
    private static final int REQUEST_NFC_FOR_PARAM = 22;
    private static final int REQUEST_NFC_FOR_MAINTENANCE = 24;

    /**
     * Request codes for the document picker. On RESULT_OK each one sends the picked Uri to the
     * matching handle method.
     */
    private static final int REQUEST_FILE_READ_SEWING = 26;
    private static final int REQUEST_FILE_READ_PARAM = 27;
    private static final int REQUEST_FILE_READ_MAINTENANCE = 28;

    /**
     * Used only for requestPermissions in onCreate, and checked again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 10;

    /**
     * The one dialog this screen shows at a time. It is package-private so the three listener
     * classes can set it back to null when their button is pressed.
     */
    AlertDialog dialog;

    /**
     * File load error dialog
     *
     * @param code error code
     */
    private void showCodeErrorDialog(int code) {
        // Code 0 gives the message text alone. Any other code is put in front as at least four
        // upper-case hex digits, e.g. 0x1001 gives "1001 " followed by the text.
        String msg;
        if (code == 0) {
            msg = getString(R.string.M0020);
        } else {
            msg = String.format("%04X %s", code, this.getString(R.string.M0020));
        }

        // The old dialog is dismissed before the field is replaced, otherwise it would stay on
        // screen with no reference left to close it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(msg).setPositiveButton(R.string.C0021, new ErrorCodeDialogListener(this)).show();
    }

    /**
     *  Error dialog
     *
     * @param code error code
     */
    private void showErrorDialog(int code) {
        // Uses the same formatting as showCodeErrorDialog but with the general error text. It is
        // used for a wrong extension, an empty read, and exceptions, whose code comes from
        // FileStorage.lastError.
        String msg;
        if (code == 0) {
            msg = getString(R.string.M0003);
        } else {
            msg = String.format("%04X %s", code, this.getString(R.string.M0003));
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(msg).setPositiveButton(R.string.C0021, new ErrorDialogListener(this)).show();
    }

    /**
     * start SewingActivity
     *
     * @param data intent data
     */
    private void startSewingActivity(Intent data) {
        // The intent data is not used. Code 100 is the same value the file path passes.
        Intent intent = new Intent(this, SewingActivity.class);
        // A result for code 100 matches no case in onActivityResult, so returning from the editor
        // does nothing here.
        startActivityForResult(intent, 100);
    }

    /**
     * handle sewing file
     *
     * @param data intent data
     */
    private void handleSewingFile(Intent data) {
        // The document Uri chosen in the picker. Only its last path segment is checked for the
        // extension.
        Uri uri = data.getData();
        Logger.info(LOG_TAG, String.format("URI:%s", uri.getLastPathSegment()));

        // validate extension
        if (ElpdFile.isDifferentExtension(getApplicationContext(), uri.getLastPathSegment(), ".EPD")) {
            // showing error dialog
            showErrorDialog(0x1001);
            // The method returns before any read or load, so the loader singleton keeps whatever
            // state it already had.
            return;
        }

        try {
            // A fixed, zero-filled 4096-byte buffer. readFile returns the number of bytes it
            // stored.
            byte[] bi = new byte[4096];
            Arrays.fill(bi, (byte) 0);
            int size = FileStorage.getInstance().readFile(getApplicationContext(), uri, bi);
            // A count of 0 or less is reported with the same code 0x1001 as a wrong extension.
            // Truncating makes the loader see only the bytes read, e.g. a count of 1200 gives an
            // array of length 1200.
            if (size > 0) {
                // truncate
                bi = Arrays.copyOfRange(bi, 0, size);
                // try to load
                SewingPatternManager.getInstance().loadAll(getApplicationContext());
                // On the sewing path only, pattern data is loaded before the file is parsed. If
                // this load returns false, the loader's errorCode becomes the hex prefix of the
                // dialog message.
                if (ElpdFile.getInstance().load(getApplicationContext(), bi)) {
                    // set file name for saving
                    ElpdFile.getInstance().setMemo(FileStorage.getFileName(uri));
                    Intent intent = new Intent(this, SewingActivity.class);
                    // Code 100 has no case in onActivityResult, so the editor's result is ignored.
                    startActivityForResult(intent, 100);
                } else {
                    // showing error dialog
                    showCodeErrorDialog(ElpdFile.getInstance().errorCode);
                }
            } else {
                // showing error dialog
                showErrorDialog(0x1001);
            }
        } catch (Exception e) {
            // This catches an exception from reading, pattern loading or parsing. If
            // FileStorage.lastError is 0, the dialog shows the message without a code.
            Logger.logException(LOG_TAG, e);
            // showing error dialog
            showErrorDialog(FileStorage.getInstance().lastError);
        }
    }

    /**
     *  start MemorySwitchActivity
     *
     * @param data intent data
     */
    private void startMemorySwitchActivity(Intent data) {
        // Reached after NfcActivity returns RESULT_OK for code 22. The data is ignored, and code
        // 101 has no case on return.
        Intent intent = new Intent(this, MemorySwitchActivity.class);
        startActivityForResult(intent, 101);
    }

    /**
     * handle memory switch file
     *
     * @param data intent data
     */
    private void handleMemorySwitchFile(Intent data) {
        // Same flow as handleSewingFile, but it expects ".MSW", uses the ParamFile singleton, has
        // no pattern-loading step, and opens MemorySwitchActivity with code 101.
        Uri uri = data.getData();
        Logger.info(LOG_TAG, String.format("URI:%s", uri.getLastPathSegment()));

        // validate extension
        if (ParamFile.isDifferentExtension(getApplicationContext(), uri.getLastPathSegment(), ".MSW")) {
            // showing error dialog
            showErrorDialog(0x1001);
            return;
        }

        try {
            byte[] bi = new byte[4096];
            Arrays.fill(bi, (byte) 0);
            int size = FileStorage.getInstance().readFile(getApplicationContext(), uri, bi);
            if (size > 0) {
                // truncate
                bi = Arrays.copyOfRange(bi, 0, size);
                // try to load
                if (ParamFile.getInstance().load(getApplicationContext(), bi)) {
                    // set file name for saving
                    ParamFile.getInstance().setMemo(FileStorage.getFileName(uri));
                    Intent intent = new Intent(this, MemorySwitchActivity.class);
                    // As with code 100, the editor's result for code 101 is not acted on.
                    startActivityForResult(intent, 101);
                } else {
                    // showing error dialog
                    showCodeErrorDialog(ParamFile.getInstance().errorCode);
                }
            } else {
                // showing error dialog
                showErrorDialog(0x1001);
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, e);
            // showing error dialog
            showErrorDialog(FileStorage.getInstance().lastError);
        }
    }

    /**
     * start MaintenanceActivity
     *
     * @param data intent data
     */
    private void startMaintenanceActivity(Intent data) {
        // Reached after NfcActivity returns RESULT_OK for code 24. The data is ignored, and code
        // 102 has no case on return.
        Intent intent = new Intent(this, MaintenanceActivity.class);
        startActivityForResult(intent, 102);
    }

    /**
     * handle maintenance file
     *
     * @param data intent data
     */
    private void handleMaintenanceFile(Intent data) {
        // Same flow as handleMemorySwitchFile, but it expects ".ERD", uses the SewingDataFile
        // singleton, and opens MaintenanceActivity with code 102.
        Uri uri = data.getData();
        Logger.info(LOG_TAG, String.format("URI:%s", uri.getLastPathSegment()));

        // validate extension
        if (SewingDataFile.isDifferentExtension(getApplicationContext(), uri.getLastPathSegment(), ".ERD")) {
            // showing error dialog
            showErrorDialog(0x1001);
            return;
        }

        try {
            byte[] bi = new byte[4096];
            Arrays.fill(bi, (byte) 0);
            int size = FileStorage.getInstance().readFile(getApplicationContext(), uri, bi);
            if (size > 0) {
                // truncate
                bi = Arrays.copyOfRange(bi, 0, size);
                // try to load
                if (SewingDataFile.getInstance().load(getApplicationContext(), bi)) {
                    // set file name for saving
                    SewingDataFile.getInstance().setMemo(FileStorage.getFileName(uri));
                    Intent intent = new Intent(this, MaintenanceActivity.class);
                    startActivityForResult(intent, 102);
                } else {
                    // showing error dialog
                    showCodeErrorDialog(SewingDataFile.getInstance().errorCode);
                }
            } else {
                // showing error dialog
                showErrorDialog(0x1001);
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, e);
            // showing error dialog
            showErrorDialog(FileStorage.getInstance().lastError);
        }
    }

    /**
     * check NFC ready
     *
     * @return true if ready
     */
    private boolean checkNfcEnabled() {
        boolean enabled = false;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        // A null adapter means the device has no NFC hardware, and this is handled the same as NFC
        // being switched off.
        if (adapter == null) {
            enabled = false;
        } else {
            enabled = adapter.isEnabled();
            Logger.info(getString(R.string.app_name), "NFC enabled:" + enabled);
        }

        // The dialog only informs the user. Callers start NfcActivity only when this returns true,
        // so a false result ends the button press.
        if (!enabled) {
            // showing error dialog
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(R.string.M0046).setPositiveButton(R.string.C0021, new NfcDisabledDialogListener(this)).show();
        }

        return enabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on. A cancelled picker or NFC screen does nothing, and so does
        // any result for codes 100 to 102 from the editors.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_NFC_FOR_SEWING:
                        startSewingActivity(data);
                        break;
                    case REQUEST_NFC_FOR_PARAM:
                        startMemorySwitchActivity(data);
                        break;
                    case REQUEST_NFC_FOR_MAINTENANCE:
                        startMaintenanceActivity(data);
                        break;
                    case REQUEST_FILE_READ_SEWING:
                        handleSewingFile(data);
                        break;
                    case REQUEST_FILE_READ_PARAM:
                        handleMemorySwitchFile(data);
                        break;
                    case REQUEST_FILE_READ_MAINTENANCE:
                        handleMaintenanceFile(data);

                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * callback from OnClickListener
     */
    public void onClick(View v) {
        // Each feature has two buttons, one for NFC and one for a file. Only the NFC buttons first
        // check whether NFC is available.
        switch (v.getId()) {
            case R.id.btnNFCgetSewing:
                if (checkNfcEnabled()) {
                    Intent intent = new Intent(this, NfcActivity.class);
                    // NfcActivity gets the code both as this extra and as the request code, and it
                    // is the request code that onActivityResult switches on.
                    intent.putExtra("request", REQUEST_NFC_FOR_SEWING);
                    startActivityForResult(intent, REQUEST_NFC_FOR_SEWING);
                }
                break;
            case R.id.btnFileReadSewing: {
                // The picker is limited to openable binary documents. Because a MIME type cannot
                // filter by extension, the extension is checked after the file is returned.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("application/octet-stream");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_FILE_READ_SEWING);
                break;
            }
            case R.id.btnNFCgetMsw:
                if (checkNfcEnabled()) {
                    Intent intent = new Intent(this, NfcActivity.class);
                    intent.putExtra("request", REQUEST_NFC_FOR_PARAM);
                    startActivityForResult(intent, REQUEST_NFC_FOR_PARAM);
                }
                break;
            case R.id.btnFileReadMsw: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("application/octet-stream");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_FILE_READ_PARAM);
                break;
            }
            case R.id.btnNFCgetMaintenance:
                if (checkNfcEnabled()) {
                    Intent intent = new Intent(this, NfcActivity.class);
                    intent.putExtra("request", REQUEST_NFC_FOR_MAINTENANCE);
                    startActivityForResult(intent, REQUEST_NFC_FOR_MAINTENANCE);
                }
                break;
            case R.id.btnFileReadMaintenance: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("application/octet-stream");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_FILE_READ_MAINTENANCE);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The EULA dialog below is shown on every creation, including re-creation after a
        // configuration change.
        setContentView(R.layout.activity_main);

        // show EULA
        new EulaDialog(MainActivity.this, getString(R.string.app_name)).show();

        // Sets to use extended toolbar
        View objBtn;
        // The layout's toolbar becomes the action bar, so the menu items from onCreateOptionsMenu
        // appear on it.
        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // disable back option
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Sewing
        objBtn = findViewById(R.id.btnNFCgetSewing);
        // A missing button is logged rather than dereferenced, so a layout without one still
        // opens, only without that feature.
        if (objBtn != null) {
            objBtn.setOnClickListener(this);
        } else {
            Logger.warn(LOG_TAG, "no RID:btnNFCgetSewing");
        }
        // Sewing file
        objBtn = findViewById(R.id.btnFileReadSewing);
        if (objBtn != null) {
            objBtn.setOnClickListener(this);
        } else {
            Logger.warn(LOG_TAG, "no RID:btnFileReadSewing");
        }
        // Memory switch
        objBtn = findViewById(R.id.btnNFCgetMsw);
        if (objBtn != null) {
            objBtn.setOnClickListener(this);
        } else {
            Logger.warn(LOG_TAG, "no RID:btnNFCgetMsw");
        }
        // Msw file
        objBtn = findViewById(R.id.btnFileReadMsw);
        if (objBtn != null) {
            objBtn.setOnClickListener(this);
        } else {
            Logger.warn(LOG_TAG, "no RID:btnFileReadMsw");
        }
        // Maintenance
        objBtn = findViewById(R.id.btnNFCgetMaintenance);
        if (objBtn != null) {
            objBtn.setOnClickListener(this);
        } else {
            Logger.warn(LOG_TAG, "no RID:btnNFCgetMaintenance");
        }
        // Maintenance file
        objBtn = findViewById(R.id.btnFileReadMaintenance);
        if (objBtn != null) {
            objBtn.setOnClickListener(this);
        } else {
            Logger.warn(LOG_TAG, "no RID:btnFileReadMaintenance");
        }

        // Directories are initialised here only if the permission is already held. Otherwise this
        // happens later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_PERMISSION);
        } else {
            // initialize directories
            FileStorage.getInstance().initDirectories(getApplicationContext());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the version-info item. Every other item's result comes from the
        // superclass.
        boolean result = true;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_ver_info) {
            // AppInfoActivity is started without a request code, so it never comes back through
            // onActivityResult.
            Intent intent = new Intent(this, AppInfoActivity.class);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_PERMISSION: {
                // grantResults is empty when the request is interrupted. Both that case and a
                // denial close the screen, so it never stays open without initDirectories having
                // run.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // initialize directories
                    FileStorage.getInstance().initDirectories(getApplicationContext());
                } else {
                    // Ends this activity, so the user has to open the app again to be asked for
                    // the permission again.
                    finish();
                }
            }
        }
    }
}
