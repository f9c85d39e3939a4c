/*
 * Draws combined data by handing work to a line renderer and a bar renderer that share the chart
 * and viewport. initBuffers reaches both. drawData walks the chart's draw order, so a later kind
 * paints over an earlier one. drawHighlighted sorts cursors by the part their data index names. It
 * draws the bar cursors first, then the line cursors together with the extra highlight.
 */
package fourier.chart.renderer;

import android.graphics.Canvas;

import fourier.chart.charts.CombinedChart;
import fourier.chart.data.CombinedData;
import fourier.chart.highlight.Highlight;
import fourier.chart.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the line and bar parts of combined data in the chart's draw order. Kinds missing from the
 * draw order are not drawn, and neither are their highlights.
 */
public class CombinedChartRenderer extends DataRenderer {

    protected final CombinedChart mChart;

    private final LineChartRenderer mLineRenderer;
    private final BarChartRenderer mBarRenderer;

    public CombinedChartRenderer(CombinedChart chart, ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
        this.mChart = chart;
        mLineRenderer = new LineChartRenderer(chart, viewPortHandler);
        // Both sub-renderers are made once here and reused for every frame.
        mBarRenderer = new BarChartRenderer(chart, viewPortHandler);
    }

    @Override
    public void initBuffers() {
        mLineRenderer.initBuffers();
        mBarRenderer.initBuffers();
    }

    /**
     * Linear search of the draw order; a null order counts as nothing drawn.
     */
    private boolean isDrawn(CombinedChart.DrawOrder kind) {
        CombinedChart.DrawOrder[] order = mChart.getDrawOrder();
        if (order == null)
            return false;
        for (CombinedChart.DrawOrder o : order)
            if (o == kind)
                return true;
        return false;
    }

    @Override
    public void drawData(Canvas c) {
        CombinedChart.DrawOrder[] order = mChart.getDrawOrder();
        if (order == null || mChart.getCombinedData() == null)
            return;
        // Kinds other than LINE and BAR are skipped, and a kind listed twice is drawn twice.
        for (CombinedChart.DrawOrder kind : order) {
            if (kind == CombinedChart.DrawOrder.LINE)
                mLineRenderer.drawData(c);
            else if (kind == CombinedChart.DrawOrder.BAR)
                mBarRenderer.drawData(c);
        }
    }

    /**
     * Each cursor goes to the renderer of the part its data index names; the extra highlight is
     * drawn once, as a vertical line.
     */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices, Highlight extra) {
        CombinedData data = mChart.getCombinedData();
        List<Highlight> lineHighs = new ArrayList<>();
        List<Highlight> barHighs = new ArrayList<>();

        if (indices != null && data != null) {
            for (Highlight h : indices) {
                if (h == null)
                    continue;
                int part = h.getDataIndex();
                // A data index outside the parts list is dropped; with two parts, index 2 is
                // ignored.
                if (part < 0 || part >= data.getAllData().size())
                    continue;
                // Parts are matched by identity against the line and bar data, so a cursor on any
                // other part is dropped.
                if (data.getAllData().get(part) == data.getLineData())
                    lineHighs.add(h);
                else if (data.getAllData().get(part) == data.getBarData())
                    barHighs.add(h);
            }
        }

        // Bars get null for the extra highlight so that it reaches only the line renderer; drawing
        // bars first leaves line cursors on top.
        if (isDrawn(CombinedChart.DrawOrder.BAR))
            mBarRenderer.drawHighlighted(c, barHighs.toArray(new Highlight[0]), null);
        // The line renderer is called even when LINE is not in the draw order, with null for its
        // cursors, so the extra highlight is still passed to it.
        mLineRenderer.drawHighlighted(c, isDrawn(CombinedChart.DrawOrder.LINE) ? lineHighs.toArray(new Highlight[0]) : null, extra);
    }
}
