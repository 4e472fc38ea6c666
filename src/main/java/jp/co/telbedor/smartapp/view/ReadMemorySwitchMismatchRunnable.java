/*
 * Runs on the UI thread when a memory switch read succeeded but ParamFile rejected the payload: it
 * hides progress and shows the error code ParamFile recorded.
 */
package jp.co.telbedor.smartapp.view;

import jp.co.telbedor.smartapp.file.ParamFile;

class ReadMemorySwitchMismatchRunnable implements Runnable {

    final ReadMemorySwitchTask task;

    ReadMemorySwitchMismatchRunnable(ReadMemorySwitchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        int errorCode = ParamFile.getInstance().errorCode;
        task.activity.showResultDialog(errorCode);
    }
}
