/*
 * Holds one colour code for each of eight LED positions in a fixed byte array, filled in order by
 * the package-private constructor and read back through getLedColorSequenceBytes.
 */
package com.talvatra.lab_mate;

public class LedSequence {

    /**
     * We assume there are 8 LEDs that form a sequence, positions are starting from zero
     */

    public static final byte ALL_LEDS_ON = 3;
    public static final byte ALL_LEDS_OFF = 0;
    public static final byte CENTER_LED = 1;
    public static final byte EDGE_LEDS = 2;

    static final int LED_SEQUENCE_LENGTH = 8;

    /**
     * Always exactly LED_SEQUENCE_LENGTH entries; index 0 holds color0 and index 7 holds color7.
     */
    private final byte[] mLedSequenceBytes = new byte[LED_SEQUENCE_LENGTH];

    LedSequence(byte color0, byte color1, byte color2, byte color3,
                byte color4, byte color5, byte color6, byte color7) {

        mLedSequenceBytes[0] = color0;
        mLedSequenceBytes[1] = color1;
        mLedSequenceBytes[2] = color2;
        mLedSequenceBytes[3] = color3;
        mLedSequenceBytes[4] = color4;
        mLedSequenceBytes[5] = color5;
        mLedSequenceBytes[6] = color6;
        mLedSequenceBytes[7] = color7;
    }

    /**
     * Returns the backing array itself rather than a copy, so any write into the result changes
     * this sequence.
     */
    byte[] getLedColorSequenceBytes() {
        return mLedSequenceBytes;
    }

}
