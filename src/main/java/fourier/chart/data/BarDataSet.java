/*
 * A series drawn as bars, holding the colour for bar shadows and the alpha for highlighted bars,
 * with its highlight colour turned to black when it is created.
 */
package fourier.chart.data;

import android.graphics.Color;

import fourier.chart.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * A series drawn as bars.
 */
public class BarDataSet extends BarLineScatterCandleBubbleDataSet<BarEntry> implements IBarDataSet {

    private int mBarShadowColor = Color.rgb(215, 215, 215);
    private int mHighLightAlpha = 120;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
        // Overrides the default highlight colour set by the base class; both constructors do this.
        setHighLightColor(Color.BLACK);
    }

    public BarDataSet(List<BarEntry> values, String label, String unit) {
        super(values, label, unit);
        setHighLightColor(Color.BLACK);
    }

    @Override
    public int getBarShadowColor() {
        return mBarShadowColor;
    }

    @Override
    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }
}
