package com.talvatra.lab_mate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Answer to the USB permission request that CDeviceDetectionManager makes for the logger: when the
 * user allows it, the logger is opened and the communication with it starts.
 */
class BroadCastReciver_UsbDeviceOpenPermission extends BroadcastReceiver {

    private final CLabMateManager mLabMateManager;

    BroadCastReciver_UsbDeviceOpenPermission(CLabMateManager labMateManager) {
        mLabMateManager = labMateManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.android.example.USB_PERMISSION".equals(intent.getAction())) {
            return;
        }
        CDeviceDetectionManager.sIsWaitingUsbPermission = false;
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        CDeviceDetectionManager detectionManager = mLabMateManager.mDevDetectMngr;
        if (usbDevice == null || detectionManager == null
                || !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            return;
        }
        if (detectionManager.setLabMateDevice(usbDevice)
                && mLabMateManager.USB_useConnectedDevice(detectionManager.getUsbDeviceConnection(), detectionManager.getUsbInterface())) {
            mLabMateManager.startCom();
        }
    }
}
