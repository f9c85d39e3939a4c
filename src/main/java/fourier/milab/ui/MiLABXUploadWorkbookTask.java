/*
 * Uploads the workbook currently active in MiLABXWorkbookBuilder through
 * MiLABXServerAPI.uploadWorkbook on a background thread, optionally asking it to save first. The
 * returned string is passed to the listener on the UI thread.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

/**
 * Class used to upload workbook to the server on a background thread
 *
 */

public class MiLABXUploadWorkbookTask extends AsyncTask<Void, Void, String> {

    private final MiLABXUploadWorkbookTaskListener listener;
    private final Context context;
    private final boolean shouldSaveBeforeUpload;


    public interface MiLABXUploadWorkbookTaskListener {

        void handlePostExecute(String errorMessage);
    }

    public MiLABXUploadWorkbookTask(boolean shouldSaveBeforeUpload, Context ctx, MiLABXUploadWorkbookTaskListener listener) {
        this.context = ctx;
        this.listener = listener;
        this.shouldSaveBeforeUpload = shouldSaveBeforeUpload;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The active workbook is read when the task runs, not when it is constructed, so it is
        // whichever workbook is active at that moment.
        return MiLABXServerAPI.uploadWorkbook(
                shouldSaveBeforeUpload,
                context,
                MiLABXWorkbookBuilder.getInstance().getActiveWorkbook());
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        listener.handlePostExecute(errorMessage);
    }
}
