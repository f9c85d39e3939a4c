/*
 * Shows the signed-in user's workbooks in a RecyclerView, filtered by category, language,
 * measurement and grade maps held by the hosting workbook activity, and by an optional search
 * term. A load clears the list, shows a progress layout and starts GetMyActivitiesTask on a new
 * thread. That thread merges approved activities with the user's own, drops local-only workbooks
 * written by someone else, and applies the filters. The result is posted back to the UI thread,
 * which installs a fresh list, shows or hides the empty-state warning and rebuilds the adapter: a
 * grid in landscape, a one-column list otherwise. Search state set through filterByValue and
 * removeFilter is read by the worker thread when it filters.
 */
package fourier.milab.ui.workbook.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.EnumSensors;

import fourier.libui.pagersnap.GravitySnapHelper;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.activity.MiLABXWorkbookMainActivity;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookAdapter;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookViewHolder;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler.Activity;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler.Workbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static fourier.milab.ui.utils.AppUtils.TOPIC_TEXT;

/**
 * Loads are started by onViewCreated, by onVisible, and by the host calling one of the
 * notifyDataSetChanged overloads.
 */
public class MiLABXMyWorkbooksTabFragment extends Fragment implements SearchFilterListener {

    private static final String TAG = "___DEBUG___";
    private RecyclerView mRecyclerView;
    /**
     * The fill methods replace this list rather than clearing it. setupAdapter hands this
     * reference to a new adapter, so a replaced list only reaches the screen when setupAdapter
     * runs again.
     */
    private List<Activity> mMyWorkbooksList = new ArrayList<>();
    private TextView mWarningView;
    /**
     * Kept across onCreateView calls so the layout is inflated once and the same widgets are
     * reused.
     */
    private View contentView = null;
    private LinearLayout progressBar2;
    /**
     * Last value from setUserVisibleHint. onStart and onStop read it to decide whether to fire the
     * visibility callbacks.
     */
    private boolean mIsVisibleToUser = false;
    /**
     * Search applies only while this is true and searchValue is non-empty. The worker thread reads
     * both fields when it filters, not when they are set.
     */
    boolean filterBySearch = false;
    String searchValue = "";

    /**
     * Returns a plain fragment with no arguments bundle.
     */
    public static MiLABXMyWorkbooksTabFragment newInstance(boolean visible) {
        return new MiLABXMyWorkbooksTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a later call the cached view is returned instead of a new one, so the lookups in
        // onViewCreated find the same widgets again.
        if( this.contentView == null ) this.contentView = inflater.inflate( R.layout.fragment_milabx_workbooks_common, container, false);
        return this.contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks up widgets in contentView, which is the view onCreateView returned.
        mRecyclerView = contentView.findViewById(R.id.recyclerView);
        // This linear manager stays only until the first result arrives, because setupAdapter
        // installs a GridLayoutManager in both modes.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views bound, so scrolling back does not rebind them.
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mWarningView = contentView.findViewById(R.id.textView_Waring);

        progressBar2 = contentView.findViewById(R.id.progressbar_layout);

        // Starts the first load from the host activity's four filter maps as soon as the widgets
        // exist.
        notifyDataSetChanged(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if( this.mIsVisibleToUser && this.isResumed() ) this.onVisible();
    }

    @Override
    public void onStop() {
        super.onStop();
        if( this.mIsVisibleToUser ) this.onInVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.mIsVisibleToUser = isVisibleToUser;
        if( this.isResumed() ) {
            if (this.mIsVisibleToUser) this.onVisible();
            else this.onInVisible();
        }
    }

    public void onVisible() {
        // Reloads from the host's current filter maps each time the tab becomes visible, so filter
        // changes made elsewhere are picked up.
        notifyDataSetChanged(false );
    }

    public void onInVisible() {
    }

    public void notifyDataSetChanged(boolean refresh) {
        // The host must be MiLABXWorkbookMainActivity, or the cast throws ClassCastException. It
        // is null once the fragment is detached, and then nothing is loaded.
        MiLABXWorkbookMainActivity parentActivity = (MiLABXWorkbookMainActivity) getActivity();
        if (parentActivity == null) return;
        fillDataSourceAndNotify(parentActivity.mCategoryItemListStateHash, parentActivity.mLanguageItemListStateHash,
                parentActivity.mMeasurementItemListStateHash, parentActivity.mGradeItemListStateHash);
    }

    /**
     * Takes the two-map path, so measurement and grade filters are not applied to this load.
     */
    public void notifyDataSetChanged(HashMap<String, Boolean> categoryItemList, HashMap<String, Boolean> languageItemList, boolean refresh) {
        MiLABXWorkbookMainActivity parentActivity = (MiLABXWorkbookMainActivity) getActivity();
        if (parentActivity == null) return;
        fillDataSourceAndNotify(categoryItemList, languageItemList);
    }

    /**
     * Skips the host check because fillDataSourceAndNotify does its own getActivity() check.
     */
    public void notifyDataSetChanged(HashMap<String, Boolean> categoryItemList, HashMap<String, Boolean> languageItemList, HashMap<String, Boolean> measurementItemList, HashMap<String, Boolean> gradeItemList, boolean refresh) {
        fillDataSourceAndNotify(categoryItemList, languageItemList, measurementItemList, gradeItemList);
    }

    /**
     * Collects activity ids into a set, so a repeated id is stored once. The loaders use it to
     * leave out user activities already in the approved list.
     */
    private HashSet<String> listOfActivitiesID(List<Activity> list){
        HashSet<String> hs = new HashSet();
        for(Activity a:list){
            hs.add(a.id);
        }
        return hs;
    }

    @UiThread
    public synchronized void fillDataSourceAndNotify(HashMap<String, Boolean> categoryItemList, Map<String, Boolean> languageItemList) {
        if(getActivity() == null) {
            return;
        }
        // The list is emptied before the null check, so null maps leave an empty list without
        // showing the warning. A new list is used so the adapter keeps the one it shows.
        mMyWorkbooksList = new ArrayList<>();

        if (categoryItemList == null || languageItemList == null) return;
        // Shown only after the null checks pass. If a map is null the method returns first, and
        // the progress layout and warning are left as they were.
        progressBar2.setVisibility(View.VISIBLE);

        // The activity is captured as the Context the worker thread uses for database and
        // preference reads.
        new GetMyActivitiesTask().getMyActivities(categoryItemList, languageItemList, new MyActivitiesTaskListener() {
            @Override
            public void onTaskCompleted(List<Activity> result) {
                // The fragment may have been detached while the thread ran, or before the
                // posted update ran; in either case the result is thrown away.
                if(getActivity() != null) {
                    // The callback runs on the worker thread, so every view change is posted to
                    // the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return; // detached before this ran
                            progressBar2.setVisibility(View.GONE);
                            // Copies the result so the fragment owns its own list, separate from
                            // the worker's.
                            mMyWorkbooksList = new ArrayList<>(result);

                            if (mMyWorkbooksList.size() != 0) {
                                mWarningView.setVisibility(View.GONE);
                            } else {
                                mWarningView.setVisibility(View.VISIBLE);
                                mWarningView.setText(getString(
                                        R.string.app_no_workbooks_for_loggedin_user));
                            }

                            // The adapter and layout manager are rebuilt on every load, so
                            // rotating and then reloading switches between grid and list.
                            if (AppUtils.isLandscape(getActivity())) {
                                viewAsGrid();
                            } else {
                                viewAsList();
                            }
                        }
                    });
                }
            }
        }, getActivity());
    }

    @UiThread
    public void fillDataSourceAndNotify(HashMap<String, Boolean> categoryItemList, HashMap<String, Boolean> languageItemList, HashMap<String, Boolean> measurementItemList, HashMap<String, Boolean> gradeItemList) {
        if(getActivity() == null) {
            return;
        }
        mMyWorkbooksList = new ArrayList<>();
        // If any of the four maps is null, the list is left empty and no thread is started.
        if (measurementItemList == null || gradeItemList == null) return;
        if (categoryItemList == null || languageItemList == null) return;
        progressBar2.setVisibility(View.VISIBLE);
        new GetMyActivitiesTask().getMyActivities(categoryItemList, languageItemList, measurementItemList, gradeItemList, new MyActivitiesTaskListener() {
            @Override
            public void onTaskCompleted(List<Activity> result) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return; // detached before this ran
                            progressBar2.setVisibility(View.GONE);
                            mMyWorkbooksList = new ArrayList<>(result);

                            if (mMyWorkbooksList.size() != 0) {
                                mWarningView.setVisibility(View.GONE);
                            } else {
                                mWarningView.setVisibility(View.VISIBLE);
                                mWarningView.setText(getString(
                                        R.string.app_no_workbooks_for_loggedin_user));
                            }

                            if (AppUtils.isLandscape(getActivity())) {
                                viewAsGrid();
                            } else {
                                viewAsList();
                            }
                        }
                    });
                }
            }
        }, getActivity());
    }

    @UiThread
    public synchronized void fillDataSource(HashMap<String, Boolean> categoryItemList, HashMap<String, Boolean> languageItemList) {
        if(getActivity() == null) {
            return;
        }

        // Clears the current list in place instead of replacing it, so any adapter holding this
        // list sees the same object.
        mMyWorkbooksList.clear();

        if (categoryItemList == null || languageItemList == null) return;

        // Get the list of downloaded workbooks
        List<Activity> allWorkbooks = MiLABXDataHandler.Database.getDownloadedWorkbooks(getActivity());

        for (Activity a: allWorkbooks) {
            long loggedInUserId = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
            int userID = MiLABXDataHandler.Database.getUserIdOnServer((int)loggedInUserId);

            //skip workbooks saved only locally
            if (((Workbook) a).state != Workbook.EnumWorkbookState.WS_SAVED_LOCAL) {
                //is filter by search engaged?
                if(filterBySearch && !searchValue.isEmpty()) {
                    //yes
                    if(a.name.toLowerCase().contains(searchValue.toLowerCase())){
                        mMyWorkbooksList.add( a );
                    }
                }
                else{
                    //no, add this workbook
                    mMyWorkbooksList.add( a );
                }
            }

        }

        // Shows the same empty-state message as the asynchronous path when nothing is kept.
        if (mMyWorkbooksList.size() != 0){
            mWarningView.setVisibility(View.GONE);
        } else {
            mWarningView.setVisibility(View.VISIBLE);
            mWarningView.setText(getString(
                    R.string.app_no_workbooks_for_loggedin_user));
        }
    }

    /**
     * Installs a new layout manager and a new adapter over mMyWorkbooksList on every call, so the
     * screen shows whatever list the field holds at that moment.
     */
    private void setupAdapter(boolean isGrid) {
        if(getActivity() == null) {
            return;
        }
        if (isGrid) {
            if(this.contentView != null) {
                // columns that fit into the content width, minus one
                int spancount = contentView.getWidth() / 238 - 1;
                // A zero or negative count, from a narrow view or one not yet measured (width 0
                // gives -1), falls back to 4 columns.
                if(spancount < 1) spancount = 4;
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spancount);
                mRecyclerView.setLayoutManager(gridLayoutManager);
                // The grid variant passes true in the second and third boolean positions, where
                // the list variant passes false. Both use the MY_WORKBOOK holder type.
                MiLABXWorkbookAdapter mMyWorkbooksAdapter = new MiLABXWorkbookAdapter(true, true, true, mMyWorkbooksList, false, false, MiLABXWorkbookViewHolder.WorkbookFragmentType.MY_WORKBOOK);
                mRecyclerView.setAdapter(mMyWorkbooksAdapter);
            }
        } else {
            // List mode is a GridLayoutManager with one column, not a LinearLayoutManager.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
            mRecyclerView.setLayoutManager(gridLayoutManager);
            MiLABXWorkbookAdapter mMyWorkbooksAdapter = new MiLABXWorkbookAdapter(true, false, false, mMyWorkbooksList, false, false, MiLABXWorkbookViewHolder.WorkbookFragmentType.MY_WORKBOOK);
            mRecyclerView.setAdapter(mMyWorkbooksAdapter);
            // Snaps items to the top edge in list mode. The snap callback does nothing.
            GravitySnapHelper snapHelper = new fourier.libui.pagersnap.GravitySnapHelper(Gravity.TOP,false, new GravitySnapHelper.SnapListener() {
                @Override public void onSnap(int position) {
                }
            });
            snapHelper.attachToRecyclerView(mRecyclerView);
        }

        // The recycle listener is a no-op.
        mRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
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
     * Reports 0 if the list is null.
     */
    public int getSize(){
        return mMyWorkbooksList == null? 0 : mMyWorkbooksList.size();
    }

    @Override
    public void filterByValue(String value) {
        // Only stores the term. The visible list changes on the next load, when the worker reads
        // these fields.
        this.filterBySearch = true;
        this.searchValue = value;
    }

    @Override
    public void removeFilter() {
        // Clearing the term also takes effect only on the next load.
        this.filterBySearch = false;
        this.searchValue = "";
    }


    /**
     * Invoked on the worker thread with the filtered workbooks.
     */
    interface MyActivitiesTaskListener{
        void onTaskCompleted(List<Activity> result);
    }

    /**
     * Declared as an inner class so the worker can read the fragment's search fields and call
     * listOfActivitiesID.
     */
    class GetMyActivitiesTask{
        /**
         * A new task object is created for each load, so this lock does not serialize loads. If
         * two loads overlap, the result posted last is the one shown.
         */
        synchronized void getMyActivities(HashMap<String, Boolean> categoryItemList, Map<String, Boolean> languageItemList, MyActivitiesTaskListener listener, Context ctx){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Collects the workbooks that pass every check. This is the list handed to the
                    // listener.
                    List<Activity> tmpWorkbooks = new ArrayList<>();
                    //get all approved activities from database
                    List<Activity> allWorkbooks = MiLABXDataHandler.Database.getApprovedActivities(ctx, true);
                    //check if guest is logged in
                    if( !MiLABXSharedPreferences.getLoginAsGuest( ctx ) ) {

                        //if not, skip user activities that are already in the approved list
                        HashSet<String> activityIDs = listOfActivitiesID(allWorkbooks);

                        //get all user activities
                        List<Activity> userWorkbooks = MiLABXDataHandler.Database.getAllUserActivities(getActivity(), MiLABXDataHandler.Database.getCurrentLoggedInUserId());
                        //add all unique activities to the list
                        for( Activity a: userWorkbooks ){
                            // Example: approved ids {a, b} and user activities {b, c} give the
                            // merged list approved a, b plus user c.
                            if(!activityIDs.contains(a.id)){
                                allWorkbooks.add(a);
                            }
                        }
                    }

                    //get the current logged in user's ID
                    int userID = -1;
                    // If the user is a guest, or if any lookup throws, userID stays -1. The check
                    // below then skips every local-only workbook unless its author_id parses to
                    // -1.
                    try {
                        if( !MiLABXSharedPreferences.getLoginAsGuest( ctx) ) {
                            long loggedInUserId = MiLABXDataHandler.Database.getUserId(MiLABXSharedPreferences.getLastLogin(ctx),
                                    MiLABXSharedPreferences.getLastPassword(ctx));
                            userID = MiLABXDataHandler.Database.getUserIdOnServer((int) loggedInUserId);
                        }
                    }catch(Exception e){

                    }

                    // Short-circuit evaluation means author_id is parsed only for workbooks in the
                    // WS_SAVED_LOCAL state.
                    for (Activity a : allWorkbooks) {

                        //check if this not synced workbook
                        if (((Workbook) a).state == Workbook.EnumWorkbookState.WS_SAVED_LOCAL && userID != Integer.parseInt(((Workbook) a).author_id)) //user didn't made it
                            continue;

                        //filter workbooks
                        if (checkFilter(a, categoryItemList, languageItemList)) {

                            // The search is a case-insensitive substring match. For example, "mot"
                            // matches "Motion Lab".
                            if(filterBySearch && !searchValue.isEmpty()) {

                                if(a.name.toLowerCase().contains(searchValue.toLowerCase())){
                                    tmpWorkbooks.add( a );
                                }
                            }
                            else {
                                //no, add this workbook
                                tmpWorkbooks.add(a);
                            }
                        }
                    }
                    // The list is delivered from the worker thread. The listener must post any
                    // view work to the UI thread.
                    listener.onTaskCompleted(tmpWorkbooks);
                }
            }).start();
        }

        /**
         * Follows the same steps as the two-map loader, but filters with the four-map checkFilter.
         */
        synchronized void getMyActivities(HashMap<String, Boolean> categoryItemList, Map<String, Boolean> languageItemList, HashMap<String, Boolean> measurementItemList, HashMap<String, Boolean> gradeItemList, MyActivitiesTaskListener listener, Context ctx){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Activity> tmpWorkbooks = new ArrayList<>();
                    //get all approved activities from database
                    List<Activity> allWorkbooks = MiLABXDataHandler.Database.getApprovedActivities(ctx, true);
                    //check if guest is logged in
                    if (!MiLABXSharedPreferences.getLoginAsGuest(ctx)) {
                        //if not, skip user activities that are already in the approved list
                        HashSet<String> activityIDs = listOfActivitiesID(allWorkbooks);

                        //get all user activities
                        List<Activity> userWorkbooks = MiLABXDataHandler.Database.getAllUserActivities(getActivity(), MiLABXDataHandler.Database.getCurrentLoggedInUserId());
                        //add all unique activities to the list
                        for (Activity a : userWorkbooks) {
                            if (!activityIDs.contains(a.id)) {
                                allWorkbooks.add(a);
                            }
                        }
                    }

                    //get the current logged in user's ID
                    int userID = -1;
                    // Same fallback as the two-map loader: userID stays -1 for guests or when the
                    // lookup throws.
                    try {
                        if (!MiLABXSharedPreferences.getLoginAsGuest(ctx)) {
                            long loggedInUserId = MiLABXDataHandler.Database.getUserId(MiLABXSharedPreferences.getLastLogin(ctx),
                                    MiLABXSharedPreferences.getLastPassword(ctx));
                            userID = MiLABXDataHandler.Database.getUserIdOnServer((int) loggedInUserId);
                        }
                    } catch (Exception e) {

                    }
                    // As in the two-map loader, a local-only workbook is kept only when its author
                    // matches userID.
                    for (Activity a : allWorkbooks) {
                        //check if this not synced workbook
                        if (((Workbook) a).state == Workbook.EnumWorkbookState.WS_SAVED_LOCAL && userID != Integer.parseInt(((Workbook) a).author_id)) //user didn't made it
                            continue;

                        //filter workbooks
                        if (checkFilter(a, categoryItemList, languageItemList, measurementItemList, gradeItemList)) {
                            // Same case-insensitive substring search as the two-map loader.
                            if (filterBySearch && !searchValue.isEmpty()) {
                                if (a.name.toLowerCase().contains(searchValue.toLowerCase())) {
                                    tmpWorkbooks.add(a);
                                }
                            } else {
                                //no, add this workbook
                                tmpWorkbooks.add(a);
                            }
                        }
                    }
                    // Results are handed back on this worker thread.
                    listener.onTaskCompleted(tmpWorkbooks);
                }
            }).start();
        }

        /**
         * A workbook passes only if both its language and its category map to true. A missing key
         * counts as switched off. Any exception, such as a null language_id or a failed cast,
         * rejects the workbook.
         */
        private boolean checkFilter(Activity a, HashMap<String, Boolean> categoryItemList, Map<String, Boolean> languageItemList) {
            try {
                //get the language ID
                String languageID = ((Workbook) a).language_id;
                //hack for chinese
                if( languageID.toLowerCase().contains( "zh-cn" ) || languageID.contains( "zh-cn" )) languageID = "zh";
                //get the displayable name of the language
                String lang = new Locale(languageID).getDisplayLanguage();

                // Is this language activated in filters?
                Boolean isActivated = languageItemList.get(lang);
                // The language filter is always enforced, even when every language is selected.
                if(isActivated == null || !isActivated)
                    return false;

                // What is the topic name?
                String categoryName = TOPIC_TEXT(a.category);
                // A category with no topic name is rejected.
                if(categoryName == null)
                    return false;

                // Is this topic activated in filter?
                isActivated = categoryItemList.get(categoryName);
                return (isActivated != null && isActivated);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Language is always enforced. The category, measurement and grade checks run only when
         * their map holds at least one false value. So a map where every value is true, or an
         * empty map, means no filtering on that field. An exception, such as from a null map or a
         * detached context, rejects the workbook.
         */
        private boolean checkFilter(Activity a, HashMap<String, Boolean> categoryItemList, Map<String, Boolean> languageItemList, HashMap<String, Boolean> measurementItemList, HashMap<String, Boolean> gradeItemList) {
            try {
                //get the language ID
                String languageID = ((Workbook) a).language_id;
                //hack for chinese
                if( languageID.toLowerCase().contains( "zh-cn" ) || languageID.contains( "zh-cn" )) languageID = "zh";
                //get the displayable name of the language
                String lang = new Locale(languageID).getDisplayLanguage();

                // Is this language activated in filters?
                Boolean isActivated = languageItemList.get(lang);
                if(isActivated == null || !isActivated)
                    return false;//no? then bye

                // What is the topic name?
                boolean categoryFiltersEnabled = categoryItemList.containsValue(false);
                if( categoryFiltersEnabled ) {
                    String categoryName = TOPIC_TEXT(a.category);
                    if (categoryName == null)
                        return false;
                    // Is this topic activated in filter?
                    isActivated = categoryItemList.get(categoryName);
                    if(isActivated == null || !isActivated)
                        return false;
                }

                Workbook w = (Workbook) a;

                // A workbook matches if any listed measurement name maps to true. If none does,
                // the sensors are tried below.
                boolean measurementFiltersEnabled = measurementItemList.containsValue(false);
                // Is any measurement of the workbook activated in filter?
                if( measurementFiltersEnabled ) {
                    boolean measurementMapped = false;
                    if( w.workbookMeasurments!=null && !w.workbookMeasurments.isEmpty()) {
                        for ( Integer measurement: w.workbookMeasurments ) {
                            // Measurement ids are turned into names, because the filter map is
                            // keyed by name.
                            Boolean val = measurementItemList.get(CSensorsInfo.getInstance().getWorkbookMeasurementName(measurement));
                            if (val != null && val) {
                                measurementMapped = true;
                                break;
                            }
                        }
                    }

                    if( !measurementMapped ) {
                        if( w.sensors != null && !w.sensors.isEmpty()) {
                            for( EnumSensors sensor : w.sensors ) {
                                // Only the first measurement of each sensor is considered.
                                int measurementId = LoggerEventHandler.sharedInstance()
                                        .getSensorParameters( sensor ).getMeasurement( 0 ).getMeasurementId();

                                Boolean val = measurementItemList.get(CSensorsInfo.getInstance().getWorkbookMeasurementName(measurementId));
                                if (val != null && val) {
                                    measurementMapped = true;
                                    break;
                                }
                            }
                        }
                    }

                    if( !measurementMapped ) {
                        return false; // should return false if measurements is not mapped
                    }
                }

                // Grade follows the same rule: checked only when some grade is deselected.
                boolean gradeFiltersEnabled = gradeItemList.containsValue(false);
                // And what is the grade level?
                if( gradeFiltersEnabled ) {
                    boolean gradeMapped = false;
                    if( w.gradeLevels!=null && !w.gradeLevels.isEmpty()) {
                        // Labels are built in index order 0 to 3 from string resources. Each grade
                        // index is looked up through this array by its label.
                        String[] gradeLevels = {getContext().getString(R.string.app_grade_kindergarten),
                                getContext().getString(R.string.app_grade_3rd_5),
                                getContext().getString(R.string.app_grade_middle_school),
                                getContext().getString(R.string.app_grade_high_school)};
                        for (Integer gradeIndex: w.gradeLevels) {
                            // Indices outside 0..3 are ignored. A workbook whose only grades are
                            // out of range fails when the grade filter is active.
                            if( gradeIndex >= 0 && gradeIndex < 4 ) {
                                Boolean val = gradeItemList.get(gradeLevels[gradeIndex]);
                                if (val != null && val) {
                                    gradeMapped = true;
                                    break;
                                }
                            }
                        }
                    }
                    if( !gradeMapped ) {
                        return false; // should return false if grade level is not mapped
                    }
                }
                // Everything succeed
                return true;
            } catch (Exception e) {
                // Any failure, such as a null sensor parameter or getContext() returning null
                // after detach, is logged, and the workbook is excluded.
                e.printStackTrace();
                return false;
            }
        }
    }

}
