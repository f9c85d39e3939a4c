/*
 * Shows the latest sample as large centered text in the data branch's plot color, above the header
 * drawn by MeterView. Each onDraw sizes the font from the view height and screen density, paints
 * the value into the widget bitmap, and then copies that bitmap to the view.
 */
package fourier.milabx.workspace.fragments.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import fourier.milabx.R;
import fourier.milabx.utils.AppUtils;

import java.text.DecimalFormat;

public class DigitalView extends MeterView {
	private int mFontHeight;

	public DigitalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		meterType = EnumnMeterType.eDigital;
		mFontHeight = 36;
	}

	public DigitalView(Context context, AttributeSet attrs, int defStyle, String s, short s1) {
		super(context, attrs, defStyle);
		meterType = EnumnMeterType.eDigital;
		mFontHeight = 36;
	}

	public DigitalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		meterType = EnumnMeterType.eDigital;
		mFontHeight = 36;
	}

	public DigitalView(Context context, AttributeSet attrs, String s, short s1) {
		super(context, attrs);
		meterType = EnumnMeterType.eDigital;
		mFontHeight = 36;
	}

	public DigitalView(Context context) {
		super(context);
		meterType = EnumnMeterType.eDigital;
		mFontHeight = 36;
	}

	public DigitalView(Context context, short s) {
		super(context);
		meterType = EnumnMeterType.eDigital;
		mFontHeight = 36;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Views taller than a third of the usable screen height get 48 dp text, and others get 36
		// dp; the dp value is converted to pixels with rounding, so 36 dp at density 2 gives 72
		// px.
		mFontHeight = getHeight() > mScreenHeight / 3 ? 48 : 36;

		final float scale = getContext().getResources().getDisplayMetrics().density;
		mFontHeight = (int) (mFontHeight * scale + 0.5f);

		mMeterWidgetCanvas.drawColor(getResources().getColor(R.color.indicator_color));
		mCurrentLevelBitmap.eraseColor(0);

		// draw current level
		drawMeter(mMeterWidgetCanvas, mLastSample);

		canvas.drawBitmap(mMeterWidgetBitmap, 0, 0, mPaint);

	}

	private void drawMeter(Canvas canvas, float reading) {
		// Shows up to three decimals with no trailing zeros: 3.14159 shows as 3.142 and 2.0 as 2.
		DecimalFormat df = new DecimalFormat("#.###"); 

		String now= df.format(reading);

		mPaint = AppUtils.winSetForeColor(mPaint, Color.WHITE,
				2, Paint.Style.FILL);
		canvas.drawRect (new Rect(0, 0, getWidth(), getHeight()), mPaint);	// background

		mPaint = AppUtils.winSetForeColor(mPaint, mGrayBackgroundColor,
				2, Paint.Style.FILL);
		canvas.drawRect (new Rect(0, 0, getWidth(), getHeight()), mPaint); // border

		// Text color falls back to mOrangeColor when no branch is set.
		mPaint = AppUtils.winSetForeColor(mPaint, (mDataBranch != null) ?  mDataBranch.getPlotColor() : mOrangeColor, 2, Paint.Style.FILL);

		// mPaint is shared with the header and other drawing, so its text size is saved here and
		// restored after the value is drawn.
		float old = mPaint.getTextSize();
		mPaint.setTextSize(mFontHeight);
		int width = AppUtils.stringWidth(mPaint, now);
		// The string is centered on the view width, and its baseline sits half the font height
		// below the middle of the bitmap area, which roughly centers the digits vertically.
		int height = AppUtils.getFontHeight(mPaint);

		// print data text only
		canvas.drawText(now, getWidth() / 2 - width / 2,
				(getHeight() - mHeaderHeight) / 2 + height / 2, mPaint);

		// back to old font-size
		mPaint.setTextSize(old);
	}
}
