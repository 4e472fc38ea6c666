/*
 * Loads maintenance records into the SewingDataFile singleton. It checks the serial, needle count
 * and energization time, and the order in which getEntries lists the stored records. The second
 * load shows that the ring of slots 0 to 98 is read from the newest slot back across the wrap.
 */
package jp.co.telbedor.smartapp.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SewingDataFileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsRecordsNewestFirst() {
        SewingDataFile erd = SewingDataFile.getInstance();
        // erd("SN123", 2, 0) lists slots 2, 1, 0, newest first.
        assertTrue(erd.load(context, TestFiles.erd("SN123", 2, 0)));
        assertEquals("SN123", erd.getSerialNumber());
        assertEquals(1, erd.getNeedleCount());
        assertEquals(4, erd.getEnergizationTime());
        assertEquals("[2, 1, 0]", indexes(erd.getEntries()));
        // the records wrap around slot 98
        assertTrue(erd.load(context, TestFiles.erd("SN123", 1, 97)));
        assertEquals("[1, 0, 98, 97]", indexes(erd.getEntries()));
    }

    /**
     * getEntries returns a raw list, so each entry is cast to PatternRecord to read its short
     * index.
     */
    private static String indexes(ArrayList entries) {
        ArrayList<Short> list = new ArrayList<>();
        for (Object e : entries) {
            list.add(((PatternRecord) e).getIndex());
        }
        return list.toString();
    }
}
