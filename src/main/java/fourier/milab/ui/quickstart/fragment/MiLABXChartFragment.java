package fourier.milab.ui.quickstart.fragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.YAxis;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.libui.annotanionView.AnnotationView;
import fourier.libui.segment.SegmentedGroup;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.CursorSelectionData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.Models.ChartModel;
import fourier.milab.ui.quickstart.views.MiLABXLineChartMarker;
import fourier.milab.ui.utils.AppUtils;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/// <summary>
/// Class that represents a specific quick start chart screen.<br>
/// This class is responsible of showing a chart.
/// </summary>
public class MiLABXChartFragment extends Fragment implements LoggerEventHandler.onSensorDidSelected_Listener,
        MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener, OnChartGestureListener, OnChartValueSelectedListener,
        OnDrawListener, LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onShuttingDown_Listener, LoggerEventHandler.onStopAck_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener, LoggerEventHandler.onTimingPacketArrived_Listener,
        LoggerEventHandler.onTimingRunAcked_Listener {

    private boolean isButtonClicked = false;
    private int startTouchX = 0, startTouchY = 0;
    /// <summary>
    ///  TAG the name of the class for print or show log/warning/error.
    /// </summary>
    private final static String TAG = "MiLABXChartFragment";

    /**
     * This multiplier is static, so every chart fragment instance shares the same value.
     */
    static float mXValueMultiplier = 1.0F;

    AnnotationView mAnnotaionView;
    /// <summary>
    /// Dialog id.
    /// </summary>
    public final static int DIALOG_ID = 0;

    /// <summary>
    /// Toggle button for selecting left axis view of LineChart.
    /// </summary>
    SegmentedGroup mLeftSegmentedGroup;

    /// <summary>
    /// Toggle button for selecting right axis view of LineChart.
    /// </summary>
    SegmentedGroup mRightSegmentedGroup;

    /// <summary>
    /// ImageView object for selecting shareToCompare.
    /// </summary>
    ImageView mShareToCompare;

    /// <summary>
    /// Button for selecting left axis view settings.
    /// </summary>
    ImageButton mLeftAxisSettingsButton;
    private int offsetX, offsetY;
    /// <summary>
    /// Button for selecting right axis view settings.
    /// </summary>
    ImageButton mRightAxisSettingsButton;

    /// <summary>
    /// LinearLayout object for share to compare.
    /// </summary>
    LinearLayout mShareToCompareLayout;

    /// <summary>
    /// LinearLayout object for the prediction message.
    /// </summary>
    LinearLayout mPredictionMessage;

    /// Sampling rate unit.
    int mSamplingRateUnit;
    LinearLayout mAnnotation;
    LinearLayout mManualSamplingLayout;

    /// <summary>
    /// ListView for view left axis list.
    /// </summary>
    SwipeMenuListView mLeftAxisListView;

    /// <summary>
    /// ListView for view right axis list.
    /// </summary>
    SwipeMenuListView mRightAxisListView;

    /// <summary>
    /// The model for set ListView adapter.
    /// </summary>
    BaseSwipListAdapter mLeftAxisListViewAdapter;

    /// <summary>
    /// The model for set ListView adapter.
    /// </summary>
    ListViewAdapter mRightAxisListViewAdapter;

    /// <summary>
    /// Chart object for showing chart.
    /// </summary>
    CombinedChart mChart;

    /// <summary>
    /// Layout object
    /// </summary>
    View mContentView;

    /**
     * This is a fixed ratio shared by all instances of the fragment.
     */
    private final static float RATIO = (float) 0.5;

    /// <summary>
    /// Statistics dialog.
    /// </summary>
    AlertDialog mStatisticsDialog = null;

    boolean isSetScaleLeft = false, isSetScaleRight = false;

    /**
     * The visible X range starts at 10 units beginning at X = 0.
     */
    private float mVisibleXRangeMaximum = (float) 10.0;

    private float mXMin = (float) 0.0;

    OnDrawPredicationListener mDrawPredicationListener = new OnDrawPredicationListener();

    Typeface mTfRegular;

    /// <summary>
    /// Graphic font for custom text.
    /// </summary>
    Typeface mTfLight;

    /// <summary>
    /// Whether a bar graph is currently displayed.
    /// </summary>
    boolean mIsBarGraph = false;

    /// <summary>
    /// Branches that are assigned to the left axis of the current folder.
    /// </summary>
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();

    /// <summary>
    /// Branches that are assigned to the right axis of the current folder.
    /// </summary>
    LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<>();

    /// <summary>
    /// Primary branch of left axis.
    /// </summary>
    MiLABXDataBranch mLeftAxisPrimary;

    /// <summary>
    /// Primary branch of right axis.
    /// </summary>
    MiLABXDataBranch mRightAxisPrimary;

    /// <summary>
    /// Which folder should be showed in the current chart.
    /// </summary>
    int folderIndex = 0;

    /// <summary>
    /// Which view should be showed in the current chart.
    /// </summary>
    int viewIndex = 0;

    /// <summary>
    /// Data branch of the current isDisplay X axis.
    /// </summary>
    MiLABXDataBranch mDisplayXAxisBranch;

    /// <summary>
    /// Chart model.
    /// </summary>
    ChartModel mModel;

    /// <summary>
    /// RATE OF EXPERIMENT
    /// </summary>
    private EnumExperimentRate experimentRate;

    /// <summary>
    /// enum that responsible for plot style [lines, scatter, Line and Points]
    /// </summary>
    enum EnumPlotType {
        eLine,
        eScatter,
        eLineAndPoints,

        ;
    }

    /**
     * The plot style is stored as an ordinal, so reordering EnumPlotType changes the meaning of
     * stored values.
     */
    int leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
    int rightAxisPlotStyle = EnumPlotType.eLine.ordinal();

    Rect mVisibleRect = new Rect();

    /**
     * This flag starts as true, so logger events are handled by default.
     */
    boolean isShoudHandleToLogger = true;


    ILineDataSet mPredictionDataSet = null;

    boolean mbCanDrawLine = false;

    /**
     * These are the logger events this fragment handles; each one matches a listener interface it
     * implements.
     */
    private LoggerEventHandler.LoggerEvent[] communicationEvents = {
            LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT
    };

    /**
     * Sensor selection is the only user interaction event this fragment handles.
     */
    private LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = {
            LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED
    };

    /**
     * Two marker slots are kept, one for each chart marker.
     */
    MiLABXLineChartMarker[] markers = new MiLABXLineChartMarker[2];

    // ======================= Chart Fragment Observe notification actions =======================

    /// <summary>
    ///  Observer for updating <c>ChartsView</c> when prediction was started
    ///  in the experiment.
    /// </summary>
    Observer mObserver_ExperimentPredictionDidStartNotification = new Observer() {
        public void update(Observable observable, Object data) {
            resetYAxis();
            ChartHandler.predictionChart(MiLABXChartFragment.this, true);
            // While prediction is active, the right axis list is emptied. Its adapter and swipe
            // menu are both removed so no stale rows remain.
            mRightAxisListViewAdapter = null;
            mRightAxisListView.setAdapter(mRightAxisListViewAdapter);
            mRightAxisListView.setMenuCreator(null);
            mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
            mChart.highlightValues(null);
            // Tapping is disabled during prediction, and existing highlights are cleared first so
            // none stay on screen.
            mChart.setHighlightPerTapEnabled(false);

        }
    };

    /// <summary>
    ///  Observer  for updating <c>UIView</c> when prediction was canceled
    /// in the experiment
    /// </summary>
    Observer mObserver_ExperimentPredictionDidCanceledtNotification = new Observer() {
        public void update(Observable observable, Object data) {
            resetYAxis();
            ChartHandler.lineChart(MiLABXChartFragment.this, true, true);
            mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
            mChart.highlightValues(null);
            mChart.setHighlightPerTapEnabled(false);

            // The shared prediction set is emptied and then released, so the next prediction
            // starts from a new set.
            if (mPredictionDataSet != null) {
                mPredictionDataSet.clear();
                mPredictionDataSet = null;
            }

            // Only left-axis branches are cleared here. Their own prediction sets are emptied but
            // kept attached to the branch.
            for (MiLABXDataBranch branch : mLeftAxisList) {
                ILineDataSet ds = branch.getPredictionDataSet();
                if (ds != null) {
                    ds.clear();
                }
            }
        }
    };

    /// <summary>
    ///  Observer for updating <c>ChartsView</c> when prediction is run
    ///  in the experiment.
    /// </summary>
    Observer mObserver_ExperimentPredictionDidRunNotification = new Observer() {
        public void update(Observable observable, Object data) {
            resetYAxis();
            ChartHandler.predictionChart(MiLABXChartFragment.this, true);
            mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
            mChart.highlightValues(null);
            mChart.setHighlightPerTapEnabled(false);
            // The right adapter is set before the left one, after the chart has been switched to
            // prediction mode.
            setRightYAsixListAdapter();
            setLeftYAsixListAdapter();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when new experiment is initialized.
    /// </summary>
    Observer mObserver_NewExperimentNotification = new Observer() {
        public void update(Observable observable, Object data) {
            // Data is cleaned before unsubscribing, while the handlers it may rely on are still
            // registered.
            cleanData();
            unsubscribeAll();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when VideoSync state was changed.
    /// </summary>
    Observer mObserver_VideoSyncStateChangedNotification = new Observer() {
        public void update(Observable observable, Object data) {
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // A folder index with no matching folder leaves the chart's sync state unchanged.
            if (folder == null) return;
            boolean isVideoSync = folder.isVideoSynActive;

            mChart.mIsSyncOn = isVideoSync;
            if (isVideoSync) {
                // With sync on, any index highlights are dropped and replaced by a single sync
                // highlight at the origin. With sync off, the sync highlight is removed.
                if (mChart.mIndicesToHighlight != null) mChart.mIndicesToHighlight = null;
                mChart.mSyncHighlighted = new Highlight(0, 0, 0);
            } else mChart.mSyncHighlighted = null;

            /* chart isn't notified bound automatically for horizontal - top offsets changed */
            /* take care of this bound by yourself */
            /* It is required to update chart view port process */
            mChart.resetViewPortOffsets();
            // Passing the chart's current width and height with a zero old size makes it rerun its
            // size handling. The offsets reset just above only take effect in the viewport after
            // this, so this call must come before notifyDataSetChanged and invalidate.
            mChart.onSizeChanged(mChart.getWidth(), mChart.getHeight(), 0, 0);
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when finish saving experiment
    ///  in archive.
    /// </summary>
    Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        public void update(Observable observable, Object data) {
            // check if current experiment was reset, if yes reset the functions settings for current folder
            if (MiLABXDataHandler.AppData.getActiveExperiment() != null && MiLABXDataHandler.AppData.getActiveExperiment().getIsNeedReset()) {
                MiLABXFunctionSettingsTemplate.DefaultFunctionProps defaultFunctionProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDefaultFunctionProps();
                // A value of -1 in each of these fields marks that no branch and no start or end
                // index has been chosen. This makes the function settings start blank for the
                // reset experiment.
                defaultFunctionProps.branch1Index = -1;
                defaultFunctionProps.branch2Index = -1;
                defaultFunctionProps.startIndex = -1;
                defaultFunctionProps.endIndex = -1;

                notifyDataSetChanged();
            }
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when delete experiment
    ///  from archive.
    /// </summary>
    Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when finish loading experiment
    ///  from archive.
    /// </summary>
    Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when error in loading a experiment
    ///  from archive.
    /// </summary>
    Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when delete folder
    ///  from archive.
    /// </summary>
    Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when adding folder
    ///  from archive.
    /// </summary>
    Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when delete branch
    ///  from archive.
    /// </summary>
    Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when adding branch
    ///  from archive.
    /// </summary>
    Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when finish loading folder
    ///  from archive.
    /// </summary>
    Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when error in loading a folder
    ///  from archive.
    /// </summary>
    Observer mObserver_ErrorLoadFolderFromArchiveNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when load (but not yet finished) a external experiment.
    /// </summary>
    Observer mObserver_LoadExternalExperimentNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when load (aka. finished) a external experiment.
    /// </summary>
    Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        public void update(Observable observable, Object data) {
            notifyDataSetChanged();
        }
    };

    /// <summary>
    /// Observer called when a branch value was changed.<br>
    /// Clears the highlights and refreshes the chart.
    /// </summary>
    Observer mObserver_DataBranchValueWasChangedNotification = new Observer() {
        public void update(Observable observable, Object data) {
            // Changes that arrive while the fragment is not resumed are ignored, and no refresh is
            // queued for later.
            if (!MiLABXChartFragment.this.isResumed())
                return;

            // Both highlight slots are cleared in place, so the returned array must hold at least
            // two entries. A null array means there is nothing to clear.
            Highlight[] highlights = mChart.getHighlighted();
            if (highlights != null) {
                highlights[0] = null;
                highlights[1] = null;
            }
            notifyDataSetChanged();
        }
    };

    /// <summary>
    /// Observer called when a branch value was selected.<br>
    /// Highlights the selected cursor point on the chart.
    /// </summary>
    Observer mObserver_DataBranchValueWasSelectedNotification = new Observer() {
        public void update(Observable observable, Object data) {

            // Selections made while the fragment is not resumed are dropped, so the chart is not
            // refreshed for them.
            if (!MiLABXChartFragment.this.isResumed())
                return;

            AppUtils.Log_application_warning(MiLABXChartFragment.this.getActivity(),
                    "[_FUNCTIONS_] <mObserver_DataBranchValueWasSelectedNotification>" +
                            " ------------ mChartFragment = " + MiLABXChartFragment.this.hashCode() + " " +
                            "index = " + folderIndex);

            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (data != null && data instanceof CursorSelectionData) {
                CursorSelectionData selectedData = (CursorSelectionData) data;
                // Sampling type 3 is drawn as a bar chart and gets no cursor highlight. The chart
                // is still refreshed below.
                if (folder.getSamplingType() != 3) {
                    Highlight highlights[] = mChart.getHighlighted();
                    if (highlights != null) {
                        highlights[0] = null;
                        highlights[1] = null;
                    }

                    int index = mLeftAxisList.indexOf(selectedData.getBranch());
                    int rIndex = mRightAxisList.indexOf(selectedData.getBranch());
                    // When the branch is on both lists, its left-axis position wins. After this,
                    // rIndex is the branch's position in whichever axis list holds it. A negative
                    // value means the branch is on neither axis, and nothing is highlighted.
                    if (index >= 0) rIndex = index;
                    if (rIndex >= 0) {
                        // If reading the cursor point or converting it throws, the catch below
                        // drops only this selection. notifyDataSetChanged still runs afterwards.
                        try {
                            YAxis.AxisDependency dependency = (index >= 0) ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT;
                            float x = selectedData.getBranch().getData().getAt(selectedData.getFirstCursor()).getX();
                            float y = selectedData.getBranch().getData().getAt(selectedData.getFirstCursor()).getY();
                            // The pixel position returned here is not kept. The highlight below is
                            // built from the raw x and y values.
                            mChart.getPixelForValues(x, y, dependency, rIndex);

                            // The data set index is the branch's position among all the folder's
                            // branches, not its position within the axis list. Using the axis list
                            // position would highlight the wrong data set.
                            int branchIndex = folder.getDataBranches().indexOf(selectedData.getBranch());
                            Highlight setHighlight = new fourier.chart.highlight.Highlight(x, y, branchIndex);
                            setHighlight.setDataIndex(0);
                            setHighlight.setDataSetIndex(branchIndex);
                            mChart.highlightValue(setHighlight);
                        } catch (Exception e) {
                            // the selection is skipped when the point cannot be resolved
                        }
                    }
                }
                notifyDataSetChanged();
            } else if (data == null) {
                Highlight[] highlights = mChart.getHighlighted();
                if (highlights != null) {
                    highlights[0] = null;
                    highlights[1] = null;
                }
            }

            mChart.notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when finish load experiment to compare.
    /// </summary>
    Observer mObserver_FinishLoadCompareExperimentNotification = new Observer() {
        public void update(Observable observable, Object data) {
            // Turning compare mode on gives the chart a vertical highlight at the origin, which it
            // can move later.
            mChart.mIsShareToCompare = true;
            mChart.verticalHighLight = new Highlight(0, 0, 0);
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when shared preferences
    ///  was changed.
    /// </summary>
    Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
        public void update(Observable observable, Object data) {
            if (!MiLABXChartFragment.this.isResumed())
                return;

            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // Only folders that are empty while no run is in progress are rebuilt. A chart that
            // has data, or whose run is active, keeps its current layout when preferences change.
            if (folder != null && folder.isEmpty() && !MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
                mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);

                resetYAxis();
                // check if we have bar/scatter/line chart (bar ==3)
                if (folder.getSamplingType() == 3) {
                    ChartHandler.barChart(MiLABXChartFragment.this, true);
                    mLeftAxisSettingsButton.setVisibility(View.GONE);
                    mRightAxisSettingsButton.setVisibility(View.GONE);
                } else {
                    ChartHandler.lineChart(MiLABXChartFragment.this, true, true);
                    mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
                    // While prediction is on, the right axis holds no branches, so its settings
                    // button stays hidden.
                    if (!folder.getIsPredictionOn())
                        mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                    else mRightAxisSettingsButton.setVisibility(View.GONE);
                }
            }
        }
    };

    public void onErrorExecute(Integer errCode) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.app_name));
        // Error code 4 shows the not-enough-indexes message. Every other code shows the generic
        // error.
        if (errCode.intValue() == 4)
            builder.setMessage(R.string.app_function_error_not_enough_indexes_on_branch);
        else
            builder.setMessage(R.string.app_function_error_unknown);
        builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // A FunctionCalcError notification is posted only when the close button is
                        // pressed. Closing the dialog any other way posts nothing.
                        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FunctionCalcError.toString(), null);
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }
}
