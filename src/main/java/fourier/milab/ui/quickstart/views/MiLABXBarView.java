/*
 * Draws a vertical bar meter: a gray bar with a labelled scale spanning the data branch's reading
 * minimum and maximum, and a filled column whose height follows the last sample. onSizeChanged
 * derives the bar's margins, width, position and height from the view size. onDraw repaints the
 * scale into the inherited widget bitmap only while mUpdateScale is set. It clears and repaints
 * the level bitmap on every pass, then draws the two on top of each other. setLastSample and
 * setDataBranch rebuild the fill drawable: the branch's plot color, a range color when ranges
 * exist, or gray with no branch.
 */
package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.utils.AppUtils;

public class MiLABXBarView extends MiLABXMeterView{
    /**
     * Length in pixels of the tick marks drawn outside each side of the bar.
     */
    private static final float METER_TICK_LENGTH = 10;

    /**
     * Pixel height of the bar between the margins; the whole reading range maps onto it.
     */
    private float mBarHeight;
    private int mBarwidth;
    /**
     * Bottom-left corner of the bar in view pixels; its y is where the scale minimum sits.
     */
    private PointF mLeftDownPoint;

    private float mMarginTop;
    private float mMarginBottom;

    private GradientDrawable mBarDrawable;
    private GradientDrawable mScaleLineDrawable;
    private GradientDrawable mContentsDrawable;


    public MiLABXBarView(Context context) {
        super(context);
        init();
    }

    public MiLABXBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MiLABXBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without the level bitmap there is nothing to draw into, so the view draws nothing of its
        // own.
        if(mCurrentLevelBitmap == null) {
            return;
        }

        // update bitmap
        mCurrentLevelBitmap.eraseColor(Color.TRANSPARENT);
        // The scale is cached in the widget bitmap and repainted only when flagged, so redraws for
        // each new sample skip the tick loop.
        if(mUpdateScale) {
            mMeterWidgetCanvas.drawColor(Color.WHITE);
            drawScale(mMeterWidgetCanvas, Color.BLACK);
            mUpdateScale = false;
        }

        drawMeter(mCurrentLevelCanvas);

        // The level bitmap is drawn second, so the fill lies over the scale.
        canvas.drawBitmap(mMeterWidgetBitmap, 0, 0, mPaint);
        canvas.drawBitmap(mCurrentLevelBitmap, 0, 0, mPaint);

    }


    private void drawScale(Canvas canvas, int color)
    {
        // case of no data
        float minBound = 0;
        float maxBound = 10;
        // With no branch or no data, the scale runs from 0 to 10.
        if(mDataBranch != null && mDataBranch.getData().size() != 0) {
            minBound = mDataBranch.getReadingMin();
            maxBound = mDataBranch.getReadingMax();
        }

        //smooth the case when min equals max
        if(minBound == maxBound) {
            // Equal bounds would give a zero range and a division by zero below; e.g. 5..5 becomes
            // 4..6.
            minBound -= 1;
            maxBound += 1;
        }

        float range = maxBound - minBound;
        //select suitable step to show on bar, derived from the order of magnitude of the range
        double logRange = Math.log10(range);
        // The step is 2 times a power of ten one below the range's magnitude, with the magnitude
        // rounded up when the log's fraction is over 0.5. E.g. range 30 gives log 1.477, exponent
        // 0 and step 2. Range 50 gives log 1.699, exponent 1 and step 20.
        double step = Math.pow(10, (int)(Math.floor(logRange) + (logRange - (int)logRange > 0.5 ? 1 : 0)) - 1) * 2;

        int maxScale;
        // Views taller than a third of the screen allow up to 10 intervals, others 8.
        if(getHeight() > mScreenHeight / 3.0f){
            maxScale = 10;
        }
        else
        {
            maxScale = 8;
        }

        // The step doubles until the interval count fits; e.g. range 30 with step 2 gives 15
        // intervals, so the step becomes 4, giving 7.5.
        while(range / step > maxScale) {
            step *= 2;
        }

        mBarDrawable.setBounds((int)(mLeftDownPoint.x),
                (int)(mMarginTop),
                (int)(mLeftDownPoint.x + mBarwidth),
                (int)(mMarginTop + mBarHeight));
        // The bar background is drawn before the ticks so their lines lie over it. The ticks begin
        // one step above the minimum, which stays unlabelled, and stop at the last step not above
        // the maximum.
        mBarDrawable.draw(canvas);

        //draw ticks first
        for(float realCurrentValue = (float)(minBound + step) ; realCurrentValue <= maxBound ; realCurrentValue = (float)(realCurrentValue + step)) {
            //pixel position of the current value
            float pixCurrentValue = mLeftDownPoint.y - (realCurrentValue - minBound) / range * mBarHeight;

            //draw tick intersected with bar
            mScaleLineDrawable.setBounds((int) mLeftDownPoint.x,
                    (int) pixCurrentValue,
                    (int)(mLeftDownPoint.x + mBarwidth),
                    (int)pixCurrentValue + 1);
            // The one-pixel line sits at y = bottom minus (value - min) / range times the bar
            // height; e.g. on a 4..6 scale the value 6 lands at the bar top, mMarginTop.
            mScaleLineDrawable.draw(canvas);

            //draw tick on left
            AppUtils.winSetForeColor(mPaint, Color.rgb(91, 91, 91),2,Paint.Style.FILL);
            // Gray ticks reach METER_TICK_LENGTH pixels outward on both sides of the bar.
            canvas.drawRect((int)(mLeftDownPoint.x),
                    (int)(pixCurrentValue),
                    (int)(mLeftDownPoint.x - METER_TICK_LENGTH),
                    (int)(pixCurrentValue + 1), mPaint);

            //draw tick on right
            canvas.drawRect((int)(mLeftDownPoint.x + mBarwidth),
                    (int)(pixCurrentValue),
                    (int)(mLeftDownPoint.x + mBarwidth + METER_TICK_LENGTH),
                    (int)pixCurrentValue + 1, mPaint);

            // The label is rounded to two decimals, ends at the left tick and is shifted down half
            // the font height so it centres on the tick.
            String numString = AppUtils.double2String_simple(realCurrentValue,2);
            AppUtils.winSetForeColor(mPaint, Color.BLACK, 2, Paint.Style.FILL);
            int stringWidth = AppUtils.stringWidth(mPaint, numString);

            //draw text on left
            canvas.drawText(numString,
                    (mLeftDownPoint.x - METER_TICK_LENGTH - stringWidth),
                    pixCurrentValue + AppUtils.getFontHeight(mPaint) / 2,
                    mPaint);
        }
    }

    private void drawMeter(Canvas canvas)
    {
        // A last sample of -1 draws no level, leaving only the scale.
        if(mLastSample == -1)
        {
            return;
        }


        float readingMin = 0 ;
        float readingMax = 10;
        if(mDataBranch != null && mDataBranch.getData().size() != 0) {
            readingMin = mDataBranch.getReadingMin();
            readingMax = mDataBranch.getReadingMax();
        }
        if(readingMin == readingMax){
            readingMin-=1;
            readingMax+=1;
        }
        float range = readingMax - readingMin;

        // Level height in pixels; e.g. sample 5 on a 4..6 scale fills half of mBarHeight.
        float readingLevel = (float)((mLastSample - readingMin) / range * mBarHeight);

        // The fill covers the middle three quarters of the bar width and rises from the bar's
        // bottom edge, mLeftDownPoint.y.
        mContentsDrawable.setBounds((int)(mLeftDownPoint.x + 0.125 * mBarwidth),
                (int)(getHeight() - mHeaderHeight - mMarginBottom - readingLevel),
                (int)(mLeftDownPoint.x + 0.875* mBarwidth),
                (int)(getHeight() - mHeaderHeight - mMarginBottom));

        int sensorColor;
        if(mDataBranch != null && mDataBranch.getData().size() != 0){
            sensorColor = mDataBranch.getPlotColor();
        }
        else{
            sensorColor = Color.rgb(91, 91, 91);
        }
        AppUtils.winSetForeColor(mPaint, sensorColor, 2, Paint.Style.FILL);
        mContentsDrawable.draw(canvas);

        if(mDataBranch !=null){
            // The content description gives accessibility services the branch name and the current
            // sample.
            setContentDescription("Bar meter view: "
                    + mDataBranch.getBranchName(false)
                    + ": "
                    + mLastSample);
        }else{
            setContentDescription("Bar meter view");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes are ignored: the geometry keeps its last values and the base class is not
        // told of the change.
        if(w == 0 || h == 0) {
            return;
        }
        super.onSizeChanged(w, h, oldw, oldh);

        // Margins take 12.5% of the height at the top and 5% at the bottom. The bar is 20% of the
        // width and starts at 40%, so it is centred.
        mMarginTop = (float)(getHeight() * 0.125);
        mMarginBottom = (float)(getHeight() * 0.05);
        mBarwidth = (int)(getWidth() * 0.2);
        mLeftDownPoint = new PointF((float)(getWidth() * 0.4),
                getHeight() - mHeaderHeight - mMarginBottom);
        // E.g. a height of 400 with a 40-pixel header gives margins of 50 and 20 and a bar height
        // of 290.
        mBarHeight = getHeight() - mHeaderHeight - mMarginBottom - mMarginTop;
    }


    /**
     * Builds single-color gradients for the bar, the scale lines and the first fill, and marks the
     * meter type as bar.
     */
    private void init() {
        mBarDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(197, 197, 197), Color.rgb(197, 197, 197)});
        mBarDrawable.setShape(GradientDrawable.RECTANGLE);
        mBarDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        mScaleLineDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(77, 77, 77), Color.rgb(123, 123, 123)});
        mScaleLineDrawable.setShape(GradientDrawable.RECTANGLE);
        mScaleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(0, 153, 204), Color.rgb(51, 181, 229)});
        mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
        mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        meterType = EnumnMeterType.eBar;
        setFocusable(true);
    }

    @Override
    public void setLastSample(float lastSample) {
        super.setLastSample(lastSample);
        // The fill is rebuilt after the base class stores the sample, so a range color, when
        // ranges exist, is chosen again for each sample.
        if(mDataBranch != null){
            int sensorColor = mDataBranch.getPlotColor();
            if(isExistRanges()){
                sensorColor = getColorForRange();
            }
            mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{sensorColor, sensorColor});
            mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
            mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        }else{
            // With no branch, the fill is the same gray as the empty bar.
            mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(197, 197, 197), Color.rgb(197, 197, 197)});
            mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
            mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        }
    }

    @Override
    public void setDataBranch(MiLABXDataBranch branch) {
        super.setDataBranch(branch);
        // The same color rule as setLastSample, applied when the branch changes.
        if(mDataBranch != null) {
            int sensorColor = mDataBranch.getPlotColor();
            if(isExistRanges()){
                sensorColor = getColorForRange();
            }
            mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{sensorColor, sensorColor});
            mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
            mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        }
        else {
            mContentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(197, 197, 197), Color.rgb(197, 197, 197)});
            mContentsDrawable.setShape(GradientDrawable.RECTANGLE);
            mContentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        }

    }
}
