/*
 * Posts a reviewer's decision on a workbook from a background thread and hands the outcome to the
 * listener on the UI thread. Only the workbook's id and recordId go to the server, along with the
 * status string and the comment. The response is converted by MiLABXHttpUtil.errorsOf and
 * forwarded unchanged by onPostExecute.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

/**
 * Sends a reviewer's status for a workbook in review (approved or rejected, with a comment) off
 * the UI thread.
 */
public class MiLABXUpdateWorkbookStatusTask extends AsyncTask<Void, Void, MiLABXServerErrors> {

    /**
     * The two values callers pass as status. The task sends whatever string it is given without
     * checking it against these.
     */
    public static final String STATUS_APPROVED = "approved";
    public static final String STATUS_REJECTED = "rejected";

    public interface MiLABXUpdateWorkbookStatusTaskListener {

        void handlePostExecute(MiLABXServerErrors errors);
    }

    private final Context context;
    private final String login;
    private final String password;
    private final MiLABXDBHandler.Workbook workbook;
    private final String status;
    private final String comment;
    private final MiLABXUpdateWorkbookStatusTaskListener listener;

    public MiLABXUpdateWorkbookStatusTask(Context context, String login, String password, MiLABXDBHandler.Workbook workbook, String status, String comment, MiLABXUpdateWorkbookStatusTaskListener listener) {
        this.context = context;
        this.login = login;
        this.password = password;
        this.workbook = workbook;
        this.status = status;
        this.comment = comment;
        this.listener = listener;
    }

    @Override
    protected MiLABXServerErrors doInBackground(Void... voids) {
        // workbook must be non-null, since its id and recordId are read here on the background
        // thread.
        return MiLABXHttpUtil.errorsOf(MiLABXServerAPI.status(context, login, password, workbook.id, workbook.recordId, status, comment));
    }

    @Override
    protected void onPostExecute(MiLABXServerErrors errors) {
        listener.handlePostExecute(errors);
    }
}
