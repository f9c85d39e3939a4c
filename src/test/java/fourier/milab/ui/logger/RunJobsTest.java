/*
 * Runs the four sampling types that `setup` selects (0 timed, 1 time-lapse, 2 triggered, 3 timing)
 * against a USB logger whose readings are functions of time. Each test connects, sets the
 * experiment up and starts the run. It then waits on flags recorded by the inherited `events`
 * object, or on the running folder's data, and compares samples with values worked out from the
 * same function. `volts` mirrors the app's raw-to-volts scaling for the ±25 V sensor, so expected
 * values can be computed from raw readings.
 */
package fourier.milab.ui.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;

import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;

import org.junit.Test;

public class RunJobsTest extends LoggerJobTest {

    /**
     * The logger carries this sensor on channel 2 in the voltage tests, and the triggered run
     * selects it by that channel.
     */
    private static final EnumSensors VOLTAGE_25V = EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V;

    /**
     * Maps the 12-bit raw range onto ±25 V: raw 0 gives −25 V, and raw 4095 gives about +25 V,
     * since 4095 × 0.012210012 ≈ 50.
     */
    private static float volts(int raw) {
        return raw * 0.012210012f - 25.0f;
    }

    /**
     * The reading `2048 + round(t × 25)` rises by exactly one raw step per sample at 25 samples a
     * second, so sample i has raw 2048 + i and time i × 0.04 s.
     */
    @Test
    public void aTimedRunFillsTheActiveExperiment() {
        // the raw reading rises by one each sample
        usbLogger().sensor(2, VOLTAGE_25V.getVal(), false, t -> 2048 + (int) Math.round(t * 25));
        connectUsb();
        setup(0, EnumExperimentRate.RATE_CODE_25_PER_SECOND, 2);

        assertTrue(run());

        assertTrue("run did not end", Pump.until(() -> events.runEnded, 15000));
        assertTrue(events.runStarted);
        // Once the run has ended, the active experiment must no longer report itself as running.
        assertFalse(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning());
        // 2 s at 25 a second, and the sample at time zero
        SensorData data = branch(VOLTAGE_25V).getSensorData();
        assertEquals(51, data.size());
        for (int i = 0; i < 51; i++) {
            assertEquals("time of sample " + i, i * 0.04f, data.getXAt(i), 1e-4);
            assertEquals("sample " + i, volts(2048 + i), data.getYAt(i), 1e-4);
        }
    }

    /**
     * Sampling type 1 ignores the 2 s duration: 40 samples at 10 a second is 4 s, twice the set
     * time, and the logger must still be running.
     */
    @Test
    public void aTimeLapseRunGoesOnUntilStopped() {
        usbLogger().sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        connectUsb();
        setup(1, EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);

        assertTrue(run());
        SensorData data = branch(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C).getSensorData();
        // far past the set duration
        assertTrue(Pump.until(() -> data.size() >= 40, 10000));
        assertTrue(logger.isRunning());

        // After the acknowledgement, no sample may arrive for a further second, so the stop has
        // really ended data flow.
        loggerEvents.sendStopCmd();

        assertTrue("no stop ack", Pump.until(() -> events.stopAcked, 10000));
        assertFalse(logger.isRunning());
        assertFalse(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning());
        int afterStop = data.size();
        Pump.forMillis(1000);
        assertEquals(afterStop, data.size());
    }

    /**
     * Criterion 1 with 1.0 V starts recording at the first sample above it. Raw 2048 + 4n gives
     * about 0.0061 + 0.04884 × n volts, so n = 20 gives 0.983 V and n = 21 gives 1.032 V. Sample
     * 21 therefore becomes the run's first stored point.
     */
    @Test
    public void aTriggeredRunRecordsFromTheFirstSampleAboveTheLevel() {
        // each sample is 4 raw steps (0.0488 V) above the last, from 0.0056 V
        usbLogger().sensor(2, VOLTAGE_25V.getVal(), false, t -> 2048 + 4 * (int) Math.round(t * 10));
        connectUsb();
        ExperimentSharedPreferences setup = setup(2, EnumExperimentRate.RATE_CODE_10_PER_SECOND, 3);
        // The trigger is tied to the sensor by id and channel 2, matching where the logger carries
        // it.
        setup.setBasedOnSensorIdSelection(VOLTAGE_25V.getVal(), 2, 0, 0);
        setup.setStartSamplingCriteria(1);
        setup.setStartSamplingValue(1.0f);

        assertTrue(run());

        assertTrue("run did not end", Pump.until(() -> events.runEnded, 15000));
        SensorData data = branch(VOLTAGE_25V).getSensorData();
        // sample 21 is the first above 1.0 V
        assertEquals(volts(2048 + 4 * 21), data.getYAt(0), 1e-4);
        assertEquals(volts(2048 + 4 * 22), data.getYAt(1), 1e-4);
    }

    /**
     * A reading of 4000 stands for a blocked gate and 100 for a clear one. With one-gate timing
     * the first result is the blocked span, 0.5 − 0.2 = 0.3 s, allowed 0.06 s either way.
     */
    @Test
    public void aTimingRunMeasuresHowLongTheGateIsBlocked() {
        // the gate is blocked from 0.2 s to 0.5 s (a reading above half scale)
        usbLogger().sensor(1, EnumSensors.EN_PHOTOGATE.getVal(), false, t -> t >= 0.2 && t < 0.5 ? 4000 : 100);
        connectUsb();
        ExperimentSharedPreferences setup = setup(3, EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        setup.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal());

        // Timing runs go out through `sendTimingTriggerRun` rather than `run()`, but the run
        // folder must still be prepared first.
        MiLABXDataHandler.AppData.handleExperimentStart(AppUtils.EnumAppState.QS_NORMAL_MODE);
        loggerEvents.sendTimingTriggerRun();

        SensorData data = runningFolder().getBranchAtIndex(0).getData();
        assertTrue(Pump.until(() -> data.size() > 0, 10000));
        assertTrue(events.timingAcked);
        assertEquals(0.3f, data.getYAt(0), 0.06f);
        // Stops the timing run once its first result has been checked.
        loggerEvents.sendStopCmd();
    }
}
