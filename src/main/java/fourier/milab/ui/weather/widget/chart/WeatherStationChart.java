/*
 * Draws a sensor's history as a line chart, built through newInstance, which picks one of ten
 * chart classes by sensor type, stores the model and attaches the model's line data. On every
 * frame onDraw recomputes both axis ranges from the first data set, the class's getYRangeMin and
 * getYRangeMax, and whether the shared WeatherStationModel is running, then lets the base chart
 * draw. Size and padding come from fixed dp constants instead of layout attributes, and touch
 * input reaches the chart only when mIsPagingEnabled is true, which it is not by default.
 */
package fourier.milab.ui.weather.widget.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.XAxis;
import fourier.chart.components.YAxis;
import fourier.chart.data.CombinedData;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.utils.Utils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.weather.model.WeatherStationSensorType;

/** Weather station guage chart class
 *
 *  A gloval statistics chart
 */
@SuppressLint("ViewConstructor")
public class WeatherStationChart extends CombinedChart
{
    /** Chart padding definition
     *
     */
    protected static final int DEFAULT_PEDDING_LEFT = 25;
    /**
     * All four paddings are in dp and are returned by the getPadding overrides after conversion
     * with the current display density.
     */
    protected static final int DEFAULT_PEDDING_RIGHT = 25;
    protected static final int DEFAULT_PEDDING_TOP = 25;
    protected static final int DEFAULT_PEDDING_BOTTOM = 50;

    /** Default deferent height definition
     *
     */
    protected static final int DEFAULT_SIZE = 200;

    /** Combined data model
     *
     */
    CombinedData mData = new CombinedData();

    /** Widget can be paged or not
     *
     * Note: touches are ignored unless enabled
     */
    protected boolean mIsPagingEnabled = false;

    /** Maximum supported point on the graph
     */
    protected int MAX_POINTS = 24;

    /** Visible points
     */
    protected float mVisibleXRangeMaximum = MAX_POINTS;

    /** Display metrics
     *
     */
    protected DisplayMetrics mDisplayMetrics;

    /** Regular font
     *
     */
    protected Typeface mTfRegular;

    /** Light font
     *
     */
    protected Typeface mTfLight;

    /** Model
     *
     */
    protected WeatherStationSensorModel mModel;

    /** View constructor
     *
     * @param context
     */
    public WeatherStationChart(Context context)
    {
        super(context);

        // set() runs in this constructor, before newInstance assigns mModel, so initYAxis takes
        // its 0 to 10 fallback range here; onDraw replaces the limits later anyway.
        mDisplayMetrics = context.getResources().getDisplayMetrics();
        mTfRegular = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
        mTfLight = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");

        set();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false without calling super leaves the touch unconsumed, so the drag, zoom and
        // highlight settings in set() only take effect once mIsPagingEnabled is true.
        if (mIsPagingEnabled)
        {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Likewise the chart never intercepts touches from its children unless paging is enabled.
        if (mIsPagingEnabled)
        {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    /** set
     *
     */
    protected void set()
    {
        /** Initialize default style
         *
         */
        setTouchEnabled(true);
        setDragEnabled(true);
        setDoubleTapToZoomEnabled(true);
        setScaleEnabled(true);
        setDragDecelerationFrictionCoef(0.9f);

        /** Highlight to cycle per drag evevnt
         *
         */
        setHighlightPerDragEnabled(true);

        setDrawBarShadow(false);

        setBackgroundColor(Color.WHITE);

        /** Draw line first
         *
         */
        setDrawOrder(new DrawOrder[]{DrawOrder.LINE });

        /** Allow zoom out
         *
         */
        setCanXZoomOut(true);

        /** Allow zoom in
         *
         */
        setCanXZoomIn(true);

        /** Initialize axes
         *
         */
        initXAxis();
        initYAxis();
    }

    /** Init Y axis
     *
     */
    protected void initYAxis()
    {
        YAxis axis = getAxis(YAxis.AxisDependency.LEFT, 0);
        axis.setEnabled(true);
        axis.setDrawGridLines(true);
        axis.setDrawLabels(true);
        axis.setGridLineWidth(1f);
        axis.setGridColor(Color.rgb(222, 222, 222));

        // When a model with a sensor is attached, the Y limits come from the first view of the
        // first measurement in a clone of the sensor info, otherwise they are 0 and 10; onDraw
        // overwrites them on every draw.
        axis.setAxisMinimum(mModel!=null && mModel.mSensor!=null ? mModel.mSensor.getSensorInfoClone(false).getMeasurement(0).getViewAtIndex(0).getMinimum() : 0f);
        axis.setAxisMaximum(mModel!=null && mModel.mSensor!=null ? mModel.mSensor.getSensorInfoClone(false).getMeasurement(0).getViewAtIndex(0).getMaximum() : 10f);
        axis.setGridDashedLine(new DashPathEffect(new float[]{10f, 5f}, 0f));
        axis.setTypeface(mTfRegular);
        axis.setTextSize(Utils.convertPixelsToDp(11f));

        // Both the value-label cap and the visible X range are tied to MAX_POINTS, 24 entries.
        setMaxVisibleValueCount(MAX_POINTS);
        setVisibleXRangeMaximum(MAX_POINTS);

    }

    /** Build time string pattern
     *
     * @param value
     * @return
     */
    public String buildTimeString(final float value)
    {
        // The value is read as whole seconds with any fraction dropped: 3725 gives 01:02:05, and
        // hours wrap at 24 so 90000 gives 01:00:00.
        long millis = (long) value;

        long seconds = millis % 60;
        long minutes = (millis / 60) % 60;
        long hours   = (millis / 3600) % 24;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /** Init X axis
     *
     */
    protected void initXAxis()
    {
        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        // Granularity 1 keeps labels on whole units, and the range is 0 to MAX_POINTS until onDraw
        // moves it.
        xAxis.setGranularity(1f);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(MAX_POINTS);
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawLabels(true);
        xAxis.setLabelCount(4);
        // Labels are formatted through buildTimeString, so X values appear as hh:mm:ss.
        xAxis.setValueFormatter((value, axis) ->
        {
            return buildTimeString(value);
        });

        /** Grid
         *
         */
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(1f);
        xAxis.setTypeface(mTfRegular);
        xAxis.setTextSize(Utils.convertPixelsToDp(11f));

        xAxis.setGridColor(Color.rgb(222, 222, 222));
        xAxis.setGridDashedLine(new DashPathEffect(new float[]{10f, 5f}, 0f));
        xAxis.setForceLabelsEnabled(true);
    }

    /** Far construct a widget
     * @param type       : sensor widget model
     */
    public static WeatherStationChart newInstance(Context context, WeatherStationSensorModel type) throws Exception
    {
        WeatherStationChart widget;

        // A type outside these ten, null included, reaches the final throw, which the view
        // holder's setModel catches.
        WeatherStationSensorType widgetType = type.getSensorType();
        if (widgetType==WeatherStationSensorType.kWindSpeed)
        {
            widget = new WeatherStationWindSpeedChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kWindDirection)
        {
            widget = new WeatherStationWindDirectionChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kUVI)
        {
            widget = new WeatherStationUviChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kRelativeHumidity)
        {
            widget = new WeatherStationHumidityChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kRainCollector)
        {
            widget = new WeatherStationRainCollectorChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kBarometricPressure)
        {
            widget = new WeatherStationPressureChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kLight)
        {
            widget = new WeatherStationLightChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kTemperature)
        {
            widget = new WeatherStationTemperatureChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kDewPoint)
        {
            widget = new WeatherStationDewPointChart(context);
        }
        else if (widgetType==WeatherStationSensorType.kHeatIndex)
        {
            widget = new WeatherStationHeatIndexChart(context);
        }
        else
        {
            throw new Exception("Wrong widget type...");
        }

        // The model is set only after construction, so code run from the constructor sees mModel
        // as null.
        widget.mModel = type;

        // The model's mLineData becomes the line part of the combined data, and
        // notifyDataSetChanged lets the chart recompute from it before its first draw.
        widget.mData.setData(type.mLineData);
        widget.setData(widget.mData);

        widget.notifyDataSetChanged();

        return widget;
    }

    /** On draw
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Axis limits are set on every draw, so they follow entries added to the model's line data
        // between frames.
        float maxPoints = MAX_POINTS;
        float minimum = getYRangeMin();
        float maximum = getYRangeMax();

        XAxis xAxis = getXAxis();

        YAxis yAxis = getAxisLeft(0);

        LineData lineData = getLineData();
        // With no data set or no entries, the axes fall back to the class's Y range and an X range
        // of 0 to MAX_POINTS.
        if (lineData==null || lineData.getDataSets().size()<=0 || lineData.getDataSets().get(0)==null || lineData.getDataSets().get(0).getEntryCount()<=0)
        {
            yAxis.setAxisMaximum(maximum);
            yAxis.setAxisMinimum(minimum);
            xAxis.setAxisMaximum(maxPoints);
            xAxis.setAxisMinimum(0f);
        }
        else
        {
            LineDataSet curDataSet = (LineDataSet) lineData.getDataSets().get(0);

            float curMinX = curDataSet.getXMin();
            float curMaxX = curDataSet.getXMax();

            float curMinY = curDataSet.getYMin();
            float curMaxY = curDataSet.getYMax();

            // While the station runs, the Y limits get a 10% margin beyond the larger of the base
            // and data extremes.
            if (WeatherStationModel.sharedInstance().isRunning())
            {
                float nextMaxX = Math.max(maxPoints, curMaxX);
                // Once 24 or more entries exist the X window slides: it ends at the larger of 24
                // and the last X and spans mVisibleXRangeMaximum, e.g. a last X of 30 gives 6 to
                // 30.
                if (curDataSet.getEntryCount()>=MAX_POINTS)
                {
                    float maxPointX = Math.max(maxPoints, curMaxX);

                    /** With paddings
                     */
                    yAxis.setAxisMaximum(Math.max(maximum, curMaxY)+Math.max(maximum, curMaxY)*0.1f);
                    // E.g. a base of 0 to 10 with data up to 12 gives a top of 13.2; the bottom
                    // moves down by 10% of its absolute value, so 0 stays 0 and 24 becomes 21.6.
                    yAxis.setAxisMinimum(Math.min(minimum, curMinY)-Math.abs(Math.min(minimum, curMinY))*0.1f);
                    xAxis.setAxisMaximum(maxPointX);
                    xAxis.setAxisMinimum(maxPointX-mVisibleXRangeMaximum);
                }
                else
                {
                    /** With paddings
                     */
                    yAxis.setAxisMaximum(Math.max(maximum, curMaxY)+Math.max(maximum, curMaxY)*0.1f);
                    yAxis.setAxisMinimum(Math.min(minimum, curMinY)-Math.abs(Math.min(minimum, curMinY))*0.1f);
                    // Before the window fills, the X range grows from the smaller of 0 and the
                    // first X to the larger of 24 and the last X, and the visible span is reset to
                    // MAX_POINTS.
                    xAxis.setAxisMaximum(nextMaxX);
                    xAxis.setAxisMinimum(Math.min(0f, curMinX));

                    mVisibleXRangeMaximum = MAX_POINTS;
                }
            }
            else
            {
                // When the station is not running, the ranges just cover the base range and all
                // data, with no margin.
                yAxis.setAxisMaximum(Math.max(maximum, curMaxY));
                yAxis.setAxisMinimum(Math.min(minimum, curMinY));
                xAxis.setAxisMaximum(Math.max(maxPoints, curMaxX));
                xAxis.setAxisMinimum(Math.min(0f, curMinX));
            }
        }

        // Refreshing the data and resetting the viewport offsets before super.onDraw makes this
        // frame use the new limits.
        getCombinedData().notifyDataChanged();

        // Reset right and bottom offsets
        resetViewPortOffsets();

        super.onDraw(canvas);
    }

    /** Returns the minimum y scale for the chart
     *
     * @return
     */
    protected float getYRangeMin()
    {
        return 0f;
    }

    /** Returns the maximum y scale for the chart
     *
     * @return
     */
    protected float getYRangeMax()
    {
        return 10f;
    }

    /** When measuring the view
     *
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The desired size is 200 dp plus the fixed paddings: at density 2.0 that is 500 px wide
        // and 550 px high.
        int defaultSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE, mDisplayMetrics);

        int width = getPaddingLeft()+defaultSize+getPaddingRight();
        int height = defaultSize+getPaddingTop()+getPaddingBottom();

        int w = measureHandler(widthMeasureSpec, width);
        int h = measureHandler(heightMeasureSpec, height);

        setMeasuredDimension(w, h);
    }

    /** Measure handler
     *
     * @param measureSpec
     * @param desiredSize
     * @return
     */
    private int measureHandler(int measureSpec, int desiredSize)
    {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        // UNSPECIFIED takes the desired size, AT_MOST caps it at the offered size (desired 500
        // with at most 480 gives 480), and EXACTLY takes the offered size.
        if (specMode == View.MeasureSpec.UNSPECIFIED)
        {
            // Return a desired size to match its parent
            result = desiredSize;
        }

        else if (specMode == View.MeasureSpec.AT_MOST)
        {
            // Can't be bigger than...
            result = Math.min(desiredSize, specSize);
        }

        else
        {
            // Must be this size
            result = specSize;
        }

        return result;
    }

    /** Returns the left padding in pixels
     *
     * @return
     */
    @Override
    public int getPaddingLeft()
    {
        // Ignores any padding set on the view; the result is always 25 dp in pixels.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_LEFT, mDisplayMetrics);
    }

    /** Returns the right padding in pixels
     *
     * @return
     */
    @Override
    public int getPaddingRight()
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_RIGHT, mDisplayMetrics);
    }

    /** Returns the top padding in pixels
     *
     * @return
     */
    @Override
    public int getPaddingTop()
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_TOP, mDisplayMetrics);
    }

    /** Returns the bottom padding in pixels
     *
     * @return
     */
    @Override
    public int getPaddingBottom()
    {
        // Bottom padding is 50 dp, twice that of the other sides.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_BOTTOM, mDisplayMetrics);
    }
}
