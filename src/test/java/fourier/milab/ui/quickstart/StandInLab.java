package fourier.milab.ui.quickstart;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.standin.FreshDeviceLayer;
import com.talvatra.standin.Pump;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInUsb;

import fourier.milab.ui.logger.LoggerEventHandler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The stand-in logger plugged into the tablet's USB port and connected the way the app does it:
 * the automatic attempt first, then the USB connection. Tests using it need
 * {@code @Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})}.
 */
public final class StandInLab {

    public final StandInUsb usb = new StandInUsb();
    public final StandInLogger logger = new StandInLogger(usb.link()).firmware(5, 117).battery(90, false);

    /** Plugs the logger in and returns once its first status reached the app. */
    public StandInLab connect() {
        // Cleared first, so nothing left by an earlier test meets this connection.
        FreshDeviceLayer.forgetEarlierTests();
        Application app = ApplicationProvider.getApplicationContext();
        usb.attach(app, logger, "LabmateIIN");
        LoggerEventHandler.sharedInstance().connect();
        // The automatic reconnect attempt must finish before the USB connection is made.
        Pump.untilNoThread("Thread_initReconnectToLabmate", 10000);
        AtomicBoolean status = new AtomicBoolean();
        // Registered before connecting, so the first status can't be missed.
        LoggerEventHandler.onStatusArrived_Listener listener = s -> status.set(true);
        LoggerEventHandler.LoggerEvent[] events = {LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT};
        LoggerEventHandler.sharedInstance().registerCommunicationListener(listener, events);
        LoggerEventHandler.sharedInstance().connectToUsb(false);
        // On failure, the message lists the commands the logger did receive.
        assertTrue("no status from the logger; it received " + logger.getReceivedCommands(), Pump.until(status::get, 15000));
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(listener, events);
        return this;
    }

    /**
     * The handler is released before the device is detached.
     */
    public void unplug() {
        LabmatesHandler.release();
        usb.detach();
    }
}
