// Stand-in for Google Maps' UiSettings: the stand-in map has no zoom controls to show (it always
// fits everything it was given in its view), so the zoom-controls setting changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
