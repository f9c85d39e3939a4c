/*
 * Holds one snapshot of a device's reported status: a battery byte, a sampling-rate unit and
 * per-unit amount, a total sample count, a status CRC and the list of sensors connected to it. The
 * constructor fixes the scalar values. addConnectedSensor then fills the list, carrying
 * calibration data and zero offset over from a matching sensor in an earlier status.
 * getSamplingRate maps the unit and amount onto a fixed rate code. Two static lookups search a
 * sensor list, one by identified sensor id and one by channel and sub channel.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;

public class CDeviceStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final byte m_UnitType;
	private final int  m_AmountOfSamplesPerUnit;
	private final int m_TotalAmountOfSamples;
	private DeviceBattery m_BatteryStatus;
	private final int m_StatusCrc;
	private ArrayList<ConnectedSensorParameters> mConnectedSensorsList;
	
	CDeviceStatus(int aStatusCrc, byte aBatteryByte, byte aSamplingRateUnitByte, int aAmountOfSamplesPerUnit, int aTotalAmountOfSamples)
	{
		m_BatteryStatus = new DeviceBattery(aBatteryByte);
		mConnectedSensorsList = new ArrayList<ConnectedSensorParameters>();
		m_StatusCrc = aStatusCrc;
		m_AmountOfSamplesPerUnit = aAmountOfSamplesPerUnit;
		m_UnitType = aSamplingRateUnitByte;
		m_TotalAmountOfSamples = aTotalAmountOfSamples;
	}
	
	/**
	 * Any unit byte other than hour or minute falls through to every 1 second. Per hour, any
	 * amount other than 1 or 2 (for example 6) gives every 10 minutes. Per minute, any amount
	 * other than 1 gives every 10 seconds.
	 */
	public EnumExperimentRate getSamplingRate()
	{
		if (m_UnitType == EnumSamplingRateUnit.samplesPerHour.getVal())
		{
			if (m_AmountOfSamplesPerUnit == 1)
			{
				return EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;	
			}
			if (m_AmountOfSamplesPerUnit == 2)
			{
				return EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES;
			}
			
			return EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES;
		}
		
		if (m_UnitType == EnumSamplingRateUnit.samplesPerMinute.getVal())
		{
			if (m_AmountOfSamplesPerUnit == 1)
			{
				return EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE;
			}
			
			return EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS;
		}
		
		return EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;
	}
	
	
	
	/**
	 * The status argument is an earlier snapshot or null, read only to find a sensor with the same
	 * type, channel and sub channel. With no match or a null status, the new entry gets null
	 * calibration data and a zero offset of 0.
	 */
	void addConnectedSensor(CDeviceStatus status, int aChannelNumber, int aSensorTypeNumber, int aIdentifiedSensorType, float aSensorSlope, int aSensorInterceptIn_uV, int subChannel)
	{
		CalibrationData calibrationData = null;
		float sensorZeroOffsetInUV = 0;
		ConnectedSensorParameters currentExistingConnectedSensor;
		
		if(status != null) {
			currentExistingConnectedSensor = LabmatesHandler.getConnectedSensorParameters(status.getConnectedSensorList(), EnumSensors.toEnum(aSensorTypeNumber), aChannelNumber, subChannel);
			if(currentExistingConnectedSensor != null) {
				calibrationData = currentExistingConnectedSensor.getCalibrationData();
				sensorZeroOffsetInUV = (currentExistingConnectedSensor.getZeroOffset());
			}
		}
		
		ConnectedSensorParameters newSensorParameters = new ConnectedSensorParameters
				(aChannelNumber, subChannel, aSensorTypeNumber, aIdentifiedSensorType, aSensorSlope, aSensorInterceptIn_uV, calibrationData, sensorZeroOffsetInUV );
		
		// The same lookup runs again, and on a match copyCalibrationData is also applied to the
		// new entry.
		if(status != null) {
			ConnectedSensorParameters currentExistingSensorFromStatus = 
					LabmatesHandler.getConnectedSensorParameters(status.getConnectedSensorList(),
							EnumSensors.toEnum(aSensorTypeNumber), aChannelNumber, subChannel);
			if(currentExistingSensorFromStatus != null) {
				newSensorParameters.copyCalibrationData(currentExistingSensorFromStatus);
			}
		}


		// The sensor info must be set before hasMeasurements, which reads it from the new entry.
		SensorParameters thisSensorInfo = CSensorsInfo.getSensorInfo(aSensorTypeNumber);
		newSensorParameters.setSensorInfo(thisSensorInfo);
		

		// sensors with several measurements go to the front of the list
		if (hasMeasurements(newSensorParameters)) {
			// Each such sensor goes in at index 0, so among several, the one added last ends up
			// first.
			mConnectedSensorsList.add(0, newSensorParameters);
		}
		else {
			mConnectedSensorsList.add(newSensorParameters);
		}
	}
	
	int getStatusCrc() {
		return m_StatusCrc;
	}
	
	
	/**
	 * Returns the first match or null. With subChannel -1, an entry matches by generic id, by
	 * being a generic adapter when the identified id uses an adapter, or by being in range.
	 * Otherwise only entries whose channel number equals subChannel are checked.
	 */
	static ConnectedSensorParameters getConnectedSensorInfoBySensorId(ArrayList<ConnectedSensorParameters> aConnectedSensorParametersList, int subChannel, EnumSensors identifiedSensorId)
	{
		for(ConnectedSensorParameters connectedSensor : aConnectedSensorParametersList)
		{
			if (subChannel == -1) {
				if ((identifiedSensorId == connectedSensor.getGenericSensorId()) ||
					(CSensorsInfo.isUsingAdapter(identifiedSensorId) && (CSensorsInfo.isGenericAdapterId(connectedSensor.getGenericSensorId())))	||
					(LabmatesHandler.areSensorsInRange(identifiedSensorId, connectedSensor.getGenericSensorId())))	{
					return connectedSensor;
				}
			} else {
				if (connectedSensor.getChannelNumber() == subChannel) {
					if ((CSensorsInfo.isUsingAdapter(identifiedSensorId)==true ) ||
						(CSensorsInfo.isGenericAdapterId(connectedSensor.getGenericSensorId())) ||
						(CSensorsInfo.isIseAdapterId(identifiedSensorId))) {
							// Overwrites the user sensor id on the shared list entry, not on a
							// copy.
							connectedSensor.setUserSensorId(identifiedSensorId);
							return connectedSensor;
					} else {
						if ((connectedSensor.getUserSensorId() == identifiedSensorId) ||
							(LabmatesHandler.areSensorsInRange(identifiedSensorId, connectedSensor.getUserSensorId())))	{
								return connectedSensor;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The first loop wants an internal sensor with the same id, or an exact channel and sub
	 * channel pair. The second loop falls back to the first entry on that channel.
	 */
	static ConnectedSensorParameters getConnectedSensorInfoBySubChannel(ArrayList<ConnectedSensorParameters> aConnectedSensorParametersList, EnumSensors aSensorID, int aDeviceVersion, int subChannel)
	{
		for(ConnectedSensorParameters connectedSensor : aConnectedSensorParametersList)
		{
			if (connectedSensor.isInternalSensor() &&
				(connectedSensor.getSensorInfo().getSensorID() == aSensorID))
			{
				return connectedSensor;
			} else {
				if ( (connectedSensor.getChannelNumber() == aDeviceVersion) && (connectedSensor.getSubChannelNumber() == subChannel) ){
					return connectedSensor;
				} 
			}
		}
		
		// no exact match: build the parameters from the sub channel of the sensor on this channel
		for(ConnectedSensorParameters connectedSensor : aConnectedSensorParametersList)
		{
			if (connectedSensor.getChannelNumber() == aDeviceVersion) {
				// Masking with 0xFF00 clears the low byte, so user id 0x1234 looks up the info for
				// 0x1200.
				SensorParameters sensorInfo = CSensorsInfo.getSensorInfo(connectedSensor.getUserSensorId().getVal() & 0xFF00);
				ArrayList<SensorSubChannelParameters> subChannels = sensorInfo.getSubChannels();
				
				// Throws IndexOutOfBoundsException when subChannel is not a valid index into that
				// sensor's sub channels.
				SensorSubChannelParameters subChannelParams = subChannels.get(subChannel);
				int addedSensorType = subChannelParams.getSensorId();
				
				// The built entry uses slope 1, intercept 0, no calibration and offset 0, and it
				// is not added to the list.
				return new ConnectedSensorParameters(aDeviceVersion, subChannel, addedSensorType, connectedSensor.getSensorType().getVal(), 1, 0, null, 0);						
			}
		}
		
		return null;
	}
		
	/**
	 * Returns the live list, so changes made by callers change this status.
	 */
	public ArrayList<ConnectedSensorParameters> getConnectedSensorList()
	{
		if (mConnectedSensorsList == null) {
			return null;
		}
		
		return mConnectedSensorsList;
	}

	boolean isBatteryCharging() {
		return m_BatteryStatus.isCharging();
	}
	
	EnumBatteryLevel getBatteryLevel()
	{
		return m_BatteryStatus.getBatteryLevel();
	}

	public int getM_TotalAmountOfSamples() {
		return m_TotalAmountOfSamples;
	}
	
	/**
	 * True only for more than one measurement.
	 */
	private boolean hasMeasurements(ConnectedSensorParameters aConnectedSensor) {
		return (aConnectedSensor.getSensorInfo().getMeasurementsCount() > 1);
	}

}
