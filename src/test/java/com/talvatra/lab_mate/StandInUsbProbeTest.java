package com.talvatra.lab_mate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInUsb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public class StandInUsbProbeTest {
    @Test
    public void connectUsb() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = ApplicationProvider.getApplicationContext();
        StandInUsb usb = new StandInUsb();
        StandInLogger logger = new StandInLogger(usb.link()).firmware(5, 117).battery(77, false)
                .sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        usb.attach(app, logger, "LabmateIIN");
        LabmatesHandler h = LabmatesHandler.createInstance(app);
        AtomicReference<CDeviceStatus> ok = new AtomicReference<>();
        java.util.concurrent.atomic.AtomicInteger inits = new java.util.concurrent.atomic.AtomicInteger();
        MinimalConnectionEvents ce = new MinimalConnectionEvents() {
            public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason r) { System.out.println("INITFAILED " + r); inits.incrementAndGet(); }
            public void ConnectionEvents_ConnectionInitOk(CDeviceStatus p) { System.out.println("INITOK " + p); inits.incrementAndGet(); if (p != null) ok.set(p); }
            public void ConnectionEvents_DeviceOnDfuMode(android.hardware.usb.UsbDeviceConnection c) {}
            public void onBluetoothDeviceConnectionFinished(String a, boolean b) { System.out.println("BT " + b); }
            public void onBleDeviceDisconnected(String m) {}
            public void onBleDeviceConnected(String m) {}
            public void onBleDeviceFailedToConnect(int r) {}
            public void onBleDevicesDiscovered(ArrayList<String> d, boolean f) {}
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
        h.connect(ce, le, false);
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("Thread_initReconnectToLabmate"))) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); }
        System.out.println("USB connect: " + h.connectToLabMateUSB(false));
        long deadline = System.currentTimeMillis() + 15000;
        while (ok.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        System.out.println("commands " + logger.getReceivedCommands());
        assertNotNull(ok.get());
        System.out.println("sensors " + h.getConnectedSensorList().size() + " battery " + h.getEinsteinLabmateLoggerBatteryLevel());
    }
}
