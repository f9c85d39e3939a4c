package com.talvatra.lab_mate;

class Sensor_TRMS extends Sensor_ComplexFamily{

	//TODO: find best way to gen this data set
	int lastDataIndex = 0;

	int dc_offset = 0;
	boolean gotFirstFrame = false;
	float data[] = new float[12500];
	float vrms = 0.0f;
	int indexInData;
	
	@Override
	public SensorValues getResults() {
		// TODO Deal with new trms results
		return null;
	}
	
	
	
	public float calcVal_VoltageTRMS(float sensorReading, int dataValidFlag, float samplingRate){
		float sample = sensorReading;
		

		// Window length is 0.3 s of samples, e.g. 1000 Hz gives 300; it is at least 1 and at most
		// 12500, the data array size.
		int regionSize = (int)(0.3f/(1.0f/samplingRate));
		if( regionSize < 1 )
		{
			regionSize = 1;
		}
		else if( regionSize > data.length )
		{
			regionSize = data.length;
		}

		//if data is not valid, reset most of the data to zero for next time
		if( dataValidFlag == 0 )
		{
			lastDataIndex = 0;
			gotFirstFrame = false;
		}

		if( lastDataIndex < regionSize ) 
		{
			//we don't have no enough data, collecting only;
			data[lastDataIndex] = sample;
			lastDataIndex ++;
			return 0.0f;
		}
		else
		{
			if( lastDataIndex == regionSize && ! gotFirstFrame )
			{
				gotFirstFrame = true;
				//reset dc
				dc_offset = 0;
				for( int i=0; i < lastDataIndex; i++ )
				{
					dc_offset += data[i];
				}
				// dc_offset is an int, so the mean is truncated and is never applied to the RMS.
				dc_offset/= lastDataIndex;

				vrms = 0.0f;
				for(int i=0; i < lastDataIndex; i++)	
					vrms += data[i] * data[i];

				indexInData = 0;

				return 0.0f;
			}
			else {
				
				// data works as a ring buffer; the outgoing sample is read before it is
				// overwritten so its square can be removed from the running sum.
				float dataOut = data[indexInData];
				data[indexInData] = sample;
				indexInData ++;
				if( indexInData >= regionSize )
				{
					indexInData = 0;
				}

				// add the newest sample and remove the oldest one from the running sum of squares
				vrms = vrms + sample * sample - dataOut * dataOut; 

				// clamp a negative running sum to zero
				if( vrms < 0.0f )
				{
					vrms = 0.0f;
				}
			
				
				// lastDataIndex equals regionSize here, so this is the mean over the window.
				return (float)Math.sqrt(vrms/lastDataIndex);
			}
		}
	}

}
