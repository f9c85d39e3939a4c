/*
 * Draws a UV index dial from 0 to 12 on a 270 degree sweep by filling in the hooks of the base
 * gauge class. initRanges defines five coloured bands, each with a title and a title angle. Each
 * time it draws, drawGuage rewrites mUnitOfMeasurement with a band word chosen from the current
 * reading. It then paints the labels, places the band titles around the ring with drawRangeTitles,
 * and draws the bands on a rotated canvas. getAngleForNeedle clamps the stored reading to 0 to 12
 * before turning it into an angle.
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

public class WeatherStationUviGuage extends WeatherStationGuage {

    private final static int DEFAULT_RANGE_NUMBER = 5;
    private final static float DEFAULT_RING_ANGLE = 270.0f;

    public WeatherStationUviGuage(Context context) {
        super(context);
    }

    public WeatherStationUviGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherStationUviGuage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherStationUviGuage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }


    @Override
    public void internalInit() {
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        // Starts with the low-band word; drawGuage replaces it on each draw with the word for the
        // current reading.
        mUnitOfMeasurement = getContext().getString(R.string.low);
    }


    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];

        // Five bands end to end over 0 to 180 in label-angle units. Every division is 15 units
        // (30/2, 45/3). mTitleAngle is in the same units and is turned into degrees by
        // drawRangeTitles.
        mGuageRanges[0] = new WeatherStationGuageRange();
        mGuageRanges[0].mDivisionNum = 2;
        mGuageRanges[0].mRange = new Range<>(0, 30);
        mGuageRanges[0].mRangeColor =  Color.parseColor("#7BC143");
        mGuageRanges[0].mTitle = "1-2";
        mGuageRanges[0].mTitleAngle = 15.0f;
        mGuageRanges[0].mTitleColor = Color.parseColor("#828282");

        mGuageRanges[1] = new WeatherStationGuageRange();
        mGuageRanges[1].mDivisionNum = 3;
        mGuageRanges[1].mRange = new Range<>(30, 75);
        mGuageRanges[1].mRangeColor =  Color.parseColor("#ECBB33");
        mGuageRanges[1].mTitle = "3-5";
        getContext().getString(R.string.moderate);
        mGuageRanges[1].mTitleAngle = 45.0f;
        mGuageRanges[1].mTitleColor = Color.parseColor("#828282");

        mGuageRanges[2] = new WeatherStationGuageRange();
        mGuageRanges[2].mDivisionNum = 2;
        mGuageRanges[2].mRange = new Range<>(75, 105);
        mGuageRanges[2].mRangeColor =  Color.parseColor("#EE9141");
        mGuageRanges[2].mTitle = "6-7";
        mGuageRanges[2].mTitleAngle = 90.0f;
        mGuageRanges[2].mTitleColor = Color.parseColor("#828282");

        mGuageRanges[3] = new WeatherStationGuageRange();
        mGuageRanges[3].mDivisionNum = 3;
        mGuageRanges[3].mRange = new Range<>(105, 150);
        mGuageRanges[3].mRangeColor = Color.parseColor("#F16250");
        mGuageRanges[3].mTitle = "8-11";
        mGuageRanges[3].mTitleAngle = 135.0f;
        mGuageRanges[3].mTitleColor = Color.parseColor("#828282");

        mGuageRanges[4] = new WeatherStationGuageRange();
        mGuageRanges[4].mDivisionNum = 2;
        mGuageRanges[4].mRange = new Range<>(150, 180);
        mGuageRanges[4].mRangeColor = Color.parseColor("#B3519F");
        mGuageRanges[4].mTitle = "11+";
        mGuageRanges[4].mTitleAngle = 165.0f;
        mGuageRanges[4].mTitleColor = Color.parseColor("#828282");
    }

    @Override
    public float getAngleForNeedle() {
        if (mModel.mSensor == null) {
            return -225.0f;
        }

        // Clamping stores the bounded value back in the model, so a later drawGuage sees it too.
        if (mModel.mReadingValue < 0.0f) {
            mModel.mReadingValue = 0.0f;
        }
        if (mModel.mReadingValue > 12.0f) {
            mModel.mReadingValue = 12.0f;
        }

        // 22.5 = 270 / 12, so 12 maps to -225 + 270 = 45 degrees. Readings above 12 are
        // clamped in place.
        return -225.0f + (mModel.mReadingValue - 0.0f) * 22.5f;
    }

    @Override
    public void drawGuage(Canvas canvas) {
        // Upper bounds are inclusive: 2.0 is low and 2.1 moderate, 7.0 high and 7.5 very high.
        // Anything above 10 falls to the final branch. The reading used is the one stored at draw
        // time, which getAngleForNeedle may already have clamped.
        if(mModel.mReadingValue >= 0.0f && mModel.mReadingValue <= 2.0f) {
            mUnitOfMeasurement = getContext().getString(R.string.low);
        }
        else if(mModel.mReadingValue > 2.0f && mModel.mReadingValue <= 5.0f) {
            mUnitOfMeasurement = getContext().getString(R.string.moderate);
        }
        else if(mModel.mReadingValue > 5.0f&& mModel.mReadingValue <= 7.0f) {
            mUnitOfMeasurement = getContext().getString(R.string.high);
        }
        else if(mModel.mReadingValue > 7.0f && mModel.mReadingValue <= 10.0f) {
            mUnitOfMeasurement = getContext().getString(R.string.very_high);
        }
        else {
            mUnitOfMeasurement = getContext().getString(R.string.extreme);
        }

        // Titles are drawn before the rotation, since drawRangeTitles computes its own positions
        // from unrotated angles.
        drawScale(canvas);
        drawRangeTitles(canvas);
        canvas.save();
        // Only the bands are drawn rotated by -225 degrees about the centre; restore returns the
        // canvas to its earlier state.
        canvas.rotate(-225.0f, mCircleCenterX, mCircleCenterY);
        drawRange(canvas);
        canvas.restore();

        // The number is truncated, so 7.9 is announced as 7 while the band word is the very-high
        // one.
        setContentDescription("UVI: " + (int) mModel.mReadingValue);
    }

    public void drawRangeTitles(Canvas canvas) {
        // Nothing is drawn until initRanges has filled the array.
        if (mGuageRanges == null) {
            return;
        }

        for (int i = 0; i < mGuageRanges.length; ++i) {
            WeatherStationGuageRange range = mGuageRanges[i];
            // Ranges whose title is null or empty get no text.
            if ((range.mTitle == null) || (range.mTitle.isEmpty())) {
                continue;
            }
            // Dividing by mPerDegreeValue turns range units into degrees, and 135 is added because
            // the ring starts there. For example, with 2/3 units per degree, a title angle of 90
            // lands at 135 + 135 = 270.
            float ringCenterAngle = range.mTitleAngle / mPerDegreeValue + 135.0f; /* range start from 135 degree */
            // The title sits 30 dp beyond the ring radius. Screen y grows downward, so 90 degrees
            // is below the centre and 270 above it.
            float titleX = (float) (mCircleCenterX + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mDisplayMetrics)) * Math.cos(Math.toRadians(ringCenterAngle)));
            float titleY = (float) (mCircleCenterY + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mDisplayMetrics)) * Math.sin(Math.toRadians(ringCenterAngle)));

            // Angles are not wrapped into 0 to 360, so a value such as 382.5 takes this first
            // branch because it exceeds 270.
            if ((ringCenterAngle > 270) || (ringCenterAngle < 90)) {
                mRangeValuePaint.setTextAlign(Paint.Align.LEFT);
            } else if ((ringCenterAngle > 90) && (ringCenterAngle < 270)) {
                mRangeValuePaint.setTextAlign(Paint.Align.RIGHT);
            } else if ((ringCenterAngle == 270) || (ringCenterAngle == 90)) {
                mRangeValuePaint.setTextAlign(Paint.Align.CENTER);
                // Titles exactly at the top or bottom sit 10 dp out instead of 30.
                titleX = (float) (mCircleCenterX + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics)) * Math.cos(Math.toRadians(ringCenterAngle)));
                titleY = (float) (mCircleCenterY + (mProgressBarCircleRadius + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics)) * Math.sin(Math.toRadians(ringCenterAngle)));
            }
            // The text itself is drawn with mUnitPaint at the computed point.
            canvas.drawText(range.mTitle, titleX, titleY, mUnitPaint);
        }
    }
}
