package fourier.milab.ui.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.standin.FreshDeviceLayer;
import com.talvatra.standin.Pump;
import com.talvatra.standin.StandInBle;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInUsb;

import fourier.milab.ui.MiLABXHomeActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.StandInLab;
import fourier.milab.ui.weather.activity.MiLABXWeatherStationMainActivity;
import fourier.milab.ui.weather.model.WeatherStationModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The stand-in logger as a weather station: its temperature sensor on channel 1 and its humidity
 * sensor (with the heat-index and dew-point sub-channels) on channel 2, reading the temperature
 * and humidity the test sets. It is plugged into USB or switched on for BLE, and the weather
 * station screen is opened from the home screen's tile. USB tests need
 * {@code @Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})}.
 */
final class StandInWeatherStation {

    static final String BLE_NAME = "LMII-WS01";

    private final AtomicInteger mTemperatureRaw = new AtomicInteger();
    private final AtomicInteger mHumidityRaw = new AtomicInteger();
    private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<>();
    private StandInLab mLab;
    private StandInUsb mUsb;
    private StandInBle mBle;
    StandInLogger logger;

    /**
     * Waits as Pump.until does, but keeps the main looper turning about every millisecond, as a
     * device's idle main thread would, so that work it posts keeps pace with the logger's packets.
     */
    static boolean closely(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }

    /** Each test starts as a new app process would: no device layer, logger events or station yet. */
    static void freshProcess() throws Exception {
        FreshDeviceLayer.forgetEarlierTests();
        LoggerEventHandler.mSelectedSensorsListCache.clear();
        clearStatic(WeatherStationModel.class, "sharedInstance");
    }

    private static void clearStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    StandInWeatherStation usb() {
        mLab = new StandInLab();
        mUsb = mLab.usb;
        logger = sensors(mLab.logger);
        return this;
    }

    StandInWeatherStation ble() {
        mBle = new StandInBle(BLE_NAME, "00:11:22:33:44:55");
        logger = sensors(new StandInLogger(mBle.link()));
        return this;
    }

    private StandInLogger sensors(StandInLogger l) {
        weather(30.0, 60.0);
        return l.firmware(5, 117).boot(1, 41).hardware(3, 2).battery(90, false)
                .sensor(1, EnumSensors.MATE_INTERNAL_TEMPERATURE.getVal(), true, t -> mTemperatureRaw.get())
                .sensor(2, EnumSensors.MATE_HUMIDITY.getVal(), true, t -> mHumidityRaw.get(), t -> 0, t -> 0);
    }

    /** What the sensors measure from now on, in °C and % (the sensors' 16-bit conversions). */
    void weather(double celsius, double humidityPercent) {
        mTemperatureRaw.set((int) Math.round((celsius + 46.85) / 175.72 * 65536));
        mHumidityRaw.set((int) Math.round((humidityPercent + 6.0) / 125.0 * 65536));
    }

    /** Plugs the USB logger in and connects as the app does; returns at the logger's first status. */
    StandInWeatherStation connectUsb() {
        mLab.connect();
        return this;
    }

    /** Switches the BLE logger on; the app starts with no connection. */
    StandInWeatherStation powerOnBle() {
        mBle.powerOn(ApplicationProvider.getApplicationContext(), logger);
        startApp();
        return this;
    }

    /** The app starts: its automatic connection attempt finds no paired logger. */
    void startApp() {
        LoggerEventHandler.sharedInstance().connect();
        Pump.untilNoThread("Thread_initReconnectToLabmate", 10000);
    }

    /** The app's screens close and its process ends; the logger is left as it is. */
    void endApp() throws Exception {
        closeAll();
        freshProcess();
    }

    /** Opens the home screen and taps its weather station tile. */
    MiLABXWeatherStationMainActivity openFromHome() {
        Application app = ApplicationProvider.getApplicationContext();
        MiLABXHomeActivity home = open(MiLABXHomeActivity.class, new Intent(app, MiLABXHomeActivity.class));
        home.findViewById(R.id.layout_ws).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        cover(home);
        return open(MiLABXWeatherStationMainActivity.class, intent);
    }

    /** Starts an activity another screen asked for. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(controller);
        return controller.get();
    }

    /** Leaves the activity as Back does: it pauses and is destroyed, the one under it resumes. */
    void close(Activity activity, Activity under) {
        for (ActivityController<? extends Activity> c : mOpened) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
                mOpened.remove(c);
                break;
            }
        }
        for (ActivityController<? extends Activity> c : mOpened) {
            if (c.get() == under) {
                c.restart().start().resume();
            }
        }
    }

    /** Puts the activity in the background while another opens over it. */
    void cover(Activity activity) {
        for (ActivityController<? extends Activity> c : mOpened) {
            if (c.get() == activity) {
                c.pause().stop();
            }
        }
    }

    void shutdown() {
        closeAll();
        if (LabmatesHandler.getInstance() != null) {
            LabmatesHandler.release();
        }
        if (mUsb != null) {
            mUsb.detach();
        }
        if (mBle != null) {
            mBle.powerOff();
        }
    }

    private void closeAll() {
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mOpened.get(i);
            Lifecycle.State state = ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                c.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                c.stop();
            }
            if (state.isAtLeast(Lifecycle.State.CREATED)) {
                c.destroy();
            }
        }
        mOpened.clear();
    }
}
