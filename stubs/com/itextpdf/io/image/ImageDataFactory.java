/* Stand-in for iText 7's com.itextpdf.io.image.ImageDataFactory (iText is AGPL and not used): image data from
   bytes or from a file path. */
package com.itextpdf.io.image;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ImageDataFactory {
    private ImageDataFactory() {
    }

    public static ImageData create(byte[] bytes) {
        return new ImageData(bytes);
    }

    public static ImageData create(String filename) throws IOException {
        return new ImageData(Files.readAllBytes(Paths.get(filename)));
    }
}
