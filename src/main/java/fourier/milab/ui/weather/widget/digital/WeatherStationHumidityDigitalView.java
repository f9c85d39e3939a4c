/*
 * Draws a plain two-line readout: the model's title 22dp above the centre and its value with unit
 * 22dp below. Both lines switch to disabled paints when the model is disconnected or has no
 * sensor.
 */
package fourier.milab.ui.weather.widget.digital;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;

public class WeatherStationHumidityDigitalView extends WeatherStationDigitalView {

    public WeatherStationHumidityDigitalView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Title and value are drawn after the base drawing. Each baseline is mCenterY minus half
        // of descent plus ascent, which centres the text vertically before the 22dp shift. With
        // ascent −20 and descent 5, the baseline sits 7.5px below the centre.
        super.onDraw(canvas);

        // Draw title/name of sensor.
        canvas.drawText(
                mModel.generateTitle(getContext())
                , mCenterX
                , mCenterY - (mTitleTextPaint.descent() + mTitleTextPaint.ascent()) / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, mDisplayMetrics)
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mTitleTextPaint : mTitleTextDisbleStatePaint
        );

        // Draw value with unit.
        canvas.drawText(
                mModel.generateValueWithUnit(getContext())
                , mCenterX
                , mCenterY - (mValueTextPaint.descent() + mValueTextPaint.ascent()) / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, mDisplayMetrics)
                , mModel.mIsConnected
                        && mModel.mSensor != null ? mValueTextPaint : mValueTextDisbleStatePaint
        );
    }
}
