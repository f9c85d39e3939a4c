/*
 * Draws the wind-speed line chart and puts a filled 3dp dot in one fixed color on each reading of
 * the first data set. Points in the 48dp left margin or the 24dp right margin get no dot. The y
 * axis is fixed at 0 to 90.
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
 * Wind Speed圖表顯示。
 */
public class WeatherStationWindSpeedChart extends WeatherStationChart {

    protected Paint mCirclePaint;

    public WeatherStationWindSpeedChart(Context context) {
        super(context);

        // The color is set once here because every dot uses the same one; onDraw only sets the
        // fill style.
        mCirclePaint = new Paint();
        mCirclePaint.setColor(Color.parseColor("#007DC3"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        List<ILineDataSet> dataSets = mModel.mLineData.getDataSets();
        LineDataSet set = (LineDataSet) dataSets.get(0);
        super.onDraw(canvas);

        int n = set.getEntryCount();
        Transformer trans = getTransformer(YAxis.AxisDependency.LEFT, 0);
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);

            MPPointD point = trans.getPixelForValues(e.getX(), e.getY());
            // The margin test works on pixel positions, so on a 360dp-wide view only points from
            // 48dp to 336dp get a dot.
            if (point.x < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, mDisplayMetrics) ||
                    point.x > getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mDisplayMetrics)) {
                continue;
            }

            mCirclePaint.setStyle(Paint.Style.FILL);

            canvas.drawCircle((float) point.x, (float) point.y, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics), mCirclePaint);
        }
    }

    @Override
    protected float getYRangeMax() {
        return 90.0f;
    }

    @Override
    protected float getYRangeMin() {
        return 0.0f;
    }
}
