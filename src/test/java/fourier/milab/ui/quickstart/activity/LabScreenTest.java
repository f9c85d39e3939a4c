/*
 * Base class for the lab screen tests: it stands up a USB logger with three channels, opens the
 * main lab activity on a tablet-sized landscape screen, and offers helpers that drive the toolbar,
 * the sensors and setup screens, runs, panes, the functions drawer and the graph. Each test first
 * gets process-wide state reset in freshProcess, then calls openLab before any helper that uses
 * host; after the test the logger is unplugged. Screens the lab starts for a result are built by
 * hand from the recorded intent, driven, and their result handed back to host through
 * returnResult. Most helpers end with idle so posted main-thread work has run before the next
 * assertion.
 */
package fourier.milab.ui.quickstart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.FreshDeviceLayer;
import com.talvatra.standin.Pump;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.StandInLab;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXQSContentFragment;
import fourier.milab.ui.utils.AppUtils;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * The lab screen with the stand-in logger on USB: a temperature sensor on channel 1, a ±25 V
 * voltage sensor on channel 2 (its reading rises 1 V a second from 0) and a second temperature
 * sensor on channel 3. The screen is opened as Home's experiment tile opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public abstract class LabScreenTest {

    // Sensor types the logger reports: TEMPERATURE on channels 1 and 3, VOLTAGE on channel 2.
    static final EnumSensors TEMPERATURE = EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C;
    static final EnumSensors VOLTAGE = EnumSensors.EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V;

    // Set by openLab and null before it, which is why unplug checks it.
    StandInLab lab;
    MiLABXQSMainActivity host;
    /** How fast the voltage rises. */
    double voltsPerSecond = 1;

    /**
     * Each test starts as a new app process would: no device layer, no logger events handler, the
     * tablet's own sensors listed afresh and the experiment settings read from the preferences.
     */
    @Before
    public void freshProcess() throws Exception {
        FreshDeviceLayer.forgetEarlierTests();
        // the experiment settings as a new process reads them from the (fresh) preferences
        Field settings = ExperimentSharedPreferences.class.getDeclaredField("sInstance");
        settings.setAccessible(true);
        // Clearing the static field drops the settings object an earlier test left behind before
        // the settings are loaded again.
        settings.set(null, null);
        ExperimentSharedPreferences.setFromPreferences((android.content.ContextWrapper) ApplicationProvider.getApplicationContext());
    }

    @After
    public void unplug() {
        if (lab != null)
            lab.unplug();
    }

    /** Connects the logger and opens the lab the way Home's experiment tile does. */
    MiLABXQSMainActivity openLab() {
        // The extras and flags copy the Home tile's launch: QS_NORMAL_MODE passed as its ordinal
        // under "Mode", and single top.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MiLABXQSMainActivity.class);
        intent.putExtra("Mode", AppUtils.EnumAppState.QS_NORMAL_MODE.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return openLab(intent);
    }

    /** Connects the logger and opens the lab with the given intent. */
    MiLABXQSMainActivity openLab(Intent intent) {
        lab = new StandInLab();
        // Each sensor gets its raw reading as a function of t; channels 1 and 3 stay fixed. The
        // channel 2 lambda reads voltsPerSecond on every sample, so a test sets it before the run:
        // at 5 the reading rises 5 × 82 = 410 raw steps a second, about 5 V.
        lab.logger.sensor(1, TEMPERATURE.getVal(), false, t -> 2000);
        // 2048 raw is 0 V, one raw step 0.0122 V: 82 steps a second is about 1 V a second
        lab.logger.sensor(2, VOLTAGE.getVal(), false, t -> 2048 + (int) Math.round(t * 82 * voltsPerSecond));
        lab.logger.sensor(3, TEMPERATURE.getVal(), false, t -> 1000);
        lab.connect();

        // Cleared before the activity is built so it does not start with the runs of an earlier
        // test.
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
        host = Robolectric.buildActivity(MiLABXQSMainActivity.class, intent).setup().get();
        // a tablet (no phone radio): the table and meters panes open beside the graph
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        idle();
        return host;
    }

    /** Sets rate and duration as the setup screen stores them. */
    static void setRateAndDuration(EnumExperimentRate rate, int seconds) {
        // Written straight to the shared settings object, skipping the setup screen.
        ExperimentSharedPreferences.sharedInstance().setRate(rate);
        ExperimentSharedPreferences.sharedInstance().setDuration(seconds);
    }

    /** Opens the sensors screen from the toolbar and leaves exactly the given channels selected. */
    void selectChannels(int... channels) {
        host.findViewById(R.id.textView_Sensors).performClick();
        // The sensors screen is only recorded as started for a result, so it is built here from
        // that intent.
        Intent sensors = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(sensors.getComponent() == null ? null : classOf(sensors), sensors).setup().get();
        idle();
        ListView rows = ((MultiLevelListView) screen.findViewById(R.id.listView_Common)).getListView();
        // Selected sensors are keyed by strings whose second "#"-separated part is the channel
        // number.
        Set<String> selected = LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet();
        // one row a sensor, in channel order
        for (int row = 0; row < rows.getAdapter().getCount(); row++) {
            int channel = row + 1;
            boolean isSelected = selected.stream().anyMatch(key -> key.split("#")[1].equals(String.valueOf(channel)));
            boolean wanted = false;
            for (int c : channels)
                wanted |= c == channel;
            // Tapping a row toggles it, so only rows whose state differs from the wanted one are
            // tapped; with no channels given every selected row is cleared.
            if (isSelected != wanted)
                rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        }
        // Apply must close the screen with its result, which returnResult then passes back to
        // host.
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, sensors);
    }

    // Loads the activity class named by the intent's component; a name that can't be loaded fails
    // the test.
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Hands a finished screen's result code and intent to host as the answer to request, then
    // idles so host acts on it; fails if the screen did not close, as when it refused the input
    // with a dialog.
    void returnResult(Activity screen, Intent request) {
        ShadowActivity finished = shadowOf(screen);
        assertTrue("screen not closed", screen.isFinishing());
        shadowOf(host).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
        idle();
    }

    /** Presses run and waits until the logger's samples reach the run. */
    void run() {
        host.findViewById(R.id.imageButton_ExperimentRun).performClick();
        // Waits up to 10000 for the experiment to report running, and fails the test otherwise.
        assertTrue("run not started", Pump.until(() -> experiment().getIsRunning(), 10000));
    }

    void waitForRunEnd() {
        // The run counts as ended only once it is no longer running and its running folder is
        // marked used; the wait is bounded at 30000, then idle lets the screen catch up.
        assertTrue("run did not end", Pump.until(() -> !experiment().getIsRunning() && experiment().getRunningFolder().getIsUsed(), 30000));
        idle();
    }

    static MiLABXExperiment experiment() {
        return MiLABXDataHandler.AppData.getActiveExperiment();
    }

    // The folder at that index of the active experiment; the tests read the data of its branch 0.
    static MiLABXDataFolder run(int index) {
        return experiment().getFolderAtIndex(index);
    }

    // The graph fragment of the page host currently shows.
    MiLABXChartFragment chart() {
        return host.getCurrentPage().getCharFragment();
    }

    <T extends Fragment> T pane(Class<T> type) {
        // Idles first so pending fragment transactions have run, then searches the current page's
        // child fragments and their children, two levels only, returning the first of the type or
        // null.
        idle();
        MiLABXQSContentFragment page = host.getCurrentPage();
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child))
                return type.cast(child);
            for (Fragment grandChild : child.getChildFragmentManager().getFragments())
                if (type.isInstance(grandChild))
                    return type.cast(grandChild);
        }
        return null;
    }

    /** Opens a section of the functions drawer and taps the named function. */
    void applyFunctionFromDrawer(int section, int function) {
        // The section row is tapped and the looper idled first so its function rows exist before
        // the function row is looked up.
        ListView rows = ((MultiLevelListView) host.findViewById(R.id.listView_Functions)).getListView();
        tapRow(rows, host.getString(section));
        idle();
        tapRow(rows, host.getString(function));
        idle();
    }

    static void tapRow(ListView rows, String text) {
        // Each row is built fresh through the adapter with no recycled view and matched on its
        // function-name text; rows without that view are skipped, and no match fails the test
        // naming the text.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView name = row.findViewById(R.id.textView_FunctionName);
            if (name != null && text.contentEquals(name.getText())) {
                rows.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Starts the screen a request of the lab asks for, as the system does. */
    static Activity start(Intent request) {
        // Built and set up directly because host only records the request.
        return Robolectric.buildActivity(classOf(request), request).setup().get();
    }

    Intent nextRequest() {
        // Takes the next recorded start-for-result from host's queue, so each request can be taken
        // only once.
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /** Places a cursor on the given sample of the graph's data set, as a tap there does. */
    void placeCursor(int dataSet, int sample) {
        // Looks up the sample's entry in that data set and highlights the chart at its x and y for
        // that data set.
        fourier.chart.data.Entry e = chart().getChart().getLineData().getDataSetByIndex(dataSet).getEntryForIndex(sample);
        chart().getChart().highlightValue(new fourier.chart.highlight.Highlight(e.getX(), e.getY(), dataSet), true);
        idle();
    }

    static void idle() {
        // Runs the main looper's tasks that are already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertVisible(View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
