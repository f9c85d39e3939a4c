package fourier.chart.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fourier.chart.components.XAxis.XAxisPosition;
import fourier.chart.components.YAxis;
import fourier.chart.components.YAxis.AxisDependency;
import fourier.chart.data.BarLineScatterCandleBubbleData;
import fourier.chart.data.CombinedData;
import fourier.chart.data.Entry;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import fourier.chart.interfaces.datasets.IDataSet;
import fourier.chart.listener.BarLineChartTouchListener;
import fourier.chart.renderer.XAxisRenderer;
import fourier.chart.renderer.YAxisRenderer;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Transformer;
import fourier.chart.utils.Utils;
import fourier.chart.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * Each side keeps four lists that must stay index-aligned: left axis i uses left transformer i,
 * renderer i and viewport handler i, and the right side works the same way. Only addLeftYAxis and
 * addRightYAxis grow these lists, adding one entry to each per call. After init or resetAndClean,
 * index 0 exists on both sides, and many methods read index 0 without checking size.
 */
public abstract class BarLineChartBase<T extends BarLineScatterCandleBubbleData<? extends IBarLineScatterCandleBubbleDataSet<? extends Entry>>>
        extends Chart<T> implements BarLineScatterCandleBubbleDataProvider {

    private boolean updateAlways = false;

    /**
     * Static, so one pair is shared by every chart instance.
     */
    public static long sTime;
    public static long eTime;

    public void setUpdateAlways(boolean argUpdateAlways) {
        updateAlways = argUpdateAlways;
    }

    public boolean getUpdateAlways() {
        return updateAlways;
    }

    public void resetAndClean(boolean argIsClean) {
        // Empties every per-axis list and drops the renderer, touch listener and highlighter.
        // buildComponents then restores exactly one axis per side, so settings made on earlier
        // axes are lost.
        this.mAxisLeftList.clear();
        this.mLeftAxisTransformerList.clear();
        this.mAxisRendererLeftList.clear();
        this.mLeftViewPortHandlerList.clear();
        this.mAxisRightList.clear();
        this.mRightAxisTransformerList.clear();
        this.mAxisRendererRightList.clear();
        this.mRightViewPortHandlerList.clear();
        this.mXAxisRenderer = null;
        this.mChartTouchListener = null;
        this.mHighlighter = null;
        buildComponents();
    }

    /**
     * the maximum number of entries to which values will be drawn
     * (entry numbers greater than this value will cause value-labels to disappear)
     */
    protected int mMaxVisibleCount = 100;


    /**
     * flag that indicates if a custom viewport offset has been set
     */
    private boolean mCustomViewPortEnabled = false;

    /**
     * the y-axes on the left and on the right side of the chart
     */
    protected ArrayList<YAxis> mAxisLeftList;
    protected ArrayList<YAxis> mAxisRightList;

    /**
     * the transformer used to transform values to screen pixels and vice
     * versa
     */
    protected ArrayList<Transformer> mLeftAxisTransformerList;
    protected ArrayList<Transformer> mRightAxisTransformerList;

    /**
     * renderer for the x-axis
     */
    protected XAxisRenderer mXAxisRenderer;

    protected ArrayList<YAxisRenderer> mAxisRendererLeftList;
    protected ArrayList<YAxisRenderer> mAxisRendererRightList;

    protected boolean mPinchZoomEnabled = false;

    /**
     * flag that indicates if double tap zoom is enabled or not
     */
    protected boolean mDoubleTapToZoomEnabled = true;

    /**
     * flag that indicates if highlighting per dragging over a fully zoomed out
     * chart is enabled
     */
    protected boolean mHighlightPerDragEnabled = true;

    /**
     * flag that indicates if dragging is enabled across the x-axis
     */
    private boolean mDragXEnabled = true;

    /**
     * flag that indicates if dragging is enabled across the y-axis
     */
    private boolean mDragYEnabled = true;

    /**
     * flag that indicates if scaling is enabled across the x-axis
     */
    private boolean mScaleXEnabled = true;

    /**
     * flag that indicates if scaling is enabled across the y-axis
     */
    private boolean mScaleYEnabled = true;

    /**
     * In dp; converted to pixels each time the offsets are calculated.
     */
    protected float mMinOffset = 15.f;

    /**
     * buffer for extra offsets added to the view-port
     */
    private RectF mOffsetsBuffer = new RectF();

    protected Matrix mFitScreenMatrixBuffer = new Matrix();

    /**
     * Constructor for initialization in code.
     *
     * @param context
     */
    public BarLineChartBase(Context context) {
        super(context);
    }

    /**
     * Constructor for initialization in xml.
     *
     * @param context
     * @param attrs
     */
    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // buildComponents reads mViewPortHandler and mXAxis, so both must already be set when it
        // runs.
        super.init();
        mAxisLeftList = new ArrayList<YAxis>();
        mLeftAxisTransformerList = new ArrayList<Transformer>();
        mAxisRendererLeftList = new ArrayList<YAxisRenderer>();
        mAxisRightList = new ArrayList<YAxis>();
        mRightAxisTransformerList = new ArrayList<Transformer>();
        mAxisRendererRightList = new ArrayList<YAxisRenderer>();
        buildComponents();

    }

    /**
     * Adds one left axis with its own ViewPortHandler. The transformer and renderer share that
     * handler, and each left list gets one entry so indices stay aligned.
     */
    void addLeftYAxis() {
        YAxis mAxisLeft = new YAxis(AxisDependency.LEFT);
        ViewPortHandler mLeftViewPortHandler = new ViewPortHandler();
        mLeftViewPortHandlerList.add(mLeftViewPortHandler);
        mAxisLeftList.add(mAxisLeft);
        Transformer mLeftAxisTransformer = new Transformer(mLeftViewPortHandler);
        mLeftAxisTransformerList.add(mLeftAxisTransformer);
        YAxisRenderer mAxisRendererLeft = new YAxisRenderer(mLeftViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mAxisRendererLeftList.add(mAxisRendererLeft);
    }

    void addRightYAxis() {
        YAxis mAxisRight = new YAxis(AxisDependency.RIGHT);
        ViewPortHandler mRightViewPortHandler = new ViewPortHandler();
        mRightViewPortHandlerList.add(mRightViewPortHandler);
        mAxisRightList.add(mAxisRight);
        Transformer mRightAxisTransformer = new Transformer(mRightViewPortHandler);
        mRightAxisTransformerList.add(mRightAxisTransformer);
        YAxisRenderer mAxisRendererRight = new YAxisRenderer(mRightViewPortHandler, mAxisRight, mRightAxisTransformer);
        mAxisRendererRightList.add(mAxisRendererRight);
    }

    void buildComponents(){
        addLeftYAxis();
        addRightYAxis();
        // The x-axis renderer draws with the chart-wide handler but converts values with left axis
        // 0's transformer, so x labels follow that axis's matrices.
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformerList.get(0));
        // The touch listener is bound to the chart-wide touch matrix.
        mChartTouchListener = new BarLineChartTouchListener(this, mViewPortHandler.getMatrixTouch(), 3f);
    }

    Long lastDrawDate = System.currentTimeMillis();
    @Override
    public void invalidate() {
        Long cTime = System.currentTimeMillis();
        // The +1 keeps the divisor above zero when two calls land in the same millisecond; a 15 ms
        // gap gives 1000 / 16 = 62.
        long realFps = (long) (1000 / (float) (cTime - lastDrawDate + 1));
        lastDrawDate = cTime;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Axis values are recomputed for every enabled axis on each frame, but only index 0 on
        // each side draws lines and labels. Grid lines come from the x-axis and left axis 0. Lines
        // and grids are drawn before the data so the data is painted over them.
        super.onDraw(canvas);

        for(int i=0; i<mAxisLeftList.size(); i++)
            if (mAxisLeftList.get(i).isEnabled()){
                mAxisRendererLeftList.get(i).
                        computeAxis(mAxisLeftList.get(i).mAxisMinimum,
                                mAxisLeftList.get(i).mAxisMaximum,
                                mAxisLeftList.get(i).isInverted());
            }

        for(int i=0; i<mAxisRightList.size(); i++)
            if (mAxisRightList.get(i).isEnabled()){
                mAxisRendererRightList.get(i).
                        computeAxis(mAxisRightList.get(i).mAxisMinimum,
                                mAxisRightList.get(i).mAxisMaximum,
                                mAxisRightList.get(i).isInverted());
            }

        if (mXAxis.isEnabled())
            mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, false);

        mXAxisRenderer.renderAxisLine(canvas);
        // Index 0 must exist; an empty axis list throws here.
        if (mAxisLeftList.get(0).isEnabled())
            mAxisRendererLeftList.get(0).renderAxisLine(canvas);
        if (mAxisRightList.get(0).isEnabled())
            mAxisRendererRightList.get(0).renderAxisLine(canvas);

        mXAxisRenderer.renderGridLines(canvas);
        if (mAxisLeftList.get(0).isEnabled())
            mAxisRendererLeftList.get(0).renderGridLines(canvas);

        // make sure the data cannot be drawn outside the content-rect
        int clipRestoreCount = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());

        mRenderer.drawData(canvas);

        // updateAlways forces the highlight pass on every frame regardless of the other
        // conditions.
        if (valuesToHighlight() || mSyncHighlighted != null || mIsSyncOn|| updateAlways){
            mRenderer.drawHighlighted(canvas, mIndicesToHighlight, mSyncHighlighted);
        }

        // A second highlight pass, still inside the clip, that draws only verticalHighLight.
        if (mIsShareToCompare && verticalHighLight!=null) {
            mRenderer.drawHighlighted(canvas, null, verticalHighLight);
        }

        // restore canvas, causes no more clipping
        canvas.restoreToCount(clipRestoreCount);

        // Labels are drawn after the clip is restored so they can sit in the offset area outside
        // the content rectangle.
        mXAxisRenderer.renderAxisLabels(canvas);
        if (mAxisLeftList.get(0).isEnabled())
            mAxisRendererLeftList.get(0).renderAxisLabels(canvas);
        if (mAxisRightList.get(0).isEnabled())
            mAxisRendererRightList.get(0).renderAxisLabels(canvas);
        // Called once per frame after all drawing, with a null argument.
        if (mDrawListener!=null)
            mDrawListener.onDrawFinished(null);
    }

    /**
     * Each enabled axis maps values to pixels using the shared x range and its own y range. With x
     * running from 0 over a range of 100, two axes with y ranges of -10..10 and 0..100 place the
     * same y value at different heights. Disabled axes keep whatever matrix they had.
     */
    protected void prepareValuePxMatrix() {

        for(int i=0; i<mAxisLeftList.size(); i++)
            if(mAxisLeftList.get(i).isEnabled() == false)continue;
            else{
                mLeftAxisTransformerList.get(i).prepareMatrixValuePx(  mXAxis.mAxisMinimum,
                        mXAxis.mAxisRange,
                        mAxisLeftList.get(i).mAxisRange,
                        mAxisLeftList.get(i).mAxisMinimum);
        }

        for(int i=0; i<mAxisRightList.size(); i++)
            if(mAxisRightList.get(i).isEnabled() == false)continue;
            else{
                mRightAxisTransformerList.get(i).prepareMatrixValuePx(mXAxis.mAxisMinimum,
                        mXAxis.mAxisRange,
                        mAxisRightList.get(i).mAxisRange,
                        mAxisRightList.get(i).mAxisMinimum);
            }
    }

    /**
     * Rebuilt only for enabled axes; each axis's inverted flag flips its own offset matrix.
     */
    protected void prepareOffsetMatrix() {
        for(int i=0; i<mAxisLeftList.size(); i++)
            if(mAxisLeftList.get(i).isEnabled() == false)continue;
            else              mLeftAxisTransformerList.get(i).prepareMatrixOffset(mAxisLeftList.get(i).isInverted());
        for(int i=0; i<mAxisRightList.size(); i++)
            if(mAxisRightList.get(i).isEnabled() == false)continue;
            else              mRightAxisTransformerList.get(i).prepareMatrixOffset(mAxisRightList.get(i).isInverted());
    }

    @Override
    public void notifyDataSetChanged() {

        // The order is buffers, then data ranges, then axis entries for those ranges, then
        // offsets, so the offsets are based on freshly computed axes.
        if (mRenderer != null){
            mRenderer.initBuffers();
        }

        calcMinMax();

         for(int i=0; i<mAxisLeftList.size(); i++)
            if (mAxisLeftList.get(i).isEnabled()) {
                mAxisRendererLeftList.get(i).computeAxis(mAxisLeftList.get(i).mAxisMinimum, mAxisLeftList.get(i).mAxisMaximum, mAxisLeftList.get(i).isInverted());
            }

        for(int i=0; i<mAxisRightList.size(); i++)
            if (mAxisRightList.get(i).isEnabled()) {
                mAxisRendererRightList.get(i).computeAxis(mAxisRightList.get(i).mAxisMinimum, mAxisRightList.get(i).mAxisMaximum, mAxisRightList.get(i).isInverted());
        }

        // The x-axis is recomputed even when disabled, unlike in onDraw.
        mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, false);

        calculateOffsets();
    }

    @Override
    public float[] getXRTRange() {
        if (mXAxisRenderer != null)
        return mXAxisRenderer.getXRange();
        else
            return null;
    }

    @Override
    public float[] getYRTRange(AxisDependency flag, int idx) {
        // Any dependency other than LEFT goes to the right side. idx is not range-checked.
        if (flag == AxisDependency.LEFT)
                return getRendererLeftYAxis(idx).getYRange();
        else
                return getRendererRightYAxis(idx).getYRange();
    }

    @Override
    public void setCanXZoomOut(boolean canzoomOut) {
        mCanXZoomOut = canzoomOut;
    }

    @Override
    public void setCanXZoomIn(boolean canZoomIn) {
        mCanXZoomIn = canZoomIn;
    }

    @Override
    public boolean getCanXZoomOut() {
        return mCanXZoomOut;
    }

    @Override
    public boolean getCanXZoomIn() {
        return mCanXZoomIn;
    }

    /**
     * Both default to true.
     */
    boolean mCanXZoomOut = true;
    boolean mCanXZoomIn = true;

    @Override
    protected void calcMinMax() {

        if (mData == null) return;

        // These checks treat the data as empty and leave every axis with its previous range. Data
        // whose largest x is exactly 0 is treated the same way.
        if (mData.getXMax() == 0.0f || mData.getXMin() == Float.MAX_VALUE || mData.getXMax() == Float.MIN_VALUE) return;

        mXAxis.calculate(mData.getXMin(), mData.getXMax());

        // calculate for the left axis
        for(int i=0; i<mAxisLeftList.size(); i++)
            if (mAxisLeftList.get(i).isEnabled()) {
                // Every enabled axis on a side gets the same min and max, taken from that side's
                // dependency. The axis index does not select a subset of data sets.
                mAxisLeftList.get(i).calculate(mData.getYMin(AxisDependency.LEFT), mData.getYMax(AxisDependency.LEFT));
            }

        for(int i=0; i<mAxisRightList.size(); i++)
            if (mAxisRightList.get(i).isEnabled()) {
                mAxisRightList.get(i).calculate(mData.getYMin(AxisDependency.RIGHT), mData.getYMax(AxisDependency.RIGHT));
            }
    }

    @Override
    public void calculateOffsets() {

        // Only axis 0 on each side contributes label width. The same four offsets go to the
        // chart-wide handler and to every enabled per-axis handler, so all axes share one content
        // rectangle. With a custom viewport this block is skipped, but the matrices below are
        // still rebuilt.
        if (!mCustomViewPortEnabled) {

            float offsetLeft = 0f, offsetRight = 0f, offsetTop = 0f, offsetBottom = 0f;

            // offsets for y-labels

            offsetLeft += mOffsetsBuffer.left;
            offsetTop += mOffsetsBuffer.top;
            offsetRight += mOffsetsBuffer.right;
            offsetBottom += mOffsetsBuffer.bottom;

           if (mAxisLeftList.size()!=0){
               // Label width plus 10 px of padding. The max with 0 keeps a negative width from
               // shrinking the offset.
               offsetLeft += mAxisLeftList.get(0).needsOffset() ? Math.max(0.f, mAxisLeftList.get(0).getRequiredWidthSpace(mAxisRendererLeftList.get(0).getPaintAxisLabels()) + 10) : 0.f;
            }


            if (mAxisRightList.size()!=0){
                offsetRight += mAxisRightList.get(0).needsOffset() ? Math.max(0.f, mAxisRightList.get(0).getRequiredWidthSpace(mAxisRendererRightList.get(0).getPaintAxisLabels()) + 10) : 0.f;
            }

            if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {

                float xLabelHeight = mXAxis.mLabelRotatedHeight + mXAxis.getYOffset()+10;

                // offsets for x-labels
                if (mXAxis.getPosition() == XAxisPosition.BOTTOM) {

                    offsetBottom += xLabelHeight;

                } else if (mXAxis.getPosition() == XAxisPosition.TOP) {

                    offsetTop += xLabelHeight;

                } else if (mXAxis.getPosition() == XAxisPosition.BOTH_SIDED) {

                    offsetBottom += xLabelHeight;
                    offsetTop += xLabelHeight;

                }
            }

            offsetTop += getExtraTopOffset();
            offsetRight += getExtraRightOffset();
            offsetBottom += getExtraBottomOffset();
            offsetLeft += getExtraLeftOffset();

            // mMinOffset is in dp and sets a floor for every side. At density 2 the default 15 dp
            // becomes 30 px, so a left offset of 50 px stays 50 while a top offset of 0 becomes
            // 30.
            float minOffset = Utils.convertDpToPixel(mMinOffset);

            mViewPortHandler.restrainViewPort(
                    Math.max(minOffset, offsetLeft),
                    Math.max(minOffset, offsetTop),
                    Math.max(minOffset, offsetRight),
                    Math.max(minOffset, offsetBottom));

            for(int i=0; i<mAxisLeftList.size(); i++)
                if (mAxisLeftList.get(i).isEnabled()) {
                mLeftViewPortHandlerList.get(i).restrainViewPort(
                                Math.max(minOffset, offsetLeft),
                                Math.max(minOffset, offsetTop),
                                Math.max(minOffset, offsetRight),
                                Math.max(minOffset, offsetBottom));
                }

            for(int i=0; i<mAxisRightList.size(); i++)
                if (mAxisRightList.get(i).isEnabled()) {
                mRightViewPortHandlerList.get(i).restrainViewPort(
                            Math.max(minOffset, offsetLeft),
                            Math.max(minOffset, offsetTop),
                            Math.max(minOffset, offsetRight),
                            Math.max(minOffset, offsetBottom));
            }

        }

        // The offset matrix is prepared before the value matrix, the same order setViewPortOffsets
        // uses.
        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    /**
     * Sizes the y-label space from a single axis: only the axis at currYAxis on the given side
     * adds label width, and the opposite side gets none. The result also replaces the chart-wide
     * content rectangle. The size check guards only the width lookup; the restrain call below
     * still throws when currYAxis is past the end of the handler list.
     */
    public void calculateOffsets(int currYAxis, AxisDependency axis) {

        if (!mCustomViewPortEnabled) {

            float offsetLeft = 0f, offsetRight = 0f, offsetTop = 0f, offsetBottom = 0f;

            // offsets for y-labels
            offsetLeft += mOffsetsBuffer.left;
            offsetTop += mOffsetsBuffer.top;
            offsetRight += mOffsetsBuffer.right;
            offsetBottom += mOffsetsBuffer.bottom;

            float yLabelWidth = 0f;

            if (axis == AxisDependency.LEFT && mAxisLeftList.size()>currYAxis)
            if (mAxisLeftList.get(currYAxis).needsOffset()){
                yLabelWidth = mAxisLeftList.get(currYAxis).getRequiredWidthSpace(mAxisRendererLeftList.get(currYAxis).getPaintAxisLabels()) + 10;
                offsetLeft += yLabelWidth;
            }

            if (axis == AxisDependency.RIGHT && mAxisRightList.size()>currYAxis)
            if (mAxisRightList.get(currYAxis).needsOffset()){
                yLabelWidth = mAxisRightList.get(currYAxis).getRequiredWidthSpace(mAxisRendererRightList.get(currYAxis).getPaintAxisLabels()) + 10;
                offsetRight += yLabelWidth;
            }

            if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {

                float xLabelHeight = mXAxis.mLabelRotatedHeight + mXAxis.getYOffset()+10;

                // offsets for x-labels
                if (mXAxis.getPosition() == XAxisPosition.BOTTOM) {

                    offsetBottom += xLabelHeight;

                } else if (mXAxis.getPosition() == XAxisPosition.TOP) {

                    offsetTop += xLabelHeight;

                } else if (mXAxis.getPosition() == XAxisPosition.BOTH_SIDED) {

                    offsetBottom += xLabelHeight;
                    offsetTop += xLabelHeight;
                }
            }

            offsetTop += getExtraTopOffset();
            offsetRight += getExtraRightOffset();
            offsetBottom += getExtraBottomOffset();
            offsetLeft += getExtraLeftOffset();

            float minOffset = Utils.convertDpToPixel(mMinOffset);

            mViewPortHandler.restrainViewPort(
                    Math.max(minOffset, offsetLeft),
                    Math.max(minOffset, offsetTop),
                    Math.max(minOffset, offsetRight),
                    Math.max(minOffset, offsetBottom));

            // Only the chosen axis's handler is updated, whether enabled or not. Other per-axis
            // handlers keep their previous offsets.
            if (axis==AxisDependency.LEFT)
                                mLeftViewPortHandlerList.get(currYAxis).restrainViewPort(
                                Math.max(minOffset, offsetLeft),
                                Math.max(minOffset, offsetTop),
                                Math.max(minOffset, offsetRight),
                                Math.max(minOffset, offsetBottom));

             if (axis==AxisDependency.RIGHT)
                                    mRightViewPortHandlerList.get(currYAxis).restrainViewPort(
                                    Math.max(minOffset, offsetLeft),
                                    Math.max(minOffset, offsetTop),
                                    Math.max(minOffset, offsetRight),
                                    Math.max(minOffset, offsetBottom));

            }

        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    /**
     * Returns the Transformer class that contains all matrices and is
     * responsible for transforming values into pixels on the screen and
     * backwards.
     *
     * @return
     */
    @Override
    public Transformer getTransformer(AxisDependency axis, int currY) {
        // An index at or past the list size falls back to axis 0. A negative index is not caught
        // and throws.
        if (axis == AxisDependency.LEFT) {
            if (currY<mLeftAxisTransformerList.size())
            return mLeftAxisTransformerList.get(currY);
            else
                return mLeftAxisTransformerList.get(0);
        }
        else {
            if (currY<mRightAxisTransformerList.size())
            return mRightAxisTransformerList.get(currY);
            else
                return mRightAxisTransformerList.get(0);
        }
    }

    public boolean onTouchYAxis(View v, MotionEvent event, int idx, AxisDependency flag, IDataSet mDataSet){
        // Forwards only when the data has a non-zero x maximum and the listener is a
        // BarLineChartTouchListener. Otherwise it returns false, so the event is not consumed.
        if (mChartTouchListener != null && mData != null && mData.getXMax() != 0f)
            if (mChartTouchListener instanceof BarLineChartTouchListener)
                return ((BarLineChartTouchListener) mChartTouchListener).onTouchYAxis(v, event, idx, flag, mDataSet);
        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);

        // In draw-line mode all touches go to mDrawLineChartTouchListener and the chart listener
        // is skipped. The result is false when that listener is null.
        if (!mDrawLineModeOn) {

            if (mData == null) {
                return false;
            }

            // An x maximum of 0 counts as not yet computed, so min/max is recalculated once before
            // giving up. The cast requires mData to be a CombinedData; any other data type throws
            // ClassCastException here.
            if (mData.getXMax() == 0.0f) {
                ((CombinedData)mData).calcMinMax();
                if (mData.getXMax() == 0.0f) return false;
            }

            // Recreated on demand, so touches still work after the listener has been dropped.
            if (mChartTouchListener == null) {
                mChartTouchListener = new BarLineChartTouchListener(this, mViewPortHandler.getMatrixTouch(), 3f);
            }

            // check the touch listener
            if (mTouchEnabled) {
                // With touches disabled, false is returned and the event is left to other
                // handlers.
                return mChartTouchListener.onTouch(this, event);
            } else
                return false;

        } else
            return mDrawLineChartTouchListener != null && mDrawLineChartTouchListener.onTouch(this, event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void computeScroll() {
        // Only a BarLineChartTouchListener drives scrolling here, for example to continue a fling.
        if (mChartTouchListener instanceof BarLineChartTouchListener)
            ((BarLineChartTouchListener) mChartTouchListener).computeScroll();
    }

    public void fitScreen() {

        // A reused buffer, so repeated fitScreen calls allocate no matrix.
        Matrix defaultMatrix = mFitScreenMatrixBuffer;

        for(int i=0; i<mAxisLeftList.size(); i++)
            if(mAxisLeftList.get(i).isEnabled() == true){
                mLeftViewPortHandlerList.get(i).fitScreen();
                mLeftViewPortHandlerList.get(i).refresh(defaultMatrix, this, false);
            }
        for(int i=0; i<mAxisRightList.size(); i++)
            if(mAxisRightList.get(i).isEnabled() == true){
                mRightViewPortHandlerList.get(i).fitScreen();
                mRightViewPortHandlerList.get(i).refresh(defaultMatrix, this, false);
            }

        mViewPortHandler.fitScreen(defaultMatrix);
        mViewPortHandler.refresh(defaultMatrix, this, false);

        // Offsets are recomputed before postInvalidate so the redraw uses the reset matrices.
        // postInvalidate may be called from any thread.
        calculateOffsets();
        postInvalidate();
    }

    /**
     * Sets custom offsets in pixels for the view-port of the chart and of all
     * enabled y-axes. Automatic offset calculation stays off until
     * resetViewPortOffsets() is called.
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setViewPortOffsets(final float left, final float top, final float right, final float bottom) {
        // The flag is set first so later calculateOffsets calls keep these values. Disabled axes
        // keep their old content rectangles.
        mCustomViewPortEnabled = true;
        mViewPortHandler.restrainViewPort(left, top, right, bottom);

        for(int i=0; i<mAxisLeftList.size(); i++)
            if (mAxisLeftList.get(i).isEnabled()) {
                mLeftViewPortHandlerList.get(i).restrainViewPort(left, top, right, bottom);
            }
        for(int i=0; i<mAxisRightList.size(); i++)
            if (mAxisRightList.get(i).isEnabled()) {mRightViewPortHandlerList.get(i).restrainViewPort(left, top, right, bottom);}

        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    /**
     * Resets all custom offsets set via setViewPortOffsets(...) method. Allows
     * the chart to again calculate all offsets automatically.
     */
    public void resetViewPortOffsets() {
        mCustomViewPortEnabled = false;
        calculateOffsets();
    }

    /**
     * Sets the maximum number of entries to which values will be drawn.
     *
     * @param count
     */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /**
     * Returns the maximum number of entries which can be visible before no further
     * value-drawing will take place.
     *
     * @return
     */
    @Override
    public int getMaxVisibleCount() {
        return mMaxVisibleCount;
    }

    /**
     * Sets so that highlightning per dragging over fully zoomed out
     * chart-values is enabled by the user. Default: enabled
     *
     * @param enabled
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /**
     * Returns true if highlightning per dragging over a fully zoomed out chart is enabled, false if not.
     *
     * @return
     */
    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    /**
     * Sets the dragging on the chart (if no dragging is enabled, nothing in the
     * chart can be moved around).
     */
    public void setDragEnabled(boolean enabled) {
        mDragXEnabled = enabled;
        mDragYEnabled = enabled;
    }

    /**
     * Returns true if dragging is enabled (moving the chart with the finger) for the chart (this does not affect scaling).
     *
     * @return
     */
    public boolean isDragEnabled() {
        return (mDragXEnabled || mDragYEnabled);
    }

    /**
     * Sets the dragging on the x-axis of chart (if no dragging is enabled,
     * nothing in the chart can be moved around).
     */
    public void setDragXEnabled(boolean enabled) {
        mDragXEnabled = enabled;
    }

    /**
     * Returns true if dragging is enabled (moving the chart with the finger) for the x-axis.
     *
     * @return
     */
    public boolean isDragXEnabled() {
        return mDragXEnabled;
    }

    /**
     * Sets the dragging on the y-axis of chart (if no dragging is enabled,
     * nothing in the chart can be moved around).
     */
    public void setDragYEnabled(boolean enabled) {
        mDragYEnabled = enabled;
    }

    /**
     * Returns true if dragging is enabled (moving the chart with the finger) for the y-axis.
     *
     * @return
     */
    public boolean isDragYEnabled() {
        return mDragYEnabled;
    }

    /**
     * Sets the scaling on both axes of the chart.
     *
     * @param enabled
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    /**
     * Set this to true to enable zooming in by double-tap on the chart.
     * Default: enabled
     *
     * @param enabled
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /**
     * Returns true if zooming via double-tap is enabled false if not.
     *
     * @return
     */
    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    /**
     * Returns the minimum offset (padding) around the chart.
     *
     * @return
     */
    public float getMinOffset() {
        return mMinOffset;
    }

    /**
     * Sets the minimum offset (padding) around the chart, defaults to 15.f
     *
     * @param minOffset
     */
    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }

    /**
     * Returns a recyclable MPPointD instance.
     * Returns the x and y values in the chart at the given touch point
     * (encapsulated in a MPPointD). This method transforms pixel coordinates to
     * coordinates / values in the chart. This is the opposite method to
     * getPixelForValues(...).
     *
     * @param x
     * @param y
     * @return
     */

    public MPPointD getValuesByTouchPoint(float x, float y, AxisDependency axis, int currAxis) {
        // x and y are pixels. axis and currAxis select the transformer, including getTransformer's
        // fallback to axis 0.
        MPPointD result = MPPointD.getInstance(0, 0);
        getValuesByTouchPoint(x, y, axis, currAxis, result);
        return result;
    }

    public void getValuesByTouchPoint(float x, float y, AxisDependency axis, int currAxis, MPPointD outputPoint) {
        Transformer trans = getTransformer(axis, currAxis);
        trans.getValuesByTouchPoint(x, y, outputPoint);
    }

    /**
     * Returns a recyclable MPPointD instance.
     * Transforms the given chart values into pixels. This is the opposite
     * method to getValuesByTouchPoint(...).
     *
     * @param x
     * @param y
     * @return
     */
    public MPPointD getPixelForValues(float x, float y, AxisDependency axis, int currAxis) {
        return getTransformer(axis, currAxis).getPixelForValues(x, y);
    }

    /**
     * returns the Entry object displayed at the touched position of the chart
     *
     * @param x
     * @param y
     * @return
     */
    public Entry getEntryByTouchPoint(float x, float y, int currDataSet) {
        // Null when no highlight is found at that point.
        Highlight h = getHighlightByTouchPoint(x, y, currDataSet);
        if (h != null) {
            return mData.getEntryForHighlight(h);
        }
        return null;
    }

    /**
     * returns the DataSet object displayed at the touched position of the chart
     *
     * @param x
     * @param y
     * @return
     */
    public IBarLineScatterCandleBubbleDataSet getDataSetByTouchPoint(float x, float y, int currDataSet) {
        Highlight h = getHighlightByTouchPoint(x, y, currDataSet);
        if (h != null) {
            return mData.getDataSetByIndex(h.getDataSetIndex());
        }
        return null;
    }

    /**
     * buffer for storing lowest visible x point
     */
    protected MPPointD posForGetLowestVisibleX = MPPointD.getInstance(0, 0);

    @Override
    public float getLowestVisibleX() {

        // Maps the content's bottom-left corner through left axis 0's transformer. The result is
        // clamped to the axis minimum, so a view scrolled past the data never reports less than
        // that minimum. A field buffer is reused to avoid allocating on each call.
        getTransformer(AxisDependency.LEFT,0).getValuesByTouchPoint(mViewPortHandler.contentLeft(),
                mViewPortHandler.contentBottom(), posForGetLowestVisibleX);
        return (float) Math.max(mXAxis.mAxisMinimum, posForGetLowestVisibleX.x);
    }

    /**
     * buffer for storing highest visible x point
     */
    protected MPPointD posForGetHighestVisibleX = MPPointD.getInstance(0, 0);

    @Override
    public float getHighestVisibleX() {

        getTransformer(AxisDependency.LEFT,0).getValuesByTouchPoint(mViewPortHandler.contentRight(),
                mViewPortHandler.contentBottom(), posForGetHighestVisibleX);
        // Clamped to the axis maximum in the same way.
        return (float) Math.min(mXAxis.mAxisMaximum, posForGetHighestVisibleX.x);
    }

    /**
     * Returns the range of visible values on the x-axis.
     *
     * @return
     */
    public float getVisibleXRange() {
        // The absolute value keeps the result non-negative even if the clamped ends cross.
        return Math.abs(getHighestVisibleX() - getLowestVisibleX());
    }

    /**
     * returns the current x-scale factor
     */
    @Override
    public float getScaleX() {
        // Returns 1 when no chart-wide handler exists yet.
        if (mViewPortHandler == null)
            return 1f;
        else
            return mViewPortHandler.getScaleX();
    }

    /**
     * returns the current y-scale factor
     */
    @Override
    public float getScaleY() {
        if (mViewPortHandler == null)
            return 1f;
        else
            return mViewPortHandler.getScaleY();
    }

    public boolean isFullyZoomedOut() {
        return mViewPortHandler.isFullyZoomedOut();
    }

    public boolean isYAxisFullyZoomedOut(int currAxis, AxisDependency dependency) {
        // Only LEFT and RIGHT are recognised; anything else reports false. currAxis is not
        // range-checked.
        if (dependency == AxisDependency.LEFT)
            return mLeftViewPortHandlerList.get(currAxis).isFullyZoomedOut();
        else if(dependency == AxisDependency.RIGHT) return mRightViewPortHandlerList.get(currAxis).isFullyZoomedOut();
        else return false;
    }

    /**
     * A negative index returns null. An index past the end appends exactly one axis, so only
     * currAxis == size grows the list. With size 1, getAxisLeft(1) returns a new axis, but
     * getAxisLeft(3) adds one axis and then throws IndexOutOfBoundsException on get(3). The new
     * axis's handler gets no chart dimensions until the next onSizeChanged and no offsets until
     * the next calculateOffsets.
     */
    public YAxis getAxisLeft(int currAxis) {
        if (currAxis <0)
            return null;
        if (currAxis>mAxisLeftList.size()-1)
            addLeftYAxis();
        return mAxisLeftList.get(currAxis);
    }

    /**
     * Same growth rule as getAxisLeft, applied to the right-side lists.
     */
    public YAxis getAxisRight(int currAxis) {
        if (currAxis <0)
            return null;
        if (currAxis>mAxisRightList.size()-1)
            addRightYAxis();
        return mAxisRightList.get(currAxis);
    }

    public YAxis getAxis(AxisDependency dependency, int currAxis) {
        if (dependency == AxisDependency.LEFT)
            return getAxisLeft(currAxis);
        else
            return getAxisRight(currAxis);
    }

    /**
     * Returns the live list. Adding to it directly breaks the alignment with transformers,
     * renderers and handlers, so grow it through getAxisLeft or getAxisRight.
     */
    public ArrayList<YAxis> getYAxisList(AxisDependency dependency){
        if (dependency == AxisDependency.LEFT)
            return mAxisLeftList;
        else
            return mAxisRightList;
    }

    @Override
    public boolean isInverted(AxisDependency axis) {
        // Uses axis 0 only.
        return getAxis(axis, 0).isInverted();
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    /**
     * Returns true if pinch-zoom is enabled, false if not
     *
     * @return
     */
    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    /**
     * Set an offset for dragging covering the X axis content
     *
     * @param offset
     */
    public void setDragOffsetX(float offset) {
        mViewPortHandler.setDragOffsetX(offset);
    }

    /**
     * Set an offset for dragging covering the Y axis content
     *
     * @param offset
     */
    public void setDragOffsetY(float offset) {
        mViewPortHandler.setDragOffsetY(offset);
    }

    /**
     * Returns true if both drag offsets (x and y) are zero or smaller.
     *
     * @return
     */
    public boolean hasNoDragOffset() {
        return mViewPortHandler.hasNoDragOffset();
    }

    public boolean hasYAxisNoDragOffset(int currYAxis, AxisDependency axis) {

        if (axis==AxisDependency.LEFT){
            return mLeftViewPortHandlerList.get(currYAxis).hasNoDragOffset();
        }
        else if (axis==AxisDependency.RIGHT){
            return mRightViewPortHandlerList.get(currYAxis).hasNoDragOffset();
        }
        return false;
    }

    /**
     * Sets the size of the area (range on the x-axis) that should be maximum
     * visible at once (no further zooming out allowed).
     *
     * @param maxXRange The maximum visible x-range.
     */
    public void setVisibleXRangeMaximum(float maxXRange) {
        // xScale is the minimum zoom: an x range of 100 with maxXRange 20 gives 5, so at most 20
        // units are visible at once. A maxXRange of 0 yields an infinite scale under float
        // division. Disabled axes keep their old minimum.
        float xScale = mXAxis.mAxisRange / maxXRange;
        mViewPortHandler.setMinimumScaleX(xScale);
        for(int i=0; i<mAxisLeftList.size(); i++)
            if (mAxisLeftList.get(i).isEnabled()){mLeftViewPortHandlerList.get(i).setMinimumScaleX(xScale);}
        for(int i=0; i<mAxisRightList.size(); i++)
            if (mAxisRightList.get(i).isEnabled()){mRightViewPortHandlerList.get(i).setMinimumScaleX(xScale);}
    }

    public XAxisRenderer getRendererXAxis() {
        return mXAxisRenderer;
    }

    /**
     * Sets a new X-axis renderer.
     *
     * @param xAxisRenderer
     */
    public void setXAxisRenderer(XAxisRenderer xAxisRenderer) {
        mXAxisRenderer = xAxisRenderer;
    }

    public YAxisRenderer getRendererLeftYAxis(int currY) {
        return mAxisRendererLeftList.get(currY);
    }

    /**
     * Sets a new left y-axis renderer.
     *
     * @param rendererLeftYAxis
     */
    public void setRendererLeftYAxis(YAxisRenderer rendererLeftYAxis, int currYAxis) {
        // set replaces an existing entry only; it cannot add an axis.
        mAxisRendererLeftList.set(currYAxis,rendererLeftYAxis);
    }

    public YAxisRenderer getRendererRightYAxis(int currY) {
        return mAxisRendererRightList.get(currY);
    }

    /**
     * Sets a new right y-axis renderer.
     *
     * @param rendererRightYAxis
     */
    public void setRendererRightYAxis(YAxisRenderer rendererRightYAxis, int currYAxis) {
        mAxisRendererRightList.set(currYAxis,rendererRightYAxis);
    }

    @Override
    public float getYChartMax() {
        // Uses axis 0 on both sides, enabled or not.
        return Math.max(mAxisLeftList.get(0).mAxisMaximum, mAxisRightList.get(0).mAxisMaximum);
    }

    @Override
    public float getYChartMin() {
        return Math.min(mAxisLeftList.get(0).mAxisMinimum, mAxisRightList.get(0).mAxisMinimum);
    }

    /**
     * Returns true if either the left or the right or both axes are inverted.
     *
     * @param currAxis
     * @return
     */
    public boolean isAnyAxisInverted(int currAxis) {
        // currAxis must exist on both sides, or this throws.
        if (mAxisLeftList.get(currAxis).isInverted())
            return true;
        if (mAxisRightList.get(currAxis).isInverted())
            return true;
        return false;
    }

    protected float[] mOnSizeChangedBuffer = new float[2];

    @Override
    public void onSizeChanged(int w, int h, int w_o, int h_o) {

        mOnSizeChangedBuffer[1] = 0f;
        mOnSizeChangedBuffer[0] = 0f;

        // Dimensions go to every handler before notifyDataSetChanged because the offsets computed
        // there are restrained against the chart size. Disabled axes keep their old dimensions.
        mViewPortHandler.setChartDimens(w, h);
        for(int i=0; i< mAxisLeftList.size(); i++)
            if (mAxisLeftList.get(i).isEnabled()){mLeftViewPortHandlerList.get(i).setChartDimens(w, h);}
        for(int i=0; i< mAxisRightList.size(); i++)
            if (mAxisRightList.get(i).isEnabled()){mRightViewPortHandlerList.get(i).setChartDimens(w, h);}

        notifyDataSetChanged();

        super.onSizeChanged(w, h, w_o, h_o);

        // Each per-axis handler is refreshed with its own touch matrix so it adapts to the new
        // size. Only the chart-wide refresh that follows fires listeners.
        for(int i=0; i<mAxisLeftList.size(); i++)
            if (mAxisLeftList.get(i).isEnabled()) {mLeftViewPortHandlerList.get(i).refresh(mLeftViewPortHandlerList.get(i).getMatrixTouch(), this, false);}
        for(int i=0; i<mAxisRightList.size(); i++)
            if (mAxisRightList.get(i).isEnabled()) {mRightViewPortHandlerList.get(i).refresh(mRightViewPortHandlerList.get(i).getMatrixTouch(), this, false);}
        mViewPortHandler.refresh(mViewPortHandler.getMatrixTouch(), this, true);
    }

    /**
     * Copies into the live touch matrix without refreshing it. Call a refreshYViewportHandler
     * method afterwards so the change is applied.
     */
    public void setMatrix(Matrix mTempMatrix, int currYAxis, AxisDependency axis){
        if (axis == AxisDependency.LEFT){
            mLeftViewPortHandlerList.get(currYAxis).getMatrixTouch().set(mTempMatrix);
        }
        else if(axis == AxisDependency.RIGHT){
            mRightViewPortHandlerList.get(currYAxis).getMatrixTouch().set(mTempMatrix);
        }
    }

    public boolean postTranslate(float dX, float dY, int currYAxis, AxisDependency axis){
        if (axis == AxisDependency.LEFT) {
            // Translating a single disabled axis is skipped; the method returns true in every
            // case.
            if (mAxisLeftList.get(currYAxis).isEnabled()){mLeftViewPortHandlerList.get(currYAxis).getMatrixTouch().postTranslate(dX, dY);}
        }
        else if(axis == AxisDependency.RIGHT){
            if (mAxisRightList.get(currYAxis).isEnabled()){mRightViewPortHandlerList.get(currYAxis).getMatrixTouch().postTranslate(dX, dY);}
        }
        return true;
    }

    public boolean postTranslate(float dX, float dY){
        // Moves every enabled per-axis matrix, but not the chart-wide one.
        for(int i=0; i<mAxisLeftList.size(); i++)if (mAxisLeftList.get(i).isEnabled()){mLeftViewPortHandlerList.get(i).getMatrixTouch().postTranslate(dX, dY);}
        for(int i=0; i<mAxisRightList.size(); i++)if (mAxisRightList.get(i).isEnabled()){mRightViewPortHandlerList.get(i).getMatrixTouch().postTranslate(dX, dY);}
        return true;
    }

    public boolean postScale(float sx, float sy, float xCenter, float yCenter) {
        for(int i=0; i<mAxisLeftList.size(); i++)if (mAxisLeftList.get(i).isEnabled()){mLeftViewPortHandlerList.get(i).getMatrixTouch().postScale(sx, sy, xCenter, yCenter);}
        for(int i=0; i<mAxisRightList.size(); i++)if (mAxisRightList.get(i).isEnabled()){mRightViewPortHandlerList.get(i).getMatrixTouch().postScale(sx, sy, xCenter, yCenter);}
        return true;
    }

    public boolean postScale(float sx, float sy, float xCenter, float yCenter, int currYAxis, AxisDependency axis) {

        // Unlike postTranslate, the single-axis scale ignores the enabled flag.
        if (axis == AxisDependency.LEFT)
            mLeftViewPortHandlerList.get(currYAxis).getMatrixTouch().postScale(sx, sy, xCenter, yCenter);
        if (axis == AxisDependency.RIGHT)
            mRightViewPortHandlerList.get(currYAxis).getMatrixTouch().postScale(sx, sy, xCenter, yCenter);
        return true;
    }

    public void refreshYViewportHandler(Matrix newMatrix, boolean fireListeners){
        // The same matrix goes to every enabled handler, so they all end up with one shared
        // transform.
        for(int i=0; i<mAxisLeftList.size(); i++)if (mAxisLeftList.get(i).isEnabled()){
            mLeftViewPortHandlerList.get(i).refresh(newMatrix, this, fireListeners);
        }
        for(int i=0; i<mAxisRightList.size(); i++) if (mAxisRightList.get(i).isEnabled()){
            mRightViewPortHandlerList.get(i).refresh(newMatrix, this, fireListeners);
        }
    }

    public Matrix getYAxisViewportHandlerMatrix(int currYAxis, AxisDependency axis){
        if (axis == AxisDependency.LEFT){
            // Returns the live touch matrix; edits change that handler's state directly.
            return mLeftViewPortHandlerList.get(currYAxis).getMatrixTouch();
        }
        else if(axis == AxisDependency.RIGHT){
            return mRightViewPortHandlerList.get(currYAxis).getMatrixTouch();
        }
        else return null;
    }

    public void refreshYViewportHandler(Matrix newMatrix, boolean fireListeners, int currYAxis, AxisDependency axis){
        // The incoming matrix is only scratch space. Its contents are overwritten with the
        // handler's own touch matrix before the refresh, so the caller's values are ignored. A
        // null argument allocates a new Matrix.
        if (newMatrix == null) newMatrix = new Matrix();
        if (axis == AxisDependency.LEFT){
            newMatrix.set(mLeftViewPortHandlerList.get(currYAxis).getMatrixTouch());
            mLeftViewPortHandlerList.get(currYAxis).refresh(newMatrix, this, fireListeners);
        }
        else if(axis == AxisDependency.RIGHT){
            newMatrix.set(mRightViewPortHandlerList.get(currYAxis).getMatrixTouch());
            mRightViewPortHandlerList.get(currYAxis).refresh(newMatrix, this, fireListeners);
        }
    }

    public void updateMarker(){

    }

    public void refreshMarkers(){
        // Only markers that are Views get invalidated.
        if (getMarker()!=null)
        if (getMarker() instanceof View){
            View mView = (View) getMarker();
            mView.invalidate();
        }
    }
}
