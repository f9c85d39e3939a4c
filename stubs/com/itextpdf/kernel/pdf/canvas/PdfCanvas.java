/* Stand-in for iText 7's com.itextpdf.kernel.pdf.canvas.PdfCanvas (iText is AGPL and not used): line drawing on
   a page, handed on to OpenPDF's PdfContentByte. */
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfCanvas {
    private final PdfContentByte content;
    private final PdfDocument document;

    /**
     * The writer passed as resources is ignored here, whereas iText's PdfCanvas records the fonts
     * and images it uses in the resources it is given.
     */
    public PdfCanvas(PdfContentByte content, com.lowagie.text.pdf.PdfWriter resources, PdfDocument document) {
        this.content = content;
        this.document = document;
    }

    public PdfContentByte getContentByte() {
        return content;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public PdfCanvas setStrokeColor(DeviceRgb color) {
        content.setColorStroke(color.toAwtColor());
        return this;
    }

    public PdfCanvas setLineWidth(float width) {
        content.setLineWidth(width);
        return this;
    }

    public PdfCanvas moveTo(double x, double y) {
        content.moveTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas lineTo(double x, double y) {
        content.lineTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas stroke() {
        content.stroke();
        return this;
    }
}
