/*
 * Runnable that calls repeatStep(5) on the activity held by its timer task.
 */
package jp.co.telbedor.smartapp.view;

class MswParamEditRefreshRunnable implements Runnable {

    final MswParamEditRefreshTask task;

    MswParamEditRefreshRunnable(MswParamEditRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.repeatStep(5);
    }
}
