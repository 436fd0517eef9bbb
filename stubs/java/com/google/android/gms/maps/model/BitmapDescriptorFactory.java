/*
 * Stand-in for Google Play services Maps BitmapDescriptorFactory: makes the marker picture
 * descriptors the app asks for (a drawable resource, or the default pin in a hue).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, -1f);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue > 360f) {
            throw new IllegalArgumentException("hue must be between 0 and 360: " + hue);
        }
        return new BitmapDescriptor(0, hue);
    }
}
