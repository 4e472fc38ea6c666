/*
 * Writes true under the agreement key when the positive button is clicked, so later
 * EulaDialog.show calls find the stored flag and skip the dialog.
 */
package jp.co.telbedor.smartapp.common;

import android.content.DialogInterface;

class AgreeListener implements DialogInterface.OnClickListener {
  final EulaDialog dialog;
  AgreeListener(EulaDialog dialog){this.dialog = dialog;}
  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.dialog.saveAgreed(this.dialog.activity, true);
  }
}
