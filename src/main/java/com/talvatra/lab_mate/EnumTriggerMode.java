/*
 * Pairs each logger trigger mode with its integer code and converts codes back to modes. getVal
 * and ValueToEnum are package-private, so only classes in this package use the mapping.
 */
package com.talvatra.lab_mate;

public enum EnumTriggerMode {
	noTrigger( 0 ),
	triggerRising( 1 ),
	triggerFalling( 2 ),
	triggerWeatherStation( 10 );
	
	private final int m_loggerTriggerModeVal;
	
	private EnumTriggerMode( final int loggerTriggerModeVal ) {
		m_loggerTriggerModeVal = loggerTriggerModeVal;
	}

	int getVal() {

		return m_loggerTriggerModeVal;
	}
	
	static EnumTriggerMode ValueToEnum (int val)
	{
		EnumTriggerMode ret = noTrigger;
		
		switch (val) {
		case 0:
			ret = noTrigger;
			break;
			
		case 1:
			ret = triggerRising;
			break;
			
		case 2:
			ret = triggerFalling;
			break;
			
		case 10:
			ret = triggerWeatherStation;
			break;

		// Any code other than 0, 1, 2 or 10 (for example 3) falls back to noTrigger, the same
		// result as code 0.
		default:
			ret = noTrigger;
			break;
		}
		
		return ret;
	}

}
