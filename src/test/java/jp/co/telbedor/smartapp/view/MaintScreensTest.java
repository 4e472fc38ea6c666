/*
 * Checks the maintenance screen against an .ERD image. The main screen must show the serial, the
 * versions and the counters. The error history must list records newest first, and the detail
 * screen opened from the first row must show that record. Navigation and view reading use
 * MswScreensTest's helpers.
 */
package jp.co.telbedor.smartapp.view;

import static jp.co.telbedor.smartapp.view.MswScreensTest.next;
import static jp.co.telbedor.smartapp.view.MswScreensTest.rows;
import static jp.co.telbedor.smartapp.view.MswScreensTest.tap;
import static jp.co.telbedor.smartapp.view.MswScreensTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.SewingDataFile;
import jp.co.telbedor.smartapp.file.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaintScreensTest {
    /** Records 2, 1, 0 hold codes 2, 1, 0; record 2 is dated 2024.05.06 07:08. */
    private static MaintenanceActivity open() {
        // firstIndex 2 and lastIndex 0 make the history run from record 2 down to record 0, shown
        // as E002, E001, E000.
        byte[] f = TestFiles.erd("SN123", 2, 0);
        // Offset 48 is 32 bytes into the model struct. Its 16 characters hold the main and panel
        // versions, shown as 1.23.45-67 and 7.65.43-21.
        System.arraycopy("-1234567-7654321".getBytes(), 0, f, 16 + 32, 16);
        // Overwrites record 2's 0xFF date byte with 24, 5, 6, 7, 8, which the screens show as
        // 2024.05.06 07:08. Records 0 and 1 keep 0xFF and show dashes.
        System.arraycopy(new byte[] {24, 5, 6, 7, 8}, 0, f, TestFiles.DATA + 44 + 2 * 20 + 8, 5);
        // The activity reads this singleton, so the file must be loaded before the activity is
        // built.
        SewingDataFile.getInstance().load(RuntimeEnvironment.getApplication(), f);
        SewingDataFile.getInstance().setMemo("M.ERD");
        return Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
    }

    @Test
    public void showsCountersAndErrorHistoryNewestFirst() {
        MaintenanceActivity m = open();
        assertEquals("SN123", text(m, R.id.tvSerialNo));
        assertEquals("RVL 1.23.45-67", text(m, R.id.tvMainVersion));
        assertEquals("RVL 7.65.43-21", text(m, R.id.tvPanelVersion));
        // The values 1 to 4 come from the four ints that erd() writes from DATA + 16.
        assertEquals("1 2 3 4", text(m, R.id.tvNumberNeedleValue) + " " + text(m, R.id.tvThreadCuttingCountValue)
                + " " + text(m, R.id.tvEvolutionTimeValue) + " " + text(m, R.id.tvEnergizationTimeValue));

        m.findViewById(R.id.rlBtnErrorHist).performClick();
        ErrorHistryActivity history = next(m, ErrorHistryActivity.class);
        ListView list = history.findViewById(R.id.lvErrorInfos);
        assertEquals("[E002, E001, E000]", rows(list, R.id.tvErrorNumber));
        assertEquals("[Thread breakage, Emergency stop, No error]", rows(list, R.id.tvErrorTitle));
        assertEquals("[2024.05.06 07:08, ----.--.-- --:--, ----.--.-- --:--]", rows(list, R.id.tvErrorDate));

        // Row 0 is the newest record, E002, so its detail screen shows that code's strings and the
        // date set in open().
        MaintenanceDataActivity data = tap(history, list, 0, MaintenanceDataActivity.class);
        assertEquals("E002", text(data, R.id.tvErrorNumber));
        assertEquals("Thread breakage", text(data, R.id.tvErrorNumberTitle));
        assertEquals(data.getString(R.string.E002_con), text(data, R.id.tvErrorDescription));
        assertEquals(data.getString(R.string.E002_trbl), text(data, R.id.tvErrorTroubleshooting));
        assertEquals("2024.05.06 07:08", text(data, R.id.tvErrorDateTime));
    }

    @Test
    public void backAsksBeforeLeaving() {
        // Uses the same back confirmation as the memory switch screen.
        MswScreensTest.backAsks(open());
    }
}
