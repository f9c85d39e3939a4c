package com.talvatra.lab_mate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.standin.Pump;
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
        
        Application app = ApplicationProvider.getApplicationContext();
        StandInUsb usb = new StandInUsb();
        StandInLogger logger = new StandInLogger(usb.link()).firmware(5, 117).battery(77, false)
                .sensor(1, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), false, t -> 2000);
        usb.attach(app, logger, "LabmateIIN");
        LabmatesHandler h = LabmatesHandler.createInstance(app);
        AtomicReference<CDeviceStatus> ok = new AtomicReference<>();
        java.util.concurrent.atomic.AtomicInteger samples = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicBoolean fwDone = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean ended = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.List<Float> values = new java.util.concurrent.CopyOnWriteArrayList<>();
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
            public void ConnectionEvents_firmwareUpgradeStarted(int n) { System.out.println("CE FW STARTED " + n); }
            public void ConnectionEvents_firmwareUpgradeProgress(int n) { System.out.println("CE FW PROGRESS " + n); }
            public void ConnectionEvents_firmwareUpgradeEnded(boolean ok) { System.out.println("CE FW ENDED " + ok); fwDone.set(true); }
        };
        MinimalLabmateLoggerProtocolEvents le = new MinimalLabmateLoggerProtocolEvents() {
            public void onHandShakeArrived(CDeviceHandShake s) { System.out.println("HANDSHAKE " + s.getFirmWareVersion()); }
            public void onStatusArrived(CDeviceStatus s) { System.out.println("STATUS " + s.getConnectedSensorList().size()); }
            public void onComFailed(EnumCommFailedReason r) { System.out.println("COMFAILED " + r); }
            public void OnFirmwareUpdateStarted(int n) { System.out.println("FW STARTED " + n); }
            public void OnFirmwareUpdateProgress(int n) { System.out.println("FW PROGRESS " + n); }
            public void OnFirmwareUpdateFinished(boolean ok) { System.out.println("FW FINISHED " + ok); fwDone.set(true); }
            public void onEnterDfuModeAcked() { System.out.println("DFU ACK"); }
            public void onRunStarted() { System.out.println("RUNSTARTED"); }
            public void onRunEnded() { System.out.println("RUNENDED"); ended.set(true); }
            public void onDataPacketArrived(ArrayList<float[]> blocks, int n) { samples.addAndGet(n); if (values.size() < 3) values.add(blocks.get(0)[0]); }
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
        CommandParameters_run.CommandParameters_run_builder b = new CommandParameters_run.CommandParameters_run_builder(false, false);
        b.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, 100, 200);
        b.addSensor(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 1, EnumSensorType.analog, 0, new ArrayList<>(java.util.Arrays.asList((short) 0)), true);
        b.build();
        System.out.println("run: " + h.sendRunCmd(b, false, false));
        Pump.until(() -> ended.get(), 15000);
        System.out.println("samples " + samples.get() + " values " + values);
        h.updateFWVersion();
        Pump.until(() -> fwDone.get(), 30000);
        Pump.forMillis(3000);
        System.out.println("dfu written " + logger.getDfuBootloader().getBytesWritten() + " manifest " + logger.getDfuBootloader().getManifestations() + " dfu mode " + logger.isInDfuMode());
        System.out.println("commands " + logger.getReceivedCommands());
    }
}
