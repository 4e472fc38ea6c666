/*
 * Runs on the UI thread when a maintenance read succeeded but its payload failed to load: it hides
 * progress and shows a result dialog with the error code SewingDataFile recorded.
 */
package jp.co.telbedor.smartapp.view;

import jp.co.telbedor.smartapp.file.SewingDataFile;

class ReadMaintenanceMismatchRunnable implements Runnable {

    final ReadMaintenanceTask task;

    ReadMaintenanceMismatchRunnable(ReadMaintenanceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        int errorCode = SewingDataFile.getInstance().errorCode;
        task.activity.showResultDialog(errorCode);
    }
}
