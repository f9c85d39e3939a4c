package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * Class for Timing by Trigger command. fields MUST be final!!!<br>
 * Private constructor so cannot instantiate without {@link CommandParameters_timingTrigger_builder#createCmd()}
 */
public class CommandParameters_timingTrigger extends CLabMateManager.CommandParameters{
    

	/**
	 * The builder hands over its own copy of the list, so adding channels to the builder after
	 * createCmd() does not change a command already built.
	 */
	final ArrayList<ChannelTypeTrigger> m_list_channelsToSample;
	
	private CommandParameters_timingTrigger(ArrayList<ChannelTypeTrigger> list)
	{
		super(EnumCommandCodes.COMMAND_CODE_TIMING_TRIGGER);
		m_list_channelsToSample = list;
	}

	/**
	 * helper class for sensor channel and type
	 */
	static class ChannelTypeTrigger
	{
		
		final int m_sensorChannel; //EnumSensors 
		final int m_sensorType; //EnumSensorType value
		final int m_triggerValue;
		final int m_triggerSubChannel;

		ChannelTypeTrigger(int channel,int type,int value,int subChannel)
		{
			m_sensorChannel = channel;
			m_sensorType = type;
			m_triggerValue = value;
			m_triggerSubChannel = subChannel;
		}
	} 
	
	// builder class for the command
	public static class CommandParameters_timingTrigger_builder
	{

		private final ArrayList<ChannelTypeTrigger> list_channelsToSample = new ArrayList<>();
		
		/**
		 * Add one channel configuration
		 * @param sensorChannel The sensor's Id - see {@link EnumSensors}
		 * @param type The sensor type - see {@link EnumSensorType} 
		 * @param triggerVal The requested trigger val
		 * @param subChannelIndex The trigger sub channel
		 * @return the builder
		 */
			public CommandParameters_timingTrigger_builder addChannel(short sensorChannel, EnumSensorType type, int triggerVal,int subChannelIndex)
		{
			// Only the numeric value of the sensor type is stored; a null type throws here, before
			// anything is added to the list.
			list_channelsToSample.add(new ChannelTypeTrigger(sensorChannel, type.getVal() ,triggerVal, subChannelIndex));
			return this;
		}

		
		/**
		 * Create the command
		 *
		 */
		public CommandParameters_timingTrigger createCmd()
		{
			// The clone is shallow, but each ChannelTypeTrigger has only final fields, so sharing
			// the elements cannot change a command that has already been built.
			@SuppressWarnings("unchecked")
			ArrayList<ChannelTypeTrigger> first = (ArrayList<ChannelTypeTrigger>) list_channelsToSample.clone(); //copy list as is  
			return new CommandParameters_timingTrigger(first);
		}
	}
}
