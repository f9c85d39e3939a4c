/*
 * Runs the lab screen around the process-wide active experiment held by MiLABXDataHandler.AppData.
 * Logger events (status, run start and end, data packets, battery, connection) arrive through
 * LoggerEventHandler listener methods, and data manager notifications arrive through the Observer
 * fields; both can come off the UI thread, so they move to it before touching views. PAGES and
 * TITLES mirror the experiment's data folders one to one, and addTabs is the only place that grows
 * or trims them. Toolbar, drawer and dialog actions change the experiment through the data handler
 * and then refresh the pages, while other screens report back through onActivityResult request
 * codes.
 */
package fourier.milab.ui.quickstart.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.DeviceBattery;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.Entry;
import fourier.libui.colorpicker.ColorPickerDialogListener;
import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;
import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.AInsteinChatbotManager;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.connection.MiLABXConnectionActivity;
import fourier.milab.ui.common.activity.experiment.setup.MiLABXExperimentSetupActivity;
import fourier.milab.ui.common.activity.experiment.storage.MiLABXSavedExperimentsActivity;
import fourier.milab.ui.common.activity.functions.MiLABXErrorBarSettingsActivity;
import fourier.milab.ui.common.activity.functions.MiLABXFunctionSettingsActivity;
import fourier.milab.ui.common.activity.print.MiLABXPrintActivity;
import fourier.milab.ui.common.activity.sensor.MiLABXConnectedSensorActivity;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.databinding.DialogAddToResearchBinding;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.DownloadLoggerHandler;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXQSContentFragment;
import fourier.milab.ui.quickstart.views.ShareToCompareDialog;
import fourier.milab.ui.research.activity.MiLABXResearchActivity;
import fourier.milab.ui.research.data.MiLABXResearch;
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomViewPager;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The lab screen. Each run (data folder) of the active experiment is one page of the pager, shown
 * by a MiLABXQSContentFragment; the toolbar starts and stops runs and the strip above the pages
 * switches the graph, table, meters, map, notes, camera and PDF panes of the current page.
 */
public class MiLABXQSMainActivity extends MiLABXBaseActivity
        implements ColorPickerDialogListener,
        NavigationView.OnNavigationItemSelectedListener,
        LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onRunStarted_Listener,
        LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onStopAck_Listener,
        LoggerEventHandler.onComFailed_Listener,
        LoggerEventHandler.onGoodByeSent_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener,
        LoggerEventHandler.onBatteryStatusArrived_Listener,
        LoggerEventHandler.onConnectionInitOk_Listener,
        LoggerEventHandler.onLoggerDisconnected_Listener,
        LoggerEventHandler.onSensorDidSelected_Listener,
        LoggerEventHandler.onOfflineRunEnded_Listener {

    private static final String TAG = "MiLABXQSMainActivity";

    /**
     * Extras read by readIntent and openRequestedExperiment; EXTRA_MODE holds an EnumAppState
     * ordinal.
     */
    public static final String EXTRA_MODE = "Mode";
    public static final String EXTRA_FROM = "From";
    /**
     * Holds a Uri and is removed from the intent once it has been handled.
     */
    public static final String EXTRA_FILE_TO_OPEN = "extra_filetoopen";
    /**
     * A stored experiment record id; any value below 0 means none.
     */
    public static final String EXTRA_RECORD_ID_TO_OPEN = "EXTRA_RECORD_ID_TO_OPEN";
    public static final String EXTRA_FROM_RESEARCH = "EXTRA_FROM_RESEARCH";
    public static final String EXTRA_RESEARCH_ID = "EXTRA_RESEARCH_ID";

    // request codes of the screens this one opens
    static final int REQUEST_CONNECTION = 22;
    static final int REQUEST_SENSORS = 30;
    static final int REQUEST_EXPERIMENT_SETUP = 31;
    static final int REQUEST_FUNCTION_SETTINGS = 33;
    static final int REQUEST_ERROR_BAR_SETTINGS = 34;
    static final int REQUEST_SAVED_EXPERIMENTS = 35;
    static final int REQUEST_OPEN_FILE = 36;

    /**
     * How the screen was opened (the "Mode" extra); read by the content fragments.
     */
    public AppUtils.EnumAppState state = AppUtils.EnumAppState.QS_NORMAL_MODE;

    /**
     * Values from the last intent read, where -1 means the extra was absent.
     */
    int mFrom = -1;
    boolean mIsFromResearch = false;
    /**
     * mResearchId preselects the project in the add-to-research dialog.
     */
    int mResearchId = -1;

    /**
     * The three event arrays are passed unchanged to both the register and the unregister calls,
     * so both cover the same events.
     */
    private static final LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{
            LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_BATTERY_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_OFFLINE_RUN_ENDED_EVENT,
    };

    private static final LoggerEventHandler.ConnectionEvent[] connectionEvents = new LoggerEventHandler.ConnectionEvent[]{
            LoggerEventHandler.ConnectionEvent.CONNECTION_INIT_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_LOGGER_DISCONNECTED,
    };

    private static final LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = new LoggerEventHandler.LoggerUserEvent[]{
            LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED
    };

    // toolbar
    private ImageButton imageButton_ExperimentRun;
    private ImageButton imageButton_Prediction;
    private ImageButton imageButton_ConnectionsBatteryStatus;
    private TextView textView_ConnectionName;
    private TextView textView_ExperimentDuration;
    private TextView textView_ExperimentSettingsInfo;
    private TextView textView_Sensors;
    private LinearLayout linearLayout_manualSamplingEdit;
    private EditText editText_manualSampling_xaxisValue;
    private EditText editText_ExperimentName;

    // pane strip
    private ImageButton imageButton_ChartView;
    private ImageButton imageButton_TableView;
    private ImageButton imageButton_MetersView;
    private ImageButton imageButton_GpsView;
    private ImageButton imageButton_NotesView;
    private ImageButton imageButton_Camera;
    private ImageButton imageButton_pdfView;

    // pager of runs
    private CustomViewPager viewPager_Content;
    private PagerSlidingTabStrip pagerSlidingTabStrip_Content;
    /**
     * PAGES and TITLES are parallel lists: index i holds the fragment and tab title of run i + 1,
     * and i is also that run's data folder index.
     */
    QSPagerAdapter viewPager_Adapter;
    final List<MiLABXQSContentFragment> PAGES = new ArrayList<>();
    final List<String> TITLES = new ArrayList<>();

    private DrawerLayout drawerLayout;
    private MultiLevelListView listView_Functions;
    /**
     * Its hash is built in setupFunctionsList, and openFunctionSettings passes its per-function
     * templates to the settings screens.
     */
    private final MiLABXFunctionSettingsTemplate functionSettingsTemplate = new MiLABXFunctionSettingsTemplate();

    /**
     * Y of the reading whose X the manual calculation found, per branch index; kept while the fit
     * is redone after a new manual sample.
     */
    private final ArrayList<Float> mManualCalculationReadings = new ArrayList<>();

    /**
     * The pager of the experiment's runs: one content fragment per data folder. Its items also
     * hand out the export listener that asks for a group name and exports that run.
     */
    class QSPagerAdapter extends FragmentStatePagerAdapter {
        final MiLABXQSMainActivity activity;

        QSPagerAdapter(MiLABXQSMainActivity activity, FragmentManager fragmentManager) {
            // With this behaviour only the page on screen reaches the resumed state, while the
            // other kept pages stay started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.activity = activity;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES.get(position);
        }

        @Override
        public int getCount() {
            return PAGES.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the kept fragment, so a page keeps its pane choices; new fragments come only
            // from addTabs.
            return PAGES.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A fragment no longer in PAGES, after trimming or newExperiment, gets POSITION_NONE,
            // so the pager drops it on notifyDataSetChanged; kept pages report their own index and
            // are not recreated.
            int index = PAGES.indexOf(object);
            return index == -1 ? POSITION_NONE : index;
        }

        /**
         * The listener that exports the run at this position under a group name.
         */
        View.OnClickListener getItemExportListener(int position) {
            return new QSPagerItemExportListener(this, position);
        }
    }

    //region Observers
    private final Observer mObserver_ExperimentLoadedNotification = (observable, data) -> runOnUiThread(() -> {
        // Each of the three load notifications leaves a new active experiment, so the name, the
        // compare title and all pages are rebuilt, and the last run is selected.
        updateExperimentName();
        updateShareToCompareTitle();
        addTabs(-1);
        notifyDataSetChanged();
    });

    // The chart posts the run to share; the share-to-compare dialog takes it from there.
    private final Observer mObserver_StartShareToComparePlot = (observable, data) -> runOnUiThread(() -> {
        // Only an Integer payload opens the dialog; it is tagged with its class name, which the
        // archive-share observer looks for.
        if (data instanceof Integer)
            new ShareToCompareDialog((Integer) data).show(getSupportFragmentManager(), ShareToCompareDialog.class.getSimpleName());
    });

    private final Observer mObserver_FinishShareExperimentFromArchiveNotification = (observable, data) -> {
        // while the share-to-compare dialog is open, it offers the export itself
        if (data instanceof Intent && getSupportFragmentManager().findFragmentByTag(ShareToCompareDialog.class.getSimpleName()) == null) {
            runOnUiThread(() -> startActivity(Intent.createChooser((Intent) data, getString(R.string.app_name))));
        }
    };

    // An FFT result opens the FFT tab and a runs STDEV error bar the STDEV tab of the current run.
    private final Observer mObserver_FunctionCalcFinished = (observable, data) -> runOnUiThread(() -> {
        // The function id read here is the one the current folder's default props hold after the
        // calculation; other functions add no tab.
        MiLABXDataFolder folder = getCurrentFolder();
        MiLABXQSContentFragment page = getCurrentPage();
        if (folder == null || page == null)
            return;
        int functionId = folder.getDefaultFunctionProps().functionId;
        if (functionId == MiLABXFunctionSettingsTemplate.sFFTFunction[0]) {
            page.addNewFftTab();
        } else if (functionId == MiLABXFunctionSettingsTemplate.sErrorFunction[1]) {
            page.addNewStdevTab();
        }
    });

    /**
     * A preference change only refreshes the toolbar text: sensor count, rate, duration and
     * prediction button.
     */
    private final Observer mObserver_SharedPreferencesDidChangedNotification = (observable, data) -> runOnUiThread(this::updateToolbarInfo);

    // The seek bar of a run's video playback moves the graph's sync cursor of the current run.
    private final Observer mObserver_VideoSyncPlaybackTrackingStart = (observable, data) -> runOnUiThread(() -> {
        MiLABXQSContentFragment page = getCurrentPage();
        if (page != null)
            page.handlePlaybackDragStart();
    });

    private final Observer mObserver_VideoSyncPlaybackProgressChanged = (observable, data) -> runOnUiThread(() -> {
        MiLABXQSContentFragment page = getCurrentPage();
        // Only an Integer progress value is passed on.
        if (page != null && data instanceof Integer)
            page.handlePlaybackProgressChanged((Integer) data);
    });

    private final Observer mObserver_VideoSyncPlaybackTrackingEnd = (observable, data) -> runOnUiThread(() -> {
        MiLABXQSContentFragment page = getCurrentPage();
        if (page != null)
            page.handlePlaybackDragEnd();
    });
    //endregion

    //region Lifecycle
    @Override
    protected void attachBaseContext(Context newBase) {
        // The localized application context is used instead of newBase, so this screen's resources
        // follow Language.sSelectedLanguage.
        Context context = Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milabx_qs_main);

        // The mode must be known before the pages are built, because the content fragments read
        // state.
        readIntent(getIntent());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                customBackPressed();
            }
        });

        // The logger handler gets the application context, which outlives this screen.
        LoggerEventHandler.sharedInstance().setContext(getApplicationContext());
        setupUiControls();
        setupFunctionsList();
        setupUiPager();
        // Listeners are registered before the experiment is opened, so a load-finished
        // notification that the load posts reaches mObserver_ExperimentLoadedNotification.
        registerListenerAndNotifications();

        openRequestedExperiment(getIntent());
        updateToolbarInfo();
        updateRunButton();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent.
        setIntent(intent);
        readIntent(intent);
        openRequestedExperiment(intent);
        // The pages follow the folders of whichever experiment is active now.
        addTabs(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chatbot manager points at this screen while it is in front and is cleared from it in
        // onDestroy.
        AInsteinChatbotManager.getInstance().setCurrentActivity(this);
        updateConnectionName();
        updateToolbarInfo();
        updateRunButton();
        updateAddToResearchButton();
        // Only the page on screen gets its resume handling.
        MiLABXQSContentFragment page = getCurrentPage();
        if (page != null)
            page.handleOnResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops the shared handlers and the notification centre from calling
        // into a destroyed screen.
        unregisterListenerAndNotifications();
        AInsteinChatbotManager.getInstance().clearCurrentActivity(this);
        // Drops the keep-awake flag that a run may have set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        SystemUtils.GC();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every kept page, not only the current one, adapts to the new orientation.
        for (MiLABXQSContentFragment page : PAGES)
            page.handleConfigurationChangedEvent(newConfig.orientation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Most cases act only on RESULT_OK, but the archive and connection cases refresh whatever
        // the result code.
        switch (requestCode) {
            case REQUEST_SENSORS:
                if (resultCode == RESULT_OK) {
                    // A changed selection rebuilds the branches of a run that holds no data yet.
                    AppUtils.updateSelectedSensorsListAndBranches(this, false);
                    notifyDataSetChanged();
                }
                break;
            case REQUEST_EXPERIMENT_SETUP:
                if (resultCode == RESULT_OK) {
                    updateToolbarInfo();
                    notifyDataSetChanged();
                }
                break;
            case REQUEST_FUNCTION_SETTINGS:
            case REQUEST_ERROR_BAR_SETTINGS:
                if (resultCode == RESULT_OK) {
                    // calculateFunction runs the chosen function on the current run, and its end
                    // shows through mObserver_FunctionCalcFinished.
                    calculateFunction();
                }
                break;
            case REQUEST_SAVED_EXPERIMENTS:
                addTabs(-1);
                break;
            case REQUEST_CONNECTION:
                updateConnectionName();
                updateRunButton();
                break;
            case REQUEST_OPEN_FILE:
                // the picked file opens as one handed over by another app
                if (resultCode == RESULT_OK && data != null)
                    openRequestedExperiment(data.putExtra(EXTRA_FILE_TO_OPEN, data.getData()));
                break;
        }
    }
    //endregion

    //region Setup
    void readIntent(Intent intent) {
        if (intent == null)
            return;
        // The default is the normal mode; an ordinal outside the enum leaves state as it was, so a
        // bad extra does not throw.
        int mode = intent.getIntExtra(EXTRA_MODE, AppUtils.EnumAppState.QS_NORMAL_MODE.ordinal());
        if (mode >= 0 && mode < AppUtils.EnumAppState.values().length)
            state = AppUtils.EnumAppState.values()[mode];
        // A file handed over without a mode is opened as an external experiment.
        if (intent.hasExtra(EXTRA_FILE_TO_OPEN) && !intent.hasExtra(EXTRA_MODE))
            state = AppUtils.EnumAppState.QS_EXTERNAL_MODE;
        mFrom = intent.getIntExtra(EXTRA_FROM, -1);
        mIsFromResearch = intent.getBooleanExtra(EXTRA_FROM_RESEARCH, false);
        mResearchId = intent.getIntExtra(EXTRA_RESEARCH_ID, -1);
    }

    /**
     * Loads the experiment the intent names: a .mib/.mie file or a stored experiment record. Other
     * modes work on the active experiment as the caller left it.
     */
    void openRequestedExperiment(Intent intent) {
        if (intent == null)
            return;
        // When both extras are present, the file takes precedence over the record id.
        Uri fileUri = intent.getParcelableExtra(EXTRA_FILE_TO_OPEN);
        int recordId = intent.getIntExtra(EXTRA_RECORD_ID_TO_OPEN, -1);
        if (fileUri != null) {
            try {
                // a file: Uri (a file manager's answer) has no provider to name it: its path does
                String name = "file".equals(fileUri.getScheme()) ? null : AppUtils.getContentName(getContentResolver(), fileUri);
                // A Uri with no usable name ends in the catch below, like any other failure.
                if (name == null)
                    name = fileUri.getLastPathSegment();
                // only an experiment file opens, as MIEOpenActivity takes them: any other is unsupported
                if (!name.toLowerCase().endsWith(".mib") && !name.toLowerCase().endsWith(".mie"))
                    throw new IllegalArgumentException(name);
                String expName = name;
                // Only a dot after the first character cuts the extension: run.mib becomes run,
                // while .mib stays .mib.
                int dotPosition = expName.lastIndexOf(".");
                if (dotPosition > 0)
                    expName = expName.substring(0, dotPosition);
                // The stream is passed to both the application and the loader and is not closed
                // here; a failed open or load shows the unsupported-file toast.
                InputStream input = getContentResolver().openInputStream(fileUri);
                MiLABXApplication.sharedInstance().setExternalExperimentName(expName);
                MiLABXApplication.sharedInstance().setInputStream(input);
                MiLABXDataHandler.AppData.loadExternalExperiment(input, name);
            } catch (Exception e) {
                Toast.makeText(this, R.string.unsupported_file_type, Toast.LENGTH_LONG).show();
            }
            // The extra is removed whether or not the load worked, so reading this intent again
            // does not retry the file.
            intent.removeExtra(EXTRA_FILE_TO_OPEN);
        } else if (recordId >= 0) {
            MiLABXDataHandler.Database.loadExperiment(this, recordId);
            intent.removeExtra(EXTRA_RECORD_ID_TO_OPEN);
        }
        // This runs after any load, so the flag lands on the experiment that is active now.
        if (mIsFromResearch && MiLABXDataHandler.AppData.getActiveExperiment() != null)
            MiLABXDataHandler.AppData.getActiveExperiment().setIsFromResearch(true);
    }

    private void setupUiControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView leftNavView = findViewById(R.id.left_nav_view);
        leftNavView.setNavigationItemSelectedListener(this);

        // run / stop
        imageButton_ExperimentRun = findViewById(R.id.imageButton_ExperimentRun);
        imageButton_ExperimentRun.setOnClickListener(v -> onRunButtonClicked());

        imageButton_Prediction = findViewById(R.id.imageButton_Prediction);
        imageButton_Prediction.setOnClickListener(v -> onPredictionButtonClicked());

        // connection
        textView_ConnectionName = findViewById(R.id.textView_ConnectionName);
        imageButton_ConnectionsBatteryStatus = findViewById(R.id.imageButton_ConnectionsBatteryStatus);
        // Hidden until a battery status arrives for a connected logger; see
        // updateBatteryLevelImage.
        imageButton_ConnectionsBatteryStatus.setVisibility(View.GONE);
        findViewById(R.id.layout_connectionName).setOnClickListener(v -> {
            // The connection screen stays closed while a run is running, and the toast reuses the
            // running-experiment error string.
            if (isExperimentRunning()) {
                Toast.makeText(this, R.string.error_load_attachment_when_experiment_running, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, MiLABXConnectionActivity.class);
            // SINGLE_TOP reuses an instance already on top instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_CONNECTION);
        });

        // sensors and setup
        textView_Sensors = findViewById(R.id.textView_Sensors);
        textView_Sensors.setOnClickListener(v -> openSensorsScreen());
        textView_ExperimentSettingsInfo = findViewById(R.id.textView_ExperimentSettingsInfo);
        textView_ExperimentSettingsInfo.setOnClickListener(v -> openExperimentSetupScreen());
        textView_ExperimentDuration = findViewById(R.id.textView_ExperimentDuration);

        Switch rawSwitch = findViewById(R.id.raw_switch);
        rawSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Raw display is a setting of the logger handler, and every page redraws with it.
            LoggerEventHandler.sharedInstance().showRaw(isChecked);
            notifyDataSetChanged();
        });

        // manual sampling
        linearLayout_manualSamplingEdit = findViewById(R.id.linearLayout_manualSamplingEdit);
        editText_manualSampling_xaxisValue = findViewById(R.id.editText_manualSampling_xaxisValue);
        findViewById(R.id.button_calculate_manualSample).setOnClickListener(v -> startManualCalculation());
        findViewById(R.id.button_delete_manualSample).setOnClickListener(v -> stopManualCalculation());

        // experiment name
        editText_ExperimentName = findViewById(R.id.editText_ExperimentName);
        editText_ExperimentName.setOnEditorActionListener((view, actionId, event) -> {
            // Only Done or Next commit the name; any other action just drops focus, and returning
            // false lets the keyboard's own handling still run.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                String newName = editText_ExperimentName.getText().toString();
                MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
                // An empty name is refused by writing the stored nickname back into the field.
                if (newName.isEmpty()) {
                    updateExperimentName();
                } else {
                    experiment.setExperimentName(newName);
                }
            }
            editText_ExperimentName.clearFocus();
            return false;
        });
        updateExperimentName();

        // the camera preview surface and the compare title show only when in use
        findViewById(R.id.preview).setVisibility(View.GONE);
        updateShareToCompareTitle();

        findViewById(R.id.imageButton_NewExperiment).setOnClickListener(v -> newExperiment());
        findViewById(R.id.imageButton_SaveExperiment).setOnClickListener(v -> MiLABXDataHandler.Database.saveExperiment(this, MiLABXDataHandler.AppData.getActiveExperiment(), true));
        findViewById(R.id.imageButton_LoadFromArchive).setOnClickListener(v -> startActivityForResult(new Intent(this, MiLABXSavedExperimentsActivity.class).putExtra(AppUtils.EXTRA_QS_STORE, 1), REQUEST_SAVED_EXPERIMENTS));
        findViewById(R.id.imageButton_LoadFromSDCard).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_OPEN_FILE));
        findViewById(R.id.imageButton_chatbot_einstein).setOnClickListener(v -> AInsteinChatbotManager.getInstance().onChatbotBtnClick());
        findViewById(R.id.imageButton_ShareExperiment).setOnClickListener(v -> {
            MiLABXFilePersister.exportOptions = 0x3;
            MiLABXDataHandler.Database.prepareForExport(MiLABXDataHandler.AppData.getActiveExperiment());
        });
        findViewById(R.id.imageButton_download).setOnClickListener(v -> {
            // The listener is registered before the download starts, so the download's end reaches
            // downloadListener.
            DownloadLoggerHandler.sharedInstance().registerDownloadLoggerListener(downloadListener);
            // a run folder of its own, as a run's start prepares one
            MiLABXDataHandler.AppData.handleExperimentStart(state);
            // as at an offline run's end: the download's branches take the place of the selection's
            LoggerEventHandler.mSelectedSensorsListCache.clear();
            LoggerEventHandler.sharedInstance().updateSensorSelectionFromSelectionCache();
            DownloadLoggerHandler.sharedInstance().startDownload();
        });
        // Clear takes the same path as New.
        findViewById(R.id.imageButton_ClearExperiment).setOnClickListener(v -> newExperiment());
        findViewById(R.id.imageButton_AddToResearch).setOnClickListener(v -> openAddToResearchDialog());

        // panes of the current run
        imageButton_ChartView = findViewById(R.id.imageButton_ChartView);
        imageButton_TableView = findViewById(R.id.imageButton_TableView);
        imageButton_MetersView = findViewById(R.id.imageButton_MetersView);
        imageButton_GpsView = findViewById(R.id.imageButton_GpsView);
        imageButton_NotesView = findViewById(R.id.imageButton_NotesView);
        imageButton_Camera = findViewById(R.id.imageButton_Camera);
        imageButton_pdfView = findViewById(R.id.imageButton_pdfView);

        imageButton_ChartView.setOnClickListener(v -> {
            // Each pane button toggles its pane on the current page from the page's own flag, then
            // updatePaneButtons copies every pane flag of that page back to the buttons.
            MiLABXQSContentFragment page = getCurrentPage();
            if (page != null)
                page.handleChartClick(!page.isGraphSelected);
            updatePaneButtons();
        });
        imageButton_TableView.setOnClickListener(v -> {
            MiLABXQSContentFragment page = getCurrentPage();
            if (page != null)
                page.handleTableClick(!page.isTableSelected);
            updatePaneButtons();
        });
        imageButton_MetersView.setOnClickListener(v -> {
            MiLABXQSContentFragment page = getCurrentPage();
            if (page != null)
                page.handleMetersClick(!page.isMetersSelected);
            updatePaneButtons();
        });
        imageButton_GpsView.setOnClickListener(v -> {
            MiLABXQSContentFragment page = getCurrentPage();
            if (page != null)
                page.handleMapClick(!page.isMapSelected);
            updatePaneButtons();
        });
        imageButton_NotesView.setOnClickListener(v -> {
            MiLABXQSContentFragment page = getCurrentPage();
            if (page != null)
                page.handleNotesClick(!page.isNotesSelected);
            updatePaneButtons();
        });
        imageButton_Camera.setOnClickListener(v -> {
            MiLABXQSContentFragment page = getCurrentPage();
            if (page != null)
                page.handleCameraClick(!page.isCameraSelected);
            updatePaneButtons();
        });
        imageButton_pdfView.setOnClickListener(v -> {
            MiLABXQSContentFragment page = getCurrentPage();
            if (page != null) {
                // The PDF pane also reloads its document after the toggle.
                page.handlePDFViewClick(!page.isPdfSelected);
                page.handleUpdatePdf();
            }
            updatePaneButtons();
        });

        // the slider shows or hides the strip of pane buttons
        final HorizontalScrollView stripView = findViewById(R.id.stripView_Content);
        findViewById(R.id.imageButton_Slider).setOnClickListener(v -> {
            // The strip's visibility drives the toggle, and the slider shows as selected while the
            // strip is visible.
            boolean show = stripView.getVisibility() != View.VISIBLE;
            stripView.setVisibility(show ? View.VISIBLE : View.GONE);
            v.setSelected(show);
        });
    }

    private void setupUiPager() {
        viewPager_Content = findViewById(R.id.viewPager_Content);
        viewPager_Adapter = new QSPagerAdapter(this, getSupportFragmentManager());
        viewPager_Content.setAdapter(viewPager_Adapter);
        // One page on each side of the current one is kept alive.
        viewPager_Content.setOffscreenPageLimit(1);
        pagerSlidingTabStrip_Content = findViewById(R.id.tabsView_Content);
        pagerSlidingTabStrip_Content.setViewPager(viewPager_Content);
        pagerSlidingTabStrip_Content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page is told the new position; then the page now shown aligns its tabs
                // with its folder, and the toolbar follows that page's panes and manual sampling
                // state.
                for (MiLABXQSContentFragment page : PAGES)
                    page.onPageSelected(position);
                MiLABXQSContentFragment page = getCurrentPage();
                if (page != null)
                    page.setTabPositionToCurrentFolder();
                updatePaneButtons();
                updateManualSamplingViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The first build; later builds follow loads, runs, downloads and new experiments.
        addTabs(-1);
    }

    /**
     * Rebuilds the pages, one per data folder of the active experiment, and selects the given
     * page, or the last one for -1.
     */
    void addTabs(int selectPosition) {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // No experiment counts as zero runs, which empties the pager.
        int count = experiment == null ? 0 : experiment.getFoldersCount();
        // pages of runs that still exist are kept
        while (PAGES.size() > count) {
            PAGES.remove(PAGES.size() - 1);
            TITLES.remove(TITLES.size() - 1);
        }
        for (int i = PAGES.size(); i < count; i++) {
            // A new page copies the camera choice and camera side of the page before it, and the
            // first page starts without camera; with 3 pages and 5 folders, page 3 copies page 2,
            // then page 4 copies the new page 3.
            MiLABXQSContentFragment previous = i > 0 ? PAGES.get(i - 1) : null;
            boolean camera = previous != null && previous.isCameraSelected;
            PAGES.add(previous == null ? MiLABXQSContentFragment.newInstance(i, camera)
                    : MiLABXQSContentFragment.newInstance(i, camera, previous.getCameraSide()));
            // The title is the app_run string followed by i + 1, so folder 0 is run 1.
            TITLES.add(getString(R.string.app_run) + " " + (i + 1));
        }
        // Without an adapter only the lists change, and the pager reads them once it is set.
        if (viewPager_Adapter == null)
            return;
        viewPager_Adapter.notifyDataSetChanged();
        pagerSlidingTabStrip_Content.notifyDataSetChanged();
        if (count > 0) {
            // -1 or an out-of-range position selects the last run: with 4 runs, addTabs(-1) and
            // addTabs(9) both show index 3.
            int position = (selectPosition < 0 || selectPosition >= count) ? count - 1 : selectPosition;
            viewPager_Content.setCurrentItem(position, false);
        }
        updateManualSamplingViews();
        updatePaneButtons();
    }

    private void registerListenerAndNotifications() {
        // The same arrays go to unregisterListenerAndNotifications.
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().registerConnectionListener(this, connectionEvents);
        LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);

        // Three load notifications share one observer, because each leaves a new active
        // experiment.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_ExperimentLoadedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishingLoadExperimentFromArchiveNotification.toString(), mObserver_ExperimentLoadedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), mObserver_ExperimentLoadedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.StartShareToComparePlot.toString(), mObserver_StartShareToComparePlot);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), mObserver_FinishShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FunctionCalcFinished.toString(), mObserver_FunctionCalcFinished);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.VideoSyncPlaybackTrackingStart.toString(), mObserver_VideoSyncPlaybackTrackingStart);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.VideoSyncPlaybackProgressChanged.toString(), mObserver_VideoSyncPlaybackProgressChanged);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.VideoSyncPlaybackTrackingEnd.toString(), mObserver_VideoSyncPlaybackTrackingEnd);
    }

    private void unregisterListenerAndNotifications() {
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().unregisterConnectionListener(this, connectionEvents);
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_ExperimentLoadedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishingLoadExperimentFromArchiveNotification.toString(), mObserver_ExperimentLoadedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), mObserver_ExperimentLoadedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.StartShareToComparePlot.toString(), mObserver_StartShareToComparePlot);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), mObserver_FinishShareExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FunctionCalcFinished.toString(), mObserver_FunctionCalcFinished);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.VideoSyncPlaybackTrackingStart.toString(), mObserver_VideoSyncPlaybackTrackingStart);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.VideoSyncPlaybackProgressChanged.toString(), mObserver_VideoSyncPlaybackProgressChanged);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.VideoSyncPlaybackTrackingEnd.toString(), mObserver_VideoSyncPlaybackTrackingEnd);
    }
    //endregion

    //region Pages
    MiLABXQSContentFragment getCurrentPage() {
        if (viewPager_Content == null || PAGES.isEmpty())
            return null;
        int position = viewPager_Content.getCurrentItem();
        // While the lists are being rebuilt the pager can point past them, and that gives null
        // instead of an exception.
        return position < PAGES.size() ? PAGES.get(position) : null;
    }

    int getCurrentFolderIndex() {
        // Page index and folder index are the same; 0 is used before the pager exists.
        return viewPager_Content == null ? 0 : viewPager_Content.getCurrentItem();
    }

    MiLABXDataFolder getCurrentFolder() {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        return experiment == null ? null : experiment.getFolderAtIndex(getCurrentFolderIndex());
    }

    void notifyDataSetChanged() {
        // All kept pages redraw, not only the visible one.
        for (MiLABXQSContentFragment page : PAGES)
            page.notifyDataSetChanged();
    }

    void updatePaneButtons() {
        MiLABXQSContentFragment page = getCurrentPage();
        // Before setupUiControls, or with no page, the buttons keep their state.
        if (page == null || imageButton_ChartView == null)
            return;
        imageButton_ChartView.setSelected(page.isGraphSelected);
        imageButton_TableView.setSelected(page.isTableSelected);
        imageButton_MetersView.setSelected(page.isMetersSelected);
        imageButton_GpsView.setSelected(page.isMapSelected);
        imageButton_NotesView.setSelected(page.isNotesSelected);
        imageButton_Camera.setSelected(page.isCameraSelected);
        imageButton_pdfView.setSelected(page.isPdfSelected);
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // The PDF button shows only while the experiment has a non-empty PDF path.
        boolean hasPdf = experiment != null && experiment.getPdfPath() != null && !experiment.getPdfPath().isEmpty();
        imageButton_pdfView.setVisibility(hasPdf ? View.VISIBLE : View.GONE);
    }

    void updateShareToCompareTitle() {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // The compare title shows only for an experiment marked as coming from share-to-compare.
        findViewById(R.id.textview_share_to_compare_title).setVisibility(
                experiment != null && experiment.isFromShareToCompare() ? View.VISIBLE : View.GONE);
    }

    void updateExperimentName() {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        if (editText_ExperimentName != null && experiment != null)
            editText_ExperimentName.setText(experiment.getExperimentNickName());
    }

    /**
     * Starts a new experiment: the data of the active one is dropped and one empty run is shown.
     */
    void newExperiment() {
        // A running run keeps its data; the button does nothing then.
        if (isExperimentRunning())
            return;
        // Pages clear their views before the notification goes out and before the data handler
        // drops the data.
        for (MiLABXQSContentFragment page : PAGES)
            page.notifyDataSetClean();
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), null);
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
        // Pending manual readings belong to the old data.
        mManualCalculationReadings.clear();
        // Emptying PAGES makes addTabs create all new fragments, so no camera choice carries over
        // to the new experiment's first page.
        PAGES.clear();
        TITLES.clear();
        addTabs(-1);
        updateExperimentName();
    }
    //endregion

    //region Sensors and setup
    void openSensorsScreen() {
        if (isExperimentRunning())
            return;
        Intent intent = new Intent(this, MiLABXConnectedSensorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MiLABXQSContentFragment page = getCurrentPage();
        // The sensor screen is told whether the camera pane is open on the current page.
        intent.putExtra(MiLABXConnectedSensorActivity.CAMERA_OPEN_TAG, page != null && page.isCameraSelected);
        startActivityForResult(intent, REQUEST_SENSORS);
    }

    void openExperimentSetupScreen() {
        if (isExperimentRunning())
            return;
        Intent intent = new Intent(this, MiLABXExperimentSetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_EXPERIMENT_SETUP);
    }

    void updateToolbarInfo() {
        if (textView_Sensors == null)
            return;
        // The count comes from the logger handler's selection; two selected sensors show as the
        // app_connected_sensors text followed by (2).
        int sensors = LoggerEventHandler.sharedInstance().getSelectedSensorsList().size();
        textView_Sensors.setText(getString(R.string.app_connected_sensors) + " (" + sensors + ")");

        ExperimentSharedPreferences preferences = ExperimentSharedPreferences.sharedInstance();
        String rate = AppUtils.getRateStr(preferences.getRate().ordinal());
        String info = rate;
        // Manual sampling has no set duration, so it shows the rate alone; other types show rate /
        // hh:mm:ss, for example 90 s as 00:01:30.
        if (preferences.getSamplingType() != ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
            info = rate + " / " + formatSeconds(preferences.getDuration());
        }
        textView_ExperimentSettingsInfo.setText(info);
        imageButton_Prediction.setVisibility(preferences.getIsPredictionOn() ? View.VISIBLE : View.GONE);
        updateManualSamplingViews();
    }

    static String formatSeconds(float seconds) {
        // Fractions are cut, not rounded: 3725.9 s gives total 3725, that is 01:02:05; hours are
        // not capped, and Locale.US keeps Western digits whatever the app language.
        long total = (long) seconds;
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
    }
    //endregion

    //region Run and stop
    boolean isExperimentRunning() {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // The experiment's own running flag decides this, not the logger's state.
        return experiment != null && experiment.getIsRunning();
    }

    /**
     * Run when stopped, stop when running. A run starts a new run folder (or fills the empty one)
     * through the data handler before the command goes to the logger.
     */
    void onRunButtonClicked() {
        // A press of the button is never a snapshot run; the flag is reset before onRunStarted or
        // handleExperimentEnded can read it.
        LoggerEventHandler.sharedInstance().setIsSnapshotRun(false);
        if (isExperimentRunning()) {
            stopExperiment();
        } else {
            startExperiment();
        }
    }

    void startExperiment() {
        // Both the logger's permission and at least one selected sensor are needed, and either one
        // missing gives the same toast.
        if (!LoggerEventHandler.sharedInstance().canRunExperiment()
                || LoggerEventHandler.sharedInstance().getSelectedSensorsList().isEmpty()) {
            Toast.makeText(this, R.string.dialog_runDisabledInfo_body_incaseNoSensorsConnected, Toast.LENGTH_LONG).show();
            return;
        }
        ExperimentSharedPreferences preferences = ExperimentSharedPreferences.sharedInstance();
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();

        // With prediction on, an untouched run first goes to the drawing stage; the next press runs.
        if (preferences.getIsPredictionOn() && experiment.getRunningFolder().getPredictionStage() == 0) {
            onPredictionButtonClicked();
            return;
        }

        // Port strings are assigned before the folder is prepared and before any run command.
        LoggerEventHandler.sharedInstance().assignPortStrings();
        // With prediction on, onPredictionButtonClicked already prepared the folder when it set
        // stage 1, so it is not prepared a second time.
        if (!preferences.getIsPredictionOn())
            MiLABXDataHandler.AppData.handleExperimentStart(state);
        // a new run folder gets its page before the data arrives
        addTabs(-1);
        // Every page gets its start handling, not only the current one.
        for (MiLABXQSContentFragment page : PAGES)
            page.handleExperimetStart();

        // Event-based sampling sends the timing-trigger run; all other types send the plain run
        // command.
        if (experiment.getRunningFolder().getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
            LoggerEventHandler.sharedInstance().sendTimingTriggerRun();
        else
            LoggerEventHandler.sharedInstance().sendRunCmd();

        // The button shows running at once, and onRunStarted sets it again when the logger reports
        // the start.
        imageButton_ExperimentRun.setSelected(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void stopExperiment() {
        // Only the stop command goes out here; the screen ends the run when onStopAck or
        // onRunEnded arrives.
        LoggerEventHandler.sharedInstance().sendStopCmd();
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // Resetting the stage sends the next run press back through the drawing stage.
        if (ExperimentSharedPreferences.sharedInstance().getIsPredictionOn())
            experiment.getRunningFolder().setPredictionStage(0);
    }

    /**
     * Ends the run on this side: the folder is closed for recording, the pages stop playback and
     * the run button returns to idle.
     */
    void handleExperimentEnded() {
        // Snapshot runs leave the screen's run state alone.
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // Both onRunEnded and onStopAck lead here, and so does a disconnect during a run; the data
        // handler's end step and the playback stop run only while the running folder is not marked
        // used.
        if (experiment != null && !experiment.getRunningFolder().getIsUsed()) {
            MiLABXDataHandler.AppData.handleExperimentEnd();
            for (MiLABXQSContentFragment page : PAGES)
                page.stopPlayback();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateRunButton();
    }

    void updateRunButton() {
        if (imageButton_ExperimentRun == null)
            return;
        boolean running = isExperimentRunning();
        imageButton_ExperimentRun.setSelected(running);
        // Enabled while running, so the run can be stopped; when idle, enabled only if the logger
        // allows a run.
        imageButton_ExperimentRun.setEnabled(running || LoggerEventHandler.sharedInstance().canRunExperiment());
        // Once idle, the duration shows 00:00:00.
        if (!running && textView_ExperimentDuration != null)
            textView_ExperimentDuration.setText(formatSeconds(0));
    }

    /**
     * Prediction stage 0 lets the user draw the expected line on the new run; the run command then
     * follows from the run button.
     */
    void onPredictionButtonClicked() {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        if (experiment == null || isExperimentRunning())
            return;
        MiLABXDataFolder folder = experiment.getRunningFolder();
        // A run folder that has data or is marked used is left alone: the prediction-start
        // notification goes out and the pages are rebuilt.
        if (!folder.isEmpty() || folder.getIsUsed()) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), null);
            addTabs(-1);
        } else {
            // An empty, unused folder is prepared as a run, but the experiment is marked not
            // running so the run button still starts it; stage 1 then makes startExperiment skip
            // the drawing step.
            MiLABXDataHandler.AppData.handleExperimentStart(state);
            experiment.setIsRunning(false);
            experiment.getRunningFolder().setPredictionStage(1);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), null);
        }
    }

    @Override
    public void onRunStarted() {
        // Snapshot runs change neither the run button nor the keep-awake flag.
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;
        runOnUiThread(() -> {
            imageButton_ExperimentRun.setSelected(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    @Override
    public void onOfflineRunEnded() {
        // the logger's event handler downloads the run into the active experiment next
        DownloadLoggerHandler.sharedInstance().registerDownloadLoggerListener(downloadListener);
    }

    /**
     * Only the end of a download matters here: the new run folder gets its page and all pages
     * redraw.
     */
    private final DownloadLoggerHandler.DownloadLogger_listener downloadListener = new DownloadLoggerHandler.DownloadLogger_listener() {
        @Override
        public void updateDownloadLoggerProgress(int downloadSamplesSoFar, int totalPacketSize) {
        }

        @Override
        public void onDownloadLoggerPacketsArrived(ArrayList<float[]> samplesList, int samplesNumber) {
        }

        @Override
        public void onDownloadLoggerStart() {
        }

        @Override
        public void onDownloadLoggerEnd() {
            runOnUiThread(() -> {
                addTabs(-1);
                notifyDataSetChanged();
            });
        }
    };

    @Override
    public void onRunEnded() {
        runOnUiThread(this::handleExperimentEnded);
    }

    @Override
    public void onStopAck() {
        runOnUiThread(this::handleExperimentEnded);
    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> configuredSensorsSamples, int numberOfSensors) {
        // Packets outside a run or during a snapshot are ignored; otherwise a packet here only
        // moves the shown duration.
        if (!isExperimentRunning() || LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;
        runOnUiThread(() -> {
            if (textView_ExperimentDuration != null && MiLABXDataHandler.AppData.getActiveExperiment() != null)
                textView_ExperimentDuration.setText(formatSeconds(MiLABXDataHandler.AppData.getExperimentTime()));
        });
    }

    @Override
    public void onStatusArrived(CDeviceStatus status) {
        runOnUiThread(() -> {
            updateRunButton();
            updateToolbarInfo();
        });
    }

    @Override
    public void onComFailed(EnumCommFailedReason failReason) {
        // A communication failure only refreshes the run button.
        runOnUiThread(this::updateRunButton);
    }

    @Override
    public void onGoodByeSent() {
        runOnUiThread(() -> {
            updateConnectionName();
            updateRunButton();
        });
    }

    @Override
    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus status) {
        runOnUiThread(() -> {
            updateConnectionName();
            updateRunButton();
        });
    }

    @Override
    public void ConnectionEvents_onLoggerDisconnected(int disconnectTaskId) {
        runOnUiThread(() -> {
            // A disconnect during a run ends the run on this side as well.
            if (isExperimentRunning())
                handleExperimentEnded();
            updateConnectionName();
            updateRunButton();
            // No battery level is shown without a logger.
            updateBatteryLevelImage(EnumBatteryLevel.eBatteryLevelNone);
        });
    }

    @Override
    public void onSensorDidSelected(ConnectedSensorParameters sensor, int channelNumber, int measurementIndex, int viewIndex, boolean isSelected) {
        runOnUiThread(() -> {
            updateToolbarInfo();
            updateRunButton();
        });
    }

    @Override
    public void onBatteryStatusArrived(DeviceBattery deviceBattery) {
        runOnUiThread(() -> updateBatteryLevelImage(deviceBattery.getBatteryLevel()));
    }

    void updateConnectionName() {
        if (textView_ConnectionName == null)
            return;
        String name = LoggerEventHandler.sharedInstance().activeConnectionName();
        // A null or empty name shows the connect prompt instead.
        textView_ConnectionName.setText((name == null || name.isEmpty()) ? getString(R.string.connect_a_device) : name);
    }

    void updateBatteryLevelImage(EnumBatteryLevel level) {
        // Hidden when no logger is connected or no level is known; a level not listed below keeps
        // the last image.
        if (!LoggerEventHandler.sharedInstance().isConnected() || level == EnumBatteryLevel.eBatteryLevelNone) {
            imageButton_ConnectionsBatteryStatus.setVisibility(View.GONE);
            return;
        }
        imageButton_ConnectionsBatteryStatus.setVisibility(View.VISIBLE);
        switch (level) {
            case eBatteryLevelHigh:
                imageButton_ConnectionsBatteryStatus.setImageResource(R.drawable.ic_battery_full);
                break;
            case eBatteryLevelMedium:
                imageButton_ConnectionsBatteryStatus.setImageResource(R.drawable.ic_battery_medium);
                break;
            case eBatteryLevelLow:
                imageButton_ConnectionsBatteryStatus.setImageResource(R.drawable.ic_battery_low);
                break;
            case eBatteryLevelEmpty:
                imageButton_ConnectionsBatteryStatus.setImageResource(R.drawable.ic_battery_empty);
                break;
            default:
                break;
        }
    }
    //endregion

    //region Manual sampling
    void updateManualSamplingViews() {
        if (linearLayout_manualSamplingEdit == null)
            return;
        MiLABXDataFolder folder = getCurrentFolder();
        // The X value editor shows only for a current run with custom manual sampling, and its
        // hint reads as title (unit).
        boolean custom = folder != null && folder.getIsCustomManualSampling();
        linearLayout_manualSamplingEdit.setVisibility(custom ? View.VISIBLE : View.GONE);
        if (custom)
            editText_manualSampling_xaxisValue.setHint(folder.getManualSamplingTitle() + " (" + folder.getManualSamplingUnit() + ")");
    }

    /**
     * The X value typed for the next manual sample, as entered.
     */
    public String getManualSampleValueString() {
        // Trimmed text, or empty before the views exist.
        return editText_manualSampling_xaxisValue == null ? "" : editText_manualSampling_xaxisValue.getText().toString().trim();
    }

    public float getManualSampleValue() {
        return AppUtils.ParseFloatLocale(getManualSampleValueString());
    }

    public void clearManualSampleValue() {
        if (editText_manualSampling_xaxisValue != null)
            editText_manualSampling_xaxisValue.setText("");
    }

    /**
     * Takes the calculated point of branch branchIndex (at X entryXValue) out of the manual samples
     * and removes the fitted lines, so a new sample can go in before the fit is redone.
     */
    public void removeCurveFitsAndNotify(int branchIndex, float entryXValue) {
        MiLABXDataFolder folder = getCurrentFolder();
        if (folder == null)
            return;
        MiLABXDataBranch branch = folder.getBranchAtIndex(branchIndex);
        SensorData data = branch.getManualSensorData();
        for (int i = 0; i < data.size(); i++) {
            // Exact float match: only a point stored at exactly the calculated X is found, and
            // only the first such point is removed.
            if (data.getXAt(i) == entryXValue) {
                // Its Y becomes the pending reading, so calculateManualSampleEntryWithLinearFit
                // can place it again on the next fit.
                setManualCalculationReading(branchIndex, data.getAt(i).getY());
                data.removeAt(i);
                break;
            }
        }
        // All fitted branches of the current run are removed, not only this branch.
        MiLABXDataHandler.AppData.removeCurveFitBranches(getCurrentFolderIndex());
        notifyDataSetChanged();
    }

    /**
     * Fits a line through the manual samples of branch branchIndex, places the reading being
     * calculated on it (its X from the fit) and draws the fitted line.
     */
    public void calculateManualSampleEntryWithLinearFit(int branchIndex) {
        int folderIndex = getCurrentFolderIndex();
        MiLABXDataFolder folder = getCurrentFolder();
        if (folder == null)
            return;
        MiLABXDataBranch branch = folder.getBranchAtIndex(branchIndex);
        SensorData manualData = branch.getManualSensorData();
        // A pending reading, from a removed point or from a fit that could not run, takes
        // precedence over the branch's latest sample.
        Float reading = getManualCalculationReading(branchIndex);
        if (reading == null) {
            SensorData sensorData = branch.getSensorData();
            // A branch with no samples and nothing pending gets no calculation.
            if (sensorData.size() == 0)
                return;
            // The newest sensor sample gives the Y value to place.
            reading = sensorData.getAt(sensorData.size() - 1).getY();
        }
        float[] line = linearFit(manualData);
        if (line == null) {
            // no line yet: the reading waits for more samples and the run has no calculated X
            folder.updateXvalAtIndex(branchIndex, Float.NaN);
            setManualCalculationReading(branchIndex, reading);
            return;
        }
        // Inverts y = a*x + b: with a = 2 and b = 1, a reading of 5 gives x = (5 - 1) / 2 = 2;
        // linearFit never returns a = 0, so this never divides by zero.
        float x = (reading - line[1]) / line[0];
        // The calculated point joins the manual samples at its X, so a later fit includes it.
        manualData.addSortedByX(x, reading);
        folder.updateXvalAtIndex(branchIndex, x);
        // The reading has been placed, so nothing stays pending for this branch.
        setManualCalculationReading(branchIndex, null);
        folder.setXaxisCustomValues();

        MiLABXFunctionSettingsTemplate.DefaultFunctionProps props = folder.getDefaultFunctionProps();
        // The run's default props now describe the fit function on this branch alone, with no
        // second branch, replacing the run's previous function choice.
        props.functionId = MiLABXFunctionSettingsTemplate.sFitFunction[0];
        props.branch1Index = branchIndex;
        props.branch2Index = -1;
        props.startIndex = -1;
        props.endIndex = -1;
        // C = -1 keeps the lines already fitted for the other branches
        props.C = -1.0f;
        props.name = branch.getBranchName(false);
        props.unit = branch.getBranchUnit();
        // The fit runs as an asynchronous task for this run's folder.
        new MiLABXFunctionCalcAsyncTask(folderIndex).execute();
    }

    /**
     * Least squares line y = a*x + b through the samples; null for fewer than two distinct X
     * values or a flat line, where no X can be read back.
     */
    static float[] linearFit(SensorData data) {
        int n = data.size();
        if (n < 2)
            return null;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            Entry e = data.getAt(i);
            sx += e.getX();
            sy += e.getY();
            // The sums are kept as doubles to hold precision over many samples.
            sxx += (double) e.getX() * e.getX();
            sxy += (double) e.getX() * e.getY();
        }
        // Zero when all X values are equal, where no line is defined.
        double denominator = n * sxx - sx * sx;
        if (denominator == 0)
            return null;
        // Points (0,1) and (1,3) give n = 2, sx = 1, sy = 4, sxx = 1, sxy = 3, denominator 2*1 -
        // 1*1 = 1, a = (2*3 - 1*4) / 1 = 2 and b = (4 - 2*1) / 2 = 1, which is the line y = 2x +
        // 1.
        double a = (n * sxy - sx * sy) / denominator;
        if (a == 0)
            return null;
        double b = (sy - a * sx) / n;
        return new float[]{(float) a, (float) b};
    }

    private void setManualCalculationReading(int branchIndex, Float value) {
        // Grows the list with nulls up to the index: setting branch 3 on an empty list gives four
        // entries, the first three null.
        while (mManualCalculationReadings.size() <= branchIndex)
            mManualCalculationReadings.add(null);
        mManualCalculationReadings.set(branchIndex, value);
    }

    private Float getManualCalculationReading(int branchIndex) {
        // An index past the end of the list means nothing is pending.
        return branchIndex < mManualCalculationReadings.size() ? mManualCalculationReadings.get(branchIndex) : null;
    }

    /**
     * The calculate button: the current reading of every branch gets its X from the line fitted
     * through the manual samples.
     */
    void startManualCalculation() {
        MiLABXDataFolder folder = getCurrentFolder();
        // Only a run with custom manual sampling can be calculated.
        if (folder == null || !folder.getIsCustomManualSampling())
            return;
        // A repeated press first removes the points and lines of the last calculation, so each
        // branch keeps one calculated point.
        if (folder.getIsManualCalculation()) {
            for (int i = 0; i < folder.getDataBranches().size(); i++) {
                // Branches without a calculated X are skipped.
                if (i < folder.getCalculatedXvals().size())
                    removeCurveFitsAndNotify(i, folder.getCalculatedXvalAtBranch(i));
            }
        }
        // The flag is set before the fits, and every branch gets a fit.
        folder.setIsManualCalculation(true);
        for (int i = 0; i < folder.getDataBranches().size(); i++)
            calculateManualSampleEntryWithLinearFit(i);
        notifyDataSetChanged();
    }

    /**
     * The delete button: the calculated points and the fitted lines go, and manual sampling goes on
     * without calculation.
     */
    void stopManualCalculation() {
        MiLABXDataFolder folder = getCurrentFolder();
        if (folder == null || !folder.getIsManualCalculation())
            return;
        // Points are removed while the calculated X values still exist, and only then is that list
        // cleared.
        for (int i = 0; i < folder.getDataBranches().size() && i < folder.getCalculatedXvals().size(); i++)
            removeCurveFitsAndNotify(i, folder.getCalculatedXvalAtBranch(i));
        folder.getCalculatedXvals().clear();
        mManualCalculationReadings.clear();
        folder.setIsManualCalculation(false);
        // The X axis custom values are rebuilt without the calculated points.
        folder.setXaxisCustomValues();
        notifyDataSetChanged();
    }
    //endregion

    //region Functions drawer
    /**
     * One row of the functions list: a section (FFT, curve fit, error bar, math) or a function of
     * a section.
     */
    static class FunctionItem extends BaseItemObject {
        /**
         * A section row has no parent, function id -1, and neither settings nor order.
         */
        final String name;
        final int functionId;
        final boolean hasSettings;
        final boolean hasOrder;

        FunctionItem(BaseItemObject parent, String name, int functionId, boolean hasSettings, boolean hasOrder) {
            super(parent);
            this.name = name;
            this.functionId = functionId;
            this.hasSettings = hasSettings;
            this.hasOrder = hasOrder;
        }
    }

    /**
     * The four sections built by setupFunctionsList, in sSectionTitleIds order.
     */
    final List<FunctionItem> functionSections = new ArrayList<>();

    private void setupFunctionsList() {
        functionSettingsTemplate.buildFunctionsHash();
        // The four tables are parallel: ids[s][f], functions[s][f], settings[s][f] and
        // spinners[s][f] describe one function, and row s belongs to section title s, so every row
        // must match in length and order.
        int[][] ids = {MiLABXFunctionSettingsTemplate.sFFTFunctionIds, MiLABXFunctionSettingsTemplate.sFitFunctionIds,
                MiLABXFunctionSettingsTemplate.sErrorFunctionIds, MiLABXFunctionSettingsTemplate.sMathFunctionIds};
        int[][] functions = {MiLABXFunctionSettingsTemplate.sFFTFunction, MiLABXFunctionSettingsTemplate.sFitFunction,
                MiLABXFunctionSettingsTemplate.sErrorFunction, MiLABXFunctionSettingsTemplate.sMathFunction};
        boolean[][] settings = {MiLABXFunctionSettingsTemplate.sFFTFunctionSettings, MiLABXFunctionSettingsTemplate.sFitFunctionSettings,
                MiLABXFunctionSettingsTemplate.sErrorFunctionSettings, MiLABXFunctionSettingsTemplate.sMathFunctionSettings};
        boolean[][] spinners = {MiLABXFunctionSettingsTemplate.sFFTFunctionSpinner, MiLABXFunctionSettingsTemplate.sFitFunctionSpinner,
                MiLABXFunctionSettingsTemplate.sErrorFunctionSpinner, MiLABXFunctionSettingsTemplate.sMathFunctionSpinner};
        // The list is rebuilt from scratch on each call.
        functionSections.clear();
        for (int s = 0; s < MiLABXFunctionSettingsTemplate.sSectionTitleIds.length; s++) {
            FunctionItem section = new FunctionItem(null, getString(MiLABXFunctionSettingsTemplate.sSectionTitleIds[s]), -1, false, false);
            for (int f = 0; f < ids[s].length; f++) {
                section.addChild(new FunctionItem(section, getString(ids[s][f]), functions[s][f], settings[s][f], spinners[s][f]));
            }
            functionSections.add(section);
        }

        listView_Functions = findViewById(R.id.listView_Functions);
        FunctionsListAdapter adapter = new FunctionsListAdapter();
        listView_Functions.setAdapter(adapter);
        adapter.setDataItems(functionSections);
        listView_Functions.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
                // A function with settings opens its settings screen; one without settings runs at
                // once.
                FunctionItem function = (FunctionItem) item;
                if (function.hasSettings)
                    openFunctionSettings(function);
                else
                    applyFunction(function.functionId);
            }

            @Override
            public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
            }
        });
    }

    class FunctionsListAdapter extends MultiLevelListAdapter {
        @Override
        public List<?> getSubObjects(Object object) {
            return ((BaseItemObject) object).children();
        }

        @Override
        public boolean isExpandable(Object object) {
            return ((BaseItemObject) object).getChildrenCount() > 0;
        }

        @Override
        public View getViewForObject(int position, Object object, View convertView, ItemInfo itemInfo) {
            final FunctionItem item = (FunctionItem) object;
            View view = LayoutInflater.from(MiLABXQSMainActivity.this).inflate(R.layout.layout_function_card_item, null);
            TextView name = view.findViewById(R.id.textView_FunctionName);
            name.setText(item.name);
            ImageView arrow = view.findViewById(R.id.imageView_expandArrow);
            ImageButton settings = view.findViewById(R.id.imageButton_FunctinSettings);
            NiceSpinner order = view.findViewById(R.id.spinner_order);
            // Sections are the rows without a parent; only they show the expand arrow, which is
            // selected while the section is expanded.
            boolean section = item.getParent() == null;
            arrow.setVisibility(section ? View.VISIBLE : View.GONE);
            arrow.setSelected(section && itemInfo.isExpanded());
            settings.setVisibility(item.hasSettings ? View.VISIBLE : View.GONE);
            settings.setOnClickListener(v -> openFunctionSettings(item));
            order.setVisibility(item.hasOrder ? View.VISIBLE : View.GONE);
            if (item.hasOrder) {
                // Picking an order writes orderA into the current run's default props.
                final ArrayList<Integer> orders = MiLABXFunctionSettingsTemplate.getOrderItemsToFunction(2);
                order.attachDataSource(orders);
                order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {
                        MiLABXDataFolder folder = getCurrentFolder();
                        // The index is checked against the list, so a position outside it does
                        // nothing.
                        if (folder != null && index < orders.size())
                            folder.getDefaultFunctionProps().orderA = orders.get(index);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            return view;
        }
    }

    /**
     * Index of the branch the first cursor is on, or 0 when no cursor is placed.
     */
    int getSelectedBranchIndex(MiLABXDataFolder folder) {
        int index = folder.getDefaultFunctionProps().branch1Index;
        // A branch1Index of -1, or of 5 in a run with three branches, gives 0.
        return (index < 0 || index >= folder.getDataBranches().size()) ? 0 : index;
    }

    void openFunctionSettings(FunctionItem function) {
        MiLABXDataFolder folder = getCurrentFolder();
        // Nothing opens for a missing or empty run, or while a run is running.
        if (folder == null || folder.getDataBranches().isEmpty() || isExperimentRunning())
            return;
        // The two error-bar functions have their own settings screen and request code.
        boolean errorBar = function.functionId == MiLABXFunctionSettingsTemplate.sErrorFunction[0]
                || function.functionId == MiLABXFunctionSettingsTemplate.sErrorFunction[1];
        // without a cursor the function takes the first branch, whole
        folder.getDefaultFunctionProps().branch1Index = getSelectedBranchIndex(folder);
        Intent intent = new Intent(this, errorBar ? MiLABXErrorBarSettingsActivity.class : MiLABXFunctionSettingsActivity.class);
        // The screen gets the function id, its template, the run index and the branch index; its
        // result returns under the matching request code.
        intent.putExtra("EXTRA_FUNCTION_ID", function.functionId);
        intent.putExtra("EXTRA_FUNCTION_TEMPLATE", functionSettingsTemplate.templateForFunction(function.functionId));
        intent.putExtra("EXTRA_FOLDER_ID", getCurrentFolderIndex());
        intent.putExtra("EXTRA_SENSOR_ID", getSelectedBranchIndex(folder));
        startActivityForResult(intent, errorBar ? REQUEST_ERROR_BAR_SETTINGS : REQUEST_FUNCTION_SETTINGS);
        // The functions list lives in the end drawer.
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * Functions with no settings run at once on the branch of the first cursor with the default
     * name, unit and arguments.
     */
    void applyFunction(int functionId) {
        MiLABXDataFolder folder = getCurrentFolder();
        if (folder == null || folder.getDataBranches().isEmpty() || isExperimentRunning())
            return;
        folder.getDefaultFunctionProps().branch1Index = getSelectedBranchIndex(folder);
        // The default name and unit for the result are written for this run before the calculation
        // starts.
        MiLABXFunctionSettingsTemplate.updateNameAndUnitFieldValue(getCurrentFolderIndex(), functionId);
        calculateFunction();
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    void calculateFunction() {
        MiLABXDataFolder folder = getCurrentFolder();
        if (folder == null)
            return;
        MiLABXQSContentFragment page = getCurrentPage();
        // The current page gets its start handling before the calculation for its folder begins.
        if (page != null)
            page.handleExperimetStart();
        folder.functionCalcAsyncTask(getCurrentFolderIndex());
    }
    //endregion

    //region Export
    /**
     * Exports a copy of the experiment holding only run position, under the group name.
     */
    public void exportFolder(int position, String groupName) {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        // An out-of-range run exports nothing.
        if (experiment == null || experiment.getFolderAtIndex(position) == null)
            return;
        // The copy holds only that run, so inside the copy it has index 0.
        MiLABXExperiment experimentCopy = MiLABXExperiment.copyExperiment(experiment, new int[]{position});
        // The group name goes on the copy's first branch and also becomes the copy's experiment
        // name.
        experimentCopy.getFolderAtIndex(0).getBranchAtIndex(0).setShareGroupName(groupName);
        experimentCopy.setExperimentName(groupName);
        experimentCopy.setIsShareToCompare(true);
        // This is the same export call the share button makes.
        MiLABXDataHandler.Database.prepareForExport(experimentCopy);
    }
    //endregion

    //region Research
    /**
     * The add-to-research button shows only while a research project is saved.
     */
    void updateAddToResearchButton() {
        // The project list is read from the database on every resume.
        findViewById(R.id.imageButton_AddToResearch).setVisibility(MiLABXDataHandler.Database.getAllResearch().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks for the saved research project the active experiment goes to; the one the lab was
     * opened for is chosen first.
     */
    void openAddToResearchDialog() {
        final List<MiLABXResearch> researches = MiLABXDataHandler.Database.getAllResearch();
        List<String> titles = new ArrayList<>();
        int selected = 0;
        for (MiLABXResearch research : researches) {
            // The project the screen was opened for is preselected; when mResearchId is -1 or not
            // found, the first project is.
            if (research.getRecordId() == mResearchId)
                selected = titles.size();
            titles.add(research.getResearchTitle());
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        final DialogAddToResearchBinding binding = DialogAddToResearchBinding.inflate(getLayoutInflater());
        dialog.setContentView(binding.getRoot());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.researchSpinner.setAdapter(adapter);
        binding.researchSpinner.setSelection(selected);
        binding.reseachCancelButton.setOnClickListener(v -> dialog.dismiss());
        // Both buttons attach the project chosen in the spinner; the second one then opens that
        // project's screen.
        binding.researchSaveAndContinueButton.setOnClickListener(v -> {
            addToResearch(researches.get(binding.researchSpinner.getSelectedItemPosition()));
            dialog.dismiss();
        });
        binding.researchSaveAndGoToResearchButton.setOnClickListener(v -> {
            MiLABXResearch research = researches.get(binding.researchSpinner.getSelectedItemPosition());
            addToResearch(research);
            dialog.dismiss();
            startActivity(new Intent(this, MiLABXResearchActivity.class).putExtra(MiLABXResearchActivity.EXTRA_RESEARCH_ID, research.getRecordId()));
        });
        dialog.show();
    }

    /**
     * Saves the active experiment and attaches that saved record to the research project. An
     * experiment with nothing to save is not saved, and attaches nothing.
     */
    void addToResearch(MiLABXResearch research) {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        MiLABXDataHandler.Database.saveExperiment(this, experiment, true);
        if (!experiment.hasDataToSave())
            return;
        // The latest saved experiment is taken as the one just saved by the call above.
        MiLABXResearchAttachedExperiment attachment = MiLABXDataHandler.Database.getLatestExperimentAsAttachment();
        if (attachment != null)
            MiLABXDataHandler.Database.updateResearch(research.addOrReplaceAttachment(attachment));
    }
    //endregion

    //region Colour picker
    /**
     * The chart's group legend opens the picker with the row as dialog id; the row's branch takes
     * the colour.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        MiLABXQSContentFragment page = getCurrentPage();
        // The legend list in the current page's chart fragment, found by its view id, maps
        // dialogId to a row.
        MiLABXChartFragment chartFragment = page == null ? null : page.getCharFragment();
        if (chartFragment == null || chartFragment.getView() == null)
            return;
        ListView legend = chartFragment.getView().findViewById(R.id.left_axis_listview);
        Adapter adapter = legend == null ? null : legend.getAdapter();
        // A missing chart, legend or adapter, or an id outside the rows, discards the colour.
        if (adapter == null || dialogId < 0 || dialogId >= adapter.getCount())
            return;
        Object item = adapter.getItem(dialogId);
        if (item instanceof MiLABXDataBranch) {
            ((MiLABXDataBranch) item).setPlotColor(color);
            // The legend redraws only when its adapter is a BaseAdapter, while the chart always
            // redraws.
            if (adapter instanceof BaseAdapter)
                ((BaseAdapter) adapter).notifyDataSetChanged();
            chartFragment.notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }
    //endregion

    //region Navigation
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Every item closes the start drawer and counts as handled, but only the print item does
        // anything.
        drawerLayout.closeDrawer(GravityCompat.START);
        if (item.getItemId() == R.id.nav_print)
            openPrintScreen();
        return true;
    }

    /**
     * Opens the print screen for the current run; the run's graph goes to it through the data
     * manager.
     */
    void openPrintScreen() {
        MiLABXQSContentFragment page = getCurrentPage();
        if (page == null || page.getCharFragment() == null)
            return;
        // The chart fragment is set on the data manager singleton before the print screen starts,
        // so that screen can find it.
        MiLABXDataManager.sharedInstance().setPrintChartFragment(page.getCharFragment());
        startActivity(new Intent(this, MiLABXPrintActivity.class).putExtra(MiLABXPrintActivity.EXTRA_FOLDER_ID, getCurrentFolderIndex()));
    }

    private void customBackPressed() {
        // Back first closes an open drawer on either side and does nothing else.
        if (drawerLayout != null && (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END))) {
            drawerLayout.closeDrawers();
            return;
        }
        // Leaving during a run sends the stop command and ends the run at once, without waiting
        // for the logger's acknowledgement.
        if (isExperimentRunning()) {
            LoggerEventHandler.sharedInstance().sendStopCmd();
            MiLABXDataHandler.AppData.handleExperimentEnd();
        }
        // A screen opened in workbook mode clears the active workbook on the way out.
        if (state == AppUtils.EnumAppState.QS_LOCAL_WORKBOOK_MODE)
            MiLABXWorkbookBuilder.getInstance().setActiveWorkbook(null);
        finish();
    }
    //endregion
}
