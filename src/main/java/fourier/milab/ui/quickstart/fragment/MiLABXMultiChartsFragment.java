/*
 * Hosts the charts for one data folder of the active experiment and adds further charts when that
 * folder's background function calculations finish. The folder index comes from the fragment
 * arguments, while the first chart fragment is handed in directly. onViewCreated registers the
 * fragment as the folder's calculation listener and builds the MiLABxMultiChartsManager that owns
 * the tabs and the current position. Finished calculations are forwarded to a
 * MiLABXQSLayoutManager, which must first be set through setLayoutManager for them to add
 * anything.
 */
package fourier.milab.ui.quickstart.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.functions.MiLABXFunctionCalcAsyncTask;
import fourier.milab.ui.common.data.functions.MiLABXFunctionSettingsTemplate;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MiLABXMultiChartsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MiLABXMultiChartsFragment extends Fragment
        implements MiLABXFunctionCalcAsyncTask.FunctionCalcAsyncTaskListener {

    /**
     * Bundle key under which newInstance stores the folder index and onCreate reads it back.
     */
    private static String FOLDER_INDEX_TAG = "folder_index_tag";
    private static String VIEW_INDEX_TAG = "view_index_tag";

    int mFolderIndex;
    NavHostFragment mNavHostFragment;
    FrameLayout container;
    PagerSlidingTabStrip pagerSlidingTabStrip;
    ArrayList<MiLABXChartFragment> PAGES = new ArrayList<>();
    MiLABXChartFragment dataChartFragment;
    /**
     * Created in onViewCreated; methods that use it either check it for null or rely on the view
     * already existing.
     */
    MiLABxMultiChartsManager mManager;
    private String mParam1;
    private String mParam2;
    private MiLABXQSLayoutManager layoutManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param folder_index index of the data folder.
     * @param chartFragment chart fragment shown first.
     * @return A new instance of fragment MiLABXMultiChartsFragment.
     */
    public static MiLABXMultiChartsFragment newInstance(int folder_index, MiLABXChartFragment  chartFragment) {
        // Only the folder index goes into the arguments. The chart fragment is kept in a plain
        // field, so a fragment the system recreates from its arguments gets the index back while
        // dataChartFragment stays null.
        MiLABXMultiChartsFragment fragment = new MiLABXMultiChartsFragment();
        Bundle args = new Bundle();
        args.putInt(FOLDER_INDEX_TAG, folder_index);
        fragment.dataChartFragment = chartFragment;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mFolderIndex keeps its default of 0.
        if (getArguments() != null) {
            mFolderIndex = getArguments().getInt(FOLDER_INDEX_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_milabx_multi_charts, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers on the folder at mFolderIndex; unsubscribeAll looks up the same index to
        // remove this listener, so the index must not change in between.
        subscribeAll();
        ArrayList<MiLABXChartFragment> chartFragments = new ArrayList<>();
        chartFragments.add(dataChartFragment);
        // The manager starts with a single chart, the fragment passed to newInstance.
        this.mManager = new MiLABxMultiChartsManager(this, view, this.mFolderIndex, chartFragments);

        // Both page fragments use the same folder and differ only in the second argument, 0 and 1.
        MiLABXChartFragment timeDomainFragment = MiLABXChartFragment.newInstance(mFolderIndex, 0);
        PAGES.add(timeDomainFragment);

        MiLABXChartFragment freqDomainFragment = MiLABXChartFragment.newInstance(mFolderIndex, 1);
        PAGES.add(freqDomainFragment);
    }

    public void updateCurrentItem(MiLABXChartFragment fragment) {
        this.mManager.updateCurrentItem(fragment);
    }

    public void updateCurrentItemToCurrentFolder() {
        // Re-selects the manager's current position, passing a position rather than a fragment.
        this.mManager.updateCurrentItem(this.mManager.getCurrentPosition());
    }

    void subscribeAll() {
        MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex).registerFunctionCalcAsyncTaskListener(this);
    }

    public int getCurrentChartPosition() {
        // Returns 0 until onViewCreated has built the manager.
        return (mManager != null)?mManager.getCurrentPosition():0;
    }

    void unsubscribeAll() {
        MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(mFolderIndex).unregisterFunctionCalcAsyncTaskListener(this);
    }

    public void setLayoutManager(MiLABXQSLayoutManager manager) {
        layoutManager = manager;
    }

    public void addTab(MiLABXChartFragment fragment, String tabName) {
        // Before onViewCreated has built the manager, the tab is silently dropped.
        if(this.mManager != null)
            this.mManager.addTab(fragment, tabName);
    }

    //
    // add data from AsyncTask Calculations
    //
    @Override
    public void onStatistics(MiLABXFunctionSettingsTemplate.DefaultFunctionProps props) {

    }

    @Override
    public void onPostExecute(int currentOperation) {
        // Results that arrive after the fragment has left its activity are ignored.
        if (this.getActivity() == null)
            return;
        // 21: FFT calculation finished
        if(currentOperation == 21){
            // A chart is added only when both the manager and the layout manager are present;
            // otherwise the finished result adds nothing.
            if(mManager != null && layoutManager != null){
                layoutManager.addFFTChart();
            }
        }

        // 28: STDEV calculation finished
        if(currentOperation == 28){
            if(mManager != null && layoutManager != null){
                layoutManager.addSTDEVChart();
            }
        }
    }

    @Override
    public void onErrorExecute(Integer error) {

    }

    @Override
    public void onProgress(int newProgress) {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void doInBackground(float newProgress) {

    }

    @Override
    public int getFolderIndex() {
        return 0;
    }
}
