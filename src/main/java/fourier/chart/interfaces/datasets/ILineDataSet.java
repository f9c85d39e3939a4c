package fourier.chart.interfaces.datasets;

import android.graphics.DashPathEffect;

import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;

/**
 * A data set drawn as a line, points or error bars.
 */
public interface ILineDataSet extends IBarLineScatterCandleBubbleDataSet<Entry> {

    LineDataSet.Mode getMode();

    /**
     * Line width in dp.
     */
    float getLineWidth();

    boolean isDrawCirclesEnabled();

    /**
     * Circle radius in dp.
     */
    float getCircleRadius();

    int getCircleColor();

    DashPathEffect getDashPathEffect();

    DashPathEffect getDashPathEffectHighlight();
}
