/*
 * Holds one immutable calibration record. It stores two user calibration points, the two measured
 * points paired with them, two real values, the measurement and view index the record applies to,
 * and a time value. Every field is final and is set only by the package-private constructor. Each
 * getter returns one field unchanged.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;

public class CalibrationData implements Serializable
{
    private final float m_calibrationFirstPoint;
    private final float m_calibrationSecondPoint;
    private final float m_measurmentFirstPoint;
    private final float m_measurementSecondPoint;
	private final float m_realValue1;
	private final float m_realValue2;
    private final int mViewIndex;
    private final int mMeasurementIndex;
    private final long m_calibrationTime;


    /**
     * Returns m_calibrationFirstPoint, so getter letters A/B map to the first and second stored
     * points.
     */
    public float getUserCalibrationPointA()
	{
		return m_calibrationFirstPoint;
	}

	public float getUserCalibrationPointB()
	{
		return m_calibrationSecondPoint;
	}

	public float getMeasurementPointA()
	{
		return m_measurmentFirstPoint;
	}

	public float getMeasurementPointB()
	{
		return m_measurementSecondPoint;
	}

	public float getRealValue1()
	{
		return m_realValue1;
	}

	public float getRealValue2()
	{
		return m_realValue2;
	}

	public long getCalibratoinTime()
	{
		return m_calibrationTime;
	}

	public int getCalibratoinViewIndex()
	{
		return mViewIndex;
	}

    public int getCalibratoinMeasurementIndex()
    {
        return mMeasurementIndex;
    }

	/**
	 * The constructor takes measurementIndex before viewIndex, which is the reverse of the field
	 * order. Callers must keep that order, because swapping two int arguments still compiles.
	 */
	CalibrationData(float calibrationFirstPoint, float calibrationSecondPoint, float measurmentFirstPoint,
			float measurementSecondPoint, float realValue1, float realValue2, int measurementIndex, int viewIndex,
			long calibrationTime)
	{
		super();
		this.m_calibrationFirstPoint = calibrationFirstPoint;
		this.m_calibrationSecondPoint = calibrationSecondPoint;
		this.m_measurmentFirstPoint = measurmentFirstPoint;
		this.m_measurementSecondPoint = measurementSecondPoint;
		this.m_realValue1 = realValue1;
		this.m_realValue2 = realValue2;
		this.mViewIndex = viewIndex;
        this.mMeasurementIndex = measurementIndex;
		this.m_calibrationTime = calibrationTime;
	}
}
