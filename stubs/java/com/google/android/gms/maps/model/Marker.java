/*
 * Stand-in for Google Play services Maps Marker: a marker placed by GoogleMap.addMarker, with the
 * title and position of its options. showInfoWindow() only marks it as showing its info window;
 * remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final Runnable removeFromMap;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; removeFromMap takes the marker off that map. */
    public Marker(MarkerOptions options, Runnable removeFromMap) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.removeFromMap = removeFromMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        removeFromMap.run();
    }
}
