package fourier.milabx.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fourier.milabx.data.DataManager;

/**
 * Receives the Bluetooth adapter's discovery and scan-mode broadcasts that the connection screen
 * registers it for, and posts BluetoothBroadcastReceiverNotification so the screen redraws its
 * device list.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action string is forwarded; the intent's extras are not passed on.
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(
                DataManager.Notifications.BluetoothBroadcastReceiverNotification.toString(),
                intent.getAction());
    }
}
