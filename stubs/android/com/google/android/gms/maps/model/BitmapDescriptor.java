// Stand-in for Google Maps' BitmapDescriptor: a marker icon, either a default pin colour (hue)
// or a drawable resource, drawn by the stand-in map view.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    public float getHue() {
        return hue;
    }

    /** 0 for a default pin. */
    public int getResourceId() {
        return resourceId;
    }
}
