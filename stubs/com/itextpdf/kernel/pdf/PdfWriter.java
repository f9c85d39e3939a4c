/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfWriter (iText is AGPL and not used): the stream the stand-in
   PdfDocument writes its finished PDF to. */
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

public class PdfWriter {
    final OutputStream outputStream;

    public PdfWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
