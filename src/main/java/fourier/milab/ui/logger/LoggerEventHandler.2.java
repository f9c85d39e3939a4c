package fourier.milab.ui.logger;
import android.content.Context;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumUSBConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorPairsParameters;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorValues;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoggerEventHandler {

     /**
      * Static, so the cached selection is shared by every instance and outlives any one handler.
      */
     public static ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsListCache = new ConcurrentHashMap<>();
    List<String> eliminateRates;
    private Context mContext;
    private CDeviceStatus mDeviceStatus = null;
     private ConcurrentHashMap<String, ConnectedSensorParameters> mTriggerSupportedSensorsList = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsList = new ConcurrentHashMap<>();
    private List<String> mStoredUserSelectedSensorList = new ArrayList<>();
    ConcurrentLinkedDeque<String> mPairedBluetoothAndBleDevicesNames = null;

        public interface onSensorDidSelected_Listener extends Listener {
            void onSensorDidSelected(ConnectedSensorParameters sensor, int channelNumber, int measurementIndex, int viewIndex, boolean isSelected);
        }

            public enum LoggerUserEvent {

        LOGGER_SENSOR_DID_SELECTED("LOGGER_SENSOR_DID_SELECTED");

        private final String value;

        LoggerUserEvent(String aValue) {
            value = aValue;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public interface Listener {}

                public ConcurrentLinkedDeque<String> pairedBluetoothAndBleDevicesNames() {
        LabmatesHandler labmateSDK = getSDKInstance();
        if (labmateSDK == null || mContext == null) {
            return null;
        }

        // If reading the paired names fails, the previously cached names are returned, which can
        // be null.
        try {
            mPairedBluetoothAndBleDevicesNames = labmateSDK.getPairedDevicesNames();
        } catch (Exception ex) {
            return mPairedBluetoothAndBleDevicesNames;
        }

        // On an Einstein tablet the internal logger identifier is replaced by a readable tablet
        // name; unknown tablet types keep the identifier itself. The replacement name is appended
        // at the end of the deque.
        if (isEinsteinTablet()) {
            if (mPairedBluetoothAndBleDevicesNames != null && mPairedBluetoothAndBleDevicesNames.contains(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER)) {
                mPairedBluetoothAndBleDevicesNames.remove(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER);
                String tabletName = LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER;
                switch (LabmatesHandler.getTabletType()) {
                    case eEinstein1:
                        tabletName = mContext.getResources().getString(R.string.einstein_tablet);
                        break;
                    case eEinstein_2:
                    case eEinstein_T_2:
                        tabletName = mContext.getResources().getString(R.string.einstein_tablet_2);
                        break;
                    case eEinstein_T_3:
                        tabletName = mContext.getResources().getString(R.string.einstein_tablet_3);
                        break;
                    case eEinstein_T_3_Pro:
                        tabletName = mContext.getResources().getString(R.string.einstein_tablet_3_pro);
                        break;
                    default:
                        break;
                }
                mPairedBluetoothAndBleDevicesNames.add(tabletName);
            }
        }

        return mPairedBluetoothAndBleDevicesNames;
    }

    public String activeConnectionName() {

        String activeDeviceName = "";

        LabmatesHandler labmateSDK = getSDKInstance();
        if (labmateSDK == null) {
            return "";
        }
        if (!labmateSDK.isConnected()) {
            return "";
        }

        // The cached name list is replaced with a fresh copy from the SDK on every call, never
        // null afterwards.
        mPairedBluetoothAndBleDevicesNames = labmateSDK.getPairedDevicesNames();
        if (mPairedBluetoothAndBleDevicesNames == null) {
            mPairedBluetoothAndBleDevicesNames = new ConcurrentLinkedDeque<>();
        }

        if (mPairedBluetoothAndBleDevicesNames.contains(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER)) {
            // remove the internal identifier
            mPairedBluetoothAndBleDevicesNames.remove(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER);
            activeDeviceName = LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER;
            switch (LabmatesHandler.getTabletType()) {
                        case eEinstein1:
                        activeDeviceName = mContext.getResources().getString(R.string.einstein_tablet);
                        break;
                        case eEinstein_2:
                        case eEinstein_T_2:
                        activeDeviceName = mContext.getResources().getString(R.string.einstein_tablet_2);
                        break;
                        case eEinstein_T_3:
                        activeDeviceName = mContext.getResources().getString(R.string.einstein_tablet_3);
                        break;
                        case eEinstein_T_3_Pro:
                        activeDeviceName = mContext.getResources().getString(R.string.einstein_tablet_3_pro);
                        break;
                default:
                    break;
            }
            mPairedBluetoothAndBleDevicesNames.add(activeDeviceName);
        }

        // A Bluetooth, BLE or external USB connection overrides the tablet name with the connected
        // device name; an unknown connection type yields an empty name.
        switch (labmateSDK.getConnectionType()) {
            case eConnectedWithBlueTooth:
            case eConnectedWithBle:
                activeDeviceName = labmateSDK.getConnectedDeviceName();
                break;
            case eConnectedWithUsbToExternal:
                activeDeviceName = labmateSDK.getConnectedDeviceName();
                break;
            case eConnectedWithUsb:
                // an internal USB connection keeps the tablet name found above
                if (getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType) {
                    activeDeviceName = labmateSDK.getConnectedDeviceName();
                }
                break;
            default:
                activeDeviceName = "";
                break;
        }

        // The active device is moved to the front of the paired-names deque so lists built from it
        // show the active device first.
        if (activeDeviceName != null && mPairedBluetoothAndBleDevicesNames.contains(activeDeviceName)) {
            mPairedBluetoothAndBleDevicesNames.remove(activeDeviceName);
            mPairedBluetoothAndBleDevicesNames.push(activeDeviceName);
        }

        return (activeDeviceName != null) ? activeDeviceName : "";
    }

        public String bootVersion() {
            LabmatesHandler labmateSDK = getSDKInstance();
            if (labmateSDK == null) {
                return null;
            }
            return labmateSDK.getBootVersion();
        }

        public String firmWareVersion() {
            LabmatesHandler labmateSDK = getSDKInstance();
            if (labmateSDK == null) {
                return null;
            }
            return labmateSDK.getFirmWareVersion();
        }

        public String hardwareVersion() {
            LabmatesHandler labmateSDK = getSDKInstance();
            if (labmateSDK == null) {
                return null;
            }
            return labmateSDK.getHardwareVersion_string();
        }

        public ArrayList<ConnectedSensorParameters> getConnectedSensorsList() {
            // Assumes the SDK returns a non-null list; a null list throws while iterating.
            return getSDKInstance().getConnectedSensorList();
        }

        public ConnectedSensorParameters getConnectedSensor(int sensorId, int sensorChannel, int connectorNumber) {
            for (ConnectedSensorParameters sensor : getConnectedSensorsList()) {
                if (sensor.getUserSensorId().getVal() == sensorId && sensor.getChannelNumber() == sensorChannel && sensor.getSubChannelNumber() == connectorNumber) {
                    return sensor;
                }
            }
            return null;
        }


        public void disconnectFromLogger() {
            getSDKInstance().disconnectOnDestroy();
        }

        /**
         * Synchronized so that two callers cannot both see no instance and each create one.
         */
        public synchronized LabmatesHandler getSDKInstance() {
            LabmatesHandler labmatesHandler = LabmatesHandler.getInstance();
            // The application context is used so the SDK instance does not hold an activity.
            return (labmatesHandler == null) ? LabmatesHandler.createInstance(MiLABXApplication.sharedInstance().getApplicationContext()) : labmatesHandler;
        }

        public SensorValues getResultFromSensor(int channelNumber, EnumSensors sensor) {
            return getSDKInstance().getResultFromSensor(channelNumber, sensor);
        }

        public EnumBatteryLevel getEinsteinLabmateLoggerBatteryLevel() {
            return getSDKInstance().getEinsteinLabmateLoggerBatteryLevel();
        }

        public ConnectedSensorParameters getConnectedSensor(int userSensorId) {
            for (ConnectedSensorParameters sensor : getSDKInstance().getConnectedSensorList()) {
                if (sensor.getUserSensorId().getVal() == userSensorId) {
                    return sensor;
                }
            }
            return null;
        }

        public ConcurrentHashMap<String, ConnectedSensorParameters> getSelectedSensorsList() {
            return mSelectedSensorsList;
        }

        public void setSelectedSensorsList(ConcurrentHashMap<String, ConnectedSensorParameters> selected) {
            this.mSelectedSensorsList = selected;
        }

        public SensorParameters getSensorParameters(EnumSensors sensorInfoId) {
            return LabmatesHandler.getSensorInfo(sensorInfoId);
        }

        public TreeMap<Integer, String> getRangesParametersForSensor(EnumSensors sensorId, int parameterIndex, int connectorNumber) {
            return LabmatesHandler.getRangesParametersForSensor(sensorId, parameterIndex, connectorNumber, MiLABXApplication.sharedInstance().getResources());
        }

        public boolean setZeroCalibration(int channelNumber, EnumSensors userSensorId, float val, int measurementIndex, int viewIndex) {
            return getSDKInstance().setZeroCalibration(channelNumber, userSensorId, val, measurementIndex, viewIndex);
        }


            private boolean parseDeviceStatus(CDeviceStatus status) {
        // A status that is null or not newer than the stored one is ignored, so the weather model
        // and selection list are refreshed only on a real change.
        if (status != null && LabmatesHandler.isDeviceStatusUpdated(status, this.mDeviceStatus)) {
            this.mDeviceStatus = status;
            // A failure in the weather model is printed and swallowed so the selection list is
            // still refreshed.
            try {
                WeatherStationModel.sharedInstance().onStatusArrived(this.mDeviceStatus);
            } catch (Exception ex)
                {ex.printStackTrace();}
            refreshSelectionList();
            return true;
        }
        return false;
    }


        public void saveUserSelectedSensorsList() {

        if (mStoredUserSelectedSensorList == null) {
            return;
        }
        // Keys are joined with a trailing ':' after each one, so two keys give "a:b:", and an
        // empty list saves an empty string.
        StringBuffer stringBuffer = new StringBuffer();
        // The list is locked while it is read so the saved string matches one consistent state of
        // the list.
        synchronized (mStoredUserSelectedSensorList) {
            for (String key : mStoredUserSelectedSensorList) {
                stringBuffer.append(key);
                stringBuffer.append(":");
            }
        } // synchronized
        MiLABXSharedPreferences.setUserSelectedSensorsList(mContext, stringBuffer.toString());
        setRateAfterSelectedSensorChange();
    }


    /**
     * Sensors that are neither adapters nor ISE sensors map to e_noAdapter.
     */
    public EnumSensorAdapterType updateSensorGenericType(EnumSensors sensorInfoId) {
        switch (sensorInfoId) {
            case EN_GENERIC_ADAPTER: {
                return EnumSensorAdapterType.e_generic;
            }

            case EN_GENERIC_ADAPTER_8V: {
                return EnumSensorAdapterType.e_generic8v;
            }

            case EN_ISE_MULTI_RANGE_1:
            case EN_ISE_MULTI_RANGE_2:
            case EN_ISE_AMMONIUM:
            case EN_ISE_AMMONIUM_WIDE_RANGE:
            case EN_ISE_POTASSIUM:
            case EN_ISE_CHLORIDE:
            case EN_ISE_NITRATE:
            case EN_ISE_BROMIDE:
            case EN_ISE_SODIUM:
            case EN_ISE_FLUORIDE:
            case EN_ISE_LEAD:
            case EN_ISE_CALCIUM: {
                return EnumSensorAdapterType.e_ise_sensor;
            }

            case EN_DT_FORCE_ADAPTER: {
                return EnumSensorAdapterType.e_dt_force_sensor;
            }

            case EN_DT_MAGNETIC_ADAPTER: {
                return EnumSensorAdapterType.e_dt_magnetic_sensor;
            }

            case EN_DT_ISE_5V_ADAPTER:
            case DT_ISE_AMMONIUM:
            case DT_ISE_POTASSIUM:
            case DT_ISE_CHLORIDE:
            case DT_ISE_NITRATE:
            case DT_ISE_BROMIDE:
            case DT_ISE_SODIUM:
            case DT_ISE_FLUORIDE:
            case DT_ISE_LEAD:
            case DT_ISE_CALCIUM: {
                return EnumSensorAdapterType.e_dt_ise_sensor;
            }

            default:
                return EnumSensorAdapterType.e_noAdapter;
        }
    }


    public void setRateAfterSelectedSensorChange() {
        // Experiments opened from a workbook or research keep their own rate.
        if (MiLABXDataHandler.AppData.getActiveExperiment().getIsFromWorkbook() || MiLABXDataHandler.AppData.getActiveExperiment().getIsFromResearch())
            return;
        ArrayList<ConnectedSensorParameters> connectedSensorParametersArrayList = new ArrayList<>();
        for (String key: mSelectedSensorsList.keySet()){
            connectedSensorParametersArrayList.add(mSelectedSensorsList.get(key));
        }
        ArrayList<String> eliminatedRatesList = AppUtils.eliminateRates(connectedSensorParametersArrayList);
        // The last entry of the remaining rates becomes the rate, but 25 per second wins whenever
        // it is still allowed. An empty list makes get(-1) throw.
        ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.fromValue(eliminatedRatesList.get(eliminatedRatesList.size() - 1)));
        if (eliminatedRatesList.contains(EnumExperimentRate.RATE_CODE_25_PER_SECOND.toString()))
            ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
    }

         public void clearSelectionSensorList() {
        for(Map.Entry<String, ConnectedSensorParameters> entry : mSelectedSensorsList.entrySet()) {
            ConnectedSensorParameters sensor = entry.getValue();
            SensorParameters sensorParameters = sensor.getSensorInfoClone(false);
            List measurements = sensorParameters.getMeasurements();
            for (int mIndex = 0; mIndex < measurements.size(); ++mIndex) {
                int viewIndex = MiLABXSharedPreferences.measurementUnitIndex(MiLABXApplication.sharedInstance(), sensor.getUserSensorId(), mIndex);
                MiLABXDataHandler.AppData.onSensorDidSelected(sensor, sensor.getChannelNumber(), mIndex, viewIndex, false);
            }
        }
        mSelectedSensorsList.clear();
    }

      public void updateSensorSelectionFromSelectionCache() {

        // Clearing first sends an unselect event for every current view, so the cache fully
        // replaces the selection instead of merging with it.
        clearSelectionSensorList();
        mTriggerSupportedSensorsList.clear();
        // Each cache key must have at least four '#'-separated integer parts; anything else throws
        // while parsing.
        for (Map.Entry<String, ConnectedSensorParameters> entry : mSelectedSensorsListCache.entrySet()) {
            // key format: sensorId#channel#measurementIndex#viewIndex
            String sensorKey = entry.getKey();
            String[] sensorKeyComponent = sensorKey.split("#");
            int id = Integer.parseInt(sensorKeyComponent[0]);
            int channel = Integer.parseInt(sensorKeyComponent[1]);
            int measurementIndex = Integer.parseInt(sensorKeyComponent[2]);
            int viewIndex = Integer.parseInt(sensorKeyComponent[3]);
            ConnectedSensorParameters sensor = entry.getValue();
            mSelectedSensorsList.put(sensorKey, sensor);
            // The rate is recomputed once per cached sensor because the selected list grows one
            // entry at a time.
            setRateAfterSelectedSensorChange();
            getFirstSampleForVirtualSensor(sensor, measurementIndex, viewIndex);
             SensorParameters sensorParameters = sensor.getSensorInfoClone(false);
            if (sensorParameters.canTrigger()) {
                mTriggerSupportedSensorsList.put(id + "#" + channel + "#" + measurementIndex + "#" + viewIndex, sensor);
            }
            MiLABXDataHandler.AppData.onSensorDidSelected(sensor, sensor.getChannelNumber(), measurementIndex, viewIndex, true);
        }

        // The stored list is rebuilt from the selection, so sensors dropped from the cache are
        // also dropped from the saved preferences.
        mStoredUserSelectedSensorList.clear();
        for (Map.Entry<String, ConnectedSensorParameters> entry : mSelectedSensorsList.entrySet()) {
            String key = entry.getKey();
            if (!mStoredUserSelectedSensorList.contains(key)) {
                mStoredUserSelectedSensorList.add(key);
            }
            String[] keyComponent = key.split("#");
            int sensorId = Integer.parseInt(keyComponent[0]);

            // only photogate sensors keep sampling type 3
            if ((ExperimentSharedPreferences.sharedInstance().getSamplingType() == 3) && (sensorId != EnumSensors.DT_PHOTOGATE.getVal()) &&
                    (sensorId != EnumSensors.EN_PHOTOGATE.getVal()) && (sensorId != EnumSensors.EN_DT_PHOTOGATE.getVal())) {
                // Any selected sensor that is not a photogate resets sampling type 3 to 0.
                ExperimentSharedPreferences.sharedInstance().setSamplingType(0);
            }
        }
        // Saving also recomputes the rate from the final selection.
        saveUserSelectedSensorsList();
    }

    private void getFirstSampleForVirtualSensor(ConnectedSensorParameters sensor, int measurementIndex, int viewIndex) {
        SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(sensor.getUserSensorId());
        // Only virtual sensors get a first sample, and never in download mode.
        if (sensorInfo == null || !sensorInfo.isVirtual() || getExperimentMode() == EnumRunMode.en_download) {
            return;
        }
        ArrayList<ConnectedSensorParameters> connectedSensorsList = getSDKInstance().getConnectedSensorList();
        for (SensorPairsParameters pair : sensorInfo.getPairs()) {
            // The first hidden pair sensor that is connected triggers one snapshot, switching the
            // run mode to snapshot, and the search stops there.
            if (!pair.getIsSensorDisplayed()) {
                for (ConnectedSensorParameters con : connectedSensorsList) {
                    if (con.getUserSensorId().getVal() == pair.getSensorId()) {
                        setExperimentRunMode(EnumRunMode.en_snapshot);
                        sendSnapshotCmd(con,con.getSensorInfo(), measurementIndex, viewIndex);
                        return;
                    }
                }
            }
        }
    }

    /**
     * History is cleared only when asked, before the download request is sent.
     */
    public void sendDownloadCmd(boolean clearData) {
        if (clearData) {
            WeatherStationModel.sharedInstance().clearHistory();
        }
        LabmatesHandler.getInstance().sendDownloadExperiment();
    }


        public boolean selectSensor(EnumSensors sensorId, int channelNumber, int paramId, int viewId) {
        List<ConnectedSensorParameters> connectedSensors = getSDKInstance().getConnectedSensorList();
        for (ConnectedSensorParameters connectedSensor : connectedSensors) {
            if (connectedSensor.getUserSensorId().getVal() != sensorId.getVal() || connectedSensor.getChannelNumber() != channelNumber) {
                continue;
            }
            String sensorKey = sensorId.getVal() + "#" + connectedSensor.getChannelNumber() + "#" + paramId + "#" + viewId;
            // A key that is already selected is left untouched, so repeated calls neither recolor
            // the view nor fire listeners twice.
            if (!mSelectedSensorsList.containsKey(sensorKey)) {
                // The plot color comes from the sensor's position among the connected sensors and
                // the measurement index, so the same sensor and measurement get the same color
                // again.
                connectedSensor.getSensorInfoClone(false).getMeasurement(paramId).getViewAtIndex(viewId).setColor(AppUtils.getPlotColor(indexOfSensorInConnecteddSensorsList(connectedSensor.getUserSensorId().getVal(), connectedSensor.getChannelNumber(), connectedSensor.getSubChannelNumber()), paramId));
                mSelectedSensorsList.put(sensorKey, connectedSensor);
                setRateAfterSelectedSensorChange();
                ConcurrentLinkedQueue<LoggerEventHandler.Listener> listeners = getUserInteractionListenerForEvent(LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED);
                // Trigger registration, port strings and listener callbacks all run only when
                // listeners exist for the selection event; with none, the sensor is still added to
                // the selected list.
                if (listeners != null) {
                    SensorParameters sensor = connectedSensor.getSensorInfoClone(false);
                    if (sensor.canTrigger()) {
                        mTriggerSupportedSensorsList.put(sensorId.getVal() + "#" + connectedSensor.getChannelNumber() + "#" + paramId + "#" + viewId, connectedSensor);
                    }
                    assignPortStrings();
                    AppUtils.eliminateRatesAdnUpdatePreferenced();
                    MiLABXDataHandler.AppData.onSensorDidSelected(connectedSensor, channelNumber, paramId, viewId, true);
                    for (Listener listener : listeners) {
                        ((LoggerEventHandler.onSensorDidSelected_Listener) listener).onSensorDidSelected(connectedSensor, channelNumber, paramId, viewId, true);
                    }
                }
            }
            // Only the first connected sensor matching id and channel is handled.
            break;
        }
        // This runs even when no connected sensor matched, so the rate is re-checked after every
        // call; false is returned only when no rate is allowed at all.
        List<String> rates = AppUtils.eliminateRates();
        if (rates.size() > 0) {
            // nothing to change when the available rate range is the same as before
            if (this.eliminateRates != null && EnumExperimentRate.fromValue(rates.get(0)).ordinal() == EnumExperimentRate.fromValue(this.eliminateRates.get(0)).ordinal()
                    && EnumExperimentRate.fromValue(rates.get(rates.size() - 1)).ordinal() == EnumExperimentRate.fromValue(this.eliminateRates.get(this.eliminateRates.size() - 1)).ordinal()) {
                eliminateRates = rates;
                return true;
            }
            // If the stored rate's ordinal is beyond the number of allowed rates, the last allowed
            // rate is taken; otherwise the rate falls back to 25 per second. For example, with 5
            // allowed rates and a stored ordinal of 7, 5 - 7 < 0 picks the last entry.
            if (rates.size() - ExperimentSharedPreferences.sharedInstance().getRate().ordinal() < 0) {
                ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.fromValue(rates.get(rates.size() - 1)));
            } else {
                ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
            }
            eliminateRates = rates;
            return true;
        }
        return false;
    }

    public void unSelectSensor(int channelNumber) {
        // Removing while iterating is allowed because ConcurrentHashMap key sets are weakly
        // consistent; every view on the channel is removed from both the selection and the static
        // cache.
        for (String key : mSelectedSensorsList.keySet()) {
            String[] keyComponent = key.split("#");
            // Keys must have at least two '#'-separated parts with an integer channel.
            int channel = Integer.valueOf(keyComponent[1]);
            if (channelNumber == channel) {
                mSelectedSensorsList.remove(key);
                mSelectedSensorsListCache.remove(key);
            }
        }
    }


}
