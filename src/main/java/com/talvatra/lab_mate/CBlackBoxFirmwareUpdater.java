package com.talvatra.lab_mate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a firmware image to the logger's bootloader over the logger protocol: enter the
 * bootloader (0xF0), the boot info with version and length (0xF2), the image in packets of
 * maxPacketSize bytes (0xF3, each acked with its index), then the end command with the image CRC
 * (0xF4), whose ack carries the result. The protocol handler reports the acks to mHandler
 * (0: in bootloader, 4: info acked, 5: packet acked with its index in arg1); progress and the
 * result reach the listeners through CLabMateManager and the callback thread.
 */
final class CBlackBoxFirmwareUpdater {

    static volatile boolean isUpdatingFirmware = false;

    private static final int MSG_IN_BOOTLOADER = 0;
    private static final int MSG_BOOT_INFO_ACKED = 4;
    private static final int MSG_PACKET_ACKED = 5;

    private static CBlackBoxFirmwareUpdater sActiveUpdater;

    static final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CBlackBoxFirmwareUpdater updater = sActiveUpdater;
            if (updater != null) {
                updater.onAck(msg.what, msg.arg1);
            }
        }
    };

    private final CLabMateManager mLabMateManager;
    private byte[] mImage;
    private FileProperties mFileProperties;
    private int mPacketCount;
    private int mCurrentPacket;
    private boolean mReconnect;

    CBlackBoxFirmwareUpdater(CLabMateManager labMateManager) {
        mLabMateManager = labMateManager;
    }

    /**
     * Checks the image against its expected length and CRC and starts sending it.
     *
     * @param reconnect reconnect to the logger once the update has ended
     * @return 1 when the update started; -1 when the image is missing or unreadable, -2 when it
     * does not match its expected length or CRC, -3 when no packet size is set
     */
    int UpdateBlackBoxFirmware(Context context, InputStream firmwareStream, FileProperties fileProperties, boolean reconnect) {
        isUpdatingFirmware = true;
        int result;
        byte[] image = null;
        if (firmwareStream == null) {
            result = -1;
        } else {
            try {
                image = readAll(firmwareStream);
                result = 1;
            } catch (IOException e) {
                result = -1;
            }
        }
        if (result == 1 && (image.length != fileProperties.fileLength || Utils.calculate_crc32(image) != fileProperties.crc)) {
            result = -2;
        }
        if (result == 1 && fileProperties.maxPacketSize <= 0) {
            result = -3;
        }
        if (result != 1) {
            sActiveUpdater = null;
            mLabMateManager.onDfuProgramEnded(result == -1 ? EnumDfuResult.eDfuAssetNotFound : EnumDfuResult.eDfuVerificationFailed);
            return result;
        }

        mImage = image;
        mFileProperties = fileProperties;
        mPacketCount = (image.length + fileProperties.maxPacketSize - 1) / fileProperties.maxPacketSize;
        mCurrentPacket = 0;
        mReconnect = reconnect;
        sActiveUpdater = this;
        mLabMateManager.registerCRCForBootloader(fileProperties.crc);
        mLabMateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_BOOTLOADER_MODE));
        return 1;
    }

    /**
     * Called by the callback thread when the update has ended, well or not.
     */
    static void onFirmwareUpdateEnded() {
        isUpdatingFirmware = false;
        CBlackBoxFirmwareUpdater updater = sActiveUpdater;
        sActiveUpdater = null;
        if (updater != null) {
            updater.mImage = null;
            if (updater.mReconnect) {
                mHandler.post(() -> LabmatesHandler.getInstance().reconnect(true, true));
            }
        }
    }

    private void onAck(int what, int ackedPacketIndex) {
        switch (what) {
            case MSG_IN_BOOTLOADER:
                mLabMateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters_bootloader_info(mImage.length, mFileProperties.version));
                break;
            case MSG_BOOT_INFO_ACKED:
                mCurrentPacket = 0;
                sendPacket(mCurrentPacket);
                break;
            case MSG_PACKET_ACKED:
                // the logger acks with the low 12 bits of the packet index; any other index means
                // the packet is sent again
                if (ackedPacketIndex == (mCurrentPacket & 0xFFF)) {
                    mCurrentPacket++;
                }
                if (mCurrentPacket < mPacketCount) {
                    sendPacket(mCurrentPacket);
                } else {
                    mLabMateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_END));
                }
                break;
            default:
                break;
        }
    }

    private void sendPacket(int packetIndex) {
        int from = packetIndex * mFileProperties.maxPacketSize;
        int length = Math.min(mFileProperties.maxPacketSize, mImage.length - from);
        byte[] packet = new byte[length];
        System.arraycopy(mImage, from, packet, 0, length);
        mLabMateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters_bootloader_dataPacket(packet, packetIndex));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * One firmware image in the assets with what it must be.
     */
    static class FileProperties {
        final int fileLength;
        final int crc;
        final String fileName;
        final double version;
        final int maxPacketSize;

        FileProperties(int fileLength, int crc, String fileName, double version, int maxPacketSize) {
            this.fileLength = fileLength;
            this.crc = crc;
            this.fileName = fileName;
            this.version = version;
            this.maxPacketSize = maxPacketSize;
        }
    }
}
