/*
 * Shows the latest sample as a rounded square whose fill darkens as the reading rises between the
 * branch's minimum and maximum. onDraw picks the shade, paints the square into the widget bitmap
 * over a gray background, and copies the bitmap above the header that MeterView drew.
 */
package fourier.milabx.workspace.fragments.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import fourier.milabx.utils.AppUtils;

public class SquareView extends MeterView {
	int m_marginTop = 5;
	int m_marginBottom = 5;

	int innerRectDefaultColor = 0xffc5c5c5;
	private int m_colorToUse = innerRectDefaultColor;

	public SquareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		meterType = EnumnMeterType.eSquare;
	}

	public SquareView(Context context, AttributeSet attrs, int defStyle, String s, short s1) {
		super(context, attrs, defStyle);
		meterType = EnumnMeterType.eSquare;
	}

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		meterType = EnumnMeterType.eSquare;
	}

	public SquareView(Context context, AttributeSet attrs, String s, short s1) {
		super(context, attrs);
		meterType = EnumnMeterType.eSquare;
	}

	public SquareView(Context context) {
		super(context);
		meterType = EnumnMeterType.eSquare;
	}

	public SquareView(Context context, short s) {
		super(context);
		meterType = EnumnMeterType.eSquare;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas); // draws the header

		float currentReading = mLastSample;

		// Without a branch holding data there is no range to scale against, so the square stays
		// the default light gray.
		if (mDataBranch != null && mDataBranch.getData().size() != 0) {
			// determine color
			m_colorToUse = determineColor(mMeterWidgetCanvas, currentReading, mDataBranch.getPlotColor(), mDataBranch.getReadingMin(), mDataBranch.getReadingMax());	
		} else {
			// default color
			m_colorToUse = innerRectDefaultColor;
		}

		drawMeter(mMeterWidgetCanvas, m_colorToUse);

		canvas.drawBitmap(mMeterWidgetBitmap, 0, 0, mPaint);

	}

	/**
	 * Converts 0–255 channels to hue, saturation and lightness, each in 0..1; hue is the dominant
	 * channel's sector offset divided by six, so pure red gives 0 and pure green one third.
	 */
	float[] rgbToHsl(float r, float g, float b) {
		r /= 255; g /= 255; b /= 255;
		float max = Math.max(Math.max(r, g), b);
		float min = Math.min(Math.min(r, g), b);
		float h, s, l = (max + min) / 2;

		if (max == min) {
			h = s = 0; // achromatic
		} else {
			float d = max - min;
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			if (max == r) {
				h = (g - b) / d + (g < b ? 6 : 0);
			} else if (max == g) {
				h = (b - r) / d + 2;
			} else if (max == b) {
				h = (r - g) / d + 4;
			} else {
				h = 0;
			}
			h /= 6;
		}

		return new float[] { h, s, l };
	}

	/**
	 * Returns one channel for hue offset t wrapped into 0..1: it rises from p to q over the first
	 * sixth, holds q until one half, falls back to p by two thirds, and stays at p after that.
	 */
	float hue2rgb(float p, float q, float t) {
		if(t < 0) t += 1;
		if(t > 1) t -= 1;
		if(t < 1f / 6) return p + (q - p) * 6 * t;
		if(t < 1f / 2) return q;
		if(t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}

	/**
	 * The inverse of rgbToHsl, returning channels scaled back to 0..255 as floats; zero saturation
	 * gives a gray at lightness l.
	 */
	float[] hslToRgb(float h, float s, float l){
		float r, g, b;

		if(s == 0){
			r = g = b = l; // achromatic
		} else {

			float q = l < 0.5 ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hue2rgb(p, q, h + 1f / 3);
			g = hue2rgb(p, q, h);
			b = hue2rgb(p, q, h - 1f / 3);
		}

		return new float[]{r * 255, g * 255, b * 255};
	}

	private int determineColor(Canvas canvas, float reading, int color, float min, float max) {
		float[] hsl = new float[3];

		int alpha = Color.alpha(color);

		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		// Despite the array's name, Color.RGBToHSV fills hue, saturation and value, so index 2 is
		// brightness.
		Color.RGBToHSV(r, g, b, hsl);

		// brightness falls from 1 to 0.5 as the reading goes from min to max
		hsl[2] = (float) (1 - 0.5 * (reading - min) / (max - min));

		// Brightness is clamped below at 0.5, so readings above max stay at the darkest shade;
		// with min 0 and max 10, reading 5 gives 0.75.
		if (hsl[2] < 0.5) {
			hsl[2] = 0.5f;
		}

		// Keeps the alpha of the plot color.
		return Color.HSVToColor(alpha, hsl);
	}

	private void drawMeter(Canvas canvas, int color) {
		mPaint = AppUtils.winSetForeColor(mPaint, mGrayBackgroundColor,
				2, Paint.Style.FILL);
		canvas.drawRect (new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);	// background

		mPaint = AppUtils.winSetForeColor(mPaint, color, 2, Paint.Style.FILL);

		// The side fills the height above the header minus both 5 px margins; the square is
		// centered horizontally and drawn with 4 px corner radii.
		int squareSize = getHeight() - m_marginBottom - mHeaderHeight - m_marginTop;

		canvas.drawRoundRect(new RectF((getWidth() - squareSize) / 2, m_marginTop, (getWidth() - squareSize) / 2 + squareSize, m_marginTop + squareSize), 4, 4,  mPaint);
	}
}
