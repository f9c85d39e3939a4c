/*
 * Shows a settings screen for one connected sensor: one row per view of the chosen measurement
 * with the live reading, plus rows for manual calibration, set-as-zero and range selection where
 * the sensor supports them. The arguments name the sensor, measurement, view, channel and
 * subchannel. onCreateView loads the sensor's parameters, asks the logger for a snapshot, and
 * registers for logger events that refresh the reading and the rows. DataProvider builds a flat
 * list of ItemObjects tagged with Type ordinals, and ListAdapter shows the matching cell for each.
 * A range change takes three steps (picker sends stop, onStopAck sends set-range,
 * onSetSensorRangeArrived reloads), coordinated by static flags that all instances share.
 */
package fourier.milabx.settings.sensor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.annotation.ColorInt;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCalibrationType;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.MeasurementViewParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.libui.colorpicker.ColorPickerDialog;
import fourier.libui.colorpicker.ColorPickerDialogListener;
import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;
import fourier.libui.navigation.template.NavigationActivity;
import fourier.libui.pickerview.PickerView;
import fourier.milabx.R;
import fourier.milabx.common.MultiLevelListDataProvider;
import fourier.milabx.common.MultiLevelListFragment;
import fourier.milabx.data.BaseItemObject;
import fourier.milabx.data.DataManager;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.logger.LoggerEventHandler.LoggerEvent;
import fourier.milabx.settings.sensor.calibration.CalibrationFragment;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static fourier.milabx.logger.LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT;
import static fourier.milabx.logger.LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT;
import static fourier.milabx.logger.LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT;
import static fourier.milabx.logger.LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT;
import static fourier.milabx.logger.LoggerEventHandler.LoggerEvent.LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT;
import static fourier.milabx.logger.LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT;
import static fourier.milabx.logger.LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT;

public class SensorInfoFragment extends MultiLevelListFragment implements
        LoggerEventHandler.onRunStarted_Listener,
        LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onComFailed_Listener,
        LoggerEventHandler.onStopAck_Listener,
        LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onSetSensorRangeArrived_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener,
        ColorPickerDialogListener {
    /**
     * Used as the log prefix and as the fragment-manager tag when the color picker dialog is
     * shown.
     */
    static final String TAG = SensorInfoFragment.class.getName();
    /**
     * Passed to the color picker as its dialog id; onColorSelected does not check which id comes
     * back.
     */
    private static final int DIALOG_ID = 0;
    /**
     * Position of the chosen range, both in the picker options and in the sensor's range id list.
     * rangePickerCell sets it to the current range, onPicked sets it to the user's choice, and
     * onStopAck uses it to find the destination sensor id.
     */
    private int mLastSelection = 0;

    /**
     * Static, so these flags outlive each fragment instance and are seen by the next one. This one
     * is set when a set-range command is sent in onStopAck and cleared when the range reply
     * arrives.
     */
    private static boolean isWaitingOnSetRangeCmdArrived = false;
    /**
     * True while a stop acknowledgement is expected. onStopAck acts only while it is set, and
     * onCreateView sends a stop instead of a snapshot when it is still set.
     */
    private static boolean isWaitingOnStopCmdArrived = false;
    /**
     * Set by the range picker so that the next stop acknowledgement sends a set-range command
     * instead of a new snapshot.
     */
    private static boolean isWantsToSendSetRangeCmd = false;

    /**
     * Loaded from the sensor id argument and replaced with the destination sensor's parameters
     * after a range change.
     */
    private SensorParameters sensorParameters;
    private int measurementIndex = 0;
    private int viewIndex = 0;
    private int channelId = 0;
    private int subchannelId = 0;
    /**
     * Latest reading, taken from the first sample of each data packet. It is shown in the active
     * sensor row and stored as the zero offset when set-as-zero is checked.
     */
    private float value = 0.0f;

    /**
     * Kept between onStopAck and onSetSensorRangeArrived so the reply handler can reload
     * parameters for the sensor id that was requested.
     */
    private EnumSensors sourceSensorId;
    private EnumSensors destinationSensorId;
    private int changeRangeChannel;
    /**
     * Registered in onCreateView and unregistered in onDestroy with this same array, so both calls
     * always cover the same events.
     */
    LoggerEvent[] communicationEvents = {
            LOGGER_COM_FAILED_EVENT,
            LOGGER_RUN_ENDED_EVENT,
            LOGGER_RUN_STARTED_EVENT,
            LOGGER_STOP_ACK_EVENT,
            LOGGER_SET_SENSOR_RANGE_ARRIVED_EVENT,
            LOGGER_STATUS_ARRIVED_EVENT,
            LOGGER_DATAPACKET_ARRIVED_EVENT
    };


    /**
     * Only calibration rows react to a click. They open CalibrationFragment with the same argument
     * keys this fragment reads, so the calibration screen targets the same sensor, measurement,
     * view and channel.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
            ItemObject itemObject = (ItemObject) item;
            if (itemObject.type == Type.eCalibration.ordinal()) {
                mFragment = new CalibrationFragment();
                Bundle bundle = new Bundle();
                // Uses the current sensor id, which after a range change is the destination sensor
                // rather than the id passed in the arguments.
                bundle.putInt("EXTRA_SENSOR_ID", sensorParameters.getSensorID().getVal());
                bundle.putInt("EXTRA_SENSOR_MEASUREMENT_INDEX", measurementIndex);
                bundle.putInt("EXTRA_SENSOR_VIEW_INDEX", viewIndex);
                bundle.putInt("EXTRA_SENSOR_CHANNEL_INDEX", channelId);
                bundle.putInt("EXTRA_SENSOR_SUBCHANNEL_INDEX", subchannelId);
                mFragment.setArguments(bundle);

                ((MiLABXNavigationActivity) getActivity()).pushFragment(mFragment, NavigationActivity.animationType.RIGHT_TO_LEFT, true, false, false);
            }
        }

        @Override
        public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
            // The level is read and discarded, so group clicks have no effect here.
            itemInfo.getLevel();
        }

        private void showItemDescription(Object item, ItemInfo itemInfo) {

        }
    };

    /**
     * Leaves the stop flag alone while the active experiment reports it is running. Otherwise a
     * run start means no stop acknowledgement is still awaited.
     */
    @Override
    public synchronized void onRunStarted() {

        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()) return;

        isWaitingOnStopCmdArrived = false;

    }

    @Override
    public void onRunEnded() {

        // A finished run means no stop acknowledgement is still awaited.
        isWaitingOnStopCmdArrived = false;

    }

    @Override
    public void onStopAck() {

        // Only an expected acknowledgement is acted on. For a pending range change, the
        // destination sensor id is the range id at mLastSelection; for example, range ids [21, 22,
        // 23] with selection 2 send a set-range command from the current sensor to sensor 23 on
        // the current channel. Without a pending range change, a new snapshot is requested.
        if (isWaitingOnStopCmdArrived) {
            if (isWantsToSendSetRangeCmd) {
                ArrayList<Integer> rangeIds = sensorParameters.getRangeIds();
                sourceSensorId = sensorParameters.getSensorID();
                destinationSensorId = EnumSensors.toEnum(rangeIds.get(mLastSelection));
                changeRangeChannel = channelId;
                LoggerEventHandler.sharedInstance().sendSetRangeCmd(changeRangeChannel, sourceSensorId, destinationSensorId);
                isWaitingOnSetRangeCmdArrived = true;
                isWantsToSendSetRangeCmd = false;

            } else
                LoggerEventHandler.sharedInstance().sendSnapshotCmd(sensorParameters, measurementIndex, viewIndex);

        }
        // Cleared in every case, so a later, unrelated acknowledgement is ignored.
        isWaitingOnStopCmdArrived = false;

    }

    @Override
    public void onSetSensorRangeArrived() {
        // The range reply switches this screen to the destination sensor's parameters, so rows
        // rebuilt by notifyDataInvalidate show the new limits and range list.
        sensorParameters = LoggerEventHandler.sharedInstance().getSensorParameters(destinationSensorId);
        isWaitingOnSetRangeCmdArrived = false;
        notifyDataInvalidate();
    }

    @Override
    public void onStatusArrived(CDeviceStatus status) {
        // Any status report triggers a redraw of the existing rows.
        notifyDataSetChanged();
    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> data, int packetLenghth) {
        Log.d("_OPT_", "[ " + TAG + " ]" + "onDataPacketArrived()");

        // Packets can arrive before the list is set up; those are dropped. Only the first float of
        // the first array is kept as the reading, and the rows are rebuilt to show it.
        if (mListView != null && mListAdapter != null) {
            value = data.get(0)[0];
            notifyDataInvalidate();
        }
    }

    /**
     * Factory method for a new SensorInfoFragment; the parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of SensorInfoFragment.
     */
    public static SensorInfoFragment newInstance(String param1, String param2) {
        SensorInfoFragment fragment = new SensorInfoFragment();

        return fragment;
    }

    public SensorInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, no sensor is loaded, no command is sent, and the toolbar title is
        // left empty.
        if (getArguments() != null) {
            int sensorId = getArguments().getInt("EXTRA_SENSOR_ID");
            sensorParameters = LoggerEventHandler.sharedInstance().getSensorParameters(EnumSensors.toEnum(sensorId));

            measurementIndex = getArguments().getInt("EXTRA_SENSOR_MEASUREMENT_INDEX");
            viewIndex = getArguments().getInt("EXTRA_SENSOR_VIEW_INDEX");
            channelId = getArguments().getInt("EXTRA_SENSOR_CHANNEL_INDEX");
            subchannelId = getArguments().getInt("EXTRA_SENSOR_SUBCHANNEL_INDEX");
            value = 0.0f;

            // A normal entry requests a snapshot and then waits for its stop acknowledgement. If a
            // stop is still pending, for example one sent by onDestroy of a previous instance,
            // another stop is sent instead, and onStopAck starts the snapshot once it is
            // acknowledged.
            if (!isWaitingOnStopCmdArrived) {
                LoggerEventHandler.sharedInstance().sendSnapshotCmd(sensorParameters, measurementIndex, viewIndex);
                isWaitingOnStopCmdArrived = true;
            } else
                LoggerEventHandler.sharedInstance().sendStopCmd();
        }
        // Registers before the list is built, so replies to the command just sent reach this
        // instance.
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);

        super.onCreateView(inflater, container, savedInstanceState);

        // The data provider and adapter are attached after the base view is created, because the
        // adapter's cells read the provider through mDataProvider.
        setDataProvider(new DataProvider());
        setListAdapter(new ListAdapter());
        setOnItemClickListener(mOnItemClickListener);


        // Show the back button and the title
        Toolbar detailsToolbar = ((NavigationActivity) getActivity()).getDetailsToolbar();
        // Makes the back button and title of the shared details toolbar visible for this screen.
        View detailsToolbarLeftButton = detailsToolbar.findViewById(R.id.main_toolbar_left_button);
        View detailsToolbarTitleLayout = detailsToolbar.findViewById(R.id.main_toolbar_title_layout);

        detailsToolbarLeftButton.setVisibility(View.VISIBLE);
        detailsToolbarTitleLayout.setVisibility(View.VISIBLE);

        // The title has the form "name ( units )" for the selected view, with both parts
        // localized. For example, a sensor named Temperature with units °C gives "Temperature ( °C
        // )".
        if (sensorParameters != null)
            ((NavigationActivity) getActivity()).setTitleForDetailsToolbar(
                    AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensorParameters.getSensorName())
                            + " ( "
                            + AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensorParameters.getMeasurement(measurementIndex).getViews().get(viewIndex).getMeasuredUnitsName())
                            + " )");
        else
            ((NavigationActivity) getActivity()).setTitleForDetailsToolbar("");

        return mContentView;
    }

    @Override
    public void onDestroy() {
        // Leaving the screen stops the logger and marks a stop as pending. The next instance's
        // onCreateView therefore sends a stop first, then a snapshot once it is acknowledged.
        // Unregistering afterwards means this instance no longer receives that acknowledgement.
        super.onDestroy();

        LoggerEventHandler.sharedInstance().sendStopCmd();
        isWaitingOnStopCmdArrived = true;
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);

        SystemUtils.GC();
    }

    /**
     * Ordinals of these constants are stored in ItemObject.type and compared in the click listener
     * and in getViewForObject. eSensor1 to eSensor10 must stay consecutive, because DataProvider
     * numbers view rows by counting up from eSensor1.
     */
    enum Type {
        eBlank1,
        eBlank2,
        eBlank3,
        eCalibration,
        eSensor1,
        eSensor2,
        eSensor3,
        eSensor4,
        eSensor5,
        eSensor6,
        eSensor7,
        eSensor8,
        eSensor9,
        eSensor10,
        eSetZero,
        eRange,
        eRangePicker
    }

    /**
     * Builds the rows from the current sensor parameters each time the list asks for its data
     * source.
     */
    class DataProvider implements MultiLevelListDataProvider {
        protected List<BaseItemObject> mDataSource = new ArrayList<>();

        @Override
        public List<BaseItemObject> getSubItems(BaseItemObject item) {
            return item.children();
        }

        @Override
        public boolean isExpandable(BaseItemObject item) {
            // Only the range row is given a child (the picker), so it is the only expandable row.
            return item.getChildrenCount() == 0 ? false : true;
        }

        @Override
        public List<BaseItemObject> dataSource() {
            // The same list object is cleared and refilled, so any holder of an earlier result
            // sees the rebuilt rows.
            mDataSource.clear();

            Resources resources = getActivity().getApplicationContext().getResources();

            LoggerEventHandler.sharedInstance().getConnectedSensorsList();
            // The connected sensor is matched by id, channel and subchannel. The range ids that
            // decide whether the range section appears come from its info clone, not from
            // sensorParameters.
            ConnectedSensorParameters connectedSensorParameters = LoggerEventHandler.sharedInstance().connectedSensorById(sensorParameters.getSensorID(), channelId, subchannelId);
            ArrayList<Integer> rangeIds = connectedSensorParameters.getSensorInfoClone(false).getRangeIds();

            // The calibration row and a blank spacer appear only for measurements with a
            // calibration type other than none.
            if (sensorParameters.getMeasurement(measurementIndex).getCalibrationType() != EnumCalibrationType.e_none) {
                {
                    String title = resources.getString(R.string.calibration_manual_calibration);
                    String detail = "";
                    int type = Type.eCalibration.ordinal();
                    ItemObject calibrationItemObject = new ItemObject(null, title, detail, type, false);
                    mDataSource.add(calibrationItemObject);
                }
                {
                    int type = Type.eBlank1.ordinal();
                    ItemObject blankItemObject = new ItemObject(null, "", "", type, false);
                    mDataSource.add(blankItemObject);
                }
            }
            int type = Type.eSensor1.ordinal();

            // One row per view of the measurement. Each row shows the localized measurement name
            // and units, with the limits as detail; for example, a minimum of 0.0 and a maximum of
            // 100.0 give "[ 0.0 - 100.0 ]". On sensors that can set zero, ": true" or ": false" is
            // appended, depending on whether the zero offset is non-zero.
            for (int i = 0; i < sensorParameters.getMeasurement(measurementIndex).getViews().size(); i++) {
                String sensorUnits = AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensorParameters.getMeasurement(measurementIndex).getName()) + " " + AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensorParameters.getMeasurement(measurementIndex).getViews().get(i).getMeasuredUnitsName());
                String range = "[ ";
                range += Float.toString(sensorParameters.getMeasurement(measurementIndex).getViews().get(i).getMinimum()) + " - " + Float.toString(sensorParameters.getMeasurement(measurementIndex).getViews().get(i).getMaximum()) + " ]";
                String title = range;

                if (sensorParameters.getCanSetZero()) {
                    title += "\t" + resources.getString(R.string.calibration_set_as_zero) + ": " + Boolean.toString(!(connectedSensorParameters.getZeroOffset() == 0.0f));
                }

                // Only the row whose index equals viewIndex is marked active. That row alone shows
                // the live reading and the color picker.
                ItemObject sensorInfoObject = new ItemObject(null, sensorUnits, title, type++, i == viewIndex ? true : false);
                mDataSource.add(sensorInfoObject);
            }

            // A spacer and the set-as-zero row follow the view rows when the sensor allows
            // zeroing.
            if (sensorParameters.getCanSetZero()) /* Set Zero*/ {
                int bType = Type.eBlank2.ordinal();
                ItemObject blankItemObject = new ItemObject(null, "", "", bType, false);
                mDataSource.add(blankItemObject);
                String title = resources.getString(R.string.calibration_set_as_zero);
                String detail = "";
                ItemObject calibrationItemObject = new ItemObject(null, title, detail, Type.eSetZero.ordinal(), false);
                mDataSource.add(calibrationItemObject);
            }

            /* Range options */
            if (rangeIds.size() > 0) {
                int bType = Type.eBlank3.ordinal();
                ItemObject blankItemObject = new ItemObject(null, "", "", bType, false);
                mDataSource.add(blankItemObject);

                String first_v = Float.toString(sensorParameters.getMeasurement(measurementIndex).getViews().get(viewIndex).getMinimum());
                String last_v = Float.toString(sensorParameters.getMeasurement(measurementIndex).getViews().get(viewIndex).getMaximum());

                String name = resources.getString(R.string.select_range);
                String detail = first_v + " - " + last_v;
                ItemObject rangeObject = new ItemObject(null, name, detail, Type.eRange.ordinal(), false);
                mDataSource.add(rangeObject);

                rangeObject.addChild(new ItemObject(rangeObject, "", "", Type.eRangePicker.ordinal(), false));
            }

            return mDataSource;
        }
    }

    /**
     * One list row: the title, the detail text, the Type ordinal that picks its cell, and whether
     * it is the active view.
     */
    class ItemObject extends BaseItemObject {
        String title = "";
        String details = "";
        int type = 0;
        boolean active = false;

        public ItemObject(BaseItemObject parent, String title, String details, int type, boolean active) {
            super(parent);
            this.title = title;
            this.details = details;
            this.type = type;
            this.active = active;
        }
    }

    /**
     * Delegates the tree structure to the data provider and draws each row from one layout that
     * holds every cell variant.
     */
    class ListAdapter extends MultiLevelListAdapter {

        @Override
        public List<?> getSubObjects(Object object) {
            return mDataProvider.getSubItems((BaseItemObject) object);
        }

        @Override
        public boolean isExpandable(Object object) {
            return mDataProvider.isExpandable((BaseItemObject) object);
        }

        @Override
        public boolean isForceExpand(Object object) {
            // Rows are never expanded automatically; the range picker appears only when the user
            // expands the range row.
            return false;
        }

        @Override
        public View getViewForObject(int position, Object object, View convertView, ItemInfo itemInfo) {
            // One inflated layout holds every cell variant, and its lookups are cached in a
            // ViewHolder stored as the view's tag. Recycled views can come from a row of another
            // type, so every variant is hidden before the matching one is shown.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.sensor_info_layout, null);
                holder.calibrationCellLayout = (LinearLayout) convertView.findViewById(R.id.subtitle_item_custom_layout);
                holder.blankCellLayout1 = (LinearLayout) convertView.findViewById(R.id.blank_item_layout_1);

                holder.sensorInfoCellLayout1 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_1);
                holder.sensorInfoCellLayout2 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_2);
                holder.sensorInfoCellLayout3 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_3);
                holder.sensorInfoCellLayout4 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_4);
                holder.sensorInfoCellLayout5 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_5);
                holder.sensorInfoCellLayout6 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_6);
                holder.sensorInfoCellLayout7 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_7);
                holder.sensorInfoCellLayout8 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_8);
                holder.sensorInfoCellLayout9 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_9);
                holder.sensorInfoCellLayout10 = (FrameLayout) convertView.findViewById(R.id.sensor_info_cell_10);

                holder.blankCellLayout2 = (LinearLayout) convertView.findViewById(R.id.blank_item_layout_2);
                holder.setAsZeroCellLayout = (LinearLayout) convertView.findViewById(R.id.settings_boolean_item_layout);
                holder.blankCellLayout3 = (LinearLayout) convertView.findViewById(R.id.blank_item_layout_3);

                holder.rangeSectionCellLayout = (LinearLayout) convertView.findViewById(R.id.settings_list_section_custom_content);
                holder.rangePickerCellLayout = (LinearLayout) convertView.findViewById(R.id.options_picker_item_layout);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.calibrationCellLayout.setVisibility(View.GONE);
            holder.blankCellLayout1.setVisibility(View.GONE);

            holder.sensorInfoCellLayout1.setVisibility(View.GONE);
            holder.sensorInfoCellLayout2.setVisibility(View.GONE);
            holder.sensorInfoCellLayout3.setVisibility(View.GONE);
            holder.sensorInfoCellLayout4.setVisibility(View.GONE);
            holder.sensorInfoCellLayout5.setVisibility(View.GONE);
            holder.sensorInfoCellLayout6.setVisibility(View.GONE);
            holder.sensorInfoCellLayout7.setVisibility(View.GONE);
            holder.sensorInfoCellLayout8.setVisibility(View.GONE);
            holder.sensorInfoCellLayout9.setVisibility(View.GONE);
            holder.sensorInfoCellLayout10.setVisibility(View.GONE);

            holder.blankCellLayout2.setVisibility(View.GONE);
            holder.setAsZeroCellLayout.setVisibility(View.GONE);
            holder.blankCellLayout3.setVisibility(View.GONE);

            holder.rangeSectionCellLayout.setVisibility(View.GONE);
            holder.rangePickerCellLayout.setVisibility(View.GONE);

            holder.itemObject = (ItemObject) object;

            Resources resources = getActivity().getApplicationContext().getResources();

            // Each Type maps to exactly one cell. eSensorN uses sensor cell N, so a view's
            // position decides which of the ten sensor cells shows it.
            if (holder.itemObject.type == Type.eCalibration.ordinal()) {
                holder.calibrationCellLayout.setVisibility(View.VISIBLE);
                calibrationCell(resources, holder.calibrationCellLayout, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor1.ordinal()) {
                holder.sensorInfoCellLayout1.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout1, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor2.ordinal()) {
                holder.sensorInfoCellLayout2.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout2, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor3.ordinal()) {
                holder.sensorInfoCellLayout3.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout3, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor4.ordinal()) {
                holder.sensorInfoCellLayout4.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout4, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor5.ordinal()) {
                holder.sensorInfoCellLayout5.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout5, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor6.ordinal()) {
                holder.sensorInfoCellLayout6.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout6, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor7.ordinal()) {
                holder.sensorInfoCellLayout7.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout7, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor8.ordinal()) {
                holder.sensorInfoCellLayout8.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout8, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor9.ordinal()) {
                holder.sensorInfoCellLayout9.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout9, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eSensor10.ordinal()) {
                holder.sensorInfoCellLayout10.setVisibility(View.VISIBLE);
                sensorCell(resources, holder.sensorInfoCellLayout10, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eBlank1.ordinal()) {
                holder.blankCellLayout1.setVisibility(View.VISIBLE);
            } else if (holder.itemObject.type == Type.eBlank2.ordinal()) {
                holder.blankCellLayout2.setVisibility(View.VISIBLE);
            } else if (holder.itemObject.type == Type.eBlank3.ordinal()) {
                holder.blankCellLayout3.setVisibility(View.VISIBLE);
            } else if (holder.itemObject.type == Type.eRange.ordinal()) {
                holder.rangeSectionCellLayout.setVisibility(View.VISIBLE);
                rangeCell(resources, holder.rangeSectionCellLayout, (ItemObject) object, itemInfo);
            } else if (holder.itemObject.type == Type.eSetZero.ordinal()) {
                holder.setAsZeroCellLayout.setVisibility(View.VISIBLE);
                canSetZeroCell(resources, holder.setAsZeroCellLayout, (ItemObject) object);
            } else if (holder.itemObject.type == Type.eRangePicker.ordinal()) {
                holder.rangePickerCellLayout.setVisibility(View.VISIBLE);
                rangePickerCell(resources, holder.rangePickerCellLayout, (ItemObject) object, itemInfo);
            }

            return convertView;
        }

        /**
         * Cached lookups for every cell variant in sensor_info_layout, filled once when the view
         * is inflated.
         */
        private class ViewHolder {
            LinearLayout calibrationCellLayout; // calibration
            LinearLayout blankCellLayout1; // blank
            FrameLayout sensorInfoCellLayout1; // sensor
            FrameLayout sensorInfoCellLayout2; // sensor
            FrameLayout sensorInfoCellLayout3; // sensor
            FrameLayout sensorInfoCellLayout4; // sensor
            FrameLayout sensorInfoCellLayout5; // sensor
            FrameLayout sensorInfoCellLayout6; // sensor
            FrameLayout sensorInfoCellLayout7; // sensor
            FrameLayout sensorInfoCellLayout8; // sensor
            FrameLayout sensorInfoCellLayout9; // sensor
            FrameLayout sensorInfoCellLayout10; // sensor
            LinearLayout blankCellLayout2; // blank
            LinearLayout setAsZeroCellLayout; // Set Zero
            LinearLayout blankCellLayout3; // blank
            LinearLayout rangeSectionCellLayout; // Range
            LinearLayout rangePickerCellLayout; // Range Picker

            ItemObject itemObject;
        }
    }

    /**
     * Calibration row: a title and a blue left arrow; the detail label is hidden.
     */
    void calibrationCell(Resources resources, View convertView, ItemObject itemObject) {
        TextView title = (TextView) convertView.findViewById(R.id.titleLabel);
        title.setText(itemObject.title);
        TextView detail = (TextView) convertView.findViewById(R.id.detailsLabel);
        detail.setVisibility(View.GONE);
        ImageView accesoryImage = (ImageView) convertView.findViewById(R.id.accessoryImageView);
        accesoryImage.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_left_blue));

        convertView.setBackgroundColor(Color.WHITE);
    }

    /**
     * A color equal to the stored one is ignored. A new color is saved for the current measurement
     * and view, a shared-preferences change notification is posted, and the rows are redrawn.
     */
    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        ConnectedSensorParameters mConnectedSensorParameters = LoggerEventHandler.sharedInstance().connectedSensorById(sensorParameters.getSensorID(), channelId, subchannelId);
        if (mConnectedSensorParameters.getColor(measurementIndex, viewIndex) != color) {
            mConnectedSensorParameters.setColor(color, measurementIndex, viewIndex);
            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), null);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /*
    sensor info cell
     */
    void sensorCell(Resources resources, View convertView, ItemObject itemObject) {

        // When no color has been chosen, the default plot color is taken from the sensor's
        // position in the connected sensors list and the measurement index.
        ConnectedSensorParameters mConnectedSensorParameters = LoggerEventHandler.sharedInstance().connectedSensorById(sensorParameters.getSensorID(), channelId, subchannelId);

        int firstColor = 0;
        int firstColorIndex = 0;
        // Integer.MAX_VALUE means no user color is set, so the default plot color is used
        if (mConnectedSensorParameters.getColor(measurementIndex, viewIndex) == Integer.MAX_VALUE) {
            firstColorIndex = LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(mConnectedSensorParameters);
            firstColor = AppUtils.getPlotColor(firstColorIndex, measurementIndex);
        }
        else
            firstColor = mConnectedSensorParameters.getColor(measurementIndex, viewIndex);

        TextView readingTextView = (TextView) convertView.findViewById(R.id.readingValue);
        TextView text = (TextView) convertView.findViewById(R.id.textLabel);
        TextView detail = (TextView) convertView.findViewById(R.id.detailsLabel);
        TextView sensorIcon = (TextView) convertView.findViewById(R.id.icon);

        // The active row shows the live reading, colored icon and color picker. Inactive rows are
        // grayed out and show the sensor icon on a dark gray circle.
        if (itemObject.active) {
            // The tag is set here and cleared in the inactive branch, because the same view can be
            // reused for another row.
            convertView.setTag("SENSOR_INFO");

            // Three decimal places in the default locale, e.g. a reading of 12.34567 shows as
            // "12.346".
            readingTextView.setText(String.format("%.03f", value));
            // The reading is tinted only if the sensor is still found in the connected sensors
            // list, i.e. its index is not negative.
            if (mConnectedSensorParameters != null && LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(mConnectedSensorParameters) >= 0)
                readingTextView.setBackgroundColor(firstColor);

            convertView.setEnabled(true);
            text.setTextColor(Color.BLACK);
            detail.setTextColor(Color.BLACK);

            Bitmap b = AppUtils.createColoredCircleWithBorderBitmap(48, firstColor, Color.WHITE);

            sensorIcon.setTextSize(32);
            sensorIcon.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "sensors.ttf"));
            sensorIcon.setBackground(new BitmapDrawable(getResources(), b));
            sensorIcon.setText(AppUtils.getSensorIconUnicode(mConnectedSensorParameters.getUserSensorId()));

            // An effectively final copy, so the click listener below can capture the color.
            int finalFirstColor = firstColor;
            // Tapping the icon opens a color picker preset to the current color, with alpha
            // enabled and presets disabled. The choice comes back to this fragment through
            // onColorSelected.
            convertView.findViewById(R.id.icon_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                            .setDialogType(0)
                            .setAllowPresets(false)
                            .setDialogId(DIALOG_ID)
                            .setColor(finalFirstColor)
                            .setShowAlphaSlider(true)
                            .create();
                    dialog.setColorPickerDialogListener(SensorInfoFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), TAG);
                }
            });
        } else {
            convertView.setTag("");

            readingTextView.setText("");
            readingTextView.setBackgroundColor(Color.LTGRAY);
            convertView.setEnabled(false);
            text.setTextColor(Color.LTGRAY);
            detail.setTextColor(Color.LTGRAY);

            Bitmap b = AppUtils.createColoredCircleWithBorderBitmap(48, Color.DKGRAY, Color.WHITE);

            sensorIcon.setTextSize(32);
            sensorIcon.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "sensors.ttf"));
            sensorIcon.setBackground(new BitmapDrawable(getResources(), b));
            sensorIcon.setText(AppUtils.getSensorIconUnicode(mConnectedSensorParameters.getUserSensorId()));
        }
        text.setText(itemObject.title);
        detail.setText(itemObject.details);

        convertView.setBackgroundColor(Color.WHITE);
    }

    /*
    Can set zero cell
     */
    void canSetZeroCell(Resources resources, View convertView, ItemObject itemObject) {
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(itemObject.title);

        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        iconView.setVisibility(View.GONE);

        ConnectedSensorParameters mConnectedSensorParameters = LoggerEventHandler.sharedInstance().connectedSensorById(sensorParameters.getSensorID(), channelId, subchannelId);

        CircleCheckBox checkBox = (CircleCheckBox) convertView.findViewById(R.id.checkbox);
        // The checked state comes from the stored offset, so each redraw reflects what the logger
        // currently holds.
        checkBox.setChecked(!(mConnectedSensorParameters.getZeroOffset() == 0.0f));
        checkBox.setOnCheckedChangeListener(new CircleCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CircleCheckBox checkBox, boolean isChecked) {
                if (isChecked)
                    LoggerEventHandler.sharedInstance().setZeroCalibration(channelId, sensorParameters.getSensorID(), value, measurementIndex, viewIndex);
                else
                    LoggerEventHandler.sharedInstance().setZeroCalibration(channelId, sensorParameters.getSensorID(), 0.0f, measurementIndex, viewIndex);
            }
        });
        convertView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Range section row: the title, the current limits, and an arrow pointing up when expanded and
     * down when collapsed.
     */
    void rangeCell(Resources resources, View convertView, ItemObject itemObject, ItemInfo itemInfo) {
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(itemObject.title);

        TextView details = (TextView) convertView.findViewById(R.id.details);
        details.setText(itemObject.details);

        ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.arrow_icon);
        if (itemInfo.isExpanded())
            arrowImageView.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_blue));
        else
            arrowImageView.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
    }

    /**
     * Range picker row: the options are the range labels in ascending key order of the TreeMap,
     * and the current range is preselected.
     */
    void rangePickerCell(Resources resources, View convertView, ItemObject itemObject, ItemInfo itemInfo) {

        ArrayList<Integer> rangeIds = sensorParameters.getRangeIds();

        LinearLayout titlePanel = (LinearLayout) convertView.findViewById(R.id.title_panel);
        titlePanel.setVisibility(View.GONE);

        PickerView picker = (PickerView) convertView.findViewById(R.id.picker_value_0);
        picker.setVisibility(View.VISIBLE);

        TreeMap<Integer, String> rangeParametersMap = LoggerEventHandler.sharedInstance().getRangesParametersForSensor(sensorParameters.getSensorID(), measurementIndex, viewIndex);

        ArrayList<String> optionsArrayList = new ArrayList<String>();
        int index = 0;

        // Fill optionsArray and determine index of current range
        for (Map.Entry<Integer, String> entry : rangeParametersMap.entrySet()) {
            optionsArrayList.add(entry.getValue());
            // The range id list is indexed with the same counter as the map entries, so both must
            // be in the same order. For example, range ids [21, 22, 23] with current sensor 22
            // select position 1. If nothing matches, the previous selection is kept.
            if (sensorParameters.getSensorID().getVal() == rangeIds.get(index))
                mLastSelection = index;
            index++;
        }

        picker.setSelections(optionsArrayList, mLastSelection);

        picker.setOnPickChangeListener(new PickerView.OnPickerListener() {
            @Override
            public void onPicked(int selected) {
                // Picking the already selected range sends nothing.
                if (mLastSelection == selected)
                    return;

                // A range change starts by stopping the logger. The set-range command itself goes
                // out from onStopAck once the stop is acknowledged.
                mLastSelection = selected;
                isWaitingOnStopCmdArrived = true;
                isWantsToSendSetRangeCmd = true;
                LoggerEventHandler.sharedInstance().sendStopCmd();
            }

            @Override
            public void onPicking(int selected) {

            }
        });
    }

    /**
     * Communication failures are not handled here, and the pending-command flags stay as they are.
     */
    @Override
    public void onComFailed(EnumCommFailedReason reason)
    {

    }

}
