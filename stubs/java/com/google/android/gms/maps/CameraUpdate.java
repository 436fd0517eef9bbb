/*
 * Stand-in for Google Play services Maps CameraUpdate: a camera move made by CameraUpdateFactory
 * and carried out by GoogleMap.moveCamera/animateCamera (a new target, a new zoom, or both).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** The new target, or null to keep the current one. */
    final LatLng target;
    /** The new zoom, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
