package fourier.milab.ui.quickstart.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fourier.chart.charts.CombinedChart;
import fourier.chart.data.BarData;
import fourier.chart.data.BarLineScatterCandleBubbleData;
import fourier.chart.data.LineData;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.IBarDataSet;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.libui.annotanionView.AnnotationView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.functions.MiLABXMathFunctions;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;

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
		LoggerEventHandler.onTimingRunAcked_Listener {

	private EnumExperimentRate experimentRate;
	AnnotationView mAnnotaionView;
	CombinedChart mChart;
	View mContentView;
	MiLABXDataBranch mDisplayXAxisBranch;
	ImageButton mLeftAxisSettingsButton;
	ImageButton mRightAxisSettingsButton;
	private float mVisibleXRangeMaximum = 10.0f;
	int folderIndex = 0;
	boolean isShoudHandleToLogger = true;

	@Override
	public int getFolderIndex() {
		return this.folderIndex;
	}

    AlertDialog mStatisticsDialog = null;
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
		
		// Statistics cover only the selected index range of the first input branch, using that
		// branch's sampling rate.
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
		// Zero padding lets the custom layout fill the dialog.
		mStatisticsDialog.setView(rootView, 0, 0, 0, 0);
		mStatisticsDialog.show();
		
		// Window size is set after show(), because the dialog window's attributes are applied when
		// it is first shown.
		WindowManager.LayoutParams layoutParams = mStatisticsDialog.getWindow().getAttributes();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = (int)getResources().getDimension(R.dimen.statistics_dialog_width);
		mStatisticsDialog.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onStatistics(MiLABXFunctionSettingsTemplate.DefaultFunctionProps defaultFunctionProps) {
    	showStatisticsDialog(defaultFunctionProps);
    }

	@Override
	public void onPostExecute(int calculationStatus) {
		// The calculation may finish after the fragment is detached; with no activity there is
		// nothing to update.
		if(this.getActivity() == null) {
			return;
		}
		this.getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {

				resetYAxis();
				ChartHandler.lineChart(MiLABXChartFragment.this, true ,true);
				/* update axis display */
				setRightYAsixListAdapter();
				setLeftYAsixListAdapter();
				// Marks the folder changed so the new function results are treated as unsaved.
				MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).setIsChanged(true);

		        // Sent after the chart and axis lists are rebuilt, so listeners see the updated
		        // state.
		        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FunctionCalcFinished.toString(), null);
		    }
		});
	}

	/**
     * methods for BP
     *
     */
    public void showBloodPressureinstructions() {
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
						// The user may already have closed the dialog, so dismiss only if it is
						// still showing.
						if(dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				};
	            del.start();
	        }
	    });
	    dialog.show();
	    // Shows the dialog at the top so it does not cover the chart area.
	    dialog.getWindow().setGravity(Gravity.TOP);
    }

	private void resetAnnotaion() {
		
		// Location rules are cleared so the next setLocation call does not combine with earlier
		// ones.
		RelativeLayout.LayoutParams AnnotaionViewLayoutParams = (RelativeLayout.LayoutParams)mAnnotaionView.getLayoutParams();
		AnnotaionViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		AnnotaionViewLayoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
		AnnotaionViewLayoutParams.removeRule(RelativeLayout.END_OF);
		mAnnotaionView.clearAnnotaion();
		mAnnotaionView.requestLayout();
		mAnnotaionView.setVisibility(View.INVISIBLE);
	}

	public void setBloodPressureAnnotaion() {
		/* set the Annotaion View */
		try {
			// Only the first matching blood pressure branch is shown. EN_BLOOD_PRESSURE branches
			// need a computed result; DT_BLOOD_PRESSURE_250_MMHG branches are shown regardless.
			for(MiLABXDataBranch branch : MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDataBranches()) {
				if(branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID() == EnumSensors.DT_BLOOD_PRESSURE_250_MMHG ||
						(branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID() == EnumSensors.EN_BLOOD_PRESSURE && branch.isHasBloodPressureResult())) {
					resetAnnotaion();
					mAnnotaionView.setLocation(AnnotationView.AnnotaionLocation.RIGHT_TOP);
					mAnnotaionView.setmNumberOfColumn(2);
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Systolic_Pressure)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getSystolic(), getString(R.string.unit_mmHg)));
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Diastolic_Pressure)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getDiastolic(), getString(R.string.unit_mmHg)));
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Mean_Arterial_Pressure)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getMap(), getString(R.string.unit_mmHg)));
					// The pulse value is labelled with the same pressure unit string as the other
					// rows.
					mAnnotaionView.getColumn(0).addRaw(getString(R.string.Pulse)); mAnnotaionView.getColumn(1).addRaw(String.format("%d %s", branch.getPulse(), getString(R.string.unit_mmHg)));
					mAnnotaionView.setVisibility(View.VISIBLE);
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
			    // Clears any selection carried over from the line chart; tapping is disabled for
			    // bar data.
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
        // Status and shutdown events are ignored while the fragment is not resumed; the view is
        // refreshed on the UI thread since callbacks come from the logger.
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
     * MARK: LoggerEventHandler.onRunStarted_Listener callbacks
     *
     */
    boolean isSetScaleLeft = false;
    boolean isSetScaleRight = false;

    @Override
    public void onRunStarted() {

        if(!this.isResumed()) {
			return;
		}

		Activity a = this.getActivity();
		if(a == null) {
			return;
		}
		// A run reported after a logger reset, a snapshot run or a calibration run does not reset
		// the chart.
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

		// Lets the fragment opt out of reacting to runs started from the logger.
		if(!isShoudHandleToLogger) {
			return;
		}

		a.runOnUiThread(() -> {
            mChart.setDrawLineModeOn(false);
			mChart.mIsManualScale = false;
            MiLABXFunctionSettingsTemplate.DefaultFunctionProps dfProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDefaultFunctionProps();

            // -1 clears any previous function selection so statistics and functions are not run on
            // indices from the last run.
            dfProps.branch1Index = -1;
            dfProps.branch2Index = -1;
            dfProps.startIndex = -1;
            dfProps.endIndex = -1;
            // Zero drops the previous visible x range; it is set again when the run ends or stops.
            mVisibleXRangeMaximum = 0.0f;

            /* use the sampling rate of the last folder */
			experimentRate = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingRate();

			mDisplayXAxisBranch = null;
            resetYAxis();
            // Sampling type 3 is timed sampling: the bar chart is used and the axis settings
            // buttons are hidden, since per-axis settings apply only to the line chart.
            if(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType() == 3) {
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
            Highlight[] highlighted = mChart.getHighlighted();
            if(highlighted != null) {
                // Writes both slots when the array is not empty, so it assumes at least two
                // highlight entries.
                if (highlighted.length != 0) {
                    highlighted[0] = null;
                    highlighted[1] = null;
                }
            }
			mChart.setHighlighted(highlighted);
			mChart.setHighlightPerTapEnabled(false);
			mChart.getXAxis().setForceLabelsEnabled(false);

            // Subscriptions are active only during a run; they are released in onRunEnded and
            // onStopAck.
            subscribeAll();
            updateManualSamplingButtonVisibivity();
		});

        // Cleared outside the UI runnable, so these flags reset as soon as the callback returns,
        // before the chart updates run.
        isSetScaleLeft = false;
        isSetScaleRight = false;
    }

	/**
	 * MARK: LoggerEventHandler.onRunEnded_Listener
	 * run ended (log data from logger, not snapshot)
	 */
	@Override
	public void onRunEnded() {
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
				// The chart type follows the sampling type of the newest folder, while the x-axis
				// bounds below come from this fragment's own folder; the two may differ when
				// folderIndex is not the last folder.
				if(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingType() == 3) {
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
				// Integer division gives the average entry count per data set, e.g. 300 entries
				// over 3 sets shows 100 x units at once. The zero check guards against division by
				// zero.
				if(dataSetCount != 0)
					mChart.setVisibleXRangeMaximum(visibleEntryCount / dataSetCount);

				MiLABXDataFolder xFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXChartFragment.this.folderIndex);
				if(xFolder != null) {
					float xMaxValue = 10.0f;
					// Falls back to a 10-unit x range when the first branch has no samples yet.
					// get(0) assumes the folder has at least one branch.
					if(xFolder.getDataBranches().get(0).getSensorData().size() != 0)
						xMaxValue = xFolder.getXMaxValue();
					float xMinValue = xFolder.getXMinValue();

					mChart.setHighlightPerTapEnabled(true);
					mChart.getXAxis().setForceLabelsEnabled(true);

					unsubscribeAll();
					if (!xFolder.isEmpty()) {
						// Unlike the guarded call above, this divides without checking; it is
						// reached only for a non-empty folder, which is expected to have at least
						// one data set.
						mChart.setVisibleXRangeMaximum(visibleEntryCount / data.getDataSets().size());
						// Fixed bounds are applied only for the default time x-axis; a
						// sensor-based x-axis keeps the range computed by the chart.
						if(xFolder.getXAxisSensorId() == EnumSensors.EMPTY && xFolder.getXAxisSensorId() == EnumSensors.EMPTY) {
							mChart.getXAxis().setAxisMinimum(xMinValue);
							mChart.getXAxis().setAxisMaximum(xMaxValue);
						}
						// fitScreen runs after the axis bounds are set so the zoom is reset
						// against the new limits.
						mChart.fitScreen();
					}
				}

				setShareToCompareButtonVisible();
			} finally {
				if (mContentView != null) {
					// Posted rather than called directly so the dropdown update runs after the
					// current layout pass.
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
				mChart.setDrawLineModeOn(false);
				BarLineScatterCandleBubbleData data;
				// Sampling type 3 is timed sampling, which is drawn as bars; any other type is
				// drawn as lines.
				if (MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1).getSamplingType() == 3) {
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
					// Uses the folder's own max x only when there are branches and at least one
					// sample; otherwise keeps the 10-unit default.
					if (xFolder.getDataBranches().size() > 0 && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getMaxSize() != 0)
						xMaxValue = xFolder.getXMaxValue();
					float xMinValue = xFolder.getXMinValue();

					int dataSetCount = data.getDataSets().size();
					// Axis bounds and fitScreen are applied only when data sets exist, which also
					// avoids dividing by zero.
					if (dataSetCount != 0) {
						mChart.setVisibleXRangeMaximum(visibleEntryCount / dataSetCount);
						// With a time x-axis the range starts at zero. For a sensor x-axis, a 25%
						// margin is added on each side, e.g. 4..8 becomes 3..10.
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

					// Live updates are dropped once the run is stopped, so the chart is not
					// redrawn with late packets.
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
}
