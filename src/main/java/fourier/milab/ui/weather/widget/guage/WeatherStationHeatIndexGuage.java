/*
 * Heat-index dial with five coloured bands, each titled outside the ring, three scale labels and a
 * needle driven by a piecewise mapping of the reading. mMinValue and mMaxValue are never set here,
 * so mPerDegreeValue comes from the inherited span, and both the scale angles and the title
 * positions depend on it. drawGuage paints the scale and titles unrotated, then the bands under a
 * -225 degree rotation that save and restore confine to them. Unlike the other dials,
 * getAngleForNeedle leaves the model's reading unchanged.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Range;
import android.util.TypedValue;

import fourier.milab.ui.R;

public class WeatherStationHeatIndexGuage extends WeatherStationGuage {

    // CONSTANT
    private final static int DEFAULT_RANGE_NUMBER = 5;
    private final static float DEFAULT_RING_ANGLE = 270f;
    private final static int DEFAULT_SCALE_NUMBER = 3;

    public WeatherStationHeatIndexGuage(Context context) {
        super(context);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public void internalInit() {
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_celsius);
    }

    @Override
    public void initScale() {
        // Three labels at offsets 0, 90 and 180 from a base of 135 times the per-degree value; the
        // middle label reads 42, not the midpoint of 0 and 60.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];

        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "0";
        mGuageScale[0].mAngle = mPerDegreeValue * 135f + 0;

        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "42";
        mGuageScale[1].mAngle = mPerDegreeValue * 135f + 90f;

        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "60";
        mGuageScale[2].mAngle = mPerDegreeValue * 135f + 180f;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];

        // range 1
        mGuageRanges[0] = new WeatherStationGuageRange();
        // The five bands tile 0 to 180 with no gap or overlap (0–15, 15–45, 45–90, 90–150,
        // 150–180), and each title angle lies inside its own band: 12, 30, 60, 135 and 155.
        mGuageRanges[0].mDivisionNum = 1;
        mGuageRanges[0].mRange = new Range<Integer>(0, 15);
        mGuageRanges[0].mRangeColor = Color.parseColor("#7BC143");
        mGuageRanges[0].mTitle = "<27";
        // Title angles are in the same units as mRange; drawRangeTitles turns them into canvas
        // degrees.
        mGuageRanges[0].mTitleAngle = 12.0f;
        mGuageRanges[0].mTitleColor = Color.parseColor("#828282");

        // range 2
        mGuageRanges[1] = new WeatherStationGuageRange();
        mGuageRanges[1].mDivisionNum = 2;
        mGuageRanges[1].mRange = new Range<Integer>(15, 45);
        mGuageRanges[1].mRangeColor = Color.parseColor("#ECE533");
        mGuageRanges[1].mTitle = "27-32";
        mGuageRanges[1].mTitleAngle = 30f;
        mGuageRanges[1].mTitleColor = Color.parseColor("#828282");

        // range 3
        mGuageRanges[2] = new WeatherStationGuageRange();
        mGuageRanges[2].mDivisionNum = 3;
        mGuageRanges[2].mRange = new Range<Integer>(45, 90);
        mGuageRanges[2].mRangeColor = Color.parseColor("#ECBB33");
        mGuageRanges[2].mTitle = "32-41";
        mGuageRanges[2].mTitleAngle = 60f;
        mGuageRanges[2].mTitleColor = Color.parseColor("#828282");

        // range 4
        mGuageRanges[3] = new WeatherStationGuageRange();
        mGuageRanges[3].mDivisionNum = 4;
        mGuageRanges[3].mRange = new Range<Integer>(90, 150);
        mGuageRanges[3].mRangeColor = Color.parseColor("#EE9141");
        mGuageRanges[3].mTitle = "42-54";
        mGuageRanges[3].mTitleAngle = 135f;
        mGuageRanges[3].mTitleColor = Color.parseColor("#828282");

        // range 5
        mGuageRanges[4] = new WeatherStationGuageRange();
        mGuageRanges[4].mDivisionNum = 2;
        mGuageRanges[4].mRange = new Range<Integer>(150, 180);
        mGuageRanges[4].mRangeColor = Color.parseColor("#F16250");
        mGuageRanges[4].mTitle = "54+";
        mGuageRanges[4].mTitleAngle = 155f;
        mGuageRanges[4].mTitleColor = Color.parseColor("#828282");
    }

    @Override
    public void drawGuage(Canvas c) {
        // Titles are drawn before the rotation, so their positions use the unrotated frame in
        // which drawRangeTitles adds its own 135-degree offset.
        drawScale(c);
        drawRangeTitles(c);
        c.save();
        c.rotate(-225f, mCircleCenterX, mCircleCenterY);
        drawRange(c);
        c.restore();
        // Reports the unclamped reading, truncated toward zero.
        setContentDescription("Heat index: "+ (int)mModel.mReadingValue);
    }

    public void drawRangeTitles(Canvas c) {
        // Returns without drawing if initRanges has not yet built the bands.
        if (mGuageRanges == null) {
            return;
        }
        for (int i = 0; i < mGuageRanges.length; i++) {
            WeatherStationGuageRange range = mGuageRanges[i];
            // Null or empty titles are skipped, so a band can be left unlabelled.
            if (range.mTitle != null && !range.mTitle.isEmpty()) {
                // Divides the band-unit angle by the per-degree value and adds 135; with a
                // per-degree value of 1, a title angle of 60 would become 195.
                float angle = range.mTitleAngle/mPerDegreeValue + 135f;
                float x = 0f, y = 0f;
                float textHeight = 0f;
                // Each space-separated word goes on its own line; none of the current titles
                // contains a space, so each is drawn as a single line.
                String[] arr = range.mTitle.split(" ");
                for (String s : arr) {

                    // place each word of the title just outside the ring at the title angle
                    x = (float) (mCircleCenterX + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mDisplayMetrics)) * Math.cos(Math.toRadians(angle)));
                    y = (float) (mCircleCenterY + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mDisplayMetrics)) * Math.sin(Math.toRadians(angle)));
                    // On the right half (below 90 or above 270) text is left-aligned and on the
                    // left half right-aligned, so it grows away from the ring; at exactly 90 or
                    // 270 it is centred and pulled in from 30 dp to 15 dp.
                    if (angle > 270f || angle < 90f) {
                        mRangeValuePaint.setTextAlign(Paint.Align.LEFT);
                    } else if (angle > 90f && angle < 270f) {
                        mRangeValuePaint.setTextAlign(Paint.Align.RIGHT);
                    } else if (angle == 270f || angle == 90f) {
                        mRangeValuePaint.setTextAlign(Paint.Align.CENTER);
                        x = (float) (mCircleCenterX + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mDisplayMetrics)) * Math.cos(Math.toRadians(angle)));
                        y = (float) (mCircleCenterY + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mDisplayMetrics)) * Math.sin(Math.toRadians(angle)));
                    }
                    // textHeight is in dp, so the first word sits at the computed point and each
                    // following word 15 dp lower.
                    c.drawText(s, x, y + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textHeight, mDisplayMetrics), mUnitPaint);
                    textHeight += 15f;
                }
            }
        }
    }


    @Override
    public float getAngleForNeedle() {
        // The -225 returned with no sensor is a full turn away from the 135 that a reading of 0
        // yields.
        if (mModel.mSensor == null) {
            return -225f;
        } else {
            float base = 135f;
            float divide = 1.0f;
            float s = 0f;
            // Segments join end to end: 0–27 covers 135 to 157.5, 27–32 covers 157.5 to 202.5,
            // 32–41 covers 202.5 to 270 and 42–54 covers 270 to 360; for example 36 gives 202.5 +
            // 4 × 7.5 = 232.5.
            if (mModel.mReadingValue >= 0 && mModel.mReadingValue < 27) {
                divide = 5.0f / 6.0f;
            } else if (mModel.mReadingValue >= 27 && mModel.mReadingValue < 32) {
                divide = 9.0f / 1.0f;
                base = 157.5f;
                s = 27f;
            } else if (mModel.mReadingValue >= 32 && mModel.mReadingValue <= 41) {
                divide = 6f / 0.8f;
                base = 202.5f;
                s = 32f;
            } else if (mModel.mReadingValue > 41 && mModel.mReadingValue < 42) {
                // Readings strictly between 41 and 42 hold the needle at 270, the angle where both
                // neighbouring segments meet.
                divide = 0f;
                base = 270f;
            } else if (mModel.mReadingValue >= 42 && mModel.mReadingValue < 54) {
                divide = 6f / 0.8f;
                base = 270f;
                s = 42f;
            } else if (mModel.mReadingValue >= 54) {
                divide = 6f / 0.8f;
                // From 54 up the slope of 7.5 keeps going from 360, so 60 gives 405.
                base = 360f;
                s = 54f;
            }
            // A reading that matches no branch (below 0) uses base 135 with
            // slope 1. Readings of 54 and above are not capped.
            return base + ((mModel.mReadingValue - s) * divide);
        }
    }
}
