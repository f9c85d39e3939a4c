/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and a
 * Maps API key. A marker on a map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mOnMap;
    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;
    private final float mAlpha;
    private final float mZIndex;
    private final boolean mDraggable;

    /**
     * Made by GoogleMap.addMarker; the list is the map's, so remove() takes the marker off it.
     */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        if (options.position == null)
            throw new IllegalArgumentException("no position is set for this marker");
        mOnMap = onMap;
        mPosition = options.position;
        mTitle = options.title;
        mIcon = options.icon;
        mAlpha = options.alpha;
        mZIndex = options.zIndex;
        mDraggable = options.draggable;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
