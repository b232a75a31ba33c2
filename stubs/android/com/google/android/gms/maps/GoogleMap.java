// Stand-in for Google Maps' GoogleMap: no map renderer here. It keeps the markers and lines it
// is given and has SupportMapFragment's view draw them plainly; a tap on a marker in that view
// calls the marker click listener, as on the real map.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    View view;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public synchronized void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    public synchronized Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public synchronized Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    /** The markers on the map, in the order they were added. */
    public synchronized List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The lines on the map, in the order they were added. */
    public synchronized List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Screen positions in the map's view as it is laid out now. */
    public Projection getProjection() {
        return new Projection(this, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    void clickMarker(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    private void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }
}
