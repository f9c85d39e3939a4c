/*
 * Describes one plotted series for a single measurement view of a sensor inside a DataFolder. It
 * holds the series' data sets, plot color, display name and unit, and unit prefixes. The first
 * constructor picks a color from the origin and the folder's archive flag. It then creates a bar
 * or line data set and sets both unit prefixes to the base unit. Last, it resolves the name and
 * unit from the sensor description at measurementIndex and viewIndex. Reads go through getData,
 * which chooses between continuous and manual data by the folder's current sampling type.
 */
package fourier.milabx.data;

import android.graphics.Color;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.MeasurementViewParameters;

import fourier.chart.data.LineDataSet;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.utils.AppUtils;

import java.util.ArrayList;
import java.util.Random;

public class DataBranch {
    protected DataFolder dataFolder;

	public enum EnumDataOrigen {
	    EXTERNAL_SENSOR,
	    FUNCTION,
	    UNKNOWN,
	    INTERNAL_GPS,
	    INTERNAL_MICROPHONE_AMPLITUDE,
	    INTERNAL_SOUND_dB,
	    INTERNAL_CPU_TEMP,
	    INTERNAL_ACCELEROMETER_X,
	    INTERNAL_ACCELEROMETER_Y,
	    INTERNAL_ACCELEROMETER_Z,
        PHOTOGATE,
        PREDICTION,
        INTERNAL_GYROSCOPE,
        INTERNAL_TEMPRATEURE,
        INTERNAL_LIGHT,
        INTERNAL_MAGNETIC_FIELD,
        INTERNAL_ORIENTATION,
        INTERNAL_PROXIMITY,
        INTERNAL_PRESURE,
        MANUAL_SAMPLE_TIME,
        MANUAL_SAMPLE,
        TIME,
        INTERNAL_CAMERA_HEART_RATE;

        /**
         * Matching is by ordinal, so the order of the constants is part of the format. For
         * example, fromValue(0) gives EXTERNAL_SENSOR and fromValue(2) gives UNKNOWN. A negative
         * value or one past the last constant throws.
         */
        static public EnumDataOrigen fromValue(int val) throws IllegalArgumentException {
            for(EnumDataOrigen enumDataOrigen : EnumDataOrigen.values()) {
                if(enumDataOrigen.ordinal() == val) return enumDataOrigen;
            }
            throw new IllegalArgumentException("Invalid origen: "+val);
        }
	}

    /**
     * Replaced whenever createSensorData runs, so a caller holding an older reference can end up
     * with a data set this branch no longer uses.
     */
    protected SensorData sensorData;
    /**
     * Created once in the first constructor and never replaced; getData returns it under manual
     * sampling.
     */
    protected SensorData manualSampleData;

    protected ConnectedSensorParameters sensor;
    protected int measurementIndex;
    protected int viewIndex;
    protected int plotColor;

    protected int globalId;

    protected DataBranch parentBranch;
    protected EnumDataOrigen enumDataOrigen;
    protected String branchName;
    protected String branchUnit;
    protected boolean displayedOnGraph = true;

    protected AppUtils.EnumUnitState baseUnitPrefix;
    protected float baseUnitPrefixVal;

    protected AppUtils.EnumUnitState defaultUnitPrefix;
    protected float defaultUnitPrefixVal;
    protected int startSampleIndex;

    protected int mMeterType;

    protected EnumExperimentRate rate;

    /**
     * Backs getIsDisplayedOnGraph and setIsDisplayedOnGraph, and starts as false.
     */
    protected boolean isDisplayedOnGraph;
    protected int plotLineStyle;
    protected float plotLineWidth;

    protected DataBranch midpointBranch;
    protected ArrayList<Integer> midPointsArray = new ArrayList<>();
    public void calculateMidPointsIndexes(){}
    protected LineDataSet predictionDataSet = null;
    protected boolean isLegendRecordEnabled = false;
    protected long experimentTime;

    /**
     * parent must be non-null because its sampling rate and archive flag are read. sensor must be
     * non-null because updateBranchName reads it for every origin, including FUNCTION.
     */
    public DataBranch(DataFolder parent, ConnectedSensorParameters sensor, int measureIndex, int viewIndex, EnumDataOrigen enumDataOrigen) {
        this.dataFolder = parent;
        this.sensor = sensor;
        this.measurementIndex = measureIndex;
        this.viewIndex = viewIndex;
        this.enumDataOrigen = enumDataOrigen;
        this.rate = parent.getSamplingRate();

        LoggerEventHandler.sharedInstance().getConnectedSensorsList();

        if (enumDataOrigen == EnumDataOrigen.FUNCTION) {
            // Generated color for function
            Random rnd = new Random();
            // Alpha 255 makes the color fully opaque. nextInt(256) yields 0 to 255, so each
            // channel covers the full range.
            this.plotColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        } else if (!dataFolder.getIsArchive()) {
            // A non-negative index means the sensor is in the connected list. The same index is
            // used below to pick the default color.
            if (LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(sensor) >= 0) {

                this.plotColor = sensor.getColor(measureIndex, viewIndex);
                if (this.plotColor == Integer.MAX_VALUE) {
                    // No stored color: fall back to the default color for this sensor position
                    this.plotColor = AppUtils.getPlotColor(LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(sensor), measureIndex);
                }
            } else {

                // Generated color for a sensor that is not in the connected list
                Random rnd = new Random();
                this.plotColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
            }
        } else {
            // Generated color for archive item
            Random rnd = new Random();
            this.plotColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        }

        // Photogate data is drawn as bars and everything else as lines, the same rule
        // createSensorData applies.
        if(enumDataOrigen == EnumDataOrigen.PHOTOGATE)
            sensorData = new SensorBarDataSet();
        else
            sensorData = new SensorLineDataSet();
        manualSampleData = new SensorLineDataSet();
        // Base and default prefixes both start at the base unit, so no scaling applies until
        // setDefaultUnitPrefix is called again.
        setDefaultUnitPrefix(AppUtils.EnumUnitState.BASE_UNIT_STATE,
                AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.BASE_UNIT_STATE),
                AppUtils.EnumUnitState.BASE_UNIT_STATE,
                AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.BASE_UNIT_STATE));

        // Runs last because it needs sensor, measurementIndex and viewIndex already set. A
        // viewIndex outside the view list makes List.get throw.
        updateBranchName();
    }
    /**
     * This constructor leaves rate, the origin, both data sets, the name and the unit null.
     * Without addDefaultSensor, sensor is null too, so setSensorType does nothing and
     * updateBranchName throws a NullPointerException.
     */
    public DataBranch(DataFolder dataFolder, boolean addDefaultSensor)
    {
        this.dataFolder = dataFolder;
        if(addDefaultSensor)
        {
            sensor = new ConnectedSensorParameters(-1, -1, 0, -1, 1, 0, null, 0);
            Random rnd = new Random();
            plotColor = Color.argb(255,rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
       }
    }
    /**
     * The new sensor info must be stored before getSensorInfoClone is read. This lets the user
     * sensor ID be taken from the info just set.
     */
    public void setSensorType(EnumSensors sensor)
    {
        if(this.sensor != null) {
            this.sensor.setSensorInfo(LoggerEventHandler.sharedInstance().getSensorParameters(sensor));
            this.sensor.setUserSensorId(this.sensor.getSensorInfoClone(false).getSensorID());
        }
    }
    public int getMeterType() {
        return mMeterType;
    }

    public void setMeterType(int meterType) {
        mMeterType = meterType;
    }

    /**
     * Only sensorData is replaced; the enumDataOrigen field and manualSampleData are left as they
     * are.
     */
    public void createSensorData(EnumDataOrigen enumDataOrigen)
    {
        if(enumDataOrigen == EnumDataOrigen.PHOTOGATE)
            sensorData = new SensorBarDataSet();
        else
            sensorData = new SensorLineDataSet();
    }

    public LineDataSet getPredictionDataSet() {
        return predictionDataSet;
    }

    public void setPredictionDataSet(LineDataSet predictionDataSet) {
        this.predictionDataSet = predictionDataSet;
    }

    public int getGlobalId() {
        return globalId;
    }

    public void setGlobalId(int globalId) {
        this.globalId = globalId;
    }

    public void setParentBranch(DataBranch parent)
    {
        this.parentBranch = parent;
    }
    public DataBranch getParentBranch()
    {
        return  this.parentBranch;
    }

    public void setStartSampleIndex(int startSampleIndex) {
        this.startSampleIndex = startSampleIndex;
    }

    public int getStartSampleIndex() {
        return startSampleIndex;
    }

    /**
     * The name is refreshed first. The old continuous data set is then cleared and dropped, so its
     * points are lost, while manual samples are kept. The origin is derived again from the
     * folder's current sampling type before a matching bar or line set is built.
     */
    public void updateBranchNameAndDataSet() {
        updateBranchName();
        sensorData.clear();
        sensorData = null;
        // Sampling type 3 uses photogate data
        enumDataOrigen = dataFolder.getSamplingType()==ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE ? EnumDataOrigen.PHOTOGATE : EnumDataOrigen.EXTERNAL_SENSOR;
        createSensorData(enumDataOrigen);
    }

    /**
     * Each call reads a fresh clone of the sensor info. The unit comes from the view's
     * measured-units name, the name from the measurement, and both are localized.
     */
    public void updateBranchName() {
        String unitName = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext().getApplicationContext(), ((MeasurementViewParameters)sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getViews().get(viewIndex)).getMeasuredUnitsName());

        branchUnit = unitName;
        branchName = AppUtils.localizeString("fourier.milabx", MiLABXApplication.sharedInstance().getApplicationContext().getApplicationContext(), sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getName());
    }

    public SensorData getSensorData() {
        return sensorData;
    }

    public SensorData getManualSensorData() {
        return manualSampleData;
    }

    public SensorData getData() {
        // Sampling type 1 uses the manually sampled data
        if(dataFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE)
            return getManualSensorData();
        else
            return getSensorData();
    }

    /**
     * Visibility and highlight are kept only on the continuous data set, even when getData returns
     * the manual one.
     */
    public void setVisibility(boolean visibility) {
        sensorData.setVisibility(visibility);
    }

    public boolean getVisibility() {
        return sensorData.getVisibility();
    }

    public void setHighlighted(boolean highlighted) {
        sensorData.setHilighted(highlighted);
    }

    public boolean getHighlighted() {
        return sensorData.getHilighted();
    }

    public ConnectedSensorParameters getConnectedSensorParameters() {
        return sensor;
    }

    public int getPlotColor() {
        return plotColor;
    }

    public void setPlotColor(int color) {
        plotColor = color;
    }

    /**
     * For example, name "Temperature" with unit "C" gives "Temperature ( C )". A null or empty
     * unit returns the name alone.
     */
    public String getBranchName(boolean withUnit) {
        if(withUnit && branchUnit != null && branchUnit.length() != 0)
            return branchName + " ( " + this.branchUnit + " )";
        return branchName;
    }

    public void setBranchName(String name) {
        branchName = name;
    }

    public String getBranchUnit() {
        return branchUnit;
    }

    public void setBranchUnit(String unit) {
        branchUnit = unit;
    }

    /**
     * These limits come from the sensor's view definition, not from recorded values; getReadingMin
     * and getReadingMax give the recorded range.
     */
    public float getSensorMinimum() {
        return ((MeasurementViewParameters)sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getViews().get(viewIndex)).getMinimum();
    }

    public float getSensorMaximum() {
        return ((MeasurementViewParameters)sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getViews().get(viewIndex)).getMaximum();
    }

    /**
     * Uses getData, so the result follows the folder's sampling type at the time of the call.
     */
    public float getReadingMax() {
        return getData().getMaxY();
    }

    public float getReadingMin() {
        return getData().getMinY();
    }

    /**
     * The constructor passes BASE_UNIT_STATE and its value for both pairs.
     */
    public void setDefaultUnitPrefix(AppUtils.EnumUnitState baseUnitPrefix, float baseUnitPrefixVal, AppUtils.EnumUnitState defaultUnitPrefix, float defaultUnitPrefixVal) {
        this.baseUnitPrefix = baseUnitPrefix;
        this.baseUnitPrefixVal = baseUnitPrefixVal;

        this.defaultUnitPrefix = defaultUnitPrefix;
        this.defaultUnitPrefixVal = defaultUnitPrefixVal;
    }

    public AppUtils.EnumUnitState getBaseUnitPrefix()
    {
        return baseUnitPrefix;
    }

    public float getBaseUnitPrefixVal() {
        return baseUnitPrefixVal;
    }

    public AppUtils.EnumUnitState getDefaultUnitPrefix()
    {
        return defaultUnitPrefix;
    }

    public float getDefaultUnitPrefixVal() {
        return defaultUnitPrefixVal;
    }

    public boolean getIsDisplayedOnGraph() {
        return isDisplayedOnGraph;
    }

    public void setIsDisplayedOnGraph(boolean displayedOnGraph) {
        isDisplayedOnGraph = displayedOnGraph;
    }

    public void setMidpointBranch(DataBranch midpointBranch) {
        this.midpointBranch = midpointBranch;
    }

    public DataBranch getMidpointBranch() {
        return  midpointBranch;
    }

    public int getMeasurementIndex() {
        return measurementIndex;
    }

    /**
     * The name and unit are not refreshed here; they change only when updateBranchName runs.
     */
    public void setMeasurementIndex(int measurementIndex) {
        this.measurementIndex = measurementIndex;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    public EnumDataOrigen getEnumDataOrigen() {
        return enumDataOrigen;
    }

    /**
     * The data set is not rebuilt here, so a PHOTOGATE origin set this way keeps any existing line
     * data set.
     */
    public void setEnumDataOrigen(EnumDataOrigen enumDataOrigen) {
        this.enumDataOrigen = enumDataOrigen;
    }

    public boolean getLegendReccordEnabled() {
        return isLegendRecordEnabled;
    }

    public void setLegendReccordEnabled(boolean legendReccordEnabled) {
        isLegendRecordEnabled = legendReccordEnabled;
    }

    /**
     * Copied from the folder's sampling rate in the first constructor and changed only through
     * setRate.
     */
    public EnumExperimentRate getRate() {
        return rate;
    }

    public void setRate(EnumExperimentRate rate) {
        this.rate = rate;
    }
}
