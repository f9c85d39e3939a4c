package com.talvatra.lab_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvatra.standin.Pump;

import org.junit.Test;

public class SettingsJobsTest extends LoggerJobTest {

    @Test
    public void aSensorsRangeAndIdAreSetOnTheLogger() {
        usbLogger()
                .sensor(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V.getVal(), false, t -> 2048).ranges(2, 256, 257, 258)
                .sensor(3, EnumSensors.EN_DT_HUMIDITY.getVal(), false, t -> 1000);
        connectUsb();

        assertTrue(handler.sendSetRange(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V));
        assertTrue(Pump.until(() -> events.rangeAcked, 10000));
        events.rangeAcked = false;
        assertTrue(handler.sendSetIdCmd(3, EnumSensors.EN_DT_HUMIDITY, EnumSensors.EN_DT_SOIL_MOISTURE_200_CB));
        assertTrue(Pump.until(() -> events.rangeAcked, 10000));

        // the next status shows the sensors as the logger now reports them
        assertTrue(Pump.until(() -> connectedSensor(EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V) != null
                && connectedSensor(EnumSensors.EN_DT_SOIL_MOISTURE_200_CB) != null, 10000));
        assertEquals(2, connectedSensor(EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V).getChannelNumber());
        assertEquals(3, connectedSensor(EnumSensors.EN_DT_SOIL_MOISTURE_200_CB).getChannelNumber());
    }

    @Test
    public void factoryAndOffsetCalibrationsAreKeptByTheLogger() {
        usbLogger().sensor(1, EnumSensors.EN_FORCE_PLUS_MINUS_10N.getVal(), false, t -> 2048);
        connectUsb();

        // one-point: the logger keeps the raw distance between the reading at 0.25 N and the known 0 N
        handler.sendFactoryCalibrationCmd(EnumSensors.EN_FORCE_PLUS_MINUS_10N, 1, 0, 0f, 0.25f, 0f, 0f, 0, 0);
        assertTrue(Pump.until(() -> events.calibrationAcked, 10000));
        int offset = logger.getOffsetByte(1);
        assertNotEquals(0, offset);
        assertTrue(Pump.until(() -> connectedSensor(EnumSensors.EN_FORCE_PLUS_MINUS_10N).getCalibrationOffset() == offset, 10000));

        events.calibrationAcked = false;
        handler.sendOffsetCalibrationCmd(EnumSensors.EN_FORCE_PLUS_MINUS_10N, 1, 0, -5, 0, 0);
        assertTrue(Pump.until(() -> events.calibrationAcked, 10000));
        // a negative offset goes as its size with the top bits 11
        assertEquals(0xC0, logger.getGainByte(1));
        assertEquals(5, logger.getOffsetByte(1));
        assertNotNull(events.status);
    }
}
