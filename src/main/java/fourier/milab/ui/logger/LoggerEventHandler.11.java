package fourier.milab.ui.logger;
import android.hardware.usb.UsbDeviceConnection;
import android.os.AsyncTask;
import com.talvatra.lab_mate.DeviceBattery;
import com.talvatra.lab_mate.EnumSensorResult;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabMateLoggerProtocol;
import com.talvatra.lab_mate.TestLoggerIIResult;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * LoggerEventHandler
 * – Contain event handling logic for dealing with Logger's events.
 */
public final class LoggerEventHandler {

    public interface Listener {}

    // Listeners binding to Logger notification
    public interface onBatteryStatusArrived_Listener extends Listener   {  void onBatteryStatusArrived (DeviceBattery deviceBattery);     }
    public interface onCalibrationProgressUpdate_Listener extends Listener   { void onCalibrationProgressUpdate(float completionRatio); }
    public interface onSensorDataReady_Listener extends Listener   { void onSensorDataReady(EnumSensors sensor, int sampleCount, EnumSensorResult sensorResult);  }
    public interface onMateButtonPressed_Listener extends Listener   { void onMateButtonPressed ();         }
    public interface onMateButtonReleased_Listener extends Listener   {  void onMateButtonReleased ();        }
    public interface onDfuModeConnected_Listener extends Listener {  void onDfuModeConnected (UsbDeviceConnection connection); }
    public interface onSetFactoryCalibration_Listener extends Listener    { void onSetCalibrationAck();  }
    public interface onTestLoggerIIEnded_Listener extends Listener    {  void onTestLoggerIIEnded(TestLoggerIIResult testLoggerResult); }
    public interface onTimingRunAcked_Listener extends Listener   { void onTimingRunAcked(); }
    public interface onDebugNotificationSignal_Listener extends Listener   { void debugNotificationSignal  (Object data); }

    /**
     * Receives Logger callbacks via LabMateLoggerProtocol and fans each one out to the listeners
     * registered for the matching LoggerEvent, in queue order, on the calling thread.
     */
    class CommunicationBroker implements LabMateLoggerProtocol {

        @Override
        public void onBatteryStatusArrived(DeviceBattery deviceBattery) {
            // The lookup may return null when no queue exists for the event; this method then
            // notifies no one.
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_BATTERY_STATUS_ARRIVED_EVENT);
            if(list == null)
                return;

            for (Listener listener : list)   {
                // The cast assumes every listener queued for this event implements
                // onBatteryStatusArrived_Listener; any other type throws ClassCastException and
                // skips the listeners after it.
                onBatteryStatusArrived_Listener item = (onBatteryStatusArrived_Listener) listener;
                item.onBatteryStatusArrived(deviceBattery);
            }
        }

        @Override
        public void onCalibrationProgressUpdate(float outputValue) {
            // No null check here: if no queue exists for this event, the for-each throws
            // NullPointerException.
            for(Listener listener : getCommunicationListenersForEvent(LoggerEvent.LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT)) {
                onCalibrationProgressUpdate_Listener item = (onCalibrationProgressUpdate_Listener) listener;
                item.onCalibrationProgressUpdate(outputValue);
            }
        }

        /**
         * The second argument reaches listeners in their sampleCount parameter; both names refer
         * to the same value.
         */
        @Override
        public void onSensorDataReady(EnumSensors sensor, int samplesPerSecond, EnumSensorResult sensorResult) {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SENSOR_DATA_READY_EVENT);
            if(list == null)
                return;

            for (Listener listener : list) {
                // Listeners of another type in this queue are skipped instead of failing the cast.
                if (onSensorDataReady_Listener.class.isAssignableFrom(listener.getClass())) {
                    onSensorDataReady_Listener item = (onSensorDataReady_Listener) listener;
                    item.onSensorDataReady(sensor, samplesPerSecond, sensorResult);
                }
            }
        }

        @Override
        public void onMateButtonPressed() {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_MATE_BUTTON_PRESSED_EVENT);
            if(list == null)
                return;

            for(Listener listener : list)  {
                onMateButtonPressed_Listener currentItem = (onMateButtonPressed_Listener) listener;
                currentItem.onMateButtonPressed();
            }

        }

        @Override
        public void onMateButtonReleased() {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_MATE_BUTTON_RELEASED_EVENT);
            if(list == null)
                return;

            // Each entry is cast without a type check, so a wrong listener type stops delivery
            // with ClassCastException.
            for (Listener currentItem : list)   {
                ((onMateButtonReleased_Listener) currentItem).onMateButtonReleased();
            }
        }

        @Override
        public void onDfuModeConnected(UsbDeviceConnection connection) {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_DFU_MODE_CONNECTED_EVENT);
            if(list == null)
                return;

            for (Listener listener : list) {
                // Only onDfuModeConnected_Listener implementations receive the USB connection;
                // other entries are ignored.
                if (onDfuModeConnected_Listener.class.isAssignableFrom(listener.getClass())) {
                    onDfuModeConnected_Listener item = (onDfuModeConnected_Listener) listener;
                    item.onDfuModeConnected(connection);
                }
            }
        }

        @Override
        public void onTimingRunAcked() {
            // The active experiment is marked running and its timing parameters are reset before
            // listeners are told, so listeners see the new state. This runs even when no listener
            // is registered.
            MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(true);
            MiLABXDataHandler.AppData.getActiveExperiment().getRunningFolder().initTimingParams();

            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT);
            if(list == null)
                return;

            for(Listener listener : list) {
                // The listener queue for this event is LOGGER_TIMING_RUN_ARRIVED_EVENT; listeners
                // of other types are skipped.
                if (onTimingRunAcked_Listener.class.isAssignableFrom(listener.getClass())) {
                    onTimingRunAcked_Listener item = (onTimingRunAcked_Listener) listener;
                    item.onTimingRunAcked();
                }
            }

        }

        @Override
        public void onSetCalibrationAck() {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_SET_CALIBRATION_ACK_EVENT);
            if(list == null)
                return;

            for (Listener listener : list) {
                // Acknowledgement is routed to onSetFactoryCalibration_Listener, whose method is
                // onSetCalibrationAck.
                if (onSetFactoryCalibration_Listener.class.isAssignableFrom(listener.getClass())) {
                    onSetFactoryCalibration_Listener item = (onSetFactoryCalibration_Listener) listener;
                    item.onSetCalibrationAck();
                }
            }

        }

        @Override
        public void debugNotificationSignal(Object data) {
            // No null check here: if no queue exists for the debug event, the for-each throws
            // NullPointerException; each entry is cast without a type check.
            for(Listener item: getCommunicationListenersForEvent(LoggerEvent.LOGGER_DEBUG_NOTIFICATION_SIGNAL_EVENT)) {
                ((onDebugNotificationSignal_Listener)item).debugNotificationSignal(data);
            }
        }

        @Override
        public void onTestLoggerIIEnded(TestLoggerIIResult testLoggerResult) {
            ConcurrentLinkedQueue<Listener> list = getCommunicationListenersForEvent(LoggerEvent.LOGGER_TEST_LOGGER_IIENDED_EVENT);
            if(list == null)
                return;

            // Each entry is cast without a type check, so a listener of another type throws
            // ClassCastException.
            for (Listener item: list)
                ((onTestLoggerIIEnded_Listener)item).onTestLoggerIIEnded(testLoggerResult);
        }

        /**
         * Saves the active experiment on a background thread so database work stays off the
         * caller's thread; the last argument to saveExperiment is false.
         */
        private class AutosaveTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                // The experiment is read when the task runs, not when it is created, so it may
                // differ from the one active at scheduling time.
                MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
                MiLABXDataHandler.Database.saveExperiment(
                        MiLABXApplication.sharedInstance().getApplicationContext(),
                        experiment,
                        false);
                return null;
            }
        }
    }

}
