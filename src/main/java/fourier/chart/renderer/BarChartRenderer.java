/*
 * Draws one bar per entry of each visible data set and repaints highlighted bars on top. drawData
 * walks the sets and their entries in order, and barRect turns each entry into a pixel rectangle
 * through the transformer of that set's axis. Bars wholly left or right of the content area are
 * skipped; the others get an optional full-height shadow, the bar and an optional value label.
 * drawHighlighted first draws a vertical line for an extra highlight, then fills each highlighted
 * entry's bar in the set's highlight colour and alpha. It also records on the Highlight where that
 * bar was drawn.
 */
package fourier.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import fourier.chart.components.YAxis;
import fourier.chart.data.BarData;
import fourier.chart.data.BarEntry;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.dataprovider.BarDataProvider;
import fourier.chart.interfaces.datasets.IBarDataSet;
import fourier.chart.utils.Transformer;
import fourier.chart.utils.ViewPortHandler;

/**
 * Draws bar data sets: each entry as a bar of the data's bar width, centred on its x, from 0 to
 * its y, against the transformer of its set's axis.
 */
public class BarChartRenderer extends DataRenderer {

    /**
     * Source of the bar data, the per-axis transformers and the shadow and value-count settings.
     */
    protected final BarDataProvider mChart;

    /**
     * The one rectangle barRect fills and returns, so each result must be used before barRect is
     * called again.
     */
    private final RectF mBarRect = new RectF();
    private final Paint mShadowPaint;

    public BarChartRenderer(BarDataProvider chart, ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
        this.mChart = chart;
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Transformers are looked up by the set's axis side and its index within that side's list.
     */
    protected Transformer getTransformer(IBarDataSet set) {
        return mChart.getTransformer(set.getAxisDependency(), set.getIndexInAxisList());
    }

    /**
     * The bar of an entry in pixels.
     */
    protected RectF barRect(Transformer trans, BarEntry e, float barWidth) {
        float y = e.getY();
        // The rectangle runs from 0 to y, with the larger value as top. For example x=3, y=-2 and
        // width 0.8 give left 2.6, top 0, right 3.4 and bottom -2 before conversion to pixels.
        mBarRect.set(e.getX() - barWidth / 2f, Math.max(y, 0f), e.getX() + barWidth / 2f, Math.min(y, 0f));
        trans.rectValueToPixel(mBarRect);
        return mBarRect;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null)
            return;

        float barWidth = data.getBarWidth();
        for (IBarDataSet set : data.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0)
                continue;
            Transformer trans = getTransformer(set);
            // The fill paint is reset for each set because drawHighlighted changes its colour and
            // alpha.
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(set.getColor());
            mShadowPaint.setColor(set.getBarShadowColor());

            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                RectF r = barRect(trans, e, barWidth);
                // Only horizontal position is checked; a bar off the top or bottom is still drawn.
                if (r.right < mViewPortHandler.contentLeft() || r.left > mViewPortHandler.contentRight())
                    continue;
                // The shadow covers the bar's horizontal span over the whole content height and is
                // drawn first, so the bar paints over it.
                if (mChart.isDrawBarShadowEnabled())
                    c.drawRect(r.left, mViewPortHandler.contentTop(), r.right, mViewPortHandler.contentBottom(), mShadowPaint);
                c.drawRect(r, mRenderPaint);
                // Values appear only while the set has fewer entries than the chart's maximum
                // times the horizontal zoom. With a maximum of 100 at 2x zoom, sets under 200
                // entries are labelled. Each label is centred on the bar at its smaller pixel y.
                if (set.isDrawValuesEnabled() && set.getEntryCount() < mChart.getMaxVisibleCount() * mViewPortHandler.getScaleX())
                    drawValue(c, e.getY(), r.centerX(), Math.min(r.top, r.bottom), set.getValueTextSize());
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices, Highlight extra) {
        BarData data = mChart.getBarData();
        // The extra line uses the left axis's first transformer and the first set's highlight
        // colour, or red when there are no sets.
        if (extra != null && !Float.isNaN(extra.mX))
            drawVerticalHighlightLine(c, mChart.getTransformer(YAxis.AxisDependency.LEFT, 0), extra.mX,
                    data != null && data.getDataSetCount() > 0 ? data.getDataSetByIndex(0).getHighLightColor() : Color.RED, null);
        if (data == null || indices == null)
            return;

        float barWidth = data.getBarWidth();
        for (Highlight h : indices) {
            if (h == null)
                continue;
            IBarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled() || !set.isVisible())
                continue;
            for (BarEntry e : set.getEntriesForXValue(h.getX())) {
                RectF r = barRect(getTransformer(set), e, barWidth);
                // The highlight is given the bar's centre x and its smaller pixel y as its drawn
                // position.
                h.setDraw(r.centerX(), Math.min(r.top, r.bottom));
                mRenderPaint.setColor(set.getHighLightColor());
                mRenderPaint.setAlpha(set.getHighLightAlpha());
                c.drawRect(r, mRenderPaint);
                // Full alpha is restored on the shared fill paint after each highlighted bar.
                mRenderPaint.setAlpha(255);
            }
        }
    }
}
