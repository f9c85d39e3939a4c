package fourier.milab.ui.workbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import workbookserver.WorkbookStandInServer;

/**
 * Runs the stand-in workbook server on localhost for a test class and points the app at it
 * through the settings the application reads at start.
 */
public abstract class WorkbookServerTestSupport {

    protected static WorkbookStandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WorkbookStandInServer.start(Files.newInputStream(Paths.get("stubs/workbookserver/seed.json")));
        System.setProperty(MiLABXApplication.SERVER_URL_PROPERTY, server.baseUrl());
        System.setProperty(MiLABXApplication.PROMO_URL_PROPERTY, server.promoUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MiLABXApplication.SERVER_URL_PROPERTY);
        System.clearProperty(MiLABXApplication.PROMO_URL_PROPERTY);
    }

    /**
     * Runs the main looper until the condition holds; background tasks go on meanwhile.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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

    protected static long lastModified(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getLastModified();
        } finally {
            c.disconnect();
        }
    }

    protected static boolean serverIsSet() {
        return server.baseUrl().equals(MiLABXSharedPreferences.CURRENT_SERVER);
    }
}
