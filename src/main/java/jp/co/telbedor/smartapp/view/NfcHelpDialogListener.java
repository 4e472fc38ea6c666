/*
 * Click handler that shows an alert with message M0001 and a single button C0021 that only closes
 * it. The shown dialog is stored in the activity's errorDialog field.
 */
package jp.co.telbedor.smartapp.view;

import android.app.AlertDialog;
import android.view.View;

import jp.co.telbedor.smartapp.R;

class NfcHelpDialogListener implements View.OnClickListener {

    final NfcActivity activity;

    NfcHelpDialogListener(NfcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.errorDialog
                = new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
                .setMessage(R.string.M0001)
                .setPositiveButton(R.string.C0021, null)
                .show();
    }
}
