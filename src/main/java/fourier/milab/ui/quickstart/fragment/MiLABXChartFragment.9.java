package fourier.milab.ui.quickstart.fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.YAxis;
import fourier.chart.data.CombinedData;
import fourier.chart.data.Entry;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.listener.ChartTouchListener;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.Models.ChartModel;
import fourier.milab.ui.utils.AppUtils;

import java.text.DecimalFormat;
import java.util.LinkedList;

public class MiLABXChartFragment extends Fragment implements LoggerEventHandler.onSensorDidSelected_Listener, MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener, OnChartGestureListener, OnChartValueSelectedListener, OnDrawListener, LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onShuttingDown_Listener, LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onDataPacketArrived_Listener, LoggerEventHandler.onTimingPacketArrived_Listener, LoggerEventHandler.onTimingRunAcked_Listener {
    View mContentView;
    ChartModel mModel;
    CombinedChart mChart;
    ImageButton mLeftAxisSettingsButton;
    ImageButton mRightAxisSettingsButton;
    boolean isSetScaleLeft = false;
    boolean isSetScaleRight = false;

    static float mXValueMultiplier = 1.0f;
    int mSamplingRateUnit;

    //Back-End
    MiLABXDataBranch mLeftAxisPrimary, mRightAxisPrimary, mDisplayXAxisBranch;
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();
    int folderIndex = 0;
    ILineDataSet mPredictionDataSet = null;

    @Override
    public void onNothingSelected() {
        Highlight highlights[] = mChart.getHighlighted();
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        MiLABXFunctionSettingsTemplate.DefaultFunctionProps props = folder.getDefaultFunctionProps();
        // A null array means no cursor is placed: all selection indices go to -1 and only the
        // first-cursor-removed notice is posted, so the unit loop below is skipped.
        if (highlights == null) {
            props.branch1Index = -1;
            props.branch2Index = -1;
            props.startIndex = -1;
            props.endIndex = -1;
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

        for (Highlight h : highlights) {
            if (h != null) {

                //Set XUnit
                if (mDisplayXAxisBranch != null)
                    h.setxUnit(mDisplayXAxisBranch.getBranchUnit());
                else {
                    // The x unit is only set when no x-axis sensor is chosen in either the shared
                    // preferences or the folder; if one is chosen and no display branch exists,
                    // the unit is left unchanged.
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

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < onChartScale >");
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

        // Masking drops the pointer index bits, so multi-touch variants of down and up match these
        // cases.
        switch (me.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mChart.getXAxis().setForceLabelsEnabled(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // After the gesture ends, forced labels stay on only while no run is active;
                // during a run they are turned off.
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
        // Both zoom directions are re-enabled on every call, and zoom-in is turned off again only
        // when the visible span is too narrow.
        mChart.setCanXZoomOut(true);
        mChart.setCanXZoomIn(true);
        if (rts == null) return;
        // The visible x range must stay wider than one sample interval; for example, with a
        // multiplier of 0.1, a span of 0.1 or less stops further zoom-in.
        if ((rts[1] - rts[0]) <= TimeMultiplier) {
            mChart.setCanXZoomIn(false);
        }
        checkXUnits(rts);
    }

    void checkXUnits(float[] rts) {
        // The unit comes from the last folder's sampling rate, not from the folder at folderIndex.
        EnumSamplingRateUnit originalSamplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingRate()).TimeInterval);
        mXValueMultiplier = 1.0f;

        // When both range ends are below 1, the axis switches to a finer unit. For example, at
        // samples per second a value of 0.25 is shown as 250 ms.
        if (rts[0] < 1 && rts[1] < 1) {
            if (originalSamplingRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerSecond.ordinal()) {
                mXValueMultiplier = 1000.f;//ms
                // -1 marks milliseconds, which has no sampling-rate unit of its own.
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
     * The multiplier is static and is set by checkXUnits, so labels use whatever scale was chosen
     * last.
     */
    static String titleForxAxis(float val) {
        val *= mXValueMultiplier;
        // At most five decimals are kept and trailing zeros are dropped; for example, 0.25 times
        // 1000 gives "250".
        return new DecimalFormat("#.#####").format(val);
    }

    /**
     * The adapters are rebuilt after the chart is cleared, so the lists show the empty state.
     * Prediction data sets are emptied both on this fragment and on each left-axis branch.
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

    public void notifyDataSetChanged() {
        // Skipped unless the fragment is resumed and its view exists, because the steps below
        // touch views.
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

        // A folder index past the end means no folder exists yet, so a placeholder chart is drawn.
        if (folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder expFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // Sampling type 3 is drawn as a bar chart, with both axis settings buttons hidden.
            if (expFolder.getSamplingType() == 3) {
                ChartHandler.barChart(this, true);
                mLeftAxisSettingsButton.setVisibility(View.GONE);
                mRightAxisSettingsButton.setVisibility(View.GONE);
            } else {
                // An empty folder must not keep cursors. Both slots are cleared, and then the
                // chart's highlights are removed.
                if (expFolder.isEmpty()) {
                    Highlight[] highlights = mChart.getHighlighted();
                    // Only the length is checked against zero, so an array with a single slot
                    // would fail when slot 1 is written.
                    if (highlights != null && highlights.length != 0) {
                        highlights[0] = null;
                        highlights[1] = null;
                        mChart.highlightValues(null);
                    }
                }
                mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                    ChartHandler.lineChart(this, true, true);
                    // A running experiment resets both manual scale flags.
                    isSetScaleLeft = isSetScaleRight = false;
                    mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                } else {
                    if (!expFolder.getIsPredictionOn()) {
                        ChartHandler.lineChart(this, true, true);
                        mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                    } else {
                        // In prediction mode the right axis button keeps its previous visibility.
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

    public void openLeftSettingsPanel() {
        mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
        mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
        mModel.setLeftPanelOpen(true);
    }

    public boolean handlePlaybackDragStart() {
        return true;
    }

    public boolean handlePlaybackDragEnd() {
        return true;
    }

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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are recycled: a new row gets its holder through setTag in the ViewHolder
            // constructor, and every row then reads it back from the tag.
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(this.mContext, this.resourceId, null);
                holder = new ViewHolder(convertView);
            }
            holder = (ViewHolder) convertView.getTag();

            fillValues(position, convertView);

            // The click listener is replaced on every bind, so it uses the position of the current
            // row.
            holder.tv_name.setOnClickListener(v -> promoteBranchOnSameAxis(mDataSource.get(position), mAxisDependency));

            return convertView;
        }

        public void fillValues(final int position, View convertView) {
            // The list is copied to an array to index it; this costs linear time per row on a
            // LinkedList.
            final MiLABXDataBranch model = mDataSource.toArray(new MiLABXDataBranch[0])[position];
            TextView nameView = (TextView) convertView.findViewById(R.id.branch_name);
            nameView.setText(model.getBranchName(true));
            nameView.setTextColor(model.getPlotColor());
            // A null or empty port string hides the port indicator.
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
                // The stroke is 2 dp but never less than 2 px, for low-density screens.
                int strokeWidth = Math.max(2, (int) (2 * density));
                activeDrawable.setStroke(strokeWidth, model.getPlotColor());
                activeDrawable.setCornerRadius(8 * density);
                convertView.setBackground(activeDrawable);
            } else {
                convertView.setBackground(null);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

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
}
