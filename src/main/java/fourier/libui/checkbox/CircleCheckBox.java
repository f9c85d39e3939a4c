/*
 * A round check box whose look follows mFraction, from 0 to 1. The ring is always drawn; the fill
 * disc grows with the fraction and the tick fades in with it. Every state change goes through
 * setChecked(checked, animate). A tap calls it with animation; the one-argument overload calls it
 * without. Each call first cancels a running animation, and a new one starts from the current
 * fraction, so a tap mid-animation reverses it smoothly.
 */
package fourier.libui.checkbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A round check box: a grey ring when unchecked, a disc in the checked colour with a white tick
 * when checked. A tap toggles it; every change of state, by tap or by setChecked, is reported to
 * the listener.
 */
public class CircleCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CircleCheckBox checkBox, boolean isChecked);
    }

    /**
     * In milliseconds.
     */
    private static final long ANIMATION_DURATION = 200;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTickPath = new Path();
    private final int mDefaultSize;

    private boolean mChecked;
    private int mCheckedColor = Color.parseColor("#00BCD4");
    /** 0 shows the unchecked look, 1 the checked look; values between are drawn while animating. */
    private float mFraction;
    private ValueAnimator mAnimator;
    private OnCheckedChangeListener mListener;

    public CircleCheckBox(Context context) {
        this(context, null);
    }

    public CircleCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // The default content size is 24 dp; onMeasure adds the padding to it.
        mDefaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * density);
        mRingPaint.setColor(Color.GRAY);
        mFillPaint.setStyle(Paint.Style.FILL);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeWidth(2.5f * density);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStrokeJoin(Paint.Join.ROUND);
        mTickPaint.setColor(Color.WHITE);
        setClickable(true);
        // A tap toggles the state with animation.
        setOnClickListener(v -> setChecked(!mChecked, true));
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        // Cancelling first stops two animators from writing mFraction at once.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // If the state is unchanged, the else branch still snaps mFraction to the target. This
        // ends any half-done animation, and no listener is called.
        boolean changed = mChecked != checked;
        mChecked = checked;
        float target = checked ? 1f : 0f;
        if (animate && changed) {
            // Starting from the current fraction rather than 0 or 1 avoids a jump when an
            // animation is interrupted.
            mAnimator = ValueAnimator.ofFloat(mFraction, target);
            mAnimator.setDuration(ANIMATION_DURATION);
            mAnimator.addUpdateListener(animation -> {
                mFraction = (float) animation.getAnimatedValue();
                invalidate();
            });
            mAnimator.start();
        } else {
            mFraction = target;
            invalidate();
        }
        // The listener runs at once, before the animation ends, and isChecked already returns the
        // new state.
        if (changed && mListener != null) {
            mListener.onCheckedChanged(this, checked);
        }
    }

    public void setCheckedColor(int color) {
        mCheckedColor = color;
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps an exact size, caps the default at an upper limit and otherwise uses
        // the default plus padding.
        int width = resolveSize(mDefaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(mDefaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The stroke straddles the circle, so subtracting the full width leaves half a stroke of
        // margin. At density 2, a 48 px box with a 4 px stroke gives a radius of 20, and the
        // ring's outer edge reaches 22.
        float radius = Math.min(width, height) / 2f - mRingPaint.getStrokeWidth();
        // A box too small for a positive radius draws nothing.
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, mRingPaint);
        // At fraction 0 the fill and tick are skipped, leaving only the ring.
        if (mFraction > 0f) {
            mFillPaint.setColor(mCheckedColor);
            canvas.drawCircle(cx, cy, radius * mFraction, mFillPaint);
            mTickPath.reset();
            // The tick points are fractions of the radius, so the tick scales with the view. At
            // radius 20 it runs (cx-9, cy), (cx-2, cy+7), (cx+10, cy-7).
            mTickPath.moveTo(cx - radius * 0.45f, cy);
            mTickPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            mTickPath.lineTo(cx + radius * 0.5f, cy - radius * 0.35f);
            // The alpha is set on every draw, so the tick fades with the fraction and is fully
            // opaque at 1.
            mTickPaint.setAlpha((int) (255 * mFraction));
            canvas.drawPath(mTickPath, mTickPaint);
        }
    }
}
