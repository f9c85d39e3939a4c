/*
 * Settings screen for event-based timing, where the user picks a measurement category (time,
 * velocity or acceleration) and then a gate arrangement, and for some modes types a width or
 * distance. The choices live in ExperimentSharedPreferences: timing1 holds an eTimingTriggerType
 * ordinal and timing2 holds the index chosen in the second picker. buildTree fills the list with
 * rows whose getView callbacks inflate views and store them in the fragment's fields. The picker
 * callbacks write the preferences and then call the update helpers, which read those fields, so a
 * row must be inflated before its helper runs. The second picker's entries, and some titles and
 * images, depend on whether LoggerEventHandler reports exactly two photogates.
 */
package fourier.milabx.settings.experiment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumSensors;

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

/**
 * The sensor-selection callback lets the list rebuild its rows when a photogate is selected or
 * deselected, because several rows depend on the photogate count.
 */
public class EventBasedSamplingFragment extends SettingsContentFragment implements LoggerEventHandler.onSensorDidSelected_Listener{
    /**
     * Events this fragment listens for. The same array goes to both register and unregister, so
     * the fragment is removed for exactly the events it was added for.
     */
    LoggerEventHandler.LoggerUserEvent userInteractionEvents[] = new LoggerEventHandler.LoggerUserEvent[]{
            LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED
    };
    /**
     * Called by LoggerEventHandler on a sensor selection. The slot, id, param id and checked flag
     * are not read; only the sensor type decides whether to refresh.
     */
    @Override
    public void onSensorDidSelected(ConnectedSensorParameters theSensorParams, int theSensorSlot, int theSensorId, int theSensorParamId,boolean checked) {
        // Only the three photogate sensor IDs trigger a refresh. Any other sensor leaves the list
        // untouched, since nothing shown here depends on non-photogate sensors.
        if(theSensorParams.getSensorInfoClone(false).getSensorID() == EnumSensors.DT_PHOTOGATE ||
           theSensorParams.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_DT_PHOTOGATE ||
           theSensorParams.getSensorInfoClone(false).getSensorID() == EnumSensors.EN_PHOTOGATE) {
            ((NLevelAdapter)(listView.getAdapter())).notifyDataSetChanged();
        }
    }

    /**
     * Image row holding the picture and the width/distance field. It is re-inflated on every
     * getView of the first row, and updateView2 reads its children, so that row must have been
     * built first.
     */
    private View mView;
    /**
     * Header view of the category section. It is inflated once and reused on later getView calls;
     * updateView1 writes its title.
     */
    private View mView1;
    /**
     * Header view of the arrangement section. It is inflated once and reused; updateView2 writes
     * its title.
     */
    private View mView2;


    /**
     * Category picker. It is assigned when its row is inflated, and until then buildPicker1 does
     * nothing.
     */
    private PickerView		        mPicker1;
    /**
     * Arrangement picker. It is assigned when its row is inflated, and until then buildPicker2
     * does nothing.
     */
    private PickerView              mPicker2;

    /**
     * Public no-argument constructor, which Android needs so the fragment can be re-created by the
     * system.
     */
    public EventBasedSamplingFragment() {
    }

    public static EventBasedSamplingFragment newInstance(String param1, String param2) {
        EventBasedSamplingFragment fragment = new EventBasedSamplingFragment();
        return fragment;
    }

    /**
     * Builds the view through the base class, then sets up the shared details toolbar and
     * subscribes to sensor-selection events.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the view; buildTree, which fills listView, is an override the
        // base class is expected to drive.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The toolbar belongs to the hosting activity, so its left button and title area are made
        // visible explicitly each time this screen is shown.
        Toolbar myToolbar = mActivity.getDetailsToolbar();
        myToolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
        myToolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
        mActivity.setTitleForDetailsToolbar(getString(R.string.Event_Based_Time_Measuring));

        // From here on, onSensorDidSelected can be called until onDestroy unregisters the
        // fragment.
        LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);

        return view;
    }

    /**
     * Tears down the fragment and stops sensor-selection callbacks, so the handler no longer calls
     * into a destroyed fragment.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        // Uses the same array that was registered in onCreateView.
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        SystemUtils.GC();
    }

    /**
     * Fills the category picker and selects the entry that matches the stored timing1. The three
     * entries map to three ranges of timing modes.
     */
    private void buildPicker1()
    {
        // The picker row may not be inflated yet, in which case there is nothing to fill.
        if(mPicker1 == null) return;
        ArrayList<String> aNames = new ArrayList<String>();
        aNames.add(getString(R.string.Time));
        aNames.add(getString(R.string.Velocity));
        aNames.add(getString(R.string.Acceleration));
        // Stays 0 (Time) if timing1 matches none of the listed modes.
        int anIndex = 0;

        // Each category covers several trigger types. For example, a stored
        // TIMING_TYPE_VELOCITY_COLLISION selects index 1 (Velocity), and either acceleration type
        // selects index 2.
        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
            anIndex = 0;
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
            ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
            ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()){
            anIndex = 1;
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ||
            ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
            anIndex = 2;
        }

        // Entry order must match the index mapping in picker1's onPicked: 0 is time, 1 is
        // velocity, 2 is acceleration.
        mPicker1.setSelections(aNames,anIndex);

    }

    /**
     * Builds the arrangement entries for the current category and gate count, then selects the
     * stored timing2 index, clamped to the list.
     */
    private void buildPicker2()
    {
        // Skipped until the picker row has been inflated.
        if(mPicker2 == null) return;
        // getActivity must be non-null here, so this may only run while the fragment is attached.
        Context theContext = this.getActivity().getApplicationContext();
        Resources aResources = theContext.getResources();

        // timing2 is a position in this list, not a trigger type, so its meaning shifts with the
        // list's contents.
        int anIndex = ExperimentSharedPreferences.sharedInstance().getTiming2();
        ArrayList<String> aNames = new ArrayList<String>();
        // For time, the list is At one gate, Between gates, Pendulum when there are two
        // photogates, and At one gate, Pendulum otherwise. Picker2's onPicked relies on this
        // layout.
        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()){
            aNames.add(aResources.getString(R.string.At_one_gate));

            // Between gates is listed only with exactly two photogates, which shifts Pendulum from
            // index 2 to index 1.
            if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                aNames.add(aResources.getString(R.string.Between_gates));
            }
            // Pendulum is always last, at index 2 or 1 depending on the gate count.
            aNames.add(aResources.getString(R.string.Pendulum));
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()){
            aNames.add(aResources.getString(R.string.At_one_gate));
            if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                aNames.add(aResources.getString(R.string.Between_gates));
            }
            aNames.add(aResources.getString(R.string.Collision));
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ||
            ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
            // Acceleration offers a single entry, chosen by the gate count, so its list always has
            // size 1.
            if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                aNames.add(aResources.getString(R.string.Between_gates));
            } else {
                aNames.add(aResources.getString(R.string.At_one_gate));
            }
        }
        // Clamps a stored index that no longer fits. Example: timing2 is 2 (Pendulum with two
        // gates) and only one gate remains, so the list has 2 entries and the index becomes 1,
        // which is still Pendulum.
        anIndex = Math.min(anIndex, aNames.size()-1);
        // The list always has at least one entry in the three handled categories, so the clamped
        // index is at least 0 whenever timing2 is non-negative.
        mPicker2.setSelections(aNames,anIndex);
    }

    /**
     * Sets the category header title from timing1. It needs mView1, so it runs only after that
     * header has been inflated.
     */
    private void updateView1() {
        final Context theContext = this.getActivity().getApplicationContext();
        final Resources aResources = theContext.getResources();

        // R.id.title carries the chosen value. The header's details view is only recolored by the
        // header row.
        TextView partTitle = (TextView) mView1.findViewById(R.id.title);

        // Same three-way mapping as buildPicker1. If timing1 fits none of these, the title is left
        // as it was.
        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()){
            partTitle.setText(aResources.getString(R.string.Time));
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()){
            partTitle.setText(aResources.getString(R.string.Velocity));
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
            partTitle.setText(aResources.getString(R.string.Acceleration));
        }



    }
    /**
     * Refreshes the arrangement header title, the image and the width/distance field from timing1
     * and the photogate count. It needs both mView and mView2 to have been inflated.
     */
    private void updateView2() {
        final Context theContext = this.getActivity().getApplicationContext();
        final Resources aResources = theContext.getResources();
        TextView partTitle = (TextView) mView2.findViewById(R.id.title);

        // The field lives in the image row (mView), not in the header, so both views are updated
        // together.
        EditText editText = (EditText) mView.findViewById(R.id.widthDistanceText);
        // Hidden by default. Only the velocity and acceleration branches show it again, so time
        // modes never show an input field.
        editText.setVisibility(View.INVISIBLE);

        int anIndex = ExperimentSharedPreferences.sharedInstance().getTiming2();

        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {

            // Each time mode sets its own title and image.
            if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal()) {
                partTitle.setText(aResources.getString(R.string.At_one_gate));
                ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                img.setImageResource(R.drawable.at_one_gate_time_velocity);

            } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal()) {
                // TIME_TWO_GATES with fewer than two photogates changes neither the title nor the
                // image, so the previous ones stay on screen.
                if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                    partTitle.setText(aResources.getString(R.string.Between_gates));
                    ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                    img.setImageResource(R.drawable.between_gates);
                }
            } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                partTitle.setText(aResources.getString(R.string.Pendulum));
                ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                img.setImageResource(R.drawable.pendulum);
            }
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {
            // Velocity shows the width value, except two-gate velocity with two photogates, which
            // shows the distance value instead.
            editText.setVisibility(View.VISIBLE);
            // An unset value is stored as -1. In that case the field switches to text input and
            // shows the width hint, instead of showing -1.
            if(!(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() && LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) && ExperimentSharedPreferences.sharedInstance().getWidth() != -1) {
                editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getWidth()));
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setHint(aResources.getString(R.string.width));

            }
            // For VELOCITY_TWO_GATES without two photogates, only the width setup above applies,
            // and the title and image stay unchanged.
            if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal()) {
                partTitle.setText(aResources.getString(R.string.At_one_gate));
                ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                img.setImageResource(R.drawable.at_one_gate_time_velocity);
            } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                // With two photogates, this branch replaces the width setup above with the
                // distance value.
                if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                    partTitle.setText(aResources.getString(R.string.Between_gates));
                    ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                    img.setImageResource(R.drawable.between_gates);
                    // The field is already visible from the velocity branch, so setting it again
                    // here has no further effect.
                    editText.setVisibility(View.VISIBLE);
                    // Same -1 test as for width: a stored distance is shown as a decimal number,
                    // otherwise the distance hint appears.
                    if(ExperimentSharedPreferences.sharedInstance().getDistance() != -1) {
                        editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                        editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()));
                    } else {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setHint(aResources.getString(R.string.distance));

                    }
                }
            } else {
                // The remaining velocity type is VELOCITY_COLLISION.
                partTitle.setText(aResources.getString(R.string.Collision));
                ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                img.setImageResource(R.drawable.collision);
            }
        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ||
                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
            // Both acceleration types take this path and are told apart by gate count, not by
            // timing1. For example, ACCELERATION_TWO_GATES with one photogate shows the one-gate
            // title and image.
            editText.setVisibility(View.VISIBLE);
            // Two photogates means the field edits the distance between gates.
            if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                partTitle.setText(aResources.getString(R.string.Between_gates));
                ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                img.setImageResource(R.drawable.between_gates);
                if(ExperimentSharedPreferences.sharedInstance().getDistance() != -1) {
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                    editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()));
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setHint(aResources.getString(R.string.distance));

                }
            } else {
                // Fewer than two photogates means the field edits the width, with the one-gate
                // acceleration picture.
                partTitle.setText(aResources.getString(R.string.At_one_gate));
                ImageView img = (ImageView) mView.findViewById(R.id.imageView);
                img.setImageResource(R.drawable.at_one_gate_acceleration);
                // Width is shown only if it has been set, meaning it is not the -1 value.
                if(ExperimentSharedPreferences.sharedInstance().getWidth() != -1) {
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                    editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getWidth()));
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setHint(aResources.getString(R.string.width));

                }
            }
        }
        // Requests a redraw of the image row after its image and field changed.
        mView.invalidate();
    }




    /**
     * Rebuilds the six list rows: image row, blank spacer, category header, category picker,
     * arrangement header, arrangement picker. It then installs a new adapter and a click handler.
     * Each picker is a child of the header before it, so expanding that header reveals it.
     */
    @Override
    public void buildTree() {

        // Clears the list first so that calling buildTree again does not duplicate rows.
        items.clear();

        final Context theContext = this.getActivity().getApplicationContext();
        final Resources aResources = theContext.getResources();
        // Inflates from the activity rather than the application context, so the views get the
        // activity's theme.
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Image row with the width/distance field. Its view and text watcher are created anew on
        // each getView, and mView is replaced each time.
        NLevelItem itemInterface = new NLevelItem(new ItemObject(aResources.getString(R.string.Base_on)), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        // Reassigning mView here means updateView2 always works on the most
                        // recently inflated image row.
                        mView = inflater.inflate(R.layout.settings_event_based_image, null);
                        // The text watcher below writes the field's value into the preferences.
                        // Which setting it writes depends on the current timing1 and gate count,
                        // as in updateView2.
                        EditText editText = (EditText) mView.findViewById(R.id.widthDistanceText);
                        // The watcher is attached before the setText calls below. Restoring a
                        // stored value therefore fires afterTextChanged, which runs the same store
                        // logic on it.
                        editText.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                int anIndex = ExperimentSharedPreferences.sharedInstance().getTiming2();

                                // Time modes store nothing, because the field is hidden for them.
                                if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                   ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                   ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                                } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                          ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                                          ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {

                                    // VELOCITY_ONE_GATE falls through to the width handling below.
                                    if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal()) {
                                    } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                                        // Only two-gate velocity with two photogates edits the
                                        // distance. With any other gate count it falls through to
                                        // width, matching what updateView2 shows.
                                        if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                                            // Empty text stores -1, which the display code reads
                                            // as "unset" and shows as a hint.
                                            if(editText.length() == 0) {
                                                ExperimentSharedPreferences.sharedInstance().setDistance(-1.0f);
                                            } else {
                                                // Text that isn't numeric is cleared. The cleared
                                                // text fires afterTextChanged again with length 0,
                                                // which stores -1. For example, "2.5" stores 2.5f,
                                                // while "ab" ends as an empty field and -1.
                                                if(AppUtils.isNumeric(editText.getText().toString())) {
                                                    ExperimentSharedPreferences.sharedInstance().setDistance(Float.valueOf(editText.getText().toString()));
                                                } else {
                                                    // Clearing from inside afterTextChanged re-enters
                                                    // this method once, which is what takes the
                                                    // empty-text path.
                                                    editText.setText("");
                                                }
                                            }
                                            // Returns so the width code below does not also
                                            // overwrite the width with the distance text.
                                            return;
                                        }
                                    }

                                    // Width path for one-gate and collision velocity, and for
                                    // two-gate velocity without two photogates. The empty and
                                    // non-numeric handling is the same as for distance.
                                    if(editText.length() == 0) {
                                        ExperimentSharedPreferences.sharedInstance().setWidth(-1.0f);
                                    } else {
                                        if(AppUtils.isNumeric(editText.getText().toString())) {
                                            ExperimentSharedPreferences.sharedInstance().setWidth(Float.valueOf(editText.getText().toString()));
                                        } else {
                                            editText.setText("");
                                        }
                                    }

                                } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ||
                                          ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
                                    // Acceleration chooses distance or width by gate count alone,
                                    // matching updateView2.
                                    if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                                        if(editText.length() == 0) {
                                            ExperimentSharedPreferences.sharedInstance().setDistance(-1.0f);
                                        } else {
                                            if(AppUtils.isNumeric(editText.getText().toString())) {
                                                ExperimentSharedPreferences.sharedInstance().setDistance(Float.valueOf(editText.getText().toString()));
                                            } else {
                                                editText.setText("");
                                            }
                                        }
                                    } else  {
                                        // Fewer than two photogates means the text is stored as
                                        // width.
                                        if(editText.length() == 0) {
                                            ExperimentSharedPreferences.sharedInstance().setWidth(-1.0f);
                                        } else {
                                            if(AppUtils.isNumeric(editText.getText().toString())) {
                                                ExperimentSharedPreferences.sharedInstance().setWidth(Float.valueOf(editText.getText().toString()));
                                            } else {
                                                editText.setText("");
                                            }
                                        }
                                    }
                                }
                            }
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        });

                        // Starts hidden, as in updateView2. Only velocity and acceleration make it
                        // visible.
                        editText.setVisibility(View.INVISIBLE);
                        int anIndex = ExperimentSharedPreferences.sharedInstance().getTiming2();

                        // This initial setup mirrors updateView2, minus the title and image,
                        // because the header row sets those through updateView2.
                        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                                ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {

                            // Velocity always shows the field. Which value it holds is decided
                            // below.
                            editText.setVisibility(View.VISIBLE);
                            // Shows the stored width unless this is two-gate velocity with two
                            // photogates, whose distance is loaded further down.
                            if(!(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() && LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) && ExperimentSharedPreferences.sharedInstance().getWidth() != -1) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getWidth()));
                            } else {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                editText.setHint(aResources.getString(R.string.width));

                            }

                            // One-gate velocity keeps the width setup above.
                            if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal()) {
                            } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                                // With two photogates, the distance overrides the width setup
                                // above. An unset distance (-1) shows the distance hint instead.
                                if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                                    editText.setVisibility(View.VISIBLE);
                                    if(ExperimentSharedPreferences.sharedInstance().getDistance() != -1) {
                                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()));
                                    } else {
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                        editText.setHint(aResources.getString(R.string.distance));

                                    }
                                }
                            }
                        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ||
                                ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
                            // Acceleration always shows the field, holding distance with two
                            // photogates and width otherwise.
                            editText.setVisibility(View.VISIBLE);
                            // The same gate-count rule as in the watcher, so the value shown is
                            // the one that editing will store.
                            if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                                if(ExperimentSharedPreferences.sharedInstance().getDistance() != -1) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getDistance()));
                                } else {
                                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                    editText.setHint(aResources.getString(R.string.distance));

                                }
                            } else {
                                // With one or no photogate the field holds the width, or shows the
                                // width hint when it is -1.
                                if(ExperimentSharedPreferences.sharedInstance().getWidth() != -1) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    editText.setText(String.valueOf(ExperimentSharedPreferences.sharedInstance().getWidth()));
                                } else {
                                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                    editText.setHint(aResources.getString(R.string.width));

                                }
                            }
                        }

                        // The fresh view is also kept in mView for updateView2.
                        return  mView;
                    }
                });
        // Added first, so the image row sits at the top of the list.
        items.add(itemInterface);

        // Disabled blank row used as a spacer between the image and the first section.
        NLevelItem del = new NLevelItem(new ItemObject("Dummy"), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        View v = inflater.inflate(R.layout.blank_item_layout, null);
                        v.setEnabled(false);
                        return v;

                    }
                });
        items.add(del);

        // Category header. It reuses mView1 and refreshes its title on every getView, so redraws
        // pick up a timing1 changed elsewhere.
        NLevelItem parentItem = new NLevelItem(new ItemObject(aResources.getString(R.string.Time)), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        // Inflated once. Later calls reuse the same view, which keeps mView1 valid
                        // for updateView1.
                        if(mView1 == null){
                            mView1 = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                        }

                        // The title is refreshed before the decoration so the header always
                        // reflects the current timing1.
                        updateView1();

                        ImageView ivArrowIcon = (ImageView) mView1.findViewById(R.id.arrow_icon);

                        // Decoration for item
                        TextView partTitle = (TextView) mView1.findViewById(R.id.details);
                        // An expanded header gets an up arrow, a colored background and white
                        // details text. A collapsed one gets a down arrow, a white background and
                        // grey text.
                        if (item.isExpanded()){
                            ivArrowIcon.setImageDrawable((aResources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white)));
                            mView1.setBackgroundColor(Color.parseColor("#00BCD4"));
                            partTitle.setTextColor(Color.WHITE);
                        }else{
                            ivArrowIcon.setImageDrawable((aResources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue)));
                            mView1.setBackgroundColor(Color.WHITE);
                            partTitle.setTextColor(Color.parseColor("#a0a0b0"));
                        }
                        // Returns the cached view, so the header is the same View object on each
                        // call.
                        return mView1;

                    }
                });
        items.add(parentItem);

        // Category picker, a child of the category header. It is visible only while that header is
        // expanded.
        NLevelItem picker_1 = new NLevelItem(new ItemObject("picker"), parentItem,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        // A new row is inflated on each call. The title panel is hidden so only
                        // the picker shows.
                        View view = inflater.inflate(R.layout.options_picker_item_layout, null);
                        LinearLayout aTitleLayout =(LinearLayout) view.findViewById(R.id.title_panel);
                        aTitleLayout.setVisibility(View.GONE);
                        // Rebinds mPicker1 to the newest picker, so buildPicker1 and later
                        // refreshes target what is on screen.
                        mPicker1 = (PickerView)view.findViewById(R.id.picker_value_0);
                        mPicker1.setVisibility(View.VISIBLE);
                        // Fills and selects the picker before the listener is attached.
                        buildPicker1();

                        // A pick stores a new timing1 for the chosen category and then refreshes
                        // everything that depends on it.
                        mPicker1.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicked(int index) {
                                // Time and velocity always start at their one-gate type. The
                                // stored timing2 is not changed here.
                                if(index == 0) {
                                    ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal());
                                } else if(index == 1) {
                                    ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal());
                                } else if(ExperimentSharedPreferences.sharedInstance().getTiming2() == 0 || LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() != 2) {
                                    // Acceleration uses ACCELERATION_ONE_GATE unless timing2 is
                                    // non-zero and there are exactly two photogates. For example,
                                    // two gates with timing2 = 1 gives ACCELERATION_TWO_GATES,
                                    // while timing2 = 0 gives ACCELERATION_ONE_GATE.
                                    ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal());
                                } else {
                                    ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal());
                                }

                                // Order matters: the header title changes first, then picker2 is
                                // rebuilt for the new category (re-clamping its index), then the
                                // image and field are updated.
                                updateView1();
                                buildPicker2();
                                updateView2();

                                // Requests a redraw of the list after the views changed.
                                listView.invalidate();
                            }

                            @Override
                            public void onPicking(int index) {
                            }

                        });
                        return view;
                    }
                });
        items.add(picker_1);

        // Arrangement header. It reuses mView2 and rereads the preferences through updateView2 on
        // each getView.
        NLevelItem parentItem1 = new NLevelItem(new ItemObject(aResources.getString(R.string.Base_on)), null,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        // Inflated once and kept, so updateView2 can always find mView2 after the
                        // first call.
                        if(mView2 == null){
                            mView2 = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                        }

                        // Also refreshes the image row's picture and field, which requires mView
                        // to have been inflated by the first row.
                        updateView2();

                        ImageView ivArrowIcon = (ImageView) mView2.findViewById(R.id.arrow_icon);

                        // Decoration for item
                        TextView partTitle = (TextView) mView2.findViewById(R.id.details);
                        if (item.isExpanded()){
                            ivArrowIcon.setImageDrawable((aResources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white)));
                            mView2.setBackgroundColor(Color.parseColor("#00BCD4"));
                            partTitle.setTextColor(Color.WHITE);
                        }else{
                            ivArrowIcon.setImageDrawable((aResources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue)));
                            mView2.setBackgroundColor(Color.WHITE);
                            partTitle.setTextColor(Color.parseColor("#a0a0b0"));
                        }
                        return mView2;

                    }
                });
        items.add(parentItem1);

        // Arrangement picker, a child of the arrangement header. Its entries come from
        // buildPicker2.
        NLevelItem picker_2 = new NLevelItem(new ItemObject("picker"), parentItem1,
                new NLevelView() {
                    @Override
                    public View getView(NLevelItem item) {
                        View view = inflater.inflate(R.layout.options_picker_item_layout, null);
                        LinearLayout aTitleLayout =(LinearLayout) view.findViewById(R.id.title_panel);
                        aTitleLayout.setVisibility(View.GONE);
                        // Rebinds mPicker2 to the newly inflated picker so later buildPicker2
                        // calls refill the one on screen.
                        mPicker2 = (PickerView)view.findViewById(R.id.picker_value_0);
                        mPicker2.setVisibility(View.VISIBLE);
                        // Fills and selects the list before the pick listener is attached.
                        buildPicker2();
                        mPicker2.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicked(int index) {
                                // Stores the raw index first. The switch then turns it into a
                                // trigger type for the current category.
                                ExperimentSharedPreferences.sharedInstance().setTiming2(index);
                                // Index meaning follows buildPicker2's list. For time with two
                                // photogates, 0 is one gate, 1 is between gates and 2 is pendulum.
                                // With fewer gates, 1 is pendulum.
                                switch (index) {
                                    case 0:
                                        // Index 0 is the one-gate type for time and velocity.
                                        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                                               ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal());
                                        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                                                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {
                                            // Any velocity type becomes VELOCITY_ONE_GATE.
                                            ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal());
                                        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal()) {
                                                   // Acceleration keeps its current type on index 0.
                                                   // Its one- or two-gate form is set by the category
                                                   // picker.
                                                   ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal());
                                        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
                                                   ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal());
                                        }
                                        break;
                                    // Index 1 means Between gates with two photogates, otherwise
                                    // the last entry (Pendulum or Collision).
                                    case 1:
                                        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                                            // Example: with one photogate the list is At one gate,
                                            // Pendulum, so index 1 stores TIME_PENDULUM.
                                            if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                                                ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal());
                                            } else {
                                                ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal());
                                            }
                                        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                                                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {

                                            // Same rule for velocity: two photogates give two-gate
                                            // velocity, otherwise collision.
                                            if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 2) {
                                                ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal());
                                            } else {
                                                ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal());
                                            }
                                        }
                                        break;
                                    // Index 2 exists only with two photogates, where it is the
                                    // last entry (Pendulum or Collision).
                                    case 2:
                                        if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                           ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                                                // Time category at index 2 means Pendulum.
                                                ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal());
                                        } else if(ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ||
                                                  ExperimentSharedPreferences.sharedInstance().getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {

                                            ExperimentSharedPreferences.sharedInstance().setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal());
                                        }
                                    // Acceleration has a single entry, so index 1 or 2 never comes
                                    // from its list, and any other index changes nothing.
                                    default:
                                        break;
                                }

                                // Only the arrangement views are refreshed. The category title
                                // does not depend on timing2.
                                updateView2();
                                listView.invalidate();
                            }

                            @Override
                            public void onPicking(int index) {
                                return;
                            }
                        });
                        return view;
                    }
                });
        items.add(picker_2);


        // Clears the old adapter before installing the new one built from the rebuilt items.
        listView.setAdapter(null);
        // The adapter receives the six-row list; visible rows then depend on each header's
        // expanded state.
        NLevelAdapter    mAdapter = new NLevelAdapter(items,false);
        listView.setAdapter(mAdapter);

        // A tap toggles the tapped row and reruns the adapter's filter, so expanding a header
        // shows or hides its picker child.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Looks the row up through the adapter at that position, since the visible
                // positions change as headers expand.
                NLevelItem aNLevelItem = (NLevelItem) ((NLevelAdapter)listView.getAdapter()).getItem(position);
                String aName = ((ItemObject)(aNLevelItem.getWrappedObject())).getName();
                NLevelItem aParent = (NLevelItem) aNLevelItem.getParent();

                ((NLevelAdapter)listView.getAdapter()).toggle(position);
                ((NLevelAdapter)listView.getAdapter()).getFilter().filter();

            }
        });
    }


}
