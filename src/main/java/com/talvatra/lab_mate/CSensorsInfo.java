/*
 * Loads sensor descriptions from the bundled "sensorsinfo.json" asset into a static sparse array
 * keyed by sensor ID, and answers lookups against it. loadSensorInfo must run before any lookup.
 * It parses the asset once, while the array is empty, through readOneSensor and nested readers for
 * measurements, views, view ranges, ranges, sub-channels, pairs and test samples. It then rebuilds
 * the sensor groups from one asset file per entry of groupNames. Parsing also appends sensor IDs
 * to the static adapter lists as a side effect. The singleton instance holds only a localized map
 * from workbook measurement IDs to names, while nearly every sensor query is static and reads the
 * shared array.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.Pair;
import android.util.SparseArray;

import com.talvatra.utils.ParseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static fields carry all sensor data, so dropping the singleton through release() rebuilds only
 * the measurement name map and leaves loaded sensors in place.
 */
public final class CSensorsInfo
{
	/**
	 * Immutable map from Map.ofEntries covering IDs 1 to 48. Names are resolved from resources
	 * once, at construction, so they keep the locale that was current at that moment.
	 */
	private final Map<Integer, String> workbookMeasurementsIds;
	private static final boolean CREATE_UNFILTERED_VIEW = false;
	private static CSensorsInfo m_instance = null;
	private static final String TAG = "com.talvatra.lab_mate.CSensorsInfo";
	/**
	 * Each entry, lowercased and with spaces removed, names an asset file read by
	 * buildSensorsHash. For example, "Geiger Muller Counter" becomes
	 * "sensors/geigermullercounter.json". The entry as written also becomes the SensorsGroup name.
	 */
	static final String[] groupNames = {
	 "Acceleration",
	 "Charge",
	 "CO2",
	 "Colorimeter",
	 "Conductivity",
	 "Current",
	 "Distance",
	 "Dropcounter",
	 "EKG",
	 "Ethanol",
	 "Flowrate",
	 "Geiger Muller Counter",
	 "Force",
	 "GPS",
	 "Heart Rate",
	 "Humidity",
	 "ISE Amplifier",
	 "Light",
	 "Magnetic",
	 "Microphone",
	 "Oxygen",
	 "Ph",
	 "Photogate",
	 "Pressure",
	 "Rain Collector",
	 "Rotary Motion",
	 "Salinity",
	 "Smart Pulley",
	 "Sound",
	 "Spirometer",
	 "Temperature",
	 "Turbidity",
	 "UV",
	 "Voltage",
	 "Wind Direction",
	 "Wind Speed"

	};
	/**
	 * Rebuilt by buildSensorsHash and shared by every caller. Only groups whose file parsed to a
	 * non-null array are added, so entries follow the order of groupNames but may skip some names.
	 */
	static List<SensorsGroup> sensorsGroups = new ArrayList<>();

	/**
	 * Resolved in array order by getGroupNames. No code here indexes it against groupNames.
	 */
	public static final int[] groupNameResIds = {
			R.string.id_Acceleration,
			R.string.id_Charge,
			R.string.id_CO2,
			R.string.id_Colorimeter,
			R.string.id_Conductivity,
			R.string.id_Current,
			R.string.id_Distance,
			R.string.id_DropCounter,
			R.string.id_Ekg,

			R.string.id_Ethanol,
			R.string.id_FlowRate,
			R.string.id_GMCounter,
			R.string.id_Force,
			R.string.id_Gps,
			R.string.id_HeartRate,
			R.string.id_Humidity,
			R.string.id_ISEAmplifier,

			R.string.id_Light,
			R.string.id_Magnetic,
			R.string.id_Microphone,
			R.string.id_Oxygen,
			R.string.id_pH,
			R.string.id_PhotoGate,
			R.string.id_Pressure,
			R.string.id_RainCollector,
			R.string.id_RotaryMotion,
			R.string.id_Salinity,
			R.string.id_SmartPulley,
			R.string.id_SoilMoisture,
			R.string.id_Sound,
			R.string.id_Spirometer,
			R.string.id_Temperature,
			R.string.id_Turbidity,
			R.string.id_UV,
			R.string.id_Voltage,
			R.string.id_WindDirection,
			R.string.id_WindSpeed

	};

	/**
	 * The map comes from Map.ofEntries, so any attempt by a caller to modify it throws
	 * UnsupportedOperationException.
	 */
	public Map<Integer, String> getWorkbookMeasurementsIds() {
		return workbookMeasurementsIds;
	}

	/**
	 * Returns the shared static list itself, so a later buildSensorsHash clears and refills the
	 * very list callers hold.
	 */
	public List<SensorsGroup> getSensorsGroups() { return sensorsGroups; }

	/**
	 * Resolves every resource ID against the application context on each call, so the names follow
	 * the current locale, and the list length equals groupNameResIds.length.
	 */
	public List<String> getGroupNames() {
		List<String> groupNamesList = new ArrayList<>();
		Context context = LabmatesHandler.getInstance().getApplicationContext();
		for (int i = 0; i < groupNameResIds.length; i++) {
			groupNamesList.add(context.getString(groupNameResIds[i]));
		}
		return groupNamesList;
	}

	/**
	 * Visits sensors in ascending key order, as SparseArray.valueAt does. For each sensor it
	 * records only the first matching measurement index, so a sensor appears at most once. For
	 * example, a sensor whose measurements have IDs [43, 26], queried with 26, yields the pair
	 * (sensor, 1). The result is an empty list when nothing matches or nothing is loaded.
	 */
	public static ArrayList<Pair<SensorParameters, Integer>> getSensorsByMeasurementId(int workbookMeasurementId) {
		ArrayList<Pair<SensorParameters,Integer>> result = new ArrayList<>();
		for(int i = 0; i < CSensorsInfo.m_SensorInfoMap.size(); i++) {
			SensorParameters sensor = CSensorsInfo.m_SensorInfoMap.valueAt(i);
			if (sensor == null || sensor.getMeasurements() == null) continue;
			List<SensorMeasurementParameters> measurements = sensor.getMeasurements();

			for (int j = 0; j < measurements.size(); j++) {
				SensorMeasurementParameters item = measurements.get(j);
				if(item != null && item.getMeasurementId() == workbookMeasurementId) {
					result.add(new Pair<>(sensor, j));
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the ID of the lowest-keyed sensor that has a matching measurement. It returns 0 when
	 * none matches, so callers must treat 0 as "not found".
	 */
	public static int getFirstSensorIdByMeasurementId(int workbookMeasurementId) {
		for (int i = 0; i < CSensorsInfo.m_SensorInfoMap.size(); i++) {
			SensorParameters sensor = CSensorsInfo.m_SensorInfoMap.valueAt(i);
			if (sensor == null || sensor.getMeasurements() == null) continue;
			List<SensorMeasurementParameters> measurements = sensor.getMeasurements();
			for (SensorMeasurementParameters item : measurements) {
				if (item != null && item.getMeasurementId() == workbookMeasurementId) {
					return sensor.getSensorID().getVal();
				}
			}
		}
		return 0;
	}


	/**
	 * The sensor must already be loaded, because getSensorInfo returns null otherwise. A negative
	 * index is clamped to 0. Each view of the chosen measurement contributes one unit string, and
	 * that string is null when the view's unit name has no string resource.
	 */
	public List<String> getUnitsForSensorMeasurement(EnumSensors sensor, int index){
		index = (index < 0) ? 0 : index;
		List<String> units = new ArrayList<>();
		List< MeasurementViewParameters > measurements = getSensorInfo(sensor).getMeasurement(index).getViews();
		Context context = LabmatesHandler.getInstance().getApplicationContext();
		for(MeasurementViewParameters item : measurements) {
			String unit = CSensorsInfo.getStringByResourceName(item.getMeasuredUnitsName(), context.getResources(), context.getPackageName());
			units.add(unit);
		}
		return units;
	}
		
	/**
	 * viewIndex is passed to getMeasurement, so it selects which measurement's name is returned.
	 * The sensor ID must be loaded.
	 */
	public String getSensorName(int sensorId, int viewIndex){
		return getSensorInfo(sensorId).getMeasurement(viewIndex).getName();
	}

	public String getSensorName(int sensorId) {
		return getSensorInfo(sensorId).getSensorName();
	}

	/**
	 * Returns "" rather than null for IDs outside the map, such as 0 or 49.
	 */
	public String getWorkbookMeasurementName(int workbookMeasurementId){
		return getWorkbookMeasurementsIds().get(workbookMeasurementId) != null ? getWorkbookMeasurementsIds().get(workbookMeasurementId): "";
	}

	/**
	 * Requires LabmatesHandler to already supply an application context, because every name is
	 * resolved here, once.
	 */
	private CSensorsInfo() {
		Context context = LabmatesHandler.getInstance().getApplicationContext();
		workbookMeasurementsIds = Map.ofEntries(
				Map.entry(1, context.getString(R.string.id_Acceleration)),
				Map.entry(2, context.getString(R.string.id_Ammonium)),
				Map.entry(3, context.getString(R.string.id_Bromide)),
				Map.entry(4, context.getString(R.string.id_Calcium)),
				Map.entry(5, context.getString(R.string.id_Chloride)),
				Map.entry(6, context.getString(R.string.id_Flouride)),
				Map.entry(7, context.getString(R.string.id_Lead)),
				Map.entry(8, context.getString(R.string.id_Nitrate)),
				Map.entry(9, context.getString(R.string.id_Sodium)),
				Map.entry(10, context.getString(R.string.id_Potassium)),
				Map.entry(11, context.getString(R.string.id_CO2)),
				Map.entry(12, context.getString(R.string.id_BloodPressure)),
				Map.entry(13, context.getString(R.string.id_HeartRate)),
				Map.entry(14, context.getString(R.string.id_Colorimeter)),
				Map.entry(15, context.getString(R.string.id_Conductivity)),
				Map.entry(16, context.getString(R.string.id_Current)),
				Map.entry(17, context.getString(R.string.id_Dew_Point)),
				Map.entry(18, context.getString(R.string.id_Distance)),
				Map.entry(19, context.getString(R.string.id_DropCounter)),
				Map.entry(20, context.getString(R.string.id_Ekg)),
				Map.entry(21, context.getString(R.string.id_ElectrostaticCharge)),
				Map.entry(22, context.getString(R.string.id_Ethanol)),
				Map.entry(23, context.getString(R.string.id_FlowRate)),
				Map.entry(24, context.getString(R.string.id_Force)),
				Map.entry(25, context.getString(R.string.id_GMCounter)),
				Map.entry(26, context.getString(R.string.id_Humidity)),
				Map.entry(27, context.getString(R.string.id_Heat_Index)),
				Map.entry(28, context.getString(R.string.id_Light)),
				Map.entry(29, context.getString(R.string.id_MagneticField)),
				Map.entry(30, context.getString(R.string.id_Microphone)),
				Map.entry(31, context.getString(R.string.id_Oxygen)),
				Map.entry(32, context.getString(R.string.id_Par)),
				Map.entry(33, context.getString(R.string.id_PhotoGate)),
				Map.entry(34, context.getString(R.string.id_pH)),
				Map.entry(35, context.getString(R.string.id_ParticulateMatter)),
				Map.entry(36, context.getString(R.string.id_Pressure)),
				Map.entry(37, context.getString(R.string.id_RainCollector)),
				Map.entry(38, context.getString(R.string.id_RotaryMotion)),
				Map.entry(39, context.getString(R.string.id_Salinity)),
				Map.entry(40, context.getString(R.string.id_SoilMoisture)),
				Map.entry(41, context.getString(R.string.id_Sound)),
				Map.entry(42, context.getString(R.string.id_Spirometer)),
				Map.entry(43, context.getString(R.string.id_Temperature)),
				Map.entry(44, context.getString(R.string.id_Turbidity)),
				Map.entry(45, context.getString(R.string.id_UV)),
				Map.entry(46, context.getString(R.string.id_Velocity)),
				Map.entry(47, context.getString(R.string.id_Voltage)),
				Map.entry(48, context.getString(R.string.id_Wind))
		);
	}

	/**
	 * Lazily creates the instance under the class lock. The first call fixes the measurement names
	 * until release() is called.
	 */
	public static synchronized CSensorsInfo getInstance()
	{
		if( m_instance == null )
		{
			m_instance = new CSensorsInfo();
		}
		return m_instance;
	}
	
	/**
	 * Not synchronized. The next getInstance builds a new instance and re-resolves the names from
	 * the current context. Static sensor data and groups are untouched.
	 */
	static void release()
	{
		m_instance = null;
	}
	
	/**
	 * Keyed by getSensorID().getVal(), so a later sensor with the same key replaces the earlier
	 * one. Only loadSensorsArray fills it, and only cleanSensorInfo empties it.
	 */
	static final SparseArray< SensorParameters > m_SensorInfoMap = new SparseArray<SensorParameters>();
	/**
	 * The six adapter lists below are appended to while sensors are parsed and are never cleared
	 * in this class, so every re-parse appends again. A sensor enters one only when its
	 * LabMateSensorID key precedes the adapter key in its JSON object.
	 */
	static final ArrayList< EnumSensors > sensorListGeneric5v = new ArrayList<EnumSensors>();
	static final ArrayList< EnumSensors > sensorListGeneric8v = new ArrayList<EnumSensors>();
	static final ArrayList< EnumSensors > sensorListIseAdapter = new ArrayList<EnumSensors>();
	
	static final ArrayList< EnumSensors > sensorListDtForceAdapter = new ArrayList<EnumSensors>();
	static final ArrayList< EnumSensors > sensorListDtIseAdapter = new ArrayList<EnumSensors>();
	static final ArrayList< EnumSensors > sensorListDtMagneticAdapter = new ArrayList<EnumSensors>();
	
	/**
	 * JSON key names matched with case-sensitive equals. Keys that match none of them are skipped.
	 */
	private static final String TAG_SENSOR_NAME = "SensorName";
	private static final String TAG_SENSOR_GLOBAL_LAB_ID = "GlobalLabId";
	private static final String TAG_SENSOR_CAN_SET_ZERO = "SensorCanSetZero";
	private static final String TAG_SENSOR_MIN_RATE = "MinRate";
	private static final String TAG_SENSOR_MAX_RATE = "MaxRate";
	private static final String TAG_SENSOR_MEASUREMENTS = "Measurements";
	private static final String TAG_SENSOR_SUB_CHANNELS = "SubChannels"; 
	private static final String TAG_SENSOR_PAIRS = "Pairs";
	private static final String TAG_SENSOR_TYPE = "SensorType";  
	private static final String TAG_GROUPS_WITH_SENSORS = "GroupsWithSensors";
	private static final String TAG_SUBSTITUTES_SENSORS = "SubstitutesSensors";
	private static final String TAG_SENSOR_RANGES = "Ranges";
	private static final String TAG_SENSOR_USE_LOGGER_CALIBRATION = "UseLoggerCalibration";
	private static final String TAG_SENSOR_CALIBRATION_TYPE = "CalibrationType";
	private static final String TAG_SENSOR_ID = "LabMateSensorID";
	private static final String TAG_SENSOR_USE_OLD_TO_NEW_5V_ADAPTER = "UsesOld2New5vAdapter";  
	private static final String TAG_SENSOR_USE_OLD_TO_NEW_8V_ADAPTER = "UsesOld2New8vAdapter"; 
	private static final String TAG_SENSOR_REVERSE_TRIGGER =  "ReverseTrigger";
	private static final String TAG_SENSOR_CAN_TRIGGER = "CanTrigger";
	private static final String TAG_SENSOR_ISE = "UsesIseAdapter";
	private static final String TAG_SENSOR_DT_FORCE_ADAPTER = "UsesDtForceAdapter";
	private static final String TAG_SENSOR_DT_ISE_ADAPTER = "UsesDtIseAdapter";
	private static final String TAG_SENSOR_DT_MAGNETIC_ADAPTER = "UsesDtMagneticAdapter";
	
	private static final String TAG_RANGE_ID = "RangeId";
	private static final String TAG_RANGE_NAME = "RangeName";
	
	private static final String TAG_SENSOR_BW_FILTER_FREQ = "ButterWorthFilterFreq";
	private static final String TAG_SENSOR_AUTO_SCALE_PERCENT_THRESHOLD = "AutoScalePercentThreshold" ;
	
	private static final String TAG_MEASUREMENT_VIEWS = "Views";
	private static final String TAG_MEASUREMENT_NAME = "Name";
	private static final String TAG_MEASUREMENT_ID = "WorkbookMeasurementID";
	
	private static final String TAG_SENSOR_TEST_UNIT = "TestUnit";
	private static final String TAG_TEST_MEASUREMENT_INDEX = "MeasurementIndex";
	private static final String TAG_TEST_LOGGER_SAMPLE = "LoggerSample";
	
	private static final String TAG_USE_2_BYTE_OFFSET = "Use2byteOffset";
	
	private static final String TAG_VIEW_UNITS = "Units";
	private static final String TAG_VIEW_NUMBER = "ViewNumber";
	private static final String TAG_VIEW_MINIMUM = "Minimum";
	private static final String TAG_VIEW_MAXIMUM = "Maximum";
	private static final String TAG_IS_UPPER_LIMIT = "IsUpperLimit";
	private static final String TAG_MAX_START_SCALE = "MaxStartScale";
	private static final String TAG_MIN_START_SCALE = "MinStartScale";

	private static final String TAG_VIEWS_RANGES = "ViewRanges";
    /**
     * Same text as TAG_VIEW_MINIMUM, but matched only inside ViewRanges objects by readViewRanges.
     */
    private static final String TAG_VIEWS_RANGE_MIN = "Minimum";
	private static final String TAG_VIEWS_RANGE_MAX = "Maximum";
	private static final String TAG_VIEWS_RANGE_COLOR = "Color";
	private static final String TAG_VIEWS_RANG_TITLE = "title";


	private static final String TAG_SUB_CHANNEL_SENSOR_ID = "SensorId";
	private static final String TAG_SUB_CHANNEL_NUMBER = "Number";
	private static final String TAG_SUB_CHANNEL_SENSOR_VIEW = "SensorView";
	private static final String TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED = "SensorIsDisplayed";
	
	private static final String TAG_MEASUREMENT_DATA_TYPE = "DataType";

	/**
	 * Set by loadSensorInfo from the "infinity" string resource. It is null before loading, or
	 * when that resource is absent.
	 */
	protected static String sInfinitySign;

	private static final String TAG_IS_VIRTUAL = "IsVirtual";



	/**
	 * Values returned by getSensorType, which maps sensor type names to these codes.
	 */
	static final int SENSOR_TYPE_UNKNOWN = -1;
	static final int SENSOR_TYPE_ANALOG = 0;
	static final int SENSOR_TYPE_FREQUENCY = 1;
	public static final int SENSOR_TYPE_COUNTER = 2;
	static final int SENSOR_TYPE_DISTANCE = 3;
	static final int SENSOR_TYPE_SERIAL = 4;
	static final int SENSOR_TYPE_INTERNAL = 5;
	
	
	/**
	 * Returns null for an ID that is not loaded, or when called before loadSensorInfo.
	 */
	static SensorParameters getSensorInfo(int sensorID) {
		return m_SensorInfoMap.get(sensorID);
	} 
	
	/**
	 * A null enum yields null instead of throwing.
	 */
	static SensorParameters getSensorInfo(EnumSensors service_sensor_id) {
		if(service_sensor_id == null) return null;
		return m_SensorInfoMap.get(service_sensor_id.getVal());
	} 
	
	/**
	 * Any exception, including the NullPointerException from an unknown sensor ID, is turned into
	 * a null return.
	 */
	static ArrayList< Integer > getRangeIds(int sensorID) {
		try {
			return m_SensorInfoMap.get(sensorID).getRangeIds();
		}
		catch (Exception e) {
			return null;
		}
	} 
	
	/**
	 * After this, the next loadSensorInfo re-parses the asset. The adapter lists and sensor groups
	 * keep their contents.
	 */
	static void cleanSensorInfo() {
		m_SensorInfoMap.clear();
	}

	/**
	 * The emptiness check means repeated calls parse the JSON only once. The infinity sign and the
	 * sensor groups are still refreshed on every call. If the asset cannot be opened, the
	 * exception propagates before any reader exists. Once opened, the reader is closed even when
	 * parsing throws.
	 */
	static void loadSensorInfo ( Context context )  throws Exception {
		// load only if have no sensor info
		if(m_SensorInfoMap.size() == 0) {
			JsonReader reader = null;
			reader = new JsonReader(new InputStreamReader(context.getAssets().open("sensorsinfo.json"), "UTF-8"));
			try {
				loadSensorsArray( m_SensorInfoMap, reader, context );
			}
			finally {
				reader.close();
			}
		}

		sInfinitySign = CSensorsInfo.getStringByResourceName("infinity", context.getResources(), context.getPackageName());
		buildSensorsHash(context, false);
	}

	/**
	 * Clears the groups first, then rebuilds them. A failure in one group file is swallowed so the
	 * rest still load, and a group whose file yields null is left out.
	 */
	static void buildSensorsHash(Context context, boolean forceLoad) {
		sensorsGroups.clear();
		for (String item : groupNames) {
			try {
				// For example, "Rain Collector" is read from "sensors/raincollector.json".
				GroupItem[] groupItems = loadSensorsGroup(context, item.toLowerCase().replace(" ",""));
				if(groupItems != null) {
					sensorsGroups.add(new SensorsGroup(groupItems, item));
				}
			} catch (Exception ex) {
			}
		}

	}


	/**
	 * Returns null when the context is null, the asset is missing, or deserialization throws. The
	 * stack trace is printed and not rethrown.
	 */
	static GroupItem[] loadSensorsGroup(Context context, String filePath){
		if(context==null) return null;
		GroupItem[] item = null;
		try {
			InputStream inputStream = context.getAssets().open("sensors/" + filePath + ".json");
			String str = CSensorsInfo.streamToString(inputStream);
			item = ParseManager.getInstance().fromJSON(str, GroupItem[].class);
			inputStream.close();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return item;
	}

	/**
	 * Decodes the stream as UTF-8 in chunks of 1024 chars. A read error is swallowed, so the
	 * result is whatever was read so far, possibly "". The stream is not closed here.
	 */
	static String streamToString(InputStream is){
		final Writer writer = new StringWriter();
		final char[] buffer = new char[1024];
		try {
			final Reader reader = new BufferedReader( new InputStreamReader( is, "UTF-8" ) );
			int n;
			while ( ( n = reader.read( buffer ) ) != -1 ) {
				writer.write( buffer, 0, n );
			}
		} catch ( Exception ex ) {
		}
		return writer.toString();
	}
	
	/**
	 * Both generic adapter IDs count as adapters without any lookup. Any other sensor counts only
	 * if it is loaded and at least one of its six adapter flags from the JSON is true. An unloaded
	 * sensor yields false.
	 */
	static boolean isUsingAdapter(EnumSensors sensor) {
		if( isGenericAdapterId(sensor) ) return true;
		
		SensorParameters params = m_SensorInfoMap.get(sensor.getVal());
		if(params != null) {
			return (params.isUsingOld2New5VAdapter() || 
					params.isUsingOld2New8VAdapter() ||
					params.isUsingISEAdapter() ||
					params.isUsingDtISEAdapter() ||
					params.isUsingDtForceAdapter() ||
					params.isUsingDtMagneticAdapter());
		}
		return false;
	}
	
	static boolean isGenericAdapterId(EnumSensors sensor) {
		return sensor == EnumSensors.EN_GENERIC_ADAPTER || sensor == EnumSensors.EN_GENERIC_ADAPTER_8V;
	}
	
	/**
	 * Only these three IDs qualify. Parsed flags are not consulted here.
	 */
	static boolean isIseAdapterId(EnumSensors sensor) {
		return sensor == EnumSensors.EN_ISE_MULTI_RANGE_1 ||
				sensor == EnumSensors.EN_ISE_MULTI_RANGE_2 ||
				sensor == EnumSensors.EN_DT_ISE_5V_ADAPTER;
	}
	
	static boolean isDtMagneticAdapterId(EnumSensors sensor) {
		return sensor == EnumSensors.EN_DT_MAGNETIC_ADAPTER;
	}
	
	static boolean isDtForceAdapterId(EnumSensors sensor) {
		return sensor == EnumSensors.EN_DT_FORCE_ADAPTER;
	}
	
	/**
	 * True only once the sensor has been loaded from the JSON.
	 */
	static boolean isSensorExists(EnumSensors sensor) {
		if( m_SensorInfoMap.get(sensor.getVal()) != null) return true;
		return false;
	}

	/**
	 * Clears the target, then reads the top-level JSON array, where each object describes one
	 * sensor, and stores each sensor under its ID value.
	 */
	private static void loadSensorsArray( SparseArray<SensorParameters> pSensorInfo, JsonReader reader, Context context ) throws Exception {
		pSensorInfo.clear();  
	      
		reader.beginArray();
		while( reader.hasNext() ) {
			SensorParameters sensor = readOneSensor( reader, context );
			if( sensor != null ) pSensorInfo.put(sensor.getSensorID().getVal(), sensor);
		}
		reader.endArray();
	}

	/**
	 * Keys may come in any order. Each one updates a local seeded with a default, and one
	 * SensorParameters is built at the end. Some keys depend on values read earlier in the same
	 * object. Adapter lists and Ranges use the sensorID seen so far, and Measurements uses the
	 * CalibrationType and ButterWorthFilterFreq read before it.
	 */
	private static SensorParameters  readOneSensor(JsonReader reader, Context context) throws Exception {

		String                                  sensorName = null ;
		short                                   globalLabID = 0;
		boolean                                 canSetZero = false;
		// These rates apply when the JSON gives no MinRate or MaxRate.
		EnumExperimentRate                      minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR ;
		EnumExperimentRate                      maxRate = EnumExperimentRate.RATE_CODE_MAX_RATE ;
		ArrayList<SensorMeasurementParameters>  sensorMeasurements = new ArrayList<SensorMeasurementParameters>();
		ArrayList<SensorSubChannelParameters>    sensorSubChannels = new ArrayList<SensorSubChannelParameters>();
		ArrayList<SensorPairsParameters>		sensorPairs = new ArrayList<SensorPairsParameters>();
		HashMap< Integer, ArrayList<Double> > 	testSamplesArray = new HashMap< Integer, ArrayList<Double> >();
		String 									sensorType = "";
		ArrayList< Integer >                    groupsWithSensor = null ;
		ArrayList< Integer >                    substituteSensors = null;
		ArrayList<Integer>  					rangeIDsArray = new ArrayList<Integer>();
		ArrayList<String>       				rangeNamesArray = new ArrayList<String>();
		int   									sensorID =  EnumSensors.EMPTY.getVal();
		boolean                                 useLoggerCalibration = false ;
		// Becomes each measurement's default calibration, unless a measurement's own
		// CalibrationType overrides it.
		EnumCalibrationType                          calibrationType = EnumCalibrationType.e_none ;

		boolean                                 canTrigger = false;
		boolean                                 reverseTrigger = false;
		boolean                                 usesOld2New8vAdapter = false;
		boolean                                 usesOld2New5vAdapter = false;
		boolean                                 usesIseAdapter = false;
		boolean                                 usesDtForceAdapter = false;
		boolean                                 usesDtIseAdapter = false;
		boolean                                 usesDtMagneticAdapter = false;
		boolean                                 is2byteOffsetDevice = false;
		boolean                                 isVirtual = false;
		
		// -1 means no filter frequency. It also decides the createUnfilteredData argument for
		// measurements read while it is still -1.
		float                                   butterWorthFilterFreq = -1;
		// Percentage, with a default of 2, divided by 100 before construction, so 2 becomes 0.02.
		int										difference = 2;
		
		String 		 packageName = context.getPackageName();
		Resources resources = context.getResources();


		reader.beginObject();
		while( reader.hasNext() ) {
			String key =  reader.nextName();

// --------------------------------------------------------------------
//          Read sensor info
// --------------------------------------------------------------------

			if( key.equals(TAG_SENSOR_NAME)) {
				sensorName = reader.nextString();
			} 
			else if( key.equals(TAG_SENSOR_GLOBAL_LAB_ID)) {
				// The cast keeps only the low 16 bits. For example, 70000 becomes 4464.
				globalLabID = (short)reader.nextInt();
			} 
			else if( key.equals(TAG_SENSOR_CAN_SET_ZERO)) {
				canSetZero = reader.nextBoolean();
			} 
			else if( key.equals(TAG_SENSOR_MAX_RATE)) {
				String s =  reader.nextString();
				// valueOf throws IllegalArgumentException for a name outside the enum, and that
				// aborts the entire load.
				maxRate = EnumExperimentRate.valueOf(s);
				 
			} 
			else if( key.equals(TAG_SENSOR_MIN_RATE)) {
				 String s =  reader.nextString();
				 minRate = EnumExperimentRate.valueOf(s);
			} 
			else if( key.equals(TAG_SENSOR_TYPE)) { 
				 sensorType = reader.nextString();  
			} 
			else if( key.equals(TAG_SENSOR_USE_LOGGER_CALIBRATION)) { 
				 useLoggerCalibration = reader.nextBoolean();  
			} 			 
			else if( key.equals(TAG_SENSOR_CALIBRATION_TYPE)) { 
				 String s =  reader.nextString();
				 calibrationType = EnumCalibrationType.valueOf(s);  
			} 	
			else if( key.equals(TAG_SENSOR_ID)) {

				 sensorID = reader.nextInt();
			} 
			else if( key.equals(TAG_GROUPS_WITH_SENSORS)) { 
				// Left null when the key is absent, but becomes an empty list when the key is
				// present with an empty array.
				groupsWithSensor = new ArrayList<Integer>();
				reader.beginArray(); 
				while(reader.hasNext()) {
					groupsWithSensor.add(reader.nextInt());
				}
				reader.endArray();
			} 
			else if( key.equals(TAG_SUBSTITUTES_SENSORS)) {
				substituteSensors = new ArrayList<Integer>();
				reader.beginArray();
				while(reader.hasNext()) {
					substituteSensors.add(reader.nextInt());
				}
				reader.endArray();
			} 
			else if( key.equals(TAG_SENSOR_CAN_TRIGGER)) { 
				canTrigger = reader.nextBoolean();  
			} 
			else if( key.equals(TAG_SENSOR_REVERSE_TRIGGER)) { 
				reverseTrigger = reader.nextBoolean();  
			} 
			else if( key.equals(TAG_SENSOR_USE_OLD_TO_NEW_8V_ADAPTER)) {
				usesOld2New8vAdapter = reader.nextBoolean();
				// Appends the sensor whatever the boolean's value, unlike the three DT adapter
				// keys below, which append only on true.
				if(sensorID != EnumSensors.EMPTY.getVal())	sensorListGeneric8v.add(EnumSensors.toEnum(sensorID));
			} 
			else if( key.equals(TAG_SENSOR_USE_OLD_TO_NEW_5V_ADAPTER)) {
				usesOld2New5vAdapter = reader.nextBoolean();
				if(sensorID != EnumSensors.EMPTY.getVal()) { 
					// A 5V sensor is registered in both the 5V and the 8V lists.
					sensorListGeneric5v.add(EnumSensors.toEnum(sensorID));
					sensorListGeneric8v.add(EnumSensors.toEnum(sensorID));
				}
			} 
			else if( key.equals(TAG_SENSOR_ISE)) { 
				usesIseAdapter = reader.nextBoolean();
				if(sensorID != EnumSensors.EMPTY.getVal()) sensorListIseAdapter.add(EnumSensors.toEnum(sensorID));
			} 
			else if( key.equals(TAG_SENSOR_DT_FORCE_ADAPTER)) { 
				usesDtForceAdapter = reader.nextBoolean();
				// Appended only when the flag is true and the ID was read earlier.
				if(sensorID != EnumSensors.EMPTY.getVal() && usesDtForceAdapter) sensorListDtForceAdapter.add(EnumSensors.toEnum(sensorID));
			} 
			else if( key.equals(TAG_SENSOR_DT_ISE_ADAPTER)) { 
				usesDtIseAdapter = reader.nextBoolean();
				if(sensorID != EnumSensors.EMPTY.getVal() && usesDtIseAdapter) sensorListDtIseAdapter.add(EnumSensors.toEnum(sensorID));
			} 
			else if( key.equals(TAG_SENSOR_DT_MAGNETIC_ADAPTER)) { 
				usesDtMagneticAdapter = reader.nextBoolean();
				if(sensorID != EnumSensors.EMPTY.getVal() && usesDtMagneticAdapter) sensorListDtMagneticAdapter.add(EnumSensors.toEnum(sensorID));
			} 

// --------------------------------------------------------------------
//          Read sensor arrays (Measurements, Ranges)
// --------------------------------------------------------------------
			 
 			else if( key.equals(TAG_SENSOR_RANGES)) { 
				readSensorRangesArrays(rangeIDsArray, rangeNamesArray, reader, resources, packageName, EnumSensors.toEnum(sensorID) );

			} 
			else if( key.equals(TAG_SENSOR_MEASUREMENTS)) { 	 
				// Gets the calibration type read so far, and createUnfilteredData is true only if
				// ButterWorthFilterFreq appeared earlier in the same object.
				readSensorMeasurements( sensorMeasurements, reader, 
                                        resources, 
										calibrationType,
                                        packageName, 
                                        butterWorthFilterFreq != -1);

			} 
			else if( key.equals(TAG_SENSOR_SUB_CHANNELS)) { 	 
				readSensorSubChannels( sensorSubChannels, reader);

			} 
			else if( key.equals(TAG_SENSOR_PAIRS)) { 	 
				readSensorPairs( sensorPairs, reader);

			} 
			else if( key.equals(TAG_SENSOR_TEST_UNIT)) {
				readSensorTests( testSamplesArray, reader );
			}
			else if( key.equals(TAG_SENSOR_BW_FILTER_FREQ)) {
				// The JSON double is narrowed to float.
				butterWorthFilterFreq = (float)reader.nextDouble();
			} 
			else if( key.equals(TAG_SENSOR_AUTO_SCALE_PERCENT_THRESHOLD)) {
				// Integer percentage, so 5 becomes 0.05 after the division passed to the
				// constructor.
				difference = reader.nextInt();
			}
			else if( key.equals(TAG_USE_2_BYTE_OFFSET)) {
				is2byteOffsetDevice = reader.nextBoolean();
			}
			else if( key.equals(TAG_IS_VIRTUAL)) {
				isVirtual = reader.nextBoolean();
			}

			else {
				reader.skipValue();
			}

		}

		reader.endObject();
	
		// Arguments are positional, so their order must match the SensorParameters constructor.
		// The auto-scale value is converted from percent to a fraction here.
		SensorParameters sensor = 	new SensorParameters( 
				sensorName, 
				sensorMeasurements,
				sensorSubChannels,
				sensorPairs,
				globalLabID, 
				sensorType, 
				canSetZero, 
				useLoggerCalibration, 
				canTrigger, 
				reverseTrigger, 
				minRate, 
				maxRate, 
				rangeIDsArray, 
				rangeNamesArray,
				sensorID, 
				groupsWithSensor, 
				substituteSensors,
				usesOld2New8vAdapter, 
				usesOld2New5vAdapter,
				usesIseAdapter, 
				usesDtIseAdapter, 
				usesDtForceAdapter, 
				usesDtMagneticAdapter, 
				butterWorthFilterFreq, 
				(float)difference/100.0f,
				is2byteOffsetDevice,
				isVirtual);
		return sensor;
	}

	/**
	 * Clears the list, then adds one SensorPairsParameters per JSON object. It uses the same key
	 * names as the sub-channel reader, and a missing key leaves that setter uncalled.
	 */
	private static void readSensorPairs(ArrayList<SensorPairsParameters> pairs, JsonReader reader) throws Exception {
		pairs.clear();
		reader.beginArray();
	      
			while( reader.hasNext() ) {
				SensorPairsParameters sensorParams = new SensorPairsParameters();
				reader.beginObject();
		    	while( reader.hasNext() ) {
		    		String key =  reader.nextName();
		    		if( key.equals(TAG_SUB_CHANNEL_NUMBER)) {
			    		sensorParams.setSubChannelNumber(reader.nextInt());
			    	}
			    	else if( key.equals(TAG_SUB_CHANNEL_SENSOR_ID)) {
			    		sensorParams.setSensorId(reader.nextInt());
			    	}
			    	else if( key.equals(TAG_SUB_CHANNEL_SENSOR_VIEW)) {
			    		sensorParams.setSensorViewIndex(reader.nextInt());
			    	}
			    	else if( key.equals(TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED)) {
			    		sensorParams.setIsSensorDisplayed(reader.nextBoolean());
			    	}
			    	else {
					    reader.skipValue();
					}
			    }
		    	pairs.add(sensorParams);
		    	reader.endObject();
		    }
			reader.endArray();
	}

	/**
	 * Key handling matches readSensorPairs exactly but builds SensorSubChannelParameters. The list
	 * is cleared first, so a repeated SubChannels key keeps only the last array.
	 */
	private static void readSensorSubChannels(ArrayList<SensorSubChannelParameters> pairs, JsonReader reader) throws Exception {
		pairs.clear();
		reader.beginArray();
	      
			while( reader.hasNext() ) {
				SensorSubChannelParameters sensorParams = new SensorSubChannelParameters();

				reader.beginObject();
		    	while( reader.hasNext() ) {
		    		String key =  reader.nextName();
		    		if( key.equals(TAG_SUB_CHANNEL_NUMBER)) {
			    		sensorParams.setSubChannelNumber(reader.nextInt());
			    	}
			    	else if( key.equals(TAG_SUB_CHANNEL_SENSOR_ID)) {
			    		sensorParams.setSensorId(reader.nextInt());
			    	}
			    	else if( key.equals(TAG_SUB_CHANNEL_SENSOR_VIEW)) {
			    		sensorParams.setSensorViewIndex(reader.nextInt());
			    	}
			    	else if( key.equals(TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED)) {
			    		sensorParams.setIsSensorDisplayed(reader.nextBoolean());
			    	}
			    	else {
					    reader.skipValue();
					}
			    }
		    	pairs.add(sensorParams);
		    	reader.endObject();
		    }
			reader.endArray();

	}


	/**
	 * An entry is stored only once both a MeasurementIndex and a LoggerSample array have been
	 * seen. The pair is reset after each store, and a repeated index replaces the earlier samples.
	 */
	private static void readSensorTests( HashMap< Integer, ArrayList<Double> >  testSampleArray, JsonReader reader ) throws Exception {
		testSampleArray.clear();
		reader.beginArray();
	      
			int testMeasurementIndexKey = -1;
			ArrayList<Double> samplesForTestMeasurement = null;
			
			while( reader.hasNext() ) {
				reader.beginObject();
		    	while( reader.hasNext() ) {
		    		String key =  reader.nextName();
		    		if( key.equals(TAG_TEST_MEASUREMENT_INDEX)) {
			    		testMeasurementIndexKey = reader.nextInt();
			    	}
			    	else if( key.equals(TAG_TEST_LOGGER_SAMPLE)) {
			    		reader.beginArray();
			    		samplesForTestMeasurement = new ArrayList<Double>();
			    		while( reader.hasNext() ) {
			    			samplesForTestMeasurement.add(reader.nextDouble());
			    		}
			    		reader.endArray();
			    	}
			    	else {
					    reader.skipValue();
					}
			    }
		    	if( testMeasurementIndexKey != -1 &&  samplesForTestMeasurement != null ) {
		    		testSampleArray.put(testMeasurementIndexKey, samplesForTestMeasurement);
		    		testMeasurementIndexKey = -1;
		    		samplesForTestMeasurement = null;
		    	}
		    	reader.endObject();
		    }
			reader.endArray();
	}

	/**
	 * Clears the list, then builds one SensorMeasurementParameters per object, seeded with the
	 * sensor-level calibration type. A per-measurement CalibrationType replaces that seed.
	 */
	private static void readSensorMeasurements( 
			ArrayList<SensorMeasurementParameters> sensorMeasurements, 
			JsonReader reader, 
            Resources resources, 
			EnumCalibrationType calibrationType,
			String packageName,
			boolean createUnfilteredData) throws Exception {
		sensorMeasurements.clear();

		ArrayList<SensorPairsParameters> sensorPairs = new ArrayList<SensorPairsParameters>();

		reader.beginArray();
 
		while( reader.hasNext() ) {
			reader.beginObject();

			SensorMeasurementParameters sensorMeasurement = new SensorMeasurementParameters(calibrationType);

			while( reader.hasNext() ) {
				String key =  reader.nextName();

				if( key.equals(TAG_MEASUREMENT_NAME)) {
					sensorMeasurement.setName(reader.nextString());
				}
				else if( key.equals(TAG_MEASUREMENT_ID)) {
					int measurementId = reader.nextInt();
					sensorMeasurement.setMeasurementID(measurementId);
				}
				else if( key.equals(TAG_MEASUREMENT_VIEWS)) {
		        	// Fills the list obtained from getViews in place.
		        	readMeasurementViews(sensorMeasurement.getViews(), reader, resources, packageName, createUnfilteredData);
				}
				else if( key.equals(TAG_SENSOR_CALIBRATION_TYPE)) { 
					sensorMeasurement.setCalibrationType(EnumCalibrationType.valueOf(reader.nextString()));  
				}
				else if( key.equals(TAG_SENSOR_PAIRS)) { 
					readSensorPairs( sensorPairs, reader);
					sensorMeasurement.setMeasurementPairs(sensorPairs);
				}
				else {
					reader.skipValue();
				}
			}
			sensorMeasurements.add(sensorMeasurement);
			reader.endObject();
		}
		reader.endArray();
	}

	/**
	 * Clears the list, then reads each view object into locals with sentinel defaults. Missing
	 * limits are replaced before the MeasurementViewParameters is built.
	 */
	private static void readMeasurementViews( ArrayList<MeasurementViewParameters> views, JsonReader reader, Resources resources, 
			String packageName, boolean createUnfilteredData ) throws Exception {
		views.clear();
		reader.beginArray();
		int num = 0;
		while( reader.hasNext() ) {
			reader.beginObject();
			
			EnumCalibrationType calibrationType = EnumCalibrationType.e_none;
			
			String			unitsName = null;
			ArrayList<SensorViewRange> viewRanges = new ArrayList<SensorViewRange>();
			int number = -1;
			float max = Float.MAX_VALUE;
			float min = -Float.MAX_VALUE;
			boolean useUpperLimit = true;
			float maxStartScale = Float.MAX_VALUE;
			float minStartScale = -Float.MAX_VALUE;
			while( reader.hasNext() ) {
				String key =  reader.nextName();
				if( key.equals(TAG_VIEW_UNITS)) {
					unitsName = reader.nextString();
				}
				
				else if( key.equals(TAG_VIEW_MINIMUM)) {
					min = (float)reader.nextDouble();
				}
				else if( key.equals(TAG_VIEW_MAXIMUM)) {
					max = (float)reader.nextDouble();
				}
				else if( key.equals(TAG_VIEW_NUMBER)) {
					number = reader.nextInt();
				}
				else if( key.equals(TAG_SENSOR_CALIBRATION_TYPE)) { 
					calibrationType = EnumCalibrationType.valueOf(reader.nextString());  
				} 
				else if( key.equals(TAG_IS_UPPER_LIMIT)) { 
					useUpperLimit = reader.nextBoolean();  
				} 
				else if( key.equals(TAG_MAX_START_SCALE)) {
					maxStartScale = (float)reader.nextDouble();
				}
				else if( key.equals(TAG_MIN_START_SCALE)) {
					minStartScale = (float)reader.nextDouble();
				}
				else if( key.equals(TAG_VIEWS_RANGES)) {
					viewRanges= readViewRanges(reader);
				}
				else {
					reader.skipValue();
				}
			}
			// views without an explicit number are numbered by their position
			if(number == -1) number = num;
			// Counts every view, including ones with an explicit ViewNumber. So with
			// [{ViewNumber:5}, {}], the second view gets number 1.
			num++;
			
			// Without a Maximum and with the upper limit on, max becomes 10. With IsUpperLimit
			// false, any Maximum is replaced by 0x7fffffff, which is about 2.147e9 as a float. A
			// missing Minimum becomes 0.
			if(max == Float.MAX_VALUE && useUpperLimit) max = 10.0f;
			if(!useUpperLimit) max = 0x7fffffff;
			if( min == -Float.MAX_VALUE ) min = 0;
			// The start scales are passed unchanged and stay at plus or minus Float.MAX_VALUE when
			// the JSON omits them.
			views.add(new MeasurementViewParameters(unitsName, min, max , number, createUnfilteredData, calibrationType, useUpperLimit, maxStartScale, minStartScale, viewRanges));
			reader.endObject();
		}
		reader.endArray();
	}

	/**
	 * Builds one SensorViewRange per object, with defaults of min 0, max 0, color "#000000" and
	 * title "". The title key is lowercase "title", unlike the other keys. IOException is rethrown
	 * unchecked, so this method declares no exceptions.
	 */
	private static ArrayList<SensorViewRange> readViewRanges(JsonReader reader) {
		ArrayList<SensorViewRange> result = new ArrayList<SensorViewRange>();
		try {
			reader.beginArray ();

			while(reader.hasNext()) {
				reader.beginObject();
				double max = 0, min = 0;
				String color = "#000000", title = "";
				while (reader.hasNext()) {
					String key = reader.nextName();
					if (key.equals(TAG_VIEWS_RANGE_MIN)) {
						min = reader.nextDouble();
					} else if (key.equals(TAG_VIEWS_RANGE_MAX)) {
						max = reader.nextDouble();
					} else {
						if (key.equals(TAG_VIEWS_RANGE_COLOR)) {
							color = reader.nextString();
						} else if(key.equals(TAG_VIEWS_RANG_TITLE)) {
							title = reader.nextString();
						} else reader.skipValue();
					}
				}
				reader.endObject();
				result.add(new SensorViewRange((float) min, (float) max, color, title));
			}
			reader.endArray ();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * Only the ID list is cleared at the start. After each object, if any names exist and the two
	 * counts differ, both lists are emptied. For example, {RangeId:1, RangeName:"a"} followed by
	 * {RangeId:2} leaves both lists empty before the next object. IDs with no names at all are
	 * kept.
	 */
	private static void readSensorRangesArrays(
			ArrayList< Integer > rangeIDsArray,
			ArrayList< String > rangeNamesArray, 
			JsonReader reader, 
            Resources resources, 
			String packageName,
			EnumSensors sensorId) throws Exception {
		
		rangeIDsArray.clear();
		reader.beginArray();
		 
		while( reader.hasNext() ) {

			reader.beginObject();	


			while( reader.hasNext() ) {

				String key =  reader.nextName();

				if( key.equals(TAG_RANGE_ID)) {
					int val = reader.nextInt();				
		    		rangeIDsArray.add(val);
				}
				else if( key.equals(TAG_RANGE_NAME)) {
					String s = reader.nextString();	
					rangeNamesArray.add(s);
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();	

			if(rangeNamesArray.size() > 0 && rangeNamesArray.size() != rangeIDsArray.size()) {
				rangeNamesArray.clear();
				rangeIDsArray.clear();
			}
		}
		reader.endArray();
	}
	
	/**
	 * Matching ignores case. SENSOR_TYPE_NO_SENSOR maps to -1, and any unrecognized name,
	 * including "", falls back to analog.
	 */
	static short getSensorType(String name) {
		if(name.equalsIgnoreCase("SENSOR_TYPE_NO_SENSOR")) 	return SENSOR_TYPE_UNKNOWN;
		if(name.equalsIgnoreCase("SENSOR_TYPE_ANALOG")) 	return SENSOR_TYPE_ANALOG;
		if(name.equalsIgnoreCase("SENSOR_TYPE_FREQUENCY")) 	return SENSOR_TYPE_FREQUENCY;
		if(name.equalsIgnoreCase("SENSOR_TYPE_COUNTER")) 	return SENSOR_TYPE_COUNTER;
		if(name.equalsIgnoreCase("SENSOR_TYPE_DISTANCE")) 	return SENSOR_TYPE_DISTANCE;
		if(name.equalsIgnoreCase("SENSOR_TYPE_SERIAL"))		return SENSOR_TYPE_SERIAL;
		if(name.equalsIgnoreCase("SENSOR_TYPE_INTERNAL")) 	return SENSOR_TYPE_INTERNAL;

		return SENSOR_TYPE_ANALOG;
	}
	
	/**
	 * getIdentifier returns 0 when no string resource has that name. getString(0) then throws
	 * NotFoundException, which is caught, so the method returns null.
	 */
	public static String getStringByResourceName(String itemName, Resources resources, String packageName) {
		int      resID = resources.getIdentifier(itemName, "string", packageName);
		String result = null;
		try {
			result = resources.getString(resID);
		}
		catch(Resources.NotFoundException e) {
		}
		return result;
	}
	/**
	 * One element of a sensors/<group>.json array, filled through ParseManager.
	 */
	public static class GroupItem{
		public String Name;
		public int SensorId;
		public int[] Alternatives;
	}
	/**
	 * Pairs the parsed items with the group name exactly as written in groupNames, which is not
	 * localized.
	 */
	public static class SensorsGroup{
		public GroupItem[] items;
		public String name;
		SensorsGroup(GroupItem[] items, String name){
			this.items = items;
			this.name = name;
		}
	}

}
