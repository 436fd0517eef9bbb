/*
 * Stand-in for Google Play services Maps VisibleRegion: the part of the map the camera shows
 * (here only its bounding box, which is what the app reads).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
