/*
 * Wraps a ListView so that taps on its rows become tree actions through a MultiLevelListAdapter.
 * The adapter supplies the inner list adapter and the node behind each row, and this view asks it
 * to open or close nodes. A tap on an expandable row flips that node before the listener hears of
 * it, while any other row only reaches the listener. Taps and the expand, collapse and refresh
 * calls do nothing while no adapter is set.
 */
package fourier.libui.listview.MultiLevelListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list of rows in several levels: tapping a group row shows or hides the rows of its children
 * right below it. The rows come from a MultiLevelListAdapter and live in an inner ListView.
 */
public class MultiLevelListView extends FrameLayout {

    private final ListView mListView;
    private MultiLevelListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;

    public MultiLevelListView(Context context) {
        this(context, null);
    }

    public MultiLevelListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiLevelListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The listener is installed once here and reads mAdapter at each tap, so a later
        // setAdapter takes effect without installing it again.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mAdapter == null) {
                return;
            }
            MultiLevelListAdapter.Node node = mAdapter.nodeAt(position);
            if (mAdapter.isExpandable(node.object)) {
                // The node is flipped before the listener runs, so onGroupItemClicked sees the
                // state after the tap: a group that was closed is already open.
                mAdapter.setExpanded(node, !node.isExpanded());
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onGroupItemClicked(this, view, node.object, node);
                }
            } else if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClicked(this, view, node.object, node);
            }
        });
    }

    public ListView getListView() {
        return mListView;
    }

    public void setAdapter(MultiLevelListAdapter adapter) {
        // The previous adapter is unbound from this view before the new one is bound.
        if (mAdapter != null) {
            mAdapter.setView(null);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.setView(this);
            // The ListView gets the adapter's inner list adapter, not the MultiLevelListAdapter
            // itself.
            mListView.setAdapter(adapter.mListAdapter);
        } else {
            // With a null adapter the list shows no rows and taps are ignored.
            mListView.setAdapter(null);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void expendNode(ItemInfo itemInfo) {
        if (mAdapter != null) {
            mAdapter.setExpanded(itemInfo, true);
        }
    }

    public void collapseNode(ItemInfo itemInfo) {
        if (mAdapter != null) {
            mAdapter.setExpanded(itemInfo, false);
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
