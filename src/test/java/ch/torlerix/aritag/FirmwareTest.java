/*
 * Robolectric tests of the firmware update started from the detail screen's menu, and of the
 * version rules in ariTagFirmware. The update helper runs one whole update for a given installed
 * revision. It checks that the menu offers the update and that the update screen shows both
 * versions. After the start button, the screen must report completion within 30 seconds, the tag
 * must report the new revision, and the menu must stop offering the update. Last, the bytes the
 * tag received are compared with the raw image plus a one-byte XOR check.
 */
package ch.torlerix.aritag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import ch.torlerix.aritag.stubs.Phone;
import ch.torlerix.aritag.stubs.StandInTag;

/** The firmware update over SUOTA, from the detail screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends TagTestBase {

    /**
     * A fresh menu is built and prepared as the framework would do it, so the item's visibility
     * reflects the tag's current revision.
     */
    private static boolean menuOffersUpdate(DetailActivity detail) {
        Menu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.firmwareUpdate).isVisible();
    }

    private void update(String installed) throws Exception {
        StandInTag keys = tag(KEYS, "Keys", installed);
        store(KEYS, "Keys", false);
        DetailActivity detail = detail(Phone.start(), true);
        assertTrue(menuOffersUpdate(detail));
        shadowOf(detail).clickMenuItem(R.id.firmwareUpdate);
        Activity update = Phone.next(detail);
        assertEquals("V_1.0.4.2", text(update, R.id.txtLatestVersion));
        assertEquals(installed, text(update, R.id.txtInstalledVersion));

        update.findViewById(R.id.startButton).performClick();
        assertTrue(Phone.waitFor(() -> "Update completed.".equals(text(update, R.id.textProgress)), 30000));
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
        assertEquals("V_1.0.4.2", text(update, R.id.txtInstalledVersion));
        assertEquals("V_1.0.4.2", keys.revision);
        assertFalse(menuOffersUpdate(detail));

        // what the tag received: the image, then the XOR of all its bytes
        byte[] image;
        try (InputStream raw = detail.getResources().openRawResource(R.raw.aritag)) {
            image = raw.readAllBytes();
        }
        // Worked example: bytes 0x01, 0x02 and 0x04 give 0x07.
        byte crc = 0;
        for (byte b : image) {
            crc ^= b;
        }
        // copyOf pads the extra slot with zero, and the check byte then replaces it.
        byte[] expected = Arrays.copyOf(image, image.length + 1);
        expected[image.length] = crc;
        assertArrayEquals(expected, keys.receivedImage());
    }

    @Test
    public void updateSendsTheImageVerifiesRebootsAndShowsTheNewVersion() throws Exception {
        update("V_1.0.3.0");
    }

    @Test
    public void revisionsThatNeedTheWorkaroundFinishRightAfterTheLastChunk() throws Exception {
        update("V_1.0.2.9");
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(ariTagFirmware.needUpdate("ARITAG 1", "V_1.0.3.9"));
        // The model name matches whatever its case.
        assertTrue(ariTagFirmware.needUpdate("aritag 1", "V_0.9.9.9"));
        // the fourth number is a build number: it never asks for an update
        assertFalse(ariTagFirmware.needUpdate("ARITAG 1", "V_1.0.4.0"));
        assertFalse(ariTagFirmware.needUpdate("ARITAG 1", "V_1.0.10.0"));
        // A model name other than ARITAG gets no update even at a very low version.
        assertFalse(ariTagFirmware.needUpdate("OTHER TAG", "V_0.0.0.1"));
        assertTrue(ariTagFirmware.fw_update_needs_workaround("ARITAG 1", "V_1.0.2.9"));
        assertFalse(ariTagFirmware.fw_update_needs_workaround("ARITAG 1", "V_1.0.3.0"));
    }
}
