/*
 * Constants for the framed byte protocol spoken with the device, shared by subclasses through
 * protected static fields. A frame opens with two sync bytes whose pair depends on direction, then
 * a length byte, an opcode byte and the payload. The class also holds fixed message sizes, the
 * opcode values, and the integer states used while parsing received frames. Opcodes and several
 * states must match the peer firmware value for value, so changing one here without the peer
 * breaks parsing on both sides.
 */
package com.talvatra.lab_mate;

abstract class CBlackBoxProtocolDef
{
    /**
     * Positions of the two sync bytes; the receiver checks the pair at indices 0 and 1 before it
     * trusts the rest of the frame.
     */
    protected static final byte MSG_SYNC_BYTE_1_POS = 0;
    protected static final byte MSG_SYNC_BYTE_2_POS = 1;
    /**
     * Frames sent to the device start with the first pair, frames received from it with the
     * second, so each side can tell its own traffic from the peer's.
     */
    protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_1  = (byte) 0xbc;
    protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_2  = (byte) 0x9e;
    protected static final byte EINSTEIN_TO_APP_SYNC_BYTE_1  = (byte) 0x3d;
    protected static final byte EINSTEIN_TO_APP_SYNC_BYTE_2  = (byte) 0xb7;
    protected static final byte EINSTEIN_TO_APP_EXTRA_DATA_BYTE_1  = (byte) 0xe5;
    protected static final byte EINSTEIN_TO_APP_EXTRA_DATA_BYTE_2  = (byte) 0xe7;

    /**
     * Frame layout after the sync bytes: byte 2 holds the length and byte 3 the opcode, and the
     * payload begins at byte 4; a frame with two payload bytes therefore spans indices 0 to 5.
     */
    protected static final byte MSG_LEN_POS = 2;
    protected static final byte MSG_OP_CODE_POS = 3;
    protected static final int MSG_DATA_START_POS = 4;

    /**
     * Unit codes that go with a sampling rate; these and the trigger modes are package-private
     * rather than protected, so callers outside the subclass tree can use them.
     */
    static final int SAMPLING_RATE_UNIT_SECONDS=0;
    static final int SAMPLING_RATE_UNIT_MINUTES=1;
    static final int SAMPLING_RATE_UNIT_HOURS=2;
    protected static final int NUMBER_OF_VIRTUAL_SIZE=1;


    protected static final byte MSG_HEADER_SIZE = 3;

    /**
     * Trigger mode codes; the weather station value stands apart at 10 instead of following on
     * from 0 to 2.
     */
    static final int TRIGGER_MODE_NONE = 0;
    static final int TRIGGER_MODE_RISING = 1;
    static final int TRIGGER_MODE_FALLING = 2;
    static final int TRIGGER_MODE_WEATHER_STATION = 10;

    protected static final int BLACKBOX_OPCODE_STREAMING_DATA_PACKET_HEADER = 9;

    /**
     * Run, timing and snapshot messages each pair a static size with a per-channel payload size,
     * so the sent length varies with the number of channels.
     */
    protected static final byte RUN_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD = 2; // 2 BYTES
    protected static final byte RUN_TO_EINSTEIN_MSG_STATIC_SIZE = 16;

    protected static final byte TIMING_BY_TRIGGER_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD = 4; // 4 BYTES
    protected static final byte TIMING_BY_TRIGGER_TO_EINSTEIN_MSG_STATIC_SIZE = 6;

    protected static final byte SNAPSHOT_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD = 2; // 2 BYTES
    protected static final byte SNAPSHOT_TO_EINSTEIN_MSG_STATIC_SIZE = 16;

    protected static final byte RANGE_TO_EINSTEIN_MSG_SIZE = 3;
    protected static final byte FW_DATA_PACKET_TO_EINSTEIN_STATIC_SIZE = 5;
    protected static final byte BOOTLOADER_INFO_TO_EINSTEIN_MSG_SIZE = 7;
    protected static final byte BOOTLOADER_END_TO_EINSTEIN_MSG_SIZE = 3;
    protected static final byte DOWNLOAD_FROM_MSG_SIZE = 5;

    protected static final byte LED_TO_MATE_MSG_SIZE = 26;
    protected static final byte BUZZER_TO_MATE_MSG_SIZE = 4;

    protected static final int SERIAl_NUMBER_ID_SIZE = 2;

    protected static final byte RENAME_BLACKBOX_TO_EINSTEIN_MSG_SIZE = 17;
    protected static final byte SET_ID_TO_EINSTEIN_MSG_SIZE = 18;
    protected static final byte HELLO_TO_EINSTEIN_MSG_SIZE = 8;
    protected static final byte OPEN_DIGITAL_OUT_TO_EINSTEIN_MSG_SIZE = 3;

    protected static final byte SET_FACTORY_CALIBRATION_MSG_SIZE = 6;

    protected static final byte NO_DATA_ATTACHED_MSG_SIZE = 1; // message opcode =1

    // !!! keep these OpCodes as on the peer BlackBox ...
    protected static final byte BLACKBOX_OPCODE_RUN = 1;
    protected static final byte BLACKBOX_OPCODE_STOP = 2;
    protected static final byte BLACKBOX_OPCODE_JUMP_FROM_BOOT_TO_APP = 3;
    protected static final byte BLACKBOX_OPCODE_STATUS = 4;
    protected static final byte BLACKBOX_OPCODE_OPEN_DIGITAL_OUT = 5;
    protected static final byte BLACKBOX_OPCODE_SET_SENSOR_RANGE = 6;
    protected static final byte BLACKBOX_OPCODE_SNAPSHOT = 7;
    protected static final byte BLACKBOX_OPCODE_HELLO = 8;
    protected static final byte BLACKBOX_OPCODE_GOODBYE = 11;
    protected static final byte BLACKBOX_OPCODE_TIMING_BY_TRIGGER = 12;
    protected static final byte BLACK_BOX_OPCODE_TIMING_DATA_PACKET_ARRIVED = 13;
    protected static final byte BLACKBOX_OPCODE_SHUTTING_DOWN = 20;
    protected static final byte BLACKBOX_OPCODE_KEEP_ALIVE     = 21; // 0x15
    /**
     * These two opcodes are int while the rest are byte; their values are below 128, so a received
     * signed byte widened to int still compares equal.
     */
    protected static final int BLACK_BOX_OPCODE_OFFLINE_RUN_ENDED = 22;
    protected static final int BLACK_BOX_OPCODE_RUN_ENDED=23;
    protected static final byte BLACKBOX_OPCODE_BATTERY_STATUS       = 24; // 0x18

    protected static final byte BLACKBOX_OPCODE_RENAME = 17;
    protected static final byte BLACKBOX_OPCODE_DOWNLOAD = 18;
    /**
     * Opcodes at or above 0x80 need a (byte) cast and become negative in Java, for example
     * (byte)0xF2 is -14, so a received byte must be compared as a byte, not as an unsigned int.
     */
    protected static final byte BLACKBOX_OPCODE_DOWNLOAD_FROM = (byte) 0xE2;
    protected static final byte BLACKBOX_OPCODE_NEW_HELLO = (byte) 0xE0;

    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_INFO = (byte) 0xF2;
    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_FW_DATA_PACKET = (byte) 0xF3;
    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_END = (byte) 0xF4;
    protected static final byte BLACKBOX_OPCODE_ENTER_BOOTLOADER = (byte) 0xF0;
    protected static final byte BLACKBOX_OPCODE_ENTER_DFU_MODE = (byte) 0xF5;

    protected static final byte BLACK_BOX_OPCODE_LED = (byte) 0x50;
    protected static final byte BLACK_BOX_OPCODE_BUZZER = (byte) 0x51;
    protected static final byte BLACK_BOX_OPCODE_MATE_BUTTON = (byte) 0x52;

    protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_OPEN  = (byte)0x22;
    protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_CLOSE = (byte)0x23;
    protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_SEND  = (byte)0x24;

    protected static final byte  BLACKBOX_OPCODE_SET_CALIBRATION =(byte)0x40;
    protected static final byte  BLACKBOX_OPCODE_SET_ID =(byte)0x41;

    protected static final byte  BLACKBOX_OPCODE_LOCK_LOGGER  =(byte)0x70;
    protected static final byte BLACK_BOX_OPCODE_SEND_LOG = (byte) 0x27;


    protected static final byte BLACKBOX_OPCODE_TEST_LOGGER_II = (byte) 0x60;


    protected static final byte BLACKBOX_NAME_MAX_SIZE = 16;

    // !!! keep these States as on the peer BlackBox ...
    protected static final int BLACK_BOX_STATE_STREAMING_DATA_PACKET_HEADER =114;
    protected static final int BLACK_BOX_STATE_STREAMING_DATA_PACKET_DATA =115;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_STOP =116;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_KEEP_ALIVE = 117;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_BLACKBOX_SHUTTING_DOWN = 118;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_GOOD_BYE   = 119;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_DOWNLOAD = 120;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_RUN_ENDED = 121;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_SET_SENSOR_RANGE = 122;



    /**
     * Parser state codes: 100 while hunting for sync bytes, 110 while reading the opcode, and each
     * reply state sits above that. Literal states take 114 to 122, and the derived ones take 111
     * to 113 and 123 to 138 (110+13 is 123, 110+28 is 138), so none of them collide. A new state
     * must avoid every value already used.
     */
    protected static final int BLACK_BOX_STATE_SYNC_BYTES=100;

    protected static final int BLACK_BOX_STATE_OP_CODE=110;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_HELLO=BLACK_BOX_STATE_OP_CODE+1;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_RUN=BLACK_BOX_STATE_OP_CODE+3;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_STATUS= BLACK_BOX_STATE_OP_CODE+2;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_ENTER_BOOTLOADER= BLACK_BOX_STATE_OP_CODE+13;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_INFO= BLACK_BOX_STATE_OP_CODE+14;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_FW_DATA_PACKET= BLACK_BOX_STATE_OP_CODE+15;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_END= BLACK_BOX_STATE_OP_CODE+16;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_ENTER_DFU_MODE = BLACK_BOX_STATE_OP_CODE+17;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_JUMP_FROM_BOOT_TO_APP = BLACK_BOX_STATE_OP_CODE+18;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_OFFLINE_RUN_ENDED = BLACK_BOX_STATE_OP_CODE+27;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_SNAPSHOT= BLACK_BOX_STATE_OP_CODE+19;
    protected static final int BLACK_BOX_STATE_TIMING_TRIGGER_DATA= BLACK_BOX_STATE_OP_CODE+20;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_TIMING_RUN= BLACK_BOX_STATE_OP_CODE+21;
    protected static final int BLACK_BOX_STATE_MATE_BUTTON_PRESSED=BLACK_BOX_STATE_OP_CODE+22;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_BATTERY_STATUS=BLACK_BOX_STATE_OP_CODE+26;

    protected static final int BLACK_BOX_STATE_RESPOND_TO_LED=BLACK_BOX_STATE_OP_CODE+23;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_TEST_LOGGER_II=BLACK_BOX_STATE_OP_CODE+24;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_SET_CALIBRATION=BLACK_BOX_STATE_OP_CODE+25;
    protected static final int BLACK_BOX_STATE_RESPOND_TO_SET_ID=BLACK_BOX_STATE_OP_CODE+28;

    enum HostTypeEnum
    {
        DESKTOP,
        MOBILE_ANDROID,
        MOBILE_IOS,
        TEST
    };

}
