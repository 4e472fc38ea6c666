/*
 * Runnable that calls ParamEditActivity.callRepeatStep with the timer task's activity and the
 * fixed argument 5.
 */
package jp.co.telbedor.smartapp.view;

class ParamEditUpdateRunnable implements Runnable {
  final ParamEditTimerTask pEditTimerTask;

  ParamEditUpdateRunnable(ParamEditTimerTask pTimerTask) {
    pEditTimerTask = pTimerTask;
  }

  @Override
  public void run() {
    ParamEditActivity.callRepeatStep(pEditTimerTask.pEditAct, 5);
  }
}
