/*
 * Posted by AdjustmentRepeatTask to the activity's handler; each run calls applyStep with a step
 * of 5.
 */
package jp.co.telbedor.smartapp.view;

class AdjustmentRepeatRunnable implements Runnable {
    final AdjustmentRepeatTask task;

    AdjustmentRepeatRunnable(AdjustmentRepeatTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.applyStep(5);
    }
}
