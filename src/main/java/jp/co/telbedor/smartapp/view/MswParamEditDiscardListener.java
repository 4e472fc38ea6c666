/*
 * Dialog button handler that finishes MswParamEditActivity with RESULT_CANCELED and an empty
 * Intent, whichever button index arrives.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class MswParamEditDiscardListener implements DialogInterface.OnClickListener {

    final MswParamEditActivity activity;

    MswParamEditDiscardListener(MswParamEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent returnIntent = new Intent();
        activity.setResult(Activity.RESULT_CANCELED, returnIntent);
        activity.finish();
    }
}
