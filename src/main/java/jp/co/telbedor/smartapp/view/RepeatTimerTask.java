/*
 * On each Timer tick, running on the Timer's own thread, posts a new RepeatTimerRunnable for the
 * owning fragment to its handler, and skips the post once stopRepeat has cleared that handler.
 */
package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

class RepeatTimerTask extends TimerTask {

    final SewingMultilayerFragment owner;
    /**
     * 長押し時の繰り返し処理を行うタスクを生成する
     *
     * @param fragment 対象のFragment
     */
    RepeatTimerTask(SewingMultilayerFragment fragment) {
        owner = fragment;
    }

    @Override
    public void run() {
        // 画面の更新なので画面を担当するメインスレッドに依頼する
        if (owner.handler != null) {
            owner.handler.post(new RepeatTimerRunnable(this));
        }
    }
}
