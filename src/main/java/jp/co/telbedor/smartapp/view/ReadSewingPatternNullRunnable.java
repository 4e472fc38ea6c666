/*
 * Runs on the UI thread when the sewing pattern read returned no response; it does nothing except
 * hide progress.
 */
package jp.co.telbedor.smartapp.view;

class ReadSewingPatternNullRunnable implements Runnable {

    final ReadSewingPatternTask task;

    ReadSewingPatternNullRunnable(ReadSewingPatternTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
    }
}
