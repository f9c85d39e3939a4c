/*
 * Lists the sensors the logger reports so the user can tick which measurements to record. Pending
 * choices live in the shared static LoggerEventHandler.mSelectedSensorsListCache until Apply, or
 * the yes button of the back prompt, writes them into the real selection list. On every refresh,
 * DataProvider rebuilds ItemObject rows from the connected-sensors list and marks each row
 * selected when its key is in the cache; ListAdapter then draws those rows as generic, section,
 * single or child-measurement views. Ticks edit the cache by the key
 * sensorId#channelId#measurement#view and then check that some sampling rate still fits every
 * cached sensor, plus camera compatibility when the launching intent asks for it. onCreate
 * registers the logger listener that onDestroy removes, and onDestroy also fixes the stored
 * experiment rate.
 */
package fourier.milab.ui.common.activity.sensor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorMeasurementParameters;
import com.talvatra.lab_mate.SensorParameters;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.MultiLevelListDataProvider;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the status, communication-failure and goodbye listeners so the list refreshes when
 * the logger reports. Each callback posts its work with runOnUiThread before touching the cache or
 * the views.
 */
public class MiLABXConnectedSensorActivity extends MiLABXBaseActivity implements LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onComFailed_Listener, LoggerEventHandler.onGoodByeSent_Listener {

    private static final String TAG = "MiLABXConnectedSensorActivity";
    /**
     * Boolean intent extra key. While the launching intent holds true under it, each sensor the
     * user ticks is checked against the internal camera. The turn-off-camera choice in the camera
     * dialog removes the extra, so later ticks skip the check.
     */
    public static final String CAMERA_OPEN_TAG="isCameraOpen";
    private MultiLevelListView listView_Sensors;
    private ListAdapter listView_Adapter;
    private DataProvider dataProvider_Sensors;
    private TextView textView_Title;
    /**
     * Snapshot of the real selection list's keys as last seen. mergeNewlySelectedIntoCache
     * compares against it to find keys added elsewhere since then. It is refreshed after every
     * merge and seeded in onCreate once the cache is filled.
     */
    private final Set<String> lastKnownSelectedKeys = new HashSet<>();
    /**
     * The same array is passed to registerCommunicationListener in onCreate and to
     * unregisterCommunicationListener in onDestroy, so both calls cover exactly these three
     * events.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT};
    private ImageButton imageButton_Apply;

    @Override
    public void onStatusArrived(CDeviceStatus status) {
        // The merge runs before the rebuild so that sensors selected elsewhere in the meantime
        // already show as ticked in the rows DataProvider recreates.
        runOnUiThread(() -> {
            mergeNewlySelectedIntoCache();
            notifyDataSetChanged();
        });
    }

    /**
     * Copies into the cache only the keys that have appeared in the real selection list since the
     * last snapshot, so the user's pending unticks are not undone. Example: snapshot {A},
     * selection list {A, B}, and a cache the user emptied by unticking A. B is put into the cache,
     * A stays out, and the snapshot becomes {A, B}.
     */
    void mergeNewlySelectedIntoCache() {
        ConcurrentHashMap<String, ConnectedSensorParameters> selectedSensorsList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        for (Map.Entry<String, ConnectedSensorParameters> entry: selectedSensorsList.entrySet()) {
            if (!lastKnownSelectedKeys.contains(entry.getKey())) {
                LoggerEventHandler.mSelectedSensorsListCache.put(entry.getKey(), entry.getValue());
            }
        }
        // Replacing the snapshot means a key is merged at most once. Without this, a sensor the
        // user unticked would reappear in the cache on the next status.
        lastKnownSelectedKeys.clear();
        lastKnownSelectedKeys.addAll(selectedSensorsList.keySet());
    }

    /**
     * The row whose generic or ISE list screen was opened most recently. onActivityResult reads
     * its sensor and channel ids and returns early while this is null.
     */
    ItemObject generic;

    @Override
    public void onComFailed(EnumCommFailedReason comFailedReason){
        // A failed communication only triggers a rebuild; the cache is not merged here.
        runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public void onGoodByeSent(){
        // The goodbye event also only rebuilds the rows from the current connected-sensors list.
        runOnUiThread(this::notifyDataSetChanged);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This shared multilevel list layout supplies the close, back and apply buttons, the title
        // and the list view looked up below.
        setContentView(R.layout.activity_milabx_common_multilevel_list_activity);

        // Back presses, the close button and the back button all go through finishOnBack. Every
        // exit except Apply therefore runs the same check for unsaved cache changes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishOnBack();
            }
        });
        // Stops a touch outside the window from finishing the activity and bypassing the
        // unsaved-changes check in finishOnBack.
        setFinishOnTouchOutside(false);

        ImageButton imageButton_Close = findViewById(R.id.imageButton_Close);
        imageButton_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnBack();
            }
        });

        ImageButton imageButton_Back = findViewById(R.id.imageButton_Back);
        imageButton_Back.setOnClickListener(view -> finishOnBack());


        textView_Title = findViewById(R.id.textView_Title);
        textView_Title.setText(R.string.app_connected_sensors);

        listView_Sensors = findViewById(R.id.listView_Common);
        // Divider removed and cache colour hint set to 0, so rows are drawn without separators on
        // a transparent background hint.
        listView_Sensors.getListView().setDivider(null);
        listView_Sensors.getListView().setCacheColorHint(0);

        // The data provider must be set before the adapter. setListAdapter returns without
        // attaching anything while dataProvider_Sensors is still null.
        setDataProvider(new DataProvider());
        setListAdapter(new ListAdapter());

        listView_Sensors.setOnItemClickListener(listView_ItemClickListener);

        imageButton_Apply = findViewById(R.id.imageButton_Apply);
        // Apply writes the cache into the real selection list without asking, sets RESULT_OK and
        // closes. Unlike the yes button in finishOnBack, it does not call
        // saveUserSelectedSensorsList itself.
        imageButton_Apply
                .setOnClickListener(view -> {
                    // Apply Sensors selection
                    updateSensorSelectionFromSelectionCache();

                    setResult(RESULT_OK);

                    // Close activity
                    finish();
                });

        // The cache is filled from the selection list only on first creation. After the activity
        // is recreated, the cache keeps the edits the user had not yet applied.
        if (savedInstanceState == null) {
            updateSensorSelectionCacheFromSelectionList(true);
        }
        // The snapshot is taken after the cache fill, so the first status event merges only keys
        // that are added after this point.
        lastKnownSelectedKeys.clear();
        lastKnownSelectedKeys.addAll(LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet());
        // register as a listener to the device status samples
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);

    }

    // -----------------------------------------------------------------------------------------
    // SENSOR SELECTION CACHE OPERATIONS
    // -----------------------------------------------------------------------------------------

    /**
     * Filter sensor selection cache w/ sensor selection list
     */
    void updateSensorSelectionCacheFromSelectionList(boolean allowEmpty) {
        // Delegates to the shared handler and passes allowEmpty through unchanged. onCreate passes
        // true.
        LoggerEventHandler.sharedInstance().updateSensorSelectionCacheFromSelectionList(allowEmpty);
    }

    /**
     * Update sensor selection list w/ sensor selection cache (addition and removal)
     */
    void updateSensorSelectionFromSelectionCache() {
        // Delegates to the shared handler. Callers here invoke it on Apply and on the yes button
        // of the back prompt, and then finish the activity.
        LoggerEventHandler.sharedInstance().updateSensorSelectionFromSelectionCache();
    }

    // -----------------------------------------------------------------------------------------
    // LISTENERS
    // -----------------------------------------------------------------------------------------

    OnItemClickListener listView_ItemClickListener = new OnItemClickListener() {

        // Row taps toggle selection and edit the cache the same way the checkboxes do. Generic
        // rows are ignored, and so are ISE rows whose sensorId equals their genericId; their list
        // button opens a chooser instead.
        public void onItemClicked(
                MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {

            // if the generic tag is selected we should do nothing
            if (isGeneric(item)) return;
            // if the sensor tag is selected we should do nothing unless its old generic or ise sensor
            if (isISE(item) && !isOldSensor(item))
                return;
            // Swap select state
            ((ItemObject) item).isSelected = !((ItemObject) item).isSelected;


            // Cache key format used throughout: sensorId#channelId#measurement#view. For example,
            // sensor 7, channel 2, measurement 0, view 1 gives "7#2#0#1". The subchannel is not
            // part of the key, although it is used to look up the connected sensor.
            String key = ((ItemObject) item).sensorId + "#" + ((ItemObject) item).channelId + "#" + ((ItemObject) item).measurement + "#" + ((ItemObject) item).view;
            ConnectedSensorParameters cChannelItem = LoggerEventHandler.sharedInstance().getConnectedSensor(
                    ((ItemObject) item).sensorId,
                    ((ItemObject) item).channelId,
                    ((ItemObject) item).subchannelId);
            // When no connected sensor matches these ids, the cache stays as it was.
            if (cChannelItem == null) return;
            if (((ItemObject) item).isSelected) {
                // containsKey keeps an existing entry instead of replacing its value with the
                // freshly looked-up parameters.
                if (!LoggerEventHandler.mSelectedSensorsListCache.containsKey(key)) {
                    LoggerEventHandler.mSelectedSensorsListCache.put(key, cChannelItem);
                }

                //Verify compatibility with internal camera
                checkCompatibilityWithCamera(cChannelItem, (ItemObject) item);
            } else {
                LoggerEventHandler.mSelectedSensorsListCache.remove(key);
            }
            // Redraws the existing row objects. Unlike notifyDataSetChanged of the activity, it
            // does not rebuild them from the connected-sensors list.
            listView_Sensors.notifyDataSetChanged();
        }

        public void onGroupItemClicked(
                MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {

        }
    };

    // -----------------------------------------------------------------------------------------
    // CONNECTED SENSORS LIST ADAPTER SUPPORT
    // -----------------------------------------------------------------------------------------
    private static class ItemObject extends BaseItemObject {

        /**
         * Row model. Generic rows and section parents carry -1 as measurement and view; selectable
         * rows carry the measurement index and the unit index read from preferences. sensorId
         * holds the user sensor id and genericId the generic sensor id, and isOldSensor treats a
         * row as old when the two differ.
         */
        private final String name;
        private final int measurement;
        private final int view;

        private final int sensorId;
        private final int channelId;
        private final int subchannelId;

        /**
         * Set by DataProvider from the cache on every rebuild and toggled by row clicks and
         * checkbox changes. Because rows are recreated on each rebuild, the cache, not this flag,
         * is what lasts.
         */
        private boolean isSelected = false;
        /**
         * The plot colour while the row is selected. A cleared row holds 0x00FFFFFF (alpha zero)
         * or Integer.MIN_VALUE, depending on which path cleared it. The value is passed to the
         * settings screen and written back into the connected sensor.
         */
        private int color;
        private final int genericId;


        public ItemObject(BaseItemObject parent, String name, int sensorId, int genericId, int measurement, int view, int channelId, int subchannelId, int color) {
            super(parent);

            this.name = name;
            this.measurement = measurement;
            this.view = view;

            this.sensorId = sensorId;
            this.channelId = channelId;
            this.subchannelId = subchannelId;
            this.color = color;
            this.genericId = genericId;

        }

        public String getName() {
            return name;
        }

        public int getMeasurement() {
            return this.measurement;
        }

        public int getView() {
            return this.view;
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
            this.isSelected = selected;
        }

    }

    /**
     * Adapter over the DataProvider tree. Level-0 objects are generic, section or single rows;
     * level-1 objects are the measurement children of a section.
     */
    private class ListAdapter extends MultiLevelListAdapter {

        public List<?> getSubObjects(Object object) {
            // Children come straight from the item's own child list, which DataProvider filled
            // during the last rebuild.
            return dataProvider_Sensors.getSubItems((BaseItemObject) object);
        }

        public boolean isExpandable(Object object) {
            return dataProvider_Sensors.isExpandable((BaseItemObject) object);
        }

        /**
         * Never forces expansion. Sections open only through expendNode, either automatically when
         * a child is selected or through the arrow.
         */
        public boolean isForceExpand(Object object) {
            return false;
        }

        /**
         * Builds or reuses a row view through a ViewHolder stored as the view's tag. The view then
         * shows one of three card layouts depending on the item's level and kind.
         */
        public View getViewForObject(int position, Object object, View convertView, final ItemInfo itemInfo) {

            // Objects
            final ItemObject itemObject = (ItemObject) object;
            // Extra
            final ViewHolder viewHolder;

            // View element
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(MiLABXConnectedSensorActivity.this).inflate(R.layout.layout_connected_sensors_layout, null);
                viewHolder.layout_Sensor = convertView.findViewById(R.id.sensors_layout);
                viewHolder.layout_Generic = convertView.findViewById(R.id.genericsensors_layout);
                viewHolder.layout_Section = convertView.findViewById(R.id.sensor_section_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // All three cards are hidden first, so a recycled view shows only the card chosen
            // below for this object.
            viewHolder.layout_Sensor.setVisibility(View.GONE);
            viewHolder.layout_Generic.setVisibility(View.GONE);
            viewHolder.layout_Section.setVisibility(View.GONE);
            // The holder keeps the item now bound, so the list-button click handlers act on the
            // row currently shown rather than on the item that was bound when the handler was
            // created.
            viewHolder.itemObject = itemObject;
            //Check  if Sensor Still Active
            ConnectedSensorParameters cChannelItem = LoggerEventHandler.sharedInstance().findSensorInConnectedSensorsList(
                    itemObject.sensorId,
                    itemObject.channelId,
                    itemObject.subchannelId);
            // Level 0 is a top-level row; level 1 is a measurement under a section.
            if (itemInfo.getLevel() == 0) {
                //if the tag is generic here we should show generic tag
                if (isGeneric(itemObject) || (isISE(itemObject)) && !isOldSensor(itemObject)) {
                    // The expand arrow starts hidden and is shown again further down only for old
                    // sensors.
                    ImageView imageViewExpand = viewHolder.layout_Generic.findViewById(R.id.accessoryButtonView);
                    imageViewExpand.setVisibility(View.GONE);
                    viewHolder.layout_Generic.setVisibility(View.VISIBLE);
                    ImageView imageViewList = viewHolder.layout_Generic.findViewById(R.id.imageView_GenericList3);
                    imageViewList.setBackgroundResource(R.drawable.ic_list_white_24dp);
                    imageViewList.setVisibility(View.VISIBLE);
                    imageViewList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Generic or old items open the generic list. Any other item that is
                            // ISE opens the ISE list.
                            if (isGeneric(viewHolder.itemObject) || isOldSensor(viewHolder.itemObject))
                                displayGenericList(viewHolder.itemObject);
                            else
                            if (isISE(viewHolder.itemObject))
                                displayISEList(viewHolder.itemObject);
                        }
                    });
                    TextView textViewTitle = viewHolder.layout_Generic.findViewById(R.id.titleLabel);
                    textViewTitle.setText(itemObject.getName());
                    TextView textViewDetails = viewHolder.layout_Generic.findViewById(R.id.detailsLabel);
                    textViewDetails.setVisibility(View.GONE);
                    // Selected generic rows get a coloured background; all others are reset to
                    // white, which also clears the colour on a recycled view.
                    if (itemObject.getSelected()) {
                        viewHolder.layout_Generic.setBackgroundColor(Color.parseColor("#00BCD4"));
                    } else {
                        viewHolder.layout_Generic.setBackgroundColor(Color.WHITE);
                    }
                    if (isOldSensor(object)) {
                        imageViewExpand.setVisibility(View.VISIBLE);
                    } else {
                        imageViewExpand.setVisibility(View.GONE);
                    }
                } else {

                    // Every other top-level item uses the section card, either as a collapsible
                    // header over several measurements or as a single selectable row.
                    viewHolder.layout_Section.setVisibility(View.VISIBLE);
                    TextView titleLabel = viewHolder.layout_Section.findViewById(R.id.sectionTitle);
                    titleLabel.setText(itemObject.getName());
                    ImageView image_Arrow = viewHolder.layout_Section.findViewById(R.id.section_arrow_icon);
                    // Old sensors get a list button that opens the generic or ISE chooser,
                    // following the same rule as the generic card.
                    if (isOldSensor(itemObject)) {
                        ImageView imageViewList = viewHolder.layout_Section.findViewById(R.id.imageView_GenericList1);
                        imageViewList.setBackgroundResource(R.drawable.ic_list_white_24dp);
                        imageViewList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isGeneric(viewHolder.itemObject) || isOldSensor(viewHolder.itemObject))
                                    displayGenericList(viewHolder.itemObject);
                                else
                                if (isISE(viewHolder.itemObject))
                                    displayISEList(viewHolder.itemObject);
                            }
                        });
                        imageViewList.setVisibility(View.VISIBLE);
                    }
                    // The list button is only kept for generic adapters
                    if (itemObject.genericId != EnumSensors.EN_GENERIC_ADAPTER.getVal() &&
                            itemObject.genericId != EnumSensors.EN_GENERIC_ADAPTER_8V.getVal() ) {
                        ImageView imageViewList = viewHolder.layout_Section.findViewById(R.id.imageView_GenericList1);
                        imageViewList.setVisibility(View.GONE);
                    }

                    LinearLayout layout_Selections = viewHolder.layout_Section.findViewById(R.id.section_sensor_circlebox_layout);
                    // With more than one child, the row is a header. Its own checkbox area is
                    // hidden, and the measurements below it are selected individually.
                    if (itemObject.getChildrenCount() > 1) {
                        titleLabel.setTextColor(Color.WHITE);
                        titleLabel.setAllCaps(true);

                        // Hide sections
                        View sectionStatus = viewHolder.layout_Section.findViewById(R.id.layout_SectionContent);
                        sectionStatus.setBackgroundResource(R.drawable.layout_section_with_gradient_light_grey);
                        layout_Selections.setVisibility(View.GONE);

                        // Expand if children selected
                        for (int i = 0; i < itemObject.getChildrenCount(); i++) {
                            if (((ItemObject) (itemObject.children().get(i))).isSelected) {
                                listView_Sensors.expendNode(itemInfo);
                                break;
                            }
                        }

                        // The arrow icon follows the node's current expansion state, which the
                        // auto-expand above may just have changed.
                        if (itemInfo.isExpanded()) {
                            image_Arrow.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                        }
                        else {
                            image_Arrow.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                        }
                        image_Arrow.setContentDescription("Show/hide measurements");

                        image_Arrow.setVisibility(View.VISIBLE);
                        image_Arrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The arrow toggles expansion and reads isExpanded at click time,
                                // not at bind time.
                                if (!itemInfo.isExpanded()) {
                                    listView_Sensors.expendNode(itemInfo);
                                } else {
                                    listView_Sensors.collapseNode(itemInfo);
                                }
                            }
                        });

                    } else {
                        // Sensor selection on
                        titleLabel.setTextColor(Color.BLACK);
                        // A section with at most one child is itself the selectable row, with
                        // checkbox, colour and a settings arrow.
                        titleLabel.setAllCaps(false);
                        View sectionStatus = viewHolder.layout_Section.findViewById(R.id.layout_SectionContent);
                        sectionStatus.setBackgroundResource(R.drawable.list_item_background_1);
                        layout_Selections.setVisibility(View.VISIBLE);

                        // Show settings button
                        image_Arrow.setVisibility(View.VISIBLE);
                        // Here the arrow opens sensor settings instead of toggling expansion.
                        image_Arrow.setImageResource(R.drawable.ic_forward_black_24dp);
                        image_Arrow.setContentDescription("Sensor settings");

                        image_Arrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Display Sensor settings
                                displaySensorSettings(itemObject);
                            }
                        });
                        // The separate colour swatch is hidden; the checkbox carries the plot
                        // colour.
                        ImageView imageView_Color = layout_Selections.findViewById(R.id.section_sensor_color);
                        imageView_Color.setVisibility(View.INVISIBLE);

                        // The item is stored as the checkbox tag so the listener reads the row
                        // currently bound, even after the view has been recycled for another item.
                        CircleCheckBox circleCheckBox = layout_Selections.findViewById(R.id.section_sensor_selection);
                        // Tag check box
                        circleCheckBox.setTag(itemObject);

                        circleCheckBox.setContentDescription("Sensor checkbox: "
                                .concat(circleCheckBox.isChecked() ? "selected" : "not selected"));

                        // For selected rows, the colour comes from resolvePlotColor, using the
                        // user sensor id, the colour stored on the connected sensor for this
                        // measurement and view, and a palette colour picked by the sensor's index
                        // and measurement.
                        if (itemObject.isSelected) {
                            if (cChannelItem != null) {
                                int sensorIndex = LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(cChannelItem);
                                itemObject.color = AppUtils.resolvePlotColor(cChannelItem.getUserSensorId(), cChannelItem.getColor(itemObject.getMeasurement(), itemObject.getView()) ,AppUtils.getPlotColor(sensorIndex, itemObject.getMeasurement()));
                                circleCheckBox.setCheckedColor(itemObject.color);
                            }
                            circleCheckBox.setChecked(true, true);
                        } else {
                            // 0x00FFFFFF has zero alpha. It is used as the cleared colour when
                            // binding an unselected row.
                            itemObject.color = 0x00FFFFFF;
                            circleCheckBox.setChecked(false, true);
                            circleCheckBox.setCheckedColor(itemObject.color);
                        }
                        // Tick flow: update the cache and colour, check that a common sampling
                        // rate still exists, store the colour on the connected sensor, check the
                        // camera when ticking, then redraw.
                        circleCheckBox.setOnCheckedChangeListener((checkBox, isCheck) -> {
                            ItemObject currentItem = (ItemObject) checkBox.getTag();
                            // Same key format as the row click handler, so both paths edit the
                            // same cache entry.
                            String key = currentItem.sensorId + "#" + currentItem.channelId + "#" + currentItem.measurement + "#" + currentItem.view;
                            ConnectedSensorParameters connectedSensor = LoggerEventHandler.sharedInstance().getConnectedSensor(
                                    currentItem.sensorId,
                                    currentItem.channelId,
                                    currentItem.subchannelId);
                            // When the sensor has disconnected, nothing is changed.
                            if (connectedSensor == null) {
                                return;
                            }
                            if (isCheck) {
                                if (!LoggerEventHandler.mSelectedSensorsListCache.containsKey(key)) {
                                    LoggerEventHandler.mSelectedSensorsListCache.put(key, connectedSensor);
                                }
                                // The sensor index used for the palette colour is looked up from
                                // the connected sensor captured when the row was bound.
                                int sensorIndex = LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(cChannelItem);
                                currentItem.color = AppUtils.resolvePlotColor(connectedSensor.getUserSensorId(), connectedSensor.getColor(currentItem.getMeasurement(), currentItem.getView()) ,AppUtils.getPlotColor(sensorIndex, currentItem.getMeasurement()));
                                checkBox.setCheckedColor(currentItem.color);
                            } else {
                                // Unticking sets the colour to Integer.MIN_VALUE and drops the
                                // key; the checkbox itself is given the zero-alpha colour.
                                currentItem.color = Integer.MIN_VALUE;
                                checkBox.setCheckedColor(0x00FFFFFF);
                                LoggerEventHandler.mSelectedSensorsListCache.remove(key);
                            }

                            // Recomputed from the cache just edited. An empty result means no rate
                            // lies within every cached sensor's limits at once.
                            ArrayList<String> rates = eliminateRates();

                            // When no rate fits, closing the dialog removes the key again and
                            // redraws. isSelected is not updated on this path.
                            if (rates.size() == 0) {
                                Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXConnectedSensorActivity.this, getString(R.string.app_name), getString(R.string.sensor_rate_not_match, currentItem.name)
                                        , getString(R.string.common_close),
                                        new CustomDialog.DialogListener() {
                                            @Override
                                            public void onNegativeButton(){
                                                currentItem.color = Integer.MIN_VALUE;
                                                checkBox.setCheckedColor(0x00FFFFFF);
                                                LoggerEventHandler.mSelectedSensorsListCache.remove(key);
                                                listView_Adapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onPositiveButton() {}
                                        });
                                // Shows the dialog only if it was created and is not already on
                                // screen.
                                if (dialog != null && !dialog.isShowing()) {
                                    dialog.show();
                                }
                            } else {
                                // Records the new state on the row only when at least one rate is
                                // still allowed.
                                currentItem.setSelected(isCheck);
                            }
                            // The row colour, including Integer.MIN_VALUE after an untick, is
                            // written into the connected sensor for this measurement and view.
                            connectedSensor.setColor (currentItem.color, currentItem.measurement, currentItem.view);
                            // The camera check runs only on ticking.
                            if (isCheck)
                                checkCompatibilityWithCamera(cChannelItem, currentItem);
                            // Redraws the rows so colours and ticks match the new cache.
                            listView_Adapter.notifyDataSetChanged();
                        });

                    }
                    // The icon is a glyph from the sensors.ttf asset font, looked up by sensor id
                    // and drawn over a circle bitmap built with size 48, a blue fill and a white
                    // border.
                    TextView textView_SensorIcon = viewHolder.layout_Section.findViewById(R.id.sensor_icon);
                    Bitmap bitmap = AppUtils.createColoredCircleWithBorderBitmap(48, 0xFF007DC3, Color.WHITE);
                    textView_SensorIcon.setTextSize(32);
                    Typeface font = Typeface.createFromAsset(getAssets(), "sensors.ttf");
                    textView_SensorIcon.setTypeface(font);
                    textView_SensorIcon.setBackground(new BitmapDrawable(getResources(), bitmap));
                    textView_SensorIcon.setText(LabmatesHandler.getSensorIconUnicodeByLabmateID(EnumSensors.toEnum(itemObject.sensorId)));
                    textView_SensorIcon.setVisibility(View.VISIBLE);


                }
            } else if (itemInfo.getLevel() == 1) {
                // Level-1 row: one measurement of a multi-measurement sensor, with its own
                // checkbox and settings arrow.
                viewHolder.layout_Sensor.setVisibility(View.VISIBLE);

                ImageView image_Arrow = viewHolder.layout_Sensor.findViewById(R.id.accessoryImageView);
                image_Arrow.setImageResource(R.drawable.ic_forward_black_24dp);

                image_Arrow.setOnClickListener((View view) -> {
                    // Display Sensor settings
                    displaySensorSettings(itemObject);
                });

                // The swatch is hidden here too; colour is shown on the checkbox.
                View imageView_Color = viewHolder.layout_Sensor.findViewById(R.id.sensor_color);
                imageView_Color.setVisibility(View.INVISIBLE);

                CircleCheckBox circleCheckBox = viewHolder.layout_Sensor.findViewById(R.id.sensor_selection);
                // The colour is reset before binding so a recycled view does not show the previous
                // item's colour.
                circleCheckBox.setCheckedColor(0x00FFFFFF);
                // Tag check box
                circleCheckBox.setTag(itemObject);

                // The unit index is read from preferences for this sensor and measurement, with 0
                // when the sensor is no longer connected.
                int measurementUnit;
                if (cChannelItem != null) {
                    measurementUnit = MiLABXSharedPreferences.measurementUnitIndex(MiLABXConnectedSensorActivity.this , cChannelItem.getUserSensorId(), itemObject.getMeasurement());
                } else  measurementUnit = 0;
                if (cChannelItem != null && measurementUnit >=  cChannelItem.getSensorInfoClone(false).getMeasurementsCount()) {
                    // Fall back to the first unit when the stored index is out of range
                    measurementUnit = 0;
                }
                // Same colour rules as the single-row checkbox: a resolved plot colour when
                // selected, 0x00FFFFFF when not.
                if (itemObject.isSelected) {
                    if (cChannelItem != null) {
                        int sensorIndex = LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(cChannelItem);
                        itemObject.color = AppUtils.resolvePlotColor(cChannelItem.getUserSensorId(), cChannelItem.getColor(itemObject.getMeasurement(), itemObject.getView()) ,AppUtils.getPlotColor(sensorIndex, itemObject.getMeasurement()));
                        circleCheckBox.setCheckedColor(itemObject.color);
                    }
                    circleCheckBox.setChecked(true, true);
                } else {
                    itemObject.color = 0x00FFFFFF;
                    circleCheckBox.setChecked(false, true);
                    circleCheckBox.setCheckedColor(itemObject.color);
                }
                // Same flow as the single-sensor checkbox above, including the camera check.
                circleCheckBox.setOnCheckedChangeListener((checkBox, isCheck) -> {
                    // The item is read back from the tag, as in the single-row listener.
                    ItemObject currentItem = (ItemObject) checkBox.getTag();

                    String key = currentItem.sensorId + "#" + currentItem.channelId + "#" + currentItem.measurement + "#" + currentItem.view;
                    ConnectedSensorParameters connectedSensor = LoggerEventHandler.sharedInstance().getConnectedSensor(
                            currentItem.sensorId,
                            currentItem.channelId,
                            currentItem.subchannelId);
                    // When the sensor has disconnected, nothing is changed.
                    if (connectedSensor == null) {
                        return;
                    }
                    if (isCheck) {
                        if (!LoggerEventHandler.mSelectedSensorsListCache.containsKey(key)) {
                            LoggerEventHandler.mSelectedSensorsListCache.put(key, connectedSensor);
                        }

                        // The palette index comes from the connected sensor captured at bind time,
                        // while the stored colour comes from the one just looked up.
                        int sensorIndex = LoggerEventHandler.sharedInstance().indexOfSensorInConnecteddSensorsList(cChannelItem);
                        currentItem.color = AppUtils.resolvePlotColor(connectedSensor.getUserSensorId(), connectedSensor.getColor(currentItem.getMeasurement(), currentItem.getView()) ,AppUtils.getPlotColor(sensorIndex, currentItem.getMeasurement()));
                        checkBox.setCheckedColor(currentItem.color);
                    } else {
                        currentItem.color = Integer.MIN_VALUE;
                        checkBox.setCheckedColor(0x00FFFFFF);
                        LoggerEventHandler.mSelectedSensorsListCache.remove(key);
                    }
                    // Empty means the edited cache has no sampling rate common to all its sensors.
                    ArrayList<String> rates = eliminateRates();

                    if (rates.size() == 0) {
                        // Closing this dialog removes the key again, resets the colour and
                        // redraws; isSelected stays as it was.
                        Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXConnectedSensorActivity.this, getString(R.string.app_name), getString(R.string.sensor_rate_not_match, currentItem.name)
                                , getString(R.string.common_close),
                                new CustomDialog.DialogListener() {

                                    @Override
                                    public void onNegativeButton() {
                                        currentItem.color = Integer.MIN_VALUE;
                                        checkBox.setCheckedColor(0x00FFFFFF);
                                        LoggerEventHandler.mSelectedSensorsListCache.remove(key);
                                        listView_Adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onPositiveButton() {
                                    }
                                });
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }
                    } else {
                        // The row keeps the new state only when a rate still fits.
                        currentItem.setSelected(isCheck);
                    }
                    // The colour is stored on the connected sensor for this measurement and view.
                    connectedSensor.setColor (currentItem.color, currentItem.measurement, currentItem.view);
                    if (isCheck)
                        checkCompatibilityWithCamera(connectedSensor, currentItem);
                    listView_Adapter.notifyDataSetChanged();
                });

                // The label uses the clamped unit index. Any exception, including a missing
                // connected sensor, leaves the text "Empty".
                TextView _textView = viewHolder.layout_Sensor.findViewById(R.id.sensor_name);
                try
                {
                    _textView.setText(AppUtils.localizedFullSensorName(MiLABXConnectedSensorActivity.this, cChannelItem.getSensorInfoClone(false), ((ItemObject) object).getMeasurement(), measurementUnit));
                }
                catch (Exception _e) {
                    _textView.setText("Empty");
                }

            }
            return convertView;
        }

        /**
         * Holds the three cards looked up once at inflation, plus the item currently bound, for
         * the click handlers.
         */
        private class ViewHolder {

            ItemObject itemObject;
            CardView layout_Sensor;
            CardView layout_Generic;
            CardView layout_Section;
        }

    } // Class ListAdapter

    // -----------------------------------------------------------------------------------------
    // DATABASE AND DATA PROVIDER SUPPORT
    // -----------------------------------------------------------------------------------------
    private class DataProvider implements MultiLevelListDataProvider {

        /**
         * One list reused across rebuilds. It is cleared at the start of each dataSource call, so
         * callers always get this same instance.
         */
        private List<BaseItemObject> dataSource_Sensors = new ArrayList<>();

        public List<BaseItemObject> getSubItems(BaseItemObject object) {

            // Children come straight from the row's own list.
            return object.children();
        }

        public boolean isExpandable(BaseItemObject object) {

            // Only section parents receive children, so only they are expandable.
            return object.getChildrenCount() != 0;
        }

        /**
         * Rebuilds every row from the live connected-sensors list. Each refresh therefore creates
         * new ItemObject instances, and their selection is restored from the cache through
         * isSensorSelected.
         */
        public List<BaseItemObject> dataSource() {

            dataSource_Sensors.clear();

            ArrayList<ConnectedSensorParameters> sensors = LoggerEventHandler
                            .sharedInstance().getConnectedSensorsList();
            // A null connected-sensors list yields an empty row list.
            if(sensors == null) {
                return dataSource_Sensors;
            }

            // If there are any sensors
            for (ConnectedSensorParameters eachSensor : sensors) {

                SensorParameters sensorInfo = eachSensor.getSensorInfoClone(false);

                if (sensorInfo != null) {

                    // Hide device internal camera
                    if (sensorInfo.getSensorID().getVal() == EnumSensors.DEVICE_INTERNAL_CAMERA.getVal()) {
                        continue;
                    }
                    ArrayList<SensorMeasurementParameters> measurements = sensorInfo.getMeasurements();
                    // Sensors with no measurements are skipped, except the internal heart-rate
                    // sensor. The camera was already skipped above.
                    if (measurements.size() == 0 && sensorInfo.getSensorID() != EnumSensors.DEVICE_INTERNAL_CAMERA && sensorInfo.getSensorID() != EnumSensors.DEVICE_INTERNAL_HEART_RATE) {
                        continue;
                    }
                    ItemObject itemObject;
                    int userSensorId = eachSensor.getUserSensorId().getVal();
                    int genericId = eachSensor.getGenericSensorId().getVal();
                    // ---------------------------- Sensor update section  ----------------------------
                    if((LoggerEventHandler.sharedInstance().updateSensorGenericType(eachSensor.getGenericSensorId()) != EnumSensorAdapterType.e_noAdapter &&
                            LoggerEventHandler.sharedInstance().updateSensorGenericType(eachSensor.getUserSensorId()) != EnumSensorAdapterType.e_noAdapter )
                            && (eachSensor.getGenericSensorId().getVal() == eachSensor.getUserSensorId().getVal())) {
                        // If this is a generic
                        itemObject = new ItemObject(null,AppUtils.localizedFullSensorName(MiLABXConnectedSensorActivity.this, eachSensor.getSensorInfoClone(false), -1, -1),
                                userSensorId,genericId, -1, -1, eachSensor.getChannelNumber(), eachSensor.getSubChannelNumber(),Integer.MIN_VALUE);
                        dataSource_Sensors.add(itemObject);
                    } else if (measurements.size() > 1) {
                        // If this is a section
                        ItemObject parentObject = new ItemObject(null, AppUtils.localizedFullSensorName(MiLABXConnectedSensorActivity.this, eachSensor.getSensorInfoClone(false), -1, -1),
                                userSensorId, genericId, -1, -1, eachSensor.getChannelNumber(), eachSensor.getSubChannelNumber(),
                                Integer.MIN_VALUE);
                        dataSource_Sensors.add(parentObject);
                        // If this is row
                        int counter = -1;
                        for (SensorMeasurementParameters measurement : measurements) {
                            counter++;
                            int measurementUnit = MiLABXSharedPreferences.measurementUnitIndex(MiLABXConnectedSensorActivity.this, eachSensor.getUserSensorId(), counter);

                            // Label is measurement based
                            String name = AppUtils.localizeString(getPackageName(), MiLABXConnectedSensorActivity.this.getApplicationContext(), measurement.getName());

                            ItemObject childObject;
                            childObject = new ItemObject(parentObject, name, userSensorId, genericId, counter, measurementUnit,
                                    eachSensor.getChannelNumber(), eachSensor.getSubChannelNumber(),
                                    eachSensor.getColor(counter, measurementUnit)
                            );
                            parentObject.addChild(childObject);

                            // Each child's tick is restored from the cache on every rebuild.
                            if(isSensorSelected(eachSensor,childObject.getMeasurement(), childObject.getView())) childObject.setSelected(true); else childObject.setSelected(false);
                        }
                    } else {
                        // If this is row
                        int measurementUnit = MiLABXSharedPreferences.measurementUnitIndex(MiLABXConnectedSensorActivity.this, eachSensor.getUserSensorId(), 0);
                        int color = eachSensor.getColor(0, measurementUnit);

                        itemObject = new ItemObject(null, AppUtils.localizedFullSensorName(MiLABXConnectedSensorActivity.this, eachSensor.getSensorInfoClone(false), 0, measurementUnit),
                                userSensorId, genericId,
                                0, measurementUnit,
                                eachSensor.getChannelNumber(), eachSensor.getSubChannelNumber(),
                                color);
                        dataSource_Sensors.add(itemObject);

                        // The tick is restored from the cache as for children.
                        if(isSensorSelected(eachSensor,itemObject.getMeasurement(), itemObject.getView())) itemObject.setSelected(true); else itemObject.setSelected(false);
                    }
                }

            }

            return dataSource_Sensors;
        }
    }

    /**
     * True when some cache entry has a non-null value with the same user sensor id and a key
     * containing user#channel#measurement#view. Example: sensor 7 on channel 2 with measurement 1
     * and view 0 matches the key "7#2#1#0".
     */
    public boolean isSensorSelected(ConnectedSensorParameters selectedSensor, int measurement, int view) {
        for (Map.Entry<String, ConnectedSensorParameters> entry : LoggerEventHandler.mSelectedSensorsListCache.entrySet()) {
            if(entry.getValue() != null && entry.getValue().getUserSensorId().getVal() == selectedSensor.getUserSensorId().getVal() && entry.getKey().contains(selectedSensor.getUserSensorId().getVal() + "#" + selectedSensor.getChannelNumber() + "#" + measurement + "#" + view)) {
                return true;
            }

        }

        return false;
    }


    private void setDataProvider(DataProvider provider) {
        // Must run before setListAdapter, which returns early without a provider.
        this.dataProvider_Sensors = provider;
    }

    /**
     * Attaches the adapter and loads the first rows. It does nothing while no data provider is
     * set.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        if (this.dataProvider_Sensors == null) {
            return;
        }
        this.listView_Adapter = listAdapter;

        listView_Sensors.setAdapter(listView_Adapter);

        this.listView_Adapter.setDataItems(dataProvider_Sensors.dataSource());
    }

    public void onResume() {
        super.onResume();

        // Rebuilds on resume so changes made in the settings or chooser screens appear.
        notifyDataSetChanged();
    }

    /**
     * Asks before leaving only when the cache holds a key with no non-null match in the real
     * selection list. Example: cache {A, B} and selection {A} prompts because of B. Cache {A} and
     * selection {A, B} does not prompt, so the cache is cleared and the caller gets
     * RESULT_CANCELED.
     */
    void finishOnBack() {
        ConcurrentHashMap<String, ConnectedSensorParameters> selected_sensors = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        boolean needDialog = false;
        for (Map.Entry<String, ConnectedSensorParameters> entry : LoggerEventHandler.mSelectedSensorsListCache.entrySet()) {
            boolean restoredIntoMainArray = false;
            for (Map.Entry<String, ConnectedSensorParameters> mainListEntry : selected_sensors.entrySet()) {
                if (mainListEntry.getValue() != null && (entry.getKey().compareTo(mainListEntry.getKey()) == 0)) {

                    if (entry.getValue() != null) {
                        restoredIntoMainArray = true;
                        break;
                    }
                }
                // The flag is reset after every non-matching entry. It ends true only when the
                // loop broke on a matching key whose cache value is non-null.
                restoredIntoMainArray = false;
            }
            if (!restoredIntoMainArray) {
                needDialog = true;
                break;
            }
        }
        // No clears the cache and cancels. Yes applies the cache to the selection list, saves it
        // through saveUserSelectedSensorsList and returns RESULT_OK.
        if (needDialog) {
            // Ask whether to keep the changed selection
            Dialog dialog = DialogUtils.createAlertWithTwoButtons(this, getString(R.string.app_name), getString(R.string.common_save_mesage),
                    getString(R.string.common_no),
                    getString(R.string.common_yes),
                    new CustomDialog.DialogListener() {
                        @Override
                        public void onNegativeButton() {
                            LoggerEventHandler.mSelectedSensorsListCache.clear();
                            Intent intent = new Intent();
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }

                        @Override
                        public void onPositiveButton() {
                            // Apply Sensors selection
                            updateSensorSelectionFromSelectionCache();
                            LoggerEventHandler.sharedInstance().saveUserSelectedSensorsList();
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } else {
            // With nothing new in the cache, it is cleared and the caller gets RESULT_CANCELED.
            LoggerEventHandler.mSelectedSensorsListCache.clear();
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If the stored experiment rate is not among the rates eliminateRatesValues returns, the
        // first of them is stored instead. An empty list leaves the stored rate unchanged.
        List<EnumExperimentRate> rates = AppUtils.eliminateRatesValues();
        if (rates.size() != 0) {
            boolean found = false;
            for (EnumExperimentRate rate : rates) {
                // Rates are compared by enum ordinal.
                if (rate.ordinal() == ExperimentSharedPreferences.sharedInstance().getRate().ordinal()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ExperimentSharedPreferences.sharedInstance().setRate(rates.get(0));
            }
        }

        // Unregisters the same three events registered in onCreate.
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);

        // Asks SystemUtils to run its GC helper after teardown.
        SystemUtils.GC();

    }

    /**
     * Notify data set changed
     */
    public void notifyDataSetChanged() {
        // Rebuilds the rows from the live connected-sensors list. It does nothing before onCreate
        // has set both the provider and the adapter.
        if (dataProvider_Sensors != null) {
            if (listView_Adapter != null) {
                listView_Adapter.setDataItems(dataProvider_Sensors.dataSource());
            }
        }
    }

    /**
     * Shown when a ticked sensor cannot work with the internal camera. "Change sensor" drops the
     * row's key from the cache and unticks it. "Turn off camera" removes CAMERA_OPEN_TAG from this
     * activity's intent, so checkCompatibilityWithCamera skips later ticks.
     */
    private void showIncompatibleWithCameraMsg(ItemObject item) {
        String sensorName = item.name;
        String msg = "%s\n\n%s";
        // The message combines the sensor-specific text and the question, separated by a blank
        // line.
        String fullMsg = String.format(msg,getString(R.string.sensor_cannot_work_with_camera, sensorName), getString(R.string.what_would_you_like_to_do) );
        Dialog _dialog = DialogUtils.createAlertWithTwoButtons(this, getString(R.string.selected_sensors_incompatible_with_camera) ,
                fullMsg, getString(R.string.change_sensor),
                getString(R.string.turn_off_camera), new CustomDialog.DialogListener() {
                    @Override
                    public void onNegativeButton() {
                        // Change sensor pressed
                        String key = item.sensorId + "#" + item.channelId + "#" + item.measurement + "#" + item.view;
                        LoggerEventHandler.mSelectedSensorsListCache.remove(key);

                        item.setSelected(false);
                        listView_Sensors.notifyDataSetChanged();
                    }

                    @Override
                    public void onPositiveButton() {
                        // Turn off camera pressed
                        getIntent().removeExtra(CAMERA_OPEN_TAG);
                        listView_Sensors.notifyDataSetChanged();

                    }
                });
        _dialog.show();
    }

    /**
     * Returns RATE_CODE_MAX_RATE, the value minRate is initialised with. getAllowedMaxRate uses it
     * as the connection limit for BLE.
     */
    public static EnumExperimentRate getBleMaxRate() {
        EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_MAX_RATE;
        ConnectedSensorParameters connectedSensorParameters;
        for (Map.Entry<String, ConnectedSensorParameters> entry :
                LoggerEventHandler.mSelectedSensorsListCache.entrySet()) {
            connectedSensorParameters = entry.getValue();
            if (connectedSensorParameters.getSensorInfoClone(false) != null) {

                EnumSensors ss = connectedSensorParameters.getUserSensorId();
                if (EnumSensors.isDeviceInternalSensor(ss)) {
                    continue;
                }
            }
        }
        return minRate;

    }

    /**
     * Upper rate limit, set by the number of cached selections and the connection type. Zero or
     * one selection gets the connection maximum: 50000 per second for Bluetooth, USB and any other
     * type, and getBleMaxRate for BLE. Two or three get 10000, four or five get 1000, six to ten
     * get 500, and more get 10 per second. Example: four selections give 1000 per second.
     */
    public static EnumExperimentRate getAllowedMaxRate() {
        EnumExperimentRate allowedHighestRate;
        // Every branch below overwrites this starting value.
        allowedHighestRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        int numberOfSensorsSelected = LoggerEventHandler.mSelectedSensorsListCache.size();


        EnumExperimentRate max;
        LoggerEventHandler handler = LoggerEventHandler.sharedInstance();
        switch (handler.getConnectionType()) {
            case eConnectedWithBlueTooth:
                max = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
                break;
            case eConnectedWithUsb:
                max = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
                break;
            case eConnectedWithBle:
                max = getBleMaxRate();
                break;
            default:
                max = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
        }

        if (numberOfSensorsSelected <= 1) {
            allowedHighestRate = max;
        } else if (numberOfSensorsSelected <= 3) {
            allowedHighestRate = EnumExperimentRate.RATE_CODE_10000_PER_SECOND;
        } else if (numberOfSensorsSelected <= 5) {
            allowedHighestRate = EnumExperimentRate.RATE_CODE_1000_PER_SECOND;
        } else if (numberOfSensorsSelected <= 10) {
            allowedHighestRate = EnumExperimentRate.RATE_CODE_500_PER_SECOND;
        } else {
            allowedHighestRate = EnumExperimentRate.RATE_CODE_10_PER_SECOND;
        }

        return allowedHighestRate;
    }


    /**
     * Returns, as strings, every rate allowed for the whole cached selection, from the highest
     * ordinal down. It starts with the range from RATE_CODE_EVERY_1_HOUR to 50000 per second, caps
     * the top at getAllowedMaxRate, then narrows the range by each sensor's own minimum and
     * maximum rate. Callers treat an empty result as "no common rate".
     */
    public static ArrayList<String> eliminateRates() {
        EnumExperimentRate min, max;
        min = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        max = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;
        ArrayList<String> rates = new ArrayList<>();
        // Without a handler, the result is an empty list, the same signal as no common rate.
        if (LoggerEventHandler.sharedInstance() == null) {
            return rates;
        }

        EnumExperimentRate allowedMax = getAllowedMaxRate();
        // Keeps whichever of the two has the lower ordinal, so the count-based limit can only
        // lower the top.
        max = max.ordinal() > allowedMax.ordinal() ? allowedMax : max;


        for (String key : LoggerEventHandler.mSelectedSensorsListCache.keySet()) {
            ConnectedSensorParameters value = LoggerEventHandler.mSelectedSensorsListCache.get(key);
            // Entries without sensor info do not narrow the range.
            if (value == null || value.getSensorInfoClone(false) == null) {
                continue;
            }
            // The lowest rate rises to the highest sensor minimum, and the top falls to the lowest
            // sensor maximum.
            if (value.getSensorInfoClone(false).getMinRate().ordinal() > min.ordinal()) {
                min = value.getSensorInfoClone(false).getMinRate();
            }
            if (value.getSensorInfoClone(false).getMaxRate().ordinal() < max.ordinal()) {
                max = value.getSensorInfoClone(false).getMaxRate();
            }
        }
        // The ranges don't overlap. Example: one sensor's minimum at ordinal 4 and another's
        // maximum at ordinal 3 give an empty list.
        if (min.ordinal() > max.ordinal()) {
            return rates;
        }

        // Example: a minimum at ordinal 2 and a maximum at ordinal 5 yield the rates at ordinals
        // 5, 4, 3 and 2, in that order.
        for (int i = max.ordinal(); i >= min.ordinal(); i--) {
            rates.add(EnumExperimentRate.values()[i].toString());
        }
        return rates;
    }

    /**
     * Shows the camera dialog when the intent flag is set and the handler reports that the
     * sensor's user id cannot work with the internal camera. Any exception, for example from a
     * null cChannelItem, is printed and sent to Crashlytics instead of being propagated.
     */
    private void checkCompatibilityWithCamera(ConnectedSensorParameters cChannelItem, ItemObject currentItem ){
        try {
            boolean isCameraOpenIntent = getIntent().getBooleanExtra(CAMERA_OPEN_TAG, false);
            if (isCameraOpenIntent) {
                if (!LoggerEventHandler.sharedInstance().isSensorWorkWithInternalCamera(cChannelItem.getUserSensorId())) {
                    showIncompatibleWithCameraMsg(currentItem);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }

    /**
     * Connected sensor settings
     */
    final int REQUEST_SENSOR_SETTINGS = 1028;
    /**
     * Request codes let onActivityResult tell a result from the chooser apart from one from the
     * settings screen.
     */
    final int REQUEST_GENERIC_SENSOR_LIST = 32;


    /**
     * Remembers the item in generic before launching the chooser, because onActivityResult needs
     * its sensor and channel ids. The extras are the row's sensor, channel, subchannel,
     * measurement and view.
     */
    void displayGenericList(ItemObject item) {
        generic = item;
        Intent i = new Intent(this, MiLABXGenericSensorsListActivity.class);
        i.putExtra("EXTRA_SENSOR_ID", item.sensorId);
        i.putExtra("EXTRA_SENSOR_CHANNEL_INDEX", item.channelId);
        i.putExtra("EXTRA_SENSOR_SUBCHANNEL_INDEX", item.subchannelId);
        i.putExtra("EXTRA_SENSOR_MEASUREMENT_INDEX", item.measurement);
        i.putExtra("EXTRA_SENSOR_VIEW_INDEX", item.view);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivityForResult(i, REQUEST_GENERIC_SENSOR_LIST);
    }

    /**
     * Launches the same chooser with the same extras and request code as displayGenericList, and
     * also remembers the item in generic.
     */
    void displayISEList (ItemObject item) {
        generic = item;
        Intent i = new Intent(this, MiLABXGenericSensorsListActivity.class);
        i.putExtra("EXTRA_SENSOR_ID", item.sensorId);
        i.putExtra("EXTRA_SENSOR_CHANNEL_INDEX", item.channelId);
        i.putExtra("EXTRA_SENSOR_SUBCHANNEL_INDEX", item.subchannelId);
        i.putExtra("EXTRA_SENSOR_MEASUREMENT_INDEX", item.measurement);
        i.putExtra("EXTRA_SENSOR_VIEW_INDEX", item.view);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivityForResult(i, REQUEST_GENERIC_SENSOR_LIST);
    }

    /**
     * Opens sensor settings for the row and also passes its current colour. It does not set
     * generic.
     */
    void displaySensorSettings(ItemObject item) {

        Intent i = new Intent(this, MiLABXSensorSettingsActivity.class);
        i.putExtra("EXTRA_SENSOR_ID", item.sensorId);
        i.putExtra("EXTRA_SENSOR_CHANNEL_INDEX", item.channelId);
        i.putExtra("EXTRA_SENSOR_VIEW_COLOR", item.color);
        i.putExtra("EXTRA_SENSOR_SUBCHANNEL_INDEX", item.subchannelId);
        i.putExtra("EXTRA_SENSOR_MEASUREMENT_INDEX", item.measurement);
        i.putExtra("EXTRA_SENSOR_VIEW_INDEX", item.view);

        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivityForResult(i, REQUEST_SENSOR_SETTINGS);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context handed in is replaced by one built from the application and the selected
        // language, so this screen uses that language.
        newBase = Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true);
        super.attachBaseContext(newBase);
    }

    /*
     * tag is generic if the sensor's adapter type is a generic adapter
     */
    boolean isGeneric(Object item) {
        // Generic when the handler maps the row's sensor id to the e_generic or e_generic8v
        // adapter type.
        return  ((LoggerEventHandler.sharedInstance().updateSensorGenericType(EnumSensors.toEnum(((ItemObject) item).getSensorId())) == EnumSensorAdapterType.e_generic ||
                LoggerEventHandler.sharedInstance().updateSensorGenericType(EnumSensors.toEnum(((ItemObject) item).getSensorId())) == EnumSensorAdapterType.e_generic8v));
    }
    /*
     * if sensorId is not equal to genericId then tag is old
     */
    boolean isOldSensor(Object item) {
        // Old when the user sensor id differs from the generic id. DataProvider builds generic
        // rows only when the two ids are equal.
        return  ((ItemObject) item).sensorId != ((ItemObject) item).genericId;
    }
    /*
     * if sensorId is ISE then tag is ISE Sensor
     */
    boolean isISE(Object item) {
        // ISE when the handler maps the row's sensor id to the e_ise_sensor adapter type.
        return  LoggerEventHandler.sharedInstance().updateSensorGenericType(EnumSensors.toEnum(((ItemObject) item).getSensorId())) == EnumSensorAdapterType.e_ise_sensor;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches require generic to be set; only displayGenericList and displayISEList set
        // it.
        if (generic == null)
            return;
        int sensorId;
        switch (requestCode) {
            case REQUEST_GENERIC_SENSOR_LIST: {
                if (resultCode == RESULT_OK) {
                    // The chooser returns SENSOR_ID. Picking the sensor already on the row changes
                    // nothing.
                    sensorId = data.getExtras().getInt("SENSOR_ID");
                    if (sensorId == generic.getSensorId()) {
                        break;
                    }
                    ArrayList<ConnectedSensorParameters> connectedsensors = LoggerEventHandler.sharedInstance().getConnectedSensorsList();
                    for (ConnectedSensorParameters eachConnectedSensor : connectedsensors) {
                        // Every connected sensor on the generic row's channel is switched to the
                        // chosen sensor and given its parameters.
                        if (eachConnectedSensor.getChannelNumber() == generic.channelId) {
                            {
                                eachConnectedSensor.setUserSensorId(EnumSensors.toEnum(sensorId));
                                eachConnectedSensor.setSensorInfo(LoggerEventHandler.sharedInstance().getSensorParameters(EnumSensors.toEnum(sensorId)));
                                int measurementUnit = MiLABXSharedPreferences.measurementUnitIndex(MiLABXConnectedSensorActivity.this, eachConnectedSensor.getUserSensorId(), 0);
                                // Selects the new sensor at measurement 0 with its stored unit
                                // index.
                                LoggerEventHandler.sharedInstance().selectSensor(eachConnectedSensor.getUserSensorId(), eachConnectedSensor.getChannelNumber(), 0, measurementUnit);
                                // Drop other sensor selections on the same channel
                                Iterator<Map.Entry<String, ConnectedSensorParameters>> it = LoggerEventHandler.sharedInstance().getSelectedSensorsList().entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, ConnectedSensorParameters> pair = it.next();
                                    String key = pair.getKey();
                                    // The key is split on "#". Example: "7#2#0#1" gives sensor 7
                                    // and channel 2.
                                    String str[] =key.split("#");
                                    int sensorID = Integer.parseInt(str[0]);
                                    int channelID = Integer.parseInt(str[1]);
                                    // Other sensors' selections on this channel are removed from
                                    // both the selection list, through the iterator, and the
                                    // cache.
                                    if(channelID == generic.channelId && sensorID != sensorId) {
                                        it.remove();
                                        LoggerEventHandler.mSelectedSensorsListCache.remove(key);
                                    }
                                }
                                // Pulls the new selection into the cache if its key was not in the
                                // snapshot.
                                mergeNewlySelectedIntoCache();
                            }
                        }
                    }
                    // Rebuilds the rows so the switched sensor appears with its measurements.
                    notifyDataSetChanged();
                }
                break;
            }
            case REQUEST_SENSOR_SETTINGS: {
                if (resultCode == RESULT_OK) {
                    // After the settings screen returns OK, asks LabmatesHandler to send a status.
                    LabmatesHandler.getInstance().sendStatus();
                }
                break;
            }
        }
    }
}// CLASS MiLABXConnectedSensorActivity
