/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfPage (iText is AGPL and not used): one page of the document
   the stand-in PdfDocument writes through OpenPDF. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfPage {
    private final PdfDocument document;
    final int number;
    private final Rectangle pageSize;

    PdfPage(PdfDocument document, int number, Rectangle pageSize) {
        this.document = document;
        this.number = number;
        this.pageSize = pageSize;
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    /** The content drawn over the page body (OpenPDF's direct content of the page being written). */
    public PdfContentByte getLastContentStream() {
        // Draws on whichever page is being written rather than this one, unlike iText.
        return document.directContent();
    }

    /** OpenPDF keeps a page's fonts and images with its writer. */
    public com.lowagie.text.pdf.PdfWriter getResources() {
        return document.pdfWriter();
    }

    /** Sets the page's /Rotate entry (degrees, clockwise), written when the document is closed. */
    public PdfPage setRotation(int degrees) {
        document.setPageRotation(number, degrees);
        return this;
    }
}
