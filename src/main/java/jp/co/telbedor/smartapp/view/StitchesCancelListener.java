/*
 * Dialog button handler that ends StitchesMutltilayerActivity with RESULT_CANCELED and a new empty
 * Intent, so the caller receives a cancel result whose data holds no extras.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class StitchesCancelListener implements DialogInterface.OnClickListener {
    final StitchesMutltilayerActivity activity;

    StitchesCancelListener(StitchesMutltilayerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }
}
