/*
 * Gathers static helpers for a data-logging app: plot-color assignment, number and rate
 * formatting, sampling-rate conversions, view animations, bitmaps and small Android lookups. Plot
 * colors live in a shared 20-by-20 static grid indexed by sensor and measurement.
 * refreshSensorsColors fills that grid from the connected-sensor list through two cycling palette
 * cursors, and getPlotColor reads it back. Rate helpers translate among EnumExperimentRate codes,
 * ExperimentInterval records and EnumSamplingRateUnit counts. eliminateRates narrows the
 * selectable rates to what the selected sensors allow, and eliminateRatesAdnUpdatePreferenced then
 * stores a valid one. Many helpers read the LoggerEventHandler, LabmatesHandler and
 * MiLABXApplication singletons.
 */
package fourier.milabx.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MeasurementViewParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Set;

public class AppUtils {
    public static final String EXTRA_EXP_NAME = "exp_name";
    public static final String EXTRA_FUNCTION_ID = "EXTRA_FUNCTION_ID";
    public static final String EXTRA_FUNCTION_TEMPLATE = "EXTRA_FUNCTION_TEMPLATE";
    public static final String EXTRA_IN_CONNECTING_PHASE = "EXTRA_IN_CONNECTING_PHASE";
    public static final String EXTRA_LISTENER = "EXTRA_LISTENER";
    public static final String EXTRA_SENSOR_CHANNEL_INDEX = "EXTRA_SENSOR_CHANNEL_INDEX";
    public static final String EXTRA_SENSOR_ID = "EXTRA_SENSOR_ID";
    public static final String EXTRA_SENSOR_MEASUREMENT_INDEX = "EXTRA_SENSOR_MEASUREMENT_INDEX";
    public static final String EXTRA_SENSOR_SUBCHANNEL_INDEX = "EXTRA_SENSOR_SUBCHANNEL_INDEX";
    public static final String EXTRA_SENSOR_VIEW_INDEX = "EXTRA_SENSOR_VIEW_INDEX";

    public static final int RESULT_OK = 0;
    /**
     * Multipliers returned for each EnumUnitState by getUnitStateVal and getenUnitStateVal: micro
     * 1e-6, base 1, kilo 1000, milli 0.001.
     */
    static final float VAL_MICRO_UNIT_STATE = 1e-06f;
    static final float VAL_BASE_UNIT_STATE = 1.0f;
    static final float VAL_KILO_UNIT_STATE = 1000.0f;
    static final float VAL_MILLI_UNIT_STATE = 0.001f;
    /**
     * Byte widths of Java primitives; DOUBLE_SIZE sizes the buffer used by reverseDouble.
     */
    static public final int INTEGER_SIZE = 4;
    static public final int DOUBLE_SIZE = 8;
    static public final int SHORT_SIZE = 2;
    static public final int BOOLEAN_SIZE = 1;
    static public final int CHAR_SIZE = 2;

    /**
     * Unit codes held in ExperimentInterval.DefaultUnit and switched on by getTimeUnitString and
     * getBlackBoxSamplingRateUnitByMilabSamplingRateUnit; SAMPLES_UNIT marks the manual interval.
     */
    public static final short SAMPLES_UNIT = 7;
    public static final short MICROSECOND_UNIT = 1;
    public static final short MILLISEC_UNIT = 2;
    public static final short SECOND_UNIT = 3;
    public static final short MINUTE_UNIT = 4;
    public static final short HOUR_UNIT = 5;
    public static final short DAY_UNIT = 6;

    public final static double NO_VAL_POS = 9999999;
    /**
     * Sentinel for a missing reading. Both number formatters compare against it exactly and print
     * the N/A resource string instead of a number.
     */
    public final static double NO_VAL = -9999999;
    /**
     * Rows and columns of plotColors: up to 20 sensors, each with up to 20 measurement colors. An
     * index of 20 or more throws ArrayIndexOutOfBoundsException.
     */
    public static final int MaxAmountOfConnectedSensors = 20;
    public static final int MinorPlotColorAmount = 20;
    public static final int MajorPlotColorAmount = 20;

    /**
     * Palette for each sensor's first measurement, cycled by getNextPrimaryPlotColor. Every entry
     * has alpha 255, so no entry equals 0, which lets the setters treat a 0 slot in plotColors as
     * unassigned.
     */
    private static int[] primaryColorsPool = new int[]{
            Color.argb(255, 223, 56, 53),
            Color.argb(255, 0, 158, 152),
            Color.argb(255, 223, 60, 144),
            Color.argb(255, 211, 167, 26),
            Color.argb(255, 144, 64, 214),
            Color.argb(255, 36, 133, 186),
            Color.argb(255, 238, 120, 41),
            Color.argb(255, 3, 70, 126),
            Color.argb(255, 238, 191, 89),
            Color.argb(255, 216, 54, 58),
            Color.argb(255, 112, 56, 14),
            Color.argb(255, 19, 93, 22),
            Color.argb(255, 158, 223, 33),
            Color.argb(255, 93, 83, 140),
            Color.argb(255, 255, 115, 1),
            Color.argb(255, 0, 161, 222),
            Color.argb(255, 158, 133, 173),
            Color.argb(255, 137, 6, 6),
            Color.argb(255, 163, 117, 8),
            Color.argb(255, 86, 146, 146)
    };

    /**
     * Palette for measurements after the first, cycled by getNextSecondaryPlotColor. The cursor is
     * reset per sensor, so each sensor's extra measurements start again from entry 0.
     */
    private static int[] secondaryColorsPool = new int[]{
            Color.argb(255, 193, 166, 19),
            Color.argb(255, 0, 158, 158),
            Color.argb(255, 234, 117, 177),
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
            Color.argb(255, 159, 206, 208)
    };




    /**
     * Cursors into the two palettes, shared by every caller. They only grow and are reduced modulo
     * the palette length on read, so the 21st primary request wraps back to the first color.
     */
    static int m_lastPrimaryColorInd = 0;
    static int m_lastSecondaryColorInd = 0;
    /**
     * Assigned color per [sensorIndex][measurementIndex], where 0 means no color yet.
     * refreshSensorsColors replaces the whole array with a zeroed one.
     */
    public static int [][] plotColors = new int[MaxAmountOfConnectedSensors][MinorPlotColorAmount];


    /**
     * Scale prefix of a displayed unit; getUnitStateVal turns each constant into its numeric
     * multiplier.
     */
    public static enum EnumUnitState {
        BASE_UNIT_STATE,
        KILO_UNIT_STATE,
        MILLI_UNIT_STATE,
        MICRO_UNIT_STATE;

        /**
         * Decodes a stored int by ordinal, so BASE is 0, KILO 1, MILLI 2 and MICRO 3. Reordering
         * the constants changes how stored values decode, and any other int throws
         * IllegalArgumentException.
         */
        public static EnumUnitState fromValue(int type) throws IllegalArgumentException {
            for (EnumUnitState rt : values()) {
                if (rt.ordinal() == type) {
                    return rt;
                }
            }
            throw new IllegalArgumentException("Invalid state: " + type);
        }
    }

    ;

    private static void testColor() {
        for (int i = 0; i < primaryColorsPool.length; i++) {
        }
        for (int i = 0; i < secondaryColorsPool.length; i++) {
        }
    }

    /**
     * Reads a color stored earlier by the setters. A negative index returns 0 (fully transparent),
     * the same value an unassigned slot holds, while an index of 20 or more throws.
     */
    public static int getPlotColor(int sensorIndex, int measurementIndex) {
        if (sensorIndex >= 0 && measurementIndex >= 0) {
            int color = plotColors[sensorIndex][measurementIndex];
            return color;
        } else {
            return Color.argb(0, 0, 0, 0);
        }
    }

    ;


    /**
     * Returns the current primary entry and then advances the cursor; with 20 entries, cursor 23
     * yields entry 3.
     */
    private static int getNextPrimaryPlotColor() {
        return primaryColorsPool[m_lastPrimaryColorInd++ % primaryColorsPool.length];
    }

    ;


    /**
     * Returns the current secondary entry and then advances the cursor, wrapping every 20 calls
     * like the primary one.
     */
    public static int getNextSecondaryPlotColor() {
        return secondaryColorsPool[m_lastSecondaryColorInd++ % secondaryColorsPool.length];
    }

    ;


    /**
     * Colors every measurement of a sensor whose measurement count comes from LoggerEventHandler's
     * parameters for its type. Measurement 0 resets the secondary cursor and takes a primary color
     * only if its slot is still 0. Later measurements always take fresh secondary colors. Example
     * on a fresh grid with three measurements: measurement 0 gets the next primary color, 1 gets
     * secondary entry 0, and 2 gets secondary entry 1.
     */
    public static void setPlotColorsForExternalSensor(int sensorIndex, EnumSensors sersorType) {
        int colorInd;
        // The count must not exceed 20, the column count of plotColors.
        int amountOfMeasurements = LoggerEventHandler.sharedInstance().getSensorParameters(sersorType).getMeasurementsCount();

        for (int measurementInd = 0; measurementInd < amountOfMeasurements; measurementInd++) {
            if (measurementInd == 0) {
                m_lastSecondaryColorInd = 0;

                // An existing color is kept. Only an empty slot draws from the primary palette,
                // and only that draw advances the shared primary cursor.
                if (plotColors[sensorIndex][measurementInd] == 0)
                    plotColors[sensorIndex][measurementInd] = getNextPrimaryPlotColor();
            } else {
                colorInd = getNextSecondaryPlotColor();
                plotColors[sensorIndex][measurementInd] = colorInd;
            }
        }
    }

    ;


    /**
     * Colors one measurement of a built-in sensor. Callers must pass measurement 0 before the
     * others, because that call resets the secondary cursor. Each later index then takes the next
     * secondary color in call order, not one chosen by its own index.
     */
    public static void setPlotColorsForInternalSensor(int sensorIndex, int measurementInd) {
        int colorInd;

        if (measurementInd == 0) {
            m_lastSecondaryColorInd = 0;

            if (plotColors[sensorIndex][measurementInd] == 0)
                plotColors[sensorIndex][measurementInd] = getNextPrimaryPlotColor();
        } else {
            colorInd = getNextSecondaryPlotColor();
            plotColors[sensorIndex][measurementInd] = colorInd;
        }
    }

    ;


    /**
     * Rebuilds every plot color from scratch in the order of the connected-sensors list. Zeroing
     * the grid and resetting the primary cursor makes sensors draw primary colors again from entry
     * 0 in list order, so the result is repeatable. Built-in sensors use fixed measurement counts
     * of one, two, three or six; any other sensor is sized from its sensor parameters.
     */
    public static void refreshSensorsColors() {
        // A new int array is all zeros, so every measurement-0 slot counts as unassigned below.
        plotColors = new int[MaxAmountOfConnectedSensors][MinorPlotColorAmount];
        m_lastPrimaryColorInd = 0;

        // The list index is also the row in plotColors, so the list must hold at most 20 sensors.
        for (int i = 0; i < LoggerEventHandler.sharedInstance().getConnectedSensorsList().size(); i++) {
            switch (LoggerEventHandler.sharedInstance().getConnectedSensorsList().get(i).getUserSensorId()) {
                case DEVICE_INTERNAL_MICROPHONE:
                case DEVICE_INTERNAL_SOUND:
                case DEVICE_INTERNAL_CAMERA:
                case DEVICE_INTERNAL_CPU_TEMPERATURE: {
                    setPlotColorsForInternalSensor(i, 0);
                }
                break;

                // Two measurements: measurement 0 takes a primary color and measurement 1 takes
                // secondary entry 0.
                case DEVICE_INTERNAL_HEART_RATE: {
                    setPlotColorsForInternalSensor(i, 0);
                    setPlotColorsForInternalSensor(i, 1);
                }
                break;

                case DEVICE_INTERNAL_ACCELEROMETER: {
                    setPlotColorsForInternalSensor(i, 0);
                    setPlotColorsForInternalSensor(i, 1);
                    setPlotColorsForInternalSensor(i, 2);
                }
                break;


                // Six measurements: one primary color, then secondary entries 0 through 4.
                case DEVICE_INTERNAL_LOCATION: {
                    setPlotColorsForInternalSensor(i, 0);
                    setPlotColorsForInternalSensor(i, 1);
                    setPlotColorsForInternalSensor(i, 2);
                    setPlotColorsForInternalSensor(i, 3);
                    setPlotColorsForInternalSensor(i, 4);
                    setPlotColorsForInternalSensor(i, 5);
                }
                break;

                default: {
                    setPlotColorsForExternalSensor(i, LoggerEventHandler.sharedInstance().getConnectedSensorsList().get(i).getUserSensorId());
                }
                break;
            }
        }
    }

    ;


    /**
     * Formats with up to three fraction digits and drops trailing zeros, using DecimalFormat's
     * default half-even rounding and the default locale's symbols: 1.23456 gives "1.235" and 2.50
     * gives "2.5".
     */
    public static String roundFloat(float number) {
        DecimalFormat df = new DecimalFormat("#.###");
        return df.format(number);
    }

    ;


    /**
     * Same pattern as roundFloat for doubles; 7.0 gives "7".
     */
    public static String roundDouble(double number) {
        DecimalFormat df = new DecimalFormat("#.###");
        return df.format(number);
    }

    ;


    /**
     * Full-range form: tiny values stay in fixed-point, and only values above one million switch
     * to scientific notation.
     */
    public static String Double2String_simple(double dObj, int decimalDigits) {
        return AppUtils.Double2String_simple(dObj, decimalDigits, true);
    }

    ;


    /**
     * Chooses among three outputs: the N/A string for NO_VAL, scientific notation, or fixed-point
     * with exactly decimalDigits digits. Scientific is used above 1,000,000, or, with bFull false,
     * for a nonzero value whose magnitude is at most 10^-decimalDigits. With two digits, 1234567.0
     * gives "1.23E6", 0.004 with bFull false gives "4E-3", and 3.14159 gives "3.14". Only the
     * positive side is compared with the threshold, so -2000000 takes the fixed branch.
     */
    public static String Double2String_simple(double dObj, int decimalDigits, boolean bFull) {
        // 10^6, so the scientific threshold is one million.
        double horizonVal = Math.pow(10, 5 + 1);

        if (dObj == AppUtils.NO_VAL) {
            return MiLABXApplication.sharedInstance().getApplicationContext().getResources().getString(R.string.N_A);
        } else if ((dObj > horizonVal) ||
                ((!bFull) && (dObj != 0) && ((Math.abs(dObj) <= Math.pow(10, -decimalDigits))))) {
            // Builds a pattern such as "0.##E0" for two digits: one integer digit, up to
            // decimalDigits optional fraction digits, and an exponent.
            String formatString = "0.";
            for (int i = 0; i < decimalDigits; i++) {
                formatString += "#";
            }

            formatString += "E0";

            DecimalFormat df = new DecimalFormat(formatString);


            return df.format(dObj);


        } else {
            // For two digits the format becomes "%.02f", where the leading 0 is read as part of
            // the precision 2. The value is first rounded by roundNumber and then printed with
            // exactly that many digits in the default locale.
            return String.format("%.0" + decimalDigits + "f", AppUtils.roundNumber(dObj, decimalDigits));
        }
    }

    ;


    /**
     * Maps a rate given as a count per EnumSamplingRateUnit to one of the shared
     * ExperimentInterval instances. Only the listed pairs are recognized; any other pair, such as
     * 5 per second, returns null, so callers must check. Example: 6 per minute maps to the
     * 10-second interval, the count getSamplesPerTimeUnitByTimeInterval gives for 10 s.
     */
    public static ExperimentInterval getExperimentIntervalFromLabmateRate(int rate, EnumSamplingRateUnit rateUnit) {
        ExperimentInterval interval = null;
        switch (rateUnit) {
            case samplesPerSecond: {
                switch (rate) {
                    case 1:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
                        break;

                    case 10:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_10_PER_SECOND);
                        break;

                    case 25:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
                        break;

                    case 50:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_50_PER_SECOND);
                        break;

                    case 100:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_100_PER_SECOND);
                        break;

                    case 500:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_500_PER_SECOND);
                        break;

                    case 1000:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_1000_PER_SECOND);
                        break;

                    case 10000:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_10000_PER_SECOND);
                        break;

                    case 50000:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_50000_PER_SECOND);
                        break;
                }
            }
            break;

            case samplesPerMinute: {
                switch (rate) {
                    case 1:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE);
                        break;

                    case 6:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS);
                        break;
                }
            }
            break;

            case samplesPerHour: {
                switch (rate) {
                    case 1:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_HOUR);
                        break;

                    case 2:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES);
                        break;

                    case 6:
                        interval = getExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES);
                        break;
                }
            }
            break;
        }

        return interval;
    }

    ;


    /**
     * Shared intervals returned by getExperimentInterval. Arguments are the interval in seconds,
     * the same span counted in DefaultUnit, and that unit; 30 minutes is 1800 seconds, multiplier
     * 30, MINUTE_UNIT. The manual entry uses 1, 1 and SAMPLES_UNIT.
     */
    private static final ExperimentInterval expInterval_manual = new ExperimentInterval((float) 1, (double) 1, SAMPLES_UNIT);
    private static final ExperimentInterval expInterval_1h = new ExperimentInterval(1 * 60 * 60, 1, HOUR_UNIT);
    private static final ExperimentInterval expInterval_30m = new ExperimentInterval(30 * 60, 30, MINUTE_UNIT);
    private static final ExperimentInterval expInterval_10m = new ExperimentInterval(10 * 60, 10, MINUTE_UNIT);
    private static final ExperimentInterval expInterval_1m = new ExperimentInterval(1 * 60, 1, MINUTE_UNIT);
    private static final ExperimentInterval expInterval_10s = new ExperimentInterval(10, 10, SECOND_UNIT);
    private static final ExperimentInterval expInterval_1s = new ExperimentInterval(1, 1, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_1s = new ExperimentInterval((float) 0.1, 0.1, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_04s = new ExperimentInterval((float) 0.04, 0.04, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_02s = new ExperimentInterval((float) 0.02, 0.02, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_01s = new ExperimentInterval((float) 0.01, 0.01, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_002s = new ExperimentInterval((float) 0.002, 0.002, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_001s = new ExperimentInterval((float) 0.001, 0.001, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_0001s = new ExperimentInterval((float) 0.0001, 0.0001, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_00002s = new ExperimentInterval((float) 0.00002, 0.00002, SECOND_UNIT);
    private static final ExperimentInterval expInterval_0_00001s = new ExperimentInterval((float) 0.00001, 0.00001, SECOND_UNIT);


    /**
     * Swaps the byte order of a 32-bit int between big- and little-endian, so 0x01020304 becomes
     * 0x04030201.
     */
    public static Integer reverseInt(int i) {
        return Integer.reverseBytes(i);
    }

    /**
     * Swaps the two bytes of a short. The argument is unboxed, so it must not be null.
     */
    public static short reverseShort(Short sh) {
        return Short.reverseBytes(sh);
    }

    /**
     * Swaps the byte order of a double by writing its eight bytes big-endian and reading the same
     * buffer back little-endian. getDouble(0) reads at an absolute index, so the position left by
     * putDouble does not matter.
     */
    public static double reverseDouble(double d) {
        ByteBuffer inBuffer = ByteBuffer.allocate(DOUBLE_SIZE).order(ByteOrder.BIG_ENDIAN);
        return inBuffer.putDouble(d).order(ByteOrder.LITTLE_ENDIAN).getDouble(0);
    }

    ;


    /**
     * Returns the shared interval for a rate code. Codes not listed, including RATE_CODE_MANUAL,
     * fall to the manual interval instead of throwing.
     */
    public static ExperimentInterval getExperimentInterval(EnumExperimentRate curRate) {
        switch (curRate) {
            case RATE_CODE_EVERY_1_HOUR:
                return expInterval_1h;

            case RATE_CODE_EVERY_30_MINUTES:
                return expInterval_30m;

            case RATE_CODE_EVERY_10_MINUTES:
                return expInterval_10m;

            case RATE_CODE_EVERY_1_MINUTE:
                return expInterval_1m;

            case RATE_CODE_EVERY_10_SECONDS:
                return expInterval_10s;

            case RATE_CODE_EVERY_1_SECOND:
                return expInterval_1s;

            case RATE_CODE_10_PER_SECOND:
                return expInterval_0_1s;

            case RATE_CODE_25_PER_SECOND:
                return expInterval_0_04s;

            case RATE_CODE_50_PER_SECOND:
                return expInterval_0_02s;

            case RATE_CODE_100_PER_SECOND:
                return expInterval_0_01s;

            case RATE_CODE_500_PER_SECOND:
                return expInterval_0_002s;

            case RATE_CODE_1000_PER_SECOND:
                return expInterval_0_001s;

            case RATE_CODE_10000_PER_SECOND:
                return expInterval_0_0001s;

            case RATE_CODE_50000_PER_SECOND:
                return expInterval_0_00002s;

            default:
                return expInterval_manual;
        }
    }

    ;


    /**
     * Picks the unit for an interval in seconds: up to 1 s gives per second, over 1 s up to 60 s
     * gives per minute, and above that per hour. So 0.5 s gives samplesPerSecond, 10 s
     * samplesPerMinute and 600 s samplesPerHour. The thresholds match
     * getSamplesPerTimeUnitByTimeInterval.
     */
    public static EnumSamplingRateUnit getSamplingRateUnitByTimeInterval(float timeInterval) {
        EnumSamplingRateUnit samplingRateUnit;
        if (timeInterval <= 1) {
            samplingRateUnit = EnumSamplingRateUnit.samplesPerSecond;
        } else if (timeInterval <= 60) {
            samplingRateUnit = EnumSamplingRateUnit.samplesPerMinute;
        } else {
            samplingRateUnit = EnumSamplingRateUnit.samplesPerHour;
        }

        return samplingRateUnit;
    }

    ;


    /**
     * Converts SECOND_UNIT, MINUTE_UNIT and HOUR_UNIT to EnumSamplingRateUnit. Every other code,
     * including MILLISEC_UNIT and SAMPLES_UNIT, yields samplesPerSecond.
     */
    public static EnumSamplingRateUnit getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(int samplingRateUnit) {
        EnumSamplingRateUnit samplingRateUnitVal = EnumSamplingRateUnit.samplesPerSecond;

        switch (samplingRateUnit) {
            case SECOND_UNIT: {
                samplingRateUnitVal = EnumSamplingRateUnit.samplesPerSecond;
            }
            break;

            case MINUTE_UNIT: {
                samplingRateUnitVal = EnumSamplingRateUnit.samplesPerMinute;
            }
            break;

            case HOUR_UNIT: {
                samplingRateUnitVal = EnumSamplingRateUnit.samplesPerHour;
            }
            break;
        }

        return samplingRateUnitVal;
    }

    ;


    /**
     * Moves the view horizontally by fromXDelta pixels over 100 ms; despite its name, the
     * parameter is the end offset of the TranslateAnimation. animateToRight becomes fill-after, so
     * the view stays at the end offset only when it is true and otherwise snaps back. As a view
     * animation, it moves only where the view is drawn, not its layout bounds or touch area.
     */
    public static void slideToRight(View v, Animation.AnimationListener listener, float fromXDelta, boolean animateToRight) {
        TranslateAnimation animate = new TranslateAnimation(0, fromXDelta, 0, 0);
        animate.setAnimationListener(listener);
        animate.setDuration(100);
        animate.setFillAfter(animateToRight);
        animate.setStartOffset(-v.getWidth());

        v.startAnimation(animate);
    }

    ;


    /**
     * Same horizontal move as slideToRight but with no start offset; the direction comes from the
     * sign of fromXDelta.
     */
    public static void slideToLeft(View v, Animation.AnimationListener listener, float fromXDelta, boolean animateToRight) {
        TranslateAnimation animate = new TranslateAnimation(0, fromXDelta, 0, 0);
        animate.setAnimationListener(listener);
        animate.setDuration(100);
        animate.setFillAfter(animateToRight);


        v.startAnimation(animate);
    }

    ;


    /**
     * Slides the view down by its own height over 300 ms and keeps it there. A view not yet laid
     * out has height 0 and does not move.
     */
    public static void slideToBottom(View v) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, v.getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        v.startAnimation(animate);
    }

    ;


    /**
     * Slides the view up by its own height over 300 ms and keeps it there, mirroring
     * slideToBottom.
     */
    public static void slideToTop(View v) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -v.getHeight());
        animate.setDuration(300);
        animate.setFillAfter(true);
        v.startAnimation(animate);
    }

    ;


    /**
     * Accepts an optional leading '-' followed by text whose first and last characters are digits
     * and whose inner characters are digits or '.'. "42" and "-3.5" pass, while "-", "+1", "3.",
     * "" and null fail. Exponents and spaces are rejected.
     */
    public static boolean isNumeric(String str) {
        boolean retVal = true;

        if ((str != null) && (!str.isEmpty())) {
            int i = 0;
            int len = str.length();

            // A lone "-" is rejected; otherwise checking starts after the sign.
            if (str.charAt(0) == '-') {
                if (len <= 1) {
                    retVal = false;
                } else {
                    i = 1;
                }
            }

            if (retVal) {
                // Both ends are checked first, so ".5" or "5." fails before the middle is
                // examined.
                retVal = Character.isDigit(str.charAt(i)) && Character.isDigit(str.charAt(len - 1));
            }

            // The loop runs only when at least one character lies between the end characters; for
            // "12" the end checks alone decide.
            if ((retVal) && (i + 1 < len - 1)) {
                for (i = i + 1; i < len; i++) {
                    if ((Character.isDigit(str.charAt(i))) || (str.charAt(i) == '.')) {
                        ;
                    } else {
                        retVal = false;
                        break;
                    }
                }
            }
        } else {
            retVal = false;
        }

        return retVal;
    }

    ;


    /**
     * Delegates to LabmatesHandler to fetch a string resource by name for the given language code.
     */
    public static String localizeString(String isoCode, Context context, String text) {
        String localizedString = LabmatesHandler.getStringByResourceName(text, context.getResources(), isoCode);

        return localizedString;
    }

    ;


    /**
     * Returns the localized label for milliseconds, seconds, minutes or hours. The other unit
     * codes (microsecond, day, samples) give an empty string.
     */
    public static String getTimeUnitString(Context context, short timeUnit) {
        String timeUnitStr = "";

        switch (timeUnit) {
            case MILLISEC_UNIT:
                timeUnitStr = context.getResources().getString((R.string.ms));
                break;

            case SECOND_UNIT:
                timeUnitStr = context.getResources().getString((R.string.sec));
                break;

            case MINUTE_UNIT:
                timeUnitStr = context.getResources().getString((R.string.min));
                break;

            case HOUR_UNIT:
                timeUnitStr = context.getResources().getString((R.string.hrs));
                break;
        }

        return timeUnitStr;
    }

    ;


    /**
     * Sets color, style and stroke width on the given Paint in place and returns the same object,
     * so calls can be chained.
     */
    public static Paint winSetForeColor(Paint paint, int color, int width, Paint.Style style) {
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(width);

        return paint;
    }

    ;


    /**
     * Returns the width of the tight ink bounds from getTextBounds, which can differ from the
     * advance width that Paint.measureText returns.
     */
    public static int stringWidth(Paint paint, String text) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    /**
     * Same logic as Double2String_simple, but reads the N/A string from the application's
     * resources directly.
     */
    public static String double2String_simple(double dObj, int decimalDigits) {
        return AppUtils.double2String_simple(dObj, decimalDigits, true);
    }

    ;


    /**
     * Branch rules match Double2String_simple: N/A for NO_VAL, scientific above one million or for
     * tiny nonzero values when bFull is false, fixed-point otherwise.
     */
    public static String double2String_simple(double dObj, int decimalDigits, boolean bFull) {
        double horizonVal = Math.pow(10, 5 + 1);

        if (dObj == AppUtils.NO_VAL) {
            return MiLABXApplication.sharedInstance().getResources().getString(R.string.N_A);
        } else if ((dObj > horizonVal) ||
                ((!bFull) && (dObj != 0) && ((Math.abs(dObj) <= Math.pow(10, -decimalDigits))))) {
            String formatString = "0.";
            for (int i = 0; i < decimalDigits; i++) {
                formatString += "#";
            }

            formatString += "E0";

            DecimalFormat df = new DecimalFormat(formatString);


            return df.format(dObj);


        } else {
            return String.format("%.0" + decimalDigits + "f", AppUtils.roundNumber(dObj, decimalDigits));
        }
    }

    ;


    /**
     * Rounds to precision decimal places by scaling, applying Math.round (ties go toward positive
     * infinity) and scaling back: 3.14159 with precision 2 gives 314.159, then 314, then 3.14. The
     * result is still a binary double, so it can print with extra digits unless it is formatted.
     */
    public static double roundNumber(double number, int precision) {
        double base = Math.pow(10, precision);
        double num = Math.round(number * base);
        return num / base;
    }

    ;


    /**
     * Measures only the first three characters, "123", so the height is that of digits and leaves
     * out descenders.
     */
    public static int getFontHeight(Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds("1234XYS", 0, 3, bounds);
        return bounds.height();
    }

    ;


    /**
     * Counts the selected sensors, not the connected ones.
     */
    public static int getEnabledSensorsAmount() {
        return LoggerEventHandler.sharedInstance().getSelectedSensorsList().size();
    }

    ;


    /**
     * Estimates the longest run in seconds as a budget of 1,000,000 samples divided by samples per
     * second for the rate and by the number of selected sensors. Example: 100 per second with 2
     * sensors gives 1000000 / 100 / 2 = 5000 seconds. The division is in float, so zero sensors or
     * a rate missing from the switch (factor 0) gives infinity, which the int cast turns into
     * Integer.MAX_VALUE.
     */
    public static int getMaxSecondsForCurrentRate(EnumExperimentRate rate) {
        int amountOfSensors = getEnabledSensorsAmount();
        int milliUnit = 1000000;

        // Samples per second for each rate; rates slower than one per second give fractions, such
        // as 1/3600 for hourly.
        float milliMultiplerFactor = 0;
        switch (rate) {
            case RATE_CODE_EVERY_1_HOUR:
                milliMultiplerFactor = ((float) 1) / 60 / 60;
                break;

            case RATE_CODE_EVERY_30_MINUTES:
                milliMultiplerFactor = ((float) 1) / 30 / 60;
                break;

            case RATE_CODE_EVERY_10_MINUTES:
                milliMultiplerFactor = ((float) 1) / 10 / 60;
                break;

            case RATE_CODE_EVERY_1_MINUTE:
                milliMultiplerFactor = (float) (1.0 / 60.0);
                break;

            case RATE_CODE_EVERY_10_SECONDS:
                milliMultiplerFactor = (float) (1.0 / 10.0);
                break;

            case RATE_CODE_EVERY_1_SECOND:
                milliMultiplerFactor = 1f;
                break;

            case RATE_CODE_10_PER_SECOND:
                milliMultiplerFactor = 10f;
                break;

            case RATE_CODE_25_PER_SECOND:
                milliMultiplerFactor = 25f;
                break;

            case RATE_CODE_50_PER_SECOND:
                milliMultiplerFactor = 50;
                break;

            case RATE_CODE_100_PER_SECOND:
                milliMultiplerFactor = 100f;
                break;

            case RATE_CODE_500_PER_SECOND:
                milliMultiplerFactor = 500;
                break;

            case RATE_CODE_1000_PER_SECOND:
                milliMultiplerFactor = 1000f;
                break;

            case RATE_CODE_10000_PER_SECOND:
                milliMultiplerFactor = 10000f;
                ;
                break;

            case RATE_CODE_50000_PER_SECOND:
                milliMultiplerFactor = 50000f;
                break;
        }

        int maxAmountOfSeconds;
        maxAmountOfSeconds = (int) (milliUnit / milliMultiplerFactor / amountOfSensors);

        return (maxAmountOfSeconds);
    }

    ;


    /**
     * Ceiling rate over BLE, set by how many selected sensors are external, meaning they have
     * sensor info and are not device-internal. One such sensor allows 1000 per second, two allow
     * 500, 3 to 10 allow 100, 11 to 20 allow 50, and more allow 10. With none, it returns
     * RATE_CODE_MAX_RATE.
     */
    private static EnumExperimentRate getBleMaxRate() {
        EnumExperimentRate maxRate;

        int amountOfExternalSensors = 0;
        Set<String> sensorsKeysSet = LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet();
        ConnectedSensorParameters sensor;
        for (String key : sensorsKeysSet) {
            sensor = LoggerEventHandler.sharedInstance().getSelectedSensorsList().get(key);
            // Sensors without sensor info are skipped and not counted.
            if ((sensor.getSensorInfoClone(false) != null) && (!EnumSensors.isDeviceInternalSensor(sensor.getUserSensorId()))) {
                amountOfExternalSensors++;
            }
        }

        if (amountOfExternalSensors == 0)
            return EnumExperimentRate.RATE_CODE_MAX_RATE;
        else if (amountOfExternalSensors == 1)
            maxRate = EnumExperimentRate.RATE_CODE_1000_PER_SECOND;
        else if (amountOfExternalSensors == 2)
            maxRate = EnumExperimentRate.RATE_CODE_500_PER_SECOND;
        else if (amountOfExternalSensors <= 10)
            maxRate = EnumExperimentRate.RATE_CODE_100_PER_SECOND;
        else if (amountOfExternalSensors <= 20)
            maxRate = EnumExperimentRate.RATE_CODE_50_PER_SECOND;
        else
            maxRate = EnumExperimentRate.RATE_CODE_10_PER_SECOND;

        return maxRate;
    }

    ;


    /**
     * Maps a unit state to its multiplier, for example KILO_UNIT_STATE to 1000. All four constants
     * have a case; -1 is only the default branch.
     */
    public static float getUnitStateVal(EnumUnitState state) {
        float res;

        switch (state) {
            case BASE_UNIT_STATE:
                res = AppUtils.VAL_BASE_UNIT_STATE;
                break;

            case KILO_UNIT_STATE:
                res = AppUtils.VAL_KILO_UNIT_STATE;
                break;

            case MILLI_UNIT_STATE:
                res = AppUtils.VAL_MILLI_UNIT_STATE;
                break;

            case MICRO_UNIT_STATE:
                res = AppUtils.VAL_MICRO_UNIT_STATE;
                break;

            default:
                res = -1;
        }
        return res;
    }

    ;


    /**
     * Recomputes the allowed rates and keeps the stored rate if its toString form is still in the
     * list. Otherwise it stores the list's last entry, the floor rate, and writes the preferences
     * back through setToPreferences. Example: a stored 10000 per second with only up to 1000
     * allowed is replaced by the floor. An empty list stores nothing.
     */
    public static void eliminateRatesAdnUpdatePreferenced() {
        int ratePos = -1;
        int i = 0;

        ExperimentSharedPreferences prefs = ExperimentSharedPreferences.sharedInstance();
        EnumExperimentRate rate = prefs.getRate();
        EnumExperimentRate[] rates = EnumExperimentRate.values();

        ArrayList<String> arrayRates = AppUtils.eliminateRates();

        for (String str : arrayRates) {
            if (str.compareTo(rate.toString()) == 0) {
                ratePos = i;
            }

            i++;
        }

        // Fall back to the last (slowest) rate in the list.
        if (ratePos == -1)
            ratePos = arrayRates.size() - 1;

        // Only an empty list reaches here, since size 0 makes the fallback -1, so nothing is
        // stored then.
        if ((ratePos < 0) || (ratePos > arrayRates.size() - 1))
            return;

        // Converts the chosen string back to an enum constant before storing it, so the stored
        // rate may differ from the one the user picked.
        prefs.setRate(EnumExperimentRate.fromValue(arrayRates.get(ratePos)));
        ExperimentSharedPreferences.setToPreferences(MiLABXApplication.sharedInstance());
    }

    ;


    // Get all possible rates. In case of external sensors, will discard the rates for them which are higher than BLE max sampling rate.
    public static ArrayList<String> eliminateRates()

    {
        // The code treats a higher EnumExperimentRate ordinal as a faster rate. The allowed range
        // is therefore an ordinal interval, narrowed from both ends and then listed from its fast
        // end down.
        ArrayList<String> arrayRates;


        // Narrowed below to the range supported by all selected sensors.
        EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR, maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;

        EnumConnectionType connectionType = LabmatesHandler.getInstance().getConnectionType();
        // BLE takes its ceiling from the number of external sensors. Any other connection type
        // keeps the default of 50,000 per second, the device layer's fastest rate.
        if (connectionType == EnumConnectionType.eConnectedWithBle) {
            maxRate = getBleMaxRate();
        }


        Set<String> sensorsKeysSet = LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet();
        ConnectedSensorParameters sensor;


        // Each sensor with sensor info raises the floor to its own minimum and lowers the ceiling
        // to its own maximum, so the result is the intersection of all sensors' ranges. Example:
        // minimums of every 1 minute and every 10 seconds give a floor of every 10 seconds.
        for (String key : sensorsKeysSet) {
            sensor = LoggerEventHandler.sharedInstance().getSelectedSensorsList().get(key);
            if (sensor.getSensorInfoClone(false) != null) {
                if (sensor.getSensorInfoClone(false).getMinRate().ordinal() > minRate.ordinal())
                    minRate = sensor.getSensorInfoClone(false).getMinRate();

                if (sensor.getSensorInfoClone(false).getMaxRate().ordinal() < maxRate.ordinal())
                    maxRate = sensor.getSensorInfoClone(false).getMaxRate();
            }
        }

        arrayRates = new ArrayList<String>();

        // A further ceiling based on the total number of selected sensors, applied after the
        // per-sensor and BLE limits.
        EnumExperimentRate allowedMaxRate = getAllowedMaxRate();
        if (allowedMaxRate.ordinal() < maxRate.ordinal())
            maxRate = allowedMaxRate;

        // Ranges that do not overlap produce an empty list, which callers see as no selectable
        // rate.
        if (minRate.ordinal() > maxRate.ordinal())
            return arrayRates;

        EnumExperimentRate rates[] = EnumExperimentRate.values();
        // Fills the list from the ceiling down to the floor, both included, so index 0 holds the
        // fastest allowed rate and the last index the slowest.
        for (int rateIndex = maxRate.ordinal(); (rateIndex >= minRate.ordinal()); rateIndex--) {
            arrayRates.add(rates[rateIndex].toString());
        }

        return arrayRates;

    }

    ;


    /**
     * Ceiling by total selected sensors, internal or external. Up to 2, including none, allows
     * 50,000 per second; 3 to 10 allow 10,000; more allow 1000.
     */
    public static EnumExperimentRate getAllowedMaxRate() {
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_1000_PER_SECOND;
        int amountOfSensors = LoggerEventHandler.sharedInstance().getSelectedSensorsList().size();

        if (amountOfSensors <= 2) {
            maxRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
        } else if (amountOfSensors <= 10) {
            maxRate = EnumExperimentRate.RATE_CODE_10000_PER_SECOND;
        }

        return maxRate;
    }

    /**
     * Localized label for a rate code. Codes without a case, such as RATE_CODE_MAX_RATE, give an
     * empty string.
     */
    static String getRateStr(EnumExperimentRate rate) {
        String strRate = "";
        Resources res = MiLABXApplication.sharedInstance().getResources();

        switch (rate) {
            case RATE_CODE_MANUAL:
                strRate = res.getString((R.string.Manual));
                break;

            case RATE_CODE_EVERY_1_HOUR:
                strRate = res.getString((R.string.rate_every1Hour));
                break;

            case RATE_CODE_EVERY_30_MINUTES:
                strRate = res.getString((R.string.rate_every30Min));
                break;

            case RATE_CODE_EVERY_10_MINUTES:
                strRate = res.getString((R.string.rate_every10Min));
                break;

            case RATE_CODE_EVERY_1_MINUTE:
                strRate = res.getString((R.string.rate_every1Min));
                break;

            case RATE_CODE_EVERY_10_SECONDS:
                strRate = res.getString((R.string.rate_every10Sec));
                break;

            case RATE_CODE_EVERY_1_SECOND:
                strRate = res.getString((R.string.rate_every1Sec));
                break;

            case RATE_CODE_10_PER_SECOND:
                strRate = res.getString((R.string.rate_10PerSec));
                break;

            case RATE_CODE_25_PER_SECOND:
                strRate = res.getString((R.string.rate_25PerSec));
                break;

            case RATE_CODE_50_PER_SECOND:
                strRate = res.getString((R.string.rate_50PerSec));
                break;

            case RATE_CODE_100_PER_SECOND:
                strRate = res.getString((R.string.rate_100PerSec));
                break;

            case RATE_CODE_500_PER_SECOND:
                strRate = res.getString((R.string.rate_500PerSec));
                break;

            case RATE_CODE_1000_PER_SECOND:
                strRate = res.getString((R.string.rate_1kPerSec));
                break;

            case RATE_CODE_10000_PER_SECOND:
                strRate = res.getString((R.string.rate_10kPerSec));
                break;

            case RATE_CODE_50000_PER_SECOND:
                strRate = res.getString((R.string.rate_50kPerSec));
                break;


        }

        return strRate;
    }

    ;


    // Looks up the rate string by the rate's ordinal.
    public static String getRateStr(int rateInd) {
        String strRate = "";
        Resources res = MiLABXApplication.sharedInstance().getResources();

        // An ordinal outside the listed rates falls through every branch and returns an empty
        // string.
        if (rateInd == EnumExperimentRate.RATE_CODE_MANUAL.ordinal())
            strRate = res.getString((R.string.Manual));
        else if (rateInd == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR.ordinal())
            strRate = res.getString((R.string.rate_every1Hour));
        else if (rateInd == EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES.ordinal())
            strRate = res.getString((R.string.rate_every30Min));
        else if (rateInd == EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES.ordinal())
            strRate = res.getString((R.string.rate_every10Min));
        else if (rateInd == EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.ordinal())
            strRate = res.getString((R.string.rate_every1Min));
        else if (rateInd == EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS.ordinal())
            strRate = res.getString((R.string.rate_every10Sec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_EVERY_1_SECOND.ordinal())
            strRate = res.getString((R.string.rate_every1Sec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_10_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_10PerSec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_25_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_25PerSec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_50_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_50PerSec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_100_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_100PerSec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_500_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_500PerSec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_1000_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_1kPerSec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_10kPerSec));
        else if (rateInd == EnumExperimentRate.RATE_CODE_50000_PER_SECOND.ordinal())
            strRate = res.getString((R.string.rate_50kPerSec));

        return strRate;
    }

    ;


    /**
     * Converts density-independent pixels to pixels using the display density and truncates toward
     * zero. At density 1.5, 10 dp gives 15 px and 3 dp gives 4 (4.5 truncated).
     */
    public static int dp2px(int dp, Context context) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return px;
    }


    /**
     * Reads FLAG_DEBUGGABLE from this app's own package info. If the package cannot be found, the
     * stack trace is printed and false is returned.
     */
    public static boolean isDebugBuild(Context context) {
        boolean isDebugBuild = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            isDebugBuild = (packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isDebugBuild;
    }

    ;


    /**
     * Non-generic sensors get their icon code from LabmatesHandler by sensor ID. Generic sensors
     * first ask LoggerEventHandler for their adapter type and get an icon only when an adapter is
     * present. Otherwise null is returned, so callers must handle null.
     */
    public static String getSensorIconUnicode(EnumSensors sensorID) {
        String unicodeName = null;

        if (!(EnumSensors.isGenericSensor(sensorID))) {
            unicodeName = LabmatesHandler.getSensorIconUnicodeByLabmateID(sensorID);
        } else {
            EnumSensorAdapterType adapterType = LoggerEventHandler.sharedInstance().updateSensorGenericType(sensorID);
            if (adapterType != EnumSensorAdapterType.e_noAdapter) {
                unicodeName = LabmatesHandler.getSensorIconUnicodeByGenericID(sensorID);
            }
        }

        return unicodeName;
    }

    ;


    /**
     * Draws a circle icon on a new transparent bitmap of diameter by diameter: a 1-pixel ring in
     * strokeColor, then a filled disc in fillColor just inside it. For diameter 20, the radius is
     * 10, the ring radius 9 and the disc radius 8. The ColorDrawable bitmap only supplies the
     * size; its pixels are not copied.
     */
    public static Bitmap createColoredCircleWithBorderBitmap(int diameter, int fillColor, int strokeColor) {
        Drawable circleDrawable = new ColorDrawable(fillColor);
        Bitmap circleBitmap = AppUtils.drawableToBitmap(circleDrawable, diameter, diameter);
        Bitmap result = Bitmap.createBitmap(circleBitmap.getWidth(), circleBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(null);

        int strokeWidth = 1;

        paint.setStrokeWidth(strokeWidth);

        // Integer radius, so an odd diameter such as 21 gives 10.
        int radius = (int) (diameter / 2.0f);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        canvas.drawCircle(diameter / 2, diameter / 2, radius - strokeWidth, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, radius - 2 * strokeWidth, paint);

        return result;
    }

    ;


    /**
     * A BitmapDrawable returns its own bitmap unchanged and ignores width and height. Any other
     * drawable is rendered stretched over a new ARGB_8888 bitmap of the requested size.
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

    ;

    /**
     * Same mapping as getUnitStateVal: base 1, kilo 1000, milli 0.001, micro 1e-6.
     */
    public static float getenUnitStateVal(EnumUnitState state) {
        float res;

        switch (state) {
            case BASE_UNIT_STATE:
                res = AppUtils.VAL_BASE_UNIT_STATE;
                break;

            case KILO_UNIT_STATE:
                res = AppUtils.VAL_KILO_UNIT_STATE;
                break;

            case MILLI_UNIT_STATE:
                res = AppUtils.VAL_MILLI_UNIT_STATE;
                break;

            case MICRO_UNIT_STATE:
                res = AppUtils.VAL_MICRO_UNIT_STATE;
                break;

            default:
                res = -1;
        }
        return res;
    }

    ;


    /**
     * Returns the display name of a content URI from the first row of the query result, or null
     * when the provider has no DISPLAY_NAME column.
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

    ;


    /**
     * Looks up the limits of one measurement view. It returns a formatted out-of-range message
     * containing the minimum and maximum, or an empty string when the value is within the
     * inclusive range. Example: limits 0 and 100 accept 100 and report 100.5.
     */
    public static String checkBoundForSensor(Resources resources, SensorParameters sensorParameters, int measurementID, int viewID, float mboxValue) {
        String boundCheckString = "";

        MeasurementViewParameters measurementViewParameters = sensorParameters.getMeasurement(measurementID).getViews().get(viewID);
        float minimum = measurementViewParameters.getMinimum();
        float maximum = measurementViewParameters.getMaximum();

        if ((mboxValue < minimum) || (mboxValue > maximum)) {
            boundCheckString = String.format(resources.getString(R.string.value_out_of_bounds_text), minimum, maximum);
        }

        return boundCheckString;
    }

    ;


    public static boolean isValidNumber(String strNum) {
        // Accepts strings that Scanner can read as a number.
        if (strNum == null) {
            return false;
        }

        // Scanner splits on whitespace and only the first token is tested, so "12 abc" returns
        // true while blank input returns false at hasNext. Number parsing follows the default
        // locale.
        Scanner scanner = new Scanner(strNum);
        if (!scanner.hasNext()) {
            return false;
        }
        if (scanner.hasNextDouble()) {
            return true;
        }
        if (scanner.hasNextFloat()) {
            return true;
        }
        if (scanner.hasNextBigDecimal()) {
            return true;
        }
        if (scanner.hasNextBigInteger()) {
            return true;
        }
        if (scanner.hasNextShort()) {
            return true;
        }
        if (scanner.hasNextInt()) {
            return true;
        }

        return false;
    }

    /**
     * Forwards msg to the matching android.util.Log method when enable is true. Any level other
     * than DEBUG, ERROR, INFO, VERBOSE and WARN, such as ASSERT, logs nothing.
     */
    public static void Log(boolean enable, String tag, String msg, int logLevel) {
        if (enable)
        {
            switch (logLevel) {
                case Log.DEBUG:
                    Log.d(tag, msg);
                    break;

                case Log.ERROR:
                    Log.e(tag, msg);
                    break;

                case Log.INFO:
                    Log.i(tag, msg);
                    break;

                case Log.VERBOSE:
                    Log.v(tag, msg);
                    break;

                case Log.WARN:
                    Log.w(tag, msg);
                    break;
            }

        }
    }

    ;


    public static enum eTimingTriggerType {
        TIMING_TYPE_TIME_ONE_GATE,
        TIMING_TYPE_TIME_TWO_GATES,
        TIMING_TYPE_TIME_PENDULUM,

        TIMING_TYPE_VELOCITY_ONE_GATE,
        TIMING_TYPE_VELOCITY_TWO_GATES,
        TIMING_TYPE_VELOCITY_COLLISION,

        TIMING_TYPE_ACCELERATION_ONE_GATE,
        TIMING_TYPE_ACCELERATION_TWO_GATES;

        /**
         * Decodes an int by ordinal, from TIMING_TYPE_TIME_ONE_GATE at 0 to
         * TIMING_TYPE_ACCELERATION_TWO_GATES at 7. Any other value throws
         * IllegalArgumentException, so the order of the constants must stay fixed.
         */
        public static eTimingTriggerType fromValue(int type) throws IllegalArgumentException {
            for (eTimingTriggerType rt : values()) {
                if (rt.ordinal() == type) {
                    return rt;
                }
            }
            throw new IllegalArgumentException(

                    "Invalid rate: " + type);
        }

    }

    ;


    /**
     * Converts an interval in seconds to a whole count per the unit chosen by
     * getSamplingRateUnitByTimeInterval, truncating each result. 0.5 s gives 2 per second, 10 s
     * gives 6 per minute, 600 s gives 60 / 10 = 6 per hour, and 1800 s gives 2. From 3600 s up,
     * the interval is divided by 3600, so 3600 gives 1. For 10 s and 600 s,
     * getExperimentIntervalFromLabmateRate maps these counts back to the matching interval.
     */
    public static int getSamplesPerTimeUnitByTimeInterval(float timeInterval) {
        int samplesPerTimeUnit;
        if (timeInterval <= 1) {
            samplesPerTimeUnit = (int) (1 / timeInterval);
        } else if (timeInterval <= 60) {
            samplesPerTimeUnit = (int) (60 / timeInterval);
        } else {
            if (timeInterval < 3600) {
                samplesPerTimeUnit = (int) (60 / (timeInterval / 60));
            } else {
                samplesPerTimeUnit = (int) (timeInterval / 3600);
            }
        }


        return samplesPerTimeUnit;
    }


    /**
     * Immutable description of a sampling interval: TimeInterval in seconds, TimeMultiplier as the
     * same span counted in DefaultUnit, and DefaultUnit as one of the *_UNIT codes. The
     * constructor is package-private, so instances are created only within this package.
     */
    public static class ExperimentInterval {
        public final float TimeInterval;
        public final double TimeMultiplier;
        public final short DefaultUnit;

        ExperimentInterval(float tmInterval, double tmMultiplier, short defaultUnit) {
            TimeInterval = tmInterval;
            TimeMultiplier = tmMultiplier;
            DefaultUnit = defaultUnit;
        }

    }

}
