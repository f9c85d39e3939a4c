/*
 * Manages several chart fragments stacked in one container, showing only the selected one and
 * letting a sliding tab strip switch between them. The constructor attaches the last page of the
 * given list and labels it "Data". addTab attaches more fragments with their titles and selects
 * the new one. Selecting hides the fragment at the current index, shows the one at the new index,
 * refreshes the strip and posts an inner-chart-selected notification. The strip reads titles and
 * the current position back through the provider interface, and it stays hidden while fewer than
 * two pages exist.
 */
package fourier.milab.ui.quickstart.fragment;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fourier.libui.slidetab.PagerSlidingTabStrip;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;

import java.util.ArrayList;

public class MiLABxMultiChartsManager implements PagerSlidingTabStrip.SlidingTabStringProvider{

    MiLABXMultiChartsFragment mContainerFragment;
    View mainView;
    FrameLayout fragmentContainer;
    int mFolderIndex;
    ArrayList<MiLABXChartFragment> PAGES;
    PagerSlidingTabStrip pagerSlidingTabStrip;
    /**
     * Index into PAGES of the fragment now shown; updateCurrentItem hides the fragment at this
     * index before moving it.
     */
    int currentItem = 0;
    /**
     * Tab labels the strip reads through getTitles; the constructor puts "Data" first and each
     * addTab appends one.
     */
    ArrayList<String> TITLES = new ArrayList<>();


    public MiLABxMultiChartsManager(Fragment containerFragment, View mainView ,int folderIndex ,ArrayList<MiLABXChartFragment> pages){
        this.mContainerFragment =  (MiLABXMultiChartsFragment)containerFragment;
        this.mainView = mainView;
        this.mFolderIndex = folderIndex;
        this.PAGES = pages;
        fragmentContainer = mainView.findViewById(R.id.chart_fragment_container);

        // Only the last page of the given list is attached here; executePendingTransactions runs
        // the add at once, so the fragment is attached before any later hide or show touches it.
        this.mContainerFragment.getChildFragmentManager().beginTransaction().add(R.id.chart_fragment_container, PAGES.get(PAGES.size()-1)).commit();
        this.mContainerFragment.getChildFragmentManager().executePendingTransactions();

        pagerSlidingTabStrip = mainView.findViewById(R.id.chart_menu_navigation);
        TITLES.add("Data");
        pagerSlidingTabStrip.setDataProvider(this);

        // getDimension returns pixels, so the strip sits to the right of the tools button with 12
        // more pixels; e.g. a 48 px dimension gives x = 60.
        float px = (containerFragment.getContext().getResources().getDimension(R.dimen.chart_tools_button))+12;

        pagerSlidingTabStrip.setX(px);

        updateStripUI();

    }



    /**
     * Attaches the new fragment synchronously, then selects it, which hides the page shown before
     * and makes the strip visible once there are two pages.
     */
    public void addTab(MiLABXChartFragment newFragment,String Title){
        PAGES.add(newFragment);

        this.mContainerFragment.getChildFragmentManager().beginTransaction().add(R.id.chart_fragment_container, PAGES.get(PAGES.size()-1)).commit();
        this.mContainerFragment.getChildFragmentManager().executePendingTransactions();

        TITLES.add(Title);

        updateCurrentItem(PAGES.size() - 1);

        pagerSlidingTabStrip.notifyDataSetChanged();

    }

    /**
     * The tab strip appears only with two or more pages; a single chart gets no tab bar.
     */
    private void updateStripUI(){
        if(pagerSlidingTabStrip != null){
            if(PAGES.size() < 2){
                pagerSlidingTabStrip.setVisibility(View.GONE);
            }else{
                pagerSlidingTabStrip.setVisibility(View.VISIBLE);
            }
        }
    }


    // if the newItem is existed in PAGES,then jump to newItem,else jump to the position 0;
    public void updateCurrentItem(MiLABXChartFragment newItem){
        int index = PAGES.indexOf(newItem);
        int i = index < 0 ? 0 : index;
        updateCurrentItem(i);
    }

    @Override
    public int getCurrentPosition() {
        return this.currentItem;
    }

    @Override
    public ArrayList<String> getTitles() {
        return this.TITLES;
    }

    @Override
    public void updateCurrentItem(int newItem) {
         // Hide and show are committed as separate transactions and then run together by
         // executePendingTransactions. An exception anywhere here, for instance from an index
         // outside PAGES, is caught and dropped, so the steps after it, including the
         // notification, are skipped.
         try {
            mContainerFragment.getChildFragmentManager().beginTransaction().hide(PAGES.get(this.currentItem)).commit();
            this.currentItem = newItem;
            mContainerFragment.getChildFragmentManager().beginTransaction().show(PAGES.get(this.currentItem)).commit();
            mContainerFragment.getChildFragmentManager().executePendingTransactions();
            pagerSlidingTabStrip.notifyDataSetChanged();
            updateStripUI();

            // Tells observers of the default notification center that the inner chart selection
            // changed, with no payload.
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.InnerChartSelected.toString(), null);

        }catch (Exception e){}
    }
}
