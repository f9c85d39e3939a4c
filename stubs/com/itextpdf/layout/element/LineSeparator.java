/* Stand-in for iText 7's com.itextpdf.layout.element.LineSeparator (iText is AGPL and not used): a horizontal rule
   across the text width, handed on to OpenPDF's LineSeparator. */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;

public class LineSeparator {
    private final SolidLine line;
    private float marginTop;
    private float marginBottom;

    public LineSeparator(SolidLine line) {
        this.line = line;
    }

    public LineSeparator setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public LineSeparator setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    // ----- used by the stand-in's Document -----

    public com.lowagie.text.Paragraph toPdfParagraph() {
        com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph(new Chunk(
                new com.lowagie.text.pdf.draw.LineSeparator(line.getLineWidth(), 100,
                        line.getColor().toAwtColor(), Element.ALIGN_CENTER, 0)));
        paragraph.setSpacingBefore(marginTop);
        paragraph.setSpacingAfter(marginBottom);
        return paragraph;
    }
}
