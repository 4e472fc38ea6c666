/*
 * Starts the app from its manifest launch intent, so the launcher activity is found the same way
 * the system finds it. It then answers whatever the start raised: it agrees to a showing EULA and
 * grants any permission the activity asked for. After that it idles the main looper so the posted
 * work settles. Finally it prints the visible texts of the screen and draws the laid-out window
 * into a PNG.
 */
package jp.co.telbedor.smartapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telbedor.panel.ShadowPanelNfcF;

/**
 * The app's start in its host, not part of the test run: Robolectric plays the device, launches the
 * launcher activity, and the user's part (agreeing to the EULA, granting storage) is done here.
 * It prints the texts of the main screen and saves it as target/main-screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp", shadows = ShadowPanelNfcF.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the launcher class is not named in the
        // code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name, and asSubclass throws ClassCastException if it is not an
        // Activity.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // Agreement is only clicked when a dialog is showing, so the run also goes on when no EULA
        // appeared.
        if (eula != null && eula.isShowing()) {
            System.out.println("EULA: " + shadowOf(eula).getTitle() + " -> agree");
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // This is null when the activity requested no permission during setup.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permission asked: " + String.join(", ", request.requestedPermissions) + " -> allow");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // Every requested permission is reported as granted, in the same order. The result
            // goes straight to the activity, as the system would deliver it after the user allows.
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // A single idle here handles both the EULA click's handler message and any work posted by
        // the permission callback, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = main.getWindow().getDecorView();
        System.out.println("Main screen:");
        print(root);
        // The bitmap takes the size of the decor view as laid out for w411dp-h731dp. createBitmap
        // throws on a zero size, so this needs setup() to have laid out the window. Native
        // graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there, or
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE views return here, together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels are printed too, while empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
