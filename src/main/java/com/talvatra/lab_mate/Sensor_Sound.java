package com.talvatra.lab_mate;

import java.util.Arrays;

class Sensor_Sound extends Sensor_ComplexFamily{

	public Sensor_Sound(EnumSensors id, float eventTimeSeconds) {
		mSensorId = id;
		mReceivedFirstFrame = false;
		mWriteDataIndex = 0;
		if(eventTimeSeconds > 0.0f){
			// Buffer holds 0.125 s of samples, e.g. an event time of 0.001 s gives 125 entries; a
			// non-positive event time leaves it null and both calculations return zeros.
			mDataBuffer = new float[(int)(0.125f / eventTimeSeconds)];
		}	
	}

	private float mDataBuffer[] = null;
	private float mDcOffset = 0;

	private EnumSensors mSensorId;
	float mTotalSqureValues = 0;
	boolean mReceivedFirstFrame;
	int mWriteDataIndex;
	
	@Override
	public SensorValues getResults() {
		// TODO Deal with new sound results
		return null;
	}
	
	/**
	 * Until the buffer is full the raw readings are collected and 0 is returned; then the DC
	 * offset is their mean and each later call replaces the oldest squared value in a rolling sum.
	 */
	float CalcSoundSensor_dBSPL(float counterValue){
		if(mDataBuffer==null)
		{
			return 0.0f;
		}
		
		float reading = (counterValue/(float)1365.0);
		
		if( ! mReceivedFirstFrame )
		{
			mDcOffset += reading;
			mDataBuffer[mWriteDataIndex++] = reading;
			if( mWriteDataIndex == mDataBuffer.length ) // reached the end of the buffer
			{
				mReceivedFirstFrame = true;
				// NOTE: dc offset should be done before dB calcs since calibration levels are with DC offset...
				mDcOffset /= mDataBuffer.length;
				// normalize by the dc offset and set the total
				for( int i=0; i < mDataBuffer.length; i++)
				{
					// Each slot is overwritten with its squared deviation, so after this loop the
					// buffer holds squares rather than readings.
					mDataBuffer[i] -= mDcOffset;
					mDataBuffer[i] = mDataBuffer[i] * mDataBuffer[i];
					mTotalSqureValues += mDataBuffer[i];   
				}
			}
		}
		else
		{
			float dt = reading - mDcOffset;
			dt *= dt;
			int writeOffset = mWriteDataIndex % mDataBuffer.length;
			// Wrapping the index before use keeps it from growing without bound and overflowing.
			mWriteDataIndex = writeOffset; // to avoid overflow
			mTotalSqureValues -= mDataBuffer[writeOffset];
			mWriteDataIndex++;
			mDataBuffer[writeOffset] = dt;
			mTotalSqureValues += dt;
		}
		
		if( ! mReceivedFirstFrame )
		{
			return 0;
		}

		//equation is Value = 10*log10( MeanSquareValue / Reference_Squere_Value)
		//we dont normalzie to Reference_Squere_Value since this will always be constant
		//we already calibrate the levels
		if( mTotalSqureValues <= 0.0f )
		{
			return 0;
		}
		if( mSensorId == EnumSensors.EN_SOUND_65_110_DB || mSensorId == EnumSensors.SOUND_ADAPTOR_DT)
			return (float) (10 * Math.log10( mTotalSqureValues / mDataBuffer.length ) + 94 + 14);
		else
			return (float) ( 10 * Math.log10( mTotalSqureValues / mDataBuffer.length ) + 94 - 15);
	}

    /**
     * Writes results back into pDC_OffsetHistory in place; entries received before the buffer
     * fills are set to 0.
     */
    void CalcSoundSensor_dBSPL(int numberOfEntries, float[] pDC_OffsetHistory) {
//TODO: review use of pDC_OffsetHistory since we compute DC offset by accumalating
// sound values in the single value overload.
    	
    	if(mDataBuffer==null)
		{
			Arrays.fill(pDC_OffsetHistory, 0.0f);
			return;
		}
    	
		for( int i=0; i < numberOfEntries; i++ )
		{
			if( ! mReceivedFirstFrame )
			{
				// This overload squares the input directly and never subtracts a DC offset.
				mDataBuffer[mWriteDataIndex] = pDC_OffsetHistory[i] * pDC_OffsetHistory[i];
				mTotalSqureValues += mDataBuffer[mWriteDataIndex];
				mWriteDataIndex++;
				
				pDC_OffsetHistory[i] = 0;

				if( mWriteDataIndex < mDataBuffer.length )
				{
					continue;
				}
				mReceivedFirstFrame = true;
			}
			else
			{
				mWriteDataIndex = mWriteDataIndex % mDataBuffer.length;
				// need to avoid overflow else the % modulu will fail in next line
				mTotalSqureValues -= mDataBuffer[mWriteDataIndex];
				mDataBuffer[mWriteDataIndex] = pDC_OffsetHistory[i] * pDC_OffsetHistory[i];
				mTotalSqureValues += mDataBuffer[mWriteDataIndex];
				mWriteDataIndex++;
			}

			if( mTotalSqureValues <= 0.0f )
			{
				pDC_OffsetHistory[i] = 0;
			}
			else
			{
				// The RMS is taken relative to 32768, the full scale of a signed 16-bit sample,
				// then offset by 104.
				pDC_OffsetHistory[i] = (float) ( 20 * Math.log10( Math.abs(Math.sqrt(mTotalSqureValues / (float) mDataBuffer.length)) / 32768.0 ) + 104 );
			}
		}

	}

}
