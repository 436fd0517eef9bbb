/*
 * Stand-in for Google Play services Maps Polyline: the app only declares a field of this type and
 * never draws a line, so the stand-in map makes none.
 */
package com.google.android.gms.maps.model;

public final class Polyline {

    private Polyline() {
    }
}
