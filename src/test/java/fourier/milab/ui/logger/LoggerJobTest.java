package fourier.milab.ui.logger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.standin.FreshDeviceLayer;
import com.talvatra.standin.Pump;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;
import com.talvatra.standin.StandInBle;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInUsb;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.connection.MiLABXConnectionActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's logger jobs the way its screens do: through LoggerEventHandler (and
 * DownloadLoggerHandler), with the experiment set up in ExperimentSharedPreferences and the data
 * landing in the active experiment of MiLABXDataHandler, against the stand-in logger on the
 * tablet's USB port or over BLE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public abstract class LoggerJobTest {

    protected MiLABXApplication app;
    protected LoggerEventHandler loggerEvents;
    // One collector per test instance, attached to the fresh handler in freshProcess.
    final AppEvents events = new AppEvents();
    protected StandInLogger logger;
    private StandInUsb usb;
    private StandInBle ble;

    @BeforeClass
    public static void noPromoHost() {
        // nothing listens there: the promo fetch at start fails at once
        System.setProperty(MiLABXApplication.PROMO_URL_PROPERTY, "http://localhost:9/promo.json");
    }

    @AfterClass
    public static void clearPromoHost() {
        System.clearProperty(MiLABXApplication.PROMO_URL_PROPERTY);
    }

    /** A logger with firmware 5.117, configured by the test before it is plugged in. */
    protected StandInLogger usbLogger() {
        usb = new StandInUsb();
        // The logger is only configured here; the test adds sensors or another firmware before
        // plugging it in.
        logger = new StandInLogger(usb.link()).firmware(5, 117);
        return logger;
    }

    protected StandInLogger bleLogger(String name) {
        ble = new StandInBle(name, "00:11:22:33:44:55");
        logger = new StandInLogger(ble.link()).firmware(5, 117);
        return logger;
    }

    /** The app starts its connection (the automatic attempt finds no paired logger). */
    protected void startConnection() {
        loggerEvents.connect();
        // Waits until the sensor table is loaded: until then no sensor has info.
        assertTrue(Pump.until(() -> LabmatesHandler.getSensorInfo(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C) != null, 10000));
        // Lets the automatic reconnect finish, so an explicit connect afterwards does not race it.
        Pump.untilNoThread("Thread_initReconnectToLabmate", 10000);
    }

    /** Plugs the USB logger in and connects as the connection screen does; returns once the app has the first status. */
    protected void connectUsb() {
        plugInUsb();
        startConnection();
        loggerEvents.connectToUsb(false);
        // initOk stays null until the first status arrives.
        assertTrue("no status from the logger", Pump.until(() -> events.initOk != null, 15000));
        untilSensorsSelected();
    }

    /**
     * The device layer reports the connection before it hands the same status to the app, which
     * then selects the logger's sensors and sets the rate for them. A test waits for that, as a
     * person sees the sensors before setting an experiment up.
     */
    private void untilSensorsSelected() {
        assertTrue("no sensor selected", Pump.until(() -> !loggerEvents.getSelectedSensorsList().isEmpty(), 10000));
        // Entering the monitor waits for any refresh still holding it.
        synchronized (loggerEvents) {
            // the selection is refreshed under this lock: once it is free, the refresh is done
        }
    }

    protected void plugInUsb() {
        // The logger is only visible to the app after this attach.
        usb.attach(app, logger, "LabmateIIN");
    }

    /**
     * Plugs the USB logger in, opens the connection screen (Bluetooth on, so that it lists the
     * devices) and returns it with its device list; the test taps its rows.
     */
    protected MiLABXConnectionActivity openConnectionScreenWithUsbLogger() {
        plugInUsb();
        startConnection();
        // Set before the screen is built, since the screen lists devices only with Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MiLABXConnectionActivity screen = Robolectric.buildActivity(MiLABXConnectionActivity.class,
                new Intent(app, MiLABXConnectionActivity.class)).setup().get();
        // Applies the list updates the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The device list's row views, laid out afresh. */
    protected static List<View> deviceRows(MiLABXConnectionActivity screen) {
        ListView rows = ((MultiLevelListView) screen.findViewById(R.id.listView_Devices)).getListView();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row.
            views.add(rows.getAdapter().getView(i, null, rows));
        }
        return views;
    }

    /** Taps the device row with that title, as a person does. */
    protected static void tapDevice(MiLABXConnectionActivity screen, String title) {
        ListView rows = ((MultiLevelListView) screen.findViewById(R.id.listView_Devices)).getListView();
        List<View> views = deviceRows(screen);
        for (int i = 0; i < views.size(); i++) {
            if (title.contentEquals(((TextView) views.get(i).findViewById(R.id.title)).getText())) {
                // Goes through the list's click listener with position and id both i, as a tap
                // does.
                rows.performItemClick(views.get(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Switches the BLE logger on, finds it with a scan and connects; returns once the app has the first status. */
    protected void connectBle(String name) {
        ble.powerOn(app, logger);
        startConnection();
        // No activity is passed: the scan runs without a screen.
        assertTrue(loggerEvents.startBleDevicesScan(null));
        // Non-null once any discovery is reported.
        assertTrue("logger not found", Pump.until(() -> events.bleDevices != null, 15000));
        loggerEvents.stopBleDeviceScan();
        loggerEvents.connectToBleDevice(name);
        assertTrue("no status over BLE", Pump.until(() -> events.initOk != null, 15000));
        untilSensorsSelected();
    }

    /** The experiment setup screen's choices: time-based sampling at a rate for a duration. */
    protected static ExperimentSharedPreferences setup(int samplingType, com.talvatra.lab_mate.EnumExperimentRate rate, int seconds) {
        ExperimentSharedPreferences setup = ExperimentSharedPreferences.sharedInstance();
        setup.setSamplingType(samplingType);
        setup.setRate(rate);
        setup.setDuration(seconds);
        return setup;
    }

    /** The run button: a run folder is prepared from the setup, then the command goes out. */
    protected boolean run() {
        // The folder must exist before the command, since samples land in it.
        MiLABXDataHandler.AppData.handleExperimentStart(AppUtils.EnumAppState.QS_NORMAL_MODE);
        return loggerEvents.sendRunCmd();
    }

    protected static MiLABXDataFolder runningFolder() {
        return MiLABXDataHandler.AppData.getActiveExperiment().getRunningFolder();
    }

    /** The running folder's branch of a sensor. */
    protected static MiLABXDataBranch branch(EnumSensors sensor) {
        for (MiLABXDataBranch b : runningFolder().getDataBranches()) {
            // The first matching branch wins. Null when the sensor has none.
            if (b.getConnectedSensorParameters().getUserSensorId() == sensor) {
                return b;
            }
        }
        return null;
    }

    protected ConnectedSensorParameters connectedSensor(EnumSensors id) {
        for (ConnectedSensorParameters p : loggerEvents.getConnectedSensorsList()) {
            if (p.getUserSensorId() == id) {
                return p;
            }
        }
        // Null when the logger has no such sensor.
        return null;
    }

    /**
     * Each test starts as a new app process would: the application is new, and the process-wide
     * singletons it keeps between screens (device layer, LoggerEventHandler, the download
     * handler, the experiment setup) are made afresh.
     */
    @Before
    public void freshProcess() throws Exception {
        app = MiLABXApplication.sharedInstance();
        // Cleared before the singletons are rebuilt, so none is bound to a device layer from an
        // earlier test.
        FreshDeviceLayer.forgetEarlierTests();
        // Setting the singleton field to null makes setFromPreferences below build a new setup.
        clearStatic(ExperimentSharedPreferences.class, "sInstance");
        // A static cache: it would otherwise keep an earlier test's selection.
        LoggerEventHandler.mSelectedSensorsListCache.clear();
        ExperimentSharedPreferences.setFromPreferences(app);
        loggerEvents = LoggerEventHandler.sharedInstance();
        loggerEvents.setContext(app);
        // Attached last, once the handler is fully set up.
        events.listenTo(loggerEvents);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // Fails with NoSuchFieldException if the field is renamed.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void unplug() {
        // Only released when one was created, since a test may end before connecting.
        if (LabmatesHandler.getInstance() != null) {
            LabmatesHandler.release();
        }
        if (usb != null) {
            usb.detach();
        }
        if (ble != null) {
            ble.powerOff();
        }
    }
}
