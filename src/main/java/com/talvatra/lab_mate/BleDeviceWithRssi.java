package com.talvatra.lab_mate;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the BLE scan with the signal strength of its latest sighting.
 */
class BleDeviceWithRssi {
    final BluetoothDevice device;
    int rssi;

    BleDeviceWithRssi(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
