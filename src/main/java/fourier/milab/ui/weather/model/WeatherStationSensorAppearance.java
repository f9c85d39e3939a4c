/*
 * Bundles a start value, an end value and a division count, fixed at construction and readable
 * only within this package.
 */
package fourier.milab.ui.weather.model;

public class WeatherStationSensorAppearance {
    final float mStartVal;
    final float mEndVal;
    final int mDivisions;

    public WeatherStationSensorAppearance(float startVal, float endVal, int divisions)
    {
        this.mStartVal = startVal;
        this.mEndVal = endVal;
        this.mDivisions = divisions;
    }
}
