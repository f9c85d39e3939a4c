/*
 * Status codes for checking run parameters: ok or seven other states.
 */
package com.talvatra.lab_mate;

public enum EnumRunParamsState  
{
	ok,
	unknownSensorId,
	invalidSensorId,
	invalidChannel,
	invalidMeasurementIndex,
	noDeviceStatusAvailable,
	invalidTriggerIdOrChannel,
	sentSetRange;
	
}
