// Stand-in for Google Maps' Projection: the stand-in map fits every marker and line point in its
// view (north up, longitude scaled by the cosine of the middle latitude) and this maps a LatLng
// to a pixel of that view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public final class Projection {
    private final int width;
    private final int height;
    private double midLat, midLng, cos, scale;

    Projection(GoogleMap map, int width, int height) {
        this.width = width;
        this.height = height;

        List<LatLng> points = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            points.add(marker.getPosition());
        }
        for (Polyline polyline : map.getPolylines()) {
            points.addAll(polyline.getPoints());
        }
        if (points.isEmpty()) {
            return;
        }

        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (LatLng p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        midLat = (minLat + maxLat) / 2;
        midLng = (minLng + maxLng) / 2;
        cos = Math.cos(Math.toRadians(midLat));

        // A margin of an eighth of the shorter side keeps the pins and titles inside the view.
        double margin = Math.min(width, height) / 8.0;
        double spanX = (maxLng - minLng) * cos;
        double spanY = maxLat - minLat;
        double scaleX = spanX > 0 ? (width - 2 * margin) / spanX : Double.MAX_VALUE;
        double scaleY = spanY > 0 ? (height - 2 * margin) / spanY : Double.MAX_VALUE;
        scale = Math.min(scaleX, scaleY);
        if (scale == Double.MAX_VALUE) {
            scale = 0; // a single point: it sits in the middle
        }
    }

    public Point toScreenLocation(LatLng location) {
        int x = (int) Math.round(width / 2.0 + (location.longitude - midLng) * cos * scale);
        int y = (int) Math.round(height / 2.0 - (location.latitude - midLat) * scale);
        return new Point(x, y);
    }
}
