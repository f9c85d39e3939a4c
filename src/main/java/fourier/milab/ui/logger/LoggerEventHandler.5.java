package fourier.milab.ui.logger;

import android.content.Context;
import android.content.ContextWrapper;
import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.CalibrationData;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommandCodes;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumTriggerMode;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorMeasurementParameters;
import com.talvatra.lab_mate.SensorPairsParameters;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoggerEventHandler {

	ConcurrentLinkedQueue<Float> continuousCalibrationSamples = new ConcurrentLinkedQueue<>();
	Float[] continuousColorimeterCalibrationSamples = new Float[4];
	int numberOfSamplesToSave = 25;

	private onContinuousCalibrationEndedListener continuousCalibrationEndedListener;
	private Context mContext;

	private float calibrationReadingValue = 0;
	int calibrationChannelNumber;
	EnumSensors sensorCalibration;
	int calibrationRange;
	int calibrationMeasurement;
	int calibrationView;
	boolean isCalibrationRun = false;

	public interface onContinuousCalibrationEndedListener{
		void onCalibrationOffsetReceived(int offset);
	}

	private void saveDataToCalibration(ArrayList<float[]> data, int numOfData) {
		for (int i = 0; i < numOfData; i++) {
			// Keeps a sliding window of at most numberOfSamplesToSave samples from the first data
			// row, with the oldest dropped first; with the default of 25, the 26th sample evicts
			// the 1st.
			if (continuousCalibrationSamples.size() >=  numberOfSamplesToSave){
				continuousCalibrationSamples.poll();
			}
			continuousCalibrationSamples.add(data.get(0)[i]);
		}
		switch (sensorCalibration) {
			case EN_COLORIMETER_RED:
				case EN_COLORIMETER_GREEN:
					case EN_COLORIMETER_ORANGE:
						case EN_COLORIMETER_BLUE:
							// For colorimeter calibration only the last sample of each of the four
							// data rows is kept, so data must hold at least four rows and
							// numOfData must be at least 1.
							continuousColorimeterCalibrationSamples[0] = data.get(0)[numOfData - 1];
							continuousColorimeterCalibrationSamples[1] = data.get(1)[numOfData - 1];
							continuousColorimeterCalibrationSamples[2] = data.get(2)[numOfData - 1];
							continuousColorimeterCalibrationSamples[3] = data.get(3)[numOfData - 1];
							break;
		}
	}

	/**
	 * Ends a continuous calibration run: it averages the window and then either sends the offset
	 * to the device or reports it through the listener, depending on the sensor.
	 */
	private void onRunContinuousCalibrationEnd() {
		isCalibrationRun = false;
		float avg = 0;
		for (Float f : continuousCalibrationSamples){
			avg += f;
		}
		// The queue is emptied before the average is used, so every calibration run starts from an
		// empty window.
		continuousCalibrationSamples.clear();

		// The sum is divided by the window size, not by the number of samples collected, so a run
		// shorter than numberOfSamplesToSave pulls the average toward zero; 10 samples of 500 with
		// a window of 25 give 200.
		avg = avg / numberOfSamplesToSave;
		switch (sensorCalibration) {
			case EN_CO2_NDIR:
				case EN_CO2_NDIR_50000PPM:
					case EN_CO2_NDIR_100000PPM:
						case EN_CO2_NDIR_10000_PLUS_PPM:
							// The CO2 offset moves the averaged reading to 420; an average of 400
							// gives an offset of 20, and 430 gives -10.
							int offset = (int) (420 - avg); //current - set to 420
							sendOffsetCalibrationCmd(offset);
							break;
			case EN_COLORIMETER_RED:
				case EN_COLORIMETER_GREEN:
					case EN_COLORIMETER_ORANGE:
						case EN_COLORIMETER_BLUE:
							// Each stored reading is scaled as a percentage of 4095, so 50 gives
							// 2047.5. The slots map to red, blue, green and orange in that order,
							// which differs from the order of the case labels.
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[0] * 4095 / 100, EnumSensors.EN_COLORIMETER_RED);
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[1] * 4095 / 100, EnumSensors.EN_COLORIMETER_BLUE);
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[2] * 4095 / 100, EnumSensors.EN_COLORIMETER_GREEN);
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[3] * 4095 / 100, EnumSensors.EN_COLORIMETER_ORANGE);
							continuousCalibrationEndedListener.onCalibrationOffsetReceived(0);
							break;
			default:
				// For any other sensor the offset moves the average to calibrationReadingValue; a
				// target of 10 with an average of 7.6 gives (int) 2.4 = 2, since the cast
				// truncates toward zero.
				offset = (int) (calibrationReadingValue - avg);
				if (continuousCalibrationEndedListener != null){
					continuousCalibrationEndedListener.onCalibrationOffsetReceived(offset);
				}

		}
	}

	/**
	 * Sets the reference of all four colorimeter channels to the 4095 full-scale value used in the
	 * scaling above.
	 */
	public void resetColorimeterCalibration() {
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_RED);
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_BLUE);
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_GREEN);
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_ORANGE);
	}

	/**
	 * Collects the first measurement ID of every sensor in the first setup of the active workbook.
	 * Sensors whose enum value is 0 are skipped.
	 */
	public List<Integer> getMeasurementsFromSetupSensors() {
		// get sensors from workbook:
		List<MiLABXDBHandler.WorkbookSensor> workbookSensors = MiLABXWorkbookBuilder.getInstance().
				getActiveWorkbook().setups.get(0).sensors;

		List<Integer> workbookMeasurements = new ArrayList<>();
		for (MiLABXDBHandler.WorkbookSensor sensor : workbookSensors) {
			if (EnumSensors.toEnum(sensor.sensor_id).getVal() != 0) { // ignore "NONE"
				int userMeasurementId = getSensorParameters(EnumSensors.toEnum(sensor.sensor_id)).getMeasurement(0).getMeasurementId();
				workbookMeasurements.add(userMeasurementId);
			}
		}

		return workbookMeasurements;
	}

	/**
	 * Returns true when some measurement required by the workbook is not offered by any selected
	 * sensor. The measurements listed in the setup take precedence over those derived from its
	 * sensors, and if both are empty the result is false.
	 */
	public boolean isWorkbookMeasurementsMissing() {
		// get workbook user measurements:
		List<MiLABXDBHandler.WorkbookSetup> setups = MiLABXWorkbookBuilder.getInstance().
				getActiveWorkbook().setups;

		List<Integer> workbookMeasurements = setups.get(0).workbookMeasurements;
		if (workbookMeasurements == null || workbookMeasurements.isEmpty()) {
			workbookMeasurements = getMeasurementsFromSetupSensors();
		}

		if (workbookMeasurements == null || workbookMeasurements.isEmpty()){
			return false;
		}

		// get selected sensors measurements:
		List<Integer> selectedMeasurements = new ArrayList<>();

		ConcurrentHashMap<String, ConnectedSensorParameters> connectedSensors =
				getSelectedSensorsList();

		Iterator it = connectedSensors.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ConnectedSensorParameters> pair =
					(Map.Entry<String, ConnectedSensorParameters>) it.next();
			ConnectedSensorParameters currentSensor = pair.getValue();

			for (SensorMeasurementParameters sensorMeasurement : currentSensor.getSensorInfo().getMeasurements()) {
				selectedMeasurements.add(sensorMeasurement.getMeasurementId());
			}
		}

		Set<Integer> measurementsSet = new HashSet<>(selectedMeasurements);
		for (Integer measurement : workbookMeasurements) {
			if (!measurementsSet.contains(measurement)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the selection from the first workbook setup. Each workbook sensor takes the first
	 * connected channel whose key is not already used, so two identical workbook sensors end up on
	 * different channels. The method returns true only if every sensor got a channel. An empty
	 * sensor list returns false and leaves the selection cleared.
	 */
	public boolean updateSelectedSensorsFromWorkbook(ContextWrapper mContext){

		// get workbook setups:
		List<MiLABXDBHandler.WorkbookSetup> setups = MiLABXWorkbookBuilder.getInstance().
				getActiveWorkbook().setups;

		MiLABXDBHandler.WorkbookSetup setup1 = setups.get(0);
		boolean isUpdateSuccess = false;
		clearSelectionSensorList();
		List<MiLABXDBHandler.WorkbookSensor> workbookSensors = setup1.sensors;
		if(workbookSensors != null && workbookSensors.size() >= 1) {

			// stays true only if every workbook sensor got a channel
			boolean allSensorsSelected = true;
			for (Iterator<MiLABXDBHandler.WorkbookSensor> iterator = workbookSensors.iterator(); iterator.hasNext(); ) {

				MiLABXDBHandler.WorkbookSensor workbookSensor = iterator.next();

				boolean isSensorSelected = false;
				ArrayList<ConnectedSensorParameters> connectedSensors = getConnectedSensorsForSensor(workbookSensor.sensor_id);
				// Stopping at the first sensor with no connected match leaves the selection
				// partial, but the cache is still refreshed below.
				if (connectedSensors.isEmpty()) {

					// prevents incomplete copy from database.
					allSensorsSelected = false;
					break;
				}
				Iterator it = connectedSensors.iterator();
				while (it.hasNext()) {
					ConnectedSensorParameters currentSensor = (ConnectedSensorParameters) it.next();
					int unitTypeEnum = 0;
					try {
						unitTypeEnum = MiLABXSharedPreferences.measurementUnitIndex(mContext, currentSensor.getUserSensorId(),
								workbookSensor.measurement_id);
					} catch (Exception e) {
						// keep the default unit index
					}
					// The unit index is part of the key, so the same channel can be selected again
					// with a different unit.
					String mapKey = "" + currentSensor.getUserSensorId().getVal() + "#" + currentSensor.getChannelNumber() + "#"
							+ workbookSensor.measurement_id + "#" + unitTypeEnum;

					// mapKey format = sensorId + "#" + channel + "#" + measurementId + "#" + unitIndex
					if (getSelectedSensorsList().containsKey(mapKey)) {
						continue;
					} else {
						// save the first free channel only:
						getSelectedSensorsList().put(mapKey, currentSensor);
						isSensorSelected = true;
						break;
					}
				}
				if (isSensorSelected == false) {
					allSensorsSelected = false;
				}
			}
			isUpdateSuccess = allSensorsSelected;
			updateSensorSelectionCacheFromSelectionList();
		}
		return isUpdateSuccess;
	}

	//UI Methods:
	public String getSensorNameById(int id, int unit){

		String sensorName = CSensorsInfo.getInstance().getSensorName(id, unit);

		return AppUtils.localizeString(mContext.getPackageName(),mContext, sensorName);
	}

	public String getSensorNameById(int id){

		String sensorName = CSensorsInfo.getInstance().getSensorName(id);
		return AppUtils.localizeString(mContext.getPackageName(),mContext, sensorName);
	}

	// UI and Calibration Methods:
	public ArrayList<ConnectedSensorParameters> getConnectedSensorsForSensor(int id) {
		ArrayList<ConnectedSensorParameters> connectedSensors = new ArrayList<>();

		// A sensor with a group list matches when any group entry equals id; otherwise it matches
		// on its own user sensor ID. A duplicate group entry adds the same sensor twice.
		for (ConnectedSensorParameters connectedSensor : getSDKInstance().getConnectedSensorList()) {
			// checks both groups with sensors and userSensorId:
						ArrayList<Integer> groupsWithSensors =
								connectedSensor.getSensorInfo().getGroupsWithSensors();
						if(groupsWithSensors == null){
							if (id == connectedSensor.getUserSensorId().getVal()){
								connectedSensors.add(connectedSensor);
							}
						}else {
							for (Integer sensorId : groupsWithSensors) {
								if (sensorId == id) {
									connectedSensors.add(connectedSensor);
								}
							}
						}
		}

		return connectedSensors;

	}

	public CalibrationData setChannelCalibration (int numOfPoints, EnumSensors sensor, float x1, float y1,
												  float x2, float y2,
												  int calibrateMode, int channelNumber,
												  long view) {

		return getSDKInstance().setChannelCalibration(numOfPoints, sensor, x1, y1, x2, y2,
				calibrateMode, channelNumber, view);
	}

	public void sendFactoryCalibrationCmd (EnumSensors sensor, int channelNumber,
										   int regionIndex,
										   float calibrationLowPoint, float calibrationHighPoint,
										   float lowPercentOfFullScale, float highPercentOfFullScale,
										   int measurement,
										   int viewIndex) {
		getSDKInstance().sendFactoryCalibrationCmd(sensor, channelNumber, regionIndex,
				calibrationLowPoint, calibrationHighPoint, lowPercentOfFullScale, highPercentOfFullScale,
				measurement, viewIndex);


	}
	public void sendResetFactoryCalibrationCmd (int channelNumber, int calibrationViews) {
		getSDKInstance().sendResetFactoryCalibraion(channelNumber, calibrationViews);
	}

	public void sendOffsetCalibrationCmd (int calibrationOffset){
		getSDKInstance().sendOffsetCalibrationCmd(sensorCalibration, calibrationChannelNumber, calibrationRange,
				calibrationOffset, calibrationMeasurement, calibrationView);
	}

	// Experiment methods
	// without sensors selection.
	public void sendStopCmd () {
		getSDKInstance().sendStop();
	}

	// with sensors selection.
	public void sendSetIdCmd (int channelNumber, EnumSensors sensorTypeToSensorIdRequest,
										 EnumSensors sensorTypeToSensorIDRespond) {
		getSDKInstance().sendSetIdCmd(channelNumber, sensorTypeToSensorIdRequest, sensorTypeToSensorIDRespond);
	}

	public void sendSetRangeCmd (int channelNumber, EnumSensors SensorTypeEnum, EnumSensors SensorID) {
		getSDKInstance().sendSetRange(channelNumber, SensorTypeEnum, SensorID);
	}

	/**
	 * Sends a one-shot snapshot run at a one-second rate with no trigger. It returns false without
	 * sending anything when the weather station has no sensors.
	 */
	public boolean sendSnapshotCmd4WeatherStation() {

		WeatherStationModel model = WeatherStationModel.sharedInstance();
		if(model.getConnectedSensors().size() == 0){
			return false;
		}
		//Samling rate/Time Interval
		EnumExperimentRate samplingRate = EnumExperimentRate.RATE_CODE_EVERY_1_SECOND; //Collect every 1 sec
		CommandParameters_run.CommandParameters_run_builder runCmdChainBuilder = new
				CommandParameters_run.CommandParameters_run_builder(true, true);

		//Samling parameters
		AppUtils.ExperimentInterval interval = AppUtils.getExperimentInterval(samplingRate);
		int SAMPLES_PER_SEC_HAD_800000_BAUDRATE = AppUtils.getSamplesPerTimeUnitByTimeInterval(interval.TimeInterval);
		runCmdChainBuilder.setSamplingTimeParams(
				AppUtils.getSamplingRateUnitByTimeInterval(interval.TimeInterval),
				SAMPLES_PER_SEC_HAD_800000_BAUDRATE,
				1);

		//Only automatic for snapshot command!
		runCmdChainBuilder.setTriggerParams(EnumTriggerMode.noTrigger,
				EnumSensors.EMPTY,
				0,
				0,
				0);

		ArrayList<ConnectedSensorParameters> connectedSensors =
				getSDKInstance().getConnectedSensorList();

		HashMap<Integer, Boolean> addedChannels = new HashMap<>();
		HashMap<EnumSensors,Integer> addedBuildInSensors = new HashMap<>();
		// Channels 0 to 19 start as unused, and every connected sensor starts as not yet placed
		// (-1).
		for (int i = 0; i < 20; i++){
			addedChannels.put(i, false);
		}
		for (int i = 0; i < connectedSensors.size(); i++){
			addedBuildInSensors.put(connectedSensors.get(i).getUserSensorId(), -1);
		}

		List<WeatherStationSensorModel> connectedSensors2 = model.getConnectedSensors();
		for (WeatherStationSensorModel currentSensor2 : connectedSensors2){

			//Cycle for raw sensors only.
			ConnectedSensorParameters currentSensor = currentSensor2.mSensor;
			// The built-in heat index and dew point sensors are skipped in both passes, so neither
			// is added to the run by its own entry.
			if (currentSensor.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN ||
					currentSensor.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN){
				continue;
			}

			//Get all needed variables from currentSensor needed for "addSensor()" method.
			int sensorId = currentSensor.getUserSensorId().getVal();
			int channel = currentSensor.getChannelNumber();
			int sensorType = currentSensor.getSensorType();
			ArrayList<Short> rangeIndexes = new ArrayList<>();

			int measurementId = currentSensor2.mMeasurement;
			rangeIndexes.add((short) currentSensor2.mUnit);

			runCmdChainBuilder.addSensor(EnumSensors.toEnum(sensorId), channel, sensorType, measurementId, rangeIndexes);
			addedChannels.put(currentSensor.getChannelNumber(), true);
			addedBuildInSensors.put(currentSensor.getUserSensorId(), currentSensor.getChannelNumber());
		}

		// This second pass runs after every displayed sensor has been added, so that the channel
		// checks below see all of them before any hidden paired sensor is added.
		for (WeatherStationSensorModel currentSensor2 : connectedSensors2){
			ConnectedSensorParameters currentSensor = currentSensor2.mSensor;
			if (currentSensor.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN ||
					currentSensor.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN){
				continue;
			}

			//Get all needed variables from currentSensor needed for "addSensor()" method.
			int sensorId = currentSensor.getUserSensorId().getVal();
			int channel = currentSensor.getChannelNumber();
			int sensorType = currentSensor.getSensorType();
			ArrayList<Short> rangeIndexes = new ArrayList<>();

			int measurementId = currentSensor2.mMeasurement;
			int unit = currentSensor2.mUnit;
			rangeIndexes.add((short) unit);
			// temp stays -1 when no connected sensor matches the pair. Channel -1 was never put in
			// addedChannels, so get returns null, the FALSE test fails and nothing is added.
			int temp = -1;

			// add the hidden paired sensors on their own channels
			for (SensorPairsParameters p : LabmatesHandler.getSensorInfo(currentSensor.getUserSensorId()).getPairs()) {
				if (!p.getIsSensorDisplayed()) {
					for (ConnectedSensorParameters pairedSensor : connectedSensors) {
						if (pairedSensor.getUserSensorId().getVal() == p.getSensorId()) {
							temp = pairedSensor.getChannelNumber();
							break;
						}
					}
					// A hidden pair is added only if its channel is still free and it is not
					// already placed on that channel. The paired sensor reuses the displaying
					// sensor's type, measurement and unit.
					if (addedChannels.get(temp) == Boolean.FALSE
							&& !Integer.valueOf(temp).equals(addedBuildInSensors.get(EnumSensors.toEnum(p.getSensorId())))) {
						runCmdChainBuilder.addSensor(EnumSensors.toEnum(p.getSensorId()), temp, sensorType, measurementId, rangeIndexes);
					}
					addedChannels.put(temp, true);
					addedBuildInSensors.put(EnumSensors.toEnum(p.getSensorId()), temp);
				}
			}
		}
		// The command code is switched to snapshot after the chain is built, and only then is the
		// run command sent.
		runCmdChainBuilder.updateCommandCode(EnumCommandCodes.COMMAND_CODE_SNAPSHOT);
		getSDKInstance().sendRunCmd(runCmdChainBuilder, true, true);
		return true;
	}
}
