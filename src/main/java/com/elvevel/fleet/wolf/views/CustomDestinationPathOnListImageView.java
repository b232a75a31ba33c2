/*
 * An image that rotates to point from a caller-supplied location toward a destination's drop-off
 * point, using the compass heading from the orientation sensor. It registers the sensor listener
 * on attach and removes it on detach. Location and destination arrive through setters rather than
 * through broadcasts. Rotation changes only on sensor events, so a new location or destination
 * takes effect at the next reading. Until both are set, sensor readings are dropped.
 */
package com.elvevel.fleet.wolf.views;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvevel.fleet.wolf.models.Destinations;

public class CustomDestinationPathOnListImageView extends ImageView implements SensorEventListener {
    protected Location mLocation;
    protected Destinations mDestination;
    protected SensorManager mSensorManager;

    public CustomDestinationPathOnListImageView(Context context) {
        super(context);
        // May be null if the system has no sensor service; attach checks for that before
        // registering.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public CustomDestinationPathOnListImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public CustomDestinationPathOnListImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public CustomDestinationPathOnListImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setDestination(Destinations destination) {
        this.mDestination = destination;
    }

    /**
     * Only stores the location; the image turns at the next sensor event.
     */
    public void setLocation(Location location) {
        this.mLocation = location;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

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
        // values[0] is the azimuth in degrees from magnetic north, rounded to whole degrees.
        float azimuth = Math.round(event.values[0]);
        if (mLocation == null || mDestination == null)
            return;
        Location dropOff = new Location("service Provider");
        dropOff.setLatitude(mDestination.getDrop_off_lat());
        dropOff.setLongitude(mDestination.getDrop_off_lng());
        // Magnetic declination at the stored position and the current time, computed with
        // coordinates narrowed to float.
        GeomagneticField geomagneticField = new GeomagneticField(
                Double.valueOf(mLocation.getLatitude())
                        .floatValue(),
                Double.valueOf(mLocation.getLongitude())
                        .floatValue(),
                Double.valueOf(mLocation.getAltitude())
                        .floatValue(),
                System.currentTimeMillis());
        // Adding the declination turns the magnetic heading into a true heading, so it can be
        // compared with the true bearing from bearingTo.
        azimuth += geomagneticField.getDeclination();
        float bearing = mLocation.bearingTo(dropOff);
        // Shifts bearings from -180..180 into 0..360; for example, a bearing of -45 becomes 315.
        // With a true heading of 300, the rotation is 15 degrees clockwise.
        if (bearing < 0)
            bearing = bearing + 360;
        // north is 0, east is 90 s is 180, west is 270
        setRotation(bearing - azimuth);
    }

    /**
     * Changes in sensor accuracy are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
