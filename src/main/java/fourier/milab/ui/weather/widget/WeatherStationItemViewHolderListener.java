package fourier.milab.ui.weather.widget;

/** WeatherStationItemViewHolder listener
 * 
 *  Provides means of communication with view holder
 */
public interface WeatherStationItemViewHolderListener
{
    /**
     * Called after the close button has already hidden the sensor in the shared weather station
     * model.
     */
    void weatherStationGuageDidClosed();
}
