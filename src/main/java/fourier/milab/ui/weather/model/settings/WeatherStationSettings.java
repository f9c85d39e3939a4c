/*
 * Keeps one process-wide settings object, created lazily on the first sharedInstance call; every
 * caller reads and changes the same public mRunRate.
 */
package fourier.milab.ui.weather.model.settings;

import com.talvatra.lab_mate.EnumExperimentRate;

public class WeatherStationSettings
{
    private static WeatherStationSettings sharedInstance;

    public EnumExperimentRate mRunRate = EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;

    private WeatherStationSettings()
    {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized WeatherStationSettings sharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new WeatherStationSettings();
        }

        return sharedInstance;
    }
}
