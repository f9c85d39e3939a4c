/*
 * Runs the workbook screen: a tabbed pager of workbook lists, a right-side filter drawer of
 * checkboxes, a search box, a bottom bar for profile, filter and create actions, and a
 * smart-translation language picker. onStart calls initialize every time, which wires the toolbar,
 * bottom bar, drawer, filter tree and notification observers, then either asks the user to check
 * the connection or calls buildUI to create MainWorkbookPagerAdapter. Four state hashes on the
 * activity act as shared filter state: DataProvider fills them with true, ListAdapter checkboxes
 * flip entries, and every page refresh hands them to the tab fragments. The pager adapter rewrites
 * its static page indices each time it builds pages, so every lookup into PAGES depends on the
 * last build. Login, logout, account deletion and results from the workbook form end in either a
 * background server login through loginToServer or a rebuild of the pages.
 */
package fourier.milab.ui.workbook.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.talvatra.lab_mate.CSensorsInfo;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.milab.ui.MiLABXAppGlobals;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.MiLABXWorkbookDeleteAccountTask;
import fourier.milab.ui.MiLABXWorkbookLoginTask;
import fourier.milab.ui.MiLABXWorkgroupStoreTask;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.MultiLevelListDataProvider;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.common.data.preferences.language.LanguageList;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomViewPager;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SmartTranslateInputFilter;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.activity.setup.MiLABXWorkbookFormActivity;
import fourier.milab.ui.workbook.fragment.MiLABXMyWorkbooksTabFragment;
import fourier.milab.ui.workbook.fragment.MiLABXMyWorkgroupTabFragment;
import fourier.milab.ui.workbook.fragment.MiLABXWorkbookLoginFragment;
import fourier.milab.ui.workbook.fragment.MiLABXWorkbooksInReviewTabFragment;
import fourier.milab.ui.workbook.fragment.MiLABXWorkbooksStoreTabFragment;
import fourier.milab.ui.workbook.fragment.MiLABXWorkgroupsTabFragment;
import fourier.milab.ui.workbook.fragment.SearchFilterListener;
import fourier.milab.ui.workbook.fragment.adapter.MiLABXWorkbookAdapter;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

/**
 * Acts as the login fragment's listener, so login success, cancel and logout come back to this
 * activity; the navigation listener only closes the start drawer.
 */
public class MiLABXWorkbookMainActivity extends MiLABXBaseActivity implements NavigationView.OnNavigationItemSelectedListener, MiLABXWorkbookLoginFragment.LoginListener {

    /**
     * Built while the activity is constructed on the main thread, so its delayed callbacks for the
     * transition and translation dialogs run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Two flags for the translation dialog: one marks that a store fetch has finished, the other
     * that the minimum display time has passed; whichever becomes true second closes the dialog.
     */
    private boolean isStoreFinished = false;
    private boolean isTimerPassed = false;

    /**
     * Created only in buildUI; until then it is null and most callers that reach into PAGES would
     * fail, which is why onConfigurationChanged checks it first.
     */
    MainWorkbookPagerAdapter mViewPagerAdapter;
    MainWorkbookGuestPagerAdapter mWorkgroupViewPagerAdapter;
    CustomViewPager mPagerView;
    /**
     * updateMenuVisibility returns at once while this is null.
     */
    Menu mBuilderMenu;
    /**
     * Language names from LanguageList, sorted alphabetically in initialize; DataProvider turns
     * each into a child of the Language filter section.
     */
    String[] mHumanReadableList = null;

    private MultiLevelListView mToolsListView;
    private ListAdapter mToolsListViewAdapter;
    private DataProvider mToolsListViewDataProvider;

    /**
     * Filter state keyed by item label, with true meaning the item is checked.
     * DataProvider.dataSource resets every entry to true, ListAdapter checkboxes change them, and
     * the tab fragments receive all four maps on each refresh.
     */
    public HashMap<String, Boolean> mCategoryItemListStateHash = new HashMap<String, Boolean>();
    public HashMap<String, Boolean> mLanguageItemListStateHash = new HashMap<String, Boolean>();
    public HashMap<String, Boolean> mMeasurementItemListStateHash = new HashMap<String, Boolean>();
    public HashMap<String, Boolean> mGradeItemListStateHash = new HashMap<String, Boolean>();

    /**
     * Reset to 0 every time initialize runs.
     */
    public int mViewType = 0;
    PagerSlidingTabStrip mPagerSlidingTabStrip;
    /**
     * 1 when the signed-in user is a reviewer, 0 for guests; the in-review page is built only when
     * this is 1, and every access to that page checks it.
     */
    private int mReviewer;

    /**
     * Set when a guest taps the create button; onLoginSuccess consumes it to open the workbook
     * form after login, and onLoginCanceled clears it.
     */
    public boolean needToOpenAddActivity = false;

    /**
     * Exposed through getFilterBySearch and getSearchValue; the search close button resets
     * searchValue to an empty string.
     */
    boolean filterBySearch = false;
    String searchValue = "";

    /**
     * Created once in onCreate and reused both for the translation-change animation and for the
     * returning-language message after the transition dialog.
     */
    private Dialog dialog_smart_translation_animation;

    /**
     * Non-null while a workgroup request runs; attemptGetWorkgroups ignores new queries until the
     * task's callback sets it back to null.
     */
    MiLABXWorkgroupStoreTask mWorkgroupStoreTask = null;

    /**
     * True from onResume until onDestroy; the delayed callback posted in onResume checks it so it
     * does not touch dialogs after the activity is gone.
     */
    boolean isActive = false;

    @Override
    public void onLoginSuccess() {
        // The reviewer flag is read for the user who just logged in before refreshScreen runs,
        // because the page rebuild uses it to decide whether the in-review page exists.
        long userId = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
        mReviewer =  MiLABXDataHandler.Database.getIsUserReviewer((int) userId);
        refreshScreen();
        // Analytics failures are swallowed so logging can never block the post-login flow.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("user_name", MiLABXSharedPreferences.getLastLogin(this));
            // Records whether login was started by the create button, which sets
            // needToOpenAddActivity, or by the profile button.
            bundle.putString("from", needToOpenAddActivity ? "create_workbook" : "profile");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("workbook_login", bundle);
        } catch (Exception ignored) {}
        // The flag is cleared before opening the form, so a later login started from the profile
        // button does not open the form again.
        if (needToOpenAddActivity) {
            needToOpenAddActivity = false;
            openAddActivity();
        }
    }

    @Override
    public void onLoginCanceled() {
        needToOpenAddActivity = false;
    }

    @Override
    public void onLogout() {
        // A user id of -1 means nobody is logged in; initialize then rebuilds the whole screen in
        // guest mode.
        MiLABXSharedPreferences.setLoginAsGuest(this, true);
        MiLABXDataHandler.Database.setCurrentLoggedInUserId(-1L);

        MiLABXDataHandler.Database.setCurrentLoggedInUserId(-1L);
        initialize();
    }

    public boolean getFilterBySearch() {
        return filterBySearch;
    }

    public String getSearchValue() {
        return searchValue;
    }

    /**
     * Fetches the workgroup for a search query in the background and refreshes the current page
     * when done. Only one request may run at a time, and offline it shows a two-button dialog
     * instead of starting a task.
     */
    void attemptGetWorkgroups(String query) {
        if (mWorkgroupStoreTask != null) {
            return;
        }
        //Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only if it is currently accepting text, so the progress bar and
        // results are not covered.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        showProgressBar(true);
        MiLABXSharedPreferences.setLastWorkgroupId(this, query);

        boolean internetConnectionAvailable = SystemUtils.hasInternetConnection(this);
        if (internetConnectionAvailable) {
            // The callback clears the task field first, so the next search can start, then
            // refreshes the current page, re-evaluates the tab strip and hides the progress bar.
            mWorkgroupStoreTask = new MiLABXWorkgroupStoreTask(this, query, result -> {
                mWorkgroupStoreTask = null;
                mViewPagerAdapter.notifyDataSetChangedForPage(mPagerView.getCurrentItem());
                updateTabStripVisibility();
                showProgressBar(false);
            });
            mWorkgroupStoreTask.execute();
        } else {
            Dialog dialog = DialogUtils.createAlertWithTwoButtons(this, getString(R.string.app_name), getString(R.string.offline_work), getString(R.string.common_no), getString(R.string.common_yes), null);
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    private void setDataProvider(DataProvider dataProvider) {
        mToolsListViewDataProvider = dataProvider;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced with one localized to Language.sSelectedLanguage, built
        // from the application instance, so every resource this activity loads uses that language.
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }

    /**
     * Set the list adapter.
     * @param adapter the new list adapter
     */
    public void setListAdapter(ListAdapter adapter) {
        // Without a data provider there is nothing to fill the adapter with, so the call is
        // ignored; initialize therefore sets the provider before the adapter.
        if (mToolsListViewDataProvider == null) {
            return;
        }
        // After attaching the adapter, it is filled from dataSource(), which rebuilds the filter
        // tree and sets every entry of all four state hashes to true. Each call here therefore
        // resets all filters to fully checked, including the calls made on every tab change.
        mToolsListViewAdapter = adapter;
        //set the adapter on the ListView object
        mToolsListView.setAdapter(mToolsListViewAdapter);
        //set the data
        mToolsListViewAdapter.setDataItems(mToolsListViewDataProvider.dataSource());
    }

    @Override
    protected void onResume() {
        isActive = true;
        super.onResume();
        // Only while the transition dialog from onCreate is still up: after 5000 ms it is
        // dismissed, and if a non-English smart translation language is saved, the translation
        // dialog shows the returning-language message.
        if (!DialogUtils.isDismissedTransitionDialog()) {
            handler.postDelayed(() -> {
                if (!isActive) return;
                DialogUtils.dismissTransitionDialog();

                if (!MiLABXSharedPreferences.getSmartTranslationLanguage(this).equals("en")) {
                    TextView textView = dialog_smart_translation_animation.findViewById(R.id.text_view_smart_translation_progress);
                    textView.setText(getTranslatedReturningLanguageText());
                    setTranslationAnimation(dialog_smart_translation_animation);
                    // This dismissal fires 3800 ms later regardless of the isStoreFinished and
                    // isTimerPassed handshake that setTranslationAnimation also starts.
                    handler.postDelayed(() -> dialog_smart_translation_animation.dismiss(), 3800);
                }
            }, 5000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change can arrive before buildUI has created the adapter or its pages;
        // in that case there is nothing to switch.
        if (mViewPagerAdapter == null) {
            return;
        }

        if (mViewPagerAdapter.PAGES == null) {
            return;
        }

        // Landscape shows My Workbooks, and In Review for reviewers, as a grid; any other
        // orientation shows them as lists.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                // The switch waits for the next global layout pass so the fragment's view has its
                // new size. If the view is not available yet or the cast fails, the catch block
                // switches to grid immediately instead.
                final View view = ((MiLABXMyWorkbooksTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX)).getView();
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ((MiLABXMyWorkbooksTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX)).viewAsGrid();
                        // The in-review page exists only for reviewers, so it is touched only when
                        // mReviewer is 1 and the page was built.
                        if (mReviewer == 1 && MainWorkbookPagerAdapter.IN_REVIEW_INDEX >= 0)
                            ((MiLABXWorkbooksInReviewTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.IN_REVIEW_INDEX)).viewAsGrid();
                        // Remove the layout listener to avoid multiple calls
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } catch (Exception ignore) {
                ((MiLABXMyWorkbooksTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX)).viewAsGrid();
                // The IN_REVIEW_INDEX check keeps the offline layout safe, where buildPages sets
                // that index to -1.
                if (mReviewer == 1 && MainWorkbookPagerAdapter.IN_REVIEW_INDEX >= 0)
                    ((MiLABXWorkbooksInReviewTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.IN_REVIEW_INDEX)).viewAsGrid();
            }
        } else {
            ((MiLABXMyWorkbooksTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX)).viewAsList();
            if (mReviewer == 1 && MainWorkbookPagerAdapter.IN_REVIEW_INDEX >= 0)
                ((MiLABXWorkbooksInReviewTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.IN_REVIEW_INDEX)).viewAsList();
        }
    }

    /**
     * Returns the first TextView child of the toolbar, which initialize styles as the title;
     * returns null when the toolbar is null or has no TextView child.
     */
    private TextView actionBarTitle(Toolbar toolbar) {
        TextView textView = null;

        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); ++i) {
                View child = toolbar.getChildAt(i);

                if (child instanceof TextView) {
                    textView = (TextView) child;
                    break;
                }
            }
        }

        return textView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milabx_workbook_main);

        // On the first back press this runs customBackPressed and then disables itself, so the
        // next back press gets the dispatcher's default handling even if the first one only closed
        // a drawer.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                customBackPressed();
                setEnabled(false);
            }
        });

        // Static memory held by MiLABXWorkbookAdapter is cleared before a new screen is built, and
        // again in onDestroy and on back press.
        cleanup();

        dialog_smart_translation_animation = new Dialog(this);
        initTranslationDialog(dialog_smart_translation_animation);

        // The transition dialog stays up until the delayed callback posted in onResume dismisses
        // it.
        DialogUtils.showTransitionDialog(this);
    }

    /**
     * Rebuilds the screen from scratch; it is called from onStart and from onLogout. The end of
     * the method chooses between a connection dialog and buildUI depending on connectivity, guest
     * mode and whether a user id is stored.
     */
    void initialize() {
        mHumanReadableList = LanguageList.getHumanReadable();
        Arrays.sort(mHumanReadableList);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String appSection = getString(R.string.workbook_store);
        toolbar.setTitle(appSection);

        setSupportActionBar(toolbar);

        //Bottom bar --->

        setBottomBar();

        //Handling Tools tab
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The drawer indicator is turned off, and the end drawer is locked closed so the user
        // cannot swipe it open; openDrawer calls from the filter button and the tools menu still
        // open it.
        toggle.setDrawerIndicatorEnabled(false);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);

        // The translate button starts enabled; onPageSelected disables it on every tab except page
        // 0.
        ImageView smartTranslate = findViewById(R.id.smartTranslateBtn);

        smartTranslate.setEnabled(true);
        smartTranslate.setVisibility(View.VISIBLE);
        smartTranslate.setBackgroundResource(0);

        smartTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Bundle b = new Bundle();
                    FirebaseAnalytics.getInstance(MiLABXWorkbookMainActivity.this).logEvent("Smart_Translate_Button_Clicked", b);
                } catch (Exception e) {
                    Log.d("Smart_Translation", "Failed to save button click event to analytics: " + e);
                }
                // Smart translation needs a live connection, so offline the tap only shows a toast
                // and the popup never opens.
                if (!SystemUtils.hasInternetConnection(MiLABXWorkbookMainActivity.this)) {
                    Toast.makeText(MiLABXWorkbookMainActivity.this, getResources().getString(R.string.smart_translation_needs_internet), Toast.LENGTH_SHORT).show();
                    return;
                }
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                View popupView = inflater.inflate(R.layout.popup_smart_translation, null);
                // The popup is created focusable so its autocomplete field can receive typing.
                final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                AutoCompleteTextView autoCompleteTextView =  popupView.findViewById(R.id.popup_translate_autocomplete_text_view);
                autoCompleteTextView.setFilters(new InputFilter[] {new SmartTranslateInputFilter()});
                String[] languages = LanguageList.supportedTranslateLanguageStrings;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_dropdown_item_1line, languages);
                autoCompleteTextView.setAdapter(adapter);
                // The popup opens below the translate button, shifted 300 px left and 20 px down
                // from the button's corner.
                popupWindow.showAsDropDown(smartTranslate, -300, 20);
                Button applyButton = popupView.findViewById(R.id.popup_translate_btn);
                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Bundle b = new Bundle();
                            FirebaseAnalytics.getInstance(MiLABXWorkbookMainActivity.this).logEvent("Smart_Translate_Apply_Clicked", b);
                        } catch (Exception e) {
                            Log.d("Smart_Translation", "Failed to save apply event to analytics: " + e);
                        }
                        // The typed text must equal one adapter entry exactly, ignoring letter
                        // case through Locale.ROOT; a partial name that was not picked from the
                        // dropdown does not count as found.
                        boolean found = false;
                        for (int i = 0; i < adapter.getCount(); i ++) {
                            String lang = adapter.getItem(i);
                            if (lang != null && lang.toLowerCase(Locale.ROOT).equals(autoCompleteTextView.getText().toString().toLowerCase(Locale.ROOT))) {
                                found = true;
                                break;
                            }
                        }

                        TextView tx = popupView.findViewById(R.id.popup_translate_message);
                        // When no entry matches, the popup stays open with a not-available
                        // message, and analytics records the code derived from the typed text.
                        if (!found) {
                            tx.setText(R.string.smart_translate_not_available);
                            try {
                                Bundle b = new Bundle();
                                b.putString("Smart_Translate_Missing_Language", LanguageList.getLanguage2CharForTranslation(autoCompleteTextView.getText().toString()));
                                FirebaseAnalytics.getInstance(MiLABXWorkbookMainActivity.this).logEvent("language", b);
                            } catch (Exception e) {
                                Log.d("Smart_Translation", "Failed to save language to analytics: " + e);
                            }
                        }
                        else {
                            tx.setText(R.string.smart_translate_choose);
                            // The saved language code changes first, then the stored store update
                            // time is set to 0; the workbook status observer uses the same reset
                            // before it fetches the store again from the start.
                            MiLABXSharedPreferences.setSmartTranslationLanguage(MiLABXWorkbookMainActivity.this,
                                    LanguageList.getLanguage2CharForTranslation(autoCompleteTextView.getText().toString()));
                            MiLABXSharedPreferences.setLastStoreUpdateTime(MiLABXWorkbookMainActivity.this, String.valueOf(-1), 0L);
                            // The animation dialog shows the enjoy message in the new language and
                            // stays up until both the 3800 ms timer and onStoreFinished have
                            // happened.
                            TextView text = dialog_smart_translation_animation.findViewById(R.id.text_view_smart_translation_progress);
                            text.setText(getTranslatedEnjoyLanguageText());
                            setTranslationAnimation(dialog_smart_translation_animation);
                            // Approved activities are deleted except downloaded ones, then the
                            // store page refetches. STORE_INDEX is valid here because this
                            // listener only gets this far when a connection exists.
                            MiLABXDBHandler.getInstance().deleteApprovedActivitiesKeepDownloaded();
                            ((MiLABXWorkbooksStoreTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.STORE_INDEX)).getStoreFromServer();
                            popupWindow.dismiss();
                            try {
                                Bundle b = new Bundle();
                                b.putString("Smart_Translate_Language_Changed", LanguageList.getLanguage2CharForTranslation(autoCompleteTextView.getText().toString()));
                                FirebaseAnalytics.getInstance(MiLABXWorkbookMainActivity.this).logEvent("language", b);
                            } catch (Exception e) {
                                Log.d("Smart_Translation", "Failed to save language to analytics: " + e);
                            }
                        }
                    }
                });
            }
        });

        // Title styling is applied only when a title TextView was found; the title may be absent.
        TextView titleTextView = actionBarTitle(toolbar);
        if (titleTextView != null) {
            titleTextView.setBackgroundColor(Color.TRANSPARENT);
            titleTextView.setTextSize(15f);
            titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        // The filter drawer list gets its provider before its adapter, because setListAdapter
        // ignores the call while the provider is null.
        mToolsListView = (MultiLevelListView) findViewById(R.id.listView_Tools);
        mToolsListView.getListView().setDivider(null);
        mToolsListView.getListView().setCacheColorHint(0);
        DataProvider vDataProvider = new DataProvider(this);
        setDataProvider(vDataProvider);
        ListAdapter vListAdapter = new ListAdapter(this);
        setListAdapter(vListAdapter);

        // Observers registered here are looked up by notification name; onDestroy removes the
        // edit, open, force-login and status-changed observers with the same names.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                .addObserver(MiLABXDataManager.Notifications.EditWorkbookNotification.toString(), mObserver_EditWorkbookNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                .addObserver(MiLABXDataManager.Notifications.OpenWorkbookNotofication.toString(), mObserver_OpenWorkbookNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                .addObserver(MiLABXDataManager.Notifications.ForceLoginNotification.toString(), mObserver_ForceLoginNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                .addObserver(MiLABXDataManager.Notifications.WorkbookStatusChangedNotification.toString(), mObserver_WorkbookStatusChangedNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                .addObserver(MiLABXDataManager.Notifications.RemoveActivityClickedNotification.toString(), mObserver_RemoveActivityNotification);

        mViewType = 0;

        // Five outcomes: offline with no user shows the connection dialog; offline with a user
        // builds a one-page UI; online as guest builds the full UI; online, not a guest and with
        // no stored user shows the dialog; online with a user builds the full UI.
        final boolean internetConnectionAvailable = SystemUtils.hasInternetConnection(MiLABXWorkbookMainActivity.this);

        if (!internetConnectionAvailable) {
            if (MiLABXDataHandler.Database.getCurrentLoggedInUserId() < 0) {
                androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.app_name));
                adb.setMessage(getResources().getString(R.string.offline_work));
                // Both dialog buttons finish the activity; the positive one first opens the system
                // Wi-Fi settings.
                adb.setPositiveButton(R.string.offline_incorrect, (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    MiLABXWorkbookMainActivity.this.finish();
                });
                adb.setNegativeButton(R.string.app_back_title, (dialog, which) -> MiLABXWorkbookMainActivity.this.finish());
                adb.show();
            }
            else {
                buildUI();
            }

        }
        else {
            // Guest mode skips the user id check entirely, so a guest always gets the full UI when
            // online.
            final boolean loginAsGuest = MiLABXSharedPreferences.getLoginAsGuest(MiLABXWorkbookMainActivity.this);
            if (loginAsGuest) {
                buildUI();
            }
            else if (MiLABXDataHandler.Database.getCurrentLoggedInUserId() < 0) {
                androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.app_name));
                adb.setMessage(getResources().getString(R.string.offline_work));
                adb.setPositiveButton(R.string.online_incorrect, (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    MiLABXWorkbookMainActivity.this.finish();
                });
                adb.setNegativeButton(R.string.app_back_title, (dialog, which) -> MiLABXWorkbookMainActivity.this.finish());
                adb.show();
            }
            else {
                buildUI();
            }
        }
    }

    /**
     * Sets the dialog layout and dims what lies behind it to 40%.
     */
    private void initTranslationDialog(Dialog dialog_smart_translation_animation) {
        dialog_smart_translation_animation.setContentView(R.layout.dialog_smart_translation_animation);
        WindowManager.LayoutParams params = dialog_smart_translation_animation.getWindow().getAttributes();
        params.dimAmount = 0.4f;
        dialog_smart_translation_animation.getWindow().setAttributes(params);
    }

    /**
     * Shows the translation animation only when a dialog exists and the device is online. It
     * resets both handshake flags, makes the dialog non-cancelable, and starts a timer. For
     * example, if the store finishes at 2 s, the timer closes the dialog at 3.8 s; if the store
     * finishes at 6 s, onStoreFinished closes it then. The dialog therefore stays up for at least
     * 3800 ms.
     */
    private void setTranslationAnimation(Dialog dialog) {
        if (dialog != null && SystemUtils.hasInternetConnection(this)) {
            isStoreFinished = false;
            isTimerPassed = false;
            dialog.setCancelable(false);
            dialog.show();
            ImageView imageView_dialogSmartTranslateLoader = dialog.findViewById(R.id.imageview_smart_translation_loading_bar);
            // The loader drawable is set as the background and then read back as an
            // AnimationDrawable so its frames can be started.
            imageView_dialogSmartTranslateLoader.setBackgroundResource(R.drawable.loader_smart_translation);
            AnimationDrawable frameAnimation_dialogSmartTranslateLoader = (AnimationDrawable) imageView_dialogSmartTranslateLoader.getBackground();
            frameAnimation_dialogSmartTranslateLoader.start();
            WebView gifWebView = dialog.findViewById(R.id.webview_robot_gif);
            gifWebView.setVerticalScrollBarEnabled(false);
            gifWebView.setHorizontalScrollBarEnabled(false);
            gifWebView.setInitialScale(1);
            gifWebView.getSettings().setUseWideViewPort(true);
            gifWebView.setBackgroundColor(Color.TRANSPARENT);  // Transparent background

            // A small page that centers the bundled GIF asset on a transparent body, with media
            // rules shrinking it on narrow portrait and landscape screens.
            String html = "<html><head><style>body { background-color: transparent; margin: 0; padding: 0 50px 0 0; border: none; display: flex; align-items: center; justify-content: center;}img { max-width: 100%; height: auto; margin-left: 150px; }@media (max-width: 600px) { img { max-width: 80%; max-height: 40vh; } }@media (max-width: 600px) and (orientation: landscape) {img { max-width: 90%; max-height: 40vh; } } }</style></head><body><img src=\"file:///android_asset/translate_bot_gif.gif\" /></body></html>";

            gifWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            gifWebView.setVisibility(View.VISIBLE);  // Make sure it's visible
            if (dialog.getWindow() != null) {
                // The window background becomes transparent so only the loader and GIF are visible
                // over the dim.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            handler.postDelayed(() -> {
                isTimerPassed = true;

                if (isStoreFinished) {
                    dismissTranslationAnimation();
                }
            }, 3800);
        }
    }

    /**
     * The second half of the handshake with setTranslationAnimation: it closes the dialog only if
     * the 3800 ms timer has already passed; otherwise the timer closes it.
     */
    public void onStoreFinished() {
        isStoreFinished = true;

        if (isTimerPassed) {
            dismissTranslationAnimation();
        }
    }

    /**
     * Dismisses only a dialog that is currently showing, so a second call from the timer or from
     * onStoreFinished does nothing.
     */
    private void dismissTranslationAnimation() {
        if (dialog_smart_translation_animation != null && dialog_smart_translation_animation.isShowing()) {
            dialog_smart_translation_animation.dismiss();
        }
    }

    private void setBottomBar() {
        BottomAppBar bottomAppBar = findViewById(R.id.bottom_toolbar);

        BottomNavigationView navigationView = (BottomNavigationView) findViewById(R.id.bottomNavigationView);

        if (navigationView != null) {
            navigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // Profile opens the login dialog for guests and the logout dialog for
                    // signed-in users.
                    if (menuItem.getItemId() == R.id.profile) {
                        final boolean loginAsGuest = MiLABXSharedPreferences.getLoginAsGuest(MiLABXWorkbookMainActivity.this);
                        if (loginAsGuest) {
                            openLoginWindow();
                            return true;
                        }
                        openLogoutWindow();
                        return true;
                    }

                    // The filter button is ignored while an experiment is running.
                    if (menuItem.getItemId() == R.id.filter) {
                        if (!MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                            drawer.openDrawer(GravityCompat.END);
                        }
                        return true;
                    }
                    // Guests must log in before creating a workbook; the flag set here makes
                    // onLoginSuccess open the form after a successful login.
                    if (menuItem.getItemId() == R.id.add_activity) {
                        final boolean loginAsGuest = MiLABXSharedPreferences.getLoginAsGuest(MiLABXWorkbookMainActivity.this);
                        if (loginAsGuest) {
                            needToOpenAddActivity = true;
                            openLoginWindow();
                        }
                        else {
                            openAddActivity();
                        }
                        try {
                            Bundle b = new Bundle();
                            FirebaseAnalytics.getInstance(MiLABXWorkbookMainActivity.this).logEvent("create_workbook", b);
                        } catch (Exception ignored) {}
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The builder's active workbook is set to null so the form opens for a new workbook; request
     * code 5 routes the form's result to onActivityResult.
     */
    private void openAddActivity() {
        MiLABXWorkbookBuilder.getInstance().setActiveWorkbook(null);

        Intent intent = new Intent(this, MiLABXWorkbookFormActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 5);
    }

    private void openLoginWindow() {
        // The login fragment reports success, cancel and logout back to this activity through
        // setListener.
        MiLABXWorkbookLoginFragment dialogFragment = MiLABXWorkbookLoginFragment.newInstance(this);

        dialogFragment.setListener(this);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.LoginAlertDialog);
        FragmentTransaction loginTransaction = getSupportFragmentManager().beginTransaction();
        dialogFragment.show(loginTransaction, "StartLogin");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initialize runs on every start, so returning from another activity rebuilds the screen
        // and re-reads login state.
        initialize();
    }

    void cleanup() {
        MiLABXWorkbookAdapter.cleanStaticMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared first, so a pending delayed callback from onResume becomes a no-op;
        // any running login task is cancelled so its callback does not reach this activity.
        isActive = false;
        if (workbookLoginTask != null) {
            workbookLoginTask.cancel(true);
            workbookLoginTask = null;
        }

        cleanup();

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                .removeObserver(MiLABXDataManager.Notifications.EditWorkbookNotification.toString(), mObserver_EditWorkbookNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter
                .removeObserver(MiLABXDataManager.Notifications.OpenWorkbookNotofication.toString(), mObserver_OpenWorkbookNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ForceLoginNotification.toString(), mObserver_ForceLoginNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.WorkbookStatusChangedNotification.toString(), mObserver_WorkbookStatusChangedNotification);
    }

    public void updateMenuVisibility(boolean visible) {
        if (mBuilderMenu == null || mPagerView == null) {
            return;
        }

        // Tools and view-mode items are always hidden; the new-workbook item is shown only for
        // signed-in users, and login is hidden for guests.
        mBuilderMenu.findItem(R.id.action_tools).setVisible(false);
        mBuilderMenu.findItem(R.id.action_view_as_grid).setVisible(false);
        mBuilderMenu.findItem(R.id.action_view_as_list).setVisible(false);

        boolean loginAsGuest = MiLABXSharedPreferences.getLoginAsGuest(this);
        if (loginAsGuest) {
            mBuilderMenu.findItem(R.id.action_new_workbook).setVisible(false);
            mBuilderMenu.findItem(R.id.action_login).setVisible(false);
        } else {
            mBuilderMenu.findItem(R.id.action_new_workbook).setVisible(true);
        }
    }

    /**
     * Closes an open drawer, start side first. If neither drawer is open it cancels the login task
     * and clears adapter memory; the activity does not finish here.
     */
    private void customBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            if (workbookLoginTask != null) {
                workbookLoginTask.cancel(true);
                workbookLoginTask = null;
            }

            cleanup();
        }
    }

    Observer mObserver_ForceLoginNotification = (observable, arg) -> {
		/*
		 *  ! Don't forget to remove observer in onDestroy()
		 */
        MiLABXDBHandler.Workbook workbook = (MiLABXDBHandler.Workbook) arg;
        // The payload is a Workbook: a null workgroup id is ignored, an empty one starts a server
        // login, and any other value does nothing.
        if (workbook.workgroup_id == null) {
            return;
        }
        if (workbook.workgroup_id.isEmpty()) {
            loginToServer(true);
        }
    };

    /**
     * The payload is the reviewed Workbook. Its review copy leaves the device and the store is
     * fetched again from the start, so an approved workbook comes back as a store workbook.
     */
    Observer mObserver_WorkbookStatusChangedNotification = (observable, arg) -> {
        MiLABXDBHandler.Workbook workbook = (MiLABXDBHandler.Workbook) arg;
        // The review copy is removed for the current user id and the caches are cleared before the
        // store update time is reset, so the refetch does not read stale cached data.
        workbook.deleteLocal((int) MiLABXDataHandler.Database.getCurrentLoggedInUserId(), this);
        MiLABXDBHandler.getInstance().clearAllCahches();
        MiLABXSharedPreferences.setLastStoreUpdateTime(this, String.valueOf(-1), 0L);
        ((MiLABXWorkbooksStoreTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.STORE_INDEX)).getStoreFromServer();
    };

    Observer mObserver_RemoveActivityNotification = (observable, arg) -> {
        // The payload is the Workbook to remove; a negative button that only dismisses is added
        // only for guests viewing the store page.
        MiLABXDBHandler.Workbook workbook = (MiLABXDBHandler.Workbook) arg;
        AlertDialog.Builder adb = new AlertDialog.Builder(MiLABXWorkbookMainActivity.this);
        adb.setTitle(getString(R.string.app_name));
        adb.setMessage(getString(R.string.delete_workbook_dialog_message));
        adb.setCancelable(false);
        boolean loginAsGuest = MiLABXSharedPreferences.getLoginAsGuest(MiLABXWorkbookMainActivity.this);
        if (mPagerView.getCurrentItem() == MainWorkbookPagerAdapter.STORE_INDEX) {
            if (loginAsGuest) {
                adb.setNegativeButton(R.string.delete_workbook_fully, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    Observer mObserver_EditWorkbookNotification = (observable, arg) -> {
		/*
		 *  ! Don't forget to remove observer in onDestroy()
		 */
        if (arg instanceof HashMap) {
            try {
                // The payload is a map expected to hold one entry, workbook to fromReview;
                // toArray()[0] takes its first entry. Any cast failure or an empty map is caught
                // and only printed.
                HashMap<MiLABXDBHandler.Workbook, Boolean> result = (HashMap<MiLABXDBHandler.Workbook, Boolean>) arg;
                MiLABXDBHandler.Workbook workbook = (MiLABXDBHandler.Workbook) result.keySet().toArray()[0];
                boolean fromReview = (Boolean) result.values().toArray()[0];
                // A workbook without a book or content path cannot be edited, so an error dialog
                // is shown instead of opening the form.
                if (workbook.book == null || workbook.book.content_path == null) {
                    Dialog dialog_ok = DialogUtils.createAlertWithOneButton(MiLABXWorkbookMainActivity.this, getString(R.string.app_name), getString(R.string.common_load_error), getString(R.string.common_close), null);
                    if (dialog_ok != null) {
                        if (!dialog_ok.isShowing()) {
                            dialog_ok.show();
                        }
                    }
                } else {
                    if (workbook != null) {
                        if (workbook.book != null) {
                            if (workbook.book.content_path != null) {
                                // The builder's active workbook is set before launch, and the form
                                // receives the content file as data, the review flag as "Activity"
                                // and IS_EDIT_MODE true; request code 5 returns through
                                // onActivityResult.
                                MiLABXWorkbookBuilder.getInstance().setActiveWorkbook(workbook);
                                Intent intent = new Intent(MiLABXWorkbookMainActivity.this, MiLABXWorkbookFormActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.setData(Uri.fromFile(new File(workbook.book.content_path)));
                                intent.putExtra("Activity", fromReview);
                                intent.putExtra("IS_EDIT_MODE", true);
                                startActivityForResult(intent, 5);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    Observer mObserver_OpenWorkbookNotification = (observable, arg) -> {
		/*
		 *  ! Don't forget to remove observer in onDestroy()
		 */
        if (arg instanceof HashMap) {
            try {
                // Same single-entry map shape as the edit notification, with the workbook as key.
                HashMap<MiLABXDBHandler.Workbook, Boolean> result = (HashMap<MiLABXDBHandler.Workbook, Boolean>) arg;
                MiLABXDBHandler.Workbook workbook = (MiLABXDBHandler.Workbook) result.keySet().toArray()[0];
                boolean fromStore = (Boolean) result.values().toArray()[0];
                if (workbook.book == null || workbook.book.content_path == null) {
                    Dialog dialog_ok = DialogUtils.createAlertWithOneButton(MiLABXWorkbookMainActivity.this, getString(R.string.app_name), getString(R.string.common_load_error), getString(R.string.common_close), null);
                    if (dialog_ok != null) {
                        if (!dialog_ok.isShowing()) {
                            dialog_ok.show();
                        }
                    }
                } else {
                    if (workbook != null) {
                        if (workbook.book != null) {
                            if (workbook.book.content_path != null) {
                                // Opening a workbook also sets the active experiment's PDF path to
                                // the content file before the quick-start activity starts in local
                                // workbook mode, brought to the front if it already exists.
                                MiLABXWorkbookBuilder.getInstance().setActiveWorkbook(workbook);
                                MiLABXDataHandler.AppData.getActiveExperiment().setPdfPath(workbook.book.content_path);

                                Intent browser = new Intent(MiLABXWorkbookMainActivity.this, MiLABXQSMainActivity.class);
                                browser.putExtra("Mode", AppUtils.EnumAppState.QS_LOCAL_WORKBOOK_MODE.ordinal());
                                browser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(browser);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updateMenuVisibility(false);
        this.getMenuInflater().inflate(R.menu.workbook_search_menu, menu);

        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();

        if (searchView != null) {

            searchView.setQueryHint(getString(R.string.type_activity_name_or_groupid));
            // Closing the search removes the filter on the current page when it supports
            // SearchFilterListener and refreshes it; returning false lets SearchView perform its
            // usual close.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    if (mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem()) instanceof SearchFilterListener) {
                        ((SearchFilterListener) mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem())).removeFilter();
                    }
                    mViewPagerAdapter.notifyDataSetChangedForPage(mPagerView.getCurrentItem());
                    return false;
                }
            });

            // The SearchView's inner text field is looked up by the AppCompat id to restyle it and
            // to listen for the IME action.
            EditText searchET = searchView.findViewById(androidx.appcompat.R.id.search_src_text);

            if (searchET != null) {
                searchET.setBackground(getResources().getDrawable(R.drawable.search_box_background));
                searchET.setTextColor(getResources().getColor(R.color.black));
                searchET.setHintTextColor(getResources().getColor(R.color.black));
            }

            searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    String query = textView.getText().toString();
                    // A non-empty query filters the current page. On the store page it also starts
                    // a workgroup fetch, which refreshes the page when it completes; other pages
                    // refresh immediately.
                    if (!query.isEmpty()) {
                        if (mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem()) instanceof SearchFilterListener) {
                            ((SearchFilterListener) mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem())).filterByValue(query);
                        }
                        if (mPagerView.getCurrentItem() == MainWorkbookPagerAdapter.STORE_INDEX) {
                            showProgressBar(true);
                            attemptGetWorkgroups(query);
                        } else {
                            mViewPagerAdapter.notifyDataSetChangedForPage(mPagerView.getCurrentItem());
                        }
                    } else {
                        // Submitting an empty query clears the filter on the current page when
                        // that page supports SearchFilterListener.
                        if (mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem()) instanceof SearchFilterListener) {
                            ((SearchFilterListener) mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem())).removeFilter();
                            mViewPagerAdapter.notifyDataSetChangedForPage(mPagerView.getCurrentItem());
                        }
                    }

                    //Hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // Returning false leaves the IME action to the default handling after the
                    // keyboard is hidden.
                    return false;
                }
            });

            ImageView btnClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
            if (btnClose != null) {
                btnClose.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button works only on pages that support SearchFilterListener:
                        // with empty text it collapses the search view, otherwise it clears the
                        // text, searchValue and the page filter.
                        if (mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem()) instanceof SearchFilterListener) {
                            if (searchET.getText().toString().isEmpty()) {
                                searchView.onActionViewCollapsed();
                            } else {
                                searchET.getText().clear();
                                searchValue = "";
                                ((SearchFilterListener) mViewPagerAdapter.PAGES.get(mPagerView.getCurrentItem())).removeFilter();
                                mViewPagerAdapter.notifyDataSetChangedForPage(mPagerView.getCurrentItem());
                            }
                        }
                    }
                });
            }
        }
        return true;
    }

    private void showProgressBar(final boolean show) {
        // Posting to the UI thread lets background task callbacks call this; the hidden state uses
        // INVISIBLE, so the layout keeps its space.
        this.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressbar_layout);
                if (progressLayout != null) {
                    if (show) {
                        progressLayout.setVisibility(View.VISIBLE);
                    } else {
                        progressLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tools) {
            //Do not show the menu if the experiment is running
            if (!MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.END);
            }
            return true;
        }
        // Unlike openAddActivity, this path starts the form without resetting the builder's active
        // workbook.
        if (id == R.id.action_new_workbook) {
            Intent intent = new Intent(this, MiLABXWorkbookFormActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 5);
            return true;
        }
        // After opening the logout dialog, execution falls through to the superclass handler
        // instead of returning true.
        if (id == R.id.action_login) {
            openLogoutWindow();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the pages with the current reviewer flag, then selects My Workbooks if that index
     * is within the new page count.
     */
    public void refreshScreen() {
        mViewPagerAdapter.updateIsViewer(mReviewer == 1);
        mViewPagerAdapter.refreshAdapter();
        updateTabStripVisibility();
        if (MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX < mViewPagerAdapter.getCount()) {
            mPagerView.setCurrentItem(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX);
        }

    }

    private void openLogoutWindow() {
        androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(this);
        // The dialog message is the stored name of the current user; logout resets the user id and
        // caches and switches to guest mode before onLogout rebuilds the screen.
        long userId = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
        String userName = MiLABXDataHandler.Database.getUserName((int) userId);

        adb.setTitle(getString(R.string.app_name));
        adb.setMessage(userName);
        adb.setPositiveButton(R.string.prompt_logout, (dialog, which) -> {
            MiLABXDataHandler.Database.setCurrentLoggedInUserId(-1L);

            MiLABXDBHandler.getInstance().clearAllCahches();

            MiLABXSharedPreferences.setLoginAsGuest(MiLABXWorkbookMainActivity.this, true);

            onLogout();
        });
        adb.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        // The neutral button leads to account deletion, which asks for the password again.
        adb.setNeutralButton(R.string.delete_account, (dialog, which) -> openDeleteAccountDialog());
        adb.show();
    }

    /**
     * Non-null while a delete request runs; extra taps on delete are ignored until the callback
     * clears it.
     */
    MiLABXWorkbookDeleteAccountTask deleteAccountTask = null;

    private void openDeleteAccountDialog() {
        boolean loginAsGuest = MiLABXSharedPreferences.getLoginAsGuest(this);
        // Guests have no account to delete, so the dialog is not shown.
        if (loginAsGuest) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_delete_account, null);
        dialog.setContentView(dialogView);

        TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
        titleTextView.setText(getString(R.string.delete_account));

        // The layout's own cancel view is hidden because the separate cancel button closes the
        // dialog.
        View cancelView = (View) dialogView.findViewById(R.id.cancel_btn);
        cancelView.setVisibility(View.GONE);

        final Button deleteBtn = (Button) dialogView.findViewById(R.id.button_delete);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.button_cancel);
        final EditText passwordET = (EditText) dialogView.findViewById(R.id.password_ET);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteAccountTask == null) {
                    // The request sends the last stored login name and the password typed in this
                    // dialog.
                    deleteAccountTask = new MiLABXWorkbookDeleteAccountTask(MiLABXWorkbookMainActivity.this,
                            MiLABXSharedPreferences.getLastLogin(MiLABXWorkbookMainActivity.this),
                            passwordET.getText().toString(),
                            new MiLABXWorkbookDeleteAccountTask.MiLABXWorkbookRemoveAccountListener() {
                                @Override
                                public void handlePostExecute(MiLABXServerErrors errors) {
                                    showProgressBar(false);

                                    // On success the user must confirm, then the app switches to
                                    // guest mode and rebuilds through onLogout; any other result
                                    // only shows a failure message.
                                    if (errors == MiLABXServerErrors.ERROR_OK) {
                                        androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(MiLABXWorkbookMainActivity.this);
                                        adb.setMessage(R.string.account_remove_successful);
                                        adb.setPositiveButton(R.string.common_ok, (dialog, which) -> {
                                            MiLABXSharedPreferences.setLoginAsGuest(MiLABXWorkbookMainActivity.this, true);
                                            onLogout();
                                        });
                                        adb.show();

                                    } else {
                                        androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(MiLABXWorkbookMainActivity.this);
                                        adb.setMessage(R.string.account_remove_failed);
                                        adb.setPositiveButton(R.string.common_ok, (dialog, which) -> dialog.dismiss());
                                        adb.show();
                                    }

                                    deleteAccountTask = null;
                                }
                            });

                    // The progress bar shows before the task starts and the input dialog closes
                    // right away; the callback hides the progress bar when the request ends.
                    showProgressBar(true);
                    deleteAccountTask.execute();
                    dialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3: on success a guest gets the UI rebuilt in place, while a signed-in user
        // ends this activity with RESULT_OK and a RESTART extra of 1; any other result just
        // finishes.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                boolean isGuest = MiLABXSharedPreferences.getLoginAsGuest(this);
                if (isGuest) {
                    buildUI();
                    updateMenuVisibility(false);
                } else {
                    MiLABXSharedPreferences.sFirstTimeDownloading = false;

                    updateMenuVisibility(false);
                    // Prepare data intent
                    Intent dataForActivity = new Intent();
                    dataForActivity.putExtra("RESTART", 1);
                    setResult(RESULT_OK, dataForActivity);
                    finish();
                }
            } else {
                finish();
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                loginToServer(false);
            } else if (resultCode == 240) {
                boolean isGuest = MiLABXSharedPreferences.getLoginAsGuest(this);
                // Guest refreshes go through the My Workbooks page of mViewPagerAdapter.
                if (isGuest) {
                    mViewPagerAdapter.notifyDataSetChangedForPage(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX);
                } else {
                    if (SystemUtils.hasInternetConnection(MiLABXApplication.sharedInstance().getApplicationContext())) {
                        if (mReviewer == 1) {
                            loginToServer(true);
                        } else {
                            ((MiLABXWorkbooksStoreTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.STORE_INDEX)).getStoreFromServer();
                        }
                    }
                }
            } else if (resultCode == 242) {
                boolean isGuest = MiLABXSharedPreferences.getLoginAsGuest(this);
                if (isGuest) {
                    mViewPagerAdapter.notifyDataSetChangedForPage(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX);
                } else {
                    if (SystemUtils.hasInternetConnection(MiLABXApplication.sharedInstance().getApplicationContext())) {
                        loginToServer(true);
                    }
                }
            } else if (resultCode == 246) {
                // Result 246 always starts a server login, without checking connectivity or guest
                // mode.
                loginToServer(true);
            }
        } else if (requestCode == 25) {
            if (resultCode == RESULT_OK) {
                // Prepare data intent
                Intent dataForActivity = new Intent();
                dataForActivity.putExtra("RESTART", 1);
                setResult(RESULT_OK, dataForActivity);
                finish();

            } else {
                finish();
            }
        }
    }

    /**
     * At most one login task at a time: loginToServer cancels the previous one, and onDestroy and
     * customBackPressed also cancel it.
     */
    private MiLABXWorkbookLoginTask workbookLoginTask = null;

    void buildUI() {
        // The old adapter is detached first so the pager releases its fragments before the new
        // adapter is attached.
        if (mPagerView != null) {
            mPagerView.setAdapter(null);
        }
        final boolean loginAsGuest = MiLABXSharedPreferences.getLoginAsGuest(getApplicationContext());
        // Reviewer status is only read for signed-in users. Guests are never reviewers.
        if (!loginAsGuest)   // reviewer only if not guest access
        {
            long logInId = MiLABXDataHandler.Database.getCurrentLoggedInUserId();
            mReviewer =  MiLABXDataHandler.Database.getIsUserReviewer((int) logInId);
        }
        else
        {
            mReviewer = 0;
        }
        mPagerView = (CustomViewPager) findViewById(R.id.viewPager_Content);
        // With state saving from the parent off, a rebuilt pager does not restore state saved for
        // an earlier set of pages.
        mPagerView.setSaveFromParentEnabled(false);
        // Swiping is disabled, so pages change only through the tab strip.
        mPagerView.setPagingEnabled(false);
        mPagerView.requestTransparentRegion(mPagerView);
        mPagerView.setScroller(500);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabsView_Content);
        mViewPagerAdapter = new MainWorkbookPagerAdapter(MiLABXWorkbookMainActivity.this, getSupportFragmentManager(), mReviewer == 1);
        // The offscreen limit equals the page count, so every page fragment stays alive; code
        // elsewhere casts PAGES entries and calls into their views, such as viewAsGrid.
        mPagerView.setOffscreenPageLimit(mViewPagerAdapter.getCount());
        mPagerView.setAdapter(mViewPagerAdapter);
        mViewPagerAdapter.notifyDataSetChanged();
        mPagerSlidingTabStrip.setViewPager(mPagerView);
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int vieMode) {
                ImageView smartTranslate = MiLABXWorkbookMainActivity.this.findViewById(R.id.smartTranslateBtn);
                if (vieMode == 0) {
                    // myWorkbooksFlag false hides the Language section in the filter drawer.
                    // Setting a new ListAdapter rebuilds the tree and resets every filter to
                    // checked, so filter choices do not carry over between tabs.
                    myWorkbooksFlag =false;
                    setListAdapter(new ListAdapter(MiLABXWorkbookMainActivity.this));
                    mViewPagerAdapter.notifyDataSetChangedForPage(0);
                    smartTranslate.setEnabled(true);
                    smartTranslate.setVisibility(View.VISIBLE);
                    smartTranslate.setBackgroundResource(0);
                } else {
                    smartTranslate.setEnabled(false);
                    smartTranslate.setBackgroundResource(R.drawable.common_button_disabled_blue);
                    myWorkbooksFlag= true;
                    setListAdapter(new ListAdapter(MiLABXWorkbookMainActivity.this));
                    mViewPagerAdapter.notifyDataSetChangedForPage(1);
                    try {
                        Bundle b = new Bundle();
                        FirebaseAnalytics.getInstance(MiLABXWorkbookMainActivity.this).logEvent("downloaded_workbooks_view", b);
                    } catch (Exception ignored) {}
                }
                mPagerView.setCurrentItem(vieMode);
                // The selected index is saved on the shared data manager in addition to moving the
                // pager.
                MiLABXDataManager.sharedInstance().vieMode = vieMode;
                updateMenuVisibility(false);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        showProgressBar(false);
        updateTabStripVisibility();
    }

    private void updateTabStripVisibility() {
        // With a single page, which is the offline layout, the tab strip is hidden.
        mPagerSlidingTabStrip.notifyDataSetChanged();
        if (mViewPagerAdapter.PAGES.size() <= 1) {
            mPagerSlidingTabStrip.setVisibility(View.GONE);
        } else {
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the app may continue with local data. Success and not-modified always
     * pass. For the HTTP-style errors, a stored user passes: REQUEST_TIMEOUT with user id 7
     * returns true, while with -1 it shows the offline toast and returns false. The
     * response-format errors follow the same user id rule but show nothing. A denied login shows
     * an HTML popup and fails.
     */
    protected boolean handleLoginErrorResponse(MiLABXServerErrors errorCode, long userId) {
        switch (errorCode) {
            case ERROR_OK:
            case NOT_MODIFIED:
                hideErrorUserInput();
                return true;
            case AUTHENTICATION_FAILED:
                showAuthFailedErrorUserInput();
                return false;
            case BAD_REQUEST:
            case UNAUTHORIZED:
            case FORBIDDEN:
            case NOT_FOUND:
            case REQUEST_TIMEOUT:
            case HTTP_ERROR_NOT_HANDLED:
                if (userId > 0) {
                    hideErrorUserInput();
                    return true;
                } else {
                    showOfflineRegFailedErrorUserInput();
                    return false;
                }
            case MALFORMED_RESPONSE:
            case NO_DATA:
            case MALFORMED_REQUEST:
            case SERVER_ERROR_NOT_HANDLED:
            case GENERIC_SYSTEM:
                if (userId > 0) {
                    return true;
                } else {
                    return false;
                }
            case LOGIN_DENIED:
                DialogUtils.showHtmlTextPopup(this, "JsonResponseParser.loginErrorText", getString(R.string.google_play_not_available_msg));
                return false;
            default:
                return false;
        }
    }

    /**
     * Authentication failure and offline registration failure each show a short toast with a fixed
     * string resource.
     */
    private void showAuthFailedErrorUserInput() {
         Toast.makeText(this, getResources().getString(R.string.online_incorrect), Toast.LENGTH_SHORT).show();
    }

    private void showOfflineRegFailedErrorUserInput() {
        Toast.makeText(this, getResources().getString(R.string.offline_incorrect), Toast.LENGTH_SHORT).show();

    }

    /**
     * Chooses the post-change message by the saved smart translation language code; any code not
     * listed, and "en", gets the English text.
     */
    private String getTranslatedEnjoyLanguageText() {
        switch (MiLABXSharedPreferences.getSmartTranslationLanguage(this)) {
            case "de":
                return "Viel Spa\u00df beim Lernen in Ihrer Sprache";
            case "es":
                return "Disfruta aprendiendo en tu idioma";
            case "fr":
                return "Profitez d'apprendre dans votre langue";
            case "he":
                return "\u05ea\u05d4\u05e0\u05d5 \u05dc\u05dc\u05de\u05d5\u05d3 \u05d1\u05e9\u05e4\u05d4 \u05e9\u05dc\u05db\u05dd";
            case "it":
                return "Divertiti imparando nella tua lingua";
            case "ru":
                return "\u041d\u0430\u0441\u043b\u0430\u0436\u0434\u0430\u0439\u0442\u0435\u0441\u044c \u043e\u0431\u0443\u0447\u0435\u043d\u0438\u0435\u043c \u043d\u0430 \u0441\u0432\u043e\u0435\u043c \u044f\u0437\u044b\u043a\u0435";
            case "tr":
                return "Kendi dilinizde \u00f6\u011frenmenin tad\u0131n\u0131 \u00e7\u0131kar\u0131n";
            case "zh-CN":
                return "\u4eab\u53d7\u7528\u60a8\u7684\u8bed\u8a00\u5b66\u4e60\u7684\u4e50\u8da3";
            case "vi":
                return "T\u1eadn h\u01b0\u1edfng vi\u1ec7c h\u1ecdc b\u1eb1ng ng\u00f4n ng\u1eef c\u1ee7a b\u1ea1n";
            case "sq":
                return "K\u00ebnaquni duke m\u00ebsuar n\u00eb gjuh\u00ebn tuaj";
            case "ro":
                return "Bucur\u0103-te de \u00eenv\u0103\u021bare \u00een limba ta";
            case "hu":
                return "\u00c9lvezze a tanul\u00e1st a saj\u00e1t nyelv\u00e9n";
            case "pl":
                return "Ciesz si\u0119 nauk\u0105 w swoim j\u0119zyku";
            case "pt":
                return "Aproveite para aprender no seu idioma";
            case "ar":
                return "\u0627\u0633\u062a\u0645\u062a\u0639 \u0628\u0627\u0644\u062a\u0639\u0644\u0645 \u0628\u0644\u063a\u062a\u0643";
            case "kk":
                return "\u04e8\u0437 \u0442\u0456\u043b\u0456\u04a3\u0456\u0437\u0434\u0435 \u04af\u0439\u0440\u0435\u043d\u0443\u0434\u0435\u043d \u043b\u04d9\u0437\u0437\u0430\u0442 \u0430\u043b\u044b\u04a3\u044b\u0437";
            case "bg":
                return "\u041d\u0430\u0441\u043b\u0430\u0434\u0435\u0442\u0435 \u0441\u0435 \u043d\u0430 \u0443\u0447\u0435\u043d\u0435\u0442\u043e \u043d\u0430 \u0432\u0430\u0448\u0438\u044f \u0435\u0437\u0438\u043a";
            case "hi-IN":
                return "\u0905\u092a\u0928\u0940 \u092d\u093e\u0937\u093e \u092e\u0947\u0902 \u0938\u0940\u0916\u0928\u0947 \u0915\u093e \u0906\u0928\u0902\u0926 \u0932\u0947\u0902\u0964";
            case "en":
            default:
                return "Enjoy learning in your language";
        }
    }

    /**
     * Same code-to-text mapping as the enjoy message, used for the returning message shown after
     * the transition dialog.
     */
    private String getTranslatedReturningLanguageText() {
        switch (MiLABXSharedPreferences.getSmartTranslationLanguage(this)) {
            case "de":
                return "Zur\u00fcck zu Ihrer Sprache";
            case "es":
                return "Volviendo a tu idioma";
            case "fr":
                return "Revenir \u00e0 votre langue";
            case "he":
                return "\u05d7\u05d5\u05d6\u05e8\u05d9\u05dd \u05dc\u05e9\u05e4\u05d4 \u05e9\u05dc\u05da";
            case "it":
                return "Ritornare alla tua lingua";
            case "ru":
                return "\u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u044f\u0441\u044c \u043a \u0432\u0430\u0448\u0435\u043c\u0443 \u044f\u0437\u044b\u043a\u0443";
            case "tr":
                return "Dilinize d\u00f6n\u00fcyoruz";
            case "zh-CN":
                return "\u56de\u5230\u4f60\u7684\u8bed\u8a00";
            case "vi":
                return "Tr\u1edf l\u1ea1i ng\u00f4n ng\u1eef c\u1ee7a b\u1ea1n";
            case "sq":
                return "Kthimi n\u00eb gjuh\u00ebn tuaj";
            case "ro":
                return "Revenind la limba ta";
            case "hu":
                return "Visszat\u00e9rve a nyelvedre";
            case "pl":
                return "Wracaj\u0105c do Twojego j\u0119zyka";
            case "pt":
                return "Voltando ao seu idioma";
            case "ar":
                return "\u0627\u0644\u0639\u0648\u062f\u0629 \u0625\u0644\u0649 \u0644\u063a\u062a\u0643";
            case "kk":
                return "\u04e8\u0437 \u0442\u0456\u043b\u0456\u04a3\u0456\u0437\u0433\u0435 \u043e\u0440\u0430\u043b\u0443";
            case "bg":
                return "\u0412\u0440\u044a\u0449\u0430\u043c \u0441\u0435 \u043a\u044a\u043c \u0432\u0430\u0448\u0438\u044f \u0435\u0437\u0438\u043a";
            case "hi-IN":
                return "\u0905\u092a\u0928\u0940 \u092d\u093e\u0937\u093e \u092e\u0947\u0902 \u0932\u094c\u091f\u0924\u0947 \u0939\u0941\u090f";
            case "en":
            default:
                return "Returning to your language";
        }
    }

    private void hideErrorUserInput() {
    }

    public void loginToServer(boolean forceDownloadConfirmation) {

        if (workbookLoginTask != null) {
            workbookLoginTask.cancel(true);
            workbookLoginTask = null;
        }

        // A non-cancelable dialog blocks the screen until the task's callback dismisses it.
        androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(this);
        String appName = getResources().getString(R.string.app_name);
        String message = getResources().getString(R.string.common_download_progress_message);
        adb.setTitle(appName);
        adb.setMessage(message);
        adb.setCancelable(false);
        Dialog dialog = adb.create();
        dialog.show();

        // The task logs in with the stored login name and password. In its callback, success
        // clears the DB caches; the pages refresh whatever the result, using the current filter
        // hashes.
        workbookLoginTask = new MiLABXWorkbookLoginTask(getApplicationContext(), MiLABXSharedPreferences.getLastLogin(getApplicationContext()), MiLABXSharedPreferences.getLastPassword(getApplicationContext()), errors -> {
            dialog.dismiss();
            boolean ok = handleLoginErrorResponse(errors, MiLABXDataHandler.Database.getCurrentLoggedInUserId());
            if (ok) {
                MiLABXSharedPreferences.sFirstTimeDownloading = false;
                MiLABXDBHandler.getInstance().clearAllCahches();
            }
            if (mViewPagerAdapter != null) {
                ((MiLABXMyWorkbooksTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX)).notifyDataSetChanged(mCategoryItemListStateHash, mLanguageItemListStateHash, mMeasurementItemListStateHash, mGradeItemListStateHash, true);
                // STORE_INDEX is -1 when the pages were built offline, and In Review also needs
                // the reviewer flag, because its index stays 2 even when that page was not built.
                if (MainWorkbookPagerAdapter.STORE_INDEX >= 0)
                    ((MiLABXWorkbooksStoreTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.STORE_INDEX)).notifyDataSetChanged(mCategoryItemListStateHash, mLanguageItemListStateHash, mMeasurementItemListStateHash, mGradeItemListStateHash, true);
                if (mReviewer == 1 && MainWorkbookPagerAdapter.IN_REVIEW_INDEX >= 0)
                    ((MiLABXWorkbooksInReviewTabFragment) mViewPagerAdapter.PAGES.get(MainWorkbookPagerAdapter.IN_REVIEW_INDEX)).notifyDataSetChanged(mCategoryItemListStateHash, mLanguageItemListStateHash, true);
            }
        });
        // The thread-pool executor lets this login run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        workbookLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Pager with a single local-store workgroup page; the reviewer argument is not read.
     */
    public static class MainWorkbookGuestPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> PAGES = new ArrayList<Fragment>();
        List<String> TITLES = new ArrayList<String>();

        public MainWorkbookGuestPagerAdapter(MiLABXWorkbookMainActivity activity, FragmentManager fragmentManager, boolean reviewer) {
            super(fragmentManager);

            PAGES.add(MiLABXMyWorkgroupTabFragment.newInstance(true));
            TITLES.add(activity.getString(R.string.local_store));

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES.get(position);
        }

        @Override
        public int getCount() {
            return PAGES.size();
        }

        @Override
        public Fragment getItem(int position) {

            return PAGES.get(position);
        }

    }

    /**
     * Shared with ListAdapter: false, which it is on page 0, hides the Language parent row in the
     * filter drawer.
     */
    static boolean myWorkbooksFlag;
    /**
     * Holds prebuilt fragments in PAGES with titles in TITLES; getItemPosition returns
     * POSITION_NONE, so notifyDataSetChanged makes the pager drop and re-add every page.
     */
    public static class MainWorkbookPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Static, so every instance and every caller shares them; buildPages rewrites the store,
         * My Workbooks and In Review indices, and MY_WORKGROUP_INDEX keeps its initial value.
         */
        static int MY_WORKGROUP_INDEX = 3;
        static int IN_REVIEW_INDEX = 2;
        static int MY_WORKBOOK_INDEX = 1;
        static int STORE_INDEX = 0;
        List<Fragment> PAGES = new ArrayList<Fragment>();
        List<String> TITLES = new ArrayList<String>();
        /**
         * A weak reference, so the adapter does not keep the activity alive; each activity.get()
         * assumes the activity still exists.
         */
        private final WeakReference<MiLABXWorkbookMainActivity> activity;
        boolean isReviewer;

        public MainWorkbookPagerAdapter(MiLABXWorkbookMainActivity activity, FragmentManager fragmentManager, boolean reviewer) {
            super(fragmentManager);
            this.activity = new WeakReference<MiLABXWorkbookMainActivity>(activity);
            this.isReviewer = reviewer;
            buildPages(activity, reviewer);
        }

        /**
         * Clears and refills the page and title lists. Online gives store 0, My Workbooks 1 and,
         * for reviewers only, In Review 2. Offline gives just My Workbooks at 0.
         */
        private void buildPages(MiLABXWorkbookMainActivity activity, boolean isReviewer) {
            PAGES.clear();
            TITLES.clear();

            boolean internetConnectionAvailable = SystemUtils.hasInternetConnection(MiLABXApplication.sharedInstance().getApplicationContext());
            // When offline, only My Workbooks is added, at position 0, and the static indices are
            // set to match. Pages that are not built get index -1.
            if (!internetConnectionAvailable) {
                STORE_INDEX = -1;
                MY_WORKBOOK_INDEX = 0;
                IN_REVIEW_INDEX = -1;
                PAGES.add(MiLABXMyWorkbooksTabFragment.newInstance(true));
                TITLES.add(this.activity.get().getString(R.string.my_workbooks_tab));
            } else {
                STORE_INDEX = 0;
                MY_WORKBOOK_INDEX = 1;
                IN_REVIEW_INDEX = 2;
                PAGES.add(MiLABXWorkbooksStoreTabFragment.newInstance(true));
                PAGES.add(MiLABXMyWorkbooksTabFragment.newInstance(true));
                // The second tab's title depends on guest mode; it is read through the context
                // passed in, while the strings come from the weak reference.
                String thirdTabTittle = MiLABXSharedPreferences.getLoginAsGuest(activity) ? this.activity.get().getString(R.string.downloaded_activities_tab) : this.activity.get().getString(R.string.my_activities_tab);

                String storeTitle = this.activity.get().getString(R.string.activity_store_tab);


                TITLES.add(storeTitle);
                TITLES.add(thirdTabTittle);

                // Without reviewer rights the page list stops at two entries, but IN_REVIEW_INDEX
                // is still 2; callers pair that index with mReviewer == 1.
                if (isReviewer) {
                    PAGES.add(MiLABXWorkbooksInReviewTabFragment.newInstance(true));
                    TITLES.add(this.activity.get().getString(R.string.in_review_tab));

                }
            }
        }

        /**
         * Only stores the flag; it takes effect at the next refreshAdapter.
         */
        public void updateIsViewer(boolean reviewer) {
            isReviewer = reviewer;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES.get(position);
        }

        @Override
        public int getCount() {
            return PAGES.size();
        }

        @Override
        public Fragment getItem(int position) {

            return PAGES.get(position);
        }

        public void notifyDataSetChangedForPage(int position) {
            // Dispatches by index in a fixed order: My Workbooks, workgroups, store, then In
            // Review for reviewers. Offline, position 0 equals MY_WORKBOOK_INDEX, so My Workbooks
            // refreshes, and the -1 store index never matches a real position.
            if (position == MY_WORKBOOK_INDEX) {
                ((MiLABXMyWorkbooksTabFragment) PAGES.get(position)).notifyDataSetChanged(activity.get().mCategoryItemListStateHash,activity.get().mLanguageItemListStateHash, activity.get().mMeasurementItemListStateHash, activity.get().mGradeItemListStateHash, true);
            } else if (position == MY_WORKGROUP_INDEX) {
                ((MiLABXWorkgroupsTabFragment) activity.get().mViewPagerAdapter.PAGES.get(position)).notifyDataSetChanged(activity.get().mCategoryItemListStateHash, activity.get().mLanguageItemListStateHash, true);
            } else if (position == STORE_INDEX) {
                ((MiLABXWorkbooksStoreTabFragment) activity.get().mViewPagerAdapter.PAGES.get(position)).notifyDataSetChanged(activity.get().mCategoryItemListStateHash, activity.get().mLanguageItemListStateHash, activity.get().mMeasurementItemListStateHash, activity.get().mGradeItemListStateHash, true);
            } else if (activity.get().mReviewer == 1) {
                ((MiLABXWorkbooksInReviewTabFragment) activity.get().mViewPagerAdapter.PAGES.get(position)).notifyDataSetChanged(activity.get().mCategoryItemListStateHash, activity.get().mLanguageItemListStateHash, true);
            }
        }

        /**
         * Rebuilding re-checks connectivity, so the static indices can shift between the online
         * and offline layouts.
         */
        void refreshAdapter() {
            buildPages(activity.get(), isReviewer);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Builds the filter drawer's two-level tree from section ids in MiLABXAppGlobals and seeds the
     * activity's state hashes as it goes.
     */
    private static class DataProvider implements MultiLevelListDataProvider {

        private List<BaseItemObject> dataSource_Menu = new ArrayList<BaseItemObject>();

        private final WeakReference<MiLABXWorkbookMainActivity> activity;

        DataProvider(MiLABXWorkbookMainActivity activity) {
            this.activity = new WeakReference<MiLABXWorkbookMainActivity>(activity);
        }

        @Override
        public List<BaseItemObject> getSubItems(BaseItemObject item) {
            return item.children();
        }

        @Override
        public boolean isExpandable(BaseItemObject item) {
            // Only items with children can expand; a section id that matches none of the branches
            // below yields a parent with no children.
            return item.getChildrenCount() != 0;
        }

        @Override
        public List<BaseItemObject> dataSource() {
            // Every call clears and rebuilds the tree and writes true into each state entry it
            // touches, so earlier checkbox choices are lost.
            dataSource_Menu.clear();
            for (int i = 0; i < MiLABXAppGlobals.sectionResIdList.length; i++) {
                int sectionResId = MiLABXAppGlobals.sectionResIdList[i];
                String parentResourceId = activity.get().getString(sectionResId);

                ItemObject parent = new ItemObject(null, parentResourceId, true);

                // Category children take their labels from categoryItemListIds, while their hash
                // keys come from MiLABXAppGlobals.categories at the same position j.
                if (sectionResId == R.string.app_category) {
                    int[] categoryItemListIds = MiLABXAppGlobals.categoryItemListIds;
                    int j = 0;
                    for (int childResId : categoryItemListIds) {
                        String tag = activity.get().getString(childResId);
                        parent.addChild(new ItemObject(parent, tag, true));

                        activity.get().mCategoryItemListStateHash.put(MiLABXAppGlobals.categories[j], true); // all items have to be selected by default
                        j++;
                    }
                } else if (sectionResId == R.string.measurements) {
                    // Measurements get a select-all child first, then one child per sensor group
                    // name.
                    parent.addChild(new ItemObject(parent,
                            activity.get().getString(R.string.app_select_all), true));
                    activity.get().mMeasurementItemListStateHash.put(activity.get().getString(R.string.app_select_all), true);
                    for (int childResId : CSensorsInfo.groupNameResIds) {
                        String tag = activity.get().getString(childResId);
                        parent.addChild(new ItemObject(parent, tag, true));

                        activity.get().mMeasurementItemListStateHash.put(tag, true);
                    }
                } else if (sectionResId == R.string.app_grade_level) {
                    // Grade level gets a select-all entry in its hash but no select-all child row;
                    // only the grade names appear.
                    activity.get().mGradeItemListStateHash.put(activity.get().getString(R.string.app_select_all), true);
                    for (int childResId : MiLABXAppGlobals.gradeItemListIds) {
                        String tag = activity.get().getString(childResId);
                        parent.addChild(new ItemObject(parent, tag, true));

                        activity.get().mGradeItemListStateHash.put(tag, true);
                    }
                } else if (sectionResId == R.string.language) {
                    // Language gets a select-all child, then the sorted human-readable names from
                    // initialize.
                    parent.addChild(new ItemObject(parent,
                            activity.get().getString(R.string.app_select_all), true));

                    activity.get().mLanguageItemListStateHash.put(activity.get().getString(R.string.app_select_all), true);
                    for (String tag : activity.get().mHumanReadableList) {
                        parent.addChild(new ItemObject(parent, tag, true));

                        activity.get().mLanguageItemListStateHash.put(tag, true);
                    }
                }
                dataSource_Menu.add(parent);
            }


            return dataSource_Menu;
        }
    }

    /**
     * name is both the displayed label and the key used in the state hashes; the checkbox state
     * shown comes from those hashes.
     */
    private static class ItemObject extends BaseItemObject {
        String name;
        boolean checked;

        public ItemObject(BaseItemObject parent, String name, boolean checked) {
            super(parent);

            this.name = name;
            this.checked = checked;
        }
    }

    /**
     * Renders the filter tree and writes checkbox changes into the activity's state hashes; it
     * reads the activity's data provider for children and expandability.
     */
    private static class ListAdapter extends MultiLevelListAdapter {
        private final WeakReference<MiLABXWorkbookMainActivity> activity;

        ListAdapter(MiLABXWorkbookMainActivity activity) {
            this.activity = new WeakReference<MiLABXWorkbookMainActivity>(activity);
        }

        @Override
        public List<?> getSubObjects(Object object) {
            return activity.get().mToolsListViewDataProvider.getSubItems((BaseItemObject) object);
        }

        @Override
        public boolean isExpandable(Object object) {
            return activity.get().mToolsListViewDataProvider.isExpandable((BaseItemObject) object);
        }

        @Override
        public View getViewForObject(final int position, Object object, View convertView, ItemInfo itemInfo) {
            final ItemObject itemObject = (ItemObject) object;

            // create a ViewHolder to store the items from the list
            ViewHolder holder;
            // basic view creation code using the ViewHolder pattern
            if (convertView == null) {
                // New rows inflate the tools-section layout and store a ViewHolder in the tag;
                // recycled rows reuse it.
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(activity.get());
                convertView = inflater.inflate(R.layout.layout_web_content_tools_section, null);
                holder.view_Content = convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled view whose tag is not a ViewHolder is returned unchanged.
            if (holder == null) {
                return convertView;
            }

            holder.itemObject = itemObject;

            // update view with properties from itemObject
            final TextView textView = (TextView) holder.view_Content.findViewById(R.id.title);
            textView.setText(holder.itemObject.name);

            ImageView icon = (ImageView) holder.view_Content.findViewById(R.id.icon);
            CheckBox checkBox = (CheckBox) holder.view_Content.findViewById(R.id.checkbox);

            holder.view_Content.setBackgroundResource(android.R.color.transparent);
            holder.view_Content.setVisibility(View.VISIBLE);

            if (itemInfo.getLevel() == 0) {
                // parent item
                checkBox.setVisibility(View.GONE);
                // Parent rows show an arrow instead of a checkbox; the arrow points up when
                // expanded and down when collapsed.
                icon.setVisibility(View.VISIBLE);

                // set style on text label
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(17f);

                // Set parent icon for ListView: up||down
                if (itemInfo.isExpanded()) {
                    icon.setImageDrawable(activity.get().getResources().getDrawable(R.drawable.ic_cell_arrow_up_blue));
                } else {
                    icon.setImageDrawable(activity.get().getResources().getDrawable(R.drawable.ic_cell_arrow_down_blue));
                }

                // The Language parent gets its own content description; every other parent is
                // described as category.
                if (itemObject.name.compareTo(activity.get().getString(R.string.language)) == 0) {
                    holder.view_Content.setContentDescription(activity.get().getString(R.string.language));
                }
                else {
                    holder.view_Content.setContentDescription(activity.get().getString(R.string.app_category));
                }

                // Set Visibility of Language for Tabs
                if (itemObject.name.compareTo(activity.get().getString(R.string.language)) == 0) {
                    // The Language section is visible only when myWorkbooksFlag is true, that is,
                    // on pages other than 0.
                    if (!myWorkbooksFlag) {
                        holder.view_Content.setVisibility(View.GONE);
                    } else {
                        holder.view_Content.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // child item
                checkBox.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);

                // set style on text label
                textView.setTextColor(Color.DKGRAY);
                textView.setTextSize(13f);

                // set check box selected / un-selected
                checkBox.setOnCheckedChangeListener(null);

                // The listener was cleared just above, so the setChecked calls below do not fire
                // the previous listener of a recycled row. The parent's name picks the hash:
                // language, grade, measurements, or category for any other name. Missing keys show
                // as unchecked.
                ItemObject parent = (ItemObject) itemObject.getParent();
                if (parent.name.compareTo(activity.get().getString(R.string.language)) == 0) {
                    checkBox.setChecked(Boolean.TRUE.equals(activity.get().mLanguageItemListStateHash.get(itemObject.name)));
                } else if (parent.name.compareTo(activity.get().getString(R.string.app_grade_level)) == 0) {
                    checkBox.setChecked(Boolean.TRUE.equals(activity.get().mGradeItemListStateHash.get(itemObject.name)));
                }  else if (parent.name.compareTo(activity.get().getString(R.string.measurements)) == 0) {
                    checkBox.setChecked(Boolean.TRUE.equals(activity.get().mMeasurementItemListStateHash.get(itemObject.name)));
                }
                else {
                    checkBox.setChecked(Boolean.TRUE.equals(activity.get().mCategoryItemListStateHash.get(itemObject.name)));
                }

                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    ItemObject parentObj = (ItemObject) itemObject.getParent();
                    HashMap<String, Boolean> stateHashForParent = activity.get().mCategoryItemListStateHash;
                    // In the Language section, select all writes the new state to every key, and
                    // any other item changes only its own key.
                    if (parentObj.name.compareTo(activity.get().getString(R.string.language)) == 0) {
                        stateHashForParent = activity.get().mLanguageItemListStateHash;

                        if (itemObject.name.compareTo(activity.get().getString(R.string.app_select_all)) == 0) {
                            for (String key : stateHashForParent.keySet()) {
                                stateHashForParent.put(key, isChecked);
                            }
                        } else {
                            stateHashForParent.put(itemObject.name, isChecked);
                        }
                    } else {
                        if (parentObj.name.compareTo(activity.get().getString(R.string.app_grade_level)) == 0) {
                            stateHashForParent = activity.get().mGradeItemListStateHash;
                        }
                        else if (parentObj.name.compareTo(activity.get().getString(R.string.measurements)) == 0) {
                            stateHashForParent = activity.get().mMeasurementItemListStateHash;
                        }

                        // In the other sections, select all also writes every key. Any other item
                        // sets its key, then recomputes the literal "Select All" key: true unless
                        // some other entry is false. With Select All, A and B all true, unchecking
                        // B sets B false, sets Select All true, then finds B false and sets Select
                        // All false.
                        if (itemObject.name.compareTo(activity.get().getString(R.string.app_select_all)) == 0) {
                            for (String key : stateHashForParent.keySet()) {
                                stateHashForParent.put(key, isChecked);
                            }
                        } else {
                            stateHashForParent.put(itemObject.name, isChecked);
                            stateHashForParent.put("Select All", true);
                            for (String key : stateHashForParent.keySet()) {
                                if (key.compareTo("Select All") != 0) {
                                    if (!stateHashForParent.get(key)) {
                                        stateHashForParent.put("Select All", false);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // After any change, the current page refreshes with the updated hashes and the
                    // list redraws so select-all checkboxes show their new state.
                    int currentPagerItem = activity.get().mPagerView.getCurrentItem();
                    activity.get().mViewPagerAdapter.notifyDataSetChangedForPage(currentPagerItem);
                    activity.get().mToolsListViewAdapter.notifyDataSetChanged();
                });

            }

            return convertView;
        }

        @Override
        public boolean isForceExpand(Object itemObject) {
            // Parents are never forced open; expansion is left to the user.
            return false;
        }

        /**
         * Caches the row's root view and the item it shows.
         */
        private static class ViewHolder {
            View view_Content;
            ItemObject itemObject;
        }
    }
}
