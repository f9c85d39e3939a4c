/*
 * Checks that the tab strip mirrors a ViewPager in both directions. It should build one tab per
 * adapter page title, mark the tab of the current page as selected, move that mark when the pager
 * changes page, and turn the pager when a tab is clicked. The strip is bound with setViewPager
 * after both views are in the layout. Page changes are observed through the strip's own
 * setOnPageChangeListener rather than through the pager.
 */
package fourier.libui.slidetab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagerSlidingTabStripTest {

    @Test
    public void stripFollowsThePagerAndTurnsItOnTabTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> titles = Arrays.asList("Store", "My workbooks", "Review");
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page is its TextView, so the key returned by instantiateItem is the view
                // itself.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TextView page = new TextView(activity);
                page.setText(titles.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        PagerSlidingTabStrip strip = new PagerSlidingTabStrip(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Strip and pager are stacked in a vertical layout with fixed heights of 48 and 300
        // pixels, so both get a size when layout runs.
        root.addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48));
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        activity.setContentView(root);
        // Bound after the adapter is set, so the strip can read all three titles from it.
        strip.setViewPager(pager);
        List<Integer> selected = new ArrayList<>();
        // Registered on the strip, so page changes made through the pager are expected to be
        // passed on to this listener.
        strip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // The strip's first child is expected to hold the tabs, one child per page in page order.
        ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("My workbooks", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(tabs.getChildAt(0).isSelected());

        // A jump with no scroll animation, after which the mark should move from tab 0 to tab 2.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // Clicking a tab should set the pager's current item. The listener sees 2 from the earlier
        // jump and then 1 from this click, and nothing for the starting page 0.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals(Arrays.asList(2, 1), selected);
    }
}
