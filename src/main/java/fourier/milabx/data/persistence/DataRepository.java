/*
 * Process-wide singleton exposing three observable lists, for experiments, folders and branches,
 * read through the History database's DAOs. The constructor feeds each DAO query into a
 * MediatorLiveData through an inner observer. That observer forwards a list only once
 * getDatabaseCreated() holds a non-null value, and while doing so raises the matching static
 * counter to the highest id seen. The per-experiment and per-folder queries skip the mediators and
 * return the DAO's LiveData directly.
 */
package fourier.milabx.data.persistence;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.annotation.Nullable;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.data.persistence.entity.Branch;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.data.persistence.entity.Folder;

import java.util.List;

/**
 * Repository handling the work with experiments, folders and branches
 */

public class DataRepository {

    private static String TAG = "fourier.milabx.data.persistence.DataRepository";
    /**
     * Set once by getInstance; later calls ignore their database argument.
     */
    private static DataRepository sInstance;

    /**
     * Highest ids seen so far in the loaded lists. They start at 0, are public and static, are
     * never lowered here, and are written from the observer callbacks.
     */
    public static long sExperimentId = 0;
    public static long sBranchId = 0;
    public static long sFolderId = 0;

    private final History mDatabase;
    private final ExperimentSource<List<Experiment>> mExperimentSource = new ExperimentSource<>();
    private final FolderSource<List<Folder>> mFolderSource = new FolderSource<>();
    private final BranchSource<List<Branch>> mBranchSource = new BranchSource<>();

    private MediatorLiveData<List<Experiment>> mObservableExperiments = new MediatorLiveData<>();
    private MediatorLiveData<List<Folder>> mObservableFolders = new MediatorLiveData<>();
    private MediatorLiveData<List<Branch>> mObservableBranches = new MediatorLiveData<>();

    private DataRepository(final History database) {
        mDatabase = database;
        MiLABXApplication.sharedInstance().getApplicationContext();
        MiLABXApplication.sharedInstance().getAppExecutors();

        // A MediatorLiveData only observes its sources while it has an active observer of its own,
        // so the lists and id counters update only while something observes getExperiments,
        // getFolders or getBranches.
        mObservableExperiments.addSource(mDatabase.getExperimentDao().loadAllExperiments(),
                mExperimentSource);

        mObservableFolders.addSource(mDatabase.getFolderDao().loadAllFolders(),
                mFolderSource);

        mObservableBranches.addSource(mDatabase.getBranchDao().loadAllBranches(),
                mBranchSource);
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both passed the outer check from building two instances.
     */
    public static DataRepository getInstance(final History database) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(database);
                }
            }
        }
        return sInstance;
    }

    public LiveData<List<Experiment>> getExperiments() {
        return mObservableExperiments;
    }

    public LiveData<List<Folder>> getFolders() {
        return mObservableFolders;
    }

    public LiveData<List<Branch>> getBranches() {
        return mObservableBranches;
    }

    public LiveData<Experiment> loadExperiment(final long experimentId) {
        return mDatabase.getExperimentDao().loadExperiment(experimentId);
    }

    public LiveData<List<Folder>> loadFolders(final long experimentId) {
        return mDatabase.getFolderDao().loadFolders(experimentId);
    }

    public LiveData<List<Branch>> loadBranches(final long folderId) {
        return mDatabase.getBranchDao().loadBranches(folderId);
    }

    private class ExperimentSource<V> implements Observer<List<Experiment>> {
        @Override
        public void onChanged(@Nullable List<Experiment> data) {
            // Lists that arrive before the database-created flag has a value are dropped, not
            // queued, and the mediator keeps its previous value.
            if (mDatabase.getDatabaseCreated().getValue() != null) {
                // postValue may be called from any thread; quick successive posts can collapse so
                // that observers receive only the last one.
                mObservableExperiments.postValue(data);
                if (data != null) {
                    for (Experiment experiment : data) {
                        // Example: ids 3, 7 and 5 with the counter at 4 leave it at 7.
                        if (experiment.getId() > sExperimentId) sExperimentId = experiment.getId();
                    }
                }
            }
        }
    }

    private class FolderSource<V> implements Observer<List<Folder>> {
        @Override
        public void onChanged(@Nullable List<Folder> data) {
            if (mDatabase.getDatabaseCreated().getValue() != null) {
                mObservableFolders.postValue(data);
                if (data != null) {
                    for (Folder folder : data) {
                        if (folder.getId() > sFolderId) sFolderId = folder.getId();
                    }
                }
            }
        }
    }

    private class BranchSource<V> implements Observer<List<Branch>> {
        @Override
        public void onChanged(@Nullable List<Branch> data) {
            if (mDatabase.getDatabaseCreated().getValue() != null) {
                mObservableBranches.postValue(data);
                if (data != null) {
                    for (Branch branch : data) {
                        if (branch.getId() > sBranchId) sBranchId = branch.getId();
                    }
                }
            }
        }
    }
}
