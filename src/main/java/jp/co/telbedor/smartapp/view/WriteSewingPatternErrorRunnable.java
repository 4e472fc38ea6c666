/*
 * Runs on the UI thread after a failed sewing pattern write: it hides progress, logs the unsigned
 * code from byte 1 and shows it through showErrorDialog, not showStatusDialog.
 */
package jp.co.telbedor.smartapp.view;

class WriteSewingPatternErrorRunnable implements Runnable {
    final WriteSewingPatternTask task;

    WriteSewingPatternErrorRunnable(WriteSewingPatternTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        // Masking gives 0 to 255; for example, byte -3 becomes 253.
        task.activity.logError(task.activity.lastResponse[1] & 0xff);
        task.activity.showErrorDialog(task.activity.lastResponse[1] & 0xff);
    }
}
