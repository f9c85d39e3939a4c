/*
 * Draws a round dial for one weather station sensor reading as an Android view, and leaves the
 * dial body to subclasses through drawGuage and the init hooks. newInstance picks the subclass for
 * a sensor type and attaches the model. The constructors build sizes and paints from defaults or
 * layout attributes. onMeasure fixes the center, the radii and the needle path. onDraw uses them
 * to paint the center circle and the value and unit text, then calls drawGuage, then draws the
 * rotated needle. Values become angles through mPerDegreeValue, and each element drawn here turns
 * light gray when the model is disconnected or has no sensor.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import fourier.milab.ui.R;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.weather.model.WeatherStationSensorType;

public abstract class WeatherStationGuage extends View {

    protected static final int DEFAULT_PEDDING_LEFT = 50;
    protected static final int DEFAULT_PEDDING_TOP = 50;
    protected static final int DEFAULT_PEDDING_RIGHT = 50;
    protected static final int DEFAULT_PEDDING_BOTTOM = 50;
    /**
     * Side of the square dial area in dp. onMeasure adds 50 dp of padding on each side, so the
     * view asks for 340 dp by 340 dp.
     */
    protected static final int DEFAULT_SIZE = 240;

    /**
     * Used by every dp-to-pixel conversion. It is set in the Context constructor and in init, and
     * read again in onMeasure and onDraw.
     */
    protected DisplayMetrics mDisplayMetrics;

    /**
     * Dial center in pixels, set in onMeasure. Because the padding is equal on all sides, it works
     * out to half the measured width and half the measured height.
     */
    protected float mCircleCenterX;
    protected float mCircleCenterY;
    /**
     * mRadius is half the width left after padding. mProgressBarCircleRadius pulls it in by half
     * the ring stroke, so the stroked ring stays inside mRadius.
     */
    protected float mRadius;
    protected float mProgressBarCircleRadius;
    /**
     * Stroke width of the range ring. It is 5 dp unless a layout attribute sets it, and
     * mRangeBarPaint uses it.
     */
    protected float mProgressBarCircleWidth;


    /**
     * Each normal paint here has a light gray DisableState twin. The draw code picks the normal
     * one only when mModel.mIsConnected is true and mModel.mSensor is non-null.
     */
    protected Paint mRangeBarPaint;
    protected Paint mCirclePaint;
    protected Paint mCircleDisableStatePaint;
    protected Paint mValueTextPaint;
    protected Paint mValueTextDisableStatePaint;
    protected Paint mUnitPaint;
    protected Paint mUnitDisableStatePaint;
    protected Paint mDisableStatePaint;
    protected Paint mRangeValuePaint;
    protected Paint mRangeValueDisableStatePaint;
    protected Paint mInsideExtraPaint;
    protected Paint mInsideExtraDisableStatePaint;
    protected Paint mOutsideExtraPaint;
    protected Paint mOutsideExtraDisableStatePaint;
    protected Paint mNeedlePaint;


    /**
     * Value span of the dial. mPerDegreeValue is (mMaxValue - mMinValue) / 270, the value units
     * per degree of a 270 degree sweep. With the defaults 0 and 180 it is about 0.667, so a value
     * of 90 maps to 135 degrees. Equal bounds make it 0, and the later divisions by it then give
     * infinite angles.
     */
    protected float mMaxValue;
    protected float mMinValue;
    protected float mPerDegreeValue = 0;

    /**
     * Drawn below the value. It falls back to "C" when the attribute is absent or empty.
     */
    protected String mUnitOfMeasurement;
    /**
     * Needle rectangle length and thickness in pixels, read by setDefaultNeedlePath.
     */
    protected float mNeedleWidth;
    protected float mNeedleHeight;
    protected float mValueTextSize;
    protected float mUnitTextSize;
    protected float mScaleTextSize;
    protected float mInsideExtraTextSize;
    protected float mOutsideExtraTextSize;
    /**
     * Default colors. init may replace them from attributes before it builds the paints that use
     * them.
     */
    protected int mValueTextColor = Color.BLACK;
    protected int mUnitTextColor = Color.parseColor("#828282");
    protected int mNeedleColor = Color.parseColor("#4F4F4F");

    /**
     * Square bounding the range ring. onDraw resets it on each pass, and drawSegment's drawArc
     * calls reuse it, so no new RectF is made per frame.
     */
    protected RectF mProgressBarRect = new RectF();
    /**
     * Rebuilt on every onMeasure, because its position depends on the dial center.
     */
    protected Path mNeedlePath;
    /**
     * A null array makes drawRange or drawScale draw nothing. Nothing in this class assigns these
     * arrays, so ranges and scale labels appear only if a subclass sets them.
     */
    protected WeatherStationGuageRange[] mGuageRanges;
    protected WeatherStationGuageScaleValue[] mGuageScale;
    protected WeatherStationGuageScaleValue[] mGuageExtras;
    /**
     * Only newInstance assigns this in this class. onDraw reads it without a null check, so a view
     * created any other way needs mModel set before it is drawn.
     */
    protected WeatherStationSensorModel mModel;


    /**
     * Programmatic constructor, the one newInstance uses. It reads no attributes, uses a 28 dp
     * needle and a #828282 circle stroke, then runs internalInit and the three init hooks in that
     * order.
     */
    public WeatherStationGuage(Context context) {
        super(context);
        mDisplayMetrics = context.getResources().getDisplayMetrics();

        mMaxValue = 180;
        mMinValue = 0;
        mUnitOfMeasurement = "C";

        mNeedleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, mDisplayMetrics);
        mNeedleHeight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics);
        mValueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, mDisplayMetrics);
        mUnitTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);
        mScaleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);
        mInsideExtraTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics);
        mOutsideExtraTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);

        mProgressBarCircleWidth =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics);

        // Starts as the needle color; drawRange overwrites the color per range on every draw.
        mRangeBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangeBarPaint.setColor(mNeedleColor);
        mRangeBarPaint.setStyle(Paint.Style.STROKE);
        mRangeBarPaint.setStrokeWidth(mProgressBarCircleWidth);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.parseColor("#828282"));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics));

        mCircleDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleDisableStatePaint.setColor(Color.LTGRAY);
        mCircleDisableStatePaint.setStyle(Paint.Style.STROKE);
        mCircleDisableStatePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics));

        mValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextPaint.setColor(mValueTextColor);
        mValueTextPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mValueTextPaint.setTextSize(mValueTextSize);
        mValueTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mValueTextDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextDisableStatePaint.setColor(Color.LTGRAY);
        mValueTextDisableStatePaint.setStyle(Paint.Style.FILL);
        mValueTextDisableStatePaint.setTextAlign(Paint.Align.CENTER);
        mValueTextDisableStatePaint.setTextSize(mValueTextSize);
        mValueTextDisableStatePaint.setTypeface(Typeface.DEFAULT_BOLD);

        mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnitPaint.setColor(mUnitTextColor);
        mUnitPaint.setStyle(Paint.Style.FILL);
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mUnitPaint.setTextSize(mUnitTextSize);
        mUnitPaint.setTypeface(Typeface.DEFAULT);

        mUnitDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnitDisableStatePaint.setColor(Color.LTGRAY);
        mUnitDisableStatePaint.setStyle(Paint.Style.FILL);
        mUnitDisableStatePaint.setTextAlign(Paint.Align.CENTER);
        mUnitDisableStatePaint.setTextSize(mUnitTextSize);
        mUnitDisableStatePaint.setTypeface(Typeface.DEFAULT);

        mDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDisableStatePaint.setColor(Color.LTGRAY);

        mRangeValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangeValuePaint.setColor(mValueTextColor);
        mRangeValuePaint.setStyle(Paint.Style.FILL);
        mRangeValuePaint.setTextAlign(Paint.Align.LEFT);
        mRangeValuePaint.setTextSize(mScaleTextSize);

        mRangeValueDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangeValueDisableStatePaint.setColor(Color.LTGRAY);
        mRangeValueDisableStatePaint.setStyle(Paint.Style.FILL);
        mRangeValueDisableStatePaint.setTextAlign(Paint.Align.LEFT);
        mRangeValueDisableStatePaint.setTextSize(mScaleTextSize);

        mInsideExtraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInsideExtraPaint.setColor(mValueTextColor);
        mInsideExtraPaint.setStyle(Paint.Style.FILL);
        mInsideExtraPaint.setTextAlign(Paint.Align.LEFT);
        mInsideExtraPaint.setTextSize(mInsideExtraTextSize);

        mInsideExtraDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInsideExtraDisableStatePaint.setColor(Color.LTGRAY);
        mInsideExtraDisableStatePaint.setStyle(Paint.Style.FILL);
        mInsideExtraDisableStatePaint.setTextAlign(Paint.Align.LEFT);
        mInsideExtraDisableStatePaint.setTextSize(mInsideExtraTextSize);

        mOutsideExtraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutsideExtraPaint.setColor(mValueTextColor);
        mOutsideExtraPaint.setStyle(Paint.Style.FILL);
        mOutsideExtraPaint.setTextAlign(Paint.Align.LEFT);
        mOutsideExtraPaint.setTextSize(mOutsideExtraTextSize);

        mOutsideExtraDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutsideExtraDisableStatePaint.setColor(Color.LTGRAY);
        mOutsideExtraDisableStatePaint.setStyle(Paint.Style.FILL);
        mOutsideExtraDisableStatePaint.setTextAlign(Paint.Align.LEFT);
        mOutsideExtraDisableStatePaint.setTextSize(mOutsideExtraTextSize);

        // Must come after the min and max assignments above; 180 / 270 gives about 0.667 units per
        // degree.
        mPerDegreeValue = (mMaxValue - mMinValue) / 270;

        mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNeedlePaint.setColor(mNeedleColor);
        mNeedlePaint.setStyle(Paint.Style.FILL);

        // These are virtual calls made from the superclass constructor. An override therefore runs
        // before the subclass's field initializers and constructor body. Any field it assigns that
        // also has an initializer in the subclass is reset when that initializer runs afterwards.
        internalInit();
        initScale();
        initRanges();
        initExtras();
    }

    /**
     * The inflation constructors style the view through init and, unlike the Context constructor,
     * do not call internalInit.
     */
    public WeatherStationGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        initScale();
        initRanges();
        initExtras();
    }

    public WeatherStationGuage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
        initScale();
        initRanges();
        initExtras();
    }

    public WeatherStationGuage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
        initScale();
        initRanges();
        initExtras();
    }

    /**
     * Maps the model's sensor type to its gauge subclass and builds it through the Context
     * constructor, so no layout attributes apply. It then stores the model for onDraw. Any other
     * sensor type throws a plain Exception, and a null model throws NullPointerException at
     * getSensorType.
     */
    public static WeatherStationGuage newInstance(Context context, WeatherStationSensorModel model) throws Exception{
        WeatherStationGuage guage ;
        WeatherStationSensorType sensorType = model.getSensorType();
        if (sensorType == WeatherStationSensorType.kWindSpeed) {
            guage = new WeatherStationWindSpeedGuage(context);
        } else if (sensorType == WeatherStationSensorType.kWindDirection) {
            guage = new WeatherStationWindDirectionGuage(context);
        } else if (sensorType == WeatherStationSensorType.kUVI) {
            guage = new WeatherStationUviGuage(context);
        } else if (sensorType == WeatherStationSensorType.kRelativeHumidity) {
            guage = new WeatherStationHumidityGuage(context);
        } else if (sensorType == WeatherStationSensorType.kRainCollector) {
            guage = new WeatherStationRainCollectorGuage(context);
        } else if (sensorType == WeatherStationSensorType.kBarometricPressure) {
            guage = new WeatherStationPressureGuage(context);
        } else if (sensorType == WeatherStationSensorType.kLight) {
            guage = new WeatherStationLightGuage(context);
        } else if (sensorType == WeatherStationSensorType.kTemperature) {
            guage = new WeatherStationTemperatureGuage(context);
        } else if (sensorType == WeatherStationSensorType.kDewPoint) {
            guage = new WeatherStationDewPointGuage(context);
        } else if (sensorType == WeatherStationSensorType.kHeatIndex) {
            guage = new WeatherStationHeatIndexGuage(context);
        } else {
            throw new Exception("Wrong widget type...");
        }

        // The model is attached only after the constructor and its init hooks have run, so those
        // hooks see mModel as null.
        guage.mModel = model;

        return guage;
    }

    /**
     * Reads the SensorWidget attributes, with the same defaults as the Context constructor except
     * a 32 dp needle width and a #BDBDBD circle stroke, then rebuilds every paint. With null attrs
     * it returns at once, and none of the sizes or paints below are set.
     */
    public void init(Context context, AttributeSet attrs) {
        if (null == attrs) {
            return;
        }

        mDisplayMetrics = context.getResources().getDisplayMetrics();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SensorWidget);

        mMaxValue = typedArray.getFloat(R.styleable.SensorWidget_maxSpeed, 180);
        mMinValue = typedArray.getFloat(R.styleable.SensorWidget_minSpeed, 0);

        mUnitOfMeasurement = typedArray.getString(R.styleable.SensorWidget_unitOfMeasurement);
        if (TextUtils.isEmpty(mUnitOfMeasurement)) {
            mUnitOfMeasurement = "C";
        }

        // The needle sizes use getFloat, which applies no unit conversion. The text sizes below
        // use getDimension, which converts units to pixels.
        mNeedleWidth = typedArray.getFloat(R.styleable.SensorWidget_needleWidth, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mDisplayMetrics));
        mNeedleHeight = typedArray.getFloat(R.styleable.SensorWidget_needleHeight, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics));

        mValueTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, mDisplayMetrics));
        mUnitTextSize = typedArray.getDimension(R.styleable.SensorWidget_unitOfMeasurementTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics));
        mScaleTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedLimitTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics));
        // The scale, inside-extra and outside-extra text sizes all read the speedLimitTextSize
        // attribute, so when it is set they share one size. Only their defaults differ: 13, 10 and
        // 13 dp.
        mInsideExtraTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedLimitTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics));
        mOutsideExtraTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedLimitTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics));

        mProgressBarCircleWidth = typedArray.getDimension(R.styleable.SensorWidget_speedDialRingWidth, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics));

        // Each default is the field's current value, so an attribute changes only the color it
        // names.
        mNeedleColor = typedArray.getColor(R.styleable.SensorWidget_dialSpeedColor, mNeedleColor);
        mValueTextColor = typedArray.getColor(R.styleable.SensorWidget_speedTextColor, mValueTextColor);
        mUnitTextColor = typedArray.getColor(R.styleable.SensorWidget_unitOfMeasurementTextColor, mUnitTextColor);


        mRangeBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangeBarPaint.setColor(mNeedleColor);
        mRangeBarPaint.setStyle(Paint.Style.STROKE);
        mRangeBarPaint.setStrokeWidth(mProgressBarCircleWidth);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.parseColor("#BDBDBD"));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics));

        mCircleDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleDisableStatePaint.setColor(Color.LTGRAY);
        mCircleDisableStatePaint.setStyle(Paint.Style.STROKE);
        mCircleDisableStatePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics));

        mValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextPaint.setColor(mValueTextColor);
        mValueTextPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mValueTextPaint.setTextSize(mValueTextSize);
        mValueTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mValueTextDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueTextDisableStatePaint.setColor(Color.LTGRAY);
        mValueTextDisableStatePaint.setStyle(Paint.Style.FILL);
        mValueTextDisableStatePaint.setTextAlign(Paint.Align.CENTER);
        mValueTextDisableStatePaint.setTextSize(mValueTextSize);
        mValueTextDisableStatePaint.setTypeface(Typeface.DEFAULT_BOLD);

        mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnitPaint.setColor(mUnitTextColor);
        mUnitPaint.setStyle(Paint.Style.FILL);
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mUnitPaint.setTextSize(mUnitTextSize);
        mUnitPaint.setTypeface(Typeface.DEFAULT);

        mUnitDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnitDisableStatePaint.setColor(Color.LTGRAY);
        mUnitDisableStatePaint.setStyle(Paint.Style.FILL);
        mUnitDisableStatePaint.setTextAlign(Paint.Align.CENTER);
        mUnitDisableStatePaint.setTextSize(mUnitTextSize);
        mUnitDisableStatePaint.setTypeface(Typeface.DEFAULT);

        mRangeValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangeValuePaint.setColor(mValueTextColor);
        mRangeValuePaint.setStyle(Paint.Style.FILL);
        mRangeValuePaint.setTextAlign(Paint.Align.LEFT);
        mRangeValuePaint.setTextSize(mScaleTextSize);

        mRangeValueDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangeValueDisableStatePaint.setColor(Color.LTGRAY);
        mRangeValueDisableStatePaint.setStyle(Paint.Style.FILL);
        mRangeValueDisableStatePaint.setTextAlign(Paint.Align.LEFT);
        mRangeValueDisableStatePaint.setTextSize(mScaleTextSize);

        mInsideExtraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInsideExtraPaint.setColor(mValueTextColor);
        mInsideExtraPaint.setStyle(Paint.Style.FILL);
        mInsideExtraPaint.setTextAlign(Paint.Align.LEFT);
        mInsideExtraPaint.setTextSize(mInsideExtraTextSize);

        mInsideExtraDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInsideExtraDisableStatePaint.setColor(Color.LTGRAY);
        mInsideExtraDisableStatePaint.setStyle(Paint.Style.FILL);
        mInsideExtraDisableStatePaint.setTextAlign(Paint.Align.LEFT);
        mInsideExtraDisableStatePaint.setTextSize(mInsideExtraTextSize);

        mOutsideExtraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutsideExtraPaint.setColor(mValueTextColor);
        mOutsideExtraPaint.setStyle(Paint.Style.FILL);
        mOutsideExtraPaint.setTextAlign(Paint.Align.LEFT);
        mOutsideExtraPaint.setTextSize(mOutsideExtraTextSize);

        mOutsideExtraDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutsideExtraDisableStatePaint.setColor(Color.LTGRAY);
        mOutsideExtraDisableStatePaint.setStyle(Paint.Style.FILL);
        mOutsideExtraDisableStatePaint.setTextAlign(Paint.Align.LEFT);
        mOutsideExtraDisableStatePaint.setTextSize(mOutsideExtraTextSize);

        mPerDegreeValue = (mMaxValue - mMinValue) / 270;

        mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNeedlePaint.setColor(mNeedleColor);
        mNeedlePaint.setStyle(Paint.Style.FILL);

        // Hands the TypedArray back for reuse; it must not be read after this call.
        typedArray.recycle();
    }

    /**
     * Hook run only by the Context constructor, before initScale, initRanges and initExtras.
     */
    protected void internalInit() {

    }

    protected void initRanges() {

    }

    protected void initScale() {

    }

    protected void initExtras() {

    }

    /**
     * Builds the needle as a rectangle pointing at 0 degrees, three o'clock. It starts on the rim
     * of the 45 dp background circle, runs mNeedleWidth outward and spans mNeedleHeight downward
     * from the center line. drawNeedle aims it by rotating the canvas, so the path itself keeps
     * this angle.
     */
    public void setDefaultNeedlePath() {
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mDisplayMetrics);

        // cos 0 is 1 and sin 0 is 0, so x0 is mCircleCenterX plus 45 dp and y0 equals
        // mCircleCenterY.
        float x0 = (float) (mCircleCenterX + radius * Math.cos(Math.toRadians(0)));
        float y0 = (float) (mCircleCenterY + radius * Math.sin(Math.toRadians(0)));

        mNeedlePath = new Path();
        mNeedlePath.moveTo(x0, y0);
        mNeedlePath.lineTo(x0 + mNeedleWidth, y0);
        mNeedlePath.lineTo(x0 + mNeedleWidth, y0 + mNeedleHeight);
        mNeedlePath.lineTo(x0, y0 + mNeedleHeight);
        mNeedlePath.lineTo(x0, y0);
    }

    /**
     * Padding is fixed at 50 dp per side in these getters, whatever setPadding or the layout
     * attributes hold.
     */
    @Override
    public int getPaddingLeft() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mDisplayMetrics);
    }

    @Override
    public int getPaddingRight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mDisplayMetrics);
    }

    @Override
    public int getPaddingTop() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mDisplayMetrics);
    }

    @Override
    public int getPaddingBottom() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mDisplayMetrics);
    }

    /**
     * Asks for a 340 dp square and resolves width and height separately against the parent's
     * specs. The center, radii and needle path are recomputed here so they follow each new size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE, mDisplayMetrics);
        int definedWidth = getPaddingLeft() + defaultSize + getPaddingRight();
        int definedHeight = getPaddingTop() + defaultSize + getPaddingBottom();

        int width = measureHandler(widthMeasureSpec, definedWidth);
        int height = measureHandler(heightMeasureSpec, definedHeight);

        mCircleCenterX = (getPaddingLeft() + width - getPaddingRight()) / 2f;
        mCircleCenterY = (getPaddingTop() + height - getPaddingBottom()) / 2f;

        // Only the width sets the radius. At density 2 with a 680 px width, padding is 100 px per
        // side, mRadius is (680 - 200) / 2 = 240, and with a 10 px stroke the ring radius is 235.
        mRadius = (width - getPaddingLeft() - getPaddingRight()) / 2f;
        mProgressBarCircleRadius = mRadius - mProgressBarCircleWidth / 2.0f;

        setMeasuredDimension(width, height);

        setDefaultNeedlePath();
    }

    /**
     * UNSPECIFIED keeps the wanted size, AT_MOST caps it at the spec size, and EXACTLY takes the
     * spec size. For example, a 340 px wish under AT_MOST 300 gives 300.
     */
    private int measureHandler(int spec, int measureSize) {
        int result = measureSize;

        int specModel = MeasureSpec.getMode(spec);
        int specSize = MeasureSpec.getSize(spec);

        if (specModel == MeasureSpec.UNSPECIFIED) {
            result = measureSize;
        } else if (specModel == MeasureSpec.AT_MOST) {
            result = Math.min(measureSize, specSize);
        } else if (specModel == MeasureSpec.EXACTLY) {
            result = specSize;
        }

        return result;
    }

    /**
     * Draws the center circle and text first, then drawGuage, then the needle, so the needle lies
     * over the subclass's dial.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // A nonzero mViewType skips all drawing, including super.onDraw.
        if (mModel.mViewType != 0) {
            return;
        }

        super.onDraw(canvas);

        // The square is centered at getWidth()/2 on both axes using integer division, which
        // matches the dial center when the view is square.
        mProgressBarRect.set(getWidth() / 2 - mProgressBarCircleRadius,
                getWidth() / 2 - mProgressBarCircleRadius,
                getWidth() / 2 + mProgressBarCircleRadius,
                getWidth() / 2 + mProgressBarCircleRadius);

        // Draw background circle
        float r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, mDisplayMetrics);
        // Its 45 dp radius equals the distance at which setDefaultNeedlePath starts the needle, so
        // the needle begins at this circle's edge.
        canvas.drawCircle(getWidth()/2, getWidth()/2, r, (mModel.mIsConnected && mModel.mSensor != null) ? mCirclePaint : mCircleDisableStatePaint);

        // Display reading value in the center. eg: 25
        canvas.drawText("" + (int) mModel.mReadingValue,
                mCircleCenterX,
                mCircleCenterY - (mValueTextPaint.descent() + mValueTextPaint.ascent())/2.f,
                mModel.mIsConnected && mModel.mSensor != null ? mValueTextPaint : mValueTextDisableStatePaint);

        // Display reading unit under the center value. eg: 'c'
        float rr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, mDisplayMetrics);
        // Both text draws center the text vertically by subtracting (descent + ascent) / 2 from
        // the y. With ascent -27 and descent 7, the baseline moves 10 px down. The value is cast
        // to int, so 25.9 shows as 25 and -3.7 as -3. The unit is placed 35 dp times sin(-225
        // degrees), about 24.7 dp, below the center.
        canvas.drawText(mUnitOfMeasurement,
                mCircleCenterX,
                (float) (mCircleCenterY + rr * Math.sin(Math.toRadians(-225))) - (mUnitPaint.descent() + mUnitPaint.ascent())/2.f,
                mModel.mIsConnected && mModel.mSensor != null ? mUnitPaint : mUnitDisableStatePaint);


        drawGuage(canvas);
        drawNeedle(canvas);
    }

    /**
     * Draws each range as dashes along the ring. The bounds are truncated to ints and divided by
     * mPerDegreeValue to give angles, with no subtraction of mMinValue. For a 0 to 270 dial (1
     * unit per degree), a range from 0 to 60 with 6 divisions gives a dash of (60 - 0 - 6) / 6 = 9
     * degrees, and drawSegment draws six dashes between 0 and 60 degrees.
     */
    public void drawRange(Canvas canvas) {
        if (mGuageRanges == null) {
            return;
        }

        for (int i = 0; i < mGuageRanges.length; i++) {
            WeatherStationGuageRange range = mGuageRanges[i];

            int spd1 = range.mRange.getLower().intValue();
            int spd2 = range.mRange.getUpper().intValue();

            int divNum = range.mDivisionNum;
            // Every operand is an int, so the division truncates before the float conversion: 0 to
            // 50 with 6 divisions gives 44 / 6 = 7. A divNum of 0 throws ArithmeticException.
            float spdInc = (spd2 - spd1 - divNum) / divNum;

            int angular1 = (int) (spd1 / mPerDegreeValue);
            int angular2 = (int) (spd2 / mPerDegreeValue);
            float sweep = (spdInc / mPerDegreeValue);
            // All ranges share one paint, recolored for each range.
            mRangeBarPaint.setColor((mModel.mIsConnected && mModel.mSensor != null) ? range.mRangeColor : Color.LTGRAY);
            drawSegment(canvas, angular1, angular2, sweep);
        }
    }

    /**
     * Each label is drawn 10 dp outside the ring's center line, at the angle mAngle /
     * mPerDegreeValue. Canvas angles run clockwise from three o'clock. Labels below 90 or above
     * 270 degrees, on the right half, are left-aligned; those between 90 and 270, on the left
     * half, are right-aligned; those at exactly 90 or 270 are centered. Text therefore grows away
     * from the dial. The baseline is pushed 5 dp down.
     */
    protected void drawScale(Canvas canvas) {
        if (mGuageScale == null) {
            return;
        }

        float radius = mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics);

        for (int i = 0; i < mGuageScale.length; i++) {

            WeatherStationGuageScaleValue scaleValue = mGuageScale[i];

            Paint p;
            float degree = scaleValue.mAngle / mPerDegreeValue;
            // The alignment stays set on the shared paint object. Every branch below sets it, so
            // each label gets its own.
            p = (mModel.mIsConnected && mModel.mSensor != null) ? mRangeValuePaint : mRangeValueDisableStatePaint;
            if (degree > 270 || degree < 90) {
                p.setTextAlign(Paint.Align.LEFT);
            } else if (degree > 90 && degree < 270) {
                p.setTextAlign(Paint.Align.RIGHT);
            } else if (degree == 270) {
                p.setTextAlign(Paint.Align.CENTER);
            } else if (degree == 90) {
                p.setTextAlign(Paint.Align.CENTER);
            }

            float sx = (float) (mCircleCenterX + radius * Math.cos(Math.toRadians(degree)));
            float sy = (float) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics) + mCircleCenterY + radius * Math.sin(Math.toRadians(degree)));
            canvas.drawText(scaleValue.mValue, sx, sy, p);
        }
    }

    /**
     * Draws arcs of inc degrees starting at s1, stepping inc + 1 so a 1 degree gap follows each
     * arc, and never lets an arc pass s2. With s1 0, s2 60 and inc 13, arcs start at 0, 14, 28 and
     * 42; at 56 only 4 degrees remain, which is less than 13, so it returns. The loop advances
     * only while inc + 1 is positive.
     */
    protected void drawSegment(Canvas canvas, float s1, float s2, float inc) {
        float spd = s1;

        while (spd < s2) {

            if ((s2 - spd) < inc) {
                return;
            }

            // big circle of color arc
            canvas.drawArc(mProgressBarRect, spd, inc, false, mRangeBarPaint);

            spd += (1f + inc);
        }
    }

    /**
     * Draws the needle only while the logger reports a connection, rotating the canvas by
     * getAngleForNeedle about the dial center. save and restore keep that rotation from reaching
     * later drawing. The paint still turns gray when the model is disconnected or has no sensor.
     */
    protected void drawNeedle(Canvas canvas) {
        if (LoggerEventHandler.sharedInstance().isConnected()) {
            float degree = getAngleForNeedle();
            canvas.save();
            canvas.rotate(degree, mCircleCenterX, mCircleCenterY);
            canvas.drawPath(mNeedlePath, (mModel.mIsConnected && mModel.mSensor != null) ? mNeedlePaint : mDisableStatePaint);
            canvas.restore();
        }
    }

    /**
     * Returns 0 here, which leaves the needle at three o'clock. The value is in degrees,
     * clockwise, as canvas.rotate takes it.
     */
    public float getAngleForNeedle() {
        return 0;
    }

    // Derived class should be implemented the follow function
    public abstract void drawGuage(Canvas canvas);
}
