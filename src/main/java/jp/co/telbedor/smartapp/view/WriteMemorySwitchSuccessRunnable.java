/*
 * Runs on the UI thread after a successful memory switch write: it hides progress, sets RESULT_OK
 * without a data Intent and finishes.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;

class WriteMemorySwitchSuccessRunnable implements Runnable {

    final WriteMemorySwitchTask task;

    WriteMemorySwitchSuccessRunnable(WriteMemorySwitchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        task.activity.setResult(Activity.RESULT_OK);
        task.activity.finish();
    }
}
