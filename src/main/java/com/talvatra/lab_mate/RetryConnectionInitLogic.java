/*
 * Extends the simple init logic with retries: each communication failure posts a delayed reconnect
 * request to the shared Handler until a time or try limit is reached, and then reports the
 * failure. reset must be called with the start time before a connection attempt. Firmware-update
 * success and DFU-entry acknowledgements also schedule a BLE reconnect through the same Handler
 * message.
 */
package com.talvatra.lab_mate;

import android.os.Handler;
import android.os.Message;

/**
 * Initialization logic that will retry for a predefined amount of time and max # of tries before giving up
 */
public class RetryConnectionInitLogic extends SimpleConnectionInitLogic {

    private static final int MAX_RECONNECTION_TRIES = 5;

    private static final int DETECTION_TIMEOUT_MILLIS = 60000;
    private static final String TAG = RetryConnectionInitLogic.class.getCanonicalName();


    /**
     * Both fields are set only by reset. If reset is never called, the start time stays 0, the
     * elapsed time looks huge, and the first failure gives up at once.
     */
    private int currentReconnectionTry;
    private long connectionStartTimeMillis;
    private Handler msgHandler;


    RetryConnectionInitLogic(I_ConnectionEvents eventsListener, Handler msgHandler) {
        super(eventsListener);
        this.msgHandler = msgHandler;
    }

    void updateConnectionListener(I_ConnectionEvents connectionListener){
        setEventsListener(connectionListener);
    }

    @Override
    public void onStatusArrived(CDeviceStatus status) {
        super.onStatusArrived(status);
    }

    /**
     * A retry is sent while fewer than 60 seconds have passed and the counter is at most 5.
     * Starting from reset, failures at counts 0 to 5 each retry over USB, which makes six retries;
     * the seventh failure gives up and closes the Bluetooth and BLE connections.
     */
    @Override
    public void onComFailed(EnumCommFailedReason failedReason) {
        if ((System.currentTimeMillis() - this.connectionStartTimeMillis) > DETECTION_TIMEOUT_MILLIS ||
                currentReconnectionTry > MAX_RECONNECTION_TRIES) {
            giveUp(failedReason);
            LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false);
        }else {
            currentReconnectionTry++;
            sendReconnectMsg(true, false, 0);
        }
    }


    /**
     * On success the device is reached again over BLE only, after 2.5 seconds. A failed update
     * goes straight to the parent's failure report, skipping the retry counter.
     */
    @Override
    public void OnFirmwareUpdateFinished(boolean success) {
        super.OnFirmwareUpdateFinished(success);

        if (success) {
            sendReconnectMsg(false, true, 2500);
        } else {
            //we give up!
            super.onComFailed(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
        }

    }

    /**
     * The parent is not called here; instead a BLE reconnect is scheduled after 2.5 seconds.
     */
    @Override
    public void onEnterDfuModeAcked() {
        sendReconnectMsg(false, true, 2500);
    }


    void reset(long connectionStartTimeMillis) {
        this.currentReconnectionTry = 0;
        this.connectionStartTimeMillis = connectionStartTimeMillis;
    }

    /**
     * arg1 carries the USB flag and arg2 the BLE flag, each as 1 or 0, and the message is
     * delivered after delayTime milliseconds.
     */
    private void sendReconnectMsg(boolean isConnectUsb, boolean isConnectBle, long delayTime) {
        // 1002: reconnect request handled by the message handler
        Message msg = Message.obtain(msgHandler, 1002, isConnectUsb ? 1 : 0, isConnectBle ? 1 : 0);
        msgHandler.sendMessageDelayed(msg, delayTime);
    }

    /**
     * Reports the failure through the parent without touching the retry counter.
     */
    void giveUp(EnumCommFailedReason reason) {
        super.onComFailed(reason);
    }
}
