/*
 * Sensor kinds with integer codes from -1 to 5; toEnum maps a code back to its constant.
 */
package com.talvatra.lab_mate;

public enum EnumSensorType 
{
	unknown (-1),
	analog (0),
	frequency (1),
	counter (2),
	distance (3),
	serial (4),
	internal (5);
	
	private final int m_sensorType;
	
	private EnumSensorType(int sensorType)
    {
		m_sensorType = sensorType;
    }
	
	int getVal()
	{
		return m_sensorType;
	}
	
	/**
	 * Codes outside -1 to 5, such as 9, also give unknown, the same result as -1.
	 */
	public static EnumSensorType toEnum(int sensorType) 
	{
		switch (sensorType) 
		{
		case 0:
			return analog;
		case 1:
			return frequency;
		case 2:
			return counter;
		case 3:
			return distance;
		case 4:
			return serial;
		case 5:
			return internal;
		case -1:
			return unknown;
		}
		return unknown;
	}
}
