/*
 * Draws the x axis: vertical grid lines, labels and the axis line, each placed by turning an axis
 * entry value into a pixel x through the shared transformer. Entries whose pixel falls outside the
 * content's width are skipped. The label size is measured after each new set of axis values and
 * stored on the axis object. The axis position decides the edges that get labels and a line: top,
 * bottom or both.
 */
package fourier.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import fourier.chart.components.XAxis;
import fourier.chart.components.XAxis.XAxisPosition;
import fourier.chart.utils.Transformer;
import fourier.chart.utils.Utils;
import fourier.chart.utils.ViewPortHandler;

/**
 * Draws the x axis: vertical grid lines and the labels below (or above) the content.
 */
public class XAxisRenderer extends AxisRenderer {

    protected final XAxis mXAxis;

    /**
     * Scratch pair reused by toPixelX, so turning a value into a pixel allocates nothing.
     */
    private final float[] mPoint = new float[2];
    private final Path mGridPath = new Path();

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        this.mXAxis = xAxis;
        // Labels are centred on their tick, which is what the edge clamping in drawLabels assumes.
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected float[] getVisibleRange(boolean inverted) {
        // The visible range is read along the content's top edge, from the left corner to the
        // right one; only x differs between the two points.
        float y = mViewPortHandler.contentTop();
        return valuesAt(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, true);
    }

    @Override
    protected void computeAxisValues(float min, float max) {
        super.computeAxisValues(min, max);
        // Measured after the base computation, so the size comes from the new axis values.
        computeSize();
    }

    /**
     * Measures the widest label, for the space below the content.
     */
    protected void computeSize() {
        applyLabelPaint();
        String longest = mXAxis.getLongestLabel();
        // An empty longest label is measured as "0", so the stored width is not zero.
        if (longest.isEmpty())
            longest = "0";
        int width = Utils.calcTextWidth(mAxisLabelPaint, longest);
        // Height is measured on "Q", a glyph that reaches below the baseline.
        int height = Utils.calcTextHeight(mAxisLabelPaint, "Q");
        mXAxis.mLabelWidth = width;
        mXAxis.mLabelHeight = height;
        // These labels are never rotated, so the rotated size equals the plain one.
        mXAxis.mLabelRotatedWidth = width;
        mXAxis.mLabelRotatedHeight = height;
    }

    /**
     * The visible x range {min, max} found by the last computeAxis.
     */
    public float[] getXRange() {
        return getRange();
    }

    private float toPixelX(float value) {
        mPoint[0] = value;
        mPoint[1] = 0f;
        mTrans.pointValuesToPixel(mPoint);
        return mPoint[0];
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled())
            return;
        applyLabelPaint();

        float textHeight = Utils.calcTextHeight(mAxisLabelPaint, "Q");
        XAxisPosition position = mXAxis.getPosition();
        // The baseline sits yOffset above the content's top, and the text rises above it.
        if (position == XAxisPosition.TOP || position == XAxisPosition.BOTH_SIDED)
            drawLabels(c, mViewPortHandler.contentTop() - mXAxis.getYOffset());
        // Adding the text height puts the top of the text yOffset below the content. For example,
        // a bottom of 400, a yOffset of 5 and a height of 10 give a baseline of 415.
        if (position == XAxisPosition.BOTTOM || position == XAxisPosition.BOTH_SIDED)
            drawLabels(c, mViewPortHandler.contentBottom() + mXAxis.getYOffset() + textHeight);
    }

    /**
     * Draws the labels with their baseline at y; labels would reach past the chart's sides are
     * moved inside.
     */
    protected void drawLabels(Canvas c, float baseline) {
        float chartWidth = mViewPortHandler.getChartWidth();
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float x = toPixelX(mXAxis.mEntries[i]);
            if (!mViewPortHandler.isInBoundsX(x))
                continue;
            String label = mXAxis.getFormattedLabel(i);
            float half = Utils.calcTextWidth(mAxisLabelPaint, label) / 2f;
            // A label is kept inside the chart's sides. With a width of 300 and a 40 px label, x =
            // 290 becomes 280 and x = 10 becomes 20. While the chart width is still 0, only the
            // left side is clamped.
            if (x - half < 0f)
                x = half;
            else if (chartWidth > 0f && x + half > chartWidth)
                x = chartWidth - half;
            c.drawText(label, x, baseline, mAxisLabelPaint);
        }
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled())
            return;
        applyGridPaint();

        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float x = toPixelX(mXAxis.mEntries[i]);
            if (!mViewPortHandler.isInBoundsX(x))
                continue;
            // The path is reset for each line, so earlier lines are not drawn again.
            mGridPath.reset();
            mGridPath.moveTo(x, mViewPortHandler.contentBottom());
            mGridPath.lineTo(x, mViewPortHandler.contentTop());
            c.drawPath(mGridPath, mGridPaint);
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled())
            return;
        applyAxisLinePaint();

        XAxisPosition position = mXAxis.getPosition();
        if (position == XAxisPosition.TOP || position == XAxisPosition.BOTH_SIDED)
            c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(),
                    mViewPortHandler.contentRight(), mViewPortHandler.contentTop(), mAxisLinePaint);
        if (position == XAxisPosition.BOTTOM || position == XAxisPosition.BOTH_SIDED)
            c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(),
                    mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisLinePaint);
    }
}
