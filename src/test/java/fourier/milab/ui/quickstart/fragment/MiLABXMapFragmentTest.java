/*
 * Checks that a GPS run started from the quickstart screen draws its track on the map pane.
 * startAGpsRunOnTheMap grants location permissions and connects a StandInLab, then picks the
 * tablet's GPS at one sample a second and starts the run. reportFix then advances the main
 * looper's clock a little over one second and feeds one GPS fix. map() digs the GoogleMap out of
 * the map pane so the tests can read its polylines and map type. The order matters: permissions,
 * the GPS feature and the lab must be in place before the activity is built.
 */
package fourier.milab.ui.quickstart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.StandInLab;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The two shadows in Config replace the platform's USB manager and device connection in every test
 * of this class, which the StandInLab connection goes through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public class MiLABXMapFragmentTest {

    // Set by startAGpsRunOnTheMap and unplugged after each test; it stays null if a test fails
    // before connect runs, hence the null check below.
    private StandInLab lab;

    @After
    public void unplug() {
        if (lab != null)
            lab.unplug();
    }

    @Test
    public void aRunWithTheGpsSensorDrawsItsTrackOnTheMap() {
        MiLABXQSMainActivity host = startAGpsRunOnTheMap();
        // Each pass moves the latitude up by 0.001 degrees, so i = 0, 1, 2 gives 32.1, 32.101 and
        // 32.102.
        for (int i = 0; i < 3; i++) {
            // fixes 111 m apart, a second apart
            reportFix(host, 32.1 + i * 0.001);
        }

        GoogleMap map = map(host);
        // A single polyline holds the whole run; a second one would mean the track had been split.
        List<Polyline> track = map.getPolylines();
        assertEquals(1, track.size());
        List<LatLng> points = track.get(0).getPoints();
        assertEquals(3, points.size());
        // The 1e-9 tolerance absorbs floating-point error: 32.1 + 2 * 0.001 need not equal the
        // literal 32.102 exactly.
        assertEquals(32.1, points.get(0).latitude, 1e-9);
        assertEquals(32.102, points.get(2).latitude, 1e-9);

        // the map button shows the map types; satellite is chosen
        host.findViewById(R.id.map_tools_button).performClick();
        host.findViewById(R.id.map_satelite_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void theTrackStaysOnTheMapAfterTheRunWhileTheGpsGoesOnReporting() {
        MiLABXQSMainActivity host = startAGpsRunOnTheMap();
        for (int i = 0; i < 4; i++) {
            // three fixes 111 m apart during the run, the fourth after it was stopped
            if (i == 3) {
                // Pressing the run button a second time stops the run, and the wait makes sure it
                // has stopped before the fourth fix at 32.103 arrives.
                host.findViewById(R.id.imageButton_ExperimentRun).performClick();
                assertTrue(Pump.until(() -> !MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning(), 5000));
            }
            reportFix(host, 32.1 + i * 0.001);
        }

        GoogleMap map = map(host);
        List<Polyline> track = map.getPolylines();
        assertEquals(1, track.size());
        // Three points ending at 32.102 show that the fix reported after the stop was not
        // appended, while the earlier track was kept.
        assertEquals(3, track.get(0).getPoints().size());
        assertEquals(32.102, track.get(0).getPoints().get(2).latitude, 1e-9);
    }

    /** Starts the lab with the tablet's GPS selected (one fix a second for ten minutes), shows the map and runs. */
    private MiLABXQSMainActivity startAGpsRunOnTheMap() {
        Application app = ApplicationProvider.getApplicationContext();
        // Without both location permissions and the GPS system feature, the app would have no
        // tablet GPS to select.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // The lab is connected before the activity is built, so the activity starts up with a
        // connected logger.
        lab = new StandInLab().connect();

        MiLABXQSMainActivity host = Robolectric.buildActivity(MiLABXQSMainActivity.class).setup().get();
        // the tablet's GPS, latitude and longitude
        LoggerEventHandler.sharedInstance().selectSensor(EnumSensors.DEVICE_INTERNAL_LOCATION, -1, 0, 0);
        // The third argument goes from 0 to 1, so both channels of the same
        // DEVICE_INTERNAL_LOCATION sensor are selected.
        LoggerEventHandler.sharedInstance().selectSensor(EnumSensors.DEVICE_INTERNAL_LOCATION, -1, 1, 0);
        ExperimentSharedPreferences.sharedInstance().setRate(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        // 600 seconds at one sample a second allows up to 600 samples, far more than the few fixes
        // these tests report.
        ExperimentSharedPreferences.sharedInstance().setDuration(600);
        host.findViewById(R.id.imageButton_GpsView).performClick();
        host.findViewById(R.id.imageButton_ExperimentRun).performClick();
        // Polls for up to 5000 ms until the active experiment reports that it is running; the
        // tests assume a running experiment from here on.
        assertTrue(Pump.until(() -> MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning(), 5000));
        return host;
    }

    /** A second later, the tablet's GPS reports a fix at that latitude. */
    private static void reportFix(MiLABXQSMainActivity host, double latitude) {
        LocationManager locations = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // Idling 1100 ms, just over the one-second rate, puts each fix in a new sample period
        // rather than the same one as the last fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(34.8);
        // The wall time and the elapsed-realtime stamp are both read after the looper's clock has
        // advanced, so each fix is newer than the one before.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Longitude stays at 34.8, so only the latitude tells the track's points apart.
        shadowOf(locations).simulateLocation(fix);
        // Runs the work the location update posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in map the run's map pane shows. */
    private static GoogleMap map(MiLABXQSMainActivity host) {
        MiLABXMapFragment pane = null;
        // Walks each MiLABXQSContentFragment's child fragments to find the map pane; if none is
        // found, pane stays null and the next line throws.
        for (Fragment page : host.getSupportFragmentManager().getFragments())
            if (page instanceof MiLABXQSContentFragment)
                for (Fragment child : page.getChildFragmentManager().getFragments())
                    if (child instanceof MiLABXMapFragment)
                        pane = (MiLABXMapFragment) child;
        SupportMapFragment support = (SupportMapFragment) pane.getChildFragmentManager().findFragmentById(R.id.map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The AtomicReference gives the method reference somewhere to store the map, since a
        // lambda cannot assign a local variable.
        support.getMapAsync(map::set);
        // Idling the main looper lets a map callback posted there run before the reference is
        // read; otherwise get() could still return null.
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }
}
