/*
 * Holds the application's experiment state behind one lazily created shared instance: the active
 * experiment, the last imported experiment, an archive experiment and a chart fragment kept for
 * printing. It owns a NotificationEventHandler and, once initialize() runs, registers anonymous
 * Observer fields on the notification center reached through MiLABXDataHandler.AppData, keyed by
 * Notifications constant names. Those observers reset the active experiment, clear the
 * external-load values on MiLABXApplication, and rename or delete archived experiments in the
 * database and on disk. Sensor samples, timing data and start/end events are handed straight to
 * the active experiment. External loads decide from the file name whether to reset before
 * importing, and any exception becomes an error notification.
 */
package fourier.milab.ui.common.data.experiment;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.experiment.storage.MiLABXExperimentStorageContent;
import fourier.milab.ui.common.notification.NotificationEventHandler;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.FileManager;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also listens to the app's shared preferences and rebroadcasts each change as a notification; it
 * is registered as the listener in initialize() and removed in finalize().
 */
public class MiLABXDataManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Created on first call to sharedInstance(); the constructor is private, so that is the only
	 * way to obtain an instance.
	 */
	static MiLABXDataManager sInstance;
	static Object mutex = new Object(); 
	final static String TAG = "MiLABXDataManager";
	
	//members
	MiLABXExperiment activeExperiment;
	/**
	 * Given a fresh experiment with one "run 1" data folder in initialize();
	 * resetLastImportExperiment() replaces it.
	 */
	MiLABXExperiment lastImportExperiment = null;
	/**
	 * Set by setExperimentFromArchive() and set back to null by reset(), so it is non-null only
	 * between those two calls.
	 */
	MiLABXExperiment archiveExperiment; // from archive
	MiLABXChartFragment printChartFragment;
	
	public int vieMode = 0;
	
	/**
	 * Constants are posted and observed by toString(), which here is the constant name, so
	 * renaming a constant changes the key that posters and observers must agree on.
	 */
	public enum Notifications {
		ForceLoginNotification,
		
		RemoveWorkbookVideoNotification,

		WorkbookStatusChangedNotification,        
	    DownloadWorkbookNotification,        
	    EditWorkbookNotification,        
	    OpenWorkbookNotofication,
	    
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
	    FinishingLoadExperimentFromArchiveNotification,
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
	    
	    StartMIBSaveExperimentAsyncTask,
		FinishMIBSaveExperimentAsyncTask,
		ErrorMIBSaveExperimentAsyncTask,
		StartExportCSVNotification,
		ErrorExportCSVNotification,
		ProgressExportCSVNotification,
		EndExportCSVNotification,
		
		//archive specific notifications	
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
		MeterViewChangedNotification,		
		
		FunctionCalcFinished,
		FunctionCalcError,
		FunctionCalcProgress,
		
		VideoSyncRecordingStart,
		VideoSyncRecordingFinish,
		VideoSyncPlaybackStart,
		VideoSyncPlaybackFinish,
		VideoSyncPlaybackTrackingStart,
		VideoSyncPlaybackProgressChanged,
		VideoSyncPlaybackTrackingEnd,
		VideoSyncStateChanged,
		
		ChartVideoSyncHighlightUpdate,
		
		FinishLoadCompareExperimentNotification,
		ErrorLoadCompareExperimentNotification,
		ErrorLoadCompareDifferentSensor,
		
		StartShareToComparePlot,
		ChartTimeSyncHighlightUpdate,
	
		StartP2PReceiveFile,
		UpdateP2PReceiveFile,
		RemoveP2PNotification,
		UpdateP2PPeerNotification,
		RemoveActivityClickedNotification,
		InnerChartSelected,
		PrintExperimentFailed,
		PrintExperimentSucceeded,	    
	}
	
	//notifications
	Observer mObserver_NewExperimentNotification = new Observer() {
		// Flags the active experiment as needing a reset and then resets it at once with restore
		// set to true.
		@Override public void update(Observable o, Object arg) {
			activeExperiment.setIsNeedReset(true);
			activeExperiment.reset(true);
		}		
	};
	
	Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
		@Override public void update(Observable o, Object arg) 
		{			
			// A failed validate() on the loaded experiment turns a finished load into the error
			// notification; the external name and stream are cleared either way.
			MiLABXExperiment ex = getActiveExperiment();
			if (!ex.validate()) getEventHandler().defaulNotiftCenter.postNotification(Notifications.ErrorLoadExternalExperimentNotification.toString(), null);
			
			//reset appApplication values
			MiLABXApplication.sharedInstance().setExternalExperimentName(null);
			// Clearing the stream and the name here and in the error observer means the two values
			// are null after a load ends, whether it finished or failed.
			MiLABXApplication.sharedInstance().setInputStream(null);
		}	
	};
	
	Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
		@Override public void update(Observable o, Object arg) 
		{			
			//reset appApplication values
			MiLABXApplication.sharedInstance().setExternalExperimentName(null);
			MiLABXApplication.sharedInstance().setInputStream(null);
		}	
	};
	
	Observer mObserver_AddExperimentFromArchiveNotification = new Observer() {
		// Java groups && before ||, so the test is "more than one folder" or "folders not empty
		// and running folder not empty". Example: 1 folder with an empty running folder gives
		// false, and nothing is flagged; 2 folders gives true.
		@Override public void update(Observable o, Object arg) {		
			//mark the active experiment for reset when it already holds data
			if(activeExperiment.getFoldersCount()>1||!activeExperiment.getFolders().isEmpty()&&
					!activeExperiment.getRunningFolder().isEmpty()){
				activeExperiment.setIsNeedReset(true);
			}
		}		
	};
	
	Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_CancelShareExperimentFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_ShareExperimentFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_RenameExperimentFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			// Acts only when the argument is an ExperimentItem; any other payload, null included,
			// is ignored.
			if (arg != null && (arg instanceof MiLABXExperimentStorageContent.ExperimentItem)) {
				MiLABXExperimentStorageContent.ExperimentItem ex = (MiLABXExperimentStorageContent.ExperimentItem)arg;
				// The database lookup uses the item's current name and its own context, and stores
				// the new name taken from the item's rename field.
				MiLABXDataHandler.Database.renameExperiment(ex.context, ex.name, ex.rename);
			}
		}		
	};
	
	Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			if (arg != null && (arg instanceof MiLABXExperimentStorageContent.ExperimentItem)) {
				// Removal happens in two steps: the database record by the item's recordId, then
				// the experiment's folder on disk, whose path is built from the item's name.
				MiLABXExperimentStorageContent.ExperimentItem ex = (MiLABXExperimentStorageContent.ExperimentItem)arg;
				ex.name.compareTo(activeExperiment.getExperimentName());
				MiLABXDataHandler.Database.deleteExperiment(ex.recordId);
				String folder_path = MiLABXFilePersister.buildExperimentFolder(ex.name, MiLABXApplication.sharedInstance().getApplicationContext()).getAbsolutePath();
				FileManager.deleteTarget(folder_path);		
			}
		}		
	};
	
	Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {		
			
		}		
	};
	
	Observer mObserver_ExperimentPredictionDidStartNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {
			// Starting a prediction goes through the same experiment-start path as a normal run,
			// with the quick-start normal mode state.
			MiLABXDataHandler.AppData.handleExperimentStart(AppUtils.EnumAppState.QS_NORMAL_MODE);
		}		
	};
	
	Observer mObserver_ExperimentPredictionDidCanceledtNotification = new Observer() {
		@Override public void update(Observable o, Object arg) {
			// Resets only when the running folder holds prediction data and its prediction stage
			// is 0; at any other stage a cancel leaves the experiment's data in place.
			if (MiLABXDataHandler.AppData.getActiveExperiment().getRunningFolder().hasPredictionData() && MiLABXDataHandler.AppData
					.getActiveExperiment().getRunningFolder().getPredictionStage() == 0)
				activeExperiment.reset(true);
					
		}		
	};
	
	//events handler
	NotificationEventHandler eventHandler;
	
	/**
	 * Returns the shared instance without calling initialize(). Until initialize() runs,
	 * getEventHandler() returns null and the experiment fields are still unset.
	 */
	public static synchronized MiLABXDataManager sharedInstance() {
		if (sInstance == null) {
			synchronized (mutex) {
				if (sInstance == null) sInstance = new MiLABXDataManager();
			}
		}
		return sInstance;
	}
	
	private MiLABXDataManager() {}
	
	/**
	 * Must run before any notification posting or experiment call. The event handler and active
	 * experiment are created first and the observers are registered last, after the state they use
	 * already exists.
	 */
	void initialize() {
		eventHandler = new NotificationEventHandler();
		activeExperiment = new MiLABXExperiment();
		
		lastImportExperiment = new MiLABXExperiment();
		lastImportExperiment.addDataFolder(new MiLABXDataFolder(lastImportExperiment, "run 1", true));
		
		// The preferences file name comes from the key_shared_prefs string resource;
		// MODE_MULTI_PROCESS is the Android flag for a preferences file shared between processes.
		SharedPreferences settings = MiLABXApplication.sharedInstance().getSharedPreferences(MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.key_shared_prefs),
	              Context.MODE_MULTI_PROCESS);
		settings.registerOnSharedPreferenceChangeListener(this);
		registerNotificationHandlers();
	}	
	
	public boolean setupExperimentFromWorkbook(MiLABXDBHandler.Workbook experiment) {
		// Counts every pair of a workbook sensor and a connected sensor with the same id. If two
		// connected sensors carry the same id, one workbook sensor selects both and adds 2.
		int found = 0;
		List<MiLABXDBHandler.WorkbookSetup> setup = experiment.setups;
		// Without any setups, the selected-sensor list is left as it was and the method returns
		// false. Only the first setup is used.
		if (setup != null && setup.size() != 0) {
			//fill selected sensors
			MiLABXDBHandler.WorkbookSetup cached_setup = setup.get(0);
			{
				List<MiLABXDBHandler.WorkbookSensor> sensors = cached_setup.sensors;
				// The previous selection is cleared before matching, so the result holds only
				// sensors found in this workbook's first setup.
				LoggerEventHandler.sharedInstance().getSelectedSensorsList().clear();
				List<ConnectedSensorParameters> connectedSensors = LoggerEventHandler.sharedInstance().getConnectedSensorsList();
				
				for(MiLABXDBHandler.WorkbookSensor lastSensor:sensors) {
					for (ConnectedSensorParameters connectedSensor : connectedSensors) {
						// Matching compares the connected sensor's user sensor id with the stored
						// sensor_id; the stored measurement id and unit are then applied on the
						// connected sensor's channel.
						if (connectedSensor.getUserSensorId().getVal() == lastSensor.sensor_id) {
							EnumSensors sensorType = EnumSensors.toEnum(lastSensor.sensor_id);
							LoggerEventHandler.sharedInstance().selectSensor(sensorType, connectedSensor.getChannelNumber(),lastSensor.measurement_id, lastSensor.sensor_unit);
							found++;
						}
					}
				}
			}
		}
		// True when at least one workbook sensor matched a connected sensor. Example: 3 stored
		// sensors, 1 of them connected, gives found = 1 and true.
		return (found != 0) ? true : false;
	}

	
	//release
	@Override protected void finalize() {
		// Uses the same preferences file and registration pair as initialize(), so that the
		// listener and observers added there are removed.
		SharedPreferences settings = MiLABXApplication.sharedInstance().getSharedPreferences(MiLABXApplication.sharedInstance().getApplicationContext().getString(R.string.key_shared_prefs),
	              Context.MODE_MULTI_PROCESS);
		settings.unregisterOnSharedPreferenceChangeListener(this);
		unregisterNotificationHandlers();
	}
	
	/**
	 * Delegates to the active experiment, so it reflects only that experiment and not the archive
	 * or last import experiments.
	 */
	public boolean needSaveExperiment() {
		return activeExperiment.needSaveExperiment();
	}
	
	//accessors
	MiLABXExperiment getActiveExperiment() {
		return activeExperiment;
	}
	
	void setActiveExperiment(MiLABXExperiment ex) {
		this.activeExperiment = ex;
	}
	
	MiLABXExperiment getlastImportExperiment() {
			return lastImportExperiment;
	}
	
	/**
	 * Starts over with a new experiment and removes the folder at index 0 of its dataFolders list;
	 * initialize() instead adds a "run 1" folder to its fresh copy.
	 */
	public void resetLastImportExperiment() {
		lastImportExperiment = new MiLABXExperiment();
		lastImportExperiment.dataFolders.remove(0);
	}

	//methods
	public void reset(boolean restore) {
		// Besides resetting the active experiment, drops the archive reference, so a later archive
		// load starts without one.
		activeExperiment.reset(restore);
		archiveExperiment = null;
	}
	
	public void setExperimentFromArchive(Context context, MiLABXExperiment ex) {
		// Keeps a reference to the archived experiment and has the active experiment take its
		// contents through setFromArchive().
		archiveExperiment = ex;
		activeExperiment.setFromArchive(context,ex);
	}
	
	public void onSensorDidSelected(ConnectedSensorParameters sensor,int defaultChannelNumber,int selectedMeasureType, int selectedMeasureUnit, boolean selected) {
		activeExperiment.onSensorDidSelected(sensor, defaultChannelNumber, selectedMeasureType, selectedMeasureUnit, selected);
	}

	/**
	 * The changed preference key is passed as the notification argument, so observers can tell
	 * which setting changed.
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//broadcast notification
		getEventHandler().defaulNotiftCenter.postNotification(Notifications.SharedPreferencesDidChangedNotification.toString(), key);
	}
	
	/**
	 * Sample batches go straight to the active experiment with their count; this class keeps no
	 * copy of them.
	 */
	void handleExperimentData(ArrayList<float[]> data, int count) {
		getActiveExperiment().handleExperimentData(data, count);
	}	
	
	/**
	 * Timing info is passed to the active experiment as received.
	 */
	void handleExperimentTimingData(CTimingInfo data) {
		getActiveExperiment().handleExperimentTimingData(data);
	}
	
	/**
	 * End of a run is handed to the active experiment as received.
	 */
	void handleExperimentEnd() {
		getActiveExperiment().handleExperimentEnd();
	}	
	
	/**
	 * Unlike the three methods above, this one reads the field directly instead of calling
	 * getActiveExperiment(); both give the same object.
	 */
	void handleExperimentStart(AppUtils.EnumAppState appState) {
		activeExperiment.handleExperimentStart(appState);
	}
	
	/**
	 * Loads an experiment from a stream. A null stream does nothing, and any exception during the
	 * load posts the external load error notification.
	 */
	void loadExternalExperiment(InputStream is,String info) {				
		if (is != null) {
			try {
				boolean checked = true;
				// A name ending with MIE_EXPORT_FILE_EXTENSION skips the new-experiment notice,
				// reset and naming, and imports with false. Any other name resets, takes the
				// external name and imports with true. A null info throws inside the try and posts
				// the error notification.
				if(!info.endsWith(MiLABXFilePersister.MIE_EXPORT_FILE_EXTENSION)) {
					// Posting NewExperimentNotification first runs
					// mObserver_NewExperimentNotification when it is registered on that center;
					// reset(true) then also clears the archive reference.
					MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.NewExperimentNotification.toString(),null);
					//reset data container
					reset(true);
					//set experiment name
					checked = false;
					activeExperiment.setExperimentName(MiLABXApplication.sharedInstance().getExtrenalExperimentName());
				}
				//load data
				MiLABXFilePersister.importExperimentToHistory(is, !checked);
			} catch (Exception e) {
				MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(),null);
			}
		}
	}
	
	/**
	 * Always takes the reset path, whatever the source, and imports into history with true. A null
	 * stream does nothing and posts nothing.
	 */
	void loadExternalExperiment(InputStream is) {				
		if (is != null) {
			try {
				MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.NewExperimentNotification.toString(),null);
				//reset data container
				reset(true);
				//set experiment name
				activeExperiment.setExperimentName(MiLABXApplication.sharedInstance().getExtrenalExperimentName());
				//load data
				MiLABXFilePersister.importExperimentToHistory(is, true);
			} catch (Exception e) {
				MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(),null);
			}
		}
	}
	
	/**
	 * Loads from a path on storage; the extension rule is the same as for the stream variant, and
	 * exceptions post the external load error notification.
	 */
	void loadExternalExperiment(String info) {				
		try {
			// Same naming rule as the stream variant, but the data is read by
			// importExperimentFromSDCard using the path itself.
			if(!info.endsWith(MiLABXFilePersister.MIE_EXPORT_FILE_EXTENSION)) {
				MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.NewExperimentNotification.toString(),null);
				//reset data container
				reset(true);
				//set experiment name
				activeExperiment.setExperimentName(MiLABXApplication.sharedInstance().getExtrenalExperimentName());
			}
			//load data
			MiLABXFilePersister.importExperimentFromSDCard(info);
		} catch (Exception e) {
			MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(),null);
		}
	}
	
	/**
	 * Adds the branch to whatever folder is running in the active experiment at the time of the
	 * call.
	 */
	public void addNewDataBranchToActiveExperiment(MiLABXDataBranch newBranch) {
		getActiveExperiment().getRunningFolder().addBranch(newBranch);
	}
	
	/**
	 * The index chooses a folder of the active experiment through getFolderAtIndex; the branch is
	 * added to that folder.
	 */
	public void addNewDataBranchToFolder(MiLABXDataBranch newBranch, int index) {
		getActiveExperiment().getFolderAtIndex(index).addBranch(newBranch);
	}
	
	/**
	 * Same folder lookup as above, but the branch is added through addFftBranch.
	 */
	public void addNewFftBranchToFolder(MiLABXDataBranch newBranch, int index) {
		getActiveExperiment().getFolderAtIndex(index).addFftBranch(newBranch);
	}
	
	/**
	 * Removes curve-fit branches from the folder at the given index of the active experiment only.
	 */
	public void removeCurveFitBranches(int index) {
		getActiveExperiment().getFolderAtIndex(index).removeCurveFitBranches();
	}
	
	/**
	 * Holds the fragment so print code can get it back through getPrintChartFragment().
	 */
	public void setPrintChartFragment(MiLABXChartFragment f) {
		this.printChartFragment = f;
	}
	
	public MiLABXChartFragment getPrintChartFragment() {
		return this.printChartFragment;
	}
	
	/**
	 * Returns the handler created in initialize(); posting through it before then fails on null.
	 */
	public NotificationEventHandler getEventHandler() {
		return eventHandler;
	}
	
	/**
	 * Removes the same 15 notification and observer pairs that registerNotificationHandlers()
	 * adds; an observer added there must also be removed here, or it stays on the center after
	 * release.
	 */
	void unregisterNotificationHandlers() {
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);	
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.NewExperimentNotification.toString(),mObserver_NewExperimentNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
		
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);		
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.CancelShareExperimentFromArchiveNotification.toString(), mObserver_CancelShareExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);	
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);		
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserverMaster(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
		
	}
	
	/**
	 * Each call adds the observers again, so it should run once per initialize(). The observer
	 * fields are created with the instance, so they already exist when this runs.
	 */
	void registerNotificationHandlers() {
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);

		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);		
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.CancelShareExperimentFromArchiveNotification.toString(), mObserver_CancelShareExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);	
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);		
		MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserverMaster(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
		
	}	
}
