/*
 * A TextView that starts out reading "No GPS Signal" and, while attached to a window, listens for
 * the app's satellite-count broadcast and rewrites its text and colour to match. The receiver is
 * created and registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so each
 * attach makes a fresh receiver that lives until the next detach. On each broadcast the receiver
 * reads the count, moves the update onto the hosting activity's UI thread, and lets
 * WolfHelper.isGPSConnected decide which message to show.
 */
package com.elvevel.fleet.wolf.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvevel.fleet.wolf.helper.WolfHelper;

public class CustomGPSStatusTextView extends TextView {

    /**
     * Kept so that registration and unregistration both use the same context.
     */
    protected Context mContext;

    /**
     * Replaced on every attach; detach unregisters whichever instance the latest attach stored.
     */
    protected GPSSatelliteStatusBroadcastReceiver mGPSStausReceiver;

    /**
     * All four constructors leave the view in the same starting state, so it reads "No GPS Signal"
     * until the first broadcast arrives.
     */
    public CustomGPSStatusTextView(Context context) {
        super(context);
        this.mContext = context;
        this.setVisibility(VISIBLE);
        this.setText("No GPS Signal");
    }

    public CustomGPSStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.setVisibility(VISIBLE);
        this.setText("No GPS Signal");
    }

    public CustomGPSStatusTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        this.setVisibility(VISIBLE);
        this.setText("No GPS Signal");
    }

    public CustomGPSStatusTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        this.setVisibility(VISIBLE);
        this.setText("No GPS Signal");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This must be the same context and receiver instance used in onAttachedToWindow, or the
        // unregister does not match the registration.
        this.mContext.unregisterReceiver(this.mGPSStausReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter intentFilter = new IntentFilter("com.elvevel.fleet.wolf.broadcast.SATELLITE_COUNT");
        // Adding the default category means broadcasts must match both the action and this
        // category.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mGPSStausReceiver = new GPSSatelliteStatusBroadcastReceiver();
        // Not exported: only the app's own satellite counts are shown.
        ContextCompat.registerReceiver(this.mContext, mGPSStausReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class GPSSatelliteStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, the count is 0, and that 0 goes to isGPSConnected like any
            // other count.
            final int UsedSatellite = intent.getIntExtra("satellite_infix_count", 0);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, a count of 5 that isGPSConnected accepts shows "5 satellite(s)
                    // currently in use" in black; otherwise the view shows red "No GPS Signal" and
                    // is forced visible again.
                    if (WolfHelper.isGPSConnected(UsedSatellite, getContext())) {
                        setText(UsedSatellite + " satellite(s) currently in use");
                        setTextColor(Color.BLACK);
                    } else {
                        setVisibility(VISIBLE);
                        setText("No GPS Signal");
                        setTextColor(Color.RED);
                    }
                }
            });
        }
    }
}
