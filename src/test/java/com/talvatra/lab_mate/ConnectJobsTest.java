package com.talvatra.lab_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvatra.standin.Pump;

import org.junit.Test;

public class ConnectJobsTest extends LoggerJobTest {

    @Test
    public void connectsOverUsbAndListsTheLoggersSensorsAndBattery() {
        usbLogger().serial(4321).battery(77, false)
                .sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000)
                .sensor(3, EnumSensors.EN_LIGHT_600_LUX.getVal(), false, t -> 1000);

        CDeviceStatus status = connectUsb();

        assertEquals("5.117", events.handShake.getFirmWareVersion());
        assertEquals(4321, events.handShake.getSerialNumber());
        assertEquals(2, status.getConnectedSensorList().size());
        assertEquals(1, connectedSensor(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C).getChannelNumber());
        assertEquals(3, connectedSensor(EnumSensors.EN_LIGHT_600_LUX).getChannelNumber());
        assertEquals(EnumBatteryLevel.eBatteryLevelHigh, handler.getEinsteinLabmateLoggerBatteryLevel());
        assertEquals(EnumConnectionType.eConnectedWithUsb, handler.getConnectionType());
    }

    @Test
    public void findsAndConnectsABleLogger() {
        bleLogger("LMII-0042").battery(30, true)
                .sensor(2, EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V.getVal(), false, t -> 2048);
        powerOnBle();
        startHandler(true);

        handler.startBleDevicesScan();
        assertTrue("logger not found", Pump.until(() -> events.connection.bleDevices != null, 15000));
        handler.stopBleDevicesScan();
        assertEquals("LMII-0042", events.connection.bleDevices.get(0));

        handler.connectToBleDevice("LMII-0042");
        assertTrue("no status over BLE", Pump.until(() -> events.connection.initOk != null, 15000));
        assertEquals("LMII-0042", events.connection.bleConnected);
        assertEquals(EnumConnectionType.eConnectedWithBle, handler.getConnectionType());
        assertNotNull(connectedSensor(EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V));
        assertTrue(handler.isEinsteinLabmateLoggerChargerConnected());
    }

    @Test
    public void aStatusNamingAnUnknownSensorGivesNoStatus() {
        usbLogger().sensor(1, 0x7777, false, t -> 0);
        plugInUsbAndConnect();

        assertTrue(Pump.until(() -> events.handShake != null, 10000));
        // the status timer keeps asking, and no status reaches the app
        assertTrue(Pump.until(() -> logger.getReceivedCommands().stream().filter("04"::equals).count() >= 2, 10000));
        assertEquals(null, events.status);
        assertEquals(null, events.connection.initOk);
    }
}
