/*
 * Wires a StandInLogger into Robolectric's USB manager as a USB serial device and feeds the app's
 * reads from the bytes the logger sends. attach registers the device and makes this instance the
 * one current() returns. link gives the logger a sink that queues each sent array, and
 * readFromLogger hands those arrays out in order. When the logger reports a DFU mode change,
 * switchDevice swaps the registered device on the main looper and broadcasts detach and attach.
 * detach removes the device and shuts the logger down.
 */
package com.talvatra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plugs the stand-in logger into the tablet's USB port under Robolectric: a device with the
 * logger's vendor and product ids is added to the USB manager, and the logger's bytes wait in a
 * queue for the app's IN transfers. When the logger switches to its DFU bootloader the device
 * is detached and a DFU device (product 0xDF11) attached, and back again after the update.
 * Use with @Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class}).
 */
public final class StandInUsb {

    public static final int VENDOR_ID = 0x0483;
    public static final int PRODUCT_ID = 0x5740;
    public static final int PRODUCT_ID_DFU = 0xDF11;

    /**
     * The instance last attached and not yet detached. volatile makes a write by attach or detach
     * visible to any thread that calls current().
     */
    private static volatile StandInUsb sCurrent;

    private final BlockingQueue<byte[]> mToApp = new LinkedBlockingQueue<>();
    /**
     * The array being read and the position within it persist between reads, so an app buffer
     * smaller than one queued array receives it over several reads.
     */
    private byte[] mPending;
    private int mPendingPos;
    private StandInLogger mLogger;
    private Context mContext;
    private String mProductName;
    private UsbDevice mDevice;

    static StandInUsb current() {
        return sCurrent;
    }

    /** The link the logger sends through; pass it to the StandInLogger constructor. */
    public StandInLogger.Link link() {
        return bytes -> mToApp.add(bytes);
    }

    /** Plugs the logger in; the product name tells the app its kind ("LabmateIIN" for an external logger). */
    public UsbDevice attach(Context context, StandInLogger logger, String productName) {
        mContext = context;
        mLogger = logger;
        mProductName = productName;
        sCurrent = this;
        // The listener may be called on another thread. Posting moves the device swap onto the
        // main looper, where it runs only when that looper processes its queue.
        logger.setDfuModeListener(inDfu -> new Handler(Looper.getMainLooper()).post(() -> switchDevice(inDfu)));
        mDevice = buildDevice(PRODUCT_ID, productName);
        // The false argument leaves USB permission for this device ungranted in the shadow
        // manager. No attach broadcast is sent here.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(mDevice, false);
        return mDevice;
    }

    public void detach() {
        if (mDevice != null) {
            shadowOf((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
        }
        // Clears the static only when no later attach has replaced this instance.
        if (sCurrent == this) {
            sCurrent = null;
        }
        mLogger.shutdown();
    }

    public UsbDevice device() {
        return mDevice;
    }

    StandInLogger logger() {
        return mLogger;
    }

    String serialNumber() {
        return "STANDIN";
    }

    /**
     * Returns bytes from at most one queued array per call and never joins two: with a 100-byte
     * array and a length of 64, it returns 64 and then 36. It returns 0 when nothing arrives
     * within the timeout or the thread is interrupted.
     */
    int readFromLogger(byte[] buffer, int offset, int length, int timeoutMillis) {
        try {
            if (mPending == null) {
                mPending = mToApp.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                mPendingPos = 0;
                if (mPending == null) {
                    return 0;
                }
            }
            int n = Math.min(length, mPending.length - mPendingPos);
            System.arraycopy(mPending, mPendingPos, buffer, offset, n);
            mPendingPos += n;
            if (mPendingPos == mPending.length) {
                mPending = null;
            }
            return n;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    private void switchDevice(boolean inDfu) {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        UsbDevice old = mDevice;
        // The old device is removed before its detach broadcast, so a receiver no longer finds it
        // among the attached devices.
        shadowOf(usbManager).removeUsbDevice(old);
        mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, old));
        // Bytes queued before the switch are discarded, so the new device does not deliver output
        // from the previous mode.
        mToApp.clear();
        mPending = null;
        // The DFU device has its own product id and name, and switching back restores the name
        // given to attach.
        mDevice = buildDevice(inDfu ? PRODUCT_ID_DFU : PRODUCT_ID, inDfu ? "STM32 BOOTLOADER" : mProductName);
        shadowOf(usbManager).addOrUpdateUsbDevice(mDevice, false);
        mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
    }

    private static UsbDevice buildDevice(int productId, String productName) {
        // One communications interface with an interrupt IN endpoint, and one data interface with
        // bulk OUT 0x01 and bulk IN 0x81 of 64 bytes each. The high bit of an endpoint address
        // marks the IN direction.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        // The device path depends on the product id, so the DFU device is registered under a
        // different name from the normal one.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + (productId == PRODUCT_ID ? "002" : "003"), VENDOR_ID, productId,
                UsbConstants.USB_CLASS_COMM, 0, 0, "STMicroelectronics", productName, "2.00", new UsbConfiguration[]{configuration}, "STANDIN",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Matches the value serialNumber() returns.
                        return "STANDIN";
                    }
                });
    }
}
