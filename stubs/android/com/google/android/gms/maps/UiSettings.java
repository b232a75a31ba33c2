// Stand-in for Google Maps' UiSettings: keeps the zoom-controls flag (the stand-in map has no
// zoom controls to show; it always fits everything it was given in its view).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
