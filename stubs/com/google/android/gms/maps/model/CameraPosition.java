/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and a
 * Maps API key. Where the camera looks from: target, zoom, tilt and bearing.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Values are kept as given, unlike Google Maps, which rejects a null target or a tilt outside
     * 0 to 90 and wraps bearing into [0, 360).
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        Builder(CameraPosition camera) {
            target = camera.target;
            zoom = camera.zoom;
            tilt = camera.tilt;
            bearing = camera.bearing;
        }

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
