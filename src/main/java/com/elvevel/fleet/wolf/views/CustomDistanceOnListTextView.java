/*
 * Shows the distance from a caller-supplied location to a destination's drop-off point, in
 * kilometres with two decimals. The text is blue within the arrive radius and red beyond it.
 * setDestination resets the text to "0 km(s)", and setLocation does nothing until a destination
 * has been set.
 */
package com.elvevel.fleet.wolf.views;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.Destinations;

public class CustomDistanceOnListTextView extends TextView {
    protected Destinations mDestination;

    public CustomDistanceOnListTextView(Context context) {
        super(context);
    }

    public CustomDistanceOnListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDistanceOnListTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomDistanceOnListTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDestination(Destinations destination) {
        this.mDestination = destination;
        setText("0 km(s)");
    }

    public void setLocation(Location location) {
        // Skipped until setDestination runs; the location argument itself must not be null.
        if (mDestination == null)
            return;
        // distanceBetween writes the distance in metres into index 0. For example, 1534.2 m is
        // shown as "1.53 km(s)". The colour check compares those metres directly with
        // DESTINATION_ARRIVE_RADIUS.
        float[] distanceArray = new float[1];
        Location.distanceBetween(
                location.getLatitude(),
                location.getLongitude(),
                mDestination.getDrop_off_lat(),
                mDestination.getDrop_off_lng(),
                distanceArray
        );
        setText(String.format("%.2f km(s)", (distanceArray[0] / 1000)));
        setTextColor(distanceArray[0] <= WolfConstants.DESTINATION_ARRIVE_RADIUS ? Color.BLUE : Color.RED);
    }
}
