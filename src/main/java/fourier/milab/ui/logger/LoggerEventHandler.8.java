package fourier.milab.ui.logger;

import android.hardware.usb.UsbDeviceConnection;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.I_ConnectionEvents;
import com.talvatra.lab_mate.LabMateLoggerProtocol;
import com.talvatra.lab_mate.LabmatesHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoggerEventHandler {

    /**
     * This holds the sensor parameters from the current connection. It is cleared on each new
     * connection or disconnect unless the logger is being reset.
     */
    private List<ConnectedSensorParameters> mConnectedSensorsListCache = new ArrayList<>();
    /**
     * The default is USB. Only the BLE value enables the weather-station-preserving branch of
     * onBleDeviceDisconnected.
     */
    private EnumConnectionType lastRequestedConnectionType = EnumConnectionType.eConnectedWithUsb;

    /**
     * This receives the connection and firmware-update callbacks from the lab_mate library and
     * passes each one on to the listeners registered for the matching ConnectionEvent. Every
     * callback is synchronized on this broker, so deliveries never overlap.
     */
    class ConnectionBroker implements I_ConnectionEvents
    {
        private final String TAG = ConnectionBroker.class.getName();
        /**
         * These start as empty strings so the isEmpty checks below cannot hit a null until the
         * fields are assigned.
         */
        String mLastConnectionName = "", mLastBleConnectionName = "";

        public void cleanSelectionOnNewConnection()
        {
            // During a logger reset the cached sensor list is kept, so the selection can survive
            // the reconnect that follows. The null check means this is a no-op if the cache has
            // been set to null.
            if ((!LabmatesHandler.gLoggerWasReseted) && mConnectedSensorsListCache != null)
            {
                mConnectedSensorsListCache.clear();
            }
        }

        /** callback when the connection to the device is initialized */
        @Override
        public synchronized void ConnectionEvents_ConnectionInitOk(CDeviceStatus status) {
            // The stored name changes only when it is empty or differs from the active connection
            // name, so repeated init callbacks for the same connection leave it as it is.
            if (mLastConnectionName.isEmpty() || mLastConnectionName.compareTo(LoggerEventHandler.this.activeConnectionName()) != 0)
                mLastConnectionName = LoggerEventHandler.this.activeConnectionName();

            cleanSelectionOnNewConnection();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_INIT_EVENT);
            // A null queue means no listeners are registered for this event, and the callback
            // returns quietly.
            if (silentListeners == null) return;
            // Each event has one listener queue, but each entry is still checked against the
            // event's own listener interface before the cast. A listener registered for this event
            // that does not implement the interface is skipped instead of throwing
            // ClassCastException.
            for(Listener listener : silentListeners) if (onConnectionInitOk_Listener.class.isAssignableFrom(listener.getClass()))
                ((onConnectionInitOk_Listener) listener).ConnectionEvents_ConnectionInitOk(status);
        }

        /** callback with the ble devices found by a scan; reconnects to the last ble device after a logger reset */
        @Override
        public synchronized void onBleDevicesDiscovered(ArrayList<String> peripheralDevices, boolean scanFinished) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCOVERED_EVENT);
            if (silentListeners == null) return;
            // Listeners are told about discovered devices before any auto-reconnect starts. The
            // early return on a null queue also skips the reconnect block below.
            for(Listener listener : silentListeners) if (onBleDevicesDiscovered_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBleDevicesDiscovered_Listener) listener).onBleDevicesDiscovered(peripheralDevices, scanFinished);

            // Auto-reconnect after a reset applies only when the last connection type reported by
            // LabmatesHandler is 1, and only to a discovered name equal to mLastBleConnectionName.
            // Every matching entry in the list triggers connectToBleDevice, so a name listed twice
            // is connected twice.
            if (LabmatesHandler.gLoggerWasReseted && LabmatesHandler.getLastConnectedType() == 1) {
                if (mLastConnectionName != null) {
                    for (String blDevName : peripheralDevices) {
                        if (mLastBleConnectionName != null && mLastBleConnectionName.compareTo(blDevName) == 0) {
                            connectToBleDevice(blDevName);
                        }
                    }
                }
            }

        }

        /** callback when ble device is connected */
        @Override
        public synchronized void onBleDeviceConnected(String deviceName) {
            // The shared name and the BLE-specific name are updated together here. Only
            // BLE-connected and bluetooth-finished events set mLastBleConnectionName, and that is
            // the value the reset reconnect compares against.
            if (mLastConnectionName.isEmpty() || mLastConnectionName.compareTo(LoggerEventHandler.this.activeConnectionName()) != 0)
                mLastBleConnectionName = mLastConnectionName = LoggerEventHandler.this.activeConnectionName();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBleDeviceConnected_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBleDeviceConnected_Listener) listener).onBleDeviceConnected(deviceName);
        }
        /** callback when ble device failed to connect */
        @Override
        public synchronized void onBleDeviceFailedToConnect(int errorCode) {
            // Any BLE connect failure invalidates the shared weather station model before the
            // listeners are notified.
            WeatherStationModel.sharedInstance().invalidate();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBleDeviceFailedToConnect_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBleDeviceFailedToConnect_Listener) listener).onBleDeviceFailedToConnect(errorCode);
        }
        /** callback when a previously connected ble device get disconnected */
        @Override
        public synchronized void onBleDeviceDisconnected(String deviceName) {
            // With a BLE connection, an attached, running weather station and firmware at or above
            // LabmatesHandler.LOGGER_VERSION, a disconnect does not invalidate the weather station
            // model or clear the cached selection or connection name. Every other case takes the
            // full teardown path below.
            if (lastRequestedConnectionType == EnumConnectionType.eConnectedWithBle && mLastConnectionName != null && isWeatherStationRunning() && AppUtils.ParseDoubleLocale(LabmatesHandler.getInstance()
                    .getFirmWareVersion())  >= LabmatesHandler.LOGGER_VERSION) {
                // while an experiment runs the logger is reset instead of reporting the disconnection
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning())
                    LabmatesHandler.getInstance().performBleLoggerReset();
                else {
                    ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT);
                    // This return leaves the synchronized method and skips nothing else, because
                    // this is the last step of the branch.
                    if (silentListeners == null) return;
                    for(Listener listener : silentListeners) if (onBleDeviceDisconnected_Listener.class.isAssignableFrom(listener.getClass()))
                        ((onBleDeviceDisconnected_Listener) listener).onBleDeviceDisconnected(deviceName);
                }
            }
            else {
                WeatherStationModel.sharedInstance().invalidate();
                cleanSelectionOnNewConnection();
                ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT);
                // Returning here when no listeners are registered also skips the name reset on the
                // next line. The last connection name is then kept even without a logger reset.
                if (silentListeners == null) return;
                for(Listener listener : silentListeners) if (onBleDeviceDisconnected_Listener.class.isAssignableFrom(listener.getClass()))
                    ((onBleDeviceDisconnected_Listener) listener).onBleDeviceDisconnected(deviceName);
                // The last connection name survives a logger reset so the BLE discovery callback
                // can still find the device to reconnect to. It is cleared only on a disconnect
                // without a reset.
                if (!LabmatesHandler.gLoggerWasReseted) mLastConnectionName = "";
            }
        }	/** callback when a bluetooth device connection finishes */
        @Override
        public synchronized void onBluetoothDeviceConnectionFinished(String deviceName, boolean finishedNormally) {
            // Unlike the BLE connected callback, this one clears the cached selection before
            // recording the connection name.
            cleanSelectionOnNewConnection();
            if (mLastConnectionName.isEmpty() || mLastConnectionName.compareTo(LoggerEventHandler.this.activeConnectionName()) != 0)
                mLastBleConnectionName = mLastConnectionName = LoggerEventHandler.this.activeConnectionName();

            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBluetoothDeviceConnectionFinished_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBluetoothDeviceConnectionFinished_Listener) listener).onBluetoothDeviceConnectionFinished(deviceName,finishedNormally);
        }
        /** callback when the connection initialization failed
         * @param reason - failure reason
         */
        @Override
        public synchronized void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {
            // The weather station model is invalidated before any listener runs, so listeners see
            // the invalidated state.
            WeatherStationModel.sharedInstance().invalidate();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT);
            if (silentListeners == null) return;
            // A listener exception stops delivery to the rest of the queue and is swallowed, so
            // the connection layer never sees it. Only this callback guards its listeners this
            // way.
            try {
                for(Listener listener : silentListeners) if (onConnectionInitFailed_Listener.class.isAssignableFrom(listener.getClass()))
                    ((onConnectionInitFailed_Listener) listener).ConnectionEvents_ConnectionInitFailed(reason);
            } catch (Exception ex) {
                // listener failures are ignored
            }
        }

        /** callback when a device in DFU mode is connected */
        @Override
        public synchronized void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection dfuConnection) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_DEVICE_DFU_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onDeviceOnDfuMode_Listener.class.isAssignableFrom(listener.getClass()))
                ((onDeviceOnDfuMode_Listener) listener).ConnectionEvents_DeviceOnDfuMode(dfuConnection);
        }

        @Override
        public synchronized void ConnectionEvents_plugChargerForFwUpdate() {
            {
                ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT);
                if (silentListeners == null) return;
                for(Listener listener : silentListeners) if (onPlugChargerForFwUpdate_Listener.class.isAssignableFrom(listener.getClass()))
                    ((onPlugChargerForFwUpdate_Listener) listener).ConnectionEvents_plugChargerForFwUpdate();
            }
        }


        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeStarted(int packetsCount) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeStarted_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeStarted_Listener) listener).ConnectionEvents_firmwareUpgradeStarted(packetsCount);
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeProgress(int currentBlockIndex) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeProgress_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeProgress_Listener) listener).ConnectionEvents_firmwareUpgradeProgress(currentBlockIndex);
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeEnded(boolean resetWasOk) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_END_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeEnded_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeEnded_Listener) listener).ConnectionEvents_firmwareUpgradeEnded(resetWasOk);
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeError(boolean doReset) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeError_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeError_Listener) listener).ConnectionEvents_firmwareUpgradeError(doReset);
        }

        @Override
        public synchronized void ConnectionEvents_bootloaderUpgradeStarted(int packetsCount) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBootloaderUpgradeStarted_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBootloaderUpgradeStarted_Listener) listener).ConnectionEvents_bootloaderUpgradeStarted(packetsCount);
        }

        @Override
        public  synchronized void ConnectionEvents_bootloaderUpgradeProgress(int currentBlockIndex) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBootloaderUpgradeProgress_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBootloaderUpgradeProgress_Listener) listener).ConnectionEvents_bootloaderUpgradeProgress(currentBlockIndex);
        }

        @Override
        public synchronized void ConnectionEvents_bootloaderUpgradeEnded(boolean resetWasOk) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_END_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBootloaderUpgradeEnded_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBootloaderUpgradeEnded_Listener) listener).ConnectionEvents_bootloaderUpgradeEnded(resetWasOk);
        }

        @Override
        public synchronized void onLoggerDisconnected(int disconnectTaskId) {
            // The cache is cleared first and then used to update the sensor selection. After a
            // normal disconnect that update sees an empty cache. After a reset the cache is left
            // as it was.
            cleanSelectionOnNewConnection();
            updateSensorSelectionFromSelectionCache();
            // This follows the same rule as the BLE disconnect path: the name is kept across a
            // logger reset and cleared otherwise.
            if (!LabmatesHandler.gLoggerWasReseted) mLastConnectionName = "";
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_LOGGER_DISCONNECTED);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onLoggerDisconnected_Listener.class.isAssignableFrom(listener.getClass()))
                ((onLoggerDisconnected_Listener) listener).ConnectionEvents_onLoggerDisconnected(disconnectTaskId);
        }
    }

    /**
     * This implements the logger protocol callbacks. Its only field is the last experiment name.
     */
    class CommunicationBroker implements LabMateLoggerProtocol {


        private String lastExperimentName;
    }

    /**
     * There is one single-method interface per ConnectionEvent. A listener must implement the
     * interface that matches the event it is registered for, or it is silently skipped.
     */
    public /** connection events listener*/
    interface onBleDeviceConnected_Listener extends Listener {
        void onBleDeviceConnected(String deviceName);
    }
    public /** connection events listener*/
    interface onBleDeviceDisconnected_Listener extends Listener { void onBleDeviceDisconnected(String deviceName); }
    public /** connection events listener*/
    interface onBleDeviceFailedToConnect_Listener extends Listener { void onBleDeviceFailedToConnect(int errorCode); }
    public /** connection events listener*/
    interface onBleDevicesDiscovered_Listener extends Listener { void onBleDevicesDiscovered(ArrayList<String> peripheralDevices, boolean scanFinished); }
    public /** connection events listener*/
    interface onBluetoothDeviceConnectionFinished_Listener extends Listener { void onBluetoothDeviceConnectionFinished(String deviceName, boolean finishedNormally); }
    public /** connection events listener*/
    interface onConnectionInitOk_Listener extends Listener { void ConnectionEvents_ConnectionInitOk(CDeviceStatus status); }
    public /** connection events listener*/
    interface onConnectionInitFailed_Listener extends Listener { void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason); }
    public /** connection events listener*/
    interface onDeviceOnDfuMode_Listener extends Listener { void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection dfuConnection); }
    public /** connection events listener*/
    interface onPlugChargerForFwUpdate_Listener extends Listener { void ConnectionEvents_plugChargerForFwUpdate(); }
    public /** connection events listener*/
    interface onFirmwareUpgradeStarted_Listener extends Listener { void ConnectionEvents_firmwareUpgradeStarted(int packetsCount); }
    public /** connection events listener*/
    interface onFirmwareUpgradeProgress_Listener extends Listener { void ConnectionEvents_firmwareUpgradeProgress(int currentBlockIndex); }
    public /** connection events listener*/
    interface onFirmwareUpgradeEnded_Listener extends Listener { void ConnectionEvents_firmwareUpgradeEnded(boolean resetWasOk); }
    public /** connection events listener*/
    interface onFirmwareUpgradeError_Listener extends Listener { void ConnectionEvents_firmwareUpgradeError(boolean doReset); }
    public /** connection events listener*/
    interface onBootloaderUpgradeStarted_Listener extends Listener { void ConnectionEvents_bootloaderUpgradeStarted(int packetsCount);
    }
    public /** connection events listener*/
    interface onBootloaderUpgradeProgress_Listener extends Listener { void ConnectionEvents_bootloaderUpgradeProgress(int currentBlockIndex); }
    /**
     * This maps from the broker's resetWasOk argument.
     */
    public /** connection events listener*/
    interface onBootloaderUpgradeEnded_Listener extends Listener { void ConnectionEvents_bootloaderUpgradeEnded(boolean adbResetWasOk); }
    public /** connection events listener*/
    interface onLoggerDisconnected_Listener extends Listener { void ConnectionEvents_onLoggerDisconnected(int disconnectTaskId); }


    /**
     * This is a marker type that all event-specific listener interfaces extend, so one queue per
     * event can hold any of them. Dispatch relies on the runtime interface check.
     */
    public interface Listener {}

}
