/*
 * Holds one promo entry: the image name, alt text and link are fixed when it is built, while the
 * bitmap starts null and is set afterwards, once a download succeeds.
 */
package fourier.milab.ui.promo;

import android.graphics.Bitmap;

/**
 * Represents a single item in the promotional banner.
 */
public class MiLABXPromoItem {
    private final String imageName;
    private final String altText;
    private final String url;
    /**
     * Stays null if the image was never fetched or failed to decode, so readers must check for
     * null before drawing it.
     */
    private Bitmap image;

    public MiLABXPromoItem(String imageName, String altText, String url) {
        this.imageName = imageName;
        this.altText = altText;
        this.url = url;
    }

    public String getImageName() {
        return imageName;
    }

    public String getAltText() {
        return altText;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
