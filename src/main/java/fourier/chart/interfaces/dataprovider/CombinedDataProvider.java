package fourier.chart.interfaces.dataprovider;

import fourier.chart.data.CombinedData;

public interface CombinedDataProvider extends LineDataProvider, BarDataProvider {

    CombinedData getCombinedData();
}
