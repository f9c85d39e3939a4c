/*
 * Robolectric tests for the wheel picker: each one puts a picker inside a wrap-content frame in a
 * real activity and idles the main looper so layout runs. It then drives the picker with
 * hand-built touch events or a new entry list, and checks what the listener or the measured width
 * reports. The drag test needs the measured height, because it uses the wheel's five visible
 * entries to place each touch. A shared touch helper sends one MotionEvent per call, and every
 * event of a gesture keeps the same down time so the picker sees them as one gesture.
 */
package fourier.libui.pickerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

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
public class PickerViewTest {

    @Test
    public void dragSettlesOnTheEntryItBroughtToTheMiddle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PickerView picker = new PickerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(picker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        ArrayList<String> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(String.valueOf(i));
        }
        // Sixty entries with index 10 selected, so "10" starts in the middle and the upward drag
        // below is expected to move toward higher indexes.
        picker.setSelections(minutes, 10);
        List<Integer> picking = new ArrayList<>();
        List<Integer> picked = new ArrayList<>();
        picker.setOnPickChangeListener(new PickerView.OnPickerListener() {
            @Override
            public void onPicking(int position) {
                picking.add(position);
            }

            @Override
            public void onPicked(int position) {
                picked.add(position);
            }
        });
        // Layout has to run before the drag, since the entry height and touch points below come
        // from the measured size.
        shadowOf(Looper.getMainLooper()).idle();

        // The wheel shows five entries, so a fifth of its height is one entry.
        float entry = picker.getHeight() / 5f;
        float x = picker.getWidth() / 2f;
        float y = picker.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger moves up by 1.2, 2.2 and then 3.1 entries, and each whole entry crossed is
        // expected to report one onPicking, giving 11, 12, 13.
        touch(picker, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(picker, down, down + 200, MotionEvent.ACTION_MOVE, x, y - entry * 1.2f);
        touch(picker, down, down + 300, MotionEvent.ACTION_MOVE, x, y - entry * 2.2f);
        touch(picker, down, down + 400, MotionEvent.ACTION_MOVE, x, y - entry * 3.1f);
        // Holding still at 3.1 entries for 500 ms before lifting leaves no fling speed, so the
        // expected resting entry is the nearest one, 10 + 3 = 13.
        touch(picker, down, down + 900, MotionEvent.ACTION_MOVE, x, y - entry * 3.1f);
        touch(picker, down, down + 1400, MotionEvent.ACTION_UP, x, y - entry * 3.1f);
        // Gives the settle animation a second of looper time before the lists are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Each entry crossed is reported once, in order, and only the final resting index reaches
        // onPicked.
        assertEquals(Arrays.asList(11, 12, 13), picking);
        assertEquals(Arrays.asList(13), picked);
    }

    @Test
    public void widerEntriesGivenLaterWidenTheWheel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PickerView picker = new PickerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(picker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // One short entry is measured first to give the baseline width.
        picker.setSelections(new ArrayList<>(Arrays.asList("Time")), 0);
        shadowOf(Looper.getMainLooper()).idle();
        int narrow = picker.getWidth();

        // Replacing the list with longer labels must cause a new measure, so the width read after
        // the next idle should exceed the first one.
        picker.setSelections(new ArrayList<>(Arrays.asList("Time", "Temperature", "Light intensity")), 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the wheel keeps the width of its first entries", picker.getWidth() > narrow);
    }

    /**
     * Sends one touch event with the given down time and event time, then recycles it.
     */
    private static void touch(PickerView view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
