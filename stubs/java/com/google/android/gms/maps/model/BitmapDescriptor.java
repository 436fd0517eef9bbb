/*
 * Stand-in for Google Play services Maps BitmapDescriptor: names a marker picture, either a
 * drawable resource or the default pin in a hue. The stand-in map shows titles, not pictures.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
