/*
 * Holds the experiment's sampling settings in one process-wide instance and mirrors them to the
 * Android shared-preferences file named "MiLABX". setFromPreferences copies every stored key into
 * that instance and uses a default for each missing key. Every setter updates its field and then
 * calls setToPreferences, which rewrites all keys at once and commits. Because each write copies
 * the whole in-memory state, a setter called before any load stores the field defaults over values
 * saved earlier. rateInSamplesPerSecond turns a rate code into a number of samples per second.
 */
package fourier.milabx.preferences.experiment;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.utils.AppUtils;

/**
 * Fields hold their initial defaults until setFromPreferences overwrites them. The private
 * constructor and sharedInstance keep a single copy that all callers share.
 */
public class ExperimentSharedPreferences {
  
  /** Sampling type keys. */
  public final static String SAMPLING_TYPE_KEY = "SAMPLING_TYPE_KEY";
  
  /**
   * Sampling type codes are stored as plain ints under SAMPLING_TYPE_KEY. setSamplingType accepts
   * any int, so only these four values match a named type.
   */
  public final static int AUTOSAMPLING_TYPE = 0;
  public final static int MANUALSAMPLING_TYPE = 1;
  public final static int TRIGGEREDSAMPLING_TYPE = 2;
  public final static int EVENTBASEDSAMPLING_TYPE = 3;
  private int mSamplingType = AUTOSAMPLING_TYPE; 
  
  /** Periodic Sampling keys. */
  public final static String RATE_KEY = "RATE_KEY";
  /**
   * The rate is saved as its toString text and read back with fromValue, so those two must agree
   * for a saved rate to survive a reload.
   */
  private EnumExperimentRate mRate = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
  
  public final static String DURATION_KEY = "DURATION_KEY";
  private int mDuration = 50;
  
  /**
   * The text of the key, not the constant's name, is what gets stored. Changing that text would
   * leave earlier saved values unread, and loading would fall back to EMPTY.
   */
  public final static String X_AXIS_SENSOR_ID_KEY = "X_AXIS_SELECTION_SENSOR_ID_KEY";
  private EnumSensors mXAxisSensorId = EnumSensors.EMPTY;
  //channel
  public final static String X_AXIS_SENSOR_CHANNEL_ID_KEY = "X_AXIS_SENSOR_CHANNEL_ID_KEY";
  /**
   * Channel, measurement and view start at 0 here, and they also load as 0 when their keys are
   * missing.
   */
  private int mXAxisSensorChannel;
  //measurement
  public final static String X_AXIS_SENSOR_MEASUREMENT_ID_KEY = "X_AXIS_SENSOR_MEASUREMENT_ID_KEY";
  private int mXAxisSensorMeasurement;
  //viewId
  public final static String X_AXIS_SENSOR_VIEW_ID_KEY = "X_AXIS_SENSOR_VIEW_ID_KEY";
  private int mXAxisSensorView;
  
  // prediction key
  public final static String IS_PREDICTION_ON_KEY = "IS_PRODICTION_ON_KEY";
  private boolean mIsPredictionOn = false;
  
  // Triggered Sampling keys
  public final static String BASED_ON_SENSOR_ID_SELECTION_KEY = "BASED_ON_SENSOR_ID_SELECTION_KEY";
  /**
   * The sensor is stored as the int from getVal and rebuilt with toEnum on load. EMPTY is used
   * when nothing has been saved.
   */
  private EnumSensors mBasedOnSensorId = EnumSensors.EMPTY;
  //channel
  public final static String BASED_ON_SENSOR_CHANNEL_ID_KEY = "BASED_ON_SENSOR_CHANNEL_ID_KEY";
  private int mBasedOnSensorChannel;
  //measurement
  public final static String BASED_ON_SENSOR_MEASUREMENT_ID_KEY = "BASED_ON_SENSOR_MEASUREMENT_ID_KEY";
  private int mBasedOnSensorMeasurement;
  //viewId
  public final static String BASED_ON_SENSOR_VIEW_ID_KEY = "BASED_ON_SENSOR_VIEW_ID_KEY";
  private int mBasedOnSensorView;
  
  public final static String START_SAMPLING_VALUE_KEY = "START_SAMPLING_VALUE_KEY";
  private float mStartSamplingValue = 0;
  
  public final static String START_SAMPLING_CRITERIA_KEY = "START_SAMPLING_CRITERIA_KEY";
  private int mStartSamplingCriteria = 1;
  
  public final static String TIMING_1_KEY = "TIMING_1_KEY";
  /**
   * The timing type is kept as an enum ordinal, so reordering the constants of eTimingTriggerType
   * changes which type a stored number stands for.
   */
  private int mTiming1 = AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal();
  
  public final static String TIMING_2_KEY = "TIMING_2_KEY";
  private int mTiming2 = 0;
  
  public final static String WIDTH_KEY = "WIDTH_KEY";
  private float mWidth = -1;
  
  public final static String DISTANCE_KEY = "DISTANCE_KEY";
  private float mDistance = -1;
  
  /**
   * This lock guards only the creation of sInstance. The setters and the load and store methods
   * take no lock.
   */
  private static Object mutex = new Object();
  private static ExperimentSharedPreferences sInstance;
  
  /**
   * Each setter, like this one, changes one field and then persists every field through
   * setToPreferences, using the application instance as the context. One call therefore costs a
   * full write of the preferences file.
   */
  public void setSamplingType(int samplingType) {
    mSamplingType = samplingType;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public int getSamplingType() {
    return mSamplingType;
  }

  public void setRate(EnumExperimentRate rate) {
    mRate = rate;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public EnumExperimentRate getRate() {
    return mRate;
  }

  public void setDuration(int duration) {
    mDuration = duration;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public int getDuration() {
    return mDuration;
  }

  /**
   * All four values are assigned before the single persist call, so the X-axis selection is stored
   * as one matching set.
   */
  public void setXAxisSensorId(EnumSensors sensorId, int channel, int measurement, int viewId) {
    mXAxisSensorId = sensorId;
    mXAxisSensorChannel = channel;
    mXAxisSensorMeasurement = measurement;
    mXAxisSensorView = viewId;
    setToPreferences(MiLABXApplication.sharedInstance());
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
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public boolean getIsPredictionOn() {
    return mIsPredictionOn;
  }
  
  /**
   * Channel, measurement and view for this sensor are persisted together with the sensor id and
   * read back in setFromPreferences.
   */
  public void setBasedOnSensorIdSelection(EnumSensors sensorId, int sensorChannel, int sensorMeasurement, int sensorView) {
    mBasedOnSensorId = sensorId;
    mBasedOnSensorChannel = sensorChannel;
    mBasedOnSensorMeasurement = sensorMeasurement;
    mBasedOnSensorView = sensorView;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public EnumSensors getBasedOnSensorIdSelection() {
    return mBasedOnSensorId;
  }
  
  public int getBasedOnSensorChannel() { return mBasedOnSensorChannel; }
  
  public int getBasedOnSensorMeasurement() { return mBasedOnSensorMeasurement; }
  
  public int getBasedOnSensorView() { return mBasedOnSensorView; }
  
  public void setStartSamplingValue(float startSamplingValue) {
    mStartSamplingValue = startSamplingValue;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public float getStartSamplingValue() {
    return mStartSamplingValue;
  }
  
  public void setStartSamplingCriteria(int startSamplingCriteria) {
    mStartSamplingCriteria = startSamplingCriteria;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public int getStartSamplingCriteria() {
    return mStartSamplingCriteria;
  }
  
  public void setTiming1(int timing1) {
    mTiming1 = timing1;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public int getTiming1() {
    return mTiming1;
  }
  
  public void setTiming2(int timing2) {
    mTiming2 = timing2;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public int getTiming2() {
    return mTiming2;
  }
  
  public void setWidth(float width) {
    mWidth = width;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public float getWidth() {
    return mWidth;
  }
  
  public void setDistance(float distance) {
    mDistance = distance;
    setToPreferences(MiLABXApplication.sharedInstance());
  }

  public float getDistance() {
    return mDistance;
  }
  
  /**
   * Construct singular instance.
   */
  private ExperimentSharedPreferences() {}
  
  /**
   * Return singular instance.
   * @return Singular Instance
   */
  public static ExperimentSharedPreferences sharedInstance() {
    // The outer check skips locking once the instance exists. The inner check stops two threads
    // that both saw null from each creating an instance.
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
   * Read preferences from Android model.
   * @param contextWrapper
   */
  public static void setFromPreferences(ContextWrapper contextWrapper) {
    // Loads the stored settings, falling back to defaults for missing keys.
    SharedPreferences settings = contextWrapper.getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS);
    
    // Fields are assigned directly rather than through the setters, so loading does not trigger a
    // full write back for every value.
    ExperimentSharedPreferences esp = ExperimentSharedPreferences.sharedInstance();
    
    // A missing key yields the default rate's own toString text, which then goes through the same
    // fromValue parse as a saved rate.
    esp.mRate = EnumExperimentRate.fromValue(settings.getString(RATE_KEY, 
      EnumExperimentRate.RATE_CODE_25_PER_SECOND.toString()));
    
    esp.mSamplingType = settings.getInt(SAMPLING_TYPE_KEY, AUTOSAMPLING_TYPE);
    esp.mDuration = settings.getInt(DURATION_KEY, 50);
    // A missing key yields EMPTY's getVal number, which toEnum maps back to a sensor constant.
    esp.mXAxisSensorId = EnumSensors.toEnum(settings.getInt(X_AXIS_SENSOR_ID_KEY, EnumSensors.EMPTY.getVal()));
    esp.mXAxisSensorChannel = settings.getInt(X_AXIS_SENSOR_CHANNEL_ID_KEY, 0);
    esp.mXAxisSensorMeasurement = settings.getInt(X_AXIS_SENSOR_MEASUREMENT_ID_KEY, 0);
    esp.mXAxisSensorView = settings.getInt(X_AXIS_SENSOR_VIEW_ID_KEY, 0);
    esp.mIsPredictionOn = settings.getBoolean(IS_PREDICTION_ON_KEY, false);
    
    esp.mBasedOnSensorId = EnumSensors.toEnum(settings.getInt(BASED_ON_SENSOR_ID_SELECTION_KEY, EnumSensors.EMPTY.getVal()));
    esp.mBasedOnSensorChannel = settings.getInt(BASED_ON_SENSOR_CHANNEL_ID_KEY, 0);
    esp.mBasedOnSensorMeasurement = settings.getInt(BASED_ON_SENSOR_MEASUREMENT_ID_KEY, 0);
    esp.mBasedOnSensorView = settings.getInt(BASED_ON_SENSOR_VIEW_ID_KEY, 0);
    esp.mStartSamplingValue = settings.getFloat(START_SAMPLING_VALUE_KEY, 0);
    esp.mStartSamplingCriteria = settings.getInt(START_SAMPLING_CRITERIA_KEY, 1);
    // An absent key gives 0 here rather than the ordinal the field starts with.
    esp.mTiming1 = settings.getInt(TIMING_1_KEY, 0);
    esp.mTiming2 = settings.getInt(TIMING_2_KEY, 0);
    esp.mWidth = settings.getFloat(WIDTH_KEY, -1);
    esp.mDistance = settings.getFloat(DISTANCE_KEY, -1);
 }
  
  /**
   * Set to preferences properties.
   * @param contextWrapper
   */
  public static void setToPreferences(ContextWrapper contextWrapper) {
    try {
      // This uses the same file name and mode as setFromPreferences; if either differed, reads and
      // writes would go to separate stores.
      SharedPreferences settings = contextWrapper.getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS);
      
      ExperimentSharedPreferences esp = ExperimentSharedPreferences.sharedInstance();     
      
      // Every key is put on each call, so a successful write mirrors the whole instance and not
      // only the field that was just set.
      SharedPreferences.Editor editor = settings.edit();
      
      editor.putInt(SAMPLING_TYPE_KEY, esp.mSamplingType);
      
      // A null rate or sensor id throws here, before commit, so the catch below leaves the stored
      // file unchanged.
      editor.putString(RATE_KEY, esp.mRate.toString());
      editor.putInt(DURATION_KEY, esp.mDuration);
      editor.putInt(X_AXIS_SENSOR_ID_KEY, esp.mXAxisSensorId.getVal());
      editor.putInt(X_AXIS_SENSOR_CHANNEL_ID_KEY, esp.mXAxisSensorChannel);
      editor.putInt(X_AXIS_SENSOR_MEASUREMENT_ID_KEY, esp.mXAxisSensorMeasurement);
      editor.putInt(X_AXIS_SENSOR_VIEW_ID_KEY, esp.mXAxisSensorView);
      
      editor.putBoolean(IS_PREDICTION_ON_KEY, esp.mIsPredictionOn);
      
      editor.putInt(BASED_ON_SENSOR_ID_SELECTION_KEY, esp.mBasedOnSensorId.getVal());
      editor.putInt(BASED_ON_SENSOR_CHANNEL_ID_KEY, esp.mBasedOnSensorChannel);
      editor.putInt(BASED_ON_SENSOR_MEASUREMENT_ID_KEY, esp.mBasedOnSensorMeasurement);
      editor.putInt(BASED_ON_SENSOR_VIEW_ID_KEY, esp.mBasedOnSensorView);
      editor.putFloat(START_SAMPLING_VALUE_KEY, esp.mStartSamplingValue);
      editor.putInt(START_SAMPLING_CRITERIA_KEY, esp.mStartSamplingCriteria);
      editor.putInt(TIMING_1_KEY, esp.mTiming1);
      editor.putInt(TIMING_2_KEY, esp.mTiming2);
      editor.putFloat(WIDTH_KEY, esp.mWidth);
      editor.putFloat(DISTANCE_KEY, esp.mDistance);
      
      // commit writes on the calling thread before it returns, and its boolean result is ignored
      // here.
      editor.commit();
    } catch (Exception e) {
      // Failures are only printed. Callers get no signal, and the field that a setter changed
      // keeps its new value in memory.
      e.printStackTrace();
    }
  }
  
  /**
   * Returns sampling rate in samples, per seconds.
   * @param rate enum value of RateCode
   * @return rate in samples per second.
   */
  public static float rateInSamplesPerSecond(EnumExperimentRate rate) {
    // A null rate makes this switch throw NullPointerException.
    switch(rate) {
    case RATE_CODE_50000_PER_SECOND:
      return 50000;
    case RATE_CODE_10000_PER_SECOND:
      return 10000;
    case RATE_CODE_1000_PER_SECOND:
      return 1000;
    case RATE_CODE_500_PER_SECOND:
      return 500;
    case RATE_CODE_100_PER_SECOND:
      return 100;
    case RATE_CODE_50_PER_SECOND:
      return 50;
    case RATE_CODE_25_PER_SECOND:
      return 25;
    case RATE_CODE_10_PER_SECOND:
      return 10;
    // From this case on, the rates are periods, so the result is their reciprocal: every 10
    // seconds gives 0.1, every 1 minute gives 1/60 ≈ 0.0167, and every 1 hour gives 1/3600 ≈
    // 0.00028 samples per second.
    case RATE_CODE_EVERY_1_SECOND:
      return 1;
    case RATE_CODE_EVERY_10_SECONDS:
      return 0.1f;
    case RATE_CODE_EVERY_1_MINUTE:
      return 1f / 60;
    case RATE_CODE_EVERY_10_MINUTES:
      return 1f / 600;
    case RATE_CODE_EVERY_30_MINUTES:
      return 1f / 1800;
    case RATE_CODE_EVERY_1_HOUR:
      return 1f / 3600;
    // Any rate code without a case here yields 1 sample per second, the same as
    // RATE_CODE_EVERY_1_SECOND.
    default:
      return 1;
    }
  }
}
