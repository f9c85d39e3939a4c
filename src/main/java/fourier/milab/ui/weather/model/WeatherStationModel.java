/*
 * Keeps the shared state behind a weather-station view: a 2-by-5 grid of per-measurement cell
 * models, each holding a chart history, together with the run's start time, elapsed seconds and
 * sampling rate. Logger sensor lists are mapped onto fixed grid cells by sensor ID, and incoming
 * data packets are appended to the cells' histories. Live packets are stamped with wall-clock
 * seconds, while downloaded packets are stamped by stepping a counter by the rate. The dew point
 * and heat index cells are computed from the temperature and humidity cells rather than read from
 * a sensor. createWeatherStation builds the grid, and most methods return early while it is null.
 * When a USB tablet connection is reported, histories are also written to and reloaded from a
 * folder of files.
 */
package fourier.milab.ui.weather.model;

import android.graphics.Color;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WeatherStationModel {
	
	/**
	 * Grid shape; every loop in this class walks rows 0..1 and columns 0..4, and the cell
	 * positions used below are fixed against it.
	 */
	private static final int WS_ROWS = 2;
	private static final int WS_COLUMNS = 5;
	
	/**
	 * Row 0 holds temperature, dew point, heat index, UVI and humidity; row 1 holds light, rain,
	 * wind direction, wind speed and pressure. Null until createWeatherStation and again after
	 * releaseWeatherStation.
	 */
	WeatherStationSensorModel [][] mMesh = null;  
	/**
	 * While false, live (non-snapshot) packets are dropped in onDataPacketArrived.
	 */
	private boolean mIsRunning = false;
	/**
	 * Once a run starts, this is the timestamp in seconds of the latest sample; it is stored as
	 * each new entry's data object.
	 */
	private long mRunningTime = System.currentTimeMillis();
	/**
	 * Elapsed run time in seconds; stored samples are kept only when it falls on a multiple of the
	 * rate tick.
	 */
	long mRunningDuration = 0;
	/**
	 * Seconds subtracted from the live elapsed time in buildTimeString; set after a download so
	 * the clock continues from the downloaded duration.
	 */
	long mAmPmCorrection = 0;
	/**
	 * Run start in epoch seconds; a value of 0 makes buildRunningExperimentName use the current
	 * time instead.
	 */
	long mStartTime = 0;
	
	public long getRunTime(){
		return mRunningTime;
	}
	
	public long getRunDuration(){
		return mRunningDuration;
	}
	
	public long getStartTime(){
		return mStartTime;
	}
	
	public void setRunTime(long time){
		mRunningTime = time;
	}
	
	public void setStartTime(long time){
		mStartTime = time;
	}
	
	public void setRunningDuration(long duration){
		mRunningDuration = duration;
	}
	
	/**
	 * Hours do not wrap at 24. For example, 3,723,000 ms
	 * gives "01:02:03" and 90,000,000 ms gives "25:00:00".
	 */
	public static String convertMillisecondsToHMmSs(long milliSeconds) {
	    // Each unit truncates, so 3,723,999 ms still gives 3 seconds.
	    long hours = TimeUnit.MILLISECONDS.toHours(milliSeconds);
	    long minutes = TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % 60;
	    long seconds = TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60;

	    return String.format( "%02d:%02d:%02d", hours, minutes , seconds);
	}
	
	/**
	 * While the logger reports the station running, elapsed time is now minus start minus the
	 * correction. For example, now at 1,065 s, start at 1,000 and correction at 5 give 60 s, shown
	 * as "00:01:00". Otherwise the stored duration is shown.
	 */
	public String buildTimeString(){		
		boolean isWSRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// All terms are seconds, so the result is scaled by 1000 for the formatter.
		long duration = isWSRunning ? (((now.getTimeInMillis() / 1000) - mStartTime - mAmPmCorrection) * 1000) : (mRunningDuration * 1000);
		
		String label = convertMillisecondsToHMmSs(duration);
		return label;
	}
	
	String mLastExperimentName = "";
	/**
	 * Builds "day.month.year hour:mm:ss" from the run start, or from the current time when no
	 * start is set. Day, month and hour (24-hour) are not zero-padded; minutes and seconds are
	 * padded to two digits.
	 */
	public String buildRunningExperimentName(){
		 
		// Uses the device's default time zone, unlike the GMT calendar in buildTimeString.
		Calendar cal = Calendar.getInstance();
		if(mStartTime != 0){
			// mStartTime holds seconds, so it is scaled back to milliseconds.
			cal.setTimeInMillis((mStartTime*1000));
		}
		String amPm = "";
		if(cal.get(Calendar.HOUR) != 0){
			if(cal.get(Calendar.HOUR) < 10){
				amPm = "am";
			}
			else{
				amPm = "pm";
			}
		}
		
		String hourStr = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
		
		String minutesStr = (cal.get(Calendar.MINUTE) <  10) ? "0" + (cal.get(Calendar.MINUTE)) : "" + (cal.get(Calendar.MINUTE));
		String secondsStr = (cal.get(Calendar.SECOND) <  10) ? "0" + (cal.get(Calendar.SECOND)) : "" + (cal.get(Calendar.SECOND));
		
		mLastExperimentName = cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR) +  " " +
				hourStr + ":" + minutesStr + ":" + secondsStr;
		
		
		
		//save name in preferences
		//only for weather station
		if(LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb){
			// The name is persisted only on a USB connection, so other connection types keep only
			// the in-memory value.
			MiLABXSharedPreferences.setLastWSExperimentName(MiLABXApplication.sharedInstance().getApplicationContext(), mLastExperimentName);	
		}
		
		return mLastExperimentName;
	}
	
	private boolean mIsActive = false;
	public void setActive(boolean isOn){
		mIsActive = isOn;
	}
	
	public boolean getActive(){
		return mIsActive;
	}
	
	public EnumExperimentRate mRate;
    /**
     * Stores the rate and, on a USB connection only, persists it so createWeatherStation and
     * handleHandshake can restore it.
     */
    public void setRate(EnumExperimentRate rate){
		mRate = rate;
		
		//save rate in preferences (only for weather station)
		if(LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb){
			MiLABXSharedPreferences.setLastWSExperimentRate(MiLABXApplication.sharedInstance().getApplicationContext(), mRate);	
		}
	}
	
	/**
	 * Maps a downloaded sampling rate onto the rate enum. Per hour: 1 maps to every hour, 2 to
	 * every 30 minutes, and any other count (for example 6) to every 10 minutes. Per minute: 1
	 * maps to every minute and any other count to every 10 seconds. Any other unit falls back to
	 * every minute.
	 */
	EnumExperimentRate rateFrom(ExperimentDownloadHeader.SamplingRate rate){
		if(rate.unit == EnumSamplingRateUnit.samplesPerHour){
			if(rate.AmountOfSamplesPerUnit == 1)
				return EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
			if(rate.AmountOfSamplesPerUnit == 2)
				return EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES;
			
			return EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES;
		}
		if(rate.unit == EnumSamplingRateUnit.samplesPerMinute){
			if(rate.AmountOfSamplesPerUnit == 1)
				return EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE;
			
			return EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS;					
		}
		return EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE;
	}
	
	/**
	 * Empties every cell's history but leaves sensors, visibility and timing untouched.
	 */
	public void clearHistory(){
		
		if(mMesh == null){
			return;
		}
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j] != null && mMesh[i][j].mHistoryReadingValueSet != null ){
					mMesh[i][j].mHistoryReadingValueSet.clear();
				}
			}
		}
	}
	
	public ExperimentDownloadHeader mExperimentDownloadHeader;
	/**
	 * Resets the model for an incoming download and rebuilds mLabMateHistoryDataSets in the
	 * header's sensor order. Packet column i in download mode is appended to data set i, so the
	 * list order must match the header. Dew point and heat index are appended last and are filled
	 * by the download calculations instead of packet columns.
	 */
	public void handleDownloadHeaderArrived(ExperimentDownloadHeader edh){
		
		if(mMesh == null){
			return;
		}
		
		mExperimentDownloadHeader = edh;
		
		// The rate must be set first, because getBasedOnDuration reads mRate.
		setRate(rateFrom(edh.mSamplingRate));
		
		long attachedTimeStampInMillis = mExperimentDownloadHeader.mTimeStampInMs;
		
		// Samples times seconds per sample; for example, 144 samples at every 10 minutes give
		// 86,400 s.
		long duration = (sharedInstance().getBasedOnDuration(edh.mTheoreticalTotalNumOfSamplesPerChannel));	
		
		mRunningDuration = duration;
		mRunningTime = attachedTimeStampInMillis;
		mStartTime = mRunningTime;
		
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long currentTimeInMillis = now.getTimeInMillis();
		long currentTimeInMillisInSeconds = currentTimeInMillis / 1000;
		// Chosen so that buildTimeString right after the header shows the downloaded duration. For
		// example, now at 10,000, start at 2,000 and duration at 6,000 give a correction of 2,000,
		// so elapsed = 10,000 − 2,000 − 2,000 = 6,000.
		mAmPmCorrection = currentTimeInMillisInSeconds - mStartTime - mRunningDuration;
				
		
		
		// Download entries use this counter as x, so it restarts at 0 for each download.
		mRunningX = 0;
		
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j] != null && mMesh[i][j].mHistoryReadingValueSet != null ){
					mMesh[i][j].mHistoryReadingValueSet.clear();
				}
			}
		}
		
		// Cleared before refilling so stale entries cannot shift the column-to-data-set mapping.
		mLabMateHistoryDataSets.clear();
		
		
		// Each recognised sensor adds its cell's history to the list and marks that cell
		// connected; a sensor matching none of the groups adds nothing.
		for(ConnectedSensorParameters sensor : mExperimentDownloadHeader.getConnectedSensorList()){
			if(sensor.getUserSensorId() == EnumSensors.MATE_LIGHT_128_KLUX || sensor.getUserSensorId() == EnumSensors.MATE_LIGHT_8_KLUX ||
					sensor.getUserSensorId() == EnumSensors.MATE_LIGHT_1_KLUX || sensor.getUserSensorId() == EnumSensors.EN_LIGHT_150_KLUX ||
					sensor.getUserSensorId() == EnumSensors.EN_LIGHT_6000_LUX || sensor.getUserSensorId() == EnumSensors.EN_LIGHT_600_LUX ||
					sensor.getUserSensorId() == EnumSensors.DT_LIGHT_150_KLUX || sensor.getUserSensorId() == EnumSensors.DT_LIGHT_6000_LUX ||
					sensor.getUserSensorId() == EnumSensors.DT_LIGHT_600_LUX){
				// Light sensors go to row 1, column 0.
				mLabMateHistoryDataSets.add(mMesh[1][0].mHistoryReadingValueSet);
				mMesh[1][0].mSensor = sensor;
				mMesh[1][0].mIsConnected = true;
			}else if(sensor.getUserSensorId() == EnumSensors.MATE_AMBIENT_PRESSURE || 
					sensor.getUserSensorId() == EnumSensors.DT_PRESSURE_150_1150_MBAR || sensor.getUserSensorId() == EnumSensors.DT_PRESSURE_700_KPA ||
					sensor.getUserSensorId() == EnumSensors.EN_PRESSURE_150_1150_MBAR || sensor.getUserSensorId() == EnumSensors.EN_PRESSURE_20_400_KPA ||
					sensor.getUserSensorId() == EnumSensors.EN_DT_PRESSURE_700_KPA || sensor.getUserSensorId() == EnumSensors.EN_INTERNAL_PRESSURE_400_KPA){
				// Pressure sensors go to row 1, column 4.
				mLabMateHistoryDataSets.add(mMesh[1][4].mHistoryReadingValueSet);
				mMesh[1][4].mSensor = sensor;
				mMesh[1][4].mIsConnected = true;
			}else if(sensor.getUserSensorId() == EnumSensors.MATE_HUMIDITY || sensor.getUserSensorId() == EnumSensors.EN_INTERNAL_HUMIDITY ||
					sensor.getUserSensorId() == EnumSensors.EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID ||
					sensor.getUserSensorId() == EnumSensors.EN_HUMIDITY_5_PERCENT){
				// Humidity sensors go to row 0, column 4, which the dew point and heat index
				// calculations read.
				mLabMateHistoryDataSets.add(mMesh[0][4].mHistoryReadingValueSet);
				mMesh[0][4].mSensor = sensor;
				mMesh[0][4].mIsConnected = true;
			}else if(sensor.getUserSensorId()== EnumSensors.MATE_UVI || sensor.getUserSensorId() == EnumSensors.EN_INTERNAL_UV_10_WPM2 || 
					sensor.getUserSensorId()== EnumSensors.EN_INTERNAL_UV_200_WPM2 || 
					sensor.getUserSensorId()== EnumSensors.EN_UVA_1_WPM2 ||
					sensor.getUserSensorId()== EnumSensors.EN_UVA_10_WPM2 ||
					sensor.getUserSensorId()== EnumSensors.EN_UVA_200_WPM2){
				// UV sensors go to row 0, column 3.
				mLabMateHistoryDataSets.add(mMesh[0][3].mHistoryReadingValueSet);
				mMesh[0][3].mSensor = sensor;
				mMesh[0][3].mIsConnected = true;
			}else if(sensor.getUserSensorId() == EnumSensors.MATE_INTERNAL_TEMPERATURE || sensor.getUserSensorId() == EnumSensors.EN_TEMPERATURE_STM0000102 ||
					sensor.getUserSensorId() == EnumSensors.MATE_REMOTE_TEMPERATURE || 
					sensor.getUserSensorId() == EnumSensors.EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C ||
					sensor.getUserSensorId() == EnumSensors.DT_TEMP_MINUS_25_PLUS_125_C ||
					sensor.getUserSensorId() == EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C ||
					sensor.getUserSensorId() == EnumSensors.DT_TEMP_MINUS_200_PLUS_400_C ||
					sensor.getUserSensorId() == EnumSensors.DT_TEMP_1200_C ||
					sensor.getUserSensorId() == EnumSensors.EN_SURFACE_TEMP_MINUS_40_PLUS_140_C ||
					sensor.getUserSensorId() == EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C ||
					sensor.getUserSensorId() == EnumSensors.EN_TEMP_PT100_MINUS_200_PLUS_400_C ||
					sensor.getUserSensorId() == EnumSensors.EN_THERMOCOUPLE_K_1200_C ||
					sensor.getUserSensorId() == EnumSensors.EN_DT_TEMPERATURE_TC_K ||
					sensor.getUserSensorId() == EnumSensors.EN_TEMPERATURE_STM0000102 ||
					sensor.getUserSensorId() == EnumSensors.EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C ||
					sensor.getUserSensorId()== EnumSensors.EN_DT_TEMP_MINUS_40_PLUS_140_C){
				// Temperature sensors go to row 0, column 0, the other input of the dew point and
				// heat index calculations.
				mLabMateHistoryDataSets.add(mMesh[0][0].mHistoryReadingValueSet);
				mMesh[0][0].mSensor = sensor;
				mMesh[0][0].mIsConnected = true;
			}else if(sensor.getUserSensorId() == EnumSensors.EN_DT_RAIN_COLLECTOR){
				// Rain collector goes to row 1, column 1.
				mLabMateHistoryDataSets.add(mMesh[1][1].mHistoryReadingValueSet);
				mMesh[1][1].mSensor = sensor;
				mMesh[1][1].mIsConnected = true;
			}else if(sensor.getUserSensorId() == EnumSensors.EN_DT_WIND_DIRECTION_360_DEGREES || sensor.getUserSensorId() == EnumSensors.EN_WIND_DIRECTION_360_DEGREES){
				// Wind direction goes to row 1, column 2.
				mLabMateHistoryDataSets.add(mMesh[1][2].mHistoryReadingValueSet);
				mMesh[1][2].mSensor = sensor;
				mMesh[1][2].mIsConnected = true;
			}else if(sensor.getUserSensorId() == EnumSensors.EN_DT_WIND_SPEED_89_MPS || sensor.getUserSensorId() == EnumSensors.EN_WIND_SPEED_70_MPS){
				// Wind speed goes to row 1, column 3.
				mLabMateHistoryDataSets.add(mMesh[1][3].mHistoryReadingValueSet);
				mMesh[1][3].mSensor = sensor;
				mMesh[1][3].mIsConnected = true;
			}
		}
		
		// Appended after the downloaded sensors, so these indices lie past the packet columns and
		// receive entries only from calculateDewPoint4Download and calculateHeatIndex4Download.
		mLabMateHistoryDataSets.add(mMesh[0][1].mHistoryReadingValueSet);
		mMesh[0][1].mIsConnected = true;
		// A synthetic sensor carrying the built-in dew point ID; getConnectedSensors recognises
		// this ID and lists the cell last.
		mMesh[0][1].mSensor = new ConnectedSensorParameters(10, 0, EnumSensors.EN_DEW_POINT_BUILT_IN.getVal(), 0, 0.0f, 0, null, 0.0f);
		
		mLabMateHistoryDataSets.add(mMesh[0][2].mHistoryReadingValueSet);
		mMesh[0][2].mIsConnected = true;
		mMesh[0][2].mSensor = new ConnectedSensorParameters(10, 0, EnumSensors.EN_HEAT_INDEX_BUILT_IN.getVal(), 0, 0.0f, 0, null, 0.0f);
	}
	
	/**
	 * Ends download mode: the clock moves to the current time in seconds and the SDK returns to
	 * normal mode. The run flag is turned on only if the logger reports the station running.
	 */
	public void handleDownloadEnd(){
		
		mRunningTime = System.currentTimeMillis() / 1000;
		
		LoggerEventHandler.sharedInstance().getSDKInstance().setExperimentMode(EnumRunMode.en_runNormal);
		
		if(LoggerEventHandler.sharedInstance().isWeatherStationRunning()){
			sharedInstance().setIsRunning(true);
		}
	}
	
	/**
	 * Turns a sample count into seconds at the current rate. For example, 30 samples at every 10
	 * minutes give 18,000 s; a null or unrecognised rate multiplies by 1.
	 */
	long getBasedOnDuration(long duration){
		long multiplyBy = 1;
		if(mRate == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR){
			multiplyBy = 3600;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES){
			multiplyBy = 60 * 10;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES){
			multiplyBy = 60 * 30;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE){
			multiplyBy = 60;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS){
			multiplyBy = 10;
		}
		
		return duration * multiplyBy;
	}
	
	/**
	 * Does nothing if the grid already exists. Otherwise it builds the ten cells with their
	 * colours, attaches the logger's current sensors and restores the saved rate. It then either
	 * reloads history from files or resets the start time.
	 */
	public void createWeatherStation(){	
		
		if(mMesh != null){
			return;
		}
		
		mMesh = new WeatherStationSensorModel[WS_ROWS][WS_COLUMNS];
		
		mMesh[0][0] = new WeatherStationSensorModel(WeatherStationSensorType.kTemperature, null, false, true);
		mMesh[0][1] = new WeatherStationSensorModel(WeatherStationSensorType.kDewPoint, null, false, true);
		mMesh[0][2] = new WeatherStationSensorModel(WeatherStationSensorType.kHeatIndex, null, false, true);
		mMesh[0][3] = new WeatherStationSensorModel(WeatherStationSensorType.kUVI, null, false, true);
		mMesh[0][4] = new WeatherStationSensorModel(WeatherStationSensorType.kRelativeHumidity, null, false, true);
		mMesh[1][0] = new WeatherStationSensorModel(WeatherStationSensorType.kLight, null, false, true);
		mMesh[1][1] = new WeatherStationSensorModel(WeatherStationSensorType.kRainCollector, null, false, true);
		mMesh[1][2] = new WeatherStationSensorModel(WeatherStationSensorType.kWindDirection, null, false, true);
		mMesh[1][3] = new WeatherStationSensorModel(WeatherStationSensorType.kWindSpeed, null, false, true);
		mMesh[1][4] = new WeatherStationSensorModel(WeatherStationSensorType.kBarometricPressure, null, false, true);
		
		// Per-cell chart colours; attachSensor copies a cell's colour onto the sensor attached to
		// it.
		mMesh[0][0].mColor = Color.parseColor("#ff0000");
		mMesh[0][1].mColor = Color.parseColor("#2a8e5d");
		mMesh[0][2].mColor = Color.parseColor("#33b5e5");
		mMesh[0][3].mColor = Color.parseColor("#FF8800");
		mMesh[0][4].mColor = Color.parseColor("#AA00AA");
		
		mMesh[1][0].mColor = Color.parseColor("#2F59BE");
		mMesh[1][1].mColor = Color.parseColor("#2F59BE");
		mMesh[1][2].mColor = Color.parseColor("#CA3700");
		mMesh[1][3].mColor = Color.parseColor("#889F3f");
		mMesh[1][4].mColor = Color.parseColor("#7f7f7f");
	
		// Attaches the sensors the logger currently reports, so cells are connected before any
		// history or packet arrives.
		validate();
		
		// The rate is restored before the history branch below, because getBasedOnDuration depends
		// on it.
		sharedInstance().setRate(MiLABXSharedPreferences.getLastWSExperimentRate(MiLABXApplication.sharedInstance().
				getApplicationContext()));

		// History is reloaded on a USB tablet connection when either the logger or this model does
		// not report a run in progress.
		if(LoggerEventHandler.sharedInstance().isEinsteinTablet() &&
				LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb &&
				(!LoggerEventHandler.sharedInstance().isWeatherStationRunning() || !WeatherStationModel.sharedInstance().isRunning())
				){
			if(mHistoryFile == null){
				mHistoryFile = MiLABXFilePersister.buildWeatherStationFolder(MiLABXApplication.sharedInstance());
			}
			
			// Blocks until all cells are read, so the size check below sees the loaded histories.
			fillDataFromHistory();
			
			// Elapsed duration is rebuilt from the longest history. For example, 120 points at
			// every minute give 7,200 s.
			int max = getHistoryMaxPointsSize();
			
			if(max > 0){
				mRunningDuration = getBasedOnDuration(max);
			}
			
			
			mAmPmCorrection = 0;
		}else{
			// Without a history reload, the clock is reset only when no station run is in
			// progress, so a running session keeps its timing.
			if(!LoggerEventHandler.sharedInstance().isWeatherStationRunning()){
				mAmPmCorrection = 0;
				mStartTime = System.currentTimeMillis() / 1000;
				mRunningDuration = 0;
			}
		}
	}
	
	/**
	 * Folder of per-cell history files, built lazily the first time a method needs it.
	 */
	public File mHistoryFile = null;
	
	/**
	 * Loads each cell's stored history on a single background thread. The cells are read one at a
	 * time in grid order, and the method waits until all of them are read. mStartTime ends up as
	 * the first-entry timestamp of the last cell that has one.
	 */
	private void fillDataFromHistory(){
		ExecutorService executor = Executors.newSingleThreadExecutor();
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				// Copies of the loop indices, because the lambda can capture only effectively
				// final locals.
				int finalI = i;
				int finalJ = j;
				executor.execute(() -> {
					if(mMesh[finalI][finalJ].readFromHistory(mHistoryFile)){
						// Entries carry their capture time in seconds as data, so the first entry
						// gives the run's start.
						if( mMesh[finalI][finalJ].mHistoryReadingValueSet.getEntryForIndex(0).getData() != null){
							mStartTime = (Long) mMesh[finalI][finalJ].mHistoryReadingValueSet.getEntryForIndex(0).getData();
						}
					}
				});
			}
		}
		executor.shutdown();
		try{
			// Waits without a time limit for every queued read. If interrupted, the flag is
			// restored and the method returns, possibly before all cells are read.
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Copies every cell that has a sensor into the active experiment's last folder as one branch
	 * each, then saves it. The rate and the last experiment name are stored with the data.
	 */
	public void saveWSHistoryAsMib(boolean shouldStoreInput){
		if(mMesh == null){
			return;
		}
		
		// The active experiment's data is cleared first, so the saved experiment holds only this
		// station's histories.
		MiLABXDataHandler.AppData.cleanActiveExperimentData();
		//get the active experiment and its last folder
		
		MiLABXExperiment activeExperiment = MiLABXDataHandler.AppData.getActiveExperiment();
		// Takes the last folder; the active experiment must hold at least one folder.
		MiLABXDataFolder folder = activeExperiment.getFolderAtIndex((MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1));
		
		folder.setSamplingRate(sharedInstance().mRate);
		activeExperiment.setExperimentName(mLastExperimentName);
	
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j] != null && mMesh[i][j].mSensor != null){
					//create branch data
					MiLABXDataBranch branch = new MiLABXDataBranch(folder, mMesh[i][j].mSensor, 0, 0, MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
					folder.addBranch(branch);
					
					// Each history entry is copied as an (x, y) pair; the timestamps kept in entry
					// data are not carried over.
					int size = mMesh[i][j].mHistoryReadingValueSet.getEntryCount();
					for(int index=0; index<size; ++index){
						
						branch.getData().add(mMesh[i][j].mHistoryReadingValueSet.getEntryForIndex(index).getX(), mMesh[i][j].mHistoryReadingValueSet.getEntryForIndex(index).getY());
					}
				}
			}
		}
		
		
		MiLABXDataHandler.Database.saveExperiment(MiLABXApplication.sharedInstance(), activeExperiment, shouldStoreInput);
	}
		
	/**
	 * Sets the experiment name used by saveWSHistoryAsMib and, on a USB connection only, persists
	 * it.
	 */
	public String updateExperimentName(String name){
		
		mLastExperimentName = name;
		//save name in preferences
		//only for weather station
		if(LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb){
			MiLABXSharedPreferences.setLastWSExperimentName(MiLABXApplication.sharedInstance().getApplicationContext(), mLastExperimentName);	
		}
		
		return mLastExperimentName;
	}
	
	public String getLastExperimentName(){
		return mLastExperimentName;
	}
	
	/**
	 * Drops all ten cells and the grid; most methods then return early until createWeatherStation
	 * runs again. mHistoryFile and the timing fields are kept.
	 */
	public void releaseWeatherStation(){
		
		if(mMesh == null){
			return;
		}
		
		mMesh[0][0] = null;
		mMesh[0][1] = null;
		mMesh[0][2] = null;
		mMesh[0][3] = null;
		mMesh[0][4] = null;
		
		mMesh[1][0] = null;
		mMesh[1][1] = null;
		mMesh[1][2] = null;
		mMesh[1][3] = null;
		mMesh[1][4] = null;
		
		mMesh = null;
	}
	
	/**
	 * Single shared instance, created lazily by sharedInstance.
	 */
	private static WeatherStationModel sharedInstance;
	
	private WeatherStationModel(){
		 
	}
	
	/**
	 * @return the shared weather station model
	 */
	public static synchronized WeatherStationModel sharedInstance(){
		if(sharedInstance == null){
			sharedInstance = new WeatherStationModel(); 
		}
		return sharedInstance;
	}
	
	public boolean isRunning(){
		return mIsRunning;
	}
	
	public void setIsRunning(boolean isRunning){
		mIsRunning = isRunning;
	}
	
	/**
	 * Download-mode mapping from packet column index to the cell history that receives it, filled
	 * by handleDownloadHeaderArrived.
	 */
	private List<LineDataSet> mLabMateHistoryDataSets = new ArrayList<LineDataSet>();
	
	//convert temperature
	private static final int CELSIUS = 0;
	private static final int FAHRENHEIT = 1;
	private static final int KELVIN = 2;
		
	/**
	 * For example, 25 °C gives 77 °F.
	 */
	private static float CelsiusToFAHRENHEIT(float celsiusValue) {
		  return (1.8f * celsiusValue) + 32.0f;
	}	
	
	private static float CelsiusToKELVIN(float celsiusValue) {
		  return (celsiusValue + 273.15f);
	}	
	
	/**
	 * Any code other than FAHRENHEIT or KELVIN, including CELSIUS, returns the input unchanged.
	 */
	private static float convertCelsiusToOtherMeasurement(float celsiusValue, int to) {
		  
		switch (to){
			
			case FAHRENHEIT: 
				return CelsiusToFAHRENHEIT(celsiusValue);
				
			case KELVIN: 
				return CelsiusToKELVIN(celsiusValue);
		}

		return celsiusValue;
	}
	
	/**
	 * Live heat index: computed from the current temperature and humidity readings once both cells
	 * hold at least one entry. When storing, the new entry takes the x of the latest temperature
	 * entry, so the two cells line up on the chart.
	 */
	private void calculateHeatIndex(boolean dontStore){
		if((mMesh[0][0].mHistoryReadingValueSet.getEntryCount() != 0) && (mMesh[0][4].mHistoryReadingValueSet.getEntryCount() != 0)){
			//calc heat index
			mMesh[0][2].mReadingValue = convertCelsiusToOtherMeasurement(calcHeatIndex_Virtual(mMesh[0][0].mReadingValue, mMesh[0][4].mReadingValue), CELSIUS);
			if(!dontStore){
				// An entry is stored at the start, on a rate tick, or when the cell is empty. For
				// example, at every minute a duration of 120 s stores and 125 s does not.
				if(mRunningDuration == 0 ||  (mRunningDuration % getTickBasedOnRate() == 0) || (mMesh[0][2].mHistoryReadingValueSet.getEntryCount() == 0)){
					Entry newEntry = new Entry((float) (mMesh[0][0].mHistoryReadingValueSet.getValues().get((mMesh[0][0].mHistoryReadingValueSet.getEntryCount() -1)).getX()), mMesh[0][2].mReadingValue);
					newEntry.setData(mRunningTime);
					mMesh[0][2].mHistoryReadingValueSet.addEntry(newEntry);
					
					// The entry is written to the history file only for a tablet connection that
					// is not BLE and not an external USB logger.
					if(LoggerEventHandler.sharedInstance().isEinsteinTablet() && LoggerEventHandler.sharedInstance().getConnectionType() != EnumConnectionType.eConnectedWithBle 
							&& !LoggerEventHandler.sharedInstance().isConnectedExternalUSBLogger()){
						mMesh[0][2].writeToHistory(mHistoryFile);
					}
				}
			}
		}
		
	}
	
	/**
	 * Download heat index: uses the last downloaded temperature and humidity values and the
	 * current packet counter as x. It requires more than one entry in each, so nothing is added
	 * for the first downloaded row. Any exception is swallowed.
	 */
	private void calculateHeatIndex4Download(){
		try{
			if((mMesh[0][0].mHistoryReadingValueSet.getEntryCount() > 1) && (mMesh[0][4].mHistoryReadingValueSet.getEntryCount() > 1)){
				//calc heat index
				mMesh[0][2].mReadingValue = convertCelsiusToOtherMeasurement(calcHeatIndex_Virtual(mMesh[0][0].mHistoryReadingValueSet.getEntryForIndex(mMesh[0][0].mHistoryReadingValueSet.getEntryCount() -1).getY(), 
						mMesh[0][4].mHistoryReadingValueSet.getEntryForIndex(mMesh[0][4].mHistoryReadingValueSet.getEntryCount() -1).getY()), CELSIUS);
				
				Entry newEntry = new Entry(mRunningX, mMesh[0][2].mReadingValue);
				newEntry.setData(mRunningTime);
				mMesh[0][2].mHistoryReadingValueSet.addEntry(newEntry);
			}
		}catch(Exception e){}
		
	}
	
	/**
	 * Download dew point with the same inputs, x value and first-row skip as
	 * calculateHeatIndex4Download.
	 */
	private void calculateDewPoint4Download(){
		try{
			if((mMesh[0][0].mHistoryReadingValueSet.getEntryCount() > 1) && (mMesh[0][4].mHistoryReadingValueSet.getEntryCount() > 1)){
				//calc dew point
				mMesh[0][1].mReadingValue = convertCelsiusToOtherMeasurement(calcDewPoint_Virtual(mMesh[0][0].mHistoryReadingValueSet.getEntryForIndex(mMesh[0][0].mHistoryReadingValueSet.getEntryCount() -1).getY(), 
						mMesh[0][4].mHistoryReadingValueSet.getEntryForIndex(mMesh[0][4].mHistoryReadingValueSet.getEntryCount() -1).getY()), CELSIUS);
				
				Entry newEntry = new Entry(mRunningX, mMesh[0][1].mReadingValue);
				newEntry.setData(mRunningTime);
				mMesh[0][1].mHistoryReadingValueSet.addEntry(newEntry);
			}
		}catch(Exception e){}
		
	}
	
	/**
	 * Live dew point, with the same storing rule, x alignment and history writing as
	 * calculateHeatIndex.
	 */
	private void calculateDewPoint(boolean dontStore){
		if((mMesh[0][0].mHistoryReadingValueSet.getEntryCount() != 0) && (mMesh[0][4].mHistoryReadingValueSet.getEntryCount() != 0)){
			//calc dew point
			mMesh[0][1].mReadingValue = convertCelsiusToOtherMeasurement(calcDewPoint_Virtual(mMesh[0][0].mReadingValue, mMesh[0][4].mReadingValue), CELSIUS);
			if(!dontStore){
				if(mRunningDuration == 0 ||  (mRunningDuration % getTickBasedOnRate() == 0) || (mMesh[0][1].mHistoryReadingValueSet.getEntryCount() == 0)){
					Entry newEntry = new Entry((float) (mMesh[0][0].mHistoryReadingValueSet.getValues().get((mMesh[0][0].mHistoryReadingValueSet.getEntryCount() -1)).getX()), mMesh[0][1].mReadingValue );
					newEntry.setData(mRunningTime);
					mMesh[0][1].mHistoryReadingValueSet.addEntry(newEntry);		
					
					if(LoggerEventHandler.sharedInstance().isEinsteinTablet() && LoggerEventHandler.sharedInstance().getConnectionType() != EnumConnectionType.eConnectedWithBle 
							&& !LoggerEventHandler.sharedInstance().isConnectedExternalUSBLogger()){
						mMesh[0][1].writeToHistory(mHistoryFile);
					}
				}
			}
		}
		
	}
	
	/**
	 * gamma = ln(RH/100) + aT/(b+T), and Td = b·gamma/(a−gamma). For example, 20 °C at 50 % gives
	 * gamma ≈ 0.655 and Td ≈ 9.3 °C. A humidity of 0 makes the log negative infinity and the
	 * result NaN.
	 */
	float calcDewPoint_Virtual(double temperature, double humidity)
	{
	    double a = 18.678;
	    double b = 257.14;
		double gamma = Math.log(humidity/100.0) + (temperature * a) / (temperature + b);
		return (float) ((b * gamma) / (a - gamma));
	}
	
	/**
	 * Same form with a = 17.27 and b = 237.3. Dividing gamma by a and using b·t/(1−t) equals
	 * b·gamma/(a−gamma). For example, 20 °C at 50 % gives about 9.3 °C. This variant is used for
	 * computed cells in the live packet loop.
	 */
	float calcDewPoint(double temperature, double humidity) {

	    double a = 17.27;
	    double b = 237.3;
		double temp = (Math.log(humidity/100.0)
	                + (temperature * a) / (temperature + b)) / a;
	    double Td = (b * temp) / (1.0 - temp);
	    return (float) Td;
	}
	
	/**
	 * Applies the Fahrenheit regression first and its humidity adjustments, then falls back to the
	 * simple formula when the result is below 80 °F. For example, 20 °C (68 °F) at 50 % gives a
	 * regression of about 77.3 °F. The fallback then gives 0.5·(68+61+0+4.7) = 66.85 °F, about
	 * 19.4 °C.
	 */
	float calcHeatIndex(double temperature, double humidity) {

	    double HI;
	    double tempf = CelsiusToFAHRENHEIT((float)temperature);

	    HI = -42.379 +
	            2.04901523 * tempf +
	            10.14333127 * humidity +
	            -0.22475541 * tempf * humidity +
	            -0.00683783 * tempf * tempf +
	            -0.05481717 * humidity * humidity +
	            0.00122874 * tempf * tempf * humidity +
	            0.00085282 * tempf * humidity * humidity +
	            -0.00000199 * tempf * tempf * humidity * humidity;

	    // Adjustment
	    if (humidity < 13.0 && (tempf >= 80.0 && tempf <= 112.0)){
	    	
	        // The temperature window of 80 to 112 °F keeps |tempf − 95| at or below 17, so the
	        // square root is of a non-negative value.
	        HI -= ((13.0 - humidity) / 4.0) * Math.sqrt((17.0 - Math.abs(tempf - 95.0)) / 17.0);
	    }else if(humidity > 85.0 && (tempf >= 80.0 && tempf <= 87.0)){
	        HI += ((humidity - 85.0) / 10.0) * ((87.0 - tempf) / 5.0);
	    }
	    // Adjustment

	    // Use brute-force if heat index is lower than 80F
	    if (HI < 80) {
	        HI = 0.5 * (tempf + 61.0 + ((tempf - 68.0) * 1.2) + (humidity * 0.094));
	    }

	    // Converts the Fahrenheit heat index back to Celsius.
	    return (float) ((HI - 32) * 5.0 / 9.0);
	}
	
	/**
	 * Reverses the order of calcHeatIndex: the simple formula comes first, and the regression
	 * replaces it only above 80 °F. For 20 °C at 50 %, the simple value of 66.85 °F is kept,
	 * giving about 19.4 °C.
	 */
	float calcHeatIndex_Virtual(double temperature, double humidity) {
		double HI;
		double tempf = CelsiusToFAHRENHEIT((float)temperature);

		// Use the full regression only if the simple heat index is above 80F

        HI = 0.5 * (tempf + 61.0 + ((tempf - 68.0) * 1.2) + (humidity * 0.094));

        if (HI > 80)
        {
	    HI = -42.379 +
	            2.04901523 * tempf +
	            10.14333127 * humidity +
	            -0.22475541 * tempf * humidity +
	            -0.00683783 * tempf * tempf +
	            -0.05481717 * humidity * humidity +
	            0.00122874 * tempf * tempf * humidity +
	            0.00085282 * tempf * humidity * humidity +
	            -0.00000199 * tempf * tempf * humidity * humidity;
	     
	    // Adjustment
	    if (humidity < 13.0 && (tempf >= 80.0 && tempf <= 112.0)){
	        HI -= ((13.0 - humidity) / 4.0) * Math.sqrt((17.0 - Math.abs(tempf - 95.0)) / 17.0);
	    }else if(humidity > 85.0 && (tempf >= 80.0 && tempf <= 87.0)){
	        HI += ((humidity - 85.0) / 10.0) * ((87.0 - tempf) / 5.0);
	    }
	    // Adjustment
        }

		return  (float) ((HI - 32) * 5.0 / 9.0);
	}

	/**
	 * x position for download entries, advanced once per packet and reset when a download header
	 * arrives or a run starts.
	 */
	private long mRunningX = 0;
	/**
	 * Handles one packet of per-channel readings, where element i's first value is channel i. In
	 * download mode each column goes to the mapped history and the clock steps by the rate.
	 * Otherwise, readings update the connected cells and, outside snapshot mode, are stored at
	 * rate ticks. The derived dew point and heat index cells are refreshed afterwards.
	 */
	public void onDataPacketArrived(ArrayList<float []> dataPacket){
		
		if(mMesh == null){
			return;
		}
		
		// Seconds per stored sample; compared with the elapsed duration below.
		float tickForCounter = getTickBasedOnRate();
		
		try{
			
			if(LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download){
				
				for(int i=0; i<dataPacket.size(); ++i){
					// Every entry in a packet shares the same x and timestamp; columns beyond the
					// mapped data sets are dropped.
					Entry entry = new Entry(mRunningX, dataPacket.get(i)[0]);
					entry.setData(mRunningTime);

					if(i >= mLabMateHistoryDataSets.size()){
						continue;
					}
					mLabMateHistoryDataSets.get(i).addEntry(entry);
				}
				
				//increment the time based on the type
				if(mRate == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR){
					mRunningTime += 3600;
				}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES){
					mRunningTime += 1800;
				}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES){
					mRunningTime += 600;
				}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE){
					mRunningTime += 60;
				}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS){
					mRunningTime += 10;
				}else{//en_EVERY_1_SECOND 
					mRunningTime += 1;
				}

				calculateHeatIndex4Download();
				calculateDewPoint4Download();			
				mRunningX++;
				
				SystemUtils.GC();
				return;
			}
			

			// A reading from before the run's start (the answer to a snapshot that left ahead of the
			// run command after Run was tapped) is no run data.
			if(!mIsRunning && LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot){
				return;
			}

			// Packet column i is matched by position to the i-th entry of this list: measured
			// cells in grid order first, then dew point and heat index.
			List<WeatherStationSensorModel> connectedSensors = getConnectedSensors(); 
			
			if(connectedSensors == null){
				return;
			}
		
			// Snapshot readings leave the clock and duration unchanged.
			if(LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot){
				mRunningTime = System.currentTimeMillis() / 1000;	
				mRunningDuration = mRunningTime - mStartTime;
			}
			
			float temprature = 0.0f;
			float humidity = 0.0f;

			for(int i=0; i<connectedSensors.size(); ++i){
				
				// Computed cells come last in the list, so the temperature and humidity locals are
				// already set when they are reached. Cells without a sensor are skipped.
				if (connectedSensors.get(i).mSensor == null || connectedSensors.get(i).getSensorType() == WeatherStationSensorType.kHeatIndex ||
						connectedSensors.get(i).getSensorType() == WeatherStationSensorType.kDewPoint){
					
					if(connectedSensors.get(i).getSensorType() == WeatherStationSensorType.kHeatIndex){
						connectedSensors.get(i).mReadingValue = calcHeatIndex(temprature, humidity);
					}
					if(connectedSensors.get(i).getSensorType() == WeatherStationSensorType.kDewPoint){
						connectedSensors.get(i).mReadingValue = calcDewPoint(temprature, humidity);
					}
					continue;
				}
				
				
				// Cells past the packet's column count keep their previous reading.
				if(i< dataPacket.size()){

					connectedSensors.get(i).mReadingValue = dataPacket.get(i)[0];
					
					//special conditions
					if(connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.MATE_AMBIENT_PRESSURE ||
							connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.DT_PRESSURE_150_1150_MBAR || connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.DT_PRESSURE_700_KPA ||
							connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.EN_PRESSURE_150_1150_MBAR || connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.EN_PRESSURE_20_400_KPA ||
							connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.EN_DT_PRESSURE_700_KPA ||
							connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.EN_INTERNAL_PRESSURE_400_KPA){
						
					}
					
					// Only these two sensor IDs feed the live dew point and heat index inputs;
					// other temperature or humidity sensors leave them at 0.
					if(connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.MATE_INTERNAL_TEMPERATURE){
						temprature = connectedSensors.get(i).mReadingValue;
					}
					
					if(connectedSensors.get(i).mSensor.getUserSensorId() == EnumSensors.MATE_HUMIDITY){
						humidity = connectedSensors.get(i).mReadingValue;
					}				
					
					if(LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot){
						if(connectedSensors.get(i).mIsVisible){
							
							int size = connectedSensors.get(i).mHistoryReadingValueSet.getEntryCount();
							
							// An entry is stored at the start, on a tick, or into an empty
							// history. For example, at every 10 seconds a duration of 30 stores
							// and 35 does not.
							if(!(mRunningDuration == 0 ||  (mRunningDuration % tickForCounter == 0) || size == 0)){
								continue;
							}
							
							float xValue = 0.0f;
							
							// x is seconds since start; values of 1 or less are clamped so the
							// first sample lands at 0.
							xValue = mRunningTime - mStartTime;
							if(xValue <= 1){
								xValue = 0;
							}
							
							Entry newEntry = new Entry(xValue, dataPacket.get(i)[0]);
							newEntry.setData(mRunningTime);
							connectedSensors.get(i).mHistoryReadingValueSet.addEntry(newEntry);
							
							// History files are written unless the connection is BLE or an
							// external USB logger.
							if(LoggerEventHandler.sharedInstance().getConnectionType() != EnumConnectionType.eConnectedWithBle && !LoggerEventHandler.sharedInstance().isConnectedExternalUSBLogger()){
								connectedSensors.get(i).writeToHistory(mHistoryFile);
							}
	
						}
					}
				}
			}

			// In snapshot mode the derived values are only updated, not stored.
			calculateHeatIndex((LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot));
			calculateDewPoint((LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot));
				

			mRunningX++;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		SystemUtils.GC();
	}
	
	/**
	 * Resets timing when a connection handshake completes. On a USB tablet with no station run in
	 * progress, cells are cleared and reloaded from history files. Any other connection clears
	 * cells without reloading. Cell visibility and display counters are kept in every case.
	 */
	public void handleHandshake(){
		if(mMesh == null){
			return;
		}
		
		mAmPmCorrection = 0;
		
		mStartTime = System.currentTimeMillis() / 1000;
		mRunningDuration = 0;
		
		if(LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb && LoggerEventHandler.sharedInstance().isEinsteinTablet()){
			
			if(!LoggerEventHandler.sharedInstance().isWeatherStationRunning()){	
				
				mStartTime = System.currentTimeMillis() / 1000;
				mRunningDuration = 0;
				
				//destroy channels
				mDownloadChannelsToSample.clear();
				
				//clear charts and reset sensor objects
				for(int i=0; i<WS_ROWS; ++i){
					for(int j=0; j<WS_COLUMNS; ++j){
						if(mMesh[i][j] != null && mMesh[i][j].mHistoryReadingValueSet != null ){
							mMesh[i][j].mHistoryReadingValueSet.clear();
							mMesh[i][j].mSensor = null;
							mMesh[i][j].mReadingValue = 0.0f;
						}
					}
				}
				mLabMateHistoryDataSets.clear();
				mRunningTime = 0;
				mRunningX = 0;
				
				// Re-attaches the logger's sensors, because the loop above nulled every cell's
				// sensor.
				validate();
				needUpdateSensorsList = true;
				
				if(mHistoryFile == null){
					mHistoryFile = MiLABXFilePersister.buildWeatherStationFolder(MiLABXApplication.sharedInstance());
				}
				
				fillDataFromHistory();
			}	
			
			// Restores the saved rate on every USB tablet handshake, so the duration below uses
			// the persisted rate even while a run is in progress.
			sharedInstance().setRate(MiLABXSharedPreferences.getLastWSExperimentRate(MiLABXApplication.sharedInstance().
					getApplicationContext()));
			
			// Elapsed time is rebuilt from the longest loaded history, as in createWeatherStation.
			int max = getHistoryMaxPointsSize();
			if(max > 0){
				sharedInstance().mRunningDuration = sharedInstance().getBasedOnDuration(max);
			}
			
		}else{
			//destroy channels
			mDownloadChannelsToSample.clear();
			
			//clear charts and reset sensor objects
			for(int i=0; i<WS_ROWS; ++i){
				for(int j=0; j<WS_COLUMNS; ++j){
					if(mMesh[i][j] != null && mMesh[i][j].mHistoryReadingValueSet != null){
						mMesh[i][j].mHistoryReadingValueSet.clear();
						mMesh[i][j].mSensor = null;
						mMesh[i][j].mReadingValue = 0.0f;
					}
				}
			}
			mLabMateHistoryDataSets.clear();	
			
			mRunningTime = 0;
			mRunningX = 0;
		}
		
	}
	
	/**
	 * Returns one day in seconds, 86,400, for every rate.
	 */
	public float getRange()
	{
		 
		if(mRate == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR || mRate == EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES || 
				mRate == EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES || mRate == EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE ||
				mRate == EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS){
			return 60 * 60 * 24;
		}
		return 60 * 60 * 24;
	}

	/**
	 * Seconds between stored samples for the current rate; a null or unrecognised rate gives 1.
	 */
	public float getTickBasedOnRate(){
		
		if(mRate == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR){//(1h)
			return 60 * 60;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES){//(30m)
			return 60 * 30;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES){//(10m)
			return 60 * 10;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE){//1m
			return 60;
		}else if(mRate == EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS){//10s
			return 10;
		}
		
		return 1;
	}
	
	/**
	 * Prepares the cells for a new run; snapshot requests are ignored. On a USB tablet, a run that
	 * is already in progress or a handshake still running only recovers the start time from the
	 * first temperature entry. Otherwise the old history files are deleted before timing and
	 * charts are reset.
	 */
	public void onRunStart(){
		
		if(mMesh == null){
			return;
		}
		
		if(LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot){
			return;
		}
		
		if(LoggerEventHandler.sharedInstance().isEinsteinTablet() && LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb){
			if(LabmatesHandler.getInstance().getIsRunningInHandshake() || LoggerEventHandler.sharedInstance().isWeatherStationRunning()){
				//continue from the start time stored in the history
				if(mMesh[0][0].mHistoryReadingValueSet.getEntryCount() > 0 && mMesh[0][0].mHistoryReadingValueSet.getEntryForIndex(0) != null &&
						mMesh[0][0].mHistoryReadingValueSet.getEntryForIndex(0).getData() != null){
					// Entry data holds the capture time in seconds, so the first temperature entry
					// gives the run's start.
					mStartTime = (Long) mMesh[0][0].mHistoryReadingValueSet.getEntryForIndex(0).getData();
				}
				return;
			}
			
			if(mHistoryFile == null){
				mHistoryFile = MiLABXFilePersister.buildWeatherStationFolder(MiLABXApplication.sharedInstance());
			}
			
			// Deletion failures are only printed, and the reset below still proceeds.
			try{
				File[] historyFiles = mHistoryFile.listFiles();
				if(historyFiles != null){
					for(File file: historyFiles){
						//delete all history files
						file.delete();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		mRunningX = 0; 
		
		
		mStartTime = System.currentTimeMillis() / 1000;
		mRunningDuration = 0;
		mAmPmCorrection = 0;
		mRunningTime = System.currentTimeMillis() / 1000;
		
		//clear charts and reset sensor objects
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				//consider only connected sensors
				if(mMesh[i][j] != null && mMesh[i][j].mIsConnected){
					mMesh[i][j].mReadingValue = 0.0f;
					mMesh[i][j].mHistoryReadingValueSet.clear();
					// The chart is emptied and the cleared history set is re-added, so the chart
					// shows exactly that set.
					mMesh[i][j].mLineData.clearValues();
					mMesh[i][j].mLineData.addDataSet(mMesh[i][j].mHistoryReadingValueSet);
				}
			}
		}
	}
	
	public void onRunEnd(){
		
	}
	
	public void onCommunicationError(){
		
	}
	
	/**
	 * Rebuilds sensor attachments from the logger's current list; histories and visibility are
	 * kept.
	 */
	public void notifyDatasetChanged(){
		
		if(mMesh == null){
			return;
		}
		
		invalidate();
		validate();
		 
	}
	
	/**
	 * Visibility is reference-counted, so each view showing a type adds one. For example, after
	 * two shows and one hide the type is still visible, with a count of 1.
	 */
	public void onShowSensor(WeatherStationSensorType type){
		
		if(mMesh == null){
			return;
		}
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j] != null && mMesh[i][j].mType == type){
					mMesh[i][j].mIsVisible = true;
					mMesh[i][j].mDisplayCounter++;
				}
			}
		}
	}
	
	/**
	 * Visibility is cleared only when the counter drops to exactly 0.
	 */
	public void onHideSensor(WeatherStationSensorType type){
		
		if(mMesh == null){
			return;
		}
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j] != null && mMesh[i][j].mType == type){
					mMesh[i][j].mDisplayCounter--;
					if(mMesh[i][j].mDisplayCounter == 0){
						mMesh[i][j].mIsVisible = false;
					}
				}
			}
		}
	}
	
	/**
	 * Maps each sensor the logger reports onto its fixed cell. Measured cells go through
	 * connectSensor, which keeps an existing non-built-in sensor. Dew point, heat index, rain and
	 * wind cells go through attachSensor, which always replaces the sensor.
	 */
	private void validate(){
		
		if(mMesh == null){
			return;
		}
		
		for(ConnectedSensorParameters sensor : LoggerEventHandler.sharedInstance().getWeatherStationSensors()){
			EnumSensors sensorId = sensor.getUserSensorId();
			
			if(sensorId == EnumSensors.MATE_LIGHT_128_KLUX || sensorId == EnumSensors.MATE_LIGHT_8_KLUX ||
					sensorId == EnumSensors.MATE_LIGHT_1_KLUX || sensorId == EnumSensors.EN_LIGHT_150_KLUX ||
					sensorId == EnumSensors.EN_LIGHT_6000_LUX || sensorId == EnumSensors.EN_LIGHT_600_LUX ||
					sensorId == EnumSensors.DT_LIGHT_150_KLUX || sensorId == EnumSensors.DT_LIGHT_6000_LUX ||
					sensorId == EnumSensors.DT_LIGHT_600_LUX){
				connectSensor(mMesh[1][0], sensor);
			}else if(sensorId == EnumSensors.MATE_AMBIENT_PRESSURE ||
					sensorId == EnumSensors.DT_PRESSURE_150_1150_MBAR || sensorId == EnumSensors.DT_PRESSURE_700_KPA ||
					sensorId == EnumSensors.EN_PRESSURE_150_1150_MBAR || sensorId == EnumSensors.EN_PRESSURE_20_400_KPA ||
					sensorId == EnumSensors.EN_DT_PRESSURE_700_KPA || sensorId == EnumSensors.EN_INTERNAL_PRESSURE_400_KPA){
				connectSensor(mMesh[1][4], sensor);
			}else if(sensorId == EnumSensors.MATE_HUMIDITY || sensorId == EnumSensors.EN_INTERNAL_HUMIDITY ||
					sensorId == EnumSensors.EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID ||
					sensorId == EnumSensors.EN_HUMIDITY_5_PERCENT){
				connectSensor(mMesh[0][4], sensor);
			}else if(sensorId == EnumSensors.MATE_UVI || sensorId == EnumSensors.EN_INTERNAL_UV_10_WPM2 ||
					sensorId == EnumSensors.EN_INTERNAL_UV_200_WPM2 ||
					sensorId == EnumSensors.EN_UVA_1_WPM2 ||
					sensorId == EnumSensors.EN_UVA_10_WPM2 ||
					sensorId == EnumSensors.EN_UVA_200_WPM2){
				connectSensor(mMesh[0][3], sensor);
			}else if(sensorId == EnumSensors.MATE_INTERNAL_TEMPERATURE || sensorId == EnumSensors.EN_TEMPERATURE_STM0000102 ||
					sensorId == EnumSensors.MATE_REMOTE_TEMPERATURE ||
					sensorId == EnumSensors.EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C ||
					sensorId == EnumSensors.DT_TEMP_MINUS_25_PLUS_125_C ||
					sensorId == EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C ||
					sensorId == EnumSensors.DT_TEMP_MINUS_200_PLUS_400_C ||
					sensorId == EnumSensors.DT_TEMP_1200_C ||
					sensorId == EnumSensors.EN_SURFACE_TEMP_MINUS_40_PLUS_140_C ||
					sensorId == EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C ||
					sensorId == EnumSensors.EN_TEMP_PT100_MINUS_200_PLUS_400_C ||
					sensorId == EnumSensors.EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C ||
					sensorId == EnumSensors.EN_THERMOCOUPLE_K_1200_C ||
					sensorId == EnumSensors.EN_DT_TEMPERATURE_TC_K ||
					sensorId == EnumSensors.EN_DT_TEMP_MINUS_40_PLUS_140_C){
				connectSensor(mMesh[0][0], sensor);
			}else if(sensorId == EnumSensors.EN_DEW_POINT_BUILT_IN){
				attachSensor(mMesh[0][1], sensor);
			}else if(sensorId == EnumSensors.EN_HEAT_INDEX_BUILT_IN){
				attachSensor(mMesh[0][2], sensor);
			}else if(sensorId == EnumSensors.EN_DT_RAIN_COLLECTOR){
				attachSensor(mMesh[1][1], sensor);
			}else if(sensorId == EnumSensors.EN_DT_WIND_DIRECTION_360_DEGREES || sensorId == EnumSensors.EN_WIND_DIRECTION_360_DEGREES){
				attachSensor(mMesh[1][2], sensor);
			}else if(sensorId == EnumSensors.EN_DT_WIND_SPEED_89_MPS || sensorId == EnumSensors.EN_WIND_SPEED_70_MPS){
				attachSensor(mMesh[1][3], sensor);
			}
		}
	}
	
	//an already connected sensor is replaced only while it is a built-in one
	private void connectSensor(WeatherStationSensorModel model, ConnectedSensorParameters sensor){
		// A cell connected to a non-built-in sensor keeps it; a built-in one is swapped without
		// reapplying the cell colour.
		if(model.mIsConnected && model.mSensor != null){
			if(EnumSensors.isBuiltInSensor(model.mSensor.getUserSensorId())){
				model.mSensor = sensor;
			}
			return;
		}
		attachSensor(model, sensor);
	}
	
	private void attachSensor(WeatherStationSensorModel model, ConnectedSensorParameters sensor){
		// Marks the cell connected and passes its colour, measurement and unit on to the sensor.
		model.mIsConnected = true;
		model.mSensor = sensor;
		model.mSensor.setColor(model.mColor, model.mMeasurement, model.mUnit);
	}

	ArrayList<CommandParameters_run.SensorToSample> mDownloadChannelsToSample = new ArrayList<CommandParameters_run.SensorToSample>();
	/**
	 * The device status argument is not read; each status triggers a full detach and re-attach of
	 * the sensors.
	 */
	public void onStatusArrived(CDeviceStatus deviceStatus){ 
		
		invalidate();
		validate();
		 
	}
	 
	boolean needUpdateSensorsList = false;
	/**
	 * Detaches every cell's sensor and marks it disconnected; histories, readings and visibility
	 * stay as they are.
	 */
	public void invalidate(){
		
		if(mMesh == null){
			return;
		}
		
		if(mMesh[0][0] != null){
			mMesh[0][0].mIsConnected = false;
			mMesh[0][0].mSensor = null;
		}
		if(mMesh[0][1] != null){
			mMesh[0][1].mIsConnected = false;
			mMesh[0][1].mSensor = null;
		}
		if(mMesh[0][2] != null){
			mMesh[0][2].mIsConnected = false;
			mMesh[0][2].mSensor = null;
		}
		if(mMesh[0][3] != null){
			mMesh[0][3].mIsConnected = false;
			mMesh[0][3].mSensor = null;
		}
		if(mMesh[0][4] != null){
			mMesh[0][4].mIsConnected = false;
			mMesh[0][4].mSensor = null;
		}
		if(mMesh[1][0] != null){
			mMesh[1][0].mIsConnected = false;
			mMesh[1][0].mSensor = null;
		}
		if(mMesh[1][1] != null){
			mMesh[1][1].mIsConnected = false;
			mMesh[1][1].mSensor = null;
		}
		if(mMesh[1][2] != null){
			mMesh[1][2].mIsConnected = false;
			mMesh[1][2].mSensor = null;
		}
		if(mMesh[1][3] != null){
			mMesh[1][3].mIsConnected = false;
			mMesh[1][3].mSensor = null;
		}
		if(mMesh[1][4] != null){
			mMesh[1][4].mIsConnected = false;
			mMesh[1][4].mSensor = null;
		}
	}
	
	/**
	 * Sums display counters of visible cells; for example, temperature shown twice plus humidity
	 * shown once gives 3.
	 */
	public int getVisibleMeasurementCount(){		
		if(mMesh == null){
			return 0;
		}
		
		int count = 0;
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mIsVisible){
					count += mMesh[i][j].mDisplayCounter;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Visible cells with at least one history entry, each repeated once per display counter.
	 */
	public List<WeatherStationSensorModel> getWSDataSensors(){
		
		if(mMesh == null){
			return null;
		}
		
		List<WeatherStationSensorModel> arrSensors = new ArrayList<WeatherStationSensorModel>();
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mIsVisible && (mMesh[i][j].mHistoryReadingValueSet.getEntryCount() != 0)){
					for(int d=0; d<mMesh[i][j].mDisplayCounter; ++d){
						arrSensors.add(mMesh[i][j]);
					}
				}
			}
		}
		
		return arrSensors;
	}
	

	
	/**
	 * Like getWSDataSensors but includes visible cells with empty histories.
	 */
	public List<WeatherStationSensorModel> getVisibleSensors(){		
		if(mMesh == null){
			return null;
		}
		
		List<WeatherStationSensorModel> arrSensors = new ArrayList<WeatherStationSensorModel>();
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mIsVisible){
					for(int d=0; d<mMesh[i][j].mDisplayCounter; ++d){
						arrSensors.add(mMesh[i][j]);
					}
				}
			}
		}
		
		return arrSensors;
	}
	
	/**
	 * Largest entry count among the first data sets of the connected cells' chart data.
	 */
	public long getSamplesCount(){		
		
		long max = 0;
		for(WeatherStationSensorModel sensor : getConnectedSensors()){
			
			long lineEntryCountValue = sensor.mLineData.getDataSetByIndex(0).getEntryCount();
			
			if(max < lineEntryCountValue){
				max = lineEntryCountValue;
			}
		}
		
		return max;
	}
	
	/**
	 * Largest x across all histories, never below 10.
	 */
	public float getMaxX(){
		
		if(mMesh == null){
			return 10.0f;
		}

		float maxX = 10.0f;
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j] != null){
					maxX = Math.max(maxX, mMesh[i][j].mHistoryReadingValueSet.getXMax());
				}
			}
		}
		
		return maxX;
	}
	
	/**
	 * Visible cells with non-empty histories, each listed once; an empty list when there is no
	 * grid.
	 */
	public List<WeatherStationSensorModel> getHistorySensors(){
		
		List<WeatherStationSensorModel> arrSensors = new ArrayList<WeatherStationSensorModel>();
		
		if(mMesh == null){
			return arrSensors;
		}
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mIsVisible && (mMesh[i][j].mHistoryReadingValueSet != null) && (mMesh[i][j].mHistoryReadingValueSet.getEntryCount() != 0)){
					arrSensors.add(mMesh[i][j]);
				}
			}
		}
		
		return arrSensors;
	}
	
	/**
	 * Largest y maximum across all ten cell histories.
	 */
	public float getMaxYValue(){
		float maxYValue = Float.MIN_VALUE;
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mHistoryReadingValueSet.getYMax() > maxYValue){
					maxYValue = mMesh[i][j].mHistoryReadingValueSet.getYMax();
				}
			}
		}
		
		return maxYValue;
	}
	
	/**
	 * True when at least one cell is both connected and visible.
	 */
	public boolean canRunWeatherStation(){
		
		List<WeatherStationSensorModel> connectedSensors = getConnectedSensors();
		List<WeatherStationSensorModel> visibleSensors = getVisibleSensors();
		
		Set<WeatherStationSensorModel> set = new HashSet<WeatherStationSensorModel>(visibleSensors);
		
		//check if there is a sensor which is visible and connected
		
		for(WeatherStationSensorModel wssm : connectedSensors){
			if(set.contains(wssm)){
				return true;
			}
		}
		return false; 
	}
   
	/**
	 * Lists connected cells with sensors: measured cells in grid order first, then dew point and
	 * heat index. The live packet loop matches packet columns to this order. Exceptions leave
	 * whatever was collected so far.
	 */
	public List<WeatherStationSensorModel> getConnectedSensors(){
		
		if(mMesh == null){
			return null;
		}
		
		List<WeatherStationSensorModel> arrSensors = new ArrayList<WeatherStationSensorModel>();
		
		try{
			for(int i=0; i<WS_ROWS; ++i){
				for(int j=0; j<WS_COLUMNS; ++j){
					if(mMesh[i][j] != null && mMesh[i][j].mSensor != null && (mMesh[i][j].mSensor.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN ||
							mMesh[i][j].mSensor.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN)){
						//built-in sensors are appended last
					}else if(mMesh[i][j] != null && mMesh[i][j].mSensor != null && mMesh[i][j].mIsConnected){
						arrSensors.add(mMesh[i][j]);
					}
				}
			}
	
			if(mMesh[0][1] != null && mMesh[0][1].mSensor != null && mMesh[0][1].mIsConnected){
				arrSensors.add(mMesh[0][1]);
			}
			
			if(mMesh[0][2] != null && mMesh[0][2].mSensor != null && mMesh[0][2].mIsConnected){
				arrSensors.add(mMesh[0][2]);
			}
		}catch(Exception e){}
		
		
		return arrSensors;
	}
	
	/**
	 * All ten cells in row order, whether or not they are connected.
	 */
	public List<WeatherStationSensorModel> getWeatherStationSensors(){
		
		if(mMesh == null){
			return null;
		}
		
		List<WeatherStationSensorModel> arrSensors = new ArrayList<WeatherStationSensorModel>();
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				arrSensors.add(mMesh[i][j]);
			}
		}
		return arrSensors;
	}
	
	
	/**
	 * True when a cell of the given type is visible.
	 */
	public boolean isSensorVisible(WeatherStationSensorType type){
		
		if(mMesh == null){
			return false;
		}
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mType == type){
					if(mMesh[i][j] != null && mMesh[i][j].mIsVisible){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Matches the argument against each cell type's enum ordinal and returns the first cell in
	 * grid order with that ordinal, or null.
	 */
	public WeatherStationSensorModel getSensorModel(int sensorType){
		
		if(mMesh == null){
			return null;
		}
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j] != null && mMesh[i][j].mType.ordinal() == sensorType){
					return mMesh[i][j];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Largest entry count among cell histories; 0 when there is no grid or all histories are
	 * empty.
	 */
	public int getHistoryMaxPointsSize(){
		int max = 0;
		
		if(mMesh == null){
			return max;
		}
		
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mHistoryReadingValueSet != null){
					int size = mMesh[i][j].mHistoryReadingValueSet.getEntryCount();
					if(size > max){
						max = size;
					}
				}
			}
		}
		
		return max;
	}
	
	/**
	 * Returns the history of a cell whose entry count equals the maximum. When all histories are
	 * empty the maximum is 0, so an empty set is returned.
	 */
	public LineDataSet getLongestHistoryDataSet(){
		
		if(mMesh == null){
			return null;
		}
		
		LineDataSet lineDataSetCandidate = null;
		
		int max = getHistoryMaxPointsSize(); 
			
		for(int i=0; i<WS_ROWS; ++i){
			for(int j=0; j<WS_COLUMNS; ++j){
				if(mMesh[i][j].mHistoryReadingValueSet != null){
					int size = mMesh[i][j].mHistoryReadingValueSet.getEntryCount();
					if(size == max){
						lineDataSetCandidate = mMesh[i][j].mHistoryReadingValueSet;
						break;
					}
				}
			}
		}
		
		return lineDataSetCandidate;
	}
}
