/*
 * Plots the weather station's history sensors as line series on a combined chart, with one stacked
 * left Y axis per series, and adds a swipe list for hiding, highlighting or reordering them.
 * onCreateView wires the list and the chart. resetYAxis then copies the model's history sensors
 * into mLeftAxisList, and lineChart builds the axes and data from that list. The order of that
 * list decides which series owns the labelled first axis. While the page is visible,
 * notifyDataSetChanged either rebuilds everything when the sensor count changes or only widens the
 * X axis. The menu and tap handlers change mLeftAxisList and the shared data sets in place, then
 * redraw.
 */
package fourier.milab.ui.weather.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.XAxis;
import fourier.chart.components.YAxis;
import fourier.chart.data.CombinedData;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.utils.ColorTemplate;
import fourier.chart.utils.Utils;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.swipe.SwipeMenuCreator;
import fourier.libui.swipe.SwipeMenuItem;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.libui.textview.VerticalTextView;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the chart, the fonts, the inflated root, the ordered left-axis list and a visibility flag.
 * All data is read from the WeatherStationModel singleton rather than passed in.
 */
public class MiLABXWeatherStationChartFragment extends Fragment
{
    /**
     * Assigned in onCreateView; lineChart, showBranch and highlightBranch dereference it, so they
     * can only run after the view exists.
     */
    CombinedChart mChart;
    Typeface mTfRegular;
    /**
     * The light typeface is the one applied to every axis label set in this fragment.
     */
    Typeface mTfLight;
    /**
     * Null until onCreateView runs, which is why notifyDataSetChanged checks it before touching
     * the no-data label.
     */
    View mContentView;
    
    /**
     * Index 0 is the series whose name titles the left axis and whose axis draws labels and grid.
     * The adapter is given this same list object, so swaps made here also reorder the rows.
     */
    LinkedList<WeatherStationSensorModel> mLeftAxisList = new LinkedList<>();
    SwipeMenuListView mLeftAxisListView;
    ListViewAdapter mLeftAxisListViewAdapter;
    ImageButton mLeftAxisSettingsButton;
    /**
     * Minimum X window width, in the same units that buildTimeString formats as seconds; both
     * lineChart and dummyLineChart use it.
     */
    protected int MAX_POINTS = 10;
    /**
     * Set only through setUserVisibleHint; notifyDataSetChanged does nothing while it is false.
     */
    boolean isVisible = false;

    public static MiLABXWeatherStationChartFragment newInstance() {
        MiLABXWeatherStationChartFragment fragment = new MiLABXWeatherStationChartFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_milabx_weather_station_chart, container, false);

        mContentView.findViewById(R.id.right_axis_settings).setVisibility(View.GONE);

        mLeftAxisListView = mContentView.findViewById(R.id.left_axis_listview);
        // Item 0 is the visibility toggle and item 1 the highlight toggle; when the creator left
        // out the hide item, index 0 is the highlight toggle. The icon is
        // switched before the state flips, so it shows the new state.
        mLeftAxisListView.setOnMenuItemClickListener((position, menu, index) -> {
            WeatherStationSensorModel branch = mLeftAxisList.get(position);
            // With exactly one visible series and this row being that series, the hide item was
            // left out, so a tap on index 0 is remapped to item 1, the highlight toggle.
            int item = (numberOfVisibleBranchesInYLeftAxis() < 2 && branch.mHistoryReadingValueSet.isVisible()) ? index + 1 : index;
            if (item == 0) {
                if (branch.mHistoryReadingValueSet.isVisible())
                    menu.getMenuItem(index).setIcon(R.drawable.ic_visibility_off_white_24dp);
                else
                    menu.getMenuItem(index).setIcon(R.drawable.ic_visibility_white_24dp);
                // showBranch flips visibility, may move the series out of slot 0 and rebuilds the
                // adapter, which recreates every row's menu from the new state.
                showBranch(branch);
                return true;
            }
            if (item == 1) {
                if (branch.mHighlighted)
                    menu.getMenuItem(index).setIcon(R.drawable.ic_highlight_off_white_24dp);
                else
                    menu.getMenuItem(index).setIcon(R.drawable.ic_visibility_white_24dp);
                // highlightBranch only flips the flag and line width and redraws; the menus are
                // not rebuilt, so the icon set just above is what stays shown.
                highlightBranch(branch);
                return true;
            }
            // Any other index, such as the move item's, is left unhandled and reports false.
            return false;
        });
        mLeftAxisListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });
        mLeftAxisListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
            }
        });
        // Returning false leaves long presses unconsumed, so they fall through to the list's
        // default handling.
        mLeftAxisListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
               return false;
            }
        });


        mLeftAxisSettingsButton = (ImageButton)mContentView.findViewById(R.id.left_axis_settings);
        // Toggles the settings panel. The adapter is built lazily on the first opening if
        // resetYAxis has not already created one.
        mLeftAxisSettingsButton.setOnClickListener((view) -> {
            if (mContentView.findViewById(R.id.chart_left_axis_settings).getVisibility() == View.VISIBLE) {
                mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
            } else {
                mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
                if (mLeftAxisListViewAdapter==null) {
                    setLeftYAsixListAdapter();
                }
            }
        });

        // Both fonts are loaded from the app assets each time the view is created; createFromAsset
        // throws if a file is absent.
        mTfRegular = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
        mTfLight = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Light.ttf");


        mChart = mContentView.findViewById(R.id.chart);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setDoubleTapToZoomEnabled(true);
        mChart.setScaleEnabled(true);

        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setDrawBarShadow(false);
        mChart.setBackgroundColor(Color.WHITE);
        // Zero offsets let the plot fill the view; lineChart and notifyDataSetChanged later call
        // resetViewPortOffsets.
        mChart.setViewPortOffsets(0, 0, 0, 0);

        // Only line data is ever added, so LINE is the sole draw layer.
        mChart.setDrawOrder(new CombinedChart.DrawOrder[] {
                CombinedChart.DrawOrder.LINE
        });

        mChart.setCanXZoomOut(true);
        mChart.setCanXZoomIn(true);
        // resetYAxis must run first, since lineChart iterates mLeftAxisList and does not read the
        // model's list for its series.
        resetYAxis();
        lineChart();

        return mContentView;
    }

    /**
     * Placeholder used when there is no history. It sets a fixed 0..10 left axis, an X axis
     * running from the model's start time to MAX_POINTS, and blank axis titles, and adds no data.
     */
    public void dummyLineChart() {
        YAxis leftAxis = mChart.getAxisLeft(0);
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawLabels(true);
        leftAxis.setGridLineWidth(1f);
        leftAxis.setGridColor(Color.rgb(222, 222, 222));
        leftAxis.setGridDashedLine(new DashPathEffect(new float[]{10f, 5f}, 0f));
        leftAxis.setAxisMinimum(0);
        leftAxis.setAxisMaximum(10);
        leftAxis.setTypeface(mTfLight);
        leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setAxisMinimum(WeatherStationModel.sharedInstance().getStartTime());
        xAxis.setAxisMaximum(MAX_POINTS);
        xAxis.setGranularity(1f);
        xAxis.setDrawLabels(true);
        xAxis.setValueFormatter((value, axis) -> buildTimeString(value));
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(1f);
        xAxis.setTypeface(mTfLight);
        xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
        xAxis.setGridColor(Color.rgb(222, 222, 222));
        xAxis.setGridDashedLine(new DashPathEffect(new float[]{10f, 5f}, 0f));


        VerticalTextView leftAxisTextView = mContentView.findViewById(R.id.chart_left_axis);
        VerticalTextView rightAxisTextView = mContentView.findViewById(R.id.chart_right_axis);

        leftAxisTextView.setText("");
        rightAxisTextView.setText("");

        mChart.notifyDataSetChanged();
    }

    /**
     * Scans every series in the list, whether visible or hidden. An empty list returns
     * Float.MAX_VALUE unchanged.
     */
    float getYLeftMin() {
        float min = Float.MAX_VALUE;
        for (WeatherStationSensorModel branch: mLeftAxisList) {
            if (branch.mHistoryReadingValueSet.getYMin() < min) {
                min = branch.mHistoryReadingValueSet.getYMin();
            }
        }
        return min;
    }

    /**
     * Mirror of getYLeftMin, also ignoring visibility. An empty list returns -Float.MAX_VALUE.
     */
    float getYLeftMax() {
        float max = -Float.MAX_VALUE;
        for (WeatherStationSensorModel branch: mLeftAxisList) {
            if (branch.mHistoryReadingValueSet.getYMax() > max) {
                max = branch.mHistoryReadingValueSet.getYMax();
            }
        }
        return max;
    }

    /**
     * Truncates the X value to whole seconds and wraps the hours at 24. E.g. 3725.7 becomes 3725
     * s, giving 01:02:05.
     */
    public String buildTimeString(float timeStamp)
    {
        long seconds = (long) timeStamp;
        long sec = seconds % 60;
        long min = (seconds / 60) % 60;
        long hours = (seconds / 3600) % 24;

        return String.format("%02d:%02d:%02d", hours, min, sec);
    }

    /**
     * Passes through guards for attached context, visibility, logger connection and non-empty
     * history, showing the no-data label where they fail. It then compares the list size with the
     * model's getWSDataSensors count: a mismatch triggers a full rebuild, otherwise only the X
     * maximum is moved.
     */
    public void notifyDataSetChanged() {
        if (getContext()==null) {
            return;
        }
        if (isVisible) {
            if (LoggerEventHandler.sharedInstance().isConnected()) {
                if ((WeatherStationModel.sharedInstance().getHistoryMaxPointsSize() == 0) || (WeatherStationModel.sharedInstance().getHistorySensors().isEmpty())) {
                    if (mContentView != null) {
                        mContentView.findViewById(R.id.textView_NoData).setVisibility(View.VISIBLE);
                    }
                    return;
                }
                if (mContentView != null) {
                    mContentView.findViewById(R.id.textView_NoData).setVisibility(View.GONE);
                } else {
                    return;
                }
                // The size check and both rebuild paths below rely on the chart existing.
                if (mChart == null) return;

                if (mLeftAxisList.size() != WeatherStationModel.sharedInstance().getWSDataSensors().size()) {
                    // Chart changes are posted with runOnUiThread, which runs at once when the
                    // caller is already on the UI thread.
                    getActivity().runOnUiThread(() -> {
                        resetYAxis();
                        lineChart();
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChart.resetViewPortOffsets();

                            List<WeatherStationSensorModel> branches = WeatherStationModel.sharedInstance().getHistorySensors();
                            // The fallback of 10 is used only if the model returns a null list at
                            // this point.
                            float max = 10;

                            if (branches != null) {
                                // The first history sensor's last X is the reference for all
                                // series. The axis then ends 15 units past it, with at least 10.
                                // E.g. last X 100 gives 115, and last X 4 gives 25.
                                max = branches.get(0).mHistoryReadingValueSet.getXMax();
                                max = Math.max(max, 10);
                            }
                            mChart.getXAxis().setAxisMaximum(max + 15);
                            mChart.invalidate();
                        }
                    });

                }
            } else {
                if (mContentView != null) {
                    mContentView.findViewById(R.id.textView_NoData).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The visibility flag is updated here before notifyDataSetChanged runs, and that method is
     * called only when the page becomes visible. This can happen before onCreateView, which the
     * method's null checks allow for.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            onVisible();
        }else{
            onInVisible();
        }
    }

    public void onVisible(){
        isVisible = true;
        notifyDataSetChanged();
    }

    public void onInVisible(){
        isVisible = false;
    }

    /**
     * Rebuilds the chart from scratch from mLeftAxisList, or falls back to dummyLineChart when the
     * model has no history sensors. resetAndClean drops the old data and axes before the new ones
     * are configured.
     */
    public void lineChart() {
        List<WeatherStationSensorModel> branches = WeatherStationModel.sharedInstance().getHistorySensors();

        if (branches == null || branches.size() == 0) {
            dummyLineChart();
            return;
        }

        mChart.resetAndClean(false);
        mChart.setViewPortOffsets(0, 0, 0, 0);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setGranularity(1);
        xAxis.setGranularityEnabled(true);
        // getRange is used as the visible window width in X units, measured back from the first
        // series' last X.
        float xRangeMultiplier = WeatherStationModel.sharedInstance().getRange();
        float xMax = branches.get(0).mHistoryReadingValueSet.getXMax();
        float xMin = xMax - xRangeMultiplier;
        // Clips the window to where the data starts. E.g. range 60, last X 200 and first X 0 give
        // 140..200; if the first X is 170 instead, the window becomes 170..200.
        xMin = Math.max(branches.get(0).mHistoryReadingValueSet.getXMin(), xMin);
        // Short windows are stretched to MAX_POINTS wide. E.g. data 0..5 gives an axis 0..10.
        if ((xMax - xMin) < MAX_POINTS)
            xMax = xMin + MAX_POINTS;
        xAxis.setAxisMinimum(xMin);
        xAxis.setAxisMaximum(xMax);
        xAxis.setDrawLabels(true);
        xAxis.setValueFormatter((value, axis) -> buildTimeString(value));
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(1f);
        xAxis.setTypeface(mTfLight);
        xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
        xAxis.setGridColor(Color.rgb(222, 222, 222));
        xAxis.setGridDashedLine(new DashPathEffect(new float[]{10f, 5f}, 0f));
        xAxis.setForceLabelsEnabled(true);


        VerticalTextView leftAxisTextView = (VerticalTextView) mContentView.findViewById(R.id.chart_left_axis);
        VerticalTextView rightAxisTextView = (VerticalTextView) mContentView.findViewById(R.id.chart_right_axis);


        mChart.setCanXZoomOut(true);
        mChart.setCanXZoomIn(true);

        // The LineData is new, but the data sets added to it are the model's own objects, so the
        // styling below persists on them.
        LineData data = new LineData();

        leftAxisTextView.setText("");
        rightAxisTextView.setText("");


        Iterator<WeatherStationSensorModel> dataIter = mLeftAxisList.iterator();

        int num = 0;

        // One global range is shared by every axis so that all series plot on the same scale.
        // Equal bounds are widened by 1 on each side. E.g. all readings 5 gives 4..6, which the
        // padding then turns into 3.8..6.2.
        float yMinGlobal = getYLeftMin();
        float yMaxGlobal = getYLeftMax();
        if (yMinGlobal == yMaxGlobal) {
            yMinGlobal -= 1;
            yMaxGlobal += 1;
        }

        while (dataIter.hasNext()) {
            WeatherStationSensorModel branch = dataIter.next();

            LineDataSet dataSet = branch.mHistoryReadingValueSet;

            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

            // Each series gets its own left axis, chosen by its position num; setIndexInAxisList
            // below ties the data set to that same axis.
            YAxis yLeftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT, num);

            // Only slot 0 gets the title, labels and grid. The other axes draw nothing but keep
            // the same range, so their lines stay aligned with slot 0's labels.
            if (num == 0) {
                leftAxisTextView.setText(branch.generateName(getActivity()));
                leftAxisTextView.setContentDescription(branch.generateName(getActivity()));
                leftAxisTextView.setTextColor(branch.mColor);
                yLeftAxis.setDrawGridLines(true);
                yLeftAxis.setDrawLabels(true);
            }
            else {
                yLeftAxis.setDrawGridLines(false);
                yLeftAxis.setDrawLabels(false);
            }

            dataSet.enableDashedHighlightLine(10f, 10f, 0f);

            yLeftAxis.setGridLineWidth(1f);
            // Pads by a tenth of the range. E.g. min 10, max 20 gives a
            // pad of 1 and an axis of 9..21.
            yLeftAxis.setAxisMinimum(yMinGlobal - 0.1f*(yMaxGlobal-yMinGlobal));
            yLeftAxis.setAxisMaximum(yMaxGlobal + 0.1f*(yMaxGlobal-yMinGlobal));
            yLeftAxis.setGridColor(Color.rgb(222, 222, 222));
            yLeftAxis.setGridDashedLine(new DashPathEffect(new float[]{10f, 5f}, 0f));
            yLeftAxis.setTypeface(mTfLight);
            yLeftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
            yLeftAxis.setEnabled(true);

            dataSet.setColor(branch.mColor);
            dataSet.setCircleColor(branch.mColor);
            dataSet.setLineWidth(2f);
            dataSet.setCircleRadius(4f);
            dataSet.setFillAlpha(65);
            dataSet.setFillColor(ColorTemplate.getHoloBlue());
            dataSet.setHighLightColor(Color.rgb(244, 117, 117));
            dataSet.setValueTextSize(9f);
            dataSet.setDrawValues(false);
            // Must match the num used with getAxis above, or the series would be scaled against a
            // different axis.
            dataSet.setIndexInAxisList(num);

            data.addDataSet(dataSet);
            // num counts every series in the list, hidden ones included, so axis indices follow
            // list positions.
            num++;
        }

        CombinedData mCombinedData = new CombinedData();
        mCombinedData.setData(data);
        mChart.setData(mCombinedData);
        // Calls onSizeChanged with the unchanged width and height so the chart redoes its
        // size-based layout for the new data, then resets offsets and notifies.
        mChart.onSizeChanged(mChart.getWidth(), mChart.getHeight(), 0, 0);
        mChart.resetViewPortOffsets();
        mChart.notifyDataSetChanged();
    }

    /**
     * Backs the swipe list with the fragment's own mLeftAxisList, so the row order is always the
     * series order used by lineChart.
     */
    class ListViewAdapter extends BaseSwipListAdapter {
        Context mContext;
        List<WeatherStationSensorModel> mDataSource;
        YAxis.AxisDependency mAxisDependency;

        public ListViewAdapter(Context context, List<WeatherStationSensorModel> dataSource, YAxis.AxisDependency axisDependency) {
            mContext = context;
            mDataSource = dataSource;
            mAxisDependency = axisDependency;
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public WeatherStationSensorModel getItem(int position) {
            return mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id changes when rows are swapped.
            return position;
        }

        /**
         * Stores itself as the view's tag so that recycled rows can reuse the lookups.
         */
        class ViewHolder {
            TextView tv_port;
            TextView tv_name;

            public ViewHolder(View view) {
                tv_port = (TextView)view.findViewById(R.id.port_indicator);
                tv_name = (TextView)view.findViewById(R.id.branch_name);

                view.setTag(this);
            }
        }

        /**
         * Reuses convertView when it is given and rebinds both click listeners on every call, so
         * each listener captures the row's current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = View.inflate(mContext, R.layout.legend_layout, null);
                new ViewHolder(convertView);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();

            fillValues(position, convertView);
            holder.tv_port.setOnClickListener(v -> {
            });

            // Moves the tapped series to the front with a swap, making it the titled axis, then
            // rebuilds the chart and rows. E.g. tapping row 2 of A, B, C gives C, B, A. Row 0 is
            // ignored.
            holder.tv_name.setOnClickListener(v -> {
                if (position == 0) return;
                WeatherStationSensorModel branch = mDataSource.get(position);
                int index = mDataSource.indexOf(branch);
                Collections.swap(mDataSource, 0, index);
                lineChart();
                if (mLeftAxisListViewAdapter != null) {
                    mLeftAxisListViewAdapter.notifyDataSetChanged();
                }
            });


            return convertView;
        }

        /**
         * Returns early when the row's sensor is null, so the views keep their earlier contents.
         * Otherwise it sets the name in the series color and shows the port label only for a
         * non-empty port string.
         */
        public void fillValues(int position, View convertView) {
            if (((WeatherStationSensorModel) mDataSource.toArray()[position]).mSensor == null) {
                return;
            }
            TextView branchName = (TextView)convertView.findViewById(R.id.branch_name);
            branchName.setText(((WeatherStationSensorModel) mDataSource.toArray()[position]).generateName(mContext));
            branchName.setTextColor(((WeatherStationSensorModel)mDataSource.toArray()[position]).mColor);

            int channelNum = ((WeatherStationSensorModel)mDataSource.toArray()[position]).mSensor.getChannelNumber();
            String portName = LoggerEventHandler.sharedInstance().getPortString(channelNum);

            TextView portName4Indicator_color = (TextView)convertView.findViewById(R.id.port_indicator);
            if (portName == null || portName.isEmpty()) {
                portName4Indicator_color.setVisibility(View.GONE);
            } else {
                portName4Indicator_color.setVisibility(View.VISIBLE);
                portName4Indicator_color.setText(portName);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean getSwipEnableByPosition(int position) {
            return true;
        }
    }

    /**
     * Refills the existing list object rather than replacing it, because the adapter holds that
     * reference. The refill restores model order and discards any swaps. The adapter is rebuilt
     * only when the count changes; e.g. two empty lists on first creation leave it unbuilt until
     * the settings button is used.
     */
    void resetYAxis() {
        List<WeatherStationSensorModel> branches = WeatherStationModel.sharedInstance().getHistorySensors();

        boolean isChanged = mLeftAxisList.size() != branches.size();

        mLeftAxisList.clear();

        for (int i = 0; i < branches.size(); i++) {
            mLeftAxisList.add(branches.get(i));
        }

        if (isChanged) {
            //Ui update
            setLeftYAsixListAdapter();
        }
    }

    /**
     * Used by the menu creator and the click listener; both must see the same count for the index
     * remapping there to match the items that were built.
     */
    int numberOfVisibleBranchesInYLeftAxis() {
        int count = 0;
        for (WeatherStationSensorModel branch: mLeftAxisList) {
            if (branch.mHistoryReadingValueSet.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds up to three 32dp items for each row: visibility, highlight and move. Rows with no
     * entries get only a move item, and only when it qualifies. The visibility item is left out
     * for the only visible series, so the last visible one can't be hidden. Highlight appears only
     * on visible rows. Move needs two or more visible series and this row to be visible.
     */
    SwipeMenuCreator setMenuCreator4LeftYAxis() {
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = (menu, index) -> {
            WeatherStationSensorModel branch = mLeftAxisList.get(index);

            boolean isValid = branch.mHistoryReadingValueSet.getEntryCount() != 0;

            // create "hide" item
            if (isValid) {
                if (numberOfVisibleBranchesInYLeftAxis() < 2) {
                    if (!branch.mHistoryReadingValueSet.isVisible()) {
                        SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                        hideItem.setEnabled(true);
                        hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                        hideItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
                        // set item width
                        hideItem.setWidth(AppUtils.dp2px(32, getActivity()));
                        // add to menu
                        menu.addMenuItem(hideItem);
                    }
                } else {
                    SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                    hideItem.setEnabled(true);
                    hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                    hideItem.setIcon(R.drawable.ic_visibility_white_24dp);
                    // set item width
                    hideItem.setWidth(AppUtils.dp2px(32, getActivity()));
                    // add to menu
                    menu.addMenuItem(hideItem);
                }
            }

            // create "highlight" item
            if (isValid && branch.mHistoryReadingValueSet.isVisible()) {
                SwipeMenuItem highlightItem = new SwipeMenuItem(getActivity());
                highlightItem.setEnabled(true);
                // set item background
                if (branch.mHighlighted) {
                    highlightItem.setIcon(R.drawable.ic_highlight_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                else {
                    highlightItem.setIcon(R.drawable.ic_highlight_off_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                // set item width
                highlightItem.setWidth(AppUtils.dp2px(32, getActivity()));
                // add to menu
                menu.addMenuItem(highlightItem);
            }

            // create "move" item
            if (numberOfVisibleBranchesInYLeftAxis() > 1 && numberOfVisibleBranchesInYLeftAxis() >= 2 && branch.mHistoryReadingValueSet.isVisible()) {
                SwipeMenuItem moveItem = new SwipeMenuItem(getActivity());
                moveItem.setEnabled(true);
                // set item background
                moveItem.setBackground(new ColorDrawable(getResources().getColor(R.color.move_to_item_color)));

                moveItem.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                moveItem.setWidth(AppUtils.dp2px(32, getActivity()));
                // add to menu
                menu.addMenuItem(moveItem);
            }
        };
        return creator;
    }

    /**
     * A new adapter and menu creator are installed on each call, so every row's menu is rebuilt
     * from the current visibility. It is called from resetYAxis, the settings button and
     * showBranch.
     */
    void setLeftYAsixListAdapter() {
        mLeftAxisListViewAdapter = new ListViewAdapter(getActivity(), mLeftAxisList, YAxis.AxisDependency.LEFT);
        mLeftAxisListView.setAdapter(mLeftAxisListViewAdapter);
        mLeftAxisListView.setMenuCreator(setMenuCreator4LeftYAxis());
        mLeftAxisListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first visible position. If none is visible it returns the last position, and -1
     * for an empty list.
     */
    public int indexOfNextVisible(YAxis.AxisDependency axisDependency) {
        Iterator<WeatherStationSensorModel> iterator = mLeftAxisList.iterator();
        int i = -1;
        while (iterator.hasNext()) {
            WeatherStationSensorModel branch = iterator.next();
            i++;
            if (branch.mHistoryReadingValueSet.isVisible()) {
                break;
            }
        }
        return i;
    }

    /**
     * Flips visibility. If the series sits in slot 0, it is swapped with the first visible one, so
     * a visible series takes the titled slot. E.g. hiding A in A, B, C with B visible gives B, A,
     * C; showing A leaves the swap a no-op.
     */
    void showBranch(WeatherStationSensorModel branch) {
        boolean isVisible = branch.mHistoryReadingValueSet.isVisible();
        branch.mHistoryReadingValueSet.setVisible(!isVisible);
        if (branch.mHistoryReadingValueSet.getAxisDependency() == YAxis.AxisDependency.LEFT) {
            int index = mLeftAxisList.indexOf(branch);
            int index1 = indexOfNextVisible(YAxis.AxisDependency.LEFT);

            if (index == 0) {
                Collections.swap(mLeftAxisList, index, index1);
            }

            setLeftYAsixListAdapter();
        }

        // Only axis 0's range is recomputed here, again from every series; lineChart is not
        // called, so the axis title stays as lineChart last set it.
        YAxis yLeftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT, 0);
        if (yLeftAxis != null) {
            float yMinGlobal = getYLeftMin();
            float yMaxGlobal = getYLeftMax();
            if (yMinGlobal == yMaxGlobal) {
                yMinGlobal -= 1;
                yMaxGlobal += 1;
            }
            yLeftAxis.setAxisMaximum(yMaxGlobal + 0.1f*(yMaxGlobal-yMinGlobal));
            yLeftAxis.setAxisMinimum(yMinGlobal - 0.1f*(yMaxGlobal-yMinGlobal));
        }
        mChart.resetViewPortOffsets();
        mChart.invalidate();
    }

    /**
     * Toggles the flag and sets the width to 5 or 2.5, then only redraws; list order and axes are
     * untouched.
     */
    void highlightBranch(WeatherStationSensorModel branch) {
        branch.mHighlighted = !branch.mHighlighted;
        if (branch.mHighlighted) {
            branch.mHistoryReadingValueSet.setLineWidth(5);
        }
        else {
            branch.mHistoryReadingValueSet.setLineWidth(2.5f);
        }

        mChart.invalidate();
    }


}
