package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test listener on both of the device layer's callback interfaces; keeps what arrives.
 */
class LoggerEventsRecorder extends MinimalLabmateLoggerProtocolEvents {

    final ConnectionEvents connection = new ConnectionEvents();

    volatile CDeviceHandShake handShake;
    volatile CDeviceStatus status;
    volatile boolean runStarted, runEnded, stopAcked, rangeAcked, calibrationAcked, timingAcked, downloadEnded;
    volatile ExperimentDownloadHeader downloadHeader;
    volatile DeviceBattery battery;
    volatile Boolean firmwareFinished;
    volatile int firmwareParts = -1;
    final List<Integer> firmwareProgress = new CopyOnWriteArrayList<>();
    final List<EnumCommFailedReason> comFailures = new CopyOnWriteArrayList<>();
    final List<CTimingInfo> timings = new CopyOnWriteArrayList<>();
    /** Per data packet: the first data block (one value per sample). */
    final List<float[]> packets = new CopyOnWriteArrayList<>();
    final AtomicInteger samples = new AtomicInteger();
    /** Per data packet: copies of all its data blocks. */
    final List<List<float[]>> allBlocks = new CopyOnWriteArrayList<>();

    List<Float> firstBlockValues() {
        List<Float> values = new ArrayList<>();
        for (float[] p : packets) {
            for (float v : p) {
                values.add(v);
            }
        }
        return values;
    }

    @Override public void onHandShakeArrived(CDeviceHandShake s) { handShake = s; }
    @Override public void onStatusArrived(CDeviceStatus s) { status = s; }
    @Override public void onComFailed(EnumCommFailedReason r) { comFailures.add(r); }
    @Override public void onRunStarted() { runStarted = true; }
    @Override public void onRunEnded() { runEnded = true; }
    @Override public void onStopAck() { stopAcked = true; }
    @Override public void onSetSensorRangeArrived() { rangeAcked = true; }
    @Override public void onSetCalibrationAck() { calibrationAcked = true; }
    @Override public void onTimingRunAcked() { timingAcked = true; }
    @Override public void onTimingPacketArrived(CTimingInfo info) { timings.add(info); }
    @Override public void onDownloadHeaderArrived(ExperimentDownloadHeader h) { downloadHeader = h; }
    @Override public void onDownloadEnded() { downloadEnded = true; }
    @Override public void OnFirmwareUpdateStarted(int parts) { firmwareParts = parts; }
    @Override public void OnFirmwareUpdateProgress(int part) { firmwareProgress.add(part); }
    @Override public void OnFirmwareUpdateFinished(boolean ok) { firmwareFinished = ok; }
    @Override public void onBatteryStatusArrived(DeviceBattery b) { battery = b; }
    @Override public void onCalibrationProgressUpdate(float progress) { }
    @Override public void onOfflineRunEnded() { }
    @Override public void onOfflineRunSent() { }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> dataBlocks, int samplesInPacket) {
        // the buffers are reused once this returns
        packets.add(java.util.Arrays.copyOf(dataBlocks.get(0), samplesInPacket));
        List<float[]> copies = new ArrayList<>();
        for (float[] block : dataBlocks) {
            copies.add(java.util.Arrays.copyOf(block, samplesInPacket));
        }
        allBlocks.add(copies);
        samples.addAndGet(samplesInPacket);
    }

    static class ConnectionEvents extends MinimalConnectionEvents {
        volatile CDeviceStatus initOk;
        volatile EnumCommFailedReason initFailed;
        volatile ArrayList<String> bleDevices;
        volatile String bleConnected;

        @Override public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason r) { initFailed = r; }
        @Override public void ConnectionEvents_ConnectionInitOk(CDeviceStatus s) { if (s != null) initOk = s; }
        @Override public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection c) { }
        @Override public void onBluetoothDeviceConnectionFinished(String a, boolean ok) { }
        @Override public void onBleDeviceDisconnected(String name) { }
        @Override public void onBleDeviceConnected(String name) { bleConnected = name; }
        @Override public void onBleDeviceFailedToConnect(int reason) { }
        @Override public void onBleDevicesDiscovered(ArrayList<String> names, boolean finished) { if (!names.isEmpty()) bleDevices = names; }
        @Override public void onLoggerDisconnected(int id) { }
    }
}
