/*
 * Stand-in for the logger's USB DFU bootloader (STM32 DfuSe, VID 0x0483 PID 0xDF11), the device
 * side of the control transfers that com.talvatra.lab_mate.DfuProgram makes while the stand-in
 * logger is in DFU mode: GETSTATUS/GETSTATE, CLRSTATUS, ABORT, and DNLOAD with the DfuSe commands
 * (set address pointer, page or mass erase) and data blocks. Writes must go to erased flash; an
 * empty download starts the manifestation, after which the logger restarts its application.
 * Its flash takes the time a 2 KB-page STM32's does (datasheet typical values, in real time): the
 * status after a download asks the host to wait that long, and answers once the flash is done.
 */
package com.talvatra.standin;

import java.util.Map;
import java.util.TreeMap;

public final class StandInDfuBootloader {

    public static final int TRANSFER_SIZE = 2048;
    public static final int PAGE_SIZE = 2048;
    static final int ERASE_MILLIS = 30, PAGE_PROGRAM_MILLIS = 54;   // a page (or mass) erase; 1024 half-words

    private static final int STATE_IDLE = 2, STATE_DNBUSY = 4, STATE_DNLOAD_IDLE = 5, STATE_MANIFEST_SYNC = 6,
            STATE_MANIFEST = 7, STATE_ERROR = 10;
    private static final int STATUS_OK = 0, STATUS_ERR_WRITE = 3, STATUS_ERR_ADDRESS = 8, STATUS_ERR_STALLED = 0x0F;

    private final StandInLogger mLogger;
    private int mState = STATE_IDLE;
    private int mStatus = STATUS_OK;
    private long mAddressPointer;
    private final Map<Long, byte[]> mFlashPages = new TreeMap<>();   // erased or written pages
    private int mBytesWritten;
    private int mManifestations;
    private int mBusyMillis;      // what the last download asks of the flash
    private long mReadyAtNanos;   // when the flash is done with it

    StandInDfuBootloader(StandInLogger logger) {
        mLogger = logger;
    }

    synchronized void reset() {
        mState = STATE_IDLE;
        mStatus = STATUS_OK;
    }

    public synchronized int getBytesWritten() {
        return mBytesWritten;
    }

    public synchronized int getManifestations() {
        return mManifestations;
    }

    /** The flash content at an address, as written. */
    public synchronized byte readFlash(long address) {
        byte[] page = mFlashPages.get(address - address % PAGE_SIZE);
        return page == null ? (byte) 0xFF : page[(int) (address % PAGE_SIZE)];
    }

    /**
     * One control transfer; returns the bytes transferred or -1 (a stall).
     */
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        waitForFlash();
        if (requestType == 0xA1 && request == 3) {              // GETSTATUS
            if (buffer == null || length < 6) {
                return -1;
            }
            int reported = mState, pollMillis = 0;
            if (mState == STATE_DNBUSY) {
                // the flash starts on the download now and is busy for the time asked
                pollMillis = mBusyMillis;
                mReadyAtNanos = System.nanoTime() + pollMillis * 1_000_000L;
                mState = mStatus == STATUS_OK ? STATE_DNLOAD_IDLE : STATE_ERROR;
            } else if (mState == STATE_MANIFEST_SYNC) {
                reported = STATE_MANIFEST;
                mState = STATE_IDLE;
                mManifestations++;
                mLogger.leaveDfuMode();
            }
            buffer[0] = (byte) mStatus;
            buffer[1] = (byte) pollMillis;
            buffer[2] = (byte) (pollMillis >> 8);
            buffer[3] = (byte) (pollMillis >> 16);
            buffer[4] = (byte) reported;
            buffer[5] = 0;
            return 6;
        }
        if (requestType == 0xA1 && request == 5) {              // GETSTATE
            if (buffer == null || length < 1) {
                return -1;
            }
            buffer[0] = (byte) mState;
            return 1;
        }
        if (requestType == 0x21 && request == 4) {              // CLRSTATUS
            mState = STATE_IDLE;
            mStatus = STATUS_OK;
            return 0;
        }
        if (requestType == 0x21 && request == 6) {              // ABORT
            if (mState == STATE_ERROR) {
                return -1;
            }
            mState = STATE_IDLE;
            return 0;
        }
        if (requestType == 0x21 && request == 1) {              // DNLOAD
            if (mState != STATE_IDLE && mState != STATE_DNLOAD_IDLE) {
                fail(STATUS_ERR_STALLED);
                return -1;
            }
            if (length == 0) {
                mState = STATE_MANIFEST_SYNC;
                return 0;
            }
            mBusyMillis = 0;
            if (value == 0) {
                command(buffer, length);
            } else if (value >= 2) {
                write(mAddressPointer + (long) (value - 2) * TRANSFER_SIZE, buffer, length);
                mBusyMillis = length * PAGE_PROGRAM_MILLIS / PAGE_SIZE;
            } else {
                fail(STATUS_ERR_STALLED);
                return -1;
            }
            if (mStatus == STATUS_OK) {
                mState = STATE_DNBUSY;
            }
            return length;
        }
        // UPLOAD (request 2) stalls here, unlike the STM32 DfuSe bootloader, which reads flash
        // back through it.
        return -1;
    }

    private void command(byte[] buffer, int length) {
        int command = buffer[0] & 0xFF;
        long address = length >= 5 ? (buffer[1] & 0xFFL) | (buffer[2] & 0xFFL) << 8 | (buffer[3] & 0xFFL) << 16 | (buffer[4] & 0xFFL) << 24 : -1;
        // Only set address (0x21) and erase (0x41) are known here and anything else stalls; the
        // STM32 DfuSe bootloader also takes read unprotect (0x92).
        if (command == 0x21 && address >= 0) {
            mAddressPointer = address;
        } else if (command == 0x41 && address >= 0) {
            mFlashPages.put(address - address % PAGE_SIZE, erasedPage());
            mBusyMillis = ERASE_MILLIS;
        } else if (command == 0x41 && length == 1) {
            mFlashPages.clear();
            mBytesWritten = 0;
            // a mass erase leaves the whole flash erased: pages are made on first write
            mMassErased = true;
            mBusyMillis = ERASE_MILLIS;
        } else {
            fail(STATUS_ERR_STALLED);
        }
    }

    private boolean mMassErased;

    private void write(long address, byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            long a = address + i;
            long pageStart = a - a % PAGE_SIZE;
            byte[] page = mFlashPages.get(pageStart);
            if (page == null && mMassErased) {
                page = erasedPage();
                mFlashPages.put(pageStart, page);
            }
            int offset = (int) (a - pageStart);
            if (page == null || page[offset] != (byte) 0xFF) {
                fail(page == null ? STATUS_ERR_ADDRESS : STATUS_ERR_WRITE);   // writing flash that was not erased
                return;
            }
            page[offset] = data[i];
        }
        mBytesWritten += length;
    }

    /** A busy device answers no request before its flash is done. */
    private void waitForFlash() {
        long left = mReadyAtNanos - System.nanoTime();
        if (left > 0) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void fail(int status) {
        mStatus = status;
        mState = STATE_ERROR;
    }

    private static byte[] erasedPage() {
        byte[] page = new byte[PAGE_SIZE];
        java.util.Arrays.fill(page, (byte) 0xFF);
        return page;
    }
}
