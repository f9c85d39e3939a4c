/*
 * Runs a Robolectric test in which a fragment subclass is attached to an activity, the
 * fine-location permission is granted and the GPS provider is enabled, and then a location request
 * is answered with a GPS fix simulated through the shadow location manager. MapPane stores each
 * fix it receives in locations and each status callback in steps. The test checks three things:
 * the fix arrives once with its coordinates, exactly one process-type change is reported, and the
 * manager ends up neither waiting nor showing a dialog.
 */
package fouirer.liblocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import fouirer.liblocation.base.LocationBaseFragment;
import fouirer.liblocation.configuration.Configurations;
import fouirer.liblocation.configuration.LocationConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationBaseFragmentTest {

    /**
     * Records callbacks instead of acting on them, so the test can assert on what the base
     * fragment delivered and in what order.
     */
    public static class MapPane extends LocationBaseFragment {
        final List<Location> locations = new ArrayList<>();
        final List<Integer> steps = new ArrayList<>();

        @Override
        public LocationConfiguration getLocationConfiguration() {
            // Uses the library's default configuration; the two strings are the texts its dialogs
            // would show.
            return Configurations.defaultConfiguration("Location is needed for the map", "Please turn GPS on");
        }

        @Override
        public void onLocationChanged(Location location) {
            locations.add(location);
        }

        @Override
        public void onLocationFailed(int type) {
            // Failures go into the same list as process types, shifted below -100, so a failure of
            // type 2 appears as -102 and can be told apart when asserting on steps.
            steps.add(-100 - type);
        }

        @Override
        public void onProcessTypeChanged(int processType) {
            steps.add(processType);
        }
    }

    @Test
    public void fixFromTheGpsProviderReachesTheSubclass() {
        Application application = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // Permission and provider state are set on the shadows before the request so the request
        // sees a device that is ready to supply GPS fixes.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager system = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapPane pane = new MapPane();
        // commitNow attaches the fragment synchronously, so it already has its activity when
        // getLocation runs on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(pane, "map").commitNow();

        pane.getLocation();
        assertTrue(pane.getLocationManager().isWaitingForLocation());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.1);
        fix.setLongitude(34.8);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to the registered listeners; idling the main looper then
        // runs any posted work before the assertions.
        shadowOf(system).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pane.locations.size());
        assertEquals(32.1, pane.locations.get(0).getLatitude(), 1e-9);
        assertEquals(34.8, pane.locations.get(0).getLongitude(), 1e-9);
        // Only the single process-type value 3 appears, which means no failure entry was recorded.
        assertEquals(List.of(3), pane.steps);
        assertFalse(pane.getLocationManager().isWaitingForLocation());
        assertFalse(pane.getLocationManager().isAnyDialogShowing());
    }
}
