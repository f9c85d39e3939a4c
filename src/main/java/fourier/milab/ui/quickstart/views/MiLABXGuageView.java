/*
 * Draws a circular gauge: an inner circle holding the latest sample and its unit, a coloured ring
 * of range segments, labels or range titles around the ring, and a needle turned to the sample.
 * The constructors set sizes and paints, then initScale and initRanges fill the label and segment
 * arrays; setDataBranch rebuilds both after internalInit recomputes mPerDegreeValue. Those arrays
 * store angles in value units (degrees times mPerDegreeValue), which the drawing code divides back
 * into degrees. onMeasure fixes the centre, radii and needle path that onDraw uses, and the ring
 * starts at screen angle 135 and sweeps clockwise.
 */
package fourier.milab.ui.quickstart.views;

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
import android.util.Range;
import android.util.TypedValue;
import android.view.View;

import com.talvatra.lab_mate.SensorViewRange;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.logger.LoggerEventHandler;

import java.util.ArrayList;

public class MiLABXGuageView extends MiLABXMeterView {

    /**
     * Default side in dp, before padding is added, used when the measure spec does not force a
     * size.
     */
    protected static final int DEFAULT_SIZE = 240;
    /**
     * Caps in dp on the side used for the radius, so a larger view keeps the gauge at this size
     * around its centre.
     */
    protected static final int MAX_DEFAULT_WIDTH  = 350;
    protected static final int MAX_DEFAULT_HEIGHT = 350;
    /**
     * Padding in dp, static and not final, so every gauge shares one set; updatePadding overwrites
     * all four on each measure of any instance.
     */
    protected static int DEFAULT_PEDDING_LEFT = 50;
    protected static int DEFAULT_PEDDING_TOP = 50;
    protected static int DEFAULT_PEDDING_RIGHT = 50;
    protected static int DEFAULT_PEDDING_BOTTOM = 50;
    private static final int DEFAULT_RANGE_NUMBER = 5;
    private static final int DEFAULT_SCALE_NUMBER = 3;

    /**
     * Ring segments in value units, built by initRanges and drawn by drawRange.
     */
    protected AnalogMeterRange[] mGuageRanges;
    protected AnalogMeterScaleValue[] mGuageExtras;
    /**
     * Labels around the ring, built by initScale, with each mAngle in value units.
     */
    protected AnalogMeterScaleValue[] mGuageScale;

    /**
     * Bounds of the ring arc, reset on every draw from the ring radius.
     */
    protected RectF mProgressBarRect = new RectF();
    /**
     * Value units per ring degree, (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE; with the defaults
     * 180 / 270 it is about 0.667. mMaxValue must differ from mMinValue, or every degree
     * conversion divides by zero.
     */
    protected float mPerDegreeValue = 0;

    protected float mMaxValue;
    protected float mMinValue;
    /**
     * Outer radius from onMeasure; mProgressBarCircleRadius sits half a stroke inside it so the
     * ring stroke stays within mRadius, and mInnerCircleRadius is 0.375 of it.
     */
    protected float mRadius;
    protected float mProgressBarCircleRadius;
    private float mInnerCircleRadius;
    protected float mProgressBarCircleWidth;
    protected float mCircleCenterX;
    protected float mCircleCenterY;
    protected int mValueTextColor = 0xff000000;
    protected int mUnitTextColor = Color.parseColor("#828282");
    protected int mNeedleColor = Color.parseColor("#4F4F4F");
    protected String mUnitOfMeasurement;
    protected float mValueTextSize;
    protected float mUnitTextSize;
    protected float mScaleTextSize;
    protected float mInsideExtraTextSize;
    protected float mOutsideExtraTextSize;
    protected float mNeedleHeight;
    protected Paint mValueTextPaint;
    protected Paint mRangeBarPaint;
    protected Paint mCirclePaint;
    protected Paint mUnitPaint;
    protected Paint mCircleDisableStatePaint;
    protected Paint mValueTextDisableStatePaint;
    protected Paint mUnitDisableStatePaint;
    protected Paint mDisableStatePaint;
    protected Paint mRangeValuePaint;
    protected Paint mRangeValueDisableStatePaint;
    protected Paint mInsideExtraPaint;
    protected Paint mInsideExtraDisableStatePaint;
    protected Paint mOutsideExtraPaint;
    protected Paint mOutsideExtraDisableStatePaint;
    protected Paint mNeedlePaint;
    protected Path mNeedlePath;
    protected float mNeedleWidth;
    /**
     * Sweep of the ring in degrees: 270, or 360 once setDataBranch sees more than 15 view ranges.
     * Not static, so each gauge keeps its own.
     */
    private float DEFAULT_RING_ANGLE = 270;
    protected DisplayMetrics mDisplayMetrics;



    /**
     * Builds a gauge without XML: a 0 to 180 value span, dp sizes converted to pixels for this
     * screen, and every paint, each drawing paint with an LTGRAY twin named for the disabled
     * state.
     */
    public MiLABXGuageView(Context context) {
        super(context);
        this.meterType = EnumnMeterType.eGuage;
        this.setFocusable(true);
        this.mDisplayMetrics = context.getResources().getDisplayMetrics();

        // With these values mPerDegreeValue becomes 180 / 270, about 0.667, once it is computed
        // after the paints.
        mMaxValue = 180;
        mMinValue = 0;
        mUnitOfMeasurement = "C";
        mNeedleWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 28, mDisplayMetrics);
        mNeedleHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics);
        mValueTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 29, mDisplayMetrics);
        mUnitTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);
        mScaleTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);
        mInsideExtraTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics);
        mOutsideExtraTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics);
        mProgressBarCircleWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics);

        mRangeBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangeBarPaint.setColor(mNeedleColor);
        mRangeBarPaint.setStyle(Paint.Style.STROKE);
        mRangeBarPaint.setStrokeWidth(mProgressBarCircleWidth);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.parseColor("#828282"));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, mDisplayMetrics));

        mCircleDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleDisableStatePaint.setColor(Color.LTGRAY);
        mCircleDisableStatePaint.setStyle(Paint.Style.STROKE);
        mCircleDisableStatePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, mDisplayMetrics));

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

        // Must come after mMaxValue, mMinValue and DEFAULT_RING_ANGLE are set; internalInit
        // repeats the same computation just below.
        mPerDegreeValue = ((mMaxValue - mMinValue) / DEFAULT_RING_ANGLE);

        mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNeedlePaint.setColor(mNeedleColor);
        mNeedlePaint.setStyle(Paint.Style.FILL);

        // Order matters: internalInit fixes mPerDegreeValue and the unit (the branch unit, or an
        // empty string with no branch, replacing the "C" above) before initScale and initRanges
        // turn mPerDegreeValue into angles.
        internalInit();
        initScale();
        initRanges();
        initExtras();
    }

    public static MiLABXGuageView newInstance(Context context, ArrayList<SensorViewRange> viewRanges) {
        MiLABXGuageView view = new MiLABXGuageView(context);
        return view;
    }

    /**
     * XML constructor: init reads the styled attributes, builds the paints and computes
     * mPerDegreeValue, which the label and segment arrays are then built from.
     */
    public MiLABXGuageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        initScale();
        initRanges();
        initExtras();
    }

    /**
     * Same steps as the two-argument constructor, with a default style passed on to the parent.
     */
    public MiLABXGuageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        initScale();
        initRanges();
        initExtras();
    }

    /**
     * Fills mGuageScale from mDataBranch and the current mPerDegreeValue, so it must run after
     * internalInit. Each mAngle starts at 135 degrees expressed in value units (mPerDegreeValue *
     * 135). With no branch the three fixed labels land at 135, 270 and 405 degrees, since 90 extra
     * value units are 135 degrees at the default 0.667.
     */
    public void initScale(){

        if(this.mDataBranch == null){
            this.mGuageScale = new AnalogMeterScaleValue[DEFAULT_SCALE_NUMBER];
            this.mGuageScale[0] = new AnalogMeterScaleValue();
            this.mGuageScale[0].mValue = "0";
            this.mGuageScale[0].mAngle = (mPerDegreeValue * (135));

            this.mGuageScale[1] = new AnalogMeterScaleValue();
            this.mGuageScale[1].mValue = "5";
            this.mGuageScale[1].mAngle = ((mPerDegreeValue * (135)) + 90);

            this.mGuageScale[2] = new AnalogMeterScaleValue();
            this.mGuageScale[2].mValue = "10";
            this.mGuageScale[2].mAngle = ((mPerDegreeValue * (135)) + 180);

            return;
        }else if(this.mDataBranch.getViewRanges() == null || this.mDataBranch.getViewRanges().isEmpty()){
            // No view ranges: seven labels from sensor minimum to maximum in six equal steps, each
            // cast to int, placed 30 value units apart. At a 270 sweep that is 45 degrees, so for
            // min 0 and max 60 the labels 0, 10 ... 60 run from 135 to 405 degrees.
            this.mGuageScale = new AnalogMeterScaleValue[7];

            float step = (this.mDataBranch.getSensorMaximum() - this.mDataBranch.getSensorMinimum() )/ 6.0f;

            for(int i = 0; i < this.mGuageScale.length; i++){
                this.mGuageScale[i] = new AnalogMeterScaleValue();
                this.mGuageScale[i].mValue = String.valueOf((int)(this.mDataBranch.getSensorMinimum() + i*step));
                this.mGuageScale[i].mAngle = (mPerDegreeValue * (135)) + i*30;
            }

            return;
        }

        // One label at each view range minimum plus a final one at the sensor maximum, so n ranges
        // give n + 1 labels. With n = 3 the slice is 60 value units, so at a 270 sweep the labels
        // sit at 135, 225, 315 and 405 degrees, on the boundaries drawRange uses. 180 / n is
        // integer division: for n = 7 the slice is 25 and the labels span 175 of the 180 units.
        this.mGuageScale = new AnalogMeterScaleValue[this.mDataBranch.getViewRanges().size() + 1];
        // Same equal slice of 180 value units that initRanges gives each range.
        int angleStep = 180/this.mDataBranch.getViewRanges().size();

        for(int i = 0; i < this.mGuageScale.length -1; i++){
            this.mGuageScale[i] = new AnalogMeterScaleValue();
            this.mGuageScale[i].mValue = String.valueOf((int)this.mDataBranch.getViewRanges().get(i).getMin());
            this.mGuageScale[i].mAngle = ((mPerDegreeValue * (135)) + i*angleStep);
        }

        this.mGuageScale[this.mGuageScale.length - 1] = new AnalogMeterScaleValue();
        this.mGuageScale[this.mGuageScale.length - 1].mValue = String.valueOf((int)this.mDataBranch.getSensorMaximum());
        this.mGuageScale[this.mGuageScale.length - 1].mAngle = ((mPerDegreeValue * (135)) + (this.mGuageScale.length - 1)*angleStep);
    }

    /**
     * After the parent stores the branch, picks the sweep (360 for more than 15 view ranges,
     * otherwise 270; a null branch keeps the previous sweep), then recomputes mPerDegreeValue and
     * the unit in internalInit before rebuilding ranges and scale, which both read them.
     */
    @Override
    public void setDataBranch(MiLABXDataBranch dataBranch) {
        super.setDataBranch(dataBranch);
        if(dataBranch != null) {
            if (mDataBranch.getViewRanges() != null && mDataBranch.getViewRanges().size() > 15) {
                DEFAULT_RING_ANGLE = 360;
            } else {
                DEFAULT_RING_ANGLE = 270;
            }
        }
        internalInit();
        initRanges();
        initScale();
    }
    /**
     * With no view ranges, one segment covers all 180 value units split into 12 divisions.
     * Otherwise each view range gets an equal 180 / n slice in value units, drawn as one undivided
     * arc in its own colour; range.getColor() goes through Color.parseColor, which throws on a
     * string it cannot parse.
     */
    public void initRanges(){

        if(this.mDataBranch == null || this.mDataBranch.getViewRanges() == null || this.mDataBranch.getViewRanges().isEmpty()){

            this.mGuageRanges = new AnalogMeterRange[1];

                this.mGuageRanges[0] = new AnalogMeterRange();
                this.mGuageRanges[0].mDivisionNum = 12;
                // Bounds are in value units; 0 to 180 spans the whole sweep only while mMaxValue -
                // mMinValue is 180, the default.
                this.mGuageRanges[0].mRange = new Range<>(0,180);
                this.mGuageRanges[0].mRangeColor = Color.parseColor("#7BC143");
                this.mGuageRanges[0].mTitle = null;
                this.mGuageRanges[0].mTitleAngle = 0;
                this.mGuageRanges[0].mTitleColor = 0;

            return;
        }

        this.mGuageRanges = new AnalogMeterRange[this.mDataBranch.getViewRanges().size()];

        int angleStep = 180/this.mDataBranch.getViewRanges().size();

        for(int i = 0; i < this.mGuageRanges.length; i++){
            this.mGuageRanges[i] = new AnalogMeterRange();
            SensorViewRange range = this.mDataBranch.getViewRanges().get(i);
            this.mGuageRanges[i].mDivisionNum = 1;
            this.mGuageRanges[i].mRange = new Range<>(i*angleStep,(i+1)*angleStep);
            this.mGuageRanges[i].mRangeColor = Color.parseColor(range.getColor());
            // Float division, since DEFAULT_RING_ANGLE is a float. Each title sits mid-slice: for
            // n = 3 at a 270 sweep the slice is 90 degrees and the pad 45, so titles land 45, 135
            // and 225 degrees into the ring, stored as 30, 90 and 150 value units.
            float angle = DEFAULT_RING_ANGLE/this.mGuageRanges.length;
            float pad = angle / 2f;
            this.mGuageRanges[i].mTitle = range.getTitle();
            this.mGuageRanges[i].mTitleAngle = (i*(DEFAULT_RING_ANGLE/this.mGuageRanges.length) + pad) * mPerDegreeValue;
            this.mGuageRanges[i].mTitleColor = Color.parseColor("#828282");
        }
    }
    public void setRanges(AnalogMeterRange[] ranges){
    }

    /**
     * Recomputes mPerDegreeValue from the current sweep and takes the unit from the branch, or an
     * empty string without one; call it whenever DEFAULT_RING_ANGLE or the branch changes, before
     * building scale or ranges.
     */
    public void internalInit(){
        mPerDegreeValue = ((mMaxValue - mMinValue) / DEFAULT_RING_ANGLE);
        if(this.mDataBranch == null){
            mUnitOfMeasurement = "";
        }else{
            mUnitOfMeasurement = this.mDataBranch.getBranchUnit();
        }
    }
    /**
     * Reads the SensorWidget attributes, falling back to the same dp defaults as the context-only
     * constructor except a 32 dp needle width, and rebuilds every paint from the colours and sizes
     * read. Returns at once on null attrs, so in that case nothing here is set.
     */
    public void init(Context context, AttributeSet attrs) {

        if (attrs == null)
            return;

        mDisplayMetrics = context.getResources().getDisplayMetrics();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SensorWidget);
        mMaxValue = typedArray.getFloat(R.styleable.SensorWidget_maxSpeed, 180);
        mMinValue = typedArray.getFloat(R.styleable.SensorWidget_minSpeed, 0);
        mUnitOfMeasurement = typedArray.getString(R.styleable.SensorWidget_unitOfMeasurement);

        if (TextUtils.isEmpty(mUnitOfMeasurement)) {
            mUnitOfMeasurement = "C";
        }
        // Read here, but setDefaultNeedlePath recomputes the needle width from the radii on every
        // measure and draw.
        mNeedleWidth = typedArray.getFloat(R.styleable.SensorWidget_needleWidth,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 32, mDisplayMetrics));
        mNeedleHeight = typedArray.getFloat(R.styleable.SensorWidget_needleHeight,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 3, mDisplayMetrics));
        mValueTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedTextSize,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 29, mDisplayMetrics));
        mUnitTextSize = typedArray.getDimension(R.styleable.SensorWidget_unitOfMeasurementTextSize,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics));
        mScaleTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedLimitTextSize,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics));
        // Inside and outside extra text sizes read the same attribute as the scale text size, so
        // when it is set all three match; only their defaults differ.
        mInsideExtraTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedLimitTextSize,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics));
        mOutsideExtraTextSize = typedArray.getDimension(R.styleable.SensorWidget_speedLimitTextSize,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 13, mDisplayMetrics));
        mProgressBarCircleWidth = typedArray.getDimension(R.styleable.SensorWidget_speedDialRingWidth,
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5, mDisplayMetrics));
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
        mCirclePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, mDisplayMetrics));

        mCircleDisableStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleDisableStatePaint.setColor(Color.LTGRAY);
        mCircleDisableStatePaint.setStyle(Paint.Style.STROKE);
        mCircleDisableStatePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, mDisplayMetrics));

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

        // Recomputed here because the attributes may have changed mMaxValue and mMinValue.
        mPerDegreeValue = ((mMaxValue - mMinValue) / DEFAULT_RING_ANGLE);

        mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNeedlePaint.setColor(mNeedleColor);
        mNeedlePaint.setStyle(Paint.Style.FILL);

        // Releases the TypedArray once every attribute is read; it must not be used after this.
        typedArray.recycle();
    }
    /**
     * Builds the needle as a rectangle pointing along screen angle 0, to the right of the centre:
     * it starts on the inner circle, reaches out to the ring's stroke centre and is mNeedleHeight
     * tall below that line. drawNeedle rotates it into place, and it depends on the centre and
     * radii from onMeasure. Example: radii 40.5 and 105.5 give a 65 px needle starting at centre x
     * + 40.5.
     */
    public void setDefaultNeedlePath(){

        float currentAngle = 0;
        float startX = (float) (mCircleCenterX + mInnerCircleRadius * Math.cos(Math.toRadians(currentAngle)));
        float startY = (float) (mCircleCenterY + mInnerCircleRadius * Math.sin(Math.toRadians(currentAngle)));
        // The needle spans from the inner circle to the range ring
        mNeedleWidth = Math.max(0,mProgressBarCircleRadius - mInnerCircleRadius);
        mNeedlePath = new Path();
        mNeedlePath.moveTo(startX, startY);
        mNeedlePath.lineTo(startX + mNeedleWidth, startY);
        mNeedlePath.lineTo(startX + mNeedleWidth, startY + mNeedleHeight);
        mNeedlePath.lineTo(startX, startY + mNeedleHeight);
        mNeedlePath.lineTo(startX, startY);

    }
    /**
     * Each padding getter returns the shared dp value from updatePadding converted to pixels, in
     * place of any padding set on the view, so measuring and drawing both follow the size-based
     * padding.
     */
    @Override
    public int getPaddingLeft() {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_LEFT, mDisplayMetrics);
    }

    @Override
    public int getPaddingRight() {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_RIGHT, mDisplayMetrics);
    }

    @Override
    public int getPaddingTop() {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_TOP, mDisplayMetrics);
    }

    @Override
    public int getPaddingBottom() {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PEDDING_BOTTOM, mDisplayMetrics);
    }

    /**
     * Sizes the view and fixes the geometry used for drawing. Example at density 1 with exact
     * specs of 400 by 300 px: updatePadding gives 42 dp, the radius is (min(300, 350) - 84) / 2 =
     * 108, the ring radius 105.5 with the default 5 px stroke, the inner radius 40.5 and the
     * centre (200, 150).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so the padding getters below already reflect this spec.
        updatePadding(widthMeasureSpec, heightMeasureSpec);
        int defaultWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE, mDisplayMetrics);
        defaultWidth = defaultWidth + getPaddingLeft() + getPaddingRight();
        int defaultHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE, mDisplayMetrics);
        defaultHeight = defaultHeight + getPaddingTop() + getPaddingBottom();

        int width = measureHandler(widthMeasureSpec, defaultWidth);
        int height = measureHandler(heightMeasureSpec, defaultHeight);

        mCircleCenterX = (getPaddingLeft() + width - getPaddingRight()) / 2.0f;
        mCircleCenterY = (getPaddingTop() + height - getPaddingBottom()) / 2.0f;

        int maxWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, MAX_DEFAULT_WIDTH, mDisplayMetrics);
        int maxHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, MAX_DEFAULT_HEIGHT, mDisplayMetrics);

        // Uses the smaller side capped at 350 dp, minus the left and right padding; if the padding
        // exceeds that side the result is negative and half the smaller side is used instead.
        mRadius = (Math.min(Math.min(width, height),
                Math.min(maxWidth, maxHeight)) - getPaddingLeft() - getPaddingRight()) / 2.0f;
        if (mRadius < 0) {
            mRadius = Math.min(width, height) / 2.0f;
        }

        mProgressBarCircleRadius = mRadius - mProgressBarCircleWidth / 2.0f;
        mInnerCircleRadius = mRadius*0.375f;

        setMeasuredDimension(width, height);

        // Needs the radii just computed, so it must stay after them.
        setDefaultNeedlePath();

    }

    // Padding scales with the smaller side of the view, clamped to 16..50 dp
    private void updatePadding(int widthMeasureSpec, int heightMeasureSpec){

        // Worked values: a smaller side of 300 dp gives 42, 700 dp gives 100 clamped to 50, and 70
        // dp gives 10 raised to 16. It writes the static fields, so it changes the padding of
        // every gauge.
        int a = View.MeasureSpec.getSize(widthMeasureSpec);
        int b = View.MeasureSpec.getSize(heightMeasureSpec);
        float minSize = Math.min(a, b) / this.mDisplayMetrics.density;
        int size = Math.max(16, Math.min(50, (int)minSize/7));

        DEFAULT_PEDDING_LEFT = size;
        DEFAULT_PEDDING_TOP = size;
        DEFAULT_PEDDING_RIGHT = size;
        DEFAULT_PEDDING_BOTTOM = size;
    }

    /**
     * EXACTLY takes the given size, AT_MOST takes the default capped by the given size, and
     * UNSPECIFIED takes the default.
     */
    private int measureHandler(int measureSpec, int defaultSize) {

        int result;

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;

            case MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, size);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                result = defaultSize;
        }

        return result;
    }
    /**
     * Draw order puts the needle last so it lies over the ring and the text. The ring rectangle is
     * centred on getWidth()/2 and getHeight()/2 with integer division; with all four paddings
     * equal this matches mCircleCenterX/Y up to rounding when the laid-out size equals the
     * measured one.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mProgressBarRect.set(getWidth() / 2 - mProgressBarCircleRadius,
                getHeight() / 2 - mProgressBarCircleRadius,
                getWidth() / 2 + mProgressBarCircleRadius,
                getHeight() / 2 + mProgressBarCircleRadius);

        // Rebuilt each frame because the needle width and start point follow the latest radii.
        setDefaultNeedlePath();

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mInnerCircleRadius, mCirclePaint);

        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline down by half the glyph height. String.format uses the default
        // locale, so the decimal separator can vary.
        canvas.drawText(String.format("%.1f", mLastSample), mCircleCenterX,
                mCircleCenterY - (mValueTextPaint.descent() + mValueTextPaint.ascent()) / 2.0f, mValueTextPaint);

        // sin(-225 degrees) is about 0.707, so the unit baseline sits about 24.7 dp below the
        // centre, under the value.
        float offsetY = (float) (mCircleCenterY + TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 35, mDisplayMetrics) * Math.sin(Math.toRadians(-225)));

        canvas.drawText(mUnitOfMeasurement, mCircleCenterX,
                offsetY - (mUnitPaint.descent() + mUnitPaint.ascent()) / 2.0f, mUnitPaint);

        drawGuage(canvas);
        drawNeedle(canvas);
    }

    /**
     * Converts each segment from value units to ring degrees and draws it; drawGuage calls it
     * inside a canvas rotated by -225, so ring degree 0 lands at screen angle 135. With the
     * default single range it spans 0 to about 270 degrees in 12 divisions, each about (270 - 11)
     * / 12 = 21.58 degrees, with 11 one-degree gaps.
     */
    public void drawRange(Canvas canvas){
        if(mGuageRanges == null){
            return;
        }

        for(int i = 0; i < mGuageRanges.length; i++){
            AnalogMeterRange range = mGuageRanges[i];

            int startRange = (int) (range.mRange.getLower() / mPerDegreeValue);
            int endRange = (int) (range.mRange.getUpper() / mPerDegreeValue);
            int division_num = range.mDivisionNum;

            // Every segment after the first starts one degree later, leaving a one-degree gap at
            // each range boundary; for three ranges at a 270 sweep they cover 0-90, 91-180 and
            // 181-270.
            if(i > 0){
                startRange ++;
            }

            // One degree gap is left between divisions
            float degreePerDivider = (float) ((endRange - startRange) - (division_num - 1)) / division_num;

            mRangeBarPaint.setColor(range.mRangeColor);
            drawSegment(canvas, startRange, endRange, degreePerDivider);

        }
    }

    /**
     * Draws nothing when any view range has a non-empty title, so these labels and the titles from
     * drawRangeTitles never appear together. Labels sit 10 dp beyond the ring's stroke centre and
     * 5 dp lower.
     */
    protected void drawScale(Canvas canvas){

        if(this.mGuageScale == null){
            return;
        }
        if(mDataBranch != null && mDataBranch.getViewRanges() != null && !mDataBranch.getViewRanges().isEmpty()){
            for(SensorViewRange range : mDataBranch.getViewRanges()){
                if(range.getTitle() != null && !range.getTitle().isEmpty()){
                    return;
                }
            }
        }
        float offsetX = 0;
        float offsetY = 0;
        float offsetRadius = mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                mDisplayMetrics);

        for(int i = 0; i < mGuageScale.length; i++){
            AnalogMeterScaleValue scaleValue = mGuageScale[i];

            float value = (scaleValue.mAngle / mPerDegreeValue);

            Paint textPaint = mRangeValuePaint;

            // Aligns each label away from the ring: labels on the right half (beyond 270 or under
            // 90 degrees, such as 405) start at the point, those on the left end at it, and
            // exactly 90 or 270 is centred. This mutates mRangeValuePaint, which drawRangeTitles
            // also uses.
            if(value > 270 || value < 90){
                textPaint.setTextAlign(Paint.Align.LEFT);
            }else if(value > 90 && value < 270){
                textPaint.setTextAlign(Paint.Align.RIGHT);
            }else if(value == 270){
                textPaint.setTextAlign(Paint.Align.CENTER);
            }else if(value == 90){
                textPaint.setTextAlign(Paint.Align.CENTER);
            }

            offsetX = (float) (mCircleCenterX + offsetRadius * Math.cos(Math.toRadians(value)));
            offsetY = (float) (mCircleCenterY + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                    mDisplayMetrics) + offsetRadius * Math.sin(Math.toRadians(value)));

            canvas.drawText(scaleValue.mValue, offsetX, offsetY, textPaint);
        }
    }
    protected void initExtras(){
    }
    /**
     * Draws arcs of degreePerDivider degrees from startAngle, stepping one extra degree each time
     * for the gap, and stops once the leftover is shorter than one arc, so no partial arc is
     * drawn.
     */
    protected void drawSegment(Canvas canvas, float startAngle, float endAngle, float degreePerDivider) {
        while (startAngle < endAngle) {
            if (endAngle - startAngle < degreePerDivider) {
                break;
            }
            canvas.drawArc(mProgressBarRect, startAngle, degreePerDivider, false, mRangeBarPaint);
            startAngle += degreePerDivider + 1;
        }
    }

    /**
     * Skipped unless the shared LoggerEventHandler reports a connection. The rotation is wrapped
     * in save and restore so later drawing is not turned.
     */
    protected void drawNeedle(Canvas canvas){

        if(!LoggerEventHandler.sharedInstance().isConnected()){
            return;
        }

        float angle = getAngleForNeedle();
        canvas.save();
        canvas.rotate(angle,mCircleCenterX,mCircleCenterY);
        canvas.drawPath(mNeedlePath,mNeedlePaint);
        canvas.restore();
    }

    /**
     * Scale labels and titles are placed with their own trigonometry on the unrotated canvas; only
     * the ring is drawn rotated. The content description is refreshed on every draw with the
     * branch name and the latest sample.
     */
    public void drawGuage(Canvas canvas){
        drawScale(canvas);
        drawRangeTitles(canvas);

        canvas.save();
        canvas.rotate(-225,mCircleCenterX,mCircleCenterY);
        drawRange(canvas);
        canvas.restore();

        if(mDataBranch != null){
            setContentDescription("Gauge meter view, " + mDataBranch.getBranchName(false) + ": " + mLastSample);
        }else{
            setContentDescription("Gauge meter view");
        }
    }

    /**
     * Returns the canvas rotation for the needle path, whose rest direction is screen angle 0, so
     * -225 puts it at the ring start. It clamps mLastSample to the sensor limits and writes the
     * clamped value back into the field; onDraw prints the value before calling this.
     */
    public float getAngleForNeedle() {
        // Stays 0 when the sample falls in no view range, leaving the needle at the start
        float angle = 0;

        if (mDataBranch == null) {

            return -225;
        } else {
            float min = mDataBranch.getSensorMinimum();
            float max = mDataBranch.getSensorMaximum();

            if (mLastSample < min) {
                mLastSample = min;
            }

            if (mLastSample > max) {
                mLastSample = max;
            }

            float range = (mDataBranch.getSensorMaximum() - mDataBranch.getSensorMinimum());

            if (mDataBranch == null || mDataBranch.getViewRanges() == null || mDataBranch.getViewRanges().isEmpty()) {
                // Linear across the whole sweep: min 0, max 100 and sample 25 at a 270 sweep give
                // 67.5, so -157.5 is returned. Needs max above min.
                angle = (DEFAULT_RING_ANGLE * (mLastSample - min) / (range));

            } else {
                // Each view range gets an equal share of the sweep whatever its value width, and
                // the sample is placed linearly within its range, from that range's minimum to the
                // next one's, or to the sensor maximum for the last. Example at 270 with minimums
                // 0, 10, 50 and maximum 100: share 90, and sample 30 falls in 10..50, giving 90 +
                // 90 * 20 / 40 = 135, returned as -90, straight up.
                float extra_deg = DEFAULT_RING_ANGLE / mDataBranch.getViewRanges().size();


                for (int i = 0; i < mDataBranch.getViewRanges().size(); i++) {
                    SensorViewRange range_item = mDataBranch.getViewRanges().get(i);
                    double end = 0;

                    if (i == (mDataBranch.getViewRanges().size() - 1)) {
                        end = getDataBranch().getSensorMaximum();
                    } else {
                        end = mDataBranch.getViewRanges().get(i + 1).getMin();
                    }

                    // The first matching range wins, so a sample on a boundary goes to the lower
                    // range; both give the same angle, as sample 10 gives 90 either way.
                    if (mLastSample >= range_item.getMin() &&
                            mLastSample <= end) {
                        float deg_range = (float) end - range_item.getMin();
                        angle = (i * extra_deg + extra_deg * ((mLastSample - range_item.getMin()) / deg_range));
                        break;
                    }

                }
            }
            return -225 + angle;
        }
    }
    /**
     * Converts each title's value-unit angle back to ring degrees and then to a standard math
     * angle, 225 minus the ring offset, with y subtracted so positive angles turn counterclockwise
     * on screen. For three titles at a 270 sweep the angles are 180, 90 and 0: left, top and
     * right. Each space-separated word goes on its own line, 15 dp below the previous one.
     */
    public void drawRangeTitles(Canvas canvas){

        if(mGuageRanges == null){
            return;
        }

        for(int i = 0; i < this.mGuageRanges.length; i++){
            AnalogMeterRange range = this.mGuageRanges[i];

            if(range.mTitle == null || range.mTitle.isEmpty()){
                continue;
            }

            float angle = (float) (225 - (range.mTitleAngle / mPerDegreeValue));
            String[] titleTokens = range.mTitle.split(" ");
            float offsetY = 0;

            for(String token : titleTokens){


                float x = (float) (mCircleCenterX + (mProgressBarCircleRadius + TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, mDisplayMetrics)) * Math.cos(Math.toRadians(angle)));
                float y = (float) (mCircleCenterY - (mProgressBarCircleRadius + TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, mDisplayMetrics)) * Math.sin(Math.toRadians(angle)));

                // Right-side titles start at the point and left-side ones end at it; at exactly 90
                // or 270 the text is centred and placed 15 dp out horizontally and 10 dp out
                // vertically beyond the ring instead of 20.
                if(angle > 270 || angle < 90){
                    mRangeValuePaint.setTextAlign(Paint.Align.LEFT);
                }else if(angle > 90 && angle < 270){
                    mRangeValuePaint.setTextAlign(Paint.Align.RIGHT);
                }else if(angle == 270 || angle == 90){

                    mRangeValuePaint.setTextAlign(Paint.Align.CENTER);
                    x = (float) (mCircleCenterX + (mProgressBarCircleRadius + TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 15, mDisplayMetrics)) * Math.cos(Math.toRadians(angle)));
                    y = (float) (mCircleCenterY - (mProgressBarCircleRadius + TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics)) * Math.sin(Math.toRadians(angle)));
                }

                canvas.drawText(token, x, y +
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetY, mDisplayMetrics),
                        mRangeValuePaint);

                // Counted in dp; applyDimension converts it to pixels when the next word is drawn.
                offsetY += 15;

            }

        }

    }

    /**
     * One ring label: mValue is the text and mAngle its position in value units, divided by
     * mPerDegreeValue at draw time.
     */
    private class AnalogMeterScaleValue{
        String mValue;
        float mAngle;

    }

    /**
     * One ring segment: mRange holds start and end in value units, converted to degrees by
     * drawRange, mDivisionNum the number of arcs it is split into, and mTitleAngle the title's
     * offset from the ring start in value units.
     */
    public class AnalogMeterRange{
        Range<Integer> mRange;
        int mRangeColor;
        int mDivisionNum;
        String mTitle;
        float mTitleAngle;
        int mTitleColor;

    }
}
