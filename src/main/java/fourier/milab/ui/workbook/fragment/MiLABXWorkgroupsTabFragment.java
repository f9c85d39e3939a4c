/*
 * Shows the current user's workgroups in a RecyclerView, one MiLABXWorkbookSnap row per workgroup
 * holding that workgroup's activities. onViewCreated wires the RecyclerView and the warning label
 * and builds two lookup maps between topic ids and localized category names. onStart and the
 * download callbacks all go through notifyDataSetChanged, which toggles the warning label in
 * fillDataSource and then rebuilds or refills the snap adapter in setupAdapter. Workgroup names
 * are read from the database again on every fill, setup and size query, and the fragment caches no
 * list of them.
 */
package fourier.milab.ui.workbook.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.workbook.activity.MiLABXWorkbookMainActivity;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookSnap;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookSnapAdapter;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookViewHolder;

import java.util.HashMap;
import java.util.List;

public class MiLABXWorkgroupsTabFragment extends Fragment {
    private static final String TAG = "___DEBUG___";

    private RecyclerView mRecyclerView;

    private TextView mWarningView;

    public MiLABXWorkgroupsTabFragment() {
    }

    public static MiLABXWorkgroupsTabFragment newInstance(boolean isUser) {
        MiLABXWorkgroupsTabFragment fragment = new MiLABXWorkgroupsTabFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The view is inflated once and reused, so a pager restoring the fragment gets the same views
     * back.
     */
    View contentView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // If contentView has already been inflated, just return it (ie. view's been restored from pager state)
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_milabx_workbooks_common, container, false);
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);

        // Keys are topic ids as strings. getString needs the fragment attached, which holds by the
        // time onViewCreated runs. The inverse map below must list the same seven pairs swapped,
        // so that lookups in both directions agree.
        topicIdsHash.put("4", getString(R.string.app_category_biology));
        topicIdsHash.put("2", getString(R.string.app_category_chemistry));
        topicIdsHash.put("5", getString(R.string.app_category_energy));
        topicIdsHash.put("3", getString(R.string.app_category_environmental_science));
        topicIdsHash.put("7", getString(R.string.app_category_math));
        topicIdsHash.put("1", getString(R.string.app_category_physics));
        topicIdsHash.put("6", getString(R.string.app_category_human_body));

        topicIdsHashInverse.put(getString(R.string.app_category_biology), "4");
        topicIdsHashInverse.put(getString(R.string.app_category_chemistry), "2");
        topicIdsHashInverse.put(getString(R.string.app_category_energy), "5");
        topicIdsHashInverse.put(getString(R.string.app_category_environmental_science), "3");
        topicIdsHashInverse.put(getString(R.string.app_category_math), "7");
        topicIdsHashInverse.put(getString(R.string.app_category_physics), "1");
        topicIdsHashInverse.put(getString(R.string.app_category_human_body), "6");

        mWarningView = (TextView) contentView.findViewById(R.id.textView_Waring);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host must be a MiLABXWorkbookMainActivity; its current filter maps are passed
        // through with setLayout true.
        notifyDataSetChanged(((MiLABXWorkbookMainActivity) getActivity()).mCategoryItemListStateHash, ((MiLABXWorkbookMainActivity) getActivity()).mLanguageItemListStateHash, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void handleDownloadStart() {
        // runOnUiThread lets download callbacks arrive on any thread while the view changes still
        // run on the main thread. getActivity() must be non-null when these callbacks are called.
        getActivity().runOnUiThread(() -> {
            mWarningView.setVisibility(View.GONE);
            mWarningView.setVisibility(View.GONE);
        });
    }

    public void handleDownloadProgress(int totalGoodScannedCount) {
        getActivity().runOnUiThread(() ->
        {
            notifyDataSetChanged(((MiLABXWorkbookMainActivity) getActivity()).mCategoryItemListStateHash,
                    ((MiLABXWorkbookMainActivity) getActivity()).mLanguageItemListStateHash, false);
        });

    }

    public void handleDownloadEnd() {
        getActivity().runOnUiThread(() ->
        {
            notifyDataSetChanged(((MiLABXWorkbookMainActivity) getActivity()).mCategoryItemListStateHash,
                    ((MiLABXWorkbookMainActivity) getActivity()).mLanguageItemListStateHash, false);
        });
    }

    /**
     * The setLayout flag has no effect here. Once the activity and both maps are present, the
     * adapter is always rebuilt or refilled through viewAsGrid.
     */
    public void notifyDataSetChanged(HashMap<String, Boolean> mCategoryItemListStateHash,
                                     HashMap<String, Boolean> mLanguageItemListStateHash,
                                     boolean setLayout) {
        // This runs before the null checks, so the warning label reflects the database even when a
        // filter map is null.
        fillDataSource(mCategoryItemListStateHash, mLanguageItemListStateHash);

        MiLABXWorkbookMainActivity activity = (MiLABXWorkbookMainActivity) getActivity();
        if (activity == null)
            return;
        if (mCategoryItemListStateHash == null || mLanguageItemListStateHash == null)
            return;

        viewAsGrid();
    }

    HashMap<String, String> topicIdsHash = new HashMap<>();
    HashMap<String, String> topicIdsHashInverse = new HashMap<>();

    /**
     * Only the warning label changes here; the rows themselves are loaded in setupAdapter.
     */
    public synchronized void fillDataSource(HashMap<String, Boolean> mCategoryItemListStateHash, HashMap<String, Boolean> mLanguageItemListStateHash) {
        if (getActivity() == null)
            return;
        List<String> workgrgroups = getWorkgroupNames();

        if (workgrgroups.size() != 0) {
            mWarningView.setVisibility(View.GONE);
        } else {
            mWarningView.setVisibility(View.VISIBLE);
            // When there are no workgroups, the label is shown with empty text.
            mWarningView.setText("");
        }
    }

    private List<String> getWorkgroupNames() {
        // Names are looked up for the currently logged-in user, and that user's id is narrowed to
        // int for the query.
        return MiLABXDataHandler.Database.getWorkgrgroupsNamesForUser(getActivity(),
                ((int) MiLABXDataHandler.Database.getCurrentLoggedInUserId()));
    }

    /**
     * An adapter that is already set is reused; otherwise a new one is built. Each row is a
     * MiLABXWorkbookSnap that carries a running index, the workgroup name and that workgroup's
     * activities, which are fetched one workgroup at a time.
     */
    private void setupAdapter(boolean isGridMode) {
        if (getActivity() == null)
            return;

        MiLABXWorkbookSnapAdapter adapter = (MiLABXWorkbookSnapAdapter) mRecyclerView.getAdapter();
        List<String> workgrgroupsList = getWorkgroupNames();
        if (adapter != null) {
            // The adapter is emptied first, so rows for workgroups that no longer exist disappear
            // before the current names are added.
            adapter.clear();

            // The counter advances only for newly added rows, so indexes run 0, 1, 2 in insertion
            // order.
            int id = 0;
            if (workgrgroupsList.size() != 0) {
                for (String id2 : workgrgroupsList) {
                    if (adapter.containsSnap(id2)) {
                        adapter.updateSnap(String.valueOf(id), MiLABXDataHandler.Database.getAllActivitiesForWorkgroup(getActivity(), id2));
                    } else {
                        adapter.addSnap(new MiLABXWorkbookSnap(id, Gravity.CENTER,
                                id2, false, MiLABXDataHandler.Database.getAllActivitiesForWorkgroup(getActivity(), id2)));

                        id++;
                    }
                }
            }
            // One full refresh is made after all rows are in place.
            adapter.notifyDataSetChanged();
        } else {
            int index = 0;

            MiLABXWorkbookSnapAdapter newAdapter = new MiLABXWorkbookSnapAdapter(MiLABXWorkbookViewHolder.WorkbookFragmentType.NONE);
            for (String id : workgrgroupsList) {
                // A workgroup whose lookup throws is skipped and index is not advanced. For names
                // A, B and C where B fails, A gets 0 and C gets 1.
                try {
                    newAdapter.addSnap(new MiLABXWorkbookSnap(index, Gravity.CENTER,
                            id, false, MiLABXDataHandler.Database.getAllActivitiesForWorkgroup(getActivity(), id)));
                    index++;
                } catch (Exception e) {
                }
            }
            // The adapter is assigned only on this first build; later calls find it and take the
            // reuse branch above.
            mRecyclerView.setAdapter(newAdapter);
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

    /**
     * The count comes from a database query on each call, not from the adapter's rows, so it can
     * differ from what is displayed until the next refresh.
     */
    public int getSize() {
        List<String> workgrgroupsList = getWorkgroupNames();
        return workgrgroupsList == null ? 0 : workgrgroupsList.size();
    }
}
