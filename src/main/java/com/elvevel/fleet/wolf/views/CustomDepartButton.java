/*
 * A button that starts hidden, labels itself "Completed" or "Depart" from a destination's status,
 * and enables itself only after arrival. While attached, it reacts to satellite-count broadcasts
 * by showing or hiding itself through WolfHelper.isDepartVisible. After each such broadcast it
 * also reports the result to an optional listener. setDestination has to run before the view is
 * attached, because the attach and detach hooks read mJob's type id without a null check. Job
 * types 1, 7 and 8 never register the receiver and never unregister it.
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

public class CustomDepartButton extends Button {

    protected Context mContext;
    /**
     * Optional callback, passed in through setDestination; a null listener only means no
     * notification is sent.
     */
    protected CustomDepartButtonInterface mInterfaceListener;
    protected Destinations mDestination;
    protected Jobs mJob;
    public CustomDepartButton(Context context) {
        super(context);
        this.mContext = context;
        // Hidden from the start; only a satellite broadcast can make the button visible.
        setVisibility(View.GONE);
    }

    public CustomDepartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setVisibility(View.GONE);
    }

    public CustomDepartButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        setVisibility(View.GONE);
    }

    public CustomDepartButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        setVisibility(View.GONE);
    }

    public void setDestination(Jobs job, Destinations destination, CustomDepartButtonInterface interfaceListener) {
        this.mInterfaceListener = interfaceListener;
        this.mJob = job;
        this.mDestination = destination;
        // Status 1 or 8 reads "Completed"; every other status reads "Depart".
        setText((mDestination.getStatus() == 1 || mDestination.getStatus() == 8) ? "Completed" : "Depart");
        // Enabled only at status 6 or 7, the states CustomArriveButton labels "Arrived", when the
        // remarks are not "----" (ignoring case) and no auto-depart sync is pending. getRemarks
        // must not return null here, since equalsIgnoreCase is called on it. Job types 1, 7 and 8
        // are then forced hidden.
        setEnabled(
                (mDestination.getStatus() == 6 || mDestination.getStatus() == 7) &&
                        !mDestination.getRemarks().equalsIgnoreCase("----") &&
                WolfHelper.getPendingAutoDepartSync(getContext(), mDestination) == null
        );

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

        // On API 33 and later the receiver is not exported, so broadcasts from other apps do not
        // reach it.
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

        // The type-id check above mirrors the one in onAttachedToWindow, so this removes only a
        // receiver that was actually registered.
        mContext.unregisterReceiver(mGPSStausReceiver);
    }

    protected GPSSatelliteStatusBroadcastReceiver mGPSStausReceiver;
    private class GPSSatelliteStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as 0 satellites. The context must be an Activity for the cast
            // that moves the work onto the UI thread.
            final int UsedSatellite = intent.getIntExtra("satellite_infix_count", 0);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both the job and the destination are needed, because isDepartVisible takes
                    // both.
                    if (CustomDepartButton.this.mDestination == null || CustomDepartButton.this.mJob == null)
                        return;
                    CustomDepartButton.this.setVisibility(WolfHelper.isDepartVisible(mJob, mDestination, UsedSatellite, getContext()) ? View.VISIBLE : View.GONE);
                    // The listener gets a second isDepartVisible call with the same arguments,
                    // made right after the visibility was set, on the UI thread.
                    if (mInterfaceListener != null)
                        mInterfaceListener.onVisibilityChange(WolfHelper.isDepartVisible(mJob, mDestination, UsedSatellite, getContext()));
                }
            });
        }
    }

    /**
     * Lets a host react each time a satellite broadcast decides whether the depart button should
     * be visible.
     */
    public interface CustomDepartButtonInterface {
        void onVisibilityChange(boolean isVisible);
    }
}
