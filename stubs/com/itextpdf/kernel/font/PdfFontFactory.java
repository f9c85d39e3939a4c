/* Stand-in for iText 7's com.itextpdf.kernel.font.PdfFontFactory (iText is AGPL and not used): loads a TrueType
   font from its bytes through OpenPDF, embedded in the PDF. */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class PdfFontFactory {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private PdfFontFactory() {
    }

    public static PdfFont createFont(byte[] fontProgram, String encoding) throws IOException {
        return new PdfFont(loadTrueType(fontProgram, encoding));
    }

    /** OpenPDF tells the font type by the name's extension; the name is otherwise unused for fonts given as bytes. */
    public static BaseFont loadTrueType(byte[] fontProgram, String encoding) throws IOException {
        try {
            return BaseFont.createFont("font" + COUNTER.incrementAndGet() + ".ttf", encoding,
                    BaseFont.EMBEDDED, BaseFont.NOT_CACHED, fontProgram, null);
        } catch (com.lowagie.text.DocumentException e) {
            throw new IOException(e);
        }
    }
}
