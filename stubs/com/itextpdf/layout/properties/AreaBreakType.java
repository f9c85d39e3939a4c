/* Stand-in for iText 7's com.itextpdf.layout.properties.AreaBreakType (iText is AGPL and not used). */
package com.itextpdf.layout.properties;

public enum AreaBreakType {
    /**
     * Only NEXT_PAGE here; iText also has NEXT_AREA and LAST_PAGE.
     */
    NEXT_PAGE
}
