/*
 * Builds a MultiLevelListView in an activity with an adapter over a two-level tree and clicks rows
 * through the inner ListView. It checks that a group click expands or collapses the group's
 * children in the list and that a child click reaches onItemClicked together with the child's
 * level. The adapter answers child lookups from a map and labels each row with its level and item.
 */
package fourier.libui.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiLevelListViewTest {

    @Test
    public void tapOnGroupShowsItsChildrenAndTapOnChildIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiLevelListView view = new MultiLevelListView(activity);
        activity.setContentView(view);

        // Sensors has two children and Rate has none; items missing from the map, such as the
        // leaves, fall back to an empty list.
        Map<String, List<String>> tree = new HashMap<>();
        tree.put("Sensors", Arrays.asList("Temperature", "Light"));
        tree.put("Rate", Collections.emptyList());
        MultiLevelListAdapter adapter = new MultiLevelListAdapter() {
            @Override
            public List<?> getSubObjects(Object object) {
                return tree.getOrDefault(object, Collections.emptyList());
            }

            @Override
            public boolean isExpandable(Object object) {
                // An item counts as expandable only when it has children, so Rate and the leaves
                // are reported as plain items.
                return !getSubObjects(object).isEmpty();
            }

            @Override
            public View getViewForObject(int position, Object object, View convertView, ItemInfo itemInfo) {
                // Reuses the recycled row when the list supplies one, and labels it "level:item",
                // e.g. "1:Light".
                TextView row = convertView != null ? (TextView) convertView : new TextView(activity);
                row.setText(itemInfo.getLevel() + ":" + object);
                return row;
            }
        };
        List<String> groups = new ArrayList<>();
        List<String> leaves = new ArrayList<>();
        view.setAdapter(adapter);
        adapter.setDataItems(Arrays.asList("Sensors", "Rate"));
        view.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(MultiLevelListView parent, View v, Object item, ItemInfo itemInfo) {
                leaves.add(itemInfo.getLevel() + ":" + item);
            }

            @Override
            public void onGroupItemClicked(MultiLevelListView parent, View v, Object item, ItemInfo itemInfo) {
                groups.add(item + (itemInfo.isExpanded() ? " open" : " closed"));
            }
        });
        // Idling lets the list populate from the data set above before rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = view.getListView();
        assertEquals(2, list.getCount());

        // Clicking Sensors expands it to Sensors, Temperature, Light, Rate, so the count is 4 with
        // Light at position 2. The listener already sees isExpanded true during the click.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("Sensors open"), groups);
        assertEquals(4, list.getCount());
        assertEquals("1:Light", ((TextView) list.getChildAt(2)).getText().toString());

        // Light is a leaf, so the click goes to onItemClicked with level 1.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(Collections.singletonList("1:Light"), leaves);

        // A second click on Sensors collapses it back to two rows and reports the group as closed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        assertTrue(groups.contains("Sensors closed"));
    }
}
