/*
 * Draws a temperature dial labelled -30 to 60 on a 270 degree sweep by filling in the hooks of the
 * base gauge class. internalInit derives mPerDegreeValue, which initScale adds into each of the
 * seven label angles. initRanges splits the sweep into four coloured bands. drawGuage paints
 * labels, then bands on a rotated canvas, and sets the spoken description. getAngleForNeedle
 * clamps the stored reading to -30 to 60 and converts it at 3 degrees per unit.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Range;

import fourier.milab.ui.R;

public class WeatherStationTemperatureGuage extends WeatherStationGuage {

    private final static int DEFAULT_RANGE_NUMBER = 4;
    private final static int DEFAULT_SCALE_NUMBER = 7;
    private final static float DEFAULT_RING_ANGLE = 270.0f;

    public WeatherStationTemperatureGuage(Context context) {
        super(context);
    }

    @Override
    public float getAngleForNeedle() {
        // With no sensor, the needle rests at -135 degrees, which is where a reading of 0 points,
        // not the start of the sweep as on the other dials.
        if (mModel.mSensor == null) {
            return -135.0f;
        }

        // Out-of-range readings are written back into the model clamped, not just drawn at the
        // limit.
        if (mModel.mReadingValue < -30) {
            mModel.mReadingValue = -30;
        }
        if (mModel.mReadingValue > 60) {
            mModel.mReadingValue = 60;
        }

        // This is 3 degrees per unit, with 0 at -135. So -30 gives -225, 60 gives 45, and the
        // sweep is 270 degrees.
        return mModel.mReadingValue * 45.0f / 15.0f  +  -135.0f;
    }

    @Override
    public void internalInit() {
        // Units per degree come from the bounds the base class holds.
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_celsius);
    }

    @Override
    public void initScale() {
        // Seven labels 15 apart, placed every 30 angle units from 0 to 180, each plus the shared
        // 135 times mPerDegreeValue offset.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];

        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "-30";
        mGuageScale[0].mAngle = 0.0f + 135.0f * mPerDegreeValue;

        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "-15";
        mGuageScale[1].mAngle = 30.0f + 135.0f * mPerDegreeValue;

        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "0";
        mGuageScale[2].mAngle = 60.0f + 135.0f * mPerDegreeValue;

        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "15";
        mGuageScale[3].mAngle = 90.0f + 135.0f * mPerDegreeValue;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "30";
        mGuageScale[4].mAngle = 120.0f + 135.0f * mPerDegreeValue;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "45";
        mGuageScale[5].mAngle = 150.0f + 135.0f * mPerDegreeValue;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "60";
        mGuageScale[6].mAngle = 180.0f + 135.0f * mPerDegreeValue;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];

        // Four bands end to end over 0 to 180 in label-angle units. With labels every 30, they
        // cover -30 to 0, 0 to 30, 30 to 45 and 45 to 60. Each division is 15 units, for example
        // 60 / 4 and 30 / 2.
        mGuageRanges[0] = new WeatherStationGuageRange();
        mGuageRanges[0].mDivisionNum = 4;
        mGuageRanges[0].mRange = new Range<>(0, 60);
        mGuageRanges[0].mRangeColor =  Color.parseColor("#007DC3");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0.0f;
        mGuageRanges[0].mTitleColor = 0;

        mGuageRanges[1] = new WeatherStationGuageRange();
        mGuageRanges[1].mDivisionNum = 4;
        mGuageRanges[1].mRange = new Range<>(60, 120);
        mGuageRanges[1].mRangeColor =  Color.parseColor("#7BC143");
        mGuageRanges[1].mTitle = null;
        mGuageRanges[1].mTitleAngle = 0.0f;
        mGuageRanges[1].mTitleColor = 0;

        mGuageRanges[2] = new WeatherStationGuageRange();
        mGuageRanges[2].mDivisionNum = 2;
        mGuageRanges[2].mRange = new Range<>(120, 150);
        mGuageRanges[2].mRangeColor =  Color.parseColor("#ECBB33");
        mGuageRanges[2].mTitle = null;
        mGuageRanges[2].mTitleAngle = 0.0f;
        mGuageRanges[2].mTitleColor = 0;

        mGuageRanges[3] = new WeatherStationGuageRange();
        mGuageRanges[3].mDivisionNum = 2;
        mGuageRanges[3].mRange = new Range<>(150, 180);
        mGuageRanges[3].mRangeColor =  Color.parseColor("#F16250");
        mGuageRanges[3].mTitle = null;
        mGuageRanges[3].mTitleAngle = 0.0f;
        mGuageRanges[3].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas canvas) {
        drawScale(canvas);
        // The rotation applies only to drawRange; restore undoes it before the description is set
        // and any later drawing.
        canvas.save();
        canvas.rotate(-225.0f, mCircleCenterX, mCircleCenterY);
        drawRange(canvas);
        canvas.restore();

        // The int cast truncates toward zero, so -4.8 is announced as -4.
        setContentDescription("Temperature: " + (int) mModel.mReadingValue);
    }
}
