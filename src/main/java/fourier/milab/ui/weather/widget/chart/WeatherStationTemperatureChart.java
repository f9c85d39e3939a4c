/*
 * Draws the temperature line chart and then puts a filled 3dp dot on each reading, with the dot's
 * color set by the temperature band the reading falls in. After the parent draws, each entry of
 * the first data set is mapped to pixels through the left-axis transformer. Points that land in
 * the 48dp left margin or the 24dp right margin get no dot. The y axis is fixed at -30 to 60.
 */
package fourier.milab.ui.weather.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Transformer;

import java.util.List;

/**
 * temperature圖表顯示。
 */
public class WeatherStationTemperatureChart extends WeatherStationChart {

    /**
     * One paint serves every dot, and its color is reset for each entry just before that entry's
     * circle is drawn.
     */
    protected Paint mCirclePaint = new Paint();

    public WeatherStationTemperatureChart(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        List<ILineDataSet> dataSets = mModel.mLineData.getDataSets();
        // Only the first data set gets dots, and the cast expects it to be a LineDataSet.
        LineDataSet set = (LineDataSet) dataSets.get(0);
        // The parent draws first so that the dots land on top of the line.
        super.onDraw(canvas);

        int n = set.getEntryCount();
        Transformer trans = getTransformer(YAxis.AxisDependency.LEFT, 0);
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float y = e.getY();

            MPPointD point = trans.getPixelForValues(e.getX(), e.getY());
            if (point.x < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, mDisplayMetrics) ||
                    point.x > getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mDisplayMetrics)) {
                continue;
            }

            // Each band includes its upper bound, so 0 falls in the first band and 15 in the
            // second. A reading above 45 or below -30, such as 50, falls to the last branch and
            // gets the same color as the -30 to 0 band.
            if (y >= -30 && y <= 0) {
                mCirclePaint.setColor(Color.parseColor("#007DC3"));
            }
            else if (y > 0 && y <= 15) {
                mCirclePaint.setColor(Color.parseColor("#7BC143"));
            }
            else if (y > 15 && y <= 30) {
                mCirclePaint.setColor(Color.parseColor("#ECBB33"));
            }
            else if (y > 30 && y <= 45) {
                mCirclePaint.setColor(Color.parseColor("#F16250"));
            }
            else {
                mCirclePaint.setColor(Color.parseColor("#007DC3"));
            }
            mCirclePaint.setStyle(Paint.Style.FILL);

            canvas.drawCircle((float) point.x, (float) point.y, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics), mCirclePaint);
        }
    }

    @Override
    protected float getYRangeMax() {
        return 60.0f;
    }

    @Override
    protected float getYRangeMin() {
        return -30.0f;
    }
}
