/*
 * Records the handshake, latest status, every communication failure and a running sample count
 * from the protocol callbacks, plus the latest non-null init status from its nested connection
 * listener, so tests can poll them; every other callback does nothing.
 */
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

    /**
     * Passed as the connection listener while the outer object serves as the protocol listener.
     */
    final ConnectionEvents connection = new ConnectionEvents();

    /**
     * Volatile so a test polling these fields sees a value written by a callback on another
     * thread; each holds only the latest arrival.
     */
    volatile CDeviceHandShake handShake;
    volatile CDeviceStatus status;
    /**
     * Copy-on-write so contains can scan the list while callbacks add to it; it keeps every
     * failure in order, repeats included.
     */
    final List<EnumCommFailedReason> comFailures = new CopyOnWriteArrayList<>();
    /**
     * Sums samplesInPacket over all packets, e.g. packets of 2 and 5 samples give 7.
     */
    final AtomicInteger samples = new AtomicInteger();

    @Override public void onHandShakeArrived(CDeviceHandShake s) { handShake = s; }
    @Override public void onStatusArrived(CDeviceStatus s) { status = s; }
    @Override public void onComFailed(EnumCommFailedReason r) { comFailures.add(r); }
    @Override public void onDataPacketArrived(ArrayList<float[]> dataBlocks, int samplesInPacket) { samples.addAndGet(samplesInPacket); }
    @Override public void onRunStarted() { }
    @Override public void onRunEnded() { }
    @Override public void onStopAck() { }
    @Override public void onSetSensorRangeArrived() { }
    @Override public void onSetCalibrationAck() { }
    @Override public void onTimingRunAcked() { }
    @Override public void onTimingPacketArrived(CTimingInfo info) { }
    @Override public void onDownloadHeaderArrived(ExperimentDownloadHeader h) { }
    @Override public void onDownloadEnded() { }
    @Override public void OnFirmwareUpdateStarted(int parts) { }
    @Override public void OnFirmwareUpdateProgress(int part) { }
    @Override public void OnFirmwareUpdateFinished(boolean ok) { }
    @Override public void onBatteryStatusArrived(DeviceBattery b) { }
    @Override public void onCalibrationProgressUpdate(float progress) { }
    @Override public void onOfflineRunEnded() { }
    @Override public void onOfflineRunSent() { }

    static class ConnectionEvents extends MinimalConnectionEvents {
        volatile CDeviceStatus initOk;

        @Override public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason r) { }
        /**
         * A null status is skipped, so it never clears an earlier one.
         */
        @Override public void ConnectionEvents_ConnectionInitOk(CDeviceStatus s) { if (s != null) initOk = s; }
        @Override public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection c) { }
        @Override public void onBluetoothDeviceConnectionFinished(String a, boolean ok) { }
        @Override public void onBleDeviceDisconnected(String name) { }
        @Override public void onBleDeviceConnected(String name) { }
        @Override public void onBleDeviceFailedToConnect(int reason) { }
        @Override public void onBleDevicesDiscovered(ArrayList<String> names, boolean finished) { }
        @Override public void onLoggerDisconnected(int id) { }
    }
}
