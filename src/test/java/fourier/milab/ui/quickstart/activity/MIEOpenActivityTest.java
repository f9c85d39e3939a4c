/*
 * Opens files handed over from outside the lab and checks where each one lands. A .mib file
 * reaches the lab three ways here: through MIEOpenActivity, which forwards its URI to
 * MiLABXQSMainActivity in the "extra_filetoopen" extra; through the lab's own document picker; and
 * a file of another type through that picker, which is refused while the cooling run stays open. A
 * PDF goes to MiLABXPDFView instead. receivedRun makes the .mib by exporting a known cooling run,
 * and assertTheCoolingRunIsOpen checks that same run is now the active experiment; twoPagePdf
 * writes a minimal PDF by hand.
 */
package fourier.milab.ui.quickstart.activity;

import static fourier.milab.ui.export.LabFilesTestSupport.DEGREES;
import static fourier.milab.ui.export.LabFilesTestSupport.TIMES;
import static fourier.milab.ui.export.LabFilesTestSupport.awaitNotification;
import static fourier.milab.ui.export.LabFilesTestSupport.coolingRun;
import static fourier.milab.ui.export.LabFilesTestSupport.loadSensorTables;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import fourier.chart.data.LineData;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFView;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files another app hands over: an experiment opens in the lab, a PDF in the PDF view.
 */
@RunWith(RobolectricTestRunner.class)
public class MIEOpenActivityTest {

    @Test
    public void aMibFileOpensInTheLab() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // the other app shares it through a content provider
        Uri handedOver = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", receivedRun(app));
        // setup runs the opening screen's creation, which starts the next screen; Robolectric
        // records that start instead of performing it.
        Robolectric.buildActivity(MIEOpenActivity.class, new Intent(Intent.ACTION_VIEW, handedOver)).setup();
        Intent lab = shadowOf(app).getNextStartedActivity();

        assertEquals(MiLABXQSMainActivity.class.getName(), lab.getComponent().getClassName());
        // The handed-over URI is passed on unchanged for the lab to load.
        assertEquals(handedOver, lab.getParcelableExtra("extra_filetoopen"));
        // Builds the lab from the forwarded intent and waits for the notification that loading the
        // external experiment finished.
        awaitNotification(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(),
                () -> Robolectric.buildActivity(MiLABXQSMainActivity.class, lab).setup());
        assertTheCoolingRunIsOpen();
    }

    @Test
    public void aFilePickedFromTheLabOpensThere() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // A plain file URI, as a picker might return.
        Uri picked = Uri.fromFile(receivedRun(app));
        // receivedRun left an empty experiment active, so a cooling run found later can only have
        // come from the picked file.
        MiLABXQSMainActivity lab = Robolectric.buildActivity(MiLABXQSMainActivity.class, new Intent(app, MiLABXQSMainActivity.class)).setup().get();

        lab.findViewById(R.id.imageButton_LoadFromSDCard).performClick();
        // The picker is not shown; only its start intent is recorded, and it is answered by hand
        // below.
        Intent picker = shadowOf(lab).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // the document picker (a file manager) answers with the file the user chose
        awaitNotification(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(),
                () -> shadowOf(lab).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked)));
        assertTheCoolingRunIsOpen();
        // the lab's graph draws it
        shadowOf(Looper.getMainLooper()).idle();
        LineData lines = lab.getCurrentPage().getCharFragment().getChart().getLineData();
        // Two data sets, one per branch of the opened run.
        assertTrue("the opened run is not drawn", lines != null && lines.getDataSetCount() == 2);
        // One entry per recorded time.
        assertEquals(TIMES.length, lines.getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void aFileOfAnotherTypePickedFromTheLabIsRefusedAndTheRunStays() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        File notes = new File(app.getCacheDir(), "notes.txt");
        // A text file holding two numbers, which is not an experiment file.
        Files.write(notes.toPath(), "80.5 71.25".getBytes(StandardCharsets.US_ASCII));
        loadSensorTables(app);
        // The cooling run is made active first, so the test can check the refusal leaves it in
        // place.
        MiLABXDataHandler.AppData.setActiveExperiment(coolingRun("Cooling water"));
        MiLABXQSMainActivity lab = Robolectric.buildActivity(MiLABXQSMainActivity.class, new Intent(app, MiLABXQSMainActivity.class)).setup().get();

        lab.findViewById(R.id.imageButton_LoadFromSDCard).performClick();
        Intent picker = shadowOf(lab).getNextStartedActivityForResult().intent;
        shadowOf(lab).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));

        assertEquals(app.getString(R.string.unsupported_file_type), ShadowToast.getTextOfLatestToast());
        // The same checks as after a successful open, proving the refused file replaced nothing.
        assertTheCoolingRunIsOpen();
    }

    /** A recorded run exported to a .mib file, as another app keeps it. */
    private static File receivedRun(Application app) throws Exception {
        // The sensor tables are loaded before the cooling run is built.
        loadSensorTables(app);
        MiLABXExperiment run = coolingRun("Cooling water");
        MiLABXDataHandler.AppData.setActiveExperiment(run);
        MiLABXFilePersister.exportOptions = 0x1;
        // The export posts a share intent whose EXTRA_STREAM list holds the exported file's URI;
        // the test waits for that intent and keeps it.
        Intent share = awaitNotification(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), Intent.class,
                () -> MiLABXDataHandler.Database.prepareForExport(run));
        File exported = new File(share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getPath());
        // Copied to a new cache file so the lab opens a separate file rather than the one the
        // export wrote.
        File received = new File(app.getCacheDir(), "from another app.mib");
        Files.copy(exported.toPath(), received.toPath());
        // Clears the active experiment so only a later load can bring the cooling run back.
        MiLABXDataHandler.AppData.setActiveExperiment(new MiLABXExperiment());
        return received;
    }

    private static void assertTheCoolingRunIsOpen() {
        MiLABXExperiment opened = MiLABXDataHandler.AppData.getActiveExperiment();
        // The run read from the file is taken as the experiment's last folder.
        MiLABXDataFolder openedRun = opened.getFolderAtIndex(opened.getFoldersCount() - 1);
        assertEquals(2, openedRun.getDataBranches().size());
        // The first branch's first TIMES.length values must match DEGREES within 1e-4.
        assertArrayEquals(DEGREES, openedRun.getBranchAtIndex(0).getData().selectY(0, TIMES.length), 1e-4f);
        assertEquals("Cooling water", opened.getExperimentName());
    }

    /**
     * A PDF of two pages, each a page object under one page tree.
     */
    private static byte[] twoPagePdf() {
        // The text stays ASCII, so each character is one byte and string lengths are byte offsets.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>"};
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Byte offset of "n 0 obj", recorded for the cross-reference table; the first object
            // starts at 9, just after the 9-character header.
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The table starts at object 0, the free-list head, so it has objects.length + 1 = 5
        // entries.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        // startxref points at the "xref" keyword, and /Root names object 1, the catalog.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void aPdfFileOpensInThePdfView() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        File received = new File(app.getCacheDir(), "manual.pdf");
        Files.write(received.toPath(), twoPagePdf());

        // The .pdf file goes through the same opening screen as the .mib file but is routed to the
        // PDF view.
        Robolectric.buildActivity(MIEOpenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(received))).setup();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(MiLABXPDFView.class.getName(), viewer.getComponent().getClassName());

        MiLABXPDFView pdfView = Robolectric.buildActivity(MiLABXPDFView.class, viewer).setup().get();
        MiLABXPDFViewPager pages = pdfView.findViewById(R.id.pdfviewfpager);
        // One pager page per PDF page.
        assertEquals(2, pages.getAdapter().getCount());
        // The title is the file name followed by the page count in parentheses.
        assertEquals("manual.pdf (2)", ((TextView) pdfView.findViewById(R.id.app_name)).getText().toString());
        // The PDF view read the file without closing itself.
        assertTrue(!pdfView.isFinishing());
    }
}
