/*
 * Dialog button handler that ends MswParamEditActivity with RESULT_CANCELED and an empty Intent,
 * so the caller receives a cancel whichever button was pressed.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class MswParamEditCancelListener implements DialogInterface.OnClickListener {

    final MswParamEditActivity activity;

    MswParamEditCancelListener(MswParamEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent returnIntent = new Intent();
        activity.setResult(Activity.RESULT_CANCELED, returnIntent);
        activity.finish();
    }
}
