/*
 * Light dial that maps 0 to 150000 lux onto a ring in tenfold steps, with seven labels, one amber
 * band and a piecewise-linear needle. The span is not set here: both init and internalInit divide
 * the inherited span by 270 to get mPerDegreeValue, which initScale then uses. getAngleForNeedle
 * clamps the model's reading in place and then picks the segment that contains it.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Range;

import com.talvatra.lab_mate.ConnectedSensorParameters;

import fourier.milab.ui.R;

public class WeatherStationLightGuage extends WeatherStationGuage {

    private final static int DEFAULT_RANGE_NUMBER = 1;
    private final static float DEFAULT_RING_ANGLE = 270f;
    private final static int DEFAULT_SCALE_NUMBER = 7;

    public WeatherStationLightGuage(Context context) {
        super(context);
    }

    public WeatherStationLightGuage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherStationLightGuage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherStationLightGuage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // Derives the per-degree value from whatever span super.init has left in place.
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
    }

    @Override
    public void internalInit() {
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_Lux);
    }

    @Override
    public void initScale() {
        // Labels sit 30 degrees apart from a base of 135 times the per-degree value; only the last
        // step, 100k to 150k, is not a tenfold increase.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];
        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "0";
        mGuageScale[0].mAngle = mPerDegreeValue * 135f + 0;

        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "10";
        mGuageScale[1].mAngle = mPerDegreeValue * 135f + 30f;

        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "100";
        mGuageScale[2].mAngle = mPerDegreeValue * 135f + 60f;

        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "1k";
        mGuageScale[3].mAngle = mPerDegreeValue * 135f + 90f;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "10k";
        mGuageScale[4].mAngle = mPerDegreeValue * 135f + 120f;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "100k";
        mGuageScale[5].mAngle = mPerDegreeValue * 135f + 150f;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "150k";
        mGuageScale[6].mAngle = mPerDegreeValue * 135f + 180f;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];
        mGuageRanges[0] = new WeatherStationGuageRange();
        // One band over 0 to 180 in 6 divisions, as many as the gaps between the seven labels.
        mGuageRanges[0].mDivisionNum = 6;
        mGuageRanges[0].mRange = new Range<Integer>(0, 180);
        mGuageRanges[0].mRangeColor = Color.parseColor("#ECBB33");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0f;
        mGuageRanges[0].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas c) {
        drawScale(c);
        c.save();
        // Only the band is drawn in the rotated frame; restore returns the canvas before the
        // description is set.
        c.rotate(-225f, mCircleCenterX, mCircleCenterY);
        drawRange(c);
        c.restore();
        setContentDescription("Light: "+ (int)mModel.mReadingValue);
    }


    @Override
    public float getAngleForNeedle() {
        ConnectedSensorParameters sensor = mModel.mSensor;
        if (sensor == null) {
            // With no sensor the needle rests at -225, the same angle that a reading of 0
            // produces.
            return -225f;
        } else {
            float angle = 0f;
            float divide = 1.0f;
            float base = -225f;
            float start = 0f;
            // The clamp to 0–150000 writes back into the model, so the content description also
            // reports the clamped value once this has run.
            if (mModel.mReadingValue < 0f) {
                mModel.mReadingValue = 0f;
            }
            if (mModel.mReadingValue > 150000f) {
                mModel.mReadingValue = 150000f;
            }
            // each decade of lux gets its own linear segment of the ring
            if (mModel.mReadingValue >= 0 && mModel.mReadingValue <= 10f) {
                divide = 4.5f;
                base = -225f;
                start = 0f;
            } else if (mModel.mReadingValue > 10  && mModel.mReadingValue <= 100f) {
                divide = 0.5f;
                base = -180f;
                start = 10f;
            } else if (mModel.mReadingValue > 100  && mModel.mReadingValue <= 1000f) {
                divide = 0.05f;
                base = -135f;
                start = 100f;
            } else if (mModel.mReadingValue > 1000 && mModel.mReadingValue <= 10000f) {
                divide = 0.005f;
                base = -90f;
                start = 1000f;
            } else if (mModel.mReadingValue > 10000  && mModel.mReadingValue <= 100000f) {
                divide = 0.0005f;
                base = -45f;
                start = 10000f;
            } else if (mModel.mReadingValue > 100000  && mModel.mReadingValue <= 150000f) {
                // The last segment covers 50000 lux rather than a full tenfold step, so its slope
                // is 45 / 50000 = 0.0009.
                divide = 0.0009f;
                base = 0f;
                start = 100000f;
            }
            // The angle is base + (reading - segment start) × slope, so each segment ends where the
            // next begins. For example, 10 gives -180, 100 gives -135, 1000 gives -90 and 150000
            // gives 45.
            angle = base + (mModel.mReadingValue - start) * divide;
            // For example, 50 lux falls in the second segment and gives -180 + 40 × 0.5 = -160.
            return angle;
        }
    }

}
