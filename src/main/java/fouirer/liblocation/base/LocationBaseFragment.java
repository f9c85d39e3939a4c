package fouirer.liblocation.base;

import android.content.Intent;
import android.location.Location;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import fouirer.liblocation.configuration.LocationConfiguration;

import java.util.Map;

/**
 * A fragment that gets the device's location for its subclass: getLocation() asks for the
 * location permission when needed, asks the user to switch the location providers on when they
 * are off, then passes each fix from the GPS (or, failing that, the network) provider to
 * onLocationChanged. Failures come to onLocationFailed with a constants.FailType, and each step
 * to onProcessTypeChanged with a constants.ProcessType.
 */
public abstract class LocationBaseFragment extends Fragment {

    private LocationManager locationManager;

    /**
     * The launchers are registered in field initializers, that is, while the fragment is
     * constructed. AndroidX refuses registrations once the fragment has started.
     */
    final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

    final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> getLocationManager().onSettingsResult());

    public abstract LocationConfiguration getLocationConfiguration();

    public abstract void onLocationChanged(Location location);

    public abstract void onLocationFailed(int type);

    public abstract void onProcessTypeChanged(int processType);

    /**
     * The manager is created on first use, after construction, so the subclass can supply its
     * configuration by then.
     */
    public LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = new LocationManager(this, getLocationConfiguration());
        }
        return locationManager;
    }

    public void getLocation() {
        getLocationManager().get();
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        // Either fine or coarse access is enough to go on.
        getLocationManager().onPermissionResult(result.containsValue(Boolean.TRUE));
    }

    @Override
    public void onDestroy() {
        // This stops the updates and the timeout and dismisses any dialog, so no fix or timeout is
        // handled after destruction.
        if (locationManager != null) {
            locationManager.onDestroy();
        }
        super.onDestroy();
    }
}
