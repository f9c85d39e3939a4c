/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfReader (iText is AGPL and not used): an existing PDF file,
   read through OpenPDF's reader. */
package com.itextpdf.kernel.pdf;

import java.io.IOException;

public class PdfReader {
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(String filename) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(filename);
    }

    public void close() {
        reader.close();
    }
}
