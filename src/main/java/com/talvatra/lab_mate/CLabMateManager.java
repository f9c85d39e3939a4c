/*
 * Manages the link between the app and an external data logger over USB, classic Bluetooth or BLE,
 * and drives logger firmware and bootloader updates. ConnectedThread reads bytes from the active
 * transport into a shared cyclic buffer and signals semaphore_newDataArrived; BLE bytes arrive
 * through onBleReceivedBytes instead. ProcessResponseThread waits on that semaphore and hands the
 * buffer to the protocol handler while enough bytes are present. Commands are queued by code in a
 * static map, which SendCommandsThread polls each second. Each command gets its own ack timeout
 * and resend limit and goes out through writeToDevice, which serializes writes and waits for an
 * ack on a semaphore shared with the protocol handler. Most state is static, so a new instance
 * replaces the buffer, protocol handler and logger interface that all threads use; startCom must
 * follow a USB, Bluetooth or BLE connection setup, and stopCom stops the threads.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the communication with the Lab-mates, using sub-classes on input data interpretation
 */
final class CLabMateManager implements StaticHandlerFactory.IStaticHandler, I_ConnectedBleCallbacks , DfuProgram.OnDfuProgramListener {
	private static final String TAG = CLabMateManager.class.getCanonicalName();	//TAG for error
	/**
	 * Ack timeouts in milliseconds; sendNextCommand picks one per command code into mAckTimeout,
	 * and handleSendCommandResult passes it to tryAcquire on the ack semaphore.
	 */
	private static final int RUN_CMD_ACK_TIMEOUT = 15000;

	private static final int SET_ID_CMD_ACK_TIMEOUT = 1750;
	/**
	 * Sensor range commands reuse the SET_ID timeout of 1750 ms.
	 */
	private static final int SENSOR_RANGE_CMD_ACK_TIMEOUT = SET_ID_CMD_ACK_TIMEOUT;
	private static final int TEST_LOGGER_II_CMD_ACK_TIMEOUT = 20000;//20 seconds
	private static final int BOOTLOADER_CMD_ACK_TIMEOUT = 8000; //8 seconds
	private static final int DOWNLOAD_CMD_ACK_TIMEOUT = 5000;
	/**
	 * Used by the default case in sendNextCommand only when the logger firmware version parses
	 * below LabmatesHandler.LOGGER_VERSION.
	 */
	private static final int SIMPLE_CMD_ACK_TIMEOUT_OLD = 750;//0.75 seconds
	private static final int SIMPLE_CMD_ACK_TIMEOUT = 2500;//2.5 seconds

	/**
	 * Resend limits. The counter starts at -1 and doCommandSendRetry fails only once it exceeds
	 * the limit, so a limit of 1 gives 3 sends in all (initial plus two resends) and a limit of 0
	 * gives 2.
	 */
	private static final int RUN_CMD_MAX_RESENDING = 1;
	private static final int SET_ID_CMD_MAX_RESENDING = 1;
	private static final int TEST_LOGGER_II_CMD_MAX_RESENDING =1;
	private static final int BOOT_LOADER_CMD_MAX_RESENDING = 0;
	private static final int DOWNLOAD_CMD_MAX_RESENDING = 1;
	private static final int SENSOR_RANGE_CMD_MAX_RESENDING = 1;
	private static final int SIMPLE_CMD_MAX_RESENDING = 3;
	private static final int HELLO_CMD_MAX_RESENDING = 3;

	/**
	 * bulkTransfer timeouts for the USB read loop, in milliseconds; both apply whether or not an
	 * experiment runs.
	 */
	private static final int USB_READ_TIMEOUT_EXP_NOT_RUNNING = 7000;
	private static final int USB_READ_TIMEOUT_EXP_RUNNING = 7000;
	/**
	 * Per-attempt timeout for USB_write, which tries at most three bulkTransfer calls.
	 */
	private static final int USB_WRITE_TIMEOUT = 7000;
	
	//variables related to reading from input + USB handles
	private static SendCommandsThread sSendCommandsThread;
	/**
	 * Set by USB_initConnection from interface endpoint 0 for writes and endpoint 1 for reads;
	 * USB_endConnection nulls both.
	 */
	private UsbEndpoint endpoint_write;	// Endpoint for USB writes
    private UsbEndpoint endpoint_read; // Endpoint for USB reads

    
	//sub-classes
	private DfuUpdateManager mDfuUpdateManager;
	/**
	 * Started and cancelled together with the reader and sender threads in startCom/stopCom.
	 */
	private ProcessResponseThread mProcessResponseThread;
    /**
     * Created lazily on the first asset-based firmware update and then reused.
     */
    private CBlackBoxFirmwareUpdater mFirmwareUpdater;

    /**
     * Sets both the BufferedInputStream size and the read array in ConnectedThread, 100000 bytes
     * each.
     */
    private int mBluetoothInputStreamBufferSize = 100000;
	/**
	 * Created lazily by the USB and Bluetooth connect methods; clean() drops it, which makes
	 * getBluetoothDeviceName return an empty string.
	 */
	CDeviceDetectionManager mDevDetectMngr = null;
    /**
     * Static and volatile so the reader, processor and BLE callback see replacements; cleanBuffer
     * swaps it and clean() nulls it, which is why its users catch NullPointerException.
     */
    private static volatile CCyclicBuffer m_CyclicBuffer; // Buffer to hold the incomming data.
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbConnection;

    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    private BufferedInputStream mBufInputStream = null;

    int count = 0;
    BluetoothSocket mBluetoothSocket = null;

    //logger parameters
	private static EnumConnectionType en_connectionType = EnumConnectionType.eConnectedWithNone;
	private static EnumUSBConnectionType en_usbConnectionType = EnumUSBConnectionType.en_usbNoConnectType;

	/**
	 * Static, so the manager registered by setBleSupportManager is shared and clean() releases it
	 * for all instances.
	 */
	private static BleSupportManager mBleSupportManager = null;

	/**
	 * Replaced in each constructor call; all static methods and threads use the latest one.
	 */
	private static CBlackBoxProtocolHandler m_ProtocolHandler;
	private static LabMateLoggerProtocol sLoggerInterface;//for callbacks

    private Context mContext;

    /**
     * Starts with no permits and is released only when none is available, so it works as a single
     * data-pending flag and never piles up permits.
     */
    private static final Semaphore semaphore_newDataArrived = new Semaphore(0);
	/**
	 * Given to the protocol handler at construction; a permit taken within mAckTimeout counts as
	 * the ack for the command in flight.
	 */
	private static final Semaphore semaphore_cmdSentUntilAck = new Semaphore(0);
	/**
	 * One permit, so only one write runs at a time; for BLE the permit stays taken until
	 * onBleSendBytesCompleted releases it.
	 */
	private static final Semaphore semaphore_writeCommand = new Semaphore(1);
	/**
	 * Guards every access to m_CommandsArray across the caller, sender and failure paths.
	 */
	private static final Object m_CommandsArraySync = new Object();
	/**
	 * Access-ordered map keyed by command code, so at most one command per code is pending.
	 * Putting an existing code replaces its parameters and moves it to the back; takeCommand
	 * removes the front entry.
	 */
	private static final LinkedHashMap<EnumCommandCodes ,CommandParameters> m_CommandsArray = new LinkedHashMap<EnumCommandCodes, CommandParameters>(10, 0.75f, true) ;

	/**
	 * Counts consecutive failed writes; a successful write resets it, and the fifth consecutive
	 * failure reports a com failure.
	 */
	private static int falsePositive = 0;
	
	//counter for command resends
    private static int mCmdResendingCounter;

    /**
     * Target of messages from the bootloader update service, dispatched to handleMessage.
     */
    private final StaticHandlerFactory.StaticHandler mHandler;
    /**
     * Sent to the update service as replyTo during registration, so the service replies reach
     * mHandler.
     */
    private final Messenger mMessenger;

    /**
     * Writes are done through its USB_write and BT_write; while it is null writeToDevice reports a
     * failed send.
     */
    private static ConnectedThread mCommunicationThread;
    
    /**
     * Evaluated once at class initialization from the tablet type known at that moment.
     */
    final static String STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION = getStandaloneFirmwareUpdateVersion();
    final static String LAST_FIRMWAREVERSION = getLastFirmwareVersion();
    final static double STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION = getStandaloneBootUpdateVersion();
    /**
     * Must stay above the FileProperties constants below: static fields initialize in textual
     * order, and moving it after them would pass 0 as their packet size.
     */
    private static final int MAX_PACKET_SIZE = getMaxPacketSize();

    /**
     * Aliases that currently equal the normal available versions.
     */
    final static String STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING = STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION;
	static final double STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION_WHEN_TESTING = STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION;

    /**
     * Boot and firmware versions per tablet type, returned by the version getters below.
     */
    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_III = 0.0;
    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_II = 0.01;
    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_I = 1.41;

    private static final String INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_III = "5.117";
	private static final String INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II = "1.29";
    private static final String INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I = "2.65";

    /**
     * Asset files used for updates, each with its file name, version and MAX_PACKET_SIZE; private
     * updateFirmware reads the file length and packet size from them.
     */
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_update_einsteinII = new CBlackBoxFirmwareUpdater.FileProperties(0, 0, "einsteinTablet.dfu", Double.valueOf(INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II), MAX_PACKET_SIZE);
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_update_einsteinI = new CBlackBoxFirmwareUpdater.FileProperties(77220, -1404230045, "stand_alone_rev3_ver_2_65.bin", Double.valueOf(INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I), MAX_PACKET_SIZE);
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_auto_dfu = new CBlackBoxFirmwareUpdater.FileProperties(54088, -114421276, "stand_alone_firmware_update_auto_dfu.bin", 0.01, MAX_PACKET_SIZE);

	/**
	 * Hardware variation codes held in the fractional part of the hardware version;
	 * isSameHwFraction compares them at two decimal places.
	 */
	private static final double HwLsb_labmateRev4 = 0.0;
	private static final double HwLsb_labmateRev5 = 0.01;
	private static final double HwLsb_labmateRev5_noSensors = 0.16;
	private static final double HwLsb_labmateRev6 = 0.02;
	private static final double HwLsb_labmateRev6_noSensors = 0.17;
	private static final double HwLsb_standAloneRev3_noSensors = 0.25;
	private static final double HwLsb_standAlone10InchRev1_noSensors = 0.4;
	/**
	 * Groups the codes: isLabmateConnected accepts both labmate groups, and
	 * isLoggerHasNoInternalSensors accepts the two no-sensor groups.
	 */
	private static double[] labmateHwVariations_withSensors = new double[] {HwLsb_labmateRev4, HwLsb_labmateRev5, HwLsb_labmateRev6};
	private static double[] labmateHwVariations_noSensors = new double[] {HwLsb_labmateRev5_noSensors, HwLsb_labmateRev6_noSensors};
	private static double[] standAloneHwVariations_noSensors = new double[] {HwLsb_standAloneRev3_noSensors, HwLsb_standAlone10InchRev1_noSensors};
	
	//old firmware update params
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_49 = new CBlackBoxFirmwareUpdater.FileProperties( 73576, -13415622 , "stand_alone_firmware_update_2_49.bin",2.49,MAX_PACKET_SIZE);//boot_1_37_fw_2_49
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_31 = new CBlackBoxFirmwareUpdater.FileProperties( 73020, 1490294416 , "old_firmware_2_31.bin" ,2.31,MAX_PACKET_SIZE);//boot_1_31_fw_2_31
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_25 = new CBlackBoxFirmwareUpdater.FileProperties( 68764, 1453564219 , "old_firmware_2_25.bin" ,2.25,MAX_PACKET_SIZE);//boot_1_31_fw_2_25
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_13 = new CBlackBoxFirmwareUpdater.FileProperties( 63496, -447980184 , "old_firmware_2_13.bin" ,2.13,MAX_PACKET_SIZE);//boot_1_27_fw_2_13
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_07 = new CBlackBoxFirmwareUpdater.FileProperties( 62664, -1621307592 , "old_firmware_2_07.bin" ,2.07,MAX_PACKET_SIZE);//boot_1_21_fw_2_07, boot_1_25_fw_2_07, boot_1_27_fw_2_07
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_01 = new CBlackBoxFirmwareUpdater.FileProperties( 60936, 1458184278 , "old_firmware_2_01.bin" ,2.01,MAX_PACKET_SIZE);//boot_1_21_fw_2_01
	
	/**
	 * Returns the boot version for the two older tablet families; the third-generation and
	 * non-tablet types leave the switch and get 0.0.
	 */
	private static double getStandaloneBootUpdateVersion() {

		switch (LabmatesHandler.getTabletType()) {

			case eEinstein1:
				return INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_I;

			case eEinstein_2:
			case eEinstein_T_2:

				return INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_II;

			case eEinstein_T_3:
				break;

			case eEinstein_T_3_Pro:
			case eNonEinstein:
				break;
        }
        return 0.0;
    }
	
	/**
	 * Unlike the boot version, third-generation types get a firmware version here; eNonEinstein
	 * falls through to "0.0".
	 */
	private static String getStandaloneFirmwareUpdateVersion() {

		switch (LabmatesHandler.getTabletType()) {

			case eEinstein1:
				return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I;

			case eEinstein_2:
			case eEinstein_T_2:

				return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II;

			case eEinstein_T_3:
			case eEinstein_T_3_Pro:
				return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_III;
        }
        return "0.0";
    }
	/**
	 * Same as getStandaloneFirmwareUpdateVersion except eNonEinstein also gets the newest firmware
	 * version string.
	 */
	private static String getLastFirmwareVersion() {

		switch (LabmatesHandler.getTabletType()) {

			case eEinstein1:
				return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I;

			case eEinstein_2:
			case eEinstein_T_2:

				return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II;

			case eEinstein_T_3:
			case eEinstein_T_3_Pro:
			case eNonEinstein:
				return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_III;
        }
        return "0.0";
    }
	//size of a firmware update packet, depends on the tablet type
	private static int getMaxPacketSize() {
		// eEinstein1 uses 1024-byte packets and the other tablet types use 2048; eNonEinstein and
		// unlisted types get 0.
		switch (LabmatesHandler.getTabletType()) {
			case eEinstein1:
				return 1024;
			case eEinstein_2:
				return 2048;
			case eEinstein_T_2:
				return 2048;
			case eEinstein_T_3:
				return 2048;
			case eEinstein_T_3_Pro:
				return 2048;
            case eNonEinstein:
                return 0;

        }
        return 0;
    }
	
	EnumConnectionType getConnectionType(){
		return en_connectionType;
	}

	/**
	 * Writes the static type that every thread reads, so it affects all instances at once.
	 */
	void setConnectionType(EnumConnectionType en){

		en_connectionType = en;

	}

	EnumUSBConnectionType getUSBConnectionType(){

		return en_usbConnectionType;
	}

	void setUSBConnectionType(EnumUSBConnectionType en){

		en_usbConnectionType = en;

	}

    /**
     * The int is cast to short, keeping only its low 16 bits; for example 0x12345 is passed as
     * 0x2345.
     */
    void registerCRCForBootloader(int crc) {
        m_ProtocolHandler.setParams_BootloaderEnd_CmdToEinstein((short) crc);
    }
	/**
	 * Constructor. Prepares a new CLabMateManager Session.
	 * @param logger the logger callbacks interface
	 * @param context the context used for assets and services
	 */
	CLabMateManager(LabMateLoggerProtocol logger, Context context){

		mContext = context;
		sLoggerInterface = logger;
		// The handler is built by the factory around this instance, and the Messenger wraps it so
		// the update service can post back to handleMessage.
		mHandler = StaticHandlerFactory.create(this);
        mMessenger = new Messenger(mHandler);
		// Replaces the shared buffer and protocol handler for the whole class; the new handler
		// gets the ack semaphore, the logger interface and this buffer.
		m_CyclicBuffer = new CCyclicBuffer();
		m_ProtocolHandler = new CBlackBoxProtocolHandler(semaphore_cmdSentUntilAck,sLoggerInterface,m_CyclicBuffer);
	}

    /**
     * Run mode is held by the protocol handler; these two methods only delegate.
     */
    public EnumRunMode getExperimentMode() {
        return m_ProtocolHandler.getExperimentMode();
    }

    public void setExperimentMode(EnumRunMode mExperimentMode) {
        m_ProtocolHandler.setExperimentMode(mExperimentMode);
    }
	/**
	 * Resets protocol state through onDisconnect without touching threads or the transport.
	 */
	void clearStatus() {
        m_ProtocolHandler.onDisconnect();
	}
	

	/**
	 * Replaces the buffer with a fresh empty one only if one exists; after clean() has nulled it,
	 * nothing is created.
	 */
	void cleanBuffer(){

		if (m_CyclicBuffer!=null){
			m_CyclicBuffer.clean();
			m_CyclicBuffer = null;
			m_CyclicBuffer = new CCyclicBuffer();
		}

	}

	/**
	 * Creates a DfuUpdateManager only when none exists; onDfuProgramEnded clears the field so a
	 * later call creates a new one. Always returns 1.
	 */
	public int startDFUBurn(boolean reconnect, boolean isFinalBurn) {
		if(mDfuUpdateManager==null)
			mDfuUpdateManager = new DfuUpdateManager(mContext,this, reconnect, isFinalBurn);

		return 1;
	}

	/**
	 * Initialize the LabmatesInputStream.
	 * This allows us to read from the DataStream
	 * @return true if successful, false on failure.
	 */
	private boolean BT_initStreams() {

		// Without a socket from BT_connect_to_device there is nothing to wrap, so the connection
		// type stays unchanged.
		if (mBluetoothSocket == null){
			return false;
		}

		try{
			mInputStream = mBluetoothSocket.getInputStream();
			// Must follow getInputStream because it wraps mInputStream in the BufferedInputStream
			// that ConnectedThread reads.
			setInputStreamBufferSize(mBluetoothInputStreamBufferSize);
			mOutputStream = mBluetoothSocket.getOutputStream();
		}
		catch (IOException e) {
			return false;
		}

		// Set only after both streams are obtained, so a failure leaves the previous connection
		// type.
		setConnectionType(EnumConnectionType.eConnectedWithBlueTooth);

		return true;
	}


    private void setInputStreamBufferSize(int size) {

        // Replaces mBufInputStream around the current mInputStream, so mInputStream must already
        // be set.
        mBluetoothInputStreamBufferSize = size;
        mBufInputStream = new BufferedInputStream(mInputStream,
                mBluetoothInputStreamBufferSize);
    }


    /**
	 * Initialize the USB Input and output streams
	 * When a USB device is connected to the device this function would be called.
	 * This would initialize the USB streams for communication.
	 * @param con the USB device connection
	 * @param iface the USB interface
	 * @return true if the connection was initialized
	 */
	private boolean USB_initConnection(UsbDeviceConnection con, UsbInterface iface){

		// Both arguments are required; a null interface or connection returns false and changes no
		// field.
		if ((iface != null) && (con != null))
		{
			// Verify that we have 2 endpoints
			if (iface.getEndpointCount() < 2){
				return false;
			}

			// Initialize the write Endpoint
			endpoint_write = iface.getEndpoint(0);


			// Initialize the read endpoint
			endpoint_read = iface.getEndpoint(1);

			// Hold on to the interface reference
			mUsbConnection = con;
			mUsbInterface = iface;

			setConnectionType(EnumConnectionType.eConnectedWithUsb);

			return true;
		}

		return false;
	}

	/**
	 *Ends the USB connection. This function closes the usb connection.
	 * @return always true
	 */
	private boolean USB_endConnection(){


		// The interface is released while the connection is still open, since close() comes after
		// it.
		if(mUsbInterface != null){
			mUsbConnection.releaseInterface(mUsbInterface);
			mUsbInterface = null;
		}

		if (mUsbConnection != null){
			mUsbConnection.close();
			mUsbConnection = null;
		}

		if (endpoint_write != null){
			endpoint_write = null;
		}

		if (endpoint_read != null){
			endpoint_read = null;
		}

		if (en_connectionType != null){
			setConnectionType(EnumConnectionType.eConnectedWithNone);
         }
         // Also unregisters the USB receiver kept by the detection manager, when one exists.
         if (mDevDetectMngr != null && mContext != null) {
             mDevDetectMngr.unRegsiterUsbReceiver(mContext);
         }

         return true;
    }

    /**
     * Returns whether the endpoints could be set up; no thread is started here.
     */
    boolean USB_useConnectedDevice(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
		return USB_initConnection(usbDeviceConnection, usbInterface);
    }

	boolean USB_connectToFirstLabmate() {

		if (mDevDetectMngr == null){
			mDevDetectMngr = new CDeviceDetectionManager();
		}

		// Only the black box logger mode leads to a USB connection; any other result returns false
		// without starting threads.
		EnumLoggerMode logger_type = mDevDetectMngr.tryOpenAsUsbHost(mContext,this);

        if (logger_type == EnumLoggerMode.en_blackBoxLogger) {
            USB_useConnectedDevice(mDevDetectMngr.getUsbDeviceConnection(), mDevDetectMngr.getUsbInterface());
            startCom();
			return true;
        }
        return false;
    }

	/**
	 * Requires BLE as the connection type, a buffered Bluetooth stream, or an open USB connection;
	 * otherwise it fails before touching threads.
	 */
	EnumCommFailedReason startCom() {

		//now after we connected, we start the threads
			if (en_connectionType != EnumConnectionType.eConnectedWithBle && mBufInputStream == null && mUsbConnection == null ) {
			return EnumCommFailedReason.COMM_FAILED_START_COM_CONNECTION_NULL;
		}

		// Stops any running threads without closing the transport, so restarting does not drop the
		// link.
		stopCom(false);

		// Clears protocol state and buffered bytes so nothing from the previous session is parsed
		// by the new threads.
		m_ProtocolHandler.resetStateAndCyclicBuffer();


		try {
			// Processor, reader and sender start in this order; an exception from any start is
			// swallowed and COMM_OK is still returned.
			mProcessResponseThread = new ProcessResponseThread();
			mProcessResponseThread.start();

			mCommunicationThread = new ConnectedThread();
			mCommunicationThread.start();

			sSendCommandsThread = new SendCommandsThread();
			sSendCommandsThread.start();

		} catch (Exception e) {
		}
		m_ProtocolHandler.startCallBackerThreads();

		return EnumCommFailedReason.COMM_OK;
	}

	void stopCom(boolean closeConnection) {

		// Callbacker threads are stopped first, then each worker is flagged by cancel() and
		// interrupted so blocking waits return.
		m_ProtocolHandler.stopCallBackerThreads();

		if (mProcessResponseThread != null) {

			mProcessResponseThread.cancel();
			mProcessResponseThread.interrupt();
			mProcessResponseThread = null;
		}

		if (sSendCommandsThread != null){

			sSendCommandsThread.cancel();
			sSendCommandsThread.interrupt();
			sSendCommandsThread = null;
		}

		if (mCommunicationThread != null) {

			mCommunicationThread.cancel();
			mCommunicationThread.interrupt();
			mCommunicationThread = null;

		}

		// Only with closeConnection does the transport close, chosen by the current connection
		// type, which then becomes eConnectedWithNone.
		if (closeConnection) {

			if (mUsbConnection != null && en_connectionType == EnumConnectionType.eConnectedWithUsb) {
				USB_endConnection();
			}

			if (mBluetoothSocket != null && en_connectionType == EnumConnectionType.eConnectedWithBlueTooth) {
				// The Bluetooth socket is closed through the CSerialPort singleton rather than
				// through mBluetoothSocket.
				CSerialPort.getInstance().closeBluetoothSocket();
			}

			if (en_connectionType == EnumConnectionType.eConnectedWithBle && mBleSupportManager != null) {
				if (mBluetoothSocket != null){
					try {
						mBluetoothSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			mInputStream = null;
			mOutputStream = null;

			setConnectionType(EnumConnectionType.eConnectedWithNone);

		}

	}

	@Override
	public void onBleReceivedBytes(byte[] buffer) {
        EnumCommFailedReason flag = EnumCommFailedReason.COMM_OK;

		if (buffer != null && buffer.length > 0) {
			try {
				flag = m_CyclicBuffer.writeData(buffer.length, buffer);
			} catch (NullPointerException e) {
			}
			if (semaphore_newDataArrived.availablePermits() == 0) {
				semaphore_newDataArrived.release();
			}
		}

        flag = EnumCommFailedReason.COMM_OK;
	}

	@Override
	public void onBleSendBytesCompleted(boolean success) {
		
		semaphore_writeCommand.release();
		handleSendCommandResult(success);
	}

	void setBleSupportManager(BleSupportManager bleSupportManager) {
	    // Registers this instance to receive BLE data and write results through
	    // I_ConnectedBleCallbacks.
	    mBleSupportManager = bleSupportManager;
	    mBleSupportManager.addListener(this);
    }

    public boolean isExternlUsbLabmate() {
        // True only for a USB connection whose USB type is the external one.
        return getConnectionType() == EnumConnectionType.eConnectedWithUsb
                && getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType;
    }

    @Override
    public void onBleDeviceConnected(String address) {

    }

    @Override
    public void onBleDeviceDisconnected() {

    }

    @Override
    public void onBleDeviceFailedToConnect(int i) {

    }

    @Override
    public void onBleDevicesDiscovered(ArrayList<String> devices) {

    }

    /**
     * Reads from USB or classic Bluetooth into the cyclic buffer until cancelled or until a
     * failure that stops it.
     */
    private class ConnectedThread extends Thread {

        boolean b_keepRunning = true;

		public ConnectedThread() {
		}

		public void run() {
			setPriority(Thread.MAX_PRIORITY);
			setName("ConnectedThread");

			// The size is read once when the thread starts, so later changes to
			// mBluetoothInputStreamBufferSize do not affect a running reader.
			int bufferSize = mBluetoothInputStreamBufferSize;
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            EnumCommFailedReason flag = EnumCommFailedReason.COMM_OK;

            // Keep listening to the InputStream while connected
            while (b_keepRunning) {

            	// The connection type is checked on every pass, so switching it changes the read
            	// path without restarting the thread.
            	switch (CLabMateManager.en_connectionType){

				case eConnectedWithUsb:
					try {
						// Reset so a failed pass never writes the previous pass's count;
						// bulkTransfer returns a negative value on timeout or error, and that is
						// not stored.
						bytesRead = 0;
						if (m_ProtocolHandler.getIsExpRunning()){//read in chunks
							
							if (m_ProtocolHandler.currentExp_TimeUntilNextSampleInSec>=10){
								bytesRead = mUsbConnection.bulkTransfer(endpoint_read, buffer, bufferSize, USB_READ_TIMEOUT_EXP_RUNNING);
							}else{
								bytesRead = mUsbConnection.bulkTransfer(endpoint_read, buffer, bufferSize, USB_READ_TIMEOUT_EXP_RUNNING);
							}
						}else {
							bytesRead = mUsbConnection.bulkTransfer(endpoint_read, buffer, bufferSize, USB_READ_TIMEOUT_EXP_NOT_RUNNING);
						}

					} catch (NullPointerException e) {
						break;
					}
					
					break;

				case eConnectedWithBlueTooth:
					try {
						// Blocks until data arrives; a -1 end-of-stream result is not written
						// because only positive counts are stored.
						bytesRead = mBufInputStream.read(buffer, 0, bufferSize);
					} catch (IOException e) {
						flag = EnumCommFailedReason.COMM_FAILED_BUFFER_INVALID;
					}
					break;

                case eConnectedWithBle:
                    // Nothing is read here; BLE bytes reach the buffer through onBleReceivedBytes.
                    break;

                case eConnectedWithNone:
					flag = EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS;
					break;

				default:
					flag = EnumCommFailedReason.COMM_FAILED_UNKNOWN_CONNECTION_TYPE;
					break;
				}

				if (flag == EnumCommFailedReason.COMM_OK) {

					// Only positive counts reach the buffer, and the processor is woken only if it
					// has no pending permit.
					if (bytesRead > 0) {
						try {
							flag = m_CyclicBuffer.writeData(bytesRead, buffer);
						} catch (NullPointerException e) {
							// A null buffer means clean() ran, so the reader stops.
							b_keepRunning = false;
							continue;
						}
						if (semaphore_newDataArrived.availablePermits() == 0)
							semaphore_newDataArrived.release();
					}

				} else {
					// After cancel() the thread leaves without reporting a failure or trying a
					// reset.
					if (!b_keepRunning){
						break;
					}

					// the logger is disconnected or we got buffer invalid, so stop the com,
					if (LabmatesHandler.getInstance().getLastConnectedType() == 0){
					    com.talvatra.utils.Utils.log2File("[ " + "CBlackBoxProtocolHandler" + " ]  =========  < " + "ConnectedThread" + " > " + "--- " + "performInternalLoggerReset" + " !!!!!!!!!!!!!!!!!!!!!");
						if (com.talvatra.utils.Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= LabmatesHandler.LOGGER_VERSION
                                &&
								(LabmatesHandler.isExperimentRunning() || LabmatesHandler.getInstance().isWeatherStationRunning()))//only if experiment should be running
						{
							LabmatesHandler.getInstance().performInternalLoggerReset();
						}else{
							m_ProtocolHandler.onComFailed(flag);//report the failure
						}
						
					}else if (LabmatesHandler.getLastConnectedType() == 1){
						if (com.talvatra.utils.Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= LabmatesHandler.LOGGER_VERSION
						){
							LabmatesHandler.getInstance().performBleLoggerReset();
						}else{
							m_ProtocolHandler.onComFailed(flag);//report the failure
						}
						
					}else{
					    com.talvatra.utils.Utils.log2File("[ " + "Run" + " ]  =========  < " + "onComFailed" + " > " + "--- ");
						m_ProtocolHandler.onComFailed(flag);
					}

					// Only these three reasons stop the reader; other failure values leave it
					// looping.
					switch (flag) {
					case COMM_FAILED_BUFFER_INVALID:
					case COMM_FAILED_CONNECTION_LOSS:
					case COMM_FAILED_UNKNOWN_CONNECTION_TYPE:
						b_keepRunning = false;
						break;

					}
				}
			}

			// Closing the Bluetooth stream on exit and clearing the field makes a later startCom
			// fail its stream check until streams are set up again.
			if (mBufInputStream !=null){
				try {
					mBufInputStream.close();
					mBufInputStream = null;
				} catch (IOException e) {
				}
			}

		}

		/**
		 * Write to BT device
		 */
		boolean BT_write(byte[] buffer) {

			// Returns false only when there is no socket or the write throws an IOException.
			if (mBluetoothSocket == null){
				return false;
			}

			if (mBluetoothSocket.isConnected()) {
				try {
					mOutputStream.write(buffer);
				} catch (IOException e) {
					return false;
				}
			}


			return true;
		}

		/**
		 * Write to USB
		 * @param buffer the bytes to send
		 * @return success if all sent
		 */
		boolean USB_write(byte[] buffer)
        {
            // Up to three attempts, stopping at the first non-negative result. Success requires
            // the last result to equal the buffer length: with a 16-byte buffer, a first result of
            // 10 ends the loop and returns false without another attempt.
            int bytesWritten = -1;

			boolean b_success = false;

			if ((mUsbConnection != null) && (mUsbConnection.getSerial() != null))
			{
				for (int i = 0; i < 3 ; i++)
				{

					try{

						// Attempt to write to the USB device
						// Note this call is blocking
						bytesWritten = mUsbConnection.bulkTransfer(endpoint_write, buffer, buffer.length, USB_WRITE_TIMEOUT);

					}catch (NullPointerException e) {
						return false;
					}

					if (bytesWritten >= 0)
					{
						break;
					}
				}

				// Make sure that all bytes where transferred
				if (bytesWritten != buffer.length)
				{
					b_success = false;
				}
				else
				{
					b_success = true;
				}
			}
            else
            {
                //no USB connection
                b_success = true;
                // With no USB connection or serial, the write reports success, and an internal
                // logger reset runs when no experiment is running and the mode is not snapshot.
                if (!LabmatesHandler.isExperimentRunning() && LabmatesHandler.getInstance().getExperimentMode() != EnumRunMode.en_snapshot)
                {
                    LabmatesHandler.getInstance().performInternalLoggerReset();
                }
                else if (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle)
                {
                }
            }

			return b_success;
		}

		void cancel() {
			// Clears the loop flag and interrupts, so a blocked Bluetooth read or a pass through
			// the switch ends the loop.
			b_keepRunning = false;
			interrupt();
		}
	}

	/**
	 * 1. This thread pulls the data from the buffer and calls the processing functions
	 * 2. This thread also checks for any clear cyclic buffer command and accordingly handles the situation.
	 */
	private class ProcessResponseThread extends Thread {

		boolean b_keepRunning = true;

		public void run() {

			setPriority(Thread.MAX_PRIORITY);
			setName("ProcessResponseThread");

            while (b_keepRunning) {

                try {
                    // Wait until the semaphore is not zero.
                    semaphore_newDataArrived.acquire();

                    if (!b_keepRunning)
					{
						break;
					}
                } catch (InterruptedException e) {
                    // Do nothing
                }

                try {

                    // A cleared buffer, such as when a STOP is sent, means any partly parsed
                    // packet is gone, so the protocol state machine starts over.
                    if (m_CyclicBuffer.isBufferClearedSinceLastCheck(true)) {
                        // restart the protocol state machine
                        m_ProtocolHandler.restartProtocolStateMachine();
                    }

                    // Runs the protocol handler while the buffer holds at least as many bytes as
                    // it next needs; with 8 bytes needed and 20 stored it runs until the needed
                    // length is more than what remains.
                    while ((m_ProtocolHandler.getNextReadDataLength() <= m_CyclicBuffer.getTotalBytesInBuffer()) && b_keepRunning) {

                       m_ProtocolHandler.dataRecievedHandler(m_CyclicBuffer);

                    }
                } catch (NullPointerException e) {
                    // A null buffer after clean() ends this thread.
                    cancel();
                }

            }
		}

		void cancel() {
			// The release wakes the blocked acquire so the loop can see the cleared flag and exit.
			b_keepRunning = false;
			semaphore_newDataArrived.release();
		}
	}

	/**
	 * Handles each write result on the writing thread. On success it waits up to mAckTimeout for
	 * an ack and, on timeout, resends. On failure it counts consecutive failures and resends while
	 * a command is in progress. Resends go through writeToDevice and back here on the same stack;
	 * the monitors are reentrant, so the nested synchronized blocks do not block each other.
	 */
	private static void handleSendCommandResult(boolean success) {

		// Once the sender is stopped, write results are ignored so no retry or failure report
		// starts.
		if (!SendCommandsThread.mKeepRunning)
		{
			return;
		}

		if (success){//operation succeeded, send next command from queue or wait for ack

			falsePositive = 0;

            try {
                synchronized (SendCommandsThread.mCommandToSendSyncObject) {
                    // Runs under mCommandToSendSyncObject, so sendNextCommand cannot pick a new
                    // command while an ack is awaited.
                    boolean notTimeout = CLabMateManager.semaphore_cmdSentUntilAck.tryAcquire(SendCommandsThread.mAckTimeout, TimeUnit.MILLISECONDS);

                    CommandParameters commandParams = SendCommandsThread.mCommandToSend;

                    if (!notTimeout) {
                        SendCommandsThread.doCommandSendRetry();
                    } else {

                        if (SendCommandsThread.mCommandToSend != null
                                && SendCommandsThread.mCommandToSend.commandCode == EnumCommandCodes.COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET) {
                            // After an acked firmware data packet, the acked packet index goes to
                            // the logger interface and to the firmware updater's handler.
                            sLoggerInterface.OnFirmwareUpdateProgress(m_ProtocolHandler.getAcked_FW_PacketIndex());
                            Message msg = Message.obtain();
                            msg.what = 5;
                            msg.arg1 = m_ProtocolHandler.getAcked_FW_PacketIndex();
                            CBlackBoxFirmwareUpdater.mHandler.sendMessage(msg);
                        }

                        // Clearing this lets the sender's next one-second poll take the next
                        // queued command.
                        SendCommandsThread.mCommandInProgress = false;
                    }
                }
            } catch (InterruptedException e) {

            }

		} else {
            // falsePositive is tested before it is raised, so failures 1 to 4 only retry and the
            // fifth consecutive one reports, clears the queue and ends the command.
            if (falsePositive > 3) {
			    com.talvatra.utils.Utils.log2File("[ " + "handleSendCommandResult" + " ]  =========  < " + "onComFailed" + " > " + "--- ");
				// Reports connection loss when no connection type is set, otherwise a failed
				// command send.
				m_ProtocolHandler.onComFailed(en_connectionType == EnumConnectionType.eConnectedWithNone ? EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS : EnumCommFailedReason.COMM_FAILED_COMMAND_SEND_FAILED);
                synchronized (m_CommandsArraySync) {
                    m_CommandsArray.clear();
                }
                SendCommandsThread.mCommandInProgress = false;
            }

			falsePositive++;

			// A retry happens only while the command is still in progress, so after the failure
			// report above no resend follows.
			if (SendCommandsThread.mCommandInProgress) {
				SendCommandsThread.doCommandSendRetry();
			}

		}

	}

	/**
	 * Writes data to the LabMate device
	 * @param cmdBuffer the command bytes
	 * @param isGoodbyeCmd true if the command is a goodbye command
	 */
	private static void writeToDevice(byte [] cmdBuffer, boolean isGoodbyeCmd) {

		boolean success = false;

		try {
			semaphore_writeCommand.acquire();
		} catch (InterruptedException e) {
			handleSendCommandResult(false);
			return;
		}

		// Without a reader thread there is no write path, so the permit is given back and the send
		// counts as failed.
		if (mCommunicationThread == null) {

			semaphore_writeCommand.release();
			handleSendCommandResult(false);
			return;
		}
		switch(en_connectionType){
		case eConnectedWithUsb:
			success = mCommunicationThread.USB_write(cmdBuffer);
			break;

		case eConnectedWithBlueTooth:
			success = mCommunicationThread.BT_write(cmdBuffer);
			break;

        // A BLE write completes asynchronously; the permit stays taken and onBleSendBytesCompleted
        // later releases it and reports the result.
        case eConnectedWithBle:
            mBleSupportManager.writeBytes(cmdBuffer);
            return;

        default:
			// With no connection type set, success stays false and the failure path runs.
			break;
		}

		// The goodbye callback fires only after a successful write of a goodbye command.
		if( success && isGoodbyeCmd/*check if we are sending GOODBYE cmd*/){
			m_ProtocolHandler.goodByeSentCallBack();
		}
		
		// The permit is released before handling the result because that handling can resend, and
		// a resend needs this permit again; releasing later would block the thread on itself.
		semaphore_writeCommand.release();
		handleSendCommandResult(success);
	}

	/**
	 * Its state is static and shared with handleSendCommandResult, which acks, retries or fails
	 * the command in mCommandToSend.
	 */
	private static class SendCommandsThread extends Thread {
		private final static String TAG_SendCommandsThread = SendCommandsThread.class.getName();

		/**
		 * A queued command waits up to this one-second poll before it is sent when no command is
		 * in progress.
		 */
		private final static int SLEEP_BETWEEN_COMMANDS_POLLING = 1000 /* 1 Sec */;

		private static boolean mKeepRunning = true;
		private static int mAckTimeout;
        private static boolean mCommandInProgress;
		private static CommandParameters mCommandToSend;
        private static int mCommandMaxResendings;

		private static final Object mCommandToSendSyncObject = new Object();

		public void run(){

			setName(TAG_SendCommandsThread);
			// Reset on each run, so a new thread after stopCom sends again.
			mKeepRunning = true;
            mCommandInProgress = false;

			while (mKeepRunning) {
				if (!mCommandInProgress) {
					sendNextCommand();
				} else {
					int size = m_CommandsArray.size();
				}

				try {
					Thread.sleep(SLEEP_BETWEEN_COMMANDS_POLLING);
				} catch (InterruptedException e) {

				}
			}

		}

		void cancel(){
			
			// Clearing the flag and the queue, then interrupting, wakes the sleep so the loop
			// exits without sending anything left.
			mKeepRunning = false;
            synchronized (m_CommandsArraySync) {
                m_CommandsArray.clear();
            }
			
			sSendCommandsThread.interrupt();//should wake us and now we should exit the loop and die.
		}
		
		private void sendNextCommand() {
			// The whole first send, including the ack wait for non-BLE writes, runs under this
			// lock on the polling thread.
			synchronized (mCommandToSendSyncObject) {

				mCommandToSend = takeCommand();

				if (mCommandToSend != null) {

					mCommandInProgress = true;

					switch (mCommandToSend.commandCode) {

					case COMMAND_CODE_SET_ID:
						mAckTimeout = SET_ID_CMD_ACK_TIMEOUT;
						mCommandMaxResendings = SET_ID_CMD_MAX_RESENDING;
						break;

					case COMMAND_CODE_TEST_LOGGER_II:
						mAckTimeout = TEST_LOGGER_II_CMD_ACK_TIMEOUT;
						mCommandMaxResendings = TEST_LOGGER_II_CMD_MAX_RESENDING;
						break;

					case COMMAND_CODE_SET_SENSOR_RANGE:
						mAckTimeout = SENSOR_RANGE_CMD_ACK_TIMEOUT;
						mCommandMaxResendings = SENSOR_RANGE_CMD_MAX_RESENDING;
						break;

					case COMMAND_CODE_DOWNLOAD:
						mAckTimeout = DOWNLOAD_CMD_ACK_TIMEOUT;
						mCommandMaxResendings = DOWNLOAD_CMD_MAX_RESENDING;
						break;

			        case COMMAND_CODE_RUN:
						mAckTimeout = RUN_CMD_ACK_TIMEOUT;
						mCommandMaxResendings = RUN_CMD_MAX_RESENDING;
						break;

					case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
					case COMMAND_CODE_BOOTLOADER_INFO:
					case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
					case COMMAND_CODE_BOOTLOADER_END:
					case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
						case COMMAND_CODE_ENTER_DFU_MODE:
						mAckTimeout = BOOTLOADER_CMD_ACK_TIMEOUT;
						mCommandMaxResendings = BOOT_LOADER_CMD_MAX_RESENDING;
						break;

                    case COMMAND_CODE_HAND_SHAKE:
                        mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT;
                        mCommandMaxResendings = HELLO_CMD_MAX_RESENDING;
                        break;

                    case COMMAND_CODE_STOP:
                        // STOP waits 5000 ms on BLE and SIMPLE_CMD_ACK_TIMEOUT elsewhere; the
                        // buffer is cleared first so buffered data is discarded before the stop
                        // goes out.
                        mAckTimeout = LabmatesHandler.getInstance().getConnectionType()== EnumConnectionType.eConnectedWithBle ? 5000 : SIMPLE_CMD_ACK_TIMEOUT;//5 seconds for BLE
                        mCommandMaxResendings = SIMPLE_CMD_MAX_RESENDING ;

						try {//the buffer may be null
							m_CyclicBuffer.clearCyclicCBuffer();
						} catch (NullPointerException e) {
						}

						break;
						
					case COMMAND_CODE_FACTORY_CALIBRATION:
						// Factory calibration and battery status wait twice the simple timeout,
						// 5000 ms, with three resends.
						mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT * 2;
						mCommandMaxResendings = 3;
						break;	
						
					case COMMAND_CODE_BATTERY_STATUS:
						mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT * 2;
						mCommandMaxResendings = 3;
						break;	

					default:
						// Other commands wait 2500 ms with firmware at or above LOGGER_VERSION,
						// and 750 ms with older firmware.
						mAckTimeout = (com.talvatra.utils.Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= LabmatesHandler.LOGGER_VERSION) ? SIMPLE_CMD_ACK_TIMEOUT
								: SIMPLE_CMD_ACK_TIMEOUT_OLD;
						mCommandMaxResendings = SIMPLE_CMD_MAX_RESENDING;
						break;

					}

					// Drops leftover ack permits from earlier commands so a late ack cannot count
					// for this one.
					semaphore_cmdSentUntilAck.drainPermits();
					// Starts at -1 so the first doCommandSendRetry raises it to 0 for the initial
					// send.
					mCmdResendingCounter = -1;
					doCommandSendRetry();
				} else {
					// no more command and queue
					return;
				}
			}

		}

		/**
		 * Sends or resends mCommandToSend, or gives up. With limit 1 the counter goes 0, 1, 2 over
		 * three sends; the next timeout finds 2 > 1, clears the queue and reports
		 * COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT.
		 */
		private static void doCommandSendRetry() {

			if (mCmdResendingCounter > mCommandMaxResendings) {
				synchronized (m_CommandsArraySync) {
					m_CommandsArray.clear();
				}
			    com.talvatra.utils.Utils.log2File("[ " + "Run" + " ]  =========  < " + "doCommandSendRetry" + " > " + "--- ");
				m_ProtocolHandler.onComFailed(EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT);
                mCommandInProgress = false;

			} else {

				int cmdResendingCounter = mCmdResendingCounter;
				synchronized (mCommandToSendSyncObject) {
					
					// Raised only when a command exists, so a cleared mCommandToSend does not use
					// up attempts.
					if (mCommandToSend != null) {
						mCmdResendingCounter++;
						sendCmd(mCommandToSend);
					}
	
				}
			}

		}

		private static void sendCmd(CommandParameters cmdParams) {


			// A null buffer from the protocol handler sends nothing and reports no result.
			byte[] cmdBuffer = m_ProtocolHandler.getCommandBuffer(cmdParams);

			if (cmdBuffer != null) {

				
				// Hello always goes out; before any handshake all commands are sent; in bootloader
				// mode only bootloader commands are written and others are dropped, freeing the
				// queue for the next command.
				if (CBlackBoxProtocolHandler.isCmd_Hello(cmdParams)) {

					writeToDevice(cmdBuffer, false);

				} else if ( m_ProtocolHandler.mLastDeviceHandShake == null) {
					writeToDevice(cmdBuffer, CBlackBoxProtocolHandler.isCmd_GoodBye(cmdParams));
				} else {
					if ( m_ProtocolHandler.mLastDeviceHandShake.isInBootLoaderMode()) {
						if (CBlackBoxProtocolHandler.isCmd_BootloaderRelated(cmdParams))
							writeToDevice(cmdBuffer, false);
						else
							mCommandInProgress = false;
					} else {
						writeToDevice(cmdBuffer, CBlackBoxProtocolHandler.isCmd_GoodBye(cmdParams));
					}
				}
			}

		}
	}

    /**
     * Base for queued commands; commandCode is the queue key, so subclasses with the same code
     * replace each other.
     */
    static class CommandParameters {
        EnumCommandCodes commandCode;

        CommandParameters(EnumCommandCodes cmdCode) {
            commandCode = cmdCode;
        }

        @Override
        public String toString() {
            return commandCode.name();
        }
    }

	/**
	 * Always uses COMMAND_CODES_GET_FROM, so a newer download-from request replaces a pending one.
	 */
	static class CommandParameters_DownloadFrom extends CommandParameters {
		final int fromPacket;
		
		CommandParameters_DownloadFrom(int fromPkt) {
			super(EnumCommandCodes.COMMAND_CODES_GET_FROM);
			fromPacket = fromPkt;
		}
	}

	static class CommandParameters_setId extends CommandParameters {
		final int sensorChannel;
		/**
		 * The lists are stored as given and are not copied.
		 */
		final List<Integer> sourceRangeId, destRangeId;

		CommandParameters_setId(int sensorChannel, List<Integer> sourceRangeId, List<Integer> destRangeId) {
			super(EnumCommandCodes.COMMAND_CODE_SET_ID);
			this.sensorChannel = sensorChannel;
			this.sourceRangeId = sourceRangeId;
			this.destRangeId = destRangeId;
		}
	}
	/**
	 * The four sub-channel ranges are packed into one short by getRangeId when the command is
	 * created.
	 */
	static class CommandParameters_setSensorRange extends CommandParameters {
		final int sensorChannel;
		final short rangeId;

		CommandParameters_setSensorRange(int sensorChannel, int rangeIdSubChannel0, int rangeIdSubChannel1, int rangeIdSubChannel2, int rangeIdSubChannel3) {
			super(EnumCommandCodes.COMMAND_CODE_SET_SENSOR_RANGE);
			this.sensorChannel = sensorChannel;
			
			//subchannel 3,2,1,0
			rangeId = getRangeId(rangeIdSubChannel0,rangeIdSubChannel1,rangeIdSubChannel2,rangeIdSubChannel3);
		}
	}
	/**
	 * Packs two bits per sub-channel with sub-channel 0 lowest; ranges 1, 2, 3, 0 give 1 + 8 + 48
	 * + 0 = 57. A range above 3 spills into the next sub-channel's bits.
	 */
	private static short getRangeId(int rangeIdSubChannel0, int rangeIdSubChannel1, int rangeIdSubChannel2, int rangeIdSubChannel3){
		 
			return (short)(rangeIdSubChannel0 + (rangeIdSubChannel1<<2) + (rangeIdSubChannel2<<4) + (rangeIdSubChannel3<<6)); 
			
	}
	/**
	 * Carries the file length and version of the firmware to be sent.
	 */
	static class CommandParameters_bootloader_info extends CommandParameters {
		private final long m_FileLength;
		private final double fileVersion;

		CommandParameters_bootloader_info(long fileLength, double fileVersion) {
			super(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_INFO);
			m_FileLength = fileLength;
			this.fileVersion = fileVersion;
		}
		long getFileLength(){
			return m_FileLength;
		}
		double getFileVersion() {
			return fileVersion;
		}
	}

	static class CommandParameters_bootloader_dataPacket extends CommandParameters {
		/**
		 * The packet bytes are stored by reference, not copied.
		 */
		byte[] m_buffer;
		int currentPacketNumber;

		CommandParameters_bootloader_dataPacket(byte[] buffer, int packetNumber) {
			super(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET);
			m_buffer = buffer;
			currentPacketNumber = packetNumber;
		}
	}

    static class CommandParameters_LedSequence extends CommandParameters {
		private final byte mParticipatingLeds;
		private final LedSequence mRedSequence;
		private final LedSequence mGreenSequence;
		private final LedSequence mBlueSequence;

    	CommandParameters_LedSequence(byte participatingLeds, LedSequence redSequence, LedSequence greenSequence, LedSequence blueSequence) {
			super(EnumCommandCodes.COMMAND_CODE_LED_SEQUENCE);
			mParticipatingLeds = participatingLeds;
			
			// A missing color sequence is replaced by the same fixed default LedSequence, so the
			// getters never return null.
			if (redSequence == null)
			{
				redSequence = new LedSequence((byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0); 
			}
			
			if (greenSequence == null)
			{
				greenSequence = new LedSequence((byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0); 
			}
			
			if (blueSequence == null)
			{
				blueSequence = new LedSequence((byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0); 
			}

			mRedSequence = redSequence;
			mGreenSequence = greenSequence;
			mBlueSequence = blueSequence;
    	}

        byte getParticipatingLeds() {
    		return mParticipatingLeds;
    	}

        LedSequence getRedSequence() {
    		return mRedSequence;
    	}

        LedSequence getGreenSequence() {
    		return mGreenSequence;
    	}

        LedSequence getBlueSequence() {
    		return mBlueSequence;
    	}
    }

	static class CommandParameters_setFactoryCalibration extends CommandParameters {
		/**
		 * Channel and range keep only their low 8 bits; 257 becomes 1.
		 */
		final byte channelNumber,rangeNumber;
		final byte gain,offset;

		/**
		 * Converts gain and offset to bytes through the current static protocol handler; the byte
		 * overload below stores them unchanged.
		 */
		CommandParameters_setFactoryCalibration(int channelNumber, int rangeNumber, float gain, int offset) {
			super(EnumCommandCodes.COMMAND_CODE_FACTORY_CALIBRATION);
			this.channelNumber = (byte)(channelNumber & 0xFF);
			this.rangeNumber = (byte)(rangeNumber & 0xFF);
			this.gain = m_ProtocolHandler.converGainFloatToByte(gain);
			this.offset = m_ProtocolHandler.convertOffsetIntToByte(offset);
		}

		CommandParameters_setFactoryCalibration(int channelNumber, int rangeNumber, byte gain, byte offset) {
			super(EnumCommandCodes.COMMAND_CODE_FACTORY_CALIBRATION);
			this.channelNumber = (byte)(channelNumber & 0xFF);
			this.rangeNumber = (byte)(rangeNumber & 0xFF);
			this.gain = gain;
			this.offset = offset;
		}

		public byte getChannelNumber() {
			return channelNumber;
		}
		public byte getRangeNumber() {
			return rangeNumber;
		}
		public byte getGain() {
			return gain;
		}
		public byte getOffset() {
			return offset;
		}
    }


    static class CommandParameters_Buzzer extends CommandParameters {
		/**
		 * On period, off period and repetition count are each a single byte, stored as given.
		 */
		private final byte mOnPeriod;
		private final byte mOffPeriod;
		private final byte mRepetitions;

    	CommandParameters_Buzzer(byte onPeriod, byte offPeriod, byte repetitions) {
			super(EnumCommandCodes.COMMAND_CODE_BUZZER);
			mOnPeriod = onPeriod;
			mOffPeriod = offPeriod;
			mRepetitions = repetitions;
    	}

        byte getOnPeriod() {
    		return mOnPeriod;
    	}

        byte getOffPeriod() {
    		return mOffPeriod;
    	}

        byte getRepetitions() {
    		return mRepetitions;
    	}
    }

	/**
	 * Gives one line per byte as its index, a space and two lowercase hex digits. Adding 0x100
	 * before formatting and dropping the first character keeps a leading zero: 0x0A becomes "10a",
	 * then "0a". A null array is caught and returns an empty string.
	 */
	public static String getHexString(byte[] byteArr) {
		String value = "";
		try {

			for (int i = 0; i < byteArr.length; i++) {
				value += i;
				value += " ";
				value += Integer.toString((byteArr[i] & 0xff) + 0x100, 16)
						.substring(1);
				value += "\n";
			}
		} catch (Throwable t) {

		}

		return value;
	}
	
	/**
	 * Queues a command without checking the firmware update state
	 * @param cmdParams the command to queue
	 */
	void sendCmd_withoutCheck(CommandParameters cmdParams){

		synchronized (m_CommandsArraySync) {

			m_CommandsArray.put(cmdParams.commandCode, cmdParams);
		}

	}

    boolean SendCmd(CommandParameters cmdParams) {

        synchronized (m_ProtocolHandler.isUpdatingFirmware) {

            // While a firmware update is flagged the command is refused and false is returned;
            // otherwise it is queued and replaces any pending command with the same code.
            if (m_ProtocolHandler.isUpdatingFirmware) {
                return false;
            } else {

                synchronized (m_CommandsArraySync) {

                    m_CommandsArray.put(cmdParams.commandCode, cmdParams);
                }
            }
        }

        return true;
    }


	/**
	 * Writes at once on the caller's thread, bypassing the queue and the hello and bootloader
	 * checks in sendCmd. The result still goes through handleSendCommandResult, so a successful
	 * write makes the caller wait for an ack using the current mAckTimeout and retry settings.
	 */
	void SendCriticalCmd(CommandParameters cmdParams) {

		byte[] cmdBuffer = m_ProtocolHandler.getCommandBuffer(cmdParams);

		if (cmdBuffer != null){

			if ( CBlackBoxProtocolHandler.isCmd_GoodBye(cmdParams)){
				writeToDevice(cmdBuffer,/*is goodbye cmd*/true);
			}else{
				writeToDevice(cmdBuffer,/*is goodbye cmd*/false);
			}

		}
	}

	/**
	 * Removes and returns the front entry of the access-ordered queue, or null when it is empty.
	 */
	private static synchronized CommandParameters takeCommand() {

		CommandParameters retCmd = null;

			synchronized (m_CommandsArraySync) {

				Set entrySet = m_CommandsArray.entrySet();
				if (entrySet.iterator().hasNext() ) {

					retCmd = m_CommandsArray.remove(((Map.Entry) (entrySet.iterator().next())).getKey());	

				}
			}
		return retCmd;
	}


	/**
	 * Updates the logger firmware.
	 * @return the result of the update start
	 */
	int updateFirmware(boolean reconnect) {

		int retFlag = 0;


		if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess){

			switch (DfuUpdate_Protocol.bootFlavour) {

			case boot_1_21_fw_2_01:

				retFlag = updateFirmware(fp_old_firmware_update_2_01, reconnect);

				break;

			case boot_1_21_fw_2_07:
			case boot_1_25_fw_2_07:	
			case boot_1_27_fw_2_07:

				retFlag = updateFirmware(fp_old_firmware_update_2_07, reconnect);

				break;

			case boot_1_27_fw_2_13:

				retFlag = updateFirmware(fp_old_firmware_update_2_13, reconnect);

				break;

			case boot_1_31_fw_2_25:

				retFlag = updateFirmware(fp_old_firmware_update_2_25, reconnect);

				break;

			case boot_1_31_fw_2_31:

				retFlag = updateFirmware(fp_old_firmware_update_2_31, reconnect);

				break;
			case boot_1_37_fw_2_49:
				retFlag = updateFirmware(fp_old_firmware_update_2_49, reconnect);
				break;

				default:

				retFlag = updateFirmware(fp_stand_alone_firmware_update_einsteinI, reconnect);
			}

		} else{


			// update device firmware

			if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1) {


				retFlag = updateFirmware(fp_stand_alone_firmware_update_einsteinI, reconnect);

			}
		}

		
		return retFlag;
	}

    /**
     * Both branches start the same update with the second-family file and no reconnect.
     */
    int updateFirmware() {

        int retFlag = 0;

        if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess){

        	DfuUpdate_Protocol.bootFlavour.ordinal();

        	retFlag = updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);

        } else{

        	// update device firmware
        	retFlag = updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);

        }


        return retFlag;
    }

    int updateFirmware_autoDFU(boolean reconnect) {

        int retFlag = -6;

        // Always returns the result of the private update with the auto DFU file; the initial -6
        // is overwritten.
        retFlag = updateFirmware(fp_stand_alone_firmware_auto_dfu, reconnect);

        return retFlag;
    }


	/**
	 * Returns -6 without a context. Otherwise it forces USB as the connection type and sets
	 * isUpdatingFirmware, which makes SendCmd refuse commands.
	 */
	private int updateFirmware(CBlackBoxFirmwareUpdater.FileProperties fileProperty, boolean reconnect) {

		if (mContext == null) {
			return -6;
		}

		setConnectionType(EnumConnectionType.eConnectedWithUsb);

		synchronized (m_ProtocolHandler.isUpdatingFirmware) {
			m_ProtocolHandler.isUpdatingFirmware = true;

			// For these tablet types only the updater's static flag is set and 1 is returned; no
			// asset is opened here.
			if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2
					|| LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3
					|| LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro) {//new firmware update for Einstein_2 or Einstein_T
				CBlackBoxFirmwareUpdater.isUpdatingFirmware = true;
				return 1;
			}

			InputStream newFileInputStream = null;
			try {
				// If the asset cannot be opened the IOException is swallowed and a null stream is
				// passed to the updater.
				newFileInputStream = mContext.getAssets().open(fileProperty.fileName);
			} catch (IOException e) {
			}// open bin file from assets folder

			// Rounds up so a last partial packet counts; 77220 bytes at 1024 per packet give
			// 75.41, so 76 packets.
			int packetNum = (int) Math.ceil((float) fileProperty.fileLength / fileProperty.maxPacketSize);
			sLoggerInterface.OnFirmwareUpdateStarted(packetNum);


			if (mFirmwareUpdater == null)
				mFirmwareUpdater = new CBlackBoxFirmwareUpdater(this);

			return mFirmwareUpdater.UpdateBlackBoxFirmware(mContext, newFileInputStream, fileProperty, reconnect);
		}
	}

	/**
	 * Accepts a version whose fractional part matches any labmate code, with or without sensors.
	 * "5.02" gives fraction 0.02, which rounds to 2 and matches; "5.25" rounds to 25, which is in
	 * neither list, so the result is false. A whole version such as "5" has fraction 0 and matches
	 * the 0.0 code.
	 */
	static boolean isLabmateConnected(String cleanedVersion) {

		boolean hwVersionIsValid = false;
		double sensorSet = com.talvatra.utils.Utils.ParseDoubleLocale(cleanedVersion);
		
		// Only the fractional part encodes the hardware variation; it is compared to the constants
		// at two decimal places, so floating point error in a parsed value like 5.16 is ignored.
		double sensorSetFraction = sensorSet - (int)sensorSet;
		
		for (double hwVersionValue : labmateHwVariations_withSensors) {
			if (isSameHwFraction(sensorSetFraction, hwVersionValue)){
				hwVersionIsValid = true;
				return hwVersionIsValid;
			}
		}
		
		for (double hwVersionValue : labmateHwVariations_noSensors) {
			if (isSameHwFraction(sensorSetFraction, hwVersionValue)){
				hwVersionIsValid = true;
				return hwVersionIsValid; 
			}
		}

		return hwVersionIsValid;
	}

	/**
	 * returns true if logger has no internal sensors installed
	 * @param sensorSet the hardware version
	 * @return true if the hardware variation has no internal sensors
	 */
	static boolean isLoggerHasNoInternalSensors(double sensorSet) {

		// The integer cast truncates toward zero, so only the fraction is checked against the
		// standalone and labmate no-sensor codes.
		double sensorSetFraction = sensorSet - (int)sensorSet;
		
		for (double hwVersionValue : standAloneHwVariations_noSensors) {
			if (isSameHwFraction(sensorSetFraction, hwVersionValue)){
				return true;
			}
		}
		
		for (double hwVersionValue : labmateHwVariations_noSensors) {
			if (isSameHwFraction(sensorSetFraction, hwVersionValue)){
				return true;
			}
		}


		
		return false;
	}

	private static boolean isSameHwFraction(double fraction, double hwVersionValue) {
		// Both values are scaled to hundredths and rounded: a fraction of 0.1599999 gives 16 and
		// matches 0.16.
		return Math.round(fraction * 100) == Math.round(hwVersionValue * 100);
	}

	boolean BT_connect_to_device(String deviceAdress) {

		if (mDevDetectMngr == null){
			mDevDetectMngr = new CDeviceDetectionManager();
		}
		// get btSocket
		mBluetoothSocket = mDevDetectMngr.open_BT_Device(mContext, deviceAdress);
		return BT_initStreams();

	}

	/**
	 * Update bootloader. Stops the communication and starts the update service.
	 * @param pContext unused
	 * @return true if the update service was started
	 */
	boolean updateBootloader(Context pContext) {

			// Stops the threads and closes the transport before starting the update service.
			stopCom(true); //stop thread

			//Start the bootloader update service
			return startBootloaderUpdateService();
	}

	private boolean startBootloaderUpdateService() {

        // Binding is skipped once mBound is set; it becomes true only in onServiceConnected, not
        // when bindService returns.
        if (!mBound) {
            Intent intent = new Intent();
            intent.setClassName(mContext.getPackageName(),
                    DfuUpdate_LabMateUpdaterService.class.getName());
            boolean boundFlag = mContext.bindService(new Intent(mContext, DfuUpdate_LabMateUpdaterService.class), mConnection,
                    Context.BIND_IMPORTANT);
            if (boundFlag) {
                // Bind was successful.
                ComponentName comp = mContext.startService(new Intent(mContext, DfuUpdate_LabMateUpdaterService.class));

                return true;
            } else {

                return false;
            }

        }
        return false;

    }


    private Messenger mService = null;
    private boolean mBound;

	/**
	 * Registers this client when the service connects; the service's MSG_REGISTER_CLIENT_ACK then
	 * triggers the flash request in handleMessage.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName className,
	        IBinder service) {
	    mService = new Messenger(service);
	    mBound = true;

	    try {
	        // register this client
	        Message msg = Message.obtain(null, DfuUpdate_LabMateUpdaterService.MSG_REGISTER_CLIENT);
	        // replyTo lets the service post progress and results back to mHandler.
	        msg.replyTo = mMessenger;
	        mService.send(msg);
	    } catch (RemoteException e) {
	        // In this case the service has crashed before we could even do anything with it
	    }
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	    // mService is cleared on disconnect, so later sends in handleMessage would hit a null
	    // Messenger.
	    mService = null;
	    mBound = false;
	}
};

@Override
public void handleMessage(Message message) {

	// Handles the update service's replies: registration ack starts flashing, transmission
	// messages report progress, and the finished message stops the service and reports the
	// outcome.
	switch (message.what) {
	case DfuUpdate_LabMateUpdaterService.MSG_DFU_UPDATE_FINISHED:
		//update finished, arg1 tells whether the boot update succeeded

		int arg = message.arg1;
		// A nonzero arg1 means the boot update succeeded.
		boolean success = (arg != 0);

		Message msg = Message.obtain(null, DfuUpdate_LabMateUpdaterService.MSG_DFU_TERMINATE_SERVICE);
		try {
		    mService.send(msg);
		} catch (RemoteException e) {
		}

		sLoggerInterface.OnBootUpdateFinished(success);

		break;

	case DfuUpdate_LabMateUpdaterService.MSG_DFU_TRANSMISSION_MADE:
		//update progress
		int packetNum = message.arg1;

		sLoggerInterface.OnBootUpdateProgress(packetNum);
		break;


	case DfuUpdate_LabMateUpdaterService.MSG_REGISTER_CLIENT_ACK:

       //service awaits messages, send startUpdate message
           final Message msgReg = Message.obtain(null, DfuUpdate_LabMateUpdaterService.MSG_FLASH_WITH_DFU, 1, DfuUpdate_Protocol.bootFlavour.ordinal());

           try {
               mService.send(msgReg);

               sLoggerInterface.OnBootUpdateStarted(450);

           } catch (RemoteException e) {

           }

	    break;
        }

    }	

	static int getRawValueFromSensorValue(float sensorValueToSearch, ConnectedSensorParameters sensorParams, int channelNumber, int measurementIdx,
										  float currentExpTimeInSecAtCreation) {
		// Same search without setting a trigger.
		return getRawValueFromSensorValue(sensorValueToSearch, sensorParams, channelNumber, measurementIdx, currentExpTimeInSecAtCreation, EnumTriggerMode.noTrigger);
	}

	/**
	 * Finds the raw value whose converted reading is closest to the target by trying every raw
	 * value from 0 to loopMax - 1 through the shared converter. Each pass writes the raw value
	 * into view slots 9 and 10 and converts it, then reads the result at the view index. The
	 * search overwrites those converter arrays for the given channel and measurement.
	 */
	static int getRawValueFromSensorValue(float sensorValueToSearch, ConnectedSensorParameters sensorParams, int channelNumber, int measurementIdx,
											  float currentExpTimeInSecAtCreation, EnumTriggerMode triggerMode) {

		ArrayList<LabmatesHandler.ExperimentResultSingleData> resultsFromUi = new ArrayList<LabmatesHandler.ExperimentResultSingleData>(1);
		// 4096 raw values by default, 16384 for frequency and distance, and 65536 for counters and
		// 16-bit sensors.
		int loopMax = 4096;

		switch (sensorParams.getSensorType()) {
			case frequency:
			case distance:
				loopMax = 16384;
				break;

			case counter:
				loopMax = 65536;
				break;

			default:
				if (EnumSensors.isSensorUsing16bitData(sensorParams.getUserSensorId())) {
					loopMax = 65536;
				}
				break;
		}

		CBlackBoxDataConverter dataConv = CBlackBoxDataConverter.getInstance();
		//add current result
		LabmatesHandler.ExperimentResultSingleData singleData = new LabmatesHandler.ExperimentResultSingleData(sensorParams,
				channelNumber, measurementIdx, false);
		resultsFromUi.add(singleData);

		// Starts at the largest float so the first finite result is always taken; the strict
		// comparison keeps the lowest raw value on ties, and if every conversion is NaN the result
		// stays 0.
		double diff = Float.MAX_VALUE;
		int measuredValueResult = 0;
		for (int i = 0; i < loopMax; i++) {//iterate over all raw values

			dataConv.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData.getSubChannelNumber()][singleData.getMeasurementIndex()][9] = i;
			float sensorValueFromRaw = dataConv.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData.getSubChannelNumber()][singleData.getMeasurementIndex()][10] = i;
			dataConv.convertSampledValuesToViews(resultsFromUi, currentExpTimeInSecAtCreation, 0,false );

			float sensorValueFromRawAfterConvertion = dataConv.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData.getSubChannelNumber()][singleData.getMeasurementIndex()][singleData.getViewIndex()];

			// If raw 100 converts to 2.5 and raw 101 to 2.6, a target of 2.54 keeps 100, since
			// 0.04 is less than 0.06.
			if (Math.abs(sensorValueFromRawAfterConvertion - sensorValueToSearch) < diff) {

				diff = Math.abs(sensorValueFromRawAfterConvertion - sensorValueToSearch);
				measuredValueResult = i;
			}
		}

		// Set trigger if needed.
		if (triggerMode != EnumTriggerMode.noTrigger) {
			CBlackBoxDataConverter.DataTrigger.setTrigger(sensorParams.getUserSensorId(), channelNumber, measurementIdx, sensorValueToSearch, triggerMode);
		}
		return measuredValueResult;
	}

	void initBeforeRunExperiment(EnumRunMode runMode, boolean examMode, int nameValuePairLength, int maxNumberSelectedParams, ArrayList<LabmatesHandler.ExperimentResultSingleData> resultsArray) {
        m_ProtocolHandler.initBeforeRunExperiment(runMode, examMode, nameValuePairLength, maxNumberSelectedParams, resultsArray);
    }

	/**
	 * Returns the float buffers to the protocol's pool.
	 */
	static void recycleDataPacketBuffers(ArrayList<float[]> m_DataPacketsBuffers){
		CBlackBoxProtocol.recycleDataPacketBuffers(m_DataPacketsBuffers);
	}

    String getBluetoothDeviceName() {

		// Without a detection manager no Bluetooth device was opened through this instance, so an
		// empty name is returned.
		if (mDevDetectMngr == null ){
			return "";
		}

		return CSerialPort.getInstance().getBluetoothDeviceName();
	}

	void addMessageToCallbackerThread(ThreadCallbackerMessage parseThreadCallbackerMessage) {

		m_ProtocolHandler.addMessageToCallbackerThread(parseThreadCallbackerMessage);
	}

	/**
	 * Drops the detection manager, releases the BLE manager and cleans and nulls the shared
	 * buffer. Running threads are not stopped here; they stop or drop data when they next meet the
	 * null buffer.
	 */
	void clean() {

		if (mDevDetectMngr != null) {

			mDevDetectMngr = null;
		}

		if (mBleSupportManager != null) {
			mBleSupportManager.releaseInstance();
            mBleSupportManager = null;
		}

		if ( m_CyclicBuffer != null) {
			m_CyclicBuffer.clean();
			m_CyclicBuffer = null;
		}

	}

   @Override
	public void onDfuProgramLoaded(int packetCount) {
		
		sLoggerInterface.OnFirmwareUpdateStarted(packetCount);
		m_ProtocolHandler.sendCallBack_firmwareUpdateStarted(packetCount);
	}

	@Override
	public void onDfuProgramProgress(int packetIndex) {
		
		sLoggerInterface.OnFirmwareUpdateProgress(packetIndex);
		m_ProtocolHandler.sendCallBack_firmwareUpdateProgress(packetIndex);
	}

    @Override
	public void onDfuProgramEnded(EnumDfuResult dfuResult) {

        Log.d("deubg","on dfu ended 1 with error "+ dfuResult);

        boolean isCompletedOk = (dfuResult == EnumDfuResult.eCompletedOk);

		mDfuUpdateManager = null;

		LabmateConnectionManager.isNeedUpdateFirmware = false;

        LabmatesHandler.getInstance().reconnect(true,true);

        sLoggerInterface.OnFirmwareUpdateFinished(isCompletedOk);
        m_ProtocolHandler.sendCallBack_firmwareUpdateFinished(isCompletedOk);
	}
}
