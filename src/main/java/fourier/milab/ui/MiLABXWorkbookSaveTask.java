/*
 * Saves a workbook locally for the current logged-in user on a background thread, and reports the
 * outcome to a listener as an Integer.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

public class MiLABXWorkbookSaveTask extends AsyncTask<Void, Void, Integer> {

    public interface MiLABXWorkbookSaveTaskListener {

        public void handlePostExecute(Integer errors);
    }

    private final MiLABXDBHandler.Workbook workbook;
    private final Context context;
    private final MiLABXWorkbookSaveTaskListener listener;

    public MiLABXWorkbookSaveTask(Context context, MiLABXDBHandler.Workbook workbook, MiLABXWorkbookSaveTaskListener listener) {
        this.workbook = workbook;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        // The user id comes from the value set at login through setCurrentLoggedInUserId, and it
        // is cast to int for saveLocal.
        boolean saved = workbook.saveLocal((int) MiLABXDataHandler.Database.getCurrentLoggedInUserId(), context);

        // The listener receives 1 when saveLocal returns true and 0 otherwise, not an error code.
        return saved ? 1:0;
    }

    @Override
    protected void onPostExecute(Integer errors) {
        listener.handlePostExecute(errors);
    }
}
