package fourier.milab.ui.server;

import android.content.Context;

import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;

import java.io.BufferedInputStream;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.protocol.HTTP;

/**
 * HTTP helpers of the server API: form posts, request headers and the mapping of HTTP status
 * codes to MiLABXServerErrors.
 */
public class MiLABXHttpUtil {

    /**
     * Digest of the last upload's X-WSSE header.
     */
    public static String sPasswordDigest = "";

    /**
     * When set, the next request that sends the user's last update time leaves it out once, so
     * the server answers in full (set after switching servers).
     */
    public static boolean ignoreLastModifyDate = false;

    private static final String HTTP_HEADER_ACCEPT = "Accept";
    private static final String ACCEPT_JSON = "application/json";

    /**
     * Posts the form fields URL-encoded. The returned object is never null: a request that could
     * not be made keeps code 0 and no stream.
     *
     * @param localUserId local id of the user whose last update time goes into If-Modified-Since
     * @param sendLastModified whether the user's last update time is sent
     */
    public static MiLABXHttpCodeAndStream post(Context context, String url, List<NameValuePair> formData, int localUserId, boolean sendLastModified) {
        // Created before the try, so any failure below still returns this object with whatever
        // fields were already filled in.
        MiLABXHttpCodeAndStream result = new MiLABXHttpCodeAndStream();
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            // Headers go on before execute. inflateHeaders may clear the ignore flags here, even
            // if the request then fails.
            inflateHeaders(context, httppost, localUserId, sendLastModified);
            // Field values are sent as percent-escaped UTF-8 bytes.
            httppost.setEntity(new UrlEncodedFormEntity(formData, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            result.code = response.getStatusLine().getStatusCode();
            result.line = response.getStatusLine().getReasonPhrase();
            // 0 when the answer has no Last-Modified header or its value cannot be read as a date.
            result.lastModifiedTime = lastModifiedOf(response);
            // An answer without an entity, such as a 304, leaves inputStream null, so callers must
            // check it.
            if (response.getEntity() != null) {
                // This stream is not closed here; the caller reads it and closes it.
                result.inputStream = new BufferedInputStream(response.getEntity().getContent());
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Adds the common headers. With sendLastModified the user's stored last update time goes out
     * as If-Modified-Since unless one of the ignore flags is set; those flags are then cleared.
     */
    public static void inflateHeaders(Context context, HttpPost httppost, int localUserId, boolean sendLastModified) {
        httppost.setHeader(HTTP_HEADER_ACCEPT, ACCEPT_JSON);
        if (!sendLastModified) {
            return;
        }
        // Either the in-memory flag or the stored preference turns the If-Modified-Since header
        // off, for this one request only.
        boolean ignore = ignoreLastModifyDate || MiLABXSharedPreferences.getIgnoreLastUpdate(context);
        // A negative local id skips the lookup, and then no header is sent.
        if (!ignore && localUserId >= 0) {
            long lastUpdateTime = MiLABXDataHandler.Database.getUserLastUpdateTime(localUserId);
            // 0 or less means no stored time, so no header goes out and the server answers in
            // full.
            if (lastUpdateTime > 0) {
                // formatDate writes the RFC 1123 GMT date form that HTTP headers use.
                httppost.setHeader(MiLABXServerAPI.HTTP_HEADER_IF_MODIFIED_SINCE, DateUtils.formatDate(new Date(lastUpdateTime)));
            }
        }
        // Both flags are cleared together after one use, so only one request goes without the
        // stored time.
        if (ignore) {
            ignoreLastModifyDate = false;
            MiLABXSharedPreferences.setIgnoreLastUpdate(context, false);
        }
    }

    /**
     * Adds the common headers of a workgroup request. With sendLastModified the workgroup's stored
     * update time goes out as If-Modified-Since unless ignoreLastModifyDate is set.
     */
    public static void inflateHeadersForWorkgroup(Context context, HttpPost httppost, String workgroupId, boolean sendLastModified) {
        httppost.setHeader(HTTP_HEADER_ACCEPT, ACCEPT_JSON);
        // Unlike inflateHeaders, this only reads ignoreLastModifyDate and never clears it. The
        // flag keeps the header off here until inflateHeaders clears it.
        if (sendLastModified && !ignoreLastModifyDate) {
            long lastUpdateTime = MiLABXSharedPreferences.getLastWorkgroupUpdateTime(context, workgroupId);
            if (lastUpdateTime > 0) {
                httppost.setHeader(MiLABXServerAPI.HTTP_HEADER_IF_MODIFIED_SINCE, DateUtils.formatDate(new Date(lastUpdateTime)));
            }
        }
    }

    /**
     * Maps an HTTP status other than 200 to an error value.
     */
    public static MiLABXServerErrors translateHttpServerErrorCode(int httpCode) {
        // Request and gateway timeouts both map to REQUEST_TIMEOUT. Any status not listed becomes
        // HTTP_ERROR_NOT_HANDLED.
        switch (httpCode) {
            case HttpStatus.SC_OK:
                return MiLABXServerErrors.ERROR_OK;
            case HttpStatus.SC_NOT_MODIFIED:
                return MiLABXServerErrors.NOT_MODIFIED;
            case HttpStatus.SC_BAD_REQUEST:
                return MiLABXServerErrors.BAD_REQUEST;
            case HttpStatus.SC_UNAUTHORIZED:
                return MiLABXServerErrors.UNAUTHORIZED;
            case HttpStatus.SC_FORBIDDEN:
                return MiLABXServerErrors.FORBIDDEN;
            case HttpStatus.SC_NOT_FOUND:
                return MiLABXServerErrors.NOT_FOUND;
            case HttpStatus.SC_REQUEST_TIMEOUT:
            case HttpStatus.SC_GATEWAY_TIMEOUT:
                return MiLABXServerErrors.REQUEST_TIMEOUT;
            default:
                return MiLABXServerErrors.HTTP_ERROR_NOT_HANDLED;
        }
    }

    /**
     * The result of a form post that any JSON answer completes: ERROR_OK, NO_DATA for a 200 with
     * no JSON, the mapped HTTP error, or SERVER_ERROR_NOT_HANDLED when there was no answer.
     */
    public static MiLABXServerErrors errorsOf(MiLABXCodeAndDataResponse<?> response) {
        // Null means no answer came back at all, which is different from an error status.
        if (response == null) {
            return MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;
        }
        // A 200 counts as ERROR_OK only when data was parsed from it.
        if (response.code == HttpStatus.SC_OK) {
            return response.data != null ? MiLABXServerErrors.ERROR_OK : MiLABXServerErrors.NO_DATA;
        }
        return translateHttpServerErrorCode(response.code);
    }

    /**
     * Milliseconds since the epoch from the first Last-Modified header, or 0 when it is missing or
     * cannot be parsed.
     */
    private static long lastModifiedOf(HttpResponse response) {
        Header header = response.getFirstHeader(MiLABXServerAPI.HTTP_HEADER_LAST_MODIFIED);
        if (header == null) {
            return 0;
        }
        Date date = DateUtils.parseDate(header.getValue());
        return date == null ? 0 : date.getTime();
    }
}
