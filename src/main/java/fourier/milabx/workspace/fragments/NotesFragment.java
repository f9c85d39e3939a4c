/*
 * Keeps one note editor in step with the notes stored on the active experiment's active folder.
 * onCreateView inflates the layout, fills the editor from that folder, subscribes eight observers
 * to the DataManager notification center and registers the fragment for four logger events;
 * onDestroy removes the same observers under the same keys and unregisters with the same event
 * array. When a run starts or a stop is acknowledged, the editor text is written back into the
 * active folder. Notifications about new, loaded, saved or deleted experiments and folders either
 * reload the editor from the folder or empty it, and every logger callback returns at once during
 * a snapshot run.
 */
package fourier.milabx.workspace.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talvatra.lab_mate.EnumCommFailedReason;

import fourier.libui.edittext.CustomEditText;
import fourier.milabx.R;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.data.persistence.entity.Folder;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.logger.LoggerEventHandler.LoggerEvent;
import fourier.milabx.logger.LoggerEventHandler.onComFailed_Listener;
import fourier.milabx.logger.LoggerEventHandler.onRunEnded_Listener;
import fourier.milabx.logger.LoggerEventHandler.onRunStarted_Listener;
import fourier.milabx.logger.LoggerEventHandler.onStopAck_Listener;
import fourier.milabx.utils.SystemUtils;

import java.util.Observable;
import java.util.Observer;

public class NotesFragment extends Fragment implements onRunStarted_Listener, onRunEnded_Listener, onStopAck_Listener ,onComFailed_Listener
{
	//------------------------------------------------------------- Logger Events ---------------------------------------------------------------//
	LoggerEvent[] communicationEvents = new LoggerEvent[] { LoggerEvent.LOGGER_COM_FAILED_EVENT,
															LoggerEvent.LOGGER_RUN_ENDED_EVENT,
							                        		LoggerEvent.LOGGER_RUN_STARTED_EVENT,
							                        		LoggerEvent.LOGGER_STOP_ACK_EVENT };
	
	//-------------------------------------------------------------- Declarations ---------------------------------------------------------------//
	private static String TAG = "fourier.milabx.workspace.fragments.NotesFragment";
	/**
	 * Assigned in onCreateView; every callback and observer below dereferences it, so they rely on
	 * the view having been created first.
	 */
	CustomEditText mCustomEditText;
	/**
	 * Filled with the window's visible display frame when the view is created.
	 */
	Rect mVisibleRect = new Rect();
	//-------------------------------------------------------------------------------------------------------------------------------------------//
	
	/** Save notes while new recording begin */
	@Override
	public synchronized void onRunStarted() 
	{
		// Snapshot runs leave the notes alone, so the folder keeps whatever was saved before.
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
			return;
        }
		
		Log.d("_OPT_", "[ "+TAG+" ]"+ "onRunStarted()");
		
		// Copies the typed text into the folder that is active when recording begins, so notes
		// written before the run are attached to it; clearing focus then ends editing in the
		// field.
		DataManager.sharedInstance().getActiveExperiment().getActiveFolder().setNotes(mCustomEditText.getText().toString());
		mCustomEditText.clearFocus();
	}

	/** Save notes while recording is over */
	@Override
	public void onStopAck() 
	{
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
			return;
        }
		
		Log.d("_OPT_", "[ "+TAG+" ]"+ "onRunStarted()");
		
		// Saving again on the stop acknowledgement captures anything typed while the run was in
		// progress, overwriting the copy stored at run start.
		DataManager.sharedInstance().getActiveExperiment().getActiveFolder().setNotes(mCustomEditText.getText().toString());
		mCustomEditText.clearFocus();
	}

	@Override
	public synchronized void onRunEnded() 
	{
		// Apart from the snapshot check this callback has no effect; saving happens on run start
		// and on stop acknowledgement instead.
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
			return;
        }
	}
	
	/** Clear notes if communication to logger failed */
	@Override
	public void onComFailed(EnumCommFailedReason reason) 
	{
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
			return;
        }
		
		// Only the editor is emptied; the notes already stored on the folder are not touched here.
		mCustomEditText.setText("");
	}
	
	/**
	 * Both parameters are ignored and no arguments bundle is set, so every call returns an
	 * identical fresh fragment.
	 */
	public static NotesFragment newInstance(String param1, String param2) 
	{
		NotesFragment fragment = new NotesFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false so the fragment manager adds the view itself; the layout's root
		// must be a FrameLayout for the cast to succeed.
		FrameLayout llLayout = (FrameLayout) inflater.inflate(R.layout.fragment_notes, container, false);	
		this.mCustomEditText = (CustomEditText) llLayout.findViewById(R.id.note_editor);
		// Requires an active experiment with an active folder at this point, since neither call
		// result is checked for null.
		this.mCustomEditText.setText(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getNotes());
		llLayout.getWindowVisibleDisplayFrame(mVisibleRect);
		
		/** Adds the notification observers */
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(),mObserver_FinishLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(),mObserver_FinishLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(),mObserver_AddDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(),mObserver_DeleteDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(),mObserver_DeleteExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),mObserver_FinishMIBSaveExperimentAsyncTask);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(),mObserver_ErrorMIBSaveExperimentAsyncTask);
		
		// Paired with the unregistration in onDestroy; once registered, logger events reach the
		// callbacks above.
		LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
		
		return llLayout;
	}

	/** Observer for MIB save experiment async task notifications */
	private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			// Checks for a null active experiment before reading its reset flag, and empties the
			// editor only when that experiment reports it needs a reset after saving.
			if (DataManager.sharedInstance().getActiveExperiment() != null && DataManager.sharedInstance().getActiveExperiment().getIsNeedReset())
			{
				mCustomEditText.setText("");
			}
		}
	};
	
	/** Observer for MIB save experiment async task notifications */
	private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			
		}
	};
	
	/** Observer notification for database delete experiment */
	private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			mCustomEditText.setText("");
		}
	};
	
	/** Observer notification for database delete folder */
	private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			// The deleted folder is compared by reference with the history's active folder, so the
			// editor is emptied only when that exact object was removed; other data types and
			// other folders are ignored.
			if (data instanceof Folder)
			{
				if ( (Folder) data == History.getInstance().getActiveFolder())
				{
					mCustomEditText.setText("");
				}
			}
		}
	};
	
	/** Observer notification for database add folder */
	private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			// Reloads the editor from the active folder, so after a folder is added the text shown
			// is that folder's stored notes rather than what was typed before.
			mCustomEditText.setText(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getNotes());
		}
	};
	
	/** Observer notification for database load experiment */
	private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			// Once an archived experiment finishes loading, its active folder's notes replace
			// whatever the editor held; like the other reloads, this assumes the experiment and
			// folder exist.
			mCustomEditText.setText(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getNotes());
		}
	};
	
	/** Observer notification for loading external experiment */
	private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			// The same reload is applied when an external experiment finishes loading.
			mCustomEditText.setText(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getNotes());
		}
	};
	
	/** Observer notification for new experiment created */
	private Observer mObserver_NewExperimentNotification = new Observer() 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			// A new experiment starts with an empty editor; nothing is written to any folder here.
			mCustomEditText.setText("");
		}
	};
	
	@Override
	public void onDestroy() 
	{
		// The observers are removed with the same notification names used in onCreateView, which
		// the notification center needs in order to find and drop each one.
		super.onDestroy();

		/** Removes the notification observers */
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.NewExperimentNotification.toString(),mObserver_NewExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(),mObserver_FinishLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(),mObserver_FinishLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(),mObserver_AddDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(),mObserver_DeleteDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(),mObserver_DeleteExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),mObserver_FinishMIBSaveExperimentAsyncTask);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(),mObserver_ErrorMIBSaveExperimentAsyncTask);
		
		// Uses the same event array as registration, so the fragment stops receiving all four
		// logger events.
		LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
		SystemUtils.GC();
	}
	
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
	

}
