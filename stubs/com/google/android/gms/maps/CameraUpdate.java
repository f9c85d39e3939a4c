/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and a
 * Maps API key. A camera move: to a given position, or to fit bounds inside the map's view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    // one world width in pixels at zoom 0, as the web map tiles are laid out
    private static final double WORLD_PX = 256;

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The position the camera takes from the current one on a map view of the given size. Fitting
     * bounds needs a laid-out map, as with the real map.
     */
    CameraPosition apply(CameraPosition current, int widthPx, int heightPx) {
        if (mPosition != null)
            return mPosition;
        int width = widthPx - 2 * mPadding;
        int height = heightPx - 2 * mPadding;
        if (widthPx <= 0 || heightPx <= 0 || width <= 0 || height <= 0)
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        LatLng sw = mBounds.southwest;
        LatLng ne = mBounds.northeast;
        double lngSpan = ne.longitude - sw.longitude;
        if (lngSpan < 0)
            lngSpan += 360;
        double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoomX = lngSpan == 0 ? 21 : log2(width * 360 / (WORLD_PX * lngSpan));
        double zoomY = latFraction == 0 ? 21 : log2(height / (WORLD_PX * latFraction));
        float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
        double centerLng = sw.longitude + lngSpan / 2;
        if (centerLng > 180)
            centerLng -= 360;
        double centerLat = Math.toDegrees(Math.atan(Math.sinh((mercatorY(ne.latitude) + mercatorY(sw.latitude)) / 2)));
        return CameraPosition.builder(current).target(new LatLng(centerLat, centerLng)).zoom(zoom).build();
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
