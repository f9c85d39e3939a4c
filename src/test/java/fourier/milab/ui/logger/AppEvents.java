/*
 * Test listener that registers with a LoggerEventHandler, and with the shared
 * DownloadLoggerHandler, as the app's screens do, and records what the callbacks deliver. Values
 * and flags are kept in volatile fields and lists in CopyOnWriteArrayLists, so a test thread can
 * poll what callbacks on other threads wrote. listenTo has to be called before the events to be
 * observed are raised. Some callbacks only set a flag and some discard their arguments.
 */
package fourier.milab.ui.logger;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.DeviceBattery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to LoggerEventHandler as the app's screens do (connection, run, settings, calibration,
 * firmware and download events) and keeps what arrives.
 */
class AppEvents implements LoggerEventHandler.onConnectionInitOk_Listener, LoggerEventHandler.onHandShakeArrived_Listener,
        LoggerEventHandler.onBleDevicesDiscovered_Listener, LoggerEventHandler.onBleDeviceConnected_Listener,
        LoggerEventHandler.onBatteryStatusArrived_Listener, LoggerEventHandler.onRunStarted_Listener,
        LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onStopAck_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener, LoggerEventHandler.onOfflineRunEnded_Listener,
        LoggerEventHandler.onSetSensorRangeArrived_Listener, LoggerEventHandler.onSetFactoryCalibration_Listener,
        LoggerEventHandler.onCalibrationProgressUpdate_Listener, LoggerEventHandler.onTimingRunAcked_Listener,
        LoggerEventHandler.onTimingPacketArrived_Listener, LoggerEventHandler.onFirmwareUpdateStarted_Listener,
        LoggerEventHandler.onFirmwareUpdateProgress_Listener, LoggerEventHandler.onFirmwareUpdateFinished_Listener,
        LoggerEventHandler.onFirmwareUpdateError_Listener, LoggerEventHandler.onSensorDidSelected_Listener,
        LoggerEventHandler.onContinuousCalibrationEndedListener, DownloadLoggerHandler.DownloadLogger_listener {

    /**
     * Communication events passed to registerCommunicationListener; the callbacks for each are
     * implemented below.
     */
    private static final LoggerEventHandler.LoggerEvent[] LOGGER_EVENTS = {
            LoggerEventHandler.LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_BATTERY_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_OFFLINE_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SET_CALIBRATION_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_ERROR_EVENT,
    };
    /**
     * Connection events: init, BLE discovery and BLE connection.
     */
    private static final LoggerEventHandler.ConnectionEvent[] CONNECTION_EVENTS = {
            LoggerEventHandler.ConnectionEvent.CONNECTION_INIT_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_DISCOVERED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTED_EVENT,
    };

    volatile CDeviceStatus initOk;
    volatile CDeviceHandShake handShake;
    volatile ArrayList<String> bleDevices;
    volatile String bleConnected;
    volatile DeviceBattery battery;
    /**
     * Each flag starts false and only ever becomes true, so it shows that its event arrived at
     * least once.
     */
    volatile boolean runStarted, runEnded, stopAcked, rangeAcked, calibrationAcked, timingAcked, downloadEnded;
    /**
     * Stays null until an offset arrives, which tells "no offset yet" apart from an offset of 0.
     */
    volatile Integer calibrationOffset;
    /**
     * Null until the firmware update finishes or fails; an error records false.
     */
    volatile Boolean firmwareFinished;
    /**
     * firmwareParts stays -1 until an update starts; packets counts data-packet callbacks.
     */
    volatile int firmwareParts = -1, packets;
    final List<Integer> firmwareProgress = new CopyOnWriteArrayList<>();
    final List<String> selected = new CopyOnWriteArrayList<>();

    /**
     * Registers this object for communication, connection, sensor-selection and
     * continuous-calibration events, and with the shared download handler.
     */
    void listenTo(LoggerEventHandler handler) {
        handler.registerCommunicationListener(this, LOGGER_EVENTS);
        handler.registerConnectionListener(this, CONNECTION_EVENTS);
        handler.registerUserInteractionListener(this, new LoggerEventHandler.LoggerUserEvent[]{
                LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED});
        handler.registerContinuousCalibrationListener(this);
        DownloadLoggerHandler.sharedInstance().registerDownloadLoggerListener(this);
    }

    /**
     * A null status is ignored, so an earlier status is not overwritten.
     */
    @Override public void ConnectionEvents_ConnectionInitOk(CDeviceStatus status) { if (status != null) initOk = status; }
    @Override public void onHandShakeArrived(CDeviceHandShake shake) { handShake = shake; }
    /**
     * Empty discovery results are ignored, keeping the last non-empty list.
     */
    @Override public void onBleDevicesDiscovered(ArrayList<String> names, boolean finished) { if (!names.isEmpty()) bleDevices = names; }
    @Override public void onBleDeviceConnected(String name) { bleConnected = name; }
    @Override public void onBatteryStatusArrived(DeviceBattery b) { battery = b; }
    @Override public void onRunStarted() { runStarted = true; }
    @Override public void onRunEnded() { runEnded = true; }
    @Override public void onStopAck() { stopAcked = true; }
    /**
     * Only counts packets; the samples themselves are not kept.
     */
    @Override public void onDataPacketArrived(ArrayList<float[]> samples, int count) { packets++; }
    @Override public void onOfflineRunEnded() { }
    @Override public void onSetSensorRangeArrived() { rangeAcked = true; }
    @Override public void onSetCalibrationAck() { calibrationAcked = true; }
    @Override public void onCalibrationProgressUpdate(float percentage) { }
    @Override public void onCalibrationOffsetReceived(int offset) { calibrationOffset = offset; }
    @Override public void onTimingRunAcked() { timingAcked = true; }
    @Override public void onTimingPacketArrived(com.talvatra.lab_mate.CTimingInfo info) { }
    @Override public void onFirmwareUpdateStarted(int parts) { firmwareParts = parts; }
    @Override public void onFirmwareUpdateProgress(int part) { firmwareProgress.add(part); }
    @Override public void onFirmwareUpdateFinished(boolean ok) { firmwareFinished = ok; }
    /**
     * The error is recorded as a failed finish; whether it was unknown is not kept.
     */
    @Override public void onFirmwareUpdateError(boolean unknown) { firmwareFinished = false; }
    @Override public void onSensorDidSelected(ConnectedSensorParameters sensor, int channel, int measurement, int view, boolean isSelected) {
        // Recorded as user sensor id, channel and selection joined by "#": a sensor on channel 2
        // that was selected gives "<id>#2#true".
        selected.add(sensor.getUserSensorId() + "#" + channel + "#" + isSelected);
    }
    @Override public void updateDownloadLoggerProgress(int soFar, int total) { }
    @Override public void onDownloadLoggerPacketsArrived(ArrayList<float[]> samples, int count) { }
    @Override public void onDownloadLoggerStart() { }
    /**
     * Only the end of a download is recorded; progress, packets and start are ignored.
     */
    @Override public void onDownloadLoggerEnd() { downloadEnded = true; }
}
