/*
 * Builds the byte commands the app sends to the logger and keeps the state of the current run.
 * Every command starts with the four-byte header from the private header writer: two sync bytes, a
 * data length byte and an opcode. The constructor prebuilds fixed templates once. The setParams
 * methods then patch payload bytes in place and return that same shared array, so a later call
 * overwrites what an earlier caller received. build_Run_CmdToEinstein lays out the run command for
 * the connected firmware version and records rate, sample counts and the running sub-channel list.
 * initBeforeRunExperiment fills the static pool of float buffers that getDataBuffersForPacket
 * hands out and recycleDataPacketBuffers takes back.
 */
package com.talvatra.lab_mate;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

abstract class CBlackBoxProtocol extends CBlackBoxProtocolDef {
    private static final String	TAG = "com.talvatra.lab_mate.CBlackBoxProtocol";

    /**
     * Static, so one pool of per-packet buffer sets is shared by every instance.
     * initBeforeRunExperiment clears and refills it, and entries are reused without being zeroed.
     */
    private static LinkedBlockingQueue<ArrayList<float[]>> que_freeDataBuffers = new LinkedBlockingQueue<ArrayList<float[]>>();

    /**
     * Equals 0x4000, which does not fit in a byte, so the run and trigger builders replace it with
     * 3 before writing the sensor type byte.
     */
    protected static final int SENSOR_TYPE_DISTANCE = 0x04 << 12; //user defined distanceSet

    public final static int MEASURMENTS_DATA_SIZE = 5;
    public final static int VIRTUAL_DATA_SIZE = 3;


    //TimeOut delays
    protected int mRunPacketTimeOutDelay = 10000;
    /**
     * Set by build_Run_CmdToEinstein to 10000 for BLE or weather-station runs and 5000 otherwise;
     * it is never changed here.
     */
    protected int mDownloadTimeOutDelay = 10000;

    //to prevent errors and simplify the code the header and data len are prebuilt in advance
    protected byte[] m_Shutdown_CmdToEinstein= null;
    /**
     * Bytes 4 to 9 hold the time written by setParams_Hello_CmdToEinstein and byte 10 holds the
     * host type.
     */
    protected byte[] m_Hello_CmdToEinstein= null;
    protected byte[] m_LockUnlock_CmdToEinstein= null;
    protected byte[] m_Goodbye_CmdToEinstein= null;
    protected byte[] m_Stop_CmdToEinstein= null;
    /**
     * Simple templates like this hold only the four header bytes and are never patched after
     * construction.
     */
    protected byte[] m_Status_CmdToEinstein= null;
    protected byte[] m_Range_CmdToEinstein= null;
    protected byte[] m_setId_CmdToEinstein= null;
    protected byte[] m_DownloadData_CmdToEinstein= null;
    /**
     * Patched in bytes 4 and 5 by setParams_OpenDigitalOut_CmdToEinstein, which returns the length
     * rather than the array.
     */
    protected byte[] m_OpenDigitalOut_cmd_To_Einstein= null;
    protected byte[] m_RenameBlackbox_CmdToEinstein= null;
    protected byte[] m_KeepAlive_CmdToEinstein= null;
    protected byte[] m_EnterBootloaderMode_CmdToEinstein= null;
    protected byte[] m_EnterDfuMode_CmdToEinstein= null;
    protected byte[] m_JumpFromBootToApp_CmdToEinstein= null;
    protected byte[] m_BootloaderInfo_CmdToEinstein= null;
    protected byte[] m_BootloaderEnd_CmdToEinstein= null;
     // to send to mate
    protected byte[] m_Buzzer_CmdToMate= null;



    /**
     * Replaced by a new nine-byte array on every setParams_SetFactoryCalibration_CmdToEinstein
     * call, not patched in place.
     */
    protected byte[] m_Factory_Calibration_CmdToEinstein = null;
    /**
     * Replaced by a new eight-byte array on every setParams_GetFrom_CmdToEinstein call.
     */
    protected byte[] m_Download_From_Cmd_To_Einstein= null;
    protected byte[] m_Battery_Status_CmdToEinstein = null;

    //Data params
    protected boolean	m_CheckResultBoundaries;
    /**
     * Set from runParams, set to 0 for weather-station runs, or set to the shortened count when a
     * run resumes after packets were already added.
     */
    protected int m_CurrentRunTotalNumberOfSamplesPerSensor = 0;
    /**
     * Assigned near the end of build_Run_CmdToEinstein, so the next build reads the previous run's
     * packet size; it is 0 before the first build.
     */
    protected int m_CurrentRunSamplesPerPacketPerSensor= 0;
    /**
     * Samples per view in one packet, taken from initBeforeRunExperiment and used to size each
     * float array.
     */
    protected int m_samplesPerViewInPacket;

    protected int m_CurrentRunSamplesPerUnit;
    /**
     * Holds the rate unit value also written to byte 4 of the run command, and selects the
     * multiplier in setCurrentExpRate.
     */
    protected int m_CurrentRunRateUnit;
    protected int m_CurrentRunTotalNumberOfChannels = 0;
    /**
     * Counts the entries added to m_RunningSubChannels, one per enabled bit 0 to 3 of a type 4
     * sensor and one per other sensor.
     */
    protected int m_CurrentRunTotalNumberOfSubChannels = 0;
    /**
     * Number of result views, equal to the size of the result order list given to
     * initBeforeRunExperiment; each buffer set holds this many arrays.
     */
    protected int m_CurrentRunTotalNumberOfViews = 0;
    protected int m_NumberOfBytesPerSample = 2;
    protected int m_currentRunNumberOfSamplePerSensor;
    protected ArrayList<LabmatesHandler.ExperimentResultSingleData> m_ExperimentResultsOrder;
    /**
     * Only read here: times the packet size, it is taken off the sample count when a run command
     * is rebuilt.
     */
    protected int m_PackageAddedCounter = 0;
    /**
     * True when the last run command was built with any trigger mode other than noTrigger.
     */
    protected boolean m_IsTriggerModeRun;

    /**
     * Kept as a long but sent as a four-byte int in the bootloader info command, so only its low
     * 32 bits reach the device.
     */
    protected long m_bootloaderFileLengthInBytes;

    /**
     * Seconds between samples, derived by setCurrentExpRate.
     */
    protected float currentExp_TimeUntilNextSampleInSec = 0f;

    /**
     * Rebuilt on each run build; the v7.3 map and the filter setup both walk it in the same order
     * as the channel list.
     */
    protected ArrayList<CommandParameters_run.SubChannelToSample> m_RunningSubChannels = new ArrayList<>();

    //constructor
    CBlackBoxProtocol() {
        // preCreate all send message templates - some parameters can be changed per command but the more invariant the commands structure the better
        buildMessagesTemplates();

    }


	/*	 uart command  header:

			[0]	 U8:	 packet STX A	0xBC
			[1]	 U8:	 packet STX B	0x9E
			[2]	 U8:	 data length
			[3]	 U8:	 Command Type

	*/

    private int build_CmdToEinstein_Header(byte[] message, int dataLen, byte commandType){
        // Writes bytes 0 to 3 and returns 4, the offset of the first payload byte, which callers
        // use as their write position. dataLen is cast to a byte, so only values up to 255 fit.
        byte		magicVal1, magicVal2;
        magicVal1 = APP_TO_EINSTEIN_SYNC_BYTE_1 ;
        magicVal2 = APP_TO_EINSTEIN_SYNC_BYTE_2;

        int index = 0;
        message[index++] = magicVal1;
        message[index++] = magicVal2;
        message[index++] = (byte)dataLen;
        message[index++] = commandType;

        return	index;
    }


    /**
     * The eleven-byte array leaves bytes 4 to 9 zero for the time fields, which
     * setParams_Hello_CmdToEinstein fills before sending.
     */
    protected byte[] build_Hello_CmdToEinstein(){
        // prebuild the full command
        byte[] message = new byte[11];//this is just to allocate room

        int shiftXbytes = build_CmdToEinstein_Header(message, HELLO_TO_EINSTEIN_MSG_SIZE, BLACKBOX_OPCODE_HELLO);


        // 4 plus 6 gives index 10, the last byte, where the host type ordinal goes.
        int index = shiftXbytes + 6;//first skip system TIME which we will set later

        //host type
        message[index] = (byte)HostTypeEnum.MOBILE_ANDROID.ordinal();


        message[index] = (byte)HostTypeEnum.MOBILE_ANDROID.ordinal();


        return message ;

    }

    /**
     * Produces the same eleven-byte layout, header values and host type byte as the hello builder.
     */
    protected byte[] build_Shutdown_CmdToEinstein(){
        // prebuild the full command
        byte[] message = new byte[11];//this is just to allocate room

        int shiftXbytes = build_CmdToEinstein_Header(message, HELLO_TO_EINSTEIN_MSG_SIZE, BLACKBOX_OPCODE_HELLO);


        int index = shiftXbytes + 6;//first skip system TIME which we will set later

        //host type
        message[index] = (byte)HostTypeEnum.MOBILE_ANDROID.ordinal();


        message[index] = (byte)HostTypeEnum.MOBILE_ANDROID.ordinal();


        return message ;

    }

    //set the system time
    protected int setParams_Hello_CmdToEinstein(){



        // Time fields start right after the four header bytes.
        int system_time_pos = 4;

        long currentMillis =  System.currentTimeMillis();
        // Reading fields from a GMT calendar makes the bytes independent of the device time zone.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.setTimeInMillis(currentMillis);

        int index = system_time_pos;
        // Calendar.MONTH is zero based, the year is sent as years since 1900, and Calendar.HOUR
        // runs from 0 to 11. The return value is 10, the index after the last time byte.
        m_Hello_CmdToEinstein [index++] = (byte) time.get(Calendar.DAY_OF_MONTH);
        m_Hello_CmdToEinstein [index++] = (byte) time.get(Calendar.MONTH);
        m_Hello_CmdToEinstein [index++] = (byte) (time.get(Calendar.YEAR) -1900);
        m_Hello_CmdToEinstein [index++] = (byte) time.get(Calendar.HOUR);
        m_Hello_CmdToEinstein [index++] = (byte) time.get(Calendar.MINUTE);
        m_Hello_CmdToEinstein [index++] = (byte) time.get(Calendar.SECOND);


        return  index;

    }

    //take download type
    private byte[] build_Download_CmdToEinstein(byte commandType){
        // prebuild the full command
        byte[] message = new byte[5];//this is just to allocate room

        // Payload is one byte set to 1 at index 4, giving a five-byte message.
        int shiftXbytes = build_CmdToEinstein_Header(message, 2, commandType);

        int index = shiftXbytes;
        message[index++] = 0x01;

        return message ;

    }

    /**
     * Header only, with no payload bytes.
     */
    private byte[] build_Simple_CmdToEinstein(byte commandType){
        // prebuild the full command
        byte[] message = new byte[4];

        build_CmdToEinstein_Header(message, NO_DATA_ATTACHED_MSG_SIZE, commandType);

        return message ;

    }



    /**
     * Payload layout after the header: rate unit, three-byte rate, offline flag, three-byte sample
     * count, trigger mode, trigger channel byte, two-byte trigger level, two-byte samples per
     * packet, channel count, then a channel and type byte pair per channel. Firmware of
     * LOGGER_VERSION or later adds six time bytes. Firmware of LOGGER_VERSION_PROTOCOLV7_3 or
     * later also adds two fixed bytes, five bytes per sub-channel, a virtual sensor count and
     * three bytes per virtual sensor.
     */
    protected byte[] build_Run_CmdToEinstein(CommandParameters_run.RunParams runParams){

        byte[] runningMode = null;
        m_CurrentRunTotalNumberOfChannels = runParams.m_list_channelsToSample.size();

        // Counts set bits of every sensor's enabled sub-channel mask; it sizes only the v7.3
        // array.
        int numberOfSubChannels = getNumberOfSubChannel(runParams.m_list_channelsToSample);
        // prebuild the full command
        if (Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= LabmatesHandler.LOGGER_VERSION_PROTOCOLV7_3) {



            // With 2 channels, 3 sub-channels and 1 virtual sensor this gives 27 + 4 + 15 + 1 + 3
            // = 50 bytes.
            runningMode = new byte[27 + m_CurrentRunTotalNumberOfChannels * 2 + 5 * numberOfSubChannels + 1 + (runParams.virtualSensors.size() * 3)];


        } else {
            if((Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= LabmatesHandler.LOGGER_VERSION))
            {

                // 19 fixed bytes plus the six time bytes.
                runningMode = new byte[25 + m_CurrentRunTotalNumberOfChannels * 2];
            }
            else
            {
                // 4 header bytes, 14 fixed payload bytes and the channel count byte, with no time
                // or map section.
                runningMode = new byte[19 + m_CurrentRunTotalNumberOfChannels * 2];



            }

        }
        // The length byte is the array length minus 3; a snapshot request gets its own opcode and
        // everything else is sent as a run.
        int shiftXbytes =  build_CmdToEinstein_Header(runningMode, runningMode.length - 3, (runParams.m_CommandCode == EnumCommandCodes.COMMAND_CODE_SNAPSHOT) ? BLACKBOX_OPCODE_SNAPSHOT : BLACKBOX_OPCODE_RUN );
        int packetCounter = shiftXbytes;


        int index;



        // Every branch assigns runParams.m_SamplesNumPerTimeUnit, so the rate always comes
        // straight from the run parameters.
        if(runParams.m_numberOfSamples == 0)
        {
            if(LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle)
            {
                if(Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) < 3.071
                        )

                    m_CurrentRunSamplesPerUnit = runParams.m_SamplesNumPerTimeUnit;
                else
                    m_CurrentRunSamplesPerUnit = runParams.m_SamplesNumPerTimeUnit;
            }
            else
            {
                if(LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3_Pro)
                {
                    m_CurrentRunSamplesPerUnit = runParams.m_SamplesNumPerTimeUnit;


                }
                else
                    m_CurrentRunSamplesPerUnit = runParams.m_SamplesNumPerTimeUnit;


            }

        }
        else
        {
            m_CurrentRunSamplesPerUnit = runParams.m_SamplesNumPerTimeUnit;
        }



        // Also stores the rate unit in m_CurrentRunRateUnit for setCurrentExpRate and later
        // readers.
        runningMode[packetCounter] = (byte) (m_CurrentRunRateUnit = runParams.m_samplingRateUnitType.getVal());

        byte[] myVal = ByteBuffer.allocate(4).putInt(m_CurrentRunSamplesPerUnit).array();
        // Copies the low three bytes of the big-endian int: a rate of 1000, which is 0x000003E8,
        // becomes 00 03 E8. Values of 2^24 or more lose their top byte.
        System.arraycopy(myVal, 1, runningMode, packetCounter+1, myVal.length-1);

        // A rate of 0 gives an infinite interval, because the division there is in float.
        setCurrentExpRate(m_CurrentRunSamplesPerUnit, m_CurrentRunRateUnit);

        // Weather-station runs send a count of 0, which also skips the rounding step below.
        if (runParams.m_triggerMode == EnumTriggerMode.triggerWeatherStation){
            m_CurrentRunTotalNumberOfSamplesPerSensor = 0;
            mRunPacketTimeOutDelay = 10000;
        }
        else{
            m_CurrentRunTotalNumberOfSamplesPerSensor = runParams.m_numberOfSamples;


            if(LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle)
                mRunPacketTimeOutDelay = 10000;
            else
                mRunPacketTimeOutDelay = 5000;

        }


        int numberOfSamplesToSend = m_CurrentRunTotalNumberOfSamplesPerSensor;

        // When a running experiment is resent after a logger reset, the count already received is
        // taken off the total. This happens only if the total is larger.
        if(LabmatesHandler.gLoggerWasReseted && !LabmatesHandler.getInstance().isWeatherStationRunning() && LabmatesHandler.isExperimentRunning()){
            int packetReceived = getReceivedPacketsCount();
            if(m_CurrentRunTotalNumberOfSamplesPerSensor > packetReceived)
                numberOfSamplesToSend = m_CurrentRunTotalNumberOfSamplesPerSensor - packetReceived;
        }


        // Rounds up by adding packet size minus the remainder of the total: total 100 with 30 per
        // packet adds 20, giving 120. A total of 90 adds a whole 30. A packet size of 0 throws
        // ArithmeticException here.
        if(!runParams.isSnapshot && numberOfSamplesToSend != 0) {
            //We check that the total number of samples is multiply of packetSize
            numberOfSamplesToSend += runParams.m_numberOfSamplesPerPacket - (m_CurrentRunTotalNumberOfSamplesPerSensor % runParams.m_numberOfSamplesPerPacket);

            // Non-zero only when a run command was built before, since this field is set later in
            // this method. Then packets already added are subtracted and the shorter count becomes
            // the new total.
            if(m_CurrentRunSamplesPerPacketPerSensor != 0) {
                int newTotalNumberOfSamples = m_PackageAddedCounter * runParams.m_numberOfSamplesPerPacket;
                if(newTotalNumberOfSamples < numberOfSamplesToSend){
                    numberOfSamplesToSend -= newTotalNumberOfSamples;
                    m_CurrentRunTotalNumberOfSamplesPerSensor = numberOfSamplesToSend;
                }
            }

        }

        // Skips the rate unit byte and the three rate bytes.
        index = packetCounter+4;

        // Only offline mode sets this flag; semi-offline and online send 0.
        runningMode[index++] = (byte) (runParams.m_runningMode == EnumRunMode.en_runOffline ? 1 : 0);

        // Low three bytes of the count, big-endian: 70000, which is 0x011170, is sent as 01 11 70.
        System.arraycopy(ByteBuffer.allocate(4).putInt(numberOfSamplesToSend).array(),1, runningMode, index, 3);

        index += 3;
        runningMode[index++] = (byte) runParams.m_triggerMode.getVal();

        // Any trigger mode other than noTrigger writes three bytes: the channel byte and the
        // trigger level.
        if (runParams.m_triggerMode != EnumTriggerMode.noTrigger) {
            m_IsTriggerModeRun = true;

            // Bits 0 to 4 hold the channel, bit 5 flags a serial sensor, and bits 6 and 7 hold the
            // sub-channel. Channel 3, serial, sub-channel 1 gives 3 + 32 + 64 = 99.
            int chAndType = (runParams.m_triggerChannel & 0x1F);
            if (runParams.m_isTriggeringSerialSensor) {
                chAndType+= 32;
                chAndType += (runParams.m_triggerSubChannel << 6);
            }
            runningMode[index++] = (byte) chAndType;

            // Only the first two bytes of the big-endian IEEE float are sent, which are the sign,
            // exponent and top mantissa bits: 1.0f, which is 3F800000, is sent as 3F 80.
            myVal = ByteBuffer.allocate(4).putFloat(runParams.m_userSetTriggerLevel).array();


            System.arraycopy(myVal, 0, runningMode, index, 2);

            index += 2;

        }
        else{
            // trigger channel and level are left empty
            index += 3;
            // These three bytes stay zero from the array allocation.
            m_IsTriggerModeRun = false;
        }


        // Stored for the next build, whose sample count adjustment reads it.
        m_CurrentRunSamplesPerPacketPerSensor =  runParams.m_numberOfSamplesPerPacket;

        System.arraycopy(ByteBuffer.allocate(2).putShort(runParams.m_numberOfSamplesPerPacket).array(), 0, runningMode, index, 2);
        index += 2;


        runningMode[index++] = (byte) (m_CurrentRunTotalNumberOfChannels);

        // Cleared so each build lists only this run's sub-channels.
        m_RunningSubChannels.clear();

        m_CurrentRunTotalNumberOfSubChannels = 0;
        // Writes one channel byte and one type byte per channel while filling m_RunningSubChannels
        // in the same order.
        for(int sensorChannelCounter=0; sensorChannelCounter < m_CurrentRunTotalNumberOfChannels; sensorChannelCounter++){
            CommandParameters_run.SensorToSample sensorToSample = runParams.m_list_channelsToSample.get(sensorChannelCounter);
            int sensorChannel = sensorToSample.sensorChannel;
            int sensorType = sensorToSample.sensorType;
            runningMode[index++] = (byte) sensorChannel;

            if (sensorType == 4){
                    // For type 4 the enabled-sub-channel mask goes in the high nibble: mask 0101
                    // gives 4 + 0x50 = 0x54, and sub-channels 0 and 2 are added.
                    int subChannelBits = sensorToSample.bitwiseEnabledSubChannels;
                    sensorType += (subChannelBits <<4);
                    // Only bits 0 to 3 are checked here, though the sizing count uses every set
                    // bit of the mask.
                    for(int i=0;i<4;i++)
                    {

                        if (isBitEnabled(subChannelBits,i)) {


                            m_CurrentRunTotalNumberOfSubChannels++;
                            m_RunningSubChannels.add(new CommandParameters_run.SubChannelToSample((short) sensorToSample.sensorChannel, (short) i, (short) 4,sensorToSample.measurementIndex,sensorToSample.viewIndex));
                        }



                    }

            }else {
                // Maps the distance type to 3 so it fits in the type byte.
                if(sensorType == SENSOR_TYPE_DISTANCE){
                    sensorType = 3;
                }
                m_CurrentRunTotalNumberOfSubChannels++;
                m_RunningSubChannels.add(new CommandParameters_run.SubChannelToSample((short) sensorToSample.sensorChannel, (short) 0, (short) sensorType, sensorToSample.measurementIndex, sensorToSample.viewIndex));
            }

            // Written after the sub-channel scan so the type byte carries the nibble added for
            // type 4.
            runningMode[index++] = (byte) sensorType;
        }


        //system time
        if(Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion()) >= LabmatesHandler.LOGGER_VERSION)
        {
            // Same six GMT fields and encoding as the hello command.
            long  currentMillis =  System.currentTimeMillis();
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            time.setTimeInMillis(currentMillis);
            runningMode[index++] = (byte) time.get(Calendar.DAY_OF_MONTH);
            runningMode[index++] = (byte) time.get(Calendar.MONTH);
            runningMode[index++] = (byte) (time.get(Calendar.YEAR) -1900);
            runningMode[index++] = (byte) time.get(Calendar.HOUR);
            runningMode[index++] = (byte) time.get(Calendar.MINUTE);
            runningMode[index++] = (byte) time.get(Calendar.SECOND);




        }
        //sub channel measurement map and virtual sensors

        if((Utils.ParseDoubleLocale(LabmatesHandler.getInstance().getFirmWareVersion())) >= LabmatesHandler.LOGGER_VERSION_PROTOCOLV7_3) {
            // Any exception in this section, such as an index past the array end, is printed, the
            // remaining bytes stay zero and the message is still returned.
            try {


                // Two fixed bytes written before the sub-channel map.
                runningMode[index++] = (byte) 0b11100101;
                runningMode[index++] = (byte) 0b11100111;



                // Each entry is five bytes: channel, sub-channel, sensor id high and low byte, and
                // measurement index.
                for (int i = 0; i < m_RunningSubChannels.size(); i++)
                {
                    //get channel number and sub channel number
                    short cN = (short) m_RunningSubChannels.get(i).getChannelNumber();

                    short sCN =   (short) m_RunningSubChannels.get(i).getSubChannelNumber();

                    // Looks up the sensor on this exact sub-channel first, then on sub-channel 0
                    // of the same channel.
                    ConnectedSensorParameters csp = LabmatesHandler.getConnectedSensorParameters(LabmatesHandler.getInstance().getConnectedSensorList(),EnumSensors.EMPTY,(int)cN,(int) sCN);
                    if(csp == null)
                    {

                        csp = LabmatesHandler.getConnectedSensorParameters(LabmatesHandler.getInstance().getConnectedSensorList(),EnumSensors.EMPTY,(int)cN,0);
                    }


                    // If neither lookup finds a sensor, csp is null here and the entry carries the
                    // empty sensor id, so the rest of the map and virtual sensor section still follow.
                    int sensorId =   csp == null ? EnumSensors.EMPTY.getVal() : csp.getUserSensorId().getVal() ;
                    // Stays 0 unless a display sensor matches channel, sub-channel and sensor id;
                    // the first match wins.
                    int mI=0;
                    for(int measurment =0;measurment< runParams.displaySensors.size();measurment++){
                        CommandParameters_run.SensorRunParams sensorRunParams = runParams.displaySensors.get(measurment);
                        if(cN == sensorRunParams.m_SensorChannel && sCN == sensorRunParams.m_SensorSubChannel && sensorId == sensorRunParams.m_SensorId.getVal()){
                            mI = sensorRunParams.mMeasurementIndex;
                            break;
                        }
                    }





                    runningMode[index++] = (byte) cN;
                    runningMode[index++] = (byte) sCN;
                    runningMode[index++] = (byte) ((sensorId & 0xFF00) >> 8);
                    runningMode[index++] = (byte) ((sensorId & 0x00FF));
                    runningMode[index++] = (byte) mI;



                }



                // The count is cast to a byte; each virtual sensor then adds its channel and a
                // two-byte big-endian id.
                runningMode[index++] = (byte) runParams.virtualSensors.size();
                for(int sensorChannelCounter=0; sensorChannelCounter < runParams.virtualSensors.size(); sensorChannelCounter++){
                    runningMode[index++] = (byte) runParams.virtualSensors.get(sensorChannelCounter).m_SensorChannel;
                    runningMode[index++] = (byte) ((runParams.virtualSensors.get(sensorChannelCounter).getSensorId().getVal() & 0xFF00) >> 8);
                    runningMode[index++] = (byte) (runParams.virtualSensors.get(sensorChannelCounter).getSensorId().getVal() & 0x00FF);
                }



            } catch (Exception  e) {

                e.printStackTrace();
            }

        }
        // Runs for every firmware version: attaches the connected sensor info, even when null, and
        // a filter to each running sub-channel.
        ArrayList<ConnectedSensorParameters> connectedSensorList = LabmatesHandler.getInstance().getConnectedSensorList();
        for(int r = 0 ; r < m_RunningSubChannels.size() ; r++) {
            ConnectedSensorParameters connectedSensorParams = LabmatesHandler.getConnectedSensorParameters(connectedSensorList, EnumSensors.EMPTY, m_RunningSubChannels.get(r).getChannelNumber(), m_RunningSubChannels.get(r).getSubChannelNumber());
            m_RunningSubChannels.get(r).setConnectedSensorInfo(connectedSensorParams);
            // When no connected sensor is found, the filter setter is not called for that
            // sub-channel.
            if(connectedSensorParams != null)
            {
                double bwFreqValue = connectedSensorParams.getSensorInfo().getBWFilterFreq();
                // A frequency of -1 means no filtering, so the filter is set to null; otherwise
                // the filter is built for the run's samples per second.
                if(bwFreqValue != -1){
                    ButterWorthFilterFactory.ButterWorthFilter filter = ButterWorthFilterFactory.createFilter(bwFreqValue, LabmatesHandler.getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit));
                    m_RunningSubChannels.get(r).setFilter(filter);
                }
                else{
                    m_RunningSubChannels.get(r).setFilter(null);
                }

            }

        }

        // Logs the finished command as hex.
        Log.d("_COMMAND_",Utils.bytesToHex(runningMode));
        return runningMode;
    }

    /**
     * For each sensor, walks the bits set in its sub-channel mask in ascending order and adds one
     * measurement mask byte per sub-channel.
     */
    private ArrayList<Byte> getMeasurementsListOfSubchannels(ArrayList<CommandParameters_run.SensorToSample> sensorList, ArrayList<LabmatesHandler.ExperimentResultSingleData> subSerialDataResultsOrder,ArrayList<CommandParameters_run.SensorRunParams> displaySensors) {
        ArrayList<Byte> listOfMeasurementBySubs = new ArrayList<>();
        for (CommandParameters_run.SensorToSample sensorConnectd : sensorList){
            ArrayList<Short> subChannelList = getSubChannelListForChannel(sensorConnectd.bitwiseEnabledSubChannels);
            for(short subChannel : subChannelList){
                listOfMeasurementBySubs.add(getMeasurementsByteForSubChannel(sensorConnectd.sensorChannel, subChannel, subSerialDataResultsOrder,displaySensors));
            }
        }

        return listOfMeasurementBySubs;
    }

    /**
     * ORs one bit per result entry matching channel and sub-channel: measurement indexes 0 and 2
     * give 0b101. An index of 8 or more sets no bit once cast to a byte.
     */
    private byte getMeasurementsByteForSubChannel(int channel, int subchannel,  ArrayList<LabmatesHandler.ExperimentResultSingleData> subSerialDataResultsOrder,ArrayList<CommandParameters_run.SensorRunParams> displaySensors) {
        byte result = 0;
        for(LabmatesHandler.ExperimentResultSingleData data : subSerialDataResultsOrder){
            if(data.getChannelNumber() == channel && data.getSubChannelNumber() == subchannel ){


                byte d = (byte)(0b1 << data.getMeasurementIndex());
                result = (byte) (result | d);

            }
        }
        return result;
    }

    /**
     * Checks bits 0 to 7 only: a mask of 0b101 returns sub-channels 0 and 2.
     */
    private ArrayList<Short> getSubChannelListForChannel(int bitwiseEnabledSubChannels) {
        ArrayList<Short> subchannelList = new ArrayList<>();
        for(int i = 0; i < 8; i++){
            boolean isOn = (bitwiseEnabledSubChannels & (0b1 << i)) != 0;
            if(isOn)
                subchannelList.add((short) i);
        }
        return  subchannelList;

    }

    /**
     * Each bits &= bits-1 clears the lowest set bit, so the loop runs once per set bit: 0b1011
     * counts 3.
     */
    private int getNumberOfSubChannel(ArrayList<CommandParameters_run.SensorToSample> list_channelsToSample_subserial) {
        int count = 0;
        for(CommandParameters_run.SensorToSample sensorToSample : list_channelsToSample_subserial){
            int bits = sensorToSample.bitwiseEnabledSubChannels;
            while(bits != 0){
                bits &= bits-1;
                count++;
            }
        }
        return count;
    }

    /**
     * Same bit-per-measurement mask as the sub-channel variant, matched on channel only.
     */
    private byte getMeasurementForChannel(int channel, ArrayList<CommandParameters_run.SensorRunParams> displaySensors) {
        byte result = 0;
        for(CommandParameters_run.SensorRunParams sensorRunParams : displaySensors){
            if(sensorRunParams.m_SensorChannel == channel){
                result |= (byte) (0b1 << sensorRunParams.mMeasurementIndex);
            }
        }
        return result;
    }

    /**
     * Only the header is set; bytes 4 to 20 are filled by setParams_Set_Id_CmdToEinstein.
     */
    protected byte[] build_setId_CmdToEinstein (){
        // prebuild the full command
        byte[] message = new byte[21];//this is just to allocate room
        int dataLen =SET_ID_TO_EINSTEIN_MSG_SIZE;

        build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_SET_ID);

        return message;
    }

    /**
     * Layout is channel, a zero byte, source id 0 as one low byte, source ids 1 to 3 and
     * destination ids 0 to 3 as big-endian two-byte values, 21 bytes in all. Both id lists need at
     * least four entries.
     */
    protected byte[] setParams_Set_Id_CmdToEinstein (CLabMateManager.CommandParameters_setId params_setId){
        int index= 4 ;
        m_setId_CmdToEinstein[index++] = (byte) params_setId.sensorChannel ;
        m_setId_CmdToEinstein[index++] = 0 ;


        m_setId_CmdToEinstein[index++] = (byte) (params_setId.sourceRangeId.get(0) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) ((params_setId.sourceRangeId.get(1) >> 8) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) (params_setId.sourceRangeId.get(1)  & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) ((params_setId.sourceRangeId.get(2) >> 8) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) (params_setId.sourceRangeId.get(2)  & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) ((params_setId.sourceRangeId.get(3) >> 8) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) (params_setId.sourceRangeId.get(3) & 0xFF);


        m_setId_CmdToEinstein[index++] = (byte) ((params_setId.destRangeId.get(0) >> 8) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) (params_setId.destRangeId.get(0) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) ((params_setId.destRangeId.get(1) >> 8) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) (params_setId.destRangeId.get(1) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) ((params_setId.destRangeId.get(2)  >> 8) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) (params_setId.destRangeId.get(2) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) ((params_setId.destRangeId.get(3) >> 8) & 0xFF);
        m_setId_CmdToEinstein[index++] = (byte) (params_setId.destRangeId.get(3)& 0xFF);





        return m_setId_CmdToEinstein;
    }

    /**
     * Six bytes: header plus channel and range id, filled by setParams_Range_CmdToEinstein.
     */
    protected byte[] build_Range_CmdToEinstein(){
        // prebuild the full command
        byte[] message = new byte[6];//this is just to allocate room
        int dataLen =RANGE_TO_EINSTEIN_MSG_SIZE;

        build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_SET_SENSOR_RANGE);

        return message;
    }

    /**
     * Both values are truncated to a byte.
     */
    protected byte[] setParams_Range_CmdToEinstein (CLabMateManager.CommandParameters_setSensorRange params_sensorRange){
        m_Range_CmdToEinstein[4] = (byte) params_sensorRange.sensorChannel;
        m_Range_CmdToEinstein[5] = (byte) params_sensorRange.rangeId;


        return m_Range_CmdToEinstein ;
    }

    /**
     * Template for the pin and value bytes patched by setParams_OpenDigitalOut_CmdToEinstein.
     */
    protected byte[] build_OpenDigitalOut_CmdToEinstein(){
        // prebuild the full command
        byte[] message = new byte[6];//this is just to allocate room
        int dataLen =OPEN_DIGITAL_OUT_TO_EINSTEIN_MSG_SIZE;

        build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_OPEN_DIGITAL_OUT);

        return message;
    }



    /**
     * Returns 6, the full message length, not the array.
     */
    protected int  setParams_OpenDigitalOut_CmdToEinstein (int pin, byte val){

        m_OpenDigitalOut_cmd_To_Einstein[4] = (byte)pin;
        m_OpenDigitalOut_cmd_To_Einstein[5] = val;
        return 6;
    }


    /**
     * Allocates 9 fixed bytes plus the per-channel payload; the four bytes after the header stay
     * zero and the channel count goes at index 8.
     */
    protected byte[] build_TimingByTrigger_CmdToEinstein(CommandParameters_timingTrigger triggerParams){
        byte[] message = null;
        int numberOfChannels = triggerParams.m_list_channelsToSample.size();
        int sizeToAllocate = numberOfChannels * TIMING_BY_TRIGGER_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD;
        message = new byte[9 + sizeToAllocate];//this is just to allocate room
        int dataLen = TIMING_BY_TRIGGER_TO_EINSTEIN_MSG_STATIC_SIZE + sizeToAllocate;
        int shiftXbytes =  build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_TIMING_BY_TRIGGER);
        int index = shiftXbytes + 4;
        int numOfChannels = triggerParams.m_list_channelsToSample.size();
        message[index++] = (byte)numOfChannels;
        for(int i = 0; i < numOfChannels; i++){
            CommandParameters_timingTrigger.ChannelTypeTrigger channel = triggerParams.m_list_channelsToSample.get(i);
            int sensorType =  channel.m_sensorType;

            // Each channel writes channel, type, and the trigger value as a big-endian short: 300
            // becomes 01 2C.
            message[index++] = (byte) channel.m_sensorChannel;

            if (sensorType == 4){
                // Type 4 carries the trigger sub-channel in the high nibble, and the distance type
                // is mapped to 3, as in the run command.
                sensorType += (channel.m_triggerSubChannel << 4);
            }else if(sensorType == SENSOR_TYPE_DISTANCE){
                sensorType = 3;
            }

            message[index++] = (byte) sensorType;
            byte[] myVal = ByteBuffer.allocate(2).putShort((short) channel.m_triggerValue).array();
            message[index++] = myVal[0];
            message[index++] = myVal[1];
        }


        return message;
    }

    /**
     * Twenty bytes: header plus a 16-byte name field.
     */
    protected byte[] build_RenameBlackbox_CmdToEinstein(){
        // prebuild the full command
        byte[] message = new byte[20];//this is just to allocate room
        int dataLen =RENAME_BLACKBOX_TO_EINSTEIN_MSG_SIZE;

        build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_RENAME);

        return message;
    }

    /**
     * Nine-byte header-only template; setParams_SetFactoryCalibration_CmdToEinstein builds its own
     * message instead of patching this one.
     */
    protected byte[] build_FactoryCalibration_CmdToEinstein(){
        // prebuild the full command
        byte[] message = new byte[ 9];//this is just to allocate room

        int dataLen =SET_FACTORY_CALIBRATION_MSG_SIZE;

        build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_SET_CALIBRATION);

        return message;
    }


    /**
     * Bytes 4 to 7 hold fromPacket big-endian, so packet 258 is sent as 00 00 01 02 and the buffer
     * is full.
     */
    protected byte[] setParams_GetFrom_CmdToEinstein (CLabMateManager.CommandParameters_DownloadFrom inputDownloadFrom){
        // prebuild the full command
        byte[] message = new byte[8];//this is just to allocate room
        // The start packet follows as 4 big endian bytes; the 8th byte
        // stays 0.
        int shiftXbytes =  build_CmdToEinstein_Header(message, DOWNLOAD_FROM_MSG_SIZE, BLACKBOX_OPCODE_DOWNLOAD_FROM );
        int index = shiftXbytes;
        message[index++] = (byte) ((inputDownloadFrom.fromPacket>> 24) & 0xFF);
        message[index++] = (byte) ((inputDownloadFrom.fromPacket >> 16) & 0xFF);
        message[index++] = (byte) ((inputDownloadFrom.fromPacket >> 8) & 0xFF);
        message[index++] = (byte) (inputDownloadFrom.fromPacket & 0xFF);

        m_Download_From_Cmd_To_Einstein =  new byte[8] ;
        System.arraycopy(message, 0, m_Download_From_Cmd_To_Einstein, 0, message.length);

        return m_Download_From_Cmd_To_Einstein;
    }


    /**
     * Payload is 1, then channel, range, gain and offset, one byte each in bytes 4 to 8.
     */
    protected byte[] setParams_SetFactoryCalibration_CmdToEinstein (CLabMateManager.CommandParameters_setFactoryCalibration inputFactoryCalibrationParams){
        // prebuild the full command
        byte[] message = new byte[9];//this is just to allocate room
        int shiftXbytes =  build_CmdToEinstein_Header(message, SET_FACTORY_CALIBRATION_MSG_SIZE, BLACKBOX_OPCODE_SET_CALIBRATION );
        int index = shiftXbytes;

        message[index++] = (byte)0x01;
        message[index++] = inputFactoryCalibrationParams.getChannelNumber();

        message[index++] = inputFactoryCalibrationParams.getRangeNumber();

        message[index++] = inputFactoryCalibrationParams.getGain();

        message[index++] = inputFactoryCalibrationParams.getOffset();

        m_Factory_Calibration_CmdToEinstein =  new byte[ 9] ;

        System.arraycopy(message, 0, m_Factory_Calibration_CmdToEinstein, 0, message.length);

        return m_Factory_Calibration_CmdToEinstein;
    }

    /**
     * The name is encoded with the platform default charset and truncated to 16 bytes.
     */
    protected byte[] setParams_RenameBlackbox_CmdToEinstein (String new_name){
        byte[] name =new_name.getBytes();

        // If the name is 16 bytes or longer, the clearing loop below does not run.
        System.arraycopy(name, 0, m_RenameBlackbox_CmdToEinstein, 4, Math.min(name.length,16));

        // clear the rest of the 16 byte name field
        for (int i = 4+name.length; i < 4 + 16; i++) {

            // Zeroes what is left of a longer previous name, because the template is reused.
            m_RenameBlackbox_CmdToEinstein[i] = 0;

        }
        return m_RenameBlackbox_CmdToEinstein;
    }

    //*************Bootloader commands

    protected byte[] build_BootloaderInfo_CmdToEinstein(){
        // Ten bytes: header, major and minor version, and a four-byte file length.
        byte[] message = new byte[10];
        int dataLen =BOOTLOADER_INFO_TO_EINSTEIN_MSG_SIZE;
        build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_BOOTLOADER_INFO);

        return message;
    }

    /**
     * The version is split at the decimal point: 2.5 gives major 2 and minor (2.5 - 2) * 100 = 50,
     * with both values truncated.
     */
    protected byte[] setParams_BootloaderInfo_CmdToEinstein (CLabMateManager.CommandParameters_bootloader_info inputBootFileInfo){
        byte[] subMessage = null;
        m_bootloaderFileLengthInBytes = inputBootFileInfo.getFileLength();
        double version = inputBootFileInfo.getFileVersion();
        byte major_version = (byte) version;
        byte minor_version = (byte) ((version - major_version) *100);
        int index = 4; // header is 4 bytes

        m_BootloaderInfo_CmdToEinstein[index++] = major_version;
        m_BootloaderInfo_CmdToEinstein[index++] = minor_version;
        // The length is cast to int and written big-endian into bytes 6 to 9.
        subMessage = ByteBuffer.allocate(4).putInt((int) m_bootloaderFileLengthInBytes).array();
        System.arraycopy(subMessage, 0, m_BootloaderInfo_CmdToEinstein, index, subMessage.length);


        return m_BootloaderInfo_CmdToEinstein;
    }

    /**
     * The header length byte is 0; bytes 4 and 5 hold the packet number and bytes 6 and 7 the
     * buffer length, both big-endian shorts, then the data follows. The array is exactly 8 plus
     * the data size.
     */
    protected byte[] build_BootLoaderFwDataPacket_CmdToEinstein(CLabMateManager.CommandParameters_bootloader_dataPacket inputParams){
        // prebuild the full command
        byte[] message = new byte[8+inputParams.m_buffer.length];//this is just to allocate room
        byte[] subMessage = null;
        int index = build_CmdToEinstein_Header(message, 0, BLACKBOX_OPCODE_BOOTLOADER_FW_DATA_PACKET);

        subMessage = ByteBuffer.allocate(2).putShort((short)inputParams.currentPacketNumber).array();
        System.arraycopy(subMessage, 0, message, index, subMessage.length);

        index += subMessage.length;

        subMessage = ByteBuffer.allocate(2).putShort((short)inputParams.m_buffer.length).array();
        System.arraycopy(subMessage, 0, message, index, subMessage.length);

        index += subMessage.length;

        System.arraycopy(inputParams.m_buffer, 0, message, index, inputParams.m_buffer.length);

        return message;
    }

    /**
     * Six bytes: header plus a two-byte final packet number.
     */
    protected byte[] build_BootloaderEnd_CmdToEinstein(){
        // prebuild the full command
        byte[] message = new byte[6];//this is just to allocate room
        int dataLen =BOOTLOADER_END_TO_EINSTEIN_MSG_SIZE;
        build_CmdToEinstein_Header(message, dataLen, BLACKBOX_OPCODE_BOOTLOADER_END);

        return message;
    }

    /**
     * Writes the packet number big-endian into bytes 4 and 5.
     */
    protected byte[] setParams_BootloaderEnd_CmdToEinstein (short final_BootPacket_Number){
        byte[] subMessage = null;
        subMessage = ByteBuffer.allocate(2).putShort(final_BootPacket_Number).array();
        System.arraycopy(subMessage, 0, m_BootloaderEnd_CmdToEinstein, 4, subMessage.length);
        return m_BootloaderEnd_CmdToEinstein;
    }


    /**
     * 29-byte header-only message built fresh on each call; it is not among the constructor
     * templates.
     */
    protected byte[] build_LED_CmdToMate(){
        // prebuild the full command
        byte[] message = new byte[29];//this is just to allocate room
        int dataLen =LED_TO_MATE_MSG_SIZE;
        build_CmdToEinstein_Header(message, dataLen, BLACK_BOX_OPCODE_LED);
        return message;
    }

    /**
     * Seven bytes: header plus on period, off period and repetitions.
     */
    protected byte[] build_Buzzer_CmdToMate(){
        // prebuild the full command
        byte[] message = new byte[7];//this is just to allocate room
        int dataLen =BUZZER_TO_MATE_MSG_SIZE;
        build_CmdToEinstein_Header(message, dataLen, BLACK_BOX_OPCODE_BUZZER);
        return message;
    }

    /**
     * Patches bytes 4 to 6 of the shared template in that order.
     */
    protected byte[] setParams_Buzzer_CmdToMate(CLabMateManager.CommandParameters_Buzzer params_setBuzzer ){
        m_Buzzer_CmdToMate[4] = params_setBuzzer.getOnPeriod();
        m_Buzzer_CmdToMate[5] = params_setBuzzer.getOffPeriod();
        m_Buzzer_CmdToMate[6] = params_setBuzzer.getRepetitions();
        return m_Buzzer_CmdToMate;
    }

    //allocate all messages
    private void buildMessagesTemplates(){
        //define the messages that are static only and data from LabMAte is changing


        m_Goodbye_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_GOODBYE);
        // Called from the constructor, so these builders run before any subclass constructor body
        // and cannot rely on subclass fields.
        m_Stop_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_STOP);
        m_Status_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_STATUS);
        m_Shutdown_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_SHUTTING_DOWN);
        m_LockUnlock_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_LOCK_LOGGER);
        m_DownloadData_CmdToEinstein = build_Download_CmdToEinstein(BLACKBOX_OPCODE_DOWNLOAD);

        m_KeepAlive_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_KEEP_ALIVE);

        //bootloader commands
        m_EnterBootloaderMode_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_ENTER_BOOTLOADER);
        m_EnterDfuMode_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_ENTER_DFU_MODE);
        m_JumpFromBootToApp_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_JUMP_FROM_BOOT_TO_APP);

        m_Hello_CmdToEinstein = build_Hello_CmdToEinstein();
        m_Range_CmdToEinstein = build_Range_CmdToEinstein();
        m_setId_CmdToEinstein = build_setId_CmdToEinstein();
        m_OpenDigitalOut_cmd_To_Einstein = build_OpenDigitalOut_CmdToEinstein();
        m_RenameBlackbox_CmdToEinstein =  build_RenameBlackbox_CmdToEinstein();
        //bootloader commands
        m_BootloaderInfo_CmdToEinstein =  build_BootloaderInfo_CmdToEinstein();
        m_BootloaderEnd_CmdToEinstein = build_BootloaderEnd_CmdToEinstein();

        //Data for Mate
        m_Buzzer_CmdToMate = build_Buzzer_CmdToMate();



        // Uses the four-byte header-only form like the other status-style commands.
        m_Battery_Status_CmdToEinstein = build_Simple_CmdToEinstein(BLACKBOX_OPCODE_BATTERY_STATUS);

    }

    /**
     * The interval is 1/rate seconds, times 60 for minutes or 3600 for hours: 10 per second gives
     * 0.1 s, 5 per minute gives 12 s, 2 per hour gives 1800 s. Other units keep the per-second
     * value.
     */
    private void setCurrentExpRate(int rate, int rateUnit) {
        currentExp_TimeUntilNextSampleInSec = 1.0f / rate;
        switch (rateUnit) {
            case SAMPLING_RATE_UNIT_MINUTES: // minute
                currentExp_TimeUntilNextSampleInSec *= 60;
                break;
            case SAMPLING_RATE_UNIT_HOURS: // hour
                currentExp_TimeUntilNextSampleInSec *= 3600;
                break;
            default:
                break;
        }

    }

    /**
     * Must run before packet buffers are requested, because it clears the shared pool and refills
     * it with buffer sets of views times samples per view.
     */
    void initBeforeRunExperiment(EnumRunMode runMode, boolean checkResultBoundaries, int numberOfSamplesPerPackage,int numberOfPackageBuffers, ArrayList<LabmatesHandler.ExperimentResultSingleData> experimentResultOrder){
        m_CurrentRunTotalNumberOfViews = experimentResultOrder.size();
        m_samplesPerViewInPacket = numberOfSamplesPerPackage;
        m_ExperimentResultsOrder = experimentResultOrder;
        m_CheckResultBoundaries = checkResultBoundaries;
        que_freeDataBuffers.clear();
        // Semi-offline runs preload numberOfPackageBuffers sets; every other mode preloads one,
        // and getDataBuffersForPacket allocates more on demand.
        if(runMode == EnumRunMode.en_runSemiOffline){
            for(int i=0;i<numberOfPackageBuffers;i++){
                que_freeDataBuffers.add(createNewPacketDataBuffers(m_CurrentRunTotalNumberOfViews, m_samplesPerViewInPacket));
            }
        }else{
            que_freeDataBuffers.add(createNewPacketDataBuffers(m_CurrentRunTotalNumberOfViews, m_samplesPerViewInPacket));
        }
        // The trigger index is searched only while it is still -1. Without a break, the last entry
        // with the trigger sensor id wins.
        if(CBlackBoxDataConverter.DataTrigger.sTriggerResultOrderIndex == -1){
            for (int index = 0; index < experimentResultOrder.size(); index++) {
                LabmatesHandler.ExperimentResultSingleData experimentResultSingleData = experimentResultOrder.get(index);
                if (experimentResultSingleData.getSensorId() == CBlackBoxDataConverter.DataTrigger.sTriggerSensorId) {
                    CBlackBoxDataConverter.DataTrigger.sTriggerResultOrderIndex= index;
                }
            }
        }

    }

    int getNumberOfSamplesPerExp() {
        return m_CurrentRunTotalNumberOfSamplesPerSensor;
    }

    /**
     * Each set holds one float array per view. A negative size throws, which is caught and
     * printed, and the list built so far is returned.
     */
    private static ArrayList<float[]> createNewPacketDataBuffers(int m_CurrentRunTotalNumberOfViews, int numberOfSamplesPerViewInPackage) {
        ArrayList<float[]> list = new ArrayList<>(m_CurrentRunTotalNumberOfViews);
        try {
            for(int i=0;i<m_CurrentRunTotalNumberOfViews;i++){
                list.add(new float[numberOfSamplesPerViewInPackage]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A pooled set is returned whatever sizes are passed; the sizes matter only when the pool is
     * empty and a new set is allocated.
     */
    static ArrayList<float[]> getDataBuffersForPacket(int m_CurrentRunTotalNumberOfViews, int numberOfSamplesPerViewInPackage){
        ArrayList<float[]> newPacketBuffer = que_freeDataBuffers.poll();
        if(newPacketBuffer == null)
            newPacketBuffer = createNewPacketDataBuffers(m_CurrentRunTotalNumberOfViews, numberOfSamplesPerViewInPackage);
        return newPacketBuffer;
    }

    /**
     * Puts a set back for reuse without clearing its contents.
     */
    static void recycleDataPacketBuffers(ArrayList<float[]>  packetBuffers) {
        que_freeDataBuffers.add(packetBuffers);
    }

    /**
     * Supplies the received count that build_Run_CmdToEinstein subtracts when resending a run
     * after a logger reset.
     */
    abstract  int getReceivedPacketsCount();

    /**
     * Because the test is greater than zero, index 31, whose mask is negative, always returns
     * false; indexes 0 to 30 work as expected.
     */
    public boolean isBitEnabled(int bits, int index){
        return (bits & (1 << index)) > 0 ? true : false;
    }

}
