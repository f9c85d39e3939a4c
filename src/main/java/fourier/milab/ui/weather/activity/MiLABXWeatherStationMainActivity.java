/*
 * Runs a weather-station session against a connected logger and shows it on three pages:
 * dashboard, chart and table. Logger connection and communication events arrive through
 * LoggerEventHandler and are forwarded to the shared WeatherStationModel, and the pages are then
 * refreshed through notifyDatasetChanged. The run state is kept twice, once as the model's
 * isRunning and once as the SDK's isWeatherStationRunning, and most handlers read or set both
 * together. The static active flag, the remembered connection name, a 10-second response timeout
 * and a 2020 ms snapshot poller decide how each event is handled. onCreate builds the views and
 * pages before it registers the listeners, and onDestroy unregisters them and releases the model.
 */
package fourier.milab.ui.weather.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDeviceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.DeviceBattery;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.LabmatesHandler;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fourier.libui.dialog.progress.SpotsDialog;
import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.about.MiLABXAboutActivity;
import fourier.milab.ui.common.activity.connection.MiLABXConnectionActivity;
import fourier.milab.ui.common.activity.settings.MiLABXMeasurementsActivity;
import fourier.milab.ui.common.activity.settings.MiLABXSupportedLanguagesActivity;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.CustomViewPager;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.fragment.MiLABXWeatherStationChartFragment;
import fourier.milab.ui.weather.fragment.MiLABXWeatherStationDashboardFragment;
import fourier.milab.ui.weather.fragment.MiLABXWeatherStationTableFragment;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorType;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handlers that touch views post their work through runOnUiThread, so they behave the same whether
 * an event is delivered on the UI thread or on a background thread.
 */
public class MiLABXWeatherStationMainActivity extends MiLABXBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LoggerEventHandler.onConnectionInitOk_Listener,
        LoggerEventHandler.onBleDeviceConnected_Listener,
        LoggerEventHandler.onBleDeviceDisconnected_Listener,
        LoggerEventHandler.onBleDeviceFailedToConnect_Listener,
        LoggerEventHandler.onLoggerDisconnected_Listener,
        LoggerEventHandler.onConnectionInitFailed_Listener,
        LoggerEventHandler.onDeviceOnDfuMode_Listener,
        LoggerEventHandler.onPlugChargerForFwUpdate_Listener,
        LoggerEventHandler.onFirmwareUpgradeStarted_Listener,
        LoggerEventHandler.onFirmwareUpgradeProgress_Listener,
        LoggerEventHandler.onFirmwareUpgradeEnded_Listener,
        LoggerEventHandler.onFirmwareUpgradeError_Listener,
        LoggerEventHandler.onBootloaderUpgradeStarted_Listener,
        LoggerEventHandler.onBootloaderUpgradeProgress_Listener,
        LoggerEventHandler.onBootloaderUpgradeEnded_Listener,
        LoggerEventHandler.onBluetoothDeviceConnectionFinished_Listener,
        LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener,
        LoggerEventHandler.onDownloadHeaderArrived_Listener,
        LoggerEventHandler.onDownloadEnded_Listener,
        LoggerEventHandler.onComFailed_Listener,
        LoggerEventHandler.onGoodByeSent_Listener,
        LoggerEventHandler.onRunStarted_Listener,
        LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onStopAck_Listener,
        LoggerEventHandler.onHandShakeArrived_Listener,
        LoggerEventHandler.onShuttingDown_Listener,
        LoggerEventHandler.onBatteryStatusArrived_Listener {

    // connection & communication listeners
    private static final LoggerEventHandler.ConnectionEvent[] connectionEvents = new LoggerEventHandler.ConnectionEvent[]{
            LoggerEventHandler.ConnectionEvent.CONNECTION_INIT_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_LOGGER_DISCONNECTED,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_DEVICE_DFU_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_END_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_END_EVENT
    };

    // Passed both to registerCommunicationListener and to unregisterCommunicationListener, so the
    // same set of events is added and removed. Each entry needs a matching listener interface in
    // the implements list above.
    LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DOWNLOAD_HEADER_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DOWNLOAD_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_BATTERY_STATUS_ARRIVED_EVENT,
    };

    // toolbar components
    private TextView textView_DateTime;
    private TextView textView_ConnectionName;
    private EditText editText_StartDate;
    private ImageButton imageButton_ConnectionsBatteryStatus;
    private Button button_AddView;
    private TextView textView_ExperimentSetup;
    private ImageButton imageButton_ExperimentRun;
    private PagerSlidingTabStrip pagerSlidingTabStrip_Content;
    private CustomViewPager viewPager_Content;
    // Connection name seen on the last resume or reconnect. Handlers compare it with
    // activeConnectionName to tell a reconnect to the same device from a new device. It is cleared
    // on disconnect or on a failed connection, so the next connection counts as new.
    private String mLastConnectionName;
    // Recreated by each call to tick() and cancelled in onDestroy.
    private Timer mTickTimer = null;
    // Tick period in milliseconds, used by tick() to refresh the running clock once a second.
    private static final long INTERVAL_MS = 1000L;
    private static final String TAG = "MiLABXWeatherStationMainActivity";

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    // Set to false after the user confirms a save in the stop dialog. customBackPressed refuses to
    // leave until the save observer sets it back to true.
    boolean canFinish = true;

    private Dialog alertDialog = null;
    // Spinner on the run button. scheduleTimeout shows it while a reply from the logger is
    // awaited, and stopScheduleTimeout or the timeout runnable hide it again.
    private ProgressBar timeoutNotifier;

    // Language captured in onCreate from Language.sSelectedLanguage. attachBaseContext applies the
    // same value to the context.
    String currentLang = "";

    // Registered for both the finish and the error notifications of the save task, so either
    // outcome makes back navigation possible again, re-enables the run button and hides the
    // spinner.
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = (Observable observable, Object o) -> {
        canFinish = true;
        imageButton_ExperimentRun.setEnabled(true);
        timeoutNotifier.setVisibility(View.GONE);
    };

    // Serves PAGES and TITLES, which are parallel lists: the title at index i belongs to the
    // fragment at index i.
    class WeatherStationPagerAdapter extends FragmentStatePagerAdapter {
        public WeatherStationPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES.get(position);
        }

        @Override
        public int getCount() {
            return PAGES.size();
        }

        @Override
        public Fragment getItem(int position) {
            return PAGES.get(position);
        }

        /**
         * A fragment no longer found in PAGES gets POSITION_NONE, so the pager discards it after
         * addTabs refills the list. A fragment still present keeps its own index.
         */
        @Override
        public int getItemPosition(Object object) {
            int index = PAGES.indexOf(object);
            if (index == -1) {
                return POSITION_NONE;
            } else {
                return index;
            }
        }

        /**
         * Refreshes the three fragments directly by fixed index: 0 is the dashboard, 1 the chart
         * and 2 the table, the order addTabs creates. The casts require PAGES to hold exactly that
         * order, and with fewer than three pages the get calls throw.
         */
        @Override
        public void notifyDataSetChanged() {
            ((MiLABXWeatherStationDashboardFragment) PAGES.get(0)).notifyDataSetChanged(false);
            ((MiLABXWeatherStationTableFragment) PAGES.get(2)).notifyDataSetChanged();
            ((MiLABXWeatherStationChartFragment) PAGES.get(1)).notifyDataSetChanged();
            // Outside snapshot mode, and while the model is not running, this also queries the
            // logger's run state through the event handler.
            EnumRunMode mode = LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode();
            if (mode != EnumRunMode.en_snapshot && !WeatherStationModel.sharedInstance().isRunning()) {
                LoggerEventHandler.sharedInstance().isWeatherStationRunning();
            }
        }
    }

    // Null until setupUiPagger runs. notifyDatasetChanged returns early while it is null.
    private WeatherStationPagerAdapter viewPager_Adapter;

    List<Fragment> PAGES = new ArrayList<>();
    List<String> TITLES = new ArrayList<>();

    // Tiles in the sliding gauge list. Tapping a tile adds the matching sensor view through
    // addSensorView.
    RelativeLayout layout_Temperature;
    RelativeLayout layout_HeatIndex;
    RelativeLayout layout_DewPoint;
    RelativeLayout layout_Humidity;
    RelativeLayout layout_Light;
    RelativeLayout layout_UVI;
    RelativeLayout layout_WindSpeed;
    RelativeLayout layout_WindDirection;
    RelativeLayout layout_Pressure;
    RelativeLayout layout_RainCollector;
    // Last battery status read while not charging. It lets the low-battery warning fire once when
    // the level crosses below 20% instead of on every report, and charging resets it to null.
    DeviceBattery lastBatteryStatus = null;
    // Distance in pixels the gauge list slides. onCreate shifts it up by this amount, the add
    // button slides it down by the same amount and a tap on the overlay slides it back up, so the
    // offsets cancel out.
    private final int SLIDER_HEIGHT = 120;

    // Guard read by timeOutRunnable. stopScheduleTimeout clears it, so a runnable that still fires
    // after cancellation does nothing.
    boolean notifyTimeout;
    private AlertDialog mFirmwareUpgradeDialog;
    // Set when a bootloader upgrade starts, so the firmware step that follows is labelled "(2/2)"
    // instead of "(1/1)". The firmware handler resets it after use.
    private boolean mIsBootWasUpdated = false;
    // Download progress dialog. At most one exists at a time, and its dismiss listener nulls this
    // field.
    ProgressDialog mDownloadProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup UI
        if (SystemUtils.isTabletDevice(this)) {
            setContentView(R.layout.activity_milabx_weather_station_main);
        } else {
            setContentView(R.layout.activity_milabx_weather_station_main_phone);
        }

        // Routes back presses to customBackPressed, which can refuse to leave while a save is in
        // progress.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                customBackPressed();
            }
        });

        currentLang = Language.sSelectedLanguage;
        // Must run before any step that touches the views. setupUiPagger, the timeout logic and
        // the listener callbacks all use fields that are assigned here.
        setupUiControls();
        // The drawer (phone layout only) delivers its items to onNavigationItemSelected.
        NavigationView navigationView = findViewById(R.id.left_nav_view);
        if (navigationView != null) navigationView.setNavigationItemSelectedListener(this);
        setupUiPagger();
        // Registration comes after the views and pages exist, because the callbacks write to them
        // as soon as events arrive.
        registerListenerAndNotifications();
        // A single SpotsDialog is built here and reused by all firmware and bootloader upgrade
        // handlers.
        mFirmwareUpgradeDialog = new SpotsDialog.Builder().setContext(this).setTheme(R.style.Custom).setMessage(R.string.app_name).build();

        // Hides the gauge list and moves it up by SLIDER_HEIGHT, so the later slide-down from the
        // add button lands it in its resting place.
        HorizontalScrollView scrollView = findViewById(R.id.scrollView_GuageList);
        scrollView.setVisibility(View.GONE);
        scrollView.animate().translationYBy(-SLIDER_HEIGHT).setDuration(500);

        WeatherStationModel.sharedInstance().createWeatherStation();

        // When a logger is already connected, the initial button state follows the run flags. If
        // nothing is running, the button is shown released, and with no sensors reported yet a
        // 10-second timeout waits for a status reply. If a run is active on one of the two listed
        // tablet types, the button is shown pressed, scaled to 0.64 and lowered by 20 pixels.
        if (LoggerEventHandler.sharedInstance().isConnected()) {
            if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning() &&
                    !WeatherStationModel.sharedInstance().isRunning()) {
                imageButton_ExperimentRun.setSelected(false);
                WeatherStationModel.sharedInstance().setIsRunning(false);
                if (WeatherStationModel.sharedInstance().getConnectedSensors().size() == 0) {
                    scheduleTimeout();
                }
            } else if (LoggerEventHandler.getTabletType() == EnumDeviceType.eEinstein_T_3 ||
                    LoggerEventHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro) {
                imageButton_ExperimentRun.setSelected(true);
                imageButton_ExperimentRun.animate().scaleX(0.64f).setDuration(100);
                imageButton_ExperimentRun.animate().scaleY(0.64f).setDuration(100);
                imageButton_ExperimentRun.animate().translationYBy(20.0f).setDuration(100);

                timeoutNotifier.animate().scaleX(0.64f).setDuration(100);
                timeoutNotifier.animate().scaleY(0.64f).setDuration(100);
                timeoutNotifier.animate().translationYBy(20.0f).setDuration(100);
            }
        }

        textView_DateTime.setText(WeatherStationModel.sharedInstance().buildTimeString());
        editText_StartDate.setText(WeatherStationModel.sharedInstance().buildRunningExperimentName());

        // Remembered so onResume and later connection events can tell whether the same device is
        // still attached.
        mLastConnectionName = LoggerEventHandler.sharedInstance().activeConnectionName();
        WeatherStationModel.sharedInstance().setActive(true);
        // Refreshes the model first, then the pages, then starts the one-second clock updates.
        WeatherStationModel.sharedInstance().notifyDatasetChanged();
        notifyDatasetChanged();
        tick();
    }


    // Cancels any earlier timer first, so repeated calls never leave two timers running. The task
    // starts immediately and repeats every INTERVAL_MS on the timer's own thread, and onTick moves
    // its work to the UI thread.
    public void tick() {
        if (null != mTickTimer) {
            mTickTimer.cancel();
        }
        mTickTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        };
        mTickTimer.scheduleAtFixedRate(timerTask, 0, INTERVAL_MS);
    }

    // Updates the clock only while both run flags are true and at least one sensor is connected.
    // Otherwise the shown time stays frozen.
    void onTick() {
        runOnUiThread(() -> {
            boolean isRunning = WeatherStationModel.sharedInstance().isRunning();
            boolean weatherStationRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
            if (isRunning && weatherStationRunning && WeatherStationModel.sharedInstance().getConnectedSensors().size() != 0) {
                textView_DateTime.setText(WeatherStationModel.sharedInstance().buildTimeString());
            }
        });
    }

    // In download mode any arriving packet proves the logger answered, so the pending timeout is
    // cancelled. The model receives the samples unless the handler's tablet check is true and the
    // link is not BLE.
    @Override
    public void onDataPacketArrived(ArrayList<float[]> packets, int totalSamples) {
        if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download) {
            stopScheduleTimeout(); // received data from Logger - cancel
        }
        if (!LoggerEventHandler.sharedInstance().isEinsteinTablet() ||
                LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle) {
            WeatherStationModel.sharedInstance().onDataPacketArrived(packets);
        }
        // In download mode the dialog shows received points against the expected samples per
        // channel from the download header. For example, 250 of 1000 gives 25.00%. In other modes
        // the pages are refreshed.
        runOnUiThread(() -> {
            if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download) {
                if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
                    if (mDownloadProgressDialog.isShowing()) {
                        int requiredPacketCount = WeatherStationModel.sharedInstance().mExperimentDownloadHeader.mTheoreticalTotalNumOfSamplesPerChannel;
                        int receivedPacketCount =  WeatherStationModel.sharedInstance().getHistoryMaxPointsSize();
                        float packetProgress = ((float) receivedPacketCount) / ((float) requiredPacketCount) * 100.0f;
                        String sPacketProgress = String.format("%.2f", packetProgress);
                        mDownloadProgressDialog.setMessage
                                (getResources().getString(R.string.dialog_download_progress_Message) + " " + sPacketProgress + "%");
                    }
                }
            } else {
                if (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot) {
                    notifyDatasetChanged();
                } else {
                    notifyDatasetChanged();
                }
            }
        });
    }

    // A logger shutting down is reported as a generic communication failure. The report is skipped
    // when the activity is not active.
    @Override
    public void onShuttingDown() {
        runOnUiThread(() -> {
            showErrorMesageOnConmFailed(EnumCommFailedReason.COMM_FAILED_GENERIC, LoggerEventHandler.sharedInstance().getConnectionType());
        });
    }

    // Runs on the UI thread and needs a non-empty active connection name and a handshake object.
    // Otherwise the label falls back to "connect a device". In either case it then sets the
    // experiment name and refreshes the pages and the clock.
    @Override
    public void onHandShakeArrived(CDeviceHandShake statusHandShake) {
        runOnUiThread(() -> {
            if (LoggerEventHandler.sharedInstance().activeConnectionName() != null &&
                    !LoggerEventHandler.sharedInstance().activeConnectionName().isEmpty() &&
                    statusHandShake != null) {
                EnumBatteryLevel batWarn = LoggerEventHandler.sharedInstance().getEinsteinLabmateLoggerBatteryLevel();
                updateBattaryLevelImage(batWarn);
                textView_ConnectionName.setText(LoggerEventHandler.sharedInstance().activeConnectionName().isEmpty() ?
                        getString(R.string.connect_a_device) : LoggerEventHandler.sharedInstance().activeConnectionName());

                // In the normal path, a logger that is not running the weather station is sent a
                // stop command, and the model handles the handshake only while the activity is
                // active.
                if (!LabmatesHandler.gLoggerWasReseted) {
                    if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning()) {
                        LoggerEventHandler.sharedInstance().sendStopCmd();
                    }
                    if (active) {
                        WeatherStationModel.sharedInstance().handleHandshake();
                    }
                } else {
                    // Reached after a logger reset. If neither run flag is set, snapshot polling
                    // restarts. Otherwise both flags are set to running, the run button is shown
                    // pressed if it is not already, and the timeout is cancelled.
                    if ((mLastConnectionName != null &&
                            (mLastConnectionName.compareTo(LoggerEventHandler.sharedInstance().activeConnectionName()) == 0))
                            || LabmatesHandler.gLoggerWasReseted) {
                        boolean weatherStationRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                        boolean weatherStationRunningAtDs = WeatherStationModel.sharedInstance().isRunning();
                        if (!weatherStationRunningAtDs && !weatherStationRunning) {
                            scheduleSnapshot();
                        } else {
                            WeatherStationModel.sharedInstance().setIsRunning(true);
                            LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(true);
                            boolean selected = imageButton_ExperimentRun.isSelected();
                            if (!selected) {
                                imageButton_ExperimentRun.setSelected(true);
                                imageButton_ExperimentRun.animate().scaleX(0.64f).setDuration(100);
                                imageButton_ExperimentRun.animate().scaleY(0.64f).setDuration(100);
                                imageButton_ExperimentRun.animate().translationYBy(20.0f).setDuration(100);

                                timeoutNotifier.animate().scaleX(0.64f).setDuration(100);
                                timeoutNotifier.animate().scaleY(0.64f).setDuration(100);
                                timeoutNotifier.animate().translationYBy(20.0f).setDuration(100);
                            }
                            stopScheduleTimeout();
                        }
                    }
                    if (viewPager_Adapter != null) {
                        viewPager_Adapter.notifyDataSetChanged();
                    }
                }
            } else {
                textView_ConnectionName.setText(getResources().getString(R.string.connect_a_device));
            }

            // While the logger runs, the last saved name is reused, falling back to a freshly
            // built name when the stored one is empty. The shown text is the value returned by
            // updateExperimentName.
            if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning()) {
                editText_StartDate.setText(WeatherStationModel.sharedInstance().buildRunningExperimentName());
            } else {
                String lastName = MiLABXSharedPreferences.getLastWSExperimentName(this);
                if (lastName.isEmpty()) {
                    lastName = WeatherStationModel.sharedInstance().buildRunningExperimentName();
                }
                lastName = WeatherStationModel.sharedInstance().updateExperimentName(lastName);
                editText_StartDate.setText(lastName);
                WeatherStationModel.sharedInstance().setIsRunning(true);
            }

            notifyDatasetChanged();
            textView_DateTime.setText(WeatherStationModel.sharedInstance().buildTimeString());
        });
    }

    // True between onStart and onStop. It is static, so it is shared by all instances of this
    // activity. Several handlers return early when it is false, so events arriving while the
    // screen is hidden do not restart polling or show messages.
    static boolean active = false;

    // Acts only on USB connections. For a device other than the remembered one, an idle state has
    // its run time, start time and duration zeroed, while a leftover run is cleared from both
    // flags and the UI is reset to idle at full brightness. After a reset while active, the new
    // name is remembered.
    @Override
    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus statusDevice) {

        if (LoggerEventHandler.sharedInstance().getConnectionType() != EnumConnectionType.eConnectedWithUsb) {
            return;
        }
        runOnUiThread(() -> {
            if (mLastConnectionName == null ||
                    (mLastConnectionName.compareTo(LoggerEventHandler.sharedInstance().activeConnectionName()) != 0)) {
                boolean weatherStationRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                boolean weatherStationRunningAtDs = WeatherStationModel.sharedInstance().isRunning();
                if (!weatherStationRunningAtDs && !weatherStationRunning) {
                    WeatherStationModel.sharedInstance().setRunTime(0);
                    WeatherStationModel.sharedInstance().setStartTime(0);
                    WeatherStationModel.sharedInstance().setRunningDuration(0);
                } else {
                    WeatherStationModel.sharedInstance().setIsRunning(false);
                    LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(false);
                    stopScheduleTimeout();
                    updateUIState();
                    WeatherStationModel.sharedInstance().notifyDatasetChanged();
                    notifyDatasetChanged();
                    setBrightness(255);
                    boolean selected = imageButton_ExperimentRun.isSelected();
                    if (selected) {
                        imageButton_ExperimentRun.animate().scaleX(1.0f).setDuration(100);
                        imageButton_ExperimentRun.animate().scaleY(1.0f).setDuration(100);
                        imageButton_ExperimentRun.animate().translationYBy(-20.0f).setDuration(100);

                        timeoutNotifier.animate().scaleX(1.0f).setDuration(100);
                        timeoutNotifier.animate().scaleY(1.0f).setDuration(100);
                        timeoutNotifier.animate().translationYBy(-20.0f).setDuration(100);

                        imageButton_ExperimentRun.setSelected(false);
                    }
                    stopScheduleTimeout();
                }
            }
            if (LabmatesHandler.gLoggerWasReseted && active) {
                mLastConnectionName = LoggerEventHandler.sharedInstance().activeConnectionName();
            }
            if (viewPager_Adapter != null) {
                viewPager_Adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {

    }

    @Override
    public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection connection) {

    }

    @Override
    public void ConnectionEvents_plugChargerForFwUpdate() {

    }

    // Reuses the shared upgrade dialog. A firmware step that follows a bootloader step is labelled
    // "(2/2)", otherwise "(1/1)". The dialog is dismissed if showing, then set to non-cancelable
    // and shown again with the new text.
    @Override
    public void ConnectionEvents_firmwareUpgradeStarted(int forcingCharger) {
        runOnUiThread(() -> {
            DialogUtils.hideModalProgressDialog();
            String title = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
            String mesage = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg);
            String msgSuffix = "";
            if (mIsBootWasUpdated) {
                msgSuffix = "\n(2/2)";
                mIsBootWasUpdated = false;
            } else {
                msgSuffix = "\n(1/1)";
            }
            mesage = mesage + msgSuffix;
            if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing()) {
                mFirmwareUpgradeDialog.dismiss();
            }
            mFirmwareUpgradeDialog.setTitle(title);
            mFirmwareUpgradeDialog.setMessage(mesage);
            mFirmwareUpgradeDialog.setCancelable(false);
            mFirmwareUpgradeDialog.show();
        });
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeProgress(int progress) {

    }

    // Closes the upgrade dialog whether or not the upgrade succeeded.
    @Override
    public void ConnectionEvents_firmwareUpgradeEnded(boolean success) {
        runOnUiThread(() -> {
            if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing()) {
                mFirmwareUpgradeDialog.dismiss();
            }
        });
    }

    // An upgrade error closes the same dialog as a normal end.
    @Override
    public void ConnectionEvents_firmwareUpgradeError(boolean b) {
        runOnUiThread(() -> {
            if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing()) {
                mFirmwareUpgradeDialog.dismiss();
            }
        });
    }

    // Hides any modal progress dialog and updates the shared dialog's text to "(1/2)". It also
    // records that a bootloader step took place, so the firmware step that follows shows "(2/2)".
    @Override
    public void ConnectionEvents_bootloaderUpgradeStarted(int forcingUSBCharger) {

        runOnUiThread(() -> {
            DialogUtils.hideModalProgressDialog();
            mIsBootWasUpdated = true;
            String title = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
            String mesage = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg);
            mesage = mesage + "\n(1/2)";
            mFirmwareUpgradeDialog.setTitle(title);
            mFirmwareUpgradeDialog.setMessage(mesage);

        });
    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeProgress(int progress) {

    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeEnded(boolean success) {
        runOnUiThread(() -> {
            if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing()) {
                mFirmwareUpgradeDialog.dismiss();
            }
        });
    }

    // Wraps the application context with the selected language before the activity is created, so
    // resources resolve in that language.
    @Override
    protected void attachBaseContext(Context newBase) {

        Context context = Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true);
        super.attachBaseContext(context);
    }

    // Ignored during a handshake, while the activity is inactive, or after a logger reset. On the
    // UI thread it returns when the model is not running. Otherwise it clears both run flags, ends
    // the model's run and restores full brightness, then offers to save the history.
    @Override
    public void onStopAck() {

        if (LabmatesHandler.getInstance().getIsRunningInHandshake()) {
            return;
        }

        Log.d("_____RUN_STOP", "onStopAck -- ARRIVED !!!");

        if (!active) {
            return;
        }

        if (LabmatesHandler.gLoggerWasReseted) {
            return;
        }
        runOnUiThread(() -> {
            boolean isRunning = WeatherStationModel.sharedInstance().isRunning();
            if (!isRunning) {
                return;
            }
            WeatherStationModel.sharedInstance().setIsRunning(false);
            LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(false);
            stopScheduleTimeout();
            updateUIState();
            WeatherStationModel.sharedInstance().onRunEnd();
            notifyDatasetChanged();
            setBrightness(255);

            // With fewer than two history points there is nothing worth saving, so the activity
            // goes straight back to snapshot polling.
            if (WeatherStationModel.sharedInstance().getHistoryMaxPointsSize() < 2) {
                scheduleSnapshot();
                return;
            }
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_input_custom_view);
            dialog.setTitle(R.string.app_name);

            ImageView imageView = (ImageView) dialog.findViewById(R.id.input_icon);
            imageView.setVisibility(View.GONE);
            TextView textView = (TextView) dialog.findViewById(R.id.input_label);
            textView.setText(getString(R.string.save_as));
            final EditText editText = (EditText) dialog.findViewById(R.id.input_inputText);
            editText.setText(WeatherStationModel.sharedInstance().getLastExperimentName());
            Button negativBtn = (Button) dialog.findViewById(R.id.input_cancel_b);
            Button positiveBtn = (Button) dialog.findViewById(R.id.input_create_b);
            positiveBtn.setText(R.string.common_save);

            // A non-empty name is passed through updateExperimentName and the history is saved.
            // canFinish stays false until the save observer fires. An empty name only shows a
            // toast and leaves the dialog open. Both outcomes restart snapshot polling.
            positiveBtn.setOnClickListener(view -> {
                String newExperimentTitle = editText.getText().toString();
                if (editText.getText().length() > 0) {
                    newExperimentTitle = WeatherStationModel.sharedInstance().updateExperimentName(newExperimentTitle);
                    WeatherStationModel.sharedInstance().saveWSHistoryAsMib(true);
                    imageButton_ExperimentRun.setSelected(false);
                    timeoutNotifier.setVisibility(View.VISIBLE);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    canFinish = false;
                } else {
                    Toast.makeText(MiLABXWeatherStationMainActivity.this, R.string.common_wrong_input_value, Toast.LENGTH_LONG).show();
                }
                scheduleSnapshot();
            });

            negativBtn.setOnClickListener(view -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
                scheduleSnapshot();
            });
            dialog.show();
        });
    }

    public void weatherStationGuageDidClosed() {
    }

    // Ignored while inactive or after a reset. When the model is running, only the pending timeout
    // is cancelled.
    @Override
    public void onRunEnded() {
        if (!active) {
            return;
        }

        if (LabmatesHandler.gLoggerWasReseted) {
            return;
        }
        runOnUiThread(() -> {
            boolean runningAtdl = WeatherStationModel.sharedInstance().isRunning();
            if (!runningAtdl) {
                return;
            }
            stopScheduleTimeout();
            EnumRunMode experimentMode = LoggerEventHandler.sharedInstance().getExperimentMode();
        });
    }

    // The run command has been answered, so the timeout is cancelled and the screen is kept on.
    // Except after a reset, the model starts a new run with a new name and both flags are set. The
    // reset flag is cleared in either case, and the screen dims to 200 of 255.
    @Override
    public void onRunStarted() {
        stopScheduleTimeout();
        runOnUiThread(() -> {
            updateUIState();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            boolean weatherStationResetByUser = LabmatesHandler.gLoggerWasReseted;
            if (!weatherStationResetByUser) {
                WeatherStationModel.sharedInstance().onRunStart();
                editText_StartDate.setText(WeatherStationModel.sharedInstance().buildRunningExperimentName());
                WeatherStationModel.sharedInstance().setIsRunning(true);
                LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(true);
            }
            LabmatesHandler.gLoggerWasReseted = false;
            notifyDatasetChanged();
            setBrightness(200);
        });
    }

    // Converts a 0–255 level to the 0–1 window brightness. For example, 255 gives 1.0 and 200
    // gives about 0.78. This changes only this window's brightness.
    void setBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness / 255.0f;
        getWindow().setAttributes(params);
    }

    // Stopping before starting leaves exactly one pending timeout, restarting the 10-second window
    // for the download. The header also supplies the expected sample count used by the progress
    // text in onDataPacketArrived.
    @Override
    public void onDownloadHeaderArrived(ExperimentDownloadHeader experimentDownloadHeader) {

        runOnUiThread(() -> {
            stopScheduleTimeout();
            scheduleTimeout();

            boolean weatherStationRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
            if (weatherStationRunning) {
                stopScheduleSnapshot();
            }

            WeatherStationModel.sharedInstance().handleDownloadHeaderArrived(experimentDownloadHeader);
            editText_StartDate.setText(WeatherStationModel.sharedInstance().buildRunningExperimentName());
            // The progress dialog is created only in download mode and only if none exists. A
            // header in any other mode dismisses a leftover dialog.
            if (mDownloadProgressDialog == null && LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download) {
                mDownloadProgressDialog = new ProgressDialog(this);
                mDownloadProgressDialog.setIndeterminate(true);
                mDownloadProgressDialog.setCancelable(false);
                mDownloadProgressDialog.setMessage(getResources().getString(R.string.dialog_download_progress_Message));
                mDownloadProgressDialog.setOnDismissListener(dialog -> {
                    mDownloadProgressDialog = null;
                });
                mDownloadProgressDialog.show();
            } else {
                if (mDownloadProgressDialog != null) {
                    mDownloadProgressDialog.dismiss();
                    mDownloadProgressDialog = null;
                }
            }
            notifyDatasetChanged();
        });
    }
    // A finished download means the logger is still running, so the run button is shown pressed,
    // scaled to 0.64 and lowered by 20 pixels, if it is not already. The progress dialog is then
    // closed.
    @Override
    public void onDownloadEnded() {
        runOnUiThread(() -> {
            stopScheduleTimeout();
            WeatherStationModel.sharedInstance().handleDownloadEnd();
            boolean selected = imageButton_ExperimentRun.isSelected();
            if (!selected) {

                imageButton_ExperimentRun.animate().scaleX(0.64f).setDuration(100);
                imageButton_ExperimentRun.animate().scaleY(0.64f).setDuration(100);
                imageButton_ExperimentRun.animate().translationYBy(20.0f).setDuration(100);

                imageButton_ExperimentRun.setSelected(true);
                timeoutNotifier.animate().scaleX(0.64f).setDuration(100);
                timeoutNotifier.animate().scaleY(0.64f).setDuration(100);
                timeoutNotifier.animate().translationYBy(20.0f).setDuration(100);
            }
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }
            notifyDatasetChanged();
            textView_DateTime.setText(WeatherStationModel.sharedInstance().buildTimeString());
        });
    }

    // A status reply proves the link works, so the timeout is cancelled. If idle and active,
    // snapshot polling restarts. A modal progress dialog is hidden 500 ms later.
    @Override
    public void onStatusArrived(CDeviceStatus statusDevice) {
        runOnUiThread(() -> {
            if (statusDevice != null ) {
                WeatherStationModel.sharedInstance().notifyDatasetChanged();
                notifyDatasetChanged();
                stopScheduleTimeout();
                boolean weatherStationRunning = WeatherStationModel.sharedInstance().isRunning();
                boolean weatherStationRunningAtDs = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                if (!weatherStationRunning && !weatherStationRunningAtDs && active) {
                    scheduleSnapshot();
                }
                new Handler().postDelayed(() -> {
                    DialogUtils.hideModalProgressDialog();
                }, 500);
            }
        });
    }

    // Does nothing before the adapter exists. The clock is refreshed only for a running,
    // non-snapshot session, and the adapter then refreshes each page.
    private void notifyDatasetChanged() {
        if (null == viewPager_Adapter) { return; }
        updateUIState();
        EnumRunMode experimentMode = LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode();
        if (experimentMode != EnumRunMode.en_snapshot && WeatherStationModel.sharedInstance().isRunning()) {
            textView_DateTime.setText(WeatherStationModel.sharedInstance().buildTimeString());
        }
        viewPager_Adapter.notifyDataSetChanged();
    }

    // A failed connection forgets the device, clears both run flags, shows the failure dialog and
    // releases the run button. After a reset while active, a successful connection remembers the
    // new name.
    @Override
    public void onBluetoothDeviceConnectionFinished(String s, boolean bSuccessfulConnection) {

        runOnUiThread(() -> {
            if (!bSuccessfulConnection) {
                mLastConnectionName = null;
                WeatherStationModel.sharedInstance().setIsRunning(false);
                LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(false);
                createLoggerConnectionFailureDialog(R.string.app_name, R.string.cannot_connect_to_device);

                boolean selected = imageButton_ExperimentRun.isSelected();
                if (selected) {
                    imageButton_ExperimentRun.animate().scaleX(1.0f).setDuration(100);
                    imageButton_ExperimentRun.animate().scaleY(1.0f).setDuration(100);
                    imageButton_ExperimentRun.animate().translationYBy(-20.0f).setDuration(100);

                    timeoutNotifier.animate().scaleX(1.0f).setDuration(100);
                    timeoutNotifier.animate().scaleY(1.0f).setDuration(100);
                    timeoutNotifier.animate().translationYBy(-20.0f).setDuration(100);

                    imageButton_ExperimentRun.setSelected(false);
                }

            } else {
                if (LabmatesHandler.gLoggerWasReseted && active) {
                    mLastConnectionName = LoggerEventHandler.sharedInstance().activeConnectionName();
                }
            }
        });
    }

    // After a reset while active, the new connection name is remembered before the UI work is
    // posted.
    @Override
    public void onBleDeviceConnected(String deviceName) {
        if (LabmatesHandler.gLoggerWasReseted && active) {
            mLastConnectionName = LoggerEventHandler.sharedInstance().activeConnectionName();
        }
        runOnUiThread(() -> {
            DialogUtils.hideModalProgressDialog();
            if (viewPager_Adapter != null) {
                viewPager_Adapter.notifyDataSetChanged();
            }
        });
    }
    // Firmware above 5.00 on BLE, disconnecting from the remembered device, stops snapshot
    // polling. In every case both run flags are cleared, the UI returns to idle, and the
    // remembered name is cleared after the UI work has been posted.
    @Override
    public void onBleDeviceDisconnected(String deviceName) {
        double version = AppUtils.ParseDoubleLocale(LoggerEventHandler.sharedInstance().getFirmWareVersion());
        if (version > 5.00 && LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle ) {
            if (mLastConnectionName != null &&
                (mLastConnectionName.compareTo(LoggerEventHandler.sharedInstance().activeConnectionName()) == 0)) {
                    stopScheduleSnapshot();
            }
        }
        WeatherStationModel.sharedInstance().setIsRunning(false);
        LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(false);
        runOnUiThread(() -> {
            textView_ConnectionName.setText(R.string.connect_a_device);
            boolean selected = imageButton_ExperimentRun.isSelected();
            if (selected) {
                imageButton_ExperimentRun.animate().scaleX(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().scaleY(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().translationYBy(-20.0f).setDuration(100);

                timeoutNotifier.animate().scaleX(1.0f).setDuration(100);
                timeoutNotifier.animate().scaleY(1.0f).setDuration(100);
                timeoutNotifier.animate().translationYBy(-20.0f).setDuration(100);

                imageButton_ExperimentRun.setSelected(false);

            }
            WeatherStationModel.sharedInstance().notifyDatasetChanged();
            notifyDatasetChanged();
        });
        mLastConnectionName = null;
    }

    // Ignored while inactive. If the active experiment is running, the stop-ack path ends it
    // first, then the device is forgotten and a generic failure is reported.
    @Override
    public void onBleDeviceFailedToConnect(int reason) {

        if (!active) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                    onStopAck();
                }
                mLastConnectionName = null;
                showErrorMesageOnConmFailed(EnumCommFailedReason.COMM_FAILED_GENERIC, LoggerEventHandler.sharedInstance().getConnectionType());
            }
        });
    }

    // A disconnect clears both run flags and the remembered name. It then releases the run button,
    // stops snapshot polling and refreshes the views.
    @Override
    public void ConnectionEvents_onLoggerDisconnected(int statusLoggerDisconnectionCause) {
        WeatherStationModel.sharedInstance().setIsRunning(false);
        LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(false);
        mLastConnectionName = null;
        runOnUiThread(() -> {
            boolean selected = imageButton_ExperimentRun.isSelected();
            if (selected) {
                imageButton_ExperimentRun.animate().scaleX(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().scaleY(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().translationYBy(-20.0f).setDuration(100);

                timeoutNotifier.animate().scaleX(1.0f).setDuration(100);
                timeoutNotifier.animate().scaleY(1.0f).setDuration(100);
                timeoutNotifier.animate().translationYBy(-20.0f).setDuration(100);

                imageButton_ExperimentRun.setSelected(false);
            }
            stopScheduleSnapshot();
            WeatherStationModel.sharedInstance().notifyDatasetChanged();
            notifyDatasetChanged();
        });
    }

    // A forced exit closes the activity immediately. Other reasons only dismiss the dialog held in
    // the dialog field, if there is one.
    @Override
    public void onComFailed(EnumCommFailedReason reason) {
        if (isFinishing()) {
            return;
        }
        if (reason == EnumCommFailedReason.COMM_FORCE_EXIT) {
            finish();
            return;
        }
        runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        });
    }

    @Override
    public void onGoodByeSent() {

        runOnUiThread(() -> {
            TextView mConnectionNameTextView = findViewById(R.id.textView_ConnectionName);
            if (mConnectionNameTextView != null) {
                LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(false);
                WeatherStationModel.sharedInstance().setIsRunning(false);
                mConnectionNameTextView.setText(getResources().getString(R.string.connect_a_device));
            }
            WeatherStationModel.sharedInstance().notifyDatasetChanged();
            notifyDatasetChanged();
        });
    }

    Dialog dialog;

    // Shown only while active. Reports from an old running experiment are ignored. A download
    // failure gets its own text. The remaining branches pick the text by connection type: USB has
    // its own message, while BLE and every other type share the Bluetooth one. The text is shown
    // as a long toast.
    void showErrorMesageOnConmFailed(EnumCommFailedReason reason, EnumConnectionType connectionType) {

        if (!active) {
            return;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        String commTitle = getString(R.string.common_communication_timeout);
        String sReason = null;
        if (reason == EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT) { // ignore this message
            return;
        } else if (reason.ordinal() == EnumCommFailedReason.COMM_DOWNLOAD_FAILED.ordinal()) {
            sReason = getString(R.string.download_failed);
        } else if (reason.ordinal() == EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT.ordinal()
        && reason.ordinal() == EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE.ordinal()
        && reason.ordinal() == EnumCommFailedReason.COMM_FAILED_CONNECTION_BUSY.ordinal()) {
            sReason = "";
            sReason += getString(R.string.common_communication_timeout);
        } else if (connectionType == EnumConnectionType.eConnectedWithUsb) {
            sReason = "";
            sReason += getString(R.string.common_com_failed_when_usb_avilable);
        } else if (connectionType == EnumConnectionType.eConnectedWithBle) {
            sReason = "";
            sReason += getString(R.string.common_com_failed_when_bt_avilable);
        } else {
            sReason = "";
            sReason += getString(R.string.common_com_failed_when_bt_avilable);
        }

        String message = sReason;

        Toast.makeText(MiLABXWeatherStationMainActivity.this, message,Toast.LENGTH_LONG).show();
    }

    // Returns when there is no active experiment. The run button is enabled when the experiment is
    // running or when at least one sensor is selected. It is never disabled here.
    private void updateUIState() {
        MiLABXExperiment activeExperiment = MiLABXDataHandler.AppData.getActiveExperiment();
        if (activeExperiment == null) {
            return;
        }
        if (!activeExperiment.getIsRunning()) {
            if (LoggerEventHandler.sharedInstance().getSelectedSensorsList().size() != 0) {
                imageButton_ExperimentRun.setEnabled(true);
            }
        } else {
            imageButton_ExperimentRun.setEnabled(true);
        }
        textView_ConnectionName.setText
                (LoggerEventHandler.sharedInstance().activeConnectionName().isEmpty() ?
                        getString(R.string.connect_a_device) : LoggerEventHandler.sharedInstance().activeConnectionName());
    }

    /**
     * Binds the toolbar, the sensor picker and the run controls.
     */

    private void setupUiControls() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        textView_DateTime = findViewById(R.id.textView_DateTime);
        editText_StartDate = findViewById(R.id.textView_StartDate);
        // The name field starts disabled. The run button enables it on each press and disables it
        // again once a run is being started. Names are limited to 240 characters.
        editText_StartDate.setEnabled(false);
        editText_StartDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(240)});
        editText_StartDate.setOnEditorActionListener((view, event, txtEvent) -> {
            // Only the low byte holds the action code. On Done or Next, an empty field is refilled
            // with a built name, while a non-empty one is saved through updateExperimentName.
            int action =  (event & 0xff);
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT) {
                String inputText = editText_StartDate.getText().toString();
                if (inputText.isEmpty()) {
                    String experimentName = WeatherStationModel.sharedInstance().buildRunningExperimentName();
                    editText_StartDate.setText(experimentName);
                    editText_StartDate.clearFocus();
                } else {
                    editText_StartDate.setText(inputText);
                    WeatherStationModel.sharedInstance().updateExperimentName(inputText);
                }
            }
            // Focus is cleared for every action, and returning true consumes the event.
            editText_StartDate.clearFocus();
            return true;
        });

        button_AddView = (Button) findViewById(R.id.button_AddView);
        // Fades the gauge list in from alpha 0 and slides it down by SLIDER_HEIGHT over 500 ms
        // while the overlay fades in. After the same 500 ms, focus moves to the list.
        button_AddView.setOnClickListener(view -> {
            HorizontalScrollView scrollView = findViewById(R.id.scrollView_GuageList);
            final LinearLayout fakeModal = (LinearLayout) findViewById(R.id.layout_FakeModal);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            scrollView.setAlpha(0);
            scrollView.setVisibility(View.VISIBLE);
            scrollView.animate().alphaBy(1.0f).setDuration(500);
            scrollView.animate().translationYBy(SLIDER_HEIGHT).setDuration(500);
            fakeModal.setAlpha(0);
            fakeModal.setVisibility(View.VISIBLE);
            fakeModal.animate().alphaBy(1.0f).setDuration(500);

            new Handler().postDelayed(() -> {
                button_AddView.clearFocus();
                scrollView.requestFocus();
            }, 500);
        });

        final LinearLayout fakeModal = (LinearLayout) findViewById(R.id.layout_FakeModal);
        // A tap on the overlay slides the list back up by SLIDER_HEIGHT, restoring the offset set
        // in onCreate. After 500 ms, the animation length, both views are hidden.
        fakeModal.setOnClickListener(view -> {
            HorizontalScrollView scrollView = findViewById(R.id.scrollView_GuageList);
            scrollView.setLayoutAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            scrollView.animate().alphaBy(0.0f).setDuration(500);
            scrollView.animate().translationYBy(-SLIDER_HEIGHT).setDuration(500);
            fakeModal.setAlpha(1);
            fakeModal.animate().alphaBy(0.0f).setDuration(500);
            new Handler().postDelayed(() -> {
                scrollView.setVisibility(View.GONE);
                fakeModal.setVisibility(View.GONE);
            }, 500);
        });

        textView_ExperimentSetup = (TextView) findViewById(R.id.textView_ExperimentSettingsInfo);
        textView_ExperimentSetup.setText(R.string.select_sample_rate);
        // Opens a rate dialog. The stored rate's index is clamped to the last entry: for example,
        // index 7 in a list of 5 becomes 4. The duration text follows the spinner.
        textView_ExperimentSetup.setOnClickListener(view -> {

            View view1 = this.getLayoutInflater().inflate(R.layout.weather_station_setup_layout, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MiLABXWeatherStationMainActivity.this);
            dialogBuilder.setView(view1);
            dialogBuilder.setCancelable(false);

            final Dialog dialog = dialogBuilder.show();
            NiceSpinner niceSpinner = (NiceSpinner) view1.findViewById(R.id.sample_rate_spinner);
            TextView textView = (TextView) view1.findViewById(R.id.layout_SampleRate_Info);
            List<String> data = AppUtils.eliminateRates4WeatherStation();
            int index = 0;
            int storedRateIndex = AppUtils.getIndexBySampleRate(data);
            index = Math.min(data.size() - 1, storedRateIndex);
            textView.setText(estimateDuration(index));
            niceSpinner.attachDataSource(data);
            niceSpinner.setSelectedIndex(index);
            niceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    textView.setText(estimateDuration(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            TextView okBtn = (TextView) view1.findViewById(R.id.weather_station_ok);
            // A rate is applied only while the model is not running. It is converted from its
            // string with EnumExperimentRate.fromValue, the pages are refreshed and the dialog
            // closes. While running, a toast is shown and the dialog stays open.
            okBtn.setOnClickListener(v -> {
                boolean isRunning = WeatherStationModel.sharedInstance().isRunning();
                if (!isRunning) {
                    int index1 = niceSpinner.getSelectedIndex();
                    String selectedRate = data.get(index1);
                    WeatherStationModel.sharedInstance().setRate(EnumExperimentRate.fromValue(selectedRate));
                    notifyDatasetChanged();
                    if (null != dialog ) {
                        dialog.dismiss();
                    }

                } else {
                    Toast.makeText(this.getApplicationContext(), R.string.error_load_attachment_when_experiment_running, Toast.LENGTH_LONG).show();
                }
            });
            TextView cancelBtn = (TextView) view1.findViewById(R.id.weather_station_cancel);
            cancelBtn.setOnClickListener(v -> {
                if (null != dialog ) {
                    dialog.dismiss();
                }
            });
            if (WeatherStationModel.sharedInstance().isRunning()) {
                okBtn.setEnabled(false);
            } else {
                okBtn.setEnabled(true);
            }
        });

        textView_ConnectionName = (TextView) findViewById(R.id.textView_ConnectionName);
        textView_ConnectionName.setText(R.string.connect_a_device);
        // Over BLE on API 23 and later, missing coarse location permission shows an explanation,
        // and the permission is requested when it is dismissed. The connection screen opens right
        // away either way, with request code 22. During a run on the tablet, a toast is shown
        // instead.
        textView_ConnectionName.setOnClickListener(view -> {
            if (LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("This app needs location access");
                        builder.setMessage("Please grant location access so this app can detect peripherals.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(dialog -> {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        });
                        builder.show();
                    }
                }

                Intent intent = new Intent(this, MiLABXConnectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("Mode", 1);
                startActivityForResult(intent, 22);
            } else if (WeatherStationModel.sharedInstance().isRunning() && LoggerEventHandler.sharedInstance().isEinsteinTablet()) {

                Toast.makeText(this.getApplicationContext(), R.string.error_load_attachment_when_experiment_running_2, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, MiLABXConnectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("Mode", 1);
                startActivityForResult(intent, 22);
            }
        });
        timeoutNotifier = findViewById(R.id.timeoutNotifier);
        timeoutNotifier.setVisibility(View.INVISIBLE);

        imageButton_ExperimentRun = findViewById(R.id.imageButton_ExperimentRun);
        // Clears the reset flag first. If a run is active in either place and the button is
        // pressed, the button is released, a stop is sent and a timeout waits for the stop
        // acknowledgment.
        imageButton_ExperimentRun.setOnClickListener(view -> {
            LabmatesHandler.gLoggerWasReseted = false;
            editText_StartDate.setEnabled(true);

            boolean isRunning = WeatherStationModel.sharedInstance().isRunning();
            boolean isRunningAtMcu = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
            if ((isRunning || isRunningAtMcu) && imageButton_ExperimentRun.isSelected()) {
                imageButton_ExperimentRun.animate().scaleX(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().scaleY(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().translationYBy(-20.0f).setDuration(100);

                timeoutNotifier.animate().scaleX(1.0f).setDuration(100);
                timeoutNotifier.animate().scaleY(1.0f).setDuration(100);
                timeoutNotifier.animate().translationYBy(-20.0f).setDuration(100);

                imageButton_ExperimentRun.setSelected(false);
                Log.d("_____RUN_STOP", "sendStopCmd -- !!!");
                LoggerEventHandler.sharedInstance().sendStopCmd();
                scheduleTimeout();
            } else {
                // Otherwise, if the model allows a run, the button is pressed and snapshot polling
                // stops, so no snapshot commands go out alongside the run command. The history is
                // cleared, the run command is sent and the timeout starts. Without sensors, a
                // toast explains why nothing happened.
                if (WeatherStationModel.sharedInstance().canRunWeatherStation()) {
                    boolean selected = imageButton_ExperimentRun.isSelected();
                    if (!selected) {
                        imageButton_ExperimentRun.animate().scaleX(0.64f).setDuration(100);
                        imageButton_ExperimentRun.animate().scaleY(0.64f).setDuration(100);
                        imageButton_ExperimentRun.animate().translationYBy(20.0f).setDuration(100);

                        imageButton_ExperimentRun.setSelected(true);
                        timeoutNotifier.animate().scaleX(0.64f).setDuration(100);
                        timeoutNotifier.animate().scaleY(0.64f).setDuration(100);
                        timeoutNotifier.animate().translationYBy(20.0f).setDuration(100);
                    }
                    stopScheduleSnapshot();
                    editText_StartDate.setEnabled(false);
                    WeatherStationModel.sharedInstance().clearHistory();
                    LoggerEventHandler.sharedInstance().sendRunCmd4WeatherStation();
                    scheduleTimeout();
                } else {
                    editText_StartDate.setEnabled(true);
                    Toast.makeText(this, R.string.dialog_runDisabledInfo_body_incaseNoSensorsConnected, Toast.LENGTH_LONG).show();

                }
            }
        });

        layout_Pressure = (RelativeLayout) findViewById(R.id.layout_Pressure);
        layout_Pressure.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kBarometricPressure));

        layout_Temperature = (RelativeLayout) findViewById(R.id.layout_Temperature);
        layout_Temperature.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kTemperature));

        layout_HeatIndex = (RelativeLayout) findViewById(R.id.layout_HeatIndex);
        layout_HeatIndex.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kHeatIndex));

        layout_DewPoint = (RelativeLayout) findViewById(R.id.layout_DewPoint);
        layout_DewPoint.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kDewPoint));

        layout_Humidity = (RelativeLayout) findViewById(R.id.layout_Humidity);
        layout_Humidity.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kRelativeHumidity));

        layout_Light = (RelativeLayout) findViewById(R.id.layout_Light);
        layout_Light.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kLight));

        layout_UVI = (RelativeLayout) findViewById(R.id.layout_UVI);
        layout_UVI.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kUVI));

        layout_RainCollector = (RelativeLayout) findViewById(R.id.layout_RainCollector);
        layout_RainCollector.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kRainCollector));

        layout_WindDirection = (RelativeLayout) findViewById(R.id.layout_WindDirection);
        layout_WindDirection.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kWindDirection));

        layout_WindSpeed = (RelativeLayout) findViewById(R.id.layout_WindSpeed);
        layout_WindSpeed.setOnClickListener(view -> addSensorView(WeatherStationSensorType.kWindSpeed));

        imageButton_ConnectionsBatteryStatus = findViewById(R.id.imageButton_ConnectionsBatteryStatus);
    }

    // divideBy is samples per day, and the estimate divides 400000 samples by it to get days, then
    // weeks with integer division. Index 0: 8640 per day gives 46 days, or 6 weeks. Index 1: 1440
    // gives 277 days, or 39 weeks. Index 4: 24 gives 16666 days, or 2380 weeks.
    private String estimateDuration(int indx) {
        String msg = "";
        int divideBy = (60 * 24);
        int minutesRate = 1;
        switch (indx) {
            case 0:
                msg = getString(R.string.sample_per_ten_seconds);
                divideBy = (60 * 60 * 24) / 10; // one sample every ten seconds
                break;
            case 1:
                msg = getString(R.string.sample_per_minute);
                minutesRate = 1;
                divideBy = (60 * 24) / minutesRate;
                break;
            case 2:
                msg = getString(R.string.sample_per_ten_minutes);
                minutesRate = 10;
                divideBy = (60 * 24) / minutesRate;
                break;
            case 3:
                msg = getString(R.string.sample_per_half_hour);
                minutesRate = 30;
                divideBy = (60 * 24) / minutesRate;
                break;
            case 4:
                msg = getString(R.string.sample_per_hour);
                minutesRate = 60;
                divideBy = (60 * 24) / minutesRate;
                break;
        }
        // Any index outside 0–4 keeps the default of 1440 samples per day and an empty rate text.
        int maxSamples = 400000;
        int days = (maxSamples / divideBy);
        int periodInWeeks = days / 7;
        return String.format(getString(R.string.sample_rate_info_text), msg, periodInWeeks);
    }

    // The adapter must already exist. setupUiPagger creates it in onCreate, before any tile can be
    // tapped.
    public void addSensorView(WeatherStationSensorType sensorType) {

        WeatherStationModel.sharedInstance().onShowSensor(sensorType);
        viewPager_Adapter.notifyDataSetChanged();
    }

    // addTabs fills PAGES before the adapter is created. The offscreen limit of 15 exceeds the
    // three pages, so all fragments stay alive for the direct calls in the adapter's
    // notifyDataSetChanged. Swiping is off, so only the tab strip changes pages.
    private void setupUiPagger() {

        addTabs();
        viewPager_Content = (CustomViewPager) findViewById(R.id.viewPager_Content);
        viewPager_Adapter = new WeatherStationPagerAdapter(this.getSupportFragmentManager());
        viewPager_Content.setAdapter(viewPager_Adapter);
        viewPager_Content.setOffscreenPageLimit(15); // keep weather station views alive
        viewPager_Content.setPagingEnabled(false);
        viewPager_Content.setCurrentItem(PAGES.size()-1);
        pagerSlidingTabStrip_Content = (PagerSlidingTabStrip)
                findViewById(R.id.tabsView_Content);
        pagerSlidingTabStrip_Content.setViewPager(viewPager_Content);
        pagerSlidingTabStrip_Content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPager_Content.setCurrentItem(position);
                // Selecting a tab also refreshes all pages, so the page shown is up to date.
                viewPager_Adapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        viewPager_Content.setCurrentItem(0);
    }

    // Both save notifications go to the same observer, so it runs on success and on failure alike.
    private void registerListenerAndNotifications() {

        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().registerConnectionListener(this, connectionEvents);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(
                MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                mObserver_FinishMIBSaveExperimentAsyncTask);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(
                MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(),
                mObserver_FinishMIBSaveExperimentAsyncTask);
    }

    // Mirrors the registration with the same arrays and the same observer, so nothing registered
    // in onCreate stays attached.
    private void unregisterListenerAndNotifications() {
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().unregisterConnectionListener(this, connectionEvents);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(
                MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(),
                mObserver_FinishMIBSaveExperimentAsyncTask);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(
                MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(),
                mObserver_FinishMIBSaveExperimentAsyncTask);
    }

    // Skipped when disconnected, and in download mode unless the link is USB. It starts only when
    // not in snapshot mode and neither run flag is set. Any live executor is shut down first, so
    // at most one poller runs. With no sensors known, a status timer is started as well.
    void scheduleSnapshot() {

        if (!LoggerEventHandler.sharedInstance().isConnected()) {
            return;
        }
        // ignore the en_download status in case of a USB connection
        if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download &&
                LoggerEventHandler.sharedInstance().getConnectionType() != EnumConnectionType.eConnectedWithUsb) {
            return;
        }

        boolean snapshotDoing = (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot) ? true : false;
        boolean weatherStationRunningAtLoggger = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
        boolean weatherStationRunningAtDs = WeatherStationModel.sharedInstance().isRunning();
        int sensorsSize = WeatherStationModel.sharedInstance().getConnectedSensors().size();
        if (!snapshotDoing && !weatherStationRunningAtLoggger && !weatherStationRunningAtDs ) {
            if (exec != null && !(exec.isTerminated() || exec.isShutdown())) {
                exec.shutdownNow();
            }
            if (sensorsSize == 0) {
                LabmatesHandler.getInstance().startStatusSendingTimer ((short)1);
            }
            exec = new ScheduledThreadPoolExecutor(1);
            // One thread runs the snapshot task immediately, then every 2020 ms, until
            // stopScheduleSnapshot or a later scheduleSnapshot shuts it down.
            exec.scheduleAtFixedRate(sendSnapshot, 0, 2020, TimeUnit.MILLISECONDS);
        }
    }

    // The executor is shut down but kept in the field. The next scheduleSnapshot replaces it.
    void stopScheduleSnapshot() {
        if (exec != null && !exec.isShutdown() && !exec.isTerminated()) {
            exec.shutdownNow();
        }
    }

    // Shows the spinner and posts the check 10 seconds ahead. Each call posts another copy, while
    // stopScheduleTimeout removes every pending copy at once.
    void scheduleTimeout() {
        notifyTimeout = true;
        handlerTimeout.postDelayed(timeOutRunnable, 10000);
        timeoutNotifier.setVisibility(View.VISIBLE);
    }

    void stopScheduleTimeout() {
        notifyTimeout = false;
        handlerTimeout.removeCallbacks(timeOutRunnable);
        timeoutNotifier.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    // Leaving in snapshot mode stops polling and the timeout, and returns the SDK to normal run
    // mode.
    @Override
    public void onPause() {
        super.onPause();
        if (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot) {
            stopScheduleTimeout();
            stopScheduleSnapshot();
            LoggerEventHandler.sharedInstance().getSDKInstance().setExperimentMode(EnumRunMode.en_runNormal);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Firmware parsed above 0 and below 5.00 gets a warning. The positive button disconnects
        // from the logger and the negative button closes this screen. The text differs for BLE and
        // other links.
        if (LoggerEventHandler.sharedInstance().isConnected()) {
            if ((AppUtils.ParseDoubleLocale(LoggerEventHandler.sharedInstance().getFirmWareVersion()) > 0.0) &&
                    (AppUtils.ParseDoubleLocale(LoggerEventHandler.sharedInstance().getFirmWareVersion()) < 5.00)) {
                String title = getString(R.string.app_name);
                String msg = "";
                String btn1String = getString(R.string.app_back_title);
                String btn2String = getString(R.string.disconnect);
                if (LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle) {
                    msg = getString(R.string.ws_lm_logger_warning);
                } else {
                    msg = getString(R.string.ws_labmate_logger_warning);
                }
                Dialog dialog = DialogUtils.createAlertWithTwoButtons(
                        this,
                        title,
                        msg, btn1String,
                        btn2String,
                        new CustomDialog.DialogListener() {
                            @Override
                            public void onPositiveButton() {
                                LoggerEventHandler.sharedInstance().disconnectFromLogger();
                            }

                            @Override
                            public void onNegativeButton() {
                                finish();
                            }
                        });
                if ((dialog != null) && (!dialog.isShowing())) {
                    dialog.show();
                }
            }
        }
        // With no connection name and no reset pending, both run flags are cleared and the run
        // button is released.
        if ((LoggerEventHandler.sharedInstance().activeConnectionName() == null ||
                LoggerEventHandler.sharedInstance().activeConnectionName().isEmpty()) &&
                        !LabmatesHandler.gLoggerWasReseted) {
            LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning(false);
            WeatherStationModel.sharedInstance().setIsRunning(false);
            textView_ConnectionName.setText(getResources().getString(R.string.connect_a_device));
            boolean selected = imageButton_ExperimentRun.isSelected();
            if (selected) {

                imageButton_ExperimentRun.animate().scaleX(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().scaleY(1.0f).setDuration(100);
                imageButton_ExperimentRun.animate().translationYBy(-20.0f).setDuration(100);

                timeoutNotifier.animate().scaleX(1.0f).setDuration(100);
                timeoutNotifier.animate().scaleY(1.0f).setDuration(100);
                timeoutNotifier.animate().translationYBy(-20.0f).setDuration(100);

                imageButton_ExperimentRun.setSelected(false);
            }
        } else {
            textView_ConnectionName.setText
                    (LoggerEventHandler.sharedInstance().activeConnectionName().isEmpty() ?
                            getString(R.string.connect_a_device) : LoggerEventHandler.sharedInstance().activeConnectionName());
        }
        try {
            // On BLE with the same device as before, a running logger with no known sensors is
            // asked for status. If it is connected, brightness is restored and snapshot polling
            // restarts. An empty remembered name after a reset restarts a BLE scan when the last
            // connection type is 1.
            if (LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle) {
                if (mLastConnectionName != null &&
                        (mLastConnectionName.compareTo(LoggerEventHandler.sharedInstance().activeConnectionName()) == 0)) {
                    if (mLastConnectionName != null && !mLastConnectionName.isEmpty()) {
                        if (LabmatesHandler.getInstance().isWeatherStationRunning() && WeatherStationModel.sharedInstance().getConnectedSensors().size() == 0) {
                            LabmatesHandler.getInstance().sendStatus();
                        }
                        if (LoggerEventHandler.sharedInstance().isConnected()) {
                            setBrightness(255);
                            scheduleSnapshot();
                        }
                    } else if (LabmatesHandler.gLoggerWasReseted) {
                        int lastConnectionType = LabmatesHandler.getLastConnectedType();
                        if (lastConnectionType == 1) { // search of ble devices
                            LoggerEventHandler.sharedInstance().startBleDevicesScan(this);
                        }
                    }
                } else {
                    // For a different BLE device, polling stops. A logger already running the
                    // weather station, with no reset pending, is asked to download its history
                    // under a timeout. Otherwise snapshot polling starts. The run flags and button
                    // are then synchronised with the logger.
                    if (LoggerEventHandler.sharedInstance().isConnected()) {
                        stopScheduleSnapshot();
                        boolean weatherStationRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                        if (weatherStationRunning && !LabmatesHandler.gLoggerWasReseted) { // the logger is running the weather station: download its history
                            LoggerEventHandler.sharedInstance().sendDownloadCmd(true);
                            scheduleTimeout();
                        } else {
                            scheduleSnapshot();
                        }
                        boolean weatherStationRunningAtDs = WeatherStationModel.sharedInstance().isRunning();
                        if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning() && !weatherStationRunningAtDs &&
                                (!LabmatesHandler.gLoggerWasReseted ||
                                        LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_snapshot)) {
                            imageButton_ExperimentRun.setSelected(false);
                            WeatherStationModel.sharedInstance().setIsRunning(false);
                            setBrightness(255);
                        } else {
                            WeatherStationModel.sharedInstance().setIsRunning(true);
                            if (LoggerEventHandler.getTabletType() == EnumDeviceType.eEinstein_T_3 ||
                                    LoggerEventHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro) {
                                boolean selected = imageButton_ExperimentRun.isSelected();
                                if (!selected) {
                                    imageButton_ExperimentRun.setSelected(true);
                                    imageButton_ExperimentRun.animate().scaleX(0.64f).setDuration(100);
                                    imageButton_ExperimentRun.animate().scaleY(0.64f).setDuration(100);
                                    imageButton_ExperimentRun.animate().translationYBy(20.0f).setDuration(100);

                                    timeoutNotifier.animate().scaleX(0.64f).setDuration(100);
                                    timeoutNotifier.animate().scaleY(0.64f).setDuration(100);
                                    timeoutNotifier.animate().translationYBy(20.0f).setDuration(100);
                                }
                            }
                            setBrightness(200);
                        }
                    }
                }
            } else {
                // Non-BLE links restart snapshot polling at full brightness when connected and
                // idle, and dim the screen otherwise. A run in either place, or a reset outside
                // snapshot mode, marks the model as running.
                if (LoggerEventHandler.sharedInstance().isConnected() && !WeatherStationModel.sharedInstance().isRunning()) {
                    setBrightness(255);
                    boolean weatherStationRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                    boolean weatherStationRunningAtDs = WeatherStationModel.sharedInstance().isRunning();
                    if (!weatherStationRunning && !weatherStationRunningAtDs) {
                        scheduleSnapshot();
                    }
                } else {
                    setBrightness(200);
                }

                boolean weatherStationRunning = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                if (weatherStationRunning || WeatherStationModel.sharedInstance().isRunning() || (LabmatesHandler.gLoggerWasReseted &&
                        LoggerEventHandler.sharedInstance().getExperimentMode() != EnumRunMode.en_snapshot)) {
                    WeatherStationModel.sharedInstance().setIsRunning(true);
                    setBrightness(200);
                }
            }
        } catch (Exception exception) {
            // Exceptions are only printed, so the clock, remembered name and button state below
            // are still refreshed.
            exception.printStackTrace();
        }

        textView_DateTime.setText(WeatherStationModel.sharedInstance().buildTimeString());
        mLastConnectionName = LoggerEventHandler.sharedInstance().activeConnectionName();
        updateUIState();
        textView_ExperimentSetup.setText(R.string.select_sample_rate);
    }

    // Leaves snapshot mode and unregisters every listener. The model's data is released only when
    // nothing is running, so a run still going on the logger keeps its history. Finally the tick
    // timer is cancelled.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (LoggerEventHandler.sharedInstance().getSDKInstance().getExperimentMode() == EnumRunMode.en_snapshot) {
            stopScheduleSnapshot();
            LoggerEventHandler.sharedInstance().getSDKInstance().setExperimentMode(EnumRunMode.en_runNormal);
        }
        unregisterListenerAndNotifications();
        if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning() && !WeatherStationModel.sharedInstance().isRunning()) {
            WeatherStationModel.sharedInstance().releaseWeatherStation();
        }
        WeatherStationModel.sharedInstance().setActive(false);
        LoggerEventHandler.sharedInstance().releaseWeatherStation();

        if (mTickTimer != null) {
            mTickTimer.cancel();
            mTickTimer = null;
        }
    }

    // The icon is shown only when connected and either the tablet check is false, the link is BLE
    // or Bluetooth, or an external USB logger is attached. The None level clears the image, and
    // any other case hides it.
    public void updateBattaryLevelImage(final EnumBatteryLevel batteryWarning) {

        if (null == this.imageButton_ConnectionsBatteryStatus) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LoggerEventHandler.sharedInstance().isConnected() && (!LabmatesHandler.isEinsteinTablet() ||
                         LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle ||
                        LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBlueTooth ||
                        LoggerEventHandler.sharedInstance().isConnectedExternalUSBLogger())) {

                    imageButton_ConnectionsBatteryStatus.setVisibility(View.VISIBLE);
                    imageButton_ConnectionsBatteryStatus.setColorFilter(android.R.color.transparent);
                    switch (batteryWarning) {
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
                        case eBatteryLevelNone:
                            imageButton_ConnectionsBatteryStatus.setImageResource(0);
                            break;
                        default:
                            break;
                    }
                } else {
                    imageButton_ConnectionsBatteryStatus.setVisibility(View.GONE);
                    imageButton_ConnectionsBatteryStatus.setImageResource(0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    // Refused with a toast while a save is in progress. When idle, the active experiment data is
    // cleaned. During a run, the history is saved with false before polling and timeout stop and
    // the activity finishes.
    private void customBackPressed() {
        if (!canFinish) {
            Toast.makeText(this, R.string.dialog_download_progress_Message, Toast.LENGTH_LONG).show();
            return;
        }
        boolean weatherStationRunning = WeatherStationModel.sharedInstance().isRunning();
        boolean weatherStationRunningAtDs = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
        if (!weatherStationRunning && !weatherStationRunningAtDs) {
            MiLABXDataHandler.AppData.cleanActiveExperimentData();
        } else {
            WeatherStationModel.sharedInstance().saveWSHistoryAsMib(false);
        }

        stopScheduleTimeout();
        stopScheduleSnapshot();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    // Measurements and languages open with request codes 26 and 27. Help opens the bundled user
    // guide PDF from assets when its URI resolves. The drawer is closed after any item.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_measurent) {
            Intent intent = new Intent(this, MiLABXMeasurementsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 26);
        } else if (id == R.id.nav_language) {
            Intent intent = new Intent(this, MiLABXSupportedLanguagesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 27);
        } else if (id == R.id.nav_help) {
            Uri path = AppUtils.getUriForAssetsFile(this, "User Guide.pdf");
            if (path != null) {
                MiLABXPDFView.with(this).fromfilepath(path.getPath()).swipeHorizontal(false).start();
            }
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, MiLABXAboutActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // On tablets, only the dashboard is refreshed, with true, once the pages exist.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final TextView mTitle = (TextView) findViewById(R.id.title);
        if ((SystemUtils.isTabletDevice(this)) && (null != viewPager_Adapter)) {

            if (!PAGES.isEmpty()) {
                ((MiLABXWeatherStationDashboardFragment) PAGES.get(0)).notifyDataSetChanged(true);
            }
        }
    }

    // Rebuilds the pages in the order dashboard, chart, table, which the adapter's index-based
    // casts depend on. Titles are shown in upper case. The pager is refreshed only when both it
    // and the adapter exist.
    void addTabs() {
        PAGES.clear();
        TITLES.clear();
        if (viewPager_Adapter != null) {
            viewPager_Adapter.notifyDataSetChanged();
        }
        PAGES.add(MiLABXWeatherStationDashboardFragment.newInstance());
        TITLES.add(getString(R.string.dashboard).toUpperCase());

        PAGES.add(MiLABXWeatherStationChartFragment.newInstance());
        TITLES.add(getString(R.string.chart).toUpperCase());

        PAGES.add(MiLABXWeatherStationTableFragment.newInstance());
        TITLES.add(getString(R.string.table).toUpperCase());

        if (viewPager_Content != null && viewPager_Adapter !=null) {
            viewPager_Adapter.notifyDataSetChanged();
            viewPager_Content.setCurrentItem(PAGES.size() - 1);
        }
    }

    // The icon always updates. Warnings need window focus and fire when the level is below 20% and
    // not charging, with no earlier reading or an earlier reading at 20% or more. For example, 25
    // then 18 warns, but 18 then 15 does not.
    @Override
    public void onBatteryStatusArrived(DeviceBattery status) {
        EnumBatteryLevel batWarn = status.getBatteryLevel();
        updateBattaryLevelImage(batWarn);
        if (hasWindowFocus()) {
            if (status.getBatteryPercentageLevel() < 20 && !status.isCharging()) {
                if (lastBatteryStatus == null) {
                    showBatteryWarningMessage();
                } else if (!(lastBatteryStatus.getBatteryPercentageLevel() < 20)) {
                    showBatteryWarningMessage();
                }
            }
            // Charging forgets the last reading, so the next drop below 20% warns again.
            if (status.isCharging()) {
                lastBatteryStatus = null;
            } else {
                lastBatteryStatus = status;
            }

        }
    }

    // Builds and shows a one-button alert on the UI thread. Any exception is printed and recorded
    // with Crashlytics instead of propagating.
    private void showBatteryWarningMessage() {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        String title = MiLABXWeatherStationMainActivity.this.getString(R.string.low_battery);
                        String msg = MiLABXWeatherStationMainActivity.this.getString(R.string.low_battery_message);
                        String btnString = MiLABXWeatherStationMainActivity.this.getString(R.string.common_ok);
                        Dialog dialog = DialogUtils.createAlertWithOneButton(
                                MiLABXWeatherStationMainActivity.this, title, msg,
                                btnString, new CustomDialog.DialogListener() {
                                    @Override
                                    public void onPositiveButton() {

                                    }
                                    @Override
                                    public void onNegativeButton() {
                                    }
                                });
                        if ((dialog != null) && !dialog.isShowing()) {
                            dialog.show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.recordException(exception);
                    }
                }});
    }

    // Created when the activity object is constructed, so timeOutRunnable runs on that thread's
    // looper.
    Handler handlerTimeout = new Handler();

    // Acts only while the guard is set, clearing it and hiding the spinner. Only a pending
    // download has more to do: the dialog closes and a download failure is reported. An idle
    // logger then returns to normal mode with snapshot polling, while a running one is handled as
    // a finished download.
    private final Runnable timeOutRunnable = new Runnable() {
        public void run() {
            if (notifyTimeout) {
                try {
                    notifyTimeout = false;
                    timeoutNotifier.setVisibility(View.INVISIBLE);
                    if (mDownloadProgressDialog != null) {
                        mDownloadProgressDialog.dismiss();
                        mDownloadProgressDialog = null;
                        showErrorMesageOnConmFailed(EnumCommFailedReason.COMM_DOWNLOAD_FAILED, LoggerEventHandler.sharedInstance().getConnectionType());
                        if (LoggerEventHandler.sharedInstance().getExperimentMode() == EnumRunMode.en_download) {
                            boolean weatherStationRunningAtDs = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                            if (!weatherStationRunningAtDs) {
                                LoggerEventHandler.sharedInstance().setExperimentRunMode(EnumRunMode.en_runNormal);
                                scheduleSnapshot();
                            } else {
                                onDownloadEnded();
                            }
                        } else {
                            boolean weatherStationRunningAtDs = LoggerEventHandler.sharedInstance().isWeatherStationRunning();
                            if (!weatherStationRunningAtDs) {
                                scheduleSnapshot();
                                LoggerEventHandler.sharedInstance().setExperimentRunMode(EnumRunMode.en_runNormal);
                            } else {
                                onDownloadEnded();
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    };

    ScheduledThreadPoolExecutor exec = null;

    // Runs on the executor thread. It sends a snapshot command only while the run button is
    // released and the logger is not running, so pressing run stops snapshots even before the run
    // is confirmed.
    private final Runnable sendSnapshot = new Runnable() {
        public void run() {
            try {
                if (!imageButton_ExperimentRun.isSelected() &&
                        !LoggerEventHandler.sharedInstance().isWeatherStationRunning()) {
                    LoggerEventHandler.sharedInstance().sendSnapshotCmd4WeatherStation();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };


    // Hides any modal progress dialog first, so the failure alert is not stacked beneath it. The
    // alert has a close button and no listener.
    private void createLoggerConnectionFailureDialog(int titleId, int messageId) {
        DialogUtils.hideModalProgressDialog();
        String title = getString(titleId);
        String message = getString(messageId);
        String btnString = getString(R.string.error_close);
        Dialog dialog = DialogUtils.createAlertWithOneButton(
                this, title, message,
                btnString, null);
        if ((dialog != null) && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
