/* Stand-in for iText 7's com.itextpdf.kernel.pdf.canvas.draw.SolidLine (iText is AGPL and not used): the width
   and colour of a separator line. */
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.DeviceRgb;

public class SolidLine {
    private final float lineWidth;
    private DeviceRgb color = new DeviceRgb(0, 0, 0);

    public SolidLine(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setColor(DeviceRgb color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public DeviceRgb getColor() {
        return color;
    }
}
