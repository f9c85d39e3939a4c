package fourier.libui.pagersnap;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a RecyclerView's items to one edge (Gravity.START, END, TOP or BOTTOM; CENTER snaps to
 * the middle) when a scroll ends, and tells the SnapListener the item it settled on.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    public interface SnapListener {
        void onSnap(int position);
    }

    private final GravityDelegate mDelegate;
    private RecyclerView mRecyclerView;

    public GravitySnapHelper(int gravity) {
        // By default the last item is not snapped and no listener is told.
        this(gravity, false, null);
    }

    /**
     * With snapLastItem false, a list scrolled to its end stays there instead of lining its last
     * items up with the edge.
     */
    public GravitySnapHelper(int gravity, boolean snapLastItem, SnapListener snapListener) {
        mDelegate = new GravityDelegate(gravity, snapLastItem, snapListener);
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // A list that gets a new helper (the workbook tabs make one on each reload) is taken over
        // from the helper attached before.
        if (recyclerView != null && recyclerView.getOnFlingListener() instanceof GravitySnapHelper
                && recyclerView.getOnFlingListener() != this) {
            ((GravitySnapHelper) recyclerView.getOnFlingListener()).attachToRecyclerView(null);
        }
        // Moving to another list, or to null, takes the delegate's scroll listener off the old
        // one. attach(null) removes nothing.
        if (mRecyclerView != null && mRecyclerView != recyclerView) {
            mDelegate.detach(mRecyclerView);
        }
        // Kept for smoothScrollToPosition.
        mRecyclerView = recyclerView;
        mDelegate.attach(recyclerView);
        // SnapHelper throws IllegalStateException if the list already has another fling listener,
        // which is why an older GravitySnapHelper is released above.
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] distance = mDelegate.calculateDistanceToFinalSnap(layoutManager, targetView);
        return distance != null ? distance : super.calculateDistanceToFinalSnap(layoutManager, targetView);
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // CENTER uses LinearSnapHelper's choice. Other gravities return the delegate's result even
        // when it is null, and then no snap happens.
        if (mDelegate.getGravity() == android.view.Gravity.CENTER) {
            return super.findSnapView(layoutManager);
        }
        return mDelegate.findSnapView(layoutManager);
    }

    /**
     * Scrolls smoothly until the item at position lines up with the snap edge.
     */
    public void smoothScrollToPosition(int position) {
        if (mRecyclerView == null || mRecyclerView.getLayoutManager() == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        // Positions outside the adapter are ignored without notice.
        if (position < 0 || position >= layoutManager.getItemCount()) {
            return;
        }
        // SnapHelper's scroller aims by calculateDistanceToFinalSnap, so the target lines up with
        // the snap edge. It is null when the layout manager cannot give scroll vectors, and then a
        // plain scroll without alignment is used.
        RecyclerView.SmoothScroller scroller = createScroller(layoutManager);
        if (scroller == null) {
            mRecyclerView.smoothScrollToPosition(position);
            return;
        }
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }
}
