/*
 * Holds the data and settings of one recorded run of an experiment. Its data branches are plotted
 * series, kept in an ordered list, and sampling settings are taken first from
 * ExperimentSharedPreferences and then from the active workbook setup. Branches enter through
 * addRemoveBranch, addBranch, insertBranch or the rebuild in reset. Later preference edits arrive
 * through handleExperimentSharedPreferencesChange, and setXAxisSensorId picks the x-axis branch
 * and moves it to index 0, where the min/max helpers expect it. Photogate events flow through
 * initTimingParams and then calculateLabMateTimingValue, and two AsyncTasks run function
 * calculation and CSV export against the same branch list.
 */
package fourier.milab.ui.common.data.experiment;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.export.csv.CsvWriter;
import fourier.milab.ui.export.csv.helper.FileHelper;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The whole class is mutable state with no locking, and the CSV export task reads dataBranches on
 * a background thread. Any change to the branch list during an export is therefore seen by that
 * export.
 */
@SuppressWarnings("ALL")
public class MiLABXDataFolder {

    /**
     * Field initializers have already run when this body starts, so samplingType and samplingRate
     * hold the preference values. They are overwritten here only when the workbook has an active
     * setup.
     */
    public MiLABXDataFolder(MiLABXExperiment dataExperiment, String folderName, boolean isFromArchive) {
        mDefaultFunctionProps = new MiLABXFunctionSettingsTemplate.DefaultFunctionProps();
        this.dataExperiment = dataExperiment;
        this.isFromArchive = isFromArchive;
        this.folderName = folderName;
        // All four default function indices start at -1, the same sentinel this class uses for
        // unset channel and sensor selections.
        mDefaultFunctionProps.branch1Index = -1;
        mDefaultFunctionProps.branch2Index = -1;
        mDefaultFunctionProps.startIndex = -1;
        mDefaultFunctionProps.endIndex = -1;
        // When getActiveSetup returns null, the preference-derived values from the field
        // initializers stay in place.
        if ( MiLABXWorkbookBuilder.getInstance().getActiveSetup() != null)
        {
            samplingType = MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type;
            // The setup stores the rate as a raw value, so EnumExperimentRate.fromValue maps it
            // back to the enum before it replaces the preference rate.
            samplingRate = EnumExperimentRate.fromValue(MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_rate);
        }
    }
    MiLABXExperiment dataExperiment;
    boolean isFromArchive;
    boolean isAutoscaleOn = false;
    boolean isFromWorkbook = false;
    boolean isUsed = false;
    /**
     * Runs before the constructor body. The constructor's active-setup branch may replace this
     * value.
     */
    int samplingType = ExperimentSharedPreferences.sharedInstance().getSamplingType();
    EnumExperimentRate samplingRate = ExperimentSharedPreferences.sharedInstance().getRate();
    EnumSamplingRateUnit samplingRateUnit = EnumSamplingRateUnit.samplesPerSecond;
    int duration = ExperimentSharedPreferences.sharedInstance().getDuration();
    /**
     * Computed once, during field initialization, from the preference rate. It is not recomputed
     * when the constructor or setSamplingRate later changes samplingRate.
     */
    public float timeMultiplier = (float) AppUtils.getExperimentInterval(samplingRate).TimeMultiplier;
    String notes = "";
    private String videoPath = "";
    /**
     * Backing list for getVideoPath, which returns its first entry. setVideoPath replaces the
     * whole list with a single-path list.
     */
    private List<String> videosPaths = new ArrayList<>();
    public boolean isVideoSynActive = false;
    private String pdfPath = "";
    boolean isFromShareToComapre = false;
    boolean isManualCalculation = false;
    String manualSamplingTitle = ExperimentSharedPreferences.sharedInstance().getManualSamplingTitle();
    String manualSamplingUnit = ExperimentSharedPreferences.sharedInstance().getManualSamplingUnit();
    /**
     * Filled by setXaxisCustomValues with the distinct x values of every branch, sorted ascending.
     */
    ArrayList<Float> xAxisCustomValues = new ArrayList<>();
    /**
     * One counter per branch position. getCurrentColumnIndex and updateCurrentColumnIndex create
     * entries lazily, and clearCurrentColumnIndexArray resets them to zero.
     */
    ArrayList<Integer> tableColumnsCurrentIndexList = new ArrayList<>();
    /**
     * Per-branch x values, indexed by branch position. They can be rebuilt from a bracketed comma
     * list by setCalculatedXvalsFromString.
     */
    ArrayList<Float> calculatedXvals = new ArrayList<>();
    boolean isPredictionOn = ExperimentSharedPreferences.sharedInstance().getIsPredictionOn();
    int predictionStage = 0;
    /**
     * EMPTY means the x axis is time, or sample number in manual sampling. Any other value means
     * another sensor's branch supplies the x values.
     */
    EnumSensors XAxisSensorId = EnumSensors.EMPTY;
    int XAxisSensorChannel;
    int XAxisSensorMeasurement;
    int XAxisSensorView;
    int XAxisSensorIndex;
    /**
     * -1 marks no selection. The four values are copied from preferences in
     * handleExperimentSharedPreferencesChange and compared field by field in compare.
     */
    int basedOnSensorIdSelection = -1, basedOnSensorChannel = -1, basedOnSensorMeasurement = -1, basedOnSensorView = -1;
    float startSamplingValue = 0;
    int startSamplingCriteria = 1;
    /**
     * Always two slots. setHighlighted fills both from the caller's array.
     */
    private Highlight[] indicesToHighlight = new Highlight[2];
    boolean isChanged;
    String folderName = "";
    /**
     * xAxisBranch is located only by setXAxisSensorId and stays null when no branch matches the
     * chosen sensor.
     */
    MiLABXDataBranch functionBranch1, functionBranch2, xAxisBranch;
    ArrayList<MiLABXDataBranch> dataBranches = new ArrayList<>();
    ArrayList<MiLABXDataBranch> fftBranches = new ArrayList<>();
    /**
     * After initTimingParams this holds 14 entries, one per timing channel number 0 to 13.
     */
    ArrayList<CTimingData> timingChannels = new ArrayList<>();
    /**
     * Channel numbers of the first and second gates to rise in the current measurement, or -1 when
     * none has risen yet. Two-gate calculations reset both to -1 after producing a value.
     */
    int tirstTimingChannel = -1;
    int secondTimingChannel = -1;
    String mCSVContent = "";
    /**
     * formerTime and formerVelocity prime the one-gate acceleration case. pendulumCounter and
     * pendulumformerTime0 carry the pendulum period count and its reference rise time, and all
     * four are reset by initTimingParams.
     */
    double formerTime;
    double formerVelocity;
    int pendulumCounter;
    double pendulumformerTime0;
    /**
     * Recomputed by addRemoveBranch and otherwise set through setHasLocationData. compare treats
     * it as one of the settings two folders must share.
     */
    boolean hasLocationData;
    boolean hasVideo;
    int timing1;
    int timing2;
    /**
     * distance and width are copied from preferences by handleExperimentSharedPreferencesChange.
     * calculateLabMateTimingValue reads the preference values directly rather than these fields.
     */
    float distance;
    float width;

    /**
     * Holds at most one listener per class simple name, because registration first removes
     * listeners of the same simple name.
     */
    ArrayList<MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener> functionCalcListeners = new ArrayList<>();
    MiLABXFunctionSettingsTemplate.DefaultFunctionProps mDefaultFunctionProps;

    /**
     * Rise and fall timestamps, in microseconds, of one timing channel, with -1 meaning the edge
     * has not been seen. Every new instance starts with both times at -1, since the constructor
     * body sets nothing.
     */
    static public class CTimingData {
        long riseTime = -1;
        long fallTime = -1;

        public CTimingData(int riseTime, int fallTime) {
        }
    }

    /**
     * Result of one timing calculation. mConvertedVal is the value in seconds or a derived
     * quantity, and mShouldAdd false marks a result that only primes internal state and is not
     * meant as a sample.
     */
    static public class ShouldAddAndVal {
        ShouldAddAndVal(double convertedVal, boolean shouldAdd) {
            this.mConvertedVal = convertedVal;
            mShouldAdd = shouldAdd;
        }

        double mConvertedVal;

        boolean mShouldAdd;
    }

    public int getPredictionStage() {
        return predictionStage;
    }
    public int getXAxisSensorChannel() { return XAxisSensorChannel; }
    public int getXAxisSensorMeasurement() { return XAxisSensorMeasurement; }
    public int getXAxisSensorView() { return XAxisSensorView; }
    public int getXAxisSensorIndex() { return XAxisSensorIndex; }
    public int getBasedOnSensorIdSelection() { return basedOnSensorIdSelection; }
    public int getBasedOnSensorChannel() { return basedOnSensorChannel; }
    public int getBasedOnSensorMeasurement() { return basedOnSensorMeasurement; }
    public int getBasedOnSensorView() { return basedOnSensorView; }
    public float getStartSamplingValue() {
        return startSamplingValue;
    }
    public int getStartSamplingCriteria() { return startSamplingCriteria; }
    public Highlight[] getIndicesToHighlight() {
        return indicesToHighlight;
    }
    public boolean getAutoscaleOn() {
        return isAutoscaleOn;
    }
    public boolean isChanged() { return isChanged; }
    public boolean getIsPredictionOn(){
        return isPredictionOn;
    }
    public EnumSensors getXAxisSensorId() {
        return XAxisSensorId;
    }
    /**
     * With no x-axis sensor, the label is the custom manual title when getIsCustomManualSampling
     * holds, the "Sample Number" string for other manual sampling, and the time string for every
     * other sampling type.
     */
    public String getXAxisPlotLabel() {
        if (XAxisSensorId.getVal() == EnumSensors.EMPTY.getVal())
        {
            if (samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE)
            {
                if (getIsCustomManualSampling()) return getManualSamplingTitle();
                return MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.SampleNumber);
            }
            else
                return MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.Time);
        }
        // Depends on xAxisBranch having been found by setXAxisSensorId.
        // handleExperimentSharedPreferencesChange sets XAxisSensorId without updating xAxisBranch,
        // so after that call this may read a stale or null branch.
        return xAxisBranch.getBranchName(false);
    }
    /**
     * Follows the same branches as getXAxisPlotLabel. The difference is that non-custom manual
     * sampling has an empty unit and time-based sampling returns the seconds string.
     */
    public String getXAxisPlotUnit() {
        if (XAxisSensorId.getVal() == EnumSensors.EMPTY.getVal()) {

            if (samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
                if (getIsCustomManualSampling()) return getManualSamplingUnit();
                return "";
            }
            else
                return MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.s);
        }
        return xAxisBranch.getBranchUnit();
    }
    /**
     * Returns false at once whenever this folder's isChanged flag is set, whatever the other
     * folder holds. Otherwise it requires equal rate, rate unit, location, prediction and video
     * flags, duration and based-on selection, then matches branches position by position. Example:
     * two folders with the same sensors in swapped order compare unequal. samplingType, notes and
     * the x-axis sensor are not among the compared fields.
     */
    public boolean compare(MiLABXDataFolder folderToCompare){
        boolean result = true;
        if(isChanged)
            return false;
        result = (result && samplingRate == folderToCompare.samplingRate &&
                samplingRateUnit == folderToCompare.samplingRateUnit && hasLocationData == folderToCompare.hasLocationData && isPredictionOn == folderToCompare.isPredictionOn && hasVideo == folderToCompare.hasVideo && duration == folderToCompare.duration &&
                basedOnSensorChannel == folderToCompare.basedOnSensorChannel && basedOnSensorIdSelection == folderToCompare.basedOnSensorIdSelection &&
                basedOnSensorMeasurement == folderToCompare.basedOnSensorMeasurement && basedOnSensorView == folderToCompare.basedOnSensorView && dataBranches.size() == folderToCompare.dataBranches.size());
        if (result == false)
            return result;
        // Pairs branches by index, which is valid only because the size check above passed. Each
        // pair must share user sensor id, measurement index and view index.
        for(int a = 0; a < dataBranches.size(); a++) {
            result = (result &&
                    dataBranches.get(a).getConnectedSensorParameters().getUserSensorId().getVal() == (folderToCompare.dataBranches.get(a).getConnectedSensorParameters().getUserSensorId().getVal()) &&
                    dataBranches.get(a).getMeasurementIndex() == folderToCompare.dataBranches.get(a).getMeasurementIndex() &&
                    dataBranches.get(a).getViewIndex() == folderToCompare.dataBranches.get(a).getViewIndex());
            if (result == false)
                return result;
        }
        return result;
    }
    public MiLABXDataBranch getFunctionBranch1() { return functionBranch1;}
    public MiLABXDataBranch getFunctionBranch2() { return functionBranch2; }
    public int getSamplingType(){
        return samplingType;
    }
    public EnumExperimentRate getSamplingRate() { return samplingRate; }
    public EnumSamplingRateUnit getSamplingRateUnit() { return samplingRateUnit; }
    public int getDuration(){ return duration; }
    public boolean getIsArchive() {
        return isFromArchive;
    }
    public boolean getIsUsed() {
        return isUsed;
    }
    public void setXAxisSelectionIndex(int index) { XAxisSensorIndex = index; }
    public void setPredictionStage(int stage) {
        predictionStage = stage;
    }
    /**
     * Matches each branch on sensor id (taken from getSensorInfoClone(false)), channel,
     * measurement index and view index. When several branches match, the last one in list order
     * wins. When none matches, xAxisBranch stays null and the list order is left unchanged.
     */
    public void setXAxisSensorId(EnumSensors sensorId, int XAxisSensorChannel, int XAxisSensorMeasurement, int XAxisSensorView) {
        XAxisSensorId = sensorId;
        this.XAxisSensorChannel = XAxisSensorChannel;
        this.XAxisSensorMeasurement = XAxisSensorMeasurement;
        this.XAxisSensorView = XAxisSensorView;
        xAxisBranch = null;
        for (MiLABXDataBranch branch : dataBranches)
        {
            if (branch.sensor.getSensorInfoClone(false).getSensorID().getVal() == XAxisSensorId.getVal() &&
                    branch.sensor.getChannelNumber() == this.XAxisSensorChannel &&
                    branch.measurementIndex == this.XAxisSensorMeasurement &&
                    branch.viewIndex == this.XAxisSensorView)
                xAxisBranch = branch;
        }
        // keep the x-axis branch first
        if (xAxisBranch != null && dataBranches.get(0) != xAxisBranch ) {
            // A swap, not a move, so the former first branch takes the x-axis branch's old slot.
            // Example: [A, B, C] with C chosen becomes [C, B, A]. getXMaxValue and getXMinValue
            // read index 0 as the x-axis branch.
            int swapIndex = dataBranches.indexOf(xAxisBranch);
            java.util.Collections.swap(dataBranches, 0, swapIndex);
        }
    }
    public void setAutoscaleOn(boolean isAutoscaleOn) {
        this.isAutoscaleOn = isAutoscaleOn;
    }
    /**
     * Turning prediction on or off always sends the stage back to 0. Turning it off also empties
     * each branch's prediction data set and detaches it from the branch, which makes
     * hasPredictionData false afterwards.
     */
    public void setIsPredictionOn(boolean isPredictionOn) {
        this.isPredictionOn = isPredictionOn;
        this.predictionStage = 0;
        if (this.isPredictionOn == false) {
            for (MiLABXDataBranch branch : dataBranches) {
                LineDataSet predictDataSet = branch.getPredictionDataSet();
                if (predictDataSet != null) {
                    predictDataSet.clear();
                    branch.setPredictionDataSet(null);
                }
            }
        }
    }
    /**
     * Stores only the sensor id selection. The channel, measurement and view fields keep their
     * values until handleExperimentSharedPreferencesChange copies them from preferences.
     */
    public void setBasedOnSensorIdSelection(int basedOnSensorIdSelection, int basedOnSensorChannel, int basedOnSensorMeasurement, int basedOnSensorView) {
        this.basedOnSensorIdSelection = basedOnSensorIdSelection;
    }
    public void setStartSamplingValue(float startSampleAtVoltage) {
        this.startSamplingValue = startSampleAtVoltage;
    }
    public void setStartSamplingCriteria(int startSampleWhenVoltageIs) {
        this.startSamplingCriteria = startSampleWhenVoltageIs;
    }
    /**
     * highlighted must have at least two slots, and a null slot clears the matching entry.
     * Non-null entries are stored as new Highlight objects built from the caller's, so the
     * caller's references are not kept.
     */
    public void setHighlighted(Highlight[] highlighted) {
        if (indicesToHighlight == null)
            indicesToHighlight = new Highlight[2];
        indicesToHighlight[0] = highlighted[0] == null ? null : new Highlight(highlighted[0]);
        indicesToHighlight[1] = highlighted[1] == null ? null : new Highlight(highlighted[1]);

    }
    public void setIsChanged(boolean isChanged){ this.isChanged = isChanged; }
    public void setFunctionBranch1(MiLABXDataBranch functionBranch1) { this.functionBranch1 = functionBranch1; }
    public void setFunctionBranch2(MiLABXDataBranch functionBranch2) { this.functionBranch2 = functionBranch2; }
    public void setSamplingType(int samplingType){
        this.samplingType = samplingType;
    }
    public void setSamplingRate(EnumExperimentRate samplingRate) { this.samplingRate = samplingRate; }
    public void setSamplingRateUnit(EnumSamplingRateUnit samplingRateUnit){
        this.samplingRateUnit = samplingRateUnit;
    }
    public void setDuration(int duration){
        this.duration = duration;
    }
    public void setIsArchive(boolean isArchive){
        this.isFromArchive = isArchive;
    }
    public void setIsUsed(boolean isUsed){
        this.isUsed = isUsed;
    }
    public void setManualSamplingTitle(String manualSamplingTitle)
    {
        this.manualSamplingTitle = manualSamplingTitle;
    }
    public String getManualSamplingTitle()
    {
        return manualSamplingTitle;
    }
    public void setManualSamplingUnit(String manualSamplingUnit)
    {
        this.manualSamplingUnit = manualSamplingUnit;
    }
    public String getManualSamplingUnit()
    {
        return manualSamplingUnit;
    }
    /**
     * True only in manual sampling with both a non-empty unit and a non-empty title. If either is
     * blank, plot labels fall back to sample number and an empty unit.
     */
    public boolean getIsCustomManualSampling()
    {
        return  ((samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) && !getManualSamplingUnit().isEmpty() && !getManualSamplingTitle().isEmpty());
    }
    public void setIsManualCalculation(boolean isManuaCalculation){
        this.isManualCalculation = isManuaCalculation;
    }
    public boolean getIsManualCalculation(){
        return this.isManualCalculation;
    }
    /**
     * Builds the union of x values over all branches, skipping duplicates with a linear contains
     * check, then sorts ascending. Example: branch x values [0, 1, 2] and [1, 3] give [0, 1, 2,
     * 3].
     */
    public void setXaxisCustomValues(){
        xAxisCustomValues.clear();
        for (MiLABXDataBranch branch : getDataBranches())
            for(int i = 0; i < branch.getData().getLineDataSet().getValues().size(); i++)
            {
                Float val = branch.getData().getLineDataSet().getValues().get(i).getX();
                if (!xAxisCustomValues.contains(val))
                    xAxisCustomValues.add(val);
            }
        Collections.sort(xAxisCustomValues);
    }
    public ArrayList<Float>  getXaxisCustomValues(){

        return xAxisCustomValues;
    }
    /**
     * Creates a zero entry when index is past the end. ArrayList.add(index, 0) accepts only index
     * equal to the current size, so callers must grow the list one position at a time.
     */
    public int getCurrentColumnIndex(int index){

        if(index >= tableColumnsCurrentIndexList.size())
            tableColumnsCurrentIndexList.add(index, 0);

        return tableColumnsCurrentIndexList.get(index);
    }
    /**
     * The first call for a new position stores 0, and each later call adds 1. Example: on an empty
     * list, update(0) gives [0], and a second update(0) gives [1]. The same one-position-at-a-time
     * growth rule as getCurrentColumnIndex applies.
     */
    public void updateCurrentColumnIndex(int index){

        if(index >= tableColumnsCurrentIndexList.size())
            tableColumnsCurrentIndexList.add(index, 0);
        else
            tableColumnsCurrentIndexList.set(index, tableColumnsCurrentIndexList.get(index) + 1);
    }
    /**
     * The argument selects a folder of the active experiment, which need not be this one. The
     * counter list is sized to that folder's branch count, with every counter reset to 0.
     */
    public void clearCurrentColumnIndexArray(int getFolderAtIndex){

        tableColumnsCurrentIndexList.clear();

        for(int i = 0; i < MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(getFolderAtIndex).getDataBranches().size(); i++){
            tableColumnsCurrentIndexList.add(i,0);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a branch index with no stored value. There is no
     * default.
     */
    public float getCalculatedXvalAtBranch(int index){
        return calculatedXvals.get(index);
    }

    public ArrayList<Float>  getCalculatedXvals(){

        return calculatedXvals;
    }

    /**
     * Overwrites an existing slot. Otherwise it inserts at branchIndex, which must then equal the
     * current size.
     */
    public void updateXvalAtIndex(int branchIndex,float newCalculatedValue){

        if(calculatedXvals.size() > branchIndex )
            calculatedXvals.set(branchIndex, newCalculatedValue);
        else
            calculatedXvals.add(branchIndex, newCalculatedValue);

    }

    /**
     * Accepts the text form of a float list. Example: "[1.5, 2.0]" loses its brackets, is split on
     * commas, and each part is trimmed, giving [1.5, 2.0]. Empty parts such as those from "[]" are
     * skipped, and any non-numeric part throws NumberFormatException after the list has already
     * been cleared.
     */
    public void setCalculatedXvalsFromString(String valusesList){
        calculatedXvals.clear();

        valusesList = valusesList.replaceAll("[\\[\\]]", "");

        for (String val : valusesList.split(","))
        {
            if (!val.trim().isEmpty())
                calculatedXvals.add(Float.parseFloat(val.trim()));
        }


    }
    /**
     * Empties every branch's recorded and predicted points and drops function-derived branches.
     * For archive folders and BLE sessions it then rebuilds the branch list from the currently
     * selected sensors. The folder always ends up as a non-archive folder with no
     * function-calculation listeners.
     */
    public void reset(boolean isBLE)
    {
        folderName = "";
        ArrayList<MiLABXDataBranch> toDelete = new ArrayList<>();
        for (MiLABXDataBranch branch : dataBranches)
        {
            if (branch.getData() != null)
            {
                // Entry objects are passed to Entry.recycleInstances only in event-based sampling.
                // In other sampling types the data is just cleared.
                if (samplingType == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
                {
                    Entry.recycleInstances(branch.getData().getLineDataSet().getValues());
                }
                branch.getData().clear();
            }
            if (branch.getPredictionDataSet() != null)
            {
                Entry.recycleInstances(branch.getPredictionDataSet().getValues());
                branch.getPredictionDataSet().clear();
            }
            // Branches produced by functions or Fourier transforms are removed rather than
            // cleared, because they cannot be refilled from a sensor.
            if (branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION ||
                    branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM)
                toDelete.add(branch);

        }

        // Removal happens after the loop because removing from dataBranches inside the for-each
        // above would throw ConcurrentModificationException.
        for (MiLABXDataBranch branch : toDelete)
            dataBranches.remove(branch);
        toDelete.clear();

        // An archive folder loses all its branches. They are recreated from the selected sensors
        // only when isBLE is false, so an archive reset with isBLE true leaves the folder with no
        // branches.
        if (isFromArchive)
        {
            dataBranches.clear();
            if (!isBLE)
                for (Map.Entry<String, ConnectedSensorParameters> sensorEntry : LoggerEventHandler.sharedInstance().getSelectedSensorsList().entrySet()) {
                    ConnectedSensorParameters selectedSensorParameter = sensorEntry.getValue();
                    String sensorId = sensorEntry.getKey();
                    String[] sensorIdParts = sensorId.split("#");
                    MiLABXDataBranch dataBranch = new MiLABXDataBranch(this,
                            selectedSensorParameter,
                            Integer.parseInt(sensorIdParts[2]),
                            Integer.parseInt(sensorIdParts[3]),
                            (getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) ? MiLABXDataBranch.EnumDataOrigen.PHOTOGATE : MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
                    addBranch(dataBranch);
                }
        }
        else if (isBLE)
        {
            dataBranches.clear();
            for (Map.Entry<String, ConnectedSensorParameters> sensorEntry : LoggerEventHandler.sharedInstance().getSelectedSensorsList().entrySet()) {
                ConnectedSensorParameters selectedSensorParameter = sensorEntry.getValue();
                String sensorId = sensorEntry.getKey();
                String[] sensorIdParts = sensorId.split("#");
                MiLABXDataBranch dataBranch = new MiLABXDataBranch(this,
                        selectedSensorParameter,
                        Integer.parseInt(sensorIdParts[2]),
                        Integer.parseInt(sensorIdParts[3]),
                        (getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) ? MiLABXDataBranch.EnumDataOrigen.PHOTOGATE : MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
                addBranch(dataBranch);
            }
        }
        isFromArchive = false;
        if (functionCalcListeners != null)
            functionCalcListeners.clear();
    }
    /**
     * Copies every experiment setting from the given preferences into this folder. It does not
     * call setXAxisSensorId, so xAxisBranch and the branch order are left unchanged even when the
     * x-axis sensor id changes.
     */
    public void handleExperimentSharedPreferencesChange(ExperimentSharedPreferences updateSharedPreferems)
    {

        basedOnSensorChannel = updateSharedPreferems.getBasedOnSensorChannel();
        basedOnSensorIdSelection = updateSharedPreferems.getBasedOnSensorIdSelection();
        basedOnSensorMeasurement = updateSharedPreferems.getBasedOnSensorMeasurement();
        basedOnSensorView = updateSharedPreferems.getBasedOnSensorView();
        distance = updateSharedPreferems.getDistance();
        isPredictionOn = updateSharedPreferems.getIsPredictionOn();
        duration = updateSharedPreferems.getDuration();
        samplingRate = updateSharedPreferems.getRate();
        startSamplingCriteria = updateSharedPreferems.getStartSamplingCriteria();
        startSamplingValue = updateSharedPreferems.getStartSamplingValue();
        timing1 = updateSharedPreferems.getTiming1();
        timing2 = updateSharedPreferems.getTiming2();
        width = updateSharedPreferems.getWidth();
        // An x-axis sensor is taken from preferences only when more than one sensor is selected.
        // With one or none, the x axis falls back to EMPTY with every index at -1.
        if (LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() > 1) {
            XAxisSensorChannel = updateSharedPreferems.getXAxisSensorChannel();
            XAxisSensorId = updateSharedPreferems.getXAxisSensorId();
            XAxisSensorMeasurement = updateSharedPreferems.getXAxisSensorMeasurement();
            XAxisSensorView = updateSharedPreferems.getXAxisSensorView();
        } else {
            XAxisSensorChannel = -1;
            XAxisSensorId = EnumSensors.EMPTY;
            XAxisSensorMeasurement = -1;
            XAxisSensorView = -1;
        }
        manualSamplingUnit = updateSharedPreferems.getManualSamplingUnit();
        manualSamplingTitle = updateSharedPreferems.getManualSamplingTitle();

        // Branch names and data sets are rebuilt when leaving event-based sampling for auto,
        // manual or triggered sampling, and when switching to any type outside those three.
        // Example: EVENTBASED to AUTO rebuilds, and AUTO to MANUAL only stores the new type.
        int newSamplingType = updateSharedPreferems.getSamplingType();
        if (newSamplingType != samplingType) {
            if (newSamplingType == ExperimentSharedPreferences.AUTOSAMPLING_TYPE || newSamplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE || newSamplingType == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {

                if (samplingType == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                    // The type is stored before the loop so each branch's
                    // updateBranchNameAndDataSet call sees the new sampling type.
                    samplingType = newSamplingType;

                    for (MiLABXDataBranch branch : dataBranches)
                        branch.updateBranchNameAndDataSet();
                }
                samplingType = newSamplingType;
            } else {
                samplingType = newSamplingType;

                for (MiLABXDataBranch branch : dataBranches)
                    branch.updateBranchNameAndDataSet();
            }
        }
    }
    public void addBranch(MiLABXDataBranch branch)
    {
        dataBranches.add(branch);
    }
    /**
     * Inserts the branch right after the first branch with the same user sensor id, keeping an
     * error bar next to its source. When no branch matches, the branch is not added at all.
     */
    public void addErrorBarBranch(MiLABXDataBranch branch)
    {
        EnumSensors sensorId = branch.getConnectedSensorParameters().getUserSensorId();
        for (int a = 0; a < dataBranches.size(); a++)
        {
            if (dataBranches.get(a).getConnectedSensorParameters().getUserSensorId() == sensorId)
            {
                dataBranches.add(a + 1, branch);
                break;
            }
        }
    }
    public void removeErrorBarBranches()
    {
        // Iterates from the end so that removing index a does not shift positions still to be
        // visited.
        for (int a = dataBranches.size() - 1; a >= 0; a--)
        {
            if (dataBranches.get(a).isErrorBarFunction())
            {
                dataBranches.remove(a);
            }
        }
    }
    /**
     * Replaces all FFT branches with this single one. addFftBranches below appends instead.
     */
    public void addFftBranch(MiLABXDataBranch branch) {
        fftBranches.clear();
        fftBranches.add(branch);
    }
    public void addFftBranches(MiLABXDataBranch branch) {
        fftBranches.add(branch);
    }
    /**
     * Either way the branch ends up at index 0, ahead of every existing branch.
     */
    public void insertBranch(MiLABXDataBranch branch)
    {
        if (dataBranches.size() == 0)
            dataBranches.add(branch);
        else
            dataBranches.add(0, branch);
    }
    public ArrayList<MiLABXDataBranch> getDataBranches()
    {
        return dataBranches;
    }
    public ArrayList<MiLABXDataBranch> getFftBranches() {
        return fftBranches;
    }
    public MiLABXDataBranch getBranchAtIndex(int index)
    {
        // Out-of-range indexes, including any index on an empty list, give null instead of
        // throwing.
        if (index < 0 || index > dataBranches.size() - 1)
            return null;
        return dataBranches.get(index);
    }
    /**
     * With a time x-axis it returns the largest getMaxX of all branches, so an empty list gives
     * -Float.MAX_VALUE. With a sensor x-axis it returns the max Y of branch 0, which
     * setXAxisSensorId keeps as the x-axis branch. Example: x from a sensor whose readings span 2
     * to 9 gives 9.
     */
    public float getXMaxValue()
    {
        float retVal = -Float.MAX_VALUE;

        if (XAxisSensorId == EnumSensors.EMPTY) {
            for (MiLABXDataBranch branch : dataBranches) {
                float branchVal = branch.getData().getMaxX();
                if (branchVal > retVal)
                    retVal = branchVal;
            }
        }
        else retVal = dataBranches.get(0).getData().getMaxY();

        return retVal;
    }
    /**
     * Returns 0 for an empty list. Otherwise it mirrors getXMaxValue with minima, reading min Y of
     * branch 0 when the x axis is a sensor.
     */
    public float getXMinValue()
    {
        if (dataBranches.size() == 0)
            return 0;
        float retValue = Float.MAX_VALUE;
        if (XAxisSensorId == EnumSensors.EMPTY) {
            for (MiLABXDataBranch branch : dataBranches) {
                float branchVal = branch.getData().getMinX();
                if (branchVal < retValue)
                    retValue = branchVal;
            }
        }
        else retValue = dataBranches.get(0).getData().getMinY();
        return retValue;
    }
    /**
     * Largest point count among branches, or 0 with no branches. The CSV export uses it as the
     * number of rows to try.
     */
    public int getMaxSize()
    {
        if (dataBranches.size() == 0)
            return 0;
        int retValue = Integer.MIN_VALUE;

        for (MiLABXDataBranch branch : dataBranches) {
            int branchValue = branch.getData().size();
            if (branchValue > retValue)
                retValue = branchValue;
        }
        return retValue;
    }
    /**
     * With no branches nothing lowers the start value, so the result is Integer.MAX_VALUE.
     */
    public int getMinSize()
    {
        int retValue = Integer.MAX_VALUE;

        for (MiLABXDataBranch branch : dataBranches) {
            int branchValue = branch.getData().size();
            if (retValue > branchValue)
                retValue = branchValue;
        }
        return retValue;
    }

    /**
     * For removal, the first branch whose channel and sub-channel match is taken, and
     * measurementIndex and viewIndex are not consulted. When nothing matches, null is returned and
     * remove(null) leaves the list unchanged. For addition, the new branch goes to the end with a
     * PHOTOGATE origin in event-based sampling and EXTERNAL_SENSOR otherwise.
     */
    public MiLABXDataBranch addRemoveBranch(ConnectedSensorParameters connectedSensorParameters, int measurementIndex, int viewIndex, boolean add)
    {
        MiLABXDataBranch resultBranch = null;
        if (!add) {
            for (MiLABXDataBranch branch : dataBranches)
            {
                if (connectedSensorParameters.getChannelNumber() == branch.getConnectedSensorParameters().getChannelNumber() &&
                        connectedSensorParameters.getSubChannelNumber() == branch.getConnectedSensorParameters().getSubChannelNumber()) {
                    resultBranch = branch;
                    break;
                }
            }
           dataBranches.remove(resultBranch);
        }
        else {
            resultBranch = new MiLABXDataBranch(this, connectedSensorParameters, measurementIndex, viewIndex, (getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)? MiLABXDataBranch.EnumDataOrigen.PHOTOGATE : MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR );
            dataBranches.add(resultBranch);
        }

        // hasLocationData is recomputed after every add or remove. It is true only when
        // DEVICE_INTERNAL_LOCATION branches with measurement index 0 and with measurement index 1
        // are both present.
        boolean hasLEDChannel0 = false, hasLEDChannel1 = false;
        for (MiLABXDataBranch currBranch : dataBranches)
        {
            if (currBranch.getConnectedSensorParameters().getUserSensorId() == EnumSensors.DEVICE_INTERNAL_LOCATION && currBranch.measurementIndex == 0)
                hasLEDChannel0 = true;
            if (currBranch.getConnectedSensorParameters().getUserSensorId() == EnumSensors.DEVICE_INTERNAL_LOCATION && currBranch.measurementIndex == 1)
                hasLEDChannel1 = true;
        }
        hasLocationData = (hasLEDChannel0 && hasLEDChannel1);

        return resultBranch;
    }
    /**
     * Backwards iteration keeps removals from skipping the element that slides into the removed
     * slot.
     */
    public void removeCurveFitBranches()
    {
        for (int a = dataBranches.size() - 1; a >= 0; a--)
        {
            if (dataBranches.get(a).isCurveFitFunction)
            {
                dataBranches.remove(a);
            }
        }
    }
    public boolean containCurveFitBranch()
    {
        for (int a = dataBranches.size() - 1; a >= 0; a--)
            if (dataBranches.get(a).isCurveFitFunction)
                return true;

        return false;
    }
    /**
     * A folder counts as empty unless some branch has more than one recorded or predicted point,
     * so a single point still counts as empty. Example: one branch holding one point returns true.
     */
    public boolean isEmpty(){
        for (MiLABXDataBranch branch : dataBranches)
        {
            int branchPointsCount = 0;
            int predictPointCount = 0;

            if (branch.getData() != null)
                branchPointsCount = branch.getData().size();
            if (branch.getPredictionDataSet() != null)
                predictPointCount = branch.getPredictionDataSet().getEntryCount();

            if (branchPointsCount > 1 || predictPointCount > 1)
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Unlike isEmpty, a single prediction entry is enough here to return true.
     */
    public boolean hasPredictionData(){

        for (MiLABXDataBranch branch : dataBranches) {
            ILineDataSet predictionDataSet = branch.getPredictionDataSet();
            if (predictionDataSet != null && predictionDataSet.getEntryCount() != 0) {
                return true;
            }
        }
        return false;
    }
    public boolean getHasVideo() {
        return hasVideo;
    }
    public void setHasVideo(boolean hasVideo){
        this.hasVideo = hasVideo;
    }
    public String getNotes(){
        return notes;
    }
    public void setNotes(String notes){
        this.notes = notes;
    }
    /**
     * Returns the first stored path, and an empty string when the list is null or empty.
     */
    public String getVideoPath() {
        if(videosPaths != null && !videosPaths.isEmpty())
            return videosPaths.get(0);
        else
            return "";
    }
    /**
     * Replaces any existing paths with a one-element list. The separate videoPath field is not
     * touched.
     */
    public void setVideoPath(String path) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        setVideosPaths(paths);
    }
    public List<String> getVideosPaths() {
        return videosPaths;
    }
    /**
     * Stores the caller's list itself, so later changes to that list show through getVideosPaths
     * and getVideoPath.
     */
    public void setVideosPaths(List<String> videoPaths) {
        this.videosPaths = videoPaths;
    }
    public String getPdfPath() { return pdfPath; }
    public void setPdfPath(String pdfPath) { this.pdfPath = pdfPath; }
    public void setHasLocationData(boolean hasLocationData) {
        this.hasLocationData = hasLocationData;
    }
    public boolean getHasLocationData() { return hasLocationData; }

    /*LabMate calculation methods start*/
    public void initTimingParams() {
        // Must run before calculateLabMateTimingValue, which indexes timingChannels by channel
        // number. It restores every gate and pendulum/acceleration tracker to its unset value.
        timingChannels.clear();
        for (int i = 0; i < 14; i++) {
            timingChannels.add(new CTimingData(-1, -1));
        }
        tirstTimingChannel = -1;
        secondTimingChannel = -1;

        pendulumformerTime0 = -1;
        pendulumCounter = 0;
        formerVelocity = -1;
        formerTime = -1;
    }
    /**
     * Rising edges only record state and return null. A falling edge on a channel that has risen
     * triggers the calculation for the given trigger type, using the first and second channels to
     * rise. Times are microseconds divided by 1,000,000 to give seconds, and null means there is
     * not yet enough data for a value.
     */
    public ShouldAddAndVal calculateLabMateTimingValue(CTimingInfo info, AppUtils.eTimingTriggerType eTimingTriggerType) {
        CTimingData currentTiming;
        try {
            // A channel number outside 0 to 13, or any call before initTimingParams has filled the
            // list, lands here and yields null.
            currentTiming = timingChannels.get(info.getChannelNumber());
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }

        if (info.getIsRising()) {
            currentTiming.riseTime = info.getEventTimeInMicroSeconds();
            currentTiming.fallTime = -1;
            // The first channel to rise claims the first-gate slot. A later rise on a different
            // channel takes the second slot only while that slot is still free.
            if (tirstTimingChannel == -1 || tirstTimingChannel == info.getChannelNumber()) {
                tirstTimingChannel = info.getChannelNumber();
            }
            else {
                if (info.getChannelNumber() != tirstTimingChannel) {
                    if (secondTimingChannel == -1)
                        secondTimingChannel = info.getChannelNumber();
                }
            }
            return null;
        }
        else {
            // rise time took place before, so that we can calculate
            if (currentTiming.riseTime == -1)
                return null;
            // The fall time is stored on the event's own channel. The formulas below read
            // tirstTimingChannel and secondTimingChannel, which need not be this channel.
            currentTiming.fallTime = info.getEventTimeInMicroSeconds();
            switch (eTimingTriggerType) {
                // Blocking time of the first gate. Example: rise at 1,000,000 µs and fall at
                // 1,250,000 µs give 0.25 s. Clearing both times afterwards makes the next pass
                // start fresh while the gate stays claimed.
                case TIMING_TYPE_TIME_ONE_GATE:{
                    if (timingChannels.get(tirstTimingChannel).riseTime != -1 && timingChannels.get(tirstTimingChannel).fallTime != -1 &&
                            (timingChannels.get(tirstTimingChannel).fallTime - timingChannels.get(tirstTimingChannel).riseTime) >= 0)
                    {
                        double timeDiff = (double)(timingChannels.get(tirstTimingChannel).fallTime - timingChannels.get(tirstTimingChannel).riseTime)/1000000.0;
                        boolean shouldAdd = true;
                        ShouldAddAndVal retVal =  new ShouldAddAndVal(timeDiff, shouldAdd);

                        timingChannels.get(tirstTimingChannel).riseTime = -1;
                        timingChannels.get(tirstTimingChannel).fallTime = -1;
                        return retVal;
                    }
                    break;
                }
                // Speed through one gate is width/100 divided by the blocking time. Example: width
                // 5 gives 0.05, and over 0.25 s the result is 0.2.
                case TIMING_TYPE_VELOCITY_ONE_GATE:{
                    if (timingChannels.get(tirstTimingChannel).riseTime != -1 && timingChannels.get(tirstTimingChannel).fallTime != -1 &&
                            (timingChannels.get(tirstTimingChannel).fallTime - timingChannels.get(tirstTimingChannel).riseTime) >= 0)
                    {
                        double timeDiff = (double)(timingChannels.get(tirstTimingChannel).fallTime - timingChannels.get(tirstTimingChannel).riseTime)/1000000.0;
                        boolean shouldAdd = true;
                        ShouldAddAndVal retVal =  new ShouldAddAndVal(timeDiff, shouldAdd);
                        double width = (double)ExperimentSharedPreferences.sharedInstance().getWidth();
                        width /= 100;
                        retVal.mConvertedVal = width/retVal.mConvertedVal;


                        timingChannels.get(tirstTimingChannel).riseTime = -1;
                        timingChannels.get(tirstTimingChannel).fallTime = -1;
                        return retVal;
                    }
                    break;
                }
                // Time between the two gates' rising edges, independent of which rose first. Both
                // channels and both gate slots are cleared so the next pair of gates is elected
                // anew.
                case TIMING_TYPE_TIME_TWO_GATES:{
                    if (secondTimingChannel != -1 && timingChannels.get(tirstTimingChannel).riseTime != -1 && timingChannels.get(secondTimingChannel).riseTime != -1)
                    {
                        double timeDiff = (double)(Math.abs(timingChannels.get(secondTimingChannel).riseTime - timingChannels.get(tirstTimingChannel).riseTime))/1000000.0;
                        boolean shouldAdd = true;
                        ShouldAddAndVal retVal =  new ShouldAddAndVal(timeDiff, shouldAdd);

                        timingChannels.get(tirstTimingChannel).riseTime = -1;
                        timingChannels.get(tirstTimingChannel).fallTime = -1;
                        timingChannels.get(secondTimingChannel).riseTime = -1;
                        timingChannels.get(secondTimingChannel).fallTime = -1;

                        tirstTimingChannel = -1;
                        secondTimingChannel = -1;
                        return retVal;
                    }
                    break;
                }
                // Preference distance/100 divided by the rise-to-rise time of the two gates.
                // Example: distance 50 gives 0.5, and over 0.25 s the result is 2.0. Both case
                // labels share this code.
                case TIMING_TYPE_VELOCITY_TWO_GATES:
                case TIMING_TYPE_VELOCITY_COLLISION:{
                    if (secondTimingChannel != -1 && timingChannels.get(tirstTimingChannel).riseTime != -1 && timingChannels.get(secondTimingChannel).riseTime != -1)
                    {
                        double timeDiff = (double)(Math.abs(timingChannels.get(secondTimingChannel).riseTime - timingChannels.get(tirstTimingChannel).riseTime))/1000000.0;
                        boolean shouldAdd = true;
                        ShouldAddAndVal retVal =  new ShouldAddAndVal(timeDiff, shouldAdd);
                        double distance = (double)ExperimentSharedPreferences.sharedInstance().getDistance();
                        distance /= 100;
                        retVal.mConvertedVal = distance/retVal.mConvertedVal;

                        timingChannels.get(tirstTimingChannel).riseTime = -1;
                        timingChannels.get(tirstTimingChannel).fallTime = -1;
                        timingChannels.get(secondTimingChannel).riseTime = -1;
                        timingChannels.get(secondTimingChannel).fallTime = -1;

                        tirstTimingChannel = -1;
                        secondTimingChannel = -1;
                        return retVal;
                    }
                    break;
                }
                // Needs both edges on both gates. Each gate's speed is distance/100 divided by its
                // own blocking time, and the speed change is divided by the time between the
                // midpoints of the two blocks. Example: tWidth 0.1 s, cWidth 0.05 s, gap 0.5 s and
                // distance 5 give speeds 0.5 and 1.0 over (1.0+0.05−0.1)/2 = 0.475 s, about 1.053.
                case TIMING_TYPE_ACCELERATION_TWO_GATES:{
                    if (secondTimingChannel != -1 && timingChannels.get(tirstTimingChannel).riseTime != -1 && timingChannels.get(tirstTimingChannel).fallTime != -1
                            && timingChannels.get(secondTimingChannel).riseTime != -1 && timingChannels.get(secondTimingChannel).fallTime != -1)
                    {
                        double tWidth = (double)(timingChannels.get(tirstTimingChannel).fallTime - timingChannels.get(tirstTimingChannel).riseTime)/1000000.0;
                        double cWidth = (double)(timingChannels.get(secondTimingChannel).fallTime - timingChannels.get(secondTimingChannel).riseTime)/1000000.0;
                        double gap = (double)(Math.abs(timingChannels.get(secondTimingChannel).riseTime - timingChannels.get(tirstTimingChannel).riseTime))/1000000.0;
                        double velocityFront = (double)ExperimentSharedPreferences.sharedInstance().getDistance();
                        velocityFront/=100;
                        velocityFront = velocityFront/cWidth;

                        double velocityBack = (double)ExperimentSharedPreferences.sharedInstance().getDistance();
                        velocityBack /= 100.0;
                        velocityBack = velocityBack/tWidth;

                        // time between the middles of both gate passages
                        double acceleration = Math.abs((velocityFront-velocityBack)/((gap*2+cWidth-tWidth)/2));

                        boolean shouldAdd = true;
                        ShouldAddAndVal retVal =  new ShouldAddAndVal(acceleration, shouldAdd);

                        timingChannels.get(tirstTimingChannel).riseTime = -1;
                        timingChannels.get(tirstTimingChannel).fallTime = -1;
                        timingChannels.get(secondTimingChannel).riseTime = -1;
                        timingChannels.get(secondTimingChannel).fallTime = -1;

                        tirstTimingChannel = -1;
                        secondTimingChannel = -1;
                        return retVal;
                    }
                    break;
                }
                // The first call with both gates known only primes formerVelocity and formerTime,
                // returning a result flagged not to add. After that, a call whose first-gate
                // blocking time equals the stored formerTime yields null. Otherwise the value is
                // the first gate's rise time minus pendulumformerTime0, in seconds. Gate slots and
                // channel times are not cleared in this case.
                case TIMING_TYPE_ACCELERATION_ONE_GATE:{
                    if (secondTimingChannel == -1)
                        return null;
                    double tWidth = (double)(timingChannels.get(tirstTimingChannel).fallTime - timingChannels.get(tirstTimingChannel).riseTime)/1000000.0;
                    double cWidth = (double)(timingChannels.get(secondTimingChannel).fallTime - timingChannels.get(secondTimingChannel).riseTime)/1000000.0;
                    double gap = (double)(Math.abs(timingChannels.get(secondTimingChannel).riseTime - timingChannels.get(tirstTimingChannel).riseTime))/1000000.0;
                    double velocity = 0;
                    // A zero gap would divide by zero, so velocity then stays 0.
                    if (gap != 0)
                    {
                        velocity = (double)ExperimentSharedPreferences.sharedInstance().getDistance();
                        velocity /= 100.0;
                        velocity = velocity/gap;
                    }

                    if (formerTime < 0 || formerVelocity < 0) {
                        formerVelocity = velocity;
                        formerTime = ((tWidth+cWidth)/2);
                        return new ShouldAddAndVal(-2000,false);
                    }
                    if (tWidth - formerTime == 0)
                        return null;

                    formerVelocity = velocity;
                    formerTime = ((tWidth+cWidth)/2);
                    double timeVal = (double)(timingChannels.get(tirstTimingChannel).riseTime - pendulumformerTime0)/1000000;
                    boolean shouldAdd = true;
                    return new ShouldAddAndVal(timeVal, shouldAdd);
                }
                // Counts first-gate passes at each falling edge while a rise is pending. Pass 1
                // sets the reference time, even passes return null, and each odd pass from 3 on
                // returns the time since the reference and then makes its own rise the new
                // reference. Example: rises at 0 s, 1 s and 2 s give 2.0 s on pass 3.
                case TIMING_TYPE_TIME_PENDULUM:{
                    if (timingChannels.get(tirstTimingChannel).riseTime != -1)
                    {
                        pendulumCounter++;
                        if (pendulumCounter == 1)
                        {
                            pendulumformerTime0 = timingChannels.get(tirstTimingChannel).riseTime;
                            timingChannels.get(tirstTimingChannel).riseTime = -1;
                            return null;
                        }
                        else if (pendulumCounter % 2 == 1)
                        {
                            double timeVal = (double)(timingChannels.get(tirstTimingChannel).riseTime - pendulumformerTime0)/1000000.0;
                            boolean shouldAdd = true;
                            ShouldAddAndVal retVal = new ShouldAddAndVal(timeVal, shouldAdd);
                            pendulumformerTime0 = timingChannels.get(tirstTimingChannel).riseTime;
                            return retVal;
                        }
                    }
                    break;
                }
            }
        }

        // Reached when the chosen trigger type's conditions were not met by this falling edge.
        return null;
    }

    /*LabMate calculation methods end*/

    class BuildCSVContentAsyncTask extends AsyncTask<Void, Float, Integer> {

        /**
         * Must be set before execute, since doInBackground reads the experiment name from it.
         * buildCSVContent assigns it.
         */
        public MiLABXExperiment experiment = null;
        private File file = null;

        @Override
        protected void onPreExecute() {

        }

        /**
         * Writes the CSV only when no file with the experiment's name exists yet, so an existing
         * file is shared unchanged. Row 0 holds "Time" and the branch names. Each later row takes
         * its first cell from branch 0's x value and one y cell per branch, with cells left null
         * where a branch has no point. Write errors are printed and swallowed, and onPostExecute
         * still runs.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            FileHelper fileHelper = new FileHelper("", experiment.getExperimentName());
            file = fileHelper.file();

            if (!file.exists()) {
                CsvWriter csvWriter = new CsvWriter();
                Collection<Object> items = new ArrayList<Object>();
                String[] arrValues = new String[dataBranches.size() + 1];
                arrValues[0] = MiLABXApplication.sharedInstance().getString(R.string.Time);
                for (int j =0;j < dataBranches.size();j++) {
                    arrValues[j + 1] = dataBranches.get(j).getBranchName(true);
                }
                items.add(arrValues);
                // getMaxSize is evaluated on every iteration. Sample indexes where branch 0 has no
                // entry are skipped entirely, even when other branches have data there.
                for (int sampleIndex = 0; sampleIndex < getMaxSize(); sampleIndex++) {
                    String[] strArray = new String[dataBranches.size()+1];
                    if(dataBranches.get(0).getData().getAt(sampleIndex) != null) {
                        // String.format uses the default locale, which may print a decimal comma,
                        // so commas are turned into dots. Example: 1.5 printed as "1,500" becomes
                        // "1.500".
                        strArray[0] = String.format("%.03f", dataBranches.get(0).getData().getAt(sampleIndex).getX()).replace(",", ".");
                        for (int branchAt = 0; branchAt < dataBranches.size(); branchAt++) {
                            Entry entry = dataBranches.get(branchAt).getData().getAt(sampleIndex);
                            if (entry != null) {
                                strArray[branchAt + 1] = String.format("%.03f", entry.getY()).replace(",", ".");
                            }
                        }

                        items.add(strArray);
                    }
                }
                try {
                    csvWriter.write(file, StandardCharsets.UTF_8, items);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        /**
         * Runs on the main thread after a completed, uncancelled run. It adds the CSV MIME type
         * and a file URI for the file to MiLABXFilePersister's shared lists, then notifies the
         * exporter.
         */
        @Override
        protected void onPostExecute(Integer aVoid) {
            Uri uri = Uri.fromFile(file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
            MiLABXFilePersister.mimeTypes.add(mimeType);
            // Rebuilds a file scheme URI from the path of the URI made from the file.
            MiLABXFilePersister.streams.add(Uri.parse("file://" + uri.getPath()));
            MiLABXFilePersister.notifyExport();
        }
    }

    /**
     * Keeps Object's default text, the class name and identity hash, and shows none of the
     * folder's data.
     */
    public String toString() {
        return super.toString();
    }

    //region Callback
    public ArrayList<MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener> getFunctionCalcListeners() {
        // Returns the live list, so changes made through it affect which listeners this folder
        // holds.
        return functionCalcListeners;
    }

    //register callback
    public void registerFunctionCalcAsyncTaskListener(MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener listener) {
        // A null listener is ignored. Any registered listener of the same class simple name is
        // dropped first, so two instances of one listener class never coexist here.
        if (listener == null)
            return;
        cleanOldListener(listener);
        functionCalcListeners.add(listener);
    }

    //unregister callback
    public void unregisterFunctionCalcAsyncTaskListener(MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener listener) {
        if (listener == null)
            return;
        // Removes by equality. A listener that was never registered leaves the list unchanged.
        functionCalcListeners.remove(listener);
    }

    /**
     * Matching compares class simple names only, so listeners of same-named classes in different
     * packages replace each other. Matches are collected first and removed in a second loop to
     * avoid ConcurrentModificationException.
     */
    public void cleanOldListener(MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener listener) {
        ArrayList<MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener> removeList = new ArrayList<MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener>();
        for (MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener list : functionCalcListeners) {
            if (list.getClass().getSimpleName().compareTo(listener.getClass().getSimpleName()) == 0) {
                removeList.add(list);
            }
        }

        for (MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener list : removeList) {
            functionCalcListeners.remove(list);
        }
    }
    //endregion

    //region ASYNC TASK CALL
    MiLABXFunctionCalcAsyncTask functionCalcAsyncTask;
    /**
     * Returns the shared props object itself, whose four indices the constructor set to -1.
     */
    public MiLABXFunctionSettingsTemplate.DefaultFunctionProps getDefaultFunctionProps() { return mDefaultFunctionProps; }

    /**
     * Only one function calculation runs per folder. Starting a new one cancels the previous task
     * with interruption before a fresh task of the requested type executes.
     */
    public void functionCalcAsyncTask(int functionCalcAsyncTaskType) {
        if (functionCalcAsyncTask != null) {
            functionCalcAsyncTask.cancel(true);
            functionCalcAsyncTask = null;
        }
        functionCalcAsyncTask = new MiLABXFunctionCalcAsyncTask(functionCalcAsyncTaskType);
        functionCalcAsyncTask.execute();
    }

    /**
     * Expects a task to be held, which is not the case before the first functionCalcAsyncTask call
     * or after a previous cancel. It cancels without interruption and also asks the task to stop
     * its background work.
     */
    public void cancelFunctionCalcAsyncTask() {
        functionCalcAsyncTask.cancel(false);
        functionCalcAsyncTask.cancelBackgroundProcess();
        functionCalcAsyncTask = null;
    }
    //endregion

    BuildCSVContentAsyncTask mBuildCSVContentAsyncTask;

    /**
     * A still-running export is cancelled with interruption before a new task is created for the
     * given experiment. A cancelled task skips onPostExecute, so it never reaches the exporter.
     */
    public void buildCSVContent(MiLABXExperiment experiment) {
        if (mBuildCSVContentAsyncTask != null) {
            mBuildCSVContentAsyncTask.cancel(true);
            mBuildCSVContentAsyncTask = null;
        }
        mBuildCSVContentAsyncTask = new BuildCSVContentAsyncTask();
        mBuildCSVContentAsyncTask.experiment = experiment;
        mBuildCSVContentAsyncTask.execute();
    }

    /**
     * Stored in isFromShareToComapre and read back only through getIsFromShareToCompare.
     */
    public void setIsShareToCompare(boolean isShareToCompare)
    {
        this.isFromShareToComapre = isShareToCompare;
    }

    public boolean getIsFromShareToCompare(){
        return this.isFromShareToComapre;
    }

}
