/*
 * Checks the sensor settings screen against StandInLab, a simulated logger reached through
 * shadowed USB manager and connection classes. Each test defines a sensor on channel 1, connects
 * and builds the quick-start main screen. It then opens the settings screen with the extras the
 * connected-sensors screen passes. Replies from the logger arrive in the background, so the tests
 * wait on them with Pump.until and a timeout, and idle the main looper after clicks that post
 * work. Calibrations are checked end to end: a one-second experiment is run before and after, and
 * the last recorded value is compared.
 */
package fourier.milab.ui.common.activity.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.StandInLab;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The two shadows route the app's USB access to the StandInLab logger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public class MiLABXSensorSettingsActivityTest {

    // Created by each test; still null if a test fails before creating it, hence the check in
    // unplug.
    private StandInLab lab;

    @After
    public void unplug() {
        // Disconnecting after every test keeps one test's logger from being seen by the next.
        if (lab != null)
            lab.unplug();
    }

    /** The settings screen of a sensor, opened as the connected-sensors screen opens it. */
    private static ActivityController<MiLABXSensorSettingsActivity> settings(EnumSensors sensor, int channel) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MiLABXSensorSettingsActivity.class);
        // The sensor is passed by its numeric value; the subchannel, measurement and view indexes
        // below all pick the first entry.
        intent.putExtra("EXTRA_SENSOR_ID", sensor.getVal());
        intent.putExtra("EXTRA_SENSOR_CHANNEL_INDEX", channel);
        intent.putExtra("EXTRA_SENSOR_VIEW_COLOR", 0xFF3366CC);
        intent.putExtra("EXTRA_SENSOR_SUBCHANNEL_INDEX", 0);
        intent.putExtra("EXTRA_SENSOR_MEASUREMENT_INDEX", 0);
        intent.putExtra("EXTRA_SENSOR_VIEW_INDEX", 0);
        // setup() drives the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(MiLABXSensorSettingsActivity.class, intent).setup();
    }

    /** Apply closes the screen; the system then destroys it. */
    private static void apply(ActivityController<MiLABXSensorSettingsActivity> screen) {
        screen.get().findViewById(R.id.imageButton_Apply).performClick();
        assertTrue(screen.get().isFinishing());
        // Robolectric does not move a finishing activity further by itself, so the test drives it
        // through pause, stop and destroy before the next screen opens.
        screen.pause().stop().destroy();
    }

    @Test
    public void changingASensorsRangeGetsTheLoggersAck() {
        lab = new StandInLab();
        // Channel 1 holds the internal light sensor, reading a constant 1000, with the range list
        // given to ranges().
        lab.logger.sensor(1, EnumSensors.EN_INTERNAL_LIGHT_150_KLUX.getVal(), false, t -> 1000)
                .ranges(1, 4, 5, 6);
        lab.connect();
        // The main screen is built first, as in the app, where the settings screen is opened from
        // it.
        Robolectric.buildActivity(MiLABXQSMainActivity.class).setup();
        MiLABXSensorSettingsActivity screen = settings(EnumSensors.EN_INTERNAL_LIGHT_150_KLUX, 1).get();
        // Runs the setup work the settings screen posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        NiceSpinner ranges = screen.findViewById(R.id.spinner_Common);
        ranges.performClick();
        // NiceSpinner shows its choices in a PopupWindow whose content is a ListView.
        PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // the list leaves out the range in use: its first entry is the 0-6000 lx range
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        // The pick must reach the logger as a command containing "06". The screen then waits for
        // the acknowledgement, and both the screen and the logger end up on the 6000 lux sensor
        // id.
        assertTrue(Pump.until(() -> lab.logger.getReceivedCommands().contains("06"), 5000));
        assertTrue(Pump.until(() -> !screen.waitForRangeArrived, 5000));
        assertEquals(EnumSensors.EN_INTERNAL_LIGHT_6000_LUX.getVal(), screen.sensorId);
        assertEquals(EnumSensors.EN_INTERNAL_LIGHT_6000_LUX.getVal(), lab.logger.getSensorId(1));
    }

    @Test
    public void aTwoPointCalibrationChangesTheValuesARunReportsAndResetRestoresThem() {
        // An AtomicInteger, so the reading lambda sees the values the test sets while a run is in
        // progress.
        AtomicInteger raw = new AtomicInteger(1000);
        lab = new StandInLab();
        lab.logger.sensor(1, EnumSensors.EN_PH_14_PH.getVal(), false, t -> raw.get());
        lab.connect();
        MiLABXQSMainActivity host = Robolectric.buildActivity(MiLABXQSMainActivity.class).setup().get();
        // Selects the pH sensor on channel 1. At ten samples a second for one second, a run
        // records about ten samples.
        LoggerEventHandler.sharedInstance().selectSensor(EnumSensors.EN_PH_14_PH, 1, 0, 0);
        ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_10_PER_SECOND);
        ExperimentSharedPreferences.sharedInstance().setDuration(1);
        // The value before any calibration is kept for the check after reset.
        float uncalibrated = runAndRead(host);

        ActivityController<MiLABXSensorSettingsActivity> calibration = settings(EnumSensors.EN_PH_14_PH, 1);
        MiLABXSensorSettingsActivity screen = calibration.get();
        openCalibration(screen);
        // point 1: the probe in a pH 4 buffer (the reading this raw value gives now)
        assertTrue(Pump.until(() -> screen.measuredValue1 != Float.MAX_VALUE, 6000));
        ((EditText) screen.findViewById(R.id.real_1_value)).setText("4");
        // Locking point 1 freezes its measured value, so the later change of raw reading moves
        // only point 2.
        screen.findViewById(R.id.lock_unlock_1_button).performClick();
        // point 2: in a pH 10 buffer
        raw.set(3000);
        // Waits until point 2 shows a reading other than point 1's, that is, the one for raw 3000.
        assertTrue(Pump.until(() -> screen.measuredValue2 != screen.measuredValue1, 6000));
        ((EditText) screen.findViewById(R.id.real_2_value)).setText("10");
        screen.findViewById(R.id.lock_unlock_2_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Calibrates with two pairs: the reading at raw 1000 maps to 4 and the one at raw 3000
        // maps to 10.
        screen.findViewById(R.id.button_Calibrate).performClick();
        apply(calibration);

        raw.set(1000);
        // With the raw value back at 1000, a calibrated run must report point 1's real value, 4,
        // within 0.01.
        assertEquals(4f, runAndRead(host), 0.01f);

        ActivityController<MiLABXSensorSettingsActivity> again = settings(EnumSensors.EN_PH_14_PH, 1);
        openCalibration(again.get());
        TextView reset = again.get().findViewById(R.id.button_Calibrate);
        // On a calibrated sensor, the calibrate button reads as reset.
        assertEquals(again.get().getString(R.string.calibration_reset), reset.getText().toString());
        reset.performClick();
        apply(again);

        // After the reset, a run reports the uncalibrated value again.
        assertEquals(uncalibrated, runAndRead(host), 0.001f);
    }

    private static void openCalibration(MiLABXSensorSettingsActivity screen) {
        // The arrow-down button opens the calibration part of the screen.
        screen.findViewById(R.id.imageButton_ArrowDown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one second at the set rate; returns the last value the run recorded. */
    private static float runAndRead(MiLABXQSMainActivity host) {
        // Waits up to 5 s for the run to start and up to 10 s for it to end. It then reads the
        // last y of the first branch in the newest folder, so the selected sensor must be that
        // first branch.
        host.findViewById(R.id.imageButton_ExperimentRun).performClick();
        assertTrue(Pump.until(() -> MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning(), 5000));
        assertTrue(Pump.until(() -> !MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning(), 10000));
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        MiLABXDataFolder run = experiment.getFolderAtIndex(experiment.getFoldersCount() - 1);
        MiLABXDataBranch branch = run.getDataBranches().get(0);
        return (float) branch.getData().getYAt(branch.getData().size() - 1);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aWheelPickedUnderADecimalCommaLocaleIsCalibratedWithItsRadiusAndShownAgain() {
        lab = new StandInLab();
        lab.logger.sensor(1, EnumSensors.EN_DT_ROTARY_MOTION.getVal(), false, t -> 0);
        lab.connect();
        Robolectric.buildActivity(MiLABXQSMainActivity.class).setup();
        ActivityController<MiLABXSensorSettingsActivity> calibration = settings(EnumSensors.EN_DT_ROTARY_MOTION, 1);
        MiLABXSensorSettingsActivity screen = calibration.get();
        openCalibration(screen);

        ((NiceSpinner) screen.findViewById(R.id.spinner_Common)).performClick();
        ListView list = (ListView) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
        // the list leaves out the wheel shown (6,00): its first entry is the 15,00 wheel
        assertEquals("15,00", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("15,00", ((NiceSpinner) screen.findViewById(R.id.spinner_Common)).getText().toString());
        screen.findViewById(R.id.button_Calibrate).performClick();
        // The comma-formatted choice must become a calibration point of exactly 15.
        assertEquals(15f, screen.connectedSensorParameters.getCalibrationData(0, 0).getUserCalibrationPointA(), 0f);
        apply(calibration);

        // reopened, the screen shows the calibrated wheel
        MiLABXSensorSettingsActivity again = settings(EnumSensors.EN_DT_ROTARY_MOTION, 1).get();
        openCalibration(again);
        // Reopening shows the stored wheel, formatted with the comma again.
        assertEquals("15,00", ((NiceSpinner) again.findViewById(R.id.spinner_Common)).getText().toString());
    }
}
