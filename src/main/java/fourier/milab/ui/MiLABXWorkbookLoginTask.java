/*
 * Logs a user in on a background thread and reports a server error code to a listener. When the
 * login response is HTTP 200 with a payload, it clears the download queue, then parses the user
 * data to get the result. Only if that result is ERROR_OK does it look up the local user id, store
 * it as the current user, and parse topics from the same JSON. The last-login email is saved
 * whatever the outcome, and the final code reaches the listener on the UI thread.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.server.MiLABXCodeAndDataResponse;
import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXJsonResponseParser;
import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MiLABXWorkbookLoginTask extends AsyncTask<Void, Void, MiLABXServerErrors> {

    public interface MiLABXWorkbookLoginTaskListener {

        public void handlePostExecute(MiLABXServerErrors errors);
    }

    private final String email;
    private final String password;
    private final Context context;
    private final MiLABXWorkbookLoginTaskListener listener;

    public MiLABXWorkbookLoginTask(Context context, String email, String password, MiLABXWorkbookLoginTaskListener listener) {
        this.email = email;
        this.password = password;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected MiLABXServerErrors doInBackground(Void... voids) {

        MiLABXCodeAndDataResponse userLoginData = null;
        // This default survives only when login returns null; every other path overwrites it.
        MiLABXServerErrors errors = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED; // Assume failure

        userLoginData = MiLABXServerAPI.login(context, email, password);

        if(userLoginData != null) {
            if(userLoginData.code == HttpURLConnection.HTTP_OK) {
                if(userLoginData.data != null) {

                    // clear the download queue before parsing the new data
                    MiLABXDownloadManager.sharedInstance().cleanupDownloadsQueue();

                    // The pending downloads are cleared first, so nothing queued by an earlier
                    // session runs against the newly parsed data.
                    errors = MiLABXJsonResponseParser.getInstance().parseUserLogin(context, (JSONObject) userLoginData.data, userLoginData.getLastModifiedTime(), email, password);
                } else {
                    errors = MiLABXServerErrors.NO_DATA;
                }
            } else {
                // A non-200 status is mapped to a server error code, and the later steps are
                // skipped unless that code is ERROR_OK.
                errors = MiLABXHttpUtil.translateHttpServerErrorCode(userLoginData.code);
            }
        }

        if(errors == MiLABXServerErrors.ERROR_OK) {

            // The id is looked up with the same email and password that were just passed to
            // parseUserLogin.
            int userId = MiLABXDataHandler.Database.getUserId(email,password);

            // update the current logged in user id
            MiLABXDataHandler.Database.setCurrentLoggedInUserId(userId);

            // The topics come from the same login payload, and their parse result replaces the
            // login result that reaches the listener.
            errors = MiLABXJsonResponseParser.getInstance().parseTopicsData(context, (JSONObject) userLoginData.data, null, userId);
        }

        // This runs on every path, including a null response or a failed parse.
        MiLABXSharedPreferences.setLastLogin(context, email);

        return errors;
    }

    @Override
    protected void onPostExecute(MiLABXServerErrors errors) {
        // Runs on the UI thread after doInBackground, so the listener must be non-null when the
        // task is built.
        listener.handlePostExecute(errors);
    }
}
