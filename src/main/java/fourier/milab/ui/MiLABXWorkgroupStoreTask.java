/*
 * Fetches a workgroup's store data on a background thread and reports a server error code to a
 * listener. A 200 response that has both a parsed object and raw JSON clears the download queue,
 * then hands the object to the parser together with the workgroup id. A 200 with either part
 * missing gives NO_DATA. Any other status is translated into an error, and the result reaches the
 * listener through onPostExecute on the UI thread.
 */
package fourier.milab.ui;

import android.content.Context;
import android.os.AsyncTask;

import fourier.milab.ui.server.MiLABXCodeAndDataResponse;
import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXJsonResponseParser;
import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MiLABXWorkgroupStoreTask extends AsyncTask<Void, Void, MiLABXServerErrors> {

    public interface MiLABXWorkgroupStoreTaskListener {

        public void handlePostExecute(MiLABXServerErrors e);
    }

    private Context context;
    private final String workgroupId;
    private MiLABXWorkgroupStoreTaskListener listener;

    public MiLABXWorkgroupStoreTask(Context context, String workgroupId, MiLABXWorkgroupStoreTaskListener listener) {
        this.workgroupId = workgroupId;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected MiLABXServerErrors doInBackground(Void... voids) {

        MiLABXCodeAndDataResponse response = null;
        // Remains the result only when workgroupStore returns null.
        MiLABXServerErrors errors = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED; // Assume failure

        response = MiLABXServerAPI.workgroupStore(context, workgroupId);

        if(response != null) {
            if(response.code == HttpURLConnection.HTTP_OK) {
                // Both fields must be non-null: the cast below uses data, and json being null
                // alone also counts as NO_DATA.
                if(response.data != null && response.json != null) {

                    // clear the download queue before parsing the new data
                    MiLABXDownloadManager.sharedInstance().cleanupDownloadsQueue();

                    errors = MiLABXJsonResponseParser.getInstance().parseWorkgroupStoreData(context, (JSONObject) response.data, workgroupId);
                } else {
                    errors = MiLABXServerErrors.NO_DATA;
                }
            } else {
                // The status code is translated instead of reaching the parser, for example a 404
                // never reaches parseWorkgroupStoreData.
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
