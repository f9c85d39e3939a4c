/* Stand-in for iText 7's com.itextpdf.layout.element.Cell (iText is AGPL and not used): a table cell holding
   paragraphs, images and tables, handed on to OpenPDF as a PdfPCell. */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Cell {
    private final List<Object> contents = new ArrayList<>();
    private boolean border = true;
    private DeviceRgb backgroundColor;
    private DeviceRgb fontColor;
    private TextAlignment textAlignment;
    private VerticalAlignment verticalAlignment;
    private float marginTop;

    public Cell add(Paragraph paragraph) {
        contents.add(paragraph);
        return this;
    }

    public Cell add(Image image) {
        contents.add(image);
        return this;
    }

    public Cell add(Table table) {
        contents.add(table);
        return this;
    }

    /** Border.NO_BORDER (null) removes the cell's border. */
    public Cell setBorder(Border border) {
        this.border = border != null;
        return this;
    }

    public Cell setBackgroundColor(DeviceRgb backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** Colour of the cell's text that sets none of its own. */
    public Cell setFontColor(DeviceRgb fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    /** Alignment of the cell's paragraphs that set none of their own. */
    public Cell setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Cell setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        return this;
    }

    public Cell setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    // ----- used by the stand-in's Table -----

    public PdfPCell toPdfCell(FontProvider provider, String[] families) throws IOException {
        PdfPCell cell;
        Object only = contents.size() == 1 ? contents.get(0) : null;
        if (only instanceof Image && ((Image) only).fillsCell()) {
            cell = new PdfPCell(((Image) only).toPdfImage(), true);
        } else if (only instanceof Paragraph && ((Paragraph) only).getRotationDegrees() != 0) {
            // OpenPDF turns the text of a cell only when the cell holds it as a phrase
            cell = new PdfPCell(((Paragraph) only).toPhrase(provider, families, fontColor));
            cell.setRotation(((Paragraph) only).getRotationDegrees());
        } else {
            // With more than one element, a rotated paragraph is set upright here, unlike iText,
            // which turns it.
            cell = new PdfPCell();
            for (Object content : contents) {
                if (content instanceof Paragraph) {
                    cell.addElement(((Paragraph) content).toPdfParagraph(provider, families, fontColor, textAlignment));
                } else if (content instanceof Image) {
                    cell.addElement(((Image) content).toPdfImage());
                } else {
                    cell.addElement(((Table) content).toPdfTable(provider, families));
                }
            }
        }
        if (!border) {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        if (backgroundColor != null) {
            cell.setBackgroundColor(backgroundColor.toAwtColor());
        }
        if (verticalAlignment != null) {
            cell.setVerticalAlignment(verticalAlignment.toPdfAlignment());
        }
        if (textAlignment != null) {
            cell.setHorizontalAlignment(textAlignment.toPdfAlignment());
        }
        cell.setPaddingTop(cell.getPaddingTop() + marginTop);
        return cell;
    }
}
