package fourier.chart.interfaces.datasets;

import fourier.chart.data.Entry;

/**
 * A data set drawn on x/y axes.
 */
public interface IBarLineScatterCandleBubbleDataSet<T extends Entry> extends IDataSet<T> {

    int getHighLightColor();
}
