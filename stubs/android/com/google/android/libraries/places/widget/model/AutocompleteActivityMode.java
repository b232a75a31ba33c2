// Stand-in for Google Places' AutocompleteActivityMode (the stand-in activity is always full screen).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
