/*
 * Bridges the UI and the LabmatesHandler SDK as a lazily created singleton. UI calls are forwarded
 * to the SDK as connection, firmware, calibration and run commands. The SDK's callbacks arrive in
 * the inner ConnectionBroker and CommunicationBroker, which fan them out to listeners registered
 * per event name. The sensor selection is a map keyed sensorId#channel#measurementIndex#viewIndex.
 * Each changed status runs refreshSelectionList, which reconciles that map with the previous
 * connected-sensor list, and a static cache lets a selection be replayed after a disconnect. The
 * run builders read the selection, add hidden pair and virtual sensors, and send the command.
 */
package fourier.milab.ui.logger;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorSubChannelParameters;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumUSBConnectionType;
import com.talvatra.lab_mate.SensorPairsParameters;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorValues;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.weather.model.WeatherStationModel;
import java.util.Map;
import java.util.TreeMap;
import com.talvatra.lab_mate.CommandParameters_timingTrigger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.EnumSensorType;
import com.talvatra.lab_mate.EnumTriggerMode;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import java.util.HashMap;
import android.content.ContextWrapper;
import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.CalibrationData;
import com.talvatra.lab_mate.EnumCommandCodes;
import com.talvatra.lab_mate.SensorMeasurementParameters;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;
import java.util.HashSet;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import java.util.Collections;
import java.util.Comparator;
import android.hardware.usb.UsbDeviceConnection;
import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.DeviceBattery;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSensorResult;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.TestLoggerIIResult;
import com.talvatra.lab_mate.I_ConnectionEvents;
import com.talvatra.lab_mate.LabMateLoggerProtocol;
import android.os.AsyncTask;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import android.app.ActivityManager;

/**
 * Holds selection, calibration and listener state that is read and written both by UI calls and by
 * SDK callbacks arriving through the two broker objects. Several collections are concurrent maps
 * or queues, but mConnectedSensorsListCache and mStoredUserSelectedSensorList are plain
 * ArrayLists. refreshSelectionList, getSDKInstance, setContext and one isSensorSelected overload
 * are synchronized on the handler, and the broker callbacks that are synchronized lock the broker
 * object instead.
 */
public final class LoggerEventHandler {

    /**
     * Receives the result of a continuous calibration run from onRunContinuousCalibrationEnd.
     * Colorimeter runs report 0, because their correction is written as reference values instead.
     * Other non-CO2 sensors report the reading value minus the sample average. CO2 runs send their
     * offset straight to the logger and do not call this listener.
     */
    public interface onContinuousCalibrationEndedListener {
        void onCalibrationOffsetReceived(int offset);
    }
    /**
     * Common supertype stored in every listener queue. Callers register an object for one or more
     * event names, and each dispatcher casts it to the on..._Listener interface that matches its
     * event.
     */
    public interface Listener {
    }


    public static final int LOW_BATTERY_LEVEL = 20;
    /**
     * Period of the battery poll loop started by startGetBatteryStatus. With 30000 ms, the SDK is
     * asked for battery status every 30 seconds while the logger stays connected.
     */
    public static final int DELAY_BATTERY_STATUS_MILLIS = 30000;
    /**
     * Calibration durations in seconds. sendContinuousCalibration uses the same values as
     * literals: 180 for CO2, 20 for colorimeters, and 5 in its default case.
     */
    public static final int CO2_CALIBRATION_DURATION = 180;
    public static final int COLORIMETER_CALIBRATION_DURATION = 20;
    public static final int ORP_CALIBRATION_DURATION = 5;
    /**
     * Rate codes for calibration runs. sendContinuousCalibration also uses the CO2 code in its
     * default case, so every calibration run samples at the 25-per-second code.
     */
    public static final EnumExperimentRate CO2_CALIBRATION_RATE_CODE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    public static final EnumExperimentRate COLORIMETER_CALIBRATION_RATE_CODE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    private static final String TAG = LoggerEventHandler.class.getName();

    /**
     * Created on the first sharedInstance call. The constructor is private, so this field holds
     * the only instance the class builds.
     */
    private static LoggerEventHandler sInstance = null;
    /**
     * Set through setContext. It is read for resources, shared preferences, the package name and
     * the ActivityManager. Methods that dereference it throw NullPointerException until it is set;
     * pairedBluetoothAndBleDevicesNames instead checks it and returns null.
     */
    private Context mContext;

    //region Caches
    public static ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsListCache = new ConcurrentHashMap<>();
    /**
     * Connected-sensor list as of the previous refreshSelectionList. When it is empty, the next
     * refresh treats the status as a fresh connection and rebuilds the selection from scratch.
     * cleanSelectionOnNewConnection empties it for that reason.
     */
    private List<ConnectedSensorParameters> mConnectedSensorsListCache = new ArrayList<>();
    //endregion Caches
    Handler getBatteryHandler;
    /**
     * Lock for the inner check in sharedInstance.
     */
    private static Object mutex = new Object();

    /**
     * Allowed-rate list from the last AppUtils.eliminateRates call in selectSensor or
     * unSelectSensor. Its first and last entries are compared with the next list to decide whether
     * the stored experiment rate must be reset.
     */
    List<String> eliminateRates;

    /**
     * This field and the five lists below are loaded lazily. Each getter fills its list from
     * LabmatesHandler on the first call, sorts it by localized sensor name, and returns the same
     * list on later calls.
     */
    ArrayList<EnumSensors> mDtForceSensorsListForAdapter;
    ArrayList<EnumSensors> mDtIseSensors;
    ArrayList<EnumSensors> mDtMagneticSensors;
    ArrayList<EnumSensors> mISESensorsList;
    ArrayList<EnumSensors> mSensorListGeneric5v;
    ArrayList<EnumSensors> mSensorListGeneric8v;

    /**
     * Calibration parameters
     */
    int calibrationChannelNumber;
    /**
     * Target of the current continuous calibration, written by sendContinuousCalibration together
     * with channel, range, view and measurement. saveDataToCalibration and
     * onRunContinuousCalibrationEnd branch on it, and sendOffsetCalibrationCmd sends all five
     * values back to the logger.
     */
    EnumSensors sensorCalibration;
    int calibrationRange;
    int calibrationView;

    int calibrationMeasurement;

    /**
     * Reference value the caller supplies before a non-CO2, non-colorimeter calibration. The
     * offset is this value minus the sample average, truncated. For example, 10.0 with an average
     * of 7.6 gives (int) 2.4 = 2.
     */
    private float calibrationReadingValue = 0.0F;
    /**
     * True from sendContinuousCalibration until the run ends with a full sample window or a stop
     * ack arrives. While it is true, ordinary run packets are kept out of the experiment data and
     * go to the calibration window instead.
     */
    boolean isCalibrationRun = false;
    /**
     * Sliding window of first-channel samples for calibration. saveDataToCalibration drops the
     * oldest sample whenever the window already holds numberOfSamplesToSave entries.
     */
    ConcurrentLinkedQueue<Float> continuousCalibrationSamples = new ConcurrentLinkedQueue<>();
    /**
     * Last sample of each colorimeter color, indexed in the order sendContinuousCalibration adds
     * the colors: red, blue, green, orange.
     */
    Float[] continuousColorimeterCalibrationSamples = new Float[4];
    /**
     * Size of the calibration window. It is also the divisor used for the average.
     */
    int numberOfSamplesToSave = 25;

    private onContinuousCalibrationEndedListener continuousCalibrationEndedListener;

    /**
     * Both brokers are handed to the SDK in connect and reconnect, so all SDK callbacks for this
     * handler arrive through these two objects.
     */
    CommunicationBroker mCommunicationBroker = new CommunicationBroker();
    ConnectionBroker mConnectionBroker = new ConnectionBroker();
    /**
     * Last status accepted by parseDeviceStatus, used as the comparison base for the next one.
     * onHandShakeArrived resets it to null.
     */
    private CDeviceStatus mDeviceStatus = null;
    /**
     * Subset of the selection whose sensors can trigger, stored under the same keys.
     * canRunExperiment needs it to be non-empty for triggered sampling. refreshSelectionList and
     * updateSensorSelectionFromSelectionCache rebuild it from the selection.
     */
    private ConcurrentHashMap<String, ConnectedSensorParameters> mTriggerSupportedSensorsList = new ConcurrentHashMap<>();
    /**
     * Snapshot flag that sendRunCmd passes to its builder. sendSnapshotCmd sets it. onRunEnded
     * clears it after a snapshot run, and onStopAck clears it when mNeedResetSnapshotFlag is set.
     */
    private boolean mIsSnapshotRun = false;
    /**
     * Live selection. Keys are sensorId#channel#measurementIndex#viewIndex, so sensor 7 on channel
     * 2 with measurement 0 in view 1 is stored as 7#2#0#1. One sensor with two selected
     * measurements therefore appears under two keys with the same value.
     */
    private ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsList = new ConcurrentHashMap<>();
    /**
     * Keys the user had selected. saveUserSelectedSensorsList persists them as a colon-joined
     * string and onHandShakeArrived reloads them. refreshSelectionList auto-selects internal and
     * built-in sensors only when their key is in this list.
     */
    private List<String> mStoredUserSelectedSensorList = new ArrayList<>();
    private ArrayList<Integer> loadedExpFftBranches = new ArrayList<>();
    /**
     * Cleared by sendRunCmd and set again on every data packet callback, so callers can tell
     * whether a started run has produced data yet.
     */
    private boolean isFirstPacketArrived = true;
    public int totalDownloadSample = 1;
    /**
     * Overwritten with the SDK's paired-name deque by pairedBluetoothAndBleDevicesNames and
     * activeConnectionName. Both methods then edit that deque in place.
     */
    ConcurrentLinkedDeque<String> mPairedBluetoothAndBleDevicesNames = null;
    /**
     * Port label for each channel index, in 20 slots, rebuilt by assignPortStrings. An empty
     * string means the channel has no label.
     */
    String[] portByChannelArr = new String[20];
    /**
     * Listener queues keyed by an event's toString value. The user-interaction and connection maps
     * are LinkedHashMaps and the communication map is concurrent. A queue is created on the first
     * registration for its event, and unregistering only removes the delegate, leaving the queue
     * in place.
     */
    private LinkedHashMap<String, ConcurrentLinkedQueue<Listener>> mUserInteractionListeners = new LinkedHashMap<>();
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>> mCommunicationListeners = new ConcurrentHashMap<>();
    private LinkedHashMap<String, ConcurrentLinkedQueue<Listener>> connectionListeners = new LinkedHashMap<>();
    /**
     * When set, onStopAck in a mode other than snapshot or download clears both mIsSnapshotRun and
     * this flag.
     */
    private boolean mNeedResetSnapshotFlag = false;
    /**
     * Set by the connectTo... methods. getConnectionType returns this value while the SDK reports
     * no connection, so callers see the requested link type while the connection is still being
     * made.
     */
    private EnumConnectionType lastRequestedConnectionType = EnumConnectionType.eConnectedWithUsb;

    //region private constructor
    private LoggerEventHandler() {
    }
    //endregion private constructor

    //region setters

    public void setCalibrationReadingValue(float calibrationReadingValue) {
        this.calibrationReadingValue = calibrationReadingValue;
    }
    //endregion setters

    public void handleRangeChanged(EnumSensors activeSensor, int activeChannel, int activeSubChannel, int newRange) {
        // Removes cached selections for a sensor whose range changed. For each measurement index
        // of the matching cached sensor, it builds keys ending in newRange for the sensor and for
        // its sub-channel sensor ids. Those keys are removed from the cache and, when the sensor
        // can trigger, from the trigger list. Exceptions inside the loop are swallowed.
        int measurements;
        ConnectedSensorParameters cachedParam;
        String mapKey;
        // Removing from a ConcurrentHashMap while iterating its values view does not throw; the
        // iterator is weakly consistent.
        for (ConnectedSensorParameters selected : mSelectedSensorsListCache.values()) {
            if (selected.getUserSensorId() == activeSensor && selected.getChannelNumber() == activeChannel) {
                measurements = selected.getSensorInfo().getMeasurementsCount();

                for (int i = 0; i < measurements; i++) {
                    cachedParam = selected;

                    mapKey = activeSensor.getVal() + "#" + activeChannel + "#" + i + "#" + newRange;
                    try {
                        // The two-argument remove deletes the entry only if the key maps to this
                        // same sensor object.
                        mSelectedSensorsListCache.remove(mapKey, cachedParam);
                        if (cachedParam.getSensorInfoClone(false).canTrigger())
                            mTriggerSupportedSensorsList.remove(mapKey);
                        // Sub-channel keys use the sub-channel's sensor id with the same channel,
                        // index and range, and they are removed without checking the value.
                        for (SensorSubChannelParameters sameSensorSubChannel : cachedParam.getSensorInfoClone(false).getSubChannels()) {
                            mapKey = sameSensorSubChannel.getSensorId() + "#" + activeChannel + "#" + i + "#" + newRange;
                            mSelectedSensorsListCache.remove(mapKey);
                            if (cachedParam.getSensorInfoClone(false).canTrigger())
                                mTriggerSupportedSensorsList.remove(mapKey);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Clears both the live selection and the cache, then the active experiment data. Unlike
     * cleanMilabXData, it keeps mConnectedSensorsListCache, so the next status is reconciled
     * against the previous sensor list instead of triggering a rebuild.
     */
    public void releaseWeatherStation() {
        mSelectedSensorsList.clear();
        mSelectedSensorsListCache.clear();
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
    }


    public List<ConnectedSensorParameters> getWeatherStationSensors() {
        // Filters the SDK's connected list down to the light, pressure, humidity, UV, temperature,
        // dew point, heat index, rain and wind ids listed below. It keeps one entry per user
        // sensor id, channel and sub-channel, in list order.
        List<ConnectedSensorParameters> weatherStationSensors = new ArrayList<>();
        boolean isAdd = false;
        for (ConnectedSensorParameters parameter : getConnectedSensorsList()) {
            isAdd = false;
            if (parameter.getUserSensorId() == EnumSensors.MATE_LIGHT_128_KLUX ||
                    parameter.getUserSensorId() == EnumSensors.MATE_LIGHT_8_KLUX ||
                    parameter.getUserSensorId() == EnumSensors.MATE_LIGHT_1_KLUX ||

                    parameter.getUserSensorId() == EnumSensors.EN_LIGHT_150_KLUX ||
                    parameter.getUserSensorId() == EnumSensors.EN_LIGHT_6000_LUX ||
                    parameter.getUserSensorId() == EnumSensors.EN_LIGHT_600_LUX ||

                    parameter.getUserSensorId() == EnumSensors.DT_LIGHT_150_KLUX ||
                    parameter.getUserSensorId() == EnumSensors.DT_LIGHT_6000_LUX ||
                    parameter.getUserSensorId() == EnumSensors.DT_LIGHT_600_LUX ||
                    parameter.getUserSensorId() == EnumSensors.MATE_AMBIENT_PRESSURE ||
                    parameter.getUserSensorId() == EnumSensors.DT_PRESSURE_150_1150_MBAR ||
                    parameter.getUserSensorId() == EnumSensors.DT_PRESSURE_700_KPA ||


                    parameter.getUserSensorId() == EnumSensors.EN_PRESSURE_150_1150_MBAR ||
                    parameter.getUserSensorId() == EnumSensors.EN_PRESSURE_20_400_KPA ||
                    parameter.getUserSensorId() == EnumSensors.EN_DT_PRESSURE_700_KPA ||
                    parameter.getUserSensorId() == EnumSensors.EN_INTERNAL_PRESSURE_400_KPA ||
                    parameter.getUserSensorId() == EnumSensors.MATE_HUMIDITY ||
                    parameter.getUserSensorId() == EnumSensors.EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID ||
                    parameter.getUserSensorId() == EnumSensors.EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C ||
                    parameter.getUserSensorId() == EnumSensors.EN_HUMIDITY_5_PERCENT ||

                    parameter.getUserSensorId() == EnumSensors.MATE_UVI ||
                    parameter.getUserSensorId() == EnumSensors.EN_INTERNAL_UV_10_WPM2 ||
                    parameter.getUserSensorId() == EnumSensors.EN_INTERNAL_UV_200_WPM2 ||

                    parameter.getUserSensorId() == EnumSensors.EN_UVA_1_WPM2 ||
                    parameter.getUserSensorId() == EnumSensors.EN_UVA_10_WPM2 ||
                    parameter.getUserSensorId() == EnumSensors.EN_UVA_200_WPM2 ||


                    parameter.getUserSensorId() == EnumSensors.MATE_INTERNAL_TEMPERATURE ||
                    parameter.getUserSensorId() == EnumSensors.EN_TEMPERATURE_STM0000102 ||

                    parameter.getUserSensorId() == EnumSensors.MATE_REMOTE_TEMPERATURE ||
                    parameter.getUserSensorId() == EnumSensors.EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C ||

                    parameter.getUserSensorId() == EnumSensors.DT_TEMP_MINUS_25_PLUS_125_C ||
                    parameter.getUserSensorId() == EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C ||
                    parameter.getUserSensorId() == EnumSensors.DT_TEMP_MINUS_200_PLUS_400_C ||
                    parameter.getUserSensorId() == EnumSensors.DT_TEMP_1200_C ||

                    parameter.getUserSensorId() == EnumSensors.EN_SURFACE_TEMP_MINUS_40_PLUS_140_C ||
                    parameter.getUserSensorId() == EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C ||
                    parameter.getUserSensorId() == EnumSensors.EN_TEMP_PT100_MINUS_200_PLUS_400_C ||
                    parameter.getUserSensorId() == EnumSensors.EN_THERMOCOUPLE_K_1200_C ||
                    parameter.getUserSensorId() == EnumSensors.EN_DT_TEMPERATURE_TC_K ||
                    parameter.getUserSensorId() == EnumSensors.EN_TEMPERATURE_STM0000102 ||
                    parameter.getUserSensorId() == EnumSensors.EN_DT_TEMP_MINUS_40_PLUS_140_C ||

                    parameter.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN ||
                    parameter.getUserSensorId() == EnumSensors.EN_DT_RAIN_COLLECTOR ||
                    parameter.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN ||
                    parameter.getUserSensorId() == EnumSensors.EN_DT_WIND_SPEED_89_MPS ||
                    parameter.getUserSensorId() == EnumSensors.EN_WIND_SPEED_70_MPS ||
                    parameter.getUserSensorId() == EnumSensors.EN_WIND_DIRECTION_360_DEGREES ||
                    parameter.getUserSensorId() == EnumSensors.EN_DT_WIND_DIRECTION_360_DEGREES
            ) {
                isAdd = true;
            }
            // A candidate is dropped when an entry already kept has the same channel, sub-channel
            // and user sensor id. The check is a linear scan of the kept list for each candidate.
            if (isAdd) {
                if (weatherStationSensors.size() > 0) {
                    for (ConnectedSensorParameters weatherSensor : weatherStationSensors) {
                        if (weatherSensor.getChannelNumber() == parameter.getChannelNumber() && weatherSensor.getSubChannelNumber() == parameter.getSubChannelNumber()) {
                            if (weatherSensor.getUserSensorId() == parameter.getUserSensorId()) {
                                isAdd = false;
                                break;
                            }
                        }
                    }
                }
                if (isAdd) {
                    weatherStationSensors.add(parameter);
                }
            }
        }

        return weatherStationSensors;
    }

    public boolean hasHeartRateBuitIn() {
        // Scans the live selection for the internal heart-rate id, compares numeric id values and
        // skips null entries. It stops at the first hit.
        boolean has = false;
        for (ConnectedSensorParameters selected : mSelectedSensorsList.values()) {
            if (selected != null && selected.getUserSensorId().getVal() == EnumSensors.DEVICE_INTERNAL_HEART_RATE.getVal()) {
                has = true;
                break;
            }
        }
        return has;
    }

    public void cleanMilabXData() {
        // Resets every selection structure, including the connected-list cache, so the next
        // refreshSelectionList takes the fresh-connection branch. The stored user keys are cleared
        // in memory only; the string saved in preferences is not touched here.
        mSelectedSensorsList.clear();
        mConnectedSensorsListCache.clear();
        mSelectedSensorsListCache.clear();
        mStoredUserSelectedSensorList.clear();
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
    }

    /**
     * Double-checked lazy creation. The method is also synchronized on the class, so the inner
     * mutex is taken only while the instance is still null.
     */
    public static synchronized LoggerEventHandler sharedInstance() {
        if (sInstance == null) {
            synchronized (mutex) {
                if (sInstance == null) {
                    sInstance = new LoggerEventHandler();
                }
            }
        }
        return sInstance;
    }

    public synchronized void setContext(Context context) {
        this.mContext = context;
    }

    public boolean isConnected() {
        // Returns false when there is no SDK instance; otherwise the SDK reports the link state.
        LabmatesHandler sdkInstance = sharedInstance().getSDKInstance();
        if (sdkInstance == null) {
            return false;
        }
        return sdkInstance.isConnected();
    }

    public void connect() {
        // Hands both brokers to the SDK, so its connection and protocol callbacks arrive in
        // ConnectionBroker and CommunicationBroker. The third argument is passed as true.
        LabmatesHandler sdkInstance = sharedInstance().getSDKInstance();
        if (sdkInstance == null) {
            return;
        }
        sdkInstance.connect(mConnectionBroker, mCommunicationBroker, true);
    }

    public void sendHandShake() {
        getSDKInstance().sendHelloCmd();
    }

    /**
     * Used by onComFailed on connection loss. It closes the Bluetooth and BLE links with false,
     * then connects again with the same brokers.
     */
    private void reconnect() {
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }
        sdkInstance.closeBluetoothAndBleConnections(false);
        sdkInstance.connect(mConnectionBroker, mCommunicationBroker, true);
    }

    public void reconnect(boolean firstOption, boolean secondOption) {
        // Passes both flags unchanged to the SDK's own reconnect, and does nothing when there is
        // no SDK instance.
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }
        sdkInstance.reconnect(firstOption, secondOption);
    }

    public String getFirmWareVersion() {
        return getSDKInstance().getFirmWareVersion();
    }

    public String getHardwareVersion_string() {
        return getSDKInstance().getHardwareVersion_string();
    }

    public String getBootVersion() {
        return getSDKInstance().getBootVersion();
    }

    public String getLastFWUpdateVersion() {
        return getSDKInstance().getLastFWVersion();
    }

    // Compares "major.minor" of the given version with the latest firmware version
    public boolean isNewerFWAvaible(String currentVersion) {
        String current = String.valueOf(currentVersion);
        String lastFWUpdateVersion = getLastFWUpdateVersion();
        // Splits both versions on dots and compares major, then minor. Current 1.9 against latest
        // 2.0 gives true, and 2.3 against 2.3 gives false. Parts after the minor are ignored, so
        // 1.2.5 against 1.2.9 gives false. A version with fewer than two parts throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException.
        // String.valueOf turns a null current version into the text null, which fails to parse.
        String[] currentParts = current.split("\\.");
        String[] latestParts = lastFWUpdateVersion.split("\\.");
        int currentMajor = Integer.parseInt(currentParts[0]);
        int currentMinor = Integer.parseInt(currentParts[1]);
        int latestMajor = Integer.parseInt(latestParts[0]);
        int latestMinor = Integer.parseInt(latestParts[1]);
        return currentMajor < latestMajor || currentMajor == latestMajor && currentMinor < latestMinor;
    }

    public void updateFW() {
        getSDKInstance().updateFWVersion();
    }

    public boolean startBleDevicesScan(Activity activity) {
        // Returns false without scanning when the app lacks BLUETOOTH_SCAN on API 31 or later.
        // Older API levels skip the check, because that permission only exists from API 31.
        if (ActivityCompat.checkSelfPermission(mContext, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= 31) {
            return false;
        }
        getSDKInstance().startBleDevicesScan();
        return true;
    }

    public void startGetBatteryStatus() {
        // No polling when the firmware version, parsed as a locale-aware double, is below the
        // SDK's battery-status threshold.
        if (AppUtils.ParseDoubleLocale(getFirmWareVersion()) < LabmatesHandler.LOGGER_VERSION_ADD_BATTERY_STATUS) {
            return;
        }
        if (getBatteryHandler == null) {
            getBatteryHandler = new Handler(Looper.getMainLooper());
        }
        // The first run is posted with no delay. The runnable then reposts itself every
        // DELAY_BATTERY_STATUS_MILLIS while connected, and on the first tick that finds the logger
        // disconnected it stops the loop through stopGetBatteryStatus.
        getBatteryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LoggerEventHandler.this.isConnected()) {
                    LabmatesHandler.getInstance().startGetBatteryStatus();
                    LoggerEventHandler.this.getBatteryHandler.postDelayed(this, DELAY_BATTERY_STATUS_MILLIS);
                } else {
                    LoggerEventHandler.this.stopGetBatteryStatus();
                }
            }
        }, 0L);
    }

    public void stopGetBatteryStatus() {
        // Removes every pending callback from the battery handler and drops the handler, so the
        // next start creates a fresh one.
        Handler handler = this.getBatteryHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            this.getBatteryHandler = null;
        }
    }

    public void stopBleDeviceScan() {
        getSDKInstance().stopBleDevicesScan();
    }

    public static boolean isTablet(Context context) {
        return SystemUtils.isTabletDevice(context);
    }

    public static EnumDeviceType getTabletType() {
        return LabmatesHandler.getTabletType();
    }

    public ConcurrentHashMap<String, ConnectedSensorParameters> getTriggerSupportedSensorsList() {
        return mTriggerSupportedSensorsList;
    }

    public int getNumberPhotogateSensors() {
        // Counts selection entries, not distinct sensors, whose generic id is one of three
        // photogate ids. A photogate with two selected measurements therefore counts twice.
        int photogate = 0;
        for (ConnectedSensorParameters selected : mSelectedSensorsList.values()) {
            if (selected.getGenericSensorId().getVal() == EnumSensors.EN_PHOTOGATE.getVal() ||
                    selected.getGenericSensorId().getVal() == EnumSensors.EN_DT_PHOTOGATE.getVal() ||
                    selected.getGenericSensorId().getVal() == EnumSensors.DT_PHOTOGATE.getVal()) {

                photogate++;
            }
        }

        return photogate;
    }

    public boolean canRunExperiment() {
        // Requires a non-empty selection and a non-zero duration, then checks the settings for the
        // sampling type. Auto and manual sampling need nothing more.
        if (mSelectedSensorsList.size() == 0)
            return false;
        if (ExperimentSharedPreferences.sharedInstance().getDuration() == 0)
            return false;
        if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
            ExperimentSharedPreferences.sharedInstance().getIsPredictionOn();
        } else if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
            // nothing else to check for this sampling type
        } else if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {
            // Triggered sampling needs at least one trigger-capable selection and a chosen trigger
            // sensor; -1 means none is chosen.
            if (mTriggerSupportedSensorsList.size() == 0)
                return false;
            if (ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection() == -1)
                return false;
        } else {
            // Any other sampling type is checked against its timing mode. Velocity with two gates
            // needs a distance. Velocity with one gate and collision mode need a width. A value of
            // -1 means the field is unset.
            if (ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                    ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() || ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()
            ) {
                if (ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                    if (ExperimentSharedPreferences.sharedInstance().getDistance() == -1)
                        return false;
                } else {
                    if (ExperimentSharedPreferences.sharedInstance().getWidth() == -1)
                        return false;
                }
            } else if (ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() || ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {

                // The acceleration modes decide by the number of selected photogate entries.
                // Exactly 2 needs a distance, and any other count needs a width.
                int gatesNumber = getNumberPhotogateSensors();
                if (gatesNumber == 2) {
                    if (ExperimentSharedPreferences.sharedInstance().getDistance() == -1)
                        return false;

                } else {
                    if (ExperimentSharedPreferences.sharedInstance().getWidth() == -1)
                        return false;

                }


            }

            // Every selected entry must be a photogate. A single other sensor makes the two counts
            // differ and blocks the run.
            if (getNumberPhotogateSensors() != getSelectedSensorsList().size())
                return false;
        }

        return true;
    }

    public boolean isSnapshotRun() {
        return mIsSnapshotRun;
    }

    public void setIsSnapshotRun(boolean isSnapshotRun) {
        this.mIsSnapshotRun = isSnapshotRun;
    }

    public boolean isCalibrationRun() {
        return isCalibrationRun;
    }


    public static String getStringByResourceName(String aString, Resources res, String packageName) {
        // Looks up a string resource by name. getIdentifier returns 0 for an unknown name,
        // getString(0) then throws NotFoundException, and that case returns null.
        int resId = res.getIdentifier(aString, "string", packageName);
        try {
            return res.getString(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }



        /**
         * Callback that selectSensor and unSelectSensor send to each listener registered under
         * LOGGER_SENSOR_DID_SELECTED. isSelected tells which of the two calls happened. The
         * dispatch loops cast without a type check, so listeners registered for that event must
         * implement this interface.
         */
        public interface onSensorDidSelected_Listener extends Listener {
            void onSensorDidSelected(ConnectedSensorParameters sensor, int channelNumber, int measurementIndex, int viewIndex, boolean isSelected);
        }

            /**
             * The string value is the key under which mUserInteractionListeners stores the
             * listener queue.
             */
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

                public ConcurrentLinkedDeque<String> pairedBluetoothAndBleDevicesNames() {
        // Refreshes the cached paired names from the SDK. On tablets where isEinsteinTablet holds,
        // it replaces the internal logger identifier with that tablet type's display name from
        // resources.
        LabmatesHandler labmateSDK = getSDKInstance();
        if (labmateSDK == null || mContext == null) {
            return null;
        }

        try {
            mPairedBluetoothAndBleDevicesNames = labmateSDK.getPairedDevicesNames();
        } catch (Exception ex) {
            return mPairedBluetoothAndBleDevicesNames;
        }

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
                // The display name is added at the tail after the identifier is removed. Tablet
                // types outside the switch get the identifier itself added back.
                mPairedBluetoothAndBleDevicesNames.add(tabletName);
            }
        }

        return mPairedBluetoothAndBleDevicesNames;
    }

    public String activeConnectionName() {

        // Returns the display name of the current link. The result is an empty string when there
        // is no SDK instance, when the SDK is not connected, or when the connection type is none
        // of the handled ones. As a side effect, it refreshes the cached paired-name deque.
        String activeDeviceName = "";

        LabmatesHandler labmateSDK = getSDKInstance();
        if (labmateSDK == null) {
            return "";
        }
        if (!labmateSDK.isConnected()) {
            return "";
        }

        mPairedBluetoothAndBleDevicesNames = labmateSDK.getPairedDevicesNames();
        if (mPairedBluetoothAndBleDevicesNames == null) {
            mPairedBluetoothAndBleDevicesNames = new ConcurrentLinkedDeque<>();
        }

        // When the paired list holds the internal identifier, that identifier is replaced by the
        // tablet display name, which also becomes the candidate result for a USB connection.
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

        // The connection type picks the final name. Bluetooth, BLE and USB-to-external links use
        // the SDK's connected device name, and an internal USB link keeps the tablet name found
        // above.
        switch (labmateSDK.getConnectionType()) {
            case eConnectedWithBlueTooth:
            case eConnectedWithBle:
                activeDeviceName = labmateSDK.getConnectedDeviceName();
                break;
            case eConnectedWithUsbToExternal:
                activeDeviceName = labmateSDK.getConnectedDeviceName();
                break;
            case eConnectedWithUsb:
                // an internal USB connection keeps the tablet name found above; an external
                // logger on it takes the name the paired list gives it
                if (getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType) {
                    activeDeviceName = LabmatesHandler.REGULAR_USB_DEVICE_IDENTIFIER;
                }
                break;
            default:
                activeDeviceName = "";
                break;
        }

        // Moves the active name to the front of the cached deque with push, so consumers of that
        // deque see it first. Null names are skipped.
        if (activeDeviceName != null && mPairedBluetoothAndBleDevicesNames.contains(activeDeviceName)) {
            mPairedBluetoothAndBleDevicesNames.remove(activeDeviceName);
            mPairedBluetoothAndBleDevicesNames.push(activeDeviceName);
        }

        return (activeDeviceName != null) ? activeDeviceName : "";
    }

        /**
         * This method and the two after it are versions of the SDK getters that return null when
         * there is no SDK instance, where the earlier getters would throw.
         */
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
            // Returns the SDK's current connected-sensor list. Most lookups in this class scan it
            // linearly by user id value, channel and sub-channel.
            return getSDKInstance().getConnectedSensorList();
        }

        public ConnectedSensorParameters getConnectedSensor(int sensorId, int sensorChannel, int connectorNumber) {
            // Returns the first sensor matching the user id value, channel and sub-channel, or
            // null when none matches.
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
         * Returns the SDK singleton, creating it with the application context when it does not
         * exist yet. The method is synchronized, so concurrent calls through it do not both reach
         * createInstance.
         */
        public synchronized LabmatesHandler getSDKInstance() {
            LabmatesHandler labmatesHandler = LabmatesHandler.getInstance();
            return (labmatesHandler == null) ? LabmatesHandler.createInstance(MiLABXApplication.sharedInstance().getApplicationContext()) : labmatesHandler;
        }

        public SensorValues getResultFromSensor(int channelNumber, EnumSensors sensor) {
            return getSDKInstance().getResultFromSensor(channelNumber, sensor);
        }

        public EnumBatteryLevel getEinsteinLabmateLoggerBatteryLevel() {
            return getSDKInstance().getEinsteinLabmateLoggerBatteryLevel();
        }

        public ConnectedSensorParameters getConnectedSensor(int userSensorId) {
            // Returns the first connected sensor with this user id value on any channel, or null.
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
            // Replaces the map object itself. The trigger list, the stored keys and the cache are
            // not rebuilt here.
            this.mSelectedSensorsList = selected;
        }

        public SensorParameters getSensorParameters(EnumSensors sensorInfoId) {
            return LabmatesHandler.getSensorInfo(sensorInfoId);
        }

        public TreeMap<Integer, String> getRangesParametersForSensor(EnumSensors sensorId, int parameterIndex, int connectorNumber) {
            // Range labels are resolved against the application's resources, not mContext.
            return LabmatesHandler.getRangesParametersForSensor(sensorId, parameterIndex, connectorNumber, MiLABXApplication.sharedInstance().getResources());
        }

        public boolean setZeroCalibration(int channelNumber, EnumSensors userSensorId, float val, int measurementIndex, int viewIndex) {
            return getSDKInstance().setZeroCalibration(channelNumber, userSensorId, val, measurementIndex, viewIndex);
        }


            private boolean parseDeviceStatus(CDeviceStatus status) {
        // Accepts a status only when the SDK reports that it differs from the last accepted one.
        // It then stores the status, pushes it to the weather-station model (printing and ignoring
        // errors there) and reconciles the selection. The return value tells onStatusArrived
        // whether the status was new.
        if (status != null && LabmatesHandler.isDeviceStatusUpdated(status, this.mDeviceStatus)) {
            this.mDeviceStatus = status;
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

        // Persists the stored keys, each followed by a colon, for example 7#2#0#1:9#4#0#0:, then
        // recalculates the rate. When the string is read back, String.split drops the trailing
        // empty token, so the final colon adds no key.
        if (mStoredUserSelectedSensorList == null) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer();
        // Holds the list's monitor while the keys are joined into the buffer.
        synchronized (mStoredUserSelectedSensorList) {
            for (String key : mStoredUserSelectedSensorList) {
                stringBuffer.append(key);
                stringBuffer.append(":");
            }
        } // synchronized
        MiLABXSharedPreferences.setUserSelectedSensorsList(mContext, stringBuffer.toString());
        setRateAfterSelectedSensorChange();
    }


    public EnumSensorAdapterType updateSensorGenericType(EnumSensors sensorInfoId) {
        // Maps an id to its adapter family. Ids not listed here return e_noAdapter, which
        // refreshSelectionList treats as a plain sensor and reconciles.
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
        // Experiments loaded from a workbook or from research keep their stored rate.
        if (MiLABXDataHandler.AppData.getActiveExperiment().getIsFromWorkbook() || MiLABXDataHandler.AppData.getActiveExperiment().getIsFromResearch())
            return;
        ArrayList<ConnectedSensorParameters> connectedSensorParametersArrayList = new ArrayList<>();
        for (String key: mSelectedSensorsList.keySet()){
            connectedSensorParametersArrayList.add(mSelectedSensorsList.get(key));
        }
        // Sets the rate to the last entry of the allowed-rate list, then overrides it with the
        // 25-per-second code whenever that code is allowed. For an allowed list [A, B] without 25
        // per second, the rate becomes B. An empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        ArrayList<String> eliminatedRatesList = AppUtils.eliminateRates(connectedSensorParametersArrayList);
        ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.fromValue(eliminatedRatesList.get(eliminatedRatesList.size() - 1)));
        if (eliminatedRatesList.contains(EnumExperimentRate.RATE_CODE_25_PER_SECOND.toString()))
            ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
    }

         public void clearSelectionSensorList() {
        // For each selected entry, reports every measurement of that sensor as deselected, using
        // the unit index stored in preferences for the sensor and measurement rather than the view
        // in the key. It then empties the selection. The trigger list and the cache are left as
        // they are.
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

        // Replays the cache into a fresh selection. It clears the live selection and the trigger
        // list, re-adds each cached entry, recomputes the rate, asks for a first snapshot sample
        // when the sensor is virtual, re-marks trigger-capable entries, and reports each selection
        // to the data handler.
        clearSelectionSensorList();
        mTriggerSupportedSensorsList.clear();
        for (Map.Entry<String, ConnectedSensorParameters> entry : mSelectedSensorsListCache.entrySet()) {
            // key format: sensorId#channel#measurementIndex#viewIndex
            String sensorKey = entry.getKey();
            String[] sensorKeyComponent = sensorKey.split("#");
            // Parsing expects four numeric parts; a malformed cached key throws
            // NumberFormatException and stops the replay.
            int id = Integer.parseInt(sensorKeyComponent[0]);
            int channel = Integer.parseInt(sensorKeyComponent[1]);
            int measurementIndex = Integer.parseInt(sensorKeyComponent[2]);
            int viewIndex = Integer.parseInt(sensorKeyComponent[3]);
            ConnectedSensorParameters sensor = entry.getValue();
            mSelectedSensorsList.put(sensorKey, sensor);
            setRateAfterSelectedSensorChange();
            getFirstSampleForVirtualSensor(sensor, measurementIndex, viewIndex);
             SensorParameters sensorParameters = sensor.getSensorInfoClone(false);
            if (sensorParameters.canTrigger()) {
                mTriggerSupportedSensorsList.put(id + "#" + channel + "#" + measurementIndex + "#" + viewIndex, sensor);
            }
            MiLABXDataHandler.AppData.onSensorDidSelected(sensor, sensor.getChannelNumber(), measurementIndex, viewIndex, true);
        }

        // The stored keys are rebuilt from the new selection and persisted by
        // saveUserSelectedSensorsList at the end.
        mStoredUserSelectedSensorList.clear();
        for (Map.Entry<String, ConnectedSensorParameters> entry : mSelectedSensorsList.entrySet()) {
            String key = entry.getKey();
            if (!mStoredUserSelectedSensorList.contains(key)) {
                mStoredUserSelectedSensorList.add(key);
            }
            String[] keyComponent = key.split("#");
            int sensorId = Integer.parseInt(keyComponent[0]);

            // only photogate sensors keep sampling type 3
            if ((ExperimentSharedPreferences.sharedInstance().getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) && (sensorId != EnumSensors.DT_PHOTOGATE.getVal()) &&
                    (sensorId != EnumSensors.EN_PHOTOGATE.getVal()) && (sensorId != EnumSensors.EN_DT_PHOTOGATE.getVal())) {
                // A single non-photogate key is enough to switch event-based sampling back to auto
                // sampling.
                ExperimentSharedPreferences.sharedInstance().setSamplingType(ExperimentSharedPreferences.AUTOSAMPLING_TYPE);
            }
        }
        saveUserSelectedSensorsList();
    }

    private void getFirstSampleForVirtualSensor(ConnectedSensorParameters sensor, int measurementIndex, int viewIndex) {
        // For a virtual sensor outside download mode, finds the first hidden pair whose sensor is
        // connected and sends one snapshot for that sensor, switching the SDK to snapshot mode
        // first. The method returns after the first match.
        SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(sensor.getUserSensorId());
        if (sensorInfo == null || !sensorInfo.isVirtual() || getExperimentMode() == EnumRunMode.en_download) {
            return;
        }
        ArrayList<ConnectedSensorParameters> connectedSensorsList = getSDKInstance().getConnectedSensorList();
        for (SensorPairsParameters pair : sensorInfo.getPairs()) {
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

    public void sendDownloadCmd(boolean clearData) {
        // When asked, clears the weather-station history before requesting the stored experiment
        // from the logger.
        if (clearData) {
            WeatherStationModel.sharedInstance().clearHistory();
        }
        LabmatesHandler.getInstance().sendDownloadExperiment();
    }


        public boolean selectSensor(EnumSensors sensorId, int channelNumber, int paramId, int viewId) {
        // Selects one measurement and view of a connected sensor. The sensor is matched by user id
        // and channel, ignoring the sub-channel. A new key first gets the view's plot color, taken
        // from the sensor's position in the last status list and the measurement index.
        List<ConnectedSensorParameters> connectedSensors = getSDKInstance().getConnectedSensorList();
        for (ConnectedSensorParameters connectedSensor : connectedSensors) {
            if (connectedSensor.getUserSensorId().getVal() != sensorId.getVal() || connectedSensor.getChannelNumber() != channelNumber) {
                continue;
            }
            String sensorKey = sensorId.getVal() + "#" + connectedSensor.getChannelNumber() + "#" + paramId + "#" + viewId;
            if (!mSelectedSensorsList.containsKey(sensorKey)) {
                connectedSensor.getSensorInfoClone(false).getMeasurement(paramId).getViewAtIndex(viewId).setColor(AppUtils.getPlotColor(indexOfSensorInConnecteddSensorsList(connectedSensor.getUserSensorId().getVal(), connectedSensor.getChannelNumber(), connectedSensor.getSubChannelNumber()), paramId));
                mSelectedSensorsList.put(sensorKey, connectedSensor);
                setRateAfterSelectedSensorChange();
                // The trigger list, port labels, rate preferences, data handler and listeners are
                // updated only when a user-interaction queue exists for the event. Without one,
                // the key is added but none of these steps run.
                ConcurrentLinkedQueue<LoggerEventHandler.Listener> listeners = getUserInteractionListenerForEvent(LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED);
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
            // Only the first connected sensor matching id and channel is considered.
            break;
        }
        // Compares the new allowed-rate list with the previous one by its first and last entries.
        // When both bounds match, the stored rate is kept and the list is replaced.
        List<String> rates = AppUtils.eliminateRates();
        if (rates.size() > 0) {
            // nothing to change when the available rate range is the same as before
            if (this.eliminateRates != null && EnumExperimentRate.fromValue(rates.get(0)).ordinal() == EnumExperimentRate.fromValue(this.eliminateRates.get(0)).ordinal()
                    && EnumExperimentRate.fromValue(rates.get(rates.size() - 1)).ordinal() == EnumExperimentRate.fromValue(this.eliminateRates.get(this.eliminateRates.size() - 1)).ordinal()) {
                eliminateRates = rates;
                return true;
            }
            // When the list has fewer entries than the current rate's ordinal, the rate drops to
            // the last allowed entry; otherwise it becomes 25 per second. For example, 4 allowed
            // rates with a current ordinal of 6 gives 4 - 6 < 0, so the last allowed rate is used.
            if (rates.size() - ExperimentSharedPreferences.sharedInstance().getRate().ordinal() < 0) {
                ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.fromValue(rates.get(rates.size() - 1)));
            } else {
                ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
            }
            eliminateRates = rates;
            return true;
        }
        // Returns false only when no rate is allowed at all, whether or not a key was added.
        return false;
    }

    public void unSelectSensor(int channelNumber) {
        // Drops every key whose channel part equals channelNumber from both the selection and the
        // cache. No listener, data handler or trigger list update happens here. Removing while
        // iterating keySet is allowed on ConcurrentHashMap.
        for (String key : mSelectedSensorsList.keySet()) {
            String[] keyComponent = key.split("#");
            int channel = Integer.valueOf(keyComponent[1]);
            if (channelNumber == channel) {
                mSelectedSensorsList.remove(key);
                mSelectedSensorsListCache.remove(key);
            }
        }
    }

    //endregion

    //region ## sensor manipulation
    public void unSelectSensor(EnumSensors sensor, int channel, int measurementId, int unitId) {
        // Mirror of selectSensor. It removes the exact key and its trigger entry. When listeners
        // exist, it also updates rate preferences, reports the deselection, resets the view color
        // to Integer.MIN_VALUE (the value refreshSelectionList reads as having no color yet) and
        // notifies the listeners.
        for (ConnectedSensorParameters connectedSensor : getSDKInstance().getConnectedSensorList()) {

            if (connectedSensor.getUserSensorId().getVal() != sensor.getVal() || connectedSensor.getChannelNumber() != channel) {continue;}

            String id = sensor.getVal() + "#" + connectedSensor.getChannelNumber() + "#" + measurementId + "#" + unitId;
            if (mSelectedSensorsList.containsKey(id)) {
                mSelectedSensorsList.remove(id);
                if(connectedSensor.getSensorInfoClone(false).canTrigger()){
                    mTriggerSupportedSensorsList.remove(id);
                }
                ConcurrentLinkedQueue<Listener> listeners = getUserInteractionListenerForEvent(LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED);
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

        List<String> remainedRates = AppUtils.eliminateRates();
        if (remainedRates.size() > 0) {
            // Resets the rate when there was no previous list or either bound changed, using the
            // same ordinal rule as selectSensor. The new list is stored in either case.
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
        // Channels outside 0..19 return an empty string instead of throwing.
        if(channel < 0 || channel >= portByChannelArr.length){return "";}

        return portByChannelArr[channel];
    }

    /**
     * Rebuilds port labels from channel numbers measured relative to a start channel. The start is
     * 0 on the tablets isEinsteinTablet reports other than eEinstein1, 6 when the SDK is not
     * standalone-connected, and 5 otherwise.
     */
    public void  assignPortStrings(){
        //iterate over list
        Arrays.fill(portByChannelArr, "");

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
            // Both loops start at list position startChannel, so the first startChannel entries of
            // the connected list are not examined.
            ConnectedSensorParameters sensor = connectedSensorList.get(i);
            int channel = sensor.getChannelNumber();

            if(channel == -1){
                continue;
            }

            // Odd offsets from the start are labelled as second connectors: +1, +3, +5 and +7
            // become 1_2, 2_2, 3_2 and 4_2.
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

        // The second pass labels even offsets. It writes the split form when the next channel
        // already holds a label and the plain port otherwise. With start 6 and sensors on 6 and 7,
        // the labels are 1_1 and 1_2; a lone sensor on 8 gets 2.
        for(int i = startChannel; i < connectedSensorList.size(); i++){
            ConnectedSensorParameters sensor = connectedSensorList.get(i);
            int channel = sensor.getChannelNumber();

            if(channel == -1){
                continue;
            }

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
        // The counter is incremented before the test, so the first entry yields 0. The result is
        // -1 when no entry matches id, channel and sub-channel.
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
     * get the sensor index in the last received connected sensor list, used for plot colors;
     * before any status (the tablet's own sensors alone) the device layer's list is used
     */

    public int indexOfSensorInConnecteddSensorsList(int sensorIdVal, int sensorChannel, int subChannelNumber) {
        // The index feeds AppUtils.getPlotColor, so a sensor keeps its color for as long as its
        // position in the status list stays the same.
        int index = -1;
        CDeviceStatus status = mCommunicationBroker.lastRecievedStatus;
        for (ConnectedSensorParameters sen : status != null ? status.getConnectedSensorList() : getConnectedSensorsList()) {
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
        // Builds the full key for each entry and compares it. The id check comes first, so entries
        // of other sensors are skipped without building the string. Returns null when no key
        // matches.
        for (Map.Entry<String, ConnectedSensorParameters> selectedSensor : mSelectedSensorsList.entrySet()) {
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
        // Returns the first SDK sensor matching id value, channel and sub-channel, or null.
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

    private boolean isIgnoreDevice(EnumSensors sensorId)
    {
        // Ids that the update branch of refreshSelectionList leaves out of its reconciliation: the
        // internal heart rate, the heart-rate sensor, the built-in heat index and the internal
        // camera.
        return (sensorId == EnumSensors.DEVICE_INTERNAL_HEART_RATE || sensorId == EnumSensors.EN_HEAR_TRATE_200_BPM ||
                sensorId == EnumSensors.EN_HEAT_INDEX_BUILT_IN || sensorId == EnumSensors.DEVICE_INTERNAL_CAMERA);
    }

    /**
     * update selection list
     */
    public synchronized void refreshSelectionList()
    {
        // Reconciles the selection with the SDK's current sensor list. With a previous list
        // cached, it deselects plain sensors that disappeared and auto-selects plain sensors that
        // appeared. With no cached list, it clears the selection and selects every plain sensor.
        // Both paths then rebuild the stored keys and the trigger list, recompute rates and store
        // the current list as the next baseline.
        ArrayList<ConnectedSensorParameters> currentSensorsList = getSDKInstance().getConnectedSensorList();
        // check if this is the first update from new connection
        if(mConnectedSensorsListCache.size() != 0) {
            // Collects the keys added in this pass, so they are reported once after all additions
            // are done.
            ConcurrentHashMap<String, ConnectedSensorParameters> newSelectedItems = new ConcurrentHashMap<>();
            // remove sensors that were actually removed
            for (ConnectedSensorParameters sen : mConnectedSensorsListCache) {
                // A sensor counts as plain when its generic or its user id maps to no adapter.
                // Ignored devices and sensors where both ids map to an adapter are skipped in both
                // loops.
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

                    // A vanished sensor's keys are rebuilt from the preferred unit index for each
                    // measurement, so only keys with that unit are removed from the selection and
                    // the cache before the deselection is reported.
                    if (foundNew == false) {
                        SensorParameters originalSen = sen.getSensorInfoClone(false);
                        List measurements = originalSen.getMeasurements();
                        for(int i = 0; i < measurements.size(); i++){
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

                    // A sensor not in the previous list gets one key per measurement, each with
                    // the unit index stored in preferences.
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

                            // Keys already in the selection or the cache are left untouched.
                            if(mSelectedSensorsList.containsKey(id) || mSelectedSensorsListCache.containsKey(id) || mSelectedSensorsListCache.containsKey(id)){
                                continue;
                            }

                            // Integer.MIN_VALUE marks a view with no color yet. It receives the
                            // color for the sensor's position in the status list and this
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
                // Only keys added in this pass are reported; keys that were already selected are
                // not reported again.
                if(newSelectedItems.containsKey(id)){
                    String[] indexes = id.split("#");
                    int measurementId = Integer.parseInt(indexes[2]);
                    int unitId = Integer.parseInt(indexes[3]);
                    ConnectedSensorParameters sen = mSelectedSensorsList.get(id);
                    MiLABXDataHandler.AppData.onSensorDidSelected(sen, sen.getChannelNumber(), measurementId, unitId, true);
                }
            }

        }else{
            // Fresh connection: the selection is cleared, and the internal heart rate, the
            // internal camera and sensors whose ids both map to an adapter are skipped.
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

                    // Keys present in the selection cache are skipped here as well, so this pass
                    // does not select a cached key.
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

            // The cache is seeded with the current list. It is cleared and refilled with the same
            // list at the end of the method.
            mConnectedSensorsListCache.addAll(currentSensorsList);
        }

        //rebuild the stored selection and the trigger supported lists from the current selection
        Iterator<Map.Entry<String, ConnectedSensorParameters>> it = mSelectedSensorsList.entrySet().iterator();

        // The stored keys become exactly the current selection, which also drops stored keys of
        // sensors that are not connected now.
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

        // Rate preferences are updated from the new selection before the baseline is replaced.
        AppUtils.eliminateRatesAdnUpdatePreferenced();

        // The current list becomes the baseline for the next refresh, so a second call with an
        // unchanged list changes nothing in the selection.
        mConnectedSensorsListCache.clear();
        mConnectedSensorsListCache.addAll(currentSensorsList);
        setRateAfterSelectedSensorChange();
    }


    public void updateSensorSelectionCacheFromSelectionList()
    {
        // The default clears the cache before copying, so the cache ends up equal to the live
        // selection.
        updateSensorSelectionCacheFromSelectionList(true);
    }

    public void updateSensorSelectionCacheFromSelectionList(boolean clearCache)
    {
        // Copies every live selection entry into the static cache. With clearCache false, entries
        // are merged and keys that are no longer selected stay in the cache.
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
        // True when the key built from the sensor's id and channel with these indexes is selected
        // and its value has the same id.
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
        // This overload is synchronized on the handler, unlike the other two.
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
            // Same test as the other overloads, keyed by the id in the static sensor parameters
            // instead of a connected sensor.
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

    /**
     * Forwards the forced update only on tablets isEinsteinTablet reports.
     */
    public void forceUpdateFW(){if(isEinsteinTablet()){LabmatesHandler.getInstance().forceUpdateFW();}}

    public void sendTimingTriggerRun(){
        // Does nothing when the selection is missing or empty. Otherwise it builds a
        // timing-trigger command with one channel per selection entry, passing the channel, sensor
        // type, the constant 2048 and the sub-channel.
        if(mSelectedSensorsList == null || mSelectedSensorsList.size() == 0){
            return;
        }

        SystemUtils.GC();

        CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder timingTrigger = new CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder();
        for (Map.Entry<String, ConnectedSensorParameters> sensor : this.mSelectedSensorsList.entrySet()) {
            ConnectedSensorParameters connectedSensor = sensor.getValue();
            timingTrigger.addChannel((short)(connectedSensor.getChannelNumber()), connectedSensor.getSensorType(), 2048, connectedSensor.getSubChannelNumber());
        }

        CommandParameters_timingTrigger timingTriggerCommand = timingTrigger.createCmd();
        getSDKInstance().sendTimingTriggerRun(timingTriggerCommand);
    }



//*******************************************************************************************************
    public boolean sendRunCmd4WeatherStation() {

        // Builds a weather-station run from the model's sensor list and returns false when that
        // list is empty. Timing comes from the model's rate with a sample count of 0, and the
        // trigger mode is triggerWeatherStation.
        if (WeatherStationModel.sharedInstance().getConnectedSensors().size() == 0)
            return false;

        EnumExperimentRate rate =  WeatherStationModel.sharedInstance().mRate;

        CommandParameters_run.CommandParameters_run_builder builder =
                new CommandParameters_run.CommandParameters_run_builder(true, false);

        AppUtils.ExperimentInterval experimentInterval = AppUtils.getExperimentInterval(rate);
        int timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);

        builder.setSamplingTimeParams(AppUtils.getSamplingRateUnitByTimeInterval(experimentInterval.TimeInterval), timeUnitsInSampleRt, 0);
        builder.setTriggerParams(EnumTriggerMode.triggerWeatherStation, EnumSensors.EMPTY, 0, 0, 0f);

        ArrayList<ConnectedSensorParameters> lc = getSDKInstance().getConnectedSensorList();
        // Bookkeeping for hidden pair sensors: channels 0 to 19 start as unused, and each
        // connected user id starts mapped to channel -1.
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

            // Heat index and dew point are skipped in the first two passes, and only those two.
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
            // Adds the model's sensor with its measurement and unit as a drawn channel, then
            // records its channel and id as added.
            builder.addSensor(EnumSensors.toEnum(sensorId),
                    s.getChannelNumber(),
                    s.getSensorType(),
                    measurementId,
                    units,
                    isDrawn);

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
            int channeId = -1;
            /* Add second sensor */
            for (int sensorsPairIndex = 0; sensorsPairIndex < sensorPairs.size(); ++sensorsPairIndex) {
                pairSensorObj = sensorPairs.get(sensorsPairIndex);
                // Displayed pairs are skipped. A hidden pair is added undrawn on the channel of
                // the first connected sensor with its id, unless that channel already carries a
                // sensor or the id was already added on that channel.
                if (pairSensorObj.getIsSensorDisplayed() == true) {
                    continue;
                }

                for (ConnectedSensorParameters cs : lc) {
                    if (cs.getUserSensorId().getVal() == pairSensorObj.getSensorId()) {
                        channeId = cs.getChannelNumber();
                        break;
                    }
                }

                // channeId keeps its value from an earlier pair when no connected sensor matches.
                // A value of -1 is not a key in isSensorAdded, so the lookup returns null and
                // nothing is added.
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
            // The third pass registers virtual sensors as virtual channels with their measurement
            // and unit. Unlike the first two passes, it does not skip heat index or dew point.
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
            // A weather station that is already running reuses the SDK's last weather-station run
            // parameters.
            builder.setRunParams(getSDKInstance().getLastWSRunParams().getBuilderRunParams());
        }

        // The SDK's weather-station flag is set before sending. The last two send arguments are
        // false and true here, against false and false in sendRunCmd.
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

        // Returns true without sending anything when nothing is selected.
        if (mSelectedSensorsList == null || mSelectedSensorsList.size() == 0) {
            return true;
        }

        SystemUtils.GC();

        CommandParameters_run.CommandParameters_run_builder builder =
                new CommandParameters_run.CommandParameters_run_builder(true,
                        mIsSnapshotRun);

        // The active folder is the last folder of the active experiment. Its rate, sampling type,
        // duration and trigger settings drive the command.
        int activeFolderPosition = MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1;
        MiLABXDataFolder currentFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(activeFolderPosition);

        AppUtils.ExperimentInterval experimentInterval = AppUtils.getExperimentInterval(currentFolder.getSamplingRate());
        int timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);

        float rateInSamplesPerSecond;
        float duration = currentFolder.getDuration();
        if (currentFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
            // Time lapse sampling uses the one sample per second rate
            rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        } else {
            // Rate code in samples per second
            rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(currentFolder.getSamplingRate());
        }

        // Manual time-lapse sampling sends 0 as the sample count. Other sampling types send the
        // duration times the rate, plus one, from getNumberOfSampleForActiveFolder.
        builder.setSamplingTimeParams(AppUtils.getSamplingRateUnitByTimeInterval(experimentInterval.TimeInterval), timeUnitsInSampleRt,
                                      currentFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE ? 0 : getNumberOfSampleForActiveFolder());

        EnumSensors selectedXAxisSensorId = ExperimentSharedPreferences.sharedInstance().getXAxisSensorId();
        int selectedXAxisSensorChannel = ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel();
        int selectedXAxisSensorMeasurement = ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement();
        int selectedXAxisSensorView = ExperimentSharedPreferences.sharedInstance().getXAxisSensorView();

        // A trigger is set only when the folder has both a trigger channel and a trigger sensor.
        // Start criterion 1 means rising; any other value means falling.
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

        // As in the weather-station builder, channels 0 to 19 start as unused and each connected
        // id starts mapped to -1.
        for (int i = 0; i < 20; ++i) {
            //set the default value for each sensor channel number as false, means, no sensor has been added yet
            isSensorAdded.put(i, false);
        }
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

            String keySplit[] = key.split("#");
            int sensorId = Integer.valueOf(keySplit[0]);
            int channelNumber = Integer.valueOf(keySplit[1]);
            int measurementId = Integer.valueOf(keySplit[2]);
            int unit = Integer.valueOf(keySplit[3]);
            ArrayList<Short> units = new ArrayList<>(1);
            units.add((short) unit);

            EnumSensors sensorEnum = EnumSensors.toEnum(sensorId);
            // The entry matching the x-axis sensor, channel and measurement is inserted at
            // position 0 of the builder; all other entries are appended as drawn sensors. The view
            // index is not part of the match.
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
            // Sensors without static info are skipped in this pass and in the next one.
            if (sensorInfo == null) {
                continue;
            }

            SensorPairsParameters pairSensorObj = null;
            ArrayList<SensorPairsParameters> sensorPairs = sensorInfo.getPairs();
            int channeId = -1;
            // Sensor-level hidden pairs are added undrawn with the selected measurement and unit,
            // using the same channel and id checks as the weather-station builder.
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
            // This pass uses the pairs of the selected measurement instead of the sensor's pairs,
            // and adds them with measurement index 0.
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


            // The last pass registers each virtual selected sensor as a virtual channel with the
            // measurement and unit from its key.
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

            // Removes the first key whose sensor-id part equals the failed id and returns false.
            // The channel, measurement and view parts of the key are not compared.
            int id = sensorIdSampleFail.getVal();
            String key = null;
            for (Map.Entry c : mSelectedSensorsList.entrySet()) {
                key = (String) c.getKey();

                String keySplit[] = key.split("#");
                int snsId = Integer.valueOf(keySplit[0]);
                if (snsId == id) {
                    mSelectedSensorsList.remove(key);
                    return false;
                }
            }
        }

        // The first-packet flag is cleared here and set again by onDataPacketArrived when data
        // comes in.
        setIsFirstPacketArrived(false);

        return true;
    }


    public static int getNumberOfSampleForActiveFolder() {
        // The sample count for the last folder is duration times samples per second, truncated,
        // plus one. If rateInSamplesPerSecond returns 25 and the duration is 10, the result is
        // (int) 250 + 1 = 251. Manual sampling uses the one-per-second rate code.
        int activeFolderPosition = MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1;
        MiLABXDataFolder currentFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(activeFolderPosition);

        float duration = currentFolder.getDuration();
        float rateInSamplesPerSecond;
        if (currentFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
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
    /**
     * Starts a non-snapshot calibration run on one channel. The target is stored in fields for the
     * end handler. The rate is the 25-per-second code, and the duration is 180 seconds for CO2, 20
     * for colorimeters and 5 for other sensors. The run is flagged as a continuous calibration
     * before it is sent.
     */
    public void sendContinuousCalibration(EnumSensors sensor, int channel, int range, int measurement, int calibrationView) {

        SystemUtils.GC();
        // Clearing the snapshot flag and setting isCalibrationRun routes incoming ordinary-run
        // packets to the calibration window instead of the experiment.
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

        switch (sensor) {
            case EN_CO2_NDIR:
                experimentInterval = AppUtils.getExperimentInterval(CO2_CALIBRATION_RATE_CODE);
                timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);
                rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(CO2_CALIBRATION_RATE_CODE);

                seconds = 60 * 3; //3 minutes
                break;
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
                experimentInterval = AppUtils.getExperimentInterval(CO2_CALIBRATION_RATE_CODE);
                timeUnitsInSampleRt = AppUtils.getSamplesPerTimeUnitByTimeInterval(experimentInterval.TimeInterval);
                rateInSamplesPerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(CO2_CALIBRATION_RATE_CODE);

                seconds = 5; //default is 5 sec
                break;
        }


        //>> Build run command by ourself
        CommandParameters_run.CommandParameters_run_builder builder;
        builder = new CommandParameters_run.CommandParameters_run_builder(false, mIsSnapshotRun);
        // The sample count is seconds times rate, plus one. If the 25-per-second code returns 25,
        // CO2 gives 180 × 25 + 1 = 4501 and the default case gives 5 × 25 + 1 = 126.
        int numberOfsamples = (int)(seconds * rateInSamplesPerSecond) + 1;
        builder.setSamplingTimeParams(AppUtils.getSamplingRateUnitByTimeInterval(experimentInterval.TimeInterval), timeUnitsInSampleRt, numberOfsamples);

        // A colorimeter calibration reads all four colors on the same channel with measurement 0,
        // added in red, blue, green, orange order. The end handler assigns its stored samples back
        // to the colors in that order.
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



        // The continuous-calibration flag is set on the built run parameters before sending.
        builder.getBuilderRunParams().setContinuousCalibration(true);

        getSDKInstance().sendRunCmd(builder, false, false);
    }


	private void saveDataToCalibration(ArrayList<float[]> data, int numOfData) {
		// Appends the first channel's samples to the sliding window, dropping the oldest once the
		// window holds numberOfSamplesToSave. For colorimeters it also keeps the last sample of
		// channels 0 to 3. The count argument is the second value onDataPacketArrived receives,
		// used here as the number of samples to read.
		for (int i = 0; i < numOfData; i++) {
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
							continuousColorimeterCalibrationSamples[0] = data.get(0)[numOfData - 1];
							continuousColorimeterCalibrationSamples[1] = data.get(1)[numOfData - 1];
							continuousColorimeterCalibrationSamples[2] = data.get(2)[numOfData - 1];
							continuousColorimeterCalibrationSamples[3] = data.get(3)[numOfData - 1];
							break;
		}
	}

	private void onRunContinuousCalibrationEnd() {
		// Averages the window and applies the result. CO2 sensors send the logger an offset of 420
		// minus the average. Colorimeters set each color's reference from its last sample. Other
		// sensors report the reading value minus the average to the listener.
		isCalibrationRun = false;
		float avg = 0;
		for (Float f : continuousCalibrationSamples){
			avg += f;
		}
		continuousCalibrationSamples.clear();

		// Divides by the window size rather than by the number of samples read. onRunEnded calls
		// this method only when the window is full, so the two numbers agree.
		avg = avg / numberOfSamplesToSave;
		switch (sensorCalibration) {
			case EN_CO2_NDIR:
				case EN_CO2_NDIR_50000PPM:
					case EN_CO2_NDIR_100000PPM:
						case EN_CO2_NDIR_10000_PLUS_PPM:
							// An average of 400 gives an offset of 20. The cast truncates toward
							// zero, so 420 - 399.5 = 20.5 becomes 20.
							int offset = (int) (420 - avg); //current - set to 420
							sendOffsetCalibrationCmd(offset);
							break;
			case EN_COLORIMETER_RED:
				case EN_COLORIMETER_GREEN:
					case EN_COLORIMETER_ORANGE:
						case EN_COLORIMETER_BLUE:
							// Each reference is the last reading times 4095 divided by 100, so a
							// reading of 50 gives 2047.5. Entries 0 to 3 map to red, blue, green
							// and orange, and the listener receives 0.
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[0] * 4095 / 100, EnumSensors.EN_COLORIMETER_RED);
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[1] * 4095 / 100, EnumSensors.EN_COLORIMETER_BLUE);
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[2] * 4095 / 100, EnumSensors.EN_COLORIMETER_GREEN);
							LabmatesHandler.getInstance().setColorimeterVref(continuousColorimeterCalibrationSamples[3] * 4095 / 100, EnumSensors.EN_COLORIMETER_ORANGE);
							if (continuousCalibrationEndedListener != null) {
								continuousCalibrationEndedListener.onCalibrationOffsetReceived(0);
							}
							break;
			default:
				// The default path reports the reading value minus the average, truncated. CO2
				// results do not reach the listener.
				offset = (int) (calibrationReadingValue - avg);
				if (continuousCalibrationEndedListener != null){
					continuousCalibrationEndedListener.onCalibrationOffsetReceived(offset);
				}

		}
	}

	public void resetColorimeterCalibration() {
		// Sets all four colors to 4095, the value a reading of 100 maps to in
		// onRunContinuousCalibrationEnd.
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_RED);
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_BLUE);
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_GREEN);
		LabmatesHandler.getInstance().setColorimeterVref(4095, EnumSensors.EN_COLORIMETER_ORANGE);
	}

	public List<Integer> getMeasurementsFromSetupSensors() {
		// get sensors from workbook:
		List<MiLABXDBHandler.WorkbookSensor> workbookSensors = MiLABXWorkbookBuilder.getInstance().
				getActiveWorkbook().setups.get(0).sensors;

		// Fallback for isWorkbookMeasurementsMissing. It reads the first setup of the active
		// workbook and, for each sensor whose id value is not 0, takes the id of that sensor's
		// first measurement.
		List<Integer> workbookMeasurements = new ArrayList<>();
		for (MiLABXDBHandler.WorkbookSensor sensor : workbookSensors) {
			if (EnumSensors.toEnum(sensor.sensor_id).getVal() != 0) { // ignore "NONE"
				int userMeasurementId = getSensorParameters(EnumSensors.toEnum(sensor.sensor_id)).getMeasurement(0).getMeasurementId();
				workbookMeasurements.add(userMeasurementId);
			}
		}

		return workbookMeasurements;
	}

	public boolean isWorkbookMeasurementsMissing() {
		// get workbook user measurements:
		List<MiLABXDBHandler.WorkbookSetup> setups = MiLABXWorkbookBuilder.getInstance().
				getActiveWorkbook().setups;

		// Gets the required measurement ids from the first workbook setup, or derives them from
		// its sensors when the list is empty. Returns false when nothing is required, and true at
		// the first required id that no selected sensor provides.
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

			// Every measurement of a selected sensor counts, not only the selected ones.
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

	public boolean updateSelectedSensorsFromWorkbook(ContextWrapper mContext){

		// get workbook setups:
		List<MiLABXDBHandler.WorkbookSetup> setups = MiLABXWorkbookBuilder.getInstance().
				getActiveWorkbook().setups;

		// Replaces the selection with one key per workbook sensor, each on the first connected
		// sensor whose key is still free, then copies the result into the cache. Returns true only
		// when every workbook sensor got a channel.
		MiLABXDBHandler.WorkbookSetup setup1 = setups.get(0);
		boolean isUpdateSuccess = false;
		clearSelectionSensorList();
		List<MiLABXDBHandler.WorkbookSensor> workbookSensors = setup1.sensors;
		// With no workbook sensors, the selection stays cleared, the cache is not touched and the
		// method returns false.
		if(workbookSensors != null && workbookSensors.size() >= 1) {

			// stays true only if every workbook sensor got a channel
			boolean allSensorsSelected = true;
			for (Iterator<MiLABXDBHandler.WorkbookSensor> iterator = workbookSensors.iterator(); iterator.hasNext(); ) {

				MiLABXDBHandler.WorkbookSensor workbookSensor = iterator.next();

				boolean isSensorSelected = false;
				// getConnectedSensorsForSensor also matches sensors through their group list, so a
				// connected sensor can serve a workbook id it lists in its groups.
				ArrayList<ConnectedSensorParameters> connectedSensors = getConnectedSensorsForSensor(workbookSensor.sensor_id);
				if (connectedSensors.isEmpty()) {

					// prevents incomplete copy from database.
					allSensorsSelected = false;
					// Stops at the first workbook sensor with no connected match. Entries already
					// added stay selected, and the cache is still updated.
					break;
				}
				Iterator it = connectedSensors.iterator();
				while (it.hasNext()) {
					ConnectedSensorParameters currentSensor = (ConnectedSensorParameters) it.next();
					int unitTypeEnum = 0;
					try {
						// If the preference lookup fails, unit index 0 is used.
						unitTypeEnum = MiLABXSharedPreferences.measurementUnitIndex(mContext, currentSensor.getUserSensorId(),
								workbookSensor.measurement_id);
					} catch (Exception e) {
						// keep the default unit index
					}
					String mapKey = "" + currentSensor.getUserSensorId().getVal() + "#" + currentSensor.getChannelNumber() + "#"
							+ workbookSensor.measurement_id + "#" + unitTypeEnum;

					// mapKey format = sensorId + "#" + channel + "#" + measurementId + "#" + unitIndex
					if (getSelectedSensorsList().containsKey(mapKey)) {
						// A key that is already taken is skipped, so two workbook sensors with the
						// same sensor and measurement end up on different channels.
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

		// Localizes the catalogue name through the app's resources, which requires setContext to
		// have run.
		String sensorName = CSensorsInfo.getInstance().getSensorName(id, unit);

		return AppUtils.localizeString(mContext.getPackageName(),mContext, sensorName);
	}

	public String getSensorNameById(int id){

		String sensorName = CSensorsInfo.getInstance().getSensorName(id);
		return AppUtils.localizeString(mContext.getPackageName(),mContext, sensorName);
	}

	// UI and Calibration Methods:
	public ArrayList<ConnectedSensorParameters> getConnectedSensorsForSensor(int id) {
		// A sensor without a group list matches on its user id. A sensor with a group list matches
		// when the list contains id, and it is added once for each matching group entry.
		ArrayList<ConnectedSensorParameters> connectedSensors = new ArrayList<>();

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
								// sensorId is an Integer compared with an int, so it is unboxed
								// and compared by value.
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
		// Uses the channel, range, measurement and view stored by the last
		// sendContinuousCalibration, so it gives the intended target only after such a call. CO2
		// calibration end reaches it this way.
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

	public boolean sendSnapshotCmd4WeatherStation() {

		// Takes a one-sample snapshot of the weather-station sensors at the once-per-second code
		// with no trigger. Heat index and dew point are skipped, the hidden pair sensors are
		// added, and the command code is switched to snapshot. Returns false when the model has no
		// sensors.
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
		// Samples per time unit for the once-per-second interval, passed as the second timing
		// parameter.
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
		for (int i = 0; i < 20; i++){
			addedChannels.put(i, false);
		}
		for (int i = 0; i < connectedSensors.size(); i++){
			addedBuildInSensors.put(connectedSensors.get(i).getUserSensorId(), -1);
		}

		List<WeatherStationSensorModel> sensorModels = model.getConnectedSensors();
		for (WeatherStationSensorModel sensorModel : sensorModels){

			//Cycle for raw sensors only.
			ConnectedSensorParameters currentSensor = sensorModel.mSensor;
			if (currentSensor.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN ||
					currentSensor.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN){
				continue;
			}

			//Get all needed variables from currentSensor needed for "addSensor()" method.
			int sensorId = currentSensor.getUserSensorId().getVal();
			int channel = currentSensor.getChannelNumber();
			EnumSensorType sensorType = currentSensor.getSensorType();
			ArrayList<Short> rangeIndexes = new ArrayList<>();

			int measurementId = sensorModel.mMeasurement;
			rangeIndexes.add((short) sensorModel.mUnit);

			runCmdChainBuilder.addSensor(EnumSensors.toEnum(sensorId), channel, sensorType, measurementId, rangeIndexes);
			addedChannels.put(currentSensor.getChannelNumber(), true);
			addedBuildInSensors.put(currentSensor.getUserSensorId(), currentSensor.getChannelNumber());
		}

		for (WeatherStationSensorModel sensorModel : sensorModels){
			ConnectedSensorParameters currentSensor = sensorModel.mSensor;
			if (currentSensor.getUserSensorId() == EnumSensors.EN_HEAT_INDEX_BUILT_IN ||
					currentSensor.getUserSensorId() == EnumSensors.EN_DEW_POINT_BUILT_IN){
				continue;
			}

			//Get all needed variables from currentSensor needed for "addSensor()" method.
			int sensorId = currentSensor.getUserSensorId().getVal();
			int channel = currentSensor.getChannelNumber();
			EnumSensorType sensorType = currentSensor.getSensorType();
			ArrayList<Short> rangeIndexes = new ArrayList<>();

			int measurementId = sensorModel.mMeasurement;
			int unit = sensorModel.mUnit;
			rangeIndexes.add((short) unit);
			// pairedChannel stays -1 when no connected sensor matches the pair. Channel -1 was never put in
			// addedChannels, so get returns null, the FALSE test fails and nothing is added.
			int pairedChannel = -1;

			// add the hidden paired sensors on their own channels
			for (SensorPairsParameters p : LabmatesHandler.getSensorInfo(currentSensor.getUserSensorId()).getPairs()) {
				if (!p.getIsSensorDisplayed()) {
					for (ConnectedSensorParameters pairedSensor : connectedSensors) {
						if (pairedSensor.getUserSensorId().getVal() == p.getSensorId()) {
							pairedChannel = pairedSensor.getChannelNumber();
							break;
						}
					}
					// The comparison uses == against Boolean.FALSE. This holds because put(i,
					// false) boxes to the shared Boolean.FALSE constant.
					if (addedChannels.get(pairedChannel) == Boolean.FALSE
							&& !Integer.valueOf(pairedChannel).equals(addedBuildInSensors.get(EnumSensors.toEnum(p.getSensorId())))) {
						runCmdChainBuilder.addSensor(EnumSensors.toEnum(p.getSensorId()), pairedChannel, sensorType, measurementId, rangeIndexes);
					}
					addedChannels.put(pairedChannel, true);
					addedBuildInSensors.put(EnumSensors.toEnum(p.getSensorId()), pairedChannel);
				}
			}
		}
		// The command code is switched to snapshot after the run parameters are built.
		runCmdChainBuilder.updateCommandCode(EnumCommandCodes.COMMAND_CODE_SNAPSHOT);
		getSDKInstance().sendRunCmd(runCmdChainBuilder, true, true);
		return true;
	}


    public ConnectedSensorParameters connectedSensorById(EnumSensors id, int channelNumber, int subChannelNumber) {
        // Returns the first SDK sensor with this id, channel and sub-channel, or null.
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

    public boolean isDtForceSensors(EnumSensors sensorId) {
        // Loads the sorted force list on the first call.
        return sensorId == EnumSensors.EN_DT_FORCE_ADAPTER || getDtForceSensors().contains(sensorId);
    }

    public boolean isDtIseSensors(EnumSensors sensorId) {
        // Covers the two multi-range ISE ids, the 5V ISE adapter and both ISE adapter lists, read
        // directly from LabmatesHandler rather than from the sorted fields.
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

    public ArrayList<EnumSensors> get8VSensorsSensors(){
        // The first call takes the SDK list and sorts it in place by localized name, ignoring
        // case; later calls return that list. Each comparison resolves both names through
        // resources, and the sort needs setContext to have run.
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

    public ArrayList<EnumSensors> get5VSensorsSensors(){
        // Same lazy load and sort as the 8V list, for the 5V generic adapter.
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

    public ArrayList<EnumSensors> getDtForceSensors() {
        // Same lazy load and localized-name sort, for the force adapter list.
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

    public ArrayList<EnumSensors> getDtIseSensors() {
        // Same lazy load and localized-name sort, for the ISE adapter list.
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

    public ArrayList<EnumSensors> getDtMagneticSensors() {
        // Same lazy load and localized-name sort, for the magnetic adapter list.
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

    public ArrayList<EnumSensors> getISESensorsList() {
        // Same lazy load and localized-name sort, for the general ISE list.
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

    public boolean handleNewSensorSelection(int channelNumber, EnumSensors selectedSensor, EnumSensors oldSensor, EnumSensors newSensor) {
        // For the multi-range ISE ids, a range command is sent only when the old and new sensors'
        // range indexes differ, and the view is kept. Every other selected sensor gets a range
        // command and needs its view replaced. The return value tells the caller whether to
        // replace the view.
        boolean needViewReplacing = true;

        SensorParameters oldSensorParameters = LabmatesHandler.getSensorInfo(oldSensor);
        SensorParameters newSensorParameters = LabmatesHandler.getSensorInfo(newSensor);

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

    public boolean isConnectedToInternalLogger()
    {
        // True for the four listed tablet types when the link is USB with the internal USB type.
        return (getTabletType() == EnumDeviceType.eEinstein1
                || getTabletType() == EnumDeviceType.eEinstein_2
                || getTabletType() == EnumDeviceType.eEinstein_T_3
                || getTabletType() == EnumDeviceType.eEinstein_T_3_Pro
        )
                && getConnectionType() == EnumConnectionType.eConnectedWithUsb
                && getUSBConnectionType() == EnumUSBConnectionType.en_usbInternalType;
    }

    public boolean isConnectedExternalUSBLogger()
    {
        // Compares only the USB type, without checking the tablet type.
        return getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType;
    }

    public void registerContinuousCalibrationListener(onContinuousCalibrationEndedListener continuousCalibrationEndedListener) {
        // A single slot, so registering a second listener replaces the first.
        this.continuousCalibrationEndedListener = continuousCalibrationEndedListener;
    }

    public void unregisterContinuousCalibrationListener(onContinuousCalibrationEndedListener continuousCalibrationEndedListener) {
        // Clears the slot whatever listener is passed.
        this.continuousCalibrationEndedListener = null;
    }

    public void registerUserInteractionListener(Listener delegate, LoggerUserEvent[] events) {

        // Adds the delegate once per event name and creates the queue on first use. A null
        // delegate, null events or an empty array is ignored, and the contains check keeps the
        // delegate from appearing twice in one queue.
        if (delegate != null && events != null && events.length != 0) {
            for (int i = 0; i < events.length; i++) {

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

    private ConcurrentLinkedQueue<Listener> getUserInteractionListenerForEvent(LoggerUserEvent event) {
        // Returns null when nothing was ever registered for the event; selectSensor and
        // unSelectSensor check for that.
        return mUserInteractionListeners.get(event.toString());
    }

    public void registerCommunicationListener(Listener delegate, LoggerEvent[] events) {

        // Same registration rules as the user-interaction listeners, on the concurrent
        // communication map.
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

    public ConcurrentLinkedQueue<Listener> getCommunicationListenersForEvent(LoggerEvent event) {
        // Returns null when nothing was ever registered for the event; most dispatchers test for
        // null before iterating.
        return mCommunicationListeners.get(event.toString());
    }

    public void registerConnectionListener(Listener delegate, ConnectionEvent[] events) {

        // Same registration rules, on the connection listener map.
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

    private ConcurrentLinkedQueue<Listener> getConnectionListenersForEvent(ConnectionEvent event) {
        // Connection queues are looked up by the enum's string value.
        return connectionListeners.get(event.toString());
    }

    public void sendSnapshotCmd(ConnectedSensorParameters params, SensorParameters sensorParameters, int subChannelNumber, int currentRangeIndex) {

        // Sends a short run for one sensor. A preferred interval is chosen by sensor kind, and the
        // sensor's minimum-rate interval is used when the preferred one is not shorter. The sensor
        // is added, followed by its hidden pair sensors. A null parameter object sends nothing.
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
            float sensorMinimumRateTime = AppUtils.getExperimentInterval(sensorParameters.getMinRate()).TimeInterval;
            float selectedRateTime = interval.TimeInterval;
            AppUtils.ExperimentInterval selectedInterval;

            EnumSamplingRateUnit selectedSamplingRate;
            int selectedSamplesPerTime;
            // The preferred interval is used only when its TimeInterval is below the TimeInterval
            // for the sensor's minimum rate.
            if (selectedRateTime < sensorMinimumRateTime) {
                selectedInterval = interval;
            } else {
                selectedInterval = AppUtils.getExperimentInterval(sensorParameters.getMinRate());
            }

            selectedSamplingRate = AppUtils.getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(selectedInterval.DefaultUnit);
            selectedSamplesPerTime = AppUtils.getSamplesPerTimeUnitByTimeInterval(selectedInterval.TimeInterval);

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
            // The sample count is 120 times the rate for colorimeters and 2 times the rate
            // otherwise, using the preferred recording rate even when the interval fell back. If
            // the once-per-second code returns 1, the count is 2.
            builder.setSamplingTimeParams(selectedSamplingRate, selectedSamplesPerTime, (int) ((getIsColorimeter(sensorParameters.getSensorID()) ? 120 : 2) * rateValue));

            ArrayList<Short> list = new ArrayList<>(1);
            list.add((short) currentRangeIndex);
            // subChannelNumber is passed in addSensor's measurement position.
            // getFirstSampleForVirtualSensor passes a measurement index there.
            builder.addSensor(sensorParameters.getSensorID(), params.getChannelNumber(), params.getSensorType(), subChannelNumber, list);

            ArrayList<ConnectedSensorParameters> connectedList = getSDKInstance().getConnectedSensorList();

            Map<Integer, Boolean> connectedChannelIds = new HashMap<>();
            Map<EnumSensors, Integer> connectedSensorIds = new HashMap<>();

            for (int i = 0; i < 20; i++) {
                connectedChannelIds.put(i, false);
            }

            for (int i = 0; i < connectedList.size(); i++) {
                connectedSensorIds.put(connectedList.get(i).getUserSensorId(), -1);
            }

            // The pair channel keeps its last found value across pairs
            int pairChannel = -1;
            SensorParameters info = LabmatesHandler.getSensorInfo(sensorParameters.getSensorID());
            for (SensorPairsParameters pair : info.getPairs()) {
                if (!pair.getIsSensorDisplayed()) {

                    // The sensor type stays unknown when no connected sensor carries the pair id.
                    EnumSensorType sensorType = EnumSensorType.unknown;
                    for (ConnectedSensorParameters connectedSensor : connectedList) {
                        if (connectedSensor.getUserSensorId().getVal() == pair.getSensorId()) {
                            pairChannel = connectedSensor.getChannelNumber();
                            sensorType = connectedSensor.getSensorType();
                            break;
                        }
                    }

                    if (Boolean.FALSE.equals(connectedChannelIds.get(pairChannel)) && !Integer.valueOf(pairChannel).equals(connectedSensorIds.get(EnumSensors.toEnum(pair.getSensorId())))) {
                        builder.addSensor(EnumSensors.toEnum(pair.getSensorId()), pairChannel, sensorType, subChannelNumber, list);
                    }
                    connectedChannelIds.put(pairChannel, true);
                    connectedSensorIds.put(EnumSensors.toEnum(pair.getSensorId()), pairChannel);

                }
            }

            // Sets the snapshot flag, which sendRunCmd passes to its builder until onRunEnded or
            // onStopAck clears it.
            mIsSnapshotRun = true;

            // Colorimeters keep the run command code, so they get a sampling run of 120 times the
            // rate instead of a snapshot command.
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

    public EnumConnectionType getConnectionType() {
        // While the SDK reports no connection, the last requested type is returned. Because that
        // field starts as USB and is set only by the connectTo... methods, the result is
        // eConnectedWithNone only when there is no SDK instance.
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



    /**
     * The enumeration that holds the events
     * that this class handles.
     */
    public enum ConnectionEvent {
        /**
         * String values are the keys into connectionListeners that the registration methods and
         * the ConnectionBroker dispatchers use.
         */
        CONNECTION_INIT_EVENT("CONNECTION_INIT_EVENT"),
        CONNECTION_BLE_DEVICE_DISCOVERED_EVENT("CONNECTION_BLE_DEVICE_DISCOVERED_EVENT"),
        CONNECTION_BLE_DEVICE_CONNECTED_EVENT("CONNECTION_BLE_DEVICE_CONNECTED_EVENT"),
        CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT("CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT"),
        CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT("CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT"),
        CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT("CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT"),
        CONNECTION_CONNECTION_INIT_FAILD_EVENT("CONNECTION_CONNECTION_INIT_FAILD_EVENT"),
        CONNECTION_DEVICE_DFU_EVENT("CONNECTION_DEVICE_DFU_EVENT"),
        CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT("CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT("CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT("CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_END_EVENT("CONNECTION_FIRMWARE_UPDATE_END_EVENT"),
        CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT("CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT"),
        CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT("CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT"),
        CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT("CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT"),
        CONNECTION_BOOTLOADER_UPDATE_END_EVENT("CONNECTION_BOOTLOADER_UPDATE_END_EVENT"),
        CONNECTION_LOGGER_DISCONNECTED("CONNECTION_LOGGER_DISCONNECTED")

        ;

        private final String value;

        private ConnectionEvent(String s) {
            value = s;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * @return EnumUSBConnectionType - type of USB type
     */
    public EnumUSBConnectionType getUSBConnectionType() {
        LabmatesHandler sdkInstance = getSDKInstance();
        // Reports no connection type when there is no SDK instance.
        if (sdkInstance == null) {
            return EnumUSBConnectionType.en_usbNoConnectType;
        }

        return sdkInstance.getUSBConnectionType();
    }

    /**
     * connectToUsb - connect to the USB
     */
    public void connectToUsb() {
        // The default USB connect passes true for the sound flag.
        connectToUsb(true);
    }

    /**
     * connect to the USB
     *
     * @param withSound - flag forwarded to the SDK USB connection call
     */
    public void connectToUsb(boolean withSound) {
        // Before connecting, clears the logger-reset flag and the last connection name,
        // invalidates the weather-station model and records USB as the requested type. The
        // callbacks then treat the link as a new connection.
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }

        LabmatesHandler.gLoggerWasReseted = false;

        // If the name is still empty when a status arrives, onStatusArrived only stores the new
        // name and returns before notifying listeners.
        mConnectionBroker.mLastConnectionName = "";

        WeatherStationModel.sharedInstance().invalidate();

        lastRequestedConnectionType = EnumConnectionType.eConnectedWithUsb;

        sdkInstance.connectToLabMateUSB(withSound);
    }

    /**
     * connectToBluetoothDevice - connection to defined bluetooth device
     *
     * @param deviceName - device name
     */
    public void connectToBluetoothDevice(String deviceName) {
        // Same preparation as the USB connect, except that the weather-station model is not
        // invalidated.
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }

        LabmatesHandler.gLoggerWasReseted = false;

        mConnectionBroker.mLastConnectionName = "";

        lastRequestedConnectionType = EnumConnectionType.eConnectedWithBlueTooth;

        sdkInstance.connectToBluetoothDevice(deviceName);
    }

    /**
     * connectToBleDevice - connection to BLE bluetooth device
     *
     * @param deviceName - device name
     */
    public void connectToBleDevice(String deviceName) {
        LabmatesHandler sdkInstance = getSDKInstance();
        if (sdkInstance == null) {
            return;
        }

        // Keeps gLoggerWasReseted as it is and invalidates the model only when no logger reset is
        // pending, so a reconnect after a reset keeps the weather-station state.
        mConnectionBroker.mLastConnectionName = "";

        if (!LabmatesHandler.gLoggerWasReseted) {
            WeatherStationModel.sharedInstance().invalidate();
        }

        lastRequestedConnectionType = EnumConnectionType.eConnectedWithBle;

        sdkInstance.connectToBleDevice(deviceName);
    }

    /**
     * isSensorWorkWithInternalCamera - indicates if sensor is working with internal camera
     *
     * @param sensor - EnumSensors - type of sensor
     * @return boolean - true if sensor working with internal camera
     */
    public boolean isSensorWorkWithInternalCamera(EnumSensors sensor) {
        // False for internal sound, microphone and heart rate; true for every other id.
        return (sensor == EnumSensors.DEVICE_INTERNAL_SOUND || sensor == EnumSensors.DEVICE_INTERNAL_MICROPHONE ||
                sensor == EnumSensors.DEVICE_INTERNAL_HEART_RATE) ? false : true;
    }

    /**
     * getIsColorimeter - indicates if sensor is colorimeter sensor
     *
     * @param sensor - EnumSensors - type of sensor
     * @return boolean - true if sensor is colorimeter sensor
     */
    public boolean getIsColorimeter(EnumSensors sensor) {
        return (sensor == EnumSensors.EN_COLORIMETER_GREEN ||
                sensor == EnumSensors.EN_COLORIMETER_RED ||
                sensor == EnumSensors.EN_COLORIMETER_BLUE ||
                sensor == EnumSensors.EN_COLORIMETER_ORANGE);
    }

    /**
     * @return ArrayList<Integer> - loaded experiment FFT branches
     */
    public ArrayList<Integer> getLoadedExpFftBranches() {
        return loadedExpFftBranches;
    }

    /**
     * clearLoadedExpFftBranches - clean the values of loaded experiment FFT branches
     */
    public void clearLoadedExpFftBranches() {
        loadedExpFftBranches.clear();
    }

    /**
     * @param fftBranches - loadedExpFftBranches loaded experiment FFT branches
     */
    public void setLoadedExpFftBranches(ArrayList<Integer> fftBranches) {
        loadedExpFftBranches = fftBranches;
    }

    /**
     * updateLoggerWithHeader - update logger with header data
     *
     * @param header - header information
     */
    public void updateLoggerWithHeader(ExperimentDownloadHeader header) {

    }

    /**
     * @return boolean - true if the first packet arrived
     */
    public boolean getIsFirstPacketArrived() {
        return isFirstPacketArrived;
    }

    /**
     * @param isArrived - boolean true if first packet arrived
     */
    public void setIsFirstPacketArrived(boolean isArrived) {
        isFirstPacketArrived = isArrived;
    }

    /**
     * Dispatched by onBatteryStatusArrived, which casts each registered listener without a type
     * check, so listeners for LOGGER_BATTERY_STATUS_ARRIVED_EVENT must implement this interface.
     */
    public interface onBatteryStatusArrived_Listener extends Listener {
        void onBatteryStatusArrived(DeviceBattery deviceBattery);
    }


    /**
     * Dispatched by onCalibrationProgressUpdate, which casts without a type check, so listeners
     * for its event must implement this interface.
     */
    public interface onCalibrationProgressUpdate_Listener extends Listener {
        void onCalibrationProgressUpdate(float percentage);
    }

    public interface onJumpFromBootToAppAck_Listener extends Listener {
        void onJumpFromBootToAppAck();
    }

    /**
     * Dispatched with the sensor, the per-second value and the result the SDK reports. Listeners
     * of other types in the same queue are skipped.
     */
    public interface onSensorDataReady_Listener extends Listener {
        void onSensorDataReady(EnumSensors sensor, int numerOfValues, EnumSensorResult decodedSensorValues);
    }

    /**
     * Dispatched by debugNotificationSignal with an unchecked cast, so listeners for its event
     * must implement this interface.
     */
    public interface onDebugNotificationSignal_Listener extends Listener {
        void debugNotificationSignal(Object sender);
    }

    /**
     * Called after calibration handling and before the running or snapshot flags are cleared, so
     * listeners still see the run as active.
     */
    public interface onRunEnded_Listener extends Listener {
        void onRunEnded();
    }

    public interface onRunStarted_Listener extends Listener {
        void onRunStarted();
    }

    public interface onExperimentTransferEnded_Listener extends Listener {
        void onExperimentTransferEnded();
    }

    public interface onTimingPacketArrived_Listener extends Listener {
        void onTimingPacketArrived(CTimingInfo sender);
    }

    public interface onTimingRunAcked_Listener extends Listener {
        void onTimingRunAcked();
    }

    public interface onDfuModeConnected_Listener extends Listener {
        void onDfuModeConnected(UsbDeviceConnection conn);
    }

    public interface onStopAck_Listener extends Listener {
        void onStopAck();
    }

    public interface onTestLoggerIIEnded_Listener extends Listener {
        void onTestLoggerIIEnded(TestLoggerIIResult status);
    }

    public interface onBootUpdateStarted_Listener extends Listener {
        void onBootUpdateStarted(int updateId);
    }

    public interface onBootUpdateProgress_Listener extends Listener {
        void onBootUpdateProgress(int statusId);
    }

    public interface onBootUpdateFinished_Listener extends Listener {
        void onBootUpdateFinished(boolean success);
    }


    public interface onFirmwareUpdateStarted_Listener extends Listener {
        void onFirmwareUpdateStarted(int updateId);
    }

    public interface onFirmwareUpdateProgress_Listener extends Listener {
        void onFirmwareUpdateProgress(int statusId);
    }

    public interface onFirmwareUpdateFinished_Listener extends Listener {
        void onFirmwareUpdateFinished(boolean success);
    }


    public interface onFirmwareUpdateError_Listener extends Listener {
        void onFirmwareUpdateError(boolean unknownError);
    }

    public interface onOfflineRunStarted_Listener extends Listener {
        void onOfflineRunStarted();
    }

    public interface onOfflineRunEnded_Listener extends Listener {
        void onOfflineRunEnded();
    }

    public interface onHandShakeArrived_Listener extends Listener {
        void onHandShakeArrived(CDeviceHandShake cDeviceHandShake);
    }

    public interface onDownloadHeaderArrived_Listener extends Listener {
        void onDownloadHeaderArrived(ExperimentDownloadHeader downloadHeader);
    }

    public interface onSetSensorRangeArrived_Listener extends Listener {
        void onSetSensorRangeArrived();
    }

    public interface onStatusArrived_Listener extends Listener {
        void onStatusArrived(CDeviceStatus cDeviceStatus);
    }

    public interface onDataPacketArrived_Listener extends Listener {
        /**
         * Receives the per-channel sample arrays and the count the SDK passed, after
         * onDataPacketArrived has decided whether to store them.
         */
        void onDataPacketArrived(ArrayList<float[]> configuredSensorsSamples,
                                 int numberOfFractionDigits);
    }

    public interface onShuttingDown_Listener extends Listener {
        void onShuttingDown();
    }

    /**
     * Dispatched by onGoodByeSent with an unchecked cast, so listeners for
     * LOGGER_GOODBEY_SENT_EVENT must implement this interface.
     */
    public interface onGoodByeSent_Listener extends Listener {
        void onGoodByeSent();
    }

    public interface onInternalSensorsInitialized_Listener extends Listener {
        void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> connectedInternalSensors);
    }

    public interface onSetFactoryCalibration_Listener extends Listener {
        void onSetCalibrationAck();
    }

    public interface onComFailed_Listener extends Listener {
        void onComFailed(EnumCommFailedReason reason);
    }

    public interface onDfuModeAcked_Listener extends Listener {
        void onEnterDfuModeAcked();
    }

    /**
     * The mate-button dispatchers cast without a type check, so listeners for the pressed and
     * released events must implement the matching interface.
     */
    public interface onMateButtonPressed_Listener extends Listener {
        void onMateButtonPressed();
    }

    public interface onMateButtonReleased_Listener extends Listener {
        void onMateButtonReleased();
    }

    public interface onBootloaderUpgradeStarted_Listener extends Listener {
        void ConnectionEvents_bootloaderUpgradeStarted(int size);
    }

    public interface onBootloaderUpgradeProgress_Listener extends Listener {
        void ConnectionEvents_bootloaderUpgradeProgress(int progress);
    }

    public interface onBootloaderUpgradeEnded_Listener extends Listener {
        void ConnectionEvents_bootloaderUpgradeEnded(boolean b);
    }

    public interface onFirmwareUpgradeStarted_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeStarted(int size);
    }

    public interface onFirmwareUpgradeProgress_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeProgress(int progress);
    }

    public interface onFirmwareUpgradeError_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeError(boolean b);
    }

    public interface onFirmwareUpgradeEnded_Listener extends Listener {
        void ConnectionEvents_firmwareUpgradeEnded(boolean b);
    }

    public interface onPlugChargerForFwUpdate_Listener extends Listener {
        void ConnectionEvents_plugChargerForFwUpdate();
    }

    /**
     * Called after the stored connection name is refreshed and the sensor baseline is cleared.
     */
    public interface onConnectionInitOk_Listener extends Listener {
        void ConnectionEvents_ConnectionInitOk(CDeviceStatus status);
    }

    public interface onConnectionInitFailed_Listener extends Listener {
        void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason);
    }

    public interface onDeviceOnDfuMode_Listener extends Listener {
        void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection deviceConnection);
    }

    /**
     * Receives the SDK's disconnect task id after the selection has been restored from the cache.
     */
    public interface onLoggerDisconnected_Listener extends Listener {
        void ConnectionEvents_onLoggerDisconnected(int reason);
    }

    /**
     * These are the public event types that this
     * class produces.
     */
    public enum LoggerEvent {
        /**
         * Values are the keys into mCommunicationListeners that the CommunicationBroker
         * dispatchers look up.
         */
        LOGGER_HANDSHAKE_ARRIVED_EVENT("LOGGER_HANDSHAKE_ARRIVED_EVENT"),
        LOGGER_EXPERIMENT_TRANSFER_ENDED_EVENT("LOGGER_EXPERIMENT_TRANSFER_ENDED_EVENT"),
        LOGGER_DATAPACKET_ARRIVED_EVENT("LOGGER_DATAPACKET_ARRIVED_EVENT"),
        LOGGER_STATUS_ARRIVED_EVENT("LOGGER_STATUS_ARRIVED_EVENT"),
        LOGGER_INTERNAL_SENSORS_INITIALIZED_EVENT("LOGGER_INTERNAL_SENSORS_INITIALIZED_EVENT"),
        LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT("LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT"),
        LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT("LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT"),
        LOGGER_DOWNLOAD_ENDED_EVENT("LOGGER_DOWNLOAD_ENDED_EVENT"),
        LOGGER_SHUTTING_DOWN_EVENT("LOGGER_SHUTTING_DOWN_EVENT"),
        LOGGER_RUN_STARTED_EVENT("LOGGER_RUN_STARTED_EVENT"),
        LOGGER_RUN_ENDED_EVENT("LOGGER_RUN_ENDED_EVENT"),
        LOGGER_OFFLINE_RUN_STARTED_EVENT("LOGGER_OFFLINE_RUN_STARTED_EVENT"),
        LOGGER_OFFLINE_RUN_ENDED_EVENT("LOGGER_OFFLINE_RUN_ENDED_EVENT"),
        LOGGER_COM_FAILED_EVENT("LOGGER_COM_FAILED_EVENT"),
        LOGGER_STOP_ACK_EVENT("LOGGER_STOP_ACK_EVENT"),
        LOGGER_GOODBEY_SENT_EVENT("LOGGER_GOODBEY_SENT_EVENT"),
        LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT("LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT"),
        LOGGER_FIRMWARE_UPDATE_STARTED_EVENT("LOGGER_FIRMWARE_UPDATE_STARTED_EVENT"),
        LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT("LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT"),
        LOGGER_FIRMWARE_UPDATE_ERROR_EVENT("LOGGER_FIRMWARE_UPDATE_ERROR_EVENT"),
        LOGGER_BOOT_UPDATE_STARTED_EVENT("LOGGER_BOOT_UPDATE_STARTED_EVENT"),
        LOGGER_BOOT_UPDATE_PROGRESS_EVENT("LOGGER_BOOT_UPDATE_PROGRESS_EVENT"),
        LOGGER_BOOT_UPDATE_FINISHED_EVENT("LOGGER_BOOT_UPDATE_FINISHED_EVENT"),
        LOGGER_ENTER_DFU_MODE_ACKED_EVENT("LOGGER_ENTER_DFU_MODE_ACKED_EVENT"),
        LOGGER_JUMP_FROM_BOOT_TO_APP_ACK_EVENT("LOGGER_JUMP_FROM_BOOT_TO_APP_ACK_EVENT"),
        LOGGER_TIMING_PACKET_ARRIVED_EVENT("LOGGER_TIMING_PACKET_ARRIVED_EVENT"),
        LOGGER_TIMING_RUN_ARRIVED_EVENT("LOGGER_TIMING_RUN_ARRIVED_EVENT"),
        LOGGER_DFU_MODE_CONNECTED_EVENT("LOGGER_DFU_MODE_CONNECTED_EVENT"),
        LOGGER_MATE_BUTTON_PRESSED_EVENT("LOGGER_MATE_BUTTON_PRESSED_EVENT"),
        LOGGER_MATE_BUTTON_RELEASED_EVENT("LOGGER_MATE_BUTTON_RELEASED_EVENT"),
        LOGGER_TEST_LOGGER_IIENDED_EVENT("LOGGER_TEST_LOGGER_IIENDED_EVENT"),
        LOGGER_SENSOR_DATA_READY_EVENT("LOGGER_SENSOR_DATA_READY_EVENT"),
        LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT("LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT"),

        LOGGER_SET_CALIBRATION_ACK_EVENT("LOGGER_SET_CALIBRATION_ACK_EVENT"),
        LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT("LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT"),

        LOGGER_BATTERY_STATUS_ARRIVED_EVENT("LOGGER_BATTERY_STATUS_ARRIVED_EVENT")
        ;

        private final String value;

        private LoggerEvent(String s) {
            value = s;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }


    /**
     * Receives the SDK's connection callbacks. The methods are synchronized on the broker, so
     * connection events are handled one at a time. Each method forwards to the connection
     * listeners registered for its ConnectionEvent.
     */
    class ConnectionBroker implements I_ConnectionEvents
    {
        private final String TAG = ConnectionBroker.class.getName();
        /**
         * mLastConnectionName is the current link name as returned by activeConnectionName; empty
         * means no link has been named yet. mLastBleConnectionName is the device
         * onBleDevicesDiscovered reconnects to after a logger reset.
         */
        String mLastConnectionName = "", mLastBleConnectionName = "";

        public void cleanSelectionOnNewConnection()
        {
            // Empties the connected-sensor baseline unless a logger reset is in progress, so the
            // next refreshSelectionList rebuilds the selection from scratch. After a reset, the
            // old list stays as the baseline and the selection is reconciled instead.
            if ((!LabmatesHandler.gLoggerWasReseted) && mConnectedSensorsListCache != null)
            {
                mConnectedSensorsListCache.clear();
            }
        }

        /** callback when the connection to the device is initialized */
        @Override
        public synchronized void ConnectionEvents_ConnectionInitOk(CDeviceStatus status) {
            // Stores the current name when none is stored or it changed, then resets the sensor
            // baseline before notifying the init listeners.
            if (mLastConnectionName.isEmpty() || mLastConnectionName.compareTo(LoggerEventHandler.this.activeConnectionName()) != 0)
                mLastConnectionName = LoggerEventHandler.this.activeConnectionName();

            cleanSelectionOnNewConnection();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_INIT_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onConnectionInitOk_Listener.class.isAssignableFrom(listener.getClass()))
                ((onConnectionInitOk_Listener) listener).ConnectionEvents_ConnectionInitOk(status);
        }

        /** callback with the ble devices found by a scan; reconnects to the last ble device after a logger reset */
        @Override
        public synchronized void onBleDevicesDiscovered(ArrayList<String> peripheralDevices, boolean scanFinished) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCOVERED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBleDevicesDiscovered_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBleDevicesDiscovered_Listener) listener).onBleDevicesDiscovered(peripheralDevices, scanFinished);

            // After a logger reset, when the last connected type code is 1, reconnects to the
            // remembered device once it appears in the scan results. With no discovery listeners
            // registered, the method returns before reaching this check.
            if (LabmatesHandler.gLoggerWasReseted && LabmatesHandler.getLastConnectedType() == 1) {
                if (mLastConnectionName != null) {
                    for (String blDevName : peripheralDevices) {
                        if (mLastBleConnectionName != null && mLastBleConnectionName.compareTo(blDevName) == 0) {
                            connectToBleDevice(blDevName);
                        }
                    }
                }
            }

        }

        /** callback when ble device is connected */
        @Override
        public synchronized void onBleDeviceConnected(String deviceName) {
            // Both stored names take the active name, so a later reset can find the device again.
            if (mLastConnectionName.isEmpty() || mLastConnectionName.compareTo(LoggerEventHandler.this.activeConnectionName()) != 0)
                mLastBleConnectionName = mLastConnectionName = LoggerEventHandler.this.activeConnectionName();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBleDeviceConnected_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBleDeviceConnected_Listener) listener).onBleDeviceConnected(deviceName);
        }
        /** callback when ble device failed to connect */
        @Override
        public synchronized void onBleDeviceFailedToConnect(int errorCode) {
            // Clears weather-station state before reporting the failure.
            WeatherStationModel.sharedInstance().invalidate();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBleDeviceFailedToConnect_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBleDeviceFailedToConnect_Listener) listener).onBleDeviceFailedToConnect(errorCode);
        }
        /** callback when a previously connected ble device get disconnected */
        @Override
        public synchronized void onBleDeviceDisconnected(String deviceName) {
            // Covers a BLE drop while a weather station runs on firmware at or above
            // LOGGER_VERSION. If an experiment is running, the logger is reset instead of the drop
            // being reported; otherwise listeners are told, without clearing the selection
            // baseline.
            if (lastRequestedConnectionType == EnumConnectionType.eConnectedWithBle && mLastConnectionName != null && isWeatherStationRunning() && AppUtils.ParseDoubleLocale(LabmatesHandler.getInstance()
                    .getFirmWareVersion())  >= LabmatesHandler.LOGGER_VERSION) {
                // while an experiment runs the logger is reset instead of reporting the disconnection
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning())
                    LabmatesHandler.getInstance().performBleLoggerReset();
                else {
                    ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT);
                    if (silentListeners == null) return;
                    for(Listener listener : silentListeners) if (onBleDeviceDisconnected_Listener.class.isAssignableFrom(listener.getClass()))
                        ((onBleDeviceDisconnected_Listener) listener).onBleDeviceDisconnected(deviceName);
                }
            }
            else {
                // Any other disconnection clears the weather-station state and the sensor
                // baseline, then notifies the listeners.
                WeatherStationModel.sharedInstance().invalidate();
                cleanSelectionOnNewConnection();
                ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT);
                if (silentListeners == null) return;
                for(Listener listener : silentListeners) if (onBleDeviceDisconnected_Listener.class.isAssignableFrom(listener.getClass()))
                    ((onBleDeviceDisconnected_Listener) listener).onBleDeviceDisconnected(deviceName);
                // The name is cleared only after the listeners ran. With no listeners registered,
                // the method returns earlier and the name stays.
                if (!LabmatesHandler.gLoggerWasReseted) mLastConnectionName = "";
            }
        }	/** callback when a bluetooth device connection finishes */
        @Override
        public synchronized void onBluetoothDeviceConnectionFinished(String deviceName, boolean finishedNormally) {
            // Resets the baseline before naming the link, so the next status rebuilds the
            // selection.
            cleanSelectionOnNewConnection();
            if (mLastConnectionName.isEmpty() || mLastConnectionName.compareTo(LoggerEventHandler.this.activeConnectionName()) != 0)
                mLastBleConnectionName = mLastConnectionName = LoggerEventHandler.this.activeConnectionName();

            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBluetoothDeviceConnectionFinished_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBluetoothDeviceConnectionFinished_Listener) listener).onBluetoothDeviceConnectionFinished(deviceName,finishedNormally);
        }
        /** callback when the connection initialization failed
         * @param reason - failure reason
         */
        @Override
        public synchronized void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {
            WeatherStationModel.sharedInstance().invalidate();
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT);
            if (silentListeners == null) return;
            try {
                // The first listener that throws ends the loop, and later listeners are not
                // called.
                for(Listener listener : silentListeners) if (onConnectionInitFailed_Listener.class.isAssignableFrom(listener.getClass()))
                    ((onConnectionInitFailed_Listener) listener).ConnectionEvents_ConnectionInitFailed(reason);
            } catch (Exception ex) {
                // listener failures are ignored
            }
        }

        /** callback when a device in DFU mode is connected */
        @Override
        public synchronized void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection dfuConnection) {
            // Forwards the DFU-mode USB connection to listeners of the matching type.
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_DEVICE_DFU_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onDeviceOnDfuMode_Listener.class.isAssignableFrom(listener.getClass()))
                ((onDeviceOnDfuMode_Listener) listener).ConnectionEvents_DeviceOnDfuMode(dfuConnection);
        }

        @Override
        public synchronized void ConnectionEvents_plugChargerForFwUpdate() {
            {
                // Forwards the charger request to listeners of the matching type.
                ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT);
                if (silentListeners == null) return;
                for(Listener listener : silentListeners) if (onPlugChargerForFwUpdate_Listener.class.isAssignableFrom(listener.getClass()))
                    ((onPlugChargerForFwUpdate_Listener) listener).ConnectionEvents_plugChargerForFwUpdate();
            }
        }


        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeStarted(int packetsCount) {
            // This callback and the firmware and bootloader callbacks below forward the SDK's
            // value to listeners of the matching type only.
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeStarted_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeStarted_Listener) listener).ConnectionEvents_firmwareUpgradeStarted(packetsCount);
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeProgress(int currentBlockIndex) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeProgress_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeProgress_Listener) listener).ConnectionEvents_firmwareUpgradeProgress(currentBlockIndex);
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeEnded(boolean resetWasOk) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_END_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeEnded_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeEnded_Listener) listener).ConnectionEvents_firmwareUpgradeEnded(resetWasOk);
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeError(boolean doReset) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onFirmwareUpgradeError_Listener.class.isAssignableFrom(listener.getClass()))
                ((onFirmwareUpgradeError_Listener) listener).ConnectionEvents_firmwareUpgradeError(doReset);
        }

        @Override
        public synchronized void ConnectionEvents_bootloaderUpgradeStarted(int packetsCount) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBootloaderUpgradeStarted_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBootloaderUpgradeStarted_Listener) listener).ConnectionEvents_bootloaderUpgradeStarted(packetsCount);
        }

        @Override
        public  synchronized void ConnectionEvents_bootloaderUpgradeProgress(int currentBlockIndex) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBootloaderUpgradeProgress_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBootloaderUpgradeProgress_Listener) listener).ConnectionEvents_bootloaderUpgradeProgress(currentBlockIndex);
        }

        @Override
        public synchronized void ConnectionEvents_bootloaderUpgradeEnded(boolean resetWasOk) {
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_END_EVENT);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onBootloaderUpgradeEnded_Listener.class.isAssignableFrom(listener.getClass()))
                ((onBootloaderUpgradeEnded_Listener) listener).ConnectionEvents_bootloaderUpgradeEnded(resetWasOk);
        }

        @Override
        public synchronized void onLoggerDisconnected(int disconnectTaskId) {
            // Resets the baseline and restores the selection from the cache. The name is then
            // forgotten unless a reset is pending, before the listeners are notified.
            cleanSelectionOnNewConnection();
            updateSensorSelectionFromSelectionCache();
            if (!LabmatesHandler.gLoggerWasReseted) mLastConnectionName = "";
            ConcurrentLinkedQueue<Listener> silentListeners = LoggerEventHandler.this.getConnectionListenersForEvent(ConnectionEvent.CONNECTION_LOGGER_DISCONNECTED);
            if (silentListeners == null) return;
            for(Listener listener : silentListeners) if (onLoggerDisconnected_Listener.class.isAssignableFrom(listener.getClass()))
                ((onLoggerDisconnected_Listener) listener).ConnectionEvents_onLoggerDisconnected(disconnectTaskId);
        }
    }

    /**
     * This implements the logger protocol callbacks.
     */
    class CommunicationBroker implements LabMateLoggerProtocol {


        /**
         * Name of the active experiment when the last ordinary run started, also saved to
         * preferences.
         */
        private String lastExperimentName;
    
        private final String TAG = CommunicationBroker.class.getName();

        /**
         * The current save task. autoSave replaces it with a new instance each time.
         */
        private AutosaveTask autosaveTask = new AutosaveTask();

        /**
         * Last status from the SDK. indexOfSensorInConnecteddSensorsList reads it for plot colors,
         * and onStatusArrived uses it to carry generic-adapter identities into the next status.
         */
        public CDeviceStatus lastRecievedStatus = null;

        /**
         * Set at run start. In ordinary runs, onDataPacketArrived uses it to request a GC at most
         * once per 3000 ms of packets.
         */
        private long lastExperimentStartTime;
        /**
         * Set at run start. onDataPacketArrived skips its listeners while less than 250 ms have
         * passed since this time.
         */
        private long lastExperimentUpdateTime;

        /**
         * Last failure reason handled. onComFailed ignores a reason equal to this one.
         */
        private EnumCommFailedReason mLastErrorCode = EnumCommFailedReason.COMM_OK;

        /**
         * Saves the active experiment on a background thread, passing false as the third argument.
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
            // Reloads the stored selection keys from preferences, splitting on colons and dropping
            // duplicates, before the listeners run. The next refresh can then re-select internal
            // sensors the user chose earlier.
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

                if (onHandShakeArrived_Listener.class.isAssignableFrom(callback.getClass())) {
                    ((onHandShakeArrived_Listener) callback).onHandShakeArrived(handShake);
                }
            }

            // Clears the last accepted status before statuses resume.
            mDeviceStatus = null;

            // Starts the status timer with 1, except on those tablets while a weather station is
            // running.
            if (isEinsteinTablet()) {
                if (!isWeatherStationRunning())
                    LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
            } else
                LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);

            // Battery polling starts only for Bluetooth and BLE links and for external loggers.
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
            // Every call marks data as arrived, even before empty packets are dropped. In ordinary
            // runs, a packet is added to the experiment unless a trigger is configured or a
            // calibration run is active. Weather-station, download and snapshot packets are not
            // stored here.
            long currTime = System.currentTimeMillis();

            setIsFirstPacketArrived(true);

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

                // With a trigger configured, an ordinary-run packet is neither stored nor passed
                // to listeners.
                if (!LabmatesHandler.isHasTrigger()) {
                    if (!isCalibrationRun)
                        MiLABXDataHandler.AppData.handleExperimentData(data, number_of_sensors);
                } else {

                    return;
                }

                // Requests a GC at most once per 3 seconds of ordinary-run packets.
                if (currTime - lastExperimentStartTime >= 3000) {
                    SystemUtils.GC();
                    lastExperimentStartTime = currTime;
                }
            }

            // Listeners are skipped while less than 250 ms have passed since
            // lastExperimentUpdateTime.
            if (currTime - lastExperimentUpdateTime < 250) {
                return;
            }


            lastExperimentStartTime = currTime;

            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT);
            if (list != null) {

                // Calibration samples are buffered only when a data-packet listener queue exists,
                // since this step sits inside that check.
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
            // Snapshot, download and weather-station runs are not auto-saved.
            if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_snapshot ||
                    WeatherStationModel.sharedInstance().isRunning() || LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download)
                return;

            if (autosaveTask != null) {
                autosaveTask.cancel(true);
                autosaveTask = null;
            }

            // A new task is created each time, since an AsyncTask instance can be executed only
            // once.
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
                if (lastRecievedStatus != null) {


                    // For generic-adapter sensors, copies the sensor info and user id from the
                    // previous status entry on the same channel and sub-channel when that entry
                    // already had a specific id. A chosen adapter sensor therefore survives each
                    // new status.
                    for (ConnectedSensorParameters sensor : status.getConnectedSensorList()) {
                        if (sensor.getGenericSensorId() == EnumSensors.EN_GENERIC_ADAPTER) {
                            for (ConnectedSensorParameters previousSensor : lastRecievedStatus.getConnectedSensorList()) {
                                if (previousSensor.getGenericSensorId() == EnumSensors.EN_GENERIC_ADAPTER) {
                                    if (!(previousSensor.getUserSensorId() == sensor.getGenericSensorId())) {
                                        if (previousSensor.getChannelNumber() == sensor.getChannelNumber() && previousSensor.getSubChannelNumber() == sensor.getSubChannelNumber()) {
                                            sensor.setSensorInfo(previousSensor.getSensorInfo());
                                            sensor.setUserSensorId(previousSensor.getUserSensorId());
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                lastRecievedStatus = status;

                if (status != null) {
                    // Returns early when the status is unchanged and the link name is also
                    // unchanged. A changed status has already reconciled the selection in
                    // parseDeviceStatus.
                    boolean isStatusDifferent = parseDeviceStatus(status);
                    if (!isStatusDifferent && mConnectionBroker != null && mConnectionBroker.mLastConnectionName != null &&
                            mConnectionBroker.mLastConnectionName.compareTo(activeConnectionName()) == 0)
                        return;
                }
                // The first status on a link with no stored name only stores the name, and the
                // listeners are not called.
                if (mConnectionBroker.mLastConnectionName != null && mConnectionBroker.mLastConnectionName.isEmpty()) {
                    mConnectionBroker.mLastConnectionName = activeConnectionName();
                    return;
                }

                // Port labels are rebuilt before the listeners see the status.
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

                // When the SDK reports a weather station running at handshake, recreates the
                // model, stops the run and restarts it with the SDK's last weather-station
                // parameters.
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
            // Passes the initialized internal sensors to listeners of the matching type.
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
            // Forwards the range acknowledgement to listeners of the matching type.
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
            // Forwards the download header to listeners of the matching type.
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
            // Forwards the end of a download to listeners of the matching type.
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
            // Forwards the shutdown notice to listeners of the matching type.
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
            // For ordinary runs and snapshots, but not weather-station or download runs, marks the
            // experiment as running, resets both timers, and saves the experiment name with status
            // 1 to preferences.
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

            // Returns at once when no run-ended listener queue exists, which also skips the
            // calibration finish and the flag resets below.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_RUN_ENDED_EVENT);
            if (list == null)
                return;

            // Ordinary runs save status 3 to preferences when they end.
            if (sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot && !WeatherStationModel.sharedInstance().isRunning()
                    && LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download && !WeatherStationModel.sharedInstance().getActive()) {
                MiLABXSharedPreferences.setLastExperimentStatus(MiLABXApplication.sharedInstance().getApplicationContext(), 3);
            }

            // A calibration finishes only when the window is full. With fewer samples, the flag
            // stays set and no correction is applied.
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

            // A snapshot end clears the snapshot flag and leaves the experiment's running flag
            // alone; other runs clear the running flag.
            if (sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot)
                setIsSnapshotRun(false);
            else
                MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(false);


        }

		@Override
		public void OnFirmwareUpdateStarted(int totalLength)
		{
			
			// Forwards the firmware update start to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwStartedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_STARTED_EVENT);
			if (fwStartedList == null)
				return;
			for (Listener listener: fwStartedList)
			{
				if (LoggerEventHandler.onFirmwareUpdateStarted_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateStarted_Listener)listener).onFirmwareUpdateStarted(totalLength);
			}
		}
		
		@Override
		public void OnFirmwareUpdateProgress(int currentProgress) {
			
			// Forwards firmware update progress to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwProgressList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT);
			if (fwProgressList == null)
				return;
			for (Listener listener: fwProgressList)
			{
				if (LoggerEventHandler.onFirmwareUpdateProgress_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateProgress_Listener)listener).onFirmwareUpdateProgress(currentProgress);
			}
		}
		
		@Override
		public void OnFirmwareUpdateFinished(boolean success) {
			
			// Forwards the firmware update result to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwFinishedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT);
			if (fwFinishedList == null)
				return;
			for (Listener listener: fwFinishedList)
			{
				if (LoggerEventHandler.onFirmwareUpdateFinished_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateFinished_Listener)listener).onFirmwareUpdateFinished(success);
			}

		}
		
		@Override
		public void OnFirmwareUpdateError(boolean updateStage) {
			
			// Forwards the firmware update error to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwErrorList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_ERROR_EVENT);
			if (fwErrorList == null)
				return;
			for (Listener listener: fwErrorList)
			{
				if (LoggerEventHandler.onFirmwareUpdateError_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateError_Listener)listener).onFirmwareUpdateError(updateStage);
			}

		}
		
		@Override
		public void OnBootUpdateStarted(int totalLength) {

			// Forwards the boot update start to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> bootUpdateStartedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_STARTED_EVENT);
			if (bootUpdateStartedList == null)
				return;
			for (Listener listener: bootUpdateStartedList)
			{
				if (LoggerEventHandler.onBootUpdateStarted_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onBootUpdateStarted_Listener)listener).onBootUpdateStarted(totalLength);
			}
		}
		
		@Override
		public void OnBootUpdateProgress(int currentProgress) {
			
			// Forwards boot update progress to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> bootProgressList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_PROGRESS_EVENT);
			if (bootProgressList == null)
				return;
			for (Listener listener: bootProgressList)
			{
				if (LoggerEventHandler.onBootUpdateProgress_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onBootUpdateProgress_Listener)listener).onBootUpdateProgress(currentProgress);
			}
		}
		
		@Override
		public void OnBootUpdateFinished(boolean success) {
			
			// Forwards the boot update result to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> bootFinishedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_FINISHED_EVENT);
			if (bootFinishedList == null)
				return;
			for (Listener listener: bootFinishedList)
			{
				if (LoggerEventHandler.onBootUpdateFinished_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onBootUpdateFinished_Listener)listener).onBootUpdateFinished(success);
			}
		}
		
		@Override
		public void onEnterDfuModeAcked() {
			
			// Forwards the DFU acknowledgement to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> enterDfuModeAckedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_ENTER_DFU_MODE_ACKED_EVENT);
			if (enterDfuModeAckedList == null)
				return;
			for (Listener listener: enterDfuModeAckedList)
			{
				if (LoggerEventHandler.onEnterDfuModeAcked_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onEnterDfuModeAcked_Listener)listener).onEnterDfuModeAcked();
			}
			
		}
		
		@Override
		public void onJumpFromBootToAppAck() {

			// Forwards the boot-to-application acknowledgement to listeners of the matching type.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> enterDfuModeAckedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_JUMP_FROM_BOOT_TO_APP_ACK_EVENT);
			if (enterDfuModeAckedList == null)
				return;
			for (Listener listener: enterDfuModeAckedList)
			{
				if (LoggerEventHandler.onJumpFromBootToAppAck_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onJumpFromBootToAppAck_Listener)listener).onJumpFromBootToAppAck();
			}

		}
		
		@Override
		public void onOfflineRunSent() {
			
			// Reports the offline run start under LOGGER_OFFLINE_RUN_STARTED_EVENT.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> offlineRunStartedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_OFFLINE_RUN_STARTED_EVENT);
			if (offlineRunStartedList == null)
				return;
			for (Listener listener: offlineRunStartedList)
			{
				if (LoggerEventHandler.onOfflineRunStarted_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onOfflineRunStarted_Listener)listener).onOfflineRunStarted();
			}
		}
				
		@Override
		public void onOfflineRunEnded() {
			
			// Empties the cache and replays it, which leaves the selection empty and the trigger
			// list cleared. The listeners are then notified and the download of the logged run
			// starts; with no listeners registered, the method returns before starting the
			// download.
			mSelectedSensorsListCache.clear();
			updateSensorSelectionFromSelectionCache();
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> offlineRunEndedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_OFFLINE_RUN_ENDED_EVENT);
			if (offlineRunEndedList == null)
				return;
			for (LoggerEventHandler.Listener listener : offlineRunEndedList)
			{
				if (LoggerEventHandler.onOfflineRunEnded_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onOfflineRunEnded_Listener)listener).onOfflineRunEnded();
			}
	
			DownloadLoggerHandler.sharedInstance().startDownload();
		}
		
		@Override
		public void onComFailed(EnumCommFailedReason failReason) {
			
			// Failures are ignored while a weather station runs and when the reason repeats the
			// last one. Data timeouts are recorded but not reported.
			if (WeatherStationModel.sharedInstance().isRunning())
				return;
			if (mLastErrorCode == failReason)
				return;

			mLastErrorCode = failReason;
			
			if (failReason == EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT)
				return;
			
			// Data from an old run on a USB link triggers a stop command outside weather-station
			// mode and is not reported.
			if (failReason == EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT)
			{
				if (getConnectionType() == EnumConnectionType.eConnectedWithUsb && !isWeatherStationRunning() && !WeatherStationModel.sharedInstance().isRunning())
					sendStopCmd();
				return;
			}
			
			// The branch below applies when the first running process reported by ActivityManager
			// belongs to this package.
			ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List< ActivityManager.RunningAppProcessInfo > processInfo = am.getRunningAppProcesses();
			
			if (processInfo.get(0).processName.compareTo(LoggerEventHandler.this.mContext.getPackageName()) == 0)
			{
				// Connection loss reconnects unless a weather station runs, and it is not reported
				// to listeners.
				if (failReason == EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS)
				{
					//TODO think how to handle this issue
					if (!WeatherStationModel.sharedInstance().isRunning())
						reconnect();
					return;
				}
				
				if (failReason == EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE)
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}
					return;
				}
				
				// The remaining reasons are reported to the failure listeners. The snapshot and
				// download branch, the running-experiment branch and the final branch dispatch in
				// the same way.
				if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_snapshot || LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download)
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}

				}
				else if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning())
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}
				}
				else
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}
				}
				return;
			}
			
			if (LoggerEventHandler.this.getSDKInstance() == null)
				return;
			
			// When the first process is another app, the failure is still reported to listeners,
			// as long as an SDK instance exists.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
			if (comFailedList == null)
				return;
			for (Listener listener: comFailedList)
			{
				if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
			}
		}
		
		@Override
		public void onGoodByeSent() {
			
			// Listeners for this event are cast without a type check.
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> goodByeSentList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_GOODBEY_SENT_EVENT);
			if (goodByeSentList == null)
				return;
			for (Listener listener: goodByeSentList)
			{
				((LoggerEventHandler.onGoodByeSent_Listener)listener).onGoodByeSent();
			}
			
		}
		
		@Override
		public void onTimingPacketArrived(CTimingInfo timingInfo)
		{
			// The timing data is stored in the experiment before the listeners run.
			MiLABXDataHandler.AppData.handleExperimentTimingData(timingInfo);
			ConcurrentLinkedQueue<Listener> timingPacketArrivedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT);
			if (timingPacketArrivedList == null)
				return;
			for (Listener listener: timingPacketArrivedList)
			{
				if (LoggerEventHandler.onTimingPacketArrived_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onTimingPacketArrived_Listener)listener).onTimingPacketArrived(timingInfo);
			}
		}
				
		@Override
		public void onStopAck()
		{
			// Saves status 3 unless the run was a snapshot, a download or a weather-station run.
			// With no stop listeners registered, the method returns before clearing the
			// calibration state or the running flag.
			ConcurrentLinkedQueue<Listener> stopAckList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_STOP_ACK_EVENT);
			if (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot &&
					LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download && !WeatherStationModel.sharedInstance().getActive())
			{
				MiLABXSharedPreferences.setLastExperimentStatus(MiLABXApplication.sharedInstance().getApplicationContext(), 3);
			}
			if (stopAckList == null)
				return;
			// A stop during calibration drops the buffered samples, so no correction is applied.
			if (isCalibrationRun)
			{
				continuousCalibrationSamples.clear();
				isCalibrationRun = false;
			}
			for (Listener stopAckListener : stopAckList)
			{
				if (LoggerEventHandler.onStopAck_Listener.class.isAssignableFrom(stopAckListener.getClass()))
					((LoggerEventHandler.onStopAck_Listener)stopAckListener).onStopAck();
			}
			
			if (LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_snapshot &&
				LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download)
			{
				// When a reset was requested through setNeedResetSnapshotFlag, the snapshot flag
				// is cleared here, outside snapshot and download modes.
				if (mNeedResetSnapshotFlag)
				{
					mIsSnapshotRun = false;
					mNeedResetSnapshotFlag = false;
				}
				MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(false);
			}
		}


        @Override
        public void onBatteryStatusArrived(DeviceBattery deviceBattery) {
            // Every registered listener for this event is cast to the battery interface.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BATTERY_STATUS_ARRIVED_EVENT);
            if(list == null)
                return;

            for (Listener listener : list)   {
                onBatteryStatusArrived_Listener item = (onBatteryStatusArrived_Listener) listener;
                item.onBatteryStatusArrived(deviceBattery);
            }
        }

        @Override
        public void onCalibrationProgressUpdate(float outputValue) {
            // Every registered listener for this event is cast to the progress interface.
            for(Listener listener : getCommunicationListenersForEvent(LoggerEvent.LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT)) {
                onCalibrationProgressUpdate_Listener item = (onCalibrationProgressUpdate_Listener) listener;
                item.onCalibrationProgressUpdate(outputValue);
            }
        }

        @Override
        public void onSensorDataReady(EnumSensors sensor, int samplesPerSecond, EnumSensorResult sensorResult) {
            // Listeners of other types in the queue are skipped.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SENSOR_DATA_READY_EVENT);
            if(list == null)
                return;

            for (Listener listener : list) {
                if (onSensorDataReady_Listener.class.isAssignableFrom(listener.getClass())) {
                    onSensorDataReady_Listener item = (onSensorDataReady_Listener) listener;
                    item.onSensorDataReady(sensor, samplesPerSecond, sensorResult);
                }
            }
        }

        @Override
        public void onMateButtonPressed() {
            // Every registered listener for this event is cast to the pressed interface.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_MATE_BUTTON_PRESSED_EVENT);
            if(list == null)
                return;

            for(Listener listener : list)  {
                onMateButtonPressed_Listener currentItem = (onMateButtonPressed_Listener) listener;
                currentItem.onMateButtonPressed();
            }

        }

        @Override
        public void onMateButtonReleased() {
            // Every registered listener for this event is cast to the released interface.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_MATE_BUTTON_RELEASED_EVENT);
            if(list == null)
                return;

            for (Listener currentItem : list)   {
                ((onMateButtonReleased_Listener) currentItem).onMateButtonReleased();
            }
        }

        @Override
        public void onDfuModeConnected(UsbDeviceConnection connection) {
            // Forwards the DFU USB connection to listeners of the matching type.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DFU_MODE_CONNECTED_EVENT);
            if(list == null)
                return;

            for (Listener listener : list) {
                if (onDfuModeConnected_Listener.class.isAssignableFrom(listener.getClass())) {
                    onDfuModeConnected_Listener item = (onDfuModeConnected_Listener) listener;
                    item.onDfuModeConnected(connection);
                }
            }
        }

        @Override
        public void onTimingRunAcked() {
            // Marks the experiment as running and resets the running folder's timing parameters
            // before the listeners are notified, so timing packets that follow start from fresh
            // values.
            MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(true);
            MiLABXDataHandler.AppData.getActiveExperiment().getRunningFolder().initTimingParams();

            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT);
            if(list == null)
                return;

            for(Listener listener : list) {
                if (onTimingRunAcked_Listener.class.isAssignableFrom(listener.getClass())) {
                    onTimingRunAcked_Listener item = (onTimingRunAcked_Listener) listener;
                    item.onTimingRunAcked();
                }
            }

        }

        @Override
        public void onSetCalibrationAck() {
            // Forwards the calibration acknowledgement to listeners of the matching type.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SET_CALIBRATION_ACK_EVENT);
            if(list == null)
                return;

            for (Listener listener : list) {
                if (onSetFactoryCalibration_Listener.class.isAssignableFrom(listener.getClass())) {
                    onSetFactoryCalibration_Listener item = (onSetFactoryCalibration_Listener) listener;
                    item.onSetCalibrationAck();
                }
            }

        }

        @Override
        public void debugNotificationSignal(Object data) {
            // Every registered listener for this event is cast to the debug interface.
            for(Listener item: getCommunicationListenersForEvent(LoggerEvent.LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT)) {
                ((onDebugNotificationSignal_Listener)item).debugNotificationSignal(data);
            }
        }

        @Override
        public void onTestLoggerIIEnded(TestLoggerIIResult testLoggerResult) {
            // Every registered listener for this event is cast to the test-result interface.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TEST_LOGGER_IIENDED_EVENT);
            if(list == null)
                return;

            for (Listener item: list)
                ((onTestLoggerIIEnded_Listener)item).onTestLoggerIIEnded(testLoggerResult);
        }
}

    /**
     * Called from ConnectionBroker.onBleDeviceConnected after both stored connection names are
     * updated.
     */
    public /** connection events listener*/
    interface onBleDeviceConnected_Listener extends Listener {
        void onBleDeviceConnected(String deviceName);
    }
    /**
     * Called either for a BLE drop outside an experiment during a weather-station run, or after
     * weather-station state and the sensor baseline have been cleared.
     */
    public /** connection events listener*/
    interface onBleDeviceDisconnected_Listener extends Listener { void onBleDeviceDisconnected(String deviceName); }
    /**
     * Called after the weather-station model has been invalidated.
     */
    public /** connection events listener*/
    interface onBleDeviceFailedToConnect_Listener extends Listener { void onBleDeviceFailedToConnect(int errorCode); }
    /**
     * Receives each scan batch together with a flag for whether the scan finished.
     */
    public /** connection events listener*/
    interface onBleDevicesDiscovered_Listener extends Listener { void onBleDevicesDiscovered(ArrayList<String> peripheralDevices, boolean scanFinished); }
    /**
     * Called after the baseline reset and the naming of the new link.
     */
    public /** connection events listener*/
    interface onBluetoothDeviceConnectionFinished_Listener extends Listener { void onBluetoothDeviceConnectionFinished(String deviceName, boolean finishedNormally); }


    /**
     * Dispatched by onDownloadEnded to listeners of this type.
     */
    public interface onDownloadEnded_Listener extends Listener {
        void onDownloadEnded();
    }

	
	/**
	 * Dispatched by onEnterDfuModeAcked to listeners of this type.
	 */
	public interface onEnterDfuModeAcked_Listener extends Listener
	{
		public void onEnterDfuModeAcked();
	}
}
