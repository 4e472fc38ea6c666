/*
 * Click listener that forwards every click on its view to the activity's onBackPressed, acting
 * like the back key.
 */
package jp.co.telbedor.smartapp.view;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final BaseActivity activity;

    BackClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
