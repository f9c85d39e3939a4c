/*
 * Drives the weather station screen end to end against a StandInWeatherStation, over USB or BLE.
 * The tests cover live gauge cards while idle, hiding and adding cards, the sample-rate dialog,
 * drawer screens, connecting and reconnecting, and runs that are charted, tabulated and saved.
 * Each test first builds a station, connects it and opens the screen from home; it then acts
 * through the real views and waits with Pump until the app or the logger reaches the expected
 * state. The logger's record of received commands lets a test check what actually reached the
 * device. Before each test freshProcess resets shared state. After each test the station is shut
 * down and the default locale and selected language are put back.
 */
package fourier.milab.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.pickerview.PickerView;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.about.MiLABXAboutActivity;
import fourier.milab.ui.common.activity.connection.MiLABXConnectionActivity;
import fourier.milab.ui.common.activity.experiment.storage.MiLABXSavedExperimentsActivity;
import fourier.milab.ui.common.activity.settings.MiLABXMeasurementsActivity;
import fourier.milab.ui.common.activity.settings.MiLABXSupportedLanguagesActivity;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.common.data.preferences.measurement.Measurement;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.weather.activity.MiLABXWeatherStationMainActivity;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.weather.model.WeatherStationSensorType;
import fourier.milab.ui.weather.widget.guage.WeatherStationGuage;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The weather station's jobs against the stand-in logger, from the screen the home tile opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public class WeatherStationJobsTest {

    // The application context; it is used for system services, shared preferences and the intents
    // that open other screens.
    private final Context app = ApplicationProvider.getApplicationContext();
    // The locale and language are captured when the test instance is built, before any test can
    // change them, so shutdown can restore them.
    private final Locale mLocale = Locale.getDefault();
    private final String mLanguage = Language.sSelectedLanguage;
    // Left null until a test builds a station; shutdown skips it in that case.
    private StandInWeatherStation station;

    @Before
    public void freshProcess() throws Exception {
        // Runs before each test so that statics held by the previous test's process do not leak
        // into this one.
        StandInWeatherStation.freshProcess();
    }

    @After
    public void shutdown() {
        if (station != null) {
            station.shutdown();
        }
        // a language chosen in the app is also the default locale, and is kept for the screens after
        Locale.setDefault(mLocale);
        Language.sSelectedLanguage = mLanguage;
    }

    @Test
    public void liveReadingsRefreshTheCardsWhileIdle() {
        station = new StandInWeatherStation().usb().connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();

        View card = card(ws, 0);
        // Card 0 is the temperature card while no card has been hidden.
        assertEquals(ws.getString(R.string.id_0x18_Temperature), text(card, R.id.textView_GuageName));
        // drawnGauge redraws the gauge on every poll, so the description follows the latest
        // reading; the gauge shows whole numbers, so 22.4 appears below as 22.
        assertTrue(Pump.until(() -> "Temperature: 30".equals(drawnGauge(card)), 10000));

        station.weather(22.4, 60.0);
        assertTrue(Pump.until(() -> "Temperature: 22".equals(drawnGauge(card)), 10000));
        assertFalse(WeatherStationModel.sharedInstance().isRunning());
        // idle: snapshots only, no run
        assertTrue(station.logger.getReceivedCommands().contains("07"));
        assertFalse(station.logger.getReceivedCommands().contains("01"));
    }

    @Test
    public void addAndHideASensorCardOnATablet() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes the device report no telephony, which is how this test presents
        // itself as a tablet.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        station = new StandInWeatherStation().usb().connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();
        RecyclerView cards = ws.findViewById(R.id.recyclerView);
        assertEquals(10, cards.getAdapter().getItemCount());

        card(ws, 0).findViewById(R.id.imageButton_GuageClose).performClick();
        // A short pump lets the adapter apply the removal before the count is read.
        Pump.forMillis(100);
        assertEquals(9, cards.getAdapter().getItemCount());
        assertFalse(WeatherStationModel.sharedInstance().isSensorVisible(WeatherStationSensorType.kTemperature));
        // With temperature hidden, the dew point card moves up to position 0.
        assertEquals(ws.getString(R.string.id_0x960_Dew_Point), text(card(ws, 0), R.id.textView_GuageName));

        ws.findViewById(R.id.button_AddView).performClick();
        assertEquals(View.VISIBLE, ws.findViewById(R.id.scrollView_GuageList).getVisibility());
        Pump.forMillis(100);
        // a touch on the row's icon
        View icon = ws.findViewById(R.id.imageButton_Temperature);
        // The tap lands on the icon's parent row, at the vertical middle of the icon and the
        // horizontal middle of the row, as a finger on the icon would.
        tap((View) icon.getParent(), icon.getTop() + icon.getHeight() / 2f);
        Pump.forMillis(100);
        assertEquals(10, cards.getAdapter().getItemCount());
        assertTrue(WeatherStationModel.sharedInstance().isSensorVisible(WeatherStationSensorType.kTemperature));
    }

    @Test
    public void setTheSampleRateRefusedWhileRunning() {
        station = new StandInWeatherStation().usb().connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();

        AlertDialog setup = openSampleRate(ws);
        NiceSpinner rates = setup.findViewById(R.id.sample_rate_spinner);
        // Index 0 of the spinner is the ten-second rate, which the assertion below checks.
        rates.setSelectedIndex(0);
        setup.findViewById(R.id.weather_station_ok).performClick();
        assertFalse(setup.isShowing());
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS, WeatherStationModel.sharedInstance().mRate);

        startRun(ws);
        setup = openSampleRate(ws);
        View ok = setup.findViewById(R.id.weather_station_ok);
        // While a run is on, the OK button is disabled.
        assertFalse(ok.isEnabled());
        ((NiceSpinner) setup.findViewById(R.id.sample_rate_spinner)).setSelectedIndex(4);
        // performClick still calls the click listener on a disabled view, so the refusal toast is
        // shown and the rate stays at ten seconds instead of taking index 4.
        ok.performClick();
        assertEquals(ws.getString(R.string.error_load_attachment_when_experiment_running), ShadowToast.getTextOfLatestToast());
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS, WeatherStationModel.sharedInstance().mRate);
    }

    @Test
    public void aboutShowsTheLoggersVersions() {
        station = new StandInWeatherStation().usb().connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();

        MiLABXAboutActivity about = drawer(ws, R.id.nav_about, MiLABXAboutActivity.class);
        // These version strings must match what the station's logger reports during the handshake.
        assertEquals("5.117", text(about, R.id.textView_FWVersion));
        assertEquals("1.41", text(about, R.id.textView_BootVersion));
        assertEquals("3.02", text(about, R.id.textView_HWVersion));

        // help: the user guide, copied out of the assets to the storage, opens in the PDF screen
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((NavigationView) ws.findViewById(R.id.left_nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        Intent guide = shadowOf(ws).getNextStartedActivity();
        assertEquals(MiLABXPDFView.class.getName(), guide.getComponent().getClassName());
        // A non-empty file at the path passed in the intent shows that the copy really happened.
        assertTrue(new File(guide.getStringExtra("EXTRA_PDF_FILE_PATH")).length() > 0);
    }

    @Test
    public void unitsAndLanguageChangeFromTheDrawer() {
        station = new StandInWeatherStation().usb().connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();

        // units: temperature in Fahrenheit
        MiLABXMeasurementsActivity units = drawer(ws, R.id.nav_measurent, MiLABXMeasurementsActivity.class);
        ListView rows = ((MultiLevelListView) units.findViewById(R.id.listView_Common)).getListView();
        // The row index is looked up by its title rather than fixed, so reordering the list does
        // not break the test.
        int temperature = row(rows, R.id.title, units.getString(R.string.temperature));
        // Clicking the temperature row opens its picker in the row right after it, at temperature
        // + 1.
        rows.performItemClick(rows.getAdapter().getView(temperature, null, rows), temperature, temperature);
        PickerView picker = rows.getAdapter().getView(temperature + 1, null, rows).findViewById(R.id.picker_value_0);
        // A row view fetched from the adapter has never been laid out, so it is measured 400 px
        // wide and laid out here to give the picker a real height for the tap.
        picker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        picker.layout(0, 0, 400, picker.getMeasuredHeight());
        // a tap one entry below the middle picks the next unit
        tap(picker, picker.getHeight() / 2f + picker.getHeight() / 5f);
        // A full second lets the picker's scroll settle and report its new value.
        Pump.forMillis(1000);
        assertEquals(units.getString(R.string.measurement_unit_fahrenheit),
                text(rows.getAdapter().getView(temperature, null, rows), R.id.details));
        // Closing the screen is what gets the selection saved; the saved prefs are read only after
        // the close.
        station.close(units, ws);
        Measurement saved = null;
        for (Measurement m : MiLABXSharedPreferences.measurementPrefs(ws, true)) {
            if (m.getName().equals(ws.getString(R.string.temperature))) {
                saved = m;
            }
        }
        // If no saved measurement is named temperature, saved stays null and this line throws.
        // Selection 1 is the second unit, the Fahrenheit just picked.
        assertEquals(1, saved.getSelection());

        // language: German
        MiLABXSupportedLanguagesActivity languages = drawer(ws, R.id.nav_language, MiLABXSupportedLanguagesActivity.class);
        ListView list = languages.findViewById(R.id.listView);
        // The row is found by German's name as shown in the current default locale, which is why
        // shutdown restores that locale.
        int german = row(list, R.id.detailsLabel, new Locale("de").getDisplayLanguage());
        list.performItemClick(list.getAdapter().getView(german, null, list), german, german);
        assertEquals("de", Language.sSelectedLanguage);
        // The choice is stored both in the static Language.sSelectedLanguage and under the
        // language key in the "MiLABX" preferences.
        assertEquals("de", app.getSharedPreferences("MiLABX", Context.MODE_PRIVATE).getString(Language.sLanguagePreferenceKey, ""));
        // A drawable on the accessory image marks the chosen row.
        assertNotNull(((ImageView) list.getAdapter().getView(german, null, list).findViewById(R.id.accessoryImageView)).getDrawable());
        station.close(languages, ws);
    }

    @Test
    public void connectThroughTheConnectionScreen() {
        // A BLE station is powered on but not connected, so the screen opens asking for a device.
        station = new StandInWeatherStation().ble().powerOnBle();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();
        assertEquals(ws.getString(R.string.connect_a_device), text(ws, R.id.textView_ConnectionName));

        connectThroughTheConnectionScreen(ws);
        assertTrue(Pump.until(() -> text(ws, R.id.textView_ConnectionName).contains(StandInWeatherStation.BLE_NAME), 10000));
        // the connected station's sensors fill their cards
        assertTrue(Pump.until(() -> "Temperature: 30".equals(drawnGauge(card(ws, 0))), 15000));
    }

    @Test
    public void reconnectOverBleAndRecoverTheHistoryTheLoggerKept() throws Exception {
        station = new StandInWeatherStation().ble().powerOnBle();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();
        connectThroughTheConnectionScreen(ws);
        // Waits for four connected sensors before setting the rate and running, so the run covers
        // all of them.
        assertTrue(Pump.until(() -> WeatherStationModel.sharedInstance().getConnectedSensors().size() == 4, 15000));
        everyTenSeconds(ws);
        startRun(ws);
        // One history point means the run's first sample has been recorded.
        assertTrue(Pump.until(() -> WeatherStationModel.sharedInstance().getHistoryMaxPointsSize() == 1, 25000));

        // the app goes away; the logger records on and keeps its samples
        station.endApp();
        assertTrue(station.logger.isRunning());
        // Ten seconds at the ten-second rate gives the logger one more sample that the app never
        // saw.
        Pump.forMillis(10000);

        station.startApp();
        ws = station.openFromHome();
        // The restarted app starts with an empty history; any points after this must come from the
        // logger.
        assertEquals(0, WeatherStationModel.sharedInstance().getHistoryMaxPointsSize());
        connectThroughTheConnectionScreen(ws);
        // The logger must receive this command after reconnecting before the history can be
        // rebuilt.
        assertTrue(StandInWeatherStation.closely(() -> station.logger.getReceivedCommands().contains("12"), 10000));
        // the sample the app saw and the one taken while it was away
        assertTrue(StandInWeatherStation.closely(() -> WeatherStationModel.sharedInstance().getHistoryMaxPointsSize() >= 2, 10000));
        WeatherStationSensorModel temperature = WeatherStationModel.sharedInstance().getSensorModel(WeatherStationSensorType.kTemperature.ordinal());
        // downloaded samples are numbered from the start of the logger's run
        assertEquals(0f, temperature.mHistoryReadingValueSet.getEntryForIndex(0).getX(), 0f);
        // Indices 0 and 1 at x = 0 and 1 show that samples are numbered by their place in the
        // logger's run, not by when the app received them.
        assertEquals(1f, temperature.mHistoryReadingValueSet.getEntryForIndex(1).getX(), 0f);
        assertEquals(30.0f, temperature.mHistoryReadingValueSet.getEntryForIndex(1).getY(), 0.01f);
        // After the download the app treats the logger's run as still in progress.
        assertTrue(StandInWeatherStation.closely(() -> WeatherStationModel.sharedInstance().isRunning(), 10000));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void startAndStopThenSaveTheHistoryTheTabsShow() {
        station = new StandInWeatherStation().usb().connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();
        everyTenSeconds(ws);

        View run = ws.findViewById(R.id.imageButton_ExperimentRun);
        startRun(ws);
        // two samples, ten seconds apart
        assertTrue(Pump.until(() -> WeatherStationModel.sharedInstance().getHistoryMaxPointsSize() == 2, 35000));

        // the chart and table tabs show the history
        tab(ws, R.string.chart).performClick();
        Pump.forMillis(200);
        assertEquals(View.GONE, ws.findViewById(R.id.textView_NoData).getVisibility());
        CombinedChart chart = ws.findViewById(R.id.chart);
        // temperature, dew point, heat index and humidity
        assertEquals(4, chart.getLineData().getDataSetCount());
        assertEquals(2, chart.getLineData().getDataSetByIndex(0).getEntryCount());
        assertEquals(ws.getString(R.string.id_0x18_Temperature), text(ws, R.id.chart_left_axis));
        tab(ws, R.string.table).performClick();
        Pump.forMillis(200);
        List<String> cells = texts(ws.findViewById(R.id.table));
        assertTrue(cells.toString(), cells.contains(ws.getString(R.string.id_0x23_Humidity)));
        // Table cells show three decimal places, so the temperature appears as "30.001" and the
        // humidity as "60.000".
        assertTrue(cells.toString(), cells.contains("30.001"));
        assertTrue(cells.toString(), cells.contains("60.000"));

        run.performClick();
        // Stopping leaves the screen not running and shows the save dialog; both must be true
        // before the test goes on.
        assertTrue(Pump.until(() -> !WeatherStationModel.sharedInstance().isRunning() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertFalse(station.logger.isRunning());

        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.input_inputText)).setText("Roof station");
        save.findViewById(R.id.input_create_b).performClick();
        // the save is done when the run button is released again
        assertTrue(Pump.until(() -> run.isEnabled() && ws.findViewById(R.id.timeoutNotifier).getVisibility() != View.VISIBLE, 15000));

        MiLABXSavedExperimentsActivity saved = station.open(MiLABXSavedExperimentsActivity.class,
                new Intent(app, MiLABXSavedExperimentsActivity.class));
        Pump.forMillis(200);
        RecyclerView experiments = saved.findViewById(R.id.recyclerView_Experiments);
        // The RecyclerView only creates child views after measuring and layout, so it is given
        // 1000 by 2000 px here before its children are counted.
        experiments.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        experiments.layout(0, 0, 1000, 2000);
        assertEquals(1, experiments.getChildCount());
        assertEquals("Roof station", text(experiments.getChildAt(0), R.id.content));
    }

    @Test
    public void aSnapshotAnsweredAfterRunIsTappedIsNoRunData() {
        station = new StandInWeatherStation().usb();
        // a humidity sensor with no heat-index sub-channel: the app works the heat index out itself
        station.logger.sensor(2, EnumSensors.EN_HUMIDITY_5_PERCENT.getVal(), false, t -> 2000);
        station.connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();
        everyTenSeconds(ws);
        assertTrue("no sensor to run", Pump.until(() -> WeatherStationModel.sharedInstance().canRunWeatherStation(), 15000));
        // the screen's snapshot poll has just queued a snapshot as Run is tapped: it leaves ahead of the run command
        LoggerEventHandler.sharedInstance().sendSnapshotCmd4WeatherStation();
        startRun(ws);

        // the run's first sample reaches the temperature card and then the heat index card, as their only point
        WeatherStationSensorModel temperature = WeatherStationModel.sharedInstance().getSensorModel(WeatherStationSensorType.kTemperature.ordinal());
        WeatherStationSensorModel heatIndex = WeatherStationModel.sharedInstance().getSensorModel(WeatherStationSensorType.kHeatIndex.ordinal());
        assertTrue(Pump.until(() -> temperature.mHistoryReadingValueSet.getEntryCount() == 1 && heatIndex.mHistoryReadingValueSet.getEntryCount() > 0
                && lastPoint(heatIndex).getData().equals(lastPoint(temperature).getData()), 25000));
        // Exactly one heat index point shows that the snapshot answer was not stored as run data.
        assertEquals(1, heatIndex.mHistoryReadingValueSet.getEntryCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void theChartKeepsReadingsFarBelowZeroInsideItsAxis() {
        station = new StandInWeatherStation().usb();
        // a dry frost: the dew point (about -55 °C) lies further below zero than the humidity (20 %) lies above it
        station.weather(-40.0, 20.0);
        station.connectUsb();
        MiLABXWeatherStationMainActivity ws = station.openFromHome();
        everyTenSeconds(ws);
        startRun(ws);
        assertTrue(Pump.until(() -> WeatherStationModel.sharedInstance().getHistoryMaxPointsSize() == 1, 25000));

        tab(ws, R.string.chart).performClick();
        Pump.forMillis(200);
        CombinedChart chart = ws.findViewById(R.id.chart);
        YAxis axis = chart.getAxis(YAxis.AxisDependency.LEFT, 0);
        float lowest = chart.getLineData().getYMin();
        float highest = chart.getLineData().getYMax();
        // The axis must reach past the lowest and highest readings across all line data sets, not
        // just the first one.
        assertTrue(axis.getAxisMinimum() + " above the lowest reading " + lowest, axis.getAxisMinimum() < lowest);
        assertTrue(axis.getAxisMaximum() + " below the highest reading " + highest, axis.getAxisMaximum() > highest);
    }

    @Test
    public void eachGaugesNeedlePointsAtTheLabelOfItsReading() throws Exception {
        // the 270-degree dials run from their first label at -225 degrees to their last at 45
        assertNeedle(WeatherStationSensorType.kTemperature, -30f, -225f);
        // Temperature spans 90 °C (-30 to 60) over 270 degrees, 3 degrees per °C: -225 + 90 * 3 =
        // 45.
        assertNeedle(WeatherStationSensorType.kTemperature, 60f, 45f);
        assertNeedle(WeatherStationSensorType.kDewPoint, 0f, -135f);
        assertNeedle(WeatherStationSensorType.kDewPoint, 60f, 45f);
        // between the 41 and 42 bands: at the "42" label
        assertNeedle(WeatherStationSensorType.kHeatIndex, 41.5f, 270f);
        // a label every decade of lux, 45 degrees apart
        assertNeedle(WeatherStationSensorType.kLight, 10f, -180f);
        // Two decades, from 10 to 1000 lux, turn the needle 2 * 45 = 90 degrees, from -180 to -90.
        assertNeedle(WeatherStationSensorType.kLight, 1000f, -90f);
        assertNeedle(WeatherStationSensorType.kLight, 150000f, 45f);
        assertNeedle(WeatherStationSensorType.kRainCollector, 1000f, 45f);
        assertNeedle(WeatherStationSensorType.kWindSpeed, 45f, -90f);
        // 45 units of wind speed turn the needle 135 degrees, from -90 to 45, again 3 degrees per
        // unit.
        assertNeedle(WeatherStationSensorType.kWindSpeed, 90f, 45f);
        assertNeedle(WeatherStationSensorType.kUVI, 12f, 45f);
        // the direction dial is a full circle, its labels at their own angle
        assertNeedle(WeatherStationSensorType.kWindDirection, 180f, 180f);
    }

    // ---------------------------------------------------------------- helpers

    /** The needle of the type's gauge, with a sensor, at the reading. */
    private void assertNeedle(WeatherStationSensorType type, float reading, float degrees) throws Exception {
        // Every gauge gets the same connected sensor, so only the type and the reading change from
        // one assertion to the next.
        ConnectedSensorParameters sensor = new ConnectedSensorParameters(1, 0, EnumSensors.MATE_INTERNAL_TEMPERATURE.getVal(), 0, 1f, 0, null, 0f);
        WeatherStationSensorModel model = new WeatherStationSensorModel(type, sensor, true, true);
        model.mReadingValue = reading;
        // The type and reading go into the failure message so a failing case can be identified;
        // angles are compared to within 0.01 degrees.
        assertEquals(type + " at " + reading, degrees, WeatherStationGuage.newInstance(app, model).getAngleForNeedle(), 0.01f);
    }

    private static Entry lastPoint(WeatherStationSensorModel card) {
        // Returns the newest point of the card's history; callers must make sure the set is not
        // empty, since otherwise the index is -1.
        return card.mHistoryReadingValueSet.getEntryForIndex(card.mHistoryReadingValueSet.getEntryCount() - 1);
    }

    /** Taps the connection name, picks the BLE logger from the scan list and comes back. */
    private void connectThroughTheConnectionScreen(MiLABXWeatherStationMainActivity ws) {
        ws.findViewById(R.id.textView_ConnectionName).performClick();
        Intent intent = shadowOf(ws).getNextStartedActivityForResult().intent;
        // Mode defaults to 0 when the extra is missing, so this also fails if the intent carries
        // no Mode at all.
        assertEquals(1, intent.getIntExtra("Mode", 0));
        // The weather station screen is covered before the connection screen opens on top of it,
        // as when a real screen is started over it.
        station.cover(ws);
        MiLABXConnectionActivity connection = station.open(MiLABXConnectionActivity.class, intent);
        ListView devices = ((MultiLevelListView) connection.findViewById(R.id.listView_Devices)).getListView();
        // Scan results arrive over time, so the test polls until the BLE name shows before asking
        // for its row.
        assertTrue("the logger is not listed", Pump.until(() -> row(devices, R.id.title, StandInWeatherStation.BLE_NAME) >= 0, 15000));
        int logger = row(devices, R.id.title, StandInWeatherStation.BLE_NAME);
        // only the toasts this tap brings count: another may follow the connection's under load
        ShadowToast.reset();
        devices.performItemClick(devices.getAdapter().getView(logger, null, devices), logger, logger);
        // the screen tells of the connection once the logger's handshake is in
        String connected = connection.getString(R.string.connection_successfully) + " " + StandInWeatherStation.BLE_NAME;
        boolean told = Pump.until(() -> ShadowToast.showedToast(connected), 30000);
        // On failure the message reports how many toasts there were, the last one and the commands
        // the logger got, which shows how far the handshake went.
        assertTrue("toasts " + ShadowToast.shownToastCount() + ", the last " + ShadowToast.getTextOfLatestToast()
                + "; the logger got " + station.logger.getReceivedCommands(), told);
        // Closing the connection screen brings the weather station screen back to the front.
        station.close(connection, ws);
    }

    /**
     * Taps Run once the sensors show; returns once the logger runs and the screen shows it running. The screen takes the
     * run's start time (whole seconds) when the logger's answer reaches the main thread, which is
     * kept turning closely, as on a device, so the samples fall on whole periods of the rate.
     */
    private void startRun(MiLABXWeatherStationMainActivity ws) {
        // as a person taps Run once the sensors show: the app takes them in from the logger's status
        assertTrue("no sensor to run", Pump.until(() -> WeatherStationModel.sharedInstance().canRunWeatherStation(), 15000));
        ws.findViewById(R.id.imageButton_ExperimentRun).performClick();
        // closely is used instead of Pump.until so the main thread keeps turning as the class
        // comment above describes, and both the logger and the model must report running.
        assertTrue(StandInWeatherStation.closely(() -> station.logger.isRunning() && WeatherStationModel.sharedInstance().isRunning(), 15000));
        // The selected state of the run button shows the screen is showing the run as on.
        assertTrue(ws.findViewById(R.id.imageButton_ExperimentRun).isSelected());
    }

    /** The sample-rate setting: one sample every ten seconds. */
    private static void everyTenSeconds(MiLABXWeatherStationMainActivity ws) {
        AlertDialog setup = openSampleRate(ws);
        ((NiceSpinner) setup.findViewById(R.id.sample_rate_spinner)).setSelectedIndex(0);
        setup.findViewById(R.id.weather_station_ok).performClick();
    }

    private static View tab(MiLABXWeatherStationMainActivity ws, int title) {
        // The title is upper-cased before matching, so this finds the tab label as the tab strip
        // displays it.
        return viewWithText(ws.findViewById(R.id.tabsView_Content), ws.getString(title).toUpperCase());
    }

    // Depth-first search that returns the first TextView whose text matches; it returns null when
    // nothing matches, and the caller then throws on performClick.
    private static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Collects every TextView's text under root depth-first, so a test can check table cells
    // without knowing the table's structure.
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    private static View card(MiLABXWeatherStationMainActivity ws, int position) {
        RecyclerView cards = ws.findViewById(R.id.recyclerView);
        // Returns null for a position that has not been laid out yet; the assertion turns that
        // into a readable failure.
        RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(position);
        assertNotNull("card " + position + " not laid out", holder);
        return holder.itemView;
    }

    /** Draws the card's gauge; the gauge describes what it drew. */
    private static String drawnGauge(View card) {
        ViewGroup page = card.findViewById(R.id.page_one);
        View gauge = page.getChildAt(0);
        // Drawing on a 300 by 300 bitmap runs the gauge's draw code, which sets the content
        // description read next; a null description comes back as null.
        gauge.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        CharSequence description = gauge.getContentDescription();
        return description == null ? null : description.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog openSampleRate(MiLABXWeatherStationMainActivity ws) {
        ws.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        // Takes the most recent AlertDialog, which is the one the settings text just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private <T extends Activity> T drawer(MiLABXWeatherStationMainActivity ws, int item, Class<T> screen) {
        NavigationView navigation = ws.findViewById(R.id.left_nav_view);
        // The menu action starts the screen as an intent; the screen is then built from that
        // intent and not through the drawer's own transition.
        navigation.getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(ws).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        station.cover(ws);
        return station.open(screen, intent);
    }

    /** The position of the row whose view shows the text, or -1. */
    private static int row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position, since convertView is null; hidden
            // labels are skipped so only visible text counts.
            TextView view = list.getAdapter().getView(i, null, list).findViewById(textId);
            if (view != null && view.getVisibility() == View.VISIBLE && text.contentEquals(view.getText())) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(View view, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events use the view's horizontal middle and the given y, with the up event 50 ms
        // after the down, so the view sees a short tap.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }
}
