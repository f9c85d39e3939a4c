package fourier.libui.listview.MultiLevelListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Supplies a tree to a MultiLevelListView. The subclass names the children of each object and
 * builds each row; this class flattens the open part of the tree into the rows of the inner
 * ListView. A group keeps its open state across setDataItems and notifyDataSetChanged as long as
 * the same object instance is still in the tree.
 */
public abstract class MultiLevelListAdapter {

    public abstract List<?> getSubObjects(Object object);

    public abstract boolean isExpandable(Object object);

    public abstract View getViewForObject(int position, Object object, View convertView, ItemInfo itemInfo);

    /**
     * A group for which this returns true is always open; a tap does not close it.
     */
    public boolean isForceExpand(Object object) {
        return false;
    }

    private List<?> mDataItems = new ArrayList<>();
    private final List<Node> mRows = new ArrayList<>();
    /**
     * Keyed by instance, not equals(), so equal objects open independently and a replacement
     * object starts closed.
     */
    private final IdentityHashMap<Object, Boolean> mExpanded = new IdentityHashMap<>();
    private MultiLevelListView mView;
    /**
     * True while getViewForObject runs. Changes made then must not rebuild the rows under the
     * ListView's current layout pass.
     */
    private boolean mInGetView = false;
    private boolean mRefreshPosted = false;

    final BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position).object;
        }

        @Override
        public long getItemId(int position) {
            // Positions change on every rebuild, so ids are not stable across opening and closing.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Node node = mRows.get(position);
            // Restoring the outer value keeps the flag correct if row building nests.
            boolean outer = mInGetView;
            mInGetView = true;
            try {
                return getViewForObject(position, node.object, convertView, node);
            } finally {
                mInGetView = outer;
            }
        }
    };

    void setView(MultiLevelListView view) {
        mView = view;
    }

    /**
     * The top-level items last given to setDataItems.
     */
    public List<?> sourceData() {
        return mDataItems;
    }

    public void setDataItems(List<?> dataItems) {
        // Null is treated as an empty tree.
        mDataItems = dataItems != null ? dataItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Reads the tree again from the data items, so added or removed children show up, and
     * redraws the list.
     */
    public void notifyDataSetChanged() {
        rebuildRows();
        mListAdapter.notifyDataSetChanged();
    }

    Node nodeAt(int position) {
        return mRows.get(position);
    }

    /**
     * Opens or closes the group of the given row. Called while a row is being built (the
     * subclasses do that from getViewForObject), the state changes at once but the list is
     * redrawn on the next loop turn, after the current layout pass.
     */
    void setExpanded(ItemInfo itemInfo, boolean expanded) {
        if (!(itemInfo instanceof Node)) {
            return;
        }
        Node node = (Node) itemInfo;
        // A forced group cannot be closed.
        if (!expanded && isForceExpand(node.object)) {
            return;
        }
        boolean current = Boolean.TRUE.equals(mExpanded.get(node.object));
        // Nothing changes or the object cannot open. The node only takes the stored state again.
        if (current == expanded || (expanded && !isExpandable(node.object))) {
            node.expanded = current;
            return;
        }
        node.expanded = expanded;
        mExpanded.put(node.object, expanded);
        if (mInGetView && mView != null) {
            // Several changes during one pass share a single posted refresh.
            if (!mRefreshPosted) {
                mRefreshPosted = true;
                mView.post(() -> {
                    mRefreshPosted = false;
                    notifyDataSetChanged();
                });
            }
        } else {
            notifyDataSetChanged();
        }
    }

    private void rebuildRows() {
        // Only objects reached in this walk keep their state, so children of a closed group forget
        // whether they were open.
        IdentityHashMap<Object, Boolean> kept = new IdentityHashMap<>();
        mRows.clear();
        for (Object object : mDataItems) {
            addRows(object, 0, kept);
        }
        mExpanded.clear();
        mExpanded.putAll(kept);
    }

    private void addRows(Object object, int level, IdentityHashMap<Object, Boolean> kept) {
        Node node = new Node(object, level);
        boolean expandable = isExpandable(object);
        node.expandable = expandable;
        // getSubObjects is asked only for expandable objects.
        List<?> children = expandable ? getSubObjects(object) : null;
        node.childrenCount = children != null ? children.size() : 0;
        Boolean wasExpanded = mExpanded.get(object);
        // Only expandable objects open. A forced group is open whatever its stored state.
        node.expanded = expandable && (isForceExpand(object) || (wasExpanded != null && wasExpanded));
        kept.put(object, node.expanded);
        mRows.add(node);
        if (node.expanded && children != null) {
            for (Object child : children) {
                addRows(child, level + 1, kept);
            }
        }
    }

    static final class Node implements ItemInfo {
        final Object object;
        final int level;
        boolean expanded;
        int childrenCount;
        boolean expandable;

        Node(Object object, int level) {
            this.object = object;
            this.level = level;
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public boolean isExpandable() {
            return expandable;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public int getChildrenCount() {
            return childrenCount;
        }
    }
}
