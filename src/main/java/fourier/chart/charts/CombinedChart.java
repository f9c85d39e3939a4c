package fourier.chart.charts;

import android.content.Context;
import android.util.AttributeSet;

import fourier.chart.data.BarData;
import fourier.chart.data.CombinedData;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.highlight.ChartHighlighter;
import fourier.chart.highlight.Highlight;
import fourier.chart.highlight.IHighlighter;
import fourier.chart.interfaces.dataprovider.CombinedDataProvider;
import fourier.chart.interfaces.datasets.IDataSet;
import fourier.chart.renderer.CombinedChartRenderer;
import fourier.chart.utils.MPPointD;

/**
 * A chart that draws line and bar data together, in the order set by setDrawOrder. Each data set
 * is drawn against the y axis its dependency and axis index name.
 */
public class CombinedChart extends BarLineChartBase<CombinedData> implements CombinedDataProvider {

    /**
     * The kinds of data, in the order they can be drawn.
     */
    public enum DrawOrder {
        BAR, LINE
    }

    /**
     * Set in init, which runs before field initialisers of this class.
     */
    protected DrawOrder[] mDrawOrder;

    private boolean mDrawBarShadow;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // Bars first, so lines are drawn on top of them.
        mDrawOrder = new DrawOrder[]{DrawOrder.BAR, DrawOrder.LINE};
        // Set here, so createHighlighter only runs if the highlighter is later cleared.
        mHighlighter = new ChartHighlighter(this);
        // Needs mViewPortHandler, which super.init creates, so super.init must come first.
        mRenderer = new CombinedChartRenderer(this, mViewPortHandler);
    }

    @Override
    protected IHighlighter createHighlighter() {
        return new ChartHighlighter(this);
    }

    @Override
    public CombinedData getCombinedData() {
        return mData;
    }

    @Override
    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    @Override
    public BarData getBarData() {
        return mData == null ? null : mData.getBarData();
    }

    /**
     * Which kinds of data are drawn, first to last; kinds left out are not drawn.
     */
    public void setDrawOrder(DrawOrder[] order) {
        // A null or empty order is ignored and the previous one stays. The array is kept, not
        // copied, so later writes to it change the order.
        if (order == null || order.length <= 0)
            return;
        mDrawOrder = order;
    }

    public DrawOrder[] getDrawOrder() {
        return mDrawOrder;
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    @Override
    public boolean isDrawBarShadowEnabled() {
        return mDrawBarShadow;
    }

    /**
     * Where the entry of the highlight is drawn now, through the transformer of its data set's
     * axis.
     */
    @Override
    public float[] getMarkerPosition(Highlight highlight) {
        if (mData == null || highlight == null)
            return null;
        IDataSet<? extends Entry> set = mData.getDataSetForHighlight(highlight);
        if (set == null)
            return null;
        Entry e = mData.getEntryForHighlight(highlight);
        if (e == null)
            return null;
        // Uses the transformer of the data set's own axis (side and index), so sets on different
        // axes map to their own scales.
        MPPointD p = getTransformer(set.getAxisDependency(), set.getIndexInAxisList()).getPixelForValues(e.getX(), e.getY());
        // Stores the drawn point on the highlight as well. The returned array is new on each call.
        highlight.setDraw((float) p.x, (float) p.y);
        return new float[]{(float) p.x, (float) p.y};
    }
}
