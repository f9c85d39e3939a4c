/*
 * Checks, without any screen, how server answers are turned into database rows and how a partly
 * downloaded workbook file is completed. Answers are built as JSON envelopes of state, error_code,
 * error and data and handed to the shared MiLABXJsonResponseParser, and the outcome is read back
 * through MiLABXDataHandler.Database. The download cases write a partial local file, give
 * MiLABXDownloadManager a parameter set holding its length and a stored Last-Modified time, then
 * pump the main looper through waitFor until the listener reports the end. The running server and
 * the reset before each test come from WorkbookServerTestSupport.
 */
package fourier.milab.ui.workbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.server.MiLABXJsonResponseParser;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadFileParams;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the workbook jobs rest on: how server answers are parsed, and how a workbook file
 * download resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkbookServerRulesTest extends WorkbookServerTestSupport {

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The parser is the shared instance, and loginErrorText is a static field of its class, so it
     * holds whatever text the last login parse left there.
     */
    private final MiLABXJsonResponseParser parser = MiLABXJsonResponseParser.getInstance();

    /**
     * Takes state as an Object so the same answer can carry the number 1 or the string "1". When
     * error is null the "error" key is left out altogether, which is not the same as an empty
     * string: a missing key is expected to make the answer malformed.
     */
    private static JSONObject envelope(Object state, String errorCode, String error, Object data) throws Exception {
        JSONObject o = new JSONObject().put("state", state).put("error_code", errorCode).put("data", data);
        return error == null ? o : o.put("error", error);
    }

    /**
     * A minimal store entry. A null amVersion leaves am_package_version out entirely, which covers
     * a package that names no version.
     */
    private static JSONObject storePackage(String id, String amVersion) throws Exception {
        JSONObject p = new JSONObject().put("id", id).put("name", "Workbook " + id).put("version", "1.0")
                .put("category_code", "4").put("language_code", "en");
        return amVersion == null ? p : p.put("am_package_version", amVersion);
    }

    /**
     * A negative record id from the lookup by server id means no local row exists for that
     * package.
     */
    private static boolean stored(String id) {
        return MiLABXDataHandler.Database.getActivityRecordIdByIdOnServerId(id) >= 0;
    }

    @Test
    public void storeSkipsUnsupportedPackageVersionsAndRemovesDeletedPackages() throws Exception {
        // Cleared first, so that finding it true after the parse shows that this parse set it.
        MiLABXSharedPreferences.sShowUpgradeApkMsg = false;
        // Keyed "0" to "3" in an object rather than an array. Only 7001, at version 2.2, is
        // expected to be kept; the 2.3, missing and 0.0 versions are all skipped.
        JSONObject data = new JSONObject()
                .put("0", storePackage("7001", "2.2"))
                .put("1", storePackage("7002", "2.3"))
                .put("2", storePackage("7003", null))
                .put("3", storePackage("7004", "0.0"));

        assertEquals(MiLABXServerErrors.ERROR_OK, parser.parseStoreData(context, envelope(1, "", "", data), 4, new ArrayList<>()));
        assertTrue(stored("7001"));
        assertTrue(!stored("7002") && !stored("7003") && !stored("7004"));
        assertTrue(MiLABXSharedPreferences.sShowUpgradeApkMsg);

        // A later answer that carries only the id and deleted true is expected to remove the row
        // that the first parse stored.
        JSONObject deleted = new JSONObject().put("0", new JSONObject().put("id", "7001").put("deleted", true));
        assertEquals(MiLABXServerErrors.ERROR_OK, parser.parseStoreData(context, envelope(1, "", "", deleted), 1, new ArrayList<>()));
        assertTrue(!stored("7001"));
    }

    @Test
    public void loginAnswerStateAndErrorCodes() throws Exception {
        JSONObject data = new JSONObject().put("user", new JSONObject().put("user_id", 77).put("reviewer", 0).put("max_upload_file", 3));

        // State 0 with code 1002 is a failed password, and the server's own text is kept in
        // loginErrorText.
        assertEquals(MiLABXServerErrors.AUTHENTICATION_FAILED, parser.parseUserLogin(context, envelope(0, "1002", "Wrong password", data), 0, "ann", "pw1234"));
        assertEquals("Wrong password", MiLABXJsonResponseParser.loginErrorText);
        // State given as the string "0" is read the same as the number 0; code 1006 maps to
        // LOGIN_DENIED.
        assertEquals(MiLABXServerErrors.LOGIN_DENIED, parser.parseUserLogin(context, envelope("0", "1006", "", data), 0, "ann", "pw1234"));
        // The error code is checked even when state reports success: state 1 with code 1001 still
        // gives GENERIC_SYSTEM.
        assertEquals(MiLABXServerErrors.GENERIC_SYSTEM, parser.parseUserLogin(context, envelope(1, "1001", "", data), 0, "ann", "pw1234"));
        // A code the parser does not map, here 1003, gives SERVER_ERROR_NOT_HANDLED rather than a
        // generic failure.
        assertEquals(MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED, parser.parseUserLogin(context, envelope(0, "1003", "", data), 0, "ann", "pw1234"));
        // A code that is not a number gives MALFORMED_RESPONSE.
        assertEquals(MiLABXServerErrors.MALFORMED_RESPONSE, parser.parseUserLogin(context, envelope(1, "none", "", data), 0, "ann", "pw1234"));
        // State 1 with an empty code, but no error key at all, is malformed as well.
        assertEquals(MiLABXServerErrors.MALFORMED_RESPONSE, parser.parseUserLogin(context, envelope(1, "", null, data), 0, "ann", "pw1234"));
        // a refusal without a user object is still a refusal
        assertEquals(MiLABXServerErrors.AUTHENTICATION_FAILED, parser.parseUserLogin(context, envelope(0, "1002", "Wrong password", new JSONObject()), 0, "ann", "pw1234"));
        // After every refusal above, no local user exists for this name and password; -1 is the
        // lookup's not-found value.
        assertEquals(-1, MiLABXDataHandler.Database.getUserId("ann", "pw1234"));

        // Only this successful answer creates the local user, and it records the server's user_id
        // of 77 against it.
        assertEquals(MiLABXServerErrors.ERROR_OK, parser.parseUserLogin(context, envelope("1", "", "", data), 0, "ann", "pw1234"));
        int userId = MiLABXDataHandler.Database.getUserId("ann", "pw1234");
        assertTrue(userId >= 0);
        assertEquals(77, MiLABXDataHandler.Database.getUserIdOnServer(userId));
    }

    @Test
    public void userPackagesSkipNonPackagesAndADeletedPackage() throws Exception {
        JSONObject user = new JSONObject().put("user", new JSONObject().put("user_id", 78).put("reviewer", 0).put("max_upload_file", 3));
        // The topics parse needs a local user id, so bob is signed in through a successful login
        // answer first.
        assertEquals(MiLABXServerErrors.ERROR_OK, parser.parseUserLogin(context, envelope(1, "", "", user), 0, "bob", "pw1234"));
        int userId = MiLABXDataHandler.Database.getUserId("bob", "pw1234");

        // In order: 7101 is an activity, 7102 has no activity_type, 7103 is a bare deleted entry,
        // and 7104 is an activity. Only 7101 and 7104 are expected to be stored, which also shows
        // that the deleted entry does not stop the loop before 7104.
        JSONArray activities = new JSONArray()
                .put(storePackage("7101", "2.2").put("activity_type", 1))
                .put(storePackage("7102", "2.2"))
                .put(new JSONObject().put("id", "7103").put("activity_type", 1).put("version", "1.0").put("deleted", true))
                .put(storePackage("7104", "2.2").put("activity_type", 1));
        JSONObject topic = new JSONObject().put("id", 4).put("title", "Biology").put("icon", "").put("nav_icon", "").put("activities", activities);
        // The answer has only a data key, with no state or error_code, and is still expected to
        // parse as ERROR_OK.
        JSONObject answer = new JSONObject().put("data", new JSONObject().put("topics", new JSONArray().put(topic)));

        assertEquals(MiLABXServerErrors.ERROR_OK, parser.parseTopicsData(context, answer, null, userId));
        assertTrue(stored("7101"));
        assertTrue(!stored("7102"));
        assertTrue(stored("7104"));
    }

    @Test
    public void archiveDownloadResumesOnlyWhileTheServerFileIsUnchanged() throws Exception {
        String url = server.hostUrl() + "/files/1001_resources.zip";
        // The bytes the server sends for the whole file, and its Last-Modified time, are what
        // every case is compared against.
        byte[] full = fetch(url);
        long lastModified = lastModified(url);
        // Sets up the expected resume: with a 1000-byte file, the local part is 500 bytes of value
        // 7, and the resumed file is those 500 bytes followed by bytes 500 to 999 of the server's
        // file.
        byte[] local = new byte[full.length / 2];
        Arrays.fill(local, (byte) 7);
        byte[] resumed = Arrays.copyOf(local, full.length);
        System.arraycopy(full, local.length, resumed, local.length, full.length - local.length);

        // With the stored time equal to the server's, only the tail is fetched and the local
        // prefix is kept.
        assertArrayEquals(resumed, download("resume", url, local, lastModified));
        // A stored time 60 s older than the server's means the file changed, so the whole file
        // replaces the local part.
        assertArrayEquals(full, download("changed", url, local, lastModified - 60000));
        // A local part 5 bytes longer than the server's file cannot be a prefix of it, so it is
        // replaced by the whole file.
        assertArrayEquals(full, download("longer", url, new byte[full.length + 5], lastModified));
    }

    @Test
    public void aWholeFileAnsweredToAResumeReplacesTheLocalPart() throws Exception {
        // a file server that ignores Range and always sends the whole file
        byte[] full = new byte[10000];
        // Bytes run through i mod 256, so any local 7s left in the result would not match.
        for (int i = 0; i < full.length; i++) full[i] = (byte) i;
        // A whole number of seconds: RFC 1123 dates carry only seconds, so the header read back
        // equals this value and the download sees the file as unchanged and asks to resume.
        long lastModified = 1700000000000L;
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
            // Status 200 with the full length, rather than a partial answer, so the client must
            // drop its local part instead of appending to it.
            exchange.sendResponseHeaders(200, full.length);
            exchange.getResponseBody().write(full);
            exchange.close();
        });
        plain.start();
        try {
            byte[] local = new byte[full.length / 2];
            Arrays.fill(local, (byte) 7);
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/plain.zip";
            assertArrayEquals(full, download("whole", url, local, lastModified));
        } finally {
            plain.stop(0);
        }
    }

    /**
     * The package id is also the file name, so each case uses its own id and the cases in one test
     * never share a file or a queue entry. The constructor's last argument is the local part's
     * length, the point a resume starts from.
     */
    private byte[] download(String packageId, String url, byte[] localPart, long storedLastModified) throws Exception {
        File dir = new File(context.getFilesDir(), "downloads");
        dir.mkdirs();
        File file = new File(dir, packageId + ".zip");
        Files.write(file.toPath(), localPart);

        MiLABXDownloadFileParams param = new MiLABXDownloadFileParams(-1, packageId, null, 800, url, dir.getAbsolutePath(), packageId,
                0, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive, localPart.length);
        param.setLastModDateOnDownloadServer(storedLastModified);
        MiLABXDownloadManager manager = MiLABXDownloadManager.sharedInstance();
        manager.addDownloadParamForPackage(packageId, param);
        // Only downloadDidFinished sets this flag, so an error or a pause leaves it false and the
        // wait ends in a timeout.
        AtomicBoolean finished = new AtomicBoolean(false);
        manager.startOrRestartDownloadTaskForWorkbook(packageId, new MiLABXDownloadManager.IMiLABXDownloadListener() {
            @Override
            public void downloadDidStarted(String id, AppUtils.EnumStoreFileTypes type, int total, int soFar) {
            }

            @Override
            public void downloadDidFinished(String id, AppUtils.EnumStoreFileTypes type, int total, int done, boolean didFinish) {
                finished.set(true);
            }

            @Override
            public void downloadDidError(String id, AppUtils.EnumStoreFileTypes type, int total, int done) {
            }

            @Override
            public void downloadDidProgress(String id, AppUtils.EnumStoreFileTypes type, int total, int done) {
            }

            @Override
            public void downloadDidPaused(String id, AppUtils.EnumStoreFileTypes type, int total, int done) {
            }

            @Override
            public void downloadDidResumed(String id, AppUtils.EnumStoreFileTypes type, int total, int done) {
            }
        });
        // waitFor keeps idling the main looper, so listener calls posted there can run while the
        // download thread works.
        waitFor("download of " + packageId, finished::get);
        return Files.readAllBytes(file.toPath());
    }
}
