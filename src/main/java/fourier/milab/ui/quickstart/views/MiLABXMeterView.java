/*
 * Base view for meter widgets, which draws a header strip along the bottom edge showing the data
 * branch's name. When the view's size changes, it allocates two offscreen bitmaps that cover the
 * view minus that strip, and subclasses draw into them. It also holds the latest sample and its
 * data branch. From these it picks a color by finding which of the branch's view ranges contains
 * the sample.
 */
package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvatra.lab_mate.SensorViewRange;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;

public class MiLABXMeterView extends View implements View.OnTouchListener {

    /**
     * Sizes in dp, converted to pixels in init.
     */
    protected static final int TEXT_SIZE = 13;
    protected static final int HEADER_HEIGHT = 20;

    public enum EnumnMeterType {
        eGuage, eBar, eDigital, eSquare, eAnalog
    }

    /**
     * Every constructor sets this to -1 through init.
     */
    public int mAttachedEnabledMeasurmentIndex;

    /**
     * Static, so all meter views share one value; each new instance's init recomputes it from that
     * instance's density.
     */
    protected static int mHeaderHeight;

    protected static int mTextSize;

    protected EnumnMeterType meterType;

    /**
     * Latest value, drawn by subclasses and used for the range color lookup.
     */
    protected float mLastSample;

    protected Context mContext;

    protected MiLABXDataBranch mDataBranch;

    protected Paint mPaint = new Paint();

    protected Bitmap mMeterWidgetBitmap;
    protected Canvas mMeterWidgetCanvas;

    protected Bitmap mCurrentLevelBitmap;
    protected Canvas mCurrentLevelCanvas;

    /**
     * Set to true whenever the bitmaps are recreated; setUpdateScale lets callers change it.
     */
    protected boolean mUpdateScale = true;

    protected float mScreenDensity = 1.0f;
    /**
     * Usable screen height computed in onSizeChanged; MiLABXDigitalView compares its own height
     * against a third of it.
     */
    protected float mScreenHeight;

    protected final int mOrangeColor = 0xFFC5C5C5;
    protected final int mGrayBackgroundColor = 0xFFFFFFFF;

    public MiLABXMeterView(Context context) {
        super(context);
        init(context, -1);
    }

    public MiLABXMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, -1);
    }

    public MiLABXMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, -1);
    }

    /**
     * Returns the subclass's type as a number, e.g. eDigital gives 2, the same index the settings
     * popup writes for its digital choice.
     */
    public int getMeterType() {
        return meterType.ordinal();
    }


    protected void init(Context context, int attachedEnabledMeasurmentIndex) {

        mContext = context;
        mScreenDensity = getResources().getDisplayMetrics().density;
        mPaint.setAntiAlias(true);
        mAttachedEnabledMeasurmentIndex = attachedEnabledMeasurmentIndex;
        setOnTouchListener(this);
        // Converts dp to pixels with rounding, e.g. at density 3.0 the header is 20*3+0.5 = 60.5,
        // stored as 60, and the text size becomes 39.
        mHeaderHeight = (int) (HEADER_HEIGHT * mScreenDensity + 0.5f);
        mTextSize = (int) (TEXT_SIZE * mScreenDensity + 0.5f);
        mPaint.setTextSize(mTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHeader(canvas);
    }

    protected void drawHeader(Canvas canvas) {
        // Fills the bottom mHeaderHeight pixels with a faint translucent gray. With a branch, its
        // name is centered with the baseline 5 px above the bottom edge; without one, the strip is
        // painted white.
        mPaint = AppUtils.winSetForeColor(mPaint, 0x0FCCCCCC, 2, Paint.Style.FILL);
        canvas.drawRect(0, getHeight() - mHeaderHeight, getWidth(), getHeight(), mPaint);
        if (mDataBranch != null) {
            mPaint = AppUtils.winSetForeColor(mPaint, mDataBranch.getPlotColor(), 0, Paint.Style.FILL);
            String measurementTitle = mDataBranch.getBranchName(true);
            int stringWidthSize = AppUtils.stringWidth(mPaint, measurementTitle);
            canvas.drawText(measurementTitle, (getWidth() / 2) - (stringWidthSize / 2), getHeight() - 5, mPaint);
        } else {
            mPaint = AppUtils.winSetForeColor(mPaint, Color.WHITE, 2, Paint.Style.FILL);
            canvas.drawRect(0, getHeight() - mHeaderHeight, getWidth(), getHeight(), mPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;

        }
        // Returns true for every action, so this listener consumes each touch event.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Bitmap.createBitmap throws on a zero dimension, so such sizes keep the previous bitmaps.
        if (w == 0 || h == 0) {
            return;
        }
        // Both bitmaps cover the view minus the header strip, so subclasses that draw them at 0,0
        // leave the header visible.
        mMeterWidgetBitmap = Bitmap.createBitmap(getWidth(), getHeight() - mHeaderHeight, Bitmap.Config.ARGB_8888);
        mMeterWidgetCanvas = new Canvas();
        mMeterWidgetCanvas.setBitmap(mMeterWidgetBitmap);
        mCurrentLevelBitmap = Bitmap.createBitmap(getWidth(), getHeight() - mHeaderHeight, Bitmap.Config.ARGB_8888);
        mCurrentLevelCanvas = new Canvas();
        mCurrentLevelCanvas.setBitmap(mCurrentLevelBitmap);
        mScreenHeight = SystemUtils.getScreenHeight() - SystemUtils.getStatusBarHeight() - 56 - 46;
        mUpdateScale = true;
    }

    public void setLastSample(float sample) {
        this.mLastSample = sample;
    }

    public void setDataBranch(MiLABXDataBranch dataBranch) {
        this.mDataBranch = dataBranch;
    }

    public MiLABXDataBranch getDataBranch(){
        return mDataBranch;
    }

    public void setUpdateScale(boolean updateScale) {
        mUpdateScale = updateScale;
    }

    public int getColorForRange() {
        // With no ranges, a fixed fallback color is returned.
        if (mDataBranch == null || mDataBranch.getViewRanges() == null || mDataBranch.getViewRanges().isEmpty()) {
            return Color.parseColor("#7BC143");
        }
        // Ranges are taken in list order. Each range runs from its min to the next range's min,
        // and the last runs to the sensor maximum. Both ends are inclusive, so a sample on a
        // boundary takes the earlier range. E.g. with mins 0 and 10 and a maximum of 50, a sample
        // of 10 gets the first color, 30 the second and 60 the fallback.
        for (int i = 0; i < mDataBranch.getViewRanges().size(); i++) {
            SensorViewRange viewRange = mDataBranch.getViewRanges().get(i);
            float maxRange;
            if (i == mDataBranch.getViewRanges().size() - 1) {
                maxRange = mDataBranch.getSensorMaximum();
            } else {
                maxRange = mDataBranch.getViewRanges().get(i + 1).getMin();
            }
            if (mLastSample >= viewRange.getMin() && mLastSample <= maxRange) {
                return Color.parseColor(viewRange.getColor());
            }
        }
        return Color.parseColor("#7BC143");
    }

    public boolean isExistRanges() {
        // Uses the same test as the fallback guard in getColorForRange; callers use it to decide
        // whether range colors apply.
        return mDataBranch != null && mDataBranch.getViewRanges() != null && !mDataBranch.getViewRanges().isEmpty();
    }
}
