/*
 * Lists the loggers the tablet can reach over USB, classic Bluetooth and BLE, grouped under header
 * rows in a two-level list, and connects to the one the user taps. DataProvider rebuilds the whole
 * tree on each notifyDataSetChanged, using LoggerEventHandler's paired-device names and active
 * connection, and ListAdapter draws it by reading the provider through the activity. A tap marks
 * the item as connecting and shows a progress dialog. Half a second later connectLogic starts the
 * link and arms a ten-second check of mCommunicationStarted, which onHandShakeArrived sets.
 * Failure callbacks and timeouts end in showErrorMessage, which resets the pending item, shows a
 * toast and disconnects. Listeners and the Bluetooth receiver are registered in onCreate and
 * removed in onDestroy.
 */
package fourier.milab.ui.common.activity.connection;

import static com.talvatra.lab_mate.LabmatesHandler.gLoggerWasReseted;
import static fourier.milab.ui.logger.LoggerEventHandler.getTabletType;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.BidiFormatter;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.Utils;

import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.MultiLevelListDataProvider;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.logger.LoggerEventHandler.onBleDeviceConnected_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onBleDeviceDisconnected_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onBleDeviceFailedToConnect_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onBleDevicesDiscovered_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onBluetoothDeviceConnectionFinished_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onComFailed_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onConnectionInitFailed_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onConnectionInitOk_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onFirmwareUpdateError_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onFirmwareUpdateFinished_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onFirmwareUpdateProgress_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onFirmwareUpdateStarted_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onGoodByeSent_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onHandShakeArrived_Listener;
import fourier.milab.ui.logger.LoggerEventHandler.onShuttingDown_Listener;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Handles logger, connection and firmware-update callbacks from LoggerEventHandler. Most handlers
 * move onto the UI thread with runOnUiThread before they touch dialogs, toasts or the list.
 * Several interface methods are left empty because this screen only reacts to success, failure and
 * progress.
 */
public class MiLABXConnectionActivity extends MiLABXBaseActivity implements onHandShakeArrived_Listener,
        onComFailed_Listener, onGoodByeSent_Listener, onShuttingDown_Listener, onFirmwareUpdateStarted_Listener,
        onFirmwareUpdateProgress_Listener, onFirmwareUpdateFinished_Listener, onFirmwareUpdateError_Listener, onConnectionInitOk_Listener,
        onConnectionInitFailed_Listener, onBleDevicesDiscovered_Listener, onBleDeviceConnected_Listener,
        onBleDeviceFailedToConnect_Listener, onBleDeviceDisconnected_Listener, onBluetoothDeviceConnectionFinished_Listener {
    /**
     * Passed to requestPermissions in onStart and matched in onRequestPermissionsResult. Both
     * places must use the same value or the permission answer is ignored.
     */
    public static final int BLUETOOTH_REQUEST_CODE = 1;

    ImageButton imageButton_Close;
    /**
     * The device row the user last tapped. It stays set until onHandShakeArrived moves it into
     * itemObject_LastConnection and clears it. showErrorMessage returns at once while it is null,
     * so failures reported after a successful handshake, or with no tap pending, change nothing
     * here.
     */
    ItemObject itemObject_RequestedConnection;
    /**
     * Set either by a successful handshake or by DataProvider when a paired name equals the active
     * connection name. It is cleared before a BLE connect starts.
     */
    ItemObject itemObject_LastConnection;

    /**
     * Registered in onCreate and unregistered in onDestroy with this same array, so any event
     * added here must also be handled by one of the implemented listener interfaces.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{
            LoggerEventHandler.LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_PROGRESS_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_ERROR_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_FIRMWARE_UPDATE_FINISHED_EVENT
    };

    /**
     * Connection events handled by this activity. They go through the same register and unregister
     * pairing as communicationEvents.
     */
    LoggerEventHandler.ConnectionEvent[] connectionEvents = new LoggerEventHandler.ConnectionEvent[]{
            LoggerEventHandler.ConnectionEvent.CONNECTION_INIT_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_DISCOVERED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT
    };
    ImageButton imageButton_Back;
    TextView textView_Title;
    TextView textView_GoToSettings;
    RelativeLayout layout_NoConnection;
    MultiLevelListView listView_ConnectedDevices;

    TextView textView_BluetoothStatus;

    /**
     * The adapter reads sub-items through dataProvider_ConnectedDevices, so both must exist before
     * the list view asks for rows.
     */
    ListAdapter listView_Adapter;
    DataProvider dataProvider_ConnectedDevices;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the selected language before any layout is inflated, so every
        // getString call in this screen uses that locale.
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }

    /**
     * Taken from the "Mode" extra and 0 when no extras are given. Any nonzero value makes
     * DataProvider drop the classic Bluetooth header group.
     */
    int mMode = 0;

    /**
     * registerForActivityResult has to run before the activity is started, and initialising it as
     * a field satisfies that. The callback only returns the grant flag.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> isGranted.booleanValue());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_milabx_connection);

        // A missing intent or missing extras leave mMode at its default of 0.
        Intent in = getIntent();
        if (in != null) {
            Bundle bundle = in.getExtras();
            if (bundle != null) {
                mMode = bundle.getInt("Mode");
            }
        }

        // LoggerEventHandler gets the application context rather than this activity, so the shared
        // handler keeps no reference to a destroyed screen.
        LoggerEventHandler.sharedInstance().setContext(getApplicationContext());

        // This screen applies nothing; connecting happens right away on tap, so the shared
        // header's apply button is hidden.
        findViewById(R.id.imageButton_Apply).setVisibility(View.GONE);

        textView_Title = (TextView) findViewById(R.id.textView_Title);
        textView_Title.setText(R.string.app_connected_devices);

        imageButton_Close = (ImageButton) findViewById(R.id.imageButton_Close);
        imageButton_Close.setOnClickListener(v -> finish());

        imageButton_Back = (ImageButton) findViewById(R.id.imageButton_Back);
        imageButton_Back.setOnClickListener(v -> finish());

        layout_NoConnection = (RelativeLayout) findViewById(R.id.layout_NoConnection);
        textView_GoToSettings = (TextView) layout_NoConnection.findViewById(R.id.textView_GoToSettings);
        textView_GoToSettings.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));

        textView_BluetoothStatus = findViewById(R.id.textView_BluetoothStatus);

        // The provider is built before the adapter because getSubObjects and isExpandable reach it
        // through the activity. setDataItems then fills the first version of the tree.
        dataProvider_ConnectedDevices = new DataProvider(this);
        listView_Adapter = new ListAdapter(this);
        listView_ConnectedDevices = (MultiLevelListView) findViewById(R.id.listView_Devices);
        listView_ConnectedDevices.setAdapter(listView_Adapter);
        listView_Adapter.setDataItems(dataProvider_ConnectedDevices.dataSource());
        listView_ConnectedDevices.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
                // Group headers are built with type -1 and ignore taps. Device rows go on to the
                // connect flow.
                itemObject_RequestedConnection = (ItemObject) item;
                if (itemObject_RequestedConnection.type == -1) {
                    return;
                }
                // Status -1 makes getViewForObject show the connecting text. DataProvider copies
                // it by name onto the rebuilt row, because every rebuild creates new ItemObject
                // instances.
                itemObject_RequestedConnection.status = -1;
                notifyDataSetChanged();

                AlertDialog.Builder builder = new AlertDialog.Builder(MiLABXConnectionActivity.this);
                builder.setTitle(getResources().getString(R.string.app_name));
                // Type 0 is the USB row and gets the USB-specific hint. Every other type shares
                // the general hint.
                if (itemObject_RequestedConnection.type == 0) {
                    builder.setMessage(getResources().getString(R.string.common_download_progress_message) + "\n" +
                            getResources().getString(R.string.common_com_when_usb_avilable));
                } else {
                    builder.setMessage(getResources().getString(R.string.common_download_progress_message) + "\n" +
                            getResources().getString(R.string.common_com_when_avilable));
                }
                builder.setView(new ProgressBar(MiLABXConnectionActivity.this));
                // Kept in a field so the USB timeouts, showErrorMessage and showOkMessage can
                // dismiss it. The dismiss listener redraws the list so the row leaves its
                // connecting state.
                dialog = builder.show();
                dialog.setOnDismissListener(dialog -> {
                    notifyDataSetChanged();
                });

                // The 500 ms delay lets the dialog appear before the connect call starts. Posting
                // on mHandler lets onDestroy cancel the call if the screen closes first.
                mHandler.postDelayed(() -> connectLogic(itemObject_RequestedConnection), 500);
            }

            @Override
            public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {

            }
        });

        // Sets the starting visibility from the current adapter state. The broadcast receiver
        // keeps it updated afterwards.
        boolean on = SystemUtils.isBluetoothEnabled();
        textView_BluetoothStatus.setText(on ? "Bluetooth enabled" : "Bluetooth disabled");
        layout_NoConnection.setVisibility(on ? View.GONE : View.VISIBLE);
        listView_ConnectedDevices.setVisibility(on ? View.VISIBLE : View.GONE);

        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().registerConnectionListener(this, connectionEvents);

        // The receiver reacts only to state changes and found devices. The discovery started and
        // finished actions reach onReceive but fall through without effect.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When startBleDevicesScan returns false on API 23 or later, the user either sees the
        // rationale dialog or is asked for BLUETOOTH_SCAN. On older versions nothing further
        // happens.
        if (!LoggerEventHandler.sharedInstance().startBleDevicesScan(this)) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                    showNoBluetoothPermissionDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            BLUETOOTH_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * A single OK button with no listener, so dismissing it takes no further action.
     */
    void showNoBluetoothPermissionDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(getString(R.string.dialog_permission_missing_title));
        dlgAlert.setMessage(getString(R.string.bluetooth_permission_missing));
        dlgAlert.setNeutralButton(getString(R.string.common_ok), null);
        dlgAlert.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which happens when the request is interrupted, counts as a
        // denial and shows the missing-permission dialog.
        switch (requestCode) {
            case BLUETOOTH_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LoggerEventHandler.sharedInstance().startBleDevicesScan(this);
                } else {
                    showNoBluetoothPermissionDialog();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Receiver, listeners and the pending connect and timeout calls are removed here, so
        // callbacks can reach this activity until it is destroyed.
        super.onDestroy();
        // Clearing queued runnables first stops a pending connectLogic call or ten-second timeout
        // from touching dialogs and views after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(broadcastReceiver);
        // The BLE scan was started in onStart and is stopped only here, so it keeps running while
        // the activity sits in the background.
        LoggerEventHandler.sharedInstance().stopBleDeviceScan();
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().unregisterConnectionListener(this, connectionEvents);
        SystemUtils.GC();
    }

    @Override
    public void onFirmwareUpdateStarted(int total_progress) {
        runOnUiThread(() -> {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setMessage(getString(R.string.common_download_progress_message));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(total_progress);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        });
    }

    @Override
    public void onFirmwareUpdateProgress(int progress) {
        // Progress that arrives before any update-started event has no dialog to update and is
        // dropped.
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void onFirmwareUpdateFinished(boolean success) {
        runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            DialogUtils.createAlertWithOneButton(this, "",
                    getString(R.string.update_fw_successful_please_reconnect_again),
                    getString(R.string.common_ok),
                    null).show();
        });
    }

    @Override
    public void onFirmwareUpdateError(boolean error) {
        runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            DialogUtils.createAlertWithOneButton(this, "",
                    getString(R.string.update_fw_failed),
                    getString(R.string.common_ok),
                    null).show();
        });
    }

    /**
     * Created lazily by onFirmwareUpdateStarted and kept for the activity's lifetime.
     */
    ProgressDialog mProgressDialog = null;

    int mUpdateFirmwareTotalPacket = 1;

    /**
     * The connecting dialog from the last tap. The USB timeouts dismiss it and set it to null,
     * while showErrorMessage and showOkMessage only dismiss it.
     */
    Dialog dialog;
    boolean mCommunicationStarted = false;
    /**
     * Created during construction on the main thread, so its posted runnables run on the UI
     * thread.
     */
    Handler mHandler = new Handler();

    /**
     * Starts the link that matches the row type and then checks, ten seconds later, whether a
     * handshake arrived. For example, a Bluetooth row tapped at time 0 is connected at 0.5 s and
     * judged at 10.5 s. A null row does nothing.
     */
    void connectLogic(ItemObject obj) {
        if (obj == null) {
            return;
        }

        // Set by onHandShakeArrived; checked after a 10 s timeout
        mCommunicationStarted = false;

        // USB rows call connectToUsb with no argument. Their timeout dismisses the connecting
        // dialog whether or not the handshake came.
        if (obj.type == 0) {
            gLoggerWasReseted = false;
            LoggerEventHandler.sharedInstance().connectToUsb();

            mHandler.postDelayed(() -> {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // On timeout the row is marked -1 and then passed to showErrorMessage. That call
                // resets the pending request to 0 and disconnects, but only if
                // itemObject_RequestedConnection is still set, which the handshake would have
                // cleared.
                if (mCommunicationStarted == false) {
                    obj.status = -1;
                    showErrorMessage(-1, EnumConnectionType.eConnectedWithUsb);
                }

            }, 10000);
        } else if (obj.type == 1) {
            // Classic Bluetooth connects by the paired name shown in the row. Its timeout leaves
            // closing the dialog to showErrorMessage.
            gLoggerWasReseted = false;
            LoggerEventHandler.sharedInstance().connectToBluetoothDevice(obj.name);
            mHandler.postDelayed(() -> {
                if (mCommunicationStarted == false) {
                    obj.status = -1;
                    showErrorMessage(-1, EnumConnectionType.eConnectedWithBlueTooth);
                }
            }, 10000);
        } else if (obj.type == 2) {
            // A BLE attempt forgets the previous connection before connecting by name.
            itemObject_LastConnection = null;
            gLoggerWasReseted = false;
            LoggerEventHandler.sharedInstance().connectToBleDevice(obj.name);
            mHandler.postDelayed(() -> {
                if (mCommunicationStarted == false) {
                    obj.status = -1;
                    showErrorMessage(-1, EnumConnectionType.eConnectedWithBle);
                }
            }, 10000);
        } else {
            // Reached by type 3 USB-device rows and by any other type. It uses the
            // connectToUsb(false) variant with the same dismiss-then-check timeout as USB.
            gLoggerWasReseted = false;
            LoggerEventHandler.sharedInstance().connectToUsb(false);

            mHandler.postDelayed(() -> {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                if (mCommunicationStarted == false) {
                    obj.status = -1;
                    showErrorMessage(-1, EnumConnectionType.eConnectedWithUsb);
                }
            }, 10000);
        }
    }

    @Override
    public void onBluetoothDeviceConnectionFinished(String deviceName, boolean success) {
        if (!success) {
            runOnUiThread(() -> showErrorMessage(EnumCommFailedReason.COMM_FAILED_GENERIC.ordinal(), EnumConnectionType.eConnectedWithBlueTooth));
        }
    }

    /**
     * Rebuilds the entire tree from the provider and redraws it. Locking on the adapter keeps
     * callbacks from several threads from interleaving a rebuild with a redraw.
     */
    void notifyDataSetChanged() {
        synchronized (listView_Adapter) {
            listView_Adapter.setDataItems(dataProvider_ConnectedDevices.dataSource());
            listView_Adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGoodByeSent() {
    }

    @Override
    public void onBleDevicesDiscovered(ArrayList<String> list, boolean result) {
        runOnUiThread(() -> notifyDataSetChanged());
    }

    @Override
    public void onBleDeviceConnected(String deviceName) {

    }

    @Override
    public void onBleDeviceFailedToConnect(int err_type) {
        runOnUiThread(() -> showErrorMessage(err_type, EnumConnectionType.eConnectedWithBle));
    }

    @Override
    public void onBleDeviceDisconnected(String name) {
    }

    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason err_type) {
        EnumConnectionType type = EnumConnectionType.eConnectedWithUsb;
        if (LoggerEventHandler.sharedInstance() != null) {
            type = LoggerEventHandler.sharedInstance().getConnectionType();
        }
        EnumConnectionType finalType = type;
        runOnUiThread(() -> showErrorMessage(err_type.ordinal(), finalType));
    }

    @Override
    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus secondaryDeviceStatus) {

    }

    @Override
    public void onHandShakeArrived(CDeviceHandShake deviceHandShake) {
        gLoggerWasReseted = false;
        mCommunicationStarted = true;

        runOnUiThread(() -> {
            // Moves the pending row into the last-connection slot and marks it connected. Clearing
            // the pending row makes later error paths return early.
            if (itemObject_RequestedConnection != null) {
                itemObject_LastConnection = itemObject_RequestedConnection;
                itemObject_RequestedConnection = null;
                itemObject_LastConnection.status = 1;
            }

            // Clears the cached sensor selection before recomputing it from the newly connected
            // device, then lets the weather model handle the handshake.
            LoggerEventHandler.mSelectedSensorsListCache.clear();
            LoggerEventHandler.sharedInstance().updateSensorSelectionFromSelectionCache();
            WeatherStationModel.sharedInstance().handleHandshake();

            showOkMessage();

            // An update is offered only for an external USB logger whose firmware parses above 3
            // and has a newer version available. For example, "3.5" parses to 3.5, which passes
            // the first check.
            if (LoggerEventHandler.sharedInstance().isConnectedExternalUSBLogger()) {
                if (Utils.ParseFloatLocale(deviceHandShake.getFirmWareVersion()) > 3) {
                    if (LoggerEventHandler.sharedInstance().isNewerFWAvaible(deviceHandShake.getFirmWareVersion())) {
                        showLabMateUpdateDialog(deviceHandShake.getFirmWareVersion(), LoggerEventHandler.sharedInstance().getLastFWUpdateVersion());
                    }
                }
            }
        });
    }

    /**
     * Reports the failure against the live connection type with the given reason ordinal.
     */
    public void onComFailed(EnumCommFailedReason err_type) {
        runOnUiThread(() -> {
            showErrorMessage(err_type.ordinal(), LoggerEventHandler.sharedInstance().getConnectionType());
        });
    }

    /**
     * A shutdown is shown as a generic communication failure on the UI thread.
     */
    public void onShuttingDown() {
        runOnUiThread(() -> {
            showErrorMessage(EnumCommFailedReason.COMM_FAILED_GENERIC.ordinal(), LoggerEventHandler.sharedInstance().getConnectionType());
        });
    }

    Dialog alertDialog = null;

    /**
     * The version is wrapped with BidiFormatter so it keeps its character order inside
     * right-to-left translated messages. The format arguments fill the message and the title.
     */
    private void showLabMateUpdateDialog(String newFW, String fwToolVersion) {
        BidiFormatter bidiFormatter = BidiFormatter.getInstance();
        newFW = bidiFormatter.unicodeWrap(newFW);

        String message = getString(R.string.new_update_is_available, newFW);
        String title = getString(R.string.labmate_update_tool, fwToolVersion);

        Dialog dialog = DialogUtils.createAlertWithTwoButtons(this,
                title,
                message,
                getString(R.string.common_update),
                getString(R.string.common_cancel),
                new CustomDialog.DialogListener() {
                    @Override
                    public void onPositiveButton() {

                    }

                    @Override
                    public void onNegativeButton() {
                        LoggerEventHandler.sharedInstance().updateFW();
                    }
                });

        dialog.show();
    }

    /**
     * Ends a pending attempt. It sets the row back to disconnected, closes the connecting dialog,
     * and unless the failure is data from an old running experiment, shows a toast for the link
     * type and disconnects. With no pending row it does nothing at all.
     */
    void showErrorMessage(int err_type, EnumConnectionType connectionType) {
        if (itemObject_RequestedConnection == null) {
            return;
        }

        itemObject_RequestedConnection.status = 0;

        if (dialog != null) {
            dialog.dismiss();
            notifyDataSetChanged();
        }

        // This reason returns after the reset, with no toast and no disconnectFromLogger call, so
        // the current link stays up.
        if (err_type == EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT.ordinal()) {
            return;
        }

        boolean intentToConnect = false;

        // Reaching the maximum number of command resends appends a reconnecting notice to the
        // message.
        if (err_type == EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT.ordinal()) {
            intentToConnect = true;
        }

        String message = "";
        // USB gets its own text. BLE and every other type share the Bluetooth text.
        if (connectionType == EnumConnectionType.eConnectedWithUsb) {
            message = getString(R.string.common_com_failed_when_usb_avilable);
            if (intentToConnect) {
                message += "\n\n" + getResources().getString(R.string.dialog_reconnecting_str).toUpperCase() + "...";
            }
        } else if (connectionType == EnumConnectionType.eConnectedWithBle) {
            message = getString(R.string.common_com_failed_when_bt_avilable);
            if (intentToConnect) {
                message += "\n\n" + getResources().getString(R.string.dialog_reconnecting_str).toUpperCase() + "...";
            }
        } else {
            message = getString(R.string.common_com_failed_when_bt_avilable);
            if (intentToConnect) {
                message += "\n\n" + getResources().getString(R.string.dialog_reconnecting_str).toUpperCase() + "...";
            }
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // Disconnects after every reported failure except the old-experiment case. The list is
        // then rebuilt so the row shows its reset status.
        LoggerEventHandler.sharedInstance().disconnectFromLogger();
        notifyDataSetChanged();
    }

    /**
     * Skipped while finishing so no toast is shown from a closing screen. The toast appends the
     * active connection name to the success text.
     */
    void showOkMessage() {
        if (isFinishing()) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
            notifyDataSetChanged();
        }
        Toast.makeText(this, getString(R.string.connection_successfully) + " " + LoggerEventHandler.sharedInstance().activeConnectionName(), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the list model. It holds the activity weakly, reads the activity's pending and last
     * rows and mode, and writes the last-connection row back.
     */
    static class DataProvider implements MultiLevelListDataProvider {
        final WeakReference<MiLABXConnectionActivity> activity;
        List<BaseItemObject> dataSource_ConnectedDevices = new ArrayList<>();

        public DataProvider(MiLABXConnectionActivity ac) {
            activity = new WeakReference<>(ac);
        }

        public List<BaseItemObject> getSubItems(BaseItemObject object) {
            return object.children();
        }

        public boolean isExpandable(BaseItemObject object) {
            return object.getChildrenCount() != 0;
        }

        @Override
        public synchronized List<BaseItemObject> dataSource() {
            dataSource_ConnectedDevices.clear();

            // Every header uses status -1 and type -1. Type -1 is what makes taps on headers
            // return early.
            final ItemObject selectedDeviceGroupItem = new ItemObject(null, activity.get().getString(R.string.app_connected_devices), -1, -1);
            dataSource_ConnectedDevices.add(selectedDeviceGroupItem);

            final ItemObject internalLoggerGroupItem = new ItemObject(null, activity.get().getString(R.string.internal_logger), -1, -1);
            // The internal-logger header is added only on the matching tablets, and only when the
            // internal logger is not connected or a USB link is down.
            if (LabmatesHandler.isEinsteinTablet() && LoggerEventHandler.sharedInstance() != null &&
                    (!LoggerEventHandler.sharedInstance().isConnectedToInternalLogger() ||
                            (LoggerEventHandler.sharedInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb &&
                                    !LoggerEventHandler.sharedInstance().isConnected()))) {
                dataSource_ConnectedDevices.add(internalLoggerGroupItem);
            }

            final ItemObject labmateDevicesGroupItem = new ItemObject(null, activity.get().getString(R.string.labmate_devices), -1, -1);
            dataSource_ConnectedDevices.add(labmateDevicesGroupItem);

            final ItemObject mateDevicesGroupItem = new ItemObject(null, activity.get().getString(R.string.mate_devices), -1, -1);
            dataSource_ConnectedDevices.add(mateDevicesGroupItem);

            final ItemObject usbDevicesGroupItem = new ItemObject(null, activity.get().getString(R.string.labmate_usb_devices), -1, -1);
            dataSource_ConnectedDevices.add(usbDevicesGroupItem);

            // Sorts each paired name into a header. A name with the BLE marker becomes type 2
            // under the mate header, the other marker gives type 1 under the Bluetooth header, and
            // names with neither give type 0 under the internal header. A name containing the USB
            // identifier is then changed to type 3 under the USB header.
            String activeName = LoggerEventHandler.sharedInstance().activeConnectionName();
            ConcurrentLinkedDeque<String> devices =
                    LoggerEventHandler.sharedInstance().pairedBluetoothAndBleDevicesNames();
            if (devices != null) {
                for (String str : devices) {
                    // Selection is an exact string match with the active connection name. A null
                    // active name selects nothing.
                    boolean selected = activeName != null && (str.compareTo(activeName) == 0);
                    int forAdapterType = 0;
                    if (str.contains("LMII")) {
                        forAdapterType = 2; //BTLE
                    } else if (str.contains("LabMate")) {
                        forAdapterType = 1; // BT
                    }
                    ItemObject item;
                    if (selected) {
                        item = selectedDeviceGroupItem;
                    } else {
                        item = forAdapterType == 0 ? internalLoggerGroupItem : (forAdapterType == 1 ? labmateDevicesGroupItem : mateDevicesGroupItem);
                    }

                    boolean isUsbDevice = str.contains(LabmatesHandler.REGULAR_USB_DEVICE_IDENTIFIER);
                    if (isUsbDevice) {
                        forAdapterType = 3; //USB
                    }
                    if (forAdapterType == 3) {
                        item = selected ? selectedDeviceGroupItem : usbDevicesGroupItem;
                    }

                    ItemObject ino = new ItemObject(item, str, selected ? 1 : 0, forAdapterType);

                    // The connected header keeps only the latest selected device, and that new row
                    // becomes the activity's last connection.
                    if (selected) {
                        selectedDeviceGroupItem.removeAllChildren();
                        activity.get().itemObject_LastConnection = ino;
                    }
                    item.addChild(ino);

                    // Keep the "connecting" state of the pending request across list rebuilds
                    if (activity.get().itemObject_RequestedConnection != null) {
                        if (activity.get().itemObject_RequestedConnection.status == -1) {
                            if (ino.name.compareTo(activity.get().itemObject_RequestedConnection.name) == 0) {
                                ino.status = -1;
                            }
                        }
                    }
                }
            }

            // On any tablet type not in this list, the internal-logger header is removed even if
            // it was added above. Type 0 rows attached to it then have no visible parent.
            if (getTabletType() != EnumDeviceType.eEinstein1 && getTabletType() != EnumDeviceType.eEinstein_2 &&
                    getTabletType() != EnumDeviceType.eEinstein_T_2 && getTabletType() != EnumDeviceType.eEinstein_T_3
                    && getTabletType() != EnumDeviceType.eEinstein_T_3_Pro) {
                dataSource_ConnectedDevices.remove(internalLoggerGroupItem);
            }

            // Nonzero modes hide the classic Bluetooth group. Its rows are still built but not
            // shown.
            if (activity.get().mMode != 0) {
                dataSource_ConnectedDevices.remove(labmateDevicesGroupItem);
            }

            return dataSource_ConnectedDevices;
        }
    }

    /**
     * Renders the provider's two-level tree. Headers sit at level 0 and devices at level 1.
     * Headers are expanded automatically when they have children.
     */
    static class ListAdapter extends MultiLevelListAdapter {
        final WeakReference<MiLABXConnectionActivity> activity;

        public ListAdapter(MiLABXConnectionActivity ac) {
            activity = new WeakReference<MiLABXConnectionActivity>(ac);
        }

        @Override
        public List<?> getSubObjects(Object object) {
            return activity.get().dataProvider_ConnectedDevices.getSubItems((BaseItemObject) object);
        }

        @Override
        public boolean isExpandable(Object object) {
            return activity.get().dataProvider_ConnectedDevices.isExpandable((BaseItemObject) object);
        }

        /**
         * Recycled views keep their ViewHolder. Unused widgets in the shared row layout are hidden
         * only once, when the view is first inflated.
         */
        @Override
        public View getViewForObject(int position, Object object, View convertView, ItemInfo itemInfo) {
            ViewHolder viewHolder;
            ItemObject item = (ItemObject) object;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity.get()).inflate(
                        R.layout.settings_list_section_custom_content, null);
                viewHolder.view_Content = convertView;
                viewHolder.view_Content.setBackgroundResource(R.drawable.layout_sub_section_leaf_with_gradient_light_grey);
                convertView.setTag(viewHolder);
                LinearLayout linearLayout = viewHolder.view_Content.findViewById(R.id.sensor_circlebox_layout);
                linearLayout.setVisibility(View.GONE);
                TextView icon = viewHolder.view_Content.findViewById(R.id.sensor_icon);
                icon.setVisibility(View.GONE);
                NiceSpinner spinner = viewHolder.view_Content.findViewById(R.id.spinner_Common);
                spinner.setVisibility(View.GONE);
                spinner = viewHolder.view_Content.findViewById(R.id.spinner_Other);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.itemObject = item;

            TextView title = viewHolder.view_Content.findViewById(R.id.title);
            TextView details = viewHolder.view_Content.findViewById(R.id.details);
            // Reset on every bind because recycled views may carry another row's styling.
            details.setTextColor(activity.get().getResources().getColor(R.color.dark_gray));

            ImageView arrowIcon = viewHolder.view_Content.findViewById(R.id.arrow_icon);
            arrowIcon.setVisibility(View.GONE);

            title.setText(item.name);

            // Level 0 rows are headers with white titles and no details. Level 1 rows show a
            // status line: 0 reads as connect, 1 as connected, and anything else, including -1, as
            // connecting.
            if (itemInfo.getLevel() == 0) {
                details.setVisibility(View.GONE);
                title.setTextColor(Color.WHITE);
                viewHolder.view_Content.setBackgroundResource(R.drawable.layout_section_with_gradient_light_grey);
            } else {
                details.setVisibility(View.VISIBLE);
                title.setTextColor(Color.BLACK);
                viewHolder.view_Content.setBackgroundResource(R.drawable.list_item_background_1);
                if (item.status == 0) {
                    details.setText(activity.get().getString(R.string.connect_to_device));
                } else if (item.status == 1) {
                    details.setText(activity.get().getString(R.string.connected_to_device));
                } else {
                    details.setText(activity.get().getString(R.string.connecting));
                }
            }

            // Headers with devices are expanded and empty ones collapsed on every draw, so users
            // cannot keep a populated group closed.
            if (item.getChildrenCount() > 0) {
                activity.get().listView_ConnectedDevices.expendNode(itemInfo);
            } else {
                activity.get().listView_ConnectedDevices.collapseNode(itemInfo);
            }

            return convertView;
        }

        @Override
        public boolean isForceExpand(Object object) {
            return false;
        }

        class ViewHolder {
            View view_Content;
            ItemObject itemObject;
        }
    }

    /**
     * One node in the tree. Headers carry no parent, while device rows point at their header
     * through the BaseItemObject parent.
     */
    static class ItemObject extends BaseItemObject {
        String name;
        int status; // 0 disconnected - 1 connected - -1 connecting (or group header)
        int type; // 0 usb - 1 bt - 2 ble - 3 usb device - -1 group header

        public ItemObject(BaseItemObject parent, String name, int status, int type) {
            super(parent);
            this.name = name;
            this.status = status;
            this.type = type;
        }
    }

    /**
     * Registered in onCreate without a handler, so onReceive runs on the main thread and can
     * update views directly.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Bluetooth adapter switched on or off
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Adapter off hides the device list and shows the link to the Bluetooth
                    // settings. The transitional states are ignored.
                    case BluetoothAdapter.STATE_OFF:
                        textView_BluetoothStatus.setText("Bluetooth disabled");
                        layout_NoConnection.setVisibility(View.VISIBLE);
                        listView_ConnectedDevices.setVisibility(View.GONE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    // Adapter on brings the list back and rebuilds it so newly available paired
                    // devices appear.
                    case BluetoothAdapter.STATE_ON:
                        textView_BluetoothStatus.setText("Bluetooth enabled");
                        layout_NoConnection.setVisibility(View.GONE);
                        listView_ConnectedDevices.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // A found device only triggers a rebuild. The tree is still built from
                // LoggerEventHandler's paired names, not from the broadcast's device.
                notifyDataSetChanged();
            }
        }
    };
}
