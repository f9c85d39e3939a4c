/*
 * Starts the Robolectric application with its promo and server URLs taken from system properties
 * set before any test runs, and checks what the start leaves in place. A local HttpServer answers
 * the promo path with status 500, so the second test goes down the failure path. There it expects
 * an empty cached list and an error callback. The properties are cleared and the server stopped
 * after the class.
 */
package fourier.milab.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.promo.MiLABXPromoItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * The application's start, with the promo and workbook server settings pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MiLABXApplicationTest {

    /**
     * Static because the static BeforeClass and AfterClass methods share it.
     */
    private static HttpServer sPromoServer;
    /**
     * Nothing listens at this address; the test only checks that the value is kept as
     * CURRENT_SERVER.
     */
    private static final String SERVER_URL = "http://localhost:8089/api/v1/";

    @BeforeClass
    public static void pointTheSettingsAtThisMachine() throws Exception {
        // The promo endpoint answers with a server error.
        sPromoServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sPromoServer.createContext("/promo.json", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        sPromoServer.start();
        // Set in BeforeClass, ahead of each test's application start, so the start reads these
        // values.
        System.setProperty(MiLABXApplication.PROMO_URL_PROPERTY, "http://localhost:" + sPromoServer.getAddress().getPort() + "/promo.json");
        System.setProperty(MiLABXApplication.SERVER_URL_PROPERTY, SERVER_URL);
    }

    @AfterClass
    public static void clearTheSettings() {
        System.clearProperty(MiLABXApplication.PROMO_URL_PROPERTY);
        System.clearProperty(MiLABXApplication.SERVER_URL_PROPERTY);
        sPromoServer.stop(0);
    }

    @Test
    public void startSetsUpDataHandlerPrefsStorageAndServer() {
        MiLABXApplication app = MiLABXApplication.sharedInstance();
        // sharedInstance is expected to be the very object the test context provides.
        assertSame(ApplicationProvider.getApplicationContext(), app);

        // data handler: the database and the active experiment are there
        Cursor experiments = MiLABXDataHandler.Database.getAllExperiments();
        assertNotNull(experiments);
        // A fresh database has no experiments, yet an active experiment is still expected to
        // exist.
        assertEquals(0, experiments.getCount());
        experiments.close();
        assertNotNull(MiLABXDataHandler.AppData.getActiveExperiment());

        // prefs: language, measurements, and a guest flag to read
        assertNotNull(Language.sSelectedLanguage);
        // Fourteen measurement preference entries are expected by default.
        assertEquals(14, MiLABXSharedPreferences.measurementPrefs(app, false).size());
        assertFalse(MiLABXSharedPreferences.getLoginAsGuest(app));

        // storage path and server
        assertNotNull(MiLABXSharedPreferences.LOCAL_STORAGE_PATH);
        assertTrue(MiLABXSharedPreferences.LOCAL_STORAGE_PATH.endsWith(File.separator + "milabx"));
        assertTrue(new File(MiLABXSharedPreferences.LOCAL_STORAGE_PATH).isAbsolute());
        // The property value is stored as CURRENT_SERVER, while getCurrentServer(app) returns a
        // different fixed address, so the two are checked separately.
        assertEquals(SERVER_URL, MiLABXSharedPreferences.CURRENT_SERVER);
        assertEquals("https://api-server.labserver.example/api/v1/", MiLABXSharedPreferences.getCurrentServer(app));
    }

    @Test
    public void aFailedPromoFetchIsCachedAsEmptyAndReported() throws Exception {
        MiLABXApplication app = MiLABXApplication.sharedInstance();
        // A one-slot array lets the anonymous listener record the callback.
        final boolean[] reported = new boolean[1];
        app.setPromoDataListener(new MiLABXApplication.PromoDataListener() {
            @Override
            public void onPromoDataReady(List<MiLABXPromoItem> promoItems) {
            }

            @Override
            public void onPromoDataError() {
                reported[0] = true;
            }
        });
        // The fetch finishes off the test thread, so this loop polls for up to 10 seconds and
        // idles the main looper between waits so posted results are delivered.
        long deadline = System.currentTimeMillis() + 10000;
        while (app.getCachedPromoItems() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A failed fetch caches an empty list rather than null, which is also what ends the loop.
        assertNotNull(app.getCachedPromoItems());
        assertTrue(app.getCachedPromoItems().isEmpty());
        assertTrue(reported[0]);
    }
}
