/*
 * Lists the workbooks that are in review in a RecyclerView, as a grid in landscape and as a
 * single-column snapping list otherwise. The view is inflated once and kept; onViewCreated wires
 * the RecyclerView and the warning label, and onStart fills the data and picks the layout.
 * fillDataSource refills the shared mMyWorkbooksList from the database, drops workbooks saved only
 * locally, and toggles the warning label. The notifyDataSetChanged overloads then either rebuild
 * the adapter through setupAdapter or tell the current adapter that its data changed. Pager
 * visibility hints trigger a light refresh once the fragment is resumed.
 */
package fourier.milab.ui.workbook.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.libui.pagersnap.GravitySnapHelper;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.activity.MiLABXWorkbookMainActivity;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookAdapter;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookViewHolder;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MiLABXWorkbooksInReviewTabFragment extends Fragment {
    private static final String TAG = "MiLABXWorkbooksInReviewTabFragment";
    private RecyclerView mRecyclerView;

    private View contentView = null;
    private TextView mWarningView;
    /**
     * This list is cleared and refilled in place and never reassigned, so the list handed to each
     * new adapter stays the same object that later refreshes change.
     */
    List<MiLABXDBHandler.Activity> mMyWorkbooksList = new ArrayList<>();
    /**
     * Holds the last value passed to setUserVisibleHint. onStart and onStop read it to pair
     * onVisible and onInVisible with the lifecycle.
     */
    private boolean mIsVisibleToUser = false;


    public MiLABXWorkbooksInReviewTabFragment() {
    }

    public static MiLABXWorkbooksInReviewTabFragment newInstance(boolean isVisibleToUser) {
        MiLABXWorkbooksInReviewTabFragment fragment = new MiLABXWorkbooksInReviewTabFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // If contentView has already been inflated, just return it (ie. view's been restored from pager state)
        if (contentView == null) {
            // The view is created once per fragment instance and later calls return the same view,
            // so every findViewById below reads from this cached tree.
            contentView = inflater.inflate(R.layout.fragment_milabx_workbooks_common, container, false);
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        // This linear manager is temporary; setupAdapter replaces it with a GridLayoutManager once
        // data is loaded.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);

        mWarningView = (TextView) contentView.findViewById(R.id.textView_Waring);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passing true forces a fresh adapter and a new orientation check, so a rotation that
        // happened while stopped is picked up here.
        notifyDataSetChanged(true);

        if (mIsVisibleToUser && isResumed()) {
            onVisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mIsVisibleToUser) {
            onInVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is stored even when the fragment is not resumed, so the state is already known
        // when onStart runs.
        mIsVisibleToUser = isVisibleToUser;

        // Before resume nothing is dispatched, since onStart does a full refresh whatever the flag
        // says.
        if (isResumed()) {  // fragment has been created at this point

            if (mIsVisibleToUser)
                onVisible();
            else
                onInVisible();
        }
    }

    public void onVisible() {
        // Passing false keeps the existing adapter when there is one and only signals a data
        // change; otherwise it falls back to a full build.
        notifyDataSetChanged(false);
    }

    public void onInVisible() {
    }

    /**
     * The host must be a MiLABXWorkbookMainActivity, because any other activity makes the cast
     * fail. The method returns silently when detached.
     */
    public void notifyDataSetChanged(boolean setupLayout) {

        MiLABXWorkbookMainActivity activity = (MiLABXWorkbookMainActivity) getActivity();
        if (activity == null)
            return;
        // mMyWorkbooksList is refilled before any layout work, so a new adapter or a notify sees
        // the current rows.
        fillDataSource(activity.mCategoryItemListStateHash, activity.mLanguageItemListStateHash);
        if (setupLayout) {
            if (AppUtils.isLandscape(getActivity())) {
                viewAsGrid();
            } else {
                viewAsList();
            }
        } else {
            // With no adapter yet there is nothing to notify, so the layout is built instead.
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            } else {
                if (AppUtils.isLandscape(getActivity())) {
                    viewAsGrid();
                } else {
                    viewAsList();
                }
            }
        }
    }

    /**
     * This variant is for callers that already hold the filter maps. The list and warning label
     * are refreshed before the null checks, so they update even when a map is null; only the
     * adapter work is skipped then.
     */
    public void notifyDataSetChanged(HashMap<String, Boolean> mCategoryItemListStateHash,
                                     HashMap<String, Boolean> mLanguageItemListStateHash,
                                     boolean setupLayout) {
        fillDataSource(mCategoryItemListStateHash, mLanguageItemListStateHash);
        MiLABXWorkbookMainActivity activity = (MiLABXWorkbookMainActivity) getActivity();
        if (activity == null)
            return;
        if (mCategoryItemListStateHash == null || mLanguageItemListStateHash == null)
            return;

        if (setupLayout) {
            if (AppUtils.isLandscape(getActivity())) {
                viewAsGrid();
            } else {
                viewAsList();
            }
        } else {
            // When no adapter has been set, requireNonNull throws and the exception is swallowed,
            // so the call does nothing.
            try {
                Objects.requireNonNull(mRecyclerView.getAdapter()).notifyDataSetChanged();
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * The method is synchronized on the fragment, so concurrent calls to it cannot interleave
     * their clear and add steps. It needs mWarningView, which is set in onViewCreated.
     */
    public synchronized void fillDataSource(HashMap<String, Boolean> mCategoryItemListStateHash,
                                            HashMap<String, Boolean> mLanguageItemListStateHash) {
        if (getActivity() == null)
            return;
        mMyWorkbooksList.clear();
        List<MiLABXDBHandler.Activity> localActivities = MiLABXDataHandler.Database.getInReviewActivities(getActivity());
        for (MiLABXDBHandler.Activity w : localActivities) {
            // Each returned item is cast to Workbook, and those in state WS_SAVED_LOCAL are left
            // out of the list.
            if (((MiLABXDBHandler.Workbook) w).state == MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL) {
                continue;
            }
            mMyWorkbooksList.add(w);
        }

        // The label replaces an empty list with a message instead of a blank screen.
        if (mMyWorkbooksList.size() != 0) {
            mWarningView.setVisibility(View.GONE);
        } else {
            mWarningView.setVisibility(View.VISIBLE);
            mWarningView.setText(getString(R.string.app_no_workbooks_in_review));
        }
    }

    private void setupAdapter(boolean isGridMode) {
        if (getActivity() == null)
            return;
        if (isGridMode) {
            if (contentView != null) {
                // The column count is the width divided by 238 with integer division, minus one. A
                // 1200 px view gives 1200/238 = 5, minus 1 = 4 columns. Any width under 476 px,
                // including 0 before layout, gives 0 or less and falls back to 4.
                int columns = contentView.getWidth() / 238 - 1;
                if (columns < 1) columns = 4; // fallback when the width yields no usable column count
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns);
                mRecyclerView.setLayoutManager(gridLayoutManager);
                // The grid and list adapters differ only in their second and third flags. Both are
                // built over mMyWorkbooksList with the REVIEWER type.
                MiLABXWorkbookAdapter adapter = new MiLABXWorkbookAdapter(true, true, true, mMyWorkbooksList, false, true,
                        MiLABXWorkbookViewHolder.WorkbookFragmentType.REVIEWER);
                mRecyclerView.setAdapter(adapter);
            }
        } else {
            // A one-column GridLayoutManager stands in for a list, so both modes use the same
            // manager class.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
            mRecyclerView.setLayoutManager(gridLayoutManager);
            MiLABXWorkbookAdapter adapter = new MiLABXWorkbookAdapter(true, false, false, mMyWorkbooksList, false, true,
                    MiLABXWorkbookViewHolder.WorkbookFragmentType.REVIEWER);
            mRecyclerView.setAdapter(adapter);
            // Items snap to the top edge after a fling; the snap callback does nothing.
            new GravitySnapHelper(Gravity.TOP, false, new GravitySnapHelper.SnapListener() {
                @Override
                public void onSnap(int i) {
                }
            }).attachToRecyclerView(mRecyclerView);
        }

        // A new listener is set on each setup, and it does no work when a view is recycled.
        mRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
            }
        });
    }

    public void viewAsGrid() {
        setupAdapter(true);
    }

    public void viewAsList() {
        setupAdapter(false);
    }

    /**
     * Returns the current count of filtered rows, which is 0 before the first fill.
     */
    public int getSize() {
        return mMyWorkbooksList == null ? 0 : mMyWorkbooksList.size();
    }
}
