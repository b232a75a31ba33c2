/*
 * Turns platform location and GNSS callbacks into calls on an optional
 * WolfLocationListenerInterface plus broadcasts limited to this app. requestUpdateLocation must be
 * called before any fix arrives, and stopLocationListener undoes it. Both providers and the
 * satellite callback are delivered on the main looper, so every callback runs on the main thread.
 * The newest fix from either provider is kept in mLastLocation, which getLastLocation prefers over
 * the system's cached fixes.
 */
package com.elvevel.fleet.wolf.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvevel.fleet.wolf.constants.WolfConstants;

/**
 * Listens to the GPS and network providers and to the GNSS status, hands each update to its
 * WolfLocationListenerInterface and broadcasts it to the screens as LOCATION_CHANGED and
 * SATELLITE_COUNT.
 */
public class WolfLocationListener implements LocationListener {

    /**
     * At most one update per second per provider; the 0 distance passed alongside means movement
     * never throttles updates.
     */
    private static final long MIN_TIME_MS = 1000;

    protected Context mContext;
    protected WolfLocationListenerInterface mListener;
    protected LocationManager mLocationManager;
    /**
     * Written by onLocationChanged from either provider, so a later network fix replaces an
     * earlier GPS one.
     */
    protected Location mLastLocation;

    private final GnssStatus.Callback mGnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // getSatelliteCount counts every satellite in view and usedInFix(i) picks those in the
            // current fix; for example, 12 in view with 7 used sends extras 12 and 7.
            int inView = status.getSatelliteCount();
            int usedInFix = 0;
            for (int i = 0; i < inView; i++) {
                if (status.usedInFix(i)) usedInFix++;
            }
            if (mListener != null) {
                mListener.inViewSatellite(inView);
                mListener.usedSatellite(usedInFix);
            }
            Intent intent = broadcast("com.elvevel.fleet.wolf.broadcast.SATELLITE_COUNT");
            intent.putExtra("satellite_count", inView);
            intent.putExtra("satellite_infix_count", usedInFix);
            mContext.sendBroadcast(intent);
        }
    };

    /**
     * @param listener may be null where only the broadcasts and the last location are wanted
     */
    public WolfLocationListener(Context context, WolfLocationListenerInterface listener) {
        mContext = context;
        mListener = listener;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void requestUpdateLocation() {
        // A missing permission or an absent provider ends the block at that call, so the
        // registrations after it are skipped and the error is only logged.
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this, Looper.getMainLooper());
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, 0, this, Looper.getMainLooper());
            mLocationManager.registerGnssStatusCallback(mGnssCallback, new Handler(Looper.getMainLooper()));
        } catch (SecurityException | IllegalArgumentException e) {
            Log.d(WolfConstants.TAG, "[WolfLocationListener][requestUpdateLocation][error]|-> " + e.getMessage());
        }
    }

    public void stopLocationListener() {
        // One removeUpdates call detaches this listener from both providers.
        mLocationManager.removeUpdates(this);
        mLocationManager.unregisterGnssStatusCallback(mGnssCallback);
    }

    /**
     * The latest fix this listener got, else the providers' last known one (GPS first); null when
     * there is none.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        // A fix received here wins even when a system cached fix is newer.
        if (mLastLocation != null) return mLastLocation;
        try {
            Location gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The cached GPS fix is chosen over the network one whichever is newer; a
            // SecurityException yields null like a missing fix.
            return gps != null ? gps : mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before anyone is notified, so getLastLocation called from inside a callback
        // already returns this fix.
        mLastLocation = location;
        float bearing = location.getBearing();
        boolean fakeGPS = location.isFromMockProvider();
        if (mListener != null) {
            mListener.locationBearing(bearing);
            mListener.isUsingFakeGPS(fakeGPS);
            // Listener calls come before the broadcast, in the order bearing, mock flag, then the
            // full fix.
            mListener.onLocationChanged(location, bearing, fakeGPS);
        }
        Intent intent = broadcast("com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED");
        // Location is Parcelable, so receivers get the whole fix alongside the two flags.
        intent.putExtra("location", location);
        intent.putExtra("isFakeGPS", fakeGPS);
        intent.putExtra("bearing", bearing);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (mListener != null) mListener.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (mListener != null) mListener.onProviderDisabled(provider);
    }

    /**
     * setPackage limits delivery to receivers in this app; the default category lets filters that
     * declare it match.
     */
    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(mContext.getPackageName());
        return intent;
    }

    /**
     * Every method is called on the main thread, because all registrations use the main looper.
     */
    public interface WolfLocationListenerInterface {
        void onLocationChanged(Location location, float bearing, boolean usingFakeGPS);
        void onProviderDisabled(String provider);
        void onProviderEnabled(String provider);
        void locationBearing(float bearing);
        void isUsingFakeGPS(boolean usingFakeGPS);
        void usedSatellite(int usedSatellite);
        void inViewSatellite(int totalSatellite);
    }
}
