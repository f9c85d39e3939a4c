package com.talvatra.lab_mate;

public class Sensor_Spirometer600 extends Sensor_ComplexFamily{

	double total_value = 0;
	
	public double calcSpirometerViews(float counterValue, int smoothParam, float smoothArr, int viewMode, int unit){
		double value;
    	// 2048 is the zero-flow count; readings below it give negative values.
    	double raw_value = counterValue - 2048;// zero line

    	if (isFirstPoint)
        {
        	//set for 2.5 liter defualt bag volume
        	total_value = DEFAULT_VOLUME;
        	isFirstPoint=false;
        }

    	// Values within 1 of zero stay linear, which also avoids dividing by a near-zero raw_value
    	// in the branches below.
    	if(Math.abs(raw_value) < 1){
    		value = 3.0 * raw_value;
    	}
    	else if (raw_value < 0) {
    		value = (3.0 * raw_value) - (15.0 + (15.0/raw_value));
	    }
	    else {
	    	value = (3.0 * raw_value) + (15.0 - (15.0/raw_value));
	    }
    	double raw_slope = 0;
	    if(viewMode == 1){
	    	// In volume mode each sample subtracts flow divided by smoothArr times 120; smoothArr
	    	// of zero would divide by zero.
	    	raw_slope = (value / (smoothArr * 60.0f * 2.0f));
	    	
	    	if (Math.abs(value) > 10)
	    	{
	    		
	    		total_value -= raw_slope; 
	    	}
	    	else 
	    	{
	    		// With little flow the volume drifts back toward 2.5 in steps of 0.01, snapping to
	    		// it once within 0.01.
	    		if (Math.abs(total_value-DEFAULT_VOLUME)> 0.01)
	    		{
	    	
	    			if (total_value > DEFAULT_VOLUME)
	    			{
	    				total_value -=0.01; 
	    				
	    			}
	    			else
	    				total_value +=0.01;
	    			
	    		}
	    		else total_value = DEFAULT_VOLUME; 
	    	}
	    	value =total_value; 
	    	//at the end of the process we will return to 2.5 the defualt bag sizze 
	    }// end mode 1
	    //at mode 2 - consider we just want the raw, namely no process
	    //TODO IMPORTANT: understand question of linear fit for Flow
	   	
	    
	    if (unit == 1 && viewMode == 0)
    	{	
    		value = value/60.0;
    	}
    	else if (unit == 0 && viewMode == 1) // mL
    	{
    		value = total_value*1000; // mL
    	}
	    
		return value;
	}
	
	
	

	//mode 0 - flow
	//mode 1 - volume
	private static final double DEFAULT_VOLUME = 2.5;

	// TODO: convert to two function: convert2Volume & convert2Flow
	
	protected  double raw_2_flow(double raw){
		double slope;
		double offset;

        if (raw < 1392) {
			slope = 0.102;
			offset = 342.85;
		} 
		else if (raw >= 1392 && raw < 2705) {
			slope = 0.303;
			offset = 621.000;
		} 
		else // 2705 and up
		{
			slope = 0.102;
			offset = 75.102;
		}
		 
		return raw*slope-offset;
	};



	@Override
	public SensorValues getResults() {
		return null;
	}
	boolean isFirstPoint = true;
}
