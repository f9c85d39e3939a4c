/*
 * Holds a radius value for each of the two pulley wheel sizes.
 */
package com.talvatra.lab_mate;

public enum EnumSmartPulleyWheelRadius {
    eBigWheel(31.5),
    /**
     * 23.8f is a float literal widened to double, so getVal returns about 23.7999992 rather than
     * exactly 23.8.
     */
    eSmallWheel(23.8f);

    private final double mWheelRadius;

    private EnumSmartPulleyWheelRadius(double radius) { mWheelRadius = radius; }

    public double getVal() { return mWheelRadius; }
}
