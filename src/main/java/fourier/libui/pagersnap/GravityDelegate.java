/*
 * Works out snapping toward one edge of a RecyclerView for a snap helper. findSnapView picks the
 * item nearest that edge, and calculateDistanceToFinalSnap gives the scroll that brings its
 * decorated edge to the list's padded edge. Both return null for CENTER so the helper's usual rule
 * applies. attach reads the layout direction and registers a scroll listener. When scrolling comes
 * to rest, the listener reports the newly snapped position to the SnapListener, at most once per
 * new position. Orientation helpers are cached and rebuilt when the layout manager changes.
 */
package fourier.libui.pagersnap;

import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * The snapping rule shared by GravitySnapHelper and GravityPagerSnapHelper: the item nearest the
 * chosen edge (start, end, top or bottom) is moved so that its edge lines up with the list's edge.
 */
class GravityDelegate {

    /**
     * One of START, END, TOP, BOTTOM or CENTER, as checked in the constructor.
     */
    private final int mGravity;
    /**
     * When false, no item is moved once the item at the far end of the chosen direction is fully
     * shown, so the list can rest at its end.
     */
    private final boolean mSnapLastItem;
    private final GravitySnapHelper.SnapListener mListener;
    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;
    /**
     * Set only in attach; on horizontal lists START and END swap sides when the direction is RTL.
     */
    private boolean mIsRtl;
    /**
     * True from a drag or settle until the idle that reports the snap.
     */
    private boolean mSnapping;
    /**
     * Last position passed to onSnap, so a snap that lands on the same item is not reported twice.
     */
    private int mLastSnapPosition = RecyclerView.NO_POSITION;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Either state means a scroll is in progress, including the settle the snap helper
                // itself starts.
                mSnapping = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE && mSnapping
                    && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                // The snap helper's listener hears the idle first; when it starts the snap the
                // list is settling again, and the item is told once the snap has ended.
                mSnapping = false;
                if (mListener != null) {
                    // The snapped item is read only after the list has fully stopped.
                    int position = snappedPosition(recyclerView);
                    if (position != RecyclerView.NO_POSITION && position != mLastSnapPosition) {
                        mLastSnapPosition = position;
                        mListener.onSnap(position);
                    }
                }
            }
        }
    };

    GravityDelegate(int gravity, boolean snapLastItem, GravitySnapHelper.SnapListener listener) {
        // Any other gravity, LEFT for example, throws at once.
        if (gravity != Gravity.START && gravity != Gravity.END && gravity != Gravity.TOP
                && gravity != Gravity.BOTTOM && gravity != Gravity.CENTER) {
            throw new IllegalArgumentException("Gravity must be START, END, TOP, BOTTOM or CENTER");
        }
        mGravity = gravity;
        mSnapLastItem = snapLastItem;
        mListener = listener;
    }

    int getGravity() {
        return mGravity;
    }

    void attach(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        // Removing first keeps a second attach from registering the listener twice.
        recyclerView.removeOnScrollListener(mScrollListener);
        // Layout direction is read only here, so a later direction change is seen only after
        // attaching again.
        mIsRtl = ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL;
        recyclerView.addOnScrollListener(mScrollListener);
    }

    void detach(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(mScrollListener);
    }

    /**
     * Distance to move target so that its edge lines up with the list's edge, or null when the
     * gravity is CENTER and the plain rule applies.
     */
    int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View target) {
        if (mGravity == Gravity.CENTER) {
            return null;
        }
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            OrientationHelper helper = horizontalHelper(layoutManager);
            // START on a left-to-right list, or END on a right-to-left one, aligns the item's
            // start. START on RTL gives false and aligns the end.
            boolean alignStart = (mGravity == Gravity.START) != mIsRtl;
            // The result is the item's edge minus the padded list edge. A start at 120 px with 16
            // px padding gives 104, a forward scroll. Index 0 holds horizontal distance, index 1
            // vertical.
            out[0] = alignStart ? distanceToStart(target, helper) : distanceToEnd(target, helper);
        } else if (layoutManager.canScrollVertically()) {
            OrientationHelper helper = verticalHelper(layoutManager);
            // On vertical lists only BOTTOM aligns the end; every other gravity aligns the start.
            out[1] = mGravity == Gravity.BOTTOM ? distanceToEnd(target, helper) : distanceToStart(target, helper);
        }
        return out;
    }

    /**
     * The item to line up, or null when none should move (the gravity is CENTER, the layout is
     * not linear, or the list already shows its last item in full and the last item is not to
     * be snapped).
     */
    View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (mGravity == Gravity.CENTER || !(layoutManager instanceof LinearLayoutManager)) {
            return null;
        }
        OrientationHelper helper = layoutManager.canScrollHorizontally()
                ? horizontalHelper(layoutManager) : verticalHelper(layoutManager);
        boolean horizontal = layoutManager.canScrollHorizontally();
        // Vertical lists move toward the start only for TOP.
        boolean towardsStart = horizontal ? ((mGravity == Gravity.START) != mIsRtl) : mGravity == Gravity.TOP;
        return towardsStart ? findStartView((LinearLayoutManager) layoutManager, helper)
                : findEndView((LinearLayoutManager) layoutManager, helper);
    }

    private View findStartView(LinearLayoutManager layoutManager, OrientationHelper helper) {
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return null;
        }
        // True when the list's final item is entirely on screen.
        boolean lastShown = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
        if (lastShown && !mSnapLastItem) {
            return null;
        }
        View child = layoutManager.findViewByPosition(first);
        if (child == null) {
            return null;
        }
        int visible = helper.getDecoratedEnd(child);
        // The first item is kept when at least half of it is still showing. For a 200 px item, an
        // end at 120 gives 120 ≥ 100 and keeps it; an end at 80 moves on to the next item.
        if (visible >= helper.getDecoratedMeasurement(child) / 2 && visible > 0) {
            return child;
        }
        if (lastShown) {
            return null;
        }
        // Null when the next item has no laid-out view.
        return layoutManager.findViewByPosition(first + 1);
    }

    private View findEndView(LinearLayoutManager layoutManager, OrientationHelper helper) {
        int last = layoutManager.findLastVisibleItemPosition();
        if (last == RecyclerView.NO_POSITION) {
            return null;
        }
        // True when item 0 is entirely on screen, the end-side counterpart of the last-item check.
        boolean firstShown = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        if (firstShown && !mSnapLastItem) {
            return null;
        }
        View child = layoutManager.findViewByPosition(last);
        if (child == null) {
            return null;
        }
        // Pixels of the last item still inside the list: total space minus its decorated start.
        int visible = helper.getTotalSpace() - helper.getDecoratedStart(child);
        if (visible >= helper.getDecoratedMeasurement(child) / 2 && visible > 0) {
            return child;
        }
        if (firstShown) {
            return null;
        }
        // Falls back to the item before the last, or null when that has no laid-out view.
        return layoutManager.findViewByPosition(last - 1);
    }

    /**
     * Position just snapped to, or NO_POSITION for non-linear layouts or when nothing is found.
     */
    private int snappedPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return RecyclerView.NO_POSITION;
        }
        LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
        if (mGravity == Gravity.CENTER) {
            // The item the centre rule picks; the snap helper is the list's fling listener.
            View centre = ((SnapHelper) recyclerView.getOnFlingListener()).findSnapView(linear);
            return centre != null ? linear.getPosition(centre) : RecyclerView.NO_POSITION;
        }
        boolean towardsStart = linear.canScrollHorizontally()
                ? ((mGravity == Gravity.START) != mIsRtl) : mGravity != Gravity.BOTTOM;
        return towardsStart ? linear.findFirstCompletelyVisibleItemPosition() : linear.findLastCompletelyVisibleItemPosition();
    }

    private static int distanceToStart(View target, OrientationHelper helper) {
        return helper.getDecoratedStart(target) - helper.getStartAfterPadding();
    }

    private static int distanceToEnd(View target, OrientationHelper helper) {
        return helper.getDecoratedEnd(target) - helper.getEndAfterPadding();
    }

    /**
     * A helper is bound to one layout manager, so it is rebuilt when the list's manager changes.
     */
    private OrientationHelper verticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null || mVerticalHelper.getLayoutManager() != layoutManager) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    private OrientationHelper horizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null || mHorizontalHelper.getLayoutManager() != layoutManager) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
