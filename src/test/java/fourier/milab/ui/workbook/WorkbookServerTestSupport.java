/*
 * Base for the workbook test classes: one WorkbookStandInServer per class, seeded from
 * stubs/workbookserver/seed.json, with its URLs passed to the app as system properties and its
 * data reset before every test. waitFor and settle advance the Robolectric main looper in small
 * real-time steps while the app's real background threads run. fetch, post and lastModified call
 * the server over plain HTTP without going through the app.
 */
package fourier.milab.ui.workbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import workbookserver.WorkbookStandInServer;

/**
 * Runs the stand-in workbook server on localhost for a test class and points the app at it
 * through the settings the application reads at start.
 */
public abstract class WorkbookServerTestSupport {

    private static final long STEP_MILLIS = 20;

    /**
     * Shared by every test of a class: it is started once and only reset between tests.
     */
    protected static WorkbookStandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started, and the properties set, before any test builds the app, because the application
        // reads these settings when it starts.
        server = WorkbookStandInServer.start(Files.newInputStream(Paths.get("stubs/workbookserver/seed.json")));
        System.setProperty(MiLABXApplication.SERVER_URL_PROPERTY, server.baseUrl());
        System.setProperty(MiLABXApplication.PROMO_URL_PROPERTY, server.promoUrl());
    }

    /**
     * Each test starts from the seed's server, and is a new start of the app; but the download
     * manager is a singleton of the JVM, whose queue would still hold the files (and storage
     * folder) of the test before.
     */
    @Before
    public void freshState() throws Exception {
        server.reset();
        // Runs after the server reset, so no queued download from the previous test is carried
        // over into this one.
        MiLABXDownloadManager.sharedInstance().cleanupDownloadsQueue();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that a later test class does not point the app at a server that has been
        // stopped.
        System.clearProperty(MiLABXApplication.SERVER_URL_PROPERTY);
        System.clearProperty(MiLABXApplication.PROMO_URL_PROPERTY);
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; background
     * tasks go on meanwhile.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 20 s deadline. The condition is checked before the deadline, so a condition that holds
        // at the last step still passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets posts that are already due run before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Moves the looper clock by the same 20 ms that real time just moved, so delayed posts
            // fall due at the pace they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
    }

    /**
     * Lets the app's background tasks (downloads, loads) end while the screen still takes their
     * results, so none of them runs on into the next test. A task posts its result before its
     * thread is idle, so the main looper runs once more to take the last one.
     */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done only when no worker thread is busy and nothing is waiting in the queue.
        waitFor("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) != -1) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * A form post to the server, as another device would send it; the answer's text.
     */
    protected static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Turning on output makes the connection send a POST carrying the form body.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    protected static long lastModified(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only the headers are needed; getLastModified gives 0 when the answer has no
            // Last-Modified header.
            return c.getLastModified();
        } finally {
            c.disconnect();
        }
    }

    protected static boolean serverIsSet() {
        // True only when the app's current server is exactly this test server's base URL.
        return server.baseUrl().equals(MiLABXSharedPreferences.CURRENT_SERVER);
    }
}
