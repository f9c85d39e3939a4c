/*
 * Exposes the repository's experiment, folder and branch lists as LiveData for the UI. The
 * constructor creates one MediatorLiveData for each list, seeds it with null and attaches the
 * matching repository LiveData as a source through a small observer that reposts each new list.
 * Consumers see null until the repository first emits.
 */
package fourier.milabx.data.persistence.viewmodel;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.annotation.Nullable;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.data.persistence.DataRepository;
import fourier.milabx.data.persistence.entity.Branch;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.data.persistence.entity.Folder;

import java.util.List;

public class ExperimentListViewModel extends AndroidViewModel {

    private static final String TAG = "[ MiLABX ]" + ExperimentListViewModel.class.getName();

    private MediatorLiveData<List<Experiment>> mObservableExperiments;

    private MediatorLiveData<List<Folder>> mObservableFolders;

    private MediatorLiveData<List<Branch>> mObservableBranches;
    private ExperimenSource mExperimentSource;
    private FolderSource mFolderSource;
    private BranchSource mBranchSource;

    public ExperimentListViewModel(Application application) {
        super(application);
        // Any exception in this block is caught and ignored, so mediators that were not yet
        // created stay null and their getters return null.
        try {
            mExperimentSource = new ExperimenSource();
            mObservableExperiments = new MediatorLiveData<>();
            // Setting null here gives observers an initial null value before the repository emits.
            mObservableExperiments.setValue(null);
            // If the application is not a MiLABXApplication, the ClassCastException is swallowed.
            // The experiment mediator is left without a source, and the folder and branch
            // mediators stay null.
            DataRepository repo = ((MiLABXApplication) application).getRepository();
            mObservableExperiments.addSource(repo.getExperiments(),
                    mExperimentSource);

            mFolderSource = new FolderSource();
            mObservableFolders = new MediatorLiveData<>();
            mObservableFolders.setValue(null);
            mObservableFolders.addSource(repo.getFolders(),
                    mFolderSource);

            mBranchSource = new BranchSource();
            mObservableBranches = new MediatorLiveData<>();
            mObservableBranches.setValue(null);
            mObservableBranches.addSource(repo.getBranches(),
                    mBranchSource);

        }catch (Exception e){
            //Fallthrough
        }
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

    private class ExperimenSource<V> implements Observer<List<Experiment>> {

        ExperimenSource() {
        }

        @Override
        public void onChanged(@Nullable List<Experiment> experimentList) {
            // postValue hands the list to the main thread; if several lists arrive before it runs,
            // only the last one is delivered.
            mObservableExperiments.postValue(experimentList);
        }
    }

    private class FolderSource<V> implements Observer<List<Folder>> {

        FolderSource() {
        }

        @Override
        public void onChanged(@Nullable List<Folder> folderList) {
            mObservableFolders.postValue(folderList);
        }
    }

    private class BranchSource<V> implements Observer<List<Branch>> {

        BranchSource() {
        }

        @Override
        public void onChanged(@Nullable List<Branch> branchList) {
            mObservableBranches.postValue(branchList);
        }
    }
}
