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
 * Relative humidity chart: every point drawn as a circle in the colour of the relative humidity gauge's band.
 */
public class WeatherStationHumidityChart extends WeatherStationChart {

    protected Paint mCirclePaint;

    public WeatherStationHumidityChart(Context context) {
        super(context);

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
        // The span of the relative humidity gauge's scale.
        return 100.0f;
    }

    @Override
    protected float getYRangeMin() {
        return 0.0f;
    }
}
