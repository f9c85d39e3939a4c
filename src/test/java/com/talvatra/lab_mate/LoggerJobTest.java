package com.talvatra.lab_mate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.standin.Pump;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;
import com.talvatra.standin.StandInBle;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInUsb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Connects LabmatesHandler to the stand-in logger the way the app does: the listeners are given
 * with connect(), the automatic attempt ends, then the USB or BLE connection is asked for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public abstract class LoggerJobTest {

    protected final Application app = ApplicationProvider.getApplicationContext();
    protected final LoggerEventsRecorder events = new LoggerEventsRecorder();
    protected LabmatesHandler handler;
    protected StandInLogger logger;
    private StandInUsb usb;
    private StandInBle ble;

    /** A logger with firmware 5.117 on USB, configured by the test before it is plugged in. */
    protected StandInLogger usbLogger() {
        usb = new StandInUsb();
        logger = new StandInLogger(usb.link()).firmware(5, 117);
        return logger;
    }

    protected StandInLogger bleLogger(String name) {
        ble = new StandInBle(name, "00:11:22:33:44:55");
        logger = new StandInLogger(ble.link()).firmware(5, 117);
        return logger;
    }

    /** Plugs the USB logger in and connects; returns when the first status has arrived. */
    protected CDeviceStatus connectUsb() {
        plugInUsbAndConnect();
        assertTrue("no status from the logger", Pump.until(() -> events.connection.initOk != null, 15000));
        return events.connection.initOk;
    }

    /** Plugs the USB logger in and asks for the connection, without waiting for it. */
    protected void plugInUsbAndConnect() {
        usb.attach(app, logger, "LabmateIIN");
        startHandler(false);
        assertTrue(handler.connectToLabMateUSB(false));
    }

    protected void startHandler(boolean bleSupported) {
        handler = LabmatesHandler.createInstance(app);
        Pump.until(() -> CSensorsInfo.getSensorInfo(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C) != null, 10000);
        handler.connect(events.connection, events, bleSupported);
        // the automatic attempt (classic Bluetooth to a paired logger) finds none
        Pump.untilNoThread("Thread_initReconnectToLabmate", 10000);
    }

    protected void powerOnBle() {
        ble.powerOn(app, logger);
    }

    /** Switches the BLE logger on, finds it with a scan and connects; returns at the first status. */
    protected CDeviceStatus connectBle(String name) {
        powerOnBle();
        startHandler(true);
        handler.startBleDevicesScan();
        assertTrue("logger not found", Pump.until(() -> events.connection.bleDevices != null, 15000));
        handler.stopBleDevicesScan();
        handler.connectToBleDevice(name);
        assertTrue("no status over BLE", Pump.until(() -> events.connection.initOk != null, 15000));
        return events.connection.initOk;
    }

    protected static ArrayList<Short> view0() {
        return new ArrayList<>(Arrays.asList((short) 0));
    }

    protected CommandParameters_run.CommandParameters_run_builder run(int perSecond, int samples, EnumSensors sensor, int channel,
                                                                       EnumSensorType type) {
        CommandParameters_run.CommandParameters_run_builder b = new CommandParameters_run.CommandParameters_run_builder(false, false);
        b.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, perSecond, samples);
        b.addSensor(sensor, channel, type, 0, view0(), true);
        b.build();
        return b;
    }

    protected ConnectedSensorParameters connectedSensor(EnumSensors id) {
        for (ConnectedSensorParameters p : handler.getConnectedSensorList()) {
            if (p.getUserSensorId() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * Each test starts as a new app process would: no device layer yet, and the tablet's own
     * sensors listed afresh from the features and permissions the test sets.
     */
    @Before
    public void freshDeviceLayer() throws Exception {
        if (LabmatesHandler.getInstance() != null) {
            LabmatesHandler.release();
        }
        Field internal = InternalDeviceStatus.class.getDeclaredField("mInstance");
        internal.setAccessible(true);
        internal.set(null, null);
    }

    @After
    public void unplug() {
        if (handler != null) {
            LabmatesHandler.release();
        }
        if (usb != null) {
            usb.detach();
        }
        if (ble != null) {
            ble.powerOff();
        }
    }
}
