/*
 * Draws a barometric pressure dial labelled 150 to 1150 on a 270 degree sweep by filling in the
 * hooks of the base gauge class. internalInit derives mPerDegreeValue from the min and max held by
 * the base. In this class only internalInit sets mPerDegreeValue, and initScale adds it into every
 * label angle, so internalInit must run first. initRanges supplies one coloured band, and
 * drawGuage paints the labels and then the band on a rotated canvas. getAngleForNeedle turns the
 * model's reading into a needle angle, clamping that reading in place.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Range;

import fourier.milab.ui.R;

public class WeatherStationPressureGuage extends WeatherStationGuage {

    private final static int DEFAULT_RANGE_NUMBER = 1;
    private final static int DEFAULT_SCALE_NUMBER = 11;
    private final static float DEFAULT_RING_ANGLE = 270.0f;

    public WeatherStationPressureGuage(Context context) {
        super(context);
    }

    public WeatherStationPressureGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherStationPressureGuage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public WeatherStationPressureGuage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }


    @Override
    public void internalInit() {
        // Value units per degree of the 270 degree ring, taken from the bounds the base class
        // holds.
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_mbar);
    }


    @Override
    public void initScale() {
        // Eleven labels 100 apart, each 18 angle units further on, so ten steps cover 0 to 180;
        // every angle also carries the same offset of 135 times mPerDegreeValue.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];

        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "150";
        mGuageScale[0].mAngle = 0.0f + 135.0f * mPerDegreeValue;
        
        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "250";
        mGuageScale[1].mAngle = 18.0f + 135.0f * mPerDegreeValue;

        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "350";
        mGuageScale[2].mAngle = 36.0f + 135.0f * mPerDegreeValue;

        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "450";
        mGuageScale[3].mAngle = 54.0f + 135.0f * mPerDegreeValue;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "550";
        mGuageScale[4].mAngle = 72.0f + 135.0f * mPerDegreeValue;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "650";
        mGuageScale[5].mAngle = 90.0f + 135.0f * mPerDegreeValue;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "750";
        mGuageScale[6].mAngle = 108.0f + 135.0f * mPerDegreeValue;

        mGuageScale[7] = new WeatherStationGuageScaleValue();
        mGuageScale[7].mValue = "850";
        mGuageScale[7].mAngle = 126.0f + 135.0f * mPerDegreeValue;

        mGuageScale[8] = new WeatherStationGuageScaleValue();
        mGuageScale[8].mValue = "950";
        mGuageScale[8].mAngle = 144.0f + 135.0f * mPerDegreeValue;

        mGuageScale[9] = new WeatherStationGuageScaleValue();
        mGuageScale[9].mValue = "1050";
        mGuageScale[9].mAngle = 162.0f + 135.0f * mPerDegreeValue;

        mGuageScale[10] = new WeatherStationGuageScaleValue();
        mGuageScale[10].mValue = "1150";
        mGuageScale[10].mAngle = 180.0f + 135.0f * mPerDegreeValue;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];

        // One band over 0 to 180 in the same units as the label angles; 10 divisions of 18 line up
        // with the label steps.
        mGuageRanges[0] = new WeatherStationGuageRange();
        mGuageRanges[0].mDivisionNum = 10;
        mGuageRanges[0].mRange = new Range<>(0, 180);
        mGuageRanges[0].mRangeColor =  Color.parseColor("#7BC143");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0.0f;
        mGuageRanges[0].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas canvas) {
        drawScale(canvas);
        // Save and restore bracket the turn so that only drawRange is rotated -225 degrees about
        // the centre; without restore, the rotation would carry into later drawing on this canvas.
        canvas.save();
        canvas.rotate(-225.0f, mCircleCenterX, mCircleCenterY);
        drawRange(canvas);
        canvas.restore();

        // The cast truncates, so a reading of 1013.7 is announced as 1013.
        setContentDescription("Barometric pressure: " + (int) mModel.mReadingValue);
    }

    @Override
    public float getAngleForNeedle() {
        // With no sensor, the needle rests at -225 degrees, the same angle a reading of 150 gives.
        if (mModel.mSensor == null) {
            return -225.0f;
        }

       // Clamping writes back into the model, so after this call the stored reading itself lies
       // within 150 to 1150, not just the needle.
       if (mModel.mReadingValue < 150.0f) {
            mModel.mReadingValue = 150.0f;
        }
        if (mModel.mReadingValue > 1150.0f) {
            mModel.mReadingValue = 1150.0f;
        }

        // 0.27 is 270 degrees over the 1000 unit span: 650 gives -225 + 500 × 0.27 = -90, mid
        // sweep, and 1150 gives 45.
        return -225.0f + (mModel.mReadingValue - 150.0f) * 0.27f;
    }
}
