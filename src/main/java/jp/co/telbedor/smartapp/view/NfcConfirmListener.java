/*
 * Click handler for the confirm view. It reloads every sewing pattern through SewingPatternManager
 * using the application context, then hands RESULT_OK back from NfcActivity and finishes it.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

class NfcConfirmListener implements View.OnClickListener {

    final NfcActivity activity;

    NfcConfirmListener(NfcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Patterns are reloaded before the result is set: RESULT_OK with an empty Intent.
        SewingPatternManager.getInstance().loadAll(activity.getApplicationContext());
        Intent data = new Intent();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
