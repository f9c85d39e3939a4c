/*
 * Tests for exporting a run, as the share action does. MiLABXDataHandler.Database.prepareForExport
 * is called and the finishing notification is awaited; its Intent argument lists the written files
 * under EXTRA_STREAM. The CSV tests check the header, the row format, a short second branch and a
 * German default locale. The MIB test sets every branch field, exports, opens the file again with
 * loadExternalExperiment and compares the two runs field by field. The static
 * MiLABXFilePersister.exportOptions and the default locale are changed by the tests and restored
 * after each one.
 */
package fourier.milab.ui.export;

import static fourier.milab.ui.export.LabFilesTestSupport.DEGREES;
import static fourier.milab.ui.export.LabFilesTestSupport.KILOPASCALS;
import static fourier.milab.ui.export.LabFilesTestSupport.TIMES;
import static fourier.milab.ui.export.LabFilesTestSupport.awaitNotification;
import static fourier.milab.ui.export.LabFilesTestSupport.coolingRun;
import static fourier.milab.ui.export.LabFilesTestSupport.loadSensorTables;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A run exported as CSV and MIB files, and the MIB file opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentExportTest {

    private Application app;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Saved so the German-locale test cannot leak into later tests.
        locale = Locale.getDefault();
        loadSensorTables(app);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // Puts the shared static export options back to 0x3, the value the CSV tests export with.
        MiLABXFilePersister.exportOptions = 0x3;
    }

    /**
     * Exports as the lab's share action does and returns the files handed to the share intent.
     */
    private List<File> export(MiLABXExperiment experiment, int options) throws Exception {
        // The options are static and are read during the export, so they must be set before
        // prepareForExport runs.
        MiLABXFilePersister.exportOptions = options;
        // Only a posting whose argument is an Intent is accepted, and that Intent is returned.
        Intent share = awaitNotification(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), Intent.class,
                () -> MiLABXDataHandler.Database.prepareForExport(experiment));
        List<File> files = new ArrayList<>();
        // Each stream Uri is turned into a File through its path, which assumes file Uris.
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
            files.add(new File(uri.getPath()));
        return files;
    }

    /**
     * Returns the first file with the given extension, or null, which the callers check with
     * assertNotNull or by failing on use.
     */
    private static File withExtension(List<File> files, String extension) {
        for (File file : files)
            if (file.getName().endsWith("." + extension))
                return file;
        return null;
    }

    @Test
    public void csvHasATimeColumnAndOneColumnPerBranchWithItsUnit() throws Exception {
        MiLABXExperiment run = coolingRun("Cooling water");

        File csv = withExtension(export(run, 0x3), "csv");

        assertNotNull(csv);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The header is Time followed by each branch's name with its unit in parentheses, in
        // branch order.
        assertEquals("Time,Temperature ( °C ),Pressure ( kPa )", lines.get(0));
        // One row per sample, every value with three decimals: the time 1 with 71.25 and 101.1
        // gives 1.000,71.250,101.100.
        assertEquals(List.of("0.000,80.500,101.300", "1.000,71.250,101.100", "2.000,64.000,100.900", "3.000,58.750,100.800"),
                lines.subList(1, lines.size()));
    }

    @Test
    public void csvRowsFollowTheFirstBranchWithDecimalPointsInAnyLocale() throws Exception {
        // The German locale writes decimal commas by default; the rows below must still use points
        // and commas as separators.
        Locale.setDefault(Locale.GERMANY);
        MiLABXExperiment run = coolingRun("Short pressure");
        // the second branch stops a sample early; the first one sets the rows
        run.getFolderAtIndex(0).getBranchAtIndex(1).getData().removeAt(3);

        List<String> lines = Files.readAllLines(withExtension(export(run, 0x3), "csv").toPath(), StandardCharsets.UTF_8);

        // Header plus four rows: the row count follows the first branch's four samples, not the
        // second branch's three.
        assertEquals(5, lines.size());
        assertEquals("2.000,64.000,100.900", lines.get(3));
        // The missing pressure value leaves an empty last field after the trailing comma.
        assertEquals("3.000,58.750,", lines.get(4));
    }

    @Test
    public void aMibFileOpensAgainWithEveryBranchField() throws Exception {
        MiLABXExperiment run = coolingRun("Cooling water");
        MiLABXDataFolder folder = run.getFolderAtIndex(0);
        // Notes, ids, legend flag, share group, unit prefix, indices and blood-pressure values are
        // all given values other than their defaults, so a field the file drops would show up as a
        // mismatch.
        folder.setNotes("ice added at 2 s");
        MiLABXDataBranch temperature = folder.getBranchAtIndex(0);
        temperature.setGlobalId(7);
        temperature.setLegendReccordEnabled(true);
        temperature.setShareGroupName("Group A");
        temperature.setDefaultUnitPrefix(AppUtils.EnumUnitState.KILO_UNIT_STATE, AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.KILO_UNIT_STATE),
                AppUtils.EnumUnitState.KILO_UNIT_STATE, AppUtils.getenUnitStateVal(AppUtils.EnumUnitState.KILO_UNIT_STATE));
        MiLABXDataBranch pressure = folder.getBranchAtIndex(1);
        pressure.setMeasurementIndex(0);
        pressure.setViewIndex(0);
        pressure.setHasBloodPressureResult(true);
        pressure.setSystolic(120);
        pressure.setDiastolic(80);
        pressure.setMap(93);
        pressure.setPulse((short) 72);

        // the lab shares its active experiment
        MiLABXDataHandler.AppData.setActiveExperiment(run);
        // Export option 0x1 is used here, and the MIB file is picked from the shared files.
        File mib = withExtension(export(run, 0x1), "mib");
        assertNotNull(mib);
        // Opening the file completes asynchronously and is awaited through its own notification.
        awaitNotification(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(),
                () -> {
                    try {
                        MiLABXDataHandler.AppData.loadExternalExperiment(new FileInputStream(mib), mib.getName());
                    } catch (Exception e) {
                        // The Runnable cannot throw the checked exception from opening the stream,
                        // so it is rethrown as a test failure.
                        throw new AssertionError(e);
                    }
                });

        MiLABXExperiment opened = MiLABXDataHandler.AppData.getActiveExperiment();
        // The last folder is read; the run opened from the file is expected there.
        MiLABXDataFolder openedFolder = opened.getFolderAtIndex(opened.getFoldersCount() - 1);
        assertEquals("ice added at 2 s", openedFolder.getNotes());
        assertEquals(2, openedFolder.getDataBranches().size());
        // Compares each field of both branches between the run that was written and the run that
        // was read.
        for (int i = 0; i < 2; i++) {
            MiLABXDataBranch written = folder.getBranchAtIndex(i);
            MiLABXDataBranch read = openedFolder.getBranchAtIndex(i);
            assertEquals(written.getBranchName(true), read.getBranchName(true));
            assertEquals(written.getBranchUnit(), read.getBranchUnit());
            assertEquals(written.getConnectedSensorParameters().getUserSensorId(), read.getConnectedSensorParameters().getUserSensorId());
            assertEquals(written.getGlobalId(), read.getGlobalId());
            assertEquals(written.getLegendReccordEnabled(), read.getLegendReccordEnabled());
            assertEquals(written.getRate(), read.getRate());
            assertEquals(written.getDefaultUnitPrefix(), read.getDefaultUnitPrefix());
            assertEquals(written.getMeasurementIndex(), read.getMeasurementIndex());
            assertEquals(written.getViewIndex(), read.getViewIndex());
            assertEquals(written.getShareGroupName(), read.getShareGroupName());
            assertEquals(written.isHasBloodPressureResult(), read.isHasBloodPressureResult());
            assertArrayEquals(TIMES, read.getData().selectX(0, TIMES.length), 1e-4f);
        }
        assertEquals(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, openedFolder.getBranchAtIndex(0).getConnectedSensorParameters().getUserSensorId());
        assertArrayEquals(DEGREES, openedFolder.getBranchAtIndex(0).getData().selectY(0, TIMES.length), 1e-4f);
        assertArrayEquals(KILOPASCALS, openedFolder.getBranchAtIndex(1).getData().selectY(0, TIMES.length), 1e-4f);
        MiLABXDataBranch readPressure = openedFolder.getBranchAtIndex(1);
        assertEquals(120, readPressure.getSystolic());
        assertEquals(80, readPressure.getDiastolic());
        assertEquals(93, readPressure.getMap());
        assertEquals(72, readPressure.getPulse());
        // The opened run must also pass the experiment's own validation.
        assertTrue(opened.validate());
    }
}
