/*
 * Dialog button handler that sets the activity's statusDialog field to null, so the activity drops
 * its reference to that dialog.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class MemorySwitchDismissListener implements DialogInterface.OnClickListener {

    final MemorySwitchActivity activity;

    MemorySwitchDismissListener(MemorySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.statusDialog = null;
    }
}
