package fourier.chart.components;

import android.graphics.Paint;

import fourier.chart.utils.Utils;

/**
 * A vertical axis on the left or the right of the chart.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;

    private boolean mInverted = false;

    /**
     * Room above and below the data range, in percent of the range, for ends not set by the
     * caller.
     */
    protected float mSpacePercentTop = 10f;
    protected float mSpacePercentBottom = 10f;

    /**
     * Limits of the label space width in dp.
     */
    protected float mMinWidth = 0f;
    protected float mMaxWidth = Float.POSITIVE_INFINITY;

    public YAxis() {
        this(AxisDependency.LEFT);
    }

    public YAxis(AxisDependency position) {
        super();
        mAxisDependency = position;
        mYOffset = 0f;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setInverted(boolean enabled) {
        mInverted = enabled;
    }

    public boolean isInverted() {
        return mInverted;
    }

    /**
     * Whether the labels take room beside the content.
     */
    public boolean needsOffset() {
        return isEnabled() && isDrawLabelsEnabled();
    }

    /**
     * Width in pixels the labels need: the widest label plus the x offset on both sides.
     */
    public float getRequiredWidthSpace(Paint p) {
        p.setTextSize(getTextSizePx());
        if (getTypeface() != null)
            p.setTypeface(getTypeface());

        String label = getLongestLabel();
        // The offset is counted on both sides: a 40 px label with an 8 px offset needs 56 px.
        float width = (float) Utils.calcTextWidth(p, label) + getXOffset() * 2f;

        float minWidth = Utils.convertDpToPixel(mMinWidth);
        float maxWidth = Utils.convertDpToPixel(mMaxWidth);
        // A max width of 0 or less means no upper limit. The min width is applied last, so it wins
        // when the two limits cross.
        return Math.max(minWidth, Math.min(width, maxWidth > 0f ? maxWidth : width));
    }

    /**
     * Like the base, and adds the top and bottom space to the ends taken from the data.
     */
    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        // This holds when no set added anything, because the minimum and maximum then keep their
        // starting values of +Float.MAX_VALUE and -Float.MAX_VALUE.
        if (dataMin > dataMax) {
            // no data: the free ends start from 0
            min = mCustomAxisMin ? mAxisMinimum : 0f;
            max = mCustomAxisMax ? mAxisMaximum : 0f;
        }
        // An end set by the caller always wins. A free end on the wrong side of it is moved onto
        // it.
        if (!mCustomAxisMax && max < min) max = min;
        if (!mCustomAxisMin && min > max) min = max;

        float range = Math.abs(max - min);
        // A flat range would give the axis no height, so each free end is pushed out by 1. With
        // all values at 5, the axis runs from 4 to 6 before the space is added.
        if (range == 0f) {
            if (!mCustomAxisMax) max = max + 1f;
            if (!mCustomAxisMin) min = min - 1f;
            range = Math.abs(max - min);
        }

        // Space is a share of the range after any widening. A range of 10 with 10 % gives 1 below
        // and 1 above.
        if (!mCustomAxisMin)
            min = min - range / 100f * mSpacePercentBottom;
        if (!mCustomAxisMax)
            max = max + range / 100f * mSpacePercentTop;

        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
    }
}
