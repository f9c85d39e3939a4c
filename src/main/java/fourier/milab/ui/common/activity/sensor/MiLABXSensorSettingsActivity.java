/*
 * Shows and edits the settings of one connected sensor channel: a header row with the live
 * reading, plus optional Zero, Range, Calibration and Burn rows. onCreate reads the sensor,
 * channel, colour and measurement/view indexes from the intent extras and looks up the matching
 * ConnectedSensorParameters. A self-reposting Handler runnable then sends snapshot commands, and
 * the logger listener callbacks update shared fields and views through runOnUiThread. The nested
 * DataProvider builds the row list from the activity's fields, and ListAdapter inflates each row.
 * Flags such as waitForRangeArrived, waitForCalibrationAck, isCalibrationViewOpened and the two
 * measuring locks coordinate the range-change and calibration flows across those callbacks.
 */
package fourier.milab.ui.common.activity.sensor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CalibrationData;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCalibrationType;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MeasurementViewParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.libui.colorpicker.ColorPickerDialog;
import fourier.libui.colorpicker.ColorPickerDialogListener;
import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.MultiLevelListDataProvider;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.ColorUtils;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Implements the logger event listeners registered in onCreate through communicationEvents, the
 * continuous-calibration listener with its offset callback, and the colour picker listener used by
 * the header row's icon.
 */
public class MiLABXSensorSettingsActivity extends MiLABXBaseActivity implements LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onComFailed_Listener, LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onSetSensorRangeArrived_Listener, LoggerEventHandler.onDataPacketArrived_Listener,
        LoggerEventHandler.onSetFactoryCalibration_Listener,
        LoggerEventHandler.onCalibrationProgressUpdate_Listener, LoggerEventHandler.onContinuousCalibrationEndedListener,
        ColorPickerDialogListener {

    static final int DIALOG_ID = 0;
    static final String TAG = MiLABXSensorSettingsActivity.class.getCanonicalName();

    TextView textView_Title;
    ImageButton imageButton_Apply;
    ImageButton imageButton_Close;
    ImageButton imageButton_Back;


    /**
     * Set in onCreate from the (sensorId, channelId, subChannelId) lookup. onStatusArrived
     * replaces it whenever the same lookup returns non-null, and onDestroy sets it to null.
     * DataProvider and ListAdapter read it through the activity, so rows always reflect the most
     * recently stored instance.
     */
    ConnectedSensorParameters connectedSensorParameters;

    DataProvider dataProvider_Settings;
    MultiLevelListView listView_Settings;
    ListAdapter listView_Adapter;

    TextView button_Calibration;
    TextView textView_ReadingValue;
    TextView textView_MeasuringValue1;
    TextView textView_MeasuringValue2;

    /**
     * Header colour passed to every ItemObject the DataProvider builds. It comes from the intent
     * extras and is replaced in onColorSelected before the rows are rebuilt.
     */
    int viewColor;

    /**
     * Identity of the displayed channel, used for every getConnectedSensor lookup. sensorId
     * changes only when a range change is confirmed in onSetSensorRangeArrived.
     */
    int sensorId;
    int channelId;
    int subChannelId;

    /**
     * Target sensor id of a pending range change or burn. onCreate sets it equal to sensorId, so
     * the two differ only while a change is in flight. The Range spinner compares against it to
     * skip a repeated selection.
     */
    int newSensorId;
    /**
     * True from the moment a set-range or set-id command is sent until onSetSensorRangeArrived.
     * While it is set, both snapshot runnables return without reposting themselves and
     * onStatusArrived ignores status updates, because lookups by the old sensorId would be stale.
     */
    boolean waitForRangeArrived;
    /**
     * When a lock is true, the matching measured value and its text view are frozen and incoming
     * packets no longer overwrite them. The Calibration row enables its button from these flags:
     * both locks for two-point types, the first lock for the others.
     */
    boolean lock_MeasuringValue1 = false;
    boolean lock_MeasuringValue2 = false;
    /**
     * Set by startColorimeterCalibration. onStopAck reads it to tell the stop that precedes a
     * colorimeter calibration from the stop that ends one.
     */
    boolean isColorimeterCalibrationStarted = false;

    /**
     * Calibration type for the current measurement and view. It decides which child layout the
     * adapter inflates under the Calibration group, and it is recomputed after a range change.
     */
    EnumCalibrationType calibrationType;

    /**
     * The same array is passed to register in onCreate and unregister in onDestroy, so any event
     * added here is covered by both calls.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SET_CALIBRATION_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_CALIBRATION_PROGRESS_UPDATE_EVENT

    };

    /**
     * User-entered real values for the calibration points. Float.MAX_VALUE means no value: the
     * lock handlers store it when parsing fails and treat it as invalid input, and a reset
     * restores it.
     */
    float readingValue1 = Float.MAX_VALUE;
    float readingValue2 = Float.MAX_VALUE;

    /**
     * Sensor readings captured for the calibration points. onDataPacketArrived keeps them equal to
     * the live value while their lock is off, so locking a point freezes the reading taken at that
     * moment.
     */
    float measuredValue1 = Float.MAX_VALUE;
    float measuredValue2 = Float.MAX_VALUE;

    /**
     * Set when Calibrate is pressed and cleared by startColorimeterCalibration. onStopAck uses it
     * to decide whether a stop acknowledgement should start the colorimeter calibration.
     */
    boolean calibrationClicked = false;

    /**
     * Measurement index and view index (from EXTRA_SENSOR_VIEW_INDEX). Together they select the
     * calibration type, calibration data, colour and range list of the shown view.
     */
    int measuremnt = 0;
    int unit = 0;

    /**
     * Latest live reading, taken from the first float of the first array in each data packet. The
     * Zero checkbox sends it as the zero point, and it is zeroed while colorimeter packets are
     * ignored.
     */
    float value = 0;

    /**
     * Tracks whether the Calibration group is expanded. The arrow handler flips it after expanding
     * or collapsing. Packets update the measured fields only while it is true, and the colorimeter
     * snapshot switches sub-channel on it.
     */
    boolean isCalibrationViewOpened = false;
    /**
     * Set by Apply, Close or Back. When those buttons only stop snapshots, onStopAck checks this
     * flag and finishes the activity once the device acknowledges the stop.
     */
    boolean returnPressed = false;

    /**
     * Holds the Burn confirmation dialog returned by builder.show().
     */
    static Dialog dialog;

    @Override
    public synchronized void onRunStarted() {
        if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()){
            return;
        }


    }

    /**
     * Lets data packets update the readings again once the run has ended.
     */
    @Override
    public void onRunEnded() {
        shouldIgnorePackets = false;

    }

    /**
     * Wraps the base context with the selected language, so every resource and string this
     * activity loads uses that language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }

    /**
     * Any communication failure closes the screen with RESULT_CANCELED. finish runs on the UI
     * thread because the callback may arrive on another thread.
     */
    @Override
    public void onComFailed(EnumCommFailedReason reason) {
        runOnUiThread(() -> {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        });
    }

    /**
     * Completes actions that had to wait for the device to stop: leaving the screen, starting a
     * colorimeter calibration, or ending one. Snapshots are restarted when a snapshot run is
     * active, and the list is refreshed.
     */
    @Override
    public void onStopAck() {
        shouldIgnorePackets = false;
        // The flag is copied before posting, so the lambda acts on the state at the time of the
        // acknowledgement even if it changes before the UI thread runs the lambda.
        boolean localIsColorimeterCalibrationStarted = isColorimeterCalibrationStarted;
        runOnUiThread(()->{

            // An exit requested from Apply, Close or Back takes priority over every other action,
            // so nothing is restarted on the way out.
            if(returnPressed) {
                exitActivity();
                return;
            }
            // The calibration was already started, so this stop ends it. Clearing the wait flag
            // lets the row leave its progress display on the next refresh.
            if (calibrationClicked && localIsColorimeterCalibrationStarted) {
                waitForCalibrationAck = false;
            }
            // The stop sent by Calibrate has been acknowledged, so the continuous colorimeter
            // calibration is sent now. startColorimeterCalibration sets the started flag, so the
            // next acknowledgement takes the branch above.
            if (calibrationClicked && !localIsColorimeterCalibrationStarted && getIsColorimeter()) {
                startColorimeterCalibration();
            }

            if(LoggerEventHandler.sharedInstance().isSnapshotRun()){
                if(!returnPressed) {
                    scheduleSnapshot();
                }
            }
            notifyDataSetChanged();
        });
    }

    @Override
    public void onSetSensorRangeArrived() {
        runOnUiThread(()->{
            // The range change is reported with the old user sensor id and channel, before the
            // sensor info and id are switched to newSensorId below. Swapping this order would
            // report the new id as the one being left.
            LoggerEventHandler.sharedInstance().handleRangeChanged(
                    connectedSensorParameters.getUserSensorId(),
                    connectedSensorParameters.getChannelNumber(),
                    measuremnt,unit);
            connectedSensorParameters.setSensorInfo(LabmatesHandler.getSensorInfo(EnumSensors.toEnum(newSensorId)));
            connectedSensorParameters.setUserSensorId(EnumSensors.toEnum(newSensorId));
            sensorId = newSensorId;
            // The new range may use a different calibration type, so the child layout choice is
            // recomputed before the rows are rebuilt.
            calibrationType = connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(measuremnt, unit);
            // Cleared before the snapshot restart below, otherwise both snapshot runnables would
            // return at once without reposting themselves.
            waitForRangeArrived = false;
            LoggerEventHandler.sharedInstance().updateSensorSelectionFromSelectionCache();
            LoggerEventHandler.sharedInstance().getSDKInstance().sendStatus();
            // The row set depends on the sensor info (zero support, ranges, calibration type,
            // burnable id), so the data items are rebuilt rather than only refreshed.
            listView_Adapter.setDataItems(dataProvider_Settings.dataSource());
            notifyDataSetChanged();
            // Snapshots resume and the progress dialog hides 3000 ms after the confirmation. The
            // dialog opened by the range spinner is also hidden after 2000 ms on its own.
            new android.os.Handler().postDelayed(()->{
                scheduleSnapshot();
                DialogUtils.hideModalProgressDialog();
            },3000);

        });

    }

    /**
     * Refreshes connectedSensorParameters from the device status and redraws the list, unless a
     * range change is pending.
     */
    @Override
    public void onStatusArrived(CDeviceStatus status) {
        runOnUiThread(() -> {
            if(waitForRangeArrived) {

            }else {
                ConnectedSensorParameters parameters = LoggerEventHandler.sharedInstance().getConnectedSensor(sensorId, channelId, subChannelId);
                if (parameters != null) {
                    connectedSensorParameters = parameters;

                    // A calibration ack arrives first in onSetCalibrationAck. The first status
                    // after it ends the wait and redraws. While still waiting with no ack, the
                    // list is not redrawn, so the in-progress views stay.
                    if(calibrationAckRecieved && waitForCalibrationAck){
                        waitForCalibrationAck = false;
                        notifyDataSetChanged();
                        calibrationAckRecieved = false;
                    }else if(!waitForCalibrationAck) {
                       notifyDataSetChanged();
                    }
                } else {
                    notifyDataSetChanged();
                }
            }
                });
    }

    /**
     * Set by the Calibration arrow for a colorimeter when the snapshot loop is restarted. Cleared
     * by onStopAck and onRunEnded.
     */
    boolean shouldIgnorePackets = false;
    /**
     * Updates the header reading on every packet, and the measured calibration fields only while
     * the Calibration group is open. For example, a first value of 3.456 is shown as "3.46". Each
     * unlocked measured field copies the live value, so the stored measured point is the reading
     * at the moment its lock is set.
     */
    @Override
    public void onDataPacketArrived(ArrayList<float[]> data, int timeStampus) {
        // While the colorimeter is switching between its normal and calibration snapshot, packets
        // are dropped and the readings are zeroed. This keeps a value from the other sub-channel
        // from showing or being used as the measured point. The views are cleared through
        // runOnUiThread.
        if (shouldIgnorePackets) {
            value = 0;
            measuredValue1= 0;
            data.get(0)[0] = 0;
            runOnUiThread(() -> {
                if (textView_ReadingValue != null) textView_ReadingValue.setText("");
                if (textView_MeasuringValue1 != null) textView_MeasuringValue1.setText(R.string.colorimeter_calibration_message_transmittance);
            });
            return;
        }
        runOnUiThread(()->{

        // Packets can arrive before onCreate has built the list, or after it finished without
        // finding the sensor. In both cases there is nothing to update.
        if ((listView_Settings == null) || (listView_Adapter == null)) {
            return;
        }
        if (textView_ReadingValue == null) return;
        value = data.get(0)[0];
        textView_ReadingValue.setText(String.format("%.2f", value));
        textView_ReadingValue.setContentDescription("Sensor's reading value: " + String.format("%.2f", value));
        textView_ReadingValue.setFocusable(true);
        if (connectedSensorParameters == null) {
            return;
        }
        // Measured fields belong to the child row, which exists only while the Calibration group
        // is open.
        if (!isCalibrationViewOpened) return;

        // Two-point types feed both measured fields. With point 1 locked and point 2 unlocked,
        // only point 2 keeps following the live value.
        if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(measuremnt, unit) == EnumCalibrationType.e_log_two_point || connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(measuremnt, unit) == EnumCalibrationType.e_two_point) {
            if (!lock_MeasuringValue1) {
                textView_MeasuringValue1.setText(String.format("%.2f", value));
                textView_MeasuringValue1.setContentDescription("Measured reading 1: " + String.format("%.2f", value));
                textView_MeasuringValue1.setFocusable(true);
                measuredValue1 = value;
            }
            if (!lock_MeasuringValue2) {
                textView_MeasuringValue2.setText(String.format("%.2f", value));
                textView_MeasuringValue2.setContentDescription("Measured reading 2: " + String.format("%.2f", value));
                textView_MeasuringValue2.setFocusable(true);
                measuredValue2 = value;
            }
        } else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(measuremnt, unit) == EnumCalibrationType.e_one_point) {
            if (!lock_MeasuringValue1) {
                textView_MeasuringValue1.setText(String.format("%.2f", value));
                textView_MeasuringValue1.setContentDescription("Measured reading 1: " + String.format("%.2f", value));
                textView_MeasuringValue1.setFocusable(true);
                measuredValue1 = value;
            }
        } else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(measuremnt, unit) == EnumCalibrationType.e_colorimeter) {
            if (textView_MeasuringValue1 != null) {
                textView_MeasuringValue1.setText(getString(R.string.colorimeter_calibration_message_transmittance) + Math.round(value) + "%");
                textView_MeasuringValue1.setContentDescription("Measured reading : " + Math.round(value));
                textView_MeasuringValue1.setFocusable(true);
                measuredValue1 = value;
            }
        }
    } );}

    /**
     * The colour is stored per measurement and view in the sensor parameters. A new provider and
     * adapter are then built, because every ItemObject copies viewColor when it is created.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        ConnectedSensorParameters parameters = connectedSensorParameters;
        if (parameters == null) return;
        parameters.setColor(color, measuremnt, unit);
        viewColor = color;
        setDataProvider(new DataProvider(this));
        setListAdapter(new ListAdapter(this));

    }

    /**
     * Row model for the settings list. Each row carries the sensor, channel, measurement and view
     * it was built for and a copy of the colour. The adapter picks the layout by nesting level
     * first, then by name: "Zero", "Range", "Calibration", "Burn", empty, or anything else for the
     * header.
     */
    static class ItemObject extends BaseItemObject {
        final String name;
        final int measurement;
        final int view;
        final int sensorId;
        final int channelId;
        final int subchannelId;
        boolean isSelected = false;
        final int color;

        public ItemObject(BaseItemObject parentItem, String name, int sensorId, int measurment, int view, int channelId, int subchannelId, int color) {
            super(parentItem);
            this.name = name;
            this.measurement = measurment;
            this.view = view;
            this.sensorId = sensorId;
            this.channelId = channelId;
            this.subchannelId = subchannelId;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public int getMeasurement() {
            return measurement;
        }

        public int getView() {
            return view;
        }

        public int getSensorId() {
            return sensorId;
        }

        public int getChannelId() {
            return channelId;
        }

        public int getSubchannelId() {
            return subchannelId;
        }

        public boolean getSelected() {
            return isSelected;
        }

        public int getColor() {
            return color;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    /**
     * Builds the rows from the activity's current fields each time dataSource is called. Only the
     * Calibration group gets a child, so it is the only expandable row.
     */
    static class DataProvider implements MultiLevelListDataProvider {
        List<BaseItemObject> dataSource_Sensors = new ArrayList<>();

        private final WeakReference<MiLABXSensorSettingsActivity> activity;

        public DataProvider(MiLABXSensorSettingsActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public List<BaseItemObject> getSubItems(BaseItemObject object) {
            return object.children();
        }

        @Override
        public boolean isExpandable(BaseItemObject itemInfo) {
            return (itemInfo.getChildrenCount() != 0);
        }

        @Override
        public List<BaseItemObject> dataSource() {
            // The same list instance is cleared and refilled, so the adapter always receives a
            // fresh row set that matches the current sensor info.
            dataSource_Sensors.clear();
            ConnectedSensorParameters parameters = activity.get().connectedSensorParameters;

            if (parameters != null) {

                // The header row's name is the localized full sensor name. Any name other than the
                // row keywords or an empty string makes the adapter draw the sensor info layout.
                ItemObject parentObject = new ItemObject(null, AppUtils.localizedFullSensorName(activity.get(),
                        activity.get().connectedSensorParameters.getSensorInfoClone(false), activity.get().measuremnt, activity.get().unit), activity.get().connectedSensorParameters.getUserSensorId().getVal(), activity.get().measuremnt, activity.get().unit, activity.get().connectedSensorParameters.getChannelNumber(), activity.get().connectedSensorParameters.getSubChannelNumber(), activity.get().viewColor);
                dataSource_Sensors.add(parentObject);

                // The Zero row is added only when the sensor info allows setting a zero.
                if (parameters.getSensorInfoClone(false).getCanSetZero()) {
                    ItemObject itemObject = new ItemObject(null,
                            "Zero",
                            activity.get().connectedSensorParameters.getUserSensorId().getVal(),
                            activity.get().measuremnt,
                            activity.get().unit,
                            activity.get().connectedSensorParameters.getChannelNumber(),
                            activity.get().connectedSensorParameters.getSubChannelNumber(), activity.get().viewColor);
                    dataSource_Sensors.add(itemObject);
                }

                // The Range row appears only when the sensor info lists at least one range id.
                // Both a null list and an empty list skip it.
                if (parameters.getSensorInfoClone(false).getRangeIds() != null) {
                    if (parameters.getSensorInfoClone(false).getRangeIds().size() != 0) {
                        ItemObject itemObject = new ItemObject(null,
                                "Range",
                                activity.get().connectedSensorParameters.getUserSensorId().getVal(),
                                activity.get().measuremnt,
                                activity.get().unit,
                                activity.get().connectedSensorParameters.getChannelNumber(),
                                activity.get().connectedSensorParameters.getSubChannelNumber(), activity.get().viewColor);
                        dataSource_Sensors.add(itemObject);
                    }
                }

                // e_none hides calibration entirely. Every other type gets a group row with
                // exactly one child.
                EnumCalibrationType type = parameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit);
                if (type != EnumCalibrationType.e_none) {
                    ItemObject itemObject = new ItemObject(null,
                            "Calibration",
                            activity.get().connectedSensorParameters.getUserSensorId().getVal(),
                            activity.get().measuremnt,
                            activity.get().unit,
                            activity.get().connectedSensorParameters.getChannelNumber(),
                            activity.get().connectedSensorParameters.getSubChannelNumber(), activity.get().viewColor);
                    dataSource_Sensors.add(itemObject);

                    // The child name is only a tag. For e_co2 and e_avg it stays empty, yet the
                    // adapter still draws the calibration layout because it checks level 1 before
                    // the name.
                    String name = "";
                    if (type == EnumCalibrationType.e_drop_counter) {
                        name = "e_drop_counter";
                    } else if (type == EnumCalibrationType.e_rotary_motion) {
                        name = "e_rotary_motion";
                    }else if (type == EnumCalibrationType.e_smart_pulley) {
                        name = "e_smart_pulley";
                    } else if (type == EnumCalibrationType.e_one_point) {
                        name = "e_one_point";
                    } else if(type == EnumCalibrationType.e_log_two_point || type == EnumCalibrationType.e_two_point) {
                        name = "e_two_point";
                    } else if (type == EnumCalibrationType.e_colorimeter){
                        name = "e_colorimeter";
                    }

                    ItemObject childObject = new ItemObject(
                            itemObject,
                            name,
                            activity.get().connectedSensorParameters.getUserSensorId().getVal(),
                            activity.get().measuremnt,
                            activity.get().unit,
                            activity.get().connectedSensorParameters.getChannelNumber(),
                            activity.get().connectedSensorParameters.getSubChannelNumber(), activity.get().viewColor);

                    itemObject.addChild(childObject);
                }
                // The Burn row is offered only for the five ids isBurnable accepts.
                if (activity.get().isBurnable()) {
                    ItemObject itemObject = new ItemObject(null,
                            "Burn",
                            activity.get().connectedSensorParameters.getUserSensorId().getVal(),
                            activity.get().measuremnt,
                            activity.get().unit,
                            activity.get().connectedSensorParameters.getChannelNumber(),
                            activity.get().connectedSensorParameters.getSubChannelNumber(), activity.get().viewColor);
                    dataSource_Sensors.add(itemObject);
                }
            }
            return dataSource_Sensors;
        }

    }

    /**
     * Created when the activity is constructed, so the snapshot runnables run on that thread's
     * looper, the main thread.
     */
    Handler handler = new Handler();
    /**
     * Sends one snapshot command, then reposts itself every 2000 ms. The loop ends when
     * stopScheduleSnapshot removes it, when waitForRangeArrived makes it return early, or when an
     * exception skips the repost. Each scheduleSnapshot call adds another chain.
     */
    private final Runnable sendSnapshot = new Runnable() {
        public void run() {
            try {
                if(waitForRangeArrived){
                    return;
                }

                LoggerEventHandler.sharedInstance().sendSnapshotCmd(
                        connectedSensorParameters,
                        connectedSensorParameters.getSensorInfoClone(false),
                        measuremnt,
                        unit);
                handler.postDelayed(this, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Colorimeter variant of the snapshot loop. It reposts every 120000 ms and otherwise stops
     * under the same conditions as sendSnapshot.
     */
    private final Runnable sendSnapshotColorimeter = new Runnable() {
        public void run() {
            try {
                if(waitForRangeArrived) {
                    return;
                }

                // While calibrating, the snapshot is taken from the green colorimeter sub-channel
                ConnectedSensorParameters parameters;
                // Sub-channel 1 of the channel is looked up by the green colorimeter id. If that
                // lookup gives null, the exception is caught and the runnable is not reposted.
                if (isCalibrationViewOpened) {
                    parameters = LoggerEventHandler.sharedInstance().getConnectedSensor(EnumSensors.EN_COLORIMETER_GREEN.getVal(), channelId, 1);
                } else {
                    parameters = connectedSensorParameters;
                }
                LoggerEventHandler.sharedInstance().sendSnapshotCmd(
                        parameters,
                        parameters.getSensorInfoClone(false),
                        measuremnt,
                        unit);
                handler.postDelayed(this, 120000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On each inset change, the decor view gets a black background and side and bottom padding
        // for system bars and cutouts, and the content root gets top padding for the same insets.
        View root = getWindow().getDecorView();
        View content = findViewById(R.id.content_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets safeArea = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            int bottomPadding = safeArea.bottom;
            int leftPadding = safeArea.left;
            int rightPadding = safeArea.right;

            v.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            v.setPadding(leftPadding, 0, rightPadding, bottomPadding);
            content.setPadding(0, safeArea.top, 0, 0);
            return insets;
        });

        setContentView(R.layout.activity_milabx_common_multilevel_list_activity);
        textView_Title = findViewById(R.id.textView_Title);
        textView_Title.setText(R.string.common_settings);


        // Apply, Close and Back share this logic. For a colorimeter or a calibration run, the
        // button only stops snapshots; for a colorimeter the stop command leads to onStopAck,
        // which finishes the activity because returnPressed is set.
        imageButton_Apply = findViewById(R.id.imageButton_Apply);
        imageButton_Apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                returnPressed = true;
                if(getIsColorimeter() || LoggerEventHandler.sharedInstance().isCalibrationRun()){
                    stopScheduleSnapshot();
                    return;
                }
                exitActivity();
            }
        });
        imageButton_Close = findViewById(R.id.imageButton_Close);
        imageButton_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnPressed = true;
                if(getIsColorimeter() || LoggerEventHandler.sharedInstance().isCalibrationRun()){
                    stopScheduleSnapshot();
                    return;
                }
                exitActivity();
            }
        });
        imageButton_Back = findViewById(R.id.imageButton_Back);
        imageButton_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnPressed = true;
                if(getIsColorimeter() || LoggerEventHandler.sharedInstance().isCalibrationRun()){
                    stopScheduleSnapshot();
                    return;
                }
                exitActivity();
            }
        });

        // Touches outside the window do not close the screen, so exits always go through the
        // buttons or a callback.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // Missing extras read as 0.
                sensorId = bundle.getInt("EXTRA_SENSOR_ID");

                // No change is pending at start, so the Range spinner treats only a different id
                // as a new selection.
                newSensorId = sensorId;
                channelId = bundle.getInt("EXTRA_SENSOR_CHANNEL_INDEX");
                subChannelId = bundle.getInt("EXTRA_SENSOR_SUBCHANNEL_INDEX");
                viewColor = bundle.getInt("EXTRA_SENSOR_VIEW_COLOR");
                measuremnt = bundle.getInt("EXTRA_SENSOR_MEASUREMENT_INDEX");
                unit = bundle.getInt("EXTRA_SENSOR_VIEW_INDEX");
                value = 0;

                if (viewColor == 16777215) {
                    viewColor = Color.DKGRAY;
                }

                // Without matching parameters the screen finishes at once and no listeners except
                // the continuous-calibration one are registered.
                ConnectedSensorParameters parameters = LoggerEventHandler.sharedInstance().getConnectedSensor(sensorId, channelId, subChannelId);
                connectedSensorParameters = parameters;
                if (parameters != null) {
                    calibrationType = connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(measuremnt, unit);
                    // The list view is bound only on this path, and setListAdapter dereferences
                    // it, so the provider and adapter must be created after this line.
                    listView_Settings = (MultiLevelListView) findViewById(R.id.listView_Common);

                    setDataProvider(new DataProvider(this));
                    setListAdapter(new ListAdapter(this));
                    CalibrationData calibrationData = connectedSensorParameters.getCalibrationData(measuremnt, unit);
                    // With no stored calibration, points start unlocked so packets fill them.
                    // Rotary motion and smart pulley are calibrated from readingValue1 alone (the
                    // other arguments are -1), so point 1 starts locked and their Calibrate button
                    // is enabled at once.
                    if (calibrationData == null) {
                        lock_MeasuringValue1 = false;
                        lock_MeasuringValue2 = false;
                        if (calibrationType == EnumCalibrationType.e_rotary_motion || calibrationType == EnumCalibrationType.e_smart_pulley) {
                            lock_MeasuringValue1 = true;
                        }
                    } else {
                        // With stored calibration, both points are locked and the stored real and
                        // measured values are restored. Because the points are locked, the views
                        // show the saved calibration instead of live readings.
                        lock_MeasuringValue1 = true;
                        lock_MeasuringValue2 = true;

                        // For the drop counter, rotary motion and smart pulley, the user value is
                        // stored as calibration point A rather than as real value 1.
                        if (calibrationType == EnumCalibrationType.e_drop_counter || calibrationType == EnumCalibrationType.e_rotary_motion || calibrationType == EnumCalibrationType.e_smart_pulley) {
                            readingValue1 = connectedSensorParameters.getCalibrationData(measuremnt, unit).getUserCalibrationPointA();
                        }else {
                            readingValue1 = connectedSensorParameters.getCalibrationData(measuremnt, unit).getRealValue1();
                        }
                        readingValue2 = connectedSensorParameters.getCalibrationData(measuremnt, unit).getRealValue2();
                        measuredValue1 = connectedSensorParameters.getCalibrationData(measuremnt, unit).getMeasurementPointA();
                        measuredValue2 = connectedSensorParameters.getCalibrationData(measuremnt, unit).getMeasurementPointB();
                    }
                    // Events are registered only after the parameters and list exist, because the
                    // handlers read both. Snapshots start immediately after.
                    LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
                    scheduleSnapshot();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
        // Registered on every path, including the ones that call finish above. onDestroy
        // unregisters it.
        LoggerEventHandler.sharedInstance().registerContinuousCalibrationListener(this);
    }

    /**
     * Posts the snapshot runnable that matches the sensor kind, to run at once. The same choice is
     * used in stopScheduleSnapshot, so both must see the same sensor kind.
     */
    void scheduleSnapshot() {
        if (getIsColorimeter()) {
            handler.post(sendSnapshotColorimeter);
        }else {
            handler.post(sendSnapshot);
        }
    }

    /**
     * For a colorimeter, a stop command is also sent, and its acknowledgement arrives later in
     * onStopAck. For other sensors, only the queued runnable is removed.
     */
    void stopScheduleSnapshot() {
        if (getIsColorimeter()) {
            LoggerEventHandler.sharedInstance().sendStopCmd();
            handler.removeCallbacks(sendSnapshotColorimeter);
        }else {
            handler.removeCallbacks(sendSnapshot);
        }
    }



    void setDataProvider(DataProvider dataProvider) {
        this.dataProvider_Settings = dataProvider;
    }

    /**
     * Does nothing until a provider is set, so setDataProvider must be called first. It then
     * attaches the adapter, removes dividers and the cache colour hint, loads a fresh row set and
     * installs the click listener.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        if (this.dataProvider_Settings == null) {
            return;
        }
        this.listView_Adapter = listAdapter;

        this.listView_Settings.setAdapter(this.listView_Adapter);
        // remove the dividers between cells
        this.listView_Settings.getListView().setDivider(null);
        this.listView_Settings.getListView().setCacheColorHint(0);

        this.listView_Adapter.setDataItems(this.dataProvider_Settings.dataSource());
        this.listView_Settings.setOnItemClickListener(listView_ItemClickListener);
    }

    /**
     * Only group clicks do anything. A click on the Calibration group records its expansion state,
     * and for a colorimeter it sends a stop command whether the group opens or closes.
     */
    OnItemClickListener listView_ItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {

        }

        @Override
        public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
            if (((ItemObject) item).name.compareTo("Calibration") == 0) {
                isCalibrationViewOpened = itemInfo.isExpanded();
                if(getIsColorimeter()){
                    if(itemInfo.isExpanded()){
                        LoggerEventHandler.sharedInstance().sendStopCmd();
                    }else {
                        LoggerEventHandler.sharedInstance().sendStopCmd();
                    }
                }
            }
        }
    };

    /**
     * Resets shared logger state on exit: clears the snapshot-run flag, removes both listeners,
     * marks the active experiment as not running, and returns the device to normal run mode.
     * Parameters are cleared so late callbacks find nothing to update.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoggerEventHandler.sharedInstance().setIsSnapshotRun(false);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        connectedSensorParameters = null;
        LoggerEventHandler.sharedInstance().unregisterContinuousCalibrationListener(this);
        MiLABXDataHandler.AppData.getActiveExperiment().setIsRunning(false);
        LoggerEventHandler.sharedInstance().getSDKInstance().setExperimentMode(EnumRunMode.en_runNormal);
        SystemUtils.GC();

    }
    /**
     * Returns quietly when the list was never built. The refresh is posted to the UI thread, so
     * callbacks on other threads can call this directly.
     */
    public void notifyDataSetChanged() {
        if (dataProvider_Settings == null) return;
        if (listView_Adapter == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView_Adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Inflates a new view for every row on each call and ignores the recycled view. ViewHolder is
     * only attached as a tag. The adapter also stores the live views it creates (reading, measured
     * fields, calibrate button) in activity fields that the packet and event handlers write to.
     */
    static class ListAdapter extends MultiLevelListAdapter {

        private final WeakReference<MiLABXSensorSettingsActivity> activity;
        public ListAdapter(MiLABXSensorSettingsActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public List<?> getSubObjects(Object object) {
            return activity.get().dataProvider_Settings.getSubItems((BaseItemObject) object);
        }

        @Override
        public boolean isExpandable(Object object) {
            return activity.get().dataProvider_Settings.isExpandable((BaseItemObject) object);
        }

        /**
         * No row is expanded automatically by the list. Expansion is driven by the Calibration
         * row's arrow and by the expendNode calls in getViewForObject.
         */
        @Override
        public boolean isForceExpand(Object itemInfo) {
            return false;
        }

        /**
         * Holds the inflated layout of the row kind that was drawn. Only one field is set per
         * instance.
         */
        class ViewHolder {
            View layout_SensorInfo;
            View layout_Range;
            View layout_BurnId;
            View layout_SetZero;
            View layout_Calibration;
            View layout_CalibrationInfo;
            View layout_Blank;
            ItemObject itemObject;
        }

        /**
         * Maps each of the five burnable ids to the id written by a burn, for example
         * DT_FLOW_4_MPS to EN_DT_FLOW_4_MPS. Any other id is returned unchanged.
         */
        EnumSensors setBurnId(EnumSensors sensor) {
            switch (sensor) {
                case DT_HUMIDITY_5_PERCENT:
                    return EnumSensors.EN_DT_HUMIDITY;
                case DT_COLORIMETER_20_90_PERCENT:
                    return EnumSensors.EN_DT_COLORIMETER_20_90_PERCENT;
                case DT_SOIL_MOISTURE_200_CB:
                    return EnumSensors.EN_DT_SOIL_MOISTURE_200_CB;
                case DT_MICROPHONE_PLUS_MINUS_2POINT5V:
                    return EnumSensors.EN_DT_MICROPHONE;
                case DT_FLOW_4_MPS:
                    return EnumSensors.EN_DT_FLOW_4_MPS;
            }
            return sensor;
        }

        /**
         * Builds one row. The child under the Calibration group is checked first by level; the
         * other rows are chosen by name. Several branches also set activity fields and listeners
         * that later events rely on.
         */
        @SuppressLint("DefaultLocale")
        @Override
        public View getViewForObject(int position, Object object, View view, ItemInfo itemInfo) {
            ItemObject itemObject = (ItemObject) object;
            ViewHolder cachedViewHolder = null;
            ConnectedSensorParameters connectedSensorParameters = activity.get().connectedSensorParameters;

            // Level 1 is the only child row, the one under the calibration group. Its layout
            // depends on calibrationType, which is set in onCreate and again after a range change.
            if (itemInfo.getLevel() == 1) {
                cachedViewHolder = new ViewHolder();

                // Rotary motion and smart pulley share one layout and differ only in the radius
                // list bound below.
                if (activity.get().calibrationType == EnumCalibrationType.e_drop_counter) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_calibration_drop_counter, null);
                } else if (activity.get().calibrationType == EnumCalibrationType.e_rotary_motion) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_calibration_smart_pulley, null);
                } else if (activity.get().calibrationType == EnumCalibrationType.e_smart_pulley) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_calibration_smart_pulley, null);
                }else if (activity.get().calibrationType == EnumCalibrationType.e_one_point) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.calibration_one_point_layout, null);
                } else if (activity.get().calibrationType == EnumCalibrationType.e_log_two_point || activity.get().calibrationType == EnumCalibrationType.e_two_point) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.calibration_two_points_layout, null);
                }else if (activity.get().calibrationType == EnumCalibrationType.e_co2) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_co2_calibration, null);
                }else if (activity.get().calibrationType == EnumCalibrationType.e_colorimeter) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_calibration_colorimeter, null);
                }else if (activity.get().calibrationType == EnumCalibrationType.e_avg) {
                    view = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_avg_calibration, null);
                }
                cachedViewHolder.layout_CalibrationInfo = view;
                view.setTag(cachedViewHolder);

                // Stored calibration for the row's own measurement and view, or null when nothing
                // is stored or the parameters are gone.
                CalibrationData existingcalibrationData = null;
                if (connectedSensorParameters != null) {
                    existingcalibrationData = connectedSensorParameters.getCalibrationData(itemObject.measurement, itemObject.view);
                }

                // The drop counter takes one number from the user. When a calibration exists, the
                // stored value is shown and editing is disabled until a reset.
                if (activity.get().calibrationType == EnumCalibrationType.e_drop_counter) {
                    EditText edit = view.findViewById(R.id.edit);
                    if (existingcalibrationData != null) {
                        edit.setText(String.valueOf(activity.get().readingValue1));
                        edit.setEnabled(false);
                    } else {
                        edit.setEnabled(true);
                    }

                    // Each edit re-parses the field. A positive number locks point 1 and enables
                    // Calibrate; zero, a negative number or unparseable text unlocks it. For
                    // example "25" enables the button and "-3" disables it.
                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            String input = editable.toString();

                            try {
                                activity.get().readingValue1 = AppUtils.ParseFloatLocale(input);
                                if (activity.get().readingValue1 <= 0) {
                                    activity.get().lock_MeasuringValue1 = false;
                                } else {
                                    activity.get().lock_MeasuringValue1 = true;
                                }
                            } catch (Exception e) {
                                activity.get().lock_MeasuringValue1 = false;
                            }
                            if (activity.get().calibrationType == EnumCalibrationType.e_log_two_point || activity.get().calibrationType == EnumCalibrationType.e_two_point) {
                                activity.get().button_Calibration.setEnabled(activity.get().lock_MeasuringValue1 && activity.get().lock_MeasuringValue2);
                            } else {
                                activity.get().button_Calibration.setEnabled(activity.get().lock_MeasuringValue1);
                            }

                        }
                    });

                } else if (activity.get().calibrationType == EnumCalibrationType.e_rotary_motion) {
                    // The second spinner is hidden, and the radius list is bound to the first one.
                    NiceSpinner spinner = view.findViewById(R.id.spinner_Common);
                    NiceSpinner spinner_Other = view.findViewById(R.id.spinner_Other);
                    if (spinner_Other != null) {
                        spinner_Other.setVisibility(View.GONE);
                    }
                    spinner.attachDataSource(AppUtils.EnumRotaryMotionWheelRadius.getValues());

                    // The current radius is matched by formatting readingValue1 to two decimals.
                    // For example 15.0 becomes "15.00". The Float.MAX_VALUE sentinel never
                    // matches, so the first entry is selected.
                    int index = AppUtils.EnumRotaryMotionWheelRadius.getValues().indexOf(String.format("%.2f", activity.get().readingValue1));
                    if (index >= 0) {
                        spinner.setSelectedIndex(index);
                    } else {
                        spinner.setSelectedIndex(0);
                    }


                    // A stored calibration locks the radius until it is reset.
                    CalibrationData calibrationData = connectedSensorParameters.getCalibrationData(itemObject.measurement, itemObject.view);
                    if (calibrationData != null) {
                        spinner.setEnabled(false);
                    } else {
                        spinner.setEnabled(true);
                    }
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Choosing a radius that differs from the stored real value, or
                            // choosing any radius when nothing is stored, locks point 1 and so
                            // enables Calibrate on the redraw. Re-choosing the stored radius
                            // unlocks it.
                            ConnectedSensorParameters connectedSensorParameters = activity.get().connectedSensorParameters;
                            if (connectedSensorParameters == null) return;

                            // The entries are formatted in the device locale, so a decimal comma
                            // ("15,00") is made a point before the US-locale parse.
                            activity.get().readingValue1 = AppUtils.ParseFloatLocale(AppUtils.EnumRotaryMotionWheelRadius.getValues().get(i).replace(",", "."));
                            CalibrationData calibrationData = connectedSensorParameters.getCalibrationData(itemObject.measurement, itemObject.view);
                            if (calibrationData == null || calibrationData.getRealValue1() != activity.get().readingValue1) {
                                activity.get().lock_MeasuringValue1 = true;
                            } else {
                                activity.get().lock_MeasuringValue1 = false;
                            }
                            // Redrawing rebuilds the group row, which sets the button's enabled
                            // state from lock_MeasuringValue1.
                            activity.get().listView_Adapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } else if (activity.get().calibrationType == EnumCalibrationType.e_smart_pulley) {
                    // Same flow as rotary motion with the smart pulley radii. When fewer than two
                    // radii exist, the Calibrate button is hidden, because there is no choice to
                    // confirm.
                    NiceSpinner spinner = view.findViewById(R.id.spinner_Common);
                    NiceSpinner spinner_Other = view.findViewById(R.id.spinner_Other);
                    if (spinner_Other != null) {
                        spinner_Other.setVisibility(View.GONE);
                    }
                    spinner.attachDataSource(AppUtils.EnumSmartPulleyWheelRadius.getValues());
                    if (AppUtils.EnumSmartPulleyWheelRadius.getValues().size() < 2) {
                        activity.get().button_Calibration.setVisibility(View.INVISIBLE);
                    }
                    int index = AppUtils.EnumSmartPulleyWheelRadius.getValues().indexOf(String.format("%.2f", activity.get().readingValue1));

                    if (index >= 0) {
                        spinner.setSelectedIndex(index);
                    } else {
                        spinner.setSelectedIndex(0);
                    }

                    CalibrationData calibrationData = connectedSensorParameters.getCalibrationData(itemObject.measurement, itemObject.view);
                    if (calibrationData != null) {
                        spinner.setEnabled(false);
                    } else {
                        spinner.setEnabled(true);
                    }
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            ConnectedSensorParameters connectedSensorParameters = activity.get().connectedSensorParameters;
                            if (connectedSensorParameters == null) return;

                            // The entry is parsed as listed, with no comma replacement before
                            // ParseFloatLocale.
                            activity.get().readingValue1 = AppUtils.ParseFloatLocale(AppUtils.EnumSmartPulleyWheelRadius.getValues().get(i));
                            CalibrationData calibrationData = connectedSensorParameters.getCalibrationData(itemObject.measurement, itemObject.view);
                            if (calibrationData != null) {
                                if (calibrationData.getRealValue1() != activity.get().readingValue1) {
                                    activity.get().lock_MeasuringValue1 = true;
                                } else {
                                    activity.get().lock_MeasuringValue1 = false;
                                }
                            } else {
                                activity.get().lock_MeasuringValue1 = true;
                            }
                            activity.get().listView_Adapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } else if (activity.get().calibrationType == EnumCalibrationType.e_one_point) {
                    // Binding the measured view to the activity lets onDataPacketArrived write
                    // into this row. Each redraw rebinds it to the newly inflated view.
                    activity.get().textView_MeasuringValue1 = view.findViewById(R.id.measured_1_value);
                    ImageView lock1 = view.findViewById(R.id.lock_unlock_1_button);
                    EditText real_1_value = view.findViewById(R.id.real_1_value);
                    if (existingcalibrationData != null) {
                        real_1_value.setText(String.valueOf(existingcalibrationData.getRealValue1()));
                    }

                    if (activity.get().lock_MeasuringValue1) {
                        lock1.setImageResource(R.drawable.lock_button);
                    } else {
                        lock1.setImageResource(R.drawable.unlock_button);
                    }

                    // While locked, the frozen measured value and the user's real value are shown.
                    // This overrides the stored real value written just above.
                    if (activity.get().lock_MeasuringValue1) {
                        activity.get().textView_MeasuringValue1.setText(String.valueOf(activity.get().measuredValue1));
                        activity.get().textView_MeasuringValue1.setContentDescription("Measured reading 1: " + activity.get().measuredValue1);
                        activity.get().textView_MeasuringValue1.setFocusable(true);
                        real_1_value.setText(String.valueOf(activity.get().readingValue1));
                    }

                    // The lock button validates the real value before toggling. Unparseable text
                    // becomes Float.MAX_VALUE and shows an alert without changing the lock. A
                    // valid value, for example "7", toggles the lock. Locking freezes the measured
                    // value at the current reading; unlocking lets packets update it again.
                    lock1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String input = real_1_value.getText().toString();

                            try {
                                activity.get().readingValue1 = AppUtils.ParseFloatLocale(input);
                            } catch (Exception e) {
                                activity.get().readingValue1 = Float.MAX_VALUE;
                            }

                            if (activity.get().readingValue1 == Float.MAX_VALUE) {
                                Dialog dialog = DialogUtils.createAlertWithOneButton(activity.get(), activity.get().getString(R.string.app_name),
                                        activity.get().getString(R.string.common_wrong_input_value), activity.get().getString(R.string.common_close), null);
                                if (dialog != null && !dialog.isShowing()) {
                                    dialog.show();
                                }
                            } else {
                                activity.get().lock_MeasuringValue1 = !activity.get().lock_MeasuringValue1;
                                activity.get().listView_Adapter.notifyDataSetChanged();
                                real_1_value.setEnabled(!activity.get().lock_MeasuringValue1);
                            }
                        }
                    });

                    // Entry is editable only while the point is unlocked, so a locked pair of
                    // values cannot drift apart.
                    real_1_value.setEnabled(!activity.get().lock_MeasuringValue1);

                } else if (activity.get().calibrationType == EnumCalibrationType.e_log_two_point || activity.get().calibrationType == EnumCalibrationType.e_two_point) {
                    activity.get().textView_MeasuringValue1 = view.findViewById(R.id.measured_1_value);
                    activity.get().textView_MeasuringValue2 = view.findViewById(R.id.measured_2_value);
                    ImageView lock1 = view.findViewById(R.id.lock_unlock_1_button);
                    ImageView lock2 = view.findViewById(R.id.lock_unlock_2_button);
                    EditText real_1_value = view.findViewById(R.id.real_1_value);
                    EditText real_2_value = view.findViewById(R.id.real_2_value);
                    if (existingcalibrationData != null) {
                        real_1_value.setText(String.valueOf(existingcalibrationData.getRealValue1()));
                        real_2_value.setText(String.valueOf(existingcalibrationData.getRealValue2()));
                    }

                    if (activity.get().lock_MeasuringValue1) {
                        lock1.setImageResource(R.drawable.lock_button);
                    } else {
                        lock1.setImageResource(R.drawable.unlock_button);
                    }

                    if (activity.get().lock_MeasuringValue1) {
                        activity.get().textView_MeasuringValue1.setText(String.valueOf(activity.get().measuredValue1));
                        activity.get().textView_MeasuringValue1.setContentDescription("Measured reading 1: " + activity.get().measuredValue1);
                        activity.get().textView_MeasuringValue1.setFocusable(true);
                        real_1_value.setText(String.valueOf(activity.get().readingValue1));
                    }

                    lock1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String input = real_1_value.getText().toString();

                            try {
                                activity.get().readingValue1 = AppUtils.ParseFloatLocale(input);
                            } catch (Exception e) {
                                activity.get().readingValue1 = Float.MAX_VALUE;
                            }

                            if (activity.get().readingValue1 == Float.MAX_VALUE) {
                                Dialog dialog = DialogUtils.createAlertWithOneButton(activity.get(), activity.get().getString(R.string.app_name),
                                        activity.get().getString(R.string.common_wrong_input_value), activity.get().getString(R.string.common_close), null);
                                if (dialog != null && !dialog.isShowing()) {
                                    dialog.show();
                                }
                            } else {
                                activity.get().lock_MeasuringValue1 = !activity.get().lock_MeasuringValue1;
                                activity.get().listView_Adapter.notifyDataSetChanged();
                                real_1_value.setEnabled(!activity.get().lock_MeasuringValue1);
                            }
                        }
                    });

                    real_1_value.setEnabled(!activity.get().lock_MeasuringValue1);

                    if (activity.get().lock_MeasuringValue2) {
                        lock2.setImageResource(R.drawable.lock_button);
                    } else {
                        lock2.setImageResource(R.drawable.unlock_button);
                    }

                    if (activity.get().lock_MeasuringValue2) {
                        activity.get().textView_MeasuringValue2.setText(String.valueOf(activity.get().measuredValue2));
                        activity.get().textView_MeasuringValue2.setContentDescription("Measured reading 2: " + activity.get().measuredValue2);
                        activity.get().textView_MeasuringValue2.setFocusable(true);
                        real_2_value.setText(String.valueOf(activity.get().readingValue2));
                    }
                    // Second point's lock validates and toggles readingValue2 the same way point 1
                    // does.
                    lock2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String input = real_2_value.getText().toString();

                            try {
                                activity.get().readingValue2 = AppUtils.ParseFloatLocale(input);
                            } catch (Exception e) {
                                activity.get().readingValue2 = Float.MAX_VALUE;
                            }

                            if (activity.get().readingValue2 == Float.MAX_VALUE) {
                                Dialog dialog = DialogUtils.createAlertWithOneButton(activity.get(), activity.get().getString(R.string.app_name),
                                        activity.get().getString(R.string.common_wrong_input_value), activity.get().getString(R.string.common_close), null);
                                if (dialog != null && !dialog.isShowing()) {
                                    dialog.show();
                                }
                            } else {
                                activity.get().lock_MeasuringValue2 = !activity.get().lock_MeasuringValue2;
                                activity.get().listView_Adapter.notifyDataSetChanged();
                                real_2_value.setEnabled(!activity.get().lock_MeasuringValue2);
                            }
                        }
                    });
                    real_2_value.setEnabled(!activity.get().lock_MeasuringValue2);
                }else if (activity.get().calibrationType == EnumCalibrationType.e_co2) {
                    if(activity.get().waitForCalibrationAck){
                        view.findViewById(R.id.co2_calibration_message_layout).setVisibility(View.GONE);
                        view.findViewById(R.id.co2_calibration_in_progress_message).setVisibility(View.VISIBLE);
                    }else{
                        view.findViewById(R.id.co2_calibration_message_layout).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.co2_calibration_in_progress_message).setVisibility(View.GONE);
                        if(connectedSensorParameters.getCalibrationGain() == 1.0f && connectedSensorParameters.getCalibrationOffset() == 0){
                            TextView calibrationMessage = (TextView) view.findViewById(R.id.calibration_message);
                            calibrationMessage.setText(R.string.co2_calibration_instructions_message);
                        }else{
                            TextView calibrationMessage = (TextView) view.findViewById(R.id.calibration_message);
                            calibrationMessage.setText(R.string.co2_calibrated);
                        }
                    }
                }else if (activity.get().calibrationType == EnumCalibrationType.e_colorimeter) {
                    activity.get().textView_MeasuringValue1 = view.findViewById(R.id.calibration_colorimeter_transmittance);
                    TextView infoTextView = view.findViewById(R.id.calibartion_colorimeter_info_text);
                    if(activity.get().waitForCalibrationAck){
                        view.findViewById(R.id.calibration_colorimeter_transmittance).setVisibility(View.GONE);
                        infoTextView.setText(R.string.colorimeter_calibration_message_progress);
                        view.findViewById(R.id.calibration_progressbar).setVisibility(View.VISIBLE);
                    }else {
                        view.findViewById(R.id.calibration_colorimeter_transmittance).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.calibration_progressbar).setVisibility(View.GONE);
                        if(LabmatesHandler.getInstance().getColorimeterVref(connectedSensorParameters.getUserSensorId()) == 4095){
                            infoTextView.setText(R.string.colorimeter_calibration_message);
                        }else {
                            infoTextView.setText(R.string.colorimeter_calibration_message_end);
                        }
                    }
                }else if (activity.get().calibrationType == EnumCalibrationType.e_avg) {
                    if(activity.get().waitForCalibrationAck){
                        view.findViewById(R.id.avg_calibration_info_layout).setVisibility(View.GONE);
                        view.findViewById(R.id.avg_calibration_in_progress_message).setVisibility(View.VISIBLE);
                    }else{
                        view.findViewById(R.id.avg_calibration_info_layout).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.avg_calibration_in_progress_message).setVisibility(View.GONE);
                        CalibrationData data = connectedSensorParameters.getCalibrationData(itemObject.measurement, itemObject.view);
                        if(data == null) {
                            TextView calibrationMessage = (TextView) view.findViewById(R.id.avg_point_title);
                            calibrationMessage.setText(R.string.orp_calibration_instructions_message);
                        }else{
                            TextView calibrationMessage = (TextView) view.findViewById(R.id.avg_point_title);
                            calibrationMessage.setText(R.string.sensor_calibrated);
                        }
                    }
                    activity.get().textView_MeasuringValue1 = view.findViewById(R.id.measured_1_value);
                    ImageView lock1 = view.findViewById(R.id.lock_unlock_1_button);
                    EditText real_1_value = view.findViewById(R.id.real_1_value);
                    if (existingcalibrationData != null) {
                        real_1_value.setText(String.valueOf(existingcalibrationData.getRealValue1()));
                    }

                    if (activity.get().lock_MeasuringValue1) {
                        lock1.setImageResource(R.drawable.lock_button);
                    } else {
                        lock1.setImageResource(R.drawable.unlock_button);
                    }

                    // Only the real value is restored while locked. No measured value is written
                    // into this row here.
                    if (activity.get().lock_MeasuringValue1) {
                        real_1_value.setText(String.valueOf(activity.get().readingValue1));
                    }

                    lock1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String input = real_1_value.getText().toString();

                            try {
                                activity.get().readingValue1 = AppUtils.ParseFloatLocale(input);
                            } catch (Exception e) {
                                activity.get().readingValue1 = Float.MAX_VALUE;
                            }

                            if (activity.get().readingValue1 == Float.MAX_VALUE) {
                                Dialog dialog = DialogUtils.createAlertWithOneButton(activity.get(), activity.get().getString(R.string.app_name),
                                        activity.get().getString(R.string.common_wrong_input_value), activity.get().getString(R.string.common_close), null);
                                if (dialog != null && !dialog.isShowing()) {
                                    dialog.show();
                                }
                            } else {
                                activity.get().lock_MeasuringValue1 = !activity.get().lock_MeasuringValue1;
                                activity.get().listView_Adapter.notifyDataSetChanged();
                                real_1_value.setEnabled(!activity.get().lock_MeasuringValue1);
                            }
                        }
                    });

                    real_1_value.setEnabled(!activity.get().lock_MeasuringValue1);
                }
                return cachedViewHolder.layout_CalibrationInfo;
            } else if (itemObject.name.compareTo("Zero") == 0) {
                cachedViewHolder = new ViewHolder();

                view = LayoutInflater.from(activity.get()).inflate(R.layout.settings_boolean_item_layout, null);
                view.setTag(cachedViewHolder);
                cachedViewHolder.layout_SetZero = view;
                cachedViewHolder.layout_SetZero.findViewById(R.id.icon).setVisibility(View.GONE);
                cachedViewHolder.layout_SetZero.setVisibility(View.VISIBLE);
                TextView setZero_title = cachedViewHolder.layout_SetZero.findViewById(R.id.title);
                setZero_title.setText(activity.get().getString(R.string.calibration_set_as_zero));
                setZero_title.setVisibility(View.VISIBLE);
                CircleCheckBox view_SetAsZero = cachedViewHolder.layout_SetZero.findViewById(R.id.checkbox);
                view_SetAsZero.setChecked(connectedSensorParameters.getZeroOffset() != 0);
                view_SetAsZero.setOnCheckedChangeListener(new CircleCheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CircleCheckBox checkBox, boolean isChecked) {
                        ConnectedSensorParameters connectedSensorParameters = activity.get().connectedSensorParameters;
                        if (connectedSensorParameters == null) {
                            return;
                        }

                        // The value sent is the reading at the moment of the tap, for example 0.42
                        // if the header shows "0.42".
                        if (isChecked) {
                            LoggerEventHandler.sharedInstance().setZeroCalibration(connectedSensorParameters.getChannelNumber(),
                                    connectedSensorParameters.getUserSensorId(), activity.get().value,
                                    activity.get().measuremnt, activity.get().unit);
                        } else {
                            LoggerEventHandler.sharedInstance().setZeroCalibration(connectedSensorParameters.getChannelNumber(),
                                    connectedSensorParameters.getUserSensorId(), 0f,
                                    activity.get().measuremnt, activity.get().unit);
                        }
                    }
                });
                return cachedViewHolder.layout_SetZero;
            } else if (itemObject.name.compareTo("Range") == 0) {
                cachedViewHolder = new ViewHolder();
                view = (View) LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_range_row, null);
                view.setTag(cachedViewHolder);
                cachedViewHolder.layout_Range = view;

                List<String> ranges = activity.get().getRangeStrings();

                cachedViewHolder.layout_Range.setVisibility(View.VISIBLE);
                NiceSpinner spinner_Other = view.findViewById(R.id.spinner_Other);
                if (spinner_Other != null) {
                    spinner_Other.setVisibility(View.GONE);
                }
                NiceSpinner spinner = cachedViewHolder.layout_Range.findViewById(R.id.spinner_Common);
                spinner.attachDataSource(ranges);
                spinner.setVisibility(View.VISIBLE);

                LabmatesHandler.getSensorInfo(EnumSensors.toEnum(activity.get().sensorId)).getRangeIds();
                // the current range is always swapped to the first position
                spinner.setSelectedIndex(0);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Example: keys [10, 11, 12] with current id 12 become [12, 11, 10];
                        // choosing index 1 gives 11.
                        int setRangeIndex = activity.get().getRangeIds().get(i);

                        // Choosing the current range or a range already pending does nothing,
                        // which also covers the initial selection at index 0.
                        if (activity.get().newSensorId != setRangeIndex) {
                            activity.get().newSensorId = setRangeIndex;

                            // Snapshots stop before the set-range command is sent, and
                            // waitForRangeArrived blocks any runnable still queued. The new id is
                            // applied only in onSetSensorRangeArrived.
                            activity.get().stopScheduleSnapshot();
                            LoggerEventHandler.sharedInstance().sendSetRangeCmd(
                                    activity.get().channelId,
                                    EnumSensors.toEnum(activity.get().sensorId),
                                    EnumSensors.toEnum(activity.get().newSensorId));

                            activity.get().waitForRangeArrived = true;
                            DialogUtils.showModalProgressDialog(activity.get());
                            android.os.Handler mHandler = new android.os.Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.hideModalProgressDialog();
                                }
                            }, 2000);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                TextView title = cachedViewHolder.layout_Range.findViewById(R.id.title);
                title.setText(activity.get().getString(R.string.select_range));
                title.setAllCaps(false);
                title.setVisibility(View.VISIBLE);
                title.setTextColor(Color.BLACK);
                return cachedViewHolder.layout_Range;
            } else if (itemObject.name.compareTo("Calibration") == 0) {
                // Group row for manual calibration: the arrow toggles the child, and the button
                // calibrates, cancels or resets depending on its current text.
                cachedViewHolder = new ViewHolder();
                View view2 = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_calibrate_section, null);
                view2.setTag(cachedViewHolder);
                cachedViewHolder.layout_Calibration = view2;
                cachedViewHolder.layout_Calibration.setVisibility(View.VISIBLE);

                ImageView imageButton_ArrowDown = cachedViewHolder.layout_Calibration.findViewById(R.id.imageButton_ArrowDown);

                if (itemInfo.isExpanded()) {
                    imageButton_ArrowDown.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                } else {
                    imageButton_ArrowDown.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                }

                // Expansion follows isCalibrationViewOpened rather than itemInfo. For a
                // colorimeter, the snapshot loop is restarted so the sensor switches sub-channel,
                // and packets are dropped until the stop is acknowledged.
                imageButton_ArrowDown.setOnClickListener(server -> {
                    if (!activity.get().isCalibrationViewOpened) {
                        activity.get().listView_Settings.expendNode(itemInfo);
                        if(activity.get().getIsColorimeter()) {
                            activity.get().stopScheduleSnapshot();
                            activity.get().scheduleSnapshot();
                            activity.get().shouldIgnorePackets = true;
							activity.get().value = 0;
							activity.get().measuredValue1 = 0;
                        }

                    } else {
                        activity.get().listView_Settings.collapseNode(itemInfo);
                        if(activity.get().getIsColorimeter()) {
                            activity.get().stopScheduleSnapshot();
                            activity.get().scheduleSnapshot();
                            activity.get().shouldIgnorePackets = true;
                            activity.get().value = 0;
                            activity.get().measuredValue1 = 0;
                        }
                    }
                    // Flipped after the branch, so the branch above acts on the state before the
                    // click.
                    activity.get().isCalibrationViewOpened = !activity.get().isCalibrationViewOpened;
                });

                TextView label = cachedViewHolder.layout_Calibration.findViewById(R.id.titleLabel);
                label.setText(activity.get().getString(R.string.calibration_manual_calibration));

                // The activity keeps the button from the most recently drawn group row. The child
                // row's watchers and spinners enable or disable this button.
                activity.get().button_Calibration = cachedViewHolder.layout_Calibration.findViewById(R.id.button_Calibrate);
                // No stored data shows Calibrate; stored data shows Reset. When data exists and
                // getColorimeterVref returns 4095, the group is also expanded and marked open.
                if (connectedSensorParameters != null && connectedSensorParameters.getCalibrationData(itemObject.measurement, itemObject.view) == null) {
                    activity.get().button_Calibration.setText(R.string.Calibrate);
                } else if(LabmatesHandler.getInstance().getColorimeterVref(connectedSensorParameters.getUserSensorId()) != 4095) {
                    activity.get().button_Calibration.setText(R.string.calibration_reset);
                }else {
                    activity.get().button_Calibration.setText(R.string.calibration_reset);
                    activity.get().listView_Settings.expendNode(itemInfo);
                    activity.get().isCalibrationViewOpened = true;
                }
                // Except for CO2, the label or enabled state is set per type: the colorimeter
                // shows Cancel or Calibrate from the wait flag, averaging follows lock 1 and shows
                // Cancel while waiting, two-point types need both locks, and the rest need lock 1.
                if(activity.get().calibrationType != EnumCalibrationType.e_co2) {
                    if(activity.get().calibrationType == EnumCalibrationType.e_colorimeter) {
                        if (activity.get().waitForCalibrationAck) {
                            activity.get().button_Calibration.setText(R.string.common_cancel);
                        } else  {
                            activity.get().button_Calibration.setText(R.string.Calibrate);
                        }
                    }else if(activity.get().calibrationType == EnumCalibrationType.e_avg) {
                        activity.get().button_Calibration.setEnabled(activity.get().lock_MeasuringValue1);
                        if (activity.get().waitForCalibrationAck) {
                            activity.get().button_Calibration.setText(R.string.common_cancel);
                        }
                    }else if (activity.get().calibrationType == EnumCalibrationType.e_log_two_point || activity.get().calibrationType == EnumCalibrationType.e_two_point) {
                        activity.get().button_Calibration.setEnabled(activity.get().lock_MeasuringValue1 && activity.get().lock_MeasuringValue2);
                    } else {
                        activity.get().button_Calibration.setEnabled(activity.get().lock_MeasuringValue1);
                    }
                }
                // Four NDIR ids count as CO2. This flag, not calibrationType, drives the CO2 label
                // logic and the factory reset.
                boolean isCO2 = connectedSensorParameters != null && (connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_CO2_NDIR ||
                        connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_CO2_NDIR_50000PPM ||
                        connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_CO2_NDIR_100000PPM ||
                        connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_CO2_NDIR_10000_PLUS_PPM);

                boolean isColorimeter = connectedSensorParameters != null && activity.get().getIsColorimeter();

                // A gain of 1.0 with offset 0 shows Calibrate. Any other pair shows an enabled
                // Reset and opens the group. While an ack is awaited, the button becomes an
                // enabled Cancel.
                if(isCO2) {
                    boolean waitForCalibrationAck = activity.get().waitForCalibrationAck;
                    if(connectedSensorParameters.getCalibrationOffset() == 0 && connectedSensorParameters.getCalibrationGain() == 1.0f) {
                        activity.get().button_Calibration.setText(R.string.Calibrate);
                    }else {
                        activity.get().button_Calibration.setText(R.string.calibration_reset);
                        activity.get().button_Calibration.setEnabled(true);
                        activity.get().listView_Settings.expendNode(itemInfo);
                        activity.get().isCalibrationViewOpened = true;
                    }
                    if (waitForCalibrationAck) {
                        activity.get().button_Calibration.setText(R.string.common_cancel);
                        activity.get().button_Calibration.setEnabled(true);
                    } else {
                        activity.get().button_Calibration.setVisibility(View.VISIBLE);
                    }
                }else if(isColorimeter && LabmatesHandler.getInstance().getColorimeterVref(connectedSensorParameters.getUserSensorId()) != 4095){
                    activity.get().button_Calibration.setText(R.string.calibration_reset);
                }

                // The click handler is installed only on an expanded group. A collapsed group
                // hides the button, unless the activity still records the group as open, in which
                // case the node is expanded again.
                if (itemInfo.isExpanded()) {
                    activity.get().button_Calibration.setVisibility(View.VISIBLE);
                    if (activity.get().getIsColorimeter()) {
                        activity.get().textView_ReadingValue.setVisibility(View.GONE);
                    }
                    // Effectively-final copies for the anonymous listener. They keep the values
                    // computed for this redraw.
                    boolean finalIsCO2 = isCO2;
                    boolean finalIsColorimeter = isColorimeter;
                    activity.get().button_Calibration.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ConnectedSensorParameters connectedSensorParameters = activity.get().connectedSensorParameters;
                            if (connectedSensorParameters == null) return;


                            // The action is chosen by comparing the button text with localized
                            // strings: Calibrate starts a calibration, Cancel aborts a pending
                            // one, and any other text resets.
                            if (activity.get().button_Calibration.getText().equals(activity.get().getString(R.string.Calibrate))) {
                                activity.get().calibrationClicked = true;

                                // One timestamp is taken per click and stored with the new
                                // calibration data.
                                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                                CalibrationData calibrationData = null;

                                // One point stores readingValue1 against measuredValue1, with -1
                                // for the unused second point. The returned data is added to the
                                // parameters at once.
                                if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_one_point) {
                                    calibrationData = LoggerEventHandler.sharedInstance().setChannelCalibration(
                                            connectedSensorParameters.getChannelNumber(),
                                            connectedSensorParameters.getSensorInfoClone(false).getSensorID(),
                                            activity.get().readingValue1, activity.get().measuredValue1, -1, -1,
                                            activity.get().measuremnt, activity.get().unit, timeInMillis);

                                    connectedSensorParameters.addCalibrationData(calibrationData);
                                } else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_two_point) {
                                    // Two-point calibration needs distinct measured readings. For
                                    // example 4.0 and 4.0 shows an alert and stores nothing.
                                    if (activity.get().measuredValue2 != activity.get().measuredValue1) {
                                        calibrationData = LoggerEventHandler.sharedInstance().setChannelCalibration(
                                                connectedSensorParameters.getChannelNumber(),
                                                connectedSensorParameters.getSensorInfoClone(false).getSensorID(),
                                                activity.get().readingValue1, activity.get().measuredValue1, activity.get().readingValue2, activity.get().measuredValue2,
                                                activity.get().measuremnt, activity.get().unit, timeInMillis);

                                        connectedSensorParameters.addCalibrationData(calibrationData);
                                    } else {
                                        Dialog dialog = DialogUtils.createAlertWithOneButton(activity.get(), activity.get().getString(R.string.app_name),
                                                activity.get().getString(R.string.measured_points_not_different), activity.get().getString(R.string.common_close), null);
                                        if (dialog != null && !dialog.isShowing()) {
                                            dialog.show();
                                        }
                                    }
                                } else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_drop_counter) {
                                    // Drop counter, rotary motion and smart pulley store only the
                                    // user value, with -1 for every measured argument.
                                    calibrationData = LoggerEventHandler.sharedInstance().setChannelCalibration(
                                            connectedSensorParameters.getChannelNumber(),
                                            connectedSensorParameters.getSensorInfoClone(false).getSensorID(),
                                            activity.get().readingValue1, -1, -1, -1,
                                            activity.get().measuremnt, activity.get().unit, timeInMillis);

                                    connectedSensorParameters.addCalibrationData(calibrationData);

                                } else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_rotary_motion) {
                                    calibrationData = LoggerEventHandler.sharedInstance().setChannelCalibration(
                                            connectedSensorParameters.getChannelNumber(),
                                            connectedSensorParameters.getSensorInfoClone(false).getSensorID(),
                                            activity.get().readingValue1, -1, -1 , -1,
                                            activity.get().measuremnt, activity.get().unit, timeInMillis);

                                    connectedSensorParameters.addCalibrationData(calibrationData);
                                } else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_smart_pulley) {
                                    calibrationData = LoggerEventHandler.sharedInstance().setChannelCalibration(
                                            connectedSensorParameters.getChannelNumber(),
                                            connectedSensorParameters.getSensorInfoClone(false).getSensorID(),
                                            activity.get().readingValue1, -1, -1, -1,
                                            activity.get().measuremnt, activity.get().unit, timeInMillis);

                                    connectedSensorParameters.addCalibrationData(calibrationData);
                                }else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_log_two_point) {
                                    if (activity.get().measuredValue2 != activity.get().measuredValue1) {
                                        calibrationData = LoggerEventHandler.sharedInstance().setChannelCalibration(
                                                connectedSensorParameters.getChannelNumber(),
                                                connectedSensorParameters.getSensorInfoClone(false).getSensorID(),
                                                activity.get().readingValue1, activity.get().measuredValue1, activity.get().readingValue2, activity.get().measuredValue2,
                                                activity.get().measuremnt, activity.get().unit, timeInMillis);

                                        connectedSensorParameters.addCalibrationData(calibrationData);
                                    } else {
                                        Dialog dialog = DialogUtils.createAlertWithOneButton(activity.get(), activity.get().getString(R.string.app_name),
                                                activity.get().getString(R.string.measured_points_not_different), activity.get().getString(R.string.common_close), null);
                                        if (dialog != null && !dialog.isShowing()) {
                                            dialog.show();
                                        }
                                    }
                                }else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_co2) {
                                    // CO2 calibration is asynchronous. Snapshots stop, the button
                                    // becomes Cancel on redraw, and the result arrives through
                                    // onCalibrationOffsetReceived.
                                    activity.get().waitForCalibrationAck = true;
                                    activity.get().stopScheduleSnapshot();
                                    LoggerEventHandler.sharedInstance().sendContinuousCalibration(connectedSensorParameters.getUserSensorId(), connectedSensorParameters.getChannelNumber() ,connectedSensorParameters.getSensorInfoClone(false).getSensorRangeIndex(), activity.get().measuremnt, activity.get().unit);

                                }else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_avg) {
                                    activity.get().waitForCalibrationAck = true;
                                    activity.get().stopScheduleSnapshot();
                                    // The reference value is handed to the logger before the
                                    // continuous calibration starts.
                                    LoggerEventHandler.sharedInstance().setCalibrationReadingValue(activity.get().readingValue1);
                                    LoggerEventHandler.sharedInstance().sendContinuousCalibration(connectedSensorParameters.getUserSensorId(), connectedSensorParameters.getChannelNumber() ,connectedSensorParameters.getSensorInfoClone(false).getSensorRangeIndex(), activity.get().measuremnt, activity.get().unit);

                                } else if (connectedSensorParameters.getSensorInfoClone(false).getCalibrationType(activity.get().measuremnt, activity.get().unit) == EnumCalibrationType.e_colorimeter) {
                                    // the colorimeter calibration itself starts once the stop is acknowledged
                                    activity.get().waitForCalibrationAck = true;
                                    activity.get().isColorimeterCalibrationStarted = false;
                                    activity.get().stopScheduleSnapshot();
                                }

                            } else if (activity.get().button_Calibration.getText().equals(activity.get().getString(R.string.common_cancel))) {
                                // Cancel ends the wait, sends a stop command and resumes
                                // snapshots.
                                activity.get().waitForCalibrationAck = false;
                                LoggerEventHandler.sharedInstance().sendStopCmd();
                                activity.get().scheduleSnapshot();
                            } else {
                                // Reset clears the calibration and the locks. Rotary motion and
                                // smart pulley keep lock 1 set, as in onCreate. CO2 also requests
                                // a factory reset and waits for its ack, and a colorimeter resets
                                // its own calibration. The four values return to the
                                // Float.MAX_VALUE sentinel.
                                connectedSensorParameters.setCalibrationData(null);
                                connectedSensorParameters.removeCalibrationData(itemObject.measurement, itemObject.view);
                                if (activity.get().calibrationType == EnumCalibrationType.e_smart_pulley || activity.get().calibrationType == EnumCalibrationType.e_rotary_motion) {
                                    activity.get().lock_MeasuringValue1 = true;
                                } else {
                                    activity.get().lock_MeasuringValue1 = false;
                                    activity.get().lock_MeasuringValue2 = false;
                                }

                                if(finalIsCO2){
                                    activity.get().waitForCalibrationAck = true;
                                    activity.get().stopScheduleSnapshot();
                                    LoggerEventHandler.sharedInstance().sendResetFactoryCalibrationCmd(connectedSensorParameters.getChannelNumber(), connectedSensorParameters.getSensorInfoClone(false).getSensorRangeIndex());
                                }
                                if(finalIsColorimeter){
                                    LoggerEventHandler.sharedInstance().resetColorimeterCalibration();
                                }
                                activity.get().readingValue1 = Float.MAX_VALUE;
                                activity.get().readingValue2 = Float.MAX_VALUE;
                                activity.get().measuredValue1 = Float.MAX_VALUE;
                                activity.get().measuredValue2 = Float.MAX_VALUE;
                            }
                            // Every branch ends with a redraw, so labels, locks and messages
                            // follow the new state.
                            activity.get().listView_Adapter.notifyDataSetChanged();
                        }
                    });
                    imageButton_ArrowDown.setVisibility(View.VISIBLE);
                    activity.get().button_Calibration.setVisibility(View.VISIBLE);
                } else {
                    if (activity.get().isCalibrationViewOpened) {
                        activity.get().button_Calibration.setVisibility(View.VISIBLE);
                        activity.get().listView_Settings.expendNode(itemInfo);
                    } else {
                        activity.get().button_Calibration.setVisibility(View.INVISIBLE);
                    }
                }
                return cachedViewHolder.layout_Calibration;
            } else if (itemObject.name.compareTo("Burn") == 0) {
                // Burn row: after a confirmation dialog, it sends a set-id command with the id
                // from setBurnId. It raises waitForRangeArrived, so the snapshot runnables return
                // without reposting.
                cachedViewHolder = new ViewHolder();
                View view2 = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_calibrate_section, null);
                view2.setTag(cachedViewHolder);
                cachedViewHolder.layout_BurnId = view2;
                cachedViewHolder.layout_BurnId.setVisibility(View.VISIBLE);


                ImageView imageButton_ArrowDown = cachedViewHolder.layout_BurnId.findViewById(R.id.imageButton_ArrowDown);
                imageButton_ArrowDown.setVisibility(View.INVISIBLE);

                TextView label = cachedViewHolder.layout_BurnId.findViewById(R.id.titleLabel);
                label.setText(activity.get().getString(R.string.Burn_Id));

                TextView button_Calibration = cachedViewHolder.layout_BurnId.findViewById(R.id.button_Calibrate);
                button_Calibration.setEnabled(true);

                button_Calibration.setText(R.string.Burn_btn);
                button_Calibration.setVisibility(View.VISIBLE);
                button_Calibration.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity.get().isBurnable()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.app_burn_sensor_id_warning);
                            builder.setPositiveButton(R.string.app_continue, ((dialog, id) -> {
                                        activity.get().newSensorId = setBurnId(EnumSensors.toEnum(activity.get().sensorId)).getVal();
                                        LoggerEventHandler.sharedInstance().sendSetIdCmd(
                                                activity.get().channelId,
                                                EnumSensors.toEnum(activity.get().newSensorId), null);

                                        activity.get().waitForRangeArrived = true;
                                        dialog.dismiss();
                                    })
                            );
                            builder.setNegativeButton(R.string.common_cancel,
                                    ((dialog, id) -> {
                                        dialog.dismiss();
                                    })
                            );
                            // The shown dialog is kept in the static field.
                            dialog = builder.show();
                        }
                    }
                });

                return cachedViewHolder.layout_BurnId;
            } else if (itemObject.name.isEmpty()) {
                cachedViewHolder = new ViewHolder();
                view = (View) LayoutInflater.from(activity.get()).inflate(R.layout.blank_item_layout, null);

                view.setTag(cachedViewHolder);
                cachedViewHolder.layout_Blank = view;
                cachedViewHolder.layout_Blank.setVisibility(View.VISIBLE);
                return cachedViewHolder.layout_Blank;
            } else {
                // Header row with the live reading, name, range and icon. It binds
                // textView_ReadingValue for onDataPacketArrived and draws the reading in the row
                // colour with its complementary text colour.
                cachedViewHolder = new ViewHolder();
                View view2 = LayoutInflater.from(activity.get()).inflate(R.layout.settings_sensor_info_layout, null);
                view2.setTag(cachedViewHolder);
                cachedViewHolder.layout_SensorInfo = view2;
                cachedViewHolder.layout_SensorInfo.setVisibility(View.VISIBLE);
                activity.get().textView_ReadingValue = cachedViewHolder.layout_SensorInfo.findViewById(R.id.textView_ReadingValue);
                activity.get().textView_ReadingValue.setBackgroundColor(itemObject.color);
                TextView textView_Title = cachedViewHolder.layout_SensorInfo.findViewById(R.id.textView_Title);
                TextView textView_Details = cachedViewHolder.layout_SensorInfo.findViewById(R.id.textView_Details);
                TextView textView_Icon = cachedViewHolder.layout_SensorInfo.findViewById(R.id.textView_SensorIcon);

                activity.get().textView_ReadingValue.setText(String.format("%.2f", activity.get().value));
                activity.get().textView_ReadingValue.setBackgroundColor(itemObject.color);
                activity.get().textView_ReadingValue.setTextColor(ColorUtils.getComplimentColor(itemObject.color));
                textView_Title.setText(itemObject.name);
                textView_Title.setContentDescription("Sensor name: "+itemObject.name);
                textView_Title.setFocusable(true);
                if (connectedSensorParameters != null) {
                    SensorParameters sensorParameters = connectedSensorParameters.getSensorInfoClone(false);
                    int measurementIndex = activity.get().measuremnt;
                    int viewIndex = activity.get().unit;
                    MeasurementViewParameters viewParams = sensorParameters.getMeasurement(measurementIndex).getViewAtIndex(viewIndex);
                    // Shows the view's limits, for example "[ 0.0 : 100.0 ]".
                    textView_Details.setText("[ " + viewParams.getMinimum() + " : " + viewParams.getMaximum() + " ]");
                    textView_Details.setContentDescription("Range: "+ textView_Details.getText());
                }
                // The icon is a glyph from the bundled sensors.ttf font, drawn over a 48-pixel
                // circle in the row colour with a white border.
                Bitmap bitmap = AppUtils.createColoredCircleWithBorderBitmap(48, itemObject.color, Color.WHITE);
                textView_Icon.setTextSize(32);
                textView_Icon.setTypeface(Typeface.createFromAsset(activity.get().getAssets(), "sensors.ttf"));
                textView_Icon.setBackground(new BitmapDrawable(activity.get().getResources(), bitmap));
                textView_Icon.setText(LabmatesHandler.getSensorIconUnicodeByLabmateID(EnumSensors.toEnum(itemObject.sensorId)));
                textView_Icon.setVisibility(View.VISIBLE);

                activity.get().textView_ReadingValue.setVisibility(View.VISIBLE);
                textView_Title.setVisibility(View.VISIBLE);
                textView_Details.setVisibility(View.VISIBLE);
                textView_Icon.setVisibility(View.VISIBLE);

                textView_Icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the icon opens the colour picker, preset to the row colour and
                        // with an alpha slider. The choice comes back in onColorSelected.
                        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                        builder
                                .setDialogType(0)
                                .setAllowPresets(false)
                                .setDialogId(0)
                                .setColor(itemObject.color)
                                .setShowAlphaSlider(true)
                                .create()
                                .setColorPickerDialogListener(activity.get());

                        builder.show(activity.get());
                    }
                });

                return cachedViewHolder.layout_SensorInfo;
            }
        }
    }

    /**
     * True only for the four colorimeter colour ids, and false when no parameters are held.
     */
    private boolean getIsColorimeter() {
        return (connectedSensorParameters!=null && (
                (connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_COLORIMETER_RED) ||
                (connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_COLORIMETER_GREEN) ||
                (connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_COLORIMETER_BLUE) ||
                (connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_COLORIMETER_ORANGE)));
    }

    /**
     * Sent from onStopAck after Calibrate for a colorimeter. Setting the started flag and clearing
     * calibrationClicked means the next stop acknowledgement ends the calibration instead of
     * starting another.
     */
    private void startColorimeterCalibration() {
        LoggerEventHandler.sharedInstance().sendContinuousCalibration(connectedSensorParameters.getUserSensorId(),
                connectedSensorParameters.getChannelNumber(),
                connectedSensorParameters.getSensorInfoClone(false).getSensorRangeIndex(),
                measuremnt,
                unit);
        isColorimeterCalibrationStarted = true;
        calibrationClicked = false;
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }


    /**
     * Result of a continuous calibration. For non-colorimeter sensors it stores a one-point
     * calibration with measured value readingValue1 minus offset; for example 400 and 25 give 375.
     * Then the wait ends, the list redraws and snapshots resume.
     */
    @Override
    public void onCalibrationOffsetReceived(int offset) {

        if(!getIsColorimeter()) {
            CalibrationData newData = LoggerEventHandler.sharedInstance().setChannelCalibration(
                    connectedSensorParameters.getChannelNumber(),
                    connectedSensorParameters.getSensorInfoClone(false).getSensorID(),
                    readingValue1, readingValue1 - offset, -1, -1,
                    measuremnt, unit, Calendar.getInstance().getTimeInMillis());

            connectedSensorParameters.addCalibrationData(newData);
        }
        waitForCalibrationAck = false;
        notifyDataSetChanged();
        scheduleSnapshot();

    }

    /**
     * Range names for the current measurement and view. The TreeMap yields ids in ascending order,
     * and the current id is swapped into position 0, so the other order can change. If anything
     * throws, the names gathered so far are returned.
     */
    List<String> getRangeStrings() {

        TreeMap<Integer, String> rangesParams = LoggerEventHandler.sharedInstance().getRangesParametersForSensor(
                connectedSensorParameters.getSensorInfoClone(false).getSensorID(), measuremnt, unit);

        List<String> ranges = new ArrayList<>();

        try {
            List<Integer> rangesIds = new ArrayList<>(rangesParams.keySet());
            int index = rangesIds.indexOf(connectedSensorParameters.getUserSensorId().getVal());
            if (index > 0) {
                Collections.swap(rangesIds, 0, index);
            }

            for (Integer key : rangesIds) {
                ranges.add(rangesParams.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ranges;
    }

    /**
     * True while a device-side calibration or CO2 reset is pending. It switches the button to
     * Cancel and shows the progress views. It is cleared by the ack path in onStatusArrived, by
     * onCalibrationOffsetReceived, by Cancel, or by onStopAck.
     */
    boolean waitForCalibrationAck = false;
    /**
     * Records the ack and asks for status. onStatusArrived then ends the wait and redraws, and
     * snapshots resume at once.
     */
    @Override
    public void onSetCalibrationAck() {
        calibrationAckRecieved = true;

        scheduleSnapshot();

        LoggerEventHandler.sharedInstance().getSDKInstance().sendStatus();

    }

    boolean calibrationAckRecieved = false;
    /**
     * Looks up the progress bar in the current layout each time. It is absent unless the
     * colorimeter row is showing, and the float is truncated, for example 42.9 to 42.
     */
    @Override
    public void onCalibrationProgressUpdate(float progress) {
        ProgressBar progressBar = findViewById(R.id.calibration_progressbar);
        if(progressBar != null){
            progressBar.setProgress((int)progress);
        }
    }

    /**
     * Same ordering as getRangeStrings. The key-set copy sits outside the try block, so only the
     * lookup and swap are guarded.
     */
    List<Integer> getRangeIds() {
        TreeMap<Integer, String> rangesParams = LoggerEventHandler.sharedInstance().getRangesParametersForSensor(
                connectedSensorParameters.getSensorInfoClone(false).getSensorID(), measuremnt, unit);

        List<Integer> rangesIds = new ArrayList<>(rangesParams.keySet());
        try {
            int index = rangesIds.indexOf(connectedSensorParameters.getUserSensorId().getVal());
            if (index > 0) {
                Collections.swap(rangesIds, 0, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rangesIds;
    }

    /**
     * True for the five ids that setBurnId maps. It dereferences connectedSensorParameters without
     * a null check.
     */
    boolean isBurnable() {
        return (connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.DT_MICROPHONE_PLUS_MINUS_2POINT5V ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.DT_FLOW_4_MPS ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.DT_SOIL_MOISTURE_200_CB ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.DT_HUMIDITY_5_PERCENT ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.DT_COLORIMETER_20_90_PERCENT);
    }

    /**
     * True for the five ids that setBurnId produces.
     */
    boolean isBurned() {
        return (connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_DT_MICROPHONE ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_DT_FLOW_4_MPS ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_DT_SOIL_MOISTURE_200_CB ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_DT_HUMIDITY ||
                connectedSensorParameters.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_DT_COLORIMETER_20_90_PERCENT);
    }

    /**
     * Normal exit. It returns RESULT_OK with an empty result intent.
     */
    private void exitActivity() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
