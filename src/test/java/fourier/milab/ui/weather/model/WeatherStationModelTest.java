package fourier.milab.ui.weather.model;

import static org.junit.Assert.assertEquals;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.ExperimentDownloadHeader;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The weather station model's rules: the derived readings and the sampling rates.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherStationModelTest {

    /**
     * The shared instance keeps mRate between tests, and the rate test leaves it changed, so any
     * test that reads the rate must set it first.
     */
    private final WeatherStationModel model = WeatherStationModel.sharedInstance();

    @Test
    public void dewPointAndHeatIndexFollowTemperatureAndHumidity() {
        // dew point: 20 °C at 50 % is about 9.3 °C, both for the live and the history formula
        assertEquals(9.27, model.calcDewPoint(20, 50), 0.01);
        // The history formula gives 9.34 °C, about 0.07 above the live one at this point; the 0.01
        // tolerance keeps the two apart, so swapping them fails.
        assertEquals(9.34, model.calcDewPoint_Virtual(20, 50), 0.01);
        // saturated air: the dew point is the temperature
        assertEquals(25.0, model.calcDewPoint(25, 100), 0.001);

        // heat index below 80 °F: the simple formula, 20 °C at 50 % feels like 19.4 °C
        assertEquals(19.36, model.calcHeatIndex(20, 50), 0.01);
        // 20 °C is 68 °F, below the 80 °F threshold, so both heat index formulas take the simple
        // path and agree.
        assertEquals(19.36, model.calcHeatIndex_Virtual(20, 50), 0.01);
        // above it the regression: 30 °C (86 °F) at 60 % feels like about 91 °F (32.8 °C)
        assertEquals(32.8, model.calcHeatIndex_Virtual(30, 60), 0.2);
        // Above the threshold the live and the history heat index agree to within 0.001.
        assertEquals(model.calcHeatIndex_Virtual(30, 60), model.calcHeatIndex(30, 60), 0.001);
        // dry heat is corrected downwards: 40 °C at 10 % gives 36.71 °C, not the regression's 36.99
        assertEquals(36.71, model.calcHeatIndex_Virtual(40, 10), 0.01);
        // humid warmth is corrected upwards: 28 °C at 90 % gives 34.00 °C, not the regression's 33.75
        assertEquals(34.00, model.calcHeatIndex_Virtual(28, 90), 0.01);
    }

    @Test
    public void theBarometerCardIsNamedWithoutItsRange() {
        // the card name is the sensor's name cut before its bracketed range
        WeatherStationSensorModel barometer = new WeatherStationSensorModel(WeatherStationSensorType.kBarometricPressure, null, true, true);
        assertEquals("Barometric pressure ", barometer.generateName(ApplicationProvider.getApplicationContext()));
    }

    @Test
    public void samplesAreKeptOncePerRatePeriod() {
        // seconds[i] is the period of rates[i], so both arrays must stay in the same order.
        int[] seconds = {10, 60, 600, 1800, 3600};
        EnumExperimentRate[] rates = {EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS, EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE,
                EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES, EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES,
                EnumExperimentRate.RATE_CODE_EVERY_1_HOUR};
        for (int i = 0; i < rates.length; i++) {
            model.mRate = rates[i];
            // The tick is the sample period in seconds; a delta of 0 demands the exact value.
            assertEquals(seconds[i], model.getTickBasedOnRate(), 0f);
            // a day of samples at the rate
            assertEquals(86400L, model.getBasedOnDuration(86400 / seconds[i]));
        }
        // a rate the weather station does not offer counts every second
        model.mRate = EnumExperimentRate.RATE_CODE_10_PER_SECOND;
        // The fallback is one second per sample, so 144 samples span 144 seconds.
        assertEquals(1f, model.getTickBasedOnRate(), 0f);
        assertEquals(144L, model.getBasedOnDuration(144));
    }

    @Test
    public void aDownloadedRunTakesTheNearestWeatherStationRate() {
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_1_HOUR, model.rateFrom(rate(EnumSamplingRateUnit.samplesPerHour, 1)));
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES, model.rateFrom(rate(EnumSamplingRateUnit.samplesPerHour, 2)));
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES, model.rateFrom(rate(EnumSamplingRateUnit.samplesPerHour, 6)));
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE, model.rateFrom(rate(EnumSamplingRateUnit.samplesPerMinute, 1)));
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS, model.rateFrom(rate(EnumSamplingRateUnit.samplesPerMinute, 6)));
        // One sample a second does not map to the fastest rate here (every 10 seconds) but to once
        // a minute.
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE, model.rateFrom(rate(EnumSamplingRateUnit.samplesPerSecond, 1)));
    }

    private static ExperimentDownloadHeader.SamplingRate rate(EnumSamplingRateUnit unit, int perUnit) {
        // The SamplingRate is taken from a new header's field, so this helper relies on the header
        // creating it.
        ExperimentDownloadHeader.SamplingRate rate = new ExperimentDownloadHeader().mSamplingRate;
        rate.unit = unit;
        rate.AmountOfSamplesPerUnit = perUnit;
        return rate;
    }
}
