/* Stand-in for iText 7's com.itextpdf.kernel.colors.DeviceRgb (iText is AGPL and not used): an RGB colour,
   handed on to OpenPDF as java.awt.Color. */
package com.itextpdf.kernel.colors;

public class DeviceRgb {
    private final int red;
    private final int green;
    private final int blue;

    public DeviceRgb(int red, int green, int blue) {
        this.red = clamp(red);
        this.green = clamp(green);
        this.blue = clamp(blue);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public java.awt.Color toAwtColor() {
        return new java.awt.Color(red, green, blue);
    }
}
