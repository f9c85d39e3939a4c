/*
 * Arranges the child fragments of one experiment data folder's quick-start page. A multi-chart
 * view fills the center. On tablets, up to four more views (table, meters, notes, map) stack in a
 * right-hand column; on phones, each toggled view replaces the center content. The handle*Click
 * methods route through handleClick, which keeps mRightStack, mCenterFragmentHash and
 * numberOfDisplayedFragments in step, and handleOnSize then splits the column height among the
 * visible slots. Camera, playback and PDF views use their own center layouts outside that
 * bookkeeping, while page selection, experiment start and data clean calls subscribe, register or
 * unregister the views with the folder at mFolderIndex.
 */
package fourier.milab.ui.quickstart.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the camera fragment's listener in handleCameraClick, so camera switches made
 * inside that fragment are mirrored in cameraSide through cameraSideChange.
 */
public class MiLABXQSLayoutManager implements MiLABXCameraFragment.CameraListener {

    private static final String TAG = "fourier.milab.ui.quickstart.fragment.MiLABXQSLayoutManager";

    /**
     * Matches the four right slots right_layout_0 to right_layout_3; handleClick refuses a tablet
     * press once the stack already holds this many entries.
     */
    private static final int MAX_RIGHT_STACK_SIZE = 4;

    private final Fragment         mContainerFragment;
    private final LinearLayout     mCenterLayout;
    private final LinearLayout     mCenterMainLayout;
    private final LinearLayout     mCenterVideoLayout;
    private final LinearLayout     mRightLayout;
    private final LinearLayout     mRightLayout_0;
    private final LinearLayout     mRightLayout_1;
    private final LinearLayout     mRightLayout_2;
    private final LinearLayout     mRightLayout_3;
    private LinearLayout mCenterPdfLayout;
    /**
     * stopPlayback checks the playback fragment before the camera fragment, and
     * handleRecordingFinished drops the camera reference when it creates a playback fragment.
     */
    private MiLABXPlaybackFragment mPlaybackFragment;
    private MiLABXCameraFragment   mCameraFragment;

    private MiLABXQAPDFViewerFragment mPdfViewerFragment;


    /**
     * The single chart fragment, shown as a tab inside mChartsFragment; refresh, playback
     * scrubbing and blood-pressure calls are forwarded to it directly.
     */
    private final MiLABXChartFragment mChartFragment;
    private MiLABXTableFragment      mTableFragment;
    private MiLABXMetersFragment     mMetersFragment;
    private MiLABXNotesFragment      mNotesFragment;
    private MiLABXMapFragment mMapFragment;
    /**
     * Shared by addFFTChart and addSTDEVChart, so the two methods between them create at most one
     * extra tab.
     */
    private MiLABXChartFragment mFFTFragment;

    private final MiLABXMultiChartsFragment mChartsFragment;

    /**
     * Only ever keyed by mCenterMainLayout; it records which fragment occupies the center so
     * handleClick can tell a right-column removal from a center removal.
     */
    private final HashMap<LinearLayout, Fragment> mCenterFragmentHash   = new HashMap<>();
    /**
     * Set to 1 by the constructor, raised by each tablet right-column add and lowered by each
     * tablet removal; handleClick refuses any release while it is 1, so the last view cannot be
     * hidden. Phone presses replace the center and leave it unchanged.
     */
    private       int                             numberOfDisplayedFragments = 0;

    /**
     * Maps each occupied right slot to its fragment in insertion order, so the last entry is the
     * most recently added view; that view is promoted when the center view is removed. Its size is
     * also the divisor in handleOnSize.
     */
    private final LinkedHashMap<LinearLayout, Fragment> mRightStack    = new LinkedHashMap<>();

    /**
     * Camera identifier passed to the camera fragment; starts as "0" and changes only through
     * setCameraSide (when a camera fragment exists) or the cameraSideChange callback.
     */
    private String cameraSide = "0";

    int mFolderIndex;


    //<editor-fold desc="Constructor">

    /**
     * Constructor
     *
     * @param container The container fragment
     * @param root      The root view for the fragment
     */
    public MiLABXQSLayoutManager(final Fragment container, final View root, final int folderIndex) {
        mFolderIndex = folderIndex;
        mContainerFragment = container;
        mCenterLayout = (LinearLayout) root.findViewById(R.id.center_layout);
        mCenterMainLayout = (LinearLayout) root.findViewById(R.id.center_main_layout);
        mCenterVideoLayout = (LinearLayout) root.findViewById(R.id.center_video_layout);
        mRightLayout = (LinearLayout) root.findViewById(R.id.right_layout);
        // The whole right column starts hidden; handleClick reveals slots one at a time as views
        // are pressed on tablets, and handleOnSize only sizes the slots that are visible.
        mRightLayout.setVisibility(View.GONE);
        mRightLayout_0 = (LinearLayout) root.findViewById(R.id.right_layout_0);
        mRightLayout_0.setVisibility(View.GONE);
        mRightLayout_1 = (LinearLayout) root.findViewById(R.id.right_layout_1);
        mRightLayout_1.setVisibility(View.GONE);
        mRightLayout_2 = (LinearLayout) root.findViewById(R.id.right_layout_2);
        mRightLayout_2.setVisibility(View.GONE);
        mRightLayout_3 = (LinearLayout) root.findViewById(R.id.right_layout_3);
        mRightLayout_3.setVisibility(View.GONE);
        mCenterPdfLayout = (LinearLayout) root.findViewById(R.id.center_pdf_layout);

        mChartFragment = MiLABXChartFragment.newInstance(folderIndex);

        // The chart fragment is not placed directly but handed to the multi-chart fragment, and
        // the multi-chart fragment is given a reference to this manager.
        mChartsFragment = MiLABXMultiChartsFragment.newInstance(folderIndex,mChartFragment);
        mChartsFragment.setLayoutManager(this);
        // Recorded as the center occupant so that a later release in handleClick can recognise it
        // and promote a right-column view in its place.
        mCenterFragmentHash.put(mCenterMainLayout, mChartsFragment);
        mContainerFragment.getChildFragmentManager()
                          .beginTransaction()
                          .replace(R.id.center_main_layout, mChartsFragment)
                          .commit();
        // Executing the pending transaction here attaches the multi-chart fragment before the
        // constructor returns, instead of on a later main-loop pass; the counter then reaches 1
        // for this view.
        mContainerFragment.getChildFragmentManager()
                          .executePendingTransactions();
        numberOfDisplayedFragments++;
    }
    //</editor-fold>

    //<editor-fold desc="Methods: Handlers">

    /**
     * Handle experiment start - register function calc tasks only
     */
    public void handleExperimetStart(){

        // Returns silently when there is no active experiment or no folder at mFolderIndex. Only
        // the chart fragment is registered here; the table registers on its first toggle, and the
        // FFT view registers in onPageSelected.
        final MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        if( experiment == null ){
            return;
        }
        final MiLABXDataFolder mDataFolder = experiment.getFolderAtIndex(mFolderIndex);
        if( mDataFolder == null ){
            return;
        }
        mDataFolder.registerFunctionCalcAsyncTaskListener(mChartFragment);
    }

    /**
     * Stop video playback
     */
    public void stopPlayback(){
        // Playback takes precedence: the camera fragment is told the experiment stopped only when
        // no playback fragment is held.
        if( mPlaybackFragment != null ){
            mPlaybackFragment.stopPlayback();
        }else if( mCameraFragment != null ){
            mCameraFragment.handleExperimentStop();
        }
    }

    /**
     * Pass the visible hint on to the chart fragment when it becomes visible
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only a true hint is forwarded, and only while the chart fragment is attached to an
        // activity; hiding the page sends nothing.
        if (isVisibleToUser) {
            if (mChartFragment != null && mChartFragment.getActivity()!=null) {
                mChartFragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    /**
     * Notify data set changed for all loggers
     */
    public void notifyDataSetChanged() {
        // Each view refreshes only if it has been created and is currently visible.
        if (mChartFragment != null && mChartFragment.isVisible()) {
            mChartFragment.notifyDataSetChanged();
        }

        if (mTableFragment != null && mTableFragment.isVisible()) {
            mTableFragment.notifyDataSetChanged();
        }

        if (mMetersFragment != null && mMetersFragment.isVisible()) {
            mMetersFragment.notifyDataSetChanged();
        }

        // When the multi-chart fragment reports position 1, each side view that the container
        // flags as selected is toggled off through its own click handler, and the flag is cleared.
        // For example, a selected table and map both get a false click and both flags reset. The
        // flag is cleared even if the handler refused the release.
        int type = getCurrentChartPosition();
        if (type == 1 && mContainerFragment instanceof MiLABXQSContentFragment) {
            if (((MiLABXQSContentFragment) mContainerFragment).isTableSelected) {
                handleTableClick(false);
                ((MiLABXQSContentFragment) mContainerFragment).isTableSelected = false;
            }
            if (((MiLABXQSContentFragment) mContainerFragment).isPdfSelected) {
                    handlePDFViewClick(false);
                ((MiLABXQSContentFragment) mContainerFragment).isPdfSelected = false;
            }
            if (((MiLABXQSContentFragment) mContainerFragment).isCameraSelected) {
                handleCameraClick(false);
                ((MiLABXQSContentFragment) mContainerFragment).isCameraSelected = false;
            }
            if (((MiLABXQSContentFragment) mContainerFragment).isMetersSelected) {
                    handleMetersClick(false);
                ((MiLABXQSContentFragment) mContainerFragment).isMetersSelected = false;
            }
            if (((MiLABXQSContentFragment) mContainerFragment).isMapSelected) {
                handleMapClick(false);
                ((MiLABXQSContentFragment) mContainerFragment).isMapSelected = false;
            }
            if (((MiLABXQSContentFragment) mContainerFragment).isNotesSelected) {
                    handleNotesClick(false);
                ((MiLABXQSContentFragment) mContainerFragment).isNotesSelected = false;
            }
        }
    }

    /**
     * Handle page selected in experiment manager
     *
     * @param pageIndex
     */
    public void onPageSelected(final int pageIndex) {
        // Both branches fetch the active experiment's folder without a null check, so an active
        // experiment must exist. On this folder's own page, every created view subscribes again.
        // Chart, table and FFT are registered for function-calculation results, and chart and FFT
        // redraw. Because pageIndex equals mFolderIndex here, registration goes to the same folder
        // the other branch unregisters from.
        if( pageIndex == mFolderIndex){
            if (mChartFragment != null) {
                mChartFragment.subscribeAll();
                MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(pageIndex).registerFunctionCalcAsyncTaskListener(mChartFragment);
                mChartFragment.notifyDataSetChanged();
            }
            if (mTableFragment != null) {
                mTableFragment.subscribeAll();
                MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(pageIndex).registerFunctionCalcAsyncTaskListener(mTableFragment);
            }
            if (mMetersFragment != null) {
                mMetersFragment.subscribeAll();
            }
            if (mNotesFragment != null) {
                mNotesFragment.subscribeAll();
            }
            if (mMapFragment != null) {
                mMapFragment.subscribeAll();
            }
            if (mFFTFragment != null) {
                mFFTFragment.subscribeAll();
                MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(pageIndex).registerFunctionCalcAsyncTaskListener(mFFTFragment);
                mFFTFragment.notifyDataSetChanged();
            }
        }else{
            // On any other page, every created view unsubscribes, and the chart, table and FFT
            // views stop listening for function-calculation results.
            if (mChartFragment != null) {
                mChartFragment.unsubscribeAll();
                // Unregistration goes to mFolderIndex's folder, where the registration was made.
                MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex).unregisterFunctionCalcAsyncTaskListener(mChartFragment);
            }
            if (mTableFragment != null) {
                mTableFragment.unsubscribeAll();
                MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex).unregisterFunctionCalcAsyncTaskListener(mTableFragment);
            }
            if (mMetersFragment != null) {
                mMetersFragment.unsubscribeAll();
            }
            if (mNotesFragment != null) {
                mNotesFragment.unsubscribeAll();
            }
            if (mMapFragment != null) {
                mMapFragment.unsubscribeAll();
            }
            if (mFFTFragment != null) {
                mFFTFragment.unsubscribeAll();
                MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex).unregisterFunctionCalcAsyncTaskListener(mFFTFragment);
            }
        }
    }

    /**
     * Gives every visible right slot an equal share of the center layout's height, gathering the
     * slots top to bottom so hidden ones keep their old parameters.
     */
    private void handleOnSize(){
        final LinearLayout view_0 = mRightLayout_0;
        final LinearLayout view_1 = mRightLayout_1;
        final LinearLayout view_2 = mRightLayout_2;
        final LinearLayout view_3 = mRightLayout_3;

        final List<View> views =  new ArrayList<View>();

        final int fullHeight = mCenterLayout.getHeight();
        if(view_0.getVisibility() == View.VISIBLE )
            views.add(view_0);

        if(view_1.getVisibility() == View.VISIBLE )
            views.add(view_1);

        if(view_2.getVisibility() == View.VISIBLE )
            views.add(view_2);

        if(view_3.getVisibility() == View.VISIBLE )
            views.add(view_3);

        for(int i  = 0;i< views.size();i++){
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)views.get(i).getLayoutParams();
            // The stack size is the divisor, with 1 used when it is empty to avoid dividing by
            // zero. For example, a 900-pixel center with three stacked views gives each slot 300,
            // and a single view gets all 900. getHeight is 0 before the first layout pass, which
            // would give every slot zero height.
            params.height = fullHeight/ (mRightStack.size() != 0 ? mRightStack.size() : 1);
            views.get(i).setLayoutParams(params);
        }
    }

    /**
     * Public method to handle chart logger click from external source
     *
     * @param pressed
     *
     * @return Whether or not the fragment was added or removed sucessfully
     */
    public boolean handleChartClick(boolean pressed){
        // Toggles the multi-chart wrapper rather than the bare chart fragment; a refusal from
        // handleClick is returned at once, with no resize or refresh.
        boolean b = handleClick(mChartsFragment, pressed);
        if(!b)return b;
        handleOnSize();

        if (pressed) {
            if (mChartFragment != null && mChartFragment.getActivity()!=null) {
                mChartFragment.notifyDataSetChanged();
            }
        }

        // On tablets the right-column heights were just recomputed, so any attached table and
        // meters views are refreshed as well.
        if(LoggerEventHandler.isTablet(mContainerFragment.getActivity())){
            if (mTableFragment != null && mTableFragment.getActivity()!=null) {
                mTableFragment.notifyDataSetChanged();
        }
            if (mMetersFragment != null && mMetersFragment.getActivity()!=null) {
                mMetersFragment.notifyDataSetChanged();
            }
        }
        return b;
    }


    public boolean handleTableClick(boolean pressed){
        // Created lazily with the right column as its container and registered with the folder
        // once, so later toggles reuse the same instance and registration.
        if(mTableFragment == null) {
            mTableFragment = MiLABXTableFragment.newInstance(mFolderIndex,mRightLayout);
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex).registerFunctionCalcAsyncTaskListener(mTableFragment);
        }
        boolean b = handleClick(mTableFragment, pressed);
        if(!b)return b;
        handleOnSize();
        // A press refreshes the table only while the experiment is not running.
        if(pressed && ! MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning()){
            mTableFragment.notifyDataSetChanged();
        }

        if(LoggerEventHandler.isTablet(mContainerFragment.getActivity())){
            if (mChartFragment != null && mChartFragment.getActivity()!=null) {
                mChartFragment.notifyDataSetChanged();
            }

            if (mMetersFragment != null && mMetersFragment.getActivity()!=null) {
                mMetersFragment.notifyDataSetChanged();
            }
        }
        return b;
    }

    /**
     * The first call creates a tab titled "FFT"; later calls only refresh the existing fragment
     * and switch the multi-chart view to it.
     */
    public void addFFTChart(){
        if(mFFTFragment == null) {
            mFFTFragment = MiLABXChartFragment.newInstance(mFolderIndex, 1);
            mChartsFragment.addTab(mFFTFragment, "FFT");
        }else{
            mFFTFragment.notifyDataSetChanged();
            mChartsFragment.updateCurrentItem(mFFTFragment);
        }
    }

    public void addSTDEVChart(){
        // Shares mFFTFragment with addFFTChart, so whichever runs first fixes the tab title. For
        // example, addFFTChart followed by addSTDEVChart keeps the "FFT" title and just selects
        // that tab.
        if(mFFTFragment == null) {
            mFFTFragment = MiLABXChartFragment.newInstance(mFolderIndex, 1);
            mChartsFragment.addTab(mFFTFragment, "STDEV");
        }else{
            mFFTFragment.notifyDataSetChanged();
            mChartsFragment.updateCurrentItem(mFFTFragment);
        }
    }

    /**
     * Falls back to 0 without a multi-chart fragment; notifyDataSetChanged compares this value
     * against 1.
     */
    public int getCurrentChartPosition(){
        if(mChartsFragment!=null){
            return mChartsFragment.getCurrentChartPosition();
        }else{
            return 0;
        }
    }

    public void setCurrentChartPositionToCurrentFolder(){
        if(mChartsFragment!=null){
            mChartsFragment.updateCurrentItemToCurrentFolder();
        }
    }

    public boolean handleMetersClick(boolean pressed) {
        // Created lazily and reused across toggles like the table view, but unlike the table it is
        // never registered for function-calculation results.
        if(mMetersFragment == null) {
            mMetersFragment = MiLABXMetersFragment.newInstance(mFolderIndex,mRightLayout);
        }

        boolean b = handleClick(mMetersFragment, pressed);
        if(!b)return b;
        handleOnSize();

        // A press refreshes the meters only when the fragment is attached to an activity.
        if (pressed) {
            if (mMetersFragment.getActivity()!=null) {
                mMetersFragment.notifyDataSetChanged();
            }
        }

        if(LoggerEventHandler.isTablet(mContainerFragment.getActivity())){
            if (mChartFragment != null && mChartFragment.getActivity()!=null) {
                mChartFragment.notifyDataSetChanged();
            }

            if (mTableFragment != null && mTableFragment.getActivity()!=null) {
                mTableFragment.notifyDataSetChanged();
            }
        }
        return b;
    }

    public boolean handleNotesClick(boolean pressed) {
        if(mNotesFragment == null) {
            mNotesFragment = MiLABXNotesFragment.newInstance(mFolderIndex);
        }
        // Notes get no refresh of their own after a toggle; on tablets the other attached views
        // are refreshed instead.
        boolean b = handleClick(mNotesFragment, pressed);
        if(!b)return b;

        handleOnSize();

        if(LoggerEventHandler.isTablet(mContainerFragment.getActivity())){
            if (mMetersFragment != null && mMetersFragment.getActivity()!=null) {
                mMetersFragment.notifyDataSetChanged();
            }
            if (mChartFragment != null && mChartFragment.getActivity()!=null) {
                mChartFragment.notifyDataSetChanged();
            }

            if (mTableFragment != null && mTableFragment.getActivity()!=null) {
                mTableFragment.notifyDataSetChanged();
            }
        }
        return b;
    }

    public boolean handleRecordingFinished() {
            try {
                // Swaps the camera view in the video layout for a playback view of this folder and
                // runs the transaction synchronously. The layout's visibility is left as it was,
                // any exception is swallowed, and true is returned regardless.
                mCameraFragment = null;
                mPlaybackFragment = MiLABXPlaybackFragment.newInstance(mFolderIndex);
                mContainerFragment.getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.center_video_layout, mPlaybackFragment)
                        .commit();
                mContainerFragment.getChildFragmentManager()
                        .executePendingTransactions();
            }catch( Exception ex){
            }

        return true;
    }

    public boolean handlePlaybackDragStart() {
        // Playback scrubbing is handled entirely by the chart fragment; the drag-start, drag-end
        // and progress methods return its answer unchanged.
        return mChartFragment.handlePlaybackDragStart();
    }

    public boolean handlePlaybackDragEnd() {
        return mChartFragment.handlePlaybackDragEnd();
    }

    public boolean handlePlaybackProgressChanged(int progress) {
        return mChartFragment.handlePlaybackProgressChanged(progress);
    }


    /***
     * Adds the Camera Fragment or the playback fragment - depends on if the experiment has a video or not
     * @param pressed
     * @return
     */
    public boolean handleCameraClick(boolean pressed) {
        // Get experiment
        final MiLABXDataFolder mDataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex);
        // The active experiment is fetched without a null check. A missing folder returns false
        // with nothing changed.
        if( mDataFolder == null ){
            return false;
        }
        // A stored, non-empty video path selects the playback view; otherwise the live camera view
        // is used. Neither path touches the right stack or the displayed-view counter.
        if(mDataFolder.getVideoPath() != null && !mDataFolder.getVideoPath().isEmpty()) {
            if (pressed) {
                // Each press builds a new fragment and replaces whatever occupies the video
                // layout.
                mPlaybackFragment = MiLABXPlaybackFragment.newInstance(mFolderIndex);
                mCenterVideoLayout.setVisibility(View.VISIBLE);
                mContainerFragment.getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.center_video_layout, mPlaybackFragment)
                        .commit();
                mContainerFragment.getChildFragmentManager()
                        .executePendingTransactions();
            }else{
                // A release hides the layout and removes the fragment only if one is held, then
                // clears the reference so stopPlayback no longer targets it.
                if(mPlaybackFragment != null ) {
                    mCenterVideoLayout.setVisibility(View.GONE);
                    mContainerFragment.getChildFragmentManager()
                            .beginTransaction()
                            .remove(mPlaybackFragment)
                            .commit();
                    mContainerFragment.getChildFragmentManager()
                            .executePendingTransactions();
                    mPlaybackFragment = null;
                }
            }
        }else{
            if (pressed) {
                mCameraFragment = MiLABXCameraFragment.newInstance(mFolderIndex);
                // Registering this manager lets the camera fragment report side changes back
                // through cameraSideChange.
                mCameraFragment.setCameraListener(this);
                mCenterVideoLayout.setVisibility(View.VISIBLE);
                mContainerFragment.getChildFragmentManager()
                                  .beginTransaction()
                                  .replace(R.id.center_video_layout, mCameraFragment)
                                  .commit();
                mContainerFragment.getChildFragmentManager()
                                  .executePendingTransactions();
            }else{
                if(mCameraFragment != null ) {
                    mCenterVideoLayout.setVisibility(View.GONE);
                    mContainerFragment.getChildFragmentManager()
                                      .beginTransaction()
                                      .remove(mCameraFragment)
                                      .commit();
                    mContainerFragment.getChildFragmentManager()
                                      .executePendingTransactions();
                    mCameraFragment = null;
                }
            }
        }
        // When the video view closes, chart synchronisation is switched off and its highlighted
        // point is cleared before redrawing, so the chart no longer tracks a video position.
        if(!pressed) {
            if (mChartFragment != null && mChartFragment.mChart != null) {
                mChartFragment.mChart.mIsSyncOn = false;
                mChartFragment.mChart.mSyncHighlighted = null;
                mChartFragment.mChart.invalidate();
            }
        }


        if(LoggerEventHandler.isTablet(mContainerFragment.getActivity())){
            if (mChartFragment != null && mChartFragment.getActivity()!=null) {
                mChartFragment.notifyDataSetChanged();
            }

            if (mMetersFragment != null && mMetersFragment.getActivity()!=null) {
                mMetersFragment.notifyDataSetChanged();
            }
        }
        // Returns true on every path once the folder exists, including a release when no fragment
        // was held.
        return true;
    }


    public String getCameraSide() {
        return cameraSide;
    }

    public void setCameraSide(String side) {
        // Ignored when no camera fragment exists, so cameraSide keeps its previous value in that
        // case.
        if(mCameraFragment != null ){
            mCameraFragment.setmCurrentCameraId(side);
            cameraSide = side;
        }
    }

    public boolean handleMapClick(boolean pressed) {
        if(mMapFragment == null) {
            mMapFragment = MiLABXMapFragment.newInstance(mFolderIndex);
        }
        // Unlike the other toggles, this method runs the resize and refresh without checking the
        // handleClick result, so they also happen after a refused toggle; the result is still
        // returned.
        boolean b = handleClick(mMapFragment, pressed);

        handleOnSize();

        if(LoggerEventHandler.isTablet(mContainerFragment.getActivity())){
            if (mMetersFragment != null && mMetersFragment.getActivity()!=null) {
                mMetersFragment.notifyDataSetChanged();
            }
            if (mChartFragment != null && mChartFragment.getActivity()!=null) {
                mChartFragment.notifyDataSetChanged();
            }

            if (mTableFragment != null && mTableFragment.getActivity()!=null) {
                mTableFragment.notifyDataSetChanged();
            }
        }
        return b;
    }

    /**
     * Adds the PDF Fragment
     * @param pressed
     * @return
     */
    public boolean handlePDFViewClick(boolean pressed) {

        // The PDF fragment is created once and only attached to its container the first time a
        // PDF is shown.
        // Later presses just make the layout visible again, and handleUpdatePdf opens a different
        // file when the path changes.
        boolean toReplace = false;
        // The viewer is created before the experiment check, so even a call that returns false
        // leaves the instance in place for the next press.
        if(mPdfViewerFragment == null){
            mPdfViewerFragment = MiLABXQAPDFViewerFragment.newInstance(mFolderIndex);
            toReplace = true;
        }
        // Get experiment
        final MiLABXExperiment mExperiment = MiLABXDataHandler.AppData.getActiveExperiment();
        if( mExperiment == null ){
            return false;
        }

        // A press with a missing or empty PDF path changes nothing but still returns true.
        if(pressed) {
            if (mExperiment.getPdfPath() != null && !mExperiment.getPdfPath().isEmpty()) {
                mCenterPdfLayout.setVisibility(View.VISIBLE);
                // The fragment is attached only when it is new or has been detached. Otherwise the
                // press just makes the layout visible again, and the file already open stays
                // shown.
                if(toReplace || !mPdfViewerFragment.isAdded()) {
                    mContainerFragment.getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.center_pdf_layout, mPdfViewerFragment)
                            .commit();
                    mContainerFragment.getChildFragmentManager()
                            .executePendingTransactions();
                    // Opened after the synchronous transaction, so the fragment is already
                    // attached when it loads the file.
                    mPdfViewerFragment.openPdfFile(mExperiment.getPdfPath());
                }
            }
        }else {
            // A release only hides the layout; the fragment stays attached with its file for the
            // next press.
            mCenterPdfLayout.setVisibility(View.GONE);
        }
        return true;
    }

    public void openLeftSettingsPanel() {
        if (mChartFragment != null) {
            mChartFragment.openLeftSettingsPanel();
        }
    }

    public void handleUpdatePdf(){
        // Does nothing until handlePDFViewClick has created the viewer.
        if(mPdfViewerFragment == null){
                return;
        }
        // Reopens only when the active experiment's path differs from the one the viewer holds;
        // for a matching path it does nothing.
        if(!mPdfViewerFragment.getmPath().equals(MiLABXDataHandler.AppData.getActiveExperiment().getPdfPath())) {
            mPdfViewerFragment.openPdfFile(MiLABXDataHandler.AppData.getActiveExperiment().getPdfPath());
        }
        if( mCenterPdfLayout.getVisibility() == View.VISIBLE) {
        }
    }

    public void handleBloodPressureResult() {
        // Both blood-pressure calls return quietly if the chart fragment is missing.
        if (mChartFragment == null)
            return;
        mChartFragment.setBloodPressureAnnotaion();
    }

    public void showBloodPressureInstructions(){
        if (mChartFragment == null)
            return;
        mChartFragment.showBloodPressureinstructions();
    }

    /**
     * Handle click in chart logger
     *
     * @param fragment The fragment
     * @param pressed  The pressed state
     *
     * @return Whether or not the logger was added or removed successfully
     */
    public boolean handleClick(final Fragment fragment, final boolean pressed) {
        // Requires an attached container and a first packet reported by the logger; otherwise it
        // returns false and no layout, stack or counter changes.
        if (mContainerFragment != null && mContainerFragment.getActivity()!=null && LoggerEventHandler.sharedInstance().getIsFirstPacketArrived()){
            if (pressed) {
                final int orientation = SystemUtils.getScreenOrientation(mContainerFragment.getActivity());
                if (LoggerEventHandler.isTablet(mContainerFragment.getActivity())) {
                    // With all four slots occupied, a tablet press is refused.
                    if (mRightStack.size() >= MAX_RIGHT_STACK_SIZE) {
                        return false;
                    }
                    mRightLayout.setVisibility(View.VISIBLE);

                    //find which rightLayout is free, in order starting from the top
                    LinearLayout rightLayout = null;
                    // Takes the first hidden slot from top to bottom. For example, if slot 0 was
                    // freed while slots 1 and 2 still hold views, the new view fills slot 0.
                    // Because the size check comes first, the final branch is reached only when
                    // slots 0 to 2 are all visible.
                    if (mRightLayout_0.getVisibility() == View.GONE) {
                        rightLayout = mRightLayout_0;
                    } else if (mRightLayout_1.getVisibility() == View.GONE) {
                        rightLayout = mRightLayout_1;
                    } else if (mRightLayout_2.getVisibility() == View.GONE) {
                        rightLayout = mRightLayout_2;
                    } else {
                        rightLayout = mRightLayout_3;
                    }

                    if (rightLayout == mRightLayout_0) {
                        mRightLayout_0.setVisibility(View.VISIBLE);

                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.right_layout_0, fragment)
                                .commit();
                        mRightStack.put(mRightLayout_0, fragment);
                    } else if (rightLayout == mRightLayout_1) {
                        mRightLayout_1.setVisibility(View.VISIBLE);

                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.right_layout_1, fragment)
                                .commit();
                        mRightStack.put(mRightLayout_1, fragment);
                    } else if (rightLayout == mRightLayout_2) {
                        mRightLayout_2.setVisibility(View.VISIBLE);

                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.right_layout_2, fragment)
                                .commit();
                        mRightStack.put(mRightLayout_2, fragment);
                    } else {
                        mRightLayout_3.setVisibility(View.VISIBLE);

                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.right_layout_3, fragment)
                                .commit();
                        mRightStack.put(mRightLayout_3, fragment);
                    }

                    // Whichever branch ran, its commit is executed here, so the fragment is
                    // attached before the counter rises.
                    mContainerFragment.getChildFragmentManager()
                            .executePendingTransactions();
                    numberOfDisplayedFragments++;
                } else  {
                    // On phones, a press replaces the center content; the stack, center record and
                    // counter stay unchanged.
                    mContainerFragment.getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.center_main_layout, fragment)
                            .commit();
                    mContainerFragment.getChildFragmentManager()
                            .executePendingTransactions();
                }

            } else {
                // Refuses a release while only one view is displayed.
                if (numberOfDisplayedFragments == 1) return false;
                if (LoggerEventHandler.isTablet(mContainerFragment.getActivity())) {
                    // For a right-column view, the search removes its stack entry and hides its
                    // slot. The fragment is removed from the manager even if no matching entry was
                    // found.
                    if (mCenterFragmentHash.get(mCenterMainLayout) != fragment) { // right table checked uncheck
                        for (Iterator<Map.Entry<LinearLayout, Fragment>> iterator = mRightStack.entrySet().iterator(); iterator.hasNext(); ) {
                            Map.Entry<LinearLayout, Fragment> entry = iterator.next();
                            if (entry.getValue() == fragment) {
                                iterator.remove();
                                entry.getKey().setVisibility(View.GONE);
                                break;
                            }
                        }
                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .remove(fragment)
                                .commit();
                        mContainerFragment.getChildFragmentManager()
                                .executePendingTransactions();
                    }else{ // center fragment checked uncheck
                        // For a center release, the last stack entry (the most recently added
                        // view) is promoted. For example, with table in slot 0 and meters in slot
                        // 1, releasing the charts moves meters to the center, hides slot 1 and
                        // leaves table in slot 0.
                        final Fragment last = (Fragment) mRightStack.values().toArray()[mRightStack.size()-1];
                        final LinearLayout lastLayout = (LinearLayout) mRightStack.keySet().toArray()[mRightStack.size()-1];

                        if(last == null || lastLayout == null){
                            return false;
                        }

                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .remove(fragment)
                                .commit();
                        mContainerFragment.getChildFragmentManager()
                                .executePendingTransactions();


                        // The promoted fragment must leave its right slot before it can be placed
                        // in the center, because one fragment instance cannot sit in two
                        // containers; executing each transaction immediately keeps that order.
                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .remove(last)
                                .commit();
                        mContainerFragment.getChildFragmentManager()
                                .executePendingTransactions();

                        mContainerFragment.getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.center_main_layout, last)
                                .commit();
                        mContainerFragment.getChildFragmentManager()
                                .executePendingTransactions();

                        mCenterFragmentHash.put(mCenterMainLayout,last);
                        // Meters moved to the center are switched out of their vertical
                        // arrangement.
                        if(last instanceof MiLABXMetersFragment){
                            ((MiLABXMetersFragment)last).setVertical(false);
                        }

                        lastLayout.setVisibility(View.GONE);

                        mRightStack.remove(lastLayout);

                    }
                    // Both tablet removal paths lower the counter, and the column is hidden once
                    // no slot is occupied.
                    numberOfDisplayedFragments--;
                    if (mRightStack.size() == 0) {
                        mRightLayout.setVisibility(View.GONE);
                    }
                }  else {
                    // On phones, a release replaces the center with the given fragment and leaves
                    // the counter unchanged.
                    mContainerFragment.getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.center_main_layout, fragment)
                            .commit();
                    mContainerFragment.getChildFragmentManager()
                            .executePendingTransactions();
                }
            }
            // True on every path that got past the refusals, including a right-column release
            // whose fragment was not in the stack.
            return true;
        }else {
            return false;
        }
    }

    /**
     * Handle notify data set clean
     */
    public void notifyDataSetClean() {
        MiLABXDataFolder mDataFolder = null;
        // The folder is fetched only for a non-negative index; otherwise the views are still
        // cleared, but nothing is unregistered.
        if(mFolderIndex >= 0 ) {
            mDataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex);
        }
        // Chart, table and FFT lose their function-calculation registration here. onPageSelected
        // registers them again, and handleExperimetStart registers only the chart.
        if (mChartFragment != null) {
            mChartFragment.cleanData();
            if(mDataFolder != null)
                mDataFolder.unregisterFunctionCalcAsyncTaskListener(mChartFragment);
        }

        if (mTableFragment != null) {
            mTableFragment.notifyDataSetChanged();
            if(mDataFolder != null)
                mDataFolder.unregisterFunctionCalcAsyncTaskListener(mTableFragment);
        }

        if (mMapFragment != null) {
            // Map and notes are reset or cleared, while table and meters are only refreshed.
            mMapFragment.resetMap();
        }

        if (mNotesFragment != null) {
            mNotesFragment.cleanData();
        }

        if (mMetersFragment != null) {
            mMetersFragment.notifyDataSetChanged();
        }

        if (mFFTFragment != null) {
            mFFTFragment.cleanData();
            if(mDataFolder != null)
                mDataFolder.unregisterFunctionCalcAsyncTaskListener(mFFTFragment);
        }
    }

    public View getChartView(){
        if( mChartFragment != null ){
            // Can return null while the chart fragment has no view yet.
            return mChartFragment.getView();
        }
        return null;
    }

    public MiLABXChartFragment getChartFragment() {
        return mChartFragment;
    }

    @Override
    public void cameraSideChange(String side) {
        // Only records the new side; unlike setCameraSide, it does not pass the value back to the
        // camera fragment.
        cameraSide = side;
    }
    //</editor-fold>
}
