/*
 * Shows and edits the notes text of one data folder of the active experiment, writing every edit
 * straight back into that folder. When the view is created, the editor is filled from the folder.
 * Only for the experiment's last folder, the fragment also subscribes to experiment notifications
 * and logger run events, and onDestroyView removes them again. Logger events save the notes and
 * clear editor focus on the UI thread. The notifications reload or clear the editor when
 * experiments are loaded, saved, added to or deleted from the archive.
 */
package fourier.milab.ui.quickstart.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.talvatra.lab_mate.LabmatesHandler;

import fourier.libui.edittext.CustomEditText;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.logger.LoggerEventHandler;

import java.util.Observable;
import java.util.Observer;

/**
 * A simple {@link Fragment} subclass.
 * Create a new {@link MiLABXNotesFragment} with the
 * provided parameters.
 */
public class MiLABXNotesFragment extends Fragment implements
        LoggerEventHandler.onRunStarted_Listener,
        LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onStopAck_Listener {

    private static String TAG = "fourier.milab.ui.quickstart.fragment.MiLABXNotesFragment";

    int folderIndex;
    CustomEditText mCustomEditText;
    /**
     * The same array is passed to register and unregister, so the fragment listens for exactly
     * these three logger events and removes exactly them.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT};

    /**
     * Only clears focus; nothing is saved at run start. It is skipped when the fragment is
     * detached, when the logger was reset, and for snapshot and calibration runs.
     */
    @Override
    public synchronized void onRunStarted() {
        Activity activity = getActivity();
        if (activity == null || LabmatesHandler.gLoggerWasReseted)
            return;
        //if current run is snapshot or calibration type, break
        if (LoggerEventHandler.sharedInstance().isSnapshotRun() || LoggerEventHandler.sharedInstance().isCalibrationRun())
            return;

        // View work is posted with runOnUiThread, as Android views may only be changed on the UI
        // thread.
        activity.runOnUiThread(() -> {
            mCustomEditText.clearFocus();
        });
    }

    /**
     * Does the same save-and-unfocus as onRunEnded. Unlike onRunStarted, it does not skip
     * calibration runs, and it is not synchronized.
     */
    @Override
    public void onStopAck() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        //if current run is snapshot type, break
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;

        activity.runOnUiThread(() -> {
            // The folder is looked up again inside the posted task and null-checked, so a folder
            // missing at that moment is not updated, but the editor still loses focus.
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (folder != null)
                folder.setNotes(mCustomEditText.getText().toString());
            mCustomEditText.clearFocus();
        });
    }

    /**
     * Repeats the save that the TextWatcher already performs on each edit, then clears focus;
     * snapshot runs are skipped.
     */
    @Override
    public synchronized void onRunEnded() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;
        activity.runOnUiThread(() -> {
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (folder != null)
                folder.setNotes(mCustomEditText.getText().toString());
            mCustomEditText.clearFocus();
        });
    }

    public MiLABXNotesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MiLABXNotesFragment.
     */
    public static MiLABXNotesFragment newInstance(int folder_index) {
        MiLABXNotesFragment fragment = new MiLABXNotesFragment();
        // folderIndex is also kept in arguments, so it survives if the system recreates the
        // fragment.
        Bundle args = new Bundle();
        args.putInt("folder_index", folder_index);
        fragment.setArguments(args);
        fragment.folderIndex = folder_index;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current field value is the fallback, so a bundle lacking the key leaves folderIndex
        // unchanged.
        if (getArguments() != null)
            folderIndex = getArguments().getInt("folder_index", folderIndex);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_notes, container, false);
        mCustomEditText = view.findViewById(R.id.note_editor);
        // The editor is filled before the watcher is attached, so loading the stored notes does
        // not write them back.
        mCustomEditText.setText(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getNotes());
        // After every change the watcher writes the whole text to the folder. That includes
        // changes made by setText in the observers below, so clearing the editor also clears the
        // folder's notes.
        mCustomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
                if (folder != null)
                    folder.setNotes(mCustomEditText.getText().toString());
            }
        });
        view.getWindowVisibleDisplayFrame(mVisibleRect);
        // Subscribes on every onCreateView. onDestroyView unsubscribes; the new-experiment
        // notification and explicit unsubscribeAll calls also remove the observers.
        subscribeAll();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the subscribeAll call in onCreateView, so each view lifetime adds and removes
        // its own registrations.
        unsubscribeAll();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    void subscribeAll() {
        // Only the fragment for the last folder subscribes. With 3 folders, indexed 0 to 2, just
        // the fragment whose folderIndex is 2 registers. The count is read only here, so a folder
        // added later does not move an existing subscription.
        if (this.folderIndex == MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1) {//callback observers, only for last folder
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
            LoggerEventHandler.sharedInstance().registerCommunicationListener(this, this.communicationEvents);
        }
    }

    void unsubscribeAll() {
        // Removes all eight observers and the logger listener unconditionally, whether or not
        // subscribeAll registered them for this folder.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, this.communicationEvents);
    }

    Rect mVisibleRect = new Rect();

    /**
     * Clears the editor, which through the watcher also empties the notes of the folder at
     * folderIndex in the active experiment. It then unsubscribes, so the fragment gets no further
     * events until its view is created again.
     */
    private Observer mObserver_NewExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            MiLABXNotesFragment.this.cleanData();
            unsubscribeAll();
        }
    };

    /**
     * Clears the editor only when an active experiment exists and reports that it needs a reset;
     * otherwise the saved notes stay shown.
     */
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (MiLABXDataHandler.AppData.getActiveExperiment() == null ||
                    !MiLABXDataHandler.AppData.getActiveExperiment().getIsNeedReset())
                return;

            MiLABXNotesFragment.this.mCustomEditText.setText("");
        }
    };

    private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
        }
    };

    /**
     * Reloads the editor from the folder at folderIndex once an external experiment has loaded.
     * The same reload is used for archive loads and for folders added from the archive.
     */
    private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            MiLABXNotesFragment.this.mCustomEditText.setText(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getNotes());
        }
    };

    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            MiLABXNotesFragment.this.mCustomEditText.setText(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getNotes());
        }
    };

    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            MiLABXNotesFragment.this.mCustomEditText.setText(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getNotes());
        }
    };

    private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
        }
    };

    /**
     * Empties the editor when an experiment is deleted from the archive, which through the watcher
     * also empties the current folder's notes.
     */
    private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            MiLABXNotesFragment.this.mCustomEditText.setText("");
        }
    };

    /**
     * The null check covers calls made before onCreateView has set the editor.
     */
    public void cleanData() {
        if (this.mCustomEditText != null)
            mCustomEditText.setText("");
    }
}
