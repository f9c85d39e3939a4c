/*
 * Shows four live gauges side by side and lets the user restyle each one or point it at another
 * data branch through a swipe-reveal panel. The four slots are filled in a fixed order, and slot i
 * uses the same index in mMeterList, recycler_view_layout_ids and activeBrunchesForMeterViews.
 * That array stores, for each slot, an index into the branch list of the active experiment's
 * active folder. initActiveBranches fills it, changeActiveBranch updates one slot, and
 * setMetersTitle pushes it into the gauges and list adapters and replaces out-of-range indices.
 * Sample packets from LoggerEventHandler are accepted at most once per 200 ms and write each
 * slot's branch value into its gauge. Every listener and observer added in onCreateView is removed
 * in onDestroy, and most observers re-apply the stored indices through notifyDataSetChanged.
 */
package fourier.milabx.workspace.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvatra.lab_mate.ConnectedSensorParameters;

import fourier.libui.swipe.SwipeRevealLayout;
import fourier.libui.swipe.ViewBinderHelper;
import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataManager;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.utils.SystemUtils;
import fourier.milabx.workspace.adapters.MetersSwipeAdapter;
import fourier.milabx.workspace.fragments.views.AnalogView;
import fourier.milabx.workspace.fragments.views.BarView;
import fourier.milabx.workspace.fragments.views.DigitalView;
import fourier.milabx.workspace.fragments.views.MeterView;
import fourier.milabx.workspace.fragments.views.SquareView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import static fourier.milabx.data.DataManager.Notifications.*;

/**
 * LoggerEventHandler calls into this class for sensor selection, run start and end, and incoming
 * data packets. The active experiment's function-calculation task calls the FunctionCalcAsyncTask
 * callbacks.
 */
public class MetersFragment extends Fragment implements FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener,
        LoggerEventHandler.onSensorDidSelected_Listener, LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onDataPacketArrived_Listener {

    /**
     * Prefix for the debug line that onDataPacketArrived logs.
     */
    static final String TAG = "[ MiLABX ]" + MetersFragment.class.getName();

    /**
     * Gauges in slot order. replaceView swaps an entry in place rather than appending, so each
     * slot keeps its index after its style changes.
     */
    private List<MeterView> mMeterList;

    private List<String> mInitialMeterList;

    /**
     * Each value should be a valid index into the active folder's branch list. changeActiveBranch
     * can store -1, and a folder change can leave stale values, until setMetersTitle runs and
     * repairs them.
     */
    private int[] activeBrunchesForMeterViews;

    /**
     * Root view inflated in onCreateView. setupSingleMeter and its swipe listener have a parameter
     * and a local with the same name, so they reach this field through this.mMeterView or
     * MetersFragment.this.mMeterView.
     */
    private View mMeterView;

    //snapshot
    LoggerEventHandler.LoggerEvent [] communicationEvents = {
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT};
    /**
     * Time in milliseconds of the last accepted data packet, or of the last non-snapshot run end.
     * onDataPacketArrived measures its 200 ms gap from this value.
     */
    private long lastTimeSentChangesFromData = 0;

    /**
     * Registers for sensor selection only, which reaches onSensorDidSelected.
     */
    LoggerEventHandler.LoggerUserEvent [] userInteractionEvents = {LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED};


    //notifications
    private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null) {
                String preferenceKey = (String) data;
                preferenceKey.compareTo("MiLABXLanguagePreferenceKey");
            }
        }
    };

    /**
     * A new experiment can bring a different branch list. notifyDataSetChanged re-applies the
     * stored indices, clamped to that list, and zeros every reading.
     */
    private Observer mObserver_NewExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_LoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

        }
    };

    private Observer mObserver_ProgressLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

        }
    };

    /**
     * A finished external load can replace the branches, so the meters are rebuilt here. The
     * progress and error observers for external loads do nothing.
     */
    private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

        }
    };

    /**
     * Adding or deleting experiments, folders or branches in the archive can shrink the active
     * branch list. The refresh then lets setMetersTitle clamp any slot index that no longer fits.
     */
    private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ProgressLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

        }
    };

    /**
     * An error while loading an experiment from the archive still triggers a refresh. The error
     * observers for external loads and folder loads are empty.
     */
    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ProgressLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

        }
    };

    private Observer mObserver_ErrorLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

        }
    };

    private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /**
     * A finished save refreshes only when an active experiment exists and reports
     * getIsNeedReset(). The null test runs first so that getIsNeedReset is never called on a
     * missing experiment.
     */
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if ((DataManager.sharedInstance().getActiveExperiment() != null) &&
                    DataManager.sharedInstance().getActiveExperiment().getIsNeedReset()) {
                notifyDataSetChanged();
            }
        }
    };

    private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
        }
    };

    int[] swipe_layout_ids = {R.id.swipe_layout_1, R.id.swipe_layout_2, R.id.swipe_layout_3, R.id.swipe_layout_4};

    /**
     * setMetersTitle reads entry i to find slot i's RecyclerView, so this order must match the
     * order in which initMeters adds gauges.
     */
    int[] recycler_view_layout_ids = {R.id.recycler_view_layout_1, R.id.recycler_view_layout_2, R.id.recycler_view_layout_3, R.id.recycler_view_layout_4};


    /**
     * Holds the binding of each slot's swipe layout, keyed by its resource id as a string in
     * setupSingleMeter.
     */
    private final ViewBinderHelper mBinderHelper = new ViewBinderHelper();

    static public MetersFragment newInstance(String param1, String param2) {
        MetersFragment fragment = new MetersFragment();
        return fragment;
    }

    /**
     * The open-only-one setting is applied here, before setupSingleMeter binds any layout.
     */
    public MetersFragment() {
        mBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Order matters: listeners and observers are registered first, then the layout is inflated,
     * then initMeters looks up views inside it. getActiveExperiment() must return an experiment
     * here, because its listener registration dereferences it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //notifications
        LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
        DataManager.sharedInstance().getActiveExperiment().registerFunctionCalcAsyncTaskListener(this);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(NewExperimentNotification.toString(), mObserver_NewExperimentNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(ErrorLoadFolderFromArchiveNotification.toString(), mObserver_ErrorLoadFolderFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);

        // The view is not attached to the container because the fragment framework attaches the
        // returned view. initMeters must run after this line because it calls findViewById on the
        // result.
        mMeterView = inflater.inflate(R.layout.fragment_meters, container, false);
        initMeters();
        // Clears the will-not-draw flag so this view's own drawing callback runs.
        mMeterView.setWillNotDraw(false);
        return mMeterView;
    }


    /**
     * Removes each registration made in onCreateView using the same keys. The observers are
     * fields, so the exact instances that were added are the ones passed for removal.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //notifications
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        DataManager.sharedInstance().getActiveExperiment().unregisterFunctionCalcAsyncTaskListener(this);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(NewExperimentNotification.toString(), mObserver_NewExperimentNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(ErrorLoadFolderFromArchiveNotification.toString(), mObserver_ErrorLoadFolderFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);

        SystemUtils.GC();
    }


    /**
     * Kept as fields so that setSwipeLayoutDragLocked can lock or unlock all four slots after
     * setup.
     */
    SwipeRevealLayout swipeLayout_1;
    SwipeRevealLayout swipeLayout_2;
    SwipeRevealLayout swipeLayout_3;
    SwipeRevealLayout swipeLayout_4;


    /**
     * Wires one slot: puts the gauge in its container, appends it to mMeterList (the append order
     * sets the slot index), gives the slot's list a MetersSwipeAdapter, binds the swipe layout,
     * and installs the listener that swaps the gauge when the panel closes.
     */
    private void setupSingleMeter(int recyclerViewId, int layout_id, final MeterView mMeterView, int swipeLayoutId, final SwipeRevealLayout swipeLayout) {
        final int layout_id_ = layout_id;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // The container receives the gauge as a child. The close listener later reads child 0 of
        // this container as the current gauge.
        LinearLayout layout = (LinearLayout) this.mMeterView.findViewById(layout_id);
        mMeterView.setLayoutParams(params);
        layout.addView(mMeterView);
        mMeterList.add(mMeterView);


        final RecyclerView recyclerView = (RecyclerView) this.mMeterView.findViewById(recyclerViewId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recyclerView.setAdapter(new MetersSwipeAdapter());
        ((MetersSwipeAdapter) recyclerView.getAdapter()).setMeterType(mMeterView.getMeterType());
        recyclerView.getAdapter().notifyDataSetChanged();

        // The binding key is the swipe layout's resource id turned into a string.
        mBinderHelper.bind(swipeLayout, Integer.toString(swipeLayoutId));

        // With no branches there is nothing to pick, so dragging is locked. onSensorDidSelected
        // updates this lock later through setSwipeLayoutDragLocked.
        if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().size() == 0) {
            swipeLayout.setLockDrag(true);
        }

        if (swipeLayout != null) {
            swipeLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout view) {
                    // Fetches the gauge from its container again instead of using the captured
                    // parameter. After the first swap, replaceView has put a new view there and
                    // the captured one is stale.
                    MeterView mMeterView = (MeterView) ((ViewGroup) MetersFragment.this.mMeterView.findViewById(layout_id_)).getChildAt(0);

                    if (mMeterView != null) {
                        // The adapter holds the user's picks from the list: the meter type and the
                        // branch.
                        int meterType = ((MetersSwipeAdapter) recyclerView.getAdapter()).getMeterType();

                        DataBranch activeBranch = ((MetersSwipeAdapter) recyclerView.getAdapter()).getActiveBranch();

                        // A swap happens when either the type or the branch name, read with
                        // getBranchName(false), differs from the gauge's current values.
                        if ((meterType != mMeterView.getMeterType()) || (!mMeterView.getDataBranch().getBranchName(false).equals(activeBranch.getBranchName(false)))) {
                            // The new gauge gets the branch directly. changeActiveBranch then
                            // records the branch's index so that setMetersTitle and
                            // onDataPacketArrived use the same choice.
                            mMeterView = replaceView(mMeterView, meterType);
                            mMeterView.setDataBranch(activeBranch);
                            changeActiveBranch(layout_id_, activeBranch);
                        }

                        // Runs even when nothing changed, so every close re-applies all slots and
                        // zeros all four readings.
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onOpened(SwipeRevealLayout view) {
                    // The Handler posts to the thread that runs this callback. A zero delay queues
                    // the adapter refresh until after the current message, once the open callback
                    // has returned.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }, 0);
                }

                @Override
                public void onSlide(SwipeRevealLayout view, float slideOffset) {

                }
            });
        }

    }


    /**
     * Creates the slot gauges in the order Analog, Bar, Digital, Square. The four swipe-layout
     * fields are assigned first because setupSingleMeter uses them.
     */
    private void initMeters() {
        mMeterList = new ArrayList<>();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        swipeLayout_1 = (SwipeRevealLayout) this.mMeterView.findViewById(R.id.swipe_layout_1);
        swipeLayout_2 = (SwipeRevealLayout) this.mMeterView.findViewById(R.id.swipe_layout_2);
        swipeLayout_3 = (SwipeRevealLayout) this.mMeterView.findViewById(R.id.swipe_layout_3);
        swipeLayout_4 = (SwipeRevealLayout) this.mMeterView.findViewById(R.id.swipe_layout_4);

        MeterView meterView_1 = new AnalogView(getActivity().getApplicationContext());
        setupSingleMeter(R.id.recycler_view_layout_1, R.id.layout_1, meterView_1, R.id.swipe_layout_1, swipeLayout_1);

        MeterView meterView_2 = new BarView(getActivity().getApplicationContext());
        setupSingleMeter(R.id.recycler_view_layout_2, R.id.layout_2, meterView_2, R.id.swipe_layout_2, swipeLayout_2);

        MeterView meterView_3 = new DigitalView(getActivity().getApplicationContext());
        setupSingleMeter(R.id.recycler_view_layout_3, R.id.layout_3, meterView_3, R.id.swipe_layout_3, swipeLayout_3);

        MeterView meterView_4 = new SquareView(getActivity().getApplicationContext());
        setupSingleMeter(R.id.recycler_view_layout_4, R.id.layout_4, meterView_4, R.id.swipe_layout_4, swipeLayout_4);

        // initActiveBranches sizes its array from mMeterList, so all four setupSingleMeter calls
        // must come first. setMetersTitle then needs the adapters they installed.
        initActiveBranches();
        setMetersTitle();
    }

    /**
     * Applies one lock state to all four slots. Locking prevents the user from opening the picker
     * panel.
     */
    private void setSwipeLayoutDragLocked(boolean isLocked) {

        swipeLayout_1.setLockDrag(isLocked);
        swipeLayout_2.setLockDrag(isLocked);
        swipeLayout_3.setLockDrag(isLocked);
        swipeLayout_4.setLockDrag(isLocked);
    }

    /**
     * Applies the stored branch index of each slot to its gauge and to its list adapter, then
     * redraws the gauge. With an empty branch list, every gauge is given a null branch instead.
     */
    private void setMetersTitle() {
        List<DataBranch> dataBranches = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches();

        if (dataBranches.size() > 0) {
            for (int i = 0; i < mMeterList.size(); i++) {
                // An index from changeActiveBranch is used here as it stands. If it lies outside
                // the active folder's branches, the default index for this slot is stored instead.
                int branchToUse = activeBrunchesForMeterViews[i];
                if (branchToUse < 0 || branchToUse >= dataBranches.size()) {
                    // Example with 2 branches and stored {0,1,2,3}: slot 2 gets min(2,1)=1 and
                    // slot 3 gets min(3,1)=1, so the array becomes {0,1,1,1}. A stored -1 in slot
                    // 0 becomes min(0,1)=0.
                    branchToUse = Math.min(i, dataBranches.size() - 1);
                    activeBrunchesForMeterViews[i] = branchToUse;
                }

                // The gauge and its adapter receive the same branch, so the list's active branch
                // matches what the gauge shows.
                mMeterList.get(i).setDataBranch(dataBranches.get(branchToUse));
                ((MetersSwipeAdapter) ((RecyclerView) mMeterView.findViewById(recycler_view_layout_ids[i])).getAdapter()).setActiveBranch(dataBranches.get(branchToUse));
                mMeterList.get(i).invalidate();

                branchToUse++;
                if (branchToUse > (dataBranches.size() - 1)) {
                    branchToUse = 0;
                }
            }
        } else {
            // With no branches, each gauge is cleared by setting its branch to null.
            for (MeterView m : mMeterList) {
                m.setDataBranch(null);
                m.invalidate();
            }
        }
    }

    /**
     * Fill "activeBrunchesForMeterViews" array with consecutive branch indices,
     * staying on the last branch once it is reached.
     * i.e if 4 meterViews and only 2 channels:
     * <p>
     * int[] activeBrunchesForMeterViews = {0,1,1,1}
     */
    private void initActiveBranches() {
        // The new array has one entry per gauge and starts as all zeros.
        activeBrunchesForMeterViews = new int[mMeterList.size()];
        int i = 0;
        int maxAmountOfBranches = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().size() - 1;
        // The loop runs only when there are at least two branches. With one branch or none,
        // maxAmountOfBranches is 0 or -1 and every slot keeps index 0. With 5 branches the result
        // is {0,1,2,3}.
        if (maxAmountOfBranches > 0) {
            for (int j = 0; j < mMeterList.size(); j++) {
                activeBrunchesForMeterViews[j] = i;
                if (i < maxAmountOfBranches) {
                    i++;
                }
            }
        }
    }

    /**
     * Maps a slot's container id to its array position. indexOf returns -1 when the branch is not
     * in the active folder's list, and setMetersTitle later replaces that -1. An unrecognized
     * layout id changes nothing.
     */
    private void changeActiveBranch(int layout_id, DataBranch dataBranch) {
        int i = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().indexOf(dataBranch);

        switch (layout_id) {
            case R.id.layout_1:
                activeBrunchesForMeterViews[0] = i;
                break;
            case R.id.layout_2:
                activeBrunchesForMeterViews[1] = i;
                break;
            case R.id.layout_3:
                activeBrunchesForMeterViews[2] = i;
                break;
            case R.id.layout_4:
                activeBrunchesForMeterViews[3] = i;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the displayed reading and asks the gauge to recompute its scale on the next draw.
     */
    private void resetMeterView(MeterView meterView){
        meterView.setLastSample(0.0f);
        meterView.setUpdateScale(true);
    }

    /**
     * Re-applies the branch choices and then zeros the readings of slots 0 to 3. This requires
     * mMeterList to hold at least four gauges.
     */
    private void notifyDataSetChanged() {
        setMetersTitle();

        resetMeterView(mMeterList.get(0));
        resetMeterView(mMeterList.get(1));
        resetMeterView(mMeterList.get(2));
        resetMeterView(mMeterList.get(3));
    }


    /**
     * Type 1 gives a BarView, 2 a DigitalView and 3 a SquareView. Type 0, or any other value,
     * keeps the AnalogView that is created first. The caller must set the branch on the returned
     * view.
     */
    private MeterView replaceView(MeterView targetView, int newType) {
        MeterView res = new AnalogView(getActivity().getApplicationContext());
        switch (newType) {
            case 1:
                res = new BarView(getActivity().getApplicationContext());
                break;
            case 2:
                res = new DigitalView(getActivity().getApplicationContext());
                break;
            case 3:
                res = new SquareView(getActivity().getApplicationContext());
                break;
            default:
                break;
        }
        ViewGroup parent = getParent(targetView);
        parent.removeView(targetView);
        // The old view is removed before the new one is appended, so if the gauge was the
        // container's only child, the new one is child 0 again, as onClosed expects.
        parent.addView(res);
        res.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Replaces the old gauge in mMeterList at the same position, so slot-indexed arrays remain
        // valid for the new view.
        Collections.replaceAll(mMeterList, targetView, res);
        return res;
    }

    /**
     * Returns the parent cast to ViewGroup, or null when the view has no parent.
     */
    public static ViewGroup getParent(View view) {
        return (ViewGroup) view.getParent();
    }

    /**
     * Does nothing when the view is not attached.
     */
    public static void removeView(View view) {
        ViewGroup parent = getParent(view);
        if (parent != null) {
            parent.removeView(view);
        }
    }



    //snapshot methods
    @Override
    public synchronized void onRunStarted() {
        if (LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        } else {
        }
    }

    /**
     * Outside snapshot runs, stamps the end time, so packets that arrive within 200 ms afterwards
     * are dropped by onDataPacketArrived.
     */
    @Override
    public void onRunEnded() {
        if (LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        } else {
            lastTimeSentChangesFromData = System.currentTimeMillis();
        }
    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> data, int amountOfPeaks) {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
            return;
        }
        Log.d("_OPT_", "[ " + TAG + " ]" + "onDataPacketArrived()");

        // Throttle: with the last accepted packet at time 0, a packet at 150 ms is dropped and one
        // at 250 ms is accepted and becomes the new reference. A packet at exactly 200 ms is
        // dropped because the test is strict.
        if((System.currentTimeMillis()-lastTimeSentChangesFromData) > 200)
        {
            lastTimeSentChangesFromData = System.currentTimeMillis();
        }else{
            return;
        }

        // Only visible gauges are updated, but the throttle timestamp has already been advanced
        // whether or not any gauge is visible.
        if(mMeterList.get(0)!=null && (mMeterList.get(0).getVisibility()==View.VISIBLE)){
            mMeterList.get(0).setLastSample(data.get(activeBrunchesForMeterViews[0])[0]);
            mMeterList.get(0).setUpdateScale(true);
            mMeterList.get(0).invalidate();
        }

        if(mMeterList.get(1)!=null && (mMeterList.get(1).getVisibility()==View.VISIBLE)){
            mMeterList.get(1).setLastSample(data.get(activeBrunchesForMeterViews[1])[0]);
            mMeterList.get(1).setUpdateScale(true);
            mMeterList.get(1).invalidate();
        }

        if(mMeterList.get(2)!=null && (mMeterList.get(2).getVisibility()==View.VISIBLE)){
            mMeterList.get(2).setLastSample(data.get(activeBrunchesForMeterViews[2])[0]);
            mMeterList.get(2).setUpdateScale(true);
            mMeterList.get(2).invalidate();
        }

        if(mMeterList.get(3)!=null && (mMeterList.get(3).getVisibility()==View.VISIBLE)){
            mMeterList.get(3).setLastSample(data.get(activeBrunchesForMeterViews[3])[0]);
            mMeterList.get(3).setUpdateScale(true);
            mMeterList.get(3).invalidate();
        }
    }



    /**
     * A sensor selection can change the number of branches. The branch indices are rebuilt from
     * scratch, which discards the user's earlier picks, and swipe panels are locked when no branch
     * exists.
     */
    @Override
    public void onSensorDidSelected(ConnectedSensorParameters connectedSensor, int numberOfBranches, int maxNumberOfDigits, int decimalDigitsToShow, boolean isApplyAdc) {
        initActiveBranches();
        setMetersTitle();

        setSwipeLayoutDragLocked(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().size() == 0);
    }


    //async task notifications
    @Override
    public void doInBackground(float tempValue) {
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onProgress(int progress) {

    }
}
