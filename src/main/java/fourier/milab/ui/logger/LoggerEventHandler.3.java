package fourier.milab.ui.logger;
import com.talvatra.lab_mate.CommandParameters_timingTrigger;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoggerEventHandler {

    //region ## Members
    public static ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsListCache = new ConcurrentHashMap<>();
    CommunicationBroker mCommunicationBroker = new CommunicationBroker();
    //endregion

    //region # private
    //selected sensors that can act as a triggering sensor
    private ConcurrentHashMap<String, ConnectedSensorParameters> mTriggerSupportedSensorsList = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsList = new ConcurrentHashMap<>();
    private List<String> mStoredUserSelectedSensorList = new ArrayList<>();

    List<String> eliminateRates;
    String portByChannelArr[] = new String[20];

    private List<ConnectedSensorParameters> mConnectedSensorsListCache = new ArrayList<>();
    //endregion

    //region ## Listener Types
    public enum LoggerUserEvent {
        LOGGER_SENSOR_DID_SELECTED ("LOGGER_SENSOR_DID_SELECTED");

        private final String value;

        LoggerUserEvent(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }
    }

    public interface Listener {}
    public interface onSensorDidSelected_Listener extends Listener {
        /**
         * when sensors selected event occurs
         * @param sensor selected sensor
         * @param channel sensor's channel number
         * @param measurementId index of sensor's measurement
         * @param unitId desired units of this measurement
         * @param selected current state holder
         */
        void onSensorDidSelected(ConnectedSensorParameters sensor, int channel, int measurementId, int unitId, boolean selected);
    }
    //endregion

    //region ## sensor manipulation
    public void unSelectSensor(EnumSensors sensor, int channel, int measurementId, int unitId) {
        for (ConnectedSensorParameters connectedSensor : getSDKInstance().getConnectedSensorList()) {

            // Only the first connected sensor that matches the sensor id and channel is handled,
            // and the loop stops after it whether or not that sensor was selected.
            if (connectedSensor.getUserSensorId().getVal() != sensor.getVal() || connectedSensor.getChannelNumber() != channel) {continue;}

            // The selection key is "sensorVal#channel#measurementId#unitId". The lookups,
            // refreshSelectionList and the split in the notify loop all depend on this exact
            // format and its field order.
            String id = sensor.getVal() + "#" + connectedSensor.getChannelNumber() + "#" + measurementId + "#" + unitId;
            if (mSelectedSensorsList.containsKey(id)) {
                mSelectedSensorsList.remove(id);
                if(connectedSensor.getSensorInfoClone(false).canTrigger()){
                    mTriggerSupportedSensorsList.remove(id);
                }
                ConcurrentLinkedQueue<Listener> listeners = getUserInteractionListenerForEvent(LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED);
                // The rates are recomputed and the data handler is notified only when someone
                // listens for the selection event. The plot colour is reset to Integer.MIN_VALUE,
                // the value refreshSelectionList treats as "no colour assigned yet".
                if (listeners != null){
                    AppUtils.eliminateRatesAdnUpdatePreferenced();
                    MiLABXDataHandler.AppData.onSensorDidSelected(connectedSensor, channel, measurementId, unitId, false);
                    connectedSensor.getSensorInfoClone(false).getMeasurement(measurementId).getViewAtIndex(unitId).setColor(Integer.MIN_VALUE);
                    for(Listener listener : listeners){
                        ((onSensorDidSelected_Listener)listener).onSensorDidSelected(connectedSensor, channel, measurementId, unitId, false);
                    }
                }
            }
            break;
        }

        // When the list of allowed rates changes at either end, the stored rate is changed. It
        // becomes the last remaining rate if the list is now shorter than the current rate's
        // ordinal, and RATE_CODE_25_PER_SECOND otherwise. An empty list leaves both the rate and
        // eliminateRates unchanged.
        List<String> remainedRates = AppUtils.eliminateRates();
        if (remainedRates.size() > 0) {
            if((eliminateRates == null) || !((EnumExperimentRate.fromValue(remainedRates.get(0)).ordinal() ==
                    EnumExperimentRate.fromValue(eliminateRates.get(0)).ordinal()) &&
                    (EnumExperimentRate.fromValue(remainedRates.get(remainedRates.size() - 1)).ordinal() ==
                            EnumExperimentRate.fromValue(eliminateRates.get(eliminateRates.size() - 1)).ordinal()))) {
                if(remainedRates.size() - ExperimentSharedPreferences.sharedInstance().getRate().ordinal() < 0) {
                    ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.fromValue(remainedRates.get(remainedRates.size() - 1)));
                }
                else {
                    ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
                }
            }
            eliminateRates = remainedRates;
        }
    }
    //endregion

    //region ## sensor selection helpers
    public String getPortString(int channel){
        if(channel < 0 || channel >= portByChannelArr.length){return "";}

        // Returns "" for a channel outside 0..19 and, after assignPortStrings, for any channel
        // that has no sensor in it.
        return portByChannelArr[channel];
    }

    public void  assignPortStrings(){
        //iterate over list
        Arrays.fill(portByChannelArr, "");

        // The start channel is an offset into the connected sensor list as well as the first
        // channel number of port 1. It is 0 on an Einstein tablet other than eEinstein1, 6 when no
        // stand-alone unit is connected, and 5 otherwise.
        int startChannel = 0;
        if (LabmatesHandler.isEinsteinTablet() && LabmatesHandler.getTabletType() != EnumDeviceType.eEinstein1) {
            startChannel = 0;
        } else if(!getSDKInstance().isStandAloneConnected()) {
            startChannel = 6;
        }else{
            startChannel = 5;
        }

        ArrayList<ConnectedSensorParameters> connectedSensorList = getSDKInstance().getConnectedSensorList();
        //first set the _2 channels and swap
        for(int i = startChannel; i < connectedSensorList.size(); i++){
            ConnectedSensorParameters sensor = connectedSensorList.get(i);
            int channel = sensor.getChannelNumber();

            if(channel == -1){
                continue;
            }

            if(channel == startChannel + 1){
                portByChannelArr[channel] = "1_2";
            }
            else if(channel == startChannel + 3){
                portByChannelArr[channel] = "2_2";
            }
            else if(channel == startChannel + 5){
                portByChannelArr[channel] = "3_2";
            }
            else if(channel == startChannel + 7){
                portByChannelArr[channel] = "4_2";
            }
        }

        for(int i = startChannel; i < connectedSensorList.size(); i++){
            ConnectedSensorParameters sensor = connectedSensorList.get(i);
            int channel = sensor.getChannelNumber();

            if(channel == -1){
                continue;
            }

            // Each even offset is labelled by checking the slot right after it: "n_1" if that slot
            // holds a label, plain "n" if it does not. Offset +4 gives "4_1" or "4", and offset +6
            // gives "3_1" or "3". Neither the "4" nor the "3" assignment checks the index range,
            // so channel + 1 must stay below 20.
            if(channel == startChannel) {
                if(portByChannelArr[channel + 1].compareTo("") != 0){
                    portByChannelArr[channel] = "1_1";
                }else{
                    portByChannelArr[channel] = "1";
                }
            }
            else if(channel == startChannel + 2){
                if(portByChannelArr[channel + 1].compareTo("") != 0){
                    portByChannelArr[channel] = "2_1";
                }else{
                    portByChannelArr[channel] = "2";
                }
            }
            else if(channel == startChannel + 4){
                if(portByChannelArr[channel + 1].compareTo("") != 0){
                    portByChannelArr[channel] = "4_1";
                }else{
                    portByChannelArr[channel] = "3";
                    portByChannelArr[channel] = "4";
                }
            }
            else if(channel == startChannel + 6){
                if(portByChannelArr[channel + 1].compareTo("") != 0){
                    portByChannelArr[channel] = "3_1";
                }else{
                    portByChannelArr[channel] = "3";
                }
            }
        }
    }

    /**
     * get the sensor index in connected sensor list
     */
    public int indexOfSensorInConnecteddSensorsList(ConnectedSensorParameters con) {
        // Starts at -1 and is incremented before the match test, so the first element gets index
        // 0. A sensor matches only when its id, channel and sub-channel are all equal.
        int index = -1;
        for (ConnectedSensorParameters sen : getConnectedSensorsList()) {
            index++;

            if (con.getUserSensorId().getVal() != sen.getUserSensorId().getVal() ||
                    con.getChannelNumber() != sen.getChannelNumber() ||
                    con.getSubChannelNumber() != sen.getSubChannelNumber())
            {
                continue;
            }

            return index;
        }
        return -1;
    }

    /**
     * get the sensor index in the last received connected sensor list, used for plot colors
     */

    public int indexOfSensorInConnecteddSensorsList(int sensorIdVal, int sensorChannel, int subChannelNumber) {
        int index = -1;
        for (ConnectedSensorParameters sen : mCommunicationBroker.lastRecievedStatus.getConnectedSensorList()) {
            index++;

            if (sensorIdVal != sen.getUserSensorId().getVal() ||
                    sensorChannel != sen.getChannelNumber() ||
                    subChannelNumber != sen.getSubChannelNumber())
            {
                continue;
            }

            return index;
        }
        return -1;
    }

    public ConnectedSensorParameters findSensorInSelectedSensorsList(int sensorIdVal, int channelNumber, int measurementId, int unitId) {
        for (Map.Entry<String, ConnectedSensorParameters> selectedSensor : mSelectedSensorsList.entrySet()) {
            // Keys are compared as strings that are built with the same format as the selection
            // key.
            if (selectedSensor.getValue().getUserSensorId().getVal() != sensorIdVal ||
                    selectedSensor.getKey().compareTo(Integer.toString(sensorIdVal) + "#" + channelNumber + "#" + Integer.toString(measurementId) + "#" + Integer.toString(unitId)) != 0)
            {
                continue;
            }

            return selectedSensor.getValue();
        }
        return null;
    }

    public ConnectedSensorParameters findSensorInConnectedSensorsList(int sensorIdVal, int channelNumber, int subChannelNumber) {
        for (ConnectedSensorParameters sen : getSDKInstance().getConnectedSensorList()) {
            if (sensorIdVal != sen.getUserSensorId().getVal() ||
                    channelNumber != sen.getChannelNumber() ||
                    subChannelNumber != sen.getSubChannelNumber())
            {
                continue;
            }

            return sen;
        }
        return null;
    }

    /**
     * These devices are left out of the add/remove comparison that refreshSelectionList runs on
     * reconnect.
     */
    private boolean isIgnoreDevice(EnumSensors sensorId)
    {
        return (sensorId == EnumSensors.DEVICE_INTERNAL_HEART_RATE || sensorId == EnumSensors.EN_HEAR_TRATE_200_BPM ||
                sensorId == EnumSensors.EN_HEAT_INDEX_BUILT_IN || sensorId == EnumSensors.DEVICE_INTERNAL_CAMERA);
    }

    /**
     * update selection list
     */
    public synchronized void refreshSelectionList()
    {
        // A non-empty cache means an earlier list has already been processed. Sensors are then
        // compared against it: ones that disappeared are deselected and new ones are added. When
        // the cache is empty, the selection is rebuilt from scratch.
        ArrayList<ConnectedSensorParameters> currentSensorsList = getSDKInstance().getConnectedSensorList();
        // check if this is the first update from new connection
        if(mConnectedSensorsListCache.size() != 0) {
            ConcurrentHashMap<String, ConnectedSensorParameters> newSelectedItems = new ConcurrentHashMap<>();
            // remove sensors that were actually removed
            for (ConnectedSensorParameters sen : mConnectedSensorsListCache) {
                // Only sensors where either the generic id or the user id has no adapter type take
                // part in the comparison, and the ignored devices are skipped.
                if( (updateSensorGenericType(sen.getGenericSensorId()) == EnumSensorAdapterType.e_noAdapter ||
                        updateSensorGenericType(sen.getUserSensorId()) == EnumSensorAdapterType.e_noAdapter) &&
                        !isIgnoreDevice(sen.getUserSensorId()))
                {

                    boolean foundNew = false;
                    for (ConnectedSensorParameters newSen : currentSensorsList) {
                        if ((updateSensorGenericType(sen.getGenericSensorId()) == EnumSensorAdapterType.e_noAdapter ||
                                updateSensorGenericType(sen.getUserSensorId()) == EnumSensorAdapterType.e_noAdapter) &&
                                newSen.getUserSensorId().getVal() == sen.getUserSensorId().getVal() &&
                                newSen.getChannelNumber() == sen.getChannelNumber() &&
                                newSen.getSubChannelNumber() == sen.getSubChannelNumber()) {
                            foundNew = true;
                            break;
                        }
                    }

                    if (foundNew == false) {
                        SensorParameters originalSen = sen.getSensorInfoClone(false);
                        List measurements = originalSen.getMeasurements();
                        for(int i = 0; i < measurements.size(); i++){
                            // The unit index comes from preferences, so the key that is removed
                            // must use the same unit that was in force when the sensor was
                            // selected. Otherwise the entry stays in the lists.
                            int unitId = MiLABXSharedPreferences.measurementUnitIndex(MiLABXApplication.sharedInstance(), sen.getUserSensorId(), i);
                            String id = sen.getUserSensorId().getVal() + "#" + sen.getChannelNumber() + "#" + i + "#" + unitId;
                            mSelectedSensorsList.remove(id);
                            mSelectedSensorsListCache.remove(id);
                            MiLABXDataHandler.AppData.onSensorDidSelected(sen, sen.getChannelNumber(), i, unitId, false);
                        }
                    }

                }
            }
            // add new sensors settings
            for(ConnectedSensorParameters sen : currentSensorsList) {
                if( (updateSensorGenericType(sen.getGenericSensorId()) == EnumSensorAdapterType.e_noAdapter ||
                        updateSensorGenericType(sen.getUserSensorId()) == EnumSensorAdapterType.e_noAdapter) &&
                        !isIgnoreDevice(sen.getUserSensorId()))
                {
                    boolean foundSen = false;
                    for(ConnectedSensorParameters cachedSen : mConnectedSensorsListCache) {
                        if( (updateSensorGenericType(cachedSen.getGenericSensorId()) == EnumSensorAdapterType.e_noAdapter ||
                                updateSensorGenericType(cachedSen.getUserSensorId()) == EnumSensorAdapterType.e_noAdapter) &&
                                sen.getUserSensorId().getVal() == cachedSen.getUserSensorId().getVal() &&
                                sen.getChannelNumber() == cachedSen.getChannelNumber() &&
                                sen.getSubChannelNumber() == cachedSen.getSubChannelNumber())
                        {
                            foundSen = true;
                            break;
                        }
                    }

                    if (foundSen == false) {
                        SensorParameters originalSen = sen.getSensorInfoClone(false);
                        List measurements = originalSen.getMeasurements();
                        for(int i = 0; i < measurements.size(); i++){
                            int unitId = MiLABXSharedPreferences.measurementUnitIndex(MiLABXApplication.sharedInstance(), sen.getUserSensorId(), i);
                            String id = sen.getUserSensorId().getVal() + "#" + sen.getChannelNumber() + "#" + i + "#" + unitId;

                            //internal and built-in sensors are selected only if the user selected them before
                            if(!mStoredUserSelectedSensorList.contains(id) &&
                                    (EnumSensors.isDeviceInternalSensor(sen.getUserSensorId()) || EnumSensors.isBuiltInSensor(sen.getUserSensorId())))
                            {
                                continue;
                            }

                            if(mSelectedSensorsList.containsKey(id) || mSelectedSensorsListCache.containsKey(id) || mSelectedSensorsListCache.containsKey(id)){
                                continue;
                            }

                            // Integer.MIN_VALUE marks a measurement view with no colour. A colour
                            // is assigned from the sensor's position in the last status and the
                            // measurement index.
                            if(originalSen.getMeasurement(i).getViewAtIndex(unitId).getColor() == Integer.MIN_VALUE){
                                originalSen.getMeasurement(i).getViewAtIndex(unitId).setColor(AppUtils.getPlotColor(indexOfSensorInConnecteddSensorsList(sen.getUserSensorId().getVal(), sen.getChannelNumber(), sen.getSubChannelNumber()), i));
                            }

                            mSelectedSensorsList.put(id, sen);
                            //collected to report the selection once below
                            newSelectedItems.put(id, sen);
                        }
                    }
                }
            }

            //updating all in the new items as new
            for(String id : mSelectedSensorsList.keySet()){
                if(newSelectedItems.containsKey(id)){
                    // The measurement and unit are read back from key fields 2 and 3.
                    String[] indexes = id.split("#");
                    int measurementId = Integer.parseInt(indexes[2]);
                    int unitId = Integer.parseInt(indexes[3]);
                    ConnectedSensorParameters sen = mSelectedSensorsList.get(id);
                    MiLABXDataHandler.AppData.onSensorDidSelected(sen, sen.getChannelNumber(), measurementId, unitId, true);
                }
            }

        }else{
            // On a fresh connection this path skips the internal heart-rate and camera devices and
            // any sensor that has adapter types on both ids. It reports each new selection right
            // away.
            clearSelectionSensorList();
            for (ConnectedSensorParameters sen : currentSensorsList) {
                if( sen.getUserSensorId() == EnumSensors.DEVICE_INTERNAL_HEART_RATE ||
                        (updateSensorGenericType(sen.getGenericSensorId()) != EnumSensorAdapterType.e_noAdapter &&
                                updateSensorGenericType(sen.getUserSensorId()) != EnumSensorAdapterType.e_noAdapter) ||
                        sen.getUserSensorId() == EnumSensors.DEVICE_INTERNAL_CAMERA)	{continue;}

                SensorParameters originalSen = sen.getSensorInfoClone(false);
                List measurements = originalSen.getMeasurements();
                for(int i = 0; i < measurements.size(); i++){

                    int unitId = MiLABXSharedPreferences.measurementUnitIndex(MiLABXApplication.sharedInstance(), sen.getUserSensorId(), i);
                    String id = sen.getUserSensorId().getVal() + "#" + sen.getChannelNumber() + "#" + i + "#" + unitId;

                    //internal and built-in sensors are selected only if the user selected them before
                    if(!mStoredUserSelectedSensorList.contains(id) &&
                            (EnumSensors.isDeviceInternalSensor(sen.getUserSensorId()) || EnumSensors.isBuiltInSensor(sen.getUserSensorId())))
                    {
                        continue;
                    }

                    if(mSelectedSensorsList.containsKey(id) || mSelectedSensorsListCache.containsKey(id) || mSelectedSensorsListCache.containsKey(id)){
                        continue;
                    }

                    if(originalSen.getMeasurement(i).getViewAtIndex(unitId).getColor() == Integer.MIN_VALUE){
                        originalSen.getMeasurement(i).getViewAtIndex(unitId).setColor(AppUtils.getPlotColor(indexOfSensorInConnecteddSensorsList(sen.getUserSensorId().getVal(), sen.getChannelNumber(), sen.getSubChannelNumber()), i));
                    }

                    mSelectedSensorsList.put(id, sen);

                    //explicit call for sensor selected because we got a fresh list of selections and the new measures we added are also new
                    MiLABXDataHandler.AppData.onSensorDidSelected(sen, sen.getChannelNumber(), i, unitId, true);
                }
            }

            // This add is undone further down, where the cache is cleared and refilled with the
            // current list.
            mConnectedSensorsListCache.addAll(currentSensorsList);
        }

        //rebuild the stored selection and the trigger supported lists from the current selection
        Iterator<Map.Entry<String, ConnectedSensorParameters>> it = mSelectedSensorsList.entrySet().iterator();

        // The trigger list and the stored selection are always rebuilt from the current selection,
        // so they never keep keys that were removed above. The stored list then feeds the internal
        // and built-in check on the next refresh.
        mTriggerSupportedSensorsList.clear();
        mStoredUserSelectedSensorList.clear();

        while (it.hasNext()) {
            Map.Entry<String, ConnectedSensorParameters> sensor = it.next();
            ConnectedSensorParameters connectedSensor = sensor.getValue();
            String id = sensor.getKey();

            mStoredUserSelectedSensorList.add(id);

            if(connectedSensor.getSensorInfoClone(false).canTrigger()){
                mTriggerSupportedSensorsList.put(id, connectedSensor);
            }
        }

        AppUtils.eliminateRatesAdnUpdatePreferenced();

        // The cache must hold the current list so that the next refresh can tell which sensors
        // were added and which were removed.
        mConnectedSensorsListCache.clear();
        mConnectedSensorsListCache.addAll(currentSensorsList);
        setRateAfterSelectedSensorChange();
    }


    public void updateSensorSelectionCacheFromSelectionList()
    {
        updateSensorSelectionCacheFromSelectionList(true);
    }

    /**
     * With clearCache set to false, entries are merged into the static cache, and keys that are no
     * longer selected stay in it.
     */
    public void updateSensorSelectionCacheFromSelectionList(boolean clearCache)
    {
        Iterator<Map.Entry<String, ConnectedSensorParameters>> it = mSelectedSensorsList.entrySet().iterator();

        if(clearCache)
        {
            mSelectedSensorsListCache.clear();
        }

        while (it.hasNext()) {
            Map.Entry<String, ConnectedSensorParameters> sensor = it.next();
            String id = sensor.getKey();
            ConnectedSensorParameters sen = sensor.getValue();
            mSelectedSensorsListCache.put(id, sen);
        }
    }

    public boolean isSensorSelected(ConnectedSensorParameters sen, int measurementId, int unitId)
    {
        for(Map.Entry<String, ConnectedSensorParameters> selectedSensor : mSelectedSensorsList.entrySet()) {
            if(selectedSensor.getValue().getUserSensorId().getVal() != sen.getUserSensorId().getVal() ||
                    selectedSensor.getKey().compareTo(sen.getUserSensorId().getVal() + "#" + sen.getChannelNumber() + "#" + measurementId + "#" + unitId) != 0){continue;}

            return true;

        }

        return false;
    }

    /**
     * check if the given measurement and unit of the sensor on the channel is selected
     */
    public synchronized boolean isSensorSelected(EnumSensors sensorId, int channelNumber, int measurementId, int unitId)
    {
        Set<Map.Entry<String, ConnectedSensorParameters>> sensorsList = mSelectedSensorsList.entrySet();
        for (Map.Entry<String, ConnectedSensorParameters> connectedSensor : sensorsList) {

            if( connectedSensor.getValue().getUserSensorId().getVal() != sensorId.getVal() ||
                connectedSensor.getKey().compareTo(sensorId.getVal() + "#" + channelNumber + "#" + measurementId + "#" + unitId) != 0 )
            {
                continue;
            }

            return true;

        }

        return false;
    }

    /**
     * check if the given measurement and unit of the sensor on the channel is selected
     */

    public boolean isSensorSelected(SensorParameters sen, int channelNumber, int measurementId, int unitId) {
        for (Map.Entry<String, ConnectedSensorParameters> selectedSensor : mSelectedSensorsList.entrySet()) {
            if (selectedSensor.getValue().getUserSensorId().getVal() != sen.getSensorID().getVal() ||
                    selectedSensor.getKey().compareTo(Integer.toString(sen.getSensorID().getVal()) + "#" + channelNumber + "#" + Integer.toString(measurementId) + "#" + Integer.toString(unitId)) != 0)
            {
                continue;
            }

            return true;
        }

        return false;
    }

    public boolean isEinsteinTablet()
    {
        return LabmatesHandler.isEinsteinTablet();
    }

    public void forceUpdateFW(){if(isEinsteinTablet()){LabmatesHandler.getInstance().forceUpdateFW();}}

    public void sendTimingTriggerRun(){
        // Nothing is sent when no sensor is selected.
        if(mSelectedSensorsList == null || mSelectedSensorsList.size() == 0){
            return;
        }

        SystemUtils.GC();

        CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder timingTrigger = new CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder();
        for (Map.Entry<String, ConnectedSensorParameters> sensor : this.mSelectedSensorsList.entrySet()) {
            ConnectedSensorParameters connectedSensor = sensor.getValue();
            // Each selected key adds one channel with a fixed value of 2048. If one sensor has
            // several selected measurements, the same channel is added more than once.
            timingTrigger.addChannel((short)(connectedSensor.getChannelNumber()), connectedSensor.getSensorType(), 2048, connectedSensor.getSubChannelNumber());
        }

        CommandParameters_timingTrigger timingTriggerCommand = timingTrigger.createCmd();
        getSDKInstance().sendTimingTriggerRun(timingTriggerCommand);
    }
}
