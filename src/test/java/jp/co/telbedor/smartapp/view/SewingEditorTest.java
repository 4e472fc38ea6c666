/*
 * Covers the sewing-pattern editor, SewingActivity, which works on the ElpdFile singleton, shows
 * one fragment per pattern shape and starts child screens for a result. It also holds the helpers
 * that the other editor tests import statically. open loads the parameter table and a test file
 * into ELPD and builds the activity. A test then presses buttons, takes the started child with
 * started and child, edits it and returns with back, which hands the child's result to the parent.
 * Last, it reads the file's bytes with u8 and s16 at offsets from D. ELPD and SewingPatternManager
 * live for the whole process, so open reloads them, and a test that changes the table loads it
 * again when it ends.
 */
package jp.co.telbedor.smartapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.TestFiles;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SewingEditorTest {
    /**
     * Offset of the data area in a test file; every field offset in these tests is counted from
     * it.
     */
    static final int D = TestFiles.DATA;
    /**
     * The screens read and write this same instance, which the tests then read back.
     */
    static final ElpdFile ELPD = ElpdFile.getInstance();

    /** Loads the pattern as MainActivity does, then opens the editor on it. */
    static SewingActivity open(byte[] file) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Reloads the parameter table, which also drops any change an earlier test made to it.
        SewingPatternManager.getInstance().loadAll(ctx);
        assertTrue(ELPD.load(ctx, file));
        // The memo is what the screen shows at the top: tvMsgTop reads "A.EPD".
        ELPD.setMemo("A.EPD");
        // setup runs create, start and resume, so the fragment for the file's shape is attached
        // before the test looks for it.
        return Robolectric.buildActivity(SewingActivity.class).setup().get();
    }

    /** The fragment shown for the file's shape. */
    static View screen(Activity a) {
        // Fragments are tagged with the shape number, so after the pattern changes shape this
        // finds the new fragment.
        Fragment f = a.getFragmentManager().findFragmentByTag(String.valueOf(ELPD.getShape()));
        return f.getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text only and idles nothing; the screen reads it at the next action, such as a
     * click or back.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void click(View v, int id) {
        v.findViewById(id).performClick();
        // Runs what the click posted: dialogs, fragment swaps and the work of started screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(ListView list, int row) {
        // Creates the row views, which getChildAt and performItemClick need under Robolectric.
        shadowOf(list).populateItems();
        // The row index serves as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** Presses the button, holds it for ms (the repeat runs on a Timer thread) and lets go. */
    static void hold(View button, long ms) throws InterruptedException {
        // The press starts the button's repeat.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A real sleep, because the Timer thread runs on wall-clock time; 1300 ms is past the
        // first repeat at one second.
        Thread.sleep(ms);
        // The repeat's steps reach the views through the main looper, so idling applies them
        // before the release.
        shadowOf(Looper.getMainLooper()).idle();
        // The release counts as a click and adds one more step.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the button, has the press cancelled (as a parent taking the gesture does), waits. */
    static void cancel(View button, long ms) throws InterruptedException {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The cancel comes right after the press, and the sleep then shows that no repeat follows.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int u8(int pos) {
        // Unsigned byte, so 0xFF reads as 255.
        return ELPD.getData()[pos] & 0xFF;
    }

    static int s16(int pos) {
        // Little-endian, low byte first, and the short cast sign-extends. So bytes FF FF give -1,
        // the value Common stores, and bytes 19 00 give 25.
        return (short) ((ELPD.getData()[pos] & 0xFF) | (ELPD.getData()[pos + 1] << 8));
    }

    static String dialogText() {
        // Message of the latest alert dialog, even one that is already closed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Screen the parent started last, with the request it was started for. */
    static IntentForResult started(Activity parent) {
        // Takes the start out of the queue, so a second call gives the next one, or null when
        // there is none (asserted after a refused save).
        return shadowOf(parent).getNextStartedActivityForResult();
    }

    static <T extends Activity> T child(IntentForResult req, Class<T> cls) {
        // Fails when the parent started a different screen than expected.
        assertEquals(cls.getName(), req.intent.getComponent().getClassName());
        // Builds the child from the very intent the parent sent, so the child sees the parent's
        // extras.
        return Robolectric.buildActivity(cls, req.intent).setup().get();
    }

    /** Presses back on the child (its confirm) and hands its result to the parent. */
    static Intent back(Activity parent, IntentForResult req, Activity child) {
        // The screen checks its input on back; idling lets that work finish before the test checks
        // that it closed.
        child.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(child.isFinishing());
        Intent data = shadowOf(child).getResultIntent();
        // receiveResult matches the parent's request through the intent it was started with, then
        // calls the parent's onActivityResult.
        shadowOf(parent).receiveResult(req.intent, shadowOf(child).getResultCode(), data);
        // Runs what the parent does with the result, such as swapping the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    @Test
    public void eachShapeShowsItsFragment() {
        // In the order of shapes 1 to 4.
        Class<?>[] kinds = {SewingFreeFragment.class, SizingFragment.class,
                SewingMultilayerFragment.class, SewingPolygonFragment.class};
        for (int shape = 1; shape <= 4; shape++) {
            // The third argument is the step count, since shape 4's list has 2 rows. Shape 2 shows
            // the second argument, 12, as its stitch count.
            byte[] f = TestFiles.epd(shape, 12, 2);
            // Part number "P-1" goes at D + 82 and tension 7 at D + 6. The 30 at D + 43 is shown
            // as 30°.
            System.arraycopy("P-1".getBytes(), 0, f, D + 82, 3);
            f[D + 6] = 7;
            f[D + 43] = 30;
            SewingActivity a = open(f);
            Fragment frag = a.getFragmentManager().findFragmentByTag(String.valueOf(shape));
            assertEquals(kinds[shape - 1], frag.getClass());
            View v = frag.getView();
            assertEquals("A.EPD", text(v, R.id.tvMsgTop));
            assertEquals("TEST", text(v, R.id.tvMsgBtmModel));
            assertEquals("P-1", text(v, R.id.etPartNumber));
            if (shape == 4) {
                ListView steps = v.findViewById(R.id.lvStep);
                shadowOf(steps).populateItems();
                assertEquals(2, steps.getCount());
                // The second row's stitch count comes from the test file.
                assertEquals("11", text(steps.getChildAt(1), R.id.tvStitches));
            } else {
                assertEquals("2.5", text(v, R.id.tvPitchValue));
                assertEquals("7", text(v, R.id.tvThreadTensionValue));
                // This value comes from the test file's own data, not from the writes above.
                assertEquals("-4", text(v, R.id.tvAdjustment2));
                assertEquals("30\u00B0", text(v, R.id.tvAdjustment3));
            }
            if (shape == 2) {
                assertEquals("12", text(v, R.id.tvStitchesValue));
            }
        }
    }

    @Test
    public void tensionAndPresserStayInRange() throws InterruptedException {
        for (int shape = 1; shape <= 3; shape++) {
            View v = screen(open(TestFiles.epd(shape, 12, 0)));
            // Minus at a stored 0 still shows "0", which shows the lower bound.
            click(v, R.id.btnMinus1);
            assertEquals("0", text(v, R.id.tvThreadTensionValue));
            // held: a first repeat of five after a second, then the click on release adds one
            hold(v.findViewById(R.id.btnPlus1), 1300);
            // From 0, one repeat of five and the release click give 6. A slow run may fit more
            // repeats, so 11, 16 and so on also pass: each is one more than a multiple of 5.
            int tension = Integer.parseInt(text(v, R.id.tvThreadTensionValue));
            assertTrue("shape " + shape + ": " + tension, tension >= 6 && tension % 5 == 1);
            // The file holds the shown tension as one byte at D + 6.
            assertEquals(tension, u8(D + 6));
            // Twelve taps from 0 would reach 12, but the value stops at 10, the upper bound.
            for (int i = 0; i < 12; i++) {
                click(v, R.id.btnPlus2);
            }
            assertEquals("10", text(v, R.id.tvPresserValue));
            assertEquals(10, s16(D + 8));
            // a cancelled press stops its repeat: nothing changes after the first repeat's time
            cancel(v.findViewById(R.id.btnMinus2), 1300);
            assertEquals("10", text(v, R.id.tvPresserValue));
            assertEquals(10, s16(D + 8));
        }
    }

    @Test
    public void decimalTensionAndPresserKeepTheirScaleOnATap() {
        for (int shape = 1; shape <= 3; shape++) {
            byte[] f = TestFiles.epd(shape, 12, 0);
            f[D + 6] = 7;
            f[D + 8] = 15;
            Context ctx = RuntimeEnvironment.getApplication();
            // Loaded here and not through open, since open would reload the table and undo the
            // changes below.
            SewingPatternManager.getInstance().loadAll(ctx);
            // SP004 and SP005 in group SG999 get a decimal type with step and cut 0.1, so a stored
            // 7 shows as 0.7.
            for (String sp : new String[] {"SP004", "SP005"}) {
                SwitchParameter p = SewingPatternManager.getInstance()
                        .getPatternByName(String.valueOf(shape)).getGroup("SG999").getParameter(sp);
                p.applyField("DataType", "1", null);
                p.applyField("Step", "0.1", null);
                p.applyField("Cut", "0.1", null);
            }
            // Loaded and built by hand after the table change, for the same reason.
            assertTrue(ELPD.load(ctx, f));
            View v = screen(Robolectric.buildActivity(SewingActivity.class).setup().get());
            assertEquals("0.7", text(v, R.id.tvThreadTensionValue));
            click(v, R.id.btnPlus1);
            assertEquals("shape " + shape, "0.8", text(v, R.id.tvThreadTensionValue));
            // The shown 0.8 is stored as 8, the shown value divided by the cut.
            assertEquals(8, u8(D + 6));
            click(v, R.id.btnMinus1);
            assertEquals("0.7", text(v, R.id.tvThreadTensionValue));
            click(v, R.id.btnPlus2);
            // The presser's stored 15 shows as 1.5; one tap gives 1.6, stored as 16 in 16 bits.
            assertEquals("1.6", text(v, R.id.tvPresserValue));
            assertEquals(16, s16(D + 8));
            click(v, R.id.btnMinus2);
            assertEquals("1.5", text(v, R.id.tvPresserValue));
        }
        // the shipped table again, for the tests that follow
        SewingPatternManager.getInstance().loadAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pitchPatternAndStitches() throws InterruptedException {
        SewingActivity a = open(TestFiles.epd(1, 12, 0));
        // Opens ParamEditActivity on the pitch, which shows "2.5" from the file.
        click(screen(a), R.id.rlBtnPitch);
        IntentForResult req = started(a);
        ParamEditActivity edit = child(req, ParamEditActivity.class);
        assertEquals("2.5", text(edit.getWindow().getDecorView(), R.id.etEditValue));
        // Holding gives 2.5 plus one repeat of five 0.1 steps, 3.0, and then the release click
        // makes 3.1. Extra repeats in a slow run give 3.6 or 4.1.
        hold(edit.findViewById(R.id.btnPlus4), 1300);
        String pitch = text(edit.getWindow().getDecorView(), R.id.etEditValue);
        assertTrue(pitch, pitch.matches("(3\\.1|3\\.6|4\\.1)"));
        // The cancelled press leaves the value as it was.
        cancel(edit.findViewById(R.id.btnMinus4), 1300);
        assertEquals(pitch, text(edit.getWindow().getDecorView(), R.id.etEditValue));
        back(a, req, edit);
        // Stored in tenths, so 3.1 becomes 31 at D + 4.
        assertEquals(Math.round(Double.parseDouble(pitch) * 10), s16(D + 4));
        // Back on the editor the pitch has two decimals, for example "3.10".
        assertEquals(pitch + "0", text(screen(a), R.id.tvPitchValue));

        // the pattern: the second picture is shape 2, and the editor swaps in its fragment
        click(screen(a), R.id.rlBtnPattern);
        req = started(a);
        edit = child(req, ParamEditActivity.class);
        // The second picture stands for shape 2, which is written at D. The editor then shows
        // SizingFragment under tag "2".
        edit.findViewById(R.id.rbPictSelect2).performClick();
        back(a, req, edit);
        assertEquals(2, s16(D));
        assertTrue(a.getFragmentManager().findFragmentByTag("2") instanceof SizingFragment);
        assertEquals("10", text(screen(a), R.id.tvStitchesValue));

        click(screen(a), R.id.rlBtnStitches);
        req = started(a);
        edit = child(req, ParamEditActivity.class);
        // 501 is refused with M0008 on back, and the screen stays open; 40 is then accepted and
        // written to D + 2.
        type(edit, R.id.etEditValue, "501");
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.M0008), dialogText());
        type(edit, R.id.etEditValue, "40");
        back(a, req, edit);
        assertEquals(40, s16(D + 2));
        assertEquals("40", text(screen(a), R.id.tvStitchesValue));

        a = open(TestFiles.epd(3, 12, 0));
        // Shape 3 opens StitchesMutltilayerActivity instead of ParamEditActivity.
        click(screen(a), R.id.rlBtnStitchesMultilayer);
        req = started(a);
        StitchesMutltilayerActivity st = child(req, StitchesMutltilayerActivity.class);
        assertEquals("3", text(st.getWindow().getDecorView(), R.id.etStitchesA));
        // With both values bad, the dialog joins three messages, with a line break after the first
        // and a blank line before the last.
        type(st, R.id.etStitchesA, "0");
        type(st, R.id.etStitches, "x");
        st.findViewById(R.id.btn_back).performClick();
        assertEquals(st.getString(R.string.M0009) + "\n" + st.getString(R.string.M0012) + "\n\n"
                + st.getString(R.string.M0013), dialogText());
        type(st, R.id.etStitchesA, "4");
        type(st, R.id.etStitchesB, "5");
        type(st, R.id.etStitchesC, "6");
        type(st, R.id.etStitches, "70");
        // A, B and C go to D + 10, D + 12 and D + 22. The total goes to D + 2, the field the plain
        // stitches screen writes.
        back(a, req, st);
        assertEquals(Activity.RESULT_OK, shadowOf(st).getResultCode());
        assertEquals(4, s16(D + 10));
        assertEquals(5, s16(D + 12));
        assertEquals(6, s16(D + 22));
        assertEquals(70, s16(D + 2));
    }

    @Test
    public void partNumberProcessAndComment() {
        SewingActivity a = open(TestFiles.epd(2, 12, 0));
        type(a, R.id.etPartNumber, "AB-1");
        type(a, R.id.etProcess, "P 2");
        type(a, R.id.etPartComment, "line1\nline2");
        // opening the pattern screen keeps the fields in the file before its fragment is swapped
        click(screen(a), R.id.rlBtnPattern);
        // 28 is the request code the pattern screen is started with.
        assertEquals(28, started(a).requestCode);
        // "AB-1" fills the four bytes at D + 82, followed by a 0 at D + 86.
        assertEquals("AB-1", new String(ELPD.getData(), D + 82, 4));
        assertEquals(0, ELPD.getData()[D + 86]);
        assertEquals("P 2", ELPD.getProcess());
        assertEquals("line1\nline2", ELPD.getComment());

        // Non-ASCII text in two fields and a tab in the comment stop the save. The dialog lists
        // three messages, each followed by a line break.
        type(a, R.id.etPartNumber, "\u00E9");
        type(a, R.id.etProcess, "\u00FC");
        type(a, R.id.etPartComment, "\t");
        a.findViewById(R.id.btnFileSave).performClick();
        assertEquals(a.getString(R.string.M0024) + "\n" + a.getString(R.string.M0025) + "\n"
                + a.getString(R.string.M0026) + "\n", dialogText());
        // No screen was started, and the file keeps the part number from before.
        assertNull(started(a));
        assertEquals("AB-1", ELPD.getPartNumber());
    }
}
