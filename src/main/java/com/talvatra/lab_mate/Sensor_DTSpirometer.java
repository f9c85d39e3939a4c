/*
 * Converts raw spirometer readings into flow with a quadratic calibration and integrates that flow
 * into a running volume, which total_value carries across calls.
 */
package com.talvatra.lab_mate;

public class Sensor_DTSpirometer extends Sensor_Spirometer600{

    private static final double DEFAULT_VOLUME = 2.5;

    /**
     * Running volume carried between calls; it starts at DEFAULT_VOLUME and relaxes back to it.
     */
    double total_value = DEFAULT_VOLUME;

    @Override
    protected double raw_2_flow(double in_val) {
//        Calibration function:
//        flow[L/min] = ((a)x^2 + (b)*x + c)*60
//                a = 5e-7
//        b = 0.0027
//        c = -7.6268

        double out_val = (5e-7 * in_val * in_val + 0.0027*in_val -  7.6268)*60.0;

        return out_val;
    }

    @Override
    public double calcSpirometerViews(float mValue, int position, float period, int inputSensor, int unit)
    {
        double res;
        double out_val = raw_2_flow(mValue);
        switch (inputSensor)
        {
            case 0:             // spiro - FLOW
                // unit 1 divides the L/min calibration result by 60, giving a per-second flow.
                if (unit == 1)
                    res = out_val / 60.0;
                else
                    res = out_val;
                break;

            case 1:             // spiro - VOL
                double dVol = 0;

                // While the flow magnitude exceeds 10, each call subtracts out_val / (period *
                // 360); with out_val 60 and period 10, that is 60 / 3600 ≈ 0.0167 per call.
                dVol = out_val / (period * 180*2);
                if (Math.abs(out_val) > 10.0)
                    total_value -= dVol;
                else if (Math.abs(total_value - DEFAULT_VOLUME) > 0.01)
                {
                    if (total_value > DEFAULT_VOLUME)
                        total_value -= 0.01;
                    else
                        total_value += 0.01;
                }
                else
                    total_value = DEFAULT_VOLUME;

                res =  total_value;
                if (unit == 0)
                    res = res*1000;

                break;
            default:
                // other inputs return the raw value
                res = mValue;
        }
        return (res);
    }

    @Override
    public SensorValues getResults() {
        return null;
    }
}
