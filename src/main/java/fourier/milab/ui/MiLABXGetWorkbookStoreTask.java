/*
 * Downloads one page of the workbook store, filtered by topics and languages. It hands the package
 * list to the JSON parser together with the approved activities from the database, then reports
 * the result. doInBackground maps the response to a MiLABXServerErrors value and publishes
 * progress once parsing is done. onProgressUpdate and onPostExecute relay to the listener on the
 * UI thread, progress first and the result second.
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

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Fetches the workbook store off the UI thread and stores the packages it lists. NO_DATA means the
 * server listed nothing new.
 */
public class MiLABXGetWorkbookStoreTask extends AsyncTask<Void, Void, MiLABXServerErrors> {

    public interface MiLABXGetWorkbookStoreTaskListener {

        void handlePostExecute(MiLABXServerErrors errors);

        void handleProgress();
    }

    /**
     * Only one request is made, at offset 0 with this size, so at most the first 1000 listed
     * workbooks are fetched.
     */
    private static final int WORKBOOKS_PER_PAGE = 1000;

    private final Context context;
    private final String login;
    private final String password;
    private final List<String> topics;
    private final List<String> languages;
    private final MiLABXGetWorkbookStoreTaskListener listener;

    public MiLABXGetWorkbookStoreTask(Context context, String login, String password, List<String> topics, List<String> languages, MiLABXGetWorkbookStoreTaskListener listener) {
        this.context = context;
        this.login = login;
        this.password = password;
        this.topics = topics;
        this.languages = languages;
        this.listener = listener;
    }

    @Override
    protected MiLABXServerErrors doInBackground(Void... voids) {
        // Stays the result when the server call returns null, so a missing response is reported as
        // not handled.
        MiLABXServerErrors errors = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;

        MiLABXCodeAndDataResponse<JSONObject> response = MiLABXServerAPI.store(context, login, password, 0, WORKBOOKS_PER_PAGE, topics, languages);

        if (response != null) {
            if (response.code == HttpURLConnection.HTTP_OK) {
                if (response.data != null) {
                    // The packages are listed under the keys "0" .. "<count-1>" of "data".
                    JSONObject packages = response.data.optJSONObject("data");
                    // A missing "data" object counts as zero packages. For example, "data" holding
                    // keys "0" and "1" gives a count of 2.
                    int count = packages == null ? 0 : packages.length();
                    errors = MiLABXJsonResponseParser.getInstance().parseStoreData(context, response.data, count,
                            MiLABXDataHandler.Database.getApprovedActivities(context, true));
                    // An empty page becomes NO_DATA only when parsing succeeded; a parse error is
                    // kept as it is.
                    if (errors == MiLABXServerErrors.ERROR_OK && count == 0) {
                        errors = MiLABXServerErrors.NO_DATA;
                    }
                    // Published only after a 200 response with a body, so handleProgress fires at
                    // most once and never on the error paths.
                    publishProgress();
                } else {
                    errors = MiLABXServerErrors.NO_DATA;
                }
            } else {
                // Any code other than 200 is mapped to the app's own error value.
                errors = MiLABXHttpUtil.translateHttpServerErrorCode(response.code);
            }
        }
        return errors;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        listener.handleProgress();
    }

    @Override
    protected void onPostExecute(MiLABXServerErrors errors) {
        listener.handlePostExecute(errors);
    }
}
