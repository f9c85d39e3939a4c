/*
 * Loads one workbook from disk on a background thread and reports the outcome to the listener on
 * the UI thread: 1 when loadFromDisk returns true, 0 otherwise.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

public class MiLABXWorkbookLoadTask extends AsyncTask<Void, Void, Integer> {
    private final MiLABXWorkbookLoadTaskListener listener;
    private final Context context;
    private final MiLABXDBHandler.Workbook workbook;

    public interface MiLABXWorkbookLoadTaskListener {

        /**
         * Receives 1 when the load succeeded and 0 when it did not.
         */
        void handlePostExecute(Integer errorMessage);
    }

    public MiLABXWorkbookLoadTask(Context ctx, MiLABXDBHandler.Workbook workbook, MiLABXWorkbookLoadTaskListener listener) {
        this.workbook = workbook;
        this.context = ctx;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (workbook.loadFromDisk(context))
            return 1;
        return 0;
    }

    @Override
    protected void onPostExecute(Integer errorMessage) {
        listener.handlePostExecute(errorMessage);
    }
}
