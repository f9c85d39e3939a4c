/*
 * Shows the approved workbook store as a list grouped by topic. The list is filtered by the host
 * activity's category, language, measurement and grade selections, and by an optional search term.
 * The first time the fragment becomes visible it starts a server fetch of the store; if the fetch
 * ends with anything other than NO_DATA, the database caches are cleared and the list is rebuilt.
 * Each rebuild clears mUserContentHash, queries and filters on a new thread, posts the grouped
 * result to the main looper, then sets the warning view and rebuilds the adapter. The filter maps
 * are read from MiLABXWorkbookMainActivity fields, so the host is cast to that activity.
 */
package fourier.milab.ui.workbook.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.EnumSensors;

import fourier.libui.pagersnap.GravitySnapHelper;
import fourier.milab.ui.MiLABXGetWorkbookStoreTask;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.activity.MiLABXWorkbookMainActivity;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookAdapter;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookSnap;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookSnapAdapter;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookViewHolder;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suppresses the lint check on log tag length for the whole class.
 */
@SuppressLint("LongLogTag")
public class MiLABXWorkbooksStoreTabFragment  extends Fragment implements SearchFilterListener {
    private static final String TAG = "___DEBUG___";
    private RecyclerView mRecyclerView;
    /**
     * Holds the shown workbooks grouped by localized topic name, which are the values of
     * topicIdsHash. getSize reports the number of keys, and setupAdapter builds one snap row per
     * key.
     */
    HashMap<String, List<MiLABXDBHandler.Activity>> mUserContentHash = new HashMap<>();

    /**
     * Holds the last value passed to setUserVisibleHint; onStop calls onInVisible only while it is
     * true.
     */
    private boolean mIsVisibleToUser = false;
    private boolean mIsGotStore = false;
    private TextView mWarningView;
    private LinearLayout progressLayout;
    private ProgressBar progressBar2;
    /**
     * False until the first onVisible, which starts the single server fetch; later onVisible calls
     * only re-filter local data.
     */
    private boolean isCreated = false;
    /**
     * Inflated once and kept, so onCreateView returns the same view object when the fragment's
     * view is recreated.
     */
    View contentView =null;
    /**
     * The store fetch in flight, kept so that a new fetch or onDetach can cancel it.
     */
    private MiLABXGetWorkbookStoreTask workbookStoreTask = null;

    /**
     * Maps a numeric topic id, as a string, to its localized topic name, for example "4" to the
     * biology string. It is filled in onViewCreated, so a load run before then finds no names and
     * groups nothing.
     */
    HashMap<String, String> topicIdsHash = new HashMap<>();
    /**
     * Reverse of topicIdsHash; setupAdapter uses it to turn a group key back into the numeric id
     * each snap needs.
     */
    HashMap<String, String> topicIdsHashInverse = new HashMap<>();
    /**
     * Set by filterByValue and cleared by removeFilter; a load reads it, together with
     * searchValue, at the moment it starts filtering, including on its worker thread.
     */
    boolean filterBySearch = false;
    String searchValue = "";
    public MiLABXWorkbooksStoreTabFragment() {
        // Required empty public constructor
    }

    public static MiLABXWorkbooksStoreTabFragment newInstance(boolean visibleToUser) {
        // The instance keeps default state and stores no arguments; visibility reaches it later
        // through setUserVisibleHint or onStart.
        MiLABXWorkbooksStoreTabFragment fragment = new MiLABXWorkbooksStoreTabFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if( contentView==null) {
            // Inflated without attaching to the container, because the fragment manager adds the
            // returned view itself.
            contentView = inflater.inflate(R.layout.fragment_milabx_workbooks_common, container, false);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up through the cached contentView, which is the same object passed in
        // as view.
        mRecyclerView = contentView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);
        // Both maps are filled here because getString needs the fragment to be attached to a
        // context.
        topicIdsHash.put("4",getString(R.string.app_category_biology));
        topicIdsHash.put("2",getString(R.string.app_category_chemistry));
        topicIdsHash.put("5",getString(R.string.app_category_energy));
        topicIdsHash.put("3",getString(R.string.app_category_environmental_science));
        topicIdsHash.put("7",getString(R.string.app_category_math));
        topicIdsHash.put("1",getString(R.string.app_category_physics));
        topicIdsHash.put("6",getString(R.string.app_category_human_body));



        topicIdsHashInverse.put(getString(R.string.app_category_biology),"4");
        topicIdsHashInverse.put(getString(R.string.app_category_chemistry),"2");
        topicIdsHashInverse.put(getString(R.string.app_category_energy),"5");
        topicIdsHashInverse.put(getString(R.string.app_category_environmental_science),"3");
        topicIdsHashInverse.put(getString(R.string.app_category_math),"7");
        topicIdsHashInverse.put(getString(R.string.app_category_physics),"1");
        topicIdsHashInverse.put(getString(R.string.app_category_human_body),"6");

        // Every load uses these views for progress and warning handling, so no load may run before
        // this method has finished.
        mWarningView = (contentView.findViewById(R.id.textView_Waring));
        progressBar2 = contentView.findViewById(R.id.progressBar2);
        progressLayout = contentView.findViewById(R.id.progressbar_layout);
    }
    public void getStoreFromServer() {
        // The progress view stays shown until a later load's completion callback hides it.
        progressLayout.setVisibility(View.VISIBLE);
        // Cancels an earlier fetch, so a second call replaces that fetch rather than running
        // beside it.
        if (workbookStoreTask != null) {
            workbookStoreTask.cancel(true);
            workbookStoreTask = null;

        }
        List<String> categoryId = new ArrayList<>();
        categoryId.add("");
        List<String> languages = new ArrayList<>();
        // The request carries the stored login and password and a single language, the user's
        // smart translation language.
        languages.add(MiLABXSharedPreferences.getSmartTranslationLanguage(getContext()));
        handleDownloadStart();
        workbookStoreTask = new MiLABXGetWorkbookStoreTask(
                getContext(),
                MiLABXSharedPreferences.getLastLogin(getContext()),
                MiLABXSharedPreferences.getLastPassword(getContext()),
                categoryId,
                languages,
                new MiLABXGetWorkbookStoreTask.MiLABXGetWorkbookStoreTaskListener() {
                    @Override
                    public void handlePostExecute(MiLABXServerErrors error) {
                        // The thread the listener is called on is not fixed here, so the result is
                        // handled on the UI thread.
                        getActivity().runOnUiThread(() -> {
                            // NO_DATA only tells the host activity that the store is done; the
                            // list and the stored update time are left as they were.
                            if (error == MiLABXServerErrors.NO_DATA) {

                                if(getActivity() instanceof MiLABXWorkbookMainActivity){
                                    ((MiLABXWorkbookMainActivity)getActivity()).onStoreFinished();
                                }

                            }else{
                                handleDownloadEnd();
                                // On any other result, including errors, the list is reloaded and
                                // the current time is stored as the store's last update time.
                                mIsGotStore = true;
                                MiLABXSharedPreferences.setLastStoreUpdateTime(getContext(),String.valueOf(-1), System.currentTimeMillis());

                            }
                        });
                    }

                    @Override
                    public void handleProgress() {
                    }
                }
        );
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so it
        // does not wait behind other AsyncTasks.
        workbookStoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads from the local database on every start, before onVisible may begin the server
        // fetch. On the first start both happen, so local data is shown while the fetch runs.
        notifyDataSetChanged(true);
        onVisible();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Fires only if setUserVisibleHint last recorded the fragment as visible.
        if (mIsVisibleToUser) {
            onInVisible();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        mIsVisibleToUser = isVisibleToUser;
        // Before the fragment is resumed, the flag is only stored; onStart later calls onVisible
        // whatever the flag is.
        if (isResumed()) {
            if (mIsVisibleToUser) {
                onVisible();
            } else {
                onInVisible();
            }
        }
    }

    /**
     * Invoked when the framework detects that the fragment has become visible and resumed
     */
    public void onVisible() {
        // The first call fetches from the server, and handleDownloadEnd reloads once the fetch is
        // done. Later calls rerun the local load with the host's current filters.
        if( !isCreated) {
            getStoreFromServer();
            isCreated = true;
        }else {
            notifyDataSetChanged(true);
        }

    }
    /**
     * Invoked when the framework detects that the fragment is not visible anymore
     */
    public void onInVisible() {

    }
    public  void  notifyDataSetChanged(boolean instant){
        // A null host, meaning the fragment is not attached, returns without loading anything.
        MiLABXWorkbookMainActivity act = ((MiLABXWorkbookMainActivity)getActivity());
        if (null == act){
            return;
        }
        // Uses the four-filter load, so measurement and grade selections apply here, unlike in
        // handleDownloadProgress.
        this.fillDataSourceAndNotify(act.mCategoryItemListStateHash,act.mLanguageItemListStateHash,
                act.mMeasurementItemListStateHash,act.mGradeItemListStateHash);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the fetch so its listener is not asked to update a fragment that no longer has
        // an activity.
        if (workbookStoreTask != null) {
            workbookStoreTask.cancel(true);
            workbookStoreTask = null;
        }
    }
    public void handleDownloadStart(){
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mWarningView.setVisibility(View.GONE);
                mWarningView.setVisibility(View.GONE);
            });
        }
    }
    public void  handleDownloadProgress(int progress){
        // Reloads through the two-map overload, so only category and language selections apply
        // during progress updates.
        getActivity().runOnUiThread(() ->
                notifyDataSetChanged(((MiLABXWorkbookMainActivity) getActivity()).mCategoryItemListStateHash,
                        ((MiLABXWorkbookMainActivity) getActivity()).mLanguageItemListStateHash,false));


    }
    public void handleDownloadEnd(){
        getActivity().runOnUiThread(() -> {
            // Clears the database handler's approved and downloaded caches first, so the reload
            // reads what the fetch just stored.
            MiLABXDBHandler.getInstance().clearApprovedAcivitiesCashe();
            MiLABXDBHandler.getInstance().clearDownloadedActivitiesCache();
            notifyDataSetChanged( ((MiLABXWorkbookMainActivity) getActivity()).mCategoryItemListStateHash,
                    ((MiLABXWorkbookMainActivity) getActivity()).mLanguageItemListStateHash,
                    ((MiLABXWorkbookMainActivity) getActivity()).mMeasurementItemListStateHash,
                    ((MiLABXWorkbookMainActivity) getActivity()).mGradeItemListStateHash,false);
        });

    }
    public  void  notifyDataSetChanged( HashMap<String, Boolean> catMap,HashMap<String, Boolean> langMap,  boolean instant){
        this.fillDataSourceAndNotify(catMap,langMap);
    }
    public  void  notifyDataSetChanged( HashMap<String, Boolean> catMap,HashMap<String, Boolean> langMap, HashMap<String, Boolean> measurements,HashMap<String, Boolean> grades, boolean instant){
        this.fillDataSourceAndNotify(catMap,langMap,measurements, grades);
    }
    /**
     * Two-filter load. An activity is kept only if its language maps to true and its topic text
     * maps to true; a null topic text or a missing category entry rejects it.
     */
    public void  fillDataSourceAndNotify(final HashMap<String, Boolean> filterCategory, Map<String, Boolean> filterLanguages) {
        if (getActivity() == null) {
            return;
        }

        // Cleared at once, so getSize reports zero while the worker runs, until the worker's post
        // refills the map.
        mUserContentHash.clear();
        // The worker thread reads this copy, so changes made later to the host's map do not reach
        // a load that is already running.
        final ConcurrentHashMap<String,Boolean> filterLangs = new ConcurrentHashMap<>(filterLanguages);
        progressLayout.setVisibility(View.VISIBLE);

      // The results are gathered into a separate map on a background thread and copied into
      // mUserContentHash on the UI thread, where the adapter is then rebuilt. Each load replaces
      // the whole map, so loads that run at the same time do not mix their results.
      new GetApprovedActivitiesTask().getApprovedActivities(filterCategory,filterLangs,
                new GetApprovedTaskListener() {
                    @Override
                    public void onTaskCompleted() {
                        // onTaskCompleted runs on the worker thread just after the result is
                        // posted. runOnUiThread from there queues behind that post on the main
                        // looper, so this step sees the copied results.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressLayout.setVisibility(View.GONE);
                                    // An empty result shows the warning view with its text
                                    // cleared; any topic group hides it.
                                    if (mUserContentHash.size() != 0) {
                                        mWarningView.setVisibility(View.GONE);
                                    } else {
                                        mWarningView.setVisibility(View.VISIBLE);
                                        mWarningView.setText("");
                                    }
                                    // Rebuilds the adapter from mUserContentHash after every load,
                                    // grouped by topic.
                                    viewAsGrid();
                                }
                            });
                        }
                        // This call runs on the worker thread, not on the UI thread.
                        if(getActivity() instanceof MiLABXWorkbookMainActivity){
                            ((MiLABXWorkbookMainActivity)getActivity()).onStoreFinished();
                        }
                    }
                }, getActivity());


    }

    /**
     * Four-filter load, used by notifyDataSetChanged(boolean) and handleDownloadEnd. It follows
     * the two-filter flow, but the category, grade and measurement tests each pass everything when
     * their map holds no unchecked entry.
     */
    public void  fillDataSourceAndNotify(final HashMap<String, Boolean> filterCategory,
                                    HashMap<String, Boolean> filterLanguages,
                                    HashMap<String, Boolean> filterMeasurements,
                                    HashMap<String, Boolean> filterGrades) {
        if (getActivity() == null) {
            return;
        }

        mUserContentHash.clear();

        // Each map is copied for the worker thread, as in the two-filter load.
        final ConcurrentHashMap<String,Boolean> filterLangs = new ConcurrentHashMap<>(filterLanguages);
        final ConcurrentHashMap<String,Boolean> filterMeas = new ConcurrentHashMap<>(filterMeasurements);
        final ConcurrentHashMap<String,Boolean> filterGradess = new ConcurrentHashMap<>(filterGrades);

        progressLayout.setVisibility(View.VISIBLE);

        new GetApprovedActivitiesTask().getApprovedActivities(filterCategory,filterLangs, filterMeas,filterGradess,
                new GetApprovedTaskListener() {
                    @Override
                    public void onTaskCompleted() {
                        // Same ordering as the two-filter load: the result post is queued first,
                        // so this UI step sees the new groups.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressLayout.setVisibility(View.GONE);
                                    if (mUserContentHash.size() != 0) {
                                        mWarningView.setVisibility(View.GONE);
                                    } else {
                                        mWarningView.setVisibility(View.VISIBLE);
                                        mWarningView.setText("");
                                    }
                                    viewAsGrid();
                                }
                            });
                        }
                        if(getActivity() instanceof MiLABXWorkbookMainActivity){
                            ((MiLABXWorkbookMainActivity)getActivity()).onStoreFinished();
                        }
                    }
                }, getActivity());


    }
    /**
     * Synchronous variant that queries and filters on the calling thread and fills
     * mUserContentHash directly. It does not remove duplicates or rebuild the adapter, and because
     * it sets the warning view it has to run on the UI thread.
     */
    public synchronized void  fillDataSource(HashMap<String, Boolean> filterCategory,
                                                           HashMap<String, Boolean> filterLanguages) {
        if (getActivity() == null) {
            return;
        }
        mUserContentHash.clear();

        // Uses the single-argument database query, unlike the worker loads, which fetch two lists
        // and prune one with the other.
        List<MiLABXDBHandler.Activity> activities = MiLABXDataHandler.Database.getApprovedActivities(getActivity());
        if(this.filterBySearch && !this.searchValue.isEmpty()) {
            activities = getActivitiesBySearch(activities,this.searchValue);
        }
        for (MiLABXDBHandler.Activity act : activities) {
            try {

                // Every entry is cast to Workbook. An entry of another type throws
                // ClassCastException, which the catch below turns into a skip.
                String language = ((MiLABXDBHandler.Workbook) act).language_id;
                // Any language id that contains "zh-cn" in any case, for example "zh-CN", becomes
                // "zh", so the Locale gives the plain Chinese display name that the filter map
                // uses as a key.
                if (language.toLowerCase().contains("zh-cn") || language.contains("zh-cn")) {
                    language = "zh";
                }
                Locale name = new Locale(language);
                // Filter keys are display names in the device's default locale, such as "English".
                // A language missing from the map gives null, unboxing it throws, and the catch
                // skips that activity.
                Boolean islangAdded = filterLanguages.get(name.getDisplayLanguage());
                if (!islangAdded) {
                    continue;
                }
                // A category with no topic text is always skipped here, even when every category
                // is checked.
                String categoryName = AppUtils.TOPIC_TEXT(act.category);

                if (categoryName != null) {

                    Boolean isChecked = filterCategory.get(categoryName);
                    if (isChecked == null || !isChecked) {
                        continue;
                    }
                }else{
                    continue;
                }

                MiLABXDBHandler.Workbook currentAct = ((MiLABXDBHandler.Workbook) act);

                String category = String.valueOf(currentAct.category);
                // For a category id not in topicIdsHash the lookup uses a null key and finds
                // nothing; the id check below then skips the activity.
                List<MiLABXDBHandler.Activity> categoryActivities = mUserContentHash.get(topicIdsHash.get(category));
                if (categoryActivities == null) {
                    categoryActivities = new ArrayList<MiLABXDBHandler.Activity>();
                    String id = topicIdsHash.get(category);
                    if(id == null || id.isEmpty()){
                        continue;
                    }
                    mUserContentHash.put(topicIdsHash.get(category), categoryActivities);
                }
                // Nothing here checks for duplicates, so an activity returned both by the name
                // match and by the workgroup search is added twice.
                categoryActivities.add(currentAct);
            } catch (Exception e) {
            }
        }
            if (mUserContentHash.size() != 0) {
                mWarningView.setVisibility(View.GONE);
            } else {
                mWarningView.setVisibility(View.VISIBLE);
                mWarningView.setText("");
            }
    }
    /**
     * Keeps the activities whose name contains str, ignoring case, so "acid" matches "Acid Rain".
     * It then appends every workgroup activity the database returns for str unless its state is
     * WS_SAVED_LOCAL. Appended entries skip the name test and are not checked against those
     * already kept.
     */
    private synchronized List<MiLABXDBHandler.Activity> getActivitiesBySearch(List<MiLABXDBHandler.Activity> acts,String str) {
        ArrayList<MiLABXDBHandler.Activity> actsReturn  = new ArrayList<MiLABXDBHandler.Activity>();
        for (MiLABXDBHandler.Activity activity : acts) {
            String text = activity.name;
            if(text.toLowerCase().contains(str.toLowerCase())){
                actsReturn.add(activity);
            }
        }
        List<MiLABXDBHandler.Activity> activities = MiLABXDataHandler.Database.getAllActivitiesForWorkgroup(getActivity(),str);
        for (MiLABXDBHandler.Activity activity : activities) {
                if (((MiLABXDBHandler.Workbook)activity).state != MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL) {
                    actsReturn.add(activity);
                }

        }
        return actsReturn;
    }
    /**
     * If no adapter is set yet, removeMap chooses between a snap adapter with one row per topic
     * (true) and a flat workbook list that snaps to the top (false). If an adapter already exists,
     * it is cast to MiLABXWorkbookSnapAdapter and refilled in place whatever removeMap is.
     */
    private void setupAdapter(boolean removeMap) {

        if (getActivity() == null) {
            return;
        }
        MiLABXWorkbookSnapAdapter adapter = (MiLABXWorkbookSnapAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            // Cleared before refilling, so topics the new filters removed disappear from the list.
            adapter.clear();
            if (mUserContentHash.size() != 0) {
                for( String cat : mUserContentHash.keySet()) {
                    if (adapter.containsSnap(cat)) {
                        adapter.updateSnap(cat, mUserContentHash.get(cat));
                    } else {
                        // The snap id comes from parsing the numeric id found through
                        // topicIdsHashInverse; for example, the biology name gives 4.
                        MiLABXWorkbookSnap snp = new MiLABXWorkbookSnap(Integer.parseInt(topicIdsHashInverse.get(cat)), Gravity.CENTER, cat,
                                false, mUserContentHash.get(cat));
                        adapter.addSnap(snp);

                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            if (removeMap) {
                MiLABXWorkbookSnapAdapter adapter1 = new MiLABXWorkbookSnapAdapter(MiLABXWorkbookViewHolder.WorkbookFragmentType.MY_STORE);
                if ( mUserContentHash != null && topicIdsHashInverse != null && topicIdsHashInverse.size() != 0) {
                    for( String cat : mUserContentHash.keySet()) {
                        // A name missing from the inverse map passes null to parseInt, which
                        // throws NumberFormatException; the catch drops that topic instead of
                        // failing the whole build.
                        try {
                            MiLABXWorkbookSnap snp = new MiLABXWorkbookSnap(Integer.parseInt(topicIdsHashInverse.get(cat)), Gravity.CENTER, cat, false, mUserContentHash.get(cat));
                            adapter1.addSnap(snp);
                        }catch (Exception e){}

                    }
                }
                mRecyclerView.setAdapter(adapter1);
            } else {
                // Flattens all groups into one list in HashMap key order, so the order of topics
                // is not fixed.
                List<MiLABXDBHandler.Activity> list = new ArrayList<>();
                for( String cat : mUserContentHash.keySet()) {
                    list.addAll(mUserContentHash.get(cat));
                }
                MiLABXWorkbookAdapter adapter1 = new MiLABXWorkbookAdapter(true,false,false, list,false,false, MiLABXWorkbookViewHolder.WorkbookFragmentType.MY_STORE);
                mRecyclerView.setAdapter(adapter1);
                // Snaps items to the top edge; the listener ignores snap events.
                GravitySnapHelper helper = new GravitySnapHelper(Gravity.TOP,false, new GravitySnapHelper.SnapListener() {
                    @Override
                    public void onSnap(int i) {

                    }
                });
                helper.attachToRecyclerView(mRecyclerView);

            }

        }

        mRecyclerView.setRecyclerListener(holder -> {



        });
    }
    public void viewAsGrid() {
        // Always builds the topic-grouped snap layout.
        setupAdapter(true);
    }
    public int getSize(){
        // Counts topic groups, not workbooks: three biology workbooks and one chemistry workbook
        // give 2.
        if(mUserContentHash != null){
            return mUserContentHash.size();
        }else{
            return 0;
        }

    }

    @Override
    public void filterByValue(String value) {
        // Only stores the term; the list changes on the next load, such as the one run by onStart
        // or onVisible.
        this.filterBySearch = true;
        this.searchValue = value;
    }

    @Override
    public void removeFilter() {
        // Clearing the term likewise waits for the next load to change the list.
        this.filterBySearch = false;
        this.searchValue = "";
    }

    /**
     * Called once per load, on the worker thread, after the results have been queued for the main
     * thread.
     */
    interface GetApprovedTaskListener{
        void onTaskCompleted();
    }

    /**
     * A non-static inner class, so its worker threads read the fragment's topic maps and search
     * fields directly.
     */
    class GetApprovedActivitiesTask{
         /**
          * Returns at once. The query and filtering run on a new thread, and the results reach
          * mUserContentHash only through a post to the main looper.
          */
         synchronized void getApprovedActivities(HashMap<String, Boolean> filterCategory,
                                                                ConcurrentHashMap<String,Boolean> filterLanguages,
                                                                GetApprovedTaskListener listener, Context context) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The two queries differ only in the boolean flag; the second list is used
                    // only to prune the first.
                    List<MiLABXDBHandler.Activity> approvedActivites = MiLABXDataHandler.Database.getApprovedActivities(context,false);
                    List<MiLABXDBHandler.Activity> downloadedActivites = MiLABXDataHandler.Database.getApprovedActivities(context,true);
                    // Pruning runs before the search, so activities added by the workgroup search
                    // are never pruned.
                    removeDonwloadedFromApproved(approvedActivites,downloadedActivites);
                    final HashMap<String, List<MiLABXDBHandler.Activity>> result = new HashMap<>();
                    // The search fields are read on the worker thread at this point; a
                    // filterByValue call after this affects only later loads.
                    if(filterBySearch && !searchValue.isEmpty()) {
                        approvedActivites = getActivitiesBySearch(approvedActivites,searchValue,context);
                    }
                    for (MiLABXDBHandler.Activity act : approvedActivites) {
                        try {

                            String language = ((MiLABXDBHandler.Workbook) act).language_id;
                            if (language.toLowerCase().contains("zh-cn") || language.contains("zh-cn")) {
                                language = "zh";
                            }
                            Locale name = new Locale(language);
                            Boolean islangAdded = filterLanguages.get(name.getDisplayLanguage());
                            if (!islangAdded) {
                                continue;
                            }
                            String categoryName = AppUtils.TOPIC_TEXT(act.category);

                            if (categoryName != null) {

                                Boolean isChecked = filterCategory.get(categoryName);
                                if (isChecked == null || !isChecked) {
                                    continue;
                                }
                            }else{
                                continue;
                            }

                            MiLABXDBHandler.Workbook currentAct = ((MiLABXDBHandler.Workbook) act);

                            String category = String.valueOf(currentAct.category);
                            // Grouping works as in fillDataSource: an id unknown to topicIdsHash
                            // creates no group, and that activity is dropped.
                            List<MiLABXDBHandler.Activity> categoryActivities = result.get(topicIdsHash.get(category));
                            if (categoryActivities == null) {
                                categoryActivities = new ArrayList<MiLABXDBHandler.Activity>();
                                String id = topicIdsHash.get(category);
                                if(id == null || id.isEmpty()){
                                    continue;
                                }
                                result.put(topicIdsHash.get(category), categoryActivities);
                            }
                            // The contains check relies on Workbook equality, so an activity found
                            // both by name and by the workgroup search is added once when the two
                            // entries are equal.
                            if(!categoryActivities.contains(currentAct)){
                                categoryActivities.add(currentAct);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // The worker never writes the shared map; the copy runs on the main thread,
                    // where the adapter later reads it.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mUserContentHash.clear();
                        mUserContentHash.putAll(result);
                    });
                    // Called right after posting, still on this worker thread.
                    listener.onTaskCompleted();

                }
            }).start();

        }
        /**
         * Four-filter variant: the language test runs first, then the category, grade and
         * measurement tests in that order, and the first test that fails skips the activity.
         */
        synchronized void getApprovedActivities(HashMap<String, Boolean> filterCategory,
                                                                ConcurrentHashMap<String,Boolean> filterLanguages,
                                                                ConcurrentHashMap<String,Boolean> filterMeas,
                                                                ConcurrentHashMap<String,Boolean> filterGrades,
                                                                GetApprovedTaskListener listener, Context context) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    List<MiLABXDBHandler.Activity> approvedActivites = MiLABXDataHandler.Database.getApprovedActivities(context,false);
                    List<MiLABXDBHandler.Activity> downloadedActivites = MiLABXDataHandler.Database.getApprovedActivities(context,true);
                    removeDonwloadedFromApproved(approvedActivites,downloadedActivites);
                    final HashMap<String, List<MiLABXDBHandler.Activity>> result = new HashMap<>();
                    if(filterBySearch && !searchValue.isEmpty()) {
                        approvedActivites = getActivitiesBySearch(approvedActivites,searchValue,context);
                    }
                    for (MiLABXDBHandler.Activity act : approvedActivites) {
                        try {

                            String language = ((MiLABXDBHandler.Workbook) act).language_id;
                            if (language.toLowerCase().contains("zh-cn") || language.contains("zh-cn")) {
                                language = "zh";
                            }
                            Locale name = new Locale(language);
                            Boolean islangAdded = filterLanguages.get(name.getDisplayLanguage());
                            if (!islangAdded) {
                                continue;
                            }
                            MiLABXDBHandler.Workbook currentAct = ((MiLABXDBHandler.Workbook) act);

                            // Unlike the two-filter load, a category map with no unchecked entry
                            // also lets through activities whose topic text is null.
                            boolean catShow = filterCategory(filterCategory, currentAct);
                            if(!catShow){
                                continue;
                            }
                            // Takes the context so that grade names can be resolved from string
                            // resources on this thread.
                            boolean gradeShow = filterGradeLevels(filterGrades,currentAct,context);
                            if(!gradeShow){
                                continue;
                            }
                            boolean filterMeass = filterMeasurements(filterMeas,currentAct);
                            if(!filterMeass){
                                continue;
                            }

                            String category = String.valueOf(currentAct.category);
                            List<MiLABXDBHandler.Activity> categoryActivities = result.get(topicIdsHash.get(category));
                            if (categoryActivities == null) {
                                categoryActivities = new ArrayList<MiLABXDBHandler.Activity>();
                                String id = topicIdsHash.get(category);
                                if(id == null || id.isEmpty()){
                                    continue;
                                }
                                result.put(topicIdsHash.get(category), categoryActivities);
                            }
                            if(!categoryActivities.contains(currentAct)){
                                categoryActivities.add(currentAct);
                            }
                        } catch (Exception e) {
                        }
                    }

                    new Handler(Looper.getMainLooper()).post(() -> {
                        mUserContentHash.clear();
                        mUserContentHash.putAll(result);
                    });
                    listener.onTaskCompleted();

                }
            }).start();

        }
         /**
          * Passes everything when the map holds no false value, and so also when it is empty.
          * Otherwise the activity's topic text must map to true; a null name or a missing entry
          * rejects it.
          */
         private boolean filterCategory( HashMap<String, Boolean> filterCategory,MiLABXDBHandler.Workbook currentAct) {
            if(!filterCategory.containsValue(false)){
                return true;
            }
            String categoryName = AppUtils.TOPIC_TEXT(currentAct.category);
            boolean catShow = false;
            if (categoryName != null) {

                Boolean isChecked = filterCategory.get(categoryName);
                if (isChecked != null && isChecked) {
                    catShow = true;
                }
            }
            return catShow;
        }
        private boolean filterMeasurements( ConcurrentHashMap<String, Boolean> filterMeasurements,MiLABXDBHandler.Workbook currentAct) {
                // Uses the same pass-all rule. Once any entry is unchecked, an activity with
                // neither measurement ids nor sensors is rejected.
                if(!filterMeasurements.containsValue(false)){
                    return true;
                }
                if(( currentAct.workbookMeasurments == null || currentAct.workbookMeasurments.isEmpty()) &&
                        ( currentAct.sensors == null || currentAct.sensors.isEmpty())) {
                    return false;
                }

                boolean catShow = false;
                // Explicit measurement ids take precedence; sensors are consulted only when the id
                // list is null or empty.
                if(currentAct.workbookMeasurments != null && !currentAct.workbookMeasurments.isEmpty()) {
                    for (Integer sp : currentAct.workbookMeasurments) {

                        // One checked measurement name is enough, so the loop stops at the first
                        // match.
                        String mes = CSensorsInfo.getInstance().getWorkbookMeasurementName(sp);
                        Boolean isChecked = filterMeasurements.get(mes);
                        if (isChecked != null && isChecked) {
                            catShow = true;
                            break;
                        }
                    }
                }else if(currentAct.sensors != null && !currentAct.sensors.isEmpty()){

                    for(EnumSensors sp : currentAct.sensors){
                        // Each sensor counts as the first measurement of its parameters; if that
                        // measurement's workbook name is checked, the workbook is admitted.
                        int mesId = LoggerEventHandler.sharedInstance().getSensorParameters(sp).getMeasurement(0).getMeasurementId();
                        String mes = CSensorsInfo.getInstance().getWorkbookMeasurementName(mesId);
                        Boolean isChecked = filterMeasurements.get(mes);
                        if (isChecked != null && isChecked) {
                            catShow = true;
                            break;
                        }
                    }
                }
            return catShow;
        }
        private boolean filterGradeLevels( ConcurrentHashMap<String, Boolean> filterGradeLevels,MiLABXDBHandler.Workbook currentAct, Context context) {
            // Uses the same pass-all rule. Once any entry is unchecked, an activity without grade
            // levels is rejected.
            if(!filterGradeLevels.containsValue(false)){
                return true;
            }
            if(currentAct.gradeLevels == null || currentAct.gradeLevels.isEmpty()) {
                return false;
            }

            boolean catShow = false;

            // Grade level values index this array, so level 2 checks whether the middle school
            // string is checked. Values outside 0 to 3 are ignored, so a workbook whose levels all
            // fall outside that range is rejected.
            int gradeStrings[] = {R.string.app_grade_kindergarten, R.string.app_grade_3rd_5, R.string.app_grade_middle_school, R.string.app_grade_high_school };
            for( Integer level : currentAct.gradeLevels) {
                if (level >= 0 && level <gradeStrings.length) {
                    String temp = context.getString(gradeStrings[level]);
                    Boolean isChecked = filterGradeLevels.get(temp);
                    if (isChecked != null && isChecked == true) {
                        catShow = true;
                        break;
                    }
                }
            }

            return catShow;
        }
        /**
         * Same search as the fragment's getActivitiesBySearch, but it uses the context captured by
         * the load instead of the fragment's current activity.
         */
        private synchronized List<MiLABXDBHandler.Activity> getActivitiesBySearch(List<MiLABXDBHandler.Activity> acts,String str,Context context) {
            ArrayList<MiLABXDBHandler.Activity> actsReturn  = new ArrayList<MiLABXDBHandler.Activity>();
            for (MiLABXDBHandler.Activity activity : acts) {
                String text = activity.name;
                if(text.toLowerCase().contains(str.toLowerCase())){
                    actsReturn.add(activity);
                }
            }
            List<MiLABXDBHandler.Activity> activities = MiLABXDataHandler.Database.getAllActivitiesForWorkgroup(context,str);
            for (MiLABXDBHandler.Activity activity : activities) {
                if (((MiLABXDBHandler.Workbook)activity).state != MiLABXDBHandler.Workbook.EnumWorkbookState.WS_SAVED_LOCAL) {
                    actsReturn.add(activity);
                }

            }
            return actsReturn;
        }
    }
    // Drops approved workbooks that were already downloaded in a language other than the current translation language
    public void removeDonwloadedFromApproved(List<MiLABXDBHandler.Activity> approves,List<MiLABXDBHandler.Activity> downlodedNew){
        // Each downloaded entry removes at most one approved entry: the first one that is the same
        // workbook in a different language.
        for (MiLABXDBHandler.Activity actNew :   downlodedNew){

            for( MiLABXDBHandler.Activity actUpdate : approves){
                // The translation language is read again from shared preferences for every pair
                // compared.
                if(  ((MiLABXDBHandler.Workbook)actNew).isSameWorkbook((MiLABXDBHandler.Workbook)actUpdate) && !((MiLABXDBHandler.Workbook)actUpdate).language_id.equals(MiLABXSharedPreferences.getSmartTranslationLanguage(getContext())) ) {
                    approves.remove(actUpdate);
                    // Ends the inner for-each right after the removal, because continuing to
                    // iterate a list after calling remove on it throws
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

}
