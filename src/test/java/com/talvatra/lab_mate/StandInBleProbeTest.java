package com.talvatra.lab_mate;

import static org.junit.Assert.*;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.standin.Pump;
import com.talvatra.standin.StandInBle;
import com.talvatra.standin.StandInLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInBleProbeTest {
    @Test
    public void connectBle() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = ApplicationProvider.getApplicationContext();
        StandInBle ble = new StandInBle("LMII-0042", "00:11:22:33:44:55");
        StandInLogger logger = new StandInLogger(ble.link()).firmware(5, 117).battery(66, true)
                .sensor(2, EnumSensors.EN_LIGHT_600_LUX.getVal(), false, t -> 1000);
        ble.powerOn(app, logger);
        LabmatesHandler h = LabmatesHandler.createInstance(app);
        AtomicReference<CDeviceStatus> ok = new AtomicReference<>();
        AtomicReference<ArrayList<String>> found = new AtomicReference<>();
        MinimalConnectionEvents ce = new MinimalConnectionEvents() {
            public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason r) { System.out.println("INITFAILED " + r); }
            public void ConnectionEvents_ConnectionInitOk(CDeviceStatus p) { System.out.println("INITOK " + p); if (p != null) ok.set(p); }
            public void ConnectionEvents_DeviceOnDfuMode(android.hardware.usb.UsbDeviceConnection c) {}
            public void onBluetoothDeviceConnectionFinished(String a, boolean b) { System.out.println("BT " + b); }
            public void onBleDeviceDisconnected(String m) { System.out.println("BLE DISC " + m); }
            public void onBleDeviceConnected(String m) { System.out.println("BLE CONNECTED " + m); }
            public void onBleDeviceFailedToConnect(int r) { System.out.println("BLE FAILED " + r); }
            public void onBleDevicesDiscovered(ArrayList<String> d, boolean f) { System.out.println("FOUND " + d); if (!d.isEmpty()) found.set(d); }
            public void onLoggerDisconnected(int id) {}
        };
        MinimalLabmateLoggerProtocolEvents le = new MinimalLabmateLoggerProtocolEvents() {
            public void onHandShakeArrived(CDeviceHandShake s) { System.out.println("HANDSHAKE " + s.getFirmWareVersion()); }
            public void onStatusArrived(CDeviceStatus s) { System.out.println("STATUS " + s.getConnectedSensorList().size()); }
            public void onComFailed(EnumCommFailedReason r) { System.out.println("COMFAILED " + r); }
            public void onCalibrationProgressUpdate(float p) {}
            public void onOfflineRunEnded() {}
            public void onOfflineRunSent() {}
            public void onBatteryStatusArrived(DeviceBattery b) {}
        };
        h.connect(ce, le, true);
        Pump.untilNoThread("Thread_initReconnectToLabmate", 5000);
        h.startBleDevicesScan();
        assertTrue(Pump.until(() -> found.get() != null, 12000));
        h.stopBleDevicesScan();
        h.connectToBleDevice(found.get().get(0));
        assertTrue(Pump.until(() -> ok.get() != null, 15000));
        System.out.println("commands " + logger.getReceivedCommands());
        System.out.println("sensors " + h.getConnectedSensorList().size() + " battery " + h.getEinsteinLabmateLoggerBatteryLevel() + " charging " + h.isEinsteinLabmateLoggerChargerConnected());
    }
}
