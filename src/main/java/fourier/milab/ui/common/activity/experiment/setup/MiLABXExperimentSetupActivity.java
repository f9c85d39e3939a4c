/*
 * Lets the user edit how an experiment samples (automatic, manual, triggered or photogate event
 * timing) and hands the result back to the caller. onCreate clones the shared
 * ExperimentSharedPreferences into localPreferences, seeds it from the active workbook setup, and
 * wires the Apply, Close and Back buttons. The top spinner picks the sampling type, but only after
 * checking the selected sensors. DataProvider then rebuilds the rows for that type, and
 * ListAdapter builds each row's controls, whose listeners write into the clone and redraw the
 * list. Apply, or a Yes on the save prompt, passes the clone to the active experiment, copies it
 * into the shared instance and returns RESULT_OK.
 */
package fourier.milab.ui.common.activity.experiment.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.Utils;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.pickerview.PickerView;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.MultiLevelListDataProvider;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MiLABXExperimentSetupActivity extends MiLABXBaseActivity {
    private static final String TAG = "MiLABXExperimentSetupActivity";

    private TextView textView_Title;

    /**
     * Builds the top-level rows for the current sampling type; setListAdapter needs it set first.
     */
    private DataProvider dataProvider_ExperimentType;

    /**
     * Top-level sampling type spinner; its position is stored directly as the sampling type.
     */
    private NiceSpinner spinner;

    /**
     * Row list whose layout and controls depend on localPreferences.getSamplingType().
     */
    private MultiLevelListView listView_ExperimentType;
    private ListAdapter listView_Adapter;

    /**
     * Hours, minutes and seconds of the last accepted duration pick, seeded from the stored
     * duration in onCreate. The automatic and triggered duration pickers share them, and each
     * rebuilt picker view starts from them.
     */
    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;

    /**
     * Picker entries whose index equals their value (hours 0 to 999, minutes and seconds 0 to 60),
     * so a picker index can be used as the number itself.
     */
    ArrayList<String> list_Hours = new ArrayList<>();
    ArrayList<String> list_Minutes= new ArrayList<>();
    ArrayList<String> list_Seconds = new ArrayList<>();

    /**
     * localPreferences is the working copy every control edits, and globalPreferences is the
     * shared instance. The shared instance changes only through copy on a save path.
     */
    ExperimentSharedPreferences localPreferences;
    ExperimentSharedPreferences globalPreferences;

    private LinearLayout linearLayout_Header;
    private LinearLayout linearLayout_Info;

    /**
     * Title and unit fields for manual units; Apply reads them only while this layout is visible.
     */
    private LinearLayout linearLayoutManualUnits;
    private EditText editTextManualTitle;
    private EditText editTextManualUnit;
    private EditText editText_Distance;

    private ImageButton imageButton_Apply;
    private ImageButton imageButton_Close;
    private ImageButton imageButton_Back;

    /**
     * Keeps the manual-units fields visible across list rebuilds after the user picks the
     * manual-units entry, before any title or unit is stored.
     */
    private boolean manualSampleFlag = false;

    /**
     * Labels for the top spinner, in the order of the sampling type constants, because index and
     * type are used interchangeably.
     */
    private List<String> dataSet_Spinner = new ArrayList<>();

    /**
     * Decides whether Close and Back prompt to save: true whenever compare reports that the
     * working copy differs from the shared instance.
     */
    boolean needSaveSettings() {
        return this.localPreferences.compare(globalPreferences) ? false : true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SystemUtils.GC();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_milabx_experiment_setup);

        // All edits go to the clone, so Close or Back with No leaves the shared settings as they
        // were.
        globalPreferences = ExperimentSharedPreferences.sharedInstance();
        localPreferences = globalPreferences.clone();

        LoggerEventHandler.sharedInstance().getSelectedSensorsList().size();

        EnumExperimentRate currentSelectedRate;

        MiLABXDBHandler.WorkbookSetup activeSetup = MiLABXWorkbookBuilder.getInstance().getActiveSetup();

        // The workbook setup's rate, duration and sampling type seed the working copy only when a
        // setup is active and the shared preferences have not been marked changed. Once Apply or a
        // save has set the changed flag, later openings keep the user's own settings instead.
        if(activeSetup != null && !globalPreferences.getIsChanged()){
            // Update rate in case old rate is not allowed with new chosen num of sensors
            currentSelectedRate = EnumExperimentRate.fromValue(activeSetup.sampling_rate);

            // If the setup's rate is not in this list, the first entry is used instead, so this
            // path needs eliminateRates to return at least one rate.
            List<String> allowed_Rates = AppUtils.eliminateRates();
            boolean isEquals = false;

            // Rates are matched by enum ordinal after parsing each string with fromValue, not by
            // string equality.
            for(String rate: allowed_Rates){
                if( EnumExperimentRate.fromValue(rate).ordinal() == EnumExperimentRate.fromValue(activeSetup.sampling_rate).ordinal()) {
                    isEquals = true;
                }
            }
            if(!isEquals) {
                currentSelectedRate = EnumExperimentRate.fromValue(allowed_Rates.get(0).toString());
            }

            // The rate is stored even when it was kept unchanged; duration and sampling type come
            // straight from the setup.
            localPreferences.setRate(currentSelectedRate);

            localPreferences.setDuration(activeSetup.duration);
            localPreferences.setSamplingType(activeSetup.sampling_type);
        }

        this.textView_Title = (TextView) findViewById(R.id.textView_Title);
        this.textView_Title.setText(R.string.app_experiment_setup);

        this.imageButton_Apply = (ImageButton) findViewById(R.id.imageButton_Apply);
        // Apply validates the working copy and, if it passes, publishes it and closes with
        // RESULT_OK; any failed check returns and keeps the screen open.
        this.imageButton_Apply.setOnClickListener(v -> {

            // Manual title and unit are cleared first, so they survive only when the manual-units
            // fields are visible and both are filled below.
            localPreferences.setManualSamplingTitle("");
            localPreferences.setManualSamplingUnit("");

            // A trigger sensor id of -1 means no sensor is chosen, and triggered sampling cannot
            // be saved that way; an alert is shown instead.
            if(localPreferences.getSamplingType()==ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE && localPreferences.getBasedOnSensorIdSelection()==-1)
            {
                Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXExperimentSetupActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.no_checked_sensors_support_triggering),
                        getString(R.string.common_close),
                        null);

                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }

                return;
            }

            // With manual units showing, both title and unit must be non-empty; otherwise a hint
            // is revealed and nothing is saved.
            if(localPreferences.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE && linearLayoutManualUnits.getVisibility() == View.VISIBLE)
            {
                if(editTextManualTitle.getText().toString().isEmpty() || editTextManualUnit.getText().toString().isEmpty()) {
                    findViewById(R.id.text_view_manual_sampling_fill_msg).setVisibility(View.VISIBLE);
                    return;
                }
                else {
                    localPreferences.setManualSamplingTitle(editTextManualTitle.getText().toString());
                    localPreferences.setManualSamplingUnit(editTextManualUnit.getText().toString());
                }
            }

            // The changed flag set here is what makes a later onCreate skip reseeding from the
            // workbook setup.
            localPreferences.setIsChanged(true);

            // The active experiment receives the working copy before it is copied into the shared
            // instance.
            MiLABXDataHandler.AppData.getActiveExperiment().handleExperimentSharedPreferencesChange(localPreferences);
            globalPreferences.copy(localPreferences, true);

            // The empty intent only carries RESULT_OK; the caller reads the new settings from the
            // shared preferences.
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });

        this.imageButton_Close = (ImageButton) findViewById(R.id.imageButton_Close);
        this.imageButton_Close.setOnClickListener(v -> {

            // With no differences the screen finishes without setResult, so the caller gets
            // Android's default canceled result.
            if(needSaveSettings()) {
                Dialog dialog = DialogUtils.createAlertWithTwoButtons(MiLABXExperimentSetupActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.app_save_settings_message),
                        getString(R.string.common_no),
                        getString(R.string.common_yes),
                        new CustomDialog.DialogListener() {
                            @Override
                            public void onPositiveButton() {
                                // The Close and Back save paths set the changed flag and call
                                // handleExperimentSharedPreferencesChange the way Apply does.
                                localPreferences.setIsChanged(true);
                                MiLABXDataHandler.AppData.getActiveExperiment().handleExperimentSharedPreferencesChange(localPreferences);
                                globalPreferences.copy(localPreferences, true);

                                Intent returnIntent = new Intent();
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                            @Override
                            public void onNegativeButton() {
                                // No discards the working copy; the shared preferences stay
                                // untouched.
                                finish();
                            }});

                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();

                }
            }
            else
                finish();
        });

        this.imageButton_Back = (ImageButton) findViewById(R.id.imageButton_Back);
        // Back behaves exactly like Close: prompt only when the copy differs, then save or
        // discard.
        this.imageButton_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(needSaveSettings()) {
                    Dialog dialog = DialogUtils.createAlertWithTwoButtons(MiLABXExperimentSetupActivity.this,
                            getString(R.string.app_name),
                            getString(R.string.app_save_settings_message),
                            getString(R.string.common_no),
                            getString(R.string.common_yes),
                            new CustomDialog.DialogListener() {
                                @Override
                                public void onPositiveButton() {
                                    localPreferences.setIsChanged(true);
                                    MiLABXDataHandler.AppData.getActiveExperiment().handleExperimentSharedPreferencesChange(localPreferences);
                                    globalPreferences.copy(localPreferences, true);

                                    Intent returnIntent = new Intent();
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                }
                                @Override
                                public void onNegativeButton() {
                                    finish();
                                }});

                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
                else
                    finish();
            }
        });

        //duration time preparation
        int durationSeconds = localPreferences.getDuration();
        // The stored duration in seconds is split for the pickers, for example 3725 gives 1 h, 2
        // min (125 / 60) and 5 s (125 % 60).
        this.hours = durationSeconds / 3600;
        this.minutes = (durationSeconds % 3600) / 60;
        this.seconds = (durationSeconds % 3600) % 60;
        // The 1000 hour entries let the hours picker cover up to 999 h; the real upper limit is
        // the per-rate maximum checked on each pick.
        for (int i = 0;i< 1000;i++){
            this.list_Hours.add(Integer.toString(i));
        }

        // Minutes and seconds both get 61 entries, 0 to 60.
        for (int i = 0;i< 61;i++){
            this.list_Minutes.add(Integer.toString(i));
        }

        for (int i = 0;i< 61;i++){
            this.list_Seconds.add(Integer.toString(i));
        }

        // Divider removed so the row backgrounds set in getViewForObject form the visual
        // separation.
        this.listView_ExperimentType = (MultiLevelListView) findViewById(R.id.listView_ExperimentType);
        this.listView_ExperimentType.getListView().setDivider(null);

        // The order matters: setListAdapter returns without attaching anything while the data
        // provider is still null.
        setDataProvider(new DataProvider());
        setListAdapter(new ListAdapter());

        spinner = (NiceSpinner) findViewById(R.id.spinner_ExperimentType);
        dataSet_Spinner.add(getString(R.string.Auto_Sampling));
        dataSet_Spinner.add(getString(R.string.Manual_Sampling));
        dataSet_Spinner.add(getString(R.string.Triggered_Sampling));
        dataSet_Spinner.add(getString(R.string.Event_Based_Time_Measuring));
        spinner.attachDataSource(dataSet_Spinner);

        // The stored sampling type doubles as the spinner index, which relies on the four labels
        // above being added in constant order.
        int selectedSpinnerItem = localPreferences.getSamplingType();
        spinner.setSelectedIndex(selectedSpinnerItem);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the type already stored does nothing, so the current rows and listeners
                // stay as they are.
                if (position == localPreferences.getSamplingType()) {
                    return;
                }

                // Any real type change hides the manual-units fields; the manual branch of
                // getViewForObject shows them again if needed.
                linearLayoutManualUnits.setVisibility(View.GONE);

                if(position == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE){
                    // Event based timing requires photogates, and only photogates, to be chosen
                    if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() == 0) {
                        Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXExperimentSetupActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.photogate_run_but_not_photogates_chosen),
                                getString(R.string.common_close),
                                null);

                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }

                        // On rejection the spinner is put back to the stored type and nothing in
                        // the preferences changes.
                        spinner.setSelectedIndex(localPreferences.getSamplingType());
                        return;
                    }

                    // The photogate count must equal the number of selected sensors; for example 2
                    // photogates out of 3 selected sensors is rejected.
                    if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() != LoggerEventHandler.sharedInstance().getSelectedSensorsList().size()) {
                        Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXExperimentSetupActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.photogate_run_but_not_only_photogates_chosen),
                                getString(R.string.common_close),
                                null);

                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }

                        spinner.setSelectedIndex(localPreferences.getSamplingType());
                        return;
                    }
                }
                // Triggered sampling requires at least one sensor that supports triggering
                else if(position == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE){
                    int numTriggerSensors = LoggerEventHandler.sharedInstance().getTriggerSupportedSensorsList().size();
                    if( numTriggerSensors == 0){
                        Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXExperimentSetupActivity.this,
                                getString(R.string.app_name),
                                getString(R.string.no_checked_sensors_support_triggering),
                                getString(R.string.common_close),
                                null);

                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }

                        spinner.setSelectedIndex(localPreferences.getSamplingType());
                        return;
                    }
                }

                if(position != ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE)
                {
                    // changing the triggering criteria to 'NO CRITERIA' if not trigger kind of experiment
                    localPreferences.setBasedOnSensorIdSelection(-1, -1, -1, -1);
                }

                // The type is stored only after every check has passed, then the rows are rebuilt
                // for it and the info header is refreshed.
                localPreferences.setSamplingType(position);

                listView_Adapter.setDataItems(dataProvider_ExperimentType.dataSource());

                notifyInfoLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Header and info panels start hidden; notifyInfoLayout at the end of onCreate shows them
        // for event-based timing.
        this.linearLayout_Header = (LinearLayout) findViewById(R.id.layout_Header);
        this.linearLayout_Header.setVisibility(View.GONE);
        this.linearLayout_Info = (LinearLayout) findViewById(R.id.layout_Info);
        this.linearLayout_Info.setVisibility(View.GONE);

        // Hidden at start; the manual branch of getViewForObject reveals it when a title and unit
        // are stored or manualSampleFlag is set.
        linearLayoutManualUnits = findViewById(R.id.layout_manual_unit);
        linearLayoutManualUnits.setVisibility(View.GONE);
        editTextManualTitle = findViewById(R.id.edit_text_manual_sample_title);
        editTextManualUnit = findViewById(R.id.edit_text_manual_sample_unit);

        // The distance field lives inside the info panel, which notifyInfoLayout shows only for
        // velocity and acceleration timing.
        this.editText_Distance = (EditText) this.linearLayout_Info.findViewById(R.id.editText_Distance);
        // Numeric input with a decimal point allowed; parsing still uses the locale-aware parser
        // below.
        this.editText_Distance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.editText_Distance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The same number is stored as both distance and width. If parsing throws, the
                    // exception is swallowed and the previously stored values stay.
                    localPreferences.setDistance(AppUtils.ParseFloatLocale(s.toString()));
                    localPreferences.setWidth(AppUtils.ParseFloatLocale(s.toString()));
                } catch (Exception ex) {

                }
            }
        });

        // Runs after the panels are found, because it toggles them and writes to
        // editText_Distance.
        notifyInfoLayout();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is built from the application with the selected language, so this
        // activity's resources resolve in that language.
        Context context = Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true);
        super.attachBaseContext(context);
    }

    /**
     * Shows the event-timing header and picks its image from the timing 1 type, and hides both
     * panels for other sampling types. The distance panel appears only for velocity and
     * acceleration types: velocity types empty the field, and acceleration types fill it with the
     * stored distance.
     */
    private void notifyInfoLayout() {
        if(localPreferences.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
            linearLayout_Header.setVisibility(View.VISIBLE);
            linearLayout_Info.setVisibility(View.GONE);

            // Time types only change the image; the info panel was hidden just above and stays
            // hidden for them.
            ImageView info = (ImageView) linearLayout_Header.findViewById(R.id.imageView_Info);
            if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal()) {
                info.setImageResource(R.drawable.ic_one_gate_time_velocity);
            } else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal()) {
                info.setImageResource(R.drawable.between_gates);
            } else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                info.setImageResource(R.drawable.pendulum);
            } else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
                     localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                // The velocity types show the distance panel with an empty field.
                linearLayout_Info.setVisibility(View.VISIBLE);
                editText_Distance.setText("");

                if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal()) {
                    info.setImageResource(R.drawable.ic_one_gate_time_velocity);
                }
                else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                    info.setImageResource(R.drawable.between_gates);
                }
                else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal()) {
                    info.setImageResource(R.drawable.collision);
                }
            }
            else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() ||
                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal()) {
                // For acceleration types the panel is pre-filled from the stored distance.
                linearLayout_Info.setVisibility(View.VISIBLE);
                editText_Distance.setText(String.valueOf(localPreferences.getDistance()));

                if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal()) {
                    info.setImageResource(R.drawable.ic_one_gate_acceleration);
                }
                else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal()) {
                    info.setImageResource(R.drawable.between_gates);
                }
            }
        }
        else {
            linearLayout_Header.setVisibility(View.GONE);
            linearLayout_Info.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the position of the stored rate in a rate list, comparing enum ordinals. If nothing
     * matches, the loop runs out and returns rates.size(), one past the end. For example, a
     * 3-entry list with no match returns 3, which callers clamp with Math.min to 2.
     */
    int getIndexBySampleRate(List<String> rates)
    {
        EnumExperimentRate sampleRate = localPreferences.getRate();
        int i = 0;
        for(String rate : rates)
        {
            EnumExperimentRate tmp = EnumExperimentRate.fromValue(rate.toString());
            if(tmp.ordinal() == sampleRate.ordinal()) {
                break;
            }

            i++;
        }

        // Reached with i equal to the match index or to the list size.
        return i;
    }

    /**
     * Row model carrying only a display name; getViewForObject tells rows apart by comparing the
     * name with localized strings.
     */
    static class ItemObject extends BaseItemObject {
        String name;

        public ItemObject(BaseItemObject parent, String name) {
            super(parent);
            this.name = name;
        }
    }

    /**
     * Takes tree structure and expandability from DataProvider and builds each row's view and
     * listeners from localPreferences.
     */
    private class ListAdapter extends MultiLevelListAdapter {

        @Override
        public List<?> getSubObjects(Object object) {
            return dataProvider_ExperimentType.getSubItems((BaseItemObject) object);
        }

        @Override
        public boolean isExpandable(Object object) {
            return dataProvider_ExperimentType.isExpandable((BaseItemObject) object);
        }

        /**
         * Nothing is forced open, so the Duration picker row appears only after the user expands
         * Duration.
         */
        @Override
        public boolean isForceExpand(Object item) {
            return false;
        }

        /**
         * Inflates a new view on every call and ignores convertView, so listeners attached here
         * never pile up on a recycled view. Every optional widget is hidden first, and each
         * sampling type branch then reveals only what its row needs.
         */
        @Override
        public View getViewForObject(int position, Object object, View convertView, ItemInfo itemInfo) {
            ViewHolder viewHolder;
            Resources r = MiLABXExperimentSetupActivity.this.getApplicationContext().getResources();

            final ItemObject itemObject = (ItemObject) object;
            viewHolder = new ViewHolder();
            viewHolder.view_Content = LayoutInflater.from(MiLABXExperimentSetupActivity.this).inflate(R.layout.settings_experiment_list_custom_content, null);
            viewHolder.view_Content.setBackgroundResource(R.drawable.list_item_background_1);
            viewHolder.view_Content.setTag(viewHolder);

            // Row-level spinner, separate from the activity's sampling type spinner field, which
            // this local variable shadows.
            NiceSpinner spinner = (NiceSpinner) viewHolder.view_Content.findViewById(R.id.spinner_Common);
            spinner.setVisibility(View.GONE);

            viewHolder.itemObject = (itemObject);
            viewHolder.view_Content.setPadding(5, 0, 5, 0);
            spinner.setVisibility(View.GONE);

            spinner.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            spinner.setGravity(Gravity.START);

            TextView title = (TextView) viewHolder.view_Content.findViewById(R.id.title);
            title.setText(itemObject.name);

            TextView details = (TextView) viewHolder.view_Content.findViewById(R.id.details);
            details.setVisibility(View.GONE);

            title.setTextColor(Color.BLACK);
            details.setTextColor(Color.DKGRAY);

            title.setAllCaps(false);

            EditText edit = (EditText) viewHolder.view_Content.findViewById(R.id.edit);
            edit.setVisibility(View.GONE);

            ImageView icon = (ImageView) viewHolder.view_Content.findViewById(R.id.icon);
            icon.setVisibility(View.GONE);

            CircleCheckBox checkBox = (CircleCheckBox) viewHolder.view_Content.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.GONE);

            ImageView arrow = (ImageView) viewHolder.view_Content.findViewById(R.id.arrow_icon);
            arrow.setVisibility(View.GONE);
            arrow.setPadding(15, 12, 0, 12);

            View viewPicker = (View) viewHolder.view_Content.findViewById(R.id.picker);
            viewPicker.setVisibility(View.GONE);

            // The branch is chosen from the working copy, so changing the type and calling
            // setDataItems redraws every row in the new mode.
            int samplingType = localPreferences.getSamplingType();

            // Reset to visible because the level 1 picker rows hide it.
            viewHolder.view_Content.findViewById(R.id.layout_Inside).setVisibility(View.VISIBLE);

            // Automatic sampling
            if(samplingType == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
                if (itemInfo.getLevel() == 0) {

                    // X-axis entries are Time at position 0, followed by the selected sensors in
                    // key-set order, but only when more than one sensor is selected.
                    if(itemObject.name.compareTo(getString(R.string.xAxisTitle))== 0 ) {
                        int selectedIndex = 0;

                        spinner.setVisibility(View.VISIBLE);

                        List<String> dataSet = new ArrayList<>();
                        dataSet.add(getString(R.string.Time));

                        ConcurrentHashMap<String, ConnectedSensorParameters> selectedSensors = LoggerEventHandler.sharedInstance().getSelectedSensorsList();
                        EnumSensors previouslySelectedSensor = localPreferences.getXAxisSensorId();

                        // With a single selected sensor only Time is offered.
                        if (selectedSensors.size() > 1) {
                            int i = 0;
                            for (String key : selectedSensors.keySet()) {

                                ConnectedSensorParameters parameters = selectedSensors.get(key);
                                // Matching is by user sensor id only, and a later match overwrites
                                // an earlier one. For example, sensors A and B with B stored gives
                                // index 2, since Time occupies 0.
                                if (parameters.getUserSensorId().getVal() == previouslySelectedSensor.getVal())
                                    selectedIndex = i + 1;

                                String localizedName =
                                        AppUtils.localizeString(getPackageName(), getApplicationContext(),
                                                LabmatesHandler.getSensorInfo(parameters.getUserSensorId()).getSensorName());

                                dataSet.add(localizedName);

                                i++;
                            }
                        }

                        spinner.attachDataSource(dataSet);
                        // Clamped so an index from a stale selection cannot point past the list.
                        spinner.setSelectedIndex(Math.min(dataSet.size() - 1, selectedIndex));

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The position is mapped back to a sensor key by walking the key
                                // set again, which relies on it iterating in the same order as
                                // when the entries were built.
                                if (position != 0) {
                                    int i = 0;
                                    for (String key : selectedSensors.keySet()) {
                                        if (i == position - 1) {
                                            // A selected sensor key has the form
                                            // "sensor#channel#measurement#view". For example,
                                            // "12#1#5#0" gives sensor 12, channel 1, measurement 5,
                                            // view 0.
                                            String[] elements = key.split("#");
                                            EnumSensors sensorID = EnumSensors.toEnum(Integer.valueOf(elements[0]));
                                            int chNumber = Integer.valueOf(elements[1]);
                                            int measurementIndex = Integer.valueOf(elements[2]);
                                            int viewIndex = Integer.valueOf(elements[3]);

                                            localPreferences.setXAxisSensorId(sensorID, chNumber, measurementIndex, viewIndex);
                                            // Choosing a sensor as the x-axis also turns
                                            // prediction off; choosing Time leaves prediction as
                                            // it was.
                                            localPreferences.setIsPredictionOn(false);
                                            break;
                                        }
                                        i++;
                                    }
                                } else {
                                    // Time is stored as the EMPTY sensor with -1 for channel,
                                    // measurement and view.
                                    localPreferences.setXAxisSensorId(EnumSensors.EMPTY, -1, -1, -1);
                                }

                                // Redraws the rows so values that depend on the x-axis are
                                // rebuilt.
                                listView_Adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    else if(itemObject.name.compareTo(getString(R.string.Rate)) == 0) {

                            spinner.setVisibility(View.VISIBLE);

                        // Rate choices come from eliminateRates; when it returns nothing the
                        // spinner stays visible but unfilled and gets no listener.
                        List<String> dataSet = AppUtils.eliminateRates();

                        if(dataSet.size() != 0) {
                            spinner.attachDataSource(dataSet);

                            int selectedIndex = getIndexBySampleRate(dataSet);
                            spinner.setSelectedIndex(Math.min(dataSet.size() - 1, selectedIndex));

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    // The rate is parsed from the chosen label, then the duration
                                    // is capped to that rate's maximum. For example, a 900 s
                                    // duration under a 600 s maximum becomes 600.
                                    localPreferences.setRate(EnumExperimentRate.fromValue(dataSet.get(position)));

                                    //after changing rate we need to check that the old duration is not bigger than the
                                    // new max duration allowed with respect to the new rate
                                    int maxDurationForRate = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());

                                    if(localPreferences.getDuration() > maxDurationForRate) {
                                        localPreferences.setDuration(maxDurationForRate);
                                    }

                                    listView_Adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    }
                    else if(itemObject.name.compareTo(getString(R.string.Duration)) == 0) {

                            details.setVisibility(View.VISIBLE);

                        //check that the duration is valid for the selected rate,
                        //if not we change the duration to be the max valid duration
                        int currentMaxDuration = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                        if(localPreferences.getDuration() > currentMaxDuration) {
                            localPreferences.setDuration(currentMaxDuration);
                        }
                        // The details text shows the duration in whole seconds after the same cap
                        // is applied.
                        details.setText(String.valueOf(localPreferences.getDuration()));

                            arrow.setVisibility(View.VISIBLE);
                            // The arrow points up when the Duration row is expanded and down
                            // otherwise, and is tinted with the primary color either way.
                            if (itemInfo.isExpanded()) {
                                arrow.setImageDrawable(r.getDrawable(R.drawable.ic_arrow_drop_up_white_24dp));

                                // change the icon color to primary color
                                Drawable upArrow = arrow.getDrawable();
                                upArrow = DrawableCompat.wrap(upArrow);
                                DrawableCompat.setTint(upArrow, getResources().getColor(R.color.colorPrimary));
                            }
                            else {
                                arrow.setImageDrawable(r.getDrawable(R.drawable.ic_arrow_drop_down_white_24dp));

                                // change the icon color to primary color
                                Drawable downArrow = arrow.getDrawable();
                                downArrow = DrawableCompat.wrap(downArrow);
                                DrawableCompat.setTint(downArrow, getResources().getColor(R.color.colorPrimary));
                            }

                            // fixed arrow size
                            ViewGroup.LayoutParams params = arrow.getLayoutParams();
                            // LayoutParams sizes are in pixels, so the arrow is 50 by 50 px
                            // whatever the screen density.
                            params.height = 50;
                            params.width = 50;
                            arrow.setLayoutParams(params);
                            details.setTextColor(getResources().getColor(R.color.app_primary_color));

                    }
                    else if(itemObject.name.compareTo(getString(R.string.SampleNumber)) == 0) {

                            details.setVisibility(View.VISIBLE);

                        // Sample count is duration times samples per second, truncated, plus one;
                        // for example 10 s at 10 per second shows 101.
                        float ratePerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(localPreferences.getRate());
                        details.setText(String.valueOf(((int)(localPreferences.getDuration() * ratePerSecond)+ 1)));
                    }
                }
                //hierarchy level 1
                else if (itemInfo.getLevel() == 1 ) {

                        // Level 1 is the empty child under Duration. It hides the normal row
                        // content and shows the three-column duration picker instead.
                        viewHolder.view_Content.findViewById(R.id.layout_Inside).setVisibility(View.GONE);
                        viewPicker.setVisibility(View.VISIBLE);

                        TextView hourText = (TextView) viewPicker.findViewById(R.id.options1Title);
                        hourText.setText(r.getString(R.string.pickerview_hours));
                        TextView minuteText = (TextView) viewPicker.findViewById(R.id.options2Title);
                        minuteText.setText(r.getString(R.string.pickerview_minutes));
                        TextView secondsText = (TextView) viewPicker.findViewById(R.id.options3Title);
                        secondsText.setText(r.getString(R.string.pickerview_seconds));

                        PickerView hoursPicker_View = (PickerView) viewPicker.findViewById(R.id.picker_value_0);
                        hoursPicker_View.setVisibility(View.VISIBLE);
                        PickerView minutesPicker_View = (PickerView) viewPicker.findViewById(R.id.picker_value_1);
                        minutesPicker_View.setVisibility(View.VISIBLE);
                        PickerView secondsPicker_View = (PickerView) viewPicker.findViewById(R.id.picker_value_2);
                        secondsPicker_View.setVisibility(View.VISIBLE);

                        int currentMaxDuration = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                        // If the shared picker fields add up to more than the current rate allows,
                        // they are reset to that maximum. For example, a 5400 s maximum gives 1 h,
                        // 30 min, 0 s.
                        if((hours*3600 + minutes*60+ seconds) > currentMaxDuration ){
                            hours = currentMaxDuration/3600;
                            minutes =  (currentMaxDuration %3600)/60 ;
                            seconds =  ((currentMaxDuration %3600)%60);
                        }

                    // Since list index equals value, the fields are passed as selection indexes
                    // directly.
                    hoursPicker_View.setSelections(list_Hours, hours);
                    minutesPicker_View.setSelections(list_Minutes, minutes);
                    secondsPicker_View.setSelections(list_Seconds, seconds);


                        hoursPicker_View.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicking(int value) {
                            }

                            @Override
                            public void onPicked(int value) {
                                // Re-picking the current hour does nothing.
                                if(hours == value)
                                    return;

                                int max = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                                int currentDuration = (value * 3600 + minutes * 60 + seconds);
                                // A pick is accepted only if the new total is above zero and
                                // within the rate's maximum. For example, 0 h with 0 min and 0 s
                                // totals 0 and is not accepted.
                                if(currentDuration != 0 && currentDuration <= max) {
                                    hours = value;
                                    localPreferences.setDuration(currentDuration);
                                }
                                else {
                                    localPreferences.setDuration(max);
                                }

                                listView_Adapter.notifyDataSetChanged();
                            }
                        });
                        minutesPicker_View.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicking(int value) {
                            }

                            @Override
                            public void onPicked(int value) {
                                // Minutes use the same accept rule, but a rejected pick leaves the
                                // field and the duration as they were.
                                if(minutes == value)
                                    return;

                                int currentDuration = (value *60+ seconds + hours*3600);
                                int max = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                                // On rejection the rebuild below recreates the picker from the
                                // unchanged minutes field, so the wheel goes back to the last
                                // accepted value.
                                if (currentDuration != 0 && currentDuration <= max) {
                                    localPreferences.setDuration(currentDuration);
                                    minutes = value;
                                }

                                listView_Adapter.notifyDataSetChanged();
                            }
                        });
                        secondsPicker_View.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicking(int value) {
                            }

                            @Override
                            public void onPicked(int value) {

                                // Seconds follow the same accept-or-restore rule as minutes.
                                if(seconds == value)
                                    return;

                                int currentDuration = (minutes * 60 + value + hours*3600);
                                int max = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());

                                if (currentDuration != 0 && currentDuration <= max) {

                                    localPreferences.setDuration(currentDuration);
                                    seconds = value;
                                }
                                listView_Adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                // Manual sampling
            else if(samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {

                // Manual sampling has a single x-axis row, so its spinner is shown without
                // checking the row's name or level.
                spinner.setVisibility(View.VISIBLE);

                int index = 0;
                List<String> dataSet = new ArrayList<>();
                dataSet.add(getString(R.string.SampleNumber));

                // Add to this list relevant sensors
                if(isColorimeterSelected())
                    dataSet.add(getString(R.string.manual_sampling_manual_units));

                // Entries are Sample number, then Manual units only when a colorimeter is
                // selected, then the selected sensors when there is more than one.
                ConcurrentHashMap<String, ConnectedSensorParameters> selectedSensors =
                        LoggerEventHandler.sharedInstance().getSelectedSensorsList();

                EnumSensors previouslySelectedSensor = localPreferences.getXAxisSensorId();

                if(selectedSensors.size() > 1) {
                    int i = 0;
                    for (String key : selectedSensors.keySet()) {

                        ConnectedSensorParameters parameters = selectedSensors.get(key);
                        // Sensor entries start at offset 2 when the manual-units entry exists and
                        // at 1 otherwise; for example, the second sensor with a colorimeter
                        // selected is position 3.
                        if (parameters.getUserSensorId().getVal() == previouslySelectedSensor.getVal())
                            index = i + (isColorimeterSelected() ? 2 : 1);

                        String localizedName =
                                AppUtils.localizeString(getPackageName(), getApplicationContext(),
                                        LabmatesHandler.getSensorInfo(parameters.getUserSensorId()).getSensorName());

                        dataSet.add(localizedName);
                        i++;
                    }
                }

                // Manual units count as chosen when both a title and a unit are stored, or while
                // manualSampleFlag is set. Starting from sample number at index 0, the increment
                // moves the selection to the manual-units entry at 1.
                if((!localPreferences.getManualSamplingTitle().isEmpty() && !localPreferences.getManualSamplingUnit().isEmpty() ) || (manualSampleFlag))
                {
                    linearLayoutManualUnits.setVisibility(View.VISIBLE);
                    index++;
                }
                spinner.attachDataSource(dataSet);
                // Clamped so the increment cannot move the selection past the last entry.
                spinner.setSelectedIndex(Math.min(dataSet.size() - 1, index));

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Each selection first hides the manual-units fields and clears the flag;
                        // only the manual-units branch turns them back on.
                        linearLayoutManualUnits.setVisibility(View.GONE);
                        manualSampleFlag = false;

                        // Sample number
                        if (position == 0) {
                            localPreferences.setXAxisSensorId(EnumSensors.EMPTY, -1, -1, -1);
                            localPreferences.setManualSamplingTitle("");
                            localPreferences.setManualSamplingUnit("");
                        }
                        // Manual units
                        else if(position == 1 && isColorimeterSelected()){
                            // Manual units keep the x-axis empty like sample number but set the
                            // flag, so the fields stay visible after the rebuild below.
                            linearLayoutManualUnits.setVisibility(View.VISIBLE);
                            localPreferences.setXAxisSensorId(EnumSensors.EMPTY, -1, -1, -1);
                            manualSampleFlag = true;
                        }
                        // Sensor
                        else {
                            // A sensor choice clears any stored title and unit, and the key is
                            // found by walking the key set with the same offset used when the list
                            // was built.
                            localPreferences.setManualSamplingTitle("");
                            localPreferences.setManualSamplingUnit("");
                            int i = 0;
                            for (String key : selectedSensors.keySet()) {
                                // Sensor positions start after the sample number entry and,
                                // when present, the manual-units entry.
                                if (i == position - (isColorimeterSelected() ? 2 : 1)) {
                                    String[] elements = key.split("#");
                                    EnumSensors sensorID = EnumSensors.toEnum(Integer.valueOf(elements[0]));
                                    int chNumber = Integer.valueOf(elements[1]);
                                    int measurementIndex = Integer.valueOf(elements[2]);
                                    int viewIndex = Integer.valueOf(elements[3]);

                                    localPreferences.setXAxisSensorId(sensorID, chNumber, measurementIndex, viewIndex);
                                    break;
                                }
                                i++;
                            }
                        }
                        listView_Adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            // Triggered sampling
            else if(samplingType == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {
                if (itemInfo.getLevel() == 0) {

                    // Trigger source row: the spinner lists only sensors that can trigger, with a
                    // parallel list holding each entry's sensor key.
                    if(itemObject.name.compareTo(getString(R.string.Base_on))== 0 ) {

                            int selectedIndex = 0;

                            spinner.setVisibility(View.VISIBLE);

                            // Local label and key lists are kept index-aligned, so a spinner
                            // position picks the matching key; the label list shadows the field of
                            // the same name.
                            List<String> dataSet_Spinner = new ArrayList<>();
                            List<String> dataSet_Spinner_Sensor = new ArrayList<>();

                            ConcurrentHashMap<String, ConnectedSensorParameters> selectedSensors =
                                    LoggerEventHandler.sharedInstance().getSelectedSensorsList();

                            // A "choose sensor" placeholder with key "-1" is added unless exactly
                            // one sensor is selected or the stored trigger sensor is among the
                            // selected ones.
                            if(selectedSensors.size() != 1 && !isTriggeredSensorConnected())
                            {
                                dataSet_Spinner.add(getString(R.string.choose_sensor));
                                dataSet_Spinner_Sensor.add("-1");
                            }

                            // If only one sensor selected, take it automatically
                            if(selectedSensors.size() == 1) {
                                // With one selected sensor it becomes the trigger source straight
                                // from its key, without the canTrigger check used for the list.
                                String key = selectedSensors.keySet().iterator().next();
                                String[] elements = key.split("#");
                                int id = Integer.valueOf(elements[0]);
                                int channelNumber = Integer.valueOf(elements[1]);
                                int measurementIndex = Integer.valueOf(elements[2]);

                                final int viewIndex = Integer.valueOf(elements[3]);

                                localPreferences.setBasedOnSensorIdSelection(id, channelNumber, measurementIndex, viewIndex);
                            }
                            else {
                                // If a triggered sensor is connected, use it and don't reset
                                if(!isTriggeredSensorConnected())
                                {
                                    localPreferences.setBasedOnSensorIdSelection(-1, -1, -1, -1);
                                }
                            }

                            // Only sensors whose info reports canTrigger are offered. The entry
                            // whose sensor id and channel match the stored trigger selection
                            // becomes the selected index.
                            for (String key : selectedSensors.keySet()) {

                                ConnectedSensorParameters parameters = selectedSensors.get(key);
                                SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(parameters.getUserSensorId());

                                boolean isTrigger = sensorInfo.canTrigger();

                                if(isTrigger) {
                                    String localizedName =
                                            AppUtils.localizeString(getPackageName(), getApplicationContext(),
                                                    sensorInfo.getSensorName());

                                    dataSet_Spinner.add(localizedName);

                                    dataSet_Spinner_Sensor.add(key);

                                    if ((parameters.getUserSensorId().getVal() == localPreferences.getBasedOnSensorIdSelection()) &&
                                            (parameters.getChannelNumber() == localPreferences.getBasedOnSensorChannel())) {
                                        // The entry was just appended, so its position is the
                                        // current size minus one.
                                        selectedIndex = dataSet_Spinner.size() - 1;

                                        String key_Spinner = selectedSensors.keySet().iterator().next();
                                        String[] elements = key_Spinner.split("#");
                                    }
                                }
                            }

                            // The index is passed without a clamp; it is either 0 or a position
                            // that was just appended.
                            spinner.attachDataSource(dataSet_Spinner);
                            spinner.setSelectedIndex(selectedIndex);

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    // The placeholder key "-1" splits into a single element, so
                                    // only element 0 is read before the -1 check.
                                    String key = dataSet_Spinner_Sensor.get(position);
                                    String[] elements = key.split("#");
                                    int sensorId = Integer.valueOf(elements[0]);

                                    // Selecting the placeholder resets the trigger selection,
                                    // which makes Apply refuse to save.
                                    if(sensorId == -1)
                                        localPreferences.setBasedOnSensorIdSelection(-1, -1, -1, -1);
                                    else {
                                        int channelNumber = Integer.valueOf(elements[1]);
                                        int measurementIndex = Integer.valueOf(elements[2]);
                                        int viewIndex = Integer.valueOf(elements[3]);

                                        localPreferences.setBasedOnSensorIdSelection(sensorId, channelNumber, measurementIndex, viewIndex);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                    }
                    else if(itemObject.name.compareTo(getString(R.string.Start_Sampling)) == 0) {

                            spinner.setVisibility(View.VISIBLE);

                            List<String> dataSet = new ArrayList<>();
                            dataSet.add(getString(R.string.Above));
                            dataSet.add(getString(R.string.Below));

                            spinner.attachDataSource(dataSet);

                            // Criteria are stored as 1 for Above and 2 for Below, so the spinner
                            // index is the stored value minus one.
                            int selectedIndex = localPreferences.getStartSamplingCriteria() - 1;
                            spinner.setSelectedIndex(selectedIndex);

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    localPreferences.setStartSamplingCriteria(position == 0 ? 1 : 2);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // The stored start value is written into the field before the watcher
                            // is added, so this initial fill does not re-save it.
                            edit.setVisibility(View.VISIBLE);
                            edit.setText(String.valueOf(localPreferences.getStartSamplingValue()));
                            edit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                    float temperatureValue;

                                    try{
                                        // Each edit is parsed with the locale-aware parser. If
                                        // parsing throws, an alert is shown and the previous start
                                        // value stays stored.
                                        temperatureValue = Utils.ParseFloatLocale(s.toString());
                                    } catch(Exception ex) {
                                        Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXExperimentSetupActivity.this,
                                                getString(R.string.app_name),
                                                getString(R.string.common_wrong_input_value),
                                                getString(R.string.common_close),
                                                null);

                                        if (dialog != null && !dialog.isShowing()) {
                                            dialog.show();
                                        }

                                        return;
                                    }

                                    localPreferences.setStartSamplingValue(temperatureValue);
                                }
                            });

                    }
                    else if(itemObject.name.compareTo(getString(R.string.Rate)) == 0) {

                            spinner.setVisibility(View.VISIBLE);

                        List<String> dataSet = AppUtils.eliminateRates();

                        spinner.attachDataSource(dataSet);

                        // Same clamp as the automatic branch: an unmatched rate would otherwise
                        // give an index one past the end.
                        int selectedIndex = getIndexBySampleRate(dataSet);
                        spinner.setSelectedIndex(Math.min(dataSet.size() - 1, selectedIndex));

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                int rateIndex = dataSet.size() - position;

                                localPreferences.setRate(EnumExperimentRate.fromValue(rateIndex));

                                listView_Adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                    }
                    else if(itemObject.name.compareTo(getString(R.string.Duration)) == 0) {

                            details.setVisibility(View.VISIBLE);

                        //check that the duration is valid for the selected rate,
                        //if not we change the duration to be the max valid duration
                        int currentMaxDuration = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                        if(localPreferences.getDuration() > currentMaxDuration) {
                            localPreferences.setDuration(currentMaxDuration);
                        }
                        // As in automatic mode, the displayed duration is first capped to the
                        // current rate's maximum.
                        details.setText(String.valueOf(localPreferences.getDuration()));

                    }
                    else if(itemObject.name.compareTo(getString(R.string.SampleNumber)) == 0) {

                            details.setVisibility(View.VISIBLE);

                        // Here the count is duration times samples per second, truncated, with
                        // nothing added; for example 10 s at 10 per second shows 100.
                        float ratePerSecond = ExperimentSharedPreferences.rateInSamplesPerSecond(EnumExperimentRate.fromValue(localPreferences.getRate().ordinal()));
                        details.setText(String.valueOf((int)(localPreferences.getDuration() * ratePerSecond)));
                    }
                }
                else if (itemInfo.getLevel() == 1 ) {

                        // Same duration picker as automatic mode, sharing the hours, minutes and
                        // seconds fields with it.
                        viewHolder.view_Content.findViewById(R.id.layout_Inside).setVisibility(View.GONE);
                        viewPicker.setVisibility(View.VISIBLE);

                        TextView hourText = (TextView) viewPicker.findViewById(R.id.options1Title);
                        hourText.setText(r.getString(R.string.pickerview_hours));
                        TextView minuteText = (TextView) viewPicker.findViewById(R.id.options2Title);
                        minuteText.setText(r.getString(R.string.pickerview_minutes));
                        TextView secondsText = (TextView) viewPicker.findViewById(R.id.options3Title);
                        secondsText.setText(r.getString(R.string.pickerview_seconds));


                        PickerView hoursPicker_View = (PickerView) viewPicker.findViewById(R.id.picker_value_0);
                        hoursPicker_View.setVisibility(View.VISIBLE);
                        PickerView minutesPicker_View = (PickerView) viewPicker.findViewById(R.id.picker_value_1);
                        minutesPicker_View.setVisibility(View.VISIBLE);
                        PickerView secondsPicker_View = (PickerView) viewPicker.findViewById(R.id.picker_value_2);
                        secondsPicker_View.setVisibility(View.VISIBLE);

                        int currentMaxDuration  = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                        // The pickers are reset to the maximum only when their fields add up to
                        // too long, as after a faster rate. Otherwise they keep the fields set by
                        // the last accepted pick.
                        if((hours*3600 + minutes*60+ seconds) > currentMaxDuration ){
                            hours = currentMaxDuration/3600;
                            minutes = (currentMaxDuration%3600)/60 ;
                            seconds = ((currentMaxDuration%3600)%60);
                        }


                    // List index equals value, so the shared fields serve as selection indexes.
                    hoursPicker_View.setSelections(list_Hours, hours);
                    minutesPicker_View.setSelections(list_Minutes, minutes);
                    secondsPicker_View.setSelections(list_Seconds, seconds);

                        hoursPicker_View.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicking(int value) {
                            }

                            @Override
                            public void onPicked(int value) {

                                // Re-picking the current value does nothing.
                                if(hours == value)
                                    return;

                                int currentDuration = (seconds + minutes*60 + value*3600);
                                int max = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                                // Unlike the automatic hours picker, a rejected pick here leaves
                                // both the duration and the hours field unchanged, and the rebuild
                                // restores the wheel.
                                if(currentDuration != 0 && currentDuration <= max) {
                                    localPreferences.setDuration(currentDuration);
                                    hours = value;
                                }
                                listView_Adapter.notifyDataSetChanged();
                            }
                        });
                        minutesPicker_View.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicking(int value) {
                            }

                            @Override
                            public void onPicked(int value) {

                                if(minutes == value)
                                    return;

                                int currentDuration = (value*60+ seconds+ hours*3600);
                                int max = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                                if(currentDuration != 0 && currentDuration <= max) {
                                    localPreferences.setDuration(currentDuration);
                                    minutes = value;
                                }
                                listView_Adapter.notifyDataSetChanged();
                            }
                        });
                        secondsPicker_View.setOnPickChangeListener(new PickerView.OnPickerListener() {
                            @Override
                            public void onPicking(int value) {
                            }

                            @Override
                            public void onPicked(int value) {

                                if(seconds == value)
                                    return;

                                int currentDuration = (minutes*60 + value+ hours*3600);
                                int max = AppUtils.getMaxSecondsForCurrentRate(localPreferences.getRate());
                                if(currentDuration != 0 && currentDuration <= max) {
                                    localPreferences.setDuration(currentDuration);
                                    seconds = value;
                                }
                                listView_Adapter.notifyDataSetChanged();

                            }
                        });
                    }
            }
            // Photogate
            else {
                        // Photogate timing 1 offers Time and Velocity, and Acceleration only when
                        // more than one photogate-type device is selected.
                        if(itemObject.name.compareTo(getString(R.string.app_timing_1))== 0 ) {
                            spinner.setVisibility(View.VISIBLE);

                            int selectedIndex = 0;

                            List<String> dataSet = new ArrayList<>();
                            dataSet.add(getString(R.string.Time));
                            dataSet.add(getString(R.string.Velocity));
                            int numOfDtPhotogateDevices = 0;
                            // Devices are counted by sensor info id across the three photogate ids
                            // listed below.
                            for (String key : LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet()) {
                                ConnectedSensorParameters parameters = LoggerEventHandler.sharedInstance().getSelectedSensorsList().get(key);

                                if (parameters.getSensorInfo().getSensorID() == EnumSensors.DT_PHOTOGATE ||
                                        parameters.getSensorInfo().getSensorID() == EnumSensors.EN_DT_PHOTOGATE ||
                                        parameters.getSensorInfo().getSensorID() == EnumSensors.EN_PHOTOGATE) {
                                    numOfDtPhotogateDevices++;
                                }
                            }
                            //if there is more than one photogate there is also "Acceleration" option.
                            if(numOfDtPhotogateDevices > 1) {
                                dataSet.add(getString(R.string.Acceleration));
                            }

                            spinner.attachDataSource(dataSet);

                            // The stored combined type is reduced to its family, giving index 0
                            // for time types, 1 for velocity types and 2 for acceleration types.
                            if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                                selectedIndex = 0;
                            }
                            else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                                selectedIndex = 1;
                            }
                            else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal()) {
                                selectedIndex = 2;
                            }
                            // With Acceleration stored but only one photogate, index 2 is clamped
                            // to 1 and Velocity is shown.
                            spinner.setSelectedIndex(Math.min(dataSet.size() - 1, selectedIndex));

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    // Timing 1 is stored as a combined type chosen from the
                                    // spinner position (time, velocity or acceleration) and timing
                                    // 2 (0 one gate, 1 between gates when two photogates are
                                    // selected, else pendulum or collision).
                                    if(position == 0) {
                                        // For example, position 0 with timing 2 set to 1 and only
                                        // one photogate falls through to the pendulum type.
                                        if(localPreferences.getTiming2() == 0) {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal());

                                        }
                                        else if(localPreferences.getTiming2() == 1 && LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() >= 2) {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal());
                                        }
                                        else {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal());
                                        }
                                    }
                                    else if(position == 1) {
                                        if(localPreferences.getTiming2() == 0) {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal());
                                        }
                                        else if(localPreferences.getTiming2() == 1 && LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() >= 2) {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal());
                                        }
                                        else {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal());
                                        }
                                    }
                                    else {
                                        // For acceleration, a timing 2 value other than 0 or 1
                                        // leaves timing 1 as it was.
                                        if(localPreferences.getTiming2() == 0) {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal());
                                        }
                                        else if(localPreferences.getTiming2() == 1) {
                                            localPreferences.setTiming1(AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal());
                                        }
                                    }

                                    // The info panel is refreshed first, then the rows are rebuilt
                                    // so the timing 2 row lists options for the new family.
                                    notifyInfoLayout();

                                    // Needed because the timing 2 choices depend on the timing 1
                                    // family.
                                    listView_Adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                        else if(itemObject.name.compareTo(getString(R.string.app_timing_2)) == 0) {
                            spinner.setVisibility(View.VISIBLE);

                            List<String> dataSet = new ArrayList<>();
                            // The stored timing 2 is used as the index and clamped below, because
                            // the list can be shorter than when it was stored.
                            int selectedIndex = localPreferences.getTiming2();

                            // Time and velocity families list At one gate, then Between gates only
                            // with two or more photogates, then Pendulum or Collision. Position 1
                            // therefore means Between gates only when two or more photogates are
                            // connected.
                            if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                                dataSet.add(getString(R.string.At_one_gate));
                                if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() >= 2)
                                    dataSet.add(getString(R.string.Between_gates));
                                dataSet.add(getString(R.string.Pendulum));
                            }
                            else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                                dataSet.add(getString(R.string.At_one_gate));
                                if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() >= 2)
                                    dataSet.add(getString(R.string.Between_gates));
                                dataSet.add(getString(R.string.Collision));
                            }
                            else if(localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() ||
                                    localPreferences.getTiming1() == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal()) {

                                // The acceleration family gets exactly one entry: Between gates
                                // with two or more photogates, otherwise At one gate.
                                if(LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() >= 2)
                                    dataSet.add(getString(R.string.Between_gates));
                                else
                                    dataSet.add(getString(R.string.At_one_gate));
                            }

                            spinner.attachDataSource(dataSet);
                            // For example, a stored timing 2 of 2 with only two entries listed
                            // selects entry 1.
                            spinner.setSelectedIndex(Math.min(dataSet.size() - 1, selectedIndex));

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Timing 2 is stored and the time or velocity combined type
                                    // in timing 1 is updated to match it.
                                    localPreferences.setTiming2(position);
                                    // The family is read before the update so the new combined
                                    // type stays in the same family.
                                    int timing1 = localPreferences.getTiming1();
                                    // Position 1 is Between gates only with two or more
                                    // photogates. With one photogate, time and velocity lists have
                                    // Pendulum or Collision at that position, so betweenGates is
                                    // false there.
                                    boolean betweenGates = position == 1 && LoggerEventHandler.sharedInstance().getNumberPhotogateSensors() >= 2;
                                    if(timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
                                            timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
                                            timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal()) {
                                        localPreferences.setTiming1((position == 0 ? AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE :
                                                betweenGates ? AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES : AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM).ordinal());
                                    }
                                    else if(timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
                                            timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
                                            timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal()) {
                                        localPreferences.setTiming1((position == 0 ? AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE :
                                                betweenGates ? AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES : AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION).ordinal());
                                    }
                                    // Only the info panel is refreshed here; the rows are not
                                    // rebuilt.
                                    notifyInfoLayout();
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
            }

            // The fresh view is returned with its ViewHolder already set as its tag.
            return viewHolder.view_Content;
        }

        /**
         * True when any selected sensor's id matches the stored trigger selection. Only the sensor
         * id is compared, not the channel, measurement or view.
         */
        private boolean isTriggeredSensorConnected() {

            for(String key : LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet()) {
                String[] elements = key.split("#");

                int id = Integer.valueOf(elements[0]);

                if(id == localPreferences.getBasedOnSensorIdSelection())
                    return true;
            }

            return false;
        }

        /**
         * Holder stored as the view's tag, pairing the root view with the row's item.
         */
        private class ViewHolder {
            ItemObject itemObject;
            View view_Content;
        }
    }

    /**
     * Must run before setListAdapter, which does nothing while the provider is null.
     */
    private void setDataProvider(DataProvider dataProvider) {
        this.dataProvider_ExperimentType = dataProvider;
    }

    /**
     * Attaches the adapter and loads the current type's rows from the provider; with no provider
     * set it returns without attaching anything.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        if(this.dataProvider_ExperimentType == null)
            return;

        this.listView_Adapter = listAdapter;
        this.listView_ExperimentType.setAdapter(this.listView_Adapter);
        // dataSource rebuilds its list for the current sampling type on every call.
        this.listView_Adapter.setDataItems(this.dataProvider_ExperimentType.dataSource());
    }

    /**
     * Builds the top-level rows for the current sampling type; Duration is the only row given a
     * child, so it is the only expandable one.
     */
    private class DataProvider implements MultiLevelListDataProvider {
        /**
         * One list object is cleared and refilled on each dataSource call, so a list returned
         * earlier changes along with it.
         */
        private List<BaseItemObject> dataSource_Sensors = new ArrayList<>();

        @Override
        public List<BaseItemObject> getSubItems(BaseItemObject object) {
            return object.children();
        }

        @Override
        public boolean isExpandable(BaseItemObject object) {
            return object.getChildrenCount() != 0;
        }

        @Override
        public List<BaseItemObject> dataSource() {
            // Cleared first so rows from the previous sampling type do not remain.
            dataSource_Sensors.clear();

            int samplingType = localPreferences.getSamplingType();

            // Automatic sampling
            if(samplingType == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
                ItemObject xAxis = new ItemObject(null, getString(R.string.xAxisTitle));
                dataSource_Sensors.add(xAxis);

                ItemObject rate = new ItemObject(null, getString(R.string.Rate));
                dataSource_Sensors.add(rate);

                ItemObject duration = new ItemObject(null, getString(R.string.Duration));
                dataSource_Sensors.add(duration);
                // The empty-named child is what makes Duration expandable, and the adapter draws
                // it at level 1 as the picker.
                duration.addChild(new ItemObject(duration, ""));

                ItemObject sampleNumber = new ItemObject(null, getString(R.string.SampleNumber));
                dataSource_Sensors.add(sampleNumber);
            }
            else if(samplingType == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
                ItemObject xAxis = new ItemObject(null, getString(R.string.xAxisTitle));
                dataSource_Sensors.add(xAxis);
            }
            // Triggered sampling
            else if(samplingType == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {
                ItemObject baseOn = new ItemObject(null, getString(R.string.Base_on));
                dataSource_Sensors.add(baseOn);

                ItemObject startSampling = new ItemObject(null, getString(R.string.Start_Sampling));
                dataSource_Sensors.add(startSampling);

                ItemObject rate = new ItemObject(null, getString(R.string.Rate));
                dataSource_Sensors.add(rate);

                ItemObject duration = new ItemObject(null, getString(R.string.Duration));
                dataSource_Sensors.add(duration);
                duration.addChild(new ItemObject(duration, ""));

                ItemObject sampleNumber = new ItemObject(null, getString(R.string.SampleNumber));
                dataSource_Sensors.add(sampleNumber);
            }
            // Photogate
            else {
                ItemObject timing_1 = new ItemObject(null, getString(R.string.app_timing_1));
                dataSource_Sensors.add(timing_1);

                ItemObject timing_2 = new ItemObject(null, getString(R.string.app_timing_2));
                dataSource_Sensors.add(timing_2);
            }

            return dataSource_Sensors;
        }
    }

    /**
     * True if any selected sensor's user id is one of the four colorimeter ids. Manual mode uses
     * it to decide whether position 1 is the manual-units entry, so sensor positions shift by one
     * when it changes.
     */
    public boolean isColorimeterSelected() {

        for (Map.Entry<String, ConnectedSensorParameters> entry : LoggerEventHandler.sharedInstance().getSelectedSensorsList().entrySet()) {

            if (entry.getValue().getUserSensorId() == EnumSensors.EN_COLORIMETER_RED ||
                    entry.getValue().getUserSensorId() == EnumSensors.EN_COLORIMETER_GREEN ||
                    entry.getValue().getUserSensorId() == EnumSensors.EN_COLORIMETER_BLUE ||
                    entry.getValue().getUserSensorId() == EnumSensors.EN_COLORIMETER_ORANGE)
                return true;
        }

        return false;
    }
}
