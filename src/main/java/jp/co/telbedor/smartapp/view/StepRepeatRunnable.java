/*
 * Posted by StepRepeatTask; each run applies a step of 5 through adjustTensionOrPresser, then
 * applyPitchOrSpeed.
 */
package jp.co.telbedor.smartapp.view;

class StepRepeatRunnable implements Runnable {
    final StepRepeatTask task;

    StepRepeatRunnable(StepRepeatTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.adjustTensionOrPresser(5);
        task.activity.applyPitchOrSpeed(5);
    }
}
