/*
 * Stand-in for Google Play services Maps GoogleMap (API v2, with getMap() and
 * OnCameraChangeListener, which newer Play services no longer have). No tiles are drawn; the map
 * keeps its camera and markers for real:
 * - the camera (target, zoom 2..21) starts at 0,0 zoom 2; moveCamera and animateCamera change it
 *   at once, and each move then calls the OnCameraChangeListener on the main thread (posted, as
 *   the real map reports a move after it);
 * - the visible region is a square around the target, 360/2^zoom degrees wide and high;
 * - the fragment's view lists the markers, one clickable title per marker (the TextView's tag is
 *   the Marker); a click is a click on its info window and calls the OnInfoWindowClickListener;
 *   clear() and Marker.remove() take markers off the map and the list.
 * getMarkers() and getCameraPosition() let tests look at the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    /** The marker list in the fragment's view, while it has one. */
    private LinearLayout markerList;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom
                : Math.max(2f, Math.min(21f, update.zoom));
        final CameraPosition moved = CameraPosition.fromLatLngZoom(target, zoom);
        camera = moved;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    /** Moves at once; the listener hears of it as after moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        double span = 360.0 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        LatLng southwest = new LatLng(target.latitude - span / 2, target.longitude - span / 2);
        LatLng northeast = new LatLng(target.latitude + span / 2, target.longitude + span / 2);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        final Marker[] added = new Marker[1];
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(added[0]);
                View row = markerList != null ? markerList.findViewWithTag(added[0]) : null;
                if (row != null) {
                    markerList.removeView(row);
                }
            }
        });
        added[0] = marker;
        markers.add(marker);
        if (markerList != null) {
            markerList.addView(markerView(markerList.getContext(), marker));
        }
        return marker;
    }

    /** The markers on the map now, oldest first (a copy). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public void clear() {
        markers.clear();
        if (markerList != null) {
            markerList.removeAllViews();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The map fragment's view: a scrolling list of the markers. */
    View createView(Context context) {
        markerList = new LinearLayout(context);
        markerList.setOrientation(LinearLayout.VERTICAL);
        for (Marker marker : markers) {
            markerList.addView(markerView(context, marker));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(markerList);
        return scroll;
    }

    void destroyView() {
        markerList = null;
    }

    private View markerView(Context context, final Marker marker) {
        TextView row = new TextView(context);
        row.setText(marker.getTitle() != null ? marker.getTitle() : marker.getPosition().toString());
        row.setTag(marker);
        row.setPadding(16, 16, 16, 16);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        return row;
    }
}
