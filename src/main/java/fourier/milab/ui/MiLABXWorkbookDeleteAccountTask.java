/*
 * Deletes a user account with two server calls on a background thread. It logs in with the given
 * email and password. Only if that yields ERROR_OK does it make that user current locally and send
 * the delete request for the user's server id. The resulting MiLABXServerErrors value goes to the
 * listener on the UI thread.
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

/**
 * Class used to log in and delete the account on a background thread
 */

public class MiLABXWorkbookDeleteAccountTask extends AsyncTask<Void, Void, MiLABXServerErrors>{

    private final MiLABXWorkbookRemoveAccountListener mListener;
    private final Context context;
    private final String email;
    private final String password;

    public MiLABXWorkbookDeleteAccountTask(Context ctx, String mail, String pass, MiLABXWorkbookRemoveAccountListener listener) {
        this.email = mail;
        this.password = pass;
        this.context = ctx;
        this.mListener = listener;
    }

    @Override
    protected MiLABXServerErrors doInBackground(Void... params) {
        // Stays SERVER_ERROR_NOT_HANDLED when the login call returns null.
        MiLABXServerErrors err = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;
        MiLABXCodeAndDataResponse response = MiLABXServerAPI.login(context,email, password);
        // HTTP 200 with a body is parsed as a login, after the download queue is emptied. A 200
        // without a body gives NO_DATA, and any other status is mapped by
        // translateHttpServerErrorCode.
        if (response != null && response.code == HttpURLConnection.HTTP_OK) {
            if (response.data != null) {
                //clean the queue if the data is valid
                MiLABXDownloadManager.sharedInstance().cleanupDownloadsQueue();
                err = MiLABXJsonResponseParser.getInstance().parseUserLogin(context, (JSONObject) response.data, response.getLastModifiedTime(), email, password);
            }else{
                err = MiLABXServerErrors.NO_DATA;
            }
        }else if(response != null){
            err = MiLABXHttpUtil.translateHttpServerErrorCode(response.code);
        }
        if(err == MiLABXServerErrors.ERROR_OK){
            // The local user row is found by the same credentials that just logged in. It is made
            // current, and its server-side id is what the delete request names.
            int mUserId = MiLABXDataHandler.Database.getUserId(email, password);
            MiLABXDataHandler.Database.setCurrentLoggedInUserId(mUserId);
            MiLABXSharedPreferences.setLastLogin(context, email);

            int mUserIdOnServer = MiLABXDataHandler.Database.getUserIdOnServer(mUserId);
            response = MiLABXServerAPI.deleteAccount(context,mUserIdOnServer);
            // A 200 with a body yields whatever parseRemoveAccount returns; a null response,
            // another status or an empty body all give SERVER_ERROR_NOT_HANDLED.
            if(response != null && response.code == HttpURLConnection.HTTP_OK){
                if(response.data!=null) {
                    err = MiLABXJsonResponseParser.getInstance().parseRemoveAccount(context, (JSONObject)response.data, mUserIdOnServer);
                    mUserIdOnServer = MiLABXDataHandler.Database.getUserIdOnServer(mUserId);
                }else{
                    err = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;
                }
            }else{
                err = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;
            }
        }
        return err;
    }

    @Override
    protected void onPostExecute(MiLABXServerErrors error) {
        super.onPostExecute(error);
        mListener.handlePostExecute(error);
    }

    public interface MiLABXWorkbookRemoveAccountListener {

        void handlePostExecute(MiLABXServerErrors error);
    }
}
