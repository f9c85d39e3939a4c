/*
 * Builds the auto-sampling settings screen as an expandable list. The rows are a prediction
 * toggle, an x-axis chooser, a rate, a duration and a computed sample count, and three of them
 * have a picker child row. Each row's getView reads its values from the
 * ExperimentSharedPreferences singleton. Each picker writes its choice back there and calls
 * notifyDataSetChanged, so every visible row is rebuilt from the stored values. The fragment
 * registers for sensor-selection events in onCreateView and unregisters in onDestroy. Deselecting
 * a sensor resets the stored x-axis choice and rebuilds the x-axis picker.
 */
package fourier.milabx.settings.experiment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.SensorParameters;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.libui.listview.NLevelListView.NLevelAdapter;
import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.libui.listview.NLevelListView.NLevelView;
import fourier.libui.pickerview.PickerView;
import fourier.milabx.R;
import fourier.milabx.data.DataManager;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.settings.SettingsContentFragment;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements the sensor-selection listener so that onSensorDidSelected runs whenever the logger
 * reports a sensor being selected or deselected, for as long as the registration made in
 * onCreateView lasts.
 */
public class AutoSamplingFragment extends SettingsContentFragment implements LoggerEventHandler.onSensorDidSelected_Listener
{
    final static String TAG = "fourier.milabx.settings.experiment.AutoSamplingFragment";

    /**
     * Header views of the x-axis, rate, duration and samples rows. Each field is replaced by a
     * freshly inflated view every time its row's getView runs. buildXAxis, buildRate,
     * buildDuration and buildSamplesNumber write into the latest one, so they need that row to
     * have been inflated at least once.
     */
    private View mXAxisContentView;
    /**
     * The x-axis picker from the picker child row. It stays null until that row is first built,
     * and buildPicker returns early while it is null.
     */
    private PickerView mPicker;
    private View mRateContentView;
    private View mDurationContentView;
    private View mSamplesContentView;

    /**
     * The same array is passed to register and unregister, so the two calls always cover the same
     * set of events.
     */
    LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = {
            LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED,
    };

    /**
     * The stored duration split into hours, minutes and seconds, which also serve directly as
     * picker indices. For example, 3725 s gives 1, 2 and 5. These fields outlive each rebuild of
     * the duration picker cell, and each picker listener recombines all three into seconds.
     */
    int mHours = 0;
    int mMinutes = 0;
    int mSeconds = 0;
    /**
     * Picker labels filled in onCreateView. Hours run from 0 to 999, so every list index equals
     * the number shown at it.
     */
    ArrayList<String> HOURS = new ArrayList<String>();
    ArrayList<String> MINUTES = new ArrayList<String>();
    ArrayList<String> SECONDS = new ArrayList<String>();

    /**
     * Set true when the user taps a header and false after any picker change. The rate and
     * duration headers only scroll the list while it is true, so a refresh triggered by a picker
     * does not move the list.
     */
    boolean bSelfScroll = false;

    /**
     * Build the selection for the x axis
     */
    private void buildXAxis()
    {
        // buildXAxis writes the x-axis header's detail text. It needs mXAxisContentView to be
        // inflated already.
        final Resources resources = getActivity().getApplicationContext().getResources();

        //Inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        LinkedHashMap<String, ConnectedSensorParameters> selection_list = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        // The stored x-axis choice has four parts: sensor id, channel, measurement and sensor
        // view. All four are checked together below.
        int xaxis_id = ExperimentSharedPreferences.sharedInstance().getXAxisSensorId().getVal();
        int xaxis_channel = ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel();
        int xaxis_measurement = ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement();
        int xaxis_sensor_view = ExperimentSharedPreferences.sharedInstance().getXAxisSensorView();
        EnumSensors sensor_id = EnumSensors.toEnum(xaxis_id);
        SensorParameters sensorInfo = LoggerEventHandler.sharedInstance().getSensorParameters(sensor_id);

        // Checks whether that exact sensor, channel, measurement and view combination is still
        // among the selected sensors.
        boolean isDetected = LoggerEventHandler.sharedInstance().isSensorSelected(sensorInfo, xaxis_channel, xaxis_measurement, xaxis_sensor_view);
        // Shows the localized measurement name only for a stored, still-selected sensor. A stored
        // EMPTY id, or a sensor that is no longer selected, falls back to the Time label.
        if (xaxis_id != EnumSensors.EMPTY.getVal() && isDetected == true)
        {
            ((TextView)mXAxisContentView.findViewById(R.id.details)).setText(AppUtils.localizeString("fourier.milabx" , this.getActivity().getApplicationContext(), LoggerEventHandler.sharedInstance().getSensorParameters(sensor_id).getMeasurement(xaxis_measurement).getName()));
        }
        else
        {
            ((TextView)mXAxisContentView.findViewById(R.id.details)).setText(resources.getString(R.string.Time));
        }
    }

    /**
     * Finds the sampling unit from the stored rate's time interval, then applies a minimum
     * duration for that unit. Per-minute rates get at least 60 s and per-hour rates at least 3600
     * s, and a raised value is also stored. For example, a per-minute rate with a stored 30 s
     * stores and shows 60. The header shows the total in seconds, not split into hours, minutes
     * and seconds.
     */
    private void buildDuration()
    {
        int duration = ExperimentSharedPreferences.sharedInstance().getDuration();

        // The unit comes from the interval of the stored rate, so setRate must run before this if
        // a new rate has just been picked.
        EnumSamplingRateUnit currentRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate()).TimeInterval);

        if (currentRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerSecond.ordinal())
        {
            // A per-second rate writes the stored value back unchanged.
            if (duration < 60)
                ExperimentSharedPreferences.sharedInstance().setDuration(duration);
        }
        else if (currentRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerMinute.ordinal())
        {
            if (duration < 60)
            {
                // Both the stored value and the local copy are raised, so the header shows the
                // same number that is saved.
                ExperimentSharedPreferences.sharedInstance().setDuration(60);
                duration = 60;
            }
        }
        else if (currentRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerHour.ordinal())
        {
            // 3600 s, one hour, is the minimum for a per-hour rate.
            if (duration < 3600)
            {
                ExperimentSharedPreferences.sharedInstance().setDuration(3600);
                duration = 3600;
            }
        }

        //Update duration title
        ((TextView)(mDurationContentView.findViewById(R.id.details))).setText(Integer.toString(duration));
    }

    /**
     * Shows the stored rate's toString in the rate header. The rate picker matches its entries
     * against this same text.
     */
    private void buildRate()
    {
        EnumExperimentRate rate = ExperimentSharedPreferences.sharedInstance().getRate();

        ((TextView)mRateContentView.findViewById(R.id.details)).setText(rate.toString());
    }

    /**
     * Sample count equals rate in samples per second times duration in seconds, cut to an int. For
     * example, 10 samples/s over 60 s gives 600, and 0.5 samples/s over 5 s gives 2.
     */
    private void buildSamplesNumber()
    {
        EnumExperimentRate rate = ExperimentSharedPreferences.sharedInstance().getRate();
        int duration = ExperimentSharedPreferences.sharedInstance().getDuration();

        float experimentRate = ExperimentSharedPreferences.rateInSamplesPerSecond(rate);

        ((TextView)mSamplesContentView.findViewById(R.id.details)).setText(Integer.toString((int)(experimentRate * duration)));
    }

    /**
     * Fills the x-axis picker. Entry 0 is always the time column title. One entry per selected
     * sensor, holding its localized measurement name, follows only when more than one sensor is
     * selected. The preselected index is one past the position of the matching sensor, because
     * Time takes index 0.
     */
    private void buildPicker()
    {
        // The picker row may not have been built yet, for example when a sensor event arrives
        // first. In that case there is nothing to fill.
        if(null == mPicker)
            return;

        final Resources resources = getActivity().getApplicationContext().getResources();

        LinkedHashMap<String, ConnectedSensorParameters> selection_list = LoggerEventHandler.sharedInstance().getSelectedSensorsList();

        // The map's keys have the form id#channel#measurement#view, in the map's iteration order.
        // onPicked relies on that same order to map a picker index back to a key.
        Iterator iter = selection_list.entrySet().iterator();
        int selected_item_index = 0;
        ArrayList<String> new_items = new ArrayList<String>();
        new_items.add(resources.getString(R.string.table_time_column_title));
        // With zero or one sensor selected, the picker offers only Time, selected at index 0.
        if(LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() > 1)
        {
            int xaxis_id = ExperimentSharedPreferences.sharedInstance().getXAxisSensorId().getVal();
            int index = 0;
            while(iter.hasNext())
            {
                Map.Entry pair = (Map.Entry)iter.next();

                // Field 2 of the key is the measurement index used to look up the entry's name.
                String[] sensor = pair.getKey().toString().split("#");
                ConnectedSensorParameters connected_sensor = (ConnectedSensorParameters)pair.getValue();
                new_items.add(AppUtils.localizeString("fourier.milabx", this.getActivity().getApplicationContext(), connected_sensor.getSensorInfoClone(false).getMeasurement(Integer.valueOf(sensor[2])).getName()));
                // Only the sensor id is compared here. The loop does not break, so when several
                // entries share the stored id, the last one is preselected.
                if(xaxis_id == connected_sensor.getSensorInfoClone(false).getSensorID().getVal())
                    selected_item_index = index + 1;

                index++;
            }
        }

        mPicker.setSelections(new_items, selected_item_index);
    }

    /**
     * On a deselection, finds the reported object in the selected list by reference. If it is
     * present, the stored x-axis sensor is reset to EMPTY with the reported channel, measurement
     * and view, whether or not it was the x-axis sensor. Both selection and deselection then
     * rebuild the picker and refresh the list.
     */
    @Override
    public void onSensorDidSelected(ConnectedSensorParameters sensor, int noOfChannel, int noOfmeasurement, int noOfsensorView, boolean isSelected)
    {
        if(isSelected == false)
        {
            LinkedHashMap<String, ConnectedSensorParameters> selection_list = LoggerEventHandler.sharedInstance().getSelectedSensorsList();

            int selectedSensorInList = -1;
            Object[] connectedSensors = selection_list.values().toArray();
            for(int i = 0; i < connectedSensors.length; ++i)
            {
                // This compares object references, not contents, so only the same instance held by
                // the selection list counts as a match.
                if(sensor == connectedSensors[i])
                {
                    selectedSensorInList = i;
                    break;
                }
            }

            if (selectedSensorInList >= 0)
                ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.EMPTY, noOfChannel, noOfmeasurement, noOfsensorView);
        }

        // The refresh lets the x-axis header redraw through buildXAxis with the new stored choice.
        // The cast needs buildTree to have set the adapter.
        buildPicker();
        ((NLevelAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Factory method for this fragment; the parameters are not used.
     */
    public static AutoSamplingFragment newInstance(String param1, String param2)
    {
        AutoSamplingFragment fragment = new AutoSamplingFragment();

        return fragment;
    }

    /**
     * Splits the stored duration into hours, minutes and seconds and fills the picker label lists.
     * It registers for sensor events and sets up the details toolbar. All of this runs before or
     * around super.onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Build actual duration
        int duration = ExperimentSharedPreferences.sharedInstance().getDuration();

        // Integer division, then remainder. For example, 7384 s gives 2 h, leaves 184 s, then 3
        // min, and leaves 4 s.
        mHours = duration / 3600;
        duration %= 3600;
        mMinutes = duration / 60;
        duration %= 60;
        mSeconds = duration;

        //Build hours, minutes, and seconds for pickerview
        HOURS.clear();
        // The lists are cleared first, so a repeated call does not append a second copy of the
        // labels.
        MINUTES.clear();
        SECONDS.clear();
        // 1000 entries, 0 to 999, so the hour index equals the hour value.
        for (int i = 0; i < 1000; i++)
            HOURS.add(Integer.toString(i));
        // The minutes and seconds lists both hold 0 to 60, 61 entries, so an index equals its
        // value.
        for (int i = 0; i < 61; i++)
            MINUTES.add(Integer.toString(i));
        for (int i = 0; i < 61; i++)
            SECONDS.add(Integer.toString(i));

        // Matched by the unregister call in onDestroy.
        LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The toolbar's left button is hidden while prediction is on and shown otherwise. The
        // title area is always made visible.
        Toolbar toolbarDetails = mActivity.getDetailsToolbar();
        if (ExperimentSharedPreferences.sharedInstance().getIsPredictionOn() == true)
            toolbarDetails.findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);
        else
            toolbarDetails.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
        toolbarDetails.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);

        mActivity.setTitleForDetailsToolbar(this.getString(R.string.Auto_Sampling));

        return view;
    }

    /**
     * Applies the same left-button rule as onCreateView each time the visibility hint changes, so
     * the button follows a prediction toggle made while the page was away.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        Toolbar toolbarDetails = mActivity.getDetailsToolbar();
        if (ExperimentSharedPreferences.sharedInstance().getIsPredictionOn() == true)
            toolbarDetails.findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);
        else
            toolbarDetails.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
    }

    /**
     * Unregistering after super.onDestroy stops further sensor events from reaching a destroyed
     * fragment, whose list and views would no longer be in use.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);

        SystemUtils.GC();
    }

    /**
     * Returns true while the stored duration is strictly below the rate's maximum. A false result
     * makes the rate picker store the maximum and re-run buildDuration.
     */
    private boolean updateDurationForRate(EnumExperimentRate rate)
    {
        // For example, a maximum of 3600 with a stored 3600 returns false, so an equal value also
        // counts as reaching the limit.
        int maxDuration = AppUtils.getMaxSecondsForCurrentRate(rate);
        final int kDuration = ExperimentSharedPreferences.sharedInstance().getDuration();

        if (kDuration < maxDuration)
            return true;
        return false;
    }

    /**
     * Rebuilds all rows from scratch in display order: prediction, x-axis header and its picker
     * child, a blank spacer, rate header and picker child, duration header and picker child, then
     * samples. A child is tied to its header through the parent argument. A new adapter and click
     * listener are installed at the end.
     */
    @Override
    public void buildTree()
    {
        // Clearing first keeps a repeated call from adding a second copy of every row.
        items.clear();

        final Resources resources = getActivity().getApplicationContext().getResources();

        //Inflater
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The prediction toggle row has no parent and no child row.
        final NLevelItem prediction_item = new NLevelItem(new ItemObject(resources.getString(R.string.prediction_View_top_panel_title)), null, new NLevelView()
        {
            @Override
            public View getView(final NLevelItem item)
            {
                View prediction_content_view = inflater.inflate(R.layout.settings_boolean_item_layout, null);
                TextView txt_view = (TextView)prediction_content_view.findViewById(R.id.title);
                txt_view.setText(((ItemObject)item.getWrappedObject()).getName());

                CircleCheckBox checkbox = (CircleCheckBox)prediction_content_view.findViewById(R.id.checkbox);
                boolean isChecked = ExperimentSharedPreferences.sharedInstance().getIsPredictionOn();
                // The checkbox is set from the preference before the change listener is attached
                // below, so this initial setChecked cannot reach that listener.
                checkbox.setChecked(isChecked);

                final ImageView rss_icon = (ImageView)prediction_content_view.findViewById(R.id.icon);
                if (isChecked == true)
                    rss_icon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_predict_normal));
                else
                    rss_icon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_predict_disabled));

                checkbox.setOnCheckedChangeListener(new CircleCheckBox.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(final CircleCheckBox cb, boolean isChecked)
                    {
                        // Turning prediction on over an active folder that holds data asks for
                        // confirmation. OK posts the start notification, and Cancel unchecks the
                        // box. An empty folder posts the start notification at once.
                        if (isChecked == true)
                        {
                            if (false == DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty())
                            {
                                final AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
                                alertBox.setTitle(getResources().getString(R.string.app_name_milabx));
                                alertBox.setMessage(getResources().getString(R.string.dialog_enable_prediction_text)).setCancelable(false)
                                        .setPositiveButton(getResources().getString(R.string.dialog_Ok_btn), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                rss_icon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_predict_normal));
                                                DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), null);
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                cb.setChecked(false);
                                                dialog.cancel();
                                            }
                                        });
                                final AlertDialog alert = alertBox.create();
                                alert.show();
                            }
                            else
                            {
                                rss_icon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_predict_normal));
                                DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), null);
                            }
                        }
                        else
                        {
                            rss_icon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_predict_disabled));
                            // Turning prediction off asks for confirmation only when the active
                            // folder has prediction data and is also empty. OK posts the cancel
                            // notification, and Cancel re-checks the box. In every other case the
                            // cancel notification is posted directly.
                            if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().hasPredictionData() && DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty())
                            {
                                final AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
                                alertBox.setTitle(getResources().getString(R.string.app_name_milabx));
                                alertBox.setMessage(getResources().getString(R.string.dialog_enable_prediction_text)).setCancelable(false)
                                        .setPositiveButton(getResources().getString(R.string.dialog_Ok_btn), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                rss_icon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_predict_normal));
                                                DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), null);
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                cb.setChecked(true);
                                                dialog.cancel();
                                            }
                                        });
                                final AlertDialog alert = alertBox.create();
                                alert.show();
                            }
                            else
                                DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), null);
                        }
                        // The new checked state is stored at once, before any dialog is answered.
                        // A Cancel answer later calls setChecked again, which goes back through
                        // this listener.
                        ExperimentSharedPreferences.sharedInstance().setIsPredictionOn(isChecked);
                    }
                });

                return prediction_content_view;
            }
        });
        items.add(prediction_item);

        // The x-axis header shows an arrow and expanded styling only when more than one sensor is
        // selected. This matches the click listener, which refuses to expand this row with fewer
        // than two.
        final NLevelItem xAxisItem = new NLevelItem(new ItemObject(resources.getString(R.string.xAxisTitle)), null, new NLevelView()
        {
            @Override
            public View getView(final NLevelItem item)
            {
                // The field is assigned before buildXAxis runs, because buildXAxis writes into
                // this view.
                mXAxisContentView = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                TextView txt_view = (TextView)mXAxisContentView.findViewById(R.id.title);
                TextView details_view = (TextView)mXAxisContentView.findViewById(R.id.details);
                txt_view.setText(((ItemObject) item.getWrappedObject()).getName());

                buildXAxis();

                //Handle arrow
                ImageView img_view = (ImageView) mXAxisContentView.findViewById(R.id.arrow_icon);
                if (LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() > 1)
                {
                    img_view.setVisibility(View.VISIBLE);

                    if (item.isExpanded() == true)
                    {
                        img_view.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                        mXAxisContentView.setBackgroundColor(Color.parseColor("#00BCD4"));
                        details_view.setTextColor(Color.WHITE);
                    }
                    else
                    {
                        img_view.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                        mXAxisContentView.setBackgroundColor(Color.WHITE);
                        details_view.setTextColor(Color.parseColor("#a0a0b0"));
                    }
                }
                else
                    img_view.setVisibility(View.GONE);

                return mXAxisContentView;
            }
        });
        items.add(xAxisItem);

        // The x-axis picker row is a child of xAxisItem, so it is only listed while that header is
        // expanded.
        NLevelItem pickerValueItem = new NLevelItem(new ItemObject("picker"), xAxisItem, new NLevelView()
        {
            @Override
            public View getView(NLevelItem item)
            {
                View view = inflater.inflate(R.layout.options_picker_item_layout, null);
                LinearLayout title_panel = (LinearLayout)view.findViewById(R.id.title_panel);
                title_panel.setVisibility(View.GONE);

                //Create the picker
                mPicker = (PickerView)view.findViewById(R.id.picker_value_0);
                mPicker.setVisibility(View.VISIBLE);

                buildPicker();

                //Configure the picker
                mPicker.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicking(int index) {
                            }

                            @Override
                            public void onPicked(int selected) {
                                LinkedHashMap<String, ConnectedSensorParameters> selection_list = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
                                // Picker index 0 is Time, so selected - 1 gives the key position,
                                // clamped to the last key. For example, with three sensors,
                                // picking 2 gives key 1, while picking 0 gives -1, which stores
                                // EMPTY with -1 for channel, measurement and view.
                                int selectedIndex = Math.min(selected - 1, selection_list.size() - 1);
                                if (selectedIndex >= 0) {
                                    // The key fields follow the order id, channel, measurement,
                                    // view. They are parsed back to the same four values that
                                    // buildXAxis checks.
                                    String[] keys = selection_list.keySet().toArray(new String[0]);
                                    String[] sensor = keys[selectedIndex].split("#");
                                    ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.toEnum(Integer.valueOf(sensor[0])), Integer.valueOf(sensor[1]), Integer.valueOf(sensor[2]), Integer.valueOf(sensor[3]));
                                } else
                                    ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.EMPTY, -1, -1, -1);

                                ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }
                        });

                return view;
            }
        });
        items.add(pickerValueItem);

        // A blank, disabled spacer row. The click listener recognises it by the title "Dummy", so
        // the two strings must stay equal.
        NLevelItem dummyItem = new NLevelItem(new ItemObject("Dummy"), null, new NLevelView() {
            @Override
            public View getView(NLevelItem item) {
                View view = inflater.inflate(R.layout.blank_item_layout, null);
                view.setEnabled(false);
                return view;
            }
        });
        items.add(dummyItem);

        // The rate header is rebuilt from the stored rate on every refresh and follows its item's
        // expanded state for the arrow and colors.
        final NLevelItem rateItem = new NLevelItem(new ItemObject(resources.getString(R.string.rate)), null, new NLevelView()
        {
            @Override
            public View getView(final NLevelItem item)
            {
                mRateContentView = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                TextView txt_view = (TextView)mRateContentView.findViewById(R.id.title);
                TextView details_view = (TextView)mRateContentView.findViewById(R.id.details);
                txt_view.setText(((ItemObject) item.getWrappedObject()).getName());

                buildRate();

                //Handle arrow
                ImageView img_view = (ImageView)mRateContentView.findViewById(R.id.arrow_icon);
                if (item.isExpanded())
                {
                    img_view.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                    mRateContentView.setBackgroundColor(Color.parseColor("#00BCD4"));
                    details_view.setTextColor(Color.WHITE);

                    // Scrolls only after a header tap. A refresh caused by a picker leaves
                    // bSelfScroll false and the list still.
                    if (bSelfScroll)
                        listView.smoothScrollToPositionFromTop(0, -364);
                }
                else
                {
                    img_view.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                    mRateContentView.setBackgroundColor(Color.WHITE);
                    details_view.setTextColor(Color.parseColor("#a0a0b0"));
                }

                return mRateContentView;
            }
        });
        items.add(rateItem);

        // The rate picker row is a child of rateItem. Its entries come from
        // AppUtils.eliminateRates and are matched to the stored rate by text.
        NLevelItem rateItemPickerValueItem = new NLevelItem(new ItemObject("ratePickerCell"), rateItem, new NLevelView()
        {
            @Override
            public View getView(NLevelItem item)
            {
                View view = inflater.inflate(R.layout.options_picker_item_layout, null);
                LinearLayout title_panel = (LinearLayout)view.findViewById(R.id.title_panel);
                title_panel.setVisibility(View.GONE);

                //Create the picker
                PickerView picker = (PickerView)view.findViewById(R.id.picker_value_0);
                picker.setVisibility(View.VISIBLE);

                //Build the picker
                EnumExperimentRate currentRate = ExperimentSharedPreferences.sharedInstance().getRate();
                ArrayList<String> allRates = AppUtils.eliminateRates();

                int current_item_index = -1;
                int index = 0;
                // If several entries match, the last match wins. If none match, the index stays
                // -1.
                for(String rate : allRates)
                {
                    if(rate.toString().compareTo(currentRate.toString()) == 0)
                        current_item_index = index;
                    index++;
                }

                // When the stored rate is not in the list, the last entry is preselected instead.
                picker.setSelections(allRates, (current_item_index == -1) ? allRates.size() - 1 : current_item_index);

                //Configure the picker
                picker.setOnPickChangeListener(new PickerView.OnPickerListener()
                {
                    @Override
                    public void onPicking(int index) {
                    }

                    @Override
                    public void onPicked(int selected)
                    {
                        ArrayList<String> allRates = AppUtils.eliminateRates();

                        // The selected index is looked up in a freshly fetched list, which needs
                        // eliminateRates to return the same order used when the picker was filled.
                        EnumExperimentRate newRate = EnumExperimentRate.fromValue(allRates.get(selected));

                        ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.fromValue(allRates.get(selected)));

                        //Update the sampling rate unit
                        EnumSamplingRateUnit samplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate()).TimeInterval);
                        // The active folder's sampling unit is updated from the rate just stored,
                        // so the folder and the preferences agree.
                        DataManager.sharedInstance().getActiveExperiment().getActiveFolder().setSamplingRateUnit(samplingRateUnit);

                        // A duration at or above the new rate's maximum is replaced by that
                        // maximum, and the hour, minute and second fields are split from it. For
                        // example, a maximum of 7200 gives 2, 0 and 0.
                        if (updateDurationForRate(newRate) == false)
                        {
                            int nMax = AppUtils.getMaxSecondsForCurrentRate(newRate);
                            ExperimentSharedPreferences.sharedInstance().setDuration(nMax);
                            mHours = nMax / 3600;
                            mMinutes = (nMax % 3600) / 60;
                            mSeconds = (nMax % 3600) % 60;
                            buildDuration();
                        }

                        // Clearing the flag before the refresh keeps the rate and duration headers
                        // from scrolling while they redraw.
                        bSelfScroll = false;
                        ((NLevelAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                });

                return view;
            }
        });
        items.add(rateItemPickerValueItem);

        // The duration header's getView runs buildDuration, which can also raise the stored value
        // to the rate unit's minimum. Showing this row can therefore change the preference.
        final NLevelItem durationItem = new NLevelItem(new ItemObject(resources.getString(R.string.archive_submenu_duration)), null, new NLevelView()
        {
            @Override
            public View getView(final NLevelItem item)
            {
                mDurationContentView = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                TextView txt_view = (TextView)mDurationContentView.findViewById(R.id.title);
                TextView details_view = (TextView)mDurationContentView.findViewById(R.id.details);
                txt_view.setText(((ItemObject) item.getWrappedObject()).getName());

                //Go and build the duration
                buildDuration();

                ImageView img_view = (ImageView)mDurationContentView.findViewById(R.id.arrow_icon);
                // The same expanded styling as the rate header, with its own scroll offset applied
                // only after a header tap.
                if (item.isExpanded())
                {
                    img_view.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                    mDurationContentView.setBackgroundColor(Color.parseColor("#00BCD4"));
                    details_view.setTextColor(Color.WHITE);

                    if (bSelfScroll)
                        listView.smoothScrollToPositionFromTop(0,-416);
                }
                else
                {
                    img_view.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                    mDurationContentView.setBackgroundColor(Color.WHITE);
                    details_view.setTextColor(Color.parseColor("#a0a0b0"));
                }

                return mDurationContentView;
            }
        });
        items.add(durationItem);

        // The duration picker row has three wheels for hours, minutes and seconds, and is a child
        // of durationItem.
        NLevelItem durationPickerValueItem = new NLevelItem(new ItemObject("durationPickerCell"), durationItem, new NLevelView()
        {
            @Override
            public View getView(NLevelItem item)
            {
                View view = inflater.inflate(R.layout.options_picker_item_layout, null);

                TextView options1_title = (TextView)view.findViewById(R.id.options1Title);
                options1_title.setText(resources.getString(R.string.pickerview_hours));
                TextView options2_title = (TextView)view.findViewById(R.id.options2Title);
                options2_title.setText(resources.getString(R.string.pickerview_minutes));
                TextView options3_title = (TextView)view.findViewById(R.id.options3Title);
                options3_title.setText(resources.getString(R.string.pickerview_seconds));

                //Create the picker
                final PickerView hoursPicker = (PickerView)view.findViewById(R.id.picker_value_0);
                hoursPicker.setVisibility(View.VISIBLE);
                final PickerView minutesPicker = (PickerView)view.findViewById(R.id.picker_value_1);
                minutesPicker.setVisibility(View.VISIBLE);
                final PickerView secondsPicker = (PickerView)view.findViewById(R.id.picker_value_2);
                secondsPicker.setVisibility(View.VISIBLE);

                // If the stored duration is over the rate's maximum, the wheels open at the
                // maximum instead. Only the fields change here, not the preference. For example, a
                // maximum of 3600 opens at 1, 0 and 0.
                if (ExperimentSharedPreferences.sharedInstance().getDuration() > AppUtils.getMaxSecondsForCurrentRate(ExperimentSharedPreferences.sharedInstance().getRate()))
                {
                    mHours = AppUtils.getMaxSecondsForCurrentRate(ExperimentSharedPreferences.sharedInstance().getRate()) / 3600;
                    mMinutes = AppUtils.getMaxSecondsForCurrentRate(ExperimentSharedPreferences.sharedInstance().getRate()) % 3600 / 60;
                    mSeconds = AppUtils.getMaxSecondsForCurrentRate(ExperimentSharedPreferences.sharedInstance().getRate()) % 3600 % 60;
                }

                //Build the picker
                hoursPicker.setSelections(HOURS, mHours);
                // Each stored field is used directly as an index, which works because every label
                // list starts at 0.
                minutesPicker.setSelections(MINUTES, mMinutes);
                // mSeconds is passed as an index into SECONDS. SECONDS, MINUTES and HOURS all
                // start at 0, so their index equals their value.
                secondsPicker.setSelections(SECONDS, mSeconds);

                //Configure the picker
                hoursPicker.setOnPickChangeListener(new PickerView.OnPickerListener() {
                    @Override
                    public void onPicking(int index) {
                    }

                    @Override
                    public void onPicked(int selected)
                    {
                        // Picking the value already held does nothing, which avoids an extra store
                        // and refresh.
                        if (mHours == selected)
                            return;

                        mHours = selected;
                        // The total is in seconds. For example, 0 h, 1 min and 30 s gives 90. A
                        // zero total is not stored, so the preference keeps its previous value
                        // while the fields hold the zero picks.
                        int duration = mSeconds + mMinutes * 60 + mHours * 3600;
                        if (duration != 0)
                        {
                            ExperimentSharedPreferences.sharedInstance().setDuration(duration);
                            bSelfScroll = false;
                            ((NLevelAdapter)listView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
                minutesPicker.setOnPickChangeListener(new PickerView.OnPickerListener() {
                    @Override
                    public void onPicking(int index) {
                    }

                    @Override
                    public void onPicked(int selected)
                    {
                        if (mMinutes == selected)
                            return;

                        mMinutes = selected;
                        bSelfScroll = false;
                        // The total is rebuilt from all three fields, so the other two wheels keep
                        // their last picked values.
                        int duration = mSeconds + mMinutes * 60 + mHours * 3600;
                        if (duration != 0)
                        {
                            ExperimentSharedPreferences.sharedInstance().setDuration(duration);
                            ((NLevelAdapter)listView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
                secondsPicker.setOnPickChangeListener(new PickerView.OnPickerListener()
                {
                    @Override
                    public void onPicking(int index) {
                    }

                    @Override
                    public void onPicked(int selected)
                    {
                        if (mSeconds == selected)
                            return;

                        // The seconds list starts at 0
                        mSeconds = selected;
                        bSelfScroll = false;
                        // The same zero rule as the other wheels applies: the fields change but
                        // the preference keeps its last non-zero total.
                        int duration = mSeconds + mMinutes * 60 + mHours * 3600;
                        if (duration != 0)
                        {
                            ExperimentSharedPreferences.sharedInstance().setDuration(duration);
                            ((NLevelAdapter)listView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });

                return view;
            }
        });
        items.add(durationPickerValueItem);

        // The samples row has no arrow and cannot expand. Its getView recomputes the count, so any
        // refresh after a rate or duration change updates it.
        final NLevelItem samplesItem = new NLevelItem(new ItemObject(resources.getString(R.string.samples)), null, new NLevelView()
        {
            @Override
            public View getView(NLevelItem item)
            {
                mSamplesContentView = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                TextView txt_view = (TextView)mSamplesContentView.findViewById(R.id.title);
                txt_view.setText(((ItemObject) item.getWrappedObject()).getName());
                ImageView img_view = (ImageView) mSamplesContentView.findViewById(R.id.arrow_icon);
                img_view.setVisibility(View.GONE);

                buildSamplesNumber();

                return mSamplesContentView;
            }
        });
        items.add(samplesItem);

        //Set the listview
        NLevelAdapter listAdapter = new NLevelAdapter(items, false);
        this.listView.setAdapter(listAdapter);
        // Rows are identified by their display title. Child rows are ignored. The x-axis row needs
        // at least two selected sensors, and the samples, prediction and spacer rows never toggle.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //Get the current item
                NLevelItem selectedItem = (NLevelItem) ((NLevelAdapter)AutoSamplingFragment.this.listView.getAdapter()).getItem(position);

                //If the user has clicked a sub item then nothing should be done
                String selectedItemTitle = ((ItemObject) selectedItem.getWrappedObject()).getName();
                // A non-null parent means a picker row was tapped, and those rows do not expand.
                NLevelItem parentItem = (NLevelItem)selectedItem.getParent();
                if(parentItem != null)
                    return;

                //If only one sensor is selected then the x axis item cannot be expanded
                if(selectedItemTitle.compareTo(resources.getString(R.string.xAxisTitle)) == 0)
                {
                    // With fewer than two sensors the x-axis picker would offer only Time, so the
                    // row stays closed.
                    if(LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() < 2)
                        return;
                }

                //Don't do anything if the samples, prediction or dummy item was selected
                if((selectedItemTitle.compareTo(resources.getString(R.string.samples)) == 0) ||
                   (selectedItemTitle.compareTo(resources.getString(R.string.prediction_View_top_panel_title)) == 0) ||
                   (selectedItemTitle.compareTo("Dummy") == 0))
                    return;

                // bSelfScroll is set before toggling, so the headers rebuilt by the toggle and
                // filter may scroll to bring the opened section into view.
                bSelfScroll = true;
                ((NLevelAdapter)AutoSamplingFragment.this.listView.getAdapter()).toggle(position);
                ((NLevelAdapter)AutoSamplingFragment.this.listView.getAdapter()).getFilter().filter();

                // After a row collapses, the list returns to the top.
                if(selectedItem.isExpanded() == false)
                    AutoSamplingFragment.this.listView.smoothScrollToPositionFromTop(0, 0);
            }
        });
    }
}
