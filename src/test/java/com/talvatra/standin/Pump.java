package com.talvatra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the device layer's threads and the stand-in logger work while the test waits: the main
 * looper's clock moves with real time so its delayed messages (status timer, data timeouts) run.
 */
public final class Pump {

    private static final long STEP_MILLIS = 20;

    private Pump() {
    }

    /** Waits until the condition holds or the time is up; returns the condition. */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // Checked once more so a condition that became true during the last step still
                // counts.
                return condition.getAsBoolean();
            }
            step();
        }
        return true;
    }

    /** Lets the given time pass. */
    public static void forMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Waits until no thread of the given class name runs. */
    public static boolean untilNoThread(String classNameSuffix, long timeoutMillis) {
        // Matches the thread's class name, not its thread name.
        return until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getClass().getName().endsWith(classNameSuffix)), timeoutMillis);
    }

    private static void step() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the main looper still advances for this step.
            Thread.currentThread().interrupt();
        }
        // Moves the paused main looper clock by the time just slept, so delayed messages fire at
        // their real-time schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
    }
}
