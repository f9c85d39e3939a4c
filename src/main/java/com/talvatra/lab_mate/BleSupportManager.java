package com.talvatra.lab_mate;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;


import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements IStaticHandler so that the mHandler created from this instance delivers the
 * send-queue messages to handleMessage.
 */
public class BleSupportManager implements StaticHandlerFactory.IStaticHandler{
	private static final String TAG = com.talvatra.lab_mate.BleSupportManager.class.getCanonicalName();
	
	//Fields	
	private static final long BLE_SCAN_PERIOD = 5000;	//period of BLE devices scan (in milliseconds)	

	/**
	 * Service UUID used twice: as the scan filter in startDevicesScan and to pick the matching
	 * service in displayGattServices.
	 */
	private static final String SERVICE_LABMATE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	
	/**
	 * The write and read UUIDs are equal, so outgoing writes and incoming notifications both go
	 * through one characteristic of the service.
	 */
	private static final String WRITE_TO_LABMATE =  "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String READ_FROM_LABMATE =  "0000ffe1-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Descriptor that displayGattServices writes with ENABLE_NOTIFICATION_VALUE so that the
	 * device's changes reach onCharacteristicChanged.
	 */
	private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");  
	
		
		
	///////////BLE TIMEOUTS/////////////////
	private static final int GATT_TIMEOUT = 300;
	/**
	 * Milliseconds from the start of connectGatt until the attempt is abandoned with
	 * BLE_FAILED_TO_CONNECT, unless services are discovered first.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Milliseconds closeCurrentBleConnection waits before it runs disconnectionLogic itself, in
	 * case no disconnect callback arrives earlier.
	 */
	private static final int DISCONNECTION_TIMEOUT = 2000;
	/**
	 * Milliseconds after writeBytes before SEND_BUFFER_TIMED_OUT reports a failed send to the
	 * listeners.
	 */
	private static final int WRITE_TIMEOUT = 3000;

	
	
	/**
	 * Action names broadcast by broadcastUpdate; mGattUpdateReceiver uses them to handle GATT
	 * events outside the GATT callback thread.
	 */
	private static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	private static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
	private static final String ACTION_GATT_MTU_CHANGE = "ACTION_GATT_MTU_CHANGE";
	/////////////////////////////////////////////////////
	
	private static String mConnectingDeviceName = null;		//name of device that we are now connecting to

	
	//Handle bytes sending
	private static final int SEND_BUFFER_TIMED_OUT = 200;
	/**
	 * Message codes for mHandler; SEND_BUFFER_TIMED_OUT (200) is declared with them above.
	 */
	private static final int SEND_NEXT_PACKET = 0;
	private static final int SEND_NEXT_BUFFER = 1;
	/**
	 * Largest number of bytes in one characteristic write; longer buffers are split into chunks of
	 * this size by sendPacket.
	 */
	private static final int MTU_SIZE = 18;
	/**
	 * Number of slots in the send ring made of mBuffersToSend and mBuffersPosition.
	 */
	private static final int NUMBER_OF_BUFFERS = 5;
	
	
	
	//////////////Errors List/////////////////////////
	static final int BLE_DEVICE_NOT_FOUND = 2;			//device name was not found
	/**
	 * Error codes handed to onBleDeviceFailedToConnect so that listeners can tell the failing step
	 * apart.
	 */
	static final int BLE_BLUETOOTH_GATT_CALLBACK_INVALID = 4;
	static final int BLE_GATT_CALLBACK_INVALID = 3;
	static final int BLE_SERVICES_NOT_FOUND = 5;
	static final int BLE_DISCONNECTED_AFTER_CONNECTION_ATTEMPT = 6;
	static final int BLE_FAILED_TO_CONNECT = 7;
	static final int BLE_NO_BLE_SUPPORT_MANAGER = 8;
	///////////////////////////////////////////////////
	
	
	protected static synchronized BleSupportManager getInstance(){
		// Returns the instance built most recently by the constructor, or null if none has been
		// built yet.
		return mInstance;
	}
	
	/**
	 * Keeps only devices whose name contains the identifier; a null name ends the call. A new
	 * address is inserted in RSSI order, while a known address only gets its rssi updated in
	 * place, without being re-sorted. The entries go to the temporary list that scanTimeExpired
	 * publishes at the end of each round.
	 */
	void handleScanResult(BluetoothDevice device, int rssi) {
		if (device != null) {
			try {
				if (device.getName() == null)
					return;
				if (!device.getName().contains(LabmatesHandler.BLE_DEVICE_IDENTIFIER))
					return;
			} catch (SecurityException e1) {
				e1.printStackTrace();
			}
			int index = findBleDeviceIndex(device);
			if (index == -1) {
				BleDeviceWithRssi bleDevice = new BleDeviceWithRssi(device,
						rssi);
				insertBleDevice2List(bleDevice);
			} else {
				try {
					mTemporalBleDevicesList.get(index).rssi = rssi;
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	/**
	 * Inserts before the first entry with a lower rssi, so the list stays in descending RSSI
	 * order. Example: list [-40, -70] and new -55 gives break at i=1, so the result is [-40, -55,
	 * -70]; an equal rssi is placed after the existing entry.
	 */
	private synchronized void insertBleDevice2List(BleDeviceWithRssi bleDevice){
		int i;
		for (i = 0; i< mTemporalBleDevicesList.size(); i++){
			if( bleDevice.rssi > mTemporalBleDevicesList.get(i).rssi){
				break;
			}
		}
		
		mTemporalBleDevicesList.add(i, bleDevice);
	}
	
	
	/**
	 * Linear search by MAC address; returns the list index, or -1 when the address is not yet in
	 * the temporary list.
	 */
	private synchronized int findBleDeviceIndex(BluetoothDevice device){
		for (int index = 0; index< mTemporalBleDevicesList.size(); index++){
			if( device.getAddress().compareTo(
					mTemporalBleDevicesList.get(index).device.getAddress()) == 0){
				return index;
			}
		}
		return -1;
	}
	
	
////////////////BLE SUPPORT VARIABELS///////////////////
	private ScanCallback mScanCallback;
	/**
	 * Callback objects created once in initBleServices; mScanCallback is the one handed to
	 * startScan and stopScan.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private BluetoothGattCallback mGattCallback;
	private ScanCallback mBLEScanCalback;
	
	/**
	 * Context used for broadcasts, receiver registration and system services; releaseInstance sets
	 * it to null.
	 */
	private Context mContext;
	
	private BluetoothGattService mGattService;
	private BluetoothAdapter mBluetoothAdapter;
	
	

	
	/**
	 * Active GATT client, assigned in endConnection's worker thread and set back to null by the
	 * disconnect paths; reads and writes go through the sBluetoothGattSync lock.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	
	
	


	/**
	 * Last constructed instance, used by the static closeCurrentBleConnection and by getInstance.
	 */
	private static BleSupportManager mInstance = null; 

	private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);


	/////Characteristic object
	private BluetoothGattCharacteristic mReadCharacteristic = null;
	private BluetoothGattCharacteristic mWriteCharacteristic = null;
	
	/**
	 * mReadCharacteristicSyncObject serializes the delivery of received bytes; sBluetoothGattSync
	 * guards mBluetoothGatt among the receiver, sendPacket, connectToBleDevice and
	 * closeCurrentBleConnection.
	 */
	private Object mReadCharacteristicSyncObject = new Object();
	private static Object sBluetoothGattSync = new Object();
	
	
	
	/////LIsteners array
	private ArrayList<I_ConnectedBleCallbacks> mListeners = new ArrayList<I_ConnectedBleCallbacks>();
	/**
	 * A cancelled java.util.Timer cannot schedule again, so every path that schedules on these
	 * timers first replaces them with a new Timer.
	 */
	private Timer mBleConnectionTimer = new Timer();
	private Timer mBleDisconnectionTimer = new Timer();
	
	
	/////BLE Devices scanner host
	public BleSupportManager(Context context, I_ConnectedBleCallbacks listener) throws Exception{
		
		// Construction fails with a plain Exception on hardware without BLE, so callers must catch
		// it.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new Exception("No BLE");
		} 
		
		mContext = context;
		addListener(listener);
		
		// The adapter may be null; initBleServices and the scan code check for that before using
		// it.
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		
		for (int i=0; i<NUMBER_OF_BUFFERS; i++)
			mBuffersToSend[i] = null;

		
		// The new object becomes the shared instance that the static methods work on.
		mInstance = this;
	}
	
	/**
	 * Set at the end of initBleServices so that the callbacks and the receiver are set up only
	 * once, at the first scan.
	 */
	private boolean mBleInitiated = false;
	private void initBleServices(){
		
		// When the adapter is missing or off, the system dialog to enable Bluetooth is started;
		// FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(enableBtIntent);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
			
		// Callback for the older adapter scan API, forwarding to the same handleScanResult.
		mLeScanCallback = (device, rssi, scanRecord) -> handleScanResult(device, rssi);
			
		// Scan callback that only writes diagnostic lines through log2BleFile and does not add
		// devices to any list.
		mBLEScanCalback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				
				if (result == null)
					return;
				
				if (result.getDevice() != null) {
					result.getDevice().getName();
				}
			}
			// end of onScanResult
			
			@Override
			public void onScanFailed(int errorCode) {
				com.talvatra.utils.Utils.log2BleFile("OnScanFailed->A");
				
				super.onScanFailed(errorCode);
				com.talvatra.utils.Utils.log2BleFile("Failed to start NF Scan");
			}
			
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				com.talvatra.utils.Utils.log2BleFile("onBatchScanResults->A");
				super.onBatchScanResults(results);
				try {
					if (null == results){
						com.talvatra.utils.Utils.log2BleFile("onBatchScanResults->B");
						return;
					}
					
					if (results.size() == 0){
						com.talvatra.utils.Utils.log2BleFile("onBatchScanResults->C");
						return;
					}
					
					com.talvatra.utils.Utils.log2BleFile("onBatchScanResults->Results size = " + results.size());
					
					for (ScanResult result : results) {
						com.talvatra.utils.Utils.log2BleFile("onBatchScanResults->D");
						if (null != result.getDevice() && null != result.getDevice().getName()){
							com.talvatra.utils.Utils.log2BleFile("Find NF device ->onBatch");
						}else{
							com.talvatra.utils.Utils.log2BleFile("Null Or Empty Result");
						}
					}	
					
				}catch (Exception e) {
					com.talvatra.utils.Utils.log2BleFile("onBatchScanResults Exception");
				}
			}
		};
		
		
		
		// Scan callback that startDevicesScan passes to startScan; each single result is passed to
		// handleScanResult with its device and RSSI.
		mScanCallback = new ScanCallback() {
			
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				handleScanResult(result.getDevice(), result.getRssi());
				
			}
			
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
				
			}
			
			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
			}
			
		};
		
		
		
		// GATT events arrive on a Bluetooth thread; most are re-sent as broadcasts so that
		// mGattUpdateReceiver handles them under sBluetoothGattSync.
		mGattCallback = new BluetoothGattCallback() {
	        @Override
	        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

	            if (newState == BluetoothProfile.STATE_CONNECTED) {	
	                broadcastUpdate(ACTION_GATT_CONNECTED);
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {	
	                // Beyond the broadcast, a disconnect is acted on only when LabmatesHandler
	                // reports an active BLE connection; otherwise nothing else happens here.
	                broadcastUpdate(ACTION_GATT_DISCONNECTED);
	                
	                if (LabmatesHandler.getInstance().isConnected() &&
	                		LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle){
	                	// When the firmware version parsed as a number is at least LOGGER_VERSION
	                	// and no logger reset is running, the flag gLoggerWasReseted is set and a
	                	// logger reset is started after the disconnect handling; every other
	                	// branch runs disconnectionLogic alone.
	                	if (Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= LabmatesHandler.LOGGER_VERSION){
		                	if (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle ||
		                			LabmatesHandler.getLastConnectedType() == 1){		                	
		                		if (LabmatesHandler.getInstance().mBleLoggerResetOn == false){
		                			LabmatesHandler.gLoggerWasReseted = true;

		                			disconnectionLogic();
		                			LabmatesHandler.getInstance().performBleLoggerReset();
		                		}
		                		else{
			                		disconnectionLogic();
		                		}
		                	}
		                	else
		                		disconnectionLogic();		                		
	                	}
	                	else{
	                		disconnectionLogic();
	                	}
	                }
	            }
	        }

	        @Override
	        // New services discovered
	         public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	            // Success continues in the receiver; failure closes the link, reports
	            // BLE_SERVICES_NOT_FOUND, stops the connection timeout and ends the connection
	            // attempt.
	            if (status == BluetoothGatt.GATT_SUCCESS) {
	            	broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
	            } else {
	            	closeCurrentBleConnection();
	                
	            	for (I_ConnectedBleCallbacks listener : mListeners)
	                	listener.onBleDeviceFailedToConnect(BLE_SERVICES_NOT_FOUND);
	            	
	            	if (mBleConnectionTimer != null)
						mBleConnectionTimer.cancel();
	            	
	            	
	            	mConnectingDeviceName = null;
	            }
	        }
	
	        @Override
	        // Result of a characteristic read operation
	         public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	        }
	        
	        
	        @Override
	        public void onCharacteristicWrite(BluetoothGatt gatt,
	        		BluetoothGattCharacteristic characteristic, int status) {
	        	// Each acknowledged write posts SEND_NEXT_PACKET, so chunks go out one at a time
	        	// and are paced by the device's acknowledgements.
	        	if (status == BluetoothGatt.GATT_SUCCESS){
	        		mHandler.sendEmptyMessage(SEND_NEXT_PACKET);
	        	}
	        	else{
	        		// The slot is cleared on this path, so its remaining bytes are not sent later.
	        		mBuffersPosition[mCurrentBufferToSend] = 0;
	        		// After the failed buffer is reported, SEND_NEXT_BUFFER moves the queue on to
	        		// the next filled slot.
	        		mBuffersToSend[mCurrentBufferToSend] = null;
	        		mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
					for (I_ConnectedBleCallbacks listener : mListeners)
						 listener.onBleSendBytesCompleted(false);
					
					
					mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
	            }
	        }

	        @Override
	        // Characteristic notification
	        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	        	// UUID.toString gives lowercase text, so the comparison ignores case; only
	        	// notifications from the read characteristic reach the listeners.
	        	if (characteristic.getUuid().toString().equalsIgnoreCase(READ_FROM_LABMATE)){
	        		synchronized(mReadCharacteristicSyncObject ){
	        			
	        			// The bytes are read from the stored mReadCharacteristic and given
	        			// unchanged to every listener while the read lock is held.
	        			byte[] tmpBytes =  mReadCharacteristic.getValue();
	        			Log.d("_RECONNECT_", "RECEIVE FROM BLE : "  + Utils.byteArrayToString(tmpBytes));

						for (I_ConnectedBleCallbacks listener: mListeners) {
							listener.onBleReceivedBytes(tmpBytes);
						}
	        		}
				}
	        }    
	        
			@Override
			public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
				super.onMtuChanged(gatt, mtu, status);
				// An MTU change is broadcast so that the receiver can start service discovery
				// again.
				broadcastUpdate(ACTION_GATT_MTU_CHANGE);
			}
	        
	    };
	    
	    // RECEIVER_NOT_EXPORTED, together with setPackage in broadcastUpdate, keeps these actions
	    // inside the application.
	    mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

		mBleInitiated = true;
	}
	
	
	/**
	 * Unregistering throws when the receiver was never registered, for example when no scan ever
	 * ran initBleServices; that exception is swallowed.
	 */
	public void releaseInstance(){
		if (mContext != null){
			try{
				mContext.unregisterReceiver(mGattUpdateReceiver);
			}catch(Exception e){
				
			}
			mContext = null;
		}
	}
	
	/**
	 * Closes and drops the GATT client and cancels both timers, without notifying any listener;
	 * this differs from disconnectionLogic.
	 */
	public synchronized void disconnectBle(){
		try {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
				mBluetoothGatt = null;
			}
			
			if (mBleDisconnectionTimer != null)
				mBleDisconnectionTimer.cancel();
			
			if (mBleConnectionTimer != null)
				mBleConnectionTimer.cancel();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			
		}
	}
	
	
	/**
	 * Shared end of every disconnect: cancels both timers, disconnects and closes GATT, and asks
	 * LabmatesHandler to close its connections. It then reports to the listeners according to
	 * whether a connection attempt was still pending.
	 */
	protected void disconnectionLogic(){
		mBleDisconnectionTimer.cancel();
		
		if (mBleConnectionTimer != null)
			mBleConnectionTimer.cancel();
		
        if (mBluetoothGatt != null){
        	try {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
        }
        
	        LabmatesHandler.getInstance().closeBluetoothAndBleConnections(true, false);
	                       
        // A non-null name means the link dropped before services were discovered, so listeners
        // receive BLE_DISCONNECTED_AFTER_CONNECTION_ATTEMPT instead of onBleDeviceDisconnected.
        if (mConnectingDeviceName != null)
            for (I_ConnectedBleCallbacks listener : mListeners)
            		listener.onBleDeviceFailedToConnect(BLE_DISCONNECTED_AFTER_CONNECTION_ATTEMPT);
        else
        	for (I_ConnectedBleCallbacks listener : mListeners)
        		listener.onBleDeviceDisconnected();
        
        
        mConnectingDeviceName = null;
	}
	
	/**
	 * mIsScanning stops rounds from overlapping; mShouldScanBleDevices keeps scanTimeExpired
	 * starting new rounds.
	 */
	private boolean mIsScanning = false;
	private boolean mShouldScanBleDevices = false;
	
	
	
	/**
	 * Starts one scan round; the call does nothing unless scanning is wanted and no round is
	 * running.
	 */
	private synchronized void startDevicesScan(){
		if (!mShouldScanBleDevices || mIsScanning)
			return;
		
		mIsScanning = true;
		
		if (!mBleInitiated)
			initBleServices();
		
		
		// The scan is started on a separate thread; on Android 12 and later, without
		// BLUETOOTH_SCAN permission, the thread returns without scanning.
		new Thread(() -> {
				if (mBluetoothAdapter != null && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF){
					BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
					if (scanner != null){
						
						ScanFilter.Builder builder = new ScanFilter.Builder();
						// UUID.fromString accepts either case, so the upper-casing leaves the
						// filter value unchanged.
						ParcelUuid mScanUUID = new ParcelUuid(UUID.fromString(SERVICE_LABMATE.toUpperCase()));
						builder.setServiceUuid(mScanUUID);
						
						//Add ScanFilter
						List<ScanFilter> filters = new ArrayList<ScanFilter>();
						filters.add(builder.build());
						
						
						// Low-power scanning that reports a device after a single matching
						// advertisement.
						ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
								.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
								.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
								.build();
						
						
						if (ActivityCompat.checkSelfPermission(mContext,
								Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
									Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							return;
						}
						scanner.startScan(filters, scanSettings, mScanCallback);
						
					}
				}
				
				
		}).start();
		
		
		
		// The end-of-round timer is scheduled even when the scan thread returned early, so
		// mIsScanning is reset after BLE_SCAN_PERIOD in every case.
		if (mBleInitiated)
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				scanTimeExpired();				
			}
		}, BLE_SCAN_PERIOD);
	}
	
	 /**
	  * Ends a round: stops the scan and clears mIsScanning. While scanning is still wanted, it
	  * publishes the round's devices and starts the next round.
	  */
	 private void scanTimeExpired(){
		 if (mBluetoothAdapter == null)
			 return;
		 
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null)
			scanner.stopScan(mScanCallback);
		
		
		
        mIsScanning = false;
        
        if (mShouldScanBleDevices){
        	// The round's list is copied into the published list and then cleared, so a device not
        	// seen in the latest round drops out of getBleDevicesNames.
        	this.mBleDevicesList = (ArrayList<BleDeviceWithRssi>) this.mTemporalBleDevicesList.clone();
            mTemporalBleDevicesList.clear();

        	ArrayList<String> tmpNewList = getBleDevicesNames();
        	
            for (I_ConnectedBleCallbacks listener : mListeners)
            	listener.onBleDevicesDiscovered(tmpNewList);
            
            // Scanning continues until stopBleDevicesScan is called.
            startDevicesScan();
        }
	 }
	
	
	/**
	 * Names of GATT devices the system reports as connected that start with the identifier and are
	 * LE-only; connectToBleDevice uses this to confirm an existing link.
	 */
	private ArrayList<String> getListOfConnectedBleDevices() {

		BluetoothManager mbluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		
		List<BluetoothDevice> listDevices = mbluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		
		ArrayList<String> tmpConnectedDevices = new ArrayList<>();
		
		for (BluetoothDevice bluetoothDevice : listDevices) {
			
			String name = bluetoothDevice.getName();
			if (name != null && name.startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER)
			&& bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
			    tmpConnectedDevices.add(name);
		}
		
		
		return tmpConnectedDevices;
	}
	
	
    
	
	/**
	 * setPackage limits the broadcast to this application's receivers.
	 */
	private void broadcastUpdate(final String action) {
		Intent intent = new Intent(action);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * Runs the GATT steps under sBluetoothGattSync, the same lock that sendPacket and
	 * closeCurrentBleConnection take.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    
	    synchronized (sBluetoothGattSync) {
		    // Status received when connected to GATT Server
	        if (ACTION_GATT_CONNECTED.equals(action)) {
	        	// Service discovery is requested once the link is up; its result comes back
	        	// through onServicesDiscovered.
	        	if (mBluetoothGatt != null)
	            	mBluetoothGatt.discoverServices();
	        } 
	        else if (ACTION_GATT_MTU_CHANGE.equals(action)) {
	        	if (mBluetoothGatt != null)
	            	mBluetoothGatt.discoverServices();	        	
	        }
	        else if (ACTION_GATT_DISCONNECTED.equals(action)) {
	            // Status received when disconnected from GATT Server
	        }
	        else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
	            // Status received when GATT Services are discovered
	        	if (mBluetoothGatt != null) {  
		            // Connection counts as complete only when both characteristics were found;
		            // success stores type 1 and failure closes the link and stores type 0.
		            displayGattServices(mBluetoothGatt.getServices());

		            if (mWriteCharacteristic != null && mReadCharacteristic != null)
		            	for (I_ConnectedBleCallbacks listener : mListeners){
		            		if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null){
				            	listener.onBleDeviceConnected(mBluetoothGatt.getDevice().getName());
				            	LabmatesHandler.storeLastConnectedType(1);
		            		}
		            	}
		            else{
		            	closeCurrentBleConnection();

		            	for (I_ConnectedBleCallbacks listener :mListeners){
		            		listener.onBleDeviceFailedToConnect(BLE_SERVICES_NOT_FOUND);
							LabmatesHandler.storeLastConnectedType(0);
		            		}								            	
		            }
		            
		            // Cancelling the timeout and clearing the pending name makes a later
		            // disconnect report as onBleDeviceDisconnected rather than as a failed
		            // attempt.
		            mBleConnectionTimer.cancel();
		            
					mConnectingDeviceName = null;
		            
	        	}
	        } 
	        else if (ACTION_DATA_AVAILABLE.equals(action)) {
	            // Status received when data is available from GATT Server
	        }
	    }
	    }
	};
	

	 /**
	  * For each service with the matching UUID and at least one characteristic, binds both
	  * characteristics and enables notifications, first locally and then through the descriptor
	  * write. It pauses GATT_TIMEOUT after each step while holding sBluetoothGattSync; the lock is
	  * reentrant for the receiver that calls it.
	  */
	 private void displayGattServices(List<BluetoothGattService> gattServices) {
	        synchronized (sBluetoothGattSync) {
				if (gattServices == null || mBluetoothGatt == null)
					return;

				// Loops through available GATT Services.
				for (BluetoothGattService gattService : gattServices) {
					final String uuid =  gattService.getUuid().toString();
					if (uuid.equalsIgnoreCase(SERVICE_LABMATE) && gattService.getCharacteristics().size() > 0) {
						mGattService = gattService;
						mWriteCharacteristic = mGattService.getCharacteristic(UUID.fromString(WRITE_TO_LABMATE));
						mReadCharacteristic = mGattService.getCharacteristic(UUID.fromString(READ_FROM_LABMATE));

						mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);
						// Enables Notifications in order to receive data from Labmate.
						waitIdle(GATT_TIMEOUT);

						BluetoothGattDescriptor descriptor = mReadCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if (mBluetoothGatt != null)
							mBluetoothGatt.writeDescriptor(descriptor);
						waitIdle(GATT_TIMEOUT);
					}
				}
			}
	    }
	 
	 
	 /**
	  * Blocks the calling thread for the given milliseconds; an interrupt ends the wait early
	  * without reporting.
	  */
	 private void waitIdle(final int aMillis) {
			try {
				Thread.sleep(aMillis);
			} catch (Exception e) {
			}
		}	
	
	
	 /**
	  * Actions the receiver is registered for; ACTION_GATT_MTU_CHANGE is not among them.
	  */
	 private static IntentFilter makeGattUpdateIntentFilter() {
		    final IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction(ACTION_GATT_CONNECTED);
		    intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		    intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		    intentFilter.addAction(ACTION_DATA_AVAILABLE);
		    return intentFilter;
	 }
	 
	 
	/**
	 * mBleDevicesList holds the last finished round, used by findBleDevice and getBleDevicesNames;
	 * mTemporalBleDevicesList fills during the current round.
	 */
	private ArrayList<BleDeviceWithRssi> mBleDevicesList = new ArrayList<>();
	private ArrayList<BleDeviceWithRssi> mTemporalBleDevicesList = new ArrayList<>();
	 
	 /**
	  * Returns the first device of the last finished round whose name matches ignoring case, or
	  * null; endConnection turns null into BLE_DEVICE_NOT_FOUND.
	  */
	 private BluetoothDevice findBleDevice(String deviceName){
		 
		 for (BleDeviceWithRssi deviceWithRssi : mBleDevicesList) {
			 if (deviceName.equalsIgnoreCase(deviceWithRssi.device.getName()))
				 return deviceWithRssi.device;
		}
		 
		 return null;
	 }
	 
	 /**
	  * Keeps names that start with the identifier and drops duplicates, keeping the first;
	  * example: names A, A, B in RSSI order give [A, B].
	  */
	 private static ArrayList<String> getBleDevicesNames(ArrayList<BleDeviceWithRssi> mBleDevicesList){
		 ArrayList<String> devicesNames = new ArrayList<String>();
		 
		 for (BleDeviceWithRssi deviceWithRssi : mBleDevicesList){
			 String currentDeviceName = deviceWithRssi.device.getName();
			 
			 if (currentDeviceName != null &&
					  currentDeviceName.startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER) &&
					  !devicesNames.contains(currentDeviceName))
			 devicesNames.add(currentDeviceName);
		 }
		 
		 return devicesNames;
	 }
	 
	 /**
	  * True from connectToBleDevice until the attempt succeeds, fails or times out.
	  */
	 protected boolean isConnecting2BleDevice(){
		 return mConnectingDeviceName != null;
	 }
	 
	 protected static String getConnectingDeviceName(){
		 return mConnectingDeviceName;
	 }
	 
	 
	/**
	 * Arms a fresh timer that runs disconnectionLogic after DISCONNECTION_TIMEOUT, then requests
	 * the disconnect. If disconnectionLogic runs earlier from the disconnect callback, it cancels
	 * this timer; otherwise the timer runs it.
	 */
	protected static void closeCurrentBleConnection(){
		 
		 synchronized(sBluetoothGattSync ){	
			 if (mInstance != null && mInstance.mBluetoothGatt != null){
				 // Runs disconnectionLogic after DISCONNECTION_TIMEOUT unless cancelled first.
				 mInstance.mBleDisconnectionTimer.cancel();
				 mInstance.mBleDisconnectionTimer = new Timer();
				 
				 mInstance.mBleDisconnectionTimer.schedule(new TimerTask() {
					 @Override
					 public void run() {
						 mInstance.disconnectionLogic();
					 }
				 }, DISCONNECTION_TIMEOUT);
				 
				 mInstance.mBluetoothGatt.disconnect();
			 }
		 }
	 }
	 
	 /**
	  * Names from the last finished scan round, strongest signal first.
	  */
	 public ArrayList<String> getBleDevicesNames(){
		 return getBleDevicesNames(this.mBleDevicesList);
	 }
	 
	 /**
	  * Does nothing when scanning is already wanted, so repeated calls do not start extra rounds.
	  */
	 public void startBleDevicesScan(){
		 if (this.mShouldScanBleDevices)
			 return;

		 this.mShouldScanBleDevices = true;
		 
		 startDevicesScan();
	 }
	 
	 /**
	  * Only clears the flag; the running round continues to its timer, which then neither
	  * publishes its devices nor starts another round.
	  */
	 public void stopBleDevicesScan(){
		 this.mShouldScanBleDevices =  false;
	 }
	 
	 /**
	  * A null GATT callback means initBleServices has not run yet; listeners receive
	  * BLE_GATT_CALLBACK_INVALID and the method then carries on.
	  */
	 public void connectToBleDevice(String deviceName){
		 
		 if (mGattCallback == null)
	        	for (I_ConnectedBleCallbacks listener : mListeners)
	            	listener.onBleDeviceFailedToConnect(BLE_GATT_CALLBACK_INVALID);
			
		 synchronized(sBluetoothGattSync ){
		 //Checking if already connected to this device
		 if (this.mBluetoothGatt != null){
			 mBluetoothGatt.getDevice().getName();
		    
			// When the named device is already the GATT peer and the system lists it as connected,
			// success is reported at once and no new connection is made.
			if (this.mBluetoothGatt != null &&  this.mBluetoothGatt.getDevice() != null &&
					  deviceName.equalsIgnoreCase(this.mBluetoothGatt.getDevice().getName())&&
					  getListOfConnectedBleDevices().contains(deviceName)){
				for (I_ConnectedBleCallbacks listener : mListeners){
					listener.onBleDeviceConnected(deviceName);
					LabmatesHandler.storeLastConnectedType(1);
				}
				
				return;
			}			
		    
		 }
		 
		 // Marks the pending attempt before LabmatesHandler closes the older connections and
		 // continues the BLE connection.
		 mConnectingDeviceName = deviceName;
		 
		 //Close currently used connections.
		 LabmatesHandler.getInstance().closeOldConnectionAndConnectToBle(false);		 
	    }
	 }

	
	/**
	 * Looks the name up among the last scan results; connectGatt runs on a new thread, and the
	 * timeout is armed only after it returns a client.
	 */
	protected void endConnection(String deviceName){
		 final BluetoothDevice device = findBleDevice(deviceName);
		 if (device == null){
			 for (I_ConnectedBleCallbacks listener : mListeners)
		    	 listener.onBleDeviceFailedToConnect(BLE_DEVICE_NOT_FOUND);	 
		 }
		 else{

			 new Thread(new Runnable() {
				 @Override
				 public void run() {
					 // autoConnect false makes a direct connection attempt; the results arrive in
					 // mGattCallback.
					 mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
					 
					 if (mBluetoothGatt == null) {
						 for (I_ConnectedBleCallbacks listener : mListeners)
					    	 listener.onBleDeviceFailedToConnect(BLE_BLUETOOTH_GATT_CALLBACK_INVALID);	
						 
						 if (mBleConnectionTimer != null)
							 mBleConnectionTimer.cancel();
						 
						 mConnectingDeviceName = null;
					 }
					 else
						 try{
							 
								 if (mBleConnectionTimer != null)
									 mBleConnectionTimer.cancel();
									
									// If the timeout fires first, the link is closed and
									// BLE_FAILED_TO_CONNECT is reported; the services-discovered
									// paths cancel this timer.
									mBleConnectionTimer = new Timer();
									mBleConnectionTimer.schedule(new TimerTask() {
										@Override
										public void run() {
												closeCurrentBleConnection();
											 
												 for (I_ConnectedBleCallbacks listener : mListeners)
													 listener.onBleDeviceFailedToConnect(BLE_FAILED_TO_CONNECT);
												 
												mConnectingDeviceName = null;
												 
										}
									}, CONNECTION_TIMEOUT);
							 }catch (Exception e) {
								 e.printStackTrace();
					 }
				 }
			 }).start();
	    }		
	}
	 
	
	

	 
	/////////////////BLE LISTENER CALLBACKS//////////////////	 
	public void addListener(I_ConnectedBleCallbacks listener){
		this.mListeners.add(listener);
	}
	
	public void removeListener(I_ConnectedBleCallbacks listener){
		this.mListeners.remove(listener);
	}
	
	
	 
	
	
	/**
	 * Ring of pending outgoing buffers: per-slot byte arrays and send offsets, the slot last
	 * written by writeBytes, and the slot being sent (-1 before the first write).
	 */
	private byte[][] mBuffersToSend = new byte[NUMBER_OF_BUFFERS][];
	private int mBuffersPosition[] = new int[NUMBER_OF_BUFFERS];
	private int mWriteBufferIndex = 0;
	private int mCurrentBufferToSend = -1;
	
	//BufferPosition is current position in the buffer to send.


	

	private boolean sendPacket(){
		// Sends the next chunk of the current slot and returns false when the write cannot be
		// issued. An offset at or past the end means the buffer is complete: its slot is freed,
		// listeners get success and SEND_NEXT_BUFFER is posted.
		if (this.mWriteCharacteristic == null)
			return false;
		
		if (this.mBuffersToSend[mCurrentBufferToSend] == null)
			return false;
		
		synchronized(sBluetoothGattSync){
			if (mBluetoothGatt == null){
				return false;				
			}
	        
			boolean result = true;
			
			int bufferPos = mBuffersPosition[mCurrentBufferToSend];
			byte[] buffer2Send = this.mBuffersToSend[mCurrentBufferToSend];
			//All buffer has been sent
			if (bufferPos >= buffer2Send.length){
				mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
				//Remove this buffer from the list
				mBuffersPosition[mCurrentBufferToSend] = 0;
				mBuffersToSend[mCurrentBufferToSend] = null;
				
				for (I_ConnectedBleCallbacks listener : mListeners)
					listener.onBleSendBytesCompleted(true);
				
				//Trigger sending of the next buffer
				mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);		
				
				return result;
			}
			
			// Example: a 40-byte buffer goes out as 18, 18 and 4 bytes, and the next call sees
			// offset 40 and completes it; buffers of 18 bytes or fewer are written whole.
			if (buffer2Send.length > MTU_SIZE){
				// Send the buffer in chunks of at most MTU_SIZE bytes.
				byte[] mtu2send = new byte[Math.min(MTU_SIZE, buffer2Send.length - bufferPos)];
				
				System.arraycopy(	mBuffersToSend[mCurrentBufferToSend],
									mBuffersPosition[mCurrentBufferToSend], mtu2send, 0,
									mtu2send.length);
				
				buffer2Send = mtu2send;
			}
			
			mWriteCharacteristic.setValue(buffer2Send);
			result = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
			// The offset moves only when the stack accepted the write, so a rejected chunk is not
			// counted as sent.
			if (result)
				mBuffersPosition[mCurrentBufferToSend] += buffer2Send.length;
			
			return result;
		}
	}
	
	
	
	/**
	 * Queues a copy of the bytes, so the caller may reuse its array. An occupied write slot moves
	 * the index one step, and if that step reaches the slot being sent the call returns false.
	 * Example: write index 4 occupied and current slot 0 gives (4+1)%5 = 0, so the call is
	 * rejected.
	 */
	public boolean writeBytes(byte[] bytes2send){
		
		if (mBuffersToSend[mWriteBufferIndex] != null){
			mWriteBufferIndex = (mWriteBufferIndex +1) % NUMBER_OF_BUFFERS;
			
			if (mWriteBufferIndex == mCurrentBufferToSend)
				return false;
		}
		
		mBuffersToSend[mWriteBufferIndex] = bytes2send.clone();
		mBuffersPosition[mWriteBufferIndex] = 0;
		// The first write starts sending from slot 0.
		if (mCurrentBufferToSend == -1)
			mCurrentBufferToSend = 0;
		
		mHandler.sendEmptyMessage(SEND_NEXT_PACKET);
		// Each accepted write arms a WRITE_TIMEOUT report; finishing or failing the buffer removes
		// it.
		mHandler.sendEmptyMessageDelayed(SEND_BUFFER_TIMED_OUT, WRITE_TIMEOUT);
		return true;
	}

	@Override
	public void handleMessage(Message msg) {
		// Runs the send queue: SEND_NEXT_PACKET writes a chunk, SEND_NEXT_BUFFER moves to another
		// slot, and SEND_BUFFER_TIMED_OUT reports a failed send.
		switch (msg.what){
			case SEND_NEXT_PACKET:	
				if (mBuffersToSend[mCurrentBufferToSend] != null){
					boolean packetSent_Result = sendPacket();
					
					// A write that could not be issued drops the whole buffer, reports failure and
					// moves on to the next slot.
					if (packetSent_Result == false){
						mBuffersPosition[mCurrentBufferToSend] = 0;
						mBuffersToSend[mCurrentBufferToSend] = null;
						mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
						for (I_ConnectedBleCallbacks listener : mListeners)
							listener.onBleSendBytesCompleted(false);
					
						//Trigger sending of the next buffer
						mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
					}
				}
				break;
				
			case SEND_NEXT_BUFFER:
				// Moves only to the next slot in ring order, and only when it holds data; example:
				// current 4 checks slot (4+1)%5 = 0, and an empty slot 0 leaves the current index
				// at 4.
				int returnedBufferIndex = (mCurrentBufferToSend +1) % NUMBER_OF_BUFFERS;
				if (mBuffersToSend[returnedBufferIndex] != null){
					mCurrentBufferToSend = returnedBufferIndex;
					mHandler.sendEmptyMessage(SEND_NEXT_PACKET);
				}
				break;
				
			case SEND_BUFFER_TIMED_OUT:
				// Reports the failure without clearing the slot or its offset.
				mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
				for (I_ConnectedBleCallbacks listener : mListeners)
					listener.onBleSendBytesCompleted(false);
				break;
		}
	}

	
}
