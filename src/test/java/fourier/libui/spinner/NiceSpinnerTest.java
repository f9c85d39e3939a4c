/*
 * Checks the dropdown spinner. It has three entries with index 1 selected, and a click should open
 * a popup list that holds only the two other entries. Picking from that list should report the
 * entry's index in the full data, not its row in the list. The popup is found through
 * Robolectric's record of the latest popup window, so it is read right after performClick.
 */
package fourier.libui.spinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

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
public class NiceSpinnerTest {

    @Test
    public void tapOpensTheOtherEntriesAndPickIsReportedByItsIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NiceSpinner spinner = new NiceSpinner(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(spinner, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        spinner.attachDataSource(Arrays.asList("Auto", "Manual", "Triggered"));
        // Index 1 ("Manual") is selected before the listener is set, so that choice never appears
        // in the picked list.
        spinner.setSelectedIndex(1);
        List<Integer> picked = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                picked.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        spinner.performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // The shown entry is left out, so the list has 2 rows: "Auto" at row 0 and "Triggered" at
        // row 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Triggered", list.getAdapter().getItem(1));

        // Row 1 of the popup is "Triggered", which is index 2 in the data source. The listener and
        // getSelectedIndex should both give 2, and the popup should close.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));

        assertEquals(Arrays.asList(2), picked);
        assertEquals(2, spinner.getSelectedIndex());
        assertEquals("Triggered", spinner.getText().toString());
        assertFalse(popup.isShowing());
    }
}
