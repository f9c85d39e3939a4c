/*
 * Draws a rain collector dial labelled 0 to 1000 on a 270 degree sweep by filling in the hooks of
 * the base gauge class. init fixes the bounds at 0 and 180, and from them mPerDegreeValue.
 * initScale adds mPerDegreeValue into every label angle. initRanges supplies one band, and
 * drawGuage paints the labels and then the band on a rotated canvas. getAngleForNeedle maps the
 * reading onto the sweep after clamping the stored reading to 0 to 1000.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Range;

import fourier.milab.ui.R;

public class WeatherStationRainCollectorGuage extends WeatherStationGuage {

    private final static int DEFAULT_RANGE_NUMBER = 1;
    private final static int DEFAULT_SCALE_NUMBER = 11;
    private final static float DEFAULT_RING_ANGLE = 270.0f;

    public WeatherStationRainCollectorGuage(Context context) {
        super(context);
    }

    public WeatherStationRainCollectorGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherStationRainCollectorGuage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherStationRainCollectorGuage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // Assigned after super.init, so these bounds replace whatever it set; 180 over 270 gives
        // about 0.667 units per degree.
        mMinValue = 0.0f;
        mMaxValue = 180.0f;
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
    }


    @Override
    public void internalInit() {
        // Recomputes the same ratio from the current bounds, so it stays at 2/3 unless min or max
        // changed after init.
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_mm);
    }


    @Override
    public void initScale() {
        // While mPerDegreeValue is 2/3, the shared offset is 135 × 2/3 = 90, so the angles run
        // from 90 for label 0 to 270 for label 1000, in steps of 18.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];

        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "0";
        mGuageScale[0].mAngle = 0.0f + 135.0f * mPerDegreeValue;
        
        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "100";
        mGuageScale[1].mAngle = 18.0f + 135.0f * mPerDegreeValue;

        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "200";
        mGuageScale[2].mAngle = 36.0f + 135.0f * mPerDegreeValue;

        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "300";
        mGuageScale[3].mAngle = 54.0f + 135.0f * mPerDegreeValue;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "400";
        mGuageScale[4].mAngle = 72.0f + 135.0f * mPerDegreeValue;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "500";
        mGuageScale[5].mAngle = 90.0f + 135.0f * mPerDegreeValue;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "600";
        mGuageScale[6].mAngle = 108.0f + 135.0f * mPerDegreeValue;

        mGuageScale[7] = new WeatherStationGuageScaleValue();
        mGuageScale[7].mValue = "700";
        mGuageScale[7].mAngle = 126.0f + 135.0f * mPerDegreeValue;

        mGuageScale[8] = new WeatherStationGuageScaleValue();
        mGuageScale[8].mValue = "800";
        mGuageScale[8].mAngle = 144.0f + 135.0f * mPerDegreeValue;

        mGuageScale[9] = new WeatherStationGuageScaleValue();
        mGuageScale[9].mValue = "900";
        mGuageScale[9].mAngle = 162.0f + 135.0f * mPerDegreeValue;

        mGuageScale[10] = new WeatherStationGuageScaleValue();
        mGuageScale[10].mValue = "1000";
        mGuageScale[10].mAngle = 180.0f + 135.0f * mPerDegreeValue;
    }
 
    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];

        mGuageRanges[0] = new WeatherStationGuageRange();
        mGuageRanges[0].mDivisionNum = 10;
        // A single band over 0 to 180 in label-angle units; its 10 divisions of 18 match the
        // spacing of the eleven labels.
        mGuageRanges[0].mRange = new Range<>(0, 180);
        mGuageRanges[0].mRangeColor = Color.parseColor("#007DC3");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0.0f;
        mGuageRanges[0].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas canvas) {
        drawScale(canvas);
        // Rotation is confined between save and restore so that the labels, drawn earlier, and
        // anything drawn afterwards stay unrotated.
        canvas.save();
        canvas.rotate(-225.0f, mCircleCenterX, mCircleCenterY);
        drawRange(canvas);
        canvas.restore();

        // The cast drops the fraction, so 12.9 is announced as 12.
        setContentDescription("Rain collector: " + (int) mModel.mReadingValue);
    }

    @Override
    public float getAngleForNeedle() {
        // With no sensor, the needle sits at -225 degrees, the same angle as a reading of 0.
        if (mModel.mSensor == null) {
            return -225.0f;
        }

       // The clamp overwrites the model's reading, so callers that read it later see the bounded
       // value.
       if (mModel.mReadingValue < 0.0f) {
            mModel.mReadingValue = 0.0f;
        }
        if (mModel.mReadingValue > 1000.0f) {
            mModel.mReadingValue = 1000.0f;
        }
        // Each unit turns the needle 0.27 degrees, so 1000 gives -225 + 270 = 45 degrees, the
        // top of a 270 degree sweep.
        return -225.0f + (mModel.mReadingValue - 0.0f) * (DEFAULT_RING_ANGLE / 1000.0f);
    }
}
