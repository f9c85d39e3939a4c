/*
 * Drives the quick-start lab screen end to end under Robolectric. It selects logger channels,
 * opens the setup and function screens, runs experiments against a test logger, and checks what
 * the graph, table and meters show and what the experiment data holds. The lab and host activity
 * come from LabScreenTest helpers such as openLab, selectChannels, run, waitForRunEnd and chart. A
 * secondary screen is reached by taking the intent the lab started with nextRequest, creating the
 * screen from it with start, and handing its result back with returnResult, in that order. Most
 * runs use 10 samples a second with a voltage that rises 1 V a second, so sample i sits at i/10 s
 * and reads about i/10 V.
 */
package fourier.milab.ui.quickstart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;

import fourier.libui.tableview.TableFixHeaders;
import fourier.chart.components.YAxis;
import fourier.chart.interfaces.datasets.ILineDataSet;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXMetersFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXTableFragment;
import fourier.milab.ui.quickstart.StandInLab;
import fourier.milab.ui.quickstart.views.MiLABXMeterSettingsPopupView;
import fourier.milab.ui.quickstart.views.MiLABXMeterView;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.pickerview.PickerView;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.utils.AppUtils;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LabJobsTest extends LabScreenTest {

    @Test
    public void twoSelectedSensorsShowOnTheGraphTableAndMeters() {
        openLab();
        // Channels 1 and 2 are the temperature and voltage sensors whose names the assertions
        // below expect.
        selectChannels(1, 2);
        // Opens the table and meters panes beside the graph.
        host.findViewById(R.id.imageButton_TableView).performClick();
        host.findViewById(R.id.imageButton_MetersView).performClick();

        // Both selected channels become data branches of the first run, and the chart draws one
        // line data set for each.
        assertEquals(2, run(0).getDataBranches().size());
        assertEquals(2, chart().getChart().getLineData().getDataSetCount());
        String table = texts(pane(MiLABXTableFragment.class).requireView());
        // texts flattens the table's visible text in view order, so the two sensor headers must
        // appear side by side, temperature first.
        assertTrue(table, table.contains("[Temperature ( °C )][Voltage ( V )]"));
        // Meter slot 1 shows the first selected sensor and slot 2 the second.
        assertEquals("Temperature", meter(1).getDataBranch().getBranchName(false));
        assertEquals("Voltage", meter(2).getDataBranch().getBranchName(false));
    }

    @Test
    public void eachSensorsLineTakesAColourOfItsOwn() {
        openLab();

        // the sensors selected as the logger connects, none with a colour chosen by the user
        java.util.List<ILineDataSet> lines = chart().getChart().getLineData().getDataSets();
        // A set drops duplicate colours, so its size matching the line count below means no two
        // lines share a colour.
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (ILineDataSet line : lines) {
            // Each colour must be fully opaque; the failure message prints it as eight hex digits,
            // alpha first.
            assertEquals(String.format("#%08X", line.getColor()), 0xFF, android.graphics.Color.alpha(line.getColor()));
            colours.add(line.getColor());
        }
        // At least two lines are needed for the distinctness check to mean anything.
        assertTrue(lines.size() >= 2);
        assertEquals(lines.size(), colours.size());
    }

    @Test
    public void theSetupScreenSetsRateAndDuration() throws Exception {
        openLab();
        selectChannels(2);
        // Set before the setup screen opens, so the screen's duration wheels start from 50 s.
        ExperimentSharedPreferences.sharedInstance().setDuration(50);
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        // The click starts the setup screen for a result. nextRequest takes that intent, start
        // creates the screen from it, and returnResult later hands the screen's result back to the
        // lab.
        Intent request = nextRequest();
        Activity screen = start(request);
        idle();
        ListView rows = ((MultiLevelListView) screen.findViewById(R.id.listView_ExperimentType)).getListView();

        // the rate row's list: 10 samples a second
        NiceSpinner rate = rows.getChildAt(1).findViewById(R.id.spinner_Common);
        rate.performClick();
        ListView rates = LabRulesTest.items(rate);
        // Stays -1 if no item reads exactly "10 samples/sec"; if several do, the loop keeps the
        // last match.
        int tenPerSecond = -1;
        for (int i = 0; i < rates.getAdapter().getCount(); i++)
            if ("10 samples/sec".equals(String.valueOf(rates.getAdapter().getItem(i))))
                tenPerSecond = i;
        // performItemClick needs the item's view, so the adapter builds one for that position.
        rates.performItemClick(rates.getAdapter().getView(tenPerSecond, null, rates), tenPerSecond, tenPerSecond);
        idle();
        // the duration row opens its wheels; the seconds wheel turns three up, 50 s to 53 s
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        idle();
        // Tapping row 2 opens the wheels in the row below it, row 3, and picker_value_2 is taken
        // as its seconds wheel.
        PickerView seconds = rows.getChildAt(3).findViewById(R.id.picker_value_2);
        turn(seconds, 3);
        idle();
        // Apply stores the settings; returnResult then passes the screen's result back to the lab
        // before the preferences and the label are checked.
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);

        assertEquals(EnumExperimentRate.RATE_CODE_10_PER_SECOND, ExperimentSharedPreferences.sharedInstance().getRate());
        assertEquals(53, ExperimentSharedPreferences.sharedInstance().getDuration());
        // The settings label reads the rate text, a slash, and the duration as
        // hours:minutes:seconds, so 53 s becomes 00:00:53.
        assertEquals(AppUtils.getRateStr(EnumExperimentRate.RATE_CODE_10_PER_SECOND.ordinal()) + " / 00:00:53",
                ((TextView) host.findViewById(R.id.textView_ExperimentSettingsInfo)).getText().toString());
    }

    @Test
    public void theSamplingTypeIsChosenOnTheSetupScreen() throws Exception {
        openLab();
        selectChannels(2);
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        Intent request = nextRequest();
        Activity screen = start(request);
        idle();
        NiceSpinner type = screen.findViewById(R.id.spinner_ExperimentType);
        // isShown needs the spinner and every ancestor to be visible, so a hidden parent row also
        // fails this check.
        assertTrue("the sampling type is hidden", type.isShown());

        // manual sampling
        LabRulesTest.choose(type, 1);
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);

        // Position 1 of the type spinner is stored as sampling type 1.
        assertEquals(1, ExperimentSharedPreferences.sharedInstance().getSamplingType());
    }

    @Test
    public void savingTheSettingsOnCloseAppliesThemAsApplyDoes() throws Exception {
        openLab();
        selectChannels(2);
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        Intent request = nextRequest();
        Activity screen = start(request);
        idle();
        LabRulesTest.choose(screen.findViewById(R.id.spinner_ExperimentType), 1);
        // With the type changed, Close is expected to raise a save prompt rather than close at
        // once.
        screen.findViewById(R.id.imageButton_Close).performClick();
        // yes, save the changed settings
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        returnResult(screen, request);

        assertEquals(1, ExperimentSharedPreferences.sharedInstance().getSamplingType());
        // Saving also marks the settings changed, and the run takes the new sampling type.
        assertTrue(ExperimentSharedPreferences.sharedInstance().getIsChanged());
        assertEquals(1, run(0).getSamplingType());
    }

    @Test
    public void aTriggerOnTheOnlySelectedSensorTakesItsChannelAndMeasurement() throws Exception {
        openLab();
        selectChannels(2);
        // sensor#channel#measurement#view
        String[] key = LoggerEventHandler.sharedInstance().getSelectedSensorsList().keySet().iterator().next().split("#");
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        Intent request = nextRequest();
        Activity screen = start(request);
        idle();
        // Position 2 of the type spinner is the trigger choice; the test expects its fields to be
        // filled from the one selected sensor.
        LabRulesTest.choose(screen.findViewById(R.id.spinner_ExperimentType), 2);
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);

        ExperimentSharedPreferences setup = ExperimentSharedPreferences.sharedInstance();
        assertEquals(VOLTAGE.getVal(), setup.getBasedOnSensorIdSelection());
        assertEquals(2, setup.getBasedOnSensorChannel());
        // Parts 2 and 3 of the key give the measurement and the view the trigger must copy.
        assertEquals(Integer.parseInt(key[2]), setup.getBasedOnSensorMeasurement());
        assertEquals(Integer.parseInt(key[3]), setup.getBasedOnSensorView());
    }

    @Test
    public void withOneGateThePendulumOrCollisionChoiceSetsThoseTimings() throws Exception {
        // This test makes its own lab, with a single photogate on channel 1 reading 100, and
        // builds the host activity itself in normal quick-start mode.
        lab = new StandInLab();
        lab.logger.sensor(1, EnumSensors.EN_PHOTOGATE.getVal(), false, t -> 100);
        lab.connect();
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MiLABXQSMainActivity.class);
        intent.putExtra("Mode", AppUtils.EnumAppState.QS_NORMAL_MODE.ordinal());
        host = org.robolectric.Robolectric.buildActivity(MiLABXQSMainActivity.class, intent).setup().get();
        idle();
        selectChannels(1);
        // Sampling type 3 is set directly, so the setup screen opens with the timing rows that
        // setupTimingRow picks from.
        ExperimentSharedPreferences.sharedInstance().setSamplingType(3);

        // timing 2 of a single gate: at one gate or pendulum
        setupTimingRow(1, 1);
        assertEquals(AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal(), ExperimentSharedPreferences.sharedInstance().getTiming1());
        // timing 1: velocity, which with the second timing 2 entry is a collision
        setupTimingRow(0, 1);
        assertEquals(AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal(), ExperimentSharedPreferences.sharedInstance().getTiming1());
    }

    /** Opens the setup screen, picks the entry of a timing row's list and applies. */
    void setupTimingRow(int row, int position) throws Exception {
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        Intent request = nextRequest();
        Activity screen = start(request);
        idle();
        ListView rows = ((MultiLevelListView) screen.findViewById(R.id.listView_ExperimentType)).getListView();
        // row is an index into the list's child views, so it must be on screen; position is the
        // item chosen in that row's spinner.
        LabRulesTest.choose(rows.getChildAt(row).findViewById(R.id.spinner_Common), position);
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);
    }

    /** Drags a picker wheel up by the given number of entries and lets it settle. */
    static void turn(PickerView picker, int entries) {
        // An entry's height is taken as a fifth of the wheel's height; on a 500 px wheel that is
        // 100 px.
        float entry = picker.getHeight() / 5f;
        float x = picker.getWidth() / 2f;
        float y = picker.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(picker, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Each move goes one more entry up plus a tenth, so the drag crosses each entry boundary.
        // With 100 px entries and three entries, the moves end 110, 210 and 310 px above the
        // start.
        for (int i = 1; i <= entries; i++)
            touch(picker, down, down + 100L * i, MotionEvent.ACTION_MOVE, x, y - entry * (i + 0.1f));
        // The last point is repeated 500 ms later and released 500 ms after that at the same spot,
        // so the gesture ends with no movement after its final move.
        touch(picker, down, down + 100L * entries + 500, MotionEvent.ACTION_MOVE, x, y - entry * (entries + 0.1f));
        touch(picker, down, down + 100L * entries + 1000, MotionEvent.ACTION_UP, x, y - entry * (entries + 0.1f));
        // One second of main-looper time lets the wheel finish settling on its entry.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static void touch(PickerView view, long downTime, long time, int action, float x, float y) {
        // All events of a gesture share its down time; the trailing 0 is the meta state, with no
        // modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain come from a pool, so each is recycled once it has been dispatched.
        event.recycle();
    }

    @Test
    public void aRunShowsItsSamplesOnTheGraphTableAndMetersAndEndsByItself() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        host.findViewById(R.id.imageButton_TableView).performClick();
        host.findViewById(R.id.imageButton_MetersView).performClick();
        run();
        // The run button stays selected while the run lasts and is unselected once the run ends by
        // itself.
        assertTrue(host.findViewById(R.id.imageButton_ExperimentRun).isSelected());
        waitForRunEnd();

        // 2 s at 10 a second, the sample at 0 s included; the voltage rises 1 V a second
        assertEquals(21, chart().getChart().getLineData().getDataSetByIndex(0).getEntryCount());
        // Index 20 is the sample at 2.0 s, so it reads 2 V.
        assertEquals(2.0f, chart().getChart().getLineData().getDataSetByIndex(0).getEntryForIndex(20).getY(), 0.05f);
        // the table's last row, scrolled to
        TableFixHeaders table = pane(MiLABXTableFragment.class).requireView().findViewById(R.id.table);
        // A scroll far larger than the table brings its last row into view.
        table.scrollBy(0, 100000);
        idle();
        // The last row reads sample number 21, time 2.000 and a voltage starting 2.0, so the check
        // holds whatever digits follow.
        assertTrue(texts(table), texts(table).contains("[21][2.000][2.0"));
        String gauge = meter(1).getContentDescription().toString();
        assertTrue(gauge, gauge.startsWith("Gauge meter view, Voltage: "));
        // The gauge's reading is the last space-separated word of its description.
        assertEquals(2.0f, Float.parseFloat(gauge.substring(gauge.lastIndexOf(' ') + 1)), 0.15f);
        assertFalse(host.findViewById(R.id.imageButton_ExperimentRun).isSelected());
    }

    @Test
    public void stopEndsARun() {
        openLab();
        selectChannels(1);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 600);
        run();
        // At 600 s only the stop button can end this run within the test; at least ten samples
        // must arrive before it is pressed.
        assertTrue(Pump.until(() -> run(0).getBranchAtIndex(0).getData().size() >= 10, 10000));

        host.findViewById(R.id.imageButton_ExperimentRun).performClick();

        waitForRunEnd();
        // The logger itself has stopped recording, not just the screen.
        assertFalse(lab.logger.isRunning());
        assertFalse(host.findViewById(R.id.imageButton_ExperimentRun).isSelected());
        int samples = run(0).getBranchAtIndex(0).getData().size();
        Pump.forMillis(500);
        // No sample may be added in the 500 ms after the run ended.
        assertEquals(samples, run(0).getBranchAtIndex(0).getData().size());
    }

    @Test
    public void aClosedGraphNoLongerTakesTheRunsFunctionResults() {
        openLab();
        selectChannels(2);
        MiLABXChartFragment graph = chart();
        // While open, the graph is registered to take the run's function results.
        assertTrue(run(0).getFunctionCalcListeners().contains(graph));
        host.findViewById(R.id.imageButton_TableView).performClick();

        // With the table open, the chart button closes the graph, whose view is then gone.
        host.findViewById(R.id.imageButton_ChartView).performClick();
        idle();

        assertNull(graph.getView());
        assertFalse("the closed graph still takes the function results", run(0).getFunctionCalcListeners().contains(graph));
    }

    @Test
    public void aClosedGraphNoLongerTakesACompareRun() {
        openLab();
        selectChannels(2);
        MiLABXChartFragment graph = chart();
        host.findViewById(R.id.imageButton_TableView).performClick();
        host.findViewById(R.id.imageButton_ChartView).performClick();
        idle();
        assertNull(graph.getView());

        // a compared run was loaded, as the file persister tells it
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FinishLoadCompareExperimentNotification.toString(), experiment());
        idle();

        assertFalse("the closed graph still takes the compared run", graph.getChart().mIsShareToCompare);
    }

    @Test
    public void aVoltageBelowZeroAllRunLongGetsAGraphScaleBelowZero() {
        openLab();
        // the voltage stays at -10 V
        lab.logger.sensor(2, VOLTAGE.getVal(), false, t -> 2048 - 820);
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();

        // a tenth of the sensor's 50 V span above the reading
        assertEquals(-5f, chart().getChart().getAxis(YAxis.AxisDependency.LEFT, 0).getAxisMaximum(), 0.1f);
    }

    @Test
    public void aManualSampleWithPredictionOnKeepsTheGraphScaleTheRightWayUp() {
        openLab();
        selectChannels(2);
        ExperimentSharedPreferences.sharedInstance().setIsPredictionOn(true);
        // Type 1 is manual sampling, as the setup screen test chooses it.
        ExperimentSharedPreferences.sharedInstance().setSamplingType(1);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 60);
        // the first press opens the prediction stage, the second runs
        host.findViewById(R.id.imageButton_ExperimentRun).performClick();
        idle();
        run();
        // Waits for the first live sample, so the grab has a reading to take.
        assertTrue(Pump.until(() -> run(0).getBranchAtIndex(0).getSensorData().size() > 0, 10000));
        ((EditText) host.findViewById(R.id.editText_manualSampling_xaxisValue)).setText("1");
        chart().requireView().findViewById(R.id.manual_grab_button).performClick();
        idle();

        YAxis left = chart().getChart().getAxis(YAxis.AxisDependency.LEFT, 0);
        // The message shows the range in case the minimum ends up above the maximum.
        assertTrue(left.getAxisMinimum() + " to " + left.getAxisMaximum(), left.getAxisMinimum() <= left.getAxisMaximum());
    }

    @Test
    public void aCursorOnAFilmedRunSeeksTheFilmToTheCursorsTime() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();
        // the run's film is played back beside the graph, in sync with it, as the camera pane does
        run(0).isVideoSynActive = true;
        java.util.List<Object> seeks = new java.util.ArrayList<>();
        // Records each seek time the graph posts while this observer is registered.
        java.util.Observer film = (o, msec) -> seeks.add(msec);
        String seek = MiLABXDataManager.Notifications.ChartVideoSyncHighlightUpdate.toString();
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(seek, film);

        // the sample at 1.5 s
        placeCursor(0, 15);
        // Removed at once, so later notifications in the shared centre cannot add to the list.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(seek, film);

        assertEquals(1, seeks.size());
        // Sample 15 at 10 a second is at 1.5 s, so exactly one seek of 1500 ms is expected, give
        // or take 1.
        assertEquals(1500, (Integer) seeks.get(0), 1);
    }

    @Test
    public void aClosedTableNoLongerTakesTheRunsFunctionResults() {
        openLab();
        selectChannels(2);
        host.findViewById(R.id.imageButton_TableView).performClick();
        MiLABXTableFragment table = pane(MiLABXTableFragment.class);
        // Opening the table registers it for the run's function results, like the graph.
        assertTrue(run(0).getFunctionCalcListeners().contains(table));

        // A second tap on the table button closes it.
        host.findViewById(R.id.imageButton_TableView).performClick();
        idle();

        assertNull(table.getView());
        assertFalse("the closed table still takes the function results", run(0).getFunctionCalcListeners().contains(table));
    }

    @Test
    public void theAssistantButtonOpensTheAssistantPanel() {
        openLab();

        host.findViewById(R.id.imageButton_chatbot_einstein).performClick();

        // The panel is looked up from the window's content root, where it is expected to be
        // attached.
        assertNotNull(host.findViewById(android.R.id.content).findViewById(R.id.chatbot_frame));
    }

    @Test
    public void aSecondRunAddsAPage() {
        openLab();
        selectChannels(1);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 1);
        // 1 s at 10 a second gives each run 11 samples, from 0.0 s to 1.0 s.
        run();
        waitForRunEnd();
        run();
        waitForRunEnd();

        // Each run is a folder of the experiment.
        assertEquals(2, experiment().getFoldersCount());
        // The pager has a page per run; the second page is titled "Run 2" and is the one shown.
        assertEquals(2, host.viewPager_Adapter.getCount());
        assertEquals("Run 2", host.viewPager_Adapter.getPageTitle(1));
        assertEquals(1, host.getCurrentFolderIndex());
        assertEquals(11, run(0).getBranchAtIndex(0).getData().size());
        assertEquals(11, chart().getChart().getLineData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void theDownloadButtonBringsTheRunStoredInTheLogger() {
        openLab();
        selectChannels(2);
        // a run recorded in the lab first
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 1);
        run();
        waitForRunEnd();
        // the run's end is told while its last packet (one more than the run keeps) may still be
        // on its way to the experiment; a person taps download a moment later
        Pump.forMillis(500);
        // the logger holds a run of 2 s at 10 a second that it recorded on its own
        lab.logger.storedRun(10, 2);

        host.findViewById(R.id.imageButton_download).performClick();

        // Waits for a second folder that is also marked used, so the download has landed in a run
        // of its own.
        assertTrue("not downloaded into a run of its own", Pump.until(() -> experiment().getFoldersCount() == 2 && run(1).getIsUsed(), 10000));
        idle();
        // the recorded run stays as it was; the download is a run of its own, with a branch for
        // each downloaded sensor, each sample at its time
        assertEquals(1, run(0).getDataBranches().size());
        assertEquals(11, run(0).getBranchAtIndex(0).getData().size());
        // The downloaded run has three branches, with voltage second. Its 20 samples run from 0 to
        // 1.9 s, sample i at i/10 s and about i/10 V.
        assertEquals(3, run(1).getDataBranches().size());
        MiLABXDataBranch voltage = run(1).getBranchAtIndex(1);
        assertEquals("Voltage", voltage.getBranchName(false));
        assertEquals(20, voltage.getData().size());
        for (int i = 0; i < 20; i++) {
            assertEquals(i * 0.1f, voltage.getData().getAt(i).getX(), 1e-4f);
            assertEquals(i * 0.1f, voltage.getData().getAt(i).getY(), 0.05f);
        }
        // the graph is drawn again, with a line for each downloaded branch
        assertTrue("the graph was not redrawn", Pump.until(() -> {
            // idle is called on each poll, so pending UI work keeps running while waiting.
            idle();
            return chart().getChart().getLineData().getDataSetCount() == 3;
        }, 10000));
    }

    @Test
    public void twoCursorsGiveTheStatisticsOfTheSamplesBetweenThem() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();

        // Cursors on samples 5 and 15, at 0.5 s and 1.5 s, mark the span the statistics use.
        placeCursor(0, 5);
        placeCursor(0, 15);
        // Statistics are picked from the drawer's mathematical functions group.
        applyFunctionFromDrawer(R.string.functionsList_MathematicalFunctions, R.string.functionsList_Statistics);

        assertTrue("no statistics", Pump.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Samples 5 to 15 inclusive make 11 samples.
        assertEquals("11", ((TextView) dialog.findViewById(R.id.samples_value)).getText().toString());
        // 0.5 V to 1.5 V
        assertEquals(1.0f, Float.parseFloat(((TextView) dialog.findViewById(R.id.average_value)).getText().toString()), 0.05f);
    }

    @Test
    public void aLinearFitFollowsARecordedRamp() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();

        applyFunctionFromDrawer(R.string.functionsList_CurveFit, R.string.functionsList_Linear);

        // The fit becomes the run's second branch.
        assertTrue("no fit", Pump.until(() -> run(0).getDataBranches().size() == 2, 10000));
        MiLABXDataBranch voltage = run(0).getBranchAtIndex(0);
        MiLABXDataBranch fit = run(0).getBranchAtIndex(1);
        assertTrue(fit.isCurveFitFunction());
        // the voltage rises evenly, so the line runs through every sample
        for (int i = 0; i < 21; i++)
            assertEquals(voltage.getData().getAt(i).getY(), fit.getData().getAt(i).getY(), 0.05f);
    }

    @Test
    public void aDerivativeAndAnErrorBarAddTheirGraphs() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();

        applyFunctionFromDrawer(R.string.functionsList_MathematicalFunctions, R.string.functionsList_Derivative);
        // The derivative's settings screen gets the name dV and keeps its other defaults.
        applySettingsScreen("dV", null);
        assertTrue("no derivative", Pump.until(() -> run(0).getDataBranches().size() == 2, 10000));
        MiLABXDataBranch derivative = run(0).getBranchAtIndex(1);
        // the name typed on the settings screen names it
        assertEquals("dV", derivative.getBranchName(false));
        // the voltage rises evenly by 1 V a second, so its slope is 1 V/s all along
        assertEquals(21, derivative.getData().size());
        for (int i = 0; i < 21; i++)
            assertEquals(1.0f, derivative.getData().getAt(i).getY(), 0.15f);

        // A percentage error bar is then added to the same run, with both of its percentages set
        // to 10.
        applyFunctionFromDrawer(R.string.functionsList_ErrorBar, R.string.functionsList_Error_Bar_Percentage);
        applySettingsScreen(null, "10");
        // The error bar adds two branches, taking the count from 2 to 4; its top branch is at
        // index 1.
        assertTrue("no error bar", Pump.until(() -> run(0).getDataBranches().size() == 4, 10000));
        idle();
        MiLABXDataBranch top = run(0).getBranchAtIndex(1);
        assertTrue(top.isErrorBarFunction());
        // 10 % above the reading at 1 s
        assertEquals(1.1f * run(0).getBranchAtIndex(0).getData().getAt(10).getY(), top.getData().getAt(10).getY(), 0.02f);
        assertEquals(4, chart().getChart().getLineData().getDataSetCount());
    }

    @Test
    public void mathFunctionsAcceptedWithTheirDefaultArgumentsAddNoOffset() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();
        MiLABXDataBranch voltage = run(0).getBranchAtIndex(0);
        // v is the voltage at 1 s, sample 10, about 1 V; the linear and square-root branches are
        // compared with it.
        float v = voltage.getData().getAt(10).getY();

        // the integral starts at 0, linear gives the voltage itself, the square root its root
        applyFunctionFromDrawer(R.string.functionsList_MathematicalFunctions, R.string.functionsList_Integral);
        applySettingsScreen(null, null);
        assertTrue("no integral", Pump.until(() -> run(0).getDataBranches().size() == 2, 10000));
        // The integral's first sample is 0, with no constant added.
        assertEquals(0f, run(0).getBranchAtIndex(1).getData().getAt(0).getY(), 0.001f);
        // Later functions are tapped in the lab's function list directly instead of through the
        // drawer.
        ListView rows = ((MultiLevelListView) host.findViewById(R.id.listView_Functions)).getListView();
        tapRow(rows, host.getString(R.string.functionsList_Linear));
        applySettingsScreen(null, null);
        assertTrue("no linear", Pump.until(() -> run(0).getDataBranches().size() == 3, 10000));
        // Default linear arguments give the voltage itself at sample 10.
        assertEquals(v, run(0).getBranchAtIndex(2).getData().getAt(10).getY(), 0.001f);
        tapRow(rows, host.getString(R.string.functionsList_Square_root));
        applySettingsScreen(null, null);
        assertTrue("no square root", Pump.until(() -> run(0).getDataBranches().size() == 4, 10000));
        // The square root gives sqrt(v) at the same sample.
        assertEquals((float) Math.sqrt(v), run(0).getBranchAtIndex(3).getData().getAt(10).getY(), 0.001f);
    }

    @Test
    public void theGraphChosenAsGraph1IsTheOneAFunctionTakes() throws Exception {
        // the absolute value of the derivative, chosen as graph 1 in place of the voltage
        MiLABXDataBranch abs = applyWithTheDerivativeChosen(R.string.functionsList_Absolute, R.id.spinner_Branch1, "no absolute value");
        // The name wraps the chosen graph's name, dV, not the voltage's.
        assertEquals("abs(dV)", abs.getBranchName(false));
        // the voltage rises evenly by 1 V a second: its derivative is 1 V/s all along
        assertEquals(1.0f, abs.getData().getAt(abs.getData().size() - 1).getY(), 0.15f);
    }

    @Test
    public void theGraphChosenAsGraph2IsTheOneAFunctionAdds() throws Exception {
        // the voltage plus its derivative, chosen as graph 2
        MiLABXDataBranch sum = applyWithTheDerivativeChosen(R.string.functionsList_Add, R.id.spinner_Branch2, "no sum");
        MiLABXDataBranch voltage = run(0).getBranchAtIndex(0);
        int last = sum.getData().size() - 1;
        // the derivative is 1 V/s all along
        assertEquals(voltage.getData().getAt(last).getY() + 1.0f, sum.getData().getAt(last).getY(), 0.15f);
    }

    /**
     * After a 2 s run of the voltage and its derivative "dV", applies the function given from the
     * drawer with the derivative chosen in the graph list given; returns the function's graph.
     */
    MiLABXDataBranch applyWithTheDerivativeChosen(int function, int graphList, String missing) throws Exception {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();
        applyFunctionFromDrawer(R.string.functionsList_MathematicalFunctions, R.string.functionsList_Derivative);
        applySettingsScreen("dV", null);
        assertTrue("no derivative", Pump.until(() -> run(0).getDataBranches().size() == 2, 10000));

        ListView rows = ((MultiLevelListView) host.findViewById(R.id.listView_Functions)).getListView();
        // Tapping a function row starts its settings screen, which nextRequest then takes.
        tapRow(rows, host.getString(function));
        Intent request = nextRequest();
        Activity screen = start(request);
        // Position 1 of the given graph list picks the derivative in place of the voltage.
        LabRulesTest.choose(screen.findViewById(graphList), 1);
        idle();
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);

        assertTrue(missing, Pump.until(() -> run(0).getDataBranches().size() == 3, 10000));
        // The function becomes the third branch, after the voltage and dV.
        return run(0).getBranchAtIndex(2);
    }

    @Test
    public void theNameAndUnitTypedForAnErrorBarNameItsGraphs() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 1);
        run();
        waitForRunEnd();

        applyFunctionFromDrawer(R.string.functionsList_ErrorBar, R.string.functionsList_Error_Bar_Percentage);
        Intent request = nextRequest();
        Activity screen = start(request);
        ((EditText) screen.findViewById(R.id.editText_FunctionName_ErrorBar)).setText("Band");
        ((EditText) screen.findViewById(R.id.textView_FunctionUnit_ErrorBar)).setText("mV");
        ((EditText) screen.findViewById(R.id.editTextErrorBarPercentageA)).setText("10");
        ((EditText) screen.findViewById(R.id.editTextErrorBarPercentageB)).setText("10");
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);

        assertTrue("no error bar", Pump.until(() -> run(0).getDataBranches().size() == 3, 10000));
        // The top branch's name puts "Top " before the typed name, and the branch takes the typed
        // unit.
        assertEquals("Top Band", run(0).getBranchAtIndex(1).getBranchName(false));
        assertEquals("mV", run(0).getBranchAtIndex(1).getBranchUnit());
    }

    @Test
    public void theFourierTransformOpensTheFftTab() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();

        // no cursor: the whole run is transformed
        applyFunctionFromDrawer(R.string.functionsList_FFT, R.string.functionsList_FourierTransform);

        // The transform goes into the run's FFT branches, not its data branches.
        assertTrue("no transform", Pump.until(() -> run(0).getFftBranches().size() == 1, 10000));
        idle();
        // The page's navigation then shows two tabs, Data and FFT.
        assertEquals("[Data][FFT]", texts(host.getCurrentPage().requireView().findViewById(R.id.chart_menu_navigation)));
        MiLABXDataBranch fft = run(0).getFftBranches().get(0);
        // With no cursors the transform spans samples 0 to 20, the whole run; its last bin is 15 /
        // 32 × 10 = 4.6875.
        assertEquals(0, fft.mStartIndex);
        assertEquals(20, fft.mEndIndex);
        // 21 samples at 10/s in 32 bins: the top frequency is 15/32 of the rate, near half of it
        assertEquals(4.6875f, fft.getData().getAt(fft.getData().size() - 1).getX(), 0.001f);
    }

    @Test
    public void manualSamplesGetAFittedLineThatGivesTheXOfAReading() {
        openLab();
        selectChannels(2);
        // Manual sampling, with the x axis titled Volume in ml; at 60 s the run cannot end during
        // the grabs.
        ExperimentSharedPreferences.sharedInstance().setSamplingType(1);
        ExperimentSharedPreferences.sharedInstance().setManualSamplingTitle("Volume");
        ExperimentSharedPreferences.sharedInstance().setManualSamplingUnit("ml");
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 60);
        run();
        // Manual sampling shows the field where the x value is typed.
        assertVisible(host.findViewById(R.id.linearLayout_manualSamplingEdit));

        // the voltage rises while the volumes 1, 2 and 3 ml are typed and grabbed
        assertTrue(Pump.until(() -> run(0).getBranchAtIndex(0).getSensorData().size() > 0, 10000));
        for (int volume = 1; volume <= 3; volume++) {
            // Half a second between grabs lets the voltage rise about 0.5 V, so the three readings
            // differ.
            Pump.forMillis(500);
            ((EditText) host.findViewById(R.id.editText_manualSampling_xaxisValue)).setText(String.valueOf(volume));
            chart().requireView().findViewById(R.id.manual_grab_button).performClick();
            idle();
        }
        MiLABXDataBranch voltage = run(0).getBranchAtIndex(0);
        assertEquals(3, voltage.getManualSensorData().size());
        // The third grab keeps the typed 3 ml as its x, exactly.
        assertEquals(3f, voltage.getManualSensorData().getAt(2).getX(), 0f);
        Pump.forMillis(500);
        // Calculate fits a line through the grabbed samples.
        host.findViewById(R.id.button_calculate_manualSample).performClick();

        assertTrue("no fitted line", Pump.until(() -> run(0).getDataBranches().size() == 2, 10000));
        idle();
        MiLABXDataBranch line = run(0).getBranchAtIndex(1);
        assertTrue(line.isCurveFitFunction());
        // the reading's volume is where the line reaches the reading
        float volume = run(0).getCalculatedXvalAtBranch(0);
        // The voltage kept rising after the last grab, so the current reading lies beyond 3 ml.
        assertTrue(String.valueOf(volume), volume > 3f);
        int last = voltage.getData().size() - 1;
        // The branch's last point is placed at that volume, on the line.
        assertEquals(volume, voltage.getData().getAt(last).getX(), 0f);
        assertEquals(voltage.getData().getAt(last).getY(), line.getData().getAt(last).getY(), 0.01f);
        // The line passes within 0.1 V of each of the three grabbed samples.
        for (int i = 0; i < 3; i++)
            assertEquals(voltage.getData().getAt(i).getY(), line.getData().getAt(i).getY(), 0.1f);
    }

    /** Applies the function settings screen the lab opened, with the name or error bar percentages given. */
    void applySettingsScreen(String name, String percentage) {
        Intent request = nextRequest();
        Activity screen = start(request);
        // A null name or percentage leaves that field at the screen's default.
        if (name != null)
            ((EditText) screen.findViewById(R.id.editText_FunctionName)).setText(name);
        // Both percentages, A and B, get the same value.
        if (percentage != null) {
            ((EditText) screen.findViewById(R.id.editTextErrorBarPercentageA)).setText(percentage);
            ((EditText) screen.findViewById(R.id.editTextErrorBarPercentageB)).setText(percentage);
        }
        screen.findViewById(R.id.imageButton_Apply).performClick();
        returnResult(screen, request);
    }

    /**
     * Walks the view tree depth first, each view before its children, writing each TextView's text
     * in brackets; EditText cells count too, since they are TextViews. A table showing two headers
     * gives "[Temperature ( °C )][Voltage ( V )]".
     */
    static String texts(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView)
            sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The meter in the given slot, drawn once so it shows its last reading. */
    MiLABXMeterView meter(int slot) {
        MiLABXMetersFragment meters = pane(MiLABXMetersFragment.class);
        // Any slot other than 1 reads the second meter.
        int id = slot == 1 ? R.id.meter_view_1 : R.id.meter_view_2;
        MiLABXMeterView view = (MiLABXMeterView) ((ViewGroup) meters.requireView().findViewById(id)).getChildAt(0);
        // Drawing onto a throwaway bitmap makes the description read afterwards reflect the last
        // reading. Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero
        // width or height.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aMeterSetToALaterSensorShowsTheOnlySensorLeftInARun() throws Exception {
        openLab();
        selectChannels(1, 2, 3);
        host.findViewById(R.id.imageButton_MetersView).performClick();
        // the first meter's settings: the third sensor, as a digital meter
        MiLABXMeterSettingsPopupView settings = pane(MiLABXMetersFragment.class).requireView().findViewById(R.id.meter_settings_view_1);
        settings.performClick();
        // Clicking the settings view opens a list of the selected sensors, in which position 2 is
        // the third.
        ListView rows = LabRulesTest.items(settings);
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.digital_icon).performClick();
        idle();
        // then only the voltage sensor is left
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();

        String digital = meter(1).getContentDescription().toString();
        assertTrue(digital, digital.startsWith("Digital meter view: Voltage: "));
        // The reading, the description's last word, is near 2 V at the run's end.
        assertEquals(2.0f, Float.parseFloat(digital.substring(digital.lastIndexOf(' ') + 1)), 0.15f);
    }

    @Test
    public void aTableCellScrolledOntoAnotherRowChecksAndRestoresTheValueItShowsThere() {
        openLab();
        selectChannels(1, 2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        // The table is opened before the run, so it fills as samples arrive.
        host.findViewById(R.id.imageButton_TableView).performClick();
        run();
        waitForRunEnd();

        // scrolled down a little at a time, so the cells of rows that leave are reused for rows
        // that come in
        TableFixHeaders table = pane(MiLABXTableFragment.class).requireView().findViewById(R.id.table);
        // offset starts at -1, so the loop runs at least once; it stops when a 30 px scroll no
        // longer moves the offset, at the table's end.
        for (int offset = -1; offset != table.computeVerticalScrollOffset(); ) {
            offset = table.computeVerticalScrollOffset();
            table.scrollBy(0, 30);
        }
        idle();
        // the voltage column is the right one of the two sensors'
        int voltageLeft = 0;
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i).findViewById(android.R.id.text1) instanceof EditText)
                voltageLeft = Math.max(voltageLeft, table.getChildAt(i).getLeft());
        int cells = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            android.view.View cell = table.getChildAt(i);
            // Cells outside that column, or not editable, are skipped.
            if (cell.getLeft() != voltageLeft || !(cell.findViewById(android.R.id.text1) instanceof EditText))
                continue;
            EditText value = cell.findViewById(android.R.id.text1);
            String shown = value.getText().toString();
            // 100 V is beyond the ±25 V sensor: refused, and the cell shows its own value again
            value.requestFocus();
            value.setText("100");
            idle();
            assertEquals(shown, value.getText().toString());
            cells++;
        }
        // At least ten reused voltage cells must have been checked.
        assertTrue(String.valueOf(cells), cells >= 10);
    }

    @Test
    public void aBlankCellOfAFunctionTakesTextThatIsNoNumber() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();
        // a derivative between cursors at 0.5 s and 1.5 s: its column is blank above and below them
        placeCursor(0, 5);
        placeCursor(0, 15);
        applyFunctionFromDrawer(R.string.functionsList_MathematicalFunctions, R.string.functionsList_Derivative);
        applySettingsScreen(null, null);
        assertTrue("no derivative", Pump.until(() -> run(0).getDataBranches().size() == 2, 10000));
        // The table opens after the derivative exists, so it shows a column for it.
        host.findViewById(R.id.imageButton_TableView).performClick();
        idle();

        TableFixHeaders table = pane(MiLABXTableFragment.class).requireView().findViewById(R.id.table);
        int cells = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            if (!(table.getChildAt(i).findViewById(android.R.id.text1) instanceof EditText))
                continue;
            EditText value = table.getChildAt(i).findViewById(android.R.id.text1);
            // Only empty editable cells are tried; cells with values are skipped.
            if (value.getText().length() != 0)
                continue;
            value.requestFocus();
            value.setText("-");
            idle();
            // The text "-" is kept instead of being cleared or replaced.
            assertEquals("-", value.getText().toString());
            cells++;
        }
        // At least one blank cell must have been found.
        assertTrue(String.valueOf(cells), cells > 0);
    }

    @Test
    public void theOnlyVisibleLeftBranchsSwipeMenuHighlightsIt() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 1);
        run();
        waitForRunEnd();

        // its menu holds only the highlight item: the last visible branch is not hidden
        tapAxisMenuItem(R.id.left_axis_settings, R.id.left_axis_listview, 0);

        MiLABXDataBranch voltage = run(0).getBranchAtIndex(0);
        // With one visible branch on the left axis, item 0 is highlight: the branch stays visible
        // and becomes highlighted.
        assertTrue("the last visible branch was hidden", voltage.getVisibility());
        assertTrue(voltage.getHighlighted());
    }

    @Test
    public void aRightBranchWithoutSamplesMovesToTheLeftAxisFromItsSwipeMenu() {
        openLab();
        selectChannels(1, 2);
        // the second sensor's graph is on the right axis
        MiLABXDataBranch right = run(0).getBranchAtIndex(1);
        assertEquals(YAxis.AxisDependency.RIGHT, right.getData().getAxisDependency());

        // the page made anew for the sensors chosen redraws its graph half a second later
        Pump.forMillis(1000);
        idle();
        // before a run its menu holds only the move item
        tapAxisMenuItem(R.id.right_axis_settings, R.id.right_axis_listview, 0);

        // Item 0 moved the branch to the left axis and left it visible.
        assertTrue("hidden instead of moved", right.getVisibility());
        assertEquals(YAxis.AxisDependency.LEFT, right.getData().getAxisDependency());
    }

    /** Opens an axis's list of branches and taps an item of its first row's swipe menu. */
    void tapAxisMenuItem(int settings, int list, int item) {
        android.view.View page = chart().requireView();
        page.findViewById(settings).performClick();
        idle();
        // Row 0 is the axis's first branch in the list.
        ViewGroup row = (ViewGroup) ((ViewGroup) page.findViewById(list)).getChildAt(0);
        // the row's content, then its menu's items
        ((ViewGroup) row.getChildAt(1)).getChildAt(item).performClick();
        idle();
    }
}
