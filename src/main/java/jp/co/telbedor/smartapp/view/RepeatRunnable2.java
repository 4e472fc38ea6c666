package jp.co.telbedor.smartapp.view;

/**
 * Runs on the main thread through the handler and applies one repeat step.
 */
class RepeatRunnable2 implements Runnable {

    final RepeatTimerTask task;
    /**
     * メインスレッドで実行する更新処理を生成する
     *
     * @param _task 呼び出し元のタスク
     */
    RepeatRunnable2(RepeatTimerTask _task) {
        task = _task;
    }

    @Override
    public void run() {
        // Each repeat tick moves five steps.
        task.owner.adjustByButton(5);
    }
}
