package fourier.milabx.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;

/**
 * Base of the screens that show one multi-level list. A subclass calls super.onCreateView, then
 * sets its data provider and list adapter, and returns mContentView.
 */
public class MultiLevelListFragment extends Fragment {

    protected View mContentView;
    protected MultiLevelListView mListView;
    protected MultiLevelListDataProvider mDataProvider;
    protected MultiLevelListAdapter mListAdapter;
    /** The pane this list last opened over itself. */
    protected Fragment mFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is the whole content; setListAdapter and setOnItemClickListener need this
        // to have run first, or mListView is null.
        mListView = new MultiLevelListView(inflater.getContext());
        mContentView = mListView;
        return mContentView;
    }

    public void setDataProvider(MultiLevelListDataProvider dataProvider) {
        mDataProvider = dataProvider;
    }

    /**
     * Shows the adapter in the list, filled with the provider's top-level items.
     */
    public void setListAdapter(MultiLevelListAdapter listAdapter) {
        mListAdapter = listAdapter;
        mListView.setAdapter(mListAdapter);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    /**
     * Asks the provider for its items again and redraws the list; opened groups stay open.
     */
    public void notifyDataSetChanged() {
        // Does nothing until both adapter and provider are set, so setDataProvider must come
        // before setListAdapter for the list to fill on first show.
        if (mListAdapter != null && mDataProvider != null)
            mListAdapter.setDataItems(mDataProvider.dataSource());
    }

    /**
     * Redraws the list from the items it already holds.
     */
    public void notifyDataInvalidate() {
        if (mListAdapter != null)
            mListAdapter.notifyDataSetChanged();
    }
}
