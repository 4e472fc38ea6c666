/*
 * Covers the step list of shape 4 patterns: adding, editing and deleting steps through
 * StepActivity and each row's delete button, plus the step screen's tension, presser and speed
 * buttons. Steps are 16-byte records starting at STEP, so the third starts at STEP + 32. Inside a
 * record the tests read stitches at +0 and speed at +12 as 16-bit values, another 16-bit value at
 * +2 and one at +6, and bytes at +4 and +8. The decimal test changes the shared parameter table
 * and loads it again when it ends.
 */
package jp.co.telbedor.smartapp.view;

import static jp.co.telbedor.smartapp.view.SewingEditorTest.D;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.ELPD;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.back;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.cancel;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.child;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.click;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.clickRow;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.dialogText;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.open;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.s16;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.screen;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.started;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.text;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.type;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.u8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.TestFiles;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SewingStepsTest {
    /**
     * Start of the first step record.
     */
    private static final int STEP = D + 190;

    @Test
    public void addEditAndDeleteSteps() {
        SewingActivity a = open(TestFiles.epd(4, 12, 2));
        ListView list = screen(a).findViewById(R.id.lvStep);

        // add: the new step takes the table's defaults and goes last
        click(screen(a), R.id.rlBtnStepAdd);
        IntentForResult req = started(a);
        StepActivity step = child(req, StepActivity.class);
        // Two steps already exist, so the new one is numbered 3.
        assertEquals("3", text(step.getWindow().getDecorView(), R.id.etStepNo));
        back(a, req, step);
        assertEquals(3, ELPD.getSteps().size());
        // The new third step has 10 stitches, 6 in its byte at +8, and a speed of 2000, which the
        // step screen shows as 20.
        assertEquals(10, s16(STEP + 32));
        assertEquals(6, u8(STEP + 32 + 8));
        assertEquals(2000, s16(STEP + 32 + 12));

        // edit the first: a bad count is refused, a good one is written, the rest kept
        clickRow(list, 0);
        req = started(a);
        step = child(req, StepActivity.class);
        // An empty count is refused on back with M0019 and M0016, a blank line apart, and the
        // screen stays open.
        type(step, R.id.etStitches, "");
        step.onBackPressed();
        assertEquals(step.getString(R.string.M0019) + "\n\n" + step.getString(R.string.M0016),
                dialogText());
        assertFalse(step.isFinishing());
        type(step, R.id.etStitches, "30");
        back(a, req, step);
        assertEquals(30, s16(STEP));
        // Only the count changes; 25 at +2 and 4 at +8 are the first step's values from the test
        // file.
        assertEquals(25, s16(STEP + 2));
        assertEquals(4, u8(STEP + 8));
        // Rebuilds the row views for the changed list before the first row is read.
        shadowOf(list).populateItems();
        assertEquals("30", text(list.getChildAt(0), R.id.tvStitches));

        // delete the second after the M0014 question
        list.getChildAt(1).findViewById(R.id.rlDeleteButton).performClick();
        assertEquals(a.getString(R.string.M0014), dialogText());
        // The negative button carries out the deletion here; idling lets the deletion and the list
        // refresh run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        // The old third step moves up to STEP + 16, and the freed last record reads -1 (bytes FF
        // FF).
        assertEquals(10, s16(STEP + 16));
        assertEquals(-1, s16(STEP + 32));
    }

    @Test
    public void decimalTensionAndPresserKeepTheirScaleOnATap() {
        SewingActivity a = open(TestFiles.epd(4, 12, 2));
        // The editor is already open, but the step screen opened after the change shows the
        // decimal form.
        for (String sp : new String[] {"SP073", "SP074"}) {
            SwitchParameter p = SewingPatternManager.getInstance().getPatternByName("4")
                    .getGroup("SG999").getParameter(sp);
            p.applyField("DataType", "1", null);
            p.applyField("Cut", "0.1", null);
        }
        clickRow((ListView) screen(a).findViewById(R.id.lvStep), 0);
        IntentForResult req = started(a);
        StepActivity step = child(req, StepActivity.class);
        View v = step.getWindow().getDecorView();
        // A stored 0 shows as "0.0"; one tap adds one stored unit, shown as "0.1". That is why 1
        // is stored at +4 and at +6.
        assertEquals("0.0", text(v, R.id.tvThreadTensionValue));
        click(v, R.id.btnPlus1);
        assertEquals("0.1", text(v, R.id.tvThreadTensionValue));
        click(v, R.id.btnPlus2);
        assertEquals("0.1", text(v, R.id.tvPresserValue));
        back(a, req, step);
        assertEquals(1, u8(STEP + 4));
        assertEquals(1, s16(STEP + 6));
        // the shipped table again, for the tests that follow
        SewingPatternManager.getInstance().loadAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void speedButtonsStayInTheShownRange() throws InterruptedException {
        SewingActivity a = open(TestFiles.epd(4, 12, 2));
        clickRow((ListView) screen(a).findViewById(R.id.lvStep), 0);
        IntentForResult req = started(a);
        StepActivity step = child(req, StepActivity.class);
        View v = step.getWindow().getDecorView();

        // SP079's range 200-4000 with cut 100 is shown as 2-40
        type(step, R.id.etSpeed, "2");
        // At the shown minimum 2, minus does nothing; at 40, plus does nothing.
        click(v, R.id.btnMinus9);
        assertEquals("2", text(v, R.id.etSpeed));
        type(step, R.id.etSpeed, "40");
        click(v, R.id.btnPlus9);
        assertEquals("40", text(v, R.id.etSpeed));
        // From 20 one tap gives 19, which is stored times the cut of 100: 1900 at +12.
        type(step, R.id.etSpeed, "20");
        click(v, R.id.btnMinus9);
        assertEquals("19", text(v, R.id.etSpeed));
        // a cancelled press on tension's + stops its repeat
        String tension = text(v, R.id.tvThreadTensionValue);
        // The cancelled press leaves the tension as it was.
        cancel(v.findViewById(R.id.btnPlus1), 1300);
        assertEquals(tension, text(v, R.id.tvThreadTensionValue));
        back(a, req, step);
        assertEquals(1900, s16(STEP + 12));
    }
}
