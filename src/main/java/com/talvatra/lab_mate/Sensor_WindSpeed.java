package com.talvatra.lab_mate;

/** Accumulates wind speed samples over one second and returns their average in the requested unit.
 */
class Sensor_WindSpeed extends Sensor_ComplexFamily
{
	private final static float COEFFICIENT = 1.0058f;
	private int m_HeadIndex; // Designates the next data entry to be replaced
	private int m_LastSampleIndex; // Indicates the last sample index used to update the internal buffer
	private boolean m_FullCycleCompleted; // Have we completed at least a full cycle of the memory buffer?
	private float m_AccumulatedData[]; // A memory buffer used to accumulate data
	private float m_TotalSpeedMetersPerSecond; // Holds the total value of the MPS at the moment
	private final float m_km_h_Ratio;
	private final float m_miles_h_Ratio;
	private final float m_knots_h_Ratio;

	//the idea is to get it from sampling rate in constructor
	//so the goal is to assume windspeed will be be sampled every second
	private int m_AmountOfSamplesEachSecond;
	Sensor_WindSpeed( float samplingRate ){
		m_HeadIndex = -1;
		m_LastSampleIndex = -1;
		m_FullCycleCompleted = false;
		m_AccumulatedData = null;
		m_TotalSpeedMetersPerSecond = 0.0f;
		m_km_h_Ratio = 5.0037785f;
		m_miles_h_Ratio = 3.1092024f;
		m_knots_h_Ratio = 2.7018178f;
		// One buffer slot per sample in a second, at least 2.
		m_AmountOfSamplesEachSecond = (int)samplingRate;
		if (m_AmountOfSamplesEachSecond < 2 )
		{
			m_AmountOfSamplesEachSecond = 2;
		}
		m_AccumulatedData = new float[m_AmountOfSamplesEachSecond];
	}

	float calcWindSpeed(float counterValue, int sampleIndex, int unit)
	{
// we assume that windspeed and modes don't change during experiment.
// (otherwise the memory buffer should be reallocated and zeroed out)
		float val = COEFFICIENT * counterValue;
		// Multiplying by samples per second turns a per-sample count into a per-second value
		// before averaging.
		val *= m_AmountOfSamplesEachSecond;

		if ( m_AccumulatedData != null )
		{
			// Repeated or older sample indexes do not change the buffer; they return the current
			// average.
			if ( sampleIndex > m_LastSampleIndex )
			{
				m_LastSampleIndex = sampleIndex;
				// Need to cycle the memory buffer as needed, and update the time average as well
				m_HeadIndex = sampleIndex % m_AmountOfSamplesEachSecond;

				// The first wrap of the index back to slot 0 after index 0 marks a full second of
				// data.
				if ( !m_FullCycleCompleted && sampleIndex > 0 && m_HeadIndex == 0 )
				{
					m_FullCycleCompleted = true;
				}

				// Before the buffer has wrapped, slots still hold zero, so nothing is subtracted.
				if ( m_FullCycleCompleted )
				{
					m_TotalSpeedMetersPerSecond -= m_AccumulatedData[m_HeadIndex];
				}

				m_AccumulatedData[m_HeadIndex] = val;
				m_TotalSpeedMetersPerSecond += val;

				if (m_FullCycleCompleted) val = m_TotalSpeedMetersPerSecond / m_AmountOfSamplesEachSecond;
			} 
			else
			{
				val = m_TotalSpeedMetersPerSecond / m_AmountOfSamplesEachSecond;
			}
		}
		
		
		// Returns 0 until a full second is collected, and also for any unit outside 0 to 3.
		if (m_FullCycleCompleted || m_AccumulatedData == null ) {
		
			switch ( unit )
			{
			case 0:
				return val;
			case 1:
				return val * m_km_h_Ratio;
			case 2:
				return val * m_miles_h_Ratio;
			case 3:
				return val * m_knots_h_Ratio;
			}
			}
		return 0;
	}

	@Override
	public SensorValues getResults() {
		// TODO Deal with new wind speed results
		return null;
	
	}
}
