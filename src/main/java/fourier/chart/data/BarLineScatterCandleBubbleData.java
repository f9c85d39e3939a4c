/*
 * Adds nothing to ChartData except limiting its data sets to those drawn on x/y axes.
 */
package fourier.chart.data;

import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;

/**
 * Data drawn on x/y axes.
 */
public abstract class BarLineScatterCandleBubbleData<T extends IBarLineScatterCandleBubbleDataSet<? extends Entry>>
        extends ChartData<T> {

    public BarLineScatterCandleBubbleData() {
        super();
    }
}
