/*
 * Main screen activity that hosts the master, workspace and functions fragments inside the
 * navigation template and ties them to the data logger and the experiment data. The play button
 * starts or stops a run according to the sampling-type preference, sending run, timing-trigger or
 * stop commands through LoggerEventHandler and start or end calls to DataManager. Logger callbacks
 * from the communication, connection and user-interaction listeners, together with DataManager
 * notification observers, keep the toolbar name, connection label, battery icon and play-button
 * icon and enabled state current. Every listener and observer registered in onCreate is removed in
 * onDestroy, using the same event arrays and observer instances. The onBackPressed field, the save
 * progress dialog and the save-finished observer together let a close request made during a run
 * wait until saving has finished.
 */
package fourier.milabx.framework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.ResultsFromBloodPressure;
import com.talvatra.lab_mate.SensorValues;

import fourier.libui.navigation.template.NavigationActivity;
import fourier.libversion.MarketVersionManager;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.connection.ConnectionConfigurationActivity;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.DataManager.Notifications;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.logger.LoggerEventHandler.ConnectionEvent;
import fourier.milabx.logger.LoggerEventHandler.LoggerEvent;
import fourier.milabx.logger.LoggerEventHandler.onBluetoothDeviceConnectionFinished_Listener;
import fourier.milabx.logger.LoggerEventHandler.onComFailed_Listener;
import fourier.milabx.logger.LoggerEventHandler.onConnectionInitFailed_Listener;
import fourier.milabx.logger.LoggerEventHandler.onConnectionInitOk_Listener;
import fourier.milabx.logger.LoggerEventHandler.onGoodByeSent_Listener;
import fourier.milabx.logger.LoggerEventHandler.onRunEnded_Listener;
import fourier.milabx.logger.LoggerEventHandler.onRunStarted_Listener;
import fourier.milabx.logger.LoggerEventHandler.onSensorDataReady_Listener;
import fourier.milabx.logger.LoggerEventHandler.onSensorDidSelected_Listener;
import fourier.milabx.logger.LoggerEventHandler.onShuttingDown_Listener;
import fourier.milabx.logger.LoggerEventHandler.onStatusArrived_Listener;
import fourier.milabx.logger.LoggerEventHandler.onStopAck_Listener;
import fourier.milabx.notification.Notification;
import fourier.milabx.notification.NotificationHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.settings.SettingsItemFragment;
import fourier.milabx.settings.experiment.AutoSamplingFragment;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;
import fourier.milabx.workspace.WorkspaceFragment;
import fourier.milabx.workspace.fragments.FunctionsFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MiLABXNavigationActivity extends NavigationActivity implements
		onSensorDidSelected_Listener, onStatusArrived_Listener,
		onComFailed_Listener, onGoodByeSent_Listener, onRunStarted_Listener,
		onRunEnded_Listener, onStopAck_Listener, onShuttingDown_Listener,
		onConnectionInitOk_Listener, onConnectionInitFailed_Listener,
		onBluetoothDeviceConnectionFinished_Listener, onSensorDataReady_Listener {

	final private static String TAG = MiLABXNavigationActivity.class.getName();

	/**
	 * Events passed to registerCommunicationListener in onCreate and to
	 * unregisterCommunicationListener in onDestroy; both calls use this same array, so the set
	 * removed matches the set added. Editing it changes which of the communication callbacks
	 * below, such as onStatusArrived, onRunEnded or onSensorDataReady, are delivered.
	 */
	LoggerEvent communicationEvents[] = {
			LoggerEvent.LOGGER_COM_FAILED_EVENT,
			LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
			LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
			LoggerEvent.LOGGER_RUN_ENDED_EVENT,
			LoggerEvent.LOGGER_RUN_STARTED_EVENT,
			LoggerEvent.LOGGER_STOP_ACK_EVENT,
			LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT,
			LoggerEvent.LOGGER_SENSOR_DATA_READY_EVENT };

	/**
	 * Battery icon; hidden in onCreate and shown by onStatusArrived only when a known battery
	 * level is reported.
	 */
	private ImageView batteryStatus;

	/**
	 * Field that shares its name with the onBackPressed() method. It is true from the moment Close
	 * is chosen during a run until the save-finished observer consumes it.
	 */
	private boolean onBackPressed = false;

	/**
	 * Connection label; it is looked up again with findViewById in onCreate, onResume and the
	 * Bluetooth observer before use.
	 */
	private TextView connectionName;

	/**
	 * Created only when Close is chosen while an experiment is running; it stays null otherwise
	 * and is cancelled by the save-finished observer.
	 */
	private ProgressDialog saveExperimentDataProgressDialog;

	private ImageButton playButton;

	private ImageView playButtonBackground;

	/**
	 * Runs when DataManager posts FinishMIBSaveExperimentAsyncTask. It closes the progress dialog
	 * and, only if a close was requested, finishes the activity.
	 */
	private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			// The dialog exists only when a close was requested during a run, so any other save
			// completion skips this step.
			if (saveExperimentDataProgressDialog != null) {
				saveExperimentDataProgressDialog.cancel();
			}

			// The flag is reset before finish() so that a later save notification does not try to
			// close the activity a second time.
			if (onBackPressed) {
				onBackPressed = !onBackPressed;
				finish();
			}
		}
	};

	/**
	 * On an archive load error, the toolbar switches to edit mode (edit field and right button
	 * shown, title and left button hidden) with an empty name, because no loaded experiment name
	 * is available.
	 */
	private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			Toolbar toolBar = getDetailsToolbar();
			toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(
					View.GONE);
			((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
					.setText("");
		}
	};

	/**
	 * After an archive experiment loads, the toolbar switches to edit mode. The active
	 * experiment's nickname is written to both the edit field and the hidden title, so toggling
	 * between the two layouts shows the same text.
	 */
	private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			Toolbar toolBar = getDetailsToolbar();
			toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(
					View.GONE);
			((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
					.setText(DataManager.sharedInstance().getActiveExperiment()
							.getExperimentNickName());
			((TextView) toolBar.findViewById(R.id.main_toolbar_title))
					.setText(DataManager.sharedInstance().getActiveExperiment()
							.getExperimentNickName());

		}
	};

	/**
	 * Same toolbar update as for a loaded experiment, triggered when a folder is loaded from the
	 * archive instead.
	 */
	private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			Toolbar toolBar = getDetailsToolbar();
			toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(
					View.GONE);
			((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
					.setText(DataManager.sharedInstance().getActiveExperiment()
							.getExperimentNickName());
			((TextView) toolBar.findViewById(R.id.main_toolbar_title))
					.setText(DataManager.sharedInstance().getActiveExperiment()
							.getExperimentNickName());

		}
	};

	/**
	 * After an external experiment loads, tab 1 is selected and the details stack is popped back
	 * to its root. popDetails(false) also resets the settings selection and refreshes the toolbar
	 * name.
	 */
	private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			mMasterFragment.selectTab(1);
			popDetails(false);

		}
	};

	/**
	 * Shows an alert when DataManager reports that an external experiment could not be loaded.
	 */
	private Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			NotificationHandler.sharedInstance()
					.showApplicationNotification(MiLABXNavigationActivity.this,
							getString(R.string.error_load_attachment),
							Notification.libui_ALERT, 0, true, null);
		}

	};

	/**
	 * Posted after a rename in the toolbar editor. Only the edit and title texts are refreshed;
	 * the visibility of the toolbar parts is left as it is.
	 */
	private Observer mObserver_RenameExperimentFromArchiveNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Toolbar toolBar = getDetailsToolbar();
			((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
					.setText(DataManager.sharedInstance().getActiveExperiment()
							.getExperimentNickName());
			((TextView) toolBar.findViewById(R.id.main_toolbar_title))
					.setText(DataManager.sharedInstance().getActiveExperiment()
							.getExperimentNickName());

		}
	};

	/**
	 * The four cursor observers each ask the workspace fragment to re-evaluate the functions
	 * button whenever a first or second cursor is selected or removed.
	 */
	private Observer mObserver_FirstCursorDidRemovedNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			mWorkspaceFragment.showHideFunctionButton();
		}
	};

	private Observer mObserver_FirstCursorDidSelectedNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			mWorkspaceFragment.showHideFunctionButton();
		}
	};

	private Observer mObserver_SecondCursorDidRemovedNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			mWorkspaceFragment.showHideFunctionButton();
		}
	};

	private Observer mObserver_SecondCursorDidSelectedNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			mWorkspaceFragment.showHideFunctionButton();
		}
	};

	/**
	 * While a prediction stage is starting, the toolbar's left button is hidden; the cancel
	 * observer below makes it visible again.
	 */
	private Observer mObserver_ExperimentPredictionDidStartNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			Toolbar toolBar = getDetailsToolbar();

			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.GONE);

		}
	};

	private Observer mObserver_ExperimentPredictionDidCanceledtNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			Toolbar toolBar = getDetailsToolbar();

			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.VISIBLE);

		}
	};

	/**
	 * Same navigation as after an external load: select tab 1 and pop the details stack to its
	 * root.
	 */
	private Observer mObserver_ExperimentPredictionDidRunNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			mMasterFragment.selectTab(1);
			popDetails(false);
		}
	};

	/**
	 * The notification payload is the changed preference key as a String. Language and measurement
	 * keys refresh the master toolbar title and the connection label, then return. Any other key,
	 * or a null payload, refreshes the play button instead.
	 */
	private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			if (data!=null)
			{
				String preference = (String)data;
				
				// In case of language change or units change we need to update activity title 
				if(preference.compareTo("MiLABXLanguagePreferenceKey") == 0 ||
						preference.compareTo("MiLABXMeasurementPreferenceKey") == 0)
				{
					// The master toolbar title and the connection label both use localized
					// strings, so they are rebuilt here.
					mMasterFragment.setTitleForMasterToolbar();
					
					String deviceName = LoggerEventHandler.sharedInstance().activeConnectionName();
				
					if(deviceName != null && !deviceName.isEmpty())
					{
						connectionName.setText(deviceName);				
					}
					else
					{
						connectionName.setText(getResources().getString(
								R.string.connect_a_device));					
					}
				
					// Returning here skips updatePlayButtonState, since a language or unit change
					// does not alter the sampling type or the run state.
					return;
				}
			}

			
			// Any other preference change may alter the sampling type or the prediction setting,
			// so both the icon and the enabled state are recomputed.
			updatePlayButtonState();
		}
	};

	/**
	 * Observer for notification about Bluetooth broadcast intents
	 */
	private Observer mObserver_BluetoothBroadcastReceiverNotification = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The instanceof test also rejects a null payload, so only Intent payloads go on.
			if (!(data instanceof Intent)) {
				return;
			}
			
			Intent intent = (Intent)data; 
			if (intent == null) {
				return;
			}			
			
			final String action = intent.getAction();			
			
			// The view is looked up again here so the field is set even if this notification
			// arrives before onResume has run; it is null when the layout lacks the label.
			connectionName = (TextView) findViewById(R.id.connectionName);
			
			// Only ACL connect and disconnect broadcasts change the label; any other Bluetooth
			// action leaves it unchanged.
			if ((action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) && connectionName != null) {
				String deviceName = LoggerEventHandler.sharedInstance().activeConnectionName();
				
				if(deviceName != null && !deviceName.isEmpty())
				{
					connectionName.setText(deviceName);				
				}
				else
				{
					connectionName.setText(getResources().getString(
							R.string.connect_a_device));					
				}
			}
		}
	};
	
	/**
	 * Taken from the EXTRA_IN_CONNECTING_PHASE intent extra in onCreate. While true,
	 * showCommunicationErrorAlert and the paired-device alert stay silent.
	 */
	boolean mIsConnectingPhaseActive = false;

	/**
	 * The three fragments are created with the activity and handed to the navigation template
	 * through firstFragment, secondFragment and thirdFragment.
	 */
	private MiLABXMasterFragment mMasterFragment = new MiLABXMasterFragment();
	private WorkspaceFragment mWorkspaceFragment = new WorkspaceFragment();
	private FunctionsFragment mFunctionsFragment = new FunctionsFragment();

	@Override
	protected void onResume() {
		super.onResume();

		// always run version check
		MarketVersionManager.shareInstance().checkForUpdates(this);
		
		// A pending external experiment is loaded first, and only then are its name and stream
		// cleared. loadExternalExperiment reads both values, so clearing them earlier would make
		// it do nothing; clearing them afterwards keeps the same file from being handled twice.
		if (MiLABXApplication.sharedInstance().getExtrenalExperimentName() != null) {
			loadExternalExperiment();
			MiLABXApplication.sharedInstance().setExternalExperimentName(null);
			MiLABXApplication.sharedInstance().setInputStream(null);
		}

		// The label shows the active connection name, or the connect-a-device prompt when the name
		// is null or empty.
		connectionName = (TextView) findViewById(R.id.connectionName);
		
		if (connectionName != null) {
			String deviceName = LoggerEventHandler.sharedInstance().activeConnectionName();
			
			if(deviceName != null && !deviceName.isEmpty())
			{
				connectionName.setText(deviceName);				
			}
			else
			{
				connectionName.setText(getResources().getString(
						R.string.connect_a_device));					
			}			
		}

		// Enable rule, repeated in several methods below: the logger must be able to run, and
		// during a snapshot run the details stack may be at most 1 deep (2 when prediction is on).
		// Example: prediction off, snapshot run, stack size 2 gives 2 <= 1, which is false, so the
		// button is disabled; with prediction on, 2 <= 2 is true, so it is enabled.
		if (LoggerEventHandler.sharedInstance().canRunExperiment()
				&& (!LoggerEventHandler.sharedInstance().isSnapshotRun() || 
				getDetailsFragmentsStack().size()<=
				(!ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()?1:2)))
		{
			playButton.setEnabled(true);
		}
		else
		{
			playButton.setEnabled(false);
		}

	}

	/**
	 * Same pending-external-experiment handling as in onResume, for an intent delivered to an
	 * activity that is already running.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (MiLABXApplication.sharedInstance().getExtrenalExperimentName() != null) {
			loadExternalExperiment();
			MiLABXApplication.sharedInstance().setExternalExperimentName(null);
			MiLABXApplication.sharedInstance().setInputStream(null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks whether a hardware keyboard is available
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The toolbar starts in title mode (title shown, edit field hidden). Both the title and
		// the edit field get the active experiment's nickname, so switching layouts later shows
		// consistent text.
		Toolbar toolBar = getDetailsToolbar();
		toolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(
				View.VISIBLE);
		toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
				View.GONE);
		toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
				View.GONE);
		toolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(
				View.VISIBLE);
		((TextView) toolBar.findViewById(R.id.main_toolbar_title))
				.setText(DataManager.sharedInstance().getActiveExperiment()
						.getExperimentNickName());
		((EditText) toolBar.findViewById(R.id.main_toolbar_edit)).setText(DataManager
				.sharedInstance().getActiveExperiment().getExperimentNickName());
		((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// Handles every editor action, not only Done. A rename is attempted only for
					// IME_ACTION_DONE, but any action ends editing. It returns true so the event
					// is treated as consumed.
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// When History has an active archived experiment, the rename applies to
						// that entry. Otherwise it applies to DataManager's active experiment.
						Experiment activeExperiment = History.getInstance()
								.getActiveExperiment();

						if (actionId == EditorInfo.IME_ACTION_DONE) {
							String newString = ((EditText) toolBar
									.findViewById(R.id.main_toolbar_edit))
									.getText().toString();

							// An empty name, or one that SystemUtils.isFilenameValid rejects, is
							// discarded and the previous nickname is put back. For example,
							// submitting "" restores the old name.
							if ((newString.length() == 0)
									|| (SystemUtils.isFilenameValid(newString) == false)) {
								if (activeExperiment != null) {
									((EditText) toolBar
											.findViewById(R.id.main_toolbar_edit))
											.setText(activeExperiment
													.getExperimentNick());
								} else {
									((EditText) toolBar
											.findViewById(R.id.main_toolbar_edit))
											.setText(DataManager
													.sharedInstance()
													.getActiveExperiment()
													.getExperimentNickName());
								}
							} else {
								if (activeExperiment != null) {
									activeExperiment
											.setExperimentNick(newString);

									// Posting this notification triggers the rename observer
									// above, which refreshes the toolbar texts from DataManager's
									// active experiment.
									DataManager
											.sharedInstance()
											.getEventHandler()
											.defaulNotiftCenter
											.postNotification(Notifications.RenameExperimentFromArchiveNotification
													.toString(),
													History.getInstance()
															.getActiveExperiment());
								} else {
									DataManager.sharedInstance()
											.getActiveExperiment()
											.setExperimentNickName(newString);
								}
							}
						}

						// After any action the keyboard is hidden, focus is cleared and the
						// toolbar returns to title mode, with both texts re-read from DataManager.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(((EditText) toolBar
								.findViewById(R.id.main_toolbar_edit))
								.getWindowToken(), 0);
						toolBar.findViewById(R.id.main_toolbar_edit)
								.clearFocus();
						toolBar.findViewById(R.id.main_toolbar_edit_layout)
								.setVisibility(View.GONE);
						toolBar.findViewById(R.id.main_toolbar_title_layout)
								.setVisibility(View.VISIBLE);
						((TextView) toolBar.findViewById(R.id.main_toolbar_title))
								.setText(DataManager.sharedInstance()
										.getActiveExperiment()
										.getExperimentNickName());
						((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
								.setText(DataManager.sharedInstance()
										.getActiveExperiment()
										.getExperimentNickName());

						return true;
					}
				});

		playButtonBackground = (ImageView) findViewById(R.id.playButtonBkg);
		playButtonBackground.setImageDrawable(getResources().getDrawable(
				R.drawable.theme_light_gray_play_bkg));

		playButton = (ImageButton) findViewById(R.id.playButton);

		playButton
				.setImageDrawable(getResources().getDrawable(
						R.drawable.play_autosampling_button));

		// One click toggles the run. If the active experiment is not running, it starts a run for
		// the current sampling type. If it is running, it stops the animation, restores the idle
		// icon and sends the stop command.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A click always means a real run, so the snapshot flag is cleared first and the
				// enable checks that follow do not treat the run as a snapshot.
				LoggerEventHandler.sharedInstance().setIsSnapshotRun(false);

				if (!DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
					
					// Port strings are assigned before any run or trigger command is sent.
					LoggerEventHandler.sharedInstance().assignPortStrings();
					
					// start_experiment
					// sampling types: 0 automatic, 1 manual, 2 triggered, otherwise timing triggered
					if (ExperimentSharedPreferences.sharedInstance()
							.getSamplingType() == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
						
						// An animation drawable is set before the run starts; the cast to
						// AnimationDrawable further down depends on this drawable being an
						// animation.
						playButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.btn_play_animation));

						// With prediction on, stage 0 does not start sampling. A folder with data
						// posts the prediction-start notification, while an empty folder moves to
						// stage 1 and posts the prediction-run notification. Only a nonzero stage
						// sends the run command, and this path does not call
						// handleExperimentStart.
						if (ExperimentSharedPreferences.sharedInstance()
								.getIsPredictionOn()) {

							if (DataManager.sharedInstance()
									.getActiveExperiment().getActiveFolder()
									.getPredictionStage() == 0) {
								if (DataManager.sharedInstance()
										.getActiveExperiment()
										.getActiveFolder().isEmpty() == false) {
									DataManager
											.sharedInstance()
											.getEventHandler()
											.defaulNotiftCenter
											.postNotification(Notifications.ExperimentPredictionDidStartNotification
													.toString(), null);
								} else {
									// Stage 1 is set before the run notification is posted, so the
									// next click on the play button reaches the sendRunCmd branch.
									DataManager.sharedInstance()
											.getActiveExperiment()
											.getActiveFolder()
											.setPredictionStage(1);

									DataManager
											.sharedInstance()
											.getEventHandler()
											.defaulNotiftCenter
											.postNotification(Notifications.ExperimentPredictionDidRuntNotification
													.toString(), null);
									mMasterFragment.selectTab(1);
									popDetails(false);
								}

							} else {
								LoggerEventHandler.sharedInstance()
										.sendRunCmd();

								// setCallback links the frames to the button so they redraw it,
								// setVisible(true, true) restarts the animation from its first
								// frame, and start() begins playback; the same three steps follow
								// in every start branch.
								AnimationDrawable frameAnimation = (AnimationDrawable) playButton
										.getDrawable();
								frameAnimation.setCallback(playButton);
								frameAnimation.setVisible(true, true);
								frameAnimation.start();
							}

						} else {
							// DataManager is told that the run started before any command reaches
							// the logger.
							DataManager.sharedInstance().handleExperimentStart();
							
							// folder sampling type 3: timing triggering
							if (DataManager.sharedInstance()
									.getActiveExperiment().getActiveFolder()
									.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
								LoggerEventHandler.sharedInstance()
										.sendTimingTriggerRun();
							else
								LoggerEventHandler.sharedInstance()
										.sendRunCmd();

							AnimationDrawable frameAnimation = (AnimationDrawable) playButton
									.getDrawable();

							frameAnimation.setCallback(playButton);
							frameAnimation.setVisible(true, true);
							frameAnimation.start();
						}

					} else if (ExperimentSharedPreferences.sharedInstance()
							.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
						
						
						// Manual sampling uses its own animation, marks the experiment started and
						// sends a plain run command.
						playButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.btn_manual_run_animation));
						
						DataManager.sharedInstance().handleExperimentStart();
						
						LoggerEventHandler.sharedInstance().sendRunCmd();

						AnimationDrawable frameAnimation = (AnimationDrawable) playButton
								.getDrawable();

						frameAnimation.setCallback(playButton);
						frameAnimation.setVisible(true, true);
						frameAnimation.start();

					} else if (ExperimentSharedPreferences.sharedInstance()
							.getSamplingType() == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {

						// Triggered sampling follows the same steps as manual sampling, with its
						// own animation.
						playButton
								.setImageDrawable(getResources()
										.getDrawable(R.drawable.btn_triggering_animation));
						
						DataManager.sharedInstance().handleExperimentStart();

						LoggerEventHandler.sharedInstance().sendRunCmd();

						AnimationDrawable frameAnimation = (AnimationDrawable) playButton
								.getDrawable();

						frameAnimation.setCallback(playButton);
						frameAnimation.setVisible(true, true);
						frameAnimation.start();

					} else {
						// Every remaining sampling type sends the timing-trigger run instead of
						// the plain run command.
						playButton
								.setImageDrawable(getResources()
										.getDrawable(R.drawable.btn_timing_triggering_animation));

						DataManager.sharedInstance().handleExperimentStart();

						LoggerEventHandler.sharedInstance()
								.sendTimingTriggerRun();

						AnimationDrawable frameAnimation = (AnimationDrawable) playButton
								.getDrawable();

						frameAnimation.setCallback(playButton);
						frameAnimation.setVisible(true, true);
						frameAnimation.start();
					}

					// After any start, tab 1 is selected and a deeper details stack is popped back
					// to its root.
					mMasterFragment.selectTab(1);

					if (getDetailsFragmentsStack().size() > 1) {
						MiLABXNavigationActivity.this.popDetails(false);
					}

				} else {
					// stop_experiment

					if (playButton.getDrawable() instanceof AnimationDrawable) {
						AnimationDrawable frameAnimation = (AnimationDrawable) playButton
								.getDrawable();
						frameAnimation.stop();
						frameAnimation.setVisible(false, false);
						frameAnimation.setCallback(null);
					}

					if (ExperimentSharedPreferences.sharedInstance()
							.getSamplingType() == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {

						// Only auto-sampling without prediction ends the experiment here. The
						// other types end it when the logger reports onRunEnded.
						if (ExperimentSharedPreferences.sharedInstance()
								.getIsPredictionOn()) {
							playButton
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.play_predictionsampling_button));
						} else {
							playButton.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.play_autosampling_button));
							
							DataManager.sharedInstance().handleExperimentEnd();
						}

					} else if (ExperimentSharedPreferences.sharedInstance()
							.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
						playButton.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.play_manualsampling_button));

					} else if (ExperimentSharedPreferences.sharedInstance()
							.getSamplingType() == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {

						playButton.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.play_triggeredsampling_button));

					} else {
						playButton.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.play_eventbasedsampling_button));

					}

					// The stop command is sent after the icon is reset, whatever the sampling
					// type.
					LoggerEventHandler.sharedInstance().sendStopCmd();

					// The prediction stage returns to 0, so the next click starts the prediction
					// cycle from the beginning.
					if (ExperimentSharedPreferences.sharedInstance()
							.getIsPredictionOn()) {
						DataManager.sharedInstance().getActiveExperiment()
								.getActiveFolder().setPredictionStage(0);
					}
				}

			}
		});

		connectionName = (TextView) findViewById(R.id.connectionName);
		connectionName.setVisibility(View.VISIBLE);
		
		if (connectionName != null) {
			String deviceName = LoggerEventHandler.sharedInstance().activeConnectionName();
			
			if(deviceName != null && !deviceName.isEmpty())
			{
				connectionName.setText(deviceName);				
			}
			else
			{
				connectionName.setText(getResources().getString(
						R.string.connect_a_device));					
			}
			
			// Opens connection setup with request code 1, which onActivityResult handles by
			// refreshing the settings tab.
			connectionName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent i = new Intent(MiLABXNavigationActivity.this
							.getBaseContext(),
							ConnectionConfigurationActivity.class);
					startActivityForResult(i, 1);
				}
			});
		}

		// The battery icon stays hidden until onStatusArrived reports a known battery level.
		batteryStatus = (ImageView) findViewById(R.id.batteryStatus);
		if (batteryStatus != null) {
			batteryStatus.setVisibility(View.GONE);
		}

		// Hands this activity to LoggerEventHandler before the listener registrations that follow.
		LoggerEventHandler.sharedInstance().setActivity(this);

		// The connecting-phase flag keeps its false default when the intent has no extras.
		android.content.Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (intent != null && extras != null)
			mIsConnectingPhaseActive = extras.getBoolean("EXTRA_IN_CONNECTING_PHASE");


		// connectionEvents and userInteractionEvents are declared near the end of the class, but
		// as field initializers they are already set when onCreate runs.
		LoggerEventHandler.sharedInstance().registerCommunicationListener(this,
				communicationEvents);

		LoggerEventHandler.sharedInstance().registerConnectionListener(this,
				connectionEvents);

		LoggerEventHandler.sharedInstance().registerUserInteractionListener(
				this, userInteractionEvents);

		// Each observer is added under its notification key as a field instance, so onDestroy can
		// remove exactly the same object under the same key.
		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.SharedPreferencesDidChangedNotification
								.toString(),
						mObserver_SharedPreferencesDidChangedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.FinishMIBSaveExperimentAsyncTask
								.toString(),
						mObserver_FinishMIBSaveExperimentAsyncTask);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.ErrorLoadExperimentFromArchiveNotification
								.toString(),
						mObserver_ErrorLoadExperimentFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.FinishLoadExperimentFromArchiveNotification
								.toString(),
						mObserver_FinishLoadExperimentFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.FinishLoadFolderFromArchiveNotification
								.toString(),
						mObserver_FinishLoadFolderFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.FinishLoadExternalExperimentNotification
								.toString(),
						mObserver_FinishLoadExternalExperimentNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.ErrorLoadExternalExperimentNotification
								.toString(),
						mObserver_ErrorLoadExternalExperimentNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.RenameExperimentFromArchiveNotification
								.toString(),
						mObserver_RenameExperimentFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.FirstCursorDidRemovedNotification
								.toString(),
						mObserver_FirstCursorDidRemovedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.FirstCursorDidSelectedNotification
								.toString(),
						mObserver_FirstCursorDidSelectedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.SecondCursorDidRemovedNotification
								.toString(),
						mObserver_SecondCursorDidRemovedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.SecondCursorDidSelectedNotification
								.toString(),
						mObserver_SecondCursorDidSelectedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.ExperimentPredictionDidStartNotification
								.toString(),
						mObserver_ExperimentPredictionDidStartNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.ExperimentPredictionDidRuntNotification
								.toString(),
						mObserver_ExperimentPredictionDidRunNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						Notifications.ExperimentPredictionDidCanceledtNotification
								.toString(),
						mObserver_ExperimentPredictionDidCanceledtNotification);

		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter
				.addObserver(Notifications.BluetoothBroadcastReceiverNotification.toString(),
						mObserver_BluetoothBroadcastReceiverNotification);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 comes from the connection label's click handler. The cast requires tab 0
		// of the master fragment to be a SettingsItemFragment.
		switch (requestCode) {
		case 1:
			((SettingsItemFragment) this.mMasterFragment.getTabFragment(0))
					.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onDestroy() {

		// The keep-screen-on flag is cleared first. The three logger listener groups are then
		// unregistered with the same arrays used in onCreate, followed by every notification
		// observer.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LoggerEventHandler.sharedInstance().unregisterCommunicationListener(
				this, communicationEvents);

		LoggerEventHandler.sharedInstance()
				.unregisterUserInteractionListener(this, userInteractionEvents);

		LoggerEventHandler.sharedInstance().unregisterConnectionListener(this,
				connectionEvents);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.SharedPreferencesDidChangedNotification
								.toString(),
						mObserver_SharedPreferencesDidChangedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.FinishMIBSaveExperimentAsyncTask
								.toString(),
						mObserver_FinishMIBSaveExperimentAsyncTask);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.ErrorLoadExperimentFromArchiveNotification
								.toString(),
						mObserver_ErrorLoadExperimentFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.FinishLoadExperimentFromArchiveNotification
								.toString(),
						mObserver_FinishLoadExperimentFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.FinishLoadFolderFromArchiveNotification
								.toString(),
						mObserver_FinishLoadFolderFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.FinishLoadExternalExperimentNotification
								.toString(),
						mObserver_FinishLoadExternalExperimentNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.ErrorLoadExternalExperimentNotification
								.toString(),
						mObserver_ErrorLoadExternalExperimentNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.RenameExperimentFromArchiveNotification
								.toString(),
						mObserver_RenameExperimentFromArchiveNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.FirstCursorDidRemovedNotification
								.toString(),
						mObserver_FirstCursorDidRemovedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.FirstCursorDidSelectedNotification
								.toString(),
						mObserver_FirstCursorDidSelectedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.SecondCursorDidRemovedNotification
								.toString(),
						mObserver_SecondCursorDidRemovedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.SecondCursorDidSelectedNotification
								.toString(),
						mObserver_SecondCursorDidSelectedNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.ExperimentPredictionDidStartNotification
								.toString(),
						mObserver_ExperimentPredictionDidStartNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.ExperimentPredictionDidRuntNotification
								.toString(),
						mObserver_ExperimentPredictionDidRunNotification);

		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						Notifications.ExperimentPredictionDidCanceledtNotification
								.toString(),
						mObserver_ExperimentPredictionDidCanceledtNotification);

		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(
				Notifications.BluetoothBroadcastReceiverNotification.toString(), 
				mObserver_BluetoothBroadcastReceiverNotification);

		// SystemUtils.quit runs before the base onDestroy and SystemUtils.GC after it.
		SystemUtils.quit();
		super.onDestroy();

		SystemUtils.GC();

	}

	@Override
	public void finish() {
		// From API level 21, finishAndRemoveTask also removes the task from the recent-apps list;
		// older versions fall back to a plain finish.
		if (Build.VERSION.SDK_INT >= 21)
			finishAndRemoveTask();
		else
			super.finish();
	}

	@Override
	public void onBackPressed() {

		// The flag is set only when the user chooses Close during a run, so a save finished later
		// closes the activity only then.

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog offers Cancel, which does nothing, and Close. Close while running shows a
		// progress dialog, sets the flag and ends the experiment, and the save-finished observer
		// then closes the activity. Close while idle finishes at once.
		builder.setTitle(
				getResources().getString(R.string.dialog_closeMilab_title))
				.setNegativeButton(
						getResources()
								.getString(R.string.dialog_cancel_btn), null)
				.setNeutralButton(
						getResources()
								.getString(
										R.string.dialog_closeMilab_btn_close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (DataManager.sharedInstance()
										.getActiveExperiment().getIsRunning()) {
									
									saveExperimentDataProgressDialog = new ProgressDialog(
											MiLABXNavigationActivity.this);

									saveExperimentDataProgressDialog
											.setMessage(getString(R.string.quitting_and_savind_experiment_progress_dialog));
									saveExperimentDataProgressDialog
											.setCanceledOnTouchOutside(false);
									saveExperimentDataProgressDialog.show();

									// The flag is set before the experiment is ended, so it is
									// already true whenever the save-finished notification
									// arrives.
									onBackPressed = true;
									DataManager.sharedInstance().handleExperimentEnd();
									
								} else {
									finish();
								}

							}
						});
		builder.show();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// Enter is consumed here and never reaches any view, so it cannot submit or insert text
		// through this dispatch path.
		case KeyEvent.KEYCODE_ENTER: {
			return true;
		}
		case KeyEvent.KEYCODE_BACK: {

			// On key down, Back discards any name being typed: focus leaves the edit field and
			// both toolbar texts are reset to the active experiment's nickname. The event is then
			// passed to the base class.
			if (action == KeyEvent.ACTION_DOWN) {

				Toolbar toolBar = getDetailsToolbar();

				toolBar.findViewById(R.id.main_toolbar_edit).clearFocus();

				((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
						.setText(DataManager.sharedInstance()
								.getActiveExperiment().getExperimentNickName());
				((TextView) toolBar.findViewById(R.id.main_toolbar_title))
						.setText(DataManager.sharedInstance()
								.getActiveExperiment().getExperimentNickName());

			}
			return super.dispatchKeyEvent(event);
		}
		default:
			return super.dispatchKeyEvent(event);
		}

	}

	@Override
	public Fragment firstFragment() {
		return mMasterFragment;
	}

	@Override
	public Fragment secondFragment() {
		return mWorkspaceFragment;
	}

	@Override
	public Fragment thirdFragment() {
		return mFunctionsFragment;
	}

	/**
	 * The first fragment shows no back button; the master-detail layout is used on tablets.
	 */
	@Override
	public Boolean showBackButtonInFirstFragment() {
		return false;
	}

	@Override
	public Boolean showMasterDetailLayoutInTablets() {
		return true;
	}

	@Override
	public void popMaster() {
		super.popMaster();

		// After the base pop, a stack size of 1 means the root workspace. The toolbar shows the
		// edit field and the right button, and the workspace view buttons return. Deeper levels
		// hide the view buttons and show the title with the left button.
		Toolbar toolBar = getDetailsToolbar();

		if (getDetailsFragmentsStack().size() == 1) {
			toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_title_layout)
					.setVisibility(View.GONE);

			findViewById(R.id.chart_button).setVisibility(View.VISIBLE);
			findViewById(R.id.table_button).setVisibility(View.VISIBLE);
			findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
			findViewById(R.id.notes_button).setVisibility(View.VISIBLE);
			findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
			findViewById(R.id.map_button).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_button).setVisibility(View.GONE);

			mWorkspaceFragment.showHideFunctionButton();

		} else {

			findViewById(R.id.chart_button).setVisibility(View.GONE);
			findViewById(R.id.table_button).setVisibility(View.GONE);
			findViewById(R.id.meters_button).setVisibility(View.GONE);
			findViewById(R.id.notes_button).setVisibility(View.GONE);
			findViewById(R.id.meters_button).setVisibility(View.GONE);
			findViewById(R.id.map_button).setVisibility(View.GONE);
			findViewById(R.id.camera_button).setVisibility(View.GONE);
			findViewById(R.id.functions_button).setVisibility(View.GONE);

			toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(
					View.VISIBLE);

		}
	}

	@Override
	public void popDetails(boolean hideOthers) {
		super.popDetails(hideOthers);

		Toolbar toolBar = getDetailsToolbar();

		// At the root, a pop with hideOthers false also clears the settings selection and re-reads
		// the nickname into both toolbar texts.
		if (getDetailsFragmentsStack().size() == 1) {

			if (!hideOthers) {
				((SettingsItemFragment) mMasterFragment.getTabFragment(0))
						.resetSelection();

				((TextView) toolBar.findViewById(R.id.main_toolbar_title))
						.setText(DataManager.sharedInstance()
								.getActiveExperiment().getExperimentNickName());
				((EditText) toolBar.findViewById(R.id.main_toolbar_edit))
						.setText(DataManager.sharedInstance()
								.getActiveExperiment().getExperimentNickName());
			}
			toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
					View.VISIBLE);

			// The right button is hidden during a run and shown when the folder has data. When the
			// experiment is idle and the folder is empty, its current visibility is left
			// unchanged.
			if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
				toolBar.findViewById(R.id.main_toolbar_right_button)
						.setVisibility(View.GONE);

			} else if (DataManager.sharedInstance().getActiveExperiment()
					.getActiveFolder().isEmpty() == false) {
				toolBar.findViewById(R.id.main_toolbar_right_button)
						.setVisibility(View.VISIBLE);
			}

			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(
					View.GONE);

			findViewById(R.id.chart_button).setVisibility(View.VISIBLE);
			findViewById(R.id.table_button).setVisibility(View.VISIBLE);
			findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
			findViewById(R.id.notes_button).setVisibility(View.VISIBLE);
			findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
			findViewById(R.id.map_button).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_button).setVisibility(View.GONE);

			mWorkspaceFragment.showHideFunctionButton();

		} else {

			findViewById(R.id.chart_button).setVisibility(View.GONE);
			findViewById(R.id.table_button).setVisibility(View.GONE);
			findViewById(R.id.meters_button).setVisibility(View.GONE);
			findViewById(R.id.notes_button).setVisibility(View.GONE);
			findViewById(R.id.meters_button).setVisibility(View.GONE);
			findViewById(R.id.map_button).setVisibility(View.GONE);
			findViewById(R.id.camera_button).setVisibility(View.GONE);
			findViewById(R.id.functions_button).setVisibility(View.GONE);

			toolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(
					View.GONE);
			toolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(
					View.VISIBLE);
			toolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(
					View.VISIBLE);

			// With prediction on and exactly two levels, an AutoSamplingFragment at index 1 is
			// marked visible to the user again after the pop.
			if (ExperimentSharedPreferences.sharedInstance()
					.getIsPredictionOn()
					&& getDetailsFragmentsStack().size() == 2)
				if (getDetailsFragmentsStack().get(1) instanceof AutoSamplingFragment) {
					((Fragment) getDetailsFragmentsStack().get(1))
							.setUserVisibleHint(true);
				}

		}

		if (LoggerEventHandler.sharedInstance().canRunExperiment()
				&& (!LoggerEventHandler.sharedInstance().isSnapshotRun() || 
				getDetailsFragmentsStack().size()<=
				(!ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()?1:2)))
		{
			playButton.setEnabled(true);
		}
		else
		{
			playButton.setEnabled(false);
		}

		// The keyboard is always hidden after a pop, in case the name editor had focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((EditText) toolBar
				.findViewById(R.id.main_toolbar_edit)).getWindowToken(), 0);

	}

	@Override
	public void pushFragment(Fragment detailsFragment, NavigationActivity.animationType animation,
			boolean animated, boolean keepSelection, boolean hideOthers) {

		// The stack is checked before the push. With prediction on and an AutoSamplingFragment at
		// index 1 of a two-level stack, hideOthers is forced to false.
		if (ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()
				&& getDetailsFragmentsStack().size() == 2)
			if (getDetailsFragmentsStack().get(1) instanceof AutoSamplingFragment) {
				hideOthers = false;
			}

		super.pushFragment(detailsFragment, animation, animated,
				keepSelection, hideOthers);

		Toolbar toolBar = getDetailsToolbar();

		// Toolbar and button visibility change only for animated pushes; a non-animated push
		// leaves them as they were.
		if (animated) {
			// An open functions panel on the right is closed and the fx button reset to its
			// unselected icon before the new level is shown.
			if (findViewById(R.id.frameRightContainer).getVisibility() == View.VISIBLE
			|| findViewById(R.id.rightToolbar).getVisibility() == View.VISIBLE) {

				findViewById(R.id.frameRightContainer).setVisibility(View.GONE);
				findViewById(R.id.rightToolbar).setVisibility(View.GONE);
				findViewById(R.id.functions_button).setSelected(false);
				((ImageButton) findViewById(R.id.functions_button))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.theme_light_gray_fx));
			}
			if (getDetailsFragmentsStack().size() == 1) {
				toolBar.findViewById(R.id.main_toolbar_edit_layout)
						.setVisibility(View.VISIBLE);
				toolBar.findViewById(R.id.main_toolbar_right_button)
						.setVisibility(View.VISIBLE);
				toolBar.findViewById(R.id.main_toolbar_left_button)
						.setVisibility(View.GONE);
				toolBar.findViewById(R.id.main_toolbar_title_layout)
						.setVisibility(View.GONE);

				findViewById(R.id.chart_button).setVisibility(View.VISIBLE);
				findViewById(R.id.table_button).setVisibility(View.VISIBLE);
				findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
				findViewById(R.id.notes_button).setVisibility(View.VISIBLE);
				findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
				findViewById(R.id.map_button).setVisibility(View.VISIBLE);
				findViewById(R.id.camera_button).setVisibility(View.GONE);

				mWorkspaceFragment.showHideFunctionButton();

			} else {

				findViewById(R.id.chart_button).setVisibility(View.GONE);
				findViewById(R.id.table_button).setVisibility(View.GONE);
				findViewById(R.id.meters_button).setVisibility(View.GONE);
				findViewById(R.id.notes_button).setVisibility(View.GONE);
				findViewById(R.id.meters_button).setVisibility(View.GONE);
				findViewById(R.id.map_button).setVisibility(View.GONE);
				findViewById(R.id.camera_button).setVisibility(View.GONE);
				findViewById(R.id.functions_button).setVisibility(View.GONE);

				toolBar.findViewById(R.id.main_toolbar_edit_layout)
						.setVisibility(View.GONE);
				toolBar.findViewById(R.id.main_toolbar_right_button)
						.setVisibility(View.GONE);
				toolBar.findViewById(R.id.main_toolbar_left_button)
						.setVisibility(View.VISIBLE);
				toolBar.findViewById(R.id.main_toolbar_title_layout)
						.setVisibility(View.VISIBLE);

			}
		}

		// The play button is re-checked because the push may have changed the stack depth used by
		// the snapshot rule.
		if (LoggerEventHandler.sharedInstance().canRunExperiment()
				&& (!LoggerEventHandler.sharedInstance().isSnapshotRun() || 
				getDetailsFragmentsStack().size()<=
				(!ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()?1:2)))
		{
			playButton.setEnabled(true);
		}
		else
		{
			playButton.setEnabled(false);
		}


	}

	@Override
	public void onSensorDidSelected(ConnectedSensorParameters sensorConfig,
			int autoScan, int port, int index, boolean isSensorSelected) {

		// During a real run, sensor selection changes are ignored; while idle or during a snapshot
		// run, the play button is refreshed.
		if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()
				&& LoggerEventHandler.sharedInstance().isSnapshotRun()==false)
			return;

		updatePlayButtonState();
	}

	@Override
	public synchronized void onRunStarted() {
		// Only snapshot runs update the button here. For a real run, the button was already
		// changed by the click handler, so only a log line is written.
		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			updatePlayButtonState();			
			return;
		}

		Log.d("_OPT_", "[ " + TAG + " ]" + "onRunStarted()");

	}

	@Override
	public void onStopAck() {
		AppUtils.Log(true, TAG,
				"--- [ onStopAck ]", Log.DEBUG);

		// A stop acknowledgement is ignored for snapshot runs or when no experiment is running.
		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			
			return;
		}

		if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()==false)
			return;
		
		if (LoggerEventHandler.sharedInstance().canRunExperiment()
				&& (!LoggerEventHandler.sharedInstance().isSnapshotRun() || 
				getDetailsFragmentsStack().size()<=
				(!ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()?1:2)))
		{
			playButton.setEnabled(true);
		}
		else
		{
			playButton.setEnabled(false);
		}		

		// Only at the root level is the logger asked to reset its snapshot state.
		if (getDetailsFragmentsStack().size() == 1)
			LoggerEventHandler.sharedInstance().setNeedResetSnapshotFlag(true);

		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			return;
		}
		

		// The run animation is stopped before updatePlayButtonState replaces it with the static
		// icon for the sampling type.
		if (playButton.getDrawable() instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable) playButton
					.getDrawable();
			frameAnimation.stop();
			frameAnimation.setVisible(false, false);
			frameAnimation.setCallback(null);

		}

		updatePlayButtonState();
	}

	@Override
	public void onRunEnded() {
				
		// The enabled state and the snapshot-reset request are updated for every run end, snapshot
		// or not. Only a real run then goes on to stop the animation and end the experiment.
		if (LoggerEventHandler.sharedInstance().canRunExperiment()
				&& (!LoggerEventHandler.sharedInstance().isSnapshotRun() || 
				getDetailsFragmentsStack().size()<=
				(!ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()?1:2)))
		{
			playButton.setEnabled(true);
		}
		else
		{
			playButton.setEnabled(false);
		}
		
		if (getDetailsFragmentsStack().size() == 1)
			LoggerEventHandler.sharedInstance().setNeedResetSnapshotFlag(true);

		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			return;
		}
		
		if (playButton.getDrawable() instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable) playButton
					.getDrawable();
			frameAnimation.stop();
			frameAnimation.setVisible(false, false);
			frameAnimation.setCallback(null);
		}
		
		updatePlayButtonState();
		
		// The experiment is ended after the button has been updated.
		DataManager.sharedInstance().handleExperimentEnd();		

	}

	@Override
	public void onStatusArrived(CDeviceStatus pDeviceStatus) {

		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			return;
		}

		AppUtils.Log(true, TAG,
				"--- [ onStatusArrived ]", Log.DEBUG);

		// The battery icon maps low to battery1, medium to battery2 and high to battery3. Any
		// other level clears and hides the icon.
		ImageView connectionStatus = (ImageView) findViewById(R.id.batteryStatus);
		if (connectionStatus != null) {

			connectionStatus.setVisibility(View.VISIBLE);

			EnumBatteryLevel batteryLevel = LabmatesHandler.getInstance()
					.getEinsteinLabmateLoggerBatteryLevel();

			if (batteryLevel == EnumBatteryLevel.eBatteryLevelLow) {
				connectionStatus.setImageDrawable(getResources().getDrawable(
						R.drawable.theme_light_gray_battery1));
			} else if (batteryLevel == EnumBatteryLevel.eBatteryLevelHigh) {
				connectionStatus.setImageDrawable(getResources().getDrawable(
						R.drawable.theme_light_gray_battery3));
			} else if (batteryLevel == EnumBatteryLevel.eBatteryLevelMedium) {
				connectionStatus.setImageDrawable(getResources().getDrawable(
						R.drawable.theme_light_gray_battery2));
			} else {
				connectionStatus.setImageDrawable(null);
				connectionStatus.setVisibility(View.GONE);
			}
		}

		if (
				LoggerEventHandler.sharedInstance().canRunExperiment()
				&& (!LoggerEventHandler.sharedInstance().isSnapshotRun() || 
						getDetailsFragmentsStack().size()<=
						(!ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()?1:2)))
		{
			playButton.setEnabled(true);
		}
		else
		{
			playButton.setEnabled(false);
		}
	}

	@Override
	public void onComFailed(EnumCommFailedReason pReason) {

		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			return;
		}

	}

	@Override
	public void onGoodByeSent() {

		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			return;
		}

		AppUtils.Log(true, TAG,
				"--- [ onGoodByeSent ]", Log.DEBUG);

		// A local variable shadows the field here. After the goodbye, the label always reverts to
		// the connect-a-device prompt.
		TextView connectionName = (TextView) findViewById(R.id.connectionName);
		if (connectionName != null) {
			connectionName.setText(getResources().getString(
					R.string.connect_a_device));
		}

	}

	@Override
	public void onShuttingDown() {

		if (LoggerEventHandler.sharedInstance().isSnapshotRun()==true)
		{
			return;
		}

		AppUtils.Log(true, TAG,
				"--- [ onShuttingDown ]", Log.DEBUG);
	}

	/**
	 * Shows a simple dialog with the blood pressure title and the given message, with no buttons;
	 * it is used for both valid and invalid readings.
	 */
	private void createBloodPressureResultsDialog(String msg) {

		AlertDialog.Builder bloodPressureDialog = new AlertDialog.Builder(this);

		bloodPressureDialog
				.setTitle(getResources().getString(
						R.string.id_0x45_BloodPressure));

		bloodPressureDialog.setMessage(msg);

		AlertDialog alertDialog = bloodPressureDialog.create();
		alertDialog.show();
	}

	/**
	 * Sets the static idle icon for the current sampling type, replacing any animation drawable,
	 * then applies the enable rule. Callers that were animating stop the animation before calling
	 * this.
	 */
	void updatePlayButtonState()
	{
		// sampling types: 0 automatic, 1 manual, 2 triggered, otherwise timing triggered
		if (ExperimentSharedPreferences.sharedInstance()
				.getSamplingType() == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
			if (ExperimentSharedPreferences.sharedInstance()
					.getIsPredictionOn()) {
				playButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.play_predictionsampling_button));
			} else {
				playButton.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.play_autosampling_button));
			}
		} else if (ExperimentSharedPreferences.sharedInstance()
				.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
			playButton.setImageDrawable(getResources()
					.getDrawable(
							R.drawable.play_manualsampling_button));

		} else if (ExperimentSharedPreferences.sharedInstance()
				.getSamplingType() == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {

			playButton.setImageDrawable(getResources()
					.getDrawable(
							R.drawable.play_triggeredsampling_button));

		} else {
			playButton.setImageDrawable(getResources()
					.getDrawable(
							R.drawable.play_eventbasedsampling_button));

		}
		
		if (LoggerEventHandler.sharedInstance().canRunExperiment()
				&& (!LoggerEventHandler.sharedInstance().isSnapshotRun() || 
				getDetailsFragmentsStack().size()<=
				(!ExperimentSharedPreferences.sharedInstance().getIsPredictionOn()?1:2)))
		{
			playButton.setEnabled(true);
		}
		else
		{
			playButton.setEnabled(false);
		}
		
	}
	
	@Override
	public void ConnectionEvents_ConnectionInitOk(
			CDeviceStatus pDeviceStatus) {	
		
		AppUtils.Log(true, TAG,
				"ConnectionEvents_ConnectionInitOk", Log.DEBUG);	

		// This uses the connectionName field assigned in onCreate rather than looking the view up
		// again.
		String deviceName = LoggerEventHandler.sharedInstance().activeConnectionName();
		
		if(deviceName != null && !deviceName.isEmpty())
		{
			connectionName.setText(deviceName);				
		}
		else
		{
			connectionName.setText(getResources().getString(
					R.string.connect_a_device));					
		}		
	}
	
	@Override
	public void ConnectionEvents_ConnectionInitFailed(
			EnumCommFailedReason pEnumCommFailedReason) 
	{
		AppUtils.Log(true, TAG,
				"ConnectionEvents_ConnectionInitFailed", Log.DEBUG);			
	}
	
	@Override
	public void onBluetoothDeviceConnectionFinished(String pBluetoothDeviceName, boolean pBuccessfull) {
		
		AppUtils.Log(true, TAG,
				"BT conn Finished" + pBluetoothDeviceName + " " + pBuccessfull, Log.DEBUG);
		
		// Only a missing connection name resets the label here; the device name itself is written
		// by ConnectionEvents_ConnectionInitOk.
		if(LoggerEventHandler.sharedInstance().activeConnectionName() == null || LoggerEventHandler.sharedInstance().activeConnectionName().isEmpty())
		{
			TextView connectionName = (TextView) findViewById(R.id.connectionName);
			
			if (connectionName != null) {
				connectionName.setText(getResources().getString(
						R.string.connect_a_device));				
			}
		}
	}	
	
	@Override
	public void onSensorDataReady(EnumSensors pSensor, int pOnPortIndex,
			boolean pIsDataValid) {
		
		// The result is fetched for every sensor, but only the two blood pressure sensors use it.
		SensorValues receivedDataMsg = LabmatesHandler.getInstance().getResultFromSensor(pOnPortIndex, pSensor);
		switch (pSensor) 
		{		
			case EN_BLOOD_PRESSURE:
			case DT_BLOOD_PRESSURE_250_MMHG:
			{	
				String msg;
				
				if(pIsDataValid == false)
				{
					msg = getApplicationContext().getResources().
							getString(R.string.improper_blood_pressure_measurment);				
				}
				else
				{
					ResultsFromBloodPressure resultsFromBloodPressure = (ResultsFromBloodPressure)receivedDataMsg;
					
					// Four lines, each a localized label, an integer value and a unit in brackets.
					// The values are cast to int, so a systolic reading of 120.7 shows as 120;
					// pulse uses the bpm unit and the other three use mmHg.
					msg = String.format("%s  %d[%s]\n%s  %d[%s]\n%s  %d[%s]\n%s  %d[%s]", 
						getApplicationContext().getResources().
							getString(R.string.Systolic_Pressure), (int)resultsFromBloodPressure.getSystolic(), 
								getApplicationContext().getResources().
									getString(R.string.unit_mmHg),
						getApplicationContext().getResources().
							getString(R.string.Diastolic_Pressure), (int)resultsFromBloodPressure.getDiastolic(), 
								getApplicationContext().getResources().
									getString(R.string.unit_mmHg),
						getApplicationContext().getResources().
							getString(R.string.Mean_Arterial_Pressure), (int)resultsFromBloodPressure.getMAP(),
								getApplicationContext().getResources().
									getString(R.string.unit_mmHg),
						getApplicationContext().getResources().
							getString(R.string.Pulse) + ":", (int)resultsFromBloodPressure.getBPM(),
								getApplicationContext().getResources().
									getString(R.string.unit_bpm));
				}			
				
				createBloodPressureResultsDialog(msg);
			
				// When the blood pressure sensor is the only selected sensor, the run is stopped
				// once its result is shown.
				if(LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() == 1)
				{
					LoggerEventHandler.sharedInstance().sendStopCmd();
				}
				break;
			}
			
			default:
				break;
		}
	}	
	
	/**
	 * No disconnected alert is shown while the connecting phase is active.
	 */
	protected void showCommunicationErrorAlert()
	{
		if (mIsConnectingPhaseActive == false)
			NotificationHandler.sharedInstance().showApplicationNotification(
					this, 
					getString(R.string.disconnected), 
					Notification.libui_ALERT, 0, true, null);
	}

	protected void showIfNeedNoDeviceAlert() {
		// On this device type, a disconnected alert appears whenever no sensors are connected,
		// regardless of the connecting phase. On other devices, an empty paired list outside the
		// connecting phase gives the device-not-found alert; otherwise the communication alert is
		// used, which checks the phase itself. Alerts are posted with runOnUiThread, so this
		// method can be called from any thread.
		if (LoggerEventHandler.sharedInstance().isEinsteinTablet() == true) {
			// for einstein only

			final ArrayList<ConnectedSensorParameters> lobjSensorParamList = LoggerEventHandler
					.sharedInstance().getConnectedSensorsList();

			if (lobjSensorParamList == null || lobjSensorParamList.size() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NotificationHandler.sharedInstance().showApplicationNotification(
								MiLABXNavigationActivity.this, 
								getString(R.string.disconnected), 
								Notification.libui_ALERT, 0, true, null);

					}
				});
			}
		} else {
			ArrayList<String> pairedDevices = LoggerEventHandler
					.sharedInstance().pairedDeviceList();

			if (mIsConnectingPhaseActive == false
					&& (pairedDevices == null || pairedDevices
							.size() == 0)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NotificationHandler.sharedInstance().showApplicationNotification(
								MiLABXNavigationActivity.this, 
								getString(R.string.device_not_found_message1), 
								Notification.libui_ALERT, 0, true, null);

					}
				});
			} else {
				showCommunicationErrorAlert();
			}
		}
	}

	/**
	 * Connection events registered in onCreate and unregistered in onDestroy with this same array.
	 */
	private ConnectionEvent[] connectionEvents = {
			ConnectionEvent.CONNECTION_INIT_EVENT,
			ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT,			
			ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT
	};

	/**
	 * User-interaction events registered and unregistered with this array; sensor selection
	 * reaches onSensorDidSelected.
	 */
	LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = { LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED };

	/**
	 * Refuses to load while an experiment is running, or when History already holds an experiment
	 * with that name. Otherwise it passes the stored stream to DataManager, whose finish or error
	 * notifications drive the observers above. A null stream does nothing. Callers clear the
	 * stored name and stream only after this returns.
	 */
	private void loadExternalExperiment() {
		if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() == true) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NotificationHandler.sharedInstance()
							.showApplicationNotification(
									MiLABXNavigationActivity.this,
									getString(R.string.error_load_attachment_when_experiment_running),
									Notification.libui_ALERT, 0, true, null);
				}
			});

		} else {
			String newExperimentName = MiLABXApplication.sharedInstance()
					.getExtrenalExperimentName();

			if (History.getInstance().containsExperiment(newExperimentName)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NotificationHandler
								.sharedInstance()
								.showApplicationNotification(
										MiLABXNavigationActivity.this,
										getString(R.string.error_load_and_existing_attachment),
										Notification.libui_ALERT, 0, true,
										null);
					}
				});
			}

			else {

				InputStream inputStream = MiLABXApplication.sharedInstance()
						.getInputStream();

				if (inputStream != null) {
					AppUtils.Log(true, TAG, "Start activity for "
							+ newExperimentName + " experiment",
							Log.DEBUG);
					DataManager.sharedInstance().loadExternalExperiment(inputStream);
				}
			}
		}
	}
}
