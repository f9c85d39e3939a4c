package fourier.milab.ui.logger;
import android.hardware.usb.UsbDeviceConnection;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.DeviceBattery;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumSensorResult;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumUSBConnectionType;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.TestLoggerIIResult;
import fourier.milab.ui.weather.model.WeatherStationModel;
import java.util.ArrayList;

/**
 * Manages communication between the application and the hardware.
 */
public final class LoggerEventHandler {

    /**
     * Starts as USB until a connect method changes it. Each connect method sets it only after the
     * SDK null check passes, so a connect attempt that bails out leaves the previous value in
     * place.
     */
    private EnumConnectionType lastRequestedConnectionType = EnumConnectionType.eConnectedWithUsb;

    /**
     * Pure callback interface that listeners
     * need to implement
     */
    public interface Listener {
    }


    /**
     * The enumeration that holds the events
     * that this class handles.
     */
    public enum ConnectionEvent {
        CONNECTION_INIT_EVENT("CONNECTION_INIT_EVENT"),
        CONNECTION_BLE_DEVICE_DISCOVERED_EVENT("CONNECTION_BLE_DEVICE_DISCOVERED_EVENT"),
        CONNECTION_BLE_DEVICE_CONNECTED_EVENT("CONNECTION_BLE_DEVICE_CONNECTED_EVENT"),
        CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT("CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT"),
        CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT("CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT"),
        CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT("CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT"),
        CONNECTION_CONNECTION_INIT_FAILD_EVENT("CONNECTION_CONNECTION_INIT_FAILD_EVENT"),
        CONNECTION_DEVICE_DFU_EVENT("CONNECTION_DEVICE_DFU_EVENT"),
        CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT("CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT("CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT("CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_END_EVENT("CONNECTION_FIRMWARE_UPDATE_END_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT("CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT"),
        CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT("CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT"),
        CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT("CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT"),
        CONNECTION_BOOTLOADER_UPDATE_END_EVENT("CONNECTION_BOOTLOADER_UPDATE_END_EVENT"),
        CONNECTION_LOGGER_DISCONNECTED("CONNECTION_LOGGER_DISCONNECTED")

        ;

        private final String value;

        /**
         * The text given here is what toString returns, so any code that matches events by their
         * string depends on these literals, including the FAILD spellings.
         */
        private ConnectionEvent(String s) {
            value = s;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
    /**
     * The connect methods reset mLastConnectionName on this broker, so it holds the session's
     * connection name across calls.
     */
    ConnectionBroker mConnectionBroker = new ConnectionBroker();

    /**
     * @return EnumUSBConnectionType - type of USB type
     */
    public EnumUSBConnectionType getUSBConnectionType() {
        // With no SDK instance, the no-connection type is returned instead of failing, so callers
        // can call this before the SDK exists.
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return EnumUSBConnectionType.en_usbNoConnectType;
        }

        return sdkInstance.getUSBConnectionType();
    }

    /**
     * connectToUsb - connect to the USB
     */
    public void connectToUsb() {
        // Defaults withSound to true.
        connectToUsb(true);
    }

    /**
     * connect to the USB
     *
     * @param withSound - flag forwarded to the SDK USB connection call
     */
    public void connectToUsb(boolean withSound) {
        // Without an SDK instance the call returns quietly, and none of the state below (reset
        // flag, connection name, weather model, requested type) is touched.
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }

        // Clears the SDK-wide reset flag before a new USB session. connectToBleDevice reads this
        // flag to decide whether to keep the weather station model, so a stale true here would
        // skip that invalidation on a later BLE connect.
        LabmatesHandler.gLoggerWasReseted = false;

        // The last connection name is blanked before the SDK call, so anything reading it during
        // the connect attempt sees no name from the previous session.
        mConnectionBroker.mLastConnectionName = "";

        // USB connects always invalidate the weather station model, whatever gLoggerWasReseted
        // was, so data cached from an earlier device is not reused.
        WeatherStationModel.sharedInstance().invalidate();

        // Recorded before connectToLabMateUSB runs, so callbacks raised during the connect can
        // already see which transport was asked for.
        lastRequestedConnectionType = EnumConnectionType.eConnectedWithUsb;

        sdkInstance.connectToLabMateUSB(withSound);
    }

    /**
     * connectToBluetoothDevice - connection to defined bluetooth device
     *
     * @param deviceName - device name
     */
    public void connectToBluetoothDevice(String deviceName) {
        // Returns before changing any state when no SDK instance is available, as in connectToUsb.
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }

        // Bluetooth connects reset the flag as well, but unlike the USB and BLE paths they leave
        // the weather station model as it is.
        LabmatesHandler.gLoggerWasReseted = false;

        mConnectionBroker.mLastConnectionName = "";

        lastRequestedConnectionType = EnumConnectionType.eConnectedWithBlueTooth;

        sdkInstance.connectToBluetoothDevice(deviceName);
    }

    /**
     * connectToBleDevice - connection to BLE bluetooth device
     *
     * @param deviceName - device name
     */
    public void connectToBleDevice(String deviceName) {
        // Returns before changing any state when no SDK instance is available.
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }

        mConnectionBroker.mLastConnectionName = "";

        // BLE is the only path that keeps gLoggerWasReseted as it finds it. When the flag is true,
        // the weather station model is not invalidated and its state survives the reconnect.
        if (!LabmatesHandler.gLoggerWasReseted) {
            WeatherStationModel.sharedInstance().invalidate();
        }

        // Set before the SDK call, as in the other connect methods, so the requested type is
        // already in place when connection events come back.
        lastRequestedConnectionType = EnumConnectionType.eConnectedWithBle;

        sdkInstance.connectToBleDevice(deviceName);
    }

    /**
     * isSensorWorkWithInternalCamera - indicates if sensor is working with internal camera
     *
     * @param sensor - EnumSensors - type of sensor
     * @return boolean - true if sensor working with internal camera
     */
    public boolean isSensorWorkWithInternalCamera(EnumSensors sensor) {
        // This is an exclusion list: any sensor other than the three internal sound, microphone
        // and heart-rate values returns true, including sensors that have nothing to do with a
        // camera. Null also returns true.
        return (sensor == EnumSensors.DEVICE_INTERNAL_SOUND || sensor == EnumSensors.DEVICE_INTERNAL_MICROPHONE ||
                sensor == EnumSensors.DEVICE_INTERNAL_HEART_RATE) ? false : true;
    }

    /**
     * getIsColorimeter - indicates if sensor is colorimeter sensor
     *
     * @param sensor - EnumSensors - type of sensor
     * @return boolean - true if sensor is colorimeter sensor
     */
    public boolean getIsColorimeter(EnumSensors sensor) {
        // Only the four colorimeter colour values count. Null and every other sensor return false.
        return (sensor == EnumSensors.EN_COLORIMETER_GREEN ||
                sensor == EnumSensors.EN_COLORIMETER_RED ||
                sensor == EnumSensors.EN_COLORIMETER_BLUE ||
                sensor == EnumSensors.EN_COLORIMETER_ORANGE);
    }

    /**
     * Starts as an empty list. The setter replaces the reference instead of copying, and the
     * getter returns the live list, so callers share and can change this handler's state.
     */
    private ArrayList<Integer> loadedExpFftBranches = new ArrayList<Integer>();

    /**
     * @return ArrayList<Integer> - loaded experiment FFT branches
     */
    public ArrayList<Integer> getLoadedExpFftBranches() {
        // The list itself is returned, not a copy. A caller that changes it changes what this
        // handler holds.
        return loadedExpFftBranches;
    }

    /**
     * clearLoadedExpFftBranches - clean the values of loaded experiment FFT branches
     */
    public void clearLoadedExpFftBranches() {
        // Clears whichever list is current, which may be a list a caller handed to
        // setLoadedExpFftBranches.
        loadedExpFftBranches.clear();
    }

    /**
     * @param fftBranches - loadedExpFftBranches loaded experiment FFT branches
     */
    public void setLoadedExpFftBranches(ArrayList<Integer> fftBranches) {
        // Keeps the caller's list by reference. Passing null makes getLoadedExpFftBranches return
        // null and makes clearLoadedExpFftBranches throw.
        loadedExpFftBranches = fftBranches;
    }

    /**
     * Starts as true and changes only through setIsFirstPacketArrived. This class never resets it
     * on connect.
     */
    private boolean isFirstPacketArrived = true;

    /**
     * updateLoggerWithHeader - update logger with header data
     *
     * @param header - header information
     */
    public void updateLoggerWithHeader(ExperimentDownloadHeader header) {

    }

    /**
     * @return boolean - true if the first packet arrived
     */
    public boolean getIsFirstPacketArrived() {
        return isFirstPacketArrived;
    }

    /**
     * @param isArrived - boolean true if first packet arrived
     */
    public void setIsFirstPacketArrived(boolean isArrived) {
        isFirstPacketArrived = isArrived;
    }


//    ########### CALIBRATION EVENTS ###############

    public interface onContinuousCalibrationEndedListener {
        /**
         * This interface does not extend Listener, unlike the other listener interfaces, so it is
         * not a Listener subtype.
         */
        void onCalibrationOffsetReceived(int offset);
    }

    public interface onBatteryStatusArrived_Listener extends Listener {
        void onBatteryStatusArrived(DeviceBattery deviceBattery);
    }


    public interface onCalibrationProgressUpdate_Listener extends Listener {
        void onCalibrationProgressUpdate(float percentage);
    }

    public interface onJumpFromBootToAppAck_Listener extends Listener {
        void onJumpFromBootToAppAck();
    }

    public interface onSensorDataReady_Listener extends Listener {
        void onSensorDataReady(EnumSensors sensor, int numerOfValues, EnumSensorResult decodedSensorValues);
    }

    public interface onDebugNotificationSignal_Listener extends Listener {
        void debugNotificationSignal(Object sender);
    }

    public interface onRunEnded_Listener extends Listener {
        void onRunEnded();
    }

    public interface onRunStarted_Listener extends Listener {
        void onRunStarted();
    }

    public interface onExperimentTransferEnded_Listener extends Listener {
        void onExperimentTransferEnded();
    }

    public interface onTimingPacketArrived_Listener extends Listener {
        void onTimingPacketArrived(CTimingInfo sender);
    }

    public interface onTimingRunAcked_Listener extends Listener {
        void onTimingRunAcked();
    }

    public interface onDfuModeConnected_Listener extends Listener {
        void onDfuModeConnected(UsbDeviceConnection conn);
    }

    public interface onStopAck_Listener extends Listener {
        void onStopAck();
    }

    public interface onTestLoggerIIEnded_Listener extends Listener {
        void onTestLoggerIIEnded(TestLoggerIIResult status);
    }

    public interface onBootUpdateStarted_Listener extends Listener {
        void onBootUpdateStarted(int updateId);
    }

    public interface onBootUpdateProgress_Listener extends Listener {
        void onBootUpdateProgress(int statusId);
    }

    public interface onBootUpdateFinished_Listener extends Listener {
        void onBootUpdateFinished(boolean success);
    }


    public interface onFirmwareUpdateStarted_Listener extends Listener {
        void onFirmwareUpdateStarted(int updateId);
    }

    public interface onFirmwareUpdateProgress_Listener extends Listener {
        void onFirmwareUpdateProgress(int statusId);
    }

    public interface onFirmwareUpdateFinished_Listener extends Listener {
        void onFirmwareUpdateFinished(boolean success);
    }


    public interface onFirmwareUpdateError_Listener extends Listener {
        void onFirmwareUpdateError(boolean unknownError);
    }

    public interface onOfflineRunStarted_Listener extends Listener {
        void onOfflineRunStarted();
    }

    public interface onOfflineRunEnded_Listener extends Listener {
        void onOfflineRunEnded();
    }

    public interface onHandShakeArrived_Listener extends Listener {
        void onHandShakeArrived(CDeviceHandShake cDeviceHandShake);
    }

    public interface onDownloadHeaderArrived_Listener extends Listener {
        void onDownloadHeaderArrived(ExperimentDownloadHeader downloadHeader);
    }

    public interface onSensorDidSelected_Listener extends Listener {
        /**
         * addSensereading is passed through exactly as spelled. Implementations have to keep this
         * five-argument order.
         */
        void onSensorDidSelected(ConnectedSensorParameters connectedSensor,
                                 int samplingRateIndex,
                                 int gainFactorIndex,
                                 int averageIndex, boolean addSensereading);
    }

    public interface onSetSensorRangeArrived_Listener extends Listener {
        void onSetSensorRangeArrived();
    }

    public interface onStatusArrived_Listener extends Listener {
        void onStatusArrived(CDeviceStatus cDeviceStatus);
    }

    public interface onDataPacketArrived_Listener extends Listener {
        void onDataPacketArrived(ArrayList<float[]> configuredSensorsSamples,
                                 int numberOfFractionDigits);
    }

    public interface onShuttingDown_Listener extends Listener {
        void onShuttingDown();
    }

    public interface onGoodByeSent_Listener extends Listener {
        void onGoodByeSent();
    }

    public interface onInternalSensorsInitialized_Listener extends Listener {
        void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> connectedInternalSensors);
    }

    public interface onSetFactoryCalibration_Listener extends Listener {
        void onSetCalibrationAck();
    }

    public interface onComFailed_Listener extends Listener {
        void onComFailed(EnumCommFailedReason reason);
    }

    public interface onDfuModeAcked_Listener extends Listener {
        void onEnterDfuModeAcked();
    }

    public interface onMateButtonPressed_Listener extends Listener {
        void onMateButtonPressed();
    }

    public interface onMateButtonReleased_Listener extends Listener {
        void onMateButtonReleased();
    }

    public interface onBootloaderUpgradeStarted_Listener extends Listener {
        /**
         * Listeners in this group use ConnectionEvents_ method names, unlike the onX names of the
         * logger listeners. Implementers must match these exact names.
         */
        void ConnectionEvents_bootloaderUpgradeStarted(int size);
    }

    public interface onBootloaderUpgradeProgress_Listener extends Listener {
        void ConnectionEvents_bootloaderUpgradeProgress(int progress);
    }

    public interface onBootloaderUpgradeEnded_Listener extends Listener {
        void ConnectionEvents_bootloaderUpgradeEnded(boolean b);
    }

    public interface onFirmwareUpgradeStarted_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeStarted(int size);
    }

    public interface onFirmwareUpgradeProgress_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeProgress(int progress);
    }

    public interface onFirmwareUpgradeError_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeError(boolean b);
    }

    public interface onFirmwareUpgradeEnded_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeEnded(boolean b);
    }

    public interface onPlugChargerForFwUpdate_Listener extends Listener {
        void ConnectionEvents_plugChargerForFwUpdate();
    }

    public interface onConnectionInitOk_Listener extends Listener {
        void ConnectionEvents_ConnectionInitOk(CDeviceStatus status);
    }

    public interface onConnectionInitFailed_Listener extends Listener {
        void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason);
    }

    public interface onDeviceOnDfuMode_Listener extends Listener {
        void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection deviceConnection);
    }

    public interface onLoggerDisconnected_Listener extends Listener {
        /**
         * The disconnect reason is a plain int here, while onComFailed_Listener and
         * onConnectionInitFailed_Listener take EnumCommFailedReason.
         */
        void ConnectionEvents_onLoggerDisconnected(int reason);
    }

    /**
     * These are the public event types that this
     * class produces.
     */
    public enum LoggerEvent {
        LOGGER_HANDSHAKE_ARRIVED_EVENT("LOGGER_HANDSHAKE_ARRIVED_EVENT"),
        LOGGER_EXPERIMENT_TRANSFER_ENDED_EVENT("LOGGER_EXPERIMENT_TRANSFER_ENDED_EVENT"),
        LOGGER_DATAPACKET_ARRIVED_EVENT("LOGGER_DATAPACKET_ARRIVED_EVENT"),
        LOGGER_STATUS_ARRIVED_EVENT("LOGGER_STATUS_ARRIVED_EVENT"),
        LOGGER_INTERNAL_SENSORS_INITIALIZED_EVENT("LOGGER_INTERNAL_SENSORS_INITIALIZED_EVENT"),
        LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT("LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT"),
        LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT("LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT"),
        LOGGER_DOWNLOAD_ENDED_EVENT("LOGGER_DOWNLOAD_ENDED_EVENT"),
        LOGGER_SHUTTING_DOWN_EVENT("LOGGER_SHUTTING_DOWN_EVENT"),
        LOGGER_RUN_STARTED_EVENT("LOGGER_RUN_STARTED_EVENT"),
        LOGGER_RUN_ENDED_EVENT("LOGGER_RUN_ENDED_EVENT"),
        LOGGER_OFFLINE_RUN_STARTED_EVENT("LOGGER_OFFLINE_RUN_STARTED_EVENT"),
        LOGGER_OFFLINE_RUN_ENDED_EVENT("LOGGER_OFFLINE_RUN_ENDED_EVENT"),
        LOGGER_COM_FAILED_EVENT("LOGGER_COM_FAILED_EVENT"),
        LOGGER_STOP_ACK_EVENT("LOGGER_STOP_ACK_EVENT"),
        /**
         * The constant and its string both use the GOODBEY spelling. Matching by name or by string
         * has to use that spelling exactly.
         */
        LOGGER_GOODBEY_SENT_EVENT("LOGGER_GOODBEY_SENT_EVENT"),
        LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT("LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT"),
        LOGGER_FIRMWARE_UPDATE_STARTED_EVENT("LOGGER_FIRMWARE_UPDATE_STARTED_EVENT"),
        LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT("LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT"),
        LOGGER_FIRMWARE_UPDATE_ERROR_EVENT("LOGGER_FIRMWARE_UPDATE_ERROR_EVENT"),
        LOGGER_BOOT_UPDATE_STARTED_EVENT("LOGGER_BOOT_UPDATE_STARTED_EVENT"),
        LOGGER_BOOT_UPDATE_PROGRESS_EVENT("LOGGER_BOOT_UPDATE_PROGRESS_EVENT"),
        LOGGER_BOOT_UPDATE_FINISHED_EVENT("LOGGER_BOOT_UPDATE_FINISHED_EVENT"),
        LOGGER_ENTER_DFU_MODE_ACKED_EVENT("LOGGER_ENTER_DFU_MODE_ACKED_EVENT"),
        LOGGER_JUMP_FROM_BOOT_TO_APP_ACK_EVENT("LOGGER_JUMP_FROM_BOOT_TO_APP_ACK_EVENT"),
        LOGGER_TIMING_PACKET_ARRIVED_EVENT("LOGGER_TIMING_PACKET_ARRIVED_EVENT"),
        /**
         * Note the naming: the matching listener is onTimingRunAcked_Listener, yet this event and
         * its string say RUN_ARRIVED.
         */
        LOGGER_TIMING_RUN_ARRIVED_EVENT("LOGGER_TIMING_RUN_ARRIVED_EVENT"),
        LOGGER_DFU_MODE_CONNECTED_EVENT("LOGGER_DFU_MODE_CONNECTED_EVENT"),
        LOGGER_MATE_BUTTON_PRESSED_EVENT("LOGGER_MATE_BUTTON_PRESSED_EVENT"),
        LOGGER_MATE_BUTTON_RELEASED_EVENT("LOGGER_MATE_BUTTON_RELEASED_EVENT"),
        LOGGER_TEST_LOGGER_IIENDED_EVENT("LOGGER_TEST_LOGGER_IIENDED_EVENT"),
        LOGGER_SENSOR_DATA_READY_EVENT("LOGGER_SENSOR_DATA_READY_EVENT"),
        LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT("LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT"),

        LOGGER_SET_CALIBRATION_ACK_EVENT("LOGGER_SET_CALIBRATION_ACK_EVENT"),
        LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT("LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT"),

        LOGGER_BATTERY_STATUS_ARRIVED_EVENT("LOGGER_BATTERY_STATUS_ARRIVED_EVENT")
        ;

        private final String value;

        /**
         * toString returns this literal, so renaming a constant does not change its string form
         * unless the literal is changed too.
         */
        private LoggerEvent(String s) {
            value = s;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * These are the public event types that this
     * class produces.
     */
    public enum LoggerUserEvent {
        LOGGER_SENSOR_DID_SELECTED("LOGGER_SENSOR_DID_SELECTED");

        private final String value;

        private LoggerUserEvent(String s) {
            value = s;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
