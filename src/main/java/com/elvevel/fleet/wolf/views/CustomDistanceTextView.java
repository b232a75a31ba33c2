/*
 * Shows how far a destination's drop-off point is from the device, updated from LOCATION_CHANGED
 * broadcasts while the view is attached to a window. The receiver is created and registered on
 * attach and unregistered on detach. Each broadcast is handled on the UI thread, where it computes
 * the distance and writes it in kilometres with two decimals. The text turns blue within the
 * arrive radius and red beyond it. Broadcasts are ignored until setDestination has stored a
 * destination, and setDestination resets the text to "0 km(s)".
 */
package com.elvevel.fleet.wolf.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.Destinations;

public class CustomDistanceTextView extends TextView {
    protected Context mContext;
    protected LocationChangedBroadcastReceiver mLocationChangedReceiver;
    protected Destinations mDestination;

    public CustomDistanceTextView(Context context) {
        super(context);
        this.mContext = context;
    }

    public CustomDistanceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public CustomDistanceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    public CustomDistanceTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
    }

    public void setDestination(Destinations destination) {
        this.mDestination = destination;
        setText("0 km(s)");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the receiver instance created in onAttachedToWindow; detach is expected to
        // follow an attach.
        mContext.unregisterReceiver(mLocationChangedReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter("com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mLocationChangedReceiver = new LocationChangedBroadcastReceiver();
        // On API 33 and later the receiver is not exported, so broadcasts from other apps do not
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mLocationChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(mLocationChangedReceiver, filter);
    }

    private class LocationChangedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast must carry a "location" extra, because the distance calculation reads
            // its coordinates with no null check. The view's context must be an Activity for the
            // cast used to reach the UI thread.
            final Location location = intent.getParcelableExtra("location");
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Updates are skipped until a destination is set, so the text stays at its
                    // initial value.
                    if (mDestination == null)
                        return;
                    // distanceBetween writes metres into index 0. For example, 850 m is shown as
                    // "0.85 km(s) away". The colour compares those metres directly with
                    // DESTINATION_ARRIVE_RADIUS.
                    float[] distanceArray = new float[1];
                    Location.distanceBetween(
                            location.getLatitude(),
                            location.getLongitude(),
                            mDestination.getDrop_off_lat(),
                            mDestination.getDrop_off_lng(),
                            distanceArray
                    );
                    setText(String.format("%.2f km(s) away", (distanceArray[0] / 1000)));
                    setTextColor(distanceArray[0] <= WolfConstants.DESTINATION_ARRIVE_RADIUS ? Color.BLUE : Color.RED);
                }
            });
        }
    }
}
