/*
 * Holds one experiment: a list of data folders, one active folder that receives samples, the
 * experiment's name and nickname, running and archive flags, and the function-calculation
 * background task. handleExperimentStart builds a new active folder or reuses the current one from
 * the selected sensors and the shared preferences, then lists it. handleExperimentData then
 * appends readings to that folder's branches at x positions derived from a call counter.
 * handleExperimentEnd clears the running flag. In a snapshot run all three skip this work, and
 * handleExperimentData only updates a static preview average. Start must run before data, because
 * it resets the counter and sets the time multiplier.
 */
package fourier.milabx.data;

import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumSamplingRateUnit;

import fourier.milabx.data.persistence.database.History;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.data.persistence.entity.Folder;
import fourier.milabx.data.persistence.export.mib.MIBFilePersister;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.workspace.fragments.FunctionCalcAsyncTask;
import fourier.milabx.workspace.fragments.FunctionSettingsTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class DataExperiment {

    //class name for logging purposes
    private static final String TAG = "[ MiLABX ]" + DataExperiment.class.getName();

    /**
     * Generated from the clock by getNewExperimentName and regenerated on reset or when found null
     * or empty.
     */
    private String mExperimentName = "";
    /**
     * Display name; it falls back to mExperimentName whenever it is null or empty.
     */
    private String mNickName = "";
    private boolean mIsFromArchive = false;
    /**
     * Folders recorded for this experiment, in order; validate drops empty ones, and
     * getPreviousFolder relies on this order.
     */
    private ArrayList<DataFolder> mDataFolders = new ArrayList<>();

    private boolean mIsRunning = false;
    /**
     * The folder that receives new data; it can be a folder that is not in mDataFolders, such as
     * the one the constructor creates.
     */
    private DataFolder mActiveDataFolder;
    /**
     * Counts handleExperimentData calls since the last start and is multiplied into each sample's
     * x value.
     */
    private float mTime = 0f;
    /**
     * Time step per call, taken from the sampling-rate interval at the end of
     * handleExperimentStart.
     */
    private float mTimeMultiplier = 1.0f;

    private boolean mIsNeedReset = false;
    /**
     * When false, each incoming reading array is reduced to its minimum and maximum before
     * storage.
     */
    private boolean bRealData = false;

    private FunctionCalcAsyncTask mFunctionCalcAsyncTask;
    private ArrayList<FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener> mFunctionCalcListeners = new ArrayList<>();

    private FunctionSettingsTemplate.DefaultFunctionProps mDefaultFunctionProps = new FunctionSettingsTemplate.DefaultFunctionProps();


    public DataExperiment()
    {
        mExperimentName = getNewExperimentName();
        mNickName = mExperimentName;
        mActiveDataFolder = new DataFolder(this, "", false);
    }

    public void setIsNeedReset(boolean isneedreset)
    {
        mIsNeedReset = isneedreset;
    }
    public boolean getIsNeedReset()
    {
        return mIsNeedReset;
    }

    /**
     * Returns false when there are no folders; otherwise it removes every empty folder and returns
     * true only if at least one folder remains.
     */
    public boolean validate()
    {
        if(mDataFolders == null || mDataFolders.size() == 0)
            return false;

        // Empty folders are collected first and removed after the loop, because removing inside
        // the for-each would throw ConcurrentModificationException.
        ArrayList<DataFolder> dataFoldersToRemove = new ArrayList<>();
        for(DataFolder folder : mDataFolders) {
            if (folder.isEmpty()) {
                dataFoldersToRemove.add(folder);
            }
        }
        mDataFolders.removeAll(dataFoldersToRemove);

        return mDataFolders.size() == 0 ? false : true;
    }

    /**
     * Builds "day.month.year hour:minute:second" from the current local time; minutes and seconds
     * are zero-padded, so minute 7 becomes "07", while day, month and hour are not.
     */
    private String getNewExperimentName()
    {
        Calendar cal = Calendar.getInstance();
        String nowMin = cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : "" + cal.get(Calendar.MINUTE);
        String nowSec = cal.get(Calendar.SECOND) < 10 ? "0" + cal.get(Calendar.SECOND) : "" + cal.get(Calendar.SECOND);
        // Calendar.MONTH is zero-based, hence the +1.
        return cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + nowMin + ":" + nowSec;
    }

    /**
     * Keeps the same active folder object but resets its contents, empties the folder list and
     * clears the running and archive flags; keepDuration is passed through to the folder reset.
     */
    public void reset(boolean keepDuration)
    {
        mExperimentName = getNewExperimentName();
        mNickName = mExperimentName;

        mActiveDataFolder.reset(keepDuration);
        mDataFolders.clear();

        mIsRunning = false;
        mIsFromArchive = false;
    }

    public void resetActiveFolder(boolean keepDuration)
    {
        mActiveDataFolder.reset(keepDuration);
        mIsRunning = false;
    }

    public boolean getIsRunning() {
        return mIsRunning;
    }

    public void setIsRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    public boolean getIsFromArchive()
    {
        return mIsFromArchive;
    }

    public void setIsFromArchive(boolean isArchived)
    {
        mIsFromArchive = isArchived;
    }

    /**
     * The active folder applies the change and returns the affected branch, which is then recorded
     * in History together with whether it was added or removed.
     */
    public void addRemoveBranch(ConnectedSensorParameters conSensParams, int LogCh, int pos, boolean shouldAddBranch)
    {
        DataBranch branch = mActiveDataFolder.addRemoveBranch(conSensParams, LogCh, pos, shouldAddBranch);
        History.getInstance().addRemoveBranch(branch, shouldAddBranch);

    }

    /**
     * Removes folder from collection
     * @param folderIndex
     */
    public void removeFolderAtIndex(int folderIndex)
    {
        // An out-of-range index is ignored.
        int noOfFoldrs = mDataFolders.size();
        if(folderIndex >= 0 && folderIndex < noOfFoldrs)
        {
            DataFolder folderToRemove = mDataFolders.get(folderIndex);
            if(folderToRemove != null)
            {
                mDataFolders.remove(folderToRemove);
                // If the removed folder was active, the first remaining folder takes over, or a
                // new unlisted folder when none remain.
                if(folderToRemove == mActiveDataFolder)
                {
                    if(mDataFolders.size() > 0)
                        mActiveDataFolder = mDataFolders.get(0);
                    else
                        mActiveDataFolder = new DataFolder(this, "", false);
                }
            }
        }
    }

    public DataFolder getActiveFolder()
    {
        return mActiveDataFolder;
    }

    public void setActiveFolder(DataFolder activeFolder) {
        mActiveDataFolder = activeFolder;
    }

    public void setActiveFolderAtIndex(int folderIndex)
    {
        // The old folder's active flag is cleared before switching, so only the new folder is
        // flagged; an out-of-range index changes nothing.
        if(folderIndex >= 0 && folderIndex < mDataFolders.size()) {
            DataFolder folderToSet = mDataFolders.get(folderIndex);
            mActiveDataFolder.setIsActive(false);
            mActiveDataFolder = folderToSet;
            mActiveDataFolder.setIsActive(true);
        }
    }

    public void addDataFolder(DataFolder dataFolder)
    {
        getFolders().add(dataFolder);
    }

    /**
     * Returns null when the active folder is first in the list or is not listed.
     */
    public DataFolder getPreviousFolder()
    {
        // If the active folder is at index 2, the folder at index 1 is returned.
        int index = mDataFolders.indexOf(mActiveDataFolder);
        if(index <= 0)
            return null;
        return mDataFolders.get(index - 1);
    }

    /**
     * The new branch has origin FUNCTION and takes the parent's sensor parameters and measurement
     * and view indices; startIndex marks the parent sample where the function data begins.
     */
    public DataBranch createFunctionBranch(DataBranch parentBranch, DataFolder folder, int startIndex)
    {
        DataBranch functionBranch = new DataBranch(folder, parentBranch.getConnectedSensorParameters(), parentBranch.measurementIndex, parentBranch.viewIndex, DataBranch.EnumDataOrigen.FUNCTION);

        copySimilarValsToFuctionBranch(parentBranch, functionBranch);
        functionBranch.setStartSampleIndex(startIndex);

        return functionBranch;
    }

    /**
     * Copies timing, rate, unit prefixes, unit and graph visibility so the function branch plots
     * on the same scale as its parent, and links it back to the parent.
     */
    private void copySimilarValsToFuctionBranch(DataBranch parentBranch, DataBranch functionBranch)
    {
        functionBranch.experimentTime = parentBranch.experimentTime;
        functionBranch.rate = parentBranch.rate;
        functionBranch.setDefaultUnitPrefix(parentBranch.getBaseUnitPrefix(), parentBranch.getBaseUnitPrefixVal(), parentBranch.getDefaultUnitPrefix(), parentBranch.getDefaultUnitPrefixVal());
        functionBranch.setIsDisplayedOnGraph(parentBranch.getIsDisplayedOnGraph());
        functionBranch.setBranchUnit(parentBranch.getBranchUnit());
        functionBranch.setParentBranch(parentBranch);
    }

    public void setmExperimentName(String mExperimentName) {
        this.mExperimentName = mExperimentName;
    }

    public String getExperimentPath()
    {
        return "";
    }
    public void setExperimentNickName(String nickName)
    {
        mNickName = nickName;
    }

    /**
     * Regenerates the name lazily if it is missing, and the nickname with it.
     */
    public String getExperimentName()
    {
        if(mExperimentName == null || mExperimentName.isEmpty())
        {
            mExperimentName = getNewExperimentName();
            mNickName = mExperimentName;
        }
        return mExperimentName;
    }

    public String getExperimentNickName()
    {
        if(mNickName == null || mNickName.length() == 0)
        {
            mNickName = getExperimentName();
        }
        return mNickName;
    }

    public int getFoldersCount()
    {
        return mDataFolders.size();
    }

    public ArrayList<DataFolder> getFolders() {
        return mDataFolders;
    }

    /**
     * reset(true) runs first so earlier folders and flags do not mix with the archived experiment;
     * the archive flag is set afterwards because reset clears it.
     */
    public void setIsFromArchive(Experiment experiment)
    {
        reset(true);

        mExperimentName = experiment.getExperimentName();
        mNickName = experiment.getExperimentNick();
        mIsFromArchive = true;
        MIBFilePersister.loadExperiment(experiment);
    }

    public void addFolderFromArchive(Folder folder)
    {
        MIBFilePersister.loadFolder(folder);
    }

    public void handleExperimentTimingData(CTimingInfo pTimingData) {
        // The active folder converts the timing data using the trigger type stored in the first
        // timing preference and reports whether a value should be stored.
        DataFolder.ShouldAddAndVal shouldAddAndVal = mActiveDataFolder.calculateLabMateTimingValue(pTimingData, AppUtils.eTimingTriggerType.fromValue(ExperimentSharedPreferences.sharedInstance().getTiming1()));
        if(shouldAddAndVal != null && shouldAddAndVal.mShouldAdd)
        {
            // Accepted timing values go only to the first branch of the active folder.
            ArrayList<DataBranch> dataBranches = getActiveFolder().getDataBranches();
            DataBranch branchToAdd = dataBranches.get(0);

            branchToAdd.getData().add(branchToAdd.getData().size() + 1, (float)shouldAddAndVal.mConvertedVal);


        }
    }

    /**
     * Static, so snapshot readings accumulate across all instances until 125 values are collected.
     */
    private static ArrayList<Float> mDataAverageCalc = new ArrayList<>();

    public static synchronized float getPreviewAverage()
    {
        return mPreviewAverage;
    }

    /**
     * Latest snapshot average, read through the synchronized getPreviewAverage.
     */
    static private float mPreviewAverage = 0;
    public void handleExperimentData(ArrayList<float[]> sensorReadings, int nSampleNo)
    {
        boolean bIsSnapshotRun = LoggerEventHandler.sharedInstance().isSnapshotRun();
        if(bIsSnapshotRun)
        {
            // In a snapshot run only the first reading array is used and nothing is stored in
            // branches.
            float[] pSensorReadings = sensorReadings.get(0);

            for (int idx = 0; idx < pSensorReadings.length; idx++)
            {
                mDataAverageCalc.add(pSensorReadings[idx]);
            }

            // With 50 values per call, the third call brings the buffer to 150 values, which are
            // averaged into the preview value before the buffer is cleared.
            if(mDataAverageCalc.size() >= 125)
            {

                float average = 0;
                for (float val: mDataAverageCalc)
                {
                    average += val;
                }
                average = average/mDataAverageCalc.size();

                mPreviewAverage = average;

                mDataAverageCalc.clear();

            }

            return;
        }

        // Reading array idx goes to branch idx, so the readings must arrive in the same order as
        // the active folder's branches.
        ArrayList<DataBranch> branches = getActiveFolder().getDataBranches();

        for (int idx = 0; idx < sensorReadings.size(); idx++)
        {
            DataBranch branch = branches.get(idx);

            float[] pSensorReadings = sensorReadings.get(idx);

            // For example, mTime 3, multiplier 0.1 and nSampleNo 1 give x = 0.3; every value from
            // this call shares that x.
            float timeToAdd = (mTime * mTimeMultiplier) * nSampleNo;

            if (bRealData) {
                for (float val : pSensorReadings) {
                    float value = val;
                    branch.sensorData.add(timeToAdd, value);
                }
            }
            else
            {
                // Sorts the caller's array in place so that its first and last elements are the
                // minimum and maximum.
                Arrays.sort(pSensorReadings);
                float value = pSensorReadings[0];
                branch.sensorData.add(timeToAdd, value);
                if(pSensorReadings.length > 1)
                {
                    value = pSensorReadings[pSensorReadings.length - 1];
                    // The maximum is added as a second point only when it differs from the
                    // minimum, so a flat reading stores one point.
                    if (pSensorReadings[0] != value)
                        branch.sensorData.add(timeToAdd, value);

                }
            }
        }

        // Incremented once per call, not once per branch.
        mTime++;
    }

    /**
     * In a snapshot run this does nothing; otherwise it clears the running flag and notifies
     * History.
     */
    public void handleExperimentEnd() {

        boolean bIsSnapshotRun = LoggerEventHandler.sharedInstance().isSnapshotRun();
        if(bIsSnapshotRun)
        {
            return;
        }

        setIsRunning(false);
        History.getInstance().handleExperimentEnd();
    }

    public void handleExperimentStart() {

        boolean bIsSnapshotRun = LoggerEventHandler.sharedInstance().isSnapshotRun();
        if(bIsSnapshotRun)
        {
            return;
        }

        // The counter restarts so the first samples of the new run are placed at x = 0.
        mTime = 0f;
        mIsNeedReset = false;

        // if previous active folder contains data; deactivate
        if (mActiveDataFolder.isEmpty() == false) {
            mActiveDataFolder.setIsActive(false);
        }

        // A new folder is created whenever the active folder holds data, whether or not it has
        // prediction data. It is also created when the folder is empty but has prediction data
        // while prediction is off at stage 0, or when the folder has no branches. Otherwise the
        // empty active folder is reused.
        if ((!mActiveDataFolder.hasPredictionData() && !mActiveDataFolder.isEmpty()) || (mActiveDataFolder.hasPredictionData() && !mActiveDataFolder.isEmpty()) ||
                ((!mActiveDataFolder.getIsPredictionOn() && mActiveDataFolder.getPredictionStage() == 0 && mActiveDataFolder.hasPredictionData() && mActiveDataFolder.isEmpty())) || (mActiveDataFolder.getDataBranches().size() == 0)) {
            DataFolder newFolder = new DataFolder(this, "", false);
            //add branches as the selection
            newFolder.setSamplingType(ExperimentSharedPreferences.sharedInstance().getSamplingType());
            for (Map.Entry<String, ConnectedSensorParameters> entryItem : LoggerEventHandler.sharedInstance().getSelectedSensorsList().entrySet()) {

                ConnectedSensorParameters parameters = entryItem.getValue();
                String key = entryItem.getKey();
                // Elements 2 and 3 of the "#"-separated sensor key are parsed as the branch's
                // measurement and view indices.
                String[] arrKeyVal = key.split("#");

                // sampling type 3 is photogate
                newFolder.addBranch(new DataBranch(newFolder, parameters, Integer.parseInt(arrKeyVal[2]), Integer.parseInt(arrKeyVal[3]), (newFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) ? DataBranch.EnumDataOrigen.PHOTOGATE : DataBranch.EnumDataOrigen.EXTERNAL_SENSOR));
            }
            mActiveDataFolder = newFolder;
        }

        //update branches to the selected from logger
        if(mActiveDataFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
        {
            mActiveDataFolder.getDataBranches().clear();
            for (Map.Entry<String, ConnectedSensorParameters> entryItem : LoggerEventHandler.sharedInstance().getSelectedSensorsList().entrySet()) {

                ConnectedSensorParameters parameters = entryItem.getValue();
                String key = entryItem.getKey();
                String[] arrKeyVal = key.split("#");

                DataBranch basedOnBranchFunction = new DataBranch(mActiveDataFolder, parameters, Integer.parseInt(arrKeyVal[2]), Integer.parseInt(arrKeyVal[3]), (mActiveDataFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) ? DataBranch.EnumDataOrigen.PHOTOGATE : DataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
                mActiveDataFolder.addBranch(basedOnBranchFunction);
            }
        }

        // The run settings are copied from the shared preferences onto the folder on every start,
        // whether the folder is new or reused.
        mActiveDataFolder.setSamplingType(ExperimentSharedPreferences.sharedInstance().getSamplingType());

        mActiveDataFolder.setSamplingRate(ExperimentSharedPreferences.sharedInstance().getRate());
        mActiveDataFolder.setDuration(ExperimentSharedPreferences.sharedInstance().getDuration());
        mActiveDataFolder.setIsPredictionOn(ExperimentSharedPreferences.sharedInstance().getIsPredictionOn());
        mActiveDataFolder.setXAxisSensorId(ExperimentSharedPreferences.sharedInstance().getXAxisSensorId(), ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel(), ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement(), ExperimentSharedPreferences.sharedInstance().getXAxisSensorView());
        mActiveDataFolder.setBasedOnSensorIdSelection(ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection(), ExperimentSharedPreferences.sharedInstance().getBasedOnSensorChannel(), ExperimentSharedPreferences.sharedInstance().getBasedOnSensorMeasurement(), ExperimentSharedPreferences.sharedInstance().getBasedOnSensorView());

        // The rate preference is mapped to an interval, and the interval's time value selects the
        // unit shown for the sampling rate.
        EnumSamplingRateUnit samplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate()).TimeInterval);
        mActiveDataFolder.setSamplingRateUnit(samplingRateUnit);
        mActiveDataFolder.setStartSamplingValue(ExperimentSharedPreferences.sharedInstance().getStartSamplingValue());
        mActiveDataFolder.setStartSamplingCriteria(ExperimentSharedPreferences.sharedInstance().getStartSamplingCriteria());
        mActiveDataFolder.setIsActive(true);

        // With prediction on, the experiment is marked running only at prediction stage 1; without
        // prediction it always is.
        if (mActiveDataFolder.getIsPredictionOn()) {
            if (mActiveDataFolder.getPredictionStage() == 1) {
                setIsRunning(true);
            }
        } else {
            setIsRunning(true);
        }

        // The active folder is added when a run starts, unless a reused folder is already listed.
        if (!mDataFolders.contains(mActiveDataFolder))
            mDataFolders.add(mActiveDataFolder);

        History.getInstance().handleExperimentStart();

        // The multiplier comes from the sampling rate of the active folder of DataManager's active
        // experiment, and handleExperimentData multiplies each step by it.
        mTimeMultiplier = (float) AppUtils.getExperimentInterval(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingRate()).TimeMultiplier;

    }

    public ArrayList<FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener> getFunctionCalcListeners() {
        return mFunctionCalcListeners;
    }

    /**
     * A listener already registered is not added again.
     */
    public void registerFunctionCalcAsyncTaskListener(FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener listener) {
        if (mFunctionCalcListeners != null) {
            if (mFunctionCalcListeners.contains(listener) == false) {
                mFunctionCalcListeners.add(listener);
            }
        }
    }

    public void unregisterFunctionCalcAsyncTaskListener(FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener listener) {
        if (mFunctionCalcListeners != null) {
            if (mFunctionCalcListeners.contains(listener)) {
                mFunctionCalcListeners.remove(listener);
            }
        }
    }

    public FunctionSettingsTemplate.DefaultFunctionProps getDefaultFunctionProps() {
        return mDefaultFunctionProps;
    }

    /**
     * Any running task is cancelled with interruption before a new one is started, so this field
     * holds at most one task.
     */
    public void functionCalcAsyncTask() {
        if (mFunctionCalcAsyncTask != null) {
            mFunctionCalcAsyncTask.cancel(true);
            mFunctionCalcAsyncTask = null;
        }
        mFunctionCalcAsyncTask = new FunctionCalcAsyncTask();
        mFunctionCalcAsyncTask.execute();
    }

    /**
     * The task is stopped both through cancel(false) and through its own cancelBackgroundProcess,
     * and the field is then cleared.
     */
    public void cancelFunctionCalcAsyncTask() {
        mFunctionCalcAsyncTask.cancel(false);
        mFunctionCalcAsyncTask.cancelBackgroundProcess();
        mFunctionCalcAsyncTask = null;
    }
}
