/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and a
 * Maps API key. Draws no tiles: it keeps the map type, camera, markers and polylines it is given
 * and calls its listeners back as the map would.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean mMyLocationEnabled;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnPolylineClickListener mOnPolylineClickListener;
    private OnMapClickListener mOnMapClickListener;

    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * The camera lands at once; the callback hears that it finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored here, while the real map moves the camera over that many
        // milliseconds.
        mCameraPosition = update.apply(mCameraPosition, mView.getWidth(), mView.getHeight());
        if (callback != null)
            callback.onFinish();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    /**
     * Removes every marker and polyline; the map type and camera stay.
     */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    /**
     * The markers on the map now, oldest first (the real map has no such query; it shows them).
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /**
     * The polylines on the map now, oldest first (the real map has no such query; it shows them).
     */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        // This stub stores these listeners but never calls them; the real map calls them on user
        // drags and taps.
        mOnMarkerDragListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /**
     * The map counts as loaded once its view has been laid out.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            mView.post(callback::onMapLoaded);
    }
}
