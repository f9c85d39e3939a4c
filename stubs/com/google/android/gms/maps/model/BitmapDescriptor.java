/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and a
 * Maps API key. A marker's picture: the default pin in a hue, or a drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;
    final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
