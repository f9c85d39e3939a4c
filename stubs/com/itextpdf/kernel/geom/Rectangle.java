/* Stand-in for iText 7's com.itextpdf.kernel.geom.Rectangle (iText is AGPL and not used): a rectangle in PDF
   points, origin at the bottom left. */
package com.itextpdf.kernel.geom;

public class Rectangle {
    protected final float x;
    protected final float y;
    protected final float width;
    protected final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getLeft() {
        return x;
    }

    public float getBottom() {
        return y;
    }

    public float getRight() {
        return x + width;
    }

    public float getTop() {
        return y + height;
    }

    public com.lowagie.text.Rectangle toPdfRectangle() {
        return new com.lowagie.text.Rectangle(x, y, x + width, y + height);
    }
}
