/*
 * Draws the active experiment's data branches on one combined chart: lines split over left and
 * right y axes, grouped bars for event-based sampling, or a prediction view where the user draws a
 * dashed guess line. Logger callbacks and data-manager notifications almost all end in resetYAxis,
 * which refills mLeftAxisList and mRightAxisList from the active folder's branches. One of the
 * ChartHandler builders then turns those two lists into chart data sets, axis ranges and labels.
 * Two swipe list views show the same lists so the user can hide, highlight or move a branch and
 * rebuild the chart. Chart cursors are copied into the experiment's default function props and
 * announced as notifications. Observers are added in onCreate, logger listeners in onCreateView,
 * and all of them are removed in onDestroy.
 */
package fourier.milabx.workspace.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.AxisBase;
import fourier.chart.components.XAxis;
import fourier.chart.components.YAxis;
import fourier.chart.data.BarData;
import fourier.chart.data.BarDataSet;
import fourier.chart.data.CombinedData;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.formatter.IAxisValueFormatter;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.listener.ChartTouchListener;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawLineChartTouchListener;
import fourier.chart.utils.ColorTemplate;
import fourier.chart.utils.MPPointD;
import fourier.chart.utils.Utils;
import fourier.libui.segment.SegmentedGroup;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.swipe.SwipeMenu;
import fourier.libui.swipe.SwipeMenuCreator;
import fourier.libui.swipe.SwipeMenuItem;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.libui.textview.VerticalTextView;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataFolder;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.SensorData;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;
import fourier.milabx.workspace.fragments.data.CursorSelectionData;
import fourier.milabx.workspace.fragments.views.LineChartMarker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ChartFragment extends Fragment implements
			LoggerEventHandler.onSensorDidSelected_Listener,
			FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener,
			OnChartGestureListener,
			OnChartValueSelectedListener,
			LoggerEventHandler.onStatusArrived_Listener,
			LoggerEventHandler.onComFailed_Listener,
			LoggerEventHandler.onGoodByeSent_Listener,
			LoggerEventHandler.onRunStarted_Listener,
			LoggerEventHandler.onRunEnded_Listener,
			LoggerEventHandler.onShuttingDown_Listener,
			LoggerEventHandler.onStopAck_Listener,
			LoggerEventHandler.onDataPacketArrived_Listener,
			LoggerEventHandler.onTimingPacketArrived_Listener,
			LoggerEventHandler.onTimingRunAcked_Listener {
	/**
	 * Used only as a prefix in the debug log lines of onRunStarted and onDataPacketArrived.
	 */
	static final String TAG = ChartFragment.class.getName();
	
	/**
	 * The logger events this fragment subscribes to, one for each communication callback it
	 * implements. The same array is passed to registerCommunicationListener in onCreateView and to
	 * unregisterCommunicationListener in onDestroy, so adding an event here covers both calls.
	 */
	LoggerEventHandler.LoggerEvent[] communicationEvents = {
			LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_RUN_ENDED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_RUN_STARTED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_SHUTTING_DOWN_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_STOP_ACK_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_TIMING_PACKET_ARRIVED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_TIMING_RUN_ARRIVED_EVENT
	};
	
	/**
	 * Sensor selection is the only user event handled; it reaches onSensorDidSelected, which
	 * reshapes the chart only while the active folder is still empty.
	 */
	LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = {
			LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED
	};

	/**
	 * Root of the inflated layout. The observers, builders and title setters look up child views
	 * through it, so they rely on onCreateView having run first.
	 */
	private View mContentView;
	private CombinedChart mChart;
	/**
	 * Both are loaded from asset fonts in onCreateView; the chart builders apply mTfLight to every
	 * axis they configure.
	 */
	private Typeface mTfRegular;
	private Typeface mTfLight;
	
	private ImageButton mRightAxisSettingsButton;
	private ImageButton mLeftAxisSettingsButton;
	private SegmentedGroup mLeftSegmentedGroup;
	private SegmentedGroup mRightSegmentedGroup;
	private SwipeMenuListView mRightAxisListView;
	private SwipeMenuListView mLeftAxisListView;
	/**
	 * Replaced with a new adapter each time setRightYAsixListAdapter or setLeftYAsixListAdapter
	 * runs; prediction mode sets the right one, and sometimes both, to null together with the
	 * list's adapter and menu creator.
	 */
	private ListViewAdapter mRightAxisListViewAdapter;
	private ListViewAdapter mLeftAxisListViewAdapter; 
	/**
	 * Hint shown by predictionChart. It is hidden again once the first branch already has a
	 * prediction line, when onStartAction creates one, or when a bar or line chart is built.
	 * predictionChart tints it with the first left branch's colour.
	 */
	private LinearLayout mPredictionMessage;
	/**
	 * Holds the manual grab button. lineChart and dummyLineChart show it only for manual sampling
	 * and enable the button only while a run is going; predictionChart and barChart make it
	 * invisible.
	 */
	private LinearLayout mManualSamplingLayout;
	/**
	 * Acts only while the active folder holds no data. A chart that already shows recorded samples
	 * is not rebuilt when preferences change. In the empty case both settings panels close, and
	 * the axis lists and chart are rebuilt for the new sampling type.
	 */
	private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty()) {
	    		mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
				mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);

				resetYAxis();
				// Event-based sampling is drawn as bars; every other sampling type is drawn as
				// lines.
				if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
				{
					ChartHandler.barChart(ChartFragment.this, true);
				}
				else
				{
					ChartHandler.lineChart(ChartFragment.this, true);
				}
	    	}
	    }
	};

	/**
	 * Installed on the chart in onCreateView. predictionChart hands it the first left branch's
	 * prediction data set, so drawing continues an existing line rather than starting a second
	 * one.
	 */
	private OnDrawPredicationListener mDrawPredicationListener = new OnDrawPredicationListener();
	/**
	 * Turns finger movement into entries of a dashed prediction line on the first left axis.
	 * ACTION_DOWN creates the data set on demand and decides whether drawing is allowed.
	 * ACTION_MOVE appends a point at the finger, or trims points lying to the right of it when the
	 * finger moves back.
	 */
	class OnDrawPredicationListener extends OnDrawLineChartTouchListener
	{
		/**
		 * Stays null until onStartAction creates a data set or predictionChart passes in the
		 * branch's existing one, which may itself be null.
		 */
		ILineDataSet mPredictionDataSet = null;

		public OnDrawPredicationListener()
		{
		}

		public void setPredictionDataSet(ILineDataSet predictionDataSet)
		{
			mPredictionDataSet = predictionDataSet;
		}
		
		/**
		 * On the first touch with no prediction set, creates an empty one and attaches it to the
		 * first left branch. That way getYLeftMin/getYLeftMax and later rebuilds include it. The
		 * set is styled as a thick dashed line in the branch's colour and added to the chart's
		 * current line data. This requires mLeftAxisList to be non-empty and the chart to hold
		 * line data.
		 */
		void onStartAction()
		{
			LineData data = mChart.getCombinedData().getLineData();
			
			if (mPredictionDataSet == null)
			{
				ArrayList<Entry> values = new ArrayList<Entry>();
				mPredictionDataSet = new LineDataSet(values, null);
				
				mLeftAxisList.get(0).setPredictionDataSet((LineDataSet)mPredictionDataSet);
				((LineDataSet) mPredictionDataSet).setMode(LineDataSet.Mode.LINEAR);
				((LineDataSet) mPredictionDataSet).setLineWidth(5f);
				((LineDataSet) mPredictionDataSet).enableDashedLine(10f, 10f, 0f);
				((LineDataSet) mPredictionDataSet).setColor(mLeftAxisList.get(0).getPlotColor());

				data.addDataSet(mPredictionDataSet);
				
				mPredictionMessage.setVisibility(View.GONE);
			}
		}

		
		/**
		 * Set only on an ACTION_DOWN that finds the prediction set empty. Once the set has points,
		 * later strokes keep whatever value the first stroke left here.
		 */
		boolean mbCanDrawLine = false;
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Masking strips the pointer-index bits, so the cases below match the action even when
			// several fingers are down.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				{
					event.getPointerCount();
				}
				break;
			case MotionEvent.ACTION_DOWN: 
				{
					onStartAction();
					// Converts the touch position into chart values with the first left axis's
					// transformer, which is the axis the prediction line belongs to.
					MPPointD touchPoint = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getValuesByTouchPoint(event.getX(), event.getY());
					if (mPredictionDataSet.getEntryCount() == 0)
					{
						// Both points are taken at the touched y value, so only their horizontal
						// pixel distance matters. For example, a touch 15 px right of x = 0 allows
						// drawing, a touch 25 px right of it does not, and any touch left of x = 0
						// is refused.
						MPPointD touchPointInPixel= mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getPixelForValues((float)touchPoint.x, (float)touchPoint.y);
						MPPointD startPointInPixel= mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getPixelForValues(0, (float)touchPoint.y);
						// a line may only start near the y axis
						if (touchPoint.x < 0 || touchPointInPixel.x - startPointInPixel.x > 20)
							mbCanDrawLine = false;
						else
							mbCanDrawLine = true;
					}
					
				}
				break;
			case MotionEvent.ACTION_MOVE: 
				{
					if (mbCanDrawLine)
					{
						MPPointD touchPoint = mChart.getTransformer(YAxis.AxisDependency.LEFT, 0).getValuesByTouchPoint(event.getX(), event.getY());
						int entryCount = mPredictionDataSet.getEntryCount();
						// If the last stored point lies right of the finger, the user has dragged
						// backwards. For example, with points at x = 1, 2 and 3, moving to x = 2.5
						// removes the point at 3 and adds nothing. Moving to x = 4 instead appends
						// (4, y).
						if (entryCount != 0 && mPredictionDataSet.getEntryForIndex(mPredictionDataSet.getEntryCount() - 1).getX() > touchPoint.x)
						{
							// Walks from the end. Each removal deletes an entry with an index at
							// or above the current one, so the indices still to be visited stay
							// valid.
							for (int i = entryCount - 1; i >= 0; i--)
							{
								Entry e = mPredictionDataSet.getEntryForIndex(i);
								if (e.getX() > touchPoint.x)
								{
									mPredictionDataSet.removeEntry(e);
								}
							}
						}
						else
						{
							mPredictionDataSet.addEntry(Entry.getInstance((float)touchPoint.x, (float)touchPoint.y));
						}
						// notifyDataSetChanged makes the chart recompute its data bounds before
						// invalidate redraws it with the changed entries.
						mChart.notifyDataSetChanged();
						mChart.invalidate();
					}
				}
				break;
			default:
				break;
			}
			// Every action, including the ones ignored above, is reported as handled.
			return true;
		}

		
		void onEndAction()
		{
		}
	};
	/**
	 * Chooses a bar-only or line-only draw order in onCreateView and dummyLineChart.
	 * ChartHandler's bar and line builders set their own draw order regardless of this field.
	 */
	private boolean mIsBarGraph = false;

	
	/**
	 * Holds an EnumPlotType ordinal set by the segmented groups. The builders read it back on
	 * every rebuild, so the chosen style survives resetYAxis and chart rebuilds.
	 */
	private int leftAxisPlotStyle = EnumPlotType.eLine.ordinal();
	private int rightAxisPlotStyle = EnumPlotType.eLine.ordinal();

	
	/**
	 * Branches plotted on each side, in display order. The first entry labels its axis and uses
	 * axis index 0. resetYAxis clears and refills both lists. The list adapters keep references to
	 * these same LinkedList objects, so their rows follow the lists' current contents.
	 */
	private LinkedList<DataBranch> mLeftAxisList = new LinkedList<>();
	private LinkedList<DataBranch> mRightAxisList = new LinkedList<>();
	
	/**
	 * Visible window frame captured when the view is created; the layout listener compares later
	 * frames against its height.
	 */
	Rect mVisibleRect = new Rect();
	
	/**
	 * Starting prediction puts every branch on the left axis (resetYAxis) and builds the drawing
	 * chart. It removes the right list's adapter and swipe menu, leaving no right-axis actions,
	 * and opens the left settings panel. Cursors are cleared and tap highlighting is turned off.
	 */
	private Observer mObserver_ExperimentPredictionDidStartNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	resetYAxis();
			ChartHandler.predictionChart(ChartFragment.this, true);
			mRightAxisListViewAdapter = null;
			mRightAxisListView.setAdapter(null);
			mRightAxisListView.setMenuCreator(null);
			mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
			mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
			
			mChart.highlightValues(null);
			mChart.setHighlightPerTapEnabled(false);
	    }
	};
	/**
	 * Cancelling prediction returns to an ordinary line chart with both settings panels closed and
	 * cursors cleared.
	 */
	private Observer mObserver_ExperimentPredictionDidCanceledtNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	resetYAxis();
			ChartHandler.lineChart(ChartFragment.this, true);
			mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
			mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
			mChart.highlightValues(null);
			mChart.setHighlightPerTapEnabled(false);
	    }
	};
	/**
	 * Like the start observer, but both list adapters are rebuilt instead of the right one being
	 * removed, so both settings lists stay usable after the prediction has run.
	 */
	private Observer mObserver_ExperimentPredictionDidRunNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	resetYAxis();
			ChartHandler.predictionChart(ChartFragment.this, true);
			mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
			mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
			
			mChart.highlightValues(null);
			mChart.setHighlightPerTapEnabled(false);
				
	    	setRightYAsixListAdapter();
			setLeftYAsixListAdapter();
	    }
	};
	/**
	 * A new experiment starts with no cursors. Each index is set to -1, the value this class uses
	 * for "nothing selected", before the chart is rebuilt.
	 */
	private Observer mObserver_NewExperimentNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	
	    	FunctionSettingsTemplate.DefaultFunctionProps functionProps = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();
	    	
	    	functionProps.branch1Index = -1;
	    	functionProps.branch2Index = -1;
	    	functionProps.startIndex = -1;
	    	functionProps.endIndex = -1;
	    	
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	// Only a saved experiment that reports it needs a reset has its cursor indexes cleared
	    	// and its chart rebuilt; otherwise the notification is ignored.
	    	if (DataManager.sharedInstance().getActiveExperiment() != null &&
					DataManager.sharedInstance().getActiveExperiment().getIsNeedReset() == true) {
		    	FunctionSettingsTemplate.DefaultFunctionProps functionProps = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();

		    	functionProps.branch1Index = -1;
		    	functionProps.branch2Index = -1;
		    	functionProps.startIndex = -1;
		    	functionProps.endIndex = -1;
	    	
			notifyDataSetChanged();
	    	}
	    }
	};
	private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			// Each archive notification below leads to the same full rebuild from whatever folder
			// is active afterwards.
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_ErrorLoadFolderFromArchiveNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_LoadExternalExperimentNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_DataBranchValueWasChangedNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	// Clears both cursor slots in the chart's own highlight array, in place, before the
	    	// rebuild so no cursor points at an entry whose value has changed. This relies on a
	    	// non-null array having at least two slots.
	    	Highlight[] highlights = mChart.getHighlighted();
	    	if(highlights != null) {
	    		highlights[0] = null;
	    		highlights[1] = null;
	    	}
	    	
			notifyDataSetChanged();
	    }
	};
	private Observer mObserver_DataBranchValueWasSelectedNotification = new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
	    	
	    	// A CursorSelectionData argument places a cursor on the chosen sample. A null argument
	    	// only clears the cursors. Any other argument just falls through to the chart refresh
	    	// at the end.
	    	if (arg != null && arg instanceof CursorSelectionData) {
				CursorSelectionData data = (CursorSelectionData)arg;
	    	
		    	// Bar charts (type 3) skip cursor placement. The highlight uses the position of the
		    	// branch's line data set in the chart as its data set index.
		    	if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
		    	{
			    	Highlight[] highlights = mChart.getHighlighted();
			    	if(highlights != null) {
			    		highlights[0] = null;
			    		highlights[1] = null;
			    	}
			    	
					int leftaxisIndex = mLeftAxisList.indexOf(data.getBranch());
					int rightaxisIndex = mRightAxisList.indexOf(data.getBranch());
					// The branch is looked up in the left list first; if it is not there, its
					// right-list index is used with the right axis.
					int axisIndex = leftaxisIndex >= 0 ? leftaxisIndex : rightaxisIndex;
					YAxis.AxisDependency axisDependency = leftaxisIndex >= 0 ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT;
			    	
					float x = data.getBranch().getData().getAt(data.getFirstCursor()).getX();
					float y = data.getBranch().getData().getAt(data.getFirstCursor()).getY();
			    	
					mChart.getPixelForValues(x, y, axisDependency, axisIndex);
			    
					// The data set index is the branch's position among the chart's line data
					// sets. That order is the order the builder added them: left branches, each
					// followed by any prediction set, then right branches.
					int dataSetIndex = mChart.getCombinedData().getLineData().getDataSets().indexOf(data.getBranch().getData().getLineDataSet());
					Highlight highLight = new Highlight(x, y, dataSetIndex);
					highLight.setDataIndex(0);
					highLight.setDataSetIndex(dataSetIndex);
					mChart.highlightValue(highLight);
		    	}
		    	
				notifyDataSetChanged();
	    	}
	    	else if (arg == null) {
		    	Highlight[] highlights = mChart.getHighlighted();
		    	if(highlights != null) {
		    		highlights[0] = null;
		    		highlights[1] = null;
		    	}
	    	}
	    	
	    	// Runs for every argument, including ones neither branch above handled.
	    	mChart.notifyDataSetChanged();
	    }
	};

	
	/**
	 * Both parameters are ignored; the fragment is created with no arguments bundle.
	 */
	public static ChartFragment newInstance(String param1, String param2) {
		ChartFragment fragment = new ChartFragment();
		return fragment;
	}
	/**
	 * Toggles a branch's visibility. If it is the first row of its axis list, it is swapped with
	 * the first branch whose data reports visible, so a shown branch leads the list and labels the
	 * axis. For example, hiding A in [A, B(hidden), C] gives index 2 from indexOfNextVisible, and
	 * the list becomes [C, B, A]. Both y ranges are then recomputed with padding.
	 */
	private void showBranch(DataBranch branch) {
		branch.setVisibility(!branch.getVisibility());
		if (branch.getData().getAxisDependency() == YAxis.AxisDependency.LEFT)
		{
			int firstIndex = mLeftAxisList.indexOf(branch);
			int secondIndex = indexOfNextVisible(YAxis.AxisDependency.LEFT);
			if (firstIndex == 0)
			{
				Collections.swap(mLeftAxisList, firstIndex, secondIndex);
			}
			
			setLeftYAsixListAdapter();
		}
		else
		{
			int firstIndex = mRightAxisList.indexOf(branch);
			int secondIndex = indexOfNextVisible(YAxis.AxisDependency.RIGHT);
			if (firstIndex == 0)
			{
				Collections.swap(mRightAxisList, firstIndex, secondIndex);
			}
			
			setRightYAsixListAdapter();
		}
		

		YAxis yLeftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT, 0);
		if (yLeftAxis != null)
		{
			float yMin = getYLeftMin();
			float yMax = getYLeftMax();

			// A flat range would give the axis zero height, so it is widened by one unit on each
			// side.
			if (yMin == yMax)
			{
				yMin -= 1;
				yMax += 1;
			}
			// Each end is pushed out by 10% of its own magnitude. For example, data from 10 to 50
			// gives an axis from 9 to 55. Data at 0 only, widened above to -1 and 1, gives -1.1 to
			// 1.1. A minimum of -20 becomes -22.
			yLeftAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
			yLeftAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
		}

		
		YAxis yRightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT, 0);
		// Skipped when no branch is on the right. getYRightMin and getYRightMax on an empty list
		// return their starting values, Float.MAX_VALUE and -Float.MAX_VALUE.
		if (yRightAxis != null && mRightAxisList.size() > 0)
		{
			float yMin = getYRightMin();
			float yMax = getYRightMax();
			 
			if (yMin == yMax)
			{
				yMin -= 1;
				yMax += 1;
			}
			
			yRightAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
			yRightAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
		}

		
		mChart.invalidate();
	}

	/**
	 * Builds a new adapter over mLeftAxisList and a new menu creator, so rows and swipe menus
	 * reflect the list's current order and each branch's visibility and highlight flags.
	 */
	private void setLeftYAsixListAdapter() {
		mLeftAxisListViewAdapter = new ListViewAdapter(getActivity().getApplicationContext(), mLeftAxisList, YAxis.AxisDependency.LEFT);
		mLeftAxisListView.setAdapter(mLeftAxisListViewAdapter);
		SwipeMenuCreator creator = setMennuCreator4LeftYAxis();
		mLeftAxisListView.setMenuCreator(creator);
		mLeftAxisListViewAdapter.notifyDataSetChanged();
	}

	private void setRightYAsixListAdapter() {
		mRightAxisListViewAdapter = new ListViewAdapter(getActivity().getApplicationContext(), mRightAxisList, YAxis.AxisDependency.RIGHT);
		mRightAxisListView.setAdapter(mRightAxisListViewAdapter);
		SwipeMenuCreator creator = setMennuCreator4RightYAxis();
		mRightAxisListView.setMenuCreator(creator);
		mRightAxisListViewAdapter.notifyDataSetChanged();
	}
	/**
	 * Toggles the branch's highlight flag. It rebuilds only the list of the branch's own axis,
	 * which changes the colour of its Highlight menu item, then redraws the chart.
	 */
	private void highlightBranch(DataBranch branch) {
		branch.setHighlighted(!branch.getHighlighted());
		if (branch.getData().getAxisDependency() == YAxis.AxisDependency.LEFT){
			setLeftYAsixListAdapter();
		}
		else{
			setRightYAsixListAdapter();
		}
		mChart.invalidate();
	}

	/**
	 * Moves the branch to the end of the other axis list and switches its SensorData to that axis.
	 * Both lists and the line chart are then rebuilt from the lists as they now stand. The next
	 * resetYAxis reassigns sides by its own alternation, so the move lasts only until then.
	 */
	private void movetoBranch(DataBranch branch) {
		SensorData sensorData = branch.getData();
		if (sensorData.getAxisDependency() == YAxis.AxisDependency.LEFT) {
			mLeftAxisList.remove(branch);
			mRightAxisList.add(branch);

			sensorData.setAxisDependency(YAxis.AxisDependency.RIGHT);
		} else {
			mRightAxisList.remove(branch);
			mLeftAxisList.add(branch);

			sensorData.setAxisDependency(YAxis.AxisDependency.LEFT);
		}

		setLeftYAsixListAdapter();
		setRightYAsixListAdapter();
		ChartHandler.lineChart(this, true);
	}

	/**
	 * Refreshes the chart whenever the fragment becomes visible to the user, which needs mChart
	 * from onCreateView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			mChart.notifyDataSetChanged();
		}
	}

	private void setasXaxisBranch(DataBranch branch) {
		branch.getData().getAxisDependency();
	}

	/**
	 * Builds the swipe actions for one right-axis row, in this order. Show/hide appears when the
	 * branch has samples and the left axis holds at least two branches. Highlight appears when the
	 * branch has samples and is visible. Move-to-left and set-as-X appear when it is visible. The
	 * click handlers match items by title, so these titles must stay distinct strings.
	 */
	private SwipeMenuCreator setMennuCreator4RightYAxis() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu, int position) {
				boolean isEnabled;
				DataBranch item = mRightAxisList.get(position);
				// Only a branch with at least one recorded sample gets the show/hide and highlight
				// items.
				isEnabled = item.getData().size() != 0 ? true : false;
				
				if (isEnabled && mLeftAxisList.size()>=2) {
					SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
					openItem.setEnabled(isEnabled);
					openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
					if (item.getVisibility() == true)
						openItem.setTitle(getString(R.string.hide));
					else
						openItem.setTitle(getString(R.string.show));
					openItem.setTitleSize(16);
					openItem.setTitleColor(Color.WHITE);
					
					// Items are 80 dp wide, converted to pixels for the current screen by
					// AppUtils.dp2px.
					int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
					openItem.setWidth(width); 

					menu.addMenuItem(openItem);
				}
				if (isEnabled && item.getVisibility()) {
					SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
					openItem.setEnabled(isEnabled);
					if (item.getHighlighted() == true)
						openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
					else
						openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_off_item_color)));
					openItem.setTitle(getString(R.string.highlight));
					openItem.setTitleSize(16);
					openItem.setTitleColor(Color.WHITE);
					int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
					openItem.setWidth(width); 
					
					menu.addMenuItem(openItem);
				}
				if (item.getVisibility()) {
					SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
					openItem.setEnabled(true);
					openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.move_to_item_color)));
					openItem.setTitle(getString(R.string.moveToLeftYAxis));
					openItem.setTitleSize(16);
					openItem.setTitleColor(Color.WHITE);
					int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
					openItem.setWidth(width); 

					menu.addMenuItem(openItem);
				}
				if (item.getVisibility()) {
					SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
					openItem.setEnabled(true);
					openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.set_as_x_item_color)));
					openItem.setTitle(getString(R.string.setAsXAxis));
					openItem.setTitleSize(16);
					openItem.setTitleColor(Color.WHITE);
					int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
					openItem.setWidth(width); 

					menu.addMenuItem(openItem);
				}
			}
		};
		return creator;
	}

	/**
	 * Builds the swipe actions for one left-axis row. When fewer than two left branches are
	 * visible, only hidden ones get a Show item, so the last visible branch cannot be hidden.
	 * Moving right and set-as-X need at least two visible left branches and a visible row. For
	 * example, with three branches and one visible, the visible one gets only Highlight and each
	 * hidden one with samples gets Show.
	 */
	private SwipeMenuCreator setMennuCreator4LeftYAxis() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu, int position) {

				boolean isEnabled;
				DataBranch item = mLeftAxisList.get(position);
				isEnabled = item.getData().size() != 0 ? true : false;
				
				if (isEnabled && mLeftAxisList.size()>=2) {
					// keep at least one branch visible on the left axis
					if( numberOfVisibleBranchesInYLeftAxis() < 2)
					{
						if (item.getVisibility() == false) {
							SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
							openItem.setEnabled(true);
							openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
							if (item.getVisibility() == true)
								openItem.setTitle(getString(R.string.hide));
							else
								openItem.setTitle(getString(R.string.show));
							openItem.setTitleSize(16);
							openItem.setTitleColor(Color.WHITE);
						
							int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
							openItem.setWidth(width); 
						
							menu.addMenuItem(openItem);
						}
					}
					else
					{
						SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
						openItem.setEnabled(true);
						openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
						if (item.getVisibility() == true)
							openItem.setTitle(getString(R.string.hide));
						else
							openItem.setTitle(getString(R.string.show));
						openItem.setTitleSize(16);
						openItem.setTitleColor(Color.WHITE);
					
						int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
						openItem.setWidth(width); 
					
						menu.addMenuItem(openItem);
					}
				}
				if (isEnabled && item.getVisibility()) {
					SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
					openItem.setEnabled(true);
					if (item.getHighlighted() == true)
						openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
					else
						openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_off_item_color)));
					openItem.setTitle(getString(R.string.highlight));
					openItem.setTitleSize(16);
					openItem.setTitleColor(Color.WHITE);
					int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
					openItem.setWidth(width); 

					menu.addMenuItem(openItem);
				}
				if (numberOfVisibleBranchesInYLeftAxis() > 1){
					if (numberOfVisibleBranchesInYLeftAxis() >= 2 && item.getVisibility()) {
						SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
						openItem.setEnabled(true);
						openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.move_to_item_color)));
						openItem.setTitle(getString(R.string.moveToRightYAxis));
						openItem.setTitleSize(16);
						openItem.setTitleColor(Color.WHITE);
						int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
						openItem.setWidth(width); 

						menu.addMenuItem(openItem);
					}
					if (numberOfVisibleBranchesInYLeftAxis() >= 2 && item.getVisibility()) {
						SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
						openItem.setEnabled(true);
						openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.set_as_x_item_color)));
						openItem.setTitle(getString(R.string.setAsXAxis));
						openItem.setTitleSize(16);
						openItem.setTitleColor(Color.WHITE);
						int width = AppUtils.dp2px(80, getActivity().getApplicationContext());
						openItem.setWidth(width); 
	
						menu.addMenuItem(openItem);
					}
				}

			}
		};
		return creator;
	}
	
	/**
	 * Subscribes each observer to its notification name. onDestroy removes every one of them under
	 * the same name, so a new observer must be added in both places.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), mObserver_DataBranchValueWasSelectedNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorLoadFolderFromArchiveNotification.toString(), mObserver_ErrorLoadFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mContentView = inflater.inflate(R.layout.fragment_chart, container, false);

		mContentView.getWindowVisibleDisplayFrame(mVisibleRect);
		
		// When the visible window height changes after a layout pass, the chart is told its data
		// changed so it re-measures. A layout change that keeps the same visible height does
		// nothing.
		mContentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Rect r = new Rect();
				mContentView.getWindowVisibleDisplayFrame(r);

				if (r.height() == mVisibleRect.height()) {
					
				}
				else {
					mChart.notifyDataSetChanged();
				}
			}
		});
		
		// Toggles the right settings panel. Opening it closes the left one, so at most one panel
		// is open, and rebuilds the right list so it shows the current branches.
		mRightAxisSettingsButton = (ImageButton) mContentView.findViewById(R.id.right_axis_settings);
		mRightAxisSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mContentView.findViewById(R.id.chart_right_axis_settings).getVisibility() == View.VISIBLE)
					mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
				else {
					mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.VISIBLE);
					mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
					
					setRightYAsixListAdapter();
				}
				
			}
		});
		
		mLeftAxisSettingsButton = (ImageButton) mContentView.findViewById(R.id.left_axis_settings);
		mLeftAxisSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mContentView.findViewById(R.id.chart_left_axis_settings).getVisibility() == View.VISIBLE) {

					mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
				}
				else {
					mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
					mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);

					setLeftYAsixListAdapter();
				}
			}
		});
		
		mLeftSegmentedGroup = (SegmentedGroup)mContentView.findViewById(R.id.segmentedLeft);
		// Maps the checked button to a plot style, then applies the matching mode to every left
		// branch's line data set at once. An id outside the three cases keeps the previous style,
		// which is still reapplied.
		mLeftSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.Left_tools_line:
                        leftAxisPlotStyle =  EnumPlotType.eLine.ordinal();
                        break;
                    case R.id.left_tools_scatter:
                        leftAxisPlotStyle =  EnumPlotType.eScatter.ordinal();
                        break;
                    case R.id.left_tools_line_with_dots:
                        leftAxisPlotStyle =  EnumPlotType.eLineAndPoints.ordinal();
                        break;
                }
                
                for(DataBranch branch : mLeftAxisList)
        		{
        			LineDataSet dataSet = branch.getData().getLineDataSet();
        			
        			if (leftAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal())
        			{
            			dataSet.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
        			}
        			else if (leftAxisPlotStyle == EnumPlotType.eScatter.ordinal())
        			{
            			dataSet.setMode(LineDataSet.Mode.SCATTER);
        			}
        			else
        			{
            			dataSet.setMode(LineDataSet.Mode.LINEAR);
        			}
        		}

        		mChart.invalidate();
            }
        });

		mRightSegmentedGroup = (SegmentedGroup)mContentView.findViewById(R.id.segmentedRight);
		// Same as the left group, for the right-axis branches and rightAxisPlotStyle.
		mRightSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.right_tools_line:
                        rightAxisPlotStyle =  EnumPlotType.eLine.ordinal();
                        break;
                    case R.id.right_tools_scatter:
                        rightAxisPlotStyle =  EnumPlotType.eScatter.ordinal();
                        break;
                    case R.id.right_tools_line_with_dots:
                        rightAxisPlotStyle =  EnumPlotType.eLineAndPoints.ordinal();
                        break;
                }
                
                for(DataBranch branch : mRightAxisList)
        		{
        			LineDataSet dataSet = branch.getData().getLineDataSet();
        			
        			if (rightAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal())
        			{
            			dataSet.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
        			}
        			else if (rightAxisPlotStyle == EnumPlotType.eScatter.ordinal())
        			{
            			dataSet.setMode(LineDataSet.Mode.SCATTER);
        			}
        			else
        			{
            			dataSet.setMode(LineDataSet.Mode.LINEAR);
        			}
        		}

        		mChart.invalidate();
            }
        });
		
		mLeftAxisListView = (SwipeMenuListView) mContentView.findViewById(R.id.left_axis_listview);
		// Initial adapter over the shared left list; setLeftYAsixListAdapter replaces it whenever
		// the list's contents or flags change.
		mLeftAxisListViewAdapter = new ListViewAdapter(getActivity().getApplicationContext(), mLeftAxisList, YAxis.AxisDependency.LEFT);
		mLeftAxisListView.setAdapter(mLeftAxisListViewAdapter);
		
		SwipeMenuCreator creator = setMennuCreator4LeftYAxis();
		mLeftAxisListView.setMenuCreator(creator);
		
		// set OnMenuItemClickListener
		mLeftAxisListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

				// Actions are told apart by comparing the tapped item's title with the localized
				// strings. Show and Hide both call showBranch, which toggles. Both move titles
				// call movetoBranch, which always moves to the opposite axis. An unmatched title
				// returns false.
				DataBranch item = mLeftAxisList.get(position);
				if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.show))  || 0 ==menu.getMenuItem(index).getTitle().compareTo(getString(R.string.hide)) ) 
				{
					showBranch(item);
					return true;
				}
				else if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.highlight))) 
				{
					highlightBranch(item);
					return true;
				}
				else if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.moveToLeftYAxis)) || 0 ==menu.getMenuItem(index).getTitle().compareTo(getString(R.string.moveToRightYAxis)) ) 
				{
					movetoBranch(item);
					return true;
				}
				else if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.setAsXAxis))) 
				{
					setasXaxisBranch(item);
					return true;
				}
				
				return false;
			}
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
		mLeftAxisListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});
		
		// 	Right Axis config
		
		mRightAxisListView = (SwipeMenuListView) mContentView.findViewById(R.id.right_axis_listview);
		// The right list mirrors the left one: its own adapter, menu creator and click dispatch
		// over mRightAxisList.
		mRightAxisListViewAdapter = new ListViewAdapter(getActivity().getApplicationContext(), mRightAxisList, YAxis.AxisDependency.RIGHT);
		mRightAxisListView.setAdapter(mRightAxisListViewAdapter);
		
		SwipeMenuCreator creator1 = setMennuCreator4RightYAxis();
		mRightAxisListView.setMenuCreator(creator1);
		
		// set OnMenuItemClickListener
		mRightAxisListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				
				DataBranch item = mRightAxisList.get(position);
				
				if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.show))  || 0 ==menu.getMenuItem(index).getTitle().compareTo(getString(R.string.hide)) ) 
				{
					showBranch(item);
					return true;
				}
				else if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.highlight))) 
				{
					highlightBranch(item);
					return true;
				}
				else if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.moveToLeftYAxis)) || 0 ==menu.getMenuItem(index).getTitle().compareTo(getString(R.string.moveToRightYAxis)) ) 
				{
					movetoBranch(item);
					return true;
				}
				else if (0 == menu.getMenuItem(index).getTitle().compareTo(getString(R.string.setAsXAxis))) 
				{
					setasXaxisBranch(item);
					return true;
				}
				
				return false;
			}
		});
		
		mRightAxisListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			
			@Override
			public void onSwipeStart(int position) {
			}
			
			@Override
			public void onSwipeEnd(int position) {
			}
		});
		mRightAxisListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {

			@Override
			public void onMenuOpen(int position) {
			}

			@Override
			public void onMenuClose(int position) {
			}
		});
		mRightAxisListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				return false;
			}
		});
		mPredictionMessage =(LinearLayout) mContentView.findViewById(R.id.prediction_message);
		
		mTfRegular = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
		mTfLight = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Light.ttf");

		mManualSamplingLayout = (LinearLayout)mContentView.findViewById(R.id.manual_sampling_layout);
		// The grab button is wired only when the layout contains the manual sampling layout and
		// its button.
		if (mManualSamplingLayout != null) {
			ImageView manualGrabButton = (ImageView) mManualSamplingLayout.findViewById(R.id.manual_grab_button);
			if (manualGrabButton != null) {
				manualGrabButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each grab copies the newest streamed sample of every branch that has one
						// into its manual data, then rescales the y axes. The x axis is set to at
						// least 10 units.
						ArrayList<DataBranch> branches = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches();
						if (branches != null) {
							for (int i = 0; i < branches.size(); i++) {
								DataBranch branch = branches.get(i);
								
								// A grab appends the newest sample's x and y to the branch's
								// manual data. Branches with no samples yet are skipped.
								SensorData data = branch.getSensorData();
								
								if (data.size() > 0)
									branch.getManualSensorData().add(data.getAt(data.size() - 1).getX(), data.getAt(data.size() - 1).getY());
							}
						}

						YAxis yLeftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT, 0);
						if (yLeftAxis != null) {
							float yMin = getYLeftMin();
							float yMax = getYLeftMax();

							if (yMin == yMax) {
								yMin -= 1;
								yMax += 1;
							}
							yLeftAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
							yLeftAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
						}

						YAxis yRightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT, 0);
						if (yRightAxis != null && mRightAxisList.size() > 0) {
							float yMin = getYRightMin();
							float yMax = getYRightMax();

							if (yMin == yMax) {
								yMin -= 1;
								yMax += 1;
							}

							yRightAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
							yRightAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
						}

						// The x axis extends to at least 10. For example, a largest x of 3.2 gives
						// 0 to 10, and a largest x of 14 gives 14.
						float maxTime = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getXMaxValue();
						XAxis xAxis = mChart.getXAxis();
						xAxis.setAxisMaximum(Math.max(10.0f, maxTime));
						mChart.resetViewPortOffsets();
						mChart.invalidate();
					}

				});
			}
		}
		
		// Chart drag, zoom, double-tap zoom and highlight-by-drag are enabled. Gestures and value
		// selections come back to this fragment, and drawing touches go to the prediction
		// listener.
		mChart = (CombinedChart)mContentView.findViewById(R.id.chart);
        mChart.setLogEnabled(true);
        mChart.setOnChartGestureListener(this);
		mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setDoubleTapToZoomEnabled(true);
		mChart.setScaleEnabled(true);

		mChart.setDragDecelerationFrictionCoef(0.9f);
		mChart.setHighlightPerDragEnabled(true);
		mChart.setDrawBarShadow(false);
		mChart.setBackgroundColor(Color.WHITE);
        mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
		mChart.setOnChartValueSelectedListener(this);
		mChart.setOnDrawLineChartTouchListener(mDrawPredicationListener);

		if (mIsBarGraph)
			mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
						CombinedChart.DrawOrder.BAR
					});
		else
			mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
						CombinedChart.DrawOrder.LINE
					});

		// Listeners are registered only after every view exists, because their handlers use mChart
		// and mContentView. The final notifyDataSetChanged builds the first chart from the current
		// active folder.
		LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
		LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
		DataManager.sharedInstance().getActiveExperiment().registerFunctionCalcAsyncTaskListener(this);
		notifyDataSetChanged();

		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies the current orientation each time the fragment resumes, so the axis settings
		// buttons match it.
		handleConfigurationChangedEvent(getActivity().getResources().getConfiguration().orientation);
	}

	private void setChartTitle(String title) {
    	TextView textView = (TextView)mContentView.findViewById(R.id.chart_title);
    	if (textView != null) {
            textView.setText(title);
            textView.invalidate();
    	}
	}

	private void setYAxisTitle(String title, YAxis.AxisDependency axisDependency) {
		VerticalTextView textView;
		if (axisDependency == YAxis.AxisDependency.LEFT)
			textView = (VerticalTextView)mContentView.findViewById(R.id.chart_left_axis);
    	else
			textView = (VerticalTextView)mContentView.findViewById(R.id.chart_right_axis);
		if (textView != null) {
			textView.setText(title);
			textView.invalidate();
		}
	}

	/**
	 * In portrait both axis settings buttons are removed from the layout; in any other orientation
	 * they are shown.
	 */
	public void handleConfigurationChangedEvent(int configuration) {
		if (configuration == Configuration.ORIENTATION_PORTRAIT) {
			mLeftAxisSettingsButton.setVisibility(View.GONE);
			mRightAxisSettingsButton.setVisibility(View.GONE);
		}
		else {
			mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
			mRightAxisSettingsButton.setVisibility(View.VISIBLE);
		}
		mChart.invalidate();
	}
	
	/**
	 * The title argument is not used; the text is built from state. It starts with the time unit
	 * for mSamplingRateUnit. With both cursors set, it adds dx and dy as second minus first. With
	 * one cursor, it adds that cursor's x and y. The readouts appear only when no sensor is set as
	 * the x axis.
	 */
	private void setXAxisTitle (String title) {
		TextView textView = (TextView)mContentView.findViewById(R.id.chart_x_axis);
		if (textView != null) {
			Highlight[] highlights = mChart.getHighlighted();

			Resources resources = getActivity().getResources();
			StringBuffer buf = new StringBuffer();
			

			// -1 is the value checkXUnits stores after zooming into a per-second rate; the other
			// cases compare against EnumSamplingRateUnit ordinals. Each case passes a different
			// code to AppUtils.getTimeUnitString. Any other value adds no unit text.
			if (mSamplingRateUnit == -1) {
				buf.append(resources.getString(R.string.Time) + 
							" (" +
							AppUtils.getTimeUnitString(getActivity().getApplicationContext(), (short) 2) +
							") ");
			}
			else if (mSamplingRateUnit == EnumSamplingRateUnit.samplesPerSecond.ordinal()) {
				buf.append(resources.getString(R.string.Time) + 
							" (" +
							AppUtils.getTimeUnitString(getActivity().getApplicationContext(), (short) 3) +
							") ");
			}
			else if (mSamplingRateUnit == EnumSamplingRateUnit.samplesPerMinute.ordinal()) {
				buf.append(resources.getString(R.string.Time) +
							" (" +
							AppUtils.getTimeUnitString(getActivity().getApplicationContext(), (short) 4) +
							") ");
			}
			else if (mSamplingRateUnit == EnumSamplingRateUnit.samplesPerHour.ordinal()) {
				buf.append(resources.getString(R.string.Time) +
							" (" +
							AppUtils.getTimeUnitString(getActivity().getApplicationContext(), (short) 5) +
							") ");
			}
			
			
			if (highlights != null) {
				// The branch comes from the folder's branch list at the first cursor's data set
				// index, and its unit labels dy. For example, cursors at (2.0, 10) and (5.5, 4)
				// give dx=3.5 and dy=-6.0.
				if (highlights[0] != null && highlights[1] != null) {
				
					int dataSetIndex = highlights[0].getDataSetIndex();
					DataBranch branch =  DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getBranchAtIndex(dataSetIndex);
					if (branch != null) {
						if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY) {
							buf.append("dx=" + String.valueOf(highlights[1].getX() - highlights[0].getX()) + " (" + resources.getString(R.string.Sec_title) + ") ");
							buf.append("dy=" + String.valueOf(highlights[1].getY() - highlights[0].getY()) + " (" + branch.getBranchUnit() + ") ");
						}
					}
				}
				else if (highlights[0] != null || highlights[1] != null) {
					// Whichever slot holds the single cursor is used, and its branch supplies the
					// y unit.
					Highlight highlight = highlights[0] != null ? highlights[0] : highlights[1];
					int dataSetIndex = highlight.getDataSetIndex();
					DataBranch branch =  DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getBranchAtIndex(dataSetIndex);
					if (branch != null) {
						if (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY) {
							buf.append("x=" + String.valueOf(highlight.getX()) + " (" + AppUtils.getTimeUnitString(getActivity().getApplicationContext(), (short) 3) + ") ");
							buf.append("y=" + String.valueOf(highlight.getY()) + " (" + branch.getBranchUnit() + ") ");
						}
					}
				}
			}
			textView.setText(buf.toString());
			textView.invalidate();
		}
	}

	/**
	 * Undoes the registrations from onCreate and onCreateView. The function listener is removed
	 * from whichever experiment is active at this moment.
	 */
	public void onDestroy() {
		super.onDestroy();
		LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
		LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
		DataManager.sharedInstance().getActiveExperiment().unregisterFunctionCalcAsyncTaskListener(this);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), mObserver_DataBranchValueWasSelectedNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorLoadFolderFromArchiveNotification.toString(), mObserver_ErrorLoadFolderFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
		
		SystemUtils.GC();
	}
	
	/**
	 * The style fields store these constants' ordinals as ints and compare them against the same
	 * ordinals.
	 */
	enum EnumPlotType
	{
		eLine,
		eScatter,
		eLineAndPoints
	}

	/**
	 * An EnumSamplingRateUnit ordinal, or -1 after checkXUnits zooms into a per-second rate.
	 * lineChart and dummyLineChart reset it from the experiment rate, and setXAxisTitle reads it.
	 */
	private int mSamplingRateUnit = 0;
	/**
	 * Static, so it is shared by every instance. titleForxAxis multiplies each x label by it.
	 * checkXUnits sets it while zooming, and lineChart and dummyLineChart reset it to 1.
	 */
	static float mXValueMultiplier = 1.0f;

	/**
	 * Counts branches by their own visibility flag. The left menu creator uses the count to decide
	 * whether hiding or moving a branch is offered.
	 */
	int numberOfVisibleBranchesInYLeftAxis() {
		int visible = 0;
		for(DataBranch branch : mLeftAxisList) {
			if (branch.getVisibility() == true)
				visible ++;
		}
		return visible;
	}
	int numberOfVisibleBranchesInYRightAxis() {
		int visible = 0;
		for(DataBranch branch : mRightAxisList) {
			if (branch.getVisibility() == true)
				visible ++;
		}
		return visible;
	}
	

	/**
	 * Returns the smallest lower bound over visible left branches. An empty branch contributes its
	 * sensor minimum. A branch with data contributes its data minimum, or, when it has a
	 * prediction set, the lower of its sensor minimum and the prediction's minimum. For example,
	 * data minimum 3 plus an empty branch with sensor minimum -5 gives -5. With no visible branch
	 * the result stays Float.MAX_VALUE.
	 */
	float getYLeftMin() {
		float yMin = Float.MAX_VALUE;
		
		for(Iterator<DataBranch> it = mLeftAxisList.iterator(); it.hasNext(); ) {
			
			DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType();
			final DataBranch branch = it.next();
			final SensorData data = branch.getData();

			// Any branch without data ends the scan at once with 0, whatever earlier branches
			// contributed.
			if (data == null) {
				return 0;
			}
			if (!data.getVisibility())
				continue;

			if (data.size() == 0) {
				if (yMin > branch.getSensorMinimum() || yMin == Float.MAX_VALUE) {
					yMin = branch.getSensorMinimum();
				}
			}
			else {
				
				// While a prediction exists, the range covers the sensor's full lower bound rather
				// than the recorded data, leaving room to draw beyond the samples.
				if (branch.getPredictionDataSet() == null) {

					if (yMin > data.getMinY() || yMin == Float.MAX_VALUE) {
						yMin = data.getMinY();
					}
				}
				else {
					float min = Math.min(branch.getSensorMinimum(), branch.getPredictionDataSet().getYMin());
					if (yMin > min || yMin == Float.MAX_VALUE)
						yMin = min;
				}
			}

			// If the running value is still a sentinel or infinite after this branch, the branch's
			// sensor minimum replaces it so the axis gets a finite bound.
			if (yMin == Float.MAX_VALUE || yMin == -Float.MAX_VALUE || Float.isInfinite(yMin)) {
				yMin = branch.getSensorMinimum();
			}
		}
		
		return yMin;
	}

	
	/**
	 * Mirror of getYLeftMin for the upper bound, starting from -Float.MAX_VALUE. A branch without
	 * data ends the scan with 10.
	 */
	float getYLeftMax() {
		float yMax = -Float.MAX_VALUE;

		for(Iterator<DataBranch> it = mLeftAxisList.iterator(); it.hasNext(); ) {
			
			DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType();
			final DataBranch branch = it.next();
			final SensorData data = branch.getData();
			if (data == null) {
				return 10;
			}
			if (!data.getVisibility())
				continue;

			if (data.size() == 0) {
				if (yMax < branch.getSensorMaximum() || yMax == -Float.MAX_VALUE) {
					yMax = branch.getSensorMaximum();
				}
			}
			else {
				
				if (branch.getPredictionDataSet() == null) {
					if (yMax < data.getMaxY() || yMax == -Float.MAX_VALUE) {
						yMax = data.getMaxY();
					}
				}
				else {
					float max = Math.max(branch.getSensorMaximum(), branch.getPredictionDataSet().getYMax());
					if (yMax < max || yMax == -Float.MAX_VALUE)
						yMax = max;
				}
			}
			if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax)) {
				yMax = branch.getSensorMaximum();
			}
		}
		
		return yMax;
	}
	
	/**
	 * Same rules as getYLeftMin over the right list. There is no check for branches without data,
	 * so every right branch must have SensorData.
	 */
	float getYRightMin() {
		float yMin = Float.MAX_VALUE;
		
		for(Iterator<DataBranch> it = mRightAxisList.iterator(); it.hasNext(); ) {
			
			DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType();
			DataBranch branch = it.next();
			SensorData data = branch.getData();
			if (!data.getVisibility())
				continue;

			if (data.size() == 0) {
				if (yMin > branch.getSensorMinimum() || yMin == Float.MAX_VALUE) {
					yMin = branch.getSensorMinimum();
				}
			}
			else {
				
				if (branch.getPredictionDataSet() == null) {
					if (yMin > data.getMinY() || yMin == Float.MAX_VALUE) {
						yMin = data.getMinY();
					}
				}
				else {
					float min = Math.min(branch.getSensorMinimum(), branch.getPredictionDataSet().getYMin());
					if (yMin > min || yMin == Float.MAX_VALUE)
						yMin = min;
				}
			}
			if (yMin == Float.MAX_VALUE || yMin == -Float.MAX_VALUE || Float.isInfinite(yMin)) {
				yMin = branch.getSensorMinimum();
			}
		}

		return yMin;
	}

	/**
	 * Upper-bound counterpart of getYRightMin over the right list.
	 */
	float getYRightMax() {
		float yMax = -Float.MAX_VALUE;
		
		for(Iterator<DataBranch> it = mRightAxisList.iterator(); it.hasNext(); ) {
			
			DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType();
			DataBranch branch = it.next();
			final SensorData data = branch.getData();
			if (!data.getVisibility())
				continue;

			if (data.size() == 0) {
				if (yMax < branch.getSensorMaximum() || yMax == -Float.MAX_VALUE) {
					yMax = branch.getSensorMaximum();
				}
			}
			else {
				
				if (branch.getPredictionDataSet() == null) {
					if (yMax < data.getMaxY() || yMax == -Float.MAX_VALUE) {
						yMax = data.getMaxY();
					}
				}
				else {
					float max = Math.max(branch.getSensorMaximum(), branch.getPredictionDataSet().getYMax());
					if (yMax < max || yMax == -Float.MAX_VALUE) 
						yMax = max;
				}
			}
			if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax)) {
				yMax = branch.getSensorMaximum();
			}
		}
		
		return yMax;
	}

	
	/**
	 * Returns the index of the first branch whose data reports visible. If none is visible it
	 * returns size - 1, and -1 for an empty list. For example, [hidden, visible, visible] gives 1,
	 * and three hidden branches give 2.
	 */
	public int indexOfNextVisible(YAxis.AxisDependency axisDependency) {
		int idx = -1;
		if(axisDependency == YAxis.AxisDependency.LEFT) {
			for(DataBranch branch : mLeftAxisList) {

				if(!branch.getData().getVisibility())
					idx++;
				else
				{
					idx++;
					break;
				}
			}
		}
		else {
			for(DataBranch branch : mRightAxisList) {

				if(!branch.getData().getVisibility())
					idx++;
				else
				{
					idx++;
					break;
				}
			}
		}
		return idx;
	}

	/**
	 * Every status packet from the logger leads to a full chart rebuild.
	 */
	@Override
	public void onStatusArrived(CDeviceStatus n) {
		notifyDataSetChanged();
	}

	@Override
	public void onComFailed(EnumCommFailedReason n) {
	}
	
	@Override
	public void onGoodByeSent() {
		
	}

	/**
	 * Synchronized, like onDataPacketArrived, so the two do not run at the same time on this
	 * fragment. Snapshot runs leave the chart alone. Otherwise cursors are cleared and the chart
	 * is rebuilt for the sampling type. Tap highlighting stays off and forced x labels stay off
	 * until the run ends or stops.
	 */
	@Override
	public synchronized void onRunStarted() {
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
		{
			return;
		}
		
		Log.d("_OPT_", "[ " + TAG + " ]onRunStarted() --- START");
		FunctionSettingsTemplate.DefaultFunctionProps functionProps = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();
    	
    	functionProps.branch1Index = -1;
    	functionProps.branch2Index = -1;
    	functionProps.startIndex = -1;
    	functionProps.endIndex = -1;
    		
		resetYAxis();
		if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
		{
			ChartHandler.barChart(this, true);
		}
		else
		{
			ChartHandler.lineChart(this, true);	
		}
		mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
		mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
		mChart.highlightValues(null);
		mChart.setHighlightPerTapEnabled(false);

		mChart.getXAxis().setForceLabelsEnabled(false);
		Log.d("_OPT_", "[ " + TAG + " ]onRunStarted() --- END");
	}

	@Override
	public void onPreExecute() {
	}

	/**
	 * Rescales the axes as onDataPacketArrived does, except that the x maximum is max(10, largest
	 * x) without extra headroom. It calls notifyDataSetChanged on the chart instead of invalidate.
	 */
	@Override
	public void onTimingPacketArrived(CTimingInfo data) {
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
		{
			return;
		}
		YAxis yLeftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT, 0);
		if (yLeftAxis != null) {
			float yMin = getYLeftMin();
			float yMax = getYLeftMax();

			if (yMin == yMax) {
				yMin -= 1;
				yMax += 1;
			}
			yLeftAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
			yLeftAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
		}

		YAxis yRightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT, 0);
		if (yRightAxis != null && mRightAxisList.size() > 0) {
			float yMin = getYRightMin();
			float yMax = getYRightMax();

			if (yMin == yMax) {
				yMin -= 1;
				yMax += 1;
			}

			yRightAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
			yRightAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
		}

		float maxTime = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getXMaxValue();
		XAxis xAxis = mChart.getXAxis();
		xAxis.setAxisMaximum(Math.max(10.0f, maxTime));
    	mChart.resetViewPortOffsets();
    	mChart.notifyDataSetChanged();
 	}

	@Override
	public void doInBackground(float percent) {
	}

	/**
	 * Called when a function calculation finishes. The rebuild is posted with runOnUiThread
	 * because it touches views, and it needs the fragment to be attached so getActivity is
	 * non-null.
	 */
	@Override
	public void onPostExecute() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				resetYAxis();
				setChartTitle(ExperimentSharedPreferences.sharedInstance().getRate().toString() + " " + getString(R.string.archive_submenu_duration) + Float.toString(ExperimentSharedPreferences.sharedInstance().getDuration()));
				ChartHandler.lineChart(ChartFragment.this, true);
				setRightYAsixListAdapter();
				setLeftYAsixListAdapter();
			}
		});
	}
	
	
	/**
	 * At the end of a run the x axis is fitted to exactly 0 to the largest x, without the minimum
	 * of 10 or the headroom used while running. fitScreen undoes any zoom. Tap cursors and forced
	 * labels come back.
	 */
	@Override
	public void onRunEnded() {
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
		{
			return;
		}

		float maxTime = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getXMaxValue();
		mChart.getXAxis().setAxisMinimum(0f);
		mChart.getXAxis().setAxisMaximum(maxTime);
		mChart.fitScreen();
		setRightYAsixListAdapter();
		setLeftYAsixListAdapter();
		
		mChart.setHighlightPerTapEnabled(true);

		mChart.getXAxis().setForceLabelsEnabled(true);
	}
	
	@Override
	public void onShuttingDown() {
		notifyDataSetChanged();
	}

	/**
	 * Handled the same way as onRunEnded: fit the x range to the data, reset the zoom and
	 * re-enable cursors and forced labels.
	 */
	@Override
	public void onStopAck() {
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
		{
			return;
		}

		float maxTime = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getXMaxValue();
		mChart.getXAxis().setAxisMinimum(0f);
		mChart.getXAxis().setAxisMaximum(maxTime);
		mChart.fitScreen();
		setRightYAsixListAdapter();
		setLeftYAsixListAdapter();

		mChart.setHighlightPerTapEnabled(true);

		mChart.getXAxis().setForceLabelsEnabled(true);
	}
	
	/**
	 * The packet's contents are not read here; its arrival only triggers a rescale of the axes.
	 * Manual sampling is skipped because the grab button drives its updates. Snapshot runs are
	 * ignored too.
	 */
	@Override
	public synchronized void onDataPacketArrived(ArrayList<float[]> packet, int sample_count) {
		
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
		{
			return;
		}
		
		boolean manualSampling = (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE);
		if (manualSampling)
			return;
		
		Log.d("_OPT_", "[ " + TAG + " ]onDataPacketArrived()");
		
		YAxis yLeftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT, 0);
		if (yLeftAxis != null) {
			float yMin = getYLeftMin();
			float yMax = getYLeftMax();

			if (yMin == yMax) {
				yMin -= 1;
				yMax += 1;
			}
			yLeftAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
			yLeftAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
		}

		YAxis yRightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT, 0);
		if (yRightAxis != null && mRightAxisList.size() > 0) {
			float yMin = getYRightMin();
			float yMax = getYRightMax();

			if (yMin == yMax) {
				yMin -= 1;
				yMax += 1;
			}

			yRightAxis.setAxisMaximum(yMax + Math.abs(yMax) * 0.1f);
			yRightAxis.setAxisMinimum(yMin - Math.abs(yMin) * 0.1f);
		}
		
		float maxTime = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getXMaxValue();
		// Re-measures the chart with the content view's width and the chart's own height before
		// the new x range is applied.
		mChart.onSizeChanged(0, 0, mContentView.getWidth(), mChart.getHeight());
		XAxis xAxis = mChart.getXAxis();
		xAxis.setAxisMinimum(0);
		// Leaves 25% headroom so new samples do not reach the right edge at once. For example, a
		// largest x of 12 gives 15. A largest x of 6 gives 7.5, raised to the minimum of 10.
		xAxis.setAxisMaximum(Math.max(10.0f, maxTime * 1.25f));
    	mChart.resetViewPortOffsets();
    	mChart.invalidate();

	}

	/**
	 * Chooses the x label unit from the visible range. When both ends are below 1, labels switch
	 * to a smaller unit: a per-second rate multiplies by 1000 and stores -1. Per-minute and
	 * per-hour rates multiply by 60 and step down one unit. For example, a per-second range 0.2 to
	 * 0.8 is labelled 200 to 800. Any other range or rate uses multiplier 1.
	 */
	void checkXUnits(float[] range) {
		EnumSamplingRateUnit samplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate()).TimeInterval);
		
		ChartFragment.mXValueMultiplier = 1.0f;
		// zoomed into the first time unit: switch to the next smaller unit
		if (range[0] < 1.0f && range[1] < 1.0f)
		{
			// Rates other than these three keep multiplier 1 and leave mSamplingRateUnit unchanged
			// even inside this range.
			if (samplingRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerSecond.ordinal())
			{
				ChartFragment.mXValueMultiplier = 1000.0f;
				this.mSamplingRateUnit = -1;
			}
			else if (samplingRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerMinute.ordinal())
			{
				ChartFragment.mXValueMultiplier = 60.0f;
				this.mSamplingRateUnit = EnumSamplingRateUnit.samplesPerSecond.ordinal();
			}
			else if (samplingRateUnit.ordinal() == EnumSamplingRateUnit.samplesPerHour.ordinal())
			{
				ChartFragment.mXValueMultiplier = 60.0f;
				this.mSamplingRateUnit = EnumSamplingRateUnit.samplesPerMinute.ordinal();
			}
		}
		else
		{
			ChartFragment.mXValueMultiplier = 1.0f;
			this.mSamplingRateUnit = samplingRateUnit.ordinal();
		}

		// Refreshes the x title so its unit text follows the new mSamplingRateUnit.
		setXAxisTitle("");
	}

	@Override
	public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
	}

	/**
	 * After any gesture, forced x labels are switched off while a run is going and back on
	 * otherwise, matching the settings made by onRunStarted and onRunEnded.
	 */
	@Override
	public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

		if (DataManager.sharedInstance().getActiveExperiment().getIsRunning())
		{
			mChart.getXAxis().setForceLabelsEnabled(false);
		}
		else
		{
			mChart.getXAxis().setForceLabelsEnabled(true);
		}

	}

	@Override
	public void onChartLongPressed(MotionEvent me) {
	}

	/**
	 * A tap can add, move or remove a cursor, so the x title and its cursor readout are rebuilt.
	 */
	@Override
	public void onChartDoubleTapped(MotionEvent me) {
		setXAxisTitle("");
	}

	@Override
	public void onChartSingleTapped(MotionEvent me) {
		setXAxisTitle("");
	}

	@Override
	public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
	}

	/**
	 * While fingers are down, x labels are forced on. On release they follow the running state
	 * again.
	 */
	@Override
	public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
		switch (me.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mChart.getXAxis().setForceLabelsEnabled(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (DataManager.sharedInstance().getActiveExperiment().getIsRunning())
			{
				mChart.getXAxis().setForceLabelsEnabled(false);
			}
			else
			{
				mChart.getXAxis().setForceLabelsEnabled(true);
			}
			break;
		}

		// Zooming in stops once the visible x span is no wider than the rate's TimeMultiplier. For
		// example, with a TimeMultiplier of 0.1, a visible range of 2.0 to 2.08 (span 0.08)
		// disables further zoom-in. Zooming out is re-enabled on every scale event.
		float timeInterval = (float)AppUtils.getExperimentInterval(DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingRate()).TimeMultiplier;
		float[] range = mChart.getXRTRange();
		mChart.setCanXZoomOut(true);
		mChart.setCanXZoomIn(true);
		
		if (range != null)
		{
			if ((range[1] - range[0]) <= timeInterval)
			{
				mChart.setCanXZoomIn(false);
			}
			checkXUnits(range);
		}
	}

	@Override
	public void onChartTranslate(MotionEvent me, float dX, float dY) {
	}
	
	/**
	 * Rebuilds both axis lists from the active folder's branches. Event-based sampling, or
	 * prediction turned on in the experiment preferences, puts every branch on the left. Otherwise
	 * branches alternate, starting on the left.
	 */
	void resetYAxis() {

		mLeftAxisList.clear();
		mRightAxisList.clear();
		List<DataBranch> branches = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches();

		if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
		{
			for (DataBranch branch : branches) {
				mLeftAxisList.add(branch);
			}
		}
		else if (ExperimentSharedPreferences.sharedInstance().getIsPredictionOn())
		{
			for (DataBranch branch : branches) {
				mLeftAxisList.add(branch);
			}
		}
		else
		{
			// alternate branches between the axes; a branch joins an axis that already holds its sensor group
			int i = 0;
			// The counter advances only when a branch goes to its own turn's side; a branch
			// diverted to the other side does not use up a turn. For example, with A, B and C and
			// B grouped with A, A goes left, B goes left, and C takes B's unused right turn.
			for (DataBranch branch : branches) {
				if (i % 2 == 0)
				{
					// getSensorInfoClone(false) supplies the sensor ID compared against the group
					// membership of branches already on the opposite axis.
					if (isMemberOfGroup(mRightAxisList, branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID())) {
						mRightAxisList.add(branch);
						continue;
					}
					mLeftAxisList.add(branch);
				}
				else {
					if (isMemberOfGroup(mLeftAxisList, branch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID())) {
						mLeftAxisList.add(branch);
						continue;
					}
					mRightAxisList.add(branch);
				}
				i++;
			}
		}
		
	}


	@Override
	public void onSensorDidSelected(ConnectedSensorParameters param, int port, int channelID, int sensorID, boolean bLeftKeyboard) {

		// Ignored while a run is going or once the folder holds data, so selecting sensors only
		// reshapes a chart that has nothing recorded yet.
		if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() == true ||
					!DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty()) {
			return;
		}

		resetYAxis();
		setChartTitle(ExperimentSharedPreferences.sharedInstance().getRate().toString() + " " + getString(R.string.archive_submenu_duration) + Float.toString(ExperimentSharedPreferences.sharedInstance().getDuration()));

		// Prediction mode removes both list adapters and swipe menus. The user then has no hide,
		// highlight or move actions while drawing.
		if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getIsPredictionOn())
		{
			ChartHandler.predictionChart(this, true);
			mRightAxisListViewAdapter = null;
			mRightAxisListView.setAdapter(null);
			mRightAxisListView.setMenuCreator(null);
			
			mLeftAxisListViewAdapter = null;
			mLeftAxisListView.setAdapter(null);
			mLeftAxisListView.setMenuCreator(null);
		}
		else if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
		{
			ChartHandler.barChart(this, true);
		}
		else
		{
			ChartHandler.lineChart(this, true);
			setRightYAsixListAdapter();
			setLeftYAsixListAdapter();
		}
	}

    /**
     * A timing run is drawn as bars whatever the folder's sampling type; snapshot runs are
     * ignored.
     */
    @Override
	public void onTimingRunAcked() {
		if (LoggerEventHandler.sharedInstance().isSnapshotRun())
		{
			return;
		}

		
		resetYAxis();
		ChartHandler.barChart(this, true);
		
		mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
		mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);
		mChart.highlightValues(null);
		mChart.setHighlightPerTapEnabled(false);

	}
	
	/**
	 * Copies the chart's two cursor slots into the function props, ignoring e and h. With both
	 * slots set, each cursor gives a branch and an index; for example, entries 5 and 20 on data
	 * sets 0 and 1 give branch1=0, branch2=1, start=5, end=20. With one slot set, branch1, start
	 * and end come from that cursor and branch2Index keeps its old value.
	 */
	@Override
	public void onValueSelected(Entry e, Highlight h) {

		Highlight[] highlights = mChart.getHighlighted();

		FunctionSettingsTemplate.DefaultFunctionProps functionProps = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();
		
		// A null array means no cursor at all. Every index returns to -1 and no notification is
		// posted.
		if(highlights == null) {

	    	functionProps.branch1Index = -1;
	    	functionProps.branch2Index = -1;
	    	functionProps.startIndex = -1;
	    	functionProps.endIndex = -1;
			return;
		}

		if (highlights[0] != null && highlights[1] != null) {

			
			functionProps.branch1Index = highlights[0].getDataSetIndex();
	    	functionProps.branch2Index = highlights[1].getDataSetIndex();
	    	functionProps.startIndex = highlights[0].getEntryIndex();
	    	functionProps.endIndex = highlights[1].getEntryIndex();

			
	    	DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);
		}
		else if (highlights[0] != null && highlights[1] == null) {
			// A single first cursor sets both start and end to its own entry index before
			// FirstCursorDidSelected is posted.
			functionProps.branch1Index = highlights[0].getDataSetIndex();
	    	functionProps.startIndex = highlights[0].getEntryIndex();
	    	functionProps.endIndex = highlights[0].getEntryIndex();
			
			DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.FirstCursorDidSelectedNotification.toString(), null);
		}
		else if (highlights[0] == null && highlights[1] != null){
			functionProps.branch1Index = highlights[1].getDataSetIndex();
	    	
	    	functionProps.startIndex = highlights[1].getEntryIndex();
	    	functionProps.endIndex = highlights[1].getEntryIndex();
			
			DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);
		}
		else {
			functionProps.branch1Index = -1;
	    	functionProps.branch2Index = -1;
	    	functionProps.startIndex = -1;
	    	functionProps.endIndex = -1;
		}
	}
	
	/**
	 * Applies the same mapping as onValueSelected, but reports removal. A null array posts
	 * FirstCursorDidRemoved. A remaining first cursor posts SecondCursorDidRemoved. A remaining
	 * second cursor posts FirstCursorDidRemoved. With both still set, nothing is posted.
	 */
	@Override
	public void onNothingSelected() {
		Highlight[] highlights = mChart.getHighlighted();

		FunctionSettingsTemplate.DefaultFunctionProps functionProps = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();
		
		if(highlights == null) {
	    	functionProps.branch1Index = -1;
	    	functionProps.branch2Index = -1;
	    	functionProps.startIndex = -1;
	    	functionProps.endIndex = -1;
	    	
	    	DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.FirstCursorDidRemovedNotification.toString(), null);
			return;
		}

		if (highlights[0] != null && highlights[1] != null) {
			functionProps.branch1Index = highlights[0].getDataSetIndex();
	    	functionProps.branch2Index = highlights[1].getDataSetIndex();
	    	functionProps.startIndex = highlights[0].getEntryIndex();
	    	functionProps.endIndex = highlights[1].getEntryIndex();
		}
		else if (highlights[0] != null && highlights[1] == null) {
			functionProps.branch1Index = highlights[0].getDataSetIndex();
	    	functionProps.startIndex = highlights[0].getEntryIndex();
	    	functionProps.endIndex = highlights[0].getEntryIndex();
			
			DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.SecondCursorDidRemovedNotification.toString(), null);
		}
		else if (highlights[0] == null && highlights[1] != null){
			functionProps.branch1Index = highlights[1].getDataSetIndex();
	    	functionProps.startIndex = highlights[1].getEntryIndex();
	    	functionProps.endIndex = highlights[1].getEntryIndex();
			
	    	DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.FirstCursorDidRemovedNotification.toString(), null);
		}
		else {
			functionProps.branch1Index = -1;
	    	functionProps.branch2Index = -1;
	    	functionProps.startIndex = -1;
	    	functionProps.endIndex = -1;
		}
	}
	
	static String titleForxAxis(float value) {
		float newValue = value * ChartFragment.mXValueMultiplier;
		
		// Up to five fraction digits, with trailing zeros dropped. For example, 0.25 with
		// multiplier 1000 gives "250", 1.5 with multiplier 1 gives "1.5", and 0.1234567 gives
		// "0.12346".
		DecimalFormat df = new DecimalFormat("#.#####");
		String title = df.format(newValue);

		return title;
	}
	
	/**
	 * The central rebuild used by most observers and callbacks. It closes both settings panels,
	 * refills the axis lists and draws bars for event-based sampling or lines otherwise.
	 */
	public void notifyDataSetChanged()
	{
		mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);
		mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.GONE);

		resetYAxis();
		if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
		{
			ChartHandler.barChart(this, true);
		}
		else
		{
			// An empty folder has no entries for cursors to point at, so both slots are cleared
			// and the chart's highlights are dropped before the line chart is built.
			if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty())
			{
				Highlight[] highlights = mChart.getHighlighted();
				if(highlights != null && highlights.length != 0) {
					highlights[0] = null;
					highlights[1] = null;
					mChart.highlightValues(null);
				}
			}

			
			ChartHandler.lineChart(this, true);
		}
	}
	/**
	 * Static builders that turn the fragment's axis lists into chart data. Each one falls back to
	 * dummyLineChart when there is no active folder or it has no branches. Otherwise it resets the
	 * chart, sets the x axis, assigns every data set its own y axis index in list order, and
	 * installs fresh CombinedData.
	 */
	static class ChartHandler {

		/**
		 * Draws only the left list. It turns on the chart's draw-line mode, which the other
		 * builders turn off, and shows the drawing hint. Each branch's y range comes from its
		 * sensor limits rather than its data; for example, sensor limits -10 to 40 give an axis
		 * from -11 to 44. The x axis spans 0 to the preferred duration.
		 */
		public static void predictionChart(ChartFragment chartFragment, boolean redraw) {
			DataFolder dataFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
			if (dataFolder == null) {
				dummyLineChart(chartFragment);
				return;
			}

			ArrayList<DataBranch> dataBranches = dataFolder.getDataBranches();
			if (dataBranches.size() == 0) {
				dummyLineChart(chartFragment);
				return;
			}


			// INVISIBLE keeps the manual layout's space in the layout, whereas lineChart removes
			// it with GONE.
			chartFragment.mManualSamplingLayout.setVisibility(View.INVISIBLE);

			chartFragment.mChart.setDrawLineModeOn(true);
			chartFragment.mPredictionMessage.setVisibility(View.VISIBLE);
			chartFragment.mChart.resetAndClean(false);
	        chartFragment.mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
	        chartFragment.mChart.getLayoutParams();

	        chartFragment.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
					CombinedChart.DrawOrder.LINE
			});

			XAxis xAxis = chartFragment.mChart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true);
			xAxis.setAxisMinimum(0f);
			xAxis.setAxisMaximum((float) ExperimentSharedPreferences.sharedInstance().getDuration());
			xAxis.setGranularity(1f);
			xAxis.setDrawLabels(true);
			xAxis.setValueFormatter(new IAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, AxisBase axis) {
					return titleForxAxis(value);
				}
			});

            xAxis.setDrawGridLines(true);
            xAxis.setGridLineWidth(1);
            xAxis.setTypeface(chartFragment.mTfLight);
            xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
			xAxis.setGridColor(Color.rgb(222,222,222));
			xAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));

			// Label Left Axis
			VerticalTextView textLeftAxis;

            textLeftAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_left_axis);

            // Label Right Axis
			VerticalTextView textRightAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_right_axis);

			// Label xAxis
			TextView textXAxis =(TextView)chartFragment.mContentView.findViewById(R.id.chart_x_axis);
			
			chartFragment.setXAxisTitle("");

			CombinedData data = new CombinedData();

			LineData lineData = new LineData();

			textLeftAxis.setText("");

			textRightAxis.setText("");

			int leftAxisIndex = 0;
			
			// Axis indices are consecutive across branches and their predictions. For example, A
			// gets 0, A's prediction 1 and B 2. Only index 0 draws labels and grid lines and names
			// the side.
			for(Iterator<DataBranch> it = chartFragment.mLeftAxisList.iterator(); it.hasNext(); ) {
				DataBranch branch = it.next();
				SensorData sensorData = branch.getData();
				int plotColor = branch.getPlotColor();
				float left_yMin = branch.getSensorMinimum();
				float left_yMax = branch.getSensorMaximum();

				LineDataSet set;

				set = sensorData.getLineDataSet();
				set.setAxisDependency(YAxis.AxisDependency.LEFT);

				YAxis leftAxis = chartFragment.mChart.getAxis(YAxis.AxisDependency.LEFT, leftAxisIndex);
				if (leftAxisIndex == 0)
				{
					textLeftAxis.setText(branch.getBranchName(true));
					textLeftAxis.setTextColor(branch.getPlotColor());
					leftAxis.setDrawGridLines(true);
					leftAxis.setDrawLabels(true);
					chartFragment.mPredictionMessage.setBackgroundColor(branch.getPlotColor());
				}
				else
				{
					leftAxis.setDrawGridLines(false);
					leftAxis.setDrawLabels(false);
				}
				
				if (chartFragment.leftAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal())
				{
					set.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
				}
				else if (chartFragment.leftAxisPlotStyle == EnumPlotType.eScatter.ordinal())
				{
					set.setMode(LineDataSet.Mode.SCATTER);
				}
				else
				{
					set.setMode(LineDataSet.Mode.LINEAR);
				}
				
				leftAxis.setGridLineWidth(1);
				leftAxis.setAxisMinimum(left_yMin - Math.abs(left_yMin) * 0.1f);
				leftAxis.setAxisMaximum(left_yMax + Math.abs(left_yMax) * 0.1f);
				leftAxis.setGridColor(Color.rgb(222,222,222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
				leftAxis.setTypeface(chartFragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
				leftAxis.setEnabled(true);

				set.setColor(plotColor);

				set.setCircleColor(plotColor);
				set.setLineWidth(2f);

				set.setCircleRadius(4f);

				set.setFillAlpha(65);
				set.setFillColor(ColorTemplate.getHoloBlue());
				set.setHighLightColor(Color.rgb(244, 117, 117));
				set.setValueTextSize(9f);
				set.setDrawValues(false);
				set.setIndexInAxisList(leftAxisIndex);
				lineData.addDataSet(set);
				leftAxisIndex++;

				// A prediction with points gets its own unlabelled left axis with the same range
				// as its branch, so both lines share one scale.
				ILineDataSet predict = branch.getPredictionDataSet();
				if (predict != null && predict.getEntryCount() != 0) {
					YAxis secondAxis = chartFragment.mChart.getAxis(YAxis.AxisDependency.LEFT, leftAxisIndex);
					secondAxis.setDrawGridLines(false);
					secondAxis.setDrawLabels(false);
					secondAxis.setGridLineWidth(1);
					secondAxis.setAxisMinimum(left_yMin - Math.abs(left_yMin) * 0.1f);
					secondAxis.setAxisMaximum(left_yMax + Math.abs(left_yMax) * 0.1f);
					secondAxis.setGridColor(Color.rgb(222,222,222));
					secondAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
					secondAxis.setTypeface(chartFragment.mTfLight);
					secondAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
					secondAxis.setEnabled(true);
					
					// leftAxisIndex is 1 here only for the first branch's prediction, the line the
					// user draws. Its existing points mean the hint is no longer needed.
					if (leftAxisIndex == 1) {
						chartFragment.mPredictionMessage.setVisibility(View.GONE);
					}
					LineDataSet sett = (LineDataSet)predict;
					sett.setIndexInAxisList(leftAxisIndex);
					sett.setAxisDependency(YAxis.AxisDependency.LEFT);

					lineData.addDataSet(predict);
					leftAxisIndex++;
				}
			}

			chartFragment.setChartTitle(ExperimentSharedPreferences.sharedInstance().getRate().toString() + " " + chartFragment.getString(R.string.archive_submenu_duration) + Float.toString(ExperimentSharedPreferences.sharedInstance().getDuration()));

			
			data.setData(lineData);

			chartFragment.mChart.setData(data);
			LineChartMarker mv = new LineChartMarker(chartFragment.getActivity(), R.layout.custom_marker_view);
			mv.setChartView(chartFragment.mChart);
			chartFragment.mChart.setMarker(mv);

			if (redraw) {
				// Passing the current size as both new and old makes the chart recompute its
				// layout without a real resize.
				chartFragment.mChart.onSizeChanged(chartFragment.mChart.getWidth(), chartFragment.mChart.getHeight(), chartFragment.mChart.getWidth(), chartFragment.mChart.getHeight());
				chartFragment.mChart.resetViewPortOffsets();
				chartFragment.mChart.requestLayout();
			}
			
			chartFragment.mChart.invalidate();
			
			
			// Hands the first left branch's prediction set, possibly null, to the touch listener.
			// mLeftAxisList is non-empty here because resetYAxis filled it from the same non-empty
			// branch list.
			chartFragment.mDrawPredicationListener.setPredictionDataSet(chartFragment.mLeftAxisList.get(0).getPredictionDataSet());
		}

		/**
		 * Draws every left branch as bars on a shared y range computed from the data by
		 * getYLeftMin/getYLeftMax. The x axis runs from 0 to the first branch's largest x, or 0 to
		 * 10 for an empty folder, and is labelled as sample numbers.
		 */
		public static void barChart(ChartFragment chartFragment, boolean redraw) {
			DataFolder dataFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
			if (dataFolder == null) {
				dummyLineChart(chartFragment);
				return;
			}

			ArrayList<DataBranch> dataBranches = dataFolder.getDataBranches();
			if (dataBranches.size() == 0) {
				dummyLineChart(chartFragment);
				return;
			}

			chartFragment.mManualSamplingLayout.setVisibility(View.INVISIBLE);
			
			chartFragment.mChart.setDrawLineModeOn(false);
			chartFragment.mPredictionMessage.setVisibility(View.GONE);
			chartFragment.mChart.resetAndClean(false);
	        chartFragment.mChart.setViewPortOffsets(0f, 0f, 0f, 0f);

	        chartFragment.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
					CombinedChart.DrawOrder.BAR
			});

			XAxis xAxis = chartFragment.mChart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true);

			// The running and stopped cases below set the same range.
			if (dataFolder.isEmpty()) {
				xAxis.setAxisMinimum(0f);
				xAxis.setAxisMaximum(10f);
			}
			else {
				if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
					xAxis.setAxisMinimum(0f);
					xAxis.setAxisMaximum(dataBranches.get(0).getData().getMaxX());
				}
				else {
					xAxis.setAxisMinimum(0f);
					xAxis.setAxisMaximum(dataBranches.get(0).getData().getMaxX());
				}
			}

			xAxis.setGranularity(1f);
			xAxis.setDrawLabels(true);
			xAxis.setValueFormatter(new IAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, AxisBase axis) {
					// The cast truncates, so 3.9 is labelled "3".
					return Integer.toString((int)value);
				}
			});

            xAxis.setDrawGridLines(true);
            xAxis.setGridLineWidth(1);
            xAxis.setTypeface(chartFragment.mTfLight);
            xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
			xAxis.setGridColor(Color.rgb(222,222,222));
			xAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));

			// Label Left Axis
			VerticalTextView textLeftAxis;

            textLeftAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_left_axis);

            // Label Right Axis
			VerticalTextView textRightAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_right_axis);

			// Label xAxis
			TextView textXAxis =(TextView)chartFragment.mContentView.findViewById(R.id.chart_x_axis);
			textXAxis.setText(chartFragment.getString(R.string.SampleNumber));

			BarData data = new BarData();


			textLeftAxis.setText("");

			textRightAxis.setText("");

			int leftAxisIndex = 0;
			
			float left_yMin = chartFragment.getYLeftMin();
			float left_yMax = chartFragment.getYLeftMax();

			if (left_yMin == left_yMax) {
				left_yMin -= 1;
				left_yMax += 1;
			}

			for(Iterator<DataBranch> it = chartFragment.mLeftAxisList.iterator(); it.hasNext(); ) {
				DataBranch branch = it.next();
				SensorData sensorData = branch.getData();
				int plotColor = branch.getPlotColor();

				BarDataSet set = sensorData.getBarDataSet();
				set.setAxisDependency(YAxis.AxisDependency.LEFT);

				YAxis leftAxis = chartFragment.mChart.getAxis(YAxis.AxisDependency.LEFT, leftAxisIndex);
				if (leftAxisIndex == 0)
				{
					textLeftAxis.setText(branch.getBranchName(true));
					textLeftAxis.setTextColor(branch.getPlotColor());
					leftAxis.setDrawGridLines(true);
					leftAxis.setDrawLabels(true);
				}
				else
				{
					leftAxis.setDrawGridLines(false);
					leftAxis.setDrawLabels(false);					
				}

				leftAxis.setGridLineWidth(1);
				leftAxis.setAxisMinimum(left_yMin - Math.abs(left_yMin) * 0.1f);
				leftAxis.setAxisMaximum(left_yMax + Math.abs(left_yMax) * 0.1f);
				leftAxis.setGridColor(Color.rgb(222,222,222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
				leftAxis.setTypeface(chartFragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
				leftAxis.setEnabled(true);

				set.setColor(plotColor);

				set.setHighLightColor(Color.rgb(244, 117, 117));
				set.setValueTextSize(9f);
				set.setDrawValues(false);
				set.setIndexInAxisList(leftAxisIndex);
				data.addDataSet(set);
				leftAxisIndex++;

			}
			
			float barWidth = 0.45f; // x2 dataset
			// With two data sets, groupBars uses group space 0.06 and bar space 0.02. Each group
			// is then 2 × (0.45 + 0.02) + 0.06 = 1.0 wide, exactly one x unit per sample. A single
			// data set is not grouped.
			data.setBarWidth(barWidth);

			if (data.getDataSets().size() > 1)
				data.groupBars(0.0f, 0.06f, 0.02f);
			
			// A live experiment shows the rate and duration from the preferences; an archived one
			// shows those saved in its folder.
			if (!DataManager.sharedInstance().getActiveExperiment().getIsFromArchive()) {
				chartFragment.setChartTitle(ExperimentSharedPreferences.sharedInstance().getRate().toString() + " " + chartFragment.getString(R.string.archive_submenu_duration) + Float.toString(ExperimentSharedPreferences.sharedInstance().getDuration()));
			}
			else {
				chartFragment.setChartTitle(dataFolder.getSamplingRate().toString() + " " + chartFragment.getString(R.string.archive_submenu_duration) + Float.toString(dataFolder.getDuration()));
			}
			CombinedData combinedData = new CombinedData();
			combinedData.setData(data);
			
			chartFragment.mChart.setData(combinedData);
			
			if (redraw) {
				chartFragment.mChart.onSizeChanged(chartFragment.mChart.getWidth(), chartFragment.mChart.getHeight(), 0, 0);
				chartFragment.mChart.resetViewPortOffsets();
			}
			chartFragment.mChart.invalidate();
		}
		
		/**
		 * The main builder. It shows the manual grab controls for manual sampling and picks the x
		 * range from the folder state. It resets the label unit, multiplier and zoom limits, then
		 * adds left branches followed by right branches. Each branch, and each prediction with
		 * points, gets its own axis index. All axes on one side share one padded y range.
		 */
		public static void lineChart(ChartFragment chartFragment, boolean redraw) {
			DataFolder dataFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
			if (dataFolder == null) {
				dummyLineChart(chartFragment);
				return;
			}
			ArrayList<DataBranch> dataBranches = dataFolder.getDataBranches();
			if (dataBranches.size() == 0) {
				dummyLineChart(chartFragment);
				return;
			}
			
			
			chartFragment.mChart.setDrawLineModeOn(false);
			chartFragment.mPredictionMessage.setVisibility(View.GONE);
			chartFragment.mChart.resetAndClean(false);
	        chartFragment.mChart.setViewPortOffsets(0f, 0f, 0f, 0f);

			// The grab button is enabled only while a run is going.
			if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
				chartFragment.mManualSamplingLayout.setVisibility(View.VISIBLE);
				ImageView manualGrabButton = (ImageView)chartFragment.mManualSamplingLayout.findViewById(R.id.manual_grab_button);
				if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
					manualGrabButton.setEnabled(true);
				}
				else {
					manualGrabButton.setEnabled(false);
				}
			}
			else {
				chartFragment.mManualSamplingLayout.setVisibility(View.GONE);
			}


	        chartFragment.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
					CombinedChart.DrawOrder.LINE
			});

			XAxis xAxis = chartFragment.mChart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true);

			// The x range is chosen in this order: an empty folder gets 0 to 10; a running
			// experiment gets 0 to the first branch's largest x; prediction gets 0 to the larger
			// of the prediction's and the data's largest x, or 0 to 10 with no prediction;
			// otherwise 0 to the data's largest x.
			if (dataFolder.isEmpty()) {
				xAxis.setAxisMinimum(0f);
				xAxis.setAxisMaximum(10f);
			}
			else {
				if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
					xAxis.setAxisMinimum(0f);
					xAxis.setAxisMaximum(dataBranches.get(0).getData().getMaxX());
				}
				else if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getIsPredictionOn())
				{
					if (dataBranches.get(0).getPredictionDataSet() != null) {
						xAxis.setAxisMinimum(0f);
						xAxis.setAxisMaximum(Math.max(dataBranches.get(0).getPredictionDataSet().getXMax(), dataBranches.get(0).getData().getMaxX()));
					}
					else {
						xAxis.setAxisMinimum(0f);
						xAxis.setAxisMaximum(10f);
					}
				}
				else {
					if (dataBranches.get(0).getData() != null) {
						xAxis.setAxisMinimum(0f);
						xAxis.setAxisMaximum(dataBranches.get(0).getData().getMaxX());
					}
					else {
						xAxis.setAxisMinimum(0f);
						xAxis.setAxisMaximum(10f);
					}
				}
			}

			xAxis.setGranularity(1f);
			xAxis.setDrawLabels(true);
			xAxis.setValueFormatter(new IAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, AxisBase axis) {
					return titleForxAxis(value);
				}
			});

            xAxis.setDrawGridLines(true);
            xAxis.setGridLineWidth(1);
            xAxis.setTypeface(chartFragment.mTfLight);
            xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
			xAxis.setGridColor(Color.rgb(222,222,222));
			xAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
			xAxis.setForceLabelsEnabled(true);

			// Label Left Axis
			VerticalTextView textLeftAxis;
            textLeftAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_left_axis);

            // Label Right Axis
			VerticalTextView textRightAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_right_axis);

			// Label xAxis
			TextView textXAxis =(TextView)chartFragment.mContentView.findViewById(R.id.chart_x_axis);
			
			// The unit is derived from the preferred rate on every rebuild, and the multiplier
			// returns to 1. This undoes any unit change checkXUnits made while zoomed.
			chartFragment.mSamplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate()).TimeInterval).ordinal();
			chartFragment.mChart.setCanXZoomOut(true);
			chartFragment.mChart.setCanXZoomIn(true);
			ChartFragment.mXValueMultiplier = 1.0f;

			chartFragment.setXAxisTitle("");

			LineData lineData = new LineData();

			textLeftAxis.setText("");

			textRightAxis.setText("");

			int leftAxisIndex = 0;
			int rightAxisIndex = 0;

			
			// Computed once and applied to every left axis, so all left branches share one scale
			// even though each has its own axis object.
			float left_yMin = chartFragment.getYLeftMin();
			float left_yMax = chartFragment.getYLeftMax();

			if (left_yMin == left_yMax) {
				left_yMin -= 1;
				left_yMax += 1;
			}

			for(Iterator<DataBranch> it = chartFragment.mLeftAxisList.iterator(); it.hasNext(); ) {
				DataBranch branch = it.next();
				SensorData sensorData = branch.getData();
				// A left branch without SensorData is skipped and uses no axis index.
				if (sensorData == null)
				{
					continue;
				}
				int plotColor = branch.getPlotColor();

				LineDataSet set;
				
				set = sensorData.getLineDataSet();
				set.setAxisDependency(YAxis.AxisDependency.LEFT);

				YAxis leftAxis = chartFragment.mChart.getAxis(YAxis.AxisDependency.LEFT, leftAxisIndex);
				if (leftAxisIndex == 0)
				{
					textLeftAxis.setText(branch.getBranchName(true));
					textLeftAxis.setTextColor(branch.getPlotColor());
					leftAxis.setDrawGridLines(true);
					leftAxis.setDrawLabels(true);
				}
				else
				{
					leftAxis.setDrawGridLines(false);
					leftAxis.setDrawLabels(false);					
				}
				
				if (chartFragment.leftAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal())
				{
					set.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
				}
				else if (chartFragment.leftAxisPlotStyle == EnumPlotType.eScatter.ordinal())
				{
					set.setMode(LineDataSet.Mode.SCATTER);
				}
				else
				{
					set.setMode(LineDataSet.Mode.LINEAR);
				}
				
				leftAxis.setGridLineWidth(1);
				leftAxis.setAxisMinimum(left_yMin - Math.abs(left_yMin) * 0.1f);
				leftAxis.setAxisMaximum(left_yMax + Math.abs(left_yMax) * 0.1f);
				leftAxis.setGridColor(Color.rgb(222,222,222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
				leftAxis.setTypeface(chartFragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
				leftAxis.setEnabled(true);

				set.setColor(plotColor);

				set.setCircleColor(plotColor);
				set.setLineWidth(2f);

				set.setCircleRadius(4f);

				set.setFillAlpha(65);
				set.setFillColor(ColorTemplate.getHoloBlue());
				set.setHighLightColor(Color.rgb(244, 117, 117));
				set.setValueTextSize(9f);
				set.setDrawValues(false);
				set.setIndexInAxisList(leftAxisIndex);
				lineData.addDataSet(set);
				leftAxisIndex++;

				ILineDataSet predict = branch.getPredictionDataSet();
				if (predict != null && predict.getEntryCount() != 0) {

					YAxis secondAxis = chartFragment.mChart.getAxis(YAxis.AxisDependency.LEFT, leftAxisIndex);
					secondAxis.setDrawGridLines(false);
					secondAxis.setDrawLabels(false);
					secondAxis.setGridLineWidth(1);
					secondAxis.setAxisMinimum(left_yMin - Math.abs(left_yMin) * 0.1f);
					secondAxis.setAxisMaximum(left_yMax + Math.abs(left_yMax) * 0.1f);
					secondAxis.setGridColor(Color.rgb(222,222,222));
					secondAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
					secondAxis.setTypeface(chartFragment.mTfLight);
					secondAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
					secondAxis.setEnabled(true);

					// Prediction lines are restyled on every rebuild as thick dashed linear lines,
					// whatever plot style their side uses.
					LineDataSet sett = (LineDataSet) predict;
					sett.setMode(LineDataSet.Mode.LINEAR);
					sett.setLineWidth(5f);
					sett.enableDashedLine(10f, 10f, 0f);
					
					sett.setIndexInAxisList(leftAxisIndex);
					sett.setAxisDependency(YAxis.AxisDependency.LEFT);
					
					lineData.addDataSet(predict);
					leftAxisIndex++;
				}
			}

			// Computed even when the right list is empty; the loop below then adds nothing.
			float right_yMin = chartFragment.getYRightMin();
			float right_yMax = chartFragment.getYRightMax();
			
			if (right_yMin == right_yMax) {
				right_yMin -= 1;
				right_yMax += 1;
			}

			for(Iterator<DataBranch> it = chartFragment.mRightAxisList.iterator(); it.hasNext(); ) {
				DataBranch branch = it.next();
				SensorData sensorData = branch.getData();
				int plotColor = branch.getPlotColor();

				LineDataSet set;
				
				set = sensorData.getLineDataSet();
				set.setAxisDependency(YAxis.AxisDependency.RIGHT);

				YAxis rightAxis = chartFragment.mChart.getAxis(YAxis.AxisDependency.RIGHT, rightAxisIndex);
				// Right axes draw no grid lines, so only the left axis at index 0 draws the y
				// grid.
				rightAxis.setDrawGridLines(false);
				if (rightAxisIndex == 0)
				{
					textRightAxis.setText(branch.getBranchName(true));
					textRightAxis.setTextColor(branch.getPlotColor());
					rightAxis.setDrawLabels(true);
				}
				else
				{
					rightAxis.setDrawLabels(false);					
				}
				
				if (chartFragment.rightAxisPlotStyle == EnumPlotType.eLineAndPoints.ordinal())
				{
					set.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
				}
				else if (chartFragment.rightAxisPlotStyle == EnumPlotType.eScatter.ordinal())
				{
					set.setMode(LineDataSet.Mode.SCATTER);
				}
				else 
				{
					set.setMode(LineDataSet.Mode.LINEAR);
				}
				
				rightAxis.setGridLineWidth(1);
				rightAxis.setAxisMinimum(right_yMin - Math.abs(right_yMin) * 0.1f);
				rightAxis.setAxisMaximum(right_yMax + Math.abs(right_yMax) * 0.1f);
				rightAxis.setGridColor(Color.rgb(222,222,222));
				rightAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
				rightAxis.setTypeface(chartFragment.mTfLight);
				rightAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
				rightAxis.setEnabled(true);

				set.setColor(plotColor);

				set.setCircleColor(plotColor);
				set.setLineWidth(2f);

				set.setCircleRadius(4f);

				set.setFillAlpha(65);
				set.setFillColor(ColorTemplate.getHoloBlue());
				set.setHighLightColor(Color.rgb(244, 117, 117));
				set.setValueTextSize(9f);
				set.setDrawValues(false);
				set.setIndexInAxisList(rightAxisIndex);
				lineData.addDataSet(set);
				rightAxisIndex++;
				
				ILineDataSet predict = branch.getPredictionDataSet();
				if (predict != null && predict.getEntryCount() != 0) {

					YAxis secondAxis = chartFragment.mChart.getAxis(YAxis.AxisDependency.RIGHT, rightAxisIndex);
					secondAxis.setDrawGridLines(false);
					secondAxis.setDrawLabels(false);
					secondAxis.setGridLineWidth(1);
					secondAxis.setAxisMinimum(right_yMin - Math.abs(right_yMin) * 0.1f);
					secondAxis.setAxisMaximum(right_yMax + Math.abs(right_yMax) * 0.1f);
					secondAxis.setGridColor(Color.rgb(222,222,222));
					secondAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
					secondAxis.setTypeface(chartFragment.mTfLight);
					secondAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
					secondAxis.setEnabled(true);

					LineDataSet sett = (LineDataSet) predict;
					sett.setMode(LineDataSet.Mode.LINEAR);
					sett.setLineWidth(5f);
					sett.enableDashedLine(10f, 10f, 0f);
					sett.setIndexInAxisList(rightAxisIndex);
					sett.setAxisDependency(YAxis.AxisDependency.RIGHT);

					lineData.addDataSet(predict);
					rightAxisIndex++;
				}
			}
			if (!DataManager.sharedInstance().getActiveExperiment().getIsFromArchive()) {
				chartFragment.setChartTitle(ExperimentSharedPreferences.sharedInstance().getRate().toString() + " " + chartFragment.getString(R.string.archive_submenu_duration) + Float.toString(ExperimentSharedPreferences.sharedInstance().getDuration()));
			}
			else {
				chartFragment.setChartTitle(dataFolder.getSamplingRate().toString() + " " + chartFragment.getString(R.string.archive_submenu_duration) + Float.toString(dataFolder.getDuration()));
			}

			CombinedData data = new CombinedData();
			data.setData(lineData);

			// The marker is attached after setData, to the chart that now holds the new data.
			chartFragment.mChart.setData(data);
			LineChartMarker mv = new LineChartMarker(chartFragment.getActivity(), R.layout.custom_marker_view);
			mv.setChartView(chartFragment.mChart);
			chartFragment.mChart.setMarker(mv);

			if (redraw) {
				chartFragment.mChart.onSizeChanged(chartFragment.mChart.getWidth(), chartFragment.mChart.getHeight(), 0, 0);
				chartFragment.mChart.resetViewPortOffsets();
			}
			chartFragment.mChart.invalidate();
		}
		/**
		 * Placeholder shown when there are no branches. It empties both axis lists and draws fixed
		 * 0 to 10 axes. It installs touch listeners on the axis labels that forward touches to the
		 * chart's y-axis handling for the first branch of each list.
		 */
		public static void dummyLineChart(ChartFragment chartFragment) {
			
			chartFragment.mChart.setDrawLineModeOn(false);
			chartFragment.mPredictionMessage.setVisibility(View.GONE);
			chartFragment.mChart.resetAndClean(false);
	        chartFragment.mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
	        
			chartFragment.mLeftAxisList.clear();
			chartFragment.mRightAxisList.clear();
			
			// Manual sampling keeps its grab controls visible even on the placeholder, enabled
			// only while a run is going.
			if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
				chartFragment.mManualSamplingLayout.setVisibility(View.VISIBLE);
				ImageView manualGrabButton = (ImageView)chartFragment.mManualSamplingLayout.findViewById(R.id.manual_grab_button);
				if (DataManager.sharedInstance().getActiveExperiment().getIsRunning()) {
					manualGrabButton.setEnabled(true);
				}
				else {
					manualGrabButton.setEnabled(false);
				}
			}
			else {
				chartFragment.mManualSamplingLayout.setVisibility(View.GONE);
			}
			
			if (chartFragment.mIsBarGraph)
			{
				chartFragment.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
						CombinedChart.DrawOrder.BAR
				});
			}
			else
			{
				chartFragment.mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
						CombinedChart.DrawOrder.LINE
				});

				YAxis leftAxis = chartFragment.mChart.getAxisLeft(0);
				leftAxis.setEnabled(true);
				leftAxis.setDrawGridLines(true);
				leftAxis.setDrawLabels(true);
				leftAxis.setGridLineWidth(1);
				leftAxis.setGridColor(Color.rgb(222,222,222));
				leftAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));
				leftAxis.setAxisMinimum(0);
				leftAxis.setAxisMaximum(10);
				leftAxis.setTypeface(chartFragment.mTfLight);
				leftAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));

				// Time
				XAxis xAxis = chartFragment.mChart.getXAxis();
				xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
				xAxis.setEnabled(true);
				xAxis.setAxisMinimum(0);
				xAxis.setAxisMaximum(10);
				xAxis.setGranularity(1f);
				xAxis.setDrawLabels(true);
				xAxis.setValueFormatter(new IAxisValueFormatter() {
					@Override
					public String getFormattedValue(float value, AxisBase axis) {
						return titleForxAxis(value);
					}
				});

				xAxis.setDrawGridLines(true);
				xAxis.setGridLineWidth(1);
				xAxis.setTypeface(chartFragment.mTfLight);
				xAxis.setTextSize(Utils.convertPixelsToDp(MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize)));
				xAxis.setGridColor(Color.rgb(222,222,222));
				xAxis.setGridDashedLine(new DashPathEffect(new float[] {10, 5}, 0));

				// Label Left Axis
				VerticalTextView textLeftAxis;
				textLeftAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_left_axis);
				textLeftAxis.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Checked on every touch against the current lists, so the listener starts
						// forwarding once a rebuild has filled the list. Event-based sampling
						// never forwards.
						if (chartFragment.mLeftAxisList.size() > 0 && DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
							return chartFragment.mChart.onTouchYAxis(v, event, 0, YAxis.AxisDependency.LEFT, chartFragment.mLeftAxisList.get(0).getData().getLineDataSet());
						else
							return false;
					}
				});
				
	            textLeftAxis.setText("");
				
				// Label Right Axis

				VerticalTextView textRightAxis = (VerticalTextView)chartFragment.mContentView.findViewById(R.id.chart_right_axis);
				textRightAxis.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (chartFragment.mRightAxisList.size() > 0 && DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getSamplingType() != ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE)
							return chartFragment.mChart.onTouchYAxis(v, event, 0, YAxis.AxisDependency.RIGHT, chartFragment.mRightAxisList.get(0).getData().getLineDataSet());
						else
							return false;
					}
				});

	            textRightAxis.setText("");

				chartFragment.mSamplingRateUnit = AppUtils.getSamplingRateUnitByTimeInterval(AppUtils.getExperimentInterval(ExperimentSharedPreferences.sharedInstance().getRate()).TimeInterval).ordinal();
				chartFragment.mChart.setCanXZoomOut(true);
				chartFragment.mChart.setCanXZoomIn(true);
				ChartFragment.mXValueMultiplier = 1.0f;

				chartFragment.setXAxisTitle("");
			}
			
			// The placeholder always takes its title from the preferences.
			chartFragment.setChartTitle(ExperimentSharedPreferences.sharedInstance().getRate().toString() + " " + chartFragment.getString(R.string.archive_submenu_duration) + Float.toString(ExperimentSharedPreferences.sharedInstance().getDuration()));
			
			chartFragment.mChart.resetViewPortOffsets();
			chartFragment.mChart.onSizeChanged(chartFragment.mChart.getWidth(), chartFragment.mChart.getHeight(), 0, 0);
			chartFragment.mChart.invalidate();
		}
	}

	
	/**
	 * Returns true if, for any branch in the list, LabmatesHandler.groupsWithSensors on that
	 * branch's sensor ID returns a list containing the candidate sensor's value.
	 */
	boolean isMemberOfGroup(List<DataBranch> br, EnumSensors sensor) {
		for (DataBranch item : br) {
			ArrayList<Integer> ids = LabmatesHandler.groupsWithSensors(item.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID());
			if( ids != null && ids.contains(sensor.getVal())) {
				return true;
			}
		}
		return false;
	}
	

	
	/**
	 * Adapter for one axis's settings list. It keeps the fragment's own LinkedList rather than a
	 * copy, so getCount and getItem reflect the list when they are called. Rows of hidden branches
	 * get a different background. Tapping a row's branch name makes that branch the axis's leading
	 * branch.
	 */
	class ListViewAdapter extends BaseSwipListAdapter {

		private LinkedList<DataBranch> mDataSource = new LinkedList<DataBranch>();
		private Context mContext;
		private YAxis.AxisDependency mAxisDependency;

		public ListViewAdapter(Context mContext, LinkedList<DataBranch> mDataSource, YAxis.AxisDependency axisDependency) {
			this.mContext = mContext;
			this.mDataSource = mDataSource;
			this.mAxisDependency = axisDependency;
		}

		@Override
		public int getCount() {
			return mDataSource.size();
		}

		@Override
		public DataBranch getItem(int position) {
			return mDataSource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A recycled row already carries its ViewHolder as its tag, set in the ViewHolder
			// constructor.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.legend_layout, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (getItem(position).getVisibility())
			{
				convertView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
			}
			else
			{
				convertView.setBackground(new ColorDrawable(getResources().getColor(R.color.manual_values_bg_color)));
			}

			fillValues(position, convertView);
			
			holder.tv_port.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						
				}
			});
			
			holder.tv_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first row already leads its axis, so tapping it does nothing.
					if (position == 0) {
						return;
					}
					DataBranch branch = mDataSource.get(position);
					ArrayList<DataBranch> branches = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches();
					// Swaps the branch into folder position 0 for the left axis or 1 for the
					// right. resetYAxis places those positions first on each side. For example,
					// folder [A, B, C, D] gives left [A, C]; tapping C makes the folder [C, B, A,
					// D] and the left list [C, A], assuming no group diversions.
					int index = branches.indexOf(branch);
					
					if (mAxisDependency == YAxis.AxisDependency.LEFT)
						Collections.swap(branches, 0, index);
					else
						Collections.swap(branches, 1, index);

					resetYAxis();
					setChartTitle(ExperimentSharedPreferences.sharedInstance().getRate().toString() + " " + getString(R.string.archive_submenu_duration) + Float.toString(ExperimentSharedPreferences.sharedInstance().getDuration()));
					// Prediction mode is rebuilt as a prediction chart only while no run is going;
					// otherwise the ordinary line chart is rebuilt.
					if (DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getIsPredictionOn() && !DataManager.sharedInstance().getActiveExperiment().getIsRunning())
						ChartHandler.predictionChart(ChartFragment.this, true);
					else
						ChartHandler.lineChart(ChartFragment.this, true);
					setRightYAsixListAdapter();
					setLeftYAsixListAdapter();
				}
			});
			return convertView;
		}

		public void fillValues(int position, View convertView) {
			TextView tv_port = (TextView) convertView.findViewById(R.id.branch_name);
			// The R.id.branch_name view gets the branch name in its plot colour. The
			// R.id.port_indicator view gets the port string for the sensor's channel number.
			tv_port.setText(((DataBranch) mDataSource.toArray()[position]).getBranchName(true));
			tv_port.setTextColor(((DataBranch) mDataSource.toArray()[position]).getPlotColor());
			
			TextView tv_name = (TextView) convertView.findViewById(R.id.port_indicator);
			tv_name.setText(LoggerEventHandler.sharedInstance().getPortString(((DataBranch) mDataSource.toArray()[position]).getConnectedSensorParameters().getChannelNumber()));
			tv_name.getBackground().setColorFilter(((DataBranch) mDataSource.toArray()[position]).getPlotColor(), PorterDuff.Mode.CLEAR);
		}

		class ViewHolder {
			TextView tv_port;
			TextView tv_name;

			public ViewHolder(View view) {
				tv_port = (TextView) view.findViewById(R.id.port_indicator);
				tv_name = (TextView) view.findViewById(R.id.branch_name);
				// Storing the holder as the tag lets getView reuse it for recycled rows. Both
				// click listeners are still replaced on every getView, so each one captures the
				// row's current position.
				view.setTag(this);
			}
		}

		/**
		 * Every row can be swiped; the menu creators decide which actions, if any, the menu shows.
		 */
		@Override
		public boolean getSwipEnableByPosition(int position) {
			return true;
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	@Override
	public void onProgress(int value) {
		
	}
}
