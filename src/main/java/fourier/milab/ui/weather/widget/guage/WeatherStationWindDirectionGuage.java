/*
 * Renders a full-circle wind direction dial. internalInit fixes the value span at 0 to 360 over a
 * 360 degree ring, so one value unit equals one degree, and the other init methods build eight
 * compass letters, twelve numeric scale labels and one coloured range on that basis. drawGuage
 * draws the scale, the compass letters and the range in that order, then updates the accessibility
 * description. getAngleForNeedle clamps the model reading in place and returns it unchanged as the
 * needle angle. initScale reads mPerDegreeValue, so it depends on internalInit having set it
 * first.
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

public class WeatherStationWindDirectionGuage extends WeatherStationGuage {

    /**
     * Divides the 0 to 360 value span in internalInit, giving mPerDegreeValue = 360 / 360 = 1.
     */
    private static final float DEFAULT_RING_ANGLE = 360;

    /**
     * Sizes the scale label array and also sets the range's division count, so twelve divisions of
     * 360 are 30 degrees each, matching the 30 degree label spacing.
     */
    private static final int DEFAULT_SCALE_NUMBER = 12;
    /**
     * Must match the eight compass labels filled in initExtras, or indexing past the array throws.
     */
    private static final int DEFAULT_EXTRA_NUMBER = 8;
    private static final int DEFAULT_RANGE_NUMBER = 1;


    public WeatherStationWindDirectionGuage(Context context) {
        super(context);
    }


    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
    }

    @Override
    public void internalInit() {
        mMinValue = 0;
        mMaxValue = 360;
        // Scale angles are multiplied by this and extra angles divided by it, so with the value 1
        // they pass through unchanged.
        mPerDegreeValue = (mMaxValue - mMinValue)/DEFAULT_RING_ANGLE;
        mUnitOfMeasurement = getContext().getString(R.string.unit_degree);
    }

    @Override
    public void initExtras() {
        // Angles follow the canvas convention where 0 points right and 90 points down, because
        // drawExtras adds the sine to y. So E sits at 0, S at 90, W at 180 and N at 270, with the
        // two-letter labels halfway between.
        mGuageExtras = new WeatherStationGuageScaleValue[DEFAULT_EXTRA_NUMBER];

        mGuageExtras[0] = new WeatherStationGuageScaleValue();
        mGuageExtras[0].mValue = "E";
        mGuageExtras[0].mAngle = 0;

        mGuageExtras[1] = new WeatherStationGuageScaleValue();
        mGuageExtras[1].mValue = "ES";
        mGuageExtras[1].mAngle = 45;

        mGuageExtras[2] = new WeatherStationGuageScaleValue();
        mGuageExtras[2].mValue = "S";
        mGuageExtras[2].mAngle = 90;

        mGuageExtras[3] = new WeatherStationGuageScaleValue();
        mGuageExtras[3].mValue = "WS";
        mGuageExtras[3].mAngle = 135;

        mGuageExtras[4] = new WeatherStationGuageScaleValue();
        mGuageExtras[4].mValue = "W";
        mGuageExtras[4].mAngle = 180;

        mGuageExtras[5] = new WeatherStationGuageScaleValue();
        mGuageExtras[5].mValue = "WN";
        mGuageExtras[5].mAngle = 225;

        mGuageExtras[6] = new WeatherStationGuageScaleValue();
        mGuageExtras[6].mValue = "N";
        mGuageExtras[6].mAngle = 270;

        mGuageExtras[7] = new WeatherStationGuageScaleValue();
        mGuageExtras[7].mValue = "NE";
        mGuageExtras[7].mAngle = 315;
    }

    @Override
    public void initScale() {
        // Each label's angle is 90 plus 30 per step, so "90" lands at 90 and "360" at 360. "30"
        // and "60" get 390 and 420, which coincide with 30 and 60 on the circle.
        mGuageScale = new WeatherStationGuageScaleValue[DEFAULT_SCALE_NUMBER];

        mGuageScale[0] = new WeatherStationGuageScaleValue();
        mGuageScale[0].mValue = "90";
        mGuageScale[0].mAngle = ((90) * mPerDegreeValue) + 0;

        mGuageScale[1] = new WeatherStationGuageScaleValue();
        mGuageScale[1].mValue = "120";
        mGuageScale[1].mAngle = ((90) * mPerDegreeValue) + 30;


        mGuageScale[2] = new WeatherStationGuageScaleValue();
        mGuageScale[2].mValue = "150";
        mGuageScale[2].mAngle = ((90) * mPerDegreeValue) + 60;


        mGuageScale[3] = new WeatherStationGuageScaleValue();
        mGuageScale[3].mValue = "180";
        mGuageScale[3].mAngle = ((90) * mPerDegreeValue) + 90;

        mGuageScale[4] = new WeatherStationGuageScaleValue();
        mGuageScale[4].mValue = "210";
        mGuageScale[4].mAngle = ((90) * mPerDegreeValue) + 120;

        mGuageScale[5] = new WeatherStationGuageScaleValue();
        mGuageScale[5].mValue = "240";
        mGuageScale[5].mAngle = ((90) * mPerDegreeValue) + 150;

        mGuageScale[6] = new WeatherStationGuageScaleValue();
        mGuageScale[6].mValue = "270";
        mGuageScale[6].mAngle = ((90) * mPerDegreeValue) + 180;

        mGuageScale[7] = new WeatherStationGuageScaleValue();
        mGuageScale[7].mValue = "300";
        mGuageScale[7].mAngle = ((90) * mPerDegreeValue) + 210;

        mGuageScale[8] = new WeatherStationGuageScaleValue();
        mGuageScale[8].mValue = "330";
        mGuageScale[8].mAngle = ((90) * mPerDegreeValue) + 240;

        mGuageScale[9] = new WeatherStationGuageScaleValue();
        mGuageScale[9].mValue = "360";
        mGuageScale[9].mAngle = ((90) * mPerDegreeValue) + 270;

        mGuageScale[10] = new WeatherStationGuageScaleValue();
        mGuageScale[10].mValue = "30";
        mGuageScale[10].mAngle = ((90) * mPerDegreeValue) + 300;

        mGuageScale[11] = new WeatherStationGuageScaleValue();
        mGuageScale[11].mValue = "60";
        mGuageScale[11].mAngle = ((90) * mPerDegreeValue) + 330;
    }

    @Override
    public void initRanges() {
        mGuageRanges = new WeatherStationGuageRange[DEFAULT_RANGE_NUMBER];
        mGuageRanges[0] = new WeatherStationGuageRange();
        mGuageRanges[0].mDivisionNum = DEFAULT_SCALE_NUMBER;
        mGuageRanges[0].mRange = new Range<>(0, 360);
        mGuageRanges[0].mRangeColor = Color.parseColor("#007DC3");
        mGuageRanges[0].mTitle = null;
        mGuageRanges[0].mTitleAngle = 0;
        mGuageRanges[0].mTitleColor = 0;
    }

    @Override
    public void drawGuage(Canvas canvas) {
        // The range is painted after the scale and extras, so it covers them wherever they
        // overlap. The description gives the reading truncated to a whole number.
        drawScale(canvas);
        drawExtras(canvas);
        drawRange(canvas);
        setContentDescription("Wind direction: " + (int)mModel.mReadingValue);

    }

    public void drawExtras(Canvas canvas) {

        for(int i=0; i < mGuageExtras.length; i++) {
            WeatherStationGuageScaleValue extra = mGuageExtras[i];

            // Converts back from the stored angle. With mPerDegreeValue at 1 it is unchanged, for
            // example 225 for "WN".
            float angle = (extra.mAngle / mPerDegreeValue);

            // Labels sit 41dp plus 10dp, that is 51dp, from the centre, converted from dp to
            // pixels for the screen density.
            float radius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 41, mDisplayMetrics);

            float x = (float) (mCircleCenterX + (radius + TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics))
                    * Math.cos(Math.toRadians(angle)));

            float y = (float) (mCircleCenterY + (radius + TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics))
                    * Math.sin(Math.toRadians(angle)));

            Paint extraPaint;
            // The disabled paint is chosen only when the model is both disconnected and has no
            // sensor. Either condition alone keeps the normal paint.
            if (mModel.mIsConnected == false && mModel.mSensor == null) {
                extraPaint = mInsideExtraDisableStatePaint;
            }
            else {
                extraPaint = mInsideExtraPaint;
            }

            // The paint is shared and keeps its last alignment, so each label sets its own before
            // drawing. Labels on the right half start at their point and those on the left end at
            // it, so text runs away from the ring: 0 gives LEFT and 180 gives RIGHT.
            if(angle > 270 || angle < 90) {

                extraPaint.setTextAlign(Paint.Align.LEFT);
            }
            else if (angle > 90 && angle < 270) {
                extraPaint.setTextAlign(Paint.Align.RIGHT);
            }

            else if(angle == 270) {
                // The top label, N at 270, is centred over its point.
                extraPaint.setTextAlign(Paint.Align.CENTER);
            }
            else if(angle == 90) {
                // The bottom label, S at 90, is centred and its baseline moves out to 41 + 15 =
                // 56dp. drawText places the baseline at y, so with the usual offset the text body
                // would sit closer to the ring.
                extraPaint.setTextAlign(Paint.Align.CENTER);
                float radius1 = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 41, mDisplayMetrics);

                y = (float) (mCircleCenterY + (radius1 + TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 15, mDisplayMetrics))
                        * Math.sin(Math.toRadians(angle)));
            }
            canvas.drawText(extra.mValue, x, y, extraPaint);
        }
    }

    @Override
    public float getAngleForNeedle() {

        float val;

        // With no sensor the needle rests at 0, pointing right, and the reading is left untouched.
        if(mModel.mSensor == null) {
            return 0;
        }

        // Clamping writes back into the shared model, so the stored reading itself is limited to 0
        // to 360. For example, -10 becomes 0 and 400 becomes 360.
        if(mModel.mReadingValue < 0) {
            mModel.mReadingValue = 0;
        }

        if(mModel.mReadingValue > 360) {
            mModel.mReadingValue = 360;
        }

        // Each degree of reading turns the needle one degree, so 180 gives 180 and 360 gives 360.
        val = mModel.mReadingValue * 1.0F;

        return val;
    }
}
