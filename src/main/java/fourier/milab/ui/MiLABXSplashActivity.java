/*
 * Runs the launch screen. It stores any file the app was opened with on the application object.
 * Then, unless the application is already flagged online, it walks a fixed sequence of runtime
 * permissions one state at a time before opening the main screen. Each step is a message on
 * mHandler: handleMessage sets or advances mPermissionRequestState, handleAppPermissions asks for
 * or skips that state's permission, and a grant posts PERMISSION_STATE_CONTINUE to move on. A
 * refusal leaves the state where it is and shows a dialog leading to the app's settings page, and
 * onResume retries that state when the user comes back.
 */
package fourier.milab.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class MiLABXSplashActivity extends MiLABXBaseActivity implements Handler.Callback {

    private static final String TAG = "fourier.milab.ui.MiLABXSplashActivity";

    /**
     * Extra keys for the launched main screen: exp_name is copied from this activity's own launch
     * intent, and isInConnectingPhase comes from startMainActivity's argument.
     */
    private static final String EXTRA_IN_CONNECTING_PHASE = "isInConnectingPhase";
    private static final String EXTRA_EXP_NAME = "exp_name";

    /**
     * Message codes for mHandler: START_PERMISSION_SECTION resets the walk to its first state, and
     * PERMISSION_STATE_CONTINUE advances it by one.
     */
    private static final int START_PERMISSION_SECTION = 1;
    private static final int PERMISSION_STATE_CONTINUE = 2;

    /**
     * Request code for every requestPermissions call here, matched in onRequestPermissionsResult;
     * one permission is requested at a time, so the result arrays are read at index 0.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Set to the newest instance in onCreate. mHandler is recreated in onCreate when the walk
     * starts, and all walk steps post through it.
     */
    public static MiLABXSplashActivity sInstance = null;
    public static Handler mHandler;

    /**
     * Walk states in the order they are visited; a state whose permission does not apply to the
     * device or platform level is skipped by posting PERMISSION_STATE_CONTINUE.
     */
    enum EnumPermissionSequence {
        eStartSequence,
        eWakeLock,
        eInternet,
        eAccessNetworkState,
        eBluetooth,
        eBluetoothAdmin,
        eBluetoothConnect,
        eBluetoothScan,
        eBluetoothAdvertide,
        eCoarseLocation,
        eLocationExtraCommands,
        eFineLocation,
        eWriteExtStorage,
        eReadExtStorage,
        eRecordAudio,
        eCamera,
        eReadMediaAudio,
        eAccelerometer,
        ePostNotifications,
        eSequenceEnded;

        private static EnumPermissionSequence[] vals = values();
        EnumPermissionSequence nextState()
        {
            // Wraps around: eSequenceEnded has ordinal 19 of 20 values, so (19 + 1) % 20 gives
            // eStartSequence. The walk never takes that step, because eSequenceEnded posts no
            // further continue message.
            return vals[(this.ordinal()+1) % vals.length];
        }
    };

    /**
     * Null until START_PERMISSION_SECTION is handled, which onResume uses to tell that the walk
     * has not begun.
     */
    private EnumPermissionSequence mPermissionRequestState;

    /**
     * Shared refusal dialog, built in onCreate before the first walk message is posted; its text
     * is replaced each time before it is shown.
     */
    private AlertDialog mAlertDialogPermission;

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case START_PERMISSION_SECTION:  //this is the entry point
                mPermissionRequestState = EnumPermissionSequence.eStartSequence;
                handleAppPermissions();
                return true;
            case PERMISSION_STATE_CONTINUE:
                // Advances exactly one state per message, so a run of skipped states is crossed
                // one handler message at a time.
                mPermissionRequestState = mPermissionRequestState.nextState();
                handleAppPermissions();
                return true;
        }

        return false;
    }

    /**
     * Explains a permission before the system prompt. OK sends the real request, answered in
     * onRequestPermissionsResult. Cancel goes straight to the refusal dialog with the permission
     * string inserted as given, and the walk stays at this state.
     */
    private void showPermissionExplainDialog(final String explain, final String permission){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(explain)
                .setCancelable(false)
                .setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> {

                    mAlertDialogPermission.setMessage(getResources().getString(R.string.dialog_permission_missing_message,permission,getString(R.string.app_name)));
                    mAlertDialogPermission.show();
                })
                .setPositiveButton(R.string.common_ok, (dialogInterface, i) -> ActivityCompat.requestPermissions(MiLABXSplashActivity.this,
                        new String[]{permission},
                        PERMISSIONS_REQUEST))
                .create();
        dialog.show();
    }

    /**
     * Hands one permission to SystemUtils.checkPermission and reacts to whichever listener
     * callback it invokes. An empty details string means the request is made with no explanation
     * dialog. Only onPermissionGranted moves the walk on; the previously-denied and disabled
     * callbacks show the refusal dialog and leave the state unchanged.
     */
    private void handlePermissionState(final String permission, final String details){
        SystemUtils.checkPermission(this, permission, new SystemUtils.PermissionAskListener() {
            @Override
            public void onPermissionAsk(String perm) {
                if(details.isEmpty()) {
                    ActivityCompat.requestPermissions(
                            MiLABXSplashActivity.this,
                            new String[]{perm},
                            PERMISSIONS_REQUEST);
                }else{
                    showPermissionExplainDialog(details, perm);
                }
            }

            @Override
            public void onPermissionPreviouslyDenied(String permission) {
                // Makes a readable name for the first placeholder:
                // android.permission.ACCESS_FINE_LOCATION becomes access fine location, and the
                // app name fills the second.
                mAlertDialogPermission.setMessage(String.format(
                        getResources().getString(R.string.dialog_permission_missing_message),
                        permission.replace("android.permission.","").toLowerCase().replace('_', ' '),
                        getResources().getString(R.string.app_name)));
                mAlertDialogPermission.show();
            }

            @Override
            public void onPermissionDisabled(String permission) {
                mAlertDialogPermission.setMessage(String.format(
                        getResources().getString(R.string.dialog_permission_missing_message),
                        permission.replace("android.permission.","").toLowerCase().replace('_', ' '),
                        getResources().getString(R.string.app_name)));
                mAlertDialogPermission.show();
            }

            @Override
            public void onPermissionGranted() {
                // Posted rather than called directly, so the next state runs in a fresh message
                // and onResume can see that a step is pending.
                MiLABXSplashActivity.mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
            }
        });
    }

    /**
     * Acts for the current state: it either calls handlePermissionState or posts
     * PERMISSION_STATE_CONTINUE to skip. Bluetooth connect, scan and advertise are asked only
     * above R (API 30), and the older BLUETOOTH and BLUETOOTH_ADMIN only up to R. The external
     * storage pair is asked only below R, and media audio and notifications from TIRAMISU (API 33)
     * on. AppUtils.isChrombook also skips the admin and both coarse-location states.
     */
    private void handleAppPermissions() {
        switch (mPermissionRequestState) {
            // No break: the start state falls through to the wake-lock check.
            case eStartSequence:
                //case it is already granted
            case eWakeLock:
                handlePermissionState(Manifest.permission.WAKE_LOCK, "");
                break;
            case eInternet:
                handlePermissionState(Manifest.permission.INTERNET, "");
                break;
            case eAccessNetworkState:
                handlePermissionState(Manifest.permission.ACCESS_NETWORK_STATE, getString(R.string.common_sound_use_policy_message));
                break;
            case eBluetooth:
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }else{
                    handlePermissionState(Manifest.permission.BLUETOOTH, "");
                }
                break;
            case eBluetoothAdmin:
                if(AppUtils.isChrombook(this) || Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                    break;
                }
                handlePermissionState(Manifest.permission.BLUETOOTH_ADMIN, "");
                break;
            case eBluetoothConnect:
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
                    handlePermissionState(Manifest.permission.BLUETOOTH_CONNECT, getString(R.string.common_bluetooth_policy_message));
                }else{
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }
                break;
            case eBluetoothScan:
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    handlePermissionState(Manifest.permission.BLUETOOTH_SCAN, "");
                }else{
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }
                break;
            case eBluetoothAdvertide:
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    handlePermissionState(Manifest.permission.BLUETOOTH_ADVERTISE, "");
                }else{
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }
                break;
            case eCoarseLocation:
                if(AppUtils.isChrombook(this)){
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }else{
                    handlePermissionState(Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.common_approximate_location_use_policy_message));
                }
                break;
            case eLocationExtraCommands:
                if(AppUtils.isChrombook(this)){
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }else{
                    handlePermissionState(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, getString(R.string.common_location_use_policy_message));
                }
                break;
            case eFineLocation:
                handlePermissionState(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.common_precise_location_use_policy_message));
                break;
            case eWriteExtStorage:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    handlePermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.common_media_use_policy_message));
                }else{
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }
                break;
            case eReadExtStorage:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    handlePermissionState(Manifest.permission.READ_EXTERNAL_STORAGE, "");
                }else{
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }
                break;
            case eRecordAudio:
                handlePermissionState(Manifest.permission.RECORD_AUDIO, getString(R.string.common_sound_use_policy_message));
                break;
            case eCamera:
                handlePermissionState(Manifest.permission.CAMERA, getString(R.string.common_camera_use_policy_message));
                break;
            case eReadMediaAudio:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    handlePermissionState(Manifest.permission.READ_MEDIA_AUDIO, getString(R.string.common_media_use_policy_message));
                }else{
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }
                break;
            case eAccelerometer:
                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                break;
            case ePostNotifications:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    handlePermissionState(Manifest.permission.POST_NOTIFICATIONS, getString(R.string.common_post_notifications_policy_message));
                }else{
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                }
                break;
            // Terminal state: nothing is posted, so the walk stops here.
            case eSequenceEnded:
                startMainActivity(false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case PERMISSIONS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                } else {
                    if(permissions != null && permissions.length > 0) {
                        mAlertDialogPermission.setMessage(String.format(
                                getResources().getString(R.string.dialog_permission_missing_message),
                                permissions[0].replace("android.permission.", "").toLowerCase().replace('_', ' '),
                                getString(R.string.app_name)));

                        mAlertDialogPermission.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Ignores newBase and attaches whatever Language.set returns for the application and the
        // selected language, so this screen's strings follow the chosen language.
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mHandler != null){
            if(mPermissionRequestState != null && mPermissionRequestState != EnumPermissionSequence.eSequenceEnded){
                if(!mHandler.hasMessages(PERMISSION_STATE_CONTINUE) && !mHandler.hasMessages(START_PERMISSION_SECTION)){
                    //if there is no message queued up
                    if(mAlertDialogPermission == null || !mAlertDialogPermission.isShowing()) {
                        handleAppPermissions();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView, as they must
        // precede adding content.
        this.setTheme(R.style.splashScreenTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        sInstance = this;
        final Intent intent = getIntent();

        // When opened with a data URI, the content's display name without its extension becomes
        // the external experiment name, and an open stream on it is stored on the application. A
        // missing file is ignored and the launch continues.
        if(MiLABXApplication.sharedInstance() != null) {
            ContentResolver contentResolver = MiLABXApplication.sharedInstance().getContentResolver();

            Uri uri = intent.getData();
            String fileName = null;
            if (uri != null) {
                fileName = uri.getLastPathSegment();
            }
            if (fileName != null && fileName.length() > 0) {
                String expName;
                try {
                    expName = AppUtils.getContentName(getContentResolver(), getIntent().getData());
                    // Strips only the last extension: lab1.data.csv gives lab1.data; a name whose
                    // only dot is at index 0, such as .csv, is kept whole.
                    int dotPosition = expName.lastIndexOf(".");
                    if (dotPosition > 0) {
                        expName = expName.substring(0, dotPosition);
                    }

                    MiLABXApplication.sharedInstance().setExternalExperimentName(expName);

                    InputStream input = contentResolver.openInputStream(uri);
                    MiLABXApplication.sharedInstance().setInputStream(input);

                } catch (FileNotFoundException e) {
                }

            }
        }

        // When already online the permission walk is skipped and this splash closes over the
        // main screen that is already running.
        if (!MiLABXApplication.sharedInstance().isApplicationOnline()) {
            // A launcher start of an activity that is not its task's root finishes at once,
            // without walking permissions.
            if (!isTaskRoot()
                    && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                    && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }

            //
            // Start Permission Handling
            //
            mHandler = new Handler(this);
            setContentView(R.layout.activity_milabx_splash);

            // Its OK button opens this app's system details page in a new task; the dialog cannot
            // be cancelled, so OK is the only way to close it.
            mAlertDialogPermission = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_permission_missing_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).create();
            mAlertDialogPermission.setCancelable(false);


            // The first state runs only when the handler processes this message, after onCreate
            // returns.
            mHandler.sendEmptyMessage(START_PERMISSION_SECTION);
        } else {
            startMainActivity(false);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isApplyEdgeToEdge() {
        return false;
    }


    /**
     * Acts only while the application is not flagged online, so a second call does nothing.
     * BuildConfig.IS_WORKBOOK_ENABLED picks the target, and the quick-start screen also gets the
     * QS_NORMAL_MODE ordinal as Mode. A failed start is ignored, but the online flag is still set
     * and this activity still finishes.
     */
    public void startMainActivity(boolean isInConnectingPhase){
        if (!MiLABXApplication.sharedInstance().isApplicationOnline()) {
            boolean isWorkbookEnabled = BuildConfig.IS_WORKBOOK_ENABLED;
            Intent main = new Intent(this, isWorkbookEnabled ? MiLABXHomeActivity.class : MiLABXQSMainActivity.class);
            if(!isWorkbookEnabled){
                main.putExtra("Mode", AppUtils.EnumAppState.QS_NORMAL_MODE.ordinal());
            }

            // Forwards exp_name only when this activity's own launch intent carries it.
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                String strExpName = bundle.getString(EXTRA_EXP_NAME);
                if(strExpName != null) {
                    main.putExtra(EXTRA_EXP_NAME, strExpName);
                }
            }

            main.putExtra(EXTRA_IN_CONNECTING_PHASE, isInConnectingPhase);
            try {
                startActivity(main);
            }catch (ActivityNotFoundException anfe){
            }
            MiLABXApplication.sharedInstance().setIsApplicationOnline(true);
            finish();
        }
    }
}
