/*
 * Dialog button handler that sets SewingActivity.messageDialog to null when clicked, so the
 * activity no longer holds the dialog.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;

class ClearDialogNeutralListener implements DialogInterface.OnClickListener {
  final SewingActivity activity;

  ClearDialogNeutralListener(SewingActivity act) {
    activity = act;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.messageDialog = null;
  }
}
