/*
 * Turns a stream of distance samples into distance, velocity or acceleration in several units.
 * Each call passes the sample's position. The first call for a new position shifts the current
 * distance and velocity into the previous slots, and later calls for the same position only
 * rescale the stored values. inputSensor picks the quantity and unit picks the scaling, while
 * position 0 always yields zero for every velocity and acceleration output.
 */
package com.talvatra.lab_mate;

class Sensor_Distance extends Sensor_ComplexFamily {

    private float m_currDist = 0;
    private float m_prevDist = 0;
    private float m_currVelocity = 0;
    private float m_prevVelocity = 0;
    /**
     * Position of the last sample taken in; starting at -1 makes any non-negative first position
     * count as new.
     */
    private float m_lastIndex = -1;

    public Sensor_Distance() {
    }

    //region public float calcDistanceViews(float mValue, int position, float period, int inputSensor, int unit)
    public float  calcDistanceViews(float mValue, int position, float period, int inputSensor, int unit)
    {
        float res;
        float dif;
        if (m_lastIndex != position)// if sample has arrived
        {
            m_prevDist = m_currDist;
            m_currDist = mValue;
            m_lastIndex = position;
            dif = m_currDist - m_prevDist;
            dif = Math.abs(dif);
            // The velocity history advances only for non-zero positions, so at position 0 the
            // stored velocities keep their earlier values.
            if (position != 0)
            {
                m_prevVelocity = m_currVelocity;
                // period is multiplied in, acting as samples per second: going from 0.50 m to 0.52
                // m at period 20 gives 0.4 m/s.
                m_currVelocity = (m_currDist - m_prevDist) * period;
            }
        }
        switch (inputSensor)
        {
            case 0:             // distance - DISTANCE (m)
                switch (unit)
                {
                    case 0:         // distance - DISTANCE (m)
                        res = m_currDist;
                        break;
                    case 1:         // distance - DISTANCE (cm)
                        res = m_currDist * 100;
                        break;
                    case 2:         // distance - DISTANCE (mm)
                        res = m_currDist * 1000;
                        break;
                    // Unknown distance units fall back to metres.
                    default:
                        res = m_currDist;
                        break;
                }
                break;
            case 1:             // distance - VELOCITY (m/s)
                switch (unit)
                {
                    case 0:
                        if (position == 0)
                        {
                            res = 0;
                        }
                        else
                        {
                            res = (m_currDist - m_prevDist) * period;//velocity (m/s)
                        }
                        break;
                    case 1:
                        if (position == 0)
                        {
                            res = 0;
                        }
                        else
                        {
                            // Same velocity scaled by 3.6, so the 0.4 m/s example gives 1.44 km/h.
                            res = (m_currDist - m_prevDist) * period * 3.6f;//velocity (km/h)
                        }
                        break;
                    case 2:
                        if (position == 0)
                        {
                            res = 0;
                        }
                        else
                        {
                            res = (m_currDist - m_prevDist) * period * 2.2369363f;//velocity (miles/h)
                        }
                        break;
                    case 3:
                        if (position == 0)
                        {
                            res = 0;
                        }
                        else
                        {
                            res = (m_currDist - m_prevDist) * period * 1.9438462f;//velocity (nautical mile/h)
                        }
                        break;
                    default:
                        // other units are reported as acceleration (g)
                        if (position == 0)
                        {
                            res = 0;
                        }
                        else
                        {
                            // The velocity history moves forward only when a new position
                            // arrives, so repeated calls per sample give the same
                            // acceleration result.
                            res = (m_currVelocity -  m_prevVelocity) / 9.81f;
                        }
                        break;
                }
                break;
            case 2:             // distance - ACCELERATION (m/s^2)
                switch (unit)
                {
                    case 0:
                        if (position == 0)
                        {
                            res = 0;
                        }
                        else
                        {
                            // Change in velocity between the last two new samples.
                            res = m_currVelocity -  m_prevVelocity;
                        }
                        break;
                    case 1:
                    default:
                        if (position == 0)
                        {
                            res = 0;
                        }
                        else
                        {
                            // Division by 9.81 expresses the change in g.
                            res = (m_currVelocity -  m_prevVelocity) / 9.81f;
                        }
                        break;
                }
                break;
            default:
                // Unknown quantities return 0.
                res = 0;
                break;
        }
        return (res);
    }
    //endregion

    @Override
    public SensorValues getResults() {
        return null;
    }
}
