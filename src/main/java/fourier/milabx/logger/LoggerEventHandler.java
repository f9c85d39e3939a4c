/*
 * Keeps one shared object between the logger library handler and the app's screens. It starts and
 * restarts logger connections, and it holds the user's sensor selection keyed by
 * "sensorId#channel#measurementIndex#curveIndex". It turns that selection into run, snapshot and
 * timing commands. The two inner brokers receive the library's callbacks, find the listeners
 * registered for each event in maps keyed by the event enum's string, and mostly post the calls to
 * mActivity's UI thread. createInstance must run before connect or reconnect, and before the
 * version getters return anything but null. mActivity must be set before any broker callback posts
 * to the UI thread.
 */
package fourier.milabx.logger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.CommandParameters_timingTrigger;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.DeviceBattery;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensorResult;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.I_ConnectionEvents;
import com.talvatra.lab_mate.LabMateLoggerProtocol;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorMeasurementParameters;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.TestLoggerIIResult;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.MiLABXSharedPreferences;
import fourier.milabx.R;
import fourier.milabx.data.DataManager;
import fourier.milabx.notification.Notification;
import fourier.milabx.notification.NotificationHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LoggerEventHandler {

    //==============================================================================================
    /**
     * Static attributes
     */
    private final static String TAG = LoggerEventHandler.class.getName();
    /**
     * The single shared object, created on first use by sharedInstance; it is only assigned inside
     * the mutex block.
     */
    private static LoggerEventHandler sInstance;
    /**
     * Lock that guards the first creation of sInstance, so two threads racing through
     * sharedInstance cannot each build their own handler.
     */
    private static Object mutex = new Object();
    //==============================================================================================
    private Activity mActivity;
    /**
     * Connection flag written only by ConnectionBroker: set on a successful init, copied from the
     * Bluetooth connection result, and cleared on init failure or logger disconnect.
     */
    private boolean mIsConnected;
    /**
     * Wall-clock milliseconds of the last data packet passed on to listeners; onRunStarted resets
     * it to 0 at the start of every run.
     */
    private double mLastTimeSentChangesFromData = 0;
    /**
     * Last device status that parseDeviceStatus accepted as changed; it starts null, so the first
     * status that arrives is compared against nothing.
     */
    private CDeviceStatus deviceStatus = null;
    /**
     * Holds the trigger-capable entries of selectedSensorsList under the same keys.
     * canRunExperiment refuses triggered sampling while it is empty. refreshSelectionList clears
     * and rebuilds it.
     */
    private LinkedHashMap<String, ConnectedSensorParameters> triggerSupportedSensorsList = new LinkedHashMap<>();
    /**
     * Set true by sendSnapshotCmd just before the snapshot run is sent. It is reset only through
     * the stop acknowledgement, and only when mNeedResetSnapshotFlag was raised first.
     */
    private boolean mIsSnapshotRun = false;
    /**
     * Selection keyed "sensorId#channel#measurementIndex#curveIndex"; sensor 12 on channel 6,
     * measurement 0, curve 1 gives "12#6#0#1". One sensor object can sit under several keys, one
     * per measurement. Insertion order is kept, and it is the order in which sendRunCmd adds
     * sensors to the run command.
     */
    private LinkedHashMap<String, ConnectedSensorParameters> selectedSensorsList = new LinkedHashMap<>();
    /**
     * Port label per channel number, filled by assignPortStrings. The slots are null until the
     * first fill, and getPortString returns "" for channels outside 0 to 19.
     */
    String[] portByChannelArr = new String[20];
    /**
     * Copy of the connected sensor list as it stood at the end of the previous
     * refreshSelectionList. While it is empty, the next refresh treats every connected sensor as
     * new and selects it.
     */
    private List<ConnectedSensorParameters> mConnectedSensorsListCache = new ArrayList<ConnectedSensorParameters>();
    /**
     * Listeners for user-side events, keyed by LoggerUserEvent.toString(); each list is created on
     * first registration and is kept even after it becomes empty.
     */
    private LinkedHashMap<String, ArrayList<Listener>> userInteractionListeners = new LinkedHashMap<String, ArrayList<Listener>>();
    /**
     * Raised by setNeedResetSnapshotFlag; the next stop acknowledgement clears the snapshot flag
     * and then lowers this one again.
     */
    private boolean mNeedResetSnapshotFlag = false;
    //==============================================================================================
    private LinkedHashMap<String, ArrayList<Listener>> communicationListeners = new LinkedHashMap<String, ArrayList<Listener>>();
    /**
     * Listeners for connection events, keyed by ConnectionEvent.toString() and read by
     * ConnectionBroker.
     */
    private LinkedHashMap<String, ArrayList<Listener>> connectionListeners = new LinkedHashMap<String, ArrayList<Listener>>();
    /**
     * Receives the library's connection callbacks; connect and reconnect hand it to the library.
     * As an inner class it reads this instance's listener maps and activity.
     */
    ConnectionBroker connectionBroker = new ConnectionBroker();
    /**
     * Receives the library's data and command callbacks; it is handed to the library together with
     * connectionBroker on every connect.
     */
    CommunicationBroker communicationBroker = new CommunicationBroker();
    /**
     * Library handler, created once by createInstance; the version getters return null while it is
     * still null.
     */
    LabmatesHandler labmateHandler;
    /**
     * The adapter sensor lists below start null and are filled on the first call of their getter.
     * Each getter sorts its list once by localized name and then keeps returning that same list
     * object.
     */
    ArrayList<EnumSensors> mSensorListGeneric5v;
    ArrayList<EnumSensors> mSensorListGeneric8v;
    ArrayList<EnumSensors> mDtForceSensorsListForAdapter;
    ArrayList<EnumSensors> mDtIseSensors;
    ArrayList<EnumSensors> mDtMagneticSensors;
    ArrayList<EnumSensors> mISESensorsList;
    /**
     * Paired device names as last built by pairedBluetoothAndBleDevicesNames or
     * activeConnectionName; each call replaces the list instead of updating it.
     */
    ArrayList<String> mPairedBluetoothAndBleDevicesNames;
    //==============================================================================================

    /**
     * Private Constructor ensures that new instances of this class cannot be made outside this
     * class.
     */
    private LoggerEventHandler() {
    }

    /**
     * The outer null test skips the lock once the instance exists. The inner test stops a second
     * thread that waited on mutex from building another instance.
     */
    public static LoggerEventHandler sharedInstance() {

        // Double-check singleton
        if (sInstance == null) {
            synchronized (mutex) {
                if (sInstance == null) {
                    sInstance = new LoggerEventHandler();
                }
            }
        }
        return sInstance;
    }

    /**
     * The library handler is built from the application context, and only on the first call; every
     * call replaces mActivity, which the brokers use to reach the UI thread.
     */
    public void createInstance(final Activity activity) {
        if (labmateHandler == null) {
            labmateHandler = LabmatesHandler.createInstance(activity.getApplicationContext());
        }
        mActivity = activity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Both brokers are passed on every connect, so all library callbacks for this connection come
     * back through this object's listener maps.
     */
    public void connect() {
        labmateHandler.connect(connectionBroker, communicationBroker, true);
    }

    /**
     * Closes the Bluetooth and BLE links before connecting again with the same brokers.
     * CommunicationBroker calls this when a connection loss is reported.
     */
    public void reconnect() {
        labmateHandler.closeBluetoothAndBleConnections(false);
        labmateHandler.connect(connectionBroker, communicationBroker, true);
    }

    /**
     * Returns true if device is Tablet or false if Mobile
     */
    public static boolean isTablet(Context context) {
        return SystemUtils.isTabletDevice(context);
    }

    public static EnumDeviceType getTabletType() {
        return LabmatesHandler.getTabletType();
    }

    public LinkedHashMap<String, ConnectedSensorParameters> getTriggerSupportedSensorsList() {
        return triggerSupportedSensorsList;
    }

    /**
     * Counts selection entries, not distinct sensors, whose generic id is one of the three
     * photogate ids. A photogate selected under two keys counts twice. canRunExperiment compares
     * this count with the selection size.
     */
    public int getNumberPhotogateSensors() {
        int ret = 0;
        for (ConnectedSensorParameters s : selectedSensorsList.values()) {
            if (s.getGenericSensorId().getVal() == EnumSensors.EN_PHOTOGATE.getVal() ||
                    s.getGenericSensorId().getVal() == EnumSensors.EN_DT_PHOTOGATE.getVal() ||
                    s.getGenericSensorId().getVal() == EnumSensors.DT_PHOTOGATE.getVal()) {
                ret++;
            }

        }

        return ret;
    }

    /**
     * Returns a fresh copy of the library's paired names, or null before createInstance has built
     * the handler.
     */
    public ArrayList<String> pairedDeviceList() {

        if (labmateHandler == null) {
            return null;
        }
        return new ArrayList<>(labmateHandler.getPairedDevicesNames());
    }

    /**
     * Returns false for an empty selection or a zero duration. Auto and manual sampling then pass
     * without further checks. Triggered sampling needs a trigger-capable selected sensor and a
     * based-on sensor other than EMPTY. Any other sampling type is checked as a timing experiment:
     * the distance or width it needs must be set, and every selected entry must be a photogate.
     */
    public boolean canRunExperiment() {
        if (selectedSensorsList.size() == 0) {
            return false;
        } else if (ExperimentSharedPreferences.sharedInstance().getDuration() == 0) {
            return false;
        } else if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
            // The prediction setting is read here but changes nothing, so auto sampling passes
            // once selection and duration are valid.
            if (ExperimentSharedPreferences.sharedInstance().getIsPredictionOn() == true) {

            }
        } else if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
        } else if (ExperimentSharedPreferences.sharedInstance().getSamplingType() == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {
            if (triggerSupportedSensorsList.size() == 0) {
                return false;

            } else if (ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection().getVal() ==
                    EnumSensors.EMPTY.getVal()) {

                return false;

            }
        } else {
            // Velocity timing types need one length from preferences, where -1 means the length
            // was never entered. The two-gate type needs the distance between the gates; the
            // one-gate and collision types need the width.
            if (ExperimentSharedPreferences.sharedInstance().getTiming1() ==
                    AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                    ExperimentSharedPreferences.sharedInstance().getTiming1() ==
                            AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                    ExperimentSharedPreferences.sharedInstance().getTiming1() ==
                            AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {

                if (ExperimentSharedPreferences.sharedInstance().getTiming1() ==
                        AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                    // A distance still at -1 blocks the run; for example, two-gate velocity with
                    // no distance entered returns false.
                    if (ExperimentSharedPreferences.sharedInstance().getDistance() == (float) -1) {
                        return false;
                    }
                } else {
                    if (ExperimentSharedPreferences.sharedInstance().getWidth() == (float) -1) {
                        return false;
                    }
                }

            } else if (ExperimentSharedPreferences.sharedInstance().getTiming1() ==
                    AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ||
                    ExperimentSharedPreferences.sharedInstance().getTiming1() ==
                            AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {

                // Acceleration picks its length by photogate count. Exactly two selected photogate
                // entries need the distance; any other count needs the width. For example, one
                // photogate with width -1 returns false.
                if (sharedInstance().getNumberPhotogateSensors() == 2) {
                    if (ExperimentSharedPreferences.sharedInstance().getDistance() ==
                            (float) -1) {
                        return false;
                    }
                } else {
                    if (ExperimentSharedPreferences.sharedInstance().getWidth() == (float) -1) {
                        return false;
                    }
                }

            }

            // Timing experiments may use photogate sensors only
            if (getNumberPhotogateSensors() != getSelectedSensorsList().size()) {

                return false;

            }
        }
        return true;
    }

    public boolean isSnapshotRun() {
        return mIsSnapshotRun;
    }


    public void setIsSnapshotRun(boolean value) {
        mIsSnapshotRun = value;

    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException, so an unknown name yields null instead of an exception.
     */
    public static String getStringByResourceName(String aString, Resources res, String packageName) {
        int resId = res.getIdentifier(aString, "string", packageName);
        try {
            return res.getString(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Returns null when the library has no instance yet. Reads mActivity's resources, so an
     * activity must have been set.
     */
    public ArrayList<String> pairedBluetoothAndBleDevicesNames() {
        String defaultInternalLoggerName = null;
        final LabmatesHandler instance = LabmatesHandler.getInstance();
        if (instance == null) {
            return null;
        }
        mPairedBluetoothAndBleDevicesNames = new ArrayList<>(instance
                .getPairedDevicesNames());
        // The library reports the built-in logger under a fixed identifier. It is removed and a
        // display name is appended at the end of the list: each known tablet type gets its own
        // string resource, and other types keep the identifier itself.
        if (mPairedBluetoothAndBleDevicesNames
                .contains(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER)) {
            mPairedBluetoothAndBleDevicesNames
                    .remove(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER);
            switch (LabmatesHandler.getTabletType()) {
                case eEinstein1:
                    defaultInternalLoggerName = mActivity.getResources().getString(R.string.einstein_tablet);
                    break;
                case eEinstein_2:
                case eEinstein_T_2:
                    defaultInternalLoggerName = mActivity.getResources().getString(R.string.einstein_tablet_2);
                    break;
                default:
                    defaultInternalLoggerName = LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER;
                    break;
            }

            mPairedBluetoothAndBleDevicesNames.add(defaultInternalLoggerName);
        }
        return mPairedBluetoothAndBleDevicesNames;
    }

    /**
     * Returns "" when the library has no instance or is not connected. Otherwise it rebuilds the
     * paired-name list as pairedBluetoothAndBleDevicesNames does and then picks the active name.
     * The result is null when the connection type matches no case.
     */
    public String activeConnectionName() {

        String connectedDeviceName = null;
        String defaultInternalLoggerName = null;
        final LabmatesHandler instance = LabmatesHandler.getInstance();
        if (instance == null) {
            return "";
        }
        if (instance.isConnected()) {
            mPairedBluetoothAndBleDevicesNames = new ArrayList<>(instance
                    .getPairedDevicesNames());
            if (mPairedBluetoothAndBleDevicesNames == null) {
                mPairedBluetoothAndBleDevicesNames = new ArrayList<>();
            }
            if (mPairedBluetoothAndBleDevicesNames
                    .contains(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER)) {
                mPairedBluetoothAndBleDevicesNames
                        .remove(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER);

                switch (LabmatesHandler.getTabletType()) {
                    case eEinstein1:
                        defaultInternalLoggerName = mActivity.getResources().getString(R.string.einstein_tablet);
                        break;
                    case eEinstein_2:
                    case eEinstein_T_2:
                        defaultInternalLoggerName = mActivity.getResources().getString(R.string.einstein_tablet_2);
                        break;
                    default:
                        defaultInternalLoggerName = LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER;
                        break;
                }

                mPairedBluetoothAndBleDevicesNames.add(defaultInternalLoggerName);
            }
            // USB connections report the built-in logger display name from the switch above. That
            // name stays null when the internal identifier was not in the paired list. Bluetooth
            // and BLE report the library's connected device name.
            switch (instance.getConnectionType()) {
                case eConnectedWithUsb:
                    connectedDeviceName = defaultInternalLoggerName;
                    break;
                case eConnectedWithBlueTooth:
                case eConnectedWithBle:
                    connectedDeviceName = instance.getConnectedDeviceName();
                    break;
            }
            if (connectedDeviceName != null) {
                // Move the connected device to the top of the list
                if (mPairedBluetoothAndBleDevicesNames
                        .contains(connectedDeviceName)) {
                    mPairedBluetoothAndBleDevicesNames
                            .remove(connectedDeviceName);
                    mPairedBluetoothAndBleDevicesNames.add(0, connectedDeviceName);
                }
            }
            return connectedDeviceName;
        } else {
            return "";
        }
    }

    /**
     * The version getters return null until createInstance has built the handler, and otherwise
     * return the library's value.
     */
    public String bootVersion() {
        if (labmateHandler == null) {
            return null;
        }
        return labmateHandler.getBootVersion();
    }

    public String firmWareVersion() {
        if (labmateHandler == null) {
            return null;
        }
        return labmateHandler.getFirmWareVersion();
    }

    public String hardwareVersion() {
        if (labmateHandler == null) {
            return null;
        }
        return labmateHandler.getHardwareVersion_string();
    }

    /**
     * Returns the library's connected sensor list, or null while the library has no instance.
     */
    public ArrayList<ConnectedSensorParameters> getConnectedSensorsList() {
        if (LabmatesHandler.getInstance() == null)
            return null;
        return LabmatesHandler.getInstance().getConnectedSensorList();
    }

    public LinkedHashMap<String, ConnectedSensorParameters> getSelectedSensorsList() {
        return selectedSensorsList;
    }

    public SensorParameters getSensorParameters(EnumSensors sensorId) {
        return LabmatesHandler.getSensorInfo(sensorId);
    }

    /**
     * The ranges come from the library and are resolved with the application's resources, so this
     * works without an activity.
     */
    public TreeMap<Integer, String> getRangesParametersForSensor(EnumSensors enSensor, int measurementIndex, int measurementUnitValue) {
        return LabmatesHandler.getRangesParametersForSensor(enSensor, measurementIndex, measurementUnitValue, MiLABXApplication.sharedInstance().getResources());
    }

    /**
     * Requires the library instance to exist, since its result is used without a null check.
     */
    public boolean setZeroCalibration(int channel, EnumSensors sensorId, float inADCValue, int measurement_subIndex, int curveIndex) {
        return LabmatesHandler.getInstance().setZeroCalibration(channel, sensorId, inADCValue, measurement_subIndex, curveIndex);
    }

    /**
     * Asks the library whether the new status differs from the last accepted one. An unchanged
     * status returns false, and onStatusArrived stops there without notifying anyone. A changed
     * status is stored and the selection is rebuilt before the status listeners hear of it.
     * checkifChanged does not affect the result.
     */
    private boolean parseDeviceStatus(final CDeviceStatus status, boolean checkifChanged) {
        if (!LabmatesHandler.isDeviceStatusUpdated(status, deviceStatus)) {
            return false;
        }
        deviceStatus = status;
        refreshSelectionList();
        return true;

    }

    /**
     * Maps adapter and ISE sensor ids to their adapter family; any id not listed keeps
     * e_noAdapter. For example, DT_ISE_SODIUM gives e_dt_ise_sensor and EN_ISE_LEAD gives
     * e_ise_sensor.
     */
    public EnumSensorAdapterType updateSensorGenericType(EnumSensors aSensorID) {
        EnumSensorAdapterType type = EnumSensorAdapterType.e_noAdapter;
        switch (aSensorID) {
            case EN_GENERIC_ADAPTER:
                type = EnumSensorAdapterType.e_generic;
                break;
            case EN_GENERIC_ADAPTER_8V:
                type = EnumSensorAdapterType.e_generic8v;
                break;
            case EN_DT_FORCE_ADAPTER:
                type = EnumSensorAdapterType.e_dt_force_sensor;
                break;
            case EN_DT_ISE_5V_ADAPTER:
            case DT_ISE_AMMONIUM:
            case DT_ISE_POTASSIUM:
            case DT_ISE_CHLORIDE:
            case DT_ISE_NITRATE:
            case DT_ISE_BROMIDE:
            case DT_ISE_SODIUM:
            case DT_ISE_FLUORIDE:
            case DT_ISE_LEAD:
            case DT_ISE_CALCIUM:
                type = EnumSensorAdapterType.e_dt_ise_sensor;
                break;
            case EN_DT_MAGNETIC_ADAPTER:
                type = EnumSensorAdapterType.e_dt_magnetic_sensor;
                break;

            case EN_ISE_MULTI_RANGE_1:
            case EN_ISE_MULTI_RANGE_2:
            case EN_ISE_AMMONIUM:
            case EN_ISE_POTASSIUM:
            case EN_ISE_CHLORIDE:
            case EN_ISE_NITRATE:
            case EN_ISE_BROMIDE:
            case EN_ISE_SODIUM:
            case EN_ISE_FLUORIDE:
            case EN_ISE_LEAD:
            case EN_ISE_CALCIUM:
                type = EnumSensorAdapterType.e_ise_sensor;
                break;


        }
        return type;
    }

    /**
     * Selects the first connected sensor whose user id and channel match. The connected list comes
     * from the library, so its instance must exist.
     */
    public void selectSensor(EnumSensors sensorId, int channel, int measurementIndex, int curveIndex) {


        for (ConnectedSensorParameters s : LabmatesHandler.getInstance().getConnectedSensorList()) {
            if (s.getUserSensorId().getVal() == sensorId.getVal() &&
                    s.getChannelNumber() == channel) {

                // Builds the selection key; the channel is taken from the matched sensor, which
                // equals the channel argument here.
                String key = Integer.toString(sensorId.getVal()) +
                        "#" +
                        s.getChannelNumber() +
                        "#" +
                        Integer.toString(measurementIndex) +
                        "#" +
                        Integer.toString(curveIndex);
                // A key that is already selected ends the call with no notification, so selecting
                // the same curve twice is harmless.
                if (selectedSensorsList.get(key) != null) {
                    return;
                }

                // The entry is stored before the listener lookup. With no
                // LOGGER_SENSOR_DID_SELECTED listener the method returns right after this, and the
                // trigger list, port labels, rate preferences and DataManager stay unchanged.
                selectedSensorsList.put(key, s);

                ArrayList<Listener> listeners = getUserInteractionListenerForEvent(LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED);
                if (listeners == null) {
                    return;
                }
                if (s.getSensorInfoClone(false).canTrigger()) {
                    triggerSupportedSensorsList.put(Integer.toString(sensorId.getVal()) +
                            "#" +
                            s.getChannelNumber() +
                            "#" +
                            Integer.toString(measurementIndex) +
                            "#" +
                            Integer.toString(curveIndex), s);
                }
                // Port labels are recomputed and rate choices rechecked before anyone is told of
                // the selection.
                assignPortStrings();
                AppUtils.eliminateRatesAdnUpdatePreferenced();

                // DataManager is updated first, then each listener, all on the caller's thread.
                // refreshSelectionList instead posts its notice to the UI thread.
                DataManager.sharedInstance().onSensorDidSelected(s, channel, measurementIndex, curveIndex, true);

                for (Listener listener : listeners) {
                    ((LoggerEventHandler.onSensorDidSelected_Listener) listener).
                            onSensorDidSelected(s, channel, measurementIndex, curveIndex, true);
                }
                // Only the first matching connected sensor is handled.
                break;
            }
        }


    }

    /**
     * Mirrors selectSensor. An unselected key returns quietly, and the trigger entry is removed
     * only for trigger-capable sensors. Port labels are not recomputed here.
     */
    public void unSelectSensor(EnumSensors sensorId, int channel, int measurementIndex, int curveIndex) {


        for (ConnectedSensorParameters s : LabmatesHandler.getInstance().getConnectedSensorList()) {
            if (s.getUserSensorId().getVal() == sensorId.getVal() &&
                    s.getChannelNumber() == channel) {

                ConnectedSensorParameters tmp = selectedSensorsList.remove(Integer.toString(sensorId.getVal()) +
                        "#" +
                        s.getChannelNumber() +
                        "#" +
                        Integer.toString(measurementIndex) +
                        "#" +
                        Integer.toString(curveIndex));
                // A key that was not selected ends the call before any notification.
                if (tmp == null) {
                    return;
                }
                if (s.getSensorInfoClone(false).canTrigger()) {
                    triggerSupportedSensorsList.remove(Integer.toString(sensorId.getVal()) +
                            "#" +
                            s.getChannelNumber() +
                            "#" +
                            Integer.toString(measurementIndex) +
                            "#" +
                            Integer.toString(curveIndex));
                }



                // With no listeners registered the entry is already gone, but the rates,
                // DataManager and listeners are not told.
                ArrayList<Listener> listeners = getUserInteractionListenerForEvent(LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED);
                if (listeners == null) {
                    return;
                }
                AppUtils.eliminateRatesAdnUpdatePreferenced();
                DataManager.sharedInstance().onSensorDidSelected(s, channel, measurementIndex, curveIndex, false);
                for (Listener listener : listeners) {
                    ((LoggerEventHandler.onSensorDidSelected_Listener) listener).
                            onSensorDidSelected(s, channel, measurementIndex, curveIndex, false);
                }

                break;
            }
        }


    }

    /**
     * Returns the label stored by assignPortStrings, "" for a channel outside the array, and null
     * for any slot read before the first assignPortStrings call.
     */
    public String getPortString(int channel) {
        String ans = "";
        if (channel >= 0 && channel < portByChannelArr.length) {
            ans = portByChannelArr[channel];
        }
        return ans;
    }

    /**
     * Clears every label, picks the first channel number of the ports, and labels channels in two
     * passes. Channel numbers must stay below 20, and an even offset reads the slot after it,
     * because both are used as array indexes.
     */
    public void assignPortStrings() {

        Arrays.fill(portByChannelArr, "");

        int startChannel;
        // Initialize the channels numbers correctly according to logger type
        if (LabmatesHandler.isEinsteinTablet() && LabmatesHandler.getTabletType() != EnumDeviceType.eEinstein1) {
            startChannel = 0;
        } else {
            if (LabmatesHandler.getInstance().isStandAloneConnected() == false) {
                startChannel = 6;
            } else {
                startChannel = 5;
            }
        }
        Resources res = MiLABXApplication.sharedInstance().getResources();
        ArrayList<ConnectedSensorParameters> attachedSensorsList = LabmatesHandler.getInstance().getConnectedSensorList();
        // Both passes start at list position startChannel, so the first startChannel entries of
        // the connected list are never labeled. Entries on channel -1 are skipped.
        for (int i = startChannel; i < attachedSensorsList.size(); i++) {
            int channel = attachedSensorsList.get(i).getChannelNumber();
            if (channel == -1) {
                continue;

            }
            // The first pass labels odd offsets as the second half of a port: offsets 1, 3, 5 and
            // 7 become "1_2", "2_2", "3_2" and "4_2".
            if (channel == startChannel + 1) {
                portByChannelArr[channel] = "1_2";
            } else if (channel == startChannel + 3) {
                portByChannelArr[channel] = "2_2";
            } else if (channel == startChannel + 5) {
                portByChannelArr[channel] = "3_2";
            } else if (channel == startChannel + 7) {
                portByChannelArr[channel] = "4_2";

            }
        }

        // The second pass labels even offsets. A port whose odd neighbour was labeled gets "n_1",
        // otherwise plain "n". With start 6 and sensors on 6 and 7, channel 7 is "1_2" and channel
        // 6 is "1_1"; a lone sensor on 8 is "2".
        for (int i = startChannel; i < attachedSensorsList.size(); i++) {
            int channel = attachedSensorsList.get(i).getChannelNumber();
            if (channel == -1) {
                continue;
            }
            if (channel == startChannel) {
                if (portByChannelArr[channel + 1].compareTo("") != 0) {
                    portByChannelArr[channel] = "1_1";
                } else {
                    portByChannelArr[channel] = "1";
                }

            } else if (channel == startChannel + 2) {
                if (portByChannelArr[channel + 1].compareTo("") != 0) {
                    portByChannelArr[channel] = "2_1";
                } else {
                    portByChannelArr[channel] = "2";
                }
            } else if (channel == startChannel + 4) {
                if (portByChannelArr[channel + 1].compareTo("") != 0) {
                    portByChannelArr[channel] = "3_1";
                } else {
                    portByChannelArr[channel] = "3";
                }
            } else if (channel == startChannel + 6) {
                if (portByChannelArr[channel + 1].compareTo("") != 0) {
                    portByChannelArr[channel] = "4_1";
                } else {
                    portByChannelArr[channel] = "4";
                }
            }

        }

    }

    /**
     * Returns the position of the first connected sensor with the same user id, channel and
     * sub-channel, or -1 when there is none.
     */
    public int indexOfSensorInConnecteddSensorsList(ConnectedSensorParameters sensor) {
        int i = -1;
        for (ConnectedSensorParameters tmp : LabmatesHandler.getInstance().getConnectedSensorList()) {
            i += 1;
            if (sensor.getUserSensorId().getVal() == tmp.getUserSensorId().getVal() &&
                    sensor.getChannelNumber() == tmp.getChannelNumber() &&
                    sensor.getSubChannelNumber() == tmp.getSubChannelNumber()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as the overload above, with the three values passed as ints.
     */
    public int indexOfSensorInConnecteddSensorsList(int sensorId, int channel, int subchannel) {
        int i = -1;
        for (ConnectedSensorParameters tmp : LabmatesHandler.getInstance().getConnectedSensorList()) {
            i += 1;
            if (sensorId == tmp.getUserSensorId().getVal() &&
                    channel == tmp.getChannelNumber() &&
                    subchannel == tmp.getSubChannelNumber()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans every entry for the exact key built from the arguments and also checks that the stored
     * sensor has that id. Returns null when no entry matches.
     */
    public ConnectedSensorParameters findSensorInSelectedSensorsList(int sensorId, int channel, int measurementIndex, int curveIndex) {

        Iterator it = selectedSensorsList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((ConnectedSensorParameters) entry.getValue()).getUserSensorId().getVal() == sensorId && ((String) entry.getKey()).
                    compareTo(Integer.toString(sensorId) + "#" + channel + "#" + Integer.toString(measurementIndex) + "#" + Integer.toString(curveIndex)) == 0
                    ) {

                return (ConnectedSensorParameters) entry.getValue();
            }
        }
        return null;
    }


    /**
     * Returns the first connected sensor that matches id, channel and sub-channel, or null.
     */
    public ConnectedSensorParameters findSensorInConnecteddSensorsList(int sensorId, int channel, int subchannel) {
        for (ConnectedSensorParameters tmp : LabmatesHandler.getInstance().getConnectedSensorList()) {
            if (sensorId == tmp.getUserSensorId().getVal() &&
                    channel == tmp.getChannelNumber() &&
                    subchannel == tmp.getSubChannelNumber()) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Reconciles the selection with the library's connected list. New sensors have every
     * measurement selected, selections of vanished sensors are dropped, and DataManager hears of
     * each change. Listeners then get one whole-list notice, and the list is cached for the next
     * call. The trigger list is cleared first and rebuilt during the pass.
     */
    public void refreshSelectionList() {
        triggerSupportedSensorsList.clear();
        ArrayList<String> removalKeys = new ArrayList<>();
        ArrayList<ConnectedSensorParameters> currList = LabmatesHandler.getInstance()
                .getConnectedSensorList();
        // With a cache from an earlier call, only sensors missing from that cache are selected
        // automatically. A sensor the user unselected stays unselected while it remains connected.
        if (mConnectedSensorsListCache.size() != 0) {
            boolean stop;

            // Camera and device-internal sensors are never selected automatically.
            for (ConnectedSensorParameters tmp : currList) {
                stop = false;
                if (tmp.getUserSensorId() == EnumSensors.DEVICE_INTERNAL_CAMERA
                        || EnumSensors.isDeviceInternalSensor(tmp
                        .getUserSensorId())) {
                    continue;
                }

                // A sensor matches the cache when user id, channel and sub-channel are all equal;
                // a match means it was already handled and is skipped.
                for (ConnectedSensorParameters tmp2 : mConnectedSensorsListCache) {
                    if (tmp.getUserSensorId().getVal() == tmp2
                            .getUserSensorId().getVal()
                            && tmp.getChannelNumber() == tmp2.getChannelNumber()
                            && tmp.getSubChannelNumber() == tmp2
                            .getSubChannelNumber()) {
                        stop = true;
                        break;
                    }
                }

                if (tmp.getUserSensorId() == EnumSensors.DEVICE_INTERNAL_CAMERA
                        || EnumSensors.isDeviceInternalSensor(tmp
                        .getUserSensorId()) ||
                        stop) {
                    continue;
                }
                // Every measurement of a new sensor gets a key. The curve part is the unit index
                // saved in preferences for that sensor and measurement. For example, measurement 1
                // with unit index 2 on sensor 12, channel 6 gives "12#6#1#2".
                final List<SensorMeasurementParameters> measurements = tmp
                        .getSensorInfoClone(false).getMeasurements();
                for (int j = 0; j < measurements.size(); j++) {
                    SensorMeasurementParameters measurement = measurements
                            .get(j);
                    measurement.getViews();
                    final int curveUnitIndex = MiLABXSharedPreferences
                            .measurementUnitIndex(
                                    MiLABXApplication
                                            .sharedInstance(),
                                    tmp.getUserSensorId(), j);

                    String key = Integer.toString(tmp.getUserSensorId()
                            .getVal())
                            + "#"
                            + tmp.getChannelNumber()
                            + "#"
                            + Integer.toString(j)
                            + "#"
                            + Integer.toString(curveUnitIndex);
                    // Only keys not yet selected are added and reported to DataManager, so an
                    // existing entry is not reported twice.
                    if (selectedSensorsList.get(key) == null) {
                        selectedSensorsList.put(key, tmp);
                        DataManager.sharedInstance().onSensorDidSelected(tmp, tmp.getChannelNumber(), j, curveUnitIndex, true);
                    }
                }
            }

            // Second pass over the whole selection, including entries added just above. Entries
            // whose sensor is no longer connected are marked for removal. Kept entries that can
            // trigger go back into the cleared trigger list.
            Iterator it = selectedSensorsList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ConnectedSensorParameters selectedSensor = ((ConnectedSensorParameters) entry.getValue());
                stop = false;
                for (ConnectedSensorParameters tmp : currList) {
                    if (selectedSensor.getUserSensorId().getVal() == tmp
                            .getUserSensorId().getVal()
                            && selectedSensor.getChannelNumber() == tmp
                            .getChannelNumber()
                            && selectedSensor.getSubChannelNumber() == tmp
                            .getSubChannelNumber()) {
                        stop = true;
                        break;
                    }
                }
                if (!stop) {
                    removalKeys.add((String) entry.getKey());
                } else {

                    if (selectedSensor.getSensorInfoClone(false).canTrigger()) {
                        triggerSupportedSensorsList.put((String) entry.getKey(), selectedSensor);
                    }
                }
            }

            // Removal runs after the scan so the map is not changed while it is being iterated.
            // Parts 2 and 3 of the key give the measurement and curve; for example, "12#6#1#0"
            // reports measurement 1, curve 0 as unselected.
            for (String key : removalKeys) {
                String[] parts = key.split("\\#");
                /*
                 * should contain : sensorId,channel,measurementIndex,
                 * subMeasurementIndex
                 */
                ConnectedSensorParameters selectedSensor = selectedSensorsList.get(key);
                if (selectedSensor.getSensorInfoClone(false).canTrigger()) {
                    triggerSupportedSensorsList.remove(key);
                }
                ConnectedSensorParameters tmp = selectedSensorsList.remove(key);
                if (tmp == null) {
                    continue;
                }
                DataManager.sharedInstance().onSensorDidSelected(selectedSensor, selectedSensor.getChannelNumber(),
                        Integer.valueOf(parts[2]), Integer.valueOf(parts[3]),
                        false);
            }
        } else {

            // First call, or a call after an empty list was cached: every connected sensor except
            // camera and internal ones has each measurement selected. Trigger-capable entries are
            // added straight away, since no second pass runs here.
            for (ConnectedSensorParameters tmp : currList) {
                if (tmp.getUserSensorId() == EnumSensors.DEVICE_INTERNAL_CAMERA
                        || EnumSensors.isDeviceInternalSensor(tmp
                        .getUserSensorId())) {
                    continue;
                }
                final List<SensorMeasurementParameters> measurements = tmp
                        .getSensorInfoClone(false).getMeasurements();
                for (int j = 0; j < measurements.size(); j++) {
                    SensorMeasurementParameters measurement = measurements
                            .get(j);
                    measurement.getViews();
                    final int curveUnitIndex = MiLABXSharedPreferences
                            .measurementUnitIndex(
                                    MiLABXApplication
                                            .sharedInstance(),
                                    tmp.getUserSensorId(), j);
                    String key = Integer.toString(tmp.getUserSensorId()
                            .getVal())
                            + "#"
                            + tmp.getChannelNumber()
                            + "#"
                            + Integer.toString(j)
                            + "#"
                            + Integer.toString(curveUnitIndex);
                    if (selectedSensorsList.get(key) == null) {
                        selectedSensorsList.put(key, tmp);

                        if (tmp.getSensorInfoClone(false).canTrigger()) {
                            triggerSupportedSensorsList.put(key, tmp);
                        }
                        DataManager.sharedInstance().onSensorDidSelected(tmp, tmp.getChannelNumber(), j,
                                curveUnitIndex, true);
                    }
                }
            }
        }
        // Without user listeners the cache is not updated and the rates are not rechecked, so the
        // next call compares against the older cache again.
        ArrayList<Listener> listeners = getUserInteractionListenerForEvent(LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED);

        if (listeners == null) {
            return;
        }

        // A null sensor with -1 indices and false tells each listener that the whole selection
        // changed rather than one curve. The notice is posted to the UI thread, so mActivity must
        // be set.
        for (final Listener curr : listeners) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((LoggerEventHandler.onSensorDidSelected_Listener) curr).
                            onSensorDidSelected(null, -1, -1, -1, false);
                }
            });

        }
        // The cache is replaced only after all comparisons, so the next call compares against the
        // list seen now.
        AppUtils.eliminateRatesAdnUpdatePreferenced();
        mConnectedSensorsListCache.clear();
        mConnectedSensorsListCache.addAll(currList);

    }

    /**
     * True when the key built from the sensor's id and channel plus the two indexes is selected
     * and its stored sensor has the same id.
     */
    public boolean isSensorSelected(ConnectedSensorParameters sensor,
                                    int measurementIndex, int curveIndex) {
        Iterator it = selectedSensorsList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((ConnectedSensorParameters) entry.getValue())
                    .getUserSensorId().getVal() == sensor.getUserSensorId()
                    .getVal()
                    && ((String) entry.getKey()).compareTo(
                    Integer.toString(sensor.getUserSensorId().getVal())
                            + "#" + sensor.getChannelNumber() + "#"
                            + Integer.toString(measurementIndex) + "#"
                            + Integer.toString(curveIndex)) == 0) {

                return true;
            }
        }
        return false;
    }

    /**
     * Same test as the other overloads, but the scan holds this instance's lock.
     */
    public boolean isSensorSelected(EnumSensors sensorId, int channel,
                                    int measurementIndex, int curveIndex) {
        synchronized (this) {

            Iterator it = selectedSensorsList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (((ConnectedSensorParameters) entry.getValue())
                        .getUserSensorId().getVal() == sensorId.getVal()
                        && ((String) entry.getKey()).compareTo(
                        Integer.toString(sensorId.getVal()) + "#"
                                + channel + "#"
                                + Integer.toString(measurementIndex) + "#"
                                + Integer.toString(curveIndex)) == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same test, with the id taken from the sensor description and the channel passed in
     * separately.
     */
    public boolean isSensorSelected(SensorParameters sensor, int channel,
                                    int measurementIndex, int curveIndex) {
        Iterator it = selectedSensorsList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((ConnectedSensorParameters) entry.getValue())
                    .getUserSensorId().getVal() == sensor.getSensorID()
                    .getVal()
                    && ((String) entry.getKey()).compareTo(
                    Integer.toString(sensor.getSensorID().getVal())
                            + "#" + channel + "#"
                            + Integer.toString(measurementIndex) + "#"
                            + Integer.toString(curveIndex)) == 0) {
                return true;
            }
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Returns true if device is ein.Tablet or false if other device.
     */
    public boolean isEinsteinTablet() {
        return LabmatesHandler.isEinsteinTablet();
    }

    /**
     * Does nothing when no sensor is selected. Otherwise every selection entry adds its sensor's
     * channel, type and sub-channel to a timing trigger command, with the fixed value shown, and
     * the command is sent through the library.
     */
    public void sendTimingTriggerRun() {
        if (selectedSensorsList == null || selectedSensorsList.size() == 0) {
            return;
        }
        SystemUtils.GC();
        CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder timingBuilder = new CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder();
        // Add each selected sensor to command
        Iterator it = selectedSensorsList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ConnectedSensorParameters sensorDetails = ((ConnectedSensorParameters) entry
                    .getValue());
            timingBuilder.addChannel(
                    (short) sensorDetails.getChannelNumber(),
                    sensorDetails.getSensorType(), 0x0800,
                    sensorDetails.getSubChannelNumber());

        }
        LabmatesHandler.getInstance().sendTimingTriggerRun(timingBuilder.createCmd());
    }

    /**
     * Does nothing on an empty selection. The rate preference picks the interval, and from it the
     * sampling unit and the samples per time unit. The sample count is duration times samples per
     * second, truncated; for example, 10 s at 25 per second gives 250 samples.
     */
    public void sendRunCmd() {
        if (selectedSensorsList == null || selectedSensorsList.size() == 0) {
            return;
        }


        CommandParameters_run.CommandParameters_run_builder runCmd =
                new CommandParameters_run.CommandParameters_run_builder(true, false);
        AppUtils.ExperimentInterval setRateInterval =
                AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate());

        int timeUnits = AppUtils.getSamplesPerTimeUnitByTimeInterval(setRateInterval.TimeInterval);
        int duration = ExperimentSharedPreferences.sharedInstance().getDuration();
        float rate = ExperimentSharedPreferences.rateInSamplesPerSecond(ExperimentSharedPreferences.sharedInstance().getRate());

        runCmd.setSamplingTimeParams(
                AppUtils.getSamplingRateUnitByTimeInterval(setRateInterval.TimeInterval),
                timeUnits,
                (int) (duration * rate));
        // Each key adds one sensor with a one-curve list. The id comes from part 0 of the key, the
        // measurement and curve from parts 2 and 3, and the channel from the stored sensor. Part 1
        // is parsed but not used.
        Iterator it = selectedSensorsList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ConnectedSensorParameters sensor = ((ConnectedSensorParameters) entry.getValue());
            String[] parts = ((String) entry.getKey()).split("\\#");
            /** should contain : sensorId,portId,measurementIndex, curveIndex **/
            int sensorId = Integer.valueOf(parts[0]);
            int portId = Integer.valueOf(parts[1]);
            int measurementIndex = Integer.valueOf(parts[2]);
            int curveIndex = Integer.valueOf(parts[3]);

            ArrayList<Short> curves = new ArrayList<Short>(1);
            curves.add((short) curveIndex);
            runCmd.addSensor(EnumSensors.toEnum(sensorId),
                    sensor.getChannelNumber(),
                    sensor.getSensorType(), measurementIndex, curves);
        }
        // Sent with both flags false, whereas sendSnapshotCmd passes true as the second argument.
        LabmatesHandler.getInstance().sendRunCmd(runCmd, false, false);
    }

    public void sendStopCmd() {

        LabmatesHandler.getInstance().sendStop();
    }


    /**
     * Passes the old and new sensor ids for the channel straight to the library.
     */
    public void sendSetRangeCmd(int channel, EnumSensors oldSensor, EnumSensors sensor) {

        LabmatesHandler.getInstance().sendSetRange(channel, oldSensor, sensor);
    }

    /**
     * Builds a run that requests 0 samples for one sensor, with the sub-channel used as the single
     * curve. It marks the snapshot flag and sends it. A null description sends nothing.
     */
    public void sendSnapshotCmd(SensorParameters data, int channelNumber, int subChannelNumber) {
        if (data != null) {
            CommandParameters_run.CommandParameters_run_builder runCmd = new
                    CommandParameters_run.CommandParameters_run_builder(true, true);
            // set sampling rate
            AppUtils.ExperimentInterval setRateInterval;
            // The EN_CO2_NDIR sensor starts from 25 samples per second; every other sensor starts
            // from one sample per second.
            if (data.getSensorID() == EnumSensors.EN_CO2_NDIR) {
                setRateInterval = AppUtils.getExperimentInterval(
                        EnumExperimentRate.RATE_CODE_25_PER_SECOND);

            } else {
                setRateInterval = AppUtils.getExperimentInterval(
                        EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
            }
            AppUtils.ExperimentInterval senserMinimumRateInterval =
                    AppUtils.getExperimentInterval(data.getMinRate());
            EnumSamplingRateUnit tmpDefaultUnit;
            int timeUnits;
            // Of the starting interval and the interval of the sensor's minimum rate, the shorter
            // one sets the unit and the time units.
            if (setRateInterval.TimeInterval < senserMinimumRateInterval.TimeInterval) {
                tmpDefaultUnit = AppUtils.getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(
                        setRateInterval.DefaultUnit);
                timeUnits = AppUtils.getSamplesPerTimeUnitByTimeInterval(setRateInterval.TimeInterval);
            } else {
                tmpDefaultUnit = AppUtils.getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(
                        senserMinimumRateInterval.DefaultUnit);
                timeUnits = AppUtils.getSamplesPerTimeUnitByTimeInterval(senserMinimumRateInterval.TimeInterval);
            }
            runCmd.setSamplingTimeParams(tmpDefaultUnit, timeUnits, 0);
            //- add selected sensor
            ArrayList<Short> curves = new ArrayList<Short>(1);
            curves.add((short) subChannelNumber);
            runCmd.addSensor(data.getSensorID(), channelNumber, curves);
            SystemUtils.GC();

            // Send command, start
            mIsSnapshotRun = true;
            LabmatesHandler.getInstance().sendRunCmd(runCmd, true, false);

        }
    }

    /**
     * The third argument is matched against the sub-channel number. Returns null when nothing
     * matches.
     */
    public ConnectedSensorParameters connectedSensorById(EnumSensors
                                                                 sensorId, int channelNumber, int measurementIndex) {
        for (ConnectedSensorParameters s :
                LabmatesHandler.getInstance().getConnectedSensorList()) {
            if (s.getUserSensorId().getVal() == sensorId.getVal() &&
                    s.getChannelNumber() == channelNumber &&
                    s.getSubChannelNumber() == measurementIndex) {
                return s;
            }
        }
        return null;
    }
    //-----------------------------------------------------------------------------------------

    /**
     * Returns true if sensor is a DT force sensor.
     */
    public boolean isDtForceSensors(EnumSensors candidate) {
        // Covers the force adapter itself and every sensor in the sorted force list, which is
        // built on the first call.
        return candidate == EnumSensors.EN_DT_FORCE_ADAPTER || getDtForceSensors().contains(candidate);
    }

    /**
     * Queries the library's DT ISE and ISE lists on each call instead of the cached sorted copies,
     * and also accepts the two multi-range ids and the 5V adapter.
     */
    public boolean isDtIseSensors(EnumSensors candidate) {
        return candidate == EnumSensors.EN_ISE_MULTI_RANGE_1 ||
                candidate == EnumSensors.EN_ISE_MULTI_RANGE_2 ||
                candidate == EnumSensors.EN_DT_ISE_5V_ADAPTER ||
                LabmatesHandler.getDtIseSensorsListForAdapter().contains(candidate) ||
                LabmatesHandler.getISESensorsListForAdapter().contains(candidate);
    }

    public boolean isDtMagneticSensors(EnumSensors candidate) {
        return candidate == EnumSensors.EN_DT_MAGNETIC_ADAPTER || LabmatesHandler.getDtMagneticSensorsListForAdapter().contains(candidate);
    }

    /**
     * Returns true if sensor is generic.
     */
    public boolean is5VSensorsSensors(EnumSensors candidate) {

        // Covers the 5V adapter id and the cached sorted 5V list.
        return candidate == EnumSensors.EN_GENERIC_ADAPTER || get5VSensorsSensors().contains(candidate);
    }

    /**
     * Returns true if sensor is generic.
     */
    public boolean is8VSensorsSensors(EnumSensors candidate) {

        // Covers the 8V adapter id and the cached sorted 8V list.
        return candidate == EnumSensors.EN_GENERIC_ADAPTER_8V || get8VSensorsSensors().contains(candidate);
    }


    /**
     * Returns array list of all 8V sensor from LabmateHandler, sorted alphabetically.
     */
    public ArrayList<EnumSensors> get8VSensorsSensors() {

        // Sorts the library's list in place once, by localized sensor name ignoring case. Later
        // calls return the same list object, so changes made by a caller show up in every later
        // call.
        if (mSensorListGeneric8v == null) {

            mSensorListGeneric8v = LabmatesHandler
                    .get8VSensorsListForAdapter();

            // sort list
            Collections.sort(mSensorListGeneric8v,
                    new Comparator<EnumSensors>() {
                        @Override
                        public int compare(EnumSensors lhs,
                                           EnumSensors rhs) {
                            String s1 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(lhs).getSensorName());
                            String s2 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(rhs).getSensorName());
                            return s1.compareToIgnoreCase(s2);
                        }
                    });
        }
        return mSensorListGeneric8v;
    }


    /**
     * Returns array list of all 5V sensor from LabmateHandler, sorted alphabetically.
     */
    public ArrayList<EnumSensors> get5VSensorsSensors() {

        // Same lazy sort by localized name as the 8V list, for the 5V adapter sensors.
        if (mSensorListGeneric5v == null) {

            mSensorListGeneric5v = LabmatesHandler
                    .get5VSensorsListForAdapter();

            // sort list
            Collections.sort(mSensorListGeneric5v,
                    new Comparator<EnumSensors>() {
                        @Override
                        public int compare(EnumSensors lhs,
                                           EnumSensors rhs) {
                            String s1 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(lhs).getSensorName());
                            String s2 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(rhs).getSensorName());
                            return s1.compareToIgnoreCase(s2);
                        }
                    });
        }
        return mSensorListGeneric5v;
    }

    /**
     * Returns array list of DT force sensors from LabmateHandler, sorted alphabetically.
     */
    public ArrayList<EnumSensors> getDtForceSensors() {

        // Same lazy sort by localized name, for the sensors offered on the DT force adapter.
        if (mDtForceSensorsListForAdapter == null) {

            mDtForceSensorsListForAdapter = LabmatesHandler
                    .getDtForceSensorsListForAdapter();

            // sort list
            Collections.sort(mDtForceSensorsListForAdapter,
                    new Comparator<EnumSensors>() {
                        @Override
                        public int compare(EnumSensors lhs,
                                           EnumSensors rhs) {
                            String s1 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(lhs).getSensorName());
                            String s2 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(rhs).getSensorName());
                            return s1.compareToIgnoreCase(s2);
                        }
                    });
        }
        return mDtForceSensorsListForAdapter;
    }

    public ArrayList<EnumSensors> getDtIseSensors() {

        // Same lazy sort by localized name, for the DT ISE adapter sensors.
        if (mDtIseSensors == null) {

            mDtIseSensors = LabmatesHandler
                    .getDtIseSensorsListForAdapter();

            // sort list
            Collections.sort(mDtIseSensors,
                    new Comparator<EnumSensors>() {
                        @Override
                        public int compare(EnumSensors lhs,
                                           EnumSensors rhs) {
                            String s1 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(lhs).getSensorName());
                            String s2 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(rhs).getSensorName());
                            return s1.compareToIgnoreCase(s2);
                        }
                    });
        }
        return mDtIseSensors;
    }

    public ArrayList<EnumSensors> getDtMagneticSensors() {

        // Same lazy sort by localized name, for the DT magnetic adapter sensors.
        if (mDtMagneticSensors == null) {

            mDtMagneticSensors = LabmatesHandler
                    .getDtMagneticSensorsListForAdapter();

            // sort list
            Collections.sort(mDtMagneticSensors,
                    new Comparator<EnumSensors>() {
                        @Override
                        public int compare(EnumSensors lhs,
                                           EnumSensors rhs) {
                            String s1 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(lhs).getSensorName());
                            String s2 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(rhs).getSensorName());
                            return s1.compareToIgnoreCase(s2);
                        }
                    });
        }
        return mDtMagneticSensors;
    }

    /**
     * Returns array list of ISE sensors from LabmateHandler, sorted alphabetically.
     */
    public ArrayList<EnumSensors> getISESensorsList() {

        // Same lazy sort by localized name, for the ISE sensors.
        if (mISESensorsList == null) {

            mISESensorsList = LabmatesHandler
                    .getISESensorsListForAdapter();

            // sort list
            Collections.sort(mISESensorsList,
                    new Comparator<EnumSensors>() {
                        @Override
                        public int compare(EnumSensors lhs,
                                           EnumSensors rhs) {

                            String s1 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(lhs).getSensorName());
                            String s2 = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext(), getSensorParameters(rhs).getSensorName());
                            return s1.compareToIgnoreCase(s2);
                        }
                    });
        }
        return mISESensorsList;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Returns boolean is ok.
     */
    public boolean handleNewSensorSelection(int channelNumber,
                                            EnumSensors prevSensorType, EnumSensors prevSensorRange,
                                            EnumSensors newSensorType) {
        // Both sensor descriptions come from the library by id; the previous range id, not the
        // previous type, supplies the old range index.
        SensorParameters prevSensorInfo = LabmatesHandler
                .getSensorInfo(prevSensorRange);
        SensorParameters newSensorInfo = LabmatesHandler
                .getSensorInfo(newSensorType);
        boolean returnValue = true;

        switch (prevSensorType) {
            // A multi-range ISE sensor returns false and sends a set-range command only when the
            // range index changes. For example, picking another range of the same index sends
            // nothing.
            case EN_ISE_MULTI_RANGE_1:
            case EN_ISE_MULTI_RANGE_2:
                returnValue = false;
                if (prevSensorInfo.getSensorRangeIndex() != newSensorInfo
                        .getSensorRangeIndex()) {
                    LabmatesHandler.getInstance().sendSetRange(
                            channelNumber, prevSensorRange,
                            newSensorType);
                }
                break;
            // Every other previous type, listed or not, sends set-range unconditionally and leaves
            // the result true.
            case EN_GENERIC_ADAPTER:
            case EN_DT_FORCE_ADAPTER:
            case EN_DT_ISE_5V_ADAPTER:
            case DT_ISE_AMMONIUM:
            case DT_ISE_POTASSIUM:
            case DT_ISE_CHLORIDE:
            case DT_ISE_NITRATE:
            case DT_ISE_BROMIDE:
            case DT_ISE_SODIUM:
            case DT_ISE_FLUORIDE:
            case DT_ISE_LEAD:
            case DT_ISE_CALCIUM:
            case EN_DT_MAGNETIC_ADAPTER:
            default:
                {
                    LabmatesHandler.getInstance().sendSetRange(
                            channelNumber,
                            prevSensorRange, newSensorType);
                }
                break;
        }
        return returnValue;
    }
    //-----------------------------------------------------------------------------------------

    //==================================================================================================
    /*
     * ############################ Listeners ##############################
     */
    public void registerUserInteractionListener(Listener newListener, LoggerUserEvent[] events) {
        // Ignores a null listener or an empty event array. Otherwise the listener is added once to
        // the list of each event, and a list is created on first use. Dispatch casts without
        // checking, so the listener must implement the sub-interface matching each event.
        if (newListener == null || events == null || events.length == 0) {
            return;
        }

        ArrayList list = null;
        for (LoggerUserEvent event : events) {
            list = userInteractionListeners.get(event.toString());
            if (list == null) {
                list = new ArrayList<>();
                userInteractionListeners.put(event.toString(), list);
            }
            if (!list.contains(newListener))
                list.add(newListener);
        }

    }

    /**
     * Removes the listener from each named event's list. Lists are kept even when empty, so later
     * dispatch finds an empty list and calls no one.
     */
    public void unregisterUserInteractionListener(Listener listener, LoggerUserEvent[] events) {
        if (listener == null || events == null || events.length == 0) {
            return;
        }
        ArrayList<Listener> list = null;
        for (LoggerUserEvent event : events) {
            list = userInteractionListeners.get(event.toString());
            if (list != null && list.contains(listener)) {
                list.remove(listener);
            }
        }

    }

    private ArrayList<Listener> getUserInteractionListenerForEvent(LoggerUserEvent event) {
        return userInteractionListeners.get(event.toString());
    }

    /**
     * The next stop acknowledgement will clear the snapshot flag and then lower this one.
     */
    public void setNeedResetSnapshotFlag(boolean value) {
        mNeedResetSnapshotFlag = value;
    }



    /**
     * Same rules as registerUserInteractionListener, applied to the communication listener map.
     */
    public void registerCommunicationListener(Listener newListener, LoggerEvent[]
            events) {
        if (newListener == null || events == null || events.length == 0) {
            return;
        }

        ArrayList list = null;
        for (LoggerEvent event : events) {
            list = communicationListeners.get(event.toString());
            if (list == null) {
                list = new ArrayList<Listener>();
                communicationListeners.put(event.toString(), list);
            }
            if (!list.contains(newListener))
                list.add(newListener);
        }

    }

    /**
     * Same rules as unregisterUserInteractionListener, for communication events.
     */
    public void unregisterCommunicationListener(Listener listener, LoggerEvent[]
            events) {
        if (listener == null || events == null || events.length == 0) {
            return;
        }
        ArrayList<Listener> list = null;
        for (LoggerEvent event : events) {
            list = communicationListeners.get(event.toString());
            if (list != null && list.contains(listener)) {
                list.remove(listener);
            }
        }

    }

    private ArrayList<Listener> getCommunicationListenersForEvent(LoggerEvent event) {
        return communicationListeners.get(event.toString());
    }

    /**
     * Each constant carries a string equal to its own name, and toString returns it; that string
     * is the key of communicationListeners.
     */
    public enum LoggerEvent {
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
        LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT("LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT");

        private final String value;

        LoggerEvent(String aValue) {
            value = aValue;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The only user event; both selection changes and whole-list refreshes are reported under it.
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

    /**
     * Marker type stored in the listener maps; dispatch casts each one to the sub-interface of the
     * event it was registered for.
     */
    public interface Listener {
    }

    public interface onHandShakeArrived_Listener extends Listener {
        public void onHandShakeArrived(CDeviceHandShake deviceHandShake);
    }

    public interface onExperimentTransferEnded_Listener extends Listener {
        public void onExperimentTransferEnded();
    }

    public interface onDataPacketArrived_Listener extends Listener {
        public void onDataPacketArrived(ArrayList<float[]> dataPacket, int samplesPerChannl);
    }

    public interface onStatusArrived_Listener extends Listener {
        public void onStatusArrived(CDeviceStatus deviceStatus);
    }

    public interface onInternalSensorsInitialized_Listener extends Listener {
        public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> externalAttachedSensorsList);
    }

    public interface onSetSensorRangeArrived_Listener extends Listener {
        public void onSetSensorRangeArrived();
    }

    public interface onDownloadHeaderArrived_Listener extends Listener {
        public void onDownloadHeaderArrived(ExperimentDownloadHeader deviceDownloadHeader);
    }

    public interface onDownloadEnded_Listener extends Listener {
        public void onDownloadEnded();
    }

    public interface onShuttingDown_Listener extends Listener {
        public void onShuttingDown();
    }

    public interface onRunStarted_Listener extends Listener {
        public void onRunStarted();
    }

    public interface onRunEnded_Listener extends Listener {
        public void onRunEnded();
    }

    public interface onStopAck_Listener extends Listener {
        public void onStopAck();
    }

    public interface onComFailed_Listener extends Listener {
        public void onComFailed(EnumCommFailedReason failureReason);
    }

    public interface onGoodByeSent_Listener extends Listener {
        public void onGoodByeSent();
    }

    public interface onFirmwareUpdateStarted_Listener extends Listener {
        public void onFirmwareUpdateStarted(int packetAmount);
    }

    public interface onFirmwareUpdateProgress_Listener extends Listener {
        public void onFirmwareUpdateProgress(int packetIndex);
    }

    public interface onFirmwareUpdateFinished_Listener extends Listener {
        public void onFirmwareUpdateFinished(boolean error);
    }

    public interface onFirmwareUpdateError_Listener extends Listener {
        public void onFirmwareUpdateError(boolean isOk);
    }

    public interface onBootUpdateStarted_Listener extends Listener {
        public void onBootUpdateStarted(int packetAmount);
    }

    public interface onBootUpdateProgress_Listener extends Listener {
        public void onBootUpdateProgress(int packetIndex);
    }

    public interface onBootUpdateFinished_Listener extends Listener {
        public void onBootUpdateFinished(boolean error);
    }

    public interface onEnterDfuModeAcked_Listener extends Listener {
        public void onEnterDfuModeAcked();
    }

    public interface onDfuModeAcked_Listener extends Listener {
        public void onEnterDfuModeAcked();
    }

    public interface onJumpFromBootToAppAck_Listener extends Listener {
        public void onJumpFromBootToAppAck();
    }

    public interface onTimingPacketArrived_Listener extends Listener {
        public void onTimingPacketArrived(CTimingInfo aTimingInfo);
    }

    public interface onTimingRunAcked_Listener extends Listener {
        public void onTimingRunAcked();
    }


    public interface onDfuModeConnected_Listener extends Listener {
        public void onDfuModeConnected(final UsbDeviceConnection connection);
    }

    public interface onMateButtonPressed_Listener extends Listener {
        public void onMateButtonPressed();
    }

    public interface onMateButtonReleased_Listener extends Listener {
        public void onMateButtonReleased();
    }

    public interface onTestLoggerIIEnded_Listener extends Listener {
        public void onTestLoggerIIEnded(final TestLoggerIIResult result);
    }

    public interface onSensorDataReady_Listener extends Listener {
        public void onSensorDataReady(final EnumSensors enSensorID, final int port, boolean needAdditionalUpdate);
    }

    public interface onDebugNotificationSignal_Listener extends Listener {
        public void debugNotificationSignal(final Object owner);
    }

    /**
     * aSensor is null and the three ints are -1 when the whole selection was rebuilt by
     * refreshSelectionList; otherwise they name the one curve and isSelected tells which way it
     * changed.
     */
    public interface onSensorDidSelected_Listener extends Listener {
        public void onSensorDidSelected(final ConnectedSensorParameters aSensor, int channel, int measurement_subIndex, int curve, boolean isSelected);
    }
    //==================================================================================================

    public void registerConnectionListener(Listener newListener, ConnectionEvent[] events) {
        if (newListener == null || events == null || events.length == 0) {
            return;
        }

        ArrayList list = null;
        for (ConnectionEvent event : events) {
            list = connectionListeners.get(event.toString());
            if (list == null) {
                list = new ArrayList<Listener>();
                connectionListeners.put(event.toString(), list);
            }
            if (!list.contains(newListener))
                list.add(newListener);
        }

    }

    public void unregisterConnectionListener(Listener listener, ConnectionEvent[] events) {
        if (listener == null || events == null || events.length == 0) {
            return;
        }
        ArrayList<Listener> list = null;
        for (ConnectionEvent event : events) {
            list = connectionListeners.get(event.toString());
            if (list != null && list.contains(listener)) {
                list.remove(listener);
            }
        }
    }

    private ArrayList<Listener> getConnectionListenersForEvent(ConnectionEvent event) {
        return connectionListeners.get(event.toString());
    }

    //==============================================================================================
    class CommunicationBroker implements LabMateLoggerProtocol {

        /**
         * Most callbacks read the listener list on the library's thread and post one runnable that
         * loops over it on the UI thread. The loop reads the live list, so registrations made
         * before it runs still count.
         */
        private final String TAG = CommunicationBroker.class.getName();

        @Override
        public void onHandShakeArrived(
                final CDeviceHandShake deviceHandShake) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT);
            if (listeners == null) {
                return;
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onHandShakeArrived_Listener) curr).onHandShakeArrived(deviceHandShake);
                    }
                }
            });
        }

        @Override
        public void onExperimentTransferEnded() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_EXPERIMENT_TRANSFER_ENDED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onExperimentTransferEnded_Listener) curr).onExperimentTransferEnded();
                    }
                }
            });
        }

        /**
         * Holds the broker's lock and drops packets unless the active experiment is running.
         * DataManager stores the data on the callback thread before listeners are told. The
         * timestamp is written only when listeners exist.
         */
        @Override
        public synchronized void onDataPacketArrived(final ArrayList<float[]> dataPacket, final int samplesPerChannl) {
            if (!DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
                return;
            }

            Log.d("_OPT_", "[ " + TAG + " ]onDataPacketArrived()");
            DataManager.sharedInstance().handleExperimentData(dataPacket, samplesPerChannl);
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onDataPacketArrived_Listener) curr).onDataPacketArrived(dataPacket, samplesPerChannl);
                    }
                }
            });
            mLastTimeSentChangesFromData = System.currentTimeMillis();
        }

        /**
         * A status identical to the last accepted one is dropped. A changed one first rebuilds the
         * selection through parseDeviceStatus and then reaches the status listeners.
         */
        @Override
        public void onStatusArrived(final CDeviceStatus deviceStatus) {
            if (!parseDeviceStatus(deviceStatus, false)) {
                return;
            }
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onStatusArrived_Listener) curr).onStatusArrived(deviceStatus);
                    }
                }
            });

        }

        @Override
        public void onInternalSensorsInitialized(final ArrayList<ConnectedSensorParameters> internalAttachedSensorsList) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_INTERNAL_SENSORS_INITIALIZED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onInternalSensorsInitialized_Listener) curr).onInternalSensorsInitialized(internalAttachedSensorsList);
                    }
                }
            });
        }

        @Override
        public void onSetSensorRangeArrived() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onSetSensorRangeArrived_Listener) curr).onSetSensorRangeArrived();
                    }
                }
            });
        }

        @Override
        public void onDownloadHeaderArrived(final ExperimentDownloadHeader deviceDownloadHeader) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onDownloadHeaderArrived_Listener) curr).onDownloadHeaderArrived(deviceDownloadHeader);
                    }
                }
            });


        }

        @Override
        public void onDownloadEnded() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DOWNLOAD_ENDED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onDownloadEnded_Listener) curr).onDownloadEnded();
                    }
                }
            });
        }

        @Override
        public void onShuttingDown() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onShuttingDown_Listener) curr).onShuttingDown();
                    }
                }
            });
        }

        /**
         * The running flag is set before anything else, so data packets that follow are no longer
         * dropped. One runnable is posted per listener rather than one loop.
         */
        @Override
        public synchronized void onRunStarted() {
            Log.d("_OPT_", "[ " + TAG + " ]onRunStarted()");

            DataManager.sharedInstance().getActiveExperiment().setIsRunning(true);
            mLastTimeSentChangesFromData = 0;
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_RUN_STARTED_EVENT);
            if (listeners == null) {
                return;
            }

            for (final Listener curr : listeners) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((onRunStarted_Listener) curr).onRunStarted();
                    }
                });

            }
        }

        /**
         * The listener calls are posted before the running flag is cleared on the callback thread,
         * so they run on the UI thread after the clear has been requested.
         */
        @Override
        public void onRunEnded() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_RUN_ENDED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onRunEnded_Listener) curr).onRunEnded();
                    }
                }
            });
            DataManager.sharedInstance().getActiveExperiment().setIsRunning(false);
        }

        /**
         * Posts a runnable even with no listeners, because the snapshot reset must still run. It
         * clears the running flag on the callback thread.
         */
        @Override
        public void onStopAck() {
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_STOP_ACK_EVENT);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (listeners != null) {
                        for (Listener curr : listeners) {
                            ((onStopAck_Listener) curr).onStopAck();
                        }
                    }
                    // Snapshot flag
                    if (mNeedResetSnapshotFlag == true) {
                        LoggerEventHandler.sharedInstance().setIsSnapshotRun(false);
                        mNeedResetSnapshotFlag = false;
                    }
                }
            });

            DataManager.sharedInstance().getActiveExperiment().setIsRunning(false);

        }

        /**
         * Buffer problems and connection loss show a timeout notification. Connection loss then
         * reconnects and reports nothing more. Other failures are reported as a run end during a
         * run, or as a communication failure otherwise.
         */
        @Override
        public void onComFailed(final EnumCommFailedReason errorCode) {
            if (errorCode == EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_TOO_SMALL
                    || errorCode == EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_OVERRUN
                    || errorCode == EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        NotificationHandler
                                .sharedInstance()
                                .showApplicationNotification(
                                        mActivity,
                                        mActivity
                                                .getString(R.string.dialog_readTimeout_title),
                                        Notification.libui_ALERT, 0,
                                        true, null);

                    }
                });

            }

            // After a lost connection the brokers are handed to the library again through
            // reconnect; no run-end or failure listener is called.
            if (errorCode == EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS) {
                reconnect();
                return;
            }
            if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
                final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_RUN_ENDED_EVENT);
                if (listeners == null) {
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        for (Listener curr : listeners) {
                            ((onRunEnded_Listener) curr).onRunEnded();
                        }
                    }
                });
            } else {
                final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
                if (listeners == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        for (Listener curr : listeners) {
                            ((onComFailed_Listener) curr).onComFailed(errorCode);
                        }
                    }
                });
            }
        }

        @Override
        public void onGoodByeSent() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_GOODBEY_SENT_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onGoodByeSent_Listener) curr).onGoodByeSent();
                    }
                }
            });

        }

        /**
         * Firmware and boot update progress, and the DFU mode and jump acknowledgements, are
         * passed to listeners directly on the library's thread instead of being posted to the UI
         * thread.
         */
        @Override
        public void OnFirmwareUpdateStarted(int packetAmount) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_STARTED_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onFirmwareUpdateStarted_Listener) curr).onFirmwareUpdateStarted(packetAmount);
            }
        }

        @Override
        public void OnFirmwareUpdateProgress(int packetIndex) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onFirmwareUpdateProgress_Listener) curr).onFirmwareUpdateProgress(packetIndex);
            }

        }

        @Override
        public void OnFirmwareUpdateFinished(boolean error) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onFirmwareUpdateFinished_Listener) curr).onFirmwareUpdateFinished(error);
            }
        }

        @Override
        public void OnFirmwareUpdateError(boolean error) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_ERROR_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onFirmwareUpdateError_Listener) curr).onFirmwareUpdateError(error);
            }

        }

        @Override
        public void OnBootUpdateStarted(int packetAmount) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_STARTED_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onBootUpdateStarted_Listener) curr).onBootUpdateStarted(packetAmount);
            }
        }

        @Override
        public void OnBootUpdateProgress(int packetIndex) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_PROGRESS_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onBootUpdateProgress_Listener) curr).onBootUpdateProgress(packetIndex);
            }

        }

        @Override
        public void OnBootUpdateFinished(boolean error) {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_FINISHED_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onBootUpdateFinished_Listener) curr).onBootUpdateFinished(error);
            }

        }

        @Override
        public void onEnterDfuModeAcked() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_ENTER_DFU_MODE_ACKED_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onEnterDfuModeAcked_Listener) curr).onEnterDfuModeAcked();
            }
        }

        @Override
        public void onJumpFromBootToAppAck() {
            ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_JUMP_FROM_BOOT_TO_APP_ACK_EVENT);
            if (listeners == null) {
                return;
            }
            for (Listener curr : listeners) {
                ((onJumpFromBootToAppAck_Listener) curr).onJumpFromBootToAppAck();
            }

        }

        /**
         * DataManager receives the timing data on the callback thread before the listeners are
         * posted.
         */
        @Override
        public void onTimingPacketArrived(final CTimingInfo aTimingInfo) {
            DataManager.sharedInstance().handleExperimentTimingData(aTimingInfo);

            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onTimingPacketArrived_Listener) curr).onTimingPacketArrived(aTimingInfo);
                    }
                }
            });
        }

        @Override
        public void onTimingRunAcked() {
            // Timing values of the active folder are reset as soon as the logger acknowledges the
            // timing run, before any listener hears of it.
            DataManager.sharedInstance().getActiveExperiment().getActiveFolder().initTimingParams();

            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onTimingRunAcked_Listener) curr).onTimingRunAcked();
                    }
                }
            });
        }

        @Override
        public void onDfuModeConnected(final UsbDeviceConnection connection) {
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DFU_MODE_CONNECTED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onDfuModeConnected_Listener) curr).onDfuModeConnected(connection);
                    }
                }
            });
        }

        @Override
        public void onMateButtonPressed() {
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_MATE_BUTTON_PRESSED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onMateButtonPressed_Listener) curr).onMateButtonPressed();
                    }
                }
            });

        }

        @Override
        public void onMateButtonReleased() {
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_MATE_BUTTON_RELEASED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onMateButtonReleased_Listener) curr).onMateButtonReleased();
                    }
                }
            });

        }

        @Override
        public void onTestLoggerIIEnded(final TestLoggerIIResult aTestResult) {
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TEST_LOGGER_IIENDED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onTestLoggerIIEnded_Listener) curr).onTestLoggerIIEnded(aTestResult);
                    }
                }
            });

        }

        @Override
        public void onSensorDataReady(final EnumSensors enSensorID, final int aPortNumber, final EnumSensorResult sensorResult) {
            // The listeners of this version take true for a result they can show.
            final boolean needAdditionalUpdate = sensorResult == EnumSensorResult.ok;
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SENSOR_DATA_READY_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onSensorDataReady_Listener) curr).onSensorDataReady(enSensorID, aPortNumber, needAdditionalUpdate);
                    }
                }
            });

        }

        @Override
        public void debugNotificationSignal(final Object aOwnerInfo) {
            final ArrayList<Listener> listeners = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT);
            if (listeners == null) {
                return;
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onDebugNotificationSignal_Listener) curr).debugNotificationSignal(aOwnerInfo);
                    }
                }
            });

        }


        /**
         * Extra callbacks that the library interface does not declare here; each one does nothing.
         */
        public void onExternalAccessoryUsbConnected() {
        }

        public void onExternalAccessoryUsbSetDeviceFailed(final UsbDevice device) {
        }


        public void onExternalAccessoryCommError() {
        }

        public void onExternalAccessoryDfuProgramStarted(int totalPackets) {
        }

        public void onExternalAccessoryDfuProgramProgress(int currPacket) {
        }

        public void onExternalAccessoryDfuProgramEnded(int errorCode) {
        }

        public void onExternalAccessoryNeedUpdate() {
        }

        public void onExternalAccessoryMessage(String message, int code) {
        }

        /**
         * Offline runs, battery reports and calibration acknowledgements are not handled by this
         * version of the program; they are accepted and ignored.
         */
        @Override
        public void onOfflineRunSent() {
        }

        @Override
        public void onOfflineRunEnded() {
        }

        @Override
        public void onBatteryStatusArrived(DeviceBattery bat) {
        }

        @Override
        public void onSetCalibrationAck() {
        }

        @Override
        public void onCalibrationProgressUpdate(float progress) {
        }
    }

    //==============================================================================================
    /*
     * ############################ Connection Events ##############################
     */
    public enum ConnectionEvent {

        /**
         * String values equal the constant names; toString supplies the key of
         * connectionListeners.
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
        CONNECTION_BOOTLOADER_UPDATE_END_EVENT("CONNECTION_BOOTLOADER_UPDATE_END_EVENT");

        private final String value;

        ConnectionEvent(String aValue) {
            value = aValue;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Receives the status that came with a successful connection init; the broker sets the
     * connected flag before posting.
     */
    public interface onConnectionInitOk_Listener extends Listener {
        public void ConnectionEvents_ConnectionInitOk(final CDeviceStatus deviceStatus);
    }

    public interface onBleDevicesDiscovered_Listener extends Listener {
        public void onBleDevicesDiscovered(final ArrayList<String> mBleDevicesList, boolean continueScan);
    }

    public interface onBleDeviceConnected_Listener extends Listener {
        public void onBleDeviceConnected(final String bleDeviceName);
    }

    public interface onBleDeviceFailedToConnect_Listener extends Listener {
        public void onBleDeviceFailedToConnect(final int errorCode);
    }

    public interface onBleDeviceDisconnected_Listener extends Listener {
        public void onBleDeviceDisconnected(final String name);
    }

    public interface onBluetoothDeviceConnectionFinished_Listener extends Listener {
        public void onBluetoothDeviceConnectionFinished(final String bluetoothDeviceName, boolean isConnected);
    }

    public interface onConnectionInitFailed_Listener extends Listener {
        public void ConnectionEvents_ConnectionInitFailed(final EnumCommFailedReason aCommFailedReason);
    }

    public interface onDeviceOnDfuMode_Listener extends Listener {
        public void ConnectionEvents_DeviceOnDfuMode(final UsbDeviceConnection aUsbConnection);
    }

    public interface onPlugChargerForFwUpdate_Listener extends Listener {
        public void ConnectionEvents_plugChargerForFwUpdate();
    }

    public interface onFirmwareUpgradeStarted_Listener extends Listener {
        public void ConnectionEvents_firmwareUpgradeStarted(final int packetAmount);
    }

    public interface onFirmwareUpgradeProgress_Listener extends Listener {
        public void ConnectionEvents_firmwareUpgradeProgress(int packetIndex);
    }

    public interface onFirmwareUpgradeEnded_Listener extends Listener {
        public void ConnectionEvents_firmwareUpgradeEnded(boolean error);
    }

    public interface onFirmwareUpgradeError_Listener extends Listener {
        public void ConnectionEvents_firmwareUpgradeError(boolean isOk);
    }

    public interface onBootloaderUpgradeStarted_Listener extends Listener {
        public void ConnectionEvents_bootloaderUpgradeStarted(final int packetAmount);
    }

    public interface onBootloaderUpgradeProgress_Listener extends Listener {
        public void ConnectionEvents_bootloaderUpgradeProgress(final int packetIndex);
    }

    public interface onBootloaderUpgradeEnded_Listener extends Listener {
        public void ConnectionEvents_bootloaderUpgradeEnded(boolean error);
    }

    /**
     * Every callback holds the broker's lock while it reads the listener map and posts to the UI
     * thread. The listener calls themselves run later, outside that lock.
     */
    class ConnectionBroker implements I_ConnectionEvents {

        private final String TAG = ConnectionBroker.class.getName();

        @Override
        public synchronized void ConnectionEvents_ConnectionInitOk(final CDeviceStatus deviceStatus) {
            // The flag is updated before the listener lookup, so it changes even when nobody
            // listens.
            mIsConnected = true;
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_INIT_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onConnectionInitOk_Listener) curr).ConnectionEvents_ConnectionInitOk(deviceStatus);
                            }

                        }
                    });

        }

        @Override
        public synchronized void onBleDevicesDiscovered(final ArrayList<String> mBleDevicesList, final boolean tryingToConnectToDefaultBle) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCOVERED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    for (Listener curr : listeners) {
                        ((onBleDevicesDiscovered_Listener) curr).onBleDevicesDiscovered(mBleDevicesList, tryingToConnectToDefaultBle);
                    }

                }
            });
        }

        @Override
        public synchronized void onBleDeviceConnected(final String bleDeviceName) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onBleDeviceConnected_Listener) curr).onBleDeviceConnected(bleDeviceName);
                            }

                        }
                    });
        }


        @Override
        public synchronized void onBleDeviceFailedToConnect(int errorCode) {
            final int errorCodeFinal = errorCode;
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onBleDeviceFailedToConnect_Listener) curr).onBleDeviceFailedToConnect(errorCodeFinal);
                            }

                        }
                    });
        }

        @Override
        public synchronized void onBleDeviceDisconnected(final String bleName) {

            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onBleDeviceDisconnected_Listener) curr).onBleDeviceDisconnected(bleName);
                            }

                        }
                    });
        }

        @Override
        public synchronized void onBluetoothDeviceConnectionFinished(final String deviceName, boolean isConnected) {
            // The connected flag follows the Bluetooth result before listeners are looked up; the
            // copy is what the posted runnable passes on.
            mIsConnected = isConnected;
            final boolean isConnectedCopy = isConnected;
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onBluetoothDeviceConnectionFinished_Listener) curr).onBluetoothDeviceConnectionFinished(deviceName, isConnectedCopy);
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason e) {
            // Cleared before the lookup, so a failed init marks the handler disconnected even with
            // no listeners.
            mIsConnected = false;
            final EnumCommFailedReason eCopy = e;
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // An exception from one listener ends the loop, so listeners after it
                            // are not called, and the exception is dropped.
                            try {
                                for (Listener curr : listeners) {
                                    ((onConnectionInitFailed_Listener) curr).ConnectionEvents_ConnectionInitFailed(eCopy);
                                }
                            } catch (Exception ex) {

                            }
                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_DeviceOnDfuMode(final UsbDeviceConnection e) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_DEVICE_DFU_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onDeviceOnDfuMode_Listener) curr).ConnectionEvents_DeviceOnDfuMode(e);
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_plugChargerForFwUpdate() {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onPlugChargerForFwUpdate_Listener) curr).ConnectionEvents_plugChargerForFwUpdate();
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeStarted(final int packetAmount) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onFirmwareUpgradeStarted_Listener) curr).ConnectionEvents_firmwareUpgradeStarted(packetAmount);
                            }

                        }
                    });

        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeProgress(final int packetIndex) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onFirmwareUpgradeProgress_Listener) curr).ConnectionEvents_firmwareUpgradeProgress(packetIndex);
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeEnded(boolean error) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_END_EVENT);
            if (listeners == null) {
                return;
            }
            // The error value is copied into a final local so the posted runnable can pass it on.
            final boolean errorCopy = error;
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onFirmwareUpgradeEnded_Listener) curr).ConnectionEvents_firmwareUpgradeEnded(errorCopy);
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_firmwareUpgradeError(boolean isOk) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT);
            if (listeners == null) {
                return;
            }
            final boolean errorCopy = isOk;
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onFirmwareUpgradeError_Listener) curr).ConnectionEvents_firmwareUpgradeError(errorCopy);
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_bootloaderUpgradeStarted(final int packetAmount) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onBootloaderUpgradeStarted_Listener) curr).ConnectionEvents_bootloaderUpgradeStarted(packetAmount);
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_bootloaderUpgradeProgress(final int packetIndex) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT);
            if (listeners == null) {
                return;
            }
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onBootloaderUpgradeProgress_Listener) curr).ConnectionEvents_bootloaderUpgradeProgress(packetIndex);
                            }

                        }
                    });
        }

        @Override
        public synchronized void ConnectionEvents_bootloaderUpgradeEnded(boolean error) {
            ArrayList<Listener> listeners = getConnectionListenersForEvent(ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_END_EVENT);
            if (listeners == null) {
                return;
            }
            final boolean errorCopy = error;
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (Listener curr : listeners) {
                                ((onBootloaderUpgradeEnded_Listener) curr).ConnectionEvents_bootloaderUpgradeEnded(errorCopy);
                            }

                        }
                    });
        }

        /**
         * This version has no listeners for a lost logger; it only records that the connection is
         * gone.
         */
        @Override
        public synchronized void onLoggerDisconnected(int loggerId) {
            mIsConnected = false;
        }
    }
}
