/* Stand-in for iText 7's com.itextpdf.kernel.font.PdfFont (iText is AGPL and not used): an embedded font, held as
   an OpenPDF BaseFont. */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

public class PdfFont {
    private final BaseFont baseFont;

    PdfFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    public BaseFont getBaseFont() {
        return baseFont;
    }
}
