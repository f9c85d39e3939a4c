/*
 * Two independent heart-rate calculators share this class, each with its own fields. calcHeartRate
 * takes a sampled waveform one sample per call, finds alternating maxima and minima, keeps the
 * recent spacings between minima (in samples) in HeartRateArray, and turns their mean into beats
 * per minute; a call with sampleIndex 0 resets its state, so each run must start there and indexes
 * must rise. CalcLabMateHeartRateFrequency decodes a raw word holding a two-bit scale code and a
 * 14-bit magnitude, holds the last reading through short runs of zeros, and returns 60 divided by
 * the scaled value.
 */
package com.talvatra.lab_mate;

class Sensor_HeartRate_0_200 extends Sensor_ComplexFamily {

        // heart rate
    private static final char LAST_MINIMUM_SAMPLE_INDEX = 1;
    private static final char LAST_MINIMUM_VALUE = 3;
    private static final char LAST_MAXIMUM_SAMPLE_INDEX = 0;
    private static final char LAST_MAXIMUM_VALUE = 2;

    private float[] InputVarArray;
    /**
     * Slot 0 holds the newest spacing between minima; slots 1 and up hold accepted spacings,
     * newest in slot 1.
     */
    private float[] HeartRateArray;
    /**
     * Last1 and Last2 are the previous and second previous inputs, so Last1 is a local maximum
     * when the new value is lower and Last2 is not higher.
     */
    private float Last1;
    private float Last2;
    private boolean mCanAnalyze;
    private int mMinimumSamples;
    private float mTimeInterval;
    private int HeartRateArrayIndex;
    private float HeartRateArraySum;
    // Frequency Hart rate
    double m_lastHeartFrequency;
    double m_ZerosCounter = 0;


    /**
     * <b>Sensor_HeartRate_0_200</b>
     * Creates the calculator with empty buffers.
     */
    Sensor_HeartRate_0_200(){
        InputVarArray =  new float[4];
        mTimeInterval = 0;
        mCanAnalyze = false;
        mMinimumSamples = 0;
        HeartRateArray = new float[16];
    }


    /**
     * Sensor_HeartRate_0_200::calcHeartRate
     * Return - the heart rate value
     * @param incomingValue          an input that represents voltage.
     * @param sampleIndex            current loggind sample index.
     * @param samplingRateHz         current sampling rate.
     * @param graphMode              the active graph mode (data , voltage , current):
     *
     * @return pulse in BPM(beats per minute)
     */
    public float calcHeartRate(float incomingValue , int sampleIndex , int samplingRateHz, int graphMode){

        float pulse = 0 ;

        if (graphMode == 1) {
            // Voltage mode: for example a raw 4095 gives 4095 / 819 = 5.0.
            return (incomingValue / 819);
        }

        if (sampleIndex == 0){
            InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] = 0;
            InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] = 0;
            // Starting the maximum at 1000 means the first minimum is accepted only if it is below
            // 900.
            InputVarArray[LAST_MAXIMUM_VALUE] = 1000;
            InputVarArray[LAST_MINIMUM_VALUE] = 0;
            mCanAnalyze = false;
            mTimeInterval = (1.0f / samplingRateHz);
            // No pulse is reported for the first 5 seconds; at 100 Hz that is 500 samples.
            mMinimumSamples = (int) (5.0 / mTimeInterval);
            Last1 = 0;
            Last2 = 0;
            // Only slot 0 is averaged for the first pulse; later pulses average one more slot
            // each.
            HeartRateArrayIndex = 1;
            for (int i = 0; i < HeartRateArray.length; i++){
                HeartRateArray[i] = 0;
            }
        }
        else {
            if (!mCanAnalyze){
                mCanAnalyze = (sampleIndex > mMinimumSamples);
            }
        }

        if (incomingValue < Last1 && Last1 >= Last2){

            // A maximum counts only after a minimum, at least 100 above that minimum, and more
            // than half the last spacing after the previous maximum; HeartRateArray[1] starts at
            // 0, so the first gap always passes. It is dated sampleIndex - 1 because it was the
            // previous sample.
            if (InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] <= InputVarArray[LAST_MINIMUM_SAMPLE_INDEX]){
                if (Last1 - InputVarArray[LAST_MINIMUM_VALUE] > 100){
                    if ((sampleIndex - InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX]) > HeartRateArray[1] * .5){
                        InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] = sampleIndex - 1;
                        InputVarArray[LAST_MAXIMUM_VALUE] = Last1;
                    }
                }
            }
        }
        if (incomingValue > Last1 && Last1 <= Last2){
            if (InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] >= InputVarArray[LAST_MINIMUM_SAMPLE_INDEX]){
                if (InputVarArray[LAST_MAXIMUM_VALUE] - Last1 > 100) {
                    HeartRateArray[0] = sampleIndex - InputVarArray[LAST_MINIMUM_SAMPLE_INDEX];
                    if (HeartRateArray[0] > HeartRateArray[1] * .5){
                        InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] = sampleIndex - 1;
                        InputVarArray[LAST_MINIMUM_VALUE] = Last1;
                        if (mCanAnalyze){
                            // A spacing over 1.5 times the last one is replaced by the last one,
                            // so one missed beat does not halve the pulse.
                            if ((HeartRateArray[1] > 0) && (HeartRateArray[0] > HeartRateArray[1] * 1.5)){
                                HeartRateArray[0] = HeartRateArray[1];
                            }
                            HeartRateArraySum = 0;
                            for (int i = 0; i < HeartRateArrayIndex; i++){
                                HeartRateArraySum += HeartRateArray[i];
                            }
                            // Mean spacing in samples converted to BPM: at 100 Hz, a mean of 80
                            // samples gives 6000 / 80 = 75.
                            pulse = (60 / mTimeInterval) / (HeartRateArraySum / HeartRateArrayIndex);
                            // The index stops at 15, so at most 15 of the 16 slots are averaged.
                            if (HeartRateArrayIndex < (HeartRateArray.length - 1)){
                                HeartRateArrayIndex++;
                            }
                            for (int i = HeartRateArrayIndex - 1; i > 0; i--){
                                HeartRateArray[i] = HeartRateArray[i - 1];
                            }
                            // Returning here leaves Last1 and Last2 unchanged for this sample.
                            return pulse;
                        }
                        return 0;
                    }
                }
            }
        }
        // After at least four spacings, a missing minimum for over 1.25 times the last spacing
        // lowers the pulse to match the gap, for example 200 samples at 100 Hz gives 30.
        if (mCanAnalyze && HeartRateArrayIndex > 4){
            if (sampleIndex - InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] > (1.25 * HeartRateArray[1])){
                HeartRateArray[0] = sampleIndex - InputVarArray[LAST_MINIMUM_SAMPLE_INDEX];
                pulse = (60 / mTimeInterval) / HeartRateArray[0];
            }
        }
        Last2 = Last1;
        Last1 = incomingValue;

        return pulse;
    }

    double frequency = 0;

    /**
     * Reutrns the Hart Rate value
     * @param fIncomingValue - the raw value: two code bits of the multiplication factor and the value
     * @param limit - the number of zero values (times 3) after which the rate drops to 0
     * @param graphMode - 0 resets the last frequency
     * @return double - the hard rate value.
     */
    public double CalcLabMateHeartRateFrequency(double fIncomingValue , double limit, int graphMode) {

        // In case mask is used
        int incomingiValue = (int) fIncomingValue;
        // The top two bits pick the scale from 1e-6 to 1e-3; for example code 1 with magnitude
        // 5000 gives 0.05 and a result of 60 / 0.05 = 1200.
        int multiplicationFactorCode = (incomingiValue & 0xc000) >> 14;
        // the value without the two code bits
        int valueWithoutCode = incomingiValue & 0x3fff;
        double value = valueWithoutCode;
        double multiplicationFactor;

        // Clearing the held value here makes zero readings return 0 in this mode.
        if(graphMode == 0) {
            m_lastHeartFrequency = 0;
        }

        if(value == 0) {
            m_ZerosCounter++;
            // With limit 2, the first five zeros in a row repeat the held value and the sixth
            // returns 0.
            if(m_ZerosCounter < (limit * 3)) {
                frequency = m_lastHeartFrequency;
            }
            else {
                frequency = 0;
                m_lastHeartFrequency = frequency;

                return 0;
            }
        }
        else {
            // The first non-zero word after a long zero run only resets the counter and returns 0;
            // decoding starts with the next one.
            if(m_ZerosCounter >= (limit * 3))
            {
                m_ZerosCounter = 0;

                return 0;
            }
            else {
                m_ZerosCounter = 0;
            }
            switch (multiplicationFactorCode) {
                case 0:
                    multiplicationFactor = 0.000001;
                    break;
                case 1:
                    multiplicationFactor = 0.00001;
                    break;
                case 2:
                    multiplicationFactor = 0.0001;
                    break;
                case 3:
                    multiplicationFactor = 0.001;
                    break;
                default:
                    multiplicationFactor = 0.000001;
                    break;
            }
            m_lastHeartFrequency = value * multiplicationFactor;
            frequency = m_lastHeartFrequency;
        }
        if (frequency > 0) {
            return 1 / frequency * 60;
        }
        else {
            return 0;
        }
    }

    @Override
    public SensorValues getResults() {
        return null;
    }
}
