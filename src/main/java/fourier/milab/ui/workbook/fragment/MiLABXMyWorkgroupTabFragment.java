/*
 * Shows the workbooks of the last-used workgroup in a RecyclerView, laid out as a grid in
 * landscape and a list in portrait. The workgroup id is read once, when the view is first built.
 * notifyDataSetChanged is the refresh entry point: fillDataSource reloads that workgroup's
 * activities from the database into one shared list, drops the locally saved ones and toggles an
 * empty-state warning. setupAdapter then installs a fresh layout manager and adapter over the same
 * list. The fragment must be hosted by MiLABXWorkbookMainActivity, whose category and language
 * state maps it reads.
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
import fourier.milab.ui.MiLABXSharedPreferences;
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

public class MiLABXMyWorkgroupTabFragment extends Fragment {

    private static final String TAG = "___DEBUG___";
    private RecyclerView mRecyclerView;
    /**
     * The adapter holds this same instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private List<MiLABXDBHandler.Activity> mMyWorkbooksList = new ArrayList<>();
    private TextView mWarningView;
    /**
     * The cached root view lets a re-created view reuse the existing layout instead of inflating
     * and loading again.
     */
    private View mContentView = null;
    private String mWorkbookId;

    public static MiLABXMyWorkgroupTabFragment newInstance(boolean viewAsGrid) {
        return new MiLABXMyWorkgroupTabFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContentView == null) {
            mWorkbookId = MiLABXSharedPreferences.getLastWorkgroupId(getActivity());
            mContentView = inflater.inflate(R.layout.fragment_milabx_workbooks_common, container, false);
            mRecyclerView = (RecyclerView) mContentView.findViewById(R.id.recyclerView);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setHasFixedSize(true);

            mWarningView = (TextView) mContentView.findViewById(R.id.textView_Waring);
            // Passing true forces the first adapter to be built, since none exists yet.
            notifyDataSetChanged(((MiLABXWorkbookMainActivity) getActivity()).mCategoryItemListStateHash,
                    ((MiLABXWorkbookMainActivity) getActivity()).mLanguageItemListStateHash, true);

        }
        return mContentView;
    }

    /**
     * Refills the list and then either rebuilds the adapter for the current orientation or only
     * notifies the existing one.
     */
    public void notifyDataSetChanged(HashMap<String, Boolean> stateHashCategory,
                                     HashMap<String, Boolean> stateHashLanguage, boolean viewAsGrid) {
        fillDataSource(stateHashCategory, stateHashLanguage);
        // This check comes after fillDataSource, which does its own detached check and returns
        // early in that case.
        if(((MiLABXWorkbookMainActivity) getActivity()) == null)
            return;
        // The true path always replaces the layout manager and adapter, whatever was set before.
        if (viewAsGrid) {
            if (AppUtils.isLandscape(getActivity())) viewAsGrid();
            else viewAsList();
        } else {
            if (mRecyclerView == null) {
                if (AppUtils.isLandscape(getActivity())) viewAsGrid();
                else viewAsList();
                return;

            } else {
                // With the adapter already bound to mMyWorkbooksList, a notify is enough to show
                // the refilled data.
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Synchronized on the fragment, so concurrent refills cannot interleave clear and add on the
     * shared list.
     */
    public synchronized void fillDataSource(HashMap<String, Boolean> stateHashCategory,
                                             HashMap<String, Boolean> stateHashLanguage) {
        if(getActivity() == null) return;
        mMyWorkbooksList.clear();
        // If either map is null, the list stays empty and the warning's visibility is left
        // unchanged.
        if (stateHashCategory == null || stateHashLanguage == null)
            return;

        List<MiLABXDBHandler.Activity> activityList;

        // Each returned entry is cast to Workbook below, so a non-Workbook entry would throw
        // ClassCastException.
        activityList = MiLABXDataHandler.Database.getAllActivitiesForWorkgroup(getActivity(), mWorkbookId);
        for (MiLABXDBHandler.Activity activityData : activityList) {
            // Skip workbooks that are only saved locally.
            if (((MiLABXDBHandler.Workbook) activityData).state
                    != MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL)
                mMyWorkbooksList.add(activityData);
        }
        if (mMyWorkbooksList.size() != 0) {
            mWarningView.setVisibility(View.GONE);
        } else {
            mWarningView.setVisibility(View.VISIBLE);
            // The warning text embeds the workgroup id, for example to report that a workgroup has
            // no workbooks.
            mWarningView.setText(String.format(getString(R.string.app_no_workbooks_for_workgroup),
                    mWorkbookId));

        }
    }

    // region Setup grid/list view
    // =========================================================================

    private void setupAdapter(boolean isGridView) {
        if(getActivity() == null) return;
        if (isGridView) {
            if (mContentView != null) {
                // The width is 0 before the first layout pass, which gives a column count below 1.
                int rowWidth = mContentView.getWidth();
                int columnWidth = 238;
                // Integer division followed by minus one: a width of 1000 gives 1000/238 = 4,
                // minus 1 = 3 columns. A width of 300 gives 0, so the fallback of 4 applies.
                int columnsNumber = rowWidth / columnWidth - 1;
                if (columnsNumber < 1)
                    columnsNumber = 4;

                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnsNumber);
                mRecyclerView.setLayoutManager(layoutManager);
                // The grid and list adapters differ only in the second and third flags. Both wrap
                // the shared list.
                MiLABXWorkbookAdapter adapter = new MiLABXWorkbookAdapter(false,
                        true,true, mMyWorkbooksList,false,
                        false,
                        MiLABXWorkbookViewHolder.WorkbookFragmentType.NONE);
                mRecyclerView.setAdapter(adapter);
            }
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
            mRecyclerView.setLayoutManager(layoutManager);
            MiLABXWorkbookAdapter adapter = new MiLABXWorkbookAdapter(false,
                    false,false, mMyWorkbooksList,false,
                    false,
                    MiLABXWorkbookViewHolder.WorkbookFragmentType.NONE);
            mRecyclerView.setAdapter(adapter);

            // The list layout snaps each scroll so that an item aligns to the top.
            new GravitySnapHelper(Gravity.TOP, false, new GravitySnapHelper.SnapListener() {
                @Override
                public void onSnap(int position) {

                }
            }).attachToRecyclerView(mRecyclerView);
        }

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

    // endregion

    public int getSize() {
        // Returns the count of filtered workbooks, not of all activities in the workgroup.
        return mMyWorkbooksList == null ? 0 : mMyWorkbooksList.size();
    }
}
