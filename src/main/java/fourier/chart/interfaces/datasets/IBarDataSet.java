package fourier.chart.interfaces.datasets;

import fourier.chart.data.BarEntry;

/**
 * A data set drawn as bars.
 */
public interface IBarDataSet extends IBarLineScatterCandleBubbleDataSet<BarEntry> {

    int getBarShadowColor();

    /**
     * Alpha (0-255) of the rectangle drawn over a highlighted bar.
     */
    int getHighLightAlpha();
}
