/*
 * Waits for an NFC-F card while in the foreground, then starts one of four card tasks chosen by
 * the "request" extra, which defaults to 20. Foreground dispatch is enabled in onResume and
 * disabled in onPause, and its PendingIntent targets this activity with SINGLE_TOP, so each card
 * arrives through onNewIntent. Each task starts behind a progress dialog, and errorDialog holds at
 * most one result or status dialog at a time.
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
import android.view.WindowManager;
import android.widget.Button;

import jp.co.telbedor.nfc.DefaultNfcCommander;
import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;

public class NfcActivity extends BaseActivity {

    static final String TAG = NfcActivity.class.getSimpleName();

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * Both stay null when the device has no NFC adapter.
     */
    private IntentFilter[] techFilters = null;
    private String[][] techLists = null;
    private int requestType;

    private Dialog progressDialog;
    AlertDialog errorDialog;

    /**
     * Package-visible; onNewIntent clears it before each card is handled.
     */
    byte[] lastResponse;
    DefaultNfcCommander session = null;
    
    /**
     * Like the other start methods, this shows the progress dialog and then runs one task with
     * this activity, the card id and the tag.
     */
    private void startReadSewingPatternTask(Tag tag, byte[] cardIdm) {
        showProgress(true);
        (new ReadSewingPatternTask(this, cardIdm, tag)).execute();
    }

    private void startReadMemorySwitchTask(Tag tag, byte[] cardIdm) {
        showProgress(true);
        (new ReadMemorySwitchTask(this, cardIdm, tag)).execute();
    }

    /**
     * Package-visible. Passing false dismisses and clears the dialog if one exists, so calling it
     * twice does nothing more.
     */
    void showProgress(boolean show) {
        if (show) {
            // A dialog an earlier card's task still shows is dismissed before the field is replaced.
            showProgress(false);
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

    private void startReadMaintenanceTask(Tag tag, byte[] cardIdm) {
        showProgress(true);
        (new ReadMaintenanceTask(this, cardIdm, tag)).execute();
    }

    private void startWriteMemorySwitchTask(Tag tag, byte[] cardIdm) {
        showProgress(true);
        (new WriteMemorySwitchTask(this, cardIdm, tag)).execute();
    }

    /**
     * Maps a card error code to a label for the log; unknown codes log "???". The code is printed
     * as two hex digits, e.g. 0x21 gives "(x21)".
     */
    final void logError(int errno) {
        String type;
        switch(errno) {
            case 0x01: type = "Commnunication"; break;
            case 0x02: type = "Parameter"; break;
            case 0x10: type = "Unregistered device"; break;
            case 0x20: type = "Sewing pattern number in use"; break;
            case 0x21: type = "Polygonal sewing pattern registration error"; break;
            default:   type = "???"; break;
        }
        Logger.warn(TAG, String.format("ERROR:%s(x%02X)", type, errno));
    }

    /**
     * A nonzero id prefixes the message with four hex digits, e.g. 0x1A gives "001A " before the
     * text.
     */
    final void showResultDialog(int id) {
        String message;
        if (id == 0) {
            message = getString(R.string.M0020);
        } else {
            message = String.format("%04X %s", id, getString(R.string.M0020));
        }
        // Any dialog already shown is dismissed first, so only one stays on screen.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        
        errorDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.C0021, new NfcDismissListener(this))
                .show();
    }

    /**
     * Known status codes pick their own message, and any other code falls back to M0001. For
     * example, the 0x0100 from onCreate shows "0100 " followed by the M0001 text.
     */
    final void showStatusDialog(int id) {
        String message;
        if (id == 0) {
            message = getString(R.string.M0001);
        } else {
            switch (id) {
                case 0x0010: message = getString(R.string.M0047); break;
                case 0x0022: message = getString(R.string.M0050); break;
                case 0x0023: message = getString(R.string.M0051); break;
                case 0x0030: message = getString(R.string.M0055); break;
                case 0x0031: message = getString(R.string.M0056); break;
                case 0x0032: message = getString(R.string.M0057); break;
                default:     message = getString(R.string.M0001); break;
            }            
            message = String.format("%04X %s", id, message);
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        
        errorDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.C0021, new DialogDismissListener(this))
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        // The screen stays on while waiting for a card.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        // The extra selects the task in onNewIntent; without it, 20 runs the sewing pattern read.
        requestType = intent.getIntExtra("request", 20);

        session = new DefaultNfcCommander();
        
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null && session!= null) {
            Intent to = new Intent(this, getClass());
            to.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The PendingIntent brings cards back to this same activity instance.
            pendingIntent = PendingIntent.getActivity(this, 0, to, 0);

            // インテントフィルタの設定
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            // Only TECH_DISCOVERED intents whose tag offers NfcF are dispatched to this activity.
            techFilters = new IntentFilter[] { tech };

            // インテントフィルタにくっつけるテクノロジ
            techLists = new String[][] { new String[] {NfcF.class.getName()} };
        } else {
            // Nfcリーダーがない
            showStatusDialog(0x0100);
        }

        Button helpButton = (Button) findViewById(R.id.btnDemo1);
        helpButton.setOnClickListener(new NfcHelpDialogListener(this));


        Button okButton = (Button) findViewById(R.id.btnDemo2);
        okButton.setOnClickListener(new NfcConfirmListener(this));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] cardIdm = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        for(int i=0;i<cardIdm.length;i++) {
            Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "idm[%d]=x%02X", i, cardIdm[i]));
        }

        // lastResponse is cleared before each new card is handled.
        lastResponse = null;
        
        // Request types other than the four listed start no task.
        switch(requestType) {
            case 24:
                startReadMaintenanceTask(tag, cardIdm);
                break;
            case 23:
                startWriteMemorySwitchTask(tag, cardIdm);
                break;
            case 22:
                startReadMemorySwitchTask(tag, cardIdm);
                break;
            case 20:
                startReadSewingPatternTask(tag, cardIdm);
                break;
            default:
                break;
        }
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        if(nfcAdapter != null) {
            // Foreground dispatch may only be active while resumed, so it is disabled here and
            // enabled again in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, techFilters, techLists);
        }
    }
}
