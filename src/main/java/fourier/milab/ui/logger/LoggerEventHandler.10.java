package fourier.milab.ui.logger;

import android.app.ActivityManager;
import android.content.Context;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.LabMateLoggerProtocol;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.weather.model.WeatherStationModel;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoggerEventHandler
{
	
	private boolean mIsSnapshotRun = false;
	boolean isCalibrationRun = false;
	/**
	 * Samples gathered during a calibration run. The queue is cleared, and isCalibrationRun reset,
	 * when a stop acknowledgement arrives.
	 */
	ConcurrentLinkedQueue<Float> continuousCalibrationSamples = new ConcurrentLinkedQueue<Float>();
	/**
	 * When set, the next stop acknowledgement of a non-snapshot, non-download run clears
	 * mIsSnapshotRun and then this flag.
	 */
	private boolean mNeedResetSnapshotFlag = false;
	/**
	 * Static and shared across instances. It is cleared when an offline run ends, before the
	 * sensor selection is rebuilt from it.
	 */
	public static ConcurrentHashMap<String, ConnectedSensorParameters> mSelectedSensorsListCache = new ConcurrentHashMap<String, ConnectedSensorParameters>();
	private Context mContext;
	
	
	
		
	public interface onFirmwareUpdateStarted_Listener extends Listener
	{
		public void onFirmwareUpdateStarted(int totalLength);
	}
	
	public interface onFirmwareUpdateProgress_Listener extends Listener
	{
		public void onFirmwareUpdateProgress(int currentProgress);
	}
	
	public interface onFirmwareUpdateFinished_Listener extends Listener
	{
		public void onFirmwareUpdateFinished(boolean success);
	}
	
	public interface onFirmwareUpdateError_Listener extends Listener
	{
		/**
		 * The boolean reports the update stage in which the error happened, as passed on by the
		 * logger protocol.
		 */
		public void onFirmwareUpdateError(boolean updateStage);
	}
	
	public interface onBootUpdateStarted_Listener extends Listener
	{
		public void onBootUpdateStarted(int totalLength);
	}
	
	public interface onBootUpdateProgress_Listener extends Listener
	{
		public void onBootUpdateProgress(int currentProgress);
	}
	
	public interface onBootUpdateFinished_Listener extends Listener
	{
		public void onBootUpdateFinished(boolean success);
	}
		
	public interface onOfflineRunStarted_Listener extends Listener
	{
		public void onOfflineRunStarted();
	}
	
	public interface onOfflineRunEnded_Listener extends Listener
	{
		public void onOfflineRunEnded();
	}
	
	public interface onEnterDfuModeAcked_Listener extends Listener
	{
		public void onEnterDfuModeAcked();
	}
	
	public interface onComFailed_Listener extends Listener
	{
		public void onComFailed(EnumCommFailedReason failReason);
	}

	public interface onGoodByeSent_Listener extends Listener
	{
		public void onGoodByeSent();
	}
		
	public interface onJumpFromBootToAppAck_Listener extends Listener
	{
		public void onJumpFromBootToAppAck();
	}
	
	public interface onTimingPacketArrived_Listener extends Listener
	{
		public void onTimingPacketArrived(CTimingInfo timingInfo);
	}
	
	public interface onStopAck_Listener extends Listener
	{
		public void onStopAck();
	}
	
	
	

	// Relays logger protocol callbacks to the listeners registered for each event.
	class CommunicationBroker implements LabMateLoggerProtocol
	{
		/**
		 * Starts at COMM_OK, so the first real failure reason always passes the duplicate filter
		 * in onComFailed.
		 */
		private EnumCommFailedReason mLastErrorCode = EnumCommFailedReason.COMM_OK;
		@Override
		public void OnFirmwareUpdateStarted(int totalLength)
		{
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwStartedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_STARTED_EVENT);
			if (fwStartedList == null)
				return;
			for (Listener listener: fwStartedList)
			{
				if (LoggerEventHandler.onFirmwareUpdateStarted_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateStarted_Listener)listener).onFirmwareUpdateStarted(totalLength);
			}
		}
		
		@Override
		public void OnFirmwareUpdateProgress(int currentProgress) {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwProgressList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT);
			if (fwProgressList == null)
				return;
			for (Listener listener: fwProgressList)
			{
				if (LoggerEventHandler.onFirmwareUpdateProgress_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateProgress_Listener)listener).onFirmwareUpdateProgress(currentProgress);
			}
		}
		
		@Override
		public void OnFirmwareUpdateFinished(boolean success) {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwFinishedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT);
			if (fwFinishedList == null)
				return;
			for (Listener listener: fwFinishedList)
			{
				if (LoggerEventHandler.onFirmwareUpdateFinished_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateFinished_Listener)listener).onFirmwareUpdateFinished(success);
			}

		}
		
		@Override
		public void OnFirmwareUpdateError(boolean updateStage) {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> fwErrorList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_FIRMWARE_UPDATE_ERROR_EVENT);
			if (fwErrorList == null)
				return;
			for (Listener listener: fwErrorList)
			{
				if (LoggerEventHandler.onFirmwareUpdateError_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onFirmwareUpdateError_Listener)listener).onFirmwareUpdateError(updateStage);
			}

		}
		
		@Override
		public void OnBootUpdateStarted(int totalLength) {

			ConcurrentLinkedQueue<LoggerEventHandler.Listener> bootUpdateStartedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_STARTED_EVENT);
			if (bootUpdateStartedList == null)
				return;
			for (Listener listener: bootUpdateStartedList)
			{
				if (LoggerEventHandler.onBootUpdateStarted_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onBootUpdateStarted_Listener)listener).onBootUpdateStarted(totalLength);
			}
		}
		
		@Override
		public void OnBootUpdateProgress(int currentProgress) {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> bootProgressList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_PROGRESS_EVENT);
			if (bootProgressList == null)
				return;
			for (Listener listener: bootProgressList)
			{
				if (LoggerEventHandler.onBootUpdateProgress_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onBootUpdateProgress_Listener)listener).onBootUpdateProgress(currentProgress);
			}
		}
		
		@Override
		public void OnBootUpdateFinished(boolean success) {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> bootFinishedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BOOT_UPDATE_FINISHED_EVENT);
			if (bootFinishedList == null)
				return;
			for (Listener listener: bootFinishedList)
			{
				if (LoggerEventHandler.onBootUpdateFinished_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onBootUpdateFinished_Listener)listener).onBootUpdateFinished(success);
			}
		}
		
		@Override
		public void onEnterDfuModeAcked() {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> enterDfuModeAckedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_ENTER_DFU_MODE_ACKED_EVENT);
			if (enterDfuModeAckedList == null)
				return;
			for (Listener listener: enterDfuModeAckedList)
			{
				if (LoggerEventHandler.onEnterDfuModeAcked_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onEnterDfuModeAcked_Listener)listener).onEnterDfuModeAcked();
			}
			
		}
		
		@Override
		public void onJumpFromBootToAppAck() {

			ConcurrentLinkedQueue<LoggerEventHandler.Listener> enterDfuModeAckedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_JUMP_FROM_BOOT_TO_APP_ACK_EVENT);
			if (enterDfuModeAckedList == null)
				return;
			for (Listener listener: enterDfuModeAckedList)
			{
				if (LoggerEventHandler.onJumpFromBootToAppAck_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onJumpFromBootToAppAck_Listener)listener).onJumpFromBootToAppAck();
			}

		}
		
		@Override
		public void onOfflineRunSent() {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> offlineRunStartedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_OFFLINE_RUN_STARTED_EVENT);
			if (offlineRunStartedList == null)
				return;
			for (Listener listener: offlineRunStartedList)
			{
				if (LoggerEventHandler.onOfflineRunStarted_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onOfflineRunStarted_Listener)listener).onOfflineRunStarted();
			}
		}
				
		@Override
		public void onOfflineRunEnded() {
			
			// The selection cache is cleared and the sensor selection rebuilt before listeners
			// hear that the offline run ended. The download starts only after all of them have
			// been called.
			mSelectedSensorsListCache.clear();
			updateSensorSelectionFromSelectionCache();
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> offlineRunEndedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_OFFLINE_RUN_ENDED_EVENT);
			// With no listeners registered, this returns early, so neither the notifications nor
			// the download below happen.
			if (offlineRunEndedList == null)
				return;
			for (LoggerEventHandler.Listener listener : offlineRunEndedList)
			{
				if (LoggerEventHandler.onOfflineRunEnded_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onOfflineRunEnded_Listener)listener).onOfflineRunEnded();
			}
	
			DownloadLoggerHandler.sharedInstance().startDownload();
		}
		
		@Override
		public void onComFailed(EnumCommFailedReason failReason) {
			
			if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning() || WeatherStationModel.sharedInstance().isRunning())
				return;
			// Repeats of the same failure reason are dropped, so each distinct reason is handled
			// once until a different reason arrives. The last reason is stored before the timeout
			// check, so a timeout still resets this filter.
			if (mLastErrorCode == failReason)
				return;

			mLastErrorCode = failReason;
			
			// Data timeouts only update the stored reason and notify no one.
			if (failReason == EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT)
				return;
			
			// Data left over from an experiment already running on the logger is answered with a
			// stop command. The command is sent only over USB and only while no weather station
			// run is active. Listeners are not told.
			if (failReason == EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT)
			{
				if (getConnectionType() == EnumConnectionType.eConnectedWithUsb && !isWeatherStationRunning() && !WeatherStationModel.sharedInstance().isRunning())
					sendStopCmd();
				return;
			}
			
			ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List< ActivityManager.RunningAppProcessInfo > processInfo = am.getRunningAppProcesses();
			
			// This branch runs only when the first entry of the running-process list is this app's
			// own package. Every path inside it returns, so the SDK-instance check below applies
			// only when another process is listed first.
			if (processInfo.get(0).processName.compareTo(LoggerEventHandler.this.mContext.getPackageName()) == 0)
			{
				// A lost connection triggers a reconnect rather than a listener notification, and
				// the reconnect is skipped while the weather station model is running.
				if (failReason == EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS)
				{
					//TODO think how to handle this issue
					if (!WeatherStationModel.sharedInstance().isRunning())
						reconnect();
					return;
				}
				
				// A failure to open the USB device goes straight to listeners, whatever the run
				// mode.
				if (failReason == EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE)
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}
					return;
				}
				
				// Snapshot and download runs, running experiments and the idle case all notify the
				// same listeners in the same way.
				if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_snapshot || LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download)
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}

				}
				else if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning())
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}
				}
				else
				{
					ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
					if (comFailedList == null)
						return;
					for (Listener listener: comFailedList)
					{
						if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
							((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
					}
				}
				return;
			}
			
			// Outside the branch above, listeners are notified only while an SDK instance exists.
			if (LoggerEventHandler.this.getSDKInstance() == null)
				return;
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> comFailedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_COM_FAILED_EVENT);
			if (comFailedList == null)
				return;
			for (Listener listener: comFailedList)
			{
				if (LoggerEventHandler.onComFailed_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onComFailed_Listener)listener).onComFailed(failReason);
			}
		}
		
		@Override
		public void onGoodByeSent() {
			
			ConcurrentLinkedQueue<LoggerEventHandler.Listener> goodByeSentList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_GOODBEY_SENT_EVENT);
			if (goodByeSentList == null)
				return;
			for (Listener listener: goodByeSentList)
			{
				((LoggerEventHandler.onGoodByeSent_Listener)listener).onGoodByeSent();
			}
			
		}
		
		@Override
		public void onTimingPacketArrived(CTimingInfo timingInfo)
		{
			// Timing data goes to the experiment data handler first, then to listeners, so
			// listeners see data that has already been recorded.
			MiLABXDataHandler.AppData.handleExperimentTimingData(timingInfo);
			ConcurrentLinkedQueue<Listener> timingPacketArrivedList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT);
			if (timingPacketArrivedList == null)
				return;
			for (Listener listener: timingPacketArrivedList)
			{
				if (LoggerEventHandler.onTimingPacketArrived_Listener.class.isAssignableFrom(listener.getClass()))
					((LoggerEventHandler.onTimingPacketArrived_Listener)listener).onTimingPacketArrived(timingInfo);
			}
		}
				
		@Override
		public void onStopAck()
		{
			ConcurrentLinkedQueue<Listener> stopAckList = getCommunicationListenersForEvent(LoggerEvent.LOGGER_STOP_ACK_EVENT);
			// The last-experiment status is written before the null-list check. It is recorded
			// even when no stop-ack listener is registered, but only for runs other than snapshot
			// or download and only while the weather station is inactive.
			if (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() != EnumRunMode.en_snapshot &&
					LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download && !WeatherStationModel.sharedInstance().getActive())
			{
				MiLABXSharedPreferences.setLastExperimentStatus(MiLABXApplication.sharedInstance().getApplicationContext(), 3);
			}
			// Everything below, including clearing calibration state and marking the experiment
			// stopped, is skipped when no stop-ack listener list exists.
			if (stopAckList == null)
				return;
			// A stopped calibration run discards its collected samples, so the next calibration
			// starts from an empty queue.
			if (isCalibrationRun)
			{
				continuousCalibrationSamples.clear();
				isCalibrationRun = false;
			}
			for (Listener stopAckListener : stopAckList)
			{
				if (LoggerEventHandler.onStopAck_Listener.class.isAssignableFrom(stopAckListener.getClass()))
					((LoggerEventHandler.onStopAck_Listener)stopAckListener).onStopAck();
			}
			
			// Only non-snapshot, non-download runs mark the active experiment as stopped. The
			// snapshot flag is cleared here only when a reset was requested earlier.
			if (LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_snapshot &&
				LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_download)
			{
				if (mNeedResetSnapshotFlag)
				{
					mIsSnapshotRun = false;
					mNeedResetSnapshotFlag = false;
				}
				MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(false);
			}
		}		
	}
	
	/**
	 * Marker type for every event listener. Registration is by event, and dispatch checks the
	 * concrete interface before calling.
	 */
	public interface Listener 
	{
		
    }

}
