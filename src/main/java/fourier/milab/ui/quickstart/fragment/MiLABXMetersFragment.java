/*
 * Shows live sensor readings for one data folder of the active experiment as two meter widgets,
 * each bound to a data branch of that folder. onAttach restores the folder index and subscribes to
 * logger and data notifications, and onCreateView then inflates the scroll view and builds the
 * meter views through setupMeters. Logger callbacks arrive on a background queue and post their
 * work to the UI thread. There, at most one refresh every 250 ms reads each meter's branch index
 * from activeBrunchesForMeterViews and pushes the first value of that branch's packet array into
 * the meter. The settings popups swap a meter's style or branch, and data notifications rebind
 * titles and reset readings through notifyDataSetChanged.
 */
package fourier.milab.ui.quickstart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.libui.swipe.ViewBinderHelper;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.views.MiLABXAnalogView;
import fourier.milab.ui.quickstart.views.MiLABXBarView;
import fourier.milab.ui.quickstart.views.MiLABXDigitalView;
import fourier.milab.ui.quickstart.views.MiLABXGuageView;
import fourier.milab.ui.quickstart.views.MiLABXMeterSettingsPopupView;
import fourier.milab.ui.quickstart.views.MiLABXMeterView;
import fourier.milab.ui.quickstart.views.MiLABXSquareView;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements five logger listener interfaces. Their callbacks run off the main thread, so each one
 * only checks state and then posts its view work through runOnUiThread.
 */
public class MiLABXMetersFragment extends Fragment implements LoggerEventHandler.onSensorDidSelected_Listener,
        LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener,
                LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onDataPacketArrived_Listener {

    /**
     * The ordinals line up with the integer codes that the switches in setupMeters and replaceView
     * use: 1 bar, 2 digital, 3 square, 4 analog, and any other value gauge.
     */
    public enum MeterType {
        GuageMeter, BarMeter, DigitalMeter, SquareMeter, AnalogMeter
    }

    /**
     * Sets the length of activeBrunchesForMeterViews, which in turn sets how many meters
     * setMetersTitle binds to branches. Packet updates touch only positions 0 and 1.
     */
    private static int METERS_COUNT = 2;
    /**
     * The meter view
     */
    private ScrollView mMeterView;
    /**
     * Positions follow the order in which setupSingleMeter was called. After the branch path in
     * setupMeters the list holds two views, and after setDefaults alone it holds four. Position i
     * is always the child of meter_view_ids[i], and every index-based lookup depends on that.
     */
    private List<MiLABXMeterView> mMeterList;

    /**
     * Selects the folder of the active experiment that this fragment shows. It also decides
     * whether this instance registers the logger and archive listeners in subscribeAll.
     */
    int folderIndex = 0;
    /**
     * Updated by setUserVisibleHint. While it is false, onDataPacketArrived returns before
     * touching the activity or views.
     */
    boolean isVisible = true;

    /**
     * For each meter position, holds an index into the folder's branch list. The same index
     * selects the matching float array in each data packet. The array is created lazily by
     * initActiveBranches and clamped by setMetersTitle when branches shrink.
     */
    private int[] activeBrunchesForMeterViews;
    /**
     * The same array instances are passed to register and to unregister, so both calls name the
     * same event set.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = {LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT};
    LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = {LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED};
    /**
     * Time of the last meter refresh, in milliseconds. A value of 0 lets the next packet refresh
     * at once, and setting it to the current time delays the next refresh by a full 250 ms.
     */
    private long lastTimeSentChangesFromData = 0;

    private Observer mObserver_SharedPreferencesDidChangedNotification = (observable, o) -> {
        if (o != null) {
            ((String) o).compareTo("MiLABXLanguagePreferenceKey");
        }
    };

    // This callback is called on LoggerEventHandler queue (background).
    @Override
    public synchronized void onRunStarted() {
        //Snapshot runs
        Activity activity = getActivity();
        if ( activity == null ) {
            return;
        }
        // Goes on only for a normal run: not a snapshot, not a calibration run, and the logger not
        // flagged as reset. If any of these holds, the expression inside the parentheses is false
        // and the method returns.
        if ((!LoggerEventHandler.sharedInstance().isSnapshotRun() &&
                LabmatesHandler.gLoggerWasReseted == false &&
                !LoggerEventHandler.sharedInstance().isCalibrationRun()) == false ) {
            return;
        }

        // Stamping the time here holds back the first sample until 250 ms after the start.
        // initActiveBranches also puts the meters back to branches 0 and 1 whenever the folder has
        // two or more branches, which overwrites choices made in the settings popup.
        activity.runOnUiThread(() -> {
            lastTimeSentChangesFromData = System.currentTimeMillis();
            initActiveBranches();
            setMetersTitle();
        });
    }

    // This callback is called on LoggerEventHandler queue (background).
    @Override
    public synchronized void onRunEnded() {
        Activity activity = getActivity() ;
        if ( activity == null ) {
            return;
        }

        //Snapshot runs
        if (LoggerEventHandler.sharedInstance().isSnapshotRun() )
            return;

        // Clearing the throttle lets the first packet of the next run, or of a resumed stream,
        // update the meters without waiting.
        lastTimeSentChangesFromData = 0;
    }

    // This callback is called on LoggerEventHandler queue (background).
    @Override
    public synchronized void onStopAck() {
        Activity activity = getActivity() ;
        if ( activity == null ) {
            return;
        }
        //Snapshot runs
        if (LoggerEventHandler.sharedInstance().isSnapshotRun() )
            return;

        // Same reset as in onRunEnded, for the acknowledgement that follows a stop request.
        lastTimeSentChangesFromData = 0;
    }

    // This callback is called on LoggerEventHandler queue (background).
    @Override
    public synchronized void onDataPacketArrived(ArrayList<float[]> values, int length) {
        // The checks run from cheapest to costliest: visibility flag, attached activity, snapshot
        // run. A snapshot run never drives the meters from this path.
        if (!isVisible)
            return;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        //Snapshot runs
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
            return;

        // This lambda runs later on the UI thread. The method's synchronized lock covers only the
        // checks and the posting, not this body.
        activity.runOnUiThread(() -> {
            if (mMeterList == null || activeBrunchesForMeterViews == null) {
                return;
            }
            // Throttle check: with the last refresh at time T, packets at T+100 and T+240 are
            // dropped and one at T+260 refreshes the meters and becomes the new T. Dropped packets
            // are not queued.
            if (System.currentTimeMillis() - lastTimeSentChangesFromData > 250) {
                lastTimeSentChangesFromData = System.currentTimeMillis();
                if ((mMeterList.get(0) != null) && ((mMeterList.get(0).getVisibility() == View.VISIBLE))) {
                    // The meter's branch index selects the packet array, and element 0 of that
                    // array is taken as the sample. If the packet holds fewer arrays, for example
                    // two arrays for index 2, the meter keeps its old value.
                    int index = activeBrunchesForMeterViews[0];
                    if (index < values.size()) {
                        mMeterList.get(0).setLastSample(values.get(index)[0]);
                        mMeterList.get(0).setUpdateScale(true);
                        mMeterList.get(0).invalidate();
                    }
                }
                // The second meter is set to GONE by setMetersTitle when the folder has a single
                // branch, so the visibility test skips it.
                if ((mMeterList.get(1) != null) && ((mMeterList.get(1).getVisibility() == View.VISIBLE))) {
                    int index = activeBrunchesForMeterViews[1];
                    if (index < values.size()) {
                        mMeterList.get(1).setLastSample(values.get(index)[0]);
                        mMeterList.get(1).setUpdateScale(true);
                        mMeterList.get(1).invalidate();
                    }
                }
            }
        });
    }

    // This callback is called on LoggerEventHandler queue (background).
    @Override
    public void onSensorDidSelected(ConnectedSensorParameters sensorParam, int channelIndex, int port, int sensorType, boolean multiTerminal) {
        Activity activity = getActivity() ;
        if ( activity == null ) {
            return;
        }

        // Rebinds only while no run is in progress and the shown folder is empty. A folder that
        // already holds recorded data keeps its current meter bindings.
        if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() == false &&
                MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).isEmpty()) {
            activity.runOnUiThread(() -> {
                initActiveBranches();
                setMetersTitle();
            });
        }
    }

    LinearLayout mScrollView;

    /**
     * Field initializers run before the constructor body, so mBinderHelper already exists here
     * even though it is declared further down.
     */
    public MiLABXMetersFragment() {
        mBinderHelper.setOpenOnlyOne(true);
    }

    /**
     * folderIndex is also kept in the arguments so it survives recreation. The outer scroll
     * container is set directly on the instance.
     */
    public static MiLABXMetersFragment newInstance(int folderIndex, LinearLayout scrollView) {

        MiLABXMetersFragment fragment = new MiLABXMetersFragment();
        fragment.folderIndex = folderIndex;
        fragment.mScrollView = scrollView;
        Bundle args = new Bundle();
        // This key must match the one read in onAttach. A fragment recreated by the framework gets
        // folderIndex back from here, but mScrollView stays null.
        args.putInt("folderIndex", folderIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Mirrors the hint into isVisible, which gates packet handling.
        isVisible = isVisibleToUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout root must be a ScrollView for this cast to work. attachToRoot is false
        // because the framework adds the returned view to the container itself.
        mMeterView = (ScrollView) inflater.inflate(R.layout.fragment_meters, container, false);

        // While a finger is down, the outer container and its ancestors are asked not to intercept
        // touches, so drags scroll this view. On UP or CANCEL they may intercept again. If no
        // outer container was passed, this does nothing.
        mMeterView.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (mScrollView != null) {
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
                case MotionEvent.ACTION_DOWN: {
                    if (mScrollView != null) {
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }

            // Returning false leaves the event unconsumed, so the ScrollView's own scrolling still
            // runs.
            return false;
        });

        // Must come after mMeterView is assigned, because every slot and popup lookup goes through
        // it.
        setupMeters();

        // A ScrollView, like any ViewGroup, skips its own drawing by default. This turns drawing
        // on.
        mMeterView.setWillNotDraw(false);

        return mMeterView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // folderIndex is restored before subscribeAll, because subscribeAll compares it with the
        // folder count to decide which listeners to add.
        if (getArguments() != null) {
            folderIndex = getArguments().getInt("folderIndex", folderIndex);
        }
        subscribeAll();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unsubscribing on detach pairs with subscribing in onAttach, so a detached fragment
        // receives no more logger or data callbacks.
        unsubscribeAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void subscribeAll() {
        //data
        if (this.folderIndex == MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1) {
            LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
            LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
        }

        // Every instance, whatever its folder, listens for a new experiment.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
    }

    void unsubscribeAll() {
        // Removes every listener and observer, including ones that subscribeAll added only for the
        // last folder.
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);

        SystemUtils.GC() ;
    }

    private void setDefaults() {

        boolean isTabletTwoPage = LoggerEventHandler.isTablet(getActivity());
        Configuration config =
                getResources().getConfiguration();
        int orientation = config.orientation;
        // Starts a fresh list, so the four views added below take positions 0 to 3 in slot order.
        mMeterList = new ArrayList<>();

        meterView_1 = (LinearLayout) mMeterView.findViewById(R.id.meter_view_1);
        meterView_2 = (LinearLayout) mMeterView.findViewById(R.id.meter_view_2);
        meter_settings_view_1 = (MiLABXMeterSettingsPopupView) mMeterView.findViewById(R.id.meter_settings_view_1);
        meter_settings_view_2 = (MiLABXMeterSettingsPopupView) mMeterView.findViewById(R.id.meter_settings_view_2);

        // Default styles by slot: gauge, digital, bar, square. Any view previously in a slot is
        // removed by setupSingleMeter.
        MiLABXGuageView gaugeView = MiLABXGuageView.newInstance(getActivity(), new ArrayList<>());
        setupSingleMeter(R.id.meter_view_1, gaugeView);

        MiLABXDigitalView digitalView = new MiLABXDigitalView(getActivity());
        setupSingleMeter(R.id.meter_view_2, digitalView);

        MiLABXBarView barView = new MiLABXBarView(getActivity());
        setupSingleMeter(R.id.meter_view_3, barView);

        MiLABXSquareView squareView = new MiLABXSquareView(getActivity());
        setupSingleMeter(R.id.meter_view_4, squareView);

        // Branch indices and titles are set only after mMeterList is filled, because
        // setMetersTitle reads positions 0 and 1.
        initActiveBranches();
        setMetersTitle();

        // Only the first two meters get a settings popup. The numbers 1 and 2 are the one-based
        // meter numbers that onMeterSettingsChanged later converts back to list positions.
        meter_settings_view_1.setListener(meterSettingsPopupViewListener, 1, mMeterList.get(0));
        meter_settings_view_2.setListener(meterSettingsPopupViewListener, 2, mMeterList.get(1));
    }

    private void setupSingleMeter(int resourceId, MiLABXMeterView meterView) {
        LinearLayout.LayoutParams meterlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Each slot is a LinearLayout found by id inside mMeterView. Clearing it first keeps
        // exactly one meter per slot, which setMetersTitle relies on when it reads child 0.
        LinearLayout parent = (LinearLayout) mMeterView.findViewById(resourceId);
        meterView.setLayoutParams(meterlayoutParams);
        parent.removeAllViews();
        parent.addView(meterView);
        // Appending here is what keeps list position and slot order in step.
        mMeterList.add(meterView);
    }

    /**
     * With two or more branches, meter i gets branch i, capped at the last branch. For example,
     * three branches give [0, 1], and two branches also give [0, 1]. With zero or one branch the
     * array keeps its old values, which are zeros for a new array.
     */
    private void initActiveBranches() {
        if (activeBrunchesForMeterViews == null) {
            activeBrunchesForMeterViews = new int[METERS_COUNT];
        }
        int dataCount = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().size();
        if (dataCount > 1) {
            int maxIndex = dataCount - 1;
            int branchesToApplay = 0;
            for (int index = 0; index < METERS_COUNT; index++) {
                activeBrunchesForMeterViews[index] = branchesToApplay;
                if (branchesToApplay < maxIndex)
                    branchesToApplay++;
            }
        }
    }

    LinearLayout meterView_1, meterView_2, meterView_3, meterView_4;
    MiLABXMeterSettingsPopupView meter_settings_view_1, meter_settings_view_2, meter_settings_view_3, meter_settings_view_4;

    private void setMetersFromBranches() {
        // Replaces the list filled by setDefaults, so the meters built next take positions 0 and
        // 1. The old views leave their slots when setupSingleMeter clears them.
        mMeterList = new ArrayList<>();

        meterView_1 = (LinearLayout) mMeterView.findViewById(R.id.meter_view_1);
        meterView_2 = (LinearLayout) mMeterView.findViewById(R.id.meter_view_2);
        meter_settings_view_1 = (MiLABXMeterSettingsPopupView) mMeterView.findViewById(R.id.meter_settings_view_1);
        meter_settings_view_2 = (MiLABXMeterSettingsPopupView) mMeterView.findViewById(R.id.meter_settings_view_2);

        // assign default branches to the meters
        initActiveBranches();
    }

    /**
     * Maps a list position to its slot id. The branch loop in setupMeters and the child lookup in
     * setMetersTitle both index this array with the meter position.
     */
    int[] meter_view_ids = {
            R.id.meter_view_1,
            R.id.meter_view_2,
            R.id.meter_view_3,
            R.id.meter_view_4
    };

    /**
     * Load the meters layout in a ScrollView
     */
    private void setupMeters() {
        // Defaults are always built first, so the views, popups and branch array exist whatever
        // path follows. A missing folder or an empty folder keeps the default layout. A folder
        // with branches rebuilds the first two slots.
        setDefaults();
        if (folderIndex >= MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            setDefaults();
        } else {
            List<MiLABXDataBranch> mDataSource = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches();
            if (mDataSource.size() > 0) {
                setMetersFromBranches();
                // create meters
                for (int i = 0; i < activeBrunchesForMeterViews.length; i++) {
                    // Every meter takes its style from the first branch's stored meter type, using
                    // the same codes as replaceView.
                    int mSelectedMeterType = mDataSource.get(0).getMeterType();
                    MiLABXMeterView meterView = null;
                    switch (mSelectedMeterType) {
                        case 1: {
                            meterView = new MiLABXBarView(getActivity());
                            break;
                        }
                        case 2: {
                            meterView = new MiLABXDigitalView(getActivity());
                            break;
                        }
                        case 3: {
                            meterView = new MiLABXSquareView(getActivity());
                            break;
                        }
                        case 4: {
                            meterView = new MiLABXAnalogView(getActivity());
                            break;
                        }
                        default: {
                            meterView = MiLABXGuageView.newInstance(getActivity(), new ArrayList<>());
                            break;
                        }
                    }
                    // Meter i goes into slot i, so slots 1 and 2 get the new views while slots 3
                    // and 4 keep the defaults built earlier.
                    setupSingleMeter(meter_view_ids[i], meterView);
                }
            } else {
                setDefaults();
            }
        }
        // The popups receive whichever views now sit at positions 0 and 1, after any rebuild
        // above.
        meter_settings_view_1.setListener(meterSettingsPopupViewListener, 1, mMeterList.get(0));
        meter_settings_view_2.setListener(meterSettingsPopupViewListener, 2, mMeterList.get(1));

        setMetersTitle();
    }

    private void setMetersTitle() {
        if (mMeterList == null) {
            return;
        }
        // If the folder index is past the folder count, or the folder has no branches, every meter
        // is unbound and redrawn empty.
        if (folderIndex >= MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            for (MiLABXMeterView meterView : mMeterList) {
                meterView.setDataBranch(null);
                meterView.invalidate();
            }
        } else {
            List<MiLABXDataBranch> mDataSource = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches();
            if (mDataSource.size() > 0) {
                // set meter titles and units
                for (int i = 0; i < activeBrunchesForMeterViews.length; i++) {
                    // Only position 1 can reach this, when the folder has one branch. Its meter
                    // and the second popup are then hidden.
                    if (i >= mDataSource.size()) {
                        mMeterList.get(i).setVisibility(View.GONE);
                        meter_settings_view_2.setVisibility(View.GONE);
                    }
                    int activeBrunchesForSingleMeterView = activeBrunchesForMeterViews[i];
                    // Stored indexes can go past the list after branches are removed. Clamping to
                    // the last branch keeps get() in range, and the clamped index is stored so
                    // live samples follow the same branch. For example, index 1 with one branch
                    // becomes 0.
                    if (activeBrunchesForSingleMeterView >= mDataSource.size()) {
                        activeBrunchesForSingleMeterView = mDataSource.size() - 1;
                        activeBrunchesForMeterViews[i] = activeBrunchesForSingleMeterView;
                    }
                    MiLABXDataBranch dataMeterView = mDataSource.get(activeBrunchesForSingleMeterView);
                    int maxIndex = mDataSource.size() - 1;
                    // The branch is set both on the list entry and on the slot's first child.
                    // These are the same view as long as positions and slots stay aligned.
                    mMeterList.get(i).setDataBranch(dataMeterView);
                    LinearLayout mLayoutToSetChild = (LinearLayout) mMeterView.findViewById(meter_view_ids[i]);
                    View view = mLayoutToSetChild.getChildAt(0);
                    if (view != null) {
                        ((MiLABXMeterView) view).setDataBranch(dataMeterView);
                    }
                    mMeterList.get(i).invalidate();
                }
            } else {
                for (MiLABXMeterView meterView : mMeterList) {
                    meterView.setDataBranch(null);
                    meterView.invalidate();
                }
            }
        }
    }

    private void changeActiveBranch(int meterNumber, MiLABXDataBranch mSelectedBranch) {
        // Branch identity is looked up in the current folder. A branch that is not in the folder
        // gives -1 and leaves the selection unchanged.
        int mSelectedIndex = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().indexOf(mSelectedBranch);
        if (mSelectedIndex < 0) {
            return;
        }
        // meterNumber is one-based, as passed to the popups, so meter 1 maps to position 0.
        switch (meterNumber) {
            case 1:
                activeBrunchesForMeterViews[0] = mSelectedIndex;
                break;
            case 2:
                activeBrunchesForMeterViews[1] = mSelectedIndex;
                break;
            case 3:
                activeBrunchesForMeterViews[2] = mSelectedIndex;
                break;
            case 4:
                activeBrunchesForMeterViews[3] = mSelectedIndex;
                break;
        }
    }

    MiLABXMeterSettingsPopupView.MiLABXMeterSettingsPopupViewListener meterSettingsPopupViewListener = new MiLABXMeterSettingsPopupView.MiLABXMeterSettingsPopupViewListener() {
        @Override
        public void onMeterSettingsChanged(MiLABXDataBranch mSelectedBranch, int meterType, int meterViewNumber) {
            // Builds a view of the chosen style in place of the old one at the same list position.
            // Binding it, storing its type on the branch, recording the branch index and then
            // refreshing makes setMetersTitle rebind from the updated index.
            MiLABXMeterView newMeterView = replaceView(mMeterList.get(meterViewNumber - 1), meterType);
            newMeterView.setDataBranch(mSelectedBranch);
            // The type is read back from the new view rather than taken from the argument, so an
            // unknown code is stored as the type of the gauge that replaceView fell back to.
            mSelectedBranch.setMeterType(newMeterView.getMeterType());
            changeActiveBranch(meterViewNumber, mSelectedBranch);
            notifyDataSetChanged();
        }
    };

    private void resetMeterView(MiLABXMeterView meterView) {
        // Clears the displayed value to 0 and asks the meter to recompute its scale on the next
        // draw.
        meterView.setLastSample(0);
        meterView.setUpdateScale(true);
    }

    /**
     * Rebinds all meters to their branches first, then resets the readings of up to four meters,
     * matching the largest list that setDefaults builds. An empty or missing list makes this do
     * nothing.
     */
    public void notifyDataSetChanged() {
        if (mMeterList != null) {
            setMetersTitle();
            if (mMeterList.size() > 0) {
                resetMeterView(mMeterList.get(0));
                if (mMeterList.size() > 1) {
                    resetMeterView(mMeterList.get(1));
                    if (mMeterList.size() > 2) {
                        resetMeterView(mMeterList.get(2));
                        if (mMeterList.size() > 3) {
                            resetMeterView(mMeterList.get(3));
                        }
                    }
                }
            }
        }
    }

    private MiLABXMeterView replaceView(MiLABXMeterView oldView, int newViewNumber) {

        MiLABXMeterView newView = null;
        // Uses the same integer codes as setupMeters: 1 bar, 2 digital, 3 square, 4 analog,
        // anything else a gauge.
        switch (newViewNumber) {
            case 1:
                newView = new MiLABXBarView(getActivity());
                break;
            case 2:
                newView = new MiLABXDigitalView(getActivity());
                break;
            case 3:
                newView = new MiLABXSquareView(getActivity());
                break;
            case 4:
                newView = new MiLABXAnalogView(getActivity());
                break;
            default:
                newView = MiLABXGuageView.newInstance(getActivity(), new ArrayList<>());
                break;
        }

        // The new view is appended to the old view's slot after the old one is removed. Since a
        // slot holds one meter, it takes the same place.
        ViewGroup parent = getParent(oldView);
        parent.removeView(oldView);
        parent.addView(newView);
        newView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Replaces by equality in the list, so the new view keeps the old position and the
        // index-based code still finds it.
        Collections.replaceAll(mMeterList, oldView, newView);

        return newView;
    }

    public static ViewGroup getParent(View view) {
        // Returns null when the view is not attached. The cast assumes any parent is a ViewGroup,
        // as view parents in a layout are.
        return (ViewGroup) view.getParent();
    }

    public static void removeView(View view) {
        ViewGroup parent = getParent(view);
        // Null-safe detach: a view with no parent is left as it is.
        if (parent != null) {
            parent.removeView(view);
        }
    }

    private final ViewBinderHelper mBinderHelper = new ViewBinderHelper();

    public void setVertical(boolean isVertical) {
        // Looks up meters_layout in the activity's whole view tree. If that id is absent, the call
        // does nothing.
        LinearLayout metersLayout = (LinearLayout) getActivity().findViewById(R.id.meters_layout);
        if (metersLayout != null) {
            if (isVertical) {
                metersLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                metersLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
    }

    final static int BRANCH_INDEX = 0;
    final static int TYPE_INDEX = 1;
    static final String TAG = "fourier.milab.ui.quickstart.fragment.MiLABXMetersFragment";

    /************** Observers **************/
    private Observer mObserver_NewExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Refreshes the bindings, then drops every subscription, so this fragment stops
            // getting logger and data events until it is attached again.
            notifyDataSetChanged();
            unsubscribeAll();
        }
    };

    // Archive
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Refreshes only when an active experiment exists and reports that it needs a reset.
            // Other save completions leave the meters as they are.
            boolean isUpdateDataFolder = (MiLABXDataHandler.AppData.getActiveExperiment() != null && MiLABXDataHandler.AppData.getActiveExperiment().getIsNeedReset());
            if (isUpdateDataFolder) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Empty body: a failed save leaves the meters unchanged.
     */
    private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };

    //Experiments

    private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Each archive change to experiments, folders or branches follows this path:
            // notifyDataSetChanged rebinds the meters from the current folder and clamps stale
            // branch indices.
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    // Load experiment
    private Observer mObserver_ProgressLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };

    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    //Data folder

    private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    //Branches

    private Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    //Load folder.
    private Observer mObserver_ProgressLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };

    private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ErrorLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };

    //Full Experiment
    private Observer mObserver_LoadExternalExperimentNotification = new Observer() {
        // Empty body: starting an external load changes nothing here. Only the finish observer
        // below refreshes the meters.
        @Override
        public void update(Observable o, Object arg) {
        }
    };

    private Observer mObserver_ProgressLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };

    private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };
}
