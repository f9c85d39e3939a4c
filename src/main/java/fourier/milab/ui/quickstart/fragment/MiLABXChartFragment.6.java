package fourier.milab.ui.quickstart.fragment;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.charts.CombinedChart;
import fourier.chart.charts.CombinedChart.DrawOrder;
import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.libui.annotanionView.AnnotationView;
import fourier.libui.segment.SegmentedGroup;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.libui.textview.VerticalTextView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.Models.ChartModel;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;
import java.util.ArrayList;
import java.util.LinkedList;

public class MiLABXChartFragment
        extends Fragment
        implements LoggerEventHandler.onSensorDidSelected_Listener,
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
    // ############################## <Variables> ##############################

    // Chart View
    CombinedChart mChart;
    View mContentView;

    // Right Axis Items
    int rightAxisPlotStyle = EnumPlotType.eLine.ordinal();
    ImageButton mRightAxisSettingsButton;
    ListViewAdapter mRightAxisListViewAdapter;
    SwipeMenuListView mRightAxisListView;
    SegmentedGroup mRightSegmentedGroup;

    // Left Axis Items
    int leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
    private boolean isButtonClicked = false;
    private int startTouchX = 0;
    private int startTouchY = 0;
    boolean isSetScaleLeft = false;
    boolean isSetScaleRight = false;

    OnDrawPredicationListener mDrawPredicationListener = new OnDrawPredicationListener();

    ImageButton mLeftAxisSettingsButton;
    BaseSwipListAdapter mLeftAxisListViewAdapter;
    SwipeMenuListView mLeftAxisListView;
    SegmentedGroup mLeftSegmentedGroup;

    // Display X-Axis Item
    MiLABXDataBranch mDisplayXAxisBranch;

    LinearLayout mPredictionMessage;

    Typeface mTfRegular;
    Typeface mTfLight;

    // Graph Styles
    boolean mIsBarGraph = false;

    // -- data objects
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();
    LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<>();

    // Enums
    enum EnumPlotType
    {
        eLine,
        eScatter,
        eLineAndPoints
    }

    // -- variable to maintain the visible area on screen
    Rect mVisibleRect = new Rect();
    // -- variable to maintain the folderIndex
    int folderIndex = 0;

    // Manual Sampling Items
    LinearLayout mManualSamplingLayout;

    // Annotaion Items
    LinearLayout mAnnotation;
    AnnotationView mAnnotaionView;

    // Share to compare Items
    LinearLayout mShareToCompareLayout;
    ImageView mShareToCompare;

    ChartModel mModel;

    // ############################## </Variables> ##############################


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The model is scoped to this fragment, so it outlives view recreation but not the
        // fragment itself.
        mModel = new ViewModelProvider(this).get(ChartModel.class);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = inflater.inflate(R.layout.fragment_chart, container, false);
        // This records the window's visible display frame once, at the moment the view is
        // inflated.
        mContentView.getWindowVisibleDisplayFrame(mVisibleRect);

        mRightAxisSettingsButton = (ImageButton) mContentView.findViewById(R.id.right_axis_settings);
        mRightAxisSettingsButton.setOnClickListener(clickedView -> {
            // Opening one axis settings panel always hides the other, so at most one panel is
            // visible at a time. The adapter is created on first open if it is still null.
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
        updateDisplayXAxisDropdownAppearance();

        mLeftSegmentedGroup = (SegmentedGroup) mContentView.findViewById(R.id.segmentedLeft);
        mLeftSegmentedGroup.check(R.id.Left_tools_line);
        mLeftSegmentedGroup.setOnCheckedChangeListener((segmentedGroup, checkedId) -> {
            if (checkedId == R.id.Left_tools_line)
                leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
            else if (checkedId == R.id.left_tools_scatter)
                leftAxisPlotStyle = EnumPlotType.eScatter.ordinal();
            else if (checkedId == R.id.left_tools_line_with_dots)
                leftAxisPlotStyle = EnumPlotType.eLineAndPoints.ordinal();

            // When a display X-axis branch is selected, the chart is rebuilt through ChartHandler.
            // Otherwise only the mode of each existing left data set changes, followed by a
            // redraw.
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
        mRightSegmentedGroup.setOnCheckedChangeListener((segmentedGroup, checkedId) -> {
            if (checkedId == R.id.right_tools_line)
                rightAxisPlotStyle = EnumPlotType.eLine.ordinal();
            else if (checkedId == R.id.right_tools_scatter)
                rightAxisPlotStyle = EnumPlotType.eScatter.ordinal();
            else if (checkedId == R.id.right_tools_line_with_dots)
                rightAxisPlotStyle = EnumPlotType.eLineAndPoints.ordinal();

            // This mirrors the left-axis handler, but for the right-axis list and style.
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
            // The menu item index selects the action: 0 toggles visibility, 1 toggles highlight,
            // and 2 moves the branch. The icon is chosen from the state before the toggle.
            MiLABXDataBranch dataBranch = mLeftAxisList.get(position);
            if (menuItemIndex == 0)
            {
                if (dataBranch.getVisibility())
                {
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_off_white_24dp);
                }
                else
                {
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_white_24dp);
                }
                showBranch(dataBranch);
                return true;
            }

            else if(menuItemIndex == 1)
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

            else if(menuItemIndex == 2)
            {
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
            if (menuItemIndex == 0) {

                // On this axis the branch is toggled before its state is read, and the highlight
                // icon follows visibility rather than highlight.
                showBranch(mDataBranch);

                if(mDataBranch.getVisibility()) { menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_off_white_24dp); }
                else { menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_white_24dp); }

                return true;
            } else if (menuItemIndex == 1) {
                highlightBranch(mDataBranch);

                if(mDataBranch.getVisibility())
                { menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_off_white_24dp); }
                else
                {
                    menu.getMenuItem(menuItemIndex).setIcon(R.drawable.ic_visibility_white_24dp);
                }
                return true;
            } else if (menuItemIndex == 2) {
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
        mTfLight = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Light.ttf");

        mManualSamplingLayout = (LinearLayout) mContentView.findViewById(R.id.manual_sampling_layout);
        if (mManualSamplingLayout != null)
        {
            ImageView manual_grab_button = (ImageView) mManualSamplingLayout.findViewById(R.id.manual_grab_button);
            if (manual_grab_button != null)
            {
                manual_grab_button.setOnClickListener(clickedView -> {
                    // Manual grabs are ignored unless the active experiment is running.
                    if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() == false) return;

                    // -- getting the folder of this fragment
                    MiLABXDataFolder miLABXDataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);

                    ArrayList<MiLABXDataBranch> mBranches = miLABXDataFolder.getDataBranches();

                    // Check whether we have any branches
                    if (mBranches != null)
                    {
                        // Existing curve-fit branches are discarded before new samples are added,
                        // so no fit drawn from the old manual points is left on screen.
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
                            // A branch with no live samples yet is skipped, because every case
                            // below reads the last live entry.
                            if (mSensorData.getLineDataSet().getEntryCount() > 0)
                            {
                                float xVal, yVal;
                                SensorData manualSensorData = dataBranch.getManualSensorData();

                                // -- CASE #1: sampling type 1 with an X-axis sensor: take the last entry as it is
                                if ((miLABXDataFolder.getSamplingType() == 1) && (miLABXDataFolder.getXAxisSensorId() != EnumSensors.EMPTY))
                                {
                                    Entry dataEntry = mSensorData.getAt(mSensorData.size() - 1);

                                    xVal = dataEntry.getX();
                                    yVal = dataEntry.getY();

                                    manualSensorData.addOrderedByX(xVal, yVal);
                                }
                                //
                                else // -- CASE #2: custom X value entered by the user, or the next sample number
                                {
                                    if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsCustomManualSampling())
                                    {
                                        // A custom X value is required. If the field is empty the
                                        // user is warned and the whole grab is abandoned, so
                                        // branches already handled earlier in this loop keep their
                                        // new points.
                                        if (((MiLABXQSMainActivity) getActivity()).getManualSampleValueString().isEmpty())
                                        {
                                            Toast.makeText(getActivity(), getString(R.string.colorimeter_enter_value), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        float mSampleVal = ((MiLABXQSMainActivity) getActivity()).getManualSampleValue();

                                        // Only the first point whose X equals the entered value is
                                        // removed, so entering the same X again replaces that
                                        // point rather than adding a duplicate. The comparison is
                                        // exact float equality.
                                        for (int x_index = 0; x_index < manualSensorData.size(); x_index++)
                                        {
                                            float xValue = manualSensorData.getXAt(x_index);
                                            if (mSampleVal == xValue)
                                            {
                                                // -- get the current axis value to delete the entry
                                                int remove_entry_index = x_index;
                                                // -- remove the new entry so it can be overwritten
                                                manualSensorData.removeAt(remove_entry_index);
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
                                        // Without a custom X, points are numbered in order, 1, 2,
                                        // 3 and so on, as the current manual point count plus one.
                                        // Each Y is the latest live reading.
                                        xVal = manualSensorData.size() + 1;
                                        yVal = mSensorData.getAt(mSensorData.size() - 1).getY();
                                        manualSensorData.add(xVal, yVal);
                                    }
                                }
                            }

                            dataBranch.getManualSensorData();
                        }

                        // The entered custom value is cleared only after every branch has been
                        // sampled, so all branches share one X value.
                        if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsCustomManualSampling()) ((MiLABXQSMainActivity) getActivity()).clearManualSampleValue();
                    }

                    if (mChart.getAxis(YAxis.AxisDependency.LEFT, 0) != null)
                    {
                        float mYMin = getYLeftMin(miLABXDataFolder.getAutoscaleOn());
                        float mYMax = getYLeftMax(miLABXDataFolder.getAutoscaleOn());
                        // The scale is forced only the first time a manual sample is taken on each
                        // axis, and later samples pass false. The min and max values read just
                        // above are not used by this call.
                        setScaleForAxis(YAxis.AxisDependency.LEFT, (!isSetScaleLeft));
                        isSetScaleLeft = true;
                    }

                    // The right axis is rescaled only when it has branches. An axis object alone
                    // is not enough to trigger a rescale.
                    if ((mChart.getAxis(YAxis.AxisDependency.RIGHT, 0) != null) && (mRightAxisList.size() > 0))
                    {
                        float mYMin = getYRightMin(miLABXDataFolder.getAutoscaleOn());
                        float mYMax = getYRightMax(miLABXDataFolder.getAutoscaleOn());
                        setScaleForAxis(YAxis.AxisDependency.RIGHT, (!isSetScaleRight));
                        isSetScaleRight = true;
                    }

                    float xMax = miLABXDataFolder.getXMaxValue();
                    // The X axis always shows at least 0 to 10 and leaves 5 units of room past the
                    // last sample. For example, an xMax of 3 gives 10, and an xMax of 20 gives 25.
                    mChart.getXAxis().setAxisMaximum(Math.max(10, xMax + 5));
                    mChart.resetViewPortOffsets();
                    mChart.invalidate();
                });
            }
        }

        mChart = (CombinedChart) mContentView.findViewById(R.id.chart);
        mChart.setOnChartGestureListener(this);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setDoubleTapToZoomEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setDrawBarShadow(false);
        mChart.setBackgroundColor(Color.WHITE);
        // The viewport offsets are zero here. The manual sampling handler resets them after each
        // rescale.
        mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
        mChart.setOnChartValueSelectedListener(this);
        mChart.setOnDrawLineChartTouchListener(mDrawPredicationListener);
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

        setLeftYAsixListAdapter();
        setRightYAsixListAdapter();

        mAnnotation = (LinearLayout) mContentView.findViewById(R.id.annotaion);
        mAnnotaionView = (AnnotationView) mContentView.findViewById(R.id.annotaion_view);
        setBloodPressureAnnotaion();

        mShareToCompareLayout = (LinearLayout) mContentView.findViewById(R.id.share_to_compare_layout);
        mShareToCompare = (ImageView) mContentView.findViewById(R.id.share_to_compare_btn);
        RelativeLayout mViewGroup = (RelativeLayout) mContentView.findViewById(R.id.chart_layout);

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
                    return true;

                case MotionEvent.ACTION_UP:
                    // Deliberately no break or return here: a release runs the move code below
                    // too, so the last finger offset is applied before the gesture ends. A tap
                    // still counts as a click because isButtonClicked is cleared only once the
                    // finger travels past the touch slop.
                    if (isButtonClicked)
                        shareCompareClicked();
                    // falls through: the button is moved on release as well

                case MotionEvent.ACTION_MOVE:
                    final float eventX = motionEvent.getX();
                    final float eventY = motionEvent.getY();
                    // The deltas are measured from the ACTION_DOWN point in the view's own
                    // coordinates. Since the view itself moves, each event shifts it by the
                    // finger's offset from where it was first pressed.
                    final float deltaX = eventX - startTouchX;
                    final float deltaY = eventY - startTouchY;

                    float mNewX = buttonView.getX() + deltaX;
                    float mNewY = buttonView.getY() + deltaY;

                    // A move that would push the button past the chart layout's edges is rejected
                    // per axis, so the button keeps its old coordinate on that axis instead of
                    // being clamped. The right limit is the layout width minus the button width,
                    // so the whole button stays inside.
                    if (mNewX > mViewGroupWidth - mButtonWidth || mNewX < 0) mNewX = buttonView.getX();
                    if (mNewY > mViewGroupHeight - mButtonHeight || mNewY < 0) mNewY = buttonView.getY();

                    buttonView.setX(mNewX);
                    buttonView.setY(mNewY);

                    // A drag beyond the system touch slop in either direction turns the gesture
                    // into a move, so the following ACTION_UP no longer posts the share
                    // notification. With a slop of 8 px, a 5 px wobble still clicks but a 9 px
                    // drag does not.
                    if (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop)
                        isButtonClicked = false;
                    // Returning false from a move lets the event continue, while ACTION_DOWN
                    // returns true so this listener keeps receiving the rest of the gesture.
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
        // Every observer receives this fragment's folder index as the payload.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.StartShareToComparePlot.toString(), new Integer(getFolderIndex()));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // unsubscribe from the NotificationCenter
        unsubscribeAll();

        AppUtils.Log_application_warning(getActivity(), "[_FUNCTIONS_] onDestroyView for : " + this.hashCode() + " folderIndex = " + folderIndex);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        notifyDataSetChanged();

        AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < onResume >");

        // Orientation handling is reapplied on every resume, after the data refresh.
        handleConfigurationChangedEvent(getActivity().getResources().getConfiguration().orientation);

        updateManualSamplingButtonVisibivity();
    }

    /**
     * The title goes to the left axis holder for LEFT and to the right holder for any other value.
     * If the view is missing, nothing is set.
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
}
