/* Stand-in for iText 7's com.itextpdf.layout.element.Image (iText is AGPL and not used): an image with its scaling,
   margin and optional fixed position, handed on to OpenPDF as an Image. */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.layout.properties.UnitValue;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Image {
    private final ImageData data;
    private float[] fitBox;     // width, height
    private Float width;
    private Float height;
    private Float maxHeight;
    private boolean autoScale;
    private float marginTop;
    private float[] fixedPosition; // left, bottom

    public Image(ImageData data) {
        this.data = data;
    }

    /** Scales to the largest size that fits in width x height, keeping the aspect ratio. */
    public Image scaleToFit(float fitWidth, float fitHeight) {
        fitBox = new float[]{fitWidth, fitHeight};
        return this;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    public Image setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    /** In a table cell, the image is scaled to the cell's width. */
    public Image setAutoScale(boolean autoScale) {
        // Only a cell holding this image alone scales it; elsewhere the flag is ignored, unlike
        // iText, which fits the image to any area.
        this.autoScale = autoScale;
        return this;
    }

    public Image setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public Image setFixedPosition(float left, float bottom) {
        fixedPosition = new float[]{left, bottom};
        return this;
    }

    /** The width of the image itself in points, whatever width was set. */
    public float getImageWidth() {
        try {
            return data.toPdfImage().getWidth();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The width set on the image, or its own width. */
    public UnitValue getWidth() {
        return new UnitValue(UnitValue.POINT, width != null ? width : getImageWidth());
    }

    // ----- used by the stand-in's Document, Canvas, Paragraph and Cell -----

    public boolean hasFixedPosition() {
        return fixedPosition != null;
    }

    /** Scaled to the cell width: set to auto-scale, with no maximum height that would cap it. */
    public boolean fillsCell() {
        return autoScale && maxHeight == null;
    }

    public com.lowagie.text.Image toPdfImage() throws IOException {
        com.lowagie.text.Image image = data.toPdfImage();
        if (width != null || height != null) {
            float w = width != null ? width : image.getWidth();
            float h = height != null ? height : image.getHeight();
            image.scaleAbsolute(w, h);
        }
        if (fitBox != null) {
            image.scaleToFit(fitBox[0], fitBox[1]);
        }
        if (maxHeight != null && image.getScaledHeight() > maxHeight) {
            image.scaleAbsolute(image.getScaledWidth() * maxHeight / image.getScaledHeight(), maxHeight);
        }
        image.setSpacingBefore(marginTop);
        if (fixedPosition != null) {
            image.setAbsolutePosition(fixedPosition[0], fixedPosition[1]);
        }
        return image;
    }
}
