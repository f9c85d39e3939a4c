/*
 * Gives an empty body to each of a set of connection event callbacks, so a subclass overrides only
 * the events it needs. Every method here does nothing, and none of them stores its arguments.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * Helper class that allows to provide minimal implementation of the event listener interface
 */
public abstract class MinimalConnectionEvents implements I_ConnectionEvents {

    /**
     * The firmware and bootloader upgrade notifications below are ignored by default, so a
     * subclass that shows upgrade progress must override each of them.
     */
    public void ConnectionEvents_firmwareUpgradeStarted(int pageLen){}

    public void ConnectionEvents_firmwareUpgradeProgress(int packetLoaded){}

    public void ConnectionEvents_firmwareUpgradeEnded(boolean success){}

    public void ConnectionEvents_firmwareUpgradeError(boolean wrongChecksum){}
    public void ConnectionEvents_bootloaderUpgradeProgress(int packetCount) {}
    public void ConnectionEvents_bootloaderUpgradeStarted(int packetCount) {}
    public void ConnectionEvents_bootloaderUpgradeEnded(boolean result) { }



    public void ConnectionEvents_plugChargerForFwUpdate(){}


    /**
     * The USB connection passed in is neither kept nor closed here; to use the DFU-mode
     * connection, a subclass must override this method.
     */
    public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection usbDeviceConnectionInDfuMode){}

    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus status){}


    /**
     * Both initialization outcomes are dropped by default, so a subclass that overrides neither
     * one never learns whether the connection started.
     */
    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {}

    /**
     * The BLE connect, disconnect, failure and discovery callbacks are also no-ops by default.
     */
    @Override
    public void onBleDeviceDisconnected(String address) {}

    @Override
    public void onBleDeviceConnected(String partialAddress) {

    }

    @Override
    public void onBleDeviceFailedToConnect(int retryIndex) {}

    @Override
    public void onBluetoothDeviceConnectionFinished(String address, boolean deviceConnected) {}

    @Override
    public void onBleDevicesDiscovered(ArrayList<String> deviceAddresses, boolean isPeriodic) {

    }
}
