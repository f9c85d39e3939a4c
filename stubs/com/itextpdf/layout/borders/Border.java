/* Stand-in for iText 7's com.itextpdf.layout.borders.Border (iText is AGPL and not used): cell borders; only
   NO_BORDER is used, handed on as OpenPDF's Rectangle.NO_BORDER. */
package com.itextpdf.layout.borders;

public class Border {
    public static final Border NO_BORDER = null;

    private Border() {
    }
}
