/*
 * Turns the byte stream from a logger device into events and sample data, and builds the command
 * bytes sent back to it. dataRecievedHandler runs a state machine over the cyclic buffer: it finds
 * a two-byte sync pair, reads a length and opcode, and then reads that opcode's payload in a
 * dedicated state. Replies release the shared command-ack semaphore and are turned into result
 * objects, which are queued as ThreadCallbackerMessage items. One callback thread hands those
 * items to the listener in the order they were queued. Sample payloads are converted into
 * calibrated float rows and queued in ExperimentDataHolder; the callback thread drains them and
 * ends a run or download once the record count reaches m_experimentExpectedTotalPacketsAmount.
 * Android Handler messages, restarted after every data packet, act as stall timeouts.
 */
package com.talvatra.lab_mate;

import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Reads and writes many fields of CBlackBoxProtocol, including the prebuilt command arrays, the
 * m_CurrentRun* run settings and m_RunningSubChannels, which rawDataToValue relies on to interpret
 * samples. Implementing IStaticHandler lets the timeout messages posted on mHandler come back
 * through handleMessage.
 */
final class CBlackBoxProtocolHandler extends CBlackBoxProtocol implements StaticHandlerFactory.IStaticHandler
{
    /**
     * Hands converted records from the parser side (dataPacketHandler calls addRecord) to the
     * callback thread (HandleExperimentDataArrival calls pollFirstRecord). The hand-off goes
     * through a LinkedBlockingQueue, so adding and polling may happen on different threads.
     * m_RecordAddedCounter counts the records added since the last reset and is compared with the
     * outer expected total to decide when a run is complete.
     */
    private class ExperimentDataHolder
    {
        private LinkedBlockingQueue<ArrayList<float[]>> m_ExperimentDataQueue;
        /**
         * Unlike the queue size, this count does not drop when records are polled, so it still
         * reflects everything received. The completion checks, the calibration progress value and
         * getReceivedPacketsCount all read it.
         */
        private int m_RecordAddedCounter;
        /**
         * When false, HandleExperimentDataArrival ends the run or download after its current
         * delivery, whatever the record count is. Every setExperimentOk call shown passes true.
         */
        private boolean m_experimentOk;
        
        public ExperimentDataHolder()
        {
            m_ExperimentDataQueue = new LinkedBlockingQueue<ArrayList<float[]>>();
            m_RecordAddedCounter = 0;
            m_experimentOk = true;
        }
        
        /**
         * Resets the counters and the ok flag but leaves the queue alone, so records still waiting
         * are delivered afterwards. Only stopSendingDataAndClearDataQ empties the queue.
         * m_PackageAddedCounter is a field of the outer class.
         */
        private void clear()
        {
            m_experimentOk = true;
            m_RecordAddedCounter = 0;
            m_PackageAddedCounter =0;
        }
        
        /**
         * Full reset used when a run is stopped or ended. It zeroes both counters and the outer
         * expected total, so the completion checks return false until a new total is set. It then
         * drops every undelivered record and cancels both pending timeout messages, so no stale
         * timeout fires after the stop.
         */
        void stopSendingDataAndClearDataQ()
        {
        	m_PackageAddedCounter = 0;
        	m_RecordAddedCounter = 0;
        	m_experimentExpectedTotalPacketsAmount = 0;
        	m_ExperimentDataHolder.setExperimentOk(true);
        	m_ExperimentDataHolder.clear();
        	m_ExperimentDataQueue.clear();
        	clear_readTimeOutWhileRunning();
        	clear_readTimeOutWhileDownloading();
        }
        
        /**
         * Called on the parser path for each converted payload. It counts one packet in the local
         * record counter and in the outer package counter, which are reset at different moments:
         * the outer one is also zeroed by the run-end and stop-ack callbacks.
         */
        void addRecord(ArrayList<float[]> record)
        {
        	m_ExperimentDataQueue.add(record);
    		m_RecordAddedCounter++;
    		m_PackageAddedCounter++;
        }
        
        private ArrayList<float[]> checkDataSize(ArrayList<float[]> record)
        {
        	int samplesOnDownload = 0;
    		CommandParameters_run.CommandParameters_run_builder runParamsBuilder = LabmatesHandler.getInstance().m_RunParamsBuilder;
    		if ((runParamsBuilder.getBuilderRunParams().m_runningMode == EnumRunMode.en_runNormal) && 
    				(runParamsBuilder.getBuilderRunParams().m_numberOfSamples != 0) && 
    				(runParamsBuilder.getBuilderRunParams().m_triggerMode == EnumTriggerMode.noTrigger) &&
    				((m_PackageAddedCounter + 1) * runParamsBuilder.getBuilderRunParams().m_numberOfSamplesPerPacket > runParamsBuilder.getBuilderRunParams().m_numberOfSamples))
    		{
    			samplesOnDownload = runParamsBuilder.getBuilderRunParams().m_numberOfSamples - 
    					(m_PackageAddedCounter) * runParamsBuilder.getBuilderRunParams().m_numberOfSamplesPerPacket;
    			
    			ArrayList<float[]> ShortDataToAdd = new ArrayList<float[]>();
    			for(float[] oneCurve : record)
    			{
    				float[] oneCurveArray = new float[samplesOnDownload + 1];
    				for(int i = 0;i <= samplesOnDownload;i++)
	                {
    					oneCurveArray[i] = oneCurve[i];
	                }
    				ShortDataToAdd.add(oneCurveArray);
    			}
    			record = ShortDataToAdd; 
    		}
    		return record;
        }
        
        /**
         * Does not block: it returns null when the queue is empty, and callers treat that as
         * nothing to deliver.
         */
        ArrayList<float[]> pollFirstRecord()
        {
        	if(m_ExperimentDataQueue != null)
        	{
        		return m_ExperimentDataQueue.poll();
        	}
        	return null;
        }
        
        int getAvailableRecordsAmount()
        {
        	return m_ExperimentDataQueue.size();
        }
        
        /**
         * An expected total of zero means no total is set, or it was reset after an end, so the
         * method returns false instead of treating zero received as complete. Example: expected 5
         * and five records added gives true, even while some are still queued.
         */
        boolean isAllExpDataArrived()
        {
        	if((CBlackBoxProtocolHandler.this.m_experimentExpectedTotalPacketsAmount != 0) && (CBlackBoxProtocolHandler.this.m_experimentExpectedTotalPacketsAmount == m_RecordAddedCounter))
        	{
        		return true;
        	}
        	
        	return false;
        }

        /**
         * Adds the condition that the callback thread has drained the queue, which marks the point
         * where every record was both received and handed to the listener. Example: expected 5,
         * five added, two still queued gives false until both are polled.
         */
        boolean isAllExpDataArrivedAndSent()
        {
        	if((CBlackBoxProtocolHandler.this.m_experimentExpectedTotalPacketsAmount != 0) && (CBlackBoxProtocolHandler.this.m_experimentExpectedTotalPacketsAmount == m_RecordAddedCounter) && (getAvailableRecordsAmount() == 0))
        	{
        		return true;
        	}
        	
        	return false;
        }
        boolean isExperimentOk()
        {
        	return m_experimentOk;
        }
        
        void setExperimentOk(boolean expStat)
        {
   		    m_experimentOk = expStat;
        }
    }
    
   
	
    /**
     * The single consumer thread for listener callbacks. Producers on the parser and timeout paths
     * call addMessage, and run() takes messages in FIFO order. The listener therefore sees events
     * in the order they were queued, and never on the thread that parses the stream.
     */
    class Thread_callBacker extends Thread
    {
        /**
         * Unbounded, so put never waits for space; addMessage fails only if the calling thread is
         * interrupted.
         */
        private LinkedBlockingQueue<ThreadCallbackerMessage> m_MessagesQueue;
        /**
         * Checked at each turn of the loop and in the interrupt handler, so that a requested
         * shutdown can be told apart from an unexpected interrupt.
         */
        private boolean m_isThreadAlive;

        public Thread_callBacker()
        {
            m_MessagesQueue = new LinkedBlockingQueue<ThreadCallbackerMessage>();
            m_isThreadAlive = true;
        }

        boolean addMessage(ThreadCallbackerMessage threadCallbackerMessage)
        {
            try
            {
                m_MessagesQueue.put(threadCallbackerMessage);
                return true;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        
        /**
         * Clears the flag before interrupting. The blocked take() then throws, and run() returns
         * quietly without printing a stack trace. Messages still in the queue are never handled.
         */
        void closeThread()
        {
            m_isThreadAlive = false;
            interrupt();
        }

        @Override
        public void run()
        {
            setName("Thraed_callBacker");
            while(m_isThreadAlive)
            {
            	ThreadCallbackerMessage msg;

            	try
                {
                    // Blocks until a producer queues a message; an interrupt here is the normal
                    // way out of the loop.
                    msg = m_MessagesQueue.take();
                }
                catch (InterruptedException e)
                {
                	if(m_isThreadAlive)
                	{
                        e.printStackTrace();
                	}
                    return;
                }

                if(msg == null)
                {
                    continue;
                }

                // While the firmware updater's static flag is set, only update-related messages
                // are handled. Every other message type matches no case below and is dropped by
                // the continue, so data and status callbacks are not delivered during an update.
                if(CBlackBoxFirmwareUpdater.isUpdatingFirmware)
                {
                    switch (msg.getMessageType())
                    {
                        // The payload must be an Integer here and for the progress cases;
                        // sendCallBack_firmwareUpdateStarted and
                        // sendCallBack_firmwareUpdateProgress box an int.
                        case onFirmwareUpdateStarted:
                        {
                            mLoggerInterface.OnFirmwareUpdateStarted((int)msg.getMessageData());
                            break;
                        }
                        case onFirmwareUpdateFinished:
                        {
                            CBlackBoxFirmwareUpdater.onFirmwareUpdateEnded();
                            mLoggerInterface.OnFirmwareUpdateFinished((boolean)msg.getMessageData());
                            break;
                        }
                        case onFirmwareUpdateProgress:
                        {
                            mLoggerInterface.OnFirmwareUpdateProgress((int)msg.getMessageData());
                            break;
                        }
                        // A communication failure during an update is reported to the listener as
                        // a failed update, and it also clears the running flag and the updater's
                        // state.
                        case onComFailed:
                        {
                            LabmatesHandler.setIsExperimentRunning(false);
                            CBlackBoxFirmwareUpdater.onFirmwareUpdateEnded();
                            mLoggerInterface.OnFirmwareUpdateFinished(false);
                            break;
                        }
                        case onBooladerUpdateStarted:
                        {
                            mLoggerInterface.OnBootUpdateStarted((int)msg.getMessageData());
                            break;
                        }
                        case onBooladerUpdateProgress:
                        {
                            mLoggerInterface.OnBootUpdateProgress((int)msg.getMessageData());
                            break;
                        }
                        case onBooladerUpdateFinished:
                        {
                            mLoggerInterface.OnBootUpdateFinished((boolean)msg.getMessageData());
                            break;
                        }
                    }

                    continue;
                }

                switch (msg.getMessageType())
                {
                    case onComFailed:
                        mLoggerInterface.onComFailed((EnumCommFailedReason) msg.getMessageData());
                        break;
                    case onHandShakeArrived:
                        mLoggerInterface.onHandShakeArrived((CDeviceHandShake) msg.getMessageData());
                        break;
                    case onStatusArrived:
                        mLoggerInterface.onStatusArrived((CDeviceStatus) msg.getMessageData());
                        break;
                    // A set-sensor-range reply and a set-ID reply reach the listener through the
                    // same callback.
                    case onsetSensorRangeArrived:
                    case onSetSensorIdArrived:
                        mLoggerInterface.onSetSensorRangeArrived();
                        break;
                    case onDownloadHeaderArrived:
                        mLoggerInterface.onDownloadHeaderArrived((ExperimentDownloadHeader) msg.getMessageData());
                        break;
                    // In offline, download and semi-offline modes the samples-per-packet count is
                    // chosen here and the payload is ignored. USB uses the run's per-packet value,
                    // a wireless download uses the count from the last packet header, and other
                    // wireless modes use the fixed 100. In the remaining modes the payload is the
                    // per-channel count computed in dataPacketHandler. Any exception from its
                    // unboxing or from delivery is swallowed, so the loop keeps running.
                    case onDataArrived:
                    	if ((mRunMode == EnumRunMode.en_runOffline)|| (mRunMode == EnumRunMode.en_download) || 
                    			(mRunMode == EnumRunMode.en_runSemiOffline))
                    	{
                    		if(LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb)
                			{
                        		HandleExperimentDataArrival(m_CurrentRunSamplesPerPacketPerSensor);
                			}
                    		else
                    		{
                    			if (mRunMode == EnumRunMode.en_download)
                    			{
                        			HandleExperimentDataArrival(samplesPerPacketInDownload);
                    			}
                    			else
                    			{
                            		HandleExperimentDataArrival(SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT);
                    			}
                			}
                    	}
                    	else
                    	{
                        	try
                        	{
                        		HandleExperimentDataArrival((int) msg.getMessageData());
                        	}
                        	catch (Exception ex)
                        	{
                        	}
                    	}
                        break;
                    // Handled after any onDataArrived messages queued ahead of it, so records
                    // already queued reach the listener before the end is reported.
                    case onDownloadEnded:
                        LabmatesHandler.setIsExperimentRunning(false);
                        onDownloadEnded();
                        break;
                    case onShuttingDownArrived:
                        mLoggerInterface.onShuttingDown();
                        break;
                    case onRunStarted:
                        LabmatesHandler.setIsExperimentRunning(true);
                        mLoggerInterface.onRunStarted();
                        break;
                    // Resets only the holder's counters; queued records stay and are still
                    // delivered.
                    case onSnapShotStarted:
                        m_ExperimentDataHolder.clear();
                        break;
                    // Runs the shared end sequence, which drops queued records and notifies the
                    // listener, then zeroes the outer package counter for the next run.
                    case onRunEnded:
                        LabmatesHandler.setIsExperimentRunning(false);

                        handleExperimentEnded();
                        m_PackageAddedCounter = 0;
                        break;
                    case onOfflineRunEnded:
                        LabmatesHandler.setIsExperimentRunning(false);
                        handleExperimentEnded();
                        m_PackageAddedCounter = 0;
                        break;
                    // Suppressed when LabmatesHandler reports the slow-run trigger mode: in that
                    // case the listener gets no stop ack and the package counter is left as it is.
                    case onStopAck:
                    {
                        if (!LabmatesHandler.isSlowRunTriggerMode())
                        {
                            mLoggerInterface.onStopAck();
                            m_PackageAddedCounter = 0;
                        }
                        break;
                    }
                    case onGoodByeSent:
                    {
                        mLoggerInterface.onGoodByeSent();
                    	break;
                    }
                    case onEnterDfuAck:
                    {
                        mLoggerInterface.onEnterDfuModeAcked();
                    	break;
                    }
                    case onTimingRunAck:
                    {
                        mLoggerInterface.onTimingRunAcked();
                    	break;
                    }
                    case onJumpFromBootToAppAck:
                    {
                        mLoggerInterface.onJumpFromBootToAppAck();
                    	break;
                    }
                    case onTimingPacketArrived:
                    {
                        mLoggerInterface.onTimingPacketArrived((CTimingInfo)msg.getMessageData());
                        break;
                    }
                    case onSensorDataReady:
                    {
                        SensorDataReady sensorDataReady = (SensorDataReady)msg.getMessageData();
                        mLoggerInterface.onSensorDataReady(sensorDataReady.getSensorId(), sensorDataReady.getSensorChannel(), sensorDataReady.getResult());
                        break;
                    }
                    case onMateButtonPressed:
                    {
                        mLoggerInterface.onMateButtonPressed();
                        break;
                    }
                    case onMateButtonReleased:
                    {
                        mLoggerInterface.onMateButtonReleased();
                        break;
                    }
                    case onTestLoggerIIEnded:
                    {
                    	mLoggerInterface.onTestLoggerIIEnded((TestLoggerIIResult)msg.getMessageData());
                    	break;
                    }
                    case onSetCalibrationAck:
                    {
                        mLoggerInterface.onSetCalibrationAck();
                        break;
                    }
                    case onBatteryStatusArrived:
                    {
                    	// The payload is the Byte queued by handleBatteryStatusResponse; any other
                    	// payload type throws ClassCastException here.
                    	DeviceBattery deviceBattery = new DeviceBattery((Byte) msg.getMessageData());
                    	mLoggerInterface.onBatteryStatusArrived(deviceBattery);
                    	break;
                    }
                }
            }
            // Reached only when the flag is found false at the loop test rather than through an
            // interrupt. Thread.run with no target Runnable does nothing.
            super.run();
        }
        
        /**
         * Runs on the callback thread once per onDataArrived message. In the live modes (normal,
         * snapshot, internal-only and calibration) it delivers the single record it polled.
         * Download and semi-offline drain every queued record in one call, while offline mode
         * polls one record and drops it. Afterwards, if the holder is flagged bad, or if every
         * expected record has been received and delivered, it ends the download or the run.
         */
        private void HandleExperimentDataArrival(int samplesPerPacket)
        {
            ArrayList<float[]> record = m_ExperimentDataHolder.pollFirstRecord();

            // A null record means the queue was already empty, for example because an earlier call
            // drained it. In that case the end-of-run check below is skipped as well.
            if(record == null)
            {
                return;
            }

        	switch(mRunMode)
    		{
            	case en_runNormal:
            	case en_snapshot:
            	case en_runOnlyInternal:
            	case en_runCalibration:
            	{
            		mLoggerInterface.onDataPacketArrived(record, samplesPerPacket);
                	if (mRunMode == EnumRunMode.en_runCalibration)
                	{
                    	// Progress is records received over the expected total times 100; for
                    	// example, 3 of 12 gives 25.0. With both values zero the division gives
                    	// NaN, which the check below keeps from reaching the listener.
                    	float progress = (m_ExperimentDataHolder.m_RecordAddedCounter / (float)m_experimentExpectedTotalPacketsAmount) * 100;
                    	if(!Float.isNaN(progress))
                    		mLoggerInterface.onCalibrationProgressUpdate(progress);
                	}

            		break;
            	}
            	case en_runOffline:
            	{
            		break;
            	}
            	case en_download:
            	case en_runSemiOffline:
            	{
                    while (record != null)
                    {
                        mLoggerInterface.onDataPacketArrived(record, samplesPerPacket);
                        record = m_ExperimentDataHolder.pollFirstRecord();
                    }

            		break;
            	}
    		}

            // This test is only reached after a non-null record has been handled, so a run or
            // download ends here on the same call that delivered its last record.
            if(m_ExperimentDataHolder.isExperimentOk() == false || m_ExperimentDataHolder.isAllExpDataArrivedAndSent())
            {
                if(mRunMode == EnumRunMode.en_download)
                {
                    onDownloadEnded();
                }
                else
                {
                    LabmatesHandler.setIsExperimentRunning(false);

                    handleExperimentEnded();

                    // After a run ends, every mode except snapshot goes back to normal; snapshot
                    // keeps its mode, so the following snapshots parse the same way.
                    if(mRunMode != EnumRunMode.en_snapshot)
                    {
                        setExperimentMode(EnumRunMode.en_runNormal);
                    }
                }
            }
        }
    }

    static boolean is_first_time = true;
	private static final String TAG = "CBlackBoxProtocolHandler";	// normally the class name
	/**
	 * These two constants are Handler message codes used as the "what" field, not delays; the
	 * delays come from mDownloadTimeOutDelay and mRunPacketTimeOutDelay.
	 */
	private static final int MSG_DOWNLOAD_TIMEOUT = 10000;
	private static final int MSG_DATA_PACKET_TIMEOUT = 15000;
    /**
     * Fixed per-packet sample count for offline runs and downloads over a wireless link. It is
     * used both to compute the expected packet count on a run ack or snapshot reply and as the
     * per-delivery count on the callback thread.
     */
    private static final int SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT = 100;
    /**
     * Static, so every instance shares it. It is overwritten by each packet header's per-channel
     * sample count in any mode, and it is read on the callback thread when a wireless download is
     * delivered.
     */
    private static int samplesPerPacketInDownload = 1;
    
    /**
     * Posts the two timeout messages back to this object's handleMessage; it is used for nothing
     * else.
     */
    private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);
    private final LabMateLoggerProtocol mLoggerInterface;
    private final CCyclicBuffer cyclicBuffer; 
    /**
     * Current parser state; each call to dataRecievedHandler runs the step for this state.
     */
    private int mCommState;
    private CDeviceStatus mDeviceStatus;
    CDeviceHandShake mLastDeviceHandShake;
    private Thread_callBacker m_Thread_CallBacker;
    /**
     * Shared with the side that sends commands and waits for replies. notifyAckRecieved adds a
     * permit only when none is available.
     */
    private final Semaphore semaphore_cmdAck;
    
    public EnumRunMode mRunMode = EnumRunMode.en_runNormal;
    /**
     * Kept between calls, so a sync pair split across two reads of the buffer is still recognised.
     */
    private boolean mReceived1stPreamble;
    /**
     * Number of bytes the current state reads next. It is set from the length byte in the opcode
     * state and from the header's sample count in the data-header state, and it is reset to 1 on
     * every restart.
     */
    private  int mNextReadDataLength;
    private int mDownloadHeaderStartByte;

    Boolean isUpdatingFirmware;
    private final ExperimentDownloadHeader mDeviceDownloadHeader;
    /**
     * 12-bit packet index from the last firmware-packet ack, read through getAcked_FW_PacketIndex.
     */
    private int acked_FW_PacketIndex;
    /**
     * The number of records that makes a run or download complete. Zero means not set or already
     * finished; it turns off the completion checks and makes the default timeout path do nothing.
     */
    int m_experimentExpectedTotalPacketsAmount;
    private int currentSampleIndex;
    private long last_resend_ms;	

    /**
     * Next packet index expected during a download. handleDownloadResponse resets it to 0, and it
     * advances by one for each in-order header.
     */
    int expectedPacket;
    /**
     * Set when a download packet arrives out of order and a download-from request has been sent.
     * While it is set, data payloads are read and discarded and onDownloadEnded returns early. It
     * is cleared when the expected index arrives or when the device acks the request.
     */
    boolean waitForspecificPacket;
    boolean waitForGetFromAck;
    /**
     * Counts status replies over USB that report no sensors on a non-external connection. The
     * fourth such reply since the last reset triggers a reconnect and starts the count again.
     */
    private int statusAttempt;
	/**
	 * Channels built from an old-format download header, used afterwards to create the running
	 * sub-channels.
	 */
	ArrayList<CommandParameters_run.SensorToSample> mDownloadChannelsToSample;
    /**
     * Bytes converted since the last reset: run ack, download header, and every snapshot packet.
     * rawDataToValue derives the row number and the position within a row from it, so a row split
     * across two packets continues where it stopped.
     */
    private int mDataArrivedCounter;
    private ExperimentDataHolder m_ExperimentDataHolder;
    /**
     * Time of the last offline-run-ended notification, used to suppress a repeat within 500 ms.
     */
    long lastOfflineEndedTime;
    private boolean isExpRunning;

	
    /**
     * The callback thread is not started here. startCallBackerThreads must be called before
     * replies can produce callbacks; until then addMessageToCallbackerThread drops messages and
     * returns false.
     */
    CBlackBoxProtocolHandler(Semaphore sema, LabMateLoggerProtocol callBackInterface, CCyclicBuffer cyclicBuffer)
    {
        super();
        //set default values
        mCommState = BLACK_BOX_STATE_SYNC_BYTES;
        mReceived1stPreamble = false;
        mNextReadDataLength = 0;
        mDownloadHeaderStartByte = 0;
        mDeviceStatus = null;
        isUpdatingFirmware = false;
        acked_FW_PacketIndex = 0;
        currentSampleIndex = -1;
        last_resend_ms = 0;
    	expectedPacket = 0;
    	waitForspecificPacket = false;
    	waitForGetFromAck = false;
    	statusAttempt = 0;
    	mDownloadChannelsToSample  = new ArrayList<CommandParameters_run.SensorToSample>();
    	mDataArrivedCounter = 0;
    	m_ExperimentDataHolder = new ExperimentDataHolder();    
        lastOfflineEndedTime = 0;
        isExpRunning = false;
        
        // Sets the state to the sync search; the fields it resets were already given the same
        // values above.
        restartProtocolStateMachine();
    	semaphore_cmdAck = sema;
        mDeviceDownloadHeader = new ExperimentDownloadHeader();
        mLoggerInterface = callBackInterface;
        this.cyclicBuffer = cyclicBuffer;
    }


    public EnumRunMode getExperimentMode()
    {
        return mRunMode;
    }
    public void setExperimentMode(EnumRunMode enumRunMode)
    {
        mRunMode = enumRunMode;
    }
    int getAcked_FW_PacketIndex()
    {
        return acked_FW_PacketIndex;
    }
    int getNextReadDataLength()
    {
        return mNextReadDataLength;
    }
    
    /**
     * Throws away the parser state and the unread bytes together, so the next parse starts from a
     * sync search on new data. The partial-preamble flag is not touched.
     */
    void resetStateAndCyclicBuffer()
    {
        restartProtocolStateMachine();
        cyclicBuffer.clearCyclicCBuffer();
    }
    /**
     * Each call creates and starts a new thread and replaces the stored reference.
     */
    void startCallBackerThreads()
    {
        m_Thread_CallBacker = new Thread_callBacker();
        m_Thread_CallBacker.start();
	}
    
    /**
     * Stops the thread, dropping any messages still queued, then resets the data holder. That
     * reset also clears the expected total and cancels both timeouts.
     */
    void stopCallBackerThreads()
    {
    	if(m_Thread_CallBacker != null)
    	{
        	m_Thread_CallBacker.closeThread();
        	m_Thread_CallBacker = null;
    	}
    	m_ExperimentDataHolder.stopSendingDataAndClearDataQ();
    }

	/**
	 * Maps a command code to the bytes to send. Most codes return a prebuilt array from the
	 * superclass as it is; others build the array from the parameters. The parameter object must
	 * be the subclass that matches its code, or the cast throws. Two codes change state before the
	 * command goes out: run and snapshot reset the holder's counters, and download switches the
	 * mode to en_download, so the replies are parsed in download mode. Unknown codes return null.
	 */
	byte[] getCommandBuffer(CLabMateManager.CommandParameters cmdParams)
    {
        switch (cmdParams.commandCode)
        {
            case COMMAND_CODE_HAND_SHAKE:
            {
                setParams_Hello_CmdToEinstein();
                return m_Hello_CmdToEinstein;
            }
            case COMMAND_CODE_STATUS:
            {
                return m_Status_CmdToEinstein;
            }
            case COMMAND_CODE_SHUTDOWN:
            {
                return m_Shutdown_CmdToEinstein;
            }
            case COMMAND_CODE_TIMING_TRIGGER:
            {
                CommandParameters_timingTrigger commandParameters_timing = (CommandParameters_timingTrigger) cmdParams;
                return build_TimingByTrigger_CmdToEinstein(commandParameters_timing);
            }
            case COMMAND_CODE_SNAPSHOT:
            case COMMAND_CODE_RUN:
            {
                CommandParameters_run commandParameters_run = (CommandParameters_run) cmdParams;
                CommandParameters_run.RunParams runParams = commandParameters_run.getRunParams();

            	// Called only for non-snapshot runs; its return value is not used here.
            	if(!runParams.isSnapshot)
            	{
                    LabmatesHandler.isRunningOnlyWithInternalSensors(runParams);
            	}
                
                m_ExperimentDataHolder.clear();
                return build_Run_CmdToEinstein(runParams);
            }
            case COMMAND_CODE_STOP:
            {
                return m_Stop_CmdToEinstein;
            }
            case COMMAND_CODE_KEEP_ALIVE:
            {
                return m_KeepAlive_CmdToEinstein;
            }
            case COMMAND_CODE_GOOD_BYE:
            {
                return m_Goodbye_CmdToEinstein;
            }
            case COMMAND_CODE_DOWNLOAD:
            {
            	setExperimentMode(EnumRunMode.en_download);
                return m_DownloadData_CmdToEinstein;
            }
            case COMMAND_CODE_SET_SENSOR_RANGE:
            {
                CLabMateManager.CommandParameters_setSensorRange commandParameters_setSensorRange = (CLabMateManager.CommandParameters_setSensorRange)cmdParams;
                return setParams_Range_CmdToEinstein(commandParameters_setSensorRange);

            }
            case COMMAND_CODE_SET_ID:
            {
                CLabMateManager.CommandParameters_setId commandParameters_setId = (CLabMateManager.CommandParameters_setId)cmdParams;
                return setParams_Set_Id_CmdToEinstein(commandParameters_setId);
            }
            case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
            {
                return m_EnterBootloaderMode_CmdToEinstein;

            }
            case COMMAND_CODE_BOOTLOADER_INFO:
            {
                CLabMateManager.CommandParameters_bootloader_info commandParameters_bootloader_info = (CLabMateManager.CommandParameters_bootloader_info)cmdParams;
                return setParams_BootloaderInfo_CmdToEinstein(commandParameters_bootloader_info);

            }
            case COMMAND_CODE_BUZZER:
            {
                return setParams_Buzzer_CmdToMate((CLabMateManager.CommandParameters_Buzzer) cmdParams);
            }
            case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
            {
            	CLabMateManager.CommandParameters_bootloader_dataPacket commandParameters_bootloader_dataPacket = (CLabMateManager.CommandParameters_bootloader_dataPacket) cmdParams;
            	return build_BootLoaderFwDataPacket_CmdToEinstein(commandParameters_bootloader_dataPacket);
            }
            case COMMAND_CODE_BOOTLOADER_END:
            {
            	return m_BootloaderEnd_CmdToEinstein;
            }
            case COMMAND_CODE_ENTER_DFU_MODE:
            {
            	return m_EnterDfuMode_CmdToEinstein;
            }
            case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
            {
                return m_JumpFromBootToApp_CmdToEinstein;
            }
            case COMMAND_CODE_FACTORY_CALIBRATION:
            {
            	return setParams_SetFactoryCalibration_CmdToEinstein((CLabMateManager.CommandParameters_setFactoryCalibration) cmdParams);
            }
            case COMMAND_CODES_GET_FROM:
            {
            	return setParams_GetFrom_CmdToEinstein((CLabMateManager.CommandParameters_DownloadFrom) cmdParams);
            }
            case COMMAND_CODE_BATTERY_STATUS:
            {
            	return m_Battery_Status_CmdToEinstein;
            }
            default:
            {
                return null;
            }
        }
    }
    /**
     * Null-safe: a null parameter object is never treated as a goodbye.
     */
    static boolean isCmd_GoodBye(CLabMateManager.CommandParameters cmdParams)
    {
        if (cmdParams != null)
        {
            return (cmdParams.commandCode == EnumCommandCodes.COMMAND_CODE_GOOD_BYE);
        }

        return false;
    }

    static boolean isCmd_Hello(CLabMateManager.CommandParameters cmdParams)
    {
        if (cmdParams == null)
        {
            return false;
        }

        return (cmdParams.commandCode == EnumCommandCodes.COMMAND_CODE_HAND_SHAKE);
    }
    /**
     * True for the six bootloader and firmware-transfer codes listed, and false for null or any
     * other code.
     */
    static boolean isCmd_BootloaderRelated(CLabMateManager.CommandParameters cmdParams)
    {
        if (cmdParams == null)
        {
            return false;
        }

        switch(cmdParams.commandCode)
        {
            case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
            case COMMAND_CODE_BOOTLOADER_INFO:
            case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
            case COMMAND_CODE_BOOTLOADER_END:
            case COMMAND_CODE_ENTER_DFU_MODE:
            case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
            {
                return true;
            }
            default:
                return false;
        }
    }

    private boolean interceptRead(byte[] msgBuffer)
    {
    	if(msgBuffer.length > 8)
    	{
            int receieved_PackIdx = ByteBuffer.wrap(new byte[] {msgBuffer[0],msgBuffer[1],msgBuffer[2],msgBuffer[3]}).getInt();
            long current_time = System.currentTimeMillis();
            if((receieved_PackIdx == 1))
            {
            	currentSampleIndex = 0;
            }
            if(receieved_PackIdx == currentSampleIndex+1)
            {
            	currentSampleIndex = receieved_PackIdx;
            	if(last_resend_ms > 0L)
            	{
            		last_resend_ms = 0L;
            	}
            	return true;
            }
            else
            {
            	if((last_resend_ms > 0L) && (current_time - last_resend_ms < 1000))
            	{
            		return false;
            	}
               	byte[] resendCmd = int_2_bytes(new int[] {0xBC9E05E2 ,currentSampleIndex});
               	LabmatesHandler.getInstance().sendResendCmd(resendCmd);
               	last_resend_ms = current_time;
            }
    	}
		return false;
    }

    /**
     * Writes each int as four big-endian bytes, so the output is four times the input length. For
     * example, {0x01020304} becomes 01 02 03 04, and {-1} becomes FF FF FF FF.
     */
    public static byte[] int_2_bytes(int[] values)
    {
        int length = values.length;
        byte[] bytes = new byte[length << 2];
        for (int i = 0; i < length; i++)
        {
            int value = values[i];
            int byteIndex = i << 2;
            // big endian
            bytes[byteIndex] = (byte) (value >>> 24 & 0xFF);
            bytes[byteIndex + 1] = (byte) (value >>> 16 & 0xFF);
            bytes[byteIndex + 2] = (byte) (value >>> 8 & 0xFF);
            bytes[byteIndex + 3] = (byte) (value & 0xFF);
        }
        return bytes;
    }

    /**
     * Runs one step of the state machine for each call. A false return means the step could not
     * finish with the bytes buffered so far. In the sync state the machine restarts but keeps the
     * partial-preamble flag. In the payload states the state is kept, so the same read is tried
     * again on the next call. True means a step finished, and another step may be possible.
     */
    boolean dataRecievedHandler(CCyclicBuffer cyclicBuffer)
    {
	    switch (mCommState)
        {
            case BLACK_BOX_STATE_SYNC_BYTES: // waiting for preambles
            {
                boolean result = findNextMessagePreamble(cyclicBuffer);

                if(!result)
                {
                    restartProtocolStateMachine();
                    return false;
                }

                setProtocolState(BLACK_BOX_STATE_OP_CODE);
                // The opcode state reads two bytes no matter what this value is.
                mNextReadDataLength = 1;
                
                break;
            }
            case BLACK_BOX_STATE_OP_CODE: // opcode and data size
            {
                // The first byte is the message length and the second is the opcode.
                byte[] msgBuffer = cyclicBuffer.readData(2);
                
                if(msgBuffer == null)
                {
                    // Steps the buffer back by two and resyncs, because the length and opcode
                    // could not be read as a pair.
                    cyclicBuffer.goBack(2);
                    restartProtocolStateMachine();
                    return false;
                }
                byte OpCode = msgBuffer[1];

                // The length byte normally counts the opcode too, so the payload is one byte
                // shorter; for example, a length of 5 gives 4 payload bytes. For timing data
                // packets on an eEinstein1 tablet with firmware below 2.5, the whole length is the
                // payload size. That branch is also taken before any handshake, because
                // getFirmwareVersion then returns 0.
                if(OpCode == BLACK_BOX_OPCODE_TIMING_DATA_PACKET_ARRIVED && LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1 && getFirmwareVersion() < 2.5)
                {
                    mNextReadDataLength = msgBuffer[0];
                }
                else
                {
                	mNextReadDataLength = msgBuffer[0] - 1;
                }

                handleOpCodeState(OpCode);

                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_HELLO: // hand shake response
            {
            	// Clears any pending timeouts, so a stale run or download timeout cannot fire
            	// across a new handshake.
            	clear_readTimeOutWhileRunning();
            	clear_readTimeOutWhileDownloading();
                byte[] msgBuffer = cyclicBuffer.readData(mNextReadDataLength);
                
                if(msgBuffer == null)return false;
                
                // The ack is released before the payload is parsed, so a sender waiting on the
                // semaphore can go on while the handshake is decoded and queued.
                notifyAckRecieved();
                handleHandshakeResponse(msgBuffer);
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_STATUS: // status response
            {
                byte[] msgBuffer = cyclicBuffer.readData(mNextReadDataLength);
                if(msgBuffer == null)return false;
                notifyAckRecieved();
                handleStatusResponse(msgBuffer,mNextReadDataLength);

                restartProtocolStateMachine();
                break;
            }
            // A run ack has no payload read here. The state is restarted at the end, so any
            // payload bytes would be skipped by the next sync search.
            case BLACK_BOX_STATE_RESPOND_TO_RUN: // run ack
            {
            	LabmatesHandler.getInstance().weatherStationFlag = false;

            	notifyAckRecieved();
            	//start ms timer according to smapling rate:
            	if(!isTriggerRun())
            	{
            		// For runs without a trigger, the data timeout becomes twice the time one
            		// packet should take, in milliseconds, and it never shrinks below its current
            		// value. For example, 0.5 s between samples and 10 samples per packet give
            		// ceil(0.5*10*2000) = 10000 ms, unless the delay is already larger.
            		mRunPacketTimeOutDelay = Math.max((int) Math.ceil(currentExp_TimeUntilNextSampleInSec * m_samplesPerViewInPacket * 2000.0F), mRunPacketTimeOutDelay);
            		setExpRunning(true);
            		start_readTimeOutWhileRunning();
            	}
            	mDataArrivedCounter = 0;
            	m_ExperimentDataHolder.clear();
            	// Expected packets are ceil(total samples / samples per packet); for example, 1000
            	// samples at 30 per packet give 34. Live modes and any USB run use the run's own
            	// per-packet value, while offline runs and downloads over a wireless link use the
            	// fixed 100.
            	if(((mRunMode != EnumRunMode.en_download) && (mRunMode != EnumRunMode.en_runOffline)) || (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb))
            	{
                    	m_experimentExpectedTotalPacketsAmount = (int) Math.ceil( (double) m_CurrentRunTotalNumberOfSamplesPerSensor / m_CurrentRunSamplesPerPacketPerSensor );
            	}
            	else
            	{	
            		m_experimentExpectedTotalPacketsAmount = (int) Math.ceil( (double) m_CurrentRunTotalNumberOfSamplesPerSensor / SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT );
            	}
                ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onRunStarted, null);
                addMessageToCallbackerThread(threadCallbackerMessage);
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_STREAMING_DATA_PACKET_HEADER: // data packet header
            {
            	byte[] msgBuffer = cyclicBuffer.readData(mNextReadDataLength);
            	if(msgBuffer == null)return false;
            	
            	// A header needs at least 6 bytes. A shorter one is dropped and the parser resyncs
            	// without reading any payload.
            	if(msgBuffer.length < 6)
            	{
            		restartProtocolStateMachine();
            		break;
            	}
            	// Bytes 1 to 3 hold the big-endian packet index; for example, 00 01 02 gives 258.
            	int packetIndex = ((msgBuffer[1] & 0xFF) << 16) + ((msgBuffer[2] & 0xFF) << 8) + (msgBuffer[3] & 0xFF);	// packet index is 3 bytes long
            	if(mRunMode == EnumRunMode.en_download)
            	{
                	// Only the first mismatch sends a download-from request. expectedPacket is not
                	// advanced on a mismatch, so later packets are out of order too until the
                	// requested packet arrives or the device acks the request.
                	if(expectedPacket != packetIndex)
                	{
                		if(!waitForspecificPacket)
                		{
                    		waitForspecificPacket = true;
                    		waitForGetFromAck = true;
                    		LabmatesHandler.getInstance().sendDownlodFromPacket(expectedPacket);
                		}
                	}
                	else
                	{
                		expectedPacket += 1;
                		waitForspecificPacket = false;
                	}
            	}
            	
                // Bytes 4 and 5 hold the samples per channel. The payload size is sub-channels
                // times samples times bytes per sample; for example, 3 sub-channels with 20
                // samples of 2 bytes each give 120 bytes.
                int amountOfSamplesPerChannelInPacket = ((msgBuffer[4] & 0xFF) << 8) + (msgBuffer[5] & 0xFF);
                mNextReadDataLength = m_CurrentRunTotalNumberOfSubChannels * amountOfSamplesPerChannelInPacket *m_NumberOfBytesPerSample;// samples in a packet * bytes per channel

                samplesPerPacketInDownload = amountOfSamplesPerChannelInPacket;
                // A header announcing no samples has no payload; in download mode it marks the end
                // of the stored data.
                if(mNextReadDataLength > 0)
                {
                    setProtocolState(BLACK_BOX_STATE_STREAMING_DATA_PACKET_DATA);
                }
                else
                {
                	// Queued behind the records still on their way to the listeners (as at the
                	// other ends of a download); a resend still awaited keeps the download going.
                	if(mRunMode == EnumRunMode.en_download && !waitForspecificPacket)
                	{
                		addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDownloadEnded, null));
                	}
                	restartProtocolStateMachine();
                }
                break;
            }
            case BLACK_BOX_STATE_STREAMING_DATA_PACKET_DATA: // data packet payload
            {
            	byte[] msgBuffer = cyclicBuffer.readData(mNextReadDataLength);
            	
            	if(msgBuffer == null)return false;
            	
            	if(last_resend_ms == 0L)	// no resend request pending
            	{
            		if(mRunMode != EnumRunMode.en_download)
            		{
            			// Triggers a CPU temperature update on each live data packet; downloads
            			// skip it.
            			LabmatesHandler.getInstance().updateCPUTemperature();
            		}

            		if(mRunMode == EnumRunMode.en_snapshot)
            		{
            			mDataArrivedCounter = 0;
            		}

            		// During a download that is waiting for a resent packet, the payload is still
            		// read, which keeps the buffer aligned on the next message, but it is thrown
            		// away.
            		if(!waitForspecificPacket || (mRunMode != EnumRunMode.en_download))
            		{
                        dataPacketHandler(msgBuffer,mNextReadDataLength);
            		}
            	}
            	
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_STOP: // stop ack
            {
                // The ack is released first, then both timeouts are cleared before the stop
                // callback is queued, so no timeout can report a failure for a run that has been
                // stopped.
                notifyAckRecieved();

            	clear_readTimeOutWhileRunning();
            	clear_readTimeOutWhileDownloading();
            	setExpRunning(false);
                LabmatesHandler.stopCpuTemperatureMonitoring();
                ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onStopAck , null);
                addMessageToCallbackerThread(threadCallbackerMessage);
                
                // Drops any records not yet delivered, so no data callbacks follow the stop ack.
                m_ExperimentDataHolder.stopSendingDataAndClearDataQ();

                restartProtocolStateMachine();
                LabmatesHandler.setIsExperimentRunning(false);
				// If a disconnect was requested, a non-USB link is closed now that the run has
				// stopped.
				if(LabmatesHandler.mIsDisconnectLoggerInProgress == true)
				{
                    if(LabmatesHandler.getInstance().getConnectionType() != EnumConnectionType.eConnectedWithUsb)
                    	{
                    		LabmatesHandler.getInstance().closeBluetoothAndBleConnections(LabmatesHandler.mIsDisconnectLoggerCallbackRequired);
                    	}
				}

                // Status polling is restarted once the run has stopped.
                LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_SET_SENSOR_RANGE: // sensor range response
            {
                notifyAckRecieved();
                handleSensorRangeResponse();
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_SET_ID: // set id response
            {
                notifyAckRecieved();
                handleSensorSetIdResponse();
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_DOWNLOAD: // download header
            {
                mDataArrivedCounter = 0;
            	// Cleared before the payload is read, so a slow header cannot trigger a download
            	// timeout.
            	clear_readTimeOutWhileDownloading();	// when response arrives stop timeout timer.
                byte[] msResBuffer = cyclicBuffer.readData(mNextReadDataLength);
                if(msResBuffer == null)
                {
                	return false;
                }
                
                notifyAckRecieved();
                
                // A payload of two bytes or fewer means there is no stored run to download, so the
                // download ends at once.
                if(mNextReadDataLength > 2)
                {
                	handleDownloadResponse(msResBuffer,mNextReadDataLength,mDownloadHeaderStartByte);
                    // handleDownloadResponse leaves the total at zero when the header is too short
                    // or lists no samples; the download then ends instead of starting the timeout.
                    if(m_experimentExpectedTotalPacketsAmount != 0)
                    {
	                	start_readTimeOutWhileDownloading();
	                	LabmatesHandler.getInstance().initBeforeDownload(mDeviceDownloadHeader);
	                	m_ExperimentDataHolder.clear();
	                	ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDownloadHeaderArrived, mDeviceDownloadHeader);
	        	        addMessageToCallbackerThread(threadCallbacker);
                    }
                    else
                    {
                    	onDownloadEnded();
                    }
                }
                else
                {
                	onDownloadEnded();
                }

                restartProtocolStateMachine();
                break;
            }
            // The payload, if any, is read only to keep the buffer aligned on the next message.
            case BLACK_BOX_STATE_RESPOND_TO_KEEP_ALIVE:
            case BLACK_BOX_STATE_RESPOND_TO_GOOD_BYE:
            case BLACK_BOX_STATE_RESPOND_TO_LED:
            {
                // acks whose payload is skipped
                if(mNextReadDataLength > 0)
                {
                    cyclicBuffer.readData(mNextReadDataLength);
                }

                notifyAckRecieved();
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_BLACKBOX_SHUTTING_DOWN: // shut down announcement
            {
            	restartProtocolStateMachine();
                // The listener is told directly on this thread and again when the callback thread
                // handles the queued message.
                mLoggerInterface.onShuttingDown();
                ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onShuttingDownArrived , null);
                addMessageToCallbackerThread(threadCallbackerMessage);
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_ENTER_BOOTLOADER: // firmware update started
            {
                notifyAckRecieved();
                // These handler messages go to the firmware updater; this class does not handle
                // them itself.
                CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(0);
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_INFO:
            {
                notifyAckRecieved();
                CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(4);
                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_FW_DATA_PACKET: // firmware packet ack
            {
            	byte[] res = cyclicBuffer.readData(mNextReadDataLength);

                if(res == null)
                {
                    return false;
                }

            	notifyAckRecieved();
            	if(res.length < 2)
            	{
            		restartProtocolStateMachine();
            		break;
            	}
            	// Two bytes read as a 12-bit value: the low nibble of the first byte gives the
            	// high bits. For example, 01 2C gives 300.
            	acked_FW_PacketIndex = sampleToValue12bit(res[0], res[1]);

                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_END: // firmware update finished
            {
            	byte[] buffer = cyclicBuffer.readData(mNextReadDataLength);

                if(buffer == null)
                {
                    return false;
                }

            	notifyAckRecieved();
            	// Success only when the first payload byte is 1; an empty payload counts as a
            	// failure.
            	sendCallBack_firmwareUpdateFinished(buffer.length > 0 && buffer[0] == (byte) 1); 

            	restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_SNAPSHOT:
            {
                mDataArrivedCounter = 0;
                // Computes the expected packet total the same way as the run ack, but without
                // starting a timeout or queuing onRunStarted.
                if(((mRunMode != EnumRunMode.en_download) && (mRunMode != EnumRunMode.en_runOffline)) || (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb))
                {
                    m_experimentExpectedTotalPacketsAmount = (int) Math.ceil( (double) m_CurrentRunTotalNumberOfSamplesPerSensor / m_CurrentRunSamplesPerPacketPerSensor );
                }
                else
                {
                    m_experimentExpectedTotalPacketsAmount = (int) Math.ceil( (double) m_CurrentRunTotalNumberOfSamplesPerSensor / SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT );
                }
                notifyAckRecieved();
                restartProtocolStateMachine();
                break;
            }
            
            case BLACK_BOX_STATE_TIMING_TRIGGER_DATA: // continuous timing packet
            {
                byte[] timingData = cyclicBuffer.readData(mNextReadDataLength);

                if(timingData == null)
                {
                    return false;
                }

                // A timing payload needs 7 bytes: timer index, a state byte where 0 maps to true,
                // and a 5-byte big-endian time. For example, time bytes 00 00 00 01 00 give 256.
                if(timingData.length < 7)
                {
                    restartProtocolStateMachine();
                    break;
                }

                byte timerIndex = timingData[0];
                boolean timerStateCurrent = timingData[1] == (byte)0x00;
                long timingCurrent = ((long) (timingData[2] & 0xFF) << 32) + ((long) (timingData[3] & 0xFF) << 24) + ((timingData[4] & 0xFF) << 16) + ((timingData[5] & 0xFF) << 8) + (timingData[6] & 0xFF);

                ThreadCallbackerMessage.en_CallBackState callBackState = ThreadCallbackerMessage.en_CallBackState.onTimingPacketArrived;
                CTimingInfo timingInfo = new CTimingInfo(timerIndex, timerStateCurrent, timingCurrent);
                ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(callBackState,timingInfo );
                addMessageToCallbackerThread(threadCallbackerMessage);
                restartProtocolStateMachine();
            	break;
            }

            case BLACK_BOX_STATE_RESPOND_TO_TIMING_RUN: // start timing ack
            {
                notifyAckRecieved();
                ThreadCallbackerMessage.en_CallBackState callBackState = ThreadCallbackerMessage.en_CallBackState.onTimingRunAck;
                ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(callBackState, null);
                addMessageToCallbackerThread(threadCallbackerMessage);
                restartProtocolStateMachine();
            	break;
            }
            case BLACK_BOX_STATE_MATE_BUTTON_PRESSED: // mate button state
            {
            	byte[] msgBuffer = cyclicBuffer.readData(mNextReadDataLength);
            	if(msgBuffer == null)return false;

            	
                ThreadCallbackerMessage.en_CallBackState callBackState;
            	if (msgBuffer.length < 1)
            	{
            		restartProtocolStateMachine();
            		break;
            	}
            	if (msgBuffer[0] == (byte) 0x01)
            	{
                    callBackState = ThreadCallbackerMessage.en_CallBackState.onMateButtonPressed;
            	}
            	else
                {
                    callBackState = ThreadCallbackerMessage.en_CallBackState.onMateButtonReleased;
                }
                
            	ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(callBackState, null);
                addMessageToCallbackerThread(threadCallbacker);

                restartProtocolStateMachine();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_ENTER_DFU_MODE: // DFU enter ack
            {
            	restartProtocolStateMachine();
                notifyAckRecieved();
            	sendCallBack_enterDfuModeAcked();
            	break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_JUMP_FROM_BOOT_TO_APP: // jump from boot to app ack
            {
                notifyAckRecieved();
                restartProtocolStateMachine();
                sendCallBack_jumpFromBootToAppAcked();
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_TEST_LOGGER_II: // test logger II result
            {
            	byte[] testLoggerIIRes = cyclicBuffer.readData(mNextReadDataLength);
            	if(testLoggerIIRes == null)
            	{
            		return false;
            	}

                notifyAckRecieved();
                testLoggerIIResHandler(testLoggerIIRes);
            	restartProtocolStateMachine();
            	break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_SET_CALIBRATION: // factory calibration response
            {
            	notifyAckRecieved();
                handleSensorRangeResponse();
                restartProtocolStateMachine();
                ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onSetCalibrationAck , null);
                addMessageToCallbackerThread(threadCallbacker);
                break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_RUN_ENDED: // run ended
            {
                // While the weather-station flag is set, a run-ended message is ignored; the run
                // ack clears that flag.
                if(LabmatesHandler.getInstance().weatherStationFlag)
                {
                    restartProtocolStateMachine();
                    break;
                }

            	clear_readTimeOutWhileRunning();
            	clear_readTimeOutWhileDownloading();

            	LabmatesHandler.getInstance().m_RunParamsBuilder = null;	// to avoid semi offline
            	ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onRunEnded , null);
                // The callback thread handles the end of the run; a download is also ended
                // directly here, without waiting for the queue.
                addMessageToCallbackerThread(threadCallbacker);
                if(mRunMode == EnumRunMode.en_download)
                {
                	onDownloadEnded();
                }
                restartProtocolStateMachine();
            	break;
            }
            case BLACK_BOX_STATE_RESPOND_TO_BATTERY_STATUS: // battery status
            {
            	byte[] res = cyclicBuffer.readData(mNextReadDataLength);

                if(res == null)
                {
                    return false;
                }

                notifyAckRecieved();

                handleBatteryStatusResponse(res, mNextReadDataLength);
                
                restartProtocolStateMachine();
            	break;
            }
            // Unlike the run-ended case, this does not check the weather-station flag and does not
            // end a download here.
            case BLACK_BOX_STATE_RESPOND_TO_OFFLINE_RUN_ENDED: // offline run ended
            {
            	clear_readTimeOutWhileRunning();
            	clear_readTimeOutWhileDownloading();

            	LabmatesHandler.getInstance().m_RunParamsBuilder = null;	// to avoid semi offline
            	ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onOfflineRunEnded , null);
                addMessageToCallbackerThread(threadCallbacker);
                
                restartProtocolStateMachine();
            	break;
            }
            default:
            {
                // An unknown state is logged and the parser goes back to the sync search.
                Log.e("ProtocolState", "LabMate protocol handler unhandled state recived - " + mCommState);
                restartProtocolStateMachine();
                break;
            }
        }

        return true;
    }

	/**
	 * Decodes a fixed 66-byte self-test report and silently ignores anything shorter. Multi-byte
	 * fields are big-endian. Byte 11 packs eight pass flags: bits 0 to 3 are COM ports 4 down to
	 * 1, and bits 4 to 7 are digital inputs 4 down to 1. Bytes 12 to 33 are 16-bit readings, and
	 * 34 to 41 are two 32-bit values. Bytes 42 to 53 and 54 to 65 are copied into the arrays
	 * returned by getUID and getSpare, which must hold at least 12 bytes.
	 */
	private void testLoggerIIResHandler(byte[] testLoggerIIRes)
	{
		if(testLoggerIIRes.length < 66)
		{
			return;
		}
		TestLoggerIIResult testLoggerIIResult = new TestLoggerIIResult();
        testLoggerIIResult.setIsInBootloader(testLoggerIIRes[0] == 0 ? false:true);
        testLoggerIIResult.setAppFwVersion(testLoggerIIRes[1], testLoggerIIRes[2]);
        testLoggerIIResult.setBootFwVersion(testLoggerIIRes[3], testLoggerIIRes[4]);
        testLoggerIIResult.setHwVersion(testLoggerIIRes[5], testLoggerIIRes[6]);
        int serialNumber = ((testLoggerIIRes[7] & 0xFF) << 24) + ((testLoggerIIRes[8] & 0xFF) << 16) + ((testLoggerIIRes[9] & 0xFF) << 8) + (testLoggerIIRes[10] & 0xFF);
        testLoggerIIResult.setSerialNumber(serialNumber);
        testLoggerIIResult.setIsComPort_4_Ok((testLoggerIIRes[11] & 0x01) == 0x01);
        testLoggerIIResult.setIsComPort_3_Ok(((testLoggerIIRes[11] >> 1) & 0x01) == 0x01);
        testLoggerIIResult.setIsComPort_2_Ok(((testLoggerIIRes[11] >> 2) & 0x01) == 0x01);
        testLoggerIIResult.setIsComPort_1_Ok(((testLoggerIIRes[11] >> 3) & 0x01) == 0x01);
        testLoggerIIResult.setIsDigital_4_Ok(((testLoggerIIRes[11] >> 4) & 0x01) == 0x01);
        testLoggerIIResult.setIsDigital_3_Ok(((testLoggerIIRes[11] >> 5) & 0x01) == 0x01);
        testLoggerIIResult.setIsDigital_2_Ok(((testLoggerIIRes[11] >> 6) & 0x01) == 0x01);
        testLoggerIIResult.setIsDigital_1_Ok(((testLoggerIIRes[11] >> 7) & 0x01) == 0x01);
        testLoggerIIResult.setPort_4_Analog_1_ADC(((testLoggerIIRes[12] & 0xFF) << 8) + (testLoggerIIRes[13] & 0xFF));
        testLoggerIIResult.setPort_4_Analog_2_ADC(((testLoggerIIRes[14] & 0xFF) << 8) + (testLoggerIIRes[15] & 0xFF));
        testLoggerIIResult.setPort_3_Analog_1_ADC(((testLoggerIIRes[16] & 0xFF) << 8) + (testLoggerIIRes[17] & 0xFF));
        testLoggerIIResult.setPort_3_Analog_2_ADC(((testLoggerIIRes[18] & 0xFF) << 8) + (testLoggerIIRes[19] & 0xFF));
        testLoggerIIResult.setPort_2_Analog_1_ADC(((testLoggerIIRes[20] & 0xFF) << 8) + (testLoggerIIRes[21] & 0xFF));
        testLoggerIIResult.setPort_2_Analog_2_ADC(((testLoggerIIRes[22] & 0xFF) << 8) + (testLoggerIIRes[23] & 0xFF));
        testLoggerIIResult.setPort_1_Analog_1_ADC(((testLoggerIIRes[24] & 0xFF) << 8) + (testLoggerIIRes[25] & 0xFF));
        testLoggerIIResult.setPort_1_Analog_2_ADC(((testLoggerIIRes[26] & 0xFF) << 8) + (testLoggerIIRes[27] & 0xFF));
        testLoggerIIResult.setTemperature(((testLoggerIIRes[28] & 0xFF) << 8) + (testLoggerIIRes[29] & 0xFF));
        testLoggerIIResult.setHumidity(((testLoggerIIRes[30] & 0xFF) << 8) + (testLoggerIIRes[31] & 0xFF));
        testLoggerIIResult.setLight(((testLoggerIIRes[32] & 0xFF) << 8) + (testLoggerIIRes[33] & 0xFF));
        testLoggerIIResult.setPressure(((testLoggerIIRes[34] & 0xFF) << 24) + ((testLoggerIIRes[35] & 0xFF) << 16) + ((testLoggerIIRes[36] & 0xFF) << 8) + (testLoggerIIRes[37] & 0xFF));
        testLoggerIIResult.setResult(((testLoggerIIRes[38] & 0xFF) << 24) + ((testLoggerIIRes[39] & 0xFF) << 16) + ((testLoggerIIRes[40] & 0xFF) << 8) + (testLoggerIIRes[41] & 0xFF));
        System.arraycopy(testLoggerIIRes, 42, testLoggerIIResult.getUID(), 0, 12);
        System.arraycopy(testLoggerIIRes, 54, testLoggerIIResult.getSpare(), 0, 12);
        
        ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onTestLoggerIIEnded , testLoggerIIResult);
        addMessageToCallbackerThread(threadCallbacker);
	}

	/**
	 * Picks the state that will read this opcode's payload on the next call to
	 * dataRecievedHandler. Download-from acks and unknown opcodes are finished at once: the ack is
	 * released and the parser resyncs. Their payload bytes are not read, so the sync search skips
	 * over them.
	 */
	private void handleOpCodeState(byte OpCode)
	{
    	switch(OpCode)
        {
    		case BLACKBOX_OPCODE_DOWNLOAD_FROM:
    		{
    			// The device acked the download-from request, so data payloads are handled again.
    			waitForspecificPacket = false;
				notifyAckRecieved();
				restartProtocolStateMachine();
    			break;
    		}
    		case BLACKBOX_OPCODE_ENTER_BOOTLOADER:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_ENTER_BOOTLOADER);
    			break;
    		}
    		case BLACKBOX_OPCODE_DOWNLOAD:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_DOWNLOAD);
    			break;
    		}
    		case BLACK_BOX_OPCODE_LED:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_LED);
    			break;
    		}
            case BLACK_BOX_OPCODE_MATE_BUTTON:
            {
            	setProtocolState(BLACK_BOX_STATE_MATE_BUTTON_PRESSED);
            	break;
            }
    		case BLACKBOX_OPCODE_TEST_LOGGER_II:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_TEST_LOGGER_II);
    			break;
    		}
    		case BLACKBOX_OPCODE_RUN:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_RUN);
    			break;
    		}
    		case BLACKBOX_OPCODE_STOP:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_STOP);
    			break;
    		}
    		case BLACKBOX_OPCODE_JUMP_FROM_BOOT_TO_APP:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_JUMP_FROM_BOOT_TO_APP);
    			break;
    		}
    		case BLACKBOX_OPCODE_STATUS:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_STATUS);
    			break;
    		}
    		case BLACKBOX_OPCODE_SET_CALIBRATION:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_SET_CALIBRATION);
    			break;
    		}
    		case BLACKBOX_OPCODE_SET_ID:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_SET_ID);
    			break;
    		}
            case BLACKBOX_OPCODE_BOOTLOADER_INFO:
            {
            	setProtocolState(BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_INFO);
            	break;
            }
    		case BLACKBOX_OPCODE_BOOTLOADER_FW_DATA_PACKET:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_FW_DATA_PACKET);
    			break;
    		}
    		case BLACKBOX_OPCODE_BOOTLOADER_END:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_END);
    			break;
    		}
            case BLACKBOX_OPCODE_ENTER_DFU_MODE:
            {
            	setProtocolState(BLACK_BOX_STATE_RESPOND_TO_ENTER_DFU_MODE);
            	break;
            }
    		case BLACKBOX_OPCODE_SET_SENSOR_RANGE:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_SET_SENSOR_RANGE);
    			break;
    		}
    		case BLACKBOX_OPCODE_SNAPSHOT:
    		{
    			// A snapshot reply with no payload is a plain ack; one with a payload goes to the
    			// snapshot state, which sets the expected total.
    			if (mNextReadDataLength == 0)
                {
                    notifyAckRecieved();
                    restartProtocolStateMachine();
                }
    			else
                {
                	setProtocolState(BLACK_BOX_STATE_RESPOND_TO_SNAPSHOT);
                }
    			break;
    		}
    		case BLACKBOX_OPCODE_HELLO:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_HELLO);
    			break;
    		}
    		case BLACKBOX_OPCODE_STREAMING_DATA_PACKET_HEADER:
    		{
    			setProtocolState(BLACK_BOX_STATE_STREAMING_DATA_PACKET_HEADER);
    			break;
    		}
    		case BLACKBOX_OPCODE_GOODBYE:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_GOOD_BYE);
    			break;
    		}
        	case BLACKBOX_OPCODE_TIMING_BY_TRIGGER:
        	{
        		setProtocolState(BLACK_BOX_STATE_RESPOND_TO_TIMING_RUN);
        		break;
        	}
    		case BLACK_BOX_OPCODE_TIMING_DATA_PACKET_ARRIVED:	// timing packet
        	{
        		setProtocolState(BLACK_BOX_STATE_TIMING_TRIGGER_DATA);
        		break;
        	}
    		case BLACKBOX_OPCODE_SHUTTING_DOWN:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_BLACKBOX_SHUTTING_DOWN);
    			break;
    		}
    		case BLACKBOX_OPCODE_KEEP_ALIVE:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_KEEP_ALIVE);
    			break;
    		}
    		case BLACK_BOX_OPCODE_OFFLINE_RUN_ENDED:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_OFFLINE_RUN_ENDED);
    			break;
    		}
    		case BLACK_BOX_OPCODE_RUN_ENDED:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_RUN_ENDED);
    			break;
    		}
    		case BLACKBOX_OPCODE_BATTERY_STATUS:
    		{
    			setProtocolState(BLACK_BOX_STATE_RESPOND_TO_BATTERY_STATUS);
    			break;
    		}
            default:
            {
                notifyAckRecieved();
                restartProtocolStateMachine();
                break;
            }
        }
	}
	/**
	 * Any step that finishes a message calls this, so the next call begins with a sync search. The
	 * partial-preamble flag is left as it is.
	 */
	void restartProtocolStateMachine()
    {
        mNextReadDataLength = 1;
        mDownloadHeaderStartByte = 0;
        setProtocolState(BLACK_BOX_STATE_SYNC_BYTES);
    }

    private void  setProtocolState(int newState)
    {
        mCommState = newState;
    }

    /**
     * Reads one byte at a time looking for SYNC_BYTE_1 directly followed by SYNC_BYTE_2. A second
     * SYNC_BYTE_1 keeps the flag set, so the sequence 1, 1, 2 is still found. The method returns
     * false when the buffer runs dry, and the flag carries the partial match into the next call.
     */
    private boolean findNextMessagePreamble(CCyclicBuffer cyclicBuffer)
    {
        boolean found = false;
        while(!found)
        {
            byte[] scannedByteArray = cyclicBuffer.readData(1);

            if(scannedByteArray == null)
            {
                break;
            }

            if(mReceived1stPreamble == false)
            {
                if(scannedByteArray[0] == EINSTEIN_TO_APP_SYNC_BYTE_1)
                {
                    mReceived1stPreamble = true;
                }
            }
            else
            {
                if(scannedByteArray[0] == EINSTEIN_TO_APP_SYNC_BYTE_2)
                {
                    found = true;
                    mReceived1stPreamble = false;
                }
                else
                {
                    mReceived1stPreamble = (scannedByteArray[0] == EINSTEIN_TO_APP_SYNC_BYTE_1);
                }
            }
        }

        return found;
    }
    /**
     * Returns false, and the message is lost, when the callback thread has not been started or has
     * been stopped.
     */
    boolean addMessageToCallbackerThread(ThreadCallbackerMessage threadCallbackerMessage)
    {
        if(m_Thread_CallBacker != null)
        {
            return m_Thread_CallBacker.addMessage(threadCallbackerMessage);
        }

        return false;
    }
    
    
    /**
     * Decodes a handshake of at least 30 bytes; shorter replies produce no callback. Byte 0 is the
     * bootloader flag, and byte pairs 1-2, 3-4 and 5-6 hold the firmware, boot and hardware
     * versions. Bytes 7 to 10 hold the big-endian serial number. Bytes 11-12 and 13-14 hold two
     * 12-bit codes, built from the low nibble of the first byte and the whole second byte. Byte 15
     * equal to LOCK_VALUE means locked, and byte 29 equal to 1 means running.
     */
    private void handleHandshakeResponse(byte[] handshake)
    {
        if(handshake.length < 30)
        {
            return;
        }
        CDeviceHandShake receivedHandShake = new CDeviceHandShake();
        receivedHandShake.setIsInBootloaderMode(handshake[0] == 0 ? false:true);
        receivedHandShake.setFirmWareVersion((short)handshake[1], (short)handshake[2]);
        receivedHandShake.setBootVersion((short)handshake[3], (short)handshake[4]);
        receivedHandShake.setHardWareVersion((short)handshake[5], (short)handshake[6]);
        int serialNumber = ((handshake[7] & 0xFF) << 24) + ((handshake[8] & 0xFF) << 16) + ((handshake[9] & 0xFF) << 8) + (handshake[10] & 0xFF);
        receivedHandShake.setSerialNumber(serialNumber);
        int tempCode = ((handshake[11] & 0x0F) << 8) + (handshake[12] & 0xFF);
        int accelerometerCode = ((handshake[13] & 0x0F) << 8) + (handshake[14] & 0xFF);
        receivedHandShake.setErrorValue(tempCode, accelerometerCode);
        
        final int LOCK_VALUE = 0xC9;
        receivedHandShake.setIsLocked((handshake[15] & 0xFF) == LOCK_VALUE);
        final int ExpRunningMask = 0x01;
        receivedHandShake.setIsRunning((handshake[29] & 0xFF) == ExpRunningMask);

        // Kept so that getFirmwareVersion can gate the version-dependent parsing paths.
        mLastDeviceHandShake = receivedHandShake;
        ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onHandShakeArrived, receivedHandShake);
        addMessageToCallbackerThread(threadCallbackerMessage);
    }

    /**
     * The CRC32 of the whole payload works as a change detector. When it matches the cached
     * status's CRC, the cached mDeviceStatus is sent again without being rebuilt. Byte 14 is the
     * number of connected sensors. Bytes 1 to 9 carry the battery level, a 3-byte elapsed time, a
     * 3-byte CPU temperature and one more status byte.
     */
    private void handleStatusResponse(byte[] statusResponseBuffer, int nextReadDataLength)
    {
        int checkSum = Utils.calculate_crc32(statusResponseBuffer);
        
		boolean isUSBConnected = true;
        if(statusResponseBuffer.length < 15)
        {
            return;
        }
        byte numberOfConnectedSensors = statusResponseBuffer[14];
        // Over USB with no sensors reported, an external USB link marks the device as lite and
        // sends a sensorless status. Any other USB link counts the reply and reconnects on the
        // fourth one.
        if((LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb) && (numberOfConnectedSensors == 0))
        {
        	if(LabmatesHandler.getInstance().getUSBConnectionType() == EnumUSBConnectionType.en_usbExternalType)
            {
                LabmatesHandler.getInstance().setIsLite(true);
                byte battery_percentage = statusResponseBuffer[1];
                int dwexperimentElapsedTime = ((statusResponseBuffer[2] & 0xFF) << 16) + ((statusResponseBuffer[3] & 0xFF) << 8) + (statusResponseBuffer[4] & 0xFF);
                int cpuTemp = ((statusResponseBuffer[6] & 0xFF) << 16) + ((statusResponseBuffer[7] & 0xFF) << 8) + (statusResponseBuffer[8] & 0xFF);
                CDeviceStatus newStatus = new CDeviceStatus(checkSum,statusResponseBuffer[9],battery_percentage,dwexperimentElapsedTime,cpuTemp);
                ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onStatusArrived, newStatus);
                addMessageToCallbackerThread(threadCallbackerMessage);

             }
            else
            {
            	if(statusAttempt < 3)
            	{
            		statusAttempt++;
            	}
            	else
	            {
            		statusAttempt = 0;
            		LabmatesHandler.getInstance().reconnect(true,isUSBConnected);
	            }
            }

        	return;
        }
        
        // rebuild the status only when it changed
        if((mDeviceStatus == null) || (checkSum != mDeviceStatus.getStatusCrc()))
        {
            byte battery_percentage = statusResponseBuffer[1];
            int dwexperimentElapsedTime = ((statusResponseBuffer[2] & 0xFF) << 16) + ((statusResponseBuffer[3] & 0xFF) << 8) + (statusResponseBuffer[4] & 0xFF);
            int cpuTemp = ((statusResponseBuffer[6] & 0xFF) << 16) + ((statusResponseBuffer[7] & 0xFF) << 8) + (statusResponseBuffer[8] & 0xFF);
            
            //ConnectedSensors Part:
            CDeviceStatus newStatus = new CDeviceStatus(checkSum, statusResponseBuffer[9], battery_percentage,dwexperimentElapsedTime,cpuTemp);
            for(int index = 0; index < numberOfConnectedSensors; index++)
            {
                // Each sensor takes 6 bytes starting at byte 15: input index, a 16-bit sensor ID,
                // one byte not read here, then two calibration bytes. The check needs 21 + 6*index
                // bytes; the second sensor, for example, needs 27. A shorter buffer ends the loop
                // with the sensors read so far.
                int index_sensorRes = 6 * index;
                if(statusResponseBuffer.length < 21 + index_sensorRes)
                {
                    break;
                }
                byte currentConnectSensorInputIndex = statusResponseBuffer[15 + index_sensorRes];
                int currentConnectedSensor =((statusResponseBuffer[16 + index_sensorRes] & 0xFF) << 8) + ((statusResponseBuffer[17 + index_sensorRes]& 0xFF) );
                // Before firmware 5.068, this distance sensor ID is remapped to the older distance
                // sensor's ID.
                if((currentConnectedSensor == EnumSensors.EN_DISTANCE_0POINT2_10_M.getVal()) && (Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) < 5.068))
                {
                	currentConnectedSensor = EnumSensors.EN_DISTANCE_OLD.getVal();
                }
                SensorParameters sensorParameters = LabmatesHandler.getSensorInfo(currentConnectedSensor);
                int calibrationOffset = 0;
                float calibrationGain = 1;
                if(sensorParameters == null)
                {
                	// An unknown sensor ID ends the method: the cached status stays as it was and
                	// no status callback is queued.
                	return;
                }
                // Two calibration encodings: a signed 14-bit offset spread over both bytes, or a
                // gain byte followed by a 7-bit signed offset byte.
                if(sensorParameters.isUse2byteOffset())
                {
                	calibrationOffset = getCalibration2byteOffset(statusResponseBuffer[19 + index_sensorRes],statusResponseBuffer[20 + index_sensorRes]);
                }
                else
                {
                	calibrationGain = getCalibrationGain(statusResponseBuffer[19 + index_sensorRes]);
                    calibrationOffset = getCalibrationOffset(statusResponseBuffer[20 + index_sensorRes], 1);
                }

                // Sensors of type 4 are expanded into their sub-channels. Displayed sub-channels
                // are always added. A hidden one is added only when a displayed pair entry has the
                // same sensor ID, and the loop stops at the first such pair.
                if (sensorParameters.getSensorType() == 4)
            	{
            		for (SensorSubChannelParameters currentSubChannelParams : sensorParameters.getSubChannels())
                    {
                        // Go over the general subChannels to display
                        if (currentSubChannelParams.getIsSensorDisplayed())
                        {
                            if (currentConnectedSensor == EnumSensors.MATE_LIGHT_128_KLUX.getVal())
                            {
                                // For the light sensor, the sensor parameters are changed during
                                // the loop: on most tablets the second measurement is removed, and
                                // on the T-3 Pro the sensor is renamed.
                                if ((LabmatesHandler.getTabletType() != EnumDeviceType.eEinstein_T_3_Pro) && (LabmatesHandler.getTabletType() != EnumDeviceType.eNonEinstein) && (sensorParameters.getMeasurementsCount() > 1))
                                {
                                    sensorParameters.getMeasurements().remove(1);
                                }
                                else if ((LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro) && (LabmatesHandler.getTabletType() != EnumDeviceType.eNonEinstein))
                                {
                                    sensorParameters.setSensorName("id_0x1700_Light_PAR_Built_In");
                                }
                            }
                            
                            newStatus.addConnectedSensor(mDeviceStatus, currentConnectSensorInputIndex, currentSubChannelParams.getSensorId(), CSensorsInfo.getSensorInfo(currentSubChannelParams.getSensorId()).getSensorType(), calibrationGain, calibrationOffset, currentSubChannelParams.getSubChannelNumber());
                        }
                        else
                        {
                        	// Go over the programmed pairs subChannels to display
                            for(SensorPairsParameters currentSensorPairs : sensorParameters.getPairs())
                            {
                                if((currentSubChannelParams.getSensorId() == currentSensorPairs.getSensorId()) && currentSensorPairs.getIsSensorDisplayed())
                                {
                                	newStatus.addConnectedSensor(mDeviceStatus, currentConnectSensorInputIndex, currentSubChannelParams.getSensorId(), CSensorsInfo.getSensorInfo(currentSubChannelParams.getSensorId()).getSensorType(), calibrationGain, calibrationOffset, currentSubChannelParams.getSubChannelNumber());
                                    break;
                                }
                            }
                        }
                    }
            	}
            	else
            	{
            		newStatus.addConnectedSensor(mDeviceStatus, currentConnectSensorInputIndex, currentConnectedSensor, sensorParameters.getSensorType(), calibrationGain, calibrationOffset, 0);
            	}
            }
            
            // The new status becomes the cache for the next CRC comparison and is published to the
            // channel preferences before it is queued.
            mDeviceStatus = newStatus;
            ChannelsPreferences.getInstance().setConnectedSensorsList(mDeviceStatus.getConnectedSensorList());
        }
        
        ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onStatusArrived, mDeviceStatus);
        addMessageToCallbackerThread(threadCallbackerMessage);
    }
    
    private void handleBatteryStatusResponse(byte[] batteryStatusResponseBuffer, int nextReadDataLength)
	{
		if(batteryStatusResponseBuffer.length < 1)
		{
			return;
		}
		// Only the first byte is used; masking and narrowing back to a byte keeps the raw value.
		int value = batteryStatusResponseBuffer[0] & 0xFF;
    	Byte deviceBatterypercentage = (byte) value;
    	  
        ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onBatteryStatusArrived, deviceBatterypercentage);
        addMessageToCallbackerThread(threadCallbackerMessage);
	}
    
    void onDisconnect()
    {
        // Dropping the cache makes the next status reply rebuild the status whatever its CRC is.
        mDeviceStatus = null;
    }

    /**
     * Converts one payload, queues it as a record, then decides whether the run or download is
     * complete. Otherwise it queues a delivery message and restarts the timeout that waits for the
     * next packet.
     */
    private void dataPacketHandler(byte[] dataBuffer, int dataLength)
    {
    	clear_readTimeOutWhileRunning();
    	clear_readTimeOutWhileDownloading();
    	
        if(dataLength > 0)
        {
            // do we have all the records
            if(m_ExperimentDataHolder.isAllExpDataArrivedAndSent())
            {
            	if(mRunMode == EnumRunMode.en_download)
            	{
            		addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDownloadEnded, null));
            		m_experimentExpectedTotalPacketsAmount = 0;
            		return;
            	}
            	else if(mRunMode != EnumRunMode.en_snapshot)
            	{
            		return;
            	}
            }

        	// If conversion throws, the trace is printed and no record is added, but the
        	// completion check below still runs.
        	try
        	{
                ArrayList<float[]> record = rawDataToValue(dataBuffer, dataLength,m_NumberOfBytesPerSample,m_CurrentRunTotalNumberOfSubChannels);
                m_ExperimentDataHolder.addRecord(record);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
            
            // do we have all the records
            if(m_ExperimentDataHolder.isAllExpDataArrivedAndSent())
            {
                // Semi-offline runs report the end of the transfer before the end sequence below.
                if(mRunMode == EnumRunMode.en_runSemiOffline)
                {
                    mLoggerInterface.onExperimentTransferEnded();
                }
                
                // if it is download mode or not so it can be ended.
                if((m_NumberOfBytesPerSample * m_CurrentRunTotalNumberOfSubChannels) == 0)
                {
                    handleExperimentEnded();
                }
                else
                {
                    // The payload is samples per channel, for example 120 bytes / (2 bytes * 3
                    // sub-channels) = 20. It is queued before the end, so the callback thread
                    // delivers the last records first.
                    ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDataArrived, dataLength / (m_NumberOfBytesPerSample * m_CurrentRunTotalNumberOfSubChannels));
                    addMessageToCallbackerThread(threadCallbackerMessage);
                    
                    if(mRunMode == EnumRunMode.en_download)
                    {
                        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDownloadEnded, null));
                    }
                    else
                    {
                        handleExperimentEnded();
                    }
                }
            }
            else
            {
            	// Only these four modes queue a delivery for every packet. In offline and
            	// semi-offline modes, records build up until the final delivery above or a timeout
            	// queues one.
            	if(	(mRunMode == EnumRunMode.en_runNormal) ||
                		(mRunMode == EnumRunMode.en_snapshot) ||
                		(mRunMode == EnumRunMode.en_download) ||
                		(mRunMode == EnumRunMode.en_runCalibration))
                {
            		if((m_NumberOfBytesPerSample * m_CurrentRunTotalNumberOfSubChannels) != 0)
                	{
	                    ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDataArrived, dataLength / (m_NumberOfBytesPerSample * m_CurrentRunTotalNumberOfSubChannels));
	                    addMessageToCallbackerThread(threadCallbackerMessage);
                	}
                }
            	
            	// timeout timer will wait for more data.
            	if (((mRunMode == EnumRunMode.en_runNormal)	  || 
            			(mRunMode == EnumRunMode.en_runCalibration)))
            	{
	                start_readTimeOutWhileRunning();
            	}
            	else
                {
	                start_readTimeOutWhileDownloading();
                }
            }
        }
    }

    /**
     * Parses a download header. Bytes 0 to 3 hold the timestamp, 4 to 7 the theoretical samples
     * per channel, 8 the rate unit, 9 to 11 the samples per unit, 12 to 15 the actual samples, and
     * 16 the channel count. From byte 17 come 4 bytes per channel, with the sensor ID in the first
     * two. A header that is too short leaves the expected total at zero, which makes the caller
     * end the download. The method rebuilds m_RunningSubChannels and the sub-channel count that
     * rawDataToValue relies on.
     */
    private void handleDownloadResponse(byte[] buffer,int messageLength, int headerStartByteIndex)
    {
    	double deviceFw = Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion());
    	if(buffer.length < 17)
    	{
    		m_experimentExpectedTotalPacketsAmount = 0;
    		return;
    	}
    	expectedPacket = 0;
    	waitForspecificPacket = false;
    	m_RunningSubChannels.clear();
    	m_CurrentRunTotalNumberOfSubChannels = 0;
    	
    	
    	this.mDeviceDownloadHeader.mTimeStampInMs = ((buffer[0] & 0xFF) << 24 | ((buffer[1] & 0xFF) << 16) | (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF));
    	Log.d("_BLE_","Byte[ 4, 5, 6, 7]    mTimeStampInMs: " + this.mDeviceDownloadHeader.mTimeStampInMs);
    	
    	this.mDeviceDownloadHeader.mTheoreticalTotalNumOfSamplesPerChannel = ((buffer[4] & 0xFF) << 24 | ((buffer[5] & 0xFF) << 16) | (buffer[6] & 0xFF) << 8 | (buffer[7] & 0xFF));
    	Log.d("_BLE_","Byte[8, 9, 10, 11 ]    mTheoreticalTotalNumOfSamplesPerChannel: " + this.mDeviceDownloadHeader.mTheoreticalTotalNumOfSamplesPerChannel);
    	
    	this.mDeviceDownloadHeader.mSamplingRate.unit = EnumSamplingRateUnit.toEnum((buffer[8] & 0xFF));
    	Log.d("_BLE_","Byte[12]    mSamplingRateUnit: " + this.mDeviceDownloadHeader.mSamplingRate.unit);
    	
    	this.mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit = ((buffer[9] & 0xFF) << 16 | ((buffer[10] & 0xFF) << 8) | (buffer[11] & 0xFF) );
    	Log.d("_BLE_","Byte[13,14,15]    AmountOfSamplesPerUnit: " + this.mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit);
    	
    	m_CurrentRunSamplesPerUnit = this.mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit;
        m_CurrentRunRateUnit  = this.mDeviceDownloadHeader.mSamplingRate.unit.getVal();
    	
    	this.mDeviceDownloadHeader.mActualTotalNumOfSamplesPerChannel = ((buffer[12] & 0xFF) << 24 | ((buffer[13] & 0xFF) << 16) | (buffer[14] & 0xFF) << 8 | (buffer[15] & 0xFF));
    	Log.d("_BLE_","Byte[16,17,18,19]    mActualTotalNumOfSamplesPerChannel: " + this.mDeviceDownloadHeader.mActualTotalNumOfSamplesPerChannel);
    	
    	// The theoretical count, not the actual one, becomes the run total.
    	m_CurrentRunTotalNumberOfSamplesPerSensor  = this.mDeviceDownloadHeader.mTheoreticalTotalNumOfSamplesPerChannel;
    	Log.d("_BLE_", "currentDownloadTotalNumberOfSamples:" + m_CurrentRunTotalNumberOfSamplesPerSensor);

    	m_CurrentRunTotalNumberOfChannels = buffer[16];
    	this.mDeviceDownloadHeader.mNumberOfChannelsSampled = m_CurrentRunTotalNumberOfChannels;
    	// A negative channel count (byte value 0x80 or more) or a channel table that goes past the
    	// buffer aborts the parse with a zero total.
    	if((m_CurrentRunTotalNumberOfChannels < 0) || (buffer.length < 17 + m_CurrentRunTotalNumberOfChannels * 4))
    	{
    		m_experimentExpectedTotalPacketsAmount = 0;
    		return;
    	}
    	Log.d("_BLE_","Byte[20]    m_CurrentRunTotalNumberOfChannels: " + m_CurrentRunTotalNumberOfChannels);
    	Log.d("_BLE_", "downloadResHandler currentRunTotalNumberOfChannels set:" + m_CurrentRunTotalNumberOfChannels);


    	this.mDeviceDownloadHeader.removeAllConnectedSensorsFromList();
    	mDownloadChannelsToSample.clear();
    	
    	// A stored run's packets hold what a run's packets at its rate hold, as initBeforeDownload
    	// sizes the buffers (not a whole time unit of samples).
    	m_CurrentRunSamplesPerPacketPerSensor = LabmatesHandler.getNumOfSamplesPerPacket(this.mDeviceDownloadHeader.mSamplingRate.unit, this.mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit, m_CurrentRunTotalNumberOfChannels);
    	// The expected total is set to the per-channel sample count itself, not divided by the
    	// samples per packet as on a run ack.
    	m_experimentExpectedTotalPacketsAmount = m_CurrentRunTotalNumberOfSamplesPerSensor;
        
        clearSubChannelsCount();
        
        int headerStartByte = 17;
        
        this.mDeviceDownloadHeader.mDataInfo = "";
        
        HashMap<Integer, Integer> allChannelsFromSubChannels = new HashMap<Integer, Integer>();

        // The newer layout is used when the firmware is at least PROTOCOLV7_3, at least two bytes
        // follow the channel table, and the byte after the table is 0xE5. The byte after that must
        // also be 0xE7; if it is not, the parse falls through to the older layout.
        int dataInfoByte_0xE5_ToCheckIfHasExtraSensorInfo = headerStartByte + m_CurrentRunTotalNumberOfChannels * 4;
        // first - find out if this is a new FW value
        if((deviceFw >= LabmatesHandler.LOGGER_VERSION_PROTOCOLV7_3) && (buffer.length > dataInfoByte_0xE5_ToCheckIfHasExtraSensorInfo + 1) && (buffer[dataInfoByte_0xE5_ToCheckIfHasExtraSensorInfo] == (byte) 0xE5))
        {
        	int dataInfoByte_0xE7_ToCheckIfHasSubUnderSubSensors = m_CurrentRunTotalNumberOfChannels * 4 + 18;
        	if(buffer[dataInfoByte_0xE7_ToCheckIfHasSubUnderSubSensors] == (byte) 0xE7)
        	{
        		ArrayList<ExperimentDownloadHeader.DownloadedSubChannel> connectedSubChannels = new ArrayList<ExperimentDownloadHeader.DownloadedSubChannel>();
        		int virtualSensorID;
				int subChannel;
				int channelIDValue;
				int channelCounter = 0;
				
				int advancedFourthByte = headerStartByte;
                
				//for each channel
                for(int channelIndex = 0; channelIndex < m_CurrentRunTotalNumberOfChannels; channelIndex++)
				{
	                // sensor id in high and low bytes
					int sensorID = ((buffer[headerStartByte + channelIndex * 4] & 0xFF) << 8) + (buffer[headerStartByte + 1 + channelIndex * 4] & 0xFF);
                    
                    // An ID above 255 is a serial sensor: the high byte is its channel ID, bits 2
                    // and 3 the sub-channel and bits 0 and 1 the version. For example, 0x1205
                    // gives channel 0x1200, sub-channel 1 and version 1, so the virtual ID is
                    // 0x1200 + 1 + 64 = 0x1241.
                    if(sensorID > 255)
	    	        {
	    	        	channelIDValue = sensorID & 0xFF00;
	    	        	subChannel = (sensorID & 0x0C) >> 2;
	    	        	int versionNumberValue = sensorID & 0x03;
	    	        	virtualSensorID =  getSerialSensorVirtualId(channelIDValue,versionNumberValue,subChannel); 
	    	        }
	    	        else
	    	        {
	    	        	channelIDValue = sensorID;
	    	        	subChannel = 0;
	    	        	virtualSensorID = sensorID;
	    	        }
                    ExperimentDownloadHeader.DownloadedSubChannel downloadedSubChannelParameters = new ExperimentDownloadHeader.DownloadedSubChannel(virtualSensorID);
                    downloadedSubChannelParameters.subChannel = subChannel;

                    // Channel numbers start at 1 in the order each channel ID first appears, and
                    // sub-channels of the same ID share a number. The second table below replaces
                    // these numbers.
                    if(allChannelsFromSubChannels.containsKey(channelIDValue))
                    {
                    	downloadedSubChannelParameters.channel = allChannelsFromSubChannels.get(channelIDValue);
                    }
                    else
                    {
                    	channelCounter++;
                        downloadedSubChannelParameters.channel = channelCounter;
                        allChannelsFromSubChannels.put(channelIDValue, channelCounter);
                    }

                    //set sensor type
                    EnumSensors currentEnumSensor = EnumSensors.toEnum(downloadedSubChannelParameters.sensorID);
                    downloadedSubChannelParameters.type = LabmatesHandler.getSensorType(currentEnumSensor);

                    connectedSubChannels.add(downloadedSubChannelParameters);
                    advancedFourthByte += 4;
				}
                
                // skip the 0xE5 and 0xE7 bytes
                int headerByteOffset = advancedFourthByte + 2;
                if(buffer.length < headerByteOffset + m_CurrentRunTotalNumberOfChannels * 5 + 1)
                {
                    m_experimentExpectedTotalPacketsAmount = 0;
                    return;
                }
                
                for(int channelIndex = 0; channelIndex < m_CurrentRunTotalNumberOfChannels; channelIndex++)
				{
                    int sensorChannelNumber =  (buffer[headerByteOffset + channelIndex * 5] & 0xFF);
                    int sensorSubChannelNumber =  (buffer[headerByteOffset + 1 + channelIndex * 5] & 0xFF);
            		
            		// When the top bit is set, the upper 16 bits are filled in as well, so for
            		// example FF FE becomes -2.
            		int sensorIDByte = ((buffer[headerByteOffset + 2 + channelIndex * 5] & 0xFF) >> 7) == 1? 0xFFFF0000 :0x00000000;	// sign extension for negative values
                    int sensorIDInt= ((buffer[headerByteOffset + 2 + channelIndex * 5] & 0xFF ) << 8) + (buffer[headerByteOffset + 3 + channelIndex * 5] & 0xFF ) | sensorIDByte;
                    
                    // For generic adapters, the ID from the channel table is replaced by the ID
                    // carried in this table.
                    if((connectedSubChannels.get(channelIndex).sensorID == EnumSensors.EN_GENERIC_ADAPTER.getVal()) || (connectedSubChannels.get(channelIndex).sensorID == EnumSensors.EN_GENERIC_ADAPTER_8V.getVal()))
                    {
                    	connectedSubChannels.get(channelIndex).sensorID = sensorIDInt;
                    }

                    byte sensorSubChannelBitmask = (byte) (buffer[headerByteOffset + 4 + channelIndex * 5] & 0xFF);
                    
                    connectedSubChannels.get(channelIndex).channel = sensorChannelNumber;
                    connectedSubChannels.get(channelIndex).subChannel = sensorSubChannelNumber;
                    connectedSubChannels.get(channelIndex).setMeasurements(getMeasurementFromByte(sensorSubChannelBitmask), sensorIDInt);
				}
                headerByteOffset += m_CurrentRunTotalNumberOfChannels * 5;

                for (ExperimentDownloadHeader.DownloadedSubChannel connectedSubChannel : connectedSubChannels)
                {
                	this.mDeviceDownloadHeader.addConnectedSensor(connectedSubChannel);
                }

                // Each sub-channel becomes one running sub-channel. Serial sensors get bit (4 +
                // sub-channel) added to the type value; for example, sub-channel 2 adds (1 << 2)
                // << 4 = 64 to the type.
                for (int subSensorIndex = 0; subSensorIndex < connectedSubChannels.size(); subSensorIndex++)
                {
                    ExperimentDownloadHeader.DownloadedSubChannel connectedSubChannel = connectedSubChannels.get(subSensorIndex);
                    short sensorTypeValue = (short) connectedSubChannel.type.getVal();
                    // serial sensors carry their sub channel bit above the type
                    short subChannelSensorType = (short) (((connectedSubChannel.type == EnumSensorType.serial ? 1 << connectedSubChannel.subChannel : 0) << 4) + sensorTypeValue);
                    m_CurrentRunTotalNumberOfSubChannels++;
                    CommandParameters_run.SubChannelToSample subSensor = new CommandParameters_run.SubChannelToSample(connectedSubChannel.channel, connectedSubChannel.subChannel, subChannelSensorType, 0, 0);
                    subSensor.setConnectedSensorInfo(this.mDeviceDownloadHeader.getConnectedSensorList().get(subSensorIndex));
                    m_RunningSubChannels.add(subSensor);
                }

                // A trailing list of 3-byte entries (a byte stored as the channel, then a 16-bit
                // ID), stopped early if the buffer runs out. These entries are added to the header
                // only, not to the running sub-channels or the count.
                int numberOfMaxSubSensors = (buffer[headerByteOffset] & 0xFF);
                headerByteOffset++;
            	for(int sensorIndex = 0; (sensorIndex < numberOfMaxSubSensors) && (headerByteOffset + 2 + sensorIndex * 3 < buffer.length); sensorIndex++)
            	{
                    int maskByteForFirstSubSensor  =  (buffer[headerByteOffset + sensorIndex * 3] & 0xFF);
                    int sensorIDValue = ((buffer[headerByteOffset + 1 + sensorIndex * 3] & 0xFF) << 8) + (buffer[headerByteOffset + 2 + sensorIndex * 3] & 0xFF);
            		ExperimentDownloadHeader.DownloadedSubChannel maxSubChannel = new ExperimentDownloadHeader.DownloadedSubChannel(sensorIDValue);
                	maxSubChannel.channel = maskByteForFirstSubSensor;
                	maxSubChannel.subChannel = (sensorIDValue & 0x0C) >> 2;
                	maxSubChannel.type = EnumSensorType.serial;

                    maxSubChannel.measurements = new ArrayList<Short>();
                    maxSubChannel.measurements.add((short) 0);
                    
                    this.mDeviceDownloadHeader.addConnectedSensor(maxSubChannel);
            	}
            	return;
        	}
        }

        //old firmware value
        ArrayList<Short> connectedSensorIDs = new ArrayList<Short>();
        
        int channelNumber = 0;
        for(int channelIndex = 0; channelIndex < m_CurrentRunTotalNumberOfChannels; channelIndex++)
        {
            int sensorID = ((buffer[headerStartByte + channelIndex * 4] & 0xFF) << 8) + (buffer[headerStartByte + 1 + channelIndex * 4] & 0xFF);

            if((sensorID == EnumSensors.EN_GENERIC_ADAPTER.getVal()) || (sensorID == EnumSensors.EN_GENERIC_ADAPTER_8V.getVal()))
    		{
    			sensorID = getGenericRealId(sensorID);
    		}
            Log.d("_BLE_","Byte[ " + (headerStartByte + channelIndex * 4 + 4) + "," + (headerStartByte + channelIndex * 4 + 5) + "]    SensorID: " + EnumSensors.toEnum(sensorID).toString());
            EnumSensorType enumSensorType = LabmatesHandler.getSensorType(EnumSensors.toEnum(sensorID));
            if(sensorID > 0x00FF)	// if it is a serial sensor then
            {
    	        int channelIDValue = sensorID & 0xFF00;
    	        int subChannel = (sensorID & 0x0C) >> 2;
    	        int versionNumberValue = sensorID & 0x03;
    	        sensorID =  getSerialSensorVirtualId(channelIDValue,versionNumberValue,subChannel);
            }

            // An unknown or zero ID ends the parse early, keeping the channels added so far and
            // the expected total already set.
            SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(sensorID);
            if((sensorInfo == null) || (sensorID == 0))
            {
            	return;
            }
            if(sensorID > 0x00FF)	// if it is a serial sensor then
            {
            	// A serial sensor is expanded into one channel for each displayed sub-channel,
            	// each with the next channel number.
            	for (SensorSubChannelParameters currentSubChannelParams : sensorInfo.getSubChannels())
                {
                    // Go over the subChannels to display
                    if(currentSubChannelParams.getIsSensorDisplayed())
                    {
                    	ExperimentDownloadHeader.DownloadedSubChannel downloadedSubChannelParameters = new ExperimentDownloadHeader.DownloadedSubChannel(currentSubChannelParams.getSensorId(), 1, 0);
                    	ArrayList<Short> currentSensorMeasurements = new ArrayList<Short>();
                    	currentSensorMeasurements.add((short) 0);
                        downloadedSubChannelParameters.measurements = currentSensorMeasurements;
                        channelNumber++;
                        downloadedSubChannelParameters.channel = channelNumber;
                        downloadedSubChannelParameters.subChannel = 0;
                        downloadedSubChannelParameters.type = enumSensorType;
                        this.mDeviceDownloadHeader.addConnectedSensor(downloadedSubChannelParameters);
                        mDownloadChannelsToSample.add(new CommandParameters_run.SensorToSample(sensorInfo.getSensorID(), channelNumber, enumSensorType.getVal()  , 0 , 0,0));
                    }
                }
            }
            else
            {
            	ExperimentDownloadHeader.DownloadedSubChannel downloadedSubChannelParameters = new ExperimentDownloadHeader.DownloadedSubChannel(sensorID, 1, 0);
            	ArrayList<Short> currentSensorMeasurements = new ArrayList<Short>();
            	currentSensorMeasurements.add((short) 0);
                downloadedSubChannelParameters.measurements = currentSensorMeasurements;
                channelNumber++;
                downloadedSubChannelParameters.channel = channelNumber;
                downloadedSubChannelParameters.subChannel = 0;
                downloadedSubChannelParameters.type = enumSensorType;
                this.mDeviceDownloadHeader.addConnectedSensor(downloadedSubChannelParameters);
                mDownloadChannelsToSample.add(new CommandParameters_run.SensorToSample(sensorInfo.getSensorID(), channelNumber, enumSensorType.getVal()  , 0 , 0, 0));
            }
        }


        // The mask is reset for each sensor, so bits set for one sensor do not apply to the
        // sensors after it.
        int currentSubChannelsMask = 0;
        
        //we will run how much sensors we have in the run command,to add sub channels they have and has been checked in the sensors screen
        for(int subSensorsIndex =0 ; subSensorsIndex < mDownloadChannelsToSample.size() ;subSensorsIndex++)
        {
        	// For each channel from the older layout, a sub-channel mask is built: the bit of the
        	// sensor's own sub-channel plus the bit of every hidden sub-channel.
        	CommandParameters_run.SensorToSample tmpSensorToSample = mDownloadChannelsToSample.get(subSensorsIndex);
            int mMultipleSensorsinOne = tmpSensorToSample.sensorType;

            SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(this.mDeviceDownloadHeader.getConnectedSensorList().get(subSensorsIndex).getUserSensorId());
            int mMultipleSensorsinOneAllChannels = CDeviceStatus.getConnectedSensorInfoBySensorId(this.mDeviceDownloadHeader.getConnectedSensorList(), tmpSensorToSample.sensorChannel, sensorInfo.getSensorID()).getSubChannelNumber();
            currentSubChannelsMask = 1 << mMultipleSensorsinOneAllChannels;
        	for(int y = 0; y < sensorInfo.getSubChannels().size(); y++)
        	{
        		if(!sensorInfo.getSubChannels().get(y).getIsSensorDisplayed())
        		{
        			currentSubChannelsMask |= 1 << sensorInfo.getSubChannels().get(y).getSubChannelNumber();
        		}
        	}
        	// Type 4 gives one running sub-channel for each set bit among the low four, with a
        	// type value of 4 plus the mask shifted left by 4. For example, own sub-channel 0 and
        	// hidden sub-channel 2 give mask 0b101, type 84, and running sub-channels 0 and 2.
        	if(mMultipleSensorsinOne  == 4)
            {
        		int newMask  = mMultipleSensorsinOne + (currentSubChannelsMask << 4);

                for (int j = 0; j < 4; j++)
                {
                    if (isBitEnabled(currentSubChannelsMask, j))
                    {
        				// The built-in dew-point and heat-index sensors get running entries but
        				// are not counted in the run's sub-channel total.
        				if(EnumSensors.EN_DEW_POINT_BUILT_IN != this.mDeviceDownloadHeader.getConnectedSensorList().get(subSensorsIndex).getUserSensorId())
        				{
        					if(EnumSensors.EN_HEAT_INDEX_BUILT_IN != this.mDeviceDownloadHeader.getConnectedSensorList().get(subSensorsIndex).getUserSensorId())
        					{
        						m_CurrentRunTotalNumberOfSubChannels++;
        					}
        				}
                	    CommandParameters_run.SubChannelToSample subSensor = new CommandParameters_run.SubChannelToSample(tmpSensorToSample.sensorChannel, j, (short) newMask, tmpSensorToSample.measurementIndex, tmpSensorToSample.viewIndex);
                	    subSensor.setConnectedSensorInfo(this.mDeviceDownloadHeader.getConnectedSensorList().get(subSensorsIndex));
                	    
                	    m_RunningSubChannels.add(subSensor);
                	}		
            	}
            }
            else
            {
            	// A type value of 16384 is replaced by 3 before the running sub-channel is built.
            	if(mMultipleSensorsinOne  == 16384)
            	{
            	    mMultipleSensorsinOne = 3;
            	}

            	m_CurrentRunTotalNumberOfSubChannels++;

            	CommandParameters_run.SubChannelToSample subSensor = new CommandParameters_run.SubChannelToSample( tmpSensorToSample.sensorChannel, 0, (short) mMultipleSensorsinOne, tmpSensorToSample.measurementIndex, tmpSensorToSample.viewIndex);
        	    subSensor.setConnectedSensorInfo(this.mDeviceDownloadHeader.getConnectedSensorList().get(subSensorsIndex));
            	
        	    m_RunningSubChannels.add(subSensor);
            }
        }
    }

    /**
     * Returns the user sensor ID of the first connected sensor whose generic ID matches, or the
     * input unchanged when none matches.
     */
    private int getGenericRealId(int sensorId)
    {
        ArrayList<ConnectedSensorParameters> connectedSensors = LabmatesHandler.getInstance().getConnectedSensorList();
        for (ConnectedSensorParameters currentConnectedSensor : connectedSensors)
        {
            if (currentConnectedSensor.getGenericSensorId() == EnumSensors.toEnum(sensorId))
            {
                sensorId = currentConnectedSensor.getUserSensorId().getVal();
                break;
            }
        }
        return sensorId;
    }
    
    private EnumSensorType getSensorType(int connectedSensorID)
	{
		int sensorID = connectedSensorID;
		
		if(connectedSensorID > 0x00FF)
		{
			sensorID = connectedSensorID & 0xFF00;
		}
		
		EnumSensors currentEnumSensor = EnumSensors.toEnum(sensorID);
		return LabmatesHandler.getSensorType(currentEnumSensor);
	}


	/**
	 * Lists the set bit positions of the byte; for example, 0b00000101 gives [0, 2]. Bit 7 is
	 * tested too, even though the byte is signed.
	 */
	private ArrayList<Short> getMeasurementFromByte(byte sensorMeasurementsToSample) 
	{
		ArrayList<Short> subChannels = new ArrayList<Short>();
		for(int measurement = 0; measurement < 8; measurement++)
		{
			if((sensorMeasurementsToSample & (1 << measurement) ) != 0)
			{
				subChannels.add((short) measurement);
			}
		}
		return subChannels;
	}

	private HashMap<Integer, Byte> getAllChannelsFromSubChannels(ArrayList<ExperimentDownloadHeader.DownloadedSubChannel> subChannels)
    {
        HashMap<Integer, Byte> allChannelsFromSubChannels = new HashMap<Integer, Byte>();
        for (ExperimentDownloadHeader.DownloadedSubChannel cunnectedSubChannel : subChannels)
        {
            int sensorID = cunnectedSubChannel.sensorID;
            if(sensorID > 0x00FF) // if it is a serial sensor then
            {
                sensorID &= 0xFF00; // only channel id without the last 2 bits
            }
            if(!allChannelsFromSubChannels.containsKey(sensorID))
            {
                allChannelsFromSubChannels.put(sensorID, (byte) 0);
            }
        }
        return allChannelsFromSubChannels;
    }
	
    private void clearSubChannelsCount()
    {
        m_CurrentRunTotalNumberOfSubChannels = 0;
    }

    private void handleSensorRangeResponse()
    {
    	ThreadCallbackerMessage threadCallbackerMessageRes = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onsetSensorRangeArrived, null);
        addMessageToCallbackerThread(threadCallbackerMessageRes);

    }

    private void handleSensorSetIdResponse()
    {
    	ThreadCallbackerMessage threadCallbackerMessageRes = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onSetSensorIdArrived, null);
        addMessageToCallbackerThread(threadCallbackerMessageRes);
    }

    /**
     * Adding a permit only when none is available keeps several acks in a row from piling up
     * permits that a later command would take as its own reply.
     */
    private void notifyAckRecieved()
    {
        if (semaphore_cmdAck.availablePermits() == 0)
        {
            semaphore_cmdAck.release();
        }
    }

    @Override
    int getReceivedPacketsCount()
    {
        return m_ExperimentDataHolder.m_RecordAddedCounter;
    }
    
    /**
     * Sets this instance's flag; the callback thread checks the firmware updater's static flag
     * instead.
     */
    void sendCallBack_firmwareUpdateStarted(int fwPacketsAmount)
    {
    	isUpdatingFirmware = true;
        ThreadCallbackerMessage threadCallbackerMessageRes = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onFirmwareUpdateStarted, fwPacketsAmount);
        addMessageToCallbackerThread(threadCallbackerMessageRes);
    }

    void sendCallBack_firmwareUpdateProgress(int sentPacketNum)
    {
        ThreadCallbackerMessage threadCallbackerMessageRes = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onFirmwareUpdateProgress, sentPacketNum);
        addMessageToCallbackerThread(threadCallbackerMessageRes);
    }

    void sendCallBack_firmwareUpdateFinished(boolean result)
    {
        isUpdatingFirmware = false;
        ThreadCallbackerMessage threadCallbackerMessageRes = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onFirmwareUpdateFinished, result);
        addMessageToCallbackerThread(threadCallbackerMessageRes);
    }

    void sendCallBack_enterDfuModeAcked()
    {
    	ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onEnterDfuAck , null);
        addMessageToCallbackerThread(threadCallbacker);
    }
    
    void sendCallBack_jumpFromBootToAppAcked()
    {
    	ThreadCallbackerMessage threadCallbacker = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onJumpFromBootToAppAck , null);
        addMessageToCallbackerThread(threadCallbacker);
    }
    
    /**
     * The order matters. The expected total is zeroed first, which turns off the completion
     * checks. Then the holder reset drops queued records and cancels both timeouts, and only after
     * that is the listener told. Repeated offline-run ends within 500 ms of the last reported one
     * are not passed on, but the resets above have still run. For example, an end at 1000 ms is
     * reported, one at 1300 is skipped, and one at 1600 is reported.
     */
    private void handleExperimentEnded()
    {
        setExpRunning(false);
        m_experimentExpectedTotalPacketsAmount = 0;
        LabmatesHandler.stopCpuTemperatureMonitoring();
        CInternalSensors.stopInternalSensorsTimer();

        m_ExperimentDataHolder.stopSendingDataAndClearDataQ();

        if(mRunMode == EnumRunMode.en_runOffline)
        {
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastOfflineEndedTime < 500)
            {
                return;
            }
            mLoggerInterface.onOfflineRunEnded();
            lastOfflineEndedTime = currentTime;
        }
        else
        {
            mLoggerInterface.onRunEnded();
        }
    }

    /**
     * In download mode a failure only resyncs the parser and is not reported. Otherwise the choice
     * depends on the last connection type. For type 0, with firmware at least LOGGER_VERSION and
     * an experiment or the weather station running, an internal logger reset replaces the report.
     * For type 1 with such firmware, a BLE logger reset does. All other cases queue onComFailed
     * with the reason.
     */
    void onComFailed(EnumCommFailedReason reason)
    {
    	clear_readTimeOutWhileRunning();
    	clear_readTimeOutWhileDownloading();
    	
    	// 1. check what mode are we in
    	if((mRunMode == EnumRunMode.en_download))
    	{
    		restartProtocolStateMachine();
    		return;
    	}

    	if(LabmatesHandler.getLastConnectedType() == 0)
		{
    		if(Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= (LabmatesHandler.LOGGER_VERSION) &&
		    		((LabmatesHandler.isExperimentRunning())  || (LabmatesHandler.getInstance().isWeatherStationRunning())))
    		{
        		LabmatesHandler.getInstance().performInternalLoggerReset();
    		}
    		else
    		{
		    	ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, reason);
		        addMessageToCallbackerThread(threadCallbackerMessage);
    		}
		}
		else if(LabmatesHandler.getLastConnectedType() == 1)
		{
			if(Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= (LabmatesHandler.LOGGER_VERSION))
    		{
				LabmatesHandler.getInstance().performBleLoggerReset();
    		}
    		else
    		{
		    	ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, reason);
		        addMessageToCallbackerThread(threadCallbackerMessage);
    		}
		}
    	else
    	{
	    	ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, reason);
	        addMessageToCallbackerThread(threadCallbackerMessage);
    	}
        
    }

    /**
     * Converts a payload of interleaved samples: each row holds one sample per running
     * sub-channel, and only the first two bytes of each sample are read. For example, 3
     * sub-channels with 2 bytes each make 6-byte rows, so 120 bytes give 20 rows. The starting row
     * and the position within a row come from mDataArrivedCounter; a counter of 600 with 6-byte
     * rows starts at row 100, signal 0.
     */
    ArrayList<float[]> rawDataToValue(byte[] raw_dataBuf,int dataLength,int bytesPerSample, int runTotalNumberOfSignals)
    {
        CBlackBoxDataConverter conv = CBlackBoxDataConverter.getInstance();
        int bytesPerRow = runTotalNumberOfSignals * bytesPerSample;
        int samplesPerSingleChannel = dataLength / bytesPerRow;
    	int counterBeforeAdding = mDataArrivedCounter;

        int firstRowNumber = counterBeforeAdding / bytesPerRow;

    	int m_groupIndexCurrRunningSignal = (counterBeforeAdding % bytesPerRow) / bytesPerSample;
        
        ArrayList<float[]> measurements = getDataBuffersForPacket(m_ExperimentResultsOrder.size(),samplesPerSingleChannel);
        int rowInPacket = 0;

    	for(int y = 0; y < dataLength; y+=bytesPerSample)
        {
    		// Convert bytes to int
            float sampledValue = getSampledValue(m_groupIndexCurrRunningSignal, raw_dataBuf[y], raw_dataBuf[1 + y]);

            CommandParameters_run.SubChannelToSample subChannelToSample = m_RunningSubChannels.get(m_groupIndexCurrRunningSignal);
            // Factory gain and offset are applied first, then the user's linear calibration, then
            // the sub-channel's filter.
            float factoryCalibratedValue = addFactoryGainAndOffset(subChannelToSample.getConnectedSensorInfo(), sampledValue);
            float calibratedValue = addUserGainAndOffset(subChannelToSample.getConnectedSensorInfo(), factoryCalibratedValue, subChannelToSample.getMeasurementIndex(), subChannelToSample.getViewIndex());
            ArrayList<Integer> measurementIndexes = getMeasurementForSubChannel(this.m_ExperimentResultsOrder, subChannelToSample.getChannelNumber(), subChannelToSample.getSubChannelNumber());
            float viewWindowValue  = (float)subChannelToSample.filterData(calibratedValue);
            int channel = subChannelToSample.getChannelNumber();
            int subChannel = subChannelToSample.getSubChannelNumber();
            for(int measurementIndex : measurementIndexes)
            {
            	// Slot 9 of the converter's view array holds the calibrated value and slot 10 the
            	// filtered one. With showRaw set, both are overwritten with the unconverted
            	// sample.
            	conv.m_SensorSubChannelsConvertedDataViews[channel][subChannel][measurementIndex][9] = calibratedValue;//calibrated sample
            	conv.m_SensorSubChannelsConvertedDataViews[channel][subChannel][measurementIndex][10] = viewWindowValue;//after filter
            }
            if(LabmatesHandler.getInstance().showRaw)
            {
                for(int measurementIndex : measurementIndexes)
                {
                	conv.m_SensorSubChannelsConvertedDataViews[channel][subChannel][measurementIndex][9] = sampledValue;
                	conv.m_SensorSubChannelsConvertedDataViews[channel][subChannel][measurementIndex][10] = sampledValue;
                }
            }
            
            mDataArrivedCounter += bytesPerSample;
            m_groupIndexCurrRunningSignal = (mDataArrivedCounter % bytesPerRow) / bytesPerSample;
            
            // a full row of all signals has been filled
            if(m_groupIndexCurrRunningSignal == 0)							
            {
                conv.convertSampledValuesToViews(m_ExperimentResultsOrder, getAmountOfSamplesPerSecond(m_CurrentRunRateUnit,m_CurrentRunSamplesPerUnit), firstRowNumber + rowInPacket,m_CheckResultBoundaries);
                for (int j = 0; j < m_ExperimentResultsOrder.size(); j++)
                {
                    LabmatesHandler.ExperimentResultSingleData currentExperimentResultSingleData = m_ExperimentResultsOrder.get(j);
                    if (currentExperimentResultSingleData.isInternalSensor())
                    {
                    	if(rowInPacket == 0)
                    	{
                        	CInternalSensors.getInstance().addInternalSensorDataView(currentExperimentResultSingleData.getSensorId(),samplesPerSingleChannel, measurements.get(j), currentExperimentResultSingleData.getMeasurementIndex(), currentExperimentResultSingleData.getViewIndex());
                    	}
                    }
                    else
                    {
                        int currentOffset = 0;
                        // For sensors using the 2-byte offset, the calibration offset is added to
                        // the view value here.
                        if(currentExperimentResultSingleData.getConnectedSensorInfo().getSensorInfoClone(false).isUse2byteOffset())
                        {
                            currentOffset = currentExperimentResultSingleData.getConnectedSensorInfo().getCalibrationOffset();
                        }
                        float currentValue = currentOffset + conv.m_SensorSubChannelsConvertedDataViews[currentExperimentResultSingleData.getChannelNumber()][currentExperimentResultSingleData.getSubChannelNumber()][currentExperimentResultSingleData.getMeasurementIndex()][m_ExperimentResultsOrder.get(j).getConnectedSensorInfo().getSensorInfo().getMeasurement(currentExperimentResultSingleData.getMeasurementIndex()).getViewAtIndex(currentExperimentResultSingleData.getViewIndex()).getViewNumber()];
                		// With boundary checks on and raw display off, values are clamped to the
                		// view's minimum and maximum.
                		if(m_CheckResultBoundaries && !LabmatesHandler.getInstance().showRaw)
                		{
		                    float maxLimit = m_ExperimentResultsOrder.get(j).getConnectedSensorInfo().getSensorInfo().getMeasurement(currentExperimentResultSingleData.getMeasurementIndex()).getViewAtIndex(currentExperimentResultSingleData.getViewIndex()).getMaximum();
		                    float minLimit = m_ExperimentResultsOrder.get(j).getConnectedSensorInfo().getSensorInfo().getMeasurement(currentExperimentResultSingleData.getMeasurementIndex()).getViewAtIndex(currentExperimentResultSingleData.getViewIndex()).getMinimum();
		                    if ((currentValue > maxLimit))
		    				{
		                    	currentValue = maxLimit;
		    				}
		    				else if ((currentValue < minLimit))
		    				{
		    					currentValue = minLimit;
		    				}
                		}
                        measurements.get(j)[rowInPacket] = currentValue;
                    }
                }
                rowInPacket+=1;
            }
        }
    	return measurements;
    }
    
    /**
     * Virtual sensors are skipped. When nothing matches, [0] is returned, so the sample is still
     * written to measurement 0.
     */
    private ArrayList<Integer> getMeasurementForSubChannel(ArrayList<LabmatesHandler.ExperimentResultSingleData> chunnelsResults, int channelNumber, int subChannelNumber)
	{
		ArrayList<Integer> measurementIndexes = new ArrayList<Integer>();
        for (LabmatesHandler.ExperimentResultSingleData currentExperimentResultSingleData : chunnelsResults)
        {
        	if(currentExperimentResultSingleData.getConnectedSensorInfo().getSensorInfoClone(false).isVirtual())
        	{
        		continue;
        	}
        	if((currentExperimentResultSingleData.getChannelNumber() == channelNumber) && (currentExperimentResultSingleData.getSubChannelNumber() == subChannelNumber))
        	{
        		measurementIndexes.add(currentExperimentResultSingleData.getMeasurementIndex());
        	}
        }

        if(measurementIndexes.isEmpty())
        {
        	measurementIndexes.add(0);
        }
        return measurementIndexes;
	}
    
    /**
     * Returns value * gain + offset when the sensor uses the logger's calibration values, except
     * for the two dual-axis magnetic channels. For example, 1000 with gain 1.05 and offset -3
     * gives 1047. If a step throws, the trace is printed and the value computed so far is
     * returned.
     */
    private float addFactoryGainAndOffset(ConnectedSensorParameters currConnectedSensor, float sampledValue)
    {
    	float gainFactoredValue = sampledValue;
    	try
    	{
        	if(currConnectedSensor.getSensorInfo() == null)
        	{
        		currConnectedSensor.setSensorInfo(CSensorsInfo.getSensorInfo(currConnectedSensor.getUserSensorId()));
        	}
    		if ((currConnectedSensor != null) && (currConnectedSensor.getSensorInfo().isUsingLoggerCalibrationValues()))
        	{
    			if((currConnectedSensor.getSensorInfoClone(false).getSensorID() == EnumSensors.DUAL_AXIS_MAGNETIC_X_AXIS) || (currConnectedSensor.getSensorInfoClone(false).getSensorID() == EnumSensors.DUAL_AXIS_MAGNETIC_Y_AXIS))
    			{
    				return gainFactoredValue;
    			}

    			float currentCalibrationGain = currConnectedSensor.getCalibrationGain();
				int currentCalibrationOffset = currConnectedSensor.getCalibrationOffset();
        		gainFactoredValue *= currConnectedSensor.getCalibrationGain();
        		gainFactoredValue += currConnectedSensor.getCalibrationOffset();		
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return gainFactoredValue;
    }

    /**
     * Applies the user's linear calibration A*x + B; for example, A=2, B=1 and x=10 give 21. The
     * listed sensors and ISE adapters are passed through unchanged, and so is any sensor without
     * calibration data for this measurement and view.
     */
    private float addUserGainAndOffset(ConnectedSensorParameters currConnectedSensor, float sampledValue, int measurementIndex, int viewIndex)
    {
    	float ptsConnectedValue = sampledValue;
        if(currConnectedSensor != null)
        {
        	EnumSensors currentSensorID = currConnectedSensor.getUserSensorId();
        	if((currConnectedSensor != null) && 
            	(currentSensorID != EnumSensors.EN_OXYGEN_DO2_25_PERCENT 	&&
                currentSensorID != EnumSensors.EN_OXYGEN_DO2_25_PERCENT_NEW
                && currentSensorID != EnumSensors.DT_DROP_COUNTER				&& currentSensorID != EnumSensors.EN_DT_DROP_COUNTER 		&&
                currentSensorID != EnumSensors.DT_ROTARY_MOTION 				&& currentSensorID != EnumSensors.EN_DT_ROTARY_MOTION 		&&
                currentSensorID != EnumSensors.EN_SMARTPULLY 					&& currentSensorID != EnumSensors.DT_SMART_PULLEY			&&
                currentSensorID != EnumSensors.EN_DT_SMART_PULLEY) &&
                !currConnectedSensor.isUsingISEAdapter())
        	{
                CalibrationData calibraitonData = currConnectedSensor.getCalibrationData(measurementIndex,viewIndex);
                //to check if we have a sensor with two max min points and user calibration does not exists
                if(calibraitonData != null)
                {
                	ptsConnectedValue = (calibraitonData.getUserCalibrationPointA()*sampledValue)+calibraitonData.getUserCalibrationPointB();
                }
        	}
        }
    	
    	return ptsConnectedValue;
    }
    
    /**
     * The UV sensor uses its own conversion. Types 3 and 1, and sensors flagged as 16-bit, use the
     * full 16 bits; all others use 12. For example, 1A 2B gives 6699 as 16-bit and 0xA2B = 2603 as
     * 12-bit. Without connected sensor info, only the type decides.
     */
    private float getSampledValue(int m_groupIndexCurrRunningSignal,byte msb,byte lsb)
    {
    	ConnectedSensorParameters currentConnectedSensor = m_RunningSubChannels.get(m_groupIndexCurrRunningSignal).getConnectedSensorInfo();
        final int sensorType = m_RunningSubChannels.get(m_groupIndexCurrRunningSignal).getSensorType();
        float retValue = 0;
        
    	if(currentConnectedSensor == null)
        {
        	retValue = ( (sensorType == 3) || (sensorType == 1) || 
        			( (currentConnectedSensor == null) ? false :
        				EnumSensors.isSensorUsing16bitData(currentConnectedSensor.getUserSensorId())))
             ? sampleToValue16bit(msb, lsb) : sampleToValue12bit(msb, lsb);
        	return retValue;
        }
    	
    	if(currentConnectedSensor.getUserSensorId().getVal() == EnumSensors.MATE_UVI.getVal())
    	{
    		retValue = sampleToValue16bit_UV(msb, lsb);
    		return retValue;
    	}
    	else
    	{
	    	retValue = ( (sensorType == 3) ||
	    			 (sensorType == 1) ||
	        			( (currentConnectedSensor == null) ? false :
	        				EnumSensors.isSensorUsing16bitData(currentConnectedSensor.getUserSensorId()))
	        			)? sampleToValue16bit(msb, lsb) : sampleToValue12bit(msb, lsb);
	    	return retValue;
    	}
    }
    
    void goodByeSentCallBack()
    {
        ThreadCallbackerMessage threadCallbackerMessage = new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onGoodByeSent, null);
        addMessageToCallbackerThread(threadCallbackerMessage);
    }
    
    /**
     * On a run ack, trigger runs skip the data timeout and do not set the running flag.
     */
    boolean isTriggerRun()
    {
    	return m_IsTriggerModeRun;
    }
    
    private void clear_readTimeOutWhileRunning()
    {
    	mHandler.removeMessages(MSG_DATA_PACKET_TIMEOUT);
    }
    
    /**
     * Removing the pending message first leaves at most one timeout of this kind, so each call
     * restarts the countdown.
     */
    private void start_readTimeOutWhileRunning()
    {
    	mHandler.removeMessages(MSG_DATA_PACKET_TIMEOUT);
    	mHandler.sendEmptyMessageDelayed(MSG_DATA_PACKET_TIMEOUT, mRunPacketTimeOutDelay);
    }
    
    private void clear_readTimeOutWhileDownloading()
    {
    	mHandler.removeMessages(MSG_DOWNLOAD_TIMEOUT);
    }
    
    /**
     * Like the run timeout, this keeps a single pending message, using the download delay instead.
     */
    private void start_readTimeOutWhileDownloading()
    {
    	mHandler.removeMessages(MSG_DOWNLOAD_TIMEOUT);
    	mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_TIMEOUT, mDownloadTimeOutDelay);
    }
    
    boolean getIsExpRunning()
    {
    	return isExpRunning;
    }
    
    /**
     * Set true on the run ack of runs without a trigger, and false on the stop ack and at the end
     * of a run.
     */
    void setExpRunning(boolean is)
    {
    	isExpRunning = is;
    }
    
    @Override
	public void handleMessage(Message msg)
    {
        // Both timeout codes share the same handling, which depends only on the current mode.
        switch (msg.what)
        {
            case MSG_DOWNLOAD_TIMEOUT:
            case MSG_DATA_PACKET_TIMEOUT:
            {
            	handleExperimentTimedOut();
            	break;
            }
        }
    }

	/**
	 * On a download timeout, a final delivery is queued and the download is ended directly.
	 * Offline mode ignores timeouts. Semi-offline queues a delivery and reports the end of the
	 * run. Other modes do nothing once the expected total is zero. Otherwise they choose by
	 * connection type as onComFailed does, except that type 1 with newer firmware reports the end
	 * of the run instead of resetting, and then they clear both timeouts.
	 */
	private void handleExperimentTimedOut() 
	{
		switch (mRunMode)
		{
			case en_download:
			{
            	addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDataArrived, null));
				onDownloadEnded();
				break;
			}
			case en_runOffline:
			{
				break;
			}
			case en_runSemiOffline:
			{
            	addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDataArrived, null));
            	mLoggerInterface.onRunEnded();
				break;
			}
			default:
			{
				if(m_experimentExpectedTotalPacketsAmount == 0)
				{
					return;
				}

				if(LabmatesHandler.getLastConnectedType() == 0)
				{
		    		if(Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= (LabmatesHandler.LOGGER_VERSION) &&
				    		((LabmatesHandler.isExperimentRunning())  || (LabmatesHandler.getInstance().isWeatherStationRunning())))
		    		{
                		LabmatesHandler.getInstance().performInternalLoggerReset();
		    		}
		    		else
		    		{
			            addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT));
		    		}
				}
				else if(LabmatesHandler.getLastConnectedType() == 1)
				{
					if(Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= (LabmatesHandler.LOGGER_VERSION))
		    		{
		    			mLoggerInterface.onRunEnded();
		    		}
		    		else
		    		{
			            addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT));
		    		}
				}
		    	else
		    	{
		            addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT));
		    	}
                
				clear_readTimeOutWhileDownloading();
            	clear_readTimeOutWhileRunning();
            	
			    break;				
			}
		}
	}
	
	/**
	 * Returns early while a resent packet is still awaited, so the download goes on. Otherwise it
	 * notifies the listener, returns to normal mode, zeroes the total and restarts status polling
	 * unless the weather station is running.
	 */
	private void onDownloadEnded()
	{
        if (waitForspecificPacket)
        {
            return;
        }
    	mLoggerInterface.onDownloadEnded();
        setExperimentMode(EnumRunMode.en_runNormal);
    	m_experimentExpectedTotalPacketsAmount = 0;
    	
    	if(LabmatesHandler.getInstance().isWeatherStationRunning() == false)
    	{
        	LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
    	}
	}
    
    /**
     * Returns 0 until a handshake has been stored, so version checks take the older-firmware path.
     */
    private double getFirmwareVersion()
    {
        try
        {
            return mLastDeviceHandShake.getFirmWareVersion_double();
        }
        catch (NullPointerException e)
        {
            return 0;
        }
    }
    
    
    /**
     * 0x80 0x00 means zero. Otherwise the low 6 bits of the high byte and the whole low byte give
     * a 14-bit magnitude, and bit 6 of the high byte gives the sign. For example, 0x41 0x00 gives
     * -256.
     */
    private int getCalibration2byteOffset(byte highByte , byte lowByte)
	{
		if((highByte == (byte) 0x80) && (lowByte == (byte) 0x00))
		{
			return 0;
		}
		return ( ( ((highByte & 0x3F) << 8) + (lowByte & 0xFF)) * ((highByte & 0x40) == 0x40 ?  -1 : 1));
	}
    
	/**
	 * Bit 7 adds 1 and the low 7 bits add hundredths; for example, 0x85 gives 1.05 and 0x63 gives
	 * 0.99.
	 */
	private float getCalibrationGain(byte calibrationGainByte)
	{
		return (((calibrationGainByte & 0x80) == 0x80) ? 1 : 0 ) + ((calibrationGainByte & 0x7F) / (float) 100);
	}
	
	/**
	 * Bit 7 is the sign and the low 7 bits the magnitude, then the result is multiplied by the
	 * sign argument; for example, 0x83 with sign 1 gives -3.
	 */
	private int getCalibrationOffset(byte calibrationOffsetByte, int sign )
	{
		return ((((calibrationOffsetByte & 0x80) == 0x80) ? -1 : 1) * (calibrationOffsetByte & 0x7F) * sign);
	}
	
	/**
	 * For example, channel 0x1200, version 1 and sub-channel 1 give 0x1200 + 1 + 64 = 0x1241.
	 */
	private int getSerialSensorVirtualId(int channelID,int versionNumber,int subChannel)
    {
    	return channelID + versionNumber + (subChannel * 64);
    }
    public static long getUnsignedInt(int x)
    {
        // Reads the int's bits as unsigned; for example, -1 gives 4294967295.
        return x & 0x00000000ffffffffL;
    }
    
    public byte converGainFloatToByte(float gainFloat)
	{
		// Puts hundredths of the fractional part in the low bits and sets bit 7 when the gain is
		// at least 1, the layout getCalibrationGain reads. For example, 1.5 gives 0xB2 and 0.5
		// gives 0x32.
		byte gainInfo = (byte)((byte)(int)((gainFloat - (int)gainFloat) * 100) | (byte)(gainFloat >= 1 ? 0x80 : 0x00));
		return gainInfo;
	}

	public byte convertOffsetIntToByte(int offsetInt)
	{
		// bit 7 the sign, the low 7 bits the size, as getCalibrationOffset reads it back
		byte offsetInfo =  (byte) (offsetInt < 0 ? 0x80 | (-offsetInt & 0x7F) : offsetInt & 0x7F);
		return offsetInfo;
	}
    
    /**
     * For example, 30 per minute gives 0.5 per second. Any other unit value gives 0.
     */
    float getAmountOfSamplesPerSecond(int currentRateUnit, int currentSamplesPerUnit)
    {
		switch (currentRateUnit)
		{
			case SAMPLING_RATE_UNIT_SECONDS:
			{
				// Per Sec
		        return (float) currentSamplesPerUnit / 1;			 
			}
			case SAMPLING_RATE_UNIT_MINUTES:
			{
				// per min
		        return (float) currentSamplesPerUnit / 60;
			}
			case SAMPLING_RATE_UNIT_HOURS:
			{
				// per hour
		        return (float) currentSamplesPerUnit / 3600;
			}
		}
		return 0;
    }
    
    /**
     * The first argument's low nibble gives the high 4 bits; for example, 0x1A, 0x2B gives 0xA2B =
     * 2603.
     */
    int sampleToValue12bit(byte LSB, byte MSB)
    {
        return ((LSB & 0x0F) << 8) + (MSB & 0xFF);
    }
    
    /**
     * The first argument gives the high byte; for example, 0x1A, 0x2B gives 6699.
     */
    int sampleToValue16bit(byte LSB, byte MSB)
    {
        return ((LSB & 0xFF) << 8) + (MSB & 0xFF);
    }
    
    /**
     * The same value as the 16-bit conversion, returned as a long for the UV sensor path.
     */
    long sampleToValue16bit_UV(byte LSB, byte MSB)
    {
        return ((LSB & 0xFF) << 8) + (MSB & 0xFF);
    }
    
    
    void waitForOpcodeData() { }
	
}
