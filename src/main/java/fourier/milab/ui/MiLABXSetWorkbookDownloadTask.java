/*
 * Reports a workbook install to the server in the background and returns the outcome to the
 * listener on the UI thread. doInBackground makes the blocking call and converts its response with
 * MiLABXHttpUtil.errorsOf, and onPostExecute forwards that value unchanged.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

/**
 * Tells the server off the UI thread that the user installed a store workbook.
 */
public class MiLABXSetWorkbookDownloadTask extends AsyncTask<Void, Void, MiLABXServerErrors> {

    public interface MiLABXSetWorkbookDownloadTaskListener {

        void handlePostExecute(MiLABXServerErrors errors);
    }

    private final Context context;
    private final String login;
    private final String password;
    /**
     * Handed whole to setWorkbookDownload; the task reads none of its fields itself.
     */
    private final MiLABXDBHandler.Workbook workbook;
    private final MiLABXSetWorkbookDownloadTaskListener listener;

    public MiLABXSetWorkbookDownloadTask(Context context, String login, String password, MiLABXDBHandler.Workbook workbook, MiLABXSetWorkbookDownloadTaskListener listener) {
        this.context = context;
        this.login = login;
        this.password = password;
        this.workbook = workbook;
        this.listener = listener;
    }

    @Override
    protected MiLABXServerErrors doInBackground(Void... voids) {
        return MiLABXHttpUtil.errorsOf(MiLABXServerAPI.setWorkbookDownload(context, login, password, workbook));
    }

    @Override
    protected void onPostExecute(MiLABXServerErrors errors) {
        // Runs on the UI thread, so the listener, which must not be null, may update views
        // directly.
        listener.handlePostExecute(errors);
    }
}
