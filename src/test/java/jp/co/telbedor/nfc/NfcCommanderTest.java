/*
 * Runs DefaultNfcCommander against a PanelStandIn, which the ShadowPanelNfcF shadow answers for
 * the tag. Each test resets the panel, puts data or flags on it, makes one read or write call and
 * checks the returned bytes. A read returns two status bytes and then the record. A write returns
 * only the two status bytes. Success is two zero bytes, and a failure is a ResultCode byte
 * followed by an ErrorCode byte.
 */
package jp.co.telbedor.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.nfc.Tag;
import android.os.Build;


import jp.co.telbedor.panel.PanelStandIn;
import jp.co.telbedor.panel.ShadowPanelNfcF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The NFC jobs as the screens' tasks run them: DefaultNfcCommander, NfcFTransceiver, the panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPanelNfcF.class)
public class NfcCommanderTest {
    /**
     * The same eight bytes build the tag and go into every call as its IDm.
     */
    private static final byte[] IDM = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * JUnit makes a new test instance for each test, so the transceiver that the last test
     * replaces does not reach the other tests.
     */
    private final NfcCommander session = new DefaultNfcCommander();
    private final Tag tag = ShadowPanelNfcF.tag(IDM);
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelStandIn panel;

    @Before
    public void setUp() {
        // Every test gets a fresh panel, so stored patterns, switches and the lost and registered
        // flags never carry over from one test to the next.
        panel = PanelStandIn.reset();
    }

    /** An image of the given size and header id, its other bytes counting up from seed. */
    private static byte[] image(String id, FrameLayout size, int seed) {
        // With seed 7 the bytes run 7, 8, 9 and onward, wrapping to negative values past 127. The
        // first four bytes are then overwritten with the ASCII id, so images that share a header
        // still differ by their seed.
        byte[] b = new byte[size.getLength()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (seed + i);
        }
        System.arraycopy(id.getBytes(), 0, b, 0, 4);
        return b;
    }

    /**
     * This is the expected read result: two zero status bytes in front of the body, which shifts
     * every body byte up by two.
     */
    private static byte[] ok(byte[] body) {
        byte[] r = new byte[body.length + 2];
        System.arraycopy(body, 0, r, 2, body.length);
        return r;
    }

    @Test
    public void readsTheSelectedPattern() {
        byte[] elpd = image("ELPD", FrameLayout.sewingPatternData, 7);
        panel.patterns.put(12, elpd);
        panel.selected = 12;

        // Only the selected number, 12, is read, and the reply has the status prefix.
        assertArrayEquals(ok(elpd), session.readSewingPatternData(IDM, tag, context));
    }

    @Test
    public void writesAPatternAndRefusesATakenNumberUnlessOverwriting() {
        byte[] first = image("ELPD", FrameLayout.sewingPatternData, 1);
        byte[] second = image("ELPD", FrameLayout.sewingPatternData, 2);

        // Number 5 is empty, so the first write succeeds without overwrite.
        assertArrayEquals(new byte[2], session.writeSewingPatternData(IDM, tag, context, 5, first, false));
        assertArrayEquals(first, panel.patterns.get(5));

        // With overwrite false a taken number is refused with SEWINGPATTERNNUM_FAILURE, and the
        // stored pattern stays the first one.
        assertArrayEquals(new byte[] { ResultCode.FAILURE.getCode(), ErrorCode.SEWINGPATTERNNUM_FAILURE.getCode() },
                session.writeSewingPatternData(IDM, tag, context, 5, second, false));
        assertArrayEquals(first, panel.patterns.get(5));

        // With overwrite true the same number is replaced.
        assertArrayEquals(new byte[2], session.writeSewingPatternData(IDM, tag, context, 5, second, true));
        assertArrayEquals(second, panel.patterns.get(5));
    }

    @Test
    public void readsMemorySwitches() {
        panel.memorySwitch = image("MSWD", FrameLayout.memorySwitchData, 3);

        assertArrayEquals(ok(panel.memorySwitch), session.readMemorySwitchData(IDM, tag, context));
    }

    @Test
    public void writesMemorySwitches() {
        byte[] mswd = image("MSWD", FrameLayout.memorySwitchData, 4);

        assertArrayEquals(new byte[2], session.writeMemorySwitchData(IDM, tag, context, mswd));
        assertArrayEquals(mswd, panel.memorySwitch);
    }

    @Test
    public void readsMaintenanceData() {
        panel.maintenance = image("ERDT", FrameLayout.maintenanceData, 5);

        assertArrayEquals(ok(panel.maintenance), session.readMaintenanceData(IDM, tag, context));
    }

    @Test
    public void aLostTagFailsTheWrite() {
        // A lost tag makes the write fail with WRITE_FAILURE as the error byte.
        panel.lost = true;

        byte[] r = session.writeMemorySwitchData(IDM, tag, context, image("MSWD", FrameLayout.memorySwitchData, 6));
        assertEquals(ResultCode.FAILURE.getCode(), r[0]);
        assertEquals(ErrorCode.WRITE_FAILURE.getCode(), r[1]);
    }

    @Test
    public void anUnregisteredPhoneWithALongSerialRegistersAndTheCommandIsRetried() {
        // This sets a 19-character serial and an emulator model on Build. The panel starts
        // unregistered, yet the read still returns the switches and leaves the panel registered,
        // so the commander registered the phone and sent the command again.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R52N80ABCDEFGHJK123");
        ShadowBuild.setModel("Android SDK built for x86_64");
        panel.registered = false;
        panel.memorySwitch = image("MSWD", FrameLayout.memorySwitchData, 7);

        assertArrayEquals(ok(panel.memorySwitch), session.readMemorySwitchData(IDM, tag, context));
        assertTrue(panel.registered);
    }

    @Test
    public void anExceptionWithoutAMessageFailsTheCommand() {
        // The exception has a null message, and the command still ends as FAILURE with UNKNOWN
        // instead of throwing.
        session.transceiver = (idm, t, data) -> {
            throw new IllegalStateException();
        };

        assertArrayEquals(new byte[] { ResultCode.FAILURE.getCode(), ErrorCode.UNKNOWN.getCode() },
                session.readMaintenanceData(IDM, tag, context));
    }
}
