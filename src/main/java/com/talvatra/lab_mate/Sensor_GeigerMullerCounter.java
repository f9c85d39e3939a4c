package com.talvatra.lab_mate;

/**
 * Sensor_GeigerMullerCounter
 * Calculates the accumulated counts and the counting speed (per second / per minute)
 * of a Geiger Muller Tube sensor.
 *
 */
class Sensor_GeigerMullerCounter extends Sensor_ComplexFamily {

    /**
     * Used both as the minute length in seconds and as the cap on the minute buffer size.
     */
    private static final float SEC_IN_MIN = 60.0f;

    float[] mLastSecondResults;
    float[] mLastMinuteResults;
    float mSumOfSamplesInMinuteArray;
    float mSumOfSamplesInSecondArray;
    int mIndexOfLastResultInMinuteArray;
    int mIndexOfLastResultInSecondArray;
    long mLastSampleIndex;
    long mLastSecondSampleIndex;
    int mAccumulativeCounter;
    float mTimeInterval;
    int mNumberOfSamplesPerSecond;

    Sensor_GeigerMullerCounter(float timeInterval) {
        mTimeInterval = timeInterval;
        // Samples per second is truncated, so an interval of 0.3 s gives 3 samples. Intervals
        // above one second give 0, which is then raised to 1.
        mNumberOfSamplesPerSecond = (int) (1.0f / mTimeInterval);
        if (mNumberOfSamplesPerSecond == 0)
            mNumberOfSamplesPerSecond = 1;
        // One slot is kept per elapsed second, capped at 60. For example, 0.5 s gives min(120, 60)
        // = 60 slots and 2 s gives min(30, 60) = 30 slots. Intervals longer than 60 s give 0,
        // which is raised to 1.
        int arrSize = (int) Math.min(SEC_IN_MIN / mTimeInterval, SEC_IN_MIN);
        if (arrSize == 0)
            arrSize = 1;
        // Starting at -1 lets sample index 0 pass the "newer than last" check.
        mLastSampleIndex = -1;
        mLastSecondSampleIndex = 0;
        mLastMinuteResults = new float[arrSize];
        mLastSecondResults = new float[mNumberOfSamplesPerSecond];
        mSumOfSamplesInMinuteArray = 0;
        mSumOfSamplesInSecondArray = 0;
        // Both ring indexes start at -1 so the first increment lands on slot 0.
        mIndexOfLastResultInMinuteArray = -1;
        mIndexOfLastResultInSecondArray = -1;

        mAccumulativeCounter = 0;
    }

    @Override
    public SensorValues getResults() {
        return null;
    }

    // Returns the counter or the speed value according to the graph mode
    float calcGeigerMullerCounter(float nIncomingValue, int sampleIndex, int graphMode) {
        //   Handling a case where out of order samples were taken
        if (sampleIndex > mLastSampleIndex) {

            // Counting all the samples since the Start Logging button was pressed
            mAccumulativeCounter = (int) (mAccumulativeCounter + nIncomingValue);

            // Counting the Samples
            mIndexOfLastResultInSecondArray++;

            //   Keping the samples that were taken during the last second
            mIndexOfLastResultInSecondArray = mIndexOfLastResultInSecondArray % mLastSecondResults.length;

            // Running sum over the ring. The new value is added and the value it overwrites is
            // subtracted, so no loop is needed.
            mSumOfSamplesInSecondArray = mSumOfSamplesInSecondArray +
                    (nIncomingValue - mLastSecondResults[mIndexOfLastResultInSecondArray]);

            mLastSecondResults[mIndexOfLastResultInSecondArray] = nIncomingValue;

            //   Counting sum of samples in the second duration and the minute array
            if (sampleIndex - mLastSecondSampleIndex >= mNumberOfSamplesPerSecond) {

                // Runs once per mNumberOfSamplesPerSecond samples. It pushes the current
                // one-second sum into the minute ring.
                mIndexOfLastResultInMinuteArray++;

                mIndexOfLastResultInMinuteArray = mIndexOfLastResultInMinuteArray % mLastMinuteResults.length;

                //  Storing  the total sum of counts for the last second
                mSumOfSamplesInMinuteArray = mSumOfSamplesInMinuteArray +
                        (mSumOfSamplesInSecondArray - mLastMinuteResults[mIndexOfLastResultInMinuteArray]);

                // Storing an arrat of the number of counts for the last minute sampled
                mLastMinuteResults[mIndexOfLastResultInMinuteArray] = mSumOfSamplesInSecondArray;

                // Remembering the sample index that started the current second
                mLastSecondSampleIndex = sampleIndex;
            }
            // Remembering the last handled sample index
            mLastSampleIndex = sampleIndex;
        }

        // Calculating speed
        float speed;
        switch (graphMode) {
            case 0:
                // Counter
                speed = mAccumulativeCounter;
                break;
            case 1:
                // Until a full minute of samples has passed, the minute ring is still partly
                // empty, so the accumulated count is returned instead.
                speed = getSpeedInCountsPerMinute(sampleIndex > (SEC_IN_MIN / mTimeInterval));
                break;
            case 2:
                speed = getSpeedInCountsPerSecond();
                break;
            default:
                speed = mAccumulativeCounter;
        }

        return speed;
    }

    /**
     * When the interval exceeds 60 s, the single slot holds more than a minute of counts. Those
     * counts are scaled back; for example, 120 s gives factor 2.
     */
    private float getSpeedInCountsPerMinute(boolean canUseEntireBuffer) {
        if (canUseEntireBuffer) {
            if (mTimeInterval > SEC_IN_MIN) {
                float factor = mTimeInterval / SEC_IN_MIN;
                return mSumOfSamplesInMinuteArray / factor;
            } else
                return mSumOfSamplesInMinuteArray;
        } else
            return mAccumulativeCounter;
    }

    /**
     * When the interval exceeds one second, the one-slot ring holds a whole interval's counts.
     * These are divided by its length; for example, 10 counts over 2 s gives 5 per second.
     */
    private float getSpeedInCountsPerSecond() {
        if (mTimeInterval > 1) {
            return mSumOfSamplesInSecondArray / mTimeInterval;
        } else
            return mSumOfSamplesInSecondArray;
    }


}
