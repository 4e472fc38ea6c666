/*
 * Runs MainActivity under Robolectric to check the EULA dialog on first start, what agreeing and
 * declining store in the default shared preferences and do to the activity, and how the
 * version-info menu item opens AppInfoActivity with the package's version name.
 */
package jp.co.telbedor.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telbedor.smartapp.view.AppInfoActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsEulaAndAgreeingSkipsItNextTime() {
        // Preferences start empty in each test, so the first setup shows the EULA.
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(first.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks go through a handler message, so the looper must be idled
        // before the stored agreement is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first)
                .getBoolean(first.getString(R.string.eula_is_agreed_key), false));

        // This clears the remembered dialog, so a null latest dialog shows that the second start
        // opened none.
        ShadowAlertDialog.reset();
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once the agreement is stored, the second start stays open and the NFC pattern button is
        // visible.
        assertFalse(second.isFinishing());
        assertTrue(second.findViewById(R.id.btnNFCgetSewing).isShown());
    }

    @Test
    public void decliningClosesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Declining finishes the activity and leaves the agreement key false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.eula_is_agreed_key), false));
    }

    @Test
    public void menuOpensAppInfoWithVersionName() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The item is passed straight to onOptionsItemSelected with only its id set, so no real
        // menu is inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_ver_info));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), started.getComponent().getClassName());

        // AppInfoActivity is started with exactly the intent that main sent, and its version text
        // must equal the installed package's versionName.
        ActivityController<AppInfoActivity> info = Robolectric.buildActivity(AppInfoActivity.class, started).setup();
        String versionName = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertEquals(versionName, ((TextView) info.get().findViewById(R.id.tvVersion)).getText().toString());
    }
}
