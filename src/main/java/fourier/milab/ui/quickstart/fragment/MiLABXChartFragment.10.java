package fourier.milab.ui.quickstart.fragment;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.XAxis;
import fourier.chart.components.YAxis;
import fourier.chart.data.BarData;
import fourier.chart.data.BarDataSet;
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
import java.util.LinkedList;

/**
 * Chart fragment that plots the data branches of the active experiment's folder at folderIndex, as
 * prediction lines or as bars, and listens for logger, chart and function calculation events.
 */
public class MiLABXChartFragment extends Fragment implements LoggerEventHandler.onSensorDidSelected_Listener,
		MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener, OnChartGestureListener, OnChartValueSelectedListener, OnDrawListener,
		LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onRunStarted_Listener,
		LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onShuttingDown_Listener,
		LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onDataPacketArrived_Listener,
		LoggerEventHandler.onTimingPacketArrived_Listener, LoggerEventHandler.onTimingRunAcked_Listener {

	CombinedChart mChart;
	LinearLayout mPredictionMessage;
	LinearLayout mManualSamplingLayout;
	View mContentView;
	ImageButton mRightAxisSettingsButton;

	Typeface mTfLight;

	OnDrawPredicationListener mDrawPredicationListener = new OnDrawPredicationListener();

	/**
	 * Stored as an EnumPlotType ordinal and compared against ordinals, so reordering the enum
	 * changes which style a stored value selects.
	 */
	int leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
	/**
	 * Branches drawn against left axes. In predictionChart each measured set and each non-empty
	 * prediction set takes the next left axis index, in list order.
	 */
	LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();
	int folderIndex = 0;
	int viewIndex = 0;

	enum EnumPlotType {
		eLine, eScatter, eLineAndPoints
	}



	/**
	 * Static builders that reset mChart and rebuild axes, labels and data sets from the fragment's
	 * current folderIndex, viewIndex and mLeftAxisList.
	 */
	static class ChartHandler {

		public static void predictionChart(MiLABXChartFragment fragment,  boolean alsoResizeAndAdapt) {

			AppUtils.Log_application_warning(fragment.getActivity(), "[ MiLABXChartFragment ] --- < predictionChart >");

			// check if there are valid data branches for plotting

			MiLABXDataFolder tFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fragment.folderIndex);
			// A missing folder or a folder without branches falls back to the placeholder chart
			// rather than an empty plot.
			if(tFolder == null){
				dummyLineChart(fragment);
				return;}
			ArrayList<MiLABXDataBranch> tDataBranches = tFolder.getDataBranches();
			int count = tDataBranches.size();
			if (count == 0){
				dummyLineChart(fragment);
				return;}

			fragment.mManualSamplingLayout.setVisibility(View.INVISIBLE);


			// Line drawing mode is on only when the folder has not been used yet and prediction is
			// enabled.
			fragment.mChart.setDrawLineModeOn( ( !tFolder.getIsUsed() && tFolder.getIsPredictionOn() ) );
			fragment.mPredictionMessage.setVisibility(View.VISIBLE);

			// initialize chart properly
			fragment.mChart.resetAndClean(false);
			fragment.mChart.setViewPortOffsets(0, 0, 0, 0);
			fragment.mChart.getLayoutParams();

			// Only line data is drawn here, so bar data left in the combined data stays hidden.
			fragment.mChart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.LINE });
			// initialize chart properly

			// draw x - axis
			XAxis xAxis = fragment.mChart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true);
			// min and max for predictions will be always the same
			xAxis.setAxisMinimum(0f);
			// The x range is fixed to the configured experiment duration, so predictions and
			// measurements share one scale from 0 to the duration.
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

			// Null branches and branches without a line data set are skipped and take no axis
			// index.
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
				// Only the first plotted branch sets the visible axis label, grid, labels and
				// prediction message colour. Later branches get axes without grid or labels, so
				// only the first scale is shown.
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
				// The range is widened by 10% of (|max| - |min|) on each side. For a min of 10 and
				// a max of 60 the pad is 5, so the axis runs from 5 to 65.
				leftAxis.setAxisMinimum(yLmin - 0.1f * (Math.abs(yLmax) - Math.abs(yLmin)));
				leftAxis.setAxisMaximum(yLmax + 0.1f * (Math.abs(yLmax) - Math.abs(yLmin)));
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
				// A branch without prediction entries uses one axis index. A branch with
				// predictions uses two: one for its measured line and one for its prediction.
				if (predictionDataSet == null || predictionDataSet.getEntryCount() == 0)
				{branchIndex++; continue;}

				predictionDataSet.setMode(LineDataSet.Mode.LINEAR);
				predictionDataSet.setLineWidth(5f);

				predictionDataSet.enableDashedLine(10f, 10f, 0f);

				// The prediction gets its own left axis with the same padded range as its measured
				// line, so the two curves line up. Its labels and grid stay hidden.
				leftAxis = fragment.mChart.getAxis(YAxis.AxisDependency.LEFT, axisIdx);
				leftAxis.setDrawGridLines(false);
				leftAxis.setDrawLabels(false);

				leftAxis.setGridLineWidth(1f);
				leftAxis.setAxisMinimum(yLmin - 0.1f * (Math.abs(yLmax) - Math.abs(yLmin)));
				leftAxis.setAxisMaximum(yLmax + 0.1f * (Math.abs(yLmax) - Math.abs(yLmin)));
				leftAxis.setGridColor(Color.rgb(222, 222, 222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] { 10f, 5f }, 0f));
				leftAxis.setTypeface(fragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources()
						.getDimension(R.dimen.smallFontSize)));
				leftAxis.setEnabled(true);

				// axisIdx is 1 here only when the first axis went to the measured line of the
				// first plotted branch. When that branch already has predictions, the prediction
				// message is hidden again.
				if (axisIdx == 1) fragment.mPredictionMessage.setVisibility(View.GONE);

				predictionDataSet.setIndexInAxisList(axisIdx);
				predictionDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				lineData.addDataSet(predictionDataSet);
				// plot predictons
				branchIndex++;
				axisIdx++;
			}

			CombinedData combinedData = new CombinedData();
			// The combined data is rebuilt from the folder's branches, so the lineData assembled
			// above is not what gets set on the chart.
			combinedData.setData(rearrangeLineData(tDataBranches));
			fragment.mChart.setData(combinedData);

			MiLABXLineChartMarker marker = new MiLABXLineChartMarker(fragment.getActivity(), R.layout.custom_marker_view);
			marker.setChartView(fragment.mChart);
			fragment.mChart.setMarker(marker);

			if (alsoResizeAndAdapt) {
				// Passing the current size as both new and old size forces a relayout at the same
				// dimensions.
				fragment.mChart.onSizeChanged(fragment.mChart.getWidth(), fragment.mChart.getHeight(), fragment.mChart.getWidth(), fragment.mChart.getHeight());
				fragment.mChart.resetViewPortOffsets();
				fragment.mChart.requestLayout();
				fragment.mChart.notifyDataSetChanged();
			}
			fragment.mChart.invalidate();

			// This requires mLeftAxisList to have at least one element. The draw listener follows
			// the first branch's prediction set.
			fragment.mDrawPredicationListener.setPredictionDataSet(fragment.mLeftAxisList.get(0).getPredictionDataSet());
			( fragment.mRightAxisSettingsButton ).setVisibility(View.GONE);
			fragment.mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);

		}

		public static void barChart(MiLABXChartFragment fragment, boolean alsoResizeAndAdapt) {


			AppUtils.Log_application_warning(fragment.getActivity(), "[ MiLABXChartFragment ] --- < barChart >");

			MiLABXDataFolder tFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(fragment.folderIndex);
			if(tFolder == null){
				dummyLineChart(fragment);
				return;}
			// viewIndex 1 is the FFT view. It plots the folder's FFT branches, allows one
			// highlight at a time and keeps updating.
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
			// An empty folder shows a default x range of 0 to 10. Otherwise the range ends at the
			// first branch's largest x.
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
			// Labels are truncated to whole numbers, matching the granularity of 1.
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
			float yLmin = fragment.getYLeftRangeMin();
			float yLmax = fragment.getYLeftRangeMax();
			// Equal limits would give a zero-height axis, so the range is widened by 1 each way.
			// For example, 5 and 5 become 4 and 6.
			if(yLmin == yLmax){
				yLmin--;
				yLmax++;
			}
			// Every bar set shares the same left range from getYLeftRangeMin and getYLeftRangeMax,
			// unlike predictionChart, which uses per-sensor limits.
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
				leftAxis.setAxisMinimum(yLmin - 0.1f * (Math.abs(yLmax) - Math.abs(yLmin)));
				leftAxis.setAxisMaximum(yLmax + 0.1f * (Math.abs(yLmax) - Math.abs(yLmin)));
				// The FFT view starts exactly at the minimum and adds 10% headroom only at the
				// top. For a max of 50 the axis ends at 55.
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

			// FFT bars are narrower (0.2 against 0.45) and more widely padded (0.1 against 0.02).
			float value = (fragment.viewIndex == 1)?0.2f:0.45f;
			float padding = (fragment.viewIndex == 1)?0.1f:0.02f;
			bardata.setBarWidth(value);

			// Grouping applies only with several sets. A single set keeps bars centred on their x
			// values.
			if( bardata.getDataSets().size() > 1 )
				bardata.groupBars(0f, 0.06f, padding);

			CombinedData combinedData = new CombinedData();
			combinedData.setData(rearrangeBarData(tDataBranches));
			fragment.mChart.setData(combinedData);

			if (alsoResizeAndAdapt) {
				// Unlike predictionChart, the old size is passed as 0 and no layout or data change
				// notification follows.
				fragment.mChart.onSizeChanged(fragment.mChart.getWidth(), fragment.mChart.getHeight(), 0, 0);
				fragment.mChart.resetViewPortOffsets();
			}
			fragment.mChart.invalidate();
		}
	}
}
