/*
 * Runs on the UI thread after maintenance data loaded into SewingDataFile: it hides progress, sets
 * RESULT_OK with an empty Intent and finishes the activity.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.Intent;

class ReadMaintenanceSuccessRunnable implements Runnable {

    final ReadMaintenanceTask task;

    ReadMaintenanceSuccessRunnable(ReadMaintenanceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        Intent data = new Intent();
        task.activity.setResult(Activity.RESULT_OK, data);
        task.activity.finish();
    }
}
