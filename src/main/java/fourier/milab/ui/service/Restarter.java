/*
 * Only the "restartservice" action starts the service, and any other intent is ignored.
 */
package fourier.milab.ui.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts MiLABXComService again when the app leaves while the logger connection has to stay up
 * (the "restartservice" broadcast sent by MiLABXHomeActivity and by the service itself).
 */
public class Restarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"restartservice".equals(intent.getAction())) {
            return;
        }
        Intent serviceIntent = new Intent(context, MiLABXComService.class);
        // From Android O on, a service started this way must call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
