package fourier.milab.ui.quickstart.fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.charts.CombinedChart;
import fourier.chart.data.CombinedData;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MiLABXChartFragment extends Fragment implements LoggerEventHandler.onSensorDidSelected_Listener,
		MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener, OnChartGestureListener, OnChartValueSelectedListener,
		OnDrawListener, LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onRunStarted_Listener,
		LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onShuttingDown_Listener,
		LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onDataPacketArrived_Listener,
		LoggerEventHandler.onTimingPacketArrived_Listener, LoggerEventHandler.onTimingRunAcked_Listener {

    View mContentView;
    CombinedChart mChart;

	int mSamplingRateUnit;
	LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<MiLABXDataBranch>();
	LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<MiLABXDataBranch>();
	MiLABXDataBranch mDisplayXAxisBranch;
	ImageButton mLeftAxisSettingsButton;
	ImageButton mRightAxisSettingsButton;
    LinearLayout mShareToCompareLayout;
    LinearLayout mManualSamplingLayout;
    ImageView mShareToCompare;
    int folderIndex = 0;
    int viewIndex = 0;

	public void handleConfigurationChangedEvent(int newOrientation) {
		AppUtils.Log_application_warning(getActivity(), "[ MiLABXChartFragment ] --- < handleConfigurationChangedEvent >");

		// Both buttons must exist, so this does nothing before the views are bound.
		if (mLeftAxisSettingsButton != null && mRightAxisSettingsButton != null) {

			MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
			// Portrait hides both axis settings buttons. Landscape shows the left button, and
			// shows the right one only while prediction is off for the folder.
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

				// Sampling types 0 and 2 build a title with a highlight readout, type 1 shows the
				// manual sampling title, and type 3 always shows the sample number.
				switch (folder.getSamplingType()) {

					case 0:
					case 2: {

						Highlight[] highlights = mChart.getHighlighted();

						MiLABXDataBranch lastAddedBranch;

						Resources resources = getActivity().getResources();
						StringBuffer title2 = new StringBuffer();
						MiLABXDataBranch branch = XAxisBranch();
						// An explicitly chosen display x-axis branch overrides both the x-axis
						// sensor setting and the time or frequency default.
						if (mDisplayXAxisBranch != null) {

							title2.append(mDisplayXAxisBranch.getBranchName(true));
						} else {
							// if no x axis selected get current sampling rate unit
							int currentSamplingRateUnit = mSamplingRateUnit;
							if ((ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY || branch == null) && folder.getXAxisSensorId() == EnumSensors.EMPTY) {
								// fft measurement is the only channel
								if (folder.getFftBranches().size() == 1) {
									title2.append(resources.getString(R.string.frequency)
											+ " ("+resources.getString(R.string.hz)+") ");
								} else {
									// set default x title
									if (currentSamplingRateUnit == -1) {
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

						// The axis name is set before any highlight readout is appended. The chart
						// axis shows only the title, while the text view below also shows the
						// dx/dy or x/y values.
						mChart.getXAxis().setAxisName(title2.toString());

						if (highlights != null) {

							Highlight highlightedEntry = null;

							// With both highlights set, the readout is the difference between
							// them: dx is second x minus first x, and dy likewise. For example,
							// highlights at x=2 and x=5 give dx=3.0.
							if (highlights[0] != null && highlights[1] != null) {
								highlightedEntry = highlights[0];
								// The dataset index of the first highlight is used as the branch
								// index in the folder.
								lastAddedBranch = folder.getBranchAtIndex(highlightedEntry.getDataSetIndex());

								if (mDisplayXAxisBranch != null) {
									title2.append("dx=" + (highlights[1].getX() - highlights[0].getX()) + " ("
									+ mDisplayXAxisBranch.getBranchUnit() + ") ");
									title2.append("dy=" + (highlights[1].getY() - highlights[0].getY()) + " ("
									+ ((IBarLineScatterCandleBubbleDataSet) ((CombinedData) mChart.getData()).getDataSetByIndex(highlights[0].getDataSetIndex())).getUnit() + ") ");
								} else {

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

								// With exactly one highlight set, its absolute x and y are shown
								// instead of a difference.
								if (highlights[0] != null || highlights[1] != null) {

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

							// Each non-null highlight gets x and y units so the tooltip can label
							// its values. The y unit always comes from the highlight's own
							// dataset.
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

					case 1: {
						MiLABXDataBranch branch = XAxisBranch();
						if (mDisplayXAxisBranch != null) {

							MiLABXDataBranch b = mDisplayXAxisBranch;
							tvChartXAxis.setText(b.getBranchName(true));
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

					case 3: {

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
	 * Picks the x-axis branch from the last folder of the active experiment, not from folderIndex.
	 * Returns null when neither the shared preferences nor that folder name an x-axis sensor, or
	 * when nothing matches.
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

		// The folder's own x-axis choice wins. The shared-preference choice is used only when the
		// folder has none.
		if (folder.getXAxisSensorId() == EnumSensors.EMPTY) {

			for (MiLABXDataBranch branch : branches) {

				// A branch matches only when the sensor id value, channel, measurement index and
				// view index all agree.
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

	ConnectedSensorParameters XAxisSensor() {
		ConnectedSensorParameters sp = null;

		// Keys are split on "#". Part 1 is compared with the x-axis channel, and parts 2 and 3 are
		// both compared with the x-axis measurement.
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

		// An empty map gives null. When no key matches, the last visited entry is returned.
		return sp;
	}

	/**
	 * Counts only the branches whose visibility is on.
	 */
	int numberOfVisibleBranchesInYLeftAxis() {
		int count = 0;

		for (MiLABXDataBranch branch : mLeftAxisList) {
			if (branch.getVisibility())
				count++;
		}

		return count;
	}

	private void setShareToCompareButtonVisible() {
		// if this is shared data set.
		if (getActiveExperiment().isFromShareToCompare())
		{
			// disable share to compare
			mShareToCompare.setVisibility(View.INVISIBLE);
			return;
		}

		// View index 1 never offers share-to-compare.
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

	private MiLABXExperiment getActiveExperiment() {
		return  MiLABXDataHandler.AppData.getActiveExperiment();
	}

	int numberOfVisibleBranchesInYRightAxis() {
		int count = 0;

		for (MiLABXDataBranch ds : mRightAxisList) {
			if (ds.getVisibility())
				count++;
		}

		return count;
	}

	/**
	 * Float.MAX_VALUE marks "no value yet". An empty list returns it unchanged.
	 */
	float getYLeftDataMin() {
		float yMin = Float.MAX_VALUE;

		for (MiLABXDataBranch branch : mLeftAxisList) {

			// The branch shown on the x axis is left out of the y range.
			if (isDisplayXAxisBranch(branch)) continue;

			SensorData sensorData = branch.getData();

			// Branch data of null ends the search at once with 0, whatever earlier branches gave.
			if (sensorData == null) return 0f;
			if (!sensorData.getVisibility()) continue;

			if (sensorData.size() != 0) {

				// With a prediction dataset, the lower of the sensor minimum and the prediction
				// minimum is used instead of the data minimum.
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

			// After each branch, a sentinel or infinite result falls back to that branch's sensor
			// minimum.
			if (yMin== Float.MAX_VALUE || yMin==-Float.MAX_VALUE || Float.isInfinite(yMin))
				yMin = branch.getSensorMinimum();
		}

		return yMin;
	}

	/**
	 * -Float.MAX_VALUE marks "no value yet". An empty list returns it unchanged.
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

			// Branch data of null ends the search at once with 10.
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
					// A counter sensor with no samples uses 10 as its maximum, in place of its
					// sensor maximum.
					if (branch.isCounterSensor())
					{
						yMax = 10;
					}
					else
						yMax = branch.getSensorMaximum();
				}
			}

			// After each branch, a sentinel or infinite result falls back to that branch's sensor
			// maximum.
			if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax))
				yMax = branch.getSensorMaximum();
		}

		return yMax;
	}

	/**
	 * Same rules as the left minimum, but there is no early return for null data.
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
	 * Same rules as the left maximum, without the null-data return or the counter-sensor case.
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
	 * The range uses each visible branch's sensor minimum, not its sampled data. Data of null
	 * returns 0.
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


			// A Fourier transform branch forces the minimum to 0. Branches after it are then
			// compared against 0.
			if (branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM) {

				yMin = 0;
			}
		}

		return yMin;
	}

}
