/*
 * Stand-in for Google Play services Maps SupportMapFragment (a support-v4 Fragment, inflatable
 * from a <fragment> tag). Its view is the stand-in map's marker list (see GoogleMap); getMap()
 * always returns the fragment's map, also before the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return map.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        map.destroyView();
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return map;
    }
}
