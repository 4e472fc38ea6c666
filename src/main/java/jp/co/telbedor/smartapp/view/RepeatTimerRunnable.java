/*
 * Carries one repeat step from a RepeatTimerTask onto the main thread, where each run() moves the
 * task's owner.
 */
package jp.co.telbedor.smartapp.view;

/**
 * Runs on the main thread through the handler and applies one repeat step.
 */
class RepeatTimerRunnable implements Runnable {

    /**
     * Set once in the constructor; run() reaches the owner through it on every tick, so the task's
     * owner must be set before this is posted.
     */
    final RepeatTimerTask task;
    /**
     * メインスレッドで実行する更新処理を生成する
     *
     * @param task 呼び出し元のタスク
     */
    RepeatTimerRunnable(RepeatTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Each repeat tick moves five steps.
        task.owner.adjustByButton(5);
    }
}
