package fourier.chart.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import fourier.chart.components.AxisBase;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Transformer;
import fourier.chart.utils.Utils;
import fourier.chart.utils.ViewPortHandler;

/**
 * Computes the labels of an axis for the range visible on screen, and draws its line, grid and
 * labels.
 */
public abstract class AxisRenderer {

    protected final ViewPortHandler mViewPortHandler;

    protected final Transformer mTrans;

    protected final AxisBase mAxis;

    protected final Paint mAxisLabelPaint;
    protected final Paint mGridPaint;
    protected final Paint mAxisLinePaint;

    /**
     * The visible range {min, max} found by the last computeAxis.
     */
    protected final float[] mRange = new float[2];

    /**
     * At most this many labels are made, whatever the range and step.
     */
    private static final int MAX_LABELS = 200;

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        this.mViewPortHandler = viewPortHandler;
        this.mTrans = trans;
        this.mAxis = axis;

        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mGridPaint = new Paint();
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(1f);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setAlpha(90);

        mAxisLinePaint = new Paint();
        mAxisLinePaint.setColor(Color.BLACK);
        mAxisLinePaint.setStrokeWidth(1f);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
    }

    public Paint getPaintAxisLabels() {
        return mAxisLabelPaint;
    }

    /**
     * Finds the part of [min, max] that is on screen (through the transformer, so zoom and pan
     * count) and computes the labels for it. Without a laid out content area the whole range is
     * used.
     */
    public void computeAxis(float min, float max, boolean inverted) {
        // The 10 px floor keeps an unlaid-out or collapsed content area from being mapped; then
        // [min, max] is used as passed in.
        if (mTrans != null && mViewPortHandler.contentWidth() > 10f && mViewPortHandler.contentHeight() > 10f) {
            float[] visible = getVisibleRange(inverted);
            // A degenerate transform can give NaN or infinite values; those are ignored and the
            // passed range kept.
            if (!Float.isNaN(visible[0]) && !Float.isNaN(visible[1])
                    && !Float.isInfinite(visible[0]) && !Float.isInfinite(visible[1])) {
                min = visible[0];
                max = visible[1];
            }
        }
        mRange[0] = min;
        mRange[1] = max;
        computeAxisValues(min, max);
    }

    /**
     * The values at the two ends of the content area, smaller first.
     */
    protected abstract float[] getVisibleRange(boolean inverted);

    /**
     * Maps two pixel points to values and returns the chosen coordinate smaller first, so an
     * inverted axis still yields {min, max}.
     */
    protected float[] valuesAt(float x1, float y1, float x2, float y2, boolean useX) {
        MPPointD p1 = mTrans.getValuesByTouchPoint(x1, y1);
        MPPointD p2 = mTrans.getValuesByTouchPoint(x2, y2);
        float a = (float) (useX ? p1.x : p1.y);
        float b = (float) (useX ? p2.x : p2.y);
        return new float[]{Math.min(a, b), Math.max(a, b)};
    }

    /**
     * Picks the label values: with forced labels exactly the label count, spread evenly from min
     * to max; otherwise the multiples of a round step (1, 2, 2.5 or 5 times a power of ten, no
     * less than the granularity when that is on) that lie within the range.
     */
    protected void computeAxisValues(float min, float max) {
        int labelCount = mAxis.getLabelCount();
        double range = Math.abs((double) max - (double) min);

        // No labels for a count of 0 or less, an empty range (min == max) or an overflowed range;
        // mEntries becomes an empty array, never null.
        if (labelCount <= 0 || range <= 0 || Double.isInfinite(range) || Double.isNaN(range)) {
            mAxis.mEntries = new float[]{};
            mAxis.mEntryCount = 0;
            mAxis.mDecimals = 0;
            return;
        }

        if (mAxis.isForceLabelsEnabled()) {
            // labelCount - 1 gaps so both ends get a label. Example: range 10, 5 labels gives step
            // 2.5 and decimals ceil(-0.398) + 1 = 1. With labelCount 1 the step is infinite, only
            // min is placed and the decimals come out 0.
            double step = range / (labelCount - 1);
            mAxis.mEntryCount = labelCount;
            mAxis.mEntries = new float[labelCount];
            for (int i = 0; i < labelCount; i++)
                mAxis.mEntries[i] = (float) (Math.min(min, max) + i * step);
            // one significant decimal more than the step's first digit
            mAxis.mDecimals = (int) Math.max(0, Math.min(6, Math.ceil(-Math.log10(step)) + 1));
            return;
        }

        double step = Utils.niceStep(range / labelCount);
        if (mAxis.isGranularityEnabled() && step < mAxis.getGranularity())
            step = mAxis.getGranularity();
        // A step of zero or less would make the count below meaningless.
        if (step <= 0) {
            mAxis.mEntries = new float[]{};
            mAxis.mEntryCount = 0;
            return;
        }

        double lo = Math.min(min, max), hi = Math.max(min, max);
        // The first and last multiples of the step inside [lo, hi]. Example: lo 0.3, hi 4.9, step
        // 1 gives first 1, last 4, count 4.
        double first = Math.ceil(lo / step) * step;
        double last = Math.floor(hi / step) * step;
        // Rounding rather than truncating absorbs floating error in (last - first) / step.
        int count = (int) Math.round((last - first) / step) + 1;
        if (count < 0) count = 0;
        // The cap bounds the array for a tiny step on a huge range; when it applies, the labels
        // stop short of hi.
        if (count > MAX_LABELS) count = MAX_LABELS;

        mAxis.mEntryCount = count;
        mAxis.mEntries = new float[count];
        for (int i = 0; i < count; i++) {
            double v = first + i * step;
            // avoid labels like -0
            mAxis.mEntries[i] = v == 0.0 ? 0f : (float) v;
        }
        mAxis.mDecimals = Utils.getDecimals(step);
    }

    /**
     * The visible range {min, max} found by the last computeAxis.
     */
    protected float[] getRange() {
        // A copy, so callers cannot change mRange.
        return new float[]{mRange[0], mRange[1]};
    }

    /**
     * Read from the axis on every call, so changes to the axis show without a new renderer; widths
     * are in dp.
     */
    protected void applyGridPaint() {
        mGridPaint.setColor(mAxis.getGridColor());
        mGridPaint.setStrokeWidth(Utils.convertDpToPixel(mAxis.getGridLineWidth()));
        mGridPaint.setPathEffect(mAxis.getGridDashPathEffect());
    }

    protected void applyAxisLinePaint() {
        mAxisLinePaint.setColor(mAxis.getAxisLineColor());
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(mAxis.getAxisLineWidth()));
    }

    protected void applyLabelPaint() {
        mAxisLabelPaint.setTypeface(mAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mAxis.getTextSizePx());
        mAxisLabelPaint.setColor(mAxis.getTextColor());
    }
}
