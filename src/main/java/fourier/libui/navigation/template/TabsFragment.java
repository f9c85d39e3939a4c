package fourier.libui.navigation.template;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import fourier.libui.R;

/**
 * A fragment of tabs: a TabLayout (id tabs) over the content of the selected tab. The subclass
 * names the tabs and gives each one's fragment; selecting a tab shows its fragment and calls
 * didSelectTab.
 */
public abstract class TabsFragment extends Fragment {

    public enum TabGravityItemType {
        FILL,
        CENTER
    }

    public abstract void viewCreated();

    public abstract int getTabCount();

    public abstract Fragment getTabFragment(int position);

    public abstract TabGravityItemType getTabGravity();

    /** Drawable resource of the tab's icon, or null for none. */
    public abstract Integer getTabIcon(int position);

    /** Colour the icon is tinted with, or null to keep its own. */
    public abstract Integer getTabIconTint(int position);

    public abstract String getTabTitle(int position);

    public abstract void didSelectTab(TabLayout.Tab tab);

    private TabLayout mTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        mTabs = new TabLayout(inflater.getContext());
        mTabs.setId(R.id.tabs);
        // Anything other than CENTER, including null, gives GRAVITY_FILL.
        mTabs.setTabGravity(getTabGravity() == TabGravityItemType.CENTER ? TabLayout.GRAVITY_CENTER : TabLayout.GRAVITY_FILL);
        root.addView(mTabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(inflater.getContext());
        // Child fragments are placed into this id by showTab.
        content.setId(R.id.tabs_content);
        // A height of 0 with weight 1 makes the content take all the space below the tab bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        for (int i = 0; i < getTabCount(); i++) {
            TabLayout.Tab tab = mTabs.newTab().setText(getTabTitle(i));
            Integer icon = getTabIcon(i);
            if (icon != null) {
                tab.setIcon(icon);
                Integer tint = getTabIconTint(i);
                // The tint applies only when an icon was set and resolved to a drawable.
                if (tint != null && tab.getIcon() != null)
                    tab.getIcon().setTintList(ColorStateList.valueOf(tint));
            }
            // Adding with selected false keeps TabLayout from selecting the first tab by itself.
            // No tab is selected until onViewCreated, whose select() then fires onTabSelected.
            mTabs.addTab(tab, false);
        }
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The fragment transaction is committed before didSelectTab runs. Reselecting the
                // current tab does nothing.
                showTab(tab.getPosition());
                didSelectTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No tab is selected yet, so this reports the first tab and shows its fragment.
        if (mTabs.getTabCount() > 0)
            mTabs.getTabAt(0).select();
        // Runs after the first tab has been selected.
        viewCreated();
    }

    /**
     * Position of the selected tab, -1 before the view exists.
     */
    public int getCurrentTab() {
        // Also -1 when the view exists but no tab is selected.
        return mTabs != null ? mTabs.getSelectedTabPosition() : -1;
    }

    private void showTab(int position) {
        // Every selection asks getTabFragment for a fragment and replaces the one shown.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.tabs_content, getTabFragment(position))
                .commit();
    }
}
