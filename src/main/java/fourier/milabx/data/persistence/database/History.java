/*
 * Keeps the experiment archive: a Room database of Experiment, Folder and Branch rows, plus
 * in-memory state that tracks which experiment, folder (run) and branches are active while the
 * DataManager records. Write methods read the live DataExperiment and DataFolder objects, queue a
 * task on the disk executor, and inside a Room transaction build rows whose ids come from
 * incrementing static counters on DataRepository. They then insert or update those rows and call
 * MIBFilePersister to write or delete the matching files. Lookups such as getFoldersForExperiment
 * and getBranchesForFolder filter the cached lists passed to setExperiments, setFolders and
 * setBranches by owner id, so those setters must run first or the lookups return null. The active
 * fields and mIsNewExperiment are shared between the caller's thread and the disk tasks:
 * handleExperimentStart opens a run, saveActiveExperiment and handleExperimentEnd close it, and
 * setIsNewExperiment resets the active state.
 */
package fourier.milabx.data.persistence.database;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataExperiment;
import fourier.milabx.data.DataFolder;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.SensorData;
import fourier.milabx.data.persistence.AppExecutors;
import fourier.milabx.data.persistence.DataRepository;
import fourier.milabx.data.persistence.dao.BranchDao;
import fourier.milabx.data.persistence.dao.ExperimentDao;
import fourier.milabx.data.persistence.dao.FolderDao;
import fourier.milabx.data.persistence.entity.Branch;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.data.persistence.entity.Folder;
import fourier.milabx.data.persistence.export.mib.MIBFilePersister;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Room generates the concrete subclass, which implements the three abstract DAO getters over the
 * Experiment, Folder and Branch tables at schema version 1, with no schema file exported.
 */
@Database(entities = {Experiment.class, Folder.class, Branch.class}, version = 1, exportSchema = false)
public abstract class History extends RoomDatabase {
    private static final String TAG = "[ MiLABX ]" + History.class.getName();
    static final String BUNDLE_IS_ON_SD = "isOnSd";
    static final String BUNDLE_FILE_NAME = "file_name";

    // Process-wide singleton, set by buildDatabase or switchToInMemory and read back by the Room
    // callbacks and by isExperimentStoredInArchive.
    private static History sInstance;

    // Used both as Room's database name and to locate the file in isDatabaseExist, so the
    // existence check follows any change to it.
    public static final String DATABASE_NAME = "milabx_db";

    // Observed through getDatabaseCreated; it is written only with postValue, so the disk tasks
    // and Room callbacks can set it from any thread.
    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    // Implemented by Room's generated subclass; each call returns the DAO bound to this database
    // instance.
    public abstract ExperimentDao getExperimentDao();
    public abstract FolderDao getFolderDao();
    public abstract BranchDao getBranchDao();

    /**
     * Switches the internal implementation with an empty in-memory database.
     *
     * @param context The context.
     */
    @VisibleForTesting
    public static void switchToInMemory(Context context) {
        // After this assignment sInstance is no longer null, so later getInstance calls return the
        // in-memory database and never reach buildDatabase.
        sInstance = Room.inMemoryDatabaseBuilder(context.getApplicationContext(), History.class)
                .build();

    }

    private void populateInitialData() {
        getExperimentDao().count();
    }

    // Builds the database the first time sInstance is null, holding the class lock while
    // buildDatabase runs, and otherwise returns the cached instance. If buildDatabase caught an
    // exception, sInstance stays null and null is returned.
    private static History getInstance(final Context context, final AppExecutors executors) {
        if (sInstance == null) {
            synchronized (History.class) {
                buildDatabase(context, executors);
            }
        }
        return sInstance;
    }

    // Takes the context and executors from the application singleton, so callers need no Context
    // of their own.
    public static History getInstance() {
        MiLABXApplication application = MiLABXApplication.sharedInstance();
        Context appContext = application.getApplicationContext();
        AppExecutors appExecutors = application.getAppExecutors();
        return History.getInstance(application.getApplicationContext(), appExecutors);
    }

    // Builds the file-backed database and registers open and create callbacks. Any exception from
    // the builder is printed and swallowed, which leaves sInstance unchanged.
    private static void buildDatabase(final Context appContext, final AppExecutors executors) {
        try {


        Builder<History> dbBuilder = Room.databaseBuilder(appContext, History.class, DATABASE_NAME);
        dbBuilder.addCallback(new RoomDatabase.Callback() {
            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
                super.onCreate(db);
                // Posts true and then posts the result of the file check. If both posts arrive
                // before the main thread runs, LiveData delivers only the last value to observers.
                History.sInstance.setDatabaseCreated(true);
                History.sInstance.updateDatabaseCreated(appContext.getApplicationContext());
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                super.onOpen(db);
                History.sInstance.setDatabaseCreated(true);
                History.sInstance.updateDatabaseCreated(appContext.getApplicationContext());
            }
        });
        sInstance = dbBuilder.build();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // Copies the file check into the LiveData: true when the database file is present, false
    // otherwise.
    public void updateDatabaseCreated(final Context context) {
        if (isDatabaseExist(context)) {
            setDatabaseCreated(true);
        } else {
            setDatabaseCreated(false);
        }
    }

    // Checks only that a file exists at the app's database path for DATABASE_NAME. For the
    // in-memory instance it still reports on that file, not on the in-memory database.
    public boolean isDatabaseExist(Context context){
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        if(dbFile.exists())
            return true;
        else
            return false;
    }

    public void setDatabaseCreated(boolean isCreated){
        // postValue can be called from background threads; observers receive the value later on
        // the main thread.
        mIsDatabaseCreated.postValue(isCreated);
    }

    public LiveData<Boolean> getDatabaseCreated() {
        return mIsDatabaseCreated;
    }

    // Branch rows of the active folder. saveActiveExperiment looks them up by the position of the
    // matching DataBranch, so this list must keep the folder's DataBranch order.
    List<Branch> mActiveBranches;

    // Rows for the experiment and folder being recorded or opened from the archive; both stay null
    // until a run starts or an archived experiment is made active.
    Experiment mActiveExperiment;
    Folder mActiveFolder;
    private String mAutoSaveFilePath;
    private String mLastAutoSaveFileName;
    // Cached lists supplied by the setters; each is null until its setter runs, and every lookup
    // below treats null as "no data".
    private List<Experiment> mExperiments;
    private List<Folder> mFolders;
    private List<Branch> mBranches;


    // The rows are built from the DataManager's active experiment and active folder. Those
    // references are captured on the calling thread, and their fields are read later on the disk
    // thread.
    public void addNewFolderToActiveExperiment(Folder folder) {

        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();
        DataExperiment dataExperiment = DataManager.sharedInstance().getActiveExperiment();
        final DataFolder dataFolder = dataExperiment.getActiveFolder();
        final ArrayList<DataBranch> dataBranches = dataFolder.getDataBranches();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        // An Experiment row is created only when none is active. The id is taken
                        // by pre-incrementing the shared counter: a counter of 7 gives id 8 and
                        // leaves the counter at 8.
                        if (mActiveExperiment == null) {
                            mActiveExperiment = new Experiment();
                            mActiveExperiment.setId(DataRepository.sExperimentId += 1);
                            mActiveExperiment.setExperimentName(dataExperiment.getExperimentName());
                            mActiveExperiment.setExperimentNick(dataExperiment.getExperimentNickName());
                            mActiveExperiment.setExperimentFilePath(dataExperiment.getExperimentPath());
                            getExperimentDao().insert(mActiveExperiment);

                        }

                        // Clearing the flag stops handleExperimentStart from creating a second
                        // Experiment row for this same experiment.
                        mIsNewExperiment = false;
                        mActiveExperiment.setActive(true);

                        final Folder folder = new Folder();
                        folder.setId(DataRepository.sFolderId += 1);
                        folder.setOwnerId(mActiveExperiment.getId());
                        folder.setDuration(dataFolder.getDuration());
                        // The index is the DataExperiment's folder count at this moment; a count
                        // of 3 gives index 3 and the nick "Run 3".
                        folder.setIndex(dataExperiment.getFoldersCount());
                        folder.setNick("Run " + folder.getIndex());
                        folder.setSampleType(dataFolder.getSamplingType());
                        folder.setNotes(dataFolder.getNotes());
                        // The sampling rate is stored as its enum ordinal, so reordering that enum
                        // changes how existing rows are read back.
                        folder.setSampleRate(dataFolder.getSamplingRate().ordinal());
                        folder.setActive(true);
                        // mActiveFolder is assigned before the insert. If the insert fails, the
                        // method returns with mActiveFolder set to this folder while
                        // mActiveBranches still holds the previous list.
                        mActiveFolder = folder;
                        try {
                            getFolderDao().insert(folder);
                        } catch (SQLiteConstraintException e) {
                            return;
                        }

                        List<Branch> branches = new ArrayList<>();
                        for (DataBranch dataBranch : dataBranches) {
                            Branch branch = new Branch();
                            // Branch ids come from their own shared counter, incremented in the
                            // same way as the experiment and folder ids.
                            branch.setId(DataRepository.sBranchId += 1);
                            branch.setOwnerId(folder.getId());
                            branch.setLabmateId(dataBranch.getConnectedSensorParameters().getUserSensorId().getVal());
                            branch.setMeasurementIndex(dataBranch.getMeasurementIndex());
                            branch.setViewIndex(dataBranch.getViewIndex());
                            branch.setChannel(dataBranch.getConnectedSensorParameters().getChannelNumber());
                            branch.setNickName(dataBranch.getBranchName(false));
                            branch.setBranchUnit(dataBranch.getBranchUnit());
                            branch.setBaseUnitPrefixValue(dataBranch.getBaseUnitPrefixVal());
                            branch.setBaseUnitPrefix(dataBranch.getBaseUnitPrefix().ordinal());
                            branch.setColor(dataBranch.getPlotColor());
                            branch.setBranchRate(dataBranch.getRate().ordinal());

                            LineDataSet lineDataSet = dataBranch.getPredictionDataSet();
                            // Prediction points are flattened into x,y pairs with commas only
                            // between values: points (1.0,2.5) and (3.0,4.0) give
                            // "1.0,2.5,3.0,4.0". A null or empty data set gives "".
                            // addBranchFromHistory parses this format back.
                            StringBuilder sb = new StringBuilder();
                            if (lineDataSet != null && lineDataSet.getEntryCount() != 0) {
                                for (int i = 0; i < lineDataSet.getEntryCount(); ++i) {
                                    float x = lineDataSet.getEntryForIndex(i).getX();
                                    float y = lineDataSet.getEntryForIndex(i).getY();
                                    sb.append(String.valueOf(x) + "," + String.valueOf(y));
                                    if (i < lineDataSet.getEntryCount() - 1)
                                        sb.append(",");
                                }
                            }
                            branch.setBranchPredictionPoints(sb.toString());
                            branch.setActive(true);
                            branches.add(branch);
                        }
                        // The new list follows the DataBranch order of the folder, which is what
                        // saveActiveExperiment's index lookup relies on.
                        mActiveBranches = branches;
                        // Branch rows are inserted after the folder row whose id they carry as
                        // owner.
                        getBranchDao().insertAll(branches);

                        //create the experiment folder on disk
                        try {
                            // The on-disk folder is named by the experiment id. A failure here is
                            // printed and caught, so it does not roll back the rows inserted
                            // above.
                            MIBFilePersister.buildExperimentFolder(String.valueOf(mActiveExperiment.getId()), appContext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // Changes only the in-memory mActiveBranches list and writes nothing to the database; it does
    // nothing when no folder is active. An add appends a new Branch with a fresh id, and a removal
    // drops one matching Branch.
    public void addRemoveBranch(DataBranch dataBranch, boolean isAdd) {

        if (mActiveFolder == null)
            return;

        // These are the same list and folder objects as the fields, so the add or remove below
        // changes mActiveBranches in place.
        List<Branch> activeBranches = mActiveBranches;
        Folder activeFolder = mActiveFolder;
        DataManager.sharedInstance().getActiveExperiment().getActiveFolder();

        if (isAdd) {

            Branch branch = new Branch();
            branch.setId(DataRepository.sBranchId += 1);
            branch.setOwnerId(activeFolder.getId());
            branch.setLabmateId(dataBranch.getConnectedSensorParameters().getUserSensorId().getVal());
            branch.setMeasurementIndex(dataBranch.getMeasurementIndex());
            branch.setViewIndex(dataBranch.getViewIndex());
            branch.setChannel(dataBranch.getConnectedSensorParameters().getChannelNumber());
            branch.setNickName(dataBranch.getBranchName(false));
            branch.setBranchUnit(dataBranch.getBranchUnit());
            branch.setBaseUnitPrefixValue(dataBranch.getBaseUnitPrefixVal());
            branch.setBaseUnitPrefix(dataBranch.getBaseUnitPrefix().ordinal());
            branch.setColor(dataBranch.getPlotColor());
            branch.setBranchRate(dataBranch.getRate().ordinal());

            LineDataSet lineDataSet = dataBranch.getPredictionDataSet();
            StringBuilder sb = new StringBuilder();
            if (lineDataSet != null && lineDataSet.getEntryCount() != 0) {
                for (int i = 0; i < lineDataSet.getEntryCount(); ++i) {
                    float x = lineDataSet.getEntryForIndex(i).getX();
                    float y = lineDataSet.getEntryForIndex(i).getY();
                    sb.append(String.valueOf(x) + "," + String.valueOf(y));
                    if (i < lineDataSet.getEntryCount() - 1)
                        sb.append(",");
                }
            }
            branch.setBranchPredictionPoints(sb.toString());
            branch.setActive(true);

            activeBranches.add(branch);
        } else {
            //remove the matching branch from the active branches
            Branch branch2Delete = null;
            // The loop has no break, so when several rows share labmate id, measurement index,
            // view index and channel, the last one in the list is the one removed.
            for (Branch branch : activeBranches) {
                int labMateID = dataBranch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID().getVal();
                if (branch.getLabmateId() == labMateID
                        && branch.getMeasurementIndex() == dataBranch.getMeasurementIndex()
                        && branch.getViewIndex() == dataBranch.getViewIndex()
                        && branch.getChannel() == dataBranch.getConnectedSensorParameters().getChannelNumber()) {
                    branch2Delete = branch;
                }
            }

            // List.remove(Object) removes the first element equal to the match found above.
            if (branch2Delete != null)
                activeBranches.remove(branch2Delete);
        }
    }

    // The list is stored by reference and then reversed in place, so the caller's list object is
    // reversed too.
    public void setExperiments(List<Experiment> experiments) {
        mExperiments = experiments;
        Collections.reverse(mExperiments);
    }

    // Linear search by owner id over the cached experiments; returns null when the cache is unset
    // or no experiment owns the folder.
    public Experiment getExperimentForFolder(Folder folder) {
        if(mExperiments == null)
            return null;

        for (Experiment experiment : mExperiments) {
            if (experiment.getId() == folder.getOwnerId()) return experiment;
        }
        return null;
    }

    // Stored by reference; the deletion methods later remove entries from these lists, and those
    // removals also change the caller's lists.
    public void setFolders(List<Folder> folders) {
        mFolders = folders;
    }

    public void setBranches(List<Branch> branches) {
        mBranches = branches;
    }

    // Returns a new list on each call. Null means the experiment or the cache is missing, and an
    // empty list means no folder matched. Removing items from the result leaves mFolders
    // untouched.
    public List<Folder> getFoldersForExperiment(Experiment experiment) {
        if (experiment == null || mFolders == null) return null;
        List<Folder> foldersList = new ArrayList<>();
        for (Folder folder : mFolders) {
            if (folder.getOwnerId() == experiment.getId())
                foldersList.add(folder);
        }
        return foldersList;
    }

    // Finds the folder whose id equals the branch's owner id, or null when the branch, the cache
    // or a match is missing.
    public Folder getFolderForBranch(Branch branch) {
        if (branch == null || mFolders == null)
            return null;

        for (Folder folder : mFolders) {
            if (folder.getId() == branch.getOwnerId())
                return folder;
        }
        return null;
    }

    // The new list holds the same Branch objects as mBranches, so setActive on its items changes
    // the cached objects. Adding to the list does not add to mBranches.
    public List<Branch> getBranchesForFolder(Folder folder) {
        if (folder == null || mBranches == null) return null;
        List<Branch> branchesList = new ArrayList<>();
        for (Branch branch : mBranches) {
            if (branch.getOwnerId() == folder.getId())
                branchesList.add(branch);
        }
        return branchesList;
    }

    // Exact, case-sensitive name match against the cached list only; isExperimentStoredInArchive
    // checks the repository's LiveData instead.
    public boolean containsExperiment(String experimentName) {
        if (mExperiments != null) {
            for (Experiment experiment : mExperiments) {
                if (experiment.getExperimentName().compareTo(experimentName) == 0)
                    return true;
            }
        }
        return false;
    }

    // Counts the cached branches owned by any folder of the experiment. For example, folders
    // holding 2 and 3 branches give 5. A null folder list gives 0.
    public int getTotalBranchesCount(Experiment experiment) {
        List<Folder> foldersList = getFoldersForExperiment(experiment);
        if (foldersList == null)
            return 0;

        int branchesCount = 0;
        for (Folder folder : foldersList) {
            long folderId = folder.getId();
            List<Branch> branchesList = new ArrayList<>();
            for (Branch branch : mBranches) {
                if (branch.getOwnerId() == folderId) {
                    branchesList.add(branch);
                    branchesCount++;
                }
            }
        }
        return branchesCount;
    }

    // Keys are folder indexes, not ids, so if two folders share an index the later folder's list
    // replaces the earlier one. Returns null when the experiment has no folder list.
    public HashMap<Integer, List<Branch>> getAllBranchesForExperiment(Experiment experiment) {
        List<Folder> foldersList = getFoldersForExperiment(experiment);
        if (foldersList == null)
            return null;

        HashMap<Integer, List<Branch>> branchesMap = new HashMap<>();
        for (Folder folder : foldersList) {
            long folderId = folder.getId();
            List<Branch> branchesList = new ArrayList<>();
            for (Branch branch : mBranches) {
                if (branch.getOwnerId() == folderId)
                    branchesList.add(branch);
            }
            branchesMap.put(folder.getIndex(), branchesList);
        }
        return branchesMap;
    }

    // On the disk thread, builds a Branch row for this DataBranch under mActiveFolder, adds it to
    // mActiveBranches, inserts it, rewrites the experiment row and saves the branch's file.
    // mActiveFolder and mActiveExperiment must be set before the task runs.
    public void addNewDataBranchToActiveExperiment(final DataBranch dataBranch) {

        final Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        // The active folder is read when the task runs, not when this method is
                        // called.
                        DataFolder dataFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();

                        Branch branch = new Branch();
                        branch.setId(DataRepository.sBranchId += 1);
                        branch.setOwnerId(mActiveFolder.getId());
                        branch.setLabmateId(dataBranch.getConnectedSensorParameters().getUserSensorId().getVal());
                        branch.setMeasurementIndex(dataBranch.getMeasurementIndex());
                        branch.setViewIndex(dataBranch.getViewIndex());
                        branch.setChannel(dataBranch.getConnectedSensorParameters().getChannelNumber());
                        branch.setNickName(dataBranch.getBranchName(false));
                        branch.setBranchUnit(dataBranch.getBranchUnit());
                        branch.setBaseUnitPrefixValue(dataBranch.getBaseUnitPrefixVal());
                        branch.setBaseUnitPrefix(dataBranch.getBaseUnitPrefix().ordinal());
                        branch.setColor(dataBranch.getPlotColor());
                        branch.setBranchRate(dataBranch.getRate().ordinal());

                        LineDataSet lineDataSet = dataBranch.getPredictionDataSet();
                        StringBuilder sb = new StringBuilder();
                        if (lineDataSet != null && lineDataSet.getEntryCount() != 0) {
                            for (int i = 0; i < lineDataSet.getEntryCount(); ++i) {
                                float x = lineDataSet.getEntryForIndex(i).getX();
                                float y = lineDataSet.getEntryForIndex(i).getY();
                                sb.append(String.valueOf(x) + "," + String.valueOf(y));
                                if (i < lineDataSet.getEntryCount() - 1)
                                    sb.append(",");
                            }
                        }
                        branch.setBranchPredictionPoints(sb.toString());
                        branch.setActive(true);

                        // mActiveBranches is rebuilt from the cache before the new branch is
                        // appended. mBranches does not receive the branch, so a later rebuild from
                        // the cache leaves it out until the cache is reloaded.
                        mActiveBranches = getBranchesForFolder(mActiveFolder);
                        mActiveBranches.add(branch);
                        getBranchDao().insert(branch);

                        getExperimentDao().update(mActiveExperiment);

                        // The file position is the active folder's index and the DataFolder's
                        // current branch count; for example, folder 2 holding 3 branches writes to
                        // folder 2, position 3.
                        MIBFilePersister.saveBranch(String.valueOf(mActiveExperiment.getId()),
                                mActiveFolder.getIndex(),
                                dataFolder.getDataBranches().size(),
                                dataBranch,
                                appContext);
                    }
                });
            }
        });
    }

    // Only rewrites the given row, on the disk thread and inside a transaction.
    public void updateExperiment(final Experiment experiment) {

        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        getExperimentDao().update(experiment);

                    }
                });
            }
        });
    }

    // Compares ids with mActiveFolder rather than reading the folder's own active flag, so an
    // unrelated copy of the same row also counts as active.
    public boolean isFolderActive(Folder folder) {
        if (mActiveFolder != null)
            return (mActiveFolder.getId() == folder.getId()) ? true : false;

        return false;
    }

    // A branch counts as active when its id appears in mActiveBranches; the result is false while
    // that list is null.
    public boolean isBranchActive(Branch branch) {

        if (mActiveBranches != null) {
            for (Branch b : mActiveBranches) {
                if (b.getId() == branch.getId())
                    return true;
            }
            return false;
        }
        return false;
    }

    // Moves the active flags to an archived experiment and to its first folder in mFolders order,
    // without writing to the database. The experiment must have at least one cached folder.
    public void setActiveExperimentFromArchive(Experiment experiment) {

        if (mActiveExperiment != null)
            mActiveExperiment.setActive(false);

        mActiveExperiment = experiment;
        if (mActiveExperiment != null)
            mActiveExperiment.setActive(true);

        // Flags are cleared on the cached Branch objects themselves, since getBranchesForFolder
        // returns references from mBranches.
        if (mActiveFolder != null) {
            mActiveFolder.setActive(false);
            List<Branch> branchesList = getBranchesForFolder(mActiveFolder);
            if (branchesList != null) {
                for (Branch b : branchesList) {
                    b.setActive(false);
                }
            }
        }

        List<Folder> foldersList = getFoldersForExperiment(experiment);

        // mActiveBranches is set to the new folder's branches.
        mActiveFolder = foldersList.get(0);
        if (mActiveFolder != null) {
            mActiveFolder.setActive(true);
            List<Branch> branchesList = getBranchesForFolder(mActiveFolder);
            mActiveBranches = branchesList;
            if (branchesList != null) {
                for (Branch b : branchesList) {
                    b.setActive(true);
                }
            }
        }
    }

    // Moves the active flags from the current folder and its branches to the given one. The
    // matching object in mFolders is also updated by id, in case the caller passed a different
    // instance. Passing null clears the old flags and leaves mActiveBranches unchanged.
    public void makeActiveFolder(Folder folder) {
        if (mActiveFolder != null) {
            mActiveFolder.setActive(false);
            for (Folder f : mFolders) {
                if (mActiveFolder.getId() == f.getId()) {
                    f.setActive(false);
                    break;
                }
            }

            List<Branch> branchesList = getBranchesForFolder(mActiveFolder);
            if (branchesList != null) {
                for (Branch b : branchesList) {
                    b.setActive(false);
                }
            }
        }
        mActiveFolder = folder;
        if (mActiveFolder != null) {
            mActiveFolder.setActive(true);
            for (Folder f : mFolders) {
                if (mActiveFolder.getId() == f.getId()) {
                    f.setActive(true);
                    break;
                }
            }
            List<Branch> branchesList = getBranchesForFolder(mActiveFolder);
            if (branchesList != null) {
                for (Branch b : branchesList) {
                    b.setActive(true);
                }
            }
            mActiveBranches = branchesList;
        }
    }

    // Imports a whole DataExperiment as a new archive entry: one Experiment row, one Folder row
    // per DataFolder and Branch rows for each of them. The first folder becomes active, and then
    // saveActiveExperiment queues the file save.
    public void addExternalExperimentToArchive(final DataExperiment dataExperiment) {

        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        mActiveExperiment = new Experiment();
                        mActiveExperiment.setId(DataRepository.sExperimentId += 1);
                        mActiveExperiment.setExperimentName(dataExperiment.getExperimentName());
                        mActiveExperiment.setExperimentNick(dataExperiment.getExperimentNickName());
                        mActiveExperiment.setExperimentFilePath(dataExperiment.getExperimentPath());
                        getExperimentDao().insert(mActiveExperiment);
                        // The flag is set after the insert, so the stored row keeps whatever
                        // active value the new Experiment had by default until a later update.
                        mActiveExperiment.setActive(true);
                        mIsNewExperiment = false;

                        ArrayList<DataFolder> dataFolders = dataExperiment.getFolders();
                        for (int i = 0; i < dataFolders.size(); i++) {
                            DataFolder dataFolder = dataFolders.get(i);
                            ArrayList<DataBranch> dataBranches = dataFolder.getDataBranches();

                            Folder folder = new Folder();
                            folder.setId(DataRepository.sFolderId += 1);
                            folder.setOwnerId(mActiveExperiment.getId());
                            folder.setDuration(dataFolder.getDuration());
                            // Each imported folder gets a one-based index from its loop position,
                            // and the nick is built from it.
                            folder.setIndex(i + 1);
                            folder.setNick("Run " + folder.getIndex());
                            folder.setSampleType(dataFolder.getSamplingType());
                            folder.setNotes(dataFolder.getNotes());
                            folder.setSampleRate(dataFolder.getSamplingRate().ordinal());
                            // Every imported folder is flagged active in memory, but only the
                            // first one becomes mActiveFolder.
                            folder.setActive(true);
                            getFolderDao().insert(folder);

                            List<Branch> branches = new ArrayList<>();
                            for (DataBranch dataBranch : dataBranches) {
                                Branch branch = new Branch();
                                branch.setId(DataRepository.sBranchId += 1);
                                branch.setOwnerId(folder.getId());
                                branch.setLabmateId(dataBranch.getConnectedSensorParameters().getUserSensorId().getVal());
                                branch.setMeasurementIndex(dataBranch.getMeasurementIndex());
                                branch.setViewIndex(dataBranch.getViewIndex());
                                branch.setChannel(dataBranch.getConnectedSensorParameters().getChannelNumber());
                                branch.setNickName(dataBranch.getBranchName(false));
                                branch.setBranchUnit(dataBranch.getBranchUnit());
                                branch.setBaseUnitPrefixValue(dataBranch.getBaseUnitPrefixVal());
                                branch.setBaseUnitPrefix(dataBranch.getBaseUnitPrefix().ordinal());
                                branch.setColor(dataBranch.getPlotColor());
                                branch.setBranchRate(dataBranch.getRate().ordinal());

                                LineDataSet lineDataSet = dataBranch.getPredictionDataSet();
                                StringBuilder sb = new StringBuilder();
                                if (lineDataSet != null && lineDataSet.getEntryCount() != 0) {
                                    for (int j = 0; j < lineDataSet.getEntryCount(); ++j) {
                                        float x = lineDataSet.getEntryForIndex(j).getX();
                                        float y = lineDataSet.getEntryForIndex(j).getY();
                                        sb.append(String.valueOf(x) + "," + String.valueOf(y));
                                        if (j < lineDataSet.getEntryCount() - 1)
                                            sb.append(",");
                                    }
                                }
                                branch.setBranchPredictionPoints(sb.toString());
                                branch.setActive(true);
                                branches.add(branch);
                            }

                            //the first folder becomes the active one
                            if (i == 0) {
                                mActiveFolder = folder;
                                mActiveFolder.setActive(true);
                                mActiveBranches = branches;
                            }
                            // The insert runs after the i == 0 check, so mActiveBranches holds the
                            // same list objects that were inserted for the first folder.
                            getBranchDao().insertAll(branches);
                        }
                        // Called inside this transaction, but it queues a separate disk task and
                        // reads the DataManager's active folder, not the imported dataExperiment.
                        saveActiveExperiment();
                    }
                });
            }
        });
    }

    // Does nothing unless an experiment row is active and the DataManager's active folder holds
    // data. On the disk thread, it writes prediction points for branches that have data and
    // points, then saves the experiment's files.
    public void saveActiveExperiment() {

        if (mActiveExperiment == null)
            return;

        DataFolder activeFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
        if (activeFolder != null && !activeFolder.isEmpty()) {
            final ArrayList<DataBranch> branches = activeFolder.getDataBranches();
            final Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
            AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

            // This catch only covers scheduling the task; exceptions thrown inside the task do not
            // reach it.
            try {
                appExecutors.diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        runInTransaction(new Runnable() {
                            @Override
                            public void run() {
                                for (DataBranch dataBranch : branches) {
                                    SensorData data = dataBranch.getData();
                                    //a branch with no data is skipped
                                    if (data == null || data.size() == 0)
                                        continue;

                                    LineDataSet lineDataSet = dataBranch.getPredictionDataSet();
                                    if (lineDataSet != null && lineDataSet.getEntryCount() != 0) {
                                        StringBuilder sb = new StringBuilder();
                                        for (int i = 0; i < lineDataSet.getEntryCount(); ++i) {
                                            float x = lineDataSet.getEntryForIndex(i).getX();
                                            float y = lineDataSet.getEntryForIndex(i).getY();
                                            sb.append(String.valueOf(x) + "," + String.valueOf(y));
                                            if (i < lineDataSet.getEntryCount() - 1)
                                                sb.append(",");
                                        }
                                        // Maps by position: the DataBranch at index 2 of the
                                        // folder updates mActiveBranches.get(2). The two lists
                                        // must therefore have the same order and length, and
                                        // indexOf returns the first equal element.
                                        Branch branch = mActiveBranches.get(branches.indexOf(dataBranch));
                                        branch.setBranchPredictionPoints(sb.toString());
                                        getBranchDao().update(branch);
                                    }
                                }
                                // The experiment files are saved even when no branch had
                                // prediction points to update.
                                MIBFilePersister.saveExperiment(DataManager.sharedInstance().getActiveExperiment(),
                                        mActiveExperiment, appContext);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Copies an archived branch into the active experiment. It finds the source file positions,
    // makes sure an Experiment and a DataFolder exist, copies the file to the next free slot, and
    // rebuilds a DataBranch from it on the calling thread. The matching database rows are written
    // later on the disk thread.
    public void addBranchFromHistory(final Branch branch) {

        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        Folder sourceFolder = getInstance().getFolderForBranch(branch);
        Experiment sourceExperiment = getInstance().getExperimentForFolder(sourceFolder);
        // These one-based positions in the cached lists serve as file locations for the source
        // branch. They depend on the cache order, which setExperiments reverses for experiments only.
        int sourceFolderIndex = getFoldersForExperiment(sourceExperiment).indexOf(sourceFolder) + 1;
        int sourceBranchIndex = getBranchesForFolder(sourceFolder).indexOf(branch) + 1;

        final DataExperiment activeExperiment = DataManager.sharedInstance().getActiveExperiment();
        DataFolder activeFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();

        int foldersCount;
        int branchesCount;
        // With an active row, the copy goes to the next slot of the current folder; for example, 2
        // folders with 3 branches gives folder 2, branch 4. Otherwise a new Experiment is prepared
        // but not inserted, flagged so the disk task inserts it, and the slot is folder 1, branch
        // 1.
        if (mActiveExperiment != null) {
            foldersCount = activeExperiment.getFoldersCount();
            branchesCount = activeExperiment.getActiveFolder().getDataBranches().size() + 1;
        } else {
            mActiveExperiment = new Experiment();
            mActiveExperiment.setId(DataRepository.sExperimentId += 1);
            mActiveExperiment.setExperimentName(activeExperiment.getExperimentName());
            mActiveExperiment.setExperimentNick(activeExperiment.getExperimentNickName());
            mActiveExperiment.setExperimentFilePath(activeExperiment.getExperimentPath());
            mIsNewExperiment = true;

            // An empty DataFolder is created and made active when the DataExperiment has none, so
            // the copied branch always has a folder to join.
            if (activeFolder == null || activeExperiment.getFoldersCount() == 0) {
                activeFolder = new DataFolder(activeExperiment, "", true);
                activeExperiment.addDataFolder(activeFolder);
                activeExperiment.setActiveFolder(activeFolder);
            }
            activeFolder.setIsArchive(true);
            foldersCount = 1;
            branchesCount = 1;
        }

        // The copy must finish before loadBranch below, which reads the branch data from the
        // target slot.
        MIBFilePersister.copyFile(String.valueOf(sourceExperiment.getId()), sourceFolderIndex, sourceBranchIndex,
                String.valueOf(mActiveExperiment.getId()), foldersCount, branchesCount, appContext);

        // Only the labmate id is supplied to the constructor, with the other arguments zero or
        // null. The sensor info is then taken from the logger's parameters for the sensor type
        // that id maps to.
        ConnectedSensorParameters parameters = new ConnectedSensorParameters(0, 0, branch.getLabmateId(), 0, 0.0f, 0,
                null, 0.0f);
        parameters.setSensorInfo(LoggerEventHandler.sharedInstance()
                .getSensorParameters(EnumSensors.toEnum(branch.getLabmateId())));

        DataFolder dataFolder = activeFolder;
        DataBranch dataBranch = new DataBranch(dataFolder, parameters, branch.getMeasurementIndex(),
                branch.getViewIndex(), DataBranch.EnumDataOrigen.fromValue(branch.getBranchOrigen()));
        dataBranch.setBranchName(branch.getNickName() != null ? branch.getNickName() : "");
        dataBranch.setPlotColor(branch.getColor());
        // The stored base prefix is narrowed to int because fromValue takes an int.
        dataBranch.setDefaultUnitPrefix(AppUtils.EnumUnitState.fromValue((int) branch.getBaseUnitPrefix()),
                branch.getBaseUnitPrefixValue(),
                AppUtils.EnumUnitState.fromValue(branch.getDefaultUnitPrefix()),
                branch.getDefaultUnitPrefixValue());
        dataBranch.setBranchUnit(branch.getBranchUnit());
        dataBranch.setEnumDataOrigen(DataBranch.EnumDataOrigen.fromValue(branch.getBranchOrigen()));
        dataBranch.setGlobalId(branch.getGlobalId());
        dataBranch.setLegendReccordEnabled(branch.getLegendRecordEnabled());
        dataBranch.setPlotColor(branch.getColor());

        MIBFilePersister.loadBranch(String.valueOf(mActiveExperiment.getId()), foldersCount, branchesCount,
                dataBranch, appContext);

        //prediction points are stored as "x,y,x,y,..."
        String predictionPoints = branch.getBranchPredictionPoints();
        if (predictionPoints != null && predictionPoints.length() != 0) {
            String[] values = predictionPoints.split(",");
            if (values != null && values.length != 0) {
                LineDataSet lineDataSet = new LineDataSet(new ArrayList<>(), null);
                int xIndex = 0;
                int yIndex = 1;
                // Reads the values two at a time: "1.0,2.5,3.0,4.0" yields entries (1.0,2.5) and
                // (3.0,4.0).
                while (xIndex < values.length) {
                    lineDataSet.addEntry(Entry.getInstance(Float.valueOf(values[xIndex]).floatValue(),
                            Float.valueOf(values[yIndex]).floatValue()));
                    xIndex += 2;
                    yIndex += 2;
                }
                lineDataSet.setColor(dataBranch.getPlotColor());
                dataBranch.setPredictionDataSet(lineDataSet);
            }
        }
        // Prediction is switched on for the folder whether or not any points were parsed.
        dataFolder.setIsPredictionOn(true);
        dataFolder.addBranch(dataBranch);

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        // Read when the task runs; its duration, sampling and notes fill a new
                        // Folder row if none is active.
                        DataFolder currentDataFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
                        mActiveExperiment.setActive(true);
                        if (mIsNewExperiment) {
                            try {
                                // Insert errors are swallowed, for example when a row with this id
                                // already exists, and the flag is cleared either way.
                                getExperimentDao().insert(mActiveExperiment);
                            } catch (Exception e) {}
                            mIsNewExperiment = false;
                        }

                        // A Folder row is created only when none is active; its index is the
                        // DataExperiment's folder count, as in addNewFolderToActiveExperiment.
                        if (mActiveFolder == null) {
                            Folder folder = new Folder();
                            folder.setId(DataRepository.sFolderId += 1);
                            folder.setOwnerId(mActiveExperiment.getId());
                            folder.setDuration(currentDataFolder.getDuration());
                            folder.setIndex(activeExperiment.getFoldersCount());
                            folder.setNick("Run " + folder.getIndex());
                            folder.setSampleType(currentDataFolder.getSamplingType());
                            folder.setSampleRate(currentDataFolder.getSamplingRate().ordinal());
                            folder.setNotes(currentDataFolder.getNotes());
                            folder.setActive(true);
                            mActiveFolder = folder;
                            getFolderDao().insert(folder);
                        }
                        mActiveFolder.setActive(true);

                        // The new row gets a fresh id and the active folder as owner, and copies
                        // the archived branch's remaining fields, including its serialized
                        // prediction points.
                        Branch newBranch = new Branch();
                        newBranch.setId(DataRepository.sBranchId += 1);
                        newBranch.setOwnerId(mActiveFolder.getId());
                        newBranch.setLabmateId(branch.getLabmateId());
                        newBranch.setMeasurementIndex(branch.getMeasurementIndex());
                        newBranch.setViewIndex(branch.getViewIndex());
                        newBranch.setNickName(branch.getNickName());
                        newBranch.setBranchUnit(branch.getBranchUnit());
                        newBranch.setBaseUnitPrefixValue(branch.getBaseUnitPrefixValue());
                        newBranch.setBaseUnitPrefix(branch.getBaseUnitPrefix());
                        newBranch.setColor(branch.getColor());
                        newBranch.setBranchRate(branch.getBranchRate());
                        newBranch.setBranchPredictionPoints(branch.getBranchPredictionPoints());
                        newBranch.setActive(true);

                        // As in addNewDataBranchToActiveExperiment, the new branch joins
                        // mActiveBranches but not mBranches.
                        mActiveBranches = getBranchesForFolder(mActiveFolder);
                        mActiveBranches.add(newBranch);
                        getBranchDao().insert(newBranch);
                        getExperimentDao().update(mActiveExperiment);
                    }
                });
            }
        });
    }

    // Does nothing without an active folder. mActiveFolder is checked now but read again when the
    // disk task runs.
    public void setNotes(final String notes) {
        if (mActiveFolder != null) {
            AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();
            appExecutors.diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    runInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            mActiveFolder.setNotes(notes);
                            getFolderDao().update(mActiveFolder);
                        }
                    });
                }
            });
        }
    }

    // Opens a new run on the disk thread. When mIsNewExperiment is set, the previous experiment
    // row is written and a new Experiment row is inserted. A new Folder row with empty notes then
    // becomes active, and one Branch row is created per DataBranch.
    public void handleExperimentStart() {

        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        DataExperiment activeExperiment = DataManager.sharedInstance().getActiveExperiment();
                        DataFolder activeFolder = activeExperiment.getActiveFolder();
                        ArrayList<DataBranch> dataBranches = activeFolder.getDataBranches();

                        if (mIsNewExperiment) {
                            // The outgoing experiment's in-memory changes, such as active flags,
                            // are written before it is replaced.
                            if (mActiveExperiment != null)
                                getExperimentDao().update(mActiveExperiment);

                            mActiveExperiment = new Experiment();
                            mActiveExperiment.setId(DataRepository.sExperimentId += 1);
                            mActiveExperiment.setExperimentName(activeExperiment.getExperimentName());
                            mActiveExperiment.setExperimentNick(activeExperiment.getExperimentNickName());
                            mActiveExperiment.setExperimentFilePath(activeExperiment.getExperimentPath());
                            getExperimentDao().insert(mActiveExperiment);
                            mIsNewExperiment = false;
                        }
                        mActiveExperiment.setActive(true);

                        Folder folder = new Folder();
                        folder.setId(DataRepository.sFolderId += 1);
                        folder.setOwnerId(mActiveExperiment.getId());
                        folder.setDuration(activeFolder.getDuration());
                        folder.setIndex(activeExperiment.getFoldersCount());
                        folder.setNick("Run " + folder.getIndex());
                        folder.setSampleType(activeFolder.getSamplingType());
                        folder.setNotes("");
                        folder.setSampleRate(activeFolder.getSamplingRate().ordinal());
                        folder.setActive(true);

                        // The outgoing folder row is rewritten before mActiveFolder moves to the
                        // new folder, so its pending changes are stored.
                        if (mActiveFolder != null)
                            getFolderDao().update(mActiveFolder);

                        mActiveFolder = folder;
                        getFolderDao().insert(folder);

                        List<Branch> branches = new ArrayList<>();
                        // Prediction points are not set here; saveActiveExperiment fills them
                        // later for branches that have data and points.
                        for (DataBranch dataBranch : dataBranches) {
                            Branch branch = new Branch();
                            branch.setId(DataRepository.sBranchId += 1);
                            branch.setOwnerId(folder.getId());
                            branch.setLabmateId(dataBranch.getConnectedSensorParameters().getUserSensorId().getVal());
                            branch.setMeasurementIndex(dataBranch.getMeasurementIndex());
                            branch.setViewIndex(dataBranch.getViewIndex());
                            branch.setChannel(dataBranch.getConnectedSensorParameters().getChannelNumber());
                            branch.setNickName(dataBranch.getBranchName(false));
                            branch.setBranchUnit(dataBranch.getBranchUnit());
                            branch.setBaseUnitPrefixValue(dataBranch.getBaseUnitPrefixVal());
                            branch.setBaseUnitPrefix(dataBranch.getBaseUnitPrefix().ordinal());
                            branch.setColor(dataBranch.getPlotColor());
                            branch.setBranchRate(dataBranch.getRate().ordinal());
                            branch.setActive(true);
                            branches.add(branch);
                        }
                        mActiveBranches = branches;
                        getBranchDao().insertAll(branches);
                    }
                });
            }
        });
    }

    // Ends a run: a folder holding data is saved, while an empty one is announced through
    // DeleteDataFolderFromArchiveNotification with mActiveFolder as the payload, for observers of
    // that notification. Nothing happens when no experiment row is active.
    public void handleExperimentEnd() {

        if (mActiveExperiment == null)
            return;

        DataFolder activeFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
        if (activeFolder != null && !activeFolder.isEmpty()) {
            saveActiveExperiment();
        } else {
            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter
                    .postNotification(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(),
                            mActiveFolder);
        }
    }

    public Experiment getActiveExperiment() {
        return mActiveExperiment;
    }

    public Folder getActiveFolder() {
        return mActiveFolder;
    }

    // These getters return the cached lists themselves, so callers that change them also change
    // every lookup result.
    public List<Experiment> getExperiments() {
        return mExperiments;
    }

    public List<Folder> getFolders() {
        return mFolders;
    }

    public List<Branch> getBranches() {
        return mBranches;
    }

    // Both share methods only delegate to MIBFilePersister and touch no database rows.
    public void cancelShareExperimentFromHistory() {
        MIBFilePersister.cancelShareExperimentFromHistory();
    }

    public void shareExperimentFromHistory(Experiment experiment) {
        MIBFilePersister.shareExperimentFromHistory(experiment);
    }

    // Deletes an experiment's branch rows, folder rows, files and experiment row inside one
    // transaction on the disk thread. The cached lists are left unchanged, and the outer catch
    // prints the rethrown error.
    public void deleteExperimentFromHistory(final Experiment experiment) {

        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {

                        // An exception inside the transaction body is rethrown, so Room rolls back
                        // the deletions that already ran.
                        try {

                            long experimentId = experiment.getId();
                            // The experiment's folders are gathered straight from the caches, so
                            // mFolders and mBranches must be set before this runs.
                            List<Folder> foldersList = new ArrayList<>();
                            for (Folder folder : mFolders) {
                                if (folder.getOwnerId() == experimentId)
                                    foldersList.add(folder);
                            }

                            HashMap<Integer, List<Branch>> branchesMap = new HashMap<>();
                            for (Folder folder : foldersList) {
                                long folderId = folder.getId();
                                List<Branch> branchesList = new ArrayList<>();
                                for (Branch branch : mBranches) {
                                    if (branch.getOwnerId() == folderId)
                                        branchesList.add(branch);
                                }
                                // The map keyed by folder index lists each folder's branches for
                                // the file deletion below.
                                branchesMap.put(folder.getIndex(), branchesList);

                                for (Branch branch : branchesList)
                                    getBranchDao().deleteById(branch.getId());

                                getFolderDao().deleteById(folderId);
                            }
                            // Files are deleted before the experiment row. A failure there rolls
                            // back the row deletions, though files already removed stay removed.
                            MIBFilePersister.deleteExperiment(experiment, branchesMap, appContext);
                            getExperimentDao().deleteById(experiment.getId());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // On the disk thread, deletes the folder's branch files and rows and removes the branches from
    // mBranches. If the experiment then has no branches left, its files and row are deleted too.
    // Otherwise, when the deleted folder was active, the last remaining folder becomes active. The
    // folder row is deleted last.
    public void deleteFolderFromHistory(Folder folder) {

        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            boolean isFolderActive = folder.isActive();
                            Experiment experiment = getExperimentForFolder(folder);
                            List<Branch> branchesList = getBranchesForFolder(folder);
                            //delete all the branches - files and db
                            MIBFilePersister.deleteFolder(experiment, folder, branchesList, appContext);

                            for (Branch branch : branchesList) {
                                getBranchDao().deleteById(branch.getId());
                                mBranches.remove(branch);
                            }
                            // Counted after this folder's branches have left mBranches. For
                            // example, with 3 branches here and 2 in another folder, the count is
                            // 2 and the experiment is kept.
                            int branchesCount = getTotalBranchesCount(experiment);

                            List<Folder> foldersList = getFoldersForExperiment(experiment);
                            // The removal changes only this fresh list, not mFolders, so
                            // lastFolder is chosen among the other folders in cache order.
                            foldersList.remove(folder);
                            if (branchesCount == 0) {
                                // Built after the removal above, so the deleted folder's entry in
                                // the map is an empty list.
                                MIBFilePersister.deleteExperiment(experiment, getAllBranchesForExperiment(experiment), appContext);
                                getExperimentDao().deleteById(experiment.getId());
                            } else {
                                //if the folder was active we need to mark the last folder and branches
                                if (isFolderActive && foldersList.size() > 0) {
                                    Folder lastFolder = foldersList.get(foldersList.size() - 1);
                                    lastFolder.setActive(true);
                                    List<Branch> branches = getBranchesForFolder(lastFolder);
                                    for (Branch branch : branches)
                                        branch.setActive(true);

                                    mActiveFolder = lastFolder;
                                    mActiveBranches = branches;
                                }
                            }
                            getFolderDao().deleteById(folder.getId());
                        }catch (Exception e){
                            throw new RuntimeException(e);
                        }
                    }
                });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Reads the repository's current LiveData value, which is null before the first load; in that
    // case the answer is false.
    public boolean isExperimentStoredInArchive(String experimentName) {
        boolean answer = false;
        List<Experiment> experiments = DataRepository.getInstance(sInstance).getExperiments().getValue();
        if (experiments != null) {
            for (Experiment experiment : experiments) {
                if (experiment.getExperimentName().compareTo(experimentName) == 0) {
                    answer = true;
                    break;
                }
            }
        }
        return answer;
    }

    // Starts true; while true, handleExperimentStart creates a new Experiment row and
    // addBranchFromHistory inserts its prepared one.
    boolean mIsNewExperiment = true;

    // Clears the active flags on the active experiment, on every cached experiment and on the
    // active experiment's folders and branches, then drops mActiveFolder. mActiveExperiment is
    // dropped only when the flag is true; with false it is kept, so the next run adds a folder to
    // it.
    public void setIsNewExperiment(boolean mIsNewExperiment) {
        // The parameter shadows the field, so this. is what sets the field.
        this.mIsNewExperiment = mIsNewExperiment;
        if(mActiveExperiment != null) {
            mActiveExperiment.setActive(false);
            if(mActiveFolder != null)
                mActiveFolder.setActive(false);

            for(Experiment experiment: mExperiments){
                experiment.setActive(false);
            }

            List<Folder> foldersList = getFoldersForExperiment(mActiveExperiment);
            for(Folder folder: foldersList){
                folder.setActive(false);
                List<Branch> branchesList = getBranchesForFolder(folder);
                for(Branch branch: branchesList){
                    branch.setActive(false);
                }
            }

            if(mActiveBranches != null){
                for(Branch branch: mActiveBranches){
                    branch.setActive(false);
                }
                // clear() empties the list object itself, so every other reference to that same
                // list also sees it empty.
                mActiveBranches.clear();
            }

            mActiveFolder = null;
        }

        if(mIsNewExperiment)
            mActiveExperiment = null;
    }

    // Runs on the disk thread, with every exception swallowed so the transaction commits whatever
    // ran before the failure.
    public void deleteBranchFromHistory(Branch branch) {

        //deletes the folder as well when this was its last branch
        Context appContext = MiLABXApplication.sharedInstance().getApplicationContext();
        AppExecutors appExecutors = MiLABXApplication.sharedInstance().getAppExecutors();

        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                runInTransaction(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            Folder folder = getFolderForBranch(branch);
                            Experiment experiment = getExperimentForFolder(folder);
                            // The zero-based position within the folder's cached branches is taken
                            // before any removal and passed to the file deletion.
                            int branchIndex = getBranchesForFolder(folder).indexOf(branch);
                            MIBFilePersister.deleteBranch(experiment, folder, branch, branchIndex, appContext);
                            // A fresh list is built only to count the remaining branches: a folder
                            // with one branch drops to 0 here. deleteFolderFromHistory then queues
                            // its own disk task and transaction.
                            List<Branch> branchesList = getBranchesForFolder(folder);
                            branchesList.remove(branch);
                            if (branchesList.size() == 0)
                                deleteFolderFromHistory(folder);

                            getBranchDao().deleteById(branch.getId());

                            // Uses the folder's own active flag; only then is the branch dropped
                            // from mActiveBranches.
                            if (folder.isActive()) {
                                mActiveBranches.remove(branch);
                            }
                            // Removing the branch from the cache keeps later lookups and counts in
                            // step with the deleted row.
                            mBranches.remove(branch);
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }
}
