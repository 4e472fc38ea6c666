/*
 * Timer task that, on each run, posts a refresh runnable to the activity's handler, moving the
 * repeatStep call off the timer thread; while handler is null, runs are skipped.
 */
package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

class MswParamEditRefreshTask extends TimerTask {

    final MswParamEditActivity activity;

    MswParamEditRefreshTask(MswParamEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.handler != null) {
            activity.handler.post(new MswParamEditRefreshRunnable(this));
        }
    }
}
