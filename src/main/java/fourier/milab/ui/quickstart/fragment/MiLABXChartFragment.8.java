package fourier.milab.ui.quickstart.fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import com.talvatra.lab_mate.EnumSensors;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.YAxis;
import fourier.chart.data.CombinedData;
import fourier.chart.data.DataSet;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.chart.listener.ChartTouchListener;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.views.MiLABXLineChartMarker;
import java.util.Iterator;
import java.util.LinkedList;

public class  MiLABXChartFragment extends  Fragment implements LoggerEventHandler.onSensorDidSelected_Listener,
    MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener,
    OnChartGestureListener, // for getting notified when gestures are done on the chart
    OnChartValueSelectedListener,
    OnDrawListener, LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onRunStarted_Listener,
    LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onShuttingDown_Listener, LoggerEventHandler.onStopAck_Listener,
    LoggerEventHandler.onDataPacketArrived_Listener, LoggerEventHandler.onTimingPacketArrived_Listener,
    LoggerEventHandler.onTimingRunAcked_Listener {

    View mContentView; // main content view
    CombinedChart mChart;
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>(),mRightAxisList = new LinkedList<>();
    MiLABXDataBranch mDisplayXAxisBranch;
    int folderIndex = 0,viewIndex = 0;
    LinearLayout mManualSamplingLayout;
    MiLABXLineChartMarker[] markers = new MiLABXLineChartMarker[2];




    //calculate Y axis range max
    float  getYLeftRangeMax(){
        float yMax = -Float.MAX_VALUE;
        Iterator<MiLABXDataBranch> iterator = mLeftAxisList.iterator();
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        while (iterator.hasNext()){
            folder.getSamplingType();
            MiLABXDataBranch branch = iterator.next();
            SensorData sensor = branch.getData();
            if (sensor != null) {
                if (sensor.getVisibility()) {
                    // Counter sensors never add to the left maximum; they are skipped before their
                    // range is read.
                    if(branch.isCounterSensor()) continue;
                    float bMaximum = branch.getSensorMaximum();
                    if( yMax < bMaximum ||  yMax ==-Float.MAX_VALUE) yMax = bMaximum;
                    // A Fourier transform branch replaces the running maximum with its own reading
                    // maximum, so the last such visible branch in the list decides the result
                    // whatever the other branches gave.
                    if(branch.getEnumDataOrigen() == MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM)
                        yMax = branch.getReadingMax();

                    // If the value is still a sentinel or infinite, it falls back to this branch's
                    // sensor maximum.
                    if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax)  ) {
                        if(branch.isCounterSensor()) yMax =  10.0f;
                        else yMax = branch.getSensorMaximum();
                    }
                }
            } else {
                // A branch with no sensor data ends the scan at once with a fixed range of 10,
                // dropping any maximum already found from earlier branches.
                return 10.f;
            }
        }
        // With no visible, non-counter branch this stays -Float.MAX_VALUE, so callers get that
        // sentinel rather than a usable bound.
        return yMax;
    }


    //calculate right Y axis range min
    float getYRightRangeMin(){
        float yMin = Float.MAX_VALUE;
        Iterator<MiLABXDataBranch> iterator = mRightAxisList.iterator();
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        while (iterator.hasNext()){
            folder.getSamplingType();
            MiLABXDataBranch branch = iterator.next();
            SensorData sensor = branch.getData();
            // Unlike the left-axis maximum, a branch with null data is not checked here.
            if (sensor.getVisibility()) {
                float bMaximum = branch.getSensorMinimum();
                if( yMin > bMaximum ||  yMin ==Float.MAX_VALUE) yMin = bMaximum;
                if (yMin == Float.MAX_VALUE || yMin == -Float.MAX_VALUE || Float.isInfinite(yMin)) {
                        yMin = branch.getSensorMinimum();
                }
            }
        }
        // With no visible branch on the right axis this returns Float.MAX_VALUE.
        return yMin;
    }

    //calculate right Y axis range max
    float getYRightRangeMax(){
        float yMax = -Float.MAX_VALUE;
        Iterator<MiLABXDataBranch> iterator = mRightAxisList.iterator();
        while (iterator.hasNext()){
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType();
            MiLABXDataBranch branch = iterator.next();
            SensorData sensor = branch.getData();
            if (sensor.getVisibility()) {
                float bMaximum = branch.getSensorMaximum();
                if( yMax < bMaximum ||  yMax ==-Float.MAX_VALUE) yMax = bMaximum;
                if (yMax == -Float.MAX_VALUE || yMax == Float.MAX_VALUE || Float.isInfinite(yMax)) {
                    yMax = branch.getSensorMaximum();
                }
            }
        }
        // With no visible branch on the right axis this returns -Float.MAX_VALUE.
        return yMax;
    }

    //Y-axis limits: data limits when adjusting from user, otherwise sensor range limits
    public float getYLeftMin(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYLeftDataMin();
        else return getYLeftRangeMin();
    }

    public float getYLeftMax(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYLeftDataMax();
        else return getYLeftRangeMax();
    }


    public float getYRightMin(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYRightDataMin();
        else return getYRightRangeMin();
    }

    public float getYRightMax(boolean adjustingFromUser){
        if(adjustingFromUser) return  getYRightDataMax();
        else return getYRightRangeMax();
    }



    // to show or hide manual button panel
    void updateManualSamplingButtonVisibivity(){
        // Type 1 is manual sampling. The grab button's enabled state is set only when the panel
        // first becomes visible, not on later calls.
        if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() ){
            int type = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getSamplingType();
            // 1: manual sampling
            if(type == 1){
                if(mManualSamplingLayout.getVisibility()!= View.VISIBLE){
                    mManualSamplingLayout.setVisibility(View.VISIBLE);
                    ImageView manualGrabButton = (ImageView)mManualSamplingLayout.findViewById(R.id.manual_grab_button);
                    if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() ){
                        manualGrabButton.setEnabled(true);
                    }else{
                        manualGrabButton.setEnabled(false);
                    }
                }
            }else{
                mManualSamplingLayout.setVisibility(View.GONE);
            }
        } else{
            // When no run is active the panel is hidden only if the saved sampling type is not
            // manual; otherwise its visibility is left as is.
            ExperimentSharedPreferences preferences = ExperimentSharedPreferences.sharedInstance();
            if(preferences.getSamplingType() != 1) mManualSamplingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Returns the list position of the first visible branch on the given axis. For three branches
     * where only the second is visible the result is 1. An empty list gives -1, and a list with
     * none visible gives its size minus one.
     */
    public int indexOfNextVisible(YAxis.AxisDependency axis){
        int index = -1;
        if(axis == YAxis.AxisDependency.LEFT ){
            for (MiLABXDataBranch branch: mLeftAxisList) {
                if(branch.getData().getVisibility()){
                    index=index+1;
                    return index;
                }
                index++;
            }
        }else{
            for (MiLABXDataBranch branch: mRightAxisList) {
                if(branch.getData().getVisibility()){
                    index=index+1; break;
                }
              index++;
            }
        }

        return index;
    }

    /**
     * Forced axis labels are switched off while an experiment runs and on otherwise. After a drag
     * on a stopped run, the second cursor's notification wins when both cursors exist.
     */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        if(MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()){
            mChart.getXAxis().setForceLabelsEnabled(false);
        }else {
            mChart.getXAxis().setForceLabelsEnabled(true);
            if(lastPerformedGesture == ChartTouchListener.ChartGesture.DRAG && this.mChart.mIndicesToHighlight != null){
                Highlight[] arrayOfHighlight = this.mChart.mIndicesToHighlight;
                if (arrayOfHighlight[1] != null) {
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);
                }else if(arrayOfHighlight[0] != null) {
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FirstCursorDidSelectedNotification.toString(), null);
                }
            }

            updateMarkers();
        }

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        setXAxisTitle("");
        updateMarkers();
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        // View index 1 only redraws the chart and does not refresh the markers.
        if(this.viewIndex != 1) updateMarkers();
        else mChart.invalidate();
        setXAxisTitle("");
    }


    /**
     * Called when a marker is dragged.
     */
    @Override
    public void onValueDragged(Entry e, Highlight fromHighlight, Highlight toHighlight) {
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder == null) return;
        // The x unit comes from the chosen x-axis branch. Without one, and with no x sensor in
        // either the preferences or the folder, it is Hz for exactly one FFT branch and seconds
        // otherwise; in any other case the unit is left unchanged.
        if(  mDisplayXAxisBranch!= null){
            toHighlight.setxUnit(mDisplayXAxisBranch.getBranchUnit());
        }else{
            if( (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY) && (folder.getXAxisSensorId() == EnumSensors.EMPTY) ) {
                 if( folder.getFftBranches().size() == 1){
                     toHighlight.setxUnit(getString(R.string.hz));
                 } else toHighlight.setxUnit(getString(R.string.Sec_title));
            }
        }

        // The y unit is taken from the data set the highlight points into.
        toHighlight.setyUnit(((IBarLineScatterCandleBubbleDataSet)((CombinedData)mChart.getData()).getDataSetByIndex(toHighlight.getDataSetIndex())).getUnit());
        setXAxisTitle("");
        updateMarkers();

    }



    @Override
    public void onDrawFinished(DataSet<?> dataSet) {
            updateMarkers();
    }




    /**
     * Syncs the two cursor markers with the chart's highlight array. A highlight whose data set or
     * entry no longer exists is cleared, and once both slots are empty the folder's saved cursors
     * and function indices are reset to -1 and the chart array is set to null.
     */
    private void updateMarkers(){
        try {
            if(mChart.mIndicesToHighlight == null){
                removeMarkers();
                return;
            }
            boolean cleanData = false;
            for (int i = 0;i<2;i++) {
                Highlight highlight = mChart.mIndicesToHighlight[i];
                if(highlight == null){
                    removeMarker(i);
                    continue;
                }
                LineData lineData = mChart.getLineData();
                ILineDataSet dataSet1 = (lineData == null ? null : lineData.getDataSetByIndex(highlight.getDataSetIndex()));
                Entry e = (dataSet1 == null ? null : lineData.getEntryForHighlight(highlight));

                if(dataSet1 == null || e == null){
                    mChart.mIndicesToHighlight[i] = null;
                    removeMarker(i);
                    cleanData = true;
                    continue;
                }

                if( mDisplayXAxisBranch != null)
                    highlight.setxUnit(mDisplayXAxisBranch.getBranchUnit());

                highlight.setyUnit(dataSet1.getUnit());

                // Markers are created lazily and added to the chart layout only once; later calls
                // reuse and re-show the same view.
                if (markers[i] == null) {
                    // Create the marker from the layout
                    markers[i] = new MiLABXLineChartMarker(getContext(), R.layout.custom_marker_view);
                    markers[i].setChartView(mChart);
                    RelativeLayout view=(mContentView.findViewById(R.id.combineChart_layout));
                    view.addView(markers[i]);
                }
                markers[i].setVisibility(View.VISIBLE);
                markers[i].refreshContent(e, highlight);
                markers[i].setContentDescription(e + ", Drag to move");
                markers[i].setFocusable(true);
                markers[i].setOnClickListener(View::requestFocus);
                // A marker that falls outside the chart bounds is hidden rather than drawn.
                if(markers[i].checkBounds() ) {
                    markers[i].invalidate();
                    setXAxisTitle("");
                }else{
                    removeMarker(i);
                }
            }
            // Folder state is written back only when a stale highlight was dropped in this pass.
            if(cleanData){
                MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
                if(folder != null ){
                    if(mChart.mIndicesToHighlight[0] == null &&  mChart.mIndicesToHighlight[1] == null ){
                        folder.getIndicesToHighlight()[0] = null;
                        folder.getIndicesToHighlight()[1] = null;
                        MiLABXFunctionSettingsTemplate.DefaultFunctionProps props = folder.getDefaultFunctionProps();
                        props.branch1Index = -1;
                        props.branch2Index = -1;
                        props.startIndex = -1;
                        props.endIndex = -1;
                    }else folder.setHighlighted(mChart.mIndicesToHighlight);

                }
                if(mChart.mIndicesToHighlight[0] == null &&  mChart.mIndicesToHighlight[1] == null )  mChart.mIndicesToHighlight =null;
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    private void removeMarkers(){
       try {
           for (int i = 0;i<markers.length;i++){
              removeMarker(i);
           }
       }catch (Exception e){
           e.printStackTrace();
       }
    }


    /**
     * Hiding instead of removing keeps the view attached so it can be shown again without
     * re-adding it to the layout.
     */
    private void removeMarker(int i){
      try{
          if(null == markers)  return;
          if(markers[i]!= null){
              RelativeLayout view=(mContentView.findViewById(R.id.combineChart_layout));
             // the marker view is hidden instead of being removed
              markers[i].setVisibility(View.GONE);
          }
      }catch (Exception e){
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(e);
      }

    }


    /**
     * Moves the sync highlight to the playback position. Returns true when there is no folder and
     * false when the chart has no sync highlight, so the caller can tell those cases apart.
     */
    public boolean handlePlaybackProgressChanged(int msec){

        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder == null) return true;
        // a sync highlight exists only on a synced chart
        if (mChart.mSyncHighlighted == null) return false;
        mChart.mSyncHighlighted.mX = msec;
        mChart.invalidate();
       return true;

    }



    /**
     * Sets the units of the selected highlight and either posts a sync update
     * or stores the cursor selection in the folder's default function properties.
     * @param isDragging when false, a cursor-selected notification is posted
     */
    @Override
    public void onValueSelected(Entry e, Highlight highlight, boolean isDragging) {
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
        if (folder == null || e == null) return;
        if( mDisplayXAxisBranch != null){
           highlight.setxUnit(mDisplayXAxisBranch.getBranchUnit());
        }else{
            if( (ExperimentSharedPreferences.sharedInstance().getXAxisSensorId() == EnumSensors.EMPTY) && (folder.getXAxisSensorId() == EnumSensors.EMPTY) ) {
                if( folder.getFftBranches().size() == 1){
                    highlight.setxUnit(getString(R.string.hz));
                } else highlight.setxUnit(getString(R.string.Sec_title));
            }
        }


        highlight.setyUnit(((IBarLineScatterCandleBubbleDataSet)((CombinedData)mChart.getData()).getDataSetByIndex(highlight.getDataSetIndex())).getUnit());
        // A video-synced folder posts the x value scaled by 1000 as milliseconds, and a
        // share-to-compare folder posts the x value truncated to an int. In both cases the default
        // function properties are left untouched.
        if(folder.isVideoSynActive){
            float time = e.getX();
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ChartVideoSyncHighlightUpdate.toString(), (int)time*1000);
        }else if(folder.getIsFromShareToCompare()){
           float time = e.getX();
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ChartTimeSyncHighlightUpdate.toString(), (int)time);
        }else {
            Highlight [] highlightedList = mChart.getHighlighted();
            MiLABXFunctionSettingsTemplate.DefaultFunctionProps props = folder.getDefaultFunctionProps();
            // With no highlights at all, the function indices are reset to -1 and the folder's
            // saved cursors are kept.
            if (highlightedList == null) {
                props.branch1Index = -1;
                props.branch2Index = -1;
                props.startIndex = -1;
                props.endIndex = -1;
                return;
            }
            if(highlightedList[0] != null && highlightedList[1] != null  ){
                props.branch1Index = highlightedList[0].getDataSetIndex();
                props.branch2Index = highlightedList[1].getDataSetIndex();
                props.startIndex = highlightedList[0].getEntryIndex();
                props.endIndex = highlightedList[1].getEntryIndex();
                folder.setHighlighted(highlightedList);
                // Notifications are held back while dragging, so only the final selection
                // announces itself.
                if(! isDragging ) MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);

            }else if(highlightedList[0] != null && highlightedList[1] == null  ){
                props.branch1Index = highlightedList[0].getDataSetIndex();
                props.startIndex = highlightedList[0].getEntryIndex();
                props.endIndex = highlightedList[0].getEntryIndex();
                folder.setHighlighted(highlightedList);
                if(! isDragging ) MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FirstCursorDidSelectedNotification.toString(), null);

            }else if(highlightedList[0] == null && highlightedList[1] != null ){
                props.branch1Index = highlightedList[1].getDataSetIndex();
                props.startIndex = highlightedList[1].getEntryIndex();
                props.endIndex = highlightedList[1].getEntryIndex();
                folder.setHighlighted(highlightedList);
                if(! isDragging )MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.SecondCursorDidSelectedNotification.toString(), null);

            }else{
                props.branch1Index = -1;
                props.branch2Index = -1;
                props.startIndex = -1;
                props.endIndex = -1;
                folder.getIndicesToHighlight()[0] = null;
                folder.getIndicesToHighlight()[1] = null;
            }
        }

    }
}
