/* Stand-in for iText 7's com.itextpdf.layout.properties.VerticalAlignment (iText is AGPL and not used): vertical
   alignment in a table cell, handed on as OpenPDF's Element alignment. */
package com.itextpdf.layout.properties;

import com.lowagie.text.Element;

public enum VerticalAlignment {
    TOP(Element.ALIGN_TOP),
    MIDDLE(Element.ALIGN_MIDDLE),
    BOTTOM(Element.ALIGN_BOTTOM);

    private final int pdfAlignment;

    VerticalAlignment(int pdfAlignment) {
        this.pdfAlignment = pdfAlignment;
    }

    public int toPdfAlignment() {
        return pdfAlignment;
    }
}
