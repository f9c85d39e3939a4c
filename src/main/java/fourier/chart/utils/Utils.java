package fourier.chart.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Unit conversion and text measuring shared by the chart classes.
 */
public final class Utils {

    /**
     * Filled by init, or lazily from the system metrics on first use.
     */
    private static DisplayMetrics mMetrics;

    private static final Rect mTextBounds = new Rect();

    private Utils() {
    }

    /**
     * Takes the display metrics of the given context; until then the system metrics are used.
     */
    public static void init(Context context) {
        if (context != null && context.getResources() != null)
            mMetrics = context.getResources().getDisplayMetrics();
    }

    private static DisplayMetrics metrics() {
        if (mMetrics == null)
            mMetrics = Resources.getSystem().getDisplayMetrics();
        return mMetrics;
    }

    public static float convertDpToPixel(float dp) {
        return dp * metrics().density;
    }

    public static float convertPixelsToDp(float px) {
        return px / metrics().density;
    }

    public static int calcTextWidth(Paint paint, String text) {
        return (int) paint.measureText(text);
    }

    public static int calcTextHeight(Paint paint, String text) {
        // One static Rect serves all callers, so measuring is serialised on it.
        synchronized (mTextBounds) {
            mTextBounds.set(0, 0, 0, 0);
            paint.getTextBounds(text, 0, text.length(), mTextBounds);
            return mTextBounds.height();
        }
    }

    /**
     * Rounds a step up to 1, 2, 2.5 or 5 times a power of ten, so 0.37 becomes 0.5 and 12 becomes
     * 20. Zero, negative and non-finite steps give 0.
     */
    public static double niceStep(double rawStep) {
        if (rawStep <= 0 || Double.isInfinite(rawStep) || Double.isNaN(rawStep))
            return 0;
        // Example: 240 gives magnitude 100 and fraction 2.4, which rounds up to 2.5, so 250.
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double fraction = rawStep / magnitude;
        double nice;
        if (fraction <= 1.0) nice = 1.0;
        else if (fraction <= 2.0) nice = 2.0;
        else if (fraction <= 2.5) nice = 2.5;
        else if (fraction <= 5.0) nice = 5.0;
        else nice = 10.0;
        return nice * magnitude;
    }

    /**
     * Number of decimals needed to show values that are a multiple of the given step.
     */
    public static int getDecimals(double step) {
        if (step <= 0 || Double.isInfinite(step) || Double.isNaN(step))
            return 0;
        int decimals = 0;
        double v = step;
        // Example: 0.25 becomes 2.5, then 25, giving 2 decimals. The relative tolerance stops
        // rounding noise such as 0.1 times 10 from adding decimals; the result never exceeds 6.
        while (decimals < 6 && Math.abs(v - Math.rint(v)) > 1e-6 * Math.max(1.0, Math.abs(v))) {
            v *= 10;
            decimals++;
        }
        return decimals;
    }
}
