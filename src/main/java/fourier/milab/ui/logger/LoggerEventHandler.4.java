package fourier.milab.ui.logger;

import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensorType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumTriggerMode;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorPairsParameters;
import com.talvatra.lab_mate.SensorParameters;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LoggerEventHandler {

    /**
     * Calibration rates. The colorimeter currently uses the same 25 per second code as CO2.
     */
    public static final EnumExperimentRate CO2_CALIBRATION_RATE_CODE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    public static final EnumExperimentRate COLORIMETER_CALIBRATION_RATE_CODE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    private boolean mIsSnapshotRun = false;
    /**
     * Keys follow sensorId#channel#measurement#unit. It is a concurrent map because sendRunCmd
     * removes entries while iterating it.
     */
    private ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsList = new ConcurrentHashMap<>();


//*******************************************************************************************************
    public boolean sendRunCmd4WeatherStation() {

        // With no connected weather station sensors nothing is sent and false is returned.
        if (WeatherStationModel.sharedInstance().getConnectedSensors().size() == 0)
            return false;

        EnumExperimentRate rate =  WeatherStationModel.sharedInstance().mRate;

        CommandParameters_run.CommandParameters_run_builder builder =
                new CommandParameters_run.CommandParameters_run_builder(true, false);

        AppUtils.ExperimentInterval experimentInterval = AppUtils.getExperimentInterval(rate);
        int timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);

        builder.setSamplingTimeParams(AppUtils.getSamplingRateUnitByTimeInterval(experimentInterval.TimeInterval), timeUnitsInSampleRt, 0);
        // Weather station runs use their own trigger mode, with no trigger sensor or level. The
        // sample count is 0.
        builder.setTriggerParams(EnumTriggerMode.triggerWeatherStation, EnumSensors.EMPTY, 0, 0, 0f);

        ArrayList<ConnectedSensorParameters> lc = getSDKInstance().getConnectedSensorList();
        Map<Integer, Boolean> isSensorAdded = new HashMap<Integer, Boolean>();
        Map<EnumSensors, Integer> isVirtualSensorsAdded = new HashMap<EnumSensors, Integer>();
        for (int i = 0; i < 20; ++i) {
            //set the default value for each sensor channel number as false, means, no sensor has been added yet
            isSensorAdded.put(i, false);
        }

        //************************* Build Virtual Sensors ********************************************
        for (int i = 0; i < lc.size(); ++i) {
            //set the default channel for each sensor id as -1, means, no sensor has been added yet
            isVirtualSensorsAdded.put(lc.get(i).getUserSensorId(), -1);
        }

        /* Add selected sensors */
        List<WeatherStationSensorModel> ls = WeatherStationModel.sharedInstance().getConnectedSensors();
        for (int selectedSensorIndex = 0; selectedSensorIndex < ls.size(); ++selectedSensorIndex) {

            WeatherStationSensorModel sensorModel = ls.get(selectedSensorIndex);

            // Heat index and dew point are left out of the real sensor and pair passes. The
            // virtual pass below still sends them if their sensor info is virtual.
            if (sensorModel.mSensor.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN ||
                    sensorModel.mSensor.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN) {
                continue;
            }

            int sensorId = sensorModel.mSensor.getUserSensorId().getVal();
            int channelNumber = sensorModel.mSensor.getChannelNumber();
            int measurementId = sensorModel.mMeasurement;
            int unit = sensorModel.mUnit;
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);

            boolean isDrawn = true;
            ConnectedSensorParameters s = sensorModel.mSensor;
            builder.addSensor(EnumSensors.toEnum(sensorId),
                    s.getChannelNumber(),
                    s.getSensorType(),
                    measurementId,
                    units,
                    isDrawn);

            // Marks the channel and the sensor id as taken, so the pair pass does not add them
            // again.
            isSensorAdded.put(s.getChannelNumber(), true);
            isVirtualSensorsAdded.put(s.getUserSensorId(), s.getChannelNumber());
        }

        /* Add virtual sensors */
        for (int selectedSensorIndex = 0; selectedSensorIndex < ls.size(); ++selectedSensorIndex) {

            WeatherStationSensorModel sensorModel = ls.get(selectedSensorIndex);

            if (sensorModel.mSensor.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN ||
                    sensorModel.mSensor.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN) {
                continue;
            }

            int sensorId = sensorModel.mSensor.getUserSensorId().getVal();
            int channelNumber = sensorModel.mSensor.getChannelNumber();
            int measurementId = sensorModel.mMeasurement;
            int unit = sensorModel.mUnit;
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);

            ConnectedSensorParameters s = sensorModel.mSensor;
            SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(s.getUserSensorId());
            SensorPairsParameters pairSensorObj = null;
            ArrayList<SensorPairsParameters> sensorPairs = sensorInfo.getPairs();
            // Stays -1 if no connected sensor matches the pair. -1 is never a free channel, so
            // that pair is not added.
            int channeId = -1;
            /* Add second sensor */
            for (int sensorsPairIndex = 0; sensorsPairIndex < sensorPairs.size(); ++sensorsPairIndex) {
                pairSensorObj = sensorPairs.get(sensorsPairIndex);
                if (pairSensorObj.getIsSensorDisplayed() == true) {
                    continue;
                }

                for (ConnectedSensorParameters cs : lc) {
                    if (cs.getUserSensorId().getVal() == pairSensorObj.getSensorId()) {
                        channeId = cs.getChannelNumber();
                        break;
                    }
                }

                // Adds a hidden companion sensor once, only when its channel is free and the same
                // id is not already on it.
                if (Boolean.FALSE.equals(isSensorAdded.get(channeId))
                        && !Integer.valueOf(channeId).equals(isVirtualSensorsAdded.get(EnumSensors.toEnum(pairSensorObj.getSensorId())))) {
                    builder.addSensor(EnumSensors.toEnum(pairSensorObj.getSensorId()),
                            channeId,
                            s.getSensorType(),
                            measurementId,
                            units,
                            false);
                }
                isSensorAdded.put(channeId, true);
                isVirtualSensorsAdded.put(EnumSensors.toEnum(pairSensorObj.getSensorId()), channeId);
            }
        }


        for (int selectedSensorIndex = 0; selectedSensorIndex < ls.size(); ++selectedSensorIndex) {
            WeatherStationSensorModel sensorModel = ls.get(selectedSensorIndex);
            ConnectedSensorParameters s = sensorModel.mSensor;

            int sensorId = sensorModel.mSensor.getUserSensorId().getVal();
            int channelNumber = sensorModel.mSensor.getChannelNumber();
            int measurementId = sensorModel.mMeasurement;
            int unit = sensorModel.mUnit;
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);

            ConnectedSensorParameters sensor = sensorModel.mSensor;
            SensorParameters sensorObj = sensor.getSensorInfoClone(false);
            // Virtual sensors come after the real ones and their companions.
            if (sensorObj.isVirtual()) {
                builder.addVirtualSensor(EnumSensors.toEnum(sensorId),
                        s.getChannelNumber(),
                        s.getSensorType(),
                        measurementId,
                        units);
            }
        }
        //***************************************************************************************

        if (isWeatherStationRunning()) {
            // While the station is already running, the last run parameters are reused, so the new
            // command keeps them.
            builder.setRunParams(getSDKInstance().getLastWSRunParams().getBuilderRunParams());
        }

        // The flag is set before sendRunCmd, so the send is already handled as a weather station
        // run.
        getSDKInstance().weatherStationFlag = true;
        getSDKInstance().sendRunCmd(builder, false, true);
        return true;
    }

    public void setExperimentRunMode(EnumRunMode runMode) {
        getSDKInstance().setExperimentMode(runMode);
    }

    public EnumRunMode getExperimentMode() {
        return getSDKInstance().getExperimentMode();
    }


    public boolean sendRunCmd() {

        // An empty selection sends no command and still reports success.
        if (mSelectedSensorsList == null || mSelectedSensorsList.size() == 0) {
            return true;
        }

        // Asks for garbage collection before building the run command.
        SystemUtils.GC();

        CommandParameters_run.CommandParameters_run_builder builder =
                new CommandParameters_run.CommandParameters_run_builder(true,
                        mIsSnapshotRun);

        int activeFolderPosition = MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1;
        MiLABXDataFolder currentFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(activeFolderPosition);

        AppUtils.ExperimentInterval experimentInterval = AppUtils.getExperimentInterval(currentFolder.getSamplingRate());
        int timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);

        float rateInSamplesPerSecond;
        float duration = currentFolder.getDuration();
        if (currentFolder.getSamplingType() == 1) {
            // Time lapse sampling uses the one sample per second rate
            rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        } else {
            // Rate code in samples per second
            rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(currentFolder.getSamplingRate());
        }

        // Time lapse folders pass 0 as the sample count. Other folders pass the duration-based
        // count.
        builder.setSamplingTimeParams(AppUtils.getSamplingRateUnitByTimeInterval(experimentInterval.TimeInterval), timeUnitsInSampleRt,
                                      currentFolder.getSamplingType() == 1 ? 0 : getNumberOfSampleForActiveFolder());

        EnumSensors selectedXAxisSensorId = ExperimentSharedPreferences.sharedInstance().getXAxisSensorId();
        int selectedXAxisSensorChannel = ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel();
        int selectedXAxisSensorMeasurement = ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement();
        int selectedXAxisSensorView = ExperimentSharedPreferences.sharedInstance().getXAxisSensorView();

        // A start trigger is set only when the folder names both a sensor and a channel. -1 in
        // either means the run starts without a trigger.
        if (currentFolder.getBasedOnSensorChannel() != -1 &&
                currentFolder.getBasedOnSensorIdSelection() != -1) {
            getSelectedSensorsList();

            /* Set Trigger Sensor Parameters */
            builder.setTriggerParams(currentFolder.getStartSamplingCriteria() == 1 ? EnumTriggerMode.triggerRising : EnumTriggerMode.triggerFalling,
                    EnumSensors.toEnum(currentFolder.getBasedOnSensorIdSelection()),
                    currentFolder.getBasedOnSensorChannel(),
                    currentFolder.getBasedOnSensorMeasurement(),
                    currentFolder.getStartSamplingValue());
        }

        //************************* Build Virtual Sensors ********************************************
        ArrayList<ConnectedSensorParameters> lc = getSDKInstance().getConnectedSensorList();
        Map<Integer, Boolean> isSensorAdded = new HashMap<Integer, Boolean>();
        Map<EnumSensors, Integer> isVirtualSensorsAdded = new HashMap<EnumSensors, Integer>();

        // Channels 0 to 19 start as free. A channel outside that range has no entry, so
        // Boolean.FALSE.equals fails for it and a pair sensor on it is never added.
        for (int i = 0; i < 20; ++i) {
            //set the default value for each sensor channel number as false, means, no sensor has been added yet
            isSensorAdded.put(i, false);
        }
        // Every connected sensor id starts at -1, meaning it is not in the command yet.
        for (int i = 0; i < lc.size(); ++i) {
            //set the default channel for each sensor id as -1, means, no sensor has been added yet
            isVirtualSensorsAdded.put(lc.get(i).getUserSensorId(), -1);
        }

        //The selected sensors are added before any virtual one,
        //so none of them is skipped as a virtual sensor.
        /* Add selected sensors first*/
        for (Map.Entry c : mSelectedSensorsList.entrySet()) {
            String key = (String) c.getKey();
            ConnectedSensorParameters value = (ConnectedSensorParameters) c.getValue();

            // Selection keys have the form sensorId#channel#measurement#unit, all decimal
            // integers. For example "12#3#0#1" is sensor 12, channel 3, measurement 0, unit 1. A
            // key with fewer than four parts or a non-numeric part throws here.
            String keySplit[] = key.split("#");
            int sensorId = Integer.valueOf(keySplit[0]);
            int channelNumber = Integer.valueOf(keySplit[1]);
            int measurementId = Integer.valueOf(keySplit[2]);
            int unit = Integer.valueOf(keySplit[3]);
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);

            EnumSensors sensorEnum = EnumSensors.toEnum(sensorId);
            // The sensor chosen as the X axis goes to position 0, so it comes before every other
            // sensor in the command. All other selected sensors are appended and drawn.
            if (sensorEnum == selectedXAxisSensorId &&
                    value.getChannelNumber() == selectedXAxisSensorChannel &&
                    measurementId == selectedXAxisSensorMeasurement) {
                builder.insertSensorAt(0, EnumSensors.toEnum(sensorId),
                        value.getChannelNumber(),
                        value.getSensorType(),
                        measurementId,
                        units);
            } else {
                builder.addSensor(EnumSensors.toEnum(sensorId),
                        value.getChannelNumber(),
                        value.getSensorType(),
                        measurementId,
                        units,
                        true);
            }

            // Records the channel and the sensor id as taken, so the pair loops below do not add
            // them a second time.
            isSensorAdded.put(value.getChannelNumber(), true);
            isVirtualSensorsAdded.put(value.getUserSensorId(), value.getChannelNumber());
        }

        /* Add second sensor */
        for (Map.Entry c : mSelectedSensorsList.entrySet()) {
            String key = (String) c.getKey();
            ConnectedSensorParameters value = (ConnectedSensorParameters) c.getValue();

            String keySplit[] = key.split("#");
            int sensorId = Integer.valueOf(keySplit[0]);
            int channelNumber = Integer.valueOf(keySplit[1]);
            int measurementId = Integer.valueOf(keySplit[2]);
            int unit = Integer.valueOf(keySplit[3]);
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);

            SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(value.getUserSensorId());
            if (sensorInfo == null) {
                continue;
            }

            SensorPairsParameters pairSensorObj = null;
            ArrayList<SensorPairsParameters> sensorPairs = sensorInfo.getPairs();
            // Stays -1 when no connected sensor matches the pair. -1 is not among the free
            // channels, so nothing is added for it.
            int channeId = -1;
            for (int sensorsPairIndex = 0; sensorsPairIndex < sensorPairs.size(); ++sensorsPairIndex) {
                pairSensorObj = sensorPairs.get(sensorsPairIndex);
                // Pairs the UI already displays are skipped. Only hidden companion sensors are
                // added here.
                if (pairSensorObj.getIsSensorDisplayed() == true) {
                    continue;
                }

                for (ConnectedSensorParameters cs : lc) {

                    if (cs.getUserSensorId().getVal() == pairSensorObj.getSensorId()) {
                        channeId = cs.getChannelNumber();
                        break;
                    }
                }

                // Adds the companion only if its channel is still free and that sensor id is not
                // already in the command on that channel. It is sent undrawn.
                if (Boolean.FALSE.equals(isSensorAdded.get(channeId))
                        && !Integer.valueOf(channeId).equals(isVirtualSensorsAdded.get(EnumSensors.toEnum(pairSensorObj.getSensorId())))) {
                    builder.addSensor(EnumSensors.toEnum(pairSensorObj.getSensorId()),
                            channeId,
                            value.getSensorType(),
                            measurementId,
                            units,
                            false);
                }
                isSensorAdded.put(channeId, true);
                isVirtualSensorsAdded.put(EnumSensors.toEnum(pairSensorObj.getSensorId()), channeId);
            }
        }

        //Send the second sensor of each selected measurement
        for (Map.Entry c : mSelectedSensorsList.entrySet()) {
            String key = (String) c.getKey();
            ConnectedSensorParameters value = (ConnectedSensorParameters) c.getValue();

            String keySplit[] = key.split("#");
            int sensorId = Integer.valueOf(keySplit[0]);
            int channelNumber = Integer.valueOf(keySplit[1]);
            int measurementId = Integer.valueOf(keySplit[2]);
            int unit = Integer.valueOf(keySplit[3]);
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);


            SensorParameters sensor = LabmatesHandler.getSensorInfo(value.getUserSensorId());
            if (sensor == null) {
                continue;
            }

            SensorPairsParameters pairSensorObj = null;
            // Unlike the loop above, these pairs come from the selected measurement and are sent
            // with measurement 0.
            ArrayList<SensorPairsParameters> sensorPairs = sensor.getMeasurement(measurementId).getMeasurementPairs();

            int channeId = -1;
            for (int sensorsPairIndex = 0; sensorsPairIndex < sensorPairs.size(); ++sensorsPairIndex) {
                pairSensorObj = sensorPairs.get(sensorsPairIndex);
                if (pairSensorObj.getIsSensorDisplayed() == true) {
                    continue;
                }

                for (ConnectedSensorParameters cs : lc) {

                    if (cs.getUserSensorId().getVal() == pairSensorObj.getSensorId()) {
                        channeId = cs.getChannelNumber();
                        break;
                    }
                }
                if (Boolean.FALSE.equals(isSensorAdded.get(channeId))
                        && !Integer.valueOf(channeId).equals(isVirtualSensorsAdded.get(EnumSensors.toEnum(pairSensorObj.getSensorId())))) {
                    builder.addSensor(EnumSensors.toEnum(pairSensorObj.getSensorId()),
                            channeId,
                            value.getSensorType(),
                            0,
                            units,
                            false);
                }
                isSensorAdded.put(channeId, true);
                isVirtualSensorsAdded.put(EnumSensors.toEnum(pairSensorObj.getSensorId()), channeId);
            }
        }

        /* Add Hidden VIRTUAL sensors */
        for (Map.Entry c : mSelectedSensorsList.entrySet()) {
            String key = (String) c.getKey();
            ConnectedSensorParameters value = (ConnectedSensorParameters) c.getValue();

            String keySplit[] = key.split("#");
            int sensorId = Integer.valueOf(keySplit[0]);
            int channelNumber = Integer.valueOf(keySplit[1]);
            int measurementId = Integer.valueOf(keySplit[2]);
            int unit = Integer.valueOf(keySplit[3]);
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);


            // Virtual sensors are added last, after every real and companion sensor they may
            // depend on is already in the command.
            SensorParameters sensorObj = value.getSensorInfoClone(false);
            if (sensorObj.isVirtual()) {
                builder.addVirtualSensor(EnumSensors.toEnum(sensorId),
                        value.getChannelNumber(),
                        value.getSensorType(),
                        measurementId,
                        units);
            }
        }
        //***************************************************************************************

        EnumSensors sensorIdSampleFail = getSDKInstance().sendRunCmd(builder, false, false);

        // When a selected sensor failed to run, drop it from the selection and report the failure
        if (sensorIdSampleFail != EnumSensors.EMPTY && sensorIdSampleFail != EnumSensors.MANUAL_SAMPLING) {

            int id = sensorIdSampleFail.getVal();
            String key = null;
            for (Map.Entry c : mSelectedSensorsList.entrySet()) {
                key = (String) c.getKey();

                String keySplit[] = key.split("#");
                int snsId = Integer.valueOf(keySplit[0]);
                if (snsId == id) {
                    // Only the first selected key with the failing sensor id is removed. Removing
                    // while iterating a ConcurrentHashMap does not throw. Returning false tells
                    // the caller the run did not start.
                    mSelectedSensorsList.remove(key);
                    return false;
                }
            }
        }

        // Reset after a successful send, so the next incoming packet counts as the first of this
        // run.
        setIsFirstPacketArrived(false);

        return true;
    }


    /**
     * Samples needed to cover the active folder (the last one) for its duration, plus one for the
     * sample at time zero. For example, 10 seconds at 10 samples per second gives 10 * 10 + 1 =
     * 101. The cast truncates, so 2.5 seconds at 1 per second gives 3.
     */
    public static int getNumberOfSampleForActiveFolder() {
        int activeFolderPosition = MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1;
        MiLABXDataFolder currentFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(activeFolderPosition);

        float duration = currentFolder.getDuration();
        float rateInSamplesPerSecond;
        // Time lapse folders (sampling type 1) count at one sample per second, whatever rate they
        // store.
        if (currentFolder.getSamplingType() == 1) {
            // Time lapse sampling uses the one sample per second rate
            rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        } else {
            // Rate code in samples per second
            rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(currentFolder.getSamplingRate());
        }

        return (int) (duration * rateInSamplesPerSecond) + 1;
    }


    public void showRaw(boolean shouldShowRaw) {
        getSDKInstance().setShowRaw(shouldShowRaw);
    }


    boolean isCalibrationRun = false;
    EnumSensors sensorCalibration;
    int calibrationChannelNumber;
    int calibrationMeasurement;
    int calibrationView;
    int calibrationRange;
    /**
     * Starts a continuous calibration run for one sensor and keeps its sensor, channel, range,
     * measurement and view in the fields above, so other code can tell which calibration is
     * running. The view value is also sent as the single unit code.
     */
    public void sendContinuousCalibration(EnumSensors sensor, int channel, int range, int measurement, int calibrationView) {

        SystemUtils.GC();
        mIsSnapshotRun = false;
        isCalibrationRun = true;

        ArrayList<Short> units = new ArrayList<>();
        calibrationChannelNumber = channel;
        calibrationMeasurement = measurement;
        this.calibrationView = calibrationView;
        calibrationRange = range;
        units.add((short) calibrationView);

        sensorCalibration = sensor;
        SensorParameters sensorObj = getSensorParameters(sensor);
        int sensorTypeCode = sensorObj.getSensorType();
        EnumSensorType sensorType = EnumSensorType.toEnum(sensorTypeCode);
        AppUtils.ExperimentInterval experimentInterval = null;
        int timeUnitsInSampleRt = 1;
        float rateInSamplesPerSecond = 1;
        int seconds = 1;

        // Every branch sets experimentInterval. A case that left it null would fail at
        // setSamplingTimeParams below.
        switch (sensor) {
            case EN_CO2_NDIR:
                experimentInterval = AppUtils.getExperimentInterval(CO2_CALIBRATION_RATE_CODE);
                timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);
                rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(CO2_CALIBRATION_RATE_CODE);

                seconds = 60 * 3; //3 minutes
                break;
            // These CO2 ranges use the same rate and the same 3 minute duration as EN_CO2_NDIR.
            case EN_CO2_NDIR_50000PPM:
            case EN_CO2_NDIR_100000PPM:
            case EN_CO2_NDIR_10000_PLUS_PPM:
                experimentInterval = AppUtils.getExperimentInterval(CO2_CALIBRATION_RATE_CODE);
                timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);
                rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(CO2_CALIBRATION_RATE_CODE);

                seconds = 60 * 3; //3 minutes
                break;
            case EN_COLORIMETER_RED:
            case EN_COLORIMETER_GREEN:
            case EN_COLORIMETER_ORANGE:
            case EN_COLORIMETER_BLUE:
                experimentInterval = AppUtils.getExperimentInterval(COLORIMETER_CALIBRATION_RATE_CODE);
                timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);
                rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(COLORIMETER_CALIBRATION_RATE_CODE);

                seconds = 20; //20 seconds
                break;
            default:
                // Sensors without their own case reuse the CO2 calibration rate but sample for
                // only 5 seconds.
                experimentInterval = AppUtils.getExperimentInterval(CO2_CALIBRATION_RATE_CODE);
                timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);
                rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(CO2_CALIBRATION_RATE_CODE);

                seconds = 5; //default is 5 sec
                break;
        }


        //>> Build run command by ourself
        CommandParameters_run.CommandParameters_run_builder builder;
        builder = new CommandParameters_run.CommandParameters_run_builder(false, mIsSnapshotRun);
        // One sample more than seconds times rate, as in getNumberOfSampleForActiveFolder. At 25
        // samples per second, CO2 gives 180 * 25 + 1 = 4501 samples, the colorimeter 20 * 25 + 1 =
        // 501, and the default 5 * 25 + 1 = 126.
        int numberOfsamples = (int)(seconds * rateInSamplesPerSecond) + 1;
        builder.setSamplingTimeParams(AppUtils.getSamplingRateUnitByTimeInterval(experimentInterval.TimeInterval), timeUnitsInSampleRt, numberOfsamples);

        switch (sensor) {
            case EN_COLORIMETER_RED:
            case EN_COLORIMETER_GREEN:
            case EN_COLORIMETER_ORANGE:
            case EN_COLORIMETER_BLUE:
                //>> add all colorimeter colours
                builder.addSensor(EnumSensors.EN_COLORIMETER_RED,
                        channel,
                        sensorType,
                        0,
                        units);
                builder.addSensor(EnumSensors.EN_COLORIMETER_BLUE,
                        channel,
                        sensorType,
                        0,
                        units);
                builder.addSensor(EnumSensors.EN_COLORIMETER_GREEN,
                        channel,
                        sensorType,
                        0,
                        units);
                builder.addSensor(EnumSensors.EN_COLORIMETER_ORANGE,
                        channel,
                        sensorType,
                        0,
                        units);
                break;
            default:
                builder.addSensor(sensor,
                        channel,
                        sensorType,
                        measurement,
                        units);
                break;
        }



        // Marks this run as a continuous calibration rather than a normal experiment. It must be
        // set before the command is sent.
        builder.getBuilderRunParams().setContinuousCalibration(true);

        getSDKInstance().sendRunCmd(builder, false, false);
    }

}
