/*
 * Keeps one process-wide handler that runs a BLE scan filtered on SERVICE_UUID and holds a list of
 * P2PPeer entries keyed by device address. Scan results go from mScanCallback through
 * deviceDetected to the one registered listener, which decides what to do with each device, for
 * example handing a peer to updatePeer. The peer list is shared across threads, so every walk over
 * it holds the list's lock, and each updatePeer call posts UpdateP2PPeerNotification.
 * sharedInstance must have been given a context once before enableBluetooth can start anything.
 */
package fourier.milab.ui.p2p;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Finds nearby peers that offer the share-to-compare service over BLE and keeps the list of known
 * peers, one per remote device.
 */
public class BluetoothHandler {

    /**
     * The GATT service a peer offers, and its one characteristic that carries the framed messages.
     */
    public static UUID SERVICE_UUID = UUID.fromString("f6644d24-7577-41f0-804d-598ef580fae3");
    public static UUID CHARACTERISTIC_UUID = UUID.fromString("0a39ca74-50fd-4c9a-8bad-95eb9fe068f6");

    /**
     * Called once per scan result, so the same device can arrive many times; isPeerExist and
     * updatePeer let the listener tell a known device from a new one.
     */
    public interface BluetoothServiceListener {
        void onNewDeviceDetected(BluetoothDevice device);
    }

    /**
     * Created lazily by sharedInstance; mutex guards only that creation.
     */
    private static BluetoothHandler sInstance;
    private static Object mutex = new Object();

    private Context mContext;
    private BluetoothServiceListener mListener;
    /**
     * The wrapper makes a single add, remove or clear atomic; a loop over the list must still hold
     * the list's lock, as getPeer and getAllPeers do.
     */
    private final List<P2PPeer> mPeers = Collections.synchronizedList(new ArrayList<P2PPeer>());
    /**
     * Set only when startScan returned without a SecurityException; it keeps startLeScan from
     * starting twice and stopLeScan from stopping a scan that is not running.
     */
    private boolean mScanning = false;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            deviceDetected(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results)
                deviceDetected(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is no longer running, so the next startLeScan may try again.
            mScanning = false;
        }
    };

    /**
     * The context of the first caller is kept (as its application context); later calls, also
     * those with a null context, return the same instance.
     */
    public static synchronized BluetoothHandler sharedInstance(Context context) {
        if (sInstance == null) {
            synchronized (mutex) {
                if (sInstance == null)
                    sInstance = new BluetoothHandler();
            }
        }
        // Only the first non-null context is kept, and as its application context, so no activity
        // passed in is held.
        if (sInstance.mContext == null && context != null)
            sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    private BluetoothHandler() {
    }

    public void setListener(BluetoothServiceListener listener) {
        mListener = listener;
    }

    public boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on; the state change arrives as an ACTION_STATE_CHANGED
     * broadcast.
     */
    public void enableBluetooth() {
        // Without a context nothing can be started, and an adapter already on needs no request.
        if (mContext == null || isBluetoothEnable())
            return;
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The stored context is an application context, not an activity, and Android needs
        // NEW_TASK to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans for devices that advertise the share-to-compare service; each result goes to the
     * listener, which may see the same device more than once.
     */
    public void startLeScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null || mScanning)
            return;
        List<ScanFilter> filters = new ArrayList<>();
        // Only advertisements that carry SERVICE_UUID reach the callback; low latency gives the
        // fastest discovery at the cost of battery.
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, mScanCallback);
            mScanning = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopLeScan() {
        BluetoothLeScanner scanner = getScanner();
        // The flag is cleared even when Bluetooth was turned off under a running scan, so a later
        // start is not blocked.
        if (scanner == null || !mScanning) {
            mScanning = false;
            return;
        }
        try {
            scanner.stopScan(mScanCallback);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        mScanning = false;
    }

    public List<P2PPeer> getAllPeers() {
        synchronized (mPeers) {
            // A copy taken under the lock, so callers can iterate it while scan handling adds
            // peers.
            return new ArrayList<>(mPeers);
        }
    }

    public boolean isPeerExist(BluetoothDevice device) {
        return getPeer(device) != null;
    }

    /**
     * A known device keeps its entry and the manager connected to it, and takes the new
     * identifier; an unknown device is added. Observers of the peer list are told either way.
     */
    public void updatePeer(P2PPeer peer) {
        // Peers are matched by device address, so a second object for the same device never enters
        // the list.
        P2PPeer known = getPeer(peer.getDevice());
        if (known != null)
            known.setIdenitifer(peer.getIdentifier());
        else
            mPeers.add(peer);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.UpdateP2PPeerNotification.toString(), peer);
    }

    public P2PPeer getPeer(BluetoothDevice device) {
        if (device == null)
            return null;
        synchronized (mPeers) {
            for (P2PPeer peer : mPeers) {
                // Two BluetoothDevice objects with the same address count as the same peer.
                if (peer.getDevice().getAddress().equals(device.getAddress()))
                    return peer;
            }
        }
        return null;
    }

    public void removePeer(BluetoothDevice device) {
        P2PPeer peer = getPeer(device);
        if (peer != null)
            mPeers.remove(peer);
    }

    public void clearPeersList() {
        mPeers.clear();
    }

    private void deviceDetected(ScanResult result) {
        // Results without a device are dropped; with no listener the result is ignored and nothing
        // is queued.
        if (result == null || result.getDevice() == null)
            return;
        if (mListener != null)
            mListener.onNewDeviceDetected(result.getDevice());
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or disabled adapter gives no scanner, which both scan methods treat as nothing
        // to do.
        if (adapter == null || !adapter.isEnabled())
            return null;
        return adapter.getBluetoothLeScanner();
    }
}
