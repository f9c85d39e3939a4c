/*
 * Runs one firmware update at a time on its own thread. programDFU starts program, which reads the
 * asset and checks it with parseDfuSeFile. It then brings the bootloader to dfuIDLE with
 * recoverToIdle, erases either everything or each covered page once, and sends every element in
 * blocks; each request is followed by waitWhileBusy and getStatus polling. mStopRequested and
 * mProgramThread are shared between the caller and the worker, and the worker clears
 * mProgramThread before reporting the end. setUsb and the listener come before programDFU, and
 * leaveDfuMode comes after a successful run, using the start address that program recorded.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.CRC32;

/**
 * Writes the logger firmware through the STM32 DFU bootloader (VID/PID given at construction,
 * 0x0483/0xDF11 for the logger), with the DfuSe requests of DfuUpdate_Protocol over USB control
 * transfers: set the address pointer, erase the flash pages the image covers, then download the
 * image in 2048-byte blocks. The image is the DfuSe file FIRMWARE_FILE_NAME in the assets; its
 * suffix (vendor, product, CRC) is checked before anything is written. The listener is called on
 * the main thread: onDfuProgramLoaded(block count), onDfuProgramProgress(blocks written),
 * onDfuProgramEnded(result).
 */
class DfuProgram {

    interface OnDfuProgramListener {
        void onDfuProgramLoaded(int packetCount);
        void onDfuProgramProgress(int packetIndex);
        void onDfuProgramEnded(EnumDfuResult result);
    }

    /**
     * Opened through the asset manager on every run; a missing asset ends the run with
     * eDfuAssetNotFound before the device is touched.
     */
    static final String FIRMWARE_FILE_NAME = "einsteinTablet.dfu";

    /**
     * Bytes per DNLOAD block, and also the unit of the count given to onDfuProgramLoaded, so a
     * 5000-byte element counts as (5000 + 2047) / 2048 = 3 blocks.
     */
    private static final int TRANSFER_SIZE = 2048;
    /**
     * Erase granularity: page addresses are aligned down to a multiple of this, and each page is
     * erased at most once per run.
     */
    private static final int FLASH_PAGE_SIZE = 2048;
    private static final int USB_TIMEOUT = 5000;
    /**
     * Upper bound on extra GETSTATUS calls while the device stays busy; each call also sleeps the
     * poll time the device asks for, so the total wait is the sum of those times.
     */
    private static final int MAX_STATUS_POLLS = 50;

    /**
     * bmRequestType for class requests to the interface, host to device (OUT) and device to host
     * (IN).
     */
    private static final int REQUEST_TYPE_OUT = 0x21;
    private static final int REQUEST_TYPE_IN = 0xA1;

    private static final byte DFUSE_SET_ADDRESS = 0x21;
    private static final byte DFUSE_ERASE = 0x41;

    /**
     * bState values from GETSTATUS; any other value counts as failure wherever a specific state is
     * expected.
     */
    private static final int STATE_DFU_IDLE = 0x02;
    private static final int STATE_DFU_DOWNLOAD_BUSY = 0x04;
    private static final int STATE_DFU_DOWNLOAD_IDLE = 0x05;
    private static final int STATE_DFU_MANIFEST = 0x07;
    private static final int STATE_DFU_ERROR = 0x0A;

    /**
     * Time of the last erase or write the bootloader answered; DfuUpdateManager treats a long
     * silence as a stuck update.
     */
    volatile long lastEraseTry;

    private final Context mContext;
    private final int mVendorId;
    private final int mProductId;
    /**
     * Every listener call is posted here, so listener methods run on the main thread in the order
     * they were posted.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read only inside posted runnables, so a listener replaced mid-run still gets the calls
     * already waiting in the queue.
     */
    private OnDfuProgramListener mListener;
    /**
     * Must be set and connected before programDFU, otherwise the run ends at once with
     * eNotConnectedUsbLogger.
     */
    private Usb mUsb;
    private int mDeviceVersion;
    /**
     * Non-null exactly while a run is in progress; set and cleared under the object's lock.
     */
    private volatile Thread mProgramThread;
    /**
     * Polled by the worker before every page erase and every block, so a stop takes effect after
     * the current USB request finishes.
     */
    private volatile boolean mStopRequested;
    /**
     * Address of the first image element, recorded by program; while it is -1, leaveDfuMode skips
     * setting the pointer.
     */
    private long mStartAddress = -1;

    /**
     * @param internalLogger true for the tablet's internal logger, false for an external one; both
     *                       take the same image
     */
    DfuProgram(Context context, int vendorId, int productId, boolean internalLogger) {
        mContext = context;
        mVendorId = vendorId;
        mProductId = productId;
    }

    void setOnDfuProgramListener(OnDfuProgramListener listener) {
        mListener = listener;
    }

    void setUsb(Usb usb) {
        mUsb = usb;
    }

    /**
     * bcdDevice of the bootloader, from its device descriptor.
     */
    void setDeviceVersion(int deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    /**
     * Starts programming on a worker thread.
     *
     * @param erase true to erase the whole flash first instead of only the pages the image covers
     */
    synchronized void programDFU(final boolean erase) {
        // A second call while a run is active is ignored rather than starting a parallel run on
        // the same device.
        if (mProgramThread != null) {
            return;
        }
        // Reset before the thread starts so a stop requested for an earlier run does not end this
        // one at once.
        mStopRequested = false;
        // Stamped at start so the time before the first answered erase is measured from the start
        // of the run.
        lastEraseTry = System.currentTimeMillis();
        mProgramThread = new Thread("DfuProgram") {
            @Override
            public void run() {
                EnumDfuResult result;
                // Any RuntimeException from USB or parsing becomes eDfuProgramFailed, so the
                // listener always gets an end call.
                try {
                    result = program(erase);
                } catch (RuntimeException e) {
                    result = EnumDfuResult.eDfuProgramFailed;
                }
                // Cleared before notifying, so a listener that calls programDFU from
                // onDfuProgramEnded can start a new run.
                synchronized (DfuProgram.this) {
                    mProgramThread = null;
                }
                notifyEnded(result);
            }
        };
        mProgramThread.start();
    }

    /**
     * Asks a running program to stop; it then ends with eDfuProgramInterrupted.
     *
     * @return false when no program runs, so nobody else reports the end
     */
    synchronized boolean stopProgram() {
        if (mProgramThread == null) {
            return false;
        }
        mStopRequested = true;
        return true;
    }

    /**
     * Makes the bootloader start the written firmware: the address pointer goes to the image
     * start and an empty download begins the manifestation, after which the device resets.
     */
    void leaveDfuMode() {
        // Without a connection there is nothing to send, so the call simply returns.
        if (mUsb == null || !mUsb.isConnected()) {
            return;
        }
        try {
            // If the pointer cannot be set to the image start, the empty download is not sent and
            // the device stays in DFU mode.
            if (mStartAddress >= 0 && dfuseCommand(DFUSE_SET_ADDRESS, mStartAddress) != STATE_DFU_DOWNLOAD_IDLE) {
                return;
            }
            // A zero-length DNLOAD ends the download in the DFU protocol; the GETSTATUS after it
            // starts manifestation, and the device may reset before answering.
            mUsb.controlTransfer(REQUEST_TYPE_OUT, DfuUpdate_Protocol.DFU_CMD_DNLOAD, 0, 0, null, 0, USB_TIMEOUT);
            getStatus();
        } catch (RuntimeException ignored) {
            // the device may reset before it answers
        }
    }

    private EnumDfuResult program(boolean erase) {
        // Checked first so that no asset is read when the device is gone.
        if (mUsb == null || !mUsb.isConnected()) {
            return EnumDfuResult.eNotConnectedUsbLogger;
        }
        byte[] file;
        // The whole image is held in memory, since the suffix at its end must be checked before
        // any element is written.
        try (InputStream in = mContext.getAssets().open(FIRMWARE_FILE_NAME)) {
            file = readAll(in);
        } catch (IOException e) {
            return EnumDfuResult.eDfuAssetNotFound;
        }
        ArrayList<long[]> elements = new ArrayList<>();
        if (!parseDfuSeFile(file, elements)) {
            return EnumDfuResult.eDfuVerificationFailed;
        }

        // Example: elements of 5000 and 2048 bytes give 3 + 1 = 4 blocks, the same count the
        // progress reaches when every block is written.
        int totalBlocks = 0;
        for (long[] element : elements) {
            totalBlocks += (int) ((element[2] + TRANSFER_SIZE - 1) / TRANSFER_SIZE);
        }
        final int blocks = totalBlocks;
        // Posted before the device is touched, so the listener knows the total even if the run
        // then fails.
        mMainHandler.post(() -> {
            if (mListener != null) {
                mListener.onDfuProgramLoaded(blocks);
            }
        });

        // A device left in dfuERROR or mid-download by an earlier session is brought back to
        // dfuIDLE first; if that fails, nothing is erased.
        if (!recoverToIdle()) {
            return EnumDfuResult.eDfuProgramFailed;
        }
        // Mass erase: with -1, dfuseCommand sends the erase byte alone, without an address.
        if (erase && dfuseCommand(DFUSE_ERASE, -1) != STATE_DFU_DOWNLOAD_IDLE) {
            return EnumDfuResult.eDfuProgramFailed;
        }

        int written = 0;
        // Pages already erased in this run; an element sharing a page with an earlier one skips
        // the second erase, which would wipe what the earlier element wrote there.
        HashSet<Long> erasedPages = new HashSet<>();
        for (long[] element : elements) {
            long address = element[0];
            int offset = (int) element[1];
            int size = (int) element[2];
            // Only the first element's address is kept; leaveDfuMode points the device there
            // before starting the firmware.
            if (mStartAddress < 0) {
                mStartAddress = address;
            }
            if (!erase) {
                // Example: address 5000 and size 3000 start at page 5000 - 904 = 4096 and erase
                // 4096 and 6144, since 8192 is not below 8000.
                for (long page = address - (address % FLASH_PAGE_SIZE); page < address + size; page += FLASH_PAGE_SIZE) {
                    if (mStopRequested) {
                        return EnumDfuResult.eDfuProgramInterrupted;
                    }
                    if (!erasedPages.add(page)) {
                        continue;
                    }
                    if (dfuseCommand(DFUSE_ERASE, page) != STATE_DFU_DOWNLOAD_IDLE) {
                        return EnumDfuResult.eDfuProgramFailed;
                    }
                    lastEraseTry = System.currentTimeMillis();
                }
            }
            // The pointer is set after the erases so that block 2 of this element lands at the
            // element's address.
            if (dfuseCommand(DFUSE_SET_ADDRESS, address) != STATE_DFU_DOWNLOAD_IDLE) {
                return EnumDfuResult.eDfuProgramFailed;
            }
            // Example: 5000 bytes give blocks 0, 1 and 2 of 2048, 2048 and 904 bytes, sent as
            // wValue 2, 3 and 4.
            for (int block = 0; block * TRANSFER_SIZE < size; block++) {
                if (mStopRequested) {
                    return EnumDfuResult.eDfuProgramInterrupted;
                }
                int length = Math.min(TRANSFER_SIZE, size - block * TRANSFER_SIZE);
                byte[] data = new byte[length];
                System.arraycopy(file, offset + block * TRANSFER_SIZE, data, 0, length);
                // DfuSe: block numbers from 2 carry data to pointer + (block - 2) * transfer size
                int sent = mUsb.controlTransfer(REQUEST_TYPE_OUT, DfuUpdate_Protocol.DFU_CMD_DNLOAD, block + 2, 0, data, length, USB_TIMEOUT);
                // A short transfer, or any state other than dfuDNLOAD-IDLE after the write, ends
                // the run; nothing is retried.
                if (sent != length || waitWhileBusy() != STATE_DFU_DOWNLOAD_IDLE) {
                    return EnumDfuResult.eDfuProgramFailed;
                }
                lastEraseTry = System.currentTimeMillis();
                // Counted across all elements, so the last value equals the total given to
                // onDfuProgramLoaded.
                final int progress = ++written;
                mMainHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onDfuProgramProgress(progress);
                    }
                });
            }
        }
        // back to idle, ready for leaveDfuMode
        mUsb.controlTransfer(REQUEST_TYPE_OUT, DfuUpdate_Protocol.DFU_CMD_ABORT, 0, 0, null, 0, USB_TIMEOUT);
        // Success means the ABORT brought the device back to dfuIDLE after the last block.
        return getStatus() == STATE_DFU_IDLE ? EnumDfuResult.eCompletedOk : EnumDfuResult.eDfuProgramFailed;
    }

    private void notifyEnded(final EnumDfuResult result) {
        mMainHandler.post(() -> {
            if (mListener != null) {
                mListener.onDfuProgramEnded(result);
            }
        });
    }

    /**
     * Sends a DfuSe command (block 0): the command byte, then the address little-endian when it
     * is not negative. Returns the state the device reaches.
     */
    private int dfuseCommand(byte command, long address) {
        // Example: address 0x12345678 gives the bytes command, 0x78, 0x56, 0x34, 0x12; only the
        // low 32 bits are sent.
        byte[] buffer = address < 0 ? new byte[]{command}
                : new byte[]{command, (byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)};
        int sent = mUsb.controlTransfer(REQUEST_TYPE_OUT, DfuUpdate_Protocol.DFU_CMD_DNLOAD, 0, 0, buffer, buffer.length, USB_TIMEOUT);
        // A short or failed transfer is reported as dfuERROR, so callers need only one state
        // comparison.
        if (sent != buffer.length) {
            return STATE_DFU_ERROR;
        }
        return waitWhileBusy();
    }

    private int waitWhileBusy() {
        int state = getStatus();
        // Returns whatever state is reached after at most 1 + 50 status reads; a device still busy
        // then yields a busy state, which every caller treats as failure.
        for (int polls = 0; (state == STATE_DFU_DOWNLOAD_BUSY || state == STATE_DFU_MANIFEST) && polls < MAX_STATUS_POLLS; polls++) {
            state = getStatus();
        }
        return state;
    }

    /**
     * GETSTATUS; waits the poll time the device asks for and returns its state.
     */
    private int getStatus() {
        byte[] status = new byte[6];
        // The reply holds bStatus, a 24-bit little-endian poll time in ms, bState and iString, in
        // that order.
        int read = mUsb.controlTransfer(REQUEST_TYPE_IN, DfuUpdate_Protocol.DFU_CMD_GETSTATUS, 0, 0, status, status.length, USB_TIMEOUT);
        if (read != status.length) {
            return STATE_DFU_ERROR;
        }
        // Example: bytes 0x64, 0x00, 0x00 give 100, so the thread sleeps 100 ms before its next
        // request.
        int pollTimeout = (status[1] & 0xFF) | (status[2] & 0xFF) << 8 | (status[3] & 0xFF) << 16;
        if (pollTimeout > 0) {
            SystemClock.sleep(pollTimeout);
        }
        return status[4] & 0xFF;
    }

    private boolean recoverToIdle() {
        int state = getStatus();
        if (state == STATE_DFU_ERROR) {
            // CLRSTATUS clears dfuERROR; ABORT then returns any other non-idle state, such as
            // dfuDNLOAD-IDLE, to dfuIDLE.
            mUsb.controlTransfer(REQUEST_TYPE_OUT, DfuUpdate_Protocol.DFU_CMD_CLRSTATUS, 0, 0, null, 0, USB_TIMEOUT);
            state = getStatus();
        }
        if (state != STATE_DFU_IDLE) {
            mUsb.controlTransfer(REQUEST_TYPE_OUT, DfuUpdate_Protocol.DFU_CMD_ABORT, 0, 0, null, 0, USB_TIMEOUT);
            state = getStatus();
        }
        return state == STATE_DFU_IDLE;
    }

    /**
     * Checks the DfuSe prefix and the DFU suffix (signature, vendor and product, CRC) and lists the
     * image elements as {address, offset in file, size}.
     */
    private boolean parseDfuSeFile(byte[] file, ArrayList<long[]> elements) {
        // 11 bytes of DfuSe prefix plus 16 of DFU suffix make the smallest file holding both, and
        // the prefix must start with the ASCII signature.
        if (file.length < 11 + 16 || !"DfuSe".equals(new String(file, 0, 5, java.nio.charset.StandardCharsets.US_ASCII))) {
            return false;
        }
        ByteBuffer bb = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // The suffix is read from the end of the file: bcdDevice, idProduct, idVendor, bcdDFU, the
        // reversed signature, its length byte, then the CRC.
        int suffix = file.length - 16;
        int productId = bb.getShort(suffix + 2) & 0xFFFF;
        int vendorId = bb.getShort(suffix + 4) & 0xFFFF;
        if (file[suffix + 8] != 'U' || file[suffix + 9] != 'F' || file[suffix + 10] != 'D' || (file[suffix + 11] & 0xFF) != 16) {
            return false;
        }
        // 0xFFFF in the suffix matches any vendor or product; any other value must equal the one
        // given at construction.
        if ((vendorId != 0xFFFF && vendorId != mVendorId) || (productId != 0xFFFF && productId != mProductId)) {
            return false;
        }
        CRC32 crc32 = new CRC32();
        // The CRC covers every byte except its own four.
        crc32.update(file, 0, file.length - 4);
        long fileCrc = bb.getInt(file.length - 4) & 0xFFFFFFFFL;
        // The DFU suffix stores the CRC-32 without its final inversion, so the library value is
        // inverted before the compare.
        if (((~crc32.getValue()) & 0xFFFFFFFFL) != fileCrc) {
            return false;
        }
        // Byte 10 of the prefix holds the number of targets.
        int targets = file[10] & 0xFF;
        int pos = 11;
        for (int t = 0; t < targets; t++) {
            // Each target prefix is 274 bytes long and starts with a six-byte signature; its last
            // four bytes, at offset 270, hold the element count.
            if (pos + 274 > suffix || !"Target".equals(new String(file, pos, 6, java.nio.charset.StandardCharsets.US_ASCII))) {
                return false;
            }
            long elementCount = bb.getInt(pos + 270) & 0xFFFFFFFFL;
            pos += 274;
            for (long e = 0; e < elementCount; e++) {
                // Every bound is checked against the suffix start, so a count or size larger than
                // the data makes the file invalid instead of reading into the suffix.
                if (pos + 8 > suffix) {
                    return false;
                }
                long address = bb.getInt(pos) & 0xFFFFFFFFL;
                long size = bb.getInt(pos + 4) & 0xFFFFFFFFL;
                pos += 8;
                if (pos + size > suffix) {
                    return false;
                }
                // The stored offset is where the element's data starts in the file, just after its
                // 8-byte address and size header.
                elements.add(new long[]{address, pos, size});
                pos += (int) size;
            }
        }
        // A file with no elements at all is rejected like a malformed one.
        return !elements.isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Ends at end of stream; a read that returns 0 also ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
