package fourier.milab.ui.utils;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public class ColorUtils {

    /**
     * The opaque complement of a colour (each of red, green and blue turned to 255 minus itself),
     * e.g. for text drawn on that colour.
     */
    public static int getComplimentColor(int color) {
        // Alpha is dropped. For example, 0x80FF8000 gives rgb(0, 127, 255), fully opaque.
        return Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }
}
