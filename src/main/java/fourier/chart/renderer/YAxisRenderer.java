/*
 * Draws one y axis: horizontal grid lines, labels and the axis line, each placed by turning an
 * entry value into a pixel y through the transformer. Entries outside the content's height are
 * skipped. The axis dependency picks the side. A LEFT axis has right-aligned labels ending xOffset
 * left of the content; any other axis has left-aligned labels starting xOffset right of it.
 */
package fourier.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import fourier.chart.components.YAxis;
import fourier.chart.components.YAxis.AxisDependency;
import fourier.chart.utils.Transformer;
import fourier.chart.utils.Utils;
import fourier.chart.utils.ViewPortHandler;

/**
 * Draws a y axis: horizontal grid lines and the labels beside the content, on the axis's side.
 */
public class YAxisRenderer extends AxisRenderer {

    protected final YAxis mYAxis;

    private final float[] mPoint = new float[2];
    private final Path mGridPath = new Path();

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        this.mYAxis = yAxis;
    }

    @Override
    protected float[] getVisibleRange(boolean inverted) {
        float x = mViewPortHandler.contentLeft();
        // The visible range is read down the content's left edge, from top to bottom.
        return valuesAt(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), false);
    }

    /**
     * The visible range {min, max} of this axis found by the last computeAxis.
     */
    public float[] getYRange() {
        return getRange();
    }

    private float toPixelY(float value) {
        // x is set to 0 because only the y result is read.
        mPoint[0] = 0f;
        mPoint[1] = value;
        mTrans.pointValuesToPixel(mPoint);
        return mPoint[1];
    }

    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled())
            return;
        applyLabelPaint();

        float x;
        if (mYAxis.getAxisDependency() == AxisDependency.LEFT) {
            mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
            // offsetLeft equals the content's left edge, so the labels end xOffset px before it.
            x = mViewPortHandler.offsetLeft() - mYAxis.getXOffset();
        } else {
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
            x = mViewPortHandler.contentRight() + mYAxis.getXOffset();
        }

        // Shifting the baseline down by half a digit's height centres the label on its grid line.
        // With y = 200 and a height of 12, the baseline is 206.
        float halfHeight = Utils.calcTextHeight(mAxisLabelPaint, "8") / 2f;
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            float y = toPixelY(mYAxis.mEntries[i]);
            // isInBoundsY allows 1 px past the content, so a line on the edge is still drawn.
            if (!mViewPortHandler.isInBoundsY(y))
                continue;
            c.drawText(mYAxis.getFormattedLabel(i), x, y + halfHeight, mAxisLabelPaint);
        }
    }

    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawGridLinesEnabled())
            return;
        applyGridPaint();

        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            float y = toPixelY(mYAxis.mEntries[i]);
            if (!mViewPortHandler.isInBoundsY(y))
                continue;
            mGridPath.reset();
            mGridPath.moveTo(mViewPortHandler.contentLeft(), y);
            mGridPath.lineTo(mViewPortHandler.contentRight(), y);
            c.drawPath(mGridPath, mGridPaint);
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled())
            return;
        applyAxisLinePaint();

        // The axis line is drawn on the same side as the labels.
        float x = mYAxis.getAxisDependency() == AxisDependency.LEFT
                ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }
}
