/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and a
 * Maps API key. Makes marker pictures.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_VIOLET = 270.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360)
            throw new IllegalArgumentException("hue must be in [0, 360)");
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(-1, resourceId);
    }
}
