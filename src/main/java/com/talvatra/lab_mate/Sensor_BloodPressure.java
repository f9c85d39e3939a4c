/*
 * Detects one cuff deflation in a stream of pressure samples and derives systolic, diastolic, mean
 * pressure and pulse rate from it. CalculateBloodPressureInfo stores each sample in the
 * bloodBranch buffer. It arms when pressure rises above START_BLOOD_PRESSURE_VALUE, and when
 * pressure later falls under StopValue it runs FunctionBloodPressure over everything buffered and
 * tells the listener the result code. FunctionBloodPressure smooths the falling pressure with
 * moving averages and extracts each beat's oscillation amplitude. It then reads pressures from the
 * smoothed trend where the amplitude envelope crosses fixed fractions of its maximum. The armed
 * flag and the result object are shared instance state, so one object follows one sample stream at
 * a time.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;
import java.util.List;

public class Sensor_BloodPressure extends Sensor_ComplexFamily {

    private static final int SEC_PER_MINUTE                  = 60;
    public static final double START_BLOOD_PRESSURE_VALUE    = 170; // mmHg
    private static final double StopValue                    = 40; // mmHg, the measurement ends below this pressure
    /**
     * Systolic is read where the smoothed amplitude envelope, walking back from its peak, first
     * falls to 0.55 of that peak; diastolic uses 0.6 while walking forward.
     */
    private static final double SYSTOLIC_MAX_AMP_RATIO       = 0.55;
    private static final double DIASTOLIC_MAX_AMP_RATIO      = 0.6;

    private final EnumSensors m_SensorId;
    private final int m_SensorChannel;

    /**
     * True from the first sample above START_BLOOD_PRESSURE_VALUE until the first later sample
     * below StopValue.
     */
    private boolean m_StartCalculateBloodPressure;
    /**
     * The same result object is reused for every measurement, and getBloodPressureInfo and
     * getResults hand out this same instance, so its values change when the next measurement
     * finishes.
     */
    private ResultsFromBloodPressure mResultsFromBloodPressure = new ResultsFromBloodPressure();
    /**
     * Raw sample buffer written by absolute sample index; it stays null when the constructor gets
     * a non-positive bufferSize, and then CalculateBloodPressureInfo never reports a result.
     */
    private SensorData bloodBranch;
    /**
     * Sampling rate N, which FunctionBloodPressure uses to size its windows and to turn sample
     * indexes into seconds.
     */
    private int mAmountOfSamplesEachSecond;

    //region Constructor
    public Sensor_BloodPressure(int bufferSize, int amountOfSamplesEachSecond,EnumSensors sensorId, int sensorChannel) {
        if (bufferSize > 0) {
            bloodBranch = new SensorData(bufferSize);
        }
        mAmountOfSamplesEachSecond = amountOfSamplesEachSecond;
        m_SensorId = sensorId;
        m_SensorChannel = sensorChannel;
    }

    //endregion
    //region boolean CalculateBloodPressureInfo(double val, int lastDataIndex)
    boolean CalculateBloodPressureInfo(double val, int lastDataIndex) {
        // Returns true only on the sample that closes a measurement while the buffer holds data;
        // every other sample, including those before arming, is just stored.
        boolean isReady = false;
        if (bloodBranch != null) {
            // setAt also moves the buffer's last index to lastDataIndex, so getProcessedDataSize
            // below covers samples 0 through this closing sample; an index beyond the capacity
            // overwrites the last slot.
            bloodBranch.setAt(lastDataIndex, val);
            // Both thresholds are tested against single raw samples, and a sample between 40 and
            // 170 leaves the state unchanged.
            if ((val > START_BLOOD_PRESSURE_VALUE) && (!m_StartCalculateBloodPressure)) {
                m_StartCalculateBloodPressure = true;
            } else if ((val < StopValue) && (m_StartCalculateBloodPressure)) {
                m_StartCalculateBloodPressure = false;
                if (bloodBranch.getProcessedDataSize() > 0) {
                    // the listener is told the result code, also when the analysis failed
                    FunctionBloodPressure(bloodBranch.m_dataArray,   bloodBranch.getProcessedDataSize(), mAmountOfSamplesEachSecond);
                    if (sensorSignalsListener != null)
                        sensorSignalsListener.onComplexSensorDataReady(m_SensorId,m_SensorChannel,mResultsFromBloodPressure.getResult());

                    isReady = true;
                }
            }
        }
        return isReady;
    }
    //endregion

public ResultsFromBloodPressure getBloodPressureInfo(double val[], int size)
{
    // Feeds samples with their array position as index and stops at the first one that completes a
    // measurement; if none does, the returned object keeps whatever the previous measurement left
    // in it.
    for (int i=0;i<size;i++)
    {
        if (CalculateBloodPressureInfo (val[i],i))
            break;
    }
    return mResultsFromBloodPressure;

}

    //region boolean FunctionBloodPressure(double[] fSample_Tn, int fSampleLength, int N)

    /**
     * @param fSample_Tn    pressure samples
     * @param fSampleLength number of valid samples
     * @param N             sampling rate
     * @return false when the measurement was rejected
     */
    private boolean FunctionBloodPressure(double[] fSample_Tn, int fSampleLength, int N) {

        // Empty or inconsistent input counts as success and leaves the previous pressures and
        // pulse in the result object.
        if (fSample_Tn == null || fSampleLength <= 0 || fSample_Tn.length < fSampleLength){
            // nothing to analyse
            mResultsFromBloodPressure.setResult(EnumSensorResult.ok);
            return true;
        }

        // Window sizes scale with the sampling rate: at N = 100 the trend window n is 300 samples
        // (3 s), lower is 10 and higher is 30; the int casts truncate, so rates below 10 give
        // lower = 0.
        int n = 3 * N;  // average in n samples
        int lower = (int) (0.1 * N);
        int higher = (int) (0.3 * N);

        //search for the highest peak
        double tempMax = 0;
        // tempMax starts at 0, so only a positive sample can become the peak; because the
        // comparison is strict, the first of equal maxima wins, and j always equals i.
        int tempIdx = -1;
        int j = 0;
        for (int i = 0; i < fSampleLength; i++) {
            if (fSample_Tn[i] > tempMax) {
                tempIdx = j;
                tempMax = fSample_Tn[i];
            }
            j++;
        }


		// A buffer whose highest sample never exceeded the start threshold is rejected before any
		// smoothing.
		if(tempMax < START_BLOOD_PRESSURE_VALUE)
		{
			mResultsFromBloodPressure.setResult(EnumSensorResult.valueIsNotReachedTheMinRequirment);
			return false;
		}
        //skip all samples up to one second after the highest peak
        int startIdx = tempIdx + N;
        // Copies run from one second after the peak up to fSampleLength, the closing sample.
        SensorData fSample_Tn_SD = new SensorData(fSampleLength-startIdx);
        // indexArray_SD keeps the absolute buffer index of every copied sample, so positions in
        // the shortened arrays can later be mapped back to sample times.
        SensorData indexArray_SD = new SensorData(fSampleLength-startIdx);
        //Fill the samples and their indexes
        for (int i = startIdx; i < fSampleLength; i++) {
            fSample_Tn_SD.add_updateMinMax(fSample_Tn[i]);
            indexArray_SD.add_updateMinMax(i);
        }

        //Smoothing
        if (n >= fSample_Tn_SD.getProcessedDataSize())
        {
            mResultsFromBloodPressure.setResult(EnumSensorResult.notEnoughSamples);
            return false;
        }
        // The n-sample moving average is the slowly falling cuff pressure trend; systolic and
        // diastolic are later read from this array, not from the raw samples.
        SensorData fSample_Tn_avg_SD = SmoothGraphWithMovingAverage(fSample_Tn_SD, n);

        int smoothedSize = fSample_Tn_avg_SD.getProcessedDataSize();

        // residual of the samples after removing the smoothed trend
        SensorData fSample_Tn_avg_norm = new SensorData(smoothedSize);

        for (int k = 0; k < smoothedSize; k++) {
            // Subtracting the trend leaves only the oscillations riding on it.
            fSample_Tn_avg_norm.add_updateMinMax(fSample_Tn_SD.get(k) - fSample_Tn_avg_SD.get(k));
        }

        // shift the residual and the indexes by half a window
        int halfWindow1 = n / 2;
        // Drops the first n/2 residuals and their indexes: with n = 300 and 1000 copied samples,
        // newBoundary is 850, and entry 0 of the new arrays is old entry 150.
        int newBoundary = fSample_Tn_SD.getProcessedDataSize() - halfWindow1;
        SensorData fSample_Tn_w_norm = new SensorData(newBoundary);
        SensorData indexArray_new = new SensorData(newBoundary);


        for (int i = 0; i < newBoundary; i++) {
            int boundedIndex = i + halfWindow1;
            if (boundedIndex < fSample_Tn_avg_norm.getSize())
                fSample_Tn_w_norm.add_updateMinMax(fSample_Tn_avg_norm.get(boundedIndex));

            if (boundedIndex < indexArray_SD.getSize())
                indexArray_new.add_updateMinMax(indexArray_SD.get(boundedIndex));
        }

        // GraphLow and GraphHigh are smoothed from this array, which must hold more than three
        // lower-windows of entries; with lower = 10 that means more than 30.
        if (lower * 3 >= fSample_Tn_w_norm.getProcessedDataSize()) {
            mResultsFromBloodPressure.setResult(EnumSensorResult.checkSize);
            return false;
        }


        // Amplitudes are read from GraphLow, while the smoother GraphHigh only decides where each
        // rise and fall ends.
        SensorData GraphLow_avg_SD = SmoothGraphWithMovingAverage(fSample_Tn_w_norm, lower);
        SensorData GraphHigh_avg_SD = SmoothGraphWithMovingAverage(GraphLow_avg_SD, higher);

        List<Double> Amp = new ArrayList<Double>();
        List<Double> Index = new ArrayList<Double>();
        List<Double> MinAmp = new ArrayList<Double>();

        // Alternates between two points. The end of a rise in GraphHigh is recorded as a peak in
        // Amp, with its sample index in Index. The end of the following fall or plateau is
        // recorded as a trough in MinAmp. Starting at 1 lets each step compare with the previous
        // entry, and a trailing peak without a trough leaves Amp one longer than MinAmp.
        int i = 1;
        while (i < GraphLow_avg_SD.getProcessedDataSize()) {
            while ((i < GraphLow_avg_SD.getProcessedDataSize()) && (GraphHigh_avg_SD.get(i) > GraphHigh_avg_SD.get(i - 1))) {
                i++;
            }
            if (!(i < GraphLow_avg_SD.getProcessedDataSize())) {
                break;
            }
            Amp.add(GraphLow_avg_SD.get(i));
            Index.add(indexArray_new.get(i));
            while ((i < GraphLow_avg_SD.getProcessedDataSize()) && (GraphHigh_avg_SD.get(i) <= GraphHigh_avg_SD.get(i - 1))) {
                i++;
            }
            if (!(i < GraphLow_avg_SD.getProcessedDataSize())) {
                break;
            }
            MinAmp.add(GraphLow_avg_SD.get(i));
        }


        // Pairs each peak with the trough after it, so g_n holds every beat's peak-to-trough
        // amplitude; for example, 3.2 at a peak and -1.8 at its trough give 5.0.
        int minAmpAmount = (Amp.size() < MinAmp.size()) ? Amp.size() : MinAmp.size();
        SensorData g_n_SD = new SensorData(minAmpAmount);
        for (i = 0; i < minAmpAmount; i++) {
            g_n_SD.add_updateMinMax((Amp.get(i) - MinAmp.get(i)));
        }


        // More than 20 beats are required, because the envelope smoothing below spans 11 entries
        // and the BPM step reads two beats past the maximum.
        if (20 >= g_n_SD.getProcessedDataSize())
        {
            mResultsFromBloodPressure.setResult(EnumSensorResult.notEnoughPeaks);
            return false;
        }
        // s = 10 gives windowSize 6, so the envelope's window sums are divided by 11.
        SensorData fit_mov_SD = SmoothGraphWithMovingAverage(g_n_SD, 10);

        tempMax = 0.0;
        // maxIdx stays 0 if no smoothed amplitude is positive; it also indexes Index, because g_n
        // entry k came from Amp entry k.
        int maxIdx = 0;
        for (j = 0; j < fit_mov_SD.getProcessedDataSize(); j++) {
            if (fit_mov_SD.get(j) > tempMax) {
                tempMax = fit_mov_SD.get(j);
                maxIdx = j;
            }
        }


        // Walks back from the maximum to the first beat whose envelope is not above 55% of it,
        // stopping at beat 0; with a maximum of 4.0, the walk stops at the first value not above
        // 2.2.
        int systolicIdx = maxIdx;
        while (fit_mov_SD.get(systolicIdx) > (SYSTOLIC_MAX_AMP_RATIO * tempMax)) {
            if (systolicIdx - 1 < 0) break;
            systolicIdx--;
        }
        double systolicIndexValue = Index.get(systolicIdx);

        // Walks forward to the first beat not above 60% of the maximum (2.4 for a maximum of 4.0),
        // stopping at the last beat.
        int diastolicIndex = maxIdx;
        while ((fit_mov_SD.getProcessedDataSize() > diastolicIndex) && (fit_mov_SD.get(diastolicIndex) > (DIASTOLIC_MAX_AMP_RATIO * tempMax))) {
            if (fit_mov_SD.getProcessedDataSize() <= diastolicIndex + 1) break;
            diastolicIndex++;
        }
        double diastolicIndexValue = Index.get(diastolicIndex);

        i = 0;
        // Index values were taken from indexArray_SD itself, so this scan stops on an exact match
        // at position index - startIdx, which is the same position in the trend array.
        while (indexArray_SD.get(i) < systolicIndexValue) {
            i++;
        }
        mResultsFromBloodPressure.setSystolic(fSample_Tn_avg_SD.get(i));

        i = 0;
        while (indexArray_SD.get(i) < diastolicIndexValue) {
            i++;
        }
        mResultsFromBloodPressure.setDiastolic(fSample_Tn_avg_SD.get(i));

        // Mean arterial pressure weighs diastolic twice: systolic 120 and diastolic 80 give (120 +
        // 160) / 3 = 93.3.
        mResultsFromBloodPressure.setMAP((mResultsFromBloodPressure.getSystolic() + 2 * mResultsFromBloodPressure.getDiastolic())/3);

        // find BPM
        double bmp_T1 = Index.get(maxIdx) / (double)N;
        // maxIdx + 2 is the second beat after the maximum, so two beat periods separate T1 and T2;
        // at N = 100, indexes 5000 and 5160 give 1.6 s, and 2 * 60 / 1.6 = 75 beats per minute.
        double bmp_T2 = Index.get(maxIdx+2) / (double)N;
        mResultsFromBloodPressure.setBPM((2 * SEC_PER_MINUTE) / (bmp_T2 - bmp_T1));

        // Every rejection above returns false with its own code and leaves systolic, diastolic,
        // MAP and BPM from the previous run.
        mResultsFromBloodPressure.setResult(EnumSensorResult.ok);
        return true;
    }

    /**
     * Returns a new buffer of the input's processed length holding moving averages with padded
     * edges, and only reads the input. windowSize = s / 2 + 1, and every value is divided by 2 *
     * windowSize - 1, so s = 10 gives a divisor of 11. The input must hold at least that many
     * samples, because the first sum reads them all.
     */
    private static SensorData SmoothGraphWithMovingAverage(SensorData fSample_Tn_SD,int s)
    {
        // Moving average filter over the processed samples
        int processedDataSize = fSample_Tn_SD.getProcessedDataSize();
        SensorData smoothingBloodGraph = new SensorData(processedDataSize);
        for (int i = 0; i < processedDataSize; i++)
            smoothingBloodGraph.add_updateMinMax(fSample_Tn_SD.get(i));

        int windowSize = s / 2 + 1;

        // Only position windowSize starts from an explicit sum of the first 2 * windowSize - 1
        // samples. Each later position up to size - windowSize - 1 takes the previous sum, removes
        // sample j - windowSize and adds sample j - 1 + windowSize.
        smoothingBloodGraph.setAt_updateMinMax(windowSize, 0.0);
        for (int i = 0; i < windowSize * 2 - 1; i++) {
            smoothingBloodGraph.setAt_updateMinMax(windowSize, smoothingBloodGraph.get(windowSize) + fSample_Tn_SD.get(i));
        }
        int j = windowSize + 1;
        while ((fSample_Tn_SD.getProcessedDataSize() - windowSize) > j) {
            smoothingBloodGraph.setAt_updateMinMax(j, smoothingBloodGraph.get(j - 1) - fSample_Tn_SD.get(j - windowSize) + fSample_Tn_SD.get(j - 1 + windowSize));

            j++;
        }
        // turn the window sums into averages
        for (int i = 0; i < smoothingBloodGraph.getProcessedDataSize(); i++) {
            // The division also reaches positions that were never summed, but the edge padding
            // below overwrites all of them.
            smoothingBloodGraph.setAt_updateMinMax(i,smoothingBloodGraph.get(i) / ((windowSize - 1) * 2 + 1));
        }
        // cut the start and the end to avoid zeros ~ adding first and last value
        for (int i = 0; i < windowSize; i++) {
            // The first windowSize entries copy entry windowSize, and the last windowSize entries
            // copy entry size - 1 - windowSize; with 50 samples and windowSize 6, entries 0-5 take
            // entry 6 and entries 44-49 take entry 43.
            smoothingBloodGraph.setAt_updateMinMax(i, smoothingBloodGraph.get(windowSize));
            if (smoothingBloodGraph.getProcessedDataSize() - 1 - windowSize >= 0)
                smoothingBloodGraph.setAt_updateMinMax(smoothingBloodGraph.getProcessedDataSize() - i - 1, smoothingBloodGraph.get(smoothingBloodGraph.getProcessedDataSize() - 1 - windowSize));
        }
        smoothingBloodGraph.setAt_updateMinMax(smoothingBloodGraph.getProcessedDataSize() - 1, smoothingBloodGraph.get(smoothingBloodGraph.getProcessedDataSize() - 2));
        return smoothingBloodGraph;
    }
    /**
     * Repeats SmoothGraphWithMovingAverage step for step.
     */
    private static SensorData SmoothGraphWithMovingAverageOld(SensorData fSample_Tn_SD,int s)
    {
        // Moving average filter over the processed samples
        int processedDataSize = fSample_Tn_SD.getProcessedDataSize();
        SensorData smoothingBloodGraph = new SensorData(processedDataSize);
        for (int i = 0; i < processedDataSize; i++)
            smoothingBloodGraph.add_updateMinMax(fSample_Tn_SD.get(i));

        int windowSize = s / 2 + 1;

        smoothingBloodGraph.setAt_updateMinMax(windowSize, 0.0);
        for (int i = 0; i < windowSize * 2 - 1; i++) {
            smoothingBloodGraph.setAt_updateMinMax(windowSize, smoothingBloodGraph.get(windowSize) + fSample_Tn_SD.get(i));
        }
        int j = windowSize + 1;
        while ((fSample_Tn_SD.getProcessedDataSize() - windowSize) > j) {
            smoothingBloodGraph.setAt_updateMinMax(j, smoothingBloodGraph.get(j - 1) - fSample_Tn_SD.get(j - windowSize) + fSample_Tn_SD.get(j - 1 + windowSize));
            j++;
        }
        // turn the window sums into averages
        for (int i = 0; i < smoothingBloodGraph.getProcessedDataSize(); i++) {
            smoothingBloodGraph.setAt_updateMinMax(i, smoothingBloodGraph.get(i) / ((windowSize - 1) * 2 + 1));
        }
        // cut the start and the end to avoid zeros ~ adding first and last value
        for (int i = 0; i < windowSize; i++) {
            smoothingBloodGraph.setAt_updateMinMax(i, smoothingBloodGraph.get(windowSize));
            if (smoothingBloodGraph.getProcessedDataSize() - 1 - windowSize >= 0)
                smoothingBloodGraph.setAt_updateMinMax(smoothingBloodGraph.getProcessedDataSize() - i - 1, smoothingBloodGraph.get(smoothingBloodGraph.getProcessedDataSize() - 1 - windowSize));
        }
        smoothingBloodGraph.setAt_updateMinMax(smoothingBloodGraph.getProcessedDataSize() - 1, smoothingBloodGraph.get(smoothingBloodGraph.getProcessedDataSize() - 2));
        return smoothingBloodGraph;
    }
    //endregion

    @Override
    public SensorValues getResults() {
        return mResultsFromBloodPressure;
    }

    public boolean isM_StartCalculateBloodPressure() {
        return m_StartCalculateBloodPressure;
    }

    /**
     * Fixed-capacity buffer of doubles that tracks the highest written index and the smallest and
     * largest values passed through its update methods; getSize is the capacity,
     * getProcessedDataSize is the last index plus one.
     */
    public static class SensorData{

        // internal use
        static final double MAX_VALUE = 9999999.0;
        static final double MIN_VALUE = -9999999.0;
        // marks an empty array
        private static final int NO_INDEX = -1;

        private double[] m_dataArray = null;
        /**
         * Starting at opposite extremes lets the first recorded value replace both.
         */
        double m_minSample = MAX_VALUE;
        double m_maxSample = -MAX_VALUE;
        /**
         * Index of the last written slot, NO_INDEX while empty.
         */
        private volatile int lastDataIndexOnArray = NO_INDEX;

        SensorData(int sizeOfArray){
            lastDataIndexOnArray = NO_INDEX;
            // A non-positive size leaves the array null, so the buffer can't be read or written
            // until resize.
            if (sizeOfArray > 0) {
                this.setDataArray(new double[sizeOfArray]);
            }
        }

        private void setDataArray(double[] dataArray) {
            this.m_dataArray = dataArray;
        }

        public void setSamplesIndex(int newLastIndex) {
            // Truncates the contents to newLastIndex: slots above it are set to Double.MAX_VALUE
            // and the last index drops, while a larger index is ignored; for example, last index 9
            // and newLastIndex 6 clear slots 7-9.
            if (newLastIndex < lastDataIndexOnArray && lastDataIndexOnArray > NO_INDEX) {
                int i = lastDataIndexOnArray;
                while (i > newLastIndex && i > NO_INDEX) {
                    m_dataArray[i] = Double.MAX_VALUE;
                    i--;
                }
                lastDataIndexOnArray = i;
            }
        }

        boolean resize(int newArraySize) {
            try {
                // Replaces the array with a zeroed one and empties the buffer; on OutOfMemoryError
                // the old array and index stay and false is returned.
                setDataArray(new double[newArraySize]);
                lastDataIndexOnArray = NO_INDEX;
            } catch (OutOfMemoryError e) {
                return false;
            }
            return true;
        }

        public double get(int i) {
            return m_dataArray[i];
        }

        void add_updateMinMax(double value) {
            // Min and max follow only values that were stored; when the buffer is full, add drops
            // the value and it doesn't count.
            if (add(value)) {
                if (value < m_minSample) {
                    m_minSample = value;
                }
                if (value > m_maxSample) {
                    m_maxSample = value;
                }
            }
        }

        boolean add(double value) {
            boolean result = false;
            if (lastDataIndexOnArray + 1 < m_dataArray.length) {
                lastDataIndexOnArray = lastDataIndexOnArray + 1;
                m_dataArray[lastDataIndexOnArray] = value;
                result = true;
            }
            return result;
        }

        void setAt_updateMinMax(int index, double value) {
            // Unlike add_updateMinMax, this always updates min and max, even when the index is
            // negative and nothing is stored; indexes past the end write the last slot, and the
            // last index is not moved.
            if (value < m_minSample) {
                m_minSample = value;
            }
            if (value > m_maxSample) {
                m_maxSample = value;
            }
            if (index > NO_INDEX) {
                if (index >= m_dataArray.length) {
                    index = m_dataArray.length - 1;
                }
                m_dataArray[index] = value;
            }
        }

        double getMinSampleVal() {
            return m_minSample;
        }

        double getMaxSampleVal() {
            return m_maxSample;
        }

        void setAt(int index, double value) {
            // Writes at any position and makes it the last index, so the processed size can shrink
            // as well as grow; indexes past the end are clamped to the last slot, and min and max
            // are left untouched.
            if (index > NO_INDEX) {
                if (index >= m_dataArray.length) {
                    index = m_dataArray.length - 1;
                }
                m_dataArray[index] = value;
                lastDataIndexOnArray = index;
            }

        }

        public void setMinMaxValues(double newMinVal, double newMaxVal){
            this.m_minSample = newMinVal;
            this.m_maxSample = newMaxVal;
        }

        /**
         * Raw write with no clamping, index bookkeeping or min/max tracking.
         */
        public void SetAtInit(int index, double value)
        {
            m_dataArray[index] = value;
        }

        public int getSize() {
            return m_dataArray.length;
        }

        int getProcessedDataSize() {
            return lastDataIndexOnArray + 1;
        }

        boolean freeUnusedData(int i) {
            // Shrinks the capacity to i and keeps the first i values, only when 1 < i < the
            // current capacity; the last index isn't changed.
            if ((i > 1) && (i < m_dataArray.length)) {
                try {
                    double[] newarr = new double[i];
                    System.arraycopy(m_dataArray, 0, newarr, 0, i);
                    setDataArray(newarr);
                } catch (OutOfMemoryError e) {
                    return false;
                }
                return true;
            }else{
                return false;
            }
        }

        void delete() {
            // Drops the array; resize must be called before the buffer is used again.
            setDataArray(null);
        }

            public int getLastDataIndexOnArray(){
                return lastDataIndexOnArray;
            }
            public void setLastDataIndexOnArray(int lastDataIndexOnArray){
                this.lastDataIndexOnArray = lastDataIndexOnArray;
            }
        }

}
