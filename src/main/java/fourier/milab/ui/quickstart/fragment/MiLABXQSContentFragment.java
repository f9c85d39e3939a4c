/*
 * Shows one folder's quick-start content and forwards nearly every operation to a
 * MiLABXQSLayoutManager created in onCreateView. The public boolean fields mirror which views are
 * on. Each handle*Click method calls the manager only when the requested state differs from its
 * flag, and it updates the flag only if the manager reports the change handled. In local workbook
 * mode, onCreateView replays the active setup's view bits through these methods; otherwise it
 * clears the active workbook. Folder id and camera choice travel in the arguments, and a camera
 * side set early is held until the manager exists.
 */
package fourier.milab.ui.quickstart.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

public class MiLABXQSContentFragment extends Fragment {

    /**
     * Null until onCreateView; stopPlayback, handleUpdatePdf, handleBloodPressureResult and
     * onResume call it without a check, so they need the view to have been created first.
     */
    MiLABXQSLayoutManager layoutManager;
    /**
     * Graph starts on, so replaying a setup whose graph bit is set makes handleChartClick(true) a
     * no-op that returns false.
     */
    public boolean isGraphSelected = true;
    public boolean isTableSelected = false;
    public boolean isMetersSelected = false;
    public boolean isMapSelected = false;
    public boolean isNotesSelected = false;
    public boolean isCameraSelected = false;
    public boolean isPdfSelected = false;

    /**
     * Folder index passed to the layout manager; set by newInstance and restored from arguments in
     * onCreate.
     */
    int folderId = 0;
    /**
     * Holds the side set before the view exists; onCreateView passes it to the new manager.
     */
    String mCameraSide = "0";

    public static MiLABXQSContentFragment newInstance(int index, boolean isCameraSelected) {

        MiLABXQSContentFragment fragment = new MiLABXQSContentFragment();
        // Folder and camera choice are also kept in arguments so they survive recreation by the
        // system.
        fragment.folderId = index;
        fragment.isCameraSelected = isCameraSelected;
        Bundle args = new Bundle();
        args.putInt("folderId", index);
        args.putBoolean("isCameraSelected", isCameraSelected);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The side can only be stored in mCameraSide here, since no manager exists before
     * onCreateView.
     */
    public static MiLABXQSContentFragment newInstance(int index, boolean isCameraSelected, String cameraSide) {
        MiLABXQSContentFragment fragment = newInstance(index, isCameraSelected);
        fragment.setCameraSide(cameraSide);
        return fragment;
    }

    public void stopPlayback() {
        layoutManager.stopPlayback();
    }

    public void setTabPositionToCurrentFolder() {
        if (layoutManager != null) {
            layoutManager.setCurrentChartPositionToCurrentFolder();
        }
    }

    public void onPageSelected(int position) {
        if (layoutManager != null) {
            layoutManager.onPageSelected(position);
        }
    }

    public void notifyDataSetChanged() {
        if (layoutManager != null) {
            layoutManager.notifyDataSetChanged();
        }
    }

    public void handleExperimetStart() {
        if (layoutManager != null) {
            layoutManager.handleExperimetStart();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The field values serve as defaults when keys are missing; handleCameraClick later
            // rewrites isCameraSelected in these same arguments.
            folderId = args.getInt("folderId", folderId);
            isCameraSelected = args.getBoolean("isCameraSelected", isCameraSelected);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_milabx_qs_content, container, false);
        layoutManager = new MiLABXQSLayoutManager(this, view, folderId);

        // The host activity must be MiLABXQSMainActivity, or this cast throws ClassCastException.
        AppUtils.EnumAppState appState = ((MiLABXQSMainActivity) getActivity()).state;

        if (appState == AppUtils.EnumAppState.QS_LOCAL_WORKBOOK_MODE ) {
            // With no active setup, the flags keep their defaults: graph on and everything else
            // off.
            MiLABXDBHandler.WorkbookSetup activeSetup = MiLABXWorkbookBuilder.getInstance().getActiveSetup();
            if(activeSetup != null) {
                byte viewTypes = activeSetup.view_types;
                //view_types holds one selection bit per view
                handleChartClick((viewTypes & 0x01) != 0);    //bit-0   graph
                handleTableClick( (viewTypes>>1 & 0x01) != 0  ); //bit-1 table
                handleMetersClick( (viewTypes>>2 & 0x01) != 0); //bit-2 Meter
                handleMapClick( (viewTypes>>3 & 0x01) != 0); //bit-3 map
                handleNotesClick( (viewTypes>>4 & 0x01) != 0); //bit-4 notes
            }
        } else {
            // Outside local workbook mode, any active workbook is cleared.
            MiLABXWorkbookBuilder.getInstance().setActiveWorkbook(null);

        }

        SystemUtils.getScreenOrientation(getActivity());
        // Calls the manager directly instead of handleCameraClick, whose equality check would skip
        // this, because isCameraSelected already holds the value.
        layoutManager.handleCameraClick(isCameraSelected);

        // Applies a side stored by setCameraSide before the manager existed.
        layoutManager.setCameraSide(mCameraSide);

        // Refreshes the manager's data 500 ms after the view is created, through a Handler bound
        // to the thread running onCreateView.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 500);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public synchronized void handleConfigurationChangedEvent(int orientation) {
    }

    /**
     * Same effect as onResume but tolerates a missing manager.
     */
    public void handleOnResume() {
        if (layoutManager != null) {
            layoutManager.setUserVisibleHint(true);
        }
    }

    /**
     * Returns false when the state already matches or no manager exists, and otherwise the
     * manager's result. After a handled change on a non-tablet, the table, meters, map and notes
     * flags are cleared, whether graph was turned on or off.
     */
    public synchronized boolean handleChartClick(boolean isSelected) {
        if (isGraphSelected != isSelected) {
            if (layoutManager != null) {
                boolean handled = layoutManager.handleChartClick(isSelected);
                if (handled) {
                    isGraphSelected = isSelected;
                    if(! LoggerEventHandler.isTablet(getActivity())){
                        isMapSelected = false;
                        isTableSelected = false;
                        isMetersSelected = false;
                        isNotesSelected = false;
                    }
                }
                return handled;
            }
        }

        return false;
    }

    public void addNewFftTab() {
        if (layoutManager != null) {
            layoutManager.addFFTChart();
        }

    }

    public void addNewStdevTab() {
        if (layoutManager != null) {
            layoutManager.addSTDEVChart();
        }

    }


    /**
     * Map follows the chart rule: on a non-tablet, a handled change clears graph, table, meters
     * and notes.
     */
    public synchronized boolean handleMapClick(boolean isSelected) {
        if (isMapSelected != isSelected) {
            if (layoutManager != null) {
                boolean handled = layoutManager.handleMapClick(isSelected);
                if (handled) {
                    isMapSelected = isSelected;
                    if(! LoggerEventHandler.isTablet(getActivity())){
                        isGraphSelected = false;
                        isTableSelected = false;
                        isMetersSelected = false;
                        isNotesSelected = false;
                    }
                }
                return handled;
            }

        }

        return false;
    }

    /**
     * On a non-tablet, a handled meters change clears map, table, graph and notes.
     */
    public synchronized boolean handleMetersClick(boolean isSelected) {
        if (isMetersSelected != isSelected) {
            if (layoutManager != null) {
                boolean handled = layoutManager.handleMetersClick(isSelected);
                if (handled) {
                    isMetersSelected = isSelected;
                    if(! LoggerEventHandler.isTablet(getActivity())){
                        isMapSelected = false;
                        isTableSelected = false;
                        isGraphSelected = false;
                        isNotesSelected = false;
                    }
                }
                return handled;
            }

        }

        return false;
    }

    /**
     * On a non-tablet, a handled notes change clears map, table, meters and graph.
     */
    public synchronized boolean handleNotesClick(boolean isSelected) {
        if (isNotesSelected != isSelected) {
            if (layoutManager != null) {
                boolean handled = layoutManager.handleNotesClick(isSelected);
                if (handled) {
                    isNotesSelected = isSelected;
                    if(! LoggerEventHandler.isTablet(getActivity())){
                        isMapSelected = false;
                        isTableSelected = false;
                        isMetersSelected = false;
                        isGraphSelected = false;
                    }
                }
                return handled;
            }

        }

        return false;
    }

    /**
     * Table keeps the same exclusive rule, clearing map, graph, meters and notes after a handled
     * change.
     */
    public synchronized boolean handleTableClick(boolean isSelected) {
        if (isTableSelected != isSelected) {
            if (layoutManager != null) {
                boolean handled = layoutManager.handleTableClick(isSelected);
                if (handled) {
                    isTableSelected = isSelected;

                    if(! LoggerEventHandler.isTablet(getActivity()) || layoutManager == null){
                        isMapSelected = false;
                        isGraphSelected = false;
                        isMetersSelected = false;
                        isNotesSelected = false;
                    }
                }
                return handled;
            }

        }
        return false;
    }

    /**
     * Camera is not exclusive with the other views; a handled change is also written into the
     * arguments so that onCreate restores it when the fragment is recreated.
     */
    public synchronized boolean handleCameraClick(boolean isSelected) {
        if (isCameraSelected != isSelected) {
            if (layoutManager != null) {
                boolean handled = layoutManager.handleCameraClick(isSelected);
                if (handled) {
                    isCameraSelected = isSelected;
                    if (getArguments() != null)
                        getArguments().putBoolean("isCameraSelected", isSelected);
                }
                return handled;
            }

        }

        return false;
    }

    /**
     * Prefers the manager's current side and falls back to the stored one before the view exists.
     */
    public synchronized String getCameraSide() {
        if (layoutManager != null) {
            return layoutManager.getCameraSide();
        }
        return mCameraSide;
    }


    /**
     * Stores the side even when a manager exists, so it is still there for the next onCreateView.
     */
    public synchronized void setCameraSide(String cameraSide) {
        if (layoutManager != null) {
            layoutManager.setCameraSide(cameraSide);
        }
        mCameraSide = cameraSide;
    }

    /**
     * Toggling the PDF view leaves the other view flags untouched.
     */
    public synchronized boolean handlePDFViewClick(boolean isSelected) {
        if (isPdfSelected != isSelected) {
            if (layoutManager != null) {
                boolean handled = layoutManager.handlePDFViewClick(isSelected);
                if (handled) {
                    isPdfSelected = isSelected;
                }
                return handled;
            }

        }

        return false;
    }

    public synchronized void openLeftSettingsPanel() {
        if (layoutManager != null) {
            layoutManager.openLeftSettingsPanel();
        }
    }

    public synchronized void handleUpdatePdf() {
        layoutManager.handleUpdatePdf();
    }

    /**
     * This handler and the three playback handlers below return the manager's answer, or false
     * when there is no view yet.
     */
    public synchronized boolean handleRecordingFinished() {
        if (layoutManager != null) {
            return layoutManager.handleRecordingFinished();
        }
        return false;
    }

    public synchronized boolean handlePlaybackDragStart() {
        if (layoutManager != null) {
            return layoutManager.handlePlaybackDragStart();
        }
        return false;
    }

    public synchronized boolean handlePlaybackDragEnd() {
        if (layoutManager != null) {
            return layoutManager.handlePlaybackDragEnd();
        }
        return false;
    }

    public synchronized boolean handlePlaybackProgressChanged(int progress) {
        if (layoutManager != null) {
            return layoutManager.handlePlaybackProgressChanged(progress);
        }
        return false;
    }

    public void notifyDataSetClean() {
        if (layoutManager != null) {
            layoutManager.notifyDataSetClean();
        }
    }


    /**
     * Marks the manager visible each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        layoutManager.setUserVisibleHint(true);
    }

    public void handleBloodPressureResult() {
        layoutManager.handleBloodPressureResult();
    }

    public synchronized void showBloodPressureInstructions() {
        if (layoutManager != null) {
            layoutManager.showBloodPressureInstructions();
        }
    }


    /**
     * Without a view, these getters fall back to position 0 and null.
     */
    public int getCurrentChartPosition() {
        if (layoutManager != null)
            return layoutManager.getCurrentChartPosition();

        return 0;
    }

    public View getChartView() {
        if (layoutManager != null)
            return layoutManager.getChartView();

        return null;
    }

    public MiLABXChartFragment getCharFragment() {
        if (layoutManager != null)
            return layoutManager.getChartFragment();

        return null;
    }


}
