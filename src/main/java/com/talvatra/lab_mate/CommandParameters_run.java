/*
 * Builds and carries the parameters of a run or snapshot command. CommandParameters_run_builder
 * fills a RunParams through its set and add methods: sampling rate, sample count, trigger
 * settings, and lists of sampled sensors, channels, virtual and display sensors. build() then
 * appends paired sensors that are not yet selected, and createCmd() wraps the result in a
 * CommandParameters_run. The command constructor deep-copies RunParams, so later builder changes
 * do not reach a command already created. SensorRunParams, SensorToSample and SubChannelToSample
 * each describe one unit of sampling: a selected sensor, a channel with a sub-channel bitmask, and
 * a filtered sub-channel.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

public class CommandParameters_run extends CLabMateManager.CommandParameters
{
    /**
     * Default trigger channel in RunParams, and the channel given to sensors added without one.
     */
    static final int UNKNOWN_CHANNEL = -1;

    private RunParams m_runParams;

    /**
     * Returns this command's own copy, so changes made through it affect the command.
     */
    RunParams getRunParams() { return m_runParams; }

	/**
	 * One selected sensor, with its type kept as the int from EnumSensorType.getVal(). In
	 * RunParams.displaySensors built by the private addDisplaySensor, mMeasurementIndex holds a
	 * bitmask of measurement indexes, not a single index.
	 */
	public static class SensorRunParams
	{
        public int m_SensorChannel;
        public EnumSensors m_SensorId;
		public int mMeasurementIndex;
		public int m_SensorType;
        public int m_SensorSubChannel;
		/**
		 * Filled by the constructors with copies of the caller's entries, so later edits to the
		 * caller's list do not reach this object.
		 */
		public final ArrayList<Short> mMeasurementSelectedViews = new ArrayList<>();
		
		public SensorRunParams(EnumSensors sensorId, int channel, int subChannel, EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews)
		{
            this.m_SensorChannel = channel;
            this.m_SensorId = sensorId;
			this.mMeasurementIndex = measurementIndex;
            this.m_SensorType = sensorType.getVal();
            this.m_SensorSubChannel = subChannel;
			// selectedViews must be non-null and hold no null elements. Iterating a null list, or
			// unboxing a null Short for the constructor, throws NullPointerException.
			for (Short selectedView : selectedViews)
			{
				mMeasurementSelectedViews.add(new Short(selectedView));
			}
		}
		
		public SensorRunParams(EnumSensors sensorId, int channel, EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews)
		{
            this.m_SensorChannel = channel;
			this.m_SensorId = sensorId;
			this.mMeasurementIndex = measurementIndex;
            this.m_SensorType = sensorType.getVal();
            this.m_SensorSubChannel = 0;//set the sub channel to 0 because is unknown

			for (Short selectedView : selectedViews)
			{
				mMeasurementSelectedViews.add(new Short(selectedView));
			}
		}

        /* Copy Constructor */
        SensorRunParams(SensorRunParams src)
        {
            // Passes the stored int type through EnumSensorType.toEnum, and the target constructor
            // turns it back into an int with getVal. The views list is copied element by element.
            this(src.m_SensorId, src.m_SensorChannel, src.m_SensorSubChannel, EnumSensorType.toEnum(src.m_SensorType), src.mMeasurementIndex, src.mMeasurementSelectedViews);
        }

        int getSensorChannel() { return m_SensorChannel;}

        void setSensorChannel(int sensorChannel) { this.m_SensorChannel = sensorChannel; }

        EnumSensors getSensorId() { return m_SensorId; }

        void setSensorId(EnumSensors sensorId) {  this.m_SensorId = sensorId; }

        /**
         * Converts the stored int on each call.
         */
        EnumSensorType getSensorType() { return EnumSensorType.toEnum(m_SensorType); }

        void setSensorType(EnumSensorType sensorType) {  this.m_SensorType = sensorType.getVal(); }

        int getSensorMeasurementIndex() { return mMeasurementIndex; }

        /**
         * Returns the live list, so edits change this sensor's views.
         */
        ArrayList<Short> getMeasurementSelectedViews() { return mMeasurementSelectedViews; }

	}
	
	/**
	 * Mutable run settings. Fresh instances come only from code inside CommandParameters_run,
	 * because the no-arg constructor is private.
	 */
	public static class RunParams
	{
		int m_numberOfSamples;
		EnumCommandCodes m_CommandCode;
		
		EnumSamplingRateUnit m_samplingRateUnitType;
		
		int m_SamplesNumPerTimeUnit;
		/**
		 * Seconds between samples, derived in setSamplingTimeParams; the default of 10 per second
		 * gives 0.1.
		 */
		float m_TimeInterval;

        public ArrayList<SensorRunParams> m_list_sensorToSample;
		EnumTriggerMode m_triggerMode;
		EnumSensors m_userSetTriggerSensorId;
		int m_triggerChannel;
		int m_userSetTriggerMeasurementIndex;
		float m_userSetTriggerLevel;

        int m_triggerLevel;

        boolean m_isTriggeringSerialSensor;

		/**
		 * sub channel to check in-case of trigger by and analog divided virtual sensor
		 */
		int m_triggerSubChannel;
		short m_numberOfSamplesPerPacket;
		EnumRunMode m_runningMode;
		boolean m_CheckResultBoundaries;

        /**
         * At most one entry per channel number when filled through addChannel, which merges by
         * channel.
         */
        public ArrayList<SensorToSample> m_list_channelsToSample;

		boolean isSnapshot;
        boolean isContinuousCalibration  ;

        ArrayList<SensorRunParams> virtualSensors;
        ArrayList<SensorRunParams> displaySensors;

		
		/**
		 * Defaults are 10 samples per second with a matching 0.1 s interval, no trigger, trigger
		 * channel UNKNOWN_CHANNEL and one sample per packet. m_CheckResultBoundaries and
		 * isSnapshot stay false until the builder constructor sets them, and
		 * m_userSetTriggerSensorId stays null.
		 */
		private RunParams ()
		{
            m_numberOfSamples = 0;
            m_CommandCode = EnumCommandCodes.COMMAND_CODE_RUN;
            m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
            m_SamplesNumPerTimeUnit = 10;
            m_TimeInterval = 0.1f;
            m_triggerMode = EnumTriggerMode.noTrigger;
            m_triggerChannel = UNKNOWN_CHANNEL;
            m_userSetTriggerMeasurementIndex = 0;
            m_triggerLevel = 0;
            m_triggerSubChannel = 0;
            m_numberOfSamplesPerPacket = 1;
            m_runningMode = EnumRunMode.en_runNormal;
            m_list_sensorToSample = new ArrayList<>();
            m_list_channelsToSample = new ArrayList<>();
            isContinuousCalibration = false;
            this.virtualSensors = new ArrayList<>();
            this.displaySensors = new ArrayList<>();
        }

		/**
		 * Copies sensor, channel, virtual and display sensor lists element by element.
		 */
		protected RunParams(RunParams runParams)
		{
			this.m_samplingRateUnitType = runParams.m_samplingRateUnitType;
            this.m_SamplesNumPerTimeUnit = runParams.m_SamplesNumPerTimeUnit;
            this.m_numberOfSamples = runParams.m_numberOfSamples;
			this.m_triggerMode = runParams.m_triggerMode;
			this.m_triggerLevel = runParams.m_triggerLevel;
			this.m_triggerChannel = runParams.m_triggerChannel;
			this.m_triggerSubChannel = runParams.m_triggerSubChannel;
			this.m_isTriggeringSerialSensor = runParams.m_isTriggeringSerialSensor;
			this.m_numberOfSamplesPerPacket = runParams.m_numberOfSamplesPerPacket;
			this.m_runningMode = runParams.m_runningMode;
			this.m_CheckResultBoundaries = runParams.m_CheckResultBoundaries;
            // Fresh lists keep the copy from sharing list objects with the source, so adding to
            // either does not affect the other.
            this.m_list_sensorToSample = new ArrayList<>();
            for(SensorRunParams sensorParams : runParams.m_list_sensorToSample)
			{
                m_list_sensorToSample.add(new SensorRunParams(sensorParams));
			}

            this.m_list_channelsToSample = new ArrayList<>();
            for(SensorToSample iSensorToSample : runParams.m_list_channelsToSample)
            {
                m_list_channelsToSample.add(new SensorToSample(iSensorToSample));
            }
			
			this.m_TimeInterval = runParams.m_TimeInterval;
			this.m_userSetTriggerSensorId = runParams.m_userSetTriggerSensorId;
			this.m_userSetTriggerLevel = runParams.m_userSetTriggerLevel;
			this.m_userSetTriggerMeasurementIndex = runParams.m_userSetTriggerMeasurementIndex;
            this.isSnapshot = runParams.isSnapshot;
			this.m_CommandCode = runParams.m_CommandCode;
            this.isContinuousCalibration = runParams.isContinuousCalibration;
            this.virtualSensors = new ArrayList<>();
            for(SensorRunParams sensorParams : runParams.virtualSensors)
            {
                virtualSensors.add(new SensorRunParams(sensorParams));
            }
            this.displaySensors = new ArrayList<>();
            for(SensorRunParams sensorParams : runParams.displaySensors)
            {
                displaySensors.add(new SensorRunParams(sensorParams));
            }
		}

        public void setContinuousCalibration(boolean status)
        {
            isContinuousCalibration = status;
        }
	}

    /**
     * One channel to sample. Only the sub-channel bitmask is mutable, so addChannel can widen it
     * for a channel already listed.
     */
    public static class SensorToSample
    {
        public final int sensorChannel;
        public final int sensorType;
        public final int viewIndex;
        public final int measurementIndex;
        public final EnumSensors sensorId;
        public int bitwiseEnabledSubChannels;
        public SensorToSample(EnumSensors sensorId,int channel, int sensorType, int measurementIndex, int viewIndex, int bitwiseSubChannels)
        {
            this.sensorChannel = channel;
            this.sensorType = sensorType;
            this.viewIndex = viewIndex;
            this.measurementIndex = measurementIndex;
            bitwiseEnabledSubChannels = bitwiseSubChannels;
            this.sensorId = sensorId;
        }
        public SensorToSample(SensorToSample sensor)//copycc
        {
            this(  sensor.sensorId,
                    sensor.sensorChannel,
                    sensor.sensorType,
                    sensor.measurementIndex,
                    sensor.viewIndex,
                    sensor.bitwiseEnabledSubChannels);
        }
    }
	/**
	 * One sub-channel to sample, with an optional filter and connected-sensor info attached after
	 * construction.
	 */
	public static class SubChannelToSample
	{
		private final int m_ChannelNumber;
        private final int m_SubChannelNumber;
        private final int m_SensorType;
		private final int m_MeasurementIndex;
		private final int m_ViewIndex;
		
		private ButterWorthFilterFactory.ButterWorthFilter m_filter;
		
		private ConnectedSensorParameters m_ConnectedSensorInfo;
		
		SubChannelToSample(int channelNumber, int subChannelNumber, int sensorType, int measurementIndex, int viewIndex)
		{
            m_ChannelNumber = channelNumber;
            m_SubChannelNumber = subChannelNumber;
			m_SensorType = sensorType;
			m_MeasurementIndex = measurementIndex; 
			m_ViewIndex = viewIndex;
		}
		
		void setFilter(ButterWorthFilterFactory.ButterWorthFilter filter)
		{
			m_filter = filter;
		}
		
		/**
		 * Without a filter the value comes back unchanged. Otherwise each value passes through
		 * m_filter.filter in call order.
		 */
		double filterData(double val)
		{
			if (m_filter == null)
			{
				return val;
			}
			
			val = m_filter.filter(val);
			
			return val;
		}
		
		int getChannelNumber()
		{
			return m_ChannelNumber;
		}

        int getSubChannelNumber() { return  m_SubChannelNumber;}
		
		int getSensorType()
		{
			return m_SensorType;
		}
		
		int getMeasurementIndex()
		{
			return m_MeasurementIndex;
		}
		
		int getViewIndex()
		{
			return m_ViewIndex;
		}
		
		void setConnectedSensorInfo(ConnectedSensorParameters sensorInfo)
		{
			m_ConnectedSensorInfo = sensorInfo;
		}
		
		ConnectedSensorParameters getConnectedSensorInfo()
		{
			return m_ConnectedSensorInfo;
		}
	}
	
	
	/**
	 * Collects a RunParams step by step. Most add methods return this so calls can be chained, and
	 * createCmd takes a snapshot of the state at that point.
	 */
	public static class CommandParameters_run_builder
	{
        private RunParams m_runParams_builder;

        /**
         * The snapshot flag fixed here later makes the command constructor pass
         * COMMAND_CODE_SNAPSHOT instead of COMMAND_CODE_RUN to the parent.
         */
        public CommandParameters_run_builder(boolean checkBoundaries, boolean snapShot)
        {
            m_runParams_builder = new RunParams();
            m_runParams_builder.m_CheckResultBoundaries = checkBoundaries;
            m_runParams_builder.isSnapshot = snapShot;
        }

        /**
         * Rates below 1 are rejected before any field changes. A false return therefore leaves
         * earlier settings intact, and the divisions below never divide by zero. numberOfSamples
         * is stored without checks.
         */
        public boolean setSamplingTimeParams(EnumSamplingRateUnit samplingRateUnitType, int samplesPerTimeUnit, int numberOfSamples)
        {
            if (samplesPerTimeUnit < 1)
            {
                return false;
            }
            m_runParams_builder.m_samplingRateUnitType = samplingRateUnitType;
            m_runParams_builder.m_SamplesNumPerTimeUnit = samplesPerTimeUnit;
            m_runParams_builder.m_numberOfSamples = numberOfSamples;
            // For example, samplesPerMinute at 30 gives 60 / 30 = 2.0 s, and samplesPerHour at 4
            // gives 900 s. An unlisted unit keeps the previous interval while the unit and rate
            // are already updated.
            switch (samplingRateUnitType)
            {
                case samplesPerSecond:
                    m_runParams_builder.m_TimeInterval = 1.0f / samplesPerTimeUnit;
                    break;
                case samplesPerMinute:
                    m_runParams_builder.m_TimeInterval = 60.0f / samplesPerTimeUnit;
                    break;
                case samplesPerHour:
                    m_runParams_builder.m_TimeInterval = 3600.0f / samplesPerTimeUnit;
                    break;
                default:
                    break;
            }
            return true;
        }


        public void updateCommandCode(EnumCommandCodes commandCode)
        {
            m_runParams_builder.m_CommandCode = commandCode;
        }

        /**
         * Ids come in list order, and duplicates are kept.
         */
        private ArrayList<EnumSensors>getSelectedSensorsList()
        {
            ArrayList<EnumSensors> selectedSensorIds = new ArrayList<>();
            for(CommandParameters_run.SensorRunParams sensorParams : m_runParams_builder.m_list_sensorToSample)
            {
                selectedSensorIds.add(sensorParams.m_SensorId);
            }
            return selectedSensorIds;
        }

        /**
         * For each selected sensor with known SensorParameters, every pair that is not displayed
         * is looked up among connected sensors by user id to find its channel, or -1 when none
         * matches. The pair is then added as a non-primary sensor with measurement index 0 and
         * view 0, unless its id is already selected. Updating selectedSensorsIds stops the same
         * pair sensor being added twice across items.
         */
        public void build()
        {
            // Iterating a copy is needed because addSensor appends to m_list_sensorToSample inside
            // the loop, which would make the list's iterator throw
            // ConcurrentModificationException. It also means sensors added here are not themselves
            // expanded.
            ArrayList<CommandParameters_run.SensorRunParams> selectedSensors = new ArrayList<>(m_runParams_builder.m_list_sensorToSample);

            ArrayList<EnumSensors> selectedSensorsIds = getSelectedSensorsList();

            for (CommandParameters_run.SensorRunParams item : selectedSensors)
            {
                int selectedSensorId = item.m_SensorId.getVal();
                int channel = item.m_SensorChannel;
                // Shared by every addSensor call for this item; SensorRunParams copies the
                // entries, so sharing the list is harmless.
                ArrayList<Short> selectedViews = new ArrayList<>(1);
                selectedViews.add((short)0);
                // A null result means no info for this sensor, so its pairs are skipped.
                SensorParameters curSensor = LabmatesHandler.getSensorInfo(EnumSensors.toEnum(selectedSensorId));
                if (curSensor != null)
                {
                    for (SensorPairsParameters pair : curSensor.getPairs())
                    {
                        // Stays -1 when no connected sensor matches this pair.
                        int connectedSensorChannel = -1;
                        if (!pair.getIsSensorDisplayed())
                        {
                            for (ConnectedSensorParameters connectedSensor : LabmatesHandler.getInstance().getConnectedSensorList())
                            {
                                if (connectedSensor.getUserSensorId().getVal() == pair.getSensorId())
                                {
                                    connectedSensorChannel = connectedSensor.getChannelNumber();
                                    break;
                                }
                            }
                            if (!selectedSensorsIds.contains(EnumSensors.toEnum(pair.getSensorId())))
                            {
                                // Non-primary, so the matching display entry gains measurement
                                // mask 0 while the sampled entry uses index 0.
                                addSensor(EnumSensors.toEnum(pair.getSensorId()), connectedSensorChannel, item.getSensorType(), 0, selectedViews,false);
                                selectedSensorsIds.add(EnumSensors.toEnum(pair.getSensorId()));
                            }
                        }
                    }
                }
            }

        }

		public int getSamplesPerTimeUnit()
		{
			return m_runParams_builder.m_SamplesNumPerTimeUnit;
		}

		public EnumSamplingRateUnit getSamplingRateUnitType() { return m_runParams_builder.m_samplingRateUnitType; }

		public EnumTriggerMode getTriggerMode()
        {
            return m_runParams_builder.m_triggerMode;
        }

        /**
         * Stored as given without checks. The level goes to m_userSetTriggerLevel and leaves the
         * int m_triggerLevel untouched.
         */
        public void setTriggerParams(EnumTriggerMode triggerMode, EnumSensors triggerSensorId, int triggerChannel, int triggetMeasurementIndex, float triggerLevel)
        {
            m_runParams_builder.m_triggerMode = triggerMode;
            m_runParams_builder.m_userSetTriggerSensorId = triggerSensorId;
            m_runParams_builder.m_triggerChannel = triggerChannel;
            m_runParams_builder.m_userSetTriggerMeasurementIndex = triggetMeasurementIndex;
            m_runParams_builder.m_userSetTriggerLevel = triggerLevel;
        }

        /**
         * Uses UNKNOWN_CHANNEL and EnumSensorType.unknown for sensors whose channel and type are
         * not known yet.
         */
        public CommandParameters_run_builder addSensor(EnumSensors sensorId, int measurementIndex, ArrayList<Short> selectedViews)
        {
            return addSensor(sensorId, CommandParameters_run.UNKNOWN_CHANNEL, EnumSensorType.unknown, measurementIndex, selectedViews);
        }

        /**
         * A null list is replaced, and an empty list gets view 0 added. When the caller passed an
         * empty list, the caller's own list gains that 0.
         */
        public CommandParameters_run_builder addSensor(EnumSensors sensorId, int channel, EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews)
        {
            if (selectedViews == null)
            {
                selectedViews = new ArrayList<>();
            }
            if (selectedViews.size() == 0)
            {
                selectedViews.add((short) 0);
            }
            m_runParams_builder.m_list_sensorToSample.add(new SensorRunParams(sensorId, channel, sensorType, measurementIndex, selectedViews));
            return this;
        }

        /**
         * The display entry is recorded before the sampled entry. For a null or empty
         * selectedViews, the display entry copies an empty list before the five-argument addSensor
         * adds view 0, so only the sampled entry gets view 0.
         */
        public CommandParameters_run_builder addSensor(EnumSensors sensorId, int channel, EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews,boolean isPrimary)
        {
            if (selectedViews == null)
            {
                selectedViews = new ArrayList<>();
            }
            if (isPrimary)
            {
                addDisplaySensor(sensorId, channel, sensorType, measurementIndex, selectedViews);
            }
            else
            {
                // Passing -1 makes addDisplaySensor use mask 0, so an existing display entry's
                // mask stays as it was.
                addDisplaySensor(sensorId, channel, sensorType, -1, selectedViews);
            }
            return addSensor(sensorId, channel,sensorType,measurementIndex,selectedViews);
        }

        /**
         * When the list is empty, the sensor is appended whatever the index. Otherwise an index
         * outside 0..size makes add throw IndexOutOfBoundsException, which is caught, and the
         * sensor is then not added at all.
         */
        public CommandParameters_run_builder insertSensorAt(int index, EnumSensors sensorId, int channel, EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews)
        {
            if (selectedViews == null)
            {
                selectedViews = new ArrayList<>();
            }
            if (selectedViews.size() == 0)
            {
                selectedViews.add((short) 0);
            }
            if (m_runParams_builder.m_list_sensorToSample.size() == 0)
            {
                m_runParams_builder.m_list_sensorToSample.add(new SensorRunParams(sensorId, channel, sensorType, measurementIndex, selectedViews));
            }
            else
            {
                try
                {
                    m_runParams_builder.m_list_sensorToSample.add(index, new SensorRunParams(sensorId, channel, sensorType, measurementIndex, selectedViews));
                }
                catch (Exception ignored){}
            }
            return this;
        }

        /**
         * Returns the builder's live RunParams, so changes made through it affect later createCmd
         * calls.
         */
        public CommandParameters_run.RunParams getBuilderRunParams()
        {
            return m_runParams_builder;
        }

        /**
         * Merges entries by channel number. For a channel already listed, subChannel is ORed into
         * its mask and the other arguments are ignored; for example, bits 0x01 then 0x02 on
         * channel 3 give 0x03. The byte is widened with its sign before the OR, so a negative byte
         * sets all the high bits.
         */
        void addChannel(EnumSensors sensorId, short channel, int sensorType, int measurementIndex, int viewIndex, byte subChannel)
        {
            boolean doesExist = false;
            for (SensorToSample sensorToSample : m_runParams_builder.m_list_channelsToSample)
            {
                if (sensorToSample.sensorChannel == channel)
                {
                    doesExist = true;
                    sensorToSample.bitwiseEnabledSubChannels |= subChannel;
                    break;
                }
            }
            if (!doesExist)
            {
                m_runParams_builder.m_list_channelsToSample.add(new SensorToSample( sensorId, channel, sensorType,
                        measurementIndex, viewIndex, subChannel));
            }
        }

        /**
         * Returns the channel's sub-channel mask, or 0 when the channel is absent. A listed
         * channel whose mask is 0 also yields 0.
         */
        int hasChannel(short sensorChannel)
        {
            for (SensorToSample iChannel : m_runParams_builder.m_list_channelsToSample)
            {
                if (iChannel.sensorChannel == sensorChannel)
                {
                    return iChannel.bitwiseEnabledSubChannels;
                }
            }
            return 0;
        }
        /**
         * Appends to the virtual list only, with the same default of view 0 as addSensor and no
         * merging, so duplicates are allowed.
         */
        public CommandParameters_run_builder addVirtualSensor(EnumSensors sensorId, int channel,EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews)
        {
            if(selectedViews == null)
            {
                selectedViews = new ArrayList<>();
            }
            if(selectedViews.size() == 0)
            {
                selectedViews.add((short)0);
            }
            m_runParams_builder.virtualSensors.add(new SensorRunParams(sensorId,channel,sensorType,measurementIndex,selectedViews));
            return this;
        }
        /**
         * Appends as given, without merging or converting measurementIndex to a mask.
         * selectedViews is not defaulted here, so a null list throws NullPointerException in the
         * SensorRunParams constructor.
         */
        public  CommandParameters_run_builder addDisplaySensor(EnumSensors sensorId, int channel, int subChannel, EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews)
        {
            m_runParams_builder.displaySensors.add(new SensorRunParams(sensorId,channel,subChannel,sensorType,measurementIndex,selectedViews));
            return this;
        }
        /**
         * Virtual sensors are skipped. The index becomes a one-bit mask (2 gives 1 << 2 = 4, and
         * -1 gives 0) and is ORed into an entry with the same channel, sub-channel and sensor id.
         * So indexes 0 then 2 give 1 | 4 = 5. Java uses only the low five bits of the shift count,
         * so an index of 32 maps to bit 0.
         */
        private void addDisplaySensor(EnumSensors sensorId, int channel, EnumSensorType sensorType, int measurementIndex, ArrayList<Short> selectedViews)
        {
            if (CSensorsInfo.getSensorInfo(sensorId).isVirtual()){ return; }
            int subChannel = CSensorsInfo.getSensorInfo(sensorId).getSubChannel();
            boolean doesExist = false;
            if (measurementIndex == -1) { measurementIndex= 0; }
            else
            {
                measurementIndex = (1 << measurementIndex);
            }
            for (SensorRunParams sensorParams : m_runParams_builder.displaySensors)
            {
                if (sensorParams.m_SensorChannel == channel && sensorParams.m_SensorSubChannel == subChannel && sensorParams.m_SensorId == sensorId)
                {
                    doesExist = true;
                    sensorParams.mMeasurementIndex |= measurementIndex;
                    break;
                }
            }
            if (!doesExist)
            {
                m_runParams_builder.displaySensors.add(new SensorRunParams(sensorId, channel, subChannel,sensorType, measurementIndex, selectedViews));
            }
        }
        /**
         * Each call copies the current RunParams through the command constructor, so the builder
         * stays usable and every command is independent.
         */
        CommandParameters_run createCmd()
        {
            return new CommandParameters_run(m_runParams_builder);
        }
        /**
         * Stores a copy, so later changes to the passed params do not reach the builder.
         */
        public void setRunParams(RunParams builderRunParams)
        {
            m_runParams_builder = new RunParams(builderRunParams);
        }
	}
	
	
	/**
	 * Only isSnapshot chooses the code passed to the parent. The RunParams m_CommandCode is copied
	 * separately and can differ from it after updateCommandCode.
	 */
	protected CommandParameters_run (RunParams runParams)
	{
        super(runParams.isSnapshot?EnumCommandCodes.COMMAND_CODE_SNAPSHOT:EnumCommandCodes.COMMAND_CODE_RUN);
        m_runParams = new RunParams(runParams);
	}
}
