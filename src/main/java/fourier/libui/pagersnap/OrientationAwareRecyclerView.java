/*
 * Decides for each gesture whether this list may intercept the touch. It remembers where the
 * finger went down. On the first move past the touch slop, before a drag has begun, it compares
 * horizontal and vertical travel with the layout manager's scroll direction. A gesture that runs
 * mostly across the list is not intercepted. Every other event, including moves after dragging has
 * started, goes to RecyclerView's own handling.
 */
package fourier.libui.pagersnap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that takes over a touch gesture only when it moves along the list's own scroll
 * direction, so a horizontal list inside a vertical one (or the other way round) leaves the
 * other direction to its parent.
 */
public class OrientationAwareRecyclerView extends RecyclerView {

    /**
     * Distance in pixels a finger must travel before the gesture counts as a scroll, taken from
     * the platform's ViewConfiguration.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public OrientationAwareRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public OrientationAwareRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrientationAwareRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        LayoutManager layoutManager = getLayoutManager();
        // Without a layout manager there is no scroll direction to compare, so the RecyclerView
        // decides alone.
        if (layoutManager == null) {
            return super.onInterceptTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the list is dragging, the choice has been made and later moves go straight
                // to super.
                if (getScrollState() != SCROLL_STATE_DRAGGING) {
                    // Travel is measured from the down point, not from the previous move.
                    float dx = Math.abs(e.getX() - mDownX);
                    float dy = Math.abs(e.getY() - mDownY);
                    if (dx > mTouchSlop || dy > mTouchSlop) {
                        // Example for a horizontal list with a slop of 16 px: dx 5 and dy 30
                        // passes the slop and dy is larger, so the gesture is not intercepted. A
                        // tie, where dx equals dy, never counts as along the list for either
                        // orientation.
                        boolean alongList = layoutManager.canScrollHorizontally() ? dx > dy : dy > dx;
                        if (!alongList) {
                            return false;
                        }
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(e);
    }
}
