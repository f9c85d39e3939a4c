package fourier.chart.interfaces.dataprovider;

import fourier.chart.components.YAxis;
import fourier.chart.utils.Transformer;

/**
 * A chart with an x axis and several y axes per side.
 */
public interface BarLineScatterCandleBubbleDataProvider extends ChartInterface {

    /**
     * The transformer of y axis index on the given side.
     */
    Transformer getTransformer(YAxis.AxisDependency axis, int index);

    boolean isInverted(YAxis.AxisDependency axis);

    float getLowestVisibleX();

    float getHighestVisibleX();

    int getMaxVisibleCount();

    /**
     * The visible x range {min, max} as last computed for the x labels, or null.
     */
    float[] getXRTRange();

    /**
     * The visible range {min, max} of y axis index on the given side.
     */
    float[] getYRTRange(YAxis.AxisDependency axis, int index);

    void setCanXZoomOut(boolean canZoomOut);

    void setCanXZoomIn(boolean canZoomIn);

    boolean getCanXZoomOut();

    boolean getCanXZoomIn();
}
