/*
 * Drives the quick-start lab screen against a Bluetooth LE logger from the `com.talvatra.standin`
 * package, end to end. The test grants the Bluetooth permissions, powers the logger on before the
 * activity exists, and then finds and connects it through LoggerEventHandler's scan. It then sets
 * one second at 100 samples a second and taps the run button. A DownloadLoggerHandler listener
 * flags the end of the download, and the newest folder of the active experiment is checked for the
 * downloaded samples. The `@Before` and `@After` methods reset and release the process-wide device
 * layer, so each test starts with none.
 */
package fourier.milab.ui.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.standin.FreshDeviceLayer;
import com.talvatra.standin.Pump;
import com.talvatra.standin.StandInBle;
import com.talvatra.standin.StandInLogger;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.utils.AppUtils;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A run fast enough over BLE is recorded by the logger on its own; when it ends, the lab
 * downloads it into the current run.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadLoggerHandlerTest {

    /**
     * Kept as a field only so that `powerOff` can switch the logger off after the test; it stays
     * null if the test fails before creating it.
     */
    private StandInBle ble;

    /**
     * As in a new app process: no device layer yet (the logger has to be discoverable before it
     * starts, as on a tablet where it was switched on first), and no download handler bound to an
     * earlier test's experiment.
     */
    @Before
    public void newProcess() {
        FreshDeviceLayer.forgetEarlierTests();
    }

    /**
     * Releases the LabmatesHandler singleton as well, so the next test's `forgetEarlierTests`
     * starts without a device layer left connected to this logger.
     */
    @After
    public void powerOff() {
        if (ble != null)
            ble.powerOff();
        if (LabmatesHandler.getInstance() != null)
            LabmatesHandler.release();
    }

    @Test
    public void anOfflineRunIsDownloadedIntoTheLab() {
        Application app = ApplicationProvider.getApplicationContext();
        // The scan and the connection below need these runtime permissions on recent Android
        // versions, so they are granted before the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ble = new StandInBle("LMII-0042", "00:11:22:33:44:66");
        StandInLogger logger = new StandInLogger(ble.link()).firmware(5, 117)
                .sensor(1, EnumSensors.EN_LIGHT_600_LUX.getVal(), false, t -> 100 + (int) Math.round(t * 10));
        // Powered on before the activity is built, so the logger is already discoverable when the
        // app's connection code first runs.
        ble.powerOn(app, logger);

        // The screen reads its mode from the `"Mode"` extra as the ordinal of an `EnumAppState`
        // value.
        Intent intent = new Intent(app, MiLABXQSMainActivity.class).putExtra("Mode", AppUtils.EnumAppState.QS_NORMAL_MODE.ordinal());
        MiLABXQSMainActivity lab = Robolectric.buildActivity(MiLABXQSMainActivity.class, intent).setup().visible().get();
        LoggerEventHandler events = LoggerEventHandler.sharedInstance();
        events.connect();
        // Waits up to 10 s for the automatic reconnect thread to finish, so that its attempt does
        // not run alongside the scan started below.
        Pump.untilNoThread("Thread_initReconnectToLabmate", 10000);
        AtomicBoolean status = new AtomicBoolean();
        // Registered before connecting, so the first status report after the connection cannot be
        // missed.
        events.registerCommunicationListener((LoggerEventHandler.onStatusArrived_Listener) s -> status.set(true),
                new LoggerEventHandler.LoggerEvent[]{LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT});
        AtomicBoolean found = new AtomicBoolean();
        // Each discovery callback overwrites the flag with whether its current name list holds the
        // logger, so it reflects the latest list.
        events.registerConnectionListener((LoggerEventHandler.onBleDevicesDiscovered_Listener) (names, finished) -> found.set(names.contains("LMII-0042")),
                new LoggerEventHandler.ConnectionEvent[]{LoggerEventHandler.ConnectionEvent.CONNECTION_BLE_DEVICE_DISCOVERED_EVENT});
        assertTrue(events.startBleDevicesScan(lab));
        assertTrue("logger not found", Pump.until(found::get, 15000));
        events.stopBleDeviceScan();
        events.connectToBleDevice("LMII-0042");
        assertTrue("no status from the logger", Pump.until(status::get, 15000));

        // the sensor, then one second at 100 a second: over BLE the logger keeps such a run and
        // sends it afterwards
        events.selectSensor(EnumSensors.EN_LIGHT_600_LUX, 1, 0, 0);
        // The run button reads rate and duration from this shared preferences singleton, so they
        // must be set before the click.
        ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_100_PER_SECOND);
        ExperimentSharedPreferences.sharedInstance().setDuration(1);
        AtomicBoolean downloaded = new AtomicBoolean();
        // Only the end callback matters here; the listener is registered before the run starts, so
        // a quick download cannot end unseen.
        DownloadLoggerHandler.sharedInstance().registerDownloadLoggerListener(new DownloadLoggerHandler.DownloadLogger_listener() {
            @Override public void updateDownloadLoggerProgress(int soFar, int total) { }
            @Override public void onDownloadLoggerPacketsArrived(java.util.ArrayList<float[]> samples, int count) { }
            @Override public void onDownloadLoggerStart() { }
            @Override public void onDownloadLoggerEnd() { downloaded.set(true); }
        });
        lab.findViewById(R.id.imageButton_ExperimentRun).performClick();

        // Taken right after the click; the downloaded run lands in this experiment's newest
        // folder.
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        assertTrue("download did not end", Pump.until(downloaded::get, 20000));
        MiLABXDataFolder run = experiment.getFolderAtIndex(experiment.getFoldersCount() - 1);
        // At least 100 points is one second at 100 a second; any branch with that much data
        // passes.
        assertTrue("run not downloaded", run.getDataBranches().stream()
                .anyMatch(branch -> branch.getData() != null && branch.getData().size() >= 100));
        assertTrue(logger.getReceivedCommands().contains("12"));
    }
}
