/*
 * Exercises connecting to and disconnecting from a data logger over USB and over BLE, and checks
 * the results through loggerEvents, events and the logger's record of received commands. Each test
 * first describes the logger: its serial, its battery, and its sensors, each with a function from
 * time to a raw reading. It then connects, either directly or by tapping a row on the connection
 * screen, which Robolectric builds. Asynchronous work is awaited with Pump.until, which polls a
 * condition for up to the given milliseconds and returns whether it came true, and with
 * Pump.forMillis, which lets a fixed span pass.
 */
package fourier.milab.ui.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.connection.MiLABXConnectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class ConnectJobsTest extends LoggerJobTest {

    @Test
    public void connectsOverUsbAndSelectsTheLoggersSensors() {
        // The logger answers with serial 4321 and 77 % battery, not charging. Each sensor call
        // gives a channel, a sensor id, a flag left false here, and a function from time to the
        // raw reading, which is constant in these tests.
        usbLogger().serial(4321).battery(77, false)
                .sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000)
                .sensor(3, EnumSensors.EN_LIGHT_600_LUX.getVal(), false, t -> 1000);

        connectUsb();

        assertEquals("5.117", loggerEvents.getFirmWareVersion());
        assertEquals(4321, events.handShake.getSerialNumber());
        assertEquals(EnumConnectionType.eConnectedWithUsb, loggerEvents.getConnectionType());
        // 77 % is expected to map to the high battery level.
        assertEquals(EnumBatteryLevel.eBatteryLevelHigh, loggerEvents.getEinsteinLabmateLoggerBatteryLevel());
        assertEquals(1, connectedSensor(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C).getChannelNumber());
        assertEquals(3, connectedSensor(EnumSensors.EN_LIGHT_600_LUX).getChannelNumber());
        // the logger's sensors are selected: the active experiment has a branch for each
        assertTrue(Pump.until(() -> branch(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C) != null
                && branch(EnumSensors.EN_LIGHT_600_LUX) != null, 5000));
        // Exactly the two connected sensors end up selected, one entry each.
        assertEquals(2, loggerEvents.getSelectedSensorsList().size());
    }

    @Test
    public void theConnectionScreenConnectsTheUsbLoggerAndShowsItConnected() {
        usbLogger().sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);

        MiLABXConnectionActivity screen = openConnectionScreenWithUsbLogger();

        List<View> rows = deviceRows(screen);
        // Rows are matched on their title text; contentEquals compares the CharSequence from
        // getText without turning it into a String first.
        assertTrue("the USB logger's row is not listed",
                rows.stream().anyMatch(row -> "LabMate(USB)".contentEquals(((TextView) row.findViewById(R.id.title)).getText())));
        // the rows fill only title and state: no value field, no hours/minutes/seconds wheels
        for (View row : rows) {
            assertNotEquals(View.VISIBLE, row.findViewById(R.id.edit).getVisibility());
            assertNotEquals(View.VISIBLE, row.findViewById(R.id.picker).getVisibility());
        }

        tapDevice(screen, "LabMate(USB)");

        // String.valueOf turns a missing toast into the text "null", so polling before any toast
        // appears fails the check rather than throwing.
        assertTrue("not connected", Pump.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(screen.getString(R.string.connection_successfully)), 20000));
        // Runs the main looper's queued work so the list has refreshed its rows to the new
        // connection state before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // orElse(null) makes a missing row fail the assertEquals below instead of throwing.
        String usbRowState = deviceRows(screen).stream().filter(row -> "LabMate(USB)".contentEquals(((TextView) row.findViewById(R.id.title)).getText()))
                .map(row -> ((TextView) row.findViewById(R.id.details)).getText().toString()).findFirst().orElse(null);
        assertEquals(screen.getString(R.string.connected_to_device), usbRowState);
    }

    @Test
    public void closingTheConnectionScreenBeforeTheHandshakeLeavesTheLoggerConnected() {
        usbLogger().sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        plugInUsb();
        startConnection();
        // The default Bluetooth adapter is reported enabled before the screen is built and set up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MiLABXConnectionActivity> controller = Robolectric.buildActivity(MiLABXConnectionActivity.class,
                new Intent(app, MiLABXConnectionActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        tapDevice(controller.get(), "LabMate(USB)");
        // the screen connects half a second after the tap; it is closed right then, before the handshake
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause().stop().destroy();

        // The connection started by the tap must still finish its handshake after the screen is
        // destroyed.
        assertTrue("no handshake", Pump.until(() -> events.handShake != null, 10000));
        // Lets 11 s more pass, so a disconnect sent late would appear in the logger's received
        // commands before they are checked.
        Pump.forMillis(11000);
        assertFalse("the closed screen disconnected the logger; it got " + logger.getReceivedCommands(),
                logger.getReceivedCommands().contains("0B"));
        assertTrue(loggerEvents.isConnected());
    }

    @Test
    public void findsAndConnectsABleLogger() {
        bleLogger("LMII-0042").battery(30, true)
                .sensor(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V.getVal(), false, t -> 2048);

        connectBle("LMII-0042");

        // The scanned name is the first BLE device reported, and the same name is reported as
        // connected.
        assertEquals("LMII-0042", events.bleDevices.get(0));
        assertEquals("LMII-0042", events.bleConnected);
        assertEquals(EnumConnectionType.eConnectedWithBle, loggerEvents.getConnectionType());
        assertNotNull(connectedSensor(EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V));
        // over BLE the app polls the logger's battery
        assertTrue(Pump.until(() -> events.battery != null, 5000));
        assertEquals(30, events.battery.getBatteryPercentageLevel());
        assertTrue(events.battery.isCharging());
    }

    @Test
    public void disconnectingSaysGoodbyeToTheLogger() {
        usbLogger().sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        connectUsb();

        loggerEvents.disconnectFromLogger();

        // The logger's received commands must come to hold "0B" within 5 s; the failure message
        // prints the whole list.
        assertTrue("no goodbye; the logger got " + logger.getReceivedCommands(),
                Pump.until(() -> logger.getReceivedCommands().contains("0B"), 5000));
    }
}
