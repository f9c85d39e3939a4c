/*
 * Runs the home screen, which sends the user to the quick-start experiment, workbook,
 * weather-station and research screens, and connects to the logger on creation and disconnects on
 * destruction. onCreate builds the views, registers this activity for the logger connection and
 * communication events listed in the two static arrays, and then, on the tablet path, starts the
 * communication service or connects directly. Logger callbacks check mIsActive and then do their
 * dialog work through runOnUiThread, sharing one wait dialog and one firmware progress dialog. Two
 * timed animations share the enableAnimation flag: a three-page background slideshow driven by a
 * Timer, and a promo banner that scrolls one pixel per Handler tick. The workbook accordion holds
 * a login form whose online path runs a background task and whose offline path checks the local
 * database.
 */
package fourier.milab.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.promo.MiLABXPromoItem;
import fourier.milab.ui.promo.PromoBannerAdapter;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.research.activity.MiLABXResearchActivity;
import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.service.MiLABXComService;
import fourier.milab.ui.service.Restarter;
import fourier.milab.ui.utils.AccordionView;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.CustomViewPager;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.OnStateChangeListener;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.activity.MiLABXWeatherStationMainActivity;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.workbook.MiLABXMYQFragment;
import fourier.milab.ui.workbook.activity.MiLABXWorkbookMainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements one listener interface per logger event it reacts to. The events actually subscribed
 * are the two arrays below, which are registered in onCreate and unregistered with the same arrays
 * in onDestroy.
 */
public class MiLABXHomeActivity extends MiLABXBaseActivity implements
        LoggerEventHandler.onHandShakeArrived_Listener,
        LoggerEventHandler.onComFailed_Listener,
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
        LoggerEventHandler.onBleDeviceFailedToConnect_Listener,
        LoggerEventHandler.onBleDeviceDisconnected_Listener,
        LoggerEventHandler.onShuttingDown_Listener,
        LoggerEventHandler.onFirmwareUpdateFinished_Listener,
        MiLABXApplication.PromoDataListener {


    private static final String TAG = MiLABXHomeActivity.class.getName();
    /**
     * Connection events this activity registers for with LoggerEventHandler. Each one lands on the
     * matching ConnectionEvents_ or on-prefixed callback further down, and the same array must be
     * passed when unregistering.
     */
    private static final LoggerEventHandler.ConnectionEvent[] connectionEvents = {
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
            LoggerEventHandler.ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_END_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT
    };

    /**
     * Communication events for failure, shutdown, handshake and firmware-update completion. They
     * are handled by onComFailed, onShuttingDown, onHandShakeArrived and onFirmwareUpdateFinished.
     */
    private static final LoggerEventHandler.LoggerEvent[] communicationEvents = {
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT
    };

    CustomViewPager viewPager;
    AccordionView mExperimentAV;
    AccordionView mWorkbookAV;
    AccordionView mWeatherStationAV;
    TextView experimentHeaderTV;
    TextView wbHeaderTV;
    TextView wsHeaderTV;
    LinearLayout experimentLayout;
    LinearLayout wbLayout;
    LinearLayout wsLayout;
    LinearLayout researchLayout;
    /**
     * Non-null while a login request is in flight. attemptLogin returns early until the task's
     * callback sets it back to null, so repeated taps cannot start parallel logins.
     */
    MiLABXWorkbookLoginTask mAuthTask = null;
    /**
     * Same guard for the workgroup request. attemptGetWorkgroups returns at once while this is
     * set, and the task's callback clears it.
     */
    MiLABXWorkgroupStoreTask mWorkgroupStoreTask = null;

    private PromoBannerAdapter promoBannerAdapter;
    private RecyclerView promoBannerRecyclerView;
    /**
     * Backing list handed to PromoBannerAdapter. It is filled once in onPromoDataReady, and
     * startPromoBannerAnimation reads its size to decide whether scrolling makes sense.
     */
    private List<MiLABXPromoItem> promoItems = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so the runnables it posts may
     * touch views directly.
     */
    private final Handler promoBannerHandler = new Handler();
    private Runnable promoBannerRunnable;

    /**
     * Index of the next slide the timer will show. Both the slideshow runnable and
     * AnimPageChangeListener.onPageSelected write it, so a manual swipe also moves the automatic
     * sequence.
     */
    int mCurrentPage = 0;
    /**
     * Set in onPause and cleared in onResume. The timer task reads it on the timer thread and
     * skips posting a slide change while it is true.
     */
    boolean stopAutoAnimation = false;

    /**
     * Period of the slideshow Timer in milliseconds.
     */
    final int TIME_BETWEEN_SLIDES = 5000;
    /**
     * Delay in milliseconds between promo banner steps. With a one-pixel step this gives 20 pixels
     * per second.
     */
    private static final int SCROLL_DURATION = 50;
    /**
     * Main-thread handler created in onCreate. The Timer thread posts updateRunnable through it
     * because ViewPager may only be changed on the UI thread.
     */
    Handler handler;
    Runnable updateRunnable;
    /**
     * User toggle for both animations. While it is false, startAnimation and
     * startPromoBannerAnimation return without scheduling anything, even when onResume calls them.
     */
    boolean enableAnimation = true;
    Timer swipeTimer;
    static final int NUMBER_OF_PAGES = 3;
    /**
     * Slide image views, one per page. AnimPagerAdapter.instantiateItem stores each one at the
     * page's position.
     */
    ImageView[] imageView = new ImageView[NUMBER_OF_PAGES];
    private ImageButton stopAnimationButton;
    Intent mServiceIntent;
    MiLABXComService mService;
    ProgressDialog mFirmwareUpgradeDialog;
    /**
     * Not changed anywhere in this class. On the tablet path the logger connection therefore goes
     * through MiLABXComService rather than a direct connect.
     */
    boolean mUseService = true;
    /**
     * One wait dialog shared by login, workbook navigation and the tablet's initial connection.
     * Every path that closes it also sets this field to null, and the null checks make dismissal
     * idempotent.
     */
    Dialog mConnectionWaitDialog = null;
    /**
     * False from onPause or onStop until the next onStart or onResume. Logger callbacks and both
     * error-dialog builders return early while it is false, so no dialog is raised over a hidden
     * screen.
     */
    boolean mIsActive = true;
    /**
     * Set when a bootloader update starts, so that the firmware update that follows labels itself
     * as step 2 of 2.
     */
    boolean mIsBootWasUpdated = false;

    ImageView mMyqButton;

    FragmentContainerView mMyqContainerView;



    /**
     * Builds a dialog for choosing the backend server. The spinner lists two entries in the order
     * of the stored server index, and the label beside it shows the server for whichever position
     * is picked.
     */
    void showAdminDialog() {
        // custom dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.admin_settings_activity, null);
        builder.setView(dialogView);

        final Spinner spinner_server = dialogView.findViewById(R.id.spinner_server_type);
        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        categories.add("Production");
        categories.add("DEV");

// Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

// Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final TextView textView_server =  dialogView.findViewById(R.id.textView2);
        // Shows the server in use before the user picks anything.
        textView_server.setText(MiLABXSharedPreferences.CURRENT_SERVER);
        // attaching data adapter to spinner
        spinner_server.setAdapter(dataAdapter);
        // Preselects the stored index, so pressing Apply without a change leaves the settings
        // untouched.
        spinner_server.setSelection(MiLABXSharedPreferences.getCurrentServerIndex(this));
        spinner_server.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only previews the server for the chosen position. Nothing is stored until Apply
                // is pressed.
                textView_server.setText(MiLABXSharedPreferences.getCurrentServer(MiLABXHomeActivity.this, position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        builder.setPositiveButton(R.string.main_action_apply, (dialog, which) -> {
            // Writes only when the selection differs from the stored index. It then refreshes the
            // cached CURRENT_SERVER from preferences and raises
            // MiLABXHttpUtil.ignoreLastModifyDate.
            if( MiLABXSharedPreferences.getCurrentServerIndex(MiLABXHomeActivity.this) != spinner_server.getSelectedItemPosition() ) {
                MiLABXSharedPreferences.setCurrentServer(MiLABXHomeActivity.this, spinner_server.getSelectedItemPosition());
                MiLABXSharedPreferences.CURRENT_SERVER = MiLABXSharedPreferences.getCurrentServer(MiLABXHomeActivity.this);
                MiLABXHttpUtil.ignoreLastModifyDate = true;
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) ->{
            dialog.dismiss();
        });
        builder.show();
    }
    /**
     * Reads the workbook form and logs in online through MiLABXWorkbookLoginTask or, with no
     * internet, against the local user table. The keyboard is hidden first, even when a login is
     * already running and the method returns at once.
     */
    void attemptLogin() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) // verify if the soft keyboard is open
        {
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS, which hides the keyboard unless it was
            // forced open.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 2); // if yes, hide it
        }
        if (mAuthTask != null) {
            return;
        }
        final EditText loginField = mWorkbookAV.findViewById(R.id.editText_Login);
        EditText passwordField  = mWorkbookAV.findViewById(R.id.editText_Password);

        // Store values at the time of the login attempt.
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();

        // A fixed login and password pair opens the server settings dialog instead of logging in.
        // No request is sent and no task is created.
        if( login.compareTo("_set") == 0 && password.compareTo("123456") == 0 ) {
            showAdminDialog();

            return;
        }

        // The password is checked before the login, so when both fields are empty focusView ends
        // on the login field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordField = mWorkbookAV.findViewById(R.id.editText_Password);
            // The error is shown as hint text, which is visible only while the field is empty, and
            // on this path it always is.
            passwordField.setHint(R.string.error_invalid_password);
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(login)) {
            loginField.setHint(R.string.error_field_required);
            focusView = loginField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Online path: a non-cancelable wait dialog is stored in mConnectionWaitDialog so the
            // task callback can close it.
            if( SystemUtils.hasInternetConnection(this)) {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.app_name));
                alertDialog.setMessage(getResources().getString(R.string.common_download_progress_message));
                alertDialog.setCancelable(false);
                final ProgressBar pb = new ProgressBar(this);
                alertDialog.setView(pb);
                mConnectionWaitDialog = alertDialog.show();
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.

                mAuthTask = new MiLABXWorkbookLoginTask(getApplicationContext(), login, password, authSuccess -> {
                    // Runs when the task reports its result. The wait dialog is closed first, and
                    // handleLoginErrorResponse then maps the server result to success, using the
                    // locally logged-in user id so that some server errors still count as success
                    // for a user already known on this device.
                    if (mConnectionWaitDialog != null) {
                        mConnectionWaitDialog.dismiss();
                        mConnectionWaitDialog = null;
                    }
                    if ( handleLoginErrorResponse(authSuccess, MiLABXDataHandler.Database.getCurrentLoggedInUserId() ) ) {
                        // Credentials are stored only after a successful result, so a failed
                        // attempt never overwrites the last good login.
                        MiLABXSharedPreferences.setLastLogin(getApplicationContext(), login);
                        MiLABXSharedPreferences.setLastPssword(getApplicationContext(), password);
                        goToWorkbookMainActivity(false);

                    } else {
                        Toast.makeText(MiLABXHomeActivity.this, getResources().getString(R.string.online_incorrect), Toast.LENGTH_SHORT).show();
                    }

                    // Cleared last, after the result is handled, so the next tap can start a fresh
                    // login.
                    mAuthTask = null;
                });
                mAuthTask.execute((Void) null);

            }
            else {
                // Offline check against the local database. -1 means no matching user, and in that
                // case nothing happens and no message is shown.
                long userId = MiLABXDataHandler.Database.getUserId(login, password);
                if( userId != -1 ){
                    goToWorkbookMainActivity(false);
                }

            }
        }
    }

    /**
     * Reads the workgroup id from the experiment accordion. When online, it stores that group's
     * data through MiLABXWorkgroupStoreTask before opening the workbook, and it returns at once
     * while an earlier request is still running.
     */
    void attemptGetWorkgroups() {
        if (mWorkgroupStoreTask != null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) // verify if the soft keyboard is open
        {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 2); // if yes, hide it
        }

        String groupId = ( (EditText)mExperimentAV.findViewById(R.id.editText_GroupId) ).getText().toString();
        // The id is saved before validation, so an empty entry also replaces the stored one.
        MiLABXSharedPreferences.setLastWorkgroupId(MiLABXHomeActivity.this, groupId);
        if (TextUtils.isEmpty(groupId)) {
            ( (EditText)mExperimentAV.findViewById(R.id.editText_GroupId) ).setHint(R.string.error_field_required);
        }
        else {
            if (SystemUtils.hasInternetConnection(this) ) {

                mWorkgroupStoreTask = new MiLABXWorkgroupStoreTask(this, groupId, result -> {
                    // On any error the user is asked whether to open the workbook anyway, and Yes
                    // takes the same path as success.
                    if( result == MiLABXServerErrors.ERROR_OK ) {
                        goToWorkbookMainActivity(true);
                    }
                    else {
                        // alert msg dialog
                        Dialog dialog = DialogUtils.createAlertWithTwoButtons(
                                this,
                                getString(R.string.app_name),
                                getString(R.string.online_failed_get_workgroups),
                                getString(R.string.common_no), getString(R.string.common_yes),
                                new CustomDialog.DialogListener() {
                                    @Override
                                    public void onPositiveButton() {
                                        goToWorkbookMainActivity(true);
                                    }

                                    @Override
                                    public void onNegativeButton() {

                                    }
                                }
                        );
                        if (dialog != null && !dialog.isShowing())
                            dialog.show();
                    }
                    // Cleared after the result is handled, so the submit button can start another
                    // request.
                    mWorkgroupStoreTask = null;
                });
                mWorkgroupStoreTask.execute();
            }
            else {
                // alert msg dialog
                String message = getString(R.string.offline_work);

                // With no internet only the offline notice is shown. No listener is passed, so
                // this method takes no further action for either button.
                Dialog dialog = DialogUtils.createAlertWithTwoButtons(
                        this,
                        getString(R.string.app_name),
                        message,
                        getString(R.string.common_no), getString(R.string.common_yes),
                        null
                );
                if (dialog != null && !dialog.isShowing())
                    dialog.show();
            }

        }
    }

    /**
     * Shows the shared wait dialog and starts the workbook screen. The dialog is built through
     * runOnUiThread so callers on any thread can use this, and onPause closes it once the new
     * screen covers this one.
     */
    void goToWorkbookMainActivity(boolean fromQs) {

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MiLABXHomeActivity.this);
                alertDialog.setTitle(getResources().getString(R.string.app_name));
                alertDialog.setMessage(getResources().getString(R.string.common_download_progress_message));
                alertDialog.setCancelable(false);
                final ProgressBar pb = new ProgressBar(MiLABXHomeActivity.this);
                alertDialog.setView(pb);
                mConnectionWaitDialog = alertDialog.show();
            }
        });
        Intent intent = new Intent( this, MiLABXWorkbookMainActivity.class);
        // SINGLE_TOP reuses an existing workbook instance only when it is already on top of the
        // task; otherwise a new one is created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Opens the quick-start experiment screen in normal mode. The mode is passed as the enum's
     * ordinal under the Mode extra, after any active experiment data is cleared.
     */
    void goToQSMainActivity()
    {
        if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning() && !WeatherStationModel.sharedInstance().isRunning())
        {
        }
        Intent intent = new Intent( this, MiLABXQSMainActivity.class);
        intent.putExtra("Mode", AppUtils.EnumAppState.QS_NORMAL_MODE.ordinal());
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    void goToWeatherStationActivity()
    {
        // Stops the logger only when it is connected and no weather-station session is running, so
        // an ongoing station recording is left alone.
        if(LoggerEventHandler.sharedInstance().isConnected() && !LoggerEventHandler.sharedInstance().isWeatherStationRunning() && !WeatherStationModel.sharedInstance().isRunning())
        {
            LoggerEventHandler.sharedInstance().sendStopCmd();
        }

        MiLABXDataHandler.AppData.cleanActiveExperimentData();
        // Both the live selected-sensor list and its cache are emptied, so the weather-station
        // screen starts without sensors carried over from an experiment.
        LoggerEventHandler.sharedInstance().getSelectedSensorsList().clear();
        LoggerEventHandler.mSelectedSensorsListCache.clear();
        Intent intent = new Intent( this, MiLABXWeatherStationMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    void goToResearchActivity() {
        Intent intent = new Intent( this, MiLABXResearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Wires the experiment accordion. Taps on its title text or icon are forwarded to the parent
     * layout, which opens quick start, and expanding this accordion collapses the other two.
     */
    void setupEperimentBody()
    {
        mExperimentAV = findViewById(R.id.experiment_accordion);
        mExperimentAV.findViewById(R.id.textView_MiLABX).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((View)view.getParent()).performClick();
                    }
                });
        mExperimentAV.findViewById(R.id.imageView_MiLABX).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((View)view.getParent()).performClick();
                    }
                });
        mExperimentAV.findViewById(R.id.layout_MiLABX).
            setOnClickListener(view -> {
            // The selected flag marks the accordion as already launched, which blocks a second
            // quick-start launch from a double tap.
            if( !mExperimentAV.isSelected() ) {
                goToQSMainActivity();
                mExperimentAV.setSelected(true);
            }
        });
        mExperimentAV.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onExpand(AccordionView accordion) {
                // Keeps at most one accordion expanded at a time, then adjusts the header sizes
                // for the new state.
                if (mWorkbookAV.isExpanded()) {
                    mWorkbookAV.toggle();
                }
                if (mWeatherStationAV.isExpanded()) {
                    mWeatherStationAV.toggle();
                }
                updateHeadersTextSize();
            }
            @Override
            public void onCollapse(AccordionView accordion) {
                updateHeadersTextSize();
            }
        });

        ( (EditText)mExperimentAV.findViewById(R.id.editText_GroupId) ).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Offline, the user must confirm before attemptGetWorkgroups runs. That method checks the
        // connection again and then shows its own offline notice instead of sending a request.
        mExperimentAV.findViewById(R.id.button_Submit).setOnClickListener(view -> {
            if( !SystemUtils.hasInternetConnection(MiLABXHomeActivity.this) ) {
                // alert msg dialog
                String message = getString(R.string.offline_work);
                Dialog dialog = DialogUtils.createAlertWithTwoButtons(
                        MiLABXHomeActivity.this,
                        getString(R.string.app_name),
                        message,
                        getString(R.string.common_cancel), getString(R.string.dialog_close_connection_while_running_continue_btn),
                        new CustomDialog.DialogListener() {
                            @Override
                            public void onPositiveButton() {
                                attemptGetWorkgroups();
                            }

                            @Override
                            public void onNegativeButton() {

                            }
                        }
                );
                if (dialog != null && !dialog.isShowing())
                    dialog.show();

            }
            else
            {
                attemptGetWorkgroups();
            }
        });
    }

    /**
     * Wires the weather-station accordion the same way as the experiment one. Text and icon taps
     * reach the layout, the layout opens the station screen once, and expanding collapses the
     * other accordions.
     */
    void setupWeatherStationBody()
    {
        mWeatherStationAV = findViewById(R.id.weather_station_accordion);
        mWeatherStationAV.findViewById(R.id.textView_Wheather_Station).setOnClickListener(view -> ((View)view.getParent()).performClick());
        mWeatherStationAV.findViewById(R.id.imageView_Wheather_Station).setOnClickListener(view -> ((View)view.getParent()).performClick());
        mWeatherStationAV.findViewById(R.id.layout_Wheather_Station).setOnClickListener(view -> {
            if( !mWeatherStationAV.isSelected() ) {
                goToWeatherStationActivity();
                mWeatherStationAV.setSelected(true);
            }
        });
        mWeatherStationAV.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onExpand(AccordionView accordion) {
                if (mExperimentAV.isExpanded()) {
                    mExperimentAV.toggle();
                }
                if (mWorkbookAV.isExpanded()) {
                    mWorkbookAV.toggle();
                }
                updateHeadersTextSize();
            }
            @Override
            public void onCollapse(AccordionView accordion) {
                updateHeadersTextSize();
            }
        });
    }

    /**
     * Shrinks all three headers to accordion_header_text_size while any accordion is open, and
     * restores accordion_header_max_text_size once all are closed. The sizes are read as pixels
     * and applied with COMPLEX_UNIT_PX, so density scaling is not applied twice.
     */
    private void updateHeadersTextSize() {
        if (mExperimentAV.isExpanded() || mWorkbookAV.isExpanded() || mWeatherStationAV.isExpanded()) {
            experimentHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.accordion_header_text_size));
            wbHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.accordion_header_text_size));
            wsHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.accordion_header_text_size));
        } else {
            experimentHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.accordion_header_max_text_size));
            wbHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.accordion_header_max_text_size));
            wsHeaderTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.accordion_header_max_text_size));
        }
        experimentHeaderTV.invalidate();
        wbHeaderTV.invalidate();
        wsHeaderTV.invalidate();
    }

    /**
     * Wires the workbook accordion: mutual collapse with the other two, the sign-in button, and
     * the forgot-password and sign-up links.
     */
    void setupWorkbookBody() {
        mWorkbookAV = findViewById(R.id.workbooks_accordion);
        mWorkbookAV.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onExpand(AccordionView accordion) {

                if (mExperimentAV.isExpanded()) {
                    mExperimentAV.toggle();
                }
                if (mWeatherStationAV.isExpanded()) {
                    mWeatherStationAV.toggle();
                }
                updateHeadersTextSize();
            }
            @Override
            public void onCollapse(AccordionView accordion) {
                updateHeadersTextSize();
            }
        });

        // Set up the login form.
        mWorkbookAV.findViewById(R.id.button_SignIn).setOnClickListener(view -> {
            // The offline dialog appears only when there is no internet and no user is logged in
            // locally (id 0 or less), and continuing opens the workbook without a login. In every
            // other case attemptLogin runs, and it handles the offline case for a known user
            // through the local database.
            if( !SystemUtils.hasInternetConnection(MiLABXHomeActivity.this) && MiLABXDataHandler.Database.getCurrentLoggedInUserId() <= 0) {
                // alert msg dialog
                String message = getString(R.string.offline_work);
                Dialog dialog = DialogUtils.createAlertWithTwoButtons(
                        MiLABXHomeActivity.this,
                        getString(R.string.app_name),
                        message,
                        getString(R.string.common_cancel), getString(R.string.dialog_close_connection_while_running_continue_btn),
                        new CustomDialog.DialogListener() {
                            @Override
                            public void onPositiveButton() {
                                goToWorkbookMainActivity(false);
                            }

                            @Override
                            public void onNegativeButton() {

                            }
                        }
                );
                if (dialog != null && !dialog.isShowing())
                    dialog.show();

            }
            else
            {
                attemptLogin();
            }
        });

        mWorkbookAV.findViewById(R.id.textView_ForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.handleForgotPassword(MiLABXHomeActivity.this);
            }
        });

        mWorkbookAV.findViewById(R.id.textView_SignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.handleSignUp(MiLABXHomeActivity.this);
            }
        });


    }
    /**
     * Inflates the home layout and sets up the background slideshow pager with the fading
     * transformer, the three-page adapter and the listener that tracks the selected page.
     */
    void setContentViewInternal() {
        setContentView( R.layout.activity_milabx_home);
        viewPager = (CustomViewPager) findViewById(fourier.milab.ui.R.id.viewpager_Anim);
        viewPager.setPageTransformer(true, new FadePageTransformer(this));
        viewPager.setAdapter(new AnimPagerAdapter(this));
        viewPager.addOnPageChangeListener(new AnimPageChangeListener(this));
        //set the number of page which must be kept in memory
        viewPager.setOffscreenPageLimit(NUMBER_OF_PAGES);
        viewPager.setScroller(1000);
    }



    /**
     * Schedules the slideshow. The Timer fires at once and then every TIME_BETWEEN_SLIDES ms on
     * its own thread, and each tick posts updateRunnable to the main handler. It does nothing when
     * animation is disabled or a timer already exists, so repeated onResume calls do not stack
     * timers.
     */
    void startAnimation() {
        if (!enableAnimation) {
            return;
        }
        if (updateRunnable == null && swipeTimer == null) {
            updateRunnable = () -> {
                // Worked sequence from page 0: ticks at 0, 5 and 10 seconds show pages 0, 1 and 2
                // and leave mCurrentPage at 3. The tick at 15 seconds jumps back to page 0 without
                // smooth scrolling and sets the counter to 1, so the loop repeats every 15
                // seconds.
                if (mCurrentPage == NUMBER_OF_PAGES) {
                    mCurrentPage = 0;
                    viewPager.setCurrentItem(0, false);

                } else {
                    viewPager.setCurrentItem(mCurrentPage, true);
                }
                mCurrentPage++;
            };


            swipeTimer = new Timer();
            swipeTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Skips posting while the activity is paused, without cancelling the timer.
                    if (!stopAutoAnimation) {
                        handler.post(updateRunnable);
                    }
                }
            }, 0, TIME_BETWEEN_SLIDES);
        }
    }

    /**
     * Both fields are nulled because startAnimation schedules anything only when both are null.
     * Cancelling the Timer ends its thread's future ticks.
     */
    void stopAnimation() {
        try {
            updateRunnable = null;
            if( swipeTimer != null ) {
                swipeTimer.cancel();
                swipeTimer = null;
            }
        } catch (Exception e) {

        }
    }



    /**
     * Play/pause handler. It flips enableAnimation, starts or stops both the slideshow and the
     * promo banner, and swaps the icon to show the action the next tap will take.
     */
    public void toggleAnimation() {
        if (enableAnimation) {
            enableAnimation = false;
            stopAnimation();
            stopPromoBannerAnimation();
            stopAnimationButton.setImageResource(R.drawable.ic_play_24);
        } else {
            enableAnimation = true;
            startAnimation();
            startPromoBannerAnimation();
            stopAnimationButton.setImageResource(R.drawable.ic_pause_24);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context passed in is not used. The base is the application instance wrapped by
        // Language.set with the selected language, so this activity's resources follow the app's
        // language choice.
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this runs
        // before super.onCreate and setContentViewInternal.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getDensityName(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Created here on the main thread, and the slideshow timer posts its work through it.
        handler = new Handler();


        setContentViewInternal();
        // Back presses go to customBackPressed, which closes the MYQ page first or otherwise asks
        // for confirmation before exiting.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                customBackPressed();
            }

        });


        stopAnimationButton = findViewById(R.id.stop_animation_button);
        if (stopAnimationButton != null) {
            stopAnimationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAnimation();
                }
            });
        }
        promoBannerRecyclerView = findViewById(R.id.recycler_view_promo);


        // One firmware progress dialog is built here and reused. The upgrade callbacks only change
        // its text and show or dismiss it.
        mFirmwareUpgradeDialog = new ProgressDialog(this);
        mFirmwareUpgradeDialog.setIndeterminate(true);
        mFirmwareUpgradeDialog.setCancelable(false);
        mFirmwareUpgradeDialog.setTitle(getResources().getString(R.string.Firmware_in_progress));
        mFirmwareUpgradeDialog.setMessage(getResources().getString(R.string.dialog_download_progress_Message));

        // Registration happens before any connect call below, so events raised while connecting
        // can reach this activity.
        LoggerEventHandler.sharedInstance().registerConnectionListener(MiLABXHomeActivity.this, MiLABXHomeActivity.connectionEvents);
        LoggerEventHandler.sharedInstance().registerCommunicationListener(MiLABXHomeActivity.this, MiLABXHomeActivity.communicationEvents);

        // On the tablet, with mUseService, the service is started only if it is not already
        // running. startForegroundService exists only from Android O, so older versions use
        // startService.
        if( LoggerEventHandler.sharedInstance().isEinsteinTablet() ) {
            if( mUseService ) {
                mService = new MiLABXComService();
                mServiceIntent = new Intent(this, mService.getClass());
                if (!isComServiceRunning(mService.getClass())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(mServiceIntent);
                    } else {
                        startService(mServiceIntent);
                    }
                }
            }
            else {
                // Direct connection: the logger handler gets the application context rather than
                // the activity, and it connects only if not already connected.
                LoggerEventHandler.sharedInstance().setContext(getApplicationContext());
                if (!LoggerEventHandler.sharedInstance().isConnected())
                    LoggerEventHandler.sharedInstance().connect();
            }
        } else
        {
            LoggerEventHandler.sharedInstance().setContext(getApplicationContext());
            if (!LoggerEventHandler.sharedInstance().isConnected())
                LoggerEventHandler.sharedInstance().connect();
        }

        // On the tablet a blocking wait dialog is shown until a handshake or a connection error
        // closes it, or until onResume finds the logger already connected.
        if( LoggerEventHandler.sharedInstance().isEinsteinTablet() ) {
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MiLABXHomeActivity.this);
            alertDialog.setTitle(getResources().getString(R.string.app_name));
            alertDialog.setMessage(getResources().getString(R.string.common_download_progress_message));
            alertDialog.setCancelable(false);
            final ProgressBar pb = new ProgressBar(MiLABXHomeActivity.this);
            alertDialog.setView(pb);
            mConnectionWaitDialog = alertDialog.show();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Initialize the buttons from the layout
        experimentLayout = findViewById(R.id.layout_exp);
        // Each home tile is optional in the layout, so a listener is attached only to tiles that
        // are present.
        if (experimentLayout != null) {
            experimentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToQSMainActivity();
                }
            });
        }

        wbLayout = findViewById(R.id.layout_wb);
        if (wbLayout != null) {
            wbLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The workbook tile enters as a guest, and the guest flag is stored before the
                    // workbook screen starts.
                    MiLABXSharedPreferences.setLoginAsGuest(MiLABXHomeActivity.this, true);
                    goToWorkbookMainActivity(true);
                }
            });
        }

        wsLayout = findViewById(R.id.layout_ws);
        if (wsLayout != null) {
            wsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToWeatherStationActivity();
                }
            });
        }

        researchLayout = findViewById(R.id.layout_research);
        if (researchLayout != null) {
            researchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToResearchActivity();
                }
            });
        }

        mMyqButton = findViewById(R.id.myq_btn);
        if (mMyqButton != null) {
            mMyqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMYQPage();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Stops both animations, detaches the promo listener so a late result does not reach a paused
     * screen, and closes the wait dialog so it is not left showing when the user returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAutoAnimation = true;
        mIsActive = false;
        stopAnimation();
        stopPromoBannerAnimation();
        MiLABXApplication.sharedInstance().setPromoDataListener(null);
        if (mConnectionWaitDialog != null) {
            mConnectionWaitDialog.dismiss();
            mConnectionWaitDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes any transition dialog left by the screen that led back here.
        DialogUtils.dismissTransitionDialog();

        stopAutoAnimation = false;
        mIsActive = true;
        startAnimation();

        MiLABXApplication app = MiLABXApplication.sharedInstance();

        // Check for cached data first
        List<MiLABXPromoItem> cachedData = app.getCachedPromoItems();
        // A null cache means the promo download has not finished, so this activity registers to be
        // told later. An empty list is treated as a failure and hides the banner.
        if (cachedData != null) {
            if (cachedData.isEmpty()) {
                onPromoDataError();
            } else {
                onPromoDataReady(cachedData);
            }
        } else {
            // Data not yet available, set listener to be notified
            app.setPromoDataListener(this);
        }

        // Also called by onPromoDataReady. It returns early when there is at most one item or
        // animation is disabled.
        startPromoBannerAnimation();

        // Closes the startup wait dialog when the tablet's logger is already connected by the time
        // the screen resumes.
        if( LoggerEventHandler.sharedInstance().isEinsteinTablet() ) {
            if (LoggerEventHandler.sharedInstance().isConnected()) {
                if (mConnectionWaitDialog != null) {
                    mConnectionWaitDialog.dismiss();
                    mConnectionWaitDialog = null;
                }
            }
        }
        AInsteinChatbotManager.getInstance().resetFloatingButtonFlag();
    }

    /**
     * Back handling: if a visible MYQ page was removed, that consumes the press; otherwise an exit
     * confirmation is shown.
     */
    private void customBackPressed() {
        if (removeMYQPage()) {
            return;
        }
        final Dialog dialog = DialogUtils.createAlertWithTwoButtons(
                this,
                getString(R.string.app_name),
                getString(R.string.app_close_milabx),
                getString(R.string.common_cancel), getString(R.string.common_exit),
                new CustomDialog.DialogListener() {
                    @Override
                    public void onPositiveButton() {
                        // Takes the device out of DFU mode before closing every activity in the
                        // task.
                        LabmatesHandler.exitDfuMode();
                        finishAffinity();
                    }

                    @Override
                    public void onNegativeButton() {
                    }
                });
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    /**
     * Slides the MYQ fragment into its container. The fragment is tagged with its class name so
     * removeMYQPage can find it, and nothing happens if the layout lacks the container.
     */
    private void showMYQPage() {
        mMyqContainerView = findViewById(R.id.myq_fragment_container);
        if (mMyqContainerView == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MiLABXMYQFragment myqFragment = new MiLABXMYQFragment();

        transaction.setCustomAnimations(R.anim.slide_start, R.anim.out_end);
        transaction.replace(R.id.myq_fragment_container, myqFragment, MiLABXMYQFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Returns true only if a visible MYQ fragment was removed. The fragment is removed in a new
     * transaction with the reverse slide animations, not by popping the back stack.
     */
    private boolean removeMYQPage() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(MiLABXMYQFragment.class.getName());
        if (fragment != null && fragment.isVisible()) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_end, R.anim.out_start);
            transaction.remove(fragment);
            transaction.commit();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mIsActive is set here as well as in onResume, so callbacks resume as soon as the screen
        // is started.
        mIsActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsActive = false;
    }

    /**
     * Tears down the logger link according to platform and connection type. Every branch that
     * unregisters the listeners and disconnects skips that work when the activity is only being
     * recreated for a configuration change, so rotation keeps the logger connected.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        stopAnimation();
        stopPromoBannerAnimation();
        if( LoggerEventHandler.sharedInstance().isEinsteinTablet() ) {
            if( mUseService ) {
                // Over BLE the weather-station flags are cleared and the service is stopped, even
                // if a station was running.
                if( LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle ){
                    LoggerEventHandler.sharedInstance().getSDKInstance().setIsWeatherStationRunning( false);
                    WeatherStationModel.sharedInstance().setIsRunning(false);
                    if( mServiceIntent != null )
                        stopService(mServiceIntent);
                    if( !isChangingConfigurations() ) {
                        MiLABXApplication.sharedInstance().setIsApplicationOnline(false);
                        LoggerEventHandler.sharedInstance().unregisterConnectionListener(MiLABXHomeActivity.this, MiLABXHomeActivity.connectionEvents);
                        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(MiLABXHomeActivity.this, MiLABXHomeActivity.communicationEvents);
                        LoggerEventHandler.sharedInstance().disconnectFromLogger();
                    }
                }
                else if (WeatherStationModel.sharedInstance().isRunning() || LoggerEventHandler.sharedInstance().isWeatherStationRunning() || LabmatesHandler.gLoggerWasReseted) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("restartservice");
                    broadcastIntent.setClass(this, Restarter.class);
                    sendBroadcast(broadcastIntent);
                    MiLABXApplication.sharedInstance().setIsApplicationOnline(false);
                } else {
                    // No station and no reset: the service is stopped and, outside configuration
                    // changes, the logger is released.
                    if (mServiceIntent != null)
                        stopService(mServiceIntent);
                    if (!isChangingConfigurations()) {
                        MiLABXApplication.sharedInstance().setIsApplicationOnline(false);
                        LoggerEventHandler.sharedInstance().unregisterConnectionListener(MiLABXHomeActivity.this, MiLABXHomeActivity.connectionEvents);
                        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(MiLABXHomeActivity.this, MiLABXHomeActivity.communicationEvents);
                        LoggerEventHandler.sharedInstance().disconnectFromLogger();
                    }
                }
            } else {
                // Tablet without the service: the direct connection is released, and a service
                // intent is stopped only if one was created.
                if( !isChangingConfigurations() ) {
                    MiLABXApplication.sharedInstance().setIsApplicationOnline(false);
                    LoggerEventHandler.sharedInstance().unregisterConnectionListener(MiLABXHomeActivity.this, MiLABXHomeActivity.connectionEvents);
                    LoggerEventHandler.sharedInstance().unregisterCommunicationListener(MiLABXHomeActivity.this, MiLABXHomeActivity.communicationEvents);
                    LoggerEventHandler.sharedInstance().disconnectFromLogger();
                }
                if( mServiceIntent != null )
                    stopService(mServiceIntent);
            }
        } else {
            // Non-tablet path: same release as above, since this path always connected directly.
            if( !isChangingConfigurations() ) {
                MiLABXApplication.sharedInstance().setIsApplicationOnline(false);
                LoggerEventHandler.sharedInstance().unregisterConnectionListener(MiLABXHomeActivity.this, MiLABXHomeActivity.connectionEvents);
                LoggerEventHandler.sharedInstance().unregisterCommunicationListener(MiLABXHomeActivity.this, MiLABXHomeActivity.communicationEvents);
                LoggerEventHandler.sharedInstance().disconnectFromLogger();
            }
            if( mServiceIntent != null )
                stopService(mServiceIntent);
        }
    }

    @Override
    public void onHandShakeArrived(CDeviceHandShake handShake) {
        // A handshake means the logger answered, so the wait dialog is closed on the UI thread.
        // The stop command is then sent from the calling thread unless a weather-station session
        // is running.
        if( !mIsActive )
            return;
        runOnUiThread(() -> {
            if( mConnectionWaitDialog != null ){
                mConnectionWaitDialog.dismiss();
                mConnectionWaitDialog = null;
            }
        });
        if (!LoggerEventHandler.sharedInstance().isWeatherStationRunning() && !WeatherStationModel.sharedInstance().isRunning())
            LoggerEventHandler.sharedInstance().sendStopCmd();
    }

    @Override
    public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection connection) {

    }

    @Override
    public void ConnectionEvents_plugChargerForFwUpdate() {

    }

    @Override
    public void ConnectionEvents_firmwareUpgradeStarted(int fileSize) {
        // Swaps the wait dialog for the firmware progress dialog. The step label is (2/2) when a
        // bootloader update ran first and (1/1) otherwise, and the flag is reset so a later
        // firmware-only update shows (1/1).
        if( !mIsActive )
            return;
        runOnUiThread(() -> {
            if( mConnectionWaitDialog != null ){
                mConnectionWaitDialog.dismiss();
                mConnectionWaitDialog = null;
            }
            String title = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
            String msg = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg);
            // After a bootloader update the firmware update is the second of two steps
            if( mIsBootWasUpdated ) {
                msg = msg + "\n(2/2)";
                mIsBootWasUpdated = false;
            } else {
                msg = msg + "\n(1/1)";
            }
            if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing())
                mFirmwareUpgradeDialog.dismiss();
            mFirmwareUpgradeDialog.setTitle(title);
            mFirmwareUpgradeDialog.setMessage(msg);
            mFirmwareUpgradeDialog.setCancelable(false);
            mFirmwareUpgradeDialog.show();
        });
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeProgress(int persentProg) {
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeEnded(boolean isSuccessful) {
        if( !mIsActive )
            return;
        // Closes the progress dialog on the UI thread whatever the outcome.
        runOnUiThread(() -> {
            if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing())
                mFirmwareUpgradeDialog.dismiss();
        });
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeError(boolean isError) {
        if( !mIsActive )
            return;
        if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing())
            mFirmwareUpgradeDialog.dismiss();
    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeStarted(int fileSize) {
        // Marks the first of two steps. It only changes the shared dialog's text and sets
        // mIsBootWasUpdated, and the firmware-started callback shows the dialog.
        if( !mIsActive )
            return;
        runOnUiThread(() -> {
            mIsBootWasUpdated = true;
            String title = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
            String msg = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg) + "\n(1/2)";
            mFirmwareUpgradeDialog.setTitle(title);
            mFirmwareUpgradeDialog.setMessage(msg);
        });
    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeProgress(int progressInPersent) {

    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeEnded(boolean isSuccessful) {
        if( !mIsActive )
            return;
        runOnUiThread(() -> {
            if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing())
                mFirmwareUpgradeDialog.dismiss();
        });
    }

    @Override
    public void onComFailed( EnumCommFailedReason reason ) {
        // COMM_FORCE_EXIT closes the whole task, and any other reason gets an error dialog matched
        // to the connection type. isFinishing is checked inside the posted block because the
        // activity may start finishing between posting and running.
        if( !mIsActive )
            return;
        runOnUiThread(() -> {
            if( isFinishing() )
                return;
            if( mConnectionWaitDialog != null ){
                mConnectionWaitDialog.dismiss();
                mConnectionWaitDialog = null;
            }
            if( reason == EnumCommFailedReason.COMM_FORCE_EXIT ) {
                finishAffinity();
            }
            else {
                showErrorMesageOnConmFailed( reason, LoggerEventHandler.sharedInstance().getConnectionType() );
            }
        });
    }

    @Override
    public void onShuttingDown() {
        // A logger shutdown is reported with the generic failure reason and the current connection
        // type.
        if( !mIsActive )
            return;
        runOnUiThread(() -> {
            if( isFinishing() )
                return;
            MiLABXHomeActivity.this.showErrorMesageOnConmFailed( EnumCommFailedReason.COMM_FAILED_GENERIC, LoggerEventHandler.sharedInstance().getConnectionType() );
        });
    }

    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {

        if( !mIsActive )
            return;

        // Failures caused by data from an experiment still running on the logger are ignored
        // before any UI work. Every other reason closes the wait dialog and is reported as a USB
        // failure, because that type is passed as a fixed value.
        if( reason == EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT ) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mConnectionWaitDialog != null ){
                    mConnectionWaitDialog.dismiss();
                    mConnectionWaitDialog = null;
                }
                showErrorMessageDisconnect(reason, EnumConnectionType.eConnectedWithUsb);
            }
        });
    }

    @Override
    public void ConnectionEvents_onLoggerDisconnected(int status) {

    }

    @Override
    public void onBluetoothDeviceConnectionFinished(String deviceAddress, boolean success) {
        if( !mIsActive )
            return;
        // Only a failed Bluetooth connection is reported; success needs no action here.
        if( !success ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorMessageDisconnect( EnumCommFailedReason.COMM_FAILED_GENERIC, EnumConnectionType.eConnectedWithBlueTooth );
                }
            });
        }
    }

    @Override
    public void onBleDeviceFailedToConnect(int status) {
        // A BLE connection failure and a BLE disconnect both show the same generic BLE message.
        if( !mIsActive )
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorMessageDisconnect( EnumCommFailedReason.COMM_FAILED_GENERIC, EnumConnectionType.eConnectedWithBle );
            }
        });
    }

    @Override
    public void onBleDeviceDisconnected(String deviceAddress) {
        if( !mIsActive )
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorMessageDisconnect( EnumCommFailedReason.COMM_FAILED_GENERIC, EnumConnectionType.eConnectedWithBle );
            }
        });

    }

    @Override
    public void onFirmwareUpdateFinished(boolean success) {
        // Closes the firmware dialog whatever the success flag says.
        if( !mIsActive )
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing())
                    mFirmwareUpgradeDialog.dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the communication-failure dialog. Command-resend limits, USB open failures and busy
     * connections share the timeout text, and other reasons get a message for the connection type.
     */
    void showErrorMesageOnConmFailed(EnumCommFailedReason reason, EnumConnectionType type) {
        if( !mIsActive )
            return;

        // Closes the previous alert held in alertDialog before a new one is built.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }


        // Data from an old running experiment produces no dialog here either.
        if( reason == EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT ) {
            return;
        }
        String msg = "";
        // Compared by ordinal, which for constants of the same enum matches comparing the
        // constants themselves.
        if( reason.ordinal() == EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT.ordinal() ||
                reason.ordinal() == EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE.ordinal() ||
                reason.ordinal() == EnumCommFailedReason.COMM_FAILED_CONNECTION_BUSY.ordinal() ) {
            msg += getResources().getString(R.string.common_communication_timeout);
        } else {
            // Example: a reason with ordinal 7 over Bluetooth, BLE or any other type gives the
            // Bluetooth message followed by a new line and Reason: 7. Over USB the whole text is
            // replaced by the USB message, which has no reason line.
            msg = String.format("\nReason: %d", reason.ordinal());
            if( type == EnumConnectionType.eConnectedWithUsb ) {
                msg = getString(R.string.common_com_failed_when_usb_avilable);
            }
            else if( type == EnumConnectionType.eConnectedWithBlueTooth ) {
                msg = getString(R.string.common_com_failed_when_bt_avilable) + msg;
            }
            else {
                msg = getString(R.string.common_com_failed_when_bt_avilable) + msg;
            }
        }
        Dialog dialog = DialogUtils.createAlertWithOneButton(MiLABXHomeActivity.this, getString(R.string.app_name),
                msg, getString(R.string.common_close), null);
        if( dialog != null && !dialog.isShowing() )
            dialog.show();

    }

    /**
     * Previous error alert, dismissed before the next one is built.
     */
    Dialog alertDialog = null;

    /**
     * Uses the same message rules as the non-timeout branch above. The listener's negative
     * callback also takes the device out of DFU mode.
     */
    void showErrorMessageDisconnect( EnumCommFailedReason reason, EnumConnectionType type) {
        if( !mIsActive )
            return;
        if( alertDialog != null ) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        String msg = String.format("\nReason: %d", reason.ordinal());
        if( type == EnumConnectionType.eConnectedWithUsb ) {
            msg = getString(R.string.common_com_failed_when_usb_avilable);
        }
        else if( type == EnumConnectionType.eConnectedWithBlueTooth ) {
            msg = getString(R.string.common_com_failed_when_bt_avilable) + msg;
        }
        else {
            msg = getString(R.string.common_com_failed_when_bt_avilable) + msg;
        }

        Dialog dialog = DialogUtils.createAlertWithOneButton(
                MiLABXHomeActivity.this,
                getString(R.string.app_name),
                msg,
                getString(R.string.common_close),
                new CustomDialog.DialogListener() {
                    @Override
                    public void onPositiveButton() {

                    }

                    @Override
                    public void onNegativeButton() {
                        LabmatesHandler.exitDfuMode();
                    }
                }
        );
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }
    /**
     * Searches the running services reported by ActivityManager for one with a matching class
     * name. From Android O this list holds only the calling app's own services, which is all this
     * check looks for.
     */
    boolean isComServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    //===================================
    static class FadePageTransformer implements ViewPager.PageTransformer {

        /**
         * Weak reference, so the transformer held by the pager does not keep the activity alive.
         */
        final WeakReference<MiLABXHomeActivity> activity;

        public FadePageTransformer(MiLABXHomeActivity enclosingObject) {
            activity = new WeakReference<MiLABXHomeActivity>(enclosingObject);
        }

        // Here we are making the current view and next view as visible and other as invisible.
        @Override
        public void transformPage(View page, float position) {
            // position is the page's offset from the centre in page widths: 0 is fully shown, and
            // -1 or 1 is one full page away.
            if (position <= -1f || position >= 1f) {
                // Page is not visible
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(0f);

            } else if (position == 0f) {
                // Page is selected
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(1f);

            } else {
                // Page is visible, but not selected
                page.setTranslationX(page.getWidth() * -position);
                // Translating by minus position cancels the pager's own slide, so the page stays
                // in place and only fades. For example, at position 0.25 the alpha is 0.75, while
                // the neighbour at -0.75 shows at 0.25.
                page.setAlpha(1f - Math.abs(position));
            }
        }
    }


    /**
     * Maps display density to its Android bucket name by the usual thresholds. For example, a
     * density of 2.625 is at least 2.0 but below 3.0, so it falls in xhdpi.
     */
    private static String getDensityName(Context context){
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    //==============ANIMATION ROOM pager adapter===================
    static class AnimPagerAdapter extends PagerAdapter {
        /**
         * Weak reference, so a pager outliving the activity does not hold it.
         */
        final WeakReference<MiLABXHomeActivity> activity;

        public AnimPagerAdapter(MiLABXHomeActivity enclosingObject) {
            activity = new WeakReference<MiLABXHomeActivity>(enclosingObject);

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is its own view, so an identity comparison is enough.
            return arg0 == ((View) arg1);
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Inflates a page, records its image view in the activity's array, and picks one of
            // three fixed backgrounds by position.
            LayoutInflater inflater = (LayoutInflater) activity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(fourier.milab.ui.R.layout.layout_home_screen_anim_view, null);
            activity.get().imageView[position] = (ImageView) view.findViewById(fourier.milab.ui.R.id.image_view);
            switch (position) {
                case 0:
                    activity.get().imageView[position].setImageResource(fourier.milab.ui.R.drawable.ew_signin_bg_01);
                    break;
                case 1:
                    activity.get().imageView[position].setImageResource(fourier.milab.ui.R.drawable.ew_signin_bg_02);
                    break;
                case 2:
                    activity.get().imageView[position].setImageResource(fourier.milab.ui.R.drawable.ew_signin_bg_03);
                    break;
            }
            ((ViewPager) collection).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public int getCount() {
            // Fixed at NUMBER_OF_PAGES, matching the three cases in instantiateItem and the size
            // of the imageView array.
            return NUMBER_OF_PAGES;
        }


    }


    //===================================
    static class AnimPageChangeListener implements ViewPager.OnPageChangeListener {

        final WeakReference<MiLABXHomeActivity> activity;

        public AnimPageChangeListener(MiLABXHomeActivity enclosingObject) {
            activity = new WeakReference<MiLABXHomeActivity>(enclosingObject);
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the slideshow counter in step with any page the user swipes to, so the next
            // timer tick continues from there.
            activity.get().mCurrentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    /**
     * Turns a server result into login success. OK and NOT_MODIFIED succeed, and
     * AUTHENTICATION_FAILED fails with a toast. Client errors, timeouts, and server or data errors
     * succeed only when a user is already logged in locally (id above 0), so a known user can go
     * on while the server rejects or fails the request.
     */
    protected boolean handleLoginErrorResponse(MiLABXServerErrors error, long userId ) {
        switch (error) {
            case ERROR_OK:
            case NOT_MODIFIED:
                hideErrorUserInput();
                return true;
            case AUTHENTICATION_FAILED:
                showAuthFailedErrorUserInput();
                return false;
            case BAD_REQUEST:
            case UNAUTHORIZED:
            case FORBIDDEN:
            case NOT_FOUND:
            case REQUEST_TIMEOUT:
            case HTTP_ERROR_NOT_HANDLED:
                if( userId > 0  ) {
                    hideErrorUserInput();
                    return true;
                }
                else {
                    // Only the client-error group shows the offline-registration message when no
                    // user is known; the server-error group fails without a message.
                    showOfflineRegFailedErrorUserInput();
                }
                return false;
            case MALFORMED_REQUEST:
            case GENERIC_SYSTEM:
            case SERVER_ERROR_NOT_HANDLED:
            case MALFORMED_RESPONSE:
            case NO_DATA:
                if( userId > 0  ) {
                    hideErrorUserInput();
                    return true;
                }
                return false;
            case LOGIN_DENIED:
                // Shows an HTML popup built from a fixed string resource, and the login fails.
                String errMagText = getString(R.string.google_play_not_available_msg);
                DialogUtils.showHtmlTextPopup(this, "JsonResponseParser.loginErrorText", errMagText);
                return false;
        }

        // Reached for any result not listed in the switch.
        return false;
    }


      private void hideErrorUserInput() {
    }
      private void showAuthFailedErrorUserInput() {
          Toast.makeText(MiLABXHomeActivity.this,getResources().getString(R.string.online_incorrect),Toast.LENGTH_SHORT).show();

    }
      private void showOfflineRegFailedErrorUserInput() {
        Toast.makeText(MiLABXHomeActivity.this, getResources().getString(R.string.offline_incorrect),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPromoDataReady(List<MiLABXPromoItem> items) {
        // Builds the banner only once. The adapter check makes later calls, such as onResume
        // passing cached data, leave the existing banner untouched.
        runOnUiThread(() -> {
            if (items != null && !items.isEmpty() && promoBannerRecyclerView.getAdapter() == null) {
                promoItems.clear();
                promoItems.addAll(items);

                promoBannerRecyclerView.setVisibility(View.VISIBLE);
                promoBannerAdapter = new PromoBannerAdapter(this, promoItems);

                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                promoBannerRecyclerView.setLayoutManager(layoutManager);
                promoBannerRecyclerView.setAdapter(promoBannerAdapter);

                if (promoItems.size() > 1) {
                    // Starts near the middle of the int range at a multiple of the list size. For
                    // example, with 4 items Integer.MAX_VALUE / 2 is 1073741823, its remainder by
                    // 4 is 3, and scrolling goes to 1073741820.
                    int startPosition = (Integer.MAX_VALUE / 2) % promoItems.size();
                    promoBannerRecyclerView.scrollToPosition((Integer.MAX_VALUE / 2) - startPosition);
                    startPromoBannerAnimation();
                }
            }
        });
    }

    @Override
    public void onPromoDataError() {
        // Hides the banner so its space collapses, and logs the failure.
        runOnUiThread(() -> {
            Log.e(TAG, "Failed to load promo banner data.");
            promoBannerRecyclerView.setVisibility(View.GONE);
        });
    }

    /**
     * Scrolls the banner one pixel every SCROLL_DURATION ms by reposting itself. Any earlier
     * runnable is removed first, so repeated calls never run two loops, and with at most one item
     * there is nothing to scroll.
     */
    private void startPromoBannerAnimation() {
        if (!enableAnimation) {
            return;
        }
        if (promoItems.size() <= 1) return;

        if (promoBannerRunnable != null) {
            promoBannerHandler.removeCallbacks(promoBannerRunnable);
            promoBannerRunnable = null;
        }

        promoBannerRunnable = new Runnable() {
            @Override
            public void run() {
                if (promoBannerRecyclerView != null) {
                    promoBannerRecyclerView.scrollBy(1, 0);
                }
                promoBannerHandler.postDelayed(this, SCROLL_DURATION);
            }
        };
        promoBannerHandler.postDelayed(promoBannerRunnable, SCROLL_DURATION);
    }

    /**
     * Removing the pending callback ends the self-reposting loop, and nulling the field lets the
     * next start build a new runnable.
     */
    private void stopPromoBannerAnimation() {
        if (promoBannerRunnable != null) {
            promoBannerHandler.removeCallbacks(promoBannerRunnable);
            promoBannerRunnable = null;
        }
    }

}
