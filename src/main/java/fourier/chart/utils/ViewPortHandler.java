package fourier.chart.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/**
 * Holds the chart's size, its content rectangle (the chart minus the offsets for labels) and the
 * touch matrix that zooming and panning change. The touch matrix works in view pixels: it maps
 * the unzoomed content onto the screen.
 */
public class ViewPortHandler {

    protected final Matrix mMatrixTouch = new Matrix();

    protected final RectF mContentRect = new RectF();

    protected float mChartWidth = 0f;
    protected float mChartHeight = 0f;

    private float mMinScaleY = 1f;
    /**
     * No upper zoom limit unless one is set.
     */
    private float mMaxScaleY = Float.MAX_VALUE;
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;

    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mTransX = 0f;
    private float mTransY = 0f;

    /**
     * Extra room the content may be dragged past its edges, in pixels.
     */
    private float mTransOffsetX = 0f;
    private float mTransOffsetY = 0f;

    private final float[] mValues = new float[9];

    public ViewPortHandler() {
    }

    /**
     * Sets the chart size. The content rectangle keeps its current offsets.
     */
    public void setChartDimens(float width, float height) {
        // Read before the size changes, because the right and bottom offsets are derived from the
        // current chart size.
        float offsetLeft = offsetLeft();
        float offsetTop = offsetTop();
        float offsetRight = offsetRight();
        float offsetBottom = offsetBottom();

        mChartHeight = height;
        mChartWidth = width;

        restrainViewPort(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }

    /**
     * Sets the content rectangle from the offsets on each side of the chart.
     */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        // The offsets are not checked; offsets wider or taller than the chart give a negative
        // content size.
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }

    public float offsetLeft() {
        return mContentRect.left;
    }

    public float offsetRight() {
        return mChartWidth - mContentRect.right;
    }

    public float offsetTop() {
        return mContentRect.top;
    }

    public float offsetBottom() {
        return mChartHeight - mContentRect.bottom;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float getChartWidth() {
        return mChartWidth;
    }

    public float getChartHeight() {
        return mChartHeight;
    }

    public Matrix getMatrixTouch() {
        return mMatrixTouch;
    }

    /**
     * Resets the touch matrix to the fully zoomed out state.
     */
    public void fitScreen() {
        fitScreen(mMatrixTouch);
    }

    /**
     * Writes the fully zoomed out matrix into outputMatrix: the minimum scale, anchored at the
     * content's top left corner.
     */
    public void fitScreen(Matrix outputMatrix) {
        outputMatrix.reset();
        float sx = Math.max(1f, mMinScaleX);
        float sy = Math.max(1f, mMinScaleY);
        // Scaling about the left bottom corner keeps that corner fixed while zoomed out.
        outputMatrix.postScale(sx, sy, mContentRect.left, mContentRect.bottom);
    }

    /**
     * Takes newMatrix as the touch matrix, keeps it within the scale and translation limits and
     * copies the result back into newMatrix. The chart is redrawn when invalidate is set.
     */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        // The clamped matrix is copied back into newMatrix, so the caller's matrix always matches
        // the one in use.
        mMatrixTouch.set(newMatrix);
        limitTransAndScale(mMatrixTouch);
        if (invalidate && chart != null)
            chart.invalidate();
        newMatrix.set(mMatrixTouch);
        return newMatrix;
    }

    private void limitTransAndScale(Matrix matrix) {
        matrix.getValues(mValues);

        // Each scale is clamped to its min and max before the translation bounds are derived from
        // it.
        mScaleX = Math.min(Math.max(mMinScaleX, mValues[Matrix.MSCALE_X]), mMaxScaleX);
        mScaleY = Math.min(Math.max(mMinScaleY, mValues[Matrix.MSCALE_Y]), mMaxScaleY);

        float left = mContentRect.left, right = mContentRect.right;
        float top = mContentRect.top, bottom = mContentRect.bottom;

        // The scaled content has to cover the content rectangle (or lie within it when scaled
        // below 1), so the translation is kept between these two bounds.
        float tx1 = left * (1f - mScaleX), tx2 = right * (1f - mScaleX);
        float ty1 = top * (1f - mScaleY), ty2 = bottom * (1f - mScaleY);

        // Example: left 50, right 350, scale 2 gives bounds -50 and -350, so translation x stays
        // within -350..-50 plus the drag offset.
        mTransX = Math.min(Math.max(mValues[Matrix.MTRANS_X], Math.min(tx1, tx2) - mTransOffsetX),
                Math.max(tx1, tx2) + mTransOffsetX);
        mTransY = Math.min(Math.max(mValues[Matrix.MTRANS_Y], Math.min(ty1, ty2) - mTransOffsetY),
                Math.max(ty1, ty2) + mTransOffsetY);

        mValues[Matrix.MSCALE_X] = mScaleX;
        mValues[Matrix.MSCALE_Y] = mScaleY;
        mValues[Matrix.MTRANS_X] = mTransX;
        mValues[Matrix.MTRANS_Y] = mTransY;
        // Skew is cleared, which lets callers map y without regard to x.
        mValues[Matrix.MSKEW_X] = 0f;
        mValues[Matrix.MSKEW_Y] = 0f;
        matrix.setValues(mValues);
    }

    /**
     * The smallest x zoom; a value above 1 means fully zoomed out shows only part of the x range.
     */
    public void setMinimumScaleX(float xScale) {
        // NaN fails every comparison, so it needs its own check; NaN and values below 1 become 1.
        if (xScale < 1f || Float.isNaN(xScale))
            xScale = 1f;
        mMinScaleX = xScale;
        // The new minimum applies to the current matrix at once.
        limitTransAndScale(mMatrixTouch);
    }

    public void setDragOffsetX(float offset) {
        // The offset is given in dp and kept in pixels.
        mTransOffsetX = Utils.convertDpToPixel(offset);
    }

    public void setDragOffsetY(float offset) {
        mTransOffsetY = Utils.convertDpToPixel(offset);
    }

    public boolean hasNoDragOffset() {
        return mTransOffsetX <= 0 && mTransOffsetY <= 0;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public boolean isFullyZoomedOutX() {
        // The small tolerance absorbs float rounding in the scale.
        return mScaleX <= mMinScaleX + 0.001f;
    }

    public boolean isFullyZoomedOutY() {
        return mScaleY <= mMinScaleY + 0.001f;
    }

    public boolean isFullyZoomedOut() {
        return isFullyZoomedOutX() && isFullyZoomedOutY();
    }

    public boolean canZoomInMoreX() {
        return mScaleX < mMaxScaleX;
    }

    public boolean canZoomOutMoreX() {
        return mScaleX > mMinScaleX;
    }

    public boolean isInBoundsX(float x) {
        // One pixel of slack so points exactly on an edge still count as inside.
        return x >= mContentRect.left - 1f && x <= mContentRect.right + 1f;
    }

    public boolean isInBoundsY(float y) {
        return y >= mContentRect.top - 1f && y <= mContentRect.bottom + 1f;
    }

    public boolean isInBounds(float x, float y) {
        return isInBoundsX(x) && isInBoundsY(y);
    }
}
