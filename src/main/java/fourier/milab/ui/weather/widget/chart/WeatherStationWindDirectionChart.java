/*
 * Draws the wind-direction line chart and puts an arrow on each reading, turned by the reading
 * itself taken as an angle in degrees, which is why the y axis spans 0 to 360. For each entry of
 * the first data set, onDraw maps the point to pixels and skips it if it lies in the 48dp left
 * margin or the 28dp right margin. It then rebuilds the arrow path at that point with
 * setArrowPath, and rotates and draws it with drawArrow. The order matters because drawArrow draws
 * whatever path the last setArrowPath call left in mArrowPath.
 */
package fourier.milab.ui.weather.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;

import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Transformer;

import java.util.List;

/**
 * Wind Direction圖表顯示。
 */
public class WeatherStationWindDirectionChart extends WeatherStationChart {

    /**
     * These are the shaft length and shaft thickness in pixels, converted from 10dp and 3dp.
     */
    protected float mArrowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics);
    protected float mArrowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics);

    protected Paint mArrowPaint;
    protected int mArrowColor = Color.parseColor("#007DC3");

    protected Path mArrowPath;

    public WeatherStationWindDirectionChart(Context context) {
        super(context);

        mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowPaint.setColor(mArrowColor);
        mArrowPaint.setStyle(Paint.Style.FILL);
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
                    point.x > getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, mDisplayMetrics)) {
                continue;
            }

            setArrowPath((float) point.x, (float) point.y);
            drawArrow(canvas, e.getY(), (float) point.x, (float) point.y);
        }
    }

    // 繪製箭頭圖形。
    protected void drawArrow(Canvas canvas, float angle, float pivotX, float pivotY) {
        // canvas.save()運作方式為：先將原始的matrix做一個push記錄在stack，function使用結束再pop取出，
        // 來達成在不破壞原始matrix的情況下，對matrix進行修改。
        canvas.save();
        // The pivot is the data point, so the arrow swings around it. At angle 0 the arrow points
        // right, and since screen y grows downward, an angle of 90 turns it to point down.
        canvas.rotate(angle, pivotX, pivotY);
        canvas.drawPath(mArrowPath, mArrowPaint);
        canvas.restore();
    }

    public void setArrowPath(float center_x, float center_y) {
        float x, y;
        // At angle 0 the cosine is 1 and the sine is 0, so the path starts 5dp to the right of the
        // point, at the same height.
        double radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics);
        x = (float) (center_x + radius * Math.cos(Math.toRadians(0)));
        y = (float) (center_y + radius * Math.sin(Math.toRadians(0)));

        mArrowPath = new Path();

        // The path outlines a shaft mArrowWidth long and mArrowHeight tall below y, then a
        // triangular head. With 1dp = 1px and the point at (100, 50), the shaft runs from (105,
        // 50) to (115, 53), and the head runs from (115, 47) through the tip at (121, 51.5) to
        // (115, 56).
        mArrowPath.moveTo(x, y);
        mArrowPath.lineTo(x + mArrowWidth, y);
        mArrowPath.lineTo(x + mArrowWidth, y + mArrowHeight);
        mArrowPath.lineTo(x, y + mArrowHeight);
        mArrowPath.lineTo(x, y);
        mArrowPath.lineTo(x + mArrowWidth, y);
        mArrowPath.lineTo(x + mArrowWidth, y - mArrowHeight);
        mArrowPath.lineTo(x + mArrowWidth + 2 * mArrowHeight, y + mArrowHeight / 2);
        mArrowPath.lineTo(x + mArrowWidth, y + 2 * mArrowHeight);
        mArrowPath.lineTo(x + mArrowWidth, y);
    }

    @Override
    protected float getYRangeMax() {
        return 360.0f;
    }

    @Override
    protected float getYRangeMin() {
        return 0.0f;
    }
}
