package fourier.chart.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import fourier.chart.components.IMarker;
import fourier.chart.components.XAxis;
import fourier.chart.data.ChartData;
import fourier.chart.data.Entry;
import fourier.chart.highlight.Highlight;
import fourier.chart.highlight.IHighlighter;
import fourier.chart.interfaces.datasets.IDataSet;
import fourier.chart.listener.ChartTouchListener;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawLineChartTouchListener;
import fourier.chart.listener.OnDrawListener;
import fourier.chart.renderer.DataRenderer;
import fourier.chart.utils.Utils;
import fourier.chart.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * Base of the charts: holds the data, the x axis, the chart-wide viewport, the per-axis viewports
 * that the subclass fills, the highlights (two cursors, a sync cursor and a compare line) and the
 * listeners.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {

    private static final String LOG_TAG = "fourier.chart";

    protected T mData = null;

    protected XAxis mXAxis;

    /**
     * Chart-wide viewport; the content rectangle every axis shares.
     */
    protected ViewPortHandler mViewPortHandler;

    /**
     * One viewport per y axis, index-aligned with the axis lists of the subclass.
     */
    protected ArrayList<ViewPortHandler> mLeftViewPortHandlerList;
    protected ArrayList<ViewPortHandler> mRightViewPortHandlerList;

    protected DataRenderer mRenderer;

    protected ChartTouchListener mChartTouchListener;

    protected IHighlighter mHighlighter;

    protected OnDrawListener mDrawListener;

    protected OnDrawLineChartTouchListener mDrawLineChartTouchListener;

    /**
     * In draw-line mode touches go to the draw-line listener instead of zooming and selecting.
     */
    protected boolean mDrawLineModeOn = false;

    protected boolean mTouchEnabled = true;

    /**
     * The two cursors; a slot is null when that cursor is not placed, and the array is null when
     * neither is.
     */
    public Highlight[] mIndicesToHighlight;

    /**
     * Cursor that follows video playback.
     */
    public Highlight mSyncHighlighted;

    /**
     * Vertical line drawn while comparing shared experiments.
     */
    public Highlight verticalHighLight;

    public boolean mIsSyncOn = false;

    public boolean mIsShareToCompare = false;

    /**
     * Set when the user scales a y axis by touch, so the caller stops scaling it automatically.
     */
    public boolean mIsManualScale = false;

    protected int mMaxNumberHighLights = 2;

    protected boolean mHighLightPerTapEnabled = true;

    private boolean mDragDecelerationEnabled = true;

    private float mDragDecelerationFrictionCoef = 0.9f;

    protected boolean mLogEnabled = false;

    protected IMarker mMarker;

    protected OnChartValueSelectedListener mSelectionListener;

    protected OnChartGestureListener mGestureListener;

    private float mExtraTopOffset = 0f, mExtraRightOffset = 0f, mExtraBottomOffset = 0f, mExtraLeftOffset = 0f;

    /**
     * Largest distance in pixels between a touch and the value it selects.
     */
    protected float mMaxHighlightDistance = 0f;

    protected Paint mInfoPaint;

    private final String mNoDataText = "No chart data available.";

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Creates the viewports and the x axis. Runs from the constructor, before the fields of
     * subclasses are initialised.
     */
    protected void init() {
        // A ViewGroup skips onDraw unless this is cleared, and then the chart and the no-data
        // notice would never be drawn.
        setWillNotDraw(false);
        // Runs before the dp conversions below and before new XAxis, whose offsets are converted
        // from dp when its fields are set.
        Utils.init(getContext());

        mViewPortHandler = new ViewPortHandler();
        mLeftViewPortHandlerList = new ArrayList<ViewPortHandler>();
        mRightViewPortHandlerList = new ArrayList<ViewPortHandler>();
        mXAxis = new XAxis();

        // 500 dp, so a tap selects values that lie well away from the finger.
        mMaxHighlightDistance = Utils.convertDpToPixel(500f);

        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public void setData(T data) {
        mData = data;
        // Only data that is present is processed. Invalidation still happens for null, so the
        // no-data notice replaces the chart.
        if (data != null) {
            if (mLogEnabled)
                Log.i(LOG_TAG, "Data set: " + data.getDataSetCount() + " data sets, " + data.getEntryCount() + " entries");
            notifyDataSetChanged();
        }
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /**
     * Drops the data and the highlights.
     */
    public void clear() {
        mData = null;
        // The cursors point into the old data, so they go with it.
        mIndicesToHighlight = null;
        invalidate();
    }

    public abstract void notifyDataSetChanged();

    protected abstract void calcMinMax();

    protected abstract void calculateOffsets();

    /**
     * Makes the highlighter used for touches, when none is set.
     */
    protected abstract IHighlighter createHighlighter();

    /**
     * Pixel position of the entry a highlight points at, or null.
     */
    public abstract float[] getMarkerPosition(Highlight highlight);

    /**
     * Without data only a notice is drawn. With data the axis ranges follow the data (ends set by
     * the caller stay) and the matrices follow the axes, so axis changes show on the next frame.
     * Viewports of axes added since the last size change get the chart's size first.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        // Sizes come first, then ranges, then offsets, so the matrices are built from this frame's
        // ranges and sizes.
        syncAxisViewPortSizes();
        calcMinMax();
        calculateOffsets();
    }

    private void syncAxisViewPortSizes() {
        float w = getWidth(), h = getHeight();
        // Before the first layout the size is 0. The axis viewports keep their size until there is
        // a real one.
        if (w <= 0f || h <= 0f)
            return;
        // A copy holding both sides, so left and right viewports are handled in one loop.
        ArrayList<ViewPortHandler> handlers = new ArrayList<>(mLeftViewPortHandlerList);
        handlers.addAll(mRightViewPortHandlerList);
        for (ViewPortHandler handler : handlers) {
            // Set only on a change, so an unchanged size leaves the viewport untouched.
            if (handler.getChartWidth() != w || handler.getChartHeight() != h)
                handler.setChartDimens(w, h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default 50 dp (100 px at density 2). resolveSize takes the exact size when one is given,
        // caps the default at an at-most size, and uses the default when unconstrained.
        int size = (int) Utils.convertDpToPixel(50f);
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child, such as an overlay, covers the whole chart.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, right - left, bottom - top);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A size of 0 is ignored, so the viewport keeps its last real size.
        if (w > 0 && h > 0)
            mViewPortHandler.setChartDimens(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The highlight for the value nearest to the touch point, or null. A dataSetIndex of 0 or
     * more limits the search to that data set.
     */
    public Highlight getHighlightByTouchPoint(float x, float y, int dataSetIndex) {
        if (mData == null)
            return null;
        if (mHighlighter == null)
            mHighlighter = createHighlighter();
        return mHighlighter == null ? null : mHighlighter.getHighlight(x, y, dataSetIndex);
    }

    /**
     * True when at least one cursor is placed.
     */
    public boolean valuesToHighlight() {
        if (mIndicesToHighlight == null)
            return false;
        for (Highlight h : mIndicesToHighlight)
            if (h != null)
                return true;
        return false;
    }

    /**
     * Replaces all cursors; null removes them.
     */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /**
     * Places a cursor on the value the highlight points at, without telling the listener.
     */
    public void highlightValue(Highlight high) {
        highlightValue(high, false);
    }

    /**
     * Places a cursor on the value the highlight points at: on a cursor already at that value,
     * else in the first free cursor, else instead of the cursor nearest in x. A null highlight
     * removes all cursors. A highlight whose value does not exist changes nothing.
     */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high == null) {
            mIndicesToHighlight = null;
        } else {
            // Without data no entry is found, so nothing changes and the listener is not called.
            e = mData == null ? null : mData.getEntryForHighlight(high);
            if (e == null)
                return;
            IDataSet set = mData.getDataSetForHighlight(high);
            // Stores the entry's current index in its data set, so the cursor follows the entry
            // rather than an old position.
            if (set != null)
                high.setEntryIndex(set.getEntryIndex(e));
            placeHighlight(high);
        }

        if (mLogEnabled)
            Log.i(LOG_TAG, "Highlighted: " + high);

        if (callListener && mSelectionListener != null) {
            if (high == null)
                mSelectionListener.onNothingSelected();
            else
                mSelectionListener.onValueSelected(e, high, false);
        }
        invalidate();
    }

    /**
     * Puts the highlight into a cursor slot and returns the slot.
     */
    protected int placeHighlight(Highlight high) {
        // Limited to 1 or 2 whatever was set: 5 gives 2, 0 gives 1.
        int max = Math.max(1, Math.min(2, mMaxNumberHighLights));
        // Always a new array of 2, so an array a caller got from getHighlighted no longer changes.
        // Longer arrays are cut to 2.
        Highlight[] slots = new Highlight[2];
        if (mIndicesToHighlight != null)
            System.arraycopy(mIndicesToHighlight, 0, slots, 0, Math.min(2, mIndicesToHighlight.length));
        // With max 1, a second cursor left from before is removed.
        for (int i = max; i < slots.length; i++)
            slots[i] = null;
        mIndicesToHighlight = slots;

        // A cursor already on that value is replaced in its own slot, so the value never gets two
        // cursors.
        for (int i = 0; i < max; i++) {
            if (slots[i] != null && slots[i].equalTo(high)) {
                slots[i] = high;
                return i;
            }
        }
        for (int i = 0; i < max; i++) {
            if (slots[i] == null) {
                slots[i] = high;
                return i;
            }
        }
        // All slots are full here. The cursor nearest in x is replaced, and on a tie the lower
        // slot goes. Cursors at x 2 and 8 with a new one at 6 give slot 1 (distance 2 against 4).
        int nearest = 0;
        for (int i = 1; i < max; i++) {
            if (Math.abs(slots[i].getX() - high.getX()) < Math.abs(slots[nearest].getX() - high.getX()))
                nearest = i;
        }
        slots[nearest] = high;
        return nearest;
    }

    /**
     * Removes the cursor in the given slot; the array becomes null when no cursor is left.
     */
    public void removeHighlight(int slot) {
        if (mIndicesToHighlight == null || slot < 0 || slot >= mIndicesToHighlight.length)
            return;
        // Changed in place, so an array held from getHighlighted sees the removal.
        mIndicesToHighlight[slot] = null;
        if (!valuesToHighlight())
            mIndicesToHighlight = null;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    public void setHighlighted(Highlight[] highlighted) {
        // Unlike highlightValues, this does not redraw.
        mIndicesToHighlight = highlighted;
    }

    /**
     * How many cursors a tap can place (1 or 2).
     */
    public void setMaxNumberHighLights(int max) {
        // Stored as given. placeHighlight limits it to 1 or 2 when used.
        mMaxNumberHighLights = max;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighLightPerTapEnabled;
    }

    public float getMaxHighlightDistance() {
        return mMaxHighlightDistance;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public boolean isDragDecelerationEnabled() {
        return mDragDecelerationEnabled;
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    /**
     * How much of its speed a fling keeps per step, 0 (stops at once) to below 1.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        // 1 or more would never slow a fling, so it is capped below 1: 1.5 gives 0.999, and -0.3
        // gives 0.
        if (coef < 0f)
            coef = 0f;
        if (coef >= 1f)
            coef = 0.999f;
        mDragDecelerationFrictionCoef = coef;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public OnChartValueSelectedListener getOnChartValueSelectedListener() {
        return mSelectionListener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    public void setOnDrawListener(OnDrawListener listener) {
        mDrawListener = listener;
    }

    public void setOnDrawLineChartTouchListener(OnDrawLineChartTouchListener listener) {
        mDrawLineChartTouchListener = listener;
    }

    public void setDrawLineModeOn(boolean on) {
        mDrawLineModeOn = on;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public float getXChartMin() {
        return mXAxis.mAxisMinimum;
    }

    public float getXChartMax() {
        return mXAxis.mAxisMaximum;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public RectF getContentRect() {
        return mViewPortHandler.getContentRect();
    }

    public float getExtraTopOffset() {
        return mExtraTopOffset;
    }

    public float getExtraRightOffset() {
        return mExtraRightOffset;
    }

    public float getExtraBottomOffset() {
        return mExtraBottomOffset;
    }

    public float getExtraLeftOffset() {
        return mExtraLeftOffset;
    }
}
