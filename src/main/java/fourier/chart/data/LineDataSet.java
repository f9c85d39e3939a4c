package fourier.chart.data;

import android.graphics.DashPathEffect;

import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.utils.ColorTemplate;
import fourier.chart.utils.Utils;

import java.util.List;

/**
 * A series drawn as a line, a line with circles, circles only, or error bars.
 */
public class LineDataSet extends BarLineScatterCandleBubbleDataSet<Entry> implements ILineDataSet {

    /**
     * How the entries are drawn.
     */
    public enum Mode {
        /** straight lines between consecutive entries */
        LINEAR,
        /** straight lines and a circle on every entry */
        LINEAR_WITH_CIRCLES,
        /** a circle on every entry, no lines */
        SCATTER,
        /** a cap on every entry, joined by a whisker to the next error bar set at the same x */
        ERROR_BAR
    }

    private Mode mMode = Mode.LINEAR;

    private float mLineWidth = 1f;
    private float mCircleRadius = 4f;
    private int mCircleColor = ColorTemplate.getHoloBlue();
    private boolean mDrawCircles = true;

    private int mFillColor = ColorTemplate.getHoloBlue();
    /**
     * Out of 255.
     */
    private int mFillAlpha = 85;

    private DashPathEffect mDashPathEffect = null;
    private DashPathEffect mHighlightDashPathEffect = null;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public LineDataSet(List<Entry> values, String label, String unit) {
        super(values, label, unit);
    }

    /**
     * The mode with the given name (as written by String.valueOf(mode)); an unknown or missing
     * name gives LINEAR.
     */
    public static Mode value(String name) {
        if (name != null) {
            for (Mode m : Mode.values()) {
                // Leading and trailing spaces are ignored but case is not, so "scatter" falls back
                // to LINEAR.
                if (m.name().equals(name.trim()))
                    return m;
            }
        }
        return Mode.LINEAR;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        // Null is stored as LINEAR, so getMode never returns null.
        mMode = mode == null ? Mode.LINEAR : mode;
    }

    /**
     * Line width in dp, limited to 0.2 - 10.
     */
    public void setLineWidth(float width) {
        // Clamped: 0 gives 0.2, and 12 gives 10.
        mLineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * Circle radius in dp, at least 1.
     */
    public void setCircleRadius(float radius) {
        // Radius values below 1, including 0 and negatives, give 1.
        mCircleRadius = Math.max(1f, radius);
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    /**
     * Whether the circles of LINEAR_WITH_CIRCLES are drawn.
     */
    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    /**
     * Draws the line dashed; lengths in dp.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        // Lengths are converted to pixels now, at the current density. The phase is passed on
        // unconverted.
        mDashPathEffect = new DashPathEffect(new float[]{
                Utils.convertDpToPixel(lineLength), Utils.convertDpToPixel(spaceLength)}, phase);
    }

    @Override
    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }

    /**
     * Draws the highlight lines of this set dashed; lengths in dp.
     */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        // Same conversion as for the line. The phase is passed on unconverted.
        mHighlightDashPathEffect = new DashPathEffect(new float[]{
                Utils.convertDpToPixel(lineLength), Utils.convertDpToPixel(spaceLength)}, phase);
    }

    @Override
    public DashPathEffect getDashPathEffectHighlight() {
        return mHighlightDashPathEffect;
    }
}
