/*
 * Lets a GravityDelegate line each page up with the gravity edge, and falls back to
 * PagerSnapHelper's own centring whenever the delegate gives no answer. The delegate is built with
 * snapLastItem true and no listener.
 */
package fourier.libui.pagersnap;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pages a RecyclerView one item per fling, lining the item up with the edge given by gravity.
 */
public class GravityPagerSnapHelper extends PagerSnapHelper {

    private final GravityDelegate mDelegate;

    public GravityPagerSnapHelper(int gravity) {
        mDelegate = new GravityDelegate(gravity, true, null);
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // The delegate is attached first because super's attach can snap at once through
        // findSnapView and calculateDistanceToFinalSnap, and both of those ask the delegate.
        mDelegate.attach(recyclerView);
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] distance = mDelegate.calculateDistanceToFinalSnap(layoutManager, targetView);
        // A null distance from the delegate means PagerSnapHelper's own distance is used.
        return distance != null ? distance : super.calculateDistanceToFinalSnap(layoutManager, targetView);
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View view = mDelegate.findSnapView(layoutManager);
        return view != null ? view : super.findSnapView(layoutManager);
    }
}
