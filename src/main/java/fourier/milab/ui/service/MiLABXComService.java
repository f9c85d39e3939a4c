/*
 * Runs as a foreground Android service that keeps the data-logger connection alive and feeds
 * incoming data packets to the weather station model while the app is in the background. onCreate
 * posts an ongoing notification (through a notification channel from API 26 on) and creates a
 * partial wake lock. Each onStartCommand registers this service for the logger events, connects if
 * needed, registers the screen/shutdown receiver once and acquires the lock. onDestroy undoes the
 * lock and receiver and, on a USB-connected tablet, unregisters and broadcasts a restart request
 * to Restarter.
 */
package fourier.milab.ui.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumRunMode;

import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.logger.LoggerEventHandler.LoggerEvent;
import fourier.milab.ui.logger.LoggerEventHandler.onComFailed_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onDataPacketArrived_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onHandShakeArrived_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onRunEnded_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onRunStarted_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onShuttingDown_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onStatusArrived_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onStopAck_Listener;
import fourier.milab.ui.weather.model.WeatherStationModel;

import java.util.ArrayList;

public class MiLABXComService extends Service implements
        onComFailed_Listener,
        onHandShakeArrived_Listener,
        onStatusArrived_Listener,
        onRunStarted_Listener,
        onRunEnded_Listener,
        onShuttingDown_Listener,
        onStopAck_Listener,
        onDataPacketArrived_Listener{

    PowerManager pm;
    /**
     * Created only in startMyOwnForeground, so below API 26 it stays null and the null checks in
     * onStartCommand and onDestroy skip all locking.
     */
    PowerManager.WakeLock wl;

    /**
     * Passed to both registerCommunicationListener and unregisterCommunicationListener; the
     * handshake and shutting-down events are not in it even though their callbacks are
     * implemented.
     */
    private LoggerEvent[] communicationEvents = {
            LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
            LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
            LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT,
            LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT
    };

    /**
     * Null until the first onStartCommand and reset after onDestroy unregisters it, so repeated
     * start commands register only one receiver.
     */
    ScreenLockBroadcastReceiver mBroadcastReceiver = null;

    public MiLABXComService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }


    @Override
    public void onComFailed(EnumCommFailedReason reason) {

    }

    @Override
    public void onHandShakeArrived(CDeviceHandShake devHandShake) {

    }

    @Override
    public void onRunEnded() {

    }

    @Override
    public void onRunStarted() {
    }

    @Override
    public void onShuttingDown() {

    }

    @Override
    public void onStatusArrived(CDeviceStatus devStatus) {

    }

    @Override
    public void onStopAck() {

    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> dataPckt, int numOfSamples) {
       // Drops the packet when the weather station is not running, unless the run mode is
       // snapshot: not running in snapshot mode passes, not running in any other mode returns
       // here.
       if(!WeatherStationModel.sharedInstance().isRunning() && (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot)) return;
        // Forwarded only on an Einstein tablet whose connection is not BLE; every other
        // combination ignores the packet.
        if(LoggerEventHandler.sharedInstance().isEinsteinTablet() && LoggerEventHandler.sharedInstance().getConnectionType() != EnumConnectionType.eConnectedWithBle) {
            WeatherStationModel.sharedInstance().onDataPacketArrived(dataPckt);
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // From API 26 a notification channel is required, so the channel-based path is used; below
        // 26 a bare notification is passed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startMyOwnForeground();
        }
        else{
            // Uses notification id 1, while the channel path uses id 2.
            startForeground(1, new Notification());
        }
    }

    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "fourier.milab.service";
        String channelName = "Background Service";
        // IMPORTANCE_NONE keeps the channel silent; the notification exists only to satisfy the
        // foreground-service requirement.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            // From API 29 the connected-device foreground type is passed along with the
            // notification.
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(2, notification);
        }

       pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
       // The lock is only created here; onStartCommand acquires it, so it is not held until the
       // service is started.
       wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MiLABEx");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The shared handler gets the application context, not the service, before it registers
        // listeners or connects.
        LoggerEventHandler.sharedInstance().setContext(getApplicationContext());
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        // Connecting only when not connected keeps repeated start commands from opening the
        // connection again.
        if (!LoggerEventHandler.sharedInstance().isConnected()) {
            LoggerEventHandler.sharedInstance().connect();
        }

        if(mBroadcastReceiver == null) {
            mBroadcastReceiver = new ScreenLockBroadcastReceiver();
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
            mIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
            registerReceiver(mBroadcastReceiver,mIntentFilter);
        }
          // The lock is acquired only when not already held, since onDestroy releases only once.
          if(wl != null && !wl.isHeld())
              wl.acquire();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and re-registers everything.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // WakeLock.release throws when the lock is not held, so the call is guarded and wl is
        // nulled to stop a second release.
        try {
            if(wl != null) {
                wl.release();
                wl = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // unregisterReceiver throws for a receiver that is not registered; the null check and
        // reset ensure it runs at most once per registration.
        if(mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // Only for an Einstein tablet on USB: the listener is removed and an explicit
        // "restartservice" broadcast is sent to Restarter.
        if(LoggerEventHandler.sharedInstance().isEinsteinTablet() && LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb) {
            LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("restartservice");
            broadcastIntent.setClass(this, Restarter.class);
            this.sendBroadcast(broadcastIntent);
        }
    }
}
