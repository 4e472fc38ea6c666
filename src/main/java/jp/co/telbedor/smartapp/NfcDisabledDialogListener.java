/*
 * Clears MainActivity's dialog field when the button of the NFC-disabled dialog is pressed, so no
 * stale reference remains.
 */
package jp.co.telbedor.smartapp;

import android.content.DialogInterface;

class NfcDisabledDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    NfcDisabledDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.dialog = null;
    }
}
