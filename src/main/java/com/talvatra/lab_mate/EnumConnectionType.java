/*
 * Names the link states: none, Bluetooth, BLE, USB, and USB to external.
 */
package com.talvatra.lab_mate;

public enum EnumConnectionType {
	eConnectedWithNone,
	eConnectedWithBlueTooth,
	eConnectedWithBle,
	eConnectedWithUsb,
	eConnectedWithUsbToExternal;
}
