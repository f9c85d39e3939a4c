/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and a
 * Maps API key. A line through points on a map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private boolean mVisible = true;

    /**
     * Made by GoogleMap.addPolyline.
     */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.points);
        mWidth = options.width;
        mColor = options.color;
    }

    /**
     * A copy of the points, as the real map gives; changing it leaves the line as it is.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
