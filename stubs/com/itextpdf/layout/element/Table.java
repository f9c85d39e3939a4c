/* Stand-in for iText 7's com.itextpdf.layout.element.Table (iText is AGPL and not used): a table of cells with
   relative column widths, handed on to OpenPDF as a PdfPTable. Header cells are repeated on each page. */
package com.itextpdf.layout.element;

import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Table {
    private final float[] relativeWidths;
    private final List<Cell> headerCells = new ArrayList<>();
    private final List<Cell> cells = new ArrayList<>();
    private float widthPercent = 100;
    private Float widthPoints;
    private HorizontalAlignment horizontalAlignment;
    private float marginTop;
    private boolean keepTogether;

    /** Columns with widths relative to each other. */
    public Table(float[] columnWidths) {
        // Taken as relative widths, unlike iText, which reads a float array as column widths in
        // points.
        relativeWidths = columnWidths.clone();
    }

    public Table(UnitValue[] columnWidths) {
        relativeWidths = new float[columnWidths.length];
        for (int i = 0; i < columnWidths.length; i++) {
            relativeWidths[i] = columnWidths[i].getValue();
        }
    }

    /** Columns of equal width. */
    public Table(int numColumns) {
        relativeWidths = new float[numColumns];
        java.util.Arrays.fill(relativeWidths, 1);
    }

    public Table addCell(Cell cell) {
        cells.add(cell);
        return this;
    }

    public Table addHeaderCell(Cell cell) {
        headerCells.add(cell);
        return this;
    }

    /** Percent of the text width. */
    public Table setWidth(UnitValue width) {
        if (width.isPercentValue()) {
            widthPercent = width.getValue();
            widthPoints = null;
        } else {
            widthPoints = width.getValue();
        }
        return this;
    }

    /** Width in points. */
    public Table setWidth(float width) {
        widthPoints = width;
        return this;
    }

    public Table useAllAvailableWidth() {
        return setWidth(UnitValue.createPercentValue(100));
    }

    /** OpenPDF always lays tables out by their column widths, so the layout is fixed already. */
    public Table setFixedLayout() {
        return this;
    }

    /** Only NO_BORDER is used; OpenPDF tables have no border of their own, only their cells do. */
    public Table setBorder(Border border) {
        // Any border given is ignored here, unlike iText, which draws it around the table.
        return this;
    }

    public Table setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return this;
    }

    public Table setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public Table setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
        return this;
    }

    // ----- used by the stand-in's Document and Cell -----

    public PdfPTable toPdfTable(FontProvider provider, String[] families) throws IOException {
        PdfPTable table = new PdfPTable(relativeWidths);
        if (widthPoints != null) {
            table.setTotalWidth(widthPoints);
            table.setLockedWidth(true);
        } else {
            table.setWidthPercentage(widthPercent);
        }
        if (horizontalAlignment != null) {
            table.setHorizontalAlignment(horizontalAlignment.toPdfAlignment());
        }
        table.setSpacingBefore(marginTop);
        table.setKeepTogether(keepTogether);
        for (Cell cell : headerCells) {
            table.addCell(cell.toPdfCell(provider, families));
        }
        table.setHeaderRows((headerCells.size() + relativeWidths.length - 1) / relativeWidths.length);
        for (Cell cell : cells) {
            table.addCell(cell.toPdfCell(provider, families));
        }
        // OpenPDF leaves out a last row that is not full
        table.completeRow();
        return table;
    }
}
