/*
 * Events a device connection reports to its listener: the setup result, entry into DFU mode with
 * the USB connection, and the start, progress and end of bootloader and firmware upgrades. Starts
 * carry a part count and progress carries the bytes sent so far. It also covers a prompt to plug
 * in a charger, BLE discovery, connect and disconnect events, and logger disconnects by ID.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

public interface I_ConnectionEvents {

	void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason r);
	void ConnectionEvents_ConnectionInitOk(CDeviceStatus p);

	void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection connection);
	void ConnectionEvents_bootloaderUpgradeStarted(int amountOfParts);
	void ConnectionEvents_bootloaderUpgradeProgress(int bytesSentSoFar);
	void ConnectionEvents_bootloaderUpgradeEnded(boolean success);
	void ConnectionEvents_firmwareUpgradeStarted(int amountOfParts);
	void ConnectionEvents_firmwareUpgradeProgress(int bytesSentSoFar);
	void ConnectionEvents_firmwareUpgradeEnded(boolean success);
	void ConnectionEvents_firmwareUpgradeError(boolean sucess);
	void ConnectionEvents_plugChargerForFwUpdate();

	void onBluetoothDeviceConnectionFinished(String address, boolean bResult);
	void onBleDeviceDisconnected(String macAddress);
	void onBleDeviceConnected(String macAddress);
	void onBleDeviceFailedToConnect(int reason);
	void onBleDevicesDiscovered(ArrayList<String> devicesMacAddress, boolean IsScanFinished);
	void onLoggerDisconnected(int loggerId);

}
