package com.talvatra.standin;

import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.ui.logger.DownloadLoggerHandler;
import fourier.milab.ui.logger.LoggerEventHandler;

import java.lang.reflect.Field;
import java.util.Timer;

/**
 * Tests share one JVM, so the device layer's singletons an earlier test made (with its main
 * looper, context, listeners and sensor selection) are dropped, as a new app process would start
 * without them. The BLE manager's connect and disconnect timers are cancelled first: they act on
 * whichever BLE manager is current when they fire, which would be the next test's.
 */
public final class FreshDeviceLayer {

    private static final String LAB_MATE = LabmatesHandler.class.getPackage().getName();

    private FreshDeviceLayer() {
    }

    public static void forgetEarlierTests() {
        Object labmates = get(LAB_MATE + ".LabmatesHandler", "m_instance", null);
        // Only a layer that still has its message handler is released.
        if (labmates != null && get(LAB_MATE + ".LabmatesHandler", "labmateMsgHandler", labmates) != null) {
            LabmatesHandler.release();
        }
        // one made again by a released layer's own thread has no looper and nothing to release
        forget(LAB_MATE + ".LabmatesHandler", "m_instance");
        Object ble = get(LAB_MATE + ".BleSupportManager", "mInstance", null);
        if (ble != null) {
            ((Timer) get(LAB_MATE + ".BleSupportManager", "mBleConnectionTimer", ble)).cancel();
            ((Timer) get(LAB_MATE + ".BleSupportManager", "mBleDisconnectionTimer", ble)).cancel();
        }
        forget(LAB_MATE + ".BleSupportManager", "mInstance");
        forget(LAB_MATE + ".InternalDeviceStatus", "mInstance");
        forget(LAB_MATE + ".CInternalSensors", "m_instance");
        // App-side singletons are dropped too, so each test makes them again.
        forget(LoggerEventHandler.class.getName(), "sInstance");
        forget(DownloadLoggerHandler.class.getName(), "sInstance");
    }

    /**
     * setAccessible reaches the private static fields.
     */
    private static Field field(String type, String name) throws ReflectiveOperationException {
        Field f = Class.forName(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String type, String name, Object owner) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of leaving an earlier test's state
            // behind.
            throw new AssertionError(e);
        }
    }

    private static void forget(String type, String name) {
        try {
            field(type, name).set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
