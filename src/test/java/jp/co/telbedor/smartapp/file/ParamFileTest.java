/*
 * Loads a switch record into the ParamFile singleton, then checks the model text, reading a
 * parameter, and that setParam keeps values inside its range.
 */
package jp.co.telbedor.smartapp.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParamFileTest {
    @Test
    public void loadsAndSetsSwitches() {
        ParamFile msw = ParamFile.getInstance();
        assertTrue(msw.load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1)));
        assertEquals("TEST", msw.getModelInfo());
        assertEquals(25, msw.getParam(1));
        // 60 is accepted and 101 is refused, and the refused set leaves 60 in place.
        assertTrue(msw.setParam(0, (short) 60));
        assertFalse(msw.setParam(0, (short) 101));
        assertEquals(60, msw.getParam(0));
    }
}
