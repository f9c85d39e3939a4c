/*
 * Robolectric test that saves a one-branch experiment to the experiment database, loads it back by
 * record id and compares name, sensor, rate, plot colour, unit and samples. Saving and loading
 * finish on background work, so each step is followed by a local waitFor. waitFor polls every 20
 * ms for up to 10 seconds and idles the main looper between checks, so main-thread callbacks
 * posted by the background work can run.
 */
package fourier.milab.ui.common.data.experiment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.ui.MiLABXSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * A run's data kept in a branch survives saving to and loading from the experiment database.
 */
@RunWith(RobolectricTestRunner.class)
public class MiLABXDataBranchStorageTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Sleeping lets background threads progress; idling the looper then runs whatever they
            // posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails the test instead of passing quietly.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aRunSurvivesSaveAndLoad() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The sensor tables load asynchronously after createInstance; the branch below needs the
        // temperature sensor's info to get its name and unit.
        LabmatesHandler.createInstance(context);
        waitFor(() -> LabmatesHandler.getSensorInfo(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C) != null);

        MiLABXExperiment experiment = new MiLABXExperiment();
        experiment.setExperimentName("Cooling water");
        MiLABXDataFolder run = experiment.getFolderAtIndex(0);
        run.setSamplingRate(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        // The sensor is on channel 0 and its sensor id value comes from the enum; the other
        // arguments are passed unchanged.
        ConnectedSensorParameters temperature = new ConnectedSensorParameters(0, 0, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C.getVal(), 0, 1f, 0, null, 0f);
        MiLABXDataBranch branch = new MiLABXDataBranch(run, temperature, 0, 0, MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
        float[] times = {0, 1, 2, 3};
        float[] degrees = {80.5f, 71.25f, 64f, 58.75f};
        for (int i = 0; i < times.length; i++)
            branch.getData().add(times[i], degrees[i]);
        branch.setPlotColor(0xFF336699);
        run.addBranch(branch);

        MiLABXDataHandler.Database.saveExperiment(context, experiment, false);
        // The save is treated as done once the stored last-experiment status reads 2.
        waitFor(() -> MiLABXSharedPreferences.getLastExperimentStatus(context) == 2);

        // The newest row is the one just saved; its _id is the key loadExperiment takes.
        Cursor latest = MiLABXDataHandler.Database.getLatestExperimentCursor();
        assertTrue(latest.moveToFirst());
        int recordId = latest.getInt(latest.getColumnIndex("_id"));
        latest.close();

        MiLABXDataHandler.Database.loadExperiment(context, recordId);
        // The active experiment is read right after the call, and the wait below runs on that same
        // object while its folders and samples fill in.
        MiLABXExperiment loaded = MiLABXDataHandler.AppData.getActiveExperiment();
        waitFor(() -> loaded.getFoldersCount() == 1
                && loaded.getFolderAtIndex(0).getDataBranches().size() == 1
                && loaded.getFolderAtIndex(0).getBranchAtIndex(0).getData().size() == times.length);

        MiLABXDataBranch loadedBranch = loaded.getFolderAtIndex(0).getBranchAtIndex(0);
        assertEquals("Cooling water", loaded.getExperimentName());
        // The sensor id is read from a clone of the sensor info that the loaded parameters
        // rebuild.
        assertEquals(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, loadedBranch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID());
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, loadedBranch.getRate());
        assertEquals(0xFF336699, loadedBranch.getPlotColor());
        assertEquals(branch.getBranchUnit(), loadedBranch.getBranchUnit());
        assertArrayEquals(times, loadedBranch.getData().selectX(0, times.length), 1e-4f);
        // Both axes must match within 1e-4, so no sample was reordered, dropped or rounded.
        assertArrayEquals(degrees, loadedBranch.getData().selectY(0, times.length), 1e-4f);
    }
}
