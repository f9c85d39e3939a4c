/*
 * Pairs a scale label's text with its placement angle.
 */
package fourier.milab.ui.weather.widget.guage;

public class WeatherStationGuageScaleValue {
    String mValue;
    float mAngle;
}
