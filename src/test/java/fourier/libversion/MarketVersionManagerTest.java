/*
 * Checks the update prompt for an installed sibling app against a store page served by a local
 * HttpServer. The test points MarketVersionManager's static page URL at that server and installs a
 * fake package at version 2.9.0. For each store version, it then clears the dialog record, runs
 * checkForUpdates and reads the latest AlertDialog. The Before method makes AsyncTask work run in
 * the calling thread, and the After method undoes that and stops the server.
 */
package fourier.libversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarketVersionManagerTest {

    /**
     * Kept in a field so stopServer can shut it down even when the test fails.
     */
    private HttpServer server;

    @Before
    public void runBackgroundWorkInPlace() {
        // AsyncTask work runs in the calling thread, so a check started by the test does not wait
        // on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        ShadowPausedAsyncTask.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The store page (served here on this machine) lists a version for the installed 2.9.0; only a
     * newer one brings up the update dialog.
     */
    @Test
    public void updateIsOfferedOnlyForANewerStoreVersion() throws Exception {
        AtomicReference<String> storeVersion = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/details", exchange -> {
            // Only the installed sibling app's page names a version.
            boolean known = exchange.getRequestURI().getQuery().contains("id=" + MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME + "&");
            // The version sits in the span after the "Current Version" label, and every other page
            // has no version at all.
            String info = known ? "<div><span>Current Version</span><span>" + storeVersion.get() + "</span></div>" : "";
            byte[] page = ("<html><body>" + info + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count of the page.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        // This static URL stays in effect for every later check in the same process.
        MarketVersionManager.marketPageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/details?id=";

        Application application = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME;
        installed.versionName = "2.9.0";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.nonLocalizedLabel = "Einstein World";
        shadowOf(application.getPackageManager()).installPackage(installed);

        // Equal and older store versions bring no dialog. 2.8.12 and 2.10.0 against 2.9.0 show
        // that versions compare part by part as numbers, not as strings.
        assertNull(offeredUpdate(application, storeVersion, "2.9.0"));
        assertNull(offeredUpdate(application, storeVersion, "2.8.12"));
        AlertDialog dialog = offeredUpdate(application, storeVersion, "2.10.0");
        assertTrue(dialog.isShowing());
        // The message is the format string filled with the store version and then the app label.
        assertEquals(String.format(application.getString(R.string.message_format_for_installed_app_update), "2.10.0", "Einstein World"),
                shadowOf(dialog).getMessage().toString());
    }

    private static AlertDialog offeredUpdate(Application application, AtomicReference<String> storeVersion, String version) {
        // Clears the dialog record, so a null result means this call showed no dialog.
        ShadowDialog.reset();
        storeVersion.set(version);
        MarketVersionManager.shareInstance().checkForUpdates(application);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
