/*
 * Runs on the UI thread when a sewing pattern read succeeded but ElpdFile could not load the
 * payload: it hides progress and shows ElpdFile's recorded error code.
 */
package jp.co.telbedor.smartapp.view;

import jp.co.telbedor.smartapp.file.ElpdFile;

class ReadSewingPatternMismatchRunnable implements Runnable {

    final ReadSewingPatternTask task;

    ReadSewingPatternMismatchRunnable(ReadSewingPatternTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        int errorCode = ElpdFile.getInstance().errorCode;
        task.activity.showResultDialog(errorCode);
    }
}
