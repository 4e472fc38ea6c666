/*
 * Covers the parameter lists that the sewing editor opens from its group buttons, and the value
 * editor each row opens, checking what each edit writes into ELPD. A test opens the editor with
 * the imported open, presses a group button and takes the started ParametersActivity as a child.
 * It then opens rows by parameter name with row, returns with back and reads the file with s16 or
 * u8; shown reads the value a row now displays. The adjustment test also checks that leaving
 * without a change gives RESULT_CANCELED and leaves every byte as it was.
 */
package jp.co.telbedor.smartapp.view;

import static jp.co.telbedor.smartapp.view.SewingEditorTest.D;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.ELPD;
import static jp.co.telbedor.smartapp.view.SewingEditorTest.back;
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.TestFiles;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SewingParamsTest {

    /** Opens the editor of parameter sp from the list, as a tap on its row does. */
    private static IntentForResult row(ParametersActivity list, String sp) {
        // Rows are found by the parameter name of the adapter item, so the test does not depend on
        // where a row sits.
        ListView lv = list.findViewById(R.id.lvParameters);
        for (int i = 0; i < lv.getCount(); i++) {
            if (((SwitchParameter) lv.getItemAtPosition(i)).getName().equals(sp)) {
                clickRow(lv, i);
                return started(list);
            }
        }
        // Fails the test, naming the parameter, when no row has it.
        throw new AssertionError(sp);
    }

    private static String shown(ParametersActivity list, String sp) {
        ListView lv = list.findViewById(R.id.lvParameters);
        // Creates the row views first; row does not need this because clickRow populates.
        shadowOf(lv).populateItems();
        for (int i = 0; i < lv.getCount(); i++) {
            if (((SwitchParameter) lv.getItemAtPosition(i)).getName().equals(sp)) {
                return text(lv.getChildAt(i), R.id.tvParamValue);
            }
        }
        throw new AssertionError(sp);
    }

    @Test
    public void parameterListsAndTheirEditor() {
        SewingActivity a = open(TestFiles.epd(1, 12, 0));
        // Shape 1's three group buttons, with the number of rows each list must show.
        int[] buttons = {R.id.rlBtnFeedBegin, R.id.rlBtnFeedEnd, R.id.rlBtnOther};
        int[] rows = {11, 8, 9};
        for (int g = 0; g < 3; g++) {
            click(screen(a), buttons[g]);
            IntentForResult req = started(a);
            ParametersActivity list = child(req, ParametersActivity.class);
            assertEquals(rows[g], ((ListView) list.findViewById(R.id.lvParameters)).getCount());
            if (g == 0) {
                // a number: too many decimals, then out of range, then a good value
                IntentForResult r = row(list, "SP023");
                ParamEditActivity edit = child(r, ParamEditActivity.class);
                // 2.55 has one decimal too many and gives M0020 with M0029.
                type(edit, R.id.etEditValue, "2.55");
                edit.onBackPressed();
                assertEquals(edit.getString(R.string.M0020) + "\n" + edit.getString(R.string.M0029),
                        dialogText());
                // 10.1 is outside the range: M0008, and the screen stays open.
                type(edit, R.id.etEditValue, "10.1");
                edit.onBackPressed();
                assertEquals(edit.getString(R.string.M0008), dialogText());
                assertFalse(edit.isFinishing());
                type(edit, R.id.etEditValue, "2.5");
                back(list, r, edit);
                // Stored in tenths as 16 bits, so 2.5 becomes 25 at D + 14.
                assertEquals(25, s16(D + 14));
                assertEquals("2.5", shown(list, "SP023"));

                // its Common button
                r = row(list, "SP023");
                edit = child(r, ParamEditActivity.class);
                // Common empties the field and stores -1 (FF FF) at D + 14; the list then shows
                // "Common".
                click(edit.getWindow().getDecorView(), R.id.btnCmn);
                assertEquals("", text(edit.getWindow().getDecorView(), R.id.etEditValue));
                back(list, r, edit);
                assertEquals(-1, s16(D + 14));
                assertEquals("Common", shown(list, "SP023"));

                // a picture with its checkbox: the choice goes in the high bits, the box in bit 0
                r = row(list, "SP011");
                edit = child(r, ParamEditActivity.class);
                // The second picture with the box checked gives (1 << 1) | 1 = 3 in the byte at D
                // + 20.
                edit.findViewById(R.id.rbPictSelect2).performClick();
                click(edit.getWindow().getDecorView(), R.id.cbSelect);
                back(list, r, edit);
                assertEquals(3, u8(D + 20));
            }
            if (g == 2) {
                // a picture list's Common button
                IntentForResult r = row(list, "SP066");
                ParamEditActivity edit = child(r, ParamEditActivity.class);
                // The picture list's Common also stores -1, here at D + 60.
                click(edit.getWindow().getDecorView(), R.id.btnSelectCmn);
                back(list, r, edit);
                assertEquals(-1, s16(D + 60));
            }
            back(a, req, list);
            // A list closed with back reports RESULT_OK to the editor.
            assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        }
    }
    @Test
    public void adjustmentComesBackToTheEditor() {
        SewingActivity a = open(TestFiles.epd(2, 12, 0));
        // A copy of the whole image, to compare with after leaving without a change.
        byte[] before = ELPD.getData().clone();
        click(screen(a), R.id.rlBtnAdjustment);
        IntentForResult req = started(a);
        AdjustmentActivity adj = child(req, AdjustmentActivity.class);
        back(a, req, adj);
        // Nothing changed, so the screen reports RESULT_CANCELED and the file is the same byte for
        // byte.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(adj).getResultCode());
        assertArrayEquals(before, ELPD.getData());

        click(screen(a), R.id.rlBtnAdjustment);
        req = started(a);
        adj = child(req, AdjustmentActivity.class);
        View w = adj.getWindow().getDecorView();
        // a trajectory puts the height back to its default
        clickRow((ListView) adj.findViewById(R.id.lvFeedSelect), 3);
        assertEquals("0", text(w, R.id.tvFeedHeightValue));
        // One tap on plus 6 and two on plus 5 end as 4, 2 and 5 in the bytes D + 42 to D + 44.
        click(w, R.id.btnPlus6);
        click(w, R.id.btnPlus5);
        click(w, R.id.btnPlus5);
        back(a, req, adj);
        assertEquals(Activity.RESULT_OK, shadowOf(adj).getResultCode());
        assertEquals(4, u8(D + 42));
        assertEquals(2, u8(D + 43));
        assertEquals(5, u8(D + 44));
        View v = screen(a);
        assertEquals(a.getString(R.string.SSP048_3).split("\n")[0], text(v, R.id.tvAdjustment1));
        assertEquals("1", text(v, R.id.tvAdjustment2));
        // D + 43 is the angle shown with a degree sign: 2 gives "2°", as 30 gave "30°" in
        // SewingEditorTest.
        assertEquals("2\u00B0", text(v, R.id.tvAdjustment3));
    }
}
