/*
 * Dialog button handler that closes the owning MemorySwitchActivity through finish, whichever
 * button index it receives.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class MemorySwitchCloseListener implements DialogInterface.OnClickListener {

    final MemorySwitchActivity activity;

    MemorySwitchCloseListener(MemorySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
