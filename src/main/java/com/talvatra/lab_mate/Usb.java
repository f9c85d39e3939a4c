/*
 * Manages the USB link to a logger device on Android. A broadcast receiver reacts to permission
 * answers, attaches and detaches, filtering on a fixed vendor ID and two product IDs (normal and
 * DFU). Connecting opens the device, reads its version from the raw descriptor and claims an
 * interface with at least two endpoints, then tells the listener whether this worked. mUsbManager
 * must be set before the receiver, requestPermission, getUsbDevice or setDevice run. The open
 * connection and claimed interface are then shared by release, isConnected and controlTransfer.
 */
package com.talvatra.lab_mate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

class Usb {

    public static final int INTERNAL_LOGGER_VID = 0x0483;
    public static final int INTERNAL_LOGGER_PID = 0x5740;
    public static final int INTERNAL_LOGGER_PID_IN_DFU = 0xdf11;

    public static final String ACTION_USB_PERMISSION = "com.talvatra.lab_mate_2.Usb.USB_PERMISSION";
    /**
     * Read and cleared by the detach handler when the normal-mode device disappears, so its
     * follow-up step runs at most once each time the flag is raised.
     */
    public boolean mFromEnterDfuMode = false;

    private static final String TAG = Usb.class.getName();

    private UsbDeviceConnection mConnection;
    private int mDeviceVersion;
    private UsbInterface mInterface;
    private Context mContext;
    private OnUsbChangeListener mOnUsbChangeListener;
    public UsbManager mUsbManager;


    public Usb(Context context) {
        mContext = context;
    }

    public void setOnUsbChangeListener( OnUsbChangeListener onUsbChangeListener)
    {
        mOnUsbChangeListener = onUsbChangeListener;
    }

    /**
     * Wraps setDevice and reports the outcome to the listener, if one is set: onUsbConnected on
     * success, otherwise onUsbSetDeviceFailed with the same device.
     */
    public void handleConnectoToDevice(UsbDevice usbDevice) {

        if( setDevice( usbDevice)) {
            if( null != mOnUsbChangeListener) {
                mOnUsbChangeListener.onUsbConnected();
            }
        }
        else
        {
            if( null != mOnUsbChangeListener) {
                mOnUsbChangeListener.onUsbSetDeviceFailed(usbDevice );
            }

        }
    }

    public BroadcastReceiver getUsbReceiver() {
        return mUsbReceiver;
    }

    // Receive the permission
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (ACTION_USB_PERMISSION.equals(action)) {
                // These synchronized blocks lock the receiver object, not the Usb instance that
                // controlTransfer locks, so the two do not exclude each other.
                synchronized (this) {
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // A denied grant or a missing device extra ends here with no callback. A
                    // DFU-mode device (logger VID with the DFU PID) is connected once the manager
                    // confirms the permission; otherwise permission is asked for again. Any other
                    // device goes back through requestPermission, which acts only if the device is
                    // still in the device list.
                    if (permissionGranted && null != usbDevice) {

                        if( (usbDevice.getProductId() == INTERNAL_LOGGER_PID_IN_DFU) && (usbDevice.getVendorId() == INTERNAL_LOGGER_VID)) { // device is in DFU mode

                            if (mUsbManager.hasPermission(usbDevice)) {
                                handleConnectoToDevice(usbDevice);
                            } else {
                                requestPermission(mContext, usbDevice.getVendorId(), usbDevice.getProductId());
                            }
                        }
                        else
                        {
                            requestPermission(mContext, usbDevice.getVendorId(), usbDevice.getProductId());
                        }
                    }
                }
            }


            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                synchronized (this) {
                    if( null != usbDevice) {
                        // Only a DFU-mode device is acted on when attached; this branch ignores a
                        // normal-mode logger and any other device.
                        if((usbDevice.getProductId() == INTERNAL_LOGGER_PID_IN_DFU) && (usbDevice.getVendorId() == INTERNAL_LOGGER_VID)){ // device is in DFU mode

                            if (!mUsbManager.hasPermission(usbDevice)) {
                                requestPermission(mContext, usbDevice.getVendorId(), usbDevice.getProductId());
                            } else {
                                handleConnectoToDevice(usbDevice);
                            }
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                synchronized (this) {
                    if( null != usbDevice) {
                        // When the normal-mode logger detaches while mFromEnterDfuMode is set,
                        // GPIOManager.setGpio1(1) is called with the receiver's context and the
                        // flag is cleared.
                        if((usbDevice.getProductId() == INTERNAL_LOGGER_PID) && (usbDevice.getVendorId() == INTERNAL_LOGGER_VID)){

                            if( mFromEnterDfuMode)
                            {
                                GPIOManager.getInstance(context).setGpio1(1);
                                mFromEnterDfuMode = false;
                            }
                        } else if(usbDevice.getProductId() == INTERNAL_LOGGER_PID_IN_DFU){ // device is in DFU mode


                        }
                    }
                }
            }
        }
    };

    public void setUsbManager(UsbManager usbManager) {
        mUsbManager = usbManager;
    }

    //Request permission to the usbdevice
    public void requestPermission(Context context, int deviceVendorId, int deviceProductId) {

        // The intent is limited to this app's package. The PendingIntent is mutable so the system
        // can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it answers, and that answer
        // reaches mUsbReceiver as ACTION_USB_PERMISSION.
        Intent requestPermissionIntent = new Intent(ACTION_USB_PERMISSION);
        requestPermissionIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, requestPermissionIntent, PendingIntent.FLAG_MUTABLE);

        // If no attached device matches the ID pair, no request is made and nothing is reported.
        UsbDevice usbDevice = getUsbDevice(deviceVendorId, deviceProductId);
        if (null != usbDevice) {
            mUsbManager.requestPermission(usbDevice, pendingIntent);
        }
    }

    //Finds the usbdevice specified by the vendor id and the product id.
    UsbDevice getUsbDevice(int vid, int pid) {
        // Returns the first attached device whose vendor and product IDs both match. HashMap order
        // is not fixed, so with two identical devices either one may be returned.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                return device;
            }
        }
        return null;
    }

    //Releases the usbdevice
    public boolean release() {
        // Returns false when nothing is open. Otherwise it releases the interface last tried by
        // claimInterface, closes the connection and nulls it, so isConnected turns false.
        boolean info = false;
        if (null != mConnection) {

            info = mConnection.releaseInterface( mInterface);
            mConnection.close();
            mConnection = null;
        }
        return info;
    }

    //Sets the specified usbdevice to the usbmanager.
    public boolean setDevice(UsbDevice device) {
        if (device == null)
            return false;

        boolean info = false;
        try {
            mConnection = mUsbManager.openDevice( device);
            if (mConnection != null) {

                // Bytes 12 and 13 of the standard USB device descriptor hold bcdDevice,
                // little-endian: 0x00 at 12 and 0x02 at 13 give 0x0200.
                byte[] rawDesc = mConnection.getRawDescriptors();
                mDeviceVersion = ((rawDesc[13] & 0xFF) << 8);
                mDeviceVersion |= (rawDesc[12] & 0xFF);

                // Interfaces 0, 1 and 2 are tried in turn, and the first that can be claimed with
                // at least two endpoints wins. A DFU-mode device that offers none is still
                // accepted as connected. Any exception on the way turns the result into false.
                info = claimInterface(device, 0);

                if( !info) {
                    info = claimInterface(device, 1);
                }

                if( !info) {
                    info = claimInterface(device, 2);
                }

                if( !info)
                {
                    if( device.getProductId() == INTERNAL_LOGGER_PID_IN_DFU)
                    {
                        info = true;
                    }
                }
            }
        } catch (Exception e) {
            info = false;
        }
        return info;
    }

    //Claim interface for the usbdevice
    boolean claimInterface(UsbDevice device, int interface_index) {
        // mInterface is overwritten on every attempt, so after a failed call it holds the last
        // interface tried, and release will later use that one. The claim is forced, which asks
        // Android to detach any kernel driver. An interface with fewer than two endpoints counts
        // as a failure.
        mInterface = device.getInterface(interface_index);
        if (mInterface != null && mConnection.claimInterface(mInterface, true)) {
            int num = mInterface.getEndpointCount();
            if (num >= 2) {
                return true;
            }
        }
        return false;
    }

    //Checks if the usbconnection is established or not
    public boolean isConnected() {
        return (mConnection != null);
    }

    //Gives the information about the uconnected usbdevice
    public String getDeviceInfo(UsbDevice device) {
        // The Device Ver line shows mDeviceVersion from the last setDevice call, not a value read
        // from the device passed in here.
        if (device == null)
            return "No device found.";

        StringBuilder info = new StringBuilder();
        info.append("Model: " + device.getDeviceName() + "\n");
        info.append("ID: " + device.getDeviceId() + " (0x" + Integer.toHexString(device.getDeviceId()) + ")" + "\n");
        info.append("Class: " + device.getDeviceClass() + "\n");
        info.append("Subclass: " + device.getDeviceSubclass() + "\n");
        info.append("Protocol: " + device.getDeviceProtocol() + "\n");
        info.append("Vendor ID " + device.getVendorId() + " (0x" + Integer.toHexString(device.getVendorId()) + ")" + "\n");
        info.append("Product ID: " + device.getProductId() + " (0x" + Integer.toHexString(device.getProductId()) + ")" + "\n");
        info.append("Device Ver: 0x" + Integer.toHexString(mDeviceVersion) + "\n");
        info.append("Interface count: " + device.getInterfaceCount() + "\n");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            info.append("Interface: " + iface.toString() + "\n");
            info.append("Endpoint Count: " + iface.getEndpointCount() + "\n");
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint endpt = iface.getEndpoint(j);
                info.append("Endpoint: " + endpt.toString() + "\n");
            }
        }
        return info.toString();
    }

    public int getDeviceVersion() {
        return mDeviceVersion;
    }

    public int controlTransfer(int requestType, int request,
                               int value, int index, byte[] buffer, int length, int timeout) {
        int info = 0;
        // Serialised on this Usb object. mConnection must be open from a successful setDevice. The
        // result is Android's count of bytes transferred, or a negative number on failure.
        synchronized (this) {

            info = mConnection.controlTransfer(requestType, request, value, index,
                    buffer, length, timeout);
        }
        return info;
    }

    public interface OnUsbChangeListener{
        void onUsbConnected();
        void onUsbSetDeviceFailed( UsbDevice usbDevice);
    }
}
