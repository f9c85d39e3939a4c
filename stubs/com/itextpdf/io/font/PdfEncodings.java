/* Stand-in for iText 7's com.itextpdf.io.font.PdfEncodings (iText is AGPL and not used): the encoding name the
   PDF generator passes when it loads a font; the fonts are handed on to OpenPDF. */
package com.itextpdf.io.font;

public final class PdfEncodings {
    /** Two-byte glyph encoding, the one OpenPDF uses for embedded Unicode TrueType fonts. */
    public static final String IDENTITY_H = "Identity-H";

    private PdfEncodings() {
    }
}
