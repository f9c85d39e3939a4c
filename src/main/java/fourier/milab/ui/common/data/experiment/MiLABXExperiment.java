/*
 * Holds one measurement run as an ordered list of data folders, where the last folder is the
 * running folder that takes live samples. handleExperimentStart sets up the running folder from
 * shared preferences or from the active workbook setup, and creates a new folder when needed.
 * handleExperimentData adds each incoming batch to that folder's branches and advances
 * runningTime. handleExperimentEnd marks the folder used, so the next quick-start run opens a
 * fresh folder. reset rebuilds a single folder from the selected sensors list, and setFromArchive
 * takes over another experiment's folders and loads their data on a background task that posts
 * start, finish or error notifications.
 */
package fourier.milab.ui.common.data.experiment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.export.csv.helper.FileHelper;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.FileManager;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most methods index the folder list at size()-1, so the list is expected to hold at least one
 * folder; the constructor, reset and handleExperimentStart each leave one in place.
 */
public class MiLABXExperiment {

    final static String TAG = MiLABXExperiment.class.getName();

    int recordId = 0;
    float runningTime = 0.0F; // representing the number of times we add data to the graph (per sample).
    String experimentName = "";
    String nickName = "";
    boolean isFromArchive = false;
    boolean isRunning = false;
    /**
     * Only cleared by handleExperimentStart and setFromArchive, and otherwise set and read through
     * its accessors.
     */
    boolean isNeedReset = false;
    String pdfPath = "";
    boolean isFromWorkbook = false;
    boolean isFromResearch = false;
    boolean isShareToCompare = false;
    boolean isFromShareToCompare = false;

    /**
     * Folder order matters: index 0 is the oldest run and the last element is the one
     * getRunningFolder returns and that live data goes to.
     */
    ArrayList<MiLABXDataFolder> dataFolders = new ArrayList<>();

    /**
     * setFromArchive cancels the previous load before starting a new one, and onPostExecute checks
     * this field to decide whether a failure should be reported.
     */
    LoadExperimentFromArchiveAsyncTask loadExperimentFromArchiveAsyncTask;

    /**
     * When false and sampling is not manual, handleExperimentData keeps only the minimum and
     * maximum of each batch, and compare never reports a match.
     */
    boolean bRealData = true;

    /**
     * Overwritten by every handleExperimentData call, so getExperimentTime always uses the size of
     * the latest batch.
     */
    int samplesPerChannel = 1; // default

    /**
     * The name and nickname come from the current clock, and one empty folder is added so that
     * getRunningFolder has a folder to return from the start.
     */
    public MiLABXExperiment() {

        this.nickName = this.experimentName = this.getNewExperimentName();
        MiLABXDataFolder firstDataFolder = new MiLABXDataFolder(this, "", false);
        this.dataFolders.add(firstDataFolder);
        // add first folder(durring initial stage it will be empty)

    }

    public void setRecordId(int id) {

        this.recordId = id;
    }

    public int getRecordId() {

        return this.recordId;
    }

    public String getPdfPath() {

        return this.pdfPath;
    }

    public void setPdfPath(String value) {

        this.pdfPath = value;
    }

    public void setIsFromWorkbook(boolean value) {

        this.isFromWorkbook = value;
    }

    public void setIsFromResearch(boolean value) {

        this.isFromResearch = value;
    }

    public boolean getIsFromWorkbook() {

        return this.isFromWorkbook;
    }

    public boolean getIsFromResearch() {

        return this.isFromResearch;
    }

    /**
     * Returns null for an empty index array; otherwise the default folder made by the constructor
     * is removed first, so the result holds exactly the listed folders in the order given. The
     * folder objects themselves are added, not duplicated, so both experiments share them. Name,
     * state flags, timing and the archive task reference are copied, while bRealData and the
     * workbook, research and share flags keep the new instance's values.
     */
    public static MiLABXExperiment copyExperiment(MiLABXExperiment srcExperiment, int[] folders) {

        if (folders.length < 1)
            return null;

        MiLABXExperiment sharedExperiment = new MiLABXExperiment();
        sharedExperiment.removeFolderAtIndex(0);
        for (int i : folders) {

            MiLABXDataFolder df = srcExperiment.getFolderAtIndex(i);
            sharedExperiment.addDataFolder(df);
        }

        sharedExperiment.experimentName = srcExperiment.experimentName;
        sharedExperiment.isFromArchive = srcExperiment.isFromArchive;
        sharedExperiment.isNeedReset = srcExperiment.isNeedReset;
        sharedExperiment.isRunning = srcExperiment.isRunning;
        sharedExperiment.loadExperimentFromArchiveAsyncTask = srcExperiment.loadExperimentFromArchiveAsyncTask;
        sharedExperiment.nickName = srcExperiment.nickName;
        sharedExperiment.pdfPath = srcExperiment.pdfPath;
        sharedExperiment.recordId = srcExperiment.recordId;
        sharedExperiment.runningTime = srcExperiment.runningTime;
        sharedExperiment.samplesPerChannel = srcExperiment.samplesPerChannel;

        return sharedExperiment;
    }

    /**
     * Replaces this experiment's folders with the other experiment's folder objects, clears the
     * running state and timing, marks the experiment as archived and then starts loading the
     * folder data in the background.
     */
    public void setFromArchive(Context context, MiLABXExperiment newExperiment) {

        //Setting from another experiment.

        dataFolders.clear();
        runningTime = 0.0F;

        recordId = newExperiment.recordId;
        experimentName = newExperiment.experimentName;
        this.nickName = experimentName;
        bRealData = newExperiment.bRealData;
        isNeedReset = false;
        isRunning = false;

        isFromArchive = true;
        samplesPerChannel = newExperiment.samplesPerChannel;
        ArrayList<MiLABXDataFolder> folders = newExperiment.getFolders();
        // An earlier load still in progress is cancelled and dropped before the list is refilled,
        // so only the newest load can report its result.
        if (loadExperimentFromArchiveAsyncTask != null) {
            loadExperimentFromArchiveAsyncTask.cancel(true);
            loadExperimentFromArchiveAsyncTask = null;
        }

        for (MiLABXDataFolder mdf : folders) {
            dataFolders.add(mdf);
        }

        // Started only after the folders are in place, because the task's onPreExecute copies
        // dataFolders and experimentName when execute is called.
        loadExperimentFromArchiveAsyncTask = new LoadExperimentFromArchiveAsyncTask();
        loadExperimentFromArchiveAsyncTask.execute(context);
    }

    /**
     * Name and nickname must match exactly, then this experiment must hold real data and have the
     * same folder count, and then the folders are compared pair by pair in order. The
     * do/while(false) block lets each failed check exit with break. Only this side's bRealData is
     * checked.
     */
    public boolean compare(MiLABXExperiment otherExperiment) {

        boolean result = false;

        do {

            result = (this.experimentName.compareTo(otherExperiment.experimentName) == 0 && this.nickName.compareTo(otherExperiment.nickName) == 0);
            if (!result)
                break;

            result = (this.bRealData && this.dataFolders.size() == otherExperiment.dataFolders.size());
            if (!result)
                break;

            for (int i = 0; i < this.dataFolders.size(); i++) {

                MiLABXDataFolder curFolder1 = this.dataFolders.get(i);
                MiLABXDataFolder curFolder2 = otherExperiment.dataFolders.get(i);

                result = result && curFolder1.compare(curFolder2);
                if (!result)
                    break;
            }

        } while (false);

        return result;
    }

    /**
     * True as soon as any folder is both marked changed and holds data, so a changed but empty
     * folder never triggers a save.
     */
    public boolean needSaveExperiment() {

        for (int i = 0; i < this.dataFolders.size(); i++) {

            MiLABXDataFolder curFolder = this.dataFolders.get(i);
            if (curFolder.isChanged && !curFolder.isEmpty()) {//Avoid saving an empty experiment.

                return true;
            }
        }

        return false;
    }

    public void setIsNeedReset(boolean value) {
        this.isNeedReset = value;
    }

    public boolean getIsNeedReset() {
        return this.isNeedReset;
    }

    /**
     * For example, with runningTime 3, timeMultiplier 0.1 and 10 samples per channel, the elapsed
     * time is 3 * 0.1 * 10 = 3.0.
     */
    public float getExperimentTime() {
        return (runningTime * getRunningFolder().timeMultiplier) * samplesPerChannel;
    }

    /**
     * Removes every empty folder in place and reports whether any folder is left; a null or empty
     * list returns false with nothing changed.
     */
    public boolean validate() {

        if (dataFolders == null || dataFolders.size() == 0)
            return false;

        ArrayList<MiLABXDataFolder> foldersToRemove = new ArrayList<>();

        for (MiLABXDataFolder folder : this.dataFolders) {

            if (folder.isEmpty()) { // just hold them for removal.

                foldersToRemove.add(folder);
            }
        }

        // Removal happens after the loop, because removing from the list inside the for-each would
        // throw ConcurrentModificationException.
        this.dataFolders.removeAll(foldersToRemove); // remove them all.

        return dataFolders.size() != 0;
    }

    // Checks whether any of the contained folders have measurement data.
    public boolean hasDataToSave() {

        boolean result = false;
        for (MiLABXDataFolder folder : this.dataFolders) {

            if (!folder.isEmpty()) {    // found root.

                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Because the loop breaks before clearing the flag, the result depends only on the first
     * folder: true if that folder is empty, false if it has data. An empty list also returns true.
     */
    public boolean isEmpty() {

        boolean result = true;
        // Scanning stops at the first empty folder.
        for (MiLABXDataFolder folder : this.dataFolders) {

            if (folder.isEmpty())
                break;

            result = false;
        }

        return result;
    }

    /**
     * The format is day.month.year hour:minutes:seconds, with the month made 1-based. Only minutes
     * and seconds are zero-padded to two digits, so minute 7 becomes "07" while the day, month and
     * hour stay unpadded.
     */
    public String getNewExperimentName() {

        Calendar calendar = Calendar.getInstance();

        String minutes = (calendar.get(Calendar.MINUTE) < 10) ? ("0" + calendar.get(Calendar.MINUTE)) : ("" + calendar.get(Calendar.MINUTE));
        String seconds = (calendar.get(Calendar.SECOND) < 10) ? ("0" + calendar.get(Calendar.SECOND)) : ("" + calendar.get(Calendar.SECOND));

        String expName = calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR) + " " +
                calendar.get(Calendar.HOUR_OF_DAY) + ":" + minutes + ":" + seconds;

        return expName;
    }

    /**
     * The running folder's branches change only while it holds no samples, so a run that already
     * recorded data keeps its branch set.
     */
    public void onSensorDidSelected(ConnectedSensorParameters sensor, int channel, int measurement, int view, boolean selected) {

        if (getRunningFolder().isEmpty())
            addRemoveBranch(this.dataFolders.size() - 1, sensor, measurement, view, selected);
    }

    //Last folders is the running folder!
    public MiLABXDataFolder getRunningFolder() {
        // With an empty list this is get(-1), which throws IndexOutOfBoundsException.
        return this.dataFolders.get(this.dataFolders.size() - 1);
    }

    /**
     * Returns null for an index past the end, but a negative index still throws
     * IndexOutOfBoundsException from the list.
     */
    public MiLABXDataFolder getFolderAtIndex(int folderIndex) {

        if (folderIndex >= dataFolders.size())
            return null;

        return dataFolders.get(folderIndex);
    }

    public boolean getIsRunning() {
        return this.isRunning;
    }

    public void setIsRunning(boolean value) {
        Log.d("setIsRunning", "Set run started ........................................ " + value);
        this.isRunning = value;
    }

    public boolean getIsFromArchive() {
        return this.isFromArchive;
    }

    public void setIsFromArchive(boolean value) {
        this.isFromArchive = value;
    }

    public boolean getIsShareToCompare() {
        return this.isShareToCompare;
    }

    public void setIsShareToCompare(boolean value) {
        this.isShareToCompare = value;
    }

    public void setFromShareToCompare(boolean value) {
        this.isFromShareToCompare = value;
    }

    public boolean isFromShareToCompare() {
        return this.isFromShareToCompare;
    }

    /**
     * An index outside the folder list is ignored silently.
     */
    void addRemoveBranch(int folderIndex, ConnectedSensorParameters sensor, int channel, int viewIndex, boolean selected) {
        if (folderIndex >= 0 && folderIndex < dataFolders.size())
            dataFolders.get(folderIndex).addRemoveBranch(sensor, channel, viewIndex, selected);
    }

    /**
     * An index outside the folder list leaves the list unchanged.
     */
    public void removeFolderAtIndex(int folderIndex) {

        int numOfFolders = dataFolders.size();
        if (folderIndex >= 0 && folderIndex < numOfFolders) {

            MiLABXDataFolder folderToRemove = dataFolders.get(folderIndex);
            if (folderToRemove != null)
                this.dataFolders.remove(folderToRemove);
        }
    }

    public void addDataFolder(MiLABXDataFolder dataFolder) {

        this.dataFolders.add(dataFolder);
    }

    /**
     * Places the folder at the front, so it becomes the running folder only when the list was
     * empty.
     */
    public void insertDataFolder(MiLABXDataFolder dataFolder) {

        if (this.dataFolders.size() == 0)
            this.dataFolders.add(dataFolder);
        else
            this.dataFolders.add(0, dataFolder);
    }

    /**
     * Same as the four-argument overload, with the branch origin fixed to FUNCTION.
     */
    public MiLABXDataBranch createFunctionBranch(MiLABXDataBranch sourceBranch, MiLABXDataFolder destinationFolder, int startSampleIndex) {

        return createFunctionBranch(sourceBranch, destinationFolder, startSampleIndex, MiLABXDataBranch.EnumDataOrigen.FUNCTION);
    }

    /**
     * The new branch takes the source's sensor parameters, measurement index and view index,
     * copies the source's display and unit settings, and starts at startSampleIndex within
     * destinationFolder.
     */
    public MiLABXDataBranch createFunctionBranch(MiLABXDataBranch sourceBranch, MiLABXDataFolder destinationFolder, int startSampleIndex, MiLABXDataBranch.EnumDataOrigen dataOrigen) {
        MiLABXDataBranch functionBranch = new MiLABXDataBranch(destinationFolder, sourceBranch.getConnectedSensorParameters(), sourceBranch.measurementIndex, sourceBranch.viewIndex, dataOrigen);
        copySimilarValsToFuctionBranch(sourceBranch, functionBranch);
        functionBranch.setStartSampleIndex(startSampleIndex);
        return functionBranch;
    }

    /**
     * Besides timing, rate, unit prefixes, graph visibility and unit, the source becomes the
     * parent of the function branch.
     */
    public void copySimilarValsToFuctionBranch(MiLABXDataBranch sourceBranch, MiLABXDataBranch functionBranch) {
        functionBranch.experimentTime = sourceBranch.experimentTime;
        functionBranch.rate = sourceBranch.rate;
        functionBranch.setDefaultUnitPrefix(sourceBranch.getBaseUnitPrefix(), sourceBranch.getBaseUnitPrefixVal(),
                sourceBranch.getDefaultUnitPrefix(), sourceBranch.getDefaultUnitPrefixVal());
        functionBranch.setIsDisplayedOnGraph(sourceBranch.getIsDisplayedOnGraph());
        functionBranch.setBranchUnit(sourceBranch.getBranchUnit());
        functionBranch.setParentBranch(sourceBranch);
    }

    /**
     * Setting the name also overwrites any nickname.
     */
    public void setExperimentName(String expName) {
        experimentName = expName;
        setExperimentNickName(expName);
    }

    public void setExperimentNickName(String newNickName) {
        this.nickName = newNickName;
    }

    /**
     * A null or empty name is replaced by a fresh clock-based name, and the nickname is reset to
     * match it.
     */
    public String getExperimentName() {

        if (experimentName == null || experimentName.isEmpty())
            nickName = experimentName = getNewExperimentName();

        return experimentName;
    }

    /**
     * A missing nickname falls back to the experiment name, which may itself be generated first.
     */
    public String getExperimentNickName() {

        if (nickName == null || nickName.length() == 0)
            nickName = getExperimentName();

        return nickName;
    }

    public String getExperimentPath() {
        String expPath = "";
        return expPath;
    }

    public int getFoldersCount() {
        return dataFolders.size();
    }

    /**
     * Returns the live list, so changes made by callers change this experiment directly.
     */
    public ArrayList<MiLABXDataFolder> getFolders() {
        return dataFolders;
    }

    /**
     * The running folder turns the timing info into a value according to the trigger type stored
     * in the Timing1 preference. A null result, or one flagged not to be added, is dropped. The
     * running folder must have at least one branch, because the value goes to branch 0.
     */
    public void handleExperimentTimingData(CTimingInfo timingInfo) {

        MiLABXDataFolder.ShouldAddAndVal timingData = this.dataFolders.get(this.dataFolders.size() - 1).
                calculateLabMateTimingValue(timingInfo,
                        AppUtils.eTimingTriggerType.fromValue(ExperimentSharedPreferences.sharedInstance().getTiming1()));

        if (timingData == null || !timingData.mShouldAdd) // check if should add this data to the data lists or not,
            return;

        // The timing value goes to the first branch of the running folder.
        ArrayList<MiLABXDataBranch> branches = dataFolders.get(dataFolders.size() - 1).getDataBranches();
        MiLABXDataBranch branch = branches.get(0);
        branch.getData().add(branch.getData().size() + 1, (float) timingData.mConvertedVal);
    }

    /**
     * Each array in experimentData is one branch's batch, in the same order as the running
     * folder's branches. If no x-axis sensor is set in the preferences and none is set on the
     * running folder, the samples are plotted against time; otherwise the first branch's batch
     * supplies the x values for the branches after it.
     */
    public void handleExperimentData(ArrayList<float[]> experimentData, int samplesPerChannel) {

        if (dataFolders == null)
            return;

        if (dataFolders.size() == 0)
            return;

        this.samplesPerChannel = samplesPerChannel;

        float xValue = 0;
        float[] xvalues = null;
        ArrayList<MiLABXDataBranch> branches = dataFolders.get(dataFolders.size() - 1).getDataBranches();

        for (int i = 0; i < branches.size(); i++) {

            MiLABXDataBranch branch = branches.get(i);

            // This is the x position where the batch starts. For example, with runningTime 2,
            // timeMultiplier 0.01 and 50 samples per channel it is 1.0. Each sample then adds
            // 0.01, covering 1.00 to 1.49, and the next call starts at 1.5.
            xValue = (this.runningTime * getRunningFolder().timeMultiplier) * samplesPerChannel;

            boolean bTimeAsX = (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY) &&
                    (this.dataFolders.get(Math.max(0, dataFolders.size() - 1)).getXAxisSensorId() == EnumSensors.EMPTY);

            // Sensor-as-x mode: branch 0 stores its own samples, all at the batch start xValue,
            // and its array becomes the x series. Each later branch is paired with that series
            // index by index, so every later array must be at least as long as the first.
            if (!bTimeAsX) {

                float[] valuesArray = experimentData.get(i);

                if (i == 0) {
                    xvalues = experimentData.get(i);
                    for (float sample : valuesArray) {

                        branch.sensorData.add(xValue, sample);
                    }
                } else {

                    for (int k = 0; k < xvalues.length; k++) {

                        float xVal = xvalues[k];
                        float dataVal = valuesArray[k];

                        branch.sensorData.add(xVal, dataVal);
                    }
                }
            } else {

                // If there are more branches than arrays, the method returns here and runningTime
                // is not advanced for this batch.
                if (i >= experimentData.size())    // Failsafe.
                    return;

                float[] valuesArray = experimentData.get(i); // get this branch samples.

                int samplingType = dataFolders.get(dataFolders.size() - 1).samplingType;

                // Real data, or any manual sampling, stores every sample at consecutive x
                // positions.
                if (bRealData || samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {

                    for (float sample : valuesArray) {

                        // Outside download mode, a branch stops taking samples once it already
                        // holds all the samples the active folder expects.
                        if (samplingType != ExperimentSharedPreferences.MANUALSAMPLING_TYPE &&
                                LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download &&
                                isAllDataRecieved(branch))
                            break;

                        branch.sensorData.add(xValue, sample);
                        // Advancing by one sampling interval per sample keeps the batch in step
                        // with the start value of the next batch.
                        xValue += getRunningFolder().timeMultiplier;
                    }
                } else {

                    // We bring here the fake data ...
                    // just the first and last values need to be added.
                    boolean bAddLastVal = true;
                    if (valuesArray.length == 1)
                        bAddLastVal = false;

                    Arrays.sort(valuesArray);
                    float firstData = valuesArray[0];
                    branch.sensorData.add(xValue, firstData);
                    if (bAddLastVal) {

                        float lastData = valuesArray[valuesArray.length - 1];
                        if (firstData != lastData)
                            branch.sensorData.add(xValue, lastData);
                    }
                }
            }
        }

        // Advances once per batch, not once per sample, which is why the x positions multiply by
        // samplesPerChannel.
        this.runningTime += 1.0F;
    }

    /**
     * A folder with a manual rate is never full. Otherwise the branch counts as full once it holds
     * at least the sample count LoggerEventHandler expects; for example, an expected 100 with 100
     * stored returns true.
     */
    private boolean isAllDataRecieved(MiLABXDataBranch branch) {
        MiLABXDataFolder folder = getFolderAtIndex(getFoldersCount() - 1);
        if (folder.samplingRate == EnumExperimentRate.RATE_CODE_MANUAL) return false;
        return LoggerEventHandler.getNumberOfSampleForActiveFolder() <= branch.sensorData.size();
    }

    public void onSharedPrefsChanged() {

        ExperimentSharedPreferences.sharedInstance();
    }

    /**
     * Gives the experiment a new clock-based name and clears archive, running and share state. It
     * then rebuilds a single folder whose sampling type comes from the active workbook setup if
     * one exists, otherwise from the preferences, with one branch per selected sensor.
     */
    public void reset(boolean bClearDownloadedExperiment) {

        nickName = experimentName = getNewExperimentName();
        dataFolders.clear();
        runningTime = 0.0F;

        pdfPath = "";

        setFromShareToCompare(false);

        MiLABXDataFolder firstDataFolder = new MiLABXDataFolder(this, "", false); // first data folder
        if (MiLABXWorkbookBuilder.getInstance().getActiveSetup() != null) {
            firstDataFolder.setSamplingType(MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type);
        } else {
            firstDataFolder.setSamplingType(ExperimentSharedPreferences.sharedInstance().getSamplingType());
        }

        ConcurrentHashMap<String, ConnectedSensorParameters> selSensorsList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        Iterator it = selSensorsList.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();
            String sensorKey = "" + pair.getKey();
            ConnectedSensorParameters sensorPrmsObj = (ConnectedSensorParameters) pair.getValue();
            MiLABXDataBranch branch;
            // The selected-sensor key is split on '#', and its third and fourth fields are parsed
            // as the measurement index and view index. A key with fewer fields, or a non-numeric
            // field, makes this throw.
            String parts[] = sensorKey.split("#");
            // Event-based sampling gives branches the PHOTOGATE origin; every other sampling type
            // gives EXTERNAL_SENSOR.
            firstDataFolder.addBranch(branch = new MiLABXDataBranch(firstDataFolder, sensorPrmsObj, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    firstDataFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE? MiLABXDataBranch.EnumDataOrigen.PHOTOGATE: MiLABXDataBranch.EnumDataOrigen .EXTERNAL_SENSOR ));
        }

        this.dataFolders.add(firstDataFolder); // first data folder

        this.isRunning = false;
        this.isFromArchive = false;

        // Clearing isChanged means a freshly reset experiment is not reported by
        // needSaveExperiment until a run marks its folder changed.
        for (int i = 0; i < dataFolders.size(); i++) {

            dataFolders.get(i).isChanged = false;
        }

        SystemUtils.GC();
    }

    /**
     * Snapshot runs leave the state untouched. Otherwise the running flag is cleared and the
     * folder is marked used, which makes the next quick-start run in handleExperimentStart open a
     * new folder.
     */
    public void handleExperimentEnd() {

        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;

        setIsRunning(false);                                                // update runing Experiment flag.
        getRunningFolder().setIsUsed(true);                                 // set that the folder in use and can not be reused.
    }

    /**
     * Preference changes reach the running folder only while no folder holds data, so recorded
     * runs keep their settings.
     */
    public void handleExperimentSharedPreferencesChange(ExperimentSharedPreferences toChange) {

        if (!hasDataToSave()) {

            MiLABXDataFolder folder = getFolderAtIndex(getFoldersCount() - 1);
            if (folder == null)
                return;

            folder.handleExperimentSharedPreferencesChange(toChange);
        }
    }

    /**
     * The three quick-start states read every setting from the preferences. Workbook mode reads
     * most settings from the workbook's first setup unless the preferences were changed, and any
     * other state returns with nothing changed. The chosen settings are then applied to the
     * running folder, the running flag is set, and any earlier export files under this
     * experiment's name are deleted.
     */
    public void handleExperimentStart(AppUtils.EnumAppState appState) {

        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;

        this.runningTime = 0.0f;
        this.isNeedReset = false;

        MiLABXDataFolder runningFolder = this.getRunningFolder();
        int samplingType;
        EnumExperimentRate rate;
        int duration;
        boolean useThePredictionStage;
        int xAxisSensorId;
        int xAxisSensorChannel;
        int xAxisSensorMeasurement;
        int xAxisSensorView;
        float startSamplingValue;
        int startSamplingCriteria;
        int basedOnSensorIdSelection;
        int basedOnSensorIdChannel;
        int basedOnSensorIdMeasurement;
        int basedOnSensorIdView;

        if (appState == AppUtils.EnumAppState.QS_NORMAL_MODE
                || appState == AppUtils.EnumAppState.QS_LOCAL_STORAGE_MODE
                || appState == AppUtils.EnumAppState.QS_EXTERNAL_MODE) {

            samplingType = ExperimentSharedPreferences.sharedInstance().getSamplingType();
            rate = ExperimentSharedPreferences.sharedInstance().getRate();
            duration = ExperimentSharedPreferences.sharedInstance().getDuration();
            useThePredictionStage = ExperimentSharedPreferences.sharedInstance().getIsPredictionOn();
            xAxisSensorId = ExperimentSharedPreferences.sharedInstance().getXAxisSensorId().getVal();
            xAxisSensorChannel = ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel();
            xAxisSensorMeasurement = ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement();
            xAxisSensorView = ExperimentSharedPreferences.sharedInstance().getXAxisSensorView();
            startSamplingValue = ExperimentSharedPreferences.sharedInstance().getStartSamplingValue();
            startSamplingCriteria = ExperimentSharedPreferences.sharedInstance().getStartSamplingCriteria();
            basedOnSensorIdSelection = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection();
            basedOnSensorIdChannel = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorChannel();
            basedOnSensorIdMeasurement = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorMeasurement();
            basedOnSensorIdView = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorView();

            // A used or archived folder is not reused: the selected sensors list is refreshed, and
            // a new folder with one branch per sensor is appended as the running folder.
            if ((runningFolder.isUsed || runningFolder.isFromArchive)) {

                AppUtils.updateSelectedSensorsList(MiLABXApplication.sharedInstance(), true);
                runningFolder = new MiLABXDataFolder(this, "", false);
                ConcurrentHashMap<String, ConnectedSensorParameters> selSensorsList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
                Iterator it = selSensorsList.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String sensorKey = "" + pair.getKey();
                    ConnectedSensorParameters sensorPrmsObj = (ConnectedSensorParameters) pair.getValue();
                    MiLABXDataBranch branch;
                    String[] parts = sensorKey.split("#");
                    runningFolder.addBranch(branch = new MiLABXDataBranch(runningFolder, sensorPrmsObj, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                            samplingType == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE ? MiLABXDataBranch.EnumDataOrigen.PHOTOGATE : MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR));
                }
                this.dataFolders.add(runningFolder);
            }
            runningFolder.handleExperimentSharedPreferencesChange(ExperimentSharedPreferences.sharedInstance());
        } else if (appState == AppUtils.EnumAppState.QS_LOCAL_WORKBOOK_MODE) {
            boolean prefIsChanged = ExperimentSharedPreferences.sharedInstance().getIsChanged();
            MiLABXDBHandler.WorkbookSetup setup;
            MiLABXDBHandler.Workbook activeWorkbook;
            activeWorkbook = MiLABXWorkbookBuilder.getInstance().getActiveWorkbook();
            // Only the first setup is read, so the active workbook must have at least one.
            setup = activeWorkbook.setups.get(0);
            // prefIsChanged chooses between the preferences and the setup field by field. The
            // prediction and x-axis settings always come from the preferences, and the based-on
            // channel, measurement and view are always 0.
            samplingType = prefIsChanged ? ExperimentSharedPreferences.sharedInstance().getSamplingType() : setup.sampling_type;
            rate = prefIsChanged ? ExperimentSharedPreferences.sharedInstance().getRate() : EnumExperimentRate.fromValue(setup.sampling_rate);
            duration = prefIsChanged ? ExperimentSharedPreferences.sharedInstance().getDuration() : setup.duration;
            useThePredictionStage = ExperimentSharedPreferences.sharedInstance().getIsPredictionOn();
            xAxisSensorId = ExperimentSharedPreferences.sharedInstance().getXAxisSensorId().getVal();
            xAxisSensorChannel = ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel();
            xAxisSensorMeasurement = ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement();
            xAxisSensorView = ExperimentSharedPreferences.sharedInstance().getXAxisSensorView();
            startSamplingValue = prefIsChanged ? ExperimentSharedPreferences.sharedInstance().getStartSamplingValue() : setup.start_sampling_value;
            startSamplingCriteria = prefIsChanged ? ExperimentSharedPreferences.sharedInstance().getStartSamplingCriteria() : setup.start_sampling_trigger;
            basedOnSensorIdSelection = prefIsChanged ? ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection() : setup.based_on;
            basedOnSensorIdChannel = 0;
            basedOnSensorIdMeasurement = 0;
            basedOnSensorIdView = 0;
            ConcurrentHashMap<String, ConnectedSensorParameters> selSensorsList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
            // A running folder that did not come from the workbook causes every folder to be
            // discarded, after its function listeners are cleared. The empty list then forces a
            // new folder to be built below.
            if (!runningFolder.isFromWorkbook) {
                for (MiLABXDataFolder folder : this.dataFolders)
                    folder.functionCalcListeners.clear();
                this.dataFolders.clear();
            }
            if (runningFolder.isUsed || runningFolder.isFromArchive || this.dataFolders.size() == 0) {
                runningFolder = new MiLABXDataFolder(this, "", false);
                runningFolder.setSamplingType(samplingType);
                Iterator it = selSensorsList.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String sensorKey = "" + pair.getKey();
                    ConnectedSensorParameters sensorPrmsObj = (ConnectedSensorParameters) pair.getValue();
                    MiLABXDataBranch branch;
                    String[] parts = sensorKey.split("#");
                    runningFolder.addBranch(branch = new MiLABXDataBranch(runningFolder, sensorPrmsObj, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                            runningFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE ? MiLABXDataBranch.EnumDataOrigen.PHOTOGATE : MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR));
                }
                // Only the first video path is used. Any exception, such as an empty path list, is
                // ignored and leaves the folder without video.
                try {
                    String vidPath = activeWorkbook.videoPaths.get(0);
                    if (!vidPath.isEmpty()) {
                        runningFolder.setVideoPath(vidPath);
                        runningFolder.setHasVideo(true);
                        runningFolder.isVideoSynActive = false;
                    }
                } catch (Exception ex) {
                }
                this.dataFolders.add(runningFolder);          // adds the new folder to the list of experiments folders.
                // Marking the folder as from the workbook keeps the folder list from being cleared
                // on the next start in this mode.
                runningFolder.isFromWorkbook = true;
                runningFolder.handleExperimentSharedPreferencesChange(ExperimentSharedPreferences.sharedInstance());
            }
        } else {
            return;
        }

        // These settings go to whichever folder runningFolder now refers to, whether new or
        // existing.
        runningFolder.setSamplingType(samplingType);
        runningFolder.setSamplingRate(rate);
        runningFolder.setDuration(duration);
        runningFolder.setIsPredictionOn(useThePredictionStage);
        runningFolder.setXAxisSensorId(EnumSensors.toEnum(xAxisSensorId), xAxisSensorChannel, xAxisSensorMeasurement, xAxisSensorView);
        runningFolder.setBasedOnSensorIdSelection(basedOnSensorIdSelection, basedOnSensorIdChannel, basedOnSensorIdMeasurement, basedOnSensorIdView);
        runningFolder.setSamplingRateUnit(AppUtils.getSamplingRateUnitByTimeInterval((AppUtils.getExperimentInterval(rate)).TimeInterval));
        runningFolder.setStartSamplingValue(startSamplingValue);
        runningFolder.setStartSamplingCriteria(startSamplingCriteria);

        // With prediction on, the running flag is set only when the folder's prediction stage is
        // 1; in any other stage the flag keeps its current value.
        if (useThePredictionStage) {

            if (runningFolder.getPredictionStage() == 1)
                setIsRunning(true);
            else { // We do not want to start the timer the experiment but just the prediction.
            }
        } else
            this.setIsRunning(true);

        // handleExperimentData and getExperimentTime multiply by this per-sample interval, so it
        // must be set before data arrives.
        runningFolder.timeMultiplier = (float) AppUtils.getExperimentInterval(runningFolder.getSamplingRate()).TimeMultiplier;

        // Marks the folder changed so needSaveExperiment reports it once it holds data.
        runningFolder.isChanged = true;

        {
            //Delete the file if it exists - We do not back-up the data.
            File geFile = new FileHelper("", getExperimentName()).file();
            if (geFile.exists()) {
                //delete it .
                FileManager.deleteTarget(geFile.getAbsolutePath());
            }

            // The .mib file named after the nickname in the experiment's mib folder is deleted as
            // well, so a restarted run under the same name does not leave an older export behind.
            File experimentRootFolder = MiLABXFilePersister.buildExperimentFolder(getExperimentName(), MiLABXApplication.sharedInstance().getApplicationContext());
            File mibFileToDelete = new File(experimentRootFolder.getAbsolutePath() + "/" + MiLABXFilePersister.MIBFILES_FOLDER_NAME + "/" + getExperimentNickName() + "." + MiLABXFilePersister.MIB_EXPORT_FILE_EXTENSION);
            if (mibFileToDelete.exists()) {

                FileManager.deleteTarget(mibFileToDelete.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the base name of the first branch of the first folder, or an empty string when there
     * is no folder or that folder has no branches.
     */
    public String getFirstSensorName() {
        return getFoldersCount() > 0 && getFolderAtIndex(0).getDataBranches().size() > 0 ? getFolderAtIndex(0).getBranchAtIndex(0).getBaseName() : "";
    }

    /**
     * onPreExecute runs before the background work, copying the folder list and name and posting
     * the start notification with the total sample count. doInBackground loads every branch, FFT
     * branch and folder from storage using 1-based folder numbers and returns 0 or 1.
     * onPostExecute posts the matching finish or error notification.
     */
    private class LoadExperimentFromArchiveAsyncTask extends AsyncTask<Context, Integer, Integer> {

        /**
         * The sum of the sizes of all non-null branch data lists, sent as the payload of the start
         * notification.
         */
        int totalPercantage = 0;
        /**
         * A separate list copy, so the background loop does not iterate dataFolders itself while
         * other code may change that list.
         */
        ArrayList<MiLABXDataFolder> folders;
        String name;

        @Override
        protected Integer doInBackground(Context... params) {

            Context context = params[0];

            try {

                int folderIndex = 0;
                for (MiLABXDataFolder mdf : folders) {

                    // Cancellation is checked only between folders, so a folder that has started
                    // loading finishes its branches first.
                    if (isCancelled())
                        break;
                    int branchIndex = 0;
                    for (MiLABXDataBranch mdb : mdf.dataBranches) {

                        // File numbers are 1-based: a stored index of 4 loads file 5, while a
                        // branch with no stored index (negative) at position 2 loads file 3.
                        int index = mdb.getIndexForFile() < 0 ? branchIndex + 1 : mdb.getIndexForFile() + 1;   // Prefer the branch's stored file index when set.

                        MiLABXFilePersister.loadBranch(name, folderIndex + 1, index, mdb, context);
                        Log.d("__WS__", "Load branch name = " + mdb.getBranchName(false) + " with index = " + mdb.getIndexForFile());
                        branchIndex++;
                    }

                    int fftBranchIndex = 0;
                    for (MiLABXDataBranch fftBranch : mdf.fftBranches) {

                        int index = fftBranch.getIndexForFile() < 0 ? fftBranchIndex + 1 : fftBranch.getIndexForFile() + 1;   // Prefer the branch's stored file index when set.

                        MiLABXFilePersister.loadFftBranch(name, folderIndex + 1, index, fftBranch, context);
                        fftBranchIndex++;
                    }

                    // The folder-level data is loaded after all of that folder's branches.
                    MiLABXFilePersister.loadFolder(name, folderIndex + 1, context);
                    folderIndex++;
                }

            } catch (Exception ex) {
                // Any exception stops the whole load and reports failure, leaving the remaining
                // folders unloaded.
                return 1; // unsuccessful end.
            }

            return 0; // successful end.
        }

        @Override
        protected void onPreExecute() {

            folders = new ArrayList<>(dataFolders);
            name = experimentName;
            totalPercantage = 0;
            for (MiLABXDataFolder mdf : dataFolders) {

                for (MiLABXDataBranch mdb : mdf.dataBranches) {

                    if (mdb.getData() == null)
                        continue;

                    totalPercantage += mdb.getData().size();
                }
            }
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), totalPercantage);
        }

        @Override
        protected void onPostExecute(Integer result) {

            boolean bSuccess = result == 0;
            if (bSuccess) {

                // With the preference cleared, handleExperimentData plots against time unless the
                // running folder has its own x-axis sensor.
                ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.EMPTY, -1, -1, -1);// Clear the X axis sensor selection.
                MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FinishingLoadExperimentFromArchiveNotification.toString(), null);
            } else {

                // setFromArchive sets this field to null when it cancels a load, so a load that
                // was replaced or cancelled raises no error notification.
                if (loadExperimentFromArchiveAsyncTask != null && !loadExperimentFromArchiveAsyncTask.isCancelled())
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), null);
            }
        }

        protected void onProgressUpdate(Float... progress) {
        }

        @Override
        protected void onCancelled() {
        }
    }
}
