/*
 * Shows the active experiment's active folder as a grid with fixed headers: a row-number column, a
 * time or sample-number column, and one editable value column per data branch. Logger events for
 * runs, data and timing packets, notification-center messages for cursors, archive loads and
 * saves, and a finished calculation task all end in rebuilding the adapter and refreshing the tool
 * buttons. Data packets also scroll the grid down by the rows they add. A cell edit is checked
 * against the sensor's bounds as it is typed and kept in three staging fields. A layout listener
 * writes it into the branch once the visible window height returns to its reference level.
 * Registrations made in onCreate and onCreateView are undone in onDestroy, and every handler that
 * redraws needs the view from onCreateView to exist.
 */
package fourier.milabx.workspace.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumDeviceType;

import fourier.chart.data.Entry;
import fourier.libui.tableview.TableFixHeaders;
import fourier.libui.tableview.adapters.BaseTableAdapter;
import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.DataManager.Notifications;
import fourier.milabx.data.SensorData;
import fourier.milabx.data.persistence.export.csv.CSVFilePersister;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;
import fourier.milabx.workspace.fragments.FunctionSettingsTemplate.DefaultFunctionProps;
import fourier.milabx.workspace.fragments.data.CursorSelectionData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TableFragment extends Fragment implements FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener,
        LoggerEventHandler.onSensorDidSelected_Listener, LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onComFailed_Listener, LoggerEventHandler.onGoodByeSent_Listener,
        LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onShuttingDown_Listener, LoggerEventHandler.onStopAck_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener, LoggerEventHandler.onTimingPacketArrived_Listener,
        LoggerEventHandler.onTimingRunAcked_Listener{

    /**
     * Prefix for this class's debug log lines, joining a fixed tag to the full class name.
     */
    static final String TAG = "[ MiLABX ]"+TableFragment.class.getName();

    /**
     * Grid view that keeps the header row and row-number column fixed; set in onCreateView and
     * used to scroll on data packets and cursor selection.
     */
    private TableFixHeaders mTableFixHeaders;
    /**
     * Adapter that serves every cell straight from the active experiment; null until onCreateView
     * runs, which is what the null checks in several callbacks test for.
     */
    private TableFragmentAdapter mBaseTableAdapter;
    /**
     * Holder for the share, filter and search buttons; created in onCreateView, so onStopAck and
     * notifyDataSetChanged need the view to exist.
     */
    private ToolsViewHolder mToolsViewHolder;
    /**
     * Set true when the visible window frame shrinks below the reference height, and cleared when
     * it returns to it; used to clear grid focus only on that change.
     */
    private boolean mKeyboardShown;
    /**
     * Set by the data-cell focus listener: true while a cell holds focus, false once it loses it.
     */
    private boolean mGotFocus;

    /**
     * Communication events registered in onCreateView and unregistered in onDestroy; each maps to
     * one of the logger callbacks below. The same array is passed to both calls, so a change here
     * applies to both.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[] {
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT};

    /**
     * Wall-clock time in milliseconds of the last data packet that was let through the 250 ms
     * throttle; reset when a run starts.
     */
    private long lastTimeSentChangesFromData = 0;

    /**
     * Rows of the packets dropped since the last accepted one; the next accepted packet scrolls
     * by them too.
     */
    private int rowsNotScrolledFromData = 0;

    /**
     * Only the sensor-selection event is registered, and it triggers onSensorDidSelected.
     */
    LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = new LoggerEventHandler.LoggerUserEvent[] { LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED };

    /**
     * Reacts only to the language key, so headers built with getString are reloaded after a
     * language change; other keys are ignored. A non-null argument must be a String, since it is
     * cast before the comparison.
     */
    private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
        public void update(Observable o, Object obj) {
            if(obj != null && ((String)obj).compareTo("MiLABXLanguagePreferenceKey") == 0){
                mBaseTableAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reference visible window frame, captured once when the view is inflated; the layout listener
     * compares each later frame with its height minus 25 pixels.
     */
    private Rect mVisibleRect = new Rect();
    /**
     * Rebuilds the grid and scrolls down by a fixed 44 pixels, not by the adapter's row height.
     * With density 2 a body row is 90 pixels, so each timing packet moves the grid by about half a
     * row.
     */
    @Override public void onTimingPacketArrived(CTimingInfo timingInfo) {
        // Each logger callback in this class returns at once during a snapshot run, so snapshot
        // runs never rebuild or scroll the grid from here.
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        // The adapter and grid exist only after onCreateView, so a packet that arrives earlier is
        // ignored.
        if(mBaseTableAdapter!=null){
            mBaseTableAdapter.notifyDataSetChanged();
            mTableFixHeaders.scrollBy(0, 44);
        }
    }
    @Override public void onTimingRunAcked() {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
    }
    @Override public void onStatusArrived(CDeviceStatus deviceStatus) {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
    }
    @Override public void onShuttingDown() {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
    }
    /**
     * Resets the throttle so the first packets of a new run are measured from the run start.
     * Example: the run starts at t=1000; a packet at t=1200 is 200 ms later, at most 250, so it is
     * held back and its rows counted; a packet at t=1300 is let through and scrolls by both
     * packets' rows.
     */
    @Override public synchronized void onRunStarted() {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        // Calls the private helper, which uses the adapter and tool holder without a null check,
        // so this needs the view to have been created.
        notifyDataSetChanged();
        lastTimeSentChangesFromData = System.currentTimeMillis();
        rowsNotScrolledFromData = 0;
        Log.d("_OPT_", "[ "+TAG+" ]"+"onRunStarted()");
    }
    @Override public void onRunEnded() {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        notifyDataSetChanged();
    }
    /**
     * Refreshes only the tool buttons: once the stop is acknowledged and the experiment no longer
     * reports running, they are enabled again if the folder has data.
     */
    @Override public void onStopAck() {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        mToolsViewHolder.notifyDataSetChanged();
    }
    @Override public void onComFailed(EnumCommFailedReason enumCommFailedReason) {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
    }
    @Override public void onGoodByeSent() {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
    }

    /**
     * Keeps the newest rows in view while a run streams data, with an optional throttle that holds
     * back rapid packets.
     */
    @Override public void onDataPacketArrived(ArrayList<float[]> values, int nRows) {
        if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        Log.d("_OPT_", "[ "+TAG+" ]"+"onDataPacketArrived()");
        // On this tablet type, packets less than 250 ms after the last accepted one are dropped;
        // only their rows are counted. An accepted packet rebuilds the adapter and scrolls by its
        // own rows and the counted ones.
        if(LoggerEventHandler.getTabletType() == EnumDeviceType.eEinstein1) {
            // update the table only every 250ms
            if ((System.currentTimeMillis() - lastTimeSentChangesFromData) <= 250) {
                // A held-back packet adds its rows to the backlog, so the next accepted packet
                // scrolls far enough to cover them too.
                rowsNotScrolledFromData += nRows;
                return;
            } else {
                // The time is stored only for accepted packets, so a steady stream of packets 100
                // ms apart is let through about every third packet, not never.
                lastTimeSentChangesFromData = System.currentTimeMillis();
            }
        }

        // If the adapter does not exist yet, the backlog is kept and is not reset.
        if(mBaseTableAdapter!=null){
            mBaseTableAdapter.notifyDataSetChanged();
            // The scroll distance is the new rows plus the backlog, times the body row height.
            // Example: density 2 gives getHeight(0) = round(45 * 2) = 90 pixels; 3 new rows plus 5
            // held back scroll 8 * 90 = 720 pixels.
            mTableFixHeaders.scrollBy(0, (nRows + rowsNotScrolledFromData)*mBaseTableAdapter.getHeight(0));
            // The backlog is cleared only after it has been scrolled past.
            rowsNotScrolledFromData = 0;
        }
    }

    @Override
    public void onSensorDidSelected(ConnectedSensorParameters params,
                                    int branchIndex, int sensorIndex, int measurementXIndex,
                                    boolean isReading) {
        // A different sensor choice can change branch names and columns, so the header titles and
        // grid are rebuilt.
        if(mBaseTableAdapter!=null) notifyDataSetChanged();
    }

    public static TableFragment newInstance(String title, String subtitle) {
        TableFragment fragment = new TableFragment();
        return fragment;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // Not keyboard available.
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        }
    }

    public TableFragment() {
    }

    /**
     * Subscribes every observer under its notification name; onDestroy must remove each with the
     * same name and the same instance. The observer fields are set by field initializers when the
     * fragment is constructed, so they are non-null here even though they are declared further
     * down.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.FirstCursorDidSelectedNotification.toString(), mObserver_FirstCursorDidSelectedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.SecondCursorDidSelectedNotification.toString(), mObserver_SecondCursorDidSelectedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.FirstCursorMovingNotification.toString(), mObserver_FirstCursorMoovingNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.SecondCursorMovingNotification.toString(), mObserver_SecondCursorMoovingNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.FirstCursorDidRemovedNotification.toString(), mObserver_FirstCursorDidRemovedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.SecondCursorDidRemovedNotification.toString(), mObserver_SecondCursorDidRemovedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification); 
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.ErrorLoadFolderFromArchiveNotification.toString(), mObserver_ErrorLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.FinishMIBSaveExperimentAsyncTask.toString(),mObserver_FinishMIBSaveExperimentAsyncTask);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(Notifications.ErrorMIBSaveExperimentAsyncTask.toString(),mObserver_ErrorMIBSaveExperimentAsyncTask);
    }
    /**
     * A moving cursor changes the start or end index that getDataBody reads for cell highlighting,
     * so the grid is redrawn on each move.
     */
    private Observer mObserver_FirstCursorMoovingNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };
    /**
     * Removing a cursor changes the highlighted cells as well, so the grid is redrawn.
     */
    private Observer mObserver_FirstCursorDidRemovedNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };
    private Observer mObserver_SecondCursorDidRemovedNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };
    private Observer mObserver_SecondCursorMoovingNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Redraws, then scrolls so the first cursor's column and start row lead the view. Example:
     * density 2 gives width 160 and row height 90; branch1Index 2 and startIndex 10 scroll to
     * (320, 900).
     */
    private Observer mObserver_FirstCursorDidSelectedNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
            // Needs an active experiment; the props hold the column numbers and row indices of
            // both cursors.
            DefaultFunctionProps props = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps(); 
            mTableFixHeaders.scrollTo(mBaseTableAdapter.getWidth(0)*props.branch1Index, mBaseTableAdapter.getHeight(0)*props.startIndex);
        }
    };
    /**
     * Same as the first-cursor observer but aimed at branch2Index and endIndex, so the view jumps
     * to the second cursor's cell.
     */
    private Observer mObserver_SecondCursorDidSelectedNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
            DefaultFunctionProps props = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps(); 
            mTableFixHeaders.scrollTo(mBaseTableAdapter.getWidth(0)*props.branch2Index, mBaseTableAdapter.getHeight(0)*props.endIndex);
        }
    };

    /**
     * Posted by the layout listener after an edited value is written into a branch, so the grid
     * redraws with the committed value.
     */
    private Observer mObserver_DataBranchValueWasChangedNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Starting a new experiment replaces the active folder, so the headers, row count and columns
     * are rebuilt from it.
     */
    private Observer mObserver_NewExperimentNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Loading an experiment from outside, whether it finishes or fails, can leave a different
     * active folder, so both outcomes redraw.
     */
    private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    }; 

    /**
     * Every archive observer from here on redraws the grid, since each of those changes can alter
     * the folder the adapter reads.
     */
    private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    }; 

    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Adding or deleting a data folder in the archive can change the active folder's branches and
     * row count.
     */
    private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    }; 
    private Observer mObserver_ErrorLoadFolderFromArchiveNotification = new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    }; 

    /**
     * Adding or deleting a branch changes the column count and the header titles.
     */
    private Observer mObserver_DeleteBranchFromArchiveNotification= new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_AddBranchFromArchiveNotification= new Observer() {
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Redraws after a save only when an active experiment exists and reports that it needs a
     * reset; otherwise the grid is left as it is.
     */
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask= new Observer() {
        public void update(Observable o, Object arg) {
            if(DataManager.sharedInstance().getActiveExperiment() != null
                && DataManager.sharedInstance().getActiveExperiment().getIsNeedReset()){
                    notifyDataSetChanged();
            }
        }
    };

    private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
        public void update(Observable o, Object arg) {
        }
    };

    /**
     * Registers the logger and calculation-task listeners before building the grid, and needs an
     * active experiment for the task listener and the adapter's titles.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LoggerEventHandler.sharedInstance().registerUserInteractionListener(TableFragment.this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().registerCommunicationListener(TableFragment.this,communicationEvents);
        DataManager.sharedInstance().getActiveExperiment().registerFunctionCalcAsyncTaskListener(this);

        final View view = inflater.inflate(R.layout.fragment_table, container, false);
        view.getWindowVisibleDisplayFrame(mVisibleRect);

        // Treats a shrink of the visible frame as the soft keyboard opening and a return to the
        // reference as it closing. Example: a reference height of 1200 gives a threshold of 1175;
        // a frame of 700 marks the keyboard shown, a frame of exactly 1175 commits the staged
        // edit, and a frame of 1200 matches neither branch and does nothing.
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                Rect visibleRect = new Rect();
                view.getWindowVisibleDisplayFrame(visibleRect);

                int heightDiff = visibleRect.height();
                int currentHeight = mVisibleRect.height() - 25;
                // Only an exact match with the threshold counts as closed, so other heights leave
                // both the staging fields and the focus alone.
                if (heightDiff < currentHeight) {
                    mKeyboardShown = true;
                } else if (heightDiff == currentHeight) {
                    // The staged edit is applied only once the adapter exists, and only when a
                    // branch was staged by the text watcher.
                    if (mBaseTableAdapter != null) {
                        if(mUpdateDataBranch != null && mUpdateDataBranch.getData()!= null){
                            // Replaces the entry at the staged row with one that keeps its x and
                            // takes the staged value as y. The staged value is either one that
                            // passed the sensor bound check or the entry's own y, because a failed
                            // check clears the staged branch.
                            Entry entry = mUpdateDataBranch.getData().getAt(mUpdateIndex);
                            mUpdateDataBranch.getData().replaceAt(mUpdateIndex, Entry.getInstance(entry.getX(), mUpdateValue));
                            // Tells every subscriber, this fragment included, that a branch value
                            // changed, so dependent views redraw.
                            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(Notifications.DataBranchValueWasChangedNotification.toString(), null);
                        }
                        // Clears the staging so a later layout pass at the same height does not
                        // write the value again.
                        mUpdateValue = Float.MAX_VALUE;
                        mUpdateDataBranch = null;
                    }

                    // Focus is cleared only when the keyboard was marked shown before; losing
                    // focus runs the cell focus listener, which turns the text black and posts an
                    // empty selection.
                    if(mKeyboardShown){
                        mTableFixHeaders.clearFocus();
                    }
                    mKeyboardShown = false;
                }
            }
        });

        // The adapter reads the active folder in its constructor to build the header titles, so an
        // active experiment with an active folder must exist here.
        mTableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);
        mBaseTableAdapter = new TableFragmentAdapter(getActivity().getApplicationContext());
        mTableFixHeaders.setAdapter(mBaseTableAdapter);

        // The holder's constructor sets the button states at once from the current run state and
        // folder contents.
        mToolsViewHolder = new ToolsViewHolder((ImageView)view.findViewById(R.id.table_share_button), 
                (ImageView)view.findViewById(R.id.table_filter_button), (ImageView)view.findViewById(R.id.table_search_button));
        return view;
    }

    /**
     * Mirrors every registration from onCreate and onCreateView, using the same event arrays and
     * observer instances.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(TableFragment.this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(TableFragment.this,communicationEvents);
        DataManager.sharedInstance().getActiveExperiment().unregisterFunctionCalcAsyncTaskListener(this);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.FirstCursorDidSelectedNotification.toString(), mObserver_FirstCursorDidSelectedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.SecondCursorDidSelectedNotification.toString(), mObserver_SecondCursorDidSelectedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.FirstCursorMovingNotification.toString(), mObserver_FirstCursorMoovingNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.SecondCursorMovingNotification.toString(), mObserver_SecondCursorMoovingNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.FirstCursorDidRemovedNotification.toString(), mObserver_FirstCursorDidRemovedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.SecondCursorDidRemovedNotification.toString(), mObserver_SecondCursorDidRemovedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.NewExperimentNotification.toString(),mObserver_NewExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.FinishLoadExternalExperimentNotification.toString(),mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.ErrorLoadExternalExperimentNotification.toString(),mObserver_ErrorLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.DeleteExperimentFromArchiveNotification.toString(),mObserver_DeleteExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.DeleteDataFolderFromArchiveNotification.toString(),mObserver_DeleteDataFolderFromArchiveNotification); 
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.AddDataFolderFromArchiveNotification.toString(),mObserver_AddDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.FinishLoadFolderFromArchiveNotification.toString(),mObserver_FinishLoadFolderFromArchiveNotification); 
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.ErrorLoadFolderFromArchiveNotification.toString(),mObserver_ErrorLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);

        SystemUtils.GC();
    }

    /**
     * Rebuilds the grid and refreshes the tool buttons together; both fields are set in
     * onCreateView, so it must run after that.
     */
    private void notifyDataSetChanged(){
        mBaseTableAdapter.notifyDataSetChanged();
        mToolsViewHolder.notifyDataSetChanged();
    }

    /**
     * Holds the three tool buttons below the grid and switches them on or off from the
     * experiment's state.
     */
    public class ToolsViewHolder{
        ImageView  mSharedImageView;
        ImageView  mFilteredImageView;
        ImageView  mSearchImageView;

        ToolsViewHolder(ImageView  sharedImageView, 
                ImageView  filteredImageView, ImageView  searchImageView){
            mSharedImageView = sharedImageView;
            mFilteredImageView = filteredImageView;
            mSearchImageView  = searchImageView;
            // Sharing exports the active experiment, named by its experiment name, as CSV through
            // the activity.
            mSharedImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CSVFilePersister.exportCSV(DataManager.sharedInstance().getActiveExperiment().getExperimentName(), getActivity()); 
                }
            });
            mFilteredImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            mSearchImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            notifyDataSetChanged();
        }

        ImageView  getSharedImageView(){
            return mSharedImageView;
        }

        ImageView  getFilteredImageView(){
            return mFilteredImageView;
        }

        ImageView  getSearchImageView(){
            return mSearchImageView;
        }

        /**
         * Disables all three buttons while a run is active; otherwise enables them only when the
         * active folder holds data. Example: after a run stops with samples recorded, all three
         * become enabled; with an empty folder they stay disabled.
         */
        public void notifyDataSetChanged(){
            if(DataManager.sharedInstance().getActiveExperiment().getIsRunning()){
                mSharedImageView.setEnabled(false);
                mFilteredImageView.setEnabled(false);
                mSearchImageView.setEnabled(false);
            }else{
                mSharedImageView.setEnabled(!DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty());
                mFilteredImageView.setEnabled(!DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty());
                mSearchImageView.setEnabled(!DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty());
            }
        }
    }

    /**
     * The ordinals serve as adapter view-type ids, and getView switches on the literal numbers 0
     * to 7, so reordering these constants changes which view each cell gets. IVT_COUNT must stay
     * last, because its ordinal, 8, is reported as the number of view types.
     */
    enum EnumItemViewType {
        IVT_NUMBNER_HEADER,
        IVT_NUMBNER,
        IVT_TIME_HEADER, 
        IVT_TIME,
        IVT_SAMPLE_NUMBER_HEADER,
        IVT_SAMPLE_NUMBER, 
        IVT_DATA_HEADER,
        IVT_DATA,
        IVT_COUNT,
    }

    /**
     * Staged value for the next commit; Float.MAX_VALUE marks that no checked value is waiting.
     */
    private float mUpdateValue = 0;
    /**
     * Branch the staged value belongs to; null means the layout listener has nothing to write.
     */
    private DataBranch mUpdateDataBranch;
    /**
     * Row index of the staged value in the branch's data; set to -1 when a value fails the bound
     * check.
     */
    private int mUpdateIndex = 0;

    /**
     * Serves every cell straight from the active experiment's active folder; row -1 is the header
     * row and column -1 is the row-number column, as used by the view-type mapping.
     */
    public class TableFragmentAdapter extends BaseTableAdapter {
        /**
         * Screen density used to turn the dp sizes below into pixels.
         */
        private final float density;
        /**
         * Index 0 is "#", index 1 the time or sample-number title, and indices from 2 hold branch
         * names in branch order, so data column c takes its title from index c + 1.
         */
        private ArrayList<String> mHeadrTitles = new ArrayList<String>();
        private int mStartIndex = 0;
        private int mEndIndex = 0;

        public TableFragmentAdapter(Context context) {
            super();
            density = context.getResources().getDisplayMetrics().density;
            setHeadrTitles();
        }

        /**
         * Rebuilt on each adapter refresh, so sampling-type changes, branch renames and language
         * changes show up.
         */
        private void setHeadrTitles(){
            mHeadrTitles.clear();
            mHeadrTitles.add("#");
            if(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE){
                mHeadrTitles.add(getString(R.string.SampleNumber));
            }else{
                mHeadrTitles.add(getString(R.string.Time));
            }
            for(DataBranch branch : DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches()){
                mHeadrTitles.add(branch.getBranchName(true));
            }
        }

        @Override 
        public void notifyDataSetChanged(){
            // Titles are rebuilt before the base refresh, so the header views it draws read the
            // new list.
            setHeadrTitles();
            super.notifyDataSetChanged();
        }

        /**
         * An empty folder gives zero rows, so only the headers are drawn; otherwise the row count
         * is the folder's getMaxSize.
         */
        @Override public int getRowCount() {
            if(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty()){
                return 0;
            }
            return DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getMaxSize();
        }
        /**
         * One column for time or sample number, plus one for each branch, plus the row-number
         * column (column -1), which the table counts too.
         */
        @Override public int getColumnCount() {
            // Example: 3 branches give 3 + 2 = 5 columns, that is the row-number column, the time
            // column and 3 data columns.
            return (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().size()+2);
        }
        /**
         * Every column has the same width of 80 dp; with density 2 that is 160 pixels, the figure
         * the cursor scrolling multiplies by.
         */
        @Override public int getWidth(int column) {
            return (int) (80 * density);
            // Native pixels
        }
        /**
         * The header row is 35 dp and body rows are 45 dp, rounded to whole pixels. With density
         * 1.5 a body row is round(67.5) = 68 and the header round(52.5) = 53.
         */
        @Override public int getHeight(int row) {
            int rowHeightPx = 45; 
            if (row == -1)
                rowHeightPx = 35;
            return Math.round(rowHeightPx * density);
        }


        /**
         * Header-row cases are tested first, then the row-number column, then column 0, so the
         * header corner gets the number header and not the row-number body. Example: (-1, 2) gives
         * the data header, ordinal 6; (5, -1) gives the row-number body, ordinal 1; (5, 0) gives
         * time or sample number depending on the sampling type.
         */
        @Override
        public int getItemViewType(int row, int column) {
            int viewType = EnumItemViewType.IVT_DATA.ordinal();
            if ((row == -1) && (column == -1))
                viewType = EnumItemViewType.IVT_NUMBNER_HEADER.ordinal();
            else if ((row == -1) && (column == 0)) {
                if(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE){
                    viewType = EnumItemViewType.IVT_SAMPLE_NUMBER_HEADER.ordinal();
                }else{
                    viewType = EnumItemViewType.IVT_TIME_HEADER.ordinal();
                }
            } else if ((row == -1) && (column > 0))
                viewType = EnumItemViewType.IVT_DATA_HEADER.ordinal();
            else if (column == -1)
                viewType = EnumItemViewType.IVT_NUMBNER.ordinal();
            else if (column == 0) {
                if(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE){
                    viewType = EnumItemViewType.IVT_SAMPLE_NUMBER.ordinal();
                }else{
                    viewType = EnumItemViewType.IVT_TIME.ordinal();
                }
            } else if (column > 0)
                viewType = EnumItemViewType.IVT_DATA.ordinal();
            return viewType;

        }

        @Override
        public int getViewTypeCount() {
            // Returns 8, the count of constants before IVT_COUNT.
            return EnumItemViewType.IVT_COUNT.ordinal();
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            final View view;

            // The case numbers are the enum ordinals. Cases 2 and 4 share one header builder,
            // because title index 1 already holds the time or sample-number text; any other value
            // throws.
            switch (getItemViewType(row, column)) {
                case 0:
                    view = getNumberHeader(row, column, convertView, parent);
                    break;
                case 1:
                    view = getNumberBody(row, column, convertView, parent);
                    break;
                case 2:
                    view = getTimeSampleHeader(row, column, convertView, parent);
                    break;
                case 3:
                    view = getTimeBody(row, column, convertView, parent);
                    break;
                case 4:
                    view = getTimeSampleHeader(row, column, convertView, parent);
                    break;
                case 5:
                    view = getSampleNumberBody(row, column, convertView, parent);
                    break;
                case 6:
                    view = getDataHeader(row, column, convertView, parent);
                    break;
                case 7:
                    view = getDataBody(row, column, convertView, parent);
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }
            return view;
        }

        /**
         * Shows the first title, "#", in the corner cell.
         */
        private View getNumberHeader(int row, int column, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_table_header_first, parent, false);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(mHeadrTitles.get(0));
            return view;
        }

        private View getTimeSampleHeader(int row, int column, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_table_header_first, parent, false);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(mHeadrTitles.get(1));
            return view;
        }

        private View getDataHeader(int row, int column, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_table_header, parent, false);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(mHeadrTitles.get(column + 1));
            // Column c is branch c - 1, and its header takes that branch's plot color.
            view.setBackgroundColor(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(column-1).getPlotColor());
            return view;
        }

        private View getNumberBody(int row, int column, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(row ));
            return view;
        }

        /**
         * Shows the first branch's x value at this row with three decimals; the text is set only
         * when that branch has data and the row lies within it.
         */
        private View getTimeBody(int row, int column, View convertView, ViewGroup parent) {
            View timeView = convertView;

            if (timeView == null) {
                timeView = getActivity().getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }

            // Time is always read from branch 0, so every row's time comes from the first branch
            // even when others are longer.
            if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().size() > 0) {
                if ((DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(0).getData() != null) &&
                        (row >= 0) && (row < DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(0).getData().size())) {
                    Entry dataEntry = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(0).getData().getAt(row);
                    ((TextView) timeView.findViewById(android.R.id.text1)).setText(String.format("%.03f", dataEntry.getX()));
                }
            }

            return timeView;
        }

        /**
         * Same lookup as the time cell, but the x value is cut to an int and shown as a whole
         * sample number, so 7.0 shows as 7.
         */
        private View getSampleNumberBody(int row, int column, View convertView, ViewGroup parent) {
            View sampleNumberBodyView = convertView;

            if (sampleNumberBodyView == null) {
                sampleNumberBodyView = getActivity().getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }

            if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().size() > 0) {
                if ((DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(0).getData() != null) &&
                        (row >= 0) && (row < DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(0).getData().size())) {
                    Entry dataEntry = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(0).getData().getAt(row);
                    ((TextView) sampleNumberBodyView.findViewById(android.R.id.text1)).setText(String.format("%d", (int) dataEntry.getX()));
                }
            }

            return sampleNumberBodyView;
        }

        /**
         * Binds one editable value cell. The row is clamped to the branch's last entry: a branch
         * with 10 entries asked for row 14 shows entry 9. An empty branch gives index -1, a blank
         * cell and a tag row of -1 that the listeners skip. The branch's data must be non-null,
         * since its size is read.
         */
        private View getDataBody(final int row, final int column, View convertView, ViewGroup parent) {
            final DataBranch dataBranch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches().get(column-1);
            final SensorData data = dataBranch.getData();
            final int rowIndex = Math.min(row, data.size()-1);
            final Entry dataEntry = rowIndex >= 0 ? data.getAt(rowIndex) : null;
            View view = convertView;

            DefaultFunctionProps props = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();

            // Listeners are attached only when a new view is inflated. The branch and row they use
            // come from the tag set below on each bind.
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_table, parent, false);

                final EditText ediText = (EditText)view.findViewById(android.R.id.text1);
                // While a run is active the cell gives up focus at once, so values cannot be
                // edited during a run.
                ediText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(DataManager.sharedInstance().getActiveExperiment().getIsRunning()){
                            v.clearFocus();
                            return;
                        }
                        if(hasFocus){
                            // A focused cell turns red and posts a value selection for its branch
                            // and row; the -1 passed after them goes unchanged into the selection
                            // data.
                            mGotFocus = true;
                            ediText.setTextColor(Color.RED);
                            // The tag holds the branch and row index, set on each bind below.
                            Object[] bound = (Object[])((EditText)v).getTag();
                            // A row of -1 marks an empty branch, so no selection is posted for it.
                            if((Integer)bound[1] >= 0){
                                DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(Notifications.DataBranchValueWasSelectedNotification.toString(),  new CursorSelectionData((DataBranch)bound[0], (Integer)bound[1], -1)); 
                            }
                        }else{
                            // Losing focus turns the text black again and posts a null selection.
                            mGotFocus = false;
                            ediText.setTextColor(Color.BLACK);
                            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(Notifications.DataBranchValueWasSelectedNotification.toString(), null); 
                        }
                    }
                });

                // Checks each edit as it is typed and stages it; nothing is written to the branch
                // until the layout listener sees the keyboard close.
                ediText.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged(Editable editalbe) {
                        // Binding calls setText while the cell is not focused, so this check keeps
                        // those calls from staging an edit.
                        if(!ediText.hasFocus()){
                            return;
                        }
                        final Object[] bound = (Object[])ediText.getTag();
                        final DataBranch boundBranch = (DataBranch)bound[0];
                        final int boundRow = (Integer)bound[1];
                        if(boundRow < 0){
                            return;
                        }
                        final Entry boundEntry = boundBranch.getData().getAt(boundRow);
                        // Non-empty text that AppUtils accepts as a number is parsed and checked
                        // against the branch's sensor bounds for its measurement and view index.
                        if(editalbe.toString().length() != 0 && AppUtils.isValidNumber(editalbe.toString())){
                            mUpdateValue = Float.MAX_VALUE;
                            float newValue = Float.valueOf(editalbe.toString());
                            String errorMsg = AppUtils.checkBoundForSensor(getActivity().getResources(), 
                                    boundBranch.getConnectedSensorParameters().getSensorInfoClone(false),
                                    boundBranch.getMeasurementIndex(), boundBranch.getViewIndex(), newValue);
                            // An empty message means the value passed the bound check, so it is
                            // staged for this branch and row.
                            if(errorMsg.length() == 0){
                                mUpdateValue = newValue;
                                mUpdateDataBranch = boundBranch; 
                                mUpdateIndex = boundRow;
                            }else{
                                // A failed check clears the staging, so closing the keyboard
                                // writes nothing.
                                mUpdateValue = Float.MAX_VALUE;
                                mUpdateDataBranch = null;
                                mUpdateIndex = -1;
                                final String message = errorMsg;
                                // Shows the error on the UI thread and puts the entry's old y back
                                // in the cell. If the cell still has focus, that setText runs this
                                // watcher again with the old value.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                                        .setMessage(message).setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int whichButton) {}
                                        });
                                        if(b != null){
                                            b.show();
                                        }
                                        ediText.setText(String.format("%.03f", boundEntry.getY()));
                                    }
                                });  
                            }
                        }else{
                            // Empty or non-numeric text stages the entry's current y, so closing
                            // the keyboard leaves the value unchanged.
                            mUpdateValue = boundEntry.getY();
                            mUpdateDataBranch = boundBranch; 
                            mUpdateIndex = boundRow;
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    }
                });
            }

            ((EditText)view.findViewById(android.R.id.text1)).setTag(new Object[]{dataBranch, Integer.valueOf(rowIndex)});
            ((EditText)view.findViewById(android.R.id.text1)).setText(dataEntry != null ? String.format("%.03f", dataEntry.getY()) : "");
            ((EditText)view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);

            // Colors cells in a cursor's column. With both cursors on one column, rows from start
            // to end inclusive take the plot color: branch1Index = branch2Index = 2, start 3 and
            // end 6 color rows 3 to 6 of column 2. With two different columns, only rows start and
            // end are colored, in both columns, and the rest stay white.
            if (props.branch1Index == column || props.branch2Index == column) { 
                if (props.branch2Index == props.branch1Index) { 
                    if ((rowIndex >= props.startIndex) && (rowIndex <= props.endIndex)) { 
                        ((EditText)view.findViewById(android.R.id.text1)).setBackgroundColor(dataBranch.getPlotColor());
                    }
                } else if ((rowIndex == props.startIndex) || (rowIndex == props.endIndex)) { 
                    ((EditText)view.findViewById(android.R.id.text1)).setBackgroundColor(dataBranch.getPlotColor());
                } else
                    ((EditText)view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);
            }

            return view;
        }
    }

    @Override
    public void onPreExecute() {

    }
    @Override
    public void doInBackground(float progress) {

    }
    @Override
    public void onProgress(int progress) {

    }
    /**
     * Redraws the grid and tool buttons once the calculation task finishes; the task's other
     * callbacks do nothing here.
     */
    @Override
    public void onPostExecute() {
        notifyDataSetChanged();
    }
}
