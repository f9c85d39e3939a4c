/*
 * Draws a readout stacked around the centre: the title 32dp above, a coloured strip chosen by the
 * reading's band, the value with unit at the centre, and the warning lines below it. init enlarges
 * the value paints, and onDraw redraws everything over the base drawing. Every element switches to
 * its disabled paint when the model is not connected or has no sensor.
 */
package fourier.milab.ui.weather.widget.digital;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;

public class WeatherStationUviDigitalView extends WeatherStationDigitalView {

    /**
     * Reused by every onDraw call so the strip needs no new allocation per frame.
     */
    Rect mRect = new Rect();

    public WeatherStationUviDigitalView(Context context) {
        super(context);
    }

    @Override
    void init(Context context) {
        super.init(context);
        // Applied after the base setup so this 18dp size replaces the base value size for both the
        // enabled and the disabled value paints.
        mValueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mDisplayMetrics);
        mValueTextPaint.setTextSize(mValueTextSize);
        mValueTextDisbleStatePaint.setTextSize(mValueTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The title is centred using the title paint's metrics, but it is drawn with the value
        // paints, so it takes the 18dp size set in init.
        super.onDraw(canvas);

        // Draw title/name of sensor.
        canvas.drawText(
                mModel.generateTitle(getContext())
                , mCenterX
                , mCenterY - (mTitleTextPaint.descent() + mTitleTextPaint.ascent()) / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mDisplayMetrics)
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mValueTextPaint : mValueTextDisbleStatePaint
        );

        // The colour comes from bands 0–2, 2–5, 5–7 and 7–10, each half-open, then a closed band
        // 10–12. A reading of 6 falls in the third band. Negative readings or readings above 12
        // get light grey.
        if (mModel.mReadingValue >= 0 && mModel.mReadingValue < 2)
            mIndicatorPaint.setColor(Color.parseColor("#7BC143"));
        else if (mModel.mReadingValue >= 2 && mModel.mReadingValue < 5)
            mIndicatorPaint.setColor(Color.parseColor("#ECBB33"));
        else if (mModel.mReadingValue >= 5 && mModel.mReadingValue < 7)
            mIndicatorPaint.setColor(Color.parseColor("#EE9141"));
        else if (mModel.mReadingValue >= 7 && mModel.mReadingValue < 10)
            mIndicatorPaint.setColor(Color.parseColor("#F16250"));
        else if (mModel.mReadingValue >= 10 && mModel.mReadingValue <= 12)
            mIndicatorPaint.setColor(Color.parseColor("#B3519F"));
        else mIndicatorPaint.setColor(Color.LTGRAY);

        // The strip spans the view width around mCenterX, inset by the padding, with its edges 4dp
        // and 3dp above the centre. Each dp term is truncated to int separately.
        mRect.set(
                (int) mCenterX - getWidth() / 2 + getPaddingLeft()
                , (int) mCenterY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mDisplayMetrics) + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mDisplayMetrics)
                , (int) mCenterX + getWidth() / 2 - getPaddingRight()
                , (int) mCenterY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mDisplayMetrics));
        canvas.drawRect(
                mRect
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mIndicatorPaint : mIndicatorDisblePaint
        );

        // Draw value with unit.
        canvas.drawText(
                mModel.generateValueWithUnit(getContext())
                , mCenterX
                , mCenterY - (mValueTextPaint.descent() + mValueTextPaint.ascent()) / 2
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mValueTextPaint : mValueTextDisbleStatePaint
        );
        // Draw Warning
        float warningAdd = 0;
        // The warning lines use the value paint's metrics for centring. The first line sits 12dp
        // below the centred value, and each later line is 15dp further down. An empty warning
        // splits into one empty line.
        String[] split = mModel.generateWarning(getContext()).split(System.lineSeparator());
        for (String s : split) {
            canvas.drawText(
                    s
                    , mCenterX
                    , mCenterY - (mValueTextPaint.descent() + mValueTextPaint.ascent()) / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mDisplayMetrics) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, warningAdd, mDisplayMetrics)
                    , mModel.mIsConnected
                            && mModel.mSensor != null ? mWarningPaint : mWarningDisblePaint
            );
            warningAdd += 15;
        }
    }
}
