package fourier.chart.highlight;

import fourier.chart.charts.CombinedChart;
import fourier.chart.data.BarData;
import fourier.chart.data.BarLineScatterCandleBubbleData;
import fourier.chart.data.CombinedData;
import fourier.chart.data.Entry;
import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Transformer;

import java.util.List;

/**
 * Finds the entry nearest to a touch point in a combined chart. In every visible, highlightable
 * data set of a drawn part it takes the entry nearest in x to the touch (through the set's own
 * axis), and of those picks the one nearest to the touch on screen. Entries further than the
 * chart's highlight distance in x are not taken.
 */
public class ChartHighlighter implements IHighlighter {

    protected final CombinedChart mChart;

    public ChartHighlighter(CombinedChart chart) {
        this.mChart = chart;
    }

    private boolean isDrawn(BarLineScatterCandleBubbleData<?> part, CombinedData data) {
        CombinedChart.DrawOrder kind = part == data.getBarData() ? CombinedChart.DrawOrder.BAR : CombinedChart.DrawOrder.LINE;
        CombinedChart.DrawOrder[] order = mChart.getDrawOrder();
        if (order == null)
            return false;
        for (CombinedChart.DrawOrder o : order)
            if (o == kind)
                return true;
        return false;
    }

    @Override
    public Highlight getHighlight(float x, float y, int dataSetIndex) {
        CombinedData data = mChart.getCombinedData();
        if (data == null)
            return null;

        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        float maxDistance = mChart.getMaxHighlightDistance();

        List<BarLineScatterCandleBubbleData<?>> parts = data.getAllData();
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            BarLineScatterCandleBubbleData<?> part = parts.get(partIndex);
            if (!isDrawn(part, data))
                continue;

            List<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>> sets = part.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                if (dataSetIndex >= 0 && i != dataSetIndex)
                    continue;
                IBarLineScatterCandleBubbleDataSet<? extends Entry> set = sets.get(i);
                if (!set.isVisible() || !set.isHighlightEnabled() || set.getEntryCount() == 0)
                    continue;

                Transformer trans = mChart.getTransformer(set.getAxisDependency(), set.getIndexInAxisList());
                MPPointD value = trans.getValuesByTouchPoint(x, y);
                if (Double.isNaN(value.x))
                    continue;

                int index = set.getEntryIndex((float) value.x, (float) value.y);
                if (index < 0)
                    continue;
                Entry e = set.getEntryForIndex(index);
                MPPointD px = trans.getPixelForValues(e.getX(), e.getY());

                double dx = Math.abs(px.x - x);
                if (dx > maxDistance && !(part instanceof BarData))
                    continue;
                double distance = Math.hypot(dx, px.y - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), (float) px.x, (float) px.y, i, set.getAxisDependency());
                    best.setDataIndex(partIndex);
                    best.setEntryIndex(index);
                    best.setDraw((float) px.x, (float) px.y);
                }
            }
        }
        return best;
    }
}
