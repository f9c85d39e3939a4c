package fourier.chart.interfaces.dataprovider;

import android.graphics.RectF;

/**
 * What renderers and highlighters read from any chart.
 */
public interface ChartInterface {

    float getXChartMin();

    float getXChartMax();

    float getYChartMin();

    float getYChartMax();

    RectF getContentRect();

    int getWidth();

    int getHeight();
}
