/*
 * Shows one data folder of the active experiment as a table with a fixed header row and a fixed
 * number column, and lets the user select and edit values in it. The fragment listens to logger
 * events (run start, run end, stop acknowledgement, data and timing packets), to
 * notification-center observers and to function-calculation callbacks. Nearly every path ends in
 * the fragment's notifyDataSetChanged, which rebuilds the header titles and asks the inner adapter
 * to redraw. The adapter turns each (row, column) position into a cell kind and then into a view
 * built from the folder's branches. During a non-manual run only the newest RT_ROW_NUMBER samples
 * are shown, by shifting row indices. subscribeAll adds logger listeners and most observers only
 * when this folder is the experiment's last one, and unsubscribeAll removes all of them again.
 */
package fourier.milab.ui.quickstart.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.chart.data.Entry;
import fourier.libui.tableview.TableFixHeaders;
import fourier.libui.tableview.adapters.BaseTableAdapter;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.CursorSelectionData;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Callbacks that touch views are posted with runOnUiThread. Most logger callbacks first return
 * early when the fragment has no activity or the logger reports a snapshot run.
 */
public class MiLABXTableFragment extends Fragment
        implements MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener, LoggerEventHandler.onSensorDidSelected_Listener,
        LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onComFailed_Listener, LoggerEventHandler.onGoodByeSent_Listener,
        LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onShuttingDown_Listener,
        LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onDataPacketArrived_Listener,LoggerEventHandler.onTimingPacketArrived_Listener,
        LoggerEventHandler.onTimingRunAcked_Listener
{
    static final String TAG = MiLABXTableFragment.class.getCanonicalName();

    /**
     * Set to true at the end of onViewCreated and back to false in onDetach. setHeadrTitles does
     * nothing while it is false, so no titles are built before the view, adapter and listeners
     * exist.
     */
    private boolean attached = false;


    /**
     * how many rows in table to be redraw (in real time)
     */
    private static final int RT_ROW_NUMBER = 20;

    /**
     * The same array goes to both registerCommunicationListener and
     * unregisterCommunicationListener, so the set of events added and the set removed always
     * match.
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
            LoggerEventHandler.LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT
    };

    /**
     * Time in ms of the last refresh caused by a data packet in a non-manual run. onRunStarted
     * sets it to now and onRunEnded clears it to 0. onDataPacketArrived compares against it to
     * allow at most one refresh per 250 ms.
     */
    private long lastTimeSentChangesFromData = 0; // <-- ms

    /**
     * Passed unchanged to both the register and unregister calls for user-interaction events, so
     * the sensor-selection listener is removed exactly as it was added.
     */
    LoggerEventHandler.LoggerUserEvent[] userInteractionEvents =
            new LoggerEventHandler.LoggerUserEvent[] {
                    LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED
            };

    /**
     * Index of the shown folder in the active experiment. newInstance sets it and onCreate
     * restores it from the arguments. Live-data handling and the last-folder subscriptions apply
     * only when it equals getFoldersCount() - 1.
     */
    int folderIndex;

    private boolean mKeyboardShown;

    private final Rect mVisibleRect = new Rect();

    /**
     * Created in onViewCreated and null before that, which is why the posted UI-thread callbacks
     * check it before use.
     */
    private TableFragmentAdapter mBaseTableAdapter;

    /**
     * Branch of the value staged by the cell TextWatcher. It is cleared to null when the typed
     * value fails the sensor bound check.
     */
    private MiLABXDataBranch mUpdateDataBranch;
    /**
     * Value staged by the cell TextWatcher. Float.MAX_VALUE means no valid value is staged. Empty
     * or non-numeric text stages the entry's current Y instead.
     */
    private float mUpdateValue = 0;
    private int mUpdateIndex;
    private TableFixHeaders mTableFixHeaders;
    /**
     * Parent layout passed to newInstance. It is not put in the arguments Bundle, so after the
     * fragment is recreated it is null, and the touch listener checks for that.
     */
    LinearLayout mScrollView;

    /**
     * Cell kinds, returned by getItemViewType as ordinals. IVT_COUNT is a sentinel whose ordinal,
     * 8, is the view type count, so any new kind has to be declared before it.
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
        IVT_COUNT
    }

    /**
     * Mirrors setUserVisibleHint. While it is false, data packets and refreshes are ignored.
     * Becoming visible again triggers a single refresh.
     */
    boolean isVisible = true;

    @Override
    public void onGoodByeSent() {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onStatistics(MiLABXFunctionSettingsTemplate.DefaultFunctionProps fp) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void doInBackground(float index) {

    }

    /**
     * Each timing packet redraws the table and scrolls it down by a fixed 44 pixels on the UI
     * thread. Snapshot runs and a fragment without an activity are skipped.
     */
    @Override
    public void onTimingPacketArrived(CTimingInfo timing_info) {
        Activity activity = getActivity();
        if(activity == null)
            return;

        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
            return;
        }
        activity.runOnUiThread(() -> {
            if(mBaseTableAdapter != null) {
                mBaseTableAdapter.notifyDataSetChanged();
                mTableFixHeaders.scrollBy(0, 44);
            }
        });
    }
    @Override
    public void onTimingRunAcked() {
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
            return;
        }
    }

    @Override
    public void onStatusArrived(CDeviceStatus statusObj) {
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
            return;
        }

    }

    @Override
    public void onShuttingDown() {
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
            return;
        }
    }

    /**
     * Ignored after a logger reset and for snapshot or calibration runs. On the UI thread it
     * subscribes again and starts the throttle window from now, so packets in the first 250 ms do
     * not redraw the table, and then refreshes once.
     */
    @Override
    public synchronized void onRunStarted() {
        Activity activity = getActivity();
        if(activity == null)
            return;

        if (LabmatesHandler.gLoggerWasReseted)
            return;
        if (LoggerEventHandler.sharedInstance().isSnapshotRun()||LoggerEventHandler.sharedInstance().isCalibrationRun())
        {
            return;
        }

        activity.runOnUiThread(()->{
            subscribeAll();
            lastTimeSentChangesFromData = System.currentTimeMillis();
            notifyDataSetChanged();
        });
    }

    /**
     * On the UI thread the steps run in order: redraw with the final data, drop every
     * subscription, scroll back to the top-left cell, and reset the throttle mark to 0. Whether
     * rows stop being capped at RT_ROW_NUMBER depends on the experiment reporting that it is no
     * longer running.
     */
    @Override
    public void onRunEnded() {
        Activity activity = getActivity();
        if(activity == null)
            return;

        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
            return;
        }
        activity.runOnUiThread(()-> {
            notifyDataSetChanged();
            unsubscribeAll();
            mTableFixHeaders.scrollTo(0, 0);
            lastTimeSentChangesFromData = 0;
            LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
            LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        });
    }

    /**
     * Same teardown as onRunEnded (redraw, unsubscribe, scroll to the top), except that it leaves
     * lastTimeSentChangesFromData as it was.
     */
    @Override
    public void onStopAck() {
        Activity activity = getActivity();
        if(activity == null)
            return;

        if (LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }
        activity.runOnUiThread(()-> {
            notifyDataSetChanged();
            unsubscribeAll();
            mTableFixHeaders.scrollTo(0, 0);
            LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
            LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        });
    }

    /**
     * communication failed observer
     *
     * @param reason - reason code
     */
    @Override
    public void onComFailed(EnumCommFailedReason reason) {
        if (getActivity() == null)
            return;
        if (LoggerEventHandler.sharedInstance().isSnapshotRun())
        {
            return;
        }

    }

    /**
     * Data incoming callback
     *
     * @param data_pkt      incoming data
     */
    @Override
    public void onDataPacketArrived(ArrayList<float[]> data_pkt, int data_pkt_time) {
        // the fragment is not visible so ignore this observer
        if (!isVisible)
            return;

        Activity activity = getActivity();
        if(activity == null)
            return;

        if (LoggerEventHandler.sharedInstance().isSnapshotRun()) {
            return;
        }

        // Only the last folder, the one that receives live samples, reacts to packets. Tables for
        // earlier folders keep their contents.
        if (folderIndex != MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1) {
            return;
        }

        // Manual sampling redraws on every packet with no throttle and scrolls by data_pkt_time
        // rows. For example, 35-unit rows at scaled density 2 are 70 px high, so a data_pkt_time
        // of 3 scrolls 210 px.
        if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
            activity.runOnUiThread(() -> {
                if(mBaseTableAdapter != null) {
                    mBaseTableAdapter.notifyDataSetChanged();
                    int scrollByY = mBaseTableAdapter.getHeight(0) * data_pkt_time;
                    mTableFixHeaders.scrollBy(0, scrollByY);
                }
            });
        } else {
            // Packets that arrive within 250 ms of the last refresh are dropped, not queued. For
            // example, after a refresh at t=1000, packets at 1200 and 1250 are skipped, and a
            // packet at 1251 refreshes and moves the mark to 1251.
            long current_time = System.currentTimeMillis();
            if ((current_time - lastTimeSentChangesFromData) <= 250) {
                // data too fast - postpone.
                return;
            }
            // The mark is updated before the refresh is posted, so the packets that follow are
            // measured against this one even while the UI work is still pending.
            lastTimeSentChangesFromData = current_time;

            activity.runOnUiThread(() -> {
                if(mBaseTableAdapter != null) {
                    mBaseTableAdapter.notifyDataSetChanged();
                    int scrollByY = mBaseTableAdapter.getHeight(0) * data_pkt_time;
                    mTableFixHeaders.scrollBy(0, scrollByY);
                }
            });
        }



    }

    /**
     * A sensor being added to or removed from a view changes the columns, so the titles are
     * rebuilt before the refresh. The event's parameters themselves are not used.
     */
    @Override
    public void onSensorDidSelected(ConnectedSensorParameters connectedSensorParameters, int abs_engine_index, int branch_index, int view_index, boolean is_add) {
        Activity activity = getActivity();
        if(activity == null)
            return;
        activity.runOnUiThread(()-> {
            if(mBaseTableAdapter != null) {
                mBaseTableAdapter.setHeadrTitles();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The folder index is also kept in the arguments so it survives recreation; the parent layout
     * is stored in a field.
     */
    public static MiLABXTableFragment newInstance(int folderIndex, LinearLayout linearLayout) {
        MiLABXTableFragment tableFragment = new MiLABXTableFragment();
        tableFragment.folderIndex = folderIndex;
        tableFragment.mScrollView = linearLayout;
        Bundle args = new Bundle();
        // The key "folderIndex" must match the one read in onCreate.
        args.putInt("folderIndex", folderIndex);
        tableFragment.setArguments(args);
        return tableFragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            int j = 0;
        }

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            int j = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument takes priority. The current field value is only the fallback when the key
        // is missing.
        if (getArguments() != null)
            folderIndex = getArguments().getInt("folderIndex", folderIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_table, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.getWindowVisibleDisplayFrame(mVisibleRect);

        mTableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);
        // The adapter reads scaledDensity once, when it is created, so cell sizes follow the font
        // scale in effect at that point.
        mBaseTableAdapter = new TableFragmentAdapter(requireActivity());
        mTableFixHeaders.setAdapter(mBaseTableAdapter);
        // While a finger is on the table, the parent layout is told not to intercept, so drags
        // scroll the table and not the parent. UP or CANCEL hands control back. Returning false
        // lets the table still handle the event itself.
        mTableFixHeaders.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mScrollView != null)
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mScrollView != null)
                            mScrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        subscribeAll();
        // A table shown again for any folder takes the folder's function results again, which
        // onDestroy stopped.
        MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).registerFunctionCalcAsyncTaskListener(this);
        // Set only after the listeners are added, so the setHeadrTitles call just below is the
        // first one that actually builds titles.
        attached = true;

        // The title list is empty until this point, so the table reports no columns before it
        // runs.
        if (mBaseTableAdapter != null) {
            mBaseTableAdapter.setHeadrTitles();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    /**
     * Feeds folder data to TableFixHeaders. Row -1 is the header row and column -1 is the number
     * column. In non-manual folders column 0 is time and column c > 0 shows branch c - 1; in
     * manual folders column c shows branch c. mHeadrTitles has the number-column title first and
     * then one title per column, so column c's title is at index c + 1.
     */
    public class TableFragmentAdapter extends BaseTableAdapter {

        /**
         * Scaled density, so cell sizes grow with the user's font scale as well as the screen
         * density.
         */
        private final float density;

        private ArrayList<String> mHeadrTitles = new ArrayList<>();

        private int mStartIndex = 0;
        private int mEndIndex = 0;

        public TableFragmentAdapter(Context context) {
            density = context.getResources().getDisplayMetrics().scaledDensity;
        }

        /**
         * Function and Fourier-transform branches keep their branch name. Sensor branches whose
         * sensor ID is one of the four colorimeter channels get a fixed localized title. Anything
         * else, including a missing sensor, missing sensor info or a null ID, falls back to the
         * branch name.
         */
        private String tableHeaderTitle(MiLABXDataBranch dataBranch){
            String branchName = dataBranch.getBranchName(true);

            if(dataBranch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION ||
                    dataBranch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM){
                return branchName;
            }

            ConnectedSensorParameters sensor = dataBranch.getConnectedSensorParameters();
            if(sensor != null) {
                if(sensor.getSensorInfoClone(false) != null) {
                    if(sensor.getSensorInfoClone(false).getSensorID() != null) {
                        switch (sensor.getSensorInfoClone(false).getSensorID()) {
                            case EN_COLORIMETER_RED:
                                return getString(R.string.table_header_colorimeter_red);
                            case EN_COLORIMETER_GREEN:
                                return getString(R.string.table_header_colorimeter_green);
                            case EN_COLORIMETER_BLUE:
                                return getString(R.string.table_header_colorimeter_blue);
                            case EN_COLORIMETER_ORANGE:
                                return getString(R.string.table_header_colorimeter_amber);
                            default:
                                return branchName;
                        }
                    }
                }
            }
            return branchName;
        }

        /**
         * Rebuilds the titles from the folder. For example, a non-manual folder with branches A
         * and B gives ["#", Time, A, B], a manual one gives ["#", A, B], and a folderIndex outside
         * the folder list gives ["#", Time].
         */
        private void setHeadrTitles() {
            if (!attached)
                return;

            // The list is cleared first because every refresh calls this method, and appending
            // without clearing would duplicate columns.
            mHeadrTitles.clear();

            String time_text = "#";
            MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // Custom manual sampling replaces "#" with the folder's own title for the number
            // column.
            if ((dataFolder != null) && (dataFolder.getIsCustomManualSampling()))
                time_text = dataFolder.getManualSamplingTitle();

            mHeadrTitles.add(time_text);

            // get titles from folder
            if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() && (folderIndex >= 0)) {
                // Manual sampling has no time column, which is why the branch-index mapping
                // elsewhere uses column rather than column - 1 for these folders.
                if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() != ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
                    time_text = getString(R.string.Time);
                    mHeadrTitles.add(time_text);
                }

                // Titles are added in branch order, matching the column-to-branch mapping in
                // getDataHeader and getDataBody.
                for (MiLABXDataBranch dataBranch : MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches()) {
                    mHeadrTitles.add(tableHeaderTitle(dataBranch));
                }
            } else
                mHeadrTitles.add(getString(R.string.Time));

        }

        /**
         * Every column is 80 scaled units wide, truncated to int. For example, density 2 gives 160
         * px. The cursor observers also use this width to compute horizontal scroll offsets.
         */
        @Override
        public int getWidth(int column) {
            return (int) (80 * density);
        }

        /**
         * Every row is 35 scaled units high, rounded. For example, density 1.5 gives 52.5, which
         * rounds to 53 px. Scroll distances are computed as this height times a row count.
         */
        @Override
        public int getHeight(int row) {
            return Math.round(35 * density);
        }

        /**
         * Skipped when the fragment has no context, so no redraw is started after the fragment has
         * detached.
         */
        @Override
        public void notifyDataSetChanged() {
            if (MiLABXTableFragment.this.getContext() == null) {
                return;
            }
            super.notifyDataSetChanged();
        }

        /**
         * Starts from the folder's getMaxSize. A manual-calculation folder adds rows as described
         * below; for example, a max size of 10 with three non-curve-fit branches gives 12. While
         * running, a non-manual folder is capped at RT_ROW_NUMBER, so 50 samples show as 20 rows,
         * while manual sampling shows every row.
         */
        @Override
        public int getRowCount() {
            int dataCount = 0;
            // Checked first, because every call below indexes the folder list with folderIndex.
            if (folderIndex >= MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount())
                return 0;
            if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getMaxSize() != 0) {
                dataCount = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getMaxSize();
            }


            if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsManualCalculation()) {
                int maxEntries = 0;
                for (MiLABXDataBranch branch : MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches()) {
                    if (branch.isCurveFitFunction())
                        continue;

                    maxEntries++;
                }

                // one extra row per non curve-fit branch, minus one
                dataCount += maxEntries - 1;
            }

            if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
                if (dataFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
                    return dataCount;
                } else {
                    return Math.min(dataCount, RT_ROW_NUMBER);
                }
            }

            return dataCount;
        }

        @Override
        public int getColumnCount() {
            return mHeadrTitles.size();
        }

        /**
         * Position decides the kind: (-1, -1) is the corner, row -1 is the header row, column -1
         * is the number column, and column 0 is the time column unless the folder samples
         * manually, in which case it holds data.
         */
        @Override
        public int getItemViewType(int row, int column) {
            EnumItemViewType type = EnumItemViewType.IVT_DATA;
            MiLABXDataFolder Folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

            // When TableFixHeaders raises its clear flag, the folder's per-column index array is
            // reset before any cell is classified. getDataBody reads that array for
            // manual-calculation folders.
            if(TableFixHeaders.getTableIndexListClearFlag()) {
                Folder.clearCurrentColumnIndexArray(folderIndex);
            }

            if (row == -1 && column == -1) {
                type = EnumItemViewType.IVT_NUMBNER_HEADER;
            } else if (row == -1 && column == 0) {
                if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() && (Folder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE))
                    type = EnumItemViewType.IVT_DATA_HEADER;
                else
                    type = EnumItemViewType.IVT_TIME_HEADER;
            } else if (row == -1 && column > 0) {
                type = EnumItemViewType.IVT_DATA_HEADER;
            } else if (column == -1) {
                type = EnumItemViewType.IVT_NUMBNER;
            } else if (column == 0) {
                if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() && (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE))
                    type = EnumItemViewType.IVT_DATA;
                else
                    type = EnumItemViewType.IVT_TIME;
            } else if (column > 0) {
                type = EnumItemViewType.IVT_DATA;
            }
            return type.ordinal();
        }

        /**
         * Every ordinal that getItemViewType returns is below this count of 8.
         */
        @Override
        public int getViewTypeCount() {
            return EnumItemViewType.IVT_COUNT.ordinal();
        }

        /**
         * Each builder inflates its own layout only when convertView is null, and otherwise
         * rebinds the view it is given.
         */
        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {

            View view = null;
            switch (EnumItemViewType.values()[getItemViewType(row, column)]) {
                case IVT_NUMBNER_HEADER:
                    view = getNumberHeader(row, column, convertView, parent);
                    break;
                case IVT_NUMBNER:
                    view = getNumberBody(row, column, convertView, parent);
                    break;
                case IVT_TIME_HEADER:
                    view = getTimeSampleHeader(row, column, convertView, parent);
                    break;
                case IVT_TIME:
                    view = getTimeBody(row, column, convertView, parent);
                    break;
                case IVT_SAMPLE_NUMBER_HEADER:
                    view = getTimeSampleHeader(row, column, convertView, parent);
                    break;
                case IVT_SAMPLE_NUMBER:
                    view = getSampleNumberBody(row, column, convertView, parent);
                    break;
                case IVT_DATA_HEADER:
                    view = getDataHeader(row, column, convertView, parent);
                    break;
                case IVT_DATA:
                    view = getDataBody(row, column, convertView, parent);
                    break;
                default:
                    // Reached only for IVT_COUNT, which getItemViewType never returns.
                    throw new RuntimeException("wtf?");
            }
            return view;
        }

        /**
         * Header of column 0 in non-manual folders. It always shows title index 1, which
         * setHeadrTitles fills with the time title for those folders. It is focusable and carries
         * a content description for accessibility services.
         */
        private View getTimeSampleHeader(int row, int column, View convertView, ViewGroup parent){
            View view;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_table_header_first, parent, false);
            }
            view = convertView;

            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(mHeadrTitles.get(1));

            convertView.setFocusable(true);
            convertView.setContentDescription("Sample time header");

            return view;
        }

        /**
         * Header of a data column: the title at column + 1, with the branch's plot color as
         * background. For example, in a non-manual folder column 2 shows title index 3 and is
         * colored with branch 1's color.
         */
        private View getDataHeader(int row, int column, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_table_header, parent, false);
            }
            view = convertView;

            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(mHeadrTitles.get((column + 1)));

            if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
                int branchIndex = (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) ? column : (column - 1);
                MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(branchIndex);
                view.setBackgroundColor(dataBranch.getPlotColor());
            }

            convertView.setFocusable(true);
            convertView.setContentDescription("Sensor data header: " + mHeadrTitles.get(column + 1));

            return view;
        }

        /**
         * Corner cell. It shows title index 0, either "#" or the custom manual title, and leaves
         * the view's text as it was when the list is empty.
         */
        private View getNumberHeader(int row, int column, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_table_header_number, parent, false);
            }

            view = convertView;

            if (mHeadrTitles != null) {
                if (mHeadrTitles.size() == 0) {
                } else {
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setText(mHeadrTitles.get(0));
                }
            }
            view.setFocusable(true);
            convertView.setContentDescription("Sample number header");
            return view;
        }

        /**
         * Label in the number column. With custom manual sampling it shows the chosen x-axis value
         * (manual calculation) or the x of branch 0's entry; otherwise it shows the 1-based row.
         * During a non-manual run with 20 or more samples the row is shifted first, so with 50
         * samples row 0 becomes 30 and is labelled 31.
         */
        private View getNumberBody(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_table_number, parent, false);
            }
            MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(0);
            SensorData data = dataBranch.getData();
            if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() && (dataFolder.getSamplingType() != ExperimentSharedPreferences.MANUALSAMPLING_TYPE) && (data.size() >= RT_ROW_NUMBER)) {
                row += data.size() - RT_ROW_NUMBER;
            }


            Entry entry = data.getAt(row);
            if (dataFolder.getIsCustomManualSampling()) {
                if (dataFolder.getIsManualCalculation()) {
                    // manual calc, show selected xaxis values
                    ArrayList<Float> xaxisValues = dataFolder.getXaxisCustomValues();

                    ArrayList<Float> processedValues = dataFolder.getCalculatedXvals();
                    // Only rows within the list of chosen x values get a label.
                    if (xaxisValues.size() > row) {
                        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                        textView.setText(String.valueOf(xaxisValues.get(row)));

                        // The position of the x value in getCalculatedXvals selects the branch
                        // whose plot color and bold style mark the label.
                        if (processedValues.contains(xaxisValues.get(row))) {
                            TextView textView2 = (TextView) convertView.findViewById(android.R.id.text1);
                            textView2.setTextColor(dataFolder.getBranchAtIndex(processedValues.indexOf(xaxisValues.get(row))).getPlotColor());
                            textView2.setTypeface(null, Typeface.BOLD);
                        }
                    }

                } else {
                    if (entry != null) {
                        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                        textView.setText(String.valueOf(entry.getX()));
                    }
                }
            } else {
                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                textView.setText(String.valueOf(row + 1));
            }
            convertView.setFocusable(true);
            return convertView;
        }

        /**
         * Time column: the x of branch 0's entry, with three decimals. While running, the row is
         * clamped to the last sample and then shifted by size - 20 once there are at least 20
         * samples; for example, with 50 samples row 5 becomes 35. An empty branch yields -1, which
         * is raised to 0 and then fails the range check, so the cell is left unchanged.
         */
        private View getTimeBody(int row, int column, View convertView, ViewGroup parent) {
            View view;
            int dataRow = row;
            SensorData myData = null;
            if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(0);
                myData = dataBranch.getData();
                dataRow = Math.min(row, myData.size() - 1);
                if (myData.size() >= RT_ROW_NUMBER) {
                    dataRow += (myData.size() - RT_ROW_NUMBER);
                }
            }
            if (dataRow <= 0)
                dataRow = 0;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }
            view = convertView;

            if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() &&
                    (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().size() > 0) &&
                    (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(0).getData() != null)) {
                if ((dataRow >= 0) && (dataRow < MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches()
                        .get(0).getData().size())) {
                    Entry entry = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches()
                            .get(0).getData().getAt(dataRow);

                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    // Formatted with the default locale, so the decimal separator follows the
                    // device language, unlike the Locale.US data cells.
                    textView.setText(String.format("%.03f", entry.getX()));

                    convertView.setFocusable(true);
                }
            }
            return view;
        }

        /**
         * Shows branch 0's entry x as a whole number, read at the screen row with no run-window
         * shift. Rows outside the data leave the view unchanged.
         */
        private View getSampleNumberBody(int row, int column, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }
            view = convertView;

            if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() &&
                    (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().size() > 0) &&
                    (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(0).getData() != null)) {
                if ((row >= 0) && (row < MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches()
                        .get(0).getData().size())) {
                    Entry entry = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches()
                            .get(0).getData().getAt(row);

                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setText(String.format("%d", (int) entry.getX()));

                    convertView.setFocusable(true);
                }
            }

            return view;
        }

        /**
         * Editable data cell. The branch comes from the column with the same mapping as the
         * headers. The format is one decimal for the UVI sensor and three otherwise. The data row
         * is clamped, then offset for function branches or shifted into the last-20 window for
         * live sensor data. The row, branch, entry and x are stored in the view's tag for the
         * listeners.
         */
        private View getDataBody(int row, int column, View convertView, ViewGroup parent) {
            View view;

            MiLABXDataFolder dataFolderIndex = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

            int index = ( dataFolderIndex.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) ? column : column - 1;
            MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches().get(index);
            SensorData data = dataBranch.getData();

            String format = "%.03f";
            // Any exception while reading the sensor ID, such as a null parameters object, is
            // printed and leaves the three-decimal format.
            try {
                ConnectedSensorParameters connectedSensorParameters = dataBranch.getConnectedSensorParameters();
                EnumSensors sensorID = connectedSensorParameters.getUserSensorId();
                if(sensorID == EnumSensors.MATE_UVI){
                    format = "%.01f";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clamped to the last sample, and to 0 for an empty branch. For example, with 10
            // samples row 14 gives 9.
            int dataRow = Math.min(row, data.size() - 1);
            if (dataRow<=0)
                dataRow= 0;
            if ((dataBranch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION) ||
                    (dataBranch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM)) {
                // Function results begin at table row mStartIndex, so row r reads result r -
                // mStartIndex, replacing the clamped value. For example, mStartIndex 5 and row 7
                // read entry 2. Rows outside mStartIndex..mEndIndex are cleared further down.
                dataRow = row - dataBranch.mStartIndex;
            } else {
                // Live non-manual sensor data with at least 20 samples is shifted the same way as
                // the time and number columns, so all cells in a row refer to the same sample.
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() && (data.size() >= RT_ROW_NUMBER) && (dataFolderIndex.getSamplingType() != ExperimentSharedPreferences.MANUALSAMPLING_TYPE)) {
                    dataRow += data.size() - RT_ROW_NUMBER;
                }
            }

            Entry entry = data.getAt(dataRow);

            // when this branch is the x axis sensor, show the x value of the first other branch
            float x = Float.MIN_VALUE;
            if (dataFolderIndex.getXAxisSensorId() != null && dataFolderIndex.getXAxisSensorId() != EnumSensors.EMPTY) {
                // x stays Float.MIN_VALUE, the "no x" marker checked by the display code and the
                // TextWatcher, unless this branch is the folder's x-axis sensor. For example, with
                // branches [x-axis sensor, B], the x-axis column shows B's x at the same data row.
                if (dataFolderIndex.getXAxisSensorId() == dataBranch.getConnectedSensorParameters().getUserSensorId()) {
                    for (MiLABXDataBranch branch : dataFolderIndex.getDataBranches()) {
                        if (branch.getConnectedSensorParameters().getUserSensorId() == dataFolderIndex.getXAxisSensorId()) {
                            continue;
                        }

                        SensorData sensorData = branch.getData();
                        Entry sDateEntry = sensorData.getAt(dataRow);
                        x = sDateEntry.getX();
                        break;
                    }
                }
            }

            // Listeners are attached only when a cell view is first inflated. They take the
            // branch, entry and x from the tag set on each bind below, so a recycled view works on
            // the value it shows.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_table, parent, false);

                final EditText ediText = (EditText) convertView.findViewById(android.R.id.text1);
                ediText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // During a run, cells cannot be focused. Focus is cleared as soon as it
                        // arrives, so nothing is selected or edited while data is streaming.
                        if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning())
                        {
                            if(hasFocus){
                                v.clearFocus();
                            }
                            return;
                        }

                        // Gaining focus paints the text red and posts the selection. Losing focus
                        // paints it black and posts null, which clears the selection.
                        if (hasFocus) {
                            ediText.setTextColor(Color.RED);
                            // The tag holds the data row and branch set below for this cell.
                            // They identify the selected value.
                            Object[] bound = (Object[]) ((EditText) v).getTag();
                            CursorSelectionData csData = new CursorSelectionData((MiLABXDataBranch) bound[1], (Integer) bound[0], -1);
                            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), csData);
                        } else {
                            ediText.setTextColor(Color.BLACK);
                            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), null);
                        }
                    }
                });

                ediText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Only edits in a focused cell count. The setText calls made while binding
                        // unfocused cells therefore do not stage values.
                        if (!ediText.hasFocus())
                            return;

                        // The branch, entry and x of the value this view shows now.
                        Object[] bound = (Object[]) ediText.getTag();
                        final MiLABXDataBranch dataBranch = (MiLABXDataBranch) bound[1];
                        final Entry entry = (Entry) bound[2];
                        final float finalXValue = (Float) bound[3];

                        // Empty or non-numeric text keeps the entry's current Y, or 0 for a cell
                        // without an entry, as the pending value, so nothing new is staged.
                        if ((s.toString().length() == 0) || !AppUtils.isValidNumber(s.toString())) {

                            mUpdateValue = (entry != null) ? entry.getY() : 0;
                            mUpdateDataBranch = dataBranch;

                            return;
                        }

                        // Marks that nothing valid is staged until the bound check below passes.
                        mUpdateValue = Float.MAX_VALUE;

                        // Commas are removed before parsing, so "1,234.5" is parsed as "1234.5".
                        float fValue = AppUtils.ParseFloatLocale(s.toString().replace(",", ""));
                        int measurementIndex = dataBranch.getMeasurementIndex();
                        int viewIndex = dataBranch.getViewIndex();
                        // An empty result means the value lies within the sensor's bounds for this
                        // measurement and view. Otherwise the result is the message shown to the
                        // user.
                        final String errorString = AppUtils.checkBoundForSensor(getActivity().getResources(), dataBranch.getConnectedSensorParameters().getSensorInfoClone(false),
                                measurementIndex, viewIndex, fValue);
                        if (errorString.length() == 0) {
                            mUpdateValue = fValue;
                            mUpdateDataBranch = dataBranch;
                        } else {
                            mUpdateValue = Float.MAX_VALUE;
                            mUpdateDataBranch = null;

                            // display alert dialog ( on UI thread)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Dialog dialog = DialogUtils.createAlertWithOneButton(getActivity(), getString(R.string.app_name),
                                            errorString, getString(R.string.common_close), null);
                                    if (dialog != null)
                                        if (!dialog.isShowing())
                                            dialog.show();

                                    float newVal = (finalXValue == Float.MIN_VALUE) ? (entry != null ? entry.getY() : 0) : finalXValue;
                                    ediText.setText(String.format("%.03f", newVal));
                                }
                            });
                        }
                    }


                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }
                });
            }

            view = convertView;

            // Stores the mapped data row, not the screen row, with the branch, entry and x the
            // listeners use. The row matches the shifted index used during a run.
            view.findViewById(android.R.id.text1).setTag(new Object[]{dataRow, dataBranch, entry, x});

            // The same folder as dataFolderIndex, fetched again for the manual-calculation and
            // cursor-highlight steps.
            MiLABXDataFolder f = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

            if (f.getIsManualCalculation()) {
                // manual calculation

                ArrayList<Float> xaxisValues = f.getXaxisCustomValues();
                // A row whose chosen x value has no entry in this branch's data set stays blank.
                if (xaxisValues.size() > row && data.getLineDataSet().getEntriesForXValue(xaxisValues.get(row)).isEmpty()) {
                    ((EditText) view.findViewById(android.R.id.text1)).setText("");
                } else {
                    // The value comes from the folder's stored index for this column, not from
                    // row, so it depends on the order in which cells are bound. When that index
                    // points outside the data, the index array is reset. updateCurrentColumnIndex
                    // is then called for the column after each bind.
                    if (data.getAt(f.getCurrentColumnIndex(column)) == null) {
                        f.clearCurrentColumnIndexArray(folderIndex);
                    }
                    int dataColumn = f.getCurrentColumnIndex(column);
                    ((EditText) view.findViewById(android.R.id.text1)).setText(String.format("%.03f", data.getAt(dataColumn) != null ? data.getAt(dataColumn).getY() : 0f));
                    f.updateCurrentColumnIndex(column);

                }
            } else {
                // Function cells show a value only for rows from mStartIndex to mEndIndex,
                // inclusive. Sensor cells show the entry's Y, or the borrowed x, formatted with
                // Locale.US so that a dot is always the decimal separator.
                if ((dataBranch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION) ||
                        (dataBranch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM)) {
                    if (dataBranch.mStartIndex <= row && row <= dataBranch.mEndIndex)
                        ((EditText) view.findViewById(android.R.id.text1)).setText(String.format("%.03f", entry != null ? entry.getY() : 0));
                    else
                        ((EditText) view.findViewById(android.R.id.text1)).setText("");

                } else if (x == Float.MIN_VALUE) {
                    ((EditText) view.findViewById(android.R.id.text1)).setText(String.format(Locale.US, format, (entry != null) ? entry.getY() : 0));
                } else {
                    ((EditText) view.findViewById(android.R.id.text1)).setText(String.format(Locale.US, format, x));
                }
            }

            ((EditText) view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);

            // Cursor highlights, shown only when no run is active. If both cursors are on this
            // cell's branch, every data row from startIndex to endIndex takes the plot color; for
            // example, cursors at 3 and 7 color rows 3 to 7. If the cursors are on different
            // branches, only rows 3 and 7 are colored. The check uses the data row, not the screen
            // row.
            if (!MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                MiLABXFunctionSettingsTemplate.DefaultFunctionProps fp = f.getDefaultFunctionProps();
                if ((fp.branch1Index == index) || (fp.branch2Index == index)) {
                    if (fp.branch2Index == fp.branch1Index) {
                        if ((dataRow >= fp.startIndex) && (dataRow <= fp.endIndex)) {
                            ((EditText) view.findViewById(android.R.id.text1)).setBackgroundColor(dataBranch.getPlotColor());
                        }
                    } else {
                        if ((dataRow == fp.startIndex) || (dataRow == fp.endIndex))
                            ((EditText) view.findViewById(android.R.id.text1)).setBackgroundColor(dataBranch.getPlotColor());
                        else
                            ((EditText) view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);
                    }
                }
            }

            return view;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logger listeners, notification observers and the function-calc listener are removed on
        // destroy, even if a run never ended.
        unsubscribeAll();
    }

    /**
     * Registers in two tiers. Only the last folder gets the logger listeners, the function-calc
     * listener and the cursor, preference, archive and save observers. Every folder gets the
     * value-changed and new-experiment observers. Both onViewCreated and onRunStarted call it.
     */
    public void subscribeAll() {

        if (folderIndex == MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1) {
            LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
            LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).registerFunctionCalcAsyncTaskListener(this);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FirstCursorDidSelectedNotification.toString(), mObserver_FirstCursorDidSelectedNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), mObserver_SecondCursorDidSelectedNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FirstCursorMovingNotification.toString(), mObserver_FirstCursorMoovingNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SecondCursorMovingNotification.toString(), mObserver_SecondCursorMoovingNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FirstCursorDidRemovedNotification.toString(), mObserver_FirstCursorDidRemovedNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SecondCursorDidRemovedNotification.toString(), mObserver_SecondCursorDidRemovedNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);

            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
        }

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
    }

    /**
     * Removes every listener, including ones registered only for the last folder. This is run on
     * stop, run end and destroy.
     */
    public void unsubscribeAll() {

        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        // A folder that is gone, as after a new experiment, has no listener left to remove.
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder != null)
            folder.unregisterFunctionCalcAsyncTaskListener(this);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FirstCursorDidSelectedNotification.toString(), mObserver_FirstCursorDidSelectedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), mObserver_SecondCursorDidSelectedNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FirstCursorMovingNotification.toString(), mObserver_FirstCursorMoovingNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SecondCursorMovingNotification.toString(), mObserver_SecondCursorMoovingNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FirstCursorDidRemovedNotification.toString(), mObserver_FirstCursorDidRemovedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SecondCursorDidRemovedNotification.toString(), mObserver_SecondCursorDidRemovedNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
    }

    /**
     * called when first cursor was selected
     */
    private Observer mObserver_FirstCursorDidSelectedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Ignored unless the fragment is resumed, so a table in the background does not jump.
            if (!isResumed())
                return;

            notifyDataSetChanged();

            MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            MiLABXFunctionSettingsTemplate.DefaultFunctionProps fp = dataFolder.getDefaultFunctionProps();
            // Scrolls so the first cursor's cell is at the top left: one column width per branch
            // index and one row height per start index. For example, at density 2 with branch 1
            // and start 10, the call is scrollTo(160, 700).
            int scrollByX = mBaseTableAdapter.getWidth(0) * fp.branch1Index;
            int scrollByY = mBaseTableAdapter.getHeight(0) * fp.startIndex;
            mTableFixHeaders.scrollTo(scrollByX, scrollByY);
        }
    };

    /**
     * called when second cursor was selected
     */
    private Observer mObserver_SecondCursorDidSelectedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (!isResumed())
                return;

            notifyDataSetChanged();

            MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            MiLABXFunctionSettingsTemplate.DefaultFunctionProps fp = dataFolder.getDefaultFunctionProps();
            // Same as for the first cursor, but using branch2Index and endIndex. For example, at
            // density 2 with branch 0 and end 4, the call is scrollTo(0, 280).
            int scrollByX = mBaseTableAdapter.getWidth(0) * fp.branch2Index;
            int scrollByY = mBaseTableAdapter.getHeight(0) * fp.endIndex;
            mTableFixHeaders.scrollTo(scrollByX, scrollByY);
        }
    };

    /**
     * called when first cursor was deleted
     */
    private Observer mObserver_FirstCursorDidRemovedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Redraws so the removed cursor's highlight disappears. The fragment's
            // notifyDataSetChanged itself skips the redraw when the fragment is hidden or not
            // resumed.
            notifyDataSetChanged();
        }
    };

    /**
     * called when second cursor was deleted
     */
    private Observer mObserver_SecondCursorDidRemovedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * called when first cursor is moving by user
     */
    private Observer mObserver_FirstCursorMoovingNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Fires repeatedly while the cursor is dragged, and each call redraws so the
            // highlighted cells follow the cursor.
            notifyDataSetChanged();
        }
    };

    /**
     * called when second cursor is moving by user
     */
    private Observer mObserver_SecondCursorMoovingNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
           notifyDataSetChanged();
        }
    };

    /**
     * called when branch value was updated
     */
    private Observer mObserver_DataBranchValueWasChangedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
           // Registered for every folder, not only the last one, so an edited value appears in any
           // open table.
           notifyDataSetChanged();
        }
    };

    /**
     * notification arrived when shared preferences was changed
     */
    private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

            if (!isResumed()) {
                return;
            }

            if (arg != null) {
                String keyValue = (String) arg;
                // Only the language preference key causes a redraw. The redraw goes through the
                // adapter directly, not through the fragment's notifyDataSetChanged, so
                // setHeadrTitles is not called here.
                if (keyValue.compareTo("MiLABXLanguagePreferenceKey") == 0) {

                    mBaseTableAdapter.notifyDataSetChanged();
                }
            }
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
            notifyDataSetChanged();
        }
    };

    /**
     * notification arrived when we delete experiment from archive
     */
    private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

            if (!isResumed()) {
                return;
            }

            notifyDataSetChanged();
        }
    };

    /**
     * notification arrived when we delete folder from archive
     */
    private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (!isResumed()) {
                return;
            }

            notifyDataSetChanged();
        }
    };

    /**
     * notification arrived when we add folder to archive
     */
    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

            if (!isResumed())
                return;

            notifyDataSetChanged();
        }
    };

    /**
     * notification arrived when loading an experiment from archive failed
     */
    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (!isResumed()) {
                return;
            }

            notifyDataSetChanged();
        }
    };

    /**
     * notification arrived when loading an experiment from archive finished
     */
    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (!isResumed()) {
                return;
            }

            notifyDataSetChanged();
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
            notifyDataSetChanged();
        }
    };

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

    /**
     * On a new experiment the table redraws and drops its logger listeners. The cursor and archive
     * observers stay registered until unsubscribeAll runs.
     */
    private Observer mObserver_NewExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (!isResumed()) {
                return;
            }

            notifyDataSetChanged();
            LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(MiLABXTableFragment.this, userInteractionEvents);
            LoggerEventHandler.sharedInstance().unregisterCommunicationListener(MiLABXTableFragment.this, communicationEvents);
        }
    };

    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

            if (!isResumed())
                return;

            // After a save, the table redraws only when an active experiment exists and reports
            // that it needs a reset.
            if ((MiLABXDataHandler.AppData.getActiveExperiment() != null) && MiLABXDataHandler.AppData.getActiveExperiment().getIsNeedReset())
                notifyDataSetChanged();
        }
    };

    private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };

    /**
     * Stores the flag that gates data packets and refreshes. Becoming visible redraws once, to
     * show data whose packets were ignored while the table was hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isVisible = isVisibleToUser;
        if (isVisible) {
            notifyDataSetChanged();
        }
    }


    /**
     * A finished function calculation redraws the table to show its results when the fragment is
     * visible and resumed. The folderIndex argument is not compared with this fragment's own
     * index.
     */
    @Override
    public void onPostExecute(int folderIndex) {
        if (isVisible)
            if (isResumed()) {
                notifyDataSetChanged();
            }
    }

    @Override
    public void onErrorExecute(Integer error) {

    }

    /**
     * Lets the function-calc task identify which folder this listener shows.
     */
    @Override
    public int getFolderIndex() {
        return folderIndex;
    }

    /**
     * Central refresh. It does nothing without an activity, while hidden, when not resumed, or
     * before the adapter exists. Otherwise it rebuilds the titles, because branches may have
     * changed, and then redraws. It touches views, so logger callbacks post it with runOnUiThread.
     */
    public void notifyDataSetChanged() {
        if (getActivity() == null) {
            return;
        }

        if (isVisible) {
            if (isResumed()) {
                if (mBaseTableAdapter != null) {
                    mBaseTableAdapter.setHeadrTitles();
                    mBaseTableAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
