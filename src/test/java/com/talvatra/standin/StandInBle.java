package com.talvatra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in logger as a BLE peripheral under Robolectric: it advertises while the app scans
 * (a scan result for each scan callback), serves GATT service FFE0 with characteristic FFE1
 * (written by the app, notified by the logger), hands every written slice to the logger and
 * delivers the logger's bytes as 20-byte notifications from a thread of its own, as the
 * Bluetooth stack does, once the app has enabled them on the connection.
 */
public final class StandInBle {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The logger's bytes reach the app in slices of at most 20 bytes, the notification payload
     * left at the default ATT MTU of 23.
     */
    private static final int NOTIFICATION_SIZE = 20;

    /**
     * Filled from the logger's thread through link() and drained only by the notifier thread. It
     * is unbounded, so the logger never blocks on a slow app.
     */
    private final BlockingQueue<byte[]> mToApp = new LinkedBlockingQueue<>();
    private final String mName;
    private final String mAddress;
    private StandInLogger mLogger;
    private BluetoothDevice mDevice;
    /**
     * Written on the thread that opens the connection or runs the GATT callbacks, and read on the
     * notifier thread, hence volatile.
     */
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mAppCallback;
    private volatile boolean mNotifying;
    private BluetoothGattCharacteristic mCharacteristic;
    private Thread mNotifier;
    private Thread mAdvertiser;
    private volatile boolean mOn = true;

    public StandInBle(String name, String address) {
        mName = name;
        mAddress = address;
    }

    /** The link the logger sends through; pass it to the StandInLogger constructor. */
    public StandInLogger.Link link() {
        // Bytes sent before any connection are queued. The notifier drops them unless
        // notifications are on by the time it takes them.
        return bytes -> mToApp.add(bytes);
    }

    /**
     * Turns on the tablet's Bluetooth (BLE feature, adapter enabled, scan and connect permissions)
     * and makes the logger discoverable. Call before LabmatesHandler.createInstance.
     */
    public void powerOn(Application app, StandInLogger logger) {
        mLogger = logger;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        mDevice = adapter.getRemoteDevice(mAddress);
        shadowOf(mDevice).setName(mName);
        // Every connectGatt on this device runs onNewGattConnection, which builds the service
        // table and wraps the app's callback.
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);

        // Daemon threads, so a test that ends without powerOff does not keep the JVM running.
        mAdvertiser = new Thread(this::advertise, "StandInBle-advertiser");
        mAdvertiser.setDaemon(true);
        mAdvertiser.start();
        mNotifier = new Thread(this::notifyApp, "StandInBle-notifier");
        mNotifier.setDaemon(true);
        mNotifier.start();
    }

    /**
     * Expects powerOn to have run, since it shuts down the logger handed in there. mOn goes false
     * before the interrupts, so both loops also stop when a thread is not waiting at that moment.
     */
    public void powerOff() {
        mOn = false;
        if (mAdvertiser != null) {
            mAdvertiser.interrupt();
        }
        if (mNotifier != null) {
            mNotifier.interrupt();
        }
        mLogger.shutdown();
    }

    /** Each scan the app starts receives one advertisement of the logger. */
    private void advertise() {
        // Keyed by identity, not equals. A callback that stays registered alternates between
        // served and unserved, so it gets one result every second pass, about every 400 ms.
        java.util.Set<ScanCallback> served = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        while (mOn) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // With no LE scanner, the pass delivers nothing.
                if (adapter.getBluetoothLeScanner() != null) {
                    for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                        if (served.add(callback)) {
                            // Fixed RSSI of -50 and no scan record, so the app can only match on
                            // the device itself.
                            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                                    new ScanResult(mDevice, null, -50, System.nanoTime()));
                        } else {
                            // the same callback is reused by the next scan cycle
                            served.remove(callback);
                        }
                    }
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Each new connection replaces the stored gatt, app callback and characteristic. The notifier
     * only ever serves the newest connection.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        // a new connection gets no notification until its app enables them
        mNotifying = false;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        // Lets the shadow accept the app's setCharacteristicNotification on this characteristic.
        shadowGatt.allowCharacteristicNotification(characteristic);
        mCharacteristic = characteristic;

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        mAppCallback = app;
        mGatt = gatt;
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The bytes come from the shadow's record of the last write. They reach the logger
                // before the app is told the write completed.
                byte[] written = shadowOf(g).getLatestWrittenBytes();
                if (written != null) {
                    mLogger.receive(written, written.length);
                }
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (NOTIFICATION_DESCRIPTOR.equals(d.getUuid())) {
                    // Any other value, such as the disable value, turns notifications off again.
                    mNotifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, d, status);
            }
        });
        // the link comes up a moment after the app asked for it
        Thread connector = new Thread(() -> {
            try {
                // The connection event then arrives on this thread, after connectGatt has returned
                // to the app.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            shadowGatt.notifyConnection(mAddress);
        }, "StandInBle-connect");
        connector.setDaemon(true);
        connector.start();
    }

    private void notifyApp() {
        while (mOn) {
            byte[] bytes;
            try {
                // Timed wait, so the loop rechecks mOn at least every 100 ms while the logger is
                // silent.
                bytes = mToApp.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // the logger's bytes are lost while no app has notifications on
            if (bytes == null || mAppCallback == null || !mNotifying) {
                continue;
            }
            // 45 bytes go out as slices of 20, 20 and 5. An empty array sends nothing.
            for (int i = 0; i < bytes.length; i += NOTIFICATION_SIZE) {
                byte[] slice = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFICATION_SIZE));
                // One characteristic object carries every slice, and its value is overwritten
                // before each callback. The app has to read it inside onCharacteristicChanged.
                mCharacteristic.setValue(slice);
                mAppCallback.onCharacteristicChanged(mGatt, mCharacteristic);
            }
        }
    }
}
