/*
 * Lists paired classic Bluetooth and BLE device names in a two-level tree of sections and device
 * rows, connects to a device when its row is tapped, and reacts to the outcome. onCreate builds
 * the tree, registers for logger communication and connection events, registers a Bluetooth
 * broadcast receiver and starts a BLE scan; onDestroy undoes each of these. Connection callbacks
 * all funnel into onConnectionFinished, which shows a notification, retries a failed device once,
 * hides the toolbar progress bar and rebuilds the tree. Shared state between taps and callbacks is
 * lastConnectionName, mIsConnected and mConnectionRetried, and each row reads the first two to
 * draw its status.
 */
package fourier.milabx.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.libui.listview.NLevelListView.NLevelAdapter;
import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.libui.listview.NLevelListView.NLevelView;
import fourier.milabx.R;
import fourier.milabx.data.DataManager;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.notification.Notification;
import fourier.milabx.notification.NotificationHandler;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Each listener interface matches an event in communicationEvents or connectionEvents, and those
 * arrays decide which callbacks LoggerEventHandler delivers to this activity.
 */
public class ConnectionConfigurationActivity extends AppCompatActivity implements LoggerEventHandler.onHandShakeArrived_Listener, LoggerEventHandler.onComFailed_Listener, LoggerEventHandler.onGoodByeSent_Listener,LoggerEventHandler.onShuttingDown_Listener,
        LoggerEventHandler.onConnectionInitOk_Listener,LoggerEventHandler.onConnectionInitFailed_Listener,LoggerEventHandler.onBleDevicesDiscovered_Listener,LoggerEventHandler.onBleDeviceConnected_Listener,
        LoggerEventHandler.onBleDeviceFailedToConnect_Listener, LoggerEventHandler.onBleDeviceDisconnected_Listener,LoggerEventHandler.onBluetoothDeviceConnectionFinished_Listener
{
    /**
     * Wraps a display name so NLevelItem can carry it; each getView casts the wrapped object back
     * to ItemObject to read the name.
     */
    protected class ItemObject
    {
        protected String name;
        public ItemObject(String name) {
            this.name = name;

        }
        public String getName() {
            return name;
        }
    }

    public static final int CONNECTION_DEVICE_REQUEST = 1;

    private final static String TAG = "[ MiLABX ]" + ConnectionConfigurationActivity.class.getName();

    private ListView mLoggersList;

    private ListView mLoggersListView;

    /**
     * Read once when the activity is constructed, then overwritten by every connection callback
     * and set to false on each tap; a row shows as connected only when this and LabmatesHandler's
     * own flag are both true.
     */
    boolean mIsConnected = LabmatesHandler.getInstance().isConnected();

    /**
     * Flat list of section and device items given to NLevelAdapter; cleanTree empties it before
     * each rebuild so entries are not added twice.
     */
    protected List<NLevelItem> items = new ArrayList<>();
    /**
     * The same array is passed to register in onCreate and unregister in onDestroy, so both calls
     * cover the same events.
     */
    private LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{LoggerEventHandler.LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT,LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,LoggerEventHandler.LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT};
    /**
     * Like communicationEvents, shared by registration and unregistration so the two stay matched.
     */
    private LoggerEventHandler.ConnectionEvent[] connectionEvents = new LoggerEventHandler.ConnectionEvent[]{LoggerEventHandler.ConnectionEvent.CONNECTION_INIT_EVENT,LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_DISCOVERED_EVENT,LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTED_EVENT,LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_CONNECTION_FAILD_EVENT,LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_DISCONNECTED_EVENT,LoggerEventHandler.ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT,LoggerEventHandler.ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT};
    /**
     * Name of the device the user last tapped, or the one a success callback reported; failure
     * callbacks reuse it because they carry no name, and the retry reconnects to it.
     */
    private String lastConnectionName = "";

    /**
     * Set when a failure has started its one retry; a tap on a device or a success clears it.
     */
    private boolean mConnectionRetried = false;

    /**
     * String resource ids, one per section; buildTree sets it again on every rebuild.
     */
    int[] sectionTitles = null;

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    BluetoothBroadcastReceiver mBluetoothBroadcastReceiver = null;

    /**
     * Rebuilds the device tree whenever DataManager's notification center posts the
     * BluetoothBroadcastReceiverNotification it was added for.
     */
    private Observer mObserver_BluetoothBroadcastReceiverNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /**
     * These four communication callbacks have empty bodies, so those events cause no change in
     * this screen.
     */
    @Override
    public void onHandShakeArrived(CDeviceHandShake deviceHandShake) { }

    @Override
    public void onComFailed(EnumCommFailedReason reason) { }

    @Override
    public void onGoodByeSent() { }

    @Override
    public void onShuttingDown() { }

    /**
     * <<BLE Device Connection>>
     */
    @Override
    public void onBleDevicesDiscovered(ArrayList<String> sortedBluetoothLeDevicesNames, boolean periodic)
    {
        // The names and periodic flag passed in are not used; the rebuild reads names again from
        // LoggerEventHandler.pairedBluetoothAndBleDevicesNames.
        notifyDataSetChanged();
    }

    /**
     * <<BLE Device Connection>>
     */
    @Override
    public void onBleDeviceConnected(String connectionName)
    {
        // This is the one BLE callback whose name comes from the event itself; the success branch
        // stores it in lastConnectionName.
        onConnectionFinished(connectionName, true);
    }

    /**
     * <<BLE Device Connection>>
     */
    @Override
    public void onBleDeviceFailedToConnect(int errorNumber)
    {
        // The BLE failure callback gives no name, so the last remembered connection is reused. It
        // passes false, so this goes through the failure branch of onConnectionFinished.
        onConnectionFinished(lastConnectionName, false);
    }

    /**
     * <<BLE Device Connection>>
     */
    @Override
    public void onBleDeviceDisconnected(String connectionName)
    {
        // A disconnect is routed through the failure branch with false, so the user sees the
        // alert and the row is no longer drawn as connected.
        onConnectionFinished(lastConnectionName, false);
    }

    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason)
    {
        // Treated as a failed connection to the last tapped device, so the alert and single retry
        // apply.
        onConnectionFinished(lastConnectionName, false);
    }

    @Override
    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus)
    {
        // A null device status counts as a failure, so only a non-null status takes the success
        // branch.
        onConnectionFinished(lastConnectionName, deviceStatus != null);
    }

    @Override
    public void onBluetoothDeviceConnectionFinished(String connectionName, boolean connected)
    {
        // Classic Bluetooth results pass their own name and outcome straight through.
        onConnectionFinished(connectionName, connected);
    }

    /**
     * Common end point for every connection outcome; it needs lastConnectionName to be set, so
     * callbacks that arrive before any tap or success only update mIsConnected.
     */
    void onConnectionFinished(String connectionName, boolean connected)
    {
        // Stored before the early return, so rows drawn later reflect the outcome even when
        // nothing else here runs.
        mIsConnected = connected;
        if((lastConnectionName == null) || (lastConnectionName.isEmpty()))
        {
            return;
        }
        // The progress bar is looked up inside the toolbar each time, and the null check below
        // allows for a layout without it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ProgressBar progressBar = (ProgressBar)toolbar.findViewById(R.id.connectionProgressBar);

        // On failure, an alert is shown and connect is retried once with lastConnectionName. If
        // failures keep coming, no further attempt is started until the next tap or success.
        // connect returns without trying while an experiment is running.
        if(!connected)
        {
            NotificationHandler.sharedInstance().showApplicationNotification(ConnectionConfigurationActivity.this,getString(R.string.dialog_comFailed_text_whenBTAvilable),
                    Notification.libui_ALERT, 0, true, null);

            if((lastConnectionName != null) && (!lastConnectionName.isEmpty()) && (!mConnectionRetried))
            {
                // Example: the user taps device X, so mConnectionRetried is false; the first
                // failure shows the alert, sets the flag and calls connect on X again; a second
                // failure shows the alert but skips connect because the flag is still true.
                mConnectionRetried = true;
                connect(lastConnectionName);
            }
        }
        else
        {
            // Success clears the retry flag, so a later failure on this connection gets its own
            // single retry.
            mConnectionRetried = false;
            lastConnectionName = connectionName;

            NotificationHandler.sharedInstance().showApplicationNotification(ConnectionConfigurationActivity.this,
                    getString(R.string.connection_successfully) + " " + lastConnectionName,
                    Notification.libui_INFO, 0, true, null);
        }
        // Hidden after both branches, which also means it is hidden right after a retry is
        // started, while that retry is still pending.
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Rebuilds every row so the status text compares against the new mIsConnected value.
        notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Teardown mirrors onCreate: the scan, both listener sets, the notification observer and
        // the receiver are each released here.
        LabmatesHandler.getInstance().stopBleDevicesScan();
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().unregisterConnectionListener(this, connectionEvents);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.BluetoothBroadcastReceiverNotification.toString(), mObserver_BluetoothBroadcastReceiverNotification);
        // Pairs with registerReceiver in onCreate, which always runs first, so the receiver is
        // registered at this point.
        unregisterReceiver(mBluetoothBroadcastReceiver);
        SystemUtils.GC();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and mLoggersListView must be assigned before
        // buildTree because buildTree sets its adapter.
        setContentView(R.layout.connection_configuration_activity);
        mLoggersListView = (ListView)findViewById(R.id.listViewLoggers);
        mLoggersListView.setDivider(null);
        buildTree();
        // Listeners are registered after the tree exists, so a callback that calls
        // notifyDataSetChanged finds an adapter on the list view.
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        LoggerEventHandler.sharedInstance().registerConnectionListener(this, connectionEvents);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts hidden; a row tap shows it and onConnectionFinished hides it again.
        ProgressBar progressBar = (ProgressBar)toolbar.findViewById(R.id.connectionProgressBar);
        if(progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
        toolbar.setTitle(getString(R.string.connect_device));

        //Bluetooth stuff
        mBluetoothBroadcastReceiver =  new BluetoothBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        // Listens for discovery start, discovery finish and scan mode changes.
        ConnectionConfigurationActivity.this.registerReceiver(mBluetoothBroadcastReceiver, intentFilter);
        //the following function will trigger calls to onBleDevicesDiscovered with the BLE devices that were discovered
        LabmatesHandler.getInstance().startBleDevicesScan();

        // Removed with the same key and observer in onDestroy.
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.BluetoothBroadcastReceiverNotification.toString(), mObserver_BluetoothBroadcastReceiverNotification);
    }

    /**
     * Builds the section and device items from the paired device names, wraps them in a new
     * NLevelAdapter and installs the row click handler; notifyDataSetChanged calls it again after
     * clearing items, so each rebuild replaces the adapter and the listener.
     */
    private void buildTree()
    {
        sectionTitles =  new int[] {R.string.internal_logger,R.string.labmate_devices};
        getApplicationContext().getResources();
        final LayoutInflater inflater = LayoutInflater.from(this);

        // If not tablet, just do ConnectionConfigurationActivity tree with labmates.
        // (No internal loggers section).
        if (!LoggerEventHandler.isTablet(this))
        {
            // With one section, the position-0 branch below takes every device name, since its
            // condition also passes when sectionTitles has length one.
            sectionTitles  = new int[] {R.string.labmate_devices};
        }

        // Names are read fresh on every build, so a rebuild is what makes newly paired or
        // discovered devices appear.
        ArrayList<String> pairedBluetoothAndBluetoothLeDevicesNames = LoggerEventHandler.sharedInstance().pairedBluetoothAndBleDevicesNames();

        // Each pass adds one section header and then the device items whose parent is that header.
        for (int sectionPosition = 0; sectionPosition < sectionTitles.length; sectionPosition++)
        {
            // Section headers have a null parent, which the click handler uses to ignore taps on
            // them.
            final NLevelItem section = new NLevelItem(new ItemObject(getString(sectionTitles[sectionPosition])), null,
                    new NLevelView()
                    {
                        @Override
                        public View getView(NLevelItem item) {
                            ItemObject i = (ItemObject) item.getWrappedObject();
                            String itemName = i.getName();
                            View view = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                            view.setEnabled(false);
                            view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            TextView title = (TextView)view.findViewById( R.id.title );
                            title.setText(itemName.toUpperCase());
                            title.setTextColor(getResources().getColor(R.color.scale_defaut_color));
                            TextView description = (TextView)view.findViewById( R.id.details );
                            description.setVisibility(View.GONE);
                            ImageView arrow_icon = (ImageView)view.findViewById( R.id.arrow_icon );
                            arrow_icon.setVisibility(View.GONE);
                            return view;
                        }
                    });

            items.add(section);

            if (sectionPosition == 0)
            {
                for (int i = 0; i < pairedBluetoothAndBluetoothLeDevicesNames.size(); i++)
                {
                    // On a tablet the first section takes only names containing the
                    // einstein_tablet string and the second takes the rest, so each name lands in
                    // exactly one section; for example, of two names where only the first contains
                    // that string, the first goes here and the second goes to the second section.
                    if ((pairedBluetoothAndBluetoothLeDevicesNames.get(i).contains(getString(R.string.einstein_tablet))) || (sectionTitles.length == 1))
                    {
                        NLevelItem linkItem = new NLevelItem(new ItemObject(pairedBluetoothAndBluetoothLeDevicesNames.get(i)), section, new NLevelView()
                        {
                            @Override
                            public View getView(NLevelItem item) {
                                ItemObject i = (ItemObject) item.getWrappedObject();
                                String itemName = i.getName();
                                View view = inflater.inflate(R.layout.row_detailrowlayout, null);
                                ((TextView) view.findViewById(R.id.rowText)).setText(itemName);
                                TextView rowDetail = ((TextView) view.findViewById(R.id.rowDetail));
                                ImageView rowDisclosureIndicator = ((ImageView) view.findViewById(R.id.rowDisclosureIndicator));

                                // The status compares the row name with the active connection name
                                // as a full string match, and runs each time the row view is
                                // built.
                                if ((LoggerEventHandler.sharedInstance().activeConnectionName() != null) && (itemName.compareTo(LoggerEventHandler.sharedInstance().activeConnectionName()) == 0))
                                {
                                    // Both the handler's connection state and this activity's
                                    // mIsConnected must be true to show connected; otherwise the
                                    // active row shows connecting in red.
                                    if (LabmatesHandler.getInstance().isConnected() && (mIsConnected))
                                    {
                                        rowDetail.setText(getString(R.string.connected_to_device));
                                        rowDetail.setTextColor(Color.GREEN);
                                        rowDisclosureIndicator.setVisibility(View.VISIBLE);
                                        rowDisclosureIndicator.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_checkmark));
                                    }
                                    else
                                    {
                                        rowDetail.setText(getString(R.string.connecting));
                                        rowDetail.setTextColor(Color.RED);
                                        rowDisclosureIndicator.setVisibility(View.VISIBLE);
                                        rowDisclosureIndicator.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_checkmark));
                                    }
                                }
                                else
                                {
                                    // Rows other than the active connection show the connect
                                    // prompt with no indicator.
                                    rowDetail.setText(getString(R.string.connect_to_device));
                                    rowDetail.setTextColor(Color.BLACK);
                                    rowDisclosureIndicator.setVisibility(View.GONE);
                                }

                                ((ImageView) view.findViewById(R.id.rowImage)).setVisibility(View.GONE);
                                return view;
                            }
                        });
                        items.add(linkItem);
                    }
                }
            }
            else
            {
                for (int i = 0; i < pairedBluetoothAndBluetoothLeDevicesNames.size(); i++)
                {
                    // Takes exactly the names the first section rejected on a tablet.
                    if (!pairedBluetoothAndBluetoothLeDevicesNames.get(i).contains(getString(R.string.einstein_tablet)))
                    {
                        NLevelItem linkItem = new NLevelItem(new ItemObject(pairedBluetoothAndBluetoothLeDevicesNames.get(i)), section, new NLevelView()
                        {
                            @Override
                            public View getView(NLevelItem item) {
                                ItemObject i = (ItemObject) item.getWrappedObject();
                                final String itemName = i.getName();
                                View view = inflater.inflate(R.layout.row_detailrowlayout, null);
                                ( (TextView) view.findViewById(R.id.rowText) ).setText(itemName);
                                TextView rowDetail = ((TextView) view.findViewById(R.id.rowDetail));
                                ImageView rowDisclosureIndicator = ((ImageView) view.findViewById(R.id.rowDisclosureIndicator));

                                // Same status logic as the first section's rows.
                                if ((LoggerEventHandler.sharedInstance().activeConnectionName() != null) && (itemName.compareTo(LoggerEventHandler.sharedInstance().activeConnectionName()) == 0))
                                {
                                    if (LabmatesHandler.getInstance().isConnected() && (mIsConnected))
                                    {
                                        rowDetail.setText(getString(R.string.connected_to_device));
                                        rowDetail.setTextColor(Color.GREEN);
                                        rowDisclosureIndicator.setVisibility(View.VISIBLE);
                                        rowDisclosureIndicator.setImageDrawable( getResources().getDrawable(R.drawable.theme_light_gray_checkmark) );
                                    }
                                    else
                                    {
                                        rowDetail.setText( getString(R.string.connecting));
                                        rowDetail.setTextColor(Color.RED);
                                        rowDisclosureIndicator.setVisibility(View.VISIBLE);
                                        rowDisclosureIndicator.setImageDrawable( getResources().getDrawable(R.drawable.theme_light_gray_checkmark) );
                                    }
                                }
                                else
                                {
                                    rowDetail.setText( getString(R.string.connect_to_device));
                                    rowDetail.setTextColor(Color.BLACK);
                                    rowDisclosureIndicator.setVisibility(View.GONE);
                                }

                                ( (ImageView) view.findViewById(R.id.rowImage) ).setVisibility(View.GONE);
                                return view;
                            }
                        });
                        items.add(linkItem);
                    }
                }
            }

            section.toggle(); // toggle the section's expanded state

        }

        // A new adapter is built over the same items list each time; the false argument is passed
        // as is.
        final NLevelAdapter nLevelAdapterDevices = new NLevelAdapter(items,false);
        mLoggersListView.setAdapter(nLevelAdapterDevices);

        mLoggersListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final ListView detailsListView = mLoggersListView;
                final NLevelAdapter adapterInner = (NLevelAdapter) detailsListView.getAdapter();
                NLevelItem itemInner = (NLevelItem) adapterInner.getItem(position);
                NLevelItem parentZeroLevel = (NLevelItem)itemInner.getParent();
                // Only device items have a parent, so a tap on a section header returns here.
                if(parentZeroLevel == null)
                {
                    return; // it is a connection categorie.. not a device.
                }
                final String connectionName = ((ItemObject) itemInner.getWrappedObject()).getName();

                // A tap on the name already stored in lastConnectionName returns without starting
                // another connection or showing the progress bar.
                if((lastConnectionName != null) && (connectionName.compareTo(lastConnectionName) == 0))
                {
                    // the device has allready been selected.
                    return;
                }

                // lastConnectionName is replaced with the tapped name, so a later failure callback
                // retries the device the user selected.
                lastConnectionName = connectionName;

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                ProgressBar progressBar = (ProgressBar)toolbar.findViewById(R.id.connectionProgressBar);

                if(progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Resets both flags before connecting, so the row draws as connecting and a
                // failure of this new attempt may retry once.
                mIsConnected = false;
                mConnectionRetried = false;

                // May return without trying if an experiment is running, in which case no callback
                // is expected and the progress bar stays shown.
                connect(connectionName);

                // Click handlers already run on the UI thread, where runOnUiThread executes the
                // action at once, so the tree is rebuilt before onItemClick returns.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Only empties items; buildTree then repopulates it and installs a new adapter.
     */
    private void cleanTree()
    {
        items.clear();
    }

    /**
     * Rebuilds items and the adapter from current device names and connection state, then tells
     * the adapter its data changed.
     */
    public void notifyDataSetChanged()
    {
        cleanTree();
        buildTree();
        ((NLevelAdapter)mLoggersListView.getAdapter()).notifyDataSetChanged();
    }

    protected void connectToUsb()
    {
        // The USB connect runs on the calling thread and its result is captured in a final local
        // for the UI runnable.
        final boolean isConnected = LabmatesHandler.getInstance().connectToLabMateUSB();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isConnected)
                {
                    // The switch has only a default case, so a successful USB connection shows
                    // nothing here.
                    switch (LabmatesHandler.getTabletType())
                    {
                        default:
                            break;
                    }
                }
                else
                {
                    // Only a failed USB connection gives the user feedback, as a long toast.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_connect_to_inner_logger), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Delegates to LabmatesHandler; the outcome comes back later through
     * onBluetoothDeviceConnectionFinished.
     */
    protected void connectToBluetoothDevice(String connectionName)
    {
        LabmatesHandler.getInstance().connectToBluetoothDevice(connectionName);
    }

    /**
     * Delegates to LabmatesHandler; the outcome comes back through the BLE connected, failed or
     * disconnected callbacks.
     */
    protected void connectToBleDevice(String connectionName)
    {
        LabmatesHandler.getInstance().connectToBleDevice(connectionName);
    }

    /**
     * Both the tap handler and the retry go through this guard, so no connection attempt starts
     * while an experiment is running.
     */
    private void connect(String connectionName)
    {
        if (LabmatesHandler.isExperimentRunning()) {
            return; // nothing we can do, experiment is running...
        } else {
            connectLogic(connectionName);
        }
    }

    private void connectLogic(String connectionName)
    {
        // The transport is chosen by name prefix, with the classic Bluetooth prefix checked before
        // the BLE prefix.
        if (connectionName.startsWith(LabmatesHandler.REGULAR_BLUETOOTH_DEVICE_IDENTIFIER))
        {
            connectToBluetoothDevice(connectionName);
        }
        else if (connectionName.startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER))
        {
            connectToBleDevice(connectionName);
        }
        else
        {
            // Any name with neither prefix is handled as the internal USB logger, and the name
            // itself is not passed on.
            connectToUsb();
        }
    }

    /**
     * Only the home button has an action: it finishes the activity and returns to the previous
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            finish();
        }

        // Returns true for every item, so all menu selections are reported as handled here.
        return true;
    }
}
