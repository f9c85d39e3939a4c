/* Stand-in for iText 7's com.itextpdf.layout.properties.Property (iText is AGPL and not used): keys of layout
   properties; FONT takes the font family names, tried in order for each character. */
package com.itextpdf.layout.properties;

public final class Property {
    /**
     * Only FONT here; iText defines many more property keys.
     */
    public static final int FONT = 20;

    private Property() {
    }
}
