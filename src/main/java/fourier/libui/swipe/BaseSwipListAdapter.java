package fourier.libui.swipe;

import android.widget.BaseAdapter;

/**
 * Adapter for a SwipeMenuListView that can switch the swipe menu off row by row.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {

    /**
     * Whether the row at position may be swiped open; every row may by default.
     */
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
