/*
 * Dialog button handler that sets the activity's errorDialog field to null, dropping its reference
 * to the dialog.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class NfcDismissListener implements DialogInterface.OnClickListener {

    final NfcActivity activity;

    NfcDismissListener(NfcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.errorDialog = null;
    }
}
