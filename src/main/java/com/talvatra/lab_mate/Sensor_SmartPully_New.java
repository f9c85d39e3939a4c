package com.talvatra.lab_mate;

class Sensor_SmartPully_New extends Sensor_ComplexFamily {

	double CIR;
	//distance per tick
	double DeltaD;
	final int N = 10;
	double VMIN = 10;
	final double R = EnumSmartPulleyWheelRadius.eBigWheel.getVal();//wheel radius
	double MAXZEROS;

	double Velocity =0.0;
	double Distance =0.0;
	double Acceleration =0.0;
	double lastV =0;
	int factor=0;
	double cdat=0.0;
	int ZEROCOUNTER; //number of ticks where 0 was provided
	Sensor_SmartPully_New(){
		CIR = R*2.0*Math.PI;
		MAXZEROS = 0;
		Velocity = Distance = Acceleration = 0.0;
		ZEROCOUNTER = 0;
		lastV = 0.0;
		factor=0;
		cdat = 0.0;
	}
	
	/**
	 * Keeps velocity, distance and acceleration across calls; each call takes one encoded counter
	 * sample and returns the quantity chosen by counterParam.
	 */
	public float calcVal_SmartPully(int LogingMode, int counterValue, int counterParam, int unitCode){
	    double newCounterFactor;
	    double ret_val;
	    // The low 14 bits carry the tick count and the bits above them carry the time-scale
	    // selector, so counts run 0 to 16383.
	    int counterValue_withoutFactor = (counterValue & 0x3FFF); // factor: 0 - * 1e-6
	    factor = counterValue>>14;
	    DeltaD = CIR / N;

	    // Convert tick count to physical distance (mm)
	    cdat = DeltaD * counterValue_withoutFactor;

	    //update max amount of non events for timeout logic
	    MAXZEROS = LogingMode*CIR / (VMIN*N);  //how many samples back we are going to look in minimal speed

	    // Determine time scaling factor from the encoded factor bits
	    switch(factor){
	        case 3:  newCounterFactor = 0.001;   break;
	        case 2:  newCounterFactor = 0.0001;  break;
	        case 1:  newCounterFactor = 0.00001;  break;
	        case 0:  newCounterFactor = 0.000001; break;
	        // Only selectors 0 to 3 fit in the bits above the count for non-negative input; any
	        // other value zeroes the period so no motion update happens.
	        default: newCounterFactor = 0.0;      break; //should NEVER reach here
	    }

	    if(cdat!=0) //if there is tick !=0
	    {
	        ZEROCOUNTER = 0; //now looking for periods between nonZero
	        //ok we got tick, we want to look at period

	        double avg_sample_period = newCounterFactor * counterValue_withoutFactor;

	        // Periods of 0.005 or less are skipped so a tiny divisor cannot produce a huge
	        // velocity or acceleration.
	        if(avg_sample_period > 0.005){
	            //<NO SINGULARITY IN COMPUTATION>
	            Velocity = (2 * Math.PI * R)/(N*avg_sample_period);
	            Distance += DeltaD * 1.075;
	            double A;
	            A = Velocity - lastV;
	            Acceleration = (A / avg_sample_period);
	            //</NO SINGULARITY IN COMPUTATION>
	            if(counterParam==2)      lastV = Velocity; //difference in  velocity
	                //TODO: understand difference in acceleration meaning for this acceleration model
	        }
	    }
	    else //no tick
	    {
	        ZEROCOUNTER++;
	        // Velocity, acceleration and lastV go to zero only after more than MAXZEROS zero
	        // samples in a row; Distance is kept.
	        if(ZEROCOUNTER> MAXZEROS)
	        {
	            //Finish - cruising with nill speed
	            Velocity = Acceleration = lastV = 0;
	        }
	    }

	    // return the requested quantity
	    switch (counterParam) {
	        case 0:  ret_val = getVelocityForUnit(Velocity, unitCode); break;
	        case 1:  ret_val = getDistanceForUnit(Distance, unitCode); break;
	        case 2: 	ret_val =  getAccelerationForUnit(Acceleration, unitCode); break;
	        // Unknown counterParam returns 0 without touching the stored state.
	        default:    ret_val = 0.f; break; //should NEVER reach here
	    }
	    return (float)ret_val;
	}

	private float getVelocityForUnit(double distance_mm, int unitCode){
		// Scales the stored value by 0.001 regardless of unitCode.
		return (float)(distance_mm * 0.001f);
	}

	private float getDistanceForUnit(double distance_mm, int unitCode){
		float ret_val = (float)distance_mm;
		switch (unitCode){
			// unitCode 0 scales by 0.001, 1 by 0.1; any other code returns the stored value
			// unchanged.
			case 0:  ret_val *= 0.001;  break;
			case 1:  ret_val *= 0.1;  break;
		}
		return ret_val;
	}

	private float getAccelerationForUnit(double distance_mm, int unitCode){
		float ret_val = (float)(distance_mm * 0.001f);
		// unitCode 0 divides by standard gravity, 9.80665, giving the result in g.
		if (unitCode == 0)     ret_val /= 9.80665f;
		return ret_val;
	}

	@Override
	public SensorValues getResults() {
		// TODO Deal with new distance/velocity/acceleration
		return null;
	}

}
