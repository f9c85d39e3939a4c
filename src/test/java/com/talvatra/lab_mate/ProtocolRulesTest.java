package com.talvatra.lab_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvatra.standin.Pump;

import fourier.milab.ui.logger.LoggerJobTest;

import org.junit.Test;

/**
 * Rules of the logger protocol the jobs rest on, seen at the device layer's own listeners (the
 * app's LoggerEventHandler passes none of these failures on).
 */
public class ProtocolRulesTest extends LoggerJobTest {

    private final LoggerEventsRecorder recorded = new LoggerEventsRecorder();
    private LabmatesHandler handler;

    /**
     * Order matters: the USB device is plugged in before the handler exists, the sensor tables
     * must be loaded before connecting, and the thread whose class name ends in
     * Thread_initReconnectToLabmate must be gone before the explicit USB connection, which must
     * succeed.
     */
    private void connect() {
        plugInUsb();
        handler = LabmatesHandler.createInstance(app);
        Pump.until(() -> CSensorsInfo.getSensorInfo(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C) != null, 10000);
        handler.connect(recorded.connection, recorded, false);
        Pump.untilNoThread("Thread_initReconnectToLabmate", 10000);
        assertTrue(handler.connectToLabMateUSB(false));
    }

    @Test
    public void aCommandLeftUnansweredEndsAfterItsResends() {
        usbLogger().ignore(0x06)
                .sensor(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V.getVal(), false, t -> 2048).ranges(2, 256, 257, 258);
        connect();
        assertTrue(Pump.until(() -> recorded.connection.initOk != null, 15000));

        assertTrue(handler.sendSetRange(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V));

        assertTrue("no failure", Pump.until(() -> recorded.comFailures.contains(EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT), 20000));
        // sent once and resent twice
        assertEquals(3, logger.getReceivedCommands().stream().filter("06"::equals).count());
    }

    @Test
    public void aStalledRunEndsInADataTimeout() {
        // an older logger (firmware below 5) reports the timeout instead of being reset
        usbLogger().firmware(4, 90).stallAfterPackets(3)
                .sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        connect();
        assertTrue(Pump.until(() -> recorded.connection.initOk != null, 15000));
        CommandParameters_run.CommandParameters_run_builder run = new CommandParameters_run.CommandParameters_run_builder(false, false);
        run.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, 10, 100);
        run.addSensor(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 1, EnumSensorType.analog, 0,
                new java.util.ArrayList<>(java.util.Arrays.asList((short) 0)), true);
        run.build();

        handler.sendRunCmd(run, false, false);

        assertTrue("no data timeout", Pump.until(() -> recorded.comFailures.contains(EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT), 20000));
        // Only the samples from the three packets before the stall arrive, three in all.
        assertEquals(3, recorded.samples.get());
    }

    @Test
    public void aStatusNamingAnUnknownSensorIsDropped() {
        // Reports one sensor whose id the sensor tables do not know, so its status must be
        // dropped.
        usbLogger().sensor(1, 0x7777, false, t -> 0);
        connect();

        assertTrue(Pump.until(() -> recorded.handShake != null, 10000));
        // the status timer keeps asking, and no status reaches the app
        assertTrue(Pump.until(() -> logger.getReceivedCommands().stream().filter("04"::equals).count() >= 2, 10000));
        // Both stay null although the handshake arrived and status requests keep going out.
        assertNull(recorded.status);
        assertNull(recorded.connection.initOk);
    }
}
