/*
 * Runs on the UI thread after a failed memory switch read: it hides progress, then logs the status
 * code from response byte 1 and shows it.
 */
package jp.co.telbedor.smartapp.view;

class ReadMemorySwitchErrorRunnable implements Runnable {
    final ReadMemorySwitchTask task;

    ReadMemorySwitchErrorRunnable(ReadMemorySwitchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        // The 0xff mask gives an unsigned code from 0 to 255; for example, byte -1 becomes 255.
        task.activity.logError(task.activity.lastResponse[1] & 0xff);
        task.activity.showStatusDialog(task.activity.lastResponse[1] & 0xff);
    }
}
