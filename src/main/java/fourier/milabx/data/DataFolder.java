package fourier.milabx.data;

import android.os.AsyncTask;

import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.Entry;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.utils.AppUtils;

import java.util.ArrayList;
import java.util.Map;

public class DataFolder {

    public static class CTimingData{

        public CTimingData(int riseTime, int fallTime){
        }

        long riseTime = -1;
        long fallTime = -1;
    }

    public static class ShouldAddAndVal{
        double mConvertedVal = 0;
        boolean mShouldAdd = false;

        ShouldAddAndVal(double convertedVal, boolean shouldAdd){
            mConvertedVal = convertedVal;
            mShouldAdd = shouldAdd;
        }
    }

    private DataExperiment dataExperiment;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Variables associated with the state of the folder
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isFromArchive = false;                      // TRUE if the folder comes from the archive, but it does not necessarily relies on the archive
    private boolean isActive = false;                           // TRUE if any function is on, or the user is acquiring data
    private boolean isChanged = false;                          // TRUE if the folder has changed and needs to reload the DPS
    private boolean hasVideo = false;                           // TRUE if any video (for this folder) has been recorded
    private boolean hasLocationData = false;                    // TRUE if any location data has been recorded
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Variables associated with the experiment parameters
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int samplingType = ExperimentSharedPreferences.AUTOSAMPLING_TYPE;                               // 0 = ContinuousSampling ; 1 = SelectedEvents ; 2 = ArduinoExternalTrigger ; 3 SWG/Photogate
    private EnumExperimentRate sammplingRate = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    private EnumSamplingRateUnit samplingRateUnit = EnumSamplingRateUnit.samplesPerSecond;
    private int duration = 50;                                  // The maximum length of the graphics (maximum of the X axis)
    private String notes = "";
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //Prediction flags
    private boolean isPredictionOn = false;                     // TRUE if the prediction function is on
    private int predictionStage = 0;                            // 0 if none, 1 if Prediction is On or 2 if Prediction is Ready.  This flag is needed to track upon new incoming data that invalidates prediction data shown
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Variables associated with the X Axis Parameters
    private EnumSensors XAxisSensorId = EnumSensors.EMPTY;      // The ID of the sensor selected for the X axis
    private int XAxisSensorIndex;                               // Not sure for what use. TODO: Check if this is really of use
    private DataBranch xAxisBranch;                             // The branch associated with the X axis selected
    private int XAxisSensorChannel;                             // The channel
    private int XAxisSensorMeasurement;
    private int XAxisSensorView;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  Variables associated with the Y Axis Parameters
    private EnumSensors basedOnSensorIdSelection = EnumSensors.EMPTY;
    private DataBranch functionBranch;
    private int basedOnSensorChannel;
    private int basedOnSensorMeasurement;
    private int basedOnSensorView;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //   Variables associated with the Start Sampling parameters
    private float startSamplingValue = 0f;                      //Start Sampling Value
    private int startSamplingCriteria = 1;                      //0 - equal 1 - not equal 2 - less 3 - less or equal 4 - more 5 - more or equal
    private String folderName = "";                             // TODO: Check if this has to be a "final" string or can be changed
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  The data holder
    private ArrayList<DataBranch> dataBranches = new ArrayList<DataBranch>();

    ///////////////////////////////////////////////////////////////////////
    //For timing events.
    private ArrayList<CTimingData> mTimingChannels = new ArrayList<>();
    private int mFirstTimingChannel = -1;
    private int mSecondTimingChannel = -1;

    //CSV Buffer
    String mCSVContent = "";
    BuildCSVContentAsyncTask mBuildCSVContentAsyncTask;

    private double mPendulumformerTime0;
    private int mPendulumCounter;
    double mFormerTime;    //used for acceleration.
    double mFormerVelocity;


    /**
     * @param dataExperiment
     * @param isFromArchive If TRUE it means the DataFolder is loaded from he Archive, but it does not necessarily relies on the Archive to exist as a functional working folder
     */
    public DataFolder(DataExperiment dataExperiment, String folderName, boolean isFromArchive) {

        this.dataExperiment = dataExperiment;
        this.isFromArchive = isFromArchive;
        this.folderName = folderName;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   Methods controlling the state of the Folder (involving Prediction, )
    public int getPredictionStage() {
        return this.predictionStage;
    }
    public void setPredictionStage(int predictionStage) {
        this.predictionStage = predictionStage;
    }
    /**
     * Any change to the prediction flag also resets the stage to 0 (none), so a stale "ready"
     * stage is never kept.
     */
    public void setIsPredictionOn(boolean isPredictionOn) {
        this.isPredictionOn = isPredictionOn;
        this.predictionStage = 0;
    }
    public boolean getIsPredictionOn() {
        return this.isPredictionOn;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Method controlling the X axis Parameters
    public int getXAxisSensorChannel(){
        return this.XAxisSensorChannel;
    }
    public int getXAxisSensorMeasurement(){
        return this.XAxisSensorMeasurement;
    }
    public int getXAxisSensorView(){
        return this.XAxisSensorView;
    }
    public void setBasedOnSensorIdSelection(EnumSensors sensorID, int channel, int measurement, int view) {
        this.basedOnSensorIdSelection = sensorID;
        this.basedOnSensorChannel = channel;
        this.basedOnSensorMeasurement = measurement;
        this.basedOnSensorView = view;
    }
    public EnumSensors getBasedOnSensorIdSelection() {
        return this.basedOnSensorIdSelection;
    }
    public int getBasedOnSensorChannel(){
        return this.basedOnSensorChannel;
    }
    public int getBasedOnSensorMeasurement(){
        return this.basedOnSensorMeasurement;
    }
    public int getBasedOnSensorView(){
        return this.basedOnSensorView;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Methods controlling the Start Sampling parameters
    public void setStartSamplingValue(float startSamplingValue) {
        this.startSamplingValue = startSamplingValue;
    }

    public float getStartSamplingValue() {
        return this.startSamplingValue;
    }

    public void setStartSamplingCriteria(int startSamplingCriteria) {
        this.startSamplingCriteria = startSamplingCriteria;
    }

    public int getStartSamplingCriteria() {
        return this.startSamplingCriteria;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   Methods controlling the sensors selected
    public void setXAxisSelectionIndex(int index) {
        this.XAxisSensorIndex = index;
    }
    /**
     * Also caches the matching branch in xAxisBranch. If no branch matches, the previous
     * xAxisBranch is kept. The plot label and unit getters dereference it whenever the X sensor is
     * not EMPTY.
     */
    public void setXAxisSensorId(EnumSensors sensorID, int channel, int measurement, int view) {
        this.XAxisSensorId = sensorID;
        this.XAxisSensorChannel = channel;
        this.XAxisSensorMeasurement = measurement;
        this.XAxisSensorView = view;

        for(DataBranch b : this.dataBranches){
            //TODO: We need to fix this at the level of how dataBranches are created
            if((b.sensor.getSensorInfoClone(false).getSensorID().getVal() == this.XAxisSensorId.getVal())
                    && (b.sensor.getChannelNumber() == this.XAxisSensorChannel)
                    && (b.measurementIndex == this.XAxisSensorMeasurement)
                    && (b.viewIndex == this.XAxisSensorView)) this.xAxisBranch = b;
        }
    }
    public EnumSensors getXAxisSensorId() {
        return this.XAxisSensorId;
    }
    /**
     * With no X sensor, the axis shows the sample number for sampling type 1 and time in seconds
     * otherwise.
     */
    public String getXAxisPlotLabel() {
        if(this.XAxisSensorId.getVal() == EnumSensors.EMPTY.getVal()){
            if(this.samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) return MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.SampleNumber);
            else return MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.Time);
        }else return this.xAxisBranch.getBranchName(false);
    }
    public String getXAxisPlotUnit() {
        if(this.XAxisSensorId.getVal() == EnumSensors.EMPTY.getVal()){
            if(this.samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) return "";
            else return MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.s);
        }else return this.xAxisBranch.getBranchUnit();
    }
    /**
     * Always returns the first branch, so the list must not be empty or get(0) throws.
     */
    public DataBranch getFunctionBranch() {

        return this.dataBranches.get(0);
    }
    public void setSamplingType(int samplingType) {
        this.samplingType = samplingType;
    }
    public int getSamplingType() {
        return this.samplingType;
    }
    public void setSamplingRate(EnumExperimentRate sammplingRate) {
        this.sammplingRate = sammplingRate;
    }
    public EnumExperimentRate getSamplingRate() {
        return this.sammplingRate;
    }
    public void setSamplingRateUnit(EnumSamplingRateUnit samplingRateUnit){ this.samplingRateUnit = samplingRateUnit;}
    public EnumSamplingRateUnit getSamplingRateUnit() { return this.samplingRateUnit; }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public int getDuration() {
        return this.duration;
    }
    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
    public boolean getIsActive() {
        return this.isActive;
    }
    public void setIsArchive(boolean isArchive) {
        this.isFromArchive = isArchive;
    }
    public boolean getIsArchive() { // TODO: check the use of this method
        return this.isFromArchive;
    }
    /**
     * Clears all branch data and removes function branches. Archive folders always drop their
     * branches, and rebuild them from the selected sensors only when clearData is false. Live
     * folders rebuild only when clearData is true. Afterwards the folder always counts as not from
     * the archive.
     */
    public void reset(boolean clearData) {
        // TODO: CAUTION! Check this method for possible cases where THE DATA SHOULD NOT BE CLEARED, such as when the Folder is coming from the archive
        this.folderName = "";
        ArrayList<DataBranch> branchesToDelete = new ArrayList<DataBranch>();
        for(DataBranch b : this.dataBranches){
            if (b.getData() != null) {
                // Recycle the entries if needed
                if(this.samplingType == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) Entry.recycleInstances(b.getData().getLineDataSet().getValues());
                b.getData().clear();
            }
            if(b.getPredictionDataSet() != null){
                Entry.recycleInstances(b.getPredictionDataSet().getValues());
                b.getPredictionDataSet().clear();
            }
            // If the branch is a function, I should delete it, so I just put it into a temporary array
            if(b.getEnumDataOrigen() == DataBranch.EnumDataOrigen.FUNCTION) branchesToDelete.add(b);
        }
        // Delete the function branches
        for(DataBranch b : branchesToDelete) this.dataBranches.remove(b);
        branchesToDelete.clear();

        // If the data is from an archive folder, we clear the data branches, so if we want to Load Data into this folder we need all branches to be re-loaded
        if(this.isFromArchive){
            this.dataBranches.clear(); // TODO: possible memory leak? Has to be tested
            if(clearData == false) {
                // We create the branches
                Map<String , ConnectedSensorParameters> selectedSensorsList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
                for (Map.Entry<String, ConnectedSensorParameters> entry : selectedSensorsList.entrySet()) {

                    ConnectedSensorParameters connectedSensorParameters = entry.getValue();

                    // The key is split on "#", and parts 2 and 3 are parsed as the measurement and
                    // view indexes. A key with fewer than four parts, or with non-numeric parts
                    // there, throws.
                    String[] unParsedString = entry.getKey().split("#");

                    DataBranch dataBranch = new DataBranch(this,
                            connectedSensorParameters,
                            Integer.parseInt(unParsedString[2]),
                            Integer.parseInt(unParsedString[3]),
                            this.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE  ? DataBranch.EnumDataOrigen.PHOTOGATE : DataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
                    this.addBranch(dataBranch);
                }
            }
        }else if(clearData == true){ // In case that the Folder is coming from a Live Stream we only recreate the branches when clearData is true.
            this.dataBranches.clear(); // TODO: possible memory leak? Has to be tested
            // We create the branches
            Map<String , ConnectedSensorParameters> selectedSensorsList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
            for (Map.Entry<String, ConnectedSensorParameters> entry : selectedSensorsList.entrySet()) {

                ConnectedSensorParameters connectedSensorParameters = entry.getValue();

                String[] unParsedString = entry.getKey().split("#");

                DataBranch dataBranch = new DataBranch(this,
                        connectedSensorParameters,
                        Integer.parseInt(unParsedString[2]),
                        Integer.parseInt(unParsedString[3]),
                        this.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE  ? DataBranch.EnumDataOrigen.PHOTOGATE : DataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
                this.addBranch(dataBranch);
            }
        }
        // Cleared last so that the branch rebuild above still followed the archive rule. Any later
        // reset follows the live-stream rule.
        this.isFromArchive = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   Methods controlling the dataBranches
    // Add a dataBranch to the list of branches
    public void addBranch(DataBranch dataBranch) {
        this.dataBranches.add(dataBranch);
    }
    public ArrayList<DataBranch> getDataBranches() {
        return this.dataBranches;
    }
    public DataBranch getBranchAtIndex(int index) {
        // Out-of-range indexes, including any index on an empty list, yield null instead of an
        // exception.
        if ((index < 0) || (index > (this.dataBranches.size() - 1))) { // If the index does not exist we return NULL
            return null;
        }
        return this.dataBranches.get(index);
    }
    public float getXMaxValue() {
        // Starts at -Float.MAX_VALUE, which is also the result when there are no branches.
        float auxFloat, xMaxValue = -3.4028235e+038f;
        for(DataBranch s : this.dataBranches){
            auxFloat = s.sensorData.getMaxX();
            if(auxFloat > xMaxValue){
                xMaxValue = auxFloat;
            }
        }
        return xMaxValue;
    }
    public int getMaxSize() {
        // With no branches this returns Integer.MIN_VALUE, so a loop bounded by it runs zero
        // times.
        int size = Integer.MIN_VALUE;
        for(DataBranch s : this.dataBranches){
            int temp = s.sensorData.size();
            if(temp > size){
                size = temp;
            }
        }
        return size;
    }
    public int getMinSize() {
        // With no branches this returns Integer.MAX_VALUE, so callers must check for emptiness
        // first.
        int size = Integer.MAX_VALUE;
        for(DataBranch s : this.dataBranches){
            int temp = s.sensorData.size();
            if(size > temp) size = temp;
        }
        return size;
    }
    // Add the branch if remLowVal is true, otherwise remove the branch on the same channel and sub channel
    public DataBranch addRemoveBranch(ConnectedSensorParameters sensorParameter, int measurement, int view, boolean remLowVal){
        DataBranch dataBranchTemp = null;

        if(remLowVal){
            dataBranchTemp = new DataBranch(this,
                    sensorParameter,
                    measurement,
                    view,
                    this.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE ? DataBranch.EnumDataOrigen.PHOTOGATE : DataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
            this.addBranch(dataBranchTemp);
        }else{
            for(DataBranch s : this.dataBranches){
                if((sensorParameter.getChannelNumber() == s.getConnectedSensorParameters().getChannelNumber())
                        && (sensorParameter.getSubChannelNumber() == s.getConnectedSensorParameters().getSubChannelNumber())){
                    dataBranchTemp = s;
                    break;
                }
            }
            this.dataBranches.remove(dataBranchTemp);
        }

        // Location data needs both measurements (0 and 1) of the internal location sensor
        boolean one_hasLocationData = false, two_hasLocationData = false;
        for(DataBranch s : this.dataBranches){
            if(s.getConnectedSensorParameters().getUserSensorId() == EnumSensors.DEVICE_INTERNAL_LOCATION){
                if(s.measurementIndex == 0) one_hasLocationData = true;
                if(s.measurementIndex == 1) two_hasLocationData = true;
            }
        }
        // True only when the internal location sensor contributes both measurement 0 and
        // measurement 1.
        this.hasLocationData = one_hasLocationData && two_hasLocationData ? true : false;

        return dataBranchTemp;
    }
    // Determine if the data folder is empty
    public boolean isEmpty() {
        boolean isEmpty = true;
        int predDataCount = 0;
        int liveDataCount = 0;
        for(DataBranch s : this.dataBranches){
            liveDataCount = s.getData() != null ? s.getData().size() : 0;
            predDataCount = s.getPredictionDataSet() != null ? s.getPredictionDataSet().getEntryCount() : 0;
            if((liveDataCount != 0) || (predDataCount != 0)){
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   Methods controling the prediction
    // Determine if any branch of the data folder holds prediction data
    public boolean hasPredictionData() {
        // TODO: CHECK THIS METHOD !!! THE PURPOSE OF THIS METHOD IS TO RETURN IF THE FOLDER HAS PREDICTION DATA (Used for hiding the delete prediction button of a folder)

        ILineDataSet dataSet;
        for(DataBranch s :this.dataBranches ){
            dataSet = s.getPredictionDataSet();
            if((dataSet != null) && (dataSet.getEntryCount() != 0)) return true;
        }
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   Method to associate a video with the folder
    public boolean getHasVideo() {
        return hasVideo;
    }
    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //   Method to get or associate notes with the folder
    public String getNotes() {
        return notes;
    }
    /**
     * The notes are also pushed into the History singleton, so both copies stay the same.
     */
    public void setNotes(String notes) {
        this.notes = notes;
        // use the method of History that returns its instance
        History.getInstance().setNotes(notes);
    }
    public void setHasLocationData(boolean hasLocationData) {
        this.hasLocationData = hasLocationData;
    }
    public boolean getHasLocationData() {
        return this.hasLocationData;
    }


    //Timing Events methods
    public void initTimingParams(){
        mTimingChannels.clear();

        for (int i = 0; i<14;++i){
            mTimingChannels.add(new CTimingData(-1, -1));
        }

        mFirstTimingChannel = mSecondTimingChannel = -1;
        mPendulumformerTime0 = -1;
        mPendulumCounter = 0;
        mFormerVelocity = -1;
        mFormerTime = -1;
    }

    /**
     * Turns one photogate edge event into a measured value according to triggerType. It returns
     * null when the event yields nothing yet: an unknown channel, a falling edge with no prior
     * rising edge, or an incomplete pair. Otherwise mConvertedVal holds the result and mShouldAdd
     * says whether to plot it. Event times are in microseconds, so spans are divided by 1,000,000.
     * For example, a rise at 1,000,000 and a fall at 1,250,000 give 0.25 s.
     */
    public ShouldAddAndVal calculateLabMateTimingValue(CTimingInfo ti, AppUtils.eTimingTriggerType triggerType){
        CTimingData td = null;

        // Only channels 0..13 exist, because initTimingParams creates 14 slots. Any other channel
        // number, or a call made before initTimingParams, returns null instead of throwing.
        try {
            td = mTimingChannels.get(ti.getChannelNumber());
        }catch (IndexOutOfBoundsException e){
            return null;
        }

        if (ti.getIsRising()){
            td.riseTime = ti.getEventTimeInMicroSeconds();
            // A new rising edge discards any earlier fall on the same channel, so a span is always
            // measured from the latest rise.
            td.fallTime = -1;

            // The first channel that rises becomes the reference gate. The next different channel
            // to rise becomes the second gate, and any third channel is ignored until both are
            // reset to -1.
            if (mFirstTimingChannel == -1 || mFirstTimingChannel == ti.getChannelNumber()) mFirstTimingChannel = ti.getChannelNumber();
            else if (ti.getChannelNumber() != mFirstTimingChannel && mSecondTimingChannel == -1)
                mSecondTimingChannel = ti.getChannelNumber();
        }else{
            //falling edge without a preceding rising edge
            if (td.riseTime == -1){
                return null;
            }

            td.fallTime = ti.getEventTimeInMicroSeconds();
            double timeSpan = 0.0;
            switch (triggerType) {
                case TIMING_TYPE_TIME_ONE_GATE:
                    if (mTimingChannels.get(mFirstTimingChannel).riseTime != -1 && mTimingChannels.get(mFirstTimingChannel).fallTime != -1
                            && mTimingChannels.get(mFirstTimingChannel).fallTime - mTimingChannels.get(mFirstTimingChannel).riseTime >= 0) {

                        timeSpan = ((double) (mTimingChannels.get(mFirstTimingChannel).fallTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;
                        ShouldAddAndVal retVal = new ShouldAddAndVal(timeSpan, true);
                        mTimingChannels.get(mFirstTimingChannel).riseTime = -1;
                        mTimingChannels.get(mFirstTimingChannel).fallTime = -1;
                        return retVal;
                    }
                    break;
                case TIMING_TYPE_VELOCITY_ONE_GATE:
                    if (mTimingChannels.get(mFirstTimingChannel).riseTime != -1 && mTimingChannels.get(mFirstTimingChannel).fallTime != -1
                            && mTimingChannels.get(mFirstTimingChannel).fallTime - mTimingChannels.get(mFirstTimingChannel).riseTime >= 0) {

                        timeSpan = ((double) (mTimingChannels.get(mFirstTimingChannel).fallTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;
                        ShouldAddAndVal retVal = new ShouldAddAndVal(timeSpan, true);
                        // The width preference is divided by 100 to give meters, and then by the
                        // blocking time. For example, a width of 5 gives 0.05 m, and 0.05 m / 0.25
                        // s = 0.2 m/s.
                        retVal.mConvertedVal = (Double.valueOf(ExperimentSharedPreferences.sharedInstance().getWidth()) / 100.0) / retVal.mConvertedVal; // Width is converted to meters
                        mTimingChannels.get(mFirstTimingChannel).riseTime = -1;
                        mTimingChannels.get(mFirstTimingChannel).fallTime = -1;
                        return retVal;
                    }
                    break;
                case TIMING_TYPE_VELOCITY_COLLISION:
                    if (// the measured signal was from the first channel
                            mSecondTimingChannel != -1 && mTimingChannels.get(mFirstTimingChannel).riseTime != -1 && mTimingChannels.get(mSecondTimingChannel).riseTime != -1) {

                        // Math.abs makes the interval independent of which gate was hit first, so
                        // the order of the two rises does not matter.
                        timeSpan = ((double) Math.abs(mTimingChannels.get(mSecondTimingChannel).riseTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;
                        double velocity = (Double.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()) / 100.0) / timeSpan; // Distance is converted to meters
                        ShouldAddAndVal retVal = new ShouldAddAndVal(velocity, true);
                        mTimingChannels.get(mFirstTimingChannel).riseTime = -1;
                        mTimingChannels.get(mFirstTimingChannel).fallTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).riseTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).fallTime = -1;
                        // Both gate assignments are cleared, so the next rising edge on any
                        // channel starts a new first-gate/second-gate pair.
                        mFirstTimingChannel = -1;
                        mSecondTimingChannel = -1;
                        return retVal;
                    }
                    break;
                case TIMING_TYPE_TIME_TWO_GATES:
                    if (// the measured signal was from the first channel
                            mSecondTimingChannel != -1 && mTimingChannels.get(mFirstTimingChannel).riseTime != -1 && mTimingChannels.get(mSecondTimingChannel).riseTime != -1) {

                        timeSpan = ((double) Math.abs(mTimingChannels.get(mSecondTimingChannel).riseTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;
                        ShouldAddAndVal retVal = new ShouldAddAndVal(timeSpan, true);
                        mTimingChannels.get(mFirstTimingChannel).riseTime = -1;
                        mTimingChannels.get(mFirstTimingChannel).fallTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).riseTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).fallTime = -1;
                        mFirstTimingChannel = -1;
                        mSecondTimingChannel = -1;
                        return retVal;
                    }
                    break;
                case TIMING_TYPE_ACCELERATION_TWO_GATES:
                    if (// the measured signal was from the first channel
                            mSecondTimingChannel != -1 && mTimingChannels.get(mFirstTimingChannel).riseTime != -1 && mTimingChannels.get(mFirstTimingChannel).fallTime != -1 &&
                                    mTimingChannels.get(mSecondTimingChannel).riseTime != -1 && mTimingChannels.get(mSecondTimingChannel).fallTime != -1 ) {

                        //Timing calculation

                        double timespan1 = ((double) (mTimingChannels.get(mFirstTimingChannel).fallTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;
                        double timespan2 = ((double) (mTimingChannels.get(mSecondTimingChannel).fallTime - mTimingChannels.get(mSecondTimingChannel).riseTime)) / 1000000.0;
                        double timespanBetween =  ((double) Math.abs(mTimingChannels.get(mSecondTimingChannel).riseTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;

                        //Velocity calculation.
                        double velocity1 = (Double.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()) / 100.0) / timespan1; // Distance is converted to meters
                        double velocity2 = (Double.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()) / 100.0) / timespan2; // Distance is converted to meters

                        //Acceleration calculation.
                        double acceleration = Math.abs((velocity2-velocity1) / ((2*timespanBetween + timespan2 - timespan1)/2.0));

                        ShouldAddAndVal retVal = new ShouldAddAndVal(acceleration, true);
                        mTimingChannels.get(mFirstTimingChannel).riseTime = -1;
                        mTimingChannels.get(mFirstTimingChannel).fallTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).riseTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).fallTime = -1;
                        mFirstTimingChannel = -1;
                        mSecondTimingChannel = -1;
                        return retVal;
                    }
                    break;
                case TIMING_TYPE_VELOCITY_TWO_GATES:
                    if (// the measured signal was from the first channel
                            mSecondTimingChannel != -1 && mTimingChannels.get(mFirstTimingChannel).riseTime != -1 && mTimingChannels.get(mSecondTimingChannel).riseTime != -1) {
                        //Timing calculation
                        timeSpan = ((double) Math.abs(mTimingChannels.get(mSecondTimingChannel).riseTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;
                        //Velocity calculation.
                        double velocity = (Double.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()) / 100.0) / timeSpan; // Distance is converted to meters

                        ShouldAddAndVal retVal = new ShouldAddAndVal(velocity, true);
                        mTimingChannels.get(mFirstTimingChannel).riseTime = -1;
                        mTimingChannels.get(mFirstTimingChannel).fallTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).riseTime = -1;
                        mTimingChannels.get(mSecondTimingChannel).fallTime = -1;
                        mFirstTimingChannel = -1;
                        mSecondTimingChannel = -1;
                        return retVal;
                    }
                    break;

                // The first result after initTimingParams only seeds mFormerTime and
                // mFormerVelocity. It returns a ShouldAddAndVal with mShouldAdd false and -2000 as
                // a placeholder. Later results are reported only when timespan1 differs from the
                // stored former time; otherwise null is returned.
                case TIMING_TYPE_ACCELERATION_ONE_GATE:
                {
                    double velocity = 0.0;
                    if (mSecondTimingChannel == -1)
                        return null;
                    double timespan1 = ((double) (mTimingChannels.get(mFirstTimingChannel).fallTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;
                    double timespan2 = ((double) (mTimingChannels.get(mSecondTimingChannel).fallTime - mTimingChannels.get(mSecondTimingChannel).riseTime)) / 1000000.0;
                    double timespanBetween =  ((double) Math.abs(mTimingChannels.get(mSecondTimingChannel).riseTime - mTimingChannels.get(mFirstTimingChannel).riseTime)) / 1000000.0;

                    if (timespanBetween != 0.0){
                        //Velocity calculation.
                        velocity = (ExperimentSharedPreferences.sharedInstance().getDistance() / 100.0) / timespanBetween; // Distance is converted to meters
                    }
                    //Velocity calculated
                    //check former values.
                    if (mFormerTime < 0.0 || mFormerVelocity < 0.0 ){
                        //First values after reset.
                        mFormerTime = (timespan1+timespan2)/2.0;
                        mFormerVelocity = velocity;
                        return new ShouldAddAndVal(-2000, false);
                    }else{
                        if (timespan1 - mFormerTime != 0.0){
                            //Adjust former vars.
                            mFormerTime = (timespan1+timespan2)/2.0;
                            mFormerVelocity = velocity;

                            // Time elapsed since the pendulum reference time
                            timespanBetween = (mTimingChannels.get(mFirstTimingChannel).riseTime - mPendulumformerTime0) / 1000000.0;
                            return new ShouldAddAndVal(timespanBetween, true);
                        } else return null;
                    }
                }
                // The first rise only stores the reference time. After that, each odd-numbered
                // rise (3, 5, ...) reports the time since the previous reference and becomes the
                // new reference. Even-numbered rises return null. For example, rises at 0, 1 s and
                // 2 s report 2 s on the third rise.
                case TIMING_TYPE_TIME_PENDULUM:
                    if (// the measured signal was from the first channel
                            mTimingChannels.get(mFirstTimingChannel).riseTime != -1) {
                        ++mPendulumCounter;

                        if (mPendulumCounter == 1){
                            mPendulumformerTime0 = mTimingChannels.get(mFirstTimingChannel).riseTime;
                            mTimingChannels.get(mFirstTimingChannel).riseTime = -1;
                            return null;
                        }else {
                            if (mPendulumCounter % 2 == 1){
                                //Timing calculation
                                timeSpan = (mTimingChannels.get(mFirstTimingChannel).riseTime - mPendulumformerTime0) / 1000000.0;
                                ShouldAddAndVal retVal = new ShouldAddAndVal(timeSpan, true);

                                mPendulumformerTime0 = mTimingChannels.get(mFirstTimingChannel).riseTime;
                                return retVal;
                            }
                        }
                    }
                        break;
            }
        }
        return null;
    }



    /**
     * Builds the most recent CSV (Comma Separated Values) content from DataBranch data that can be shared via Social Networks
     */
    public void buildCSVContent() {
        // If a prior task is being executed then it cancels it
        if(this.mBuildCSVContentAsyncTask != null){
            this.mBuildCSVContentAsyncTask.cancel(true);
            this.mBuildCSVContentAsyncTask = null;
        }
        // create the new background task and execute it
        this.mBuildCSVContentAsyncTask = new BuildCSVContentAsyncTask();
        this.mBuildCSVContentAsyncTask.execute();
    }

    @Override
    public String toString() {
        // Returns the most recently built CSV text. It is an empty string until a build has
        // completed.
        return mCSVContent;
    }

    class BuildCSVContentAsyncTask extends AsyncTask<Void, Float, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            StringBuilder rawData = new StringBuilder();
            for(int i = 0; i < DataFolder.this.getMaxSize(); i++){
                Entry dataEntryValue;
                rawData.append('{');
                if((DataFolder.this.dataBranches.get(0).getData().getAt(i)) != null){ // Only when the first branch has data for the current index we collect information from any other available data branch and its corresponding Entry points
                    // Business as usual...
                    rawData.append(MiLABXApplication.sharedInstance().getString(R.string.Time) + "='" + String.format("%.03f", DataFolder.this.dataBranches.get(0).getData().getAt(i).getX()).replace(",", ".") + "'");
                    rawData.append(',');
                    for(DataBranch dataBranch : DataFolder.this.dataBranches){
                        dataEntryValue = dataBranch.getData().getAt(i);
                        if(dataEntryValue == null) continue; // This should never happen, but for now just in case leave it here. Regardless we get a NullPointerException, it is better that it affects only one branch
                        rawData.append(dataBranch.getBranchName(true) + "='" + String.format("%.03f", dataEntryValue.getY()).replace(",", ".") + "'");
                        // The separator is left out only after the last branch in the list, so a
                        // skipped null entry in the last branch can leave a trailing comma.
                        if(dataBranch != DataFolder.this.dataBranches.get(DataFolder.this.dataBranches.size() - 1)) rawData.append(',');
                    }
                    rawData.append('}');
                    rawData.append('#');
                }
            }
            // TODO: SEE IF WE CAN GET HERE THE NAMES TO REPLACE CSV ATTRIBUTES
            DataFolder.this.mCSVContent = rawData.toString();
            return 0;
        }

        @Override
        protected void onPreExecute(){
            // Signal the notification center that the CSV export starts
            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.StartExportCSVNotification.toString(), null);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Signal the notification center that the CSV export is complete
            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.EndExportCSVNotification.toString(), null);
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            // Signal the notification center the increment on the progress to display on screen
            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.ProgressExportCSVNotification.toString(), null);
        }
    }
}
