/*
 * A TextView whose text colour shows whether the location service is running: black when it is,
 * red when it is not. Each constructor sets the starting colour by asking
 * WolfHelper.isServiceRunning about WolfLocationService. While the view is attached to a window, a
 * receiver for the app's service-running broadcast updates the colour from the boolean in that
 * broadcast. The receiver is created and registered on attach and unregistered on detach, so each
 * attach makes a new one.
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
import com.elvevel.fleet.wolf.service.WolfLocationService;

public class CustomServiceStatusTextView extends TextView {

    /**
     * Used to register and to unregister the receiver, and cast to Activity to reach the UI
     * thread.
     */
    protected Context mContext;

    protected ServiceRunningBroadcastReceiver mServiceBroadcastReceiver;

    public CustomServiceStatusTextView(Context context) {
        super(context);
        this.mContext = context;
        // The colour is checked at construction, so it is correct before any broadcast arrives;
        // only the colour changes here, never the text.
        this.setTextColor(WolfHelper.isServiceRunning(context, WolfLocationService.class) ? Color.BLACK : Color.RED);
    }

    public CustomServiceStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.setTextColor(WolfHelper.isServiceRunning(context, WolfLocationService.class) ? Color.BLACK : Color.RED);
    }

    public CustomServiceStatusTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        this.setTextColor(WolfHelper.isServiceRunning(context, WolfLocationService.class) ? Color.BLACK : Color.RED);
    }

    public CustomServiceStatusTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        this.setTextColor(WolfHelper.isServiceRunning(context, WolfLocationService.class) ? Color.BLACK : Color.RED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This must be the instance registered in the latest onAttachedToWindow.
        this.mContext.unregisterReceiver(this.mServiceBroadcastReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter intentFilter = new IntentFilter("com.elvevel.fleet.wolf.broadcast.SERVICE_RUNNING");
        // Broadcasts must carry both this action and the default category to match.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mServiceBroadcastReceiver = new ServiceRunningBroadcastReceiver();
        // Not exported: only the app's own location service reports here.
        ContextCompat.registerReceiver(mContext, mServiceBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class ServiceRunningBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, the value is false, so the view turns red.
            final Boolean timer_running = intent.getBooleanExtra("timer_running", false);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Changing the view must happen on the UI thread, which is why this runs in a
                    // Runnable posted to the activity.
                    setTextColor(timer_running ? Color.BLACK : Color.RED);
                }
            });
        }
    }
}
