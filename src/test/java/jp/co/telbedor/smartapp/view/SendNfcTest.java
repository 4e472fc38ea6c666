/*
 * Drives the two NFC send screens end to end under Robolectric. An editor's send button starts a
 * screen, and the test hands that screen a tag intent. The tag's exchange reaches the panel object
 * that ShadowPanelNfcF routes frames to, and the assertions read that panel's stored patterns and
 * memory-switch image. Each test starts with NFC on, AsyncTasks running inline and a fresh panel,
 * so nothing the panel stored carries over; the editors' file singletons do carry over, and each
 * test loads them again. A tag is delivered with hold, and then the main looper is idled; touch
 * does both.
 */
package jp.co.telbedor.smartapp.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.CheckBox;

import jp.co.telbedor.panel.PanelStandIn;
import jp.co.telbedor.panel.ShadowPanelNfcF;
import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.ParamFile;
import jp.co.telbedor.smartapp.file.TestFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Sending the editors' data to the panel stand-in over NFC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPanelNfcF.class)
public class SendNfcTest {
    /**
     * IDm of the tag, given both to the shadow tag and as the intent's EXTRA_ID.
     */
    private static final byte[] IDM = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Set anew before every test by nfcOn; the assertions read what the screens' exchanges stored
     * in it.
     */
    private PanelStandIn panel;

    @Before
    public void nfcOn() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Declared first, because NfcAdapter.getDefaultAdapter gives no adapter on a device
        // without the NFC feature, and the next line enables that adapter.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true);
        // AsyncTask work runs at once on the calling thread, so a tag's exchange with the panel is
        // over when onNewIntent returns; only what the task posts back waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This also sets PanelStandIn.current, so the shadow talks to this same object.
        panel = PanelStandIn.reset();
    }

    /** Presses NFC send on the editor and opens the screen it starts for request 21. */
    private static <T extends Activity> T sendScreen(Activity editor, Class<T> cls) {
        editor.findViewById(R.id.btnNFCsend).performClick();
        IntentForResult req = shadowOf(editor).getNextStartedActivityForResult();
        // Both editors start their send screen with request code 21; the memory-switch screen is
        // told apart by its intent extra "request", 23.
        assertEquals(21, req.requestCode);
        // child also checks that the started component is cls.
        return SewingEditorTest.child(req, cls);
    }

    /** Holds the panel's tag to the screen, as foreground dispatch delivers it. */
    private static void touch(Activity nfc) {
        hold(nfc);
        // Idling runs what the exchange posted: closing the progress dialog, finishing the screen
        // or showing an error.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tag arrives; what its task hands to the screen still waits on the main looper. */
    private static void hold(Activity nfc) {
        // The tag is built by the shadow for IDM; both screens take it in onNewIntent, as
        // foreground dispatch would hand it.
        Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowPanelNfcF.tag(IDM)).putExtra(NfcAdapter.EXTRA_ID, IDM);
        // The two screen classes each have their own onNewIntent, so the cast picks the right one.
        if (nfc instanceof NfcPutActivity) {
            ((NfcPutActivity) nfc).onNewIntent(tag);
        } else {
            ((NfcActivity) nfc).onNewIntent(tag);
        }
    }

    private static void put(NfcPutActivity put, String number, boolean overwrite) {
        // The screen reads the number and the overwrite box when the tag arrives, so both are set
        // before the touch.
        SewingEditorTest.type(put, R.id.etNfcPutNo, number);
        ((CheckBox) put.findViewById(R.id.cbOverwrite)).setChecked(overwrite);
        touch(put);
    }

    @Test
    public void sendsTheEditedPatternUnderItsNumber() {
        SewingActivity editor = SewingEditorTest.open(TestFiles.epd(1, 12, 0));
        SewingEditorTest.type(editor, R.id.etPartNumber, "P-9");
        NfcPutActivity put = sendScreen(editor, NfcPutActivity.class);

        // An empty number and "0" are refused by the screen itself. Each shows its message, and
        // nothing reaches the panel, as the empty map shows.
        put(put, "", false);
        assertEquals(put.getString(R.string.M0005), SewingEditorTest.dialogText());
        put(put, "0", false);
        assertEquals(put.getString(R.string.M0033), SewingEditorTest.dialogText());
        assertTrue(panel.patterns.isEmpty());

        // Number 7 is already taken and overwrite is off, so the panel answers NAK 2. The screen
        // shows the message with "0020 " in front, stays open, and the panel's copy is unchanged.
        byte[] other = TestFiles.epd(2, 12, 0);
        panel.patterns.put(7, other);
        put(put, "7", false);
        assertEquals("0020 " + put.getString(R.string.M0048), SewingEditorTest.dialogText());
        assertArrayEquals(other, panel.patterns.get(7));
        assertFalse(put.isFinishing());

        // With the box checked, the panel replaces pattern 7 and the screen finishes.
        put(put, "7", true);
        assertTrue(put.isFinishing());
        // The panel gets the whole ELPD image. This includes the part number typed in the editor
        // before sending, which is "P-9" at DATA + 82.
        assertArrayEquals(SewingEditorTest.ELPD.getData(), panel.patterns.get(7));
        assertEquals("P-9", new String(panel.patterns.get(7), TestFiles.DATA + 82, 3));
    }

    @Test
    public void sendsTheEditedMemorySwitches() {
        ParamFile file = ParamFile.getInstance();
        // ParamFile is a singleton; loading it before the editor is built gives the screen this
        // image.
        file.load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1));
        MemorySwitchActivity editor = Robolectric.buildActivity(MemorySwitchActivity.class).setup().get();
        // Changed after the editor is up, so the send must take the file's current contents.
        file.setParam(0, (short) 60);
        NfcActivity nfc = sendScreen(editor, NfcActivity.class);
        assertEquals(23, nfc.getIntent().getIntExtra("request", 0));
        // Nothing has been sent yet, and the fresh panel holds no image.
        assertNull(panel.memorySwitch);

        touch(nfc);
        assertTrue(nfc.isFinishing());
        assertArrayEquals(file.getData(), panel.memorySwitch);
        // Parameter 0 is the byte at DATA, so 60 here shows the change was sent.
        assertEquals(60, panel.memorySwitch[TestFiles.DATA]);
    }

    @Test
    public void aTagHeldTwiceLeavesNoProgressShown() {
        NfcPutActivity put = sendScreen(SewingEditorTest.open(TestFiles.epd(1, 12, 0)), NfcPutActivity.class);
        SewingEditorTest.type(put, R.id.etNfcPutNo, "7");
        ((CheckBox) put.findViewById(R.id.cbOverwrite)).setChecked(true);
        // The tag arrives twice before the looper runs, so the first arrival's result is still
        // queued when the second comes.
        hold(put);
        touch(put);

        ParamFile.getInstance().load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1));
        NfcActivity nfc = sendScreen(Robolectric.buildActivity(MemorySwitchActivity.class).setup().get(),
                NfcActivity.class);
        hold(nfc);
        touch(nfc);

        // Every dialog shown in the test, the progress dialogs included, must be closed after both
        // double deliveries.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }
}
