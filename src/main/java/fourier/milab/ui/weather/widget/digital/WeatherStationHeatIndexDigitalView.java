/*
 * Draws a digital readout with a title, an enlarged value-with-unit line, a coloured indicator
 * strip and the model's warning text, all placed around mCenterX and mCenterY with dp offsets.
 * init resizes the value paints once, and onDraw draws these elements over the base drawing on
 * each frame. Each element uses its disabled paint when the model is not connected or has no
 * sensor.
 */
package fourier.milab.ui.weather.widget.digital;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;

public class WeatherStationHeatIndexDigitalView extends WeatherStationDigitalView {

    /**
     * Reused by every onDraw call, so drawing the strip allocates no new Rect per frame.
     */
    Rect mRect = new Rect();

    public WeatherStationHeatIndexDigitalView(Context context) {
        super(context);
    }

    @Override
    void init(Context context) {
        // The 18dp size is set after the base setup so that it replaces the value size set there.
        // Both the enabled and the disabled value paints get it, so the text keeps its size when
        // the sensor disconnects.
        super.init(context);
        mValueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mDisplayMetrics);
        mValueTextPaint.setTextSize(mValueTextSize);
        mValueTextDisbleStatePaint.setTextSize(mValueTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw title/name of sensor.
        canvas.drawText(
                mModel.generateTitle(getContext())
                , mCenterX
                , mCenterY - (mTitleTextPaint.descent() + mTitleTextPaint.ascent()) / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, mDisplayMetrics)
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mTitleTextPaint : mTitleTextDisbleStatePaint
        );

        // Draw value with unit.
        canvas.drawText(
                mModel.generateValueWithUnit(getContext())
                , mCenterX
                , mCenterY - (mValueTextPaint.descent() + mValueTextPaint.ascent()) / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, mDisplayMetrics)
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mValueTextPaint : mValueTextDisbleStatePaint
        );

        // The colour comes from half-open bands 24–27, 27–33, 33–42 and 42–54, then a closed band
        // 54–60. A reading of 30 falls in the second band. Anything under 24 or over 60 falls back
        // to the first band's colour.
        if (mModel.mReadingValue >= 24 && mModel.mReadingValue < 27)
            mIndicatorPaint.setColor(Color.parseColor("#7BC143"));
        else if (mModel.mReadingValue >= 27 && mModel.mReadingValue < 33)
            mIndicatorPaint.setColor(Color.parseColor("#ECE533"));
        else if (mModel.mReadingValue >= 33 && mModel.mReadingValue < 42)
            mIndicatorPaint.setColor(Color.parseColor("#ECBB33"));
        else if (mModel.mReadingValue >= 42 && mModel.mReadingValue < 54)
            mIndicatorPaint.setColor(Color.parseColor("#EE9141"));
        else if (mModel.mReadingValue >= 54 && mModel.mReadingValue <= 60)
            mIndicatorPaint.setColor(Color.parseColor("#F16250"));
        else mIndicatorPaint.setColor(Color.parseColor("#7BC143"));

        // The strip spans the view width around mCenterX, inset by the padding, with its edges
        // 44dp and 43dp above the centre. Each dp term is cast to int separately.
        mRect.set((int) mCenterX - getWidth() / 2 + getPaddingLeft()
                , (int) mCenterY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, mDisplayMetrics) + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mDisplayMetrics)
                , (int) mCenterX + getWidth() / 2 - getPaddingRight()
                , (int) mCenterY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, mDisplayMetrics));
        canvas.drawRect(
                mRect
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mIndicatorPaint : mIndicatorDisblePaint
        );

        // Draw Warning
        float warningAdd = 0;
        // Each separator-delimited warning line is centred at mCenterY plus 16dp for every line
        // before it. An empty warning still splits into one empty string, which draws nothing
        // visible.
        String[] split = mModel.generateWarning(getContext()).split(System.lineSeparator());
        for (String s : split) {
            canvas.drawText(
                    s
                    , mCenterX
                    , mCenterY - (mWarningPaint.descent() + mWarningPaint.ascent()) / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mDisplayMetrics) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, warningAdd, mDisplayMetrics)
                    , mModel.mIsConnected
                            && mModel.mSensor != null ? mWarningPaint : mWarningDisblePaint
            );
            warningAdd += 16;
        }
    }

}
