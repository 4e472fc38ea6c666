/*
 * Dialog button handler that ends the owning MaintenanceActivity by calling finish, whichever
 * button index arrives.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class MaintenanceCloseListener implements DialogInterface.OnClickListener {

    final MaintenanceActivity activity;

    MaintenanceCloseListener(MaintenanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
