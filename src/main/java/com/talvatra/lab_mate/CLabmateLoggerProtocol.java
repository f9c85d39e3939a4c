/*
 * Relays logger protocol events to two optional listeners: a connection-setup listener and an
 * events listener, choosing for each event which one hears it. On a handshake it stores the
 * device, parses its firmware version and the target versions into int fields, and then takes one
 * of three paths: start a boot or firmware update, jump from boot to the application, or pass the
 * handshake on and start the status timer. Updates are carried out by sending commands through the
 * manager or by posting MSG_* codes to the registered Handler. The last handshake, the latest
 * status and jumpedBecauseFirmwareUpdate are shared between handshake handling and the
 * firmware-update callbacks.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so one object can serve the logger link and the
 * internal-sensor source. Internal-sensor data and experiment end are routed into the same paths
 * as logger events.
 */
class CLabmateLoggerProtocol implements LabMateLoggerProtocol,I_InternalSensorsInterface {

    private static final String TAG = CLabmateLoggerProtocol.class.getName();

    private ConnectionInitLogic m_loggerConnectionListener;
    private LabMateLoggerProtocol m_loggerEventsListener;
    private CDeviceHandShake m_lastDeviceHandshake;
    private CDeviceStatus m_latestLoggerStatus=null;
    private Handler mHandler;
    /**
     * Static, so it is shared by every instance; while false, no handshake enters an update path,
     * whatever its versions.
     */
    static boolean firmwareUpdateAllowed=false;

    private CLabMateManager mLabmateManager;

    /**
     * Both counters are reset to zero at the start of each run in onRunStarted.
     */
    int packetCounter=0;
    int dataCounter=0;

    /**
     * Set from each handshake by setVersionIntValues: the Fw pair is the logger's version, the
     * StandAlone pair the normal target and the Testing pair the target used while testing the
     * update process.
     */
    int majorFwVersion     ;
    int minorFwVersion     ;
    int majorStandAloneVersion     ;
    int minorStandAloneVersion     ;
    int majorTestingVersion        ;
    int minorTestingVersion        ;

    /**
     * Codes posted to mHandler; the update methods put 1 in arg1 when the logger was in
     * boot-loader mode and 0 otherwise.
     */
    static final int MSG_LABMATE_OPEN_FAILED_ON_RECIVER = 1000;
    static final int MSG_START_LOGGER_DETECTION = 1001;
    static final int MSG_RECONNECT = 1002;
    static final int MSG_CONNECTION_ATTEMPT_FINISHED = 1003;
    static final int MSG_NEED_TO_FLASH_AUTO_DFU_FW = 1004;
    static final int MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO = 1005;
    static final int MSG_NEED_TO_FLASH_FW = 1006;
    static final int MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO = 1007;
    static final int MSG_SEND_STATUS_ALIVE_CMD = 1008;
    static final int MSG_RESEND_CMD = 1009;
    static final int MSG_ENTER_TO_DFU_RECEIVED = 1010;

    static final int MSG_SEND_BATTERY_STATUS = 1011;



    CDeviceHandShake getLatestLoggerHandshake()
    {
        return m_lastDeviceHandshake;
    }

    CDeviceStatus getLatestLoggerStatus()
    {
        return m_latestLoggerStatus;
    }

    /**
     * With the handshake cleared, the next handshake cannot count as a second boot-loader
     * handshake in onHandShakeArrived.
     */
    void clearLastDeviceHandshake()
    {
        m_lastDeviceHandshake = null;
    }

    /**
     * A null handler leaves mHandler unset, so sendEmptyMsgDelayed drops messages until
     * registerLoggerHandler is called.
     */
    CLabmateLoggerProtocol(Handler handler){
        if(handler != null)
        {
            registerLoggerHandler(handler);
        }
    }

    /**
     * Splits each dotted version on '.' and keeps only the first two parts as major and minor, so
     * "2.13" and "2.13.5" both give 2 and 13. A version with no dot throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private void setVersionIntValues(CDeviceHandShake handshake)
    {
        String swVersion = handshake.getFirmWareVersion();
        String standAloneAvailableFwUpdateVersion = CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION;
        String standAloneAvailableFwUpdateWhenTestingVersion = CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING;

        String[] swVersionSplited = swVersion.split("\\.");
        String[] standAloneAvailableFwUpdateVersionSplited = standAloneAvailableFwUpdateVersion.split("\\.");
        String[] TestingAvailableFwUpdateVersionSplited = standAloneAvailableFwUpdateWhenTestingVersion.split("\\.");

        majorFwVersion = Integer.parseInt(swVersionSplited[0]);
        minorFwVersion = Integer.parseInt(swVersionSplited[1]);

        majorStandAloneVersion = Integer.parseInt(standAloneAvailableFwUpdateVersionSplited[0]);
        minorStandAloneVersion = Integer.parseInt(standAloneAvailableFwUpdateVersionSplited[1]);

        majorTestingVersion = Integer.parseInt(TestingAvailableFwUpdateVersionSplited[0]);
        minorTestingVersion = Integer.parseInt(TestingAvailableFwUpdateVersionSplited[1]);
    }

    void setLoggerConnectionListener(ConnectionInitLogic connListener)
    {
        m_loggerConnectionListener = connListener;
    }
    void setLoggerEventsListener(LabMateLoggerProtocol loggerEventsListener)
    {
        m_loggerEventsListener = loggerEventsListener;
    }
    void registerLoggerHandler(Handler handler)
    {
        mHandler = handler;
    }
    void unregisterLoggerHandler()
    {
        mHandler = null;
    }

    /**
     * The delay is in milliseconds, and a delay of zero or less posts the message at once. With no
     * handler registered, the message is dropped silently.
     */
    void sendEmptyMsgDelayed(int what, int timeDelay)
    {
        if(mHandler==null)
            return;
     if(timeDelay<=0)
        mHandler.sendEmptyMessage(what);
     else
        mHandler.sendEmptyMessageDelayed(what,timeDelay);
    }

    void setLabmateManager(CLabMateManager labmateManager)
    {
        mLabmateManager = labmateManager;
    }
    @Override
    public void onComFailed(EnumCommFailedReason reason) {
        if(m_loggerConnectionListener!=null) {
            if(reason!= EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT)
                m_loggerConnectionListener.onComFailed(reason);
            else if (m_loggerEventsListener!=null)
                m_loggerEventsListener.onComFailed(reason);
        }
        else if (m_loggerEventsListener!=null) {
            m_loggerEventsListener.onComFailed(reason);
        }
    }

    @Override
    public void onExperimentTransferEnded() {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onExperimentTransferEnded();
    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> dataPackets, int num_of_samples) {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onDataPacketArrived(dataPackets,num_of_samples);

        LabmatesHandler.recycleDataPacketBuffers(dataPackets);


    }

    @Override
    public void onDownloadEnded() {
        if (m_loggerEventsListener!=null) {
            LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
            m_loggerEventsListener.onDownloadEnded();
        }
    }

    @Override
    public void onDownloadHeaderArrived(ExperimentDownloadHeader downloadHeader) {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onDownloadHeaderArrived(downloadHeader);
    }

    @Override
    public void onGoodByeSent() {
        if (m_loggerEventsListener!=null)
        m_loggerEventsListener.onGoodByeSent();
    }

    /**
     * Posts MSG_START_LOGGER_DETECTION after 2500 ms; without a handler nothing happens.
     */
    private void restartLoggerDetection() {

        sendEmptyMsgDelayed(MSG_START_LOGGER_DETECTION, 2500);
    }
    @Override
    public void onHandShakeArrived(CDeviceHandShake shake) {
        boolean twoTimesHandshakeInBootLoader = false;
        if(m_lastDeviceHandshake!=null)
        {
            if(m_lastDeviceHandshake.isInBootLoaderMode() && shake.isInBootLoaderMode())
                twoTimesHandshakeInBootLoader = true;
        }
        // Stored before the listeners hear of it, so they read this logger's versions
        m_lastDeviceHandshake = shake;
        // Must run before isNeedToUpdateBootOrFw and the update methods, which read the int
        // version fields it sets.
        setVersionIntValues(shake);
        if (firmwareUpdateAllowed && isNeedToUpdateBootOrFw(shake)) {
            float currentBatteryLevel = CBattaryStatus.getInstance().getBatteryLevel();
            // The condition reduces to charging or level at or above the warning level. For
            // example, with the charger off, level 15 and a warning level of 20, no update starts:
            // battery monitoring begins and the connection listener is asked for a charger. If
            // that listener is null, nothing at all happens.
            if(CBattaryStatus.getInstance().isCharging() || (!CBattaryStatus.getInstance().isCharging() && (currentBatteryLevel >= CBattaryStatus.getInstance().getLowBatteryWarningLevel()))) {
                if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
                    updateBootAndFw_whileTesting(shake, twoTimesHandshakeInBootLoader);
                } else {
                    updateBootAndFw(shake, twoTimesHandshakeInBootLoader);
                }
            }
            else if (m_loggerConnectionListener != null) {
                CBattaryStatus.getInstance().startMonitoringBattery();
                m_loggerConnectionListener.onPlugDeviceChargerForFwUpdateRequested();
            }
        } else {
                // A logger left in the boot loader with no update to do never reaches the
                // listeners. With boot version 1.27 or higher the jump command is sent first, so
                // "1.26" only restarts detection. Either way detection restarts after 2500 ms.
                if(shake.isInBootLoaderMode()){
                    //if initial firmware update is applied - need to jump from boot to firmware
                    double bootVersionNum = Utils.ParseDoubleLocale(shake.getBootVersion());
                    if (bootVersionNum >= 1.27)
                        mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_JUMP_FROM_BOOT_TO_APP));
                    restartLoggerDetection();
                }else {
                    // everything is fine
                    if (m_loggerEventsListener != null)
                       m_loggerEventsListener.onHandShakeArrived(shake);
                    //need to run timer for disconnection detection
                    LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
                }

        }


            // Runs after every branch above. A logger that reports running while connected over
            // internal USB is marked as running-in-handshake, and onRunStarted clears that mark.
            if (m_lastDeviceHandshake.isRunning() && (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb && LabmatesHandler.getInstance().getUSBConnectionType() == EnumUSBConnectionType.en_usbInternalType)){
                LabmatesHandler.getInstance().setIsRunningInHandshake(true);
        }
    }

    @Override
    public void onRunEnded() {
        // The running flag is cleared before the listener hears of the end, and the status timer
        // is restarted afterwards. Internal-sensor experiment ends also arrive here.
        LabmatesHandler.setIsExperimentRunning(false);
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onRunEnded();
        LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
    }

    @Override
    public void onOfflineRunSent() {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onOfflineRunSent();

    }

    @Override
    public void onOfflineRunEnded() {
        LabmatesHandler.setIsExperimentRunning(false);
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onOfflineRunEnded();

    }

    @Override
    public void onRunStarted() {
      packetCounter=0;
      dataCounter=0;
        // In snapshot mode the listener is not told a run started. Opcode 1 and the
        // running-in-handshake reset apply in both branches.
        if(LabmatesHandler.getInstance().getExperimentMode() != EnumRunMode.en_snapshot) {     //snapshot is not computer based...
            if (m_loggerEventsListener != null)
                m_loggerEventsListener.onRunStarted();
            LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
        }
        else
            LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
        LabmatesHandler.getInstance().setIsRunningInHandshake(false);

    }

    @Override
    public void onSetSensorRangeArrived() {
        // While retryOnSetRangeResult is set, a range ack is used up by resending the run command,
        // and the listener does not hear of it.
        if (LabmatesHandler.getInstance().retryOnSetRangeResult)
            LabmatesHandler.getInstance().sendRunCmd(null, false, false);
        else if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onSetSensorRangeArrived();
    }

    @Override
    public void onShuttingDown() {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onShuttingDown();
    }

    @Override
    public void onStatusArrived(CDeviceStatus deviceStatus) {
        // Stored before any listener runs, and both listeners are told, unlike most events here.
        // Every status, including a null one, posts MSG_RESEND_CMD 100 ms later.
        m_latestLoggerStatus = deviceStatus;
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.onStatusArrived(deviceStatus);
        }
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onStatusArrived(deviceStatus);
        sendEmptyMsgDelayed(MSG_RESEND_CMD,100); // option to resend cmd


    }

    @Override
    public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> connected_sensors) {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.onInternalSensorsInitialized(connected_sensors);
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.onInternalSensorsInitialized(connected_sensors);
    }

    @Override
    public void onStopAck() {
        // The opcode is reset before either listener is told of the stop.
        LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.onStopAck();
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.onStopAck();

    }

    @Override
    public void onSetCalibrationAck() {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.onSetCalibrationAck();
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.onSetCalibrationAck();

    }

    @Override
    public void OnFirmwareUpdateStarted(int maxStages) {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.OnFirmwareUpdateStarted(maxStages);
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.OnFirmwareUpdateStarted(maxStages);
    }

    @Override
    public void OnFirmwareUpdateProgress(int progress) {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.OnFirmwareUpdateProgress(progress);
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.OnFirmwareUpdateProgress(progress);
    }

    @Override
    public void OnFirmwareUpdateFinished(boolean success) {
        // The boot version must equal 1.31 exactly. On success with that version, no listener is
        // told yet: the flag is set and the jump command sent, and onJumpFromBootToAppAck reports
        // the finish later. Any other case, such as boot "1.30" or a failure, tells both listeners
        // at once.
        if (m_lastDeviceHandshake!=null && Utils.ParseDoubleLocale(m_lastDeviceHandshake.getBootVersion()).doubleValue() == 1.31 && success)        {
            jumpedBecauseFirmwareUpdate = true;
            mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_JUMP_FROM_BOOT_TO_APP));
        }
        else {
            jumpedBecauseFirmwareUpdate = false;
            if (m_loggerConnectionListener != null) {
                m_loggerConnectionListener.OnFirmwareUpdateFinished(success);
            }
            if (m_loggerEventsListener != null)
                m_loggerEventsListener.OnFirmwareUpdateFinished(success);
        }
    }

    @Override
    public void OnFirmwareUpdateError(boolean error) {
        // With boot version 1.31 and an error, the jump to the application is still sent, and the
        // error is reported at once.
        if (m_lastDeviceHandshake!=null && Utils.ParseDoubleLocale(m_lastDeviceHandshake.getBootVersion()).doubleValue() == 1.31 && error) {
            // Clearing the flag means the coming jump ack reaches the events listener as a plain
            // onJumpFromBootToAppAck, not as a finished update.
            jumpedBecauseFirmwareUpdate = false;
            mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_JUMP_FROM_BOOT_TO_APP));
            if (m_loggerConnectionListener != null) {
                m_loggerConnectionListener.OnFirmwareUpdateError(error);
            } else if (m_loggerEventsListener != null)
                m_loggerEventsListener.OnFirmwareUpdateError(error);
        }
        else {
            // The same routing as the 1.31 branch, but no jump command is sent.
            jumpedBecauseFirmwareUpdate = false;
            if (m_loggerConnectionListener != null) {
                m_loggerConnectionListener.OnFirmwareUpdateError(error);
            } else if (m_loggerEventsListener != null)
                m_loggerEventsListener.OnFirmwareUpdateError(error);

        }
    }

    @Override
    public void OnBootUpdateStarted(int loops) {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.OnBootUpdateStarted(loops);
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.OnBootUpdateStarted(loops);
    }

    @Override
    public void OnBootUpdateProgress(int progress) {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.OnBootUpdateProgress(progress);
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.OnBootUpdateProgress(progress);
    }

    @Override
    public void OnBootUpdateFinished(boolean success) {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.OnBootUpdateFinished(success);
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.OnBootUpdateFinished(success);
        // Detection restarts 2500 ms after the boot update result is reported, whether or not it
        // succeeded.
        restartLoggerDetection();
    }

    @Override
    public void onEnterDfuModeAcked() {
        // Both listeners are told, and then the handler gets MSG_ENTER_TO_DFU_RECEIVED at once,
        // with no delay.
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.onEnterDfuModeAcked();
        }
        if(m_loggerEventsListener!=null) {
            m_loggerEventsListener.onEnterDfuModeAcked();
        }
        if (mHandler != null) {
            Message m = new Message();
            m.what = MSG_ENTER_TO_DFU_RECEIVED;
            mHandler.sendMessage(m);
        }
    }

    /**
     * True only from a successful update on boot 1.31 until the jump ack that follows it.
     */
    private boolean jumpedBecauseFirmwareUpdate = false;
    @Override
    public void onJumpFromBootToAppAck() {
        // When the jump came from a finished update, the ack turns into
        // OnFirmwareUpdateFinished(true), sent to the connection listener or, failing that, to the
        // events listener. The events listener then does not get onJumpFromBootToAppAck.
        if(jumpedBecauseFirmwareUpdate == true)
        {
            jumpedBecauseFirmwareUpdate = false;
            if (m_loggerConnectionListener!=null) {
                m_loggerConnectionListener.OnFirmwareUpdateFinished(true);
            }
            else if (m_loggerEventsListener!=null)
                m_loggerEventsListener.OnFirmwareUpdateFinished(true);
        }else {
            if (m_loggerEventsListener != null) {
                m_loggerEventsListener.onJumpFromBootToAppAck();
            }
        }
    }

    @Override
    public void onTimingPacketArrived(CTimingInfo timingInfo){
        if (m_loggerEventsListener!=null){
            m_loggerEventsListener.onTimingPacketArrived(timingInfo);
        }
    }

    @Override
    public void onTimingRunAcked(){
        if (m_loggerEventsListener!=null){
            m_loggerEventsListener.onTimingRunAcked();
        }
    }

    /**
     * DFU connections reach the listeners through this method, since this class's own
     * onDfuModeConnected does nothing.
     */
    void notifyDeviceInDfuMode(UsbDeviceConnection uc)
    {
        if(m_loggerConnectionListener!=null) {
            m_loggerConnectionListener.onDfuModeConnected(uc);
        }
        else if(m_loggerEventsListener!=null)
            m_loggerEventsListener.onDfuModeConnected(uc);
    }

    /**
     * Unlike onStatusArrived, this replaces the stored status without telling listeners or posting
     * a resend.
     */
    void setLatestLoggerStatus(CDeviceStatus loggerStatus)
    {
        m_latestLoggerStatus = loggerStatus;
    }

    /**
     * The checks are ordered. A logger not connected in stand-alone mode, or an external USB one,
     * never updates, even when forced. A forced update, or a boot-loader handshake that asks for
     * firmware, comes next. Only then are major and minor compared with the testing or stand-alone
     * target. For example, logger 2.9 against target 2.13 gives 2 == 2 and 9 < 13, so true; 3.0
     * against 2.13 gives false.
     */
    private boolean isNeedToUpdateBootOrFw(CDeviceHandShake handshake)
    {
        if(!LabmatesHandler.getInstance().isStandAloneConnected())
            return false;

        if(mLabmateManager.isExternlUsbLabmate())
        {
            return false;
        }

        if(LabmatesHandler.sForceDeviceUpdate)
            return true;

        if(handshake.isInBootLoaderMode() && handshake.isUpdateFirmwareRequired())
            return true;

        if(LabmatesHandler.m_IsTestingUpdateBootAndFwProcess){
            if((majorFwVersion < majorTestingVersion)||(majorFwVersion == majorTestingVersion && minorFwVersion < minorTestingVersion))
                return true;
        }
        else {
            if ((majorFwVersion < majorStandAloneVersion) || (majorFwVersion == majorStandAloneVersion && minorFwVersion < minorStandAloneVersion))
                return true;
        }
        return false;
    }

    /**
     * The return value is not used by onHandShakeArrived. The tablet-type flags and boot version
     * pick one of three branches, and each ends in an enter-DFU command, a flash message to the
     * handler, or a detection restart.
     */
    private boolean updateBootAndFw(CDeviceHandShake handshake, boolean twoTimesHanshakeInBootLoader)
    {
        boolean inBootLoaderMode = handshake.isInBootLoaderMode();
        double bootVersionNum = Utils.ParseDoubleLocale(handshake.getBootVersion());
        float firmwareVersionNum = Utils.ParseFloatLocale(handshake.getFirmWareVersion());
        boolean UpgradeEinstein1 =false;

        boolean UpgradeEinsteinTL3 = false;

        if( LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1 )
        {
            UpgradeEinstein1 =true;
        }

        if( LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro )
        {
            UpgradeEinsteinTL3 =true;
        }

        // In boot mode the version picks the action: above 1.27 sends enter-DFU, below 1.27
        // restarts detection, and exactly 1.27 posts MSG_NEED_TO_FLASH_AUTO_DFU_FW. After two
        // boot-loader handshakes in a row, arg1 is always 1, since the new handshake is in boot
        // mode.
        if (UpgradeEinstein1 && (bootVersionNum <= 1.31)){
            if (twoTimesHanshakeInBootLoader){
                Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO, inBootLoaderMode?1:0, 0);
                mHandler.sendMessage(m);
            }
            else if (inBootLoaderMode){
                if (bootVersionNum > 1.27) {
                    mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
                }
                else if (bootVersionNum < 1.27){
                    restartLoggerDetection();
                }
                else {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                }
            }
            else {
                // Both parts must pass, so firmware 2.13 sends enter-DFU, while 3.0 fails the
                // minor test (0 < 13) and posts the auto-DFU flash message.
                if ((majorFwVersion >= 2) && (minorFwVersion >= 13)){
                    mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
                }
                else {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                }
            }
        }
        else if ((UpgradeEinsteinTL3 || UpgradeEinstein1) && (LabmatesHandler.sForceDeviceUpdate  || bootVersionNum != CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION )) {
            LabmatesHandler.sForceDeviceUpdate = false;
            mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
        }
        else
        {
            // The boot version is at the target here, or the tablet type is unflagged. In boot
            // mode a firmware flash is always posted. In application mode a flash is posted only
            // for firmware older than the stand-alone target, returning false otherwise.
            if(inBootLoaderMode) {
                if (handshake.isUpdateFirmwareRequired() || twoTimesHanshakeInBootLoader) {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                }
                else
                {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                    return true;
                }
            }
            else {
                if ((majorFwVersion < majorStandAloneVersion) || (majorFwVersion == majorStandAloneVersion && minorFwVersion < minorStandAloneVersion)) {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    protected void resetStatus() {

        // Passes null through the normal status path, so the stored status becomes null, both
        // listeners receive null and a resend is posted.
        onStatusArrived(null);
    }

    /**
     * Runs like updateBootAndFw but with no tablet-type check and the _WHEN_TESTING targets. In
     * boot mode below 1.27 it posts MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO, and from 1.27 up to 1.31
     * it posts MSG_NEED_TO_FLASH_FW.
     */
    private boolean updateBootAndFw_whileTesting(CDeviceHandShake handshake, boolean twoTimesHanshakeInBootLoader)
    {
        boolean inBootLoaderMode = handshake.isInBootLoaderMode();
        double bootVersionNum = Utils.ParseDoubleLocale(handshake.getBootVersion());
        float firmwareVersionNum = Utils.ParseFloatLocale(handshake.getFirmWareVersion());


        if (bootVersionNum <= 1.31){
            if (twoTimesHanshakeInBootLoader){
                Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO, inBootLoaderMode?1:0, 0);
                mHandler.sendMessage(m);
            }
            else if (inBootLoaderMode){
                if (bootVersionNum < 1.27) {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                }
                else {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                }
            }
            else {
                if ((majorFwVersion >= 2) && (minorFwVersion >= 13)){
                    mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
                }
                else {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                }
            }
        }
        else if (LabmatesHandler.sForceDeviceUpdate || bootVersionNum != CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION_WHEN_TESTING ) {
            LabmatesHandler.sForceDeviceUpdate = false;
            mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
        }
        else
        {
            if(inBootLoaderMode) {
                if (handshake.isUpdateFirmwareRequired() || twoTimesHanshakeInBootLoader) {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                }
                else
                {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                    return true;
                }
            }
            else {
                // The comparison uses the testing target, so a logger already at the testing
                // version returns false and nothing is posted.
                if ((majorFwVersion < majorTestingVersion) || (majorFwVersion == majorTestingVersion && minorFwVersion < minorTestingVersion)) {
                    Message m = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
                    mHandler.sendMessage(m);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSensorDataReady(EnumSensors sensor, int dataCount, EnumSensorResult errorCode) {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onSensorDataReady(sensor, dataCount, errorCode);
    }

    @Override
    public void debugNotificationSignal(Object object) {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.debugNotificationSignal(object);
    }

    @Override
    public void onCalibrationProgressUpdate(float progressValue) {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onCalibrationProgressUpdate(progressValue);

    }

    @Override
    public void onBatteryStatusArrived(DeviceBattery deviceBattery) {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onBatteryStatusArrived(deviceBattery);

    }

    @Override
    public void onInternalSensorsDataPacketArrived(ArrayList<float[]> dataPackets, int num_of_samples) {
        // Internal-sensor packets take the logger data path, so their buffers are recycled in the
        // same way.
        onDataPacketArrived(dataPackets,num_of_samples);
    }

    @Override
    public void onInternalSensorsExperimentEnded() {
        // An internal-sensor experiment end clears the running flag and restarts the status timer,
        // just like a logger run end.
        onRunEnded();
    }

    @Override
    public void onMateButtonPressed() {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onMateButtonPressed();
    }

    @Override
    public void onMateButtonReleased() {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onMateButtonReleased();
    }

    @Override
    public void onTestLoggerIIEnded(TestLoggerIIResult testLoggerIIResult) {
        if (m_loggerEventsListener!=null)
            m_loggerEventsListener.onTestLoggerIIEnded(testLoggerIIResult);
    }

    /**
     * The notice is ignored here; notifyDeviceInDfuMode is what passes DFU connections to the
     * listeners.
     */
    @Override
    public void onDfuModeConnected(UsbDeviceConnection uc) {
    }

}
