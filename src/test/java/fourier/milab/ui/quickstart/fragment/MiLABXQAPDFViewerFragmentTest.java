/*
 * Writes a two-page PDF to the cache, gives its path to the active experiment before the lab
 * opens, and checks that the lab's PDF button is visible and, once clicked, shows a PDF pane with
 * a visible parent, both pages loaded and a view height above zero. writeTwoPagePdf builds the
 * file in memory with a cross-reference table of byte offsets and then writes it out.
 */
package fourier.milab.ui.quickstart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.github.barteksc.pdfviewer.PDFView;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiLABXQAPDFViewerFragmentTest {

    @Test
    public void thePdfPaneShowsAWorkbooksPdf() throws Exception {
        File pdf = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "content.pdf");
        // A file the PDF library can parse, so the page count checked later is its own.
        writeTwoPagePdf(pdf);
        // the workbook screen hands its book to the lab's experiment
        MiLABXDataHandler.AppData.getActiveExperiment().setPdfPath(pdf.getAbsolutePath());

        // The path is set before the lab is built, since the button's visibility is checked right
        // after setup.
        MiLABXQSMainActivity host = Robolectric.buildActivity(MiLABXQSMainActivity.class).setup().get();
        View pdfButton = host.findViewById(R.id.imageButton_pdfView);
        assertEquals(View.VISIBLE, pdfButton.getVisibility());
        pdfButton.performClick();
        // Commits the fragment changes the click posted.
        shadowOf(Looper.getMainLooper()).idle();

        // The PDF pane is a child of the lab's content page, not a fragment of the activity, so
        // each content page's children are searched.
        MiLABXQAPDFViewerFragment pane = null;
        for (Fragment page : host.getSupportFragmentManager().getFragments())
            if (page instanceof MiLABXQSContentFragment)
                for (Fragment child : page.getChildFragmentManager().getFragments())
                    if (child instanceof MiLABXQAPDFViewerFragment)
                        pane = (MiLABXQAPDFViewerFragment) child;
        assertNotNull(pane);
        // The pane's container must be visible, not only the pane.
        assertEquals(View.VISIBLE, ((View) pane.requireView().getParent()).getVisibility());
        PDFView view = pane.requireView().findViewById(R.id.pdfview);
        assertEquals(2, view.getPageCount());
        // The pane has been laid out with room to draw.
        assertTrue("pdf pane " + view.getHeight(), view.getHeight() > 0);
    }

    /** A plain two-page PDF 1.4 file with its cross-reference table. */
    private static void writeTwoPagePdf(File file) throws Exception {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            // Byte offset of each object's "n 0 obj" line, read as the stream's size before the
            // object is written.
            offsets.add(out.size());
            out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // Where the cross-reference table starts, which startxref at the end must name.
        int xref = out.size();
        // Object 0 heads the free list, so the table holds four objects plus that entry.
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            tail.append(String.format("%010d 00000 n \n", offset));
        // /Size counts the table's five entries and /Root points at object 1, the catalog.
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        // The finished bytes go to the file only after the whole PDF is built, inside
        // try-with-resources so the stream is closed.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
    }
}
