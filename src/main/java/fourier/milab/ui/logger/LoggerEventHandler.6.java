package fourier.milab.ui.logger;

import android.content.Context;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommandCodes;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensorType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumUSBConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorPairsParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoggerEventHandler {

    private onContinuousCalibrationEndedListener continuousCalibrationEndedListener;

    public interface onContinuousCalibrationEndedListener {
        void onCalibrationOffsetReceived(int continuousCalibrationOffset);
    }

    private LinkedHashMap<String, ConcurrentLinkedQueue<Listener>> mUserInteractionListeners = new LinkedHashMap<>();
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>> mCommunicationListeners = new ConcurrentHashMap<>();
    private LinkedHashMap<String, ConcurrentLinkedQueue<Listener>> connectionListeners = new LinkedHashMap<>();
    private Context mContext;
    private boolean mNeedResetSnapshotFlag = false;
    private boolean mIsSnapshotRun = false;

    ArrayList<EnumSensors> mSensorListGeneric8v;
    ArrayList<EnumSensors> mSensorListGeneric5v;
    ArrayList<EnumSensors> mDtForceSensorsListForAdapter;
    ArrayList<EnumSensors> mDtIseSensors;
    ArrayList<EnumSensors> mDtMagneticSensors;
    ArrayList<EnumSensors> mISESensorsList;

    /**
     * Matches on the numeric sensor value plus the channel and subchannel. Returns the first
     * match, or null if none is connected.
     */
    public ConnectedSensorParameters connectedSensorById(EnumSensors id, int channelNumber, int subChannelNumber) {
        ArrayList<ConnectedSensorParameters> connectedList = getSDKInstance().getConnectedSensorList();
        for (ConnectedSensorParameters parameters : connectedList) {
            if (parameters.getUserSensorId().getVal() == id.getVal()
                    && parameters.getChannelNumber() == channelNumber
                    && parameters.getSubChannelNumber() == subChannelNumber) {
                return parameters;
            }
        }
        return null;
    }

    /**
     * Membership here goes through the cached sorted list, so the first call triggers the sort.
     */
    public boolean isDtForceSensors(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_DT_FORCE_ADAPTER || getDtForceSensors().contains(sensorId);
    }

    /**
     * The two multi-range ISE ids and the 5 V ISE adapter count even if they are not in either
     * adapter list.
     */
    public boolean isDtIseSensors(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_ISE_MULTI_RANGE_1
                || sensorId == EnumSensors.EN_ISE_MULTI_RANGE_2
                || sensorId == EnumSensors.EN_DT_ISE_5V_ADAPTER
                || LabmatesHandler.getDtIseSensorsListForAdapter().contains(sensorId)
                || LabmatesHandler.getISESensorsListForAdapter().contains(sensorId);
    }

    public boolean isDtMagneticSensors(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_DT_MAGNETIC_ADAPTER
                || LabmatesHandler.getDtMagneticSensorsListForAdapter().contains(sensorId);
    }

    public boolean is5VSensorsSensors(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_GENERIC_ADAPTER || get5VSensorsSensors().contains(sensorId);
    }

    public boolean is8VSensorsSensors(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_GENERIC_ADAPTER_8V || get8VSensorsSensors().contains(sensorId);
    }

    /**
     * The list is fetched and sorted on first use, then cached. Later calls return the same
     * instance, sorted by the localized name current at that time. The sort happens in place on
     * the list LabmatesHandler returned, and mContext must already be set when the first call is
     * made.
     */
    public ArrayList<EnumSensors> get8VSensorsSensors(){
        if(mSensorListGeneric8v == null){
            mSensorListGeneric8v = LabmatesHandler.get8VSensorsListForAdapter();
            Collections.sort(mSensorListGeneric8v, (enumSensors, t1) -> {
                String name1 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(enumSensors).getSensorName());
                String name2 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(t1).getSensorName());
                return name1.compareToIgnoreCase(name2);
            });
        }
        return mSensorListGeneric8v;
    }

    /**
     * Same lazy fetch, sort and cache as the 8 V list.
     */
    public ArrayList<EnumSensors> get5VSensorsSensors(){
        if(mSensorListGeneric5v == null){
            mSensorListGeneric5v = LabmatesHandler.get5VSensorsListForAdapter();
            Collections.sort(mSensorListGeneric5v, (enumSensors, t1) -> {
                String name1 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(enumSensors).getSensorName());
                String name2 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(t1).getSensorName());
                return name1.compareToIgnoreCase(name2);
            });
        }
        return mSensorListGeneric5v;
    }

    /**
     * Same lazy fetch, sort and cache by localized name as the generic adapter lists.
     */
    public ArrayList<EnumSensors> getDtForceSensors() {
        if (mDtForceSensorsListForAdapter == null) {
            mDtForceSensorsListForAdapter = LabmatesHandler.getDtForceSensorsListForAdapter();
            Collections.sort(mDtForceSensorsListForAdapter, new Comparator<EnumSensors>() {
                @Override
                public int compare(EnumSensors enumSensors, EnumSensors t1) {
                    String name1 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(enumSensors).getSensorName());
                    String name2 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(t1).getSensorName());
                    return name1.compareToIgnoreCase(name2);

                }
            });
        }

        return mDtForceSensorsListForAdapter;
    }

    /**
     * Lazily fetched and sorted by localized name, then cached. isDtIseSensors queries
     * LabmatesHandler directly rather than using this cache.
     */
    public ArrayList<EnumSensors> getDtIseSensors() {
        if (mDtIseSensors == null) {
            mDtIseSensors = LabmatesHandler.getDtIseSensorsListForAdapter();
            Collections.sort(mDtIseSensors, new Comparator<EnumSensors>() {
                @Override
                public int compare(EnumSensors enumSensors, EnumSensors t1) {
                    String name1 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(enumSensors).getSensorName());
                    String name2 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(t1).getSensorName());
                    return name1.compareToIgnoreCase(name2);

                }
            });
        }

        return mDtIseSensors;
    }

    /**
     * Lazily fetched and sorted by localized name, then cached. isDtMagneticSensors queries
     * LabmatesHandler directly rather than using this cache.
     */
    public ArrayList<EnumSensors> getDtMagneticSensors() {
        if (mDtMagneticSensors == null) {
            mDtMagneticSensors = LabmatesHandler.getDtMagneticSensorsListForAdapter();
            Collections.sort(mDtMagneticSensors, new Comparator<EnumSensors>() {
                @Override
                public int compare(EnumSensors enumSensors, EnumSensors t1) {
                    String name1 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(enumSensors).getSensorName());
                    String name2 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(t1).getSensorName());
                    return name1.compareToIgnoreCase(name2);
                }
            });
        }

        return mDtMagneticSensors;
    }

    /**
     * Lazily fetched and sorted by localized name, then cached.
     */
    public ArrayList<EnumSensors> getISESensorsList() {
        if (mISESensorsList == null) {
            mISESensorsList = LabmatesHandler.getISESensorsListForAdapter();
            Collections.sort(mISESensorsList, new Comparator<EnumSensors>() {
                @Override
                public int compare(EnumSensors enumSensors, EnumSensors t1) {
                    String name1 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(enumSensors).getSensorName());
                    String name2 = AppUtils.localizeString(mContext.getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(t1).getSensorName());
                    return name1.compareToIgnoreCase(name2);

                }
            });
        }

        return mISESensorsList;
    }

    /**
     * Returns whether the caller must replace the sensor's view. Both sensor ids must resolve to
     * sensor info, because their range indexes are read without a null check.
     */
    public boolean handleNewSensorSelection(int channelNumber, EnumSensors selectedSensor, EnumSensors oldSensor, EnumSensors newSensor) {
        boolean needViewReplacing = true;

        SensorParameters oldSensorParameters = LabmatesHandler.getSensorInfo(oldSensor);
        SensorParameters newSensorParameters = LabmatesHandler.getSensorInfo(newSensor);

        // For the multi-range ISE sensors, a range command is sent only when the range index
        // actually changes, and the existing view is kept. Any other sensor always gets the range
        // command and a new view.
        switch (selectedSensor){
            case EN_ISE_MULTI_RANGE_1:
            case EN_ISE_MULTI_RANGE_2:
                if(oldSensorParameters.getSensorRangeIndex() != newSensorParameters.getSensorRangeIndex()){
                    getSDKInstance().sendSetRange(channelNumber, oldSensor, newSensor);
                }
                needViewReplacing = false;
                break;

            default:
                getSDKInstance().sendSetRange(channelNumber, oldSensor, newSensor);
                needViewReplacing = true;
                break;

        }

        return needViewReplacing;
    }

    /**
     * True only for the listed Einstein tablets, connected over USB, using the internal USB
     * connection type.
     */
    public boolean isConnectedToInternalLogger()
    {
        return (getTabletType() == EnumDeviceType.eEinstein1
                || getTabletType() == EnumDeviceType.eEinstein_2
                || getTabletType() == EnumDeviceType.eEinstein_T_3
                || getTabletType() == EnumDeviceType.eEinstein_T_3_Pro
        )
                && getConnectionType() == EnumConnectionType.eConnectedWithUsb
                && getUSBConnectionType() == EnumUSBConnectionType.en_usbInternalType;
    }

    /**
     * Checks only the USB connection type, not whether the current connection is USB.
     */
    public boolean isConnectedExternalUSBLogger()
    {
        return getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType;
    }

    public void registerContinuousCalibrationListener(onContinuousCalibrationEndedListener continuousCalibrationEndedListener) {
        this.continuousCalibrationEndedListener = continuousCalibrationEndedListener;
    }

    /**
     * Clears whichever listener is set; the argument is not compared.
     */
    public void unregisterContinuousCalibrationListener(onContinuousCalibrationEndedListener continuousCalibrationEndedListener) {
        this.continuousCalibrationEndedListener = null;
    }

    public interface Listener {

    }

    public enum LoggerUserEvent {

        LOGGER_SENSOR_DID_SELECTED("LOGGER_SENSOR_DID_SELECTED");


        private final String value;

        LoggerUserEvent(String type) {
            value = type;
        }

        public String toString() {
            return value;
        }
    }

    /**
     * Null delegates and null or empty event arrays are ignored. Listeners are keyed by the
     * event's string value, and a delegate already in an event's queue is not added twice.
     */
    public void registerUserInteractionListener(Listener delegate, LoggerUserEvent[] events) {

        if (delegate != null && events != null && events.length != 0) {
            for (int i = 0; i < events.length; i++) {

                // This map is a LinkedHashMap and is not synchronized. Only the per-event queues
                // are concurrent.
                ConcurrentLinkedQueue<Listener> setWithEvent = mUserInteractionListeners.get(events[i].toString());

                if (setWithEvent == null) {
                    setWithEvent = new ConcurrentLinkedQueue<Listener>();
                    mUserInteractionListeners.put(events[i].toString(), setWithEvent);
                }
                if (!setWithEvent.contains(delegate)) {
                    setWithEvent.add(delegate);
                }
            }
        }

    }

    /**
     * Removing an event or a delegate that was never registered leaves the map unchanged. Empty
     * queues stay in the map.
     */
    public void unregisterUserInteractionListener(Listener delegate, LoggerUserEvent[] events) {

        if (delegate != null && events != null && events.length != 0) {
            for (int i = 0; i < events.length; i++) {

                ConcurrentLinkedQueue<Listener> setWithEvent = mUserInteractionListeners.get(events[i].toString());
                if (setWithEvent != null && setWithEvent.contains(delegate)) {
                    setWithEvent.remove(delegate);
                }
            }
        }
    }

    /**
     * Returns null when no listener was ever registered for the event.
     */
    private ConcurrentLinkedQueue<Listener> getUserInteractionListenerForEvent(LoggerUserEvent event) {
        return mUserInteractionListeners.get(event.toString());
    }

    /**
     * Same rules as the user-interaction registration, but the backing map here is a
     * ConcurrentHashMap.
     */
    public void registerCommunicationListener(Listener delegate, LoggerEvent[] events) {

        if (delegate != null && events != null && events.length != 0) {
            for (int i = 0; i < events.length; i++) {

                ConcurrentLinkedQueue<Listener> setWithEvent = mCommunicationListeners.get(events[i].toString());

                if (setWithEvent == null) {
                    setWithEvent = new ConcurrentLinkedQueue<Listener>();
                    mCommunicationListeners.put(events[i].toString(), setWithEvent);
                }
                if (!setWithEvent.contains(delegate)) {
                    setWithEvent.add(delegate);
                }
            }
        }

    }

    public void unregisterCommunicationListener(Listener delegate, LoggerEvent[] events) {

        if (delegate != null && events != null && events.length != 0) {
            for (int i = 0; i < events.length; i++) {

                ConcurrentLinkedQueue<Listener> setWithEvent = mCommunicationListeners.get(events[i].toString());
                if (setWithEvent != null && setWithEvent.contains(delegate)) {
                    setWithEvent.remove(delegate);
                }
            }
        }
    }

    /**
     * Returns null when no listener was ever registered for the event.
     */
    public ConcurrentLinkedQueue<Listener> getCommunicationListenersForEvent(LoggerEvent event) {
        return mCommunicationListeners.get(event.toString());
    }

    /**
     * Same rules as the other registrations. The backing map is a LinkedHashMap and is not
     * synchronized.
     */
    public void registerConnectionListener(Listener delegate, ConnectionEvent[] events) {

        if (delegate != null && events != null && events.length != 0) {
            for (int i = 0; i < events.length; i++) {

                ConcurrentLinkedQueue<Listener> setWithEvent = connectionListeners.get(events[i].toString());

                if (setWithEvent == null) {
                    setWithEvent = new ConcurrentLinkedQueue<Listener>();
                    connectionListeners.put(events[i].toString(), setWithEvent);
                }
                if (!setWithEvent.contains(delegate)) {
                    setWithEvent.add(delegate);
                }
            }
        }

    }

    public void unregisterConnectionListener(Listener delegate, ConnectionEvent[] events) {

        if (delegate != null && events != null && events.length != 0) {
            for (int i = 0; i < events.length; i++) {

                ConcurrentLinkedQueue<Listener> setWithEvent = connectionListeners.get(events[i].toString());
                if (setWithEvent != null && setWithEvent.contains(delegate)) {
                    setWithEvent.remove(delegate);
                }
            }
        }
    }

    /**
     * Returns null when no listener was ever registered for the event.
     */
    private ConcurrentLinkedQueue<Listener> getConnectionListenersForEvent(ConnectionEvent event) {
        return connectionListeners.get(event.toString());
    }

    /**
     * Builds and sends a one-off reading for a single sensor plus any hidden pair sensors it
     * depends on. Does nothing when sensorParameters is null. params must be non-null, since its
     * channel and type are read unconditionally.
     */
    public void sendSnapshotCmd(ConnectedSensorParameters params, SensorParameters sensorParameters, int subChannelNumber, int currentRangeIndex) {

        if (sensorParameters != null) {
            CommandParameters_run.CommandParameters_run_builder builder = new CommandParameters_run.CommandParameters_run_builder(true, true);

            AppUtils.ExperimentInterval interval;
            if (sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR ||
                    sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR_50000PPM ||
                    sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR_100000PPM ||
                    sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR_10000_PLUS_PPM ||
                    getIsColorimeter(sensorParameters.getSensorID())
            ) {
                interval = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
            } else if (sensorParameters.getSensorID() == EnumSensors.DEVICE_INTERNAL_MICROPHONE ||
                    sensorParameters.getSensorID() == EnumSensors.DEVICE_INTERNAL_SOUND) {
                interval = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_10000_PER_SECOND);
            } else {
                interval = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
            }
            // Of the preset interval and the sensor's minimum-rate interval, the one with the
            // shorter TimeInterval is used. If the preset would sample faster than the sensor
            // allows, the sensor's minimum rate wins instead.
            float sensorMinimumRateTime = AppUtils.getExperimentInterval(sensorParameters.getMinRate()).TimeInterval;
            float selectedRateTime = interval.TimeInterval;
            AppUtils.ExperimentInterval selectedInterval;

            EnumSamplingRateUnit selectedSamplingRate;
            int selectedSamplesPerTime;
            if (selectedRateTime < sensorMinimumRateTime) {
                selectedInterval = interval;
            } else {
                selectedInterval = AppUtils.getExperimentInterval(sensorParameters.getMinRate());
            }

            selectedSamplingRate = AppUtils.getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(selectedInterval.DefaultUnit);
            selectedSamplesPerTime = AppUtils.getSamplesPerTimeUnitByTimeInterval(selectedInterval.TimeInterval);

            // This repeats the sensor grouping used for the interval above, so the two stay in
            // step. A sensor added to one group must be added to the other.
            EnumExperimentRate recordingRate;
            if (sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR ||
                    sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR_50000PPM ||
                    sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR_100000PPM ||
                    sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR_10000_PLUS_PPM ||
                    getIsColorimeter(sensorParameters.getSensorID())
            ) {
                recordingRate = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
            } else if (sensorParameters.getSensorID() == EnumSensors.DEVICE_INTERNAL_MICROPHONE ||
                    sensorParameters.getSensorID() == EnumSensors.DEVICE_INTERNAL_SOUND) {
                recordingRate = EnumExperimentRate.RATE_CODE_10000_PER_SECOND;
            } else {
                recordingRate = EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;
            }

            float rateValue = ExperimentSharedPreferences.rateInSamplesPerSecond(recordingRate);
            // The sample count is the rate times a factor: 120 for a colorimeter, 2 for everything
            // else. For example, 25 per second gives 2 * 25 = 50 samples, or 120 * 25 = 3000 for a
            // colorimeter.
            builder.setSamplingTimeParams(selectedSamplingRate, selectedSamplesPerTime, (int) ((getIsColorimeter(sensorParameters.getSensorID()) ? 120 : 2) * rateValue));

            // The same single-element range list is passed for the main sensor and for every pair
            // sensor added below.
            ArrayList<Short> list = new ArrayList<>(1);
            list.add((short) currentRangeIndex);
            builder.addSensor(sensorParameters.getSensorID(), params.getChannelNumber(), params.getSensorType(), subChannelNumber, list);

            ArrayList<ConnectedSensorParameters> connectedList = getSDKInstance().getConnectedSensorList();

            Map<Integer, Boolean> connectedChannelIds = new HashMap<>();
            Map<EnumSensors, Integer> connectedSensorIds = new HashMap<>();

            // Channels 0 to 19 start as unused. A channel outside this range returns null from the
            // map and is never added.
            for (int i = 0; i < 20; i++) {
                connectedChannelIds.put(i, false);
            }

            // Each connected sensor starts at -1, meaning no pair has been placed for it yet.
            for (int i = 0; i < connectedList.size(); i++) {
                connectedSensorIds.put(connectedList.get(i).getUserSensorId(), -1);
            }

            // The pair channel keeps its last found value across pairs
            int pairChannel = -1;
            SensorParameters info = LabmatesHandler.getSensorInfo(sensorParameters.getSensorID());
            for (SensorPairsParameters pair : info.getPairs()) {
                if (!pair.getIsSensorDisplayed()) {

                    EnumSensorType sensorType = EnumSensorType.unknown;
                    for (ConnectedSensorParameters connectedSensor : connectedList) {
                        if (connectedSensor.getUserSensorId().getVal() == pair.getSensorId()) {
                            pairChannel = connectedSensor.getChannelNumber();
                            sensorType = connectedSensor.getSensorType();
                            break;
                        }
                    }

                    // A pair is added only if its channel has not been used in this command and
                    // the sensor is not already mapped to that channel. If no connected sensor
                    // matched and pairChannel is still -1, the lookup returns null and the pair is
                    // skipped.
                    if (Boolean.FALSE.equals(connectedChannelIds.get(pairChannel)) && !Integer.valueOf(pairChannel).equals(connectedSensorIds.get(EnumSensors.toEnum(pair.getSensorId())))) {
                        builder.addSensor(EnumSensors.toEnum(pair.getSensorId()), pairChannel, sensorType, subChannelNumber, list);
                    }
                    // Marks the channel and the sensor even when the pair was skipped, so a later
                    // pair on the same channel is not added.
                    connectedChannelIds.put(pairChannel, true);
                    connectedSensorIds.put(EnumSensors.toEnum(pair.getSensorId()), pairChannel);

                }
            }

            // The flag is set before the command is sent, so it is already true while the send is
            // in progress.
            mIsSnapshotRun = true;

            // A colorimeter keeps the builder's default command code, while every other sensor is
            // switched to the snapshot code.
            if (!getIsColorimeter(sensorParameters.getSensorID())) {
                builder.updateCommandCode(EnumCommandCodes.COMMAND_CODE_SNAPSHOT);
            }

            getSDKInstance().sendRunCmd(builder, true, false);
        }

    }

    public boolean isWeatherStationRunning() {
        return getSDKInstance().isWeatherStationRunning();
    }

    public void setNeedResetSnapshotFlag(boolean needResetSnapshotFlag) {
        mNeedResetSnapshotFlag = needResetSnapshotFlag;
    }

    /**
     * Used as the fallback in getConnectionType while the SDK reports no connection.
     */
    private EnumConnectionType lastRequestedConnectionType = EnumConnectionType.eConnectedWithUsb;

    /**
     * While the SDK reports no connection, the last requested type is returned instead of
     * eConnectedWithNone. eConnectedWithNone is returned only when there is no SDK instance.
     */
    public EnumConnectionType getConnectionType() {
        LabmatesHandler labmatesHandler = getSDKInstance();
        if (labmatesHandler != null) {
            EnumConnectionType tempConnectionType = labmatesHandler.getConnectionType();
            if (tempConnectionType != EnumConnectionType.eConnectedWithNone) {
                return tempConnectionType;
            } else {
                return lastRequestedConnectionType;
            }

        } else {
            return EnumConnectionType.eConnectedWithNone;
        }
    }
}
