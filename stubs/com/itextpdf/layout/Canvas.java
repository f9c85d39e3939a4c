/* Stand-in for iText 7's com.itextpdf.layout.Canvas (iText is AGPL and not used): places text and images at given
   points of one page (headers and footers), drawn with OpenPDF on the page's content. */
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.properties.Property;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.pdf.ColumnText;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Canvas {
    private final PdfCanvas pdfCanvas;
    private final Rectangle rootArea;
    private FontProvider fontProvider;
    private String[] fontFamilies;

    public Canvas(PdfCanvas pdfCanvas, Rectangle rootArea) {
        this.pdfCanvas = pdfCanvas;
        this.rootArea = rootArea;
    }

    public void setFontProvider(FontProvider fontProvider) {
        this.fontProvider = fontProvider;
    }

    /** Property.FONT takes the font family names (String[]) the text is set in. */
    public void setProperty(int property, Object value) {
        // Any other property is ignored here, unlike iText, which stores every property.
        if (property == Property.FONT) {
            fontFamilies = (String[]) value;
        }
    }

    /** Shows the paragraph on one line with its bottom at y, aligned at x as given. */
    public Canvas showTextAligned(Paragraph paragraph, float x, float y, TextAlignment alignment) {
        try {
            // OpenPDF puts the text's baseline at y, and the text is never wrapped.
            ColumnText.showTextAligned(pdfCanvas.getContentByte(), alignment.toPdfAlignment(),
                    paragraph.toPhrase(fontProvider, fontFamilies, null), x, y, paragraph.getRotationDegrees());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Draws the image at its fixed position, or else at the top left of the canvas area. */
    public Canvas add(Image image) {
        try {
            com.lowagie.text.Image pdfImage = image.toPdfImage();
            if (!image.hasFixedPosition()) {
                pdfImage.setAbsolutePosition(rootArea.getLeft(), rootArea.getTop() - pdfImage.getScaledHeight());
            }
            pdfCanvas.getContentByte().addImage(pdfImage);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Everything is drawn as it is added, so there is nothing left to write. */
    public void close() {
    }
}
