/*
 * Timer tick that posts a StepRepeatRunnable to the activity's handler, and does nothing while
 * that handler is null.
 */
package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

// Repeat用実行コード(TimerTask)
class StepRepeatTask extends TimerTask {
    final StepActivity activity;

    StepRepeatTask(StepActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.handler != null) {
            activity.handler.post(new StepRepeatRunnable(this));
        }
    }
}
