/*
 * Draws the UV index line chart and puts a filled 3dp dot on each reading, with the dot's color
 * set by the reading's band. Each entry of the first data set is turned into pixels with the
 * left-axis transformer. Points in the 48dp left margin or the 24dp right margin are skipped
 * before any color is chosen. The y axis is fixed at 0 to 12.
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
 * uvi圖表顯示。
 */
public class WeatherStationUviChart extends WeatherStationChart {

    protected Paint mCirclePaint = new Paint();

    public WeatherStationUviChart(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        List<ILineDataSet> dataSets = mModel.mLineData.getDataSets();
        // Only the first data set gets dots, and the cast expects it to be a LineDataSet.
        LineDataSet set = (LineDataSet) dataSets.get(0);
        super.onDraw(canvas);

        int n = set.getEntryCount();
        Transformer trans = getTransformer(YAxis.AxisDependency.LEFT, 0);
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);

            MPPointD point = trans.getPixelForValues(e.getX(), e.getY());
            if (point.x < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, mDisplayMetrics) ||
                    point.x > getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mDisplayMetrics)) {
                continue;
            }

            float y = e.getY();
            // Each band includes its upper bound, so 2 falls in the first band, 5 in the second, 7
            // in the third and 10 in the fourth. Any value above 10, such as 11, or below 0 takes
            // the last color.
            if (y >= 0 && y <= 2) {
                mCirclePaint.setColor(Color.parseColor("#7BC143"));
            }
            else if (y > 2 && y <= 5) {
                mCirclePaint.setColor(Color.parseColor("#ECE533"));
            }
            else if (y > 5 && y <= 7) {
                mCirclePaint.setColor(Color.parseColor("#EE9141"));
            }
            else if (y > 7 && y <= 10) {
                mCirclePaint.setColor(Color.parseColor("#F16250"));
            }
            else {
                mCirclePaint.setColor(Color.parseColor("#B3519F"));
            }
            mCirclePaint.setStyle(Paint.Style.FILL);

            canvas.drawCircle((float) point.x, (float) point.y, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics), mCirclePaint);
        }
    }

    @Override
    protected float getYRangeMax() {
        return 12.0f;
    }

    @Override
    protected float getYRangeMin() {
        return 0.0f;
    }
}
