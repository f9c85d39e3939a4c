/* Stand-in for iText 7's com.itextpdf.kernel.geom.PageSize (iText is AGPL and not used): page sizes in points. */
package com.itextpdf.kernel.geom;

public class PageSize extends Rectangle {
    public static final PageSize A4 = new PageSize(595, 842);

    public PageSize(float width, float height) {
        super(0, 0, width, height);
    }

    /** The same page turned to landscape (width and height swapped). */
    public PageSize rotate() {
        return new PageSize(height, width);
    }
}
