/*
 * Click handler that opens an alert showing message M0007 with a single C0021 button.
 */
package jp.co.telbedor.smartapp.view;

import android.app.AlertDialog;
import android.view.View;

import jp.co.telbedor.smartapp.R;

class ShowMessageDialogListener implements View.OnClickListener {

    final NfcPutActivity activity;

    ShowMessageDialogListener(NfcPutActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View view) {
        // The dialog is stored in activity.alertDialog. The button has no listener, so tapping it
        // only dismisses the dialog.
        activity.alertDialog = new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
                .setMessage(R.string.M0007)
                .setPositiveButton(R.string.C0021, null).show();
    }
}
