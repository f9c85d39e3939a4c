/*
 * Gives empty bodies to most LabMateLoggerProtocol callbacks, so a listener subclass overrides
 * only the logger events it cares about. Four interface methods get no body here:
 * onOfflineRunSent, onOfflineRunEnded, onBatteryStatusArrived and onCalibrationProgressUpdate. Any
 * concrete subclass must therefore implement those four itself. Every method that does have a body
 * here does nothing and keeps none of its arguments.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

public abstract class MinimalLabmateLoggerProtocolEvents implements LabMateLoggerProtocol {

    /**
     * By default a communication failure is ignored, so a subclass that does not override this
     * gets no sign that the link was lost.
     */
    @Override
    public void onComFailed(EnumCommFailedReason failedReason) {}

    @Override
    public void onHandShakeArrived(CDeviceHandShake handShake) {}

    @Override
    public void onStatusArrived(CDeviceStatus status) {}

    @Override
    public void onShuttingDown() {}

    @Override
    public void onExperimentTransferEnded() {}

    @Override
    public void onDfuModeConnected(UsbDeviceConnection deviceConnection) {}

    @Override
    public void onGoodByeSent() {}

    @Override
    public void OnFirmwareUpdateStarted(int totalPackets) {}

    @Override
    public void OnFirmwareUpdateProgress(int packetLoaded) {}

    @Override
    public void OnFirmwareUpdateFinished(boolean success) {}

    @Override
    public void OnFirmwareUpdateError(boolean wrongChecksum) {}

    @Override
    public void debugNotificationSignal(Object data) {}

    @Override
    public void onRunStarted() {}

    @Override
    public void onRunEnded() {}

    /**
     * The second argument is the one the interface calls packetNumber; it is ignored here.
     */
    @Override
    public void onDataPacketArrived(ArrayList<float[]> dataBlocks, int valueIndex) {}

    @Override
    public void onTestLoggerIIEnded(TestLoggerIIResult rslt) {}

    @Override
    public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> internalSensors) {

    }

    @Override
    public void OnBootUpdateStarted(int packetCount) {

    }

    @Override
    public void OnBootUpdateProgress(int packetCount) {

    }

    @Override
    public void OnBootUpdateFinished(boolean result) {

    }

    @Override
    public void onTimingPacketArrived(CTimingInfo timingInfo) {

    }

    @Override
    public void onJumpFromBootToAppAck() {

    }

    @Override
    public void onSetSensorRangeArrived() {}

    @Override
    public void onEnterDfuModeAcked() {

    }

    @Override
    public void onSetCalibrationAck() {}

    @Override
    public void onMateButtonPressed() {}

    @Override
    public void onMateButtonReleased() {}

    @Override
    public void onStopAck() {}

    @Override
    public void onSensorDataReady(EnumSensors sensorId, int channel, EnumSensorResult result){}

    public void onPlugDeviceChargerForFwUpdateRequested(){}

    @Override
    public void onTimingRunAcked() {

    }

    @Override
    public void onDownloadHeaderArrived(ExperimentDownloadHeader hdr) {

    }

    @Override
    public void onDownloadEnded() {

    }


}
