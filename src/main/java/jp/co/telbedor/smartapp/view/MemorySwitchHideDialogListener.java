/*
 * Dialog button handler that sets the activity's statusDialog field to null, so the activity no
 * longer keeps that dialog.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class MemorySwitchHideDialogListener implements DialogInterface.OnClickListener {

    final MemorySwitchActivity activity;

    MemorySwitchHideDialogListener(MemorySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.statusDialog = null;
    }
}
