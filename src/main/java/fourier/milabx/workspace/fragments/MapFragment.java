/*
 * Shows a Google map inside the workspace. It tracks the device's own position and draws the
 * location data of the active experiment on that map. The fragment places a child map fragment and
 * waits for the map to be ready. When the map has loaded, it draws any stored route found in the
 * internal-location sensor branches of the active folder. Each location fix from the base class
 * goes first to MapPresenter. While a run records location data, the fix is added to a live blue
 * track; otherwise it only moves a blue "My Location" marker. The track, the route markers, the
 * two draggable cursors and the two sensor series are shared state. cleanMap clears all of it, and
 * it runs when the view is destroyed and when DataManager posts one of the experiment, folder or
 * branch notifications subscribed to in onCreate.
 */
package fourier.milabx.workspace.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talvatra.lab_mate.EnumSensors;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import fouirer.liblocation.base.LocationBaseFragment;
import fouirer.liblocation.configuration.Configurations;
import fouirer.liblocation.configuration.LocationConfiguration;

import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.SensorData;
import fourier.milabx.utils.SystemUtils;
import fourier.milabx.workspace.fragments.location.MapPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MapFragment extends LocationBaseFragment
        implements OnMapReadyCallback, MapPresenter.PresenterView {
    private static String TAG = "fourier.milabx.workspace.fragments.MapFragment";
    /**
     * Padding in pixels that setCamera2FitBounds passes to CameraUpdateFactory.newLatLngBounds, so
     * route points at the edge of the bounds are not drawn flush against the map border.
     */
    private static final int MAP_PADDING = 35;
    /**
     * Fixed zoom that setCameraPosition applies on every move, whatever zoom the user had chosen.
     */
    private static final int MAP_DEFAULT_ZOOM_LEVEL = 15;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Created in onCreateView. onLocationChanged, onLocationFailed and onProcessTypeChanged call
     * it without a null check, so it must be set before location callbacks arrive. onDestroyView
     * destroys it.
     */
    private MapPresenter mMapPresenter;

    private SupportMapFragment mSupportMapFragment = null;
    private FrameLayout mMapViewLayout = null;
    /**
     * Null until onMapReady runs. Most drawing paths check it, but setCursorsOnMap and resetMap
     * use it directly when they have a point to draw.
     */
    private GoogleMap mGoogleMap;
    /**
     * Last point appended to the live track by addLocationToMap. It is used for the duplicate and
     * 10-metre checks and by centerOnLastLocation. cleanMap does not reset it.
     */
    private Location mLastLocation;
    /**
     * Bounds of the last camera fit that did not throw. setCamera2FitBounds falls back to them
     * when it is called with null.
     */
    private LatLngBounds mLastSavedBounds;
    /**
     * Latest fix that arrived while the map existed. resetMap redraws the "My Location" marker at
     * this point after a clear.
     */
    private Location mMyLocation;
    /**
     * Cursor markers exist only after setCursorsOnMap is called with a non-null first point.
     * Dragging one snaps its position in mFirstCursorLatLng or mSecondCursorLatLng to the nearest
     * polyline vertex.
     */
    Marker mFirstCursorMarker;
    Marker mSecondCursorMarker;
    LatLng mFirstCursorLatLng;
    LatLng mSecondCursorLatLng;
    /**
     * Holds either the live track built by addLocationToMap or the stored route drawn by
     * fillPolyline. Null means the next live point starts a new line.
     */
    private Polyline mPolyline;
    /**
     * The blue marker redrawn on each fix while a stored route is shown, so that only this marker
     * is replaced and the route stays on the map.
     */
    private Marker mMyLocationMarker;

    /**
     * Route markers added by fillPolyline: the intermediate points plus the start and end markers.
     * cleanMap removes them from the map and empties the list.
     */
    ArrayList<Marker> mMarkers = new ArrayList<>();

    /**
     * Latitude and longitude series of the stored route. When both are non-null, a route is on
     * screen, so onLocationChanged neither clears the map nor moves the camera.
     */
    SensorData mLatSensorData = null;
    SensorData mLonSensorData = null;
    /**
     * Kept in a field so that a map type picked before the map is ready is applied later by
     * onMapReady.
     */
    int mMapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * Both parameters are ignored; the fragment is created with no arguments.
     */
    public static MapFragment newInstance(String param1, String param2) {
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes the observer fields below, one per notification name. Field initializers run
        // at construction, so none of these references is null here. Each pair registered here
        // must be removed in onDestroyView with the same name and the same instance, or the
        // fragment stays registered.
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorLoadFolderFromArchiveNotification.toString(), mObserver_ErrorLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            // The layout is inflated without a parent, and the button listeners below are looked
            // up inside it.
            mMapViewLayout = (FrameLayout) inflater.inflate(R.layout.fragment_map, null);
            // Reuses a map fragment already attached under R.id.map. Otherwise it creates one and
            // commits it with getFragmentManager(), which is not the child manager used for the
            // lookup.
            mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (mSupportMapFragment == null) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                mSupportMapFragment = SupportMapFragment.newInstance();
                fragmentTransaction.replace(R.id.map, mSupportMapFragment).commit();
            }
            // getMapAsync leads to onMapReady. The presenter is built before getLocation() so the
            // forwarded location callbacks find it set.
            if (mSupportMapFragment != null) {
                mSupportMapFragment.getMapAsync(this);
                mMapPresenter = new MapPresenter(this);
                getLocation();
            }
        } catch (Exception e) {
            // Any exception here returns no view, so none of the button listeners below are
            // attached.
            return null;
        }

        // Each map-type button stores its type and applies it at once if the map exists. If the
        // map does not exist yet, onMapReady applies the stored type later.
        mMapViewLayout.findViewById(R.id.map_road_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoogleMap != null) {
                    mMapType = GoogleMap.MAP_TYPE_NORMAL;
                    mGoogleMap.setMapType(mMapType);
                }
            }
        });
        mMapViewLayout.findViewById(R.id.map_hybrid_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoogleMap != null) {
                    mMapType = GoogleMap.MAP_TYPE_HYBRID;
                    mGoogleMap.setMapType(mMapType);
                }
            }
        });
        mMapViewLayout.findViewById(R.id.map_terria_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoogleMap != null) {
                    mMapType = GoogleMap.MAP_TYPE_TERRAIN;
                    mGoogleMap.setMapType(mMapType);
                }
            }
        });
        mMapViewLayout.findViewById(R.id.map_satelite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoogleMap != null) {
                    mMapType = GoogleMap.MAP_TYPE_SATELLITE;
                    mGoogleMap.setMapType(mMapType);
                }
            }
        });
        // Toggles the tools button's selected state. It then shows the four map-type buttons when
        // selected and removes them from layout (GONE) when not.
        mMapViewLayout.findViewById(R.id.map_tools_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Button) mMapViewLayout.findViewById(R.id.map_tools_button)).setSelected(!((Button) mMapViewLayout.findViewById(R.id.map_tools_button)).isSelected());
                if (((Button) mMapViewLayout.findViewById(R.id.map_tools_button)).isSelected()) {
                    mMapViewLayout.findViewById(R.id.map_satelite_button).setVisibility(View.VISIBLE);
                    mMapViewLayout.findViewById(R.id.map_terria_button).setVisibility(View.VISIBLE);
                    mMapViewLayout.findViewById(R.id.map_hybrid_button).setVisibility(View.VISIBLE);
                    mMapViewLayout.findViewById(R.id.map_road_button).setVisibility(View.VISIBLE);
                } else {
                    mMapViewLayout.findViewById(R.id.map_satelite_button).setVisibility(View.GONE);
                    mMapViewLayout.findViewById(R.id.map_terria_button).setVisibility(View.GONE);
                    mMapViewLayout.findViewById(R.id.map_hybrid_button).setVisibility(View.GONE);
                    mMapViewLayout.findViewById(R.id.map_road_button).setVisibility(View.GONE);
                }
            }
        });
        return mMapViewLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter may be null if onCreateView failed before creating it.
        if (mMapPresenter != null)
            mMapPresenter.destroy();

        // Mirrors the registrations in onCreate one for one.
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorLoadFolderFromArchiveNotification.toString(), mObserver_ErrorLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);

        // Removes markers, polyline, cursors and sensor series before the view goes away.
        cleanMap();
        SystemUtils.GC();
    }

    @Override
    public LocationConfiguration getLocationConfiguration() {
        // Returns the location library's default configuration, given the two prompt texts it
        // shows the user.
        return Configurations.defaultConfiguration("Gimme the permission!", "Would you mind to turn GPS on?");
    }

    /**
     * While a run records location data, each fix extends the track and the camera follows.
     * Otherwise the map is cleared to a single translucent blue "My Location" marker, or, while a
     * stored route is shown, only that marker is replaced.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The presenter gets every fix, even before the map is ready. Everything below is skipped
        // until onMapReady has stored the map.
        mMapPresenter.onLocationChanged(location);
        if (null != mGoogleMap) {
            mMyLocation = location;
            // Live mode needs both conditions. Example: a running experiment whose active folder
            // has no location data takes the else branch, and only the blue marker moves.
            if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() && DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getHasLocationData()) {
                addLocationToMap(location);
                setCameraPosition(location);
            } else {
                // With a stored route shown, only the previous blue marker is removed. With no
                // route, clear() wipes everything, including a live track left from an earlier
                // run.
                if (mLatSensorData != null && mLonSensorData != null) {
                    if (mMyLocationMarker != null)
                        mMyLocationMarker.remove();
                } else {
                    mGoogleMap.clear();
                }
                mMyLocationMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zIndex(2)
                        .title("My Location")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                        .alpha((float) 0.4)
                        .draggable(false));
                // The camera follows the device only when no stored route is shown, so it does not
                // move away from a route the user is viewing.
                if (mLatSensorData == null && mLonSensorData == null) {
                    setCameraPosition(location);
                }
            }
        }
    }

    private void setCameraPosition(Location location) {
        if ((null == mGoogleMap) || (null == location)) {
            return;
        }
        CameraPosition oldPos = mGoogleMap.getCameraPosition();

        // Keep the current tilt and bearing, move to the location at the default zoom
        CameraPosition pos = CameraPosition.builder(oldPos)
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(MAP_DEFAULT_ZOOM_LEVEL)
                .build();

        // Animates over 1000 ms with no completion callback.
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), 1000, null);
    }

    @Override
    public void onLocationFailed(int i) {
        mMapPresenter.onLocationFailed(i);
    }

    @Override
    public void onProcessTypeChanged(int i) {
        mMapPresenter.onProcessTypeChanged(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getLocationManager().isWaitingForLocation() && !getLocationManager().isAnyDialogShowing()) {
            displayProgress();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgress();
    }

    private void displayProgress() {
    }

    @Override
    public void dismissProgress() {
    }


    @Override
    public String getText() {
        return "";
    }

    @Override
    public void setText(String text) {
    }

    @Override
    public void updateProgress(String text) {
    }

    /**
     * Draws a stored route only when the active folder is not empty and getHasLocationData() is
     * false. It picks the branches whose sensor id matches the internal location sensor:
     * measurement index 0 supplies latitude and index 1 supplies longitude. If several branches
     * match, the last one of each index wins. The series stay in the fields even if the method
     * returns early.
     */
    private void fillPolyline() {
        if (!DataManager.sharedInstance().getActiveExperiment().getActiveFolder().isEmpty()) {
            List<LatLng> pathArray = new ArrayList<>();

            if (!DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getHasLocationData()) {

                for (DataBranch branch : DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches()) {
                    if (branch.getConnectedSensorParameters().getUserSensorId().getVal() == EnumSensors.DEVICE_INTERNAL_LOCATION.getVal()) {
                        if (branch.getMeasurementIndex() == 0)
                            mLatSensorData = branch.getData();
                        if (branch.getMeasurementIndex() == 1)
                            mLonSensorData = branch.getData();
                    }
                }

                if (mLonSensorData == null || mLatSensorData == null)
                    return;

                // Pairs samples up to the shorter series. For example, 5 latitudes and 4
                // longitudes give 4 points.
                int minData = Math.min(mLonSensorData.size(), mLatSensorData.size());

                LatLng prevLatLng = null;
                LatLng latLng;
                // Thins the path. The first point is always kept, and a later point is kept only
                // if it lies more than 10 m from the last kept point, because prevLatLng advances
                // only on kept points. Example: points 0, 6, 12 and 15 m along a line keep 0 and
                // 12; 6 is too close to 0 and 15 is 3 m from 12. The negated test also skips a NaN
                // distance.
                for (int i = 0; i < minData; i++) {
                    latLng = new LatLng(mLatSensorData.getYAt(i), mLonSensorData.getYAt(i));
                    if (prevLatLng == null) {
                        pathArray.add(latLng);
                    } else {
                        double dis = meterDistanceBetweenPoints((float) latLng.latitude, (float) latLng.longitude, (float) prevLatLng.latitude, (float) prevLatLng.longitude);
                        // Skip points closer than 10 meters to the last kept point
                        if (!(dis > 10))
                            continue;
                        pathArray.add(latLng);
                    }
                    prevLatLng = latLng;
                }

                // Empty only when minData is 0, since the first pair is always kept.
                if (pathArray.isEmpty())
                    return;

                // Adds a marker at every kept point except the first and last, which get the start
                // and end markers below. Three kept points give one intermediate marker. The title
                // shows three decimals in the default locale, for example [32.123, 34.568].
                for (int i = 0; i < pathArray.size(); i++) {
                    if (i == 0 || i == pathArray.size() - 1)
                        continue;
                    Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(pathArray.get(i))
                            .zIndex(2)
                            .title(String.format("[%.03f, %.03f]", pathArray.get(i).latitude, pathArray.get(i).longitude))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                            .alpha((float) 0.7)
                            .draggable(false));
                    mMarkers.add(marker);
                }

                PolylineOptions polylineOptions = new PolylineOptions().width(3).color(Color.BLUE);
                polylineOptions.addAll(pathArray);
                mPolyline = mGoogleMap.addPolyline(polylineOptions);

                // Red start and green end markers both go into mMarkers so that cleanMap removes
                // them. With a single kept point, both sit at the same position.
                mMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
                        .position(pathArray.get(0))
                        .zIndex(2)
                        .title("start")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .alpha((float) 0.4)
                        .draggable(false)));

                mMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
                        .position(pathArray.get(pathArray.size() - 1))
                        .zIndex(2)
                        .title("end")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                        .alpha((float) 0.4)
                        .draggable(false)));

                // Frames the full sensor series, not only the thinned points.
                centerMapViewOnRoute();
            }
        }
    }

    /**
     * Computes the distance by the spherical law of cosines. Degrees are turned into radians by
     * dividing by 180/π. cosAng is the dot product of the two unit vectors, that is, the cosine of
     * the central angle, and the angle is then scaled by a 6,366,000 m radius. Example: 0.001° of
     * latitude apart gives 1.745e-5 rad, about 111 m. The inputs are floats, and if rounding puts
     * cosAng above 1, Math.acos returns NaN.
     */
    private double meterDistanceBetweenPoints(float latFp, float lngFp, float latFp2,
                                              float lngFp2) {
        float pk = (float) (180.f / Math.PI);
        double latA = latFp / pk;
        double lonA = lngFp / pk;
        double latB = latFp2 / pk;
        double lonB = lngFp2 / pk;
        double cosAng = (Math.cos(latA) * Math.cos(lonA) * Math.cos(latB) * Math.cos(lonB)) +
                (Math.cos(latA) * Math.sin(lonA) * Math.cos(latB) * Math.sin(lonB)) +
                (Math.sin(latA) * Math.sin(latB));
        double ang = Math.acos(cosAng);
        double dist = 6366000 * ang;
        return dist;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The map is stored before the permission check, so onLocationChanged can draw on it even
        // when the setup below is skipped.
        mGoogleMap = googleMap;
        // Without both location permissions, checkPermissions asks for them and the map is left
        // unconfigured. No map-type, marker-drag or map-loaded listener is set, so fillPolyline is
        // not triggered.
        if (mGoogleMap == null || checkPermissions() == false)
            return;

        try {
            mGoogleMap.setMapType(mMapType);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            // Turning on the built-in location layer needs the location permission, so a
            // SecurityException from it is caught below.
            mGoogleMap.setMyLocationEnabled(true);

            mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                // Snaps a dragged cursor to the nearest vertex of the current polyline by a linear
                // scan over every point. The strict comparison keeps the earliest vertex on ties.
                // setCursorsOnMap then removes both cursor markers and creates new ones, so the
                // fields afterwards refer to the new markers. Drags of any other marker change
                // nothing.
                @Override
                public void onMarkerDrag(Marker marker) {
                    if (mPolyline == null)
                        return;
                    List<LatLng> latlngPoints = mPolyline.getPoints();

                    int nearLatLngIndex = 0;
                    double minDistanceInMeter = Double.MAX_VALUE;
                    double distanceInMeter;
                    for (int i = 0; i < latlngPoints.size(); i++) {
                        LatLng latlng = latlngPoints.get(i);
                        distanceInMeter = meterDistanceBetweenPoints((float) latlng.latitude,
                                (float) latlng.longitude,
                                (float) marker.getPosition().latitude,
                                (float) marker.getPosition().longitude);
                        if (minDistanceInMeter > distanceInMeter) {
                            minDistanceInMeter = distanceInMeter;
                            nearLatLngIndex = i;
                        }
                    }

                    LatLng latLng = latlngPoints.get(nearLatLngIndex);
                    if (marker.equals(mFirstCursorMarker)) {
                        mFirstCursorLatLng = latLng;
                        setCursorsOnMap(mFirstCursorLatLng, mSecondCursorLatLng);
                    } else if (marker.equals(mSecondCursorMarker)) {
                        mSecondCursorLatLng = latLng;
                        setCursorsOnMap(mFirstCursorLatLng, mSecondCursorLatLng);
                    }
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {

                }
            });
            mGoogleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                @Override
                public void onPolylineClick(Polyline polyline) {
                }
            });

            // The stored route is drawn only after the map has loaded, so the bounds fit in
            // centerMapViewOnRoute has a measured map to work with.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    fillPolyline();
                }
            });

            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });
        } catch (SecurityException ex) {
        }
    }

    /**
     * Removes everything drawn from stored or live data and nulls the sensor series, so
     * onLocationChanged goes back to clearing the map on each fix.
     */
    private void cleanMap() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
        if (mPolyline != null) {
            // Removes the old polyline, so addLocationToMap starts a new track.
            mPolyline.remove();
            mPolyline = null;
        }
        // The cursor fields are nulled before setCursorsOnMap(null, null), so that call removes
        // nothing and returns without touching mGoogleMap. clear() below removes the cursor
        // markers when a map exists.
        mFirstCursorLatLng = null;
        mSecondCursorLatLng = null;
        mFirstCursorMarker = null;
        mSecondCursorMarker = null;

        mLatSensorData = null;
        mLonSensorData = null;
        setCursorsOnMap(null, null);

        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
    }

    /**
     * Removes both existing cursors, then draws the first and, if given, the second, each as a
     * draggable violet marker. A null first point leaves no cursors and ignores second. A non-null
     * first point needs mGoogleMap to be set. Example title: (32.1234, 34.5678) gives "1st:
     * [32.123, 34.568]".
     */
    public void setCursorsOnMap(@Nullable LatLng first, @Nullable LatLng second) {
        if (mFirstCursorMarker != null) {
            mFirstCursorMarker.remove();
            mFirstCursorMarker = null;
        }
        if (mSecondCursorMarker != null) {
            mSecondCursorMarker.remove();
            mSecondCursorMarker = null;
        }
        if (first == null)
            return;

        mFirstCursorMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(first)
                .title("1st: " + String.format("[%.03f, %.03f]", first.latitude, first.longitude))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET))
                .alpha((float) 0.7)
                .draggable(true));

        if (second != null) {
            mSecondCursorMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(second)
                    .title("2nd: " + String.format("[%.03f, %.03f]", second.latitude, second.longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET))
                    .alpha((float) 0.7)
                    .draggable(true));
        }
    }

    /**
     * Appends a fix to the live track. It skips a fix equal to the last one and a fix less than 10
     * m from it. Example: from (32.0000, 34.0000), a move to (32.0001, 34.0000) is about 11 m and
     * is kept, while (32.00005, 34.0000) is about 5.6 m and is dropped.
     */
    public void addLocationToMap(Location loc) {
        if (mLastLocation == null || mLastLocation.getLatitude() != loc.getLatitude() ||
                mLastLocation.getLongitude() != loc.getLongitude()) {
            if (mLastLocation != null) {
                double distanceInMeter = meterDistanceBetweenPoints((float) mLastLocation.getLatitude(),
                        (float) mLastLocation.getLongitude(),
                        (float) loc.getLatitude(),
                        (float) loc.getLongitude());
                if (distanceInMeter < 10) {
                    return;
                }
            }
            LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
            PolylineOptions polylineOptions = new PolylineOptions().width(3).color(Color.BLUE);
            List<LatLng> currList = null;
            // The polyline is rebuilt from its existing points plus the new one on every call.
            // clear() then removes every marker and shape from the map before the rebuilt line is
            // added.
            if (mPolyline == null) {
                polylineOptions.add(location);
            } else {
                currList = mPolyline.getPoints();
                currList.add(location);
                polylineOptions.addAll(currList);
            }
            mGoogleMap.clear();
            mPolyline = mGoogleMap.addPolyline(polylineOptions);
            // Only the first point of a new track gets a red start marker. It is not added to
            // mMarkers, which is only emptied here.
            if (mPolyline.getPoints().size() == 1) {
                mMarkers.clear();
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                        .zIndex(2)
                        .title("start")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .alpha((float) 0.4)
                        .draggable(false));
            }

            // Updated only for appended fixes, so the 10 m check measures from the last drawn
            // point, not from the last fix received.
            mLastLocation = loc;
        }
    }

    /**
     * Frames the stored route from the raw sensor series. A single sample centres on it at the
     * default zoom. More samples fit a box from the minimum to the maximum latitude and longitude,
     * so its south-west corner never lies north of its north-east corner.
     */
    public void centerMapViewOnRoute() {
        if (mLatSensorData == null || mLonSensorData == null)
            return;

        int minData = Math.min(mLatSensorData.size(), mLonSensorData.size());
        if (minData == 0)
            return;


        if (minData == 1) {
            Location tempLoc = new Location("");
            tempLoc.setLatitude(mLatSensorData.getAt(0).getY());
            tempLoc.setLongitude(mLonSensorData.getAt(0).getY());
            setCameraPosition(tempLoc);
        } else {
            double maxLng = mLonSensorData.getMaxY();
            double minLng = mLonSensorData.getMinY();
            double maxLat = mLatSensorData.getMaxY();
            double minLat = mLatSensorData.getMinY();

            setCamera2FitBounds(new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat,
                    maxLng)));
        }
    }

    void setCamera2FitBounds(@Nullable LatLngBounds latLngBounds) {
        if (null == latLngBounds) {
            // A null argument re-applies the last bounds that worked.
            latLngBounds = mLastSavedBounds;
        }
        if (null == mGoogleMap || latLngBounds == null)
            return;

        // If the camera update throws, the exception is swallowed and mLastSavedBounds keeps its
        // previous value.
        try {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, MAP_PADDING));
            mLastSavedBounds = latLngBounds;
        } catch (Exception e) {
        }
    }

    /**
     * Centres on the last point of the live track, if there is one.
     */
    public void centerOnLastLocation() {
        if (mLastLocation != null) {
            boolean b = mLastLocation.hasAltitude();
            setCameraPosition(mLastLocation);
        }
    }

    /**
     * Needs both fine and coarse location. If either is missing, it asks the activity for both
     * with request code 1 and returns false.
     */
    private boolean checkPermissions() {
        int permissionState1 =
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionState2 =
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionState1 == PackageManager.PERMISSION_GRANTED &&
                permissionState2 == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermissions();
            return false;
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                1);
    }

    /**
     * Like most observers below, it clears the map and redraws the "My Location" marker when its
     * notification arrives.
     */
    private Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };

    private Observer mObserver_ProgressLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
        }
    };

    private Observer mObserver_LoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };

    private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_ErrorLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_NewExperimentNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_ProgressLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
        }
    };
    private Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_AddExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_ProgressLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
        }
    };
    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            resetMap();
        }
    };
    /**
     * Resets the map after a save only when an active experiment exists and reports that it needs
     * a reset.
     */
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (DataManager.sharedInstance().getActiveExperiment() != null && DataManager.sharedInstance().getActiveExperiment().getIsNeedReset())
                resetMap();
        }
    };
    private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
        }
    };

    /**
     * Clears the map, then redraws the blue "My Location" marker at the last known fix. This
     * marker is not stored in mMyLocationMarker.
     */
    private void resetMap() {
        cleanMap();

        if (mMyLocation != null) {
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()))
                    .zIndex(2)
                    .title("My Location")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                    .alpha((float) 0.4)
                    .draggable(false));
            // Always true here, since cleanMap has just nulled both series. The camera goes to
            // mLastLocation, the last live-track point, not to mMyLocation, and it stays put when
            // mLastLocation is null.
            if (mLatSensorData == null && mLonSensorData == null) {
                setCameraPosition(mLastLocation);
            }
        }
    }
}
