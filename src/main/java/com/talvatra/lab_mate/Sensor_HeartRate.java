package com.talvatra.lab_mate;

class Sensor_HeartRate extends Sensor_ComplexFamily {

    protected enum EnumHeartRateState {
        en_lookingForPeak,
        en_lookingForMin
    };

    /**
     * Size of the cyclic buffer of peak times. The heart rate is averaged over up to AVGPERIOD - 1
     * beat intervals.
     */
    protected static final int AVGPERIOD  = 100;
    protected static final float WINDOW = 0.5f;
    protected static final double THRESHOLD =  5.0;

    protected double m_TimeBetweenSamples;
    protected double m_SamplingRate;
    protected EnumHeartRateState m_hrState;
    protected double m_CurrentFilterdValue;
    protected double m_MinVal;
    protected double m_MaxPeak;
    protected double m_LatestHR;
    protected double[] m_lastPeakTime;
    protected int m_CyclicBufferIndex;
    protected int m_LastPeakIndex;
    protected int m_CurrentSampleIndex;
    protected double m_CurrentSampleTime;
    protected int m_NumOfPeaks;
    protected double m_THR;
    protected double m_Tau;
    protected int m_MinPulses;
    protected int m_DeadTime;
    protected double m_DefaultValue;
    protected double m_DecayFactor;
    protected double m_InputFactor;

    /**
     * <b>Sensor_HeartRate</b>
     * Creates the heart rate calculator.
     *
     * @param timeBetweenSamples the time between two samples in seconds
     */
    Sensor_HeartRate(float timeBetweenSamples){

        // The buffer is allocated once here and reused. Reset only refills it.
        m_lastPeakTime = new double[AVGPERIOD];
        resetHeartRateVariables(timeBetweenSamples);
    }

    @Override
    public SensorValues getResults() {
        return null;
    }

    private void resetHeartRateVariables(float timeBetweenSamples) {

        m_hrState = Sensor_HeartRate.EnumHeartRateState.en_lookingForPeak;

        m_CyclicBufferIndex= 0;
        m_CurrentSampleTime = 0.0;
        m_NumOfPeaks = 0;
        m_LastPeakIndex = 0;
        m_CurrentFilterdValue = 0.0;
        m_CurrentSampleIndex = 0;
        // Variable to hold lowes point after a peak
        m_MinVal = 0.0;
        m_MinPulses = 2;
        m_THR = THRESHOLD;
        m_Tau = 0.05;
        m_DeadTime = 2;
        m_DefaultValue = 0;

        for (int i = 0; i < AVGPERIOD; ++i)
            m_lastPeakTime[i] = m_CurrentSampleTime;

        m_DecayFactor = 0;
        m_InputFactor = 0;
        m_MaxPeak = 0.0;
        m_LatestHR = m_DefaultValue;
        m_TimeBetweenSamples = timeBetweenSamples;
        m_SamplingRate = 1 / timeBetweenSamples;
        // First-order low-pass filter coefficient exp(-dt/tau). With dt = 0.01 s and tau = 0.05 s,
        // the decay factor is exp(-0.2), about 0.819, and the input factor is about 0.181.
        m_DecayFactor = Math.exp(-1 * (1 / (m_SamplingRate * m_Tau)));
        m_InputFactor = 1 - m_DecayFactor;
    }

    /**
     * Reutrns the Hart Rate value
     * @param fIncomingValue - the raw sensor value
     * @param graphMode - 1 returns the voltage, otherwise the heart rate is calculated
     * @return float return the heart rate value.
     */
    public float CalcLabMateHeartRateAnalog(double fIncomingValue, int graphMode) {

        double previousFiltererdValue;
        int currentLastPeakIndex;

        // Voltage mode: converting the raw value to volts
        if (graphMode == 1) {
            // Maps the 12-bit range 0..4095 onto 0..3 V.
            return (float) fIncomingValue * 3.0f / 4095.0f;
        }
        else {
            // The peak found below belongs to the previous sample, so its time is kept
            double previousSampleTime = m_CurrentSampleTime;
            // The time is computed from the index before incrementing it, so the first sample is
            // at time 0.
            m_CurrentSampleTime = m_TimeBetweenSamples * m_CurrentSampleIndex;
            m_CurrentSampleIndex++;

            // clear history if take too long
            if (m_CyclicBufferIndex > 0 && (m_CurrentSampleTime - m_lastPeakTime[m_CyclicBufferIndex - 1]) > m_DeadTime){
                m_NumOfPeaks = 0;
                m_CyclicBufferIndex = 0;
                for (int i = 0; i < AVGPERIOD; ++i)
                    m_lastPeakTime[i] = m_CurrentSampleTime;
                m_MinVal = 0.0;
                m_LatestHR = m_DefaultValue;
            }

            previousFiltererdValue = m_CurrentFilterdValue;
            m_CurrentFilterdValue = m_DecayFactor * previousFiltererdValue + m_InputFactor * fIncomingValue;
            switch (m_hrState) {
                case en_lookingForPeak :
                    // A non-rising filtered value means the previous sample was a local maximum.
                    if (m_CurrentFilterdValue <= previousFiltererdValue) {
                        currentLastPeakIndex = m_CyclicBufferIndex;

                        // The previous peak slot wraps to the end of the buffer when the write
                        // index is 0.
                        if (currentLastPeakIndex != 0)
                            m_LastPeakIndex = currentLastPeakIndex - 1;
                        else
                            m_LastPeakIndex = AVGPERIOD - 1;

                        //Code to Test if the peak is valid
                        // We Have a look if the time since the last Peak is larger than nwindow and if the found maximum is loger than a given threshold

                        if ((previousSampleTime - m_lastPeakTime[m_LastPeakIndex] > WINDOW) && ((previousFiltererdValue - m_MinVal) > m_THR)) {
                            //--- ATTENTION: do not use the index of a for loop, if using one fill the buffer with all relevant values vor using it

                            m_NumOfPeaks++;

                            m_lastPeakTime[currentLastPeakIndex] = previousSampleTime;
                            m_CyclicBufferIndex = currentLastPeakIndex + 1;

                            if (m_CyclicBufferIndex >= AVGPERIOD) {
                                m_CyclicBufferIndex = 0;
                            }

                            // Calculating the Heart rate once more than m_MinPulses peaks were identified
                            if (m_NumOfPeaks - m_MinPulses >= AVGPERIOD) {
                                // With a full buffer, the slot at the write index is the oldest
                                // peak, AVGPERIOD - 1 intervals back. For example, 99 intervals
                                // over 99 s gives 60 bpm.
                                m_LatestHR = 60 * (AVGPERIOD - 1) / (previousSampleTime - m_lastPeakTime[m_CyclicBufferIndex]);
                            }
                            else if (m_NumOfPeaks > m_MinPulses) {
                                // Here we still go from the oldest pulse.
                                // Since we cannot yet make use of all values of the buffer
                                // Use m_MinPulses as the start point to avoid problems of the square block (from m_MinPulses to LastIndex).
                                m_LatestHR = 60 * (m_NumOfPeaks - m_MinPulses) / (previousSampleTime - m_lastPeakTime[m_MinPulses - 1]);
                            }
                        }
                        // The state moves to minimum search after any local maximum, even a
                        // rejected one.
                        m_hrState = EnumHeartRateState.en_lookingForMin;
                    }
                    break;
                case en_lookingForMin:

                    if (m_CurrentFilterdValue > previousFiltererdValue) {
                        m_hrState = EnumHeartRateState.en_lookingForPeak;
                        m_MinVal = previousFiltererdValue;

                        // With the maximum and minimum values, the threshold_max (THR) limit its updated on function of the peak's amplitude.
                        if (m_MaxPeak > previousFiltererdValue){
                            // The threshold adapts to the last peak-to-minimum swing divided by
                            // THRESHOLD. Results below 10 fall back to the fixed THRESHOLD.
                            m_THR = (m_MaxPeak - previousFiltererdValue) / THRESHOLD;
                        }

                        if (m_THR < 10.0) {
                            m_THR = THRESHOLD;
                        }
                    }
                    break;
                default:
                        // In default case we will do nothing.
                    break;
            }

        }
        // The rate is truncated to whole beats per minute and stored, so later reads also see the
        // integer value.
        m_LatestHR = (int) m_LatestHR;
        return (float) m_LatestHR;
    }

}
