/*
 * Builds the app's requests to the workbook server, sends them and turns the replies into response
 * objects. Most calls build name-value form fields and post them through MiLABXHttpUtil.post. When
 * the HTTP status is 200, they read the body as text and parse it as a JSONObject. A body that
 * fails to parse yields null, and any other status returns the response with only its code and
 * last-modified time set. The store and workgroup queries instead serialize a request object with
 * ParseManager and post it through DefaultHttpClient, while the workbook upload streams a
 * multipart form with a WSSE header. The protocol and supported AM versions live in mutable
 * statics shared by every caller.
 */
package fourier.milab.ui.server;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvatra.utils.ParseManager;

import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.StringUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Server communication API
 */
public class MiLABXServerAPI {
    // server error codes
    private static final int SERVER_ERROR_NONE = 0;
    /**
     * Numeric error codes the server returns; translateServerErrorCode maps each one to a
     * MiLABXServerErrors value.
     */
    private static final int SERVER_ERROR_GENERIC = 1001;
    private static final int SERVER_ERROR_AUTH_FAILED = 1002;
    private static final int SERVER_ERROR_MALFORMED_REQ = 1005;
    private static final int SERVER_ERROR_LOGIN_DENIED = 1006;

    /**
     * Sent with each login as protocol_version; only setProtocolVersion replaces it, and it keeps
     * the string exactly as given.
     */
    private static String PROTOCOL_VERSION = "2.2";
    /**
     * Upper bound checked by isAMVersionSupported; it is held as a double so the check compares
     * numerically.
     */
    private static double SUPPORTED_AM_VERSION = 2.2;

    private static boolean sIgnoreLastModified = false;
    private static final String TAG = "MiLABXServerAPI";
    /**
     * Public header names; X-WSSE carries the UsernameToken that uploadWorkbook builds.
     */
    public final static String HTTP_HEADER_LAST_MODIFIED = "Last-Modified";
    public final static String HTTP_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public final static String HTTP_HEADER_X_WSSE = "X-WSSE";
    public final static String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public final static String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

    /**
     * @return <code>true</code> if Last-Modified header should be ignored.
     */
    public static boolean isIgnoreLastModified() {
        return sIgnoreLastModified;
    }

    /**
     * One workbook's store listing: text metadata and thumbnail names, author id, resource size, a
     * deletion flag and lists of measurements, sensors and grade levels.
     */
    static final class StoreResponseEntry {
        String name;
        String id;
        String description;
        String category;
        String icon;
        String language_code;
        String author;
        String version;
        String thumb1;
        String thumb2;
        String thumb3;
        String resources;
        int author_id;
        int resources_size;
        String accessories;
        boolean deleted;
        ArrayList<WorkbookMeasurement> workbook_measurements;
        ArrayList<WorkbookSensor> sensors;
        ArrayList<String> grade_level;
        String source_id;
        String am_package_version;
    }

    /**
     * Store reply container with an error code string, a name, an integer state and the workbook
     * entries keyed by string.
     */
    public static class WorkbookStoreResponse {
        String error_code;
        HashMap<String, StoreResponseEntry> workbooks;
        String name;
        int state;
    }

    public static final class WorkbookMeasurement {
        public int workbook_measurement_id;
    }

    /**
     * Sensor reference inside a store entry: a public numeric id plus range and family strings.
     */
    public static final class WorkbookSensor {
        public int id;
        String range;
        String family;
    }

    public static final class WorkbookGradeLevel {
        public int workbook_grade_level_id;
    }

    /**
     * Body of the store query; store() fills it in and serializes it with ParseManager.toJSON. The
     * start and end indices are held as strings, not numbers.
     */
    public static class MiLABXWorkbookStoreRequest {
        List<String> topic_filter;
        List<String> language_filter;
        String start_index;
        String end_index;
        String from_date;
        String device_lang;

        /**
         * The defaults cover the whole list: start "0", end "2147483647" (Integer.MAX_VALUE) and
         * language "en". store() overwrites both indices.
         */
        public MiLABXWorkbookStoreRequest() {
            this.start_index = String.valueOf(0);
            this.end_index  = String.valueOf(Integer.MAX_VALUE);
            this.device_lang = "en";
        }
    }

    /**
     * Body of the workgroup query; workgroupStore sets the id and from_date before serializing it,
     * so these empty defaults only matter if an instance is sent unchanged.
     */
    public static class MiLABXWorkgroupStoreRequest {
        String workgroup_id;
        String from_date;
        boolean deleted;

        public MiLABXWorkgroupStoreRequest( ){
            workgroup_id = "";
            from_date = "";
            deleted = false;
        }
    }

    /**
     * Codes not listed fall through the switch and stay SERVER_ERROR_NOT_HANDLED. For example,
     * 1005 gives MALFORMED_REQUEST, while 1003 gives SERVER_ERROR_NOT_HANDLED.
     */
    public static MiLABXServerErrors translateServerErrorCode(int serverErrorCode) {
        MiLABXServerErrors error = MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;

        switch(serverErrorCode) {
            case SERVER_ERROR_NONE:
                error = MiLABXServerErrors.ERROR_OK;
                break;

            case SERVER_ERROR_GENERIC:
                error = MiLABXServerErrors.GENERIC_SYSTEM;
                break;

            case SERVER_ERROR_AUTH_FAILED:
                error = MiLABXServerErrors.AUTHENTICATION_FAILED;
                break;

            case SERVER_ERROR_LOGIN_DENIED:
                error = MiLABXServerErrors.LOGIN_DENIED;
                break;

            case SERVER_ERROR_MALFORMED_REQ:
                error = MiLABXServerErrors.MALFORMED_REQUEST;
                break;
        }

        return error;
    }

    public static String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    /**
     * The string is parsed only as a check. If parsing throws NumberFormatException the previous
     * version stays, so "2.3" is accepted and "abc" is ignored without any signal to the caller.
     */
    public static void setProtocolVersion(String protocolVersion) {
        try {
            AppUtils.ParseDoubleLocale(protocolVersion);
            PROTOCOL_VERSION = protocolVersion;
        } catch (NumberFormatException e) {
        }
    }

    public static double getSupportedAmVersion() {
        return SUPPORTED_AM_VERSION;
    }

    /**
     * Same check as setProtocolVersion, but here the parsed double is what gets stored; a string
     * that fails to parse leaves the value unchanged.
     */
    public static void setSupportedAmVersion(String supportedAmVersion) {
        try {
            SUPPORTED_AM_VERSION = AppUtils.ParseDoubleLocale(supportedAmVersion);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * True when the given version is at most the supported one. With 2.2 supported, 2.1 and 2.2
     * pass and 2.3 fails.
     */
    public static boolean isAMVersionSupported(double currentAMVersion) {
        return SUPPORTED_AM_VERSION >= currentAMVersion;
    }

    /**
     * Form field names posted by login.
     */
    public static class Login {
        public static final String KEY_LOGIN_FORMDATA_USER_NAME = "username";
        public static final String KEY_LOGIN_FORMDATA_PASSWORD = "password";
        public static final String KEY_LOGIN_FORMDATA_PROTOCOL_VERSION = "protocol_version";
        public static final String KEY_LOGIN_FORMDATA_NOTIFICATION_ID  = "notification_id";
        public static final String KEY_LOGIN_FORMDATA_APP_VERSION = "app_version";
        public static final String KEY_LOGIN_FORMDATA_DEVICE_ID = "device_uid";
        public static final String KEY_LOGIN_FORMDATA_DEVICE_PLATFORM = "device_platform";
        public static final String KEY_LOGIN_FORMDATA_DEVICE_LANG = "device_lang";
        public static final String KEY_LOGIN_FORMDATA_DEVICE_MODEL = "device_model";
        public static final String KEY_LOGIN_FORMDATA_DEVICE_OS_VERSION = "os_version";
    }

    /**
     * Posts the credentials plus device and app details to logins.json. On 200 it fills in the raw
     * JSON text and the parsed object, and it returns null if that 200 body is not valid JSON. Any
     * other status comes back with only the code and last-modified time filled in.
     */
    public static MiLABXCodeAndDataResponse<JSONObject> login(Context context, String userName, String password) {
        String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "logins.json";
        List<NameValuePair> formData = new ArrayList<NameValuePair>();
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_USER_NAME, userName));
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_PASSWORD, password));
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_APP_VERSION, AppUtils.getAppVersionName(context)));
        String deviceUID = MiLABXSharedPreferences.getDeviceUID(context);
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_DEVICE_ID, deviceUID));
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_DEVICE_PLATFORM, "Android"));
        // Locale.toString joins language and country with an underscore, such as "en_US";
        // os_version is the numeric SDK level, not a release name.
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_DEVICE_LANG, Locale.getDefault().toString()));
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_DEVICE_MODEL, android.os.Build.MODEL));
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_DEVICE_OS_VERSION, String.valueOf(android.os.Build.VERSION.SDK_INT)));
        formData.add(new BasicNameValuePair(Login.KEY_LOGIN_FORMDATA_PROTOCOL_VERSION, PROTOCOL_VERSION));
        // The request headers are built for the local user id found by matching these credentials
        // in the database.
        MiLABXHttpCodeAndStream responseStream = MiLABXHttpUtil.post(context, serverName, formData, MiLABXDataHandler.Database.getUserId(userName, password), true);
        MiLABXCodeAndDataResponse<JSONObject> response = new MiLABXCodeAndDataResponse<JSONObject>(responseStream.lastModifiedTime);

        response.code = responseStream.code;
        if (response.code == HttpStatus.SC_OK) {
            // The body is read only on 200, so json and data stay unset for every other status.
            response.json = StringUtils.streamToString(responseStream.inputStream);
            try {
                response.data = new JSONObject(response.json);
            } catch (Exception ex) {
                return null;
            }
        }
        return response;
    }

    public static class RemoveAccount {
        public static final String KEY_USER_ID = "id";
    }
    /**
     * Asks removeUserApi.json to remove the account with the given id, and the same id is used to
     * build the request headers. Reply handling matches login: a 200 body that does not parse
     * gives null.
     */
    public static MiLABXCodeAndDataResponse<JSONObject> deleteAccount(Context context, int userId) {
        String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "removeUserApi.json";
        List<NameValuePair> formData = new ArrayList<NameValuePair>();
        formData.add(new BasicNameValuePair(RemoveAccount.KEY_USER_ID, String.valueOf(userId)));
        MiLABXHttpCodeAndStream responseStream = MiLABXHttpUtil.post(context, serverName, formData, userId, true);
        MiLABXCodeAndDataResponse<JSONObject> response = new MiLABXCodeAndDataResponse<JSONObject>(responseStream.lastModifiedTime);

        response.code = responseStream.code;
        if (response.code == HttpStatus.SC_OK) {
            response.json = StringUtils.streamToString(responseStream.inputStream);
            try {
                response.data = new JSONObject(response.json);
            } catch (Exception ex) {
                return null;
            }
        }
        return response;
    }

    /**
     * Multipart field names used by uploadWorkbook.
     */
    static public class WorkbookUpload{
        static public final String user_id_key="user_id";
        static public final String user_name_key="user_name";
        static public final String version_key="version";
        static public final String workbook_id_key="workbook_id";
        static public final String title_key="title";
        static public final String topic_id_key="topic_id";
        static public final String language_id_key="language_id";
        static public final String datafile_key="datafile";
        static public final String workbook_icon_key="workbook_icon";
        static public final String workbook_thumb1_key="workbook_thumb1";
        static public final String workbook_thumb2_key="workbook_thumb2";
        static public final String workbook_thumb3_key="workbook_thumb3";
        static public final String sensors_key="sensors";
        static public final String measurements_key="workbook_measurements";
        static public final String description_key="description";
        static public final String workgroup_id="workgroup_id";
        static public final String country_id_key="country_id";
        static public final String grade_levels_key="grade_levels";
        static public final String source_id="source_id";
        static public final String price_key="price";
    }

    /**
     * Decodes a drawable resource and re-encodes it as a JPEG at quality 100, returning the bytes.
     * uploadWorkbook attaches these bytes as a fallback image when a workbook picture cannot be
     * read.
     */
    public static byte[] addDrawableFromResource( Resources resources,  int drawable ) {
        final Bitmap icon = BitmapFactory.decodeResource(resources, drawable);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Uploads a prepared workbook as a multipart form. It returns null when prepareToUpload
     * refuses, when the server gives no response, or when any step throws. Otherwise it returns ""
     * on success, or "error#error_code" taken from the reply. After a clean reply that carries a
     * workbook id, it stores the local record's state and deletes the local copy.
     */
    public static String uploadWorkbook(boolean signOutAfterUpload, Context context,  MiLABXDBHandler.Workbook wb) {
        // This stays empty unless the reply has a non-empty error string, so an empty result marks
        // success.
        String server_message="";// buffer for server message and error code
        JSONObject jsonObj = null;

        if ( wb.prepareToUpload(context, signOutAfterUpload)) {
            try{
                String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "uploadWorkbook.json";
                int userId = (int)MiLABXDataHandler.Database.getCurrentLoggedInUserId();
                Map<String, String> headers = new HashMap<String, String>();
                String rawPassword = "API_PASSWORD_PLACEHOLDER";
                // WSSE UsernameToken digest. The nonce is the Base64 of a UUID with its dashes
                // removed, and created is the current GMT time. The digest is Base64(SHA1(decoded
                // nonce + created + hashed password)), so each call produces a fresh nonce and
                // digest.
                String password = StringUtils.stringToMD5(rawPassword);

                String nonce = StringUtils.base64Encode(UUID.randomUUID().toString().replaceAll("-", ""));
                String created = AppUtils.getCurrentDateTime("GMT+00:00");
                String passwordDigest = StringUtils.base64Encode(StringUtils.SHA1(StringUtils.base64Decode(nonce) + created + password));
                // The digest is also kept in a static field of MiLABXHttpUtil, so that class can
                // reuse the value from the most recent upload.
                MiLABXHttpUtil.sPasswordDigest = passwordDigest;
                headers.put(HTTP_HEADER_X_WSSE, "UsernameToken Username=\"apiuser\", PasswordDigest=\"" + passwordDigest + "\", Nonce=\""+ nonce +"\", Created=\"" + created + "\"");

                headers.put("Content-Type", "multipart/form-data; boundary=X-EINSTEIN-BOUNDARY");
                headers.put("Accept", "*/*");
                Date lastUpdateTime = new Date(MiLABXDataHandler.Database.getUserLastUpdateTime(userId));
                // The user's last update time, formatted as an HTTP date, is sent as
                // If-Modified-Since.
                headers.put(MiLABXServerAPI.HTTP_HEADER_IF_MODIFIED_SINCE, DateUtils.formatDate(lastUpdateTime, "EEE, dd MMM yyyy HH:mm:ss zzz"));

                // Every part is added between connectForMultipart and finishMultipart, and
                // getResponse is read only after finishing, which is the order this client is
                // driven in here.
                MiLABXHttpClient req = new MiLABXHttpClient(serverName);
                req.connectForMultipart(headers);

                //add fields:
                req.addFormPart(WorkbookUpload.user_id_key, wb.user_id);
                req.addFormPart(WorkbookUpload.user_name_key, wb.user_name);
                req.addFormPart(WorkbookUpload.version_key, wb.version);
                // fall back to an empty workbook id
                try{
                    req.addFormPart(WorkbookUpload.workbook_id_key, wb.workbook_id_after_upload);
                }catch (Exception e){
                    req.addFormPart(WorkbookUpload.workbook_id_key, "");
                }
                req.addFormPart(WorkbookUpload.title_key, wb.name);
                req.addFormPart(WorkbookUpload.description_key, wb.description);
                req.addFormPart(WorkbookUpload.topic_id_key, wb.category);
                req.addFormPart(WorkbookUpload.country_id_key, wb.country_id);
                req.addFormPart(WorkbookUpload.language_id_key, wb.language_id);
                req.addFormPart(WorkbookUpload.workgroup_id, wb.workgroup_id);
                // The measurement and grade level arrays are sent only when they have entries; an
                // empty list adds no part at all.
                Integer[] measurementsIds = wb.getMeasurementsIds();
                if (measurementsIds != null && measurementsIds.length > 0) {
                    req.addArrayFormPart(measurementsIds, WorkbookUpload.measurements_key);
                }
                // source_id is always sent as the literal text "NULL".
                req.addFormPart(WorkbookUpload.source_id, "NULL");
                // toArray with a zero-length array never returns null, so only the length check
                // decides whether this part is sent.
                Integer[] grade_levels = (Integer[])wb.gradeLevels.toArray(new Integer[0]);
                if (grade_levels != null && grade_levels.length > 0) {
                    req.addArrayFormPart(grade_levels, WorkbookUpload.grade_levels_key);
                }

                //add files:
                String workbookPath = AppUtils.geLocalStoragePath(context) + MiLABXFilePersister.WORKBOOK_FOLDER_NAME + File.separator + wb.id + File.separator;
                // The data file is the workbook folder's resources_name plus ".zip". For wb.id
                // "42" and resources_name "res" it is the storage path, then WORKBOOK_FOLDER_NAME,
                // then "/42/res.zip". There is no fallback here, so a failure reaches the outer
                // catch and the method returns null.
                req.addFilePart(context, "datafile", workbookPath + wb.resources_name + ".zip");

                // An icon is always sent. It is the stored PNG when that is named and readable,
                // and otherwise the workbook_blue drawable as JPEG bytes under the recorded icon
                // name.
                if (wb.icon_name != null && !wb.icon_name.isEmpty()) {
                    try{
                        req.addFilePart(context, WorkbookUpload.workbook_icon_key, (workbookPath + wb.icon_name + ".png"));
                    } catch(Exception ex){
                        req.addFilePart(WorkbookUpload.workbook_icon_key, wb.icon_name, addDrawableFromResource(context.getResources(), R.drawable.workbook_blue));
                    }
                } else {
                    req.addFilePart(WorkbookUpload.workbook_icon_key, wb.icon_name, addDrawableFromResource(context.getResources(), R.drawable.workbook_blue));
                }
                // thumb1 follows the same rule as the icon and falls back to workbook_blue when it
                // is unnamed or cannot be added.
                if (wb.workbook_thumb1 != null && !wb.workbook_thumb1.isEmpty()) {
                    try{
                        req.addFilePart(context, WorkbookUpload.workbook_thumb1_key, (workbookPath + wb.workbook_thumb1 + ".png"));
                    } catch (Exception ex){
                        try {
                            req.addFilePart(WorkbookUpload.workbook_thumb1_key, wb.workbook_thumb1, addDrawableFromResource(context.getResources(), R.drawable.workbook_blue));
                        } catch (Exception e){
                            req.addFilePart(WorkbookUpload.workbook_thumb1_key, wb.workbook_thumb1, addDrawableFromResource(context.getResources(), R.drawable.workbook_blue));
                        }
                    }
                }
                else {
                    req.addFilePart(WorkbookUpload.workbook_thumb1_key, wb.workbook_thumb1, addDrawableFromResource(context.getResources(), R.drawable.workbook_blue));
                }
                // thumb2 and thumb3 are optional. Each is attached only when it is named and its
                // PNG exists, and any failure is skipped without stopping the upload.
                if (wb.workbook_thumb2 != null && !wb.workbook_thumb2.isEmpty()) {
                    try{
                        boolean exist = (new File(workbookPath + wb.workbook_thumb2 + ".png")).exists();
                        if ( exist ){
                            req.addFilePart(context, WorkbookUpload.workbook_thumb2_key, (workbookPath + wb.workbook_thumb2 + ".png"));
                        }
                    } catch (Exception e) {
                        // nothing to do
                    }
                }
                if (wb.workbook_thumb3 != null && !wb.workbook_thumb3.isEmpty()) {
                    try{
                        boolean exist = (new File(workbookPath + wb.workbook_thumb3 + ".png")).exists();
                        if ( exist ){
                            req.addFilePart(context, WorkbookUpload.workbook_thumb3_key, (workbookPath + wb.workbook_thumb3 + ".png"));
                        }
                    } catch (Exception e) {
                        // nothing to do
                    }
                }

                req.addFormPart(WorkbookUpload.price_key, "0");   // always upload with 0 price

                req.finishMultipart();
                String serverResponseString = req.getResponse();

                // A null response string ends the upload with null, the same result as a thrown
                // failure.
                if (serverResponseString != null) {
                    jsonObj = new JSONObject(serverResponseString);
                } else {
                    return null;
                }

                // getString throws if either key is absent, which sends control to the outer catch
                // and returns null.
                String errorString = jsonObj.getString("error");
                String errorCode   = jsonObj.getString("error_code");
                if( !errorString.isEmpty() ) {
                    // The error text and code are joined with "#", so "Invalid user" and "1002"
                    // give "Invalid user#1002".
                    server_message += errorString + "#" + errorCode;
                }

                try
                {
                    // A missing data object or workbook_id is caught below and returns the message
                    // gathered so far. That message can be empty even though nothing was deleted
                    // locally.
                    JSONObject dataEntry = jsonObj.getJSONObject("data");
                    String workbook_id_after_upload = dataEntry.getString("workbook_id");
                    // Local cleanup runs only when the server returned an id and reported no
                    // error, so a failed upload keeps the local files.
                    if( (workbook_id_after_upload != null) && !workbook_id_after_upload.isEmpty() &&
                            server_message.isEmpty() ) {
                        // store the workbook's state in the local DB
                        MiLABXDataHandler.Database.setActivityState(wb.recordId, wb.state.ordinal());
                        // remove source from the local directory
                        int cloudUserId = (int)MiLABXDataHandler.Database.getCurrentLoggedInUserId();
                        // Removes the local copy under the current logged-in user's id.
                        wb.deleteLocal(cloudUserId, context);
                    }
                }
                catch(Exception ex)
                {
                    return server_message;
                }
            } catch(Exception ex)
            {
                return null;
            }
            return server_message;
        }
        return null;
    }


    /**
     * Key names for store requests; store() sends a serialized MiLABXWorkbookStoreRequest rather
     * than building fields from these keys.
     */
    static public class WorkbookStore{
        static public final String from_date = "from_date";
        static public final String topic_filter_key = "topic_filter";
        static public final String language_filter_key = "language_filter";
        static public final String start_index_key = "start_index";
        static public final String index_end_key = "index_end";
        static public final String device_lang_key = "device_lang";
    }

    /**
     * Form field names posted by status.
     */
    static public class WorkbookStatus{
        static public final String workbook_id_key = "workbook_id";
        static public final String status_key = "status";
        static public final String comment_key = "comment";
    }

    /**
     * Posts a workbook deletion. The user_id sent is the server-side id of the current logged-in
     * user, while the headers use the user found by the given credentials. store_delete carries
     * signOutAfterDelete as "true" or "false".
     */
    static public MiLABXCodeAndDataResponse<JSONObject> delete(Context context, String userName, String password, MiLABXDBHandler.Workbook wb, boolean signOutAfterDelete) {
        String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "deleteWorkbook.json";
        List<NameValuePair> formData = new ArrayList<NameValuePair>();
        formData.add(new BasicNameValuePair ("workbook_id", wb.id));
        formData.add(new BasicNameValuePair ("user_id",  String.valueOf(MiLABXDataHandler.Database.getUserIdOnServer((int)MiLABXDataHandler.Database.getCurrentLoggedInUserId()))));
        formData.add(new BasicNameValuePair ("store_delete", signOutAfterDelete ? "true" : "false"));
        MiLABXHttpCodeAndStream responseStream = MiLABXHttpUtil.post(context, serverName, formData, MiLABXDataHandler.Database.getUserId(userName, password), false);
        MiLABXCodeAndDataResponse<JSONObject> response = new MiLABXCodeAndDataResponse<JSONObject>(responseStream.lastModifiedTime);
        response.code = responseStream.code;
        if (response.code == HttpStatus.SC_OK) {
            response.json = StringUtils.streamToString(responseStream.inputStream);
            try {
                response.data = new JSONObject(response.json);
                // The ignore-last-update preference is set only after the reply parses; a 200 with
                // invalid JSON returns null without setting it.
                MiLABXSharedPreferences.setIgnoreLastUpdate(context, true);
            } catch (Exception ex) {
                return null;
            }
        }
        return response;
    }

    /**
     * Reports a workbook download. author_id is the local user for these credentials; it builds
     * the headers and is translated to its server id for the form.
     */
    static public MiLABXCodeAndDataResponse<JSONObject> setWorkbookDownload(Context context, String userName, String password, MiLABXDBHandler.Workbook wb) {
        String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "setWorkbookDownload.json";
        List<NameValuePair> formData = new ArrayList<NameValuePair>();
        int author_id = MiLABXDataHandler.Database.getUserId(userName, password);
        formData.add(new BasicNameValuePair ("workbook_id", wb.id));
        formData.add(new BasicNameValuePair ("user_id",  String.valueOf(MiLABXDataHandler.Database.getUserIdOnServer(author_id))));
        MiLABXHttpCodeAndStream responseStream = MiLABXHttpUtil.post(context, serverName, formData, author_id, false);
        MiLABXCodeAndDataResponse<JSONObject> response = new MiLABXCodeAndDataResponse<JSONObject>(responseStream.lastModifiedTime);
        response.code = responseStream.code;
        if (response.code == HttpStatus.SC_OK) {
            response.json = StringUtils.streamToString(responseStream.inputStream);
            try {
                response.data = new JSONObject(response.json);
                MiLABXSharedPreferences.setIgnoreLastUpdate(context, true);
                // Once the reply parses, the ignore-last-update preference is set and all pending
                // download parameters for this workbook id are removed. A 200 with invalid JSON
                // skips both and returns null.
                MiLABXDownloadManager.sharedInstance().removeAllDownloadParamForPackage(wb.id, true );
            } catch (Exception ex) {
                return null;
            }
        }
        return response;
    }

    /**
     * Sends a new status and comment for a workbook. Once the server accepts, dToken is used as a
     * local activity record id.
     */
    static public MiLABXCodeAndDataResponse<JSONObject> status(Context context, String userName, String password, String workbook_id, int dToken, String status, String comment) {
        String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "updateWorkbookStatus.json";
        List<NameValuePair> formData = new ArrayList<NameValuePair>();
        formData.add(new BasicNameValuePair (WorkbookStatus.workbook_id_key, workbook_id));
        formData.add(new BasicNameValuePair (WorkbookStatus.status_key, status));
        formData.add(new BasicNameValuePair (WorkbookStatus.comment_key, comment));
        int author_id = MiLABXDataHandler.Database.getUserId(userName, password);
        MiLABXHttpCodeAndStream responseStream = MiLABXHttpUtil.post(context, serverName, formData, author_id, false);
        MiLABXCodeAndDataResponse<JSONObject> response = new MiLABXCodeAndDataResponse<JSONObject>(responseStream.lastModifiedTime);
        response.code = responseStream.code;
        if (response.code == HttpStatus.SC_OK) {
            response.json = StringUtils.streamToString(responseStream.inputStream);
            try {
                response.data = new JSONObject(response.json);

                int recordId = dToken;

                // Linear scan over the current user's activities for a matching record id,
                // stopping at the first match.
                List<MiLABXDBHandler.Activity> activities = MiLABXDataHandler.Database.getAllUserActivities(context, MiLABXDataHandler.Database.getCurrentLoggedInUserId());
                boolean bFinded = false;
                for( int i = 0; i < activities.size(); ++i){
                    if( activities.get(i).recordId == recordId){
                        bFinded = true;
                        break;
                    }
                }
                // Only a record id that matches none of the current user's activities is marked
                // WS_APPROVED locally; when it matches, the stored state is left alone.
                if( !bFinded ){
                    MiLABXDataHandler.Database.setActivityState(recordId, MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED.ordinal());
                }

                MiLABXSharedPreferences.setIgnoreLastUpdate(context, true);
            } catch (Exception ex) {
                return null;
            }
        }
        return response;
    }

    /**
     * Queries the store with topic and language filters. page becomes start_index and end_index is
     * fixed at "1000". from_date comes from the last store update time saved under the key "-1".
     */
    static public MiLABXCodeAndDataResponse<JSONObject> store(Context context, String user_name, String password, int page, int  workbooks_per_page,List<String> topics,List<String> langs) {
        String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "getStoreWorkbooks.json";

        ParseManager gson = ParseManager.getInstance();
        MiLABXWorkbookStoreRequest wsr =  new MiLABXWorkbookStoreRequest();
        wsr.topic_filter = topics;
        wsr.language_filter = langs;
        wsr.end_index = "1000";
        wsr.start_index = String.valueOf(page);
        int user_id = MiLABXDataHandler.Database.getUserId(user_name,password);
        Date db_time = new Date(MiLABXSharedPreferences.getLastStoreUpdateTime(context, String.valueOf(-1)));

        wsr.from_date = AppUtils.getDate(db_time);

        MiLABXHttpCodeAndStream responseStream = new MiLABXHttpCodeAndStream();
        try {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(serverName);
            // The headers come from the local user id matched by these credentials.
            MiLABXHttpUtil.inflateHeaders(context, httppost, user_id, false);
            try {
                // serialize store request and set to http post entity
                String strReq = gson.toJSON(wsr);
                httppost.setEntity(new ByteArrayEntity(strReq.getBytes()));
            } catch (Exception ex) {
            }
            // Any failure while executing or reading the response is caught below, which leaves
            // responseStream as constructed; the result is then built from those initial fields.
            HttpResponse response = httpclient.execute(httppost);
            responseStream.code  = response.getStatusLine().getStatusCode();
            responseStream.line = response.getStatusLine().getReasonPhrase();
            responseStream.inputStream  = new BufferedInputStream(response.getEntity().getContent());
        } catch (Exception ex) {
        }

        // Nothing in this method sets lastModifiedTime, so the response takes the stream object's
        // initial value.
        MiLABXCodeAndDataResponse<JSONObject> response = new MiLABXCodeAndDataResponse<JSONObject>(responseStream.lastModifiedTime);
        response.code = responseStream.code;
        if (response.code == HttpStatus.SC_OK) {
            response.json = StringUtils.streamToString(responseStream.inputStream);
            try {
                response.data = new JSONObject(response.json);
            } catch (Exception ex) {
                // A 200 body that does not parse gives null, the same outcome the other calls
                // reach with an early return.
                response = null;
            }
        }
        return response;
    }

    /**
     * Fetches a workgroup's content changed since that workgroup's own saved update time. The
     * request shape and reply handling match store(), but the headers are built from the workgroup
     * id instead of a user.
     */
    static public MiLABXCodeAndDataResponse<JSONObject> workgroupStore(Context context, String workgroup_id) {
        String serverName = MiLABXSharedPreferences.CURRENT_SERVER + "getWorkgroup.json";

        ParseManager parseManager = ParseManager.getInstance();
        MiLABXWorkgroupStoreRequest wsr =  new MiLABXWorkgroupStoreRequest();
        wsr.workgroup_id = workgroup_id;
        // The saved time is looked up under the workgroup id itself; a null id becomes the key
        // "null".
        Date db_time = new Date(MiLABXSharedPreferences.getLastWorkgroupUpdateTime(context, String.valueOf(workgroup_id)));
        wsr.from_date = AppUtils.getDate(db_time);

        MiLABXHttpCodeAndStream responseStream = new MiLABXHttpCodeAndStream();
        try {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(serverName);
            MiLABXHttpUtil.inflateHeadersForWorkgroup(context, httppost, workgroup_id, false);
            try {
                // serialize store request and set to http post entity
                String strReq = parseManager.toJSON(wsr);
                httppost.setEntity(new ByteArrayEntity(strReq.getBytes()));
            } catch (Exception ex) {
            }
            HttpResponse response = httpclient.execute(httppost);
            responseStream.code  = response.getStatusLine().getStatusCode();
            responseStream.line = response.getStatusLine().getReasonPhrase();
            responseStream.inputStream  = new BufferedInputStream(response.getEntity().getContent());
        } catch (Exception ex) {
        }

        MiLABXCodeAndDataResponse<JSONObject> response = new MiLABXCodeAndDataResponse<JSONObject>(responseStream.lastModifiedTime);
        response.code = responseStream.code;
        if (response.code == HttpStatus.SC_OK) {
            response.json = StringUtils.streamToString(responseStream.inputStream);
            try {
                response.data = new JSONObject(response.json);
            } catch (Exception ex) {
                response = null;
            }
        }
        return response;
    }
}
