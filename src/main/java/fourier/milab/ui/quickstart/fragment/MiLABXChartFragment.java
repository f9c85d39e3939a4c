/*
 * Draws one folder of the active experiment on a CombinedChart as a line, bar, prediction or empty
 * placeholder plot, with legend lists for the branches on the left and right Y axes. Logger
 * callbacks post their work to the UI thread, and there, as in the notification observers,
 * gestures and legend menus, resetYAxis first splits the folder's branches into mLeftAxisList and
 * mRightAxisList and a ChartHandler builder then reads those lists to build axes and data sets.
 * Cursor choices pass between the chart's highlights, two marker views and the folder's default
 * function properties, whose four indices are -1 when nothing is selected. Only the last folder's
 * fragment registers for logger events, in subscribeAll, and the end of a run unsubscribes it
 * again.
 */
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
import android.app.Activity;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import fourier.chart.data.BarData;
import fourier.chart.data.BarLineScatterCandleBubbleData;
import fourier.chart.data.LineData;
import fourier.chart.interfaces.datasets.IBarDataSet;
import fourier.milab.ui.common.data.functions.MiLABXMathFunctions;
import android.util.Pair;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import fourier.chart.components.YAxis.AxisDependency;
import java.util.ArrayList;
import java.util.List;
import android.widget.PopupMenu;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.milab.ui.common.data.SensorData;
import java.util.Collections;
import android.graphics.drawable.ColorDrawable;
import fourier.libui.swipe.SwipeMenuCreator;
import fourier.libui.swipe.SwipeMenuItem;
import fourier.milab.ui.utils.SystemUtils;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import fourier.chart.charts.CombinedChart.DrawOrder;
import fourier.libui.textview.VerticalTextView;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import fourier.chart.data.CombinedData;
import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;
import java.util.Iterator;
import java.util.Map;
import fourier.chart.data.DataSet;
import fourier.chart.listener.ChartTouchListener;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import java.text.DecimalFormat;
import android.graphics.DashPathEffect;
import fourier.chart.components.XAxis;
import fourier.chart.data.BarDataSet;
import fourier.chart.utils.ColorTemplate;
import fourier.chart.utils.Utils;
import fourier.milab.ui.MiLABXApplication;
import android.widget.Button;
import fourier.chart.listener.OnDrawLineChartTouchListener;
import fourier.chart.utils.MPPointD;
import fourier.libui.colorpicker.ColorPickerDialog;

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

    /**
     * True from ACTION_DOWN on the share-to-compare button until the finger moves farther than the
     * system touch slop; ACTION_UP calls shareCompareClicked only while it is still true, so a
     * drag never counts as a click.
     */
    private boolean isButtonClicked = false;
    /**
     * Touch position recorded on ACTION_DOWN, in the button's own coordinates; every later move
     * offsets the button by the finger's distance from this grab point.
     */
    private int startTouchX = 0, startTouchY = 0;
    /// <summary>
    ///  TAG the name of the class for print or show log/warning/error.
    /// </summary>
    private final static String TAG = "MiLABXChartFragment";

    /**
     * Factor that titleForxAxis applies to every X label value. It is static, so all instances of
     * this fragment share it; checkXUnits sets it to 1000 or 60 when the visible X span lies below
     * one unit, and lineChart and dummyLineChart put it back to 1.
     */
    static float mXValueMultiplier = 1.0F;

    /**
     * Table view that shows blood pressure results in two columns; setBloodPressureAnnotaion fills
     * it and resetAnnotaion empties it.
     */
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
    /**
     * Container for annotation content, looked up in onCreateView.
     */
    LinearLayout mAnnotation;
    /**
     * Panel holding the manual grab button. It is shown only for manual sampling, and the button
     * inside is enabled only while the experiment runs.
     */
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

    private final static float RATIO = (float) 0.5;

    /// <summary>
    /// Statistics dialog.
    /// </summary>
    AlertDialog mStatisticsDialog = null;

    /**
     * Whether each side has already had its first scale in the current run. The packet handler and
     * the grab button pass the negated flag as forceStartScale to setScaleForAxis, so the first
     * data on a side gets a starting scale from the sensor range and later data only stretches it;
     * onRunStarted and notifyDataSetChanged during a run set both back to false.
     */
    boolean isSetScaleLeft = false, isSetScaleRight = false;

    /**
     * Width of the X window used for scrolling during a time-based run. While the sample count is
     * below the scrolling threshold it tracks the newest X value; once scrolling starts it stays
     * at its last value, so the window keeps a fixed width. onRunStarted sets it to 0.
     */
    private float mVisibleXRangeMaximum = (float) 10.0;

    /**
     * Left edge of the scrolling X window, recomputed from the newest X value on each packet once
     * scrolling has begun.
     */
    private float mXMin = (float) 0.0;

    /**
     * Touch listener that lets the user draw a prediction line on the chart; it writes into
     * mPredictionDataSet and reads mbCanDrawLine.
     */
    OnDrawPredicationListener mDrawPredicationListener = new OnDrawPredicationListener();

    /**
     * Regular font loaded from the app assets in onCreateView.
     */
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
     * Plot style chosen on the left and right segmented controls, kept as an EnumPlotType ordinal;
     * the chart builders read it to set the mode of each line set on that side.
     */
    int leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
    int rightAxisPlotStyle = EnumPlotType.eLine.ordinal();

    /**
     * Filled in onCreateView with the part of the window that is visible to the user.
     */
    Rect mVisibleRect = new Rect();

    /**
     * Gate checked by onRunStarted: subscribeAll sets it only in the fragment of the last folder
     * and unsubscribeAll clears it, so a fragment that has stopped listening also ignores a run
     * start that still reaches it.
     */
    boolean isShoudHandleToLogger = true;


    /**
     * Prediction line drawn by touch. OnDrawPredicationListener creates it on the first touch,
     * stores it on the first left branch and adds it to the chart's line data; the cancel observer
     * and cleanData empty it and set the field back to null.
     */
    ILineDataSet mPredictionDataSet = null;

    /**
     * Decided on each ACTION_DOWN while the prediction line is still empty: true only when the
     * touch lies at X 0 or more and at most 20 pixels right of X = 0, so a line has to start at
     * the Y axis. ACTION_MOVE adds points only while it is true.
     */
    boolean mbCanDrawLine = false;

    /**
     * Logger events this fragment registers for in subscribeAll and drops in unsubscribeAll; each
     * has a matching listener interface on the class.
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
     * User events registered alongside the logger events; they arrive in onSensorDidSelected.
     */
    private LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = {
            LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED
    };

    /**
     * Marker views for the two cursors, slot 0 for the first and slot 1 for the second.
     * updateMarkers creates each one on first need and adds it to the chart layout; after that it
     * is only shown, refreshed or hidden.
     */
    MiLABXLineChartMarker[] markers = new MiLABXLineChartMarker[2];

    // ======================= Chart Fragment Observe notification actions =======================

    /// <summary>
    ///  Observer for updating <c>ChartsView</c> when prediction was started
    ///  in the experiment.
    /// </summary>
    Observer mObserver_ExperimentPredictionDidStartNotification = new Observer() {
        // Rebuilds the axis lists and switches to the prediction chart. The right legend loses its
        // adapter and swipe menu and only the left settings panel stays open; clearing highlights
        // and turning off tap highlighting stops taps from placing cursors while the prediction is
        // drawn.
        public void update(Observable observable, Object data) {
            resetYAxis();
            ChartHandler.predictionChart(MiLABXChartFragment.this, true);
            mRightAxisListViewAdapter = null;
            mRightAxisListView.setAdapter(mRightAxisListViewAdapter);
            mRightAxisListView.setMenuCreator(null);
            mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
            mChart.highlightValues(null);
            mChart.setHighlightPerTapEnabled(false);

        }
    };

    /// <summary>
    ///  Observer  for updating <c>UIView</c> when prediction was canceled
    /// in the experiment
    /// </summary>
    Observer mObserver_ExperimentPredictionDidCanceledtNotification = new Observer() {
        // Goes back to a plain line chart with both settings panels closed and no cursors, then
        // empties the drawn prediction and the prediction set of every left branch, so no dashed
        // line comes back on a later redraw.
        public void update(Observable observable, Object data) {
            resetYAxis();
            ChartHandler.lineChart(MiLABXChartFragment.this, true, true);
            mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
            mChart.highlightValues(null);
            mChart.setHighlightPerTapEnabled(false);

            // clear() empties the set object itself, which the chart data and the first left
            // branch also hold, before this field lets go of it.
            if (mPredictionDataSet != null) {
                mPredictionDataSet.clear();
                mPredictionDataSet = null;
            }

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
        // Like the prediction start observer, but both legends get fresh adapters and swipe menus
        // instead of the right one being removed.
        public void update(Observable observable, Object data) {
            resetYAxis();
            ChartHandler.predictionChart(MiLABXChartFragment.this, true);
            mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
            mChart.highlightValues(null);
            mChart.setHighlightPerTapEnabled(false);
            setRightYAsixListAdapter();
            setLeftYAsixListAdapter();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when new experiment is initialized.
    /// </summary>
    Observer mObserver_NewExperimentNotification = new Observer() {
        // Empties the chart and drops every subscription except the compare-load observer;
        // onCreateView subscribes again.
        public void update(Observable observable, Object data) {
            cleanData();
            unsubscribeAll();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when VideoSync state was changed.
    /// </summary>
    Observer mObserver_VideoSyncStateChangedNotification = new Observer() {
        public void update(Observable observable, Object data) {
            // Nothing is done when there is no folder at this index.
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (folder == null) return;
            boolean isVideoSync = folder.isVideoSynActive;

            // With sync on, any cursor highlights are dropped and a sync highlight at X = 0 is
            // created, which handlePlaybackProgressChanged moves during playback. With sync off
            // the sync highlight is removed.
            mChart.mIsSyncOn = isVideoSync;
            if (isVideoSync) {
                if (mChart.mIndicesToHighlight != null) mChart.mIndicesToHighlight = null;
                mChart.mSyncHighlighted = new Highlight(0, 0, 0);
            } else mChart.mSyncHighlighted = null;

            /* chart isn't notified bound automatically for horizontal - top offsets changed */
            /* take care of this bound by yourself */
            /* It is required to update chart view port process */
            mChart.resetViewPortOffsets();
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
                // Four -1 values mean no branch and no index range is selected; the refresh
                // follows only when the experiment was flagged for reset.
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
        // This and each archive or external-load observer below only refresh through
        // notifyDataSetChanged, which rebuilds the axis lists and picks the chart type again from
        // the folder.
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
            // Skipped while the fragment is not resumed; notifyDataSetChanged would return early
            // in that state anyway.
            if (!MiLABXChartFragment.this.isResumed())
                return;

            // Both cursor slots of the chart's highlight array are emptied in place before the
            // refresh.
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

            // Ignored unless the fragment is resumed.
            if (!MiLABXChartFragment.this.isResumed())
                return;

            AppUtils.Log_application_warning(MiLABXChartFragment.this.getActivity(),
                    "[_FUNCTIONS_] <mObserver_DataBranchValueWasSelectedNotification>" +
                            " ------------ mChartFragment = " + MiLABXChartFragment.this.hashCode() + " " +
                            "index = " + folderIndex);

            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // A CursorSelectionData places the first cursor on the selected sample; null means the
            // selection was removed and only clears the cursors.
            if (data != null && data instanceof CursorSelectionData) {
                CursorSelectionData selectedData = (CursorSelectionData) data;
                // Event-based folders are drawn as bars and get no cursor here, only the refresh
                // below.
                if (folder.getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                    Highlight highlights[] = mChart.getHighlighted();
                    if (highlights != null) {
                        highlights[0] = null;
                        highlights[1] = null;
                    }

                    // index is the branch's position in the left list and rIndex its position in
                    // the right list. A left position wins, so rIndex ends up as the position
                    // within whichever list holds the branch and dependency names that side: a
                    // branch third on the left gives 2, 2, LEFT; one first on the right and absent
                    // on the left gives -1, 0, RIGHT; a branch on neither side gets no highlight.
                    int index = mLeftAxisList.indexOf(selectedData.getBranch());
                    int rIndex = mRightAxisList.indexOf(selectedData.getBranch());
                    if (index >= 0) rIndex = index;
                    if (rIndex >= 0) {
                        try {
                            YAxis.AxisDependency dependency = (index >= 0) ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT;
                            float x = selectedData.getBranch().getData().getAt(selectedData.getFirstCursor()).getX();
                            float y = selectedData.getBranch().getData().getAt(selectedData.getFirstCursor()).getY();
                            mChart.getPixelForValues(x, y, dependency, rIndex);

                            // The data set index is the branch's position among all the folder's
                            // branches, the same order in which rearrangeLineData puts the
                            // branches' line sets into the chart data.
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

            // The chart is notified in every case, including after the clear for null data.
            mChart.notifyDataSetChanged();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when finish load experiment to compare.
    /// </summary>
    Observer mObserver_FinishLoadCompareExperimentNotification = new Observer() {
        public void update(Observable observable, Object data) {
            // Puts the chart into compare mode with a vertical highlight at the origin.
            mChart.mIsShareToCompare = true;
            mChart.verticalHighLight = new Highlight(0, 0, 0);
            // the left legend becomes the grouped one, with each group's colour picker
            setLeftYAsixListAdapter();
        }
    };

    /// <summary>
    ///  Observer  for updating <c>ChartsView</c> when shared preferences
    ///  was changed.
    /// </summary>
    Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
        public void update(Observable observable, Object data) {
            // Ignored unless the fragment is resumed.
            if (!MiLABXChartFragment.this.isResumed())
                return;

            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // Acts only on an empty folder outside a run, so a preference change redraws the empty
            // axes of the chosen chart type but never replaces a chart that holds data.
            if (folder != null && folder.isEmpty() && !MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
                mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);

                resetYAxis();
                // check if we have bar/scatter/line chart (bar ==3)
                if (folder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                    ChartHandler.barChart(MiLABXChartFragment.this, true);
                    mLeftAxisSettingsButton.setVisibility(View.GONE);
                    mRightAxisSettingsButton.setVisibility(View.GONE);
                } else {
                    ChartHandler.lineChart(MiLABXChartFragment.this, true, true);
                    mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
                    // In prediction mode the right settings button stays hidden because every
                    // branch is placed on the left axis.
                    if (!folder.getIsPredictionOn())
                        mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                    else mRightAxisSettingsButton.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Error callback of the function calculation task. Error code 4 shows the not-enough-indexes
     * message and any other code the generic one; closing the dialog posts FunctionCalcError
     * before dismissing it.
     */
    public void onErrorExecute(Integer errCode) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.app_name));
        if (errCode.intValue() == 4)
            builder.setMessage(R.string.app_function_error_not_enough_indexes_on_branch);
        else
            builder.setMessage(R.string.app_function_error_unknown);
        builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FunctionCalcError.toString(), null);
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

	/**
	 * Index of the folder this fragment shows; it is also sent with the share-to-compare
	 * notification.
	 */
	@Override
	public int getFolderIndex() {
		return this.folderIndex;
	}
    /**
     * Builds and shows the statistics dialog for branchG1 of the given properties, from startIndex
     * to endIndex at the branch's rate. The nine titles get a trailing colon, each figure is shown
     * with three decimals, the sample count as an integer and the rate as its text.
     */
    private void showStatisticsDialog(MiLABXFunctionSettingsTemplate.DefaultFunctionProps dfProps) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View rootView = getLayoutInflater().inflate(R.layout.dialog_statistics,null);
		builder.setView(rootView);
		
		/* settings */
		TextView statistics_title = rootView.findViewById(R.id.statistics_title);
		statistics_title.setText(getResources().getString(R.string.statistics) + ":");
		TextView average_title = rootView.findViewById(R.id.average_title);
		average_title.setText(getResources().getString(R.string.average) + ":");
		TextView median_title = rootView.findViewById(R.id.median_title);
		median_title.setText(getResources().getString(R.string.median) + ":");
		TextView standard_deviation_title = rootView.findViewById(R.id.standard_deviation_title);
		standard_deviation_title.setText(getResources().getString(R.string.standard_deviation) + ":");
		TextView minimum_title = rootView.findViewById(R.id.minimum_title);
		minimum_title.setText(getResources().getString(R.string.minimum) + ":");
		TextView maximum_title = rootView.findViewById(R.id.maximum_title);
		maximum_title.setText(getResources().getString(R.string.maximum) + ":");
		TextView sum_title = rootView.findViewById(R.id.sum_title);
		sum_title.setText(getResources().getString(R.string.sum) + ":");
		TextView area_title = rootView.findViewById(R.id.area_title);
		area_title.setText(getResources().getString(R.string.area) + ":");
		TextView samples_title = rootView.findViewById(R.id.samples_title);
		samples_title.setText(getResources().getString(R.string.samples) + ":");
		TextView rate_title = rootView.findViewById(R.id.rate_title);
		rate_title.setText(getResources().getString(R.string.rate) + ":");
		
		TextView average_value = rootView.findViewById(R.id.average_value);
		TextView median_value = rootView.findViewById(R.id.median_value);
		TextView standard_deviation_value = rootView.findViewById(R.id.standard_deviation_value);
		TextView minimum_value = rootView.findViewById(R.id.minimum_value);
		TextView maximum_value = rootView.findViewById(R.id.maximum_value);
		TextView sum_value = rootView.findViewById(R.id.sum_value);
		TextView area_value = rootView.findViewById(R.id.area_value);
		TextView samples_value = rootView.findViewById(R.id.samples_value);
		TextView rate_value = rootView.findViewById(R.id.rate_value);
				
		MiLABXDataBranch inputBranch = dfProps.branchG1;
		
		// The Statistics object computes every figure when it is constructed; the labels below
		// only read its fields.
		MiLABXMathFunctions.Statistics s = new MiLABXMathFunctions.Statistics(inputBranch, dfProps.startIndex, dfProps.endIndex, inputBranch.getRate());
		
		average_value.setText(AppUtils.Double2String_simple(s.mAverage, 3));
		median_value.setText(AppUtils.Double2String_simple(s.mMedian, 3));
		standard_deviation_value.setText(AppUtils.Double2String_simple(s.mStandardDeviation, 3));
		minimum_value.setText(AppUtils.Double2String_simple(s.mMin, 3));
		maximum_value.setText(AppUtils.Double2String_simple(s.mMax, 3));
		sum_value.setText(AppUtils.Double2String_simple(s.mSum, 3));
		area_value.setText(AppUtils.Double2String_simple(s.mArea, 3));
		samples_value.setText(String.valueOf(s.mSamples));
		rate_value.setText(s.mRate.toString());
		
		mStatisticsDialog = builder.create();
		// Setting the view with zero spacing lets the layout fill the dialog to its edges.
		mStatisticsDialog.setView(rootView, 0, 0, 0, 0);
		mStatisticsDialog.show();
		
		// The window size is set after show(): height wraps the content and width comes from the
		// statistics_dialog_width dimension.
		WindowManager.LayoutParams layoutParams = mStatisticsDialog.getWindow().getAttributes();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = (int)getResources().getDimension(R.dimen.statistics_dialog_width);
		mStatisticsDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Called by the function task when statistics are requested for the current selection.
     */
    @Override
    public void onStatistics(MiLABXFunctionSettingsTemplate.DefaultFunctionProps defaultFunctionProps) {
    	showStatisticsDialog(defaultFunctionProps);
    }

	@Override
	public void onPostExecute(int calculationStatus) {
		// The task can finish after the fragment has left its activity; there is then no UI to
		// update.
		if(this.getActivity() == null) {
			return;
		}
		// The rebuild is posted to the UI thread: axis lists, line chart and both legends, then
		// the folder is marked changed and FunctionCalcFinished is posted.
		this.getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {

				resetYAxis();
				ChartHandler.lineChart(MiLABXChartFragment.this, true ,true);
				/* update axis display */
				setRightYAsixListAdapter();
				setLeftYAsixListAdapter();
				MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).setIsChanged(true);

		        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FunctionCalcFinished.toString(), null);
		    }
		});
	}

	/**
     * methods for BP
     *
     */
    public void showBloodPressureinstructions() {
	    // Shows the blood pressure instructions at the top of the window and closes them by itself
	    // after five seconds: a CountDownTimer with 100 ms ticks starts in onShow, and onFinish
	    // dismisses only when the user has not already closed the dialog.
	    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getContext(), R.style.InstructionsAlertDialog);
	    builder.setTitle(getString(R.string.id_BloodPressure));
	    builder.setMessage(getString(R.string.blood_pressure_instruction));
	    builder.setCancelable(true);
	    final androidx.appcompat.app.AlertDialog dialog = builder.create();
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialogInterface) {
	            dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText();

	            /* close the instructions automatically after 5 seconds */
	            CountDownTimer del = new CountDownTimer(5000, 100) {
					@Override
					public void onTick(long l) { }

					@Override
					public void onFinish() {
						if(dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				};
	            del.start();
	        }
	    });
	    dialog.show();
	    dialog.getWindow().setGravity(Gravity.TOP);
    }

	/**
	 * Removes the annotation's positioning rules, its rows and its visibility, so
	 * setBloodPressureAnnotaion can place a fresh table.
	 */
	private void resetAnnotaion() {
		
		RelativeLayout.LayoutParams AnnotaionViewLayoutParams = (RelativeLayout.LayoutParams)mAnnotaionView.getLayoutParams();
		AnnotaionViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		AnnotaionViewLayoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
		AnnotaionViewLayoutParams.removeRule(RelativeLayout.END_OF);
		mAnnotaionView.clearAnnotaion();
		mAnnotaionView.requestLayout();
		mAnnotaionView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the first blood pressure result of this folder: a branch counts when its sensor is
	 * DT_BLOOD_PRESSURE_250_MMHG, or EN_BLOOD_PRESSURE with a stored result. Column 0 holds the
	 * labels and column 1 the values with their unit. Any exception, for example from a missing
	 * folder, is printed and sent to the crash reporter, and the annotation is then hidden as when
	 * no branch matches.
	 */
	public void setBloodPressureAnnotaion() {
		/* set the Annotaion View */
		try {
			for(MiLABXDataBranch branch : MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDataBranches()) {
				if(branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID() == EnumSensors.DT_BLOOD_PRESSURE_250_MMHG ||
						(branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID() == EnumSensors.EN_BLOOD_PRESSURE && branch.isHasBloodPressureResult())) {
					resetAnnotaion();
					mAnnotaionView.setLocation(AnnotationView.AnnotaionLocation.RIGHT_TOP);
					mAnnotaionView.setmNumberOfColumn(2);
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Systolic_Pressure)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getSystolic(), getString(R.string.unit_mmHg)));
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Diastolic_Pressure)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getDiastolic(), getString(R.string.unit_mmHg)));
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Mean_Arterial_Pressure)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getMap(), getString(R.string.unit_mmHg)));
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Pulse)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getPulse(), getString(R.string.unit_mmHg)));
					mAnnotaionView.setVisibility(View.VISIBLE);
					// Only the first matching branch is shown.
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		
		mAnnotaionView.setVisibility(View.INVISIBLE);
	}

    /**
     * MARK: LoggerEventHandler.onTimingRunAcked_Listener callbacks
     *
     */
    @Override
    public void onTimingRunAcked() {
	    // Switches to a bar chart once the logger acknowledges a timing run, except for snapshot
	    // runs; settings buttons and panels are hidden and tap highlighting is off while the bars
	    // collect.
	    Activity a = MiLABXChartFragment.this.getActivity();
		if(a == null) {
			return;
		}

	    a.runOnUiThread(new Runnable() {

		    @Override
		    public void run() {
		    	/* ignore snapshot runs */
		    	if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
		    		return;
		    	}
			    resetYAxis();
			    ChartHandler.barChart(MiLABXChartFragment.this, true);
			    mLeftAxisSettingsButton.setVisibility(View.GONE);
			    mRightAxisSettingsButton.setVisibility(View.GONE);
			    mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
			    mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
			    mChart.highlightValues(null);
			    mChart.setHighlightPerTapEnabled(false);
		    }
	     });

    }

    /**
     * MARK: LoggerEventHandler.onStatusArrived_Listener
     *
     */
    @Override
    public void onStatusArrived(CDeviceStatus status) {
        // Each status update refreshes the chart through notifyDataSetChanged on the UI thread,
        // only while the fragment is resumed and attached.
        if(!this.isResumed()) {
			return;
		}
    	Activity a = this.getActivity();
    	if(a == null) {
    		return;
    	}
        a.runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * MARK: LoggerEventHandler.onShuttingDown_Listener
     *
     */
    @Override
    public void onShuttingDown() {
    	// Refreshes the chart when the logger shuts down, with the same guards as onStatusArrived.
    	if(!this.isResumed()) {
			return;
		}
        Activity a = this.getActivity();
        if(a == null) {
			return;
		}

        a.runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * Prepares the chart for a new run. The guards skip it when not resumed or detached, after a
     * logger reset, for snapshot and calibration runs, and in fragments that do not own logger
     * events. The chart work is posted to the UI thread, and the two scale flags are cleared at
     * the end so the first data of the run sets a starting scale.
     */
    @Override
    public void onRunStarted() {

        if(!this.isResumed()) {
			return;
		}

		Activity a = this.getActivity();
		if(a == null) {
			return;
		}
		if(LabmatesHandler.gLoggerWasReseted) {
			return;
		}
    	/* ignore snapshot runs */
    	if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
    		return;
    	}
		if(LoggerEventHandler.sharedInstance().isCalibrationRun()) {
			return;
		}

		if(!isShoudHandleToLogger) {
			return;
		}

		a.runOnUiThread(() -> {
            // Draw-line mode and the manual Y scale of an earlier run are switched off, and the
            // stored function selection is cleared.
            mChart.setDrawLineModeOn(false);
			mChart.mIsManualScale = false;
            MiLABXFunctionSettingsTemplate.DefaultFunctionProps dfProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDefaultFunctionProps();

            dfProps.branch1Index = -1;
            dfProps.branch2Index = -1;
            dfProps.startIndex = -1;
            dfProps.endIndex = -1;
            // 0 here is replaced by the newest X value on each packet until scrolling begins.
            mVisibleXRangeMaximum = 0.0f;

            /* use the sampling rate of the last folder */
			experimentRate = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingRate();

			// The rate read above picks the scrolling band in onDataPacketArrived; the display X
			// branch is dropped so the run plots against the default X axis.
			mDisplayXAxisBranch = null;
            resetYAxis();
            // Event-based folders collect bars; the others get a line chart built with
            // isDataChanged false, which skips its invalidate, and visible settings buttons.
            if(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                /* timed sampling */
                ChartHandler.barChart(MiLABXChartFragment.this, true);
                mLeftAxisSettingsButton.setVisibility(View.GONE);
                mRightAxisSettingsButton.setVisibility(View.GONE);
            } else {
                /* start time data logger sampling */
                ChartHandler.lineChart(MiLABXChartFragment.this, true, false);
                mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
                mRightAxisSettingsButton.setVisibility(View.VISIBLE);
            }
            mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
            mChart.highlightValues(null);
            // Both cursor slots are emptied in place and the same array is set back on the chart.
            Highlight[] highlighted = mChart.getHighlighted();
            if(highlighted != null) {
                if (highlighted.length != 0) {
                    highlighted[0] = null;
                    highlighted[1] = null;
                }
            }
			mChart.setHighlighted(highlighted);
			mChart.setHighlightPerTapEnabled(false);
			// During a run X labels are not forced; onRunEnded and onStopAck force them again.
			mChart.getXAxis().setForceLabelsEnabled(false);

            // Subscriptions are made again for the run; then the manual panel is shown or hidden
            // for the folder's sampling type.
            subscribeAll();
            updateManualSamplingButtonVisibivity();
		});

        // Cleared so the first data of the run on each side gets a starting scale from the sensor
        // range.
        isSetScaleLeft = false;
        isSetScaleRight = false;
    }

	/**
	 * MARK: LoggerEventHandler.onRunEnded_Listener
	 * run ended (log data from logger, not snapshot)
	 */
	@Override
	public void onRunEnded() {
        // Finishes a logged run on the UI thread: the X range and zoom are set for the whole
        // recording, tap highlighting and forced labels come back and the fragment unsubscribes.
        // The finally block also runs on the early returns and posts
        // updateDisplayXAxisDropdownAppearance, so the X title dropdown is checked again once the
        // run is over.
        if(!this.isResumed()) {
			return;
		}

		Activity a = this.getActivity();
		if(a == null) {
			return;
		}

		/* ignore snapshot runs */
		if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
			return;
		}
		if(LabmatesHandler.gLoggerWasReseted) {
			return;
		}
		AppUtils.Log_application_warning(this.getActivity(), "[ MiLABXChartFragment ] --- < onRunEnded >");

		a.runOnUiThread(() -> {
			try {
				int visibleEntryCount = 0;
				BarLineScatterCandleBubbleData data;
				// Entries are summed over the bar sets for event-based sampling and over the line
				// sets otherwise, with the sampling type read from the last folder.
				if(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
					BarData barData = mChart.getBarData();
					data = barData;
					if (data == null) return;
					for(IBarDataSet set : barData.getDataSets()) {
						visibleEntryCount += set.getEntryCount();
					}
				} else {
					LineData lineData = mChart.getLineData();
					data = lineData;
					if (data == null) return;
					for(ILineDataSet set : lineData.getDataSets()) {
						visibleEntryCount += set.getEntryCount();
					}
				}

				int dataSetCount = data.getDataSets().size();
				// The visible X range becomes the average entry count per data set, in integer
				// division: three sets of 600, 600 and 300 entries give 1500 / 3 = 500. With no
				// data sets this step is skipped.
				if(dataSetCount != 0)
					mChart.setVisibleXRangeMaximum(visibleEntryCount / dataSetCount);

				MiLABXDataFolder xFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXChartFragment.this.folderIndex);
				if(xFolder != null) {
					// 10 stays as the X maximum when the folder's first branch has no samples.
					float xMaxValue = 10.0f;
					if(xFolder.getDataBranches().get(0).getSensorData().size() != 0)
						xMaxValue = xFolder.getXMaxValue();
					float xMinValue = xFolder.getXMinValue();

					mChart.setHighlightPerTapEnabled(true);
					mChart.getXAxis().setForceLabelsEnabled(true);

					unsubscribeAll();
					if (!xFolder.isEmpty()) {
						mChart.setVisibleXRangeMaximum(visibleEntryCount / data.getDataSets().size());
						// With no X-axis sensor the X axis is time and is fixed to the folder's
						// first and last X values; fitScreen then resets any zoom.
						if(xFolder.getXAxisSensorId() == EnumSensors.EMPTY && xFolder.getXAxisSensorId() == EnumSensors.EMPTY) {
							mChart.getXAxis().setAxisMinimum(xMinValue);
							mChart.getXAxis().setAxisMaximum(xMaxValue);
						}
						mChart.fitScreen();
					}
				}

				setShareToCompareButtonVisible();
			} finally {
				if (mContentView != null) {
					// Posting defers the dropdown check to a later pass of the UI loop.
					mContentView.post(this::updateDisplayXAxisDropdownAppearance);
				}
			}
        });
	}
    /**
     * MARK: LoggerEventHandler.onStopAck_Listener
     *
     */
    @Override
    public void onStopAck() {
		// Handles the logger's stop acknowledgement like onRunEnded, but a time axis starts at 0,
		// a sensor X axis is padded, and both legends are rebuilt after unsubscribing.
		if(!this.isResumed()) {
			return;
		}

		Activity a = this.getActivity();
		if(a == null) {
			return;
		}
		/* ignore snapshot runs */
		if(LoggerEventHandler.sharedInstance().isSnapshotRun()) {
			return;
		}
		if(LabmatesHandler.gLoggerWasReseted) {
			return;
		}

		a.runOnUiThread(() -> {
			try {
				int visibleEntryCount = 0;
				// Draw-line mode is turned off before the range work.
				mChart.setDrawLineModeOn(false);
				BarLineScatterCandleBubbleData data;
				if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
					BarData barData = mChart.getBarData();
					data = barData;
					if (data == null) return;
					for (IBarDataSet set : barData.getDataSets()) {
						visibleEntryCount += set.getEntryCount();
					}
				} else {
					LineData lineData = mChart.getLineData();
					data = lineData;
					if (data == null) return;
					for (ILineDataSet set : lineData.getDataSets()) {
						visibleEntryCount += set.getEntryCount();
					}
				}

				MiLABXDataFolder xFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
				if (xFolder != null) {
					float xMaxValue = 10.0f;
					// The folder's X maximum is used only when it has branches and a non-zero max
					// size; otherwise a time axis shows 0 to 10.
					if (xFolder.getDataBranches().size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getMaxSize() != 0)
						xMaxValue = xFolder.getXMaxValue();
					float xMinValue = xFolder.getXMinValue();

					int dataSetCount = data.getDataSets().size();
					if (dataSetCount != 0) {
						mChart.setVisibleXRangeMaximum(visibleEntryCount / dataSetCount);
						// Time axis: 0 to the last X. Sensor axis: three quarters of the minimum
						// to five quarters of the maximum, so X values from 2 to 8 give an axis
						// from 1.5 to 10.
						if (xFolder.getXAxisSensorId() == EnumSensors.EMPTY && xFolder.getXAxisSensorId() == EnumSensors.EMPTY) {
							mChart.getXAxis().setAxisMinimum(0.0f);
							mChart.getXAxis().setAxisMaximum(xMaxValue);
						} else {
							mChart.getXAxis().setAxisMinimum(xMinValue * 0.75f);
							mChart.getXAxis().setAxisMaximum(xMaxValue * 1.25f);
						}
						mChart.fitScreen();
					}

					mChart.setHighlightPerTapEnabled(true);
					mChart.getXAxis().setForceLabelsEnabled(true);

					unsubscribeAll();
					/* update axis display */
					setLeftYAsixListAdapter();
					setRightYAsixListAdapter();

					setShareToCompareButtonVisible();
				}
			} finally {
				if (mContentView != null) {
					mContentView.post(this::updateDisplayXAxisDropdownAppearance);
				}
			}
			});
    }

	/**
	 * Applies each live data packet to the axes. Packets are ignored unless the fragment is
	 * resumed, the experiment runs, an activity is attached and the run is no snapshot; the work
	 * runs on the UI thread and reads the folder and chart data, not the packet contents.
	 */
	@Override
	public void onDataPacketArrived(final ArrayList<float[]> packets, int expirationFlag)
	{
		if (!isResumed())
			return;
		if (!getActiveExperiment().getIsRunning())
			return;

		final Activity activity = getActivity();
		if (activity == null) return;
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
			return;
		activity.runOnUiThread(() -> {
			MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
			if (dataFolder == null)
				return;

			// Manual sampling only rescales Y, forcing a starting scale on the first data of each
			// side; the grab button handles the X axis.
			if (dataFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE)
			{
				if(mLeftAxisList.size()>0 && mLeftAxisList.get(0).getData().size() >0){
					setScaleForAxis(AxisDependency.LEFT,!isSetScaleLeft );
					isSetScaleLeft = true;
				}

				if(mRightAxisList.size()>0 && mRightAxisList.get(0).getData().size() >0){
					setScaleForAxis(AxisDependency.RIGHT, !isSetScaleRight);
					isSetScaleRight = true;
				}
				return;
			} else if  ((dataFolder.getXAxisSensorId() == EnumSensors.EMPTY) && (dataFolder.getXAxisSensorId() == EnumSensors.EMPTY)) {
				boolean isPredictionOn = dataFolder.getIsPredictionOn();
				// this is a regular line chart.... we'd like to keep the view of the scaling of the "Y axis"!!!  that means we do not want to perform auto scale when user changed the scale...!!!
				if (!this.mChart.mIsManualScale && !isPredictionOn)
				{
					setScaleForAxis(AxisDependency.LEFT,!isSetScaleLeft );
					isSetScaleLeft = true;
					setScaleForAxis(AxisDependency.RIGHT, !isSetScaleRight);
					isSetScaleRight = true;
				}
				float maxX = dataFolder.getXMaxValue();
				int size = 0;
				LineData lineData = this.mChart.getLineData();
				// experimentRate is set in onRunStarted; without it or without line data the X
				// axis is left as it is.
				if (lineData != null && experimentRate != null) {

					for (ILineDataSet lineSet: lineData.getDataSets())
					{
						// size is the entry count summed over all line sets, so three branches of
						// 400 samples give 1200.
						size += lineSet.getEntryCount();
					}

					// make sure viewport works with good offsets (so that a later view is not shifted inside plot margins)
					this.mChart.resetViewPortOffsets();

					// once enough samples were collected for the rate, scroll the X axis along with the latest values
					if ((size >= 1024) && (experimentRate.ordinal() > EnumExperimentRate.RATE_CODE_MANUAL.ordinal()) && maxX >= 10 && experimentRate.ordinal() <= EnumExperimentRate.RATE_CODE_100_PER_SECOND.ordinal()) {
						// Bands are picked by rate, compared by enum ordinal, so they depend on
						// the declaration order of EnumExperimentRate. In the band up to
						// RATE_CODE_100_PER_SECOND, with window width 8 and newest X 20, the
						// minimum is max(0, 20 - 10) = 10 and the maximum max(10, 20 + 2) = 22,
						// leaving room right of the newest value.
						mXMin = Math.max(0, maxX - mVisibleXRangeMaximum * 1.25f);
						this.mChart.getXAxis().setAxisMinimum(mXMin);
						this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX + mVisibleXRangeMaximum * 0.25f));
					} else if ((size >= 10240) && (experimentRate.ordinal() > EnumExperimentRate.RATE_CODE_100_PER_SECOND.ordinal()) && maxX >= 5 && experimentRate.ordinal() <= EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal())
					{
						// The faster bands start scrolling at more entries, 10240 and 240000, and
						// keep exactly one window width left of the newest value, again with a
						// quarter width to its right.
						mXMin = Math.max(0, maxX - mVisibleXRangeMaximum);
						this.mChart.getXAxis().setAxisMinimum(mXMin);
						this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX + mVisibleXRangeMaximum * 0.25f));
					} else if ((size >= 240000) && (experimentRate.ordinal() > EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal()) && maxX >= 5 && experimentRate.ordinal() <= EnumExperimentRate.RATE_CODE_50000_PER_SECOND.ordinal())
					{
						mXMin = Math.max(0, maxX - mVisibleXRangeMaximum);
						this.mChart.getXAxis().setAxisMinimum(mXMin);
						this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX + mVisibleXRangeMaximum * 0.25f));
					} else
					{
						// Before scrolling the window grows with the data: width = newest X and
						// the axis runs from 0 to at least 10 or 1.25 times the newest X, so maxX
						// 6 gives 0 to 10 and maxX 40 gives 0 to 50.
						mVisibleXRangeMaximum = maxX;
						this.mChart.getXAxis().setAxisMinimum(0);
						this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX * 1.25f));
					}
				}

				this.mChart.invalidate();
			}else {
				if (!this.mChart.mIsManualScale)
				{
					int i = 0;
					if (mLeftAxisList.size() > 0) {
						float min = getYLeftMin(true);
						float max = getYLeftMax(true);
						// Equal limits are pulled one unit apart so the axis has a range.
						if(min == max){
							min--;
							max++;
						}

						do {
							final YAxis yLeft = this.mChart.getAxis(AxisDependency.LEFT, i);
							if (yLeft == null) break;
							// continue in a do-while jumps to the condition, so i still advances
							// to the next axis.
							if (!yLeft.isEnabled()) continue;

							// Data from 2 to 8 gives a margin of 4 and an axis from -2 to 12.
							final float range = Math.abs(max) * 0.5f;
							yLeft.setAxisMaximum(max + range);
							yLeft.setAxisMinimum(min - range);
						} while (++i < mLeftAxisList.size());
					}
					i = 0;
					if (mRightAxisList.size() > 0) {
						float min = getYRightMin(true);
						float max = getYRightMax(true);
						// On the right only the maximum moves up by one when the limits are equal.
						if(min == max){
							max++;
						}
						do {
							final YAxis yRight = this.mChart.getAxis(AxisDependency.RIGHT, i);
							if (yRight == null) break;
							if (!yRight.isEnabled()) continue;
							final float range = Math.abs(max) * 0.5f;
							yRight.setAxisMaximum(max+ range);
							yRight.setAxisMinimum(min - range);
						} while (++i < mRightAxisList.size());
					}
				}


				// X follows the X-axis branch: its data minimum times 0.75 and its maximum times
				// 1.25 with a floor of 10, so 4 to 20 becomes 3 to 25.
				MiLABXDataBranch xAxisChannel = XAxisBranch();
				if (xAxisChannel != null) {
					float maxX = xAxisChannel.getData().getMaxX();
					float minX = xAxisChannel.getData().getMinX();

					// The combined data recomputes its bounds before the viewport offsets are
					// reset.
					this.mChart.getCombinedData().notifyDataChanged();

					this.mChart.resetViewPortOffsets();

					this.mChart.getXAxis().setAxisMinimum(minX * 0.75f);
					this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX * 1.25f));
				}
				this.mChart.invalidate();
			}
		});
	}

	/**
	 * Chooses one Y range for all axes on one side from the branches in that side's list, where
	 * list position i belongs to axis i. Prediction mode sets each axis on its own with a 10%
	 * margin. Otherwise each enabled branch with data offers a range, from its stored starting
	 * scale, from getStartScaleMaxMin when forceStartScale is set, or from the current axis
	 * stretched toward the sensor limits, and the union of these goes to the whole side. A missing
	 * axis at any position ends the method without applying anything.
	 */
	private void setScaleForAxis(AxisDependency axisDependency, boolean forceStartScale){
		LinkedList<MiLABXDataBranch> axisList = axisDependency == AxisDependency.LEFT ? mLeftAxisList : mRightAxisList;
		if(axisList == null || axisList.isEmpty()){
			return;
		}
		// The running maximum starts at the most negative float, so all-negative data yields a
		// maximum below zero.
		float stratingAxisMax = -Float.MAX_VALUE;
		float stratingAxisMin = Float.MAX_VALUE;
		// axisMax and axisMin are applied to every axis on this side at the end; if no enabled
		// branch has data, or prediction mode is on, they stay at -MAX_VALUE and MAX_VALUE and the
		// axes keep the range they have.
		float axisMax = -Float.MAX_VALUE;
		float axisMin = Float.MAX_VALUE;

		// Shift passed to getStartScaleMaxMin for the right side only, so the two sides' start
		// ranges split their margins differently.
		float offset = 0.025f;
		for (int i = 0; i < axisList.size(); i++) {
			YAxis axis = this.mChart.getAxis(axisDependency, i);
			if(axis == null)
				return;
			MiLABXDataBranch dataBranch = axisList.get(i);

			if (dataBranch.getData().size() > 0)
			{
				float max = dataBranch.getData().getMaxY();
				float min = dataBranch.getData().getMinY();
				// Disabled axes contribute no range.
				if(axis.isEnabled()){
					if(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsPredictionOn()){
						// In prediction mode the margin is 10% of the range, e.g. max 8 and
						// min 2 give 0.6, so the axis spans 1.4 to 8.6;
						// when both are equal the margin is zero.
						axis.setAxisMinimum(min - (max - min) * 0.1f);
						axis.setAxisMaximum(max + (max - min) * 0.1f);
					} else {
						// A starting scale stored on the branch takes priority over both computed
						// ranges.
						if (dataBranch.isExistStartingScale()){

							stratingAxisMax = dataBranch.getStartingMaxScale();
							stratingAxisMin = dataBranch.getStartingMinScale();

						}else if ((axisDependency == AxisDependency.LEFT && forceStartScale ) || (axisDependency == AxisDependency.RIGHT && forceStartScale)){
							Pair<Float, Float> MaxMin = getStartScaleMaxMin(max, min, dataBranch.getSensorMaximum(), dataBranch.getSensorMinimum(), (axisDependency == AxisDependency.LEFT ? 0 : offset));

							// Math.max and Math.min widen the candidate across branches, so two
							// forced branches on one side end with the union of their ranges.
							stratingAxisMax = Math.max(MaxMin.first, stratingAxisMax);
							stratingAxisMin = Math.min(MaxMin.second, stratingAxisMin);
							// Counter sensors always start at 0 to 10.
							if (dataBranch.isCounterSensor()) {
								stratingAxisMax = 10;
								stratingAxisMin = 0;
							}
						}
							else {
							// Without force, the current axis range is the base and can only be
							// stretched.
							stratingAxisMax = axis.mAxisMaximum;
							stratingAxisMin = axis.mAxisMinimum;

							// when the data maximum nears the current axis maximum, expand the axis by 10% of the sensor range,
							// but not beyond the sensor's maximum (plus 1%)
							if (max > (0.99 * stratingAxisMax)) {
								// Example: axis maximum 100 and data maximum 99.5, above 99; a
								// sensor range of -20 to 120 gives k = 100 + 14 = 114 and a cap of
								// 120 + 1.2 = 121.2, so the new maximum is 114. A counter sensor
								// instead gets its data maximum plus 10.
								float delta = 0.01f;
								float absMax = dataBranch.getSensorMaximum() + Math.abs(dataBranch.getSensorMaximum() * delta);
								float k = (float) (stratingAxisMax + 0.1 * (dataBranch.getSensorMaximum() - dataBranch.getSensorMinimum()));
								stratingAxisMax = Math.min(k, absMax);
								if (dataBranch.isCounterSensor()) {
									stratingAxisMax = max + 10;
								}
							}


							// The algorithm of stretching MIN should be exactly the same as MAX , but OPPOSITE ...
							if (min < (0.99 * stratingAxisMin)) {

								// Mirrored example: axis minimum 10 and data minimum 9.8, below
								// 9.9; with the same sensor range k = 10 - 14 = -4 and the floor
								// is -20 - 0.2 = -20.2, so the new minimum is -4.
								float delta = 0.01f;
								float absMin = dataBranch.getSensorMinimum() - Math.abs(dataBranch.getSensorMinimum() * delta);
								float k = (float) (stratingAxisMin - 0.1 * (dataBranch.getSensorMaximum() - dataBranch.getSensorMinimum()));
								stratingAxisMin = Math.max(k, absMin);

							}

						}
						// Each branch's candidate widens the side's running range.
						axisMax = Math.max(stratingAxisMax, axisMax);
						axisMin = Math.min(stratingAxisMin, axisMin);


					}
				}
			}
		}

		if (axisMax < axisMin)
			return;
		// The same range goes to every Y axis on this side, including axes whose branches have no
		// data.
		List<YAxis> yAxisList = this.mChart.getYAxisList(axisDependency);
		for (YAxis axis: yAxisList) {
			axis.setAxisMaximum(axisMax);
			axis.setAxisMinimum(axisMin);
		}
	}


	private MiLABXDataBranch getBranchWithValue(float value, LinkedList<MiLABXDataBranch> axisList, boolean isMaximum){
		MiLABXDataBranch branchBuffer = null;
		for (MiLABXDataBranch item:axisList) {
			if (isMaximum){
				if (item.getSensorMaximum() == value){
					if (!item.isExistStartingScale())
						return item;
					branchBuffer = item;
				}
			} else {
				if (item.getSensorMinimum() == value){
					if (!item.isExistStartingScale())
						return item;
					branchBuffer = item;
				}
			}
		}
		return (branchBuffer == null? null: branchBuffer);
	}

	private void getMinVale(LinkedList<MiLABXDataBranch> axisList){
		float min = 0;
		for (MiLABXDataBranch item: axisList
			 ) {
			min = Math.min(min, Math.abs(item.getSensorMaximum() - item.getSensorMinimum()));
		}
	}

	private float getDelta(float max, float min, float sensorMax, float sensorMin){
		float delta = Math.abs(max);
		delta *= 0.5f;
		float range = sensorMax - sensorMin;
		range *= 0.2f;
		float rang = max + delta - (min-delta);
		if (rang < range){
			delta = delta + (((range - rang)/2f) );
		}
		return delta;
	}

	/**
	 * Builds a starting Y range around the data and inside the sensor limits. The total margin is
	 * a tenth of the sensor span, delta = span * 0.2 / 2 on each side; a positive offset moves
	 * part of it from above to below and a negative one the other way. The Pair is returned as
	 * (max, min).
	 */
	private Pair<Float, Float> getStartScaleMaxMin(float max, float min, float sensorMax, float sensorMin, float offset){
		float delta = sensorMax - sensorMin;
		delta *= 0.2f;
		delta /= 2f;

		float leftRange = 0;
		float rightRange = 0;

		// A sensor range of 0 to 100 gives delta 10; offset 0 gives 10 above and 10 below, and the
		// right side's 0.025 gives 9.75 above and 10.25 below.
		if (offset >=0){
			leftRange = delta - delta * (Math.abs(offset));
			rightRange = delta * (Math.abs(offset)) + delta;
		} else {
			leftRange = delta * (Math.abs(offset)) + delta;
			rightRange = delta - delta * (Math.abs(offset));
		}

		float startScaleMin =  0;float startScaleMax = 0;
		startScaleMax = max + leftRange;
		// Data from 40 to 50 on that sensor fits with its margins, so the left side gets 30 to 60.
		if (startScaleMax <= sensorMax && (min - rightRange) >= sensorMin){
			startScaleMax = max + leftRange;
			startScaleMin = min - rightRange;
		} else if (max + delta <= sensorMax && (min - delta) < sensorMin){
			startScaleMin = sensorMin;
			startScaleMax = max + (delta + (min -sensorMin));
		}else {
			// Otherwise the maximum is pinned at the sensor limit and the margin moves down: max
			// 98 and min 90 give 100 and 90 - (10 + 2) = 78.
			startScaleMax = sensorMax;
			startScaleMin = min - (delta + (sensorMax - max));
		}

		return new Pair<>(startScaleMax, startScaleMin);
	}

	/**
	 * Rescales on each timing packet of an event-based run. Y axes get 10% margins from data or
	 * sensor limits depending on the folder's autoscale flag, and X scrolls once the bars pass 128
	 * entries.
	 */
	@Override
	public void onTimingPacketArrived(final CTimingInfo timingInfo)
	{

		if (!isResumed())
			return;
		final Activity activity = getActivity();
		if (activity == null)
			return;
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
			return;


		activity.runOnUiThread(() ->
		{
			MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

			// set Y axis scale with good margins (10%) for Y axis
			YAxis axis = this.mChart.getAxis(AxisDependency.LEFT, 0);
			if (axis != null){
				// true reads data limits and false sensor ranges, so the autoscale flag decides
				// which one the axis follows. Equal limits such as 5 and 5 become 4 and 6, giving
				// an axis from 3.8 to 6.2.
				float min = getYLeftMin(dataFolder.getAutoscaleOn());
				float max = getYLeftMax(dataFolder.getAutoscaleOn());
				if(min == max){
					min--;
					max++;
				}

				// Y margins are 10% of the range; the one-unit widening
				// above keeps min and max apart.
				axis.setAxisMaximum(max + (max - min) * 0.1f);
				axis.setAxisMinimum(min - (max - min) * 0.1f);
			}
			YAxis yRigth = this.mChart.getAxis(AxisDependency.RIGHT, 0);
			// The right axis is scaled only when branches are on the right side.
			if (yRigth != null && mRightAxisList.size()> 0)
			{
				float min = getYRightMin(dataFolder.getAutoscaleOn());
				float max = getYRightMax(dataFolder.getAutoscaleOn());
				if(min == max){
					min--;
					max++;
				}

				yRigth.setAxisMaximum(max + (max - min) * 0.1f);
				yRigth.setAxisMinimum(min - (max - min) * 0.1f);
			}
			// scroll the X axis once enough bar entries were collected
			float maxX = dataFolder.getXMaxValue() ;

			// size counts all bar entries; at 128 or more the left edge follows the newest X minus
			// the window width.
			int size = 0;
			for (IBarDataSet barSet: this.mChart.getBarData().getDataSets())
			{
				size += barSet.getEntryCount();
			}
			if (size >= 128)
			{
				mXMin = maxX - mVisibleXRangeMaximum;
				this.mChart.notifyDataSetChanged();
				// The int cast applies to the width before the multiplication, so a width of 40.7
				// gives a visible range of 40 * 1.25 = 50.
				this.mChart.setVisibleXRangeMaximum((int) mVisibleXRangeMaximum * 1.25f);
				this.mChart.getXAxis().setAxisMinimum(mXMin);
			}
			else
			{
				// Below 128 entries the width tracks the newest X and the axis starts at 0.
				mVisibleXRangeMaximum = maxX;
				this.mChart.getXAxis().setAxisMinimum(0);

			}
			// The right edge is the newest X, at least 10.
			this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX));

			this.mChart.getCombinedData().notifyDataChanged();
			// make sure viewport works with good offsets (so that a later view is not shifted inside plot margins)
			this.mChart.resetViewPortOffsets();
			this.mChart.invalidate();
		});
	}

	/**
	 * Reacts to a sensor selection before a run: only for an empty folder while idle, the axis
	 * lists are rebuilt and the matching empty chart is drawn, prediction first, then bars for
	 * event-based sampling, then lines with fresh legends.
	 */
	@Override
	public void onSensorDidSelected(ConnectedSensorParameters sensorParameters, int channel, int subChannel, int value, boolean flag)
	{
		if (!isResumed())
			return;
		final Activity activity = getActivity();
		if (activity == null)
			return;
		if (!MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).isEmpty())
		{
			activity.runOnUiThread(() -> {
				AppUtils.Log_application_warning(activity, "[ MiLABXChartFragment ] --- < onSensorDidSelected >");
				resetYAxis();

				if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsPredictionOn()) {
					// The prediction chart takes both legends' adapters and swipe menus away.
					ChartHandler.predictionChart(this, true);

					mRightAxisListViewAdapter = null;
					mRightAxisListView.setAdapter(null);
					mRightAxisListView.setMenuCreator(null);

					mLeftAxisListViewAdapter = null;
					mLeftAxisListView.setAdapter(null);
					mLeftAxisListView.setMenuCreator(null);

				} else if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
					ChartHandler.barChart(this,true);

					mLeftAxisSettingsButton.setVisibility(View.GONE);
					mRightAxisSettingsButton.setVisibility(View.GONE);
				} else{
					ChartHandler.lineChart(this,true,true);
					mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
					mRightAxisSettingsButton.setVisibility(View.VISIBLE);
					this.setRightYAsixListAdapter();
					this.setLeftYAsixListAdapter();
				}
			});
		}
	}

	/**
	 * Returns true when some branch in plots is linked, through LabmatesHandler.groupsWithSensors
	 * for that branch's own sensor, to selectedSensor. A branch whose channel and sub-channel
	 * equal the channel and sub arguments is passed over unless it has a share group name.
	 * resetYAxis uses this to put a branch on the side where a linked branch already is.
	 */
	boolean isMemberOfGroup(List<MiLABXDataBranch> plots, EnumSensors selectedSensor, int channel, int sub, int samplesType)
	{
		for (MiLABXDataBranch dataBranch : plots)
		{
			// skip the branch on the same channel and sub channel unless it belongs to a share group
			if (dataBranch.getConnectedSensorParameters().getChannelNumber() != channel || dataBranch.getConnectedSensorParameters().getSubChannelNumber() != sub || !dataBranch.getShareGroupName().equals(""))
			{
				ArrayList<Integer> sensorsLinkedIds = LabmatesHandler.groupsWithSensors(dataBranch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID());
				if (sensorsLinkedIds != null && sensorsLinkedIds.contains(selectedSensor.getVal()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Moves dataBranch to the front of axisList when the list holds it; resetYAxis uses this so a
	 * primary branch chosen earlier stays first after the lists are rebuilt. Null arguments or an
	 * absent branch leave the list unchanged.
	 */
	void restoreAxisPrimary(LinkedList<MiLABXDataBranch> axisList, MiLABXDataBranch dataBranch)
	{
		if (axisList == null || dataBranch == null)
			return;
		if (!axisList.contains(dataBranch))
			return;

		axisList.remove(dataBranch);
		axisList.addFirst(dataBranch);
	}

    // moves a branch to the first (primary) position of its axis list
    void promoteBranchOnSameAxis(MiLABXDataBranch branch, YAxis.AxisDependency dependency) {
        // A null branch is ignored.
        if (branch == null) {
            return;
        }
        LinkedList<MiLABXDataBranch> list = dependency == YAxis.AxisDependency.LEFT ? mLeftAxisList : mRightAxisList;
        int index = list.indexOf(branch);
        // -1 means the branch is not on this side and 0 that it is already primary; both leave
        // everything as it is.
        if (index <= 0) {
            return;
        }
        list.remove(index);
        list.addFirst(branch);
        // The primary field is updated too, so resetYAxis restores this order after later
        // rebuilds.
        if (dependency == YAxis.AxisDependency.LEFT) {
            mLeftAxisPrimary = branch;
        } else {
            mRightAxisPrimary = branch;
        }
        // Both legends redraw because the first row of each carries the primary border.
        if (mLeftAxisListViewAdapter != null) {
            mLeftAxisListViewAdapter.notifyDataSetChanged();
        }
        if (mRightAxisListViewAdapter != null) {
            mRightAxisListViewAdapter.notifyDataSetChanged();
        }
        // While idle in prediction mode the prediction chart is redrawn; otherwise the line chart
        // is, and during a run both sides are rescaled with a forced starting scale.
        MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (mFolder != null && mFolder.getIsPredictionOn()
                && !MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
            ChartHandler.predictionChart(this, true);
        } else {
            ChartHandler.lineChart(this, true, true);
            if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                if (mLeftAxisList.size() > 0) {
                    setScaleForAxis(YAxis.AxisDependency.LEFT, true);
                }
                if (mRightAxisList.size() > 0) {
                    setScaleForAxis(YAxis.AxisDependency.RIGHT, true);
                }
            }
            if (mChart != null) {
                mChart.invalidate();
            }
        }
    }

    boolean isDisplayXAxisBranch(MiLABXDataBranch branch) {
        // Identity test against the branch chosen as X; null never matches.
        return branch != null && mDisplayXAxisBranch == branch;
    }

    // branches that can be chosen for the X axis (Fourier transforms excluded)
    List<MiLABXDataBranch> getDisplayXAxisMenuBranches() {
        // Candidates for the X dropdown: every branch of this folder except Fourier-transform
        // results, in folder order; a folder index out of range gives an empty list.
        List<MiLABXDataBranch> branches = new ArrayList<>();
        if (folderIndex >= 0 && folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (mFolder == null) {
                return branches;
            }
            for (MiLABXDataBranch branch : mFolder.getDataBranches()) {
                if (branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM) {
                    continue;
                }
                branches.add(branch);
            }
        }
        return branches;
    }

    /**
     * The X dropdown is offered only on the main view, viewIndex 0, outside a run, for a non-empty
     * folder that is neither event-based nor in prediction mode, and only with at least two
     * candidates, one to use as X and one to plot.
     */
    boolean isDisplayXAxisDropdownAvailable() {
        if (viewIndex != 0) {
            return false;
        }
        if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
            return false;
        }
        if (folderIndex >= 0 && folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (mFolder != null && !mFolder.isEmpty()) {
                if (mFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                    return false;
                }
                if (mFolder.getIsPredictionOn()) {
                    return false;
                }
                return getDisplayXAxisMenuBranches().size() >= 2;
            }
        }
        return false;
    }

    /**
     * Forgets the display X branch when it is no longer among this folder's branches or the folder
     * index is out of range, so the builders never pair data with a deleted branch.
     */
    void clearDisplayXAxisIfBranchGone() {
        if (mDisplayXAxisBranch == null) {
            return;
        }
        if (folderIndex >= 0 && folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (mFolder == null || !mFolder.getDataBranches().contains(mDisplayXAxisBranch)) {
                mDisplayXAxisBranch = null;
            }
            return;
        }
        mDisplayXAxisBranch = null;
    }

    /**
     * Shows a drop-down arrow on the X title and makes it clickable exactly when
     * isDisplayXAxisDropdownAvailable allows it.
     */
    void updateDisplayXAxisDropdownAppearance() {
        if (mContentView == null) {
            return;
        }
        TextView xAxisTitle = (TextView) mContentView.findViewById(R.id.chart_x_axis);
        if (xAxisTitle == null) {
            return;
        }
        if (isDisplayXAxisDropdownAvailable()) {
            xAxisTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
            xAxisTitle.setClickable(true);
            xAxisTitle.setFocusable(true);
        } else {
            xAxisTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            xAxisTitle.setClickable(false);
        }
    }

    // item 0 is the default X axis, item i is branch i - 1
    void showDisplayXAxisMenu(View anchor) {
        // Opens the X choice menu; nothing happens when the dropdown is unavailable or the
        // fragment is detached.
        if (isDisplayXAxisDropdownAvailable() && getActivity() != null) {
            List<MiLABXDataBranch> branches = getDisplayXAxisMenuBranches();
            PopupMenu menu = new PopupMenu(getActivity(), anchor, Gravity.CENTER);
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // sampling type 1 is indexed by sample number
            String title = mFolder != null && mFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE ? getString(R.string.SampleNumber)
                    : getString(R.string.Time);
            menu.getMenu().add(0, 0, 0, title);
            for (int i = 0; i < branches.size(); i++) {
                // Item ids are branch positions plus one; the list is captured here, so a click
                // maps to the branches as they were when the menu opened.
                menu.getMenu().add(0, i + 1, i + 1, branches.get(i).getBranchName(true));
            }
            menu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                // Item 0 restores the default X axis; ids beyond the list are ignored.
                if (itemId == 0) {
                    setDisplayXAxisBranch(null);
                } else if (itemId > 0 && itemId <= branches.size()) {
                    setDisplayXAxisBranch(branches.get(itemId - 1));
                }
                return true;
            });
            menu.show();
        }
    }

    /**
     * Choosing the same branch again does nothing; a change rebuilds the line chart and its X
     * title.
     */
    void setDisplayXAxisBranch(MiLABXDataBranch branch) {
        if (mDisplayXAxisBranch == branch) {
            return;
        }
        mDisplayXAxisBranch = branch;
        ChartHandler.lineChart(this, true, true);
        setXAxisTitle("");
    }

    // builds a series whose X values come from the selected X axis branch
    LineDataSet buildDisplayXLineDataSet(MiLABXDataBranch branch, SensorData data) {
        // Pairs sample i of the X branch with sample i of the plotted data, taking the Y value of
        // both. Only the first min(size) pairs are used, and pairs with NaN or infinity are
        // dropped. For X branch values 3, 1, 2 and data 10, 20, 30 the set holds (1, 20), (2, 30),
        // (3, 10) after sorting. mDisplayXAxisBranch must be set; label and unit come from the
        // source line set when it exists.
        ArrayList<Entry> entries = new ArrayList<>();
        MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        SensorData xData;
        // Manual sampling pairs the manual samples of the X branch, the same kind of data
        // lineChart plots in that mode.
        if (mFolder != null && mFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
            xData = mDisplayXAxisBranch.getManualSensorData();
        } else {
            xData = mDisplayXAxisBranch.getData();
        }
        if (data != null && xData != null) {
            int count = Math.min(data.size(), xData.size());
            for (int i = 0; i < count; i++) {
                float x = xData.getYAt(i);
                float y = data.getYAt(i);
                if (!Float.isNaN(x) && !Float.isInfinite(x) && !Float.isNaN(y) && !Float.isInfinite(y)) {
                    entries.add(Entry.getInstance(x, y));
                }
            }
        }
        // Entries are sorted by rising X for the chart's line drawing, which the X branch's values
        // need not follow.
        Collections.sort(entries, (first, second) -> Float.compare(first.getX(), second.getX()));
        LineDataSet source = data != null ? data.getLineDataSet() : null;
        String label = source != null ? source.getLabel() : null;
        String unit = source != null ? source.getUnit() : null;
        LineDataSet set;
        if (unit != null) {
            set = new LineDataSet(entries, label, unit);
        } else {
            set = new LineDataSet(entries, label);
        }
        // Highlighting stays on so cursors work on the rebuilt set.
        set.setHighlightEnabled(true);
        return set;
    }

    // rebuilds the left and right axis lists from the active folder
    void resetYAxis() {
        // Fills both lists from this folder's branches. The FFT view, viewIndex 1, uses the FFT
        // branches, and FFT, event-based and prediction folders put every branch on the left.
        // Other folders skip the X-axis branch, put hidden branches on the left and deal visible
        // ones alternately left and right, unless a linked branch or an error bar's series decides
        // the side. Earlier primaries are moved back to the front, the new primaries are the list
        // heads, and the Y scales are set without forcing.
        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < resetYAxis >");
        mLeftAxisList.clear();
        mRightAxisList.clear();
        if (folderIndex >= 0 && folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            List<MiLABXDataBranch> dataBranches = mFolder.getDataBranches();
            if (viewIndex == 1) {
                dataBranches = mFolder.getFftBranches();
            }
            if (mFolder.getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE && viewIndex != 1) {
                mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                MiLABXDataBranch xBranch = XAxisBranch();
                if (mFolder.getIsPredictionOn()) {
                    for (MiLABXDataBranch branch : dataBranches) {
                        mLeftAxisList.add(branch);
                    }
                } else {
                    // visible branches alternate between the axes, group members stay together
                    int axisIndex = 0;
                    // Example: visible branches A, B, C without groups or error bars: A has index
                    // 0 and goes left, B with 1 goes right, C with 2 goes left.
                    for (MiLABXDataBranch branch : dataBranches) {
                        if (branch == xBranch) {
                            continue;
                        }
                        // A hidden branch lands on the left without using up an index, so the
                        // alternation of the visible ones is kept.
                        if (!branch.getVisibility()) {
                            mLeftAxisList.add(branch);
                            continue;
                        }
                        axisIndex = resetAxisIndexForErrorBar(axisIndex, dataBranches, branch);
                        if (axisIndex % 2 == 0) {
                            // A branch due on the left goes right instead when a linked branch is
                            // already there; continue skips the index increment, so the next
                            // branch takes the index this one would have used.
                            if (isMemberOfGroup(mRightAxisList,
                                    branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID(),
                                    branch.getMeasurementIndex(),
                                    branch.getConnectedSensorParameters().getChannelNumber(),
                                    branch.getConnectedSensorParameters().getSubChannelNumber())) {
                                mRightAxisList.add(branch);
                                continue;
                            }
                            mLeftAxisList.add(branch);
                        } else {
                            if (isMemberOfGroup(mLeftAxisList,
                                    branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID(),
                                    branch.getMeasurementIndex(),
                                    branch.getConnectedSensorParameters().getChannelNumber(),
                                    branch.getConnectedSensorParameters().getSubChannelNumber())) {
                                mLeftAxisList.add(branch);
                                continue;
                            }
                            mRightAxisList.add(branch);
                        }
                        axisIndex++;
                    }
                }
            } else {
                for (MiLABXDataBranch branch : dataBranches) {
                    mLeftAxisList.add(branch);
                }
            }
            restoreAxisPrimary(mLeftAxisList, mLeftAxisPrimary);
            restoreAxisPrimary(mRightAxisList, mRightAxisPrimary);
            // The primaries match the list heads after the rebuild, or are null for an empty side.
            mLeftAxisPrimary = mLeftAxisList.size() > 0 ? mLeftAxisList.getFirst() : null;
            mRightAxisPrimary = mRightAxisList.size() > 0 ? mRightAxisList.getFirst() : null;
            if (mLeftAxisList.size() > 0) {
                setScaleForAxis(YAxis.AxisDependency.LEFT, false);
            }
            if (mRightAxisList.size() > 0) {
                setScaleForAxis(YAxis.AxisDependency.RIGHT, false);
            }
        }
        // The adapters hold these same list objects, so a notify shows the new contents.
        if (mLeftAxisListViewAdapter != null) {
            mLeftAxisListViewAdapter.notifyDataSetChanged();
        }
        if (mRightAxisListViewAdapter != null) {
            mRightAxisListViewAdapter.notifyDataSetChanged();
        }
    }

    // an error bar goes to the axis of the series of the same user sensor
    int resetAxisIndexForErrorBar(int axisIndex, List<MiLABXDataBranch> branches, MiLABXDataBranch branch) {
        // Returns the index that puts an error bar on the axis of its series: 1 when the first
        // branch with the same user sensor id has its line set on a non-left axis, else 0. That
        // first match can be the error bar itself when it comes first in the list. Branches whose
        // name lacks "Error Bar" keep the given index.
        if (branch.getBranchName(false).contains("Error Bar")) {
            for (MiLABXDataBranch other : branches) {
                if (other.getConnectedSensorParameters().getUserSensorId()
                        == branch.getConnectedSensorParameters().getUserSensorId()) {
                    return other.getData().getLineDataSet().getAxisDependency() != YAxis.AxisDependency.LEFT ? 1 : 0;
                }
            }
        }
        return axisIndex;
    }

    /**
     * Shortcut for the main view, viewIndex 0.
     */
    public static MiLABXChartFragment newInstance(int index)
    {
        return newInstance(index,0);
    }

    /**
     * The indices go into fields and into the arguments bundle; onCreateView reads the bundle
     * again, so a fragment recreated by the system from its arguments still knows its folder and
     * view.
     */
    public static MiLABXChartFragment newInstance(int index,int viewIndex)
    {
        MiLABXChartFragment fragment = new MiLABXChartFragment();

        fragment.folderIndex = index;
        fragment.viewIndex = viewIndex;
        Bundle args = new Bundle();
        args.putInt("folderIndex", index);
        args.putInt("viewIndex", viewIndex);
        fragment.setArguments(args);
        return fragment;
    }

    // function called from swipe left axis list...
    void showBranch(MiLABXDataBranch mBranch) {
        // Toggles a branch's visibility from its legend swipe menu. When the branch is first in
        // its list it is swapped with the first visible one, so the primary row stays visible;
        // then that side's legend is rebuilt and both Y axes get 10% margins from limits chosen by
        // the folder's autoscale flag.
        mBranch.setVisibility(!mBranch.getVisibility());

        // The side comes from the axis dependency of the branch's data.
        if (mBranch.getData().getAxisDependency()== YAxis.AxisDependency.LEFT){

            int index = mLeftAxisList.indexOf(mBranch);
            int nvIndex = indexOfNextVisible(YAxis.AxisDependency.LEFT);
            // Example: left [A, B, C] with A just hidden and B visible gives nvIndex 1 and the
            // list [B, A, C]. With nothing visible, indexOfNextVisible returns the last position.
            if(index == 0 )Collections.swap(mLeftAxisList, index, nvIndex);
            mLeftAxisListViewAdapter.notifyDataSetChanged();
            setLeftYAsixListAdapter();
        }else {
            int index = mRightAxisList.indexOf(mBranch);
            int nvIndex = indexOfNextVisible(YAxis.AxisDependency.RIGHT);
            if(index == 0 )Collections.swap(mRightAxisList, index, nvIndex);
            mRightAxisListViewAdapter.notifyDataSetChanged();
            setRightYAsixListAdapter();

        }
        MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        //----Start to adjust scale after remove
        // update Y Axis range for the left Axis
        YAxis yleftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT, 0);
        if (yleftAxis != null) {
            float ylmin = getYLeftMin(mFolder.getAutoscaleOn());
            float ylmax = getYLeftMax(mFolder.getAutoscaleOn());
            // Equal limits are spread by one unit each way, so data that is all 5 gives an axis
            // from 3.8 to 6.2.
            if (ylmin == ylmax) {
                ylmin --;ylmax ++;
            }
            // 10 percent margin above and below the data
            yleftAxis.setAxisMaximum(ylmax + (ylmax - ylmin) * 0.1f);
            yleftAxis.setAxisMinimum(ylmin - (ylmax - ylmin) * 0.1f);
        }
        // Same as the above for the right axis but only if there is data to represent on the
        // second access
        YAxis yRightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT, 0);
        // The right axis is changed only when branches are on the right side.
        if (yRightAxis != null) {
            if (mRightAxisList.size() > 0) {
                float ylmin = getYRightMin(mFolder.getAutoscaleOn());
                float ylmax = getYRightMax(mFolder.getAutoscaleOn());
                if (ylmin == ylmax) {
                    ylmin --;ylmax ++;
                }
                // 10 percent margin above and below the data
                yRightAxis.setAxisMaximum(ylmax + (ylmax - ylmin) * 0.1f);
                yRightAxis.setAxisMinimum(ylmin - (ylmax - ylmin) * 0.1f);
            }
        }

        mChart.resetViewPortOffsets();
        mChart.invalidate();
    }
    // function called from swipe left axis list...
    void showGroup(MiLABXDataBranch groupBranch) {
        // Toggles a whole share group's visibility in compare mode and rebuilds the grouped
        // legend; no rescale happens here.
        groupBranch.setVisibility(!groupBranch.getVisibility());
        mLeftAxisListViewAdapter.notifyDataSetChanged();
        setLeftYAsixListAdapter();
        mChart.resetViewPortOffsets();
        mChart.invalidate();

    }
    // left y axis data & adapter
    void setLeftYAsixListAdapter() {
        // Builds a new left legend adapter over mLeftAxisList on each call. Compare mode uses the
        // grouped adapter without a swipe menu; otherwise the rows get the left swipe menu.
        if (isCompareMode()) {
            setLeftYAsixListAdapterForCompareMode();
        } else {
            mLeftAxisListViewAdapter = new ListViewAdapter(getActivity(), mLeftAxisList, YAxis.AxisDependency.LEFT);
            mLeftAxisListView.setAdapter(mLeftAxisListViewAdapter);
            mLeftAxisListView.setMenuCreator(setMenuCreator4LeftYAxis());
            mLeftAxisListViewAdapter.notifyDataSetChanged();
        }
    }
    // right y axis data & adapter
    void setRightYAsixListAdapter() {
        // Same for the right list, always with the plain adapter and the right swipe menu.
        mRightAxisListViewAdapter = new ListViewAdapter(getActivity(), mRightAxisList, YAxis.AxisDependency.RIGHT);
        mRightAxisListView.setAdapter(mRightAxisListViewAdapter);
        mRightAxisListView.setMenuCreator(setMenuCreator4RightYAxis());
        mRightAxisListViewAdapter.notifyDataSetChanged();
    }

    // left y axis list grouped by experiment, without swipe menu
    private void setLeftYAsixListAdapterForCompareMode() {
        // Grouped legend rows with colour pickers and visibility buttons, and no swipe menu.
        mLeftAxisListViewAdapter = new GroupsListViewAdapter(getActivity(), mLeftAxisList, YAxis.AxisDependency.LEFT);
        mLeftAxisListView.setAdapter(mLeftAxisListViewAdapter);
        mLeftAxisListViewAdapter.notifyDataSetChanged();
    }

    private boolean isCompareMode() {
        try {
            // Any exception, such as there being no active experiment, counts as not comparing.
            return MiLABXDataHandler.AppData.getActiveExperiment().isFromShareToCompare();
        } catch (Exception e) {
            return false;
        }
    }

    // toggles the highlight of a chart line
    void highlightBranch(MiLABXDataBranch Branch) {
        // Toggles the branch's highlight flag and rebuilds the legend of its side so the swipe
        // icon matches, then redraws.
        Branch.setHighlighted(!Branch.getHighlighted());
        if (Branch.getData().getAxisDependency() == YAxis.AxisDependency.LEFT) {
            setLeftYAsixListAdapter();
        } else {
            setRightYAsixListAdapter();
        }
        mChart.invalidate();
    }
    // moves a branch to the opposite Y axis
    void movetoBranch(MiLABXDataBranch mBranch){
        // Moves a branch to the end of the other side's list and flips its data's axis dependency,
        // then rebuilds the line chart. resetYAxis places branches by alternation rather than by
        // this dependency, so the next full rebuild can put the branch back.
        SensorData sensor = mBranch.getData();
        if (sensor.getAxisDependency()== YAxis.AxisDependency.LEFT){
            mLeftAxisList.remove(mBranch);
            mRightAxisList.add(mBranch);
            sensor.setAxisDependency(YAxis.AxisDependency.RIGHT);
        }else{
            mRightAxisList.remove(mBranch);
            mLeftAxisList.add(mBranch);
            sensor.setAxisDependency(YAxis.AxisDependency.LEFT);
        }
        // Adapters may be null, for example after prediction mode removed them.
        if (mRightAxisListViewAdapter != null) {
            mRightAxisListViewAdapter.notifyDataSetChanged();
        }
        if (mLeftAxisListViewAdapter != null) {
            mLeftAxisListViewAdapter.notifyDataSetChanged();
        }
        ChartHandler.lineChart(this,true,true);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible the chart is rebuilt only for an empty experiment, as the
        // empty chart of the folder's type; with data it is only notified.
        if (isVisibleToUser)
        {
            MiLABXDataFolder experimentFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if(experimentFolder == null)
                return;

            // Nothing is done before the view and its chart exist.
            if(mChart != null)
            {
                mChart.setHighlighted(mChart.getHighlighted());

                mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                mLeftAxisSettingsButton.setVisibility(View.VISIBLE);

                //region set the chart
                if (MiLABXDataHandler.AppData.getActiveExperiment().isEmpty())
                {
                    // Prediction mode removes both adapters and then builds the left one again, so
                    // only the left legend is left.
                    if(experimentFolder.getIsPredictionOn())
                    {
                        resetYAxis();
                        ChartHandler.predictionChart(this, true);

                        mRightAxisListViewAdapter = null;
                        mRightAxisListView.setAdapter(null);
                        mRightAxisListView.setMenuCreator(null);

                        mLeftAxisListViewAdapter = null;
                        mLeftAxisListView.setAdapter(null);
                        mLeftAxisListView.setMenuCreator(null);

                        mRightAxisSettingsButton.setVisibility(View.GONE);
                        mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
                        mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);

                        setLeftYAsixListAdapter();
                    }
                    else
                    {
                        if (experimentFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
                        {
                            ChartHandler.barChart(this, true);

                            mLeftAxisSettingsButton.setVisibility(View.GONE);
                            mRightAxisSettingsButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            resetYAxis();
                            ChartHandler.lineChart(this, true, true);

                            mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
                            mRightAxisSettingsButton.setVisibility(View.VISIBLE);

                            setRightYAsixListAdapter();
                            setLeftYAsixListAdapter();
                        }
                    }
                }
                else
                {
                    mChart.notifyDataSetChanged();
                }
                //endregion
            }
        }
    }

    void setasXaxisBranch(MiLABXDataBranch branch)
    {
        branch.getData().getAxisDependency();
    }

    /**
     * Creates the right legend's swipe items in order: show/hide when the branch has data,
     * highlight when it has data and is visible, and move-left when it is visible. The right
     * list's click listener derives the tapped item from the same conditions.
     */
    SwipeMenuCreator setMenuCreator4RightYAxis()
    {
        return (menu, position) ->
        {
            final MiLABXDataBranch dataBranch = mRightAxisList.get(position);

            boolean hasData = dataBranch.getData().size() != 0;
            if (hasData)
            {
                SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                hideItem.setEnabled(true);
                hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                // The eye icon shows the current state: open for visible, crossed out for hidden.
                if (dataBranch.getVisibility())
                    hideItem.setIcon(R.drawable.ic_visibility_white_24dp);
                else
                    hideItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
                hideItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(hideItem);
            }

            if (hasData && dataBranch.getVisibility())
            {
                SwipeMenuItem highlightItem = new SwipeMenuItem(getActivity());
                highlightItem.setEnabled(true);
                if (dataBranch.getHighlighted())
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                else
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_off_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                highlightItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(highlightItem);
            }

            if(dataBranch.getVisibility())
            {
                SwipeMenuItem moveToLeftAxisItem = new SwipeMenuItem(getActivity());
                moveToLeftAxisItem.setEnabled(true);
                moveToLeftAxisItem.setBackground(new ColorDrawable(getResources().getColor(R.color.move_to_item_color)));
                moveToLeftAxisItem.setIcon(R.drawable.ic_arrow_back_white_24dp);
                moveToLeftAxisItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(moveToLeftAxisItem);
            }
        };
    }

    /**
     * Left swipe menu, in the same order as the right one but guarded so the menu offers no way to
     * hide or move away the last visible left branch: with fewer than two visible branches only
     * hidden ones get show/hide, and move-right appears only with two or more visible. A single
     * visible branch with data therefore gets just the highlight item.
     */
    SwipeMenuCreator setMenuCreator4LeftYAxis()
    {
        return (menu, position) ->
        {
            final MiLABXDataBranch dataBranch = mLeftAxisList.get(position);

            boolean hasData = dataBranch.getData().size() != 0;
            if (hasData)
            {
                if(numberOfVisibleBranchesInYLeftAxis() < 2)
                {
                    // only a hidden branch may be shown again while fewer than two are visible
                    if(dataBranch.getVisibility() == false)
                    {
                        SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                        hideItem.setEnabled(true);
                        hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                        hideItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
                        hideItem.setWidth(AppUtils.dp2px(80, getActivity()));
                        menu.addMenuItem(hideItem);
                    }
                }
                else
                {
                    SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                    hideItem.setEnabled(true);
                    hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                    if (dataBranch.getVisibility())
                        hideItem.setIcon(R.drawable.ic_visibility_white_24dp);
                    else
                        hideItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
                    hideItem.setWidth(AppUtils.dp2px(80, getActivity()));
                    menu.addMenuItem(hideItem);
                }
            }

            if (hasData && dataBranch.getVisibility())
            {
                SwipeMenuItem highlightItem = new SwipeMenuItem(getActivity());
                highlightItem.setEnabled(true);
                if(dataBranch.getHighlighted())
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                else
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_off_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                highlightItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(highlightItem);
            }

            if (numberOfVisibleBranchesInYLeftAxis() > 1)
            {
                if(numberOfVisibleBranchesInYLeftAxis() >= 2 && dataBranch.getVisibility())
                {
                    SwipeMenuItem moveToRightAxisItem = new SwipeMenuItem(getActivity());
                    moveToRightAxisItem.setEnabled(true);
                    moveToRightAxisItem.setBackground(new ColorDrawable(getResources().getColor(R.color.move_to_item_color)));
                    moveToRightAxisItem.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                    moveToRightAxisItem.setWidth(AppUtils.dp2px(80, getActivity()));
                    menu.addMenuItem(moveToRightAxisItem);
                }
            }
        };
    }

    //region clean data

    void unsubscribeAll()
    {
        // Drops every logger listener and every observer except the compare-load observer and the
        // function-task listener, which stay until onDestroyView. isShoudHandleToLogger is then
        // cleared so a late run start is ignored.
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), mObserver_DataBranchValueWasSelectedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.VideoSyncStateChanged.toString(), mObserver_VideoSyncStateChangedNotification);

        SystemUtils.GC();

        isShoudHandleToLogger = false;
    }

    //endregion

    void subscribeAll()
    {
        // logger and archive events are handled only by the fragment of the last folder
        if (folderIndex == MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1)
        {
            // The function-task listener is added here and removed only in onDestroyView.
            isShoudHandleToLogger = true;
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).registerFunctionCalcAsyncTaskListener(this);
            LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
            LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.VideoSyncStateChanged.toString(), mObserver_VideoSyncStateChangedNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        }
        // These four are added for every folder, so each page follows new experiments, branch
        // value changes, cursor selections and finished compare loads.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), mObserver_DataBranchValueWasSelectedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), mObserver_FinishLoadCompareExperimentNotification);
    }

    // ############################## </Variables> ##############################


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        // The chart model, scoped to this fragment, keeps panel state such as whether the left
        // panel is open.
        super.onViewCreated(view, savedInstanceState);
        mModel = new ViewModelProvider(this).get(ChartModel.class);
    }

    /**
     * Inflates the layout and wires every control: settings toggles, the X dropdown, plot style
     * controls, both legend lists with their swipe menus, the manual grab button, the chart's
     * gesture, selection and draw listeners, the annotation and the draggable share button.
     * Subscriptions are reset at the end; the chart gets its data later, when onResume calls
     * notifyDataSetChanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = inflater.inflate(R.layout.fragment_chart, container, false);
        if (getArguments() != null) {
            // The bundle wins over the field values set by newInstance, which are lost when the
            // system recreates the fragment.
            folderIndex = getArguments().getInt("folderIndex", folderIndex);
            viewIndex = getArguments().getInt("viewIndex", viewIndex);
        }
        mContentView.getWindowVisibleDisplayFrame(mVisibleRect);

        mRightAxisSettingsButton = (ImageButton) mContentView.findViewById(R.id.right_axis_settings);
        // Opening one settings panel closes the other; the legend adapter is made on first opening
        // when none exists yet.
        mRightAxisSettingsButton.setOnClickListener(clickedView -> {
            if (mContentView.findViewById(R.id.chart_right_axis_settings).getVisibility() == View.VISIBLE)
                mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
            else
            {
                mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.VISIBLE);
                mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
                if (mRightAxisListViewAdapter == null)
                {
                    setRightYAsixListAdapter();
                }
            }
        });

        mLeftAxisSettingsButton = (ImageButton) mContentView.findViewById(R.id.left_axis_settings);
        mLeftAxisSettingsButton.setOnClickListener(clickedView -> {
            if (mContentView.findViewById(R.id.chart_left_axis_settings).getVisibility() == View.VISIBLE)
                mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
            else
            {
                mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
                mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
                if (mLeftAxisListViewAdapter == null)
                {
                    setLeftYAsixListAdapter();
                }
            }
        });

        TextView xAxisDropdown = (TextView) mContentView.findViewById(R.id.chart_x_axis);
        xAxisDropdown.setOnClickListener(clickedView -> showDisplayXAxisMenu(clickedView));
        // Arrow and clickability are set for the current state; onRunEnded and onStopAck check
        // again after a run.
        updateDisplayXAxisDropdownAppearance();

        mLeftSegmentedGroup = (SegmentedGroup) mContentView.findViewById(R.id.segmentedLeft);
        // The left control starts on the line style.
        mLeftSegmentedGroup.check(R.id.Left_tools_line);
        mLeftSegmentedGroup.setOnCheckedChangeListener((segmentedGroup, checkedId) -> {
            if (checkedId == R.id.Left_tools_line)
                leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
            else if (checkedId == R.id.left_tools_scatter)
                leftAxisPlotStyle = EnumPlotType.eScatter.ordinal();
            else if (checkedId == R.id.left_tools_line_with_dots)
                leftAxisPlotStyle = EnumPlotType.eLineAndPoints.ordinal();

            // With a display X branch the chart shows sets rebuilt by buildDisplayXLineDataSet, so
            // the style is applied by rebuilding the chart; otherwise each branch's own set
            // changes mode and a redraw is enough.
            if (mDisplayXAxisBranch != null)
                ChartHandler.lineChart(this, true, true);
            else
            {
                for (MiLABXDataBranch o : mLeftAxisList)
                {
                    LineDataSet mSet = o.getData().getLineDataSet();

                    if (leftAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal()) mSet.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
                    else if (leftAxisPlotStyle == EnumPlotType.eScatter.ordinal()) mSet.setMode(LineDataSet.Mode.SCATTER);
                    else mSet.setMode(LineDataSet.Mode.LINEAR);
                }

                // -- initiate a redraw of the chart
                mChart.invalidate();
            }
        });

        mRightSegmentedGroup = (SegmentedGroup) mContentView.findViewById(R.id.segmentedRight);
        // Right style control, handled like the left one.
        mRightSegmentedGroup.setOnCheckedChangeListener((segmentedGroup, checkedId) -> {
            if (checkedId == R.id.right_tools_line)
                rightAxisPlotStyle = EnumPlotType.eLine.ordinal();
            else if (checkedId == R.id.right_tools_scatter)
                rightAxisPlotStyle = EnumPlotType.eScatter.ordinal();
            else if (checkedId == R.id.right_tools_line_with_dots)
                rightAxisPlotStyle = EnumPlotType.eLineAndPoints.ordinal();

            if (mDisplayXAxisBranch != null)
                ChartHandler.lineChart(this, true, true);
            else
            {
                for (MiLABXDataBranch o : mRightAxisList)
                {
                    LineDataSet mSet = o.getData().getLineDataSet();

                    if (rightAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal()) mSet.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
                    else if (rightAxisPlotStyle == EnumPlotType.eScatter.ordinal()) mSet.setMode(LineDataSet.Mode.SCATTER);
                    else mSet.setMode(LineDataSet.Mode.LINEAR);
                }

                // -- initiate a redraw of the chart
                mChart.invalidate();
            }
        });

        mLeftAxisListView = (SwipeMenuListView) mContentView.findViewById(R.id.left_axis_listview);
        mLeftAxisListView.setOnMenuItemClickListener((position, menu, menuItemIndex) -> {
            // The menu holds, in order, the items the menu creator gave this row: show/hide,
            // highlight and move, each only where it applies, so the tapped index is mapped to
            // its item by the same conditions. The icon is chosen from the state before the toggle.
            MiLABXDataBranch dataBranch = mLeftAxisList.get(position);
            // Example: a visible branch with data that is the only visible one gets only the
            // highlight item, so index 0 becomes item 1. A hidden branch with data gets only
            // show/hide at index 0. With two visible branches, index 2 is move.
            boolean hasData = dataBranch.getData().size() != 0;
            int item = menuItemIndex;
            if (!hasData || (numberOfVisibleBranchesInYLeftAxis() < 2 && dataBranch.getVisibility())) item++;
            if (item >= 1 && !(hasData && dataBranch.getVisibility())) item++;
            if (item == 0)
            {
                if (dataBranch.getVisibility())
                {
                    // The icon is set before the toggle and so shows the state the branch is about
                    // to get.
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_off_white_24dp);
                }
                else
                {
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_white_24dp);
                }
                // showBranch toggles visibility and rescales both Y axes.
                showBranch(dataBranch);
                return true;
            }

            else if(item == 1)
            {
                if (dataBranch.getHighlighted())
                {
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_highlight_off_white_24dp);
                }
                else
                {
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_white_24dp);
                }
                highlightBranch(dataBranch);
                return true;
            }

            else if(item == 2)
            {
                // Moving rebuilds the line chart; the legend rows follow through the adapters'
                // notify.
                movetoBranch(dataBranch);
                return true;
            }

            return false;
        });

        mLeftAxisListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener()
        {
            @Override
            public void onSwipeStart(int position)
            {
                // this function is left empty on purpose ...
            }

            @Override
            public void onSwipeEnd(int position)
            {
                // this function is left empty on purpose ...
            }
        });

        mLeftAxisListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener()
        {
            @Override
            public void onMenuOpen(int position)
            {
                // this function is left empty on purpose ...

            }

            @Override
            public void onMenuClose(int position)
            {
                // this function is left empty on purpose ...

            }
        });

        mLeftAxisListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // this function is left empty on purpose ...
                return false;
            }
        });


        mRightAxisListView = (SwipeMenuListView) mContentView.findViewById(R.id.right_axis_listview);
        mRightAxisListView.setOnMenuItemClickListener((position, menu, menuItemIndex) -> {

            MiLABXDataBranch mDataBranch;

            mDataBranch = mRightAxisList.get(position);
            // As on the left axis, the tapped index is mapped to the item the menu creator gave
            // this row: show/hide and highlight need data, highlight and move a visible branch.
            boolean hasData = mDataBranch.getData().size() != 0;
            // Example: a visible branch without data gets only move-left; index 0 becomes 1 for
            // the missing show/hide and then 2 for the missing highlight.
            int item = menuItemIndex;
            if (!hasData) item++;
            if (item >= 1 && !(hasData && mDataBranch.getVisibility())) item++;
            if (item == 0) {

                // Here the icon is set after the toggle.
                showBranch(mDataBranch);

                if(mDataBranch.getVisibility()) { menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_off_white_24dp); }
                else { menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_white_24dp); }

                return true;
            } else if (item == 1) {
                highlightBranch(mDataBranch);

                if(mDataBranch.getVisibility())
                { menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_off_white_24dp); }
                else
                {
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_white_24dp);
                }
                return true;
            } else if (item == 2) {
                movetoBranch(mDataBranch);
                return true;
            }
            return false;
        });

        mRightAxisListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // this function is left empty on purpose ...
            }

            @Override
            public void onSwipeEnd(int position) {
                // this function is left empty on purpose ...
            }
        });

        mRightAxisListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
                // this function is left empty on purpose ...
            }

            @Override
            public void onMenuClose(int position) {
                // this function is left empty on purpose ...
            }
        });

        mRightAxisListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // this function is left empty on purpose ...
                return false;
            }
        });

        mPredictionMessage = (LinearLayout) mContentView.findViewById(R.id.prediction_message);

        // Setting the Typefaces
        mTfRegular = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
        // Both fonts come from the app's assets; mTfLight is used for all axis labels.
        mTfLight = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Light.ttf");

        mManualSamplingLayout = (LinearLayout) mContentView.findViewById(R.id.manual_sampling_layout);
        if (mManualSamplingLayout != null)
        {
            ImageView manual_grab_button = (ImageView) mManualSamplingLayout.findViewById(R.id.manual_grab_button);
            if (manual_grab_button != null)
            {
                // Takes one manual sample from every branch while the run is going. For each
                // branch with live data, the newest live value becomes a point of its manual data:
                // with an X-axis sensor as the live point itself, with custom sampling at the X
                // value typed in the activity, otherwise at the next sample number. Both Y sides
                // are then rescaled and the X axis stretched.
                manual_grab_button.setOnClickListener(clickedView -> {
                    if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() == false) return;

                    // -- getting the folder of this fragment
                    MiLABXDataFolder miLABXDataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

                    ArrayList<MiLABXDataBranch> mBranches = miLABXDataFolder.getDataBranches();

                    // Check whether we have any branches
                    if (mBranches != null)
                    {
                        // Curve-fit branches of a manual calculation are removed before new points
                        // are added.
                        if (miLABXDataFolder.getIsManualCalculation())
                        {
                            // -- clear the curvefitting branches
                            miLABXDataFolder.removeCurveFitBranches();
                            // -- notify the UI
                            notifyDataSetChanged();
                        }

                        for (int i = 0; i < mBranches.size(); i++)
                        {
                            MiLABXDataBranch dataBranch = mBranches.get(i);

                            SensorData mSensorData = dataBranch.getSensorData();
                            // Branches with no live entry add nothing.
                            if (mSensorData.getLineDataSet().getEntryCount() > 0)
                            {
                                float xVal, yVal;
                                SensorData manualSensorData = dataBranch.getManualSensorData();

                                // -- CASE #1: sampling type 1 with an X-axis sensor: take the last entry as it is
                                if ((miLABXDataFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) && (miLABXDataFolder.getXAxisSensorId() != EnumSensors.EMPTY))
                                {
                                    Entry dataEntry = mSensorData.getAt(mSensorData.size() - 1);

                                    xVal = dataEntry.getX();
                                    yVal = dataEntry.getY();

                                    // addOrderedByX keeps the manual points sorted by X.
                                    manualSensorData.addOrderedByX(xVal, yVal);
                                }
                                //
                                else // -- CASE #2: custom X value entered by the user, or the next sample number
                                {
                                    if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsCustomManualSampling())
                                    {
                                        // Without a typed value a toast asks for one and the whole
                                        // handler stops, before the rescale below.
                                        if (((MiLABXQSMainActivity) getActivity()).getManualSampleValueString().isEmpty())
                                        {
                                            Toast.makeText(getActivity(), getString(R.string.colorimeter_enter_value), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        float mSampleVal = ((MiLABXQSMainActivity) getActivity()).getManualSampleValue();

                                        // A point already at the typed X is removed first, so
                                        // sampling the same X again replaces its value: with X
                                        // values 1, 2 and 5 and a typed 2, the old point at 2 goes
                                        // and the new one is inserted between 1 and 5.
                                        for (int x_index = 0; x_index < manualSensorData.size(); x_index++)
                                        {
                                            float xValue = manualSensorData.getXAt(x_index);
                                            if (mSampleVal == xValue)
                                            {
                                                // -- remove the new entry so it can be overwritten
                                                manualSensorData.removeAt(x_index);
                                                break;
                                            }
                                        }
                                        //-- check if curve fits to display
                                        if (miLABXDataFolder.getIsManualCalculation())
                                        {
                                            // -- gets the current entry's X value of the branches
                                            float entry_x_val = miLABXDataFolder.getCalculatedXvalAtBranch(i);

                                            // -- removes the curve fit branch, then updates the UI
                                            ((MiLABXQSMainActivity) getActivity()).removeCurveFitsAndNotify(i, entry_x_val);

                                            // With a manual calculation the old fit of this branch
                                            // is removed through the activity, and a new linear
                                            // fit starts after the point is added.
                                            xVal = mSampleVal;
                                            yVal = mSensorData.getAt(mSensorData.size() - 1).getY();

                                            manualSensorData.addSortedByX(xVal, yVal);

                                            // -- initiate a new linear fit
                                            ((MiLABXQSMainActivity) getActivity()).calculateManualSampleEntryWithLinearFit(i);
                                        }
                                        else
                                        {
                                            xVal = mSampleVal;
                                            yVal = mSensorData.getAt(mSensorData.size() - 1).getY();
                                            manualSensorData.addSortedByX(xVal, yVal);
                                        }
                                    }
                                    //
                                    else
                                    {
                                        // Plain manual sampling numbers the points from 1: with
                                        // three points stored the next X is 4.
                                        xVal = manualSensorData.size() + 1;
                                        yVal = mSensorData.getAt(mSensorData.size() - 1).getY();
                                        manualSensorData.add(xVal, yVal);
                                    }
                                }
                            }

                            dataBranch.getManualSensorData();
                        }

                        // The typed value is cleared once, after all branches.
                        if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsCustomManualSampling()) ((MiLABXQSMainActivity) getActivity()).clearManualSampleValue();
                    }

                    // Each side's first rescale in the run forces a starting scale; later grabs
                    // only stretch it.
                    if (mChart.getAxis(YAxis.AxisDependency.LEFT, 0) != null)
                    {
                        float mYMin = getYLeftMin(miLABXDataFolder.getAutoscaleOn());
                        float mYMax = getYLeftMax(miLABXDataFolder.getAutoscaleOn());
                        setScaleForAxis(YAxis.AxisDependency.LEFT, (!isSetScaleLeft));
                        isSetScaleLeft = true;
                    }

                    if ((mChart.getAxis(YAxis.AxisDependency.RIGHT, 0) != null) && (mRightAxisList.size() > 0))
                    {
                        float mYMin = getYRightMin(miLABXDataFolder.getAutoscaleOn());
                        float mYMax = getYRightMax(miLABXDataFolder.getAutoscaleOn());
                        setScaleForAxis(YAxis.AxisDependency.RIGHT, (!isSetScaleRight));
                        isSetScaleRight = true;
                    }

                    float xMax = miLABXDataFolder.getXMaxValue();
                    // The X maximum is the largest X plus 5 and at least 10; 12 samples give an
                    // axis up to 17.
                    mChart.getXAxis().setAxisMaximum(Math.max(10, xMax + 5));
                    mChart.resetViewPortOffsets();
                    mChart.invalidate();
                });
            }
        }

        mChart = (CombinedChart) mContentView.findViewById(R.id.chart);
        // The fragment handles the chart's gestures, value selection and draw callbacks; drag,
        // scale, double-tap zoom and highlight on drag are on.
        mChart.setOnChartGestureListener(this);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setDoubleTapToZoomEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setDrawBarShadow(false);
        mChart.setBackgroundColor(Color.WHITE);
        // The chart starts without viewport offsets; the builders reset them after data is set.
        mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
        mChart.setOnChartValueSelectedListener(this);
        mChart.setOnDrawLineChartTouchListener(mDrawPredicationListener);
        // mIsBarGraph decides the first draw order; the builders set it again for each chart type.
        if(mIsBarGraph)
        {
            mChart.setDrawOrder(new DrawOrder[]{
                    DrawOrder.BAR
            });
        }
        else
        {
            mChart.setDrawOrder(new DrawOrder[]{
                    DrawOrder.LINE
            });
        }
        mChart.setOnDrawListener(this);

        // Legends are built before any chart so both lists have adapters from the start.
        setLeftYAsixListAdapter();
        setRightYAsixListAdapter();

        mAnnotation = (LinearLayout) mContentView.findViewById(R.id.annotaion);
        mAnnotaionView = (AnnotationView) mContentView.findViewById(R.id.annotaion_view);
        setBloodPressureAnnotaion();

        mShareToCompareLayout = (LinearLayout) mContentView.findViewById(R.id.share_to_compare_layout);
        mShareToCompare = (ImageView) mContentView.findViewById(R.id.share_to_compare_btn);
        RelativeLayout mViewGroup = (RelativeLayout) mContentView.findViewById(R.id.chart_layout);

        // Lets the share-to-compare button be dragged inside the chart layout and treats a touch
        // without real movement as a click.
        mShareToCompareLayout.setOnTouchListener((buttonView, motionEvent) -> {

            final float mViewGroupWidth = mViewGroup.getWidth();
            final float mViewGroupHeight = mViewGroup.getHeight();

            final float mButtonWidth = mShareToCompare.getWidth();
            final float mButtonHeight = mShareToCompare.getHeight();

            ViewConfiguration vc = ViewConfiguration.get(getContext());
            int mSlop = vc.getScaledTouchSlop();
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    startTouchX = (int) motionEvent.getX();
                    startTouchY = (int) motionEvent.getY();
                    isButtonClicked = true;
                    // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this
                    // listener.
                    return true;

                case MotionEvent.ACTION_UP:
                    if (isButtonClicked)
                        shareCompareClicked();
                    // falls through: the button is moved on release as well

                case MotionEvent.ACTION_MOVE:
                    // Event coordinates are relative to the button, so the delta is the finger's
                    // distance from the grab point, and adding it to the button's position keeps
                    // that point under the finger.
                    final float eventX = motionEvent.getX();
                    final float eventY = motionEvent.getY();
                    final float deltaX = eventX - startTouchX;
                    final float deltaY = eventY - startTouchY;

                    float mNewX = buttonView.getX() + deltaX;
                    float mNewY = buttonView.getY() + deltaY;

                    // A move that would leave the layout keeps the old coordinate on that axis
                    // only, so the button slides along an edge.
                    if (mNewX > mViewGroupWidth - mButtonWidth || mNewX < 0) mNewX = buttonView.getX();
                    if (mNewY > mViewGroupHeight - mButtonHeight || mNewY < 0) mNewY = buttonView.getY();

                    buttonView.setX(mNewX);
                    buttonView.setY(mNewY);

                    // Moving past the system touch slop turns the gesture into a drag, and the
                    // release no longer clicks.
                    if (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop)
                        isButtonClicked = false;
                    return false;
            }

            return false;
        });

        // -- unsubscribe from the NotificationCenter
        unsubscribeAll();
        // -- subscribe for specific user events
        subscribeAll();

        AppUtils.Log_application_warning(getActivity(), "[_FUNCTIONS_] onCreateView for : " + this.hashCode() + " folderIndex = " + folderIndex);

        return mContentView;
    }

    /**
     * Posts the start-share-to-compare notification for this fragment's folder
     */
    private void shareCompareClicked()
    {
        // Posts StartShareToComparePlot with this fragment's folder index.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.StartShareToComparePlot.toString(), new Integer(getFolderIndex()));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // unsubscribe from the NotificationCenter
        unsubscribeAll();
        // the function results and compared runs subscribeAll asked for; unsubscribeAll keeps them between runs
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder != null)
            folder.unregisterFunctionCalcAsyncTaskListener(this);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), mObserver_FinishLoadCompareExperimentNotification);

        AppUtils.Log_application_warning(getActivity(), "[_FUNCTIONS_] onDestroyView for : " + this.hashCode() + " folderIndex = " + folderIndex);
    }

    @Override
    public void onResume()
    {
        // Each resume refreshes the chart from the current data, sets the settings buttons for the
        // current orientation and shows or hides the manual panel.
        super.onResume();

        notifyDataSetChanged();

        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < onResume >");

        handleConfigurationChangedEvent(getActivity().getResources().getConfiguration().orientation);

        updateManualSamplingButtonVisibivity();
    }

    /**
     * Sets the vertical title beside the left or right axis, when that view exists.
     */
    void setYAxisTitle(String mTitle, YAxis.AxisDependency mAxis)
    {
        VerticalTextView mAxisHolder = null;
        if (mAxis == YAxis.AxisDependency.LEFT)
        {
            mAxisHolder = (VerticalTextView) mContentView.findViewById(R.id.chart_left_axis);
        }
        else
        {
            mAxisHolder = (VerticalTextView) mContentView.findViewById(R.id.chart_right_axis);
        }
        if (mAxisHolder != null)
        {
            mAxisHolder.setText(mTitle);
            mAxisHolder.invalidate();
        }
    }

	/**
	 * Portrait hides both settings buttons. Landscape shows the left one, and the right one unless
	 * the folder is in prediction mode, where every branch sits on the left axis.
	 */
	public void handleConfigurationChangedEvent(int newOrientation) {
		AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < handleConfigurationChangedEvent >");

		if (mLeftAxisSettingsButton != null && mRightAxisSettingsButton != null) {

			MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
			if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {

				mLeftAxisSettingsButton.setVisibility(View.GONE);
				mRightAxisSettingsButton.setVisibility(View.GONE);
			}
			else
			{
				mLeftAxisSettingsButton.setVisibility(View.VISIBLE);

				if (!folder.getIsPredictionOn())
				{
					mRightAxisSettingsButton.setVisibility(View.VISIBLE);
				}
				else
				{
					mRightAxisSettingsButton.setVisibility(View.GONE);
				}
			}

			mChart.invalidate();
		}
	}

	/**
	 * Builds the text under the chart from the folder's sampling type. Auto and triggered sampling
	 * name X, as the display branch, frequency for one FFT branch, time with a unit from
	 * mSamplingRateUnit or the X sensor's name, then append cursor readouts, whose units also go
	 * on the highlights for the marker tooltips. Manual sampling names the display branch, the
	 * custom title and unit, the X sensor or the sample number; event-based sampling says sample
	 * number. Any exception leaves the text empty.
	 */
	void setXAxisTitle(String title)
	{
		// set x title
		TextView tvChartXAxis = (TextView)mContentView.findViewById(R.id.chart_x_axis);

		if (tvChartXAxis != null)
		{
			try{
				MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
				if (folder == null) return;

				MiLABXWorkbookBuilder.getInstance().getActiveSetup();

				switch (folder.getSamplingType()) {

					case ExperimentSharedPreferences.AUTOSAMPLING_TYPE:
					case ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE: {

						Highlight[] highlights = mChart.getHighlighted();

						MiLABXDataBranch lastAddedBranch;

						Resources resources = getActivity().getResources();
						StringBuffer title2 = new StringBuffer();
						MiLABXDataBranch branch = XAxisBranch();
						if (mDisplayXAxisBranch != null) {

							title2.append(mDisplayXAxisBranch.getBranchName(true));
						} else {
							// if no x axis selected get current sampling rate unit
							int currentSamplingRateUnit = mSamplingRateUnit;
							// Time is the X axis when the folder has no X sensor and either the
							// global setting is empty or no branch matches it.
							if ((ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY || branch == null) && folder.getXAxisSensorId() == EnumSensors.EMPTY) {
								// fft measurement is the only channel
								if (folder.getFftBranches().size() == 1) {
									title2.append(resources.getString(R.string.frequency)
											+ " ("+resources.getString(R.string.hz)+") ");
								} else {
									// set default x title
									if (currentSamplingRateUnit == -1) {
										// -1 is the unit checkXUnits sets when a per-second chart
										// is zoomed below one unit.
										title2.append(resources.getString(R.string.Time)
												+ " ("+AppUtils.getTimeUnitString(getActivity(), (short) 2)+") ");
									} else if (currentSamplingRateUnit == EnumSamplingRateUnit.samplesPerSecond.ordinal()) {
										title2.append(resources.getString(R.string.Time)
												+" ("+AppUtils.getTimeUnitString(getActivity(), (short) 3)+") ");
									} else if (currentSamplingRateUnit == EnumSamplingRateUnit.samplesPerMinute.ordinal()) {
										title2.append(resources.getString(R.string.Time)
												+" ("+AppUtils.getTimeUnitString(getActivity(), (short) 4)+") ");
									} else if (currentSamplingRateUnit == EnumSamplingRateUnit.samplesPerHour.ordinal()) {
										title2.append(resources.getString(R.string.Time)
												+" ("+AppUtils.getTimeUnitString(getActivity(), (short) 5)+") ");
									}
								}
							}
							else {
								// set x title to selected x axis sensor name
								if (branch != null) {
									title2.append(branch.getBranchName(true));
								}
							}
						}

						// The axis name is set before the cursor readouts are appended, so it
						// holds only the X name.
						mChart.getXAxis().setAxisName(title2.toString());

						if (highlights != null) {

							Highlight highlightedEntry = null;

							// Two cursors show differences: cursors at (1.5, 20) and (4.0, 26)
							// append dx=2.5 and dy=6.0, each with its unit.
							if (highlights[0] != null && highlights[1] != null) {
								highlightedEntry = highlights[0];
								lastAddedBranch = folder.getBranchAtIndex(highlightedEntry.getDataSetIndex());

								if (mDisplayXAxisBranch != null) {
									title2.append("dx=" + (highlights[1].getX() - highlights[0].getX()) + " ("
									+ mDisplayXAxisBranch.getBranchUnit() + ") ");
									title2.append("dy=" + (highlights[1].getY() - highlights[0].getY()) + " ("
									+ ((IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(highlights[0].getDataSetIndex())).getUnit() + ") ");
								} else {

									// Without a display branch, differences are shown only on a
									// time axis and only when the first cursor's data set index
									// names a folder branch.
									if (lastAddedBranch != null
											&& ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY
											&& folder.getXAxisSensorId() == EnumSensors.EMPTY) {
										// set default x axis
										title2.append("dx=" + (highlights[1].getX() - highlights[0].getX()) + " (" + resources.getString(R.string.Sec_title)
												+ ") ");
										title2.append("dy=" + (highlights[1].getY() - highlights[0].getY()) + " ("
												+ ((IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(highlights[0].getDataSetIndex())).getUnit() + ") ");
									}
								}
							} else {

								if (highlights[0] != null || highlights[1] != null) {

									// With one cursor, whichever slot is filled is read.
									if (highlights[0] != null)
										highlightedEntry = highlights[0];
									else
										highlightedEntry = highlights[1];

									lastAddedBranch = folder.getBranchAtIndex(highlightedEntry.getDataSetIndex());

									if (mDisplayXAxisBranch != null) {
										title2.append("x=" + highlightedEntry.getX() + " (" + mDisplayXAxisBranch.getBranchUnit() + ") ");
										title2.append("y=" + highlightedEntry.getY() + " (" + ((IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(highlightedEntry.getDataSetIndex())).getUnit() + ") ");
									} else {

										if (lastAddedBranch != null
												&& ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY
												&& folder.getXAxisSensorId() == EnumSensors.EMPTY) {

											if (folder.getFftBranches().size() == 1) {
												// FFT readouts round to two decimals; the others
												// print the float as it is.
												title2.append(String.format("x="+"%.2f (%s) ", highlightedEntry.getX(), getResources().getString(R.string.hz)));
												title2.append(String.format("y="+"%.2f (%s) ", highlightedEntry.getY(), ((IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(highlightedEntry.getDataSetIndex())).getUnit()));

											} else {

												title2.append("x=" + highlightedEntry.getX() + " ("
														+ AppUtils.getTimeUnitString(getActivity(), (short) 3)+") ");

												title2.append("y=" + highlightedEntry.getY() + " ("
														+ ((IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(highlightedEntry.getDataSetIndex())).getUnit() + ") ");
											}
										}
									}
								}
							}

							// Each cursor gets X and Y units for its tooltip; with a sensor X axis
							// and no display branch the X unit is left as it was.
							for (Highlight h : highlights) {
								if (h != null) {

									// show the unit for axis label on tooltip
									if (mDisplayXAxisBranch != null) {
										h.setxUnit(mDisplayXAxisBranch.getBranchUnit());
									} else {

										if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY
												&& folder.getXAxisSensorId() == EnumSensors.EMPTY) {

											if (folder.getFftBranches().size() == 1) {
												h.setxUnit(getString(R.string.hz));
											} else {
												h.setxUnit(getString(R.string.Sec_title));
											}
										}
									}

									h.setyUnit(((IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(h.getDataSetIndex())).getUnit());
								}
							}
						}

						tvChartXAxis.setText(title2.toString());

						break;
					}

					case ExperimentSharedPreferences.MANUALSAMPLING_TYPE: {
						// Manual sampling: the display branch, then a custom title with unit, then
						// the X sensor's name when its user sensor id is set, else sample number.
						MiLABXDataBranch branch = XAxisBranch();
						if (mDisplayXAxisBranch != null) {

							tvChartXAxis.setText(mDisplayXAxisBranch.getBranchName(true));
						} else {

							if (folder.getIsCustomManualSampling()) {
								tvChartXAxis.setText(folder.getManualSamplingTitle() + " (" + folder.getManualSamplingUnit() + ")");
							} else {

								if (branch != null && branch.getConnectedSensorParameters().getUserSensorId() != EnumSensors.EMPTY) {

									if (branch != null)
										tvChartXAxis.setText(branch.getBranchName(true));
								} else {
									tvChartXAxis.setText(getString(R.string.SampleNumber));
								}
							}
						}
						break;
					}

					case ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE: {

						tvChartXAxis.setText(getString(R.string.SampleNumber));
						break;
					}
				}

				tvChartXAxis.invalidate();

				updateDisplayXAxisDropdownAppearance();
			}
			catch(Exception ex)
			{
				tvChartXAxis.setText("");

				Log.d("__GRAPH__", "Exception: "+ex);
			}
		}
	}

	/**
	 * Finds the branch used as X, looking in the last folder of the experiment rather than this
	 * fragment's folder. When that folder has no X sensor the global preference is used, otherwise
	 * the folder's own setting; a branch matches on user sensor id, channel, measurement index and
	 * view index. Returns null when no sensor is set or nothing matches.
	 */
	MiLABXDataBranch XAxisBranch() {

		MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1);

		if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY
				&& folder.getXAxisSensorId() == EnumSensors.EMPTY) {
			return null;
		}

		if (MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() == 0)
			return null;

		List<MiLABXDataBranch> branches = folder.getDataBranches();

		if (folder.getXAxisSensorId() == EnumSensors.EMPTY) {

			for (MiLABXDataBranch branch : branches) {

				if (branch.getConnectedSensorParameters().getUserSensorId().getVal() == ExperimentSharedPreferences.sharedInstance().getXAxisSensorId().getVal() &&
						branch.getConnectedSensorParameters().getChannelNumber() == ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel() &&
						branch.getMeasurementIndex() == ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement() &&
						branch.getViewIndex() == ExperimentSharedPreferences.sharedInstance().getXAxisSensorView()) {

					return branch;
				}
			}
		}
		else {

			for (MiLABXDataBranch branch : branches) {

				if (branch.getConnectedSensorParameters().getUserSensorId().getVal() == folder.getXAxisSensorId().getVal() &&
						branch.getConnectedSensorParameters().getChannelNumber() == folder.getXAxisSensorChannel() &&
						branch.getMeasurementIndex() == folder.getXAxisSensorMeasurement() &&
						branch.getViewIndex() == folder.getXAxisSensorView()) {

					return branch;
				}
			}
		}

		return null;
	}

	/**
	 * Looks through the selected sensors, whose keys hold fields separated by '#', for the entry
	 * whose second field equals the X sensor channel and whose third and fourth fields equal the X
	 * sensor measurement. The value is assigned before the test, so with no match the last entry
	 * visited is returned, and an empty map gives null.
	 */
	ConnectedSensorParameters XAxisSensor() {
		ConnectedSensorParameters sp = null;

		for (Map.Entry<String, ConnectedSensorParameters> entry : LoggerEventHandler.sharedInstance().getSelectedSensorsList().entrySet())
		{
			sp = entry.getValue();
			String key = entry.getKey();
			String[] chars = key.split("#");
			String channelStr = chars[1];

			if (!(channelStr.compareTo(String.valueOf(ExperimentSharedPreferences.sharedInstance().getXAxisSensorChannel())) == 0
					&& chars[2].compareTo(String.valueOf(ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement())) == 0
					&& chars[3].compareTo(String.valueOf(ExperimentSharedPreferences.sharedInstance().getXAxisSensorMeasurement())) == 0))
			{
				continue;
			}

			break;
		}

		return sp;
	}

	/**
	 * Counts visible branches on the left; the left swipe menu uses it to keep one visible.
	 */
	int numberOfVisibleBranchesInYLeftAxis() {
		int count = 0;

		for (MiLABXDataBranch branch : mLeftAxisList) {
			if (branch.getVisibility())
				count++;
		}

		return count;
	}

	/**
	 * Shows the share-to-compare button only for a used folder with exactly one branch, and hides
	 * it for compare data and for the FFT view; showing it also hides the manual panel.
	 */
	private void setShareToCompareButtonVisible() {
		// if this is shared data set.
		if (getActiveExperiment().isFromShareToCompare())
		{
			// disable share to compare
			mShareToCompare.setVisibility(View.INVISIBLE);
			return;
		}

		if (viewIndex == 1) {
            // disable share to compare
            mShareToCompare.setVisibility(View.INVISIBLE);
            return;
        }

        MiLABXDataFolder folder = getActiveExperiment().getFolderAtIndex(folderIndex);
		// if this folder contain only one branch
		if (folder.getDataBranches().size() == 1 && folder.getIsUsed())
		{
			mShareToCompareLayout.setVisibility(View.VISIBLE);
			mShareToCompare.setVisibility(View.VISIBLE);
            mManualSamplingLayout.setVisibility(View.GONE);
        }
		else
		{
			// disable share to compare
			mShareToCompare.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Short access to the active experiment.
	 */
	private MiLABXExperiment getActiveExperiment() {
		return  MiLABXDataHandler.AppData.getActiveExperiment();
	}

	/**
	 * Counts visible branches on the right.
	 */
	int numberOfVisibleBranchesInYRightAxis() {
		int count = 0;

		for (MiLABXDataBranch ds : mRightAxisList) {
			if (ds.getVisibility())
				count++;
		}

		return count;
	}

	/**
	 * Smallest Y over the visible left branches, skipping the display X branch. A branch with data
	 * offers its data minimum, or with a prediction the smaller of its sensor minimum and the
	 * prediction's minimum; an empty branch offers its sensor minimum. Data minimums 3 and -1 give
	 * -1. A null data object ends the scan with 0.
	 */
	float getYLeftDataMin() {
		float yMin = Float.MAX_VALUE;

		for (MiLABXDataBranch branch : mLeftAxisList) {

			if (isDisplayXAxisBranch(branch)) continue;

			SensorData sensorData = branch.getData();

			if (sensorData == null) return 0f;
			if (!sensorData.getVisibility()) continue;

			if (sensorData.size() != 0) {

				if (branch.getPredictionDataSet() == null) {

					if (yMin > sensorData.getMinY() || yMin == Float.MAX_VALUE) {
						yMin = sensorData.getMinY();
					}
				}
				else
				{
					float min = Math.min(branch.getSensorMinimum(), branch.getPredictionDataSet().getYMin());

					if (yMin > min || yMin == Float.MAX_VALUE) {
						yMin = min;
					}
				}
			} else {
				// empty data
				if (yMin > branch.getSensorMinimum() || yMin == Float.MAX_VALUE)
					yMin = branch.getSensorMinimum();
			}

			// A sentinel or infinite result falls back to this branch's sensor minimum.
			if (yMin== Float.MAX_VALUE || yMin==-Float.MAX_VALUE || Float.isInfinite(yMin))
				yMin = branch.getSensorMinimum();
		}

		return yMin;
	}

	/**
	 * Largest Y over the visible left branches, mirroring getYLeftDataMin; an empty counter-sensor
	 * branch offers 10 instead of its sensor maximum, and a null data object ends the scan with
	 * 10.
	 */
	float getYLeftDataMax() {
		float yMax = -Float.MAX_VALUE;

		Iterator<MiLABXDataBranch> it = mLeftAxisList.iterator();

		MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

		while (it.hasNext()) {

			folder.getSamplingType();

			MiLABXDataBranch branch = it.next();

			if (isDisplayXAxisBranch(branch)) continue;

			SensorData sensorData = branch.getData();

			if (sensorData == null) return 10f;
			if (!sensorData.getVisibility()) continue;

			if (sensorData.size() != 0) {

				if (branch.getPredictionDataSet() == null) {

				    if (yMax < sensorData.getMaxY() || yMax == -Float.MAX_VALUE) {
						yMax = sensorData.getMaxY();
					}
				}
				else
				{
					float max = Math.max(branch.getSensorMaximum(),branch.getPredictionDataSet().getYMax());

					if (yMax < max || yMax == -Float.MAX_VALUE) {
						yMax = max;
					}
				}
			} else {
				// if counter sensor)
				if (yMax < branch.getSensorMaximum() || yMax == -Float.MAX_VALUE)
				{
					if (branch.isCounterSensor())
					{
						yMax = 10;
					}
					else
						yMax = branch.getSensorMaximum();
				}
			}

			if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax))
				yMax = branch.getSensorMaximum();
		}

		return yMax;
	}

	/**
	 * Right-side version of getYLeftDataMin; data objects are read without a null check here.
	 */
	float getYRightDataMin() {
		float yMin = Float.MAX_VALUE;

		Iterator<MiLABXDataBranch> it = mRightAxisList.iterator();

		MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

		while (it.hasNext()) {

			folder.getSamplingType();

			MiLABXDataBranch ds = it.next();

			if (isDisplayXAxisBranch(ds)) continue;

			SensorData sensorData = ds.getData();

			if (!sensorData.getVisibility()) continue;

			if (sensorData.size() != 0) {

				if (ds.getPredictionDataSet() == null) {
					if (yMin > sensorData.getMinY() || yMin == Float.MAX_VALUE) {
						yMin = sensorData.getMinY();
					}
				}
				else
				{
					float min = Math.min(ds.getSensorMinimum(),ds.getPredictionDataSet().getYMin());

					if (yMin > min || yMin == Float.MAX_VALUE) {
						yMin = min;
					}
				}
			} else {

				if (yMin > ds.getSensorMinimum() || yMin == Float.MAX_VALUE)
					yMin = ds.getSensorMinimum();
			}

			if (yMin == Float.MAX_VALUE || yMin == -Float.MAX_VALUE || Float.isInfinite(yMin))
				yMin = ds.getSensorMinimum();
		}

		return yMin;
	}

	/**
	 * Right-side version of getYLeftDataMax, without the counter-sensor case.
	 */
	float getYRightDataMax() {
		float yMax = -Float.MAX_VALUE;

		Iterator<MiLABXDataBranch> it = mRightAxisList.iterator();

		while (it.hasNext()) {

			MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
			folder.getSamplingType();

			MiLABXDataBranch ds = it.next();

            if (isDisplayXAxisBranch(ds)) continue;

			SensorData sensorData = ds.getData();

			if (!sensorData.getVisibility()) continue;

			if (sensorData.size() != 0) {

				if (ds.getPredictionDataSet() == null) {

					if (yMax < sensorData.getMaxY() || yMax == -Float.MAX_VALUE) {
						yMax = sensorData.getMaxY();
					}
				}
				else
				{
					float max = Math.max(ds.getSensorMaximum(),ds.getPredictionDataSet().getYMax());

					if (yMax < max || yMax == -Float.MAX_VALUE) {
						yMax = max;
					}
				}
			} else {

				if (yMax < ds.getSensorMaximum() || yMax == -Float.MAX_VALUE)
					yMax = ds.getSensorMaximum();
			}

			if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE  || Float.isInfinite(yMax))
				yMax = ds.getSensorMaximum();
		}

		return yMax;
	}

	/**
	 * Smallest sensor minimum over the visible left branches, with no data involved. A
	 * Fourier-transform branch sets the running value to 0 at its turn, and later branches can
	 * still lower it.
	 */
	float getYLeftRangeMin() {
		float yMin = Float.MAX_VALUE;

		for (MiLABXDataBranch branch : mLeftAxisList) {

			SensorData sensor = branch.getData();

			if (sensor == null) return 0f;

			if (!sensor.getVisibility()) continue;

			float measurementMin = branch.getSensorMinimum();

			if (yMin > measurementMin || yMin == Float.MAX_VALUE)
				yMin = measurementMin;

			if (yMin == Float.MAX_VALUE || yMin == -Float.MAX_VALUE  || Float.isInfinite(yMin))
				yMin = branch.getSensorMinimum();


			if (branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM) {

				yMin = 0;
			}
		}

		return yMin;
	}




    //calculate Y axis range max
    float  getYLeftRangeMax(){
        // Largest sensor maximum over the visible left branches; counter sensors are skipped and a
        // Fourier-transform branch replaces the running value with its reading maximum. A null
        // data object ends the scan with 10.
        float yMax = -Float.MAX_VALUE;
        Iterator<MiLABXDataBranch> iterator = mLeftAxisList.iterator();
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        while (iterator.hasNext()){
            folder.getSamplingType();
            MiLABXDataBranch branch = iterator.next();
            SensorData sensor = branch.getData();
            if (sensor != null) {
                if (sensor.getVisibility()) {
                    if(branch.isCounterSensor()) continue;
                    float bMaximum = branch.getSensorMaximum();
                    if( yMax < bMaximum ||  yMax ==-Float.MAX_VALUE) yMax = bMaximum;
                    if(branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM)
                        yMax = branch.getReadingMax();

                    if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax)  ) {
                        if(branch.isCounterSensor()) yMax =  10.0f;
                        else yMax = branch.getSensorMaximum();
                    }
                }
            } else {
                return 10.f;
            }
        }
        return yMax;
    }


    //calculate right Y axis range min
    float getYRightRangeMin(){
        // Smallest sensor minimum over the visible right branches.
        float yMin = Float.MAX_VALUE;
        Iterator<MiLABXDataBranch> iterator = mRightAxisList.iterator();
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        while (iterator.hasNext()){
            folder.getSamplingType();
            MiLABXDataBranch branch = iterator.next();
            SensorData sensor = branch.getData();
            if (sensor.getVisibility()) {
                float bMaximum = branch.getSensorMinimum();
                if( yMin > bMaximum ||  yMin ==Float.MAX_VALUE) yMin = bMaximum;
                if (yMin == Float.MAX_VALUE || yMin == -Float.MAX_VALUE || Float.isInfinite(yMin)) {
                        yMin = branch.getSensorMinimum();
                }
            }
        }
        return yMin;
    }

    //calculate right Y axis range max
    float getYRightRangeMax(){
        // Largest sensor maximum over the visible right branches.
        float yMax = -Float.MAX_VALUE;
        Iterator<MiLABXDataBranch> iterator = mRightAxisList.iterator();
        while (iterator.hasNext()){
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType();
            MiLABXDataBranch branch = iterator.next();
            SensorData sensor = branch.getData();
            if (sensor.getVisibility()) {
                float bMaximum = branch.getSensorMaximum();
                if( yMax < bMaximum ||  yMax ==-Float.MAX_VALUE) yMax = bMaximum;
                if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax)) {
                    yMax = branch.getSensorMaximum();
                }
            }
        }
        return yMax;
    }

    //Y-axis limits: data limits when adjusting from user, otherwise sensor range limits
    public float getYLeftMin(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYLeftDataMin();
        else return getYLeftRangeMin();
    }

    public float getYLeftMax(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYLeftDataMax();
        else return getYLeftRangeMax();
    }


    /**
     * lineChart passes the negation of prediction mode here, while onTimingPacketArrived,
     * showBranch and the grab button pass the folder's autoscale flag.
     */
    public float getYRightMin(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYRightDataMin();
        else return getYRightRangeMin();
    }

    public float getYRightMax(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYRightDataMax();
        else return getYRightRangeMax();
    }



    // to show or hide manual button panel
    void updateManualSamplingButtonVisibivity(){
        // During a run the panel is shown for manual sampling and hidden for other types, and the
        // grab button is enabled when the panel is first shown. Outside a run it is hidden unless
        // the saved preferences select manual sampling, in which case it is left as it is.
        if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() ){
            int type = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType();
            // 1: manual sampling
            if(type == ExperimentSharedPreferences.MANUALSAMPLING_TYPE){
                // A panel that is already visible is left alone.
                if(mManualSamplingLayout.getVisibility()!= View.VISIBLE){
                    mManualSamplingLayout.setVisibility(View.VISIBLE);
                    ImageView manualGrabButton = (ImageView)mManualSamplingLayout.findViewById(R.id.manual_grab_button);
                    if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() ){
                        manualGrabButton.setEnabled(true);
                    }else{
                        manualGrabButton.setEnabled(false);
                    }
                }
            }else{
                mManualSamplingLayout.setVisibility(View.GONE);
            }
        } else{
            ExperimentSharedPreferences preferences = ExperimentSharedPreferences.sharedInstance();
            if(preferences.getSamplingType() != ExperimentSharedPreferences.MANUALSAMPLING_TYPE) mManualSamplingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Position of the first branch whose data is visible on the given side. With no visible branch
     * the count ends at the last position, size - 1, and an empty list gives -1; for [hidden,
     * visible] the result is 1.
     */
    public int indexOfNextVisible(YAxis.AxisDependency axis){
        int index = -1;
        if(axis == YAxis.AxisDependency.LEFT ){
            for (MiLABXDataBranch branch: mLeftAxisList) {
                if(branch.getData().getVisibility()){
                    index=index+1;
                    return index;
                }
                index++;
            }
        }else{
            for (MiLABXDataBranch branch: mRightAxisList) {
                if(branch.getData().getVisibility()){
                    index=index+1; break;
                }
              index++;
            }
        }

        return index;
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // During a run X labels return to normal after any gesture. Otherwise they stay forced,
        // and a drag that moved a cursor posts which cursor was selected, the second one taking
        // precedence.
        if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()){
            mChart.getXAxis().setForceLabelsEnabled(false);
        }else {
            mChart.getXAxis().setForceLabelsEnabled(true);
            if(lastPerformedGesture == ChartTouchListener.ChartGesture.DRAG && this.mChart.mIndicesToHighlight != null){
                Highlight[] arrayOfHighlight = this.mChart.mIndicesToHighlight;
                if (arrayOfHighlight[1] != null) {
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);
                }else if(arrayOfHighlight[0] != null) {
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FirstCursorDidSelectedNotification.toString(), null);
                }
            }

            // Markers follow the cursors after the gesture.
            updateMarkers();
        }

    }

    /**
     * A double tap rebuilds the X title and the markers.
     */
    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        setXAxisTitle("");
        updateMarkers();
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        // The FFT view, viewIndex 1, has no marker views here and only redraws.
        if(this.viewIndex != 1) updateMarkers();
        else mChart.invalidate();
        setXAxisTitle("");
    }


    /**
     * Called when a marker is dragged.
     */
    @Override
    public void onValueDragged(Entry e, Highlight fromHighlight, Highlight toHighlight) {
        // Sets the tooltip units of a dragged cursor as onValueSelected does, then refreshes the
        // title and the markers.
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder == null) return;
        if(  mDisplayXAxisBranch!= null){
            toHighlight.setxUnit(mDisplayXAxisBranch.getBranchUnit());
        }else{
            if( (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY) && (folder.getXAxisSensorId() == EnumSensors.EMPTY) ) {
                 if( folder.getFftBranches().size() == 1){
                     toHighlight.setxUnit(getString(R.string.hz));
                 } else toHighlight.setxUnit(getString(R.string.Sec_title));
            }
        }

        toHighlight.setyUnit(((IBarLineScatterCandleBubbleDataSet)((CombinedData)mChart.getData()).getDataSetByIndex(toHighlight.getDataSetIndex())).getUnit());
        setXAxisTitle("");
        updateMarkers();

    }



    @Override
    public void onDrawFinished(DataSet<?> dataSet) {
            updateMarkers();
    }




    /**
     * Puts each cursor's marker view on its point. A slot whose data set or entry no longer exists
     * is cleared and its marker hidden; the folder's stored highlights are then updated, and the
     * function selection reset when both slots are gone. A marker failing its bounds check is
     * hidden. Any exception is printed and reported.
     */
    private void updateMarkers(){
        try {
            if(mChart.mIndicesToHighlight == null){
                removeMarkers();
                return;
            }
            boolean cleanData = false;
            // Slot 0 is the first cursor and slot 1 the second.
            for (int i = 0;i<2;i++) {
                Highlight highlight = mChart.mIndicesToHighlight[i];
                if(highlight == null){
                    removeMarker(i);
                    continue;
                }
                LineData lineData = mChart.getLineData();
                ILineDataSet dataSet1 = (lineData == null ? null : lineData.getDataSetByIndex(highlight.getDataSetIndex()));
                Entry e = (dataSet1 == null ? null : lineData.getEntryForHighlight(highlight));

                if(dataSet1 == null || e == null){
                    mChart.mIndicesToHighlight[i] = null;
                    removeMarker(i);
                    cleanData = true;
                    continue;
                }

                if( mDisplayXAxisBranch != null)
                    highlight.setxUnit(mDisplayXAxisBranch.getBranchUnit());

                highlight.setyUnit(dataSet1.getUnit());

                // Markers are created once and added to the chart layout; later calls reuse them.
                if (markers[i] == null) {
                    // Create the marker from the layout
                    markers[i] = new MiLABXLineChartMarker(getContext(), R.layout.custom_marker_view);
                    markers[i].setChartView(mChart);
                    RelativeLayout view=(mContentView.findViewById(R.id.combineChart_layout));
                    view.addView(markers[i]);
                }
                markers[i].setVisibility(View.VISIBLE);
                markers[i].refreshContent(e, highlight);
                // The content description is what accessibility services read for the marker.
                markers[i].setContentDescription(e + ", Drag to move");
                markers[i].setFocusable(true);
                markers[i].setOnClickListener(View::requestFocus);
                // The title is rebuilt only for a marker inside the chart bounds.
                if(markers[i].checkBounds() ) {
                    markers[i].invalidate();
                    setXAxisTitle("");
                }else{
                    removeMarker(i);
                }
            }
            if(cleanData){
                MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
                if(folder != null ){
                    if(mChart.mIndicesToHighlight[0] == null &&  mChart.mIndicesToHighlight[1] == null ){
                        folder.getIndicesToHighlight()[0] = null;
                        folder.getIndicesToHighlight()[1] = null;
                        MiLABXFunctionSettingsTemplate.DefaultFunctionProps props = folder.getDefaultFunctionProps();
                        props.branch1Index = -1;
                        props.branch2Index = -1;
                        props.startIndex = -1;
                        props.endIndex = -1;
                    }else folder.setHighlighted(mChart.mIndicesToHighlight);

                }
                // With both slots empty the whole highlight array is dropped, as if no cursor had
                // been placed.
                if(mChart.mIndicesToHighlight[0] == null &&  mChart.mIndicesToHighlight[1] == null )  mChart.mIndicesToHighlight =null;
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Hides every marker; errors are printed.
     */
    private void removeMarkers(){
       try {
           for (int i = 0;i<markers.length;i++){
              removeMarker(i);
           }
       }catch (Exception e){
           e.printStackTrace();
       }
    }


    /**
     * Missing markers are skipped; errors are printed and reported.
     */
    private void removeMarker(int i){
      try{
          if(null == markers)  return;
          if(markers[i]!= null){
              RelativeLayout view=(mContentView.findViewById(R.id.combineChart_layout));
             // the marker view is hidden instead of being removed
              markers[i].setVisibility(View.GONE);
          }
      }catch (Exception e){
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(e);
      }

    }


    /**
     * Moves the sync highlight to the playback position msec. Returns true when the folder is
     * missing or the highlight was moved, and false when the chart has no sync highlight.
     */
    public boolean handlePlaybackProgressChanged(int msec){

        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder == null) return true;
        // a sync highlight exists only on a synced chart
        if (mChart.mSyncHighlighted == null) return false;
        mChart.mSyncHighlighted.mX = msec;
        mChart.invalidate();
       return true;

    }



    /**
     * Sets the units of the selected highlight and either posts a sync update
     * or stores the cursor selection in the folder's default function properties.
     * @param isDragging when false, a cursor-selected notification is posted
     */
    @Override
    public void onValueSelected(Entry e, Highlight highlight, boolean isDragging) {
        // Nothing happens without a folder or an entry.
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder == null || e == null) return;
        if( mDisplayXAxisBranch != null){
           highlight.setxUnit(mDisplayXAxisBranch.getBranchUnit());
        }else{
            if( (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY) && (folder.getXAxisSensorId() == EnumSensors.EMPTY) ) {
                if( folder.getFftBranches().size() == 1){
                    highlight.setxUnit(getString(R.string.hz));
                } else highlight.setxUnit(getString(R.string.Sec_title));
            }
        }


        highlight.setyUnit(((IBarLineScatterCandleBubbleDataSet)((CombinedData)mChart.getData()).getDataSetByIndex(highlight.getDataSetIndex())).getUnit());
        // In video sync the X value goes out in thousandths as an int, so X = 2.345 posts 2345;
        // compare data posts X truncated, so 2.9 posts 2.
        if(folder.isVideoSynActive){
            float time = e.getX();
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ChartVideoSyncHighlightUpdate.toString(), (int)(time*1000));
        }else if(folder.getIsFromShareToCompare()){
           float time = e.getX();
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ChartTimeSyncHighlightUpdate.toString(), (int)time);
        }else {
            Highlight [] highlightedList = mChart.getHighlighted();
            MiLABXFunctionSettingsTemplate.DefaultFunctionProps props = folder.getDefaultFunctionProps();
            // Otherwise the cursors become the function selection: two cursors give both data set
            // indices and an entry range, one cursor a one-entry range in branch1Index, and none
            // resets everything to -1.
            if (highlightedList == null) {
                props.branch1Index = -1;
                props.branch2Index = -1;
                props.startIndex = -1;
                props.endIndex = -1;
                return;
            }
            if(highlightedList[0] != null && highlightedList[1] != null  ){
                props.branch1Index = highlightedList[0].getDataSetIndex();
                props.branch2Index = highlightedList[1].getDataSetIndex();
                props.startIndex = highlightedList[0].getEntryIndex();
                props.endIndex = highlightedList[1].getEntryIndex();
                folder.setHighlighted(highlightedList);
                // The cursor notification is posted only when the selection is not part of a drag.
                if(! isDragging ) MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);

            }else if(highlightedList[0] != null && highlightedList[1] == null  ){
                props.branch1Index = highlightedList[0].getDataSetIndex();
                props.startIndex = highlightedList[0].getEntryIndex();
                props.endIndex = highlightedList[0].getEntryIndex();
                folder.setHighlighted(highlightedList);
                if(! isDragging ) MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FirstCursorDidSelectedNotification.toString(), null);

            }else if(highlightedList[0] == null && highlightedList[1] != null ){
                props.branch1Index = highlightedList[1].getDataSetIndex();
                props.startIndex = highlightedList[1].getEntryIndex();
                props.endIndex = highlightedList[1].getEntryIndex();
                folder.setHighlighted(highlightedList);
                if(! isDragging )MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);

            }else{
                props.branch1Index = -1;
                props.branch2Index = -1;
                props.startIndex = -1;
                props.endIndex = -1;
                folder.getIndicesToHighlight()[0] = null;
                folder.getIndicesToHighlight()[1] = null;
            }
        }

    }

    /**
     * Called when a tap selects nothing: the function selection is taken from the remaining
     * cursors, cursor-removed notifications are posted and tooltip units are refreshed.
     */
    @Override
    public void onNothingSelected() {
        Highlight highlights[] = mChart.getHighlighted();
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        MiLABXFunctionSettingsTemplate.DefaultFunctionProps props = folder.getDefaultFunctionProps();
        if (highlights == null) {
            props.branch1Index = -1;
            props.branch2Index = -1;
            props.startIndex = -1;
            props.endIndex = -1;
            // No highlight array: the first cursor's removal is posted with 0 as the data.
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FirstCursorDidRemovedNotification.toString(), 0);
            return;
        } else if (highlights[0] != null && highlights[1] != null) {
            props.branch1Index = highlights[0].getDataSetIndex();
            props.branch2Index = highlights[1].getDataSetIndex();
            props.startIndex = highlights[0].getEntryIndex();
            props.endIndex = highlights[1].getEntryIndex();
        } else if (highlights[0] != null && highlights[1] == null) {
            props.branch1Index = highlights[0].getDataSetIndex();
            props.startIndex = highlights[0].getEntryIndex();
            props.endIndex = highlights[0].getEntryIndex();
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.SecondCursorDidRemovedNotification.toString(), 1);
        } else if (highlights[0] == null && highlights[1] != null) {
            props.branch1Index = highlights[1].getDataSetIndex();
            props.startIndex = highlights[1].getEntryIndex();
            props.endIndex = highlights[1].getEntryIndex();
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FirstCursorDidRemovedNotification.toString(), 1);
        } else {
            props.branch1Index = -1;
            props.branch2Index = -1;
            props.startIndex = -1;
            props.endIndex = -1;
            highlights[0] = null;
            highlights[1] = null;
        }

        // Units of the remaining cursors are set as in onValueSelected.
        for (Highlight h : highlights) {
            if (h != null) {

                //Set XUnit
                if (mDisplayXAxisBranch != null)
                    h.setxUnit(mDisplayXAxisBranch.getBranchUnit());
                else {
                    if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY
                            && folder.getXAxisSensorId() == EnumSensors.EMPTY)
                        if (folder.getFftBranches().size() == 1) {
                            h.setxUnit(getString(R.string.hz));
                        } else
                            h.setxUnit(getString(R.string.Sec_title));
                }

                //Set YUnit
                IBarLineScatterCandleBubbleDataSet set = (IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(h.getDataSetIndex());
                h.setyUnit(set.getUnit());
            }
        }
    }

    /**
     * Forces X labels while a pinch is in progress; after it they stay forced only outside a run.
     * X zoom-in then stops once the visible X span is no wider than the time multiplier of the
     * folder's rate, and the X label units are checked again.
     */
    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < onChartScale >");
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

        switch (me.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mChart.getXAxis().setForceLabelsEnabled(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning())
                    mChart.getXAxis().setForceLabelsEnabled(false);
                else
                    mChart.getXAxis().setForceLabelsEnabled(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mChart.getXAxis().setForceLabelsEnabled(true);
                break;
        }

        float TimeMultiplier = (float) AppUtils.getExperimentInterval(folder.getSamplingRate()).TimeMultiplier;
        float[] rts = mChart.getXRTRange();
        mChart.setCanXZoomOut(true);
        mChart.setCanXZoomIn(true);
        if (rts == null) return;
        // With a time multiplier of 0.01, a visible span of 0.01 or less stops further zoom-in
        // while zoom-out stays allowed.
        if ((rts[1] - rts[0]) <= TimeMultiplier) {
            mChart.setCanXZoomIn(false);
        }
        checkXUnits(rts);
    }

    /**
     * Chooses the X label unit from the visible range rts and the last folder's rate. When both
     * ends lie below 1 the labels move to a smaller unit: per-second rates multiply by 1000 and
     * set unit -1, per-minute by 60 with the per-second unit, per-hour by 60 with the per-minute
     * unit. Otherwise labels keep the rate's own unit. The X title is rebuilt afterwards.
     */
    void checkXUnits(float[] rts) {
        EnumSamplingRateUnit originalSamplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingRate()).TimeInterval);
        mXValueMultiplier = 1.0f;

        if (rts[0] < 1 && rts[1] < 1) {
            if (originalSamplingRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerSecond.ordinal()) {
                mXValueMultiplier = 1000.f;//ms
                mSamplingRateUnit = -1;
            } else if (originalSamplingRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerMinute.ordinal()) {
                mXValueMultiplier = 60.0f;//s
                mSamplingRateUnit = EnumSamplingRateUnit.samplesPerSecond.ordinal();
            } else if (originalSamplingRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerHour.ordinal()) {
                mXValueMultiplier = 60.0f;//Min
                mSamplingRateUnit = EnumSamplingRateUnit.samplesPerMinute.ordinal();
            }
        } else {
            mSamplingRateUnit = originalSamplingRateUnit.ordinal();
        }
        setXAxisTitle("");
    }

    /**
     * Formats an X label after applying mXValueMultiplier, with up to five decimals and no
     * trailing zeros: 0.0123 with a factor of 1000 prints 12.3.
     */
    static String titleForxAxis(float val) {
        val *= mXValueMultiplier;
        return new DecimalFormat("#.#####").format(val);
    }

    /**
     * Empties the chart and the drawn prediction, drops the display X and primary choices and
     * gives both legends fresh adapters; the axis lists themselves wait for the next resetYAxis.
     */
    public void cleanData() {
        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < cleanData >");
        mDisplayXAxisBranch = null;
        mLeftAxisPrimary = null;
        mRightAxisPrimary = null;
        this.mChart.clear();
        this.mChart.resetAndClean(true);
        setLeftYAsixListAdapter();
        setRightYAsixListAdapter();
        if (mPredictionDataSet != null) {
            mPredictionDataSet.clear();
            mPredictionDataSet = null;
        }

        for (MiLABXDataBranch branch : mLeftAxisList) {
            ILineDataSet predictionDataSet = branch.getPredictionDataSet();
            if (predictionDataSet != null)
                predictionDataSet.clear();
        }
    }

    public CombinedChart getChart() {
        return mChart;
    }

    /**
     * Main refresh: closes the right panel, opens the left one only for compare data, rebuilds the
     * axis lists, drops a display X branch that no longer exists and builds the chart for the
     * folder's type; a folder index past the folder count gets the placeholder chart. Nothing is
     * done unless the fragment is resumed with an activity and a view.
     */
    public void notifyDataSetChanged() {
        if (!isResumed()) return;
        if (getActivity() == null || mContentView == null) return;

        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < notifyDataSetChanged >");
        mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);

        if (getActiveExperiment().isFromShareToCompare()) {
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
        } else {
            mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
        }
        resetYAxis();
        clearDisplayXAxisIfBranchGone();

        if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder expFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (expFolder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                ChartHandler.barChart(this, true);
                mLeftAxisSettingsButton.setVisibility(View.GONE);
                mRightAxisSettingsButton.setVisibility(View.GONE);
            } else {
                // An empty folder has no points for cursors, so any cursors are cleared.
                if (expFolder.isEmpty()) {
                    Highlight[] highlights = mChart.getHighlighted();
                    if (highlights != null && highlights.length != 0) {
                        highlights[0] = null;
                        highlights[1] = null;
                        mChart.highlightValues(null);
                    }
                }
                mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                    ChartHandler.lineChart(this, true, true);
                    // During a run the next data on each side gets a fresh starting scale.
                    isSetScaleLeft = isSetScaleRight = false;
                    mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                } else {
                    if (!expFolder.getIsPredictionOn()) {
                        ChartHandler.lineChart(this, true, true);
                        mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                    } else {
                        // Idle prediction folders get the prediction chart.
                        ChartHandler.predictionChart(this, true);
                    }
                }
            }
            updateManualSamplingButtonVisibivity();
            setBloodPressureAnnotaion();
        } else {
            ChartHandler.dummyLineChart(this);
        }

        setShareToCompareButtonVisible();
    }

    /**
     * Opens the left panel and records that in the chart model.
     */
    public void openLeftSettingsPanel() {
        mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
        mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
        mModel.setLeftPanelOpen(true);
    }

    /**
     * Playback drag start and end need no handling here; both report true.
     */
    public boolean handlePlaybackDragStart() {
        return true;
    }

    public boolean handlePlaybackDragEnd() {
        return true;
    }

    /**
     * Legend rows for one axis list. The adapter keeps the list object itself, so changes to
     * mLeftAxisList or mRightAxisList show after notifyDataSetChanged.
     */
    class ListViewAdapter extends BaseSwipListAdapter {
        Context mContext;
        LinkedList<MiLABXDataBranch> mDataSource;
        int resourceId;
        YAxis.AxisDependency mAxisDependency;

        public ListViewAdapter(Context context, LinkedList<MiLABXDataBranch> list, YAxis.AxisDependency dependency) {
            this.mContext = context;
            this.mDataSource = list;
            this.mAxisDependency = dependency;
            resourceId = R.layout.legend_layout;
        }

        public int getCount() {
            return mDataSource.size();
        }

        public MiLABXDataBranch getItem(int position) {
            return mDataSource.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean getSwipEnableByPosition(int position) {
            return true;
        }

        /**
         * A new row view gets a ViewHolder, which stores itself as the view's tag; a recycled view
         * already has one. Tapping the name makes the row's branch the primary of its side.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(this.mContext, this.resourceId, null);
                holder = new ViewHolder(convertView);
            }
            holder = (ViewHolder) convertView.getTag();

            fillValues(position, convertView);

            holder.tv_name.setOnClickListener(v -> promoteBranchOnSameAxis(mDataSource.get(position), mAxisDependency));

            return convertView;
        }

        /**
         * Fills a row with the branch name in its plot colour and the port of its channel, hidden
         * when there is no port text. The first row, the primary branch, gets a border in the plot
         * colour: 2 dp stroke with at least 2 px and 8 dp corners, so at density 3 a 6 px stroke
         * and 24 px corners.
         */
        public void fillValues(final int position, View convertView) {
            final MiLABXDataBranch model = mDataSource.toArray(new MiLABXDataBranch[0])[position];
            TextView nameView = (TextView) convertView.findViewById(R.id.branch_name);
            nameView.setText(model.getBranchName(true));
            nameView.setTextColor(model.getPlotColor());
            String port = LoggerEventHandler.sharedInstance().getPortString(model.getConnectedSensorParameters().getChannelNumber());

            TextView portView = (TextView) convertView.findViewById(R.id.port_indicator);
            if (port != null && !port.isEmpty()) {
                portView.setVisibility(View.VISIBLE);
                portView.setText(port);
            } else {
                portView.setVisibility(View.GONE);
            }


            // Style first item indicator
            if (position == 0) {
                GradientDrawable activeDrawable = new GradientDrawable();
                activeDrawable.setColor(Color.TRANSPARENT);
                float density = mContext.getResources().getDisplayMetrics().density;
                int strokeWidth = Math.max(2, (int) (2 * density));
                activeDrawable.setStroke(strokeWidth, model.getPlotColor());
                activeDrawable.setCornerRadius(8 * density);
                convertView.setBackground(activeDrawable);
            } else {
                // Other rows drop the border, which a recycled view may still carry.
                convertView.setBackground(null);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Row view lookups stored on the row through setTag.
         */
        class ViewHolder {

            TextView tv_name;
            TextView tv_port;

            public ViewHolder(View view) {
                tv_port = (TextView) view.findViewById(R.id.port_indicator);
                tv_name = (TextView) view.findViewById(R.id.branch_name);
                view.setTag(this);
            }
        }

    }

    /**
     * The function task's progress callbacks below and the chart's remaining gesture callbacks
     * need no handling here.
     */
    @Override
    public void doInBackground(float x) {

    }

    @Override
    public void onProgress(int index) {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onEntryAdded(Entry entry) {

    }

    @Override
    public void onEntryMoved(Entry e) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }



	/**
	 * Static builders that turn the fragment's axis lists and folder into chart data and axes:
	 * prediction, bar, line and an empty placeholder. Each resets the chart first and ends by
	 * setting data and redrawing; a missing folder or one without branches falls back to
	 * dummyLineChart.
	 */
	static class ChartHandler {

		/**
		 * Prediction chart: X fixed from 0 to the planned duration, each left branch on its own
		 * left axis scaled to its sensor range with 10% margins, and its prediction set on the
		 * next axis with the same range. Draw-line mode is on only for an unused folder in
		 * prediction mode. The left list must not be empty, since its first branch's prediction
		 * set goes to the draw listener.
		 */
		public static void predictionChart(MiLABXChartFragment fragment,  boolean alsoResizeAndAdapt) {

			AppUtils.Log_application_warning(fragment.getActivity(), "[ MiLABXChartFragment ] --- < predictionChart >");

			// check if there are valid data branches for plotting

			MiLABXDataFolder tFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fragment.folderIndex);
			if(tFolder == null){
				dummyLineChart(fragment);
				return;}
			ArrayList<MiLABXDataBranch> tDataBranches = tFolder.getDataBranches();
			int count = tDataBranches.size();
			if (count == 0){
				dummyLineChart(fragment);
				return;}

			fragment.mManualSamplingLayout.setVisibility(View.INVISIBLE);


			fragment.mChart.setDrawLineModeOn( ( !tFolder.getIsUsed() && tFolder.getIsPredictionOn() ) );
			fragment.mPredictionMessage.setVisibility(View.VISIBLE);

			// initialize chart properly
			fragment.mChart.resetAndClean(false);
			fragment.mChart.setViewPortOffsets(0, 0, 0, 0);
			fragment.mChart.getLayoutParams();

			fragment.mChart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.LINE });
			// initialize chart properly

			// draw x - axis
			XAxis xAxis = fragment.mChart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true);
			// min and max for predictions will be always the same
			xAxis.setAxisMinimum(0f);
			// The duration from the saved preferences fixes the X span.
			xAxis.setAxisMaximum(ExperimentSharedPreferences.sharedInstance().getDuration());
			xAxis.setGranularity(1f);
			xAxis.setDrawLabels(true);
			xAxis.setValueFormatter((value, axis) -> MiLABXChartFragment.titleForxAxis(value));
			xAxis.setDrawGridLines(true);
			xAxis.setGridLineWidth(1f);
			xAxis.setTypeface(fragment.mTfLight);
			xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources()
					.getDimension(R.dimen.smallFontSize)));
			// draw x - axis


			// set grid color gray
			xAxis.setGridColor(Color.rgb(222, 222, 222));
			// set grid color gray

			// dash it
			xAxis.setGridDashedLine(new DashPathEffect(new float[] { 10f, 5f }, 0f));
			// dash it

			// setup left axis configure
			VerticalTextView leftAxisLabel = (VerticalTextView) fragment.mContentView.findViewById(R.id.chart_left_axis);
			VerticalTextView rightAxisLabel = (VerticalTextView) fragment.mContentView.findViewById(R.id.chart_right_axis);
			fragment.setXAxisTitle("");


			LineData lineData = new LineData();
			leftAxisLabel.setText("");
			rightAxisLabel.setText("");
			int branchIndex = 0;
			int axisIdx = 0;

			for (MiLABXDataBranch dataBranch : fragment.mLeftAxisList) {

				if (dataBranch == null)
					continue;

				SensorData sensorData = dataBranch.getData();
				int plotColor = dataBranch.getPlotColor();

				// plot line
				float yLmin = dataBranch.getSensorMinimum();
				float yLmax = dataBranch.getSensorMaximum();

				LineDataSet lineDataSet = sensorData.getLineDataSet();
				if(lineDataSet == null )
					continue;

				lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				YAxis leftAxis = fragment.mChart.getAxis(YAxis.AxisDependency.LEFT, axisIdx);
				// Only the first branch labels the axis, draws grid lines and colours the
				// prediction message.
				if (branchIndex == 0) {
					leftAxisLabel.setText(dataBranch.getBranchName(true));
					leftAxisLabel.setTextColor(dataBranch.getPlotColor());
					leftAxisLabel.setContentDescription("Left axis sensor: " + dataBranch.getBranchName(true));
					leftAxis.setDrawGridLines(true);
					leftAxis.setDrawLabels(true);

					fragment.mPredictionMessage.setBackgroundColor(dataBranch.getPlotColor());

				} else {
					leftAxis.setDrawGridLines(false);
					leftAxis.setDrawLabels(false);
				}

				if (fragment.leftAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal()) {
					lineDataSet.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
				} else if (fragment.leftAxisPlotStyle == EnumPlotType.eScatter.ordinal()) {
					lineDataSet.setMode(LineDataSet.Mode.SCATTER);
				}
				// configure leftAxis

				leftAxis.setGridLineWidth(1f);
				// The range is widened by 10% of (max - min) on each side. For a min of 10 and
				// a max of 60 the pad is 5, so the axis runs from 5 to 65.
				leftAxis.setAxisMinimum(yLmin - 0.1f * (yLmax - yLmin));
				leftAxis.setAxisMaximum(yLmax + 0.1f * (yLmax - yLmin));
				leftAxis.setGridColor(Color.rgb(222, 222, 222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] { 10f, 5f }, 0f));
				leftAxis.setTypeface(fragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources()
						.getDimension(R.dimen.smallFontSize)));
				leftAxis.setEnabled(true);

				lineDataSet.setColor(plotColor);
				lineDataSet.setCircleColor(plotColor);
				lineDataSet.setLineWidth(2f);
				lineDataSet.setCircleRadius(4f);
				lineDataSet.setFillAlpha(65);
				lineDataSet.setFillColor(ColorTemplate.getHoloBlue());
				lineDataSet.setHighLightColor(Color.rgb(244, 117, 117));
				lineDataSet.setValueTextSize(9f);
				lineDataSet.setDrawValues(false);
				lineDataSet.setIndexInAxisList(axisIdx);
				lineData.addDataSet(lineDataSet);
				// plot line

				axisIdx++;

				// plot predictions
				LineDataSet predictionDataSet = dataBranch.getPredictionDataSet();
				if (predictionDataSet == null || predictionDataSet.getEntryCount() == 0)
				{branchIndex++; continue;}

				predictionDataSet.setMode(LineDataSet.Mode.LINEAR);
				predictionDataSet.setLineWidth(5f);

				predictionDataSet.enableDashedLine(10f, 10f, 0f);

				leftAxis = fragment.mChart.getAxis(YAxis.AxisDependency.LEFT, axisIdx);
				leftAxis.setDrawGridLines(false);
				leftAxis.setDrawLabels(false);

				leftAxis.setGridLineWidth(1f);
				leftAxis.setAxisMinimum(yLmin - 0.1f * (yLmax - yLmin));
				leftAxis.setAxisMaximum(yLmax + 0.1f * (yLmax - yLmin));
				leftAxis.setGridColor(Color.rgb(222, 222, 222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] { 10f, 5f }, 0f));
				leftAxis.setTypeface(fragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources()
						.getDimension(R.dimen.smallFontSize)));
				leftAxis.setEnabled(true);

				// When the first branch already has a prediction, the hint message is hidden.
				if (axisIdx == 1) fragment.mPredictionMessage.setVisibility(View.GONE);

				predictionDataSet.setIndexInAxisList(axisIdx);
				predictionDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				lineData.addDataSet(predictionDataSet);
				// plot predictons
				branchIndex++;
				axisIdx++;
			}

			CombinedData combinedData = new CombinedData();
			// The chart data comes from rearrangeLineData over all folder branches, so data set
			// indices follow folder order.
			combinedData.setData(rearrangeLineData(tDataBranches));
			fragment.mChart.setData(combinedData);

			MiLABXLineChartMarker marker = new MiLABXLineChartMarker(fragment.getActivity(), R.layout.custom_marker_view);
			marker.setChartView(fragment.mChart);
			fragment.mChart.setMarker(marker);

			// The resize pass recomputes the viewport for the new axes.
			if (alsoResizeAndAdapt) {
				fragment.mChart.onSizeChanged(fragment.mChart.getWidth(), fragment.mChart.getHeight(), fragment.mChart.getWidth(), fragment.mChart.getHeight());
				fragment.mChart.resetViewPortOffsets();
				fragment.mChart.requestLayout();
				fragment.mChart.notifyDataSetChanged();
			}
			fragment.mChart.invalidate();

			fragment.mDrawPredicationListener.setPredictionDataSet(fragment.mLeftAxisList.get(0).getPredictionDataSet());
			( fragment.mRightAxisSettingsButton ).setVisibility(View.GONE);
			fragment.mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);

		}

		/**
		 * Bar chart for event-based data or the FFT view. X runs from 0 to the first branch's
		 * largest X with integer labels; all left axes share one Y range from the sensor ranges
		 * with 10% margins, or from the minimum to 1.1 times the maximum in the FFT view. Several
		 * sets are grouped side by side.
		 */
		public static void barChart(MiLABXChartFragment fragment, boolean alsoResizeAndAdapt) {


			AppUtils.Log_application_warning(fragment.getActivity(), "[ MiLABXChartFragment ] --- < barChart >");

			MiLABXDataFolder tFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fragment.folderIndex);
			if(tFolder == null){
				dummyLineChart(fragment);
				return;}
			// The FFT view allows one highlight and always updates.
			if( fragment.viewIndex == 1 ){
				fragment.mChart.setMaxNumberHighLights(1);
				fragment.mChart.setUpdateAlways(true);
			}

			// check if there are valid data branches for plotting
			ArrayList<MiLABXDataBranch> tDataBranches = tFolder.getDataBranches();
			if(fragment.viewIndex == 1)tDataBranches = tFolder.getFftBranches();
			int count = tDataBranches.size();
			if (count == 0){
				dummyLineChart(fragment);
				return;}
			if (fragment == null) return;

			if (fragment.mManualSamplingLayout != null)
				fragment.mManualSamplingLayout.setVisibility(View.INVISIBLE);
			fragment.mChart.setDrawLineModeOn(false);
			fragment.mPredictionMessage.setVisibility(View.GONE);

			// initialize chart properly
			fragment.mChart.resetAndClean(false);
			fragment.mChart.setViewPortOffsets(0, 0, 0, 0);

			fragment.mChart.setDrawOrder(
					new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.BAR });
			// initialize chart properly

			// draw x - axis
			XAxis xAxis = fragment.mChart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true);
			if (tFolder.isEmpty()) {
				xAxis.setAxisMinimum(0f);
				xAxis.setAxisMaximum(10f);
			} else {
				if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()){
						xAxis.setAxisMinimum(0f);
						xAxis.setAxisMaximum(tDataBranches.get(0).getData().getMaxX());
					}
					else {
						xAxis.setAxisMinimum(0f);
						xAxis.setAxisMaximum(tDataBranches.get(0).getData().getMaxX());
					}
			}

			xAxis.setGranularity(1f);
			xAxis.setGranularityEnabled(true);
			xAxis.setDrawLabels(true);
			xAxis.setValueFormatter((f, a) -> Integer.toString((int) f));
			xAxis.setDrawGridLines(true);
			xAxis.setGridLineWidth(1f);
			xAxis.setTypeface(fragment.mTfLight);
			xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources()
					.getDimension(R.dimen.smallFontSize)));
			// draw x - axis


			// set grid color gray
			xAxis.setGridColor(Color.rgb(222, 222, 222));
			// set grid color gray

			// dash it
			xAxis.setGridDashedLine(new DashPathEffect(new float[] { 10f, 5f }, 0f));
			// dash it

			// setup left axis configure
			VerticalTextView leftAxisLabel = (VerticalTextView) fragment.mContentView.findViewById(R.id.chart_left_axis);
			VerticalTextView rightAxisLabel = (VerticalTextView) fragment.mContentView.findViewById(R.id.chart_right_axis);
			TextView xAxisLabel = (TextView) fragment.mContentView.findViewById(R.id.chart_x_axis);
			xAxisLabel.setText("");

			BarData bardata = new BarData();
			leftAxisLabel.setText("");
			rightAxisLabel.setText("");
			int index = 0;
			// A sensor range of 0 to 50 gives -5 to 55; equal limits are first spread by one.
			float yLmin = fragment.getYLeftRangeMin();
			float yLmax = fragment.getYLeftRangeMax();
			if(yLmin == yLmax){
				yLmin--;
				yLmax++;
			}
			for (MiLABXDataBranch dataBranch : fragment.mLeftAxisList) {
				SensorData sensorData = dataBranch.getData();
				int plotColor = dataBranch.getPlotColor();

				// plot line
				BarDataSet barDataSet = sensorData.getBarDataSet();
				barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				YAxis leftAxis = fragment.mChart.getAxis(YAxis.AxisDependency.LEFT, index);
				if (index == 0) {
					leftAxisLabel.setText(dataBranch.getBranchName(true));
					leftAxisLabel.setTextColor(dataBranch.getPlotColor());
					leftAxisLabel.setContentDescription("Left axis sensor: " + dataBranch.getBranchName(true));
					leftAxis.setDrawGridLines(true);
					leftAxis.setDrawLabels(true);
				} else {
					leftAxis.setDrawGridLines(false);
					leftAxis.setDrawLabels(false);
				}
				// configure leftAxis

				leftAxis.setGridLineWidth(1f);
				leftAxis.setAxisMinimum(yLmin - 0.1f * (yLmax - yLmin));
				leftAxis.setAxisMaximum(yLmax + 0.1f * (yLmax - yLmin));
				if(fragment.viewIndex == 1 ){
					leftAxis.setAxisMinimum(yLmin);
					leftAxis.setAxisMaximum(yLmax * 1.1f);
				}

				leftAxis.setGridColor(Color.rgb(222, 222, 222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] { 10f, 5f }, 0f));
				leftAxis.setTypeface(fragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources()
						.getDimension(R.dimen.smallFontSize)));
				leftAxis.setEnabled(true);

				barDataSet.setColor(plotColor);
				barDataSet.setHighLightColor(Color.rgb(244, 117, 117));
				barDataSet.setValueTextSize(9f);
				barDataSet.setDrawValues(false);
				barDataSet.setIndexInAxisList(index);
				bardata.addDataSet(barDataSet);
				// plot line
				index++;

			}

			// Bars are 0.45 wide with 0.02 bar space, or 0.2 and 0.1 in the FFT view.
			float value = (fragment.viewIndex == 1)?0.2f:0.45f;
			float padding = (fragment.viewIndex == 1)?0.1f:0.02f;
			bardata.setBarWidth(value);

			// groupBars starts the groups at X 0 with 0.06 between groups; a single set needs no
			// grouping.
			if( bardata.getDataSets().size() > 1 )
				bardata.groupBars(0f, 0.06f, padding);

			CombinedData combinedData = new CombinedData();
			combinedData.setData(rearrangeBarData(tDataBranches));
			fragment.mChart.setData(combinedData);

			if (alsoResizeAndAdapt) {
				fragment.mChart.onSizeChanged(fragment.mChart.getWidth(), fragment.mChart.getHeight(), 0, 0);
				fragment.mChart.resetViewPortOffsets();
			}
			fragment.mChart.invalidate();
		}

        /**
         * Line chart for auto, triggered and manual sampling and the FFT view. It sets the manual
         * panel, the X range and labels, one left axis per left branch and one right axis per
         * right branch with their prediction sets on extra axes, then the chart data.
         * isViewChanged recomputes the viewport and isDataChanged invalidates. With a display X
         * branch the sets come from buildDisplayXLineDataSet and X spans their data.
         */
        public static void lineChart(MiLABXChartFragment fr, boolean isViewChanged, boolean isDataChanged) {

            final MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex);
            if (dataFolder == null) {
                dummyLineChart(fr);
                return;
            }

            // The main view works on a copy of the folder's branch list.
            ArrayList<MiLABXDataBranch> branches = new ArrayList<>(dataFolder.getDataBranches());
            if (fr.viewIndex == 1)
                branches = dataFolder.getFftBranches();

            if (branches.size() == 0) {
                dummyLineChart(fr);
                return;
            }

            boolean isManualSampling = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex).getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE ? true : false;

            if (fr.folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
                if (isManualSampling) {
                    fr.mManualSamplingLayout.setVisibility(View.VISIBLE);
                    ImageView manualGrabButton = fr.mManualSamplingLayout.findViewById(R.id.manual_grab_button);
                    manualGrabButton.setVisibility(View.VISIBLE);
                    if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning())
                        manualGrabButton.setEnabled(true);
                    else
                        manualGrabButton.setEnabled(false);
                } else {
                    fr.mManualSamplingLayout.setVisibility(View.GONE);
                }
            } else
                fr.mManualSamplingLayout.setVisibility(View.GONE);

            fr.mChart.setDrawLineModeOn(false);
            fr.mPredictionMessage.setVisibility(View.GONE);
            fr.mChart.resetAndClean(false);
            fr.mChart.setViewPortOffsets(0, 0, 0, 0);

            fr.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                    CombinedChart.DrawOrder.LINE
            });

            XAxis xAxis = fr.mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setEnabled(true);

            // Granularity 1 applies only on the default X axis; with a display branch ticks are
            // not tied to whole steps.
            if (fr.mDisplayXAxisBranch == null) {
                xAxis.setGranularity(1f);
                xAxis.setGranularityEnabled(true);
            } else
                xAxis.setGranularityEnabled(false);

            if (!dataFolder.isEmpty()) {
                // During a run a time axis starts as 0 to 10 and the packets widen it; a sensor X
                // axis uses the first branch's Y range.
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                    if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY && dataFolder.getXAxisSensorId() == EnumSensors.EMPTY) {
                        xAxis.setAxisMinimum(0);
                        xAxis.setAxisMaximum(10);
                    } else {
                        xAxis.setAxisMinimum(branches.get(0).getData().getMinY());
                        xAxis.setAxisMaximum(branches.get(0).getData().getMaxY());
                    }
                } else {
                    // Idle: a time axis spans 0 to the folder's last X, or to the first branch's
                    // largest X in the FFT view.
                    if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY && dataFolder.getXAxisSensorId() == EnumSensors.EMPTY) {
                        if (branches.get(0).getData() != null) {
                            xAxis.setAxisMinimum(0);
                            if (fr.viewIndex == 1)
                                xAxis.setAxisMaximum(branches.get(0).getData().getMaxX());
                            else
                                xAxis.setAxisMaximum(dataFolder.getXMaxValue());
                        } else {
                            xAxis.setAxisMinimum(0);
                            xAxis.setAxisMaximum(10);
                        }
                    } else {
                        if (branches.get(0).getData() != null) {
                            xAxis.setAxisMinimum(branches.get(0).getData().getMinY());
                            xAxis.setAxisMaximum(branches.get(0).getData().getMaxY());
                        } else {
                            xAxis.setAxisMinimum(0);
                            xAxis.setAxisMaximum(10);
                        }
                    }
                }
            } else {
                xAxis.setAxisMinimum(0);
                xAxis.setAxisMaximum(10);
            }

            if (fr.mDisplayXAxisBranch == null)
                xAxis.setGranularity(1f);

            xAxis.setDrawLabels(true);
            xAxis.setValueFormatter((value, axis) -> {

                return MiLABXChartFragment.titleForxAxis(value);
            });

            xAxis.setDrawGridLines(true);
            xAxis.setGridLineWidth(1f);
            xAxis.setTypeface(fr.mTfLight);
            xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().
                    getDimension(R.dimen.smallFontSize)));
            xAxis.setGridColor(Color.rgb(222, 222, 222));
            xAxis.setGridDashedLine(new DashPathEffect(new float[]
                    {10f, 5f}, 0f));
            xAxis.setForceLabelsEnabled(true);

            VerticalTextView leftAxisLabel = fr.mContentView.findViewById(R.id.chart_left_axis);
            // A touch on the axis title goes to the chart's Y axis touch handling for the first
            // branch of that side, except for event-based data.
            leftAxisLabel.setOnTouchListener((v, event) -> {

                if (fr.mLeftAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex).getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
                    return fr.mChart.onTouchYAxis(v, event, 0, YAxis.AxisDependency.LEFT, fr.mLeftAxisList.get(0).getData().getLineDataSet());
                return false;
            });

            VerticalTextView rightAxisLabel = fr.mContentView.findViewById(R.id.chart_right_axis);
            rightAxisLabel.setOnTouchListener((v, event) -> {

                if (fr.mRightAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex).getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
                    return fr.mChart.onTouchYAxis(v, event, 0, YAxis.AxisDependency.RIGHT, fr.mRightAxisList.get(0).getData().getLineDataSet());
                return false;
            });

            // The label unit comes from the rate of the last folder.
            fr.mSamplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(MiLABXDataHandler.AppData.getActiveExperiment()
                    .getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingRate())
                    .TimeInterval).ordinal();

            fr.mChart.setCanXZoomOut(true);
            fr.mChart.setCanXZoomIn(true);

            mXValueMultiplier = 1f;

            fr.setXAxisTitle("");

            boolean isFirst = true;
            Iterator<MiLABXDataBranch> firstIter;
            // The FFT view plots every FFT branch on the left; other views walk the left list.
            if (fr.viewIndex == 1) {
                firstIter = branches.iterator();
            } else {
                firstIter = fr.mLeftAxisList.iterator();
            }

            LineData lineData = new LineData();

            // Clear both axis labels
            leftAxisLabel.setText("");
            rightAxisLabel.setText("");

            // With prediction off both pairs hold data limits; in prediction mode both hold sensor
            // range limits.
            float leftPredYMin = fr.getYLeftMin(!dataFolder.getIsPredictionOn());

            float leftPredYMax = fr.getYLeftMax(!dataFolder.getIsPredictionOn());

            float leftYMin = fr.getYLeftMin(!dataFolder.getIsPredictionOn());

            float leftYMax = fr.getYLeftMax(!dataFolder.getIsPredictionOn());

            if (leftPredYMin == leftPredYMax) {
                leftPredYMin -= 1;
                leftPredYMax += 1;
            }

            // Equal limits at zero are spread by half the other pair's span, so 0 and 0 with the
            // other pair at -1 to 1 become -1 to 1; other equal limits are spread by one.
            if (leftYMin == leftYMax) {
                if (leftYMax == 0) {
                    float diff = (leftPredYMax - leftPredYMin) * 0.5f;
                    leftYMax += diff;
                    leftYMin -= diff;
                } else {
                    leftYMax += 1;
                    leftYMin -= 1;
                }
            }

            int axisListIndex = 0;
            while (firstIter.hasNext()) {
                MiLABXDataBranch dataBranch = firstIter.next();
                // Manual sampling plots the manual points, not the live data.
                SensorData data = isManualSampling ? dataBranch.getManualSensorData() : dataBranch.getData();
                if (data == null)
                    continue;
                //If this is the x axis branch, dont process it.
                if (fr.isDisplayXAxisBranch(dataBranch))
                    continue;

                int color = dataBranch.getPlotColor();

                LineDataSet lineDataSet;
                if (fr.mDisplayXAxisBranch == null) {

                    lineDataSet = data.getLineDataSet();
                } else {

                    lineDataSet = fr.buildDisplayXLineDataSet(dataBranch, data);
                }

                if (lineDataSet == null)
                    continue;

                lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                YAxis ax = fr.mChart.getAxis(YAxis.AxisDependency.LEFT, axisListIndex);

                if (isFirst) {
                    leftAxisLabel.setText(dataBranch.getBranchName(true));
                    leftAxisLabel.setTextColor(dataBranch.getPlotColor());
                    leftAxisLabel.setContentDescription("Left axis sensor: " + dataBranch.getBranchName(true));
                    ax.setDrawGridLines(true);
                    ax.setDrawLabels(true);
                    isFirst = false;
                } else {
                    ax.setDrawGridLines(false);
                    ax.setDrawLabels(false);
                }

                // The chosen style is applied only to sets still in plain LINEAR mode.
                if (lineDataSet.getMode() == LineDataSet.Mode.LINEAR) {
                    if (fr.leftAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal()) {
                        lineDataSet.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
                    } else if (fr.leftAxisPlotStyle == EnumPlotType.eScatter.ordinal()) {
                        lineDataSet.setMode(LineDataSet.Mode.SCATTER);
                    } else {
                        lineDataSet.setMode(LineDataSet.Mode.LINEAR);
                    }
                }

                lineDataSet.enableDashedHighlightLine(10f, 10f, 0f);

                ax.setGridLineWidth(1f);
                // Prediction mode: the margin is a tenth of |max| - |min| of the sensor range, so
                // 0 to 100 gives -10 to 110.
                if (dataFolder.getIsPredictionOn()) {

                    float finalPredL = dataBranch.getSensorMinimum(), finalPredH = dataBranch.getSensorMaximum();
                    float predDiff = (Math.abs(finalPredH) - Math.abs(finalPredL)) * 0.1f;
                    ax.setAxisMinimum(finalPredL - predDiff);
                    ax.setAxisMaximum(finalPredH + predDiff);

                } else {

                    // Idle: half the absolute maximum above and below, so data from 2 to 8 gives
                    // -2 to 12. During a run setScaleForAxis owns the range.
                    if (!MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {

                        float diff = Math.abs(Math.abs(leftYMax)) * 0.5f;
                        ax.setAxisMaximum(leftYMax + diff);
                        ax.setAxisMinimum(leftYMin - diff);
                    }
                    // FFT view: from 0 to 1.1 times the absolute maximum.
                    if (fr.viewIndex == 1) {
                        ax.setAxisMinimum(0);
                        ax.setAxisMaximum(Math.abs(leftYMax) * 1.1f);
                    }
                }
                ax.setGridColor(Color.rgb(222, 222, 222));
                ax.setGridDashedLine(new DashPathEffect(new float[]
                        {10f, 5f}, 0f));
                ax.setTypeface(fr.mTfLight);
                ax.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().
                        getDimension(R.dimen.smallFontSize)));
                ax.setEnabled(true);

                lineDataSet.setColor(color);
                lineDataSet.setCircleColor(color);
                lineDataSet.setLineWidth(2f);
                lineDataSet.setCircleRadius(4f);
                lineDataSet.setFillAlpha(65);
                lineDataSet.setFillColor(ColorTemplate.getHoloBlue());
                lineDataSet.setHighLightColor(Color.rgb(244, 117, 117));
                lineDataSet.setValueTextSize(9f);
                lineDataSet.setDrawValues(false);
                // Each set points to its own axis by index, so every branch has its own Y scale;
                // only the first axis shows labels and grid.
                lineDataSet.setIndexInAxisList(axisListIndex);

                lineData.addDataSet(lineDataSet);
                axisListIndex++;

                LineDataSet predictedDataSet = dataBranch.getPredictionDataSet();

                // A prediction set is drawn on the next axis, and not at all with a display X
                // branch.
                if (fr.mDisplayXAxisBranch == null && predictedDataSet != null) {

                    if (predictedDataSet.getEntryCount() != 0) {
                        ax = fr.mChart.getAxis(YAxis.AxisDependency.LEFT, axisListIndex);
                        ax.setDrawGridLines(false);
                        ax.setDrawLabels(false);
                        ax.setGridLineWidth(1f);
                        if (!dataFolder.getIsArchive() && fr.viewIndex != 1) {
                            float diff = (Math.abs(leftPredYMax) - Math.abs(leftPredYMin)) * 0.1f;
                            ax.setAxisMinimum(leftPredYMin - diff);
                            ax.setAxisMaximum(leftPredYMax + diff);
                        }
                        ax.setGridColor(Color.rgb(222, 222, 222));
                        ax.setGridDashedLine(new DashPathEffect(new float[]
                                {10f, 5f}, 0f));
                        ax.setTypeface(fr.mTfLight);
                        ax.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().
                                getDimension(R.dimen.smallFontSize)));
                        ax.setEnabled(true);

                        predictedDataSet.setMode(LineDataSet.Mode.LINEAR);
                        predictedDataSet.setLineWidth(5f);
                        predictedDataSet.enableDashedLine(10f, 10f, 0f);
                        predictedDataSet.setIndexInAxisList(axisListIndex);
                        predictedDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

                        lineData.addDataSet(predictedDataSet);
                        axisListIndex++;
                    }
                }
            }

            // Right axis branches
            axisListIndex = 0;
            isFirst = true;
            Iterator<MiLABXDataBranch> secondIter = fr.mRightAxisList.iterator();
            // Right side: the pred pair holds sensor range limits and the other pair data limits.
            float rightPredYMin = fr.getYRightMin(false);
            float rightPredYMax = fr.getYRightMax(false);
            float rightYMin = fr.getYRightMin(true);
            float rightYMax = fr.getYRightMax(true);
            if (rightPredYMin == rightPredYMax) {
                rightPredYMin -= 1;
                rightPredYMax += 1;
            }
            if (rightYMin == rightYMax) {
                float diff;
                if (rightYMax == 0) {
                    diff = (rightPredYMax - rightPredYMin) * 0.5f;
                } else {
                    diff = 1;
                }
                rightYMax += diff;
                rightYMin -= diff;
            }

            while (secondIter.hasNext()) {
                MiLABXDataBranch dataBranch = secondIter.next();
                SensorData data = isManualSampling ? dataBranch.getManualSensorData() : dataBranch.getData();
                if (data == null)
                    continue;
                //If this is the x axis branch, dont process it.
                if (fr.isDisplayXAxisBranch(dataBranch))
                    continue;

                int color = dataBranch.getPlotColor();

                LineDataSet lineDataSet;
                if (fr.mDisplayXAxisBranch == null) {

                    lineDataSet = data.getLineDataSet();
                } else {

                    lineDataSet = fr.buildDisplayXLineDataSet(dataBranch, data);
                }

                if (lineDataSet == null)
                    continue;

                lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                YAxis ax = fr.mChart.getAxis(YAxis.AxisDependency.RIGHT, axisListIndex);
                // Right axes draw no grid lines here, so only the left grid shows.
                ax.setDrawGridLines(false);

                if (isFirst) {
                    rightAxisLabel.setText(dataBranch.getBranchName(true));
                    rightAxisLabel.setTextColor(dataBranch.getPlotColor());
                    rightAxisLabel.setContentDescription("Right axis sensor: " + dataBranch.getBranchName(true));
                    ax.setDrawLabels(true);
                    isFirst = false;
                } else {
                    ax.setDrawLabels(false);
                }

                if (lineDataSet.getMode() == LineDataSet.Mode.LINEAR) {
                    if (fr.rightAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal()) {
                        lineDataSet.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
                    } else if (fr.rightAxisPlotStyle == EnumPlotType.eScatter.ordinal()) {
                        lineDataSet.setMode(LineDataSet.Mode.SCATTER);
                    } else {
                        lineDataSet.setMode(LineDataSet.Mode.LINEAR);
                    }
                }

                ax.setGridLineWidth(1f);
                // Only the minimum is set here: the data minimum less half the absolute data
                // maximum.
                ax.setAxisMinimum(rightYMin - Math.abs(Math.abs(rightYMax)) * 0.5f);
                ax.setGridColor(Color.rgb(222, 222, 222));
                ax.setGridDashedLine(new DashPathEffect(new float[]
                        {10f, 5f}, 0f));
                ax.setTypeface(fr.mTfLight);
                ax.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().
                        getDimension(R.dimen.smallFontSize)));
                ax.setEnabled(true);

                lineDataSet.setColor(color);
                lineDataSet.setCircleColor(color);
                lineDataSet.setLineWidth(2f);
                lineDataSet.setCircleRadius(4f);
                lineDataSet.setFillAlpha(65);
                lineDataSet.setFillColor(ColorTemplate.getHoloBlue());
                lineDataSet.setHighLightColor(Color.rgb(244, 117, 117));
                lineDataSet.setValueTextSize(9f);
                lineDataSet.setDrawValues(false);
                lineDataSet.setIndexInAxisList(axisListIndex);
                lineDataSet.enableDashedHighlightLine(10f, 10f, 0f);

                lineData.addDataSet(lineDataSet);
                axisListIndex++;

                LineDataSet predictedDataSet = dataBranch.getPredictionDataSet();

                if (fr.mDisplayXAxisBranch == null && predictedDataSet != null) {

                    if (predictedDataSet.getEntryCount() != 0) {
                        ax = fr.mChart.getAxis(YAxis.AxisDependency.RIGHT, axisListIndex);
                        ax.setDrawGridLines(false);
                        ax.setDrawLabels(false);
                        ax.setGridLineWidth(1f);
                        if (!dataFolder.getIsArchive()) {
                            float diff = (Math.abs(rightPredYMax) - Math.abs(rightPredYMin)) * 0.1f;
                            ax.setAxisMinimum(rightPredYMin - diff);
                            ax.setAxisMaximum(rightPredYMax + diff);
                        } else {
                            float diff = Math.abs(Math.abs(rightYMax)) * 0.5f;
                            ax.setAxisMaximum(rightYMax + diff);
                            ax.setAxisMinimum(rightYMin - diff);
                        }
                        ax.setGridColor(Color.rgb(222, 222, 222));
                        ax.setGridDashedLine(new DashPathEffect(new float[]
                                {10f, 5f}, 0f));
                        ax.setTypeface(fr.mTfLight);
                        ax.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().
                                getDimension(R.dimen.smallFontSize)));
                        ax.setEnabled(true);

                        predictedDataSet.setMode(LineDataSet.Mode.LINEAR);
                        predictedDataSet.setLineWidth(5f);
                        predictedDataSet.enableDashedLine(10f, 10f, 0f);
                        predictedDataSet.setIndexInAxisList(axisListIndex);
                        predictedDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

                        lineData.addDataSet(predictedDataSet);
                        axisListIndex++;
                    }
                }
            }


            CombinedData combinedData = new CombinedData();
            // Without display X the chart data is rebuilt from all branches by rearrangeLineData,
            // so data set indices follow folder order as the selection observer expects.
            if (fr.mDisplayXAxisBranch == null) {

                lineData = rearrangeLineData(branches);
            } else {

                // With display X the axis spans the rebuilt data's X range, spread by one when it
                // is a single value.
                if (lineData.getDataSetCount() > 0) {

                    float min = lineData.getXMin();
                    float max = lineData.getXMax();

                    if (min == max) {
                        min -= 1;
                        max += 1;
                    }
                    xAxis.setAxisMinimum(min);
                    xAxis.setAxisMaximum(max);
                }
            }

            combinedData.setData(lineData);

            fr.mChart.setData(combinedData);

            final MiLABXLineChartMarker mv = new MiLABXLineChartMarker(fr.getActivity(), R.layout.custom_marker_view);
            // Set the marker to the chart
            mv.setChartView(fr.mChart);
            fr.mChart.setMarker(mv);

            if (isViewChanged) {

                fr.mChart.onSizeChanged(fr.mChart.getWidth(), fr.mChart.getHeight(), 0, 0);
                fr.mChart.resetViewPortOffsets();
            }

            if (isDataChanged)
                fr.mChart.invalidate();

            if (fr.mDisplayXAxisBranch != null) {

                // Display X also turns on tap highlighting, sets the visible range to the whole
                // axis and resets the zoom.
                fr.mChart.setHighlightPerTapEnabled(true);
                if (lineData.getDataSetCount() > 0) {

                    fr.mChart.setVisibleXRangeMaximum(xAxis.mAxisRange);
                }
                fr.mChart.fitScreen();
            }
        }

        /**
         * Adds every branch's line set in list order and then the prediction sets in the same
         * order: A, B with a prediction on B gives A, B, B's prediction. A data set index below
         * the branch count is thus a branch index.
         */
        public static LineData rearrangeLineData(ArrayList<MiLABXDataBranch> arrayList) {
            LineData lineData = new LineData();
            ArrayList<LineDataSet> predictionList = new ArrayList<LineDataSet>();
            for (int i = 0; i < arrayList.size(); i++) {
                lineData.addDataSet(arrayList.get(i).getData().getLineDataSet());
                LineDataSet predictionDataSet = arrayList.get(i).getPredictionDataSet();
                if (predictionDataSet != null) {
                    predictionList.add(predictionDataSet);
                }
            }
            for (LineDataSet dataSet : predictionList) {
                lineData.addDataSet(dataSet);
            }
            return lineData;
        }

        /**
         * Bar version: one bar set per branch in list order.
         */
        public static BarData rearrangeBarData(ArrayList<MiLABXDataBranch> arrayList) {
            BarData barData = new BarData();
            for (int i = 0; i < arrayList.size(); i++) {
                barData.addDataSet(arrayList.get(i).getData().getBarDataSet());
            }
            return barData;
        }

        //removes all branches of data from the passed array list (except Fourier Transform branches)
        private static void getFFTBranch(ArrayList<MiLABXDataBranch> arrayList) {
            Iterator<MiLABXDataBranch> it = arrayList.iterator();
            while (it.hasNext()) {
                MiLABXDataBranch branch = it.next();
                if (branch.getBranchName(false).contains("Fourier Transform") == false) {
                    it.remove();
                }
            }
        }

        //removes Fourier Transform branches from the passed array list
        private static void removeFFTBranches(ArrayList<MiLABXDataBranch> arrayList) {
            Iterator<MiLABXDataBranch> it = arrayList.iterator();
            while (it.hasNext()) {
                MiLABXDataBranch branch = it.next();
                if (branch.getBranchName(false).contains("Fourier Transform")) {
                    it.remove();
                }
            }
        }

        /**
         * Placeholder chart for a missing folder or one without branches: both lists are cleared,
         * and for a line chart the left and X axes show 0 to 10 with the usual styling. The manual
         * panel follows the folder's sampling type when the folder exists.
         */
        public static void dummyLineChart(final MiLABXChartFragment self) {
            AppUtils.Log_application_warning(self.getActivity(), "[ MiLABXChartFragment ] --- < dummyLineChart >");
            self.mChart.setDrawLineModeOn(false);
            self.mPredictionMessage.setVisibility(View.GONE);
            self.mChart.resetAndClean(false);
            self.mChart.setViewPortOffsets(0.f, 0.f, 0.f, 0.f);
            self.mLeftAxisList.clear();
            self.mRightAxisList.clear();

            if (self.folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {//folderIndex must be shorter than foldersCount

                if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(self.folderIndex).getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE)//if it is set to manual sampling
                {
                    self.mManualSamplingLayout.setVisibility(View.VISIBLE);
                    ImageView grabImageView = (ImageView) self.mManualSamplingLayout.findViewById(R.id.manual_grab_button);
                    if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                        grabImageView.setEnabled(true);
                    } else {
                        grabImageView.setEnabled(false);
                    }
                } else {
                    self.mManualSamplingLayout.setVisibility(View.GONE);
                }
            } else {
                self.mManualSamplingLayout.setVisibility(View.GONE);
            }
            if (self.mIsBarGraph) {
                //and setup the chart to be the designated type (either line or bar)
                self.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR
                });
            } else// if it's a line chart
            {
                self.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.LINE
                });
                //dummy data:
                YAxis leftAxis = self.mChart.getAxisLeft(0);
                leftAxis.setEnabled(true);
                leftAxis.setDrawGridLines(true);
                leftAxis.setDrawLabels(true);
                leftAxis.setGridLineWidth(1.0f);
                leftAxis.setGridColor(Color.rgb(222, 222, 222));
                leftAxis.setGridDashedLine(new DashPathEffect(new float[]{//grid lines are dashed
                        10f, 5f
                }, 0f));

                leftAxis.setAxisMinimum(0f);
                leftAxis.setAxisMaximum(10f);//0-10 range
                leftAxis.setTypeface(self.mTfLight);
                leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
                XAxis xaxis = self.mChart.getXAxis();
                xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xaxis.setEnabled(true);
                xaxis.setAxisMinimum(0f);
                xaxis.setAxisMaximum(10f);//0-10 range
                xaxis.setGranularity(1f);
                xaxis.setDrawLabels(true);

                xaxis.setValueFormatter((value, axis) -> MiLABXChartFragment.titleForxAxis(value));
                xaxis.setDrawGridLines(true);
                xaxis.setGridLineWidth(1.f);//vertical dashed lines
                xaxis.setTypeface(self.mTfLight);
                xaxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));//The width of the textual axis markers (number of time scale) on X axis
                xaxis.setGridColor(Color.rgb(222, 222, 222));
                xaxis.setGridDashedLine(new DashPathEffect(new float[]{
                        10f, 5f
                }, 0f));

                VerticalTextView leftAxisTitle = (VerticalTextView) self.mContentView.findViewById(R.id.chart_left_axis);
                // Axis titles forward touches as in lineChart; the lists are empty here, so the
                // forwarding acts only after a later rebuild fills them.
                leftAxisTitle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (self.mLeftAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(self.folderIndex).getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                            return self.mChart.onTouchYAxis(view, motionEvent, 0, YAxis.AxisDependency.LEFT, self.mLeftAxisList.get(0).getData().getLineDataSet());
                        } else {
                            return false;
                        }
                    }
                });
                leftAxisTitle.setText("");

                VerticalTextView rightAxisTitle = (VerticalTextView) self.mContentView.findViewById(R.id.chart_right_axis);
                rightAxisTitle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (self.mRightAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(self.folderIndex).getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
                            return self.mChart.onTouchYAxis(view, motionEvent, 0, YAxis.AxisDependency.RIGHT, self.mRightAxisList.get(0).getData().getLineDataSet());
                        } else {
                            return false;
                        }
                    }
                });
                rightAxisTitle.setText("");

                //set up the unit of mSamplingRateUnit variable
                // in order to give the x axis a unit value for each sample of data
                self.mSamplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingRate()).TimeInterval).ordinal();
                self.mChart.setCanXZoomOut(true);
                self.mChart.setCanXZoomIn(true);
                self.mXValueMultiplier = 1f;
                self.setXAxisTitle("");
            }
            // The viewport is recomputed last, after all axes are set.
            self.mChart.resetViewPortOffsets();
            self.mChart.onSizeChanged(self.mChart.getWidth(), self.mChart.getHeight(), 0, 0);
            self.mChart.invalidate();
        }
	}


    /**
     * Touch listener for drawing the prediction line: the first touch creates the line on the
     * first left branch, and dragging adds points in data coordinates.
     */
    class OnDrawPredicationListener extends OnDrawLineChartTouchListener {

        public void setPredictionDataSet(ILineDataSet set) {
            mPredictionDataSet = set;
        }

        /**
         * Nothing to do when drawing ends.
         */
        void onEndAction() {

        }

        /**
         * Creates the prediction set on the first touch: a dashed line of width 5 in the first
         * left branch's colour, stored on that branch and added to the chart's line data; the hint
         * message is hidden. At least one left branch is needed.
         */
        void onStartAction() {
            LineData lineData = mChart.getCombinedData().getLineData();
            if (mPredictionDataSet == null) {
                mPredictionDataSet = new LineDataSet(new ArrayList<Entry>(), null);
                mLeftAxisList.get(0).setPredictionDataSet((LineDataSet) mPredictionDataSet);
                ((LineDataSet) mPredictionDataSet).setMode(LineDataSet.Mode.LINEAR);
                ((LineDataSet) mPredictionDataSet).setLineWidth(5);
                ((LineDataSet) mPredictionDataSet).enableDashedLine(10, 10, 0);
                ((LineDataSet) mPredictionDataSet).setColor(mLeftAxisList.get(0).getPlotColor());
                mPredictionDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineData.addDataSet(mPredictionDataSet);
                mPredictionMessage.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns true for every event, consuming it.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    event.getPointerCount();
                    break;
                case MotionEvent.ACTION_DOWN:
                    onStartAction();
                    // The touch is turned into data values on the first left axis.
                    MPPointD p = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getValuesByTouchPoint(event.getX(), event.getY());
                    if (mPredictionDataSet != null && mPredictionDataSet.getEntryCount() == 0) {
                        MPPointD p2 = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getPixelForValues((float) p.x, (float) p.y);
                        MPPointD p1 = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getPixelForValues(0f, (float) p.y);
                        double pixelWidth = p2.x - p1.x;
                        // pixelWidth is the horizontal pixel distance from X = 0 to the touch at
                        // the same height; a touch left of 0 or more than 20 pixels away does not
                        // start a line.
                        if (p.x < 0.0f || pixelWidth > 20) {
                            mbCanDrawLine = false;
                        } else {
                            mbCanDrawLine = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mbCanDrawLine == true) {
                        MPPointD p1 = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getValuesByTouchPoint(event.getX(), event.getY());
                        int index = mPredictionDataSet.getEntryCount();
                        // Dragging left of the last point erases every point beyond the finger, so
                        // the line can be drawn again from there.
                        if (index != 0) {
                            Entry entry = mPredictionDataSet.getEntryForIndex(mPredictionDataSet.getEntryCount() - 1);
                            if (entry.getX() > p1.x) {
                                for (int i = index - 1; i >= 0; i--) {
                                    Entry e = mPredictionDataSet.getEntryForIndex(i);
                                    if (e.getX() > p1.x)
                                        mPredictionDataSet.removeEntry(e);
                                }
                            } else {
                                //fill the gap to the touch point with a straight line in steps of 0.5
                                if (entry.getX() + 0.5 < p1.x) {
                                    // Example: last point (2, 10) and finger at (3.5, 13): slope k
                                    // = 3 / 1.5 = 2 and b = 13 - 7 = 6, so (2.5, 11) and (3, 12)
                                    // are added, then (3.5, 13).
                                    float k = (float) ((p1.y - entry.getY()) / (p1.x - entry.getX()));
                                    float b = (float) (p1.y - k * p1.x);
                                    float startX = entry.getX();
                                    for (float x = startX + 0.5f; x < p1.x; x += 0.5f) {
                                        mPredictionDataSet.addEntry(Entry.getInstance(x, k * x + b));
                                    }
                                }
                                mPredictionDataSet.addEntry(Entry.getInstance((float) p1.x, (float) p1.y));
                            }
                        } else {
                            // The first point starts at X 0.5: when the finger is beyond X 1, flat
                            // points at the finger's height fill every half unit up to it.
                            if (p1.x > 1.0) {
                                for (float x = 0.5f; x < p1.x; x += 0.5f)
                                    mPredictionDataSet.addEntry(Entry.getInstance(x, (float) p1.y));
                            }
                            mPredictionDataSet.addEntry(Entry.getInstance((float) p1.x, (float) p1.y));
                        }
                        // The chart is told of the new entries and redrawn on each move.
                        mChart.notifyDataSetChanged();
                        mChart.invalidate();
                    }
                    break;
            }
            return true;
        }
    }

    //this custom adapter is added to list views (groups bar) to display a list of data branches listing
    //the color and name that indicates each branch.
    class GroupsListViewAdapter extends BaseSwipListAdapter {
        /**
         * Compare-mode legend: one row per branch of the left list, labelled with its share group
         * name or the my_experiment string when the name is empty, with a colour swatch, a colour
         * picker behind the name and a visibility button.
         */
        Context mContext;
        LinkedList<MiLABXDataBranch> mDataSource;
        YAxis.AxisDependency mAxisDependency;
        int resourceId;

        @Override
        public boolean getSwipEnableByPosition(int position) {
            return true;
        }

        public GroupsListViewAdapter(Context context, LinkedList<MiLABXDataBranch> dataSource, YAxis.AxisDependency axisDependency) {
            mContext = context;
            mDataSource = dataSource;
            mAxisDependency = axisDependency;
            resourceId = R.layout.groups_legend_layout;
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public MiLABXDataBranch getItem(int position) {
            return mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A newly inflated row gets a ViewHolder that tags itself on the view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, resourceId, null);
                new ViewHolder(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            fillValues(position, convertView);
            return convertView;
        }

        /**
         * The colour picker's dialog id is the row position, and the activity receives the chosen
         * colour.
         */
        public void fillValues(final int position, View convertView) {
            Button groupName = (Button) convertView.findViewById(R.id.branch_name_btn);
            String name = ((MiLABXDataBranch) mDataSource.toArray()[position]).getShareGroupName();
            groupName.setText((name.isEmpty()) ? getString(R.string.my_experiment) : name);
            groupName.setTextColor(((MiLABXDataBranch) mDataSource.toArray()[position]).getPlotColor());
            groupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                    int currentColor = ((MiLABXDataBranch) mDataSource.toArray()[position]).getPlotColor();
                    builder.setDialogType(0).setAllowPresets(false).setDialogId(position)
                            .setColor(currentColor).setShowAlphaSlider(true)
                            .create()
                            .setColorPickerDialogListener((MiLABXQSMainActivity) getActivity());
                    builder.show(getActivity());
                }
            });
            TextView color = ((TextView) convertView.findViewById(R.id.color_indicator));
            color.setBackgroundColor(((MiLABXDataBranch) mDataSource.toArray()[position]).getPlotColor());
            ImageButton visibilityButton = ((ImageButton) convertView.findViewById(R.id.branch_visibility_btn));
            // mLeftAxisList is the list this adapter is built over, so position names the same
            // branch in both.
            if (mLeftAxisList.get(position).getVisibility()) {
                visibilityButton.setImageResource(R.drawable.eye_icon_on);
            } else {
                visibilityButton.setImageResource(R.drawable.eye_icon_off);
            }
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Errors while toggling the group are ignored.
                        showGroup(mLeftAxisList.get(position));
                    } catch (Exception exc) {
                    }
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        //view storage for fast access
        class ViewHolder {
            TextView tv_color;
            Button btn_name;

            public ViewHolder(View convertView) {
                tv_color = ((TextView) convertView.findViewById(R.id.port_indicator));
                btn_name = ((Button) convertView.findViewById(R.id.branch_name_btn));
                convertView.setTag(this);
            }
        }
    }
}
