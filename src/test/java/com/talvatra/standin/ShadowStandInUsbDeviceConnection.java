package com.talvatra.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * USB connection to the stand-in logger attached with StandInUsb: OUT bulk transfers go to the
 * logger, IN bulk transfers wait (up to their timeout) for the logger's bytes, control transfers go
 * to its DFU bootloader.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbDeviceConnection {

    /**
     * Volatile so a transfer on another thread sees close.
     */
    private volatile boolean mClosed;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        mClosed = true;
    }

    @Implementation
    protected String getSerial() {
        StandInUsb usb = StandInUsb.current();
        return usb == null ? null : usb.serialNumber();
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        // device descriptor: USB 2.0, bcdDevice 2.00
        return new byte[]{18, 1, 0x00, 0x02, 0, 0, 0, 64, (byte) 0x83, 0x04, 0x40, 0x57, 0x00, 0x02, 1, 2, 3, 1};
    }

    /**
     * Same as the offset form with offset 0.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInUsb usb = StandInUsb.current();
        // Waits at most 50 ms before returning -1, e.g. a 1000 ms timeout sleeps 50 and a 10 ms
        // timeout sleeps 10, so reading loops do not spin.
        if (usb == null || mClosed) {
            sleepQuietly(Math.min(timeout, 50));
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Copies just the window from offset, so the logger gets length bytes even when buffer
            // is larger.
            byte[] out = new byte[length];
            System.arraycopy(buffer, offset, out, 0, length);
            usb.logger().receive(out, length);
            return length;
        }
        // IN transfers return whatever count readFromLogger gives.
        return usb.readFromLogger(buffer, offset, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        StandInUsb usb = StandInUsb.current();
        // Outside DFU mode, or when detached or closed, control transfers fail with -1.
        if (usb == null || mClosed || !usb.logger().isInDfuMode()) {
            return -1;
        }
        return usb.logger().getDfuBootloader().controlTransfer(requestType, request, value, index, buffer, length);
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
