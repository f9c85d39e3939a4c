package fourier.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import fourier.chart.highlight.Highlight;
import fourier.chart.utils.Transformer;
import fourier.chart.utils.Utils;
import fourier.chart.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Draws the data of a chart and its highlights.
 */
public abstract class DataRenderer {

    protected final ViewPortHandler mViewPortHandler;

    protected final Paint mRenderPaint;
    protected final Paint mHighlightPaint;
    protected final Paint mValuePaint;

    /**
     * Always one decimal, with grouping; e.g. 1234.56 is shown as "1,234.6".
     */
    private final DecimalFormat mValueFormat = new DecimalFormat("###,###,##0.0");
    /**
     * Scratch point reused for each mapping, so nothing is allocated per frame.
     */
    private final float[] mPoint = new float[2];

    public DataRenderer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;

        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);

        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(1.5f));
        mHighlightPaint.setColor(Color.rgb(255, 187, 115));

        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setColor(Color.rgb(63, 63, 63));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Called when the data changed, before it is drawn again. Nothing is cached between frames,
     * so there is nothing to rebuild.
     */
    public void initBuffers() {
    }

    public abstract void drawData(Canvas c);

    /**
     * Draws the cursors in indices (null slots are skipped) and the extra highlight (sync cursor
     * or compare line) as a vertical line at its x.
     */
    public abstract void drawHighlighted(Canvas c, Highlight[] indices, Highlight extra);

    /**
     * Draws a vertical line across the content at value x of the given transformer.
     */
    protected void drawVerticalHighlightLine(Canvas c, Transformer trans, float x, int color, DashPathEffect effect) {
        mPoint[0] = x;
        // y is a placeholder; only the mapped x is used.
        mPoint[1] = 0f;
        trans.pointValuesToPixel(mPoint);
        float px = mPoint[0];
        // A line whose x falls outside the content width is not drawn.
        if (!mViewPortHandler.isInBoundsX(px))
            return;
        mHighlightPaint.setColor(color);
        mHighlightPaint.setPathEffect(effect);
        c.drawLine(px, mViewPortHandler.contentTop(), px, mViewPortHandler.contentBottom(), mHighlightPaint);
    }

    /**
     * Draws a value label just above the point (x, y) in pixels; size in dp.
     */
    protected void drawValue(Canvas c, float value, float x, float y, float textSizeDp) {
        mValuePaint.setTextSize(Utils.convertDpToPixel(textSizeDp));
        // The baseline sits 5 dp above the point, and mValuePaint's CENTER alignment centres the
        // text on x.
        c.drawText(mValueFormat.format(value), x, y - Utils.convertDpToPixel(5f), mValuePaint);
    }
}
