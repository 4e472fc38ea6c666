/*
 * Runs on the UI thread when the memory switch read returned no response; it only hides progress.
 */
package jp.co.telbedor.smartapp.view;

class ReadMemorySwitchNullRunnable implements Runnable {

    final ReadMemorySwitchTask task;

    ReadMemorySwitchNullRunnable(ReadMemorySwitchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
    }
}
