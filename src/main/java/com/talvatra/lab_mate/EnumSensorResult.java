package com.talvatra.lab_mate;

public enum EnumSensorResult 
{  
	// general - can't execute test
	notEnoughSamples,    
	checkSize,
	
	//peak test
	notEnoughPeaks,
	valueIsNotReachedTheMinRequirment,
	ok

}
