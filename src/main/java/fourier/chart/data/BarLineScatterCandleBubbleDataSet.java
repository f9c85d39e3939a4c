/*
 * A data set drawn on x/y axes that keeps the colour its highlight is drawn in, starting from a
 * fixed default that subclasses may replace.
 */
package fourier.chart.data;

import android.graphics.Color;

import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;

import java.util.List;

/**
 * A data set drawn on x/y axes, with the colour of its highlight.
 */
public abstract class BarLineScatterCandleBubbleDataSet<T extends Entry> extends DataSet<T>
        implements IBarLineScatterCandleBubbleDataSet<T> {

    private int mHighLightColor = Color.rgb(255, 187, 115);

    public BarLineScatterCandleBubbleDataSet(List<T> values, String label) {
        super(values, label);
    }

    public BarLineScatterCandleBubbleDataSet(List<T> values, String label, String unit) {
        super(values, label, unit);
    }

    /**
     * Stores any int colour as given, with no check; BarDataSet calls this from both of its
     * constructors.
     */
    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return mHighLightColor;
    }
}
