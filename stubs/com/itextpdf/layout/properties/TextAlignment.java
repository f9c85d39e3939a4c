/* Stand-in for iText 7's com.itextpdf.layout.properties.TextAlignment (iText is AGPL and not used): text
   alignment, handed on as OpenPDF's Element alignment. */
package com.itextpdf.layout.properties;

import com.lowagie.text.Element;

public enum TextAlignment {
    LEFT(Element.ALIGN_LEFT),
    CENTER(Element.ALIGN_CENTER),
    RIGHT(Element.ALIGN_RIGHT),
    /**
     * iText also has JUSTIFIED_ALL, which this stub lacks.
     */
    JUSTIFIED(Element.ALIGN_JUSTIFIED);

    private final int pdfAlignment;

    TextAlignment(int pdfAlignment) {
        this.pdfAlignment = pdfAlignment;
    }

    public int toPdfAlignment() {
        return pdfAlignment;
    }
}
