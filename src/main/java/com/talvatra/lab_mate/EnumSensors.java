/*
 * Lists each sensor kind and operating mode as an enum constant that carries an integer id, and
 * converts between those ids and constants. A static map is filled once from values() when the
 * class loads, and toEnum reads it, returning EMPTY for any id the map lacks. Most static
 * predicates sort constants into sets (device-internal, built-in, isLabmateSensor, 16-bit data)
 * using explicit case or equals lists. The adapter predicates pass the decision to CSensorsInfo.
 * getIseSensorsList returns a fixed ordering of the named EN_ISE_ constants.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ids are negative for every DEVICE_INTERNAL_ and DT_ constant, -1 and 0 for MANUAL_SAMPLING and
 * EMPTY, and positive for the rest. Constants are not listed in id order, so ids must be compared
 * through getVal or toEnum, never through ordinal().
 */
public enum EnumSensors {
    // Internal sensors (device sensors like accelerometer and microphone).
    DEVICE_INTERNAL_ACCELEROMETER(-100),
    DEVICE_INTERNAL_MICROPHONE(-101),
    DEVICE_INTERNAL_LOCATION(-102),
    DEVICE_INTERNAL_CAMERA(-103),
    DEVICE_INTERNAL_SOUND(-104),
    DEVICE_INTERNAL_HEART_RATE(-105),
    DEVICE_INTERNAL_CPU_TEMPERATURE(-106),

    // common
    MANUAL_SAMPLING(-1),
    /**
     * Also returned by toEnum for any id it does not hold, so getting EMPTY back does not prove
     * that the id was 0.
     */
    EMPTY(0),

    // DT sensors
    DT_VOLTAGE_PLUS_MINUS_25V ( -10001 ),
    DT_VOLTAGE_5V ( -10002 ),
    DT_VOLTAGE_PLUS_MINUS_2POINT5V ( -10003 ),
    DT_MICROPHONE_PLUS_MINUS_2POINT5V ( -10005 ),
    DT_ACCELERATION_PLUS_MINUS_5G ( -10006 ),
    DT_VOLTAGE_PLUS_MINUS_10V ( -10007 ),
    DT_CURRENT_PLUS_MINUS_250_MA ( -10008 ),
    DT_CURRENT_PLUS_MINUS_2POINT5_A ( -10009 ),
    DT_PH_14_PH ( -10010 ),
    DT_TEMP_MINUS_25_PLUS_125_C ( -10011 ),
    DT_TEMP_MINUS_40_PLUS_140_C ( -10012 ),
    DT_VOLTAGE_PLUS_MINUS_1V ( -10013 ),
    DT_TEMP_MINUS_200_PLUS_400_C ( -10014 ), // PT-100
    DT_TEMP_1200_C ( -10015 ), // Thermocouple K
    DT_FLOW_4_MPS ( -10016 ),
    DT_PRESSURE_150_1150_MBAR ( -10017 ),
    DT_EKG_5V ( -10018 ),
    DT_DISTANCE_0POINT2_10_M ( -10019 ),
    DT_HUMIDITY_5_PERCENT ( -10020 ),
    DT_HEART_RATE_200_BPM ( -10021 ),
    DT_CONDUCTIVITY_20_MS ( -10022 ),
    DT_SPIROMETER_PLUS_MINUS_315_LITERS_PER_MIN ( -10023 ),
    DT_GEIGER_MULLER_COUNTER ( -10024 ),
    DT_DROP_COUNTER ( -10025 ),
    DT_WIND_SPEED_89_MPS ( -10026 ),
    DT_WIND_DIRECTION_360_DEGREES ( -10027 ),
    DT_SMART_PULLEY ( -10028 ),
    DT_COLORIMETER_20_90_PERCENT ( -10029 ),
    DT_PRESSURE_700_KPA ( -10032 ),
    DT_OXYGEN_DO2_12POINT5_MG_PER_LITER ( -10035 ),
    DT_ROTARY_MOTION ( -10037 ),
    DT_SOUND_45_110_DB ( -10038 ),
    DT_CO2_5000_PPM ( -10039 ),
    DT_CHARGE_PLUS_MINUS_0POINT25_MICROCOULOMBS ( -10040 ),
    DT_LIGHT_150_KLUX ( -10041 ),
    DT_LIGHT_6000_LUX ( -10042 ),
    DT_LIGHT_600_LUX ( -10043 ),
    DT_TURBIDITY_200_NTU ( -10044 ),
    DT_ISE_5V ( -10045 ),
    DT_SOIL_MOISTURE_200_CB ( -10046 ),
    DT_CHARGE_PLUS_MINUS_0POINT025_MICROCOULOMBS ( -10047 ),
    DT_BLOOD_PRESSURE_250_MMHG ( -10048 ),
    DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_0POINT2_MT ( -10049 ),
    DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_40_MT ( -10050 ),
    DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_100_MT ( -10051 ),
    DT_PHOTOGATE( -10058 ),
    DT_HEART_RATE_EXERCISE_200_BPM( -10059 ),
    DT_RAIN_COLLECTOR ( -10060 ),

    // EN sensors
    // Built in installed sensors:
    EN_INTERNAL_PRESSURE_400_KPA ( 1 ),
    EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C ( 2 ),
    EN_INTERNAL_HUMIDITY ( 3 ),
    EN_INTERNAL_LIGHT_150_KLUX ( 4 ),
    EN_INTERNAL_LIGHT_6000_LUX ( 5 ),
    EN_INTERNAL_LIGHT_600_LUX ( 6 ),
    EN_INTERNAL_UV_10_WPM2 ( 7 ),
    EN_INTERNAL_UV_200_WPM2 ( 8 ),
    // Sensors that can be plugged in.
    EN_VOLTAGE_PLUS_MINUS_25V ( 9 ),
    EN_VOLTAGE_PLUS_MINUS_2POINT5V ( 11 ),
    EN_MICROPHONE_SENSITIVE ( 15 ),
    EN_CURRENT_PLUS_MINUS_250_MA ( 19 ),
    EN_CURRENT_PLUS_MINUS_2POINT5_A ( 20 ),
    EN_HEART_RATE_EXERCISE_250_BPM ( 21 ),
    EN_PH_14_PH ( 22 ),
    EN_SURFACE_TEMP_MINUS_40_PLUS_140_C ( 23 ),
    EN_TEMP_MINUS_40_PLUS_140_C ( 24 ),
    EN_UVB_0POINT1_WPM2 ( 25 ),
    EN_UVB_1_WPM2 ( 26 ),
    EN_TEMP_PT100_MINUS_200_PLUS_400_C ( 27 ),
    EN_UVB_10_WPM2 ( 28 ),
    EN_THERMOCOUPLE_K_1200_C ( 29),
    EN_UVA_200_WPM2 ( 30 ),
    EN_PRESSURE_150_1150_MBAR ( 32 ),
    EN_DT_ISE_5V_ADAPTER( 33 ),

    /**
     * These DT_ISE_ ids (-10070 to -10078) are separate constants from the EN_ISE_ ones further
     * down, and getIseSensorsList does not include them.
     */
    DT_ISE_AMMONIUM ( -10070),
    DT_ISE_POTASSIUM ( -10071),
    DT_ISE_CHLORIDE ( -10072),
    DT_ISE_NITRATE ( -10073),
    DT_ISE_BROMIDE ( -10074),
    DT_ISE_SODIUM ( -10075),
    DT_ISE_FLUORIDE ( -10076),
    DT_ISE_LEAD ( -10077),
    DT_ISE_CALCIUM ( -10078),


    EN_DT_DISTANCE_0POINT2_10_M (34),
    EN_HUMIDITY_5_PERCENT ( 35 ),
    EN_EKG_3V ( 36 ),
    EN_OXYGEN_DO2_25_PERCENT ( 37 ),
    EN_HEAR_TRATE_200_BPM ( 38 ),
    EN_DT_SPIROMETER_315_LITERS_PER_MINUTE(	40 ),
    EN_SPIROMETER_600_LITER_PER_MINUTE ( 41 ),
    EN_DT_RAIN_COLLECTOR( 42 ),
    EN_DT_WIND_SPEED_89_MPS ( 43 ),
    EN_WIND_SPEED_70_MPS ( 129 ),
    EN_WIND_DIRECTION_360_DEGREES ( 130 ),
    EN_DT_WIND_DIRECTION_360_DEGREES ( 44 ),
    EN_SMARTPULLY ( 45 ),
    EN_FORCE_PLUS_MINUS_10N( 47 ),
    EN_DT_MAGNETIC_PLUS_MINUS_10_MT( 48 ),
    EN_PRESSURE_20_400_KPA( 50 ),
    EN_FORCE_PLUS_MINUS_50N( 51 ),
    EN_DT_MAGNETIC_ADAPTER( 52 ),
    DT_MAGNETIC_FIELD_PLUS_MINUS_10_MT( -10031 ),
    DT_MAGNETIC_FIELD_PLUS_MINUS_0POINT2_MT ( -10034 ),

    EN_VOLTAGE_PLUS_MINUS_30V ( 53 ),
    EN_MICROPHONE_NORMAL( 58 ),
    EN_SOUND_45_80_DB( 59 ),
    EN_SOUND_65_110_DB( 60 ),
    SOUND_ADAPTOR_DT(131),
    EN_INFRARED_DETECTOR ( 133 ),
    EN_ORP_DETECTOR( 134 ),

    EN_CO2 ( 61 ),
    EN_CO2_NDIR ( 62 ),
    EN_CO2_NDIR_50000PPM ( 66 ),
    EN_CO2_NDIR_100000PPM ( 67 ),
    EN_CO2_NDIR_10000_PLUS_PPM ( 68 ),
    EN_LIGHT_150_KLUX ( 63 ),
    EN_LIGHT_6000_LUX ( 64 ),
    EN_LIGHT_600_LUX ( 65 ),

    EN_BLOOD_PRESSURE ( 69 ),
    EN_DUAL_AXIS_MAGNETIC_0POINT2_MT ( 70 ),
    EN_DUAL_AXIS_MAGNETIC_40_MT ( 71 ),
    EN_DUAL_AXIS_MAGNETIC_100_MT ( 72 ),
    EN_GENERIC_ADAPTER ( 74 ),
    EN_DT_DROP_COUNTER ( 75 ),
    EN_PHOTOGATE ( 76 ),
    EN_UVA_1_WPM2 ( 77 ),
    EN_UVA_10_WPM2 ( 78 ),
    EN_GENERIC_ADAPTER_8V ( 79 ),
    EN_DT_CO2_5000_PPM ( 80 ),
    EN_DT_PRESSURE_700_KPA ( 81 ),
    EN_DT_ROTARY_MOTION( 82 ),
    EN_DT_HEART_RATE_EXERCISE_250_BPM( 83 ),

    EN_INTERNAL_HEART_RATE_200_BPM( 84 ),
    EN_GEIGER_MULLER_COUNTER( 85 ),
    EN_TEMPERATURE_STM0000102 (86),
    EN_DT_TEMPERATURE_TC_K( 87 ),
    EN_DT_TEMP_MINUS_40_PLUS_140_C( 88 ),
    EN_DT_VOLTAGE_25( 89 ),
    EN_DT_VOLTAGE_PLUS_MINUS_2POINT5V( 90 ),
    EN_DT_FORCE_ADAPTER( 91 ),

    DT_FORCE_PLUS_MINUS_10N( -10030 ),
    DT_FORCE_PLUS_MINUS_50N( -10033 ),

    EN_TURBIDITY( 92 ),

    EN_DT_ACCELERATION_PLUS_MINUS_5G( 96 ),
    EN_DT_PHOTOGATE( 97 ),
    EN_DT_SMART_PULLEY( 98 ),
    EN_DT_UVA( 113 ),
    EN_DT_UVB( 114 ),
    EN_DT_MICROPHONE( 115 ),
    EN_DT_SOIL_MOISTURE_200_CB( 118 ),
    EN_DT_COLORIMETER_20_90_PERCENT( 116 ),
    EN_DT_FLOW_4_MPS( 121 ),
    EN_DT_HUMIDITY( 132 ),
    EN_DT_PH_14_PH( 112 ),
    EN_OXYGEN_DO2_25_PERCENT_NEW ( 117 ),
    EN_PAR (73),
    EN_PAR_BUILT_IN ( 5952 ),
    EN_LIGHT_PAR_BUILT_IN ( 5920 ),

    //____________________________________________
    // Voltage multi range sensor
    EN_VOLTAGE_MULTI_RANGE_BASE_ID( 256 ), // 0x100
    EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V( 256 ),
    EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V( 257 ),
    EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V( 258 ),
    //____________________________________________
    // Conductivity
    EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_BASE_ID_0POINT05_80_MS( 512 ), // 0x200
    EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C( 672 ),
    //____________________________________________
    // Oxygen
    EN_OXYGEN_WITH_TEMP_COMPENSATION_BASE_ID_14_MG_PER_LITER( 768 ), // 0x300
    EN_OXYGEN_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C( 928 ),
    //____________________________________________
    // Acceleration
    EN_ACCELEROMETER_X_AXIS_PLUS_MINUS_6G( 1024 ), // 0x400
    EN_ACCELEROMETER_Y_AXIS_PLUS_MINUS_6G( 1088 ),
    EN_ACCELEROMETER_Z_AXIS_PLUS_MINUS_6G( 1089 ),
    //____________________________________________
    // Salinity
    EN_SALINITY_WITH_TEMP_COMPENSATION_BASE_ID( 2048 ), // 0x800
    //____________________________________________
    // Humidity and temp-humidity
    EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID( 2304 ), // 0x900
    EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C( 2464 ),
    EN_HEAT_INDEX( 2384 ), // 0x950
    EN_DEW_POINT( 2400 ), // 0x960
    //____________________________________________
    // color sensor for colorimeter
    EN_COLORIMETER_RED( 6400 ), // 0x1900
    EN_COLORIMETER_GREEN( 6464 ),
    EN_COLORIMETER_BLUE( 6528 ),
    EN_COLORIMETER_ORANGE( 6592 ),
    //____________________________________________
    // ultrasonic distance measurement sensor
    EN_DISTANCE_0POINT2_10_M( 1280 ),// 0x500
    EN_VELOCITY_0POINT2_10_M( 1344 ),// 0x540
    EN_ACCELERATION_0POINT2_10_M( 1408 ),// 0x580
    EN_DISTANCE_OLD( 1424 ),
    //____________________________________________
    // charge sensor
    EN_CHARGE_PLUS_MINUS_250_NC( 1536 ),//0x600
    EN_CHARGE_PLUS_MINUS_25_NC( 1537 ),//0x601
    //____________________________________________
    // ISE
    EN_ISE_MULTI_RANGE_1( 1792 ) ,
    EN_ISE_MULTI_RANGE_2( 1793 ),
    EN_ISE_AMMONIUM( 1936 ),
    EN_ISE_AMMONIUM_WIDE_RANGE( 1952 ),
    EN_ISE_POTASSIUM( 1808 ),
    EN_ISE_CHLORIDE( 1824 ),
    EN_ISE_NITRATE( 1840 ),
    EN_ISE_BROMIDE( 1856 ),
    EN_ISE_SODIUM( 1872 ),
    EN_ISE_FLUORIDE( 1888 ),
    EN_ISE_LEAD( 1904 ),
    EN_ISE_CALCIUM( 1920 ),
    //____________________________________________
    // Ethanol
    EN_ETHANOL_WITH_TEMP_COMPENSATION_ETHANOL_0_4( 2560 ),
    EN_ETHANOL_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_125_C( 2720 ),
    //____________________________________________
    // Voltage multi range sensor, second variant
    EN_VOLTAGE_MULTI_RANGE_BASE_ID_2( 2816 ), // 0xB00
    EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V_2( 2816 ),
    EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V_2( 2817 ),
    EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V_2( 2818 ),
    //____________________________________________
    // Magnetic sensors
    TRIPLE_AXIS_MAGNETIC_X_AXIS( 3072 ),
    TRIPLE_AXIS_MAGNETIC_Y_AXIS( 3232 ),
    TRIPLE_AXIS_MAGNETIC_Z_AXIS( 3392 ),
    DUAL_AXIS_MAGNETIC_X_AXIS( 3073 ),
    DUAL_AXIS_MAGNETIC_Y_AXIS( 3233 ),
    //____________________________________________
    //New magnetic
    NEW_TRIPLE_AXIS_MAGNETIC_X_AXIS( 6144 ),
    NEW_TRIPLE_AXIS_MAGNETIC_Y_AXIS( 6208 ),
    NEW_TRIPLE_AXIS_MAGNETIC_Z_AXIS( 6272 ),
    NEW_DUAL_AXIS_MAGNETIC_X_AXIS( 6145 ),
    NEW_DUAL_AXIS_MAGNETIC_Y_AXIS( 6209 ),
    //____________________________________________
    //soil
    EN_NPK_NITROGEN_BASE_ID( 8448 ),//0x2100
    EN_NPK_PHOSPHORUS( 8512 ),//0x2140
    EN_NPK_POTASSIUM( 8576 ),//0x2180
    // particulate matter
    EN_PM_BASE_ID( 8704 ),//0x2200
    EN_PM_2_5( 8864 ),//0x22A0
    EN_PM_10( 9024 ),

    // Mate sensors
    MATE_HUMIDITY( 4096 ),// 0x1000
    MATE_INTERNAL_TEMPERATURE( 4352 ),// 0x1100
    EN_HEAT_INDEX_BUILT_IN( 2416 ), // 0x970
    EN_DEW_POINT_BUILT_IN( 2432 ), // 0x980
    MATE_AMBIENT_PRESSURE( 4608 ),
    MATE_REMOTE_TEMPERATURE( 4864 ),// 0x1300
    MATE_ACCELERATION_X_AXIS( 5120 ),// 0x1400
    MATE_ACCELERATION_Y_AXIS( 5184 ),// 0x1440
    MATE_ACCELERATION_Z_AXIS( 5185 ),// 0x1441
    MATE_MAGNETIC_X_AXIS( 5376 ),
    MATE_MAGNETIC_Y_AXIS( 5440 ),
    MATE_MAGNETIC_Z_AXIS( 5441 ),
    MATE_UVI( 5632 ),// 0x1600
    MATE_LIGHT_128_KLUX( 5888 ),// 0x1700
    MATE_LIGHT_8_KLUX( 5889 ),// 0x1701
    MATE_LIGHT_1_KLUX( 5890 ),// 0x1702
    MATE_LIGHT_FULL_RANGE( 5891 ),// 0x1703
    MATE_TEMPERATURE(93),
    MATE_HEART_RATE(94),

    // function keys
    FUNCTION_STANDARD(0x5000),  // data only mode
    FUNCTION_SYNCED(0x5001),    // synchronized time mode
    FUNCTION_FOURIER(0x5006),
    VIDEO_TRACKING(0x5002),     // video tracking mode
    TIMING_DATA(0x5003),		// timing data get mode
    MANUAL_X_AXIS(0x5004), // data only mode & manual sampling with x-axis tagging

    ;

    /**
     * Id returned by getVal and used as the key in map_idToEnum. It is not unique across
     * constants, because 256 and 2816 each appear twice.
     */
    private final int m_sensorId;

    EnumSensors (int sensorId) {
        m_sensorId = sensorId;
    }

    public int getVal () {
        return m_sensorId;
    }

    /**
     * Only the static block below writes to this map. After class loading it is only read, by
     * toEnum.
     */
    private static final HashMap<Integer, EnumSensors> map_idToEnum = new HashMap<Integer, EnumSensors>();

    static {
        // This runs after every constant exists and after the map above is created. Registration
        // must happen here, not in the constructor, because the map is still null while the
        // constants are being built. values() returns the constants in declaration order, so when
        // two constants share an id, the later one overwrites the earlier one.
        for( EnumSensors element : values() ){
            map_idToEnum.put( element.getVal(), element );
        }
    }

    /**
     * Never returns null. For example, toEnum(-10001) gives DT_VOLTAGE_PLUS_MINUS_25V, while
     * toEnum(12) gives EMPTY because no constant has id 12.
     */
    public static EnumSensors toEnum( final int id ) {
        final EnumSensors enumSensor = map_idToEnum.get( id );

        if( enumSensor != null ) {
            return enumSensor;
        }
        else {
            return EMPTY;
        }
    }

    /**
     * Null yields false. Only the seven DEVICE_INTERNAL_ constants yield true. A new
     * device-internal constant needs its own case here, or isLabmateSensor will treat it as a
     * Labmate sensor.
     */
    public static boolean isDeviceInternalSensor( final EnumSensors enumSensor ) {
        if(enumSensor == null){
            return false;
        }else{
            switch ( enumSensor ) {
                case DEVICE_INTERNAL_ACCELEROMETER:
                case DEVICE_INTERNAL_MICROPHONE:
                case DEVICE_INTERNAL_LOCATION:
                case DEVICE_INTERNAL_CAMERA:
                case DEVICE_INTERNAL_SOUND:
                case DEVICE_INTERNAL_HEART_RATE:
                case DEVICE_INTERNAL_CPU_TEMPERATURE:
                    return true;
                default:
                    return false;
            }
        }

    }


    /**
     * Null yields false. The cases fall through to one return true, so a constant counts as built
     * in exactly when it is listed. The list covers the EN_INTERNAL_ and MATE_ constants plus
     * EN_HEAR_TRATE_200_BPM, the two PAR built-in ids, and both the plain and _BUILT_IN heat index
     * and dew point constants. No DEVICE_INTERNAL_ constant is listed.
     */
    public static boolean isBuiltInSensor( final EnumSensors enumSensor ) {
        if(enumSensor == null){
            return false;
        }else{
            switch ( enumSensor ) {
                case EN_HEAR_TRATE_200_BPM:
                case EN_PAR_BUILT_IN:
                case EN_LIGHT_PAR_BUILT_IN:
                case EN_HEAT_INDEX:
                case EN_DEW_POINT:
                    // EN built in installed sensors:
                case EN_INTERNAL_PRESSURE_400_KPA:
                case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
                case EN_INTERNAL_HUMIDITY:
                case EN_INTERNAL_LIGHT_150_KLUX:
                case EN_INTERNAL_LIGHT_6000_LUX:
                case EN_INTERNAL_LIGHT_600_LUX:
                case EN_INTERNAL_UV_10_WPM2:
                case EN_INTERNAL_UV_200_WPM2:
                    // Mate sensors:
                case MATE_HUMIDITY:
                case MATE_INTERNAL_TEMPERATURE:
                case EN_HEAT_INDEX_BUILT_IN:
                case EN_DEW_POINT_BUILT_IN:
                case MATE_AMBIENT_PRESSURE:
                case MATE_REMOTE_TEMPERATURE:
                case MATE_ACCELERATION_X_AXIS:
                case MATE_ACCELERATION_Y_AXIS:
                case MATE_ACCELERATION_Z_AXIS:
                case MATE_MAGNETIC_X_AXIS:
                case MATE_MAGNETIC_Y_AXIS:
                case MATE_MAGNETIC_Z_AXIS:
                case MATE_UVI:
                case MATE_LIGHT_128_KLUX:
                case MATE_LIGHT_8_KLUX:
                case MATE_LIGHT_1_KLUX:
                case MATE_LIGHT_FULL_RANGE:
                case MATE_TEMPERATURE:
                case MATE_HEART_RATE:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Gives the exact opposite of isDeviceInternalSensor for every input, including null
     * (device-internal false, Labmate true). So EMPTY, MANUAL_SAMPLING and the function-mode
     * constants all yield true.
     */
    public static boolean isLabmateSensor( final EnumSensors enumSensor ){
        if( enumSensor == null){
            return true;
        }else{
            return ! isDeviceInternalSensor( enumSensor );
        }
    }

    /**
     * True if either CSensorsInfo check passes. Because || short-circuits, isGenericAdapterId is
     * not called once isUsingAdapter returns true. How null is handled is decided inside those
     * methods.
     */
    public static boolean isGenericSensor( final EnumSensors enumSensor ){
        return CSensorsInfo.isUsingAdapter( enumSensor ) || CSensorsInfo.isGenericAdapterId( enumSensor );
    }

    /**
     * Passes the argument straight to CSensorsInfo so callers can run the check from this enum;
     * the two wrappers below work the same way.
     */
    public static boolean isIseAdapterId( final EnumSensors enumSensors ) {
        return CSensorsInfo.isIseAdapterId(enumSensors);
    }

    public static boolean isDtForceAdapterId( final EnumSensors enumSensors ) {
        return CSensorsInfo.isDtForceAdapterId(enumSensors);
    }

    public static boolean isDtMagneticAdapterId( final EnumSensors enumSensors ) {
        return CSensorsInfo.isDtMagneticAdapterId(enumSensors);
    }

    /**
     * Combines only the ISE and generic adapter checks. The DT force and DT magnetic adapter
     * checks are reached only through their own wrappers above.
     */
    public static boolean isAdapterId( final  EnumSensors enumSensors){
       return  (CSensorsInfo.isIseAdapterId(enumSensors) || CSensorsInfo.isGenericAdapterId(enumSensors));
    }

    /**
     * Calls equals on the argument, so a null argument throws NullPointerException. True for every
     * listed MATE_ constant, which excludes MATE_HEART_RATE. Also true for the EN_ distance,
     * velocity and acceleration constants in 1280 to 1408, but not for EN_DISTANCE_OLD.
     */
    public static boolean isSensorUsing16bitData( final EnumSensors enumSensor ) {
        if( enumSensor.equals( MATE_HUMIDITY ) ||
                enumSensor.equals( MATE_INTERNAL_TEMPERATURE ) ||
                enumSensor.equals( MATE_AMBIENT_PRESSURE ) ||
                enumSensor.equals( MATE_REMOTE_TEMPERATURE ) ||
                enumSensor.equals( MATE_ACCELERATION_X_AXIS ) ||
                enumSensor.equals( MATE_ACCELERATION_Y_AXIS ) ||
                enumSensor.equals( MATE_ACCELERATION_Z_AXIS ) ||
                enumSensor.equals( MATE_MAGNETIC_X_AXIS ) ||
                enumSensor.equals( MATE_MAGNETIC_Y_AXIS ) ||
                enumSensor.equals( MATE_MAGNETIC_Z_AXIS ) ||
                enumSensor.equals( MATE_UVI ) ||
                enumSensor.equals( MATE_LIGHT_128_KLUX) ||
                enumSensor.equals( MATE_LIGHT_8_KLUX) ||
                enumSensor.equals( MATE_LIGHT_1_KLUX) ||
                enumSensor.equals( MATE_LIGHT_FULL_RANGE ) ||
                enumSensor.equals( MATE_TEMPERATURE )||
                enumSensor.equals( EN_DISTANCE_0POINT2_10_M )||
                enumSensor.equals( EN_VELOCITY_0POINT2_10_M )||
                enumSensor.equals( EN_ACCELERATION_0POINT2_10_M )
        ) {
            return true;
        }

        return false;
    }

    /**
     * Builds a new list on each call, so a caller can change it without affecting others. It holds
     * ten EN_ISE_ constants in this fixed order and leaves out EN_ISE_MULTI_RANGE_1 and
     * EN_ISE_MULTI_RANGE_2.
     */
    public static ArrayList<EnumSensors> getIseSensorsList(){
        ArrayList<EnumSensors> enumSensorsArrayList = new ArrayList<>();
        enumSensorsArrayList.add(EnumSensors.EN_ISE_AMMONIUM);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_AMMONIUM_WIDE_RANGE);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_POTASSIUM);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_CHLORIDE);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_NITRATE);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_BROMIDE);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_SODIUM);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_FLUORIDE);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_LEAD);
        enumSensorsArrayList.add(EnumSensors.EN_ISE_CALCIUM);
        return enumSensorsArrayList;
    }
}
