/*
 * Dialog button handler that closes StepActivity with RESULT_CANCELED and no result data, so the
 * caller sees the step screen as cancelled.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.DialogInterface;

class StepCancelListener implements DialogInterface.OnClickListener {
    final StepActivity activity;

    StepCancelListener(StepActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_CANCELED, null);
        activity.finish();
    }
}
