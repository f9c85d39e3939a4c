/*
 * Turns raw sensor readings into display values for each channel, sub-channel, measurement and
 * view, then checks the start-of-recording trigger against the converted values. A single lazily
 * created instance owns a four-level float table that keeps its values between calls. Slots 9 and
 * 10 of each measurement row hold the incoming reading. convertSampledValuesToViews takes one of
 * them per list entry, subtracts the zero offset, picks a formula by sensor ordinal and writes
 * view slots. Some formulas also use cached temperatures, the reading on sub-channel 1 of the same
 * channel, per-channel helper objects and user calibration. The static DataTrigger state drives
 * the trigger check at the end of that method, which can restart a slow run and later restore a
 * snapshot of the table.
 */
package com.talvatra.lab_mate;

import android.os.Build;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

final class CBlackBoxDataConverter 
{

    private static final String TAG =CBlackBoxDataConverter.class.getName();
    
    /**
     * Size of the table's first dimension; channel numbers come straight from the list entries and
     * index the table unchecked, so they must lie in 0 to 19 or the access throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int MAX_CHANNEL_NUMBER = 20;
    /**
     * Sub-channel numbers index the second dimension, so they must be 0 to 3; several conversions
     * also read sub-channel 1 of the same channel, which therefore has to exist for those sensors.
     */
    static final int MAX_SUB_CHANNELS = 4;//maximum sub channels per channel
    static final int MAX_MEASUREMENTS = 9;//maximum measurements per sub channel 
    /**
     * The allocation does not use this constant; the last dimension is sized from
     * FILTERED_SAMPLE_POSITION, and view slots 0 to 8 sit just below PURE_SAMPLE_POSITION, so a
     * view index must stay under 9 to avoid overwriting the stored readings.
     */
    static final int MAX_VIEWS = 9;//maximum views per measurement
    /**
     * Slots 10 and 9 come after the nine view slots, so a stored reading never shares a slot with
     * a converted view; convertSampledValuesToViews only reads them, and the slow-run snapshot
     * copies and restores them along with the views.
     */
    static final int FILTERED_SAMPLE_POSITION = 10;
    static final int PURE_SAMPLE_POSITION = 9;

    /**
     * Set once by getInstance; every caller shares this object, its table and its cached
     * temperatures.
     */
    private static CBlackBoxDataConverter m_instance;

    /**
     * Indexed [channel][sub-channel][measurement][slot], which gives 20 x 4 x 9 x 11 = 7920
     * floats. Values persist across calls, so a slot that a case does not write keeps whatever an
     * earlier call left there.
     */
    float m_SensorSubChannelsConvertedDataViews[][][][];

    /**
     * Holds only static fields, so the process has one trigger at a time; setTrigger arms it, the
     * end of convertSampledValuesToViews tests it and may fire it, and cancelTrigger resets it.
     */
    protected static class DataTrigger
    {
        /**
         * Threshold for the converted trigger value; falling mode fires when the value is below it
         * and rising mode when it is above it, so a value exactly equal never fires.
         */
        private static float mTriggerSampledValue;
        /**
         * Together with sTriggerViewNumber, gives the last two table indices of the watched value;
         * the channel and sub-channel come from the list entry chosen by sTriggerResultOrderIndex.
         */
        private static int sTriggerMeasurementIndex;
        private static int sTriggerViewNumber;
        /**
         * Starts as noTrigger, a mode that fires on the first checked call once sHasTrigger is
         * set, without comparing against the threshold.
         */
        private static EnumTriggerMode sTriggerMode=EnumTriggerMode.noTrigger;

        /**
         * Cleared the moment the trigger fires, so later calls skip the comparison until
         * setTrigger arms it again.
         */
        protected static boolean sHasTrigger;
        /**
         * Position in the list passed to convertSampledValuesToViews whose channel and sub-channel
         * the trigger watches; -1 skips the whole trigger block. setTrigger leaves it unchanged,
         * so arming has no effect until it is given a valid index below the list size.
         */
        protected static int sTriggerResultOrderIndex=-1;
        /**
         * Receives the sample index argument of the call in which the trigger fires; cancelTrigger
         * sets it back to 0.
         */
        protected static int sTriggerSampleIndex;
        /**
         * Recorded by setTrigger and cleared to null by cancelTrigger; the firing test itself
         * reads the list entry, not this field.
         */
        protected static EnumSensors sTriggerSensorId;//trigger sensor number
        /**
         * A run whose time interval is above this value of 1.0 counts as slow; when its trigger
         * fires, the run is stopped and restarted and the table is snapshotted.
         */
        protected static final float MINIMUM_TRIGGER_TIME_INTERVAL=1.f;
        /**
         * One row per list entry, each a copy of that entry's whole 11-slot measurement row taken
         * when a slow run fires. setTrigger clears it, while cancelTrigger leaves it so the
         * restore can still read it.
         */
        protected static float[][] sFirstTriggeringSample=null;
        /**
         * Set when a slow run fires; the restore step at the end of convertSampledValuesToViews
         * clears it and cancels the trigger.
         */
        protected static boolean sIsSlowRun=false;

        /**
         * Arms the trigger and discards any slow-run state and snapshot from an earlier trigger.
         * It sets neither sTriggerResultOrderIndex nor sTriggerSampleIndex.
         */
        static void setTrigger(EnumSensors sensorId, int measurementIndex, int viewIndex, float triggerVal, EnumTriggerMode triggerMode)
        {
            sHasTrigger = true;
            sTriggerSensorId = sensorId;
            sTriggerMeasurementIndex = measurementIndex;
            sTriggerViewNumber = viewIndex;
            mTriggerSampledValue = triggerVal;
            sTriggerMode = triggerMode;
            sIsSlowRun=false;
            sFirstTriggeringSample = null;
        }

        /**
         * Returns the trigger fields to their idle values but keeps sFirstTriggeringSample. The
         * slow-run restore calls this before reading the snapshot, so clearing the snapshot here
         * would make the restore skip its copy.
         */
        static void cancelTrigger()
        {
            sHasTrigger=false;
            mTriggerSampledValue=0.f;
            sTriggerSensorId=null;
            sTriggerViewNumber=0;
            sTriggerMeasurementIndex=0;
            sTriggerResultOrderIndex = -1;
            sTriggerSampleIndex=0;
            sTriggerMode = EnumTriggerMode.noTrigger;

        }
    }

    /**
     * Of this temperature group, only temperatureA, temperatureB and temperatureC are read, by the
     * conductivity and ethanol temperature helpers.
     */
    private static final double temperatureRp = 10000.0;
    /**
     * Evaluates to about 8.767e-8; this is the cubic coefficient C in 1/T = A + B ln R + C (ln
     * R)^3.
     */
    private static final double temperatureC = Math.pow(10.0, -8.0) * 8.76741378796317;
    private static final double temperatureVref = 1.5;
    private static final double VIN = 3.3;
    private static final double temperatureMx = 4095.0;
    /**
     * With A, B and C as set here, a resistance of 10000 ohm gives ln R = 9.2103 and 1/T of about
     * 0.0033540, so T is about 298.15 K, or 25 degrees Celsius.
     */
    private static final double temperatureA = 0.00112914815977492;
    private static final double temperatureB = 0.000234124574152889;

    /**
     * Used by CalcSerialOxygen: a reading of 4095 gives 4095 * 8.26 / (64.4 * 0.03) * 3 / 4095,
     * about 12.83.
     */
    private static final double OxygenMAX_READ=0.03;
    private static final double OxygenDO_SAT_25=8.26;
    private static final double OxygenGAIN_OXG=64.4;
    /**
     * C1 to C5 are the coefficients of a fourth-order polynomial in 1/(T + 273.5), used as the
     * exponent in CalcSerialOxygenWithTemperatureCompensation, with Oxygen_e as its base.
     */
    private static final double OxygenC1=8.621949e11;
    private static final double OxygenC2=1.2438e10;
    private static final double OxygenC3=6.642308e7;
    private static final double OxygenC4=157570.1;
    private static final double OxygenC5=139.344;
    private static final double Oxygen_e=2.71828;
    /**
     * Resistor value in the ethanol conversion, where rx = (4504.5 - v) / v * 274.
     */
    private static final double R34 = 274.;
    /**
     * In CalcSerialConductivity both factors of R11 cancel, leaving (3549 - v) / v; a reading of
     * 1774.5 gives 1.0, and a reading of 0 gives positive infinity because the arithmetic is in
     * double.
     */
    private static final double ConductivityR11 = 1000.0;
    private static final double ConductivityVPULSE = 3549.0;
    /**
     * Exponent scale in CalcVal_LabmateCO2: each count of difference between the reference and the
     * reading moves the result by a factor of 10^0.002067, so 484 counts is about one decade.
     */
    private static final float CO2ExponentScale=(float)0.002067;

    /**
     * Synchronized so that concurrent first callers cannot create two instances with separate
     * tables.
     */
    static synchronized CBlackBoxDataConverter getInstance()
    {
        if(null==m_instance)
            m_instance=new CBlackBoxDataConverter();
        return  m_instance;
    }

    /**
     * Java fills the new table with 0.0, so until a reading is stored, cross-channel lookups read
     * 0.
     */
    private CBlackBoxDataConverter()
    {
        // the last two positions of each measurement hold the pure and the filtered raw sample
        m_SensorSubChannelsConvertedDataViews = new float  [MAX_CHANNEL_NUMBER]
                                                            [MAX_SUB_CHANNELS]
                                                            [MAX_MEASUREMENTS]
                                                            [FILTERED_SAMPLE_POSITION + 1];
        Heat_Point_Due_Index_Temp = 0.0f;
        Heat_Point_Due_Index_Humiduty = 0.0f;
        // The conversions for ordinals 162 and 94, measurement 2, use this 20 degrees until the
        // internal temperature case (ordinal 227) first runs.
        OxygenTemp = 20.0f;
        // The pattern "#.#" rounds to at most one decimal place and uses the default locale's
        // separator, which is why calcUvi replaces commas before parsing.
        decimalFormat = new DecimalFormat("#.#");

    }

    /**
     * Written only by ordinal 227 and read by ordinals 228 and 229; this makes those results
     * depend on the order of entries in the list across calls.
     */
    float Heat_Point_Due_Index_Temp;
    /**
     * Written by ordinal 226 with the same value it stores in its own view slot.
     */
    float Heat_Point_Due_Index_Humiduty;
    float OxygenTemp;

    DecimalFormat decimalFormat;

    /**
     * For each external entry in list order, reads the stored reading, subtracts the zero offset,
     * converts it by sensor ordinal and clamps the result. After the loop it runs the trigger
     * check. Order matters: cached temperatures and row slots read by one case come from entries
     * processed earlier in this call or in earlier calls. sTriggerSampleIndex is this method's own
     * sample index, passed to the helper objects and compared with 0 by the slow-run restore; it
     * is not the DataTrigger field of the same name.
     */
    void convertSampledValuesToViews(ArrayList<LabmatesHandler.ExperimentResultSingleData> sampledResultDataSendingToNewGraphViewActivity,
                                      float currentSamplingRate,int sTriggerSampleIndex,boolean checkResultBoundaries)
   {
       // A rate of 0 becomes 10, since ordinals 39 and 138 pass 1/currentSamplingRate as the
       // sample period, and several helpers receive the rate itself.
       if (currentSamplingRate == 0.0f)
           currentSamplingRate = 10.0f;
       int channelOrder = 0;
       int subChannelOrder = 0;
       int measurementIndex = 0;
       // Declared outside the loop, so it keeps the previous entry's value; it is only assigned
       // and read when showRaw is set.
       float rawValue = 0;
       for (int j = 0; j < sampledResultDataSendingToNewGraphViewActivity.size(); j++)
       {
           LabmatesHandler.ExperimentResultSingleData data = sampledResultDataSendingToNewGraphViewActivity.get(j);
           // Internal-sensor entries get no conversion, clamping or raw override, but they still
           // occupy list positions, which sTriggerResultOrderIndex and the snapshot rows count.
           if (!data.isInternalSensor()) {
               int viewIndex = data.getViewIndex();
               EnumSensors mCurrentlyDisplayedSensor = data.getSensorId();
               channelOrder = data.getChannelNumber();
               subChannelOrder = data.getSubChannelNumber();
               measurementIndex = data.getMeasurementIndex();
               // Looked up for every external entry, even where the case ignores it;
               // getAllChannelData must return non-null for each channel and sensor here, because
               // its result is dereferenced at once.
               Sensor_ComplexFamily sensor_complex = ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex();
               boolean isFilterd = data.shouldUseFilter();
               float dtSensorSampledResultVal;
               // The entry chooses the filtered reading in slot 10 or the unfiltered one in slot
               // 9; every later formula in this iteration starts from that choice.
               if (isFilterd)
                   dtSensorSampledResultVal = m_SensorSubChannelsConvertedDataViews
                           [channelOrder]
                           [subChannelOrder]
                           [measurementIndex]
                           [FILTERED_SAMPLE_POSITION];// the last position is the raw buffer pos
               else
                   dtSensorSampledResultVal = m_SensorSubChannelsConvertedDataViews
                           [channelOrder]
                           [subChannelOrder]
                           [measurementIndex]
                           [PURE_SAMPLE_POSITION];

               // Captured before the zero offset is subtracted, so a raw display shows the stored
               // reading itself.
               if(LabmatesHandler.getInstance().showRaw)
                    rawValue =  dtSensorSampledResultVal;
               // The offset is subtracted from the reading before any formula runs, so it is in
               // reading units, not display units.
               float zeroedValue = dtSensorSampledResultVal - data.getZeroOffset();

               // The case labels are EnumSensors ordinals, so inserting or reordering constants in
               // that enum silently changes which formula a sensor gets. Some cases write only
               // slot 0 whatever viewIndex is, some fill slots 0 and 1 on each call, and the rest
               // write the viewIndex slot.
               int sensorID = mCurrentlyDisplayedSensor.ordinal();
               switch(sensorID)
               {
                   case 74:
                       // A reading of 4095 gives 0.1 and a reading of 0 gives 0.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) ((zeroedValue / 4095.0f) * 0.1);
                       break;
                   case 162:
                   {
                       // The calibration is looked up under EN_OXYGEN_DO2_25_PERCENT_NEW for this
                       // channel, measurement and view. When it exists, the reading is mapped
                       // linearly first: A = 1.1 and B = -5 turn 1000 into 1095.
                       CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(channelOrder, EnumSensors.EN_OXYGEN_DO2_25_PERCENT_NEW, measurementIndex, viewIndex);
                       float adc = zeroedValue;
                       if (calibrationData != null)
                           adc = calibrationData.getUserCalibrationPointA() * zeroedValue + calibrationData.getUserCalibrationPointB();
                       float value;
                       switch (measurementIndex) {
                           case 0:
                               // Example: adc 1000 gives 3.137 for view 0, 3.137 / 35500 for view
                               // 1 and 0.003137 for view 2.
                               value = adc * 0.003137f;
                               if (viewIndex == 1)
                                   value = value / 35500.0f;
                               else if (viewIndex == 2)
                                   value = value / 1000.0f;
                               break;
                           case 1:
                               // Measurement 1 ignores viewIndex and applies one factor;
                               // measurement 2 starts from the same product and then scales it.
                               value = (float) (adc * 0.006229);
                               break;
                           case 2:
                               // The result depends on OxygenTemp, which starts at 20 and is
                               // updated by the internal temperature case. Its value here is the
                               // one from the last time that case ran, in Celsius.
                               value = (float) (adc * 0.006229) / 100.0f * 0.71428573f * (273.0f / (OxygenTemp + 273.0f)) * 10.0f;
                               break;
                           // Measurements above 2 store the zeroed reading without the calibration
                           // mapping.
                           default:
                               value = zeroedValue;
                               break;
                       }
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 174:
                   case 175:
                   {
                       // Zero crosses at about 2047.5 counts: 2048 gives about -0.0015. View 1
                       // multiplies by 9.81, and other view indices leave their slot untouched.
                       float value = -0.002930403f * zeroedValue + 6.0f;
                       if (viewIndex == 0)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       else if (viewIndex == 1)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value * 9.81f;
                       break;
                   }
                   case 176:
                   {
                       // The same slope with the opposite sign as the ordinal 174 and 175 case, so
                       // 0 counts gives -6 and 4095 counts about +6.
                       float value = 0.002930403f * zeroedValue - 6.0f;
                       if (viewIndex == 0)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       else if (viewIndex == 1)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value * 9.81f;
                       break;
                   }
                   case 13:
                   case 151:
                   {
                       // 2048 counts gives about 0 because 0.0038571428571429 * 2048 equals the
                       // offset 7.899428571428571.
                       float value = (float) (zeroedValue * 0.0038571428571429 - 7.899428571428571);
                       if (viewIndex == 0)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       else if (viewIndex == 1)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value * 9.81f;
                       break;
                   }
                   case 232:
                   case 233:
                   case 234:
                   {
                       // Maps a 16-bit reading onto -8 to +8: 0 gives -8, 32768 gives 0, 65536
                       // gives +8.
                       float value = zeroedValue / 65536.0f * 16.0f - 8.0f;
                       if (viewIndex == 0)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       else if (viewIndex == 1)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value * 9.81f;
                       break;
                   }
                   case 91:
                   {
                       // With no helper object on the channel, the slot keeps its previous value.
                       // Otherwise the reading, divided by 1000 here and by 400 for ordinal 189,
                       // goes to calcDistanceViews together with the sample index and rate.
                       if (sensor_complex != null)
                           m_SensorSubChannelsConvertedDataViews[channelOrder]
                                   [subChannelOrder][measurementIndex][viewIndex] =
                                   ((Sensor_Distance) sensor_complex).calcDistanceViews((zeroedValue / 1000.f),sTriggerSampleIndex,currentSamplingRate,measurementIndex,viewIndex);
                       break;
                   }
                   case 186:
                   {
                       // View 1 divides by 100, view 2 by 10 and any other view by 1000, so 5000
                       // counts gives 50, 500 and 5.
                       if(viewIndex==1)
                           m_SensorSubChannelsConvertedDataViews[channelOrder]
                                   [subChannelOrder][measurementIndex][viewIndex] = zeroedValue / 100.f;
                       else if (viewIndex==2)
                           m_SensorSubChannelsConvertedDataViews[channelOrder]
                                   [subChannelOrder][measurementIndex][viewIndex] = zeroedValue / 10.0f;
                       else
                           m_SensorSubChannelsConvertedDataViews[channelOrder]
                                   [subChannelOrder][measurementIndex][viewIndex] = zeroedValue / 1000.f;
                       break;
                   }
                   case 189:
                   {
                       if (sensor_complex != null)
                           m_SensorSubChannelsConvertedDataViews[channelOrder]
                                   [subChannelOrder][measurementIndex][viewIndex] =
                                   ((Sensor_Distance) sensor_complex).calcDistanceViews((zeroedValue / 400.f),sTriggerSampleIndex,currentSamplingRate,measurementIndex,viewIndex);
                       break;
                   }
                   case 187:
                   {
                       // 32000 is the zero point: 42000 gives 1.0, then 3.6 in view 1 and about
                       // 2.237 in view 2.
                       float value = (zeroedValue - 32000.0f) / 10000.0f;
                       if (viewIndex == 1)
                           value *= 3.6f;
                       else if (viewIndex == 2)
                           value *= 2.2369363f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 188:
                   {
                       // Same zero point and scale as ordinal 187, but only view 0 is rescaled, so
                       // 42000 gives about 0.102 there and 1.0 in other views.
                       float value = (zeroedValue - 32000.0f) / 10000.0f;
                       if (viewIndex == 0)
                           value *= 0.10197162f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 35:
                   case 103:
                   case 153:
                   {
                       // Both the rate and the zeroed reading are truncated to int, so a rate of
                       // 10.9 is passed as 10 and a reading of 1000.7 as 1000.
                       if (sensor_complex != null)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                                   ((Sensor_SmartPully_New) sensor_complex).calcVal_SmartPully((int) currentSamplingRate, (int) zeroedValue, measurementIndex, viewIndex);
                       break;
                   }
                   case 39:
                   case 138:
                   {
                       // The sample period is passed as 1/currentSamplingRate: a rate of 10 gives
                       // 0.1.
                       if (sensor_complex != null)
                           m_SensorSubChannelsConvertedDataViews[channelOrder]
                                   [subChannelOrder][measurementIndex][viewIndex] =
                                  ((Sensor_RotartyMotion)sensor_complex).calcRotaryMotion(channelOrder,mCurrentlyDisplayedSensor,zeroedValue,sTriggerSampleIndex,1/currentSamplingRate,measurementIndex,viewIndex);
                       break;
                   }
                   case 38:
                   {
                       // Only measurement 0 uses the view divisors; measurement 1 multiplies by
                       // 0.007907 for every view, and higher measurements keep 0.003125 * reading.
                       float value = 0.003125f * zeroedValue;
                       if (measurementIndex == 0) {
                           if (viewIndex == 1)
                               value /= 35500.0f;
                           else if (viewIndex == 2)
                               value /= 1000.0f;
                       }
                       else if (measurementIndex == 1)
                           value = (float) (value * 0.007907);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 41:
                   case 136:
                   {
                       // A reading of 1000 gives 2441.18 for view 0, about 0.0688 for view 1 and
                       // about 2.44 for view 2.
                       float value = (float) (zeroedValue * 2.4411764);
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 118:
                   {
                       // The connected sensor info gives the reference offset and the view limits;
                       // it must be non-null here.
                       float value = CalcVal_LabmateCO2(zeroedValue, data.getConnectedSensorInfo());
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 119:
                   {
                       double sampledVal = zeroedValue;
                       // The square makes 0 counts give -200, which is clamped to 0; the result
                       // leaves 0 at about 572.4 counts, where 572.4^2 * 0.0006104 is about 200.
                       float value = (float) ((sampledVal * sampledVal * 0.6104377463e-3) - 200);
                       if (value < 0)
                           value = 0f;
                       if (viewIndex == 1)
                           value /= 35500f;
                       else if (viewIndex == 2)
                           value /= 1000f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 120:
                   {
                       double sampledVal = zeroedValue;
                       // Same shape as ordinal 119 with a larger offset; the clamp keeps 0 up to
                       // about 815.9 counts.
                       float value = (float) ((sampledVal * sampledVal * 3.1049599e-003) - 2067);
                       if (value < 0)
                           value = 0f;
                       if (viewIndex == 1)
                           value /= 35500f;
                       else if (viewIndex == 2)
                           value /= 1000f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 121:
                   case 122:
                   {
                       double sampledVal = zeroedValue;
                       // Same shape again; the value stays clamped at 0 up to about 851.3 counts.
                       float value = (float) ((sampledVal * sampledVal * 0.006232738777956334) - 4517);
                       if (value < 0)
                           value = 0f;
                       if (viewIndex == 1)
                           value /= 35500f;
                       else if (viewIndex == 2)
                           value /= 1000f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 94:
                   {
                       // Matches ordinal 162 except that the calibration is looked up under
                       // EN_OXYGEN_DO2_25_PERCENT and measurements 1 and 2 use the factor
                       // 0.007925.
                       CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(channelOrder, EnumSensors.EN_OXYGEN_DO2_25_PERCENT, measurementIndex, viewIndex);
                       float adc = zeroedValue;
                       if (calibrationData != null)
                           adc = calibrationData.getUserCalibrationPointA() * zeroedValue + calibrationData.getUserCalibrationPointB();
                       float value;
                       switch (measurementIndex) {
                           case 0:
                               value = adc * 0.003137f;
                               if (viewIndex == 1)
                                   value = value / 35500.0f;
                               else if (viewIndex == 2)
                                   value = value / 1000.0f;
                               break;
                           case 1:
                               value = (float) (adc * 0.007925);
                               break;
                           case 2:
                               value = (float) (adc * 0.007925) / 100.0f * 0.71428573f * (273.0f / (OxygenTemp + 273.0f)) * 10.0f;
                               break;
                           default:
                               value = zeroedValue;
                               break;
                       }
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 177:
                   {
                       // The temperature comes from sub-channel 1 of the same channel at this
                       // measurement index, not from this entry, so that sub-channel must hold its
                       // reading before this result is meaningful.
                       double temperature = data.shouldUseFilter()
                               ? calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][FILTERED_SAMPLE_POSITION])
                               : calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][PURE_SAMPLE_POSITION]);
                       // The chain is: reading to conductivity, temperature compensation, times
                       // 1000, then salinity, with intermediate casts to float. A compensated
                       // conductivity of 0.1 becomes 100 and a salinity of about 47.21.
                       double salinity = (float) CalcSerialSalinityWithCompensatedConductivity((float) (CalcSerialConductivityWithTemperatureCompensation((float) CalcSerialConductivity(zeroedValue), temperature) * 1000.0));
                       if (viewIndex == 1)
                           salinity /= 35500.0;
                       else if (viewIndex == 2)
                           salinity /= 1000.0;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = (float) salinity;
                       break;
                   }
                   case 82:
                   case 194:
                   {
                       // calcISE returns an exponent and this line raises 10 to it. With a = 56
                       // and d = -302.873, a reading of about 2426 gives an exponent of about 1.0
                       // and so a value of about 10. View 1 divides by 35500 and view 2 by 1000.
                       float value = (float) Math.pow(10.0, calcISE(56.0, 0.0, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 195:
                   {
                       float value = (float) Math.pow(10.0, calcISE(57.0, 0.0, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 83:
                   case 196:
                   {
                       float value = (float) Math.pow(10.0, calcISE(56.0, -6.0, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 84:
                   case 197:
                   {
                       float value = (float) Math.pow(10.0, calcISE(-56.0, 286.0, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 85:
                   case 198:
                   {
                       float value = (float) Math.pow(10.0, calcISE(-56.0, 168.0, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 86:
                   case 199:
                   {
                       float value = (float) Math.pow(10.0, calcISE(-56.0, 169.7153, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 87:
                   case 200:
                   {
                       float value = (float) Math.pow(10.0, calcISE(56.0, -12.0, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 88:
                   case 201:
                   {
                       float value = (float) Math.pow(10.0, calcISE(-56.0, 120.0, 0.147923372, -302.873, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 89:
                   case 202:
                   {
                       // The slope c and intercept d differ from the cases above, so the exponent
                       // changes by about 0.0917 / 28 per count instead of 0.1479 / 56.
                       float value = (float) Math.pow(10.0, calcISE(28.0, -136.428, 0.09165521, -187.664, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 90:
                   case 203:
                   {
                       float value = (float) Math.pow(10.0, calcISE(28.0, 2.0, 0.09165521, -187.664, zeroedValue, channelOrder, mCurrentlyDisplayedSensor));
                       if (viewIndex == 1)
                           value /= 35500.0f;
                       else if (viewIndex == 2)
                           value /= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 29:
                   {
                       // View 1 is the view 0 value times 1000; other view indices store the view
                       // 0 value.
                       float value = zeroedValue * 0.0054f - 0.83f;
                       if (viewIndex == 1)
                           value *= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 170:
                   {
                       float conductivity = (float) CalcSerialConductivity(zeroedValue);
                       // Compensation runs only when the unfiltered reading of sub-channel 1 is
                       // non-zero, even when the filtered one supplies the temperature; a zero
                       // there leaves the uncompensated conductivity.
                       if (m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][PURE_SAMPLE_POSITION] != 0.0f)
                           conductivity = (float) CalcSerialConductivityWithTemperatureCompensation(conductivity,
                                   (float) (data.shouldUseFilter()
                                           ? calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][FILTERED_SAMPLE_POSITION])
                                           : calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][PURE_SAMPLE_POSITION])));
                       if (viewIndex == 1)
                           conductivity *= 1000.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = conductivity;
                       break;
                   }
                   case 171:
                       // Converts this entry's own reading with the same temperature formula that
                       // ordinals 170 and 177 apply to sub-channel 1.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = (float) calcTemperatureForTempSensorConductivity(zeroedValue);
                       break;
                   case 16:
                   {
                       // Slots 0 and 1 are both written on each call, whatever viewIndex is; the
                       // end-of-loop clamp touches only the viewIndex slot.
                       float value = zeroedValue * 0.00122f - 2.5f;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 1000.0f;
                       break;
                   }
                   case 15:
                   {
                       float value = zeroedValue * 0.122f - 250.0f;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value / 1000.0f;
                       break;
                   }
                   case 68:
                   {
                       float value = zeroedValue * 0.1221f - 250.0f;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value / 1000.0f;
                       break;
                   }
                   case 69:
                   {
                       float value = zeroedValue * 0.001221f - 2.5f;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 1000.0f;
                       break;
                   }
                   case 42:
                   {
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       double sampledVal = zeroedValue;
                       // The same expression is computed twice, once for slot 0 and once, times
                       // 1000, for slot 1; 2049 counts gives about 0.0000 and 4095 about 0.2496.
                       views[0] = (float) (Math.pow(10.0, -4.0) * 1.22 * sampledVal - 0.25);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][1] = (float) (Math.pow(10.0, -4.0) * 1.22 * sampledVal - 0.25) * 1000.0f;
                       break;
                   }
                   case 49:
                   {
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       double sampledVal = zeroedValue;
                       views[0] = (float) (Math.pow(10.0, -5.0) * 1.2207 * sampledVal - 0.025);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][1] = (float) (Math.pow(10.0, -5.0) * 1.2207 * sampledVal - 0.025) * 1000.0f;
                       break;
                   }
                   case 190:
                   {
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       float value = (float) (zeroedValue * 0.1222 - 250.0);
                       // Slot 0 holds 1000 times the base value and slot 1 the base value itself;
                       // 2046 counts gives a base of about 0.0.
                       views[0] = 1000.0f * value;
                       views[1] = value;
                       break;
                   }
                   case 191:
                   {
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       float value = (float) (zeroedValue * 0.013064 - 26.756);
                       // Slot 0 is 100 times slot 1; 2048 counts gives about 0.0.
                       views[0] = 100.0f * value;
                       views[1] = value;
                       break;
                   }
                   case 108:
                   case 110:
                   {
                       // The sign is inverted: 0 counts gives -0.2... negated to +0.2, and 2048
                       // counts gives about 0.
                       float value = (float) -(Math.pow(10.0, -5.0) * 9.7656 * zeroedValue - 0.2);
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.0f;
                       break;
                   }
                   case 109:
                   {
                       // Inverted like ordinals 108 and 110: 0 counts gives +10 and 4082 counts
                       // about -10.
                       float value = (float) -(zeroedValue * 0.0049 - 10.0);
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.0f;
                       break;
                   }
                   case 51:
                   {
                       float value = (float) (Math.pow(10.0, -5.0) * 9.774436 * zeroedValue - 0.20018044928);
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.0f;
                       break;
                   }
                   case 52:
                   {
                       float value = (float) (zeroedValue * 0.019545455 - 40.02909184);
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.0f;
                       break;
                   }
                   case 53:
                   {
                       float value = (float) (zeroedValue * 0.048823528 - 99.990585344);
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.0f;
                       break;
                   }
                   case 105:
                   {
                       float value = (float) (zeroedValue * 0.0049 - 10.0);
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.0f;
                       break;
                   }
                   case 235:
                   case 236:
                   case 237:
                   {
                       // Maps 16 bits onto -16 to +16, so 32768 gives 0; slot 0 gets a tenth of
                       // the value and slot 1 the value itself.
                       float value = zeroedValue / 65536.0f * 32.0f - 16.0f;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value / 10.0f;
                       views[1] = value;
                       break;
                   }
                   case 210:
                   case 211:
                   case 212:
                   case 215:
                   case 216:
                   case 217:
                   {
                       // The reading is centered on 2048 before scaling; slot 1 is ten times slot
                       // 0.
                       float value = CalcVal_tripleAxisMagneticSensor(zeroedValue);
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.f;
                       break;
                   }
                   case 213:
                   case 214:
                   {
                       // Gain and offset come from the connected sensor info, which must be
                       // non-null for these ordinals.
                       float value = CalcVal_dualAxisMagneticSensor(zeroedValue, data.getConnectedSensorInfo().getCalibrationGain(), data.getConnectedSensorInfo().getCalibrationOffset());
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.f;
                       break;
                   }
                   case 218:
                   case 219:
                   {
                       // The formula uses 4096 minus the reading, so its sign runs opposite to the
                       // ordinal 213 and 214 formula for the same input.
                       float value = CalcVal_newDualAxisMagneticSensor(zeroedValue, data.getConnectedSensorInfo().getCalibrationGain(), data.getConnectedSensorInfo().getCalibrationOffset());
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 10.f;
                       break;
                   }
                   case 37:
                   case 137:
                   {
                       // View 2 divides by 101.325; view indices other than 0, 1 and 2 write
                       // nothing.
                       float prValue = (float)(zeroedValue * 0.17857 - 37.14);
                       switch (viewIndex) {
                           case 0:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue;
                               break;
                           case 1:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue * 10;
                               break;
                           case 2://atm
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue / 101.325f;
                               break;
                       }
                       break;
                   }
                   case 24:
                   {
                       float prValue = zeroedValue * 0.027174f + 10.55f;
                       switch (viewIndex) {
                           case 0:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = prValue;
                               break;
                           case 1:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue * 10;
                               break;
                           case 2://atm
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue / 101.325f;
                               break;
                       }
                       break;
                   }
                   case 50:
                   {
                       // Slot 0 is written first, and the same slot value, together with the
                       // sample index, is handed to the blood pressure helper when one exists.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue / 1000 * (82);
                       if (sensor_complex != null) {
                           ((Sensor_BloodPressure) sensor_complex).CalculateBloodPressureInfo(m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0],sTriggerSampleIndex);
                       }
                   }
                   break;
                   case 57:
                   case 106:
                   {
                       // A reading of 64.62 gives (64.62 + 34.48) / 9.91 = 10.0.
                       float prValue = (zeroedValue + 34.48f) / 9.91f;
                       switch (viewIndex) {
                           case 0:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue;
                               break;
                           case 1:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue * 10;
                               break;
                           case 2://atm
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue / 101.325f;
                               break;
                       }
                       break;
                   }
                   case 80:
                   {
                       // Unlike the neighboring pressure cases, view 0 divides by 10, view 1 keeps
                       // the value and view 2 divides by 1013.25.
                       float prValue = zeroedValue / 3.6855f + 105.55f;
                       switch (viewIndex) {
                           case 0:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue / 10.0f;
                               break;
                           case 1:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue;
                               break;
                           case 2://atm
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = prValue / 1013.25f;
                               break;
                       }
                       break;
                   }
                   case 126:
                   {
                       // The reading is scaled to 0 to 3 first, so 4095 gives (3 - 0.132) *
                       // 126.26, about 362.1, before the helper call.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (zeroedValue / 4095 * 3 - 0.132f) * 126.26f;
                       if (sensor_complex != null) {
                           ((Sensor_BloodPressure) sensor_complex).CalculateBloodPressureInfo(m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0],sTriggerSampleIndex);
                       }
                   }
                   break;
                   case 230:
                       // View indices other than 0, 1 and 2 write nothing.
                       switch (viewIndex) {
                           case 0:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = zeroedValue / 320.0f;
                               break;
                           case 1:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = zeroedValue / 32.0f;
                               break;
                           case 2:
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = zeroedValue / 32424.0f;
                               break;
                       }
                       break;
                   case 149:
                       // Measurement 1 negates the force, and measurement 2 turns it into positive
                       // values for views 0 and 1; see convertForceToOtherMeasurements.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertForceToOtherMeasurements((float) (zeroedValue * 0.0295 - 60.58), measurementIndex, viewIndex);
                       break;
                   case 147:
                   case 148:
                   {
                       float force = (float) (zeroedValue * 0.00595 - 12.19);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertForceToOtherMeasurements(force, measurementIndex, viewIndex);
                       break;
                   }
                   case 104:
                   {
                       // The calibration gain multiplies the force before the measurement mapping,
                       // so a gain of 0 gives 0 in every view.
                       float force = (zeroedValue / 200.14215f - 10.232728f) * data.getConnectedSensorInfo().getCalibrationGain();
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertForceToOtherMeasurements(force, measurementIndex, viewIndex);
                       break;
                   }
                   case 107:
                   {
                       float force = (zeroedValue / 40.02843f - 51.163635f) * data.getConnectedSensorInfo().getCalibrationGain();
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertForceToOtherMeasurements(force, measurementIndex, viewIndex);
                       break;
                   }
                   case 142:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertCelsiusToOtherMeasurement(CalcVal_Temperature_STM0000102(zeroedValue), viewIndex);
                       break;
                   case 143:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertCelsiusToOtherMeasurement(CalcVal_Temperature_TC_K(zeroedValue), viewIndex);
                       break;
                   case 76:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertCelsiusToOtherMeasurement(CalcVal_temperatureMinus200_400(zeroedValue), viewIndex);
                       break;
                   case 172:
                   {
                       // The temperature comes from sub-channel 1 of the same channel through the
                       // 10k thermistor formula and compensates the oxygen value computed from
                       // this entry.
                       double temperature = (float) (data.shouldUseFilter()
                               ? calcThermistor10kStdTemperature(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][FILTERED_SAMPLE_POSITION])
                               : calcThermistor10kStdTemperature(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][PURE_SAMPLE_POSITION]));
                       float oxygen = (float) CalcSerialOxygen(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               (float) CalcSerialOxygenWithTemperatureCompensation(oxygen, temperature);
                       break;
                   }
                   case 173:
                   {
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [viewIndex] = (float)calcThermistor10kStdTemperature(zeroedValue);
                       break;
                   }
                   case 204:
                   {
                       // Only slot 0 is written, whatever viewIndex is; the temperature comes from
                       // sub-channel 1 through the ethanol thermistor formula.
                       double temperature = (float) (data.shouldUseFilter()
                               ? calcTemperatureForTempSensorEthanol(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][FILTERED_SAMPLE_POSITION])
                               : calcTemperatureForTempSensorEthanol(m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex][PURE_SAMPLE_POSITION]));
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] =
                               (float) CalcSerialEthanolWithTemperatureCompensation(zeroedValue, temperature, data);
                       break;
                   }
                   case 178:
                       // A 12-bit reading maps onto -6 to about 119: 4096 * 125 / 4096 - 6 would
                       // give 119, and 0 gives -6.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = zeroedValue * 125f / 4096f - 6f;
                       break;
                   case 179:
                       // 2048 counts gives 2048 * 175.72 / 4096 - 46.85, about 41.01 degrees
                       // Celsius.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertCelsiusToOtherMeasurement((float) (zeroedValue * 175.72 / 4096.0) - 46.85f, viewIndex);
                       break;
                   case 180:
                   {
                       // The temperature comes from sub-channel 1's reading and the humidity from
                       // this entry. The result is stored at the view number from the sensor info,
                       // which can differ from viewIndex, the slot that the clamp and raw override
                       // later use.
                       float[] temperatureViews = m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex];
                       float heatIndex = convertCelsiusToOtherMeasurement(calcHeatIndex(
                               temperatureViews[data.shouldUseFilter() ? FILTERED_SAMPLE_POSITION : PURE_SAMPLE_POSITION] * 175.72 / 4096.0 - 46.849998474121094,
                               zeroedValue * 125f / 4096f - 6f), viewIndex);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex]
                               [data.getConnectedSensorInfo().getSensorInfo().getMeasurement(measurementIndex).
                                       getViewAtIndex(viewIndex).getViewNumber()] = heatIndex;
                       break;
                   }
                   case 228:
                   {
                       // The temperature comes from Heat_Point_Due_Index_Temp, set by the internal
                       // temperature case. That case must run earlier in the same call or a
                       // previous one; otherwise it is 0. It holds the value in Celsius.
                       float heatIndex = convertCelsiusToOtherMeasurement(calcHeatIndex_Virtual(Heat_Point_Due_Index_Temp, zeroedValue / 65536f * 125f - 6f), viewIndex);
                       // The humidity scale uses 65536 instead of 4096, so this entry supplies a
                       // 16-bit reading.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex]
                               [data.getConnectedSensorInfo().getSensorInfo().getMeasurement(measurementIndex).
                                       getViewAtIndex(viewIndex).getViewNumber()] = heatIndex;
                       break;
                   }
                   case 181:
                   {
                       float[] temperatureViews = m_SensorSubChannelsConvertedDataViews[channelOrder][1][measurementIndex];
                       // Same inputs as ordinal 180 but through calcDewPoint; at 100 percent
                       // humidity the dew point equals the temperature.
                       float dewPoint = convertCelsiusToOtherMeasurement(calcDewPoint(
                               temperatureViews[data.shouldUseFilter() ? FILTERED_SAMPLE_POSITION : PURE_SAMPLE_POSITION] * 175.72 / 4096.0 - 46.849998474121094,
                               zeroedValue * 125f / 4096f - 6f), viewIndex);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex]
                               [data.getConnectedSensorInfo().getSensorInfo().getMeasurement(measurementIndex).
                                       getViewAtIndex(viewIndex).getViewNumber()] = dewPoint;
                       break;
                   }
                   case 229:
                   {
                       // Uses the cached Celsius temperature like ordinal 228, with the 16-bit
                       // humidity scale.
                       float dewPoint = convertCelsiusToOtherMeasurement(calcDewPoint_Virtual(Heat_Point_Due_Index_Temp, zeroedValue / 65536f * 125f - 6f), viewIndex);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex]
                               [data.getConnectedSensorInfo().getSensorInfo().getMeasurement(measurementIndex).
                                       getViewAtIndex(viewIndex).getViewNumber()] = dewPoint;
                       break;
                   }
                   case 205:
                       // Same thermistor formula that ordinal 204 applies to sub-channel 1, here
                       // applied to this entry's own reading.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = (float) calcTemperatureForTempSensorEthanol(zeroedValue);
                       break;
                   case 227:
                   {
                       float temp;
                       // Only a USB connection applies the CPU-temperature compensation; 32768
                       // counts gives about 41.01 before compensation.
                       if(LabmatesHandler.getInstance().getConnectionType() != EnumConnectionType.eConnectedWithUsb)
                           temp = zeroedValue / 65536f * 175.72f - 46.85f;
                       else
                           temp = calculateInternalTemperatureWithCompensation(zeroedValue / 65536f * 175.72f - 46.85f);
                       // Both the virtual heat index and dew point temperature and the oxygen
                       // temperature are taken from this reading in Celsius, whatever the view.
                       Heat_Point_Due_Index_Temp = temp;
                       OxygenTemp = temp;
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder][subChannelOrder][measurementIndex][viewIndex] = convertCelsiusToOtherMeasurement(temp, viewIndex);
                       break;
                   }
                   case 231:
                       // Only slot 0 is written, doubled; a viewIndex other than 0 leaves its slot
                       // unchanged before the clamp.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 2f;
                       break;
                   case 243:
                       // Same thermistor formula as ordinal 142.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertCelsiusToOtherMeasurement(CalcVal_mateExternalTemperature(zeroedValue), viewIndex);
                       break;
                   case 145:
                       // 2047.5 counts gives about 0 and 4095 about +25.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = zeroedValue * 0.01221f - 25.0f;
                       break;
                   case 32:
                   case 56:
                   case 98:
                   case 131:
                   {
                       // With no helper object the slot keeps its previous value; otherwise the
                       // helper gets the channel, sensor, sample index, measurement and view.
                       // These four ordinals are also the ones sensorWithBoundries exempts from
                       // clamping.
                       if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null)
                           m_SensorSubChannelsConvertedDataViews
                                   [channelOrder]
                                   [subChannelOrder]
                                   [measurementIndex]
                                   [viewIndex]
                                   = ((Sensor_DropCounter)ChannelsPreferences.getInstance().
                                   getAllChannelData(channelOrder,mCurrentlyDisplayedSensor).
                                   getSensorComplex()).calcDropCounter(channelOrder, mCurrentlyDisplayedSensor, zeroedValue,sTriggerSampleIndex,measurementIndex,viewIndex);
                   }
                   break;
                   case 47:
                   case 81:
                       // Only slot 0 is written; 2048 counts gives about 0.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.00314 - 6.43);
                       break;
                   case 34:
                   case 102:
                   {
                       // The modulo keeps angles from -360 up in range: -10 becomes 350 and 370
                       // becomes 10, while an angle below -360 would stay negative.
                       float directionAngle = (float) (zeroedValue * 0.08791);
                       //fix negative range values mod 360
                       directionAngle = ((directionAngle + 360) % 360);
                       m_SensorSubChannelsConvertedDataViews[channelOrder]
                               [subChannelOrder][measurementIndex][0]
                               = directionAngle;
                       break;
                   }
                   case 101:
                       // Unlike ordinals 34 and 102, calcSentecWindDirection clamps the input
                       // instead of wrapping it.
                       m_SensorSubChannelsConvertedDataViews[channelOrder]
                               [subChannelOrder][measurementIndex][0] =  calcSentecWindDirection(zeroedValue);
                       break;
                   case 36:
                   case 158:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.03);
                       break;
                   case 182:
                   case 183:
                   case 184:
                   case 185:
                       // Each of these ordinals uses its own reference voltage, looked up by
                       // sensor id.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = calcColorimeter(zeroedValue, mCurrentlyDisplayedSensor);
                       break;
                   case 18:
                       // Converted to Celsius first, so 624 counts gives 0 degrees Celsius, which
                       // is 32 in view 1 and 273.15 in view 2.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                               convertCelsiusToOtherMeasurement((float) (zeroedValue * 0.04 - 24.96), viewIndex);
                       break;
                   case 25:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.0012206);
                       break;
                   case 27:
                   case 160:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.0392);
                       break;
                   case 45:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.14651163);
                       break;
                   case 44:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 1.4652);
                       break;
                   case 43:
                   {
                       float value = zeroedValue * 0.0366f;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 1000.0f;
                       break;
                   }
                   case 12:
                   case 156:
                       // Centered so that 2048 counts gives about 0.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.0012205882 - 2.4997646336);
                       break;
                   case 17:
                   case 161:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.005125 - 3.496);
                       break;
                   case 48:
                   case 157:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.09863 - 203.5);
                       break;
                   case 40:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.1221);
                       break;
                   case 30:
                   case 96:
                       // Unlike the neighboring helper cases there is no null check here, so these
                       // ordinals need a helper object on the channel, or the call throws
                       // NullPointerException.
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder][subChannelOrder][measurementIndex][viewIndex]
                               = (float) ((Sensor_DTSpirometer) sensor_complex).calcSpirometerViews(zeroedValue, sTriggerSampleIndex,currentSamplingRate,measurementIndex, viewIndex);
                       break;
                   case 97:
                       m_SensorSubChannelsConvertedDataViews[channelOrder]
                               [subChannelOrder][measurementIndex][viewIndex]
                               = (float) ((Sensor_Spirometer600) sensor_complex).calcSpirometerViews(zeroedValue, sTriggerSampleIndex,currentSamplingRate,measurementIndex, viewIndex);
                       break;
                   case 21:
                   {
                       // Converted to Celsius first, then mapped to the view's unit.
                       float temp = (float) CalcTempM200P400_legacy(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder][subChannelOrder][measurementIndex][viewIndex] = convertCelsiusToOtherMeasurement(temp,viewIndex);
                   }
                   break;
                   case 22:
                   {
                       float temp = (float) CalcTemp1200_legacy(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder][subChannelOrder][measurementIndex][viewIndex] = convertCelsiusToOtherMeasurement(temp,viewIndex);
                   }
                   break;
                   case 46:
                   case 150:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue * 0.21 - 87.0);
                       break;
                   case 10:
                   {
                       // updateSampledValForDtVoltage snaps readings near either end to 0 or 4095
                       // before scaling, so 4050 counts gives exactly 4095 * 0.0012211, about 5.0.
                       float voltageVal = updateSampledValForDtVoltage(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (voltageVal * 0.0012211);
                       break;
                   }
                   case 20:
                   {
                       float voltageVal = updateSampledValForDtVoltage(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (voltageVal * 0.00048841 - 1.0);
                       break;
                   }
                   case 14:
                   {
                       float voltageVal = updateSampledValForDtVoltage(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (voltageVal * 0.0048841 - 10.0);
                       break;
                   }
                   case 11:
                   {
                       float voltageVal = updateSampledValForDtVoltage(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (voltageVal * 0.0012211 - 2.5);
                       break;
                   }
                   case 9:
                   {
                       float voltageVal = updateSampledValForDtVoltage(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (voltageVal * 0.012211 - 25.0);
                       break;
                   }
                   case 31:
                   case 141:
                   {
                       // Only measurementIndex and the sample index reach the helper; viewIndex
                       // picks the slot.
                       if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null) {
                           m_SensorSubChannelsConvertedDataViews
                                   [channelOrder]
                                   [subChannelOrder]
                                   [measurementIndex]
                                   [viewIndex] = ((Sensor_GeigerMullerCounter) ChannelsPreferences.getInstance().
                                   getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).
                                   getSensorComplex()).calcGeigerMullerCounter(zeroedValue,sTriggerSampleIndex,measurementIndex);
                       }
                   }
                   break;
                   case 23:
                   case 159:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 5.0f / 4095.0f;
                       break;
                   case 54:
                   case 152:
                   {
                       // A one-bit result: 2048 counts or more gives 5, anything lower gives 0.
                       if (zeroedValue >= 2048)
                           m_SensorSubChannelsConvertedDataViews
                                   [channelOrder]
                                   [subChannelOrder]
                                   [measurementIndex]
                                   [0] = 5f;
                       else
                           m_SensorSubChannelsConvertedDataViews
                                   [channelOrder]
                                   [subChannelOrder]
                                   [measurementIndex]
                                   [0] = 0f;
                   }
                   break;
                   case 59:
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = BlackBoxInternalSensorConversion_HumiditySensor(zeroedValue);
                       break;
                   case 60:
                   {
                       // Both slots are written; 4095 counts gives 150 in slot 0 and 150000 in
                       // slot 1.
                       float value = zeroedValue * 150.f / 4095;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 1000.0f;
                       break;
                   }
                   case 61:
                   {
                       // Writes the viewIndex slot and slot 1, so with viewIndex 1 slot 1 ends up
                       // as value * 1000.
                       float value = zeroedValue * 6000.f / 4095;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[viewIndex] = value;
                       views[1] = value * 1000.0f;
                       break;
                   }
                   case 62:
                   {
                       float value = zeroedValue * 600.f / 4095;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[viewIndex] = value;
                       views[1] = value * 1000.0f;
                       break;
                   }
                   case 63:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 10.0f / 4095.0f;
                       break;
                   case 64:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 200.0f / 4095.0f;
                       break;
                   case 65:
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = CalcVal_Voltage25(zeroedValue);
                       break;
                   case 66:
                   case 146:
                   {
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = CalcVal_Voltage2_5(zeroedValue);
                       break;
                   }
                   case 67:
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = CalcVal_Microphone(zeroedValue);
                       break;
                   case 71:
                   {
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = CalcVal_Ph0To14(zeroedValue);
                       break;
                   }
                   case 58:
                   case 72:
                   {
                       // USB connections subtract 3 degrees and other connections 1 degree, inside
                       // the helper, before the unit conversion.
                       float temp = BlackBoxInternalSensorConversion_tempratureSensor(zeroedValue,LabmatesHandler.getInstance().getConnectionType()==EnumConnectionType.eConnectedWithUsb);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = convertCelsiusToOtherMeasurement(temp, viewIndex);
                       break;
                   }
                   case 73:
                   {
                       float temp = CalcVal_tempratureMinus40_140(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = convertCelsiusToOtherMeasurement(temp, viewIndex);
                       break;
                   }
                   case 19:
                   case 144:
                   {
                       // The helper rescales the reading by 5/5.12 on the eEinstein_T_2 tablet
                       // before converting.
                       float temp = (float) CalcTempM40P140_legacy(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder][subChannelOrder][measurementIndex][viewIndex] = convertCelsiusToOtherMeasurement(temp,viewIndex);
                   }
                   break;
                   case 75:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue / 4095.0f;
                       break;
                   case 77:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue / 4095.0f * 10.0f;
                       break;
                   case 78:
                   {
                       // The helper clamps the upper polynomial branch to 0..1200 degrees Celsius.
                       float temp = CalcVal_ThermoCouple0To1200(zeroedValue);
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = convertCelsiusToOtherMeasurement(temp, viewIndex);
                       break;
                   }
                   case 92:
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = CalcVal_Humidity5p(zeroedValue);
                       break;
                   case 93:
                       // 4095 counts gives 3.0.
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [viewIndex] = (zeroedValue * 3) / 4095;
                       break;
                   case 55:
                   {
                       if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null) {
                           // The rate is truncated to int for this helper, so 10.9 reaches it as
                           // 10.
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                                   ((Sensor_HeartRate_0_200) ChannelsPreferences.getInstance().
                                           getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).
                                           getSensorComplex()).calcHeartRate(zeroedValue, sTriggerSampleIndex,(int)currentSamplingRate,measurementIndex);
                       }
                   }
                   break;
                   case 70: {
                       if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null) {
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                                   (float) ((Sensor_HeartRate_0_200) ChannelsPreferences.getInstance().
                                           getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).
                                           getSensorComplex()).CalcLabMateHeartRateFrequency(zeroedValue,currentSamplingRate,sTriggerSampleIndex);
                       }
                       break;
                   }
                   case 28:
                   case 95:
                   case 139:
                   case 140:
                   case 244:
                   {
                       if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null) {
                           Sensor_HeartRate heartRateSensor = (Sensor_HeartRate) ChannelsPreferences.getInstance().
                                   getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex();
                           double sampledVal = zeroedValue;
                           // The helper is called twice with the same arguments; the first result
                           // feeds the measurement 1, view 1 scaling below.
                           float heartRateValue = heartRateSensor.CalcLabMateHeartRateAnalog(sampledVal, measurementIndex);
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                                   ((Sensor_HeartRate) ChannelsPreferences.getInstance().
                                           getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).
                                           getSensorComplex()).CalcLabMateHeartRateAnalog(sampledVal,measurementIndex);

                           // For measurement 1, view 1, the slot is overwritten with a thousandth
                           // of the helper result.
                           if ((measurementIndex==1) && (viewIndex==1))
                           {
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][1][viewIndex] = heartRateValue * 0.001f;
                           }
                       }
                       break;
                   }
                   case 33:
                   case 99:
                   {
                       // With no helper the slot keeps its previous value.
                       if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null)
                           m_SensorSubChannelsConvertedDataViews[channelOrder]
                                   [subChannelOrder][measurementIndex][viewIndex]
                                   = ((Sensor_WindSpeed) ChannelsPreferences.getInstance().
                                   getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).
                                   getSensorComplex()).calcWindSpeed(zeroedValue,sTriggerSampleIndex,measurementIndex) ;
                       break;
                   }
                   case 100:
                       // The view index selects the unit inside calcSentecWindSpeed; views above 3
                       // give 0.
                       m_SensorSubChannelsConvertedDataViews[channelOrder]
                               [subChannelOrder][measurementIndex][viewIndex] = calcSentecWindSpeed(zeroedValue,viewIndex);
                       break;
                   case 112:
                       // 2048 counts gives 0, 0 gives -1.5 and 4095 about +1.5.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (float) (zeroedValue / 2048.0f * 1.5 - 1.5);
                       break;
                   case 132:
                       // A one-bit result like ordinals 54 and 152, but the high level is 3
                       // instead of 5.
                       if (zeroedValue >= 2048)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = 3f;
                       else
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = 0f;
                       break;
                   case 111:
                   {
                       // Slot 0 is always written from gain, offset and reading centered at 2047.
                       // View 1 then replaces its slot with a result computed from the fresh slot
                       // 0, so slot 0 must be written first.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] =
                               data.getConnectedSensorInfo().getCalibrationGain()
                                       * ((zeroedValue + data.getConnectedSensorInfo().getCalibrationOffset() - 2047.0f) / 0.04704f * 0.00073260075f);
                       if (viewIndex==1) {
                           if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null) {
                               m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] =
                                       ((Sensor_TRMS)ChannelsPreferences.getInstance().
                                               getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).
                                               getSensorComplex()).calcVal_VoltageTRMS(m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0],sTriggerSampleIndex,currentSamplingRate);
                           }
                       }
                       break;
                   }
                   case 113:
                   case 114:
                   case 115:
                       if (ChannelsPreferences.getInstance().getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).getSensorComplex() != null) {
                           // Writes slot 0 only, and only when a helper exists.
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] =
                                           ((Sensor_Sound)ChannelsPreferences.getInstance().
                                           getAllChannelData(channelOrder, mCurrentlyDisplayedSensor).
                                           getSensorComplex()).CalcSoundSensor_dBSPL(zeroedValue);
                       }
                       break;
                   case 116:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 0.2565f + 1.2494f;
                       break;
                   case 117:
                       // Centered at 2048: 2048 counts gives 0 and 3048 gives 806.
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = (zeroedValue - 2048.0f) * 0.806f;
                       break;
                   case 123:
                   {
                       float value = zeroedValue * 150.f / 4095;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       views[0] = value;
                       views[1] = value * 1000.0f;
                       break;
                   }
                   case 124:
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = CalcVal_Light0To6000(zeroedValue);
                       break;
                   case 125:
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [0] = CalcVal_Light0To600(zeroedValue);
                       break;
                   case 79:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue / 4095.0f * 200.0f;
                       break;
                   case 133:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue / 4095.0f;
                       break;
                   case 134:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue / 4095.0f * 10.0f;
                       break;
                   case 167:
                   case 207:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 0.012210012f - 25.0f;
                       break;
                   case 168:
                   case 208:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 0.004884005f - 10.0f;
                       break;
                   case 169:
                   case 209:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 0.0004884005f - 1.0f;
                       break;
                   case 226:
                   {
                       // The chained assignment stores the humidity both in this view slot and in
                       // Heat_Point_Due_Index_Humiduty.
                       float humidity = Heat_Point_Due_Index_Humiduty = zeroedValue / 65536f * 125.f - 6.f;
                       m_SensorSubChannelsConvertedDataViews
                           [channelOrder][subChannelOrder][measurementIndex][viewIndex] = humidity;
                       break;
                   }
                   case 238:
                   {
                       // The reading is doubled on eEinstein_T_3 and eEinstein_T_3_Pro and
                       // multiplied by 20 on eEinstein_2 and eEinstein_T_2 before the UV formula;
                       // other tablets use it as is.
                       if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro)
                           zeroedValue *= 2.0f;
                       if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2)
                           zeroedValue *= 20.0f;
                       float[] views = m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex];
                       // View indices other than 0 and 1 write nothing.
                       if (viewIndex == 0)
                           views[viewIndex] = calcUvi(zeroedValue, 0, views[viewIndex]);
                       else if (viewIndex == 1)
                           views[viewIndex] = calcUvi(zeroedValue, 1, views[viewIndex]);
                       break;
                   }
                   case 239:
                       // Measurement 1 also divides by 76, so 3800 counts gives 7600 for
                       // measurement 0 and 100 for measurement 1.
                       if (measurementIndex == 0)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = zeroedValue * 2.0f;
                       else if (measurementIndex == 1)
                           m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = zeroedValue * 2.0f / 76.0f;
                       break;
                   case 240:
                   case 241:
                   case 242:
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][0] = zeroedValue * 2.0f;
                       break;
                   case 163:
                   {
                       // 4095 counts scales to 150000 before the per-measurement divisor;
                       // measurement 0 gives about 2777.8.
                       float value = zeroedValue * 150.0f * 1000.0f / 4095.0f;
                       if (measurementIndex == 0)
                           value /= 54.0f;
                       else if (measurementIndex == 1)
                           value /= 76.0f;
                       else if (measurementIndex == 2)
                           value /= 74.0f;
                       m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex] = value;
                       break;
                   }
                   case 220:
                   case 221:
                   case 222:
                   case 223:
                   case 224:
                   case 225:
                   {
                       // The zeroed reading is stored unconverted.
                       m_SensorSubChannelsConvertedDataViews
                               [channelOrder]
                               [subChannelOrder]
                               [measurementIndex]
                               [viewIndex] =  zeroedValue;
                       break;
                   }
                   default:
                       // An ordinal with no case leaves its slot unchanged, so it shows whatever
                       // an earlier call stored, or 0.
                       break; // no updates in view by default
               }

              // Only the viewIndex slot is clamped to the entry's limits for this measurement and
              // view, so slots written without viewIndex, such as slot 0 in the slot-0-only cases,
              // are not clamped.
              if (checkResultBoundaries && sensorWithBoundries(mCurrentlyDisplayedSensor))
              {
                  // If the minimum exceeds the maximum, the minimum wins, because the else branch
                  // runs only when the value is not below the minimum.
                  if(m_SensorSubChannelsConvertedDataViews
                          [channelOrder]
                          [subChannelOrder]
                          [measurementIndex]
                          [viewIndex] < data.getMinValue(measurementIndex,viewIndex))
                      m_SensorSubChannelsConvertedDataViews
                           [channelOrder]
                           [subChannelOrder]
                           [measurementIndex]
                           [viewIndex] =  data.getMinValue(measurementIndex,viewIndex);
                  else if(m_SensorSubChannelsConvertedDataViews
                          [channelOrder]
                          [subChannelOrder]
                          [measurementIndex]
                          [viewIndex] > data.getMaxValue(measurementIndex,viewIndex))
                      m_SensorSubChannelsConvertedDataViews
                              [channelOrder]
                              [subChannelOrder]
                              [measurementIndex]
                              [viewIndex] =   data.getMaxValue(measurementIndex,viewIndex);

              }

               // Runs after the clamp, so with showRaw the slot shows the unclamped reading before
               // the zero offset.
               if(LabmatesHandler.getInstance().showRaw)
                    m_SensorSubChannelsConvertedDataViews[channelOrder][subChannelOrder][measurementIndex][viewIndex]= rawValue;
           }
       }
       // The trigger is checked once per call, after all entries are converted, so it sees this
       // call's converted values.
       boolean isTrigger = false;
       if (DataTrigger.sTriggerResultOrderIndex != -1) {
            float currentTriggerSensorValue = 0.f;
            // sTriggerResultOrderIndex must be below the list size, or get throws
            // IndexOutOfBoundsException; the entry is fetched even when the trigger is not armed.
            LabmatesHandler.ExperimentResultSingleData data = sampledResultDataSendingToNewGraphViewActivity.get(DataTrigger.sTriggerResultOrderIndex);
            if(DataTrigger.sHasTrigger) {
                int channelNo = data.getChannelNumber();
                int mSubChannelNumber = data.getSubChannelNumber();
                currentTriggerSensorValue = m_SensorSubChannelsConvertedDataViews[channelNo][mSubChannelNumber][DataTrigger.sTriggerMeasurementIndex][DataTrigger.sTriggerViewNumber];
                // noTrigger fires without comparing; falling needs a value strictly below the
                // threshold and rising one strictly above it. With a threshold of 2.0 in rising
                // mode, 2.0 does not fire and 2.1 does.
                if ((DataTrigger.sTriggerMode == EnumTriggerMode.noTrigger) || (DataTrigger.sTriggerMode == EnumTriggerMode.triggerFalling && currentTriggerSensorValue < DataTrigger.mTriggerSampledValue)
                        || (DataTrigger.sTriggerMode == EnumTriggerMode.triggerRising && currentTriggerSensorValue > DataTrigger.mTriggerSampledValue))
                    isTrigger = true;
            }
            if (isTrigger) {
                // The method's sample index is saved at firing, and the armed flag is cleared so
                // that later calls do not fire again.
                DataTrigger.sTriggerSampleIndex = sTriggerSampleIndex;
                DataTrigger.sHasTrigger = false;
                // Slow-run handling needs saved run parameters with an interval above 1.0;
                // otherwise firing only records the index.
                if (LabmatesHandler.getInstance().mRunParamsForTriggerRun!=null && LabmatesHandler.getInstance().mRunParamsForTriggerRun.m_TimeInterval > DataTrigger.MINIMUM_TRIGGER_TIME_INTERVAL) {
                    DataTrigger.sIsSlowRun = true;
                    LabmatesHandler.getInstance().sendStop();
                    // The run command is rebuilt from a new RunParams made from the saved ones,
                    // keeping their boundary-check flag.
                    CommandParameters_run.RunParams runParams = new CommandParameters_run.RunParams(LabmatesHandler.getInstance().mRunParamsForTriggerRun);
                    CommandParameters_run.CommandParameters_run_builder builder = new CommandParameters_run.CommandParameters_run_builder(runParams.m_CheckResultBoundaries, false);
                    builder.setRunParams(runParams);
                    LabmatesHandler.getInstance().sendRunCmd(builder, false, false);
                    // The snapshot has one row per list entry, including internal ones, with
                    // entries sharing a measurement row getting separate copies. The restore later
                    // indexes it by list position, so the list must keep the same entries in the
                    // same order.
                    DataTrigger.sFirstTriggeringSample = new float[sampledResultDataSendingToNewGraphViewActivity.size()][];
                    for (int j = 0; j < sampledResultDataSendingToNewGraphViewActivity.size(); j++) {
                        LabmatesHandler.ExperimentResultSingleData sampleData = sampledResultDataSendingToNewGraphViewActivity.get(j);
                        float[] dataViews = m_SensorSubChannelsConvertedDataViews[sampleData.getChannelNumber()][sampleData.getSubChannelNumber()][sampleData.getMeasurementIndex()];
                        DataTrigger.sFirstTriggeringSample[j] = new float[dataViews.length];
                        for (int k = 0; k < dataViews.length; k++) {
                            DataTrigger.sFirstTriggeringSample[j][k] = dataViews[k];
                        }
                    }
                }
            }
        }


        // Restores once, on the first later call whose sample index is 0 and which did not fire;
        // the firing call itself is excluded by the isTrigger test.
        if (DataTrigger.sIsSlowRun && (sTriggerSampleIndex == 0) && !isTrigger) {
            DataTrigger.sIsSlowRun = false;
            // cancelTrigger keeps the snapshot, so it is still there for the copy below.
            DataTrigger.cancelTrigger();
            if (DataTrigger.sFirstTriggeringSample != null)
            {
                for (int j = 0; j < sampledResultDataSendingToNewGraphViewActivity.size(); j++)
                {
                    LabmatesHandler.ExperimentResultSingleData data = sampledResultDataSendingToNewGraphViewActivity.get(j);
                    float[] dataViews = m_SensorSubChannelsConvertedDataViews[data.getChannelNumber()][data.getSubChannelNumber()][data.getMeasurementIndex()];
                    // Copies all 11 slots back, including the stored readings in slots 9 and 10; a
                    // list longer than the snapshot would throw ArrayIndexOutOfBoundsException.
                    for (int k = 0; k < dataViews.length; k++)
                        dataViews[k] = DataTrigger.sFirstTriggeringSample[j][k];
                }
            }

        }

   }
    /**
     * Scans the list for an entry on the same channel and sub-channel 1. An
     * EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C entry returns its stored reading as is.
     * Reaching an entry with the target's own sensor id stops the scan. Otherwise the target's own
     * sub-channel 1 reading is converted with the 175.72/4096 scale.
     */
    private double getTempForVirtual(LabmatesHandler.ExperimentResultSingleData experimentResultSingleData, ArrayList<LabmatesHandler.ExperimentResultSingleData> sampledResultDataSendingToNewGraphViewActivity)
    {
        for(LabmatesHandler.ExperimentResultSingleData sampledData: sampledResultDataSendingToNewGraphViewActivity)
        {
            if(sampledData.getChannelNumber()!=experimentResultSingleData.getChannelNumber() || sampledData.getSubChannelNumber()!=1)
                continue;
            else
            {
                if(sampledData.getSensorId()==EnumSensors.EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C)
                   return (m_SensorSubChannelsConvertedDataViews[sampledData.getChannelNumber()]
                           [sampledData.getSubChannelNumber()][sampledData.getMeasurementIndex()]
                           [ sampledData.shouldUseFilter()?FILTERED_SAMPLE_POSITION:PURE_SAMPLE_POSITION]);
                else if(sampledData.getSensorId()!=experimentResultSingleData.getSensorId())
                    continue;
                break;
            }
        }
        // 2048 counts gives 2048 * 175.72 / 4096 - 46.85, about 41.01.
        return m_SensorSubChannelsConvertedDataViews[experimentResultSingleData.getChannelNumber()][1][experimentResultSingleData.getMeasurementIndex()][ experimentResultSingleData.shouldUseFilter()?FILTERED_SAMPLE_POSITION:PURE_SAMPLE_POSITION]
                * 175.72 / 4096.0 - 46.849998474121094;
    }

    /**
     * A reading of 1000 with a reference of 4000 gives 25; a reference of 0 gives infinity or NaN,
     * because the division is in float.
     */
    private float calcColorimeter(float value,EnumSensors sensorId) {

        // value as percent of the colorimeter reference voltage
        float cvals = value / LabmatesHandler.getInstance().getColorimeterVref(sensorId) * 100;

        return  cvals;
    }

    /**
     * Scans for an entry on the same channel and sub-channel. An
     * EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID entry returns its converted view slot. Otherwise the
     * target's own view slot is scaled with 125/4096 - 6, so 2048 gives 56.5.
     */
    private float getHumidityForVirtual(LabmatesHandler.ExperimentResultSingleData experimentResultSingleData, ArrayList<LabmatesHandler.ExperimentResultSingleData> sampledResultDataSendingToNewGraphViewActivity)
    {
        for(LabmatesHandler.ExperimentResultSingleData sampledData: sampledResultDataSendingToNewGraphViewActivity)
        {
            if(sampledData.getChannelNumber()!=experimentResultSingleData.getChannelNumber() || sampledData.getSubChannelNumber()!=experimentResultSingleData.getSubChannelNumber())
                continue;
            else
            {
                if(sampledData.getSensorId()==EnumSensors.EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID)
                   return m_SensorSubChannelsConvertedDataViews[sampledData.getChannelNumber()][sampledData.getSubChannelNumber()][sampledData.getMeasurementIndex()][sampledData.getViewIndex()];
                else if(sampledData.getSensorId()!=experimentResultSingleData.getSensorId())
                    continue;
                break;
            }
        }
        float tempRaw = m_SensorSubChannelsConvertedDataViews[experimentResultSingleData.getChannelNumber()][experimentResultSingleData.getSubChannelNumber()][experimentResultSingleData.getMeasurementIndex()][experimentResultSingleData.getViewIndex()];
        return tempRaw * 125.0f / 4096.0f - 6.0f;
    }
    /**
     * The simple formula in Fahrenheit comes first, and the regression with its two corrections
     * replaces it only when the simple result is above 80. The result goes back to Celsius: 20
     * degrees Celsius at 50 percent gives 66.85 F and returns about 19.36.
     */
    float calcHeatIndex_Virtual(double temperature, double humidity)
    {
        double tempFh = CelsiusToFAHRENHEIT((float) temperature);
        double tempFv = (tempFh - 68.0f);
        double heatIndex = 0.5 * (61 + tempFh + tempFv * 1.2 + 0.094 * humidity);

        if (heatIndex > 80)
        {
            heatIndex = (2.04901523 * tempFh - 42.379 + 10.14333127 * humidity -
                    0.22475541 * tempFh * humidity - 0.00683783 * tempFh * tempFh -
                    0.05481717 * humidity * humidity + 0.00122874 * tempFh * tempFh *
                            humidity + 0.00085282 * tempFh * humidity * humidity - 0.00000199 *
                    tempFh * tempFh * humidity * humidity);
            if (humidity < 13 && (tempFh >= 80 && tempFh <= 112))
                heatIndex = heatIndex - ((13 - humidity) / 4) *
                        Math.sqrt((17 - Math.abs(tempFh - 95.)) / 17);
            else if (humidity > 85 && (tempFh >= 80 && tempFh <= 87))
                heatIndex = heatIndex + ((humidity - 85) / 10) * ((87 - tempFh) / 5);
        }
        return   (float) ((heatIndex - 32) * 5 / 9);
    }

    /**
     * At 100 percent humidity the log term is 0 and the formula returns the temperature itself; at
     * 0 percent the log is negative infinity and the result is NaN.
     */
    float calcDewPoint_Virtual(double temperature, double humidityBase) {

        double gamma = Math.log(humidityBase / 100.0) + (18.678 * temperature / (257.14 + temperature));
        double DPT = (257.14 * gamma) / (18.678 - gamma);
        return (float)DPT;
    }


    /**
     * With humidity 100, alfa is T / (T + 237.3) and the result is T again; humidity 0 makes alfa
     * negative infinity and the result NaN.
     */
    float calcDewPoint(double temperature,double humidity)
    {
        // Magnus formula
        double alfa = (Math.log(humidity / 100) + temperature * 17.27 / (temperature + 237.3)) / 17.27;
        return   (float) (237.3 * alfa / (1 - alfa));

    }

    /**
     * The regression runs first, and the simple formula replaces it when its result is below 80,
     * which is the reverse order of calcHeatIndex_Virtual. At 20 degrees Celsius and 50 percent,
     * the regression gives about 77.35 F, so the simple formula's 66.85 F is used, about 19.36
     * degrees Celsius.
     */
    float calcHeatIndex(double temperature, double humidity)
    {
        double tempF = CelsiusToFAHRENHEIT((float) temperature);
        double heatIndex = (2.04901523 * tempF - 42.379 + 10.14333127 * humidity -
                0.22475541 * tempF * humidity - 0.00683783 * tempF * tempF -
                0.05481717 * humidity * humidity + 0.00122874 * tempF * tempF *
                        humidity + 0.00085282 * tempF * humidity * humidity - 0.00000199 *
                tempF * tempF * humidity * humidity);

        // The low-humidity correction applies only between 80 and 112 F, and the high-humidity one
        // only between 80 and 87 F.
        if (humidity < 13 && (tempF >= 80 && tempF <= 112))
            heatIndex = heatIndex - ((13 - humidity) / 4) *
                    Math.sqrt((17 - Math.abs(tempF - 95.)) / 17);
        else if (humidity > 85 && (tempF >= 80 && tempF <= 87))
            heatIndex = heatIndex + ((humidity - 85) / 10) * ((87 - tempF) / 5);

        // below 80F the simple formula is used
        if (heatIndex < 80) {
            double tempV = (tempF - 68.0);
            heatIndex = 0.5 * (61 + tempF + tempV * 1.2 + 0.094 * humidity);
        }
        return  (float)((heatIndex - 32) * 5 / 9);
    }

    /**
     * View 0 uses a quadratic rounded through decimalFormat, and other views divide by 176.06.
     * Both are halved and rounded to one decimal with the US locale. 10000 gives 3.4109, then
     * "3.4", then 1.7; in view 1, 1760.6 gives 10.0 and then 5.0.
     */
    private float calcUvi(float value, int indexZero, float uvVal)
    {
        float uvi;
        if (indexZero == 0) {
            // decimalFormat can emit a comma under some default locales, so commas become dots
            // before Utils.ParseFloatLocale parses the text.
            uvi = Utils.ParseFloatLocale(decimalFormat.format(2.643e-08f * value * value + 7.679e-05f * value).replace(",", ".")).floatValue();
        }
        else {
            uvi = (float) (value / 176.06);
        }
        uvi = (Float.parseFloat(String.format(Locale.US, "%.1f", uvi / 2)));
        return uvi;
    }

    /**
     * A CPU temperature of exactly 0 is treated as unavailable and leaves the reading unchanged.
     * Only a positive compensation is subtracted, so the result is never raised.
     */
    private float calculateInternalTemperatureWithCompensation(float temperature)
    {
        float cpuTemperature = LabmatesHandler.getInternalCpuTemperature();
        if (cpuTemperature == 0.0f)
            return temperature;
        float compensation;
        // From API level N up, the compensation depends only on CPU temperature: below 22 it is 0,
        // 40 gives 1.6, and 50 gives 3.6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (cpuTemperature < 22.0f)
                compensation = 0.0f;
            else if (cpuTemperature < 46.0f)
                compensation = cpuTemperature * 0.15f - 4.4f;
            else
                compensation = cpuTemperature * 0.27f - 9.9f;
        }
        else {
            // Below API level N it uses the gap between CPU and sensor: CPU 45 with a reading of
            // 30 gives 0.725, so the result is about 29.28.
            compensation = (float) ((LabmatesHandler.getInternalCpuTemperature() - temperature) * 0.353 - 4.57);
        }
        return compensation > 0.0f ? temperature - compensation : temperature;
    }

    /**
     * Returns false for the two drop counter and two rain collector sensors in both their DT_ and
     * EN_DT_ forms, so their results skip the min/max clamp.
     */
    private boolean sensorWithBoundries(EnumSensors sensorId) {
        if (sensorId == EnumSensors.DT_DROP_COUNTER || sensorId == EnumSensors.DT_RAIN_COLLECTOR || sensorId == EnumSensors.EN_DT_DROP_COUNTER || sensorId == EnumSensors.EN_DT_RAIN_COLLECTOR) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns (c * v + d - b) / a. With user calibration, its B replaces b and its A replaces a;
     * the calibration is looked up at measurement 0, view 0 whatever entry is converting. Callers
     * raise 10 to the result.
     */
    private float calcISE(double a, double b, double c,double d, float dTVoltageNormal,int channelNo, EnumSensors sensorNumber) {

        CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(channelNo,sensorNumber, 0, 0);
        if (calibrationData != null) {
            return (float) (c * dTVoltageNormal + d - calibrationData.getUserCalibrationPointB()) / calibrationData.getUserCalibrationPointA();
        }
        return (float) ((c * dTVoltageNormal + d - b) / a);
    }

   private float CalcVal_temperatureMinus200_400(float dtSensorSampledResultVal)
   {
       // Converts the reading to a resistance: about 1608.2 counts gives R = 100 and so 0 degrees
       // Celsius in the closed-form branch.
       double R = dtSensorSampledResultVal * 3.0f / 4096.0f * 1300.0f / 15.3125f;
       double R_R0 = R / 100.0;
       double R_R0_A = 1.3849981 - R_R0;
       double Cr;
       if (R < 100.0)
       {
		   //iterative method for calculating temp below 0"C...
           double curTemp = 0.0;
           double prevTemp = -200.0;
           // The loop has no iteration cap and ends only when successive values differ by 0.01 or
           // less.
           while (Math.abs(curTemp - prevTemp) > 0.01)
           {
               prevTemp = curTemp;
               curTemp = -(-4.2735e-12 * curTemp * curTemp * curTemp + -5.8019e-07 * curTemp * curTemp + R_R0_A) / 0.003791962;
           }
           Cr = curTemp + 100.0;
       }
       else
	   {
           // Solves the quadratic for the root that gives 0 at R/R0 = 1; when R/R0 is above about
           // 7.58, the value under the square root is negative and the result is NaN.
           Cr = (-0.003908 + Math.sqrt(1.5272464e-05 + -2.32076e-06 * (R_R0 - 1.0))) / -1.16038e-06;
       }
       return (float)Cr;
   }

    private float CalcVal_Temperature_TC_K(float dtSensorSampledResultVal)
    {
        double temp = dtSensorSampledResultVal;
        // A cubic in the reading: 100 counts gives 0.006 - 0.2 + 38.98 - 2.4742, about 36.31.
        return (float)(Math.pow(temp,3)*0.000000006 - (Math.pow(temp,2)*(0.000020))+(temp*0.3898)-2.4742);
    }

    private float CalcVal_Temperature_STM0000102(float dtSensorSampledResultVal) {
        double value = dtSensorSampledResultVal;
        // 13.338923360724468 equals 3977 / 298.15, so when the resistance ratio is 1, at about
        // 879.8 counts, the result is exactly 25 degrees Celsius.
        double temp = 3977.0 / (Math.log(41200.0 * value * 3.0 / (13513.5 - value * 3.0) / 10000.0) + 13.338923360724468)
                - 273.15;

        return (float) temp;
    }

    private float CalcVal_mateExternalTemperature(float dtSensorSampledResultVal)
    {
        double value = dtSensorSampledResultVal;
        // Same formula as CalcVal_Temperature_STM0000102, so the same reading gives the same
        // temperature.
        double temp = 3977.0 / (Math.log(41200.0 * value * 3.0 / (13513.5 - value * 3.0) / 10000.0) + 13.338923360724468)
                - 273.15;
        return (float) temp;
    }

    private static float BlackBoxInternalSensorConversion_tempratureSensor(float value , boolean pcUsbTemperatureCompensationNeeded)
    {
        float Rp = 10000.f;//Rp=10K
        float Vin = 3.0f;
        float Mx = 13513.5f;
        // Rt is 3v / (13513.5 - 3v), which equals 1 at 2252.25 counts.
        float Rt = (value * Rp * Vin / (Mx - (value * Vin)) / 10000.f);
        // 11.3365755 equals 3380 / 298.15, so Rt = 1 gives 25 before the connection offset, then
        // 22 over USB and 24 otherwise.
        float temperature = 3380.f / ((float) Math.log10(Rt) + 11.3365755f) - 273.15f;

        if(pcUsbTemperatureCompensationNeeded)
            temperature-=3;// When reading internal temperature sensor through USB, subtract 3 degrees
        else
            temperature-=1;// otherwise subtract 1 degree
        return temperature;
    }

    private float CalcVal_tempratureMinus40_140(float dtSensorSampledResultVal)
    {
        float Rp = 10000.f;//Rp=10K
        float Vin = 3.0f;
        float Mx = 13513.5f;
        float Rt = (dtSensorSampledResultVal  * Rp * Vin / (Mx - (dtSensorSampledResultVal  * Vin)) / 10000.f);
        float temperature;
        temperature = 3977.f / ((float) Math.log(Rt) + 13.338923f) - 273.15f;
        // The correction moves the result away from 100: 25 degrees Celsius at Rt = 1, or 2252.25
        // counts, becomes 25 - 75 * 0.02 = 23.5.
        return (temperature - (100 - temperature) * 0.02f);
    }

    private float CalcVal_ThermoCouple0To1200(float dtSensorSampledResultVal)
    {
        double temp;

        // x is 0 at about 136.5 counts, where the first polynomial gives 0 and is used.
        double x = (dtSensorSampledResultVal * 124.825 - 17038.677) / 10000.0;
        double a0 = 0.00;
        double a1 = 25.08355;
        double a2 = 0.07860106;
        double a3 = -0.2503131;
        double a4 = 0.08315270;
        double a5 = -0.01228034;
        double a6 = 0.00098040;
        double a7 = Math.pow(10.0, -5.0) * -4.41303;
        double a8 = Math.pow(10.0, -6.0) * 1.05773;
        double a9 = Math.pow(10.0, -8.0) * -1.05276;
        double b0 = -131.8058;
        double b1 = 48.30222;
        double b2 = -1.646031;
        double b3 = 0.05464731;
        double b4 = -0.000965072;
        double b5 = Math.pow(10.0, -6.0) * 8.80219;
        double b6 = Math.pow(10.0, -8.0) * -3.11081;
        double b7 = 0.0;
        double b8 = 0.0;
        double b9 = 0.0;

        double temp1 = a1*x+a0+a2*Math.pow(x,2)+
                a3*Math.pow(x,3)+a4*Math.pow(x,4)+a5*Math.pow(x,5)+a6*Math.pow(x,6)+
                a7*Math.pow(x,7)+a8*Math.pow(x,8)+a9*Math.pow(x,9);

        // if  (temp1<0)||(temp1>500)    used second temperature equation.

        if (temp1>=0 && temp1<=500)
        {temp=temp1;
        }
        else
        {temp=b1*x+b0+b2*Math.pow(x,2)+
                b3*Math.pow(x,3)+b4*Math.pow(x,4)+b5*Math.pow(x,5)+b6*Math.pow(x,6)+
                b7*Math.pow(x,7)+b8*Math.pow(x,8)+b9*Math.pow(x,9);
            // Only the second polynomial is clamped to 0..1200; a first-polynomial result inside
            // 0..500 is returned as is.
            if (temp<0)
            {
                temp=0;
            }
            if (temp>1200)
            {
                temp=1200;
            }
        }
        return (float)temp;
    }

    /**
     * Readings below 1000 return 0. Otherwise the result is 390 * 10^((offset * 16 + 8 - v) *
     * 0.002067) with the offset read as unsigned. An offset of 100 gives 390 at 1608 counts and
     * about 3904 at 1124 counts.
     */
    private float CalcVal_LabmateCO2(float dtSensorSampledResultVal,ConnectedSensorParameters connectedSensorParameters)
    {
        if(dtSensorSampledResultVal<1000)
            return 0;

        float conc = (float) (Math.pow(10,(
                ((ConnectedSensorParameters.getOffsetAsUnsigned(connectedSensorParameters.getCalibrationOffset())*16+8) - dtSensorSampledResultVal )
                        *CO2ExponentScale)) * 390);

        // A result above the first view's maximum is replaced by that view's minimum, not by the
        // maximum.
        if(conc>connectedSensorParameters.getSensorInfo().getMeasurements().get(0).getViews().get(0).getMaximum()){
            conc = connectedSensorParameters.getSensorInfo().getMeasurements().get(0).getViews().get(0).getMinimum();
        }
        return conc;
    }

    private static double CalcSerialOxygen(float dtSensorSampledResultVal)
    {
        double Oxygen = dtSensorSampledResultVal * OxygenDO_SAT_25 / (OxygenGAIN_OXG*OxygenMAX_READ) * 3.0 / 4095.0;
        return Oxygen;
    }

    /**
     * Multiplies the reading by e^pc / 8.26, with pc a polynomial in 1/(T + 273.5); at a
     * temperature where e^pc equals 8.26, the reading is unchanged.
     */
    double CalcSerialOxygenWithTemperatureCompensation(float Oxygen,double Temp) {
        double k1 = 1/(Temp + 273.5);
        double pc = -OxygenC1 * Math.pow(k1,4) + OxygenC2* Math.pow(k1,3) - OxygenC3* Math.pow(k1,2) + OxygenC4* k1 - OxygenC5;
        double agOXY = Math.pow(Oxygen_e, pc);
        double DOvalue = agOXY / OxygenDO_SAT_25 * Oxygen;
       return DOvalue;
   }

    private static double CalcSerialConductivity(float dtSensorSampledResultVal)
    {
        double conductivity =  (ConductivityVPULSE - dtSensorSampledResultVal) *	ConductivityR11 / (dtSensorSampledResultVal * ConductivityR11);
        return conductivity;
    }

    /**
     * Divides by 1 + 0.02 * (T - 25): 35 degrees divides by 1.2, 25 leaves the value unchanged,
     * and -25 divides by 0, giving infinity.
     */
    double CalcSerialConductivityWithTemperatureCompensation(float conductivity,double temperature) {

        double	temperatureCompensation;
        temperatureCompensation = 0.02 * (temperature - 25);// temperature compensation
        double compensatedConductivity = (conductivity / (1 + temperatureCompensation));
        return compensatedConductivity;
    }

    private static double CalcSerialEthanolWithTemperatureCompensation(float value, double temperature,LabmatesHandler.ExperimentResultSingleData experimentResultSingleData) {
        double conductivity = 0;
        // Readings of 0 or less, and of 4504.5 or more, return 0 before the resistance formula,
        // which would divide by zero or turn negative outside that range.
        if ( (value <= 0) || (value >= 4504.5) )	 {
                return 0;
        }

        // 2252.25 counts gives rx = 274, equal to R34.
        double	rx = (4504.5 - value) / value * R34;//use R(34)
        // The temperature factor at 25 degrees is 0.625 - 1.4375 + 0.4125 + 1.51 = 1.11; a factor
        // of 0 or less returns 0.
        double	ethanolAtT	  = 0.00004*Math.pow(temperature,3) - 0.0023*Math.pow(temperature,2) + 0.0165*temperature + 1.51;
        if (ethanolAtT <= 0) return 0;
        double	b  = 255 / (Math.log10(25.421620431527963));
        // The calibration offset and gain from the connected sensor info set the curve's intercept
        // a and exponent divisor c, so that info must be non-null.
        double	a  =  Math.pow(10, (experimentResultSingleData.getConnectedSensorInfo().getCalibrationOffset()+127)/b + Math.log10(9084.00));
        double	c  = (experimentResultSingleData.getConnectedSensorInfo().getCalibrationGain()/7.01508 + 0.38685);
        double logy =  Math.log10(a / rx) / c;
        conductivity = (Math.pow(10,(logy)));
        double conductivityAdjusted = conductivity * ethanolAtT / 10000.0;

        return conductivityAdjusted;
    }

    double calcThermistor10kStdTemperature(double value)
    {
        double rx;
        double tempFconductivity;

        // Steinhart-Hart coefficients
        double A = 0.00112914815977492;
        double B = 0.000234124574152889;
        double C = Math.pow(10.0, -8.0) * 8.76741378796317;
        // rx is 10000 at 2252.25 counts, which the coefficients below turn into 25 degrees
        // Celsius.
        rx  = 30000.0 * value / (13513.5 - (value*3));
        tempFconductivity = 1 / (A + (B * Math.log(rx)) + (C * Math.pow((Math.log(rx)),3)));
        tempFconductivity=tempFconductivity-273.15;
        return tempFconductivity;
    }

    double calcTemperatureForTempSensorConductivity(double value)
    {
        // rx is 10000 when 12285 / (3v) is 2, at 2047.5 counts, which gives 25 degrees Celsius.
        double rx  = (12285.0 / (value*3) - 1) * 10000;
        double temp = 1/(temperatureA + temperatureB*Math.log(rx) + temperatureC * Math.pow((Math.log(rx)), 3f));
        return  temp-273.15;
    }
    double calcTemperatureForTempSensorEthanol(double  value)
    {
        // Steinhart-Hart coefficients
        double rx  = 30000.0 * value / (10237.5 - (value* 3));
        // The divider uses 10237.5, so rx reaches 10000, and 25 degrees Celsius, at 1706.25
        // counts.
        double temp = 1/(temperatureA + (temperatureB * Math.log(rx)) + (temperatureC * Math.pow((Math.log(rx)), 3f)));
        return temp-273.15;
    }

    double CalcTempM40P140_legacy(double value)
    {
        // Only the eEinstein_T_2 tablet rescales the reading by 5/5.12 first.
        if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2)
            value = value * 5.0 / 5.12;
        // The resistance ratio is 1 at about 2785.7 counts, giving 25 degrees Celsius, since
        // 13.3389 equals 3977 / 298.15.
        return 3977.0 / (Math.log(4700.0 * value / (4095.0 - value) / 10000.0) + 13.338923360724468) - 273.15;
    }

    /**
     * Subtracts 35, clamps to 0..1600 and scales to 0..360: 835 counts gives 180, and anything
     * from 1635 up gives 360.
     */
    private float calcSentecWindDirection(float dtSensorSampledResultVal)
    {
        float min = 35f;
        float max = 1600;
        float scale = 360.f;
        float val = dtSensorSampledResultVal - min;
        if (val < 0f)
            val = 0f;
        if (val > max)
            val = max;
        val = val * scale / max;
        return val;
    } // calcSentecWindDirection

    /**
     * Scales the reading to uval, then each view applies its own factor and offset, and results
     * below 0.1 become 0. 500 counts gives uval 18.13, then 16.63 in view 0 and 59.87 in view 1.
     */
    private float calcSentecWindSpeed(float value,int viewIndex)
    {
        float uval;
        uval = (float)(value * 3.3 * 45.0 / 4095.0);
        switch (viewIndex) {
            case 0:
                float sensorVal = uval - 1.5f;
                if (sensorVal < 0.100f)
                    sensorVal = 0;
                return sensorVal;
            case 1:
                double sensorValMils = uval * 3.6 - 5.4f;
                if (sensorValMils < 0.100f)
                    sensorValMils = 0;
                return (float) sensorValMils;

            case 2:
                double sensorValkmhour = uval * 2.23694 - 3.55f;
                if (sensorValkmhour < 0.100f)
                    sensorValkmhour = 0;
                return (float) sensorValkmhour;
            case 3:

                double sensorValknots = uval * 1.94384 - 2.91f;
                if (sensorValknots < 0.100f)
                    sensorValknots = 0;
                return (float) sensorValknots;
            default:
                return 0f;
        }
    }

    /**
     * Three linear segments split at 1392 and 2705 counts; view 1 divides by 60, and other views
     * keep the segment value. 1392 counts gives about -200.87.
     */
    private double calcSpirometerPlusMinus315SensorValue(float sdzValue,int viewIndex)
    {
        float sensorVal;
        if (sdzValue <= 1392f)
           sensorVal = (float)((0.102*sdzValue)- 342.85);
        else if (sdzValue < 2705f)
            sensorVal = (float)((0.303*sdzValue)- 621.0);
        else
            sensorVal = (float)((0.102*sdzValue)-75.102);
        switch (viewIndex)
        {
            case 0:
                break;
            case 1:
                sensorVal = sensorVal / 60;
                break;
        }
        return sensorVal;
    }

    double CalcTempM200P400_legacy (double value)
    {
        // Set A , B & C constants
        double A = Math.pow(10, -3) * 3.908;
        double B = Math.pow(10, -7) * -5.8019;
        double C = Math.pow(10, -12) * -4.2735;
        double divider = 200 * B + A;
        // 1185.18 counts gives R = 100, so the closed form returns 0 degrees Celsius.
        double R = (value + 181.02) / 13.6619646;
        double R_R0 = R / 100;
        double constantTerm = A * 100 + 1 + 10000 * B - R_R0;
        if (R < 100) {
            // iterative solution for the low range
            double prevTemp = -200;
            double curTemp = 0;
            // The iteration has no cap and stops at a change of 0.1 or less, coarser than the 0.01
            // in CalcVal_temperatureMinus200_400.
            while (Math.abs(curTemp - prevTemp) > 0.1) {
                prevTemp = curTemp;
                curTemp = -(Math.pow(curTemp,3)*C + Math.pow(curTemp,2)*B + constantTerm) / divider;
            }
            return curTemp + 100;
        }
        return (-A + Math.sqrt(A * A + 4 * B * (R_R0 - 1))) / (B * 2);

    }

    private  double CalcTemp1200_legacy (double value)
    {
        // The same cubic as CalcVal_Temperature_TC_K, so 100 gives about 36.31.
        return (6* Math.pow(10, -9))*  Math.pow(value, 3) - (2*(Math.pow(10,-5)))* Math.pow(value, 2)+ 0.3898 * value - 2.4742;
    }

    /**
     * Views 0, 1 and 2 give Celsius, Fahrenheit and Kelvin, and any other view falls back to
     * Celsius: 100 gives 100, 212 or 373.15.
     */
    private static float convertCelsiusToOtherMeasurement(float celsiusValue, int viewIndex)
    {
        switch (viewIndex)
        {
            case 0:
                return celsiusValue; // celsius
            case 1:
                return CelsiusToFAHRENHEIT(celsiusValue);
            case 2:
                return CelsiusToKELVIN(celsiusValue);
            default:
                return celsiusValue;

        }
    }

    /**
     * Measurement 0 and measurements above 2 return the force unchanged, and measurement 1 negates
     * it. Measurement 2 returns absolute values scaled by 0.10197 for view 0 or 101.97 for view 1,
     * so -9.81 becomes about 1.0003 or 1000.3; its other views keep the signed force.
     */
    private static float convertForceToOtherMeasurements(float dtSensorSampledResultVal,
                                                         int measurementIndex,
                                                         int viewOrder)
    {
        float calculatedVal = dtSensorSampledResultVal;

        switch(measurementIndex)
        {
            case 1:
                calculatedVal = -calculatedVal;
                break;
            case 2:
            {
                if(viewOrder == 0)
                {
                    // force in kg:  m = F/g
                    calculatedVal= Math.abs(0.10197f * calculatedVal);
                }
                else if(viewOrder == 1)
                {
                    calculatedVal = Math.abs(101.97f * calculatedVal);
                }
            }
        }
        return calculatedVal;
    }

    private static float CelsiusToKELVIN(float TC)
    {   // convert degrees Celsius (TC) to degrees Kelvin (TK)
        final float  ZERO_CELSIOUS_IN_KELVIN = 273.15f;
        return   TC + ZERO_CELSIOUS_IN_KELVIN;
    }

    private static float CelsiusToFAHRENHEIT(float TC)
    {   // convert degrees TC to degrees FAHRENHEIT
        return (1.8f * TC + 32);
    }

    private static float BlackBoxInternalSensorConversion_HumiditySensor(float humidityADC)
    {
        // 1365 counts is 1.0 after scaling to 3, and gives 0.5 / 0.021 + 12, about 35.81.
        return (float) (((humidityADC / 4095.f) * 3.0f - 0.5) / 0.021 + 12);
    }

    private float CalcVal_Humidity5p(float humidityADC)
    {
        // Same as the internal humidity formula without the +12, so 1365 counts gives about 23.81.
        return (float) ((((humidityADC / 4095.f) * 3.0f) - 0.5) / 0.021);
    }

    private float CalcVal_Voltage2_5(float value)
    {
        // 2047 counts gives about -0.0004, and 4095 about +2.5.
        return (float) (value * 0.0012211 - 2.5);
    }

    private float CalcVal_Voltage25(float value)
    {
        return (float)(value * 0.012211 - 25.0);
    }

    private float CalcVal_Microphone(float value)
    {
        // 2048 counts gives 0, and 0 gives -1.5.
        return (float)(value / 2048.0 * 1.5 - 1.5);
    }

    private float CalcVal_Light0To6000(float value)
    {
        return (value / 4095f)  * 6000f;
    }

    private float CalcVal_Light0To600(float value)
    {
        return (value / 4095f)  * 600f;
    }

    private float CalcVal_Ph0To14 (float value)
    {
       // 3923 counts gives 0, 2047 gives 7.0, and higher readings give negative values.
       return ((float)(-(value - 3923.0)/268.0));
    }

    private float CalcVal_dualAxisMagneticSensor(float dtSensorSampledResultVal,float calibrationGain,int calibrationOffset)
    {
        // The reading plus the calibration offset is centered on 2048 and the sign inverted: with
        // gain 1 and offset 0, 3048 counts gives about -21.33.
        return  -((dtSensorSampledResultVal + calibrationOffset - 2048f) * 3.3f / 3094.7737f * 20f * calibrationGain);
    }

    private float CalcVal_newDualAxisMagneticSensor(float dtSensorSampledResultVal,float calibrationGain,int calibrationOffset)
    {
        return  -((4096f - dtSensorSampledResultVal + calibrationOffset - 2048f) * 3.3f / 3094.7737f * 20f * calibrationGain);
    }

    private float CalcVal_tripleAxisMagneticSensor(float dtSensorSampledResultVal)
    {
        // 2048 counts gives 0, and 3048 gives 0.227.
        return (dtSensorSampledResultVal - 2048f) * 0.000227f;
    }

    /**
     * Readings of 4046 or more become 4095 and readings of 9 or less become 0; values in between,
     * such as 2000, pass through unchanged.
     */
    public float updateSampledValForDtVoltage(float sampledResultVal)
    {
        // due to linearity issues lets make full case
        float s = sampledResultVal;
        float s_MAX_5V = 4095 - 49;
        float s_MIN_0V = 9;

        if(s >= s_MAX_5V)
            s = 4095;
        else if(s <= s_MIN_0V)
            s = 0;
        return s;
    }

    /**
     * A negative conductivity is treated as 0, and each range uses its own polynomial: 100 gives
     * 0.4 + 46.92 - 0.1119, about 47.21.
     */
    double CalcSerialSalinityWithCompensatedConductivity(float conductivity)
    {
        double salinity;
        // piecewise approximation of the practical salinity scale
        if(conductivity < 0)
        {
            conductivity = 0;
        }
        if((conductivity >= 0) && (conductivity <= 350))
        {
            return ((0.00004 * Math.pow(conductivity,2)) + (0.4692 * conductivity)) - 0.1119;
        }

        if( (conductivity > 350) && (conductivity <= 15000) )
        {
            salinity = (-6e-19 * Math.pow(conductivity,5)) + (4e-14 * Math.pow(conductivity,4)) - (8e-10 * Math.pow(conductivity,3)) +
                    (0.00001 * Math.pow(conductivity,2)) + (0.4888 * conductivity) - 5.2133;
        }
        else if( (conductivity > 15000) && (conductivity <= 17360) )
        {
            salinity = (6e-22 * Math.pow(conductivity,5)) - (2e-16 * Math.pow(conductivity,4)) + (3e-11 * Math.pow( conductivity,3)) -
                    (0.000001 * Math.pow(conductivity,2)) + (0.6496 * conductivity) - 1279.7;
        }
        else
        {
            // Conductivities above 17360 use a fourth-order curve with no upper limit.
            salinity = (-3e-17 * Math.pow(conductivity,4)) + (9e-12 * Math.pow(conductivity,3)) - (0.0000001 * Math.pow(conductivity,2)) + (0.6232 * conductivity)- 1015.4;
        }

        return salinity;
    }


}
