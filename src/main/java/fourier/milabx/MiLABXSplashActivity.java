/*
 * Gates app start-up. It records an experiment opened through a content URI, walks a fixed chain
 * of runtime permission checks, then connects the logger and waits for the outcome before opening
 * the navigation screen. Each permission step ends by posting a message to mHandler, whose
 * callback advances the enum state and checks the next permission. The last state creates,
 * registers and connects the shared LoggerEventHandler. Connection, firmware and bootloader events
 * then either show a dialog or call startMainActivity, which unregisters the listeners, marks the
 * application online and finishes the splash. When the application is already online, onCreate
 * opens the navigation screen directly.
 */
package fourier.milabx;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;

import fourier.libui.dialog.progress.SpotsDialog;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.logger.LoggerEventHandler.ConnectionEvent;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class MiLABXSplashActivity extends AppCompatActivity implements
        Handler.Callback,
        LoggerEventHandler.onConnectionInitOk_Listener,
        LoggerEventHandler.onConnectionInitFailed_Listener,
        LoggerEventHandler.onDeviceOnDfuMode_Listener,
        LoggerEventHandler.onPlugChargerForFwUpdate_Listener,
        LoggerEventHandler.onFirmwareUpgradeStarted_Listener,
        LoggerEventHandler.onFirmwareUpgradeProgress_Listener,
        LoggerEventHandler.onFirmwareUpgradeEnded_Listener,
        LoggerEventHandler.onFirmwareUpgradeError_Listener,
        LoggerEventHandler.onBootloaderUpgradeStarted_Listener,
        LoggerEventHandler.onBootloaderUpgradeProgress_Listener,
        LoggerEventHandler.onBootloaderUpgradeEnded_Listener {

    /**
     * Extras key that startMainActivity copies from the launching intent to the navigation intent,
     * only when a string is stored under it.
     */
    private static final String EXTRA_EXP_NAME="exp_name";
    /**
     * Key for the boolean handed to the navigation screen; every call in this class passes false.
     */
    private static final String EXTRA_IN_CONNECTING_PHASE = "isInConnectingPhase";
    private static final String TAG = MiLABXSplashActivity.class.getName();
    /**
     * Assigned at the start of onCreate, so it is also set for launches that finish straight away
     * or go directly to the navigation screen.
     */
    public static MiLABXSplashActivity sInstance;
    private Thread mLoadingThread;
    /**
     * Message code that restarts the permission chain from eStartSequence; it is a Handler message
     * code, separate from the permission request code that shares the value 1.
     */
    private static final int START_PERMISSION_SECTION = 1;
    /**
     * Created in onCreate with this activity as its callback, so both message codes are handled by
     * handleMessage on the thread that ran onCreate.
     */
    public static Handler mHandler;
    /**
     * Set when a bootloader upgrade starts, so the next firmware upgrade message reads "(2/2)"
     * instead of "(1/1)"; it is cleared once used.
     */
    private boolean mIsBootWasUpdated = false;
    /**
     * Set when the logger reports that the initial connection failed.
     */
    private boolean mInitialConnectionFaild = false;
    private static final int PERMISSION_STATE_CONTINUE = 2;
    /**
     * These three dialogs are built in onCreate only on the normal start-up path; when the
     * application is already online they stay null.
     */
    private AlertDialog mAlertDialogPermission, mAlertDialog, mFirmwareUpgradeDialog;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int PERMISSIONS_REQUEST=1;

    // enum of the permissions request
    enum EnumPermissionSequence {
        /**
         * Constant order is the order of the checks. eStartSequence and eWakeLock both check
         * WAKE_LOCK, and eAccelerometer checks nothing and only advances.
         */
        eStartSequence,
        eWakeLock,
        eMapsReceive,
        eBluetooth,
        eBluetoothAdmin,
        eFineLocation,
        eCoarseLocation,
        eLocationExtraCommands,
        eInternet,
        eWriteExtStorage,
        eReadPhoneState,
        eRecordAudio,
        eAccessNetworkState,
        eCamera,
        eAccelerometer,
        eSequenceEnded;

        /**
         * Cached because each values() call returns a fresh array.
         */
        private static EnumPermissionSequence[] vals = values();
        EnumPermissionSequence nextState()
        {
            // Adds one and wraps with a modulo. With 16 constants, eAccelerometer (ordinal 14)
            // goes to eSequenceEnded (15), and eSequenceEnded goes to eStartSequence (0).
            return vals[(this.ordinal()+1) % vals.length ];
        }
    }

    /**
     * The same array is passed to register at eSequenceEnded and to unregister in
     * startMainActivity and onDestroy, so the subscribed and unsubscribed event sets match.
     */
    private static ConnectionEvent[] connectionEvents = new ConnectionEvent[] {
            ConnectionEvent.CONNECTION_INIT_EVENT,
            ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT,
            ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT,
            ConnectionEvent.CONNECTION_DEVICE_DFU_EVENT,
            ConnectionEvent.CONNECTION_PLUG_CHARGER_FOR_FW_UPDATE_EVENT,
            ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_STARTED_EVENT,
            ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_PROGRESS_EVENT,
            ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_END_EVENT,
            ConnectionEvent.CONNECTION_FIRMWARE_UPDATE_ERROR_EVENT,
            ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_STARTED_EVENT,
            ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_PROGRESS_EVENT,
            ConnectionEvent.CONNECTION_BOOTLOADER_UPDATE_END_EVENT,
    };

    /**
     * Returns true only for the two permission codes; any other code returns false, so the
     * Handler's own handleMessage also gets the message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;

        switch( msg.what )
        {
            // START PERMISSION SECTION
            case START_PERMISSION_SECTION:
                // Resets the chain. A grant at eStartSequence advances to eWakeLock, so WAKE_LOCK
                // is checked twice before eMapsReceive.
                mPermissionRequestState = EnumPermissionSequence.eStartSequence;
                handleAppPermissions();
                handled = true;
                break;
            case PERMISSION_STATE_CONTINUE:
                // Moves one step per message. For example, a grant at eBluetooth posts
                // PERMISSION_STATE_CONTINUE and the next check is BLUETOOTH_ADMIN.
                mPermissionRequestState = mPermissionRequestState.nextState();
                handleAppPermissions();
                handled = true;
                break;
            // END PERMISSION SECTION

            default:
                break;
        }

        return handled;

    }

    // the state of the permission request
    EnumPermissionSequence mPermissionRequestState;

    /**
     * SystemUtils.checkPermission answers through one of four callbacks. Only a grant advances at
     * once. An ask advances later, through onRequestPermissionsResult. Both denial cases show
     * mAlertDialogPermission, whose OK finishes the activity, so the chain stops there.
     */
    void handlePermissionState(String androidPermission) {
        SystemUtils.checkPermission(this, androidPermission, new SystemUtils.PermissionAskListener() {
            /* Callback method from PermissionAskListener
             * Called when the app should ask for a permission from the user
             *
             * @param permission is the permission whitch the app want to ask
             */
            @Override
            public void onPermissionAsk(String androidPermission) {
                // Asks for one permission at a time under PERMISSIONS_REQUEST; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(MiLABXSplashActivity.this, new String[]{androidPermission}, PERMISSIONS_REQUEST);
            }

            /* Callback method from PermissionAskListener
             * Called when the app was previously denied from accessing a permission from the user
             *
             * @param permission is the permission whitch the app want to ask
             */
            @Override
            public void onPermissionPreviouslyDenied(String androidPermission) {
                // The format arguments are the raw permission string and the app name.
                mAlertDialogPermission.setMessage( String.format(getResources().getString(R.string.dialog_permission_missing_message), androidPermission,getString(R.string.app_name_milabx)) );
                mAlertDialogPermission.show();
            }

            /* Callback method from PermissionAskListener
             * Called when the app was previously denied from accessing a permission from the user and the user chose not ask again
             *
             * @param permission is the permission whitch the app want to ask
             */
            @Override
            public void onPermissionDisabled(String androidPermission) {
                mAlertDialogPermission.setMessage( String.format(getResources().getString(R.string.dialog_permission_missing_message), androidPermission, getString(R.string.app_name_milabx)) );
                mAlertDialogPermission.show();
            }
            /* Callback method from PermissionAskListener
             * Called when the app have the permission
             *
             */
            @Override
            public void onPermissionGranted() {
                // Posting instead of calling handleAppPermissions directly means a run of
                // already-granted permissions does not nest calls; each step runs as its own
                // message.
                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
            }
        });
    }

    // handle the permission requests on app start
    private void handleAppPermissions()
    {
        switch (mPermissionRequestState) {
            case eStartSequence:
            case eWakeLock:
                AppUtils.Log(true, TAG, "--- [ eStartSequence &  eWakeLock ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.WAKE_LOCK);
                break;
            case eMapsReceive:
                AppUtils.Log(true, TAG, "--- [ eMapsReceive ]", Log.DEBUG);
                // An app-defined permission string, checked the same way as the platform ones.
                handlePermissionState("fourier.milabx.permission.MAPS_RECEIVE");
                break;
            case eBluetooth:
                AppUtils.Log(true, TAG, "--- [ eBluetooth ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.BLUETOOTH);
                break;
            case eBluetoothAdmin:
                AppUtils.Log(true, TAG, "--- [ eBluetoothAdmin ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.BLUETOOTH_ADMIN);
                break;
            case eFineLocation:
                AppUtils.Log(true, TAG, "--- [ eFineLocation ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case eCoarseLocation:
                AppUtils.Log(true, TAG, "--- [ eCoarseLocation ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case eLocationExtraCommands:
                AppUtils.Log(true, TAG, "--- [ eLocationExtraCommands ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
                break;
            case eInternet:
                AppUtils.Log(true, TAG, "--- [ eInternet ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.INTERNET);
                break;
            case eWriteExtStorage:
                AppUtils.Log(true, TAG, "--- [ eWriteExtStorage ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case eReadPhoneState:
                AppUtils.Log(true, TAG, "--- [ eReadPhoneState ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.READ_PHONE_STATE);
                break;
            case eRecordAudio:
                AppUtils.Log(true, TAG, "--- [ eRecordAudio ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.RECORD_AUDIO);
                break;
            case eAccessNetworkState:
                AppUtils.Log(true, TAG, "--- [ eAccessNetworkState ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.ACCESS_NETWORK_STATE);
                break;
            case eCamera:
                AppUtils.Log(true, TAG, "--- [ eCamera ]", Log.DEBUG);
                handlePermissionState(android.Manifest.permission.CAMERA);
                break;
            case eAccelerometer:
                AppUtils.Log(true, TAG, "--- [ eAccelerometer ]", Log.DEBUG);
                // There is no Android permission to check here, so the state is skipped by posting
                // straight on to eSequenceEnded.
                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                break;
            case eSequenceEnded:
                AppUtils.Log(true, TAG, "--- [ eSequenceEnded ]", Log.DEBUG);
                // Order matters: the instance is created with this activity, listeners are
                // registered, and only then is connect called, so connection events raised by
                // connect find this activity subscribed.
                LoggerEventHandler.sharedInstance().createInstance(MiLABXSplashActivity.this);
                LoggerEventHandler.sharedInstance().registerConnectionListener(MiLABXSplashActivity.this, connectionEvents);
                LoggerEventHandler.sharedInstance().connect();
                break;
        }
    }

    /**
     * Builds, from two string resource ids, a dialog whose single button still goes to the
     * navigation screen; the caller must show it.
     */
    private AlertDialog createLoggerConnectionFailureDialog(int title, int bodyMessage){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MiLABXSplashActivity.this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(title));

        // set dialog message
        alertDialogBuilder
                .setMessage(getResources().getString(bodyMessage))
                .setNegativeButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startMainActivity(false);
                    }
                })
                ;

        return alertDialogBuilder.create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant resumes the chain by posting the next step, just as
                    // onPermissionGranted does.
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                } else {
                    // A refusal names permissions[0] in the dialog whose OK finishes the activity.
                    // If the arrays are empty, no dialog is shown and no message is posted.
                    if( permissions != null ){
                        if(permissions.length > 0){
                            mAlertDialogPermission.setMessage( String.format(getResources().getString(R.string.dialog_permission_missing_message), permissions[0], getString(R.string.app_name_milabx)) );
                            mAlertDialogPermission.show();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are also removed in startMainActivity; this covers a splash destroyed without
        // reaching it.
        LoggerEventHandler.sharedInstance().unregisterConnectionListener(MiLABXSplashActivity.this, connectionEvents);
        SystemUtils.GC();
    }

    // On new intent
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        AppUtils.Log(true, TAG, "onNewIntent()", Log.DEBUG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash theme is set before super.onCreate so it applies to the window being created.
        setTheme(R.style.splashScreenTheme);
        super.onCreate(savedInstanceState);
        // Published before the permission sequence.
        sInstance = this;
        SystemUtils.unlockScreen(this);
        AppUtils.Log(true, TAG, "onCreate()", Log.DEBUG);
        Intent intent = getIntent();
        ContentResolver resolver = MiLABXApplication.sharedInstance().getContentResolver();
        InputStream stream = null;
        Uri uri = intent.getData();
        // The last path segment only serves as a non-empty test; the display name comes from
        // AppUtils.getContentName.
        String uriString = (uri != null) ? uri.getLastPathSegment() : null;
        if (uriString != null && uriString.length() > 0){
            try {
                Uri uri_return = getIntent().getData();
                String pathStr = AppUtils.getContentName(getContentResolver(), uri_return);

                String filename = pathStr;
                // Strips the extension: "lab.xml" becomes "lab". The pos > 0 test leaves names
                // with no dot, or with only a leading dot such as ".cfg", unchanged.
                int pos = filename.lastIndexOf(".");
                if (pos > 0) {
                    filename = filename.substring(0, pos);
                }

                MiLABXApplication.sharedInstance().setExternalExperimentName(filename);

                // The stream is opened through the application's resolver and handed to the
                // application object, which holds it after this activity finishes.
                stream = resolver.openInputStream(uri);

                AppUtils.Log(true, TAG, "Start activity for " + pathStr + " experiment", Log.DEBUG);
                MiLABXApplication.sharedInstance().setInputStream(stream);

            } catch (FileNotFoundException e) {
                // On FileNotFoundException only the trace is printed; the experiment name set
                // above stays even though no stream is stored.
                e.printStackTrace();
            }
        }
        if( !MiLABXApplication.sharedInstance().isApplicationOnline() ){
            AppUtils.Log(true, TAG, "Start normal flow", Log.DEBUG);

            // A launcher start with ACTION_MAIN that is not the task root closes itself at once
            // instead of running start-up again.
            if( !isTaskRoot() ) {
                if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    if( getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN) ) {
                        finish();
                        return;
                    }
                }
            }

            // The handler must exist before the first message is sent below, and the permission
            // callbacks post to it.
            mHandler = new Handler(this);

            // Window features must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_splash);

            mFirmwareUpgradeDialog = new SpotsDialog.Builder()
                    .setContext(MiLABXSplashActivity.this)
                    .setTheme(R.style.Custom)
                    .setMessage(R.string.app_name_milabx)
                    .build();

            // Not cancelable, so the only way out is OK, which finishes the splash.
            mAlertDialogPermission = new AlertDialog.Builder(MiLABXSplashActivity.this)
                    .setTitle(R.string.dialog_permission_missing_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            // Shown on connection failure. No finishes and quits the app; the positive button
            // continues to the navigation screen with no connection.
            mAlertDialog = new AlertDialog.Builder(MiLABXSplashActivity.this)
                    .setTitle(R.string.app_name_milabx)
                    .setCancelable(false)
                    .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            SystemUtils.quit();
                        }
                    })
                    .setPositiveButton(R.string.dialog_close_connection_while_running_continue_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startMainActivity(false);
                        }
                    })
                    .create();

            // Queued rather than run here, so the chain starts after onCreate returns.
            mHandler.sendEmptyMessage(START_PERMISSION_SECTION);
        } else {
            // Already online: permissions and logger connection are skipped entirely.
            startActivity(new Intent(this, MiLABXNavigationActivity.class));
            finish();
        }
    }

    /**
     * Shared exit from the splash, reached from connection success, firmware end or error, and
     * dialog buttons. It always marks the application online and finishes, even if the navigation
     * activity fails to start.
     */
    public void startMainActivity( boolean isInConnectingPhase )
    {
        // Unregisters first so later logger events no longer reach this finishing activity.
        LoggerEventHandler.sharedInstance().unregisterConnectionListener(MiLABXSplashActivity.this, connectionEvents);
        AppUtils.refreshSensorsColors();
        Intent milabActivity = new Intent(MiLABXSplashActivity.this, MiLABXNavigationActivity.class);
        // Of all the incoming extras, only exp_name is forwarded.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            String exp_name = extras.getString(EXTRA_EXP_NAME);
            if (exp_name != null)
                milabActivity.putExtra(EXTRA_EXP_NAME, exp_name);
        }else
            AppUtils.Log(true, TAG, "activated without extra: " +EXTRA_EXP_NAME , Log.DEBUG);

        milabActivity.putExtra(EXTRA_IN_CONNECTING_PHASE, isInConnectingPhase);

        AppUtils.Log(true, TAG, "starting milab activity", Log.DEBUG);
        try {
            startActivity(milabActivity);
        } catch (ActivityNotFoundException exc) {
            AppUtils.Log(true, TAG, "Milab activity not found!!!" , Log.DEBUG);
        }

        if (mLoadingThread != null) {
            try {
                // mLoadingThread is interrupted and dropped only when set.
                mLoadingThread.interrupt();
                mLoadingThread = null;
            } catch (Exception e) {
            }
        }

        // set as online
        MiLABXApplication.sharedInstance().setIsApplicationOnline(true);

        // finish the current splash
        MiLABXSplashActivity.this.finish();
    }

    @Override
    public void ConnectionEvents_ConnectionInitOk( CDeviceStatus iStatus)
    {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeStarted ]", Log.DEBUG);
        // A successful initial connection goes straight to the navigation screen.
        startMainActivity(false);
    }

    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeStarted ]", Log.DEBUG);
        mInitialConnectionFaild = true;
        // when bluetooth is available - show connection error dialog
        if( mAlertDialog != null ){
            mAlertDialog.setMessage(getResources().getString(R.string.dialog_comFailed_text_whenBTAvilable));
            mAlertDialog.show();
        }
    }

    @Override
    public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection iConnection) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeStarted ]", Log.DEBUG);
    }

    @Override
    public void ConnectionEvents_plugChargerForFwUpdate() {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeStarted ]", Log.DEBUG);
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeStarted(int iTotalSteps) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeStarted ]", Log.DEBUG);
        String title = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
        String message = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg);
        // Example: bootloader start sets the flag, so this message ends "(2/2)" and the flag is
        // cleared; a firmware upgrade with no bootloader stage ends "(1/1)".
        if( mIsBootWasUpdated ) {
            message += "\n(2/2)";
            mIsBootWasUpdated = false;
        } else {
            message += "\n(1/1)";
        }

        // The dialog is dismissed and shown again so the new message is displayed.
        if( mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing() )
            mFirmwareUpgradeDialog.dismiss();
        mFirmwareUpgradeDialog.setMessage(message);
        // Not cancelable, so the user cannot dismiss it while the upgrade runs.
        mFirmwareUpgradeDialog.setCancelable(false);
        mFirmwareUpgradeDialog.show();
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeProgress(int iCompletedSteps) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_firmwareUpgradeProgress ]", Log.DEBUG);
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeEnded(boolean completedSuccessfully) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_firmwareUpgradeEnded ]", Log.DEBUG);
        if( mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing() )
            mFirmwareUpgradeDialog.dismiss();
        // The navigation screen opens whatever completedSuccessfully says.
        startMainActivity(false);
    }

    @Override
    public void ConnectionEvents_firmwareUpgradeError(boolean iFatalError) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_firmwareUpgradeError ]", Log.DEBUG);
        if( mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing() )
            mFirmwareUpgradeDialog.dismiss();
        // Fatal or not, an upgrade error also proceeds to the navigation screen.
        startMainActivity(false);
    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeStarted(int iTotalSteps) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeStarted ]", Log.DEBUG);
        mIsBootWasUpdated = true;
        String title = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
        String message = getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg);
        // Only sets the flag and the dialog text; show is not called here, and the dialog is shown
        // by firmwareUpgradeStarted.
        message += "\n(1/2)";
        mFirmwareUpgradeDialog.setTitle(title);
        mFirmwareUpgradeDialog.setMessage(message);
    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeProgress(int iCompletedSteps) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeProgress ]", Log.DEBUG);
    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeEnded(boolean completedSuccessfully) {
        AppUtils.Log(true, TAG, "--- [ ConnectionEvents_bootloaderUpgradeEnded ]", Log.DEBUG);
        // Only dismisses the dialog; it does not navigate, unlike the firmware end and error
        // handlers.
        if( mFirmwareUpgradeDialog != null && mFirmwareUpgradeDialog.isShowing() )
            mFirmwareUpgradeDialog.dismiss();
    }
}
