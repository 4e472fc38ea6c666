/*
 * Dialog button handler that ends ParamEditActivity with RESULT_CANCELED and an empty Intent, so
 * the caller gets a cancel result with no extras.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ParamEditBackListener implements DialogInterface.OnClickListener {
  final ParamEditActivity pEditAct;

  ParamEditBackListener(ParamEditActivity act) {
    pEditAct = act;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent();
    pEditAct.setResult(Activity.RESULT_CANCELED, intent);
    pEditAct.finish();
  }
}
