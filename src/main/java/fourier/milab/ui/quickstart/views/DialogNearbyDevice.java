/*
 * Lists nearby Bluetooth devices found by a low-energy scan and hands the one the user taps to a
 * chooser listener. Once the view exists, it registers itself as the listener of the shared
 * BluetoothHandler and starts scanning. Each detected device that has a non-empty name and is not
 * yet listed is appended to a list the adapter shares. Tapping a row dismisses the dialog and
 * passes that row's device to the listener, and destroying the view stops the scan and clears the
 * handler's listener. Taps do nothing while no chooser listener is set.
 */
package fourier.milab.ui.quickstart.views;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;
import fourier.milab.ui.p2p.BluetoothHandler;

import java.util.ArrayList;

public class DialogNearbyDevice extends DialogFragment implements BluetoothHandler.BluetoothServiceListener {

    /**
     * Receives the device the user picked; it is called after dismiss has been requested.
     */
    public interface NearbyDeviceChooserListener {
        void onNearbyDeviceSelected(BluetoothDevice device);
    }

    private RecyclerView mDevicesList;
    private ViewAdapter mAdapter;
    /**
     * Backing list shared with mAdapter; each row is the device at the same index, in the order
     * devices were found.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices;
    private BluetoothHandler mBluetoothHandler;
    private NearbyDeviceChooserListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_nearby_device_layout, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new list on each view creation, so devices from an earlier view are not carried over.
        bluetoothDevices = new ArrayList<>();

        mDevicesList = view.findViewById(R.id.devices_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext());
        // divider added
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mDevicesList.addItemDecoration(divider);

        mDevicesList.setLayoutManager(linearLayoutManager);

        // The adapter holds this same list, so onNewDeviceDetected only has to add to it and
        // notify.
        mAdapter = new ViewAdapter(getContext(), bluetoothDevices);
        // set adapter
        mDevicesList.setAdapter(mAdapter);
        ((TextView)view.findViewById(R.id.textView_Title)).setText("Nearby Device");
        // The shared dialog header's apply, separator and close controls are hidden here.
        view.findViewById(R.id.imageButton_Apply).setVisibility(View.GONE);
        view.findViewById(R.id.separator_right).setVisibility(View.GONE);
        view.findViewById(R.id.imageButton_Close).setVisibility(View.GONE);

        //Bluetooth le connection
        mBluetoothHandler = BluetoothHandler.sharedInstance(getActivity());
        // The listener is set before the scan starts, so the first results already reach
        // onNewDeviceDetected.
        mBluetoothHandler.setListener(this);
        mBluetoothHandler.startLeScan();

    }

    @Override
    public void onDestroyView() {
        // The scan and the listener set in onViewCreated end with the view, once a device is
        // chosen or the dialog is cancelled.
        mBluetoothHandler.stopLeScan();
        mBluetoothHandler.setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onNewDeviceDetected(BluetoothDevice newDevice) {
        // Devices with a null or empty name are skipped. contains uses BluetoothDevice equality,
        // which compares hardware addresses, so a device reported again is listed only once.
        if (newDevice.getName() != null && !newDevice.getName().isEmpty() && !bluetoothDevices.contains(newDevice)){
            bluetoothDevices.add(newDevice);
            // A full refresh; the new row is always the last one.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {
        private ArrayList<BluetoothDevice> mData;
        private LayoutInflater mInflater;

        private ViewAdapter(Context context, ArrayList<BluetoothDevice> data) {
            this.mData = data;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        // binds the data to each view loaded
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            try {
                // The row text is the device name, a colon, then its hardware address; a failure
                // is only logged and leaves the row text as it was.
                String transfersString = mData.get(i).getName() + ":" + mData.get(i).getAddress();
                viewHolder.title.setText(transfersString);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            TextView title;
            ViewHolder(View itemView) {
                super(itemView);
                this.title = itemView.findViewById(R.id.list_item);
                // The holder is its own click listener, so each row needs no extra listener
                // object.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (mListener != null){
                    // The dialog is dismissed before the listener is told which device was chosen.
                    DialogNearbyDevice.this.dismiss();
                    // The absolute adapter position indexes the same list the adapter displays, so
                    // it picks the tapped device.
                    mListener.onNearbyDeviceSelected(bluetoothDevices.get(getAbsoluteAdapterPosition()));
                }
            }
        }
    }

    /**
     * Until this is called, taps on rows do nothing and the dialog stays open.
     */
    public void setNearbyDeviceChooserListener(NearbyDeviceChooserListener listener){
        mListener = listener;
    }
}
