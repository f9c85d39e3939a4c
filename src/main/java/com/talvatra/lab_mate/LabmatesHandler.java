/*
 * Acts as the process-wide front end for a sensor logger reached over internal USB, external USB,
 * classic Bluetooth or BLE. A singleton built by createInstance owns a LabmateConnectionManager
 * and a message handler, and turns user requests such as connect, run, stop, download, calibration
 * and firmware update into commands sent through that manager. Logger and link events come in two
 * ways: as protocol message codes dispatched by handleMessage, or through the protected on…
 * callbacks. Both are forwarded to the registered I_ConnectionEvents and LabMateLoggerProtocol
 * listeners. A self-rescheduling status or keep-alive timer on the same handler watches the link;
 * when it is lost, the handler resets the internal or BLE logger and checkIfNeedSendRun resends
 * the saved run parameters. createInstance must run before getInstance returns an object or any
 * instance method is used, and release tears the state down again.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.talvatra.lab_mate.CBlackBoxDataConverter.DataTrigger;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_Buzzer;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_DownloadFrom;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_LedSequence;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_setFactoryCalibration;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_setId;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_setSensorRange;
import com.talvatra.lab_mate.CommandParameters_run.CommandParameters_run_builder;
import com.talvatra.lab_mate.CommandParameters_run.RunParams;
import com.talvatra.lab_mate.CommandParameters_run.SensorRunParams;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.talvatra.lab_mate.CLabMateManager.getRawValueFromSensorValue;
import static com.talvatra.utils.Utils.ParseDoubleLocale;
import static com.talvatra.utils.Utils.ParseFloatLocale;
import static com.talvatra.utils.Utils.log2File;

/**
 * The main class responsible for handling labmate related operations
 *
 */
public final class LabmatesHandler implements StaticHandlerFactory.IStaticHandler, Sensor_ComplexFamily.I_SensorSignals {

    /**
     * Returned unchanged by getApiVersion; no other method in the class reads it.
     */
    private static final double API_VERSION = 0.9;

    /**
     * Firmware threshold used by getConnectedDeviceName. An external USB logger whose handshake
     * firmware version is above 3.74 is named with BLE_DEVICE_IDENTIFIER; at or below it, the name
     * uses REGULAR_BLUETOOTH_DEVICE_IDENTIFIER.
     */
    public static double LAB_MATE_1_LAST_VERSION = 3.74;
    /**
     * initBeforeDownload compares the handshake firmware against this value. Below it, a sensor
     * with no selected views still gets one result entry on measurement 0, view 0; at or above it,
     * such a sensor gets no entry.
     */
    public static double LOGGER_VERSION_PROTOCOLV7_3 = 5.031;
    /**
     * Minimum handshake firmware version, parsed with ParseDoubleLocale, for which
     * handleStatusSending answers a lost status or keep-alive with an automatic logger reset
     * rather than a connection-loss report.
     */
    public static double LOGGER_VERSION = 5;
    public static double LOGGER_VERSION_ADD_BATTERY_STATUS = 5.072;

    /**
     * Set by performInternalLoggerReset and performBleLoggerReset, cleared by disconnectOnDestroy.
     * While it is set, sendStop keeps m_RunParamsBuilder so the run can be resent,
     * connectToBleDevice and closeOldConnectionAndConnectToBle skip their disconnect steps, and
     * closeBluetoothAndBleConnections does not send stop.
     */
    public static boolean gLoggerWasReseted;

    /**
     * calculateRunningMode picks offline mode at or above this many samples per second, but only
     * on Bluetooth and BLE links.
     */
    public static final int OFFLINE_RATE_PER_SECOND = 100;
    private final static String TAG = LabmatesHandler.class.getName();

    private final static ArrayList <String> mPackagesWhiteList = new ArrayList<String>(){
        private static final long serialVersionUID = 1L;

        {
            add ("fourier.milab");
            add ("fourier.milabx");
            add ("fourier.milabex");
            add ("com.talvatra.einsteindesktop");
            add ("com.linpus.purewater.free");
            add ("com.linpus.weatherapp");
            add ("fourier.milabx.EinsteinExplore");
            add ("fourier.milabx.logger2test");
            add ("fourier.milabx.training");
        }
    };


    static final String EINSTEIN = "Einstein";
    static final String EINSTEIN_T_2 = "einsteinT2";
    static final String EINSTEIN_T_3 = "einsteinT3";
    static final String EINSTEIN_T_3_PRO = "Tablet3Pro";
    static final String EINSTEIN_2 = "Einstein2";
    static final int EMPTY_SENSOR = -10000;
    static final int Oxygen_O2_0_25_percent_sensor = -10036;
    static final int SENSOR_ID_HeatLoss_312WperMeterSquared = 73;
    static final int SENSOR_ID_NO_SENSOR = 0;
    static final int SENSOR_ID_Temperature_minus10To50C = 25;
    /**
     * handleMessage sets this once updateFirmware accepts a user-approved update, which it reports
     * by returning 1.
     */
    public static boolean NEED_TO_FLASH_FW = false;
    /**
     * Number of readings that getInternalCpuTemperature averages. updateCPUTemperature reads at
     * most once per second, so a full window covers at least 60 seconds.
     */
    private static final int CPU_TEMP_WIN_SIZE = 60;
    /**
     * Running sum of the values now held in cpuTemperatureLastValues. readCPUTemperature keeps it
     * in step with the array, so taking the average needs no loop.
     */
    private static float sCpuLastTemperaturesAccumulate = 0;
    /**
     * Count of valid readings in the window, capped at CPU_TEMP_WIN_SIZE. It is the divisor for
     * the average, so early readings are not diluted by the zero-filled slots that have not been
     * written yet.
     */
    private static int sCpuTemperatureReceivedParts = 0;
    /**
     * While true, handleConnectionAttempt flashes the firmware it was asked for on every attempt,
     * without the one-attempt limit on rescue flashes.
     */
    static boolean m_IsTestingUpdateBootAndFwProcess = false;
    static boolean sForceDeviceUpdate = false;

    /**
     * closeBluetoothAndBleConnections sets this pair when a disconnect is asked for during an
     * experiment. They record that the disconnect is pending and whether the caller wanted the
     * disconnected callback.
     */
    protected static boolean mIsDisconnectLoggerCallbackRequired = false;
    protected static boolean mIsDisconnectLoggerInProgress = false;

    /**
     * Display names used by getConnectedDeviceName and the paired-device lists.
     * REGULAR_BLUETOOTH_DEVICE_IDENTIFIER is also the prefix a bonded Bluetooth device name must
     * start with to be listed.
     */
    public static String INTERNAL_LOGGER_IDENTIFIER = "Internal Logger";
    public static String REGULAR_BLUETOOTH_DEVICE_IDENTIFIER = "LabMate";
    public static String REGULAR_USB_DEVICE_IDENTIFIER = "LabMate(USB)";
    public static final String EXTERNAL_USB_IDENTIFIER = "USB#";
    public static String BLE_DEVICE_IDENTIFIER= "LMII";

    /**
     * One SharedPreferences file holds the default BLE device name, the last connected device name
     * and the last connection type. The code treats type 0 as the internal logger and type 1 as
     * BLE.
     */
    static final String SHARED_PREFERENCES_MILAB = "milab";
    private static final String SHARED_PREFERENCES_DEFAULT_BLE_DEVICE = "defaultBleDevice";
    private static final String SHARED_PREFERENCES_DEFAULT_DEVICE = "lastConnectedDevice";
    private static final String SHARED_PREFERENCES_LAST_CONNECTION = "lastConnectedConnection";

    /**
     * Values for STATUS_TIMER_OPCODE. STATE_SEND_STATUS sends a status command every
     * STATUS_PERIOD_MILLIS and STATE_SEND_KEEP_ALIVE sends a keep-alive every
     * KEEP_ALIVE_PERIOD_MILLIS. handleStatusSending returns false for any other opcode, which
     * stops the loop.
     */
    protected static final short STATE_SEND_STATUS = 1;
    protected static final short STATE_SEND_KEEP_ALIVE = 2;
    protected static final short STATE_DISCONNECTING_LOGGER = 3;
    private static final int KEEP_ALIVE_PERIOD_MILLIS = 1000;
    private static final int STATUS_PERIOD_MILLIS = 2000;
    /**
     * Packet rate that getNumOfSamplesPerPacket aims for. Rates above 25 samples per second are
     * grouped into packets, for example 100 samples/s gives 4 samples per packet and 60 samples/s
     * gives 2 by integer division.
     */
    private static final int TARGET_PPS = 25;

    private Context mApplicationContext;
    /**
     * Background loader of the sensor catalogue. loadSensorHash starts a new task only while this
     * field is null.
     */
    static LoadSensorsHashTask loadSensorsHashTask;
    /**
     * The singleton. createInstance sets it and release clears it, so getInstance returns null
     * before the first createInstance and after release.
     */
    private static LabmatesHandler m_instance = null;
    /**
     * Internal-sensor sampler replaced by each sendRunCmd. Internal-only runs build it from the
     * display list; mixed runs build it from the time interval only.
     */
    private static CInternalSensors mInternalSensors;

    /**
     * Copied from the wakeLogger argument of the private connect; the public connect passes true
     * and connectLoggerTester passes false.
     */
    static boolean m_WakeUpLoggerRequested = false;

    /**
     * Starts true. The private connect overwrites it, and so does the value initLabMate returns in
     * the reconnect thread; isBleSupported reports it.
     */
    private static boolean sIsBleSupported = true;

    /**
     * LoadSensorsHashTask sets this when loading ends, whether or not loading failed.
     */
    private static boolean m_IsInit = false;

    /**
     * handleMessage raises these flags when a flash must wait until the connection has reopened;
     * handleConnectionAttempt consumes them. The attempt counter caps automatic rescue flashes at
     * the MAX_ATTEMPTS value, and only release resets it.
     */
    private static boolean forceRegularFirmwareAfterConnectionOpened = false;
    private static boolean forceRescueFirmwareAfterConnectionOpened = false;
    private static int forceRescueFirmwareAfterConnectionOpened_attempt = 0;
    private static int forceRescueFirmwareAfterConnectionOpened_MAX_ATTEMPTS = 1;

    /**
     * Static experiment state written through setIsExperimentRunning. It blocks the status timer
     * during runs and decides whether closeBluetoothAndBleConnections defers the disconnect.
     */
    private static boolean mIsExperimentRunning = false;
    /**
     * Copied from the run parameters by validateAndUpdateRunParams and read back through
     * getNumberOfSamples.
     */
    private static int mNumberOfSamples = 0;
    /**
     * Cached result of getTabletType, resolved from Build.MODEL on the first call.
     */
    private static EnumDeviceType sTabletType = EnumDeviceType.eNotSet;
    /**
     * updateCpuTemperatureMonitoring turns this on when a run samples MATE_INTERNAL_TEMPERATURE.
     * While it is false, updateCPUTemperature reads nothing.
     */
    private static boolean sShouldUpdateCpuTemperature = false;
    /**
     * Wall-clock time in milliseconds of the last CPU temperature read. updateCPUTemperature uses
     * it to allow at most one read per second.
     */
    private static long sCPUTemperatureupdateTime = 0;

    /**
     * Handler for messages sent within the API
     */
    private StaticHandlerFactory.StaticHandler labmateMsgHandler;
    /**
     * Built anew by updateLabmateConnectionListeners. handleMessage and handleConnectionAttempt
     * call giveUp on it when a firmware flash cannot start, and reconnect resets its clock when
     * the buffer is reset.
     */
    private RetryConnectionInitLogic mConnectionLogic;
    /**
     * When true, handleConnectionAttempt reports a logger found in DFU mode through
     * notifyDeviceInDfuMode instead of flashing it from here.
     */
    private boolean m_IsInUpdateService;
    private I_ConnectionEvents m_LabMateConnectionEventsListener;
    private LabMateLoggerProtocol m_LabMateLoggerEventsListener;
    /**
     * The logic passed to the connection manager as its connection listener. After connect it is
     * the same object as mConnectionLogic.
     */
    private ConnectionInitLogic m_UserReconnectionLogic;
    /**
     * Thread of the connection attempt in progress. isAlreadyTryingToConnect checks it so that
     * reconnect and initLabMateConnection do not start overlapping attempts.
     */
    private Thread_initReconnectToLabmate t_initReconnectToLabmate;
    /**
     * Adds " Lite " to the external USB device name; onLoggerDisconnected clears it.
     */
    private boolean mIsLite = false;
    public boolean weatherStationFlag = false;
    /**
     * Per-colour reference values, 4095 until setColorimeterVref stores another;
     * getColorimeterVref returns them.
     */
    private float colorimeterRedVref = 4095.0f;
    private float colorimeterGreenVref = 4095.0f;
    private float colorimeterBlueVref = 4095.0f;
    private float colorimeterOrangeVref = 4095.0f;
    private boolean isRunInHandshake = false;
    public boolean convertRaw = true;
    /**
     * sendContinuousCalibrationCmd sets this flag and numberOfSamplesToSave before starting the
     * run.
     */
    boolean isContinuousCalibration = false;
    ConcurrentLinkedQueue<Float> continuousCalibrationLastSamles = new ConcurrentLinkedQueue<>();
    int numberOfSamplesToSave = 1;
    /**
     * Ring buffer holding the last CPU_TEMP_WIN_SIZE readings, each being the raw text value
     * divided by 1000. cpuTemperatureWritePosition is the slot the next reading overwrites.
     */
    private float [] cpuTemperatureLastValues = new float[CPU_TEMP_WIN_SIZE];
    private int cpuTemperatureWritePosition  = 0;
    /**
     * Reset markers. performInternalLoggerReset sets the internal one and checkIfNeedSendRun
     * clears it. performBleLoggerReset sets the BLE one and onBleDeviceConnected clears it.
     */
    boolean mInternalLoggerResetOn = false;
    boolean mBleLoggerResetOn = false;
    /**
     * Copied from the private connect; the public connect passes false.
     */
    boolean mActivateAutomaticMateLeds = true;
    /**
     * Set when validateAndUpdateRunParams had to send a set-range command before the run could
     * start, and cleared at the top of sendRunCmd. It is volatile so a reader on another thread
     * sees the latest write.
     */
    volatile boolean retryOnSetRangeResult = false;
    /**
     * Last run parameters. sendRunCmd reuses them when given null, checkIfNeedSendRun resends them
     * after a logger reset, and they are saved to runparams.json. sendStop clears them unless a
     * reset is under way.
     */
    CommandParameters_run_builder m_RunParamsBuilder = null;
    private boolean mUseSubstitutions = false;
    /**
     * Copy of the user's run parameters, taken before a triggered slow run is switched to the 10
     * samples per second pre-trigger rate.
     */
    RunParams mRunParamsForTriggerRun = null;
    /**
     * Opcode the status timer sends. startStatusSendingTimer and setStatusTimerOpCode change it;
     * handleStatusSending reads it.
     */
    private short STATUS_TIMER_OPCODE = STATE_SEND_STATUS;
    /**
     * Latest discovered BLE names, with the connected device moved to the front by
     * onBleDevicesDiscovered. Both paired-device lists append these names.
     */
    private ArrayList<String> mBleDevicesNamesList = new ArrayList<>();
    /**
     * Set by onBleDeviceConnected and cleared on failure, disconnection and close.
     * getConnectedDeviceName returns it for BLE links, which may be null.
     */
    private String mConnectedBleDeviceName = null;
    /**
     * Owns the USB, Bluetooth and BLE transports and the logger protocol. createInstance creates
     * it once and release cleans and clears it, which is why many methods check it for null.
     */
    private LabmateConnectionManager mLabmateConnManager = null;
    private boolean mHasCameraDevice = false;
    boolean showRaw = false;
    IntentFilter intentfilter;

    public Context getApplicationContext(){
        return mApplicationContext;
    }
    /**
     * Private so that createInstance is the only way to build the singleton.
     */
    private LabmatesHandler(Context context) {
        mApplicationContext = context;
        intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    /**
     * Returns the existing singleton untouched when called again with the same Context. For a
     * first call, or a different Context, it re-runs setup: it starts the sensor catalogue load if
     * none has started, records the internal logger (type 0) as the last connection, and builds a
     * new message handler. It keeps an existing connection manager rather than rebuilding it.
     */
    public static synchronized LabmatesHandler createInstance(Context context) {
        if (m_instance == null) {
            m_instance = new LabmatesHandler(context);
        } else if (m_instance.mApplicationContext != context){
            m_instance.mApplicationContext = context;
        } else {
            return m_instance;
        }

        // Loading runs on a background thread, so the catalogue may still be loading when this
        // method returns; m_IsInit turns true when it finishes.
        try {
            loadSensorHash(m_instance.mApplicationContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after m_instance is assigned, because storeLastConnectedType returns early while
        // the singleton or its Context is null.
        LabmatesHandler.storeLastConnectedType(0);

        m_instance.labmateMsgHandler = createLabmateMsgHandler(m_instance);
        // The manager is built only once, so on a Context change it keeps the handler and Context
        // it was first given.
        if (m_instance.mLabmateConnManager == null){
            m_instance.mLabmateConnManager = new LabmateConnectionManager(context, m_instance.labmateMsgHandler);
        }
        return m_instance;
    }
    /**
     * Only asks the logger to enter DFU mode. The flash itself starts when the logger's reply
     * arrives as MSG_ENTER_TO_DFU_RECEIVED and handleInDfuMode runs.
     */
    public void updateFWVersion(){
        sendEnterDfuMode();
    }

    /**
     * Called by complex sensors that registered this object as their signals listener (the blood
     * pressure sensors in createSensorInstance). The result is queued for the connection manager's
     * callback thread, so listeners are not called on the sensor's thread.
     */
    @Override
    public void onComplexSensorDataReady(EnumSensors sensorId, int channel, EnumSensorResult result) {
        mLabmateConnManager.addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onSensorDataReady,
                new SensorDataReady(sensorId, channel, result)));
    }

    /**
     * Runs on the handler's thread and dispatches protocol message codes posted by the connection
     * manager and by this class. Codes it does not know are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CLabmateLoggerProtocol.MSG_LABMATE_OPEN_FAILED_ON_RECIVER:
                handleConnectionAttempt();
                break;
            case CLabmateLoggerProtocol.MSG_START_LOGGER_DETECTION:
                reconnect(false, true);
                break;
            case CLabmateLoggerProtocol.MSG_RECONNECT:
                // arg1 equal to 1 asks reconnect to reset the inner logger first; any other value
                // reconnects without a reset.
                boolean resetinnerLogger = (msg.arg1 == 1);
                reconnect(resetinnerLogger, false);
                break;
            case CLabmateLoggerProtocol.MSG_CONNECTION_ATTEMPT_FINISHED:
                handleConnectionAttempt();
                break;
            case CLabmateLoggerProtocol.MSG_NEED_TO_FLASH_AUTO_DFU_FW:
                // arg1 of 0 means a visible update and any other value a silent one.
                // updateFirmware_autoDFU returns 1 when the flash started; any other result ends
                // the connection attempt through giveUp.
                boolean silentMode = (msg.arg1 == 0) ? false : true;
                if (mLabmateConnManager.updateFirmware_autoDFU(silentMode) != 1) {
                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                }
                break;
            case CLabmateLoggerProtocol.MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO:
                // The rescue flash must wait for a new connection. The flag is consumed by
                // handleConnectionAttempt once the reconnect finishes, and clearing the stored
                // handshake keeps the old one from being used in the meantime.
                forceRescueFirmwareAfterConnectionOpened = true;
                mLabmateConnManager.clearLastDeviceHandshake();
                reconnect(true, true);
                break;
            case CLabmateLoggerProtocol.MSG_NEED_TO_FLASH_FW:
                boolean silent = (msg.arg1 == 0) ? false : true;
                // User approved firmware update
                if (mLabmateConnManager.updateFirmware(silent) != 1) {
                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                } else
                    NEED_TO_FLASH_FW = true;
                break;
            case CLabmateLoggerProtocol.MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO:
                // Same deferral as the rescue case, but for the regular firmware.
                // handleConnectionAttempt flashes it only while m_IsTestingUpdateBootAndFwProcess
                // is also set.
                forceRegularFirmwareAfterConnectionOpened = true;
                reconnect(true, true);
                break;
            // Each status tick sends one command. handleStatusSending reposts the next tick
            // itself, so one posted message keeps the loop going until stopStatusSending removes
            // it.
            case CLabmateLoggerProtocol.MSG_SEND_STATUS_ALIVE_CMD:
                handleStatusSending();
                break;
            // Posted once a reset logger has reconnected, so the interrupted run can be sent
            // again.
            case CLabmateLoggerProtocol.MSG_RESEND_CMD:
                checkIfNeedSendRun();
                break;
            case CLabmateLoggerProtocol.MSG_ENTER_TO_DFU_RECEIVED:
                handleInDfuMode();
                break;
            // Sends one battery-status command per message; startGetBatteryStatus posts it.
            case CLabmateLoggerProtocol.MSG_SEND_BATTERY_STATUS:
                handleBatteryStatusSending();
                break;
            default:
                break;

        }
    }

    /**
     * Disconnects first so that the regular link lets go of the logger before the external burn
     * starts on the same device.
     */
    private void handleInDfuMode() {
        disconnectLabMate();
        mLabmateConnManager.burnExternalLabmate();
    }
    /**
     * Only the eEinstein_T_3 and eEinstein_T_3_Pro tablet types start this visible (non-silent)
     * firmware update; on every other type the call does nothing.
     */
    public void forceUpdateFW(){
        if (isEinsteinTablet() && (getTabletType() == EnumDeviceType.eEinstein_T_3
                || getTabletType() == EnumDeviceType.eEinstein_T_3_Pro)) {
            mLabmateConnManager.updateFirmware(false);
        }
    }

    /**
     * Updates the CPU temperature
     * */
    private void readCPUTemperature() {
        // From SDK level N onwards the temperature is read from thermal zone 0; older releases
        // read a board-specific sensor file. Both hold one line of text, parsed as a number.
        File file = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            file = new File("/sys/class/thermal/thermal_zone0/", "temp");
        } else {
            file = new File("/sys/devices/ff280000.tsadc/", "temp1_input");
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String temperature = reader.readLine();
            reader.close();
            // Update the accumulate value with the new value replacing the oldest

            sCpuLastTemperaturesAccumulate -= cpuTemperatureLastValues[cpuTemperatureWritePosition];
            cpuTemperatureLastValues[cpuTemperatureWritePosition] = ParseFloatLocale(temperature) / 1000.0f;
            sCpuLastTemperaturesAccumulate += cpuTemperatureLastValues[cpuTemperatureWritePosition];

            // Wraps the write position around the window: slot 59 is followed by slot 0, so the
            // oldest reading is replaced next.
            cpuTemperatureWritePosition = (cpuTemperatureWritePosition + 1) % CPU_TEMP_WIN_SIZE;
            // Counts readings up to the window size only, so once 60 readings exist the divisor
            // stays at 60 and the average covers exactly the window.
            sCpuTemperatureReceivedParts = Math.min(sCpuTemperatureReceivedParts + 1, CPU_TEMP_WIN_SIZE);
        } catch (Exception e) {
            // Any read or parse failure clears the whole window, so getInternalCpuTemperature
            // returns 0 until a new reading succeeds.
            initCpuTemperatureValues();
        }

    }
    /**
     * Sends a handshake through the connection manager; the reply refreshes the handshake read by
     * the version getters.
     */
    public void sendHelloCmd(){
        mLabmateConnManager.sendHandShake();
    }
    public void setIsLite(boolean val){
        mIsLite = val;
    }
    public boolean getIsLite(){
        return mIsLite;
    }
    public void setIsRunningInHandshake(boolean val){
        isRunInHandshake = val;
    }
    public boolean getIsRunningInHandshake(){
        return isRunInHandshake;
    }

    void setIsInUpdateService(boolean m_IsInUpdateService) {
        this.m_IsInUpdateService = m_IsInUpdateService;
    }

    /**
     * Called on MSG_RESEND_CMD after a logger reset. For an internal reset (last type 0) it
     * resends the saved run in snapshot or normal mode, then clears the flag. For a BLE reset
     * (last type 1) it resends only non-snapshot runs and leaves the BLE flag to
     * onBleDeviceConnected. In any other case it only clears the internal flag.
     */
    void checkIfNeedSendRun(){
        if (mInternalLoggerResetOn && getLastConnectedType() == 0){
            // A stop sent while gLoggerWasReseted was set kept m_RunParamsBuilder, which is what
            // lets the interrupted run be sent again here.
            if (m_RunParamsBuilder != null) {
                getInstance().setExperimentMode(
                        m_RunParamsBuilder.getBuilderRunParams().isSnapshot ? EnumRunMode.en_snapshot : EnumRunMode.en_runNormal);
                mLabmateConnManager.sendCommandToLabmate(m_RunParamsBuilder.createCmd());
            }
            mInternalLoggerResetOn = false;
        } else if (mBleLoggerResetOn && getInstance().getLastConnectedType() == 1){
            if (m_RunParamsBuilder != null && m_RunParamsBuilder.getBuilderRunParams() != null &&
                    !m_RunParamsBuilder.getBuilderRunParams().isSnapshot){
                getInstance().setExperimentMode(
                        m_RunParamsBuilder.getBuilderRunParams().isSnapshot ? EnumRunMode.en_snapshot : EnumRunMode.en_runNormal);
                mLabmateConnManager.sendCommandToLabmate(m_RunParamsBuilder.createCmd());
            }

        } else {
            mInternalLoggerResetOn = false;
        }
    }

    /**
     * Returns null until createInstance has run and again after release, so callers outside this
     * class must be ready for null.
     */
    public static synchronized LabmatesHandler getInstance() {
        return m_instance;
    }

    /**
     * Releases all Context and other resource that were used within the usage of this API
     *
     */
    public static void release() {
        // Clears the GPIO wake line on the tablet types that have one, resets the rescue-flash
        // attempt counter, disconnects, stops the status timer and cleans up the manager. It then
        // drops the singleton; a later createInstance starts with fresh instance state.
        if (m_instance != null) {
            if (getTabletType() == EnumDeviceType.eEinstein_T_2 ||
                    getTabletType() == EnumDeviceType.eEinstein_T_3 ||
                    getTabletType() == EnumDeviceType.eEinstein_T_3_Pro) {
                try {
                    GPIOManager gpio = GPIOManager.getInstance(m_instance.mApplicationContext);
                    // Failures are ignored because not every platform offers this GPIO control.
                    gpio.setGpioWakeup(0);
                } catch (Exception e) {
                    // Ignore exception for un-supporting platforms.
                }
            }
            forceRescueFirmwareAfterConnectionOpened_attempt = 0;
            m_instance.disconnectLabMate();
            m_instance.stopStatusSending();

            if (m_instance.mLabmateConnManager != null) {
                m_instance.mLabmateConnManager.clean();
                m_instance.mLabmateConnManager = null;
            }

            m_instance = null;
        }
    }

    /**
     * Any recognised model counts, and so does an unresolved eNotSet, which getTabletType replaces
     * before comparing.
     */
    public static boolean isEinsteinTablet() {
        return getTabletType() != EnumDeviceType.eNonEinstein;
    }

    /**
     * Resolves the model once, with a case-insensitive match of Build.MODEL against the model
     * constants, and caches it. An unmatched model becomes eNonEinstein, so later calls skip the
     * string checks.
     */
    public static EnumDeviceType getTabletType() {

        if (sTabletType == EnumDeviceType.eNotSet) {
            if (android.os.Build.MODEL.equalsIgnoreCase(EINSTEIN)) {
                sTabletType = EnumDeviceType.eEinstein1;
            } else if (Build.MODEL.equalsIgnoreCase(EINSTEIN_2)) {
                sTabletType = EnumDeviceType.eEinstein_2;
            } else if (Build.MODEL.equalsIgnoreCase(EINSTEIN_T_2)) {
                sTabletType = EnumDeviceType.eEinstein_T_2;
            } else if (Build.MODEL.equalsIgnoreCase(EINSTEIN_T_3)) {
                sTabletType = EnumDeviceType.eEinstein_T_3;
            } else if (Build.MODEL.equalsIgnoreCase(EINSTEIN_T_3_PRO)) {
                sTabletType = EnumDeviceType.eEinstein_T_3_Pro;
            } else {
                sTabletType = EnumDeviceType.eNonEinstein;
            }
        }

        return sTabletType;
    }
    /**
     * Average of the readings in the CPU window: the running sum divided by the number of
     * readings. For example, readings 45.0, 46.0 and 47.0 give 138.0 / 3 = 46.0. It returns 0
     * before the first successful read or after a failure.
     */
    public static float getInternalCpuTemperature() {
        if (sCpuTemperatureReceivedParts > 0) {
            return sCpuLastTemperaturesAccumulate / sCpuTemperatureReceivedParts;
        } else {
            return 0;
        }
    }
    /**
     * Get list of supported I.S.E. sensors
     */
    public static ArrayList<EnumSensors> getISESensorsListForAdapter() {
        // Builds a new list by turning each entry back into an enum through its numeric value.
        // Changing the returned list does not touch the catalogue's list.
        ArrayList<EnumSensors> retValues = new ArrayList(CSensorsInfo.sensorListIseAdapter.size());

        for(EnumSensors val : CSensorsInfo.sensorListIseAdapter) {
            retValues.add(EnumSensors.toEnum(val.getVal()));
        }

        return retValues;
    }

    /**
     * Get list of supported I.S.E. sensors for Data Technologies ISE adapter
     */
    public static ArrayList<EnumSensors> getDtIseSensorsListForAdapter() {
        ArrayList<EnumSensors> retValues = new ArrayList(CSensorsInfo.sensorListDtIseAdapter.size());

        for(EnumSensors val : CSensorsInfo.sensorListDtIseAdapter) {
            retValues.add(EnumSensors.toEnum(val.getVal()));
        }

        return retValues;
    }

    /**
     * Matches by numeric value against the generic 8 V list. The loop keeps scanning after a
     * match, which does not change the result.
     */
    public static boolean isDTSensor(EnumSensors id) {
        boolean isDtSensor = false;
        for (EnumSensors val : CSensorsInfo.sensorListGeneric8v) {
            if (val.getVal() == id.getVal()) {
                isDtSensor = true;
            }
        }

        return isDtSensor;
    }



    /**
     * Get list of supported sensors for Data Technologies Force adapter
     */
    public static ArrayList<EnumSensors> getDtForceSensorsListForAdapter() {
        // Same copy-by-value pattern as the ISE list builders, over the force adapter list.
        ArrayList<EnumSensors> retValues = new ArrayList(CSensorsInfo.sensorListDtForceAdapter.size());

        for(EnumSensors val : CSensorsInfo.sensorListDtForceAdapter) {
            retValues.add(EnumSensors.toEnum(val.getVal()));
        }

        return retValues;
    }

    /**
     * Get list of supported sensors for Data Technologies Magnetic adapter
     */
    public static ArrayList<EnumSensors> getDtMagneticSensorsListForAdapter() {
        // Same copy-by-value pattern, over the magnetic adapter list.
        ArrayList<EnumSensors> retValues = new ArrayList(CSensorsInfo.sensorListDtMagneticAdapter.size());

        for(EnumSensors val : CSensorsInfo.sensorListDtMagneticAdapter) {
            retValues.add(EnumSensors.toEnum(val.getVal()));
        }

        return retValues;
    }

    /**
     8V list of DT sensors supported on logger
     */
    public static ArrayList<EnumSensors> get8VSensorsListForAdapter() {
        // Same copy-by-value pattern, over the generic 8 V list that isDTSensor also scans.
        ArrayList<EnumSensors> retValues = new ArrayList(CSensorsInfo.sensorListGeneric8v.size());

        for(EnumSensors val : CSensorsInfo.sensorListGeneric8v) {
            retValues.add(EnumSensors.toEnum(val.getVal()));
        }

        return retValues;
    }

    /**
     5V list of DT sensors supported on logger
     */
    public static ArrayList<EnumSensors> get5VSensorsListForAdapter() {
       // Same copy-by-value pattern, over the generic 5 V list.
       ArrayList<EnumSensors> retValues = new ArrayList(CSensorsInfo.sensorListGeneric5v.size());

        for(EnumSensors val : CSensorsInfo.sensorListGeneric5v) {
            retValues.add(EnumSensors.toEnum(val.getVal()));
        }
        return retValues;
    }


    /**
     * Check if a Labmate with a give name is connected
     *
     * @param labmateDeviceName
     */
    public static boolean isLabmateConnected(String labmateDeviceName) {
        return CLabMateManager.isLabmateConnected(labmateDeviceName);
    }

    /**
     * Check if a certain version of the device handles internal sensors or not
     *
     * @param loggerFirmwareVersion
     */
    public static boolean isLoggerHasNoInternalSensors(double loggerFirmwareVersion) {
        return CLabMateManager.isLoggerHasNoInternalSensors(loggerFirmwareVersion);
    }

    /**
     * Checks if sensor 2 can be connected on the sensor channel where sensor 1 is already connected
     *
     * @param channelSensorId    sensor id already connected to channel
     * @param sensorIdToConnect  sensor Id to connect to channel
     */
    public static boolean areSensorsInRange(EnumSensors channelSensorId, EnumSensors sensorIdToConnect) {
        // A sensor is always compatible with itself. Otherwise the target must appear in the
        // catalogue's range list for the sensor already on the channel; no range list means no
        // other sensor fits.
        if (channelSensorId.getVal() == sensorIdToConnect.getVal()) {
            return true;
        }
        ArrayList<Integer> connectedSensorIds = CSensorsInfo.getRangeIds(channelSensorId.getVal());
        if (connectedSensorIds != null) {
            for (Integer sensorId : connectedSensorIds) {
                if (sensorId == sensorIdToConnect.getVal()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get a sensor information by given device's sensor code
     *
     * @param sensorId
     */
    public static SensorParameters getSensorInfo(EnumSensors sensorId) {
        return CSensorsInfo.getSensorInfo(sensorId);
    }


    /**
     * Get available ranges for a sensor
     *
     * @param sensorId
     * @param measurementIndex
     * @param viewIndex
     * @param resources
     */
    public static TreeMap<Integer,String> getRangesParametersForSensor(EnumSensors sensorId,
                                                                       int measurementIndex, int viewIndex, Resources resources) {
        // Builds a map from range sensor ids to display names, sorted by id. The i-th range takes
        // the i-th resource name when there is one. Otherwise it falls back to "[ min - max ]
        // units" from that range's own sensor entry, for example "[ 0.0 - 100.0 ] " followed by
        // the resolved unit text.
        TreeMap<Integer,String> retVal = new TreeMap<>();
        List<Integer> rangesId = getSensorInfo(sensorId).getRangeIds();
        List<String> rangesNames =getSensorInfo(sensorId).getRangeNames();
        int i = 0;
        for (Integer rangeId : rangesId) {
            String displayName = "";
            if( rangesNames != null && rangesNames.size() > i)
            {
                // Resource names are resolved against the singleton's package, so this needs
                // createInstance to have run.
                displayName = getStringByResourceName(rangesNames.get(i), resources, getInstance().getApplicationContext().getPackageName());
            }
            else
            {
                SensorParameters sensorParams = CSensorsInfo.getSensorInfo(rangeId);
                displayName = "[ " + Float.toString(sensorParams.getMeasurement(measurementIndex).getViews().get(viewIndex).getMinimum())
                        + " - "
                        + Float.toString(sensorParams.getMeasurement(measurementIndex).getViews().get(viewIndex).getMaximum())
                        + " ] "
                        + getStringByResourceName(sensorParams.getMeasurement(measurementIndex).getViews().get(viewIndex).getMeasuredUnitsName(), resources, getInstance().getApplicationContext().getPackageName());
            }
            i++;
            retVal.put(rangeId, displayName);
        }
        return retVal;
    }

    /**
     * Print a HashMap sorted by key
     *
     * @param map
     */
    static void sortbykey(HashMap<Integer, String> map) {

        // Debug helper that copies the map into a TreeMap so the entries print in key order on
        // standard output.
        TreeMap<Integer, String> sorted = new TreeMap<Integer, String>();
        // Copy all data from hashMap into TreeMap
        sorted.putAll(map);

        // Display the TreeMap which is naturally sorted
        for (Map.Entry<Integer, String> entry : sorted.entrySet())
            System.out.println("Key = " + entry.getKey() +
                    ", Value = " + entry.getValue());
    }


    /**
     * Checks if a certain sensor is an internal sensor or not
     *
     * @param sensorId device's sensor code
     */
    public static boolean isInternalSensor(EnumSensors sensorId) {
        // Unknown sensors count as not internal. Otherwise the answer is whether the catalogue's
        // numeric type code equals 5.
        SensorParameters params = getSensorInfo(sensorId);
        if (params == null) {
            return false;
        }
        return (params.getSensorType() == 5);
    }

    /**
     * Get Sensor info:
     *   connectedSensors - list of connected sensors on device
     *   sensorId - specified sensor to search for
     *   channelNumber - channel on which the given sensor is connected
     *
     * @param connectedSensors connected sensors list
     * @param sensorId sensor id within connected sensor list
     * @param channelNumber channel number of device to where the given sensor is connected
     * @return returns the correspondences connected sensor parms
     */
    public static ConnectedSensorParameters getConnectedSensorParameters(ArrayList<ConnectedSensorParameters> connectedSensors,
                                                                         EnumSensors sensorId, int channelNumber){
        // Looks up a connected sensor by channel and sensor id; the call order of the arguments
        // differs from this method's own order.
        return CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensors, channelNumber, sensorId);
    }

    /**
     * Get Sensor info:
     *  connectedSensors - list of connected sensors on device
     *  sensorId - specified sensor to search for
     *  channelNumber - channel on which the given sensor is connected
     *  subChannelNumber - internal sub channel on the given channel number
     */
    public static ConnectedSensorParameters getConnectedSensorParameters(ArrayList<ConnectedSensorParameters> connectedSensors,
                                                                         EnumSensors sensorId, int channelNumber, int subChannelNumber){
        // Variant that also matches the sub-channel, for sensors that share one channel across
        // several sub-channels.
        return CDeviceStatus.getConnectedSensorInfoBySubChannel(connectedSensors, sensorId, channelNumber, subChannelNumber);
    }

    /**
     * Creates internal connected sensor parameters object by given sensor Id
     *
     * @param sensorId sensor Id to create
     * @param sensorType sensors type (internal, analog or serial)
     * @return ConnectedSensorParameters object corresponding to the given sensor Id
     */
    public static ConnectedSensorParameters createInternalConnectedSensorParameters(EnumSensors sensorId, short sensorType) {
        // Uses -1 for channel and sub-channel, a factor of 1.0 and no calibration data. sendRunCmd
        // builds internal sensors that are missing from the connected list with the same pattern.
        return new ConnectedSensorParameters(-1,-1,
                sensorId.getVal(), sensorType,1.0f, 0, null, 0);
    }


    /**
     * Check if the given two device status object differ
     *
     * @param originalDeviceStatus
     * @param newDeviceStatus
     */
    public static boolean isDeviceStatusUpdated(CDeviceStatus originalDeviceStatus, CDeviceStatus newDeviceStatus) {
        // Two missing statuses count as unchanged and one missing status as changed. After that it
        // compares list sizes, then calibration offset and channel number entry by entry in list
        // order, so the same sensors in a different order count as updated. If either list is
        // null, the statuses count as unchanged.
        if ((originalDeviceStatus == null) && (newDeviceStatus == null)) {
            return false;
        }
        else if ((originalDeviceStatus == null) || (newDeviceStatus == null)) {
            return true;
        }
 
        if ((originalDeviceStatus.getConnectedSensorList() != null) &&
                (newDeviceStatus.getConnectedSensorList() != null)) {
            if (originalDeviceStatus.getConnectedSensorList().size() != newDeviceStatus.getConnectedSensorList().size()) {
                return true;
            }
 
            for (int i=0; i < originalDeviceStatus.getConnectedSensorList().size(); i++) {
                if (originalDeviceStatus.getConnectedSensorList().get(i).getCalibrationOffset() !=
                        newDeviceStatus.getConnectedSensorList().get(i).getCalibrationOffset()) {
                    return true;
                }
                if (originalDeviceStatus.getConnectedSensorList().get(i).getChannelNumber() !=
                        newDeviceStatus.getConnectedSensorList().get(i).getChannelNumber()) {
                    return true;
                }
            }
        }
                

        return false;
    }
    
    /**
     * Get the list of connected sensors from the last logger status
     *
     * @param deviceStatus
     * @return list of connected sensors on the device
     */
    public static ArrayList<ConnectedSensorParameters> getConnectedSensorsListFromStatus(CDeviceStatus deviceStatus) {
        // Returns an empty list rather than null when there is no status yet.
        if (deviceStatus != null) {
            return deviceStatus.getConnectedSensorList();
        } else {
            return new ArrayList<ConnectedSensorParameters>();
        }
    }

    /**
     * Connect to Labmate
     *
     * @param connectionEventslistener
     * @param loggerProtocolEventslistener
     * @param isBleSupported not used, BLE support is always requested
     */
    public void connect(I_ConnectionEvents connectionEventslistener, LabMateLoggerProtocol loggerProtocolEventslistener,  boolean isBleSupported) {
        // The isBleSupported argument is ignored. BLE, firmware updates and logger wake-up are
        // turned on, and automatic mate LEDs are turned off.
        connect(connectionEventslistener, loggerProtocolEventslistener, true, true, true, false);
    }

    /**
     * Connects with BLE, firmware updates, logger wake-up and automatic LEDs all turned off.
     */
    public void connectLoggerTester(I_ConnectionEvents connectionEventslistener, LabMateLoggerProtocol loggerProtocolEventslistener) {
        connect(connectionEventslistener, loggerProtocolEventslistener, false, false, false, false);
    }

    /**
     * Stores the options in static fields read elsewhere, creates the internal device status and
     * reports its internal sensors to the protocol listener at once. It starts battery monitoring
     * only when firmware updates are allowed. Listeners are registered before
     * initLabMateConnection, so the attempt's events reach them.
     */
    private void connect(I_ConnectionEvents connectionEventslistener, LabMateLoggerProtocol loggerProtocolEventslistener,  boolean isBleSupported,
                         boolean firmwareUpdateOn, boolean wakeLogger, boolean activateAutomaticMateLeds) {
        sIsBleSupported = isBleSupported;
        mActivateAutomaticMateLeds = activateAutomaticMateLeds;
        m_WakeUpLoggerRequested = wakeLogger;
        CLabmateLoggerProtocol.firmwareUpdateAllowed = firmwareUpdateOn;
        InternalDeviceStatus.createInstance(mApplicationContext);
        if(loggerProtocolEventslistener != null){
            loggerProtocolEventslistener.onInternalSensorsInitialized(InternalDeviceStatus.getInstance().getInternalSensorList());
        }
        if (CLabmateLoggerProtocol.firmwareUpdateAllowed) {
            // Battery monitoring posts to this object's handler, so it is tied to the current
            // singleton; release of battery monitoring happens on the other branch.
            CBattaryStatus.Init(mApplicationContext, getLabmateMsgHandler());
		}else {
            CBattaryStatus.release();
        }

        updateLabmateConnectionListeners(connectionEventslistener, loggerProtocolEventslistener);
        initLabMateConnection(true);
    }

    /**
     * Reset logger
     */
    public static void resetInnerLogger() {
        LabmateConnectionManager.resetInnerLogger();
    }

    public void updateLabmateConnectionListeners(I_ConnectionEvents connectionEventslistener, LabMateLoggerProtocol loggerProtocolEventslistener) {
        // Each call builds a fresh retry logic whose clock starts now, so retry timing restarts
        // from this call.
        mConnectionLogic = new RetryConnectionInitLogic(connectionEventslistener,  getLabmateMsgHandler());
        mConnectionLogic.reset(System.currentTimeMillis());
        setReconnectionLogic(mConnectionLogic);
        registerEventsListener(connectionEventslistener, loggerProtocolEventslistener);
    }
    /**
     * Set Reconnection logic
     */
    void setReconnectionLogic(ConnectionInitLogic reconnectionLogic) {
        // Stored even while the manager is null; initLabMateConnection passes it to the manager
        // again before each attempt.
        m_UserReconnectionLogic = reconnectionLogic;
        if (mLabmateConnManager!=null)
            mLabmateConnManager.setLoggerConnectionListener(m_UserReconnectionLogic);
    }

    boolean getActivateAutomaticMateLeds() {
        return mActivateAutomaticMateLeds;
    }

    /**
     * Check if Stand alone device is connected
     */
    public boolean isStandAloneConnected() {
        // True only for a recognised tablet whose current link is plain USB, which
        // getConnectedDeviceName treats as the internal logger unless the USB type is external.
        return (isEinsteinTablet() && (getConnectionType() == EnumConnectionType.eConnectedWithUsb));
    }
    /**
     * Get last available firmware update version after search for new FW update
     */
    public String getLastUpdatedFWVersion() {
        return CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION;
    }
    public String getLastFWVersion() {
        return CLabMateManager.LAST_FIRMWAREVERSION;
    }
    /**
     * Get list of connected sensors
     */
    public synchronized ArrayList<ConnectedSensorParameters> getConnectedSensorList() {
        // Builds a new list on each call: sensors from the latest logger status first, then the
        // internal device sensors. Callers can change the list freely, but the elements are the
        // shared parameter objects. It is synchronized so concurrent callers each get a consistent
        // snapshot.
        ArrayList<ConnectedSensorParameters> connectedSensorsList = new ArrayList<>();
        CDeviceStatus loggerStatus = getLatestLoggerStatus();
        ArrayList<ConnectedSensorParameters> loggerConnectedSensorList;
        if (loggerStatus != null) {
            loggerConnectedSensorList = loggerStatus.getConnectedSensorList();
            if (loggerConnectedSensorList != null) {
                connectedSensorsList.addAll(loggerConnectedSensorList);
            }
        }
        if (InternalDeviceStatus.getInstance() != null) {
            ArrayList<ConnectedSensorParameters> InternalConnectedSensorList = InternalDeviceStatus.getInstance().getInternalSensorList();
            if (InternalConnectedSensorList != null) {
                connectedSensorsList.addAll(InternalConnectedSensorList);
            }
        }

        return connectedSensorsList;

    }

    /**
     * Check if given sensor is connected
     *
     * @param sensorId
     */
    public boolean isSensorConnected(EnumSensors sensorId) {
        // Compares numeric ids with each entry's user sensor id, checking logger and internal
        // sensors alike.
        ArrayList<ConnectedSensorParameters> connectedSensorsList = getConnectedSensorList();
        for (ConnectedSensorParameters sensorParams : connectedSensorsList) {
            if (sensorId.getVal() == sensorParams.getUserSensorId().getVal())
                return true;
        }
        return false;
    }

    /**
     * Check if connected to device
     */
    public boolean isConnected() {
        // Assumes the manager exists, so it must not be called after release.
        return mLabmateConnManager.getIsConncted();
    }

    /**
     * Prepare the displayed results before downloading an experiment
     */
    public void initBeforeDownload(ExperimentDownloadHeader downloadedExperiment){
        // Builds the display entries for a download and primes the manager for download mode. Each
        // selected-view entry is used as a measurement index with view 0, and the filter flag
        // comes from that measurement's first view.
        ArrayList<ExperimentResultSingleData> resultDisplayed = new ArrayList<ExperimentResultSingleData>();
        Iterator itr = downloadedExperiment.getConnectedSensorList().iterator();
        while (itr.hasNext()) {
            ConnectedSensorParameters sensorData = (ConnectedSensorParameters) itr.next();
            if(sensorData.getSelectedViews() != null && !sensorData.getSelectedViews().isEmpty()) {
                Iterator<Short> selectedViews = sensorData.getSelectedViews().iterator();
                SensorParameters sensorInfo = sensorData.getSensorInfoClone(false);
                while (selectedViews.hasNext()) {
                    short viewIndex = (short) selectedViews.next();
                    MeasurementViewParameters measuredView = sensorInfo.getMeasurement(viewIndex).getViewAtIndex(0);
                    resultDisplayed.add(new ExperimentResultSingleData(sensorData,
                            viewIndex,
                            0,
                            measuredView.shouldFilterView()));
                }
            } else if (ParseDoubleLocale(getFirmWareVersion()) < LOGGER_VERSION_PROTOCOLV7_3 ){// --- init single channel for logger lower then version LOGGER_VERSION_PROTOCOLV7_3

                // Older firmware sends no view selection, so each such sensor gets one unfiltered
                // entry on measurement 0, view 0.
                resultDisplayed.add(new ExperimentResultSingleData(sensorData,
                        0,
                        0,false));
            }
        }
        // Packet size comes from Utils.getNumOfSamplesPerPacket over the experiment's rate and
        // sensor count. The fourth argument is the planned samples per sensor divided by the
        // samples per time unit, for example 600 / 10 = 60.
        mLabmateConnManager.initBeforeRunExperiment(EnumRunMode.en_download,true,
                com.talvatra.utils.Utils.getNumOfSamplesPerPacket(downloadedExperiment.getSamplingRateUnit(),
                        downloadedExperiment.getSamplesCountPerTimeUnit(),downloadedExperiment.getConnectedSensorList().size() ),
                downloadedExperiment.getPlannedTotalSamplesCountPerSensor() / downloadedExperiment.getSamplesCountPerTimeUnit(),
                resultDisplayed);
    }
    /**
     * Get experiment mode
     */
    public EnumRunMode getExperimentMode(){
        // Reads through to the manager, which must exist.
        return mLabmateConnManager.getExperimentMode();
    }
    /**
     * Set experiment mode
     */
    public void setExperimentMode(EnumRunMode mode){
        mLabmateConnManager.setExperimentMode(mode);
    }

    /**
     * Send run command
     *
     * @param runParams - run parameters, when null the last used parameters are sent again
     * @param useSubstitutions - allow using substitute sensors
     * @param isContinuous - when set, internal sensors logging is not started
     * @return the sensor that failed validation, or EnumSensors.EMPTY on success
     */
    public EnumSensors sendRunCmd(CommandParameters_run_builder runParams, boolean useSubstitutions, boolean isContinuous) {
        // Validates and, where needed, rewrites the run parameters. It then builds the display
        // entries and channel preferences, primes the manager, and either starts an internal-only
        // run locally or adds the logger channels and sends the run command. Any sensor id other
        // than EnumSensors.EMPTY means nothing was started; check retryOnSetRangeResult to see
        // whether a set-range was sent and the run should be retried.
        retryOnSetRangeResult = false;
        if (runParams != null) {
            // A null argument reuses the previous builder and its substitution flag, which is how
            // a run is resent with unchanged parameters.
            m_RunParamsBuilder = runParams;
            mUseSubstitutions = useSubstitutions;
        }
        RunParams runParameters = m_RunParamsBuilder.getBuilderRunParams();
        // Validation may change the parameters in place: sensor types, channels, substituted
        // sensors and, for triggered slow runs, the sampling rate.
        EnumSensors errorSensor = validateAndUpdateRunParams(runParameters, mUseSubstitutions);
        if (errorSensor != EnumSensors.EMPTY)
            return errorSensor;

        ArrayList<ConnectedSensorParameters> connectedSensorList = getInstance().getConnectedSensorList();
        ChannelsPreferences expSamplesBufferInst = ChannelsPreferences.getInstance();
        ArrayList<ExperimentResultSingleData> resultDisplayed = new ArrayList<ExperimentResultSingleData>();
        ArrayList<SensorRunParams> sensorList = runParameters.m_list_sensorToSample;
        for (int i=0; i < sensorList.size(); i++) {
            SensorRunParams runSensorParams = sensorList.get(i);
            // Matches by the channel and id that validation may have rewritten, so substituted
            // sensors are found on their real channel.
            ConnectedSensorParameters connectedSensorParams = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorList, runSensorParams.getSensorChannel(),runSensorParams.getSensorId());

            //Add internal sensors
            if ((connectedSensorParams == null) && (runSensorParams.getSensorType() == EnumSensorType.internal)) {
                // Internal sensors have no logger entry, so one is built with -1 channel numbers,
                // just as createInternalConnectedSensorParameters does.
                connectedSensorParams = new ConnectedSensorParameters(-1,-1, runSensorParams.getSensorId().getVal(), runSensorParams.getSensorType().getVal(), 1.0f, 0, null, 0);
            }

            if (connectedSensorParams == null) {
                // Returns the missing sensor's id as the failure value, before anything has been
                // sent.
                return runSensorParams.getSensorId();
            }

            ArrayList<Short> selectedViews = runSensorParams.getMeasurementSelectedViews();
            Short viewIndex ;
            MeasurementViewParameters measuredView;
            // Adds one display entry per selected view of the sensor's chosen measurement,
            // carrying that view's filter flag.
            for (int s=0; s<selectedViews .size(); s++) {
                viewIndex = runSensorParams.getMeasurementSelectedViews().get(s);
                measuredView = getSensorInfo(runSensorParams.getSensorId()).getMeasurement(runSensorParams.getSensorMeasurementIndex()).getViewAtIndex(viewIndex);
                resultDisplayed.add(new ExperimentResultSingleData(connectedSensorParams,
                        runSensorParams.getSensorMeasurementIndex(),
                        viewIndex,
                        measuredView.shouldFilterView()));
            }


            // Auto set current as displayed channel, once per channel (on its last entry)
            if (runSensorParams.getSensorType() != EnumSensorType.internal){
                // Sensors sharing a channel are expected next to each other, and only the last
                // entry of each channel run registers the channel preference and complex-sensor
                // instance. For channels 1, 1, 2, the first entry skips, the second registers
                // channel 1 because the next channel differs, and the third registers channel 2 as
                // the last entry.
                if (i != (sensorList.size()-1) &&
                        runSensorParams.getSensorChannel() != sensorList.get(i+1).getSensorChannel()) {
                    //Add the current channel to the displayed channels
                    expSamplesBufferInst.addChannelPreference(runSensorParams.getSensorChannel(), connectedSensorParams.getUserSensorId());
                    //init new complex class to run complex sensors
                    if (isComplexSensor(runSensorParams.getSensorId())) {
                        // Complex sensors get a processing object built for this run's sample
                        // count and rate in samples per second, for example 10 per second when the
                        // unit is per second and the value is 10.
                        expSamplesBufferInst.getAllChannelData(runSensorParams.getSensorChannel(), connectedSensorParams.getUserSensorId())
                                .setSensorInstance(createSensorInstance(runSensorParams.getSensorId(),runSensorParams.getSensorChannel(),runParameters.m_numberOfSamples, getAmountOfSamplesPerSecond(runParameters.m_samplingRateUnitType, runParameters.m_SamplesNumPerTimeUnit)));
                    }
                } else if (i != (sensorList.size()-1) &&
                        runSensorParams.getSensorChannel() == sensorList.get(i+1).getSensorChannel()) {
                    //skip
                } else {
                    //Add the current channel to the displayed channels
                    expSamplesBufferInst.addChannelPreference(runSensorParams.getSensorChannel(), connectedSensorParams.getUserSensorId());
                    //init new complex class to run complex sensors
                    if (isComplexSensor(runSensorParams.getSensorId())) {
                        expSamplesBufferInst.getAllChannelData(runSensorParams.getSensorChannel(), connectedSensorParams.getUserSensorId())
                                .setSensorInstance(createSensorInstance(runSensorParams.getSensorId(),runSensorParams.getSensorChannel(),runParameters.m_numberOfSamples, getAmountOfSamplesPerSecond(runParameters.m_samplingRateUnitType, runParameters.m_SamplesNumPerTimeUnit)));
                    }
                }
            }

        }
        // Rewrites the packet size from the possibly adjusted rate; the number of packets handed
        // to the manager below is the sample count divided by it.
        runParameters.m_numberOfSamplesPerPacket = getNumOfSamplesPerPacket(runParameters.m_samplingRateUnitType,
                runParameters.m_SamplesNumPerTimeUnit, sensorList.size());
        // The fourth argument is the packet count, for example 1000 samples at 4 samples per
        // packet gives 250 packets.
        mLabmateConnManager.initBeforeRunExperiment(runParameters.m_runningMode,runParameters.m_CheckResultBoundaries,runParameters.m_numberOfSamplesPerPacket,runParameters.m_numberOfSamples/runParameters.m_numberOfSamplesPerPacket,resultDisplayed);

        // When every sensor is a device-internal sensor, no command goes to the logger: the run is
        // driven locally by CInternalSensors and the manager's internal experiment timer.
        if (isRunningOnlyWithInternalSensors(runParameters)) {
            runParameters.m_runningMode = EnumRunMode.en_runOnlyInternal;
            // The internal sampler gets the display list here because it is the only data source
            // for the run.
            mInternalSensors = CInternalSensors.getNewInstance(resultDisplayed, runParameters.m_numberOfSamplesPerPacket, runParameters.m_TimeInterval);
            updateCpuTemperatureMonitoring(runParameters);


            // Turns on only the measurements the run asked for, on the device-internal sensors in
            // the list.
            for (int s=0; s<sensorList.size(); s++) {
                SensorRunParams runSensorParams = sensorList.get(s);
                if (EnumSensors.isDeviceInternalSensor(runSensorParams.getSensorId())){
                    mInternalSensors.activateInternalSensorMeasurement(runSensorParams.getSensorId(), runSensorParams.getSensorMeasurementIndex());
                }
            }

            mLabmateConnManager.startInternalSensorsExperiment(runParameters.m_TimeInterval, runParameters.m_numberOfSamples);
        } else {
            // Offline mode is chosen for fast Bluetooth or BLE runs; see calculateRunningMode.
            runParameters.m_runningMode = calculateRunningMode(getConnectionType(), runParameters.m_samplingRateUnitType, runParameters.m_SamplesNumPerTimeUnit);
            // In a mixed run, internal sensors are sampled alongside the logger with only the time
            // interval known.
            mInternalSensors = CInternalSensors.getNewInstance(runParameters.m_TimeInterval);
            updateCpuTemperatureMonitoring(runParameters);
            // Holds the sensor id of the last channel entry added, used to decide when consecutive
            // list entries start a new builder channel.
            EnumSensors prevSensorId = EnumSensors.EMPTY;
            int s = 0;
            while (s<sensorList.size()) {
                SensorRunParams runSensorParams = sensorList.get(s);
                int channelNumber = runSensorParams.getSensorChannel();
                EnumSensors currentSensorId = runSensorParams.getSensorId();

                if (EnumSensors.isDeviceInternalSensor(currentSensorId)){
                    mInternalSensors.activateInternalSensorMeasurement(currentSensorId, runSensorParams.getSensorMeasurementIndex());
                } else {
                    SensorParameters userSensorInfo = getSensorInfo(currentSensorId);
                    ConnectedSensorParameters connectedSensorParams = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorList , runSensorParams.getSensorChannel(), runSensorParams.getSensorId());

                    // Starts the sub-channel mask with the bit for this sensor's sub-channel, for
                    // example sub-channel 2 gives binary 100.
                    int subChannelMask = (1 << connectedSensorParams.getSubChannelNumber());
                    // Merges the mask the builder already holds for this channel, so several
                    // sensors sharing one channel end up with all their sub-channel bits. With
                    // binary 001 already present, the mask becomes 101.
                    subChannelMask = m_RunParamsBuilder.hasChannel((short)channelNumber) | subChannelMask;

                    // Sub-channels that are never displayed still need sampling, so their bits are
                    // added. A hidden sub-channel 3 turns binary 101 into 1101, which is 13; the
                    // byte cast later keeps only the low 8 bits.
                    for (int i=0; i<userSensorInfo.getSubChannels().size(); i++) {
                        if (!userSensorInfo.getSubChannels().get(i).getIsSensorDisplayed()) {
                            subChannelMask = (1 << userSensorInfo.getSubChannels().get(i).getSubChannelNumber()) | subChannelMask;
                        }
                    }

                    // Only add new channel when preparing for run,
                    //if a some sub channel is only activated with no measurement selection, skip it
                    if((sensorList.size() <= (s+1)) ||
                            sensorList.get(s+1).getSensorChannel() != channelNumber ||
                            sensorList.get(s + 1).getSensorId() != prevSensorId) {
                        // A builder channel is added when this is the last list entry, when the
                        // next entry is on another channel, or when the next entry's sensor
                        // differs from the last one added.
                        channelNumber = runSensorParams.getSensorChannel();
                        prevSensorId = runSensorParams.getSensorId();
                        //check if it is single or sub channel using connectedSensorParams.subChannelNumber
                        EnumSensorType sensorType;
                        // A non-zero sub-channel number means the sensor shares its channel, and
                        // such channels are sent as serial. Otherwise the run's own type is used,
                        // or the catalogue type when the run's type is unknown.
                        if (connectedSensorParams.getSubChannelNumber() != 0) {
                            sensorType = EnumSensorType.serial;
                        } else {
                            sensorType = runSensorParams.getSensorType();
                            if (sensorType == EnumSensorType.unknown) {
                                sensorType = getSensorType(runSensorParams.getSensorId());
                            }
                        }

                        // Only the first selected view is sent to the logger; the other views
                        // exist only in the local display entries.
                        m_RunParamsBuilder.addChannel(connectedSensorParams.getUserSensorId(), (short) channelNumber, sensorType.getVal(), runSensorParams.getSensorMeasurementIndex(), runSensorParams.mMeasurementSelectedViews.get(0), (byte) subChannelMask);
                    }

                }

                s++;
            }


            // isContinuous suppresses the internal-sensor logging timer, leaving the internal
            // sensors armed but not started.
            if (!isContinuous) {
                mInternalSensors.startInternalSensorsLogging();
            }

            // Mode order: continuous calibration wins over snapshot, snapshot over internal-only,
            // and otherwise the computed normal or offline mode is used.
            if (runParameters.isContinuousCalibration) {
                setExperimentMode(EnumRunMode.en_runCalibration);
            } else if (runParameters.isSnapshot) {
                setExperimentMode(EnumRunMode.en_snapshot);
            } else if(isRunningOnlyWithInternalSensors(runParameters)) {
                setExperimentMode(EnumRunMode.en_runOnlyInternal);
            } else {
                setExperimentMode(runParameters.m_runningMode);
            }

            // The parameters are saved before sending, so getLastWSRunParams can rebuild them even
            // if the send fails.
            setLastWSRunParams(m_RunParamsBuilder);

            mLabmateConnManager.sendCommandToLabmate(m_RunParamsBuilder.createCmd());
            // Only offline runs notify the protocol listener that the run was sent.
            if (m_RunParamsBuilder.getBuilderRunParams().m_runningMode == EnumRunMode.en_runOffline){
                if (m_LabMateLoggerEventsListener != null) {
                    m_LabMateLoggerEventsListener.onOfflineRunSent();
                }
            }

        }


        return EnumSensors.EMPTY;
    }

    /**
     * Writes the whole builder as JSON to runparams.json in the app's private storage, replacing
     * the previous file. A write failure is only logged.
     */
    private void setLastWSRunParams(CommandParameters_run_builder params){
        Gson gson = new Gson();
        String str = gson.toJson(params);
        try(BufferedWriter fos = new BufferedWriter(new OutputStreamWriter(mApplicationContext.openFileOutput("runparams.json",
                Context.MODE_PRIVATE)))) {
            fos.write(str);
        } catch (IOException e) {
            Log.e("_Params_Save_","Failed to save params");
        }

    }

    /**
     * Reads runparams.json back and parses it into a builder. If the file is missing or
     * unreadable, it returns the in-memory builder instead, which may be null. Lines are joined
     * with no separator, which keeps the single-line JSON written by setLastWSRunParams intact.
     */
    public CommandParameters_run_builder getLastWSRunParams(){
        String savedRunParams = "";
        try(BufferedReader fos = new BufferedReader(new InputStreamReader(mApplicationContext.openFileInput("runparams.json")))){
            String str = fos.readLine();
            while (str != null){
                savedRunParams = savedRunParams + str;
                str = fos.readLine();
            }

        } catch (IOException e) {
                Log.e("_Params_Save_","Failed to load params");
                return getParams();
        }

        CommandParameters_run_builder mRunParams =
                new Gson().fromJson(savedRunParams, CommandParameters_run_builder.class);

        return mRunParams;
    }

    /**
     * Applies calculateRunningMode to the current connection type, so callers can learn ahead of a
     * run whether a given rate would be offline.
     */
    public EnumRunMode runModeFor(EnumSamplingRateUnit rateUnit, int sampleRate){
        return calculateRunningMode(getConnectionType(), rateUnit, sampleRate);
    }

    /**
     * True only while the manager's experiment mode is en_download.
     */
    public boolean inDownloadProgress(){
        return mLabmateConnManager.getExperimentMode() == EnumRunMode.en_download;
    }
    /**
     * Send continuous calibration run command
     *
     * @param runParams - run parameters
     * @return - send fail reason
     */
    public EnumSensors sendContinuousCalibrationCmd(CommandParameters_run_builder runParams, boolean useSubstitutions, boolean isContinuous) {
        // Reads the first channel of the builder's channel list, so that list must not be empty.
        EnumSensors sensorId = runParams.getBuilderRunParams().m_list_channelsToSample.get(0).sensorId;
        switch (sensorId) {
            case EN_CO2_NDIR:
            case EN_CO2_NDIR_50000PPM:
            case EN_CO2_NDIR_100000PPM:
            case EN_CO2_NDIR_10000_PLUS_PPM:
                numberOfSamplesToSave = 1;
                break;
            default:
                break;
        }

        // The flag makes sendRunCmd pick calibration mode through the run parameters.
        // Substitutions and continuous mode are both turned off for the run, whatever the caller
        // passed.
        isContinuousCalibration = true;
        return sendRunCmd(runParams, false, false);
    }

    /**
     * send custom command to brake/trigger timing run
     */
    public boolean sendTimingTriggerRun(CommandParameters_timingTrigger customCmd){
        // Sends the caller's trigger command unchanged and returns false when no manager exists.
        boolean isSuccessStop = false;
        if (mLabmateConnManager!=null){
            isSuccessStop =  mLabmateConnManager.sendCommandToLabmate(customCmd);
        }
        return isSuccessStop;
    }
    /**
     * Send Set ID command
     */
    public boolean sendSetIdCmd(int idValue, EnumSensors sensorId, EnumSensors rangeSensorId) {
        // Sends the id together with two four-slot range lists: one for the sensor and one for the
        // range sensor. It refuses unknown sensors and sensors outside the burnable set. The range
        // sensor may be unknown, in which case its list is all zeros.
        SensorParameters sensorParams = getSensorInfo(sensorId);
        SensorParameters rangeSensorParams = getSensorInfo(rangeSensorId);

        if (sensorParams == null) {
            return false;
        }

        if (isNotSensorToBurn(sensorId)){
            return false;
        }

        // fillRanges pads each list to four entries, for example ranges 31 and 32 become 31, 32,
        // 0, 0.
        List<Integer> rangeIds = fillRanges(sensorParams);
        List<Integer> rangeIds_2 = fillRanges(rangeSensorParams);

        CommandParameters_setId customCmd = new CommandParameters_setId(idValue, rangeIds, rangeIds_2);
        mLabmateConnManager.sendCommandToLabmate(customCmd);

        return true;
    }

    /**
     * Fill sensor ranges, padded with zeros up to four entries
     *
     * @param sensorParams
     */
    private List<Integer> fillRanges(SensorParameters sensorParams) {
        // Builds the four-slot range list used by the set-id command. A sensor with no ranges
        // gives its own id followed by zeros, and a null sensor gives four zeros. Lists longer
        // than four are returned as they are.
        List<Integer> rangeIds ;
        if (sensorParams != null) {
            rangeIds = sensorParams.getRangeIds();
            if (rangeIds.isEmpty()) {
                rangeIds = new ArrayList<Integer>();
                rangeIds.add(sensorParams.getSensorID().getVal());
            }
        } else {
            rangeIds = new ArrayList<Integer>();
        }

        while (rangeIds.size() < 4) {
            rangeIds.add(0);
        }

        return rangeIds;
    }

    /**
     *
     * Only Microphone, Flow, soil Moisture 200 cb, Humidity and DT-COL can be burned.
     *
     * @param sensorId
     * @return true if the sensor is not one of the burnable sensors
     */
    private boolean isNotSensorToBurn(EnumSensors sensorId){
        // Only the five listed sensor ids pass; every other id is refused by sendSetIdCmd.
        return !(sensorId.equals(EnumSensors.EN_DT_MICROPHONE) ||
                sensorId.equals(EnumSensors.EN_DT_FLOW_4_MPS) ||
                sensorId.equals(EnumSensors.EN_DT_SOIL_MOISTURE_200_CB) ||
                sensorId.equals(EnumSensors.EN_DT_HUMIDITY) ||
                sensorId.equals(EnumSensors.EN_DT_COLORIMETER_20_90_PERCENT));
    }

    /**
     * Send Set Range command
     *
     * @param sensorChannel
     * @param prevSensorId
     * @param newSensorId
     */
    public boolean sendSetRange(int sensorChannel, EnumSensors prevSensorId, EnumSensors newSensorId) {
        // Decides whether a channel may switch from one sensor to another and, if so, sends the
        // new sensor's range index. Returns false without sending when either sensor is unknown or
        // the switch is not allowed.
        SensorParameters prevUserSensorInfo = getSensorInfo(prevSensorId);
        SensorParameters newUserSensorInfo = getSensorInfo(newSensorId);

        if ((prevUserSensorInfo == null) || (newUserSensorInfo == null)) {
            return false;
        }

        // Two non-adapter sensors must be in each other's range family (see areSensorsInRange).
        if (!prevUserSensorInfo.isUsingISEAdapter() && !newUserSensorInfo.isUsingISEAdapter()) {
            if (!areSensorsInRange(prevSensorId, newSensorId)) {
                return false;
            }
        } else {
            // Two adapter sensors may switch only to a different range index, since the same index
            // needs no command. Mixing an adapter sensor with a non-adapter one is refused.
            if (prevUserSensorInfo.isUsingISEAdapter() && newUserSensorInfo.isUsingISEAdapter()) {
                if (prevUserSensorInfo.getSensorRangeIndex() == newUserSensorInfo.getSensorRangeIndex()) {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Only slot 0 carries the new range index; the other three slots are sent as zero.
        int[] rangeIds = {0,0,0,0};
        rangeIds[0] = newUserSensorInfo.getSensorRangeIndex();

        CommandParameters_setSensorRange customCmd = new CommandParameters_setSensorRange(sensorChannel,rangeIds[0],rangeIds[1],rangeIds[2],rangeIds[3]);
        mLabmateConnManager.sendCommandToLabmate(customCmd);

        return true;
    }

    /**
     * send command to resume a stopped run
     */
    public boolean sendResendCmd(byte[] resendCmd){
        // On a logger run it writes the raw bytes straight through the BLE support manager. On an
        // internal-only run there is nothing to resume, so it stops the internal experiment and
        // reports success.
        if (mLabmateConnManager != null){
            if (!mLabmateConnManager.getIsRunningOnlyInternalSensors()) {
                return mLabmateConnManager.mBleSupportManager.writeBytes(resendCmd);
            } else {
                mLabmateConnManager.stopInternalSensorsExperiment();
                return true;
            }
        }
        return false;
    }
    /**
     * Send stop command
     */
    public boolean sendStop() {
        // Stops the internal-sensor timer first, so internal sampling ends even if sending to the
        // logger fails.
        CInternalSensors.stopInternalSensorsTimer();
        boolean isSuccessStop = false;
        if (mLabmateConnManager != null) {
            if (!mLabmateConnManager.getIsRunningOnlyInternalSensors()) {
                // Dropping the saved run parameters stops checkIfNeedSendRun from resending a run
                // the user stopped. During a reset they are kept so the interrupted run can be
                // resumed.
                if (!gLoggerWasReseted)
                    m_RunParamsBuilder = null;
                isSuccessStop =  mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_STOP));
            } else {
                mLabmateConnManager.stopInternalSensorsExperiment();
                isSuccessStop = true;
            }
        }
        return isSuccessStop;
    }

    /**
     * Send Status command
     */
    public boolean sendStatus() {
        // Sends one status request at once, apart from the periodic status timer.
        return mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_STATUS));
    }
    /**
     * Request for battery status
     */
    public void startGetBatteryStatus() {
        // Nothing is requested while a firmware update is in progress.
        if (CBlackBoxFirmwareUpdater.isUpdatingFirmware){
            return;
        }
        // Removes any pending battery message first, so repeated calls leave only one queued.
        stopBatteryStatusSending();
        getLabmateMsgHandler().sendEmptyMessage(CLabmateLoggerProtocol.MSG_SEND_BATTERY_STATUS);
    }
    /**
     * Stop battery status
     */
    public void stopBatteryStatusSending(){
        getLabmateMsgHandler().removeMessages(CLabmateLoggerProtocol.MSG_SEND_BATTERY_STATUS);
    }

    /**
     * Request from logger II to test. Response ACK.
     */
    public boolean sendTestLoggerII() {
        // On an internal-only run there is no logger to ask, so it reports success without
        // sending.
        boolean isSent = false;
        if (mLabmateConnManager != null) {
            if (!mLabmateConnManager.getIsRunningOnlyInternalSensors()) {
                isSent = mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_TEST_LOGGER_II));
            } else {
                isSent = true;
            }
        }

        return isSent;
    }

    /**
     * Send buzzer request to Labmate II
     * @param onTime - specifies how long the buzzer needs to stay on
     * @param offTime - specifies how long the buzzer needs to stay off
     * @param repeat - specifies if the Mate needs to repeat or not on/off times
     * @return true if command succeeded, false otherwise
     */
    public boolean sendBuzzerFeedbackRequestToMate(byte onTime, byte offTime, byte repeat) {
        // The buzzer command is sent only over BLE; other link types return false.
        boolean isSent = false;

        if (mLabmateConnManager != null) {
            if (mLabmateConnManager.getConnectionType() == EnumConnectionType.eConnectedWithBle) {
                isSent = mLabmateConnManager.sendCommandToLabmate(new CommandParameters_Buzzer(onTime, offTime, repeat));
            }
        }

        return isSent;
    }

    /**
     * Send set whole board LED sequence request to the Labmate II
     * @param repeat
     * @param first
     * @param second
     * @param third
     * @return true if command succeeded, false otherwise
     */
    public boolean sendLedSequenceFeedbackRequestToMate(byte repeat, LedSequence first, LedSequence second, LedSequence third) {
        // Like the buzzer request, LED sequences are sent only over BLE.
        boolean isSent = false;

        if (mLabmateConnManager != null) {
            if (mLabmateConnManager.getConnectionType() == EnumConnectionType.eConnectedWithBle) {
                isSent = mLabmateConnManager.sendCommandToLabmate(new CommandParameters_LedSequence(repeat, first, second, third));
            }
        }

        return isSent;
    }

    /**
     * Send Download experiment command to the connected Labmate
     */
    public boolean sendDownloadExperiment() {

        // Stops the status timer so status traffic does not mix with the download.
        if (mLabmateConnManager != null) {
            stopStatusSending();
            // When the handshake shows the weather-station run is active, the saved run is marked
            // non-snapshot before the download starts.
            if (m_RunParamsBuilder != null && isWeatherStationRunning()){
                m_RunParamsBuilder.getBuilderRunParams().isSnapshot = false;
            }
            return mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_DOWNLOAD));
        }
        return false;
    }

    /**
     * Set packet index to start download from
     * @param packetIndex the packet to download data starting from to the connected Labmate
     * @return - true if success otherwise false
     */
    public boolean sendDownlodFromPacket(int packetIndex) {

        // Also stops the status timer. The download then starts from the given packet index.
        if (mLabmateConnManager != null) {
            stopStatusSending();
            return mLabmateConnManager.sendCommandToLabmate(new CommandParameters_DownloadFrom(packetIndex));
        }
        return false;
    }

    /**
     * RETURNS false if last status packet status indicated NOT charging
     */
    public boolean isEinsteinLabmateLoggerChargerConnected() {
        // A missing status is caught as a NullPointerException and reported as not charging.
        CDeviceStatus lastStatus = null;
        try {
            lastStatus = getLatestLoggerStatus();
            if (lastStatus.isBatteryCharging()) {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        }

        return false;
    }

    /**
     * Get last measured battery power level
     */
    public EnumBatteryLevel getEinsteinLabmateLoggerBatteryLevel() {
        // A missing status gives eBatteryLevelNone.
        CDeviceStatus lastStatus = null;
        try {
            lastStatus = getLatestLoggerStatus();
            return lastStatus.getBatteryLevel();
        } catch (NullPointerException e) {
            return EnumBatteryLevel.eBatteryLevelNone;
        }

    }

    /**
     *  Get the calibration values that are currently configured on the device
     *  for the relevant sensor
     *  Note: this is relevant only for sensors that support calibration
     *
     * @param channelNumber
     * @param sensorId
     */
    public CalibrationData getUserSensorCalibrationValues(int channelNumber, EnumSensors sensorId, int measurementIndex, int viewIndex){
        // Returns null when there is no logger status or the sensor is not on that channel. Only
        // logger sensors are searched, not internal ones.
        CDeviceStatus status = getLatestLoggerStatus();
        if (status == null) {
            return null;
        }

        ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(status.getConnectedSensorList(), channelNumber, sensorId);
        if (connectedSensor != null) {
            return connectedSensor.getCalibrationData(measurementIndex, viewIndex);
        } else {
            return null;
        }
    }

    /**
     * Get last result from a sensor with a given sensor id
     *
     * @param channelNumber Labmate Logger channel number
     * @param requestedSensor Labmate Logger result id
     * @return sensor results instance containing its current status and results display structure.
     */
    public SensorValues getResultFromSensor(int channelNumber, EnumSensors requestedSensor) {
        // Any missing link in the chain (channel data, complex sensor or results) is caught as a
        // NullPointerException and turned into null. Only complex sensors created by sendRunCmd
        // have results.
        try {
            return ChannelsPreferences.getInstance().getAllChannelData(channelNumber, requestedSensor).getSensorComplex().getResults();
        } catch(NullPointerException e) {
            return null;
        }
    }

    /**
     * Get the selected connection type between Mate and the Tablet
     */
    public EnumConnectionType getConnectionType(){
        // Reports eConnectedWithNone after release has cleared the manager.
        if (mLabmateConnManager == null) {
            return EnumConnectionType.eConnectedWithNone;
        }

        return mLabmateConnManager.getConnectionType();
    }

    /**
     * Check if a live tablet connected to external Mate
     */
    public boolean isConnectedToExternalLogger() {
        if (mLabmateConnManager == null) {
            return false;
        }
        // True for an external USB logger, and for any link type other than plain USB,
        // eConnectedWithNone included.
        return (isConnectedWithExternalUSB() || (getConnectionType() != EnumConnectionType.eConnectedWithUsb));
    }

    /**
     * Get USB connection type between Mate and the Tablet
     */
    public EnumUSBConnectionType getUSBConnectionType(){
        if (mLabmateConnManager == null) {
            return EnumUSBConnectionType.en_usbNoConnectType;
        }
        return mLabmateConnManager.getUsbConnectionType();
    }

    /**
     * Check if the APP is connected to a USB based external logger
     *
     * @return - true if connected to external USB Labmate otherwise false
     */
    public boolean isConnectedWithExternalUSB() {
        // External USB means a plain USB link whose USB connection type is en_usbExternalType.
        if ((mLabmateConnManager==null) || (getConnectionType() != EnumConnectionType.eConnectedWithUsb) || (getUSBConnectionType() != EnumUSBConnectionType.en_usbExternalType)) {
            return false;
        }
        return true;
    }

    /**
     * Each handshake getter returns "0.0", or 0.0, until a handshake has been received, so version
     * comparisons treat an unknown logger as the oldest version.
     */
    public String getHardwareVersion_string(){
        String hwversion = "0.0";
        if (mLabmateConnManager != null){
            CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handshake != null)
                hwversion = handshake.getHardWareVersion_string();
        }

        return hwversion;
    }

    public String getFirmWareVersion(){
        String firmwareversion = "0.0";
        if (mLabmateConnManager != null){
            CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handshake != null)
                firmwareversion = handshake.getFirmWareVersion();
        }
        return firmwareversion;
    }

    /**
     * Reads the running flag from the last handshake; false when there is none.
     */
    public boolean isWeatherStationRunning(){
        boolean running = false;
        if (mLabmateConnManager != null){
            CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handshake != null){
                running =  handshake.isRunning();
            }
        }
        return running;
    }

    /*
       Overrides the running flag of the last received handshake
    * */
    public void setIsWeatherStationRunning(boolean val){
        // Writes into the stored handshake object, so later isWeatherStationRunning calls see the
        // new value until the next handshake replaces it.
        if (mLabmateConnManager != null){
            CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handshake != null){
                handshake.setIsRunning(val);
            }
        }
    }

    public String getBootVersion(){
        String bootversion = "0.0";
        if (mLabmateConnManager != null){
            CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handshake != null)
                bootversion = handshake.getBootVersion();
        }
        return bootversion;
    }

    public double getHardwareVersion_double(){
        double hwversion = 0.0;
        if (mLabmateConnManager != null){
            CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handshake != null)
                hwversion = handshake.getHardWareVersion_double();
        }

        return hwversion;

    }
    /**
     * Remove all calibration values set for the given sensor
     *
     * @param channelNumber
     * @param sensorId
     */
    public void removeCalibrationDataForSensor(int channelNumber, EnumSensors sensorId) {
        // Searches the merged logger and internal list and clears all calibration entries of the
        // matching sensor. An unknown sensor is ignored.
        ConnectedSensorParameters connectedSensor;
        connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(getInstance().getConnectedSensorList(), channelNumber, sensorId);
        if(connectedSensor!=null) {
            connectedSensor.setCalibrationData(null);
        }
    }

    /**
     * Calculate calibration values for a sensor channel using the provided calibration points
     * and add them to the connected sensor.
     *
     * @param channelNumber sensor channel to calibrate
     * @param sensorId sensor id to calibrate
     * @param knownCalValue known calibration value
     * @param point1 first calibration point
     * @param point2 second calibration point
     * @param point3 third calibration point
     * @return the calculated calibration data, or null if not applicable
     */
    public CalibrationData setChannelCalibration(int channelNumber,
                                                 EnumSensors sensorId,
                                                 float knownCalValue,
                                                 float point1, float point2, float point3,
                                                 int measurementIndex,
                                                 int viewIndex, long timeInMillis) {
        // Looks up the connected sensor and the catalogue entry, converts the user's values to raw
        // units, and derives a slope and offset by the measurement's calibration type. The result
        // is added to the connected sensor and returned. Null means no status, no connected
        // sensor, no catalogue entry, an unsupported type, or equal two-point inputs.
        CDeviceStatus status = getLatestLoggerStatus();
        if (status == null) {
            return null;
        }
        ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(status.getConnectedSensorList(), channelNumber, sensorId);
        if (connectedSensor == null) {
            return null;
        }

        SensorParameters sensorParams = CSensorsInfo.getSensorInfo(sensorId.getVal());
        if (sensorParams == null) {
            return null;
        }
        EnumCalibrationType calibrationType = sensorParams.getCalibrationType(measurementIndex);
        // Counter-style sensors store the known value directly; see
        // setSpecialCaseSensorCalibration.
        if ((calibrationType == EnumCalibrationType.e_drop_counter ) ||
                (calibrationType == EnumCalibrationType.e_rotary_motion ) ||
                (calibrationType == EnumCalibrationType.e_smart_pulley )) {
            return setSpecialCaseSensorCalibration(connectedSensor, knownCalValue, measurementIndex, viewIndex, timeInMillis);
        } else {

            // All four values pass through the same sensor-to-raw conversion, so the fit below
            // works in raw units.
            float knownCalValueRawData = getRawValueFromSensorValue(knownCalValue, connectedSensor, measurementIndex, viewIndex, 0);
            float point1rawData = getRawValueFromSensorValue(point1, connectedSensor, measurementIndex, viewIndex, 0);
            float point2rawData = getRawValueFromSensorValue(point2, connectedSensor, measurementIndex, viewIndex, 0);
            float point3rawData = getRawValueFromSensorValue(point3, connectedSensor, measurementIndex, viewIndex, 0);

            //  Make calibration.
            float b;
            float m;
            switch (calibrationType) {
                case e_none:
                    return null;
                case e_two_point:
                    // Equal first and third points would give the same raw value, which would make
                    // the slope's denominator zero.
                    if(point1 == point3) {
                        return null;
                    } else {
                        // Worked example in raw units: known 100, point1 110, point2 300, point3
                        // 290. Then m = (300 - 100) / (290 - 110) ≈ 1.111 and b = 100 - 110 ×
                        // 1.111 ≈ -22.2.
                        m = (point2rawData - knownCalValueRawData)/ (point3rawData-point1rawData);
                        b = knownCalValueRawData - point1rawData * m;
                        CalibrationData newCalibration = new CalibrationData(m, b,point1, point3,knownCalValue, point2, measurementIndex, viewIndex, timeInMillis);
                        connectedSensor.addCalibrationData(newCalibration);
                        return newCalibration;
                    }
                case e_avg:
                case e_one_point:
                    // One-point and averaging calibrations keep a slope of 1 and only shift the
                    // value. For example, known raw 500 and point1 raw 480 give b = 20.
                    m = 1.f;
                    b =knownCalValueRawData - point1rawData;
                    CalibrationData newOnePointCalibration = new CalibrationData(m, b,point1, point3,knownCalValue, point2, measurementIndex, viewIndex, timeInMillis);
                    connectedSensor.addCalibrationData(newOnePointCalibration);
                    return newOnePointCalibration;
                case e_log_two_point://variable specified already for electrodes
                    // Default constants, used as they stand by the lead and calcium electrodes,
                    // which change only D. The other listed electrodes overwrite A, B and C, and
                    // unlisted sensors set A, B and C to 0.
                    double A = -187.664, B = 0.09165521;
                    double C = 28;
                    double D = 0;

                    switch (sensorParams.getSensorID()) {
                        case DT_ISE_AMMONIUM:
                        case EN_ISE_AMMONIUM:
                            C = 56;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case EN_ISE_AMMONIUM_WIDE_RANGE:
                            C = 57;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case DT_ISE_POTASSIUM:
                        case EN_ISE_POTASSIUM:
                            D = -6;
                            C = 56;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case DT_ISE_CHLORIDE:
                        case EN_ISE_CHLORIDE:
                            C = -56;
                            D = 286;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case DT_ISE_NITRATE:
                        case EN_ISE_NITRATE:
                            C = -56;
                            D = 168;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case DT_ISE_BROMIDE:
                        case EN_ISE_BROMIDE:
                            C = -56;
                            D = 169.715;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case DT_ISE_SODIUM:
                        case EN_ISE_SODIUM:
                            C = 56;
                            D = -12;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case DT_ISE_FLUORIDE:
                        case EN_ISE_FLUORIDE:
                            C = -56;
                            D = 120;
                            A = -302.873;
                            B = 0.147923372;
                            break;

                        case DT_ISE_LEAD:
                        case EN_ISE_LEAD:
                            D = -136.428;
                            break;

                        case DT_ISE_CALCIUM:
                        case EN_ISE_CALCIUM:
                            D = 2;
                            break;

                        default:
                            C = 0;
                            A = 0;
                            B = 0;
                            break;
                    }

                    double m_logtwo, blog_two;

                    // Calibrate for ISE sensors / DT ISE adapter
                    if ( sensorParams.isUsingISEAdapter() || sensorParams.isUsingDtISEAdapter() ){
                        // Adapter branch. Each reading is mapped to C·log10(point) + D, and the
                        // line is fitted against log10 of the known values. With C = 56 and D = 0,
                        // point1 10 gives 56 and point3 100 gives 112; with knownCalValue 1 and
                        // point2 10, m = 56 / (1 - 0) = 56 and b = 56 - 0 × 56 = 56. The inputs
                        // must be positive, and point2 must differ from knownCalValue.
                        double value1 = C*Math.log10(point1)+D;
                        double value2 = C*Math.log10(point3)+D;

                        m_logtwo = (value2-value1)/(Math.log10(point2)-Math.log10(knownCalValue));
                        blog_two = value1-Math.log10(knownCalValue)*m_logtwo;

                    } else {
                        // Non-adapter branch, working on the integer raw values of view 0. The
                        // slope is (knownRaw - point2Raw) × B divided by log10(known / point2),
                        // and the offset is A + knownRaw × B - log10(point2) × m. Here too point2
                        // and knownCalValue must be positive and different.
                        int point2Raw =
                                getRawValueFromSensorValue(point2, connectedSensor, measurementIndex, 0, 0);
                        int knownCalValueRaw =
                                getRawValueFromSensorValue(knownCalValue, connectedSensor, measurementIndex, 0, 0);

                        m_logtwo = ( knownCalValueRaw - point2Raw)*B / (Math.log10(knownCalValue/point2));
                        blog_two = A + knownCalValueRaw*B - Math.log10( point2)*m_logtwo;
                    }

                    // The double results are narrowed to float for storage.
                    CalibrationData newLogTwoCalibration =
                            new CalibrationData((float)m_logtwo, (float)blog_two,point1, point3,knownCalValue, point2, measurementIndex, viewIndex, timeInMillis);
                    connectedSensor.addCalibrationData(newLogTwoCalibration);

                    return newLogTwoCalibration;

                default:
                    return null;
            }
        }
    }

    private CalibrationData setSpecialCaseSensorCalibration(ConnectedSensorParameters connectedSensorParameters, float knownCalValue, int measurementIndex, int viewIndex, long timeInMillis) {
            // The known value is stored in the slope slot and every other point is set to -1,
            // since counter-style sensors need only that one number.
            CalibrationData calibrationData= new CalibrationData(knownCalValue, -1, -1, -1, -1, -1, measurementIndex, viewIndex, timeInMillis);
            connectedSensorParameters.addCalibrationData(calibrationData);
        return calibrationData;

    }

    /**
     * Get Zero calibration value
     * @param channelNumber
     * @param sensorId
     */
    public float getZeroCalibration(int channelNumber, EnumSensors sensorId) {
        // Returns 0 when there is no status or no matching sensor, which is the same as having no
        // zero offset.
        CDeviceStatus status = getLatestLoggerStatus();
        if (status == null) {
            return 0;
        }
        ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(status.getConnectedSensorList(), channelNumber, sensorId);
        if (connectedSensor == null) {
            return 0;
        }

        return connectedSensor.getZeroOffset();
    }


    /**
     * Set Zero calibration value, This calibration is equivalent to a one point calibration of 0 point
     * @param channelNumber
     * @param sensorId
     * @param zeroValue
     * @param measurementIndex
     * @param viewIndex
     */
    public boolean setZeroCalibration(int channelNumber, EnumSensors sensorId, float zeroValue, int measurementIndex, int viewIndex) {
        // Stores a zero offset on the connected logger sensor. A zero value clears it. The light
        // ranges scale the value by a fixed factor, for example 5 becomes 40 on the 8 klux range
        // and 2.5 on the 128 klux range. Other sensors store raw(zeroValue) minus raw(0), for
        // example 1050 - 1000 = 50. Returns false when there is no status or no matching sensor.
        CDeviceStatus status = getLatestLoggerStatus();
        if (status == null) {
            return false;
        }
        ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(status.getConnectedSensorList(), channelNumber, sensorId);
        if (connectedSensor == null) {
            return false;
        }

        if (zeroValue == 0) {
            connectedSensor.setZeroOffset(0);
        } else {
            switch (sensorId) {
                case MATE_LIGHT_128_KLUX:
                    connectedSensor.setZeroOffset(zeroValue/2);
                    break;

                case MATE_LIGHT_8_KLUX:
                    connectedSensor.setZeroOffset(zeroValue*8);
                    break;

                case MATE_LIGHT_1_KLUX:
                    connectedSensor.setZeroOffset(zeroValue*64);
                    break;

                case MATE_LIGHT_FULL_RANGE:
                    connectedSensor.setZeroOffset(zeroValue/29);
                    break;

                default:
                    int zeroRawValue = getRawValueFromSensorValue(zeroValue, connectedSensor,  measurementIndex, viewIndex, 0);
                    int zeroCurrentRawVal = getRawValueFromSensorValue(0.0f,  connectedSensor, measurementIndex, viewIndex, 0);
                    connectedSensor.setZeroOffset(zeroRawValue - zeroCurrentRawVal);
                    break;
            }

        }
        return true;
    }

    /**
     * Send Factory calibration commands
     *
     * @param sensorId
     * @param channelNumber
     * @param calibrationIndex
     * @param knownCalValue
     * @param point1
     * @param point2
     * @param point3
     * @param measurementIndex
     * @param viewIndex
     */
    public void sendFactoryCalibrationCmd(EnumSensors sensorId, int channelNumber, int calibrationIndex, float knownCalValue,
                                          float point1, float point2, float point3,
                                          int measurementIndex, int viewIndex) {

        // Only the one-point type sends real data, point1 raw minus known raw, for example 480 -
        // 500 = -20. Every other type sends 0. The status must hold the sensor on that channel.
        CDeviceStatus status = getLatestLoggerStatus();
        if (status == null) {
            return;
        }
        ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(status.getConnectedSensorList(), channelNumber, sensorId);

        int calibrationPoint1 = getRawValueFromSensorValue(point1, connectedSensor, measurementIndex, viewIndex, 0);
        int knownCalRawValue = getRawValueFromSensorValue(knownCalValue, connectedSensor, measurementIndex, viewIndex, 0);
        getRawValueFromSensorValue(point3, connectedSensor, measurementIndex, viewIndex, 0);
        getRawValueFromSensorValue(point2, connectedSensor, measurementIndex, viewIndex, 0);

        int data = 0;
        EnumCalibrationType calibrationType = connectedSensor.getSensorInfo().getCalibrationType(measurementIndex);
        switch (calibrationType) {
            case e_one_point:
                data = (calibrationPoint1 - knownCalRawValue);
                break;

            default:
                break;
        }

        // The same fixed 128.0 value is sent by sendResetFactoryCalibraion.
        float constantCurrent = 128.0f;
        CommandParameters_setFactoryCalibration factoryCalibrationCmd = new CommandParameters_setFactoryCalibration(channelNumber, calibrationIndex, constantCurrent, data);
        mLabmateConnManager.sendCommandToLabmate(factoryCalibrationCmd);

    }

    /**
     * Send Reset Factory calibration commands
     *
     * @param channelNumber
     * @param calibrationIndex
     */
    public void sendResetFactoryCalibraion(int channelNumber, int calibrationIndex) {
        // Sends data 0 with the same fixed 128.0 value used by sendFactoryCalibrationCmd.
        int data = 0;
        float resistor = 128.0f;
        CommandParameters_setFactoryCalibration factoryCalibrationCmd = (new CommandParameters_setFactoryCalibration(channelNumber, calibrationIndex, resistor, data));
        mLabmateConnManager.sendCommandToLabmate(factoryCalibrationCmd);
    }


    /**
     * Send factory Offset calibration to the connected Labmate
     *
     * @param sensorId
     * @param channelNumber
     * @param calibrationIndex
     * @param rawValue
     * @param measurementIndex
     * @param viewIndex
     */
    public void sendOffsetCalibrationCmd(EnumSensors sensorId, int channelNumber, int calibrationIndex,
                                         int rawValue,
                                         int measurementIndex, int viewIndex){
        // Packs a signed raw value into two bytes: a two-bit marker (2 for positive or zero, 3 for
        // negative) in the top bits, and the magnitude's 14 bits below it. For -300 the magnitude
        // is 0x12C, so the low byte is 0x2C and the high byte is (3 << 6) | 0x01 = 0xC1.
        // Magnitudes above 16383 lose their upper bits.
        byte dataLowerByte;
        byte dataHigherByte;
        int lowerMask = 0x00ff;
        int upperMask = 0x003f;
        //	get energy
        int energy = 2;
        if (rawValue < 0){
            energy = 3;
            rawValue = rawValue*-1;
        }
        //	get rawVal as is
        dataLowerByte = (byte)(rawValue&lowerMask);
        //	energy in the two upper bits of the high byte
        dataHigherByte = (byte)((energy<<6) | (byte)((rawValue>>8)&upperMask));

        CommandParameters_setFactoryCalibration factoryCalibrationCmd = new CommandParameters_setFactoryCalibration(channelNumber, calibrationIndex,
                dataHigherByte,dataLowerByte);
        mLabmateConnManager.sendCommandToLabmate(factoryCalibrationCmd);
    }

    /**
     * Calculate current running mode according current connection type and required sampling parameters
     * @param connectionType
     * @param samplingRateUnitType
     * @param samplesNumPerTimeUnit
     */
    public EnumRunMode calculateRunningMode(EnumConnectionType connectionType,EnumSamplingRateUnit samplingRateUnitType, int samplesNumPerTimeUnit) {
        // Offline mode needs all three conditions: a per-second unit, at least
        // OFFLINE_RATE_PER_SECOND samples, and a Bluetooth or BLE link. For example, 100 per
        // second over BLE is offline, while 100 per second over USB, or 6000 per minute over BLE,
        // stays normal.
        EnumRunMode offlineMode = EnumRunMode.en_runNormal;

        if ( (samplingRateUnitType == EnumSamplingRateUnit.samplesPerSecond) &&
                (samplesNumPerTimeUnit >= LabmatesHandler.OFFLINE_RATE_PER_SECOND) &&
                ((connectionType == EnumConnectionType.eConnectedWithBlueTooth) || (connectionType == EnumConnectionType.eConnectedWithBle)) ){
            offlineMode = EnumRunMode.en_runOffline;
        }
        return offlineMode;
    }

    public boolean isCameraDeviceExists() {
        return mHasCameraDevice;
    }

    /**
     * Set the events listener (callback) of the connected Labmate.
     * The listener will be invoked on any Labmate related event.
     *
     * @param connectionEventslistener
     * @param loggerProtocolEventslistener
     */
    public void registerEventsListener(I_ConnectionEvents connectionEventslistener, LabMateLoggerProtocol loggerProtocolEventslistener) {
        // The protocol listener is also handed to the manager when it exists;
        // initLabMateConnection passes it again before each attempt.
        m_LabMateLoggerEventsListener = loggerProtocolEventslistener;
        m_LabMateConnectionEventsListener = connectionEventslistener;
        if (mLabmateConnManager != null)
            mLabmateConnManager.setLoggerEventsListener(loggerProtocolEventslistener);
    }

    /**
     * Get the name of the connected Labmate's BT device
     */
    public String getConnectedBluetoothDeviceName() {
        // An empty Bluetooth name is reported as null, the same as having no manager.
        if (mLabmateConnManager == null) {
            return null;
        }
        String sname = mLabmateConnManager.getBTDeviceName();
        if (sname.length() == 0)
            return null;
        return sname;

    }

    /**
     * Return list of detected BLE devices
     *
     * @return list of BLE devices
     */
    public ArrayList<String> getBleDevicesNamesList(){
        // Returns the stored list itself, so changes by the caller show up in the paired-device
        // lists.
        return mBleDevicesNamesList;
    }

    /**
     * Get the connected BLE device name
     */
    public String getConnectedBleDeviceName() {
        // Returns a fixed placeholder text rather than null while no BLE device is connected.
        if (mConnectedBleDeviceName == null)
            return "Ble_???";
        return mConnectedBleDeviceName;
    }

    /**
     * Get connected device name according connection method
     */
    public String getConnectedDeviceName(){
        // Plain USB is named as the internal logger unless the USB type is external and a
        // handshake exists. For example, firmware 5.1 and serial 123 give "LMII00123(USB)", and
        // "LMII00123 Lite (USB)" in lite mode.
        switch (getConnectionType()){
            case eConnectedWithUsb:{
                EnumUSBConnectionType usbConnectionType = getUSBConnectionType();
                if (usbConnectionType != EnumUSBConnectionType.en_usbExternalType){
                    return INTERNAL_LOGGER_IDENTIFIER;
                }
                CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
                if (handshake == null){
                    return INTERNAL_LOGGER_IDENTIFIER;
                }
                double version = handshake.getFirmWareVersion_double();
                String logger_BLE_or_REGULAR_IDENTIFIER = (version > LAB_MATE_1_LAST_VERSION) ? BLE_DEVICE_IDENTIFIER : REGULAR_BLUETOOTH_DEVICE_IDENTIFIER;
                String logger_identifier = logger_BLE_or_REGULAR_IDENTIFIER + String.format("%05d", handshake.getSerialNumber());
                logger_identifier = (getIsLite() == true) ? logger_identifier + " Lite " : logger_identifier;
                logger_identifier = logger_identifier + "(USB)";
                return logger_identifier;
            }
            case eConnectedWithUsbToExternal:{
                // Uses the product name of the first USB logger the manager lists, so that list
                // must not be empty on this link type.
                ArrayList<UsbDevice> device = mLabmateConnManager.getLabmateUSBLoggers();
                return device.get(0).getProductName();
            }
            case eConnectedWithBle:
                return mConnectedBleDeviceName;
            case eConnectedWithBlueTooth:
                String name = getConnectedBluetoothDeviceName();
                if (name != null)
                    return name;
                return null;
            default:
                return null;
        }
    }

    /**
     * Start BLE LabMate devices scan.
     * Future BLE devices discovery events can be received by the callback method
     * onBleDevicesDiscovered defined in the I_ConnectionEvents interface.
     */
    public void startBleDevicesScan() {
        // Does nothing without a manager or BLE support; results arrive through
        // onBleDevicesDiscovered.
        if ((mLabmateConnManager == null) || (mLabmateConnManager.getBleSupportManager() == null))
            return;

        mLabmateConnManager.getBleSupportManager().startBleDevicesScan();
    }

    /**
     * Stop BLE LabMate devices scan.
     */
    public void stopBleDevicesScan() {
        if ((mLabmateConnManager == null) || (mLabmateConnManager.getBleSupportManager() == null))
            return;

        mLabmateConnManager.getBleSupportManager().stopBleDevicesScan();
    }

    /**
     * Save name of connected BLE device
     *
     * @param bleDeviceName
     */
    private void saveNameOfDefaultBleDevice(String bleDeviceName) {
        // Uses commit, which writes synchronously, so the default device is on disk before
        // connectToBleDevice returns. The name also becomes the last connected device.
        SharedPreferences sharedPrefs = mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, bleDeviceName);
        editor.commit();
        storeLastConnectedDevice(bleDeviceName);
    }

    /**
     * Save name of connected device
     *
     * @param connectedDeviceName
     */
    public static void storeLastConnectedDevice(String connectedDeviceName) {
        // Ignored until createInstance has run. Uses apply, so the write finishes in the
        // background.
        if (m_instance == null || m_instance.mApplicationContext == null) {
            return;
        }
        SharedPreferences sharedPrefs = m_instance.mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(SHARED_PREFERENCES_DEFAULT_DEVICE, connectedDeviceName);
        editor.apply();
    }

    /**
     * Returns null before createInstance or when no device was stored.
     */
    public static String getLastConnectedDevice() {
        if (m_instance == null || m_instance.mApplicationContext == null) {
            return null;
        }
        SharedPreferences sharedPrefs = m_instance.mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
        return sharedPrefs.getString(SHARED_PREFERENCES_DEFAULT_DEVICE, null);
    }

    /**
     * Stores last connected logger internal/ble
     * @param connectedLogger
     */
    public static synchronized void storeLastConnectedType(int connectedLogger) {
        // Synchronized together with getLastConnectedType, so a read never overlaps a write from
        // this class. Calls made before createInstance are ignored.
        if (m_instance == null || m_instance.mApplicationContext == null) {
            return;
        }
        SharedPreferences sharedPrefs = m_instance.mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SHARED_PREFERENCES_LAST_CONNECTION, connectedLogger);
        editor.apply();
    }

    /**
     * Return last connected logger internal/ble
     */
    public static synchronized int getLastConnectedType() {
        // Returns 0, the internal logger, before createInstance or when nothing is stored.
        if (m_instance == null || m_instance.mApplicationContext == null) {
            return 0;
        }
        SharedPreferences sharedPrefs = m_instance.mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(SHARED_PREFERENCES_LAST_CONNECTION, 0);
    }

    /**
     * Return the name of the last saved default BLE device
     */
    public static String getPrevBleConnectedDeviceName() {
        if (m_instance == null || m_instance.mApplicationContext == null) {
            return null;
        }
        SharedPreferences sharedPrefs = m_instance.mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
        return sharedPrefs.getString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, null);
    }

    /**
     * Connect to the saved default BLE device if it appears in the given list
     *
     * @param bleDevicesNames discovered device names
     * @return true if a connection was started
     */
    public static boolean tryToConnectToDefaultBleDevice(List<String> bleDevicesNames) {
        // Scans the discovered names for the saved default BLE device, ignoring case, and connects
        // to the first match. Returns false when there is no singleton, no names, no saved default
        // or no match.
        if (m_instance == null || m_instance.mApplicationContext == null || bleDevicesNames == null || bleDevicesNames.size() == 0) {
            return false;
        }
        String prevBleDeviceName = getPrevBleConnectedDeviceName();
        if (prevBleDeviceName == null) {
            return false;
        }
        for (String bleDeviceName : bleDevicesNames) {
            if (bleDeviceName != null && bleDeviceName.equalsIgnoreCase(prevBleDeviceName)) {
                LabmatesHandler instance = getInstance();
                if (instance != null) {
                    instance.connectToBleDevice(bleDeviceName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return internal logger USB
     */
    private boolean checkIfInnerLoggerExist(){
        // Only recognised tablets are checked for a built-in USB logger.
        if (!isEinsteinTablet())
            return false;
        ArrayList<UsbDevice> usbLoggers = mLabmateConnManager.getLabmateUSBLoggers(true);
        if (usbLoggers != null && !usbLoggers.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Return device in stuck USB dfu
     */
    private boolean checkIfInternalLoggerDFUExist(){
        // True when the manager sees a USB logger in DFU mode; handleConnectionAttempt then
        // flashes firmware after the bootloader step.
        ArrayList<UsbDevice> usbLoggers = mLabmateConnManager.getLabmateUSBInDfuMode();
        if (usbLoggers != null && !usbLoggers.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Check if logger in experiment progress on disconnect call
     */
    public static boolean isExperimentRunning() {
        return mIsExperimentRunning;
    }

    protected static void setIsExperimentRunning(boolean isExperimentRunning) {
        LabmatesHandler.mIsExperimentRunning = isExperimentRunning;
    }

    /**
     * Disconnects from labmate with no runnable checking
     */
    public void disconnectOnDestroy(){
        // Full teardown used when the app is closing. It does not check for a running experiment:
        // it stops status, disconnects USB and BLE, clears the reset flag and records the internal
        // logger as the last connection. On tablets a BLE link also clears the last device name.
        if (mLabmateConnManager != null) {
            EnumConnectionType connectionType = getConnectionType();

            stopStatusSending();
            mLabmateConnManager.disconnect();
            if (mLabmateConnManager.mBleSupportManager != null) {
                //close bluetooth ble
                mLabmateConnManager.mBleSupportManager.disconnectBle();
            }
            if (isEinsteinTablet()){
                if (connectionType == EnumConnectionType.eConnectedWithBle) {
                    storeLastConnectedDevice("");//reset preference for binding connection
                    storeLastConnectedType(0);
                }
            }
            gLoggerWasReseted = false;
            getInstance().storeLastConnectedType(0);//reset should be internal logger
        }
    }

    /**
     * Disconnect from connected 'Labmate'
     */
    public void disconnectLabMate() {
        // Stops the status timer before disconnecting so no status command is sent on a closing
        // link.
        if (mLabmateConnManager != null) {
            stopStatusSending();

            mLabmateConnManager.disconnect();
            if (mLabmateConnManager.mBleSupportManager != null) {
                //close bluetooth ble
                mLabmateConnManager.mBleSupportManager.disconnectBle();
            }
        }
    }
    /**
     * Uses the manager's reset disconnect. It leaves BLE open and does not clear the protocol
     * buffer, unlike disconnectLabMate.
     */
    public void disconnectOnReset(){
        if (mLabmateConnManager != null) {
            stopStatusSending();
            mLabmateConnManager.disconnectOnReset();

        }
    }
    /**
     * Reconnect
     *
     * @param resetLogger
     * @param resetBuffer
     */
    public boolean reconnect(boolean resetLogger, boolean resetBuffer) {
        // Returns false at once when an attempt is already running. Otherwise it disconnects,
        // optionally resets the inner logger, and with resetBuffer clears the protocol buffer and
        // restarts the retry clock before starting a new attempt.
        if (isAlreadyTryingToConnect()) {
            return false;
        }

        disconnectLabMate();
        if (resetLogger) {
            resetInnerLogger();
        }
        if (resetBuffer) {
            mLabmateConnManager.mLabMateManager.cleanBuffer();
            mConnectionLogic.reset(System.currentTimeMillis());
        }
        return initLabMateConnection(resetLogger);
    }

    /**
     * Reconnect on the reset
     */
    public boolean reconnectOnReset(boolean resetLogger, boolean resetBuffer) {
        // Like reconnect, but it disconnects through disconnectOnReset and keeps the protocol
        // buffer, so data from before the reset is not thrown away.
        if (isAlreadyTryingToConnect()) {
            return false;
        }

        disconnectOnReset();
        // The buffer is not cleaned here
        if (resetBuffer) {
            mConnectionLogic.reset(System.currentTimeMillis());
        }
        return initLabMateConnection(resetLogger);
    }

    /**
     * An attempt counts as running from the thread's creation until initLabMate returns.
     */
    private boolean isAlreadyTryingToConnect() {
        return (t_initReconnectToLabmate != null) && t_initReconnectToLabmate.isRunning();
    }

    /**
     * Wires the handler and listeners into the manager before every attempt, since the manager may
     * have been given new ones. A link that is already open is reused: a stop is sent and the
     * status timer restarts. Otherwise a background thread runs the connection, and the method
     * returns false only when one is already running.
     */
    boolean initLabMateConnection(boolean resetLogger) {
        if (mLabmateConnManager.getMessageHandler() == null){
            mLabmateConnManager.setMessageHandler(labmateMsgHandler);
            mLabmateConnManager.registerLoggerHandler(labmateMsgHandler);
        }
        mLabmateConnManager.setLoggerEventsListener(m_LabMateLoggerEventsListener);
        mLabmateConnManager.setLoggerConnectionListener(m_UserReconnectionLogic);
        if (mLabmateConnManager.getIsConncted()){
            // Sending stop first halts any run the logger may still be performing from an earlier
            // session.
            sendStop();
            startStatusSendingTimer(STATE_SEND_STATUS);
        } else {
            if (isAlreadyTryingToConnect()) {
                return false;
            }

            t_initReconnectToLabmate = new Thread_initReconnectToLabmate(resetLogger);
            t_initReconnectToLabmate.start();
        }
        return true;
    }


    /**
     * Update Logger's boot
     */
    private void updateBootloader(){
        // Rebuilds the manager if release had cleared it, then flashes the bootloader.
        if (mLabmateConnManager == null){
            mLabmateConnManager = new LabmateConnectionManager(mApplicationContext, getLabmateMsgHandler());
        }

        mLabmateConnManager.updateBootloader(mApplicationContext);
    }
    /**
     * Non-tablet devices and the eEinstein_T_3 and eEinstein_T_3_Pro types first prepare the
     * manager for an external logger. The status timer is stopped before the DFU command is sent.
     */
    void sendEnterDfuMode() {
        if (!isEinsteinTablet() || getTabletType() == EnumDeviceType.eEinstein_T_3 || getTabletType() == EnumDeviceType.eEinstein_T_3_Pro)
            mLabmateConnManager.prepareToExternalLM();

        stopStatusSending();
        if (mLabmateConnManager != null) {
            mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
        }
    }

    /**
     * Loads the sensor catalogue off the main thread. A failure is turned into error code 1 and is
     * not reported anywhere.
     */
    private static class LoadSensorsHashTask extends AsyncTask<Void, Void, Integer> {

        Context mContext;

        public LoadSensorsHashTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... strings) {
            try {
                CSensorsInfo.loadSensorInfo(mContext);

            } catch (Exception e) {
                return 1;
            }
            return 0;
        }


        @Override
        protected void onPostExecute(Integer errorCode) {
            // Runs on the main thread once loading ends, so m_IsInit turns true after failures
            // too.
            m_IsInit = true;
        }
    }


    /**
     * Starts at most one load while the task field is null; later calls, even with another
     * Context, do nothing.
     */
    public static void loadSensorHash(Context context) {
        if (loadSensorsHashTask == null) {
            loadSensorsHashTask = new LoadSensorsHashTask(context);
            loadSensorsHashTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Get Sensor type
     *
     * @param sensorId
     */
    public static EnumSensorType getSensorType(EnumSensors sensorId) {
        // Unknown sensors and sensors whose catalogue type is unknown are both treated as analog.
        SensorParameters sensorParams = CSensorsInfo.getSensorInfo(sensorId);
        if (sensorParams == null) {
            return EnumSensorType.analog;
        }

        if (sensorParams.getSensorType() == EnumSensorType.unknown.getVal()) {
            return EnumSensorType.analog;
        }

        return EnumSensorType.toEnum(sensorParams.getSensorType());
    }


    static SensorParameters getSensorInfo(int sensorID) {
        return CSensorsInfo.getSensorInfo(sensorID);
    }

    static void recycleDataPacketBuffers(ArrayList<float[]> buffers) {
        LabmateConnectionManager.recycleDataPacketBuffers(buffers);
    }


    /**
     * True when every sensor in the run is a device-internal sensor, which includes an empty list.
     */
    static boolean isRunningOnlyWithInternalSensors(RunParams runParams) {
        ArrayList<SensorRunParams> sensorList = runParams.m_list_sensorToSample;
        for (int i=0; i < sensorList.size(); i++) {
            if (!EnumSensors.isDeviceInternalSensor(sensorList.get(i).getSensorId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Turns CPU temperature sampling on only when the run includes MATE_INTERNAL_TEMPERATURE, and
     * off otherwise.
     */
    static void updateCpuTemperatureMonitoring(RunParams runParams) {
        for (int i=0; i < runParams.m_list_sensorToSample.size(); i++)
            if (runParams.m_list_sensorToSample.get(i).getSensorId() == EnumSensors.MATE_INTERNAL_TEMPERATURE) {
                sShouldUpdateCpuTemperature = true;
                return;
            }
        sShouldUpdateCpuTemperature = false;
    }

    static void stopCpuTemperatureMonitoring() {
        sShouldUpdateCpuTemperature = false;
    }


    /**
     * Converts sampling rate unit and number of samples received into samples per second count
     * @param samplingRateUnitType - sampling rate unit (per second / per minute / per hour)
     * @param samplesPerUnitValue - number of sample to read according to the samplingRateUnitType
     * @return number of samples per second
     */
    static float getAmountOfSamplesPerSecond(EnumSamplingRateUnit samplingRateUnitType, int samplesPerUnitValue) {
        // Converts the rate to samples per second, for example 120 per minute gives 2.0 and 1800
        // per hour gives 0.5. Unknown units give 0.
        switch (samplingRateUnitType) {
            case samplesPerHour:
                return samplesPerUnitValue/3600f;
            case samplesPerMinute:
                return samplesPerUnitValue/60f;
            case samplesPerSecond:
                return (float) samplesPerUnitValue;
            default:
                return 0;
        }
    }

    /**
     * Keeps the passed list itself and reorders it so that the connected device is first. A
     * connected name missing from the scan is still inserted at the front.
     */
    protected void onBleDevicesDiscovered(ArrayList<String> bleDevicesNamesList, boolean isStopScan) {
        // Show the connected BLE device name first in the list of discovered devices
        mBleDevicesNamesList = bleDevicesNamesList;
        if ((mConnectedBleDeviceName != null) && (bleDevicesNamesList != null)) {
            mBleDevicesNamesList.remove(mConnectedBleDeviceName);
            mBleDevicesNamesList.add(0, mConnectedBleDeviceName);
        }

        if (m_LabMateConnectionEventsListener != null)
            m_LabMateConnectionEventsListener.onBleDevicesDiscovered(mBleDevicesNamesList, isStopScan);
    }

    /**
     * For plain USB, the attempt-finished message is posted only when no USB permission prompt is
     * pending, but the listener's init-ok callback fires either way. BLE and Bluetooth links just
     * post the message, and handleConnectionAttempt then carries on.
     */
    protected void onLoggerConnectionFinished() {
        if (getConnectionType() == EnumConnectionType.eConnectedWithUsb) {
            if (!mLabmateConnManager.isWaitingUsbPermission())
                getLabmateMsgHandler().sendEmptyMessage(CLabmateLoggerProtocol.MSG_CONNECTION_ATTEMPT_FINISHED);
            m_LabMateConnectionEventsListener.ConnectionEvents_ConnectionInitOk(null);
        } else if ( getConnectionType() == EnumConnectionType.eConnectedWithBle){
            getLabmateMsgHandler().sendEmptyMessage(CLabmateLoggerProtocol.MSG_CONNECTION_ATTEMPT_FINISHED);
        } else if (getConnectionType() == EnumConnectionType.eConnectedWithBlueTooth) {
            getLabmateMsgHandler().sendEmptyMessage(CLabmateLoggerProtocol.MSG_CONNECTION_ATTEMPT_FINISHED);
        }
    }

    protected void onLoggerConnectionFailed(){
        if (m_LabMateConnectionEventsListener != null)
            m_LabMateConnectionEventsListener.ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason.COMM_FAILED_GENERIC);
    }

    /**
     * The name is stored before any callback so that later disconnect callbacks can name the
     * device. After a BLE reset, this connection completes the recovery: init-ok is reported with
     * the latest status, the saved run's mode is restored, and scanning stops.
     */
    protected void onBleDeviceConnected(String bleDeviceName) {
        // Store last connected device name, so it will be available on device disconnection to identify the exact device that was disconnected.
        mConnectedBleDeviceName = bleDeviceName;
        if (mBleLoggerResetOn){
            m_LabMateConnectionEventsListener.ConnectionEvents_ConnectionInitOk(getLatestLoggerStatus());
            if (m_RunParamsBuilder != null) {
                getInstance().setExperimentMode(m_RunParamsBuilder.getBuilderRunParams().isSnapshot ? EnumRunMode.en_snapshot : EnumRunMode.en_runNormal);
            }
            mBleLoggerResetOn = false;
            stopBleDevicesScan();//stop list updates on new devices
        }
        if (m_LabMateConnectionEventsListener != null)
            m_LabMateConnectionEventsListener.onBleDeviceConnected(bleDeviceName);
    }

    /**
     * The listener is told first, and only then is the device name cleared.
     */
    protected void onBleDeviceFailedToConnect(int errorCode) {
        if (m_LabMateConnectionEventsListener != null)
            m_LabMateConnectionEventsListener.onBleDeviceFailedToConnect(errorCode);

        mConnectedBleDeviceName = null;
    }

    /**
     * The stored name is passed to the listener before it is cleared, so the listener learns which
     * device left.
     */
    protected void onBleDeviceDisconnected() {
        // Handle disconnection of BLE
        if (m_LabMateConnectionEventsListener != null) {
            m_LabMateConnectionEventsListener.onBleDeviceDisconnected(mConnectedBleDeviceName);
        }
        mConnectedBleDeviceName = null;
    }

    /**
     * A failed Bluetooth connection closes all Bluetooth and BLE links and reports the internal
     * sensors again, so the app falls back to them.
     */
    protected void onBluetoothDeviceConnectionFinished(String deviceName, boolean isConnected) {
        // Handles Bluetooth connection to SPP profile
        if(!isConnected) {
            closeBluetoothAndBleConnections(true);
            m_LabMateLoggerEventsListener.onInternalSensorsInitialized(InternalDeviceStatus.getInstance().getInternalSensorList());
        }
        if (m_LabMateConnectionEventsListener != null)
            m_LabMateConnectionEventsListener.onBluetoothDeviceConnectionFinished(deviceName, isConnected);
    }


    /**
     * Callback for logger disconnection
     */
    protected void onLoggerDisconnected() {
        // Clears the BLE name, the manager's status and the lite flag. The listener gets the
        // connection type's ordinal as it stands at that moment.
        mConnectedBleDeviceName = null;
        if (mLabmateConnManager != null) {
            mLabmateConnManager.resetStatus();
        }
        if (m_LabMateConnectionEventsListener != null) {
            m_LabMateConnectionEventsListener.onLoggerDisconnected(getConnectionType().ordinal());
        }
        setIsLite(false);

    }

    /**
     * Pairs each connected sensor's generic id with its channel number, in list order.
     */
    public static ArrayList<Pair<Integer, Integer>> getSensorsChannels(ArrayList<ConnectedSensorParameters> connectedSensorsList) {
        ArrayList<Pair<Integer, Integer>> ChannelsArray = new ArrayList<Pair<Integer, Integer>>();
        for (ConnectedSensorParameters sensorParameters : connectedSensorsList) {
            Pair<Integer, Integer> sensorChannel = new Pair<Integer, Integer>(Integer.valueOf(sensorParameters.getGenericSensorId().getVal()), Integer.valueOf(sensorParameters.getChannelNumber()));
            ChannelsArray.add(sensorChannel);
        }
        return ChannelsArray;
    }

    /**
     * One displayed result line: a connected sensor with a chosen measurement and view. Channel,
     * sub-channel and sensor id are copied when it is built; the connected parameters are kept by
     * reference.
     */
    static class ExperimentResultSingleData {
        private final int m_ChannelNumber;
        private final int m_SubChannelNumber;
        private final EnumSensors m_SensorId;
        private final int mMeasurementIndex;
        private final int mViewIndex;
        private final ConnectedSensorParameters m_ConnectedSensorInfo;
        private boolean isDisplay = true;
        private final boolean m_shouldFilterData;

        public ExperimentResultSingleData(ConnectedSensorParameters connectedSensorInfo, int measurementIndex, int viewIndex, boolean shouldFilterData) {
            m_ChannelNumber = connectedSensorInfo.getChannelNumber();
            m_SubChannelNumber = connectedSensorInfo.getSubChannelNumber();
            m_SensorId = connectedSensorInfo.getUserSensorId();
            mMeasurementIndex = measurementIndex;
            mViewIndex = viewIndex;
            m_ConnectedSensorInfo = connectedSensorInfo;
            // Attaches the catalogue entry to the shared connected parameters, so the min, max and
            // filter lookups below can use it.
            m_ConnectedSensorInfo.setSensorInfo(getSensorInfo(connectedSensorInfo.getUserSensorId().getVal()));
            m_shouldFilterData = shouldFilterData;
        }

        public int getChannelNumber() {
            return m_ChannelNumber;
        }

        public int getSubChannelNumber() {
            return m_SubChannelNumber;
        }

        public EnumSensors getSensorId() {
            return m_SensorId;
        }

        public int getMeasurementIndex() {
            return mMeasurementIndex;
        }

        public int getViewIndex() {
            return mViewIndex;
        }

        public ConnectedSensorParameters getConnectedSensorInfo() {
            return m_ConnectedSensorInfo;
        }

        public float getMinValue(int measurementIndex, int viewIndex) {
            return m_ConnectedSensorInfo.getSensorInfo().getMeasurement(measurementIndex).getViewAtIndex(viewIndex).getMinimum();
        }

        public float getMaxValue(int measurementIndex, int viewIndex) {
            return m_ConnectedSensorInfo.getSensorInfo().getMeasurement(measurementIndex).getViewAtIndex(viewIndex).getMaximum();
        }

        public float getZeroOffset() {
            return m_ConnectedSensorInfo.getZeroOffset();
        }

        public boolean shouldUseFilter() {
            return m_shouldFilterData;
        }

        public boolean isInternalSensor() {
            return (m_ConnectedSensorInfo.getSensorType() == EnumSensorType.internal);
        }

        public void setDisplay(boolean val) {
            isDisplay = val;
        }

        public boolean getIsDisplay() {
            return isDisplay;
        }
    }

    /**
     * Indicate whether a trigger is active for the current run
     */
    public static boolean isHasTrigger() {
        // A slow-run trigger counts as active even when no regular trigger is set.
        return DataTrigger.sHasTrigger || DataTrigger.sIsSlowRun;
    }

    public static boolean isSlowRunTriggerMode(){
        return DataTrigger.sIsSlowRun;
    }

    public static int getTriggerSampleIndex(){
        return DataTrigger.sTriggerSampleIndex;
    }

    /**
     * Number of samples in current experiment
     */
    protected static int getNumberOfSamples() {
        return mNumberOfSamples;
    }

    public boolean isBleSupported() {
        return sIsBleSupported;
    }

    public static String getStringByResourceName(String resourceName, Resources resources, String packageName) {
        return CSensorsInfo.getStringByResourceName(resourceName, resources, packageName);
    }

    /**
     * internal logger !! send stop to break stuck USB process.
     */
    public void performInternalLoggerReset(){
        // With saved run parameters, it resets and reconnects the internal USB logger in place and
        // marks the reset, so the run can be resent once the link is back. Without them, a running
        // experiment is reported as a generic failure and an idle one gets a full reconnect with
        // reset.
        if (m_RunParamsBuilder != null) {
            disconnectOnReset();
            this.resetInnerLogger();
            // Connects synchronously on the calling thread. Success goes straight to
            // onLoggerConnectionFinished, which posts the attempt-finished message.
            boolean isConnected = mLabmateConnManager.connectToUsbLogger(mApplicationContext, true);
            mInternalLoggerResetOn = true;
            gLoggerWasReseted = true;
            if (isConnected) {
                onLoggerConnectionFinished();
            }
        } else {

            if (isExperimentRunning()){
                m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_GENERIC);
            } else {
                reconnect(true, true);
            }
        }

    }

    /**
     * Runs one connection attempt off the main thread. The isRunning flag turns false when
     * initLabMate returns, and isAlreadyTryingToConnect reads it to refuse overlapping attempts.
     */
    private class Thread_initReconnectToLabmate extends Thread {
        private Boolean isRunning = true;
        private final boolean b_ResetLogger;

        Thread_initReconnectToLabmate(boolean b_ResetLogger){
            super();
            this.b_ResetLogger =  b_ResetLogger;
        }
        @Override
        public void run() {
            super.run();

            // Covers a manager cleared by release while the thread was starting.
            if (mLabmateConnManager==null){
                initLabMateConnection(true);
            }
            // Blocks this thread until initLabMate finishes; its result replaces the BLE support
            // flag.
            sIsBleSupported = mLabmateConnManager.initLabMate(mApplicationContext, b_ResetLogger, true);

            synchronized (isRunning)  {
                isRunning = false;
            }
        }

        public boolean isRunning() {
            synchronized (isRunning) {
                return isRunning;
            }
        }
    }


    /**
     * Only the four colorimeter channels store a value; other sensor ids are ignored.
     */
    public void setColorimeterVref(float vref, EnumSensors sensor){
        switch (sensor){
            case EN_COLORIMETER_BLUE: colorimeterBlueVref = vref; break;
            case EN_COLORIMETER_GREEN: colorimeterGreenVref = vref; break;
            case EN_COLORIMETER_ORANGE: colorimeterOrangeVref = vref; break;
            case EN_COLORIMETER_RED: colorimeterRedVref = vref; break;
            default:
                break;
        }

    }
    /**
     * Other sensors read 1, so a caller that divides by the result is not hit by a zero.
     */
    public float getColorimeterVref(EnumSensors sensor){
        switch (sensor){
            case EN_COLORIMETER_BLUE: return colorimeterBlueVref;
            case EN_COLORIMETER_GREEN: return colorimeterGreenVref;
            case EN_COLORIMETER_ORANGE: return colorimeterOrangeVref;
            case EN_COLORIMETER_RED: return colorimeterRedVref;
            default: return 1;
        }
    }
    /**
     * Checks and rewrites the run parameters against the current connected sensors. Returns
     * EnumSensors.EMPTY when the run can go ahead. MANUAL_SAMPLING signals no sensors or a bad
     * trigger, and any other id is the sensor that is unknown, missing or needs a range change.
     */
    private EnumSensors validateAndUpdateRunParams(RunParams runParams, boolean useSubstitutions) {

        // Any earlier trigger and its saved parameters are cleared first, so a failed validation
        // does not leave a stale trigger armed.
        DataTrigger.cancelTrigger();
        mRunParamsForTriggerRun = null;
        ArrayList<ConnectedSensorParameters> connectedSensorsList = getConnectedSensorList();
        // With no connected sensors at all, internal ones included, it returns MANUAL_SAMPLING.
        if (connectedSensorsList.size() == 0) {
            return EnumSensors.MANUAL_SAMPLING;
        }

        mNumberOfSamples = runParams.m_numberOfSamples;
        if ((runParams.m_triggerMode != EnumTriggerMode.noTrigger) &&
                (runParams.m_triggerMode != EnumTriggerMode.triggerWeatherStation)) {
            // A trigger channel of -1 means "find it": the channel of the run entry matching the
            // user's trigger sensor is used. If several entries match, the last one wins.
            if (runParams.m_triggerChannel == -1) {
                // As default use the trigger sensor as set by user
                for (SensorRunParams params : runParams.m_list_sensorToSample) {
                    if (runParams.m_userSetTriggerSensorId == params.getSensorId()) {
                        runParams.m_triggerChannel = params.getSensorChannel();
                    }
                }
                if (runParams.m_triggerChannel == -1) {
                    return EnumSensors.MANUAL_SAMPLING;
                }
            }

            // The trigger sensor must be connected on that channel and have the chosen
            // measurement; otherwise the run is refused with MANUAL_SAMPLING.
            ConnectedSensorParameters triggerSensorParams = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorsList,
                    runParams.m_triggerChannel,
                    runParams.m_userSetTriggerSensorId);

            if (triggerSensorParams == null) {
                return EnumSensors.MANUAL_SAMPLING;
            }

            if (triggerSensorParams.getSensorInfo().getMeasurement(runParams.m_userSetTriggerMeasurementIndex) == null) {
                return EnumSensors.MANUAL_SAMPLING;
            }

            float samplesNumPerSecond = getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit);
            getRawValueFromSensorValue(runParams.m_userSetTriggerLevel, triggerSensorParams, runParams.m_userSetTriggerMeasurementIndex, 0, samplesNumPerSecond, runParams.m_triggerMode);
            // Slow runs with a trigger are sampled at 10 samples per second until the trigger fires
            if (runParams.m_TimeInterval > 1) {
                // The user's original parameters are saved in mRunParamsForTriggerRun before the
                // run is switched to 10 samples per second. For example, a run with a 60 second
                // interval keeps that 60 in the saved copy.
                mRunParamsForTriggerRun = new RunParams(runParams);
                runParams.m_TimeInterval = 0.1f;
                runParams.m_SamplesNumPerTimeUnit = 10;
                runParams.m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
            }
        }

        // Validate the sensors and channels to sample
        ArrayList<SensorRunParams> sensorsToSample = (ArrayList<SensorRunParams>) runParams.m_list_sensorToSample.clone();
        Iterator itr = sensorsToSample.iterator();
        SensorRunParams sensorRunParams;
        EnumSensors sensorId;
        short viewIndex;
        int channel;
        int measurementIndex;

        while (itr.hasNext()) {
            sensorRunParams = (SensorRunParams)itr.next();
            sensorId = sensorRunParams.getSensorId();
            measurementIndex = sensorRunParams.getSensorMeasurementIndex();
            viewIndex = sensorRunParams.getMeasurementSelectedViews().get(0);

            // A sensor missing from the catalogue fails validation at once.
            if (!CSensorsInfo.isSensorExists(sensorId)) {
                return sensorId;
            }
            if (sensorRunParams.getSensorType() == EnumSensorType.unknown) {
                // Unknown types are resolved from the catalogue, analog when the catalogue has
                // none, so the later passes see a concrete type.
                sensorRunParams.setSensorType(getSensorType(sensorId));
            }

            if (sensorRunParams.getSensorType() == EnumSensorType.internal) {
                continue;
            }
            channel = sensorRunParams.getSensorChannel();
            // A channel of -1 is left to the second pass. A specific channel must hold this
            // sensor; if it holds another sensor, a set-range is sent and this sensor is returned
            // so the caller can retry.
            if (channel != -1) {
                ConnectedSensorParameters connectedSensorParams = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorsList , channel, sensorId);

                // If the given channel has different sensor then the one received in the selected ID or is not exist then set a new sensor range
                if (connectedSensorParams != null) {
                    if (!(connectedSensorParams.getUserSensorId() == sensorId)) {
                        retryOnSetRangeResult = true;
                        sendSetRange(channel, connectedSensorParams.getUserSensorId(), sensorId);
                        return sensorId;
                    }
                } else {
                    return sensorId;
                }
            }
        }

        // Validate if channels exists and valid and try to know if sensors needs to change ranges
        itr = sensorsToSample.iterator();
        // Second pass: finds each logger sensor, optionally through its substitutes, and pins the
        // run entry to the channel where the sensor was actually found.
        while (itr.hasNext()) {
            sensorRunParams = (SensorRunParams)itr.next();
            // Not check internal sensors
            if (sensorRunParams.getSensorType() == EnumSensorType.internal) {
                continue;
            }

            ConnectedSensorParameters connectedSensorParams = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorsList, sensorRunParams.getSensorChannel(), sensorRunParams.getSensorId());

            // No connected sensor found with a given channel
            if (connectedSensorParams == null) {
                // If the given sensor is not connected, check if one of its substitutes is connected
                if (useSubstitutions) {
                    SensorParameters sensorParams = CSensorsInfo.getSensorInfo(sensorRunParams.getSensorId());
                    if ((sensorParams != null) && (sensorParams.getSubstitutesSensors() != null)){
                        // Substitutes are tried in catalogue order and the sensor's own id is
                        // skipped. On the first connected substitute, the run entry takes on that
                        // sensor's generic id, channel and type.
                        for (Integer subSensorId : sensorParams.getSubstitutesSensors()) {
                            if (subSensorId == sensorRunParams.getSensorId().getVal()) {
                                continue;
                            }

                            connectedSensorParams = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorsList, sensorRunParams.getSensorChannel(), EnumSensors.toEnum(subSensorId));
                            if (connectedSensorParams != null) {
                                sensorRunParams.setSensorId(connectedSensorParams.getGenericSensorId());
                                sensorRunParams.setSensorChannel(connectedSensorParams.getChannelNumber());
                                sensorRunParams.setSensorType(connectedSensorParams.getSensorType());
                                break;
                            }
                        }
                    }
                }

                // If still can't find then exit
                if (connectedSensorParams == null) {
                    return sensorRunParams.getSensorId();
                }
            }
            // Writing back the found channel resolves -1 channels for the run commands built
            // later.
            sensorRunParams.setSensorChannel(connectedSensorParams.getChannelNumber());
            // If sensors are not equal then set new sensor range
            if (!(connectedSensorParams.getUserSensorId() == sensorRunParams.getSensorId())) {
                sensorRunParams.setSensorChannel(connectedSensorParams.getChannelNumber());
                retryOnSetRangeResult = true;
                sendSetRange(connectedSensorParams.getChannelNumber(), connectedSensorParams.getUserSensorId(), sensorRunParams.getSensorId());
                return sensorRunParams.getSensorId();
            }
        }
        return EnumSensors.EMPTY;
    }

    /**
     * Only per-second rates above TARGET_PPS get more than one sample per packet, by integer
     * division: 100 gives 4, 60 gives 2, 30 gives 1. Per-minute and per-hour rates always give 1.
     */
    public static short getNumOfSamplesPerPacket(EnumSamplingRateUnit samplingRateUnit, int SamplesNumPerTimeUnit, int numOfSensors) {
        short numOfSamplesPerPacket = 1;
        if (samplingRateUnit == EnumSamplingRateUnit.samplesPerSecond){
            if (SamplesNumPerTimeUnit > TARGET_PPS)
                numOfSamplesPerPacket = (short)(SamplesNumPerTimeUnit / TARGET_PPS);
        }
        return numOfSamplesPerPacket;
    }

    /**
     * Schedules the next status or keep-alive tick: STATUS_PERIOD_MILLIS for status,
     * KEEP_ALIVE_PERIOD_MILLIS otherwise. Nothing is scheduled during a firmware update or an
     * experiment, unless the weather-station run is active. Any pending tick is removed first so
     * only one stays queued.
     */
    public void startStatusSendingTimer(short timerOpCode) {
        if (CBlackBoxFirmwareUpdater.isUpdatingFirmware){
            return;
        }
        if (isExperimentRunning() && !isWeatherStationRunning()){
            return;
        }

        STATUS_TIMER_OPCODE = timerOpCode;
        stopStatusSending();
        getLabmateMsgHandler().sendEmptyMessageDelayed(CLabmateLoggerProtocol.MSG_SEND_STATUS_ALIVE_CMD, (STATUS_TIMER_OPCODE == STATE_SEND_STATUS) ? STATUS_PERIOD_MILLIS : KEEP_ALIVE_PERIOD_MILLIS);

    }

    /**
     * Meant to be called often. It reads the temperature only while monitoring is on and more than
     * a second has passed since the last read.
     */
    public void updateCPUTemperature() {
        if (sShouldUpdateCpuTemperature) {
            long systemClock = System.currentTimeMillis();
            if ((systemClock - sCPUTemperatureupdateTime) > 1000) {
                readCPUTemperature();
                sCPUTemperatureupdateTime = systemClock;
            }
        }
    }

    /**
     * Sends the command for the current opcode. A failed send with no remaining connection starts
     * recovery: loggers at or above LOGGER_VERSION are reset (the internal one only during a run
     * or active weather-station run), and anything else is reported as a connection loss and
     * disconnected. It returns false whenever the tick is not rescheduled for a failure.
     */
    private boolean handleStatusSending() {
        if (isExperimentRunning() && !isWeatherStationRunning()){
            return false;
        }
        if (mLabmateConnManager!=null) {
            switch (STATUS_TIMER_OPCODE) {
                case STATE_SEND_KEEP_ALIVE:
                    if (!mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_KEEP_ALIVE)) &&
                            getConnectionType() == EnumConnectionType.eConnectedWithNone){
                        Log.w(TAG, "Not sending Keep Alive - logger communication loss...");
                        if (getLastConnectedType() == 0){
                            log2File("[ LabmateHandler ]  =========  < STATE_SEND_KEEP_ALIVE > --- performInternalLoggerReset !!!!!!!!!!!!!!!!!!!!!");
                            if (ParseDoubleLocale(getInstance().getFirmWareVersion()) >= LOGGER_VERSION &&
                                    (isExperimentRunning() || getInstance().isWeatherStationRunning())){
                                getInstance().performInternalLoggerReset();//internal logger
                            } else {
                                m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
                                disconnectLabMate();
                            }
                        } else if (getLastConnectedType() == 1){
                            if (ParseDoubleLocale(getInstance().getFirmWareVersion()) >= LOGGER_VERSION){
                                getInstance().performBleLoggerReset();//ble logger
                            } else {
                                m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
                                disconnectLabMate();
                            }
                        } else {
                            m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
                            disconnectLabMate();
                        }
                        return false;
                    }
                    break;
                case STATE_SEND_STATUS:
                    if (!mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_STATUS)) &&
                            getConnectionType() == EnumConnectionType.eConnectedWithNone) {
                        //lost connection
                        if (getLastConnectedType() == 0){
                            log2File("[ LabmateHandler ]  =========  < handleStatusSending > --- performInternalLoggerReset !!!!!!!!!!!!!!!!!!!!!");
                            if (ParseDoubleLocale(getInstance().getFirmWareVersion()) >= LOGGER_VERSION &&
                                    (isExperimentRunning() || getInstance().isWeatherStationRunning())){
                                getInstance().performInternalLoggerReset();//internal logger
                            } else {
                                m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
                                disconnectLabMate();
                            }
                        } else if (getLastConnectedType() == 1){
                            if (ParseDoubleLocale(getInstance().getFirmWareVersion()) >= LOGGER_VERSION){
                                getInstance().performBleLoggerReset();//ble logger
                            } else {
                                m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
                                disconnectLabMate();
                            }
                        } else {
                            m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
                            disconnectLabMate();
                        }

                        return false;
                    }
                    break;
                default:
                    return false;
            }
            // Reschedules while idle or in snapshot mode. During a long run it reschedules only
            // for per-minute or per-hour rates with no weather-station run, and even then
            // startStatusSendingTimer applies its own running-experiment check.
            if ((!isExperimentRunning() && !isWeatherStationRunning()) ||
                    (getInstance().getExperimentMode() == EnumRunMode.en_snapshot)){
                startStatusSendingTimer(STATUS_TIMER_OPCODE);
            } else {// long run
                if (m_RunParamsBuilder != null && (m_RunParamsBuilder.getBuilderRunParams().m_samplingRateUnitType == EnumSamplingRateUnit.samplesPerMinute
                        || m_RunParamsBuilder.getBuilderRunParams().m_samplingRateUnitType == EnumSamplingRateUnit.samplesPerHour) && !isWeatherStationRunning()){
                    startStatusSendingTimer(STATUS_TIMER_OPCODE);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Assumes the manager exists; the message is only posted by startGetBatteryStatus on a live
     * instance.
     */
    private void handleBatteryStatusSending() {
        mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_BATTERY_STATUS));
    }

    /**
     * Removes every pending status tick from the handler queue, which ends the self-rescheduling
     * loop until startStatusSendingTimer runs again.
     */
    public void stopStatusSending() {
        getLabmateMsgHandler().removeMessages(CLabmateLoggerProtocol.MSG_SEND_STATUS_ALIVE_CMD);
    }

    /**
     * On the three tablet types with a wake line, and only over plain USB, keep-alive mode raises
     * the GPIO wake line and any other opcode lowers it. Platform errors are ignored. The opcode
     * is stored in every case.
     */
    void setStatusTimerOpCode(short opCode) {
        if ((getTabletType() == EnumDeviceType.eEinstein_T_2 &&
                getConnectionType() == EnumConnectionType.eConnectedWithUsb) ||
                (getTabletType() == EnumDeviceType.eEinstein_T_3 && getConnectionType() == EnumConnectionType.eConnectedWithUsb) ||
                (getTabletType() == EnumDeviceType.eEinstein_T_3_Pro && getConnectionType() == EnumConnectionType.eConnectedWithUsb)) {
            try {
                GPIOManager gpio = GPIOManager.getInstance(mApplicationContext);
                gpio.setGpioWakeup((opCode == STATE_SEND_KEEP_ALIVE) ? 1 : 0);
            } catch (Exception e) {
                // Ignore exception for un-supporting platforms.
            }
        }
        STATUS_TIMER_OPCODE = opCode;
    }

    void setHasCamera(boolean mHasCameraDevice) {
        this.mHasCameraDevice = mHasCameraDevice;
    }

    /**
     * Runs after each connection attempt finishes. A pending regular flash (test mode only) comes
     * first, then a pending rescue flash, which outside test mode is allowed once per lifetime
     * before giving up. Without one, a logger in DFU mode is flashed or reported, and any other
     * logger gets a handshake.
     */
    private void handleConnectionAttempt() {
        if (mLabmateConnManager == null) {
            return;
        }
        if (m_IsTestingUpdateBootAndFwProcess && forceRegularFirmwareAfterConnectionOpened) {
            forceRegularFirmwareAfterConnectionOpened = false;
            if (mLabmateConnManager.updateFirmware(true) != 1) {
                mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                return;
            }
        } else if (forceRescueFirmwareAfterConnectionOpened) {
            forceRescueFirmwareAfterConnectionOpened = false;
            if (m_IsTestingUpdateBootAndFwProcess) {
                if (mLabmateConnManager.updateFirmware_autoDFU(true) != 1) {
                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                    return;
                }
            } else {
                if (forceRescueFirmwareAfterConnectionOpened_attempt < forceRescueFirmwareAfterConnectionOpened_MAX_ATTEMPTS) {
                    forceRescueFirmwareAfterConnectionOpened_attempt++;
                    if (mLabmateConnManager.updateFirmware_autoDFU(true) != 1) {
                        mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                        return;
                    }
                } else {
                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                    return;
                }
            }
        } else {
            // LABMATE is now on DFU MODE - stop regular connection and start flashing FW
            if (mLabmateConnManager.isDeviceOnDfuMode()) {
                // Inside the update service the DFU logger is only reported, on a separate thread,
                // and flashing is left to the caller.
                if (isInUpdateService()){
                    notifyDeviceInDfuMode(mLabmateConnManager.getUsbConnection());
                } else {
                    // Update the boot-loader if needed
                    if(isEinsteinTablet() && getTabletType() != EnumDeviceType.eEinstein_T_3 && getTabletType() != EnumDeviceType.eEinstein_T_3_Pro) {
                        // Only recognised tablets other than eEinstein_T_3 and eEinstein_T_3_Pro
                        // flash the bootloader before the firmware.
                        updateBootloader();
                    }

                    // Update the firmware right after the boot.
                    if(!isEinsteinTablet() || checkIfInternalLoggerDFUExist()) {
                        // Non-tablets always flash right away. Tablets flash only when a USB
                        // logger in DFU mode is actually present.
                        mLabmateConnManager.updateFirmware(false);
                    }


                }
            } else {
                mLabmateConnManager.sendHandShake();
            }
        }
    }

    /**
     * Null after release or before any status has arrived; most callers check for that.
     */
    private CDeviceStatus getLatestLoggerStatus() {
        return (mLabmateConnManager != null) ? mLabmateConnManager.getLatestLoggerStatus(): null;
    }

    /**
     * Find a sensor index within a given Array list of connected sensors
     *
     * @param sensorId          sensor to search for
     * @param channel           sensor's channel
     * @param connectedSensors  Any Array of Connected sensors
     * @return the index of the found sensor in the given Array
     */
    private int getSensorIndex(EnumSensors sensorId, int channel, ArrayList<ConnectedSensorParameters> connectedSensors){
        // Returns the list position of the first entry matching both channel and user sensor id,
        // or -1 when none does.
        int counter = 0;
        for (ConnectedSensorParameters sensor: connectedSensors) {
            if ((sensor.getChannelNumber() == channel) && (sensorId == sensor.getUserSensorId())){
                return counter;
            }
            counter++;
        }
        return -1;
    }

    /**
     * Once sensor sub channel connected, different sub channels need different range indexes to be set
     * @param connectedSensors
     * @param sensorChannelNumber
     * @return array of indexes according to sub channel position for different range indexes
     */
    private SparseArray<Integer> getSubChannels2RangeIndexes(ArrayList<ConnectedSensorParameters> connectedSensors, int sensorChannelNumber){
        // Maps each sub-channel number on the given channel to its sensor's range index. A later
        // entry with the same sub-channel replaces the earlier one.
        SparseArray<Integer> rangeIndexes = new SparseArray<Integer>();
        for (ConnectedSensorParameters sensor: connectedSensors) {
            if (sensor.getChannelNumber() == sensorChannelNumber){
                rangeIndexes.put(sensor.getSubChannelNumber(),getSensorInfo(sensor.getUserSensorId()).getSensorRangeIndex());
            }
        }
        return rangeIndexes;
    }

    /**
     * Lists the sensors whose samples go through a Sensor_ComplexFamily object. sendRunCmd uses
     * this to decide when to call createSensorInstance, so the two switch lists must be kept in
     * step.
     */
    private boolean isComplexSensor(EnumSensors sensorId){
        switch (sensorId){
            case DT_ROTARY_MOTION:
            case DT_HEART_RATE_200_BPM:
            case DT_BLOOD_PRESSURE_250_MMHG:
            case EN_BLOOD_PRESSURE:
            case EN_DT_WIND_SPEED_89_MPS:
            case DT_WIND_SPEED_89_MPS:
            case DT_SMART_PULLEY:
            case EN_DT_ROTARY_MOTION:
            case EN_SMARTPULLY:
            case EN_DT_SMART_PULLEY:
            case EN_HEAR_TRATE_200_BPM:
            case EN_INTERNAL_HEART_RATE_200_BPM:
            case EN_HEART_RATE_EXERCISE_250_BPM:
            case DT_HEART_RATE_EXERCISE_200_BPM:
            case EN_DT_HEART_RATE_EXERCISE_250_BPM:
            case MATE_HEART_RATE:
            case EN_SOUND_45_80_DB:
            case EN_SOUND_65_110_DB:
            case SOUND_ADAPTOR_DT:
            case EN_DISTANCE_OLD:
            case DT_DROP_COUNTER:
            case DT_RAIN_COLLECTOR:
            case EN_DT_RAIN_COLLECTOR:
            case EN_DT_DROP_COUNTER:
            case EN_DT_DISTANCE_0POINT2_10_M:
            case EN_VOLTAGE_PLUS_MINUS_30V:
            case DT_GEIGER_MULLER_COUNTER:
            case EN_GEIGER_MULLER_COUNTER:
            case EN_SPIROMETER_600_LITER_PER_MINUTE:
            case EN_DT_SPIROMETER_315_LITERS_PER_MINUTE:
            case DT_SPIROMETER_PLUS_MINUS_315_LITERS_PER_MIN:
                return true;
            default:
                return false;
        }
    }

    public CommandParameters_run_builder getParams() {
        return m_RunParamsBuilder;
    }

    public void setParams(CommandParameters_run_builder builderParams) {
        m_RunParamsBuilder = builderParams;
    }


    /**
     * Create sensor's instance
     * @param sensorId
     * @param channel
     * @param numberOfSamples
     * @param samplesPerSecond
     */
    Sensor_ComplexFamily createSensorInstance(EnumSensors sensorId, int channel, int numberOfSamples, float samplesPerSecond){
        // Builds the processing object for a complex sensor and returns null for any other id.
        // Several constructors take the sample period 1 / samplesPerSecond, for example 0.1 s at
        // 10 per second; a rate of 0 makes that period infinite. Blood pressure sensors also
        // register this object for data-ready signals.
        Sensor_ComplexFamily sensorComplex = null;
        switch (sensorId){
            case EN_INTERNAL_HEART_RATE_200_BPM:
            case EN_HEAR_TRATE_200_BPM:
            case EN_DT_HEART_RATE_EXERCISE_250_BPM:
            case DT_HEART_RATE_200_BPM:
            case MATE_HEART_RATE:
                sensorComplex = new Sensor_HeartRate(1/samplesPerSecond);
                break;
            case DT_BLOOD_PRESSURE_250_MMHG:
                sensorComplex = new Sensor_BloodPressure(numberOfSamples,(int)samplesPerSecond, EnumSensors.DT_BLOOD_PRESSURE_250_MMHG,channel);
                sensorComplex.setSensorSignalsListener(this);
                break;
            case EN_BLOOD_PRESSURE:
                sensorComplex = new Sensor_BloodPressure(numberOfSamples,(int)samplesPerSecond, EnumSensors.EN_BLOOD_PRESSURE,channel);
                sensorComplex.setSensorSignalsListener(this);
                break;
            case DT_ROTARY_MOTION:
            case EN_DT_ROTARY_MOTION:
                sensorComplex = new Sensor_RotartyMotion();
                break;
            case EN_DT_WIND_SPEED_89_MPS:
            case DT_WIND_SPEED_89_MPS:
                sensorComplex = new Sensor_WindSpeed(samplesPerSecond);
                break;
            case DT_SMART_PULLEY:
            case EN_SMARTPULLY:
            case EN_DT_SMART_PULLEY:
                sensorComplex = new Sensor_SmartPully_New();
                break;
            case EN_HEART_RATE_EXERCISE_250_BPM:
            case DT_HEART_RATE_EXERCISE_200_BPM:
                sensorComplex = new Sensor_HeartRate_0_200();
                break;
            case EN_SOUND_45_80_DB:
            case EN_SOUND_65_110_DB:
            case SOUND_ADAPTOR_DT:
                sensorComplex = new Sensor_Sound(sensorId,(1/samplesPerSecond));
                break;
            case EN_DISTANCE_OLD:
            case EN_DT_DISTANCE_0POINT2_10_M:
                sensorComplex = new Sensor_Distance();
                break;
            case DT_DROP_COUNTER:
            case DT_RAIN_COLLECTOR:
            case EN_DT_RAIN_COLLECTOR:
            case EN_DT_DROP_COUNTER:
                sensorComplex = new Sensor_DropCounter(sensorId, channel);
                break;
            case EN_VOLTAGE_PLUS_MINUS_30V:
                sensorComplex = new Sensor_TRMS();
                break;
            case DT_GEIGER_MULLER_COUNTER:
            case EN_GEIGER_MULLER_COUNTER:
                sensorComplex = new Sensor_GeigerMullerCounter((1 / samplesPerSecond));
                break;
            case EN_SPIROMETER_600_LITER_PER_MINUTE:
                sensorComplex = new Sensor_Spirometer600();
                break;
            case EN_DT_SPIROMETER_315_LITERS_PER_MINUTE:
            case DT_SPIROMETER_PLUS_MINUS_315_LITERS_PER_MIN:
                sensorComplex = new Sensor_DTSpirometer();
                break;
            default:
                break;
        }
        return sensorComplex;
    }

    /**
     * Runs the manager's DFU notification on a new thread so the handler thread is not blocked.
     */
    private void notifyDeviceInDfuMode(UsbDeviceConnection usbConnection) {
        Thread threadNotify = new Thread(new Runnable_notifyDeviceInDfuMode(usbConnection));
        threadNotify.start();
    }

    /**
     * Wraps this object in the static handler, which sends messages back to handleMessage.
     */
    private static StaticHandlerFactory.StaticHandler createLabmateMsgHandler(LabmatesHandler handler) {
        return StaticHandlerFactory.create(handler);
    }

    private StaticHandlerFactory.StaticHandler getLabmateMsgHandler() {
        return labmateMsgHandler;
    }

    private boolean isInUpdateService() {
        return m_IsInUpdateService;
    }

    private class Runnable_notifyDeviceInDfuMode implements Runnable{
        UsbDeviceConnection mUsbConnection;

        Runnable_notifyDeviceInDfuMode(UsbDeviceConnection usbConnection){
            mUsbConnection = usbConnection;
        }

        @Override
        public void run() {
            mLabmateConnManager.notifyDeviceInDfuMode(mUsbConnection);
        }
    }

    /**
     * Empties the CPU temperature window, so the next reading becomes the whole average.
     */
    private void initCpuTemperatureValues(){
        Arrays.fill(cpuTemperatureLastValues, 0);
        sCpuLastTemperaturesAccumulate = 0;
        cpuTemperatureWritePosition  = 0;
        sCpuTemperatureReceivedParts = 0;
    }

    /**
     * Starts BLE logger recovery. The weather-station run drops its saved parameters; any other
     * run goes back to normal mode. The status is cleared and scanning starts, so the default
     * device can be found and reconnected. onBleDeviceConnected completes the recovery.
     */
    public void performBleLoggerReset(){
        mBleLoggerResetOn = true;
        if (isWeatherStationRunning()) {
            m_RunParamsBuilder = null;
        } else {
            setExperimentMode(EnumRunMode.en_runNormal);
        }
        mLabmateConnManager.mLabMateManager.clearStatus();
        startBleDevicesScan();
        gLoggerWasReseted = true;
    }

    /**
     * Info used for connecting and disconnecting device
     */
    public class DeviceInfo {
        /**
         * Pairs a listed device name with the link type used to reach it.
         */
        String deviceName;
        EnumConnectionType connectionType;

        public DeviceInfo(String deviceName, EnumConnectionType connectionType) {
            this.deviceName = deviceName;
            this.connectionType = connectionType;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public EnumConnectionType getConnectionType() {
            return connectionType;
        }

        /**
         * Text added after the name in device lists. Plain USB is shown as internal and external
         * USB as USB.
         */
        public String getConnectionTypeString() {
            switch (connectionType) {
                case eConnectedWithUsb:
                    return " (Internal)";
                case eConnectedWithUsbToExternal:
                    return " (USB)";
                case eConnectedWithBlueTooth:
                    return " (Bluetooth)";
                case eConnectedWithBle:
                    return " (Ble)";
                default:
                    return "";
            }
        }
    }

    /**
     * Names of the paired Bluetooth, discovered BLE and USB loggers
     */
    public ConcurrentLinkedDeque<String> getPairedDevicesNames() {
        // Collects bonded Bluetooth names with the regular prefix, then BLE names not yet listed,
        // then the internal logger on tablets, then one fixed USB name per USB logger. If the
        // device has no Bluetooth adapter, the result is empty and the BLE and USB entries are not
        // added either.
        ConcurrentLinkedDeque<String> pairedDevices = new ConcurrentLinkedDeque<>();

        // Check if Bluetooth is supported
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            // Device does not support Bluetooth
            return pairedDevices;
        }
        // Get a set of currently paired devices
        Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();

        // Add paired devices to displayed list
        for (BluetoothDevice btDevice : bondedDevices) {
            String deviceName = btDevice.getName();
            if (deviceName != null) {
                if ((deviceName.startsWith(REGULAR_BLUETOOTH_DEVICE_IDENTIFIER)) && (!pairedDevices.contains(deviceName))) {
                    pairedDevices.add(deviceName);
                }
            }
        }
        for (String bleDeviceName : mBleDevicesNamesList) {
            if (!pairedDevices.contains(bleDeviceName)) {
                pairedDevices.add(bleDeviceName);
            }
        }

        if (isEinsteinTablet()) {
            pairedDevices.add(INTERNAL_LOGGER_IDENTIFIER);
        }

        ArrayList<UsbDevice> usbLoggerList = mLabmateConnManager.getLabmateUSBLoggers();
        if (usbLoggerList != null) {

            for (UsbDevice device : usbLoggerList) {
                // Each USB logger adds the same fixed name, so two loggers give two identical
                // entries.
                pairedDevices.add(REGULAR_USB_DEVICE_IDENTIFIER);
            }

        }

        return pairedDevices;
    }

    public ConcurrentLinkedDeque<DeviceInfo> getPairedDevices() {
        // Same order and rules as getPairedDevicesNames, but each entry also carries the link type
        // needed to connect to it.
        ConcurrentLinkedDeque<DeviceInfo> pairedDevices = new ConcurrentLinkedDeque<>();

        // Check if Bluetooth is supported
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            // Device does not support Bluetooth
            return pairedDevices;
        }
        // Get a set of currently paired devices
        Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();

        // Add paired devices to displayed list
        for (BluetoothDevice btDevice : bondedDevices) {
            String deviceName = btDevice.getName();
            if (deviceName != null && (deviceName.startsWith(REGULAR_BLUETOOTH_DEVICE_IDENTIFIER)) && (!pairedDevices.contains(deviceName))) {
                pairedDevices.add(new DeviceInfo(deviceName, EnumConnectionType.eConnectedWithBlueTooth));
            }
        }
        for (String bleDeviceName : mBleDevicesNamesList) {
            if (!pairedDevices.contains(bleDeviceName)) {
                pairedDevices.add(new DeviceInfo(bleDeviceName, EnumConnectionType.eConnectedWithBle));
            }
        }

        if (isEinsteinTablet()) {
            pairedDevices.add(new DeviceInfo(INTERNAL_LOGGER_IDENTIFIER, EnumConnectionType.eConnectedWithUsb));
        }

        ArrayList<UsbDevice> usbLoggerList = mLabmateConnManager.getLabmateUSBLoggers();
        if (usbLoggerList != null) {
            for (UsbDevice device : usbLoggerList) {
                pairedDevices.add(new DeviceInfo(REGULAR_USB_DEVICE_IDENTIFIER, EnumConnectionType.eConnectedWithUsbToExternal));
            }
        }

        return pairedDevices;
    }

    /**
     * Closes the current link, then connects over USB synchronously. On success it marks the link
     * as plain USB and reports completion.
     */
    public boolean connectToLabMateUSB(boolean forceFreeUsb){
        disconnectLabMate();
        boolean isConnected = mLabmateConnManager.connectToUsbLogger(mApplicationContext, true, forceFreeUsb);
        if (isConnected) {
            mLabmateConnManager.setConnectionType(EnumConnectionType.eConnectedWithUsb);
            onLoggerConnectionFinished();
        }

        return isConnected;
    }

    public boolean connectToLabMateUSB() {
        return connectToLabMateUSB(true);
    }

    /**
     * Connect to a Bluetooth device
     *
     * @param bluetoothDeviceName
     */
    public void connectToBluetoothDevice(String bluetoothDeviceName) {
        // Closes the current link before the manager starts the Bluetooth connection; the result
        // arrives through onBluetoothDeviceConnectionFinished.
        disconnectLabMate();
        mLabmateConnManager.connectToBluetoothDevice(bluetoothDeviceName);
    }

    /**
     * Connect to a BLE device and save it as the default BLE device
     *
     * @param bleDeviceName
     */
    public void connectToBleDevice(String bleDeviceName) {
        // With no manager or no BLE support, the failure callback gets error code 8 and nothing is
        // saved.
        if ((mLabmateConnManager == null) || (mLabmateConnManager.getBleSupportManager() == null)) {
            onBleDeviceFailedToConnect(8);
            return;
        }

        // During a reset recovery the old link is left as it is.
        if (!gLoggerWasReseted)
            disconnectLabMate();
        mLabmateConnManager.connectToBleDevice(bleDeviceName);
        // Saving after starting the connection makes this device the default that
        // tryToConnectToDefaultBleDevice looks for later.
        saveNameOfDefaultBleDevice(bleDeviceName);
    }

    /**
     * Also clears the saved default BLE device when the current link is BLE.
     */
    public void closeBluetoothAndBleConnections(boolean bIsDisconnectLoggerCallbackRequired) {
        closeBluetoothAndBleConnections(bIsDisconnectLoggerCallbackRequired, true);
    }
    /**
     * A way of disconnection(without experimentRunning check)
     */
    public void closeOldConnectionAndConnectToBle(boolean shouldSendDisconnectedCallback){
        // Closes the other links without the running-experiment check. During a reset it only ends
        // a pending connection whose name contains the BLE prefix.
        if (!gLoggerWasReseted){
            this.mIsDisconnectLoggerInProgress = false;
            this.mConnectedBleDeviceName = null;
            this.mLabmateConnManager.closeOtherBluetoothAndBleConnections();
            if (shouldSendDisconnectedCallback)
                this.onLoggerDisconnected();
        }
        // A connection still being set up to a device with the BLE prefix is ended too, so it
        // cannot finish after the close.
        if (BleSupportManager.getConnectingDeviceName() != null &&
                BleSupportManager.getConnectingDeviceName().contains("LMII")) {
            this.mLabmateConnManager.getBleSupportManager().endConnection(BleSupportManager.getConnectingDeviceName());
        }
    }
    /**
     * During an experiment, closing is deferred: the pending flags are set and a stop is sent,
     * unless a reset is in progress. Otherwise it closes at once, optionally forgets the default
     * BLE device, fires the disconnected callback if asked, and ends a pending BLE connection.
     */
    public void closeBluetoothAndBleConnections(boolean bIsDisconnectLoggerCallbackRequired, boolean deleteSavedConnectedDeviceName) {
        if (mIsExperimentRunning) {
            this.mIsDisconnectLoggerCallbackRequired = bIsDisconnectLoggerCallbackRequired;
            this.mIsDisconnectLoggerInProgress = true;
            if (!gLoggerWasReseted)
                sendStop();
        } else {
            this.mIsDisconnectLoggerInProgress = false;

            this.mConnectedBleDeviceName = null;
            if (getConnectionType() == EnumConnectionType.eConnectedWithBle && deleteSavedConnectedDeviceName) {
                // Reset saved connected device name, so it will not be treated as previously connected device
                SharedPreferences sharedPrefs = mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, null);
                editor.commit();
            }

            this.mLabmateConnManager.closeOtherBluetoothAndBleConnections();
            if (bIsDisconnectLoggerCallbackRequired)
                this.onLoggerDisconnected();
            if (BleSupportManager.getConnectingDeviceName() != null &&
                    BleSupportManager.getConnectingDeviceName().contains("LMII")) {
                this.mLabmateConnManager.getBleSupportManager().endConnection(BleSupportManager.getConnectingDeviceName());
            }
        }
    }

    /**
     * Get the icon font character for a sensor, selected by the sensor's enum ordinal
     */
    public static String getSensorIconUnicodeByGenericID(EnumSensors sensorId) {
        switch (sensorId.ordinal()) {
            case 39:
                return "\ue614";
            case 50:
                return "\ue612";
            case 33:
            case 34:
                return "\ue603";
            case 35:
                return "\ue615";
            case 95:
                return "\ue619";
            case 32:
                return "\ue625";
            case 31:
            case 141:
                return "\ue60e";
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
            case 47:
            case 81:
                return "\ue601";
            case 30:
                return "\ue602";
            case 9:
            case 10:
            case 11:
            case 14:
            case 20:
                return "\ue626";
            case 18:
            case 19:
            case 21:
            case 22:
            case 144:
                return "\ue622";
            case 24:
            case 37:
            case 137:
                return "\ue621";
            case 12:
            case 156:
                return "\ue620";
            case 27:
            case 59:
            case 92:
            case 160:
            case 178:
            case 181:
            case 226:
            case 229:
                return "\ue61f";
            case 148:
            case 149:
                return "\ue61e";
            case 48:
            case 157:
                return "\ue61c";
            case 36:
            case 158:
                return "\ue618";
            case 38:
                return "\ue616";
            case 41:
            case 136:
                return "\ue613";
            case 13:
            case 151:
                return "\ue611";
            case 29:
                return "\ue610";
            case 15:
            case 16:
                return "\ue60f";
            case 26:
                return "\ue60d";
            case 51:
            case 52:
            case 53:
            case 109:
            case 110:
                return "\ue60c";
            case 25:
                return "\ue60b";
            case 17:
                return "\ue607";
            case 40:
                return "\ue604";
            case 42:
            case 49:
                return "\ue600";
            case 23:
            case 46:
            case 150:
            case 159:
                return "\ue61d";
            default:
                return "\uffff";
        }
    }

    /**
     * Get the icon font character for a sensor
     */
    public static String getSensorIconUnicodeByLabmateID(EnumSensors sensorId) {
        // Maps sensor ids by name to icon strings and does not depend on their ordinal. Ids not
        // listed give the text "0xffff".
        switch (sensorId) {
            case EN_CO2_NDIR:
            case EN_CO2_NDIR_50000PPM:
            case EN_CO2_NDIR_100000PPM:
            case EN_CO2_NDIR_10000_PLUS_PPM:
            case DT_CO2_5000_PPM:
            case EN_DT_CO2_5000_PPM:
            case EN_CO2:
                return "\ue613";
            case DT_ISE_AMMONIUM:
            case EN_ISE_AMMONIUM:
            case EN_ISE_AMMONIUM_WIDE_RANGE:
            case DT_ISE_POTASSIUM:
            case EN_ISE_POTASSIUM:
            case DT_ISE_CHLORIDE:
            case EN_ISE_CHLORIDE:
            case DT_ISE_NITRATE:
            case EN_ISE_NITRATE:
            case DT_ISE_BROMIDE:
            case EN_ISE_BROMIDE:
            case DT_ISE_SODIUM:
            case EN_ISE_SODIUM:
            case DT_ISE_FLUORIDE:
            case EN_ISE_FLUORIDE:
            case DT_ISE_LEAD:
            case EN_ISE_LEAD:
            case DT_ISE_CALCIUM:
            case EN_ISE_CALCIUM:
            case DT_ISE_5V:
            case EN_DT_ISE_5V_ADAPTER:
                return "\ue601";
            case MATE_LIGHT_128_KLUX:
            case MATE_LIGHT_8_KLUX:
            case MATE_LIGHT_1_KLUX:
            case MATE_LIGHT_FULL_RANGE:
            case DT_LIGHT_600_LUX:
            case DT_LIGHT_6000_LUX:
            case DT_LIGHT_150_KLUX:
            case EN_INTERNAL_LIGHT_150_KLUX:
            case EN_INTERNAL_LIGHT_6000_LUX:
            case EN_INTERNAL_LIGHT_600_LUX:
            case EN_LIGHT_150_KLUX:
            case EN_LIGHT_6000_LUX:
            case EN_LIGHT_600_LUX:
            case EN_LIGHT_PAR_BUILT_IN:
                return "\ue623";
            case DT_ROTARY_MOTION:
            case EN_DT_ROTARY_MOTION:
                return "\ue614";
            case DT_BLOOD_PRESSURE_250_MMHG:
            case EN_BLOOD_PRESSURE:
                return "\ue612";
            case EN_DT_WIND_SPEED_89_MPS:
            case DT_WIND_SPEED_89_MPS:
            case DT_WIND_DIRECTION_360_DEGREES:
            case EN_WIND_SPEED_70_MPS:
            case EN_WIND_DIRECTION_360_DEGREES:
            case EN_DT_WIND_DIRECTION_360_DEGREES:
                return "\ue603";
            case DT_SMART_PULLEY:
            case EN_SMARTPULLY:
            case EN_DT_SMART_PULLEY:
                return "\ue615";
            case EN_HEAR_TRATE_200_BPM:
            case EN_INTERNAL_HEART_RATE_200_BPM:
            case EN_HEART_RATE_EXERCISE_250_BPM:
            case EN_DT_HEART_RATE_EXERCISE_250_BPM:
            case MATE_HEART_RATE:
            case DEVICE_INTERNAL_HEART_RATE:
                return "\ue619";
            case EN_SOUND_45_80_DB:
            case EN_SOUND_65_110_DB:
            case SOUND_ADAPTOR_DT:
            case DT_SOUND_45_110_DB:
            case DEVICE_INTERNAL_SOUND:
                return "\ue604";
            case EN_DISTANCE_OLD:
            case EN_DT_DISTANCE_0POINT2_10_M:
            case DT_DISTANCE_0POINT2_10_M:
            case EN_DISTANCE_0POINT2_10_M:
            case EN_VELOCITY_0POINT2_10_M:
            case EN_ACCELERATION_0POINT2_10_M:
                return "\ue60d";
            case DT_DROP_COUNTER:
            case EN_DT_DROP_COUNTER:
                return "\ue625";
            case DT_RAIN_COLLECTOR:
            case EN_DT_RAIN_COLLECTOR:
                return "\ue624";
            case EN_VOLTAGE_PLUS_MINUS_30V:
            case DT_VOLTAGE_PLUS_MINUS_25V:
            case DT_VOLTAGE_PLUS_MINUS_2POINT5V:
            case DT_VOLTAGE_5V:
            case DT_VOLTAGE_PLUS_MINUS_10V:
            case DT_VOLTAGE_PLUS_MINUS_1V:
            case EN_VOLTAGE_PLUS_MINUS_25V:
            case EN_VOLTAGE_MULTI_RANGE_BASE_ID:
            case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
            case EN_DT_VOLTAGE_PLUS_MINUS_2POINT5V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V:
            case EN_DT_VOLTAGE_25:
            case EN_VOLTAGE_MULTI_RANGE_BASE_ID_2:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V_2:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V_2:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V_2:
                return "\ue626";
            case DT_GEIGER_MULLER_COUNTER:
            case EN_GEIGER_MULLER_COUNTER:
                return "\ue60e";
            case EN_SPIROMETER_600_LITER_PER_MINUTE:
            case EN_DT_SPIROMETER_315_LITERS_PER_MINUTE:
            case DT_SPIROMETER_PLUS_MINUS_315_LITERS_PER_MIN:
                return "\ue602";
            case DT_TEMP_MINUS_200_PLUS_400_C:
            case DT_TEMP_1200_C:
            case DT_TEMP_MINUS_40_PLUS_140_C:
            case DT_TEMP_MINUS_25_PLUS_125_C:
            case EN_DT_TEMP_MINUS_40_PLUS_140_C:
            case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
            case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C:
            case EN_TEMP_MINUS_40_PLUS_140_C:
            case EN_THERMOCOUPLE_K_1200_C:
            case EN_DT_TEMPERATURE_TC_K:
            case EN_OXYGEN_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C:
            case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C:
            case EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C:
            case EN_TEMP_PT100_MINUS_200_PLUS_400_C:
            case EN_TEMPERATURE_STM0000102:
            case MATE_INTERNAL_TEMPERATURE:
            case MATE_REMOTE_TEMPERATURE:
            case MATE_TEMPERATURE:
            case DEVICE_INTERNAL_CPU_TEMPERATURE:
                return "\ue622";
            case DT_PRESSURE_150_1150_MBAR:
            case DT_PRESSURE_700_KPA:
            case EN_DT_PRESSURE_700_KPA:
            case EN_INTERNAL_PRESSURE_400_KPA:
            case EN_PRESSURE_150_1150_MBAR:
            case EN_PRESSURE_20_400_KPA:
            case MATE_AMBIENT_PRESSURE:
                return "\ue621";
            case DT_MICROPHONE_PLUS_MINUS_2POINT5V:
            case EN_DT_MICROPHONE:
            case EN_MICROPHONE_SENSITIVE:
            case EN_MICROPHONE_NORMAL:
            case DEVICE_INTERNAL_MICROPHONE:
                return "\ue620";
            case EN_INTERNAL_HUMIDITY:
            case EN_HUMIDITY_5_PERCENT:
            case EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID:
            case MATE_HUMIDITY:
            case EN_DEW_POINT:
            case EN_DEW_POINT_BUILT_IN:
            case EN_DT_HUMIDITY:
            case DT_HUMIDITY_5_PERCENT:
                return "\ue61f";
            case DT_FORCE_PLUS_MINUS_10N:
            case DT_FORCE_PLUS_MINUS_50N:
            case EN_DT_FORCE_ADAPTER:
            case EN_FORCE_PLUS_MINUS_10N:
            case EN_FORCE_PLUS_MINUS_50N:
                return "\ue61e";
            case DT_SOIL_MOISTURE_200_CB:
            case EN_DT_SOIL_MOISTURE_200_CB:
                return "\ue61c";
            case DT_COLORIMETER_20_90_PERCENT:
            case EN_DT_COLORIMETER_20_90_PERCENT:
            case EN_COLORIMETER_BLUE:
            case EN_COLORIMETER_GREEN:
            case EN_COLORIMETER_ORANGE:
            case EN_COLORIMETER_RED:
                return "\ue618";
            case DT_OXYGEN_DO2_12POINT5_MG_PER_LITER:
            case EN_OXYGEN_DO2_25_PERCENT:
            case EN_OXYGEN_DO2_25_PERCENT_NEW:
            case EN_OXYGEN_WITH_TEMP_COMPENSATION_BASE_ID_14_MG_PER_LITER:
                return "\ue616";
            case DT_ACCELERATION_PLUS_MINUS_5G:
            case EN_DT_ACCELERATION_PLUS_MINUS_5G:
            case DEVICE_INTERNAL_ACCELEROMETER:
            case EN_ACCELEROMETER_X_AXIS_PLUS_MINUS_6G:
            case EN_ACCELEROMETER_Y_AXIS_PLUS_MINUS_6G:
            case EN_ACCELEROMETER_Z_AXIS_PLUS_MINUS_6G:
            case MATE_ACCELERATION_X_AXIS:
            case MATE_ACCELERATION_Y_AXIS:
            case MATE_ACCELERATION_Z_AXIS:
                return "\ue611";
            case DT_CONDUCTIVITY_20_MS:
            case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_BASE_ID_0POINT05_80_MS:
            case EN_SALINITY_WITH_TEMP_COMPENSATION_BASE_ID:
                return "\ue610";
            case DT_CURRENT_PLUS_MINUS_250_MA:
            case DT_CURRENT_PLUS_MINUS_2POINT5_A:
            case EN_CURRENT_PLUS_MINUS_250_MA:
            case EN_CURRENT_PLUS_MINUS_2POINT5_A:
                return "\ue60f";
            case DT_MAGNETIC_FIELD_PLUS_MINUS_10_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_0POINT2_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_40_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_100_MT:
            case DT_MAGNETIC_FIELD_PLUS_MINUS_0POINT2_MT:
            case EN_DUAL_AXIS_MAGNETIC_40_MT:
            case EN_DUAL_AXIS_MAGNETIC_100_MT:
            case EN_DUAL_AXIS_MAGNETIC_0POINT2_MT:
            case EN_DT_MAGNETIC_PLUS_MINUS_10_MT:
            case EN_DT_MAGNETIC_ADAPTER:
            case MATE_MAGNETIC_X_AXIS:
            case MATE_MAGNETIC_Y_AXIS:
            case MATE_MAGNETIC_Z_AXIS:
            case TRIPLE_AXIS_MAGNETIC_X_AXIS:
            case TRIPLE_AXIS_MAGNETIC_Y_AXIS:
            case TRIPLE_AXIS_MAGNETIC_Z_AXIS:
            case DUAL_AXIS_MAGNETIC_X_AXIS:
            case DUAL_AXIS_MAGNETIC_Y_AXIS:
            case NEW_TRIPLE_AXIS_MAGNETIC_X_AXIS:
            case NEW_TRIPLE_AXIS_MAGNETIC_Y_AXIS:
            case NEW_TRIPLE_AXIS_MAGNETIC_Z_AXIS:
            case NEW_DUAL_AXIS_MAGNETIC_X_AXIS:
            case NEW_DUAL_AXIS_MAGNETIC_Y_AXIS:
                return "\ue60c";
            case DT_EKG_5V:
            case EN_EKG_3V:
                return "\ue60b";
            case DT_PH_14_PH:
            case EN_PH_14_PH:
            case EN_DT_PH_14_PH:
                return "\ue607";
            case DT_CHARGE_PLUS_MINUS_0POINT025_MICROCOULOMBS:
            case DT_CHARGE_PLUS_MINUS_0POINT25_MICROCOULOMBS:
            case EN_CHARGE_PLUS_MINUS_250_NC:
            case EN_CHARGE_PLUS_MINUS_25_NC:
                return "\ue600";
            case DT_FLOW_4_MPS:
            case EN_DT_FLOW_4_MPS:
            case DT_TURBIDITY_200_NTU:
            case EN_TURBIDITY:
                return "\ue61d";
            case EN_ETHANOL_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_125_C:
            case EN_ETHANOL_WITH_TEMP_COMPENSATION_ETHANOL_0_4:
                return "\ue601";
            case DEVICE_INTERNAL_CAMERA:
                return "\ue606";
            case EN_PHOTOGATE:
            case DT_PHOTOGATE:
            case EN_DT_PHOTOGATE:
                return "\ue617";
            case EN_INTERNAL_UV_10_WPM2:
            case EN_INTERNAL_UV_200_WPM2:
            case EN_UVA_1_WPM2:
            case EN_UVA_10_WPM2:
            case EN_UVA_200_WPM2:
            case EN_UVB_0POINT1_WPM2:
            case EN_UVB_1_WPM2:
            case EN_UVB_10_WPM2:
            case MATE_UVI:
            case EN_HEAT_INDEX_BUILT_IN:
            case EN_HEAT_INDEX:
                return "\ue61a";
            case DEVICE_INTERNAL_LOCATION:
                return "\ue61b";
            case EN_PM_BASE_ID:
            case EN_PM_2_5:
            case EN_PM_10:
                return "\ue62e";
            case EN_PAR:
            case EN_PAR_BUILT_IN:
                return "\ue62c";
            case EN_NPK_NITROGEN_BASE_ID:
            case EN_NPK_PHOSPHORUS:
            case EN_NPK_POTASSIUM:
                return "\ue630";
            case EN_INFRARED_DETECTOR:
                return "\ue632";
            case EN_ORP_DETECTOR:
                return "\ue633";
            default:
                return "0xffff";
        }
    }

    public static void exitDfuMode() {
        // On eEinstein_T_3 and eEinstein_T_3_Pro it drives GPIO 2 and then GPIO 1 low. Every
        // Throwable is caught, so platforms without GPIO control are left as they are.
        if (getTabletType() == EnumDeviceType.eEinstein_T_3 || getTabletType() == EnumDeviceType.eEinstein_T_3_Pro) {
            try {
                GPIOManager gpio = GPIOManager.getInstance(getInstance().getApplicationContext());
                gpio.setGpio2(0);
                gpio.setGpio1(0);
            } catch (Throwable e) {
                // Ignore exception for un-supporting platforms.
            }
        }
    }

    public static ArrayList<Integer> groupsWithSensors(EnumSensors sensorId) {
        // The sensor must be in the catalogue, since the lookup result is used without a null
        // check.
        return CSensorsInfo.getSensorInfo(sensorId.getVal()).getGroupsWithSensors();
    }

    /**
     * Get the alternatives of the given sensor from the sensors groups
     *
     * @return alternatives of the first matching group item, or null if not found
     */
    public static int[] groupsAlternatives(EnumSensors sensorId) {
        // Returns the alternatives of the first group item whose id matches, in group order, or
        // null when no group lists the sensor.
        for (CSensorsInfo.SensorsGroup group : CSensorsInfo.getInstance().getSensorsGroups()) {
            for (CSensorsInfo.GroupItem item : group.items) {
                if (item.SensorId == sensorId.getVal()) {
                    return item.Alternatives;
                }
            }
        }
        return null;
    }

    /**
     * Stores the raw-display flag on the instance.
     */
    public void setShowRaw(boolean showRaw) {
        this.showRaw = showRaw;
    }

    public static double getApiVersion() {
        return API_VERSION;
    }

}
