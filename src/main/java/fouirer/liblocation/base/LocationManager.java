/*
 * Drives one location request for its fragment, with the waiting flag as the state every step
 * checks. get() checks the permission and, when it is missing, shows the rationale dialog or
 * starts the system request. Once the permission is granted, startLocating() delivers a recent
 * last known fix, or asks for updates from GPS, then network, or sends the user to the location
 * settings. Each update request arms a timeout that can fall back once from GPS to network. Every
 * path ends in deliver() or fail(), which both clear waiting, so results that come in later are
 * ignored.
 */
package fouirer.liblocation.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import fouirer.liblocation.configuration.LocationConfiguration;
import fouirer.liblocation.constants.FailType;
import fouirer.liblocation.constants.ProcessType;

/**
 * The work behind LocationBaseFragment.getLocation(): permission, providers, updates and the
 * wait for a fix.
 */
public class LocationManager {

    /**
     * Fine comes first because the rationale check looks only at PERMISSIONS[0]; hasPermission
     * accepts either entry.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final LocationBaseFragment fragment;
    private final LocationConfiguration configuration;
    /**
     * The timeout runs on the main looper, the same thread the listener callbacks use, so waiting
     * is only read and written on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until startLocating() runs; isEnabled and stopUpdates check for that.
     */
    private android.location.LocationManager system;
    /**
     * The provider last asked for updates; onTimeout reads it to decide whether a fallback is
     * still possible.
     */
    private String provider;
    private boolean waiting;
    private AlertDialog rationaleDialog;
    private AlertDialog providersDialog;

    /**
     * Only a fix matters here; a provider switched off during the wait simply runs into the
     * timeout.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Kept in a field so removeCallbacks can find the same Runnable instance that was posted.
     */
    private final Runnable timeout = this::onTimeout;

    LocationManager(LocationBaseFragment fragment, LocationConfiguration configuration) {
        this.fragment = fragment;
        this.configuration = configuration;
    }

    /**
     * True from getLocation() until the first fix or a failure.
     */
    public boolean isWaitingForLocation() {
        return waiting;
    }

    public boolean isAnyDialogShowing() {
        return (rationaleDialog != null && rationaleDialog.isShowing())
                || (providersDialog != null && providersDialog.isShowing());
    }

    void get() {
        Context context = fragment.getContext();
        if (context == null) {
            fail(FailType.VIEW_DETACHED);
            return;
        }
        // Set before the permission is asked, so that onPermissionResult and onSettingsResult do
        // not ignore the answer.
        waiting = true;
        if (hasPermission(context)) {
            startLocating();
            return;
        }
        fragment.onProcessTypeChanged(ProcessType.ASKING_PERMISSIONS);
        // OK on the rationale dialog starts the system request and Cancel fails with
        // PERMISSION_DENIED; without a configured message the request starts at once.
        if (fragment.shouldShowRequestPermissionRationale(PERMISSIONS[0]) && configuration.rationalMessage() != null) {
            rationaleDialog = new AlertDialog.Builder(context)
                    .setMessage(configuration.rationalMessage())
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> fragment.permissionLauncher.launch(PERMISSIONS))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> fail(FailType.PERMISSION_DENIED))
                    .show();
        } else {
            fragment.permissionLauncher.launch(PERMISSIONS);
        }
    }

    /**
     * granted is true when at least one of the two permissions was given, as LocationBaseFragment
     * works it out.
     */
    void onPermissionResult(boolean granted) {
        if (!waiting) {
            return;
        }
        if (granted) {
            startLocating();
        } else {
            fail(FailType.PERMISSION_DENIED);
        }
    }

    /**
     * The settings result code is ignored; only whether a provider is on now counts.
     */
    void onSettingsResult() {
        if (!waiting) {
            return;
        }
        if (isEnabled(android.location.LocationManager.GPS_PROVIDER) || isEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            startLocating();
        } else {
            fail(FailType.PROVIDERS_NOT_ACTIVATED);
        }
    }

    void onDestroy() {
        stopUpdates();
        // Cleared so that launcher results or dialog clicks that arrive after destruction do
        // nothing.
        waiting = false;
        if (rationaleDialog != null) {
            rationaleDialog.dismiss();
        }
        if (providersDialog != null) {
            providersDialog.dismiss();
        }
    }

    private boolean hasPermission(Context context) {
        for (String permission : PERMISSIONS) {
            // Coarse alone is enough, in which case only network fixes may come.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private void startLocating() {
        Context context = fragment.getContext();
        if (context == null) {
            fail(FailType.VIEW_DETACHED);
            return;
        }
        system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Fails here only when neither provider exists at all; providers that exist but are off
        // lead to the dialog below.
        if (system == null || (system.getProvider(android.location.LocationManager.GPS_PROVIDER) == null
                && system.getProvider(android.location.LocationManager.NETWORK_PROVIDER) == null)) {
            fail(FailType.NETWORK_NOT_AVAILABLE);
            return;
        }
        // With the default 60000 ms limit, a 30 s old fix is delivered at once, while a 90 s old
        // one is ignored.
        Location last = freshLastKnownLocation();
        if (last != null) {
            deliver(last);
            // When tracking, updates are still requested; deliver() has cleared waiting, so no
            // timeout is armed.
            if (!configuration.keepTracking()) {
                return;
            }
        }
        if (isEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            requestUpdates(android.location.LocationManager.GPS_PROVIDER);
        } else if (isEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            requestUpdates(android.location.LocationManager.NETWORK_PROVIDER);
        } else {
            askForProviders(context);
        }
    }

    private void askForProviders(Context context) {
        providersDialog = new AlertDialog.Builder(context)
                .setMessage(configuration.gpsMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        fragment.settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> fail(FailType.PROVIDERS_NOT_ACTIVATED))
                .show();
    }

    @SuppressWarnings("MissingPermission")
    private void requestUpdates(String newProvider) {
        // Removes the previous registration and timeout, so a switch from GPS to network leaves
        // only one active.
        stopUpdates();
        provider = newProvider;
        fragment.onProcessTypeChanged(android.location.LocationManager.GPS_PROVIDER.equals(newProvider)
                ? ProcessType.GETTING_LOCATION_FROM_GPS_PROVIDER
                : ProcessType.GETTING_LOCATION_FROM_NETWORK_PROVIDER);
        try {
            system.requestLocationUpdates(newProvider, configuration.requiredTimeInterval(),
                    configuration.requiredDistanceInterval(), listener, Looper.getMainLooper());
        } catch (SecurityException exception) {
            // A permission revoked between the check and this request also ends as
            // PERMISSION_DENIED.
            fail(FailType.PERMISSION_DENIED);
            return;
        }
        // Skipped when a fix was already delivered, so tracking after a fix runs without a
        // deadline.
        if (waiting) {
            handler.postDelayed(timeout, configuration.waitPeriod());
        }
    }

    private void onTimeout() {
        if (!waiting) {
            return;
        }
        // With the default 20 s: if GPS gives no fix and network is on, network gets another 20 s;
        // since provider is then network, the next timeout fails with TIMEOUT.
        if (android.location.LocationManager.GPS_PROVIDER.equals(provider)
                && isEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            requestUpdates(android.location.LocationManager.NETWORK_PROVIDER);
        } else {
            fail(FailType.TIMEOUT);
        }
    }

    private void deliver(Location location) {
        // Cleared first, so that a pending timeout, fallback or late permission result no longer
        // acts.
        waiting = false;
        handler.removeCallbacks(timeout);
        if (!configuration.keepTracking()) {
            stopUpdates();
        }
        // A fix is dropped when the fragment is not added, but the request still counts as
        // finished.
        if (fragment.isAdded()) {
            fragment.onLocationChanged(location);
        }
    }

    @SuppressWarnings("MissingPermission")
    private Location freshLastKnownLocation() {
        Location best = null;
        for (String name : new String[]{android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = system.getLastKnownLocation(name);
                // Keeps the newer fix of the two providers, by fix time.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // no such provider, or no permission for it
            }
        }
        // Age is measured against the wall clock, so a fix stamped in the future also passes.
        if (best != null && System.currentTimeMillis() - best.getTime() <= configuration.acceptableTimePeriod()) {
            return best;
        }
        return null;
    }

    private boolean isEnabled(String name) {
        try {
            // False when no location service has been obtained yet.
            return system != null && system.isProviderEnabled(name);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private void stopUpdates() {
        handler.removeCallbacks(timeout);
        if (system != null) {
            system.removeUpdates(listener);
        }
    }

    private void fail(int type) {
        // State is reset before the callback, so onLocationFailed may call getLocation() again and
        // start a new request.
        waiting = false;
        stopUpdates();
        fragment.onLocationFailed(type);
    }
}
