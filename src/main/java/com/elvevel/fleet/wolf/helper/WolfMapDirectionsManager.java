package com.elvevel.fleet.wolf.helper;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Draws the route through the given points, in their order, on the map.
 */
public class WolfMapDirectionsManager {

    public WolfMapDirectionsManager(Context context, GoogleMap map, ArrayList<LatLng> points) {
        map.addPolyline(new PolylineOptions().addAll(points).color(Color.BLUE).width(8));
    }
}
