/*
 * Keeps one process-wide live experiment (a DataExperiment) and connects sensor input, preference
 * changes and notification traffic to the persisted History. initialize() must run before anything
 * else: it creates the event handler and connection manager and a fresh active experiment, then
 * registers for "MiLABX" preference changes and subscribes every Observer field to its
 * notification key. Sensor data, timing, start and end calls are passed straight to the active
 * experiment. The archive notifications (load, add, rename, delete, share, save result) are
 * handled by Observer fields that update both the in-memory experiment and History. The field
 * mExperimentToLoad carries an archive load that must wait for the current experiment to be saved;
 * the MIB save finish and error handlers complete it.
 */
package fourier.milabx.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.data.persistence.entity.Branch;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.data.persistence.entity.Folder;
import fourier.milabx.data.persistence.export.mib.MIBFilePersister;
import fourier.milabx.notification.model.NotificationEventHandler;
import fourier.milabx.notification.network.ConnectionManager;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the listener for the "MiLABX" shared preferences only after initialize() registers it;
 * until then preference changes never reach onSharedPreferenceChanged.
 */
public class DataManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "[ MiLABX ]DataManager";

	/**
	 * Created lazily by sharedInstance() and never replaced afterwards.
	 */
	private static DataManager sInstance;

	/**
	 * Notifications
	 */
	public enum Notifications {
		/**
		 * This class posts and subscribes using each constant's toString() name, so renaming a
		 * constant changes the key string that posters and observers must share.
		 */
		BluetoothBroadcastReceiverNotification,
		DataBranchValueWasSelectedNotification,
		DataBranchValueWasChangedNotification,
		SharedPreferencesDidChangedNotification,
		ExperimentPredictionDidStartNotification,
		ExperimentPredictionDidCanceledtNotification,
		ExperimentPredictionDidRuntNotification,
		ExperimentDidStartedNotification,
		ExperimentDidFinishedNotification,
		NewExperimentNotification,
		LoadExternalExperimentNotification,
		ProgressLoadExternalExperimentNotification,
		FinishLoadExternalExperimentNotification,
		ErrorLoadExternalExperimentNotification,
		AddExperimentFromArchiveNotification,
		ProgressLoadExperimentFromArchiveNotification,
		FinishLoadExperimentFromArchiveNotification,
		ErrorLoadExperimentFromArchiveNotification,
		AddDataFolderFromArchiveNotification,
		ProgressLoadFolderFromArchiveNotification,
		FinishLoadFolderFromArchiveNotification,
		ErrorLoadFolderFromArchiveNotification,
		AddBranchFromArchiveNotification,
		ProgressLoadBranchFromArchiveNotification,
		FinishLoadBranchFromArchiveNotification,
		ErrorLoadBranchFromArchiveNotification,
		ShareExperimentFromArchiveNotification,
		CancelShareExperimentFromArchiveNotification,
		StartShareExperimentFromArchiveNotification,
		ErrorShareExperimentFromArchiveNotification,
		ProgressShareExperimentFromArchiveNotification,
		FinishShareExperimentFromArchiveNotification,
		FinishMIBSaveExperimentAsyncTask,
		ErrorMIBSaveExperimentAsyncTask,
		StartExportCSVNotification,
		ErrorExportCSVNotification,
		ProgressExportCSVNotification,
		EndExportCSVNotification,
		RenameExperimentFromArchiveNotification,
		RenameDataFolderFromArchiveNotification,
		RenameBranchFromArchiveNotification,
		DeleteExperimentFromArchiveNotification,
		DeleteDataFolderFromArchiveNotification,
		DeleteBranchFromArchiveNotification,
		FirstCursorDidSelectedNotification,
		SecondCursorDidSelectedNotification,
		FirstCursorMovingNotification,
		SecondCursorMovingNotification,
		FirstCursorDidRemovedNotification,
		SecondCursorDidRemovedNotification,
		MeterViewChangedNotification
	}

	/**
	 * Folders
	 */
	public static final String 	filesExternallFolderPath	   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Milabx_data/";
	/**
	 * Both paths are built once, when the class loads, from the external storage directory; the
	 * trailing slash lets callers append a file name directly.
	 */
	public static final String 	filesAttachmentsFolderPath	   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Milabx_attachments/";

	/**
	 * Null until initialize() runs; all posting and observing in this class goes through its
	 * defaulNotiftCenter.
	 */
	private NotificationEventHandler 				eventHandler;
	private ConnectionManager 						connectionManager;

	/**
	 * The active experiment
	 */
	private DataExperiment 							activeExperiment;

	/**
	 * The history of all experiments
	 */
	private ArrayList<DataExperiment> 				history = new ArrayList<DataExperiment>();


	/*
	 * Singleton
	 */
	private static Object mutex = new Object();
	/**
	 * Does nothing, so every field except the history list and the Observer fields stays null
	 * until initialize() is called.
	 */
	private DataManager() { }
	/**
	 * The outer null check skips locking once the instance exists; the second check inside the
	 * lock stops two threads that both passed the first check from creating two instances.
	 */
	public static DataManager sharedInstance() {
		if (sInstance == null) {
			synchronized (mutex) {
				if (sInstance == null)
					sInstance = new DataManager();
			}
		}
		return sInstance;
	}

	/*
	 * Initialize
	 */
	public void initialize () {
		// The event handler must exist before registerNotificationHandlers() below, which reaches
		// it through sharedInstance().getEventHandler(); swapping the order would dereference
		// null.
		eventHandler = new NotificationEventHandler();
		connectionManager = new ConnectionManager();

		// Replaces any earlier active experiment, so calling initialize() a second time drops the
		// current in-memory data.
		this.activeExperiment = new DataExperiment();

		// After this line, a change to any key in the "MiLABX" preferences calls
		// onSharedPreferenceChanged, not only the sampling and prediction keys.
		MiLABXApplication.sharedInstance().getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS).registerOnSharedPreferenceChangeListener(this);
		registerNotificationHandlers();
	}

	/*
	 * Finalize
	 */
	@Override
	protected void finalize() {
		// Undoes both registrations made in initialize(), the preference listener and the
		// notification observers.
		MiLABXApplication.sharedInstance().getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS).unregisterOnSharedPreferenceChangeListener(this);
		unregisterNotificationHandlers();
	}

	/**
	 * Get the active experiment
	 * @return
	 */
	public DataExperiment getActiveExperiment() {
		// Returns null if initialize() has not run yet.
		return this.activeExperiment;
	}

	/**
	 * Sensor Did selected
	 * @param activeCSensor
	 */
	public void onSensorDidSelected(ConnectedSensorParameters activeCSensor, int indexPresentedType, int indexType, int indexSensor, boolean isSelected) {
		// Branches are added or removed only while the active folder holds no recorded data; once
		// recording exists, selection changes are ignored.
		DataFolder activeDataFolder = this.activeExperiment.getActiveFolder();
		if (activeDataFolder.isEmpty())
		{
			this.activeExperiment.addRemoveBranch(activeCSensor, indexType, indexSensor, isSelected);
		}
	}

	/**
	 * _ on preference change
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the list reference is fetched here; the name updates below run after the folder's
		// sampling settings have been copied in.
		ArrayList<DataBranch> dataBranches = getActiveExperiment().getActiveFolder().getDataBranches();

		boolean isNeedToUpdateDataBranchesName = false;
		// A data-set rebuild is considered only when nothing is running, the active folder is
		// empty and the key is SAMPLING_TYPE_KEY. Example: switching from a normal type to
		// EVENTBASEDSAMPLING_TYPE on an empty folder calls updateBranchNameAndDataSet, but
		// switching between two non-event types only calls updateBranchName.
		if (!getActiveExperiment().getIsRunning() && getActiveExperiment().getActiveFolder().isEmpty() && key.compareTo("SAMPLING_TYPE_KEY") == 0) {
			int oldSamplingType = getActiveExperiment().getActiveFolder().getSamplingType();
			int newSamplingType = ExperimentSharedPreferences.sharedInstance().getSamplingType();
			// sampling type 3 switches the data set, not only the branch names
			if (oldSamplingType == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE ||
					newSamplingType == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
				isNeedToUpdateDataBranchesName = true;
			}
		}
		// The prediction flag and sampling type are copied into the active folder on every
		// preference change, whatever the key and even during a run.
		getActiveExperiment().getActiveFolder().setIsPredictionOn(ExperimentSharedPreferences.sharedInstance().getIsPredictionOn());
		getActiveExperiment().getActiveFolder().setSamplingType(ExperimentSharedPreferences.sharedInstance().getSamplingType());

		// Each branch of the active folder is refreshed, so labels follow the settings just copied
		// into the folder.
		for (DataBranch dataBranch: dataBranches) {
			if (isNeedToUpdateDataBranchesName) {
				dataBranch.updateBranchNameAndDataSet();
			} else {
				dataBranch.updateBranchName();
			}
		}

		// notify listeners
		getEventHandler().defaulNotiftCenter.postNotification(Notifications.SharedPreferencesDidChangedNotification.toString(), key);
	}

	/**
	 * Experiment did about receipt new data from sensor
	 */
	public void handleExperimentData(ArrayList<float[]> curentValues, int mixedColoumnsCount) {
		// Both arguments are passed unchanged; this method adds no buffering or checks of its own.
		this.getActiveExperiment().handleExperimentData(curentValues, mixedColoumnsCount);
	}

	/**
	 * Experiment did about receipt new timing data from sensor
	 */
	public void handleExperimentTimingData(CTimingInfo timingInfo) {
		this.getActiveExperiment().handleExperimentTimingData(timingInfo);
	}

	/**
	 *  Experiment did stopped
	 */
	public void handleExperimentEnd() {
		this.getActiveExperiment().handleExperimentEnd();
	}

	/**
	 *  Experiment will start
	 */
	public void handleExperimentStart() {
		// An experiment opened from the archive is reset before the run starts, so a new recording
		// begins from a reset experiment and is not added to the loaded one.
		if (this.activeExperiment.getIsFromArchive()) {
			this.activeExperiment.reset(true);
		}
		this.activeExperiment.handleExperimentStart();
	}
	
	/**
	 * Import the external experiment
	 */
	public void loadExternalExperiment(InputStream inputStream) {
		// A null stream returns silently: no notification is posted and the stored name and stream
		// are not cleared.
		if (inputStream != null) {
			try
			{
				// Posting NewExperimentNotification reaches mObserver_NewExperimentNotification,
				// which flags the current experiment for reset and asks History to save it; this
				// post comes ahead of the reset below.
				DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(Notifications.NewExperimentNotification.toString(), null);
				this.activeExperiment.reset(true);
				// The name is taken from MiLABXApplication; the finish and error observers clear
				// it again after the import.
				this.activeExperiment.setmExperimentName(MiLABXApplication.sharedInstance().getExtrenalExperimentName());
				MIBFilePersister.importExperimentToHistory(inputStream);
			}
			catch (Exception e)
			{
				// Any exception, including one thrown while posting or resetting, ends here: the
				// stack trace is printed and ErrorLoadExternalExperimentNotification is posted,
				// whose observer clears the stored name and stream.
				e.printStackTrace();
				DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(Notifications.ErrorLoadExternalExperimentNotification.toString(), null);
			}
		}
	}
	
	/**
	 * Add data branch to active experiment
	 */
	public void addNewDataBranchToActiveExperiment(DataBranch neDataBranch) {
		// The branch is added to the in-memory folder and then recorded in History; both steps are
		// needed to keep the two views matching.
		DataManager.sharedInstance().getActiveExperiment().getActiveFolder().addBranch(neDataBranch);
		History.getInstance().addNewDataBranchToActiveExperiment(neDataBranch);
	}
	
	/**
	 * Get the Event handler
	 * @return
	 */
	public NotificationEventHandler getEventHandler(){
		return eventHandler;
	}
	
	/**
	 * Get the connection manager
	 * @return
	 */
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}
	
	/**
	 * Unregister all notifications handlers
	 */
	public void unregisterNotificationHandlers() {
		// This list must mirror registerNotificationHandlers() entry for entry; an observer added
		// there but not here stays subscribed.
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.CancelShareExperimentFromArchiveNotification.toString(), mObserver_CancelShareExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.ProgressShareExperimentFromArchiveNotification.toString(), mObserver_ProgressShareExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserverMaster(Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
	}
	
	/**
	 * Register all notifications handlers
	 */
	public void registerNotificationHandlers() {
		// The Observer fields are assigned by field initializers when the instance is built, so
		// they are non-null by the time initialize() calls this. Only the notifications listed
		// here are handled by this class; the others in the enum are left to other observers.
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.CancelShareExperimentFromArchiveNotification.toString(), mObserver_CancelShareExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.ProgressShareExperimentFromArchiveNotification.toString(), mObserver_ProgressShareExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserverMaster(Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
	}
	
	
	/**
	 * On New Experiment Notification
	 * userData = null;
	 */
	private Observer mObserver_NewExperimentNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// The reset is only flagged here; it is carried out later by the MIB save finish or
			// error observer, which checks getIsNeedReset().
			DataManager.this.activeExperiment.setIsNeedReset(true);
			History.getInstance().saveActiveExperiment();
		}
	};
	
	/**
	 * On Finish Load External Experiment Notification
	 * userData = null;
	 */
	private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// A valid import is added to the archive; an invalid one becomes
			// ErrorLoadExternalExperimentNotification, whose observer clears the same name and
			// stream that are cleared just below.
			DataExperiment experiment = DataManager.this.getActiveExperiment();
			if (experiment.validate()) {
				History.getInstance().addExternalExperimentToArchive(experiment);
			} else {
				DataManager.this.getEventHandler().defaulNotiftCenter.postNotification(Notifications.ErrorLoadExternalExperimentNotification.toString(), null);
			}
			// Clearing the name and stream in both branches means a later import cannot pick up
			// this import's name or stream.
			MiLABXApplication.sharedInstance().setExternalExperimentName(null);
			MiLABXApplication.sharedInstance().setInputStream(null);
		}
	};
	
	/**
	 * On Error Load External Experiment Notification
	 * userData = null;
	 */
	private Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// Same cleanup as the success path, so a failed import also leaves no name or stream
			// behind for the next one.
			MiLABXApplication.sharedInstance().setExternalExperimentName(null);
			MiLABXApplication.sharedInstance().setInputStream(null);
		}
	};
	
	/**
	 * On Add Experiment From Archive Notification
	 * userData = Experiemnt;
	 */
	Experiment mExperimentToLoad = null;
	private Observer mObserver_AddExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Experiment) {
				Experiment experiment = (Experiment) data;
				// The current experiment counts as holding data when it has more than one folder
				// or its active folder is not empty. Example: one empty folder loads the archive
				// experiment at once; two folders flag a reset, start a save and postpone the
				// load.
				if (DataManager.this.activeExperiment.getFoldersCount() > 1 ||
						!DataManager.this.activeExperiment.getActiveFolder().isEmpty()) {
					DataManager.this.activeExperiment.setIsNeedReset(true);
					History.getInstance().saveActiveExperiment();
					mExperimentToLoad = experiment;
				} 
				else {
					// The direct path sets History's active experiment and marks the in-memory one
					// as from the archive, then drops any load left pending.
					History.getInstance().setActiveExperimentFromArchive(experiment);
					DataManager.this.activeExperiment.setIsFromArchive(experiment);
					
					mExperimentToLoad = null;
				}
			}
		}
	};
	
	/**
	 * On Finish Load Experiment From Archive Notification
	 * userData = Experiemnt;
	 */
	private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Experiment) {
				Experiment experiment = (Experiment) data;
				// Sets History's active experiment to the loaded archive entry once loading has
				// finished.
				History.getInstance().setActiveExperimentFromArchive(experiment);
			}
		}
	};
	
	/**
	 * On Add Data Folder From Archive Notification
	 * userData = Folder
	 */
	private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// The folder is looked up by id among History's folders for its active experiment, and
			// only when that experiment reports isActive().
			if (data instanceof Folder ) {

				Folder selectedDataFolder = (Folder)data;
				// check is we have this folder
				boolean isFind = false;
				int selectedIndex = 0;
				Folder findFolder = null;
				List<Folder> folders = null;
				Experiment activeExperiment = History.getInstance().getActiveExperiment();
				if (activeExperiment != null) {
					boolean isActive = activeExperiment.isActive();
					if (isActive) {
						folders = History.getInstance().getFoldersForExperiment(History.getInstance().getActiveExperiment());
					}
					if(folders != null) {
						// The loop keeps scanning after a hit, so if two folders share an id the
						// last one wins.
						for (Folder folder : folders) {
							if (folder.getId() == selectedDataFolder.getId()) {
								isFind = true;
								findFolder = folder;
							}
						}
					}
				}

				// if not find folder -> add new folder
				if (!isFind) {
					// No active experiment, an inactive one or no id match all lead here, and the
					// folder is appended to the in-memory experiment as a new one.
					DataManager.this.activeExperiment.addFolderFromArchive(selectedDataFolder);
				} else {
					// The position in History's folder list is used as the position in the
					// in-memory folder list, so the two lists must be in the same order.
					selectedIndex = folders.indexOf(findFolder);
					DataManager.this.activeExperiment.setActiveFolderAtIndex(selectedIndex);
					History.getInstance().makeActiveFolder(selectedDataFolder);
				}
			}
		}
	};
	
	

	/**
	 * On Finish Load Folder From Archive Notification
	 * userData = Folder
	 */
	private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Folder) {
				Folder folder = (Folder) data;
				// Once a folder has finished loading, History records it as a new folder of its
				// active experiment.
				History.getInstance().addNewFolderToActiveExperiment(folder);
			}
		}
	};
	
	/**
	 * On Add Branch From Archive Notification
	 * userData = Branch
	 */
	private Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Branch) {
				Branch branch = (Branch) data;
				// The branch is passed to History as it is; this handler does not touch the
				// in-memory experiment.
				History.getInstance().addBranchFromHistory(branch);
			}
		}
	};
	
	/**
	 * On Cancel Share Experiment From Archive Notification
	 * userData = null;
	 */
	private Observer mObserver_CancelShareExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// Cancelling is left to History; no in-memory state changes here.
			History.getInstance().cancelShareExperimentFromHistory();
		}
	};
	
	/**
	 * On Progress Share Experiment From Archive Notification
	 * userData = Float;
	 */
	private Observer mObserver_ProgressShareExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Float) {
				Float progress = (Float) data;
			}
		}
	};
	
	/**
	 * On Share Experiment From Archive Notification
	 * userData = Experiement
	 */
	private Observer mObserver_ShareExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Experiment) {
				Experiment experiment = (Experiment) data;
				// Only an Experiment payload starts sharing; any other payload is ignored.
				History.getInstance().shareExperimentFromHistory(experiment);
			}
		}
	};
	
	/**
	 * On Rename Experiment From Archive Notification
	 * userData = Experiment;
	 */
	private Observer mObserver_RenameExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Experiment) {
				Experiment experiment = (Experiment) data;
				// The in-memory experiment is matched by name; only its nick is updated, and
				// History gets the renamed experiment whether or not it matched.
				if (experiment.getExperimentName().compareTo(DataManager.this.activeExperiment.getExperimentName()) == 0) {
					DataManager.this.activeExperiment.setExperimentNickName(experiment.getExperimentNick());
				}
				History.getInstance().updateExperiment(experiment);
			}
		}
	};
	
	/**
	 * On Delete Experiment From Archive Notification
	 * userData = Experiment
	 */
	private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Experiment) {

				Experiment experiment = (Experiment) data;
				// History deletes the experiment first; if its name matches the live experiment,
				// the live one is reset and History is told a new experiment is starting.
				History.getInstance().deleteExperimentFromHistory(experiment);
				boolean deleteActiveFolder = experiment.getExperimentName().compareTo(DataManager.this.activeExperiment.getExperimentName()) == 0;

				if (deleteActiveFolder) {
					DataManager.this.activeExperiment.reset(false);
					History.getInstance().setIsNewExperiment(true);
				}

			}
		}
	};
	
	/**
	 * On Delete Data Folder From Archive Notification
	 * userData = Folder
	 */
	private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Folder) {

				Folder folder = (Folder) data;
				// The owning experiment and, below, the folder's position are looked up before
				// deleteFolderFromHistory runs, while History still lists the folder.
				Experiment activeExperiment = History.getInstance().getExperimentForFolder(folder);

				boolean deleteActiveFolder = DataManager.this.activeExperiment.getExperimentName().compareTo(activeExperiment.getExperimentName()) == 0;
				if (deleteActiveFolder) {
					// The position in History's folder list is applied to the in-memory folder
					// list, which relies on both lists being in the same order.
					int selectedIndexInActiveExperiment = History.getInstance().getFoldersForExperiment(activeExperiment).indexOf(folder);
					DataManager.this.activeExperiment.removeFolderAtIndex(selectedIndexInActiveExperiment);
				}

				// History drops the folder whether or not it belonged to the live experiment.
				History.getInstance().deleteFolderFromHistory(folder);
			}
		}
	};
	
	/**
	 * On Delete Branch From Archive Notification
	 * userData = Branch
	 */
	private Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			if (data instanceof Branch) {

				Branch branch = (Branch) data;
				// If the branch has no folder, the experiment stays null, the in-memory step is
				// skipped and only History deletes the branch.
				Folder folder = History.getInstance().getFolderForBranch(branch);
				Experiment activeExperiment = null;
				if(folder != null) {
					activeExperiment = History.getInstance().getExperimentForFolder(folder);
				}
				
				if (activeExperiment != null) {
					boolean deleteActiveFolder = activeExperiment.getExperimentName().compareTo(DataManager.this.activeExperiment.getExperimentName()) == 0;
					if (deleteActiveFolder) {
						// find folder index
						List<Folder> folders = History.getInstance().getFoldersForExperiment(activeExperiment);
						// Folder and branch positions are found by id, stopping at the first
						// match, and each starts at 0 when no id matches.
						int selectedFolderIndexInActiveExperiment = 0;
						for (int i = 0; i < folders.size(); i++) {
							Folder tempFolder = folders.get(i);
							if (tempFolder.getId() == folder.getId()) {
								selectedFolderIndexInActiveExperiment = i;
								break;
							}
						}

						// find branch index
						List<Branch> branches = History.getInstance().getBranchesForFolder(folder);
						int selectedBranchIndexInActiveFolder = 0;
						for (int i = 0; i < branches.size(); i++) {
							Branch tempBranch = branches.get(i);
							if (tempBranch.getId() == branch.getId()) {
								selectedBranchIndexInActiveFolder = i;
								break;
							}
						}

						// If either position is outside the in-memory lists, the handler returns
						// before deleteBranchFromHistory, so History keeps the branch.
						ArrayList<DataFolder> allActiveFolders = DataManager.this.activeExperiment.getFolders();
						if (selectedFolderIndexInActiveExperiment >= 0 && selectedFolderIndexInActiveExperiment < allActiveFolders.size()) {
							DataFolder activeFolder = allActiveFolders.get(selectedFolderIndexInActiveExperiment);
							ArrayList<DataBranch> allActiveBranches = activeFolder.getDataBranches();
							if (selectedBranchIndexInActiveFolder >= 0 && selectedBranchIndexInActiveFolder < allActiveBranches.size()) {
								allActiveBranches.remove(selectedBranchIndexInActiveFolder);
								// A folder left without branches is removed. Example: folders [A,
								// B] with A active; deleting A's only branch leaves [B] and
								// selects index 0, which is B. If no folders remain, nothing is
								// selected.
								if (allActiveBranches.size() == 0) {
									allActiveFolders.remove(activeFolder);
									if (activeFolder == DataManager.this.activeExperiment.getActiveFolder()) {
										// select 0, if exists
										if (allActiveFolders.size() > 0) {
											DataManager.this.activeExperiment.setActiveFolderAtIndex(0);
										}
									}
								}
							} else {
								return;
							}
						} else {
							return;
						}

					}
				}
				// Reached when the branch is not in the live experiment or was removed from it;
				// History deletes it in both cases.
				History.getInstance().deleteBranchFromHistory(branch);
			}
		}
	};
	
	/**
	 * On Experiment Prediction Did Start Notification
	 * userData = null;
	 */
	private Observer mObserver_ExperimentPredictionDidStartNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// Goes through handleExperimentStart, so an experiment opened from the archive is
			// reset before the prediction run starts.
			DataManager.sharedInstance().handleExperimentStart();
		}
	};
	
	/**
	 * On Experiment Prediction Did Canceled Notification
	 * userData = null;
	 */
	private Observer mObserver_ExperimentPredictionDidCanceledtNotification = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			DataExperiment dataExperiment = DataManager.sharedInstance().getActiveExperiment();
			DataFolder dataFolder = dataExperiment.getActiveFolder();
			// The active folder is reset only when it holds prediction data and
			// getPredictionStage() returns 0; otherwise a cancel leaves the folder unchanged.
			boolean isNeedReset = dataFolder.hasPredictionData() && dataFolder.getPredictionStage() == 0;
			if (isNeedReset) {
				DataManager.this.activeExperiment.resetActiveFolder(true);
				History.getInstance().setIsNewExperiment(true);
			}
		}
	};

	/**
	 * On Finish MIB Save Experiment AsyncTask
	 * userData = null
	 */
	private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// The flagged reset runs before the postponed archive load, so the loaded experiment
			// is attached to the reset object and not to the old data.
			if (DataManager.this.activeExperiment != null) {
				if (DataManager.this.activeExperiment.getIsNeedReset()) {
					DataManager.this.activeExperiment.reset(false);
					History.getInstance().setIsNewExperiment(true);
				}
			}
			if (mExperimentToLoad != null) {
				History.getInstance().setActiveExperimentFromArchive(mExperimentToLoad);
				DataManager.this.activeExperiment.setIsFromArchive(mExperimentToLoad);
				mExperimentToLoad = null;
			}
		}
	};

	/**
	 * On Error MIB Save Experiment AsyncTask
	 * userData = null
	 */
	private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
		@Override
		public void update ( Observable observable, Object data ) {
			// The body matches the finish handler, so a failed save still applies the flagged
			// reset and the postponed load; the two handlers must be changed together.
			if (DataManager.this.activeExperiment != null) {
				if (DataManager.this.activeExperiment.getIsNeedReset()) {
					DataManager.this.activeExperiment.reset(false);
					History.getInstance().setIsNewExperiment(true);
				}
			}
			if (mExperimentToLoad != null) {
				History.getInstance().setActiveExperimentFromArchive(mExperimentToLoad);
				DataManager.this.activeExperiment.setIsFromArchive(mExperimentToLoad);
				mExperimentToLoad = null;
			}
		}
	};
}
