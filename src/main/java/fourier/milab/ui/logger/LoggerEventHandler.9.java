package fourier.milab.ui.logger;
import android.os.AsyncTask;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.LabMateLoggerProtocol;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoggerEventHandler
{

    private CDeviceStatus mDeviceStatus = null;


    private List<String> mStoredUserSelectedSensorList = new ArrayList<String>();

    boolean isCalibrationRun = false;
    /**
     * The calibration sample queue is concurrent because samples are added on the data path and
     * read when the run ends.
     */
    ConcurrentLinkedQueue<Float> continuousCalibrationSamples = new ConcurrentLinkedQueue<>();
    int numberOfSamplesToSave = 25;

    /**
     * Data packet callback function. An object will be triggered by this.
     */
    public interface onDataPacketArrived_Listener extends Listener {
        void onDataPacketArrived(ArrayList<float[]> parameters, int mNumberOfSensors);
    }

    public interface onExperimentTransferEnded_Listener extends Listener {
        void onExperimentTransferEnded();
    }

    public interface onDownloadHeaderArrived_Listener extends Listener {
        void onDownloadHeaderArrived(ExperimentDownloadHeader header);
    }

    public interface onDownloadEnded_Listener extends Listener {
        void onDownloadEnded();
    }

    public interface onShuttingDown_Listener extends Listener {
        void onShuttingDown();
    }

    public interface onInternalSensorsInitialized_Listener extends Listener {
        void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> list);
    }

    public interface onSetSensorRangeArrived_Listener extends Listener {
        void onSetSensorRangeArrived();
    }

    public interface onHandShakeArrived_Listener extends Listener {
        void onHandShakeArrived(CDeviceHandShake handShake);
    }

    public interface onStatusArrived_Listener extends Listener {
        void onStatusArrived(CDeviceStatus status);
    }

    public interface onRunStarted_Listener extends Listener {
        void onRunStarted();
    }

    public interface onRunEnded_Listener extends Listener {
        void onRunEnded();
    }

    /**
     * A base interface for all other communications listeners.
     */
    public interface Listener {
    }

    ConnectionBroker mConnectionBroker = new ConnectionBroker();

    class CommunicationBroker implements LabMateLoggerProtocol
    {
        private final String TAG = CommunicationBroker.class.getName();

        private AutosaveTask autosaveTask = new AutosaveTask();

        public CDeviceStatus lastRecievedStatus = null;

        private long lastExperimentStartTime;
        private long lastExperimentUpdateTime;
        private String lastExperimentName;

        private EnumCommFailedReason mLastErrorCode = EnumCommFailedReason.COMM_OK;

        /**
         * Saves the active experiment on a background thread through the data handler.
         */
        private class AutosaveTask extends AsyncTask<Void, Void, Void>
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
                MiLABXDataHandler.Database.saveExperiment(MiLABXApplication.sharedInstance().getApplicationContext(), experiment, false);
                return null;
            }
        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         * At the beginning of the connection session
         *
         * @param handShake
         */
        @Override
        public void onHandShakeArrived(CDeviceHandShake handShake)
        {
            // The stored sensor selection is a colon-separated list of ports. Duplicates are
            // dropped and first-seen order is kept; for example "A:B:A" becomes [A, B]. On a null
            // or empty string the previous list is left unchanged.
            String selectedSensorString = MiLABXSharedPreferences.getUserSelectedSensorsList(MiLABXApplication.sharedInstance().getApplicationContext());
            if (selectedSensorString != null && !selectedSensorString.isEmpty()) {
                String[] selectedPorts = selectedSensorString.split(":");

                mStoredUserSelectedSensorList.clear();
                for (String port : selectedPorts) {
                    if (!mStoredUserSelectedSensorList.contains(port))
                        mStoredUserSelectedSensorList.add(port);
                }

            }
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();

                // Dispatch checks each listener's runtime class, so a listener registered for this
                // event but not implementing the matching interface is silently skipped.
                if (onHandShakeArrived_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onHandShakeArrived_Listener) callback).onHandShakeArrived(handShake);
                }
            }

            // The cached device status is cleared on every handshake, so the next status is
            // treated as fresh.
            mDeviceStatus = null;

            // On an Einstein tablet, status polling starts only when no weather station is
            // running. On other devices it always starts, with an argument of 1.
            if (isEinsteinTablet()) {
                if (!isWeatherStationRunning())
                    LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
            } else
                LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);

            // Battery polling starts only for BLE or Bluetooth links, or when an external logger
            // is connected.
            if (getConnectionType() == EnumConnectionType.eConnectedWithBle || getConnectionType() == EnumConnectionType.eConnectedWithBlueTooth ||
                    LabmatesHandler.getInstance().isConnectedToExternalLogger()) {
                startGetBatteryStatus();
            }

        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         * When an experiment transfer ended
         */
        @Override
        public void onExperimentTransferEnded()
        {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_EXPERIMENT_TRANSFER_ENDED_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onExperimentTransferEnded_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onExperimentTransferEnded_Listener) callback).onExperimentTransferEnded();
                }
            }
        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         * When data arrived this function will be called
         *
         * @param data
         * @param number_of_sensors
         */
        @Override
        public synchronized void onDataPacketArrived(ArrayList<float[]> data, int number_of_sensors)
        {
            long currTime = System.currentTimeMillis();

            // The first-packet flag is set before any empty-data check, so even an empty or null
            // packet marks the first packet as arrived.
            setIsFirstPacketArrived(true);

            // Weather station runs and download mode skip storing data in the active experiment
            // and skip the periodic collection, but still reach the throttled listener
            // notification.
            if (WeatherStationModel.sharedInstance().isRunning() ||
                    LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download) {
                if (data == null || data.size() == 0)
                    return;
            } else if (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot) {
                if (data == null || data.size() == 0)
                    return;
            } else {
                if (data == null || data.size() == 0)
                    return;

                // While a trigger is set, the packet is neither stored nor passed to listeners;
                // the method returns before any notification.
                if (!LabmatesHandler.isHasTrigger()) {
                    // Calibration packets are kept out of the active experiment's data and are
                    // only collected through saveDataToCalibration below.
                    if (!isCalibrationRun)
                        MiLABXDataHandler.AppData.handleExperimentData(data, number_of_sensors);
                } else {

                    return;
                }

                // Forces a garbage collection at most once every 3000 ms of incoming data. For
                // example, packets at 0, 1000 and 3100 ms trigger it only at 3100 ms, measured
                // from the last reset of lastExperimentStartTime.
                if (currTime - lastExperimentStartTime >= 3000) {
                    SystemUtils.GC();
                    lastExperimentStartTime = currTime;
                }
            }

            // Listener updates are throttled against lastExperimentUpdateTime with a 250 ms
            // window. Within this method that field is only set in onRunStarted, so after 250 ms
            // from the run start every later packet passes this check.
            if (currTime - lastExperimentUpdateTime < 250) {
                return;
            }


            // This resets lastExperimentStartTime, the same field the 3000 ms collection check
            // reads, so the two timers share one clock.
            lastExperimentStartTime = currTime;

            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT);
            if (list != null) {

                // Calibration samples are saved only when at least one data-packet listener list
                // exists, since this sits inside the null check on that list.
                if (isCalibrationRun) {
                    saveDataToCalibration(data, number_of_sensors);
                }

                for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                    Listener callback = iterator.next();
                    if (onDataPacketArrived_Listener.class.isAssignableFrom(callback.getClass())) {
                        ((onDataPacketArrived_Listener) callback).onDataPacketArrived(data, number_of_sensors);
                    }
                }


            }
        }

        private void autoSave()
        {
            // No autosave happens in snapshot, download or weather station modes.
            if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_snapshot ||
                    WeatherStationModel.sharedInstance().isRunning() || LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download)
                return;

            // A pending autosave is cancelled before a new one starts, so at most one task started
            // here is live. Cancelling with true may interrupt a save that is already running.
            if (autosaveTask != null) {
                autosaveTask.cancel(true);
                autosaveTask = null;
            }

            autosaveTask = new AutosaveTask();

            autosaveTask.execute();

        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         * When status arrived this function will be called
         *
         * @param status
         */
        @Override
        public void onStatusArrived(CDeviceStatus status)
        {
            try {
                // When an earlier status exists, each generic adapter in the new status takes its
                // sensor info and user sensor id from a generic adapter in the old status on the
                // same channel and sub-channel. This carries user choices across status updates.
                if (lastRecievedStatus != null) {


                    for (ConnectedSensorParameters sensor : status.getConnectedSensorList()) {
                        if (sensor.getGenericSensorId() == EnumSensors.EN_GENERIC_ADAPTER) {
                            for (ConnectedSensorParameters sensor0 : lastRecievedStatus.getConnectedSensorList()) {
                                if (sensor0.getGenericSensorId() == EnumSensors.EN_GENERIC_ADAPTER) {
                                    // This compares the old user sensor id with the new generic
                                    // id; the copy happens only when they differ.
                                    if (!(sensor0.getUserSensorId() == sensor.getGenericSensorId())) {
                                        if (sensor0.getChannelNumber() == sensor.getChannelNumber() && sensor0.getSubChannelNumber() == sensor.getSubChannelNumber()) {
                                            sensor.setSensorInfo(sensor0.getSensorInfo());
                                            sensor.setUserSensorId(sensor0.getUserSensorId());
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                // The stored status is replaced even if it is null. The adapter loop above
                // dereferences status without a null check, so a null status after a non-null one
                // throws and is swallowed by the catch below.
                lastRecievedStatus = status;

                if (status != null) {
                    // An unchanged status on the same connection name returns early, so listeners
                    // are told only about changes or a connection switch.
                    boolean isStatusDifferent = parseDeviceStatus(status);
                    if (!isStatusDifferent && mConnectionBroker != null && mConnectionBroker.mLastConnectionName != null &&
                            mConnectionBroker.mLastConnectionName.compareTo(activeConnectionName()) == 0)
                        return;
                }
                // An empty, non-null last connection name marks the first status on a connection.
                // The name is recorded and no listener is notified for this status.
                if (mConnectionBroker.mLastConnectionName != null && mConnectionBroker.mLastConnectionName.isEmpty()) {
                    mConnectionBroker.mLastConnectionName = activeConnectionName();
                    return;
                }

                assignPortStrings();
                ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT);
                if (list == null)
                    return;

                for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                    Listener callback = iterator.next();
                    if (onStatusArrived_Listener.class.isAssignableFrom(callback.getClass())) {
                        ((onStatusArrived_Listener) callback).onStatusArrived(status);
                    }
                }

                if (isEinsteinTablet()) {
                    LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
                }

                // If the device was running in handshake, the weather station is rebuilt, any run
                // is stopped, and the last weather station run parameters are sent again. The
                // running flag is set only after the run command.
                if (getSDKInstance().getIsRunningInHandshake()) {
                    WeatherStationModel.sharedInstance().createWeatherStation();
                    sendStopCmd();
                    getSDKInstance().sendRunCmd(getSDKInstance().getLastWSRunParams(), false, true);
                    WeatherStationModel.sharedInstance().setIsRunning(true);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * On internal sensors initialized event.
         */
        @Override
        public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> arrayList)
        {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_INTERNAL_SENSORS_INITIALIZED_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onInternalSensorsInitialized_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onInternalSensorsInitialized_Listener) callback).onInternalSensorsInitialized(arrayList);
                }
            }
        }


        /**
         * Set sensor range event
         */
        @Override
        public void onSetSensorRangeArrived()
        {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onSetSensorRangeArrived_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onSetSensorRangeArrived_Listener) callback).onSetSensorRangeArrived();
                }
            }
        }

        /**
         * Download header event
         *
         * @param downloadHeader
         */
        @Override
        public void onDownloadHeaderArrived(ExperimentDownloadHeader downloadHeader)
        {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onDownloadHeaderArrived_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onDownloadHeaderArrived_Listener) callback).onDownloadHeaderArrived(downloadHeader);
                }
            }
        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         */
        @Override
        public void onDownloadEnded()
        {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DOWNLOAD_ENDED_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onDownloadEnded_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onDownloadEnded_Listener) callback).onDownloadEnded();
                }
            }
        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         */
        @Override
        public void onShuttingDown()
        {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onShuttingDown_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onShuttingDown_Listener) callback).onShuttingDown();
                }
            }
        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         */
        @Override
        public synchronized void onRunStarted()
        {
            // Experiment bookkeeping runs for normal runs, meaning no weather station and not
            // download, and for snapshot runs even when a weather station is active. It resets
            // both timers and stores the name with status 1.
            if ((!WeatherStationModel.sharedInstance().isRunning() && LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download) ||
                    LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_snapshot) {
                MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(true);
                lastExperimentStartTime = System.currentTimeMillis();
                lastExperimentUpdateTime = System.currentTimeMillis();
                lastExperimentName = MiLABXDataHandler.AppData.getActiveExperiment().getExperimentName();

                MiLABXSharedPreferences.setLastExperimentName(MiLABXApplication.sharedInstance().getApplicationContext(), lastExperimentName);
                MiLABXSharedPreferences.setLastExperimentStatus(MiLABXApplication.sharedInstance().getApplicationContext(), 1);
            }

            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_RUN_STARTED_EVENT);
            if (list == null)
                return;

            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onRunStarted_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onRunStarted_Listener) callback).onRunStarted();
                }
            }
        }

        /**
         * LabMateLoggerProtocol
         * <p/>
         * Run ended event
         */
        @Override
        public void onRunEnded()
        {

            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_RUN_ENDED_EVENT);
            // Returning here also skips the calibration finish and the experiment running flag
            // reset below, so those depend on a listener list being registered.
            if (list == null)
                return;

            // Status 3 is stored only for normal experiment runs, meaning not snapshot, not
            // download, and no weather station running or active. As with start, nothing is stored
            // if no run-ended listener list exists.
            if (sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot && !WeatherStationModel.sharedInstance().isRunning()
                    && LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download && !WeatherStationModel.sharedInstance().getActive()) {
                MiLABXSharedPreferences.setLastExperimentStatus(MiLABXApplication.sharedInstance().getApplicationContext(), 3);
            }

            // Continuous calibration finishes only once at least numberOfSamplesToSave samples, 25
            // by default, have been collected. With fewer, isCalibrationRun stays true.
            if (isCalibrationRun && continuousCalibrationSamples.size() >= numberOfSamplesToSave) {
                onRunContinuousCalibrationEnd();
                isCalibrationRun = false;
            }
            for (Iterator<Listener> iterator = list.iterator(); iterator.hasNext(); ) {
                Listener callback = iterator.next();
                if (onRunEnded_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onRunEnded_Listener) callback).onRunEnded();
                }
            }

            // A snapshot run clears only the snapshot flag. Any other run marks the active
            // experiment as no longer running, and this happens after listeners have been told.
            if (sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot)
                setIsSnapshotRun(false);
            else
                MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(false);


        }
    }

}
