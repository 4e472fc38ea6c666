/*
 * Runs on the UI thread after a failed maintenance read: it hides progress, then logs the status
 * code held in response byte 1 and shows it.
 */
package jp.co.telbedor.smartapp.view;

class ReadMaintenanceErrorRunnable implements Runnable {
    final ReadMaintenanceTask task;

    ReadMaintenanceErrorRunnable(ReadMaintenanceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        // Masking with 0xff turns the signed byte into an unsigned code from 0 to 255; for
        // example, byte -2 becomes 254.
        task.activity.logError(task.activity.lastResponse[1] & 0xff);
        task.activity.showStatusDialog(task.activity.lastResponse[1] & 0xff);
    }
}
