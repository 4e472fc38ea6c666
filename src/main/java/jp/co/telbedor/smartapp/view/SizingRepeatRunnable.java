/*
 * Posted by SizingRepeatTask; each run moves the held button's value by a step of 5.
 */
package jp.co.telbedor.smartapp.view;

class SizingRepeatRunnable implements Runnable {
    final SizingRepeatTask task;

    SizingRepeatRunnable(SizingRepeatTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.adjustValue(5);
    }
}
