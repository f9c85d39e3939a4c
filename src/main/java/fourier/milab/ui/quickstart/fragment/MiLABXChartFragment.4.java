package fourier.milab.ui.quickstart.fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MiLABXChartFragment extends Fragment implements
        LoggerEventHandler.onSensorDidSelected_Listener,
        MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener,
        OnChartGestureListener,
        OnChartValueSelectedListener,
        OnDrawListener,
        LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onRunStarted_Listener,
        LoggerEventHandler.onRunEnded_Listener,
        LoggerEventHandler.onShuttingDown_Listener,
        LoggerEventHandler.onStopAck_Listener,
        LoggerEventHandler.onDataPacketArrived_Listener,
        LoggerEventHandler.onTimingPacketArrived_Listener,
        LoggerEventHandler.onTimingRunAcked_Listener
{
    CombinedChart mChart;

    // LeftAxis holds all the first Y axis categories (from left to right as appear in the liste)
    // Member of the instance Left Y Axis LIST
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();
    // Right Axis holds all the 2nd Y axis categories  (from left to right as appear in the list)
    // Member of the instance Right Y Axis LIST

    LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<>();
    ListViewAdapter mRightAxisListViewAdapter;
    SwipeMenuListView mLeftAxisListView;
    SwipeMenuListView mRightAxisListView;
    BaseSwipListAdapter mLeftAxisListViewAdapter;
    // primary (first) branch on each Y axis
    MiLABXDataBranch mLeftAxisPrimary, mRightAxisPrimary;
    ImageButton mRightAxisSettingsButton;
    // branch plotted on the X axis instead of time / sample number, null for the default
    MiLABXDataBranch mDisplayXAxisBranch;
    View mContentView;
    // respresents the parent folder index
    int folderIndex = 0;
    int viewIndex = 0;

    // moves a branch to the first (primary) position of its axis list
    void promoteBranchOnSameAxis(MiLABXDataBranch branch, YAxis.AxisDependency dependency) {
        if (branch == null) {
            return;
        }
        LinkedList<MiLABXDataBranch> list = dependency == YAxis.AxisDependency.LEFT ? mLeftAxisList : mRightAxisList;
        int index = list.indexOf(branch);
        // Index 0 means the branch is already primary and -1 means it is not on this axis; both
        // leave the list and the chart untouched.
        if (index <= 0) {
            return;
        }
        list.remove(index);
        list.addFirst(branch);
        if (dependency == YAxis.AxisDependency.LEFT) {
            mLeftAxisPrimary = branch;
        } else {
            mRightAxisPrimary = branch;
        }
        if (mLeftAxisListViewAdapter != null) {
            mLeftAxisListViewAdapter.notifyDataSetChanged();
        }
        if (mRightAxisListViewAdapter != null) {
            mRightAxisListViewAdapter.notifyDataSetChanged();
        }
        MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        // With prediction on and no run in progress, the prediction chart is drawn instead of the
        // line chart, and the axis rescale is skipped.
        if (mFolder != null && mFolder.getIsPredictionOn()
                && !MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
            ChartHandler.predictionChart(this, true);
        } else {
            ChartHandler.lineChart(this, true, true);
            // The axes are rescaled only during a run; after a run the existing scale is kept.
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
        return branch != null && mDisplayXAxisBranch == branch;
    }

    // branches that can be chosen for the X axis (Fourier transforms excluded)
    List<MiLABXDataBranch> getDisplayXAxisMenuBranches() {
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

    boolean isDisplayXAxisDropdownAvailable() {
        // The X axis choice exists only in the main view, not in the FFT view (viewIndex 1), and
        // never while a run is in progress.
        if (viewIndex != 0) {
            return false;
        }
        if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
            return false;
        }
        if (folderIndex >= 0 && folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            if (mFolder != null && !mFolder.isEmpty()) {
                if (mFolder.getSamplingType() == 3) {
                    return false;
                }
                if (mFolder.getIsPredictionOn()) {
                    return false;
                }
                // The dropdown needs at least two candidates, so there is a real choice beyond the
                // single branch being plotted.
                return getDisplayXAxisMenuBranches().size() >= 2;
            }
        }
        return false;
    }

    void clearDisplayXAxisIfBranchGone() {
        if (mDisplayXAxisBranch == null) {
            return;
        }
        if (folderIndex >= 0 && folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // Keeps the X axis branch only while it still belongs to the current folder; an out of
            // range folder index also clears it.
            if (mFolder == null || !mFolder.getDataBranches().contains(mDisplayXAxisBranch)) {
                mDisplayXAxisBranch = null;
            }
            return;
        }
        mDisplayXAxisBranch = null;
    }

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
        if (isDisplayXAxisDropdownAvailable() && getActivity() != null) {
            List<MiLABXDataBranch> branches = getDisplayXAxisMenuBranches();
            PopupMenu menu = new PopupMenu(getActivity(), anchor, Gravity.CENTER);
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // sampling type 1 is indexed by sample number
            String title = mFolder != null && mFolder.getSamplingType() == 1 ? getString(R.string.SampleNumber)
                    : getString(R.string.Time);
            menu.getMenu().add(0, 0, 0, title);
            for (int i = 0; i < branches.size(); i++) {
                menu.getMenu().add(0, i + 1, i + 1, branches.get(i).getBranchName(true));
            }
            menu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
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

    void setDisplayXAxisBranch(MiLABXDataBranch branch) {
        // Compared by reference; choosing the current branch again skips the costly chart rebuild.
        if (mDisplayXAxisBranch == branch) {
            return;
        }
        mDisplayXAxisBranch = branch;
        ChartHandler.lineChart(this, true, true);
        setXAxisTitle("");
    }

    // builds a series whose X values come from the selected X axis branch
    LineDataSet buildDisplayXLineDataSet(MiLABXDataBranch branch, SensorData data) {
        ArrayList<Entry> entries = new ArrayList<>();
        MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        SensorData xData;
        // Sampling type 1 reads the manually entered values of the X axis branch instead of its
        // logged data.
        if (mFolder != null && mFolder.getSamplingType() == 1) {
            xData = mDisplayXAxisBranch.getManualSensorData();
        } else {
            xData = mDisplayXAxisBranch.getData();
        }
        if (data != null && xData != null) {
            // Pairs samples by index and stops at the shorter series, so extra samples on either
            // side are dropped.
            int count = Math.min(data.size(), xData.size());
            for (int i = 0; i < count; i++) {
                float x = xData.getYAt(i);
                float y = data.getYAt(i);
                // A point is kept only if both coordinates are finite, so one bad sample removes
                // that pair only.
                if (!Float.isNaN(x) && !Float.isInfinite(x) && !Float.isNaN(y) && !Float.isInfinite(y)) {
                    entries.add(Entry.getInstance(x, y));
                }
            }
        }
        // Entries are sorted by X because the X branch values need not rise; the chart expects X
        // in ascending order.
        Collections.sort(entries, (first, second) -> Float.compare(first.getX(), second.getX()));
        LineDataSet source = data != null ? data.getLineDataSet() : null;
        String label = source != null ? source.getLabel() : null;
        String unit = source != null ? source.getUnit() : null;
        LineDataSet set;
        // The new series copies label and unit from the plotted branch so the legend stays the
        // same; with no data both are null.
        if (unit != null) {
            set = new LineDataSet(entries, label, unit);
        } else {
            set = new LineDataSet(entries, label);
        }
        set.setHighlightEnabled(true);
        return set;
    }

    // rebuilds the left and right axis lists from the active folder
    void resetYAxis() {
        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < resetYAxis >");
        mLeftAxisList.clear();
        mRightAxisList.clear();
        if (folderIndex >= 0 && folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
            MiLABXDataFolder mFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            List<MiLABXDataBranch> dataBranches = mFolder.getDataBranches();
            if (viewIndex == 1) {
                dataBranches = mFolder.getFftBranches();
            }
            // Sampling type 3 and the FFT view use a single axis: everything goes to the left list
            // and the right axis settings button keeps its current visibility.
            if (mFolder.getSamplingType() != 3 && viewIndex != 1) {
                mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                MiLABXDataBranch xBranch = XAxisBranch();
                if (mFolder.getIsPredictionOn()) {
                    for (MiLABXDataBranch branch : dataBranches) {
                        mLeftAxisList.add(branch);
                    }
                } else {
                    // visible branches alternate between the axes, group members stay together
                    int axisIndex = 0;
                    for (MiLABXDataBranch branch : dataBranches) {
                        // The branch shown on the X axis is left out of both lists so it is not
                        // plotted against itself.
                        if (branch == xBranch) {
                            continue;
                        }
                        // Hidden branches are always kept on the left list, so they stay reachable
                        // in the list without taking a slot in the alternation.
                        if (!branch.getVisibility()) {
                            mLeftAxisList.add(branch);
                            continue;
                        }
                        // An error bar may override the alternating index, so it lands on the same
                        // axis as its series instead of the next slot in the rotation.
                        axisIndex = resetAxisIndexForErrorBar(axisIndex, dataBranches, branch);
                        if (axisIndex % 2 == 0) {
                            // If another member of the same sensor, measurement, channel and sub
                            // channel is already on the right axis, this branch follows it there
                            // so a group is never split across axes.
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
                        // The index advances only when a branch is placed by alternation; hidden
                        // branches, the X axis branch and branches pulled onto a group's axis do
                        // not shift the rotation for the branches after them.
                        axisIndex++;
                    }
                }
            } else {
                for (MiLABXDataBranch branch : dataBranches) {
                    mLeftAxisList.add(branch);
                }
            }
            // The primary branch chosen before the rebuild is put back at the head of its list
            // when it is still present; the primary fields are then reread from the list heads, so
            // a vanished primary falls back to the new first branch, or null on an empty list.
            restoreAxisPrimary(mLeftAxisList, mLeftAxisPrimary);
            restoreAxisPrimary(mRightAxisList, mRightAxisPrimary);
            mLeftAxisPrimary = mLeftAxisList.size() > 0 ? mLeftAxisList.getFirst() : null;
            mRightAxisPrimary = mRightAxisList.size() > 0 ? mRightAxisList.getFirst() : null;
            if (mLeftAxisList.size() > 0) {
                setScaleForAxis(YAxis.AxisDependency.LEFT, false);
            }
            if (mRightAxisList.size() > 0) {
                setScaleForAxis(YAxis.AxisDependency.RIGHT, false);
            }
        }
        if (mLeftAxisListViewAdapter != null) {
            mLeftAxisListViewAdapter.notifyDataSetChanged();
        }
        if (mRightAxisListViewAdapter != null) {
            mRightAxisListViewAdapter.notifyDataSetChanged();
        }
    }

    // an error bar goes to the axis of the series of the same user sensor
    int resetAxisIndexForErrorBar(int axisIndex, List<MiLABXDataBranch> branches, MiLABXDataBranch branch) {
        if (branch.getBranchName(false).contains("Error Bar")) {
            for (MiLABXDataBranch other : branches) {
                if (other.getConnectedSensorParameters().getUserSensorId()
                        == branch.getConnectedSensorParameters().getUserSensorId()) {
                    // An error bar takes the axis of the first branch in the folder with the same
                    // user sensor id; returning 1 or 0 makes the parity check below put it on the
                    // right or left axis. Since the loop also meets the error bar itself, its own
                    // current axis can be the one matched.
                    return other.getData().getLineDataSet().getAxisDependency() != YAxis.AxisDependency.LEFT ? 1 : 0;
                }
            }
        }
        return axisIndex;
    }

    public static MiLABXChartFragment newInstance(int index)
    {
        return newInstance(index,0);
    }

    /**
     * Index is the folder index; viewIndex 0 is the main view and 1 the FFT view.
     */
    public static MiLABXChartFragment newInstance(int index,int viewIndex)
    {
        MiLABXChartFragment fragment = new MiLABXChartFragment();

        fragment.folderIndex = index;
        fragment.viewIndex = viewIndex;
        return fragment;
    }

    // function called from swipe left axis list...
    void showBranch(MiLABXDataBranch mBranch) {
        mBranch.setVisibility(!mBranch.getVisibility());

        if (mBranch.getData().getAxisDependency()== YAxis.AxisDependency.LEFT){

            int index = mLeftAxisList.indexOf(mBranch);
            int nvIndex = indexOfNextVisible(YAxis.AxisDependency.LEFT);
            // When the toggled branch is first on its axis it swaps with the next visible branch,
            // so the head of the list keeps showing a visible series.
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
            // Equal bounds would give a zero height axis, so the range is widened by 1 each way,
            // e.g. 5..5 becomes 4..6.
            if (ylmin == ylmax) {
                ylmin --;ylmax ++;
            }
            // 10 percent margin above and below the data
            yleftAxis.setAxisMaximum(ylmax + ((Math.abs(ylmax) - Math.abs(ylmin))) * 0.1f);
            yleftAxis.setAxisMinimum(ylmin - ((Math.abs(ylmax) - Math.abs(ylmin))) * 0.1f);
        }
        // Same as the above for the right axis but only if there is data to represent on the
        // second access
        YAxis yRightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT, 0);
        if (yRightAxis != null) {
            // The right axis is rescaled only when some branch is on it, otherwise its old bounds
            // remain.
            if (mRightAxisList.size() > 0) {
                float ylmin = getYRightMin(mFolder.getAutoscaleOn());
                float ylmax = getYRightMax(mFolder.getAutoscaleOn());
                if (ylmin == ylmax) {
                    ylmin --;ylmax ++;
                }
                // 10 percent margin above and below the data
                yRightAxis.setAxisMaximum(ylmax + ((Math.abs(ylmax) - Math.abs(ylmin))) * 0.1f);
                yRightAxis.setAxisMinimum(ylmin - ((Math.abs(ylmax) - Math.abs(ylmin))) * 0.1f);
            }
        }

        mChart.resetViewPortOffsets();
        mChart.invalidate();
    }
    // function called from swipe left axis list...
    void showGroup(MiLABXDataBranch groupBranch) {
        groupBranch.setVisibility(!groupBranch.getVisibility());
        mLeftAxisListViewAdapter.notifyDataSetChanged();
        setLeftYAsixListAdapter();
        mChart.resetViewPortOffsets();
        mChart.invalidate();

    }
    // left y axis data & adapter
    void setLeftYAsixListAdapter() {
        // Compare mode uses a grouped adapter without a swipe menu on the left list; the right
        // list has no compare variant.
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
        mRightAxisListViewAdapter = new ListViewAdapter(getActivity(), mRightAxisList, YAxis.AxisDependency.RIGHT);
        mRightAxisListView.setAdapter(mRightAxisListViewAdapter);
        mRightAxisListView.setMenuCreator(setMenuCreator4RightYAxis());
        mRightAxisListViewAdapter.notifyDataSetChanged();
    }

    // left y axis list grouped by experiment, without swipe menu
    private void setLeftYAsixListAdapterForCompareMode() {
        mLeftAxisListViewAdapter = new GroupsListViewAdapter(getActivity(), mLeftAxisList, YAxis.AxisDependency.LEFT);
        mLeftAxisListView.setAdapter(mLeftAxisListViewAdapter);
        mLeftAxisListViewAdapter.notifyDataSetChanged();
    }

    private boolean isCompareMode() {
        // Any exception while reading the compare flag, such as no active experiment, is treated
        // as normal mode.
        try {
            return MiLABXDataHandler.AppData.getActiveExperiment().isFromShareToCompare();
        } catch (Exception e) {
            return false;
        }
    }

    // toggles the highlight of a chart line
    void highlightBranch(MiLABXDataBranch Branch) {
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
        SensorData sensor = mBranch.getData();
        // The list move and the axis dependency of the data change together, since other methods
        // decide the branch's axis from the dependency.
        if (sensor.getAxisDependency()== YAxis.AxisDependency.LEFT){
            mLeftAxisList.remove(mBranch);
            mRightAxisList.add(mBranch);
            sensor.setAxisDependency(YAxis.AxisDependency.RIGHT);
        }else{
            mRightAxisList.remove(mBranch);
            mLeftAxisList.add(mBranch);
            sensor.setAxisDependency(YAxis.AxisDependency.LEFT);
        }
        if (mRightAxisListViewAdapter != null) {
            mRightAxisListViewAdapter.notifyDataSetChanged();
        }
        if (mLeftAxisListViewAdapter != null) {
            mLeftAxisListViewAdapter.notifyDataSetChanged();
        }
        ChartHandler.lineChart(this,true,true);

    }

}
