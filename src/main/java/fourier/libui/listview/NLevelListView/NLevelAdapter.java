package fourier.libui.listview.NLevelListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tree of NLevelItems in a ListView. The list holds every item, each after its parent;
 * a row is shown when all the items above it are expanded. toggle opens or closes the item of a
 * shown row, and getFilter().filter() (or notifyDataSetChanged) then recomputes the shown rows and
 * redraws the list.
 */
public class NLevelAdapter extends BaseAdapter {

    private final List<NLevelItem> mAllItems;
    private final boolean mMultipleExpanded;
    private final List<NLevelItem> mShownItems = new ArrayList<>();
    private final NLevelFilter mFilter = new NLevelFilter();

    /**
     * @param multipleExpanded with false, opening an item closes the other open items of its level
     */
    public NLevelAdapter(List<NLevelItem> items, boolean multipleExpanded) {
        mAllItems = items;
        mMultipleExpanded = multipleExpanded;
        computeShownItems();
    }

    @Override
    public int getCount() {
        return mShownItems.size();
    }

    @Override
    public NLevelItem getItem(int position) {
        return mShownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the shown position, so it changes whenever rows above open or close.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each row is built anew by its item's NLevelView.
        return mShownItems.get(position).getView();
    }

    /**
     * position counts shown rows only. The rows are not recomputed here; call getFilter().filter()
     * or notifyDataSetChanged afterwards.
     */
    public void toggle(int position) {
        NLevelItem item = mShownItems.get(position);
        // Siblings are closed only when opening, and only in single-expanded mode. Siblings share
        // a parent, and top-level items share the null parent.
        if (!item.isExpanded() && !mMultipleExpanded) {
            for (NLevelItem other : mAllItems) {
                if (other != item && other.getParent() == item.getParent())
                    other.setExpanded(false);
            }
        }
        item.toggle();
    }

    public NLevelFilter getFilter() {
        return mFilter;
    }

    /**
     * Empties the tree; the list then shows no rows.
     */
    public void clear() {
        // The caller's list is emptied in place.
        mAllItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        computeShownItems();
        super.notifyDataSetChanged();
    }

    private void computeShownItems() {
        mShownItems.clear();
        // Shown rows keep the order of mAllItems, so each child must come after its parent there.
        for (NLevelItem item : mAllItems) {
            boolean shown = true;
            // An item is hidden if any item above it is closed, even when its direct parent is
            // open. Top-level items are always shown.
            for (NLevelItem p = item.getParent(); p != null; p = p.getParent()) {
                if (!p.isExpanded()) {
                    shown = false;
                    break;
                }
            }
            if (shown)
                mShownItems.add(item);
        }
    }

    /**
     * Recomputes the shown rows from the items' open state.
     */
    public class NLevelFilter {

        public void filter() {
            notifyDataSetChanged();
        }
    }
}
