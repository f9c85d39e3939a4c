/*
 * Turns experiment or research data into a PDF file, then either reports the result through the
 * app's notification center, opens it in an external viewer, or hands it to the system print
 * service. printExperiment and printResearch both call PrintPDFGenerator, which returns a file
 * path or null, and a null path posts PrintExperimentFailed. printFile wraps a path in
 * PdfDocumentAdapter. The print framework then calls its onLayout, which reports an unknown page
 * count, and its onWrite, which copies the file's bytes into the framework's descriptor.
 */
package fourier.milab.ui.utils.Print;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import androidx.core.content.FileProvider;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.research.data.MiLABXResearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintHandler {
    public static void printExperiment(Context context, int startIndex, int stopIndex,
                                       int experimentNumbers, boolean hasAnalysis,
                                       MiLABXChartFragment chartLayout, boolean hasSensorGrid,
                                       int experimentId, int experimentType, boolean showLegend) {
        String pathName = PrintPDFGenerator.createPrintPdfFile(context, startIndex, stopIndex,
                experimentNumbers, hasAnalysis, chartLayout, hasSensorGrid,
                experimentId, experimentType, showLegend);

        // A null path means the generator produced no PDF, so the failure notification is posted
        // with no payload.
        if (pathName == null) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.PrintExperimentFailed.toString(), null);
            return;
        }

        // The PDF path travels as the notification payload, so listeners can open or print the
        // file.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.PrintExperimentSucceeded.toString(), pathName);
    }

    public static void openPdfExternally(Context context, String pdfPath) {
        File file = new File(pdfPath);
        // The authority is the package name plus ".provider" and must match a declared
        // FileProvider that exposes this file's directory, otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant lets the viewer app open the content URI. NEW_TASK allows starting the
        // activity from a non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If no installed app can view PDFs, nothing happens and no notification is posted.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void printResearch(Context context, Context viewContext, MiLABXResearch research) {
        String path = PrintPDFGenerator.createResearchPdfFile(context, research);
        if (path == null) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.PrintExperimentFailed.toString(), null);
            return;
        }

        // Unlike printExperiment, success opens the PDF in a viewer through viewContext instead of
        // posting a notification. Failure still posts PrintExperimentFailed.
        openPdfExternally(viewContext, path);
    }

    public static void printFile(Context context, String pathName) {
        try {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

            String jobName = "Experiment print";

            // The framework calls the adapter's onLayout and onWrite later, so only exceptions
            // thrown during this call reach the catch, such as a null print service.
            printManager.print(jobName, new PrintHandler.PdfDocumentAdapter(context, pathName), new PrintAttributes.Builder().build());
        } catch (Exception exc) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.PrintExperimentFailed.toString(), null);
        }
    }

    /**
     * Serves an already written PDF to the print framework by streaming the file unchanged. It
     * does no rendering and no page selection.
     */
    public static class PdfDocumentAdapter extends PrintDocumentAdapter {
        Context context;
        String pathName;

        public PdfDocumentAdapter(Context context, String pathName) {
            this.context = context;
            this.pathName = pathName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            File pdf = new File(pathName);

            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(pdf.getName()).setContentType(
                    PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();

            // The page count stays unknown because the PDF is never parsed. Content is reported as
            // changed only when the attributes differ from the last layout, so a different paper
            // size makes the framework ask for output again.
            callback.onLayoutFinished(pdi, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {

            InputStream input = null;
            OutputStream output = null;

            try {

                File pdf = new File(pathName);
                input = new FileInputStream(pdf);
                output = new FileOutputStream(destination.getFileDescriptor());

                byte[] buf = new byte[16384];
                int bytesRead;

                // Copies in 16 KB chunks and checks for cancellation before each write, so a
                // cancel leaves only a partial copy in the destination.
                while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                    output.write(buf, 0, bytesRead);
                }

                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                } else {
                    // The requested page ranges are ignored and the whole file is reported as
                    // written, because the bytes are copied as they are.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            } catch (Exception exc) {
                callback.onWriteFailed(exc.getMessage());
            } finally {
                // Errors while closing are swallowed, so they cannot replace the finished,
                // cancelled or failed callback that was already sent.
                try {
                    input.close();
                    output.close();
                } catch (Exception exc) {

                }
            }
        }
    }
}
