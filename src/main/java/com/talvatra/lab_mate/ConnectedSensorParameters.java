package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ConnectedSensorParameters implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The channel and sub-channel are fixed for the object's lifetime; the sensor ids and the
     * sensor info can change afterwards.
     */
    private final int m_channelNumber;
    private final int m_subChannel;

    private int m_UserSensorLabmateId;    // the sensor the connected to the channelNumber
    private int m_GenericSensorLabmateId; // some sensor the connected to the channelNumber that has capability like the user sensor
    private SensorParameters m_SensorInfo;
    private int mSensorColors[];
    private ArrayList<Short> m_selectedViews = new ArrayList<Short>();
    private HashMap<String, CalibrationData> mAllCalibrationData = null;

    private final int m_sensorType; // EnumSensorType value
    private final float m_sensorCalibrationGain;
    private final int m_sensorCalibrationOffset;
    private CalibrationData mCalibrationData;
    private float mZeroOffsetVal;

    /**
     * All 10 color slots start at Integer.MIN_VALUE, which marks them as unset; the sensor id
     * argument is not used.
     */
    private void resetColors(int sensorLabmateId) {

        mSensorColors = new int[10];

        for(int idx = 0 ; idx < mSensorColors.length; idx++) {
            mSensorColors[idx] = Integer.MIN_VALUE;
        }
    }

    /**
     * Colors are indexed by meterTypeID only, and viewValue is ignored. An id of 10 or more
     * returns Integer.MAX_VALUE rather than a color. A negative id throws.
     */
    public int getColor(int meterTypeID, int viewValue) {

        int index = meterTypeID;

        if(index < mSensorColors.length)
            return mSensorColors[index];

        return Integer.MAX_VALUE;

    }

    /**
     * Unlike getColor there is no bound check, so a meterTypeID outside 0..9 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setColor(int color, int meterTypeID, int viewValue) {

        int viewIndex =  meterTypeID;
        mSensorColors[viewIndex] =   color;

    }

    /**
     * Integer.MAX_VALUE means no sensor info is loaded or there is no measurement at that index.
     */
    public int getMeterType(int measurementIndex, int viewIndex)
    {
        int meterType = Integer.MAX_VALUE ;
        if(m_SensorInfo != null) {
            SensorMeasurementParameters measure = m_SensorInfo.getMeasurement(measurementIndex);
            if(measure != null) {
                meterType = measure.getViewAtIndex(viewIndex).getMeterType();
            }
        }

        return meterType;
    }

    public void setMeterType(int meterType, int measurementIndex, int viewIndex)
    {
        if(m_SensorInfo != null) {
            SensorMeasurementParameters measure = m_SensorInfo.getMeasurement(measurementIndex);
            if(measure != null) {
                measure.getViewAtIndex(viewIndex).setMeterType(meterType);
            }
        }
    }


    /**
     * a Channel (like 'X')
     *
     * @param sensorId can be {@link EnumSensors#EN_UNKNOWN_SENSOR} if the fields read fails or no adapter exists
     * @param sensorType {@link EnumSensorType} not totally reliable! use {@link #getSensorType()}
     */
    public ConnectedSensorParameters(
            int channelNumber,
            int subChannel,
            int sensorId,
            int sensorType,
            float sensorCalibrationGain,
            int sensorCalibrationOffset,
            CalibrationData calibrationData,
            float zeroOffset)
    {
        m_channelNumber   = channelNumber;
        m_subChannel      = subChannel;
        m_UserSensorLabmateId = sensorId;
        m_GenericSensorLabmateId = sensorId;
        m_sensorType      = sensorType; // EnumSensorType.value
        m_sensorCalibrationGain = sensorCalibrationGain;
        m_sensorCalibrationOffset = sensorCalibrationOffset;
        mCalibrationData = calibrationData;
        mZeroOffsetVal = zeroOffset;
        resetColors(sensorId);

    }

    public int getChannelNumber()
    {
        return m_channelNumber;
    }

    public int getSubChannelNumber()
    {
        return m_subChannel;
    }

    /**
     * Get the sensor plugged into the channel. if no sensor attached to the channel, this can return {@link EnumSensors#EN_UNKNOWN_SENSOR}
     */
    public EnumSensors getUserSensorId()
    {
        return EnumSensors.toEnum(m_UserSensorLabmateId);
    }

    /**
     * Set the sensor plugged into the channel.
     */
    public void setUserSensorId(EnumSensors sensorId) {
        m_UserSensorLabmateId = sensorId.getVal();
    }

    /**
     * Returns internal labmate logger Id. For a generic type returns the plugged in sensor Id.
     */
    public EnumSensors getGenericSensorId()
    {
        return EnumSensors.toEnum(m_GenericSensorLabmateId);
    }

    /**
     * This is a hint..the reliable way to get sensor type is from sensor measurement params ({@link SensorParameters#getSensorType()})
     *
     * @see EnumSensorType
     */
    public EnumSensorType getSensorType()
    {
        if(getGenericSensorId() == EnumSensors.EN_GENERIC_ADAPTER) {
            try {
                SensorParameters sensorInfo = getSensorInfo();
                return EnumSensorType.toEnum(sensorInfo.getSensorType());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return EnumSensorType.toEnum(m_sensorType);
    }

    public float getCalibrationGain()
    {
        return m_sensorCalibrationGain;
    }
    public int getCalibrationOffset()
    {
        return m_sensorCalibrationOffset;
    }

    /**
     * Get the sensor info for this sensor.<br>
     * "sensor info" is the SW abstraction layer over the sensor full capabilities database<br>
     * don't call too often... it might regenerate the info
     *
     * @return Return a clone if requested
     */
    public SensorParameters getSensorInfoClone(boolean clone)
    {
        if(this.m_SensorInfo == null) {
            this.m_SensorInfo = CSensorsInfo.getSensorInfo( m_UserSensorLabmateId);
        }
        if(clone == true && this.m_SensorInfo != null) {
            return m_SensorInfo.createClone();
        }

        return this.m_SensorInfo;
    }

    /**
     * Unlike getSensorInfoClone, this does not cache what it looks up, so every call made before
     * the info is set repeats the lookup.
     */
    public SensorParameters getSensorInfo()
    {
        if(this.m_SensorInfo != null) {
            return this.m_SensorInfo;
        }
        return CSensorsInfo.getSensorInfo( m_UserSensorLabmateId);
    }

    public void setSensorInfo(SensorParameters sensorInfo) {
        this.m_SensorInfo = sensorInfo;
    }

    ArrayList<Integer> getSensorRangeIds()
    {
        if(m_SensorInfo !=null) {
            return m_SensorInfo.getRangeIds();
        }
        return null;
    }

    boolean isUsingISEAdapter()
    {
        if(m_SensorInfo == null) {
            return false;
        }

        if(m_SensorInfo.isUsingISEAdapter()){
            return true;
        }
        return m_SensorInfo.isUsingDtISEAdapter();
    }

    boolean isUsingDtForceAdapter() {
        return (m_SensorInfo == null) ? false : m_SensorInfo.isUsingDtForceAdapter();
    }

    boolean isUsingDtMagneticAdapter() {
        return (m_SensorInfo == null) ? false : m_SensorInfo.isUsingDtMagneticAdapter();
    }

    boolean isInternalSensor() {
        return getSensorType() == EnumSensorType.internal;
    }

    /**
     * check the current sensor range index of the passed sensorId.<br>
     * does not change any sensor range usage!!! slow method, avoid using this by adding a range index member.
     *
     * @param rangeToFind the range sensor to look for
     * @return the index of the range, or -1 if not found
     */
    int getSensorRangeIndex(EnumSensors rangeToFind) {
        int ret = -1;
        SensorParameters info = m_SensorInfo;
        if(info != null) {
            ArrayList<Integer> rangeIds = info.getRangeIds();
            for(int i = 0 ; i < rangeIds.size(); ++i) {
                // Both sides are int after unboxing, so this compares values, not Integer
                // identity.
                if(rangeIds.get(i) == rangeToFind.getVal()) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;

    }

    public ArrayList<Short> getSelectedViews() {
        return m_selectedViews;
    }

    public void setSelectedViews(ArrayList<Short> m_selectedViews) {
        this.m_selectedViews = m_selectedViews;
    }

    /**
     * Non-negative values pass unchanged; negative values map above 128, e.g. -5 becomes 133.
     */
    static int getOffsetAsUnsigned(int val) {
        return val >= 0 ? val : 128 - val;
    }

    public void setZeroOffset(float zeroOffset) {
        mZeroOffsetVal = zeroOffset;

    }

    public float getZeroOffset() {
        return  mZeroOffsetVal;
    }

    public CalibrationData getCalibrationData() {
        return mCalibrationData;
    }

    public void setCalibrationData(CalibrationData data) {
        mCalibrationData = data;
    }

    /**
     * The map is created even when calibData is null, so after any call it is never null. Entries
     * are keyed by "measurement#view", e.g. "2#0", and a later entry replaces an earlier one with
     * the same key.
     */
    public void addCalibrationData(CalibrationData calibData) {

        if(mAllCalibrationData == null) {
            mAllCalibrationData = new HashMap<String, CalibrationData>();
        }

        if(calibData == null) {
            return;
        }

        String key = String.format("%d#%d", calibData.getCalibratoinMeasurementIndex(), calibData.getCalibratoinViewIndex());

        mAllCalibrationData.put(key, calibData);
    }

    public void copyCalibrationData(ConnectedSensorParameters from) {

        // The map is shared, not copied, so later additions or removals on either object show up
        // in both.
        mAllCalibrationData = from.mAllCalibrationData;
    }

    public void removeCalibrationData(int measurementIndex, int viewIndex) {

        String key = String.format("%d#%d", measurementIndex, viewIndex);

        if(mAllCalibrationData == null || mAllCalibrationData.isEmpty()) {
            return;
        }

        mAllCalibrationData.remove(key);
    }


    public CalibrationData getCalibrationData(int measurementIndex, int viewIndex) {

         if(mAllCalibrationData == null) {
             return null;
         }

        String key = String.format("%d#%d", measurementIndex, viewIndex);
        return mAllCalibrationData.get(key);
    }
}
