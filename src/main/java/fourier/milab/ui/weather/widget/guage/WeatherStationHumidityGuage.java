/*
 * Humidity dial that spreads 0 to 100 percent around a full 360-degree circle, with ten labels
 * every 36 degrees, one blue band and a needle turning 3.6 degrees per percent. internalInit fixes
 * the span at 0 to 360, which makes the per-degree value exactly 1, and initScale relies on that
 * for its label angles. The band is drawn without any canvas rotation, unlike the 270-degree
 * dials.
 */
package fourier.milab.ui.weather.widget.guage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Range;

import fourier.milab.ui.R;

public class WeatherStationHumidityGuage extends WeatherStationGuage {

    // CONSTANT
    private final static int DEFAULT_RANGE_NUMBER = 1;
    private final static float DEFAULT_RING_ANGLE = 360f;
    private final static int DEFAULT_SCALE_NUMBER = 10;

    public WeatherStationHumidityGuage(Context context) {
        super(context);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public void internalInit() {
        mMinValue = 0f;
        mMaxValue = 360f;
        // 360 / 360 gives a per-degree value of 1, so each label angle is just 90 plus its offset.
        mPerDegreeValue = (mMaxValue - mMinValue) / DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_percentage);
    }

    @Override
    public void initScale() {
        // Labels start with 50 at 90 degrees and step 10 percent per 36 degrees, wrapping from 100
        // at 270 to 10 at 306; the last, 40, lands at 414, one full turn past 54.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];

        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "50";
        mGuageScale[0].mAngle = mPerDegreeValue * 90f + 0;

        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "60";
        mGuageScale[1].mAngle = mPerDegreeValue * 90f + 36f;

        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "70";
        mGuageScale[2].mAngle = mPerDegreeValue * 90f + 72f;

        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "80";
        mGuageScale[3].mAngle = mPerDegreeValue * 90f + 108f;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "90";
        mGuageScale[4].mAngle = mPerDegreeValue * 90f + 144f;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "100";
        mGuageScale[5].mAngle = mPerDegreeValue * 90f + 180f;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "10";
        mGuageScale[6].mAngle = mPerDegreeValue * 90f + 216f;

        mGuageScale[7] = new WeatherStationGuageScaleValue();
        mGuageScale[7].mValue = "20";
        mGuageScale[7].mAngle = mPerDegreeValue * 90f + 252f;

        mGuageScale[8] = new WeatherStationGuageScaleValue();
        mGuageScale[8].mValue = "30";
        mGuageScale[8].mAngle = mPerDegreeValue * 90f + 288f;

        mGuageScale[9] = new WeatherStationGuageScaleValue();
        mGuageScale[9].mValue = "40";
        mGuageScale[9].mAngle = mPerDegreeValue * 90f + 324f;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];
        mGuageRanges[0] = new WeatherStationGuageRange();
        // A single band over the whole 0 to 360 span, split into 20 divisions and given no title.
        mGuageRanges[0].mDivisionNum = 20;
        mGuageRanges[0].mRange = new Range<Integer>(0, 360);
        mGuageRanges[0].mRangeColor = Color.parseColor("#007DC3");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0f;
        mGuageRanges[0].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas c) {
        drawScale(c);
        drawRange(c);
        setContentDescription("Humidity: "+ (int)mModel.mReadingValue);
    }

    @Override
    public float getAngleForNeedle() {
        if (mModel.mSensor == null) {
            // The -135 returned with no sensor differs from the -90 that a reading of 0 gives.
            return -135f;
        } else {
            // The clamp to 0–100 writes back into the model, so the stored reading stays in range
            // after this call.
            if (mModel.mReadingValue < 0f) {
                mModel.mReadingValue = 0f;
            }
            if (mModel.mReadingValue > 100f) {
                mModel.mReadingValue = 100f;
            }
            // 0 gives -90, 50 gives 90 and 100 gives 270, matching the labels 50 at 90 and 100 at
            // 270; 10 gives -54, one full turn from label 10 at 306.
            return -90f + (mModel.mReadingValue * 3.6f);
        }
    }
}
