/*
 * Lists nearby phones found over BLE and reports the one the user taps, for sharing an experiment.
 * The fragment listens for Bluetooth state changes from view creation until destruction, scans
 * while resumed and stops scanning in onStop. Each newly detected device gets its own
 * P2PBleManager, is recorded as a peer in the shared BluetoothHandler and is connected.
 * Identifiers then arrive through updateIdentifier, either directly from a manager or via the
 * peer-update notification observed between onStart and onStop, and they fill the list shown by
 * the inner adapter. When Bluetooth is off, the same layout becomes a yes or no prompt to enable
 * it.
 */
package fourier.milab.ui.quickstart.views;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.p2p.BluetoothHandler;
import fourier.milab.ui.p2p.P2PBleManager;
import fourier.milab.ui.p2p.P2PPeer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Class is responsible for displaying dialog with Nearby Devices that can be used when sharing experiment
 * to other phone via BLE
 * Now supported only BLE
 */
public class NearbyDevicesDialog extends Fragment  implements BluetoothHandler.BluetoothServiceListener, P2PBleManager.P2PManagerListener {

    private ViewAdapter mAdapter;
    View mainView;
    private RecyclerView mDevicesList;

    private BluetoothHandler mBluetoothHandler;
    /**
     * Pairs of device and identifier shown as rows. setViews replaces this list and the adapter
     * holds the same list object, so changes made here appear after notifyDataSetChanged.
     */
    private ArrayList<Pair<BluetoothDevice, String>> bluetoothDevices;
    private ShareToCompareDialogListener mListener;

    private P2PBleManager mManager = null;
    /**
     * One manager per detected device, kept so that each connection's manager stays referenced.
     */
    private HashMap<BluetoothDevice, P2PBleManager> mBleMangers = new HashMap<BluetoothDevice, P2PBleManager>();

    public NearbyDevicesDialog(){
    }

    public NearbyDevicesDialog( ShareToCompareDialogListener listener, P2PBleManager manager){
        mListener = listener;
        mManager = manager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.nearby_devices_dialog_layput, container, false);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registered here and unregistered in onDestroy, so the two calls must stay matched if
        // either one moves.
        getActivity().registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED);

        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler is a shared singleton, and setting this fragment as its listener routes
        // device detection here. This has to happen before setViews, which reads the handler's
        // Bluetooth state.
        mBluetoothHandler = BluetoothHandler.sharedInstance(getActivity());
        mBluetoothHandler.setListener(this);
        setViews();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(bluetoothReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the observer only runs while the fragment is
        // started.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.UpdateP2PPeerNotification.toString(), update_peer_observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        startLeScan();
    }
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the off and on states are handled. Turning off shows the enable prompt; turning
            // on rebuilds the list and starts scanning. Intermediate states are ignored.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        setViews();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        setViews();
                        startLeScan();
                        break;
                }
            }
        }
    };
    private void startLeScan() {
        if (mBluetoothHandler.isBluetoothEnable()) {

            // On API levels above 30, scanning needs the runtime BLUETOOTH_SCAN permission. When
            // it is missing, it is requested and this scan attempt ends, so a later call has to
            // start the scan.
            if(Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                getActivity().requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN}, 1);
                return;
            }
            List<P2PPeer> peers = BluetoothHandler.sharedInstance(getActivity()).getAllPeers();
            // Peers that have a central connection are disconnected and removed from the handler
            // before scanning, so those devices are detected as new again and reconnected.
            for(P2PPeer peer : peers){

                if(peer.getPeerCentral() != null) {
                    peer.getPeerCentral().disconnect();
                    BluetoothHandler.sharedInstance(getActivity()).removePeer(peer.getDevice());
                }
            }
            mBluetoothHandler.startLeScan();
        }
    }

    public void showProgressBar(String title){
        mainView.findViewById(R.id.send_progress_bar).setVisibility(View.VISIBLE);
        TextView txt = mainView.findViewById(R.id.progress_bar_title);
        // A null title hides the label and shows only the spinner.
        if(title == null)txt.setVisibility(View.GONE);
        else{
            txt.setVisibility(View.VISIBLE);
            txt.setText(title);
        }
    }

    public void hideProgressBar(){
        mainView.findViewById(R.id.send_progress_bar).setVisibility(View.GONE);
    }
    public void setViews(){
        // Each call starts with an empty list, so the scanning progress stays visible until the
        // first identifier arrives.
        bluetoothDevices = new ArrayList<>();
        if(mBluetoothHandler.isBluetoothEnable()){
            mainView.findViewById(R.id.enable_ble_layout).setVisibility(View.GONE);
            mainView.findViewById(R.id.nearby_devices_layout).setVisibility(View.VISIBLE);

            if(bluetoothDevices.size() == 0) showProgressBar(getString(R.string.scan_for_devices));
            else hideProgressBar();

            mDevicesList = (RecyclerView) mainView.findViewById(R.id.devices_recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            mDevicesList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            mDevicesList.setLayoutManager(linearLayoutManager);
            mAdapter = new ViewAdapter(getContext(), bluetoothDevices);
            mDevicesList.setAdapter(mAdapter);
        }
        else  {
            mainView.findViewById(R.id.enable_ble_layout).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.nearby_devices_layout).setVisibility(View.GONE);
            // The prompt reuses the dialog's input layout: the text field is hidden and the two
            // buttons become yes and no.
            mainView.findViewById(R.id.input_inputText).setVisibility(View.GONE);
            hideProgressBar();

            Button continueBtn = mainView.findViewById(R.id.input_create_b);
            continueBtn.setEnabled(true);
            continueBtn.setText(R.string.common_yes);
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This only requests that Bluetooth be turned on; the list appears once the
                    // receiver sees the on state.
                    mBluetoothHandler.enableBluetooth();
                    showProgressBar(null);
                }
            });

            Button cancelBtn = mainView.findViewById(R.id.input_cancel_b);
            cancelBtn.setText(R.string.common_no);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null) {
                        mListener.cancelClicked();
                    }
                }
            });

            ((TextView)mainView.findViewById(R.id.input_label)).setText(R.string.bluetooth_turn_on_ask_message);
        }

    }

    @Override
    public void onStop() {
        mBluetoothHandler.stopLeScan();
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.UpdateP2PPeerNotification.toString(), update_peer_observer);
        super.onStop();
    }
    @Override
    public void onNewDeviceDetected(BluetoothDevice device) {
        ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.BLUETOOTH_CONNECT);
        // Devices the handler already holds as peers are ignored, so repeated scan results don't
        // open a second connection.
        if(BluetoothHandler.sharedInstance(getActivity()).isPeerExist(device)) return;
        P2PBleManager manager = new P2PBleManager(this.getContext());
        manager.addListeners(this);
        mBleMangers.put(device, manager);
        // The peer starts with an empty identifier, and updateIdentifier skips empty identifiers,
        // so the device appears in the list only once a real identifier is reported.
        P2PPeer peer = new P2PPeer(device, "", manager);
        BluetoothHandler.sharedInstance(getActivity()).updatePeer( peer);
        manager.connectToDevice(device);
    }

    @Override
    public void updateIdentifier(final BluetoothDevice device, final String identifier) {

        // Callbacks can arrive after the fragment is detached, and then there is no activity to
        // post to.
        if(getActivity() == null){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean contains = false;
                // Runs on the UI thread because it changes the list and the adapter. An entry
                // matching by address is replaced and moved to the end when its identifier
                // changed, and otherwise left as it is; a new address is appended. For example,
                // the list [A:"x", B:"y"] with an update A:"z" becomes [B:"y", A:"z"].
                if(!identifier.isEmpty()){
                    try {
                        mainView.findViewById(R.id.send_progress_bar).setVisibility(View.GONE);
                        for(int i = 0; i< bluetoothDevices.size(); i++){
                            Pair<BluetoothDevice, String> p = bluetoothDevices.get(i);
                            if(p.first.getAddress().equals(device.getAddress())) {
                                if(!p.second.equals(identifier)){
                                    bluetoothDevices.remove(p);
                                    Pair<BluetoothDevice, String> newp = new Pair<>(device, identifier);
                                    bluetoothDevices.add(newp);
                                }
                                contains = true;
                            }
                        }

                        if(!contains) {
                            Pair<BluetoothDevice, String> p = new Pair<BluetoothDevice, String>(device, identifier);
                            bluetoothDevices.add(p);
                        }

                        mAdapter.notifyDataSetChanged();

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onSuccessToSendData() {

    }

    @Override
    public void onFailedToSendData() {

    }

    HashMap<String, Boolean> connectToDevice = new HashMap<>();
    boolean alreatConnect = false;


    Observer update_peer_observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

            // The notification's argument is not read; every known peer is pushed through
            // updateIdentifier, and peers whose identifier is unchanged leave the list as it was.
            List<P2PPeer> peers = BluetoothHandler.sharedInstance(getActivity()).getAllPeers();
            for(P2PPeer peer: peers){
                updateIdentifier(peer.getDevice(), peer.getIdentifier());
            }
        }
    };

    private class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {

        private ArrayList<Pair<BluetoothDevice, String>> mData;
        private LayoutInflater mInflater;

        // data is passed into the constructor
        private ViewAdapter(Context context, ArrayList<Pair<BluetoothDevice, String>> data) {
            // Holds the same list object as the fragment, not a copy.
            this.mData = data;
            this.mInflater = LayoutInflater.from(context);
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the TextView in each row
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                // Each row shows the peer's identifier, not the device address.
                holder.title.setText(mData.get(position).second);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return mData.size();
        }


        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView title;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.list_item);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                if (mListener != null)
                {
                    // Selecting a row stops the scan and shows the spinner before the listener
                    // acts on the chosen device; taps do nothing when no listener is set.
                    showProgressBar(null);
                    mBluetoothHandler.stopLeScan();

                    // The adapter position indexes the fragment's list directly, which works
                    // because the adapter shares that list.
                    BluetoothDevice dev = bluetoothDevices.get(getAbsoluteAdapterPosition()).first;
                    mListener.onNearbyDeviceSelected(dev);
                }
            }
        }
    }
}
