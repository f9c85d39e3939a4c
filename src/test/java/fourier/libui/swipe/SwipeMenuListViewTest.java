/*
 * Drives a swipe-to-reveal list of three 60-pixel rows, where the menu creator gives each row two
 * 80-pixel menu items. The test drags the second row to the left, then taps the revealed menu. The
 * swipe, menu-state and item-click listeners all append to one events list, so the assertions
 * check both which callbacks fire and in what order. Touch events go straight to the list's
 * dispatchTouchEvent with a shared down time, and the main looper is idled after each gesture so
 * the open and close animations can finish.
 */
package fourier.libui.swipe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeMenuListViewTest {

    /**
     * Width in pixels of each menu item; two of them make a 160-pixel menu, and the tap position
     * below is derived from this value.
     */
    private static final int ITEM_WIDTH = 80;

    @Test
    public void swipedRowShowsItsMenuAndTheTappedItemIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView list = new SwipeMenuListView(activity);
        activity.setContentView(list);
        List<String> rows = Arrays.asList("Temperature", "Light", "Sound");
        list.setAdapter(new BaseSwipListAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView != null ? (TextView) convertView : new TextView(activity);
                // A fixed 60-pixel height makes the second row's top and middle predictable after
                // layout.
                row.setHeight(60);
                row.setText(rows.get(position));
                return row;
            }
        });
        // Called for each row, and every row gets the same two enabled items.
        list.setMenuCreator((menu, position) -> {
            for (int i = 0; i < 2; i++) {
                SwipeMenuItem item = new SwipeMenuItem(activity);
                item.setBackground(new ColorDrawable(0xFF2196F3));
                item.setIcon(android.R.drawable.ic_menu_view);
                item.setWidth(ITEM_WIDTH);
                item.setEnabled(true);
                menu.addMenuItem(item);
            }
        });
        List<String> events = new ArrayList<>();
        list.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                events.add("swipe " + position);
            }

            @Override
            public void onSwipeEnd(int position) {
                events.add("end " + position);
            }
        });
        list.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
                events.add("open " + position);
            }

            @Override
            public void onMenuClose(int position) {
                events.add("close " + position);
            }
        });
        list.setOnMenuItemClickListener((position, menu, index) -> {
            events.add("item " + position + "/" + index);
            // The listener returns false, and the expected events then include "close 1" right
            // after the item click.
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();

        View secondRow = list.getChildAt(1);
        float y = secondRow.getTop() + secondRow.getHeight() / 2f;
        // The drag starts 10 pixels in from the right edge, on the vertical middle of row 1.
        float right = list.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, right, y);
        // Moves 60 and then 150 pixels left within 100 ms. 150 is short of the 160-pixel menu, yet
        // the expected events have the menu opening on release.
        touch(list, down, down + 50, MotionEvent.ACTION_MOVE, right - 60, y);
        touch(list, down, down + 100, MotionEvent.ACTION_MOVE, right - 150, y);
        touch(list, down, down + 150, MotionEvent.ACTION_UP, right - 150, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Swipe start, menu open and swipe end, all for row 1, in that order.
        assertEquals(Arrays.asList("swipe 1", "open 1", "end 1"), events);

        // The second menu item sits at the right end of the opened row.
        long tap = SystemClock.uptimeMillis();
        // x is 40 pixels in from the right edge, the middle of the last 80-pixel item, which is
        // item index 1.
        touch(list, tap, tap, MotionEvent.ACTION_DOWN, list.getWidth() - ITEM_WIDTH / 2f, y);
        touch(list, tap, tap + 50, MotionEvent.ACTION_UP, list.getWidth() - ITEM_WIDTH / 2f, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The tap adds "item 1/1" (row 1, item index 1) and then "close 1".
        assertEquals(Arrays.asList("swipe 1", "open 1", "end 1", "item 1/1", "close 1"), events);
    }

    /**
     * Sends one touch event to the view and recycles it; all events of one gesture share downTime.
     */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
