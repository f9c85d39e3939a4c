/*
 * Sends one delete request for a workbook on a background thread and hands the outcome back to the
 * listener on the UI thread. doInBackground makes the blocking server call and reduces its
 * response to a MiLABXServerErrors value with MiLABXHttpUtil.errorsOf. onPostExecute then passes
 * that value on unchanged.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

/**
 * Asks the server to drop a workbook off the UI thread: from the user's workbooks, or with
 * realDelete from the store as well.
 */
public class MiLABXDeleteWorkbookTask extends AsyncTask<Void, Void, MiLABXServerErrors> {

    public interface MiLABXDeleteWorkbookTaskListener {

        void handlePostExecute(MiLABXServerErrors errors);
    }

    private final Context context;
    private final String login;
    private final String password;
    private final MiLABXDBHandler.Workbook workbook;
    private final boolean realDelete;
    private final MiLABXDeleteWorkbookTaskListener listener;

    /**
     * As with any AsyncTask, an instance can be executed only once, so each delete needs a new
     * task.
     */
    public MiLABXDeleteWorkbookTask(Context context, String login, String password, MiLABXDBHandler.Workbook workbook, boolean realDelete, MiLABXDeleteWorkbookTaskListener listener) {
        this.context = context;
        this.login = login;
        this.password = password;
        this.workbook = workbook;
        this.realDelete = realDelete;
        this.listener = listener;
    }

    @Override
    protected MiLABXServerErrors doInBackground(Void... voids) {
        // realDelete goes to the server call as is.
        return MiLABXHttpUtil.errorsOf(MiLABXServerAPI.delete(context, login, password, workbook, realDelete));
    }

    @Override
    protected void onPostExecute(MiLABXServerErrors errors) {
        // Runs on the UI thread. The listener must be non-null and gets whatever errorsOf
        // returned.
        listener.handlePostExecute(errors);
    }
}
