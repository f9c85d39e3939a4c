/*
 * Base view for the meter widgets, holding the paint, data branch and latest sample that the bar,
 * digital and square meters draw from. Construction creates the paint and scales the header height
 * and text size by screen density, and onSizeChanged allocates two offscreen bitmaps one header
 * shorter than the view. onDraw paints only the header band at the bottom with the branch name, so
 * subclasses call super.onDraw first, render into the bitmaps and draw them at the origin. Callers
 * supply data through setDataBranch and setLastSample.
 */
package fourier.milabx.workspace.fragments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

public class MeterView  extends View implements View.OnTouchListener {

	/**
	 * Static, so every meter shares one value, recomputed by each construction from that
	 * instance's display density.
	 */
	protected static int mHeaderHeight;				// header height(title)

	protected static int mTextSize;

	/**
	 * Header height and text size in dp, converted to pixels in init.
	 */
	protected static final int HEADER_HEIGHT			= 20;
	protected static final int TEXT_SIZE				= 15;

	protected Paint mPaint;				// Paint object to draw lines, etc...

	protected Canvas mMeterWidgetCanvas;			//	Canvas to draw the meter-widget

	protected boolean mUpdateScale;

	protected DataBranch mDataBranch;

	protected float mLastSample;

	protected Bitmap mMeterWidgetBitmap;

	protected Bitmap mCurrentLevelBitmap;

	protected Canvas mCurrentLevelCanvas;

	protected Context mContext;

	protected float mScreenDensity;		// screen density parameter.
	/**
	 * Not the full screen height: onSizeChanged subtracts the status bar and two fixed amounts,
	 * and subclasses compare the view height with a third of it.
	 */
	protected float mScreenHeight;	// screen height.

	public int mAttachedEnabledMeasurmentIndex;
	
	/**
	 * Ordinal order matters, because getMeterType and setDataBranch pass the ordinal on, from
	 * eAnalog at 0 to eSquare at 3.
	 */
	public enum EnumnMeterType {
		eAnalog,
		eBar,
		eDigital,
		eSquare
	}

	protected EnumnMeterType meterType;
	
	public int getMeterType(){
		return this.meterType.ordinal();
	}

	protected final int mOrangeColor		= 0xffc5c5c5;
	/**
	 * This field initializer runs after the View super constructor, so getResources() is already
	 * usable here.
	 */
	protected final int mGrayBackgroundColor	= getResources().getColor(R.color.windowBackground);

	public MeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The Paint must exist before init, which sets antialiasing and text size on it.
		mPaint = new Paint();
		mUpdateScale = true;

		init(context, -1);
	}

	public MeterView(Context context, AttributeSet attrs, int defStyle, String s, short s1) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
		mUpdateScale = true;

		init(context, -1);
	}

	public MeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mUpdateScale = true;

		init(context, -1);
	}

	public MeterView(Context context, AttributeSet attrs, String s, short s1) {
		super(context, attrs);
		mPaint = new Paint();
		mUpdateScale = true;

		init(context, -1);
	}

	public MeterView(Context context) {
		super(context);
		mPaint = new Paint();
		mUpdateScale = true;

		init(context, -1);
	}

	public MeterView(Context context, short s) {
		super(context);
		mPaint = new Paint();
		mUpdateScale = true;

		init(context, -1);
	}

	protected void init(Context context, int attachedEnabledMeasurmentIndex) {
		mContext = context;
		mScreenDensity = getResources().getDisplayMetrics().density;

		// Setting up static variables for Meter used in various places
		mPaint.setAntiAlias(true);

		this.mAttachedEnabledMeasurmentIndex = attachedEnabledMeasurmentIndex;

		// The view is its own touch listener, and onTouch returns true, consuming every touch.
		setOnTouchListener(this);

		// Rounds dp to pixels; for example, 20 dp at density 1.5 becomes 30 px.
		mHeaderHeight = (int) (HEADER_HEIGHT * mScreenDensity + 0.5f);
		mTextSize = (int) (TEXT_SIZE * mScreenDensity + 0.5f);

		mPaint.setTextSize(mTextSize);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw header
		drawHeader(canvas);
	}

	protected void drawHeader(Canvas canvas) {

		// draw background
		mPaint = AppUtils.winSetForeColor(mPaint, Color.WHITE,
				2, Paint.Style.FILL);
		// The header band is the bottom mHeaderHeight pixels of the view, painted white.
		canvas.drawRect(0, getHeight() - mHeaderHeight, getWidth(), getHeight(), mPaint);

		if (mDataBranch != null) {
			mPaint = AppUtils.winSetForeColor(mPaint, mDataBranch.getPlotColor(), 0,
					Paint.Style.FILL);

			String strName = mDataBranch.getBranchName(true);

			// The name is centered horizontally in the plot color, with its baseline 5 px above
			// the bottom edge.
			canvas.drawText(strName, getWidth() / 2
					- AppUtils.stringWidth(mPaint, strName) / 2,
					getHeight() - 5, mPaint);

		} else {

			// draw background
			mPaint = AppUtils.winSetForeColor(mPaint, Color.WHITE,
					2, Paint.Style.FILL);
			canvas.drawRect(0, getHeight() - mHeaderHeight, getWidth(), getHeight(), mPaint);

		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Bitmap.createBitmap rejects non-positive sizes, so the view must have a non-zero width
		// and be taller than the header; both bitmaps share this size.
		mMeterWidgetBitmap = Bitmap.createBitmap(getWidth(), getHeight() - mHeaderHeight, Bitmap.Config.ARGB_8888);
		mMeterWidgetCanvas = new Canvas();
		mMeterWidgetCanvas.setBitmap(mMeterWidgetBitmap);

		mCurrentLevelBitmap = Bitmap.createBitmap(getWidth(), getHeight() - mHeaderHeight, Bitmap.Config.ARGB_8888);
		mCurrentLevelCanvas = new Canvas();
		mCurrentLevelCanvas.setBitmap(mCurrentLevelBitmap);

		mScreenHeight = SystemUtils.getScreenHeight() - SystemUtils.getStatusBarHeight() - 56 - 46;
	}
	
	/**
	 * Derives the type from the runtime class, not from meterType; an instance of none of the
	 * three subclasses ends the process through System.exit(0).
	 */
	public EnumnMeterType getTypeOfMeter(){
		// The analog meter moved to the current program (MiLABXAnalogView), so no analog meter
		// extends this class any more.
		if (this instanceof BarView){
			return EnumnMeterType.eBar;
		} else if (this instanceof DigitalView){
			return EnumnMeterType.eDigital;
		} else if (this instanceof SquareView){
			return EnumnMeterType.eSquare;
		}
		
		System.exit(0);
		return null;
	}

	/**
	 * Only stores the value; nothing here triggers a redraw.
	 */
	public void setLastSample(float lastSample) {
		mLastSample = lastSample;
	}

	public void setDataBranch(DataBranch dataBranch) {
		mDataBranch = dataBranch;
		
		if (mDataBranch != null) {
			// The branch records which meter displays it, as the meterType ordinal.
			mDataBranch.setMeterType(meterType.ordinal());
		}
	}

	public DataBranch getDataBranch() {
		return mDataBranch;
	}

	public void setUpdateScale(boolean update) {
		mUpdateScale = update;
	}

}
