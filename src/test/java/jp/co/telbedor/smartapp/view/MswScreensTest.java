/*
 * Drives the memory switch screens through Robolectric: the group list, each group's parameter
 * list, and the edit screen that accepts or refuses a typed value. Its static helpers start the
 * next screen from the intent the previous one fired, read text from list rows and dialogs, and
 * check the back confirmation. MaintScreensTest and SaveFilesTest import these helpers. next()
 * keeps the intent in started, so that receiveResult can later hand an edit screen's result back
 * to the list that opened it.
 */
package jp.co.telbedor.smartapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.ParamFile;
import jp.co.telbedor.smartapp.file.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MswScreensTest {
    /**
     * Holds the last intent next() took. It is shared by every test and overwritten on each call,
     * so it refers only to the most recently opened screen.
     */
    private static Intent started;

    /** Loads the file as MainActivity does, then opens the memory switch screen. */
    private static MemorySwitchActivity open() {
        // Switches 1, 2 and 3 hold 40, 25 and 1. The screens read ParamFile's singleton, so it
        // must be loaded before the activity is built.
        ParamFile.getInstance().load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1));
        // The memo is the name that tvMsgTop shows.
        ParamFile.getInstance().setMemo("A.MSW");
        return Robolectric.buildActivity(MemorySwitchActivity.class).setup().get();
    }

    /** Taps row pos and opens the screen that the tap starts. */
    static <T extends Activity> T tap(Activity from, ListView list, int pos, Class<T> cls) {
        // getChildAt returns only rows that are laid out, so pos must be a visible row.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        return next(from, cls);
    }

    /** Opens the screen that from has started. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the oldest pending start-for-result off the shadow's queue, so two calls on one
        // screen return successive starts.
        started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // Building the screen with the captured intent passes its extras on to the new screen.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** The text of view id in each row the list shows. */
    static String rows(ListView list, int id) {
        // Runs posted work first so that the adapter's rows are laid out; without this the count
        // can be zero.
        shadowOf(Looper.getMainLooper()).idle();
        List<CharSequence> texts = new ArrayList<>();
        // Counts only rows that are currently laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText());
        }
        return texts.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialog() {
        // Reads the most recently shown alert dialog, whether or not it is still open.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Back asks M0004 and leaves only on "Yes". */
    static void backAsks(Activity a) {
        a.onBackPressed();
        assertEquals(a.getString(R.string.M0004), dialog());
        // Asking the question alone must not finish the screen.
        assertFalse(a.isFinishing());
        // The negative button is the "Yes" that leaves the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dismissal and the finish run as posted work, so the looper must run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void groupsListTheirParametersAndAllListsEvery() {
        MemorySwitchActivity msw = open();
        assertEquals("A.MSW", text(msw, R.id.tvMsgTop));
        ListView groups = msw.findViewById(R.id.lvMswGroup);
        assertEquals("[Sewing, Panel, All]", rows(groups, R.id.tvMswGroupTitle));

        ListView list = tap(msw, groups, 0, MswParametersActivity.class).findViewById(R.id.lvMswParameters);
        // Row 0, Sewing, holds only the first two switches.
        assertEquals("[U001, U002]", rows(list, R.id.tvParamNumber));
        assertEquals("[Start speed, Trim delay]", rows(list, R.id.tvParamTitle));
        assertEquals("[Speed of the first stitches, Delay before the thread is trimmed in seconds]",
                rows(list, R.id.tvParamDescription));
        // Switch 2's raw value 25 is shown with one decimal as 2.5, while switch 1 is shown as
        // stored.
        assertEquals("[40, 2.5]", rows(list, R.id.tvParamValue));

        list = tap(msw, groups, 2, MswParametersActivity.class).findViewById(R.id.lvMswParameters);
        assertEquals("[Start speed, Trim delay, Buzzer]", rows(list, R.id.tvParamTitle));
        // All lists every switch in file order.
        assertEquals("[40, 2.5, 1]", rows(list, R.id.tvParamValue));
    }

    @Test
    public void editStoresOnlyValuesInRangeAndCut() {
        MemorySwitchActivity msw = open();
        MswParametersActivity all = tap(msw, msw.findViewById(R.id.lvMswGroup), 2, MswParametersActivity.class);
        ListView list = all.findViewById(R.id.lvMswParameters);
        ParamFile file = ParamFile.getInstance();

        MswParamEditActivity edit = tap(all, list, 0, MswParamEditActivity.class);
        EditText value = edit.findViewById(R.id.etEditValue);
        // 101 is refused with M0008, and switch 1 keeps 40.
        value.setText("101");
        edit.findViewById(R.id.btn_back).performClick();
        assertEquals(edit.getString(R.string.M0008), dialog());
        assertEquals(40, file.getParam(0));

        edit = tap(all, list, 1, MswParamEditActivity.class);
        value = edit.findViewById(R.id.etEditValue);
        assertEquals("2.5", value.getText().toString());
        // Two decimals do not fit the stored tenths, so M0020 and M0029 appear on two lines and 25
        // stays.
        value.setText("2.55");
        edit.findViewById(R.id.btn_back).performClick();
        assertEquals(edit.getString(R.string.M0020) + "\n" + edit.getString(R.string.M0029), dialog());
        assertEquals(25, file.getParam(1));
        // 3.7 is stored as 37 and the edit screen finishes.
        value.setText("3.7");
        edit.findViewById(R.id.btn_back).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(37, file.getParam(1));
        ShadowActivity result = shadowOf(edit);
        // Hands the edit screen's result to the list screen under the intent that started it, and
        // the row then shows 3.7.
        shadowOf(all).receiveResult(started, result.getResultCode(), result.getResultIntent());
        assertEquals("[40, 3.7, 1]", rows(list, R.id.tvParamValue));

        edit = tap(all, list, 2, MswParamEditActivity.class);
        // Switch 3's value 1 selects the second choice, labelled On.
        assertEquals("On", text(edit, R.id.tvPictSelect2));
        assertTrue(((RadioButton) edit.findViewById(R.id.rbPictSelect2)).isChecked());
        edit.findViewById(R.id.rbPictSelect1).performClick();
        edit.findViewById(R.id.btn_back).performClick();
        // Choosing the first choice and going back reports RESULT_OK and stores 0.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(0, file.getParam(2));
    }

    @Test
    public void backAsksBeforeLeaving() {
        backAsks(open());
    }
}
