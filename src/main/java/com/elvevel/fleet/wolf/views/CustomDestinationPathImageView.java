/*
 * An image that rotates to point toward a destination's drop-off point. It combines the last
 * location received through LOCATION_CHANGED broadcasts with the compass heading from the
 * orientation sensor. Attaching registers both the receiver and the sensor listener, and detaching
 * removes both. The receiver only stores the newest location. Each sensor event then reads that
 * location together with mDestination and sets the rotation, and does nothing until both are
 * present.
 */
package com.elvevel.fleet.wolf.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvevel.fleet.wolf.models.Destinations;

public class CustomDestinationPathImageView extends ImageView implements SensorEventListener {
    protected Context mContext;
    /**
     * Newest location from the broadcast; null until the first one arrives, or if a broadcast
     * lacks the "location" extra.
     */
    protected Location mLocation;
    protected Destinations mDestination;
    protected LocationChangedBroadcastReceiver mLocationChangedReceiver;
    protected SensorManager mSensorManager;

    public CustomDestinationPathImageView(Context context) {
        super(context);
        this.mContext = context;
        // May be null if the system has no sensor service; attach checks for that before
        // registering.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public CustomDestinationPathImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public CustomDestinationPathImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public CustomDestinationPathImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setDestination(Destinations destination) {
        this.mDestination = destination;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSensorManager.unregisterListener(this);
        mContext.unregisterReceiver(mLocationChangedReceiver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter("com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mLocationChangedReceiver = new LocationChangedBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mLocationChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(mLocationChangedReceiver, filter);
        if (mSensorManager != null) {
            // A registration failure is shown as a toast and does not propagate, so the view still
            // attaches, only without rotation.
            try {
                // sampling period and max report latency in microseconds
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 48, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getContext(), "Error_Initiating_Sensor|-> " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the orientation sensor, values[0] is the azimuth in degrees from magnetic north,
        // rounded here to whole degrees.
        float azimuth = Math.round(event.values[0]);
        if (mLocation == null || mDestination == null)
            return;
        // A Location object used only so that bearingTo can be called on the drop-off coordinates;
        // the provider string is just a label.
        Location dropOff = new Location("service Provider");
        dropOff.setLatitude(mDestination.getDrop_off_lat());
        dropOff.setLongitude(mDestination.getDrop_off_lng());
        // The field model takes floats, so latitude, longitude and altitude are narrowed from
        // double before the model is evaluated for now.
        GeomagneticField geomagneticField = new GeomagneticField(
                Double.valueOf(mLocation.getLatitude())
                        .floatValue(),
                Double.valueOf(mLocation.getLongitude())
                        .floatValue(),
                Double.valueOf(mLocation.getAltitude())
                        .floatValue(),
                System.currentTimeMillis());
        // Turns the magnetic heading into a true one by adding the declination at the current
        // position and the current time.
        azimuth += geomagneticField.getDeclination();
        // bearingTo returns degrees in the range -180 to 180.
        float bearing = mLocation.bearingTo(dropOff);
        // Negative bearings are shifted into 0 to 360; for example, -90 (due west) becomes 270.
        // With a bearing of 270 and a true heading of 250, the rotation is 20, which turns the
        // image 20 degrees clockwise.
        if (bearing < 0)
            bearing = bearing + 360;
        // north is 0, east is 90 s is 180, west is 270
        setRotation(bearing - azimuth);
    }

    /**
     * Changes in sensor accuracy are ignored; every reading is used as it comes.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private class LocationChangedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only stores the location. Nothing redraws here; the next sensor event applies the
            // new value.
            mLocation = intent.getParcelableExtra("location");
        }
    }
}
