/*
 * Finds the device and opens a link to it, either over a bonded Bluetooth device or over USB host
 * mode. Each link it opens is handed to the CSerialPort singleton. The USB path polls the device
 * list, then matches the device by product and vendor IDs. If permission is missing, it registers
 * a broadcast receiver and asks the user, and the rest of the USB open happens in that receiver.
 * Otherwise setLabMateDevice opens the device and claims its interface. The static logger mode
 * records the outcome and is shared by every instance.
 */
package com.talvatra.lab_mate;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

class CDeviceDetectionManager {
    private static final String TAG = CDeviceDetectionManager.class
            .getCanonicalName();

    private UsbManager mUsbManager;
    private final int LABMATE_PID = 0x5740; // 22336
    private final int LABMATE_VID = 0x0483; // 1155
    private BroadcastReceiver mUsbReceiver = null;
    /**
     * Raised when a permission request has been sent and the answer is still pending; cleared at
     * the start of each USB attempt.
     */
    static boolean sIsWaitingUsbPermission = false;
    private static EnumLoggerMode en_loggerMode;
    static String deviceName = "";

    UsbDeviceConnection getUsbDeviceConnection() {
        return CSerialPort.getInstance().getUsbDeviceConnection();
    }

    UsbInterface getUsbInterface() {
        return CSerialPort.getInstance().getUsbInterface();
    }

    CDeviceDetectionManager() {
        en_loggerMode = EnumLoggerMode.en_blackBoxLogger;
    }

    /**
     * Walks the bonded devices and considers only names that start with the identifier prefix. A
     * null deviceID accepts the first one whose socket opens; otherwise the name must match
     * deviceID ignoring case. Returns null when there is no adapter, no match, or any exception,
     * because exceptions are swallowed.
     */
    BluetoothSocket open_BT_Device(Context context, String deviceID) {
        BluetoothDevice device;
        try {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                for (BluetoothDevice device1 : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                    device = device1;
                    if (device.getName().startsWith(LabmatesHandler.REGULAR_BLUETOOTH_DEVICE_IDENTIFIER)) {
                        if (deviceID == null || device.getName().equalsIgnoreCase(deviceID)) {
                            if (CSerialPort.getInstance().openBlueToothSocket(context, device))
                                    return CSerialPort.getInstance()
                                            .getBluetoothSocket();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The outer loop tolerates up to three empty device lists, 300 ms apart. Once any device is
     * listed, the counter is reused for up to three connect attempts 1 s apart, and the USB
     * manager is fetched again before each retry. A pending permission request counts as success,
     * so callers must also check sIsWaitingUsbPermission.
     */
    EnumLoggerMode tryOpenAsUsbHost(Context context, CLabMateManager tmpLabMateManager) {
        int tryCount=0;

        sIsWaitingUsbPermission = false;

        en_loggerMode = EnumLoggerMode.en_noLoggerConnected;

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (mUsbManager == null) {
            return en_loggerMode;
        }

        HashMap<String, UsbDevice> deviceList;
        while (tryCount < 3) {
            deviceList = mUsbManager.getDeviceList();
            if (deviceList.size() == 0)
            {
                tryCount++;
                SystemClock.sleep(300);
            }
            else
            {
                tryCount =0;
                while (tryCount < 3) {

                    if(USB_connectToLabMate(context, tmpLabMateManager)) {

                        en_loggerMode = EnumLoggerMode.en_blackBoxLogger;
                        return en_loggerMode;
                    }
                    else
                    {
                        tryCount++;
                        SystemClock.sleep(1000);
                        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    }
                }

                return en_loggerMode;
            }
        }

        return en_loggerMode;
    }

    /**
     * Scans the list from last to first; the first device matching both IDs decides the result,
     * and any later match is never tried. Returns false when nothing matches.
     */
    private boolean USB_connectToLabMate(Context context, CLabMateManager tmpLabMateManager) {
        HashMap<String, UsbDevice> deviceList;
        deviceList = mUsbManager.getDeviceList();

        ArrayList<UsbDevice> persdevices = new ArrayList<UsbDevice>(deviceList.values());
        UsbDevice tmpLabMateDevice;

        for (int deviceIndex = persdevices.size() - 1; deviceIndex >= 0; deviceIndex--) {
            tmpLabMateDevice = persdevices.get(deviceIndex);
            if (tmpLabMateDevice.getProductId() == LABMATE_PID
                    && tmpLabMateDevice.getVendorId() == LABMATE_VID) {
                // The receiver is registered before the request so that the user's answer cannot
                // arrive unheard.
                if (!mUsbManager.hasPermission(tmpLabMateDevice)) {
                    sIsWaitingUsbPermission = true;
                    registerUsbDevicePermissionReciver(context,
                            tmpLabMateManager);
                    askPermissionForDevice(tmpLabMateDevice, context);
                    return true; // executing actions regarding USB Open are delegated to BroadCastReciver
                } else {
                    return setLabMateDevice(tmpLabMateDevice);
                }
            }
        }

        return false;
    }

    private void askPermissionForDevice(UsbDevice tmpLabMateDevice,
                                        Context context) {
        // The action must match the filter registered below. setPackage limits the broadcast to
        // this app, and FLAG_MUTABLE lets the system fill in the device and permission extras.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE);

        mUsbManager.requestPermission(tmpLabMateDevice, mPermissionIntent);
    }

    private void registerUsbDevicePermissionReciver(Context context,
                                                    CLabMateManager tmpLabMategr) {
        String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        // The receiver is built once and then reused, so it keeps the manager passed on the first
        // call and ignores later ones.
        if (mUsbReceiver == null) {
            mUsbReceiver = new BroadCastReciver_UsbDeviceOpenPermission(
                    tmpLabMategr);
        }

        // Unregistering first keeps the same receiver from being registered twice on the context.
        unRegsiterUsbReceiver(context);

        // Registers the receiver for the USB permission result;
        // its onReceive() is called when the user answers the permission request.
        context.registerReceiver(this.mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered; swallowing it
     * lets this be called at any time.
     */
    void unRegsiterUsbReceiver(Context context) {
        try {
            context.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Opens the device and takes interface index 1, storing it in the serial port before the
     * claim; true forces the kernel driver off that interface. Returns true only when the claim
     * succeeds. If the claim fails, the serial port keeps the interface but gets no connection,
     * and a null device returns false.
     */
    boolean setLabMateDevice(UsbDevice tmpLabMateDevice) {
        if (tmpLabMateDevice != null) {

            UsbDeviceConnection connection = mUsbManager
                    .openDevice(tmpLabMateDevice);


            if (connection != null) {
                UsbInterface usbInterface;
                usbInterface = tmpLabMateDevice.getInterface(1);

                CSerialPort.getInstance().setUsbInterface(usbInterface);

                Log.d("__UPGRADE__", "setLabMateDevice() - open SUCCESS ............... ...... !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                if (connection.claimInterface(CSerialPort.getInstance().getUsbInterface(), true)) {
                    CSerialPort.getInstance().setUsbDeviceConnection(connection);
                    deviceName="";
                    return true;
                }
            } else {
                // The device could not be opened, so the serial port gets no connection.
                CSerialPort.getInstance().setUsbDeviceConnection(null);
            }
        }

        return false;
    }
}
