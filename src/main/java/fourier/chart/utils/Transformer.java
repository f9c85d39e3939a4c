package fourier.chart.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Turns values into pixels and back for one axis. A value goes through three matrices: the value
 * matrix scales the axis ranges onto the content size, the offset matrix moves the result into the
 * content rectangle (flipping it for an inverted axis), and the touch matrix of the handler applies
 * the current zoom and pan.
 */
public class Transformer {

    protected final Matrix mMatrixValueToPx = new Matrix();

    protected final Matrix mMatrixOffset = new Matrix();

    protected final ViewPortHandler mViewPortHandler;

    private final Matrix mMatrixBuffer = new Matrix();
    private final Matrix mPixelToValueBuffer = new Matrix();
    /**
     * Shared by getValuesByTouchPoint and getPixelForValues, so those calls must not overlap.
     */
    private final float[] mPointBuffer = new float[2];

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /**
     * Scales the x range [xChartMin, xChartMin + deltaX] and the y range [yChartMin, yChartMin +
     * deltaY] onto the content size. An empty range maps onto a single line.
     */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        float scaleX = mViewPortHandler.contentWidth() / deltaX;
        float scaleY = mViewPortHandler.contentHeight() / deltaY;

        // An empty range divides by zero and gives infinity or NaN; a scale of 0 collapses the
        // axis onto one line instead.
        if (Float.isInfinite(scaleX) || Float.isNaN(scaleX))
            scaleX = 0f;
        if (Float.isInfinite(scaleY) || Float.isNaN(scaleY))
            scaleY = 0f;

        mMatrixValueToPx.reset();
        mMatrixValueToPx.postTranslate(-xChartMin, -yChartMin);
        // The y scale is negative because pixel y grows downward: range 0..100 on 400 pixels maps
        // value 25 to -100, which the offset then adds to contentBottom.
        mMatrixValueToPx.postScale(scaleX, -scaleY);
    }

    /**
     * Places the scaled values in the content rectangle: the axis minimum at the bottom, or at the
     * top when the axis is inverted.
     */
    public void prepareMatrixOffset(boolean inverted) {
        mMatrixOffset.reset();
        if (!inverted) {
            mMatrixOffset.postTranslate(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom());
        } else {
            // The flip makes y grow downward again, so value 25 lands 100 pixels below contentTop.
            mMatrixOffset.setScale(1f, -1f);
            mMatrixOffset.postTranslate(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop());
        }
    }

    /**
     * The whole value-to-pixel matrix.
     */
    public Matrix getValueToPixelMatrix() {
        // The order matters: the touch matrix works in view pixels, so it is applied last. The
        // returned matrix is shared and overwritten by the next call.
        mMatrixBuffer.set(mMatrixValueToPx);
        mMatrixBuffer.postConcat(mMatrixOffset);
        mMatrixBuffer.postConcat(mViewPortHandler.getMatrixTouch());
        return mMatrixBuffer;
    }

    /**
     * Turns pairs of x, y values into pixels in place.
     */
    public void pointValuesToPixel(float[] pts) {
        getValueToPixelMatrix().mapPoints(pts);
    }

    public void rectValueToPixel(RectF r) {
        getValueToPixelMatrix().mapRect(r);
    }

    /**
     * Turns pairs of pixel coordinates into values in place.
     */
    public void pixelsToValue(float[] pixels) {
        Matrix valueToPixel = getValueToPixelMatrix();
        // invert fails when a scale is 0, as after an empty range.
        if (valueToPixel.invert(mPixelToValueBuffer)) {
            mPixelToValueBuffer.mapPoints(pixels);
        } else {
            // A collapsed axis has no inverse; the values are then unknown.
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = Float.NaN;
        }
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        // Allocates a new point each call; the overload below fills one the caller owns.
        MPPointD result = MPPointD.getInstance(0, 0);
        getValuesByTouchPoint(x, y, result);
        return result;
    }

    public void getValuesByTouchPoint(float x, float y, MPPointD outputPoint) {
        mPointBuffer[0] = x;
        mPointBuffer[1] = y;
        pixelsToValue(mPointBuffer);
        outputPoint.x = mPointBuffer[0];
        outputPoint.y = mPointBuffer[1];
    }

    public MPPointD getPixelForValues(float x, float y) {
        mPointBuffer[0] = x;
        mPointBuffer[1] = y;
        pointValuesToPixel(mPointBuffer);
        return MPPointD.getInstance(mPointBuffer[0], mPointBuffer[1]);
    }
}
