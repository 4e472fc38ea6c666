/*
 * Checks that ElpdFile loads pattern records built by TestFiles and reads back what its setters
 * write. One singleton is shared across all loads, so each test depends on load replacing every
 * field and on a failed load keeping nothing. Values written by setters are checked by reloading a
 * copy of getData(), so they are read back from the bytes and not from fields.
 */
package jp.co.telbedor.smartapp.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElpdFileTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the one shared instance, so each load here replaces what the earlier load left.
     */
    private final ElpdFile elpd = ElpdFile.getInstance();

    @Test
    public void loadsEachShape() {
        // Each shape loads with 12 stitches and 2 steps. Tension 50 comes from the TestFiles
        // record.
        for (int shape = 1; shape <= 4; shape++) {
            byte[] f = TestFiles.epd(shape, 12, 2);
            System.arraycopy("P-1".getBytes(), 0, f, TestFiles.DATA + 82, 3);
            assertTrue("shape " + shape, elpd.load(context, f));
            assertEquals(shape, elpd.getShape());
            assertEquals(12, elpd.getStitches());
            assertEquals(50, elpd.getTension());
            assertEquals("P-1", elpd.getPartNumber());
        }
        // After the loop the shape-4 record is the one loaded. It has two steps, and the second
        // step holds 11 stitches.
        assertEquals(2, elpd.getSteps().size());
        assertEquals(11, ((SettingValues) elpd.getSteps().get(1)).getStitches());
        // shape 4 has no width: the earlier shape's is not kept
        assertEquals(-1, elpd.getWidth());
    }

    @Test
    public void textsEndAtTheirFirstZeroByte() {
        assertTrue(elpd.load(context, TestFiles.epd(1, 0, 0)));
        // The setters write into the data bytes. Reloading a copy proves the texts are kept in the
        // record itself.
        elpd.setPartNumber("部品");
        elpd.setProcess("工程");
        elpd.setComment("縫製");
        assertTrue(elpd.load(context, elpd.getData().clone()));
        // as the default charset stores them
        assertEquals(new String("部品".getBytes()), elpd.getPartNumber());
        assertEquals(new String("工程".getBytes()), elpd.getProcess());
        assertEquals(new String("縫製".getBytes()), elpd.getComment());
    }

    @Test
    public void noStepIsInsertedPastTheTwentySlots() {
        // Twenty steps fill every slot, so insertStep returns false and the list stays at 20.
        assertTrue(elpd.load(context, TestFiles.epd(4, 12, 20)));
        assertFalse(elpd.insertStep(0, new SettingValues()));
        assertEquals(20, elpd.getSteps().size());
    }

    @Test
    public void commonValueReachesDataBytes() {
        assertTrue(elpd.load(context, TestFiles.epd(1, 0, 0)));
        // A tension of -1 is accepted, and the reload reads it back as -1 from the bytes.
        assertTrue(elpd.setTension((short) -1));
        assertTrue(elpd.load(context, elpd.getData().clone()));
        assertEquals(-1, elpd.getTension());
    }

    @Test
    public void rejectsFaultyFiles() {
        assertTrue(elpd.load(context, TestFiles.epd(1, 0, 0)));
        byte[] f = TestFiles.epd(1, 0, 0);
        // A changed byte at offset 4 fails with 0x1104.
        f[4] = 1;
        assertFalse(elpd.load(context, f));
        assertEquals(0x1104, elpd.errorCode);
        // nothing of the record loaded before stays
        assertEquals(-1, elpd.getTension());
        // A record cut to 200 bytes fails with 0x1101, and a switch file fails the header check
        // with 0x1100.
        assertFalse(elpd.load(context, Arrays.copyOf(TestFiles.epd(1, 0, 0), 200)));
        assertEquals(0x1101, elpd.errorCode);
        assertFalse(elpd.load(context, TestFiles.msw()));
        assertEquals(0x1100, elpd.errorCode);
        // Only shapes 1 to 4 load.
        assertFalse(elpd.load(context, TestFiles.epd(5, 0, 0)));
    }
}
