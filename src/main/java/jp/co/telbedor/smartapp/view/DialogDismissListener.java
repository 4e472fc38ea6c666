/*
 * Dialog button handler that drops the activity's errorDialog reference when clicked, so
 * NfcActivity no longer holds the closed dialog.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

    final NfcActivity activity;

    DialogDismissListener(NfcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.errorDialog = null;
    }
}
