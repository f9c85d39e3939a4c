package com.talvatra.lab_mate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * The tablet's own battery, read from the sticky ACTION_BATTERY_CHANGED broadcast. It gates the
 * logger firmware update: when the update waits for the charger, startMonitoringBattery watches
 * the battery and asks the owner's handler to reconnect (message 1001) once the tablet charges or
 * its level is back at the low-warning level, so the update is tried again.
 */
class CBattaryStatus {

    private static final int MSG_RECONNECT = 1001;
    private static final int DEFAULT_LOW_BATTERY_WARNING_LEVEL = 15;

    private static CBattaryStatus sInstance;

    private final Context mContext;
    private final Handler mHandler;
    private BroadcastReceiver mMonitorReceiver;

    private CBattaryStatus(Context context, Handler handler) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mHandler = handler;
    }

    static synchronized void Init(Context context, Handler handler) {
        release();
        sInstance = new CBattaryStatus(context, handler);
    }

    static synchronized void release() {
        if (sInstance != null) {
            sInstance.stopMonitoringBattery();
            sInstance = null;
        }
    }

    static synchronized CBattaryStatus getInstance() {
        return sInstance;
    }

    private Intent getBatteryIntent() {
        return mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Battery level in percent, or 0 when the system has not reported one.
     */
    float getBatteryLevel() {
        return levelOf(getBatteryIntent());
    }

    boolean isCharging() {
        return isCharging(getBatteryIntent());
    }

    /**
     * The system's low-battery warning level in percent.
     */
    int getLowBatteryWarningLevel() {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_lowBatteryWarningLevel", "integer", "android");
        if (id != 0) {
            try {
                return system.getInteger(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return DEFAULT_LOW_BATTERY_WARNING_LEVEL;
    }

    synchronized void startMonitoringBattery() {
        if (mMonitorReceiver != null) {
            return;
        }
        mMonitorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isCharging(intent) || levelOf(intent) >= getLowBatteryWarningLevel()) {
                    stopMonitoringBattery();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_RECONNECT);
                    }
                }
            }
        };
        mContext.registerReceiver(mMonitorReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    private synchronized void stopMonitoringBattery() {
        if (mMonitorReceiver != null) {
            try {
                mContext.unregisterReceiver(mMonitorReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            mMonitorReceiver = null;
        }
    }

    private static float levelOf(Intent batteryIntent) {
        if (batteryIntent == null) {
            return 0;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return 0;
        }
        return level * 100f / scale;
    }

    private static boolean isCharging(Intent batteryIntent) {
        if (batteryIntent == null) {
            return false;
        }
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
