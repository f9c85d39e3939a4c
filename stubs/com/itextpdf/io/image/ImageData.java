/* Stand-in for iText 7's com.itextpdf.io.image.ImageData (iText is AGPL and not used): the bytes of a PNG, JPEG
   or GIF image, decoded by OpenPDF when the image is placed. */
package com.itextpdf.io.image;

import java.io.IOException;

public class ImageData {
    private final byte[] bytes;

    ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    /** A fresh OpenPDF image for each use, since OpenPDF keeps scale and position on the image object. */
    public com.lowagie.text.Image toPdfImage() throws IOException {
        return com.lowagie.text.Image.getInstance(bytes);
    }
}
