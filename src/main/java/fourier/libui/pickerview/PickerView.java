/*
 * Draws a scrolling column of text entries and turns drags, flings and taps into a settled choice.
 * One offset in pixels drives it all. onDraw places each row relative to that offset, scaling and
 * fading rows by their distance from the centre. Touch moves the offset through scrollWheelTo,
 * which clamps it and fires onPicking when the nearest entry changes. On release, settleTo
 * animates to a whole row and fires onPicked only if the animation is not cancelled. setSelections
 * refills the list and jumps without any callback.
 */
package fourier.libui.pickerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

/**
 * A vertical wheel of texts. The entry in the middle band is the current one; dragging or
 * flinging moves the wheel, which then settles on the nearest entry. While it moves the listener
 * hears onPicking whenever another entry reaches the middle, and onPicked once it has settled.
 */
public class PickerView extends View {

    public interface OnPickerListener {
        void onPicking(int position);

        void onPicked(int position);
    }

    /**
     * Preferred height is five rows.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final ArrayList<String> mItems = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row height is 2.2 times the text size. With 36 px text, for example, a row is 79.2 px.
     */
    private final float mItemHeight;
    private final float mTextSize;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private OnPickerListener mListener;
    /** Scroll position in pixels: mOffset / mItemHeight is the entry in the middle. */
    private float mOffset;
    /**
     * Index last reported or jumped to, so onPicking fires only on a change; -1 before any entries
     * are set.
     */
    private int mReportedIndex = -1;
    private float mLastY;
    /**
     * Where the finger went down, used for the slop test; mLastY tracks the previous move for
     * incremental scrolling.
     */
    private float mDownY;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mItemHeight = mTextSize * 2.2f;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        setClickable(true);
    }

    /**
     * Fills the wheel and puts the entry at selected in the middle without telling the listener.
     */
    public void setSelections(ArrayList<String> items, int selected) {
        stopAnimation();
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        // Clamped into range. With five entries, 9 becomes 4. With an empty list, size minus one
        // is -1 and max gives 0.
        int index = Math.max(0, Math.min(selected, mItems.size() - 1));
        mOffset = index * mItemHeight;
        mReportedIndex = index;
        // Layout is requested as well because the width depends on the widest entry.
        requestLayout();
        invalidate();
    }

    public void setOnPickChangeListener(OnPickerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        // The full size is set again because onDraw leaves the paint shrunk for off-centre rows.
        mTextPaint.setTextSize(mTextSize);
        for (String item : mItems) {
            widest = Math.max(widest, mTextPaint.measureText(item));
        }
        // Width is the widest entry plus one text size of space on each side, plus padding.
        int width = resolveSize((int) (widest + mTextSize * 2) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (mItemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mItems.isEmpty()) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float half = mItemHeight / 2f;
        canvas.drawLine(0, centerY - half, getWidth(), centerY - half, mLinePaint);
        canvas.drawLine(0, centerY + half, getWidth(), centerY + half, mLinePaint);

        // Only rows near the centre are drawn. reach covers half the height plus one row: a 396 px
        // view with 79.2 px rows gives ceil(2.5) + 1 = 4 rows each side.
        int middle = Math.round(mOffset / mItemHeight);
        int reach = (int) Math.ceil(getHeight() / (2 * mItemHeight)) + 1;
        for (int i = middle - reach; i <= middle + reach; i++) {
            if (i < 0 || i >= mItems.size()) {
                continue;
            }
            // Row i sits i rows below the top entry, shifted up by the offset. At offset 158.4,
            // row 2 lands on the centre.
            float y = centerY + i * mItemHeight - mOffset;
            // Distance runs from 0 at the centre to 1 at the view's edge. Text shrinks to 65
            // percent and alpha falls from 255 to 76 at the edge.
            float distance = Math.min(1f, Math.abs(y - centerY) / (getHeight() / 2f));
            mTextPaint.setTextSize(mTextSize * (1f - 0.35f * distance));
            mTextPaint.setColor(Color.argb((int) (255 * (1f - 0.7f * distance)), 0x33, 0x33, 0x33));
            Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
            // The baseline is moved by half the ascent plus descent so the text is centred on y.
            canvas.drawText(mItems.get(i), centerX, y - (metrics.ascent + metrics.descent) / 2f, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches on a disabled or empty wheel to the views around it.
        if (!isEnabled() || mItems.isEmpty()) {
            return false;
        }
        if (mVelocityTracker == null) {
            // The tracker is obtained on the first touch and recycled on up or cancel.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running settle so the finger catches the wheel where it is. The
                // parent is then kept from taking the vertical drag.
                stopAnimation();
                mDownY = mLastY = event.getY();
                mDragging = false;
                disallowParentIntercept(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within the touch slop does not scroll, so small jitters still count as
                // a tap.
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Moving the finger up raises the offset, bringing later entries to the
                    // middle.
                    scrollWheelTo(mOffset + (mLastY - event.getY()));
                }
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Units of 1000 give velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getYVelocity();
                releaseTracker();
                disallowParentIntercept(false);
                if (!mDragging) {
                    // A tap above or below the middle band moves one entry that way.
                    float centerY = getHeight() / 2f;
                    // With 79.2 px rows, a tap 80 px below the centre rounds to one step forward.
                    // A tap inside the band rounds to 0 and resettles the current entry, which
                    // still fires onPicked.
                    int steps = Math.round((event.getY() - centerY) / mItemHeight);
                    settleTo(indexAt(mOffset) + steps);
                    performClick();
                } else if (Math.abs(velocity) > mMinFlingVelocity) {
                    // A fling projects a quarter second ahead. Upward at -2000 px/s adds 500 px,
                    // about six rows, clamped by indexAt.
                    settleTo(indexAt(mOffset - velocity * 0.25f));
                } else {
                    settleTo(indexAt(mOffset));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                releaseTracker();
                // A cancelled gesture settles on the nearest entry.
                settleTo(indexAt(mOffset));
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private int indexAt(float offset) {
        // Nearest row to an offset, clamped to valid indexes.
        return Math.max(0, Math.min(mItems.size() - 1, Math.round(offset / mItemHeight)));
    }

    private void scrollWheelTo(float offset) {
        // The offset is kept between the first and last entries' positions.
        mOffset = Math.max(0, Math.min((mItems.size() - 1) * mItemHeight, offset));
        int index = indexAt(mOffset);
        if (index != mReportedIndex) {
            mReportedIndex = index;
            if (mListener != null) {
                mListener.onPicking(index);
            }
        }
        invalidate();
    }

    private void settleTo(int index) {
        // Clamped so settleTo never targets a row outside the list.
        final int target = Math.max(0, Math.min(mItems.size() - 1, index));
        float end = target * mItemHeight;
        stopAnimation();
        mAnimator = ValueAnimator.ofFloat(mOffset, end);
        // Duration is 120 ms plus 60 ms per row travelled, capped at 600 ms. Three rows take 300
        // ms; eight or more take 600.
        mAnimator.setDuration((long) Math.min(600, 120 + Math.abs(end - mOffset) / mItemHeight * 60));
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> scrollWheelTo((float) animation.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // cancel() also triggers onAnimationEnd, so this flag keeps an interrupted settle from
            // snapping or firing onPicked.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                // The final jump lands exactly on the row in case the last animated value fell
                // short.
                scrollWheelTo(target * mItemHeight);
                if (mListener != null) {
                    mListener.onPicked(target);
                }
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            // Cleared so a later stop or settle does not touch the finished animator.
            mAnimator = null;
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        if (getParent() != null) {
            // Lets the parent intercept again on release, or blocks it while a finger is down.
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void releaseTracker() {
        if (mVelocityTracker != null) {
            // Recycled and cleared so the next gesture obtains a fresh tracker.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
