/*
 * Draws a rounded track across the padded width and, over it, a rounded bar whose length is the
 * progress share of that width, with the setters keeping mMax positive and mProgress within
 * 0..mMax.
 */
package fourier.libui.dialog.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar with rounded ends: a light track and a darker bar whose length is
 * the progress out of the maximum (100 unless set).
 */
public class RoundCornerProgressBar extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mMax = 100f;
    private float mProgress = 0f;

    public RoundCornerProgressBar(Context context) {
        this(context, null);
    }

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        mProgressPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
    }

    public void setMax(float max) {
        // Zero or negative falls back to 100, keeping the division in onDraw defined.
        mMax = max > 0 ? max : 100f;
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * Values outside 0..max are clamped.
     */
    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the height makes each end a semicircle.
        float radius = (bottom - top) / 2f;

        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);

        // e.g. 200 px wide with progress 25 of 100 gives 50 px.
        float length = (right - left) * (mProgress / mMax);
        if (length > 0) {
            // A bar shorter than its height is widened to 2 × radius so it still draws as a round
            // cap; e.g. 10 px high and 4 px long draws 10 px wide.
            mRect.set(left, top, left + Math.max(length, 2 * radius), bottom);
            canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
        }
    }
}
