/*
 * Static helpers shared across the app: number and date formatting, the sampling-rate tables and
 * the filtering of rates that the connection and the selected sensors allow, plot colours, sensor
 * labels, byte-order reversal, small file and bitmap routines, and browser intents for account
 * pages. Several methods read the selected-sensor map held by the LoggerEventHandler singleton,
 * and the two updateSelectedSensorsList methods replace that map. plotColors is process-wide state
 * that refreshSensorsColors fills and getPlotColor reads, so the refresh has to run before colours
 * are looked up; until then every cell is 0, which is fully transparent. The rate methods treat a
 * higher EnumExperimentRate ordinal as a faster rate and build their lists by walking ordinals
 * between two bounds.
 */
package fourier.milab.ui.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MeasurementViewParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milab.ui.BuildConfig;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppUtils {

    /**
     * plotColors has 21 rows and 21 columns: one row per sensor index, column 0 for the sensor's
     * primary colour and the other columns for its measurements. refreshSensorsColors writes
     * column 0 of rows 0 to 19 and columns 1 to 18 of those rows; other cells keep the int default
     * 0.
     */
    public static final int MajorPlotColorAmount = 20;
    public static final int MinorPlotColorAmount = 20;
    public static int[][] plotColors = new int[MajorPlotColorAmount + 1][MinorPlotColorAmount + 1];

    public static final int MaxAmountOfConnectedSensors = 20;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which fits well inside an int.
     */
    public static int DAY_IN_MS = 1000 * 60 * 60 * 24;
    public static final String TAG_LOG = "___LOG___";
    /**
     * Unit codes used by ExperimentInterval.DefaultUnit and getTimeUnitString. The raw values 3, 4
     * and 5 are also matched literally in getBlackBoxSamplingRateUnitByMilabSamplingRateUnit, so
     * renumbering these constants would break that mapping.
     */
    public static final short MICROSECOND_UNIT = (short) 1;
    public static final short MILLISEC_UNIT = (short) 2;
    public static final short SECOND_UNIT = (short) 3;
    public static final short MINUTE_UNIT = (short) 4;
    public static final short HOUR_UNIT = (short) 5;
    public static final short DAY_UNIT = (short) 6;
    public static final short SAMPLES_UNIT = (short) 7;
    public static final int MAX_RUN_NUMBER = 15;
    /**
     * Scale factors returned by getenUnitStateVal: kilo is 1000, base is 1, milli is 0.001 and
     * micro is 0.000001, each relative to the base unit.
     */
    static final float VAL_KILO_UNIT_STATE = 1000f;
    static final float VAL_BASE_UNIT_STATE = 1f;
    static final float VAL_MILLI_UNIT_STATE = 1f / 1000f;
    static final float VAL_MICRO_UNIT_STATE = 1f / (1000f * 1000f);
    public static final String EXTRA_EXP_NAME = "exp_name";
    public static final String EXTRA_IN_CONNECTING_PHASE = "EXTRA_IN_CONNECTING_PHASE";
    public static final String EXTRA_WB_ATTACH_MIB = "EXTRA_WB_ATTACH_MIB";
    public static final String EXTRA_FROM_RESEARCH = "EXTRA_FROM_RESEARCH";
    public static final String EXTRA_QS_STORE = "EXTRA_QS_STORE";
    public static final String EXTRA_RESEARCH_ID = "EXTRA_RESEARCH_ID";
    public static final String EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID";
    public static final String EXTRA_SENSOR_ID = "EXTRA_SENSOR_ID";
    public static final String EXTRA_SENSOR_CHANNEL_INDEX = "EXTRA_SENSOR_CHANNEL_INDEX";
    public static final String EXTRA_SENSOR_SUBCHANNEL_INDEX = "EXTRA_SENSOR_SUBCHANNEL_INDEX";
    public static final String EXTRA_SENSOR_VIEW_INDEX = "EXTRA_SENSOR_VIEW_INDEX";
    public static final String EXTRA_SENSOR_VIEW_COLOR = "EXTRA_SENSOR_VIEW_COLOR";
    public static final String EXTRA_SENSOR_MEASUREMENT_INDEX = "EXTRA_SENSOR_MEASUREMENT_INDEX";
    public static final String EXTRA_FUNCTION_ID = "EXTRA_FUNCTION_ID";
    public static final String EXTRA_FUNCTION_TEMPLATE = "EXTRA_FUNCTION_TEMPLATE";
    public static final String EXTRA_FILE_TO_OPEN_MIB = "extra_filetoopen";
    public static final String EXTRA_RECORD_ID_TO_OPEN = "EXTRA_RECORD_ID_TO_OPEN";
    /**
     * Sentinel for "no value". Both Double2String_simple and double2String_simple compare against
     * it with == and print the localized N/A string instead of a number, so an exact copy of this
     * constant has to reach them.
     */
    public static final double NO_VAL = -9999999.0;
    public static final double NO_VAL_POS = 9999999.0;
    public static String VERSION_WORKBOOK_MEASUREMENT = "6.18.04";

    // default size for all variable types
    public static final int CHAR_SIZE = 2;
    public static final int SHORT_SIZE = 2;
    public static final int INTEGER_SIZE = 4;
    public static final int FLOAT_SIZE = 4;
    public static final int BOOLEAN_SIZE = 1;
    public static final int DOUBLE_SIZE = 8;
    /**
     * Twenty opaque base colours. refreshSensorsColors copies them in order into column 0 of
     * plotColors, and getNextPrimaryPlotColor hands them out cyclically.
     */
    private static int[] primaryColorsPool = {
            Color.argb(255, 223, 56, 53),
            Color.argb(255, 0, 158, 152),
            Color.argb(255, 223, 60, 144),
            Color.argb(255, 211, 167, 26),
            Color.argb(255, 144, 64, 214),
            Color.argb(255, 36, 133, 186),
            Color.argb(255, 238, 120, 41),
            Color.argb(255, 3, 70, 126),
            Color.argb(255, 238, 191, 89),
            Color.argb(255, 12, 132, 16),
            Color.argb(255, 112, 56, 14),
            Color.argb(255, 19, 93, 22),
            Color.argb(255, 158, 223, 33),
            Color.argb(255, 93, 83, 140),
            Color.argb(255, 255, 115, 1),
            Color.argb(255, 0, 161, 222),
            Color.argb(255, 158, 133, 173),
            Color.argb(255, 137, 6, 6),
            Color.argb(255, 163, 117, 8),
            Color.argb(255, 86, 146, 146)};

    /**
     * Twenty opaque measurement colours. refreshSensorsColors puts entry m into column m of every
     * sensor row, so all sensors share one measurement palette and only differ after getPlotColor
     * blends in the primary colour.
     */
    private static int[] secondaryColorsPool = {
            Color.argb(255, 193, 166, 19),
            Color.argb(255, 255, 88, 212),
            Color.argb(255, 169, 115, 143),
            Color.argb(255, 0, 62, 238),
            Color.argb(255, 144, 64, 214),
            Color.argb(255, 40, 81, 103),
            Color.argb(255, 100, 174, 35),
            Color.argb(255, 10, 113, 197),
            Color.argb(255, 180, 183, 130),
            Color.argb(255, 216, 54, 174),
            Color.argb(255, 128, 144, 228),
            Color.argb(255, 122, 38, 43),
            Color.argb(255, 96, 76, 33),
            Color.argb(255, 126, 117, 173),
            Color.argb(255, 231, 148, 25),
            Color.argb(255, 0, 161, 222),
            Color.argb(255, 221, 52, 96),
            Color.argb(255, 173, 128, 176),
            Color.argb(255, 163, 117, 8),
            Color.argb(255, 159, 206, 208)};

    static File logFile;
    /**
     * Cursors into the two pools, advanced by one on every call to the matching getNext method;
     * the modulo in those methods keeps the array index inside the pool.
     */
    static int m_lastPrimaryColorInd = 0;
    static int m_lastSecondaryColorInd = 0;

    //DOWNLOAD PRIORITIES SECTION
    public static final String GMT_DEFAULT = "GMT+00:00";
    /**
     * Download priorities are offsets from DOWNLOAD_TOP_PRIORITY (0), so the values run 100 for
     * topic home icons, 200 for activity home icons, 400, 600 and 700 for the three thumbnails,
     * and 800 for the resources archive.
     */
    public static final int DOWNLOAD_TOP_PRIORITY = 0;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_HOME_ICON = DOWNLOAD_TOP_PRIORITY + 200;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_TOPIC_HOME_ICON = DOWNLOAD_TOP_PRIORITY + 100;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_THUMB1 = DOWNLOAD_TOP_PRIORITY + 400;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_THUMB2 = DOWNLOAD_TOP_PRIORITY + 600;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_THUMB3 = DOWNLOAD_TOP_PRIORITY + 700;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_RESOURCES_ARCHIVE = DOWNLOAD_TOP_PRIORITY + 800;
    //END OF DOWNLOAD PRIORITIES SECTION

    public enum EnumAppState {
        QS_NORMAL_MODE,
        QS_EXTERNAL_MODE,
        QS_LOCAL_STORAGE_MODE,
        QS_LOCAL_WORKBOOK_MODE,
        QS_COMPARE_MODE
    }


    public enum eTimingTriggerType {

        TIMING_TYPE_TIME_ONE_GATE,
        TIMING_TYPE_TIME_TWO_GATES,
        TIMING_TYPE_TIME_PENDULUM,
        TIMING_TYPE_VELOCITY_ONE_GATE,
        TIMING_TYPE_VELOCITY_TWO_GATES,
        TIMING_TYPE_VELOCITY_COLLISION,
        TIMING_TYPE_ACCELERATION_ONE_GATE,
        TIMING_TYPE_ACCELERATION_TWO_GATES;

        /**
         * Linear search comparing ordinals, so the int value is the constant's position in the
         * declaration. Reordering or inserting constants changes what every stored int means; a
         * value outside 0 to 7 throws IllegalArgumentException.
         */
        public static eTimingTriggerType fromValue(int value) throws IllegalArgumentException {
            for (eTimingTriggerType trigger_type : values()) {
                if (trigger_type.ordinal() == value) {
                    return trigger_type;
                }
            }
            throw new IllegalArgumentException("Invalid rate: " + value);
        }
    }

    /**
     * The pattern ends in a quoted literal Z, so the text always ends in "Z" even when timeZone is
     * not GMT. The hours follow the given zone, and an unrecognised zone ID makes
     * TimeZone.getTimeZone fall back to GMT. The default locale is passed for the formatter's
     * symbols.
     */
    public static String getCurrentDateTime(String timeZone) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        s.setTimeZone(TimeZone.getTimeZone(timeZone));

        String format = s.format(new Date());
        return format;
    }

    /**
     * Returns the position of the first entry whose parsed rate has the same ordinal as the
     * weather-station model's current rate. When no entry matches, the loop finishes and the list
     * size is returned, one past the last valid index; an empty list gives 0.
     */
    public static int getIndexBySampleRate(List<String> pResultList) {
        WeatherStationModel appState = WeatherStationModel.sharedInstance();
        EnumExperimentRate rate = appState.mRate;
        int index = 0;
        for (String operation : pResultList) {
            if (EnumExperimentRate.fromValue(operation).ordinal() == rate.ordinal()) {
                return index;
            }
            index++;
        }
        return index;
    }

    public static boolean isLandscape(Context pContext) {
        // Get current Screen orientation
        return (pContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static boolean isChrombook(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature("org.chromium.arc.device_managment")) {
            return true;
        }

        return false;
    }

    /**
     * Only processes at IMPORTANCE_FOREGROUND contribute. Several processes can list the same
     * package, so a HashSet removes duplicates, and the order of the returned array is
     * unspecified.
     */
    public static String[] getActivePackages(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final Set<String> activePackages = new HashSet<String>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }

    /**
     * Works out the fastest rate allowed for the current hardware. The connection type sets a
     * ceiling only when at most one sensor is selected. With two or more sensors the count alone
     * decides, whatever the connection: for example 4 sensors over USB give 1000 per second, and
     * 12 sensors give 10 per second. Callers such as eliminateRates still take the lower of this
     * and each sensor's own limits.
     */
    public static EnumExperimentRate getAllowedMaxRate() {
        final int sensorsCount = LoggerEventHandler.sharedInstance().getSelectedSensorsList().size();
        EnumExperimentRate sensorsMaxRate;
        switch (LoggerEventHandler.sharedInstance().getConnectionType()) {
            case eConnectedWithBlueTooth:
            case eConnectedWithUsb:
                sensorsMaxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
                break;
            case eConnectedWithBle:
                sensorsMaxRate = getBleMaxRate();
                break;
            default:
                sensorsMaxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
                break;
        }

        // The four bands are 2 to 3, 4 to 5, 6 to 10 and above 10 sensors; 0 or 1 sensor falls
        // through to the connection ceiling.
        if (sensorsCount > 1 && sensorsCount <= 3) {
            return EnumExperimentRate.RATE_CODE_10000_PER_SECOND;
        }
        if (sensorsCount > 3 && sensorsCount <= 5) {
            return EnumExperimentRate.RATE_CODE_1000_PER_SECOND;

        }
        if (sensorsCount > 5 && sensorsCount <= 10) {
            return EnumExperimentRate.RATE_CODE_500_PER_SECOND;
        }
        if (sensorsCount > 10) {
            return EnumExperimentRate.RATE_CODE_10_PER_SECOND;
        }

        return sensorsMaxRate;
    }

    /**
     * Reports whether the connected sensors supply every measurement ID in the active workbook
     * setup. It returns false for a missing setup, a missing or empty sensor list, or an empty
     * setup. It returns true without matching anything when the setup lists more measurements than
     * there are connected sensors.
     */
    public static boolean validateExperimentSetup() {
        final MiLABXDBHandler.WorkbookSetup activeSetup = MiLABXWorkbookBuilder.getInstance().getActiveSetup();
        if (activeSetup == null) {
            return false;
        }
        List<Integer> experimentSetup = activeSetup.workbookMeasurements;
        List<ConnectedSensorParameters> connectedSensors = LoggerEventHandler.sharedInstance().getConnectedSensorsList();
        if (connectedSensors == null)
            return false;
        if (experimentSetup == null)
            return false;
        if (experimentSetup.size() == 0 || connectedSensors.size() == 0)
            return false;

        if (experimentSetup.size() > connectedSensors.size()) {
            return true;
        }

        // Remembers which setup IDs have already been matched, so an ID is counted once even when
        // several sensors offer it. A setup that lists the same ID twice, such as [5, 5],
        // therefore reaches only 1 match out of 2 and returns false.
        Map<Integer, Boolean> foundSensors = new HashMap<>();
        int matchingMeasurements = 0;
        // For each setup ID, the loop scans every sensor's measurements; the checks on
        // matchingMeasurements stop all scanning as soon as every setup entry has been counted.
        for (int setupIndex = 0; setupIndex < experimentSetup.size(); ++setupIndex) {
            if (matchingMeasurements == experimentSetup.size())
                break;
            Integer setupMeasurement = experimentSetup.get(setupIndex);
            for (ConnectedSensorParameters sensor : connectedSensors) {
                if (matchingMeasurements == experimentSetup.size())
                    break;
                for (int sensorMeasurementIndex = 0; sensorMeasurementIndex < sensor.getSensorInfo().getMeasurements().size(); ++sensorMeasurementIndex) {
                    int sensorMeasurement = sensor.getSensorInfo().getMeasurement(sensorMeasurementIndex).getMeasurementId();
                    // The Integer from the setup is unboxed for this comparison, so equal IDs
                    // match by value. The break leaves only the measurement loop; later sensors
                    // are still scanned, but the foundSensors check keeps them from counting the
                    // same ID again.
                    if (setupMeasurement == sensorMeasurement) {
                        if (foundSensors.get(setupMeasurement) == null) {
                            foundSensors.put(setupMeasurement, true);
                            ++matchingMeasurements;
                            break;
                        }
                    }
                }
            }
        }

        // Example: setup [3, 7] with one sensor offering 3 and another offering 7 gives 2 matches
        // out of 2, so the result is true; if neither sensor offers 7, the result is 1 out of 2
        // and false.
        return matchingMeasurements == experimentSetup.size();
    }

    public static String TOPIC_ID(String topicID) {
        // Any integer string is returned in normalised form without checking the topic table, so
        // "99" or "-3" comes back unchanged even though no topic has that ID.
        try {
            // Numeric input is normalised through Integer, so "007" gives "7". Non-numeric input
            // is looked up as a topic name below, and an unknown name yields "0".
            Integer r = Integer.valueOf(topicID);
            return String.valueOf(r.intValue());
        } catch (Exception e) {
        }
        return TOPIC_ID_FROM_TEXT(topicID);
    }

    /**
     * The name must match a key exactly, including case and spaces: "Physics" gives "1", while
     * "physics" gives "0". The map is rebuilt on every call.
     */
    public static String TOPIC_ID_FROM_TEXT(String topicTest) {
        HashMap<String, String> topics = new HashMap<String, String>();
        topics.put("Biology", "4");
        topics.put("Chemistry", "2");
        topics.put("Energy", "5");
        topics.put("Environmental", "3");
        topics.put("Math", "7");
        topics.put("Physics", "1");
        topics.put("The Human Body", "6");
        String ret = topics.get(topicTest);
        if (ret == null) {
            return "0";
        }
        return ret;
    }

    /**
     * The inverse of TOPIC_ID_FROM_TEXT, except that an unknown ID falls back to "Chemistry"
     * rather than to a marker value. The key is not normalised, so "07" does not find "Math".
     */
    public static String TEXT_FROM_TOPIC_ID(String topicID) {
        HashMap<String, String> topics = new HashMap<String, String>();
        topics.put("4", "Biology");
        topics.put("2", "Chemistry");
        topics.put("5", "Energy");
        topics.put("3", "Environmental");
        topics.put("7", "Math");
        topics.put("1", "Physics");
        topics.put("6", "The Human Body");
        String ret = topics.get(topicID);
        if (ret == null) {
            return "Chemistry";
        }
        return ret;
    }

    /**
     * The SimpleDateFormat is built without a locale, so the formatter uses the default locale's
     * symbols. The result looks like "yyyy-MM-dd HH:mm:ss" in 24-hour time.
     */
    public static String getDate(Date dd) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // Output is always in GMT, like getExperimentDuration.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        String date = simpleDateFormat.format(dd);
        return date;
    }

    /**
     * HH is the hour of the day, 0 to 23, so a duration of a day or more loses its whole days: 25
     * hours in milliseconds prints as "01:00:00".
     */
    public static String getExperimentDuration(Date dd) {
        String pattern = "HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // Uses GMT, so a Date built from a duration in milliseconds shows no zone offset in the
        // hours.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        String date = simpleDateFormat.format(dd);
        return date;
    }

    /**
     * There are three outcomes. A non-numeric argument is assumed to be a name already and is
     * returned as is. A numeric ID found in the table gives its name. A numeric ID not in the
     * table gives null. The lookup uses the original string, so "04" parses but is not a key and
     * returns null.
     */
    public static String TOPIC_TEXT(String topic_ID) {
        Integer r = 0;
        try {
            r = Integer.valueOf(topic_ID);
            HashMap<String, String> topics = new HashMap<String, String>();
            topics.put("4", "Biology");
            topics.put("2", "Chemistry");
            topics.put("5", "Energy");
            topics.put("3", "Environmental");
            topics.put("7", "Math");
            topics.put("1", "Physics");
            topics.put("6", "The Human Body");
            String ret = topics.get(topic_ID);
            if (ret == null) {
                return null;
            }
            return ret;
        } catch (Exception e) {
        }
        return topic_ID;
    }

    /**
     * Copies an asset into the local storage directory and returns a file Uri for the copy,
     * overwriting any earlier copy with the same name. It returns an empty Uri when the storage
     * check fails or the copy throws. It returns null only when the directory is missing and mkdir
     * cannot create it; mkdir creates a single level, so the parent must already exist.
     */
    public static Uri getUriForAssetsFile(Context pContext, String asset_file_name) {
        try {
            if (!SystemUtils.checkThatSdCardOk(pContext, true, true))
                return Uri.parse("");

            File local_dir = new File(geLocalStoragePath(pContext));
            if ((!local_dir.exists()) && (local_dir.mkdir() == false)) {
                //experiment file dir hasn't been created
                return null;
            }

            try {
                //copy the asset file to local storage
                InputStream i = pContext.getAssets().open(asset_file_name);
                String path = geLocalStoragePath(pContext) + asset_file_name;
                OutputStream o = new FileOutputStream(path);
                // The copy runs in 1 KB chunks, and each write uses len so the final short chunk
                // is not padded.
                byte b[] = new byte[1024];
                int len = 0;
                while ((len = i.read(b)) != -1) {
                    o.write(b, 0, len);
                }
                i.close();
                o.flush();
                o.close();

                return Uri.fromFile(new File(path));
            } catch (Exception k) {
                return Uri.parse("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.parse("");
    }

    /**
     * The context is not used. The trailing separator lets callers append a file name directly, as
     * getUriForAssetsFile does.
     */
    public static String geLocalStoragePath(Context pContext) {
        return MiLABXSharedPreferences.LOCAL_STORAGE_PATH + File.separator;
    }


    /**
     * Swaps the two bytes, so 0x1234 becomes 0x3412. The parameter is a boxed Short, so passing
     * null throws NullPointerException on unboxing.
     */
    public static short reverseShort(Short pValue) {
        return Short.reverseBytes(pValue);
    }

    /**
     * Example: 0x01020304 becomes 0x04030201.
     */
    public static Integer reverseInt(int pValue) {
        return Integer.reverseBytes(pValue);
    }

    /**
     * Writes the double big-endian into an 8-byte buffer, then reads the same bytes back
     * little-endian from index 0. The result is the value whose bit pattern has its byte order
     * reversed, the double counterpart of reverseInt.
     */
    public static double reverseDouble(double pValue) {
        return ByteBuffer.allocate(8)
                .order(ByteOrder.BIG_ENDIAN)
                .putDouble(pValue)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getDouble(0);
    }

    /**
     * Same technique as reverseDouble over a 4-byte buffer.
     */
    public static float reverseFloat(float pValue) {
        return ByteBuffer.allocate(4)
                .order(ByteOrder.BIG_ENDIAN)
                .putFloat(pValue)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getFloat(0);
    }

    /**
     * Fixed colours for the four colorimeter channels. Any other sensor, or null, gives null,
     * which tells resolvePlotColor that there is no fixed colour.
     */
    public static Integer colorimeterPlotColor(EnumSensors pSensor) {
        if (pSensor == null) {
            return null;
        }
        switch (pSensor) {
            case EN_COLORIMETER_RED:
                return Color.rgb(223, 56, 53);
            case EN_COLORIMETER_GREEN:
                return Color.rgb(46, 160, 67);
            case EN_COLORIMETER_BLUE:
                return Color.rgb(30, 110, 210);
            case EN_COLORIMETER_ORANGE:
                return Color.rgb(230, 130, 0);
            default:
                return null;
        }

    }

    /**
     * Precedence: a workbook colour wins unless it is the Integer.MIN_VALUE "unset" marker; next
     * comes the colorimeter channel colour; last comes the caller's default. For example, an unset
     * workbook colour on EN_COLORIMETER_GREEN yields rgb(46, 160, 67) even if a different default
     * is passed.
     */
    public static int resolvePlotColor(EnumSensors pSensor, int pWorkbookPlotColor, int pDefaultColor) {
        if (pWorkbookPlotColor != Integer.MIN_VALUE) {
            return pWorkbookPlotColor;
        }

        Integer logmateDefaultPlotColor = colorimeterPlotColor(pSensor);
        if (logmateDefaultPlotColor != null) {
            return logmateDefaultPlotColor;
        }
        return pDefaultColor;
    }

    /**
     * Blends the sensor's primary colour with the measurement's cell 75% of the way toward the
     * measurement colour; measurement 0 blends the primary colour with itself and so returns it. A
     * negative index gives transparent black. Indices above 20 throw
     * ArrayIndexOutOfBoundsException, and cells not filled by refreshSensorsColors hold 0.
     */
    public static int getPlotColor(int pSensorIndex, int pMeasurementIndex) {
        if (pSensorIndex >= 0 && pMeasurementIndex >= 0) {
            return ColorUtils.blendARGB(plotColors[pSensorIndex][0], plotColors[pSensorIndex][pMeasurementIndex], 0.75f);
        }
        return Color.argb(0, 0, 0, 0);
    }

    /**
     * The 21st call finds the cursor at 20, and 20 % 20 = 0, so the sequence starts again at the
     * first colour.
     */
    private static int getNextPrimaryPlotColor() {
        final int colorIndex = m_lastPrimaryColorInd % primaryColorsPool.length;
        ++m_lastPrimaryColorInd;
        return primaryColorsPool[colorIndex];
    }

    public static int getNextSecondaryPlotColor() {
        final int colorIndex = m_lastSecondaryColorInd % secondaryColorsPool.length;
        ++m_lastSecondaryColorInd;
        return secondaryColorsPool[colorIndex];
    }

    /**
     * Lines are joined with no separators, so a file holding "a" and "b" on two lines returns
     * "ab". A missing file or a read error returns whatever was collected before it, which is ""
     * when the file cannot be opened.
     */
    public static String readFromFile(String filePath) {
        String ret = "";
        try {
            File file = new File(filePath);
            FileInputStream inputStream = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                ret += line;
            }

            bufferedReader.close();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Copies the pools into plotColors and can be called repeatedly with the same result. It must
     * run before getPlotColor is used, otherwise that method blends zeros.
     */
    public static void refreshSensorsColors() {
        for (int s = 0; s < MajorPlotColorAmount; ++s) {
            plotColors[s][0] = primaryColorsPool[s];
            for (int m = 1; m < MinorPlotColorAmount - 1; ++m) {
                plotColors[s][m] = secondaryColorsPool[m];
            }
        }
    }

    /**
     * "#.###" keeps at most three decimals and drops trailing zeros, so 1.23456 gives "1.235" and
     * 2.0 gives "2". DecimalFormat rounds half-even by default and uses the default locale's
     * decimal separator.
     */
    public static String roundFloat(float value) {
        DecimalFormat format = new DecimalFormat("#.###");
        return format.format(value);
    }

    /**
     * Same pattern and rules as roundFloat, applied to a double.
     */
    public static String roundDouble(double value) {
        DecimalFormat format = new DecimalFormat("#.###");
        return format.format(value);
    }

    /**
     * Describes one sampling rate in three ways. TimeInterval is the number of seconds between
     * samples. DefaultUnit is the display unit code. TimeMultiplier is the interval expressed in
     * that unit. For example, every 30 minutes is 1800 s, 30 and MINUTE_UNIT. The constructor is
     * package-private, so the shared constants below supply the instances.
     */
    public static class ExperimentInterval {
        ExperimentInterval(float timeInterval, double timeMultiplier, short defaultUnit) {
            TimeInterval = timeInterval;
            TimeMultiplier = timeMultiplier;
            DefaultUnit = defaultUnit;
        }

        public final float TimeInterval;
        public final double TimeMultiplier;
        public final short DefaultUnit;
    }

    /**
     * Defaults to allowing scientific notation only for large values, which leaves small values in
     * fixed form.
     */
    public static String Double2String_simple(double value, int digitsAfterDecimalPoint) {
        return Double2String_simple(value, digitsAfterDecimalPoint, true);
    }

    /**
     * Values above 1,000,000 switch to a mantissa with up to digitsAfterDecimalPoint decimals. For
     * example, 2,500,000 with 2 digits uses "0.##E0" and prints "2.5E6". Only positive values are
     * tested, so -2,000,000 stays in fixed form.
     */
    public static String Double2String_simple(double value, int digitsAfterDecimalPoint, boolean withScientificNotation) {
        if (value == NO_VAL) return MiLABXApplication.sharedInstance().getApplicationContext().getResources().getString(R.string.N_A);

        // scientific notation above 1.00e6, or for tiny values when withScientificNotation is false
        if (value > 1.00e6 || (!withScientificNotation && (value != 0 && Math.abs(value) <= Math.pow(10, -digitsAfterDecimalPoint)))) {
            String format = "0.";
            for (int i = 0; i < digitsAfterDecimalPoint; ++i) {
                format += "#";
            }
            format += "E0";
            return new DecimalFormat(format).format(value);
        } else {
            // The value is first rounded half-up by roundNumber, then printed with that many
            // decimals in the default locale. For example, 3.14159 with 2 digits gives "3.14".
            // With scientific notation allowed, 0.0004 with 3 digits prints "0.000"; with it
            // disallowed, the same value prints "4E-4".
            return String.format("%.0" + digitsAfterDecimalPoint + "f", roundNumber(value, digitsAfterDecimalPoint));
        }
    }


    /**
     * One immutable instance per supported rate, returned by reference from getExperimentInterval.
     * Manual mode counts samples, with an interval of 1 and SAMPLES_UNIT. For sub-second rates the
     * multiplier equals the interval in seconds: 50 per second gives 0.02 s.
     */
    private static final ExperimentInterval expInterval_manual = new ExperimentInterval(1.0f, 1.0, SAMPLES_UNIT);
    private static final ExperimentInterval expInterval_1h = new ExperimentInterval(60 * 60, 1.0, HOUR_UNIT);
    private static final ExperimentInterval expInterval_30m = new ExperimentInterval(30 * 60, 30.0, MINUTE_UNIT);
    private static final ExperimentInterval expInterval_10m = new ExperimentInterval(10 * 60, 10.0, MINUTE_UNIT);
    private static final ExperimentInterval expInterval_1m = new ExperimentInterval(60, 1.0, MINUTE_UNIT);
    private static final ExperimentInterval expInterval_10s = new ExperimentInterval(10, 10.0, SECOND_UNIT);
    private static final ExperimentInterval expInterval_1s = new ExperimentInterval(1, 1.0, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_1s = new ExperimentInterval(1.0f / 10.0f, 1.0 / 10.0, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_04s = new ExperimentInterval(1.0f / 25.0f, 1.0 / 25.0, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_02s = new ExperimentInterval(1.0f / 50.0f, 1.0 / 50.0, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_01s = new ExperimentInterval(1.0f / 100.0f, 1.0 / 100.0, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_002s = new ExperimentInterval(1.0f / 500.0f, 1.0 / 500, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_001s = new ExperimentInterval(1.0f / 1000.0f, 1.0 / 1000, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_0001s = new ExperimentInterval(1.0f / 10000.0f, 1.0 / 10000, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_00002s = new ExperimentInterval(1.0f / 50000.0f, 1.0 / 50000, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_00001s = new ExperimentInterval(1.0f / 100000.0f, 1.0 / 100000, SECOND_UNIT);

    /**
     * Math.round rounds half-up toward positive infinity, so roundNumber(-2.5, 0) gives -2.0 and
     * roundNumber(2.5, 0) gives 3.0. Math.round returns a long, so pValue * 10^pPlaces must stay
     * within the long range; otherwise it is clamped to the long limit.
     */
    public static double roundNumber(double pValue, int pPlaces) {
        double pow = Math.pow(10, pPlaces);
        double roundedValue = Math.round(pValue * pow);
        return (roundedValue / pow);
    }

    /**
     * Maps a sample count per unit back to a rate; this reverses
     * getSamplesPerTimeUnitByTimeInterval together with getSamplingRateUnitByTimeInterval. Per
     * minute, 6 means every 10 seconds. Per hour, 2 means every 30 minutes and 6 means every 10
     * minutes. A pair not listed, such as 2 per minute, returns null, and a null unit throws
     * NullPointerException in the switch.
     */
    public static ExperimentInterval getExperimentIntervalRate(int pValue, EnumSamplingRateUnit pUnit) {
        ExperimentInterval r = null;
        switch (pUnit) {
            case samplesPerMinute: {
                switch (pValue) {
                    case 1:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE);
                        break;
                    case 6:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS);
                        break;
                }
                break;
            }
            case samplesPerSecond: {
                switch (pValue) {
                    case 1:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
                        break;
                    case 10:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_10_PER_SECOND);
                        break;
                    case 25:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
                        break;
                    case 50:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_50_PER_SECOND);
                        break;
                    case 100:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_100_PER_SECOND);
                        break;
                    case 500:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_500_PER_SECOND);
                        break;
                    case 1000:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_1000_PER_SECOND);
                        break;
                    case 10000:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_10000_PER_SECOND);
                        break;
                    case 50000:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_50000_PER_SECOND);
                        break;
                }
                break;
            }
            case samplesPerHour: {
                switch (pValue) {
                    case 1:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_HOUR);
                        break;
                    case 6:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES);
                        break;
                    case 2:
                        r = AppUtils.getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES);
                        break;
                }
                break;
            }
        }
        return r;
    }

    /**
     * Each listed rate returns its shared ExperimentInterval; any rate not listed falls through to
     * the manual interval. A null rate throws NullPointerException in the switch.
     */
    public static ExperimentInterval getExperimentInterval(EnumExperimentRate pRate) {

        switch (pRate) {
            case RATE_CODE_EVERY_1_HOUR: {
                return expInterval_1h;
            }
            case RATE_CODE_EVERY_30_MINUTES: {
                return expInterval_30m;
            }
            case RATE_CODE_EVERY_10_MINUTES: {
                return expInterval_10m;
            }

            case RATE_CODE_EVERY_1_MINUTE: {
                return expInterval_1m;
            }

            case RATE_CODE_EVERY_10_SECONDS: {
                return expInterval_10s;
            }

            case RATE_CODE_EVERY_1_SECOND: {
                return expInterval_1s;
            }

            case RATE_CODE_10_PER_SECOND: {
                return expInterval_0_1s;
            }
            case RATE_CODE_25_PER_SECOND: {
                return expInterval_0_04s;
            }
            case RATE_CODE_50_PER_SECOND: {
                return expInterval_0_02s;
            }
            case RATE_CODE_100_PER_SECOND: {
                return expInterval_0_01s;
            }
            case RATE_CODE_500_PER_SECOND: {
                return expInterval_0_002s;
            }
            case RATE_CODE_1000_PER_SECOND: {
                return expInterval_0_001s;
            }

            case RATE_CODE_10000_PER_SECOND: {
                return expInterval_0_0001s;
            }
            case RATE_CODE_50000_PER_SECOND: {
                return expInterval_0_00002s;
            }

            case RATE_CODE_MANUAL: {
                return expInterval_manual;
            }
        }
        return expInterval_manual;
    }


    /**
     * Converts seconds between samples into a count per display unit. Up to 1 s it gives samples
     * per second: 0.04 s gives round(25.0) = 25. Up to 60 s it gives per minute: 10 s gives 6.
     * Below 3600 s it gives per hour: 1800 s gives 60 / 30 = 2. Otherwise it gives whole hours:
     * 3600 s gives 1. An interval of 0 makes 1/0 infinite, and Math.round of that returns
     * Integer.MAX_VALUE.
     */
    public static int getSamplesPerTimeUnitByTimeInterval(float pTimeInterval) {
        if (pTimeInterval <= 1.0f) {
            return Math.round(1.0f / pTimeInterval);
        }
        if (pTimeInterval <= 60.0f) {
            return ((int) (60.0f / pTimeInterval));
        }
        if (pTimeInterval < 3600.0f) {
            final float minutes = 60.0f;
            final float seconds = (pTimeInterval / minutes);
            return ((int) (minutes / seconds));
        }
        return ((int) (pTimeInterval / 3600.f));
    }

    /**
     * Uses the same thresholds as getSamplesPerTimeUnitByTimeInterval, so the count and the unit
     * from the two methods always belong together.
     */
    public static EnumSamplingRateUnit getSamplingRateUnitByTimeInterval(float pTimeInterval) {
        if (pTimeInterval <= 1.0f) {
            return EnumSamplingRateUnit.samplesPerSecond;
        }
        if (pTimeInterval <= 60.0f) {
            return EnumSamplingRateUnit.samplesPerMinute;
        }
        return EnumSamplingRateUnit.samplesPerHour;
    }

    /**
     * The literals match SECOND_UNIT, MINUTE_UNIT and HOUR_UNIT; any other code, including
     * milliseconds, falls back to samples per second.
     */
    public static EnumSamplingRateUnit getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(int pMilabUnit) {
        switch (pMilabUnit) {
            case 3: //seconds
                return EnumSamplingRateUnit.samplesPerSecond;
            case 4: //minutes
                return EnumSamplingRateUnit.samplesPerMinute;
            case 5: //hours
                return EnumSamplingRateUnit.samplesPerHour;
        }
        return EnumSamplingRateUnit.samplesPerSecond;
    }

    /**
     * Only the first three characters, "123", are measured, because the end index is 3. The height
     * therefore comes from the digit glyphs' ink bounds in this paint's typeface and size.
     */
    public static int getFontHeight(Paint pPaint) {
        Rect bounds = new Rect();
        pPaint.getTextBounds("1234XYS", 0, 3, bounds);
        return bounds.height();
    }

    public static String localizeString(String pPackageName, Context context, String pStringToResolve) {
        return LabmatesHandler.getStringByResourceName(pStringToResolve, context.getResources(), pPackageName);
    }

    /**
     * Builds "Name ( min-max units )" from the chosen measurement and view. For example, a view
     * with minimum 0.0, maximum 600.0 and units "lx" gives "Light ( 0.0-600.0 lx )". When the
     * view's upper-limit flag is false, the localized infinity string replaces the maximum. A
     * negative index returns just the localized sensor name.
     */
    public static String localizedFullSensorName(Context context, SensorParameters sensorInfo, int measurementIndex, int viewIndex) {
        if (measurementIndex < 0 || viewIndex < 0) {
            return localizeString(context.getPackageName(), context, sensorInfo.getSensorName());
        }
        return (localizeString(context.getPackageName(), context, sensorInfo.getMeasurement(measurementIndex).getName())) + " ( " +
                ((MeasurementViewParameters) sensorInfo.getMeasurement(measurementIndex).getViews().get(viewIndex)).getMinimum() +
                "-" + ((!(((MeasurementViewParameters) sensorInfo.getMeasurement(measurementIndex).getViews().get(viewIndex)).getIsUpperLimit())) ? context.getString(R.string.infinity) : ((MeasurementViewParameters) sensorInfo.getMeasurement(measurementIndex).getViews().get(viewIndex)).getMaximum()) +
                " " +
                (localizeString(context.getPackageName(), context, ((MeasurementViewParameters) sensorInfo.getMeasurement(measurementIndex).getViews().get(viewIndex)).getMeasuredUnitsName())) +
                " )";
    }

    /**
     * "Name units" with a single space and no range; a negative index returns the localized sensor
     * name.
     */
    public static String localizedSensorNameWithUnits(Context context, SensorParameters sensorInfo, int measurementIndex, int viewIndex) {
        if (measurementIndex < 0 || viewIndex < 0) {
            return localizeString(context.getPackageName(), context, sensorInfo.getSensorName());
        }
        return (localizeString(context.getPackageName(), context, sensorInfo.getMeasurement(measurementIndex).getName())) + " " +
                (localizeString(context.getPackageName(), context, ((MeasurementViewParameters) sensorInfo.getMeasurement(measurementIndex).getViews().get(viewIndex)).getMeasuredUnitsName()));
    }

    /**
     * With a negative index the label describes measurement 0 and view 0 in round brackets with
     * units and the infinity rule; the sensor must therefore have at least one measurement with
     * one view. With valid indices it gives "Name [ min-max ]" in square brackets, with no units
     * and no infinity substitution.
     */
    public static String localizedSensorNameWithRange(Context context, SensorParameters sensorInfo, int measurementIndex, int viewIndex) {
        if (measurementIndex < 0 || viewIndex < 0) {
            return localizeString(context.getPackageName(), context, sensorInfo.getSensorName()) + " ( " +
                    ((MeasurementViewParameters) sensorInfo.getMeasurement(0).getViews().get(0)).getMinimum() +
                    "-" + ((!(((MeasurementViewParameters) sensorInfo.getMeasurement(0).getViews()
                    .get(0)).getIsUpperLimit())) ? context.getString(R.string.infinity) :
                    ((MeasurementViewParameters) sensorInfo.getMeasurement(0).getViews().get(0)).getMaximum()) +
                    " " +
                    (localizeString(context.getPackageName(), context,
                            ((MeasurementViewParameters) sensorInfo.getMeasurement(0).getViews().get(0)).getMeasuredUnitsName())) +
                    " )";
        }
        return localizeString(context.getPackageName(),
                context, sensorInfo.getMeasurement(measurementIndex).getName()) + " [ " +
                ((MeasurementViewParameters) sensorInfo.getMeasurement(measurementIndex).getViews().get(viewIndex)).getMinimum() +
                "-" + ((MeasurementViewParameters) sensorInfo.getMeasurement(measurementIndex).getViews().get(viewIndex)).getMaximum() +
                " ]";
    }

    /**
     * getTextBounds gives the tight ink box, so the width excludes side bearings and can differ
     * from the advance width that measureText reports.
     */
    public static int stringWidth(Paint pPaint, String pValue) {
        Rect bounds = new Rect();
        pPaint.getTextBounds(pValue, 0, pValue.length(), bounds);
        return bounds.width();

    }

    public static String double2String_simple(double pValue, int pDigitsAfterDecimalPoint) {
        return double2String_simple(pValue, pDigitsAfterDecimalPoint, true);
    }

    public static String double2String_simple(double pValue, int pDigitsAfterDecimalPoint, boolean pWithScientificNotation) {
        if (pValue == NO_VAL)
            return MiLABXApplication.sharedInstance().getResources().getString(R.string.N_A);

        // scientific notation above 1.00e6, or for tiny values when pWithScientificNotation is false
        if (pValue > 1.00e6 || (!pWithScientificNotation && (pValue != 0 && Math.abs(pValue) <= Math.pow(10, -pDigitsAfterDecimalPoint)))) {
            String format = "0.";
            for (int i = 0; i < pDigitsAfterDecimalPoint; ++i) {
                format += "#";
            }
            format += "E0";
            return new DecimalFormat(format).format(pValue);
        } else {
            return String.format("%.0" + pDigitsAfterDecimalPoint + "f", roundNumber(pValue, pDigitsAfterDecimalPoint));
        }
    }

    /**
     * Mutates the passed Paint and returns that same object, so calls can be chained.
     */
    public static Paint winSetForeColor(Paint pPaint, int color, int pStrokeWidth, Paint.Style pStyle) {
        pPaint.setColor(color);
        pPaint.setStyle(pStyle);
        pPaint.setStrokeWidth(pStrokeWidth);
        return pPaint;
    }

    /**
     * Only hour, minute, second and millisecond codes have labels; microsecond, day, samples and
     * unknown codes give an empty string.
     */
    public static String getTimeUnitString(Context pContext, short pUnit) {
        switch (pUnit) {
            case AppUtils.HOUR_UNIT: {
                return pContext.getResources().getString(R.string.hrs);
            }
            case AppUtils.MINUTE_UNIT: {
                return pContext.getResources().getString(R.string.min);
            }
            case AppUtils.SECOND_UNIT: {
                return pContext.getResources().getString(R.string.sec);
            }
            case AppUtils.MILLISEC_UNIT: {
                return pContext.getResources().getString(R.string.ms);
            }
            default: {
                return "";
            }
        }
    }

    public static int getEnabledSensorsAmount() {
        int enabledSensorsAmount = 0;
        Map<String, ConnectedSensorParameters> sensorsList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        enabledSensorsAmount = sensorsList.size();
        return enabledSensorsAmount;
    }

    /**
     * Rates slower than 10 per second count as 1 sample per their own unit; manual and unlisted
     * rates give 0.
     */
    public static int numberOfSamplesPerUnit(EnumExperimentRate pRate) {
        int res = 0;
        switch (pRate) {
            case RATE_CODE_EVERY_1_HOUR:
            case RATE_CODE_EVERY_30_MINUTES:
            case RATE_CODE_EVERY_10_MINUTES:
            case RATE_CODE_EVERY_1_MINUTE:
            case RATE_CODE_EVERY_10_SECONDS:
            case RATE_CODE_EVERY_1_SECOND:
                res = 1;
                break;
            case RATE_CODE_10_PER_SECOND:
                res = 10;
                break;
            case RATE_CODE_25_PER_SECOND:
                res = 25;
                break;
            case RATE_CODE_50_PER_SECOND:
                res = 50;
                break;
            case RATE_CODE_100_PER_SECOND:
                res = 100;
                break;
            case RATE_CODE_500_PER_SECOND:
                res = 500;
                break;
            case RATE_CODE_1000_PER_SECOND:
                res = 1000;
                break;
            case RATE_CODE_10000_PER_SECOND:
                res = 10000;
                break;
            case RATE_CODE_50000_PER_SECOND:
                res = 50000;
                break;
            default:
                res = 0;
                break;
        }

        return res;
    }

    /**
     * Returns how many seconds a recording can last within a fixed sample budget. The switch gives
     * samples per second, and the budget is 800,000 samples, or 250,000 at 50,000 per second. The
     * result is budget / rate / sensors, truncated: 100 per second with 2 sensors gives 4000 s,
     * 50,000 per second with 1 sensor gives 5 s, and every 10 seconds with 1 sensor gives
     * 8,000,000 s.
     */
    public static int getMaxSecondsForCurrentRateAndSensorsAmount(EnumExperimentRate pRate, int enabledSensorsAmount) {
        float maxSamples = 0;
        switch (pRate) {
            case RATE_CODE_EVERY_1_HOUR:
                maxSamples = 0.0004f;
                break;
            case RATE_CODE_EVERY_30_MINUTES:
                maxSamples = 0.00055555557f;
                break;
            case RATE_CODE_EVERY_10_MINUTES:
                maxSamples = 0.0016666667f;
                break;
            case RATE_CODE_EVERY_1_MINUTE:
                maxSamples = 0.016666668f;
                break;
            case RATE_CODE_EVERY_10_SECONDS:
                maxSamples = 0.1f;
                break;
            case RATE_CODE_EVERY_1_SECOND:
                maxSamples = 1;
                break;
            case RATE_CODE_10_PER_SECOND:
                maxSamples = 10;
                break;
            case RATE_CODE_25_PER_SECOND:
                maxSamples = 25;
                break;
            case RATE_CODE_50_PER_SECOND:
                maxSamples = 50;
                break;
            case RATE_CODE_100_PER_SECOND:
                maxSamples = 100;
                break;
            case RATE_CODE_500_PER_SECOND:
                maxSamples = 500;
                break;
            case RATE_CODE_1000_PER_SECOND:
                maxSamples = 1000;
                break;
            case RATE_CODE_10000_PER_SECOND:
                maxSamples = 10000;
                break;
            case RATE_CODE_50000_PER_SECOND:
                maxSamples = 50000;
                break;
            default:
                maxSamples = 0;
                break;
        }

        // Zero sensors count as one, so the result never involves division by zero sensors.
        enabledSensorsAmount = enabledSensorsAmount == 0 ? 1 : enabledSensorsAmount;
        float maxAllowedNumberofSamples = (pRate != EnumExperimentRate.RATE_CODE_50000_PER_SECOND) ? (200L * 1000L * 4L) : (50L * 1000L * 5L);

        // For a rate not in the switch, such as manual, maxSamples is 0, the float division yields
        // infinity, and the int cast turns it into Integer.MAX_VALUE.
        return (int) (((maxAllowedNumberofSamples / maxSamples) / enabledSensorsAmount));
    }

    public static int getMaxSecondsForCurrentRate(EnumExperimentRate pRate) {
        final int numberOfSensors = getEnabledSensorsAmount();
        return getMaxSecondsForCurrentRateAndSensorsAmount(pRate, numberOfSensors);
    }

    /**
     * Returns RATE_CODE_MAX_RATE whatever sensors are selected.
     */
    public static EnumExperimentRate getBleMaxRate() {
        for (ConnectedSensorParameters connectedSensor : LoggerEventHandler.sharedInstance().getSelectedSensorsList().values()) {
            if (connectedSensor.getSensorInfoClone(false) != null) {
                EnumSensors.isDeviceInternalSensor(connectedSensor.getUserSensorId());
            }
        }

        return EnumExperimentRate.RATE_CODE_MAX_RATE;
    }

    public static void eliminateRatesAdnUpdatePreferenced() {
        EnumExperimentRate selectedRate = ExperimentSharedPreferences.sharedInstance().getRate();
        ArrayList<String> oneItem_string_array = eliminateRates();

        int index = 0;
        int selectedIndex = -1;
        for (String item : oneItem_string_array) {
            if (item.compareTo(selectedRate.toString()) == 0) {
                selectedIndex = index;
            }
            ++index;
        }
        selectedIndex = selectedIndex == -1 ? (oneItem_string_array.size() - 1) : selectedIndex;
        if (selectedIndex >= 0) {
            oneItem_string_array.size();
        }
    }

    /**
     * Lists rates in ascending ordinal order from every 1 hour up to, but not including, 50,000
     * per second. It relies on those constants having the lowest and highest ordinals of the
     * range.
     */
    public static ArrayList<String> getRateList() {
        final EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        final EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
        ArrayList<String> oneItem_string_array = new ArrayList<>();
        for (int rate = minRate.ordinal(); rate < maxRate.ordinal(); ++rate) {
            oneItem_string_array.add(EnumExperimentRate.values()[rate].toString());
        }
        return oneItem_string_array;
    }

    /**
     * A fixed list, fastest first, for the weather station; the 1-second rate is offered only when
     * the build flag enables it.
     */
    public static ArrayList<String> eliminateRates4WeatherStation() {
        ArrayList<String> oneItem_array = new ArrayList<>();

        if (BuildConfig.IS_RATE_EACH_SEC_ENABLED) {
            oneItem_array.add(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND.toString());
        }
        oneItem_array.add(EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS.toString());
        oneItem_array.add(EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.toString());
        oneItem_array.add(EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES.toString());
        oneItem_array.add(EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES.toString());
        oneItem_array.add(EnumExperimentRate.RATE_CODE_EVERY_1_HOUR.toString());
        return oneItem_array;
    }

    /**
     * Lists every rate from the connection's ceiling down to every 1 hour by ordinal, fastest
     * first. Bluetooth, USB and any unmatched connection type keep the 50,000 per second ceiling,
     * while BLE uses getBleMaxRate. A missing handler, or a ceiling at or below the floor, gives
     * an empty list.
     */
    public static ArrayList<String> eliminateWorkbookRates() {
        final EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;

        ArrayList<String> oneItem_array = new ArrayList<String>();
        if (LoggerEventHandler.sharedInstance() == null) {
            return oneItem_array;
        }

        EnumConnectionType connectionType = LoggerEventHandler.sharedInstance().getConnectionType();
        if (connectionType == EnumConnectionType.eConnectedWithBlueTooth
                || connectionType == EnumConnectionType.eConnectedWithUsb) {
            maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
        } else if (connectionType == EnumConnectionType.eConnectedWithBle) {
            maxRate = getBleMaxRate();
        }

        if (minRate.ordinal() >= maxRate.ordinal()) {
            return oneItem_array;
        }

        for (int rate = maxRate.ordinal(); rate >= minRate.ordinal(); --rate) {
            oneItem_array.add(EnumExperimentRate.values()[rate].toString());
        }

        return oneItem_array;
    }

    /**
     * Same bounds and order as eliminateWorkbookRates but returns the enum constants, so the two
     * must be changed together.
     */
    public static List<EnumExperimentRate> eliminateWorkbookRateValues() {
        final EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;

        List<EnumExperimentRate> oneItem_array = new ArrayList<>();
        if (LoggerEventHandler.sharedInstance() == null) {
            return oneItem_array;
        }

        EnumConnectionType connectionType = LoggerEventHandler.sharedInstance().getConnectionType();
        if (connectionType == EnumConnectionType.eConnectedWithBlueTooth
                || connectionType == EnumConnectionType.eConnectedWithUsb) {
            maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
        } else if (connectionType == EnumConnectionType.eConnectedWithBle) {
            maxRate = getBleMaxRate();
        }

        if (minRate.ordinal() >= maxRate.ordinal()) {
            return oneItem_array;
        }

        for (int rate = maxRate.ordinal(); rate >= minRate.ordinal(); --rate) {
            oneItem_array.add(EnumExperimentRate.values()[rate]);
        }

        return oneItem_array;
    }

    /**
     * Intersects the rate ranges. It starts from every 1 hour to 50,000 per second, lowers the
     * ceiling to getAllowedMaxRate when that is slower, then raises the floor and lowers the
     * ceiling to each sensor's own limits. For example, if a sensor allows 1 per second to 100 per
     * second and the connection allows more, the list holds 100 per second down to 1 per second
     * with every rate between them. Sensors without info are ignored.
     */
    public static ArrayList<String> eliminateRates(ArrayList<ConnectedSensorParameters> pConnectedSensors) {
        EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;

        ArrayList<String> oneItem_array = new ArrayList<String>();
        if (LoggerEventHandler.sharedInstance() == null) {
            return oneItem_array;
        }

        EnumExperimentRate maxConnectionRate = getAllowedMaxRate();
        if (maxConnectionRate.ordinal() < maxRate.ordinal()) {
            maxRate = maxConnectionRate;
        }

        for (ConnectedSensorParameters sensor : pConnectedSensors) {
            if (sensor.getSensorInfoClone(false) != null) {
                if (sensor.getSensorInfoClone(false).getMinRate().ordinal() > minRate.ordinal()) {
                    minRate = sensor.getSensorInfoClone(false).getMinRate();
                }
                if (sensor.getSensorInfoClone(false).getMaxRate().ordinal() < maxRate.ordinal()) {
                    maxRate = sensor.getSensorInfoClone(false).getMaxRate();
                }
            }
        }

        // Unlike the workbook variant, equal bounds give a one-item list; only a crossed range,
        // where no rate suits every sensor, gives an empty list.
        if (minRate.ordinal() > maxRate.ordinal()) {
            return oneItem_array;
        }

        for (int rate = maxRate.ordinal(); rate >= minRate.ordinal(); --rate) {
            oneItem_array.add(EnumExperimentRate.values()[rate].toString());
        }

        return oneItem_array;
    }

    /**
     * Copies the selected sensors into a list; the map's iteration order does not matter because
     * the bounds in eliminateRates only tighten, whatever the order.
     */
    public static ArrayList<String> eliminateRates() {
        ArrayList<ConnectedSensorParameters> connectedSensors = new ArrayList<>();
        for (String idx : LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet()) {
            ConnectedSensorParameters connectedSensor = LoggerEventHandler.sharedInstance().getSelectedSensorsList().get(idx);
            connectedSensors.add(connectedSensor);
        }
        return eliminateRates(connectedSensors);
    }

    /**
     * Same narrowing as eliminateRates(ArrayList) over the selected sensors, returning enum
     * constants instead of strings.
     */
    public static List<EnumExperimentRate> eliminateRatesValues() {
        EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;

        List<EnumExperimentRate> oneItem_array = new ArrayList<EnumExperimentRate>();
        if (LoggerEventHandler.sharedInstance() == null) {
            return oneItem_array;
        }

        EnumExperimentRate maxConnectionRate = getAllowedMaxRate();
        if (maxConnectionRate.ordinal() < maxRate.ordinal()) {
            maxRate = maxConnectionRate;
        }

        for (String idx : LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet()) {
            ConnectedSensorParameters connectedSensor = LoggerEventHandler.sharedInstance().getSelectedSensorsList().get(idx);
            if (connectedSensor.getSensorInfoClone(false) != null) {
                if (connectedSensor.getSensorInfoClone(false).getMinRate().ordinal() > minRate.ordinal()) {
                    minRate = connectedSensor.getSensorInfoClone(false).getMinRate();
                }
                if (connectedSensor.getSensorInfoClone(false).getMaxRate().ordinal() < maxRate.ordinal()) {
                    maxRate = connectedSensor.getSensorInfoClone(false).getMaxRate();
                }
            }
        }

        if (minRate.ordinal() > maxRate.ordinal()) {
            return oneItem_array;
        }

        for (int rate = maxRate.ordinal(); rate >= minRate.ordinal(); --rate) {
            oneItem_array.add(EnumExperimentRate.values()[rate]);
        }

        return oneItem_array;
    }

    /**
     * Takes an ordinal rather than the enum and returns its localized label; an ordinal matching
     * no listed rate gives "".
     */
    public static String getRateStr(int pRate) {
        Resources resources = MiLABXApplication.sharedInstance().getResources();

        if (pRate == EnumExperimentRate.RATE_CODE_MANUAL.ordinal()) {
            return resources.getString(R.string.Manual);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR.ordinal()) {
            return resources.getString(R.string.rate_every1Hour);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES.ordinal()) {
            return resources.getString(R.string.rate_every30Min);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES.ordinal()) {
            return resources.getString(R.string.rate_every10Min);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.ordinal()) {
            return resources.getString(R.string.rate_every1Min);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS.ordinal()) {
            return resources.getString(R.string.rate_every10Sec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_EVERY_1_SECOND.ordinal()) {
            return resources.getString(R.string.rate_every1Sec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_10_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_10PerSec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_25_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_25PerSec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_50_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_50PerSec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_100_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_100PerSec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_500_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_500PerSec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_1000_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_1kPerSec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_10kPerSec);
        }

        if (pRate == EnumExperimentRate.RATE_CODE_50000_PER_SECOND.ordinal()) {
            return resources.getString(R.string.rate_50kPerSec);
        }

        return "";
    }

    /**
     * applyDimension scales by the display density and the cast truncates: 10 dp at density 1.5
     * gives 15 px, and 3 dp gives 4.5, which becomes 4.
     */
    public static int dp2px(int dp, Context c) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()
        );
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the installed package; if the package lookup fails, the
     * result stays false.
     */
    public static boolean isDebugBuild(Context context) {
        boolean isDebug = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            isDebug = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {

        }
        return isDebug;
    }

    public static String getAppVersionName(Context pContext) {
        return "10.0.0";
    }

    /**
     * Returns the installed versionName, or "" when the package lookup fails.
     */
    public static String getVersionInfo(Context pContext) {
        String res = "";

        try {
            PackageInfo pInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            res = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return res;
    }

    /**
     * Compares dot-separated numeric segments from left to right, treating missing segments as 0.
     * "1.2" against "1.2.0" counts as equal and returns false, and "1.9" against "1.10" returns
     * true because 9 < 10. A segment that is not an integer, including the "" produced by an empty
     * installed version, makes Integer.parseInt throw NumberFormatException.
     */
    public static boolean isVersionLessThan(Context pContext, String pVersion) {

        String orig_ver = getVersionInfo(pContext);

        String[] thisParts = orig_ver.split("\\.");
        String[] thatParts = pVersion.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);

        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return true;
            if (thisPart > thatPart)
                return false;
        }
        return false;

    }

    /**
     * A generic sensor gets an icon only after its adapter type is resolved to something other
     * than e_noAdapter; otherwise the method returns null. Other sensors are looked up by their
     * own ID.
     */
    public static String getSensorIconUnicode(EnumSensors pSensorID) {
        if (EnumSensors.isGenericSensor(pSensorID)) {
            final EnumSensorAdapterType genericType = LoggerEventHandler.sharedInstance().updateSensorGenericType(pSensorID);
            return genericType != EnumSensorAdapterType.e_noAdapter ? LabmatesHandler.getSensorIconUnicodeByGenericID(pSensorID) : null;
        }
        return LabmatesHandler.getSensorIconUnicodeByLabmateID(pSensorID);
    }

    /**
     * Draws a filled circle with a 1 px border on a transparent ARGB bitmap of the given diameter.
     * The ColorDrawable bitmap p only supplies the size. The border is stroked at radius r - 1 and
     * the fill at r - 2 afterwards: a diameter of 20 gives radius 10, the border at 9 and the fill
     * at 8.
     */
    public static Bitmap createColoredCircleWithBorderBitmap(int pDiameter, int pColor, int pBorderColor) {
        int strokeWidth = 1;
        int color = pColor;
        Drawable d = new ColorDrawable(color);
        Bitmap p = drawableToBitmap(d, pDiameter, pDiameter);

        Bitmap output = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
// Paint
        Paint mPaintElement = new Paint();
        mPaintElement.setAntiAlias(true);
        mPaintElement.setShader(null);
        mPaintElement.setStrokeWidth(strokeWidth);

        int radius = (int) (pDiameter / 2.0f);
// Draw circle
        mPaintElement.setStyle(Paint.Style.STROKE);
        mPaintElement.setColor(pBorderColor);
        canvas.drawCircle(pDiameter / 2, pDiameter / 2, radius - strokeWidth, mPaintElement);
        mPaintElement.setStyle(Paint.Style.FILL);
        mPaintElement.setColor(pColor);
// (to overlap border, radius-strokeWidth)
        canvas.drawCircle(p.getWidth() / 2, p.getHeight() / 2, radius - (strokeWidth * 2), mPaintElement);

        return output;
    }

    /**
     * Uses Build.SERIAL when it is present and not "unknown"; otherwise it makes a new random UUID
     * on every call, so the fallback is not the same across calls or launches.
     */
    public static String getDeviceUniqueId() {
        String deviceId = Build.SERIAL;
        if (deviceId == null || StringUtils.isEmpty(deviceId) || deviceId.compareTo("unknown") == 0) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    /**
     * A BitmapDrawable returns its own bitmap, ignoring width and height. Any other drawable is
     * stretched over a new width by height ARGB bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the scale factor for the state; a state not listed yields -1, and null throws
     * NullPointerException in the switch.
     */
    public static float getenUnitStateVal(EnumUnitState pUnit) {
        switch (pUnit) {
            case BASE_UNIT_STATE: {
                return VAL_BASE_UNIT_STATE;
            }
            case KILO_UNIT_STATE: {
                return VAL_KILO_UNIT_STATE;
            }
            case MICRO_UNIT_STATE: {
                return VAL_MICRO_UNIT_STATE;
            }
            case MILLI_UNIT_STATE: {
                return VAL_MILLI_UNIT_STATE;
            }
        }
        return -1.0f;
    }

    public enum EnumUnitState {
        BASE_UNIT_STATE,
        KILO_UNIT_STATE,
        MILLI_UNIT_STATE,
        MICRO_UNIT_STATE;

        /**
         * Maps an ordinal back to its state by linear search, so the declaration order fixes the
         * meaning of stored ints; a value outside 0 to 3 throws IllegalArgumentException.
         */
        public static EnumUnitState fromValue(int value) throws IllegalArgumentException {
            for (EnumUnitState m : EnumUnitState.values()) {
                if (m.ordinal() == value) {
                    return m;
                }
            }
            throw new IllegalArgumentException("Invalid state: " + value);
        }
    }


    /**
     * Reads the display name from the first row of the content query; it returns null when the
     * provider has no DISPLAY_NAME column.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
            return cursor.getString(nameIndex);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the selected-sensor keys and the running folder's data branches. It runs only when
     * the active experiment is empty or pForceUpdate is set. Each key must have at least three
     * '#'-separated parts, with an integer third part, or parsing throws. The fourth part becomes
     * the stored default measurement index: with a stored index of 1, "a#b#2#0" becomes "a#b#2#1".
     * If there is no running folder, nothing changes, not even the keys.
     */
    public static void updateSelectedSensorsListAndBranches(ContextWrapper pContextWrapper, boolean pForceUpdate) {
        if (!MiLABXDataHandler.AppData.getActiveExperiment().isEmpty() && !pForceUpdate) {
            return;
        }

        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getRunningFolder();
        if (folder == null) {
            //experiment is not initialized properly. cannot add branch
            return;
        }
        //clear all previous branches
        folder.getDataBranches().clear();
        ConcurrentHashMap<String, ConnectedSensorParameters> old_sensor_list = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        ConcurrentHashMap<String, ConnectedSensorParameters> tmp_sensors_list = new ConcurrentHashMap<String, ConnectedSensorParameters>();
        for (Map.Entry<String, ConnectedSensorParameters> entry : old_sensor_list.entrySet()) {

            ConnectedSensorParameters sensor = entry.getValue();
            String old_key = entry.getKey();
            String[] old_key_split = old_key.split("#");

            // the third key part is the input channel
            int sensor_input_ch = Integer.parseInt(old_key_split[2]);

            int defaultSensorMeasurementIndex = MiLABXSharedPreferences.measurementUnitIndex(pContextWrapper, sensor.getUserSensorId(), sensor_input_ch);

            String newKey = old_key_split[0] + "#" + old_key_split[1] + "#" + old_key_split[2] + "#" + defaultSensorMeasurementIndex;
            tmp_sensors_list.put(newKey, sensor);

            //update branches
            MiLABXDataBranch.EnumDataOrigen origen = (folder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) ? MiLABXDataBranch.EnumDataOrigen.PHOTOGATE : MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR;
            MiLABXDataBranch defaultDataBranch = new MiLABXDataBranch(folder, sensor, Integer.parseInt(old_key_split[2]),
                    defaultSensorMeasurementIndex, origen);
            folder.addBranch(defaultDataBranch);
        }
        // The new map is fully built before the old one is cleared and replaced, so during the
        // loop the old entries remain readable. Anyone still holding the old map afterwards sees
        // it empty.
        old_sensor_list.clear();
        LoggerEventHandler.sharedInstance().setSelectedSensorsList(tmp_sensors_list);
    }

    /**
     * Same key rewrite as updateSelectedSensorsListAndBranches, without touching folders or
     * branches; it therefore does not need a running folder.
     */
    public static void updateSelectedSensorsList(ContextWrapper pContextWrapper, boolean pForceUpdate) {
        if (!MiLABXDataHandler.AppData.getActiveExperiment().isEmpty() && !pForceUpdate) {
            return;
        }
        ConcurrentHashMap<String, ConnectedSensorParameters> old_sensor_list = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        ConcurrentHashMap<String, ConnectedSensorParameters> tmp_sensors_list = new ConcurrentHashMap<String, ConnectedSensorParameters>();
        for (Map.Entry<String, ConnectedSensorParameters> entry : old_sensor_list.entrySet()) {
            ConnectedSensorParameters sensor = entry.getValue();
            String old_key = entry.getKey();
            String[] old_key_split = old_key.split("#");

            int defaultSensorMeasurementIndex = MiLABXSharedPreferences.measurementUnitIndex(pContextWrapper, sensor.getUserSensorId(), Integer.parseInt(old_key_split[2]));

            String newKey = old_key_split[0] + "#" + old_key_split[1] + "#" + old_key_split[2] + "#" + defaultSensorMeasurementIndex;
            tmp_sensors_list.put(newKey, sensor);
        }
        old_sensor_list.clear();
        LoggerEventHandler.sharedInstance().setSelectedSensorsList(tmp_sensors_list);
    }

    /**
     * The bounds are inclusive: with minimum 0 and maximum 100, a value of 100 returns "" and
     * 100.5 returns the formatted message carrying both limits.
     */
    public static String checkBoundForSensor(Resources pRes, SensorParameters pSensor, int pMeasurementIndex, int pSensorViewIndex, float pNewValue) {
        MeasurementViewParameters sensorParameters = (MeasurementViewParameters) pSensor.getMeasurement(pMeasurementIndex).getViews().get(pSensorViewIndex);
        float maximum = sensorParameters.getMaximum();
        float minimum = sensorParameters.getMinimum();
        if (pNewValue < minimum || pNewValue > maximum) {
            return String.format(pRes.getString(R.string.value_out_of_bounds_text), minimum, maximum);
        }

        return "";
    }

    /**
     * Orders entries by value with case-sensitive String.compareTo, so uppercase sorts before
     * lowercase. Collections.sort is stable, so equal values keep the input map's iteration order.
     * The LinkedHashMap preserves the sorted order for the caller. A null value throws
     * NullPointerException in the comparator.
     */
    public static Map<String, String> sortByValue(Map<String, String> pUnsortedMap) {
        Set<Map.Entry<String, String>> entries = pUnsortedMap.entrySet();
        List<Map.Entry<String, String>> listOfEntries = new ArrayList<Map.Entry<String, String>>(entries);

        Collections.sort(listOfEntries, new Comparator() {
            public int compare(Object object1, Object object2) {
                Map.Entry entry1 = (Map.Entry) object1;
                Map.Entry entry2 = (Map.Entry) object2;
                return ((String) entry1.getValue()).compareTo((String) entry2.getValue());
            }
        });

        Map<String, String> sortedMap = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : listOfEntries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Checks only the first whitespace-separated token, so "12 abc" counts as valid, while null,
     * "" and all-whitespace strings do not. Scanner parses with the default locale, so which
     * decimal and grouping separators are accepted depends on the device.
     */
    public static boolean isValidNumber(String pString) {

        boolean result = false;

        if (pString == null)
            return result;

        Scanner sc = new Scanner(pString);
        if (!sc.hasNext()) {
            return result;
        }

        if (sc.hasNextDouble()) {
            return true;
        }
        // check if next token is a float
        else if (sc.hasNextFloat()) {
            return true;
        }
        // check if next token is a big decimal
        else if (sc.hasNextBigDecimal()) {
            return true;
        }
        // check if next token is a big integer
        else if (sc.hasNextBigInteger()) {
            return true;
        }
        // check if next token is a short
        else if (sc.hasNextShort()) {
            return true;
        }
        // check if next token is an int
        else if (sc.hasNextInt()) {
            return true;
        }
        return result;
    }

    /**
     * With no path, the method measures a file in the app's private files directory through
     * available() and returns 0 when the file cannot be opened. With a path, it joins the path and
     * file name, adding a separator only if one is missing, and returns File.length, which is 0
     * for a missing file.
     */
    public static long getFileLength(Context pContext, String pPath, String pFileName) {
        if (pPath == null) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(pContext.getFilesDir() + File.separator + pFileName);
            } catch (FileNotFoundException e) {
                return 0;
            }
            long fileSize = 0;
            try {
                fileSize = inputStream.available();
            } catch (IOException e) {
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            return fileSize;
        } else {
            String filePath = pPath.endsWith(File.separator) ? pPath : pPath + File.separator;
            return new File(filePath + pFileName).length();
        }
    }

    /**
     * Deletes children before their directory, because a directory must be empty to be removed.
     * The boolean results of delete are not checked, so a file that cannot be deleted is silently
     * left behind.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static void Log(boolean pIsNetworkRequestLog, String msg, String pUrl, int resultCode) {
        return;
    }


    /**
     * Opens the password-recovery page in a browser. The server index stored in preferences picks
     * the host. The default locale forms the first path segment, and any locale containing "zh"
     * becomes "zh-CN" while others keep Locale.toString form such as "en_US". If the index matches
     * no case, the link stays "".
     */
    public static void handleForgotPassword(Activity pActivity) {
        Context applicationContext = pActivity.getApplicationContext();
        String currentLocale = Locale.getDefault().toString();
        if (Locale.getDefault().toString().contains("zh")) {
            currentLocale = "zh-CN";
        }
        String link = "";
        switch (MiLABXSharedPreferences.getCurrentServerIndex(applicationContext)) {
            case MiLABXSharedPreferences.SPINNER_SERVER_DEV_INDEX:
                link = "http://store2-dev.labportal-test.example/" + currentLocale + "/login/view/?retrievepassword=email";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_STAGING_INDEX:
                link = "http://activitystore.staging.labportal.example" + "/" + currentLocale + "/login/view/?retrievepassword=email";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_QA_INDEX:
                link = "http://store2-qa.labportal-test.example/" + currentLocale + "/login/view/?retrievepassword=email";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_PRODUCTION_INDEX:
                link = "https://account.labportal.example/" + currentLocale + "/login/view/?retrievepassword=email";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_MAKETING_INDEX:
                link = "http://store.labportal-test.example/" + currentLocale + "/login/view/?retrievepassword=email";
                break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        pActivity.startActivity(intent);
    }

    /**
     * Builds the sign-up page link the same way as handleForgotPassword, with the same locale
     * handling, but passes the activity itself when reading the server index.
     */
    public static void handleSignUp(Activity pActivity) {
        Context applicationContext = pActivity;
        String currentLocale = Locale.getDefault().toString();
        if (Locale.getDefault().toString().contains("zh")) {
            currentLocale = "zh-CN";
        }
        String link = "";
        switch (MiLABXSharedPreferences.getCurrentServerIndex(applicationContext)) {
            case MiLABXSharedPreferences.SPINNER_SERVER_DEV_INDEX:
                link = "http://um2-dev.labportal-test.example/" + currentLocale + "/signup/android";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_STAGING_INDEX:
                link = "http://usermanagement.staging.labportal.example/" + currentLocale + "/signup/android";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_QA_INDEX:
                link = "http://um2-qa.labportal-test.example/" + currentLocale + "/signup/android";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_PRODUCTION_INDEX:
                link = "https://account.labportal.example/" + currentLocale + "/signup/android";
                break;
            case MiLABXSharedPreferences.SPINNER_SERVER_MAKETING_INDEX:
                link = "https://account.labportal-test.example/" + currentLocale + "/signup/android";
                break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        pActivity.startActivity(intent);
    }

    public static void Log_application_error(Context pContext, String pMessage, Throwable pThrowable) {

        if (MiLABXSharedPreferences.getShowNetworkLogs(pContext) == false)
            return;
    }

    public static void Log_application_warning(Context pContext, String pMessage) {
    }

    /**
     * Makes the experiment name usable in a file name by turning spaces into underscores and
     * colons into dots, so "Run 1 10:30" becomes "Run_1_10.30". It then asks the persister for the
     * video path of the given repetition.
     */
    public static File getOutputMediaFile(Context pContext, int pRepetition) {
        String experiment_name = MiLABXDataHandler.AppData.getActiveExperiment().getExperimentName();
        experiment_name = experiment_name.replace(" ", "_");
        experiment_name = experiment_name.replace(":", ".");
        return MiLABXFilePersister.getVideoOutputFilePathForExperiment(pContext, experiment_name,pRepetition);
    }

    /**
     * Parses with US symbols whatever the device locale, so "1,234.5" gives 1234.5.
     * NumberFormat.parse reads from the start of the string and stops at the first character it
     * cannot use. Any failure, including null input, is rethrown as NumberFormatException with the
     * input in the message.
     */
    public static Double ParseDoubleLocale(String pNumber) {
        try {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            Number number = nf.parse(pNumber);
            return number.doubleValue();
        } catch (Exception e) {
        }
        throw new NumberFormatException("Invalid double: " + pNumber);
    }

    /**
     * Same US-locale parsing as ParseDoubleLocale, narrowed to float.
     */
    public static Float ParseFloatLocale(String pNumber) {
        try {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            Number number = nf.parse(pNumber);
            return number.floatValue();
        } catch (Exception e) {
        }
        throw new NumberFormatException("Invalid float: " + pNumber);
    }

    //
    // Enum list that holds types of downloading files
    //
    public enum EnumStoreFileTypes {
        en_topicsIcon,
        en_activityResourcesArchive,
        en_activityIcon,
        en_activityNavIcon,
        en_topicNavIcon,
        en_Thumb1,
        en_Thumb2,
        en_Thumb3,
        en_All
    }

    /**
     * Returns the type's prefix followed by the name; en_All, or any type without a prefix, yields
     * null.
     */
    public static String getFileNameBasedOnType(Context pContext, String pName, EnumStoreFileTypes pType) {
        String prefix = null;
        switch (pType.ordinal()) {
            case 0:
                prefix = "topics_icon_";
                break;
            case 1:
                prefix = "activity_resources_";
                break;
            case 2:
                prefix = "activities_icon_";
                break;
            case 3:
                prefix = "activities_nav_icon_";
                break;
            case 4:
                prefix = "topic_nav_icon_";
                break;
            case 5:
                prefix = "activity_thumb1_";
                break;
            case 6:
                prefix = "activity_thumb2_";
                break;
            case 7:
                prefix = "a*ctivity_thumb3_";
                break;
        }
        if (prefix == null) {
            return null;
        }
        return (prefix + pName);

    }


    public enum EnumSmartPulleyWheelRadius {
        /**
         * The small wheel is given as a float literal, so the stored double is the float's value
         * widened, not exactly 23.8.
         */
        eBigWheel(31.5),
        eSmallWheel(23.8f);

        private final double mWheelRadius;

        EnumSmartPulleyWheelRadius(double pWheelRadiuse) {
            this.mWheelRadius = pWheelRadiuse;
        }

        public double getVal() {
            return mWheelRadius;
        }

        /**
         * Only the big wheel is listed, formatted with two decimals in the default locale, which
         * gives "31.50".
         */
        public static List<String> getValues() {
            List<String> oneItem_array = new ArrayList<String>();
            oneItem_array.add(String.format("%.2f", EnumSmartPulleyWheelRadius.eBigWheel.getVal()));
            return oneItem_array;
        }
    }


    public enum EnumRotaryMotionWheelRadius {
        eSmallWheel(6.00f),
        eMediumWheel(15.00f),
        eBigWheel(25.00f);

        private final float mWheelRadius;

        EnumRotaryMotionWheelRadius(float pWheelRadius) {
            this.mWheelRadius = pWheelRadius;
        }

        public float getVal() {
            return mWheelRadius;
        }

        /**
         * Lists all three radii in declaration order with two decimals in the default locale:
         * "6.00", "15.00", "25.00".
         */
        public static List<String> getValues() {
            List<String> oneItem_array = new ArrayList<String>();
            oneItem_array.add(String.format("%.2f", EnumRotaryMotionWheelRadius.eSmallWheel.getVal()));
            oneItem_array.add(String.format("%.2f", EnumRotaryMotionWheelRadius.eMediumWheel.getVal()));
            oneItem_array.add(String.format("%.2f", EnumRotaryMotionWheelRadius.eBigWheel.getVal()));
            return oneItem_array;
        }

    }

}
