package fourier.milab.ui.utils.Print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for Android's print service, which Robolectric's PrintManager doesn't reach: a job
 * is laid out once and written whole to a file, as a printer would receive it. The last printed
 * file is kept, and each job is reported on the standard output.
 */
@Implements(PrintManager.class)
public class StandInPrintService {

    public static File printed;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) throws IOException {
        File out = File.createTempFile("printed", ".pdf");
        String[] name = new String[1];
        documentAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                name[0] = info.getName();
            }
        }, new Bundle());
        // the adapter's stream on the descriptor closes it (Robolectric can't close a ParcelFileDescriptor on Java 17)
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
        documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                printed = out;
            }
        });
        if (printed == out)
            System.out.println("== print job \"" + printJobName + "\": " + name[0] + ", "
                    + new com.lowagie.text.pdf.PdfReader(out.getPath()).getNumberOfPages() + " pages, printed to " + out);
        return null;
    }
}
