package com.talvatra.lab_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvatra.standin.Pump;

import org.junit.Test;

import java.util.List;

public class RunJobsTest extends LoggerJobTest {

    private static final EnumSensors VOLTAGE_25V = EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V;

    @Test
    public void aTimedRunDeliversEverySampleConverted() {
        // raw reading rises by one each sample (100 samples a second)
        usbLogger().sensor(2, VOLTAGE_25V.getVal(), false, t -> 2048 + (int) Math.round(t * 100));
        connectUsb();

        assertEquals(EnumSensors.EMPTY, handler.sendRunCmd(run(100, 200, VOLTAGE_25V, 2, EnumSensorType.serial), false, false));

        assertTrue("run did not end", Pump.until(() -> events.runEnded, 20000));
        assertTrue(events.runStarted);
        assertEquals(200, events.samples.get());
        List<Float> values = events.firstBlockValues();
        for (int i = 0; i < 200; i++) {
            assertEquals("sample " + i, (2048 + i) * 0.012210012f - 25.0f, values.get(i), 1e-4);
        }
    }

    @Test
    public void anEndlessRunStreamsUntilStopped() {
        usbLogger().sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        connectUsb();

        handler.sendRunCmd(run(50, 0, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 1, EnumSensorType.analog), false, false);
        assertTrue(Pump.until(() -> events.samples.get() >= 50, 10000));
        assertTrue(logger.isRunning());

        assertTrue(handler.sendStop());
        assertTrue("no stop ack", Pump.until(() -> events.stopAcked, 10000));
        assertFalse(logger.isRunning());
        int afterStop = events.samples.get();
        Pump.forMillis(500);
        assertEquals(afterStop, events.samples.get());
    }

    @Test
    public void aStalledRunEndsInADataTimeout() {
        // an older logger (firmware below 5) reports the timeout instead of being reset
        usbLogger().firmware(4, 90).stallAfterPackets(3)
                .sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        connectUsb();

        handler.sendRunCmd(run(100, 400, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 1, EnumSensorType.analog), false, false);

        assertTrue("no data timeout", Pump.until(() -> events.comFailures.contains(EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT), 20000));
        assertEquals(12, events.samples.get());
    }

    @Test
    public void aCommandLeftUnansweredEndsAfterItsResends() {
        usbLogger().ignore(0x06)
                .sensor(2, VOLTAGE_25V.getVal(), false, t -> 2048).ranges(2, 256, 257, 258);
        connectUsb();

        assertTrue(handler.sendSetRange(2, VOLTAGE_25V, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V));

        assertTrue("no failure", Pump.until(() -> events.comFailures.contains(EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT), 20000));
        // sent once and resent twice
        assertEquals(3, logger.getReceivedCommands().stream().filter("06"::equals).count());
    }
}
