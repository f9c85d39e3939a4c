package com.talvatra.lab_mate;

import java.util.Arrays;

/**
 * Sensor_RotartyMotion
 * Calculates angle, distance, velocity and acceleration values of the
 * Rotary Motion sensor.
 *
 */
class Sensor_RotartyMotion extends Sensor_ComplexFamily {

    private static final int FULL_CYCLE_TOLLERANCE = 300;
    private static final int ROTARY_HISTORY_VELOCITY_SIZE = 40;
    private static final int ROTARY_HISTORY_ANGLE_SIZE = 10;
    private static final float MIN_VALUE = -9999999;
    private static final int MAX_VALUE = 4095;
    private double m_LastRotaryValue;
    private double m_secondLastRotaryValue;

    private double m_RotaryZero;
    private double m_RotaryLoops;
    private double[] m_RotaryAngleHistory;
    private double[] m_RotaryVelocityHistory;
    private int m_LastSampleIndex;
    private double m_lastRotaryAngle;
    private float mWheelRadius;

    public Sensor_RotartyMotion() {
        m_RotaryVelocityHistory = new double[ROTARY_HISTORY_VELOCITY_SIZE];
        m_RotaryAngleHistory = new double[ROTARY_HISTORY_ANGLE_SIZE];
        mWheelRadius = EnumRotaryMotionWheelRadius.eSmallWheel.getVal() / 1000f;
    }

    @Override
    public SensorValues getResults() {
        return null;
    }

    /**
     * Return - the Rotary Encoder value
     *
     * @param sensorID                  curent sensor that invoked this method.
     * @param rotaryMotionSubSensorType the type of the rotary sub sensor
     * @param incomingValue             an input rotary encoder value
     * @param sampleIndex               current loggind sample index.
     * @param timeInterval              current time interval.
     * @param graphBaseMode             the active graph mode
     * @param graphOptionalMode         the active sub graph mode:
     * @return float - the Rotary Value
     */
    public float calcRotaryMotion(int sensorID, EnumSensors rotaryMotionSubSensorType, float incomingValue, int sampleIndex, float timeInterval, int graphBaseMode, int graphOptionalMode) {

        // The Rotary Encoder on LabMate returns a 12 bit number (0 - 4095) that represents the
        // absolute position of the wheel.
        int i;
        double rotaryAngle;

        if (sampleIndex == 0) {
            m_LastRotaryValue = incomingValue;
            m_secondLastRotaryValue = m_LastRotaryValue;

            m_RotaryLoops = 0;
            // The zero offset uses the same angle mapping as below, so the first sample reads 0
            // degrees. 4096 counts times 0.0625 gives 256 degrees per loop.
            m_RotaryZero = 0.0625f * incomingValue - 128;

            m_LastSampleIndex = 0;
            m_lastRotaryAngle = 0;
            Arrays.fill(m_RotaryAngleHistory, 0);
        } else if (sampleIndex != m_LastSampleIndex) {

            m_LastSampleIndex = sampleIndex;

            // A jump across the 0/4095 boundary within the tolerance is treated as a wrap. The
            // loop count is adjusted, and both history values are set to the new reading.
            if (m_secondLastRotaryValue > MAX_VALUE - FULL_CYCLE_TOLLERANCE && incomingValue < FULL_CYCLE_TOLLERANCE) {
                // we have passed 0 degree, rotary value rolled over
                m_RotaryLoops++;
                m_secondLastRotaryValue = incomingValue;
                m_LastRotaryValue = m_secondLastRotaryValue;
            } else if (m_secondLastRotaryValue < FULL_CYCLE_TOLLERANCE && incomingValue > MAX_VALUE - FULL_CYCLE_TOLLERANCE) {
                // we have passed 0 degree in the reverse direction, rotary rolled under
                m_RotaryLoops--;
                m_secondLastRotaryValue = incomingValue;
                m_LastRotaryValue = m_secondLastRotaryValue;
            } else {
                // The angle uses the reading one step behind the newest, which adds one sample of
                // delay.
                m_secondLastRotaryValue = m_LastRotaryValue;
                m_LastRotaryValue = incomingValue;
            }

            // Example: with 1 loop, a reading of 2048 and a zero offset of 0, the angle is 256 +
            // 128 - 128 = 384.
            rotaryAngle = m_RotaryLoops * 256 + m_secondLastRotaryValue * 0.0625 - 128 - m_RotaryZero;

            //update history of abs angle
            for (i = 0; i < ROTARY_HISTORY_ANGLE_SIZE - 1; ++i) {
                m_RotaryAngleHistory[i] = m_RotaryAngleHistory[i + 1];
            }
            m_RotaryAngleHistory[ROTARY_HISTORY_ANGLE_SIZE - 1] = rotaryAngle;

            //Approximate angular velocity from the angle history
            double approxVelocity[] = new double[ROTARY_HISTORY_ANGLE_SIZE];
            // calculate diff with x[i+1] - x[i] according to the formula
            for (i = 0; i < ROTARY_HISTORY_ANGLE_SIZE - 1; ++i) {
                approxVelocity[i] = (m_RotaryAngleHistory[i + 1] - m_RotaryAngleHistory[i]) / timeInterval;
            }

            //check for non singular data
            double leftMean = (approxVelocity[0] + approxVelocity[1] + approxVelocity[2]) / 3;
            double rightMean = (approxVelocity[ROTARY_HISTORY_ANGLE_SIZE - 1] + approxVelocity[ROTARY_HISTORY_ANGLE_SIZE - 2] + approxVelocity[ROTARY_HISTORY_ANGLE_SIZE - 3]) / 3;
            boolean singularity = false;
            // An interior velocity far from both end means, by more than 50, marks a spike. The
            // whole window is then replaced by a straight line from first to last.
            for (i = 3; i < ROTARY_HISTORY_ANGLE_SIZE - 4; ++i) {
                if ((Math.abs(approxVelocity[i] - leftMean) > (50)) && (Math.abs(approxVelocity[i] - rightMean) > (50))) {
                    singularity = true;
                    break;
                }
            }

            if (singularity) {
                //replace data using a line estimate
                double diffPerSample = (m_RotaryAngleHistory[ROTARY_HISTORY_ANGLE_SIZE - 1] - m_RotaryAngleHistory[0]) / (ROTARY_HISTORY_ANGLE_SIZE - 1);
                for (i = 0; i < ROTARY_HISTORY_ANGLE_SIZE - 1; ++i) {
                    m_RotaryAngleHistory[i + 1] = m_RotaryAngleHistory[i] + diffPerSample;
                }
            }

            // also approximate rotary velocity (for graphing)
            double tempVelocity = (m_RotaryAngleHistory[0] - m_lastRotaryAngle) / timeInterval * Math.PI / 180.0;

            //update history
            for (i = 0; i < ROTARY_HISTORY_VELOCITY_SIZE - 1; ++i) {
                m_RotaryVelocityHistory[i] = m_RotaryVelocityHistory[i + 1];
            }
            m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] = tempVelocity;

            //Approximate angular acceleration from the velocity history
            double approxAngularAccel[] = new double[ROTARY_HISTORY_VELOCITY_SIZE];

            for (i = 0; i < ROTARY_HISTORY_VELOCITY_SIZE - 1; ++i) {
                approxAngularAccel[i] = (m_RotaryVelocityHistory[i + 1] - m_RotaryVelocityHistory[i]) / timeInterval;
            }

            leftMean = (approxAngularAccel[0] + approxAngularAccel[1] + approxAngularAccel[2]) / 3;
            rightMean = (approxAngularAccel[ROTARY_HISTORY_VELOCITY_SIZE - 1] + approxAngularAccel[ROTARY_HISTORY_VELOCITY_SIZE - 2] + approxAngularAccel[ROTARY_HISTORY_VELOCITY_SIZE - 3]) / 3;
            singularity = false;
            // Same spike test on acceleration, with a limit of 15.
            for (i = 3; i < ROTARY_HISTORY_VELOCITY_SIZE - 3; ++i) {
                if ((Math.abs(approxAngularAccel[i] - leftMean) > (15)) && (Math.abs(approxAngularAccel[i] - rightMean) > (15))) {
                    singularity = true;
                    break;
                }
            }

            if (singularity) {
                //replace data using a line estimate
                double diffPerSample = (m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - m_RotaryVelocityHistory[0]) / (ROTARY_HISTORY_VELOCITY_SIZE - 1);
                for (i = 0; i < ROTARY_HISTORY_VELOCITY_SIZE - 1; ++i) {
                    m_RotaryVelocityHistory[i + 1] = m_RotaryVelocityHistory[i] + diffPerSample;
                }
            }

            m_lastRotaryAngle = m_RotaryAngleHistory[0];
        }

        // Getting user settings for Rotary Motion - for getting the size of the wheel
                CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(sensorID,
                        rotaryMotionSubSensorType, 0 /*channel*/, 0 /*mirror*/);

        if (calibrationData != null) {
            // The calibration point is taken as the radius in millimetres and converted to metres.
            mWheelRadius = calibrationData.getUserCalibrationPointA() / 1000f;
        } else {
            mWheelRadius = EnumRotaryMotionWheelRadius.eSmallWheel.getVal() / 1000f;
        }
        // Using the input Value to calculate different graph related values
        switch (graphBaseMode) {
            case 0: {
                switch (graphOptionalMode) {
                    case 0:
                        // The angle is folded to 0..360 through the absolute value, so negative
                        // angles show as positive.
                        return (float) Math.abs(m_RotaryAngleHistory[0] % 360);
                    case 1:
                        return (float) Math.abs(m_RotaryAngleHistory[0] % 360 * Math.PI / 180);
                    default:
                        break;
                }
                // other sub modes continue with the distance calculation
            }
            // Falls through from case 0 on other sub modes, so distance is returned instead.
            case 1: {
                if (graphOptionalMode == 0) {
                    return (float) (mWheelRadius * 2 * Math.PI * Math.abs(m_RotaryAngleHistory[0]) / 360);
                } else if (graphOptionalMode == 1) {
                    return (float) (mWheelRadius * 2 * Math.PI * Math.abs(m_RotaryAngleHistory[0]) / 360) * 100;
                } else if (graphOptionalMode == 2) {
                    return (float) (mWheelRadius * 2 * Math.PI * Math.abs(m_RotaryAngleHistory[0]) / 360) * 1000;
                }
                // other sub modes continue with the angular velocity
            }
            case 2: {
                // Until the velocity history has filled, derived values return 0 or MIN_VALUE
                // instead of partial results.
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return 0;
                } else {
                    return (float) m_RotaryVelocityHistory[0];
                }
            }
            case 3: {
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return MIN_VALUE;
                } else {
                    // Acceleration is the mean slope across the whole velocity history.
                    return (float) ((m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - m_RotaryVelocityHistory[0]) / ((ROTARY_HISTORY_VELOCITY_SIZE - 1) * timeInterval));
                }
            }
            case 4: {
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return MIN_VALUE;
                } else {
                    return (float) (m_RotaryVelocityHistory[0] * mWheelRadius);
                }
            }
            case 5: {
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) {
                    return MIN_VALUE;
                } else {
                    if (graphOptionalMode == 0) {
                        // Sub mode 0 returns linear acceleration in g, divided by 9.81.
                        return (float) ((m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - m_RotaryVelocityHistory[0]) / ((ROTARY_HISTORY_VELOCITY_SIZE - 1) * timeInterval) * mWheelRadius) / 9.81f;
                    } else {
                        return (float) ((m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - m_RotaryVelocityHistory[0]) / ((ROTARY_HISTORY_VELOCITY_SIZE - 1) * timeInterval) * mWheelRadius);
                    }
                }
            }
            case 6: {
                return (float) (incomingValue / 4096.0f * 3.0);
            }
            default:
                return 0;
        }
    }
}
