/* Stand-in for iText 7's com.itextpdf.layout.properties.HorizontalAlignment (iText is AGPL and not used): where a
   table sits across the page, handed on as OpenPDF's Element alignment. */
package com.itextpdf.layout.properties;

import com.lowagie.text.Element;

public enum HorizontalAlignment {
    LEFT(Element.ALIGN_LEFT),
    CENTER(Element.ALIGN_CENTER),
    RIGHT(Element.ALIGN_RIGHT);

    private final int pdfAlignment;

    HorizontalAlignment(int pdfAlignment) {
        this.pdfAlignment = pdfAlignment;
    }

    public int toPdfAlignment() {
        return pdfAlignment;
    }
}
