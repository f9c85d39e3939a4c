package fourier.milab.ui.quickstart.fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.XAxis;
import fourier.chart.components.YAxis;
import fourier.chart.data.BarData;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawLineChartTouchListener;
import fourier.chart.listener.OnDrawListener;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Utils;
import fourier.libui.colorpicker.ColorPickerDialog;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.textview.VerticalTextView;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Chart screen that draws the active experiment's data branches on a CombinedChart, as either a
 * line or a bar graph. It also lets the user draw a freehand prediction line over the data.
 */
public class MiLABXChartFragment extends Fragment
        implements LoggerEventHandler.onSensorDidSelected_Listener,
        MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener,
        OnChartGestureListener,
        OnChartValueSelectedListener,
        OnDrawListener,
        LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onShuttingDown_Listener, LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onDataPacketArrived_Listener, LoggerEventHandler.onTimingPacketArrived_Listener, LoggerEventHandler.onTimingRunAcked_Listener {

    Typeface mTfLight;
    CombinedChart mChart;
    View mContentView;
    boolean mIsBarGraph = false;//this field indicates whether this is a lineChart or a barChart.
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<MiLABXDataBranch>();//(used in multi-axes graphs) array list of all data branches added to the left y axis so that each of them can be hidden by a click on its name
    LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<MiLABXDataBranch>();//(used in multi-axes graphs) array list of all data branches added to the right y axis so that each of them can be hidden by a click on its name
    int folderIndex = 0;//(used in manual sampling) array index of the folder we are currently drawing
    LinearLayout mManualSamplingLayout;//(used in manual sampling) view of graph containing the grabbing button
    int mSamplingRateUnit;
    LinearLayout mPredictionMessage;
    static float mXValueMultiplier = 1f;//multiplier applied to the x values (used in showing time values)
    ILineDataSet mPredictionDataSet = null;
    boolean mbCanDrawLine = false;

    static class ChartHandler {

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
            // Prediction sets are appended only after every branch's own set. This keeps data set
            // i matched to branch i, with any predictions following at the end.
            for (LineDataSet dataSet : predictionList) {
                lineData.addDataSet(dataSet);
            }
            return lineData;
        }

        /**
         * Bar data gets one set per branch and no prediction sets, because predictions exist only
         * on line charts.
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
                // Matching is by substring on the branch name, so any branch whose name contains
                // "Fourier Transform" is kept. An empty list stays empty.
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
                // This is the same substring test as the filter above, with the opposite result,
                // so the two helpers split a list into disjoint halves.
                if (branch.getBranchName(false).contains("Fourier Transform")) {
                    it.remove();
                }
            }
        }

        public static void dummyLineChart(final MiLABXChartFragment self) {
            AppUtils.Log_application_warning(self.getActivity(), "[ MiLABXChartFragment ] --- < dummyLineChart >");
            self.mChart.setDrawLineModeOn(false);
            self.mPredictionMessage.setVisibility(View.GONE);
            self.mChart.resetAndClean(false);
            self.mChart.setViewPortOffsets(0.f, 0.f, 0.f, 0.f);
            self.mLeftAxisList.clear();
            self.mRightAxisList.clear();

            // The index must be checked against the folder count before getFolderAtIndex is
            // called. When it is out of range, the grab panel is simply hidden.
            if (self.folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {//folderIndex must be shorter than foldersCount

                // Sampling type 1 shows the manual grab panel. Grabbing is enabled only while the
                // experiment is running.
                if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(self.folderIndex).getSamplingType() == 1)//if it is set to manual sampling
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

                // The fixed 0–10 range on both axes gives an empty placeholder grid until real
                // data replaces it.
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
                leftAxisTitle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // A touch on the axis title goes to the chart only when that axis has at
                        // least one branch and the current folder's sampling type is not 3.
                        // Otherwise false is returned, so the touch is not consumed.
                        if (self.mLeftAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(self.folderIndex).getSamplingType() != 3) {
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
                        if (self.mRightAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(self.folderIndex).getSamplingType() != 3) {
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
                // mXValueMultiplier is static, so resetting it here affects every instance of this
                // fragment.
                self.mXValueMultiplier = 1f;
                self.setXAxisTitle("");
            }
            // Offsets are cleared first, and then onSizeChanged is called with the current size.
            // This makes the chart recompute its content area before it redraws.
            self.mChart.resetViewPortOffsets();
            self.mChart.onSizeChanged(self.mChart.getWidth(), self.mChart.getHeight(), 0, 0);
            self.mChart.invalidate();
        }

    }


    /**
     * Touch listener that builds the prediction line point by point as the finger moves across the
     * chart. It works in left-axis values of axis 0.
     */
    class OnDrawPredicationListener extends OnDrawLineChartTouchListener {

        public void setPredictionDataSet(ILineDataSet set) {
            mPredictionDataSet = set;
        }

        void onEndAction() {

        }

        /**
         * The prediction set is created lazily, only once, on the first touch. It is attached to
         * the first left-axis branch and added to the current line data, and the hint message is
         * hidden.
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
            // Masking removes the pointer-index bits, so that secondary-pointer actions compare
            // equal to their base action.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    event.getPointerCount();
                    break;
                case MotionEvent.ACTION_DOWN:
                    onStartAction();
                    MPPointD p = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getValuesByTouchPoint(event.getX(), event.getY());
                    // This check runs only while the prediction is still empty. Drawing may start
                    // only if the touch lands at x >= 0 and within 20 pixels to the right of x = 0
                    // on screen. For example, a touch 35 px right of the y axis does not start a
                    // line.
                    if (mPredictionDataSet != null && mPredictionDataSet.getEntryCount() == 0) {
                        MPPointD p2 = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getPixelForValues((float) p.x, (float) p.y);
                        MPPointD p1 = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getPixelForValues(0f, (float) p.y);
                        double pixelWidth = p2.x - p1.x;
                        // Once mbCanDrawLine is false, every later move is ignored until a new
                        // down event re-evaluates it. This only happens while the set is still
                        // empty.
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
                        // If the finger moves back to the left of the last point, all points
                        // beyond the touch x are removed. The scan runs from the end, so removing
                        // entries does not shift the indices still to be visited.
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
                                    // The gap is filled along the straight line y = kx + b between
                                    // the last point and the touch. For example, from (1, 2) to a
                                    // touch at (3, 6), k = 2 and b = 0. This adds (1.5, 3), (2, 4)
                                    // and (2.5, 5), and then (3, 6).
                                    float k = (float) ((p1.y - entry.getY()) / (p1.x - entry.getX()));
                                    float b = (float) (p1.y - k * p1.x);
                                    float startX = entry.getX();
                                    // A gap of 0.5 or less in x gets no filler points, only the
                                    // touch point itself.
                                    for (float x = startX + 0.5f; x < p1.x; x += 0.5f) {
                                        mPredictionDataSet.addEntry(Entry.getInstance(x, k * x + b));
                                    }
                                }
                                mPredictionDataSet.addEntry(Entry.getInstance((float) p1.x, (float) p1.y));
                            }
                        } else {
                            // The first move starts the line from the y axis at the touch height.
                            // For example, a touch at x = 2.2 adds flat points at x = 0.5, 1.0,
                            // 1.5 and 2.0, and then the touch point at 2.2. At x <= 1 only the
                            // touch point is added.
                            if (p1.x > 1.0) {
                                for (float x = 0.5f; x < p1.x; x += 0.5f)
                                    mPredictionDataSet.addEntry(Entry.getInstance(x, (float) p1.y));
                            }
                            mPredictionDataSet.addEntry(Entry.getInstance((float) p1.x, (float) p1.y));
                        }
                        // The chart must be told that the data changed before invalidating, or it
                        // keeps drawing with the old axis and entry bounds.
                        mChart.notifyDataSetChanged();
                        mChart.invalidate();
                    }
                    break;
            }
            // Returning true consumes every event, so this listener keeps receiving the move
            // events of the gesture.
            return true;
        }
    }

    enum EnumPlotType {
        eLine,
        eScatter,
        eLineAndPoints;
    }

    //this custom adapter is added to list views (groups bar) to display a list of data branches listing
    //the color and name that indicates each branch.
    class GroupsListViewAdapter extends BaseSwipListAdapter {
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The ViewHolder stores itself as the view's tag in its constructor, so a recycled
                // view already carries its holder.
                convertView = View.inflate(mContext, resourceId, null);
                new ViewHolder(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            fillValues(position, convertView);
            return convertView;
        }

        public void fillValues(final int position, View convertView) {
            Button groupName = (Button) convertView.findViewById(R.id.branch_name_btn);
            // The linked list is copied to an array to index it by position. An empty group name
            // is shown as the "my experiment" string.
            String name = ((MiLABXDataBranch) mDataSource.toArray()[position]).getShareGroupName();
            groupName.setText((name.isEmpty()) ? getString(R.string.my_experiment) : name);
            groupName.setTextColor(((MiLABXDataBranch) mDataSource.toArray()[position]).getPlotColor());
            groupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                    int currentColor = ((MiLABXDataBranch) mDataSource.toArray()[position]).getPlotColor();
                    // The dialog id is set to the row position, so the activity that receives the
                    // chosen color can tell which branch it belongs to.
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
            if (mLeftAxisList.get(position).getVisibility()) {
                visibilityButton.setImageResource(R.drawable.eye_icon_on);
            } else {
                visibilityButton.setImageResource(R.drawable.eye_icon_off);
            }
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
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
