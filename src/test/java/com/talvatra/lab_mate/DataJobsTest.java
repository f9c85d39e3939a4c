package com.talvatra.lab_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvatra.standin.Pump;

import org.junit.Test;

public class DataJobsTest extends LoggerJobTest {

    private static final EnumSensors VOLTAGE_25V = EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V;

    @Test
    public void aRisingTriggerFiresOnTheFirstSampleAboveItsLevel() {
        // 50 samples a second, each 4 raw steps (0.0488 V) above the last, from 0.0056 V
        usbLogger().sensor(2, VOLTAGE_25V.getVal(), false, t -> 2048 + 4 * (int) Math.round(t * 50));
        connectUsb();

        CommandParameters_run.CommandParameters_run_builder run = run(50, 100, VOLTAGE_25V, 2, EnumSensorType.serial);
        run.setTriggerParams(EnumTriggerMode.triggerRising, VOLTAGE_25V, 2, 0, 1.0f);
        assertEquals(EnumSensors.EMPTY, handler.sendRunCmd(run, false, false));
        assertTrue(LabmatesHandler.isHasTrigger());

        assertTrue(Pump.until(() -> !LabmatesHandler.isHasTrigger(), 15000));
        // sample 21 is the first above 1.0 V
        assertEquals(21, LabmatesHandler.getTriggerSampleIndex());
    }

    @Test
    public void aTimingRunReportsEachGateChange() {
        // the gate is blocked from 0.2 s to 0.5 s (a reading above half scale)
        usbLogger().sensor(1, EnumSensors.EN_PHOTOGATE.getVal(), false, t -> t >= 0.2 && t < 0.5 ? 4000 : 100);
        connectUsb();

        assertTrue(handler.sendTimingTriggerRun(new CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder()
                .addChannel((short) 1, EnumSensorType.analog, 2048, 0).createCmd()));

        assertTrue(Pump.until(() -> events.timings.size() >= 2, 10000));
        assertTrue(events.timingAcked);
        CTimingInfo blocked = events.timings.get(0), unblocked = events.timings.get(1);
        assertEquals(1, blocked.getChannelNumber());
        assertTrue(blocked.getIsRising());
        assertFalse(unblocked.getIsRising());
        assertEquals(300_000, unblocked.getEventTimeInMicroSeconds() - blocked.getEventTimeInMicroSeconds(), 20_000);
        handler.sendStop();
    }

    @Test
    public void aStoredRunDownloadsWithALostPacketSentAgain() {
        bleLogger("LMII-0007").loseDownloadPacketOnce(4)
                .sensor(1, EnumSensors.EN_LIGHT_600_LUX.getVal(), false, t -> 100 + (int) Math.round(t * 10));
        connectBle("LMII-0007");
        // 29 samples asked at 10 a second: the logger keeps 30, one per packet
        handler.sendRunCmd(run(10, 29, EnumSensors.EN_LIGHT_600_LUX, 1, EnumSensorType.analog), false, false);
        assertTrue(Pump.until(() -> events.runEnded && !logger.isRunning(), 15000));
        events.packets.clear();
        events.samples.set(0);

        assertTrue(handler.sendDownloadExperiment());

        assertTrue("download did not end", Pump.until(() -> events.downloadEnded, 20000));
        assertEquals(30, events.downloadHeader.getPlannedTotalSamplesCountPerSensor());
        // packet 4 went missing once: the app asked for the rest again from there
        assertEquals(1, logger.getReceivedCommands().stream().filter("E2"::equals).count());
        assertEquals(30, events.samples.get());
        java.util.List<Float> values = events.firstBlockValues();
        for (int i = 1; i < values.size(); i++) {
            assertTrue("samples out of order at " + i, values.get(i) > values.get(i - 1));
        }
    }
}
