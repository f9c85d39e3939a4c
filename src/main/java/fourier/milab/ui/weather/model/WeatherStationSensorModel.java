/*
 * Holds the state of one weather-station sensor: its latest reading, its chart data, its
 * connection and visibility flags, and a fixed type. The text methods turn that type and reading
 * into localized strings through the given Context. A few of them also use the reading band, or
 * the station's run state or the SDK's run mode. The history series sits inside mLineData, so any
 * entry added to it shows in the chart. writeToHistory appends only the newest entry to a per-type
 * file. readFromHistory clears the series and rebuilds it from that file, sharing the same
 * instance lock.
 */
package fourier.milab.ui.weather.model;

import android.content.Context;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.utils.Utils;

import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class WeatherStationSensorModel
{
	public int                  mColor                    = -3355444;	// default
	public boolean              mHighlighted              = true;      // default
	public LineDataSet.Mode     mReadingValueSetMode      = LineDataSet.Mode.LINEAR;
	/**
	 * Chart series of past readings; each Entry carries its timestamp in millis as a Long in its
	 * data slot, which writeToHistory unboxes and readFromHistory sets.
	 */
	public LineDataSet          mHistoryReadingValueSet;
	public LineData             mLineData                 = new LineData();
	/**
	 * Latest reading; every text method truncates it toward zero with an int cast, so 23.9 shows
	 * as "23" and -0.5 as "0".
	 */
	public float                mReadingValue;
	public ConnectedSensorParameters mSensor;
	public int                  mMeasurement              = 0;
	public int                  mUnit                     = 0;
	public int                  mViewType                 = 0;
	public int                  mDisplayCounter           = 0;
	public boolean              mIsConnected;
	public boolean              mIsVisible;
	/**
	 * Set once in the constructor; every text method branches on it, and it also names the history
	 * file.
	 */
	public final WeatherStationSensorType      mType;
	
	/**
	 * The constructor
	 * @param type The sensor type
	 */
	public WeatherStationSensorModel(WeatherStationSensorType type, ConnectedSensorParameters sensor,
									 boolean isConnected, boolean isVisible)
	{
		// Starts as an empty series with a null label; it must exist before being added to
		// mLineData below.
		this.mHistoryReadingValueSet  = new LineDataSet(new ArrayList<Entry>(), null);
		   mIsConnected               = isConnected;
		   mIsVisible                 = isVisible;
		   mDisplayCounter            = 1;
		   mSensor                    = sensor;
		   mType                      = type;
		mHistoryReadingValueSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		// The mode is copied into the series once here, so later changes to mReadingValueSetMode
		// do not reach the series unless setMode is called again.
		mHistoryReadingValueSet.setMode(mReadingValueSetMode);
		mLineData.addDataSet(mHistoryReadingValueSet);
		// Needs mType already assigned above; kBarometricPressure gets unit 1, and every other
		// type gets 0.
		mUnit = this.mType.getDefaultUnit();
	}
	
	/**
	 * Joins the truncated reading with a localized unit string, e.g. a wind speed of 12.7 gives
	 * "12" followed by the metres-per-second string. Temperature, dew point and heat index all use
	 * the Celsius string. kUVI and kUnknown return an empty string.
	 */
	public String generateValueWithUnit(Context context)
	{
		String valueWithUnit;
		if (mType == WeatherStationSensorType.kTemperature)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_celsius);
		}
		
		else if (mType == WeatherStationSensorType.kBarometricPressure)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_mbar);
		}
		else if (mType == WeatherStationSensorType.kDewPoint)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_celsius);
		}
		else if (mType == WeatherStationSensorType.kHeatIndex)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_celsius);
		}
		else if (mType == WeatherStationSensorType.kLight)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_Lux);
		}
		else if (mType == WeatherStationSensorType.kRainCollector)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_mm);
		}
		else if (mType == WeatherStationSensorType.kRelativeHumidity)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_percentage);
		}
		else if (mType == WeatherStationSensorType.kUVI)
		{
			// UVI gets no unit text here; generateTitle is where its number is shown.
			valueWithUnit = "";
		}
		else if (mType == WeatherStationSensorType.kWindDirection)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_degree);
		}
		else if (mType == WeatherStationSensorType.kWindSpeed)
		{
			valueWithUnit = (int) mReadingValue + context.getString(R.string.unit_meter_sec);
		}
		else
		{
			valueWithUnit = "";
		}
		return valueWithUnit;
	}
	
	/**
	 * Generate the name of sensor
	 * @param context The context
	 * @return The sensor name
	 */
	public String generateName(Context context)
	{
		// Names are fixed resource strings that do not depend on the reading; barometric pressure
		// alone is trimmed through getBarometricName.
		String name;
		if (mType == WeatherStationSensorType.kTemperature)
		{
			name = context.getString(R.string.id_0x18_Temperature);
		}
		
		
		else if ( mType == WeatherStationSensorType.kBarometricPressure)
		{
			name = getBarometricName(context);
		}
		else if (mType == WeatherStationSensorType.kDewPoint)
		{
			name = context.getString(R.string.id_0x960_Dew_Point);
		}
		else if (mType == WeatherStationSensorType.kHeatIndex)
		{
			name = context.getString(R.string.id_0x950_Heat_Index);
		}
		else if (mType == WeatherStationSensorType.kLight)
		{
			name = context.getString(R.string.id_10043_Light);
		}
		else if (mType == WeatherStationSensorType.kRainCollector)
		{
			name = context.getString(R.string.id_10060_RainCollector);
		}
		else if (mType == WeatherStationSensorType.kRelativeHumidity)
		{
			name = context.getString(R.string.id_0x23_Humidity);
		}
		else if (mType == WeatherStationSensorType.kUVI)
		{
			name = context.getString(R.string.id_0x1600_UVI);
		}
		else if (mType == WeatherStationSensorType.kWindDirection)
		{
			name = context.getString(R.string.id_10027_WindDirection);
		}
		else if (mType == WeatherStationSensorType.kWindSpeed)
		{
			name = context.getString(R.string.id_0x2B_WindSpeed);
		}
		else
		{
			name = "";
		}
		return name;
	}
	
	/**
	 * Returns the pressure resource string cut just before its "(", so "Name (unit)" becomes "Name
	 * " with the trailing space kept.
	 */
	String getBarometricName(Context context)
	{
		
		String tmpName = context.getString(R.string.id_0x1200_BarometricPressure);
		
		// Cut the name at the opening parenthesis
		if(tmpName != null && !tmpName.isEmpty())
		{
			// The string must contain "(" (or ")" in the case below); otherwise indexOf gives -1
			// and substring throws StringIndexOutOfBoundsException.
			int spaceIndex = tmpName.indexOf("(");
			
			// When "(" is the very last character, the cut moves to the position of ")" instead.
			if(spaceIndex == tmpName.length()-1)
			{
				spaceIndex = tmpName.indexOf(")");
			}
			tmpName = tmpName.substring(0, spaceIndex);
		}
		
		return tmpName;
	}
	
	/**
	 * Generate the title of sensor
	 * @param context The context
	 * @return The sensor title
	 */
	public String generateTitle(Context context)
	{
		// Most types map to a fixed resource string. Heat index and UVI instead pick a band from
		// the reading, so the title has to be regenerated whenever mReadingValue changes.
		String title;
		if (mType == WeatherStationSensorType.kTemperature)
		{
			title = context.getString(R.string.id_Temperature);
		}
		else if (mType == WeatherStationSensorType.kBarometricPressure)
		{
			title = context.getString(R.string.id_BarometricPressure);
		}
		else if (mType == WeatherStationSensorType.kDewPoint)
		{
			title = context.getString(R.string.id_Dew_Point);
		}
		else if (mType == WeatherStationSensorType.kHeatIndex)
		{
			// Heat index bands are [0,27), [27,33), [33,42), [42,54) and [54,60]; a reading of 35
			// gives extreme caution. A negative reading, or one above 60, gives an empty title.
			if (mReadingValue >= 0 && mReadingValue < 27)
			{
				title = context.getString(R.string.normal);
			}
			else if (mReadingValue >= 27 && mReadingValue < 33)
			{
				title = context.getString(R.string.caution);
			}
			
			else if (mReadingValue >= 33 && mReadingValue < 42)
			{
				title = context.getString(R.string.extreme_caution);
			}
			
			else if (mReadingValue >= 42 && mReadingValue < 54)
			{
				title = context.getString(R.string.danger);
			}
			else if (mReadingValue >= 54 && mReadingValue <= 60)
			{
				title = context.getString(R.string.extreme_danger);
			}
			else
			{
				title = "";
			}
		}
		else if (mType == WeatherStationSensorType.kLight)
		{
			title = context.getString(R.string.id_Light);
		}
		else if (mType == WeatherStationSensorType.kRainCollector)
		{
			title = context.getString(R.string.id_RainCollector);
		}
		else if (mType == WeatherStationSensorType.kRelativeHumidity)
		{
			title = context.getString(R.string.id_Humidity);
		}
		else if (mType == WeatherStationSensorType.kUVI)
		{
			// While the station is running, or the SDK is in snapshot mode, the title is "N -
			// band"; otherwise it is just the truncated number.
			if((WeatherStationModel.sharedInstance().isRunning()) || ((LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot)))// Screen Shot
			{
				// UVI bands are [0,3), [3,6), [6,8), [8,11) and 11 or more, with no upper limit. A
				// negative reading returns an empty string at once, with no number prefix.
				if (mReadingValue >= 0 && mReadingValue < 3)
				{
					title = context.getString(R.string.low);
				}
				else if (mReadingValue >= 3 && mReadingValue < 6)
				{
					title = context.getString(R.string.moderate);
				}
				
				else if (mReadingValue >= 6 && mReadingValue < 8)
				{
					title = context.getString(R.string.high);
				}
				
				else if (mReadingValue >= 8 && mReadingValue < 11)
				{
					title = context.getString(R.string.very_high);
				}
				else if (mReadingValue >= 11)
				{
					title = context.getString(R.string.extreme);
				}
				else
				{
					return "";
				}
				
				// Prefixes the truncated reading, so 7.4 gives "7 - " followed by the high string.
				title  = (int) mReadingValue+ " - " + title;
			}
			else
			{
				title = ""+(int) mReadingValue;
			}
		}
		else if (mType == WeatherStationSensorType.kWindDirection)
		{
			title = context.getString(R.string.id_WindDirection);
		}
		else if (mType == WeatherStationSensorType.kWindSpeed)
		{
			title = context.getString(R.string.id_WindSpeed);
		}
		else
		{
			title = "";
		}
		return title;
	}
	
	/**
	 * Generate the warning of sensor
	 * @param context The context
	 * @return The warning text
	 */
	public String generateWarning(Context context)
	{
		// Only heat index and UVI produce warning text; every other type, including kUnknown,
		// returns an empty string.
		String warning;
		if (mType == WeatherStationSensorType.kTemperature)
		{
			warning = "";
		}
		else if (mType == WeatherStationSensorType.kBarometricPressure)
		{
			warning = "";
		}
		else if (mType == WeatherStationSensorType.kDewPoint)
		{
			warning = "";
		}
		else if (mType == WeatherStationSensorType.kHeatIndex)
		{
			// Heat index warning bands are [0,27), [27,32), [32,42), [42,54) and 54 or more with
			// no upper limit; a negative reading gives an empty warning.
			if (mReadingValue >= 0 && mReadingValue < 27)
			{
				warning = context.getString(R.string.normal_warning);
			}
			else if (mReadingValue >= 27 && mReadingValue < 32)
			{
				warning = context.getString(R.string.caution_warning);
			}
			
			else if (mReadingValue >= 32 && mReadingValue < 42)
			{
				warning = context.getString(R.string.extreme_caution_warning);
			}
			
			else if (mReadingValue >= 42 && mReadingValue < 54)
			{
				warning = context.getString(R.string.danger_warning);
			}
			else if (mReadingValue >= 54)
			{
				warning = context.getString(R.string.extreme_danger_warning);
			}
			else
			{
				warning = "";
			}
		}
		else if (mType == WeatherStationSensorType.kLight)
		{
			warning = "";
		}
		else if (mType == WeatherStationSensorType.kRainCollector)
		{
			warning = "";
		}
		else if (mType == WeatherStationSensorType.kRelativeHumidity)
		{
			warning = "";
		}
		else if (mType == WeatherStationSensorType.kUVI)
		{
			// Uses the same UVI bands as generateTitle but without the running or snapshot check,
			// so a warning appears in any mode.
			if (mReadingValue >= 0 && mReadingValue < 3)
			{
				warning = context.getString(R.string.low_warning);
			}
			else if (mReadingValue >= 3 && mReadingValue < 6)
			{
				warning = context.getString(R.string.moderate_warning);
			}
			
			else if (mReadingValue >= 6 && mReadingValue < 8)
			{
				warning = context.getString(R.string.high_warning);
			}
			
			else if (mReadingValue >= 8 && mReadingValue < 11)
			{
				warning = context.getString(R.string.very_high_warning);
			}
			else if (mReadingValue >= 11)
			{
				warning = context.getString(R.string.extreme_warning);
			}
			else
			{
				warning = "";
			}
		}
		else if (mType == WeatherStationSensorType.kWindDirection)
		{
			warning = "";
		}
		else if (mType == WeatherStationSensorType.kWindSpeed)
		{
			warning = "";
		}
		else
		{
			warning = "";
		}
		return warning;
	}
	
	/**
	 * Generate the display text of sensor
	 * @param context The context
	 * @return The display text
	 */
	public String generate(Context context)
	{
		// Matches generateTitle for every type except UVI, which gets the fixed UVI label here
		// instead of the reading and its band.
		String text;
		if (mType == WeatherStationSensorType.kTemperature)
		{
			text = context.getString(R.string.id_Temperature);
		}
		
		
		else if (mType == WeatherStationSensorType.kBarometricPressure)
		{
			text = context.getString(R.string.id_BarometricPressure);
		}
		else if (mType == WeatherStationSensorType.kDewPoint)
		{
			text = context.getString(R.string.id_Dew_Point);
		}
		else if (mType == WeatherStationSensorType.kHeatIndex)
		{
			if (mReadingValue >= 0 && mReadingValue < 27)
			{
				text = context.getString(R.string.normal);
			}
			else if (mReadingValue >= 27 && mReadingValue < 33)
			{
				text = context.getString(R.string.caution);
			}
			
			else if (mReadingValue >= 33 && mReadingValue < 42)
			{
				text = context.getString(R.string.extreme_caution);
			}
			
			else if (mReadingValue >= 42 && mReadingValue < 54)
			{
				text = context.getString(R.string.danger);
			}
			else if (mReadingValue >= 54 && mReadingValue <= 60)
			{
				text = context.getString(R.string.extreme_danger);
			}
			else
			{
				text = "";
			}
		}
		else if (mType == WeatherStationSensorType.kLight)
		{
			text = context.getString(R.string.id_Light);
		}
		else if (mType == WeatherStationSensorType.kRainCollector)
		{
			text = context.getString(R.string.id_RainCollector);
		}
		else if (mType == WeatherStationSensorType.kRelativeHumidity)
		{
			text = context.getString(R.string.id_Humidity);
		}
		else if (mType == WeatherStationSensorType.kUVI)
		{
			text = context.getString(R.string.id_UVI);
		}
		else if (mType == WeatherStationSensorType.kWindDirection)
		{
			text = context.getString(R.string.id_WindDirection);
		}
		else if (mType == WeatherStationSensorType.kWindSpeed)
		{
			text = context.getString(R.string.id_WindSpeed);
		}
		else
		{
			text = "";
		}
		return text;
	}
	
	/**
	 * Same value as the public mType field.
	 */
	public WeatherStationSensorType getSensorType()
	{
		return mType;
	}
	
	/**
	 * Appends only the newest entry, so it should run once for each entry added; calling it again
	 * with no new entry writes that record twice. A null directory or an empty series makes it a
	 * no-op. It holds the instance lock, the same one readFromHistory uses.
	 */
	public synchronized void writeToHistory(File currentSessionExperiementDir) {
		if(currentSessionExperiementDir == null)
			return;
		
		try 
		{
			int entryCount = mHistoryReadingValueSet.getEntryCount();
			if(entryCount == 0)
				return;
			
            // One file per sensor type, named from the enum constant, e.g. kWindSpeed.ws inside
            // the session directory.
            File file  = new File(currentSessionExperiementDir.getAbsolutePath()+File.separator +mType.name()+".ws");
				 
            if(!file.exists())
            {
            	file.createNewFile();
            }
            
            // Append the latest entry as "#timestamp:x:y"
            FileOutputStream fOut = new FileOutputStream(file,true);
            OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
            StringBuffer writeBuffer= new StringBuffer();

                float x = mHistoryReadingValueSet.getEntryForIndex(entryCount - 1).getX();
                float y = mHistoryReadingValueSet.getEntryForIndex(entryCount-1).getY();
                // The entry's data must be a boxed long; a null or another type throws here, and
                // the catch below logs it.
                long timeStampInMillis = (long) mHistoryReadingValueSet.getEntryForIndex(entryCount-1).getData();
                // The method already returned when the count was zero, so "#" is always written.
                // Records are joined with no newline, e.g. timestamp 1000, x 5.0 and y 21.3 append
                // "#1000:5.0:21.3".
                if(entryCount !=0)
                	writeBuffer.append("#");
                writeBuffer.append(timeStampInMillis+":").append(x+":").append(y);
               
            myOutWriter.write(writeBuffer.toString());
            myOutWriter.flush();
            myOutWriter.close();
        } catch (Exception e) { 
        	Utils.log2File("[ WeatherStationSensorModel ]  =========  < writeToHistory > = " + e.getMessage());
        	e.printStackTrace();
        }
	}
	
	
	/**
	 * The directory must not be null, since it is dereferenced with no check. The series is
	 * cleared first, so any failure leaves it empty and the method returns false.
	 */
	public synchronized boolean readFromHistory(File currentSessionExperiementDir) {
		
		File file = new File(currentSessionExperiementDir.getAbsolutePath()+File.separator +mType.name()+".ws");
		StringBuilder text = new StringBuilder();

		String[] entriesArray ;
		mHistoryReadingValueSet.clear();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			// The writer emits no newlines, so this normally reads one line, and the added '\n'
			// ends up after the last y value.
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		}
		catch (IOException e) {
		}
		
		// A missing or unreadable file leaves the text empty; splitting gives one empty element,
		// which the length check skips.
		String valueString = text.toString();
		// Because the content starts with "#", the first element is empty and is skipped by the
		// length check.
		entriesArray = valueString.split("#");
		
		boolean isTablet = LoggerEventHandler.isTablet(MiLABXApplication.sharedInstance());
		// Entries are rebuilt only on a tablet connected over USB; otherwise the series stays
		// cleared and false is returned even when the file holds records.
		if(isTablet && LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb)
		{
			for(String currEntry : entriesArray)
			{
				String[] tmpValues = currEntry.split(":");
				if (tmpValues!=null&&tmpValues.length>=3)
				{
					// Fields are timestamp:x:y. Long.parseLong throws NumberFormatException on a
					// bad timestamp, and that is not caught inside this method.
					Entry entry = new Entry(AppUtils.ParseFloatLocale(tmpValues[1]), AppUtils.ParseFloatLocale(tmpValues[2]));
					entry.setData(Long.parseLong(tmpValues[0]));
					mHistoryReadingValueSet.addEntry(entry);
				}
			}
		}
		
		
		// True only when at least one record was loaded into the series.
		return mHistoryReadingValueSet.getEntryCount() == 0 ? false : true;
	}
}
