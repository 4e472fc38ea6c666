/*
 * Click handler that ends the NfcPutActivity with RESULT_OK and an empty result Intent, which
 * hands control back to the screen that started it.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class FinishActivityListener implements View.OnClickListener {

    final NfcPutActivity activity;

    FinishActivityListener(NfcPutActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View view) {
        Intent data = new Intent();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
