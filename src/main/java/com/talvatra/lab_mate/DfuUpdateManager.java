package com.talvatra.lab_mate;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

class DfuUpdateManager implements StaticHandlerFactory.IStaticHandler, Usb.OnUsbChangeListener, DfuProgram.OnDfuProgramListener {
	static final String TAG = "DfuUpdateManager"; // class simple name;
	private int mRetriesNumber = 0;
	private static final int USB_PERMISSION_RETRIES = 2;
	
	private static final int START_DFU_PROGRAM_PHASE = 3;
	private static final int UPDATED_DFU_PROGRAM_PHASE = 1;
	private static final int EXIT_DFU_MODE = 4;
	private static final int DFU_TIME_OUT = 2;
	
	private Usb mUsb;
	private boolean misInternal = false;
	private Context mContext;
	private boolean mErase = false;
	
	private DfuProgram mDfu;
	private DfuProgram.OnDfuProgramListener mListener;
	private StaticHandlerFactory.StaticHandler mHandler;

	private static final int BURN_DFU_TIME_OUT_PERIOD 	= 20000;
	private static final int ENTER_DFU_TIME_OUT_PERIOD 	= 30000;
	private static final int ONE_SECOND 				= 1000;

	private enum DfuProgramPhase {
		eNotInDfu,
		eEnterDfuMode,
		eInFirmwareUpdateMode,
		eDfuProgramEnded
	}
	private DfuProgramPhase mDfuProgramPhase;

    /**
     * @param context
     * @param listener
     * @param erase - If true, an Erase Flash operation might be attempted before programming stage?
     * @param internalLoggerStartedInBootFile true for the internal logger, false for an external USB logger already in DFU mode
     */
    public DfuUpdateManager(Context context, DfuProgram.OnDfuProgramListener listener, boolean erase, boolean internalLoggerStartedInBootFile)
    {

        mContext = context;
        mListener = listener;
        mHandler = StaticHandlerFactory.create( this);

        // DFU mode VID/PID 0x0483/0xDF11
        mDfu = new DfuProgram(context, 1155, 57105, internalLoggerStartedInBootFile);// LABMATE
        mDfu.setOnDfuProgramListener(this);
        mErase = erase;

        mUsb= new Usb(context);
        mUsb.setUsbManager((UsbManager)context.getSystemService(Context.USB_SERVICE));
        mUsb.setOnUsbChangeListener(this);
        misInternal = internalLoggerStartedInBootFile; //remember the situation!

        // The internal logger is driven into DFU mode through GPIO and watched by a timeout. An
        // external logger is expected to already be in DFU mode, so only USB permission is
        // requested.
        if(misInternal) {

            mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter("com.talvatra.lab_mate_2.Usb.USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED),Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), Context.RECEIVER_EXPORTED);

        	mDfuProgramPhase = DfuProgramPhase.eNotInDfu;
            mRetriesNumber = 0;
            //Entering firmware update mode for internal logger
    
            if(misInternal)
            {
            	if ((LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3) ||(LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro))
            	{
            		enterDfuMode3();
            	}
            	else
            	{
            		enterDfuMode();
            	}
            }
            // Armed after entering DFU mode; handleDfuProgramTimeout then retries or gives up.
            resetTimeoutTimer(ENTER_DFU_TIME_OUT_PERIOD);
        }
        else {

            //external lab mate should already be in DFU mode
            UsbDevice device = findExternalDFULabMate();
            mDfuProgramPhase = DfuProgramPhase.eEnterDfuMode;
            mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter("com.talvatra.lab_mate_2.Usb.USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
            // without a device we wait for a connected USB logger
            if(device != null) {
                mUsb.requestPermission(context, device.getVendorId(), device.getProductId());
            }

        }
    }

	private UsbDevice findExternalDFULabMate() {

        HashMap<String, UsbDevice> deviceList ;
        //Get the instance of UsbManager from Android
        UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        deviceList = usbManager.getDeviceList();

        Iterator<String> deviceIterator = deviceList.keySet().iterator();
        while (deviceIterator.hasNext()){
            UsbDevice device = deviceList.get(deviceIterator.next());

            // DFU mode VID/PID 0x0483/0xDF11
            if((device.getVendorId() == 1155) && ( device.getProductId() == 57105)){
                return device;
            }
            

        }
        return null;
    }

	/**
	 * use for internal logger - resets it through the GPIO lines<br>
	 *
	 * @return true if the GPIO toggling succeeded
	 */
    public boolean resetInternalLogger3()
    {
        boolean gfxButtonClicked = false;
        try
        {
            GPIOManager gpioManager = GPIOManager.getInstance(mContext);

            gpioManager.setGpio2(0);
            gpioManager.setGpio1(0);

            SystemClock.sleep(10);
            gpioManager.setGpio1(1);

            SystemClock.sleep(ONE_SECOND);

            gfxButtonClicked = true;
        }
        catch (Throwable e)
        {

        }

        return gfxButtonClicked;

    }

    public void exitDfuMode3()
    {
    	try
        {
           
        	GPIOManager gpioManager = GPIOManager.getInstance(mContext);

            gpioManager.setGpio2(0);
            gpioManager.setGpio1(0);

           
            
        }
        catch (Throwable e)
        {

        }

    }
    
    public boolean hasEisteinDevice()
    {
    	// normal mode VID/PID 0x0483/0x5740
    	UsbDevice usbDevice = mUsb.getUsbDevice(1155, 22336);
		if(usbDevice != null)
		{ 
			return true; 
		} 
		else
		{ 			
			// DFU mode VID/PID 0x0483/0xDF11
			UsbDevice usbDeviceDFU = mUsb.getUsbDevice(1155, 57105);
			if(usbDeviceDFU != null)
			{ 
				return true; 
			} 
		} 
		
		return false;
    }
    
    private boolean enterDfuMode3()
    {
    	mDfuProgramPhase = DfuProgramPhase.eEnterDfuMode;
        boolean gfxButtonClicked = false;
        
        // Set processor in DFU mode.
        GPIOManager gpioManager = GPIOManager.getInstance(mContext);
      
        // GPIO2 is raised before GPIO1 is pulsed, so the processor boots into DFU mode.
        gpioManager.setGpio2(1);  // Required by Power Manager, in order for it to raise GPIO1 during boot sequence.
           
        gpioManager.setGpio1(0);
        SystemClock.sleep(ONE_SECOND);
        gpioManager.setGpio1(1);

        gfxButtonClicked = true;
        
        //try to reset the USB install Request at session begin
        mUsb.mFromEnterDfuMode = false;

        return gfxButtonClicked;
    }

	/**
	 * Inner use only.
	 */
	private void enterDfuMode ()
	{
		mDfuProgramPhase = DfuProgramPhase.eEnterDfuMode;

		// Set processor in DFU mode.
		try {
			GPIOManager gpioManager = GPIOManager.getInstance(mContext);

			gpioManager.setGpio2(1);  // Required by Power Manager, in order for it to raise GPIO1 during boot sequence.

			SystemClock.sleep(10);
			gpioManager.setGpio1(0);

			SystemClock.sleep(10);
			gpioManager.setGpio1(1);

			SystemClock.sleep(10);
			gpioManager.setGpio1(0);

			SystemClock.sleep(ONE_SECOND);

		} catch (Throwable e)
	    {
	    }
	}

	private void resetInternalLogger ()
	{
	   
		try {
			GPIOManager gpioManager = GPIOManager.getInstance(mContext);

			gpioManager.setGpio2(0);

			SystemClock.sleep(10);
			gpioManager.setGpio1(0);

			SystemClock.sleep(10);
			gpioManager.setGpio1(1);

			SystemClock.sleep(10);
			gpioManager.setGpio1(0);

			SystemClock.sleep(ONE_SECOND);
		} catch (Throwable e) {
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case START_DFU_PROGRAM_PHASE: 
			mDfu.programDFU(mErase);
			break;
		case DFU_TIME_OUT:			
			long currentTime = System.currentTimeMillis();
			// The timeout fires only after a full ENTER_DFU_TIME_OUT_PERIOD has passed since the
			// last erase attempt; otherwise the timer is simply re-armed.
			if(currentTime - mDfu.lastEraseTry > ENTER_DFU_TIME_OUT_PERIOD){
				//no response on DFU during this timeout period.
				Log.d("debug", "dfu timeout...");
				handleDfuProgramTimeout();
			}
			else{
				resetTimeoutTimer(ENTER_DFU_TIME_OUT_PERIOD);
			}
			break;
		
		case UPDATED_DFU_PROGRAM_PHASE: 
			handleDfuProgramPhaseUpdated();
			break;
		case EXIT_DFU_MODE:
			mDfu.leaveDfuMode();
			break;
		}
		
	}

	private void resetTimeoutTimer(int internvalMillisecs) {
		mHandler.removeMessages(DFU_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(DFU_TIME_OUT, internvalMillisecs);
	}	
	
	private void handleDfuProgramTimeout() {
		switch(mDfuProgramPhase)	{			
			case eEnterDfuMode:
				// With USB_PERMISSION_RETRIES at 2, entering DFU mode is re-tried once before
				// reporting eNotConnectedUsbLogger.
				mRetriesNumber++;
				if(mRetriesNumber < USB_PERMISSION_RETRIES)
				{
					if ((LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3) ||(LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro))
	            	{
	            		enterDfuMode3();
	            	}
	            	else
	            	{
	            		enterDfuMode();
	            	}
					resetTimeoutTimer(ENTER_DFU_TIME_OUT_PERIOD);
				} 
				else {	
					onDfuProgramEnded(EnumDfuResult.eNotConnectedUsbLogger);
				}
				break;
			case eInFirmwareUpdateMode:
					if(mDfu.stopProgram() == false){
						onDfuProgramEnded(EnumDfuResult.eDfuProgramFailed);
						CBlackBoxFirmwareUpdater.isUpdatingFirmware = false;
					}
					break;
			case eNotInDfu:
			case eDfuProgramEnded:
			default:
				//nothing to do...
				break;
		}
		
	}

	private boolean handleDfuProgramPhaseUpdated()
	{
	    mRetriesNumber = 0;
		boolean handled = true;
		switch(mDfuProgramPhase)
		{			
			case eDfuProgramEnded:
				handled = true;
				break;
			default:
				//nothing to do...
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void onUsbConnected() {
		// Programming starts only while waiting to enter DFU, so repeated attach events do not
		// start it twice.
		if(mDfuProgramPhase == DfuProgramPhase.eEnterDfuMode)
		{
			mDfuProgramPhase = DfuProgramPhase.eInFirmwareUpdateMode;						
			mDfu.setUsb(mUsb);
			mDfu.setDeviceVersion(mUsb.getDeviceVersion());
			mHandler.sendEmptyMessage(START_DFU_PROGRAM_PHASE);			
		}
	}

	@Override
	public void onUsbSetDeviceFailed(UsbDevice dev) {
		if(mListener != null) {
			
			mListener.onDfuProgramEnded(EnumDfuResult.eDfuProgramFailed);
		}
	}

	@Override
	public void onDfuProgramEnded(final EnumDfuResult reason) {
		//check if programing the firmware of the logger was ended performing an erase operation on the firmware file.
		if(mErase == true) {

			mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
		}
		{

			//post an exit dfu message
			mHandler.removeMessages(DFU_TIME_OUT);
			Message msg = new Message();
			msg.what = EXIT_DFU_MODE;
			mHandler.sendMessage(msg);

			CBlackBoxFirmwareUpdater.isUpdatingFirmware = false;

			if(reason == EnumDfuResult.eCompletedOk) {

				//while entering dfu mode request was send by code a gpio reset is required next
				if ((LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3) || (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro)) {
					mDfu.leaveDfuMode();
				} else {
					resetInternalLogger();
				}
				mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
			}

			// unregisterReceiver throws if the receiver is not registered; that exception is
			// ignored so cleanup still reaches the listener.
			try {
				mContext.unregisterReceiver(mUsb.getUsbReceiver());
			} catch (Exception e) {

			}

			mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;

			//exit from firmware update mode.
			LabmatesHandler handler = LabmatesHandler.getInstance();
			handler.exitDfuMode();

			if(mListener != null) {
				mListener.onDfuProgramEnded(reason);
			}
		}
	}

	@Override
	public void onDfuProgramLoaded(int address) {
		
		if(mListener != null){
			mListener.onDfuProgramLoaded(address);
		}
		
	}

	@Override
	public void onDfuProgramProgress(int percentDone) {
		
		if(mListener != null){
			mListener.onDfuProgramProgress(percentDone);
		}
		
	}

}
