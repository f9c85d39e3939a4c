package fourier.chart.interfaces.dataprovider;

import fourier.chart.data.LineData;

public interface LineDataProvider extends BarLineScatterCandleBubbleDataProvider {

    LineData getLineData();
}
