/*
 * Shows the saved experiments as cards in a recycler view built from
 * MiLABXExperimentStorageContent.ITEMS, and loads the experiment the user picks. In the normal
 * mode a pick calls the database loader, and the load observers registered in onCreate track
 * progress, record which folders have FFT branches and then route the user according to
 * fromActivity. In the workbook attach mode (fromActivity 2 with attachMib 2), a pick resolves the
 * experiment's MIB archive file and writes its path into the active workbook setup, exporting the
 * file first when it is missing. The export result arrives through the finish-share observer,
 * which reads mib_for_wb_recordId, so loadExperiment must store that id before the notification
 * comes. Rename and delete notifications rebuild the list, and onDestroy removes every observer
 * that onCreate added.
 */
package fourier.milab.ui.common.activity.experiment.storage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

// Experiment List View.
public class MiLABXSavedExperimentsActivity extends MiLABXBaseActivity
{
    private static final String TAG = MiLABXSavedExperimentsActivity.class.getSimpleName();

    private RecyclerView recyclerView_Experiments;
    /**
     * Its visibility is set once in onCreate from the size of ITEMS and is not touched when the
     * list is rebuilt later.
     */
    private View layout_NoExperiments;
    /**
     * Defines the number of columns to show.
     */
    private int columnCount = 1;
    private ImageButton imageButton_Close;
    private ImageButton imageButton_Back;
    private TextView textView_Title;
    private TextView textView_Value;
    private ImageView imageButton_Apply;
    private ProgressBar progressBar_Value;
    /**
     * Value of the EXTRA_QS_STORE extra, kept at 0 when the extra is absent. 0 opens the quick
     * start main activity after a load, while 1 and 2 return a result to the caller.
     */
    private int fromActivity = 0;
    /**
     * Read from EXTRA_WB_ATTACH_MIB only when fromActivity is 2, so it stays 0 otherwise. The
     * value 2 switches loadExperiment and the finish-share observer to the MIB attach path, and
     * the value is also handed to the card adapter.
     */
    private int attachMib = 0;
    /**
     * Set to true by the add notification and back to false when a load finishes or fails.
     */
    boolean blockBackAction = false;
    MiLABXExperimentStorageContent.ExperimentItem mUserSelectedItem;
    /**
     * Record id picked in attach mode, -1 until a pick. The finish-share observer uses it to
     * rebuild the same archive path after an export.
     */
    int mib_for_wb_recordId = -1;
    /**
     * Reset to 0 together with totalProgress when the add notification starts a load.
     */
    int progress;
    int totalProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_milabx_saved_experiments);

        // Bundle.getInt returns 0 for a missing key, so a launch without extras behaves like
        // fromActivity 0.
        Intent resultIntent = getIntent();
        if (resultIntent != null)
        {
            Bundle bundle = resultIntent.getExtras();
            if (bundle != null)
            {
                fromActivity = bundle.getInt("EXTRA_QS_STORE");
                if (fromActivity == 2)
                {
                    attachMib = bundle.getInt("EXTRA_WB_ATTACH_MIB");
                }
            }
        }

        // Setup the recycler view item list.
        MiLABXExperimentStorageContent.buildStorageContent();

        layout_NoExperiments = findViewById(R.id.layout_NoExperiments);
        progressBar_Value = findViewById(R.id.progressBar_Value);
        textView_Value = findViewById(R.id.textView_Value);

        // The progress bar and value text stay hidden until the add notification reports a load
        // with a total count.
        progressBar_Value.setVisibility(View.GONE);
        textView_Value.setVisibility(View.GONE);

        // Set the adapter.
        recyclerView_Experiments = findViewById(R.id.recyclerView_Experiments);

        setLayoutManager();

        // buildStorageContent has to run first, because the adapter is handed the static ITEMS
        // list as it stands at this point.
        recyclerView_Experiments.setAdapter(new MiLABXExperimentCardsAdapter(this, MiLABXExperimentStorageContent.ITEMS, attachMib));

        // An empty storage list shows the placeholder layout instead of cards.
        if (MiLABXExperimentStorageContent.ITEMS.size() == 0)
        {
            layout_NoExperiments.setVisibility(View.VISIBLE);
        }
        else
        {
            layout_NoExperiments.setVisibility(View.GONE);
        }

        imageButton_Close = findViewById(R.id.imageButton_Close);
        // Close and back both finish without calling setResult, so the caller gets
        // RESULT_CANCELED.
        imageButton_Close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        imageButton_Back = findViewById(R.id.imageButton_Back);
        imageButton_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        textView_Title = findViewById(R.id.textView_Title);
        textView_Title.setText(R.string.saved_experiments);

        imageButton_Apply = findViewById(R.id.imageButton_Apply);
        // This screen has no apply action, so the button is hidden.
        imageButton_Apply.setVisibility(View.GONE);

        // Observer.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        // Each registration here is matched by a removeObserver call with the same key and
        // observer in onDestroy, so a notification added here also needs a removal there.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), mObserver_FinishShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressShareExperimentFromArchiveNotification.toString(), mObserver_ProgressShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.CancelShareExperimentFromArchiveNotification.toString(), mObserver_CancelShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishingLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
    }

    /**
     * Progress-load notifications are received but change nothing, so progress is never advanced
     * past 0.
     */
    private Observer mObserver_ProgressLoadExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
        }
    };

    /**
     * Marks the start of a load. A non-null arg is cast to Integer as the total count, so any
     * other type throws ClassCastException. A null arg still sets blockBackAction but leaves the
     * progress bar hidden.
     */
    private Observer mObserver_AddExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
            blockBackAction = true;
            if (arg != null)
            {
                totalProgress = (Integer) arg;
                progress = 0;
                // The progress bar change is posted to the main thread, whichever thread delivers
                // the notification.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar_Value.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    /**
     * The FFT branch indices are recorded before the UI work is posted. That way
     * LoggerEventHandler already holds them when handleLoadCompleteSuccessffully starts the next
     * screen.
     */
    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
            blockBackAction = false;

            // mark branches in the loaded experiment.
            updateLoadedFftBranches();

            // Update view.
            runOnUiThread(() -> {
                progressBar_Value.setVisibility(View.GONE);
                textView_Value.setVisibility(View.GONE);
                handleLoadCompleteSuccessffully();
            });
        }
    };

    /**
     * On a failed load the back flag is cleared and the progress views are hidden. The user then
     * sees a one-button alert with a null listener, and the activity stays open so they can pick
     * again.
     */
    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
            blockBackAction = false;

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressBar_Value.setVisibility(View.GONE);
                    textView_Value.setVisibility(View.GONE);

                    // show failure message to user.
                    Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXSavedExperimentsActivity.this,
                            getString(R.string.app_name),
                            getString(R.string.app_error_load_experiment_from_archive),
                            getString(R.string.common_close),
                            null);
                    if (dialog != null && !dialog.isShowing())
                        dialog.show();

                }
            });
        }
    };

    /**
     * Rebuilds ITEMS from storage and installs a fresh adapter, so the card list shows the new
     * name.
     */
    Observer mObserver_RenameExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
            // Setup the recycler view item list.
            MiLABXExperimentStorageContent.buildStorageContent();

            // Set the adapter.
            recyclerView_Experiments.setAdapter(new MiLABXExperimentCardsAdapter(MiLABXSavedExperimentsActivity.this, MiLABXExperimentStorageContent.ITEMS, attachMib));
        }
    };

    /**
     * Cancel-share notifications are received but have no effect here.
     */
    Observer mObserver_CancelShareExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
        }
    };

    Observer mObserver_ProgressShareExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {

        }
    };

    /**
     * Acts only when the notification carries an Intent and the screen is in attach mode. It
     * completes the export that loadExperiment started because the MIB file was missing.
     */
    Observer mObserver_FinishShareExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
            if (arg instanceof Intent)
            {
                if (attachMib == 2) {
                    MiLABXDBHandler.WorkbookSetup ws = MiLABXWorkbookBuilder.getInstance().getActiveSetup();
                    // Without an active workbook setup the path has nowhere to go. The observer
                    // then returns before hiding the modal progress dialog and leaves the activity
                    // open.
                    if (ws == null)
                        return;

                    MiLABXExperiment experiment = MiLABXDataHandler.Database.getExperimentFromDBByRecordId(mib_for_wb_recordId);

                    File experimentFolder = MiLABXFilePersister.buildExperimentFolder(experiment.getExperimentName(), getApplicationContext());
                    // Must match the path built in loadExperiment:
                    // experimentFolder/MIBFILES_FOLDER_NAME/nickname.MIB_EXPORT_FILE_EXTENSION.
                    // For example, nickname "Run1" gives
                    // ".../<MIBFILES_FOLDER_NAME>/Run1.<extension>".
                    File archiveFile = new File(experimentFolder.getAbsolutePath() + "/" + MiLABXFilePersister.MIBFILES_FOLDER_NAME + "/" + experiment.getExperimentNickName() + "." + MiLABXFilePersister.MIB_EXPORT_FILE_EXTENSION);

                    ws.mib_file_path = archiveFile.getAbsolutePath();

                    // hide the progress dialog and return the result.
                    DialogUtils.hideModalProgressDialog();
                    // The result intent carries no extras. The caller reads the file path from the
                    // workbook setup's mib_file_path, not from the intent.
                    Intent resultIntent = new Intent();

                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
    };

    Observer mObserver_ShareExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {

        }
    };

    Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
            // Setup the recycler view item list.
            MiLABXExperimentStorageContent.buildStorageContent();

            // Set the adapter.
            recyclerView_Experiments.setAdapter(new MiLABXExperimentCardsAdapter(MiLABXSavedExperimentsActivity.this, MiLABXExperimentStorageContent.ITEMS, attachMib));
        }
    };

    /**
     * Removes the same ten observers that onCreate registered, so later notifications do not reach
     * this destroyed activity's views.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), mObserver_FinishShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressShareExperimentFromArchiveNotification.toString(), mObserver_ProgressShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.CancelShareExperimentFromArchiveNotification.toString(), mObserver_CancelShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishingLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);

        // call GC to help in clearing memory...
        SystemUtils.GC();
    }

    /**
     * A columnCount of 1 or less is normalised to 1 and gives a vertical linear list. For example,
     * 0 or -3 both become 1, while 3 would give a three-column grid. columnCount starts at 1 and
     * only this method assigns it, so the linear branch is the one taken.
     */
    private void setLayoutManager()
    {
        if (columnCount <= 1)
        {
            columnCount = 1;

            recyclerView_Experiments.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        }
        else
        {
            recyclerView_Experiments.setLayoutManager(new GridLayoutManager(getApplicationContext(), columnCount));
        }
    }

    /**
     * The passed baseContext is not used. The application instance is wrapped with the selected
     * language instead, so getString calls in this activity resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context baseContext)
    {
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }

    /**
     * Called with the card the user picked. In attach mode it resolves the experiment's MIB file
     * for the active workbook setup, and otherwise it starts a normal load whose outcome reaches
     * this activity through the load notifications it observes.
     */
    public void loadExperiment(MiLABXExperimentStorageContent.ExperimentItem userSelectedExperiment)
    {
        if (attachMib == 2) {
            MiLABXDBHandler.WorkbookSetup ws = MiLABXWorkbookBuilder.getInstance().getActiveSetup();
            // With no active workbook setup the pick is ignored and the activity stays open.
            if (ws == null)
                return;

            // Stored before any export starts, because the finish-share observer needs this id to
            // find the same experiment again.
            mib_for_wb_recordId = userSelectedExperiment.recordId;
            MiLABXExperiment experiment = MiLABXDataHandler.Database.getExperimentFromDBByRecordId(userSelectedExperiment.recordId);
            experiment.setIsFromArchive(true);

            File experimentFolder = MiLABXFilePersister.buildExperimentFolder(experiment.getExperimentName(), getApplicationContext());
            File archiveFile = new File(experimentFolder.getAbsolutePath() + "/" + MiLABXFilePersister.MIBFILES_FOLDER_NAME + "/" + experiment.getExperimentNickName() + "." + MiLABXFilePersister.MIB_EXPORT_FILE_EXTENSION);
            // A missing MIB file is produced by an export, and the activity then waits for the
            // finish-share notification. An existing file is attached at once.
            if (!archiveFile.exists())
            {
                // export the experiment again to create the MIB file...
                MiLABXFilePersister.exportOptions = 1;

                MiLABXDataHandler.Database.prepareForExport(experiment);

                // This dialog stays up until the finish-share observer hides it.
                DialogUtils.showModalProgressDialog(this);
            }
            else
            {
                // When the file already exists, its absolute path goes straight into the setup and
                // the activity returns RESULT_OK with an empty intent.
                ws.mib_file_path = archiveFile.getAbsolutePath();
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }

        }
        else
            MiLABXDataHandler.Database.loadExperiment(this.getApplicationContext(), userSelectedExperiment.recordId);
    }

    /**
     * Collects the indices of the active experiment's folders whose FFT branch list is non-null
     * and non-empty, and hands them to LoggerEventHandler. For example, folders with branch lists
     * [null, 2 items, empty, 1 item] give [1, 3]. With no active experiment it returns early, so
     * the handler keeps whatever list it held before.
     */
    private void updateLoadedFftBranches()
    {
        MiLABXExperiment loadedExperiment = MiLABXDataHandler.AppData.getActiveExperiment();
        if (loadedExperiment == null)
            return;

        // mark updated branch indices.
        ArrayList<Integer> indices = new ArrayList<>();
        ArrayList<MiLABXDataFolder> folders = loadedExperiment.getFolders();
        for (int i = 0; i < folders.size(); i++)
        {
            if (folders.get(i).getFftBranches() != null && !folders.get(i).getFftBranches().isEmpty())
                indices.add(i);
        }

        /// update event handler
        LoggerEventHandler.sharedInstance().setLoadedExpFftBranches(indices);
    }

    /**
     * Picks the exit route from fromActivity. 0 opens the quick start main activity in local
     * storage mode with From set to 0, and also sets that intent as the result. 1 and 2 return
     * RESULT_OK to the caller. Any other value does nothing, and the activity stays open.
     */
    private void handleLoadCompleteSuccessffully()
    {
        if (fromActivity == 0)
        {
            Intent mainIntent = new Intent(MiLABXSavedExperimentsActivity.this, MiLABXQSMainActivity.class);
            mainIntent.putExtra("Mode", AppUtils.EnumAppState.QS_LOCAL_STORAGE_MODE.ordinal());
            mainIntent.putExtra("From", 0);
            setResult(RESULT_OK, mainIntent);
            startActivity(mainIntent);
            finish();
        }
        else if (fromActivity == 1)
        {
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            resultIntent.putExtra("From", 1);
            finish();
        }
        else if (fromActivity == 2)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("From", 2);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
