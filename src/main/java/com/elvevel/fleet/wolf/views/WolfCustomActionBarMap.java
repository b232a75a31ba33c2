/*
 * Controls the map button of a custom action bar: the button is shown and clickable only while GPS
 * is enabled, and a click opens MapActivity for the current job. The constructor checks GPS state
 * once and registers a receiver for location-provider changes that repeats the same check.
 * Unregistration is tied to the given view leaving its window. The click handler reads the job's
 * destinations, so setJob must be called before the button is pressed while GPS is on.
 */
package com.elvevel.fleet.wolf.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elvevel.fleet.wolf.MapActivity;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.Jobs;

public class WolfCustomActionBarMap {

    private ImageButton btnMap;

    private Context mContext;

    private View mView;

    /**
     * Read only at click time, so it can be set or replaced after construction.
     */
    private Jobs mJob;

    public void setJob(Jobs value) {
        this.mJob = value;
    }

    public WolfCustomActionBarMap(Context context, View view) {
        this.mContext = context;
        this.mView = view;
        // Field initializers run before this constructor body, so the receiver and click listener
        // already exist at this point.
        this.mContext.registerReceiver(this.mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        this.btnMap = this.mView.findViewById(R.id.actionbar_map);
        // When GPS is off, the listener is null and the button is GONE, so there is nothing to
        // click; the receiver below applies the same rule later.
        this.btnMap.setOnClickListener(WolfHelper.isGpsEnabled(context) ? onBtnMap_clicked : null);
        this.btnMap.setVisibility(WolfHelper.isGpsEnabled(context) ? View.VISIBLE : View.GONE);

        // The receiver is unregistered when the view leaves its window, which it does when the
        // screen holding it is destroyed, so a destroyed or recreated screen leaves none behind.
        this.mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mContext.unregisterReceiver(mGpsSwitchStateReceiver);
                // The listener removes itself, so a later re-attach and detach does not try to
                // unregister the receiver a second time.
                mView.removeOnAttachStateChangeListener(this);
            }
        });
    }

    private View.OnClickListener onBtnMap_clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A null or empty destination list shows a toast instead of starting the map.
            if (mJob.getDestinations() != null && mJob.getDestinations().size() > 0) {
                Intent intent = new Intent(mContext, MapActivity.class);
                intent.putExtra("job", mJob);
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, "No Routes found!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Shows the map button only while GPS is enabled
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only provider-change broadcasts update the button.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // btnMap is assigned in the constructor, so this check guards a broadcast that
                // arrives before that assignment.
                if (btnMap != null) {
                    btnMap.setOnClickListener(WolfHelper.isGpsEnabled(context) ? onBtnMap_clicked : null);
                    btnMap.setVisibility(WolfHelper.isGpsEnabled(context) ? View.VISIBLE : View.GONE);
                }
            }
        }
    };
}
