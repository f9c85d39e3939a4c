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

/**
 * Process-wide singleton that sits between the UI and the LabmatesHandler SDK. It holds the
 * selected and connected sensor caches, the calibration state and the periodic battery polling.
 * Get it through sharedInstance(), because the constructor is private.
 */
public final class LoggerEventHandler {

    public interface onContinuousCalibrationEndedListener {
        void onCalibrationOffsetReceived(int offset);
    }
    public interface Listener {
    }


    public static final int LOW_BATTERY_LEVEL = 20;
    public static final int DELAY_BATTERY_STATUS_MILLIS = 30000;
    public static final int CO2_CALIBRATION_DURATION = 180;
    public static final int COLORIMETER_CALIBRATION_DURATION = 20;
    public static final int ORP_CALIBRATION_DURATION = 5;
    public static final EnumExperimentRate CO2_CALIBRATION_RATE_CODE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    public static final EnumExperimentRate COLORIMETER_CALIBRATION_RATE_CODE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    private static final String TAG = LoggerEventHandler.class.getName();

    private static LoggerEventHandler sInstance = null;
    private Context mContext;

    //region Caches
    public static ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsListCache = new ConcurrentHashMap<>();
    private List<ConnectedSensorParameters> mConnectedSensorsListCache = new ArrayList<>();
    //endregion Caches
    Handler getBatteryHandler;
    private static Object mutex = new Object();

    List<String> eliminateRates;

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
    EnumSensors sensorCalibration;
    int calibrationRange;
    int calibrationView;

    int calibrationMeasurement;

    private float calibrationReadingValue = 0.0F;
    boolean isCalibrationRun = false;
    ConcurrentLinkedQueue<Float> continuousCalibrationSamples = new ConcurrentLinkedQueue<>();
    /**
     * Four slots are allocated for the colorimeter's continuous calibration samples.
     */
    Float[] continuousColorimeterCalibrationSamples = new Float[4];
    /**
     * The default is 25 samples. That matches the 25-per-second calibration rate used for CO2 and
     * the colorimeter.
     */
    int numberOfSamplesToSave = 25;

    private onContinuousCalibrationEndedListener continuousCalibrationEndedListener;

    CommunicationBroker mCommunicationBroker = new CommunicationBroker();
    ConnectionBroker mConnectionBroker = new ConnectionBroker();
    private CDeviceStatus mDeviceStatus = null;
    private ConcurrentHashMap<String, ConnectedSensorParameters> mTriggerSupportedSensorsList = new ConcurrentHashMap<>();
    private boolean mIsSnapshotRun = false;
    private ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsList = new ConcurrentHashMap<>();
    private List<String> mStoredUserSelectedSensorList = new ArrayList<>();
    private ArrayList<Integer> loadedExpFftBranches = new ArrayList<>();
    private boolean isFirstPacketArrived = true;
    public int totalDownloadSample = 1;
    ConcurrentLinkedDeque<String> mPairedBluetoothAndBleDevicesNames = null;
    /**
     * This array has a fixed size of 20 slots, indexed by channel number.
     */
    String[] portByChannelArr = new String[20];
    /**
     * LinkedHashMap keeps the listener groups in insertion order. The map itself is not
     * thread-safe, unlike the communication listener map.
     */
    private LinkedHashMap<String, ConcurrentLinkedQueue<Listener>> mUserInteractionListeners = new LinkedHashMap<>();
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>> mCommunicationListeners = new ConcurrentHashMap<>();
    private LinkedHashMap<String, ConcurrentLinkedQueue<Listener>> connectionListeners = new LinkedHashMap<>();
    private boolean mNeedResetSnapshotFlag = false;
    /**
     * Until a connection type is requested explicitly, USB is assumed.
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
        int measurements;
        ConnectedSensorParameters cachedParam;
        String mapKey;
        for (ConnectedSensorParameters selected : mSelectedSensorsListCache.values()) {
            if (selected.getUserSensorId() == activeSensor && selected.getChannelNumber() == activeChannel) {
                measurements = selected.getSensorInfo().getMeasurementsCount();

                for (int i = 0; i < measurements; i++) {
                    cachedParam = selected;

                    // Cache keys have the form "sensorVal#channel#measurementIndex#range". For
                    // example, sensor value 12 on channel 3, measurement 0 and range 2 gives
                    // "12#3#0#2". A key built any other way will not match an entry, and nothing
                    // is removed.
                    mapKey = activeSensor.getVal() + "#" + activeChannel + "#" + i + "#" + newRange;
                    try {
                        // The two-argument remove() drops the entry only while the key still maps
                        // to this same parameters object. An entry that has since been replaced
                        // under the same key stays in the cache.
                        mSelectedSensorsListCache.remove(mapKey, cachedParam);
                        if (cachedParam.getSensorInfoClone(false).canTrigger())
                            mTriggerSupportedSensorsList.remove(mapKey);
                        // Sub-channel entries share the parent's channel, index and range but use
                        // the sub-channel's own sensor id. Those entries are removed whatever
                        // value they hold.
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
     * This clears only the selected-sensor maps and the active experiment data. The
     * connected-sensor cache and the stored user selection are kept, unlike in cleanMilabXData().
     */
    public void releaseWeatherStation() {
        mSelectedSensorsList.clear();
        mSelectedSensorsListCache.clear();
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
    }


    public List<ConnectedSensorParameters> getWeatherStationSensors() {
        List<ConnectedSensorParameters> weatherStationSensors = new ArrayList<>();
        boolean isAdd = false;
        // A sensor is kept only when its user sensor id is in the weather-station list below.
        // Connected sensors with any other id are left out.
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
            // Duplicates are dropped by the triple of channel, sub-channel and user sensor id. The
            // first occurrence in connected-list order wins, and list order is kept.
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
        boolean has = false;
        for (ConnectedSensorParameters selected : mSelectedSensorsList.values()) {
            // Null entries are skipped. The ids are compared by numeric value, not by enum
            // identity.
            if (selected != null && selected.getUserSensorId().getVal() == EnumSensors.DEVICE_INTERNAL_HEART_RATE.getVal()) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * This resets the whole sensor selection, including the connected-sensor cache and the stored
     * user selection, as well as the active experiment data.
     */
    public void cleanMilabXData() {
        mSelectedSensorsList.clear();
        mConnectedSensorsListCache.clear();
        mSelectedSensorsListCache.clear();
        mStoredUserSelectedSensorList.clear();
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
    }

    /**
     * The outer null check together with the mutex block makes sure only one instance is ever
     * created. The method is also synchronized on the class, so the inner lock never adds further
     * exclusion here.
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

    /**
     * Without an SDK instance the logger counts as disconnected.
     */
    public boolean isConnected() {
        LabmatesHandler sdkInstance = sharedInstance().getSDKInstance();
        if (sdkInstance == null) {
            return false;
        }
        return sdkInstance.isConnected();
    }

    public void connect() {
        LabmatesHandler sdkInstance = sharedInstance().getSDKInstance();
        if (sdkInstance == null) {
            return;
        }
        // The connection and communication brokers passed here receive the SDK callbacks for this
        // connection.
        sdkInstance.connect(mConnectionBroker, mCommunicationBroker, true);
    }

    public void sendHandShake() {
        getSDKInstance().sendHelloCmd();
    }

    /**
     * Any Bluetooth and BLE links are closed before connecting again with the same brokers.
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
        String[] currentParts = current.split("\\.");
        String[] latestParts = lastFWUpdateVersion.split("\\.");
        int currentMajor = Integer.parseInt(currentParts[0]);
        int currentMinor = Integer.parseInt(currentParts[1]);
        int latestMajor = Integer.parseInt(latestParts[0]);
        int latestMinor = Integer.parseInt(latestParts[1]);
        // The parts are compared as integers, not as text. For example, "2.5" against "2.10" gives
        // 5 < 10, so a newer version is reported. A plain string compare would put "2.10" before
        // "2.5".
        return currentMajor < latestMajor || currentMajor == latestMajor && currentMinor < latestMinor;
    }

    public void updateFW() {
        getSDKInstance().updateFWVersion();
    }

    public boolean startBleDevicesScan(Activity activity) {
        // The BLUETOOTH_SCAN runtime permission is checked only on API 31 and above. On older
        // releases the scan always starts, and true is returned.
        if (ActivityCompat.checkSelfPermission(mContext, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= 31) {
            return false;
        }
        getSDKInstance().startBleDevicesScan();
        return true;
    }

    public void startGetBatteryStatus() {
        // Loggers whose firmware is older than the battery-status version are never polled. The
        // firmware string is parsed as a locale-aware number for this comparison.
        if (AppUtils.ParseDoubleLocale(getFirmWareVersion()) < LabmatesHandler.LOGGER_VERSION_ADD_BATTERY_STATUS) {
            return;
        }
        if (getBatteryHandler == null) {
            getBatteryHandler = new Handler(Looper.getMainLooper());
        }
        // The first run is posted with no delay, so the first request goes out right away. After
        // that the runnable reposts itself every DELAY_BATTERY_STATUS_MILLIS, which is 30 s, for
        // as long as the logger stays connected. On the first check that finds it disconnected,
        // the polling stops itself.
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
        Handler handler = this.getBatteryHandler;
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // the self-reposting battery runnable. Clearing the field makes the next start create
            // a fresh main-looper handler.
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
        int photogate = 0;
        for (ConnectedSensorParameters selected : mSelectedSensorsList.values()) {
            // Photogates are matched by generic sensor id, so every variant of the three photogate
            // families counts.
            if (selected.getGenericSensorId().getVal() == EnumSensors.EN_PHOTOGATE.getVal() ||
                    selected.getGenericSensorId().getVal() == EnumSensors.EN_DT_PHOTOGATE.getVal() ||
                    selected.getGenericSensorId().getVal() == EnumSensors.DT_PHOTOGATE.getVal()) {

                photogate++;
            }
        }

        return photogate;
    }

    /**
     * These are the preconditions before an experiment may start. There must be at least one
     * selected sensor and a non-zero duration. In the preferences, -1 marks a value the user has
     * not set.
     */
    public boolean canRunExperiment() {
        if (mSelectedSensorsList.size() == 0)
            return false;
        if (ExperimentSharedPreferences.sharedInstance().getDuration() == 0)
            return false;
        // For sampling type 0 the prediction flag is read, but its value never affects the result.
        if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == 0) {
            ExperimentSharedPreferences.sharedInstance().getIsPredictionOn();
        } else if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == 1) {
            // nothing else to check for this sampling type
        } else if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == 2) {
            if (mTriggerSupportedSensorsList.size() == 0)
                return false;
            if (ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection() == -1)
                return false;
        } else {
            if (ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                    ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() || ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()
            ) {
                // Two-gate velocity needs the distance between the gates. The one-gate and
                // collision modes need the flag width instead.
                if (ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                    if (ExperimentSharedPreferences.sharedInstance().getDistance() == -1)
                        return false;
                } else {
                    if (ExperimentSharedPreferences.sharedInstance().getWidth() == -1)
                        return false;
                }
            } else if (ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() || ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {

                int gatesNumber = getNumberPhotogateSensors();
                // For acceleration the requirement follows the actual photogate count, not the
                // chosen mode. Exactly two gates need a distance, and any other count needs a
                // width.
                if (gatesNumber == 2) {
                    if (ExperimentSharedPreferences.sharedInstance().getDistance() == -1)
                        return false;

                } else {
                    if (ExperimentSharedPreferences.sharedInstance().getWidth() == -1)
                        return false;

                }


            }

            // A single non-photogate sensor in the selection blocks every timing mode.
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
        // getIdentifier returns 0 for an unknown name. getString(0) then throws NotFoundException,
        // so the caller gets null instead of an exception.
        int resId = res.getIdentifier(aString, "string", packageName);
        try {
            return res.getString(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

}
