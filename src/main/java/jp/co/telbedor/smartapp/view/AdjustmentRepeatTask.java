/*
 * Timer tick for a held control: each run posts an AdjustmentRepeatRunnable to the activity's
 * repeatHandler, and posts nothing once that handler is null.
 */
package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

class AdjustmentRepeatTask extends TimerTask {
    final AdjustmentActivity activity;

    AdjustmentRepeatTask(AdjustmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.repeatHandler != null) {
            activity.repeatHandler.post(new AdjustmentRepeatRunnable(this));
        }
    }
}
