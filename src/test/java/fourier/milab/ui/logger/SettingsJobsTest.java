/*
 * Drives a USB logger through the sensor settings jobs: switching a range, writing a sensor id, a
 * one-point factory calibration and a CO2 continuous calibration. Each test declares its channels
 * on usbLogger() before connectUsb(), sends one command through loggerEvents, pumps until the
 * events flag the logger's acknowledgement, and then polls connectedSensor until the next status
 * reports the change. An acknowledgement can arrive before that status, so every check after a
 * command waits instead of reading at once.
 */
package fourier.milab.ui.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;

import org.junit.Test;

public class SettingsJobsTest extends LoggerJobTest {

    private static final EnumSensors FORCE_10N = EnumSensors.EN_FORCE_PLUS_MINUS_10N;

    @Test
    public void aSensorsRangeAndIdAreSetOnTheLogger() {
        // Channel 2 gets a list of ranges it can switch between, so the set-range command has a
        // target. Each lambda gives its channel a constant raw reading.
        usbLogger()
                .sensor(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V.getVal(), false, t -> 2048).ranges(2, 256, 257, 258)
                .sensor(3, EnumSensors.EN_DT_HUMIDITY.getVal(), false, t -> 1000);
        connectUsb();

        // the sensor settings screen: a range from the list, then an id burnt into a sensor
        loggerEvents.sendSetRangeCmd(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V);
        assertTrue(Pump.until(() -> events.rangeAcked, 10000));
        // The flag stays set after the first acknowledgement and is not cleared by this class's
        // code. Without this reset, the wait for the id command would pass at once. The id command
        // is acknowledged through the same rangeAcked flag.
        events.rangeAcked = false;
        loggerEvents.sendSetIdCmd(3, EnumSensors.EN_DT_SOIL_MOISTURE_200_CB, null);
        assertTrue(Pump.until(() -> events.rangeAcked, 10000));

        // the next status shows the sensors as the logger now reports them
        assertTrue(Pump.until(() -> connectedSensor(EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V) != null
                && connectedSensor(EnumSensors.EN_DT_SOIL_MOISTURE_200_CB) != null, 10000));
        // The channel numbers show that each new id landed on the channel its command named, not
        // merely that sensors with those ids exist somewhere.
        assertEquals(2, connectedSensor(EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V).getChannelNumber());
        assertEquals(3, connectedSensor(EnumSensors.EN_DT_SOIL_MOISTURE_200_CB).getChannelNumber());
    }

    @Test
    public void factoryCalibrationOffsetsOfEitherSignAreKeptByTheLogger() {
        usbLogger().sensor(1, FORCE_10N.getVal(), false, t -> 2048);
        connectUsb();

        // one-point: the logger keeps the raw distance between the reading and the known value
        loggerEvents.sendFactoryCalibrationCmd(FORCE_10N, 1, 0, 0f, 0.25f, 0f, 0f, 0, 0);
        assertTrue(Pump.until(() -> events.calibrationAcked, 10000));
        // Polls for a positive offset rather than reading it right after the acknowledgement,
        // since the status carrying the new offset can come later.
        assertTrue(Pump.until(() -> connectedSensor(FORCE_10N).getCalibrationOffset() > 0, 10000));
        int offset = connectedSensor(FORCE_10N).getCalibrationOffset();

        events.calibrationAcked = false;
        // The same command as before with the two 0.25f and 0f arguments swapped. The logger must
        // keep an offset of the same size with the opposite sign.
        loggerEvents.sendFactoryCalibrationCmd(FORCE_10N, 1, 0, 0.25f, 0f, 0f, 0f, 0, 0);
        assertTrue(Pump.until(() -> events.calibrationAcked, 10000));
        assertTrue(Pump.until(() -> connectedSensor(FORCE_10N).getCalibrationOffset() < 0, 10000));
        assertEquals(-offset, connectedSensor(FORCE_10N).getCalibrationOffset());
    }

    @Test
    public void aCo2SensorsOffsetIsCalibratedTo420Ppm() {
        // the sensor reads 399.5 ppm; its 3-minute calibration run passes in 9 s on the logger's clock
        // (4501 packets, which a loaded machine takes longer to pass on)
        usbLogger().fastForward(20).sensor(1, EnumSensors.EN_CO2_NDIR.getVal(), false, t -> 991);
        connectUsb();

        loggerEvents.sendContinuousCalibration(EnumSensors.EN_CO2_NDIR, 1, 0, 0, 0);

        // A wider timeout than the other waits, because thousands of packets must be passed before
        // the run ends.
        assertTrue("calibration did not end", Pump.until(() -> events.calibrationAcked, 60000));
        // the logger keeps the offset that brings the reading to 420 ppm
        assertTrue(Pump.until(() -> connectedSensor(EnumSensors.EN_CO2_NDIR).getCalibrationOffset() == 20, 10000));
    }
}
