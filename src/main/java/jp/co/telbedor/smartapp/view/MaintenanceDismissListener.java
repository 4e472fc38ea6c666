/*
 * Dialog button handler that sets the activity's dialog field to null, so the activity drops its
 * reference to the dialog it showed.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class MaintenanceDismissListener implements DialogInterface.OnClickListener {

    final MaintenanceActivity activity;

    MaintenanceDismissListener(MaintenanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialog = null;
    }
}
