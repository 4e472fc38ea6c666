package jp.co.telbedor.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.telbedor.panel.PanelStandIn;
import jp.co.telbedor.panel.ShadowPanelNfcF;
import jp.co.telbedor.smartapp.file.TestFiles;
import jp.co.telbedor.smartapp.view.MaintenanceActivity;
import jp.co.telbedor.smartapp.view.MemorySwitchActivity;
import jp.co.telbedor.smartapp.view.MswParametersActivity;
import jp.co.telbedor.smartapp.view.NfcActivity;
import jp.co.telbedor.smartapp.view.SewingActivity;
import jp.co.telbedor.smartapp.view.SizingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Each main menu button, from the click to the editor it opens; the picker or the tag is the host's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPanelNfcF.class)
public class MainMenuTest {
    /**
     * This IDm is handed to NfcActivity both inside the tag and as the intent's id extra.
     */
    private static final byte[] IDM = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * D is the offset of the data part in TestFiles records. pattern() places its texts at fixed
     * distances from it.
     */
    private static final int D = TestFiles.DATA;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queued tasks wait here until runAll, so touch() decides when the NFC job runs.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private PanelStandIn panel;
    private MainActivity main;

    @Before
    public void setUp() {
        panel = PanelStandIn.reset();
        // AsyncTasks go to the paused executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // commit() stores the agreement before main starts, so no EULA dialog appears and dialog()
        // only sees the dialogs under test.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.eula_is_agreed_key), true).commit();
        // Storage permission is granted ahead of time, so no permission request comes between the
        // click and the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        nfc(true);
        // Main is created last, after the agreement, permission and NFC state are set.
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        // Shuts down the executor that setUp installed.
        background.shutdown();
    }

    private void nfc(boolean on) {
        // The NFC feature is always declared, so getDefaultAdapter returns an adapter and only its
        // enabled state changes between tests.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
    }

    private IntentForResult click(int button) {
        main.findViewById(button).performClick();
        // This returns null when the click started nothing for a result, which the error tests
        // check.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The NfcActivity that the button starts, after a tag has come and its task has run. */
    private NfcActivity touch(int button) {
        IntentForResult req = click(button);
        assertEquals(NfcActivity.class.getName(), req.intent.getComponent().getClassName());
        // NfcActivity is built from main's own intent, then newIntent delivers a TECH_DISCOVERED
        // dispatch carrying the tag and id.
        ActivityController<NfcActivity> nfc = Robolectric.buildActivity(NfcActivity.class, req.intent).setup();
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowPanelNfcF.tag(IDM)).putExtra(NfcAdapter.EXTRA_ID, IDM));
        // The task must run before the looper idles. Its main-thread result is only posted once
        // the background part is done, so reversing the two would leave nothing to deliver.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // A result is passed back only when NfcActivity finished. If it stayed open, main gets no
        // result and starts no editor.
        if (nfc.get().isFinishing()) {
            shadowOf(main).receiveResult(req.intent, shadowOf(nfc.get()).getResultCode(),
                    shadowOf(nfc.get()).getResultIntent());
        }
        return nfc.get();
    }

    /** Picks the file, written under the app's folder, as the document picker hands it back. */
    private void pick(int button, String path, byte[] content) throws IOException {
        IntentForResult req = click(button);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        // The path is relative to external storage, under the SmartApp folder that the provider
        // maps to document ids like SmartApp/path.
        File file = new File(Environment.getExternalStorageDirectory(), "SmartApp/" + path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The URI uses the provider's authority and the same id the picker would return.
        Uri uri = DocumentsContract.buildDocumentUri("jp.co.telbedor.smartapp.documents", "SmartApp/" + path);
        // This is delivered to main as a successful picker result, and idling lets main handle it.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T editor(Class<T> cls) {
        // Takes main's next start-for-result, checks its class, and builds the editor with that
        // intent so its extras arrive.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static byte[] pattern() {
        // Shape 2, 12 stitches and no steps. The part number, process and comment go 24 bytes
        // apart, starting at D + 82.
        byte[] f = TestFiles.epd(2, 12, 0);
        System.arraycopy("P-7".getBytes(), 0, f, D + 82, 3);
        System.arraycopy("Hem".getBytes(), 0, f, D + 106, 3);
        System.arraycopy("Left cuff".getBytes(), 0, f, D + 130, 9);
        return f;
    }

    private static void assertPattern(SewingActivity sewing) {
        // The fragment is looked up by the tag "2", which matches shape 2 of pattern().
        android.app.Fragment shape = sewing.getFragmentManager().findFragmentByTag("2");
        assertTrue(shape instanceof SizingFragment);
        View v = shape.getView();
        // Part number, process, comment, the model "TEST" from the test record and the 12 stitches
        // are joined by spaces and checked in one comparison.
        assertEquals("P-7 Hem Left cuff TEST 12", text(v, R.id.etPartNumber) + " " + text(v, R.id.etProcess)
                + " " + text(v, R.id.etPartComment) + " " + text(v, R.id.tvMsgBtmModel)
                + " " + text(v, R.id.tvStitchesValue));
    }

    private static String switches(MemorySwitchActivity msw) {
        // Clicks the first switch group, builds the parameter screen it starts, and reads the
        // first two values shown. msw(40, 25, 1) shows as "40 2.5", so the second value is shown
        // in tenths.
        ListView groups = msw.findViewById(R.id.lvMswGroup);
        shadowOf(groups).populateItems();
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Intent started = shadowOf(msw).getNextStartedActivityForResult().intent;
        ListView list = Robolectric.buildActivity(MswParametersActivity.class, started).setup().get()
                .findViewById(R.id.lvMswParameters);
        shadowOf(list).populateItems();
        return text(list.getChildAt(0), R.id.tvParamValue) + " " + text(list.getChildAt(1), R.id.tvParamValue);
    }

    private static String counters(MaintenanceActivity m) {
        // Shows serial number, needle count and energization time; erd(serial, 0, 0) shows as
        // "serial 1 4".
        return text(m, R.id.tvSerialNo) + " " + text(m, R.id.tvNumberNeedleValue)
                + " " + text(m, R.id.tvEnergizationTimeValue);
    }

    @Test
    public void nfcReadsTheSelectedPatternIntoTheSewingEditor() {
        panel.patterns.put(3, pattern());
        panel.selected = 3;
        touch(R.id.btnNFCgetSewing);
        assertPattern(editor(SewingActivity.class));
    }

    @Test
    public void nfcReadsTheMemorySwitches() {
        panel.memorySwitch = TestFiles.msw(40, 25, 1);
        touch(R.id.btnNFCgetMsw);
        MemorySwitchActivity msw = editor(MemorySwitchActivity.class);
        assertEquals("TEST", text(msw, R.id.tvMsgBtmModel));
        assertEquals("40 2.5", switches(msw));
    }

    @Test
    public void nfcReadsTheMaintenanceData() {
        byte[] f = TestFiles.erd("SN123", 0, 0);
        // The 16 bytes after offset 16 + 32 hold two eight-byte version texts. "-1234567" shows as
        // "RVL 1.23.45-67" and "-7654321" shows as "RVL 7.65.43-21".
        System.arraycopy("-1234567-7654321".getBytes(), 0, f, 16 + 32, 16);
        panel.maintenance = f;
        touch(R.id.btnNFCgetMaintenance);
        MaintenanceActivity m = editor(MaintenanceActivity.class);
        assertEquals("SN123 1 4", counters(m));
        assertEquals("RVL 1.23.45-67 RVL 7.65.43-21", text(m, R.id.tvMainVersion) + " " + text(m, R.id.tvPanelVersion));
    }

    @Test
    public void pickedFilesOpenTheirEditorsNamed() throws IOException {
        // Each picked file opens its own editor, which also shows the file name as its top
        // message.
        pick(R.id.btnFileReadSewing, "SewingPattern/Cuff.EPD", pattern());
        SewingActivity sewing = editor(SewingActivity.class);
        assertPattern(sewing);
        assertEquals("Cuff.EPD", text(sewing, R.id.tvMsgTop));

        pick(R.id.btnFileReadMsw, "MemorySwitch/Line2.MSW", TestFiles.msw(40, 25, 1));
        MemorySwitchActivity msw = editor(MemorySwitchActivity.class);
        assertEquals("Line2.MSW", text(msw, R.id.tvMsgTop));
        assertEquals("40 2.5", switches(msw));

        pick(R.id.btnFileReadMaintenance, "Maintenance/Day1.ERD", TestFiles.erd("SN9", 0, 0));
        MaintenanceActivity m = editor(MaintenanceActivity.class);
        assertEquals("Day1.ERD", text(m, R.id.tvMsgTop));
        assertEquals("SN9 1 4", counters(m));
    }

    @Test
    public void fileErrorsShowTheirCode() throws IOException {
        // Pattern bytes under an .MSW name are refused by the sewing button with code 1001 and
        // M0003, and no editor starts.
        pick(R.id.btnFileReadSewing, "SewingPattern/Cuff.MSW", pattern());
        assertEquals("1001 " + main.getString(R.string.M0003), dialog());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // With a wrong first byte the header check fails with 1100 and M0020, the same code that
        // ElpdFileTest gets for a non-pattern header.
        byte[] bad = TestFiles.msw(40);
        bad[0] = 'X';
        pick(R.id.btnFileReadMsw, "MemorySwitch/Bad.MSW", bad);
        assertEquals("1100 " + main.getString(R.string.M0020), dialog());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void nfcErrors() {
        // With NFC off, the click shows M0046 without a code and starts nothing.
        nfc(false);
        main.findViewById(R.id.btnNFCgetSewing).performClick();
        assertEquals(main.getString(R.string.M0046), dialog());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        nfc(true);
        // Nothing is put in panel.memorySwitch in this test, so the read fails with code 0010 and
        // M0047, and main starts no editor.
        touch(R.id.btnNFCgetMsw);
        assertEquals("0010 " + main.getString(R.string.M0047), dialog());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
