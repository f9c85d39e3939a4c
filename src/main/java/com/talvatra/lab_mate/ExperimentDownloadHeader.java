/*
 * Holds the header of a downloaded experiment: a text description, a timestamp, the channel count,
 * the actual and planned sample counts per channel, the sampling rate, and a list of connected
 * sensor parameters. Sensors are added either from raw values or from a DownloadedSubChannel. A
 * DownloadedSubChannel's measurement indices are first filtered against the sensor's known
 * measurement count, then attached as the sensor's selected views. The getters expose these
 * values, and the per-unit sample count falls back to 1 when unset.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

public class ExperimentDownloadHeader {

    public String mDataInfo;
    public long mTimeStampInMs;
    public int mNumberOfChannelsSampled;
    public int mActualTotalNumOfSamplesPerChannel;
    public int mTheoreticalTotalNumOfSamplesPerChannel; //planned amount, may differ from the actual amount of samples
    public SamplingRate mSamplingRate;
    /**
     * getConnectedSensorList returns this same list rather than a copy, so changes callers make to
     * it show up here.
     */
    private ArrayList<ConnectedSensorParameters> mConnectedSensorsList;


    public class SamplingRate
    {
        public EnumSamplingRateUnit unit;
        public int AmountOfSamplesPerUnit;

        public SamplingRate()
        {
            unit = EnumSamplingRateUnit.samplesPerSecond;
            AmountOfSamplesPerUnit = 0;
        }
    }

    public ExperimentDownloadHeader()
    {
        mDataInfo = new String();
        mConnectedSensorsList = new ArrayList<ConnectedSensorParameters>();
        mSamplingRate = new SamplingRate();
    }

    public void removeAllConnectedSensorsFromList()
    {
        mConnectedSensorsList.clear();
    }

    public void addConnectedSensor(int autoIncChannelNumber, int sensorID, int gain, float sensorSensitivity, int Offset)
    {
        // The sub-channel is fixed at 0 and the last two arguments at null and 0f, while
        // sensitivity and offset pass through as given.
        mConnectedSensorsList.add(new ConnectedSensorParameters(autoIncChannelNumber, 0, sensorID, gain, sensorSensitivity, Offset, null, 0f));
    }

    public void addConnectedSensor(DownloadedSubChannel sub)
    {
        // sub.type must already be set, since neither DownloadedSubChannel constructor assigns it
        // and getVal() is called on it here. Sensitivity is fixed at 1 and offset at 0.
        ConnectedSensorParameters ex=new ConnectedSensorParameters(sub.channel, sub.subChannel, sub.sensorID, sub.type.getVal(), 1f ,0,null,0);
        // The views are null if setMeasurements was never called on sub.
        ex.setSelectedViews(sub.measurements);
        mConnectedSensorsList.add(ex);
    }

    public  ArrayList<ConnectedSensorParameters> getConnectedSensorList()
    {
        return mConnectedSensorsList;
    }


    public int getActualAmountOfSamplesPerChannel()
    {
        return mActualTotalNumOfSamplesPerChannel;
    }

    public EnumSamplingRateUnit getSamplingRateUnit()
    {
        return mSamplingRate.unit;
    }

    public int getSamplesCountPerTimeUnit()
    {
        // A zero rate gives 1, so the result is never zero; an unset rate of 0 yields 1, while 50
        // yields 50.
        if (mSamplingRate.AmountOfSamplesPerUnit!=0)
            return mSamplingRate.AmountOfSamplesPerUnit;
        return 1;
    }

    public int getPlannedTotalSamplesCountPerSensor()
    {
        return mTheoreticalTotalNumOfSamplesPerChannel;
    }

    public static class DownloadedSubChannel
    {
        public DownloadedSubChannel(int sensorID)
        {
            this(sensorID,1,0);
        }
        public DownloadedSubChannel(int sensorID, int gain, int offset)
        {
            this.sensorID=sensorID;
            this.gain=gain;
            this.offset=offset;
        }

        int channel;
        int subChannel;
        int gain;
        int sensorID;
        int offset;
        EnumSensorType type;
        ArrayList<Short> measurements;

        /**
         * Keeps only the indices smaller than the number of measurements that sensor n defines,
         * and replaces any earlier list with a new one. With 3 measurements, [0, 2, 5] becomes [0,
         * 2].
         */
        public void setMeasurements(ArrayList<Short> b, int n) //sensor ID is used to verify that the measurement bytes are in sane range
        {
            ArrayList<Short> arr= new ArrayList<Short>();

            for (Short a : b)
                if (a<CSensorsInfo.getSensorInfo(n).getMeasurements().size())
                    arr.add(a);
            measurements=arr;
        }
    }

}
