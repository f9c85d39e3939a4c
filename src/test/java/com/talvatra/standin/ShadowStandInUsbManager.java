package com.talvatra.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The system's answer to a USB permission request, as when the user taps "allow": the
 * permission is granted and the app's pending intent is sent with the device and the grant.
 */
@Implements(UsbManager.class)
public class ShadowStandInUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // The grant comes before the intent is sent, so a permission check in the receiver passes.
        grantPermission(device);
        Intent result = new Intent();
        result.putExtra(UsbManager.EXTRA_DEVICE, device);
        result.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            // Sent at once on the calling thread with no user step.
            pi.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent fails the test.
            throw new IllegalStateException(e);
        }
    }
}
