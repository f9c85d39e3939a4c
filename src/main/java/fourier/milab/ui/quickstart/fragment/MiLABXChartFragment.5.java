package fourier.milab.ui.quickstart.fragment;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import fourier.chart.charts.CombinedChart;
import fourier.chart.highlight.Highlight;
import fourier.chart.listener.OnChartGestureListener;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.libui.swipe.BaseSwipListAdapter;
import fourier.libui.swipe.SwipeMenuCreator;
import fourier.libui.swipe.SwipeMenuItem;
import fourier.libui.swipe.SwipeMenuListView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Chart page for one data folder of the active experiment. Logger events, function calculation
 * results and chart gestures all arrive here through the listener interfaces it implements.
 */
public class MiLABXChartFragment extends Fragment implements LoggerEventHandler.onSensorDidSelected_Listener, MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener, OnChartGestureListener, OnChartValueSelectedListener, OnDrawListener, LoggerEventHandler.onStatusArrived_Listener, LoggerEventHandler.onRunStarted_Listener, LoggerEventHandler.onRunEnded_Listener, LoggerEventHandler.onShuttingDown_Listener, LoggerEventHandler.onStopAck_Listener, LoggerEventHandler.onDataPacketArrived_Listener, LoggerEventHandler.onTimingPacketArrived_Listener, LoggerEventHandler.onTimingRunAcked_Listener {
    /**
     * The only user interaction this fragment registers for and unregisters is sensor selection.
     */
    private LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = new LoggerEventHandler.LoggerUserEvent[] { LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED };

    View mContentView;

    CombinedChart mChart;

    SwipeMenuListView mLeftAxisListView;
    BaseSwipListAdapter mLeftAxisListViewAdapter;
    ImageButton mLeftAxisSettingsButton;
    /**
     * The position of a branch in this list is its row position in the left axis swipe list. The
     * menu creator looks branches up by that position, so the two must stay in step.
     */
    LinkedList<MiLABXDataBranch> mLeftAxisList = new LinkedList<>();

    SwipeMenuListView mRightAxisListView;
    ListViewAdapter mRightAxisListViewAdapter;
    ImageButton mRightAxisSettingsButton;
    /**
     * The position of a branch in this list is its row position in the right axis swipe list, in
     * the same way as the left list.
     */
    LinkedList<MiLABXDataBranch> mRightAxisList = new LinkedList<>();

    /**
     * Index of the folder this fragment shows. subscribeAll compares it with the folder count to
     * decide whether this fragment takes logger and archive events.
     */
    int folderIndex = 0;

    /**
     * Rebuilds the chart type and both axis lists each time the page becomes visible. It does
     * nothing until the folder exists and the chart view has been created.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            MiLABXDataFolder experimentFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            // A folder index past the end of the active experiment yields no folder, so the page
            // is left as it is.
            if(experimentFolder == null)
                return;

            // mChart stays null until the view is built, and this hint can arrive before that.
            if(mChart != null)
            {
                // Sets the current highlight again so the chart redraws it after the page has been
                // off screen.
                mChart.setHighlighted(mChart.getHighlighted());

                mRightAxisSettingsButton.setVisibility(View.VISIBLE);
                mLeftAxisSettingsButton.setVisibility(View.VISIBLE);

                //region set the chart
                if (MiLABXDataHandler.AppData.getActiveExperiment().isEmpty())
                {
                    if(experimentFolder.getIsPredictionOn())
                    {
                        // The Y axis is reset before the chart type is switched, so values from
                        // the previous chart type are not carried over.
                        resetYAxis();
                        ChartHandler.predictionChart(this, true);

                        // Both adapters and menu creators are cleared first, so no swipe menu from
                        // the previous chart type stays attached to a list. Only the left list is
                        // rebuilt afterwards, and the right axis panel is hidden.
                        mRightAxisListViewAdapter = null;
                        mRightAxisListView.setAdapter(null);
                        mRightAxisListView.setMenuCreator(null);

                        mLeftAxisListViewAdapter = null;
                        mLeftAxisListView.setAdapter(null);
                        mLeftAxisListView.setMenuCreator(null);

                        mRightAxisSettingsButton.setVisibility(View.GONE);
                        mContentView.findViewById(R.id.chart_left_axis_settings).setVisibility(View.VISIBLE);
                        mContentView.findViewById(R.id.chart_right_axis_settings).setVisibility(View.GONE);

                        setLeftYAsixListAdapter();
                    }
                    else
                    {
                        // Sampling type 3 gets a bar chart, and both axis settings buttons are
                        // hidden for it. No axis list is rebuilt here.
                        if (experimentFolder.getSamplingType() == 3)
                        {
                            ChartHandler.barChart(this, true);

                            mLeftAxisSettingsButton.setVisibility(View.GONE);
                            mRightAxisSettingsButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            resetYAxis();
                            // The Y axis is reset before the line chart is built, and then both
                            // axis lists are refilled.
                            ChartHandler.lineChart(this, true, true);

                            mLeftAxisSettingsButton.setVisibility(View.VISIBLE);
                            mRightAxisSettingsButton.setVisibility(View.VISIBLE);

                            setRightYAsixListAdapter();
                            setLeftYAsixListAdapter();
                        }
                    }
                }
                else
                {
                    // When the experiment is not empty, the existing chart is only refreshed and
                    // its chart type is kept.
                    mChart.notifyDataSetChanged();
                }
                //endregion
            }
        }
    }

    void setasXaxisBranch(MiLABXDataBranch branch)
    {
        branch.getData().getAxisDependency();
    }

    /**
     * Builds the swipe menu for one row of the right axis list. Items are added only when their
     * condition holds, so the position of each item in the menu differs from row to row. For
     * example, a hidden branch that has data gets only the show/hide item.
     */
    SwipeMenuCreator setMenuCreator4RightYAxis()
    {
        return (menu, position) ->
        {
            final MiLABXDataBranch dataBranch = mRightAxisList.get(position);

            // A branch with no samples gets no show/hide item and no highlight item.
            boolean hasData = dataBranch.getData().size() != 0;
            if (hasData)
            {
                SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                hideItem.setEnabled(true);
                hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                if (dataBranch.getVisibility())
                    hideItem.setIcon(R.drawable.ic_visibility_white_24dp);
                else
                    hideItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
                hideItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(hideItem);
            }

            // Highlighting is offered only for a branch that has data and is visible.
            if (hasData && dataBranch.getVisibility())
            {
                SwipeMenuItem highlightItem = new SwipeMenuItem(getActivity());
                highlightItem.setEnabled(true);
                if (dataBranch.getHighlighted())
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                else
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_off_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                highlightItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(highlightItem);
            }

            // Only a visible branch can be moved to the left axis. This does not depend on whether
            // the branch has data.
            if(dataBranch.getVisibility())
            {
                SwipeMenuItem moveToLeftAxisItem = new SwipeMenuItem(getActivity());
                moveToLeftAxisItem.setEnabled(true);
                moveToLeftAxisItem.setBackground(new ColorDrawable(getResources().getColor(R.color.move_to_item_color)));
                moveToLeftAxisItem.setIcon(R.drawable.ic_arrow_back_white_24dp);
                moveToLeftAxisItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(moveToLeftAxisItem);
            }
        };
    }

    /**
     * Builds the swipe menu for one row of the left axis list. The left axis always keeps at least
     * one visible branch. While fewer than two are visible, a visible row gets no hide item and no
     * move item.
     */
    SwipeMenuCreator setMenuCreator4LeftYAxis()
    {
        return (menu, position) ->
        {
            final MiLABXDataBranch dataBranch = mLeftAxisList.get(position);

            boolean hasData = dataBranch.getData().size() != 0;
            if (hasData)
            {
                // With one visible branch, only hidden rows get the show item. So the last visible
                // branch cannot be hidden.
                if(numberOfVisibleBranchesInYLeftAxis() < 2)
                {
                    // only a hidden branch may be shown again while fewer than two are visible
                    if(dataBranch.getVisibility() == false)
                    {
                        SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                        hideItem.setEnabled(true);
                        hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                        hideItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
                        hideItem.setWidth(AppUtils.dp2px(80, getActivity()));
                        menu.addMenuItem(hideItem);
                    }
                }
                else
                {
                    // With two or more visible branches, every row that has data can be shown or
                    // hidden.
                    SwipeMenuItem hideItem = new SwipeMenuItem(getActivity());
                    hideItem.setEnabled(true);
                    hideItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sow_hide_item_color)));
                    if (dataBranch.getVisibility())
                        hideItem.setIcon(R.drawable.ic_visibility_white_24dp);
                    else
                        hideItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
                    hideItem.setWidth(AppUtils.dp2px(80, getActivity()));
                    menu.addMenuItem(hideItem);
                }
            }

            if (hasData && dataBranch.getVisibility())
            {
                SwipeMenuItem highlightItem = new SwipeMenuItem(getActivity());
                highlightItem.setEnabled(true);
                if(dataBranch.getHighlighted())
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                else
                {
                    highlightItem.setIcon(R.drawable.ic_highlight_off_white_24dp);
                    highlightItem.setBackground(new ColorDrawable(getResources().getColor(R.color.highlight_on_item_color)));
                }
                highlightItem.setWidth(AppUtils.dp2px(80, getActivity()));
                menu.addMenuItem(highlightItem);
            }

            // A branch can move to the right axis only while at least two are visible. This leaves
            // at least one visible branch on the left after the move.
            if (numberOfVisibleBranchesInYLeftAxis() > 1)
            {
                if(numberOfVisibleBranchesInYLeftAxis() >= 2 && dataBranch.getVisibility())
                {
                    SwipeMenuItem moveToRightAxisItem = new SwipeMenuItem(getActivity());
                    moveToRightAxisItem.setEnabled(true);
                    moveToRightAxisItem.setBackground(new ColorDrawable(getResources().getColor(R.color.move_to_item_color)));
                    moveToRightAxisItem.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                    moveToRightAxisItem.setWidth(AppUtils.dp2px(80, getActivity()));
                    menu.addMenuItem(moveToRightAxisItem);
                }
            }
        };
    }

    //region clean data

    void unsubscribeAll()
    {
        LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(this, userInteractionEvents);
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        // Removing an observer that was never added is expected here, because fragments other than
        // the last folder's never add the archive and logger observers.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), mObserver_DataBranchValueWasSelectedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.VideoSyncStateChanged.toString(), mObserver_VideoSyncStateChangedNotification);

        SystemUtils.GC();

        // Cleared last, after every listener has been removed.
        isShoudHandleToLogger = false;
    }

    //endregion

    void subscribeAll()
    {
        // logger and archive events are handled only by the fragment of the last folder
        if (folderIndex == MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1)
        {
            // Set before any listener is registered, so that events arriving right after
            // registration are handled.
            isShoudHandleToLogger = true;
            // Function calculation results are taken from this folder only.
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).registerFunctionCalcAsyncTaskListener(this);
            LoggerEventHandler.sharedInstance().registerUserInteractionListener(this, userInteractionEvents);
            LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.VideoSyncStateChanged.toString(), mObserver_VideoSyncStateChangedNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        }
        // These observers are added for every folder's fragment, whether or not it is the last
        // one.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DataBranchValueWasChangedNotification.toString(), mObserver_DataBranchValueWasChangedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DataBranchValueWasSelectedNotification.toString(), mObserver_DataBranchValueWasSelectedNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), mObserver_FinishLoadCompareExperimentNotification);
    }

    //region events

    Observer mObserver_NewExperimentNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            cleanData();
            unsubscribeAll();
        }
    };

    /**
     * Every archive and external load observer below only refreshes the view. The data itself has
     * already been changed by whoever posted the notification.
     */
    Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };
    Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };

    Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };

    Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };
    Observer mObserver_AddDataFolderFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };
    Observer mObserver_DeleteBranchFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };
    Observer mObserver_AddBranchFromArchiveNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };

    Observer mObserver_LoadExternalExperimentNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };

    Observer mObserver_FinishLoadExternalExperimentNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o)
        {
            notifyDataSetChanged();
        }
    };

    /**
     * After a compare experiment has loaded, the chart is marked as shared for comparison. The
     * vertical highlight is placed at x 0 on data set 0.
     */
    Observer mObserver_FinishLoadCompareExperimentNotification = new Observer()
    {
        @Override
        public void update(Observable observable, Object o) {
            mChart.mIsShareToCompare = true;
            mChart.verticalHighLight = new Highlight(0.0F, 0, 0);
        }
    };

    //endregion

    boolean isShoudHandleToLogger = true;
}
