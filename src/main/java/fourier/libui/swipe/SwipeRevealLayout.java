/*
 * Lays the menu child at the left padding edge and slides the main child right over it by mOffset,
 * clamped to the menu's measured width. onInterceptTouchEvent watches each gesture from its DOWN
 * and takes it once a horizontal move passes the touch slop and is larger than the vertical move.
 * onTouchEvent then moves the main view by the finger's travel from the start offset. On release
 * it animates to fully open or fully closed. A touch that never drags calls performClick, and open
 * and close use the same moveTo, with or without animation.
 */
package fourier.libui.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A layout of two children: the first is the menu laid at the left edge, the second the main view
 * laid over it. Dragging the main view to the right uncovers the menu; released past half the
 * menu's width it opens fully, otherwise it closes.
 */
public class SwipeRevealLayout extends ViewGroup {

    private static final long ANIMATION_DURATION = 250;

    /**
     * Distance a finger may move before the touch counts as a drag.
     */
    private final int mTouchSlop;
    private int mOffset;
    private float mDownX;
    private float mDownY;
    /**
     * Offset at the gesture's DOWN; a drag adds the finger's x travel to it.
     */
    private int mStartOffset;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void open(boolean animation) {
        moveTo(menuWidth(), animation);
    }

    public void close(boolean animation) {
        moveTo(0, animation);
    }

    private View menuView() {
        // With one child there is no menu and that child is the main view; with more, the first
        // child is the menu and the last child is the main view.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View mainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int menuWidth() {
        View menu = menuView();
        // Uses the measured width, so it is 0 before the first measure pass and open then moves
        // nothing.
        return menu != null ? menu.getMeasuredWidth() : 0;
    }

    private void moveTo(int offset, boolean animation) {
        // Any running animation is cancelled so it cannot work against the new move.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (!animation) {
            applyOffset(offset);
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(a -> applyOffset((int) a.getAnimatedValue()));
        mAnimator.start();
    }

    private void applyOffset(int offset) {
        mOffset = Math.max(0, Math.min(menuWidth(), offset));
        View main = mainView();
        if (main != null) {
            // Moves by a delta so the main view's left lands at the left padding plus mOffset.
            main.offsetLeftAndRight(getPaddingLeft() + mOffset - main.getLeft());
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            // Each child is measured under the parent's specs, and the layout wraps the widest and
            // the tallest child.
            height = Math.max(height, child.getMeasuredHeight());
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View menu = menuView();
        if (menu != null) {
            menu.layout(left, top, left + menu.getMeasuredWidth(), top + menu.getMeasuredHeight());
        }
        View main = mainView();
        if (main != null) {
            // Re-clamped because the menu may have been measured narrower than the stored offset.
            mOffset = Math.max(0, Math.min(menuWidth(), mOffset));
            main.layout(left + mOffset, top, left + mOffset + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = mOffset;
                // Each gesture starts undragged; the mDownX and mStartOffset recorded here carry
                // over to onTouchEvent once the gesture is intercepted.
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Either direction counts once the move passes the slop and is more horizontal
                // than vertical, but only when there is a menu.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && menuView() != null) {
                    mDragging = true;
                    if (getParent() != null) {
                        // Stops a scrolling parent from taking the rest of the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = mOffset;
                // Reached when no child took the DOWN. Without a menu, false is returned and the
                // layout gets no more of this gesture.
                return menuView() != null;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The finger's travel is added to the start offset and then clamped; for
                    // example, a start of 0 and 180 px to the right give 180.
                    moveTo(mStartOffset + (int) (ev.getX() - mDownX), false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Snaps to the nearer end: with a 300 px menu, an offset of 180 passes 150 and
                    // opens fully, while 120 closes.
                    moveTo(mOffset > menuWidth() / 2 ? menuWidth() : 0, true);
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // An UP with no drag counts as a click; a CANCEL with no drag does nothing.
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
