package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

/**
 This class responds to status request until a status was received and gives proper connection callbacks.
 It also supports basic FW upgrade handling
 This class can be used once for one status message, and then will stop listening.
 */

class SimpleConnectionInitLogic extends ConnectionInitLogic{

	/**
	 * Always true here, so stopListening runs after the first status or failure.
	 */
	private final boolean mSingleUse;

	/**
	 * Responds to status requests until one arrives and forwards connection and firmware events to
	 * the listener.
	 */
	public SimpleConnectionInitLogic(I_ConnectionEvents ConnectionEventsListener){
		super(ConnectionEventsListener);
		mSingleUse = true;
	}

	@Override
	public void onBatteryStatusArrived(DeviceBattery batteryStatus) { // Not relevant for this logic	
	}


	@Override
	public void onStatusArrived(final CDeviceStatus status) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		// A null listener means all events are disabled; the status is dropped and listening
		// continues.
		if (null == listener){ // all events are disabled
			return;
		}
		// Necessary in here to handle differently in case status is null
		if (null==status){
			// A null status is reported as an init failure with reason COMM_OK; listening is not
			// stopped, so a later status can still succeed.
			listener.ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason.COMM_OK);
		}
		else {
			listener.ConnectionEvents_ConnectionInitOk(status);
			if (mSingleUse){
				stopListening();
			}
		}
	}

	@Override
	public void onCalibrationProgressUpdate(float progress) {
		// Not relevant for this logic
	}


	@Override
	public void onOfflineRunEnded() {
		// Not relevant for this logic	
	}

	@Override
	public void onOfflineRunSent() {
		// Not relevant for this logic	
	}


	@Override
	public void onComFailed(EnumCommFailedReason reason) {
		// Data polling is disabled in this logic, so a data timeout is ignored and listening
		// continues.
		if (reason == EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT){	// data polling is disabled in this logic
			return;
		}
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		// Without a listener a failure neither reports nor stops listening.
		if (null != listener){
			listener.ConnectionEvents_ConnectionInitFailed( reason);
			if (mSingleUse){
				stopListening();
			}
		}

	}


	@Override
	public void onDfuModeConnected(UsbDeviceConnection pUsbDeviceConnection) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			// DFU and firmware events are forwarded without stopping listening, so the upgrade can
			// report progress to the end.
			listener.ConnectionEvents_DeviceOnDfuMode(pUsbDeviceConnection);
			// Note: single use mode not handled....
		}

	}



	@Override
	public void OnFirmwareUpdateStarted(int percentAtStart) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_firmwareUpgradeStarted(percentAtStart);
			// Note: single use mode not handled....
		}

	}



	@Override
	public void OnFirmwareUpdateProgress(int progressInPercent) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_firmwareUpgradeProgress(progressInPercent);
			// Note: single use mode not handled....
		}

	}


	@Override
	public void OnFirmwareUpdateFinished(boolean finishedOk) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_firmwareUpgradeEnded(finishedOk);
			// Note: single use mode not handled....
		}

	}



	@Override
	public void OnFirmwareUpdateError(boolean needToForceChargerAgain) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_firmwareUpgradeError(needToForceChargerAgain);
			// Note: single use mode not handled....
		}
	}


	@Override
	public void OnBootUpdateStarted(int percentAtStart) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_bootloaderUpgradeStarted(percentAtStart);
			// Note: single use mode not handled....
		}

	}



	@Override
	public void OnBootUpdateProgress(int progressInPercent) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_bootloaderUpgradeProgress(progressInPercent);
			// Note: single use mode not handled....
		}

	}


	@Override
	public void OnBootUpdateFinished(boolean finishedOk) {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_bootloaderUpgradeEnded(finishedOk);
			// Note: single use mode not handled....
		}
	}

	@Override
	public void onPlugDeviceChargerForFwUpdateRequested() {
		final I_ConnectionEvents listener = getLoggerConnectionEventsListener();
		if (null != listener){
			listener.ConnectionEvents_plugChargerForFwUpdate();
			// Note: single use mode not handled....
		}
	}

}
