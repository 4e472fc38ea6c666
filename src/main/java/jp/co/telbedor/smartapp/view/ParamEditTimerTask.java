/*
 * Timer task that posts a ParamEditUpdateRunnable to ParamEditActivity's handler, when one is set,
 * so the repeat step runs on the handler's thread.
 */
package jp.co.telbedor.smartapp.view;

import java.util.TimerTask;

class ParamEditTimerTask extends TimerTask {
  final ParamEditActivity pEditAct;

  ParamEditTimerTask(ParamEditActivity pActivity) {
    super();
    pEditAct = pActivity;
  }


  @Override
  public void run() {
    if (pEditAct.handler != null) {
      pEditAct.handler.post(new ParamEditUpdateRunnable(this));
    }
  }
}
