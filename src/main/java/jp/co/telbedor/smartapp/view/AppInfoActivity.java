/*
 * Shows the app's installed versionName in a text view under a back title; if the package lookup
 * fails, the exception is logged and the view keeps its layout text.
 */
package jp.co.telbedor.smartapp.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;

public class AppInfoActivity extends BaseActivity {
    private static final String TAG = AppInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_infomation);
        setBackTitle(getString(R.string.L0001));

        try {
            // GET_ACTIVITIES also fills the activities list, which is not read here; versionName
            // is filled whatever flags are passed.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            TextView tvVer = (TextView) findViewById(R.id.tvVersion);
            tvVer.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(TAG, e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
