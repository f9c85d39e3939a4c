/*
 * Turns each visible line data set into canvas strokes and circles, one frame at a time. drawData
 * walks the sets in order, and drawDataSet maps the entries in the visible x range to pixels in
 * the shared mPoints buffer. It then picks drawLine, drawCircles or drawErrorBarCaps by mode, all
 * of which read that buffer, while consecutive error bar sets are paired and joined by
 * drawErrorBarWhiskers. drawHighlighted separately draws crosshairs for highlighted entries and an
 * optional vertical line. The buffers are reused across sets and frames, so each draw method
 * relies on drawDataSet having just filled them for the same set.
 */
package fourier.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.dataprovider.LineDataProvider;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Transformer;
import fourier.chart.utils.Utils;
import fourier.chart.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws line data sets by their mode: lines, lines with circles, circles only, or error bars.
 * Each set goes through the transformer of its own axis.
 */
public class LineChartRenderer extends DataRenderer {

    protected final LineDataProvider mChart;

    private final Paint mLinePaint;
    private final Path mLinePath = new Path();
    /**
     * x,y pairs of the current set, first in data values and then overwritten with pixels; grows
     * as needed and is never shrunk.
     */
    private float[] mPoints = new float[0];
    /**
     * Segments as x0,y0,x1,y1 groups for Canvas.drawLines, sized at 8 floats per point: at most n
     * - 1 column changes of 8 floats each plus the final 4 always fit.
     */
    private float[] mSegments = new float[0];

    /**
     * Half width of an error bar cap in dp.
     */
    private static final float ERROR_BAR_CAP_DP = 4f;

    public LineChartRenderer(LineDataProvider chart, ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
        this.mChart = chart;

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Butt caps keep the short vertical column strokes from reaching past their end points.
        mLinePaint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Each set can hang on a different axis and axis index, so the transformer is looked up per
     * set.
     */
    protected Transformer getTransformer(ILineDataSet set) {
        return mChart.getTransformer(set.getAxisDependency(), set.getIndexInAxisList());
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null)
            return;

        List<ILineDataSet> sets = data.getDataSets();
        // First set of an error bar pair that is still waiting for its partner.
        ILineDataSet pendingErrorBar = null;
        for (ILineDataSet set : sets) {
            // Hidden or empty sets are not drawn but still count in the pairing below, so later
            // pairs stay aligned.
            boolean drawn = set.isVisible() && set.getEntryCount() > 0;
            if (drawn)
                drawDataSet(c, set);
            // Error bar sets come in pairs (top, bottom); the whiskers join a pair.
            if (set.getMode() == LineDataSet.Mode.ERROR_BAR) {
                if (pendingErrorBar == null) {
                    pendingErrorBar = set;
                } else {
                    // Whiskers are drawn only when both sets of the pair were drawn.
                    if (drawn && pendingErrorBar.isVisible() && pendingErrorBar.getEntryCount() > 0)
                        drawErrorBarWhiskers(c, pendingErrorBar, set);
                    pendingErrorBar = null;
                }
            }
        }
    }

    /**
     * Index range [from, to] of the entries inside the visible x range, one more on each side so
     * lines reach the edges.
     */
    private int[] visibleRange(ILineDataSet set, Transformer trans) {
        // The pixel edges of the content area are turned back into x values; the top edge is used
        // since only x matters.
        MPPointD left = trans.getValuesByTouchPoint(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop());
        MPPointD right = trans.getValuesByTouchPoint(mViewPortHandler.contentRight(), mViewPortHandler.contentTop());
        int count = set.getEntryCount();
        // With no usable mapping, the whole set is taken.
        if (Double.isNaN(left.x) || Double.isNaN(right.x) || mViewPortHandler.contentWidth() <= 0f)
            return new int[]{0, count - 1};
        // Using min and max keeps the range right when the x axis is inverted and the right edge
        // has the lower value.
        float lo = (float) Math.min(left.x, right.x);
        float hi = (float) Math.max(left.x, right.x);
        int from = set.getEntryIndex(lo, Float.NaN);
        int to = set.getEntryIndex(hi, Float.NaN);
        // Example: 100 entries at x 0 to 99 shown from x 10 to 20 give indices 10 and 20, widened
        // to 9 and 21, then clamped to 0 and 99.
        return new int[]{Math.max(0, Math.min(from, to) - 1), Math.min(count - 1, Math.max(from, to) + 1)};
    }

    protected void drawDataSet(Canvas c, ILineDataSet set) {
        Transformer trans = getTransformer(set);
        int[] range = visibleRange(set, trans);
        int from = range[0], to = range[1];
        // n is the number of points in the range, and the buffers below hold only those points.
        int n = to - from + 1;
        if (n <= 0)
            return;

        if (mPoints.length < n * 2)
            mPoints = new float[n * 2];
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(from + i);
            mPoints[i * 2] = e.getX();
            mPoints[i * 2 + 1] = e.getY();
        }
        // Mapped in place, so from here on mPoints holds pixel coordinates.
        trans.getValueToPixelMatrix().mapPoints(mPoints, 0, mPoints, 0, n);

        LineDataSet.Mode mode = set.getMode();
        switch (mode) {
            case LINEAR:
                drawLine(c, set, n);
                break;
            case LINEAR_WITH_CIRCLES:
                drawLine(c, set, n);
                if (set.isDrawCirclesEnabled())
                    drawCircles(c, set, n);
                break;
            case SCATTER:
                drawCircles(c, set, n);
                break;
            case ERROR_BAR:
                drawErrorBarCaps(c, set, n);
                break;
        }

        // Values are written only when few enough points are in range: with a maximum of 100 and a
        // scale of 2, fewer than 200 points.
        if (set.isDrawValuesEnabled() && n < mChart.getMaxVisibleCount() * mViewPortHandler.getScaleX()) {
            for (int i = 0; i < n; i++) {
                float x = mPoints[i * 2], y = mPoints[i * 2 + 1];
                if (mViewPortHandler.isInBounds(x, y))
                    drawValue(c, set.getEntryForIndex(from + i).getY(), x, y, set.getValueTextSize());
            }
        }
    }

    private void applyLinePaint(ILineDataSet set) {
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
        // A null effect clears any dash left by an earlier set, since the paint is shared.
        mLinePaint.setPathEffect(set.getDashPathEffect());
    }

    /**
     * Draws the line through the first n mapped points. A dashed line is drawn as one path so the
     * dashes run on across points. A solid line with more points than pixels is reduced to one
     * vertical stroke (lowest to highest point) per pixel column.
     */
    private void drawLine(Canvas c, ILineDataSet set, int n) {
        // A single point makes no line.
        if (n < 2)
            return;
        applyLinePaint(set);

        if (set.getDashPathEffect() != null) {
            mLinePath.reset();
            mLinePath.moveTo(mPoints[0], mPoints[1]);
            for (int i = 1; i < n; i++)
                mLinePath.lineTo(mPoints[i * 2], mPoints[i * 2 + 1]);
            c.drawPath(mLinePath, mLinePaint);
            return;
        }

        if (mSegments.length < n * 8)
            mSegments = new float[n * 8];
        int s = 0;
        // Example: a content width of 500 px reduces lines with more than 1000 points; the floor
        // of 1 keeps a zero width from reducing every line.
        boolean reduce = n > 2 * Math.max(1f, mViewPortHandler.contentWidth());

        if (!reduce) {
            for (int i = 1; i < n; i++) {
                mSegments[s++] = mPoints[(i - 1) * 2];
                mSegments[s++] = mPoints[(i - 1) * 2 + 1];
                mSegments[s++] = mPoints[i * 2];
                mSegments[s++] = mPoints[i * 2 + 1];
            }
        } else {
            // A column is the integer pixel x, and points sharing it merge into one vertical
            // stroke from their lowest to their highest y.
            int column = (int) mPoints[0];
            float colMin = mPoints[1], colMax = mPoints[1];
            float lastX = mPoints[0], lastY = mPoints[1];
            // Example: points (10.2, 5), (10.7, 9), (11.1, 7) give the stroke (10, 5)-(10, 9),
            // then (10.7, 9)-(11.1, 7), and after the loop (11, 7)-(11, 7).
            for (int i = 1; i < n; i++) {
                float x = mPoints[i * 2], y = mPoints[i * 2 + 1];
                if ((int) x == column) {
                    colMin = Math.min(colMin, y);
                    colMax = Math.max(colMax, y);
                } else {
                    mSegments[s++] = column;
                    mSegments[s++] = colMin;
                    mSegments[s++] = column;
                    mSegments[s++] = colMax;
                    mSegments[s++] = lastX;
                    mSegments[s++] = lastY;
                    mSegments[s++] = x;
                    mSegments[s++] = y;
                    column = (int) x;
                    colMin = colMax = y;
                }
                lastX = x;
                lastY = y;
            }
            // The last column has no following point to trigger its stroke, so it is written here.
            mSegments[s++] = column;
            mSegments[s++] = colMin;
            mSegments[s++] = column;
            mSegments[s++] = colMax;
        }
        if (s > 0)
            c.drawLines(mSegments, 0, s, mLinePaint);
    }

    private void drawCircles(Canvas c, ILineDataSet set, int n) {
        // Circles use the base renderer's paint, filled, so the line paint's stroke width and
        // dashes do not apply.
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor(set.getCircleColor());
        float radius = Utils.convertDpToPixel(set.getCircleRadius());
        for (int i = 0; i < n; i++) {
            float x = mPoints[i * 2], y = mPoints[i * 2 + 1];
            // Points outside the content area are skipped, which matters because the range holds
            // one extra point on each side.
            if (mViewPortHandler.isInBounds(x, y))
                c.drawCircle(x, y, radius, mRenderPaint);
        }
    }

    private void drawErrorBarCaps(Canvas c, ILineDataSet set, int n) {
        applyLinePaint(set);
        // Each cap is a horizontal stroke 2 × 4 dp wide, centred on the point.
        float half = Utils.convertDpToPixel(ERROR_BAR_CAP_DP);
        for (int i = 0; i < n; i++) {
            float x = mPoints[i * 2], y = mPoints[i * 2 + 1];
            // Caps are not bounds-checked, so the extra points at the edges of the range also get
            // caps.
            c.drawLine(x - half, y, x + half, y, mLinePaint);
        }
    }

    /**
     * Joins the entries of two error bar sets that share an x with a vertical line.
     */
    private void drawErrorBarWhiskers(Canvas c, ILineDataSet top, ILineDataSet bottom) {
        applyLinePaint(top);
        // The two sets may sit on different axes, so each end is mapped by its own set's
        // transformer.
        Transformer topTrans = getTransformer(top);
        Transformer bottomTrans = getTransformer(bottom);
        // The range comes from the top set only; bottom entries are found by equal x, not by
        // index.
        int[] range = visibleRange(top, topTrans);
        float[] a = new float[2];
        float[] b = new float[2];
        for (int i = range[0]; i <= range[1]; i++) {
            Entry e = top.getEntryForIndex(i);
            List<Entry> partners = bottom.getEntriesForXValue(e.getX());
            if (partners.isEmpty())
                continue;
            a[0] = e.getX();
            a[1] = e.getY();
            b[0] = e.getX();
            // When several bottom entries share that x, only the first is used.
            b[1] = partners.get(0).getY();
            topTrans.pointValuesToPixel(a);
            bottomTrans.pointValuesToPixel(b);
            c.drawLine(a[0], a[1], b[0], b[1], mLinePaint);
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices, Highlight extra) {
        LineData data = mChart.getLineData();

        if (indices != null && data != null) {
            for (Highlight h : indices) {
                if (h == null)
                    continue;
                ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
                if (set == null || !set.isHighlightEnabled() || !set.isVisible())
                    continue;
                Entry e = null;
                // Of the entries at the highlight's x, the one whose y is closest to the
                // highlight's y is taken; on ties the first one stays.
                for (Entry candidate : set.getEntriesForXValue(h.getX())) {
                    if (e == null || Math.abs(candidate.getY() - h.getY()) < Math.abs(e.getY() - h.getY()))
                        e = candidate;
                }
                if (e == null)
                    continue;
                MPPointD p = getTransformer(set).getPixelForValues(e.getX(), e.getY());
                // The draw position is stored even when it lies outside the content area.
                h.setDraw((float) p.x, (float) p.y);
                if (!mViewPortHandler.isInBounds((float) p.x, (float) p.y))
                    continue;

                mHighlightPaint.setColor(set.getHighLightColor());
                mHighlightPaint.setPathEffect(set.getDashPathEffectHighlight());
                // The crosshair lines span the whole content area through the entry's pixel.
                c.drawLine((float) p.x, mViewPortHandler.contentTop(), (float) p.x, mViewPortHandler.contentBottom(), mHighlightPaint);
                c.drawLine(mViewPortHandler.contentLeft(), (float) p.y, mViewPortHandler.contentRight(), (float) p.y, mHighlightPaint);
            }
        }

        // A NaN x means no extra line is drawn.
        if (extra != null && !Float.isNaN(extra.mX)) {
            int color = Color.RED;
            if (data != null && data.getDataSetCount() > 0)
                color = data.getDataSetByIndex(0).getHighLightColor();
            // The extra line is mapped with the left axis's first transformer and drawn in the
            // first set's highlight colour, or red when there is no set.
            drawVerticalHighlightLine(c, mChart.getTransformer(YAxis.AxisDependency.LEFT, 0), extra.mX, color, null);
        }
    }
}
