/* Stand-in for iText 7's com.itextpdf.layout.element.AreaBreak (iText is AGPL and not used): moves the layout on to
   the next page. */
package com.itextpdf.layout.element;

import com.itextpdf.layout.properties.AreaBreakType;

public class AreaBreak {
    private final AreaBreakType type;

    public AreaBreak(AreaBreakType type) {
        this.type = type;
    }

    public AreaBreakType getType() {
        return type;
    }
}
