/*
 * Shadows NfcF so that transceive frames go to PanelStandIn.current instead of a tag.
 */
package jp.co.telbedor.panel;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for the NFC-F link to the sewing machine's panel (a device; test class path only): a
 * Robolectric shadow of android.nfc.tech.NfcF whose transceive hands each FeliCa frame to
 * {@link PanelStandIn#current}, or throws TagLostException while that panel is {@code lost}.
 * Connect and close are ShadowBasicTagTechnology's.
 * <p>
 * Use: annotate the test {@code @Config(shadows = ShadowPanelNfcF.class)}, start each test with
 * {@code PanelStandIn panel = PanelStandIn.reset();} and put images into its fields. A tag for
 * NfcF.get, or for an activity's onNewIntent as NfcAdapter.EXTRA_TAG (with the IDm as
 * NfcAdapter.EXTRA_ID), is {@code ShadowPanelNfcF.tag(idm)} with an 8-byte IDm.
 */
@Implements(NfcF.class)
public class ShadowPanelNfcF extends ShadowBasicTagTechnology {

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // Android's NfcF throws IllegalStateException if connect was not called first, but this
        // stub skips that check.
        if (PanelStandIn.current.lost) {
            throw new TagLostException();
        }
        return PanelStandIn.current.frame(data);
    }

    /** A tag carrying NFC-F with the given IDm, as the system hands one to the app. */
    public static Tag tag(byte[] idm) {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcF.EXTRA_SC, new byte[] { 0x00, 0x09 });
        extras.putByteArray(NfcF.EXTRA_PMM, new byte[8]);
        return Tag.createMockTag(idm, new int[] { TagTechnology.NFC_F }, new Bundle[] { extras }, 0L);
    }
}
