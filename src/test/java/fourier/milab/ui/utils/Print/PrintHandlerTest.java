package fourier.milab.ui.utils.Print;

import static fourier.milab.ui.export.LabFilesTestSupport.awaitNotification;
import static fourier.milab.ui.export.LabFilesTestSupport.coolingRun;
import static fourier.milab.ui.export.LabFilesTestSupport.loadSensorTables;
import static fourier.milab.ui.export.LabFilesTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

/**
 * A run printed from the lab: its table, graph and notes become a PDF, which goes to Android's
 * print service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintHandlerTest.ShadowPrintManager.class)
public class PrintHandlerTest {

    /**
     * The print service: it lays the document out once and writes it to a file, as a printer
     * would receive it.
     */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        static File printed;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) throws Exception {
            File out = File.createTempFile("printed", ".pdf");
            documentAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                }
            }, new Bundle());
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
            documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    printed = out;
                }
            });
            destination.close();
            return null;
        }
    }

    private static MiLABXChartFragment chartIn(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof MiLABXChartFragment)
                return (MiLABXChartFragment) fragment;
            MiLABXChartFragment inner = chartIn(fragment.getChildFragmentManager());
            if (inner != null)
                return inner;
        }
        return null;
    }

    @Test
    public void aRunIsPrintedAsAPdf() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        loadSensorTables(app);
        MiLABXExperiment run = coolingRun("Cooling water");
        run.getFolderAtIndex(0).setNotes("ice added at 2 s");
        MiLABXDataHandler.AppData.setActiveExperiment(run);
        Intent intent = new Intent(app, MiLABXQSMainActivity.class);
        intent.putExtra("Mode", AppUtils.EnumAppState.QS_LOCAL_STORAGE_MODE.ordinal());
        MiLABXQSMainActivity lab = Robolectric.buildActivity(MiLABXQSMainActivity.class, intent).setup().visible().get();
        waitFor(() -> chartIn(lab.getSupportFragmentManager()) != null);
        MiLABXChartFragment chart = chartIn(lab.getSupportFragmentManager());

        // rows 1 to 4 of the table, the graph and the notes
        String pdf = awaitNotification(MiLABXDataManager.Notifications.PrintExperimentSucceeded.toString(), String.class,
                () -> PrintHandler.printExperiment(lab, 0, 1, 4, true, chart, true, -1, -1, true));

        assertEquals(3, PrintPDFGenerator.getPdfNumberOfPages(pdf));

        PrintHandler.printFile(lab, pdf);

        assertNotNull(ShadowPrintManager.printed);
        assertArrayEquals(Files.readAllBytes(new File(pdf).toPath()), Files.readAllBytes(ShadowPrintManager.printed.toPath()));
    }
}
