/*
 * Flashes a bootloader image onto a USB device in DFU mode by replaying a fixed script of control
 * transfers. Each script row holds an eight-byte setup packet written as hex, plus the exact reply
 * expected back. flashBootloader picks a hex asset from the static bootFlavour and has it parsed
 * into chunks. It then rebuilds the 450-row script, coaxes the device back to DFU idle, and runs
 * the script through dfuFlashProc, which splices the next chunk into each "FF" placeholder row. A
 * failed pass is followed by the closing script and a retry, for at most four passes, and all
 * requests share one static controlTransferParams whose fields and buffer are overwritten per
 * call, so calls must not overlap.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Singleton obtained through getInstance; the name tables and the flash script live on the
 * instance, while the transfer object and bootFlavour are static and outlive release.
 */
final class DfuUpdate_Protocol {

    /**
     * Progress callback: dfuFlashProc calls it with the row index just before that row is sent, so
     * for the flash script the index runs from 0 to DFU_TRANSMITIONS_AMOUNT - 1 and index n means
     * rows 0 to n - 1 are done.
     */
    interface I_DfuProtocolEvents {
        void onTransmissionEnded(int index);
    }

    private static DfuUpdate_Protocol m_instance = null;

    private final static String TAG = "DfuUpdate_Protocol";

    private static final boolean printIO = false;

    /**
     * DFU request codes; the second byte of each script setup string uses these values, for
     * example "A1 03 ..." is DFU_CMD_GETSTATUS and "21 06 ..." is DFU_CMD_ABORT.
     */
    final static int    DFU_CMD_DETACH          = 0;
    final static int    DFU_CMD_DNLOAD          = 1;
    final static int    DFU_CMD_UPLOAD          = 2;
    final static int    DFU_CMD_GETSTATUS       = 3;
    final static int    DFU_CMD_CLRSTATUS       = 4;
    final static int    DFU_CMD_GETSTATE        = 5;
    final static int    DFU_CMD_ABORT           = 6;
    /**
     * Row count of the flash script; generateBootladerSendAndRecive_1_35_zeros fills exactly this
     * many rows.
     */
    final static int    DFU_TRANSMITIONS_AMOUNT = 450;

    /**
     * Results of flashBootloader: zero on success, a distinct negative value for each failure
     * kind.
     */
    static final int FLASH_FAILED_NULL_PARAMETERS       = -3;
    static final int FLASH_FAILED_NO_LOGGER_CONNECTED   = -4;
    static final int FLASH_FAILED_UNKOWN_FAILURE        = -1;
    static final int FLASH_FAILED_INVALID_STATE          = -2;
    static final int FLASH_FAILED_INVALID_PARSED_DATA   = -5;
    static final int FLASH_SUCCESSFUL               = 0;


    // DFU State Machine States
    private static final int STATE_APP_IDLE         = 0x00;  //strig idx: a0 or a1
    private static final int STATE_APP_DETACH       = 0x01;  //strig idx: a1
    private static final int STATE_DFU_IDLE         = 0x02;  //strig idx: a2 or f2
    private static final int STATE_DFU_DOWNLOAD_SYNC= 0x03;  //strig idx: a3
    private static final int STATE_DFU_DOWNLOAD_BUSY= 0x04;  //strig idx: a4 or fe43
    private static final int STATE_DFU_DOWNLOAD_IDLE= 0x05;  //strig idx: a5
    private static final int STATE_DFU_MANIFEST_SYNC= 0x06;  //strig idx: a6
    private static final int STATE_DFU_MANIFEST     = 0x07;  //strig idx: a7
    private static final int STATE_DFU_MANIFEST_WAIT_RESET     = 0x08;  //strig idx: a8
    private static final int STATE_DFU_UPLOAD_IDLE  = 0x09;  //strig idx: a9
    private static final int STATE_DFU_ERROR        = 0x0A;  //strig idx: aa

    private static final String shortStatusRes = "09 02 36 00 01 01 00 C0 32";
    private static final String longStatusRes = "09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01";

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * One control transfer's setup fields plus a 2048-byte buffer that carries the outgoing
     * payload for OUT requests and receives the reply for IN requests; 2048 is the largest data
     * length the script uses (wLength 0x0800 on block downloads).
     */
    private static class controlTransferParams
    {
        int requestType;
        int request;
        int value;
        int index;
        int dataLength;
        int timeOut;
        byte[] buff = new byte[2048];

        /**
         * Returns the byte count from controlTransfer, a negative value on failure, or -10 when an
         * expected reply was given and the bytes in buff do not match it; with cmpRes null no
         * comparison is made.
         */
        int sendContolTrasfer(UsbDeviceConnection devCon, String cmpRes) {
            int response = - 1;
            // Only a negative result is retried; a short but non-negative count ends the loop at
            // once and is left to the caller to judge. After five negative results the last one is
            // kept.
            for(int retry_counter = 0 ; retry_counter < 5; retry_counter++) {  //retry the transfer up to 5 times
                if(dataLength == 0) { //in case no data chunk to transfer then do not pass the buffer.
                    response = devCon.controlTransfer(requestType, request, value, index, null, dataLength, timeOut);
                } else {
                    response = devCon.controlTransfer(requestType, request, value, index, buff, dataLength, timeOut);
                }

                if(response >= 0) {
                    break;
                }
            }


            // Only the first response bytes of buff are compared. For a download with data the
            // buffer still holds the bytes just sent, so the check is against the payload the row
            // itself supplied; with a result of zero or less readAns is empty.
            final String readAns = (response > 0) ? Utils.bytesToHex(Arrays.copyOf(buff,response)) : "" ;

            String res = cmpRes;
            if(res != null)
            {
                // Trailing spaces are dropped so an expected string ending in a space can still
                // match the hex text of the reply.
                if(res.length() > 0) {  //trim trailing spaces
                    while (res.charAt(res.length() - 1) == ' ')
                        res = res.substring(0, res.length() - 1);
                }
                // Any mismatch, including a failed transfer when a non-empty reply was expected,
                // becomes -10, which callers treat like any other negative result.
                if(!res.equals(readAns)) {
                    return - 10;
                }
            }

            return response;
        }

        private void setTransferParams(int rt, int r, int v, int ind, int dl, int tOut)
        {
            requestType = rt;
            request = r;
            value = v;
            index = ind;
            dataLength = dl;
            timeOut = tOut;
        }
    }

    /**
     * Single shared object returned by stringToTransferParams; each request overwrites its fields,
     * and a status reply stays in its buffer only until the next transfer.
     */
    private static controlTransferParams ctp = new controlTransferParams();

    /**
     * Code-to-name tables for the status and state bytes of a GETSTATUS reply, filled by the
     * constructor.
     */
    private SparseArray<String> DFU_STATUS_MAP = new SparseArray<String>();
    private SparseArray<String> DFU_STATE_MAP  = new SparseArray<String>();

    /**
     * Selects which hex asset getBootloaderFlashDataList opens; being static, it must be set
     * before flashBootloader and survives release and getInstance.
     */
    static DfuUpdate_Enum_BootFlavours bootFlavour = DfuUpdate_Enum_BootFlavours.boot_latest;

    /**
     * Built afresh by each flashBootloader call with exactly DFU_TRANSMITIONS_AMOUNT (450) rows.
     * dfuFlashProc rewrites its "FF" rows in place.
     */
    private String[][] DeviceSendAndRecive_bootloader_padded_withZeros;

    /**
     * Closing sequence run after a failed flash pass and as the last stage of
     * recoverBackToIdleState: two status reads expecting download-idle (state 05) with zero poll
     * time, DFU_CMD_ABORT, then a status read expecting DFU idle (state 02). dfuFlashProc stops at
     * the first mismatching reply, so if the device is not in download-idle the abort row is never
     * sent.
     */
    String[][] DeviceSendAndRecive_endDataTransmission =
            new String[][]{

                    {"A1 03 00 00 00 00 06 00","00 00 00 00 05 00"},               //flash_getStatus
                    {"A1 03 00 00 00 00 06 00","00 00 00 00 05 00"},               //flash_getStatus
                    {"21 06 00 00 00 00 00 00",""},             //flash_abort
                    {"A1 03 00 00 00 00 06 00","00 00 00 00 02 00"},               //flash_getStatus
            };

    /**
     * The first four rows read 9 and then 0x36 = 54 bytes with the "80 06" request, the 9-byte
     * answer being the start of the 54-byte one. Status and state checks for DFU idle follow, then
     * a zero-length DFU_CMD_DNLOAD and a final status read expecting state 07.
     */
    String[][] DeviceSendAndRecive_exitDfu =
            new String[][]{

                    {"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32"},
                    {"80 06 00 02 00 00 36 00",
                            "09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 " +
                                    "00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02" +
                                    " 07 09 21 0B FF 00 00 08 1A 01"},

                    {"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32"},
                    {"80 06 00 02 00 00 36 00",
                            "09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 " +
                                    "00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02" +
                                    " 07 09 21 0B FF 00 00 08 1A 01"},

                    {"A1 03 00 00 00 00 06 00","00 00 00 00 02 00"},               //flash_getStatus
                    {"A1 03 00 00 00 00 06 00","00 00 00 00 02 00"},               //flash_getStatus
                    {"A1 05 00 00 00 00 01 00","02"},                    //flash_getState
                    {"21 01 00 00 00 00 00 00",""},             //exit dfu
                    {"A1 03 00 00 00 00 06 00","00 01 00 00 07 00"},               //flash_getStatus
            };



    /**
     * Fills the status and state name tables and builds an initial flash script; flashBootloader
     * builds its own again before each flash.
     */
    private DfuUpdate_Protocol() {
        DFU_STATUS_MAP.clear();
        DFU_STATUS_MAP.put(0x00, "DFU_STATUS_OK");
        DFU_STATUS_MAP.put(0x01, "DFU_STATUS_ERROR_TARGET");
        DFU_STATUS_MAP.put(0x02, "DFU_STATUS_ERROR_FILE");
        DFU_STATUS_MAP.put(0x03, "DFU_STATUS_ERROR_WRITE");
        DFU_STATUS_MAP.put(0x04, "DFU_STATUS_ERROR_ERASE");
        DFU_STATUS_MAP.put(0x05, "DFU_STATUS_ERROR_CHECK_ERASED");
        DFU_STATUS_MAP.put(0x06, "DFU_STATUS_ERROR_PROG");
        DFU_STATUS_MAP.put(0x07, "DFU_STATUS_ERROR_VERIFY");
        DFU_STATUS_MAP.put(0x08, "DFU_STATUS_ERROR_ADDRESS");
        DFU_STATUS_MAP.put(0x09, "DFU_STATUS_ERROR_NOTDONE");
        DFU_STATUS_MAP.put(0x0A, "DFU_STATUS_ERROR_FIRMWARE");
        DFU_STATUS_MAP.put(0x0B, "DFU_STATUS_ERROR_VENDOR");
        DFU_STATUS_MAP.put(0x0C, "DFU_STATUS_ERROR_USBR");
        DFU_STATUS_MAP.put(0x0D, "DFU_STATUS_ERROR_POR");
        DFU_STATUS_MAP.put(0x0E, "DFU_STATUS_ERROR_UNKNOWN");
        DFU_STATUS_MAP.put(0x0F, "DFU_STATUS_ERROR_STALLEDPKT");


        DFU_STATE_MAP.clear();
        DFU_STATE_MAP.put(0x00, "STATE_APP_IDLE");
        DFU_STATE_MAP.put(0x01, "STATE_APP_DETACH");
        DFU_STATE_MAP.put(0x02, "STATE_DFU_IDLE");
        DFU_STATE_MAP.put(0x03, "STATE_DFU_DOWNLOAD_SYNC");
        DFU_STATE_MAP.put(0x04, "STATE_DFU_DOWNLOAD_BUSY");
        DFU_STATE_MAP.put(0x05, "STATE_DFU_DOWNLOAD_IDLE");
        DFU_STATE_MAP.put(0x06, "STATE_DFU_MANIFEST_SYNC");
        DFU_STATE_MAP.put(0x07, "STATE_DFU_MANIFEST");
        DFU_STATE_MAP.put(0x08, "STATE_DFU_MANIFEST_WAIT_RESET");
        DFU_STATE_MAP.put(0x09, "STATE_DFU_UPLOAD_IDLE");
        DFU_STATE_MAP.put(0x0A, "STATE_DFU_ERROR");

        DeviceSendAndRecive_bootloader_padded_withZeros = generateBootladerSendAndRecive_1_35_zeros();
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls get the same
     * object.
     */
    synchronized static DfuUpdate_Protocol getInstance() {
        if (m_instance == null) {
            m_instance = new DfuUpdate_Protocol();
        }

        return m_instance;
    }

    /**
     * Drops the instance so the next getInstance builds fresh tables and a fresh script; the
     * static transfer object and bootFlavour are left as they are.
     */
    static void release() {
        m_instance = null;

    }

    /**
     * Sends a zero-length DFU_CMD_DNLOAD through sendDfuCmd and ignores whether the status
     * sequence after it matched.
     */
    void exitDfuMode(UsbDeviceConnection usbConn) {
        String exitDfuMode = "21 01 00 00 00 00 00 00";
        sendDfuCmd(usbConn, exitDfuMode);
    }

    /**
     * Sends one command with no data and no reply check, then needs two status reads: the first
     * must report download-busy (04), the second download-idle (05). Each status read sleeps for
     * the poll time the device reports, so this can block.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean sendDfuCmd(UsbDeviceConnection usbConn, String analyzingType) {
        controlTransferParams ctp = stringToTransferParams(analyzingType);

        if(ctp.sendContolTrasfer(usbConn,null) < 0) {
            return false;
        }

        int dr_status = sendRequst_getStatus(usbConn);
        if(dr_status != STATE_DFU_DOWNLOAD_BUSY) {
            return false;
        }

        dr_status = sendRequst_getStatus(usbConn);
        return dr_status == STATE_DFU_DOWNLOAD_IDLE;

    }


    /**
     * Returns FLASH_SUCCESSFUL or the FLASH_FAILED code of the last pass. Exceptions thrown while
     * running the script, such as running out of parsed chunks, are not caught here.
     */
    int flashBootloader(Context context,UsbDeviceConnection usbConn, I_DfuProtocolEvents eventsClass) {
        if(context == null || usbConn == null) {
            return FLASH_FAILED_NULL_PARAMETERS;
        }

        int result;
        int retry = 0;

        // Parsed once per call; dfuFlashProc removes one chunk from this list for each placeholder
        // row it fills.
        ArrayList<String> bootLoaderDataList = getBootloaderFlashDataList(context);
        if(bootLoaderDataList == null) {
            return FLASH_FAILED_INVALID_PARSED_DATA;
        }
        // Rebuilt because a previous call wrote its chunks into the placeholder rows; a fresh
        // script restores every "FF" so the new list is consumed from its start.
        DeviceSendAndRecive_bootloader_padded_withZeros = generateBootladerSendAndRecive_1_35_zeros();

        // retry starts at 0 and is incremented after each failed pass; values 1, 2 and 3 pass the
        // check and 4 does not, so there are at most four passes. A retry reuses this script,
        // whose filled rows keep their chunks and resend the same data without drawing from the
        // list.
        do {

            if(!recoverBackToIdleState(usbConn)) {
                return FLASH_FAILED_UNKOWN_FAILURE;
            }

            result = dfuFlashProc(usbConn, DeviceSendAndRecive_bootloader_padded_withZeros,eventsClass,bootLoaderDataList);

            // The closing script's result is ignored; the next pass's recoverBackToIdleState
            // decides whether flashing can go on.
            if (result != FLASH_SUCCESSFUL) { // end the data transmission before retrying
                dfuFlashProc(usbConn, DeviceSendAndRecive_endDataTransmission,null,null);
            } else {
                break;
            }

        } while(++retry <= 3);

        return result;
    }

    /**
     * Escalates until a status read reports DFU idle (02): a plain check, then clear error and
     * clear status, then abort, and finally the closing script plus another clear. Returns true as
     * soon as a stage ends in idle; only the last stage can return false. Each status read sleeps
     * for the device's reported poll time.
     */
    private boolean recoverBackToIdleState(UsbDeviceConnection usbConn) {
        int result = sendRequst_getStatus(usbConn);
        if(result != STATE_DFU_IDLE) {
            sendRequst_clrError(usbConn);
            sendRequst_clrStatus(usbConn);
            result = sendRequst_getStatus(usbConn);
            if(result != STATE_DFU_IDLE)    {
                sendRequst_abort(usbConn);
                result = sendRequst_getStatus(usbConn);
                if(result != STATE_DFU_IDLE)    {
                    // The closing script's own status rows pass only from download-idle; its
                    // result is ignored, and the clear and status read follow either way.
                    dfuFlashProc(usbConn, DeviceSendAndRecive_endDataTransmission,null,null);
                    sendRequst_clrError(usbConn);
                    sendRequst_clrStatus(usbConn);
                    result = sendRequst_getStatus(usbConn);
                    return result == STATE_DFU_IDLE;
                }
            }
        }

        return true;
    }

    /**
     * Runs the rows in order and returns FLASH_SUCCESSFUL only if every row got its expected reply
     * with a byte count equal to its data length; the first failing row ends the pass.
     * bootLoaderDataList may be null only when the script has no "FF" rows, as with the closing
     * script.
     */
    private int dfuFlashProc(UsbDeviceConnection usbConn, String[][] devSendAndRecive,
                             I_DfuProtocolEvents eventsClass, ArrayList<String> bootLoaderDataList) {

        for(int dfu_idx = 0; dfu_idx < devSendAndRecive.length; dfu_idx++) {

            if (eventsClass != null)    {
                // Sends an update to the client.
                send_dfu_transmissionNotificationToClient(eventsClass,dfu_idx);
            }

            // Decodes this row's setup string into the shared transfer object, which also sets the
            // data length used below.
            controlTransferParams ctp = stringToTransferParams(devSendAndRecive[dfu_idx][0]);

            // Only class OUT requests with data (requestType 0x21) carry a payload; their second
            // column is both the bytes to send and the string the reply check compares against.
            if(ctp.requestType == 0x21 && ctp.dataLength > 0) {
                String str = devSendAndRecive[dfu_idx][1];
                String[] strSplit = str.split(" ");
                // "FF" placeholder is replaced by the next chunk of the parsed bootloader data
                if(strSplit.length == 1 && strSplit[0].equals("FF")) {
                    // The row is rewritten in place, so the chunk also becomes the expected string
                    // for the check and stays in the row on a retry. The list must hold a chunk
                    // for each unfilled placeholder, or get(0) throws.
                    devSendAndRecive[dfu_idx][1] = bootLoaderDataList.get(0);
                    str = devSendAndRecive[dfu_idx][1];
                    strSplit = str.split(" ");
                    bootLoaderDataList.remove(0);
                }
                int iHex;

                // Exactly dataLength tokens are parsed, so the row needs at least that many hex
                // bytes: 5 for the small downloads, 2048 for block downloads.
                for(int ii = 0; ii < ctp.dataLength; ii++) {
                    iHex = Integer.valueOf(strSplit[ii],16);
                    ctp.buff[ii] = (byte)iHex;
                }
            }

            // The row's second column is passed as the expected reply, so a mismatch comes back as
            // -10.
            int response = ctp.sendContolTrasfer(usbConn,devSendAndRecive[dfu_idx][1]);
            // The status of a non-failed read is checked before the transfer result. An error state (0A) only triggers
            // a clear-error and does not stop the pass by itself. Any state other than idle,
            // download-busy, download-idle or manifest aborts with FLASH_FAILED_INVALID_STATE.
            if(isStatusRequest(ctp) && response >= 0) {
                // Current status of the dfu transmition
                int currentStatus = dfu_parseStatusResponse(ctp.buff, ctp.dataLength);
                // Parsing the status also sleeps for the poll time in the reply, which paces the
                // script: a row expecting "00 40 00 00 04 00" waits 0x40 = 64 ms, one expecting
                // "00 70 03 00 04 00" waits 0x0370 = 880 ms.
                if(currentStatus == STATE_DFU_ERROR) {
                    sendRequst_clrError(usbConn);
                } else if((currentStatus != STATE_DFU_IDLE)
                            && (currentStatus != STATE_DFU_DOWNLOAD_BUSY)
                            && (currentStatus != STATE_DFU_DOWNLOAD_IDLE)
                            && (currentStatus != STATE_DFU_MANIFEST)) {
                    return FLASH_FAILED_INVALID_STATE;
                }
            }

            // Covers both a failed transfer and a reply mismatch (-10).
            if(response < 0) {
                return FLASH_FAILED_UNKOWN_FAILURE;
            }

            // A short read or write also fails the pass; a 2048-byte block must be taken in full.
            if(response != ctp.dataLength) {
                return FLASH_FAILED_UNKOWN_FAILURE;
            }
        }




        return FLASH_SUCCESSFUL; //Successful flashing.
    }

    /**
     * Forwards the row index to the listener; dfuFlashProc checks eventsClass for null before
     * calling.
     */
    static void send_dfu_transmissionNotificationToClient(I_DfuProtocolEvents eventsClass, int dfu_idx) {

        eventsClass.onTransmissionEnded(dfu_idx);
    }


    /**
     * Opens the hex asset for the current bootFlavour and parses it into chunks; some flavours
     * share a file, and any flavour not listed gets the latest image. Any exception, such as a
     * missing asset or a parse error, yields null, which flashBootloader reports as
     * FLASH_FAILED_INVALID_PARSED_DATA.
     */
    private ArrayList<String> getBootloaderFlashDataList(Context context) {

        ArrayList<String> bootLoaderDataList = null;
        try {
            context.getResources();
            InputStream isBootLoader;
            switch (bootFlavour) {
                case boot_1_21_fw_2_07:
                case boot_1_21_fw_2_01:
                    isBootLoader = context.getAssets().open("old_boot_1_21.hex");
                    break;

                case boot_1_25_fw_2_07:
                    isBootLoader = context.getAssets().open("old_boot_1_25.hex");
                    break;

                case boot_1_27_fw_2_07:
                case boot_1_27_fw_2_13:
                    isBootLoader = context.getAssets().open("old_boot_1_27.hex");
                    break;

                case boot_1_31_fw_2_25:
                case boot_1_31_fw_2_31:
                    isBootLoader = context.getAssets().open("old_boot_1_31.hex");
                    break;

                case boot_1_37_fw_2_49: // old bootloader with all but the boot page filled with zeros
                    isBootLoader = context.getAssets().open("stand_alone_boot_1_37_all_but_boot_zeros.hex");
                    break;
                case boot_latest:
                default:
                    isBootLoader = context.getAssets().open("stand_alone_rev3_boot_ver1_41_8ms_delay_zero_padded.hex");
                    break;
            }


            // The 2048 passed here equals the data length of each block download row that consumes
            // a chunk.
            bootLoaderDataList = DfuUpdate_hexParser.getInstance().parseFile(isBootLoader,
                    2048);
        } catch (Exception e) {
           return null;
        }

        return bootLoaderDataList;
    }

    //******************************************************************************************
    //********************************* Protocol Control Requests*******************************
    //******************************************************************************************

    private int sendRequst_getStatus(UsbDeviceConnection usbConn) {

        // GETSTATUS asking for 6 bytes; the reply lands in the shared buffer and is parsed from
        // there.
        String getStatus = "A1 03 00 00 00 00 06 00";

        controlTransferParams ctp = stringToTransferParams(getStatus);

        if(ctp.sendContolTrasfer(usbConn,null) < 0) {
            return STATE_DFU_ERROR;      //a failed transfer is reported as the error state
        }
        return dfu_parseStatusResponse(ctp.buff, ctp.dataLength);
    }

    /**
     * Request 04 sent as a class IN request with no data and no reply check; true when the
     * transfer did not fail.
     */
    private boolean sendRequst_clrStatus(UsbDeviceConnection usbConn) {
        String getStatus = "A1 04 00 00 00 00 00 00";

        controlTransferParams ctp = stringToTransferParams(getStatus);

        return ctp.sendContolTrasfer(usbConn,null) >= 0;
    }

    /**
     * Request 04 sent as a class OUT request with no data; true when controlTransfer returned a
     * non-negative count.
     */
    boolean sendRequst_clrError(UsbDeviceConnection usbConn) {
        String clrError = "21 04 00 00 00 00 00 00";
        controlTransferParams ctp = stringToTransferParams(clrError);
        return ctp.sendContolTrasfer(usbConn,null) >= 0;
    }

    /**
     * Request 06 with no data and no reply check; true when the transfer did not fail. The closing
     * script sends its abort as "21 06".
     */
    boolean sendRequst_abort(UsbDeviceConnection usbConn) {
        String abort = "A1 06 00 00 00 00 00 00";

        controlTransferParams ctp = stringToTransferParams(abort);

        return ctp.sendContolTrasfer(usbConn,null) >= 0;
    }

    //******************************************************************************************
    //*********************************** Control Transfer Helpers *****************************
    //******************************************************************************************

    private controlTransferParams stringToTransferParams(String transferParams)
    {
        // Every request waits up to 20000 ms; with five attempts in sendContolTrasfer, one request
        // can block for up to 100 seconds.
        int timeOut = 20000;

        // Expects eight space-separated hex bytes in setup-packet order: requestType, request,
        // then value, index and data length, each as low byte then high byte. For example "21 01
        // 05 00 00 00 00 08" gives request 1, value 5, index 0 and dataLength 0x0800 = 2048; fewer
        // than eight tokens throws.
        String[] transferSplit = transferParams.split(" ");

        ctp.requestType = Integer.valueOf(transferSplit[0],16);
        ctp.request = Integer.valueOf(transferSplit[1],16);;
        ctp.value = Integer.valueOf(transferSplit[2],16) +
                (Integer.valueOf(transferSplit[3],16) << 8);
        ctp.index = Integer.valueOf(transferSplit[4],16) +
                (Integer.valueOf(transferSplit[5] ,16) << 8 );
        ctp.dataLength = Integer.valueOf(transferSplit[6],16) +
                (Integer.valueOf(transferSplit[7],16) << 8);
        ctp.timeOut = timeOut;

        return ctp;
    }


    //******************************************************************************************
    //*********************************** Control Transfer Return Values ***********************
    //******************************************************************************************


    private int dfu_parseStatusResponse(byte[] bufStatus, int length) {

        // length is the requested data length, not the count actually received; any request length
        // other than 6 counts as the error state.
        if(length != 6) { //in case the getStatus fails
            return STATE_DFU_ERROR;
        }

        // Reply layout as read here: byte 0 status, bytes 1 to 3 a little-endian poll time in
        // milliseconds, byte 4 state. For "00 70 03 00 04 00" that gives status 0, a sleep of
        // 0x000370 = 880 ms and state 4, download-busy.
        byte bStatus = bufStatus[0];

        // wait for the poll timeout reported by the device
        SystemClock.sleep( (bufStatus[3]&0xFF) << 16 | (bufStatus[2]&0xFF) << 8 | bufStatus[1]&0xFF);

        // Returned as a signed byte, so a state byte of 0x80 or above comes back negative and
        // equals no state constant.
        byte bState = bufStatus[4];

        String status = DFU_STATUS_MAP.get(bStatus);
        String state = DFU_STATE_MAP.get(bState);

        return bState;

    }

    /**
     * Matches GETSTATUS rows that ask for the full 6-byte reply; only these are parsed for a state
     * in dfuFlashProc.
     */
    private boolean isStatusRequest(controlTransferParams ctp) {
        return (ctp.requestType == 0xA1) &&
                (ctp.request == DFU_CMD_GETSTATUS)
                && (ctp.dataLength == 6);
    }


    /**
     * Builds a fresh script of exactly DFU_TRANSMITIONS_AMOUNT rows: a handshake, six groups of
     * 2048-byte block downloads whose payload rows hold the "FF" placeholder, and closing rows.
     * Adding or removing rows without changing DFU_TRANSMITIONS_AMOUNT either overflows the array
     * or leaves null rows that dfuFlashProc cannot parse.
     */
    private String[][] generateBootladerSendAndRecive_1_35_zeros() {

        String [][] strArr = new String[DFU_TRANSMITIONS_AMOUNT][2];

        // Rows 0 to 10 repeat the 9-byte and 54-byte "80 06" reads and send requests 09 and 0B
        // with no data; the 9-byte reply must equal the first nine bytes of the 54-byte one.
        enterStringArrToIndexIn2DimArr(strArr,0,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,1,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,2,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,3,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,4,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,5,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,6,"00 09 00 00 00 00 00 00","");
        enterStringArrToIndexIn2DimArr(strArr,7,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,8,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,9,"00 09 01 00 00 00 00 00","");
        enterStringArrToIndexIn2DimArr(strArr,10,"01 0B 00 00 00 00 00 00","");
        // Rows 11 to 24 confirm DFU idle, send a 5-byte download on block 0, and expect busy with
        // an 880 ms poll, then download-idle. They repeat this with a second payload, then abort
        // and expect DFU idle again.
        enterStringArrToIndexIn2DimArr(strArr,11,"A1 03 00 00 00 00 06 00","00 00 00 00 02 00");
        enterStringArrToIndexIn2DimArr(strArr,12,"A1 03 00 00 00 00 06 00","00 00 00 00 02 00");
        enterStringArrToIndexIn2DimArr(strArr,13,"A1 05 00 00 00 00 01 00","02");
        enterStringArrToIndexIn2DimArr(strArr,14,"21 01 00 00 00 00 05 00","41 00 00 00 08");
        enterStringArrToIndexIn2DimArr(strArr,15,"A1 03 00 00 00 00 06 00","00 70 03 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,16,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        enterStringArrToIndexIn2DimArr(strArr,17,"A1 05 00 00 00 00 01 00","05");
        enterStringArrToIndexIn2DimArr(strArr,18,"21 01 00 00 00 00 05 00","41 00 40 00 08");
        enterStringArrToIndexIn2DimArr(strArr,19,"A1 03 00 00 00 00 06 00","00 70 03 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,20,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        enterStringArrToIndexIn2DimArr(strArr,21,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        enterStringArrToIndexIn2DimArr(strArr,22,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        enterStringArrToIndexIn2DimArr(strArr,23,"21 06 00 00 00 00 00 00","");
        enterStringArrToIndexIn2DimArr(strArr,24,"A1 03 00 00 00 00 06 00","00 00 00 00 02 00");

        // Rows 24 to 41 repeat the reads and idle checks, then send the first 5-byte block-0
        // download of the data phase, this time answered by busy with a 64 ms poll.
        enterStringArrToIndexIn2DimArr(strArr,25,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,26,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,27,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,28,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,29,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,30,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,31,"00 09 00 00 00 00 00 00","");
        enterStringArrToIndexIn2DimArr(strArr,32,"80 06 00 02 00 00 09 00","09 02 36 00 01 01 00 C0 32");
        enterStringArrToIndexIn2DimArr(strArr,33,"80 06 00 02 00 00 36 00","09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01");
        enterStringArrToIndexIn2DimArr(strArr,34,"00 09 01 00 00 00 00 00","");
        enterStringArrToIndexIn2DimArr(strArr,35,"01 0B 00 00 00 00 00 00","");
        enterStringArrToIndexIn2DimArr(strArr,36,"A1 03 00 00 00 00 06 00","00 00 00 00 02 00");
        enterStringArrToIndexIn2DimArr(strArr,37,"A1 03 00 00 00 00 06 00","00 00 00 00 02 00");
        enterStringArrToIndexIn2DimArr(strArr,38,"A1 05 00 00 00 00 01 00","02");
        enterStringArrToIndexIn2DimArr(strArr,39,"21 01 00 00 00 00 05 00","21 00 00 00 08");
        enterStringArrToIndexIn2DimArr(strArr,40,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,41,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");

        // i tracks the next free row; each loop adds three rows per block and each block-0 step
        // between loops adds four.
        int i = 42;

        // A group of block downloads with value 2, 3, and so on (j + 2 as two hex digits), each
        // taking one parsed chunk and followed by busy (64 ms poll) and download-idle. The groups
        // hold 8, 8, 8, 8, 32 and 64 blocks, 128 chunks in all, so the parsed list must supply at
        // least 128.
        for(int j = 0; j <= 7; j++)
        {

            enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 " + String.format("%02X",0x02+j) + " 00 00 00 00 08","FF");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        }
        // Between groups comes a state check for download-idle, then a 5-byte block-0 download
        // whose payload differs per group, then busy and idle.
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 05 00 00 00 00 01 00","05");
        enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 00 00 00 00 05 00","21 00 40 00 08");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");

        for(int j = 0; j <= 7; j++)
        {

            enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 " + String.format("%02X",0x02+j) + " 00 00 00 00 08","FF");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        }

        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 05 00 00 00 00 01 00","05");
        enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 00 00 00 00 05 00","21 00 80 00 08");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");

        for(int j = 0; j <= 7; j++)
        {

            enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 " + String.format("%02X",0x02+j) + " 00 00 00 00 08","FF");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        }

        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 05 00 00 00 00 01 00","05");
        enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 00 00 00 00 05 00","21 00 C0 00 08");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");

        for(int j = 0; j <= 7; j++)
        {

            enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 " + String.format("%02X",0x02+j) + " 00 00 00 00 08","FF");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        }

        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 05 00 00 00 00 01 00","05");
        enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 00 00 00 00 05 00","21 00 00 01 08");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");

        // The last two groups hold 32 and then 64 blocks; the highest block value is 0x02 + 63 =
        // 0x41, still one byte.
        for(int j = 0; j <= 31; j++)
        {
            enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 " + String.format("%02X",0x02+j) + " 00 00 00 00 08","FF");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        }

        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 05 00 00 00 00 01 00","05");
        enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 00 00 00 00 05 00","21 00 00 02 08");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");

        for(int j = 0; j <= 63; j++)
        {
            enterStringArrToIndexIn2DimArr(strArr,i++,"21 01 " + String.format("%02X",0x02+j) + " 00 00 00 00 08","FF");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 40 00 00 04 00");
            enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        }

        // Rows 446 to 449 repeat DeviceSendAndRecive_endDataTransmission exactly. Tally: 42
        // handshake rows, 96 for the four 8-block groups, 20 for the five block-0 steps and 288
        // for the 32- and 64-block groups make 446, and these four bring it to 450.
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");

        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 05 00");
        enterStringArrToIndexIn2DimArr(strArr,i++,"21 06 00 00 00 00 00 00","");
        enterStringArrToIndexIn2DimArr(strArr,i++,"A1 03 00 00 00 00 06 00","00 00 00 00 02 00");

        return strArr;
    }

    /**
     * Writes one row; an idx past DFU_TRANSMITIONS_AMOUNT - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private void enterStringArrToIndexIn2DimArr(String[][] strArr, int idx, String str1, String str2) {
        strArr[idx][0] = str1;
        strArr[idx][1] = str2;
    }


}
