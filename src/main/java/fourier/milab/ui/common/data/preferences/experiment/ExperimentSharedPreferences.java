/*
 * Holds experiment settings in one lazily created shared instance: sampling type, rate, duration,
 * x-axis sensor, based-on sensor, trigger values and the manual-sampling title and unit. Each
 * field has its own getter and setter. clone, copy and compare move or match the settings between
 * instances. setToPreferences writes most fields of the shared instance to Android
 * SharedPreferences, but setFromPreferences reads back only the rate and duration, so every other
 * field starts from its initializer in a new process. rateInSamplesPerSecond is a stand-alone
 * conversion from a rate code to a sampling frequency.
 */
package fourier.milab.ui.common.data.preferences.experiment;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.utils.AppUtils;

/**
 * Experiment shared preferences
 */
public class ExperimentSharedPreferences {

	/**
	 * setToPreferences stores values under these key strings. Changing the text of a key means any
	 * value saved under the old text is no longer read.
	 */
	public static final String RATE_KEY = "RATE_KEY";

	public static final String DURATION_KEY = "DURATION_KEY";

	public static final String X_AXIS_SENSOR_ID_KEY = "X_AXIS_SELECTION_SENSOR_ID_KEY";

	public static final String X_AXIS_SENSOR_CHANNEL_ID_KEY = "X_AXIS_SENSOR_CHANNEL_ID_KEY";

	public static final String X_AXIS_SENSOR_MEASUREMENT_ID_KEY = "X_AXIS_SENSOR_MEASUREMENT_ID_KEY";

	public static final String X_AXIS_SENSOR_VIEW_ID_KEY = "X_AXIS_SENSOR_VIEW_ID_KEY";
	
	public static final String START_SAMPLING_VALUE_KEY = "START_SAMPLING_VALUE_KEY";
	
	public static final String START_SAMPLING_CRITERIA_KEY = "START_SAMPLING_CRITERIA_KEY";
	
	public static final String TIMING_1_KEY = "TIMING_1_KEY";
	
	public static final String TIMING_2_KEY = "TIMING_2_KEY";
	
	public static final String WIDTH_KEY = "WIDTH_KEY";
	
	public static final String DISTANCE_KEY = "DISTANCE_KEY";

	public static final String SAMPLING_TYPE_KEY = "SAMPLING_TYPE_KEY";

	public static final String IS_PREDICTION_ON_KEY = "IS_PRODICTION_ON_KEY";
	
	public static final String BASED_ON_SENSOR_ID_SELECTION_KEY = "BASED_ON_SENSOR_ID_SELECTION_KEY";
	
	public static final String IS_CHANGED_KEY = "IS_CHANGED_KEY";

	public static final String MANUAL_SAMPLING_TITLE = "MANUAL_SAMPLING_TITLE";
	public static final String MANUAL_SAMPLING_UNIT = "MANUAL_SAMPLING_UNIT";

	/**
	 * These are the sampling type codes held in mSamplingType and saved as plain ints under
	 * SAMPLING_TYPE_KEY. setSamplingType does not check that a value is one of these four.
	 */
	public static final int AUTOSAMPLING_TYPE = 0;
	public static final int MANUALSAMPLING_TYPE = 1;
	public static final int TRIGGEREDSAMPLING_TYPE = 2;
	public static final int EVENTBASEDSAMPLING_TYPE = 3;
	
	private int mSamplingType = AUTOSAMPLING_TYPE;

	/**
	 * The rate and duration defaults match the fallbacks in setFromPreferences (25 per second and
	 * 50). A fresh instance therefore agrees with one loaded from empty preferences.
	 */
	private EnumExperimentRate mRate = EnumExperimentRate.RATE_CODE_25_PER_SECOND;

	private int mDuration = 50;

	/**
	 * This starts as EnumSensors.EMPTY rather than null, so setToPreferences can call getVal on it
	 * before any x-axis sensor is chosen.
	 */
	private EnumSensors mXAxisSensorId = EnumSensors.EMPTY;
	
	private int mXAxisSensorChannel;
	
	private int mXAxisSensorMeasurement;
	
	private int mXAxisSensorView; 
	
	private boolean mIsPredictionOn = false;
	
	/**
	 * The four based-on fields all start at -1. They change only through
	 * setBasedOnSensorIdSelection, which sets all four at once.
	 */
	private int mBasedOnSensorId = -1; 
	
	private int mBasedOnSensorChannel = -1;
	
	private int mBasedOnSensorMeasurement = -1;
	
	private int mBasedOnSensorView = -1;
	
	private float mStartSamplingValue = 0;
	
	private int mStartSamplingCriteria = 1;// 0 --> >  AND 1 --> <
	
	/**
	 * Holds the ordinal of AppUtils.eTimingTriggerType. Reordering that enum's constants changes
	 * the meaning of values already held or saved.
	 */
	private int mTiming1 = AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal();
	
	private int mTiming2 = 0;
	
	/**
	 * Width and distance start at -1 and are saved as floats. compare matches them with ==.
	 */
	private float mWidth = -1;
	
	private float mDistance = -1;
			
	private boolean isChanged;
	
	private String manualSamplingTitle ="";
	private String manualSamplingUnit = "";
		
	/**
	 * sharedInstance locks on this object, but the method is also synchronized on the class, so
	 * instance creation is serialized either way.
	 */
	private static Object mutex = new Object();

	/**
	 * This is the one instance that setFromPreferences fills and setToPreferences saves. Instances
	 * made by clone are separate objects.
	 */
	private static ExperimentSharedPreferences sInstance;

	/**
	 * Private constructor
	 */
	private ExperimentSharedPreferences() {

	}

	
	/**
	 * Compare all settings with another instance
	 */
	public boolean compare(ExperimentSharedPreferences experimentSharedPreferences) {
		// Floats are matched with ==, so a NaN never equals itself and -0 equals 0. isChanged is
		// not part of the comparison. If this instance's title or unit has been set to null,
		// equals throws NullPointerException.
		return 	mBasedOnSensorChannel == experimentSharedPreferences.mBasedOnSensorChannel &&
				mBasedOnSensorId == experimentSharedPreferences.mBasedOnSensorId &&
				mBasedOnSensorMeasurement == experimentSharedPreferences.mBasedOnSensorMeasurement &&
				mBasedOnSensorView == experimentSharedPreferences.mBasedOnSensorView &&
				mDistance == experimentSharedPreferences.mDistance &&
				mDuration == experimentSharedPreferences.mDuration && 
				mIsPredictionOn == experimentSharedPreferences.mIsPredictionOn && 			
				mRate == experimentSharedPreferences.mRate && 
				mSamplingType == experimentSharedPreferences.mSamplingType &&
				mStartSamplingCriteria == experimentSharedPreferences.mStartSamplingCriteria && 
				mStartSamplingValue == experimentSharedPreferences.mStartSamplingValue && 
				mWidth == experimentSharedPreferences.mWidth && 
				mTiming1 == experimentSharedPreferences.mTiming1 && 
				mTiming2 == experimentSharedPreferences.mTiming2 && 
				mXAxisSensorChannel == experimentSharedPreferences.mXAxisSensorChannel && 
				mXAxisSensorId == experimentSharedPreferences.mXAxisSensorId && 
				mXAxisSensorMeasurement == experimentSharedPreferences.mXAxisSensorMeasurement && 
				mXAxisSensorView == experimentSharedPreferences.mXAxisSensorView &&
				manualSamplingTitle.equals(experimentSharedPreferences.manualSamplingTitle) &&
				manualSamplingUnit.equals(experimentSharedPreferences.manualSamplingUnit);
	}	
	

	
	/**
	 * Clone this object
	 */
	@Override
	public ExperimentSharedPreferences clone() {
		// Builds the copy with the private constructor instead of Object.clone and copies every
		// field, including isChanged. Strings and enum values are immutable, so sharing their
		// references still leaves the copy independent.
		ExperimentSharedPreferences experimentSharedPreferences = new ExperimentSharedPreferences();
		
		experimentSharedPreferences.mBasedOnSensorChannel = mBasedOnSensorChannel;
		experimentSharedPreferences.mBasedOnSensorId = mBasedOnSensorId;
		experimentSharedPreferences.mBasedOnSensorMeasurement = mBasedOnSensorMeasurement;
		experimentSharedPreferences.mBasedOnSensorView = mBasedOnSensorView;
		experimentSharedPreferences.mDistance = mDistance;
		experimentSharedPreferences.mDuration = mDuration;
		experimentSharedPreferences.mIsPredictionOn = mIsPredictionOn;
		experimentSharedPreferences.mRate = mRate;
		experimentSharedPreferences.mSamplingType = mSamplingType;
		experimentSharedPreferences.mStartSamplingCriteria = mStartSamplingCriteria;
		experimentSharedPreferences.mStartSamplingValue = mStartSamplingValue;
		experimentSharedPreferences.mWidth = mWidth;
		experimentSharedPreferences.mTiming1 = mTiming1;
		experimentSharedPreferences.mTiming2 = mTiming2;
		experimentSharedPreferences.mXAxisSensorChannel = mXAxisSensorChannel;
		experimentSharedPreferences.mXAxisSensorId = mXAxisSensorId;
		experimentSharedPreferences.mXAxisSensorMeasurement = mXAxisSensorMeasurement;
		experimentSharedPreferences.mXAxisSensorView = mXAxisSensorView;
		experimentSharedPreferences.isChanged = isChanged;
		experimentSharedPreferences.manualSamplingTitle = manualSamplingTitle;
		experimentSharedPreferences.manualSamplingUnit = manualSamplingUnit;
		// Return shared preference:
		return experimentSharedPreferences;
	}
	
	
	/**
	 * Copy data from another instance
	 * 
	 * @param experimentSharedPreferences
	 * @param setToPreferences whether to also save the shared instance afterwards
	 */
	public void copy(ExperimentSharedPreferences experimentSharedPreferences, boolean setToPreferences) {
		
		// This mirrors clone field by field and overwrites every setting of this instance,
		// including isChanged.
		mBasedOnSensorChannel = experimentSharedPreferences.mBasedOnSensorChannel;
		mBasedOnSensorId = experimentSharedPreferences.mBasedOnSensorId;
		mBasedOnSensorMeasurement = experimentSharedPreferences.mBasedOnSensorMeasurement;
		mBasedOnSensorView = experimentSharedPreferences.mBasedOnSensorView;
		mDistance = experimentSharedPreferences.mDistance;
		mDuration = experimentSharedPreferences.mDuration;
		mIsPredictionOn = experimentSharedPreferences.mIsPredictionOn;
		mRate = experimentSharedPreferences.mRate;
		mSamplingType = experimentSharedPreferences.mSamplingType;
		mStartSamplingCriteria = experimentSharedPreferences.mStartSamplingCriteria;
		mStartSamplingValue = experimentSharedPreferences.mStartSamplingValue;
		mWidth = experimentSharedPreferences.mWidth;
		mTiming1 = experimentSharedPreferences.mTiming1;
		mTiming2 = experimentSharedPreferences.mTiming2;
		mXAxisSensorChannel = experimentSharedPreferences.mXAxisSensorChannel;
		mXAxisSensorId = experimentSharedPreferences.mXAxisSensorId;
		mXAxisSensorMeasurement = experimentSharedPreferences.mXAxisSensorMeasurement;
		mXAxisSensorView = experimentSharedPreferences.mXAxisSensorView;
		isChanged = experimentSharedPreferences.isChanged;
		manualSamplingTitle = experimentSharedPreferences.manualSamplingTitle;
		manualSamplingUnit =experimentSharedPreferences.manualSamplingUnit;
		// setToPreferences always saves the shared instance, not this object. The copied values
		// therefore reach storage only when this is the shared instance. The application object is
		// passed as the ContextWrapper.
		if (setToPreferences) {
			setToPreferences(MiLABXApplication.sharedInstance());
		}
		
		
	}

	/**
	 * Set the rate, clamping the duration to the maximum allowed for it
	 */
	public void setRate(EnumExperimentRate rate) {
		
		// The rate is assigned first so that getRate below returns the new rate. Example: if the
		// new rate allows 100 seconds and the duration is 300, the duration drops to 100; a
		// duration of 60 is left unchanged.
		this.mRate = rate; 
		int maxSeconds = AppUtils.getMaxSecondsForCurrentRate(getRate()); 
		if (getDuration() > maxSeconds) {
			setDuration(maxSeconds); 
		}
	}
	
	public EnumExperimentRate getRate() {
		
		return mRate;
	}
	
	/**
	 * Unlike setRate, this does not clamp, so a direct call can leave a duration above the rate's
	 * maximum.
	 */
	public void setDuration(int duration) {
		
		this.mDuration = duration; 
	}
	
	public int getDuration() {
		
		return mDuration;
	}
	
	/**
	 * The channel, measurement and view are always set together with the sensor id, which keeps
	 * the four x-axis fields consistent.
	 */
	public void setXAxisSensorId(EnumSensors xAxisSensorId, int channel, int measurement, int view) {
		
		mXAxisSensorId = xAxisSensorId; 
		mXAxisSensorChannel = channel;
		mXAxisSensorMeasurement = measurement;
		mXAxisSensorView = view;
	}
	
	public EnumSensors getXAxisSensorId() {
		
		return mXAxisSensorId;
	}
	
	public int getXAxisSensorChannel() {
		
		return mXAxisSensorChannel;
	}
	
	public int getXAxisSensorMeasurement() {
		
		return mXAxisSensorMeasurement;
	}
	
	public int getXAxisSensorView() {
		
		return mXAxisSensorView;
	}
	
	
	public void setIsPredictionOn(boolean isOn) {
		
		mIsPredictionOn = isOn;
	}
	
	public boolean getIsPredictionOn() {
		
		return mIsPredictionOn;
	}
	
	
	/**
	 * Takes the sensor as a plain int, whereas setXAxisSensorId takes an EnumSensors.
	 */
	public void setBasedOnSensorIdSelection(int sensorId, int channel, int measurement, int view) {
		
		mBasedOnSensorId = sensorId; 
		mBasedOnSensorChannel = channel;
		mBasedOnSensorMeasurement = measurement;
		mBasedOnSensorView = view;
	}
	
	public int getBasedOnSensorIdSelection() {
		
		return mBasedOnSensorId;
	}
	
	public int getBasedOnSensorChannel() {
		
		return mBasedOnSensorChannel;
	}
	
	public int getBasedOnSensorMeasurement() {
		
		return mBasedOnSensorMeasurement;
	}
	
	public int getBasedOnSensorView() {
		
		return mBasedOnSensorView;
	}
	
	public void setStartSamplingValue(float value) {
		
		mStartSamplingValue = value; 
	}
	
	public float getStartSamplingValue() {
		
		return mStartSamplingValue;
	}
	
	public void setStartSamplingCriteria(int value) {
		
		mStartSamplingCriteria = value; 
	}
	
	public int getStartSamplingCriteria() {
		
		return mStartSamplingCriteria;
	}
	
	public void setTiming1(int value) {
		
		mTiming1 = value; 
	}
	
	public int getTiming1() {
		
		return mTiming1;
	}
	
	public void setTiming2(int value) {
		
		mTiming2 = value; 
	}
	
	public int getTiming2() {
		
		return mTiming2;
	}
	
	
	public void setWidth(float value) {
		
		mWidth = value; 
	}
	
	public float getWidth() {
		
		return mWidth;
	}

	
	public void setDistance(float value) {
		
		mDistance = value; 
	}
	
	public float getDistance() {
		
		return mDistance;
	}
	
	public void setIsChanged(boolean isChanged) {
		
		this.isChanged = isChanged; 
	}
	
	public boolean getIsChanged() {
		
		return isChanged;
	}
	
	public void setManualSamplingTitle(String title) {
		
		this.manualSamplingTitle = title; 
	}
	
	public String getManualSamplingTitle() {
		
		return manualSamplingTitle;
	}
	
	public void setManualSamplingUnit(String unit) {
		
		this.manualSamplingUnit = unit; 
	}
	
	public String getManualSamplingUnit() {
		
		return manualSamplingUnit;
	}
	

	public void setSamplingType(int samplingType) {
		
		this.mSamplingType = samplingType; 
	}
	
	public int getSamplingType() {
		
		return mSamplingType;
	}

	/**
	 * Get the shared instance, creating it on first use
	 */
	public static synchronized ExperimentSharedPreferences sharedInstance() {
		// The first call builds the instance; every later call returns that same object.
		if (sInstance == null) {
			synchronized (mutex) {
				if (sInstance == null) {
					sInstance = new ExperimentSharedPreferences();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Load the rate and duration settings into the shared instance
	 */
	public static void setFromPreferences(ContextWrapper contextWrapper) {
		
		// The preference file name comes from the key_shared_prefs string resource and is opened
		// in multi-process mode. setToPreferences uses the same name, so both methods work on one
		// file.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.key_shared_prefs), Context.MODE_MULTI_PROCESS);
		
		ExperimentSharedPreferences sharedInstance = ExperimentSharedPreferences.sharedInstance();

	    // The rate is parsed from the text that setToPreferences wrote with toString, so fromValue
	    // must accept that text. A missing rate key falls back to 25 per second, and a missing
	    // duration falls back to 50.
	    sharedInstance.mRate = EnumExperimentRate.fromValue(sharedPreferences.getString(RATE_KEY, EnumExperimentRate.RATE_CODE_25_PER_SECOND.toString()));
	    sharedInstance.mDuration = sharedPreferences.getInt(DURATION_KEY, 50); 
	}
	
	/**
	 * Save the shared instance's settings to the shared preferences
	 */
	public static void setToPreferences(ContextWrapper contextWrapper) {
		
		// Any exception raised while opening or writing the preferences is caught and ignored, so
		// the method always returns normally.
		try {
			SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.key_shared_prefs), Context.MODE_MULTI_PROCESS);
			
			ExperimentSharedPreferences sharedInstance = ExperimentSharedPreferences.sharedInstance();
	
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			// Most settings are written here, yet setFromPreferences reads back only the rate and
			// duration.
			editor.putInt(SAMPLING_TYPE_KEY, sharedInstance.mSamplingType);
		    editor.putString(RATE_KEY, sharedInstance.mRate.toString()); 
		    editor.putInt(DURATION_KEY, sharedInstance.mDuration); 
		    // The x-axis sensor is stored as its getVal() integer. If mXAxisSensorId is null, this
		    // call throws, the catch below swallows the exception, and nothing is committed.
		    editor.putInt(X_AXIS_SENSOR_ID_KEY, sharedInstance.mXAxisSensorId.getVal()); 
	    	editor.putInt(X_AXIS_SENSOR_CHANNEL_ID_KEY, sharedInstance.mXAxisSensorChannel);
	    	editor.putInt(X_AXIS_SENSOR_MEASUREMENT_ID_KEY, sharedInstance.mXAxisSensorMeasurement);
	    	editor.putInt(X_AXIS_SENSOR_VIEW_ID_KEY, sharedInstance.mXAxisSensorView);
	    	editor.putBoolean(IS_PREDICTION_ON_KEY, sharedInstance.mIsPredictionOn); 
		    // Only the based-on sensor id is written; its channel, measurement and view have no
		    // key.
		    editor.putInt(BASED_ON_SENSOR_ID_SELECTION_KEY, sharedInstance.mBasedOnSensorId);
		    editor.putFloat(START_SAMPLING_VALUE_KEY, sharedInstance.mStartSamplingValue);
		    editor.putInt(START_SAMPLING_CRITERIA_KEY, sharedInstance.mStartSamplingCriteria);
		    editor.putInt(TIMING_1_KEY, sharedInstance.mTiming1); 
		    editor.putInt(TIMING_2_KEY, sharedInstance.mTiming2);
		    editor.putFloat(WIDTH_KEY, sharedInstance.mWidth); 
		    editor.putFloat(DISTANCE_KEY, sharedInstance.mDistance);
		    editor.putBoolean(IS_CHANGED_KEY, sharedInstance.isChanged);
		    editor.putString(MANUAL_SAMPLING_TITLE, sharedInstance.manualSamplingTitle);
		    editor.putString(MANUAL_SAMPLING_UNIT, sharedInstance.manualSamplingUnit);
		    // commit() writes synchronously on the calling thread, and its boolean result is not
		    // checked.
		    editor.commit();
			
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Convert a rate code to samples per second
	 */
	public static float rateInSamplesPerSecond(EnumExperimentRate rate) {

		// Every path, including default, assigns this final local exactly once, so it is always
		// set before the return. Passing a null rate makes the switch throw NullPointerException.
		final float samplesPerSecond;
		switch (rate) {

		
		// Slow rates are given as fractions. Every 10 minutes is 1/600, about 0.00167 samples per
		// second; every hour is 1/3600, about 0.000278.
		case RATE_CODE_EVERY_1_HOUR:
			samplesPerSecond =  (1/3600F);
			break;
		case RATE_CODE_EVERY_30_MINUTES:
			samplesPerSecond = (1/1800F);
			break;
		case RATE_CODE_EVERY_10_MINUTES:
			samplesPerSecond = (1/600F);
			break;
		case RATE_CODE_EVERY_1_MINUTE:
			samplesPerSecond = (1/60F);
			break;
		case RATE_CODE_EVERY_10_SECONDS:
			samplesPerSecond = (1/10F);
			break;
		case RATE_CODE_10_PER_SECOND:
			samplesPerSecond = 10F;
			break;
		case RATE_CODE_25_PER_SECOND:
			samplesPerSecond = 25F;
			break;
		case RATE_CODE_50_PER_SECOND:
			samplesPerSecond = 50F;
			break;
		case RATE_CODE_100_PER_SECOND:
			samplesPerSecond = 100F;
			break;
		case RATE_CODE_500_PER_SECOND:
			samplesPerSecond = 500F;
			break;
		case RATE_CODE_1000_PER_SECOND:
			samplesPerSecond = 1000F;
			break;
		case RATE_CODE_10000_PER_SECOND:
			samplesPerSecond = 10000F;
			break;
		case RATE_CODE_50000_PER_SECOND:
			samplesPerSecond = 50000F;
			break;
		// Any rate not listed above is reported as 1 sample per second, whatever its real
		// interval.
		default:
			samplesPerSecond = 1F;
		}
		
		return samplesPerSecond;
	}	
	
}
