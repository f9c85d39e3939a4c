/*
 * Connects the app to a data logger over USB, classic Bluetooth or BLE and passes commands, status
 * and events between the transport layer in CLabMateManager and the protocol object
 * CLabmateLoggerProtocol. A USB connection happens in two steps: connectToUsbLogger finds a
 * matching device, registers mUsbReceiver and asks the system for permission, and the receiver
 * later opens and claims the device, starts communication and reports through the Handler. BLE
 * results arrive through the I_ConnectedBleCallbacks methods, which start communication, update
 * the flags and forward discovery lists. Static helpers write to GPIO or /proc files, chosen by
 * tablet type, to power-cycle or reset the built-in logger before the USB list is polled. The
 * flags mIsConnected, mIsWaitingUsbPermission and the DFU flag are shared by the connect paths,
 * the receiver and the command methods.
 */
package com.talvatra.lab_mate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the BLE callbacks so the BleSupportManager built in the constructor can report send
 * results, connects, disconnects and scan results back to this object.
 */
class LabmateConnectionManager implements I_ConnectedBleCallbacks
{
    private final static String TAG = "com.talvatra.lab_mate.LabmateConnectionManager";
    /**
     * Action of the permission PendingIntent built in askPermissionForUSBDevice; the receiver
     * filter and the action check in onReceive use the same field, so all three stay in step if it
     * is changed.
     */
    static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    static final int USB_START_DETECTION_TIME_MILLIS = 2500;
    /**
     * Sentinel returned by usbDeviceIndexOnList and pollForLabmateDeviceOnUsb when no logger is
     * listed; being negative, it fails the index range check in findLabmateUSBDevice.
     */
    static final int DEVICE_NOT_FOUND_ON_LIST = -1;
    /**
     * Polling budget for findLabmateUSBDevice: with 2500 and 500, pollForLabmateDeviceOnUsb scans
     * 1 + 2500/500 = 6 times and sleeps 500 ms after each miss, so a logger that never appears
     * blocks the caller for about 3000 ms.
     */
    private final static int USB_DISCOVERY_TOTAL_DETECTION_TIME_MILLIS = 2500;
    private final static int USB_DISCOVERY_ITERATION_DELAY_MILLIS = 500;

    /**
     * Set true only after startCom returns COMM_OK or a DFU device has been claimed, or after a
     * successful Bluetooth or BLE start; sendCommandToLabmate drops every command while it is
     * false.
     */
    public boolean mIsConnected = false;
    /**
     * Set when a USB permission request goes out and cleared by disconnect, findLabmateUSBDevice
     * and connectToBluetoothDevice; onBleDevicesDiscovered reads it to avoid issuing a second USB
     * request.
     */
    public boolean mIsWaitingUsbPermission = false;

    /**
     * Static flag set by updateFirmware for the four newer tablet types; while it is true, further
     * updateFirmware calls return 1 and resetInnerLogger refuses to reset. This class only ever
     * sets it to true.
     */
    public static boolean isNeedUpdateFirmware=false;

    /**
     * Static context assigned on each construction; the static GPIO helpers and
     * unRegsiterUsbReceiver depend on it, so an instance must have been built before they are
     * called.
     */
    private static Context sContext;
    private static UsbManager mUsbManager;
    private UsbDeviceConnection mUsbConnection;
    private boolean mIsRunningOnlyInternalSensors = false;
    /**
     * True when the chosen USB device reports the DFU product id; setUSBLabMateDevice then marks
     * the link connected without calling startCom.
     */
    private boolean isDeviceOnDfuMode = false;

    public BleSupportManager mBleSupportManager = null;

    private Handler mHandler;
    private CLabmateLoggerProtocol mLabMateLogger;
    public CLabMateManager mLabMateManager;
    /**
     * Vendor id and the two product ids that identify the logger in the USB device list, one for
     * normal operation and one for DFU mode.
     */
    private static final int INTERNAL_LOGGER_VID = 0x483;
    private static final int INTERNAL_LOGGER_PID = 0x5740;
    private static final int INTERNAL_LOGGER_PID_IN_DFU = 0xDF11;

    public EnumRunMode getExperimentMode(){return mLabMateManager.getExperimentMode();}

    public void setExperimentMode(EnumRunMode mode){mLabMateManager.setExperimentMode(mode);}

    /**
     * One receiver instance handles permission results, attach and detach; keeping the same object
     * lets it be unregistered before every new registration.
     */
    private BroadCastReciver_UsbDeviceOpenPermission mUsbReceiver = new BroadCastReciver_UsbDeviceOpenPermission();

    /**
     * Construction order matters: the protocol object gets the Handler first, the manager is built
     * around it, and only then is the back reference set, since each needs the other.
     */
    LabmateConnectionManager(Context context,Handler handler){
        this.mHandler = handler;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        sContext = context;
        mLabMateLogger = new CLabmateLoggerProtocol(handler);
        mLabMateManager = new CLabMateManager(mLabMateLogger, context);
        mLabMateLogger.setLabmateManager(mLabMateManager);
        // A failure while building BleSupportManager is swallowed and leaves the field null, which
        // initLabMate treats the same as Bluetooth being switched off.
        try {
            mBleSupportManager = new BleSupportManager(context, this);
        } catch (Exception e){
            mBleSupportManager = null;
        }
        if (mBleSupportManager != null){
            mLabMateManager.setBleSupportManager(mBleSupportManager);
        }
    }

    /**
     * Synchronized on this object so a disconnect cannot interleave with another disconnect or
     * disconnectOnReset.
     */
    synchronized void disconnect(){
        Log.d("_RECONNECT_", "[LabmateConnectionManager] --- disconnect ");
        // Must run before mIsConnected is cleared, because sendGoodbyeCommandToLabmate only sends
        // while the flag is still true.
        sendGoodbyeCommandToLabmate();
        mIsConnected = false;
        mIsWaitingUsbPermission = false;
        LabmatesHandler.setIsExperimentRunning(false);
        mLabMateManager.clearStatus();
        Log.d("_RECONNECT_", "disconnect");
        mLabMateManager.stopCom(true);
        // On the eEinstein1 tablet type the logger's power line is driven to its suspend level
        // through the /proc file, except while the boot and firmware update test is running.
        if (!LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
            if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1) {
                set_internal_logger_power_status(false);
            }
        }
    }

    /**
     * Lighter than disconnect: no goodbye command, no status clearing and no power change, only
     * the two flags and stopCom.
     */
    synchronized void disconnectOnReset(){
        mIsConnected = false;
        Log.d("_RECONNECT_", "[LabmateConnectionManager] --- disconnectOnReset ");
        mIsWaitingUsbPermission = false;
        mLabMateManager.stopCom(true);
    }

    /**
     * Read in onBleDevicesDiscovered, which clears it before making at most one automatic USB
     * attempt.
     */
    private boolean mConnectToLabmateAutomatically = false;
    /**
     * Chooses a path from the tablet type and the stored last connection type: USB on built-in
     * tablets when the stored type is 0 (the value the USB path stores), a BLE scan when BLE is
     * usable and the stored type is 1, and a classic Bluetooth attempt otherwise. The return value
     * reports whether BLE is usable, not whether a connection exists; only a failed USB request
     * returns false early.
     */
    boolean initLabMate(Context context, boolean connectAutomatic, boolean bleEnabled)
    {
        boolean bluetoothIsOn;
        bluetoothIsOn = bleEnabled && mBleSupportManager != null;
        if (LabmatesHandler.isEinsteinTablet() && LabmatesHandler.getInstance().getLastConnectedType() == 0){
            // True here only means a permission request was sent; opening the device and starting
            // communication finish later in the receiver.
            if (connectToUsbLogger(context, connectAutomatic)) {
                setConnectionType(EnumConnectionType.eConnectedWithUsb);
                LabmatesHandler.getInstance().onLoggerConnectionFinished();
            } else {
                LabmatesHandler.getInstance().onLoggerConnectionFailed();
                return false;
            }
        } else {
            if (bluetoothIsOn && LabmatesHandler.getInstance().getLastConnectedType() == 1) {
                // The scan answers asynchronously through onBleDevicesDiscovered, so mIsConnected
                // is left as it is here.
                mBleSupportManager.startBleDevicesScan();
            } else {
                Log.d("_RECONNECT_", "[LabmateConnectionManager] --- initLabMate ");
                // With a null name, connectToLabMateBT reports to LabmatesHandler only when the
                // connection succeeded.
                mIsConnected = connectToLabMateBT(null);
                LabmatesHandler.getInstance().onLoggerConnectionFinished();
            }
        }
        return bluetoothIsOn;
    }

    /**
     * Only starts the attempt; mIsConnected is set later by onBleDeviceConnected when startCom
     * succeeds.
     */
    protected void connectToBleDevice(String deviceName)
    {
        mIsConnected = false;
        Log.d("_BLE_ 1", "connectToBleDevice() - resetLogger is "+deviceName);
        BleSupportManager bleMan = getBleSupportManager();
        if (bleMan != null)
            bleMan.connectToBleDevice(deviceName);
    }

    /**
     * Synchronous classic Bluetooth connect; the permission-wait flag is cleared so a pending USB
     * request no longer blocks the automatic USB fallback.
     */
    protected boolean connectToBluetoothDevice(final String deviceName)
    {
        mIsConnected = false;
        mIsWaitingUsbPermission = false;
        mIsConnected = connectToLabMateBT(deviceName);
        LabmatesHandler.getInstance().onLoggerConnectionFinished();
        return mIsConnected;
    }

    protected boolean connectToUsbLogger(Context context, final boolean findInUsbList) {
        return connectToUsbLogger(context, findInUsbList, true);
    }

    /**
     * With einstein1 true the device comes from findLabmateUSBDevice, which may reset the built-in
     * logger and poll; with false the first entry of getLabmateUSBLoggers is used, and this path
     * also runs on tablets that are not built-in models. Returns true once a permission request
     * has been issued.
     */
    protected boolean connectToUsbLogger(Context context, final boolean findInUsbList, final boolean einstein1) {
        if (LabmatesHandler.isEinsteinTablet() || !einstein1) {
            UsbDevice device = null;
            mIsConnected = false;
            Log.d("__RELEASE__", "Try connectToUsbLogger()");
            if (einstein1) {
                device = findLabmateUSBDevice();
            }else{
               // getLabmateUSBLoggers returns null when the system lists no USB devices and an
               // empty list when none match, so both cases are checked.
               if (getLabmateUSBLoggers() != null && !getLabmateUSBLoggers().isEmpty()) {
                    device = getLabmateUSBLoggers().get(0);
               }else{
                    return false;
               }
            }
            if (device == null) {
                Log.d("__RELEASE__", "Failed connectToUsbLogger()");
                return false;
            }
            // The DFU flag is decided from the product id before permission is granted, so
            // setUSBLabMateDevice knows to skip startCom.
            setDeviceOnDfuMode(device.getProductId() == INTERNAL_LOGGER_PID_IN_DFU);
            mIsWaitingUsbPermission = true;
            registerUSBDevicePermissionReciver(context);        //register the receiver before asking for permission
            askPermissionForUSBDevice(context, device);
            // Stores 0 as the last connection type so the next initLabMate on a built-in tablet
            // goes straight to USB.
            LabmatesHandler.storeLastConnectedType(0);
            return true;
        }
        return false;
    }

    void setLoggerConnectionListener (ConnectionInitLogic connectionInitLogic)
    {
        mLabMateLogger.setLoggerConnectionListener(connectionInitLogic);
    }

    void setLoggerEventsListener (LabMateLoggerProtocol loggerProtocol)
    {
        mLabMateLogger.setLoggerEventsListener(loggerProtocol);
    }

    void registerLoggerHandler(Handler handler)
    {
        mLabMateLogger.registerLoggerHandler(handler);
    }

    boolean getIsConncted()
    {
        return mIsConnected;
    }

    void notifyComFailed(EnumCommFailedReason enumCommFailedReason) {mLabMateLogger.onComFailed(enumCommFailedReason);}

    void notifyDeviceInDfuMode(UsbDeviceConnection usbConnection) {mLabMateLogger.notifyDeviceInDfuMode(usbConnection);}

    void setMessageHandler(Handler mHandler) {this.mHandler = mHandler;}

    Handler getMessageHandler() {return this.mHandler;}

    UsbDeviceConnection getUsbConnection(){
        return mUsbConnection;
    }

    /**
     * isThereLabmateUSBDevice goes through findLabmateUSBDevice, which clears the permission-wait
     * flag and, when no logger is listed, may reset the built-in logger and poll for up to about
     * three seconds before the handshake is sent.
     */
    void sendHandShake()
    {
        if (isThereLabmateUSBDevice()) {
            if (Build.MODEL.contains("einstein")) {
                // On models whose Build.MODEL contains "einstein", a permitted logger being
                // present stops the receiver from handling further permission, attach and detach
                // broadcasts.
                unRegsiterUsbReceiver();
            }
        }
        // The handshake goes through sendCommandToLabmate, so it is dropped when mIsConnected is
        // false.
        CLabMateManager.CommandParameters cmd = new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_HAND_SHAKE);
        sendCommandToLabmate(cmd);
    }

    boolean getIsRunningOnlyInternalSensors ()
    {
        return mIsRunningOnlyInternalSensors;
    }

    /**
     * Run, snapshot, download and get-from commands clear the internal-sensors flag before the
     * connection check, so the flag is cleared even when the command is not sent. Returns false
     * when not connected or the manager is null.
     */
    boolean sendCommandToLabmate (CLabMateManager.CommandParameters commandParameters)
    {
        if (commandParameters.commandCode == EnumCommandCodes.COMMAND_CODE_RUN ||
                commandParameters.commandCode == EnumCommandCodes.COMMAND_CODE_SNAPSHOT ||
                commandParameters.commandCode == EnumCommandCodes.COMMAND_CODE_DOWNLOAD ||
                commandParameters.commandCode == EnumCommandCodes.COMMAND_CODES_GET_FROM)
        {
            mIsRunningOnlyInternalSensors = false;
        }

        if (mLabMateManager != null && mIsConnected)
            return mLabMateManager.SendCmd(commandParameters);

        return false;
    }

    /**
     * Internal sensors need no logger: the protocol object is registered to receive samples, the
     * timer starts, and onRunStarted is raised here directly in place of a logger acknowledgement.
     */
    void startInternalSensorsExperiment(float samplePeriod, int samplesNum)
    {
        Log.d("___BUILT_IN___", "startInternalSensorsExperiment");
        CInternalSensors.getInstance().setInternalSensorsInterface(mLabMateLogger);
        CInternalSensors.getInstance().startInternalSensorsTimer(samplePeriod, samplesNum);
        mIsRunningOnlyInternalSensors = true;
        mLabMateLogger.onRunStarted();
    }

    /**
     * Mirrors startInternalSensorsExperiment: the flag is cleared, logging and timer are stopped,
     * and onStopAck is raised locally.
     */
    void stopInternalSensorsExperiment()
    {
        mIsRunningOnlyInternalSensors = false;
        CInternalSensors.getInstance().stopInternalSensorsLogging();
        CInternalSensors.stopInternalSensorsTimer();
        mLabMateLogger.onStopAck();
    }

    /**
     * The tablet type picks the burn path. eEinstein1 delegates to the manager; the four newer
     * types burn once per flag (1 is returned while a burn is already flagged), external loggers
     * via burnExternalLabmate and internal ones via a DFU burn after unregistering and
     * disconnecting; other types burn only an external USB logger and otherwise return -7.
     */
    int updateFirmware(boolean forceUpdate){
        switch (LabmatesHandler.getTabletType()){
            case eEinstein1: return mLabMateManager.updateFirmware(forceUpdate);
            case eEinstein_T_3:
            case eEinstein_2:
            case eEinstein_T_2:
            case eEinstein_T_3_Pro:
                // Example: a first call on eEinstein_2 sets the flag and starts a burn; a second
                // call returns 1 straight away and starts nothing.
                if (isNeedUpdateFirmware){
                    return 1;
                }else{
                    isNeedUpdateFirmware = true;
                }
                boolean isInter = (getUsbConnectionType() == EnumUSBConnectionType.en_usbInternalType);
                if (!isInter){
                        return burnExternalLabmate();
                }else{
                    // For the internal logger the receiver is unregistered so broadcasts raised
                    // while the burn runs are not handled by it.
                    unRegsiterUsbReceiver();
                }
                // The connection type is set to USB before the disconnect and the burn, since
                // startDFUBurn runs on the USB transport that the type selects.
                mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithUsb);
                LabmatesHandler.getInstance().disconnectLabMate();
                return mLabMateManager.startDFUBurn(false, isInter);
            default: {
                if (mLabMateManager.getConnectionType() == EnumConnectionType.eConnectedWithUsb &&
                        mLabMateManager.getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType){
                    return burnExternalLabmate();
                }
                return -7; }
        }
    }

    int burnExternalLabmate(){
        return mLabMateManager.startDFUBurn(false, false);
    }
    /**
     * Works on the static context; unregisterReceiver throws when the receiver is not registered,
     * and that exception is ignored so this can be called repeatedly.
     */
    void unRegsiterUsbReceiver(){
        try{
            sContext.unregisterReceiver(mUsbReceiver);
        }catch (Exception ignored){}
    }

    int updateFirmware_autoDFU(boolean forceUpdate){
        return mLabMateManager.updateFirmware_autoDFU(forceUpdate);
    }
    void updateBootloader(Context context) {mLabMateManager.updateBootloader(context);}

    boolean isDeviceOnDfuMode (){
        return isDeviceOnDfuMode;
    }

    /**
     * Blocks the calling thread for a second or more with sleeps. Refuses while a firmware update
     * is flagged; eEinstein1 power-cycles then toggles reset through /proc files, eEinstein_2 and
     * eEinstein_T_2 use the short GPIO pulse, the two T_3 types use resetInternalLogger3, and
     * other types return false.
     */
    static boolean resetInnerLogger(){
        if (isNeedUpdateFirmware){
            return false;
        }
        switch (LabmatesHandler.getTabletType()){
            case eEinstein1:
                if (wakeup_togglePowerStatus()){
                    return toggleResetStatus();
                }
                return false;
            case eEinstein_2: return resetInternalLogger();
            case eEinstein_T_3_Pro:
            case eEinstein_T_3: return resetInternalLogger3();
            case eEinstein_T_2:
                return resetInternalLogger();
            default: return false;
        }
    }

    /**
     * Holds GPIO2 low, drives GPIO1 low for one second, then high, then waits another second,
     * about two seconds in all. Catches Throwable, so errors as well as exceptions become false.
     */
    public static boolean resetInternalLogger3(){
        try {
            GPIOManager manager = GPIOManager.getInstance(sContext);
            final int dl = 1000;
            manager.setGpio2(0);

            manager.setGpio1(0);
            SystemClock.sleep(dl);
            manager.setGpio1(1);
            SystemClock.sleep(dl);
            return true;
        }catch (Throwable e){
            return false;
        }
    }
    /**
     * Differs from resetInternalLogger3 only in driving GPIO2 high and in returning right after
     * GPIO1 goes high, without the closing one-second wait.
     */
    private static boolean enterDfuMode3(){
        try{
            GPIOManager manager = GPIOManager.getInstance(sContext);
            final int dl = 1000;
            //Reset = BOOT
            manager.setGpio2(1);
            manager.setGpio1(0);
            SystemClock.sleep(dl);
            manager.setGpio1(1);
            return true;
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Same 10 ms low-high-low pulse on GPIO1 and one-second settle as resetInternalLogger, but
     * with GPIO2 driven high instead of low.
     */
    private static boolean enterDfuMode(){
        try {
            GPIOManager manager = GPIOManager.getInstance(sContext);
            if (manager == null) {
                return false;
            }
            final int dl = 10;
            manager.setGpio2(1);
            SystemClock.sleep(dl);
            manager.setGpio1(0);
            SystemClock.sleep(dl);
            manager.setGpio1(1);
            //Put signal in High.
            SystemClock.sleep(dl);
            manager.setGpio1(0);
            SystemClock.sleep(1000);
            return  true;
        }catch (Exception e){}
        return false;
    }
    /**
     * GPIO2 held low, GPIO1 pulsed low, high, low at 10 ms steps, then one second to settle; total
     * about 1.03 s. A null manager or any exception yields false.
     */
    private static boolean resetInternalLogger(){
        try {
            GPIOManager manager = GPIOManager.getInstance(sContext);
            if (manager == null) {
                return false;
            }
            final int dl = 10;
            manager.setGpio2(0);
            SystemClock.sleep(dl);
            manager.setGpio1(0);
            SystemClock.sleep(dl);
            manager.setGpio1(1);
            //Put signal in High.
            SystemClock.sleep(dl);
            manager.setGpio1(0);
            SystemClock.sleep(1000);
            return  true;
        }catch (Exception e){}
        return false;
    }

    /**
     * Wake up status of VLB1 (suspend/wake state).
     * The wakeup signal (reset by pressing on the button "Blue+Red") is High.
     * The suspend signal (reset by long pressing on the button "Blue+Red") is low.
     * <b>Note:</b> In order to functionlly wake up the logger, we should first set the funciton to suspend state (false) and than set its state to wake up (true).
     * This is the way the Android tablet (jazz_k50s) and the driver must work togheter.
     *
     * @return True for a success excecution, (no exceptions occur). False otherwise.
     */
    private static boolean wakeup_togglePowerStatus() {
        // Each write is followed by 30 ms, 60 ms in all; the method stops at the first failed
        // write, so a failure on the second write leaves the line at its suspend level.
        if (!set_internal_logger_power_status(false)) return false;
        SystemClock.sleep(30);

        if (!set_internal_logger_power_status(true)) return false;
        SystemClock.sleep(30);

        return true;
    }

    /**
     * Toggles the "reset" signal of VLB1: sets it, then clears it.
     *
     * @return True for a success excecution, (no exceptions occur). False otherwise.
     */
    private static boolean toggleResetStatus() {
        // The reset line is set, held 30 ms, then cleared, followed by a one-second wait before
        // the caller starts polling the USB list.
        if (!set_internal_logger_reset_status(true)) return false;
        SystemClock.sleep(30);

        if (!set_internal_logger_reset_status(false)) return false;
        SystemClock.sleep(1000);
        return true;
    }

    /**
     * Receiver and BLE resources are released before the manager cleans up.
     */
    void clean(){
        releaseInstance();
        mLabMateManager.clean();
    }

    public void setConnectionType(EnumConnectionType enumConType){
        mLabMateManager.setConnectionType(enumConType);
    }

    //------------------------------------USB methods--------------------------------------------
    private UsbDevice findLabmateUSBDevice(){                                                                                                        // API >= 12 -- ok

        // Clearing the wait flag here means any search, including the ones made by
        // isThereLabmateUSB and isThereLabmateUSBDevice, cancels a pending permission wait.
        mIsWaitingUsbPermission = false;
        UsbDevice labmateUsbDevice = null;
        if(mUsbManager != null)                                                                                                                       // is there USB
        {
            // Copying the map values gives positional indexes for usbDeviceIndexOnList; their
            // order follows the HashMap iteration order.
            List<UsbDevice> deviceList = new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());                                             //find device that is labmate
            int labmateDeviceIndex = usbDeviceIndexOnList(deviceList);

            /* If we haven't located the Labmate USB device, there is a chance that it is hidden in DFU mode.
             * Regardless, we attempt to reset the Labmate and wait several seconds in order to locate the Labmate device.
             * If it fails -- exit scan function.                                        */
            if (labmateDeviceIndex == DEVICE_NOT_FOUND_ON_LIST && resetInnerLogger()) {
                // resetInnerLogger returns false while a firmware update is flagged, so no reset
                // or polling happens during a burn.
                labmateDeviceIndex = pollForLabmateDeviceOnUsb(USB_DISCOVERY_TOTAL_DETECTION_TIME_MILLIS, USB_DISCOVERY_ITERATION_DELAY_MILLIS);
                // Re-read because the index from the poll refers to the list taken during polling,
                // not to the list taken before the reset.
                deviceList = new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());                                             //find device that is labmate
            }

            // Rejects DEVICE_NOT_FOUND_ON_LIST and any index beyond the end of a list that shrank
            // between reads.
            if (labmateDeviceIndex >= 0 && labmateDeviceIndex < deviceList.size()) {
                labmateUsbDevice = deviceList.get(labmateDeviceIndex);
            }
        }
        return labmateUsbDevice;

    }

    public ArrayList<UsbDevice> getLabmateUSBLoggers() {
        return getLabmateUSBLoggers(false);
    }

    /**
     * Keeps only devices with the vendor id and the normal product id, so DFU devices are
     * excluded. isEinT true keeps product names containing "einsteinT", false keeps only the rest.
     * Example: one logger named with "einsteinT3" and one without gives the first for true and the
     * second for false. Returns null when the system lists no USB devices at all.
     */
    public ArrayList<UsbDevice> getLabmateUSBLoggers(boolean isEinT) {
        if(mUsbManager != null && mUsbManager.getDeviceList() != null && !mUsbManager.getDeviceList().isEmpty())                                                                                                                       // is there USB
        {
            ArrayList<UsbDevice> list = new ArrayList<>();
            HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
            for (String key: devices.keySet()){
                UsbDevice device = devices.get(key);
                if (device.getVendorId() == INTERNAL_LOGGER_VID  && device.getProductId() == INTERNAL_LOGGER_PID ) {
                    if (isEinT && device.getProductName().contains("einsteinT")) {
                        list.add(device);
                    }else{
                        if (!device.getProductName().contains("einsteinT")) {
                            list.add(device);
                        }
                    }
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Same null and empty-list convention as getLabmateUSBLoggers; 0xDF11 is the same value as
     * INTERNAL_LOGGER_PID_IN_DFU.
     */
    public ArrayList<UsbDevice> getLabmateUSBInDfuMode() {
        if(mUsbManager != null && mUsbManager.getDeviceList() != null && !mUsbManager.getDeviceList().isEmpty())                                                                                                                       // is there USB
        {
            ArrayList<UsbDevice> list = new ArrayList<>();
            HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
            for (String key: devices.keySet()){
                UsbDevice device = devices.get(key);
                if (device.getVendorId() == INTERNAL_LOGGER_VID  && device.getProductId() == 0xDF11 ) {
                        list.add(device);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Only built-in tablets search; the search may reset the logger and poll for about three
     * seconds.
     */
    public boolean isThereLabmateUSB(){                                                                                              //API >= 12 -- ok
        if (LabmatesHandler.isEinsteinTablet())
            return findLabmateUSBDevice() != null;
        return false;
    }

    /**
     * Also requires permission to have been granted already; on tablet types whose reset returns
     * false, the search is a single scan.
     */
    public boolean isThereLabmateUSBDevice(){                                                                                              //API >= 12 -- ok
        UsbDevice device = findLabmateUSBDevice();
        return device != null && mUsbManager.hasPermission(device);
    }

    /**
     * Scans until a logger shows up or the iterations run out, sleeping only after a miss.
     * Example: 2500 and 500 give 6 scans; a logger appearing on the third scan returns after about
     * 1000 ms.
     */
    private int pollForLabmateDeviceOnUsb(int waitTimeMillis, int iterationDelayMillis) {
        int numOfDeviceIterations = 1 + waitTimeMillis / iterationDelayMillis;
        int labmateDeviceIndex = DEVICE_NOT_FOUND_ON_LIST;
        List<UsbDevice> deviceList;

        for (int i = 0; i < numOfDeviceIterations; i++) {
            deviceList = new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());                                             //find device that is labmate
            labmateDeviceIndex = usbDeviceIndexOnList(deviceList);
            if (labmateDeviceIndex != DEVICE_NOT_FOUND_ON_LIST)
                break;
            SystemClock.sleep(iterationDelayMillis);
        }

        return labmateDeviceIndex;
    }

    /**
     * Opens the device only if permission is held, requires at least two interfaces and claims
     * interface 1, then hands connection and interface to the manager. Each failure stage returns
     * its own reason; COMM_OK comes back only after a DFU claim or a successful startCom.
     */
    private EnumCommFailedReason setUSBLabMateDevice (UsbDevice usbDevice) {
        UsbInterface usbIF;

        // Cleared first so a failed attempt never leaves an older connected state in place.
        mIsConnected = false;
        Log.d("_RECONNECT_", "[LabmateConnectionManager] --- setUSBLabMateDevice ");
        EnumCommFailedReason comStartResult = EnumCommFailedReason.COMM_OK;
        try
        {
            //Information(sending data) is transaction using Endpoints and this is what we want to open.
            //the device all-ready binding is control interface used for
            //device information and device management but not using to transfer data to and from the device.
            //but next I change interface on the device (in this case interface id is 1) which contains the EndPoints.
            if(mUsbManager.hasPermission(usbDevice))
            {
                mUsbConnection = mUsbManager.openDevice(usbDevice);
            }
            else
            {
                return  EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE;
            }
        }
        catch (Exception e)
        {
            return  EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE;
        }

        if(mUsbConnection != null)
        {
            // Interface index 1 needs at least two interfaces; otherwise the opened connection is
            // closed and the field nulled so no half-open handle is kept.
            if (usbDevice.getInterfaceCount() >= 2){
                usbIF = usbDevice.getInterface(1);
            } else {
                mUsbConnection.close();
                mUsbConnection = null;
                return EnumCommFailedReason.COMM_FAILED_NO_USB_INTERFACE;
            }

            Log.d("__UPGRADE__", "setUSBLabMateDevice() -  !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // force=true lets Android detach a kernel driver that holds the interface so this app
            // can claim it.
            if (mUsbConnection.claimInterface(usbIF, true)){

                mLabMateManager.USB_useConnectedDevice(mUsbConnection, usbIF);

                // In DFU mode the connection is handed over and marked connected without startCom,
                // since the device is not running the normal protocol.
                if (isDeviceOnDfuMode()) {
                    mIsConnected = true;
                } else {
                    comStartResult = mLabMateManager.startCom();
                    if (comStartResult == EnumCommFailedReason.COMM_OK) {
                        mIsConnected = true;
                        Log.d("__UPGRADE__", "setUSBLabMateDevice() - success. end points count: " + usbIF.getEndpointCount());
                    } else {
                        Log.d("__UPGRADE__", "setUSBLabMateDevice(), error: " + comStartResult);
                    }
                }
                Log.d("__UPGRADE__", "setUSBLabMateDevice(), error: " + comStartResult.toString());
            } else {
                comStartResult = EnumCommFailedReason.COMM_FAILED_USB_CLAIM_EXCLUSIVE_ACCESS;
            }
        } else {
            comStartResult = EnumCommFailedReason.COMM_FAILED_USB_CONNECTION_NULL;
        }
        return comStartResult;
    }

    /**
     * Unregistering first, ignoring the exception raised when nothing is registered, keeps
     * repeated calls from stacking registrations. The one receiver is registered three times, once
     * per action.
     */
    private void registerUSBDevicePermissionReciver(Context context){    //register the listener and only then ask for permission
        try{
            context.unregisterReceiver(mUsbReceiver);
        }catch (IllegalArgumentException ignored){}
        // From API 33 the overload with RECEIVER_NOT_EXPORTED is used, so other apps cannot send
        // broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            context.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            context.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        }
    }

    private void unRegsiterUsbReceiver(Context context){
        try{
            context.unregisterReceiver(mUsbReceiver);
        }catch (IllegalArgumentException ignored){}
    }

    /**
     * Handles the permission result and attach/detach broadcasts; every path that does not return
     * early ends by sending MSG_LABMATE_OPEN_FAILED_ON_RECIVER with the reason stored in
     * m_CommFailedReason.
     */
    private class BroadCastReciver_UsbDeviceOpenPermission extends BroadcastReceiver        //handles USB permission results and device attach/detach
    {
        /**
         * Reset to COMM_FAILED_GENERIC on each broadcast and overwritten only on some branches
         * before it is sent to the Handler.
         */
        private EnumCommFailedReason m_CommFailedReason;

        @Override
        public void onReceive(Context context, Intent intent){

            // While connected over BLE every USB broadcast is ignored, and no failure message is
            // sent.
            if (mLabMateManager.getConnectionType() == EnumConnectionType.eConnectedWithBle)
                return;

            m_CommFailedReason =  EnumCommFailedReason.COMM_FAILED_GENERIC;
            String action = intent.getAction();
            if (action.equals(ACTION_USB_PERMISSION)) {
                // The "whoAmI" extra carries the package name set in askPermissionForUSBDevice; a
                // null value or package ends handling silently, and a different package reports
                // COMM_FORCE_EXIT.
                String pakageName = intent.getStringExtra("whoAmI");
                String appPackage = context.getPackageName();
                if(pakageName == null || appPackage == null)
                    return;
                if (!pakageName.equals(appPackage)){
                    m_CommFailedReason =  EnumCommFailedReason.COMM_FORCE_EXIT;
                    notifyComFailed(m_CommFailedReason);
                } else {
                    // Locks the receiver object, not the enclosing manager, so it only serializes
                    // receiver work against itself.
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A DFU product id sets the DFU flag before setUSBLabMateDevice runs, so
                        // startCom is skipped for it.
                        if(usbDevice.getVendorId() == INTERNAL_LOGGER_VID  && usbDevice.getProductId() == INTERNAL_LOGGER_PID_IN_DFU )
                        {
                            setDeviceOnDfuMode(true);
                        }
                        // A missing permission extra counts as denied because of the false
                        // default.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                EnumCommFailedReason comFailedReason = setUSBLabMateDevice(usbDevice);
                                if(comFailedReason == EnumCommFailedReason.COMM_OK) {
                                    if (mIsConnected) {
                                        // The product name selects internal or external USB type;
                                        // a name containing neither substring leaves the previous
                                        // type unchanged.
                                        if (usbDevice.getProductName().contains("einsteinT3")){
                                            mLabMateManager.setUSBConnectionType(EnumUSBConnectionType.en_usbInternalType);
                                        }else {
                                            if (usbDevice.getProductName().contains("LabmateIIN")) {
                                                mLabMateManager.setUSBConnectionType(EnumUSBConnectionType.en_usbExternalType);
                                            }
                                        }

                                        if(mHandler != null)
                                            mHandler.sendEmptyMessage(CLabmateLoggerProtocol.MSG_CONNECTION_ATTEMPT_FINISHED);
                                        // The only path that returns before the failure message:
                                        // permission granted, device set up and connected.
                                        return;
                                    }
                                } else {
                                    // The cached status is cleared before the failure is reported,
                                    // so getLatestLoggerStatus cannot return data from before the
                                    // failure.
                                    if(mLabMateLogger != null)
                                        mLabMateLogger.setLatestLoggerStatus(null);
                                    notifyComFailed(comFailedReason);
                                }
                            }
                        } else {
                            // A denial clears the connected flag only when LabmatesHandler reports
                            // a USB connection type.
                            if (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb) {
                                mIsConnected = false;
                            }
                            m_CommFailedReason =  EnumCommFailedReason.COMM_FAILED_EXTRA_PERMISSION_GRANTED;
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
                // nothing to do on attach
            }else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Acts on detach only while connected; mIsConnected itself is not cleared here,
                // and only an external-type logger raises onLoggerDisconnected.
                if(getIsConncted())
                {
                    // Clear last status handshake pointer since a connection is no longer available
                    mLabMateLogger.setLatestLoggerStatus (null);
                    if ( mLabMateManager.getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType &&
                            LabmatesHandler.getInstance() != null)
                        LabmatesHandler.getInstance().onLoggerDisconnected();
                }
            } else {
                m_CommFailedReason =  EnumCommFailedReason.COMM_FAILED_ACTION_USB_PERMISSION;
            }
            // Example traces: an attach event or a granted permission whose setup failed both send
            // COMM_FAILED_GENERIC here; a denial sends COMM_FAILED_EXTRA_PERMISSION_GRANTED; an
            // unknown action sends COMM_FAILED_ACTION_USB_PERMISSION.
            Message msg = Message.obtain();
            msg.what = CLabmateLoggerProtocol.MSG_LABMATE_OPEN_FAILED_ON_RECIVER;
            msg.obj = m_CommFailedReason;
            mHandler.sendMessage(msg);
        }
    }

    //asks the user for permission to open the USB device
    private void askPermissionForUSBDevice(Context context, UsbDevice usbDevice)
    {
        // The package name is both the explicit target of the intent and the "whoAmI" extra that
        // onReceive compares against.
        String appPackageName = context.getPackageName();
        if(appPackageName != null)											// we sent our package name to the service("usb") and get it back as parameter to "registerReceiver" function
        {
            //integrate some specific information to the pendingIntent like some text
            //TO getting an opportunity to identify in registerReceiver if the Intent received for our application or for another application.
            Intent msg = new Intent(ACTION_USB_PERMISSION);							//Create intent
            msg.setPackage(context.getPackageName());
            msg.putExtra("whoAmI", appPackageName);
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // intent, which onReceive reads.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, msg, PendingIntent.FLAG_MUTABLE);		//Receiving obj can be broadcast receiver
            mUsbManager.requestPermission(usbDevice, pi);
        }
    }

    /**
     * Accesses the "reset" signal of VLB1 (synchronous reset function).
     * The reset signal is low level active.
     *
     * @param value The desired state for the reset function: true = set, false = clear.
     * @return True for a success excecution, (no exceptions occur). False otherwise.
     */
    private static boolean set_internal_logger_reset_status(boolean value) {
        // Writes a seven-byte ASCII command to the /proc file; the first byte is '2' for true or
        // '1' for false and the other six bytes are fixed. Returns false when the file is absent
        // or the write throws.
        File f = new File("/proc/gpio_reset");
        if (!f.exists()) return false;

        FileOutputStream os = null;
        boolean res = false;
        try {

            byte[] data = new byte[7];
            if (value)
                data[0] = '2'; //high (Reset off)
            else
                data[0] = '1'; //low (Reset)

            data[1] = ':';
            data[2] = '0';
            data[3] = '8';
            data[4] = ':';
            data[5] = '1';
            data[6] = '8';

            os = new FileOutputStream(f);
            os.write(data);
            os.close();
            res = true;
        } catch (IOException ignored) {
        }

        return res;
    }


    /**
     * Wake up status of VLB1 (suspend/wake state).
     * The wakeup signal (reset by pressing on the button "Blue+Red") is High.
     * The suspend signal (reset by long pressing on the button "Blue+Red") is low.
     * <b>Note:</b> In order to functionlly wake up the logger, we should first set the funciton to suspend state (false) and than set its state to wake up (true).
     * This is the way the Android tablet (jazz_k50s) and the driver must work togheter.
     *
     * @param value The desired state for the wake status function: true = wake up mode, false = suspend mode.
     * @return True for a success excecution, (no exceptions occur). False otherwise.
     */
    static private boolean set_internal_logger_power_status(boolean value) {
        // Same seven-byte format as set_internal_logger_reset_status but written to a different
        // /proc file; the stream is closed in finally and close errors are ignored.
        File f = new File("/proc/gpio111");
        if (!f.exists()) return false;

        FileOutputStream os = null;
        boolean res = false;
        try {
            byte[] data = new byte[7];
            if (value)
                data[0] = '2'; //high (Reset off)
            else
                data[0] = '1'; //low (Reset)

            data[1] = ':';
            data[2] = '0';
            data[3] = '8';
            data[4] = ':';
            data[5] = '1';
            data[6] = '8';

            os = new FileOutputStream(f);
            os.write(data);
            res = true;
        } catch (IOException ignored) {
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException ioe) {
            }
        }

        return res;
    }

    private void setDeviceOnDfuMode(boolean isDeviceOnDfuMode){
        this.isDeviceOnDfuMode = isDeviceOnDfuMode;
    }


    //------------------------ BT methods ---------------------------------
    private boolean connectToLabMateBT(String blue_tooth_name)
    {
        // startCom runs only if BT_connect_to_device succeeded, because of the short-circuit &&.
        boolean result = mLabMateManager.BT_connect_to_device(blue_tooth_name) && (mLabMateManager.startCom() == EnumCommFailedReason.COMM_OK);

        // A named attempt is reported even when it fails, while an unnamed one is reported only on
        // success; reported attempts store 2 as the last connection type whatever the result.
        if (blue_tooth_name != null || result) {
            Log.d("_RECONNECT_", "[LabmateConnectionManager] --- connectToLabMateBT ");
            mIsConnected = result;
            LabmatesHandler.getInstance().onBluetoothDeviceConnectionFinished(blue_tooth_name, result);
            LabmatesHandler.getInstance().storeLastConnectedType(2);
        }
        return result;
    }



    /**
     * Sent only while connected, not over BLE and not during a weather station run; in every other
     * case disconnect proceeds without a goodbye.
     */
    private void sendGoodbyeCommandToLabmate()
    {
                                                                            //has bluetooth
                                                                            //is connected to labmate
        // Not over BLE: there the write waits for the main looper, which the caller holds until
        // the link is closed, so the goodbye would not go out and would keep other writes waiting.
        if(mLabMateManager != null && mIsConnected && getConnectionType() != EnumConnectionType.eConnectedWithBle
                && !LabmatesHandler.getInstance().isWeatherStationRunning()) //is running weather station experiment
            mLabMateManager.SendCriticalCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_GOOD_BYE));
    }

    void addMessageToCallbackerThread(ThreadCallbackerMessage threadCallbackerMessage)
    {
        mLabMateManager.addMessageToCallbackerThread(threadCallbackerMessage);
    }

    /**
     * Accessory method for recycling a all the data samples buffers that returned to LabMate Manager, one by one.
     *
     * @param dataBuffer Buffers that returned from the LabMate Manager.
     */
    static void recycleDataPacketBuffers(ArrayList<float[]> dataBuffer)
    {
        CLabMateManager.recycleDataPacketBuffers(dataBuffer);
    }

    void onStatusArrived(CDeviceStatus status){
        mLabMateLogger.onStatusArrived(status);
    }

    /**
     * Setting the type to eConnectedWithNone also makes the USB receiver handle broadcasts again,
     * since it ignores them only while the type is BLE.
     */
    void resetStatus(){
        mLabMateLogger.resetStatus();
        mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithNone);
    }

    void initBeforeRunExperiment (EnumRunMode experimentType, boolean isPostExperimentTask, int intervalMilli,
                                  int channelsNumber, ArrayList<LabmatesHandler.ExperimentResultSingleData> singleDataSel)
    {
        mLabMateManager.initBeforeRunExperiment(experimentType, isPostExperimentTask, intervalMilli, channelsNumber, singleDataSel);
    }

    CDeviceHandShake getLatestLoggerHandshake() { return mLabMateLogger.getLatestLoggerHandshake(); }

    /**
     * When not connected the cached status is cleared and null returned, so a stale status never
     * outlives the connection.
     */
    CDeviceStatus getLatestLoggerStatus() {
        CDeviceStatus deviceStatus = null;
        if (getIsConncted())
        {
            deviceStatus = mLabMateLogger.getLatestLoggerStatus();
        }
        else
            mLabMateLogger.setLatestLoggerStatus(null);
        return deviceStatus;
    }

    void clearLastDeviceHandshake()
    {
        mLabMateLogger.clearLastDeviceHandshake();
    }

    /**
     * Returns the index of the first device with the logger vendor id and either the normal or the
     * DFU product id. Example: a list of an unrelated device then a DFU-mode logger gives 1; no
     * match gives DEVICE_NOT_FOUND_ON_LIST.
     */
    int usbDeviceIndexOnList(List<UsbDevice> usbDeviceList){
        for (UsbDevice usbDevice : usbDeviceList) {
            String listDevices = String.format("%s - %d\n", usbDevice.getDeviceName(), usbDevice.getProductId());
        }
        for (UsbDevice usbDevice : usbDeviceList) {
            int productId = usbDevice.getProductId();
            if (usbDevice.getVendorId() == INTERNAL_LOGGER_VID){
                if (productId == INTERNAL_LOGGER_PID | productId == INTERNAL_LOGGER_PID_IN_DFU){
                    return usbDeviceList.indexOf(usbDevice);
                }
            }
        }
        return DEVICE_NOT_FOUND_ON_LIST;
    }

    EnumConnectionType getConnectionType()
    {
        return mLabMateManager.getConnectionType();
    }

    EnumUSBConnectionType getUsbConnectionType()
    {
        return mLabMateManager.getUSBConnectionType();
    }

    boolean isWaitingUsbPermission() { return mIsWaitingUsbPermission; }

    String getBTDeviceName()
    {
        return mLabMateManager.getBluetoothDeviceName();
    }

    /**
     * onBleSendBytesCompleted() calls to this method when sending bytes to
     *  a connected device via the BLE network has completed.
     * @param isSendOK - Boolean value true if the send request went OK
     */
    @Override
    public void onBleSendBytesCompleted(boolean isSendOK)
    {
        // Acts only on a failed send while BleSupportManager reports it is connecting: the global
        // reset flag is set, disconnection logic runs and the logger reset is started.
        if (!isSendOK && mBleSupportManager != null && mBleSupportManager.isConnecting2BleDevice())
        {
            LabmatesHandler.gLoggerWasReseted = true;
            mBleSupportManager.disconnectionLogic();
            LabmatesHandler.getInstance().performBleLoggerReset();
        }
    }

    /**
     * onBleDeviceConnected() calls to this method when connection with a
     *  BLE network device was established.
     * @param bleDevice - String value that is the name of the BLE device Advertiser
     */
    @Override
    public void onBleDeviceConnected(String bleDevice)
    {
        // The type is set to BLE before startCom so the manager starts on the BLE transport; it
        // also makes the USB receiver ignore broadcasts from then on.
        mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithBle);
        EnumCommFailedReason commFailedReason =  mLabMateManager.startCom();
        if (commFailedReason == EnumCommFailedReason.COMM_OK) {
            Log.d("_RECONNECT_", "[LabmateConnectionManager] --- onBleDeviceConnected  --- CONNECTED !!! ");
            mIsConnected = true;
        }

        // Both notifications go out even when startCom failed, in which case mIsConnected stays
        // false.
        LabmatesHandler.getInstance().onLoggerConnectionFinished();
        LabmatesHandler.getInstance().onBleDeviceConnected(bleDevice);
    }

    /**
     * onBleDeviceFailedToConnect() calls to this method when connection tries to connect with
     *  a BLE network device have failed
     */
    @Override
    public void onBleDeviceFailedToConnect(int retries2Try)
    {
        LabmatesHandler.getInstance().onBleDeviceFailedToConnect(retries2Try);
        // Also sets the connection type to eConnectedWithNone, so USB broadcasts are handled
        // again.
        resetStatus();
    }


    /**
     * onBleDeviceDisconnected() calls to this method when connection with
     *  a BLE network device was lost. This can occur if the peer device
     *  stopped advertising.
     */
    @Override
    public void onBleDeviceDisconnected() {
        Log.d("_RECONNECT_", "[LabmateConnectionManager] --- onBleDeviceDisconnected ");
        // Only the flag is cleared; cached status and connection type are left for LabmatesHandler
        // to deal with.
        mIsConnected = false;
        if (LabmatesHandler.getInstance() != null)
            LabmatesHandler.getInstance().onBleDeviceDisconnected();
    }

    /**
     * onBleReceivedBytes() calls to this method when data has arrived
     *  over the BLE network from a connected device
     * @param bytesReceived - An array of bytes that was received over BLE network
     */
    @Override
    public void onBleReceivedBytes(byte[] bytesReceived) {
    }

    /**
     * onBleDevicesDiscovered() calls to this method when devices discovered over the BLE network
     * @param deviceNameList - An list of devices names that Advertise over BLE network
     */
    @Override
    public void onBleDevicesDiscovered(ArrayList<String> deviceNameList) {
        // Three branches: when connected the list is forwarded and an in-range broadcast is sent;
        // while BleSupportManager reports it is connecting the list is only forwarded; otherwise
        // the broadcast is sent and, if the previous device is absent, an automatic USB fallback
        // may run once.
        if (mIsConnected){
            if (LabmatesHandler.getInstance() != null)
                LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNameList, false);
            sendBroadcastDeviceIsInRange(deviceNameList);
            return;
        }

        if (mBleSupportManager.isConnecting2BleDevice())
        {
            Log.d("_RECOINNECT_","In retry connection, do nothing ..............................");
            LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNameList, false);
        }
        else {
            sendBroadcastDeviceIsInRange(deviceNameList);
            // Example: scan ["A","B"] with previous device "C" counts as not in range and takes
            // the fallback branch; previous device "A" just forwards the list.
            if (!isPrevDeviceInRange(deviceNameList) || sContext == null){
                if (mConnectToLabmateAutomatically) {
                    // Cleared before the attempt so the fallback runs at most once per setting of
                    // the flag.
                    mConnectToLabmateAutomatically = false;
                    if (LabmatesHandler.isEinsteinTablet()) {
                        // An existing connection or a pending permission request counts as
                        // finished, so no second USB request is issued.
                        if (!mIsConnected && !mIsWaitingUsbPermission) {
                            if (!connectToUsbLogger(sContext, true)) {
                                LabmatesHandler.getInstance().onLoggerConnectionFailed();
                            } else {
                                LabmatesHandler.getInstance().onLoggerConnectionFinished();
                            }
                        } else {
                            LabmatesHandler.getInstance().onLoggerConnectionFinished();
                        }
                    } else
                        LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNameList, false);
                } else
                    LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNameList, false);
            }else{
                LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNameList, false);
            }
        }
    }

    /**
     * Returns false for a null or empty list and when no previous device name is stored; the match
     * is an exact, case-sensitive equals.
     */
    private boolean isPrevDeviceInRange(ArrayList<String> deviceNameList){
        if (deviceNameList == null){
            return false;
        }
        if (deviceNameList.isEmpty()){
            return false;
        }
        String lastBleName = LabmatesHandler.getPrevBleConnectedDeviceName();
        if (lastBleName == null){
            return false;
        }
        for (String name: deviceNameList){
            if (name.equals(lastBleName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Sends InRangeDevice with the full scan list and the previous device name, or
     * NotInRangeDevice with only the previous name, which may be null. The intents have no target
     * package.
     */
    private void sendBroadcastDeviceIsInRange(ArrayList<String> deviceNameList) {
        if (isPrevDeviceInRange(deviceNameList) && sContext != null) {
            String[] namesList = deviceNameList.toArray (new String[0]);
            String deviceName = LabmatesHandler.getPrevBleConnectedDeviceName();
            Intent intent = new Intent();
            intent.setAction("com.example.broadcast.InRangeDevice");
            intent.putExtra("deviceList", namesList);
            intent.putExtra("deviceName", deviceName);
            sContext.sendBroadcast(intent);
        } else {
            String deviceName = LabmatesHandler.getPrevBleConnectedDeviceName();
            Intent intent = new Intent();
            intent.setAction("com.example.broadcast.NotInRangeDevice");
            intent.putExtra("deviceName", deviceName);
            sContext.sendBroadcast(intent);
        }
    }

    /**
     * Any exception from releasing the BLE manager is swallowed so the caller's cleanup continues.
     */
    public void releaseInstance(){
        try {
            unRegsiterUsbReceiver();
            if (mBleSupportManager != null)
                mBleSupportManager.releaseInstance();
        }catch (Exception ignored){}
    }

    protected BleSupportManager getBleSupportManager ()
    {
        return mBleSupportManager;
    }

    /**
     * The static BLE connection is closed first, then LabmatesHandler runs its disconnect.
     */
    protected void closeOtherBluetoothAndBleConnections ()
    {
        BleSupportManager.closeCurrentBleConnection();
        LabmatesHandler.getInstance().disconnectLabMate();
    }

    /**
     * Only unregisters the USB receiver, so it stops handling permission, attach and detach
     * broadcasts.
     */
    public void prepareToExternalLM() {
        unRegsiterUsbReceiver();
    }
    /**
     * Finds a logger in DFU mode and marks it as waiting for USB permission.
     */
    public void findDfuDeviceAndBurn(Context context){
        // Picks the first DFU-mode device, sets the DFU flag, marks a permission wait and stores 0
        // as the last connection type. Each of the three getLabmateUSBInDfuMode calls re-reads the
        // system device list.
        UsbDevice device = null;
        mIsConnected = false;
        Log.d("__RELEASE__", "Try connectToUsbLogger()");
        if (getLabmateUSBInDfuMode() == null){
            return;
        }
        if (getLabmateUSBInDfuMode().isEmpty()) {
            return;
        }
        device = getLabmateUSBInDfuMode().get(0);
        if (device == null) {
            return;
        }
        // Comes out true here, because getLabmateUSBInDfuMode only returns devices carrying the
        // DFU product id.
        setDeviceOnDfuMode(device.getProductId() == INTERNAL_LOGGER_PID_IN_DFU);
        mIsWaitingUsbPermission = true;
        LabmatesHandler.storeLastConnectedType(0);
    }
}
