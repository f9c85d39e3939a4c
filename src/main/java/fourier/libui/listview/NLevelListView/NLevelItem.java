package fourier.libui.listview.NLevelListView;

import android.view.View;

/**
 * One item of a tree shown by NLevelAdapter: the caller's object, the item above it (null at the
 * top level) and the view builder of its row. An item's children are shown while it is expanded.
 */
public class NLevelItem {

    private final Object mWrappedObject;
    private final NLevelItem mParent;
    private final NLevelView mView;
    /**
     * Items start closed, so at first only top-level rows are shown.
     */
    private boolean mExpanded = false;

    public NLevelItem(Object wrappedObject, NLevelItem parent, NLevelView view) {
        mWrappedObject = wrappedObject;
        mParent = parent;
        mView = view;
    }

    public Object getWrappedObject() {
        return mWrappedObject;
    }

    public NLevelItem getParent() {
        return mParent;
    }

    /**
     * 0 for a top-level item, one more for each item above it.
     */
    public int getLevel() {
        int level = 0;
        // Counts the items above, e.g. the child of a top-level item is level 1.
        for (NLevelItem p = mParent; p != null; p = p.mParent)
            level++;
        return level;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        mExpanded = !mExpanded;
    }

    /**
     * Package-private: the adapter uses it to close the siblings of an item being opened.
     */
    void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public View getView() {
        return mView.getView(this);
    }
}
