/*
 * Holds one plotted data series inside a folder. It links a sensor's measurement and view, chosen
 * by index, to that series' sample data, plot colour, localized name and unit, unit prefixes and
 * display flags. The first constructor copies the folder's sampling rate and picks a colour,
 * either from the connected-sensor list or at random. It then creates a bar or line data set by
 * origin, and reads the name and unit from the sensor info last. Two data sets are kept, sensor
 * samples and manual samples. getData picks between them on every call by the folder's sampling
 * type, so readers switch sets when that type changes. Function results also record the section
 * they were computed over, a parent branch, fit flags and blood-pressure values.
 */
package fourier.milab.ui.common.data.experiment;

import android.graphics.Color;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.MeasurementViewParameters;
import com.talvatra.lab_mate.SensorMeasurementParameters;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewRange;

import fourier.chart.data.LineDataSet;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.common.data.SensorBarDataSet;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.SensorLineDataSet;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;

import java.util.ArrayList;
import java.util.Random;

public class MiLABXDataBranch {
    /**
     * Owning folder. It is read for the sampling rate at construction, for the archive flag when
     * choosing a colour, and for the sampling type each time getData or updateBranchNameAndDataSet
     * runs.
     */
    protected MiLABXDataFolder dataFolder;

	/**
	 * Of these origins, only PHOTOGATE changes how samples are held (a bar set instead of a line
	 * set), and only FUNCTION changes how the first constructor chooses the colour.
	 */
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
        INTERNAL_CAMERA_HEART_RATE,
        FUNCTION_FOURIER_TRANSFORM;

        /**
         * Maps a stored ordinal back to its constant, so reordering or inserting constants changes
         * what saved values mean. Any value outside the ordinals, including negatives, throws.
         */
        static public EnumDataOrigen fromValue(int val) throws IllegalArgumentException {
            for(EnumDataOrigen enumDataOrigen : EnumDataOrigen.values()) {
                if(enumDataOrigen.ordinal() == val) return enumDataOrigen;
            }
            throw new IllegalArgumentException("Invalid origen: "+val);
        }
	}

    /**
     * Replaced whole by createSensorData and updateBranchNameAndDataSet, so a reference taken
     * earlier from getSensorData keeps pointing at the old set.
     */
    protected SensorData sensorData;
    /**
     * Created once in each constructor, and no method in this class replaces it.
     */
    protected SensorData manualSampleData;

    /**
     * Null for a branch built without the default sensor. getBaseName, getViewRanges,
     * isExistStartingScale and isCounterSensor check for that, while updateBranchName,
     * getSensorMinimum and getSensorMaximum need it set.
     */
    protected ConnectedSensorParameters sensor;
    /**
     * Indexes into the sensor info's measurement list and into that measurement's view list. Their
     * setters do not refresh the name or unit, so updateBranchName must run after changing them.
     */
    protected int measurementIndex;
    protected int viewIndex;
    /**
     * ARGB colour. Generated colours always have alpha 255.
     */
    protected int plotColor;

    protected int globalId;

    /**
     * Source branch of a derived result; functionTangent sets it on the tangent result it fills.
     */
    protected MiLABXDataBranch parentBranch;
    protected EnumDataOrigen enumDataOrigen;
    protected String branchName;
    protected String branchUnit;
    protected boolean displayedOnGraph = true;

    /**
     * Each prefix is stored with its numeric factor. setDefaultUnitPrefix writes all four values
     * at once.
     */
    protected AppUtils.EnumUnitState baseUnitPrefix;
    protected float baseUnitPrefixVal;

    protected AppUtils.EnumUnitState defaultUnitPrefix;
    protected float defaultUnitPrefixVal;
    /**
     * Absolute sample index at which this branch's data begins. functionDerivative subtracts it to
     * reach indices in the branch's own data, and functionTangent adds it to turn a relative start
     * back into an absolute one.
     */
    protected int startSampleIndex;

    protected int mMeterType;

    protected EnumExperimentRate rate;

    protected boolean isDisplayedOnGraph;
    protected int plotLineStyle;
    protected float plotLineWidth;

    protected MiLABXDataBranch midpointBranch;
    protected ArrayList<Integer> midPointsArray = new ArrayList<>();
    public void calculateMidPointsIndexes(){}
    /**
     * Null until setPredictionDataSet is called.
     */
    protected LineDataSet predictionDataSet = null;
    protected boolean isLegendRecordEnabled = false;
    protected long experimentTime;

    /**
     * The sample range a function branch was computed over; -1 until a calculation sets it.
     */
    public int mStartIndex = -1;
    public int mEndIndex = -1;
    protected boolean isCurveFitFunction = false;
    protected boolean isErrorBarFunction = false;
    protected int equivalentPointIndex = -1;
    /**
     * Position of the branch's data files in the saved experiment; -1 means its place in the
     * folder.
     */
    protected int indexForFile = -1;
    protected String shareGroupName = "";
    /**
     * The readings below are plain stored values with no link to the flag, so an unfilled reading
     * simply reads 0.
     */
    protected boolean hasBloodPressureResult = false;
    protected int systolic;
    protected int diastolic;
    protected int map;
    protected short pulse;

    /**
     * The parent folder must be non-null, and the sensor's info must hold a measurement at
     * measureIndex with a view at viewIndex. Otherwise the rate lookup or the name lookup fails.
     */
    public MiLABXDataBranch(MiLABXDataFolder parent, ConnectedSensorParameters sensor, int measureIndex, int viewIndex, EnumDataOrigen enumDataOrigen) {
        this.dataFolder = parent;
        this.sensor = sensor;
        this.measurementIndex = measureIndex;
        this.viewIndex = viewIndex;
        this.enumDataOrigen = enumDataOrigen;
        // The rate is read once here, so later folder changes reach this branch only through
        // setRate.
        this.rate = parent.getSamplingRate();

        LoggerEventHandler.sharedInstance().getConnectedSensorsList();

        if (enumDataOrigen == EnumDataOrigen.FUNCTION) {
            // Generated color for function
            Random rnd = new Random();
            // Each RGB channel is drawn from 0 to 255 and alpha is fixed at 255, so the colour is
            // always opaque.
            this.plotColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        } else if (!dataFolder.getIsArchive()) {
            // A non-negative index means the sensor is in the connected list.
            if (LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(sensor) >= 0) {

                // The stored color is looked up per measurement and view. Integer.MIN_VALUE means
                // no color is stored (the sensor's unset mark).
                this.plotColor = sensor.getColor(measureIndex, viewIndex);
                if (this.plotColor == Integer.MIN_VALUE) {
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
            // A new Random is seeded on every construction, so an archive branch gets a different
            // colour each time it is built.
            this.plotColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        }

        // Photogate data is held as bars and every other origin as lines.
        if(enumDataOrigen == EnumDataOrigen.PHOTOGATE)
            sensorData = new SensorBarDataSet();
        else
            sensorData = new SensorLineDataSet();
        // Manual samples are always held as lines, whatever the origin.
        manualSampleData = new SensorLineDataSet();
        // Both the base and the default prefix start at the base unit.
        setDefaultUnitPrefix(AppUtils.EnumUnitState.BASE_UNIT_STATE,
                AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.BASE_UNIT_STATE),
                AppUtils.EnumUnitState.BASE_UNIT_STATE,
                AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.BASE_UNIT_STATE));

        // This runs last because it reads the sensor and both indexes set above.
        updateBranchName();
    }
    /**
     * Rate and names stay unset here, and the data sets start as empty line sets (a branch read
     * back from the database is filled from its files; createSensorData gives another origin its
     * own set). Without the default sensor, the sensor stays null, so setSensorType does nothing
     * and any name or range lookup needs a sensor first.
     */
    public MiLABXDataBranch(MiLABXDataFolder dataFolder, boolean addDefaultSensor)
    {
        this.dataFolder = dataFolder;
        sensorData = new SensorLineDataSet();
        manualSampleData = new SensorLineDataSet();
        // A colour is set only together with the default sensor; otherwise plotColor stays 0 until
        // setPlotColor is called.
        if(addDefaultSensor)
        {
            sensor = new ConnectedSensorParameters(-1, -1, 0, -1, 1, 0, null, 0);
            Random rnd = new Random();
            plotColor = Color.argb(255,rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
       }
    }
    /**
     * Looks up the parameters for the given sensor type through the shared LoggerEventHandler,
     * attaches them to the branch's sensor, and copies that info's sensor id into the user sensor
     * id. Nothing happens when the branch has no sensor.
     */
    public void setSensorType(EnumSensors sensor)
    {
        if(this.sensor != null) {
            this.sensor.setSensorInfo(LoggerEventHandler.sharedInstance().getSensorParameters(sensor));
            // The user sensor id comes from the info set on the line above, so the two steps must
            // keep this order.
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
     * This replaces any current data set with an empty one, so earlier samples and the data set's
     * visibility and highlight state are dropped.
     */
    public void createSensorData(EnumDataOrigen enumDataOrigen)
    {
        // Only the data set is replaced; the branch's enumDataOrigen field keeps its value, so
        // callers that want the two to match set it themselves, as updateBranchNameAndDataSet
        // does.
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

    public void setParentBranch(MiLABXDataBranch parent)
    {
        this.parentBranch = parent;
    }
    public MiLABXDataBranch getParentBranch()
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
     * The name is refreshed first, then the old data is cleared and replaced with an empty set.
     * The set's type follows the folder's current sampling type.
     */
    public void updateBranchNameAndDataSet() {
        updateBranchName();
        // The old set is emptied before the reference is dropped, so any other holder of that same
        // set also sees it empty.
        sensorData.clear();
        sensorData = null;
        // Sampling type 3 uses photogate data
        enumDataOrigen = dataFolder.getSamplingType()==ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE ? EnumDataOrigen.PHOTOGATE : EnumDataOrigen.EXTERNAL_SENSOR;
        createSensorData(enumDataOrigen);
    }

    public void updateBranchName() {
        // The unit comes from the selected view and the name from the measurement. Both are
        // localized against the application context.
        String unitName = AppUtils.localizeString(MiLABXApplication.sharedInstance().getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext().getApplicationContext(), sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getViews().get(viewIndex).getMeasuredUnitsName());

        branchUnit = unitName;
        branchName = AppUtils.localizeString(MiLABXApplication.sharedInstance().getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext().getApplicationContext(), sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getName());
    }

    public SensorData getSensorData() {
        return sensorData;
    }

    public SensorData getManualSensorData() {
        return manualSampleData;
    }

    /**
     * getReadingMin, getReadingMax, Statistics and several math functions read through this
     * method, so changing the folder's sampling type changes which samples all of them see.
     */
    public SensorData getData() {
        // Sampling type 1 uses the manually sampled data
        if(dataFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE)
            return getManualSensorData();
        else
            return getSensorData();
    }

    /**
     * Visibility and highlight live on the current data set, not on the branch, so a new data set
     * starts from its own state.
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
     * The unit is appended only when it is non-empty. For example, the name "Temperature" with the
     * unit "°C" gives "Temperature ( °C )".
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
     * This is the sensor's configured view range, not the recorded values; getReadingMin and
     * getReadingMax give those.
     */
    public float getSensorMinimum() {
        return sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getViews().get(viewIndex).getMinimum();
    }

    public float getSensorMaximum() {
        return sensor.getSensorInfoClone(false).getMeasurement(measurementIndex).getViews().get(viewIndex).getMaximum();
    }

    /**
     * This reads from getData, so the result follows the folder's sampling type: manual samples
     * for type 1, sensor data otherwise.
     */
    public float getReadingMax() {
        return getData().getMaxY();
    }

    public float getReadingMin() {
        return getData().getMinY();
    }

    /**
     * The factor arguments are stored as given and are not derived from the enum arguments, so
     * callers must pass matching pairs.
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

    public void setMidpointBranch(MiLABXDataBranch midpointBranch) {
        this.midpointBranch = midpointBranch;
    }

    public MiLABXDataBranch getMidpointBranch() {
        return  midpointBranch;
    }

    public int getMeasurementIndex() {
        return measurementIndex;
    }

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
     * Changes only the recorded origin; the data set keeps its bar or line type until
     * createSensorData is called.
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

    public EnumExperimentRate getRate() {
        return rate;
    }

    public void setRate(EnumExperimentRate rate) {
        this.rate = rate;
    }

    /**
     * The localized name of the branch's measurement, whatever name the branch has been given.
     * Null when the sensor has no such measurement (e.g. a branch with the default sensor).
     */
    public String getBaseName() {
        SensorMeasurementParameters measurement = getMeasurementParameters();
        if (measurement == null)
            return null;
        return AppUtils.localizeString(MiLABXApplication.sharedInstance().getPackageName(), MiLABXApplication.sharedInstance().getApplicationContext(), measurement.getName());
    }

    private SensorMeasurementParameters getMeasurementParameters() {
        if (sensor == null)
            return null;
        SensorParameters sensorInfo = sensor.getSensorInfoClone(false);
        return sensorInfo == null ? null : sensorInfo.getMeasurement(measurementIndex);
    }

    /**
     * Also null when viewIndex lies outside the measurement's view list, so the view helpers below
     * never index past its end.
     */
    private MeasurementViewParameters getViewParameters() {
        SensorMeasurementParameters measurement = getMeasurementParameters();
        if (measurement == null || viewIndex < 0 || viewIndex >= measurement.getViews().size())
            return null;
        return measurement.getViewAtIndex(viewIndex);
    }

    /**
     * Null when there is no sensor, no measurement or no such view.
     */
    public ArrayList<SensorViewRange> getViewRanges() {
        MeasurementViewParameters view = getViewParameters();
        return view == null ? null : view.getViewRanges();
    }

    /**
     * False whenever the view cannot be resolved, so it can be called on any branch.
     */
    public boolean isExistStartingScale() {
        MeasurementViewParameters view = getViewParameters();
        return view != null && view.isExistStartingScale();
    }

    /**
     * Needs a resolvable view; isExistStartingScale reports whether one exists with a starting
     * scale.
     */
    public float getStartingMaxScale() {
        return getViewParameters().getMaxStartScale();
    }

    public float getStartingMinScale() {
        return getViewParameters().getMinStartScale();
    }

    /**
     * Counting sensors (drop counter, Geiger-Muller counter) read whole counts from zero.
     */
    public boolean isCounterSensor() {
        if (sensor == null || sensor.getSensorInfoClone(false) == null)
            return false;
        EnumSensors sensorId = sensor.getSensorInfoClone(false).getSensorID();
        return sensorId == EnumSensors.DT_DROP_COUNTER || sensorId == EnumSensors.EN_DT_DROP_COUNTER
                || sensorId == EnumSensors.DT_GEIGER_MULLER_COUNTER || sensorId == EnumSensors.EN_GEIGER_MULLER_COUNTER;
    }

    public boolean isCurveFitFunction() {
        return isCurveFitFunction;
    }

    public void setCurveFitFunction(boolean curveFitFunction) {
        isCurveFitFunction = curveFitFunction;
    }

    public boolean isErrorBarFunction() {
        return isErrorBarFunction;
    }

    public void setErrorBarFunction(boolean errorBarFunction) {
        isErrorBarFunction = errorBarFunction;
    }

    public void setEquivalentPointIndex(int equivalentPointIndex) {
        this.equivalentPointIndex = equivalentPointIndex;
    }

    public int getIndexForFile() {
        return indexForFile;
    }

    public void setIndexForFile(int indexForFile) {
        this.indexForFile = indexForFile;
    }

    public String getShareGroupName() {
        return shareGroupName;
    }

    public void setShareGroupName(String shareGroupName) {
        this.shareGroupName = shareGroupName;
    }

    public boolean isHasBloodPressureResult() {
        return hasBloodPressureResult;
    }

    public void setHasBloodPressureResult(boolean hasBloodPressureResult) {
        this.hasBloodPressureResult = hasBloodPressureResult;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getMap() {
        return map;
    }

    public void setMap(int map) {
        this.map = map;
    }

    public short getPulse() {
        return pulse;
    }

    public void setPulse(short pulse) {
        this.pulse = pulse;
    }
}
