package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.server.MiLABXCodeAndDataResponse;
import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import org.json.JSONObject;

import java.net.HttpURLConnection;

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
        MiLABXServerErrors errors = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;

        MiLABXCodeAndDataResponse<JSONObject> response = MiLABXServerAPI.setWorkbookDownload(context, login, password, workbook);

        if (response != null) {
            if (response.code == HttpURLConnection.HTTP_OK) {
                errors = response.data != null ? MiLABXServerErrors.ERROR_OK : MiLABXServerErrors.NO_DATA;
            } else {
                errors = MiLABXHttpUtil.translateHttpServerErrorCode(response.code);
            }
        }
        return errors;
    }

    @Override
    protected void onPostExecute(MiLABXServerErrors errors) {
        listener.handlePostExecute(errors);
    }
}
