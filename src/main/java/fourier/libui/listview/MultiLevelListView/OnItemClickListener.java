package fourier.libui.listview.MultiLevelListView;

import android.view.View;

/**
 * Row taps of a MultiLevelListView. A row whose object the adapter calls expandable is a group:
 * the tap opens or closes it first, and onGroupItemClicked then sees the new state. Any other row
 * goes to onItemClicked.
 */
public interface OnItemClickListener {

    /**
     * Called for rows that are not groups. The list's open state is not changed.
     */
    void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo);

    void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo);
}
