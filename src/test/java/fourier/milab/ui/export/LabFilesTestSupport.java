package fourier.milab.ui.export;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Runs recorded by hand for the storage, export and sharing tests, and a wait that lets the
 * app's background tasks and main-thread work finish.
 */
public final class LabFilesTestSupport {

    /**
     * All runs share these times. A values array may be no longer than TIMES, since each value
     * takes the time at its index.
     */
    public static final float[] TIMES = {0f, 1f, 2f, 3f};
    public static final float[] DEGREES = {80.5f, 71.25f, 64f, 58.75f};
    public static final float[] KILOPASCALS = {101.3f, 101.1f, 100.9f, 100.8f};

    private LabFilesTestSupport() {
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A longer deadline than the storage test's, for export and load work.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // Background tasks often post their results to the main thread, which only runs when
            // the looper is idled here. Without this, waits would time out.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The device layer's sensor tables, which branches read their names and units from.
     */
    public static void loadSensorTables(Context context) throws InterruptedException {
        LabmatesHandler.createInstance(context);
        // Both sensors that coolingRun uses must be loaded before branches are built.
        waitFor(() -> LabmatesHandler.getSensorInfo(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C) != null
                && LabmatesHandler.getSensorInfo(EnumSensors.EN_PRESSURE_20_400_KPA) != null);
    }

    /**
     * One run at one sample a second: temperature on channel 0 and pressure on channel 1.
     */
    public static MiLABXExperiment coolingRun(String name) {
        MiLABXExperiment experiment = new MiLABXExperiment();
        experiment.setExperimentName(name);
        MiLABXDataFolder run = experiment.getFolderAtIndex(0);
        run.setSamplingRate(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        run.addBranch(branch(run, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 0, DEGREES, 0xFF336699));
        run.addBranch(branch(run, EnumSensors.EN_PRESSURE_20_400_KPA, 1, KILOPASCALS, 0xFF993366));
        return experiment;
    }

    public static MiLABXDataBranch branch(MiLABXDataFolder run, EnumSensors sensor, int channel, float[] values, int color) {
        // Only the channel and the sensor id differ between the branches.
        ConnectedSensorParameters parameters = new ConnectedSensorParameters(channel, 0, sensor.getVal(), 0, 1f, 0, null, 0f);
        MiLABXDataBranch branch = new MiLABXDataBranch(run, parameters, 0, 0, MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
        for (int i = 0; i < values.length; i++)
            branch.getData().add(TIMES[i], values[i]);
        branch.setPlotColor(color);
        return branch;
    }

    /**
     * Runs the action and waits for the first posting of the notification whose argument is of
     * the given type; returns that argument.
     */
    public static <T> T awaitNotification(String name, Class<T> argType, Runnable action) throws InterruptedException {
        // Postings whose argument is not of argType are skipped; the first matching one is
        // returned.
        return argType.cast(await(name, argType::isInstance, action));
    }

    /**
     * Runs the action and waits for the notification to be posted, whatever its argument.
     */
    public static void awaitNotification(String name, Runnable action) throws InterruptedException {
        await(name, arg -> true, action);
    }

    private static Object await(String name, java.util.function.Predicate<Object> accept, Runnable action) throws InterruptedException {
        AtomicReference<Object[]> posted = new AtomicReference<>();
        // The argument is wrapped in an array so a null argument still counts as posted.
        // compareAndSet keeps only the first accepted posting.
        java.util.Observer observer = (o, arg) -> {
            if (accept.test(arg))
                posted.compareAndSet(null, new Object[]{arg});
        };
        // The observer is added before the action runs, so a posting made during the action is not
        // missed.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(name, observer);
        try {
            action.run();
            waitFor(() -> posted.get() != null);
        } finally {
            // Removed even on timeout, so it cannot catch postings from later tests.
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(name, observer);
        }
        return posted.get()[0];
    }
}
