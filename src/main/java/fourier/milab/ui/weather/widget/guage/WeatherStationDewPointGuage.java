/*
 * Dew-point dial that fixes the value span at 0 to 180 over a 270-degree ring, places seven labels
 * from -30 to 60, paints one green band and maps the model's reading to a needle angle. Both init
 * and internalInit derive mPerDegreeValue from the span, and initScale reads that value, so the
 * scale has to be built after one of them has run. getAngleForNeedle clamps the reading stored in
 * mModel itself, so the clamped value stays in the model after the call.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Range;

import fourier.milab.ui.R;

public class WeatherStationDewPointGuage extends WeatherStationGuage {

    // CONSTANT
    private final static int DEFAULT_RANGE_NUMBER = 1;
    /**
     * Degrees the dial sweeps; dividing the value span by it gives the value per degree that
     * positions the labels.
     */
    private final static float DEFAULT_RING_ANGLE = 270f;
    private final static int DEFAULT_SCALE_NUMBER = 7;


    public WeatherStationDewPointGuage(Context context) {
        super(context);
    }

    public WeatherStationDewPointGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherStationDewPointGuage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherStationDewPointGuage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // With min 0 and max 180 the per-degree value is 180 / 270, about 0.667, which makes the
        // shared label base in initScale 0.667 × 135 = 90.
        mMinValue = 0f;
        mMaxValue = 180f;
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
    }

    @Override
    public void internalInit() {
        // Recomputes from the span current at this point, so the per-degree value follows any
        // change to mMinValue or mMaxValue made after init.
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_celsius);
    }


    @Override
    public float getAngleForNeedle() {
        // With no sensor the needle rests at -135, the same angle that a reading of 0 produces.
        if (mModel.mSensor == null) {
            return -135f;
        } else {
            // The clamp writes back into the model, so after this call the stored reading lies
            // within -30 to 60.
            if (mModel.mReadingValue < -30f) {
                mModel.mReadingValue = -30f;
            }
            if (mModel.mReadingValue > 60f) {
                mModel.mReadingValue = 60f;
            }
            // Angle = -135 + 3 × reading. For example, -30 gives -225, 0 gives -135 and 60 gives
            // 45.
            return -135f + (mModel.mReadingValue * DEFAULT_RING_ANGLE / 90f);
        }
    }

    @Override
    public void initScale() {
        // Labels sit 30 degrees apart from a base of 90: -30 at 90, 0 at 150 and 60 at 270;
        // changing DEFAULT_SCALE_NUMBER needs matching index assignments below.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];
        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "-30";
        mGuageScale[0].mAngle = mPerDegreeValue * 135f + 0;

        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "-15";
        mGuageScale[1].mAngle = mPerDegreeValue * 135f + 30f;

        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "0";
        mGuageScale[2].mAngle = mPerDegreeValue * 135f + 60f;

        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "15";
        mGuageScale[3].mAngle = mPerDegreeValue * 135f + 90f;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "30";
        mGuageScale[4].mAngle = mPerDegreeValue * 135f + 120f;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "45";
        mGuageScale[5].mAngle = mPerDegreeValue * 135f + 150f;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "60";
        mGuageScale[6].mAngle = mPerDegreeValue * 135f + 180f;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];
        mGuageRanges[0] = new WeatherStationGuageRange();
        // One uniform band over 0 to 180, the same span as mMinValue and mMaxValue, split into 12
        // divisions and given no title.
        mGuageRanges[0].mDivisionNum = 12;
        mGuageRanges[0].mRange = new Range<Integer>(0, 180);
        mGuageRanges[0].mRangeColor = Color.parseColor("#7BC143");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0f;
        mGuageRanges[0].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas c) {
        drawScale(c);
        // The -225 rotation applies only to the band; save and restore keep it away from the scale
        // drawn before and from anything drawn after.
        c.save();
        c.rotate(-225f, mCircleCenterX, mCircleCenterY);
        drawRange(c);
        c.restore();
        // The cast truncates toward zero, so 12.9 is announced as 12 and -4.7 as -4.
        setContentDescription("Dew point: "+ (int)mModel.mReadingValue);
    }
}
