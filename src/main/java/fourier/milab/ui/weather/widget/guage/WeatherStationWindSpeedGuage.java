/*
 * Renders a wind speed dial on a 270 degree arc. internalInit derives the value per degree from
 * the inherited min and max, initScale places seven labels from 0 to 90, and initRanges defines
 * one coloured range. drawGuage draws the scale, then draws the range on a canvas rotated by -225
 * degrees around the centre, and refreshes the accessibility description. getAngleForNeedle clamps
 * the model reading to 0 to 90 in place and maps it to a needle angle from -225 to 45.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Range;

import fourier.milab.ui.R;

public class WeatherStationWindSpeedGuage extends WeatherStationGuage {

    private static final float DEFAULT_RING_ANGLE = 270;

    private static final int DEFAULT_SCALE_NUMBER = 7;
    private static final int DEFAULT_RANGE_NUMBER = 1;


    public WeatherStationWindSpeedGuage(Context context) {
        super(context);
    }

    public WeatherStationWindSpeedGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherStationWindSpeedGuage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherStationWindSpeedGuage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public void internalInit() {
        // mMinValue and mMaxValue are not assigned here, so this uses whatever values the base
        // class holds at this point.
        mPerDegreeValue = (mMaxValue - mMinValue)/DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_meter_sec);
    }

    @Override
    public void initScale() {
        // Label angles start at 135 times mPerDegreeValue and add 30 per step. The labels rise by
        // 15 while their angles rise by 30, so "0" and "90" end up 180 degrees apart.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];

        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "0";
        mGuageScale[0].mAngle = ((135) * mPerDegreeValue) + 0;

        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "15";
        mGuageScale[1].mAngle = ((135) * mPerDegreeValue) + 30;


        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "30";
        mGuageScale[2].mAngle = ((135) * mPerDegreeValue) + 60;


        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "45";
        mGuageScale[3].mAngle = ((135) * mPerDegreeValue) + 90;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "60";
        mGuageScale[4].mAngle = ((135) * mPerDegreeValue) + 120;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "75";
        mGuageScale[5].mAngle = ((135) * mPerDegreeValue) + 150;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "90";
        mGuageScale[6].mAngle = ((135) * mPerDegreeValue) + 180;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];
        mGuageRanges[0] = new WeatherStationGuageRange();
        // Six divisions lie between the seven labels.
        mGuageRanges[0].mDivisionNum = DEFAULT_SCALE_NUMBER-1;
        mGuageRanges[0].mRange = new Range<>(0, 180);
        mGuageRanges[0].mRangeColor = Color.parseColor("#007DC3");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0;
        mGuageRanges[0].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas canvas) {
        drawScale(canvas);
        // save and restore confine the -225 rotation to the range, so anything drawn afterwards
        // uses the unrotated canvas.
        canvas.save();
        canvas.rotate(-225, mCircleCenterX, mCircleCenterY);
        drawRange(canvas);
        canvas.restore();
        setContentDescription("Wind speed: " + (int)mModel.mReadingValue);
    }

    @Override
    public float getAngleForNeedle() {

        float val;

        if(mModel.mSensor == null) {
            // No sensor returns -225, the same angle a reading of 0 produces, and the reading is
            // left untouched.
            return (-225);
        }

        // Clamping writes into the shared model, so a reading of 120 is stored as 90 and gives a
        // needle angle of 45.
        if(mModel.mReadingValue < 0) {
            mModel.mReadingValue = 0;
        }

        if(mModel.mReadingValue > 90) {
            mModel.mReadingValue = 90;
        }

        // Each m/s adds 3 degrees, so 90 gives -225 + 270 = 45, and 45 gives -90.
        val = (-225) + ((mModel.mReadingValue - 0) * 3.0F);

        return val;
    }


}
