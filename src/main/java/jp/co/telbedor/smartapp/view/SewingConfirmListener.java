/*
 * Dialog button handler that clears the shared ElpdFile singleton, then finishes SewingActivity
 * with RESULT_OK and an empty Intent, so the caller gets an OK result with no extras after the
 * loaded data has been dropped.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.telbedor.smartapp.file.ElpdFile;

class SewingConfirmListener implements DialogInterface.OnClickListener {
  final SewingActivity sewingActivity;

  SewingConfirmListener(SewingActivity act) {
    sewingActivity = act;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // ELPDデータをClearする
    ElpdFile.getInstance().clear();
    Intent intent = new Intent();
    sewingActivity.setResult(Activity.RESULT_OK, intent);
    sewingActivity.finish();
  }
}
