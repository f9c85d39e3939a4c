/*
 * Drives the workspace screen's shared controls. It wires the activity's tab buttons (chart,
 * table, meters, notes, map), the resize and functions buttons, and the details toolbar, and
 * passes pane changes to a WorkspaceFragmentLayoutManager built over the inflated layout.
 * onCreateView must run first, because it stores the activity, the buttons and the layout manager
 * that every later handler reads. An orientation field tells the click handlers whether to toggle
 * panes independently or keep exactly one selected. Logger run events and two notification-center
 * observers, registered at the end of onCreateView and removed in onDestroy, reset the toolbar and
 * the functions pane when a run starts or stops or a new experiment begins.
 */
package fourier.milabx.workspace;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.InternalHeartRateV2;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.data.DataManager;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.utils.SystemUtils;
import fourier.milabx.workspace.fragments.FunctionSettingsTemplate;

import java.util.Observable;
import java.util.Observer;

public class WorkspaceFragment extends Fragment implements LoggerEventHandler.onComFailed_Listener,
        LoggerEventHandler.onGoodByeSent_Listener, LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onShuttingDown_Listener, LoggerEventHandler.onStopAck_Listener {

    /**
     * Used as a prefix in debug log lines so that messages from this fragment can be told apart
     * under the shared "_OPT_" log tag.
     */
    private static String TAG = "fourier.milabx.workspace.WorkspaceFragment";

    /**
     * Set in onCreateView from getActivity(), so any handler that runs before that point would see
     * null here.
     */
    protected MiLABXNavigationActivity mActivity;
    /**
     * Built near the end of onCreateView; the tab click handlers and the orientation handler
     * forward all pane layout decisions to it.
     */
    private WorkspaceFragmentLayoutManager mLayoutManager;

    private ImageButton mMapButton;
    private ImageButton mCameraButton;

    private ImageButton mChartButton;
    private ImageButton mTableButton;
    private ImageButton mMetersButton;
    private ImageButton mNotesButton;
    private ImageButton resizeButton;
    private ImageButton functionsButton;
    /**
     * Starts as landscape and is overwritten by handleConfigurationChangedEvent; every tab click
     * handler reads it to pick tablet multi-pane behaviour or single-selection behaviour.
     */
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * The same array is passed to registerCommunicationListener in onCreateView and to
     * unregisterCommunicationListener in onDestroy, so any event added here is subscribed and
     * released together.
     */
    LoggerEventHandler.LoggerEvent communicationEvents[] = {
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT};

    /**
     * Required by the communication listener interface; a communication failure leaves the
     * workspace UI unchanged.
     */
    @Override
    public void onComFailed(EnumCommFailedReason iReason) {

    }

    /**
     * Required by the listener interface; takes no action.
     */
    @Override
    public void onGoodByeSent() {

    }

    /**
     * Puts the toolbar into its read-only running state: the title is shown, and the edit field,
     * the new-experiment button and the back button are hidden, so the experiment cannot be
     * renamed, replaced or left during a run.
     */
    @Override
    public synchronized void onRunStarted() {
        // Snapshot runs leave the toolbar and panes as they are, and so do onRunEnded and
        // onStopAck below.
        if (LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        Log.d("_OPT_", "[ " + TAG + " ]" + "onRunStarted()");


        // HIDE button back TO ToolBar On Running
        Toolbar mDetailsToolBar = null;
        // getDetailsToolbar is called on each event rather than cached, so it always reflects the
        // toolbar the activity holds now.
        mDetailsToolBar = mActivity.getDetailsToolbar();
        mDetailsToolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.GONE);
        mDetailsToolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.GONE);
        mDetailsToolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);
        // The right-hand functions pane is closed and the functions button is hidden and
        // deselected. Its icon is reset to the plain fx drawable so it does not keep the
        // highlighted look once it is shown again.
        mDetailsToolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
        ///Hide Function button and FX_TABLE layout on StartRun
        mActivity.findViewById(R.id.frameRightContainer).setVisibility(View.GONE);
        mActivity.findViewById(R.id.rightToolbar).setVisibility(View.GONE);
        mActivity.findViewById(R.id.functions_button).setSelected(false);
        mActivity.findViewById(R.id.functions_button).setVisibility(View.GONE);
        ((ImageButton) mActivity.findViewById(R.id.functions_button)).setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_fx));

        // The nickname is written to both the title and the edit field, so the two match if
        // editing is reopened after the run.
        String sessionName = DataManager.sharedInstance().getActiveExperiment().getExperimentNickName();
        ((TextView) mDetailsToolBar.findViewById(R.id.main_toolbar_title)).setText(sessionName);
        ((EditText) mDetailsToolBar.findViewById(R.id.main_toolbar_edit)).setText(sessionName);
    }

    /**
     * Restores the new-experiment button and the title view after a normal run ends. The back
     * button hidden in onRunStarted is not restored here; handleConfigurationChangedEvent can
     * bring it back.
     */
    @Override
    public void onRunEnded() {
        if (LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }

        Toolbar mDetailsToolBar = null;
        mDetailsToolBar = mActivity.getDetailsToolbar();
        mDetailsToolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.VISIBLE);
        mDetailsToolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.GONE);
        mDetailsToolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Applies the same toolbar restore as onRunEnded, but for a stop acknowledgement, so the
     * toolbar recovers whichever of the two events arrives.
     */
    @Override
    public void onStopAck() {
        if (LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }

        Toolbar mDetailsToolBar = null;
        mDetailsToolBar = mActivity.getDetailsToolbar();
        mDetailsToolBar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.VISIBLE);
        mDetailsToolBar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.GONE);
        mDetailsToolBar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Required by the listener interface; shutdown leaves the workspace UI unchanged.
     */
    @Override
    public void onShuttingDown() {

    }

    /**
     * Registered and removed with the notification center like the other observer, but its update
     * does nothing.
     */
    private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
        }
    };

    /**
     * Runs whenever NewExperimentNotification is posted, including by this fragment's own
     * new-experiment button. It closes the functions pane, hides and deselects the functions
     * button, and resets its icon.
     */
    private Observer mObserver_NewExperimentNotification = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            mActivity.findViewById(R.id.frameRightContainer).setVisibility(View.GONE);
            mActivity.findViewById(R.id.rightToolbar).setVisibility(View.GONE);
            mActivity.findViewById(R.id.functions_button).setSelected(false);
            mActivity.findViewById(R.id.functions_button).setVisibility(View.GONE);
            ((ImageButton) mActivity.findViewById(R.id.functions_button)).setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_fx));


            // The title shows the experiment's name, not its nickname, and the edit field is
            // cleared, so a later title click refills the field from getExperimentNickName. The
            // new-experiment button is hidden because a fresh experiment has just been started.
            Toolbar mDetailsToolbar = mActivity.getDetailsToolbar();
            ((TextView) mDetailsToolbar.findViewById(R.id.main_toolbar_title)).setText(DataManager.sharedInstance().getActiveExperiment().getExperimentName());
            ((EditText) mDetailsToolbar.findViewById(R.id.main_toolbar_edit)).setText("");
            mDetailsToolbar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.GONE);
            mDetailsToolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
            mDetailsToolbar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.GONE);


        }
    };

    /**
     * Both parameters and the Bundle go unused; the method returns a fragment with no arguments
     * set.
     */
    public static WorkspaceFragment newInstance(String param1, String param2) {
        WorkspaceFragment fragment = new WorkspaceFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    /**
     * A public no-argument constructor is needed so the framework can re-create the fragment.
     */
    public WorkspaceFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false; the framework attaches the returned view to the
        // container.
        final View view = inflater.inflate(R.layout.fragment_workspace, container, false);


        // The cast assumes the host is a MiLABXNavigationActivity; any other host throws
        // ClassCastException here.
        mActivity = (MiLABXNavigationActivity) getActivity();
        final Toolbar toolbar = mActivity.getDetailsToolbar();
        toolbar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.GONE);


        // Show camera preview
        SurfaceView v = (SurfaceView) toolbar.findViewById(R.id.preview);
        // The preview SurfaceView lives in the activity's toolbar. It is made visible and handed
        // to InternalHeartRateV2, which draws into it.
        v.setVisibility(View.VISIBLE);
        InternalHeartRateV2.setSurfaceView(v);


        ((ImageButton) toolbar.findViewById(R.id.main_toolbar_right_button)).setImageResource(R.drawable.new_experiment_button_selector);
        // The new-experiment button only posts a notification with null data; the reset itself
        // happens in mObserver_NewExperimentNotification and in any other observers of that name.
        toolbar.findViewById(R.id.main_toolbar_right_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.NewExperimentNotification.toString(), null);
            }
        });

        toolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);
        toolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.GONE);
        // The tab buttons belong to the activity, not to this fragment's view. That is why they
        // are looked up through mActivity and re-initialised each time the view is created.
        mActivity.findViewById(R.id.chart_button).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.table_button).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.notes_button).setVisibility(View.VISIBLE);

        mActivity.findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.map_button).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.camera_button).setVisibility(View.GONE);
        FunctionSettingsTemplate.DefaultFunctionProps def = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();
        if (def.branch1Index == -1 && def.branch2Index == -1) {
            mActivity.findViewById(R.id.functions_button).setVisibility(View.GONE);
        } else if (def.branch1Index == def.branch2Index) {
            mActivity.findViewById(R.id.functions_button).setVisibility(View.VISIBLE);
        } else
            mActivity.findViewById(R.id.functions_button).setVisibility(View.GONE);

        // The chart tab starts selected. Its listener, and each tab listener below, checks
        // handleChartClick's boolean result and changes selection only when the layout manager
        // accepts the change.
        mChartButton = (ImageButton) mActivity.findViewById(R.id.chart_button);
        mChartButton.setVisibility(View.VISIBLE);
        mChartButton.setSelected(true);
        mChartButton.setImageResource(R.drawable.tabbar_button_chart);
        mChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // On a landscape tablet each tab toggles its own pane on or off independently, so
                // several tabs can be selected at once. Elsewhere the tabs behave like radio
                // buttons.
                if (LoggerEventHandler.isTablet(WorkspaceFragment.this.getActivity()) && orientation == Configuration.ORIENTATION_LANDSCAPE) {


                    // A selected tab asks the manager to hide its pane (false), and an unselected
                    // one asks it to show the pane (true).
                    if (mChartButton.isSelected()) {
                        if (mLayoutManager.handleChartClick(false)) {
                            mChartButton.setSelected(false);
                        }
                    } else if (mLayoutManager.handleChartClick(true)) {
                        mChartButton.setSelected(true);
                    }

                } else {


                    // In single-pane mode, clicking the tab that is already selected does nothing.
                    if (mChartButton.isSelected() == true) {
                        return;
                    }

                    // On success the chart tab becomes the only selected tab, so exactly one tab
                    // stays selected in single-pane mode.
                    if (mLayoutManager.handleChartClick(true) == true) {
                        mChartButton.setSelected(true);
                        mTableButton.setSelected(false);
                        mMetersButton.setSelected(false);
                        mNotesButton.setSelected(false);
                        mMapButton.setSelected(false);
                    }

                }
            }

        });

        // Follows the same two-mode pattern as the chart tab, driven by handleTableClick.
        mTableButton = (ImageButton) mActivity.findViewById(R.id.table_button);
        mTableButton.setVisibility(View.VISIBLE);
        mTableButton.setSelected(false);
        mTableButton.setImageResource(R.drawable.tabbar_button_table);
        mTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // In multi-pane mode only this tab's state changes; the other tabs keep their
                // selection.
                if (LoggerEventHandler.isTablet(WorkspaceFragment.this.getActivity()) && orientation == Configuration.ORIENTATION_LANDSCAPE) {


                    if (mTableButton.isSelected()) {
                        if (mLayoutManager.handleTableClick(false)) {
                            mTableButton.setSelected(false);
                        }
                    } else if (mLayoutManager.handleTableClick(true)) {
                        mTableButton.setSelected(true);
                    }

                } else {


                    if (mTableButton.isSelected() == true) {
                        return;
                    }

                    // All five tabs are reset together so that table is the only one selected.
                    if (mLayoutManager.handleTableClick(true) == true) {
                        mChartButton.setSelected(false);
                        mTableButton.setSelected(true);
                        mMetersButton.setSelected(false);
                        mNotesButton.setSelected(false);
                        mMapButton.setSelected(false);
                    }

                }

            }
        });

        // Follows the same two-mode pattern, driven by handleMetersClick.
        mMetersButton = (ImageButton) mActivity.findViewById(R.id.meters_button);
        mMetersButton.setVisibility(View.VISIBLE);
        mMetersButton.setSelected(false);
        mMetersButton.setImageResource(R.drawable.tabbar_button_meters);
        mMetersButton.setImageResource(R.drawable.tabbar_button_meters);
        mMetersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In multi-pane mode this toggles the meters pane on its own.
                if (LoggerEventHandler.isTablet(WorkspaceFragment.this.getActivity()) && orientation == Configuration.ORIENTATION_LANDSCAPE) {


                    if (mMetersButton.isSelected()) {
                        if (mLayoutManager.handleMetersClick(false)) {
                            mMetersButton.setSelected(false);
                        }
                    } else if (mLayoutManager.handleMetersClick(true)) {
                        mMetersButton.setSelected(true);
                    }

                } else {

                    if (mMetersButton.isSelected() == true) {
                        return;
                    }

                    // In single mode, meters becomes the sole selected tab once the manager
                    // accepts the change.
                    if (mLayoutManager.handleMetersClick(true) == true) {
                        mChartButton.setSelected(false);
                        mTableButton.setSelected(false);
                        mMetersButton.setSelected(true);
                        mNotesButton.setSelected(false);
                        mMapButton.setSelected(false);
                    }
                }

            }
        });

        // Follows the same two-mode pattern, driven by handleNotesClick.
        mNotesButton = (ImageButton) mActivity.findViewById(R.id.notes_button);
        mNotesButton.setVisibility(View.VISIBLE);
        mNotesButton.setSelected(false);
        mNotesButton.setImageResource(R.drawable.tabbar_button_notes);
        mNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // In multi-pane mode this toggles the notes pane on its own.
                if (LoggerEventHandler.isTablet(WorkspaceFragment.this.getActivity()) && orientation == Configuration.ORIENTATION_LANDSCAPE) {


                    if (mNotesButton.isSelected()) {
                        if (mLayoutManager.handleNotesClick(false)) {
                            mNotesButton.setSelected(false);
                        }
                    } else if (mLayoutManager.handleNotesClick(true)) {
                        mNotesButton.setSelected(true);
                    }

                } else {


                    if (mNotesButton.isSelected() == true) {
                        return;
                    }

                    // In single mode, notes becomes the sole selected tab once the manager accepts
                    // the change.
                    if (mLayoutManager.handleNotesClick(true) == true) {
                        mChartButton.setSelected(false);
                        mTableButton.setSelected(false);
                        mMetersButton.setSelected(false);
                        mNotesButton.setSelected(true);
                        mMapButton.setSelected(false);
                    }
                }
            }
        });

        // Follows the same two-mode pattern, driven by handleMapClick.
        mMapButton = (ImageButton) mActivity.findViewById(R.id.map_button);
        mMapButton.setVisibility(View.VISIBLE);
        mMapButton.setSelected(false);
        mMapButton.setImageResource(R.drawable.tabbar_button_map);
        mMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // In multi-pane mode this toggles the map pane on its own.
                if (LoggerEventHandler.isTablet(WorkspaceFragment.this.getActivity()) && orientation == Configuration.ORIENTATION_LANDSCAPE) {


                    if (mMapButton.isSelected()) {
                        if (mLayoutManager.handleMapClick(false)) {
                            mMapButton.setSelected(false);
                        }
                    } else if (mLayoutManager.handleMapClick(true)) {
                        mMapButton.setSelected(true);
                    }

                } else {


                    if (mMapButton.isSelected() == true) {
                        return;
                    }

                    // In single mode, map becomes the sole selected tab once the manager accepts
                    // the change.
                    if (mLayoutManager.handleMapClick(true) == true) {
                        mChartButton.setSelected(false);
                        mTableButton.setSelected(false);
                        mMetersButton.setSelected(false);
                        mNotesButton.setSelected(false);
                        mMapButton.setSelected(true);
                    }
                }
            }
        });

        // The resize button toggles the master pane. Selected means collapsed: the master
        // container and its toolbar are hidden and the icon switches to the resize-in drawable.
        resizeButton = (ImageButton) mActivity.findViewById(R.id.resize_button);
        resizeButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_resize_out));
        resizeButton.setVisibility(View.VISIBLE);
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding clears the selection and shows the master pane again.
                // handleConfigurationChangedEvent reads this same selected state to decide whether
                // to restore the master pane in landscape.
                if (resizeButton.isSelected()) {
                    resizeButton.setSelected(false);
                    resizeButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_resize_out));
                    mActivity.findViewById(R.id.frameMasterContainer).setVisibility(View.VISIBLE);
                    mActivity.findViewById(R.id.masterToolbar).setVisibility(View.VISIBLE);
                } else {
                    resizeButton.setSelected(true);
                    mActivity.findViewById(R.id.frameMasterContainer).setVisibility(View.GONE);
                    mActivity.findViewById(R.id.masterToolbar).setVisibility(View.GONE);
                    resizeButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_resize_in));
                }
            }
        });
        // The functions button is shown only when both branch indices are set and equal. For
        // example, branch1Index 2 and branch2Index 2 shows it; 2 and -1 hides it.
        functionsButton = (ImageButton) mActivity.findViewById(R.id.functions_button);
        functionsButton.setVisibility(def.branch1Index != -1 && def.branch1Index == def.branch2Index ? View.VISIBLE : View.GONE);
        functionsButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_fx));
        // findViewById on a view whose own id matches returns that view, so this listener is
        // attached to functionsButton itself.
        functionsButton.findViewById(R.id.functions_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state tracks whether the right pane (frameRightContainer
                // with rightToolbar) is open.
                if (!functionsButton.isSelected()) {
                    functionsButton.setSelected(true);
                    mActivity.findViewById(R.id.frameRightContainer).setVisibility(View.VISIBLE);
                    mActivity.findViewById(R.id.rightToolbar).setVisibility(View.VISIBLE);
                } else {
                    functionsButton.setSelected(false);
                    mActivity.findViewById(R.id.frameRightContainer).setVisibility(View.GONE);
                    mActivity.findViewById(R.id.rightToolbar).setVisibility(View.GONE);
                }
            }
        });


        // The initial selection is reset so that chart is the only selected tab, matching the
        // single-selection rule the phone and portrait handlers keep.
        mChartButton.setSelected(true);
        mTableButton.setSelected(false);
        mMetersButton.setSelected(false);
        mNotesButton.setSelected(false);
        mMapButton.setSelected(false);

        toolbar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.GONE);
        toolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
        ((TextView) toolbar.findViewById(R.id.main_toolbar_title)).setText(DataManager.sharedInstance().getActiveExperiment().getExperimentNickName());
        // A title click switches the toolbar to edit mode and fills the field with the current
        // nickname, which may differ from the experiment name shown after a new experiment.
        toolbar.findViewById(R.id.main_toolbar_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.VISIBLE);
                toolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.GONE);
                ((TextView) toolbar.findViewById(R.id.main_toolbar_edit)).setText(DataManager.sharedInstance().getActiveExperiment().getExperimentNickName());
            }
        });

        // The manager is created after the listeners that use it. This works because they read the
        // field only when clicked, by which time it is set.
        mLayoutManager = new WorkspaceFragmentLayoutManager(WorkspaceFragment.this, view);


        // Observers are added with the notification names and removed in onDestroy with the same
        // names and instances; a mismatch would leave this fragment receiving notifications.
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
        // Registration comes last, after the layout manager and buttons exist, because the run
        // callbacks touch the toolbar through mActivity.
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);


        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // On each resume the current orientation is re-applied, because the device may have
        // rotated while the fragment was paused. handleConfigurationChangedEvent already stores it
        // in the field.
        int newOrientation = getActivity().getResources().getConfiguration().orientation;
        handleConfigurationChangedEvent(getActivity().getResources().getConfiguration().orientation);
        orientation = newOrientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both hard-keyboard branches are empty, so keyboard changes have no effect.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        }

        // Re-layout happens only when orientation actually changed; the comparison uses the value
        // stored by the last handleConfigurationChangedEvent.
        if (orientation != newConfig.orientation) {
            handleConfigurationChangedEvent(newConfig.orientation);
        }
    }

    /**
     * Needs onCreateView to have run first, since it reads resizeButton and mLayoutManager, and it
     * ends by passing the orientation to the layout manager.
     */
    void handleConfigurationChangedEvent(int newOrientation) {
        Toolbar mDetailsToolBar = mActivity.getDetailsToolbar();
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            resizeButton.setVisibility(View.VISIBLE);
            // In landscape the back button returns only when more than one details fragment is
            // stacked and prediction is off. For example, a stack of 2 with prediction on keeps it
            // hidden.
            if (mActivity.getDetailsFragmentsStack().size() > 1
                    && !ExperimentSharedPreferences.sharedInstance().getIsPredictionOn())
                mDetailsToolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);

            // The master pane is restored only if the user has not collapsed it with the resize
            // button.
            if (!resizeButton.isSelected()) {
                mActivity.findViewById(R.id.frameMasterContainer).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.masterToolbar).setVisibility(View.VISIBLE);
            }
        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the back button is hidden only when exactly two details fragments are
            // stacked; other stack sizes leave it as it is. The master pane and the resize button
            // are always hidden in portrait.
            if (mActivity.getDetailsFragmentsStack().size() == 2)
                mDetailsToolBar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);
            resizeButton.setVisibility(View.GONE);
            mActivity.findViewById(R.id.frameMasterContainer).setVisibility(View.GONE);
            mActivity.findViewById(R.id.masterToolbar).setVisibility(View.GONE);

        }

        // Stored for every orientation value, including ones neither branch handles, and then
        // forwarded to the layout manager.
        orientation = newOrientation;
        mLayoutManager.handleConfigurationChangedEvent(newOrientation);
    }

    /**
     * Cleanup is tied to onDestroy rather than onDestroyView, matching registrations that happen
     * in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);

        // Persists the experiment preferences before the listeners are released.
        ExperimentSharedPreferences.setToPreferences(MiLABXApplication.sharedInstance());
        // The same communicationEvents array used for registration is passed here, so every event
        // subscribed earlier is released.
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);

        // Runs last, after every reference held by the event center and the logger has been
        // removed.
        SystemUtils.GC();
    }

    /**
     * Only a true hint is forwarded, so the layout manager is told when the fragment becomes
     * visible but never when it is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mLayoutManager.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Re-evaluates the functions button from the experiment's default branches. Both at -1 hides
     * it and closes the right pane. Both set and equal shows it with the fx_click icon. Both set
     * but different hides it and closes the pane. Exactly one set (for example 4 and -1) reaches
     * the last branch and shows it.
     */
    public void showHideFunctionButton() {
        FunctionSettingsTemplate.DefaultFunctionProps def = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();
        if (def.branch1Index == -1 && def.branch2Index == -1) {
            functionsButton.setVisibility(View.GONE);
            mActivity.findViewById(R.id.frameRightContainer).setVisibility(View.GONE);
            mActivity.findViewById(R.id.rightToolbar).setVisibility(View.GONE);
            // Only a selected button needs its icon reset, because selection is what put it into
            // the highlighted state.
            if (functionsButton.isSelected()) {
                functionsButton.setSelected(false);
                functionsButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_fx));
            }
        } else if (def.branch1Index != -1 && def.branch2Index != -1) {
            // Equal indices mean both branches point to the same function, which is the case that
            // gets the highlighted icon.
            if (def.branch2Index == def.branch1Index) {
                functionsButton.setVisibility(View.VISIBLE);
                functionsButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_fx_click));
            } else {
                functionsButton.setVisibility(View.GONE);
                mActivity.findViewById(R.id.frameRightContainer).setVisibility(View.GONE);
                mActivity.findViewById(R.id.rightToolbar).setVisibility(View.GONE);
                if (functionsButton.isSelected()) {
                    functionsButton.setSelected(false);
                    functionsButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_fx));
                }
            }
        } else {
            // Reached when exactly one index is -1; the button is shown with the fx_click icon,
            // unlike onCreateView, which hides it in this case.
            functionsButton.setVisibility(View.VISIBLE);
            functionsButton.setImageDrawable(getResources().getDrawable(R.drawable.theme_light_gray_fx_click));
        }
    }
}
