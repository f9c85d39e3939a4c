/*
 * Shows the dew-point title above its value with unit, both centered around the point the parent
 * works out during measure.
 */
package fourier.milab.ui.weather.widget.digital;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;

/**
 * Dew Point數值顯示。
 */
public class WeatherStationDewPointDigitalView extends WeatherStationDigitalView {

    public WeatherStationDewPointDigitalView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Subtracting half of descent plus ascent centers the text vertically on its line. The
        // title sits 22dp above center and the value 22dp below. Both switch to the gray paints
        // when the model is disconnected or has no sensor.
        canvas.drawText(mModel.generateTitle(getContext()), mCenterX, mCenterY - (mTitleTextPaint.descent() + mTitleTextPaint.ascent()) / 2 -
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, mDisplayMetrics), mModel.mIsConnected && mModel.mSensor != null ? mTitleTextPaint : mTitleTextDisbleStatePaint);
        canvas.drawText(mModel.generateValueWithUnit(getContext()), mCenterX, mCenterY - (mValueTextPaint.descent() + mValueTextPaint.ascent()) / 2 +
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, mDisplayMetrics), mModel.mIsConnected && mModel.mSensor != null ? mValueTextPaint : mValueTextDisbleStatePaint);
    }
}
