package com.talvatra.utils;

import android.content.Context;
import android.util.Log;

import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.LabmatesHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The shared helpers of the device layer (context, locale-safe number parsing, hex and CRC) plus
 * the log files. The log lines go to files in the app's files folder once a context is set with
 * init(Context); before that they go to logcat only.
 */
public class Utils extends com.talvatra.lab_mate.Utils {

    private static final String TAG = "LabMateLog";
    private static final String LOG_FILE_NAME = "labmate_log.txt";
    private static final String BLE_LOG_FILE_NAME = "labmate_ble_log.txt";

    public static void log2File(String message) {
        appendToLog(LOG_FILE_NAME, message);
    }

    public static void log2BleFile(String message) {
        appendToLog(BLE_LOG_FILE_NAME, message);
    }

    public static int getNumOfSamplesPerPacket(EnumSamplingRateUnit samplingRateUnit, int samplesNumPerTimeUnit, int numOfSensors) {
        return LabmatesHandler.getNumOfSamplesPerPacket(samplingRateUnit, samplesNumPerTimeUnit, numOfSensors);
    }

    /**
     * The method is synchronized, so lines from different threads never interleave within a file.
     */
    private static synchronized void appendToLog(String fileName, String message) {
        Log.d(TAG, message);
        // With no context set yet, the line goes to logcat only.
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device language is.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode for each line and closed again, so every line is
        // flushed before this returns.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "log file not written: " + e.getMessage());
        }
    }
}
