/* Stand-in for iText 7's com.itextpdf.layout.Document (iText is AGPL and not used): lays paragraphs, tables,
   images and separators out page after page, handed on to the OpenPDF document behind the stand-in PdfDocument.
   Elements with a fixed position are drawn at that point instead. */
package com.itextpdf.layout;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.properties.Property;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Document {
    private final PdfDocument pdfDocument;
    private FontProvider fontProvider;
    private String[] fontFamilies;
    private float leftMargin = 36;
    private float rightMargin = 36;
    private float topMargin = 36;
    private float bottomMargin = 36;

    public Document(PdfDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public PdfDocument getPdfDocument() {
        return pdfDocument;
    }

    public void setFontProvider(FontProvider fontProvider) {
        this.fontProvider = fontProvider;
    }

    /** Property.FONT takes the font family names (String[]) the text is set in. */
    public void setProperty(int property, Object value) {
        // Only FONT is kept here, whereas iText's Document stores any property and passes it on to
        // the elements added.
        if (property == Property.FONT) {
            fontFamilies = (String[]) value;
        }
    }

    public void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
        pushMargins();
    }

    public void setBottomMargin(float bottomMargin) {
        this.bottomMargin = bottomMargin;
        pushMargins();
    }

    public float getLeftMargin() {
        return leftMargin;
    }

    public float getRightMargin() {
        return rightMargin;
    }

    /**
     * Left and right margins stay at 36 points here because only top and bottom have setters,
     * whereas iText's Document also offers setLeftMargin and setRightMargin.
     */
    private void pushMargins() {
        pdfDocument.setMargins(leftMargin, rightMargin, topMargin, bottomMargin);
    }

    public Document add(Paragraph paragraph) {
        try {
            if (!paragraph.hasFixedPosition()) {
                pdfDocument.ensureOpen().add(paragraph.toPdfParagraph(fontProvider, fontFamilies, null, null));
            }
            paragraph.drawFixed(pdfDocument.directContent(), fontProvider, fontFamilies);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public Document add(Table table) {
        try {
            pdfDocument.ensureOpen().add(table.toPdfTable(fontProvider, fontFamilies));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public Document add(Image image) {
        try {
            if (image.hasFixedPosition()) {
                pdfDocument.directContent().addImage(image.toPdfImage());
            } else {
                pdfDocument.ensureOpen().add(image.toPdfImage());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public Document add(LineSeparator separator) {
        pdfDocument.ensureOpen().add(separator.toPdfParagraph());
        return this;
    }

    public Document add(AreaBreak areaBreak) {
        pdfDocument.ensureOpen().newPage();
        return this;
    }

    public void close() {
        try {
            pdfDocument.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
