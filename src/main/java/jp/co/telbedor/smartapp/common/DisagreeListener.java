/*
 * Finishes the dialog's activity when the negative button is clicked, so declining the agreement
 * leaves that screen.
 */
package jp.co.telbedor.smartapp.common;

import android.content.DialogInterface;

class DisagreeListener implements DialogInterface.OnClickListener {
  final EulaDialog dialog;
  DisagreeListener(EulaDialog dialog){this.dialog = dialog;}
  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.dialog.activity.finish();
  }
}
