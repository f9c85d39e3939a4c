package fourier.chart.utils;

import android.graphics.Color;

/**
 * Colours used by the chart.
 */
public final class ColorTemplate {

    /**
     * Only static members; the class is never instantiated.
     */
    private ColorTemplate() {
    }

    /**
     * The light blue of the holo theme (#33B5E5).
     */
    public static int getHoloBlue() {
        return Color.rgb(0x33, 0xB5, 0xE5);
    }
}
