/*
 * Runs on the UI thread after the sewing pattern payload loaded into ElpdFile: it hides progress,
 * sets RESULT_OK with an empty Intent and finishes.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.Intent;

class ReadSewingPatternSuccessRunnable implements Runnable {

    final ReadSewingPatternTask task;

    ReadSewingPatternSuccessRunnable(ReadSewingPatternTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.showProgress(false);
        Intent data = new Intent();
        task.activity.setResult(Activity.RESULT_OK, data);
        task.activity.finish();
    }
}
