/*
 * Shows a settings page with one expandable X axis row whose child row is a picker of X axis
 * sources: the sample number first, then one entry per selected sensor measurement. Picking an
 * entry writes the sensor id, channel, measurement and view to ExperimentSharedPreferences, then
 * rewrites the header text through buildXAxis. Sensor selection events from LoggerEventHandler
 * rebuild the picker and refresh the list. mXAxisContentView and mPicker are only set when the
 * list adapter asks for those row views, so buildXAxis and buildPicker depend on the rows having
 * been drawn. The listener is registered in onCreateView and removed in onDestroy with the same
 * event array.
 */
package fourier.milabx.settings.experiment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.SensorParameters;

import fourier.libui.listview.NLevelListView.NLevelAdapter;
import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.libui.listview.NLevelListView.NLevelView;
import fourier.libui.pickerview.PickerView;
import fourier.milabx.R;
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
 *  Manual sampling settings: selects the X axis source
 *
 */
public class ManualSamplingFragment extends SettingsContentFragment implements LoggerEventHandler.onSensorDidSelected_Listener {

    /**
     * Set each time the picker row view is built and null until then, which is why buildPicker
     * checks it before use.
     */
    private PickerView mPicker;
    /**
     * Header row view of the X axis section, replaced whenever the adapter rebuilds that row;
     * buildXAxis writes into its details label, so it must already be inflated.
     */
    private View mXAxisContentView;

    /**
     * The same array is passed to register and unregister, so both calls cover exactly this one
     * sensor-selection event.
     */
    LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = {
            LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED,
    };

    /**
     * Updates the X axis section details text
     * Shows the selected sensor measurement, or SampleNumber if none is selected
     */
    private void buildXAxis() {
        final Resources resources = getActivity().getApplicationContext().getResources();

        /* Fetch the selected sensor list */
        final LinkedHashMap<String, ConnectedSensorParameters> selectedSensorList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();

        /* Fetch the selected X Axis Sensor */
        int xAxisSensorId = ExperimentSharedPreferences.sharedInstance().getXAxisSensorId().getVal();
        // All four stored values go to isSensorSelected, so a stored choice counts only while that
        // exact channel, measurement and view is still in the selection.
        int xAxisSensorChannel = ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel();
        int xAxisMeasurementId = ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement();
        int xAxisViewId = ExperimentSharedPreferences.sharedInstance().getXAxisSensorView();

        /* Check if there is sensor already selected */
        EnumSensors enumSensor = EnumSensors.toEnum(xAxisSensorId);
        SensorParameters sensor =  LoggerEventHandler.sharedInstance().getSensorParameters(enumSensor);
        boolean bSensorDoesSelected = LoggerEventHandler.sharedInstance().isSensorSelected(sensor,xAxisSensorChannel,xAxisMeasurementId,xAxisViewId);

        // Falls back to the sample number both when nothing is stored (EMPTY id) and when the
        // stored sensor is no longer selected, so a deselected sensor never stays as the shown X
        // axis label.
        if(xAxisSensorId == EnumSensors.EMPTY.getVal() || !bSensorDoesSelected) {
            ((TextView)mXAxisContentView.findViewById(R.id.details)).setText(resources.getString(R.string.SampleNumber));
        } else {
            // The title is the name of the stored measurement id, taken from the parameters of the
            // stored sensor and then localized.
            String xAxisSensorMeasurementTitle = AppUtils.localizeString("fourier.milabx",getActivity().getApplicationContext(), LoggerEventHandler.sharedInstance().getSensorParameters(enumSensor).getMeasurement(xAxisMeasurementId).getName());
            ((TextView)mXAxisContentView.findViewById(R.id.details)).setText(xAxisSensorMeasurementTitle);
        }
    }


    /**
     * Builds Picker for selection
     */
    private void buildPicker() {

        /* If there is no picker return immediately */
        if(mPicker == null) return;

        /* Fetch Resources */
        final Resources resources = getActivity().getApplicationContext().getResources();

        /* Fetch the selected sensor list */
        final LinkedHashMap<String, ConnectedSensorParameters> selectedSensorList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
        // Iterates the same LinkedHashMap whose key order onPicked uses, so picker position n
        // (counting from 1) matches the n-th key.
        Iterator iterator = selectedSensorList.entrySet().iterator();

        ArrayList<String> pickerViewItems = new ArrayList<>();


        /* We always have SampleNumber as first value */
        pickerViewItems.add(resources.getString(R.string.SampleNumber));

        /* Here we will always add SampleNumber as default value */
        int selectedIndex = 0;
        // With zero or one selected sensor only the sample number is offered; the header hides its
        // arrow under the same size test.
        if (LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() > 1)
        {
            int i = 0;
            while( iterator.hasNext() ){

                Map.Entry entry = (Map.Entry)iterator.next();
                String key = (String) entry.getKey();
                ConnectedSensorParameters connectedSensorParameters = (ConnectedSensorParameters)entry.getValue();
                // Keys hold four fields joined by '#': sensor id, channel, measurement and view,
                // in that order, as onPicked also reads them; field 2 picks the measurement whose
                // name is listed.
                String []keyValue = key.split("#");
                int sensorMeasurement = Integer.valueOf(keyValue[2]).intValue();

                String xAxisSensorMeasurementTitle = AppUtils.localizeString("fourier.milabx",getActivity().getApplicationContext(), connectedSensorParameters.getSensorInfoClone(false).getMeasurement(sensorMeasurement).getName());
                pickerViewItems.add(xAxisSensorMeasurementTitle);
                int sensorId = connectedSensorParameters.getSensorInfoClone(false).getSensorID().getVal();
                /* Check if we will have this selected by default*/
                if(ExperimentSharedPreferences.sharedInstance().getXAxisSensorId().getVal() == sensorId) {
                    // Entries are shifted by one for the leading sample number, so the i-th sensor
                    // (from 0) sits at position i+1. Only the sensor id is compared, so if entries
                    // 0 and 2 both match, the last one wins and selectedIndex ends at 3.
                    selectedIndex = i+1;
                }
                i++;
            }
        }

        // If no entry matches, index 0 keeps the sample number selected.
        mPicker.setSelections(pickerViewItems, selectedIndex);



    }

    @Override
    public void onSensorDidSelected(ConnectedSensorParameters connectedSensorParameters, int sensorChannel, int sensorMeasurement, int sensorView, boolean bAdd) {
        // An addition only needs the picker rebuilt; a removal may also need the stored X axis
        // cleared.
        if(!bAdd) {

            final LinkedHashMap<String, ConnectedSensorParameters> selectedSensorList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();

            Object []checkObjectExist = selectedSensorList.values().toArray();
            Object mockParameters = connectedSensorParameters;
            boolean isStillExist = false;
            for (int i = 0; i < checkObjectExist.length; i++) {
                // Reference comparison (==), not equals, against the map's current values.
                if(mockParameters ==  checkObjectExist[i]) {
                    isStillExist = true;
                    break;
                }
            }
            // When the passed parameters object is still among the selected values, the X axis is
            // reset to EMPTY with -1 for channel, measurement and view, the same values onPicked
            // writes for the sample number.
            if(isStillExist)
                ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.EMPTY,-1,-1,-1);
        }

        // The picker is rebuilt first and the adapter is then notified, so the header is redrawn
        // and its getView calls buildXAxis for the new label.
        buildPicker();
        ((NLevelAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Create new instance of this fragment
     */
    public static ManualSamplingFragment newInstance(String param1, String param2) {
        // Both parameters are ignored; the fragment is created without arguments.
        final ManualSamplingFragment fragment = new ManualSamplingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        /* Register User Listener responses */
        LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
        final View view = super.onCreateView(inflater,container,savedInstanceState);
        /* Show details header back button and title */
        final Toolbar detailsToolbar = mActivity.getDetailsToolbar();

        // The back button and title area of the shared details toolbar are made visible before the
        // page title is set.
        detailsToolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
        detailsToolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);

        mActivity.setTitleForDetailsToolbar(getString(R.string.Manual_Sampling));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the shared LoggerEventHandler stops
        // calling back into a destroyed fragment.
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        SystemUtils.GC();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void buildTree() {

        // Clearing first keeps repeated calls from stacking duplicate sections.
        items.clear();

        final Resources resources = getActivity().getApplicationContext().getResources();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Top-level item with a null parent; the click listener toggles only items like this one.
        final NLevelItem sectionXAxisLabel = new NLevelItem(new ItemObject(resources.getString(R.string.xAxisTitle)), null,
                new NLevelView() {

                    @Override
                    public View getView(final NLevelItem item) {

                        /* Load X Axis Section */
                        mXAxisContentView = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                        final TextView textView = (TextView) mXAxisContentView.findViewById(R.id.title);
                        final TextView details = (TextView) mXAxisContentView.findViewById(R.id.details);
                        final String xAxisLabel = ((ItemObject) item.getWrappedObject()).getName();
                        textView.setText(xAxisLabel);
                        /* Update X Axis details */
                        buildXAxis();


                        final ImageView arrow = (ImageView) mXAxisContentView.findViewById(R.id.arrow_icon);
                        /* Determine if we will show an arrow or not */
                        if (LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() > 1) {
                            arrow.setVisibility(View.VISIBLE);
                            // Expanded shows an up arrow on a highlighted background with white
                            // details text; collapsed shows a down arrow on white with grey text.
                            if (item.isExpanded()) {
                                /* set the Arrow up mode */
                                arrow.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                                mXAxisContentView.setBackgroundColor(Color.parseColor("#00BCD4"));
                                details.setTextColor(Color.WHITE);
                            } else {
                                arrow.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                                mXAxisContentView.setBackgroundColor(Color.WHITE);
                                details.setTextColor(Color.parseColor("#a0a0b0"));
                            }
                        } else {
                            arrow.setVisibility(View.GONE);
                        }
                        return mXAxisContentView;
                    }
                });
        items.add(sectionXAxisLabel);

        // Child of the header item, so it shows only while the header is expanded, and the click
        // listener ignores it.
        final NLevelItem sectionXAxisPicker = new NLevelItem(new ItemObject("picker"), sectionXAxisLabel,
                new NLevelView() {

                    @Override
                    public View getView(final NLevelItem item) {

                        /* Load Picker */
                        View rateView = inflater.inflate(R.layout.options_picker_item_layout, null);

                        /* Clear title Panel*/
                        ((LinearLayout) rateView.findViewById(R.id.title_panel)).setVisibility(View.GONE);

                        /* Reference to picker 0 which is most left*/
                        mPicker = (PickerView) rateView.findViewById(R.id.picker_value_0);
                        // Only this leftmost picker column is used.
                        mPicker.setVisibility(View.VISIBLE);

                        /* build available X axis sources here */
                        buildPicker();

                        mPicker.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicked(int selected) {

                                final LinkedHashMap<String, ConnectedSensorParameters> selectedSensorList = LoggerEventHandler.sharedInstance().getSelectedSensorsList();

                                // Positive and negative index will overlap. instead we should isolate them inside its interval
                                final int selectedIndex = Math.min(selected-1, selectedSensorList.size()-1);
                                if(selectedIndex >= 0 ) {

                                    // Keys come in the same insertion order buildPicker iterated,
                                    // so the index matches the picked text.
                                    Object [] key = selectedSensorList.keySet().toArray();
                                    String []keyValue = key[selectedIndex].toString().split("#");
                                    int sensorId = Integer.valueOf(keyValue[0]);
                                    int xAxisSensorChannel =Integer.valueOf(keyValue[1]).intValue();
                                    int xAxisSensorMeasurement = Integer.valueOf(keyValue[2]).intValue();
                                    int xAxisSensorView = Integer.valueOf(keyValue[3]).intValue();

                                    ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.toEnum(sensorId),xAxisSensorChannel,xAxisSensorMeasurement,xAxisSensorView);

                                } else {
                                    // A negative index means the sample number; EMPTY with -1
                                    // values is what buildXAxis shows as no sensor.
                                    ExperimentSharedPreferences.sharedInstance().setXAxisSensorId(EnumSensors.EMPTY,-1,-1,-1);
                                }

                                // Updates the header label in place without rebuilding the list.
                                buildXAxis();

                            }


                            @Override
                            public void onPicking(int selected) {
                            }
                        });

                        return rateView;
                    }
                });
        items.add(sectionXAxisPicker);


        /* set the adapter and display the tree */
        final NLevelAdapter adapter = new NLevelAdapter(items,false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                /* Only top level items toggle on tap */
                {
                    final NLevelItem item = (NLevelItem) ((NLevelAdapter) listView.getAdapter()).getItem(position);
                    // Child rows such as the picker have a parent and return here, so taps on the
                    // picker never collapse the section.
                    if (item.getParent() != null) {
                        return;
                    }
                    NLevelAdapter adapter = (NLevelAdapter) listView.getAdapter();
                    adapter.toggle(position);
                    adapter.getFilter().filter();
                }
            }
        });

    }
}
