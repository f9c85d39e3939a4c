/*
 * Base view that shows one sensor reading as text, sized to a 240dp square plus a fixed 50dp of
 * padding on each side. newInstance picks the subclass that matches the model's sensor type and
 * attaches the model to it. Each constructor runs init, which builds paired paints: one for a
 * connected sensor and a light gray one for the disconnected state. onMeasure sets the view size
 * and the center point that subclasses draw around, so drawing relies on measure having run first.
 */
package fourier.milab.ui.weather.widget.digital;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.weather.model.WeatherStationSensorType;

/**
 * 數值顯示widget。
 */
public class WeatherStationDigitalView extends View {

    /**
     * This is the content size in dp; onMeasure converts it to pixels and adds the padding.
     */
    protected static final int DEFAULT_SIZE = 240;

    // Padding值。
    protected static final int DEFAULT_PEDDING_LEFT = 50;
    protected static final int DEFAULT_PEDDING_RIGHT = 50;
    protected static final int DEFAULT_PEDDING_TOP = 50;
    protected static final int DEFAULT_PEDDING_BOTTOM = 50;

    // DisplayMetrics物件，用來傳換dp 單位成px 單位。
    protected DisplayMetrics mDisplayMetrics;

    // 座標原點。
    protected float mCenterX;
    protected float mCenterY;

    // 用來繪製數值的Paint。
    protected Paint mTitleTextPaint;
    protected Paint mValueTextPaint;

    // 用來繪製警告訊息的Paint。
    protected Paint mWarningPaint;

    // 繪製刻度的Paint。
    protected Paint mIndicatorPaint;

    // 顯示在元件上的字體大小。
    protected float mTitleTextSize;
    protected float mValueTextSize;
    protected float mWarningTextSize;

    // 顯示在元件上的字體顏色(傳感器連結時)。
    protected int mTitleTextColor;
    protected int mValueTextColor;
    protected int mWarningTextColor;
    protected int mIndicatorColor;

    // 顯示在元件上的字體的Paint(傳感器中斷時)。
    protected Paint mTitleTextDisbleStatePaint;
    protected Paint mValueTextDisbleStatePaint;
    protected Paint mWarningDisblePaint;
    protected Paint mIndicatorDisblePaint;

    // Sensor數值呈現的Model。
    protected WeatherStationSensorModel mModel;

    /**
     * Every constructor runs init, so the paints and display metrics exist whichever way the view
     * is built.
     */
    public WeatherStationDigitalView(Context context) {
        super(context);
        init(context);
    }

    public WeatherStationDigitalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeatherStationDigitalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public WeatherStationDigitalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Builds the view for the model's sensor type and throws for any type not listed here,
     * including a null type. The model is attached only after the constructor returns, so a
     * subclass must not read mModel while it is being built.
     */
    public static WeatherStationDigitalView newInstance(Context context, WeatherStationSensorModel model) throws Exception {
        WeatherStationDigitalView r = null;

        WeatherStationSensorType type = model.getSensorType();
        if (type == WeatherStationSensorType.kWindSpeed) {
            r = new WeatherStationWindSpeedDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kWindDirection) {
            r = new WeatherStationWindDirectionDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kUVI) {
            r = new WeatherStationUviDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kRelativeHumidity) {
            r = new WeatherStationHumidityDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kRainCollector) {
            r = new WeatherStationRainCollectorDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kBarometricPressure) {
            r = new WeatherStationPressureDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kLight) {
            r = new WeatherStationLightDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kTemperature) {
            r = new WeatherStationTemperatureDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kDewPoint) {
            r = new WeatherStationDewPointDigitalView(context);
        }
        else if (type == WeatherStationSensorType.kHeatIndex) {
            r = new WeatherStationHeatIndexDigitalView(context);
        }
        else {
            throw new Exception("Wrong widget type...");
        }

        r.mModel = model;

        return r;
    }

    /**
     * Converts the text sizes from dp to pixels for this screen: title and warning text use 13dp,
     * and values use 29dp. Each enabled paint is paired with a disabled one that has the same
     * size, alignment and typeface and differs only in its LTGRAY color, so a subclass can swap
     * between them by connection state.
     */
    void init(Context context) {
        mDisplayMetrics = context.getResources().getDisplayMetrics();
        mTitleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);
        mValueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, mDisplayMetrics);
        mWarningTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);

        mTitleTextColor = Color.BLACK;
        mValueTextColor = Color.BLACK;
        mIndicatorColor = Color.BLACK;
        mWarningTextColor = Color.BLACK;

        mTitleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitleTextPaint.setColor(mValueTextColor);
        mTitleTextPaint.setStyle(Paint.Style.FILL);
        mTitleTextPaint.setTextAlign(Paint.Align.CENTER);
        mTitleTextPaint.setTextSize(mTitleTextSize);
        mTitleTextPaint.setTypeface(Typeface.DEFAULT);
        mTitleTextDisbleStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitleTextDisbleStatePaint.setColor(Color.LTGRAY);
        mTitleTextDisbleStatePaint.setStyle(Paint.Style.FILL);
        mTitleTextDisbleStatePaint.setTextAlign(Paint.Align.CENTER);
        mTitleTextDisbleStatePaint.setTextSize(mTitleTextSize);
        mTitleTextDisbleStatePaint.setTypeface(Typeface.DEFAULT);

        mValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextPaint.setColor(mValueTextColor);
        mValueTextPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mValueTextPaint.setTextSize(mValueTextSize);
        mValueTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mValueTextDisbleStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextDisbleStatePaint.setColor(Color.LTGRAY);
        mValueTextDisbleStatePaint.setStyle(Paint.Style.FILL);
        mValueTextDisbleStatePaint.setTextAlign(Paint.Align.CENTER);
        mValueTextDisbleStatePaint.setTextSize(mValueTextSize);
        mValueTextDisbleStatePaint.setTypeface(Typeface.DEFAULT_BOLD);

        mWarningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWarningPaint.setColor(mValueTextColor);
        mWarningPaint.setStyle(Paint.Style.FILL);
        mWarningPaint.setTextAlign(Paint.Align.CENTER);
        mWarningPaint.setTextSize(mWarningTextSize);
        mWarningPaint.setTypeface(Typeface.DEFAULT);
        mWarningDisblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWarningDisblePaint.setColor(Color.LTGRAY);
        mWarningDisblePaint.setStyle(Paint.Style.FILL);
        mWarningDisblePaint.setTextAlign(Paint.Align.CENTER);
        mWarningDisblePaint.setTextSize(mWarningTextSize);
        mWarningDisblePaint.setTypeface(Typeface.DEFAULT);

        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(Color.BLACK);
        mIndicatorPaint.setStyle(Paint.Style.STROKE);
        // Indicator strokes are 5dp wide in both states.
        mIndicatorPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics));
        mIndicatorDisblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorDisblePaint.setColor(Color.LTGRAY);
        mIndicatorDisblePaint.setStyle(Paint.Style.STROKE);
        mIndicatorDisblePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only what View itself draws; subclasses such as the dew-point view call this first
        // and then draw their own text.
        super.onDraw(canvas);
    }

    @Override
    public int getPaddingLeft() {
        // The padding getters ignore any padding set on the view and always return 50dp in pixels,
        // so onMeasure and the center math both use that value.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_LEFT, mDisplayMetrics);
    }

    @Override
    public int getPaddingRight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_RIGHT, mDisplayMetrics);
    }

    @Override
    public int getPaddingTop() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_TOP, mDisplayMetrics);
    }

    @Override
    public int getPaddingBottom() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_BOTTOM, mDisplayMetrics);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no limits from the parent, the view asks for 240dp plus 50dp on each side, which is
        // 340dp both ways.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE, mDisplayMetrics);
        int wantedWidth = size + getPaddingLeft() + getPaddingRight();
        int wantedHeight = size + getPaddingTop() + getPaddingBottom();

        // Width and height are each resolved against their own spec.
        int width = measureHandler(widthMeasureSpec, wantedWidth);
        int height = measureHandler(heightMeasureSpec, wantedHeight);

        // The center is the middle of the padded area; for a 340dp width it is (50 + 340 - 50) / 2
        // = 170dp, converted to pixels. These fields are set only here, so they stay 0 until the
        // first measure.
        mCenterX = (getPaddingLeft() + width - getPaddingRight()) / 2.0f;
        mCenterY = (getPaddingTop() + height - getPaddingBottom()) / 2.0f;

        // View requires setMeasuredDimension to be called before onMeasure returns.
        setMeasuredDimension(width, height);
    }

    /**
     * Resolves one dimension. EXACTLY returns the parent's size, AT_MOST returns the smaller of
     * the wanted size and the limit (for example 300 when 340 is wanted), and UNSPECIFIED returns
     * the wanted size unchanged.
     */
    private int measureHandler(int spec, int wantedWith) {
        int spec_mode = MeasureSpec.getMode(spec);
        int spec_size = MeasureSpec.getSize(spec);
        int result;

        if (spec_mode == MeasureSpec.EXACTLY) {
            result = spec_size;
        }
        else if (spec_mode == MeasureSpec.AT_MOST) {
            result = Math.min(wantedWith, spec_size);
        }
        else {
            result = wantedWith;
        }

        return result;
    }
}
