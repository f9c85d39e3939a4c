package fourier.milab.ui.quickstart.fragment;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.XAxis;
import fourier.chart.components.YAxis;
import fourier.chart.data.CombinedData;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.chart.utils.ColorTemplate;
import fourier.chart.utils.Utils;
import fourier.libui.textview.VerticalTextView;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.views.MiLABXLineChartMarker;
import fourier.milab.ui.utils.AppUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class MiLABXChartFragment extends Fragment
        implements LoggerEventHandler.onSensorDidSelected_Listener,
        MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener, OnChartGestureListener, OnChartValueSelectedListener, OnDrawListener,
        fourier.milab.ui.logger.LoggerEventHandler.onStatusArrived_Listener,
        fourier.milab.ui.logger.LoggerEventHandler.onRunStarted_Listener,
        fourier.milab.ui.logger.LoggerEventHandler.onRunEnded_Listener,
        fourier.milab.ui.logger.LoggerEventHandler.onShuttingDown_Listener,
        fourier.milab.ui.logger.LoggerEventHandler.onStopAck_Listener,
        fourier.milab.ui.logger.LoggerEventHandler.onDataPacketArrived_Listener,
        fourier.milab.ui.logger.LoggerEventHandler.onTimingPacketArrived_Listener,
        fourier.milab.ui.logger.LoggerEventHandler.onTimingRunAcked_Listener {

    static float mXValueMultiplier = 1.0F;
    CombinedChart mChart;
    View mContentView;
    MiLABXDataBranch mDisplayXAxisBranch;
    LinearLayout mManualSamplingLayout;
    LinearLayout mPredictionMessage;
    int mSamplingRateUnit;
    Typeface mTfLight;
    int leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
    int rightAxisPlotStyle = EnumPlotType.eLine.ordinal();
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();
    LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<>();
    int folderIndex = 0;
    int viewIndex = 0;

    enum EnumPlotType {
        eLine,
        eScatter,
        eLineAndPoints
    }

    static class ChartHandler {

        public static void lineChart(MiLABXChartFragment fr, boolean isViewChanged, boolean isDataChanged) {

            final MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex);
            if (dataFolder == null) {
                MiLABXChartFragment.dummyLineChart(fr);
                return;
            }

            // Copied so the folder's own branch list is not held here; when viewIndex is 1 the FFT
            // branch list replaces it and nothing below adds to or removes from either list.
            ArrayList<MiLABXDataBranch> branches = new ArrayList<>(dataFolder.getDataBranches());
            if (fr.viewIndex == 1)
                branches = dataFolder.getFftBranches();

            // Nothing to plot falls back to the placeholder chart before any chart state is reset,
            // so the current chart setup stays as it was.
            if (branches.size() == 0) {
                MiLABXChartFragment.dummyLineChart(fr);
                return;
            }

            // Sampling type 1 selects manual sampling, which makes every branch below read its
            // manual sensor data instead of its regular data.
            boolean isManualSampling = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex).getSamplingType() == 1 ? true : false;

            // Only a folder index inside the folder count can show the manual grab controls; any
            // other index hides them.
            if (fr.folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount()) {
                if (isManualSampling) {
                    fr.mManualSamplingLayout.setVisibility(View.VISIBLE);
                    ImageView manualGrabButton = fr.mManualSamplingLayout.findViewById(R.id.manual_grab_button);
                    manualGrabButton.setVisibility(View.VISIBLE);
                    // The grab button is shown whenever sampling is manual but accepts taps only
                    // while the experiment is running.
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
            // The chart is reset before axes and data sets are configured, so nothing set by a
            // previous call carries over into this one.
            fr.mChart.resetAndClean(false);
            fr.mChart.setViewPortOffsets(0, 0, 0, 0);

            fr.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                    CombinedChart.DrawOrder.LINE
            });

            XAxis xAxis = fr.mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setEnabled(true);

            // With time on the X axis, labels step by whole units; with a sensor on the X axis,
            // granularity is turned off so fractional sensor values can be labelled.
            if (fr.mDisplayXAxisBranch == null) {
                xAxis.setGranularity(1f);
                xAxis.setGranularityEnabled(true);
            } else
                xAxis.setGranularityEnabled(false);

            if (!dataFolder.isEmpty()) {
                if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {
                    // When neither the shared preferences nor the folder chooses an X axis sensor,
                    // a running experiment starts on a fixed 0 to 10 window. Otherwise the range
                    // of the first branch's Y values is used, because that sensor's readings
                    // become the X values.
                    if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY && dataFolder.getXAxisSensorId() == EnumSensors.EMPTY) {
                        xAxis.setAxisMinimum(0);
                        xAxis.setAxisMaximum(10);
                    } else {
                        // During a run the first branch's data is read without a null check,
                        // unlike the stopped case below.
                        xAxis.setAxisMinimum(branches.get(0).getData().getMinY());
                        xAxis.setAxisMaximum(branches.get(0).getData().getMaxY());
                    }
                } else {
                    if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY && dataFolder.getXAxisSensorId() == EnumSensors.EMPTY) {
                        if (branches.get(0).getData() != null) {
                            xAxis.setAxisMinimum(0);
                            // The FFT view spans the first branch's own X range, while the time
                            // view spans the whole folder's X maximum.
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

            // Granularity is set again after the axis range, matching the earlier setting for the
            // time axis.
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
            leftAxisLabel.setOnTouchListener((v, event) -> {

                // Touch-dragging an axis label rescales that axis only when the axis holds at
                // least one branch and the folder's sampling type is not 3; it always scales
                // against the first branch's data set.
                if (fr.mLeftAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex).getSamplingType() != 3)
                    return fr.mChart.onTouchYAxis(v, event, 0, YAxis.AxisDependency.LEFT, fr.mLeftAxisList.get(0).getData().getLineDataSet());
                return false;
            });

            VerticalTextView rightAxisLabel = fr.mContentView.findViewById(R.id.chart_right_axis);
            rightAxisLabel.setOnTouchListener((v, event) -> {

                if (fr.mRightAxisList.size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fr.folderIndex).getSamplingType() != 3)
                    return fr.mChart.onTouchYAxis(v, event, 0, YAxis.AxisDependency.RIGHT, fr.mRightAxisList.get(0).getData().getLineDataSet());
                return false;
            });

            // The sampling rate unit comes from the last folder in the experiment, not the folder
            // being displayed.
            fr.mSamplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(MiLABXDataHandler.AppData.getActiveExperiment()
                    .getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingRate())
                    .TimeInterval).ordinal();

            fr.mChart.setCanXZoomOut(true);
            fr.mChart.setCanXZoomIn(true);

            // Resets the shared static X multiplier on every redraw, which affects every fragment
            // instance.
            mXValueMultiplier = 1f;

            fr.setXAxisTitle("");

            boolean isFirst = true;
            Iterator<MiLABXDataBranch> firstIter;
            // The FFT view plots all FFT branches on the left axis; the normal view plots only the
            // branches assigned to the left axis.
            if (fr.viewIndex == 1) {
                firstIter = branches.iterator();
            } else {
                firstIter = fr.mLeftAxisList.iterator();
            }

            LineData lineData = new LineData();

            // Clear both axis labels
            leftAxisLabel.setText("");
            rightAxisLabel.setText("");

            // The prediction bounds and the plain bounds come from the same calls, so they start
            // out equal; the two pairs differ only in how the flat-range padding below changes
            // them.
            float leftPredYMin = fr.getYLeftMin(!dataFolder.getIsPredictionOn());

            float leftPredYMax = fr.getYLeftMax(!dataFolder.getIsPredictionOn());

            float leftYMin = fr.getYLeftMin(!dataFolder.getIsPredictionOn());

            float leftYMax = fr.getYLeftMax(!dataFolder.getIsPredictionOn());

            // A flat range, where min equals max, is widened by 1 on each side so the axis never
            // has zero height; for example 5..5 becomes 4..6.
            if (leftPredYMin == leftPredYMax) {
                leftPredYMin -= 1;
                leftPredYMax += 1;
            }

            if (leftYMin == leftYMax) {
                // A flat range at zero takes half the width of the already padded prediction range
                // on each side; for example 0..0 with prediction bounds -1..1 gives -1..1.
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
                // Branches with no data, and the branch used as the X axis, are skipped without
                // using an axis slot, so axisListIndex counts only the sets actually added.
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

                    // A sensor on the X axis needs a data set pairing this branch with the X
                    // branch, so a new set is built instead of reusing the branch's own time
                    // series.
                    lineDataSet = fr.buildDisplayXLineDataSet(dataBranch, data);
                }

                if (lineDataSet == null)
                    continue;

                lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                YAxis ax = fr.mChart.getAxis(YAxis.AxisDependency.LEFT, axisListIndex);

                // Only the first plotted branch labels its axis and draws grid lines; later axes
                // draw neither, so their labels and grids do not overlap.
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

                // The plot style is applied only to sets still in LINEAR mode, so a set already
                // put into another mode keeps it.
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
                if (dataFolder.getIsPredictionOn()) {

                    float finalPredL = dataBranch.getSensorMinimum(), finalPredH = dataBranch.getSensorMaximum();
                    // Padding uses the difference of absolute bounds; for example sensor limits
                    // 0..100 give a padding of 10 and an axis of -10..110.
                    float predDiff = (Math.abs(finalPredH) - Math.abs(finalPredL)) * 0.1f;
                    ax.setAxisMinimum(finalPredL - predDiff);
                    ax.setAxisMaximum(finalPredH + predDiff);

                } else {

                    // Stopped data is padded by half of |max| on both sides; for example 2..10
                    // becomes -3..15. While running, the left axis limits are not set here.
                    if (!MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()) {

                        float diff = Math.abs(Math.abs(leftYMax)) * 0.5f;
                        ax.setAxisMaximum(leftYMax + diff);
                        ax.setAxisMinimum(leftYMin - diff);
                    }
                    // The FFT view pins the axis to start at 0 and adds 10% headroom above |max|.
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
                // Each data set records which stacked axis it uses; this must match the getAxis
                // index used above.
                lineDataSet.setIndexInAxisList(axisListIndex);

                lineData.addDataSet(lineDataSet);
                axisListIndex++;

                LineDataSet predictedDataSet = dataBranch.getPredictionDataSet();

                // A prediction line is drawn only against time, never when a sensor is on the X
                // axis, and it takes its own hidden axis slot right after its branch.
                if (fr.mDisplayXAxisBranch == null && predictedDataSet != null) {

                    if (predictedDataSet.getEntryCount() != 0) {
                        ax = fr.mChart.getAxis(YAxis.AxisDependency.LEFT, axisListIndex);
                        ax.setDrawGridLines(false);
                        ax.setDrawLabels(false);
                        ax.setGridLineWidth(1f);
                        // Archived folders and the FFT view keep the axis range of the prediction
                        // axis unchanged.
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
            // The right axis passes fixed flags instead of the prediction state, so its prediction
            // bounds and plain bounds may differ.
            float rightPredYMin = fr.getYRightMin(false);
            float rightPredYMax = fr.getYRightMax(false);
            float rightYMin = fr.getYRightMin(true);
            float rightYMax = fr.getYRightMax(true);
            if (rightPredYMin == rightPredYMax) {
                rightPredYMin -= 1;
                rightPredYMax += 1;
            }
            // The same flat-range padding as on the left: 1 on each side, or half the prediction
            // width when the value is zero.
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
                // Right axes never draw grid lines, so they do not clash with the left axis grid.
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
                // Only the minimum is set for right axes, lowered by half of |max|; the maximum
                // keeps whatever value the axis already has.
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
                        // A live right-axis prediction uses the prediction bounds plus 10%
                        // padding; an archived one uses the plain bounds plus half of |max|.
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
            // With time on the X axis, the data built in the loops is replaced by
            // rearrangeLineData, so the sets configured above reach the chart only if that method
            // returns them.
            if (fr.mDisplayXAxisBranch == null) {

                lineData = rearrangeLineData(branches);
            } else {

                // With a sensor on the X axis, the X range is fitted to the plotted data, and a
                // flat range is widened by 1 on each side.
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

            // setData must come after all axis and data set settings, since the chart uses them
            // when it receives the data.
            combinedData.setData(lineData);

            fr.mChart.setData(combinedData);

            final MiLABXLineChartMarker mv = new MiLABXLineChartMarker(fr.getActivity(), R.layout.custom_marker_view);
            // Set the marker to the chart
            mv.setChartView(fr.mChart);
            fr.mChart.setMarker(mv);

            if (isViewChanged) {

                // After a view change, the size change is passed to the chart again so the
                // viewport offsets are recomputed for the new layout.
                fr.mChart.onSizeChanged(fr.mChart.getWidth(), fr.mChart.getHeight(), 0, 0);
                fr.mChart.resetViewPortOffsets();
            }

            if (isDataChanged)
                fr.mChart.invalidate();

            // With a sensor on the X axis, tapping highlights points, and the visible range is
            // capped at the full axis range before fitScreen resets the zoom.
            if (fr.mDisplayXAxisBranch != null) {

                fr.mChart.setHighlightPerTapEnabled(true);
                if (lineData.getDataSetCount() > 0) {

                    fr.mChart.setVisibleXRangeMaximum(xAxis.mAxisRange);
                }
                fr.mChart.fitScreen();
            }
        }

    }
}
