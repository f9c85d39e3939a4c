/*
 * Sampling rate units, each tied to a logger code from 0 to 2, with lookups by that code or by the
 * constant's name.
 */
package com.talvatra.lab_mate;

public enum EnumSamplingRateUnit  
{
	samplesPerSecond(0),
	samplesPerMinute(1),    
	samplesPerHour(2); 
	
	private final int m_loggerRateVal;
	
	private EnumSamplingRateUnit(int loggerRateVal)
    {
		m_loggerRateVal = loggerRateVal;
    }
	
	int getVal()
	{
		return m_loggerRateVal;
	}
	
	/**
	 * Codes outside 0 to 2, such as 5, fall back to samplesPerSecond.
	 */
	public static EnumSamplingRateUnit toEnum(int loggerRateVal) 
	{
		switch (loggerRateVal)
		{
		case 0:
			return samplesPerSecond;
		case 1:
			return samplesPerMinute;
		case 2:
			return samplesPerHour;
		}
		return samplesPerSecond;
	} 
	
	/**
	 * Only exact names match; any other string gives samplesPerSecond, and null throws at the
	 * first compareTo.
	 */
	public static EnumSamplingRateUnit value(String rateUnitAsString) 
	{
		if(rateUnitAsString.compareTo("samplesPerSecond")==0)
		{
			return samplesPerSecond;
		}
		else if(rateUnitAsString.compareTo("samplesPerMinute")==0)
		{
			return samplesPerMinute;
		}
		else if(rateUnitAsString.compareTo("samplesPerHour")==0)
		{
			return samplesPerHour;
		}
		// default value
		return samplesPerSecond;
	} 

}
