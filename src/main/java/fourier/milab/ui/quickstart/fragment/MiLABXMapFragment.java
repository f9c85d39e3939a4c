/*
 * Shows a Google map for one data folder of the active experiment. It either draws the folder's
 * stored location sensor samples as a thinned route with start, end and point markers, or, while
 * an experiment runs on a folder with location data, grows a live route from device location
 * fixes. The base location fragment delivers fixes to onLocationChanged, which forwards them to
 * the presenter and draws on the map only after onMapReady has stored it; the stored route is
 * drawn from the map-loaded callback. Most experiment and archive notifications from the shared
 * notification center lead to resetMap, which clears every overlay and puts back the
 * current-position marker. Subscriptions are made in onCreateView and removed in onDestroyView,
 * and two draggable cursor markers snap to the nearest route vertex while dragged.
 */
package fourier.milab.ui.quickstart.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.talvatra.lab_mate.EnumSensors;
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

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts both as the location listener of the base fragment and as the presenter's view; the
 * PresenterView text and progress methods below have empty bodies, so the presenter's calls into
 * them change nothing on screen.
 */
public class MiLABXMapFragment extends LocationBaseFragment implements OnMapReadyCallback, MiLABXMapPresenter.PresenterView {

    private static String TAG = "fourier.milab.ui.quickstart.fragment.MiLABXMapFragment";
    /**
     * Latitude and longitude series of the stored route, filled by fillPolyline and set back to
     * null by cleanMap.
     */
    SensorData mLatSensorData = null;
    SensorData mLonSensorData = null;
    /**
     * Padding in pixels kept between the route bounds and the map edge, and the zoom used whenever
     * the camera is centered on a single location.
     */
    private static final int MAP_PADDING = 35,
            MAP_DEFAULT_ZOOM_LEVEL = 15;
    /**
     * Index of the experiment folder this map shows; set by newInstance and read back from the
     * arguments in onCreate.
     */
    int folderIndex = 0;
    /**
     * Latest fix received while the map was ready; resetMap uses it to put the blue position
     * marker back.
     */
    private Location mMyLocation;
    private GoogleMap mGoogleMap;
    private MiLABXMapPresenter mMapPresenter;
    private SupportMapFragment mSupportMapFragment = null;
    /**
     * Route currently drawn, either the stored one or the live one; addLocationToMap rebuilds it
     * on each accepted fix and cleanMap drops it.
     */
    private Polyline mPolyline;
    /**
     * Route markers drawn by fillPolyline, kept so cleanMap can remove them one by one.
     */
    ArrayList<Marker> mMarkers = new ArrayList<Marker>();
    /**
     * Last fix appended to the live route; the 10 m thinning in addLocationToMap measures from it,
     * and centerOnLastLocation and resetMap aim the camera at it.
     */
    private Location mLastLocation;
    /**
     * The position fields are only set to a route vertex by onMarkerDrag or to null by cleanMap;
     * the markers are rebuilt by setCursorsOnMap.
     */
    LatLng mFirstCursorLatLng, mSecondCursorLatLng;
    Marker mFirstCursorMarker, mSecondCursorMarker;
    private Marker mMyLocationMarker;
    /**
     * Bounds of the last successful fit, reused when setCamera2FitBounds is called with null.
     */
    private LatLngBounds mLastSavedBounds;
    private FrameLayout mMapViewLayout = null;
    /**
     * Map type chosen with the type buttons; onMapReady applies it when a map is delivered.
     */
    int mMapType = GoogleMap.MAP_TYPE_NORMAL;


    /**
     * Stores folderIndex both in the field and in the arguments bundle; the bundle is what
     * survives when the system recreates the fragment through its no-argument constructor, and
     * onCreate reads it back.
     */
    public static MiLABXMapFragment newInstance(int folderIndex) {
        MiLABXMapFragment fragment = new MiLABXMapFragment();
        fragment.folderIndex = folderIndex;
        Bundle args = new Bundle();
        args.putInt("folderIndex", folderIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current field value is the default, so a fragment created without arguments keeps
        // folderIndex 0.
        if (getArguments() != null)
            folderIndex = getArguments().getInt("folderIndex", folderIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Subscribes before the layout is inflated; subscribeAll reads the active experiment's
        // folder count, so an active experiment must exist by the time the view is created.
        subscribeAll();
        try {
            // Inflated with no parent, so the fragment manager attaches the returned layout
            // itself; any inflation error makes the fragment return null and show no view.
            mMapViewLayout = (FrameLayout) inflater.inflate(R.layout.fragment_map, null);
        } catch (Exception exception) {
            return null;
        }

        // Each map-type button records its type in mMapType and applies it only when the map is
        // already available; before that a click does nothing.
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
        // Toggles the tools button's selected state and shows or hides the four map-type buttons
        // to match it.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // Looks for a map fragment declared in the layout or restored by the child fragment
            // manager before creating a new one.
            mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            // When the layout holds no map child, a new SupportMapFragment is put in the R.id.map
            // container.
            if (mSupportMapFragment == null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                mSupportMapFragment = SupportMapFragment.newInstance();
                // commitAllowingStateLoss lets the transaction run even after state has been
                // saved, at the cost of the change being lost if the fragment is then restored.
                fragmentTransaction.replace(R.id.map, mSupportMapFragment).commitAllowingStateLoss();
            }
            // The map arrives later through onMapReady; until then mGoogleMap is null, which the
            // location and button paths check for.
            mSupportMapFragment.getMapAsync(this);
            // The presenter is created before getLocation so that the first fix or failure, which
            // onLocationChanged and onLocationFailed forward to it, finds it in place.
            mMapPresenter = new MiLABXMapPresenter(this);
            getLocation();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is missing if onViewCreated threw before creating it.
        if (mMapPresenter != null)
            mMapPresenter.destroy();
        // unsubscribeAll also clears the map's overlays and the stored sensor series.
        unsubscribeAll();
    }

    /**
     * Each observer is held in a field so that the same instance can be passed to removeObserver
     * in unsubscribeAll.
     */
    private Observer mObserver_NewExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    /**
     * A finished save resets the map only when the active experiment reports that it needs a
     * reset.
     */
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if ((MiLABXDataHandler.AppData.getActiveExperiment() != null) && MiLABXDataHandler.AppData.getActiveExperiment().getIsNeedReset())
                resetMap();
        }
    };
    /**
     * Observers with empty bodies are registered and removed like the others but leave the map as
     * it is.
     */
    private Observer mObserver_ErrorMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };
    private Observer mObserver_LoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_ProgressLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };
    private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_ErrorLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_DeleteExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_AddExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_DeleteDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_ProgressLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
        }
    };
    private Observer mObserver_ProgressLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {

        }
    };
    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };
    private Observer mObserver_ErrorLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            resetMap();
        }
    };

    /**
     * Only the fragment showing the last folder of the active experiment registers for the load,
     * archive and save notifications; every instance registers for new experiments. Example: with
     * three folders, only the fragment with folderIndex 2 takes the larger set.
     */
    void subscribeAll() {
        if (folderIndex == MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() - 1) {
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
            MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
        }
        //Registration with observers
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
    }

    /**
     * Removes all 17 observers whichever subset subscribeAll added, then clears the map and sensor
     * state and calls SystemUtils.GC.
     */
    void unsubscribeAll() {

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.LoadExternalExperimentNotification.toString(), mObserver_LoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressLoadExternalExperimentNotification.toString(), mObserver_ProgressLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExternalExperimentNotification.toString(), mObserver_ErrorLoadExternalExperimentNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), mObserver_DeleteExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddExperimentFromArchiveNotification.toString(), mObserver_AddExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), mObserver_DeleteDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.AddBranchFromArchiveNotification.toString(), mObserver_AddBranchFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressLoadFolderFromArchiveNotification.toString(), mObserver_ProgressLoadFolderFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), mObserver_ErrorMIBSaveExperimentAsyncTask);
        cleanMap();
        SystemUtils.GC();
    }

    @Override
    public LocationConfiguration getLocationConfiguration() {
        // Uses the library's default configuration with two user-facing prompt strings.
        return Configurations.defaultConfiguration("Gimme the permission!", "Would you mind to turn GPS on?");
    }

    @Override
    public void onLocationChanged(Location location) {
        // The presenter sees every fix, even before the map is ready; the drawing below needs the
        // map.
        mMapPresenter.onLocationChanged(location);
        if (mGoogleMap != null) {
            // mMyLocation is only set here, with the map ready, which resetMap relies on when it
            // adds a marker without checking the map. While the active experiment runs and this
            // folder holds location data the fix extends the live route and the camera follows;
            // otherwise only the blue position marker moves.
            this.mMyLocation = location;
            //esperimento running
            if (MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning() &&
                    MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getHasLocationData()) {
                addLocationToMap(location);
                setCameraPosition(location);
            } else {
                // Only the previous position marker is removed, so a stored route stays drawn.
                if (mMyLocationMarker != null)
                    mMyLocationMarker.remove();
                // Blue, semi-transparent marker at the fix, stored in mMyLocationMarker so the
                // next fix can replace it.
                mMyLocationMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zIndex(2)
                        .title("My Location")
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                        .alpha(0.4f)
                        .draggable(false));
                // The camera follows the device only while both stored series are null; once
                // fillPolyline has loaded either one, the route framing from centerMapViewOnRoute
                // stays put.
                if (mLatSensorData == null && mLonSensorData == null)
                    setCameraPosition(location);
            }
        }
    }

    /**
     * Starts from the current camera so tilt and bearing are kept, targets the fix at zoom 15 and
     * animates over 1000 ms; a null location or missing map does nothing, which resetMap and
     * centerOnLastLocation rely on.
     */
    private void setCameraPosition(Location location) {
        if (mGoogleMap != null && location != null) {
            CameraPosition oldPos = mGoogleMap.getCameraPosition();
            CameraPosition pos = CameraPosition.builder(oldPos).target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(MAP_DEFAULT_ZOOM_LEVEL).build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), 1000, null);
        }

    }

    /**
     * Location failures and process-type changes are only forwarded to the presenter.
     */
    @Override
    public void onLocationFailed(int type) {
        mMapPresenter.onLocationFailed(type);
    }

    @Override
    public void onProcessTypeChanged(int processType) {
        mMapPresenter.onProcessTypeChanged(processType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls displayProgress when the location manager is still waiting for a fix and no dialog
        // is showing; onPause dismisses it. Both progress methods have empty bodies.
        if (getLocationManager().isWaitingForLocation()
                && !getLocationManager().isAnyDialogShowing()) {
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
    public void setText(String text) {

    }

    @Override
    public void updateProgress(String text) {

    }

    @Override
    public String getText() {
        return "";
    }

    /**
     * Draws this folder's stored route once the map has loaded. It runs only when the folder has
     * data and getHasLocationData returns false; it then collects the latitude and longitude
     * series from branches of the internal location sensor, thins them, draws markers and the
     * polyline, and frames the camera.
     */
    private void fillPolyline() {
        if (!MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).isEmpty()) {
            List<LatLng> points = new ArrayList<>();
            if (!MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getHasLocationData()) {
                for (MiLABXDataBranch dataBranch : MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getDataBranches()) {
                    // Measurement index 0 of the internal location sensor is taken as latitude and
                    // index 1 as longitude; other branches are ignored, and a later matching
                    // branch overwrites an earlier one.
                    if (dataBranch.getConnectedSensorParameters().getUserSensorId().getVal() == EnumSensors.DEVICE_INTERNAL_LOCATION.getVal()) {
                        if (dataBranch.getMeasurementIndex() == 0)
                            mLatSensorData = dataBranch.getData();
                        if (dataBranch.getMeasurementIndex() == 1)
                            mLonSensorData = dataBranch.getData();
                    }
                }
                // Both series must exist and be non-empty; when their lengths differ, samples
                // beyond the shorter one are ignored.
                if (mLonSensorData != null && mLatSensorData != null && mLonSensorData.size() > 0 && mLatSensorData.size() > 0) {
                    int size = Math.min(mLonSensorData.size(), mLatSensorData.size());
                    LatLng prevPoint = null;
                    for (int i = 0; i < size; ++i) {
                        // Sample i of each series is paired by index, using each sample's Y value
                        // as the coordinate.
                        LatLng nextPoint = new LatLng(mLatSensorData.getYAt(i), mLonSensorData.getYAt(i));
                        if (prevPoint == null)
                            points.add(nextPoint);
                        else {
                            // A sample is kept only if it is more than 10 m from the last kept
                            // point; prevPoint moves only for kept points, because continue skips
                            // the assignment below. Example: samples at 0 m, 6 m and 12 m along a
                            // line keep the first and third, since both 6 m and 12 m are measured
                            // from the first.
                            if (meterDistanceBetweenPoints((float) nextPoint.latitude, (float) nextPoint.longitude, (float) prevPoint.latitude, (float) prevPoint.longitude) > 10)
                                points.add(nextPoint);
                            else
                                continue;
                        }
                        prevPoint = nextPoint;
                    }

                    // Interior points get a marker titled with the coordinates to three decimals;
                    // the first and last points get the start and end markers instead. With one
                    // kept point no interior marker is added, and start and end sit on the same
                    // spot.
                    for (int p = 0; p < points.size(); ++p) {
                        if (p != 0 && p != points.size() - 1) {
                            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(points.get(p))
                                    .zIndex(2)
                                    .title(String.format("[%.03f, %.03f]", points.get(p).latitude, points.get(p).longitude))
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.marker))
                                    .alpha(0.7f)
                                    .draggable(false));
                            mMarkers.add(marker);

                        }
                    }
                    // The polyline is 3 px wide and blue, the same style the live route uses in
                    // addLocationToMap.
                    PolylineOptions polylineOptions = new PolylineOptions().width(3).color(Color.BLUE);
                    polylineOptions.addAll(points);
                    this.mPolyline = mGoogleMap.addPolyline(polylineOptions);
                    Marker startMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(points.get(0))
                            .zIndex(2)
                            .title("start")
                            .icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .alpha(0.4f)
                            .draggable(false));
                    mMarkers.add(startMarker);

                    Marker endMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(points.get(points.size() - 1))
                            .zIndex(2)
                            .title("end")
                            .icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                            .alpha(0.4f)
                            .draggable(false));
                    mMarkers.add(endMarker);

                }
                // Also reached when no series was found; centerMapViewOnRoute does nothing unless
                // both series fields are set.
                centerMapViewOnRoute();
            }
        }
    }

    /**
     * Great-circle distance in meters: the three terms form the dot product of the two points'
     * unit vectors, so its arc cosine is the central angle, scaled by the radius below. Example:
     * two points 0.001 degrees of latitude apart on one meridian give about 0.0000175 rad, roughly
     * 111 m.
     */
    private double meterDistanceBetweenPoints(float lat_a, float lng_a, float lat_b, float lng_b) {
        float pk = 57.29578f; // degrees per radian
        float a1 = lat_a / pk;
        float a2 = lng_a / pk;
        float b1 = lat_b / pk;
        float b2 = lng_b / pk;
        // spherical law of cosines
        double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
        double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
        double t3 = Math.sin(a1) * Math.sin(b1);
        double earthRadius = 6366000; //m
        return Math.acos(t1 + t2 + t3) * earthRadius;
    }

    /**
     * Stores the map even when permissions are missing; the settings, listeners and map-loaded
     * callback are only installed once both location permissions are granted, so without them the
     * stored route is not drawn from here. setMyLocationEnabled can throw SecurityException, which
     * is caught.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        if (googleMap != null && checkPermissions())
            try {
                mGoogleMap.setMapType(mMapType);
                mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(true);

                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {

                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                        // While a cursor marker is dragged, scans every polyline vertex for the
                        // one closest to the marker and moves that cursor onto it; drags of any
                        // other marker are ignored.
                        LatLng nearestPoint = null;
                        if (mPolyline != null) {
                            List<LatLng> route = mPolyline.getPoints();
                            double mindistance = Double.MAX_VALUE;
                            int minIndex = 0;
                            for (int i = 0; i < route.size(); ++i) {
                                LatLng pf = route.get(i);
                                final double distance = meterDistanceBetweenPoints((float) pf.latitude, (float) pf.longitude, (float) marker.getPosition().latitude, (float) marker.getPosition().longitude);
                                if (mindistance > distance) {
                                    mindistance = distance;
                                    minIndex = i;
                                }
                            }

                           // route.get(0) throws on an empty polyline.
                           nearestPoint = route.get(minIndex);
                        }
                        if (nearestPoint != null) {

                            // setCursorsOnMap removes both cursor markers and adds new ones at the
                            // stored positions, so the marker fields then refer to new marker
                            // objects.
                            if (marker.equals(mFirstCursorMarker)) {
                                mFirstCursorLatLng = nearestPoint;
                                setCursorsOnMap(mFirstCursorLatLng, mSecondCursorLatLng);
                            } else if (marker.equals(mSecondCursorMarker)) {
                                mSecondCursorLatLng = nearestPoint;
                                setCursorsOnMap(mFirstCursorLatLng, mSecondCursorLatLng);
                            }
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
                // fillPolyline runs from the map-loaded callback, so its markers and its bounds
                // fit happen on a map that has finished loading.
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

            } catch (SecurityException e) {

            }
    }

    /**
     * Removes every overlay and forgets the cursor and sensor state, so fillPolyline starts fresh.
     * mPolyline is hidden and then dropped, so a new live route starts empty.
     */
    private void cleanMap() {

        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
        if (mPolyline != null) {
            mPolyline.getPoints().clear();
            mPolyline.setVisible(false);
            mPolyline = null;
        }
        mFirstCursorLatLng = null;
        mSecondCursorLatLng = null;
        mFirstCursorMarker = null;
        mSecondCursorMarker = null;
        mLatSensorData = null;
        mLonSensorData = null;
        // The cursor fields are already null, so this call removes nothing and returns at its null
        // check; the cursor overlays disappear with mGoogleMap.clear below. It touches no map, so
        // it works before onMapReady.
        setCursorsOnMap(null, null);
        // cleanMap also runs from onDestroyView, possibly before any map was delivered.
        if (mGoogleMap != null)
            mGoogleMap.clear();

    }

    /**
     * Replaces both cursor markers with violet, draggable ones at point1 and point2. A null point1
     * clears both and draws none, even if point2 is set; a null point2 draws only the first. With
     * a non-null point1 the map must already be ready.
     */
    public void setCursorsOnMap(LatLng point1, LatLng point2) {
        if (mFirstCursorMarker != null) {
            mFirstCursorMarker.remove();
            mFirstCursorMarker = null;
        }
        if (mSecondCursorMarker != null) {
            mSecondCursorMarker.remove();
            mSecondCursorMarker = null;
        }
        if (point1 == null)
            return;

        mFirstCursorMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(point1)
                .title("1st: " + String.format("[%.03f, %.03f]", point1.latitude, point1.longitude))
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_VIOLET))
                .alpha(0.7f)
                .draggable(true));
        if (point2 != null)
            mSecondCursorMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(point2)
                    .title("2nd: " + String.format("[%.03f, %.03f]", point2.latitude, point2.longitude))
                    .icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_VIOLET))
                    .alpha(0.7f)
                    .draggable(true));
    }

    /**
     * Appends a live fix to the route. A fix with the same coordinates as the last accepted one,
     * or under 10 m from it, is dropped; otherwise the route is rebuilt from the old points plus
     * the new one after mGoogleMap.clear, which also removes the position marker and every other
     * overlay. Example: fixes 4 m and then 11 m from the last accepted point in one direction drop
     * the first and append the second.
     */
    public void addLocationToMap(Location location) {
        if (mLastLocation == null || (mLastLocation.getLatitude() != location.getLatitude() || mLastLocation.getLongitude() != location.getLongitude())) {
            if (mLastLocation != null) {
                double distance = meterDistanceBetweenPoints((float) mLastLocation.getLatitude(), (float) mLastLocation.getLongitude(), (float) location.getLatitude(), (float) location.getLongitude());
                if (distance < 10)
                    return;
            }
            LatLng nextPoint = new LatLng(location.getLatitude(), location.getLongitude());
            PolylineOptions polylineOptions = new PolylineOptions().width(3).color(Color.BLUE);
            if (mPolyline != null) {
                List<LatLng> points = mPolyline.getPoints();
                points.add(nextPoint);
                polylineOptions.addAll(points);
            } else {
                polylineOptions.add(nextPoint);
            }
            mGoogleMap.clear();
            mPolyline = mGoogleMap.addPolyline(polylineOptions);

            // On the first point of a new route the tracked route markers are forgotten and a red
            // start marker is drawn; that marker is not added to mMarkers.
            if (mPolyline.getPoints().size() == 1) {
                mMarkers.clear();
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zIndex(2)
                        .title("start")
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .alpha(0.4f)
                        .draggable(false));

            }
            mLastLocation = location;
        }

    }

    /**
     * Frames the stored route: nothing when either series is missing or empty, a zoom-15 view on
     * the first sample when there is one common sample, and otherwise the bounding box of all
     * latitude and longitude values. Example: latitudes 32.00 to 32.10 and longitudes 34.70 to
     * 34.80 give a southwest corner (32.00, 34.70) and a northeast corner (32.10, 34.80).
     */
    public void centerMapViewOnRoute() {

        if (mLatSensorData!=null && mLonSensorData!=null) {
            int dim = Math.min(mLatSensorData.size(), mLonSensorData.size());
            if (dim == 0)
                return;
            if (dim == 1) {
                Location loc = new Location("");
                loc.setLatitude(mLatSensorData.getAt(0).getY());
                loc.setLongitude(mLonSensorData.getAt(0).getY());
                setCameraPosition(loc);
                return;
            }

            // Min and max come from each whole series, not only from the samples paired in
            // fillPolyline.
            double MaxLon = mLonSensorData.getMaxY();
            double MinLon = mLonSensorData.getMinY();
            double MaxLat = mLatSensorData.getMaxY();
            double MinLat = mLatSensorData.getMinY();

            LatLngBounds bounds = new LatLngBounds(new LatLng(MinLat, MinLon), new LatLng(MaxLat, MaxLon));
            setCamera2FitBounds(bounds);
        }
    }

    /**
     * Animates to fit the bounds with 35 px padding; a null argument reuses the last saved bounds.
     * The bounds are saved only after animateCamera returns, and any exception it throws is
     * swallowed, leaving the previous bounds saved.
     */
    void setCamera2FitBounds(LatLngBounds bounds) {
        if (bounds == null)
            bounds = mLastSavedBounds;
        if (mGoogleMap != null && bounds != null) {
            try {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));
                mLastSavedBounds = bounds;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Moves the camera back to the last fix accepted into the live route, if there is one.
     */
    public void centerOnLastLocation() {
        if (mLastLocation != null) {
            mLastLocation.hasAltitude();
            setCameraPosition(mLastLocation);
        }
    }

    /**
     * Both fine and coarse location must be granted; if either is missing, both are requested and
     * false is returned, so onMapReady skips the location features for now.
     */
    private boolean checkPermissions() {
        int fineLocationState = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        int coarseLocationState = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!((fineLocationState == PackageManager.PERMISSION_GRANTED) && (coarseLocationState == PackageManager.PERMISSION_GRANTED))) {
            requestPermissions();
            return false;
        }
        return true;

    }

    private void requestPermissions() {
        // Request code 1 identifies this request in the activity's permission result.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                1);
    }


    /**
     * Clears the map and then restores the blue position marker at the latest fix. mGoogleMap is
     * used unchecked because mMyLocation is only set while the map is ready. cleanMap has just
     * nulled both series, so the camera check below always passes and aims at mLastLocation, which
     * setCameraPosition skips when null.
     */
    public void resetMap() {
        cleanMap();
        if (mMyLocation != null) {
            mMyLocationMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()))
                    .zIndex(2)
                    .title("My Location")
                    .icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                    .alpha(0.4f)
                    .draggable(false));
            if (mLatSensorData == null && mLonSensorData == null)
                setCameraPosition(mLastLocation);

        }
    }
}
