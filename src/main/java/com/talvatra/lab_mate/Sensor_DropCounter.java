/*
 * Accumulates drop counts per sample and reports them either as a count or as a volume, using a
 * per-drop volume fixed at construction. calcDropCounter resets at shiftIndex 0 and adds each new
 * sample's value once, however often it is called for the same index.
 */
package com.talvatra.lab_mate;

class Sensor_DropCounter extends Sensor_ComplexFamily {
    private long m_LastSampleIndex = -1;
    private float m_DropsAccumulator = 0;
    private final float m_DropVolume;
    private final boolean m_isRainCollector;

    public Sensor_DropCounter(EnumSensors enumSensors ,int dropCounterOnUserDeviceSlot) {
        m_isRainCollector = (enumSensors == EnumSensors.DT_RAIN_COLLECTOR) ||  (enumSensors == EnumSensors.EN_DT_RAIN_COLLECTOR);

        // The user's calibration point A, when one exists for this slot and sensor, overrides the
        // built-in per-drop volume of 0.2 for rain collectors and 0.04 otherwise.
        CalibrationData calData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(dropCounterOnUserDeviceSlot, enumSensors, 1, 0);
        if(calData!=null){
            m_DropVolume = calData.getUserCalibrationPointA();
        }else{
            m_DropVolume = m_isRainCollector ? 0.2f : 0.04f;
        }

    }

    float calcDropCounter(int position, EnumSensors enumSensor, float mValue, int shiftIndex, int modeOut, int unitOut){
        float res = 0;

        // Resetting also clears the last index, so the sample at shiftIndex 0 is then counted.
        if(shiftIndex == 0){
            m_DropsAccumulator = 0;
            m_LastSampleIndex = -1;
        }

        if (shiftIndex != m_LastSampleIndex)// if sample has arrived
        {
            m_DropsAccumulator+=mValue;
            m_LastSampleIndex = shiftIndex;
        }

        // modeOut 1 always returns volume, 0 returns volume only for rain collectors, and anything
        // else returns the raw count; three samples of 2 drops at a volume of 0.04 give 6 or 0.24.
        switch (modeOut)
        {
            case 1:
                res = m_DropsAccumulator * m_DropVolume;
                break;
            case 0:
                res = m_isRainCollector ? m_DropsAccumulator * m_DropVolume : m_DropsAccumulator;
                break;
            default:
                res = m_DropsAccumulator;

        }
        return res;
    }

    @Override
    public SensorValues getResults() {
        return null;
    }
}
