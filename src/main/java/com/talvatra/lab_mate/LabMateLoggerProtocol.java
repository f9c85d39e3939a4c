package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * Callbacks a logger connection raises; implement MinimalLabmateLoggerProtocolEvents to override
 * only the events of interest.
 */
public interface LabMateLoggerProtocol {

    /**
     * called if communication could not be established with the logger
     */
    void onComFailed(EnumCommFailedReason reason);

    /**
     * called when device returns correct handshake
     *
     * @param handShake handshake message
     */
    void onHandShakeArrived(CDeviceHandShake handShake);

    /**
     * called when device status may have changed
     */
    void onStatusArrived(CDeviceStatus status);


    /**
     * communication with the logger is shutting down
     */
    void onShuttingDown();

    void onExperimentTransferEnded();

    void onOfflineRunSent();

    void onOfflineRunEnded();

    /**
     * the logger was found in boot mode, and will require fw upload to start.
     * @param deviceConnection : the usb connection to the logger.
     */
    void onDfuModeConnected(UsbDeviceConnection deviceConnection);

    void onGoodByeSent();

    void OnFirmwareUpdateStarted(int totalPackets);

    void OnFirmwareUpdateProgress(int packetLoaded);

    void OnFirmwareUpdateFinished(boolean success);

    void OnFirmwareUpdateError(boolean wrongChecksum);

    //used to debug communication issues
    void debugNotificationSignal(Object o);

    void onRunStarted();

    void onRunEnded();

    /**
     * Each float[] in dataBlocks is one block of samples; packetNumber identifies the packet they
     * came in.
     */
    void onDataPacketArrived(ArrayList<float[]> dataBlocks,int packetNumber);

    void onTestLoggerIIEnded(TestLoggerIIResult result);

    /**
     * Reports the sensors built into the logger once they are set up.
     */
    void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> sensors);

    /**
     * Boot-loader update events mirror the firmware update ones: started with a page count, then
     * progress, then the result.
     */
    void OnBootUpdateStarted(int pages);

    void OnBootUpdateProgress(int packet);

    void OnBootUpdateFinished(boolean b);

    /**
     * Delivers the timing data that follows a timing run acknowledged through onTimingRunAcked.
     */
    void onTimingPacketArrived(CTimingInfo timingInfo);

    void onBatteryStatusArrived(DeviceBattery bat);

    void onJumpFromBootToAppAck();

    void onSetSensorRangeArrived();

    void onEnterDfuModeAcked();

    void onSetCalibrationAck();

    void onMateButtonPressed();

    void onMateButtonReleased();

    void onStopAck();

    // callback of a sensor finishing its calibration.
    // Parameters are: sensor Id, channel, result
    void onSensorDataReady(EnumSensors sensorId, int channel, EnumSensorResult result);

    /**
     * @param progress progress in the range [0 - 1]
     */
    void onCalibrationProgressUpdate(float progress);


    void onTimingRunAcked();

    /**
     * Arrives before the experiment data of a download; onDownloadEnded closes the transfer.
     */
    void onDownloadHeaderArrived(ExperimentDownloadHeader hdr);

    void onDownloadEnded();
}
