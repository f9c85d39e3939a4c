/*
 * Runs a bound foreground service that flashes a logger's bootloader over USB DFU and reports back
 * to one client through Messenger. The client first sends MSG_REGISTER_CLIENT, then
 * MSG_FLASH_WITH_DFU. initLabmateConnection wires fresh connection callbacks into the
 * LabmatesHandler singleton and starts a connection. When that succeeds, the logger is told to
 * enter DFU mode; once it acks, a reconnect is scheduled, and when the device reports DFU mode,
 * flashBootloader writes the image and the result goes back as MSG_DFU_UPDATE_FINISHED. The
 * handler callbacks and the inner listeners share comFailedCounter, isFlashingInProgress and
 * client.
 */
package com.talvatra.lab_mate;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;

public class DfuUpdate_LabMateUpdaterService extends Service implements StaticHandlerFactory.IStaticHandler
                                                                    ,DfuUpdate_Protocol.I_DfuProtocolEvents{
    /**
     * Retry cap compared with comFailedCounter, which starts at 0 and counts failed init attempts.
     * comFailedCounter is reset on each flash request and on each successful init.
     */
    private static final int MAX_COM_FAILED_ATTEMPTS = 3;
    private int comFailedCounter;

    /////////////////////////////
    // const
    private static final String TAG = "DFU SRV";
    /*
 * msg sent from dfu service to client
 */
    //acknowledge to client
    static final int MSG_REGISTER_CLIENT_ACK = 200;
    /**
     * Sent with the byte count of the latest transmission in arg1.
     */
    static final int MSG_DFU_TRANSMISSION_MADE = 102;
    /**
     * Sent with arg1 set to 1 on success and 0 on failure.
     */
    static final int MSG_DFU_UPDATE_FINISHED= 103;
    /**
     * msg sent from client to dfu service
     */
    static final int MSG_REGISTER_CLIENT = 100;
    /**
     * arg2 must hold an index into DfuUpdate_Enum_BootFlavours.values().
     */
    static final int MSG_FLASH_WITH_DFU = 101;
    /**
     * Stops the service and kills the whole process.
     */
    static final int MSG_DFU_TERMINATE_SERVICE = 104;
    /**
     * internal msg for dfu service
     */
    private static final int MSG_RECONNECT_TO_LOGGER = 300;
    ///////////////////////////
    // vars
    private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

    /**
     * Set by MSG_FLASH_WITH_DFU and cleared only in serviceMissonCompleted, so repeated flash
     * requests are ignored while one is running.
     */
    boolean isFlashingInProgress=false;

    /**
     * Returned from onBind, so clients post their messages into mHandler.
     */
    private final Messenger mMessenger = new Messenger(mHandler);
    /**
     * Null until MSG_REGISTER_CLIENT arrives; every reply goes to this messenger.
     */
    private Messenger client;

    @Override
    public void onCreate() {
        super.onCreate();
        //Make sure that we are currently visible to the user. This is a
        // regular service so if the system needs to kill it, it will
        // try to keep it running as important as the foreground activity.
        Notification note=new Notification(0, null, System.currentTimeMillis());
        note.flags|=Notification.FLAG_NO_CLEAR;
        startForeground(42, note);

        // create the logger handler instance used during the update
        LabmatesHandler.createInstance(this.getApplicationContext());
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_REGISTER_CLIENT:
                client = message.replyTo;
                send_register_ack();
                break;
            case MSG_FLASH_WITH_DFU:
                if (!isFlashingInProgress) {
                    isFlashingInProgress = true;
                    // Stored in a static field of the protocol, which is read later during
                    // flashing.
                    DfuUpdate_Protocol.bootFlavour=DfuUpdate_Enum_BootFlavours.values()[message.arg2];
                    // Each new flash request starts with a full retry budget.
                    comFailedCounter=0;
                    initLabmateConnection();
                }
                break;
            // Reached after a failed init and 2500 ms after the DFU ack. The re-created handler
            // has no listeners yet, so initLabmateConnection must run again to wire them up.
            case MSG_RECONNECT_TO_LOGGER:
                // release locally create instance, and re-create from scratch
                LabmatesHandler.release();
                LabmatesHandler.createInstance(this.getApplicationContext());
                initLabmateConnection();
                break;
            case MSG_DFU_TERMINATE_SERVICE:
                terminateService();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void send_register_ack() {
        Message msg = Message.obtain(null, MSG_REGISTER_CLIENT_ACK);
        try {
            // A RemoteException means the client is gone, so there is nobody to report to.
            client.send(msg);
        } catch (RemoteException e) {
        }
    }
    private void send_update_ended(int resultMsgNumber, boolean res) {
        Message msg = Message.obtain(null, resultMsgNumber,(res==true)?1:0, 0);
        try {
            client.send(msg);
        } catch (RemoteException e) {
        }
    }
    ///////////////////////////////////////////
    ///////////////////////////////////////////
    // Lab* comm logic
    ///////////////////////////////////////////
    ///////////////////////////////////////////
    private void initLabmateConnection() {
        // Each attempt builds new logic and listeners. They are attached before
        // initLabMateConnection starts the link, so its callbacks reach them.
        SimpleConnectionInitLogic connLogic = new SimpleConnectionInitLogic(new ConnectionEvents());
        // hook the connection provider to the logger connection init logic
        LabmatesHandler.getInstance().setReconnectionLogic(connLogic);
        LabmatesHandler.getInstance().registerEventsListener(connLogic.getLoggerConnectionEventsListener(),
                                                             new updateViaDfu_LoggerEventsHandler());
        LabmatesHandler.getInstance().setIsInUpdateService(true);
        LabmatesHandler.getInstance().initLabMateConnection(true);
    }

    private class ConnectionEvents extends MinimalConnectionEvents{
        @Override
        public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {
            // Worked example: failures at counter values 0, 1, 2 and 3 each increment the counter
            // and post a reconnect. The fifth failure sees 4 > 3 and reports failure, so there are
            // four retries.
            if (comFailedCounter>MAX_COM_FAILED_ATTEMPTS) {
                serviceMissonCompleted(false);
            } else {
                comFailedCounter++;
                mHandler.sendEmptyMessage(MSG_RECONNECT_TO_LOGGER);
            }
        }

        @Override
        public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus) {
            // After a good init, the logger is asked to enter DFU. Resetting the counter gives the
            // reconnect that follows the DFU ack its own retry budget.
            LabmatesHandler.getInstance().sendEnterDfuMode();
            comFailedCounter=0;
        }

        @Override
        public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection dfuConnection) {
            flashBootloader(dfuConnection);
        }

        /**
         * The Bluetooth, BLE and disconnect callbacks are ignored by this service.
         */
        @Override
        public void onBleDeviceConnected(String device) {
        }

        @Override
        public void onBleDeviceDisconnected(String device) {
        }

        @Override
        public void onBleDeviceFailedToConnect(int reason) {
        }

        @Override
        public void onBleDevicesDiscovered(ArrayList<String> devices, boolean isFinal) {
        }

        @Override
        public void onBluetoothDeviceConnectionFinished(String device, boolean isConnected) {
        }

        @Override
        public void onLoggerDisconnected(int reason) {
        }
    }
    /**
     * Success path: the device leaves DFU mode, handler messages are unblocked, and success is
     * reported.
     */
    private void exitDfuMode(UsbDeviceConnection dfuConnection) {
        DfuUpdate_Protocol.getInstance().exitDfuMode(dfuConnection);
        mHandler.setBlockAllMsgs(false);
        serviceMissonCompleted(true);
    }
    /**
     * Runs synchronously; other handler messages are blocked so reconnect or terminate requests
     * cannot interleave with flashing. The block is lifted once flashing ends.
     */
    private void flashBootloader(UsbDeviceConnection dfuConnection) {
        // block handler messages while flashing
        mHandler.setBlockAllMsgs(true);

        // A return of 0 means success and anything else means failure. This service is passed both
        // as the context and as the listener that receives onTransmissionEnded.
        int res = DfuUpdate_Protocol.getInstance().flashBootloader(this,
                dfuConnection,
                this);

        if (res != 0) {
            // upd fail
            mHandler.setBlockAllMsgs(false);
            serviceMissonCompleted(false);
        } else {
            exitDfuMode(dfuConnection);
        }
    }

    /**
     * Clears the in-progress flag so a new flash request is accepted, then drops the logger
     * handler and reports the result. The service keeps running until MSG_DFU_TERMINATE_SERVICE
     * arrives.
     */
    private void serviceMissonCompleted(boolean isFlashed) {
        isFlashingInProgress = false;
        LabmatesHandler.release();
        send_update_ended(MSG_DFU_UPDATE_FINISHED, isFlashed);
    }

    /**
     * Of the logger events, only the DFU acknowledgement triggers any action.
     */
    private class updateViaDfu_LoggerEventsHandler extends MinimalLabmateLoggerProtocolEvents {

        @Override
        public void onEnterDfuModeAcked() {
            // Once the logger acks, a fresh connection is attempted 2500 ms later through the
            // handler.
            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_TO_LOGGER, 2500);
        }

        @Override
        public void onBatteryStatusArrived(DeviceBattery dBattery) {

        }

        @Override
        public void onCalibrationProgressUpdate(float progress) {
        }

        @Override
        public void onOfflineRunEnded() {
        }

        @Override
        public void onOfflineRunSent() {
        }

    }
    /**
     * Releasing the protocol comes before killProcess, because no code after killProcess runs.
     * Static state such as bootFlavour is lost with the process.
     */
    private void terminateService() {
        stopForeground(true);
        stopSelf();
        DfuUpdate_Protocol.release();
        Process.killProcess(Process.myPid());
    }
    ////////////////////////////////////////////////////////////////////////////////
    //
    // protocol events dispatchers
    //
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onTransmissionEnded(int sentBytesNum) {
        // Called by the protocol during flashing; progress reports are dropped if no client has
        // registered.
        if (null==client) {
            // no client registered
            return;
        }
        Message msg = Message.obtain(null, MSG_DFU_TRANSMISSION_MADE, sentBytesNum, 0);
        try {
            client.send(msg);
        } catch (RemoteException e) {
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system won't recreate the service after killing it unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }
}
