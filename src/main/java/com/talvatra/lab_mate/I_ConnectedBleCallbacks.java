/*
 * Callbacks a BLE link reports: connect, disconnect, failure reason code, send completion,
 * received bytes, discovered device addresses.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

interface I_ConnectedBleCallbacks
{
    void onBleDeviceDisconnected();
    void onBleDeviceConnected(String macAddress);
    void onBleSendBytesCompleted(boolean success);
    void onBleReceivedBytes(byte[] arrivedBytes);
    void onBleDeviceFailedToConnect(int reasonUniqueNumber);
    void onBleDevicesDiscovered(ArrayList<String> devicesMacAddress);
}
