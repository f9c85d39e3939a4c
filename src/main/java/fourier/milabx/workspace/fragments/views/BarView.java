/*
 * Draws a vertical bar meter: a gray bar with labelled scale lines, and a colored fill whose
 * height tracks the latest sample between the data branch's reading minimum and maximum.
 * onSizeChanged fixes the bar geometry after the base class has allocated its two bitmaps. Each
 * onDraw repaints the scale into the widget bitmap and the fill into the transparent level bitmap,
 * then stacks both over the header that MeterView draws. setDataBranch rebuilds the fill drawable
 * in the branch's plot color, so the fill color changes only when a branch is set.
 */
package fourier.milabx.workspace.fragments.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import fourier.milabx.data.DataBranch;
import fourier.milabx.utils.AppUtils;

public class BarView extends MeterView {
	private static final float METER_TICK_LENGTH = 10;

	private float mMarginTop;
	private float mMarginBottom;
	private int mBarwidth;
	private float mBarHeight;
	/**
	 * Its y is the bar's bottom edge, measured in the bitmaps, which exclude the header band.
	 */
	private PointF mLeftDownPoint;	// left-down point of the bar

	private GradientDrawable mBarDrawable;
	private GradientDrawable mScaleLineDrawable;
	private GradientDrawable mContentsDrawable;

	public BarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BarView(Context context, AttributeSet attrs, int defStyle, String s, short s1) {
		super(context, attrs, defStyle);
		init();
	}

	public BarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BarView(Context context, AttributeSet attrs, String s, short s1) {
		super(context, attrs);
		init();
	}

	public BarView(Context context) {
		super(context);
		init();
	}

	public BarView(Context context, short s) {
		super(context);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The level bitmap is cleared to transparent each frame so an old fill does not linger,
		// while the widget bitmap is repainted opaque gray before the scale goes on it.
		mCurrentLevelBitmap.eraseColor(0);
		mMeterWidgetCanvas.drawColor(mGrayBackgroundColor);

		drawScale(mMeterWidgetCanvas, Color.BLACK);
		drawMeter(mCurrentLevelCanvas);

		// Both bitmaps are one header shorter than the view and drawn from the top, so the header
		// band that super.onDraw painted at the bottom stays visible; the level bitmap goes last
		// so the fill sits over the bar.
		canvas.drawBitmap(mMeterWidgetBitmap, 0, 0, mPaint);
		canvas.drawBitmap(mCurrentLevelBitmap, 0, 0, mPaint);

	}

	/**
	 * drawScale		: draw the bar background, scale lines, tick marks and labels
	 */
	private void drawScale(Canvas canvas, int color) {
		// if mDataBranch is valid, get readind-min and -max
		// otherwise, set 0 and 10
		float readingMin = (mDataBranch != null && mDataBranch.getData().size() != 0) ? mDataBranch.getReadingMin() : 0;
		float readingMax = (mDataBranch != null && mDataBranch.getData().size() != 0) ? mDataBranch.getReadingMax() : 10;

		// A flat range would make range zero and divide by zero below, so it is widened by one on
		// each side; for example, 5..5 becomes 4..6.
		if (readingMin == readingMax) {
			readingMin -= 1;
			readingMax += 1;
		}

		float range = readingMax - readingMin;

		// Picks a first step one power of ten below the range's magnitude, rounding the logarithm
		// up when its fraction exceeds 0.5: range 10 gives log 1 and step 1, while range 50 gives
		// log 1.70, rounded to 2, and step 10.
		double orderOfMagnitude = Math.pow(10, (int) (Math.floor(Math.log10(range)) + ((Math.log10(range) - (int) Math.log10(range) > 0.5) ? 1 : 0)) - 1);

		// Determine the number lines and what their scale should be
		int defaultNumberOfYLines = getHeight() > mScreenHeight / 3 ? 10 : 8;

		// Doubles the step until the range needs no more lines than allowed; with range 10 and 8
		// lines, 10/1 exceeds 8, so the step becomes 2 and five lines are drawn.
		while ((range / orderOfMagnitude) > defaultNumberOfYLines) {
			orderOfMagnitude *= 2;
		}

		// draw bar
		mBarDrawable.setBounds((int)mLeftDownPoint.x, (int)mMarginTop, (int)(mLeftDownPoint.x + mBarwidth), (int)(mMarginTop + mBarHeight));
		mBarDrawable.draw(canvas);

		// draw scale
		for (float yValue = (float) (readingMin + orderOfMagnitude); yValue <= readingMax; yValue += orderOfMagnitude) {
			// Maps a value linearly upward from the bar bottom: with min 0, range 10 and a 200 px
			// bar, value 4 sits 80 px above the bottom.
			float yPosition = mLeftDownPoint.y - (yValue - readingMin) / range * mBarHeight;

			mScaleLineDrawable.setBounds((int)mLeftDownPoint.x, (int)yPosition, (int)mLeftDownPoint.x + mBarwidth, (int)yPosition + 1);
			mScaleLineDrawable.draw(canvas);

			// tick marks on both sides of the bar
			AppUtils.winSetForeColor(mPaint, Color.rgb(91, 91, 91),
					2, Paint.Style.FILL);
			canvas.drawRect((int)mLeftDownPoint.x, (int)yPosition, (int)(mLeftDownPoint.x - METER_TICK_LENGTH), (int)(yPosition + 1), mPaint);
			canvas.drawRect((int)(mLeftDownPoint.x + mBarwidth), (int)yPosition, (int)(mLeftDownPoint.x + mBarwidth + METER_TICK_LENGTH), (int)yPosition + 1, mPaint);

			String strNum = AppUtils.double2String_simple(yValue, 2);

			AppUtils.winSetForeColor(mPaint, Color.BLACK, 2,
					Paint.Style.FILL);

			int yWidth = AppUtils.stringWidth(mPaint, strNum);

			// The label, rounded to two digits, ends at the outer end of the left tick and is
			// shifted down by half the font height to center it on the line.
			canvas.drawText(strNum,
					mLeftDownPoint.x - METER_TICK_LENGTH - yWidth,
					yPosition
					+ AppUtils.getFontHeight(mPaint) / 2,
					mPaint);
		}
	}

	private void drawMeter(Canvas canvas) {
		// A last sample of -1 draws no fill; the scale still appears.
		if(mLastSample != -1) {
			// if mDataBranch is valid, get readind-min and -max
			// otherwise, set 0 and 10
			float readingMin = (mDataBranch != null && mDataBranch.getData().size() != 0) ? mDataBranch.getReadingMin() : 0;
			float readingMax = (mDataBranch != null && mDataBranch.getData().size() != 0) ? mDataBranch.getReadingMax() : 10;
			if (readingMin == readingMax) {
				readingMin -= 1;
				readingMax += 1;
			}

			// Uses the same min/max rule as drawScale so the fill lines up with the labels; for
			// example, sample 7 on 0..10 with a 200 px bar gives a 140 px fill.
			float currentYValue = (mLastSample - readingMin) / (readingMax - readingMin) * mBarHeight;


			// The fill covers the middle three quarters of the bar's width and grows upward from
			// the bar's bottom edge, which equals mLeftDownPoint.y.
			mContentsDrawable.setBounds((int)(mLeftDownPoint.x + mBarwidth * 0.125), (int)(getHeight() - mHeaderHeight - mMarginBottom - currentYValue), (int)(mLeftDownPoint.x + mBarwidth * 0.875), (int)(getHeight() - mHeaderHeight - mMarginBottom));

			AppUtils.winSetForeColor(mPaint, (mDataBranch != null && mDataBranch.getData().size() != 0) ?  mDataBranch.getPlotColor() : Color.rgb(91, 91, 91), 2, Paint.Style.FILL);

			mContentsDrawable.draw(canvas);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout is proportional to the view: top margin 12.5% and bottom margin 5% of height, and
		// a bar 20% of width starting at 40%, which centers it, so a 500 px wide view puts the bar
		// from 200 to 300. super runs first so the bitmaps and mScreenHeight exist.
		mMarginTop = (float)(getHeight() * 0.125);
		mMarginBottom = (float)(getHeight() * 0.05);
		mBarwidth = (int)(getWidth() * 0.2);
		mLeftDownPoint = new PointF((float)(getWidth() * 0.4), getHeight() - mHeaderHeight - mMarginBottom);
		mBarHeight = getHeight() - mHeaderHeight - mMarginBottom - mMarginTop;
	}

	private void init() {
		// The bar is flat light gray, the scale lines a dark gray gradient, and the fill starts as
		// a blue gradient until setDataBranch replaces it.
		mBarDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {0xffc5c5c5, 0xffc5c5c5});
		mBarDrawable.setShape(GradientDrawable.RECTANGLE);
		mBarDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		mScaleLineDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {0xff4d4d4d, 0xff7b7b7b});
		mScaleLineDrawable.setShape(GradientDrawable.RECTANGLE);
		mScaleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {0xff0099cc, 0xff33b5e5});
		mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
		mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		// Marks this meter as the bar type; MeterView.setDataBranch copies its ordinal into the
		// branch.
		meterType = EnumnMeterType.eBar;
	}

	@Override
	public void setDataBranch(DataBranch dataBranch) {
		super.setDataBranch(dataBranch);

		// set color
		if(mDataBranch != null) {
			// Both gradient stops share the plot color, so the fill is solid; with no branch it
			// falls back to the bar's own gray.
			mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] {mDataBranch.getPlotColor(), mDataBranch.getPlotColor()});
			mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
			mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		} else {
			mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] {0xffc5c5c5, 0xffc5c5c5});
			mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
			mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
	}
}
