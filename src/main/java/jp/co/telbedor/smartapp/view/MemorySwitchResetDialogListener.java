/*
 * Dialog button handler that sets the activity's statusDialog field to null, dropping the
 * activity's reference to that dialog.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class MemorySwitchResetDialogListener implements DialogInterface.OnClickListener {

    final MemorySwitchActivity activity;

    MemorySwitchResetDialogListener(MemorySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.statusDialog = null;
    }
}
