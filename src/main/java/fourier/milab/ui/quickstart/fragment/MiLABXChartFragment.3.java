package fourier.milab.ui.quickstart.fragment;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.YAxis;
import fourier.chart.components.YAxis.AxisDependency;
import fourier.chart.data.LineData;
import fourier.chart.interfaces.datasets.IBarDataSet;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MiLABXChartFragment extends Fragment
		implements LoggerEventHandler.onSensorDidSelected_Listener,
		MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener,
		OnChartGestureListener, OnChartValueSelectedListener, OnDrawListener,
		LoggerEventHandler.onStatusArrived_Listener,
		LoggerEventHandler.onRunStarted_Listener,
		LoggerEventHandler.onRunEnded_Listener,
		LoggerEventHandler.onShuttingDown_Listener,
		LoggerEventHandler.onStopAck_Listener,
		LoggerEventHandler.onDataPacketArrived_Listener,
		LoggerEventHandler.onTimingPacketArrived_Listener,
		LoggerEventHandler.onTimingRunAcked_Listener {


	CombinedChart mChart;

	SwipeMenuListView mLeftAxisListView;
	ImageButton mLeftAxisSettingsButton;
	SwipeMenuListView mRightAxisListView;
	ImageButton mRightAxisSettingsButton;
	boolean isSetScaleLeft = false;
	boolean isSetScaleRight = false;
	private EnumExperimentRate experimentRate;
	private float mVisibleXRangeMaximum = 10;
	private float mXMin = 0;
	int folderIndex = 0;

	LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();
	LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<>();

	ListViewAdapter mRightAxisListViewAdapter;
	BaseSwipListAdapter mLeftAxisListViewAdapter;

	@Override
	public void onDataPacketArrived(final ArrayList<float[]> packets, int expirationFlag)
	{
		// Packets can arrive from the logger thread at any time; they are ignored while the
		// fragment is not resumed or the run has stopped, because the chart views may not be
		// usable.
		if (!isResumed())
			return;
		if (!getActiveExperiment().getIsRunning())
			return;

		final Activity activity = getActivity();
		if (activity == null) return;
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
			return;
		// Every chart and axis change happens on the UI thread; the folder is read again here
		// because it may change before the runnable runs.
		activity.runOnUiThread(() -> {
			MiLABXDataFolder dataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
			if (dataFolder == null)
				return;

			// Sampling type 1 only rescales the Y axes; the X axis is left as it is.
			if (dataFolder.getSamplingType() == 1)
			{
				if(mLeftAxisList.size()>0 && mLeftAxisList.get(0).getData().size() >0){
					// The first call for each side forces a starting scale; later calls only
					// stretch the current scale.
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
				if (lineData != null && experimentRate != null) {

					for (ILineDataSet lineSet: lineData.getDataSets())
					{
						size += lineSet.getEntryCount();
					}

					// make sure viewport works with good offsets (so that a later view is not shifted inside plot margins)
					this.mChart.resetViewPortOffsets();

					// once enough samples were collected for the rate, scroll the X axis along with the latest values
					if ((size >= 1024) && (experimentRate.ordinal() > EnumExperimentRate.RATE_CODE_MANUAL.ordinal()) && maxX >= 10 && experimentRate.ordinal() <= EnumExperimentRate.RATE_CODE_100_PER_SECOND.ordinal()) {
						mXMin = Math.max(0, maxX - mVisibleXRangeMaximum * 1.25f);
						this.mChart.getXAxis().setAxisMinimum(mXMin);
						this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX + mVisibleXRangeMaximum * 0.25f));
					} else if ((size >= 10240) && (experimentRate.ordinal() > EnumExperimentRate.RATE_CODE_100_PER_SECOND.ordinal()) && maxX >= 5 && experimentRate.ordinal() <= EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal())
					{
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
						// Before scrolling starts, the whole run stays visible, and the remembered
						// window width follows maxX so scrolling later begins with the same width.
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
						// A flat signal would give an empty axis range, so it is widened by one
						// unit on each side.
						if(min == max){
							min--;
							max++;
						}

						do {
							final YAxis yLeft = this.mChart.getAxis(AxisDependency.LEFT, i);
							if (yLeft == null) break;
							// continue in a do-while jumps to the loop condition, so the counter
							// still advances past disabled axes.
							if (!yLeft.isEnabled()) continue;

							// The padding is half of |max| on both sides, so with max 0 and min 0
							// (after widening, 1 and -1) the axis is about -1.5 to 1.5.
							final float range = Math.abs(max) * 0.5f;
							yLeft.setAxisMaximum(max + range);
							yLeft.setAxisMinimum(min - range);
						} while (++i < mLeftAxisList.size());
					}
					i = 0;
					if (mRightAxisList.size() > 0) {
						float min = getYRightMin(true);
						float max = getYRightMax(true);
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


				MiLABXDataBranch xAxisChannel = XAxisBranch();
				if (xAxisChannel != null) {
					float maxX = xAxisChannel.getData().getMaxX();
					float minX = xAxisChannel.getData().getMinX();

					this.mChart.getCombinedData().notifyDataChanged();

					this.mChart.resetViewPortOffsets();

					// In XY mode the X axis follows the X channel, starting at 75% of its minimum,
					// with at least 0 to 10 shown.
					this.mChart.getXAxis().setAxisMinimum(minX * 0.75f);
					this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX * 1.25f));
				}
				this.mChart.invalidate();
			}
		});
	}

	private void setScaleForAxis(AxisDependency axisDependency, boolean forceStartScale){
		LinkedList<MiLABXDataBranch> axisList = axisDependency == AxisDependency.LEFT ? mLeftAxisList : mRightAxisList;
		if(axisList == null || axisList.isEmpty()){
			return;
		}
		// Float.MIN_VALUE is the smallest positive float, not the most negative, so a running
		// maximum that starts here never drops below a tiny positive number; all-negative data
		// still yields a maximum just above zero.
		float stratingAxisMax = Float.MIN_VALUE;
		float stratingAxisMin = Float.MAX_VALUE;
		// axisMax and axisMin are applied to every axis on this side at the end; if no enabled
		// branch has data, or prediction mode is on, they stay at MIN_VALUE and MAX_VALUE and the
		// axes receive that inverted pair.
		float axisMax = Float.MIN_VALUE;
		float axisMin = Float.MAX_VALUE;

		float offset = 0.025f;
		for (int i = 0; i < axisList.size(); i++) {
			YAxis axis = this.mChart.getAxis(axisDependency, i);
			// One chart axis exists per list entry; the first missing axis ends the method before
			// any axis is updated.
			if(axis == null)
				return;
			MiLABXDataBranch dataBranch = axisList.get(i);

			if (dataBranch.getData().size() > 0)
			{
				float max = dataBranch.getData().getMaxY();
				float min = dataBranch.getData().getMinY();
				if(axis.isEnabled()){
					if(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsPredictionOn()){
						// In prediction mode the margin is 10% of the difference of absolute
						// values, e.g. max 8 and min 2 give 0.6, so the axis spans 1.4 to 8.6;
						// when both are equal the margin is zero.
						axis.setAxisMinimum(min - (Math.abs(max) - Math.abs(min)) * 0.1f);
						axis.setAxisMaximum(max + (Math.abs(max) - Math.abs(min)) * 0.1f);
					} else {
						if (dataBranch.isExistStartingScale()){

							stratingAxisMax = dataBranch.getStartingMaxScale();
							stratingAxisMin = dataBranch.getStartingMinScale();

						}else if ((axisDependency == AxisDependency.LEFT && forceStartScale ) || (axisDependency == AxisDependency.RIGHT && forceStartScale)){
							// The right axis passes a 2.5% offset so its starting range is shifted
							// against the left one and the two scales do not coincide exactly.
							Pair<Float, Float> MaxMin = getStartScaleMaxMin(max, min, dataBranch.getSensorMaximum(), dataBranch.getSensorMinimum(), (axisDependency == AxisDependency.LEFT ? 0 : offset));

							// Starting ranges from several branches on the same side are merged
							// into the widest one.
							stratingAxisMax = Math.max(MaxMin.first, stratingAxisMax);
							stratingAxisMin = Math.min(MaxMin.second, stratingAxisMin);
							if (dataBranch.isCounterSensor()) {
								// Counter sensors always start on a fixed 0 to 10 scale,
								// overriding the computed range.
								stratingAxisMax = 10;
								stratingAxisMin = 0;
							}
						}
							else {
							stratingAxisMax = axis.mAxisMaximum;
							stratingAxisMin = axis.mAxisMinimum;

							// when the data maximum nears the current axis maximum, expand the axis by 10% of the sensor range,
							// but not beyond the sensor's maximum (plus 1%)
							if (max > (0.99 * stratingAxisMax)) {
								float delta = 0.01f;
								float absMax = dataBranch.getSensorMaximum() + Math.abs(dataBranch.getSensorMaximum() * delta);
								// Example: axis max 100, sensor range 0 to 200, data max 99.5
								// gives k = 100 + 20 = 120, capped by absMax = 202, so the axis
								// grows to 120.
								float k = (float) (stratingAxisMax + 0.1 * (dataBranch.getSensorMaximum() - dataBranch.getSensorMinimum()));
								float m = Math.min(k, absMax);
								stratingAxisMax = m;
								if (dataBranch.isCounterSensor()) {
									// A counter sensor ignores the sensor range and keeps 10 units
									// of headroom above its current value.
									stratingAxisMax = max + 10;
								}
							}


							// The algorithm of stretching MIN should be exactly the same as MAX , but OPPOSITE ...
							if (min < (0.99 * stratingAxisMin)) {

								float delta = 0.01f;
								float absMin = dataBranch.getSensorMinimum() - Math.abs(dataBranch.getSensorMinimum() * delta);
								// The growth step is still 10% of the full sensor range, but it is
								// subtracted and capped below by the sensor minimum less 1%.
								float k = (float) (stratingAxisMin - 0.1 * (dataBranch.getSensorMaximum() - dataBranch.getSensorMinimum()));
								float m = Math.max(k, absMin);
								stratingAxisMin = m;

							}

						}
						axisMax = Math.max(stratingAxisMax, axisMax);
						axisMin = Math.min(stratingAxisMin, axisMin);


					}
				}
			}
		}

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
					// A branch without its own starting scale is preferred; otherwise the last
					// matching branch is returned, or null if none match.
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
		// The margin starts at half of |max| and grows until the padded span covers at least 20%
		// of the sensor range, split evenly between both sides.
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

	private Pair<Float, Float> getStartScaleMaxMin(float max, float min, float sensorMax, float sensorMin, float offset){
		// Half of 20% of the sensor range is the margin, e.g. range 0 to 100 gives delta 10.
		float delta = sensorMax - sensorMin;
		delta *= 0.2f;
		delta /= 2f;

		float leftRange = 0;
		float rightRange = 0;

		// A positive offset moves margin from above to below: with delta 10 and offset 0.025 the
		// margins are 9.75 above and 10.25 below.
		if (offset >=0){
			leftRange = delta - delta * (Math.abs(offset));
			rightRange = delta * (Math.abs(offset)) + delta;
		} else {
			leftRange = delta * (Math.abs(offset)) + delta;
			rightRange = delta - delta * (Math.abs(offset));
		}

		float startScaleMin =  0;float startScaleMax = 0;
		startScaleMax = max + leftRange;
		// When both margins fit inside the sensor limits they are used as they are; otherwise the
		// range is pinned to the limit it crosses, and the overshoot is added to the opposite
		// side.
		if (startScaleMax <= sensorMax && (min - rightRange) >= sensorMin){
			startScaleMax = max + leftRange;
			startScaleMin = min - rightRange;
		} else if (max + delta <= sensorMax && (min - delta) < sensorMin){
			startScaleMin = sensorMin;
			startScaleMax = max + (delta + (min -sensorMin));
		}else {
			startScaleMax = sensorMax;
			startScaleMin = min - (delta + (sensorMax - max));
		}

		// The pair holds the maximum first and the minimum second.
		return new Pair<>(startScaleMax, startScaleMin);
	}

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
				float min = getYLeftMin(dataFolder.getAutoscaleOn());
				float max = getYLeftMax(dataFolder.getAutoscaleOn());
				if(min == max){
					min--;
					max++;
				}

				// Y margins are 10% of the difference of absolute values; the one-unit widening
				// above keeps min and max apart.
				axis.setAxisMaximum(max + (Math.abs(max) - Math.abs(min)) * 0.1f);
				axis.setAxisMinimum(min - (Math.abs(max) - Math.abs(min)) * 0.1f);
			}
			YAxis yRigth = this.mChart.getAxis(AxisDependency.RIGHT, 0);
			if (yRigth != null && mRightAxisList.size()> 0)
			{
				float min = getYRightMin(dataFolder.getAutoscaleOn());
				float max = getYRightMax(dataFolder.getAutoscaleOn());
				if(min == max){
					min--;
					max++;
				}

				yRigth.setAxisMaximum(max + (Math.abs(max) - Math.abs(min)) * 0.1f);
				yRigth.setAxisMinimum(min - (Math.abs(max) - Math.abs(min)) * 0.1f);
			}
			// scroll the X axis once enough bar entries were collected
			float maxX = dataFolder.getXMaxValue() ;

			int size = 0;
			for (IBarDataSet barSet: this.mChart.getBarData().getDataSets())
			{
				size += barSet.getEntryCount();
			}
			// Bar mode scrolls only after 128 bars; before that it shows everything from zero.
			if (size >= 128)
			{
				mXMin = maxX - mVisibleXRangeMaximum;
				this.mChart.notifyDataSetChanged();
				this.mChart.setVisibleXRangeMaximum((int) mVisibleXRangeMaximum * 1.25f);
				this.mChart.getXAxis().setAxisMinimum(mXMin);
			}
			else
			{
				mVisibleXRangeMaximum = maxX;
				this.mChart.getXAxis().setAxisMinimum(0);

			}
			this.mChart.getXAxis().setAxisMaximum(Math.max(10, maxX));

			this.mChart.getCombinedData().notifyDataChanged();
			// make sure viewport works with good offsets (so that a later view is not shifted inside plot margins)
			this.mChart.resetViewPortOffsets();
			this.mChart.invalidate();
		});
	}

	@Override
	public void onSensorDidSelected(ConnectedSensorParameters sensorParameters, int channel, int subChannel, int value, boolean flag)
	{
		if (!isResumed())
			return;
		final Activity activity = getActivity();
		if (activity == null)
			return;
		// Layout is rebuilt only while idle and the folder holds no data, so selecting a sensor
		// never discards a plotted run.
		if (!MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).isEmpty())
		{
			activity.runOnUiThread(() -> {
				AppUtils.Log_application_warning(activity, "[ MiLABXChartFragment ] --- < onSensorDidSelected >");
				resetYAxis();

				if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getIsPredictionOn()) {
					ChartHandler.predictionChart(this, true);

					mRightAxisListViewAdapter = null;
					mRightAxisListView.setAdapter(null);
					mRightAxisListView.setMenuCreator(null);

					mLeftAxisListViewAdapter = null;
					mLeftAxisListView.setAdapter(null);
					mLeftAxisListView.setMenuCreator(null);

				} else if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() == 3) {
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

	boolean isMemberOfGroup(List<MiLABXDataBranch> plots, EnumSensors selectedSensor, int channel, int sub, int samplesType)
	{
		for (MiLABXDataBranch dataBranch : plots)
		{
			// skip the branch on the same channel and sub channel unless it belongs to a share group
			if (dataBranch.getConnectedSensorParameters().getChannelNumber() != channel || dataBranch.getConnectedSensorParameters().getSubChannelNumber() != sub || !dataBranch.getShareGroupName().equals(""))
			{
				ArrayList<Integer> sensorsLinkedIds = LabmatesHandler.groupsWithSensors(dataBranch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID());
				// True when the sensor on any other branch lists the selected sensor as linked.
				if (sensorsLinkedIds != null && sensorsLinkedIds.contains(selectedSensor.getVal()))
					return true;
			}
		}
		return false;
	}

	void restoreAxisPrimary(LinkedList<MiLABXDataBranch> axisList, MiLABXDataBranch dataBranch)
	{
		if (axisList == null || dataBranch == null)
			return;
		if (!axisList.contains(dataBranch))
			return;

		// The branch is moved to the front, so index 0 is its primary axis; nothing happens if it
		// is absent.
		axisList.remove(dataBranch);
		axisList.addFirst(dataBranch);
	}

}
