/*
 * Supplies a two-tab layout to the TabsFragment template, with settings at position 0 and history
 * at every other position. Each tab fragment is created on first request and cached, so later
 * calls return the same instance. Selecting a tab, or calling setTitleForMasterToolbar, pushes the
 * matching title to the hosting activity's toolbar; that activity must be a
 * MiLABXNavigationActivity, since getActivity() is cast to it.
 */
package fourier.milabx.framework;

import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;

import fourier.libui.navigation.template.TabsFragment;
import fourier.milabx.R;
import fourier.milabx.history.HistoryItemFragment;
import fourier.milabx.settings.SettingsItemFragment;

public class MiLABXMasterFragment extends TabsFragment {

    @Override
    public void viewCreated() {

    }

    @Override
    public int getTabCount() {
        return 2;
    }

    @Override
    public Fragment getTabFragment(int i) {

        // Any index other than 0 yields history, so this branch must stay in step with getTabCount
        // returning 2.
        if ( i == 0 ) {
            if ( mSettingsItemFragment == null )
                mSettingsItemFragment = new SettingsItemFragment();
            return mSettingsItemFragment;
        } else {
            if ( mHistoryItemFragment == null )
                mHistoryItemFragment = new HistoryItemFragment();
            return mHistoryItemFragment;
        }
    }

    @Override
    public TabGravityItemType getTabGravity() {
        return TabGravityItemType.FILL;
    }

    @Override
    public Integer getTabIcon(int pos) {
        return null;
    }

    @Override
    public Integer getTabIconTint(int pos) {
        return null;
    }

    @Override
    public String getTabTitle(int pos) {

        return pos == 0 ?
                getString(R.string.settings) :
                getString(R.string.history);
    }

    @Override
    public void didSelectTab(TabLayout.Tab tab) {

        MiLABXNavigationActivity mainActivity = (MiLABXNavigationActivity) getActivity();

        if ( tab.getPosition() == 0 ) {
            mainActivity.setTitleForMasterToolbar(getString(R.string.settings));
        } else {
            mainActivity.setTitleForMasterToolbar(getString(R.string.history));
        }
    }

    /**
     * pos must be 0 or 1, because getTabAt returns null for any other index. The early return
     * skips reselecting the tab that is already current.
     */
    public void selectTab(int pos) {

        int curTab = getCurrentTab();

        if ( curTab == pos )
            return;

        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
        tabs.getTabAt(pos).select();
    }

    /**
     * Reads the selected position from the TabLayout view rather than getCurrentTab, then maps 0
     * to settings and anything else to history.
     */
    public void setTitleForMasterToolbar() {

        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
        MiLABXNavigationActivity mainActivity = (MiLABXNavigationActivity) getActivity();

        if ( tabs.getSelectedTabPosition() == 0 )
            mainActivity.setTitleForMasterToolbar(getString(R.string.settings));
        else
            mainActivity.setTitleForMasterToolbar(getString(R.string.history));
    }

    /**
     * Both fields stay null until getTabFragment first asks for their tab.
     */
    SettingsItemFragment mSettingsItemFragment;
    HistoryItemFragment mHistoryItemFragment;
}
