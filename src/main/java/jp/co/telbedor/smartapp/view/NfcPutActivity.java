/*
 * Writes a numbered entry to an NFC-F device through foreground dispatch. While the activity is
 * resumed, tag intents come back to this same instance through onNewIntent. That method checks the
 * number typed in the field (1 to 99) and reads the overwrite checkbox. It then logs the tag ID
 * bytes and starts a WriteSewingPatternTask behind a progress dialog. Numeric result codes become
 * log text through logError and user messages through showErrorDialog.
 */
package jp.co.telbedor.smartapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;

public class NfcPutActivity extends BaseActivity {
  static final String TAG = NfcPutActivity.class.getSimpleName();

  /**
   * Taken from the "request" extra, which defaults to 21. Only 21 starts a write in onNewIntent;
   * any other value makes tag taps do nothing after input checks.
   */
  private int requestCode;

  jp.co.telbedor.nfc.DefaultNfcCommander session = null;

  private NfcAdapter nfcAdapter;
  private PendingIntent pendingIntent;
  /**
   * Passed with techLists to enableForegroundDispatch in onResume; techLists limits dispatch to
   * NfcF tags.
   */
  private IntentFilter[] techFilters = null;
  private String[][] techLists = null;

  /**
   * 
   * 縫製パターン登録
   * @param tag 通信先
   * @param nfcId 通信先ID
   * @param number 登録パターンNo.
   */
  private void startWrite(Tag tag, byte[] nfcId, int number, boolean isOverwrite) {
    // The dialog is shown before the task starts so it covers the whole write; it is removed
    // through showProgress(false).
    this.showProgress(true);
    new WriteSewingPatternTask(this, nfcId, tag, number, isOverwrite)
        .execute();
  }

  /** プログレスダイアログ */
  private Dialog progressDialog;

  /**
   * Keeps at most one dialog in progressDialog; calling with false when none is shown does
   * nothing.
   */
  void showProgress(boolean show) {
    if (show) {
      // A dialog an earlier write still shows is dismissed before the new one replaces the field.
      showProgress(false);
      progressDialog = new Dialog(this, R.style.CustomProgressDialog);
      progressDialog.setContentView(R.layout.progress_custom);
      // Touches outside the dialog cannot dismiss it while a write is in progress.
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    } else {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }
  }

  /**
   * 最後にエラーになった場合に相手から返されたエラー詳細を記録しておく 
   */
  byte[] lastResponse;

  /**
   * 
   * エラーログ
   */
  final void logError(int code) {
    // Codes 1, 2, 16, 32 and 33 get names and anything else logs "???". For example, 32 logs
    // "ERROR:Sewing pattern number in use(x20)". Because %02X is a minimum width, 256 logs "x100".
    String description;
    switch (code) {
      case 1:
        description = "Commnunication";
        break;

      case 2:
        description = "Parameter";
        break;

      case 16:
        description = "Unregistered device";
        break;

      case 32:
        description = "Sewing pattern number in use";
        break;

      case 33:
        description = "Polygonal sewing pattern registration error";
        break;

      default:
        description = "???";
        break;
    }

    Logger.warn(TAG, String.format("ERROR:%s(x%02X)", description, code));
  }

  /**
   * 
   * エラーダイアログ表示
   */
  final void showErrorDialog(int code) {

    // Code 0 shows M0001 alone. Other codes are prefixed with four hex digits: 32 gives "0020 "
    // followed by M0048, and an unmapped code such as 256 gives "0100 " followed by M0001.
    String message;
    if (code == 0) {
      message = getString(R.string.M0001);
    } else {
      String description;
      switch (code) {
        case 16:
          description = getString(R.string.M0047);
          break;

        case 32:
          description = getString(R.string.M0048);
          break;

        case 33:
          description = getString(R.string.M0049);
          break;

        case 34:
          description = getString(R.string.M0050);
          break;

        case 35:
          description = getString(R.string.M0051);
          break;

        case 36:
          description = getString(R.string.M0052);
          break;

        case 37:
          description = getString(R.string.M0053);
          break;
          
        case 38:
          description = getString(R.string.M0054);
          break;
          
        case 48:
          description = getString(R.string.M0055);
          break;
          
        case 49:
          description = getString(R.string.M0056);
          break;
          
        case 50:
          description = getString(R.string.M0057);
          break;
          
        default:
          description = getString(R.string.M0001);
          break;
      }

      message = String.format("%04X %s", code, description);
    }

    // The null listener means the button only closes the dialog; the field keeps the latest dialog
    // shown.
    alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage(message)
        .setPositiveButton(R.string.C0021, null)
        .show();
  }

  /**
   * Used for an empty or unparseable number; showNumberRangeDialog covers numbers that parse but
   * fall outside 1 to 99.
   */
  private void showInvalidNumberDialog() {
    // Failure Dialog
    alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage(R.string.M0005)
        .setPositiveButton(R.string.C0021, null)
        .show();
  }
  
  private void showNumberRangeDialog() {
      // Failure Dialog
      alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage(R.string.M0033)
          .setPositiveButton(R.string.C0021, null)
          .show();
    }

  AlertDialog alertDialog;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_nfc_put);

    // The screen stays on while the user waits to touch the device and while the write runs.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent intent = getIntent();

    requestCode = intent.getIntExtra("request", 21);

    session = new jp.co.telbedor.nfc.DefaultNfcCommander();

    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    // Without an adapter the user sees error 256, and the activity stays open. onResume and
    // onPause then skip dispatch because nfcAdapter is null.
    if (nfcAdapter == null || session == null) {
      this.showErrorDialog(256);
    }

    Intent foregroundIntent = new Intent(this, getClass());
    // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead of
    // starting a new activity.
    foregroundIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    pendingIntent = PendingIntent.getActivity(this, 0, foregroundIntent, 0);

    techFilters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), };

    // 検出対象のNFC通信種別はNFC-F
    techLists = new String[][] {new String[] {NfcF.class.getName()}};

    ((Button) findViewById(R.id.btnDemo4)).setOnClickListener(new ShowMessageDialogListener(this));
    ((Button) findViewById(R.id.btnDemo5)).setOnClickListener(new FinishActivityListener(this));

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // The number is read when the tag arrives, so it must be typed before the device is touched.
    String id = ((EditText) findViewById(R.id.etNfcPutNo)).getText().toString();

    if (TextUtils.isEmpty(id)) {
      Logger.warn(TAG, "invalid input No:" + id);
      showInvalidNumberDialog();
      return;
    }

    int no;
    try {
      no = Integer.parseInt(id);
      
      // The bounds are inclusive: "0" and "100" get the range dialog, and "-5" parses and fails
      // here too. Non-numeric or too-large text throws and gets the invalid-number dialog.
      if (no<1 || 99<no) {
        Logger.warn(TAG, "invalid input No:" + id);
        showNumberRangeDialog();
        return;
        
      }
    } catch (NumberFormatException e) {
      Logger.logException(TAG, e);
      Logger.warn(TAG, "invalid input No:" + id);
      showInvalidNumberDialog();
      return;
    }

    CheckBox cbOverwrite = (CheckBox) findViewById(R.id.cbOverwrite);
    // The overwrite checkbox value is passed to startWrite as isOverwrite.
    boolean isOverwrite = cbOverwrite.isChecked();

    // Intentの中からタグ情報とIDを取得します。
    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    byte[] idm = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

    // Each ID byte is logged as a two-digit hex value, for example "idm[0]=x01".
    for (int i = 0; i < idm.length; i++) {
      Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "idm[%d]=x%02X", i, idm[i]));
    }

    // Clearing this keeps error detail from an earlier attempt from being read as belonging to
    // this write.
    lastResponse = null;

    switch (requestCode) {
      case 21:
        startWrite(tag, idm, no, isOverwrite);
        break;

      default:
        break;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Disabling here pairs with enabling in onResume, because foreground dispatch may only be
    // active while the activity is in the foreground.
    if (nfcAdapter != null)
      nfcAdapter.disableForegroundDispatch(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (nfcAdapter != null)
      nfcAdapter.enableForegroundDispatch(this, pendingIntent, techFilters, techLists);

  }
}
