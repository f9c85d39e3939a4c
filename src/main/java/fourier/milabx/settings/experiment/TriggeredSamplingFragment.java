/*
 * Runs the triggered-sampling settings screen as a collapsible list. It has a header row for each
 * setting: trigger sensor, start-sampling threshold and criterion, rate, duration and sample
 * count. Four of these headers are followed by a picker child. Each row reads its value from the
 * experiment preferences whenever its view is built. Each picker writes its choice back and calls
 * notifyDataSetChanged, so dependent rows such as the sample count re-render. The build helpers
 * write into header views that the matching getView caches in fields. When a sensor-selection
 * event finds no trigger-capable sensor left, the fragment switches to the auto sampling screen.
 */
package fourier.milabx.settings.experiment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;

import fourier.libui.listview.NLevelListView.NLevelAdapter;
import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.libui.listview.NLevelListView.NLevelView;
import fourier.libui.navigation.template.NavigationActivity;
import fourier.libui.pickerview.PickerView;
import fourier.milabx.R;
import fourier.milabx.data.DataManager;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.settings.SettingsContentFragment;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <h1>TriggeredSamplingFragment class</h1>
 * <p/>
 * Used for manage the Triggered Sampling screen.
 */
public class TriggeredSamplingFragment extends SettingsContentFragment implements LoggerEventHandler.onSensorDidSelected_Listener {

    /**
     * TriggeredSamplingFragment class name to be used for debug
     */
    final static String TAG = "fourier.milabx.settings.experiment.TriggeredSamplingFragment";
    /*======================================= Sensors Events =======================================*/

    /**
     * User events to be listened
     */
    LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = {
            LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED,
    };
    /**
     * These fields hold the latest inflated header views of the Based on, Rate, Duration and
     * Samples rows, replaced on every getView. The build helpers write their details text into
     * these views, so each one is null until its row has been rendered once.
     */
    private View mRateContentView;
    private View mDurationContentView;
    private View mSamplesContentView;
    private View mBasedOnContentView;
    /**
     * Sensor picker under the Based on row, set when that child row is built; buildPicker returns
     * early while it is still null.
     */
    private PickerView mPicker;
    /**
     * Current duration split into hours, minutes and seconds, used as the selected indices of the
     * three duration columns. Each column's listener recombines all three into seconds, so a
     * change in one column keeps the other two.
     */
    int mHours = 0;
    int mMinutes = 0;
    int mSeconds = 0;

    /**
     * Labels for the hour, minute and second columns. onCreateView clears and refills them, so
     * creating the view again does not append duplicates.
     */
    ArrayList<String> HOURS = new ArrayList<String>();
    ArrayList<String> MINUTES = new ArrayList<String>();
    ArrayList<String> SECONDS = new ArrayList<String>();
    /**
     * Set to true only when the user clicks a first-level row; the Rate and Duration headers then
     * scroll the list when they render expanded. Every picker selection resets it to false, so the
     * re-render that a pick triggers does not scroll again.
     */
    boolean bSelfScroll = false;
    /**
     * Text of the start-value field captured just before each edit, so onTextChanged can tell
     * whether the edit made it longer.
     */
    String mCurrValue = "";

    /**
     * Shows the stored trigger sensor's name in the Based on header, or the choose-sensor prompt
     * instead. Returns at once if the header has not been inflated yet.
     */
    private void buildTriggerSensorsList() {

        if (mBasedOnContentView == null) {
            return;
        }
        Resources res = getActivity().getApplicationContext().getResources();

        // get a hash map containing all sensors which can be used for triggering
        LinkedHashMap<String, ConnectedSensorParameters> listSensors = LoggerEventHandler.sharedInstance().getTriggerSupportedSensorsList();
        // get sensor id
        EnumSensors sensorID = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection();
        int sensorIdVal = sensorID.getVal();
        int channel = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorChannel();
        int val = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorMeasurement();
        // The four stored parts form the lookup key. For example, sensor value 5, channel 0,
        // measurement 2 and view 1 give "5#0#2#1", the same layout the Based on picker splits back
        // into four numbers.
        int view = ExperimentSharedPreferences.sharedInstance().getBasedOnSensorView();

        // create the key to extract sensor data according to it (sensorId#channel#val#view)
        String strKey = Integer.toString(sensorIdVal) + "#" + Integer.toString(channel) + "#" + Integer.toString(val) + "#" + Integer.toString(view);
        // for sanity check
        if (sensorIdVal < 0) {
            ((TextView) mBasedOnContentView.findViewById(R.id.details)).setText(res.getString(R.string.choose_sensor));
        } else {
            // A stored selection that is not among the current trigger-capable entries falls back
            // to the prompt, just as a negative sensor value does.
            if (listSensors.get(strKey) != null) {
                ((TextView) mBasedOnContentView.findViewById(R.id.details))
                        .setText(AppUtils.localizeString("fourier.milabx", this.getActivity().getApplicationContext(),
                                listSensors.get(strKey).getSensorInfoClone(false).getSensorName()));
            } else {
                ((TextView) mBasedOnContentView.findViewById(R.id.details)).setText(R.string.choose_sensor);
            }
        }

    }

    /**
     * Writes the stored duration into the Duration header after raising it to a minimum that
     * depends on the rate's unit. The minimum is 60 s for samples per second, 3600 s for samples
     * per minute and 36000 s for samples per hour; any other unit keeps the stored value. A raised
     * value is saved back to the preferences, so it persists. Example: 30 s at a per-second rate
     * becomes 60 and is stored. Requires mDurationContentView to be set.
     */
    private void buildDuration() {

        int nDurationInSeconds = ExperimentSharedPreferences.sharedInstance().getDuration();
        EnumExperimentRate rate = ExperimentSharedPreferences.sharedInstance().getRate();

        // The unit is chosen from the time interval of the stored rate.
        EnumSamplingRateUnit selectedExp = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(rate).TimeInterval);
        if (selectedExp.ordinal() == EnumSamplingRateUnit.samplesPerSecond.ordinal()) {
            if (nDurationInSeconds < 60) {
                ExperimentSharedPreferences.sharedInstance().setDuration(60);
                nDurationInSeconds = 60;
            }
        } else if (selectedExp.ordinal() == EnumSamplingRateUnit.samplesPerMinute.ordinal()) {
            if (nDurationInSeconds < 60 * 60) {
                ExperimentSharedPreferences.sharedInstance().setDuration(60 * 60);
                nDurationInSeconds = 60 * 60;
            }
        }
        else if (selectedExp.ordinal() == EnumSamplingRateUnit.samplesPerHour.ordinal()) {
            if (nDurationInSeconds < 60 * 60 * 10) {
                ExperimentSharedPreferences.sharedInstance().setDuration(10 *60 * 60);
                nDurationInSeconds = 10 * 60 * 60;
            }
        }

        ((TextView) mDurationContentView.findViewById(R.id.details)).setText(Integer.toString(nDurationInSeconds));
    }

    /**
     * Shows the stored rate's text in the Rate header; the rate picker matches its labels against
     * this same text.
     */
    private void buildRate()
    {
        EnumExperimentRate rate = ExperimentSharedPreferences.sharedInstance().getRate();
        TextView v = ((TextView) mRateContentView.findViewById(R.id.details));
        v.setText(rate.toString());
    }

    /**
     * The sample count is the rate in samples per second multiplied by the duration in seconds,
     * truncated by the int cast. Example: 10 per second for 60 s gives 600, while 0.5 per second
     * for 61 s gives 30.5, shown as 30.
     */
    private void buildSamplesNumber() {

        EnumExperimentRate rate = ExperimentSharedPreferences.sharedInstance().getRate();
        int nDurationInSeconds = ExperimentSharedPreferences.sharedInstance().getDuration();
        float rateInSeconds = ExperimentSharedPreferences.rateInSamplesPerSecond(rate);
        int nSamples =(int) (rateInSeconds * nDurationInSeconds);
        ((TextView) mSamplesContentView.findViewById(R.id.details)).setText(Integer.toString(nSamples));
    }

    /**
     * Fills the sensor picker with the choose-sensor prompt at index 0, followed by one label per
     * trigger-capable entry in the map's iteration order. onPicked relies on that same order to
     * map a picked index back to a key.
     */
    private void buildPicker()
    {
        if (mPicker == null)
            return;

        Resources res = getActivity().getApplicationContext().getResources();

        // get a hash map containing all sensors which can be used for triggering
        LinkedHashMap<String, ConnectedSensorParameters> listSensors = LoggerEventHandler.sharedInstance().getTriggerSupportedSensorsList();
        ArrayList<String> strings = new ArrayList<String>();
        strings.add(res.getString(R.string.choose_sensor));
        // pos stays 0, the prompt, unless a stored sensor matches an entry.
        int pos = 0;
        int i = 0;
        for(Map.Entry<String, ConnectedSensorParameters> entry : listSensors.entrySet())
        {
            String key = entry.getKey();
            // The third key part is the measurement index, so each entry is labelled with its
            // measurement's name.
            String strSubs[] = key.split("#");
            strings.add(AppUtils.localizeString("fourier.milabx", this.getActivity().getApplicationContext(),
                                                entry.getValue().getSensorInfoClone(false).getMeasurement(Integer.valueOf(strSubs[2])).getName()));

            // Matching uses only the sensor ID, so when several entries share the stored sensor
            // the last of them is selected. The +1 skips the prompt at index 0.
            if (ExperimentSharedPreferences.sharedInstance().getBasedOnSensorIdSelection().getVal() == entry.getValue().getSensorInfoClone(false).getSensorID().getVal())
                pos = i + 1;

            i++;
        }
        mPicker.setSelections(strings, pos);
    }

    /**
     * Shows Above in the given row's details when the stored criterion is 0, and Below for any
     * other value.
     */
    private void buildStartSampling(View view)
    {
        Resources res = getActivity().getApplicationContext().getResources();
        int nSelected = ExperimentSharedPreferences.sharedInstance().getStartSamplingCriteria();
        TextView v = ((TextView) view.findViewById(R.id.details));
        if (nSelected == 0) {
            v.setText(res.getString(R.string.Above));
        } else {
            v.setText(res.getString(R.string.Below));
        }
    }

    /**
     * Handles the sensor-selection events registered in onCreateView. Unless the event is a
     * re-iteration, an empty trigger-capable list pushes the auto sampling screen and stops.
     * Otherwise the rows re-render, so the Based on header and its picker rebuild from the current
     * sensor set.
     */
    @Override
    public void onSensorDidSelected(final ConnectedSensorParameters sensor, final int channel, final int val, final int view, final boolean isReIterating) {

        // no trigger-capable sensors left: fall back to the auto sampling screen
        if (!isReIterating && LoggerEventHandler.sharedInstance().getTriggerSupportedSensorsList().size() == 0) {

            AutoSamplingFragment autoSamplingFragment = new AutoSamplingFragment();
            // Add AutoSamplingFragment to activity
            ((MiLABXNavigationActivity) getActivity()).pushFragment(autoSamplingFragment,
                    NavigationActivity.animationType.RIGHT_TO_LEFT, true, false, true);

            return;
        }

        // re-build for new choices
        ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public static TriggeredSamplingFragment newInstance(String param1, String param2) {
        TriggeredSamplingFragment fragment = new TriggeredSamplingFragment();
        return fragment;
    }

    /**
     * Prepares the duration fields and column labels before the base view is created, then
     * registers for sensor-selection events. It also shows the details toolbar's left button and
     * title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int nDuration = ExperimentSharedPreferences.sharedInstance().getDuration();

        // Example: a stored duration of 3725 s splits into 1 hour, 2 minutes and 5 seconds.
        mHours = nDuration / 3600;
        mMinutes = (nDuration % 3600) / 60;
        mSeconds = (nDuration % 3600) % 60 ;

        // Hours run 0..999, and minutes and seconds 0..60, so for all three the picker index
        // equals the value.
        HOURS.clear();
        MINUTES.clear();
        SECONDS.clear();
        for (int i = 0; i < 1000; i++)
            HOURS.add(Integer.toString(i));
        for (int i = 0; i < 61; i++)
            MINUTES.add(Integer.toString(i));
        for (int i = 0; i < 61; i++)
            SECONDS.add(Integer.toString(i));

        // Paired with the unregister call in onDestroy.
        LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Toolbar toolbar_details = mActivity.getDetailsToolbar();
        toolbar_details.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
        toolbar_details.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
        mActivity.setTitleForDetailsToolbar(getString(R.string.Triggered_Sampling));

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Removes the sensor-selection listener added in onCreateView, so events no longer reach this
     * fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        SystemUtils.GC();
    }
    /**
     * Returns true when the stored duration is strictly below the given rate's maximum in seconds.
     * A duration equal to the maximum returns false, so the caller re-applies the maximum.
     */
    private boolean updateDurationForRate(EnumExperimentRate rate){
        int nDuration = AppUtils.getMaxSecondsForCurrentRate(rate);
        int nCurrDuration =ExperimentSharedPreferences.sharedInstance().getDuration();
        return nCurrDuration < nDuration;

    }
    /**
     * Rebuilds the item list in a fixed order: Based on, its picker, Start sampling, its picker, a
     * blank spacer, Rate, its picker, Duration, its picker, and Samples. Child rows pass their
     * header as parent, and the click listener ignores any row that has a parent. Row views are
     * inflated in getView on every render and read their values from the preferences there.
     */
    @Override
    public void buildTree() {

        // clear all items
        this.items.clear();
        final Resources res = getActivity().getApplicationContext().getResources();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        //First level item : Section of Based on
        NLevelItem item = new NLevelItem(new ItemObject(res.getString(R.string.Base_on)), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {

                        // The header view is re-inflated on each call and cached in the field,
                        // which buildTriggerSensorsList then fills.
                        mBasedOnContentView = inflater.inflate(
                                R.layout.settings_list_section_custom_content, null);
                        ((TextView) mBasedOnContentView.findViewById(R.id.title)).setText(((ItemObject) item
                                .getWrappedObject()).getName());

                        ImageView icon = (ImageView) mBasedOnContentView.findViewById(R.id.arrow_icon);
                        // The arrow is hidden, but a click on this header still toggles its picker
                        // through the list's click listener.
                        icon.setVisibility(View.GONE);
                        buildTriggerSensorsList();
                        return mBasedOnContentView;
                    }
                });
        items.add(item);

        // Link item for Base on picker
        NLevelItem item15 = new NLevelItem(new ItemObject("picker" ), item,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        // Picker child of the Based on header. Its title panel is hidden and only
                        // the first picker column is shown.
                        View view = inflater.inflate(R.layout.options_picker_item_layout, null);

                        LinearLayout titlePanel = (LinearLayout) view.findViewById(R.id.title_panel);
                        titlePanel.setVisibility(View.GONE);

                        // mPicker is switched to the newest picker, so buildPicker fills the one
                        // being returned.
                        mPicker = (PickerView) view.findViewById(R.id.picker_value_0);
                        mPicker.setVisibility(View.VISIBLE);
                        buildPicker();
                        mPicker.setOnPickChangeListener(new PickerView.OnPickerListener(){

                            @Override
                            public void onPicked(int pickers) {
                                LinkedHashMap<String, ConnectedSensorParameters> listSensors = LoggerEventHandler
                                        .sharedInstance().getTriggerSupportedSensorsList();

                                // Index 0 is the prompt, so picker index p maps to map position
                                // p-1, capped at the last entry in case the list has shrunk since
                                // the labels were built. Example: with 2 entries, index 1 maps to
                                // position 0, index 3 maps to position 1, and index 0 maps to -1.
                                int pos = Math.min((pickers - 1), (listSensors.size() - 1));
                                if (pos >= 0) {
                                    // The key is split back into sensor value, channel,
                                    // measurement and view, in the order buildTriggerSensorsList
                                    // joins them.
                                    String key = (String) (listSensors.keySet().toArray()[pos]);
                                    String strSubs[] = key.split("#");
                                    ExperimentSharedPreferences.sharedInstance().setBasedOnSensorIdSelection(
                                            EnumSensors.toEnum(Integer.valueOf(strSubs[0])), Integer.valueOf(strSubs[1]),
                                            Integer.valueOf(strSubs[2]), Integer.valueOf(strSubs[3]));
                                }
                                else {
                                    // Picking the prompt, or picking while the sensor list is
                                    // empty, clears the selection to EMPTY with -1 for channel,
                                    // measurement and view.
                                    ExperimentSharedPreferences.sharedInstance().setBasedOnSensorIdSelection(
                                            EnumSensors.EMPTY, -1,-1,-1);
                                }
                                ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }

                            @Override
                            public void onPicking(int pickers) {

                            }
                        });

                        return view;
                    }
                });
        items.add(item15);

        // First level item : Start sampling
        item = new NLevelItem(new ItemObject(res.getString(R.string.start_sampling)), null,
                new NLevelView() {
                    // Start sampling header: an editable start value, the Above or Below criterion
                    // as details, and an arrow showing the expanded state.
                    @Override
                    public View getView(final NLevelItem item) {
                        View view = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Every touch is consumed by returning true, but only the finger
                                // lift toggles the row.
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    // This header's position depends on the row above it. If the
                                    // row at 1 has no parent, the Based on picker is not listed
                                    // and this header sits at 1; otherwise the picker occupies 1
                                    // and this header is at 2. Filtering afterwards recomputes the
                                    // visible rows.
                                    if (((NLevelAdapter) listView.getAdapter()).getItem(1).getParent() == null) {
                                        ((NLevelAdapter) listView.getAdapter()).toggle(1);
                                    }
                                    else {
                                        ((NLevelAdapter) listView.getAdapter()).toggle(2);
                                    }

                                    ((NLevelAdapter) listView.getAdapter()).getFilter().filter();
                                }
                                return true;
                            }
                        });
                        final EditText editText = (EditText) view.findViewById(R.id.edit);
                        editText.setVisibility(View.VISIBLE);
                        editText.addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                mCurrValue = editText.getText().toString();
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (mCurrValue.length() < s.length()) {
                                    AppUtils.isNumeric(s.toString());
                                }
                            }

                            public void afterTextChanged(Editable s) {
                            }
                        });

                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Only the Done action is handled: it hides the keyboard, stores
                                // the parsed value, drops focus and returns true. Any other action
                                // returns false, so the default handling applies.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                    try {
                                        // Float.valueOf also accepts forms such as "1e3" or a
                                        // trailing "f".
                                        ExperimentSharedPreferences.sharedInstance().setStartSamplingValue(Float.valueOf(editText.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        // not a number: keep the previous value
                                    }
                                    editText.clearFocus();
                                    return true;
                                }
                                return false;
                            }
                        });

                        // The field is refilled from the preferences on every render;
                        // Float.toString shows a stored 3 as "3.0".
                        editText.setText(Float.toString(ExperimentSharedPreferences.sharedInstance().getStartSamplingValue()));
                        ((TextView) view.findViewById(R.id.title)).setText(((ItemObject) item.getWrappedObject()).getName());


                        TextView tvDetails = ((TextView) view.findViewById(R.id.details));
                        int nSelected = ExperimentSharedPreferences.sharedInstance().getStartSamplingCriteria();
                        // Criterion 0 is Above, matching index 0 of the Above/Below picker.
                        if (nSelected == 0) {
                            tvDetails.setText(res.getString(R.string.Above));
                        } else {
                            tvDetails.setText(res.getString(R.string.Below));
                        }

                        ImageView imageView = (ImageView) view.findViewById(R.id.arrow_icon);
                        // Expanded header: up arrow, accent background and white details.
                        // Collapsed header: down arrow, white background and grey details. The
                        // Rate and Duration headers repeat this styling.
                        if (item.isExpanded()) {
                            imageView.setImageDrawable(res
                                    .getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                            view.setBackgroundColor(Color.parseColor("#00BCD4"));
                            tvDetails.setTextColor(Color.WHITE);
                        } else {
                            imageView.setImageDrawable(res
                                    .getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                            view.setBackgroundColor(Color.WHITE);
                            tvDetails.setTextColor(Color.parseColor("#a0a0b0"));
                        }
                        return view;
                    }
                });
        items.add(item);

        // Link item for experiment Sampling Trigger Above/Below picker
        NLevelItem item1 = new NLevelItem(new ItemObject("picker" ), item,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        View view = inflater.inflate(R.layout.options_picker_item_layout, null);

                        LinearLayout titlePanel = (LinearLayout) view.findViewById(R.id.title_panel);
                        titlePanel.setVisibility(View.GONE);

                        PickerView pv = (PickerView) view.findViewById(R.id.picker_value_0);
                        pv.setVisibility(View.VISIBLE);
                        ArrayList<String> strings = new ArrayList<String>();
                        strings.add(res.getString(R.string.Above));
                        strings.add(res.getString(R.string.Below));
                        int nSelected = ExperimentSharedPreferences.sharedInstance().getStartSamplingCriteria();
                        pv.setSelections(strings, nSelected);
                        pv.setOnPickChangeListener(new PickerView.OnPickerListener(){

                            @Override
                            public void onPicked(int pickers) {
                                // The picked index is stored as the criterion itself; the
                                // re-render then updates the header's Above or Below text.
                                ExperimentSharedPreferences.sharedInstance().setStartSamplingCriteria(pickers);
                                // re-build for new choices
                                ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }

                            @Override
                            public void onPicking(int pickers) {

                            }
                        });

                        return view;
                    }
                });
       items.add(item1);

        // A blank, disabled spacer row between the trigger settings and the rate settings; the
        // click listener skips it by its "Dummy" name.
        NLevelItem item2 = new NLevelItem(new ItemObject("Dummy" ), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        View view = inflater.inflate(R.layout.blank_item_layout, null);
                        view.setEnabled(false);
                        return view;
                    }
                });
        items.add(item2);

        // First level item : Rate
        item = new NLevelItem(new ItemObject(res.getString(R.string.rate)), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        mRateContentView = inflater.inflate(
                                R.layout.settings_list_section_custom_content, null);

                        TextView title = ((TextView) mRateContentView.findViewById(R.id.title));
                        TextView description = ((TextView) mRateContentView.findViewById(R.id.details));

                        title.setText(((ItemObject) item.getWrappedObject()).getName());
                        // buildRate fills the details view that the description variable also
                        // refers to, so the colour set below applies to the rate text.
                        buildRate();

                        ImageView icon = (ImageView) mRateContentView.findViewById(R.id.arrow_icon);
                        if (item.isExpanded()) {
                            icon.setImageDrawable(res
                                    .getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                            mRateContentView.setBackgroundColor(Color.parseColor("#00BCD4"));
                            description.setTextColor(Color.WHITE);

                            // Scrolls only when the expansion came from a click, since every pick
                            // resets bSelfScroll before re-rendering.
                            if (bSelfScroll)
                                listView.smoothScrollToPositionFromTop(0, -364);
                        } else {
                            icon.setImageDrawable(res
                                    .getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                            mRateContentView.setBackgroundColor(Color.WHITE);
                            description.setTextColor(Color.parseColor("#a0a0b0"));
                        }
                        return mRateContentView;
                    }
                });
        items.add(item);

        // Link item for experiment Rate picker
        NLevelItem item2r = new NLevelItem(new ItemObject("picker" ), item,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        View view = inflater.inflate(R.layout.options_picker_item_layout, null);

                        LinearLayout titlePanel = (LinearLayout) view.findViewById(R.id.title_panel);
                        titlePanel.setVisibility(View.GONE);

                        PickerView pv = (PickerView) view.findViewById(R.id.picker_value_0);
                        pv.setVisibility(View.VISIBLE);
                        EnumExperimentRate rate  = ExperimentSharedPreferences.sharedInstance().getRate();
                        ArrayList<String> strings = AppUtils.eliminateRates();
                        int pos = -1;
                        int i = 0;
                        for(String str: strings) {
                            // compareTo returning 0 means exact, case-sensitive text equality; if
                            // several labels match, the last one wins.
                            if (str.toString().compareTo(rate.toString()) == 0)
                                pos = i;
                            i++;
                        }
                        pv.setSelections(strings, pos==-1 ? (strings.size() -1) : pos);
                        pv.setOnPickChangeListener(new PickerView.OnPickerListener(){

                            @Override
                            public void onPicked(int pickers) {
                                // The label list is fetched again at pick time and the picked
                                // index is looked up in it. This relies on eliminateRates
                                // returning the same order as when the picker was filled.
                                ArrayList<String> strings = AppUtils.eliminateRates();
                                EnumExperimentRate rate = EnumExperimentRate.fromValue(strings.get(pickers));
                                ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.fromValue(strings.get(pickers)));

                                // The sampling-rate unit follows from the new rate's time interval
                                // and is also stored on the active experiment's active folder.
                                EnumSamplingRateUnit selectedExp = AppUtils.getSamplingRateUnitByTimeInterval(
                                        AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate()).TimeInterval);
                                DataManager.sharedInstance().getActiveExperiment().getActiveFolder().setSamplingRateUnit(selectedExp);

                                // When the stored duration is not below the rate's maximum, it is
                                // set to that maximum, then buildDuration applies the per-unit
                                // minimum and refreshes the Duration row.
                                if (!updateDurationForRate(rate)) {
                                    int nMax = AppUtils.getMaxSecondsForCurrentRate(rate);
                                    ExperimentSharedPreferences.sharedInstance().setDuration(nMax);
                                    mHours = nMax / 3600;
                                    mMinutes = (nMax % 3600) / 60;
                                    mSeconds = (nMax % 3600) % 60;
                                    buildDuration();
                                }
                                // Reset so the re-render below does not scroll the list.
                                bSelfScroll = false;
                                // re-build for new choices
                                ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }

                            @Override
                            public void onPicking(int pickers) {

                            }
                        });

                        return view;
                    }
                });
        items.add(item2r);

        // First level item : Duration
        item = new NLevelItem(new ItemObject(res.getString(R.string.archive_submenu_duration)), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        mDurationContentView = inflater.inflate(
                                R.layout.settings_list_section_custom_content, null);

                        TextView title = ((TextView) mDurationContentView.findViewById(R.id.title));
                        TextView description = ((TextView) mDurationContentView.findViewById(R.id.details));

                        title.setText(((ItemObject) item.getWrappedObject()).getName());
                        // buildDuration runs on every render, so the per-unit minimum is applied
                        // and saved whenever this row is shown.
                        buildDuration();

                        ImageView icon = (ImageView) mDurationContentView.findViewById(R.id.arrow_icon);
                        if (item.isExpanded()) {
                            icon.setImageDrawable(res
                                    .getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                            mDurationContentView.setBackgroundColor(Color.parseColor("#00BCD4"));
                            description.setTextColor(Color.WHITE);

                            if (bSelfScroll)
                                listView.smoothScrollToPositionFromTop(0, -416);
                        } else {
                            icon.setImageDrawable(res
                                    .getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                            mDurationContentView.setBackgroundColor(Color.WHITE);
                            description.setTextColor(Color.parseColor("#a0a0b0"));
                        }
                        return mDurationContentView;
                    }
                });
        items.add(item);

        // Link item for experiment Duration picker
        NLevelItem item3 = new NLevelItem(new ItemObject("picker" ), item,
                new NLevelView() {
                    // Duration picker child with hour, minute and second columns, each titled from
                    // resources.
                    @Override
                    public View getView(NLevelItem item) {
                        View view = inflater.inflate(R.layout.options_picker_item_layout, null);

                        TextView tv;
                        tv = (TextView) view.findViewById(R.id.options1Title);
                        tv.setText(res.getString(R.string.pickerview_hours));
                        tv = (TextView) view.findViewById(R.id.options2Title);
                        tv.setText(res.getString(R.string.pickerview_minutes));
                        tv = (TextView) view.findViewById(R.id.options3Title);
                        tv.setText(res.getString(R.string.pickerview_seconds));

                        PickerView pv = null;
                        pv = (PickerView) view.findViewById(R.id.picker_value_0);
                        pv.setVisibility(View.VISIBLE);
                        pv = (PickerView) view.findViewById(R.id.picker_value_1);
                        pv.setVisibility(View.VISIBLE);
                        pv = (PickerView) view.findViewById(R.id.picker_value_2);
                        pv.setVisibility(View.VISIBLE);

                        // sync duration to rate if needed
                        int nDurationInSeconds = AppUtils.getMaxSecondsForCurrentRate(ExperimentSharedPreferences.sharedInstance().getRate());
                        // When the stored duration exceeds the rate's maximum, the columns show
                        // the maximum instead; the stored value is not changed here. Example: a
                        // maximum of 5400 s shows 1 h, 30 min and 0 s.
                        if (ExperimentSharedPreferences.sharedInstance().getDuration() > nDurationInSeconds) {
                            mHours = nDurationInSeconds / 3600;
                            mMinutes = (nDurationInSeconds % 3600) / 60;
                            mSeconds = (nDurationInSeconds % 3600) % 60;
                        }

                        pv = (PickerView) view.findViewById(R.id.picker_value_0);
                        pv.setSelections(HOURS, mHours);
                        pv = (PickerView) view.findViewById(R.id.picker_value_1);
                        pv.setSelections(MINUTES, mMinutes);
                        pv = (PickerView) view.findViewById(R.id.picker_value_2);
                        pv.setSelections(SECONDS, mSeconds);


                        ((PickerView) view.findViewById(R.id.picker_value_0)).setOnPickChangeListener(new PickerView.OnPickerListener() {

                            @Override
                            public void onPicked(int pickers) {
                                // Unlike the minute and second columns, this column does not skip
                                // a pick equal to the current value. The three fields combine into
                                // seconds; for example, 1 h, 30 min and 15 s give 5415. A total of
                                // 0 is not stored, but mHours keeps the picked value.
                                mHours = pickers;
                                bSelfScroll = false;
                                int duration = mHours * 3600 + mMinutes * 60 + mSeconds;
                                if (duration == 0)
                                    return;
                                ExperimentSharedPreferences.sharedInstance().setDuration(duration);
                                // re-build for new choices
                                bSelfScroll = false;
                                ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }

                            @Override
                            public void onPicking(int pickers) {

                            }
                        });

                        ((PickerView) view.findViewById(R.id.picker_value_1)).setOnPickChangeListener(new PickerView.OnPickerListener(){

                            @Override
                            public void onPicked(int pickers) {

                                // Picking the current minute again is ignored, so nothing is
                                // written and no re-render happens.
                                if (mMinutes == pickers)
                                    return;
                                mMinutes = pickers;
                                bSelfScroll = false;
                                int duration = mHours * 3600 + mMinutes * 60 + mSeconds;
                                if (duration == 0)
                                    return;
                                ExperimentSharedPreferences.sharedInstance().setDuration(duration);
                                // re-build for new choices
                                ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }

                            @Override
                            public void onPicking(int pickers) {

                            }
                        });

                        ((PickerView) view.findViewById(R.id.picker_value_2)).setOnPickChangeListener(new PickerView.OnPickerListener() {

                            @Override
                            public void onPicked(int pickers) {

                                if (mSeconds == pickers)
                                    return;
                                // the seconds list starts at 0
                                mSeconds = pickers;
                                bSelfScroll = false;
                                int duration = mHours * 3600 + mMinutes * 60 + mSeconds;
                                // A zero total leaves the stored duration unchanged, although
                                // mSeconds already holds the new value.
                                if (duration == 0)
                                    return;
                                ExperimentSharedPreferences.sharedInstance().setDuration(duration);
                                // re-build for new choices
                                ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }

                            @Override
                            public void onPicking(int pickers) {

                            }
                        });

                        return view;
                    }
                });
        items.add(item3);

        // Samples number
        item = new NLevelItem(new ItemObject(res.getString(R.string.samples)), null,
                new NLevelView() {
                    // The Samples header is read-only. Its arrow is hidden, it has no picker
                    // child, and the click listener skips it by name. buildSamplesNumber
                    // recomputes the count on every render.
                    @Override
                    public View getView(NLevelItem item) {
                        mSamplesContentView = inflater.inflate(
                                R.layout.settings_list_section_custom_content, null);

                        ((TextView) mSamplesContentView.findViewById(R.id.title)).setText(((ItemObject) item
                                .getWrappedObject()).getName());

                        ImageView icon = (ImageView) mSamplesContentView.findViewById(R.id.arrow_icon);
                        icon.setVisibility(View.GONE);
                        buildSamplesNumber();
                        return mSamplesContentView;
                    }
                });
        items.add(item);

        NLevelAdapter adapter = new NLevelAdapter(items, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position is resolved through the adapter, so it refers to the currently
                // visible rows.
                NLevelItem selectedItem = (NLevelItem) ((NLevelAdapter) listView.getAdapter()).getItem(position);
                String itemName = ((ItemObject) selectedItem.getWrappedObject()).getName();

                // only first-level items react to clicks
                if (selectedItem.getParent() != null)
                    return;

                // Headers are excluded by comparing the wrapped name with the Samples label and
                // with "Dummy"; every other header toggles.
                if ((itemName.compareTo(res.getString(R.string.samples)) != 0) && (itemName.compareTo("Dummy") != 0)) {

                    // Set before toggling, so this header's next expanded render may scroll the
                    // list.
                    bSelfScroll = true;
                    // A first-level item is clicked, toggle its status
                    // and
                    // notify the list view to be changed
                    ((NLevelAdapter) listView.getAdapter()).toggle(position);
                    ((NLevelAdapter) listView.getAdapter()).getFilter()
                            .filter();
                    // After a collapse, the list scrolls back to the top.
                    if (!selectedItem.isExpanded())
                        listView.smoothScrollToPositionFromTop(0, 0);
                }
            }
        });
    }
}
