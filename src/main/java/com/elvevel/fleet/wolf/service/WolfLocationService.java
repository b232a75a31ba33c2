/*
 * Runs in the background while a job is being searched, logging the position each minute, starting
 * auto-arrive and auto-depart uploads from distance to each destination, and streaming positions
 * over a Socket.IO socket. onCreate builds the socket, registers two app-only receivers, creates
 * the location listener and the timers, then init starts location requests and both timers. The
 * location listener calls back into this class, whose callbacks store the fix, bearing, fake-GPS
 * flag and satellite counts in fields that the logger timer later reads from its own thread. mJob
 * is set only by the job-update broadcast, so auto arrive and depart stay idle until one arrives.
 * Incoming socket events are turned into broadcasts limited to this package.
 */
package com.elvevel.fleet.wolf.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_RoutePath;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.helper.WolfLocationListener;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Service to Update User Location from GPS
 */
public class WolfLocationService  extends Service implements WolfLocationListener.WolfLocationListenerInterface {
    /**
     * Tag shared by every Log call in this service.
     */
    protected final static String LOCATION_SERVICE_TAG = "locationservice";

    /**
     * tLocationLogger writes the per-minute log and tDRNotifInterval re-arms the delivery-receipt
     * alert; both are cancelled in onDestroy.
     */
    protected Timer tLocationLogger, tDRNotifInterval;
    protected WolfHelper mHelper;
    /**
     * Set only by JobUpdateBroadcastReceiver; while null, processAutoArriveAndDepart returns at
     * once.
     */
    protected Jobs mJob;
    /**
     * Last fix accepted by onLocationChanged; it stays null until the first fix that arrives while
     * a searched job exists.
     */
    protected Location mLocation;
    /**
     * Written by the listener callbacks; UsedSatellite feeds both the GPS-connected check and the
     * minute log.
     */
    protected int totalSatellite = 0, UsedSatellite = 0;
    /**
     * isDRNotifSent starts true, so no receipt alert can go out until the interval timer first
     * clears it, 5 s after init.
     */
    protected Boolean isFakeGPS = false, isDRNotifSent = true;
    /**
     * Used by the minute log; the socket emit uses the bearing passed to onLocationChanged
     * instead.
     */
    protected float bearing = 0;
    protected WolfLocationListener mLocationListener;
    protected DB_RoutePath mDBRoute;
    /**
     * Built once and reused by the logger timer and onDestroy; each send overwrites its
     * "timer_running" extra.
     */
    protected Intent broadcastIntentServiceRunning;
    protected JobUpdateBroadcastReceiver mJobUpdateReceiver;
    protected RequestLocationUpdateBroadcastReceiver mRequestLocationUpdateReceiver;
    //SOCKET CONSTANT MESSAGES
    protected final static String
        EMIT_MESSAGE_UPDATE_DESTINATION = "job_update_destination_android",
        EMIT_MESSAGE_UPDATE_DESTINATION_REQUEST = "update_destination_request",
        EMIT_MESSAGE_CANCEL_JOB = "cancel_job";
    /**
     * Stays null if building the socket in onCreate throws.
     */
    protected Socket mSocket;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOCATION_SERVICE_TAG, "***********************[WolfLocationService][onCreate]*****************************");

        //SOCKET CONNECTION BUILD
        try{
            // Both catch branches only log, so onCreate goes on and the service runs without a
            // connected socket.
            mSocket = IO.socket(WolfConstants.BaseUrl(getApplicationContext()));
            connectSocket();
        }catch (URISyntaxException e){
            e.printStackTrace();
            Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][socket-connection][error]|-> "+e.getMessage());
        }catch (Exception e){
            e.printStackTrace();
            Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][socket-connection][error]|-> "+e.getMessage());
        }

        //Intent Broadcats
        broadcastIntentServiceRunning = new Intent();
        broadcastIntentServiceRunning.setAction("com.elvevel.fleet.wolf.broadcast.SERVICE_RUNNING");
        broadcastIntentServiceRunning.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps this status broadcast inside the app.
        broadcastIntentServiceRunning.setPackage(getPackageName());

        //Job Update Receiver
        IntentFilter intentFilter = new IntentFilter("com.elvevel.fleet.wolf.broadcast.REQUEST_UPDATE_JOB");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mJobUpdateReceiver = new JobUpdateBroadcastReceiver();
        // Unregistered in onDestroy; both receivers go through registerAppReceiver so they are not
        // exported on newer Android.
        registerAppReceiver(mJobUpdateReceiver, intentFilter);

        //Request Location Update Receiver
        IntentFilter intentFilterLocationUpdate = new IntentFilter("com.elvevel.fleet.wolf.broadcast.REQUEST_LOCATION_UPDATE");
        intentFilterLocationUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        mRequestLocationUpdateReceiver = new RequestLocationUpdateBroadcastReceiver();
        registerAppReceiver(mRequestLocationUpdateReceiver, intentFilterLocationUpdate);

        //Vars and Objects
        mHelper = new WolfHelper();
        // Passing this service as the callback routes every fix and GPS status change to the
        // listener methods below.
        mLocationListener = new WolfLocationListener(getApplicationContext(), this);
        mDBRoute = new DB_RoutePath(this);

        //Timer
        tLocationLogger = new Timer();
        tDRNotifInterval = new Timer();

        // init needs the listener and both timers, so it must run after they are created.
        init();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) a receiver registered at runtime can be marked not exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void init() {
        // Location requests start first; the logger then first runs 10 s after init and every 60 s
        // after that, measured from the scheduled start.
        mLocationListener.requestUpdateLocation();

        //Timer for saving logs per minute
        tLocationLogger.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; with no searched job the minute is skipped but the
                // timer keeps firing.
                if(WolfHelper.hasCurrentSearchedJob(getApplicationContext()) == null) return;
                Log.d(LOCATION_SERVICE_TAG, "Log from Service *************");
                // Logs whatever the callbacks last stored: the fix, bearing, fake-GPS flag and
                // used-satellite count.
                mHelper.setLocationLog(getApplicationContext(), mLocation, bearing, isFakeGPS, false, false, UsedSatellite, true);
                // Each logged minute also tells the app that the timer is running.
                if(broadcastIntentServiceRunning != null){
                    broadcastIntentServiceRunning.putExtra("timer_running", true);
                    sendBroadcast(broadcastIntentServiceRunning);
                }
            }
        }, 10000, 60000);

        // Every 120 s, starting 5 s after init, clears the flag so isDRProcessed may send one more
        // receipt alert.
        tDRNotifInterval.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                isDRNotifSent = false;
            }
        }, 5000, 120000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOCATION_SERVICE_TAG, "##############################[WolfLocationService][onStartCommand][startId: "+startId+"]##############################");
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and rebuilds the socket, receivers and timers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][onDestroy]");
        // Receivers and location updates are stopped first so no new job or fix reaches the
        // service while it shuts down.
        unregisterReceiver(mJobUpdateReceiver);
        unregisterReceiver(mRequestLocationUpdateReceiver);
        mLocationListener.stopLocationListener();
        tLocationLogger.cancel();
        tDRNotifInterval.cancel();

        // The final broadcast carries false so listeners learn the logger has stopped.
        if(broadcastIntentServiceRunning != null){
            broadcastIntentServiceRunning.putExtra("timer_running", false);
            sendBroadcast(broadcastIntentServiceRunning);
        }

        disconnectSocket();
        stopSelf();
    }

    private void connectSocket() {
        // Listeners are registered before connect, so events arriving on connect are not missed.
        // IO.socket hands out one socket per URL, which the job updater may have connected
        // already, so they are registered either way.
        //MESSAGE LISTENERS
        mSocket.on(EMIT_MESSAGE_UPDATE_DESTINATION, SOCKETLISTENER_UPDATE_DESTINATION);
        mSocket.on(EMIT_MESSAGE_UPDATE_DESTINATION_REQUEST, SOCKETLISTENER_UPDATE_DESTINATION_REQUEST);
        mSocket.on(EMIT_MESSAGE_CANCEL_JOB, SOCKETLISTENER_CANCEL_JOB);

        if(!mSocket.connected()){
            mSocket.connect();
        }
    }

    private void disconnectSocket(){
        // The listeners are removed and the socket closed even while it is down or reconnecting.
        // Those who share it connect it again: each job updater when made, the log sync each time.
        mSocket.off(EMIT_MESSAGE_UPDATE_DESTINATION, SOCKETLISTENER_UPDATE_DESTINATION);
        mSocket.off(EMIT_MESSAGE_UPDATE_DESTINATION_REQUEST, SOCKETLISTENER_UPDATE_DESTINATION_REQUEST);
        mSocket.off(EMIT_MESSAGE_CANCEL_JOB, SOCKETLISTENER_CANCEL_JOB);

        mSocket.disconnect();
    }

    /*
    LOCATION LISTENERS and HANDLER
     */
    @Override
    public void onLocationChanged(Location location, float location_bearing, boolean usingFakeGPS) {
        //Save Location Object
        if(WolfHelper.hasCurrentSearchedJob(getApplicationContext()) == null) return;

        // Reached only while a searched job exists; fixes without one are dropped and mLocation
        // keeps its older value.
        mLocation = location;

        Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][Job-Status] = "+WolfHelper.getJobStatus(getApplicationContext()));
        Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][socket connected] = "+mSocket.connected());

        //Auto-arrive/Auto-depart
        processAutoArriveAndDepart();

        //SOCKET MESSAGE EMITER
        if(mLocation != null){
            // Auto arrive and depart have already run on this fix before the position is sent.
            try{
                // Formatting with Locale.US keeps a '.' decimal point, so parseFloat works on any
                // device locale; e.g. 14.5995123 becomes "14.599512", then a float close to
                // 14.599512.
                float mLastLatitude = Float.parseFloat(String.format(Locale.US, "%.6f", mLocation.getLatitude())),
                        mLastLongitude = Float.parseFloat(String.format(Locale.US, "%.6f", mLocation.getLongitude()));

                // Positions are sent only while the stored job status is 6; auto arrive and depart
                // test status 6 on mJob instead.
                if(WolfHelper.getJobStatus(getApplicationContext()) == 6){
                    JSONObject data = new JSONObject();
                    data.put("job_id", WolfHelper.getJobID(getApplicationContext()));
                    data.put("job_code", WolfHelper.getJobCode(getApplicationContext()));
                    data.put("driver_id", WolfHelper.getJobDriverID(getApplicationContext()));
                    data.put("driver_name", WolfHelper.getJobDriverName(getApplicationContext()));
                    data.put("type_id", WolfHelper.getJobTypeID(getApplicationContext()));
                    data.put("continent", WolfHelper.getJobContinent(getApplicationContext()));
                    data.put("lat", mLastLatitude);
                    data.put("lng", mLastLongitude);
                    // Bearing comes from the callback argument, not the stored field.
                    data.put("bearing", location_bearing);
                    data.put("provider", mLocation.getProvider());
                    mSocket.emit(EMIT_MESSAGE_UPDATE_DESTINATION, data);
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][onLocationChanged][error]|-> "+e.getMessage());
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void locationBearing(float location_bearing) {
        // These setters only store values; the minute log reads them on the next tick.
        bearing = location_bearing;
    }

    @Override
    public void isUsingFakeGPS(boolean location_usingFakeGPS) {
        isFakeGPS = location_usingFakeGPS;
    }

    @Override
    public void usedSatellite(int _usedSatellite) {
        UsedSatellite = _usedSatellite;
    }

    @Override
    public void inViewSatellite(int _totalSatellite) {
        totalSatellite = _totalSatellite;
    }
    /*
    END LOCATION LISTENERS and HANDLER
     */

    private void processAutoArriveAndDepart() {
        // Nothing happens until a job broadcast has set mJob.
        if(mJob == null) return;

        // Needs job status 6, a stored fix, a GPS fix judged from UsedSatellite, and a searched
        // job; otherwise no destination is checked.
        if(mJob.getStatus() == 6 && mLocation != null && WolfHelper.isGPSConnected(UsedSatellite, getApplicationContext()) && WolfHelper.hasCurrentSearchedJob(getApplicationContext()) != null){
            // Every destination is checked on each fix, so one fix can start services for several
            // destinations.
            for(Destinations d : mJob.getDestinations()){
                //Lodging/office stops are skipped except for job types 1, 7 and 8
                if((d.getRequest_type_name().equalsIgnoreCase("lodging") || d.getRequest_type_name().equalsIgnoreCase("office")) && mJob.getType_id() != 1 && mJob.getType_id() != 7 && mJob.getType_id() != 8){
                    continue;
                }

                float[] distances = new float[1];
                // distanceBetween writes the distance in metres into distances[0].
                Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), d.getDrop_off_lat(), d.getDrop_off_lng(), distances);

                // A destination with status 0 inside the arrive radius starts an arrive upload;
                // statuses 6 and 7 are handled by the depart branch.
                if(d.getStatus() == 0 && distances[0] <= WolfConstants.DESTINATION_ARRIVE_RADIUS){
                    //START AUTO ARRIVE
                    Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][range-check][INSIDE RANGE]");

                    // Fixes keep arriving while inside the radius, so this check stops a second
                    // upload for a destination that is already saving.
                    if(!WolfHelper.isDestinationAutoArriveSaving(getApplicationContext(), d)){
                        String url = WolfConstants.BaseUrl(getApplicationContext())+"/api/jobs/"+d.getJob_id()+"/destination/"+d.getId()+"/auto-arrive";
                        Intent service = new Intent(WolfLocationService.this, AutoArriveService.class);
                        service.putExtra("job", mJob);
                        service.putExtra("destination", d);
                        service.putExtra("actual_end_at", WolfConstants.getCurrentDateTime());
                        service.putExtra("upload_url", url);
                        service.putExtra("is_auto", "1");
                        startService(service);
                    }
                }else if(d.getStatus() == 6 ||  d.getStatus() == 7){
                    // isDRProcessed runs only once the depart radius is passed; with unsigned
                    // receipts there is no depart and no sound, since the warning branch needs a
                    // distance below the depart radius, so only the throttled receipt alert can go
                    // out.
                    if (distances[0] >= WolfConstants.DESTINATION_DEPART_RADIUS && isDRProcessed(d)){
                        //START AUTO DEPART
                        Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][range-check][OUTSIGE RANGE]");

                        // Same guard as for arrive: a destination whose depart is already saving
                        // is not sent again.
                        if(!WolfHelper.isDestinationAutoDepartSaving(getApplicationContext(), d)){
                            String url = WolfConstants.BaseUrl(getApplicationContext())+"/api/jobs/"+d.getJob_id()+"/destination/"+d.getId()+"/auto-complete";
                            Intent service = new Intent(WolfLocationService.this, AutoDepartService.class);
                            service.putExtra("job", mJob);
                            service.putExtra("destination", d);
                            service.putExtra("actual_departure", WolfConstants.getCurrentDateTime());
                            service.putExtra("upload_url", url);
                            service.putExtra("is_auto", "1");
                            startService(service);
                        }
                    }else if(distances[0] >= WolfConstants.DESTINATION_DEPART_WARNING_RADIUS && distances[0] < WolfConstants.DESTINATION_DEPART_RADIUS){
                        //Warning depart
                        WolfHelper.playNotificationSound(getApplicationContext());
                        WolfHelper.vibratePhone(getApplicationContext(), 800);

                        //CHECK IF Delivery Receipt is being process
                        isDRProcessed(d);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the destination needs no receipt check or all of its receipts are
     * processed; otherwise returns false and may broadcast an alert, which sets isDRNotifSent.
     */
    private Boolean isDRProcessed(Destinations d){
        Boolean isDRProcessed = false;
        //Trigger DR Alert
        //CHECK DR STATUS
        if ((d.getRequest_type_name().equalsIgnoreCase("delivery") || d.getRequest_type_name().equalsIgnoreCase("Delivery-Private") || WolfHelper.isPublicDelivery(mJob, d)) && d.getDeliveryReceipts().size() > 0) {
            ArrayList<String> notProcessed = WolfHelper.notProcessedDRs(d.getDeliveryReceipts());

            if (notProcessed.size() > 0) {
                // One flag covers all destinations, so at most one alert goes out per 120 s
                // window, however many destinations are pending.
                if(!isDRNotifSent){
                    isDRNotifSent = true;

                    // Pending receipt names are joined with commas, e.g. ["101","102"] gives
                    // "101,102".
                    String sNotProcessed = TextUtils.join(",", notProcessed);
                    String message = String.format("Check DR: (%s) Client signature is missing in %s. " +
                            "Tingnan ang DR: (%s) Siguraduhing ito ay napirmahan sa %s. ", sNotProcessed, d.getName(), sNotProcessed, d.getName());

                    Intent brodcastIntent = new Intent();
                    brodcastIntent.setAction("com.elvevel.fleet.wolf.broadcast.DR_NOT_PROCESSED");
                    brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Scoped to this package so only the app receives the alert.
                    brodcastIntent.setPackage(getPackageName());
                    brodcastIntent.putExtra("message", message);
                    sendBroadcast(brodcastIntent);
                }
            } else {
                isDRProcessed = true;
            }
        }else{
            //No delivery receipts to check
            isDRProcessed = true;
        }

        return isDRProcessed;
    }

    //BROADCAST RECEIVER FOR JOB UPDATE
    private class JobUpdateBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the whole job; every later fix uses it for auto arrive and depart.
            mJob = intent.getParcelableExtra("job");
            Log.d(LOCATION_SERVICE_TAG, "Service_Job_code : "+mJob.getCode());
        }
    }

    //BROADCAST RECEIVER FOR REQUEST UPDATE JOB LOCATION
    private class RequestLocationUpdateBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOCATION_SERVICE_TAG, "request_location_update : "+intent.getBooleanExtra("request_location_update", false));
            // The extra is only logged; any request triggers a new location request.
            if(mLocationListener != null){
                mLocationListener.requestUpdateLocation();
            }
        }
    }

    /*
    [SOCKET] MESSAGE LISTENERS
     */
    private Emitter.Listener SOCKETLISTENER_UPDATE_DESTINATION = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try{
                // Only logs the first argument; a missing or null argument is caught.
                Log.d(LOCATION_SERVICE_TAG, args[0].toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener SOCKETLISTENER_UPDATE_DESTINATION_REQUEST = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The broadcast is sent in every case; receivers read is_success to tell the outcomes
            // apart.
            Intent intent = new Intent();
            intent.setAction("com.elvevel.fleet.wolf.broadcast.BROADCAST_UPDATE_DESTINATION");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(getPackageName());

            try{
                JSONObject data = (JSONObject) args[0];
                //SEND BROADCAST FOR UPDATE DESTINATION
                if(data.has("job_id") && data.getInt("job_id") == WolfHelper.getJobID(getApplicationContext())){
                    intent.putExtra("message", data.toString());
                    intent.putExtra("is_success", true);
                }

                Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][SOCKET][SOCKETLISTENER_APPROVED_DESTINATION_REQUEST]|-> "+data.toString());
            }catch (Exception e){
                // A non-JSON first argument or a bad job_id fails the cast or getInt and lands
                // here with is_success false.
                intent.putExtra("is_success", false);
                Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][SOCKET][SOCKETLISTENER_APPROVED_DESTINATION_REQUEST][error]|-> "+e.getMessage());
            }

            sendBroadcast(intent);
        }
    };

    private Emitter.Listener SOCKETLISTENER_CANCEL_JOB = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Intent intent = new Intent();
            intent.setAction("com.elvevel.fleet.wolf.broadcast.CANCEL_JOB");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(getPackageName());

            try{
                JSONObject data = (JSONObject) args[0];

                // Unlike the destination listener, job_id is forwarded without comparing it to the
                // stored job; receivers must check it.
                if(data.has("job_id")){
                    intent.putExtra("is_success", true);
                    intent.putExtra("job_id", data.getInt("job_id"));
                }

                Log.d(LOCATION_SERVICE_TAG, "[WolfLocationService][SOCKET][SOCKETLISTENER_CANCEL_JOB]|-> "+data.toString());
            }catch (Exception e){
                e.printStackTrace();
                // Parse failures still broadcast, with is_success false and no job_id.
                intent.putExtra("is_success", false);
            }

            sendBroadcast(intent);
        }
    };
    /*
    END SOCKET MESSAGE LISTENERS
     */
}
