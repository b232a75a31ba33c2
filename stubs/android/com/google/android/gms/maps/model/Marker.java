// Stand-in for Google Maps' Marker: a marker the stand-in map keeps and draws.
package com.google.android.gms.maps.model;

/**
 * Unlike the real Marker, position, title and icon here are fixed at creation, with no setters and
 * no remove.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private Object tag;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
