/*
 * Heat-index version of the history chart: it sets the base Y range to 24 to 60 and, after the
 * base chart draws, paints a small filled circle over each entry in a color chosen by the band the
 * entry's value falls in.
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
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Transformer;

public class WeatherStationHeatIndexChart extends WeatherStationChart
{
    protected Paint mCirclePaint = new Paint();

    /** View constructor
     *
     * @param context
     */
    public WeatherStationHeatIndexChart(Context context)
    {
        super(context);
    }

    /** Overridden to draw entry circles colored by heat index level
     *
     * @param canvas     The canvas to draw.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        // The data set is read from the model before drawing, so this chart must have been built
        // through newInstance, which sets mModel.
        LineDataSet curDataSet = (LineDataSet)mModel.mLineData.getDataSets().get(0);

        super.onDraw(canvas);

        int entryCount = curDataSet.getEntryCount();
        // Entry values are mapped to pixels with the left-axis transformer, which uses the limits
        // super.onDraw has just set.
        Transformer transformer = getTransformer(YAxis.AxisDependency.LEFT, 0);
        for (int k=0;k<entryCount;k++)
        {
            Entry entry = curDataSet.getEntryForIndex(k);
            MPPointD position = transformer.getPixelForValues(entry.getX(), entry.getY());

            // Points within 48 dp of the left edge or 24 dp of the right edge get no circle.
            if (position.x<TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, mDisplayMetrics) || position.x>getWidth()-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, mDisplayMetrics))
            {
                continue;
            }

            // Safe
            if (entry.getY()>=24f && entry.getY()<=27f)
            {
                // Bands are 24 to 27, above 27 to 33, above 33 to 42 and above 42 to 56; anything
                // else, below 24 as well as above 56, gets the last color.
                mCirclePaint.setColor(Color.parseColor("#7BC143"));
            }

            // 28 ~ 33 Caution
            else if (entry.getY()>27f && entry.getY()<=33f)
            {
                mCirclePaint.setColor(Color.parseColor("#ECE533"));
            }

            // 33 ~ 42  Catution
            else if (entry.getY()>33f && entry.getY()<=42f)
            {
                mCirclePaint.setColor(Color.parseColor("#EE9141"));
            }

            // 42 ~ 56 extreme catution
            else if (entry.getY()>42f && entry.getY()<=56f)
            {
                mCirclePaint.setColor(Color.parseColor("#F16250"));
            }

            // 56~  Danger
            else
            {
                mCirclePaint.setColor(Color.parseColor("#007DC3"));
            }

            mCirclePaint.setStyle(Paint.Style.FILL);
            // The single shared paint is recolored for each entry before its 3 dp circle is drawn.
            canvas.drawCircle((float)position.x, (float)position.y, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, mDisplayMetrics), mCirclePaint);
        }
    }

    @Override
    protected float getYRangeMax()
    {
        // Together with getYRangeMin this gives 24 to 60, the base range that onDraw widens to fit
        // the data.
        return 60f;
    }

    @Override
    protected float getYRangeMin()
    {
        return 24f;
    }
}
