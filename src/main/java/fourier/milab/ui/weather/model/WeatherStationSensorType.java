package fourier.milab.ui.weather.model;

/**
 * The supported weather station sensor types, each with its default unit.
 */
public enum WeatherStationSensorType {
	kTemperature(0),
	kDewPoint(0),
	kHeatIndex(0),
	kUVI(0),
	kRelativeHumidity(0),
	kLight(0),
	kRainCollector(0),
	kWindSpeed(0),
	kWindDirection(0),
	/**
	 * Barometric pressure alone defaults to unit 1; every other type uses unit 0.
	 */
	kBarometricPressure(1),
	kUnknown(0);
	
	private final int defaultUnit;
	
	WeatherStationSensorType(int defaultUnit)
	{
		this.defaultUnit = defaultUnit;
	}
	
	public int getDefaultUnit()
	{
		return defaultUnit;
	}
}
