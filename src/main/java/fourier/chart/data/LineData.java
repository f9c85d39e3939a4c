package fourier.chart.data;

import fourier.chart.interfaces.datasets.ILineDataSet;

/**
 * The line series of a chart.
 */
public class LineData extends BarLineScatterCandleBubbleData<ILineDataSet> {

    /**
     * Starts with no data sets. Sets are added with addDataSet.
     */
    public LineData() {
        super();
    }
}
