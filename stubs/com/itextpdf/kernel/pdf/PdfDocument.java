/* Stand-in for iText 7's com.itextpdf.kernel.pdf.PdfDocument (iText is AGPL and not used): a PDF being written
   with OpenPDF (opened when the first page is needed, so page size and margins set before then apply to page 1),
   or an existing PDF read through OpenPDF. END_PAGE handlers run from OpenPDF's end-of-page event. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PdfDocument {
    private final PdfWriter writer;
    private final PdfReader reader;

    private PageSize defaultPageSize = PageSize.A4;
    private final List<IEventHandler> endPageHandlers = new ArrayList<>();
    private final Map<Integer, Integer> pageRotations = new LinkedHashMap<>();

    // margins: left, right, top, bottom
    private final float[] margins = {36, 36, 36, 36};

    private ByteArrayOutputStream buffer;
    private com.lowagie.text.Document pdf;
    private com.lowagie.text.pdf.PdfWriter pdfWriter;
    private boolean closed;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
        this.reader = null;
    }

    public PdfDocument(PdfReader reader) {
        this.writer = null;
        this.reader = reader;
    }

    public void setDefaultPageSize(PageSize pageSize) {
        defaultPageSize = pageSize;
        if (pdf != null) {
            pdf.setPageSize(pageSize.toPdfRectangle());
        }
    }

    public PageSize getDefaultPageSize() {
        return defaultPageSize;
    }

    public void addEventHandler(String type, IEventHandler handler) {
        // Handlers of any other type are dropped here; real iText also sends start, insert and
        // remove page events.
        if (PdfDocumentEvent.END_PAGE.equals(type)) {
            endPageHandlers.add(handler);
        }
    }

    /**
     * Starts a page of the given size: the current page when nothing has been put on it yet, otherwise the next one,
     * which the layout reaches with an area break.
     */
    public PdfPage addNewPage(PageSize pageSize) {
        if (pdf == null) {
            open(pageSize);
            return new PdfPage(this, 1, pageSize);
        }
        pdf.setPageSize(pageSize.toPdfRectangle());
        // Real iText always appends a page, but this stub reuses an empty current page, so blank
        // pages never pile up.
        if (pdfWriter.isPageEmpty()) {
            pdf.newPage(); // on an empty page this only applies the new size
            return new PdfPage(this, pdfWriter.getCurrentPageNumber(), pageSize);
        }
        return new PdfPage(this, pdfWriter.getCurrentPageNumber() + 1, pageSize);
    }

    public int getNumberOfPages() {
        if (reader != null) {
            return reader.reader.getNumberOfPages();
        }
        return pdfWriter == null ? 0 : pdfWriter.getCurrentPageNumber();
    }

    public int getPageNumber(PdfPage page) {
        return page.number;
    }

    /** Copies pages fromPage..toPage (1-based, inclusive) of this read document to the end of the target. */
    public void copyPagesTo(int fromPage, int toPage, PdfDocument target) {
        com.lowagie.text.pdf.PdfReader source = reader.reader;
        target.ensureOpen();
        for (int i = fromPage; i <= toPage && i <= source.getNumberOfPages(); i++) {
            target.pdf.setPageSize(source.getPageSize(i));
            target.pdf.newPage();
            PdfImportedPage imported = target.pdfWriter.getImportedPage(source, i);
            target.pdfWriter.getDirectContent().addTemplate(imported, 0, 0);
            // an imported page counts as content, so the next break starts a new page
            target.pdfWriter.setPageEmpty(false);
        }
    }

    // ----- used by the stand-in's layout classes -----

    public com.lowagie.text.Document ensureOpen() {
        if (pdf == null) {
            open(defaultPageSize);
        }
        return pdf;
    }

    public PdfContentByte directContent() {
        ensureOpen();
        return pdfWriter.getDirectContent();
    }

    com.lowagie.text.pdf.PdfWriter pdfWriter() {
        ensureOpen();
        return pdfWriter;
    }

    public void setMargins(float left, float right, float top, float bottom) {
        margins[0] = left;
        margins[1] = right;
        margins[2] = top;
        margins[3] = bottom;
        if (pdf != null) {
            pdf.setMargins(left, right, top, bottom);
        }
    }

    void setPageRotation(int pageNumber, int degrees) {
        pageRotations.put(pageNumber, degrees);
    }

    /** Finishes the PDF and writes it to the writer's stream, with the page rotations that were set. */
    public void close() throws IOException {
        // A document opened for reading is left open here, while real iText's close also closes
        // its reader.
        if (closed || writer == null) {
            return;
        }
        closed = true;
        ensureOpen();
        pdf.close();
        byte[] bytes = buffer.toByteArray();
        if (pageRotations.isEmpty()) {
            writer.outputStream.write(bytes);
        } else {
            com.lowagie.text.pdf.PdfReader written = new com.lowagie.text.pdf.PdfReader(bytes);
            for (Map.Entry<Integer, Integer> rotation : pageRotations.entrySet()) {
                if (rotation.getKey() <= written.getNumberOfPages()) {
                    written.getPageN(rotation.getKey()).put(PdfName.ROTATE, new PdfNumber(rotation.getValue()));
                }
            }
            PdfStamper stamper = new PdfStamper(written, writer.outputStream);
            stamper.close();
            written.close();
        }
        writer.outputStream.close();
    }

    private void open(Rectangle firstPageSize) {
        buffer = new ByteArrayOutputStream();
        pdf = new com.lowagie.text.Document(firstPageSize.toPdfRectangle(), margins[0], margins[1], margins[2], margins[3]);
        pdfWriter = com.lowagie.text.pdf.PdfWriter.getInstance(pdf, buffer);
        pdfWriter.setPageEvent(new PdfPageEventHelper() {
            @Override
            public void onEndPage(com.lowagie.text.pdf.PdfWriter w, com.lowagie.text.Document document) {
                com.lowagie.text.Rectangle size = document.getPageSize();
                PdfPage page = new PdfPage(PdfDocument.this, w.getPageNumber(),
                        new Rectangle(size.getLeft(), size.getBottom(), size.getWidth(), size.getHeight()));
                for (IEventHandler handler : endPageHandlers) {
                    handler.handleEvent(new PdfDocumentEvent(PdfDocumentEvent.END_PAGE, PdfDocument.this, page));
                }
            }
        });
        pdf.open();
    }
}
