/*
 * Stand-in for Google Play services Maps CameraPosition: where the camera looks (target) and how
 * close (zoom). Tilt and bearing are not kept: the stand-in map is seen straight from above.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
