/*
 * Tests the firmware update of a USB logger, whose upload goes through the logger's DFU
 * bootloader. One test calls `updateFW` directly and checks the block count, the progress
 * sequence, the bytes written, sample bytes in flash, and the restart. The other takes the path a
 * person takes: it taps the logger on the connection screen and accepts the dialog that offers
 * newer firmware. Both wait on the `firmwareFinished` flag, which the inherited `events` recorder
 * leaves null until the update reports its end.
 */
package fourier.milab.ui.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;
import com.talvatra.standin.StandInDfuBootloader;

import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.connection.MiLABXConnectionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Inherits the fresh-process setup and the USB connect helpers of LoggerJobTest.
 */
public class FirmwareUpdateJobTest extends LoggerJobTest {

    @Test
    public void theFirmwareImageIsWrittenThroughTheDfuBootloader() {
        usbLogger().sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        connectUsb();

        // the connection screen's firmware update
        loggerEvents.updateFW();

        // Null means the update has not reported an end yet, so the wait is on null and the
        // outcome is checked next.
        assertTrue("update did not end", Pump.until(() -> events.firmwareFinished != null, 30000));
        assertTrue(events.firmwareFinished);
        // the placeholder image is 64 KB, a firmware's size: 32 blocks of 2048 bytes
        assertEquals(32, events.firmwareParts);
        // Progress must arrive as exactly 1, 2, … 32, in order, one report per block.
        assertEquals(IntStream.rangeClosed(1, 32).boxed().collect(Collectors.toList()), events.firmwareProgress);
        StandInDfuBootloader bootloader = logger.getDfuBootloader();
        assertEquals(65536, bootloader.getBytesWritten());
        // Checks the first and last byte of the first block, the first byte of the second and the
        // very last byte, at the flash base `0x08004000`. For example, i = 2048 gives 14339, whose
        // low byte is 3.
        for (int i : new int[]{0, 2047, 2048, 65535}) {
            assertEquals((byte) (i * 7 + 3), bootloader.readFlash(0x08004000L + i));
        }
        // the written firmware started: the logger left its bootloader
        assertTrue(Pump.until(() -> !logger.isInDfuMode(), 5000));
        // Exactly one manifestation: the image was committed and started once.
        assertEquals(1, bootloader.getManifestations());
    }

    @Test
    public void theConnectionScreenOffersTheNewerFirmwareAndUpdatesOnRequest() {
        // Firmware 5.100 is older than the 5.117 on offer, which makes the screen offer an update.
        usbLogger().firmware(5, 100).sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        MiLABXConnectionActivity screen = openConnectionScreenWithUsbLogger();
        tapDevice(screen, "LabMate(USB)");

        // the logger's handshake tells its firmware, older than the one on offer
        assertTrue("no update offered", Pump.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null, 20000));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.labmate_update_tool, "5.117"), text(offer, R.id.tv_title));
        assertEquals("Your logger has firmware version 5.100. A newer version is available", text(offer, R.id.tv_message));
        // In this dialog the negative button is the one that starts the update; the test waits for
        // it right after the tap.
        offer.findViewById(R.id.btn_negative).performClick();

        assertTrue("update did not end", Pump.until(() -> events.firmwareFinished != null, 30000));
        assertTrue(events.firmwareFinished);
        // the image went through the logger's bootloader
        assertTrue(logger.getDfuBootloader().getBytesWritten() > 0);
    }

    /**
     * Assumes the view under that id is a TextView; any other view type fails with a
     * ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
