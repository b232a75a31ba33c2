/*
 * A button that starts hidden and takes its label and enabled state from a destination's status.
 * While it is attached to a window, it shows or hides itself in response to satellite-count
 * broadcasts. setDestination has to run before the view is attached, because onAttachedToWindow
 * and onDetachedFromWindow read mJob's type id with no null check. Once attached, a receiver
 * listens for the SATELLITE_COUNT action and asks WolfHelper.isArriveVisible, on the UI thread,
 * whether to show the button. Jobs with type id 1, 7 or 8 skip registration and unregistration
 * alike, so the receiver is always added and removed as a pair.
 */
package com.elvevel.fleet.wolf.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

public class CustomArriveButton extends Button {
    /**
     * Context kept from construction; it is used both to register and to unregister the receiver,
     * so the two calls go to the same context.
     */
    protected Context mContext;
    protected Jobs mJob;
    protected Destinations mDestination;
    public CustomArriveButton(Context context) {
        super(context);
        this.mContext = context;
        // Hidden from the start; only a satellite broadcast can make the button visible.
        setVisibility(View.GONE);
    }

    public CustomArriveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setVisibility(View.GONE);
    }

    public CustomArriveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        setVisibility(View.GONE);
    }

    public CustomArriveButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        setVisibility(View.GONE);
    }

    /**
     * Stores the job and destination that the receiver reads later, and sets the label and enabled
     * state once per call.
     */
    public void setDestination(Jobs job, Destinations destination) {
        this.mDestination = destination;
        this.mJob = job;
        // Status 6 or 7 gives "Arrived". Any other status gives "Manual Arrive" when
        // WolfHelper.isPublicDelivery holds, and "Arrive" otherwise.
        setText((mDestination.getStatus() == 6 || this.mDestination.getStatus() == 7) ? "Arrived" : (WolfHelper.isPublicDelivery(job, destination) ? "Manual Arrive" : "Arrive"));
        // Enabled only at status 0 with no pending auto-arrive sync for this destination. For
        // example, status 6 reads "Arrived" but is disabled. Job types 1, 7 and 8 are also forced
        // hidden here; for other types, visibility is left as the last broadcast set it.
        setEnabled(mDestination.getStatus() == 0 &&
                WolfHelper.getPendingAutoArriveSync(getContext(), mDestination) == null);

        // ================================NO NEED FOR ARRIVE AND DEPART BUTTON================================
        if (mJob.getType_id() == 1 || mJob.getType_id() == 7 || mJob.getType_id() == 8)
            setVisibility(View.GONE);        // ================================END OF NO NEED FOR ARRIVE AND DEPART BUTTON================================
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // ================================NO NEED FOR ARRIVE AND DEPART BUTTON================================
        if (mJob.getType_id() == 1 || mJob.getType_id() == 7 || mJob.getType_id() == 8)
            return; // ================================END OF NO NEED FOR ARRIVE AND DEPART BUTTON================================

        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        IntentFilter filter = new IntentFilter("com.elvevel.fleet.wolf.broadcast.SATELLITE_COUNT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mGPSStausReceiver = new GPSSatelliteStatusBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mGPSStausReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(mGPSStausReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // ================================NO NEED FOR ARRIVE AND DEPART BUTTON================================
        if (mJob.getType_id() == 1 || mJob.getType_id() == 7 || mJob.getType_id() == 8)
            return; // ================================END OF NO NEED FOR ARRIVE AND DEPART BUTTON================================

        // Removes the receiver instance created on attach; the matching type-id check keeps
        // unregister from running for a receiver that was never registered.
        mContext.unregisterReceiver(mGPSStausReceiver);
    }

    protected GPSSatelliteStatusBroadcastReceiver mGPSStausReceiver;
    private class GPSSatelliteStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as 0 satellites. The view's context must be an Activity,
            // because it is cast to one to post the update to the UI thread.
            final int UsedSatellite = intent.getIntExtra("satellite_infix_count", 0);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Counts are ignored until setDestination has stored a destination.
                    if (CustomArriveButton.this.mDestination == null)
                        return;
                    CustomArriveButton.this.setVisibility(WolfHelper.isArriveVisible(mDestination, UsedSatellite, getContext()) ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
