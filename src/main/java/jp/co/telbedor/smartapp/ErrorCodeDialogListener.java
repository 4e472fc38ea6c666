/*
 * Clears MainActivity's dialog field when the button of the file-load error dialog is pressed, so
 * no stale reference remains.
 */
package jp.co.telbedor.smartapp;

import android.content.DialogInterface;

class ErrorCodeDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ErrorCodeDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.dialog = null;
    }
}
