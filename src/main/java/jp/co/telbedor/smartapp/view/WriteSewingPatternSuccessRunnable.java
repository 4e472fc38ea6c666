/*
 * Runs on the UI thread after a successful sewing pattern write: it hides progress, sets RESULT_OK
 * without a data Intent and finishes.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;

class WriteSewingPatternSuccessRunnable implements Runnable {

    final WriteSewingPatternTask task;

    WriteSewingPatternSuccessRunnable(WriteSewingPatternTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        task.activity.setResult(Activity.RESULT_OK);
        task.activity.finish();
    }
}
