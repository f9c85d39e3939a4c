package fourier.milab.ui.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fourier.milab.ui.logger.LoggerEventHandler;

/**
 * Registered by MiLABXComService: brings the logger connection back when the user returns to the device, and
 * says goodbye to the logger when the device shuts down.
 */
public class ScreenLockBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // On shutdown the logger is disconnected so it is told before the process ends.
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            LoggerEventHandler.sharedInstance().disconnectFromLogger();
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            // Screen-on and unlock often arrive one after the other. The isConnected check keeps a
            // connected logger from being connected again.
            if (!LoggerEventHandler.sharedInstance().isConnected()) {
                LoggerEventHandler.sharedInstance().connect();
            }
        }
    }
}
