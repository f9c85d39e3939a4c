/*
 * Checks rules the lab screen keeps around a run, driving it through the helpers of LabScreenTest:
 * the graph's left axis growing in fixed steps while samples arrive, a run refused without a
 * sensor and the toolbar locked while one goes, the setup screen refusing invalid experiment
 * types, and a faster rate cutting the duration wheels. Each test opens the lab, selects channels
 * and sets rate and duration before running or opening the setup screen, which use that selection
 * and the stored settings. The static helpers reach NiceSpinner's private drop-down to pick an
 * entry by its position, and read the latest dialog's message.
 */
package fourier.milab.ui.quickstart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.standin.Pump;

import fourier.chart.components.YAxis;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.pickerview.PickerView;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LabRulesTest extends LabScreenTest {

    @Test
    public void theGraphsAxisStartsAroundTheFirstReadingsAndGrowsByATenthOfTheSensorRange() {
        // the ±25 V sensor: a tenth of its range is 5 V
        voltsPerSecond = 5;
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        // One entry per distinct nonzero top, with the bottom read at the same moment, so
        // bottoms.get(i) pairs with tops.get(i).
        List<Float> tops = new ArrayList<>();
        List<Float> bottoms = new ArrayList<>();
        // watched until the last sample, after which the finished run is scaled to fit
        while (Pump.until(() -> false, 50) == false) {
            // The axis is read before the sample count is checked; a top of 0 means the axis has
            // no range yet and is not recorded.
            YAxis axis = chart().getChart().getAxis(YAxis.AxisDependency.LEFT, 0);
            float top = axis.getAxisMaximum();
            float bottom = axis.getAxisMinimum();
            // At 10 samples a second for 2 s the run holds 2 × 10 + 1 = 21 samples, counting the
            // one at time 0; stopping there keeps the fit-to-data scale of the finished run out of
            // the lists.
            if (run(0).getBranchAtIndex(0).getData().size() >= 21)
                break;
            if (top != 0 && (tops.isEmpty() || tops.get(tops.size() - 1) != top)) {
                tops.add(top);
                bottoms.add(bottom);
            }
        }

        // first: the readings so far (about 0 to 1 V) with 5 V either side
        assertEquals(-5f, bottoms.get(0), 0.1f);
        // The top gets a looser tolerance than the bottom because it depends on where the first
        // readings happened to stop.
        assertEquals(6f, tops.get(0), 0.6f);
        // then 5 V more each time the readings near the top, the bottom kept
        assertTrue(tops.toString(), tops.size() >= 2);
        // Each later top must be exactly 5 V above the one before, and every bottom equal to the
        // first.
        for (int i = 1; i < tops.size(); i++) {
            assertEquals(tops.toString(), 5f, tops.get(i) - tops.get(i - 1), 0.01f);
            assertEquals(bottoms.get(0), bottoms.get(i), 0f);
        }
    }

    @Test
    public void aRunNeedsASensorAndLocksTheSensorsAndNewExperimentWhileItGoes() {
        openLab();
        selectChannels();
        // With no channel selected, pressing run leaves the experiment stopped and shows the
        // no-sensors toast.
        host.findViewById(R.id.imageButton_ExperimentRun).performClick();
        assertFalse(experiment().getIsRunning());
        assertEquals(host.getString(R.string.dialog_runDisabledInfo_body_incaseNoSensorsConnected), ShadowToast.getTextOfLatestToast());

        selectChannels(1);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        // Cleared so that only starts caused by the three taps below are seen; none of them may
        // start a screen while the run goes.
        shadowOf(host).clearNextStartedActivities();
        host.findViewById(R.id.textView_Sensors).performClick();
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        host.findViewById(R.id.imageButton_NewExperiment).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        waitForRunEnd();
        // 10 a second for 2 s gives 21 samples; after the run the run button is unselected and
        // enabled again.
        assertEquals(21, run(0).getBranchAtIndex(0).getData().size());
        assertFalse(host.findViewById(R.id.imageButton_ExperimentRun).isSelected());
        assertTrue(host.findViewById(R.id.imageButton_ExperimentRun).isEnabled());
    }

    @Test
    public void theSetupRefusesTimingWithoutPhotogatesAndATriggerWithoutItsSensor() throws Exception {
        openLab();
        selectChannels(1, 2);
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        Intent request = nextRequest();
        Activity screen = start(request);
        idle();
        NiceSpinner type = screen.findViewById(R.id.spinner_ExperimentType);

        // Entry 3 with only channels 1 and 2 selected is refused by a dialog, and the spinner
        // falls back to entry 0.
        choose(type, 3);
        assertEquals(host.getString(R.string.photogate_run_but_not_photogates_chosen), dialogMessage());
        assertEquals(0, type.getSelectedIndex());

        // Entry 2 is accepted by the spinner, but Apply refuses it because no selected sensor
        // supports triggering; the screen stays open and the stored sampling type is still 0.
        choose(type, 2);
        screen.findViewById(R.id.imageButton_Apply).performClick();
        assertEquals(host.getString(R.string.no_checked_sensors_support_triggering), dialogMessage());
        assertFalse(screen.isFinishing());
        assertEquals(0, ExperimentSharedPreferences.sharedInstance().getSamplingType());
    }

    /** The spinner's drop-down list, which NiceSpinner keeps private. */
    static ListView items(NiceSpinner spinner) throws Exception {
        // Read by reflection, so renaming that field breaks every test that uses choose.
        Field list = NiceSpinner.class.getDeclaredField("listView");
        list.setAccessible(true);
        return (ListView) list.get(spinner);
    }

    /**
     * Opens the spinner and clicks the drop-down row whose item id equals the wanted position,
     * passing the position as the click's id; matching by id and not by row index is needed
     * because the omitted current choice shifts the rows after it. If no row has that id nothing
     * is clicked. Idles afterwards so the selection's handlers have run.
     */
    static void choose(NiceSpinner spinner, int position) throws Exception {
        spinner.performClick();
        ListView items = items(spinner);
        // the list leaves out the entry already chosen
        for (int row = 0; row < items.getAdapter().getCount(); row++)
            if (items.getAdapter().getItemId(row) == position)
                items.performItemClick(items.getAdapter().getView(row, null, items), row, position);
        idle();
    }

    /**
     * Returns the text of the message view in the most recently shown dialog, so a dialog must
     * have been shown before calling it.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void aFasterTriggeredRateBringsTheDurationWheelsDownToItsMaximum() throws Exception {
        openLab();
        selectChannels(2);
        // 2000 s is 33 × 60 + 20, which the wheels show as 0:33:20.
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2000);
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        Intent request = nextRequest();
        Activity screen = start(request);
        idle();
        choose(screen.findViewById(R.id.spinner_ExperimentType), 2);
        ListView rows = ((MultiLevelListView) screen.findViewById(R.id.listView_ExperimentType)).getListView();
        // the duration row opens its wheels at 0:33:20
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        idle();

        // 1,000 a second with one sensor allows 800 s, 0:13:20
        NiceSpinner rate = rows.getChildAt(2).findViewById(R.id.spinner_Common);
        // The rate entry is found by its label, then chosen through choose with that entry's id,
        // which opens the spinner again.
        rate.performClick();
        ListView rates = items(rate);
        for (int i = 0; i < rates.getAdapter().getCount(); i++)
            if ("1,000 samples/sec".equals(String.valueOf(rates.getAdapter().getItem(i))))
                choose(rate, (int) rates.getAdapter().getItemId(i));
        // The details text now reads 800, the new maximum: 13 × 60 + 20 = 800 s.
        assertEquals("800", ((TextView) rows.getChildAt(3).findViewById(R.id.details)).getText().toString());

        // the seconds wheel turns one back, from 0:13:20 to 0:13:19
        PickerView seconds = rows.getChildAt(4).findViewById(R.id.picker_value_2);
        // A drag from the wheel's centre down by 1.1 fifths of its height, with moves at 100 and
        // 600 ms and the release at 1100 ms, then one second of looper time so the wheel settles
        // before Apply.
        float x = seconds.getWidth() / 2f;
        float y = seconds.getHeight() / 2f;
        float back = y + seconds.getHeight() / 5f * 1.1f;
        long down = SystemClock.uptimeMillis();
        LabJobsTest.touch(seconds, down, down, MotionEvent.ACTION_DOWN, x, y);
        LabJobsTest.touch(seconds, down, down + 100, MotionEvent.ACTION_MOVE, x, back);
        LabJobsTest.touch(seconds, down, down + 600, MotionEvent.ACTION_MOVE, x, back);
        LabJobsTest.touch(seconds, down, down + 1100, MotionEvent.ACTION_UP, x, back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);

        // Apply stores the faster rate and 800 − 1 = 799 s.
        assertEquals(EnumExperimentRate.RATE_CODE_1000_PER_SECOND, ExperimentSharedPreferences.sharedInstance().getRate());
        assertEquals(799, ExperimentSharedPreferences.sharedInstance().getDuration());
    }
}
